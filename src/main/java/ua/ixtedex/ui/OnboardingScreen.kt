/*
 * Shown after sign-in to a user without a family: pick a role, then either create a family with
 * the child's name or join one with the code the other parent shares. Buttons stay off while busy,
 * before a role is picked, or while their field is blank.
 */
package ua.ixtedex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.ixtedex.domain.Role
import ua.ixtedex.ui.theme.Nursery

@Composable
fun OnboardingScreen(
    error: String?,
    busy: Boolean,
    onCreate: (Role, String) -> Unit,
    onJoin: (Role, String) -> Unit,
) {
    var role by rememberSaveable { mutableStateOf<Role?>(null) }
    var childName by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Вітаємо!", style = MaterialTheme.typography.headlineMedium)
        Section(title = "Хто ви") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Role.entries.forEach { r ->
                    Pill(r.label, if (role == r) Nursery.bubblegum else Nursery.sky) { role = r }
                }
            }
        }
        Section(title = "Нова сім'я") {
            OutlinedTextField(
                value = childName, onValueChange = { childName = it }, singleLine = true,
                label = { Text("Ім'я дитини") }, modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = { role?.let { onCreate(it, childName) } },
                enabled = !busy && role != null && childName.isNotBlank(),
            ) { Text("Створити сім'ю") }
        }
        Section(title = "Приєднатися до сім'ї") {
            OutlinedTextField(
                value = code, onValueChange = { code = it }, singleLine = true,
                label = { Text("Код від другого з батьків") }, modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = { role?.let { onJoin(it, code) } },
                enabled = !busy && role != null && code.isNotBlank(),
            ) { Text("Приєднатися") }
        }
        ErrorText(error)
    }
}
