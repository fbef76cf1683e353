/*
 * Binds a list of restaurants into RecyclerView rows showing image, name, address, like count,
 * rating, review count, cuisines and a like toggle. Tapping a row opens the restaurant details in
 * one of two ways. Inside a search, view-all or restaurant activity it starts a details activity.
 * Anywhere else it swaps in a details fragment through the CityContainer that is the parent of the
 * given RestaurantFragment. Like and unlike taps call the API when a user is stored in
 * preferences, and otherwise open login. A response mutates the tapped item and refreshes the
 * whole list.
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
import app.wm.chinatravel.activities.RestaurantActivity
import app.wm.chinatravel.activities.RestaurantDetailsActivity
import app.wm.chinatravel.activities.SearchActivity
import app.wm.chinatravel.activities.ViewAllDataActivity
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.RestaurantDetailsFragment
import app.wm.chinatravel.fragments.RestaurantFragment
import app.wm.chinatravel.listeners.LoadMoreData
import app.wm.chinatravel.modal.Restaurant
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import org.json.JSONObject

class AdapterRestaurant(var context: Activity, var arrRestaurant: ArrayList<Restaurant>, var restaurant: RestaurantFragment?) : RecyclerView.Adapter<AdapterRestaurant.MyViewHolder>() {

    companion object {
        private val inflater: LayoutInflater? = null
    }

    internal var selected_Position: Int = 0
    /**
     * Written each time a view holder is created, from the stored user details; null means nobody
     * is logged in, so both like buttons route to login.
     */
    var user: User? = null

    /**
     * Assigned only when a RestaurantFragment is passed in; the row-click fragment branch reads
     * it, so that branch requires a non-null restaurant.
     */
    internal lateinit var cityContainer: CityContainer
    /**
     * Must be assigned through loadMore before any row binds when the adapter is hosted in
     * ViewAllDataActivity, because binding the last row calls it.
     */
    private lateinit var loadMoreListner: LoadMoreData

    init {

        if (restaurant != null) {
            cityContainer = restaurant!!.parentFragment as CityContainer
        }

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(
                R.layout.row_restaurant,
                viewGroup, false)
        return MyViewHolder(view)
    }

    /**
     * Sends a like for the id under the session locale, then on any non-null response marks the
     * item liked and bumps its count. For example, "12" becomes "13" with is_liked "1".
     * total_likes is parsed before anything is written, so a null or non-numeric count leaves the
     * item untouched.
     */
    internal fun callRestaurantLike(item: Restaurant,  id: Int) {

        val call = APIClient.getClientV2().RestaurantLike(MyAppSession.locale,id.toString())

        APIClient.getResponse(call,context, null,false,object :RetrofitResponse{
            override fun onResponse(s: String?) {

                if (s !=null )
                {
                    try {
                        val json = JSONObject(s)
                        val message = json.optString("message")

                        var count = Integer.parseInt(item.total_likes!!)

                        item.is_liked = "1"

                        item.total_likes = (count+1).toString()

                        // Rebinds every row so the mutated item's count text and button visibility
                        // are redrawn.
                        notifyDataSetChanged()


                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

            }
        })
    }

    /**
     * Mirror of callRestaurantLike: on a non-null response it sets is_liked to "0" and lowers the
     * parsed count by one, so "13" becomes "12".
     */
    internal fun callRestaurantUnLike( item: Restaurant, id: Int) {

        val call = APIClient.getClientV2().RestaurantUnLike(MyAppSession.locale,id.toString())

        APIClient.getResponse(call,context, null,false,object :RetrofitResponse{
            override fun onResponse(s: String?) {

                if (s !=null )
                {
                    try {
                        val json = JSONObject(s)
                        val message = json.optString("message")

                        var count = Integer.parseInt(item.total_likes!!)

                        item.is_liked = "0"

                        item.total_likes = (count-1).toString()

                        notifyDataSetChanged()


                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

            }
        })
    }

    override fun onBindViewHolder(myViewHolder: MyViewHolder, position: Int) {
        val data = arrRestaurant[position]

        if (context is ViewAllDataActivity) {
            // Only the view-all screen pages. Binding the final row, for example position 19 of 20
            // items, asks the listener for more data.
            if (position == arrRestaurant.size - 1) {
                loadMoreListner.loadMore()
            }
        }


        // The image path comes from AppUtils.setImagePath using the item's file and the
        // "Restaurants" label, with default_listing as the fallback drawable.
        AppUtils.loadImageCrop(AppUtils.setImagePath(data.file, "Restaurants"), myViewHolder.iv_Img,
                R.drawable.default_listing, 350,768)

        AppUtils.setText(myViewHolder.tv_Name, data.name)
        AppUtils.setText(myViewHolder.tvLocation, data.address)


        AppUtils.setText(myViewHolder.tv_noofLikes,data.total_likes+" "+context.getString(R.string.likes))
        AppUtils.setText(myViewHolder.tv_rating, data.average_rating)
        AppUtils.setText(myViewHolder.tv_totalreviews, data.total_reviews+" "+context.getString(R.string.reviews))
        // Only an exact "0" counts as not liked. Null or any other value shows the like button,
        // whose tap unlikes.
        if("0".equals(data.is_liked,false))
        {
            myViewHolder.btnLike.visibility = View.GONE
            myViewHolder.btnUnlike.visibility = View.VISIBLE
        }else
        {
            myViewHolder.btnLike.visibility = View.VISIBLE
            myViewHolder.btnUnlike.visibility = View.GONE
        }

        // Cuisines
        myViewHolder.tv_cusinies.text = ""
        // The cuisine text is cleared just above because holders are recycled, so a restaurant
        // with a null or empty list shows nothing instead of the previous row's cuisines.
        if (data.cuisines != null) {
            if (data.cuisines!!.size > 0) {

                var cuisinies = "";

                // Null entries are skipped; each remaining cuisine is wrapped in a spaced bullet
                // separator, so ["Sichuan", null, "Dim Sum"] yields two bulleted names.
                for (s in data.cuisines!!) {
                    val value = s
                    println(value)
                    value?.let {
                        cuisinies += "   •   " + s + "   ";
                    }

                }

                AppUtils.setText(myViewHolder.tv_cusinies, cuisinies);
            }
        }

    }

    override fun getItemCount(): Int {
        return arrRestaurant.size
    }

    fun loadMore(loadMoreData: LoadMoreData) {
        loadMoreListner = loadMoreData
    }

    /**
     * Inner so its click handlers can reach the adapter's context, list, user and fragment.
     */
    inner class MyViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
        internal val tvRestaurantType: TextView
        internal val tv_Name: TextView
        internal val tvLocation: TextView
        internal val tv_rating: TextView
        internal val tv_noofLikes: TextView
        internal val tv_totalreviews: TextView
        internal val tv_cusinies: TextView
        internal var iv_Img: ImageView
        internal var btnLike: ImageView
        internal var btnUnlike: ImageView

        init {
            tv_Name = view.findViewById(R.id.tv_Name)
            tvLocation = view.findViewById(R.id.tvLocation)
            tv_rating = view.findViewById(R.id.tv_rating)
            tv_noofLikes = view.findViewById(R.id.tv_noofLikes)
            tv_totalreviews = view.findViewById(R.id.tv_totalreviews)
            iv_Img = view.findViewById(R.id.rest_Img)
            tvRestaurantType = view.findViewById(R.id.tvRestaurantType)
            tv_cusinies = view.findViewById(R.id.tv_cusinies)
            btnLike = view.findViewById(R.id.btnLike)
            btnUnlike = view.findViewById(R.id.btnUnlike)
            // Reread from preferences on every holder creation, so a login made after rows exist
            // is picked up only by newly created holders.
            user = MyAppPreferences.getInstance(context).getUserDetails()
            view.setOnClickListener {
                // position is read when the tap happens, so it indexes the list as it is then.
                // Activity hosts get an intent with CatID fixed at 0. Other hosts build a fragment
                // carrying the fragment's categryid instead.
                if (context is SearchActivity || context is ViewAllDataActivity || context is RestaurantActivity) {
                    context.startActivity(
                            Intent(context, RestaurantDetailsActivity::class.java).putExtra(
                                    "RestaurantID",
                                    arrRestaurant[position].id
                            ).putExtra("CatID", 0).putExtra(
                                    "RestaurantName",
                                    arrRestaurant[position].name
                            )
                    )
                } else {
                    val restaurantDetailsFragment =
                        RestaurantDetailsFragment()
                    val data = Bundle()
                    data.putInt("RestaurantID", arrRestaurant[position].id)
                    data.putInt("CatID", restaurant!!.categryid)
                    data.putString("RestaurantName", arrRestaurant[position].name)
                    restaurantDetailsFragment.arguments = data
                    cityContainer.changeFragment(restaurantDetailsFragment)
                }
            }

            // The like button is shown for liked items, so tapping it removes the like
            btnLike.setOnClickListener {

                if (user !=null)
                {
                    // Passes the item itself so callRestaurantUnLike can update its fields after
                    // the response arrives.
                    callRestaurantUnLike(arrRestaurant[position],arrRestaurant[position].id)
                }
                else
                {
                    MyAppSession.openLoginActivity(context)
                }

            }

            btnUnlike.setOnClickListener {

                if (user!=null)
                {
                    callRestaurantLike(arrRestaurant[position],arrRestaurant[position].id)
                }
                else
                {
                    MyAppSession.openLoginActivity(context)
                }

            }
        }
    }

}
