/*
 * Shows one company passed in by intent, lets the user rate it, and returns the company, with any
 * new rating, to the caller. open() starts it for a result with request code 102. onCreate reads
 * the extras into the views and gallery, builds the banner pager from that gallery, then wires the
 * clicks. Submitting the rating dialog stores the whole stars in rating, sends the rateCompany
 * request and updates the header bar and company at once; the server's reply overwrites both again
 * when it arrives.
 */
package app.wm.chinatravel.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RatingBar

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.fragments.ShippingBannerFragment
import app.wm.chinatravel.modal.Company
import app.wm.chinatravel.modal.PhotoGallery
import app.wm.chinatravel.modal.ShippingBanner
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.AppConstant
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.MyAppSession

import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_company_detail.*
import kotlinx.android.synthetic.main.dialog_rate_now.view.*

import org.json.JSONObject

@Suppress("DEPRECATION", "NAME_SHADOWING")
class CompanyDetailActivity : LocalizeActivity(), View.OnClickListener {

    /**
     * Null until getExtra runs; later code dereferences it with !!, so it assumes the extra was
     * present.
     */
    private var company: Company? = null
    /**
     * The caller's list index, returned unchanged so the caller can tell which row to refresh.
     */
    private var position = 0
    /**
     * Whole stars chosen in the dialog; rateCompany sends this value to the server as a string,
     * e.g. 4 becomes "4".
     */
    private var rating=0
    private var currActivity: Activity = this

    companion object {

        /**
         * The company is read back with getSerializableExtra, so the object put here must come
         * back through that call.
         */
        fun open(currActivity: Activity, company: Company,position:Int) {
            val intent = Intent(currActivity, CompanyDetailActivity::class.java)
            intent.putExtra("company",company)
            intent.putExtra("position",position)
            // request code for the company detail result
            currActivity.startActivityForResult(intent, 102)

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_detail)
        // getExtra must run first because it fills arrGallery, which setUpViewPager reads to build
        // its pages.
        getExtra()
        setUpViewPager()
        setListener()
    }

    private fun getExtra() {
        if(intent!= null)
        {
            // The non-null cast throws if the intent has no company extra.
            company = intent.getSerializableExtra("company") as Company
            position = intent.getIntExtra("position",position)
            // Throws if the company has no gallery list.
            arrGallery.addAll(company?.getGallery()!!)
            tvCompanyTitle.text = company?.getName().toString()
            tvCompanyName.text = company!!.getName()
            // The raw type is shown first; the when below swaps in a localized label only for the
            // four known types, so any other value stays as raw text.
            tvCompanyType.text = company!!.getType()
            Picasso.get()
                .load("http://cdn.example/uploads/countries_images/" + company!!.getCountryImage().toString())
                .resize(120,90)
                .placeholder(R.drawable.country_placeholder)
                .into(ivCountryFlag)
            tvCountryName.text = company!!.getCountryName()
            tvCompanyNumber.text = company!!.getRegistrationNumber()
            tvDescription.text = company!!.getDescription()
            // Kept as a string for the rateCompany request.
            customerCompanyId = company!!.getId().toString()
            ratingBar.rating = company!!.getRating()!!.toFloat()

            when(company!!.getType())
            {
                AppConstant.COMPANY_TYPE_CUSTOM_CLEARANCE ->{
                    tvCompanyType.text = getString(R.string.custom_clearance)
                }
                AppConstant.COMPANY_TYPE_SHIPPING_COMPANY ->{
                    tvCompanyType.text = getString(R.string.shipping_company)
                }
                AppConstant.COMPANY_TYPE_CHINESE_COMPANY ->{
                    tvCompanyType.text = getString(R.string.chinese_company)
                }
                AppConstant.COMPANY_TYPE_TOURIST_OFFICE ->{
                    tvCompanyType.text = getString(R.string.tourist_office)
                }
            }

        }
    }

    private fun setListener() {
        tvRateCompany.setOnClickListener(this)
        ivBtnBack.setOnClickListener(this)
    }

    private fun setUpViewPager() {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        // Pages are numbered from 1: three photos are created with indexes 1, 2 and 3.
        var i = 0
        for (photoGallery in arrGallery) {
            i++
            adapter.addFragment(ShippingBannerFragment.create(photoGallery, i), "")
        }
        vpBanner.adapter = adapter
    }

    override fun onClick(view: View?) {
        when(view!!.id)
        {
            ivBtnBack.id->{
                onBackPressed()
            }
            tvRateCompany.id->{
                rateCompanyDialog()
            }


        }
    }

    override fun onBackPressed() {
        // Back press sends the company, with any rating set in this screen, and its position back
        // with RESULT_OK.
        val intent = Intent()
        intent.putExtra("company", company)
        intent.putExtra("position", position)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun rateCompany() {

        val call = APIClient.getClientV3().rateCompany(MyAppSession.locale, MyAppSession.deviceId, MyAppSession.deviceType,
            customerCompanyId,rating.toString())

        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {

                // A null response leaves the bar and company as they were.
                if(response!=null){
                    val jObject = JSONObject(response)
                    jObject.getString("message")
                    val jData = jObject.getJSONObject("data")
                    // The server answers with the company's recomputed rating.
                    ratingBar.rating = jData.getString("rating").toFloat()
                    // toInt drops the fraction: a returned "3.5" shows 3.5 stars but stores 3.
                    company?.setRating(ratingBar.rating.toInt())
                }
            }
        })
    }

    var noOfPhotos = 1
    var type = ""
    private val arrBanner = ArrayList<ShippingBanner>()
    /**
     * Filled once in getExtra; setUpViewPager makes one pager page per entry.
     */
    private val arrGallery = ArrayList<PhotoGallery>()
    private var customerCompanyId = ""
    /**
     * The last rating reported by the dialog's change listener, as a float string; it stays empty
     * until that listener fires.
     */
    private var ratings = ""

    @SuppressLint("ResourceType")
    private fun rateCompanyDialog() {
        val builder = android.app.AlertDialog.Builder(currActivity)
        val inflater = currActivity.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_rate_now, null)
        builder.setView(dialogView)
        builder.setCancelable(true)

        val dialog = builder.show()
        // The dialog starts at the company's current rating. This happens before the change
        // listener is attached, so it does not set ratings.
        dialogView.ratingBar.rating = company!!.getRating()!!.toFloat()
        dialogView.llBlank.setOnClickListener {
            dialog.dismiss()
        }
        dialogView.tvSubmit.setOnClickListener {
            // Whole stars go to the server, but the header uses the unrounded value. Choosing 3.5
            // sends "3", shows 3.5 and stores 3 on the company.
            rating = dialogView.ratingBar.rating.toInt()
            rateCompany()
            // ratings stays empty when the stars were not touched
            ratingBar.rating = ratings.toFloatOrNull() ?: dialogView.ratingBar.rating
            company?.setRating(ratingBar.rating.toInt())
            dialog.dismiss()


        }
        // Once attached, this listener records every later change of the dialog's bar as a string.
        dialogView.ratingBar.onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener {
            override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
                ratings = rating.toString()


            }

        }
        // After the dialog is shown, its window is stretched to fill the screen, placed at the
        // bottom and given a transparent background, so the layout draws its own look.
        dialog.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.show()


    }

}
