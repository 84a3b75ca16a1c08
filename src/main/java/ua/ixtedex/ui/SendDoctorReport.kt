/*
 * Runs as a suspend function. reportDays is the day count, and onError is called only when
 * building or sharing fails.
 */
package ua.ixtedex.ui

import android.content.Context
import android.content.Intent
import java.util.concurrent.CancellationException
import ua.ixtedex.domain.Family

/**
 * Будує звіт для лікаря й відкриває системне «Поділитись»; якщо не вдалося,
 * показує повідомлення про помилку.
 */
internal suspend fun sendReport(
    vm: AppViewModel,
    family: Family,
    context: Context,
    reportDays: Int,
    onError: (String) -> Unit,
) {
    try {
        val text = vm.buildDoctorReport(
            family.childName,
            reportDays,
        )
        val share = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(
            Intent.createChooser(share, "Звіт для лікаря"),
        )
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (_: Exception) {
        // Any other exception ends here, including one from startActivity.
        onError("Не вдалося зібрати звіт, спробуйте ще раз")
    }
}
