/*
 * Builds a Feed from the description, the media copied into cache, the chosen place and the
 * selected tags, then passes it to ChooseLocationActivity and waits for its result. Results arrive
 * in onActivityResult: 125 carries a place, PICK_IMAGE and PICK_VIDEO add a PostMedia, and 129
 * broadcasts the kept feed with the chosen country and city and then finishes. refreshView and
 * setButtonEnabling redraw from mediaList, checkIn and selectedTagList after each change. The
 * launch type can start a pick at once and is forwarded in the broadcast.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterGalleryPost
import app.wm.chinatravel.adapters.AdapterPostCreateTags
import app.wm.chinatravel.modal.Feed
import app.wm.chinatravel.modal.Places
import app.wm.chinatravel.modal.PostMedia
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_create_post.*

import org.json.JSONObject

import java.io.File
import java.io.FileOutputStream
import java.io.Serializable

/**
 * Composes a post: text, photos or videos, a check-in place and categories (tags). The post then
 * goes through ChooseLocationActivity (country and city) and is handed to FeedsFragment by the
 * "upload.post.receiver" broadcast, which uploads its media and submits it.
 */
class CreatePostActivity : LocalizeActivity(), View.OnClickListener {

    private val currActivity: Activity = this
    // 0 text, 1 image, 2 video, 3 check-in, 5 from Home's menu
    private var type = 0
    /**
     * Public, and kept apart from tagList, which holds every tag shown. Only tags in this list go
     * into the feed's tagsIds.
     */
    val selectedTagList = ArrayList<TagsModel>()
    private val tagList = ArrayList<TagsModel>()
    private val mediaList = ArrayList<PostMedia>()
    /**
     * Set by the place result (request 125) and cleared by tapping tvCheckIn.
     */
    private var checkIn: Places? = null
    private lateinit var adapterGallery: AdapterGalleryPost
    private lateinit var adapterTags: AdapterPostCreateTags
    /**
     * Kept because ChooseLocationActivity returns only location extras, and the 129 result has to
     * send this same feed with them.
     */
    private var feed: Feed? = null

    companion object {
        private const val PICK_IMAGE = 101
        private const val PICK_VIDEO = 102

        fun open(activity: Activity, type: Int) {
            val intent = Intent(activity, CreatePostActivity::class.java)
            intent.putExtra("type", type)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_post)
        // Read before the switch below, which can open a picker or the place screen as soon as the
        // composer starts.
        type = intent.getIntExtra("type", 0)
        setActions()
        getTags()
        when (type) {
            1 -> pickMedia("image/*", PICK_IMAGE)
            2 -> pickMedia("video/*", PICK_VIDEO)
            // Request code 125 is the one onActivityResult reads as a place result.
            3 -> PlacesActivity.open(currActivity, 125)
        }
        // The first draw hides the empty media row and the check-in line and dims the post button.
        refreshView()
    }

    private fun setActions() {
        ivBack.setOnClickListener(this)
        btnPost.setOnClickListener(this)
        ivAddImage.setOnClickListener(this)
        ivAddVideo.setOnClickListener(this)
        ivAddCheckIn.setOnClickListener(this)
        tvCheckIn.setOnClickListener(this)

        val user = MyAppPreferences.getInstance(currActivity).userDetails
        tvUserName.text = user?.name
        // The author's header shows the stored user's name and a 100 by 100 cropped profile image,
        // falling back to the profile drawable.
        AppUtils.loadImageCrop(AppUtils.setImagePath(user?.profileImage, "UserProfileImg"), ivUser, R.drawable.profile, 100, 100)

        etDescription.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The button's look follows every edit, including clearing the text.
                setButtonEnabling()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        rvMedia.layoutManager = LinearLayoutManager(currActivity, LinearLayoutManager.HORIZONTAL, false)
        adapterGallery = AdapterGalleryPost(currActivity, mediaList)
        rvMedia.adapter = adapterGallery
        rvTags.layoutManager = LinearLayoutManager(currActivity, LinearLayoutManager.HORIZONTAL, false)
        adapterTags = AdapterPostCreateTags(currActivity, tagList)
        rvTags.adapter = adapterTags
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivBack -> onBackPressed()
            R.id.ivAddImage -> pickMedia("image/*", PICK_IMAGE)
            R.id.ivAddVideo -> pickMedia("video/*", PICK_VIDEO)
            R.id.ivAddCheckIn -> PlacesActivity.open(currActivity, 125)
            R.id.tvCheckIn -> {
                // Tapping the shown place removes it, and the redraw may dim the button if nothing
                // else is left.
                checkIn = null
                refreshView()
            }
            R.id.btnPost -> {
                // A post needs at least some text, a photo or video, or a place.
                if (!isPostValid()) {
                    Toast.makeText(currActivity, getString(R.string.empty_post), Toast.LENGTH_LONG).show()
                    return
                }
                val newFeed = Feed()
                newFeed.description = etDescription.text.toString().trim()
                // Copies of the lists go into the feed, so the composer's lists can change without
                // changing the feed being sent.
                newFeed.gallery = ArrayList(mediaList)
                newFeed.tagsIds = ArrayList(selectedTagList)
                newFeed.tagFriendIds = ArrayList<Long>()
                newFeed.travelingToAttributeId = ""
                newFeed.message_locale = MyAppSession.getLocale()
                // Without a place the feed keeps its check-in fields unset.
                checkIn?.let {
                    newFeed.checkIn = it
                    newFeed.checkInAttribute = it.attributeType
                    newFeed.checkInAttributeId = it.id ?: ""
                }
                feed = newFeed
                // Nothing is sent here. Sending depends on the result handled under request 129.
                ChooseLocationActivity.open(currActivity, newFeed)
            }
        }
    }

    private fun isPostValid(): Boolean {
        return etDescription.text.toString().isNotBlank() || mediaList.isNotEmpty() || checkIn != null
    }

    fun setButtonEnabling() {
        // Only the alpha changes. The button stays clickable and the tap rechecks isPostValid.
        btnPost.alpha = if (isPostValid()) 1f else 0.5f
    }

    fun refreshView() {
        // The media row appears once the first item is added and hides again when mediaList is
        // empty.
        rvMedia.visibility = if (mediaList.isEmpty()) View.GONE else View.VISIBLE
        if (checkIn != null) {
            tvCheckIn.visibility = View.VISIBLE
            tvCheckIn.text = "${getString(R.string.checked_in)} ${checkIn!!.name}"
        } else {
            tvCheckIn.visibility = View.GONE
        }
        // Joins the selected tags' names with ", ". A tag with no name adds an empty entry. No
        // tags gives an empty label.
        tvSelectedTags.text = selectedTagList.joinToString(", ") { it.tagName ?: "" }
        setButtonEnabling()
    }

    private fun pickMedia(mimeType: String, requestCode: Int) {
        // ACTION_GET_CONTENT lets the user choose from any app that offers this MIME type, and the
        // chooser shows the select_media title.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = mimeType
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_media)), requestCode)
    }

    /**
     * Copies the picked item into the app's cache, because the upload needs a file.
     */
    private fun copyToCache(uri: Uri, extension: String): File? {
        return try {
            // The millisecond time in the name keeps two picks from writing over each other's
            // file.
            val file = File(cacheDir, "post_${System.currentTimeMillis()}.$extension")
            // A null stream, like any read or write failure, is caught below and gives null, so
            // the pick is dropped.
            contentResolver.openInputStream(uri)!!.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun getTags() {
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), "", 1)
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val data = JSONObject(response).optJSONObject("data")
                        // The tag array is read as the string under data.data. If data is missing,
                        // the exception is caught and no tags are shown.
                        val list = Gson().fromJson<ArrayList<TagsModel>>(data.optString("data"), object : TypeToken<ArrayList<TagsModel>>() {}.type)
                        if (list != null) {
                            // Nothing is chosen until the user taps a tag.
                            list.forEach { it.isSelected = false }
                            // Appended, not replaced. This is safe only because getTags runs once,
                            // in onCreate.
                            tagList.addAll(list)
                            adapterTags.notifyDataSetChanged()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            125 -> {
                // A cancelled place screen never gets here, because non-OK results return above.
                // The old place is then kept.
                checkIn = data?.getSerializableExtra("placeModel") as Places?
                refreshView()
            }
            PICK_IMAGE, PICK_VIDEO -> {
                val uri = data?.data ?: return
                val isImage = requestCode == PICK_IMAGE
                // Images are saved with the jpg extension and videos with mp4, whatever the source
                // format. If the copy fails, nothing is added.
                val file = copyToCache(uri, if (isImage) "jpg" else "mp4") ?: return
                val media = PostMedia()
                media.file = file
                // 0 marks an image and 1 a video. A video may also carry a thumb file.
                media.mediaType = if (isImage) 0 else 1
                if (!isImage) {
                    // The thumbnail is made from the cached copy. If it cannot be made, the video
                    // is still added, but without a thumb.
                    val thumb: Bitmap? = ThumbnailUtils.createVideoThumbnail(file.path, MediaStore.Video.Thumbnails.MINI_KIND)
                    if (thumb != null) {
                        // Stored next to the video as <name>_thumb.jpg at JPEG quality 80.
                        val thumbFile = File(cacheDir, "${file.nameWithoutExtension}_thumb.jpg")
                        FileOutputStream(thumbFile).use { thumb.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                        media.thumb = thumbFile
                    }
                }
                mediaList.add(media)
                adapterGallery.notifyDataSetChanged()
                refreshView()
            }
            129 -> {
                // With a country chosen the post goes to the feed here; Skip has already sent it.
                if (data != null && data.hasExtra("countryId")) {
                    val intent = Intent("upload.post.receiver")
                    intent.putExtra("feed", feed as Serializable)
                    // Missing country or city ids become 0 through the getIntExtra default.
                    intent.putExtra("countryId", data.getIntExtra("countryId", 0))
                    intent.putExtra("cityId", data.getIntExtra("cityId", 0))
                    intent.putExtra("countryName", data.getStringExtra("countryName"))
                    intent.putExtra("cityName", data.getStringExtra("cityName"))
                    intent.putExtra("type", type)
                    sendBroadcast(intent)
                }
                // The composer closes after any OK result under 129, whether or not a broadcast
                // was sent.
                finish()
            }
        }
    }
}
