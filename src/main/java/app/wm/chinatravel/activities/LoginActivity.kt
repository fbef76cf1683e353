/*
 * Wires the back arrow, dial-code field and login button to the helpers in MobilePasswordActivity,
 * then loads the country list. The login button runs the shared validation first. Only on success
 * does it post the trimmed mobile, the chosen country's dial code and the password. A non-null
 * answer goes on to openOtp with the signin string.
 */
package app.wm.chinatravel.activities

import android.os.Bundle
import android.view.View

import app.wm.chinatravel.R
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.MyAppSession

import kotlinx.android.synthetic.main.activity_login.*

/**
 * Sign-in with dial code, mobile and password. The server texts a code, which SignUpOTPActivity
 * checks (type signin) before it opens Home.
 */
class LoginActivity : MobilePasswordActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        ivBack.setOnClickListener(this)
        tvDialCode.setOnClickListener(this)
        btnLogin.setOnClickListener(this)
        // Called after setContentView, as loadCountries requires.
        loadCountries()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivBack -> onBackPressed()
            R.id.tvDialCode -> setCountry()
            // validation shows its own error labels and toasts, so nothing more is needed here
            // when it fails.
            R.id.btnLogin -> if (validation()) callLogin()
        }
    }

    private fun callLogin() {
        val strMobile = etMobile.text.toString().trim()
        // country!! cannot fail here, because validation returns false while no country has been
        // picked.
        val call = APIClient.getClientV2().login(MyAppSession.locale, strMobile, country!!.dialCode, 1,
                etPassword.text.toString(), null, MyAppSession.deviceId, MyAppSession.deviceType, 1)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // A null answer does nothing here; openOtp reads the account id from the answer's
                // data object.
                if (response != null) openOtp(response, strMobile, getString(R.string.signin))
            }
        })
    }
}
