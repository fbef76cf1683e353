package app.wm.chinatravel

import android.provider.Settings
import app.wm.chinatravel.utils.MyApplication

/** The app as on a device: Robolectric's device has no ANDROID_ID until one is set (robolectric.properties). */
class DeviceTestApplication : MyApplication() {
    override fun onCreate() {
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        super.onCreate()
    }
}
