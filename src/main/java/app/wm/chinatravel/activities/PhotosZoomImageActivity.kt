/*
 * Shows one image full screen in a zoomable TouchImageView, with a button that closes the screen
 * as Back would. onCreate inflates the layout, binds the two views, then loads the image from the
 * "arrPhotos" extra, which may arrive as a File or as a string.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.TouchImageView

class PhotosZoomImageActivity : LocalizeActivity() {
    lateinit var ivzoom: TouchImageView
    lateinit var iv_unzoom_button: ImageView
    lateinit var curr_activity: Activity
    private var dots: Array<TextView>? = null
    private var dotsLayout: LinearLayout? = null
    private var dotsCount: Int = 0
    internal var IVPrev: ImageView? = null
    internal var IVNext: ImageView? = null
    internal var arrImages: String? = null
    internal var viewPager: ViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_product_zoom_image)
        curr_activity = this
        // getIds must run before initActions, because initActions reads the lateinit ivzoom and
        // would throw if it were not yet bound.
        getIds()
        initActions()
    }

    private fun getIds() {
        ivzoom = findViewById(R.id.ivzoom) as TouchImageView
        iv_unzoom_button = findViewById(R.id.iv_unzoom_button) as ImageView
        iv_unzoom_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
    }

    private fun initActions() {
        // A File extra wins and becomes a file URI string; any other or missing serializable value
        // falls through to the string extra.
        arrImages = (intent.getSerializableExtra("arrPhotos") as? java.io.File)?.let { android.net.Uri.fromFile(it).toString() } ?: intent.getStringExtra("arrPhotos")
        if (arrImages != null) {
            // With a null or empty source, nothing is loaded, not even the default_listing
            // placeholder.
            if (arrImages!!.length != 0)
                AppUtils.loadImageInside(arrImages, ivzoom, R.drawable.default_listing, 1024, 1024)
        }
    }
}
