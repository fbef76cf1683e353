/*
 * Shows Tours entries as entertainment rows in a RecyclerView and handles row taps and like
 * toggling. Binding fills each row's text, image and like state, and on the last row of a
 * ViewAllDataActivity list it asks the listener for more data. A row tap opens the details screen
 * as an activity for the three activity hosts, or as a fragment swapped in through the parent
 * CityContainer for other hosts. Like taps call the V2 API and, on a response, edit the shared
 * Tours item in place and rebind every row.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.EntertainmentActivity
import app.wm.chinatravel.activities.EntertainmentDetailsActvity
import app.wm.chinatravel.activities.SearchActivity
import app.wm.chinatravel.activities.ViewAllDataActivity
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.EntertainmentDetailsFragment
import app.wm.chinatravel.fragments.EntertainmentFragment
import app.wm.chinatravel.listeners.LoadMoreData
import app.wm.chinatravel.modal.Tours
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import java.util.ArrayList

import org.json.JSONObject

/**
 * entertainment is null when an activity hosts the list. When it is non-null, its parent fragment
 * must be a CityContainer, or the cast in init throws.
 */
class AdapterEntertainment(
    var context: Activity,
    var arrEntertainemnt: ArrayList<Tours>,
    var entertainment: EntertainmentFragment?
) : RecyclerView.Adapter<AdapterEntertainment.MyViewHolder>() {
    companion object {
        private val inflater: LayoutInflater? = null

    }

    internal var selected_Position = 0
    /**
     * Shared by all holders and reloaded from preferences each time a holder is created, so it
     * holds the login state as of the newest holder.
     */
    var user: User? = null
    /**
     * Set only through loadMore(). In ViewAllDataActivity it must be set before the last row
     * binds, because reading an unset lateinit throws.
     */
    private lateinit var loadMoreListener: LoadMoreData

    /**
     * Assigned only when entertainment is non-null. Only the fragment branch of the row click
     * reads it.
     */
    internal lateinit var cityContainer: CityContainer

    init {
        if (entertainment != null) cityContainer = entertainment!!.parentFragment as CityContainer

    }


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var tv_Name: TextView = view.findViewById<View>(R.id.tv_Name) as TextView
        internal var tvlocation: TextView = view.findViewById<View>(R.id.tvlocation) as TextView
        internal var tv_totalreviews: TextView = view.findViewById<View>(R.id.tv_totalreviews) as TextView
        internal var tv_noofLikes: TextView = view.findViewById<View>(R.id.tv_noofLikes) as TextView
        internal var tv_type: TextView = view.findViewById<View>(R.id.tv_type) as TextView
        internal var tv_rating: TextView = view.findViewById<View>(R.id.tv_rating) as TextView
        internal var iv_cinema: ImageView = view.findViewById<View>(R.id.iv_cinema) as ImageView
        internal var btnLike: ImageView = view.findViewById<View>(R.id.btnLike) as ImageView
        internal var btnUnlike: ImageView = view.findViewById<View>(R.id.btnUnlike) as ImageView

        init {
            user = MyAppPreferences.getInstance(context).userDetails

            view.setOnClickListener {
                if (context is SearchActivity || context is ViewAllDataActivity || context is EntertainmentActivity) {
                    val intent = Intent(context, EntertainmentDetailsActvity::class.java)
                    // position is read when the tap happens, so the extras name the item currently
                    // shown in this holder rather than the one it first bound.
                    intent.putExtra("EntertainmentID", arrEntertainemnt[position].id)
                    // Activity hosts pass no fragment; their category is 0, as for the other lists.
                    intent.putExtra("CatID", entertainment?.categryid ?: 0)
                    intent.putExtra("EntertainmentName", arrEntertainemnt[position].name)
                    context.startActivity(intent)
                } else {
                    // This branch runs for any host other than the three activities, so it relies
                    // on entertainment being set. The bundle uses the same keys as the intent
                    // extras.
                    val entertainmentDetailsFragment = EntertainmentDetailsFragment()
                    val bundle = Bundle()
                    bundle.putInt("EntertainmentID", arrEntertainemnt[position].id)
                    bundle.putInt("CatID", entertainment!!.categryid)
                    bundle.putString("EntertainmentName", arrEntertainemnt[position].name)
                    entertainmentDetailsFragment.arguments = bundle
                    cityContainer.changeFragment(entertainmentDetailsFragment)
                }
            }


            // btnLike is shown for a liked item, so tapping it removes the like
            btnLike.setOnClickListener {
                // With no stored user, a tap only opens login and leaves the like state unchanged.
                if (user != null) {

                    callEntertainmentUnLike(arrEntertainemnt[position], arrEntertainemnt[position].id)


                } else {
                    MyAppSession.openLoginActivity(context)

                }

            }
            // btnUnlike is visible only when is_liked is "0", so tapping it adds a like.
            btnUnlike.setOnClickListener {
                if (user != null) {
                    callEntertainmentLike(arrEntertainemnt[position], arrEntertainemnt[position].id)
                } else {
                    MyAppSession.openLoginActivity(context)
                }

            }
        }
    }

    /**
     * On any non-null response, total_likes goes up by one and is_liked becomes "1"; for example
     * "12" becomes "13". If total_likes is null or not numeric, the exception is thrown before
     * is_liked changes, so the item and the list stay as they were.
     */
    private fun callEntertainmentLike(tour: Tours, id: Int) {

        val call = APIClient.getClientV2().TourLike(MyAppSession.getLocale(), id.toString())

        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                try {
                    if (response != null) {
                        JSONObject(response).optString("message")
                        val totalrate = tour.total_likes!!.toInt()
                        tour.is_liked = "1"
                        tour.total_likes = (totalrate + 1).toString()
                        // Rebinding every row swaps btnLike and btnUnlike and refreshes the count
                        // text from the edited item.
                        notifyDataSetChanged()

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

        })
    }

    /**
     * Mirror of the like call: "13" becomes "12" and is_liked becomes "0". The count has no lower
     * bound, so "0" becomes "-1".
     */
    private fun callEntertainmentUnLike(tour: Tours, id: Int) {

        val call = APIClient.getClientV2().TourUnLike(MyAppSession.getLocale(), id.toString())

        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                try {
                    if (response != null) {
                        JSONObject(response).optString("message")
                        val totalrate = tour.total_likes!!.toInt()
                        tour.is_liked = "0"
                        tour.total_likes = (totalrate - 1).toString()
                        notifyDataSetChanged()

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_entertainment, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val tours = arrEntertainemnt[position]

        // Reaching the last row during binding is the only trigger for paging, and only in
        // ViewAllDataActivity.
        if (context is ViewAllDataActivity && position == arrEntertainemnt.size - 1) {
            loadMoreListener.loadMore()
        }
        AppUtils.setText(holder.tv_Name, tours.name)
        AppUtils.loadImageCrop(AppUtils.setImagePath(tours.file, "Malls"), holder.iv_cinema, R.drawable.default_listing, 140, 512)
        AppUtils.setText(holder.tv_rating, tours.average_rating)
        AppUtils.setText(holder.tvlocation, tours.address)
        // The count strings are joined with localized labels, so a null count is shown as the text
        // "null".
        AppUtils.setText(holder.tv_noofLikes, tours.total_likes + " " + context.getString(R.string.likes))
        AppUtils.setText(holder.tv_totalreviews, tours.total_reviews + " " + context.getString(R.string.reviews))
        // Only the exact string "0" counts as not liked. Any other value, null included, shows
        // btnLike.
        if (tours.is_liked == "0") {
            holder.btnLike.visibility = View.GONE
            holder.btnUnlike.visibility = View.VISIBLE
        } else {
            holder.btnLike.visibility = View.VISIBLE
            holder.btnUnlike.visibility = View.GONE
        }


    }

    override fun getItemCount() = arrEntertainemnt.size
    /**
     * Registers the paging callback that onBindViewHolder uses.
     */
    fun loadMore(listner: LoadMoreData) {
        loadMoreListener = listner

    }
}
