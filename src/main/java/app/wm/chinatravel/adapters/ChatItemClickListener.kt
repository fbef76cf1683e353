/*
 * Handles a tap on a chat row by reading the row's message from the adapter's list and acting on
 * its file type. Photo messages open a full-screen image viewer with one image path. Location
 * messages open a map query at the message's latitude and longitude. All other types do nothing.
 */
package app.wm.chinatravel.adapters

import android.content.Intent
import android.net.Uri
import android.view.View
import app.wm.chinatravel.utils.AppUtils
import com.stfalcon.frescoimageviewer.ImageViewer

class ChatItemClickListener(private val holder: NewAdapterChat.MyViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        val position = holder.adapterPosition
        // A negative adapter position means the holder is not bound to a list item, so the tap is
        // ignored rather than used as a list index.
        if (position < 0) return
        val model = holder.adapter.chatList[position]
        when (model.fileType) {
            // photo message
            1 -> {
                val imageList = ArrayList<Any>()
                imageList.add(AppUtils.setImagePath(model.message, "awsImage"))
                ImageViewer.Builder(holder.adapter.currActivity, imageList).show()
            }
            // location message
            4 -> {
                val uri = "http://maps.google.com/maps?q=loc:" + model.latitude + "," + model.longitude
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                // Setting the class name sends the intent straight to the Google Maps activity
                // instead of letting the system pick a handler for the URL.
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
                holder.adapter.currActivity.startActivity(intent)
            }
            else -> {

            }
        }
    }
}
