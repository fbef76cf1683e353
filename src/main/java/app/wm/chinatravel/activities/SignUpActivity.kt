package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.View
import android.view.WindowManager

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

import kotlinx.android.synthetic.main.activity_sign_up.*
import kotlinx.android.synthetic.main.dialog_dial_code.view.*

import org.json.JSONObject

/**
 * Registration with dial code, mobile, password and the accepted terms. The server texts a code,
 * which SignUpOTPActivity checks before the profile setup.
 */
class SignUpActivity : LocalizeActivity(), View.OnClickListener {
    private val currActivity: Activity = this
    private var countries = ArrayList<Country>()
    private var country: Country? = null
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        ivBack.setOnClickListener(this)
        tvDialCode.setOnClickListener(this)
        btnRegister.setOnClickListener(this)
        countries = MyAppPreferences.getInstance(currActivity).countries ?: ArrayList()
        if (countries.isEmpty()) getCountries()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivBack -> onBackPressed()
            R.id.tvDialCode -> setCountry()
            R.id.btnRegister -> if (validation()) callSignUp()
        }
    }

    private fun getCountries() {
        val call = APIClient.getClientV2().getCountries(MyAppSession.locale)
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val countryArray = JSONObject(response).optJSONObject("data").getJSONArray("data")
                        val countryType = object : TypeToken<ArrayList<Country>>() {}.type
                        countries = Gson().fromJson(countryArray.toString(), countryType)
                        MyAppPreferences.getInstance(currActivity).saveCountries(countries)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun setCountry() {
        val builder = AlertDialog.Builder(currActivity)
        val view = layoutInflater.inflate(R.layout.dialog_dial_code, null, false)
        builder.setView(view)
        dialog = builder.create()
        dialog?.show()
        view.rvDialog.layoutManager = LinearLayoutManager(currActivity)
        view.rvDialog.adapter = AdapterDialCode(currActivity, countries)
        view.RlMain.setOnClickListener { dialog?.dismiss() }
        val window = dialog?.window
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun selectCountry(country: Country) {
        dialog?.dismiss()
        this.country = country
        tvDialCode.text = "+" + country.dialCode
    }

    private fun validation(): Boolean {
        var isValid = true
        val strMobile = etMobile.text.toString()
        if (country == null) {
            AppUtils.showToast(currActivity, getString(R.string.select_dial_code), true)
            isValid = false
        }
        if (RegExp.chkEmpty(strMobile)) {
            tv_mobile_error.text = getString(R.string.phonenorequired)
            tv_mobile_error.visibility = View.VISIBLE
            isValid = false
        } else if (!RegExp.isValidPhone(strMobile)) {
            tv_mobile_error.text = getString(R.string.invalidphoneno)
            tv_mobile_error.visibility = View.VISIBLE
            isValid = false
        } else
            tv_mobile_error.visibility = View.GONE
        if (etPassword.text.toString().isEmpty()) {
            tv_password_error.text = getString(R.string.passwordrequired)
            tv_password_error.visibility = View.VISIBLE
            isValid = false
        } else
            tv_password_error.visibility = View.GONE
        if (!cbAgree.isChecked) {
            AppUtils.showToast(currActivity, getString(R.string.accept_terms_error), true)
            isValid = false
        }
        return isValid
    }

    private fun callSignUp() {
        val strMobile = etMobile.text.toString().trim()
        val call = APIClient.getClientV2().signUp(MyAppSession.locale, strMobile, country!!.dialCode, null,
                MyAppSession.deviceId, MyAppSession.deviceType, "1", country!!.id, 1, 1, etPassword.text.toString())
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val userId = JSONObject(response).optJSONObject("data").optLong("id")
                        val intent = Intent(currActivity, SignUpOTPActivity::class.java)
                        intent.putExtra("user_id", userId)
                        intent.putExtra("Mobile", strMobile)
                        intent.putExtra("type", getString(R.string.signup))
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }
}
