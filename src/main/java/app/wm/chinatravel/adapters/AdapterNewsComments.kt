/*
 * Binds comment rows for a news item, showing each comment's poster name, text, profile image and
 * a formatted creation time. Comments whose userId equals the signed-in user's id get a different
 * background and white text, while all others get the default gradient and text colours. The like
 * count and reply views are hidden once, when each holder is created, and no bind step shows them
 * again.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.Comments
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences

class AdapterNewsComments(private val currActivity: Activity, private val commentList: ArrayList<Comments>) : RecyclerView.Adapter<AdapterNewsComments.MyViewHolder>() {
    /**
     * Read once when the adapter is built; when no user is stored, every comment gets the default
     * style.
     */
    private val user = MyAppPreferences.getInstance(currActivity).userDetails

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // Hidden in init, not in onBindViewHolder, because no bind step changes these views,
            // so recycled holders keep them hidden.
            val tvTotalLikes = view.findViewById<TextView>(R.id.tvTotalLikes)
            tvTotalLikes.visibility = View.GONE
            val tvReply = view.findViewById<TextView>(R.id.tvReply)
            tvReply.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_feed_comments, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val comment = commentList[position]
        // Both branches set the background and both text colours because a recycled holder still
        // carries the style of the comment it showed before.
        if (user != null && user.id == comment.userId) {
            val llUserComments = holder.itemView.findViewById<LinearLayout>(R.id.llUserComments)
            llUserComments.setBackgroundResource(R.drawable.comment_by_user_gradient)
            val tvCommentBy = holder.itemView.findViewById<TextView>(R.id.tvCommentBy)
            tvCommentBy.setTextColor(ContextCompat.getColor(currActivity, R.color.colorWhite))
            val tvCommentDesc = holder.itemView.findViewById<TextView>(R.id.tvCommentDesc)
            tvCommentDesc.setTextColor(ContextCompat.getColor(currActivity, R.color.colorWhite))
        } else {
            val llUserComments = holder.itemView.findViewById<LinearLayout>(R.id.llUserComments)
            llUserComments.setBackgroundResource(R.drawable.comment_default_gradient)
            val tvCommentBy = holder.itemView.findViewById<TextView>(R.id.tvCommentBy)
            tvCommentBy.setTextColor(ContextCompat.getColor(currActivity, R.color.colorTextDark))
            val tvCommentDesc = holder.itemView.findViewById<TextView>(R.id.tvCommentDesc)
            tvCommentDesc.setTextColor(ContextCompat.getColor(currActivity, R.color.colorText))
        }
        // The profile image path is built with the "awsImage" tag, and the profile drawable stands
        // in until it loads.
        AppUtils.loadImageCrop(
            AppUtils.setImagePath(comment.postedImage, "awsImage"),
            holder.itemView.findViewById(R.id.ivUserProfile), R.drawable.profile, 100, 100
        )
        val tvNmae = holder.itemView.findViewById<TextView>(R.id.tvCommentBy)
        tvNmae.text = comment.postedBy
        val tvCommentDesc = holder.itemView.findViewById<TextView>(R.id.tvCommentDesc)
        tvCommentDesc.text = comment.description
        val tvTime = holder.itemView.findViewById<TextView>(R.id.tvTime)
        // createdAt is parsed with the server UTC format and rewritten in the display format by
        // convertDateFormat.
        tvTime.text = AppUtils.convertDateFormat(
            comment.createdAt,
            AppUtils.serverUTCDateTimeFormat,
            AppUtils.displayDateTimeformat
        )
    }

    override fun getItemCount(): Int {
        return commentList.size
    }
}
