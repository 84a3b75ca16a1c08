/*
 * Builds the family settings screen as one scrolling column of cards: the child's name and photo,
 * the parent's role, the join code, a quiet-nights switch for this phone, shared date reminders, a
 * doctor report for a chosen period, a leave action and the app version. Every card reads from
 * session, family or flows on vm, and writes back only through vm calls or local flags. The flags
 * renaming, confirmLeave, addingReminder and editingReminder are declared before the column and
 * checked after it, so setting one shows its dialog on the next recomposition. Section and Pill
 * give every card and rounded button the same look.
 */
package ua.ixtedex.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ua.ixtedex.domain.DateReminder
import ua.ixtedex.domain.Family
import ua.ixtedex.domain.Role
import ua.ixtedex.domain.dayWord
import ua.ixtedex.domain.upcoming
import ua.ixtedex.ui.calendar.ChildAvatar
import ua.ixtedex.ui.calendar.RoundButton
import ua.ixtedex.ui.calendar.formatDay
import ua.ixtedex.ui.calendar.formatTime
import ua.ixtedex.ui.theme.Nursery
import java.time.Instant
import java.time.ZoneId

/**
 * Report periods in days, shown as pills in this order; the middle entry, 14, is the default
 * period.
 */
private val REPORT_DAYS = listOf(7, 14, 30)

/** Налаштування сімʼї. */
@Composable
fun SettingsScreen(
    session: AppState.InFamily,
    family: Family,
    vm: AppViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy disables the leave button and error is shown just under it; both are collected only
    // while the lifecycle is at least started.
    val busy by vm.busy.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    var confirmLeave by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    // Тихий режим — локальний для цього телефона.
    var quietNights by remember { mutableStateOf<Boolean?>(null) }
    // Keyed on Unit, so it runs once when the screen enters composition; until it sets
    // quietNights, the value stays null and the switch below is unchecked and disabled.
    LaunchedEffect(Unit) { quietNights = vm.quietNights() }
    // rememberSaveable keeps the chosen period across configuration changes, while the plain
    // remember flags around it reset.
    var reportDays by rememberSaveable { mutableIntStateOf(REPORT_DAYS[1]) }
    var reportError by remember { mutableStateOf<String?>(null) }
    val dateReminders by vm.dateReminders.collectAsStateWithLifecycle()
    // Tapping a reminder row sets this to that reminder, which opens the dialog in edit mode;
    // addingReminder opens the same dialog with no reminder.
    var editingReminder by remember { mutableStateOf<DateReminder?>(null) }
    var addingReminder by remember { mutableStateOf(false) }
    // The same zone formats the reminder rows and goes to the dialog, so a reminder shows the same
    // day and time in both places.
    val zone = ZoneId.systemDefault()

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            RoundButton("‹", Nursery.lilac, onBack)
            Text("Налаштування", style = MaterialTheme.typography.headlineMedium)
        }

        // Дитина + фото.
        Section {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                ChildAvatar(family.photo, vm::setPhoto)
                Column(modifier = Modifier.weight(1f)) {
                    Text(family.childName, style = MaterialTheme.typography.headlineSmall, maxLines = 1)
                    Text(
                        if (family.photo == null) "Торкніться 📷, щоб додати фото" else "Прибрати фото",
                        style = MaterialTheme.typography.bodySmall,
                        color = Nursery.muted,
                        modifier = Modifier.clickable(enabled = family.photo != null, onClick = vm::removePhoto),
                    )
                }
                RoundButton("✏️", Nursery.sun) { renaming = true }
            }
        }

        // Хто я.
        Section(title = "Хто ви") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The selected role is tinted bubblegum for MAMA and lilac for any other role, and
                // unselected roles are sky; tapping any pill, even the selected one, calls
                // vm.setRole.
                Role.entries.forEach { role ->
                    Pill(role.label, if (session.role == role) {
                        if (role == Role.MAMA) Nursery.bubblegum else Nursery.lilac
                    } else Nursery.sky) { vm.setRole(role) }
                }
            }
        }

        // Код — показати.
        Section(title = "Код для приєднання") {
            Text(session.family.code, style = MaterialTheme.typography.displaySmall, fontFamily = FontFamily.Monospace)
            Text("Другий з батьків вводить його після входу через Google.",
                style = MaterialTheme.typography.bodySmall, color = Nursery.muted)
            Pill("Скопіювати", Nursery.mint) {
                // Puts the join code on the system clipboard as plain text labelled "Код".
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                clipboard.setPrimaryClip(ClipData.newPlainText("Код", session.family.code))
            }
        }

        // Нічні нагадування.
        Section(title = "Нагадування вночі") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Не нагадувати з 22:00 до 07:00")
                    Text("Для нагадувань «кожні N год». Діє лише на цьому телефоні.",
                        style = MaterialTheme.typography.bodySmall, color = Nursery.muted)
                }
                Switch(
                    checked = quietNights == true,
                    enabled = quietNights != null,
                    onCheckedChange = { on -> quietNights = on; vm.setQuietNights(on) },
                )
            }
        }

        // Нагадування на дату — спільні для родини; приходять обом.
        Section(title = "Нагадування на дату") {
            Text(
                "Щеплення, лікар, аналізи: сповіщення прийде обом батькам.",
                style = MaterialTheme.typography.bodySmall, color = Nursery.muted,
            )
            // now is read during composition, so which reminders upcoming lists relative to it
            // only changes when the screen recomposes.
            val now = Instant.now()
            upcoming(dateReminders, now).forEach { r ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(Nursery.sky)
                        .clickable { editingReminder = r }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("🔔 ${r.title}", Modifier.weight(1f), maxLines = 1)
                    // The date is taken in the device zone, not UTC: with a zone of UTC+3, an
                    // instant at 22:30 UTC shows as the next day at 01:30.
                    val date = r.at.atZone(zone).toLocalDate()
                    Text("${formatDay(date)} о ${formatTime(r.at, zone)}",
                        style = MaterialTheme.typography.labelLarge)
                }
            }
            Pill("Додати нагадування", Nursery.mint) { addingReminder = true }
        }

        // Звіт для лікаря за період.
        Section(title = "Звіт для лікаря") {
            Text(
                "Усі записи за період: можна надіслати в месенджер або показати на прийомі.",
                style = MaterialTheme.typography.bodySmall, color = Nursery.muted,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                REPORT_DAYS.forEach { days ->
                    Pill("$days ${dayWord(days)}", if (reportDays == days) Nursery.sun else Nursery.sky) {
                        reportDays = days
                    }
                }
            }
            Pill("Поділитися звітом", Nursery.mint) {
                // An old error is cleared before the new attempt, and sendReport reports failure
                // through the callback, which sets reportError.
                reportError = null
                // The coroutine lives in the screen's composition scope, so leaving the screen
                // cancels a report still in progress; the period is the one selected at the moment
                // of the tap.
                scope.launch { sendReport(vm, family, context, reportDays) { reportError = it } }
            }
            ErrorText(reportError)
        }

        // A tap only raises confirmLeave; vm.leave is called only from the confirmation dialog
        // below.
        TextButton(
            enabled = !busy,
            onClick = { confirmLeave = true },
        ) { Text("Вийти з сім'ї", color = MaterialTheme.colorScheme.error) }
        ErrorText(error)

        // versionName is looked up from the package manager on every recomposition.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        Text("Версія $version", color = Nursery.muted, modifier = Modifier.padding(horizontal = 12.dp))
    }

    if (addingReminder || editingReminder != null) {
        // done clears both flags, so the dialog closes in either mode.
        val done = { addingReminder = false; editingReminder = null }
        DateReminderDialog(
            reminder = editingReminder,
            zone = zone,
            onSave = { vm.saveDateReminder(it); done() },
            onDelete = { editingReminder?.let { vm.deleteDateReminder(it.id) }; done() },
            onDismiss = done,
        )
    }

    if (renaming) {
        // remember sits inside the if, so the field starts again from the current childName each
        // time the dialog opens.
        var name by remember { mutableStateOf(family.childName) }
        AlertDialog(
            onDismissRequest = { renaming = false },
            confirmButton = {
                TextButton(enabled = name.isNotBlank(), onClick = {
                    vm.setChildName(name); renaming = false
                }) { Text("Зберегти") }
            },
            dismissButton = { TextButton(onClick = { renaming = false }) { Text("Скасувати") } },
            title = { Text("Ім'я дитини") },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true) },
        )
    }
    if (confirmLeave) {
        // The flag is cleared before vm.leave runs, so the dialog closes whatever leave then does.
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = { TextButton(onClick = { confirmLeave = false; vm.leave() }) { Text("Вийти") } },
            dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text("Скасувати") } },
            title = { Text("Вийти з сім'ї?") },
            text = { Text("Записи залишаться в сім'ї, а нагадування на цьому телефоні вимкнуться.") },
        )
    }
}

/**
 * Rounded card on the paper colour with 16 dp inner padding; when a title is given it comes first,
 * and the title and content are spaced 10 dp apart.
 */
@Composable
fun Section(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp))
            .background(Nursery.paper).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (title != null) Text(title, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

/**
 * Text is coloured by Nursery.contentOn for the given background; RoundedCornerShape(50) is a
 * percentage, so the ends are fully round. The clip comes before background and clickable so both
 * stay inside the shape, and the padding comes after clickable so the whole padded area responds
 * to taps.
 */
@Composable
fun Pill(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text,
        color = Nursery.contentOn(color),
        fontSize = 15.sp,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    )
}

/** A non-null error in the theme's error colour; nothing for null. */
@Composable
fun ErrorText(text: String?) {
    if (text != null) Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}
