/*
 * Entry screen that offers login, sign-up, skipping to the home screen, and switching between
 * English and Arabic. On create it sets the language icons from the current locale and asks for
 * SMS permission with request code 1010. A language button saves the choice under "language" and
 * restarts this screen with its own intent. It does nothing when that language is already the
 * current one.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import app.wm.chinatravel.R
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.PermissionUtility

import kotlinx.android.synthetic.main.activity_welcome.*

class WelcomeActivity : LocalizeActivity(), View.OnClickListener {
    private val currActivity: Activity = this
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // Highlights the icon of the current locale and dims the other one.
        getActionDone()
        PermissionUtility.checkSmsPermission(currActivity, 1010, null)
    }

    private fun getActionDone() {
        tv_btn_login.setOnClickListener(this)
        btn_register.setOnClickListener(this)
        llSkip.setOnClickListener(this)
        ivEn.setOnClickListener(this)
        ivAr.setOnClickListener(this)

        if (MyAppSession.getLocale() == "ar") {
            ivEn.setImageResource(R.drawable.english_inactive)
            ivAr.setImageResource(R.drawable.arabic)
        } else {
            ivAr.setImageResource(R.drawable.arabic_inactive)
            ivEn.setImageResource(R.drawable.english)
        }

    }


    override fun onClick(view: View) {
        when (view.id) {
            R.id.llSkip -> {
                val intent = Intent(currActivity, HomeActivity::class.java)
                // Clears the task, so Back from the home screen does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

            }
            R.id.tv_btn_login ->
                startActivity(Intent(currActivity, LoginActivity::class.java))

            R.id.btn_register ->
                startActivity(Intent(currActivity, SignUpActivity::class.java))

            R.id.ivEn -> {
                // Skips the restart when English is already active.
                if (MyAppSession.getLocale() != "en") {
                    MyAppPreferences.getInstance(currActivity).saveInPreference("language", "en")
                    // Restart this screen so the new language is applied
                    startActivity(intent)
                    finish()
                }
            }
            R.id.ivAr -> {
                if (MyAppSession.getLocale() != "ar") {
                    MyAppPreferences.getInstance(currActivity).saveInPreference("language", "ar")

                    // Restarts the screen the same way as the English branch.
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

}
