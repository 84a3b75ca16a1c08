/*
 * Follows sign-in and family membership end to end. The first test has one account create a
 * family, a second join with its code and a third be refused. The second test shows an already
 * signed-in parent going straight to the family and a failed sign-in. account() switches the
 * device account before each launch().
 */
package ua.ixtedex

import android.Manifest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ua.ixtedex.domain.Role

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Before fun setUp() = boot()

    /** Lets what the last step started run out, so no Compose dispatch is left queued for the next test. */
    @After fun settle() = idle()

    @Test
    fun createJoinAndRefuseThirdParent() {
        account(uniqueEmail())
        launch()
        assertTrue(texts().toString(), "Увійти через Google" in texts())
        click("Увійти через Google")
        assertTrue("Створити сім'ю" in texts())
        // The name is typed with surrounding spaces, and the check below expects it as plain
        // "Соня".
        click("мама"); type("Ім'я дитини", " Соня "); click("Створити сім'ю"); idle(1500)
        assertTrue(texts().toString(), "Соня" in texts() && "Туалет: останній раз" in texts())
        // The code of the family the creator belongs to.
        val code = runBlocking { app.families.findMyFamily(app.auth.currentUid()!!) }!!.code

        // The second parent types the code in chunks, lower-case, with Cyrillic look-alikes.
        account(uniqueEmail()); launch(); click("Увійти через Google"); click("тато")
        // Makes the code lower case, adds a hyphen after three characters and swaps in Cyrillic а
        // and с; for example "CA7QK2" becomes "са7-qk2".
        val typed = (code.take(3) + "-" + code.drop(3)).lowercase().replace('a', 'а').replace('c', 'с')
        type("Код від другого з батьків", typed); click("Приєднатися"); idle(1500)
        assertTrue(texts().toString(), "Соня" in texts())
        val family = runBlocking { app.families.findMyFamily(app.auth.currentUid()!!) }!!
        assertEquals(2, family.members.size)
        // The joining parent gets the role picked before joining.
        assertEquals(Role.TATO, family.memberRoles[app.auth.currentUid()])

        account(uniqueEmail()); launch(); click("Увійти через Google"); click("мама")
        type("Код від другого з батьків", code); click("Приєднатися")
        // A third parent is turned away with the valid code.
        assertTrue(texts().toString(), "У сім'ї вже двоє батьків" in texts())
        type("Код від другого з батьків", "ZZZZZZ"); click("Приєднатися")
        // An unknown code gives its own message.
        assertTrue("Сім'ю з таким кодом не знайдено" in texts())
    }

    @Test
    fun signedInParentGoesStraightToCalendarAndNoAccountFailsSignIn() {
        // The first activity is finished so the next launch starts from nothing while the account
        // stays signed in.
        newFamily(child = "Марко").finish()
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val screen = launch()
        assertTrue(texts().toString(), "Марко" in texts())
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(screen.get()).lastRequestedPermission.requestedPermissions.toList())

        account("")
        launch()
        click("Увійти через Google")
        assertTrue(texts().toString(), "Не вдалося увійти" in texts())
    }
}
