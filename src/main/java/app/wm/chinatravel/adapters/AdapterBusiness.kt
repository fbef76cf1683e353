/*
 * Shows a list of tours as cards and lets the user like or unlike each one. The host fragment or
 * activity hands in the list, and binding fills each row from a Tours item. Tapping a row opens
 * BusinessDetailsFragment inside the enclosing CityContainer. The like buttons call the API, then
 * change the item's like flag and count in place and redraw the list. A host that implements
 * LoadMoreData must register through loadMore(), and binding the last row triggers the next page.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.SearchActivity
import app.wm.chinatravel.activities.ViewAllDataActivity
import app.wm.chinatravel.fragments.BusinessDetailsFragment
import app.wm.chinatravel.fragments.BusinessFragment
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.listeners.LoadMoreData
import app.wm.chinatravel.modal.Tours
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import org.json.JSONObject

class AdapterBusiness(
    var context: Activity,
    internal var arrBusiness: ArrayList<Tours>,
    var business: BusinessFragment?
) : RecyclerView.Adapter<AdapterBusiness.MyViewHolder>() {

    internal var selected_Position: Int = 0

    /**
     * Read from preferences each time a view holder is created, so the login check in the like
     * buttons reflects the stored user as of the most recent holder creation.
     */
    var user: User? = null

    /**
     * Set only when a BusinessFragment is passed in. Row taps rely on it, and they are skipped
     * only for search and view-all hosts.
     */
    internal lateinit var cityContainer: CityContainer

    companion object {
        private val inflater: LayoutInflater? = null
    }

    init {
        business?.let {
            // The fragment's parent must be a CityContainer, or this cast throws while the adapter
            // is being constructed.
            cityContainer = it.parentFragment as CityContainer
        }
    }


    /**
     * Method used to call api for like business
     */
    private fun callBusinessLike(tour: Tours, id: Int) {

        val call = APIClient.getClientV2().TourLike(MyAppSession.getLocale(), id.toString() + "")
        // The local item is updated only when the response body is non-null and parses as JSON. On
        // a parse error, or a null total_likes, the exception is caught and the count stays as it
        // was.
        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(s: String?) {
                if (s != null) {
                    try {
                        val jsonObject = JSONObject(s)
                        jsonObject.optString("message")
                        val totalLikes = tour.total_likes!!.toInt()
                        tour.is_liked = "1"
                        // Example: with total_likes "5" this stores "6" and sets is_liked to "1",
                        // and the rebind then shows btnLike instead of btnUnlike.
                        tour.total_likes = (totalLikes + 1).toString()
                        notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * Mirrors callBusinessLike. A successful response sets is_liked to "0" and lowers the stored
     * count by one, for example "6" becomes "5".
     */
    private fun callBusinessUnLike(tour: Tours, id: Int) {

        val call = APIClient.getClientV2().TourUnLike(MyAppSession.getLocale(), id.toString() + "")
        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(s: String?) {
                if (s != null) {
                    try {
                        val jsonObject = JSONObject(s)
                        jsonObject.optString("message")
                        val totalLikes = tour.total_likes!!.toInt()
                        tour.is_liked = "0"
                        tour.total_likes = (totalLikes - 1).toString()
                        notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }


    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Passing false for attachToRoot lets RecyclerView attach the row itself while the parent
        // still supplies layout params.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_business, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val bnk = arrBusiness[position]

        // When the host implements LoadMoreData, loadMore() must be called before the first bind,
        // or the lateinit listener throws. It fires when the last row is bound.
        if (context is LoadMoreData && position == arrBusiness.size - 1)
            loadMoreListner.loadMore()


        // The image path is built from the item's file under the "Malls" folder and cropped to 300
        // by 140, with default_listing as the placeholder.
        AppUtils.loadImageCrop(
            AppUtils.setImagePath(bnk.file, "Malls"),
            holder.iv_bank,
            R.drawable.default_listing,
            300,
            140
        )
        AppUtils.setText(holder.tv_Name, bnk.name)
        AppUtils.setText(holder.tvLocation, bnk.address)
        // Joins the raw count with a localized label, for example "12" plus the likes string.
        AppUtils.setText(holder.tv_noofLikes, "${bnk.total_likes} ${context.getString(R.string.likes)}")
        AppUtils.setText(holder.tv_totalreviews, "${bnk.total_reviews} ${context.getString(R.string.reviews)}")
        AppUtils.setText(holder.tv_rating, bnk.average_rating)
        // Only the exact value "0" counts as not liked. Any other value, including null, shows
        // btnLike.
        if (bnk.is_liked == "0") {
            holder.btnLike.visibility = View.GONE
            holder.btnUnlike.visibility = View.VISIBLE
        } else {
            holder.btnLike.visibility = View.VISIBLE
            holder.btnUnlike.visibility = View.GONE
        }
    }

    private lateinit var loadMoreListner: LoadMoreData

    fun loadMore(listner: LoadMoreData) {
        loadMoreListner = listner
    }

    override fun getItemCount(): Int {
        // Reads the list passed to the constructor directly, so callers that change it must notify
        // the adapter themselves.
        return arrBusiness.size
    }

    /**
     * Looks up its views once per inflated row and wires the click handlers. The handlers read the
     * holder's current position only when tapped, so recycled holders act on the row they now
     * show.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var tv_Name: TextView
        internal var tv_type: TextView
        internal var tvLocation: TextView
        internal var tv_noofLikes: TextView
        internal var tv_totalreviews: TextView
        internal var tv_rating: TextView
        internal var iv_bank: ImageView
        internal var btnLike: ImageView
        internal var btnUnlike: ImageView

        init {

            this.tv_Name = view.findViewById(R.id.tv_Name) as TextView
            this.tv_type = view.findViewById(R.id.tv_type) as TextView
            this.tvLocation = view.findViewById(R.id.tv_Location) as TextView
            this.tv_noofLikes = view.findViewById(R.id.tv_noofLikes) as TextView
            this.tv_totalreviews = view.findViewById(R.id.tv_totalreviews) as TextView
            this.tv_rating = view.findViewById(R.id.tv_rating) as TextView
            this.iv_bank = view.findViewById(R.id.iv_bank) as ImageView
            this.btnLike = view.findViewById(R.id.btnLike) as ImageView
            this.btnUnlike = view.findViewById(R.id.btnUnlike) as ImageView
            user = MyAppPreferences.getInstance(context).userDetails
            view.setOnClickListener {
                // Rows in these two hosts are display-only, and a tap there does nothing.
                if (context is SearchActivity || context is ViewAllDataActivity) return@setOnClickListener

                val fragmentBusinessDetails = BusinessDetailsFragment()
                val bundle = Bundle()
                // The details fragment reads the tour id, category id and name from these bundle
                // keys.
                bundle.putInt("BusinessID", arrBusiness[position].id)
                bundle.putInt("CatID", business!!.categryid)
                bundle.putString("BusinessName", arrBusiness[position].name)
                fragmentBusinessDetails.arguments = bundle
                cityContainer.changeFragment(fragmentBusinessDetails)
            }
            // The like button is shown for liked items, so tapping it removes the like
            btnLike.setOnClickListener {
                if (user != null) {
                    callBusinessUnLike(
                        arrBusiness[position],
                        arrBusiness[position].id
                    )
                } else {
                    MyAppSession.openLoginActivity(context)
                }
            }
            // btnUnlike is visible only for items that are not liked, so a tap here adds the like.
            // A user who is not logged in is sent to the login screen instead.
            btnUnlike.setOnClickListener {
                if (user != null) {
                    callBusinessLike(
                        arrBusiness[position],
                        arrBusiness[position].id
                    )
                } else {
                    MyAppSession.openLoginActivity(context)
                }
            }
        }
    }
}
