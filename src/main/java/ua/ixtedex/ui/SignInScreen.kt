/*
 * The signed-out screen: the app's name, a Google sign-in button that is off while busy, and the
 * last error.
 */
package ua.ixtedex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.ixtedex.ui.theme.Nursery

@Composable
fun SignInScreen(error: String?, busy: Boolean, onSignIn: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Крихта", style = MaterialTheme.typography.displayMedium)
        Text("Щоденник малюка для обох батьків", color = Nursery.muted)
        Button(onClick = onSignIn, enabled = !busy) { Text("Увійти через Google") }
        ErrorText(error)
    }
}
