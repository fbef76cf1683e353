/*
 * Shows each RatingReviews entry as one row_rating_reviews row. onCreateViewHolder inflates a row,
 * and its holder finds the six views once. onBindViewHolder then fills them from the review at
 * that position through AppUtils helpers. The adapter reads arrReviews directly, so a caller that
 * changes the list must notify the adapter itself.
 */
package app.wm.chinatravel.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.RatingReviews
import app.wm.chinatravel.utils.AppUtils

/**
 * One row per review in the hotel, restaurant, theme-park and mall review lists.
 */
class AdapterRatingReviews(internal var context: Context, internal var arrReviews: ArrayList<RatingReviews>) : RecyclerView.Adapter<AdapterRatingReviews.MyViewHolder>() {

    /**
     * Looks up the row's views once per inflated row, so binding a recycled row does no
     * findViewById calls.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var ivUser: ImageView = view.findViewById(R.id.ivUser)
        internal var tvName: TextView = view.findViewById(R.id.tvName)
        internal var rbRating: RatingBar = view.findViewById(R.id.rbRating)
        internal var tvTitle: TextView = view.findViewById(R.id.tvTitle)
        internal var tvComments: TextView = view.findViewById(R.id.tvComments)
        internal var tvDate: TextView = view.findViewById(R.id.tvDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_rating_reviews, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val review = arrReviews[position]
        // The profile picture is cropped to 100 by 100, with R.drawable.profile passed as its
        // placeholder.
        AppUtils.loadImageCrop(AppUtils.setImagePath(review.profile_image, "UserProfileImg"), holder.ivUser, R.drawable.profile, 100, 100)
        AppUtils.setText(holder.tvName, review.name)
        // A null or non-numeric rating such as "4.5 stars" gives 0 stars, while "3.5" gives three
        // and a half.
        holder.rbRating.rating = review.rating?.toFloatOrNull() ?: 0f
        AppUtils.setText(holder.tvTitle, review.title)
        AppUtils.setText(holder.tvComments, review.comments)
        // created_at is converted from the server UTC pattern to the event month pattern before it
        // is shown.
        AppUtils.setText(holder.tvDate, AppUtils.convertDateFormat(review.created_at, AppUtils.serverUTCDateTimeFormat, AppUtils.eventMonthDateFormat))
    }

    override fun getItemCount(): Int {
        return arrReviews.size
    }
}
