/*
 * Launches MainActivity once with native graphics on an xhdpi 411×891dp screen, prints every text
 * in the semantics tree and draws the decor view into target/start-screenshot.png. main() runs it
 * through JUnitCore so it can run as a program, printing each failure's trace and exiting with 1
 * on failure and 0 on success. Unlike the tests, it only registers the startup provider and turns
 * off the credential service, with no notification grant.
 */
package ua.ixtedex

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowServiceManager
import java.io.File
import kotlin.system.exitProcess

/** The app's demo: starts MainActivity as a device would, prints the screen's texts, saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ua.ixtedex.androidx-startup")
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Gives startup 3 s to settle before the texts are read.
        idle(3000)
        texts().forEach(::println)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Draws the laid-out view hierarchy into a bitmap of the same size.
        view.draw(Canvas(bitmap))
        File("target/start-screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
