/*
 * Renders an app-update status card: a when over the Update state picks a message and an optional
 * button label, then a bordered row shows a sticker, the message (plus a progress bar while
 * downloading) and the button. Only the button is clickable, so the caller decides what onClick
 * does in each state.
 */
package ua.ixtedex.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ua.ixtedex.ui.Update
import ua.ixtedex.ui.theme.Nursery
import kotlin.math.roundToInt

/** Card showing the state of an app update, with an action button when one applies. */
@Composable
fun UpdateBanner(update: Update, onClick: () -> Unit) {
    // Each branch yields a message and an action label; a null label means no button is drawn,
    // which happens only while downloading.
    val (text, action) = when (update) {
        is Update.Available -> "Вийшла нова версія ${update.versionName}" to "Оновити"
        is Update.Downloading -> "Завантаження… ${(update.progress * 100).roundToInt()}%" to null
        Update.Ready -> "Оновлення завантажено" to "Встановити"
        Update.Failed -> "Не вдалося завантажити оновлення" to "Ще раз"
    }
    // One shape serves both clip and border, so the background and the outline share a corner
    // radius.
    val shape = RoundedCornerShape(24.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Nursery.paper)
            .border(3.dp, Nursery.sun, shape)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Sticker("✨", Nursery.sun, 40.dp)
        // weight(1f) gives the text column whatever width the sticker and button leave.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(text, style = MaterialTheme.typography.titleSmall)
            if (update is Update.Downloading) {
                LinearProgressIndicator(
                    progress = { update.progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = Nursery.mint,
                    trackColor = Nursery.sky,
                )
            }
        }
        // With no label, onClick cannot be triggered from this card.
        action?.let {
            // RoundedCornerShape(50) is a percentage, giving fully rounded ends.
            Text(
                it,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Nursery.sun)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Nursery.contentOn(Nursery.sun),
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
