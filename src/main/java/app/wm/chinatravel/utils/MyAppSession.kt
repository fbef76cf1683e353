/*
 * Holds session values in a companion object, in memory only, so they are lost when the process
 * ends. Several values have both a Kotlin property and explicit get and set functions. The
 * property accessors get renamed JVM names so they do not clash with those functions, and both
 * forms use the same field. openLoginActivity is the only behavior here.
 */
package app.wm.chinatravel.utils

import android.app.Activity
import android.content.Intent

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.LoginActivity

import com.github.nkzawa.socketio.client.Socket

/**
 * this class can be use to store variables in session
 */
class MyAppSession {

    companion object {
        /**
         * This flag is independent of locale, and setLocale does not change it.
         */
        var isLocaleEnglish = false

        /**
         * Starts empty until setLocale or the property assigns a value.
         */
        @get:JvmName("localeValue") @set:JvmName("localeValue") var locale : String = ""
        fun getLocale() : String {
            return locale
        }
        fun setLocale(locale : String) {
            this.locale = locale
        }

        @get:JvmName("isoValue") @set:JvmName("isoValue") var iso : String = ""
        fun getIso() : String {
            return iso
        }
        fun setIso(iso : String) {
            this.iso = iso
        }

        @get:JvmName("deviceIdValue") @set:JvmName("deviceIdValue") var deviceId = "Settings.Secure.getString(MyApplication.appContext.contentResolver,Settings.Secure.ANDROID_ID)"
        fun setDeviceId(deviceId : String) {
            this.deviceId = deviceId
        }
        fun getDeviceId() : String {
            return deviceId
        }

        @get:JvmName("deviceTypeValue") @set:JvmName("deviceTypeValue") var deviceType = "android"
        fun getDeviceType() : String {
            return deviceType
        }
        fun setDeviceType(deviceType : String) {
            this.deviceType = deviceType
        }

        var isPendingRequestOpen = false

        /**
         * use to set the gps
         */
        var latitude = 0.0
        /**
         * Latitude and longitude both start at 0.0 and stay there until a caller assigns them.
         */
        var longitude = 0.0

        var languageRTL = false
        var cityName = ""

        /**
         * The socket is null until assigned, so callers must check it before use.
         */
        var mSocket : Socket? = null
        /**
         * Starts at 0 until a group is selected.
         */
        var currentGroupId = 0L

        /**
         * The current activity is not finished, so it stays on the back stack under the login
         * screen. overridePendingTransition must come after startActivity to apply the slide
         * animations to this transition.
         */
        fun openLoginActivity(currActivity: Activity) {
            val intent = Intent(currActivity, LoginActivity::class.java)
            currActivity.startActivity(intent)
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }

        var socketUserId = ""
        var currentRecentFriendId: String = ""
    }
}
