/*
 * Edits the saved user profile: it reads the stored user from MyAppPreferences when the activity
 * is built, fills the form, and lets the user pick gender, nationality and language through
 * dialogs before sending an update request. The country list comes from the preferences cache or,
 * if none is cached, from the network. It feeds both the dial-code spinner and the nationality
 * dialog. Picks made in the dialogs are kept in the fields gender, nationality and myLanguage, and
 * the spinner index is kept in selectedPosition. Save runs errorValidation first, then
 * update_user_profile, which writes the same values back into user, saves it and finishes with
 * RESULT_OK.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterDialCode
import app.wm.chinatravel.adapters.AdapterLanguageCode
import app.wm.chinatravel.adapters.DialCodeAdapter
import app.wm.chinatravel.modal.Country
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.modal.language
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.RegExp

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.IOException

import kotlin.text.Charsets

import kotlinx.android.synthetic.main.activity_edit_profile_info.*
import kotlinx.android.synthetic.main.dialog_dial_code.view.*

import org.json.JSONObject

class EditProfileInfoActivity : LocalizeActivity(), View.OnClickListener {
    private var dialog: AlertDialog?=null
    /**
     * Stays null until a language code matches the stored one or the user picks one; while null,
     * the update falls back to the stored code.
     */
    private var myLanguage: language?=null
    private val currActivity: Activity = this
    /**
     * The double-bang throws a NullPointerException if preferences hold no user details.
     */
    private val user: User = MyAppPreferences.getInstance(currActivity).userDetails!!
    /**
     * -1 means no dial code has been chosen; errorValidation refreshes this value from the spinner
     * before the update reads it.
     */
    private var selectedPosition = -1
    private var countries:ArrayList<Country> = ArrayList()
    private var gender = ""
    private var nationality = ""
    private var langList: ArrayList<language> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile_info)
        // With a cached list, the spinner gets its adapter before setProfileData runs, so the
        // saved dial code can be selected there. Without one, setProfileData sees an empty list,
        // and the selection happens in the network callback instead.
        val arrayList = MyAppPreferences.getInstance(currActivity).countries
        if (arrayList!=null){
            this.countries = arrayList
            setData()
        }else{
            getCountries()
        }
        loadJSONFromAssets()
        getActionDone()
        setProfileData()
        getLanguageArray()
    }

    private fun getActionDone() {


        ivBack.setOnClickListener(this)

        tv_btn_save.setOnClickListener(this)

        rl_gender.setOnClickListener(this)
        rl_nationality.setOnClickListener(this)

        rl_myLang.setOnClickListener(this)

    }

    private fun getCountries() {


        // The response is expected to be an object whose "data" object holds a "data" array. If
        // either is missing, the catch logs the error and countries and the spinner stay
        // unchanged.
        val call = APIClient.getClientV2().getCountries(MyAppSession.getLocale())
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(data: String?) {
                if (data != null) {
                    try {
                        val data_object = JSONObject(data)
                        val data1_object = data_object.optJSONObject("data")
                        val array = data1_object.getJSONArray("data")
                        val type = object : TypeToken<ArrayList<Country>>() {
                        }.type
                        val result: ArrayList<Country> = Gson().fromJson(array.toString(), type)
                        // Caching the list lets later openings take the cached branch in onCreate
                        // and skip this request.
                        MyAppPreferences.getInstance(currActivity).saveCountries(result)
                        countries = result
                        setData()
                        // Now that countries exist, the saved dial code gets selected; the other
                        // fields keep whatever the user has typed.
                        val dial = countries.filter { it.dialCode == user.dialCode }
                        for (dailcode in dial) {
                            sp_country.setSelection(countries.indexOf(dailcode))
                        }

                    } catch (e:Exception){
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * Replaces the spinner adapter with one built from the current countries. The listener tracks
     * the index the user picks.
     */
    private fun setData() {


        val dialCodeAdapter = DialCodeAdapter(currActivity,
                R.layout.support_simple_spinner_dropdown_item, countries)
        sp_country.adapter = dialCodeAdapter
        sp_country.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {
            }

            override fun onItemSelected(p0: AdapterView<*>?, view: View?, position: Int, p3: Long) {
                selectedPosition = position
            }
        }
    }

    /**
     * Reads the whole asset into one buffer sized by available() and decodes it as UTF-8. Returns
     * null if the asset cannot be opened or read.
     */
    fun loadJSONFromAssets(): String? {
        var json: String? = null
        try {


            val input = assets.open("language.json")
            val buffer = ByteArray(input.available())
            input.read(buffer)
            input.close()


            json = String(buffer, Charsets.UTF_8)


        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }
        return json

    }

    private fun setProfileData() {
        val jsonString = loadJSONFromAssets()
        val gson = Gson()
        val listType = object : TypeToken<ArrayList<language>>() {
        }.type
        // This local countries holds languages and hides the field of that name. The dial-code
        // lookup below uses this.countries to reach the country list.
        val countries: ArrayList<language> = gson.fromJson(jsonString, listType)
        langList.clear()
        langList.addAll(countries)
        // Only the first language whose code matches the stored regional_language is used. If none
        // matches, the label keeps its layout text.
        var language=countries.filter { it.code == user!!.regional_language }

        if (language.isNotEmpty()) {
            myLanguage = language[0]
            tvMyLang.text = myLanguage!!.lang
        }
        AppUtils.setText(et_name, user!!.name)
        AppUtils.setText(et_email, user!!.email)

        // Seeding gender from the stored value lets validation pass without reopening the dialog.
        // A null gender becomes "" and fails the check.
        gender = user!!.gender ?: ""

        // Only the exact values "Male" and "Female" get a localized label. Any other value leaves
        // tv_gender as it is, while gender still holds that value.
        if (user!!.gender == "Male")
            AppUtils.setText(tv_gender, getString(R.string.male))
        else if (user!!.gender == "Female")
            AppUtils.setText(tv_gender, getString(R.string.female))
        AppUtils.setText(et_phone, user!!.mobile)
        // Each match is selected in turn, so the last one wins. For example, if two countries at
        // indices 3 and 7 share the dial code, the spinner ends on 7.
        val dial = this.countries.filter { it.dialCode == user!!.dialCode }
        for (dailcode in dial) {
            sp_country.setSelection(this.countries.indexOf(dailcode))
        }
        // A null nationality leaves the field empty, which fails validation until a country is
        // picked.
        if (user!!.nationality != null) {
            nationality = user!!.nationality!!
            tv_nationality.text = user!!.nationality

        }
    }

    /**
     * Stores the chosen Country's nationality text, not its dial code, and closes the country
     * dialog if it is still showing.
     */
    fun selectCountry(country: Country) {
        if (dialog != null && dialog!!.isShowing) {
            dialog?.dismiss()
        }
        nationality = country.nationality
        tv_nationality.text = nationality
    }

    /**
     * The dialog goes into the field so selectCountry can dismiss it. The window is set to full
     * size with a transparent background, so only the inflated layout's own background shows.
     */
    private fun setCountry() {
        val mbuilder = AlertDialog.Builder(currActivity)
       val view = layoutInflater.inflate(R.layout.dialog_dial_code, null, false)
        mbuilder.setView(view)
        dialog = mbuilder.create()
        dialog?.show()
        view.rvDialog.layoutManager = LinearLayoutManager(currActivity)
        val adapterDialCode = AdapterDialCode(currActivity, countries)
        view.rvDialog.adapter = adapterDialCode
        val window = dialog?.window
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Runs every check without stopping at the first failure, so each error label is updated.
     * Returns true only when all checks pass.
     */
    private fun errorValidation(): Boolean {
        var isValid = true
        val strName = et_name.text.toString()
        val strPhone = et_phone.text.toString()
        selectedPosition = sp_country.selectedItemPosition
        if (RegExp.chkEmpty(strName)) {
            tv_name_error.text = getString(R.string.nameerror)
            tv_name_error.visibility = View.VISIBLE
            isValid = false
        } else {
            tv_name_error.visibility = View.GONE
        }

        // The spinner reports -1 when nothing is selected, for example before the country list has
        // loaded. Rejecting that value keeps countries[selectedPosition] in update_user_profile
        // within range.
        if (selectedPosition==-1){
            AppUtils.showToast(currActivity,
                    getString(R.string.select_dial_code), true)
            isValid=false
        }
        if (strPhone.isNotEmpty()) {
            if (RegExp.isValidPhone(strPhone)) {
                tv_phone_error.visibility = View.GONE
            } else {
                tv_phone_error.text = getString(R.string.invalidphoneno)
                tv_phone_error.visibility = View.VISIBLE
                isValid = false
            }
        } else {
            tv_phone_error.text = getString(R.string.phonenorequired)
            tv_phone_error.visibility = View.VISIBLE
            isValid = false
        }
        if (RegExp.chkEmpty(gender)) {
            tv_gender_errors.text = getString(R.string.gender_error)
            tv_gender_errors.visibility = View.VISIBLE
            isValid = false
        } else {
            tv_gender_errors.visibility = View.GONE
        }

        if (nationality == "") {
            tv_nationality_errors.text = getString(R.string.natinality_error)
            tv_nationality_errors.visibility = View.VISIBLE
            isValid = false
        } else {
            tv_nationality_errors.visibility = View.GONE
        }


        return isValid

    }

    /**
     * Uses a local dialog, not the field, so selectCountry and setMyLanguage never dismiss it. The
     * label shows a localized string, but gender stores the fixed "Male" or "Female" that
     * setProfileData matches against and that is sent on update.
     */
    private fun showdategenderdialoag() {
        var mbuilder = AlertDialog.Builder(this)
        var view = layoutInflater.inflate(R.layout.dialog_gender, null, false)
        var tv_male = view.findViewById(R.id.tv_male) as TextView
        var tv_female = view.findViewById(R.id.tv_female) as TextView
        mbuilder.setView(view)
        var dialog = mbuilder.create()
        tv_male.setOnClickListener {
            tv_male.setTextColor(resources.getColor(R.color.colorPrimary))
            tv_female.setTextColor(resources.getColor(R.color.colorGold))
            tv_gender.text = getString(R.string.Male)
            gender = "Male"
            dialog.dismiss()

        }
        tv_female.setOnClickListener {
            tv_female.setTextColor(resources.getColor(R.color.colorPrimary))
            tv_male.setTextColor(resources.getColor(R.color.colorGold))

            tv_gender.text = getString(R.string.Female)
            gender = "Female"
            dialog.dismiss()

        }
        dialog.show()
    }

    /**
     * Relies on errorValidation having passed, so selectedPosition indexes a real country.
     */
    private fun update_user_profile() {
        val strName = et_name.text.toString()
        val strEmail = et_email.text.toString()
        val strMobile = et_phone.text.toString()
        val dialCode = countries[selectedPosition].dialCode
        // If no language was chosen or matched, the stored code is sent instead, or "" when that
        // is null too.
        val langCode = myLanguage?.code ?: user.regional_language ?: ""


        val retrofit = APIClient.getClientV2().updateProfile(
               MyAppSession.getLocale(),
                strName,
                strEmail,
                strMobile,
                dialCode.toString(),
                gender,langCode,nationality )


        APIClient.getResponse(retrofit, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(data: String?) {
                // When a response arrives, the sent values are copied into user and saved, so the
                // next screen reads the new profile from preferences. With null data nothing
                // changes and the screen stays open.
                if (data != null) {
                    var message = JSONObject(data).optString("message")
                    user!!.name = strName
                    user!!.email = strEmail
                    user!!.mobile = strMobile
                    user!!.gender = gender
                    user!!.nationality = nationality
                    user!!.dialCode = dialCode
                    user!!.regional_language = langCode
                    MyAppPreferences.getInstance(currActivity).saveUserDetails(user!!)
                    setResult(Activity.RESULT_OK)
                    onBackPressed()
                }
            }
        })

    }

    override fun onClick(view: View) {

        when (view.id) {
            R.id.ivBack -> onBackPressed()

            // A profile update is only attempted after errorValidation returns true.
            R.id.tv_btn_save -> {
                if (errorValidation()) {
                    if (user != null) {
                        update_user_profile()
                    } else MyAppSession.openLoginActivity(currActivity)
                }
            }


            R.id.rl_gender -> showdategenderdialoag()

            R.id.rl_nationality -> setCountry()

            R.id.rl_myLang->dialogMyLanguage()
        }
    }

    /**
     * Reuses the dial-code dialog layout with a language adapter over langList. It is stored in
     * the shared dialog field, which setMyLanguage dismisses.
     */
    private fun dialogMyLanguage() {
        val mbuilder = AlertDialog.Builder(currActivity)
        val view = layoutInflater.inflate(R.layout.dialog_dial_code, null, false)
        mbuilder.setView(view)
        dialog = mbuilder.create()
        dialog?.show()
        view.rvDialog.layoutManager = LinearLayoutManager(currActivity)
        val adapterDialCode = AdapterLanguageCode(currActivity, langList)
        view.rvDialog.adapter = adapterDialCode
        val window = dialog?.window
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Sets the language that update_user_profile will send, shows its label, and closes the dialog
     * opened by dialogMyLanguage.
     */
    fun setMyLanguage(currentLanguage: language) {
        myLanguage=currentLanguage
        tvMyLang.text=myLanguage!!.lang
        dialog!!.dismiss()
    }

    private fun getLanguageArray() {
    }
}
