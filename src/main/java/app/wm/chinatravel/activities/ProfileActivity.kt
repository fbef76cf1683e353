/*
 * Shows a user profile in one of two modes, chosen by userId: 0 means the signed-in user's own
 * profile, and any other value means someone else's profile. The own-profile path reads the user
 * from MyAppPreferences and pages that user's tags from the API. The other-user path fetches the
 * profile and its tags in one request, then shows friend and follow buttons that match the
 * returned relationship. Follow, unfollow and friend actions send a request, then update the
 * viewed user, the counters of the stored signed-in user and the cached id lists before redrawing.
 * A new profile photo goes from camera or gallery through the cropper to upload, and the uploaded
 * name is then sent to the server.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterUserTags
import app.wm.chinatravel.database.entities.Friends
import app.wm.chinatravel.modal.AwsCdnModel
import app.wm.chinatravel.modal.FeedActions
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.AWSResponseListener
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.netutils.UploadAWSFile
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.PermissionUtility
import app.wm.chinatravel.utils.RecyclerViewScrollListener

import com.github.siyamed.shapeimageview.RoundedImageView
import com.google.common.reflect.TypeToken
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager

import org.json.JSONObject

import retrofit2.Call

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The activity is its own click listener for every button and its own load-more listener for the
 * tag list adapter, so onClick and onLoadMore are the entry points for those views.
 */
class ProfileActivity : LocalizeActivity(), View.OnClickListener, RecyclerViewScrollListener {

    private val currActivity: Activity = this
    /**
     * 0 selects own-profile mode in manageUser, and a non-zero value is the id of the viewed user
     * passed to every friend and follow request.
     */
    private var userId: Long = 0
    /**
     * The tag list is shared with AdapterUserTags, so it is cleared and refilled in place and
     * never reassigned; the adapter keeps the same instance.
     */
    private var tagList = ArrayList<TagsModel>()
    /**
     * Holds the profile on screen, which is the stored signed-in user in own mode and the fetched
     * user otherwise; setData and setFriendActions read it, so it must be assigned before they
     * run.
     */
    private lateinit var user: User
    /**
     * Request code for the gallery pick, checked in onActivityResult before the image goes to the
     * cropper.
     */
    private var RESULT_LOAD = 423
    private var REQUEST_CAMERA = 433
    /**
     * Where the camera writes its photo; onActivityResult reads it back for REQUEST_CAMERA, so it
     * is saved across recreation in onSaveInstanceState.
     */
    private lateinit var uri: Uri
    /**
     * The cropped image file, set in onActivityResult and read by setFileToUpload when the upload
     * starts.
     */
    internal var file: File? = null
    private lateinit var adapter: AdapterUserTags
    /**
     * Gates the account-type radio listener: while false, checked changes are taken as
     * programmatic and are not sent to the server.
     */
    private var flag: Boolean = false
    /**
     * Total tag count reported by the server; onLoadMore stops once tagList holds this many.
     */
    private var totalCount: Int = 0
    /**
     * 1-based page of the tag list that was last requested. It is rolled back when a request
     * fails, so the same page is asked for again.
     */
    private var page: Int = 1
    private var isLoading: Boolean = false

    /**
     * Keeps the camera output Uri if the system destroys the activity while the camera app is in
     * front; without it the REQUEST_CAMERA branch would read an uninitialized lateinit.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The isInitialized check avoids an UninitializedPropertyAccessException when no photo has
        // been taken yet.
        if (::uri.isInitialized) outState.putParcelable("cameraUri", uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the camera Uri before anything else runs, so a pending camera result can still
        // be cropped after recreation.
        savedInstanceState?.getParcelable<Uri>("cameraUri")?.let { uri = it }
        setContentView(R.layout.activity_profile)

        // An explicit userId extra takes priority over a link. An extra of 0 also opens the own
        // profile.
        if (intent.hasExtra("userId")) {
            userId = intent.getLongExtra("userId", 0)
        } else if ((intent.data?.scheme == "http" || intent.data?.scheme == "https") && intent.data?.path!!.contains("profile")) {
            userId = intent.data?.lastPathSegment!!.toLong()
            val user = MyAppPreferences.getInstance(currActivity).userDetails
            // A link to the signed-in user's own id is turned into own-profile mode, so the edit
            // controls show instead of friend buttons.
            if (user != null && userId == user.id!!) {
                userId = 0
            }
        }

        // setActions must run before manageUser, because manageUser can call setData and load
        // tags, and both need the radio listener and the adapter in place.
        setActions()
        manageUser()
    }

    private fun setActions() {
        findViewById<TextView>(R.id.tv_edit_basic_info).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_edit_profile_info).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_share).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_options).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivCamera).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvEditThings).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llAddFriend).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llUnfriend).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llFollow).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llUnfollow).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llAccept).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llCancel).setOnClickListener(this)
        // The radio buttons map to account types leisure 1, business 2 and both 3; setData selects
        // children by that number minus one, so the child order in the layout must match.
        findViewById<RadioGroup>(R.id.rgAccountType).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(p0: RadioGroup?, p1: Int) {
                // Without this check, the programmatic isChecked in setData would send a
                // changeUserType request every time the profile is drawn.
                if (flag) {
                    when (p1) {
                        R.id.rbBoth -> updateAccountType(3)
                        R.id.rbBusiness -> updateAccountType(2)
                        R.id.rbLeisure -> updateAccountType(1)
                    }
                }
            }
        })
        // FlowLayoutManager wraps the tags from line to line like text, and auto-measure lets the
        // RecyclerView size itself to its content.
        val mLayoutManager = FlowLayoutManager()
        mLayoutManager.setAutoMeasureEnabled(true)

        findViewById<RecyclerView>(R.id.rv_hobbies).layoutManager = mLayoutManager

        // Passing this as the third argument registers the activity as the adapter's
        // RecyclerViewScrollListener, so reaching the end calls onLoadMore.
        adapter = AdapterUserTags(currActivity, tagList, this)
        findViewById<RecyclerView>(R.id.rv_hobbies).adapter = adapter
    }

    /**
     * Sets visibility and enabled state for the mode, then fills the data. Own mode is filled at
     * once from local storage, while other-user mode waits for getFriendProfile.
     */
    private fun manageUser() {
        if (userId == 0L) {
            findViewById<ImageView>(R.id.ivCamera).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_edit_profile_info).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvEditThings).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llPhone).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llEmail).visibility = View.VISIBLE

            findViewById<RadioButton>(R.id.rbLeisure).isEnabled = true
            findViewById<RadioButton>(R.id.rbBusiness).isEnabled = true
            findViewById<RadioButton>(R.id.rbBoth).isEnabled = true

            findViewById<TextView>(R.id.tvThings).text = getString(R.string.things_i_like).replace("---", getString(R.string.i))
            // The non-null assertion requires a stored signed-in user whenever userId is 0.
            user = MyAppPreferences.getInstance(currActivity).userDetails!!
            setData()
            getUserTagList()
        } else {
            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.Profile)
            findViewById<View>(R.id.vThings).visibility = View.GONE
            findViewById<RadioGroup>(R.id.rgAccountType).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llPhone).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llEmail).visibility = View.GONE
            getFriendProfile()
        }
    }

    /**
     * Redraws everything from the user field, so callers change user first and then call this; it
     * also resets the radio group to the stored account type.
     */
    private fun setData() {
        // Both the round avatar and the background are loaded from profileImage, with different
        // target sizes for each view.
        val userPic = AppUtils.setImagePath(user.profileImage, "UserProfileImg")
        AppUtils.loadImageInside(userPic, findViewById<RoundedImageView>(R.id.iv_profile_pic), R.drawable.default_listing, 350, 350)

        val imagePath = AppUtils.setImagePath(user.profileImage, "UserProfileImg")
        AppUtils.loadImageInside(imagePath, findViewById<ImageView>(R.id.ivBackground), R.drawable.default_listing, 280, 680)

        findViewById<TextView>(R.id.tvName).text = user.name
        findViewById<TextView>(R.id.tvFollowers).text = user.totalFollowers.toString() + " " +
                getString(R.string.followers)
        findViewById<TextView>(R.id.tvNationality).text = user.nationality

        // Suppress the account type listener while the radio button is set programmatically
        flag = false
        // An accountType of 0 or less leaves the radio group as it is. Otherwise accountType 2
        // checks child index 1 (business), and 3 checks index 2 (both).
        if (user.accountType > 0) {
            findViewById<RadioGroup>(R.id.rgAccountType).getChildAt(user.accountType - 1).let {
                (it as RadioButton).isChecked = true
            }
        }
        // Enabling the flag again here means only later taps by the user reach updateAccountType.
        flag = true

        findViewById<TextView>(R.id.tv_email).text = user.email
        findViewById<TextView>(R.id.tv_phone).text = "+" + user.dialCode + " " + user.mobile
        // Only the exact values "Male" and "Female" are translated; any other value leaves
        // tv_gender showing whatever it had.
        if (user.gender == "Male")
            findViewById<TextView>(R.id.tv_gender).text = getString(R.string.male)
        else if (user.gender == "Female")
            findViewById<TextView>(R.id.tv_gender).text = getString(R.string.female)
    }

    /**
     * Chooses which relationship buttons are visible from user.friendModel and user.isFollowed. It
     * is called again after each friend or follow response, so the buttons follow the latest local
     * state.
     */
    private fun setFriendActions() {
        // Nothing is changed for a visitor who is not auto-logged-in, so the buttons keep their
        // layout visibility.
        if (MyAppPreferences.getInstance(currActivity).isAutoLogin) {
            if (user.friendModel != null) {
                // Status 0 is a pending request and 1 is accepted friends. Any other status leaves
                // the friend buttons as they were.
                when (user.friendModel!!.status) {
                    0 -> {
                        // If the viewed user is the receiver, the request went out from the
                        // signed-in user, so "Requested" shows. Otherwise the viewed user sent it,
                        // and Accept/Cancel show.
                        if (user.friendModel!!.toUserId == userId) {
                            findViewById<LinearLayout>(R.id.llAddFollow).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.llAcceptReject).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.llAddFriend).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.llRequested).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.llUnfriend).visibility = View.GONE
                        } else {
                            findViewById<LinearLayout>(R.id.llAddFollow).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.llAcceptReject).visibility = View.VISIBLE
                        }
                    }
                    1 -> {
                        findViewById<LinearLayout>(R.id.llAddFollow).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llAcceptReject).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llAddFriend).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llRequested).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llUnfriend).visibility = View.VISIBLE
                    }
                }
            } else {
                // No friendModel means no relationship, so only Add Friend shows among the friend
                // buttons.
                findViewById<LinearLayout>(R.id.llAddFollow).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llAcceptReject).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llAddFriend).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llRequested).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llUnfriend).visibility = View.GONE
            }
            // isFollowed 0 shows Follow, and any non-zero value shows Unfollow.
            if (user.isFollowed == 0) {
                findViewById<LinearLayout>(R.id.llFollow).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llUnfollow).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.llFollow).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llUnfollow).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Loads one page of the signed-in user's tags. Page 1 replaces the list and later pages
     * append. isLoading stays true until a response or a failure, which blocks overlapping loads
     * through onLoadMore.
     */
    private fun getUserTagList() {
        isLoading = true
        val call: Call<String> = APIClient.getClientV2().getUserTagList(MyAppSession.getLocale(), page)
        // When getResponse returns false, no callback is expected, so the loading flag and page
        // are rolled back here instead of in onResponse.
        if (!APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
                    override fun onResponse(response: String?) {
                        isLoading = false
                        if (response != null) {
                            try {
                                val data = JSONObject(response.toString()).optJSONObject("data")
                                totalCount = data.optInt("total")
                                val type = object : TypeToken<ArrayList<TagsModel>>() {

                                }.type
                                // The tag array comes back as a nested "data" string inside the
                                // "data" object and is parsed with a TypeToken, so Gson keeps the
                                // TagsModel element type.
                                val arrayList = Gson().fromJson<ArrayList<TagsModel>>(data.optString("data"), type)
                                arrayList?.let {
                                    // Only the first page clears the list. For example, page 2
                                    // adds its items after the items from page 1.
                                    if (page == 1)
                                        tagList.clear()
                                    tagList.addAll(arrayList)
                                    adapter.notifyDataSetChanged()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            // A null response undoes the increment from onLoadMore, so the next
                            // scroll asks for the same page again.
                            page--
                        }
                    }
                })) {
            // Rolls back the same way as the null-response path, because the request never
            // produced a callback.
            isLoading = false
            page--
        }
    }

    /**
     * Ignores the call during a load or once everything is loaded. In other-user mode totalCount
     * stays 0, so it always returns and friend tags are never paged.
     */
    override fun onLoadMore() {
        // For example, 20 tags loaded with totalCount 20 stops here, while 10 of 20 moves on to
        // page 2.
        if (isLoading || tagList.size >= totalCount)
            return
        page += 1
        getUserTagList()
    }

    /**
     * Fetches the viewed user and the full tag list together. It must finish before the friend
     * buttons can be shown, because setFriendActions reads the user set here.
     */
    private fun getFriendProfile() {
        val call: Call<String> = APIClient.getClientV2().getFriendDetail(MyAppSession.getLocale(), userId)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val data = JSONObject(response).optJSONObject("data")
                        val userStr = data.optString("user")
                        val tagsStr = data.optString("tags")

                        // The user field is first assigned here in other-user mode, which is why
                        // setData and setFriendActions are only called after this line.
                        user = Gson().fromJson(userStr, User::class.java)
                        findViewById<TextView>(R.id.tvTitle).text = user.name + "' " + getString(R.string.Profile)
                        findViewById<TextView>(R.id.tvThings).text = getString(R.string.things_i_like).replace("---", user.name)
                        setData()


                        val type = object : TypeToken<ArrayList<TagsModel>>() {

                        }.type
                        val arrayList = Gson().fromJson<ArrayList<TagsModel>>(tagsStr, type)
                        arrayList?.let {
                            tagList.clear()
                            tagList.addAll(arrayList)
                            adapter.notifyDataSetChanged()
                        }
                        // The "things" section is hidden when the user has no tags or the tags
                        // failed to parse.
                        findViewById<LinearLayout>(R.id.llThings).visibility = if (arrayList != null && arrayList.size > 0) View.VISIBLE else View.GONE
                        setFriendActions()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Sends the uploaded file name to the server, then stores the profile_image value it returns
     * in both the field and preferences, so later screens see the new picture.
     */
    internal fun updateProfileImage(imageName: String) {
        val call: Call<String> = APIClient.getClientV2().updateProfileImage(MyAppSession.getLocale(), imageName)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val data = JSONObject(response).optJSONObject("data")
                        val image = data.optString("profile_image")
                        // Uses the server's value, not the local crop, so the saved path matches
                        // what AppUtils.setImagePath expects on the next load.
                        user.profileImage = image
                        MyAppPreferences.getInstance(currActivity).saveUserDetails(user)
                        setData()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Sends the chosen type, and on success writes it into the stored user. setData runs on every
     * path, so a failed or rejected change resets the radio group to the last saved type.
     */
    private fun updateAccountType(type: Int) {
        val call: Call<String> = APIClient.getClientV2().changeUserType(MyAppSession.getLocale(), type)
        // A false result means no callback will come, so the UI is reset at once below.
        if (!APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
                    override fun onResponse(response: String?) {
                        if (response != null) {
                            user.accountType = type
                            MyAppPreferences.getInstance(currActivity).saveUserDetails(user)
                        }
                        // On a null response accountType is unchanged, so this redraw undoes the
                        // radio selection the user made.
                        setData()
                    }
                })) {
            setData()
        }
    }

    /**
     * Relationship buttons call the request methods directly; their visibility is set only when
     * the response arrives, in setFriendActions.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> currActivity.onBackPressed()
            R.id.tv_edit_basic_info -> startActivity(Intent(currActivity, EditBasicInfoActivity::class.java))
            // Code 443 is the one onActivityResult handles by reloading the stored user after the
            // edit screen returns OK.
            R.id.tv_edit_profile_info -> startActivityForResult(Intent(currActivity, EditProfileInfoActivity::class.java), 443)
            // The picker opens only if the camera permission check passes now; otherwise
            // PermissionUtility handles the request with code 1.
            R.id.ivCamera -> if (PermissionUtility.checkCameraPermission(currActivity, 1, null)) {
                choosePicker()
            }
            R.id.tvEditThings -> CategoryActivity.open(currActivity, true)
            R.id.iv_share -> try {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, currActivity.getString(R.string.app_name))
                // In own mode userId is 0, so the share link uses the signed-in user's id;
                // otherwise it uses the viewed id.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://www.profiles.example/profile/" + (if (userId == 0L) user.id else userId) + "?share=1")
                currActivity.startActivity(Intent.createChooser(sharingIntent, currActivity.getString(R.string.share)))
            } catch (e: Exception) {
            }
            // Disabling the tapped button and enabling the other blocks repeat taps on the same
            // action while its request is pending.
            R.id.llFollow -> {
                callFollowUser()
                findViewById<LinearLayout>(R.id.llFollow).isClickable = false
                findViewById<LinearLayout>(R.id.llUnfollow).isClickable = true
            }
            R.id.llUnfollow -> {
                callUnfollowUser()
                findViewById<LinearLayout>(R.id.llUnfollow).isClickable = false
                findViewById<LinearLayout>(R.id.llFollow).isClickable = true
            }
            R.id.llAddFriend -> sendFriendRequest()
            R.id.llUnfriend -> unfriend()
            R.id.llCancel -> cancelFriendRequest()
            R.id.llAccept -> acceptFriendRequest()
        }
    }

    /**
     * Ends the friendship. It lowers the signed-in user's stored friend count, removes the viewed
     * id from the cached friend ids and clears friendModel, so setFriendActions shows Add Friend.
     */
    private fun unfriend() {
        val call: Call<String> = APIClient.getClientV2().unfriendUser(MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), user.id)
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    JSONObject(response).getString("message")
                    val user = MyAppPreferences.getInstance(currActivity).userDetails!!
                    user.totalFriends = user.totalFriends.minus(1)
                    MyAppPreferences.getInstance(currActivity).saveUserDetails(user)
                    val ids = MyAppPreferences.getInstance(currActivity).friendIds
                    // Removes every entry equal to the viewed id; a null list is saved back as
                    // null.
                    ids?.filter { it == userId }?.forEach {
                        ids.remove(it)
                    }
                    MyAppPreferences.getInstance(currActivity).saveFriendIds(ids)
                    this@ProfileActivity.user.friendModel = null
                    setFriendActions()
                }
            }
        })
    }

    /**
     * Declines an incoming request or withdraws a sent one, using the same reject call. It lowers
     * the stored request count and clears friendModel.
     */
    private fun cancelFriendRequest() {
        val call: Call<String> = APIClient.getClientV2().friendRequestReject(MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), userId)
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    JSONObject(response).getString("message")
                    val user = MyAppPreferences.getInstance(currActivity).userDetails!!
                    user.totalFriendsRequests = (user.totalFriendsRequests - 1)
                    MyAppPreferences.getInstance(currActivity).saveUserDetails(user)
                    // With friendModel null, setFriendActions falls into the no-relationship
                    // branch and shows Add Friend again.
                    this@ProfileActivity.user.friendModel = null
                    setFriendActions()
                }
            }
        })
    }

    /**
     * Accepts the viewed user's pending request. It moves one from the stored request count to the
     * friend count and caches the sender's id as a friend.
     */
    private fun acceptFriendRequest() {
        val call: Call<String> = APIClient.getClientV2().friendRequestAccept(MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), userId)
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    JSONObject(response).getString("message")
                    val user = MyAppPreferences.getInstance(currActivity).userDetails!!
                    user.totalFriends = user.totalFriends.plus(1)
                    user.totalFriendsRequests = user.totalFriendsRequests.minus(1)
                    MyAppPreferences.getInstance(currActivity).saveUserDetails(user)
                    var ids = MyAppPreferences.getInstance(currActivity).friendIds
                    if (ids == null)
                        ids = ArrayList()
                    // The sender is the viewed user here. This assumes friendModel is still
                    // present, which holds when the Accept button is visible, because only status
                    // 0 with the viewed user as sender shows it.
                    ids.add(this@ProfileActivity.user.friendModel?.fromUserId!!)
                    MyAppPreferences.getInstance(currActivity).saveFriendIds(ids)
                    // Setting status 1 in place switches the buttons to Unfriend without fetching
                    // the profile again.
                    this@ProfileActivity.user.friendModel?.status = 1
                    setFriendActions()
                }
            }
        })
    }

    /**
     * Sends a request and stores the Friends record returned in "data". Its toUserId equals
     * userId, so setFriendActions shows "Requested".
     */
    private fun sendFriendRequest() {
        val call: Call<String> = APIClient.getClientV2().addFriend(MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), userId)
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    JSONObject(response).getString("message")
                    // Parses the response a second time, because the first JSONObject was only
                    // used to read "message".
                    this@ProfileActivity.user.friendModel = Gson().fromJson(JSONObject(response).optString("data"), Friends::class.java)
                    setFriendActions()
                }
            }
        })
    }

    /**
     * Unfollows the viewed user. It decrements the signed-in user's following count and the viewed
     * user's follower count, and removes the id from the cached following list.
     */
    private fun callUnfollowUser() {
        val call: Call<String> = APIClient.getClientV2().unFollowUser(MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), userId)
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    JSONObject(response).getString("message")
                    val user = MyAppPreferences.getInstance(currActivity).userDetails!!
                    user.totalFollowing = user.totalFollowing.minus(1)
                    MyAppPreferences.getInstance(currActivity).saveUserDetails(user)

                    val actions = MyAppPreferences.getInstance(currActivity).feedActions
                    if (actions != null) {
                        // The cast assumes the stored following list is an ArrayList, which
                        // callFollowUser ensures when it creates the list.
                        actions.following?.filter { it == userId }?.forEach {
                            (actions.following as ArrayList<Long>).remove(it)
                        }
                        MyAppPreferences.getInstance(currActivity).saveFeedActions(actions)
                    }

                    // Both fields are updated locally, so setData shows the new follower count and
                    // setFriendActions swaps in the Follow button.
                    this@ProfileActivity.user.isFollowed = 0
                    this@ProfileActivity.user.totalFollowers = this@ProfileActivity.user.totalFollowers.minus(1)
                    setData()
                    setFriendActions()
                }
            }
        })
    }

    /**
     * Follows the viewed user. It mirrors callUnfollowUser, but creates the cached FeedActions and
     * its following list when they are missing.
     */
    private fun callFollowUser() {
        val call: Call<String> = APIClient.getClientV2().followUser(MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), userId)
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    JSONObject(response).getString("message")
                    val user = MyAppPreferences.getInstance(currActivity).userDetails!!
                    user.totalFollowing = user.totalFollowing.plus(1)
                    MyAppPreferences.getInstance(currActivity).saveUserDetails(user)
                    var actions = MyAppPreferences.getInstance(currActivity).feedActions
                    if (actions == null)
                        actions = FeedActions()
                    if (actions.following == null)
                        actions.following = ArrayList()
                    (actions.following as ArrayList<Long>).add(0, userId)
                    MyAppPreferences.getInstance(currActivity).saveFeedActions(actions)
                    this@ProfileActivity.user.isFollowed = 1
                    this@ProfileActivity.user.totalFollowers = this@ProfileActivity.user.totalFollowers.plus(1)
                    setData()
                    setFriendActions()
                }
            }
        })
    }

    /**
     * The dialog item index follows insertion order: 0 is camera and 1 is gallery.
     */
    private fun choosePicker() {
        val builder = AlertDialog.Builder(currActivity)
        val arrayAdapter = ArrayAdapter<String>(currActivity, android.R.layout.simple_spinner_dropdown_item)
        arrayAdapter.add(getString(R.string.camera))
        arrayAdapter.add(getString(R.string.gallery))

        // Any index other than 0 opens the gallery; the dialog is dismissed after either choice.
        builder.setAdapter(arrayAdapter) { dialog, which ->
            if (which == 0)
                takePicture()
            else
                galleryIntent()
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * Opens the camera so it writes a full-size photo to a new file. The Uri kept in uri is read
     * back when REQUEST_CAMERA returns. If no file can be made, the exception from the null file
     * is caught and no camera opens.
     */
    private fun takePicture() {
        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val mediaFile = getOutputMediaFile()
            uri = Uri.fromFile(mediaFile)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                        currActivity,
                        currActivity.applicationContext.packageName + ".provider",
                        mediaFile!!)
            } else {
                uri = Uri.fromFile(mediaFile)
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // Assigning flags replaces any earlier flags, and the next line adds write access, so
            // the camera app gets both read and write permission on the Uri.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, REQUEST_CAMERA)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun galleryIntent() {
        try {
            val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(i, RESULT_LOAD)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the target file in a folder named after the app under the public Pictures directory.
     * It returns null only when the folder cannot be created.
     */
    private fun getOutputMediaFile(): File? {
        val mediaStorageDir = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.app_name))

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null
            }
        }

        // Create a media file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // The name is IMG_ plus a yyyyMMdd_HHmmss timestamp plus .jpg, so two captures in the same
        // second map to the same file.
        val mImageName = "IMG_$timeStamp.jpg"

        // Only the path is built here; the camera app creates the file when it saves the photo.
        return File(mediaStorageDir.path + File.separator + mImageName)
    }

    /**
     * Gallery and camera results both go to the cropper, and the crop result starts the upload;
     * codes 443 and 453 reload the stored user after other screens change it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RESULT_LOAD) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The gallery result carries the picked image as data.data, and the cropper starts
                // with no padding around its crop window.
                CropImage.activity(data.data!!)
                        .setInitialCropWindowPaddingRatio(0f)
                        .start(currActivity)
            }
        } else if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera returns no data, so the Uri chosen in takePicture, or restored in
                // onCreate, is passed to the cropper.
                CropImage.activity(uri)
                        .setInitialCropWindowPaddingRatio(0f)
                        .start(currActivity)
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The cropper result is read before resultCode is checked, because the error branch
            // also needs it.
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                val filePath = resultUri.path
                file = File(filePath)

                // The cropped file is shown at once in both views, then Picasso reloads it at 512
                // by 512 before the upload starts.
                if (file != null) {
                    findViewById<RoundedImageView>(R.id.iv_profile_pic).setImageURI(Uri.fromFile(file))
                    findViewById<ImageView>(R.id.ivBackground).setImageURI(Uri.fromFile(file))
                    Picasso.get().load(file!!).resize(512, 512).placeholder(R.drawable.default_listing)
                            .into(findViewById<RoundedImageView>(R.id.iv_profile_pic))

                    Picasso.get().load(file!!).resize(512, 512).placeholder(R.drawable.default_listing)
                            .into(findViewById<ImageView>(R.id.ivBackground))

                    setFileToUpload()
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.error
            }
        } else if (requestCode == 443) {
            // The edit screen saves to preferences, so the stored user is read again instead of
            // the result intent.
            if (resultCode == Activity.RESULT_OK) {
                val user = MyAppPreferences.getInstance(currActivity).userDetails!!
                this.user = user
                setData()
            }
        } else if (requestCode == 453 && resultCode == Activity.RESULT_OK) {
            val user = MyAppPreferences.getInstance(currActivity).userDetails!!
            this.user = user
            if (data != null) {
                tagList.clear()
                tagList.addAll(data.getSerializableExtra("tagList") as ArrayList<TagsModel>)
                // Resetting to page 1 means a later getUserTagList call clears the list before
                // adding to it.
                page = 1
                totalCount = tagList.size
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Uploads in two steps, CDN details first and then the file. The progress dialog is hidden on
     * every callback path, and only a returned file name leads to updateProfileImage.
     */
    private fun setFileToUpload() {
        var dialog = AppUtils.showProgress(currActivity)
        // A null CDN response ends the chain here without an upload.
        UploadAWSFile.getAwsCdnDetails(currActivity, object : AWSResponseListener {
            override fun onResponse(awsCdnModal: Any?) {
                if (awsCdnModal != null) {
                    // Requires file to be set, which the crop branch of onActivityResult does just
                    // before calling this.
                    UploadAWSFile.uploadFile(currActivity, file!!, 0, awsCdnModal as AwsCdnModel, object : AWSResponseListener {
                        override fun onResponse(fileName: Any?) {
                            AppUtils.hideProgress(dialog)
                            if (fileName != null) {
                                updateProfileImage(fileName as String)
                            }
                        }
                    })
                } else {
                    AppUtils.hideProgress(dialog)
                }
            }
        })
    }

    companion object {
        /**
         * Sends the id as the userId extra, which onCreate checks first; passing 0 opens the own
         * profile.
         */
        fun open(currActivity: Activity, userId: Long) {
            val intent = Intent(currActivity, ProfileActivity::class.java)
            intent.putExtra("userId", userId)
            currActivity.startActivity(intent)
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }
}
