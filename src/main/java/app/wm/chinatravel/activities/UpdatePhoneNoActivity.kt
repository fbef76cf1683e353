/*
 * Lets a user submit a new phone number with a country dial code, then moves on to the OTP screen.
 * On creation it reads the type, user id and current mobile from the launching intent and prefills
 * the field. It fetches the country list into arrCountry, binds it to the dial-code spinner and
 * wires the submit button. The spinner listener writes selectedPosition, and callChangePhoneNo
 * later reads arrCountry at that index. A request is sent only after mobileValidation passes, and
 * a successful reply forwards the returned user id to SignUpOTPActivity.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.DialCodeAdapter
import app.wm.chinatravel.modal.Country
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.RegExp

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_forgot_change_screen.*

import org.json.JSONObject

import retrofit2.Call

class UpdatePhoneNoActivity :LocalizeActivity(),View.OnClickListener {
    /**
     * Assigned first in onCreate, before any network call uses it as the context.
     */
    lateinit var curr_activity: Activity
    lateinit var mobile:String
    /**
     * Read from the intent and passed unchanged to the OTP screen.
     */
    private lateinit var type:String
    /**
     * Stays 0 when the intent has no "user_id" extra.
     */
    var userid:Long=0
    /**
     * Filled by callCountryList and shared by reference with the spinner adapter.
     */
    internal var arrCountry:ArrayList<Country> = ArrayList()
    /**
     * Stays -1 until the spinner reports a selection.
     */
    internal var selectedPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_change_screen)
        curr_activity=this
        // Extras are read before the network call so the field is prefilled at once.
        getExtra()
        callCountryList()
        getActionDone()
    }

    private fun getExtra(){
        if (intent != null) {
            type = intent.getStringExtra("type")
            userid=intent.getLongExtra("user_id",0)
            mobile = intent.getStringExtra("mobile")
            if (etMobiles!=null){
                etMobiles!!.setText(mobile)
            }else{
                etMobiles!!.setText("")
            }
        }
    }

    /**
     * Checks emptiness before the regex so each case shows its own message, e.g. "" shows
     * phonenorequired, while text that RegExp.isValidPhone rejects shows invalidphoneno.
     */
    private fun mobileValidation(): Boolean {
        var b = false
        val mobile = etMobiles!!.text.toString()
        if (mobile.isNotEmpty()) {
            if (RegExp.isValidPhone(mobile)) {
                b = true
                tv_mobile_error!!.visibility = View.GONE
            } else {
                tv_mobile_error!!.text = getString(R.string.invalidphoneno)
                tv_mobile_error!!.visibility = View.VISIBLE
            }
        } else {
            tv_mobile_error!!.text = getString(R.string.phonenorequired)
            tv_mobile_error!!.visibility = View.VISIBLE
        }
        return b
    }

    private fun callCountryList(){
        val call: Call<String> = APIClient.getClientV2().getCountries(MyAppSession.locale)
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                response?.let { strResponse ->
                    try {
                        // The country array sits two levels deep, under data then data again.
                        val responseObj =JSONObject(strResponse).optJSONObject("data")
                        val arrCountries = responseObj.getJSONArray("data")
                        // The anonymous TypeToken subclass keeps the generic element type for
                        // Gson.
                        val type = object : TypeToken<ArrayList<Country>>() {

                        }.type
                        val countries: ArrayList<Country>? = Gson().fromJson(arrCountries.toString(), type)
                        // The old list is replaced only when Gson returns a non-null list, but the
                        // spinner is rebound either way.
                        if (countries != null) {
                            arrCountry.clear()
                            arrCountry.addAll(countries)
                        }
                        setData()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } ?: Unit
            }
        })
    }

    private fun setData(){
        // The adapter uses the same arrCountry instance that callChangePhoneNo indexes.
        val spinnerAdapter = DialCodeAdapter(this, R.layout.support_simple_spinner_dropdown_item,arrCountry)
        sp_CountryCode.adapter = spinnerAdapter
        sp_CountryCode.onItemSelectedListener = object :AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long
            ) {
                selectedPosition=position
            }
        }
    }

    private fun getActionDone(){
        btn_Submit.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_Submit -> {
                if (mobileValidation()){
                    callChangePhoneNo()
                }
            }
        }
    }

    private fun callChangePhoneNo(){
        // Uses the spinner's last reported index into arrCountry.
        val dialCodeId=arrCountry[selectedPosition].dialCode
        val strMobile =etMobiles!!.text.toString()
        // The dial code goes to the server as a string.
        val call: Call<String> = APIClient.getClientV2().changePhoneNo(MyAppSession.locale,userid,""+dialCodeId,strMobile)
        APIClient.getResponse(call, curr_activity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                response?.let { strResponse ->
                    try {
                        val responseObj =JSONObject(strResponse)
                        val message = responseObj.optString("message")
                        // optLong gives 0 if "id" is absent. A missing "data" object throws inside
                        // the try, so no navigation happens.
                        val userId :Long =  responseObj.optJSONObject("data").optLong("id")
                        val intent= Intent(curr_activity, SignUpOTPActivity::class.java)
                        // The number is sent under the capitalised key "Mobile".
                        intent.putExtra("Mobile", strMobile)
                        intent.putExtra("user_id",userId)
                        // This is the field from the launching intent, not the TypeToken local in
                        // callCountryList.
                        intent.putExtra("type",type)
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } ?: Unit
            }
        })
    }

}
