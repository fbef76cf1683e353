/*
 * Sets up its layout the same way LoginActivity does and reuses the shared country list, picker
 * and checks. Validation adds the terms checkbox to the shared checks, and the register button
 * sends only when all of them pass. The request carries the trimmed mobile, the chosen country's
 * dial code and id, and the password. A non-null answer leads to openOtp with the signup string.
 */
package app.wm.chinatravel.activities

import android.os.Bundle
import android.view.View

import app.wm.chinatravel.R
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppSession

import kotlinx.android.synthetic.main.activity_sign_up.*

/**
 * Registration with dial code, mobile, password and the accepted terms. The server texts a code,
 * which SignUpOTPActivity checks before the profile setup.
 */
class SignUpActivity : MobilePasswordActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        ivBack.setOnClickListener(this)
        tvDialCode.setOnClickListener(this)
        btnRegister.setOnClickListener(this)
        loadCountries()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivBack -> onBackPressed()
            R.id.tvDialCode -> setCountry()
            R.id.btnRegister -> if (validation()) callSignUp()
        }
    }

    // Calls super first, so the mobile and password labels update even when the box is unchecked;
    // the country toast and this one can both appear.
    override fun validation(): Boolean {
        var isValid = super.validation()
        if (!cbAgree.isChecked) {
            AppUtils.showToast(currActivity, getString(R.string.accept_terms_error), true)
            isValid = false
        }
        return isValid
    }

    private fun callSignUp() {
        val strMobile = etMobile.text.toString().trim()
        // Both country!! reads are covered by validation, which fails while no country is picked.
        val call = APIClient.getClientV2().signUp(MyAppSession.locale, strMobile, country!!.dialCode, null,
                MyAppSession.deviceId, MyAppSession.deviceType, "1", country!!.id, 1, 1, etPassword.text.toString())
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) openOtp(response, strMobile, getString(R.string.signup))
            }
        })
    }
}
