/*
 * Runs as a suspend function. reportDays is read for the day count, and reportError is written
 * only when building or sharing fails.
 */
package ua.ixtedex.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ua.ixtedex.domain.Family

/**
 * Будує звіт для лікаря й відкриває системне «Поділитись»; якщо не вдалося,
 * показує повідомлення про помилку.
 */
private suspend fun sendDoctorReport(
    vm: AppViewModel,
    family: Family,
    context: Context,
    reportDays: MutableIntState,
    reportError: MutableState<String?>,
) {
    try {
        val text = vm.buildDoctorReport(
            family.childName,
            reportDays.intValue,
        )
        val share = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(
            Intent.createChooser(share, "Звіт для лікаря"),
        )
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (e: java.lang.Exception) {
        // Any other exception ends here, including one from startActivity. This function sets
        // reportError but never clears it.
        reportError.value = "Не вдалося зібрати звіт, спробуйте ще раз"
    }
}
