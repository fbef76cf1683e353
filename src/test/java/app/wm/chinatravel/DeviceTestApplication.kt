package app.wm.chinatravel

import android.provider.Settings
import app.wm.chinatravel.database.AppDatabase
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.MyApplication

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
        MyAppSession.mSocket?.off() // IO.socket hands the next test this same cached socket: drop the last test's listeners
        MyAppSession.mSocket?.disconnect()
        MyAppSession.mSocket = null
        MyAppSession.socketUserId = ""
        MyAppSession.iso = ""
        super.onCreate()
    }
}
