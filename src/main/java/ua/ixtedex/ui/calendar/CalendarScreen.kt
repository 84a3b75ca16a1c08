/*
 * Renders the family's calendar home screen: a header with the child's photo and navigation,
 * permission and update banners, time-since cards, a month grid, the selected day's panel and
 * upcoming reminders. Month, selected day and the month's events come from CalendarViewModel
 * flows, and picking a day both moves the selection and opens a new-event editor. The editor's
 * save and delete callbacks write straight to JournalRepository, and adding an event raises a
 * transient celebration overlay drawn over the scrolling column. A clock value refreshed once a
 * minute feeds both the relative-time widgets and what counts as today.
 */
package ua.ixtedex.ui.calendar

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.delay
import ua.ixtedex.data.JournalRepository
import ua.ixtedex.domain.DateReminder
import ua.ixtedex.domain.Family
import ua.ixtedex.domain.TypeState
import ua.ixtedex.domain.celebrationFor
import ua.ixtedex.domain.defaultEventTime
import ua.ixtedex.domain.endAfter
import ua.ixtedex.ui.AppState
import ua.ixtedex.ui.Update
import ua.ixtedex.ui.decodeChildPhoto
import ua.ixtedex.ui.theme.Nursery

// bars of the stats button icon: colour and relative height
private val STATS_BARS = listOf(
    Nursery.mint to 0.45f,
    Nursery.sun to 0.80f,
    Nursery.bubblegum to 0.60f,
)

/**
 * Holds no data of its own: every list comes from the caller or the view model. The only local
 * state is the open editor, the celebration and the ticking clock, and navigation and photo picks
 * are reported through callbacks.
 */
@Composable
fun CalendarScreen(
    session: AppState.InFamily,
    family: Family,
    journal: JournalRepository,
    vm: CalendarViewModel,
    typeStates: List<TypeState>,
    dateReminders: List<DateReminder>,
    exactAlarmsAllowed: Boolean,
    notificationsAllowed: Boolean,
    update: Update?,
    onUpdate: () -> Unit,
    onPhotoPicked: (Uri) -> Unit,
    onOpenTypes: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenStats: () -> Unit,
    onOpenSearch: () -> Unit,
) {
    val month by vm.month.collectAsStateWithLifecycle()
    val selectedDay by vm.selectedDay.collectAsStateWithLifecycle()
    val monthEvents by vm.monthEvents.collectAsStateWithLifecycle()

    // null means no editor; Editing.New opens an empty editor for selectedDay and Editing.Existing
    // opens one for that event, as dispatched in the when block at the end.
    var editing by remember { mutableStateOf<Editing?>(null) }
    // transient celebration shown after adding an event
    var celebration by remember { mutableStateOf<Cheer?>(null) }

    // re-tick "X ago" once a minute; the last unit used for a type is taken
    // from the most recent event of that type in the loaded month
    var now by remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, the loop starts once and runs until the screen leaves composition, which
    // cancels it during delay, so shown ages can lag by up to 60 seconds.
    LaunchedEffect(Unit) {
        while (true) { delay(60_000); now = Instant.now() }
    }
    val zone = ZoneId.systemDefault()
    // Returns a lookup function so the editor can ask per type, and it is rebuilt only when
    // monthEvents changes. For example, two events of one type with unit ml at 08:00 and oz at
    // 11:00 give oz, and a type with no unit-bearing event this month gives null.
    val lastUnit = remember(monthEvents) { { typeId: String ->
        monthEvents.filter { it.typeId == typeId && it.unit != null }
            .maxByOrNull { it.at }?.unit
    } }
    val types = typeStates.map { it.type }
    val typesById = types.associateBy { it.id }
    // Both today and the day filter use the device's current zone, so an event stored as an
    // instant lands on the local calendar day it fell on in that zone.
    val today = now.atZone(zone).toLocalDate()
    val dayEvents = monthEvents.filter { it.at.atZone(zone).toLocalDate() == selectedDay }

    // The Box lets the celebration overlay, declared after the Column, draw on top of the scrolled
    // content.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
      Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // child avatar + name + quick nav; the name takes the free space
        // between the avatar and the buttons
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ChildAvatar(family.photo, onPicked = onPhotoPicked)
            Text(family.childName, modifier = Modifier.weight(1f), maxLines = 1,
                style = MaterialTheme.typography.headlineMedium)
            Text("Типи", Modifier.clip(RoundedCornerShape(50))
                .background(Nursery.mint).clickable { onOpenTypes() }
                .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Nursery.contentOn(Nursery.mint), style = MaterialTheme.typography.labelLarge)
            StatsButton { onOpenStats() }
            RoundButton("⚙️", Nursery.paper) { onOpenSettings() }
        }

        if (update != null) UpdateBanner(update, onUpdate)

        // Opens this app's notification settings page by passing the package name as the extra
        // that settings screen reads.
        if (!notificationsAllowed) {
            val ctx = LocalContext.current
            WarningBanner(
                text = "Сповіщення вимкнено — нагадування не з'являтимуться.",
                action = "Увімкнути сповіщення",
                intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName),
            )
        }
        // The package: URI scopes the exact-alarm settings screen to this app.
        if (!exactAlarmsAllowed) {
            val ctx = LocalContext.current
            val uri = Uri.parse("package:${ctx.packageName}")
            WarningBanner(
                text = "Без дозволу на точні будильники нагадування не прийдуть вчасно.",
                action = "Дозволити точні будильники",
                intent = Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, uri),
            )
        }

        SinceCards(typeStates, now, zone)

        // Selecting a day also opens the new-event editor, so a single tap on a date starts adding
        // an entry for it.
        MonthGrid(
            month = month,
            selectedDay = selectedDay,
            today = today,
            events = monthEvents,
            types = types,
            zone = zone,
            onDayClick = { vm.select(it); editing = Editing.New },
            onPrev = vm::prevMonth,
            onNext = vm::nextMonth,
        )

        // Maps a type id to its latest event time; an id absent from typeStates makes
        // lastEventAtOf return null.
        val lastEventAt = typeStates.associate { it.type.id to it.lastEventAt }
        val dayReminders = dateReminders.filter { it.at.atZone(zone).toLocalDate() == selectedDay }
        DayPanel(
            day = selectedDay, today = today, events = dayEvents,
            reminders = dayReminders, typesById = typesById, zone = zone,
            monthEvents = monthEvents,
            lastEventAt = { lastEventAt[it] },
            onEventClick = { editing = Editing.Existing(it) },
        )

        NextReminders(typeStates, now, zone)

        // search entry — pill at the bottom of the screen
        Text("🔍 Знайти в записах",
            modifier = Modifier.align(Alignment.CenterHorizontally)
                .clip(RoundedCornerShape(50)).background(Nursery.paper)
                .clickable { onOpenSearch() }
                .padding(horizontal = 20.dp, vertical = 12.dp),
            style = MaterialTheme.typography.labelLarge)
    }
        // celebration overlay after adding an event
        celebration?.let { c ->
            key(c) {
                // When celebration changes to a different Cheer, key recreates the overlay with
                // fresh remembered state; onDone clears it so nothing stays on screen.
                CelebrationOverlay(c.kind, c.icon, onDone = { celebration = null })
            }
        }
    }

    // The editor is composed outside the Box, after the screen content. For an existing event the
    // date comes from the event itself rather than selectedDay, and its type stays selectable even
    // when hidden, so opening it never drops its type from the list; deleting closes the editor.
    when (val e = editing) {
        null -> {}
        // Hidden types are left out for new events. The chosen local time is joined to selectedDay
        // in the current zone, and an end time goes through endAfter relative to that start. After
        // saving, the celebration uses the picked type's icon, and none is shown if the id is not
        // in typesById.
        Editing.New -> EventEditor(
            event = null, day = selectedDay, types = types.filter { !it.hidden },
            initialTime = defaultEventTime(selectedDay, ZonedDateTime.now(zone)),
            initialEnd = null,
            lastUnit = lastUnit,
            onSave = { typeId, time, note, amount, unit, end ->
                val at = selectedDay.atTime(time).atZone(zone).toInstant()
                journal.addEvent(typeId, at, note, session.uid, session.role, amount, end?.let { endAfter(at, it, zone) }, unit)
                editing = null
                typesById[typeId]?.let { celebration = Cheer(celebrationFor(it.icon), it.icon) }
            },
            onDelete = {}, onDismiss = { editing = null },
        )
        is Editing.Existing -> EventEditor(
            event = e.event, day = e.event.at.atZone(zone).toLocalDate(),
            types = types.filter { !it.hidden || it.id == e.event.typeId },
            initialTime =
                e.event.at.atZone(zone).toLocalTime(),
            initialEnd = e.event.endAt?.atZone(zone)?.toLocalTime(),
            lastUnit = lastUnit,
            onSave = { typeId, time, note, amount, unit, end ->
                val at = e.event.at.atZone(zone).toLocalDate().atTime(time)
                    .atZone(zone).toInstant()
                journal.updateEvent(e.event.copy(
                    typeId = typeId, at = at, note = note, amount = amount,
                    endAt = end?.let { endAfter(at, it, zone) }, unit = unit))
                editing = null
            },
            onDelete = { journal.deleteEvent(e.event.id); editing = null },
            onDismiss = { editing = null },
        )
    }
}

/**
 * Draws three rounded bars standing on one baseline. At 40dp the baseline is 29dp from the top and
 * the tallest possible bar is 18dp, so heights are about 8.1, 14.4 and 10.8dp; the group is 6·3 +
 * 3·2 = 24dp wide and starts at x = 8dp, which centres it.
 */
@Composable
private fun StatsButton(onClick: () -> Unit) {
    Canvas(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(Nursery.paper)
            .clickable(onClick = onClick),
    ) {
        val barWidth = 6.dp.toPx()
        val gap = 3.dp.toPx()
        val baselineY = size.height - 11.dp.toPx()
        val maxHeight = size.height - 22.dp.toPx()
        val totalWidth = barWidth * STATS_BARS.size + gap * (STATS_BARS.size - 1)
        var x = (size.width - totalWidth) / 2f
        for ((color, frac) in STATS_BARS) {
            val h = maxHeight * frac
            drawRoundRect(
                color = color,
                topLeft = Offset(x, baselineY - h),
                size = Size(barWidth, h),
                cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f),
            )
            x += barWidth + gap
        }
    }
}

/**
 * Circular avatar that shows the decoded photo and enlarges it on tap, or, when there is none,
 * opens the system photo picker. A picked URI goes out through onPicked; a cancelled pick yields
 * null and is dropped.
 */
@Composable
fun ChildAvatar(photo: String?, onPicked: (Uri) -> Unit) {
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(onPicked) }
    // Decoding is redone only when the photo string changes; if decodeChildPhoto returns null the
    // avatar behaves as photo-less.
    val bitmap = remember(photo) { photo?.let(::decodeChildPhoto) }
    var viewing by remember { mutableStateOf(false) }
    // Built once per launcher so the avatar tap and the dialog button share the same images-only
    // request.
    val launchPicker = remember(picker) {
        { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    }
    // Two clips with 3dp padding between them form a paper-coloured ring around the peach inner
    // circle.
    Box(
        Modifier.size(64.dp).clip(CircleShape).background(Nursery.paper).padding(3.dp)
            .clip(CircleShape).background(Nursery.peach)
            .clickable { if (bitmap != null) viewing = true else launchPicker() },
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(bitmap, contentDescription = "Фото дитини",
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text("📷", fontSize = 24.sp) // no photo yet: tapping opens the picker
        }
    }
    // The dialog also requires a bitmap, so a photo that stops decoding closes it instead of
    // showing an empty frame.
    if (viewing && bitmap != null) {
        Dialog(onDismissRequest = { viewing = false }) {
            Column(
                Modifier.clip(RoundedCornerShape(32.dp)).background(Nursery.paper).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Image(bitmap, contentDescription = "Фото дитини",
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(24.dp)),
                    contentScale = ContentScale.Crop)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { viewing = false }) { Text("Закрити") }
                    // Closing the viewer before launching leaves only the picker on screen; the
                    // new photo reaches the header through onPicked.
                    Button(onClick = { viewing = false; launchPicker() }) { Text("Обрати інше") }
                }
            }
        }
    }
}

/**
 * Full-width, error-coloured banner whose single action button starts the given settings intent
 * using the composition's context.
 */
@Composable
private fun WarningBanner(text: String, action: String, intent: Intent) {
    val ctx = LocalContext.current
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(text)
        TextButton(onClick = { ctx.startActivity(intent) }) {
            Text(action)
        }
    }
}
