/*
 * Binds shopping-mall entries, held as Tours objects, to list rows that show an image, name,
 * address, likes, reviews and rating, and toggles likes over the network. Tapping a row opens
 * details in one of two ways: as ShoppingDetailsActivity when the host is one of three activities,
 * or otherwise as a ShoppingDetailsFragment swapped in through the CityContainer that is the
 * parent of the given ShoppingFragment. The like buttons call the API when a user is stored in
 * preferences and open login when none is. After a response, the adapter edits the Tours object in
 * place and redraws. Inside ViewAllDataActivity, binding the last row asks the LoadMoreData
 * listener for more items, so loadMore must be called first.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.SearchActivity
import app.wm.chinatravel.activities.ShoppingActivity
import app.wm.chinatravel.activities.ShoppingDetailsActivity
import app.wm.chinatravel.activities.ViewAllDataActivity
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.ShoppingDetailsFragment
import app.wm.chinatravel.fragments.ShoppingFragment
import app.wm.chinatravel.listeners.LoadMoreData
import app.wm.chinatravel.modal.Tours
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import org.json.JSONObject

import android.support.v7.widget.RecyclerView

class AdapterShopping(context: Activity, arrShopping: ArrayList<Tours>, shopping: ShoppingFragment?) :
        RecyclerView.Adapter<AdapterShopping.MyViewHolder>() {

    companion object {
        private val inflater: LayoutInflater? = null
    }

    var user: User? = null
    var context: Activity = context
    var arrShopping: ArrayList<Tours> = arrShopping
    var shopping: ShoppingFragment? = shopping
    internal var selected_Position = 0
    /**
     * Assigned only through loadMore(). If it is still unset when the last row binds in
     * ViewAllDataActivity, the lateinit access throws.
     */
    private lateinit var loadMoreListner: LoadMoreData
    internal lateinit var cityContainer: CityContainer

    init {
        if (this.shopping != null) {
            // cityContainer is assigned only when a fragment is passed in, and this cast throws if
            // that fragment's parent is not a CityContainer. The fragment branch of the row click
            // relies on it being set.
            cityContainer = shopping!!.getParentFragment() as CityContainer
        }
    }

    /**
     * Sends a like for id. Only after a non-null response does it mark the item liked and raise
     * its count, for example total_likes "12" becomes "13". A null or non-numeric count throws
     * inside the try, where the exception is only printed and the item stays unchanged.
     */
    internal fun callShoppingLike(tours: Tours, id: Int) {

        val call = APIClient.getClientV2().TourLike(MyAppSession.getLocale(), id.toString())
        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        // The message value is not used, but building the JSONObject throws on a
                        // body that is not a JSON object, and that skips the update below.
                        JSONObject(response).optString("message")
                        val likes = Integer.parseInt(tours.total_likes!!)
                        tours.is_liked = "1"
                        tours.total_likes = (likes + 1).toString()
                        // Redraws every row, because the tapped item's position is not passed into
                        // this method.
                        notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * Works like callShoppingLike but marks the item not liked and lowers the count, for example
     * "13" becomes "12". It follows the same null-response and exception handling.
     */
    internal fun callShoppingUnLike(tours: Tours, id: Int) {
        val call = APIClient.getClientV2().TourUnLike(MyAppSession.getLocale(), id.toString())
        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        JSONObject(response).optString("message")
                        val likes = Integer.parseInt(tours.total_likes!!)
                        tours.is_liked = "0"
                        tours.total_likes = (likes - 1).toString()
                        notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_shoppingmall, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val tours = arrShopping[position]
        if (context is ViewAllDataActivity) {
            // Binding the final row, for example position 19 of 20, requests the next page. The
            // request fires again each time that row is rebound.
            if (position == arrShopping.size - 1) {
                loadMoreListner.loadMore()
            }
        }
        // The image path is built from the item's file plus "Malls", and default_listing is passed
        // along as the fallback drawable.
        AppUtils.loadImageCrop(AppUtils.setImagePath(tours.file, "Malls"), holder.iv_shopping,
                R.drawable.default_listing, 320, 768)
        AppUtils.setText(holder.tv_name, tours.name)
        AppUtils.setText(holder.tvLocation, tours.address)
        AppUtils.setText(holder.tv_noofLikes, tours.total_likes + " " + context.getString(R.string.likes))
        AppUtils.setText(holder.tv_totalreviews, tours.total_reviews + " " + context.getString(R.string.reviews))
        AppUtils.setText(holder.tv_rating, tours.average_rating)

        // Only the exact string "0" counts as not liked. Any other value, including null, hides
        // btnUnlike and shows btnLike.
        if (tours.is_liked == "0") {
            holder.btnLike.visibility = View.GONE
            holder.btnUnlike.visibility = View.VISIBLE
        } else {
            holder.btnLike.visibility = View.VISIBLE
            holder.btnUnlike.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return arrShopping.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var tv_name: TextView = view.findViewById<View>(R.id.tv_name) as TextView
        internal var tvLocation: TextView = view.findViewById<View>(R.id.tvLocation) as TextView
        internal var tv_totalreviews: TextView
        internal var tv_noofLikes: TextView = view.findViewById<View>(R.id.tv_noofLikes) as TextView
        internal var tv_type: TextView
        internal var tv_rating: TextView
        internal var iv_shopping: ImageView = view.findViewById<View>(R.id.iv_shopping) as ImageView
        internal var btnLike: ImageView
        internal var btnUnlike: ImageView

        init {
            // user is a field of the whole adapter and is refreshed each time a holder is created.
            // The like buttons read it when they are tapped.
            user = MyAppPreferences.getInstance(context).userDetails
            tv_totalreviews = view.findViewById<View>(R.id.tv_totalreviews) as TextView
            tv_type = view.findViewById<View>(R.id.tv_type) as TextView
            tv_rating = view.findViewById<View>(R.id.tv_rating) as TextView
            btnLike = view.findViewById<View>(R.id.btnLike) as ImageView
            btnUnlike = view.findViewById<View>(R.id.btnUnlike) as ImageView
            // position here is the holder's own position, read when the tap happens, so it follows
            // whichever item the holder is bound to at that moment.
            view.setOnClickListener {
                // These three hosts get a new activity with CatID fixed at 0. Any other host takes
                // the fragment path, which needs both shopping and cityContainer to be set.
                if (context is SearchActivity || context is ViewAllDataActivity || context is ShoppingActivity) {
                    val intent = Intent(context, ShoppingDetailsActivity::class.java)
                    intent.putExtra("ShoppingID", arrShopping[position].id)
                    intent.putExtra("CatID", 0)
                    intent.putExtra("ShoppingName", arrShopping[position].name)
                    context.startActivity(intent)
                } else {
                    val shoppingdetailsfragment = ShoppingDetailsFragment()
                    val shoppingid = Bundle()
                    shoppingid.putInt("ShoppingID", arrShopping[position].id)
                    // Unlike the activity path, the category id comes from the hosting
                    // ShoppingFragment.
                    shoppingid.putInt("CatID", shopping!!.categryid)
                    shoppingid.putString("ShoppingName", arrShopping[position].name)
                    shoppingdetailsfragment.arguments = shoppingid
                    cityContainer.changeFragment(shoppingdetailsfragment)
                }

            }
            // btnLike is shown for liked items, so tapping it removes the like
            btnLike.setOnClickListener {
                if (user != null) {
                    callShoppingUnLike(arrShopping[position], arrShopping[position].id)
                } else
                    MyAppSession.openLoginActivity(context)
            }
            // btnUnlike is shown for items not yet liked, so tapping it adds a like
            btnUnlike.setOnClickListener {
                if (user != null) {
                    callShoppingLike(arrShopping[position], arrShopping[position].id)
                } else
                    MyAppSession.openLoginActivity(context)
            }
        }
    }

    /**
     * Stores the listener that onBindViewHolder calls when the last row binds under
     * ViewAllDataActivity.
     */
    fun loadMore(listner: LoadMoreData) {
        this.loadMoreListner = listner

    }
}
