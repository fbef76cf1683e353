/*
 * Builds one Retrofit service per API version. Each has an interceptor that attaches the current
 * user's token and a converter that returns bodies as plain text. Calls go through getResponse,
 * which checks connectivity, shows an optional progress dialog, toasts failures and always reports
 * the outcome through RetrofitResponse. A null body means the call failed.
 */
package app.wm.chinatravel.netutils

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment

import app.wm.chinatravel.R
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyApplication
import app.wm.chinatravel.utils.SUtil

import okhttp3.OkHttpClient

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The app's REST client. Both API versions answer raw text (Call<String>) on the main thread, and
 * every request carries the signed-in user's token.
 */
object APIClient {

    @JvmField
    val clientV2: APIInterface = create(R.string.api_base_url_v2)

    /**
     * Like V2, this is built when the object is first used. It differs only in its base URL
     * resource.
     */
    private val clientV3: APIInterface = create(R.string.api_base_url_v3)

    fun getClientV2(): APIInterface = clientV2

    fun getClientV3(): APIInterface = clientV3

    /**
     * baseUrl is a string resource id, read from the application context.
     */
    private fun create(baseUrl: Int): APIInterface {
        val httpClient = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // The token is read again on every request, so signing in or out takes effect without
            // rebuilding the client.
            val token = MyAppPreferences.getInstance(MyApplication.getInstance()).userDetails?.token
            // With no stored token the header is left out, so requests made before login go out
            // without one.
            if (!token.isNullOrEmpty()) request.header("Authorization", "Bearer $token")
            chain.proceed(request.build())
        }.build()
        // Callbacks are posted here, so responseInterface runs on the UI thread and may touch
        // views.
        val mainThread = Handler(Looper.getMainLooper())
        return Retrofit.Builder()
            .baseUrl(MyApplication.getInstance().getString(baseUrl))
            .client(httpClient)
            .addConverterFactory(ScalarsConverterFactory.create())
            .callbackExecutor { mainThread.post(it) }
            .build()
            .create(APIInterface::class.java)
    }

    /**
     * Sends the call and hands the body to responseInterface, or null when the call fails; the
     * server's message is shown on failure. Returns false, with no callback to come, when there is
     * no connection.
     */
    fun getResponse(
        call: Call<String>?,
        currActivity: Activity,
        fragment: Fragment? = null,
        progress: Boolean,
        responseInterface: RetrofitResponse
    ): Boolean {
        // A null call is treated the same as being offline. The caller is told only through the
        // false return value.
        if (call == null || !isOnline(currActivity)) {
            AppUtils.showToast(currActivity, currActivity.getString(R.string.no_internet), false)
            return false
        }
        // The dialog is null when progress is false. hideProgress accepts null.
        val dialog: Dialog? = if (progress) AppUtils.showProgress(currActivity) else null
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                AppUtils.hideProgress(dialog)
                // A non-2xx status still ends in a callback: the server's message is shown first,
                // and then null is passed.
                if (response.isSuccessful) {
                    responseInterface.onResponse(response.body())
                } else {
                    showError(currActivity, response.errorBody()?.string())
                    responseInterface.onResponse(null)
                }
            }

            // This covers network errors and exceptions raised while reading the body. The toast
            // is skipped for a closing activity, but the callback still runs.
            override fun onFailure(call: Call<String>, t: Throwable) {
                AppUtils.hideProgress(dialog)
                t.printStackTrace()
                if (!currActivity.isFinishing) AppUtils.showToast(currActivity, currActivity.getString(R.string.server_error), false)
                responseInterface.onResponse(null)
            }
        })
        return true
    }

    /**
     * Any exception from the connectivity check counts as offline.
     */
    private fun isOnline(currActivity: Activity): Boolean {
        return try {
            SUtil.isInternetOn(currActivity)
        } catch (e: Exception) {
            false
        }
    }

    private fun showError(currActivity: Activity, body: String?) {
        val message = try {
            // A null or non-JSON body fails to parse and gives "", so the generic server_error
            // text is shown. For example, {"message":"Invalid token"} shows "Invalid token".
            JSONObject(body ?: "").optString("message")
        } catch (e: Exception) {
            ""
        }
        if (!currActivity.isFinishing) {
            AppUtils.showToast(currActivity, if (message.isNotEmpty()) message else currActivity.getString(R.string.server_error), false)
        }
    }
}
