package app.wm.chinatravel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Receives the SMS Retriever broadcast and hands the code of the text ("…: 1234", the same form
 * SignUpOTPActivity.SmsReceiver reads) to the listener set with initOTPListener.
 */
class MySMSBroadcastReceiver : BroadcastReceiver() {

    private var otpListener: OTPReceiveListener? = null

    fun initOTPListener(listener: OTPReceiveListener) {
        otpListener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras ?: return
            val status = extras.get(SmsRetriever.EXTRA_STATUS) as Status?
            when (status?.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    val message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
                    // The code follows the colon; the retriever's app hash may follow it on a new line
                    val arr = message.split(":").dropLastWhile { it.isEmpty() }
                    if (arr.size == 2) {
                        val otp = arr[1].trim().lines().first().trim()
                        if (otp.length >= 4) otpListener?.onOTPReceived(otp)
                    }
                }
                CommonStatusCodes.TIMEOUT -> otpListener?.onOTPTimeOut()
            }
        }
    }

    interface OTPReceiveListener {
        fun onOTPReceived(otp: String)
        fun onOTPTimeOut()
    }
}
