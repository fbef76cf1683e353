/*
 * Holds the sign-in and sign-up flow that LoginActivity and SignUpActivity share. Subclasses call
 * loadCountries after setContentView, open the picker through setCountry and call validation
 * before sending their request. The country list comes from preferences, or else from the server,
 * whose list is saved back to preferences. country stays null until selectCountry runs, so
 * validation fails until the user picks one. After a successful request, openOtp moves on to the
 * code screen with the user id, the mobile and a type string.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterDialCode
import app.wm.chinatravel.modal.Country
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.RegExp

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.dialog_dial_code.view.*

import org.json.JSONObject

/**
 * What LoginActivity and SignUpActivity share: the countries, the dial-code picker (AdapterDialCode
 * calls selectCountry), the mobile and password checks, on views both layouts name alike, and the
 * way on to the OTP screen.
 */
abstract class MobilePasswordActivity : LocalizeActivity() {
    /**
     * The same object as this activity, passed to the network helper, dialogs and preferences.
     */
    protected val currActivity: Activity = this
    /**
     * Replaced rather than mutated when the server list arrives; the picker adapter gets whichever
     * list is current when setCountry runs.
     */
    private var countries = ArrayList<Country>()
    protected var country: Country? = null
    /**
     * The open picker, kept so selectCountry can dismiss it.
     */
    private var dialog: AlertDialog? = null

    /** After setContentView: the stored countries, or the server's when none are stored yet. */
    protected fun loadCountries() {
        // A missing stored list is treated as empty, which triggers the fetch.
        countries = MyAppPreferences.getInstance(currActivity).countries ?: ArrayList()
        if (countries.isEmpty()) getCountries()
    }

    private fun getCountries() {
        val call = APIClient.getClientV2().getCountries(MyAppSession.locale)
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        // Expects the countries under data.data. When the outer data is missing,
                        // optJSONObject yields null and the next call throws into the catch, so
                        // the list stays as it was.
                        val countryArray = JSONObject(response).optJSONObject("data").getJSONArray("data")
                        // The anonymous TypeToken subclass keeps the generic element type, so Gson
                        // builds Country objects rather than maps.
                        val countryType = object : TypeToken<ArrayList<Country>>() {}.type
                        countries = Gson().fromJson(countryArray.toString(), countryType)
                        // Saved so that later screens find a stored list in loadCountries and skip
                        // the request.
                        MyAppPreferences.getInstance(currActivity).saveCountries(countries)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    protected fun setCountry() {
        val builder = AlertDialog.Builder(currActivity)
        val view = layoutInflater.inflate(R.layout.dialog_dial_code, null, false)
        builder.setView(view)
        dialog = builder.create()
        dialog?.show()
        view.rvDialog.layoutManager = LinearLayoutManager(currActivity)
        view.rvDialog.adapter = AdapterDialCode(currActivity, countries)
        // A tap on RlMain closes the picker without changing the country.
        view.RlMain.setOnClickListener { dialog?.dismiss() }
        val window = dialog?.window
        // The window settings come after show(), when dialog.window exists; the dialog then fills
        // the screen with a transparent window background.
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Public so that AdapterDialCode can call it when a row is tapped.
     */
    fun selectCountry(country: Country) {
        dialog?.dismiss()
        this.country = country
        MyAppSession.iso = country.isoCode // SetupProfileActivity preselects this nationality
        // Shows the code with a plus sign, e.g. dial code 86 becomes "+86".
        findViewById<TextView>(R.id.tvDialCode).text = "+" + country.dialCode
    }

    /**
     * Runs every check instead of stopping at the first failure, so all the error labels update
     * together, and each check that passes hides its label. Open so that SignUpActivity can add
     * its terms check.
     */
    protected open fun validation(): Boolean {
        var isValid = true
        val strMobile = findViewById<EditText>(R.id.etMobile).text.toString()
        val tvMobileError = findViewById<TextView>(R.id.tv_mobile_error)
        val tvPasswordError = findViewById<TextView>(R.id.tv_password_error)
        // A missing country only gets a toast; there is no error label for it.
        if (country == null) {
            AppUtils.showToast(currActivity, getString(R.string.select_dial_code), true)
            isValid = false
        }
        // The required message takes precedence over the format message for the same field.
        if (RegExp.chkEmpty(strMobile)) {
            tvMobileError.text = getString(R.string.phonenorequired)
            tvMobileError.visibility = View.VISIBLE
            isValid = false
        } else if (!RegExp.isValidPhone(strMobile)) {
            tvMobileError.text = getString(R.string.invalidphoneno)
            tvMobileError.visibility = View.VISIBLE
            isValid = false
        } else
            tvMobileError.visibility = View.GONE
        // Only emptiness is checked, on the untrimmed text.
        if (findViewById<EditText>(R.id.etPassword).text.toString().isEmpty()) {
            tvPasswordError.text = getString(R.string.passwordrequired)
            tvPasswordError.visibility = View.VISIBLE
            isValid = false
        } else
            tvPasswordError.visibility = View.GONE
        return isValid
    }

    /** The server has texted a code: SignUpOTPActivity checks it for the account in the answer. */
    protected fun openOtp(response: String, strMobile: String, type: String) {
        try {
            // optLong gives 0 when data has no id. A missing data object throws into the catch,
            // and then no screen opens.
            val userId = JSONObject(response).optJSONObject("data").optLong("id")
            val intent = Intent(currActivity, SignUpOTPActivity::class.java)
            intent.putExtra("user_id", userId)
            intent.putExtra("Mobile", strMobile)
            // Carries the caller's signin or signup string.
            intent.putExtra("type", type)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
