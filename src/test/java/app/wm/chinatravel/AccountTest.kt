package app.wm.chinatravel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import app.wm.chinatravel.activities.SetupProfileActivity
import app.wm.chinatravel.activities.SignUpActivity
import app.wm.chinatravel.activities.SignUpOTPActivity
import app.wm.chinatravel.utils.MyAppPreferences
import kotlinx.android.synthetic.main.activity_otp.*
import kotlinx.android.synthetic.main.activity_sign_up.*
import kotlinx.android.synthetic.main.row_dial_code_dropdown.view.*
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.servers.Backend
import stubs.servers.StubServers

/** Sign-up, sign-in and the account screens, run as a new user would against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    private val backend: Backend = StubServers.startOnce().backend()

    @Before
    fun signedOut() {
        // A phone has an ANDROID_ID (the app's device_id); Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "phone-3")
        // Created at app start on a phone; Robolectric makes providers only when asked
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        MyAppPreferences.getInstance(RuntimeEnvironment.getApplication()).clearUserDetails()
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** The next screen the activity starts (waiting for the server's answer), opened. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        var started: Intent? = null
        waitUntil("${type.simpleName} to start") { started = shadowOf(from).nextStartedActivity; started != null }
        assertEquals(type.name, started!!.component!!.className)
        return open(type, started)
    }

    private fun pickDialCode(dialCode: Int) {
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvDialog)
        waitUntil("the dial codes") { list.childCount > 0 }
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.tvDialCode.text == "+$dialCode" }.performClick()
    }

    private fun enterOtp(otp: SignUpOTPActivity, code: String) {
        listOf(otp.etOtp1, otp.etOtp2, otp.etOtp3, otp.etOtp4).forEachIndexed { i, field -> field.setText(code[i].toString()) }
    }

    private var mobiles = 0
    private fun newMobile() = "1390" + (System.nanoTime() % 1000000).toString().padStart(6, '0') + (mobiles++ % 10)

    @Test
    fun registerThenVerifyTheTextedCode() {
        val mobile = newMobile()
        val signUp = open(SignUpActivity::class.java)
        waitUntil("the countries") { MyAppPreferences.getInstance(signUp).countries != null }
        signUp.tvDialCode.performClick()
        pickDialCode(86)
        assertEquals("+86", signUp.tvDialCode.text.toString())
        signUp.etMobile.setText(mobile)
        signUp.etPassword.setText("secret12")
        signUp.cbAgree.isChecked = true
        signUp.btnRegister.performClick()

        val otp = next(signUp, SignUpOTPActivity::class.java)
        assertEquals(mobile, otp.tvPhoneNo.text.toString())
        val code = backend.lastOtp(86, mobile)
        enterOtp(otp, if (code == "0000") "1111" else "0000")
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "The code is invalid." }
        assertEquals(null, shadowOf(otp).nextStartedActivity)

        enterOtp(otp, code)
        next(otp, SetupProfileActivity::class.java)
        assertEquals(mobile, MyAppPreferences.getInstance(otp).userDetails!!.mobile)
        assertEquals(1, backend.userByMobile(86, mobile).mobileVerified)
    }
}
