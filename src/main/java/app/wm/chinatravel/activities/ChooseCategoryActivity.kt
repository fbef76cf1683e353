/*
 * The activity plays a scripted intro in which each category panel slides off screen and its
 * screen opens, then slides back when the user returns. After that, a combined option rises from
 * the bottom of the display. onResume drives the intro by counting resumes in count: the second
 * resume follows the leisure screen and the third follows the business screen. Click handlers are
 * attached only at the third step. Later taps on the left or right image replay that side's
 * slide-out and record the side in type, so the next resume slides it back. Tapping the combined
 * option sends account type 3 to the server, saves it in the stored user and opens the category
 * screen.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import kotlinx.android.synthetic.main.activity_choose_category.*

import retrofit2.Call

class ChooseCategoryActivity : LocalizeActivity(), View.OnClickListener {

    /**
     * Number of onResume calls so far. 1 is the first resume, 2 and 3 are the returns from the
     * intro screens, and any higher value means the intro is over.
     */
    private var count = 0
    /**
     * Panel last opened by a click: 1 for leisure, 2 for business, 0 for none. onResume reads it
     * to slide that panel back and then resets it to 0.
     */
    private var type = 0
    /**
     * Holds this as an Activity for use inside the Handler lambdas and the Retrofit callback
     * object.
     */
    private val currActivity: Activity = this

    companion object {
        /**
         * Starts this screen with a fade in and fade out in place of the default transition.
         */
        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, ChooseCategoryActivity::class.java))
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_category)

        // This runs a second later, when the layout has been measured, so llLeisure.x and width
        // hold real values rather than the 0 they have during onCreate.
        Handler().postDelayed({
            // Shifting by -(x + width) moves the panel's right edge to the parent's left edge, so
            // it leaves fully on the left; with x = 40 and width = 300 the shift is -340.
            var animation: TranslateAnimation = TranslateAnimation(
                0f,
                -1 * llLeisure.x - llLeisure.width.toFloat(),
                0f,
                0f
            )
            animation.duration = 1000
            // fillAfter keeps the view drawn at its end offset while its layout position stays
            // put, so the reverse animations in onResume start from this offset and end at 0.
            animation.fillAfter = true
            llLeisure.startAnimation(animation)

            animation = TranslateAnimation(0f, -550f, 0f, 0f)
            animation.duration = 1000
            animation.fillAfter = true
            ivLeft.startAnimation(animation)


            // Scales X from 0 to 1 with the pivot at the view's right edge and vertical centre, so
            // vLeft grows leftward from its right side.
            var animation1: ScaleAnimation = ScaleAnimation(
                0f, 1f, 1f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f
            )
            animation1.duration = 900
            animation1.fillAfter = true
            vLeft.startAnimation(animation1)
            vLeft.visibility = View.VISIBLE


        }, 1000)
        // Fires once the slide has ended (1 s wait plus 1 s animation). The isFinishing check
        // skips opening the leisure screen if this screen is already closing. The intro passes
        // true here, while the click path passes false.
        Handler().postDelayed({
            if (!isFinishing) LeisureActivity.open(currActivity, true)
        }, 2000)
    }

    /**
     * Called only at the third resume, so taps on these views do nothing during the intro.
     */
    private fun setListener() {

        ivBack.setOnClickListener(this)
        llBoth.setOnClickListener(this)
        ivLeft.setOnClickListener(this)
        ivRight.setOnClickListener(this)
    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.ivBack -> {
                onBackPressed()
            }

            // Same slide-out as the first intro step, but it sets type = 1 so the next resume
            // slides the leisure panel back.
            R.id.ivLeft -> {


                type = 1
                var animation: TranslateAnimation =
                    TranslateAnimation(0f, -1 * llLeisure.x - llLeisure.width.toFloat(), 0f, 0f)
                animation.duration = 1000
                animation.fillAfter = true
                llLeisure.startAnimation(animation)

                animation = TranslateAnimation(0f, -550f, 0f, 0f)
                animation.duration = 1000
                animation.fillAfter = true
                ivLeft.startAnimation(animation)


                var animation1: ScaleAnimation = ScaleAnimation(
                    0f, 1f, 1f, 1f,
                    ScaleAnimation.RELATIVE_TO_SELF, 1f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f
                )
                animation1.duration = 900
                animation1.fillAfter = true
                vLeft.startAnimation(animation1)
                vLeft.visibility = View.VISIBLE

                // Opens the leisure screen once the 1 s slide has finished.
                Handler().postDelayed({
                    LeisureActivity.open(currActivity, false)
                }, 1000)
            }

            // Mirror of the left branch: the business panel moves right by its x plus width, so x
            // = 500 and width = 300 give a shift of 800.
            R.id.ivRight -> {


                type = 2
                var animation: TranslateAnimation =
                    TranslateAnimation(0f, llBusiness.x + llBusiness.width.toFloat(), 0f, 0f)
                animation.duration = 1000
                animation.fillAfter = true
                llBusiness.startAnimation(animation)

                animation = TranslateAnimation(0f, 550f, 0f, 0f)
                animation.duration = 1000
                animation.fillAfter = true
                ivRight.startAnimation(animation)


                // With no pivot arguments the pivot is the top-left corner, so vRight grows
                // rightward from its left edge.
                var animation1: ScaleAnimation = ScaleAnimation(
                    0f, 1f, 1f, 1f
                )
                animation1.duration = 900
                animation1.fillAfter = true
                vRight.startAnimation(animation1)
                vRight.visibility = View.VISIBLE

                Handler().postDelayed({
                    BusinessActivity.open(currActivity, false)
                }, 1000)
            }

            // The combined option sends account type 3, and the screen changes only after the
            // server replies.
            R.id.llBoth -> {
                callChangeAccountType(3)
            }
        }
    }

    /**
     * Sends the new type with the current locale. On a non-null reply it writes the type into the
     * stored user, saves that user back and opens the category screen. A null reply leaves
     * everything unchanged.
     */
    private fun callChangeAccountType(accountType: Int) {
        val call: Call<String> =
            APIClient.getClientV2().changeUserType(MyAppSession.getLocale(), accountType)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {

            override fun onResponse(response: String?) {
                if (response != null) {
                    val userDetails: User? =
                        MyAppPreferences.getInstance(currActivity).userDetails

                    userDetails!!.accountType = accountType
                    MyAppPreferences.getInstance(currActivity).saveUserDetails(userDetails)
                    CategoryActivity.open(currActivity, false)
                }
            }
        })
    }

    /**
     * Uses the same fade on leaving as open uses on entry.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Each slide-back below reverses a slide-out: translations run from the offset back to 0,
     * scales run from 1 to 0, and the strip is set INVISIBLE so it stays hidden after the scale.
     */
    override fun onResume() {
        super.onResume()
        // The intro runs in steps: after the leisure screen, then after the business screen
        count++
        if (count == 2) {
            // Second resume, after the leisure screen: this undoes the leisure slide-out from
            // onCreate.
            var animation: TranslateAnimation = TranslateAnimation(
                -1 * llLeisure.x - llLeisure.width.toFloat(),
                0f,
                0f,
                0f
            )
            animation.duration = 1000
            animation.fillAfter = true
            llLeisure.startAnimation(animation)

            animation = TranslateAnimation(-550f, 0f, 0f, 0f)
            animation.duration = 1000
            animation.fillAfter = true
            ivLeft.startAnimation(animation)


            var animation1: ScaleAnimation = ScaleAnimation(
                1f, 0f, 1f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f
            )
            animation1.duration = 1100
            animation1.fillAfter = true
            vLeft.startAnimation(animation1)
            vLeft.visibility = View.INVISIBLE


            // After a 1 s pause the business panel slides out to the right, mirroring the leisure
            // step in onCreate.
            Handler().postDelayed({

                var animation: TranslateAnimation =
                    TranslateAnimation(0f, llBusiness.x + llBusiness.width.toFloat(), 0f, 0f)
                animation.duration = 1000
                animation.fillAfter = true
                llBusiness.startAnimation(animation)

                animation = TranslateAnimation(0f, 550f, 0f, 0f)
                animation.duration = 1000
                animation.fillAfter = true
                ivRight.startAnimation(animation)


                var animation1: ScaleAnimation = ScaleAnimation(
                    0f, 1f, 1f, 1f
                )
                animation1.duration = 900
                animation1.fillAfter = true
                vRight.startAnimation(animation1)

                vRight.visibility = View.VISIBLE

            }, 1000)

            // As in onCreate, the business screen opens with true only after the slide has ended
            // and only if this screen is not finishing.
            Handler().postDelayed({
                if (!isFinishing) BusinessActivity.open(currActivity, true)
            }, 2000)

        } else if (count == 3) {

            // Third resume, after the business screen: the business panel slides back and the
            // combined option appears.
            var animation: TranslateAnimation =
                TranslateAnimation(
                    llBusiness.x + llBusiness.width.toFloat(),
                    0f,
                    0f,
                    0f
                )
            animation.duration = 1000
            animation.fillAfter = true
            llBusiness.startAnimation(animation)

            animation = TranslateAnimation(550f, 0f, 0f, 0f)
            animation.duration = 1000
            animation.fillAfter = true
            ivRight.startAnimation(animation)


            var animation1: ScaleAnimation = ScaleAnimation(
                1f, 0f, 1f, 1f
            )
            animation1.duration = 1100
            animation1.fillAfter = true
            vRight.startAnimation(animation1)
            vRight.visibility = View.INVISIBLE

            // llBoth is made visible before its animation starts. It then rises from one display
            // height below its place to its layout position over 2 s.
            llBoth.visibility = View.VISIBLE

            animation = TranslateAnimation(
                0f, 0f,
                window.windowManager.defaultDisplay.height.toFloat(), 0f
            )
            animation.duration = 2000
            animation.fillAfter = true
            llBoth.startAnimation(animation)
            // Click handling starts here, once the intro has run.
            setListener()

        } else {


            // Reached on the first resume (count 1) and on every resume after the intro. type is 0
            // on the first resume, so nothing runs then; only a click on the left or right image
            // sets it.
            if (type == 1) {

                // Reset first so later resumes without a new click do not replay the slide-back.
                type = 0
                var animation: TranslateAnimation =
                    TranslateAnimation(
                        -1 * llLeisure.x - llLeisure.width.toFloat(),
                        0f,
                        0f,
                        0f
                    )
                animation.duration = 1000
                animation.fillAfter = true
                llLeisure.startAnimation(animation)

                animation = TranslateAnimation(-550f, 0f, 0f, 0f)
                animation.duration = 1000
                animation.fillAfter = true
                ivLeft.startAnimation(animation)


                var animation1: ScaleAnimation = ScaleAnimation(
                    1f, 0f, 1f, 1f,
                    ScaleAnimation.RELATIVE_TO_SELF, 1f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f
                )
                animation1.duration = 1100
                animation1.fillAfter = true
                vLeft.startAnimation(animation1)
                vLeft.visibility = View.INVISIBLE
            } else if (type == 2) {
                // Reset for the same reason as in the leisure branch.
                type = 0
                var animation: TranslateAnimation =
                    TranslateAnimation(
                        llBusiness.x + llBusiness.width.toFloat(),
                        0f,
                        0f,
                        0f
                    )
                animation.duration = 1000
                animation.fillAfter = true
                llBusiness.startAnimation(animation)

                animation = TranslateAnimation(550f, 0f, 0f, 0f)
                animation.duration = 1000
                animation.fillAfter = true
                ivRight.startAnimation(animation)


                var animation1: ScaleAnimation = ScaleAnimation(
                    1f, 0f, 1f, 1f
                )
                animation1.duration = 1100
                animation1.fillAfter = true
                vRight.startAnimation(animation1)

                vRight.visibility = View.INVISIBLE
            }
        }
    }

}
