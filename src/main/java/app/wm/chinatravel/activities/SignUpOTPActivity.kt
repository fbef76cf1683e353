/*
 * Verifies a four-digit sign-up or sign-in code for the user whose id, number and flow type arrive
 * as intent extras, then saves the returned user and routes onward. The code can reach the four
 * single-digit fields in three ways: typing, the Play services SMS Retriever through
 * MySMSBroadcastReceiver, and the raw SMS broadcast through the nested SmsReceiver, whose
 * companion holds the listener. Once the fourth field is filled, the code submits itself through
 * btnNext, which validates and calls OtpVerify. Receivers are registered in onCreate and must be
 * unregistered exactly once, which the smsRetrieverStopped flag and the nulling of smsReceiver
 * guard.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.telephony.SmsMessage
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import app.wm.chinatravel.MySMSBroadcastReceiver
import app.wm.chinatravel.R
import app.wm.chinatravel.modal.FeedActions
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_otp.*

import org.json.JSONObject

/**
 * Serves as its own click handler, as the failure listener for the Google API client and as the
 * OTP callback for MySMSBroadcastReceiver, so one instance ties together every input path.
 */
class SignUpOTPActivity : LocalizeActivity(), View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, MySMSBroadcastReceiver.OTPReceiveListener {


    /**
     * Registered on the activity context in getActionDone and set to null once unregistered, so
     * onDestroy does not unregister it a second time.
     */
    private var smsReceiver: SmsReceiver? = null
    /**
     * Kept so that onDestroy can unbind this exact listener from SmsReceiver's static slot.
     */
    private var smsListener: SmsListener? = null
    /**
     * Cancelled in onDestroy, so its ticks cannot write to btnResendOtp after the activity is
     * gone.
     */
    private var countDownTimer: CountDownTimer? = null
    private val curr_activity: Activity = this@SignUpOTPActivity

    private lateinit var type: String
    private lateinit var mobile: String
    private var userId: Long = 0

    /**
     * Written by CheckOtpValidation and read by callVerifyOtp, so validation must run before each
     * verify call.
     */
    private var strotp = ""

    /**
     * Built only when Play services is available, so every use first checks isInitialized.
     */
    private lateinit var apiClient: GoogleApiClient
    private val PLAY_SERVICES_RESOLUTION_REQUEST = 1200
    private val RESOLVE_HINT = 100


    private val smsBroadcast = MySMSBroadcastReceiver()
    /**
     * Set on the first unregister of smsBroadcast, so later calls from onOTPReceived, the
     * edit-phone click or onDestroy do nothing.
     */
    private var smsRetrieverStopped = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        // getExtra runs first so that mobile, userId and type are set before any click can use
        // them; getActionDone registers the raw SMS receiver and starts the countdown whether or
        // not Play services is present.
        getExtra()
        openKeyBoard()
        getActionDone()

        // Without Play services, only typing and the raw SMS receiver can fill the code.
        if (checkPlayServices()) {

            apiClient = GoogleApiClient.Builder(this)
                    .addApi(Auth.CREDENTIALS_API)
                    .enableAutoManage(this, this)
                    .build()
            requestHint()

            registerSMSReceiver()
            startSMSListener()
        }

    }

    private fun registerSMSReceiver() {
        smsBroadcast.initOTPListener(this)
        val smsFilter = IntentFilter()
        smsFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
        // Registered on applicationContext rather than on the activity, so
        // stopSmsRetrieverReceiver must unregister it from the same context.
        applicationContext.registerReceiver(smsBroadcast, smsFilter)
    }

    private fun checkPlayServices(): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this)
        // Any result other than SUCCESS returns false; the resolution dialog is shown only when
        // the error is one the user can resolve.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode))
                googleApiAvailability.getErrorDialog(this, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show()
            return false
        }
        return true
    }

    private fun requestHint() {
        // Opens the system phone-number picker, whose result returns to onActivityResult under
        // RESOLVE_HINT.
        val hintRequest = HintRequest.Builder().setPhoneNumberIdentifierSupported(true)
                .build()
        val intent = Auth.CredentialsApi.getHintPickerIntent(apiClient,
                hintRequest)
        startIntentSenderForResult(intent.intentSender,
                RESOLVE_HINT, null, 0, 0, 0)
    }


    override fun onOTPReceived(otp: String) {
        // Receiving a code ends the Retriever path first, and then the first four characters fill
        // the fields, for example "4821" gives 4, 8, 2 and 1; filling etOtp4 fires its watcher,
        // which submits the code.
        stopSmsRetrieverReceiver()
        etOtp1.setText(otp[0].toString())
        etOtp2.setText(otp[1].toString())
        etOtp3.setText(otp[2].toString())
        etOtp4.setText(otp[3].toString())
    }

    /** smsBroadcast is registered on applicationContext (with Play services only), and unregistered there once. */
    private fun stopSmsRetrieverReceiver() {
        if (!::apiClient.isInitialized || smsRetrieverStopped) return
        smsRetrieverStopped = true
        applicationContext.unregisterReceiver(smsBroadcast)
    }

    override fun onOTPTimeOut() {

        // On timeout the code only logs and shows a toast; the fields remain open for typing or
        // for the raw SMS path.
        Log.e("aaa", "SMS retriever API Timeout")
        Toast.makeText(this," SMS retriever API Timeout", Toast.LENGTH_SHORT).show()
    }

    private fun startSMSListener() {
        val mClient = SmsRetriever.getClient(this)
        // Starts a listening window whose matched message arrives as an SMS_RETRIEVED_ACTION
        // broadcast to smsBroadcast; the success and failure listeners take no action.
        val mTask: Task<Void> = mClient.startSmsRetriever()
        mTask.addOnSuccessListener {
            //Success

        }

        mTask.addOnFailureListener {
            //Failure

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Obtain the phone number from the result
        if (requestCode == RESOLVE_HINT && resultCode == Activity.RESULT_OK) {
            val credential: Credential = data!!.getParcelableExtra(Credential.EXTRA_KEY)
            Log.i("aaa", credential.id)
        }
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.i("aaa", connectionResult.errorMessage ?: "error")
    }

    private fun getExtra() {
        if (intent != null) {

            // A missing user_id leaves userId at 0, which is then sent to the resend and verify
            // calls.
            userId =  intent.getLongExtra("user_id",0)
            mobile = intent.getStringExtra("Mobile")
            type = intent.getStringExtra("type")

            // An empty number leaves the phone label blank.
            if (mobile.isNotEmpty()) {
                tvPhoneNo.setText(mobile)
            } else {
                tvPhoneNo.setText("")

            }

            tvTitle.setText(getString(R.string.verify_otp))
        }

    }

    private fun openKeyBoard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Forces the soft keyboard open so the user can type straight into etOtp1, which takes
        // focus in getActionDone.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    private fun getActionDone() {
        btnNext.setOnClickListener(this)
        btn_EditPhoneNo.setOnClickListener(this)
        ivBack.setOnClickListener(this)

        etOtp1.requestFocus()

        // The watchers chain focus across the fields: a field that now holds one character passes
        // focus forward, and a field that becomes empty passes it back; for example, typing 7 in
        // etOtp2 moves to etOtp3, and deleting it returns to etOtp1.
        etOtp1!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length == 1) {
                    etOtp2.requestFocus()
                }

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {}
        })
        etOtp2!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val len = s.length

                if (len == 1) {
                    etOtp3.requestFocus()
                }
                if (s.isEmpty()) {
                    etOtp1.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

        })

        etOtp3!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                val len = s.length

                if (len == 1) {
                    etOtp4.requestFocus()
                }
                if (s.isEmpty()) {
                    etOtp2.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }
        })

        etOtp4!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                val len = s.length

                // Filling the last field hides the keyboard and clicks btnNext, so typed and
                // auto-filled codes both go to validation without a button press.
                if (len == 1) {
                    AppUtils.hideKeyboard(curr_activity)


                    btnNext.performClick()
                }

                if (s.isEmpty()) {
                    etOtp3.requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }
        })


        // Counts down 60 seconds in one-second ticks and shows the seconds left, for example 59 on
        // the first tick; the resend click listener is attached only in onFinish, so resend cannot
        // be tapped before the minute ends.
        countDownTimer = object : CountDownTimer(60000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                btnResendOtp!!.text = (getString(R.string.retry_after) + " " + millisUntilFinished / 1000 + " " +
                        getString(R.string.sec))
            }

            override fun onFinish() {
                btnResendOtp.setOnClickListener(this@SignUpOTPActivity)
                btnResendOtp!!.text = getString(R.string.didntRecieveotp)
            }
        }.start()

        // Listens for every incoming SMS on the activity context, independent of Play services;
        // SmsReceiver forwards a matching code to whatever listener its companion holds.
        val filter = IntentFilter()
        filter.addAction("android.provider.Telephony.SMS_RECEIVED")
        smsReceiver = SmsReceiver()
        registerReceiver(smsReceiver, filter)
        smsListener = object : SmsListener {
            // Unlike onOTPReceived, this path leaves the Retriever receiver registered.
            override fun onReceiveOtp(otp: String) {
                etOtp1.setText(otp!![0].toString())
                etOtp2.setText(otp[1].toString())
                etOtp3.setText(otp[2].toString())
                etOtp4.setText(otp[3].toString())

            }
        }
        SmsReceiver.bindListener(smsListener!!)
    }

    override fun onClick(view: View) {
        when (view.id) {

            R.id.btnResendOtp -> {
                callResendOtp()
            }

            R.id.btnNext -> {
                // A verify request goes out only when the four fields hold exactly four characters
                // after trimming.
                if (CheckOtpValidation()) {
                    callVerifyOtp()
                }
            }

            R.id.btn_EditPhoneNo -> {
                // The new number's code goes to the OTP screen opened for it
                stopSmsRetrieverReceiver()
                // The activity stays on the back stack after this, and the countdown and listener
                // binding remain until onDestroy.
                smsReceiver?.let { unregisterReceiver(it) }
                smsReceiver = null
                val intent = Intent(curr_activity, UpdatePhoneNoActivity::class.java)
                intent.putExtra("user_id",userId)
                intent.putExtra("mobile",mobile)
                intent.putExtra("type",type)
                startActivity(intent)

            }

            R.id.ivBack -> {
                onBackPressed()
            }

        }
    }

    private fun CheckOtpValidation(): Boolean {
        strotp = (etOtp1.text.toString().trim() + etOtp2.text.toString().trim()
                + etOtp3.text.toString().trim() + etOtp4.text.toString().trim())

        // The trimmed fields are joined and must total four characters; for example 1, 2, empty
        // and 4 give "124", length 3, so a toast is shown and false is returned.
        if (strotp.length != 4) {
            AppUtils.showToast(curr_activity, getString(R.string.pleaseEnterOtp), false)

            return false
        } else {
            return true
        }
    }

    /*
       Call Api for Resend OTP
    */
    private fun callResendOtp() {
        // Resend shows only the server's message field as a toast; the countdown is not restarted.
        val call = APIClient.getClientV2().ResendOtp(MyAppSession.getLocale(), userId.toString())
        APIClient.getResponse(call, curr_activity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val responseObject = JSONObject(response)

                        val str_msg = responseObject.optString("message")

                        AppUtils.showToast(curr_activity, str_msg, true)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

            }
        })
    }

    /*
      Call Api for Verify OTP
   */
    private fun callVerifyOtp() {
        // Sends the code collected by CheckOtpValidation along with the session's device id and
        // device type.
        val call = APIClient.getClientV3().OtpVerify(MyAppSession.getLocale(), userId.toString(),
                MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), strotp)
        APIClient.getResponse(call, curr_activity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val responseObject = JSONObject(response)

                        val str_msg = responseObject.optString("message")

                        // Expects the token and the user object nested under data; if data is
                        // absent, the dereference throws, the catch only prints the trace and the
                        // screen stays as it is.
                        val jsonData = responseObject.optJSONObject("data")
                        val token = jsonData.optString("token")
                        val dataObj = jsonData.optJSONObject("data")

                        val user = Gson().fromJson(dataObj.toString(), User::class.java)
                        user.token = token
                        MyAppPreferences.getInstance(curr_activity).saveUserDetails(user)

                        // The type extra is compared with the localized signin string; only
                        // getFriendsIds moves on to HomeActivity, so the feed-actions request may
                        // still be running when the home screen opens.
                        if (type == getString(R.string.signin)) {
                            getFeedActions()
                            getFriendsIds()
                        } else {
                            val intent = Intent(curr_activity, SetupProfileActivity::class.java)
                            // The clear-task flags empty the back stack, so Back cannot return to
                            // this screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

            }
        })


    }

    private fun getFriendsIds() {

        val call = APIClient.getClientV2().getFriendsIds(MyAppSession.getLocale())
        APIClient.getResponse(call, curr_activity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonRootObject = JSONObject(response.toString())
                        val listType = object : TypeToken<ArrayList<Long>>() {}.type
                        // data is read as a JSON array of longs, for example "[12,40]", and saved
                        // as friend ids before navigating.
                        val ids: ArrayList<Long> = Gson().fromJson(jsonRootObject.optString("data"), listType)
                        MyAppPreferences.getInstance(curr_activity).saveFriendIds(ids)
                        val intent = Intent(curr_activity, HomeActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            }
        })
    }

    private fun getFeedActions() {

        val call = APIClient.getClientV2().getFeedActions(MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType())
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonRootObject = JSONObject(response.toString())
                        val feedActions: FeedActions? = Gson().fromJson(jsonRootObject.optString("data"), FeedActions::class.java)
                        // A response whose data parses to null saves nothing.
                        if (feedActions != null) {

                            MyAppPreferences.getInstance(curr_activity).saveFeedActions(feedActions)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

            }
        })

    }


    override fun onDestroy() {
        super.onDestroy()
        // Teardown runs in order: stop the timer, release the raw SMS receiver and its listener,
        // then the Play services parts only if they were ever built.
        countDownTimer?.cancel()
        smsListener?.let { SmsReceiver.unbindListener(it) }
        smsReceiver?.let {
            unregisterReceiver(it)
        }
        // smsBroadcast and apiClient are set up only when Play services is available
        if (!::apiClient.isInitialized) return
        stopSmsRetrieverReceiver()
        if (apiClient.isConnected) {
            apiClient.stopAutoManage(this)
            apiClient.disconnect()
        }
    }

    /**
     * Custom Interface for OTP Message Received
     */
    interface SmsListener {
        fun onReceiveOtp(otp: String)
    }

    class SmsReceiver : BroadcastReceiver() {
        public override fun onReceive(context: Context, intent: Intent) {
            val bundle = intent.extras
            // The pdus extra holds one raw PDU byte array per message part, and each part is
            // parsed and checked on its own.
            val pdus = bundle!!["pdus"] as Array<Any>
            for (pdu in pdus) {
                val currentMessage = SmsMessage.createFromPdu(pdu as ByteArray)
                val senderAddress = currentMessage.displayOriginatingAddress

                val message = currentMessage.messageBody
                message?.let {
                    // A body must contain the marker and split on colons into exactly two parts;
                    // for example "DLILCHINA code: 4821" gives " 4821", which trims to a
                    // four-character code and is forwarded. A body with two colons in the middle
                    // gives three parts and is ignored, while a trailing colon is dropped.
                    if (message.contains("DLILCHINA")) {
                        val arr = message.split("\\:".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                        if (arr.size == 2) {
                            val otp = arr[1].trim { it <= ' ' }
                            if (otp.length == 4) {

                                mListener?.onReceiveOtp(otp)
                            }
                        }
                    }
                }
            }
        }

        companion object {

            /**
             * A single static slot, so the most recent bindListener call wins.
             */
            private var mListener: SmsListener? = null
            /**
             * Binding OTP Message Received
             */
            fun bindListener(listener: SmsListener) {
                mListener = listener
            }

            fun unbindListener(listener: SmsListener) {
                // The identity check means a destroyed activity cannot clear a listener that a
                // newer activity has bound.
                if (mListener === listener) mListener = null
            }
        }
    }

}
