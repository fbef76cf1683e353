/*
 * Runs a profile setup screen that gathers a name, email, nationality, regional language and an
 * optional photo, then posts them and opens the category screen. Countries come from the
 * preferences cache or, failing that, from the API. Languages come from a bundled JSON asset. A
 * photo goes from the picker to the camera or gallery, then through the crop screen, and ends as
 * `file`. On continue, a set `file` is uploaded first and the returned string becomes
 * `profileImage` before `callUpdateProfile` runs. One `dialog` field is shared by the country and
 * language pickers, and `selectCountry` and `setMyLanguage` close it.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterDialCode
import app.wm.chinatravel.adapters.AdapterLanguageCode
import app.wm.chinatravel.modal.AwsCdnModel
import app.wm.chinatravel.modal.Country
import app.wm.chinatravel.modal.language
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.AWSResponseListener
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.netutils.UploadAWSFile
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.PermissionUtility
import app.wm.chinatravel.utils.RegExp

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_setup_profile.*
import kotlinx.android.synthetic.main.dialog_dial_code.view.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * Acts as the click listener for every tappable view, so `onClick` sorts taps by view id.
 */
class SetupProfileActivity : LocalizeActivity(), View.OnClickListener {
    /**
     * `strName` and `strEmail` are assigned only in `signUpValidation`; `callUpdateProfile` reads
     * them, so it must run after validation, which `onClick` guarantees.
     */
    private lateinit var strName: String
    private lateinit var strEmail: String
    /**
     * Stays empty unless an upload returns a string, and is sent as it stands when no photo was
     * chosen.
     */
    internal var profileImage = ""
    /**
     * Set only after a successful crop; a non-null value sends continue through the upload path.
     */
    internal var file: File? = null
    private var countries = ArrayList<Country>()
    internal val curr_activity: Activity = this
    /**
     * Request codes that `onActivityResult` uses to tell camera results from gallery results; the
     * crop result is matched by a separate literal.
     */
    private var REQUEST_CAMERA = 433
    private var RESULT_LOAD = 423
    /**
     * Empty means no country chosen yet, and validation rejects that.
     */
    private var nationality = ""
    /**
     * Holds whichever picker dialog (country or language) was opened last.
     */
    private var dialog: AlertDialog? = null
    private var langList = ArrayList<language>()
    /**
     * Null until `setMyLanguage` runs; validation blocks continue while it is null, which is what
     * the `!!` uses in `callUpdateProfile` rely on.
     */
    private var myLanguage: language? = null

    /**
     * Written by `takePicture` and read back for the crop step, so it is saved and restored in
     * case the activity is recreated while the camera app is in front.
     */
    private lateinit var uri: Uri// Profile Picture Uri

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_profile)
        setListener()
        // Restores the camera target before any activity result can be delivered, because
        // `onActivityResult` runs after `onCreate`.
        savedInstanceState?.getParcelable<Uri>("camera_uri")?.let { uri = it }

        // A cached country list avoids the network call; `getCountries` fills this cache on
        // success.
        if (MyAppPreferences.getInstance(curr_activity).countries != null) {
            this.countries = MyAppPreferences.getInstance(curr_activity).countries!!
            setCountries()
        } else
            getCountries()

        getLang()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::uri.isInitialized)
            outState.putParcelable("camera_uri", uri)
    }

    /**
     * Replaces `langList` with the entries parsed from the `language.json` asset.
     */
    private fun getLang() {

        val langType = object : TypeToken<ArrayList<language>>() {

        }.type

        val list = Gson().fromJson<ArrayList<language>>(loadJSONFromAssets(), langType)

        langList.clear()
        langList.addAll(list)
    }

    private fun setListener() {
        tv_btn_continue.setOnClickListener(this)
        llSkip.setOnClickListener(this)
        llNationality.setOnClickListener(this)
        ivCamera.setOnClickListener(this)
        llMyLang.setOnClickListener(this)
    }

    /**
     * Reads the whole asset into a buffer sized by `available()` and decodes it as UTF-8; returns
     * null if opening or reading throws `IOException`.
     */
    fun loadJSONFromAssets(): String? {
        return try {
            val stream = curr_activity.assets.open("language.json")
            val length = stream.available()
            val buffer = ByteArray(length)
            stream.read(buffer)
            stream.close()
            String(buffer, Charsets.UTF_8)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }

    }

    override fun onClick(view: View) {
        when (view.id) {
            // Validation must pass first. With a photo, the upload chain ends in
            // `callUpdateProfile`; without one, it is called directly.
            R.id.tv_btn_continue -> if (signUpValidation()) {
                if (file != null) {
                    setFileToUpload()
                } else
                    callUpdateProfile()
            }

            R.id.llNationality -> setCountry()

            // The permission check gates the whole picker, including the gallery choice, and the
            // picker opens only when the check returns true.
            R.id.ivCamera -> if (PermissionUtility.checkCameraPermission(curr_activity, 1, null)) {
                choosePicker()
            }

            R.id.llSkip -> ChooseCategoryActivity.open(curr_activity)

            R.id.llMyLang -> dialogMyLanguage()
        }
    }

    /**
     * Two chained callbacks: fetch the CDN details, then upload `file` with them. The progress
     * dialog is hidden if the details are null or once the upload answers. A null upload result
     * leaves the user on this screen without calling the profile update.
     */
    private fun setFileToUpload() {
        val dialog: Dialog = AppUtils.showProgress(curr_activity)

        UploadAWSFile.getAwsCdnDetails(curr_activity, object : AWSResponseListener {
            override fun onResponse(data: Any?) {
                if (data != null) {
                    UploadAWSFile.uploadFile(curr_activity, this@SetupProfileActivity.file!!, 0, data as AwsCdnModel, object : AWSResponseListener {
                        override fun onResponse(data: Any?) {
                            AppUtils.hideProgress(dialog)
                            if (data != null) {
                                profileImage = data as String

                                callUpdateProfile()
                            }
                        }
                    })
                } else {
                    AppUtils.hideProgress(dialog)
                }
            }
        })
    }

    private fun choosePicker() {
        val builder = AlertDialog.Builder(curr_activity)
        val adapter = ArrayAdapter<String>(curr_activity, android.R.layout.simple_spinner_dropdown_item)
        adapter.add(getString(R.string.camera))
        adapter.add(getString(R.string.gallery))
        // Index 0 is the first item added (camera); any other index opens the gallery.
        builder.setAdapter(adapter) { di, i ->
            if (i == 0)
                takePicture("1")
            else
                galleryIntent()
            di.dismiss()
        }
        builder.show()
    }

    private fun takePicture(image_number: String) {
        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val outputMediaFile = this.getOutputMediaFile()
            uri = Uri.fromFile(outputMediaFile)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(curr_activity, curr_activity.applicationContext.packageName + ".provider", outputMediaFile!!)
            } else {
                uri = Uri.fromFile(outputMediaFile)
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // The second line ORs in write access after the first sets read, so the camera app
            // gets both permissions on the URI.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.flags = intent.flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            startActivityForResult(intent, REQUEST_CAMERA)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun galleryIntent() {
        try {

            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), RESULT_LOAD)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns null when the public Pictures subfolder cannot be created; `takePicture` then fails
     * on `!!` and its catch logs the error, so no camera opens.
     */
    private fun getOutputMediaFile(): File? {
        val mediaStorageDir = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.app_name))
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs())
                return null
        }

        // The timestamp has seconds resolution, so two captures within the same second would share
        // a name.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        return File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
    }

    /**
     * Expects the countries array under `data.data`. On success the list is cached, stored and
     * applied; on a parse failure the error is logged and `countries` keeps its old contents.
     */
    private fun getCountries() {
        val profileCall = APIClient.getClientV2().getCountries(MyAppSession.locale)
        APIClient.getResponse(profileCall, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val countryArray = JSONObject(response).optJSONObject("data").getJSONArray("data")
                        val countryType = object : TypeToken<ArrayList<Country>>() {

                        }.type
                        val datesList = Gson().fromJson<ArrayList<Country>>(countryArray.toString(), countryType)
                        MyAppPreferences.getInstance(curr_activity).saveCountries(datesList)
                        countries = datesList
                        setCountries()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * The dial-code pass sets a default. The ISO pass runs second and overwrites it, so a country
     * matching the session ISO (case-insensitive) wins. If several countries match, the last one
     * in list order stays selected.
     */
    private fun setCountries() {
        for (country in countries.filter { it.dialCode == 966 }) {
            selectCountry(country)
        }
        for (country in countries.filter { it.isoCode.equals(MyAppSession.iso, true) }) {
            selectCountry(country)
        }
    }

    /**
     * Also called from `setCountries` when no dialog is open, hence the null and `isShowing`
     * checks before dismissing.
     */
    fun selectCountry(country: Country) {
        if (dialog != null) {
            if (dialog!!.isShowing)
                dialog?.dismiss()
        }

        nationality = country.nationality
        tvNationality.text = nationality
    }


    /**
     * Opens a full-screen dialog with a transparent background that lists `countries` through
     * `AdapterDialCode`, and stores it in `dialog` so `selectCountry` can close it.
     */
    private fun setCountry() {
        val builder = AlertDialog.Builder(curr_activity)
        val view = layoutInflater.inflate(R.layout.dialog_dial_code, null, false)
        builder.setView(view)
        dialog = builder.create()
        dialog?.show()
        view.rvDialog.layoutManager = LinearLayoutManager(curr_activity)
        val adapterCountry = AdapterDialCode(curr_activity, countries)
        view.rvDialog.adapter = adapterCountry
        val window = dialog?.window
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    internal fun callUpdateProfile() {

        // `myLanguage` is non-null after validation, but a null `code` would still throw here.
        val profileCall = APIClient.getClientV3().setupProfile(MyAppSession.locale, nationality, myLanguage?.code!!, profileImage, strName, strEmail, MyAppSession.deviceId, MyAppSession.deviceType)
        APIClient.getResponse(profileCall, curr_activity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                try {
                    val jsonResponse = JSONObject(response).optString("message")
                    // Copies the same values that were sent into the stored user record. If
                    // `userDetails` is null, the `!!` throws into the catch and navigation is
                    // skipped.
                    val userData = MyAppPreferences.getInstance(curr_activity).userDetails
                    userData!!.name = strName
                    userData.email = strEmail
                    userData.nationality = nationality
                    userData.profileImage = profileImage
                    userData.regional_language = myLanguage!!.code
                    MyAppPreferences.getInstance(curr_activity).saveUserDetails(userData)

                    ChooseCategoryActivity.open(curr_activity)

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
    }

    //---------------Sign-Up Validation Code Starts---------------

    private fun signUpValidation(): Boolean {
        // Every check runs without returning early, so all error labels update in one pass.
        var status = true
        strName = etName.text.toString()
        strEmail = etEmail.text.toString()

        if (nationality == "") {
            status = false
            tvNationality_error.text = getString(R.string.natinality_error)
            tvNationality_error.visibility = View.VISIBLE
        } else
            tvNationality_error.visibility = View.GONE

        if (myLanguage == null) {
            status = false
            tvLang_error.text = getString(R.string.lang_error)
            tvLang_error.visibility = View.VISIBLE
        } else
            tvLang_error.visibility = View.GONE

        if (RegExp.chkEmpty(strName)) {
            tvUsername_error.text = getString(R.string.nameerror)
            tvUsername_error.visibility = View.VISIBLE
            status = false
        } else if (RegExp.isValidNAME(strName))
            tvUsername_error.visibility = View.GONE
        else if (MyAppSession.locale == "en") {
            tvUsername_error.text = getString(R.string.invalidfirstname)
            tvUsername_error.visibility = View.VISIBLE
            status = false
        }


        if (RegExp.chkEmpty(strEmail)) {
            tv_useremail_error.text = getString(R.string.usererrormsg)
            tv_useremail_error.visibility = View.VISIBLE
            status = false
        } else if (!RegExp.isValidEmail(strEmail)) {
            tv_useremail_error.text = getString(R.string.invalidemail)
            tv_useremail_error.visibility = View.VISIBLE
            status = false
        } else
            tv_useremail_error.visibility = View.GONE

        return status
    }

    //---------------Sign-Up Validation Code Ends---------------

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RESULT_LOAD) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null)
                    // The gallery's content URI goes straight to the crop screen; a padding ratio
                    // of 0 starts the crop window over the whole image.
                    CropImage.activity(data.data!!)
                            .setInitialCropWindowPaddingRatio(0F)
                            .start(this@SetupProfileActivity.curr_activity)
            }
        } else if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera wrote its output to `uri`, so that same URI is what gets cropped.
                CropImage.activity(this.uri)
                        .setInitialCropWindowPaddingRatio(0F)
                        .start(this@SetupProfileActivity.curr_activity)
            }
        } else if (requestCode == 203) {

            val result = CropImage.getActivityResult(data)

            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                // The cropped output is addressed by its URI path, which becomes the local file to
                // upload.
                val filePath = resultUri.path

                file = File(filePath)

                if (file != null) {
                    val mediaType: MediaType? = MediaType.parse("image/*")
                    val requestBody: RequestBody = RequestBody.create(mediaType, file!!)
                    val cover = MultipartBody.Part.createFormData("profile_image", file!!.name, requestBody)

                    // Shows the file at once, then Picasso reloads it resized to 512x512 with a
                    // placeholder while it loads.
                    iv_profile_pic.setImageURI(Uri.fromFile(file))

                    Picasso.get().load(file!!).resize(512, 512).placeholder(R.drawable.default_listing).into(iv_profile_pic)

                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.error
            }
        }
    }

    /**
     * Uses the same layout as the country dialog but lists `langList` through
     * `AdapterLanguageCode`.
     */
    private fun dialogMyLanguage() {
        val builder = AlertDialog.Builder(curr_activity)
        val view = layoutInflater.inflate(R.layout.dialog_dial_code, null, false)
        builder.setView(view)
        dialog = builder.create()
        dialog?.show()
        view.rvDialog.layoutManager = LinearLayoutManager(curr_activity)
        val adapterCountry = AdapterLanguageCode(curr_activity, langList)
        view.rvDialog.adapter = adapterCountry
        val window = dialog?.window
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Stores the choice, shows its name and closes the dialog; `dialog!!` assumes the language
     * dialog was opened first.
     */
    fun setMyLanguage(currentLanguage: language) {
        this.myLanguage = currentLanguage
        tvMyLanguage.text = myLanguage!!.lang
        dialog!!.dismiss()
    }

}
