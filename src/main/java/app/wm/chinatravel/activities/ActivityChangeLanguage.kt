/*
 * Shows a list of languages, marks the current locale as selected and, when Done is pressed,
 * stores the chosen language and RTL flag and finishes with a result code. `initActions` wires the
 * buttons, fills `arrLanguages` from `DummyContents` and builds the adapter. The Done handler then
 * reads the adapter's `selectedPosition` back into that same list. The caller gets RESULT_OK only
 * when the picked code differs from `MyAppSession.locale`, and RESULT_CANCELED otherwise.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterLanguageSelect
import app.wm.chinatravel.modal.AppLanguage
import app.wm.chinatravel.utils.DummyContents
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

class ActivityChangeLanguage : LocalizeActivity() {

    /**
     * Both fields are set to this in `onCreate` before `initActions` runs, which needs them to
     * build the adapter and layout manager.
     */
    private lateinit var curr_activity: Activity
    private lateinit var curr_context: Activity

    private var ivBack: ImageView? = null
    private var llCancel: LinearLayout? = null
    private var llDone: LinearLayout? = null
    private lateinit var rvLanguages: RecyclerView

    private var mAdapter: AdapterLanguageSelect? = null
    private var arrLanguages = ArrayList<AppLanguage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        curr_activity = this
        curr_context = this
        setContentView(R.layout.activity_change_language)
        // `getallids` must run before `initActions`, because the listeners and the RecyclerView
        // setup dereference these views.
        getallids()
        initActions()
    }

    private fun initActions() {
        val onClickListener = View.OnClickListener {
            when (it.id) {
                R.id.ivBack -> onBackPressed()
                R.id.llCancel -> onBackPressed()
                R.id.llDone -> {
                    // `selectedPosition` is the index into `arrLanguages`, the same list the
                    // adapter was built on, so the row shown maps directly to this entry.
                    val appLanguage = arrLanguages[mAdapter!!.selectedPosition]
                    if (appLanguage.language_code != MyAppSession.locale) {
                        // Only "en" and "ar" write a preference and set `languageRTL`; any other
                        // differing code skips both yet still finishes with RESULT_OK below.
                        if (appLanguage.language_code == "en") {
                            MyAppPreferences.getInstance(this@ActivityChangeLanguage).saveInPreference("language", "en")
                            MyAppSession.languageRTL = false
                        } else if (appLanguage.language_code == "ar") {
                            MyAppPreferences.getInstance(this@ActivityChangeLanguage).saveInPreference("language", "ar")
                            MyAppSession.languageRTL = true
                        }

                        val returnIntent = Intent()
                        setResult(Activity.RESULT_OK, returnIntent)
                        finish()
                    } else {
                        val returnIntent = Intent()
                        setResult(Activity.RESULT_CANCELED, returnIntent)
                        finish()
                    }
                }
            }
        }

        ivBack!!.setOnClickListener(onClickListener)
        llCancel!!.setOnClickListener(onClickListener)
        llDone!!.setOnClickListener(onClickListener)

        // The list is replaced before the adapter is created, so the adapter and the Done handler
        // share this instance.
        arrLanguages = DummyContents.appLanguages

        mAdapter = AdapterLanguageSelect(curr_activity, curr_context, arrLanguages)
        val mLayoutManager = LinearLayoutManager(curr_context, LinearLayoutManager.VERTICAL, false)
        rvLanguages.layoutManager = mLayoutManager
        rvLanguages.adapter = mAdapter

        // Preselects the first entry whose code equals the session locale. For example, with a
        // locale of "ar" at index 1, `selectedPosition` becomes 1. If nothing matches, the
        // adapter's own default stays.
        for (appLanguage in arrLanguages) {
            if (appLanguage.language_code == MyAppSession.locale) {
                mAdapter!!.selectedPosition = arrLanguages.indexOf(appLanguage)
                break
            }
        }
        mAdapter!!.notifyDataSetChanged()
    }

    private fun getallids() {
        ivBack = findViewById(R.id.ivBack)
        llCancel = findViewById(R.id.llCancel)
        llDone = findViewById(R.id.llDone)
        rvLanguages = findViewById<View>(R.id.rvLanguages) as RecyclerView
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Back and Cancel both end here, so the slide animation applies to either exit, but not to
        // the `finish()` calls from Done.
        curr_activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}
