/*
 * The app-update states that AppViewModel moves through and UpdateBanner shows.
 */
package ua.ixtedex.ui

sealed interface Update {
    data class Available(val versionName: String) : Update
    data class Downloading(val progress: Float) : Update
    data object Ready : Update
    data object Failed : Update
}
