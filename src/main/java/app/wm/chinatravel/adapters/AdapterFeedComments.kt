/*
 * Shows a list of Comments as RecyclerView rows and handles the like toggle and the reply link on
 * each row. onBindViewHolder styles a row by whether the user stored in MyAppPreferences wrote it,
 * then fills in the avatar, time and counts. A tap on the likes label changes isLiked and
 * totalLikes in place, redraws the row at once and then calls likeComment or disLikeComment. A
 * null server response undoes the change. Otherwise the call updates the stored FeedActions list
 * of liked comment ids and, inside FeedCommentsActivity, broadcasts "feed.receiver" with action 2
 * so listeners can sync the count.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.CommentsReplyActivity
import app.wm.chinatravel.activities.FeedCommentsActivity
import app.wm.chinatravel.modal.Comments
import app.wm.chinatravel.modal.Feed
import app.wm.chinatravel.modal.FeedActions
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.github.siyamed.shapeimageview.CircularImageView

import kotlinx.android.synthetic.main.row_feed_comments.view.*

class AdapterFeedComments(val currActivity: Activity,val commentList: ArrayList<Comments>,val feedId:String,private val isReply:Boolean,val feed:Feed?) : RecyclerView.Adapter<AdapterFeedComments.MyViewHolder>() {

    // Read once when the adapter is built, so a later change of signed-in user does not restyle
    // rows until a new adapter is made.
    private val user: User? = MyAppPreferences.getInstance(currActivity).userDetails

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val comment = commentList[position]

        // Both branches set the background and both text colours, because a recycled row keeps
        // whatever the previous binding left on it.
        if (user != null && user.id == comment.userId) {
            holder.itemView.llUserComments.setBackgroundResource(R.drawable.comment_by_user_gradient)
            holder.itemView.tvCommentBy.setTextColor(ContextCompat.getColor(currActivity, R.color.colorWhite))
            holder.itemView.tvCommentDesc.setTextColor(ContextCompat.getColor(currActivity, R.color.colorWhite))
        }else{
            holder.itemView.llUserComments.setBackgroundResource(R.drawable.comment_default_gradient)
            holder.itemView.tvCommentBy.setTextColor(ContextCompat.getColor(currActivity, R.color.colorTextDark))
            holder.itemView.tvCommentDesc.setTextColor(ContextCompat.getColor(currActivity, R.color.colorText))
        }

        val imageurl = AppUtils.setImagePath(comment.postedImage, "awsImage")
        val ivUserProfile = holder.itemView.findViewById<CircularImageView>(R.id.ivUserProfile)
        AppUtils.loadImageCrop(imageurl, ivUserProfile, R.drawable.profile, 100, 100)

        holder.itemView.tvCommentBy.text = comment.postedBy
        holder.itemView.tvCommentDesc.text = comment.description
        holder.itemView.tvTime.text = AppUtils.convertDateFormat(comment.createdAt, AppUtils.serverUTCDateTimeFormat, AppUtils.displayDateTimeformat)
        // For example, totalLikes 3 shows "3 " followed by the likes string.
        holder.itemView.tvTotalLikes.text = "${comment.totalLikes} "+currActivity.getString(R.string.likes)
        holder.itemView.tvReply.text = "${comment.totalComments} "+currActivity.getString(R.string.reply)

        // Red marks a comment the current user has liked. The else branch resets the colour for
        // recycled rows.
        if(comment.isLiked) {
            holder.itemView.tvTotalLikes.setTextColor(ContextCompat.getColor(currActivity, R.color.colorRed))
        }else{
            holder.itemView.tvTotalLikes.setTextColor(ContextCompat.getColor(currActivity, R.color.colorText))
        }

    }

    override fun getItemCount(): Int = commentList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterFeedComments.MyViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_feed_comments, parent, false)

        return MyViewHolder(view)
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {

            // isReply is fixed for the adapter's life and bind never touches this visibility, so
            // hiding the view once per holder is enough.
            if(isReply) {
                itemView.tvReply.visibility = View.GONE
            }

            itemView.tvReply.setOnClickListener {
                // adapterPosition is read when the click happens, not at bind time, so it follows
                // rows that have moved since binding.
                val comment = commentList[adapterPosition]
                //Open comments reply screen
                CommentsReplyActivity.open(currActivity,feedId,feed,comment)
            }
            itemView.tvTotalLikes.setOnClickListener {
                val comment = commentList[adapterPosition]
                // The model changes before the request is sent. For example, an unliked comment
                // with 3 likes shows 4 at once, and the request callback takes it back to 3 if the
                // response is null.
                if(comment.isLiked){
                    comment.isLiked = false
                    comment.totalLikes = comment.totalLikes - 1
                    disLikeComment(comment,adapterPosition)
                }else{
                    comment.isLiked = true
                    comment.totalLikes = comment.totalLikes + 1
                    likeComment(comment,adapterPosition)
                }

                // Redraws only this row with the new count and colour, without waiting for the
                // network.
                notifyItemChanged(adapterPosition)
            }
        }
    }

    internal fun likeComment(comment: Comments,adapterPosition: Int){

        // Built from the session's locale, device id and device type plus the feed and comment
        // ids. The result is handled only in the callback below.
        var call = APIClient.getClientV2().likeComment(MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), feedId, comment.id)
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if(response != null){
                    // A missing stored FeedActions or a null list starts out empty, so the first
                    // like is still recorded.
                    var feedActions = MyAppPreferences.getInstance(currActivity).feedActions ?: FeedActions()
                    if(feedActions.feedCommentsLikes == null){
                        feedActions.feedCommentsLikes = ArrayList()
                    }
                    (feedActions.feedCommentsLikes as ArrayList<String>).add(0,comment.id)
                    MyAppPreferences.getInstance(currActivity).saveFeedActions(feedActions)


                    // The broadcast is sent only when hosted by FeedCommentsActivity. totalLikes
                    // already includes the optimistic +1.
                    if(currActivity is FeedCommentsActivity){
                        var intent = Intent("feed.receiver")
                        intent.putExtra("action", 2)
                        intent.putExtra("feedId", feedId)
                        intent.putExtra("commentId",comment.id)
                        intent.putExtra("likeAction", true)
                        intent.putExtra("totalLikes", comment.totalLikes)
                        currActivity.sendBroadcast(intent)
                    }
                }else{
                    // A null response counts as failure: the +1 is undone and the same position is
                    // redrawn.
                    comment.isLiked = false
                    comment.totalLikes = comment.totalLikes - 1
                    notifyItemChanged(adapterPosition)
                }
            }
        })
    }

    internal fun disLikeComment(comment: Comments,adapterPosition: Int){

        var call = APIClient.getClientV2().unlikeComment(MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), feedId, comment.id)
        APIClient.getResponse(call, currActivity,null,false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if(response != null){
                    // With nothing stored there is nothing to remove. These early returns also
                    // skip the save and the broadcast below.
                    var feedActions = MyAppPreferences.getInstance(currActivity).feedActions ?: return
                    if(feedActions.feedCommentsLikes == null) {
                        return
                    }
                    // removeIf exists only from API 24. Both branches remove every copy of the id,
                    // which also clears duplicates left by likeComment.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        (feedActions.feedCommentsLikes as ArrayList<String>).removeIf { it -> it == comment.id }
                    }else{
                        // Remove through the iterator to avoid a ConcurrentModificationException
                        val iterator = (feedActions.feedCommentsLikes as ArrayList<String>).iterator()
                        while(iterator.hasNext()){
                            if(iterator.next() == comment.id){
                                iterator.remove()
                            }
                        }

                    }
                    // Saves the trimmed list so a later load sees the comment as not liked.
                    MyAppPreferences.getInstance(currActivity).saveFeedActions(feedActions)

                    if(currActivity is FeedCommentsActivity){
                        var intent = Intent("feed.receiver")
                        intent.putExtra("action", 2)
                        intent.putExtra("feedId", feedId)
                        intent.putExtra("commentId",comment.id)
                        // likeAction false tells the receiver this was an unlike. totalLikes
                        // already reflects the optimistic −1.
                        intent.putExtra("likeAction", false)
                        intent.putExtra("totalLikes", comment.totalLikes)
                        currActivity.sendBroadcast(intent)
                    }
                }else{
                    // Failure restores the like and the count that were taken away before the
                    // request.
                    comment.isLiked = true
                    comment.totalLikes = comment.totalLikes + 1
                    notifyItemChanged(adapterPosition)
                }
            }
        })
    }


}
