/*
 * Robolectric tests that drive the account screens end to end. Each test builds real activities,
 * types into views, clicks them and follows the intents they start, while the shared Backend from
 * StubServers shows what reached the server. Before each test, signedOut clears the stored user
 * and the socket, and sets an ANDROID_ID and the Picasso provider. Helpers open screens and idle
 * the main looper, wait on conditions with waitFor, and pick rows from dialogs. registered and
 * signedIn build the state an earlier screen would leave, so a test can start partway through the
 * flow. A shadow of GoogleApiAvailability lets a test choose whether Play services is reported
 * present.
 */
package app.wm.chinatravel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import app.wm.chinatravel.activities.ActivityChangeLanguage
import app.wm.chinatravel.activities.BusinessActivity
import app.wm.chinatravel.activities.EditBasicInfoActivity
import app.wm.chinatravel.activities.EditProfileInfoActivity
import app.wm.chinatravel.activities.LauncherActivity
import app.wm.chinatravel.activities.LeisureActivity
import app.wm.chinatravel.activities.LoginActivity
import app.wm.chinatravel.activities.ProfileActivity
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.netutils.APIClient
import kotlinx.android.synthetic.main.activity_change_language.*
import kotlinx.android.synthetic.main.activity_edit_profile_info.*
import kotlinx.android.synthetic.main.activity_edit_basic_info.*
import org.json.JSONObject
import android.Manifest
import android.net.Uri
import android.support.v7.app.AlertDialog
import app.wm.chinatravel.activities.CategoryActivity
import app.wm.chinatravel.activities.ChooseCategoryActivity
import app.wm.chinatravel.modal.Country
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.utils.MyAppSession
import com.theartofdev.edmodo.cropper.CropImage
import kotlinx.android.synthetic.main.activity_category.*
import kotlinx.android.synthetic.main.activity_choose_category.*
import kotlinx.android.synthetic.main.activity_setup_profile.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.robolectric.android.controller.ActivityController
import stubs.servers.UserRecord
import java.io.File
import android.content.Context
import app.wm.chinatravel.activities.UpdatePhoneNoActivity
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import kotlinx.android.synthetic.main.activity_forgot_change_screen.*
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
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
import org.junit.Assert.assertNotEquals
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

/** Whether the phone has Play services (the OTP screen then also listens for the SMS Retriever broadcast). */
var playServicesPresent = true

/**
 * Answers isGooglePlayServicesAvailable from playServicesPresent: SUCCESS or SERVICE_MISSING.
 * signedOut sets the flag back to true, so only a test that clears it sees the missing case.
 */
@Implements(GoogleApiAvailability::class)
class ShadowPlayServicesPresent {
    @Implementation
    @Suppress("UNUSED_PARAMETER")
    fun isGooglePlayServicesAvailable(context: Context): Int = if (playServicesPresent) ConnectionResult.SUCCESS else ConnectionResult.SERVICE_MISSING
}

/** Sign-up, sign-in and the account screens, run as a new user would against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
// For the whole class, so all tests share one sandbox and one set of servers; NATIVE graphics decode the photo preview
@Config(shadows = [ShadowPlayServicesPresent::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {

    /**
     * Every test uses the same backend, so tests keep their accounts apart with fresh numbers from
     * newMobile rather than by resetting the server.
     */
    private val backend: Backend = StubServers.startOnce().backend()

    @Before
    fun signedOut() {
        playServicesPresent = true
        // A phone has an ANDROID_ID (the app's device_id); Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "phone-3")
        // Created at app start on a phone; Robolectric makes providers only when asked
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // The stored user and MyAppSession.mSocket outlive any one activity. Clearing them makes
        // each test start signed out, with no socket left from an earlier test.
        MyAppPreferences.getInstance(RuntimeEnvironment.getApplication()).clearUserDetails()
        MyAppSession.mSocket?.disconnect()
        MyAppSession.mSocket = null
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T {
        // setup() takes the activity through to resumed and visible. Idling the main looper then
        // runs the work its start posted.
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** The next app screen the activity starts, waiting for the server's answer (Play services' own screens, such as its phone-number hint picker, are skipped). */
    private fun started(from: Activity): Intent {
        var started: Intent? = null
        waitFor("a screen to start") {
            // Started intents without a component, such as a Play services picker, are dropped.
            // waitFor retries until an explicit intent turns up, and the first one is returned.
            do started = shadowOf(from).nextStartedActivity while (started != null && started!!.component == null)
            started != null
        }
        return started!!
    }

    private fun noScreenStarted(from: Activity) {
        // Drains all started intents and fails at the first one with a component. Implicit intents
        // pass, and the function returns once the queue is empty.
        while (true) assertEquals(null, (shadowOf(from).nextStartedActivity ?: return).component)
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = started(from)
        assertEquals(type.name, intent.component!!.className)
        // The started intent itself is opened, so the new screen gets the extras the app put on
        // it.
        return open(type, intent)
    }

    private fun pickDialCode(dialCode: Int) {
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvDialog)
        waitFor("the dial codes") { list.childCount > 0 }
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.tvDialCode.text == "+$dialCode" }.performClick()
    }

    private fun enterOtp(otp: SignUpOTPActivity, code: String) {
        // One character per field, so the code needs at least four characters.
        listOf(otp.etOtp1, otp.etOtp2, otp.etOtp3, otp.etOtp4).forEachIndexed { i, field -> field.setText(code[i].toString()) }
    }

    private var mobiles = 0
    /**
     * Example: if nanoTime ends in 004217 and mobiles is 3, the result is "1390" + "004217" + "3"
     * = "13900042173", 11 digits. The counter keeps numbers apart within one test, and the time
     * part keeps tests apart.
     */
    private fun newMobile() = "1390" + (System.nanoTime() % 1000000).toString().padStart(6, '0') + (mobiles++ % 10)

    @Test
    fun registerThenVerifyTheTextedCode() {
        val mobile = newMobile()
        val signUp = open(SignUpActivity::class.java)
        // The dial-code dialog is built from the stored countries, so the click has to wait for
        // them.
        waitFor("the countries") { MyAppPreferences.getInstance(signUp).countries != null }
        signUp.tvDialCode.performClick()
        pickDialCode(971)
        assertEquals("+971", signUp.tvDialCode.text.toString())
        signUp.etMobile.setText(mobile)
        signUp.etPassword.setText("secret12")
        signUp.cbAgree.isChecked = true
        signUp.btnRegister.performClick()

        val otp = next(signUp, SignUpOTPActivity::class.java)
        assertEquals(mobile, otp.tvPhoneNo.text.toString())
        val code = backend.lastOtp(971, mobile)
        // "1111" is entered unless the real code is "0000", so the wrong code always differs from
        // the right one.
        enterOtp(otp, if (code == "0000") "1111" else "0000")
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "The code is invalid." }
        noScreenStarted(otp)

        enterOtp(otp, code)
        val setup = next(otp, SetupProfileActivity::class.java)
        // Dial code 971 preselects its country's nationality on the setup screen.
        assertEquals("Emirati", setup.tvNationality.text.toString()) // the dial code's country, preselected
        assertEquals(mobile, MyAppPreferences.getInstance(otp).userDetails!!.mobile)
        assertEquals(1, backend.userByMobile(971, mobile).mobileVerified)
    }

    /** What SignUpActivity leaves behind: an unverified account with a texted code, and its OTP screen. */
    private fun registered(mobile: String): ActivityController<SignUpOTPActivity> {
        // Creates the account and its code directly on the backend. The extras user_id, Mobile and
        // type are the ones this OTP screen is opened with.
        val account = backend.newUser(86, mobile, "secret12")
        backend.sendOtp(account)
        val intent = Intent().putExtra("user_id", account.id).putExtra("Mobile", mobile).putExtra("type", "signup")
        // The intent is given the OTP screen's component, like the explicit intents the app
        // starts. The controller is returned so the test can destroy the first screen at the end.
        val screen = Robolectric.buildActivity(SignUpOTPActivity::class.java, intent.setClassName(RuntimeEnvironment.getApplication(), SignUpOTPActivity::class.java.name)).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    /** The phone receives the text: Play services hands it to the app as the SMS Retriever broadcast. */
    private fun smsArrives(text: String) {
        // A successful SMS Retriever result; the code sits after "Your code:" in the message text.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code: $text\nFA+9qCX9VSu"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The OTP screen's "change number": a new number, and the OTP screen opened for it. */
    private fun changeNumber(first: SignUpOTPActivity): Pair<String, SignUpOTPActivity> {
        first.btn_EditPhoneNo.performClick()
        val change = next(first, UpdatePhoneNoActivity::class.java)
        val mobile = newMobile()
        // The spinner's adapter fills once the countries arrive, and the dropdown cannot be opened
        // before that.
        waitFor("the dial codes") { change.sp_CountryCode.adapter?.count ?: 0 > 0 }
        change.sp_CountryCode.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val codes = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as android.widget.ListView
        // Checks that the dropdown's first row shows the first country's dial code with a "+".
        assertEquals("+${(change.sp_CountryCode.adapter.getItem(0) as Country).dialCode}", codes.getChildAt(0).tvDialCode.text.toString())
        change.etMobiles.setText(mobile)
        change.btn_Submit.performClick()
        return mobile to next(change, SignUpOTPActivity::class.java)
    }

    @Test
    fun changeNumberResendAndTheCodeFromTheSms() {
        val firstScreen = registered(newMobile())
        val first = firstScreen.get()
        fun typed(screen: SignUpOTPActivity) = screen.etOtp1.text.toString() + screen.etOtp2.text + screen.etOtp3.text + screen.etOtp4.text
        val (mobile, otp) = changeNumber(first)
        assertEquals(mobile, otp.tvPhoneNo.text.toString())
        // The new OTP screen has the same account id, and the server now holds the new number for
        // that account.
        assertEquals(mobile, backend.user(otp.intent.getLongExtra("user_id", 0)).mobile)

        // resend is offered once the minute is over; the earlier code stops working
        val old = backend.lastOtp(86, mobile)
        // Moves the main looper's clock past one minute so that resend is offered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        otp.btnResendOtp.performClick()
        waitFor("a new code") { backend.lastOtp(86, mobile) != old }
        val code = backend.lastOtp(86, mobile)
        assertNotEquals(old, code)
        enterOtp(otp, old)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "The code is invalid." }

        // the new code by SMS: only the new OTP screen takes it, and no screen refuses it
        val toasts = ShadowToast.shownToastCount()
        smsArrives(code)
        assertEquals(code, typed(otp))
        // The first OTP screen is still alive, but its fields stay empty.
        assertEquals("", typed(first))
        next(otp, SetupProfileActivity::class.java)
        assertEquals(toasts, ShadowToast.shownToastCount())
        firstScreen.destroy() // Set up profile starts on a cleared task, which closes the old screen
    }

    @Test
    fun changeNumberWithoutPlayServicesTheSmsIsVerifiedOnce() {
        // With Play services reported missing, the SMS reaches the app only as the SMS_RECEIVED
        // broadcast sent below.
        playServicesPresent = false
        val firstScreen = registered(newMobile())
        val (mobile, otp) = changeNumber(firstScreen.get())
        // a plain SMS (one GSM deliver PDU, UCS-2 body) as the phone hands it to SMS_RECEIVED receivers
        val body = "DLILCHINA code: ${backend.lastOtp(86, mobile)}".toByteArray(Charsets.UTF_16BE)
        val pdu = byteArrayOf(0, 4, 4, 0x81.toByte(), 0x21, 0x43, 0, 8, 0x62, 0x21, 0x61, 0, 0, 0, 0, body.size.toByte()) + body
        val toasts = ShadowToast.shownToastCount()
        // The broadcast carries a "pdus" extra holding an array with the single PDU.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", arrayOf<Any>(pdu)))
        next(otp, SetupProfileActivity::class.java)
        // The pause lets work off the main thread post back. The idle then runs it, so a second
        // verification would show up as a started screen or a toast.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        noScreenStarted(otp)
        assertEquals(toasts, ShadowToast.shownToastCount())
        firstScreen.destroy()
    }

    /** What SignUpOTPActivity leaves behind after the code: a verified account, signed in on this phone. */
    private fun signedIn(mobile: String): UserRecord {
        // The state after the OTP step: a verified account with a token from the backend, saved as
        // the signed-in user.
        val account = backend.newUser(86, mobile, "secret12")
        account.mobileVerified = 1
        val user = User()
        user.id = account.id
        user.mobile = mobile
        user.dialCode = 86
        user.token = backend.issueToken(account)
        MyAppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveUserDetails(user)
        return account
    }

    private fun pickRow(name: String) {
        // Rows are matched on their tvCountryName text; the language dialog uses the same row
        // view.
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvDialog)
        waitFor("the rows") { list.childCount > 0 }
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.tvCountryName.text == name }.performClick()
    }

    /** Account type: the intro shows the leisure and the business screen, each coming back by itself. */
    private fun accountTypes(started: Intent?): ActivityController<ChooseCategoryActivity> {
        val choose = Robolectric.buildActivity(ChooseCategoryActivity::class.java, started).setup()
        // The intro screen starts after a delay that the 2-second idle lets fire. pause().resume()
        // stands for coming back from it, and then the second intro follows the same way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(true, shadowOf(choose.get()).nextStartedActivity.getBooleanExtra("isFirstTime", false))
        choose.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(true, shadowOf(choose.get()).nextStartedActivity.getBooleanExtra("isFirstTime", false))
        choose.pause().resume()
        assertEquals(View.VISIBLE, choose.get().llBoth.visibility)
        return choose
    }

    @Test
    fun setUpProfileThenAccountTypeAndInterestsToHome() {
        val account = signedIn(newMobile())
        val setup = open(SetupProfileActivity::class.java)
        waitFor("the countries") { setup.tvNationality.text.isNotEmpty() }

        setup.etEmail.setText("not-an-email")
        // With an empty name and a bad email, both error texts show and no screen starts.
        setup.tv_btn_continue.performClick()
        assertEquals(setup.getString(R.string.nameerror), setup.tvUsername_error.text.toString())
        assertEquals(setup.getString(R.string.invalidemail), setup.tv_useremail_error.text.toString())
        assertEquals(View.VISIBLE, setup.tv_useremail_error.visibility)
        noScreenStarted(setup)

        setup.llNationality.performClick()
        pickDialCode(86)
        assertEquals("Chinese", setup.tvNationality.text.toString())
        setup.llMyLang.performClick()
        pickRow("English")
        assertEquals("English", setup.tvMyLanguage.text.toString())

        // a photo from the gallery, through the cropper
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        setup.ivCamera.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val gallery = shadowOf(setup).nextStartedActivityForResult.intent
        // The gallery answers with a content URI, and the app then starts the cropper with
        // CropImage.ACTION_CROP.
        shadowOf(setup).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/7")))
        val crop = shadowOf(setup).nextStartedActivityForResult.intent
        assertEquals(CropImage.ACTION_CROP, crop.action)
        val photo = File(setup.cacheDir, "cropped.jpg")
        // The cropped file is filled with a drawable's bytes, and the upload is later compared
        // against those bytes.
        photo.writeBytes(File("src/main/res/drawable/default_listing.png").readBytes())
        shadowOf(setup).receiveResult(crop, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        setup.etName.setText("Li Wei")
        setup.etEmail.setText("li.wei@example.com")
        setup.tv_btn_continue.performClick()
        val choose = accountTypes(started(setup))
        assertEquals("Li Wei", account.name)
        assertEquals("li.wei@example.com", account.email)
        assertEquals("Chinese", account.nationality)
        assertEquals("en", account.regionalLanguage)
        // The profile image is stored under uploads/images/ followed by the name the account
        // keeps.
        val uploaded = backend.file(Backend.AWS_BUCKET, "uploads/images/" + account.profileImage)
        assertArrayEquals(photo.readBytes(), uploaded.bytes)

        choose.get().llBoth.performClick()
        val interests = next(choose.get(), CategoryActivity::class.java)
        // The list holds two rows beyond the tags, one of which is the row with the "all" text
        // tapped later.
        waitFor("the tags") { interests.rvTags.childCount == backend.tags.size + 2 }
        interests.btnSubmit.performClick()
        assertEquals("app.wm.chinatravel.activities.HomeActivity", started(interests).component!!.className)
        // Choosing both types sets account type 3; leisure gives 1 and business gives 2, as the
        // next test checks.
        assertEquals(3, account.accountType)
        // Submitting without tapping any tag saves every tag.
        assertEquals(backend.tags.size, account.tagIds.size)
        assertEquals(1, MyAppPreferences.getInstance(interests).userDetails!!.isInterestedCategoriesAdded)
    }

    /** A row of the interests list, by its text. */
    private fun tapTag(interests: CategoryActivity, name: String) {
        (0 until interests.rvTags.childCount).map { interests.rvTags.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.tvName).text == name }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun leisureOrBusinessAndChosenInterestsKeptByTheServer() {
        val account = signedIn(newMobile())
        val choose = accountTypes(null)
        choose.get().ivLeft.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val leisure = next(choose.get(), LeisureActivity::class.java)
        leisure.findViewById<View>(R.id.llFavorite).performClick()
        next(leisure, CategoryActivity::class.java)
        assertEquals(1, account.accountType)

        choose.pause().resume()
        choose.get().ivRight.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val business = next(choose.get(), BusinessActivity::class.java)
        business.findViewById<View>(R.id.llFavorite).performClick()
        val interests = next(business, CategoryActivity::class.java)
        assertEquals(2, account.accountType)
        waitFor("the tags") { interests.rvTags.childCount == backend.tags.size + 2 }
        // Tapping the "all" row and then two tags ends with exactly those two saved, as the wait
        // below requires.
        tapTag(interests, interests.getString(R.string.all))
        tapTag(interests, "Temples")
        tapTag(interests, "Museums")
        interests.btnSubmit.performClick()
        waitFor("the interests saved") { account.tagIds.size == 2 }

        // Reads the saved tags back through the API; the names sit in data.data[].tag_name.
        val answer = JSONObject(APIClient.getClientV2().getUserTagList("en", 1).execute().body()!!)
        val kept = answer.getJSONObject("data").getJSONArray("data")
        assertEquals(setOf("Temples", "Museums"), (0 until kept.length()).map { kept.getJSONObject(it).getString("tag_name") }.toSet())

        // More → the profile → Edit things I like: just the saved two are ticked, and saving keeps them
        val home = next(interests, HomeActivity::class.java)
        moreTab(home).findViewById<View>(R.id.rlProfile).performClick()
        val profile = next(home, ProfileActivity::class.java)
        profile.findViewById<View>(R.id.tvEditThings).performClick()
        val editing = shadowOf(profile).nextStartedActivityForResult.intent
        val edit = open(CategoryActivity::class.java, editing)
        waitFor("the tags") { edit.rvTags.childCount == backend.tags.size + 2 }
        // A ticked tag is one whose name is drawn in colorAccent.
        val ticked = (0 until edit.rvTags.childCount).map { edit.rvTags.getChildAt(it).findViewById<TextView>(R.id.tvName) }
                .filter { it.currentTextColor == edit.getColor(R.color.colorAccent) }.map { it.text.toString() }
        assertEquals(setOf("Temples", "Museums"), ticked.toSet())
        val saved = account.tagIds.toSet()
        edit.btnSubmit.performClick()
        waitFor("the screen to close") { edit.isFinishing }
        // The edit screen's result is handed back to the profile, which then lists the two saved
        // interests.
        shadowOf(profile).receiveResult(editing, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals(saved, account.tagIds.toSet())
        assertEquals(2, profile.findViewById<RecyclerView>(R.id.rv_hobbies).adapter!!.itemCount)
    }

    @Test
    fun signInWithPasswordAndCodeThenHomeOnTheNextStart() {
        val mobile = newMobile()
        backend.newUser(86, mobile, "secret12").mobileVerified = 1
        val login = open(LoginActivity::class.java)
        waitFor("the countries") { MyAppPreferences.getInstance(login).countries != null }
        login.findViewById<View>(R.id.tvDialCode).performClick()
        pickDialCode(86)
        login.findViewById<EditText>(R.id.etMobile).setText(mobile)
        login.findViewById<EditText>(R.id.etPassword).setText("wrong-password")
        login.findViewById<View>(R.id.btnLogin).performClick()
        // The wrong password is refused with the server's message, and the login screen stays.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "These credentials do not match our records." }
        noScreenStarted(login)

        login.findViewById<EditText>(R.id.etPassword).setText("secret12")
        login.findViewById<View>(R.id.btnLogin).performClick()
        val otp = next(login, SignUpOTPActivity::class.java)
        enterOtp(otp, backend.lastOtp(86, mobile))
        assertEquals("app.wm.chinatravel.activities.HomeActivity", started(otp).component!!.className)
        val user = MyAppPreferences.getInstance(otp).userDetails!!
        assertEquals(mobile, user.mobile)
        assertEquals(user.id, backend.userByToken(user.token).id)
        // A newly signed-in user has an empty list of friend ids stored.
        assertEquals(ArrayList<Long>(), MyAppPreferences.getInstance(otp).getFriendIds())

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // With a user stored, the launcher goes straight to Home.
        assertEquals("app.wm.chinatravel.activities.HomeActivity", shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun editProfileInfoSavedOnServerAndPhone() {
        val account = signedIn(newMobile())
        val edit = open(EditProfileInfoActivity::class.java)
        waitFor("the dial codes") { edit.sp_country.adapter?.count ?: 0 > 0 }
        edit.et_name.setText("Zhang San")
        edit.et_email.setText("zhang.san@example.com")
        val mobile = newMobile()
        edit.et_phone.setText(mobile)
        edit.rl_gender.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_female).performClick()
        edit.rl_nationality.performClick()
        pickDialCode(971)
        edit.rl_myLang.performClick()
        // The row with this text stands for Arabic, whose code "ar" appears in the checks below.
        pickRow("عربى")
        edit.tv_btn_save.performClick()
        waitFor("the screen to close") { edit.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        val user = MyAppPreferences.getInstance(edit).userDetails!!
        // The phone's stored user and the server's account must hold the same six values.
        assertEquals(listOf("Zhang San", "zhang.san@example.com", mobile, "Female", "Emirati", "ar"),
                listOf(user.name, user.email, user.mobile, user.gender, user.nationality, user.regional_language))
        assertEquals(listOf("Zhang San", "zhang.san@example.com", mobile, "Female", "Emirati", "ar"),
                listOf(account.name, account.email, account.mobile, account.gender, account.nationality, account.regionalLanguage))
    }

    @Test
    fun editBasicInfoUpdateChecksBothFields() {
        signedIn(newMobile())
        val basic = open(EditBasicInfoActivity::class.java)
        basic.et_working.setText("Guide")
        basic.btn_update_profile.performClick()
        // Only the working field is filled, so only the location error shows: update checks each
        // field.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(basic.tv_current_working_error.visibility, basic.tv_location_error.visibility))
    }

    @Test
    fun changeLanguageRestartsHomeInIt() {
        signedIn(newMobile())
        // English is stored first so that the change to Arabic can be seen.
        MyAppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveInPreference("language", "en")
        val home = open(HomeActivity::class.java)
        moreTab(home).findViewById<View>(R.id.rlLanguage).performClick()
        val request = shadowOf(home).nextStartedActivityForResult.intent
        val settings = open(ActivityChangeLanguage::class.java, request)
        (0 until settings.rvLanguages.childCount).map { settings.rvLanguages.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.tvName).text.startsWith("عربى") }.performClick()
        settings.llDone.performClick()
        assertEquals("ar", MyAppPreferences.getInstance(settings).getFromPreference("language"))
        // Delivering the result makes Home start itself again, and the restarted screen lays out
        // right to left for Arabic.
        shadowOf(home).receiveResult(request, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        val restarted = next(home, HomeActivity::class.java)
        assertEquals(View.LAYOUT_DIRECTION_RTL, restarted.window.decorView.layoutDirection)
    }

    @Test
    fun logOutEndsTheSessionAndOpensLogin() {
        signedIn(newMobile())
        val token = MyAppPreferences.getInstance(RuntimeEnvironment.getApplication()).userDetails!!.token
        val home = open(HomeActivity::class.java)
        moreTab(home).findViewById<View>(R.id.rl_logout).performClick()
        assertEquals(LoginActivity::class.java.name, started(home).component!!.className)
        // After logout the server no longer knows the token, and the phone holds no user.
        assertEquals(null, backend.userByToken(token))
        assertEquals(null, MyAppPreferences.getInstance(home).userDetails)
    }
}
