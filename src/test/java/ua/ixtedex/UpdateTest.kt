/*
 * Tests the in-app update flow against a local HTTP server. serve() starts the server, points
 * FEED_PROPERTY at its feed and serves a JSON feed with a relative apkUrl, plus the APK in two
 * halves 700 ms apart so a 50% progress state exists for a moment. waitFor() polls the screen
 * texts, and tearDown stops the server and clears the property so the next test starts without a
 * feed.
 */
package ua.ixtedex

import android.content.Intent
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.ixtedex.update.FEED_PROPERTY

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class UpdateTest {
    /**
     * 300,000 bytes cycling through every byte value; each half is 150,000.
     */
    private val apk = ByteArray(300_000) { it.toByte() }
    private var server: HttpServer? = null

    /** The update server on a free local port: the feed offers [versionCode]; the APK comes in two halves a moment apart. */
    private fun serve(versionCode: Int, port: Int = 0): Int {
        // Port 0 lets the system pick a free port, and the port is returned so a later call can
        // reuse it.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/latest.json") { ex ->
            val body = """{"versionCode": $versionCode, "versionName": "1.1", "apkUrl": "files/app.apk"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        http.createContext("/files/app.apk") { ex ->
            ex.sendResponseHeaders(200, apk.size.toLong())
            // Flushing before the pause sends the first half before the rest.
            ex.responseBody.use { out -> out.write(apk, 0, apk.size / 2); out.flush(); Thread.sleep(700); out.write(apk, apk.size / 2, apk.size / 2) }
        }
        http.start()
        server = http
        System.setProperty(FEED_PROPERTY, "http://127.0.0.1:${http.address.port}/latest.json")
        return http.address.port
    }

    @Before fun setUp() {
        boot()
        // FileProvider keeps its paths per process; each test here has a fresh cache directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Idles first so pending work ends before the server goes away.
     */
    @After fun tearDown() { idle(); server?.stop(0); System.clearProperty(FEED_PROPERTY) }

    private fun waitFor(text: String) {
        // Checks by prefix up to 100 times, idling 100 ms between tries.
        repeat(100) { if (texts().any { it.startsWith(text) }) return; idle(100) }
        error("no \"$text\" in ${texts()}")
    }

    @Test
    fun newerVersionDownloadsWithProgressAndOpensTheInstaller() {
        serve(versionCode = 2)
        newFamily()
        waitFor("Вийшла нова версія 1.1")
        // Idles only 100 ms so the 50% state is still on screen when it is checked.
        click("Оновити", 100)
        waitFor("Завантаження… 50%")
        waitFor("Оновлення завантажено")
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The installer gets a content URI with read permission, not a file path.
        assertEquals("content://ua.ixtedex.files/updates/ixtedex.apk", install.data.toString())
        assertTrue(apk.contentEquals(File(app.cacheDir, "ixtedex.apk").readBytes()))
    }

    @Test
    fun unreachableFeedDuringDownloadOffersRetry() {
        val port = serve(versionCode = 2)
        newFamily()
        waitFor("Вийшла нова версія 1.1")
        // The feed is stopped after the banner appeared, so the download fails.
        server!!.stop(0)
        click("Оновити")
        waitFor("Не вдалося завантажити оновлення")
        // Restarted on the same port, so the feed URL set earlier still points at it.
        serve(versionCode = 2, port = port)
        click("Ще раз")
        waitFor("Оновлення завантажено")
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun sameVersionShowsNoBanner() {
        // A feed offering versionCode 1 must show no banner.
        serve(versionCode = 1)
        newFamily()
        idle(1000)
        assertFalse(texts().toString(), texts().any { "нова версія" in it })
    }
}
