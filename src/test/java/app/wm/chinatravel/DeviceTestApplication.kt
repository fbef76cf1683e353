package app.wm.chinatravel

import android.provider.Settings
import app.wm.chinatravel.database.AppDatabase
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.MyApplication
import com.github.nkzawa.socketio.client.IO

/**
 * The app as a fresh process on a device, for each test (robolectric.properties): Robolectric's
 * device has no ANDROID_ID until one is set, and the app's singletons would otherwise keep the
 * previous test's preferences, database and socket.
 */
class DeviceTestApplication : MyApplication() {
    override fun onCreate() {
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        for (field in listOf("mInstance", "mPreferences", "mEditor")) {
            MyAppPreferences::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // IO.socket hands the next test this same cached socket (a test may have dropped MyAppSession's
        // reference): drop the last test's listeners, and wait for disconnect(), which runs on the
        // socket's event thread, or the next screens find it still connected
        (MyAppSession.mSocket ?: IO.socket(getString(R.string.socket_url))).let {
            it.off()
            it.disconnect()
            val end = System.currentTimeMillis() + 2000
            while (it.connected() && System.currentTimeMillis() < end) Thread.sleep(5)
        }
        MyAppSession.mSocket = null
        MyAppSession.socketUserId = ""
        MyAppSession.iso = ""
        super.onCreate()
    }
}
