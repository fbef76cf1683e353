/*
 * Builds a new group from a list of contacts passed in by the caller. The user names it and can
 * pick a camera or gallery picture, which is cropped and previewed. On Create, a chosen picture is
 * uploaded first through UploadAWSFile, in two steps, and the returned name is then sent with the
 * participants to the server. The Activity shares state across these steps: uri carries the camera
 * output into onActivityResult, file decides whether an upload happens, awsImageName feeds
 * createGroup, and groupModel decides which result onBackPressed hands back to the caller.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ArrayAdapter

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterContacts
import app.wm.chinatravel.database.entities.UserContacts
import app.wm.chinatravel.modal.AwsCdnModel
import app.wm.chinatravel.modal.Group
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.AWSResponseListener
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.netutils.UploadAWSFile
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.PermissionUtility

import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_create_group.*

import org.json.JSONObject

import retrofit2.Call

class CreateGroupActivity : LocalizeActivity(), View.OnClickListener {

    val currActivity: Activity = this
    private lateinit var friendList: ArrayList<UserContacts>
    /**
     * The request codes are distinct so that onActivityResult and onRequestPermissionsResult can
     * tell the returning flows apart.
     */
    private val PERMISSION_REQUEST_CAMERA: Int = 101
    private val REQUEST_CAMERA: Int = 102
    private val RESULT_LOAD: Int = 103
    /**
     * This is the location the camera app writes into. It is saved and restored across recreation
     * because the Activity may be destroyed while the camera app is in front.
     */
    private lateinit var uri: Uri
    private lateinit var groupName: String
    /**
     * This stays empty when no picture is chosen, and is otherwise set from the upload result
     * before createGroup runs.
     */
    var awsImageName = ""
    /**
     * This is set only after a successful crop, and a non-null value sends Create through the
     * upload path.
     */
    var file: File? = null
    private lateinit var adapter: AdapterContacts
    /**
     * This stays null until a server response is parsed, and onBackPressed uses it to choose the
     * result code.
     */
    private var groupModel: Group? = null

    companion object {
        /**
         * The list travels as a Serializable extra under request code 101, and the caller later
         * receives result 201 or 202 from onBackPressed.
         */
        fun open(currActivity: Activity, friendList: ArrayList<UserContacts>) {
            val intent = Intent(currActivity, CreateGroupActivity::class.java)
            intent.putExtra("friendList", friendList as Serializable)
            currActivity.startActivityForResult(intent, 101)
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The isInitialized guard is needed because reading an unset lateinit property throws, and
        // uri is set only once the camera has been used.
        if (::uri.isInitialized) outState.putParcelable("cameraUri", uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // uri is restored before any camera result can arrive, because the REQUEST_CAMERA branch
        // of onActivityResult reads it.
        savedInstanceState?.getParcelable<Uri>("cameraUri")?.let { uri = it }
        setContentView(R.layout.activity_create_group)
        friendList = intent.getSerializableExtra("friendList") as ArrayList<UserContacts>
        val user_id = friendList[0].userId

        setActions()
    }

    private fun setActions() {
        ivBack.setOnClickListener(this)
        ivGroupImage.setOnClickListener(this)
        btnCreate.setOnClickListener(this)
        rvParticipant.layoutManager = LinearLayoutManager(currActivity)
        adapter = AdapterContacts(currActivity, friendList)
        rvParticipant.adapter = adapter
    }

    override fun onClick(view: View) {
        when (view.id) {
            ivBack.id -> {
                onBackPressed()
            }
            btnCreate.id -> {
                // The name is trimmed, so input of only spaces counts as blank and shows the field
                // error.
                groupName = etGroupName.text.toString().trim()
                if (groupName.isBlank()) {
                    etGroupName.error = getString(R.string.group_name_error)
                } else if (friendList.isEmpty()) {
                    AppUtils.showToast(
                        currActivity,
                        getString(R.string.participant_error),
                        true
                    )
                } else if (file != null) {
                    // When a picture is set, createGroup runs only after the upload callback
                    // returns a name.
                    setFileToUpload()
                } else {
                    createGroup()
                }
            }
            ivGroupImage.id -> {
                selectImage()
            }
        }
    }

    private fun selectImage() {
        if (PermissionUtility.checkCameraPermission(currActivity, PERMISSION_REQUEST_CAMERA, null)) {
            choosePicker()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // After the grant, selectImage runs again, now passes the permission check and opens the
        // picker.
        if (requestCode == PERMISSION_REQUEST_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            selectImage()
        }
    }

    private fun choosePicker() {
        val builder = AlertDialog.Builder(currActivity)
        val arrayAdapter = ArrayAdapter<String>(
            currActivity, android.R.layout.simple_spinner_dropdown_item
        )
        arrayAdapter.add(getString(R.string.camera))
        arrayAdapter.add(getString(R.string.gallery))
        // which is the row index in the order the rows were added, so 0 is camera and any other
        // row is gallery.
        builder.setAdapter(arrayAdapter, DialogInterface.OnClickListener { dialog, which ->
            if (which == 0) {
                takePicture()
            } else {
                galleryIntent()
            }
            dialog.dismiss()
        })
        builder.show()
    }

    private fun takePicture() {
        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val outFile = getOutputMediaFile()
            this.uri = Uri.fromFile(outFile)
            if (Build.VERSION.SDK_INT >= 24) {
                this.uri = FileProvider.getUriForFile(
                    currActivity,
                    currActivity.applicationContext.packageName + ".provider",
                    outFile!!
                )
            } else {
                this.uri = Uri.fromFile(outFile)
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // Assigning flags replaces any flags already set, and addFlags then adds write access
            // so the camera app can write to the URI.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, REQUEST_CAMERA)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun galleryIntent() {
        try {
            val i = Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            startActivityForResult(i, RESULT_LOAD)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getOutputMediaFile(): File? {
        val mediaStorageDir = File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            ), getString(R.string.app_name)
        )
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                // null is returned when the Pictures subfolder cannot be created, and takePicture
                // then ends in its catch.
                return null
            }
        }
        // The file name comes from the current time to the second, in the form
        // IMG_yyyyMMdd_HHmmss.jpg.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        return File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Gallery and camera results both go to the cropper with zero padding, so the crop window
        // starts over the whole image. The cropped image returns under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        if (requestCode == RESULT_LOAD) {
            if (resultCode == Activity.RESULT_OK && null != data) {
                val selectedImage = data.data!!
                CropImage.activity(selectedImage)
                    .setInitialCropWindowPaddingRatio(0f)
                    .start(currActivity)
            }
        } else if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                CropImage.activity(this.uri)
                    .setInitialCropWindowPaddingRatio(0f)
                    .start(currActivity)
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                // The cropped file is kept for upload, and only the preview is resized to 512x512.
                file = File(resultUri.path!!)
                Picasso.get()
                    .load(file!!)
                    .resize(512, 512)
                    .placeholder(R.drawable.create_group)
                    .into(ivGroupImage)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
            }
        }
    }

    private fun setFileToUpload() {
        val dialog = AppUtils.showProgress(currActivity)
        // The first call fetches CDN details and the second uploads the file with them. The
        // progress dialog is hidden on every ending path, and a null at either step ends without
        // creating the group.
        UploadAWSFile.getAwsCdnDetails(currActivity, object : AWSResponseListener {
            override fun onResponse(data: Any?) {
                if (data != null) {
                    val awsCdnModel = data as AwsCdnModel
                    UploadAWSFile.uploadFile(
                        currActivity,
                        file!!,
                        0,
                        awsCdnModel,
                        object : AWSResponseListener {
                            override fun onResponse(data: Any?) {
                                AppUtils.hideProgress(dialog)
                                if (data != null) {
                                    awsImageName = data as String
                                    createGroup()
                                }
                            }
                        })
                } else {
                    AppUtils.hideProgress(dialog)
                }
            }
        })
    }

    fun createGroup() {
        // Each contact becomes one indexed form field. For example, an unregistered contact at
        // index 2 with id 57 gives "participants[2][user_invitation_id]" = 57, while registered
        // contacts use "[user_id]" with their registeredUserId.
        val map = HashMap<String, Long>()
        for (item in friendList) {
            // A registeredUserId of 0 marks a contact who is only invited, so their invitation id
            // is sent instead.
            if (item.registeredUserId == 0.toLong()) {
                map["participants[" + "${friendList.indexOf(item)}" + "][user_invitation_id]"] =
                    item.id
            } else {
                map["participants[" + "${friendList.indexOf(item)}" + "][user_id]"] =
                    item.registeredUserId
            }
        }

        val call: Call<String> = APIClient.getClientV2().createGroup(
            MyAppSession.getLocale(),
            groupName,
            awsImageName,
            map
        )
        // On a response, the "data" object is parsed into a Group and the screen closes with it. A
        // parse failure is only printed, and the Activity stays open with groupModel unchanged.
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val resObj = JSONObject(response.toString())
                        val data = resObj.optJSONObject("data")
                        val strBuilder = data.toString()
                        groupModel = Gson().fromJson(strBuilder, Group::class.java)
                        onBackPressed()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    override fun onBackPressed() {
        val intent = Intent()
        // The result is 201 with the unchanged friend list when no group was created, and 202 with
        // the new Group when one was.
        if (groupModel == null) {
            intent.putExtra("friendList", friendList as Serializable)
            setResult(101 + 100, intent)
        } else {
            intent.putExtra("groupModel", groupModel as Serializable)
            setResult(101 + 101, intent)
        }
        super.onBackPressed()
    }
}
