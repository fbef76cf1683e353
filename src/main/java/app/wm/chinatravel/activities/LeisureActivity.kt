/*
 * Shows a panel that slides in from the right over 2000 ms and works in one of two modes chosen by
 * the "isFirstTime" extra. In first-time mode it plays a timed exit sequence and closes itself,
 * and no tap listeners are set. Otherwise ivRight plays the same exit, faster, and then closes the
 * screen. llFavorite and llSkip send account type 1 or 3 to the server, copy that type into the
 * saved user details and then open CategoryActivity.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout

import app.wm.chinatravel.R
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import retrofit2.Call

class LeisureActivity : LocalizeActivity(), View.OnClickListener {

    /**
     * Read from the extra that open writes; false when the extra is absent.
     */
    private var isFirstTime: Boolean = false
    /**
     * Lets the anonymous RetrofitResponse below reach the activity.
     */
    private val currActivity: Activity = this
    /**
     * Account type code of the last tap: 1 for llFavorite, 3 for llSkip.
     */
    private var type: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leisure)

        isFirstTime = intent.getBooleanExtra("isFirstTime", false)

        val display = window.windowManager.defaultDisplay
        val screenWidth = display.width.toFloat()
        // Starts at an x offset of one screen width and ends at 0, so the panel enters from the
        // right edge; fillAfter keeps it at its end position.
        var animate = TranslateAnimation(screenWidth, 0F, 0F, 0F)
        animate.setDuration(2000)
        animate.fillAfter = true

        findViewById<LinearLayout>(R.id.llLeisure).startAnimation(animate)

        // Timeline: at 2000 ms the panel starts sliding out (ends at 4000), at 2800 ms the arrow
        // slides out (ends at 3700), and at 3200 ms the screen closes, so both slides are still
        // running when it goes.
        if (isFirstTime) {
            Handler().postDelayed({
                val display = window.windowManager.defaultDisplay
                val screenWidth = display.width.toFloat()
                val animate = TranslateAnimation(0F, screenWidth, 0F, 0F)
                animate.setDuration(2000)
                animate.fillAfter = true
                findViewById<LinearLayout>(R.id.llLeisure).startAnimation(animate)
            }, 2000)

            Handler().postDelayed({
                val display = window.windowManager.defaultDisplay
                val screenWidth = display.width.toFloat()
                val animate = TranslateAnimation(0F, screenWidth, 0F, 0F)
                animate.setDuration(900)
                animate.fillAfter = true
                findViewById<ImageView>(R.id.ivRight).startAnimation(animate)
            }, 2800)

            Handler().postDelayed({
                onBackPressed()
            }, 3200)
        } else {
            // Listeners are set only here, so taps do nothing during the automatic first-time
            // sequence.
            setListener()
        }
    }

    private fun setListener() {
        findViewById<LinearLayout>(R.id.llFavorite).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivRight).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llSkip).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Same exit as the first-time path but compressed: the arrow slides at 800 ms and the
            // screen closes at 1200 ms, partway through the 2000 ms panel slide.
            R.id.ivRight -> {
                val display = window.windowManager.defaultDisplay
                val screenWidth = display.width.toFloat()
                val animate = TranslateAnimation(0F, screenWidth, 0F, 0F)
                animate.setDuration(2000)
                animate.fillAfter = true
                findViewById<LinearLayout>(R.id.llLeisure).startAnimation(animate)

                Handler().postDelayed({
                    val display = window.windowManager.defaultDisplay
                    val screenWidth = display.width.toFloat()
                    val animate = TranslateAnimation(0F, screenWidth, 0F, 0F)
                    animate.setDuration(900)
                    animate.fillAfter = true
                    findViewById<ImageView>(R.id.ivRight).startAnimation(animate)
                }, 800)

                Handler().postDelayed({
                    onBackPressed()
                }, 1200)
            }
            R.id.llFavorite -> {
                type = 1
                callChangeAccountType(type)
            }
            R.id.llSkip -> {
                type = 3
                callChangeAccountType(type)
            }
        }
    }

    private fun callChangeAccountType(accountType: Int) {

        // Sends the current session locale with the type code; the reply is handled through
        // APIClient.getResponse.
        var call: Call<String> = APIClient.getClientV2().changeUserType(MyAppSession.locale, accountType)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // Local state changes only on a non-null reply; the !! throws if no user details
                // are saved.
                response?.let {
                    val userDetails = MyAppPreferences.getInstance(currActivity).userDetails!!
                    userDetails.accountType = accountType
                    MyAppPreferences.getInstance(currActivity).saveUserDetails(userDetails)

                    CategoryActivity.open(currActivity, false)
                }
            }
        })
    }

    /**
     * Reverses the slide used by open, replacing the transition that LocalizeActivity sets.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    companion object {
        /**
         * Adds the mode flag to the intent, then starts the screen with the left-slide transition
         * pair.
         */
        fun open(activity: Activity, isFirstTime: Boolean) {
            val intent = Intent(activity, LeisureActivity::class.java)
            intent.putExtra("isFirstTime", isFirstTime)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left)
        }
    }

}
