/*
 * Starts the backend servers and LauncherActivity, then checks that the first activity it starts
 * is WelcomeActivity. It builds that activity from the same intent, draws its window into a bitmap
 * and writes it as a PNG screenshot. The xhdpi qualifier has a density of 2, so the 360x640 dp
 * screen is 720x1280 px.
 */
package app.wm.chinatravel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.wm.chinatravel.activities.LauncherActivity
import app.wm.chinatravel.activities.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.servers.StubServers
import java.io.File
import java.io.FileOutputStream

/** The README's start: the stand-in servers, the launcher, and a screenshot of the first screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {

    @Test
    fun startShowsWelcome() {
        StubServers.startOnce()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, next.component!!.className)

        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, next).setup().get()
        // Runs the main looper's queued tasks so the welcome screen is drawn in its settled state.
        shadowOf(Looper.getMainLooper()).idle()
        val root = welcome.window.decorView
        // createBitmap throws when either size is zero, so this relies on setup having already
        // laid out the decor view.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/start.png")
        out.parentFile!!.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The size check only rules out an empty or nearly empty file.
        assertTrue(out.length() > 1000)
    }
}
