/*
 * Checks the welcome screen under Robolectric. Its language buttons finish the screen and start it
 * again in the chosen locale, and a user saved in preferences ends up as the socket user id in
 * MyAppSession. Each screen is built by open, and the intent that one screen started is passed to
 * open to build the next.
 */
package app.wm.chinatravel

import android.content.Intent
import android.os.Looper
import android.view.View
import app.wm.chinatravel.activities.WelcomeActivity
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import kotlinx.android.synthetic.main.activity_welcome.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.servers.StubServers

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {

    @Before
    fun grantSms() {
        // the SMS permission asked on opening is already granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECEIVE_SMS)
    }

    private fun open(intent: Intent? = null): WelcomeActivity {
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup().get()
        // Draining the main looper runs the work posted during creation before the test reads any
        // views.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * This gives the drawable resource the image was created from, so the test can tell the active
     * flag, such as R.drawable.english, from the inactive one.
     */
    private fun drawableOf(view: android.widget.ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun languageButtonsRestartTheScreenInThatLanguage() {
        val english = open()
        assertEquals(R.drawable.english, drawableOf(english.ivEn))

        // Tapping the language already in use starts no new screen.
        english.ivEn.performClick()
        assertNull(shadowOf(english).nextStartedActivity)

        // Tapping Arabic finishes this screen, and the intent it started is replayed through open
        // to build the Arabic one.
        english.ivAr.performClick()
        assertTrue(english.isFinishing)
        val arabic = open(shadowOf(english).nextStartedActivity)
        assertEquals("ar", MyAppSession.getLocale())
        // The right-to-left direction and the Arabic login label show that the new locale was
        // applied to the rebuilt screen.
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.window.decorView.layoutDirection)
        assertEquals("تسجيل الدخول", arabic.tv_btn_login.text.toString())
        assertEquals(R.drawable.arabic, drawableOf(arabic.ivAr))
        assertEquals(R.drawable.english_inactive, drawableOf(arabic.ivEn))

        arabic.ivEn.performClick()
        val back = open(shadowOf(arabic).nextStartedActivity)
        assertEquals("en", MyAppSession.getLocale())
        assertEquals("Login", back.tv_btn_login.text.toString())
    }

    @Test
    fun signedInUserJoinsTheGlobalRoom() {
        // The account is created on the stub backend, and only its id is saved into the local
        // user.
        val account = StubServers.startOnce().backend().newUser(86, "13800004242", "secret1")
        val user = User()
        user.id = account.id
        user.name = "Socket Tester"
        MyAppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveUserDetails(user)

        open()
        // This polls because the id may be set after open returns. It checks every 20 ms for up to
        // 10 seconds, and after that the assertion reports whatever value is there.
        val deadline = System.currentTimeMillis() + 10_000
        while (MyAppSession.socketUserId.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertEquals(account.id.toString(), MyAppSession.socketUserId)
    }
}
