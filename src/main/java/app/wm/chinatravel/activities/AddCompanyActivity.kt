/*
 * Collects a company's details in views and fields and picks images through the gallery and then
 * the cropper. On submit it uploads the logo and then each gallery photo one at a time, and calls
 * createCompany with the returned names. The type and country lists open in a dialog built by
 * showList, and selectCompany or selectCountry stores the choice and closes it. Countries come
 * from preferences, or from the server when none are stored. pickFor carries which button started
 * a pick across the two activity results.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterDialCode
import app.wm.chinatravel.adapters.CompanyTypeAdapter
import app.wm.chinatravel.modal.AwsCdnModel
import app.wm.chinatravel.modal.CompanyType
import app.wm.chinatravel.modal.Country
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.AWSResponseListener
import app.wm.chinatravel.netutils.AppConstant
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.netutils.UploadAWSFile
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage

import kotlinx.android.synthetic.main.activity_add_company.*

import org.json.JSONObject

import java.io.File

/**
 * Registers the user's company (Home menu "Add your company"): type, name, country, registration
 * number, description, a logo and gallery photos, uploaded to S3 before `create/company` is sent.
 */
class AddCompanyActivity : LocalizeActivity(), View.OnClickListener {

    private val currActivity: Activity = this
    /**
     * Holds the list dialog from showList so that selectCompany and selectCountry can close it.
     * Each new list replaces the reference.
     */
    private var dialog: Dialog? = null
    private var companyType: CompanyType? = null
    private var country: Country? = null
    private var countries = ArrayList<Country>()
    /**
     * Required by isValid and uploaded first, so its S3 name becomes names[0].
     */
    private var logoFile: File? = null
    /**
     * Optional photos in the order they were cropped, which is also their upload order and their
     * gallery[i] index.
     */
    private val galleryFiles = ArrayList<File>()
    /**
     * The cropper's result arrives under its own request code and loses which button started the
     * pick, so the choice is kept here.
     */
    private var pickFor = 0

    companion object {
        const val REQUEST_LOGO = 301
        const val REQUEST_GALLERY = 302

        fun open(currActivity: Activity) {
            currActivity.startActivity(Intent(currActivity, AddCompanyActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_company)
        for (v in listOf(ivBtnBack, tvSelectType, tvSelectCountry, ivLogo, llAddPhoto, tvSubmit)) v.setOnClickListener(this)
        // Uses the stored countries and only calls the server when that list is missing or empty.
        countries = MyAppPreferences.getInstance(currActivity).countries ?: ArrayList()
        if (countries.isEmpty()) getCountries()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivBtnBack -> onBackPressed()
            // The type dialog offers exactly these four constants, and typeName turns the chosen
            // one into its label.
            R.id.tvSelectType -> showList(CompanyTypeAdapter(currActivity, arrayListOf(
                CompanyType(AppConstant.COMPANY_TYPE_TOURIST_OFFICE), CompanyType(AppConstant.COMPANY_TYPE_CUSTOM_CLEARANCE),
                CompanyType(AppConstant.COMPANY_TYPE_SHIPPING_COMPANY), CompanyType(AppConstant.COMPANY_TYPE_CHINESE_COMPANY))))
            // The adapter gets the countries list as it is at tap time, so a list still being
            // fetched by getCountries may be empty.
            R.id.tvSelectCountry -> showList(AdapterDialCode(currActivity, countries))
            R.id.ivLogo -> pickImage(REQUEST_LOGO)
            R.id.llAddPhoto -> pickImage(REQUEST_GALLERY)
            R.id.tvSubmit -> if (isValid()) uploadFiles(ArrayList<String>())
        }
    }

    /**
     * Builds a plain vertical list inside an AlertDialog. The adapter's rows decide what is
     * chosen.
     */
    private fun showList(adapter: RecyclerView.Adapter<*>) {
        val recyclerView = RecyclerView(currActivity)
        recyclerView.layoutManager = LinearLayoutManager(currActivity)
        recyclerView.adapter = adapter
        dialog = AlertDialog.Builder(currActivity).setView(recyclerView).show()
    }

    /**
     * Stores the type, shows its label and closes the open list dialog, if there is one.
     */
    fun selectCompany(type: CompanyType) {
        companyType = type
        tvSelectType.text = typeName(type.type)
        dialog?.dismiss()
    }

    /**
     * Stores the whole Country, whose id is sent by createCompany, and shows its name.
     */
    fun selectCountry(country: Country) {
        this.country = country
        tvSelectCountry.text = country.name
        dialog?.dismiss()
    }

    /**
     * Any value other than the three listed maps to the tourist office label.
     */
    private fun typeName(type: String): String = getString(when (type) {
        AppConstant.COMPANY_TYPE_CUSTOM_CLEARANCE -> R.string.custom_clearance
        AppConstant.COMPANY_TYPE_SHIPPING_COMPANY -> R.string.shipping_company
        AppConstant.COMPANY_TYPE_CHINESE_COMPANY -> R.string.chinese_company
        else -> R.string.tourist_office
    })

    private fun getCountries() {
        val call = APIClient.getClientV2().getCountries(MyAppSession.getLocale())
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        // The array sits at data.data. A missing key or bad JSON is caught below
                        // and leaves the list as it was.
                        val array = JSONObject(response).getJSONObject("data").getJSONArray("data")
                        val list = Gson().fromJson<ArrayList<Country>>(array.toString(), object : TypeToken<ArrayList<Country>>() {}.type)
                        // Stores the fetched list so later openings skip the request, then refills
                        // the same list object in place.
                        MyAppPreferences.getInstance(currActivity).saveCountries(list)
                        countries.clear()
                        countries.addAll(list)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun pickImage(requestCode: Int) {
        // Set before the picker opens, because onActivityResult reads it only after the cropper
        // returns.
        pickFor = requestCode
        try {
            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** A picked photo goes through the cropper; the cropped file is the logo or one more gallery photo. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK || data?.data == null) return
        if (requestCode == REQUEST_LOGO || requestCode == REQUEST_GALLERY) {
            // Both pick requests go to the cropper with no padding around the initial crop window.
            // Only its result decides between logo and gallery.
            CropImage.activity(data.data!!).setInitialCropWindowPaddingRatio(0F).start(currActivity)
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The cropped image is used from its file path, and that file is what the upload
            // sends.
            val file = File(CropImage.getActivityResult(data).uri.path!!)
            if (pickFor == REQUEST_LOGO) {
                logoFile = file
                // A new logo replaces the old one in logoFile and in the preview. Earlier gallery
                // photos stay.
                Picasso.get().load(file).resize(256, 256).placeholder(R.drawable.company_logo).into(ivLogo)
            } else {
                galleryFiles.add(file)
                val thumb = ImageView(currActivity)
                // Each thumbnail takes the width of the add-photo view and the full height of the
                // row.
                thumb.layoutParams = LinearLayout.LayoutParams(llAddPhoto.layoutParams.width, LinearLayout.LayoutParams.MATCH_PARENT)
                Picasso.get().load(file).resize(160, 160).centerCrop().placeholder(R.drawable.default_listing).into(thumb)
                // Inserting at childCount - 1 puts the new thumbnail before the last child of
                // llGallery, so that child stays last.
                llGallery.addView(thumb, llGallery.childCount - 1)
            }
        }
    }

    private fun isValid(): Boolean {
        // Type, country, logo and the three text fields are required, and gallery photos are not.
        // Blank text fails as well as empty text.
        val valid = companyType != null && country != null && logoFile != null &&
                etCompanyName.text.toString().isNotBlank() && etRegistrationNumber.text.toString().isNotBlank() && etDescription.text.toString().isNotBlank()
        tvError.visibility = if (valid) View.GONE else View.VISIBLE
        return valid
    }

    /** Uploads the logo, then each gallery photo, one after another; names holds the S3 names so far. */
    private fun uploadFiles(names: ArrayList<String>) {
        // With 2 gallery photos: size 0 uploads the logo, 1 uploads galleryFiles[0], 2 uploads
        // galleryFiles[1], and at 3 every file is done.
        if (names.size == galleryFiles.size + 1) {
            createCompany(names)
            return
        }
        // Each upload step shows its own progress dialog and hides it whether the step succeeds or
        // fails.
        val progress = AppUtils.showProgress(currActivity)
        // names.size - 1 skips the logo's slot, so the second name belongs to galleryFiles[0].
        val file = if (names.isEmpty()) logoFile!! else galleryFiles[names.size - 1]
        UploadAWSFile.getAwsCdnDetails(currActivity, object : AWSResponseListener {
            override fun onResponse(data: Any?) {
                // Without CDN details the chain stops here. A later submit starts again from the
                // logo with an empty list.
                if (data == null) {
                    AppUtils.hideProgress(progress)
                    return
                }
                UploadAWSFile.uploadFile(currActivity, file, 0, data as AwsCdnModel, object : AWSResponseListener {
                    override fun onResponse(data: Any?) {
                        AppUtils.hideProgress(progress)
                        if (data != null) {
                            // The upload returns the stored name. The recursive call then uploads
                            // the next file or submits.
                            names.add(data as String)
                            uploadFiles(names)
                        }
                    }
                })
            }
        })
    }

    private fun createCompany(names: ArrayList<String>) {
        val gallery = HashMap<String, String>()
        // names[1..] become gallery[0], gallery[1] and so on. With no photos the map is empty.
        for (i in 1 until names.size) gallery["gallery[" + (i - 1) + "]"] = names[i]
        // The type and country are not null here because isValid checked them before any upload
        // began.
        val call = APIClient.getClientV3().createCompany(MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType(),
            companyType!!.type, etCompanyName.text.toString().trim(), country!!.id, etRegistrationNumber.text.toString().trim(),
            etDescription.text.toString().trim(), names[0], 0, gallery)
        // The screen closes only when a response arrives. With no response the user stays here
        // with the form intact.
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    AppUtils.showToast(currActivity, JSONObject(response).optString("message"), true)
                    finish()
                }
            }
        })
    }
}
