/*
 * Hosts the app's Compose UI and picks a screen from the view model's state. The activity builds
 * an AppViewModel through a factory, then collects its state, error and busy flows. Loading shows
 * a spinner, SignedOut shows sign-in, NoFamily shows onboarding and InFamily shows the family
 * root. User actions go back into the view model through callbacks.
 */
package ua.ixtedex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ua.ixtedex.ui.AppState
import ua.ixtedex.ui.AppViewModel
import ua.ixtedex.ui.FamilyRoot
import ua.ixtedex.ui.OnboardingScreen
import ua.ixtedex.ui.SignInScreen
import ua.ixtedex.ui.theme.IxtedexTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            IxtedexTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Спитуємо дозвіл на сповіщення.
                    RequestNotificationPermission()
                    // viewModel scopes the instance to this activity, so it survives recomposition
                    // and configuration changes. The factory runs only when no instance exists
                    // yet.
                    val vm: AppViewModel = viewModel(
                        factory = viewModelFactory {
                            // The cast throws ClassCastException if the application object is not
                            // a IxtedexApp.
                            initializer { AppViewModel(application as IxtedexApp) }
                        }
                    )
                    // Collection pauses while the activity is below STARTED, and each new value
                    // triggers recomposition.
                    val state by vm.state.collectAsStateWithLifecycle()
                    val error by vm.error.collectAsStateWithLifecycle()
                    val busy by vm.busy.collectAsStateWithLifecycle()
                    // safeDrawingPadding — щоб екрани не лізли під статус-бар / ноч.
                    Box(Modifier.fillMaxSize().safeDrawingPadding()) {
                    // Binding the value to s lets the InFamily branch smart-cast it. A delegated
                    // property cannot be smart-cast.
                    when (val s = state) {
                        AppState.Loading ->
                            CircularProgressIndicator(Modifier.align(Alignment.Center))
                        // The qualified this passes the activity itself to signIn, rather than the
                        // lambda's receiver.
                        AppState.SignedOut ->
                            SignInScreen(error, busy) { vm.signIn(this@MainActivity) }
                        is AppState.NoFamily ->
                            OnboardingScreen(error, busy, vm::create, vm::join)
                        is AppState.InFamily ->
                            FamilyRoot(s, vm)
                    }
                    }
                }
            }
        }
    }
}
