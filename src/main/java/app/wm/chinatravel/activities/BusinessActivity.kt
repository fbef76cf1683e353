/*
 * Shows a panel that slides in from the left and lets the user pick an account type. When opened
 * as a first-time preview, it instead plays slide-in and slide-out animations and closes itself. A
 * chosen type goes to the server through APIClient, is written into the stored user details, and
 * the flow continues to CategoryActivity in non-edit mode. Timed Handler posts drive each
 * animation sequence, and all their delays are measured from onCreate or from the click.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.view.animation.TranslateAnimation

import app.wm.chinatravel.R
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

class BusinessActivity : LocalizeActivity(), View.OnClickListener {
    private var isFirstTime: Boolean = false
    /**
     * Last account type chosen by a click, 2 for llFavorite and 3 for llSkip; it is only passed on
     * to callChangeAccountType.
     */
    private var type = 0
    private val currActivity: Activity = this


    companion object {
        /**
         * Starts this screen with the isFirstTime extra that onCreate reads.
         */
        fun open(activity: Activity, isFirstTime: Boolean) {
            val intent = Intent(activity, BusinessActivity::class.java)
            intent.putExtra("isFirstTime", isFirstTime)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business)
        isFirstTime = intent.getBooleanExtra("isFirstTime", false)  //variable storing boolean data

        //slide animation
        val display = window.windowManager.defaultDisplay
        // Starts one display width to the left and ends at the layout position; on a
        // 1080-pixel-wide display the view moves from x=-1080 to 0 over 2000 ms.
        val t = TranslateAnimation(-display.width.toFloat(), 0f, 0f, 0f)
        t.duration = 2000
        // fillAfter keeps the view at the animation's end position instead of snapping back to its
        // layout position.
        t.fillAfter = true
        findViewById<LinearLayout>(R.id.llBusiness).startAnimation(t)

        // In first-time mode no click listeners are set. The timeline is: slide in from 0 to 2000
        // ms, slide llBusiness out from 2000 ms, slide ivLeft out from 2800 ms, and close at 3200
        // ms while llBusiness is still moving.
        if (isFirstTime) {
            Handler().postDelayed({
                //slide animation
                val display = window.windowManager.defaultDisplay
                val t = TranslateAnimation(0f, -display.width.toFloat(), 0f, 0f)
                t.duration = 2000
                t.fillAfter = true
                findViewById<LinearLayout>(R.id.llBusiness).startAnimation(t)
            }, 2000)

            Handler().postDelayed({
                //slide animation
                val display = window.windowManager.defaultDisplay
                val t = TranslateAnimation(0f, -display.width.toFloat(), 0f, 0f)
                t.duration = 900
                t.fillAfter = true
                findViewById<ImageView>(R.id.ivLeft).startAnimation(t)
            }, 2800)

            Handler().postDelayed({
                onBackPressed()
            }, 3200)
        } else {
            setListener()
        }
    }

    private fun setListener() {
        findViewById<LinearLayout>(R.id.llFavorite).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivLeft).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llSkip).setOnClickListener(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            // Same exit as first-time mode on a shorter clock: ivLeft starts leaving at 800 ms and
            // the screen closes at 1200 ms, before the 2000 ms slide of llBusiness ends.
            R.id.ivLeft -> {   //slide out and close
                //slide animation
                val display = window.windowManager.defaultDisplay
                val t = TranslateAnimation(0f, -display.width.toFloat(), 0f, 0f)
                t.duration = 2000
                t.fillAfter = true
                findViewById<LinearLayout>(R.id.llBusiness).startAnimation(t)
                Handler().postDelayed({
                    //slide animation
                    val display = window.windowManager.defaultDisplay
                    val t = TranslateAnimation(0f, -display.width.toFloat(), 0f, 0f)
                    t.duration = 900
                    t.fillAfter = true
                    findViewById<ImageView>(R.id.ivLeft).startAnimation(t)
                }, 800)
                Handler().postDelayed({
                    onBackPressed()
                }, 1200)
            }
            R.id.llFavorite -> {
                type = 2
                callChangeAccountType(type)
            }
            R.id.llSkip -> {
                type = 3
                callChangeAccountType(type)
            }
        }
    }

    /**
     * Only a non-null response updates the stored user's accountType and opens CategoryActivity;
     * otherwise this screen stays open and nothing is saved.
     */
    private fun callChangeAccountType(accountType: Int) {
        val call = APIClient.getClientV2().changeUserType(MyAppSession.getLocale(), accountType)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(data: String?) {
                data?.let {
                    val user = MyAppPreferences.getInstance(currActivity).userDetails
                    user!!.accountType = accountType
                    MyAppPreferences.getInstance(currActivity).saveUserDetails(user)
                    CategoryActivity.open(currActivity, false)
                }
            }
        })
    }

    /**
     * The timed posts call this too, so both ways out play the same reverse slide.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left)
    }
}
