/*
 * Base activity that draws edge to edge under a transparent status bar, records the device id and
 * applies the saved language to resources before subclasses inflate layouts. It also keeps one
 * process-wide socket in MyAppSession. The socket is created during construction once user details
 * exist and is connected in onCreate. On connect it joins "globalUsersRoom" with the user's data
 * and stores the user_id from the acknowledgement. Touches outside a focused EditText hide the
 * soft keyboard.
 */
package app.wm.chinatravel.activities

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

import app.wm.chinatravel.R
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.MyApplication

import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Ack
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

open class LocalizeActivity : AppCompatActivity() {

    /**
     * Built once in init, so one listener instance is registered on connect.
     */
    private var onConnected: Emitter.Listener? = null

    init {
        try {
            // Runs at construction, before onCreate, so it uses the application instance. The
            // check repeats for every new activity, so the socket is created by the first activity
            // built after user details are saved.
            if (MyAppSession.mSocket == null && MyAppPreferences.getInstance(MyApplication.getInstance()).userDetails != null) {
                MyAppSession.mSocket = IO.socket(MyApplication.getInstance().getString(R.string.socket_url))
            }
        } catch (e: Exception) {
            // A failure is only printed; mSocket stays null, and onCreate then skips connecting.
            e.printStackTrace()
        }

        onConnected = Emitter.Listener {
            joinGlobalUserRoom()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decorView = window.decorView
        // Lets content lay out under the status bar; the light-status-bar flag asks for dark
        // status icons.
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        decorView.systemUiVisibility = uiOptions

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.TRANSPARENT
        }
        // Stored on every creation and later sent as device_id in the room join.
        MyAppSession.deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        setLocale()

        // Connects only when not already connected; the connect listener then joins the room.
        MyAppSession.mSocket?.let {
            if (!it.connected()) {
                it.on(Socket.EVENT_CONNECT, onConnected)
                it.connect()
            }
        }
    }

    private fun joinGlobalUserRoom() {
        MyAppPreferences.getInstance(MyApplication.getInstance()).userDetails?.let {
            val userDetailsJson = JSONObject()
            userDetailsJson.put("id", it.id)
            userDetailsJson.put("name", it.name)
            userDetailsJson.put("profile_image", it.profileImage)
            userDetailsJson.put("device_id", MyAppSession.deviceId)

            MyAppSession.mSocket!!.emit("globalUsersRoom", userDetailsJson, Ack {
                var msg: String? = null
                // The acknowledgement's second argument carries the reply; for example, [x,
                // "{\"user_id\":...}"] yields that text, while a one-element reply leaves msg null
                // and stores nothing.
                if (it.size > 1) {
                    if (it[1] != null) msg = it[1].toString()
                }
                msg?.let {
                    try {
                        val socket_data = JSONObject(it)
                        val socketUserId = socket_data.optString("user_id")

                        MyAppSession.socketUserId = socketUserId
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    private fun setLocale() {
        val displayMetrics: DisplayMetrics
        val configuration: Configuration
        val res: Resources = resources
        displayMetrics = res.displayMetrics
        configuration = res.configuration
        // Any stored value other than "ar", including none, falls through to English.
        val language = MyAppPreferences.getInstance(applicationContext).getFromPreference("language")
        when (language) {
            "ar" -> {
                configuration.setLocale(Locale("ar"))
                MyAppSession.locale = "ar"
                MyAppSession.languageRTL = true
                // Applied in onCreate, so a subclass that calls super.onCreate before
                // setContentView inflates its layout with this locale.
                res.updateConfiguration(configuration, displayMetrics)
            }
            else -> {
                configuration.setLocale(Locale("en"))
                MyAppSession.locale = "en"
                MyAppSession.languageRTL = false
                res.updateConfiguration(configuration, displayMetrics)
            }
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Check if we were touching EditText
        val v: View? = currentFocus
        // Acts only on up or move events while a non-webkit EditText has focus.
        if (v != null && (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_MOVE) && v is EditText
            && !v.javaClass.name.startsWith("android.webkit.")
        ) {
            val sourceCoordinates = IntArray(2)
            v.getLocationOnScreen(sourceCoordinates)
            // Maps the screen touch into the parent's coordinates: a view at screen x 100 with
            // getLeft 20, touched at rawX 150, gives x = 150 + 20 − 100 = 70, which is then
            // checked against getLeft and getRight.
            val x: Float = event.rawX + v.getLeft() - sourceCoordinates[0]
            val y: Float = event.rawY + v.getTop() - sourceCoordinates[1]

            // Hide the soft keyboard when the touch falls outside the focused EditText
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                AppUtils.hideKeyboard(this)
            }
        }
        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(event)
    }

    override fun onBackPressed() {
        // Default back transition for subclasses that don't override it.
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left)
    }

}
