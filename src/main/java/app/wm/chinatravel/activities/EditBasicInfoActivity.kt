/*
 * Shows a form for the user's current occupation and location with back and update buttons. Update
 * validates the form only when stored user details exist, and otherwise opens login.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.os.Bundle
import android.view.View

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.RegExp

import kotlinx.android.synthetic.main.activity_edit_basic_info.*

class EditBasicInfoActivity : LocalizeActivity(), View.OnClickListener {
    private val currActivity: Activity = this
    // Read on first use, after the context is attached. Null if no user details are stored.
    private val user: User? by lazy { MyAppPreferences.getInstance(currActivity).userDetails }
    var isShowing: Boolean? = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_basic_info)
        setActions()
    }

    private fun setActions() {
        ivBack.setOnClickListener(this)
        btn_update_profile.setOnClickListener(this)
    }

    // Both fields are always checked rather than stopping at the first error, so each error label
    // is shown or hidden in one pass. The result is false when either field is empty.
    private fun errorValidation(): Boolean {
        val currOccu = et_working.text.toString()
        val currLoc = et_from.text.toString()
        var chk = true
        // Current Occupation validation
        if (RegExp.chkEmpty(currOccu)) {
            tv_current_working_error.text = getString(R.string.thisfield)
            tv_current_working_error.visibility = View.VISIBLE
            chk = false
        } else {
            tv_current_working_error.visibility = View.GONE
        }
        // Current Location Validation
        if (RegExp.chkEmpty(currLoc)) {
            tv_location_error.text = getString(R.string.thisfield)
            tv_location_error.visibility = View.VISIBLE
            chk = false
        } else {
            tv_location_error.visibility = View.GONE
        }
        return chk
    }

    override fun onClick(view: View) {
        when(view.id) {
            ivBack.id->onBackPressed()
            btn_update_profile.id->{
                // The first access here triggers the lazy preference read, and a null user leads
                // to the login screen instead of validation.
                if (user != null) {
                    errorValidation()
                }else
                    MyAppSession.openLoginActivity(currActivity)
            }

        }

    }
}
