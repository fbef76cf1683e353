/*
 * Shows one gallery photo as a banner and writes the photo's position into a text view. Picasso
 * loads the photo into a rounded image, 200 by 200 and centre-cropped, with a placeholder. create
 * packs the PhotoGallery and position into the arguments, and onCreateView reads them back, so the
 * fragment must be built through create or given the same keys.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.PhotoGallery

import com.github.siyamed.shapeimageview.RoundedImageView
import com.squareup.picasso.Picasso

class ShippingBannerFragment: Fragment() {
    private var gallery = PhotoGallery()
    private lateinit var rootView: View
    private lateinit var currActivity: Activity
    
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_shipping_banner, container, false)
        currActivity = activity!!
        // Throws if the fragment was created without a "gallery" argument, because both the !! and
        // the cast fail.
        gallery = arguments!!.getSerializable("gallery") as PhotoGallery
        
    
        // The file name is appended to a fixed base path; centerCrop after resize fills the square
        // without distorting the image.
        Picasso.get().load( "http://cdn.example/uploads/images/" + gallery.getFileName()).resize(200, 200).centerCrop().
                placeholder(R.drawable.dlilchina_placeholder).into(rootView.findViewById(R.id.ivCompanyBanner) as RoundedImageView)
        getExtra()
        return rootView
    }
    
    companion object {
        /**
         * Creates a banner fragment for the given gallery photo and its position.
         */
        fun create(gallery: PhotoGallery, position: Int): ShippingBannerFragment {
            val f = ShippingBannerFragment()
    
            val args = Bundle()
            args.putSerializable("gallery", gallery)
            args.putInt("position", position)
            f.arguments = args

            return f
        }
    }
    
    private fun getExtra(){
        if (arguments != null) {
            // getInt returns 0 when "position" is missing, and the value is shown exactly as
            // passed to create.
            val position = arguments!!.getInt("position")
            rootView.findViewById<TextView>(R.id.tvNoOfPhotos).setText(position.toString())
        }
    }
    
}
