/*
 * Google sign-in for Firebase Auth: androidx.credentials asks the device's account provider for a
 * Google ID token for the app's web client id, and Firebase Auth signs in with it. Credential
 * failures surface as GetCredentialException.
 */
package ua.ixtedex.data

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.tasks.await
import ua.ixtedex.R

class AuthRepository(private val auth: FirebaseAuth) {

    fun currentUid(): String? = auth.currentUser?.uid

    /** Signs in with the account the user picks and returns its Firebase uid. */
    suspend fun signIn(activity: Activity): String {
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(activity.getString(R.string.default_web_client_id))
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val response = CredentialManager.create(activity).getCredential(activity, request)
        val token = GoogleIdTokenCredential.createFrom(response.credential.data).idToken
        val result = auth.signInWithCredential(GoogleAuthProvider.getCredential(token, null)).await()
        return checkNotNull(result.user).uid
    }
}
