/*
 * Shows one chat group's details and its participant list, and lets the user rename the group,
 * change its image, leave it or delete its history. On creation the activity fetches the group
 * over REST. Only after that succeeds does it load participants page by page, because the user's
 * own row needs the group's participant id. Edits, leaving and deleting are sent as socket.io
 * events and applied to the shared `model` and `participantsList` only when the server's ack
 * carries a second argument. Socket listeners registered in onCreate keep both in step with
 * changes made by others and are removed in onDestroy. A new image goes through camera or gallery,
 * then cropping, then an AWS upload, and finally a socket event.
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
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ArrayAdapter

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterFriends
import app.wm.chinatravel.database.AppDatabase
import app.wm.chinatravel.database.entities.Friends
import app.wm.chinatravel.modal.AwsCdnModel
import app.wm.chinatravel.modal.Group
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.AWSResponseListener
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.netutils.UploadAWSFile
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.PermissionUtility

import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Ack
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import kotlinx.android.synthetic.main.activity_group_detail.*

import org.json.JSONObject

/**
 * Implements View.OnClickListener for the header controls and SwipeRefreshLayout.OnRefreshListener
 * so a pull-to-refresh reloads participants from page 1.
 */
class GroupDetailActivity : LocalizeActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Kept as an explicit Activity reference so anonymous listeners and socket callbacks can use
     * it as a context without qualifying `this`.
     */
    val currActivity: Activity = this
    /**
     * Filled from the intent in onCreate; it defaults to 0 when the caller passed none, and every
     * request and socket payload is matched against it.
     */
    var groupId = 0L
    private lateinit var adapter: AdapterFriends
    /**
     * Backing list for the adapter; when the user is still a member, row 0 is the user's own
     * entry, built in getParticipants.
     */
    private var participantsList: ArrayList<Friends> = ArrayList()
    /**
     * Starts as the group passed in the intent (if any) and is replaced by the server copy in
     * getGroupDetail; the socket listeners mutate its counters and flags in place.
     */
    var model: Group? = null
    /**
     * The "total" reported by the last participants page; load-more stops once the list size
     * reaches it.
     */
    private var totalCount: Int = 0
    /**
     * Set while a participants request is in flight so the scroll listener does not start a second
     * one.
     */
    private var isLoading: Boolean = false
    /**
     * 1-based page number sent to getParticipants; page 1 also means "clear and rebuild the list".
     */
    private var page = 1
    /**
     * Read from preferences when the activity object is constructed; the !! throws if no user
     * details are stored.
     */
    private val user: User = MyAppPreferences.getInstance(this@GroupDetailActivity).userDetails!!
    val user_2: User
        get() {
            return user
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_detail)
        // Restores the camera output URI after recreation, so a REQUEST_CAMERA result arriving
        // later can still be cropped.
        savedInstanceState?.getParcelable<Uri>("cameraUri")?.let { uri = it }
        // The group model is optional; if the caller passed one, the header is filled immediately
        // instead of waiting for the network.
        val model = intent.getSerializableExtra("groupModel")
        groupId = intent.getLongExtra("groupId", 0)

        // Must run before getGroupDetail, because its response calls onRefresh, which uses the
        // lateinit adapter created here.
        setActions()
        if (model != null) {
            this.model = model as Group?
            setData()
        }

        // Always refetches the group, even when a model came with the intent, so counters and
        // flags are current.
        getGroupDetail()

        // Listeners are attached only if a socket already exists at this point; onDestroy detaches
        // the same listener instances.
        if (MyAppSession.mSocket != null) {
            MyAppSession.mSocket!!.on("newParticipantInGroup", receiveNewParticipants)
            MyAppSession.mSocket!!.on("addedNewGroupAdmin", addedNewGroupAdmin)
            MyAppSession.mSocket!!.on("groupAdminRemoved", groupAdminRemoved)
            MyAppSession.mSocket!!.on("participantRemovedFromGroup", participantRemovedFromGroup)
            MyAppSession.mSocket!!.on("groupLeaveByParticipant", groupLeaveByParticipant)
            MyAppSession.mSocket!!.on("groupNameUpdated", receiveGroupName)
            MyAppSession.mSocket!!.on("groupImageUpdated", receiveGroupImage)

            if (!MyAppSession.mSocket!!.connected()) {
                MyAppSession.mSocket!!.connect()
            }
        }
    }

    private fun setActions() {
        ivBack.setOnClickListener(this)
        ivGroupImage.setOnClickListener(this)
        llAddParticipants.setOnClickListener(this)
        ivEditName.setOnClickListener(this)
        tvUpdate.setOnClickListener(this)
        ivEditImage.setOnClickListener(this)
        tvExit.setOnClickListener(this)
        tvDelete.setOnClickListener(this)
        refresh.setOnRefreshListener(this)
        recycler.layoutManager = LinearLayoutManager(currActivity)
        adapter = AdapterFriends(currActivity, participantsList, null)
        recycler.adapter = adapter
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivBack -> {
                onBackPressed()
            }

            R.id.llAddParticipants -> {
                // Passes the group id and current name so participants can be added to this group;
                // null is the fragment argument.
                AddParticipantsActivity.open(currActivity,null, groupId,model?.groupName)
            }

            R.id.ivEditName -> {
                // Swaps the name label for an editable field prefilled with the current name;
                // tvUpdate submits it.
                etGroupName.visibility = View.VISIBLE
                tvUpdate.visibility = View.VISIBLE
                tvGroupName.visibility = View.GONE
                ivEditName.visibility = View.GONE

                etGroupName.setText(model?.groupName)
            }

            R.id.ivEditImage -> {
                selectImage()
            }

            R.id.tvDelete -> {
                deleteGroup()
            }

            R.id.tvExit -> {
                // Leaving is allowed for a member who is not an admin, when the group has more than
                // one admin, or when it is down to a single participant. Otherwise (the sole admin)
                // a toast is shown and nothing is sent.
                if (model?.totalParticipants!! > 1) {
                    // Example: with 5 participants, 1 admin and isAdmin 1 a toast is shown, while
                    // with 2 admins the leave is sent. The !! on the counts throws if `model` is
                    // still null.
                    if (model?.totalAdmins!! > 1 || model?.isAdmin == 0) {
                        exitGroup()
                    } else {
                        AppUtils.showToast(currActivity, getString(R.string.leave_group_error), true)
                    }
                }else{
                    exitGroup()
                }
            }

            R.id.tvUpdate -> {
                // Trimming first means a name made only of spaces is rejected with the field error
                // rather than sent.
                if (etGroupName.text.toString().trim().isBlank()) {
                    etGroupName.error = getString(R.string.group_name_error)
                } else {
                    changeGroupName()
                }
            }
        }
    }


    /**
     * Fills the header from `model`, which must be non-null. isDeleted 0 means the user is still a
     * member: editing, adding and leaving are shown. Any other value leaves only the
     * delete-history action.
     */
    fun setData() {

        // The stored cover image value is turned into a full URL by AppUtils.setImagePath with the
        // "awsImage" kind before loading.
        val str_url = AppUtils.setImagePath(model!!.coverImage, "awsImage")

        AppUtils.loadImageCrop(
            str_url,
            ivGroupImage,
            R.drawable.group_placeholder,
            500,
            800
        )

        tvGroupName.text = model!!.groupName
        tvAdminName.text = "${getString(R.string.by)} ${model!!.createdByName}"
        // createdAt arrives in the server's UTC format and is reformatted for display with the
        // group date pattern.
        tvDate.text = AppUtils.convertDateFormat(model!!.createdAt,AppUtils.serverUTCDateTimeFormat,AppUtils.groupDateFormat)

        if (model!!.isDeleted == 0) {
            tvExit.visibility = View.VISIBLE
            tvDelete.visibility = View.GONE
            ivEditName.visibility = View.VISIBLE
            ivEditImage.visibility = View.VISIBLE
            llAddParticipants.visibility = View.VISIBLE
        } else {
            tvExit.visibility = View.GONE
            tvDelete.visibility = View.VISIBLE
            ivEditName.visibility = View.GONE
            ivEditImage.visibility = View.GONE
            llAddParticipants.visibility = View.GONE
        }
    }


    /*Get Group detail*/
    private fun getGroupDetail() {

        // Requests the group for the current locale; on success it replaces `model`, redraws the
        // header and starts participant paging.
        val call = APIClient.getClientV2().getGroupDetail(MyAppSession.locale, groupId)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(data: String?) {
                if (data != null) {
                    try {
                        // The group object sits under the top-level "data" key of the response.
                        val json = JSONObject(data.toString()).optJSONObject("data")
                        model = Gson().fromJson(json.toString(), Group::class.java)
                        // A parse failure is caught below, which leaves the previous model and the
                        // header untouched.
                        setData()

                        /*get participants list*/
                        onRefresh()
                        // Attached only after the detail load, so scrolling cannot page
                        // participants before `model` exists; each successful load installs a
                        // fresh listener.
                        setLoadMoreListener()
                    } catch (error: Exception) {
                        error.printStackTrace()
                    }
                }
            }
        })
    }


    /* Get participants */
    private fun getParticipants(){
        // Page 1 uses the swipe-refresh spinner, while later pages show the footer load_more view.
        if (page == 1)
            refresh.isRefreshing = true
        else
            load_more.visibility = View.VISIBLE

        isLoading = true

        val call = APIClient.getClientV2().getParticipants(MyAppSession.locale,groupId,page)
        // getResponse returns a boolean; when it is false, the block after the call resets the
        // spinner or footer and isLoading, just as the callback would.
        if (!APIClient.getResponse(call, currActivity, null,false, object : RetrofitResponse {
                    override fun onResponse(data: String?) {
                        if (page == 1)
                            refresh.isRefreshing = false
                        else
                            load_more.visibility = View.GONE

                        isLoading = false

                        if (data != null) {
                            try {
                                val json = JSONObject(data.toString()).optJSONObject("data")
                                // The page is nested: data.data holds the participant array and
                                // data.total the overall count used for load-more.
                                val array = json.optJSONArray("data")
                                totalCount = json.optInt("total")
                                val type = object : TypeToken<ArrayList<Friends>>() {}.type
                                val modelList: ArrayList<Friends> = Gson().fromJson(array.toString(), type)

                                if (page == 1) {
                                    // Clearing here as well as in onRefresh keeps page 1 from
                                    // duplicating rows if the list was filled between the two
                                    // calls.
                                    participantsList.clear()
                                    /*add self*/
                                    if (model != null && model!!.isDeleted == 0) {
                                        val friends = Friends()
                                        // A null groupParticipantId, isAdmin or isGroupCreator
                                        // makes these !! throw, and the catch below then drops the
                                        // whole page.
                                        friends.id = model!!.groupParticipantId!!
                                        friends.userId = user_2.id
                                        friends.profileImage = user_2.profileImage
                                        friends.name = user_2.name
                                        friends.isAdmin = model!!.isAdmin!!
                                        friends.isGroupCreator = model!!.isGroupCreator!!
                                        participantsList.add(friends)
                                    }
                                }

                                // Server rows whose id equals the user's groupParticipantId are
                                // skipped so the self row is not shown twice. Example: ids 7, 9,
                                // 12 with groupParticipantId 9 add only 7 and 12.
                                val removeList = ArrayList<Friends>()
                                modelList?.forEach {
                                    if (model == null || it.id != model!!.groupParticipantId) {
                                        removeList.add(it)
                                    }
                                }

                                removeList?.forEach { it ->
                                    participantsList.add(it)
                                }

                                adapter.notifyDataSetChanged()
                                // Run after every merged page so the empty view follows the
                                // current list size.
                                checkSize()
                            } catch (error: Exception) {
                                error.printStackTrace()
                            }
                        }
                    }
                })
        ) {
            if (page == 1)
                refresh.isRefreshing = false
            else
                load_more.visibility = View.GONE

            isLoading = false
        }
    }

    /**
     * Toggles the empty-state view: shown with the "no participants" text only when the list has
     * no rows at all.
     */
    fun checkSize() {
        if (participantsList!!.size > 0) {
            ll_empty.visibility = View.GONE
        } else {
            ll_empty.visibility = View.VISIBLE

            tv_empty.text = getString(R.string.no_participants)
        }
    }


    /**
     * Sends the trimmed name with the group id as "changeGroupName". The label is updated and edit
     * mode closed only when the ack's second argument is non-null.
     */
    private fun changeGroupName(){
        val  json = JSONObject()
        json.put("group_id",groupId)
        json.put("group_name",etGroupName.text.toString().trim())

        // The !! throws if the shared socket was never created. When it is disconnected, the name
        // is not sent; the socket only reconnects and the user has to tap Update again.
        if (MyAppSession.mSocket!!.connected()) {
            MyAppSession.mSocket?.emit("changeGroupName", json, object : Ack {
                override fun call(vararg args: Any) {
                    // The ack convention used throughout: a non-null second argument means
                    // success, and anything else is ignored with no message.
                    val work = if (args.size > 1) args[1]?.toString() else null
                    if (work != null) {
                        // Ack callbacks arrive off the main thread, so view and model updates are
                        // posted to the UI thread.
                        currActivity.runOnUiThread {
                            if (model != null)
                              model!!.groupName = etGroupName.text.toString().trim()

                            tvGroupName.text = etGroupName.text.toString().trim()
                            etGroupName.visibility = View.GONE
                            tvUpdate.visibility = View.GONE
                            tvGroupName.visibility = View.VISIBLE
                            ivEditName.visibility = View.VISIBLE
                        }
                    }
                }

            })
        } else {
            MyAppSession.mSocket?.connect()
        }
    }


    /*Select Image*/
        private val PERMISSION_REQUEST_CAMERA = 101
        private val REQUEST_CAMERA = 102
        private val RESULT_LOAD = 103

        /**
         * Set by takePicture, or restored in onCreate, before the camera result reads it; reading
         * it earlier throws UninitializedPropertyAccessException.
         */
        private lateinit var uri: Uri

        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)
            // Saved only once initialised, since reading an unset lateinit would throw.
            if (::uri.isInitialized) outState.putParcelable("cameraUri", uri)
        }

        private fun selectImage() {
            // choosePicker runs only when the check returns true; after a grant,
            // onRequestPermissionsResult calls this method again with the same request code.
            if (PermissionUtility.checkCameraPermission(currActivity, PERMISSION_REQUEST_CAMERA, null)) {
                choosePicker()
            }
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            // Only the first result is checked, so any other permissions in the same request do
            // not affect the retry.
            if (requestCode == PERMISSION_REQUEST_CAMERA && grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectImage()
                }
            }
        }

        private fun choosePicker() {
            val builder = AlertDialog.Builder(currActivity)

            val arrayAdapter = ArrayAdapter<String>(currActivity, android.R.layout.simple_spinner_dropdown_item)

            arrayAdapter.add(getString(R.string.camera))
            arrayAdapter.add(getString(R.string.gallery))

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
                // getOutputMediaFile returns null when the folder cannot be created. The !! below
                // then throws on API 24+, which the catch absorbs, so no camera opens.
                val photo = getOutputMediaFile()
                uri = Uri.fromFile(photo)

                var photoURI: Uri
                if (Build.VERSION.SDK_INT >= 24) {
                     photoURI = FileProvider.getUriForFile(currActivity, currActivity.applicationContext.packageName + ".provider", photo!!)
                } else {
                    photoURI = Uri.fromFile(photo)
                }

                // `uri` ends up as the URI the camera writes to, and the crop step later reads the
                // photo back from it.
                uri = photoURI
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // Assigning flags replaces any existing ones, so write permission is added
                // separately afterwards.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(intent, REQUEST_CAMERA)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun galleryIntent() {
            try {
                // Picks from the shared image collection; the chosen URI comes back in
                // onActivityResult under RESULT_LOAD.
                val i = Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(i, RESULT_LOAD)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Builds a path of the form Pictures/<app name>/IMG_yyyyMMdd_HHmmss.jpg in public external
         * storage, creating the folder if needed; it returns null only if the folder is missing
         * and cannot be created.
         */
        private fun getOutputMediaFile(): File? {
            val mediaStorageDir = File(Environment.getExternalStoragePublicDirectory
            (Environment.DIRECTORY_PICTURES), getString(R.string.app_name))
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    return null
                }
            }
            // Create a media file name
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            return File(mediaStorageDir.path + File.separator
                    + "IMG_" + timeStamp + ".jpg")
        }

        /**
         * Routes the three steps of the image flow. A gallery pick or a camera capture is sent to
         * the cropper, and a successful crop stores the file and starts the upload. Cancelled
         * results are ignored.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == RESULT_LOAD) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The !! throws if the returned intent carries no URI.
                        val selectedImage = data.data!!
                        CropImage.activity(selectedImage)
                        .setInitialCropWindowPaddingRatio(0f)
                        .start(currActivity)
                    }
                }
            } else if (requestCode == REQUEST_CAMERA) {
                if (resultCode == Activity.RESULT_OK) {
                    // start cropping activity for the captured image
                    CropImage.activity(this.uri)
                            .setInitialCropWindowPaddingRatio(0f)
                            .start(currActivity)
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    val resultUri = result.uri
                    // The cropped image's local path becomes the file uploaded by setFileToUpload.
                    file = File(resultUri.path)
                    if (file != null) {
                        setFileToUpload()
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    result.error
                }
            }
        }

        /**
         * Shared between the crop result and the asynchronous upload callbacks, which read it with
         * !! after the upload finishes.
         */
        private var file: File? = null

        /**
         * Uploads in two steps: fetch the AWS CDN details, then upload `file` with them. The
         * progress dialog is closed when the first step returns null or when the upload returns. A
         * non-null upload result is treated as the stored image name and sent to the group.
         */
        private fun setFileToUpload() {
            val progressDialog = AppUtils.showProgress(currActivity)
            UploadAWSFile.getAwsCdnDetails(currActivity, object : AWSResponseListener {
                override fun onResponse(responseData: Any?) {
                    if (responseData != null) {
                        UploadAWSFile.uploadFile(currActivity, file!!, 0, responseData as AwsCdnModel, object : AWSResponseListener {
                            override fun onResponse(responseData: Any?) {
                                AppUtils.hideProgress(progressDialog)

                                if (responseData != null) {
                                    changeGroupImage(responseData as String)
                                    // Shows the local file right away; Picasso then reloads it
                                    // resized to 800 x 500 with the placeholder.
                                    ivGroupImage.setImageURI(Uri.fromFile(file))
                                    Picasso.get().load(file!!).resize(800, 500).placeholder(R.drawable.group_placeholder)
                                            .into(ivGroupImage)
                                }
                            }
                        })
                    } else {
                        AppUtils.hideProgress(progressDialog)
                    }
                }
            })
        }

    /**
     * Sends the uploaded image name as "changeGroupImage". On a successful ack the name is stored
     * in `model` so later redraws use it; the image view was already updated from the local file.
     */
    internal fun changeGroupImage(awsImageName :String) {
        val  json = JSONObject()
        json.put("group_id",groupId)
        json.put("group_image",awsImageName)

        // As with renaming, a disconnected socket only triggers a reconnect, and the new image is
        // not announced to the group.
        if (MyAppSession.mSocket!!.connected()) {
            MyAppSession.mSocket?.emit("changeGroupImage", json, object : Ack {
                override fun call(vararg args: Any) {
                    val work = if (args.size > 1) args[1]?.toString() else null
                    if (work != null) {
                        currActivity.runOnUiThread {
                            if (model != null)
                              model!!.coverImage = awsImageName
                            etGroupName.visibility = View.GONE
                            tvUpdate.visibility = View.GONE
                            tvGroupName.visibility = View.VISIBLE
                        }
                    }
                }
            })
        } else {
            MyAppSession.mSocket?.connect()
        }
    }


    /*Exit group*/
    private fun exitGroup(){
        val  json = JSONObject()
        json.put("group_id",groupId)
        json.put("chat_group_user_id",model?.groupParticipantId)
        json.put("is_admin",model?.isAdmin)

        if (MyAppSession.mSocket!!.connected()) {
            MyAppSession.mSocket?.emit("leaveGroup", json, object : Ack {
                override fun call(vararg args: Any) {
                    val work = if (args.size > 1) args[1]?.toString() else null
                    if (work != null) {
                        currActivity.runOnUiThread {
                            if (model != null)
                              model!!.isDeleted = 1
                            // Clearing isAdmin keeps the local state from still counting the user
                            // as an admin after leaving.
                            if (model != null && model!!.isAdmin == 1)
                                model!!.isAdmin = 0

                            adapter.notifyDataSetChanged()
                            setData()
                        }
                    }
                }

            })
        } else {
            MyAppSession.mSocket?.connect()
        }
    }


    /**
     * Sends "deleteChatGroupHistory". On a successful ack it removes this user's locally stored
     * messages for the group, returns RESULT_OK with the group id to the caller and closes the
     * screen.
     */
    private fun deleteGroup(){
        val json = JSONObject()
        json.put("group_id", groupId)
        json.put("chat_group_user_id", model?.groupParticipantId)

        if (MyAppSession.mSocket!!.connected()) {
            MyAppSession.mSocket?.emit("deleteChatGroupHistory", json, object : Ack {
                override fun call(vararg args: Any) {
                    val work = if (args.size > 1) args[1]?.toString() else null
                    if (work != null) {

                        runOnUiThread {
                            // The database delete runs inside the UI-thread block, before the
                            // result is set and the activity closes.
                            AppDatabase.getInstance(currActivity).chatMessageDao().deleteGroup(user_2.id,groupId)

                            val intent = Intent()
                            intent.putExtra("groupId",groupId)
                            setResult(Activity.RESULT_OK,intent)

                            // onBackPressed finishes the activity, so the caller receives the
                            // result set just above.
                            onBackPressed()
                        }
                    }
                }
            })
        } else {
            MyAppSession.mSocket?.connect()

        }
    }

    /*new participants added to group*/
    private val receiveNewParticipants = Emitter.Listener {
        currActivity.runOnUiThread {
            try {
                val work = if (it.isNotEmpty()) it[0]?.toString() else null
                if (work != null) {
                    val jsonObject = JSONObject(work)

                    if (jsonObject.optLong("group_id") == groupId){
                        val type = object : TypeToken<ArrayList<Friends>>() {}.type
                        val participants = Gson().fromJson<ArrayList<Friends>>(jsonObject.optString("participants"), type)

                        /*add count*/
                        if (model != null)
                          // Example: totalParticipants 4 and two new entries give 6. The !! throws
                          // if the count is null, and the catch then skips the list update too.
                          model!!.totalParticipants = model!!.totalParticipants!! + participants.size

                        /*add new participants*/
                        participantsList.addAll(0,participants)
                        adapter.notifyDataSetChanged()
                    }
                }
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
    }

    /* new admin added*/
    private val addedNewGroupAdmin = Emitter.Listener {
        currActivity.runOnUiThread {
            try {
                val work = if (it.isNotEmpty()) it[0]?.toString() else null
                if (work != null) {
                    val jsonObject = JSONObject(work)

                    if (jsonObject.optLong("group_id") == groupId){
                        if(model != null)
                            model!!.totalAdmins = model!!.totalAdmins!! + 1

                        if (model != null && model!!.groupParticipantId == jsonObject.optLong("chat_group_user_id")){
                            model!!.isAdmin = 1
                            adapter.notifyDataSetChanged()
                        }

                        // Every row whose id matches the event's chat_group_user_id gets the admin
                        // flag, and only those rows are redrawn.
                        participantsList.forEachIndexed { index, participant ->
                            if (participant.id == jsonObject.optLong("chat_group_user_id")){
                                participant.isAdmin = 1
                                adapter.notifyItemChanged(index)
                            }
                        }
                    }
                }
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
    }

    /* remove admin*/
    private val groupAdminRemoved = Emitter.Listener {
        currActivity.runOnUiThread {
            try {
                val work = if (it.isNotEmpty()) it[0]?.toString() else null
                if (work != null) {
                    val jsonObject = JSONObject(work)

                    if (jsonObject.optLong("group_id") == groupId){
                        if(model != null)
                            model!!.totalAdmins = model!!.totalAdmins!! - 1

                        if (model != null && model!!.groupParticipantId == jsonObject.optLong("chat_group_user_id")){
                            model!!.isAdmin = 0
                            adapter.notifyDataSetChanged()
                        }

                        participantsList.forEachIndexed { index, participant ->
                            if (participant.id == jsonObject.optLong("chat_group_user_id")){
                                participant.isAdmin = 0
                                adapter.notifyItemChanged(index)
                            }
                        }
                    }
                }
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
    }

    /*remove when participant removed*/
    private val participantRemovedFromGroup = Emitter.Listener {
        currActivity.runOnUiThread {
            try {
                val work = if (it.isNotEmpty()) it[0]?.toString() else null
                if (work != null) {
                    val jsonObject = JSONObject(work)

                    if (jsonObject.optLong("group_id") == groupId){
                            if (model != null)
                              model!!.totalParticipants = model!!.totalParticipants!! - 1

                        // The admin count drops only when the payload says the removed participant
                        // was an admin.
                        if (jsonObject.optInt("is_admin") == 1) {
                            if (model != null)
                              model!!.totalAdmins = model!!.totalAdmins!! - 1
                        }

                        if (model != null && jsonObject.optLong("participant_id") == model!!.groupParticipantId){
                            model!!.isDeleted = 1
                            model!!.isAdmin = 0
                        }

                        setData()

                        // Iterates over a snapshot so that removeAt does not hit
                        // ConcurrentModificationException on the list being changed.
                        participantsList.toList().forEachIndexed { index, it ->
                            if (it.id == jsonObject.optLong("participant_id")){
                                participantsList.removeAt(index)
                                adapter.notifyItemRemoved(index)
                            }
                        }
                    }
                }
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
    }


    /*Remove participant who left group*/
    private val groupLeaveByParticipant = Emitter.Listener {
        currActivity.runOnUiThread {
            try {
                val work = if (it.isNotEmpty()) it[0]?.toString() else null
                if (work != null) {
                    val jsonObject = JSONObject(work)

                    if (jsonObject.optLong("group_id") == groupId){
                        if (model != null)
                            model!!.totalParticipants = model!!.totalParticipants!! - 1

                        if (model != null && jsonObject.optInt("is_admin") == 1)
                            model!!.totalAdmins = model!!.totalAdmins!! - 1

                        // If the leaver is this user, for example from another device, the screen
                        // switches to the delete-only state through setData below.
                        if (model != null && model!!.groupParticipantId == jsonObject.optLong("chat_group_user_id")) {
                            model!!.isDeleted = 1

                            if (jsonObject.optInt("is_admin") == 1) {
                                model!!.isAdmin = 0
                            }
                        }

                        // Matches are collected first and removed afterwards, so the list is not
                        // modified while forEach iterates it.
                        val removeList = ArrayList<Friends>()
                        participantsList.forEach { it ->
                            if (it.id == jsonObject.optLong("chat_group_user_id")){
                                removeList.add(it)
                            }
                        }

                        removeList.forEach { it ->
                            participantsList.remove(it)
                        }

                        adapter.notifyDataSetChanged()
                        setData()
                    }
                }
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
    }

    /**
     * Applies a rename made elsewhere to the label and to `model`, for this group only.
     */
    private val receiveGroupName = Emitter.Listener{
        currActivity.runOnUiThread {
            try {
                val work = if (it.isNotEmpty()) it[0]?.toString() else null
                if (work != null) {
                    val jsonObject = JSONObject(work)

                    if (jsonObject.optLong("group_id") == groupId) {
                        tvGroupName.text = jsonObject.optString("group_name")
                        if (model != null)
                            model!!.groupName = jsonObject.optString("group_name")
                    }
                }
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
    }

    /**
     * Stores the new image value in `model` and reloads it. Here the image goes through
     * loadImageInside, unlike setData, which uses loadImageCrop.
     */
    private val receiveGroupImage = Emitter.Listener {
        currActivity.runOnUiThread {
            try {
                val work = if (it.isNotEmpty()) it[0]?.toString() else null
                if (work != null) {
                    val jsonObject = JSONObject(work)

                    if (jsonObject.optLong("group_id") == groupId) {
                        if (model != null)
                            model!!.coverImage = jsonObject.optString("group_image")

                        val str_url = AppUtils.setImagePath(model?.coverImage, "awsImage")

                        AppUtils.loadImageInside(
                            str_url,
                            ivGroupImage,
                            R.drawable.group_placeholder,
                            500,
                            800
                        )
                    }
                }
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
    }


    /**
     * Also runs on pull-to-refresh. It resets paging and empties the list before page 1 is
     * requested, so rows never mix with an older set.
     */
    override fun onRefresh() {
        page = 1
        totalCount = 0
        participantsList!!.clear()
        adapter.notifyDataSetChanged()

        /*Call Api*/
        getParticipants()
    }

    /**
     * Pages forward only when no request is running and fewer rows are loaded than `total`.
     * Example: total 25 and 20 rows loaded request page 2. The listener's own tPage is ignored in
     * favour of the `page` field.
     */
    private fun setLoadMoreListener() {
        recycler!!.setOnScrollListener(object : EndlessRecyclerViewScrollListener(recycler!!.layoutManager as LinearLayoutManager) {
            override fun onLoadMore(tPage: Int, totalItemsCount: Int, view: RecyclerView) {
                if (!isLoading && participantsList!!.size < totalCount) {
                    page++
                    getParticipants()
                }
            }
        })
    }

    /**
     * Detaches the exact listener instances attached in onCreate, so the shared socket stops
     * calling into this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        MyAppSession.mSocket?.off("newParticipantInGroup",receiveNewParticipants)
        MyAppSession.mSocket?.off("addedNewGroupAdmin",addedNewGroupAdmin)
        MyAppSession.mSocket?.off("groupAdminRemoved",groupAdminRemoved)
        MyAppSession.mSocket?.off("participantRemovedFromGroup",participantRemovedFromGroup)
        MyAppSession.mSocket?.off("groupLeaveByParticipant",groupLeaveByParticipant)
        MyAppSession.mSocket?.off("groupNameUpdated",receiveGroupName)
        MyAppSession.mSocket?.off("groupImageUpdated",receiveGroupImage)
    }

    companion object {
        /*Open Activity*/
        fun open(currActivity: Activity, fragment: Fragment?, groupModel: Group?, groupId:Long) {
            val intent = Intent(currActivity, GroupDetailActivity::class.java)
            intent.putExtra("groupModel",groupModel)
            intent.putExtra("groupId",groupId)
            if (fragment == null)
                currActivity.startActivityForResult(intent,201)
            else
                fragment.startActivityForResult(intent,201)
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }
}
