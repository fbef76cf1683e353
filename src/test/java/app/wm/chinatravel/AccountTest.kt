package app.wm.chinatravel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.content.Context
import app.wm.chinatravel.activities.UpdatePhoneNoActivity
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import kotlinx.android.synthetic.main.activity_forgot_change_screen.*
import org.junit.Assert.assertNotEquals
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration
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

/** The phone has Play services, so the OTP screen listens for the SMS Retriever broadcast. */
@Implements(GoogleApiAvailability::class)
class ShadowPlayServicesPresent {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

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
        // (Play services' own screens, such as its phone-number hint picker, are not the app's)
        waitUntil("${type.simpleName} to start") {
            started = shadowOf(from).nextStartedActivity
            while (started != null && started!!.component == null) started = shadowOf(from).nextStartedActivity
            started != null
        }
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

    /** What SignUpActivity leaves behind: an unverified account with a texted code, and its OTP screen. */
    private fun registered(mobile: String): SignUpOTPActivity {
        val account = backend.newUser(86, mobile, "secret12")
        backend.sendOtp(account, Backend.OTP_VERIFY)
        val intent = Intent().putExtra("user_id", account.id).putExtra("Mobile", mobile).putExtra("type", "signup")
        return open(SignUpOTPActivity::class.java, intent.setClassName(RuntimeEnvironment.getApplication(), SignUpOTPActivity::class.java.name))
    }

    /** The phone receives the text: Play services hands it to the app as the SMS Retriever broadcast. */
    private fun smsArrives(text: String) {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code: $text\nFA+9qCX9VSu"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    @Config(shadows = [ShadowPlayServicesPresent::class])
    fun changeNumberResendAndTheCodeFromTheSms() {
        val first = registered(newMobile())
        first.btn_EditPhoneNo.performClick()
        val change = next(first, UpdatePhoneNoActivity::class.java)
        val mobile = newMobile()
        waitUntil("the dial codes") { change.sp_CountryCode.adapter?.count ?: 0 > 0 }
        change.etMobiles.setText(mobile)
        change.btn_Submit.performClick()
        val otp = next(change, SignUpOTPActivity::class.java)
        assertEquals(mobile, otp.tvPhoneNo.text.toString())
        assertEquals(mobile, backend.user(otp.intent.getLongExtra("user_id", 0)).mobile)

        // resend is offered once the minute is over; the earlier code stops working
        val old = backend.lastOtp(86, mobile)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        otp.btnResendOtp.performClick()
        waitUntil("a new code") { backend.lastOtp(86, mobile) != old }
        val code = backend.lastOtp(86, mobile)
        assertNotEquals(old, code)
        enterOtp(otp, old)
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "The code is invalid." }

        smsArrives(code)
        assertEquals(code, otp.etOtp1.text.toString() + otp.etOtp2.text + otp.etOtp3.text + otp.etOtp4.text)
        next(otp, SetupProfileActivity::class.java)
    }
}
