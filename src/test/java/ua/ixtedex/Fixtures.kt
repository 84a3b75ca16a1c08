package ua.ixtedex

import android.Manifest
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.view.InputDevice
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.InitializationProvider
import com.google.firebase.auth.FirebaseAuth
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowServiceManager
import ua.ixtedex.domain.Family
import ua.ixtedex.domain.Role
import ua.ixtedex.ui.AppState
import ua.ixtedex.ui.AppViewModel

val app: IxtedexApp get() = RuntimeEnvironment.getApplication() as IxtedexApp

/** What the system does before the app runs: startup provider, no framework credential service, granted notifications. */
fun boot() {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "ua.ixtedex.androidx-startup")
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
}

/** Puts [email] on the device as its Google account, signed out of the app (the auth stand-in keeps its user per process). */
fun account(email: String) {
    System.setProperty("google.account", email)
    FirebaseAuth::class.java.getDeclaredField("currentUser").apply { isAccessible = true }.set(FirebaseAuth.getInstance(), null)
}

fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle(1500) }

/** Types [value] into the text field labelled [label]. */
fun type(label: String, value: String) {
    val field = nodes().last { SemanticsActions.SetText in it.config && label in it.subtreeTexts() }
    field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    idle()
}

fun uniqueEmail() = "parent${System.nanoTime()}@example.com"

/** Signs in with a new account, creates a family for [child] as [role] and lands on the calendar. */
fun newFamily(child: String = "Соня", role: Role = Role.MAMA, email: String = uniqueEmail()): ActivityController<MainActivity> {
    account(email)
    val activity = launch()
    click("Увійти через Google")
    click(role.label)
    type("Ім'я дитини", child)
    click("Створити сім'ю")
    idle(1500)
    return activity
}

val ActivityController<MainActivity>.session: AppState.InFamily
    get() = (androidx.lifecycle.ViewModelProvider(get())[AppViewModel::class.java].state.value as AppState.InFamily)

val ActivityController<MainActivity>.family: Family get() = session.family

/** Drags a finger from (x, y) by [dx] pixels across the activity's window. */
fun ActivityController<MainActivity>.swipe(x: Float, y: Float, dx: Float) {
    val view = get().window.decorView
    val start = SystemClock.uptimeMillis()
    fun send(action: Int, step: Int) =
        MotionEvent.obtain(start, start + step * 16L, action, x + dx * step / 10, y, 0)
            .also { it.source = InputDevice.SOURCE_TOUCHSCREEN; view.dispatchTouchEvent(it) }.recycle()
    send(MotionEvent.ACTION_DOWN, 0)
    (1..10).forEach { send(MotionEvent.ACTION_MOVE, it) }
    send(MotionEvent.ACTION_UP, 10)
    idle()
}
