/*
 * Binds a list of Things into RecyclerView rows showing image, name, address, rating, review count
 * and like count, and sends row taps to a details screen. When the host is SearchActivity,
 * ViewAllDataActivity or ThingsToDoActivity, a tap starts ThingsToDoDetailsActivity; otherwise it
 * builds a ThingsToDoDetailsFragment and hands it to the parent CityContainer. Each like or unlike
 * tap calls the API. On any non-null, parseable reply it changes that item's is_liked flag and
 * likes count in place, then rebinds the list. Inside ViewAllDataActivity, binding the last row
 * calls the listener given to loadMore, so loadMore must be called before the list is shown there.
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
import android.support.v7.widget.RecyclerView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.SearchActivity
import app.wm.chinatravel.activities.ThingsToDoActivity
import app.wm.chinatravel.activities.ThingsToDoDetailsActivity
import app.wm.chinatravel.activities.ViewAllDataActivity
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.ThingsToDoDetailsFragment
import app.wm.chinatravel.fragments.ThingsToDoFragment
import app.wm.chinatravel.listeners.LoadMoreData
import app.wm.chinatravel.modal.Things
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import java.util.ArrayList

import org.json.JSONObject

/**
 * thingtodo may be null only when the host is one of the three activities checked in the row
 * click, because the other branch uses thingtodo and cityContainer.
 */
class AdapterThingstToDo(internal var context: Activity, internal var arrThings: ArrayList<Things>, var thingtodo: ThingsToDoFragment?) : RecyclerView.Adapter<AdapterThingstToDo.MyViewHolder>() {
    /**
     * Set only through loadMore; reading it before that throws
     * UninitializedPropertyAccessException, which can happen when the last row is bound in
     * ViewAllDataActivity.
     */
    private lateinit var loadMoreListner: LoadMoreData
    internal var selected_Position: Int = 0
    companion object {
        private val inflater: LayoutInflater? = null
    }
    /**
     * Refreshed from preferences each time a view holder is created; null means no logged-in user,
     * so the like buttons open the login screen instead of calling the API.
     */
    var user: User? = null
    internal lateinit var cityContainer:CityContainer
    init {
        if (thingtodo!=null)
            // Requires the fragment's parent fragment to be a CityContainer, or the cast throws.
            cityContainer=thingtodo!!.parentFragment as CityContainer
    }
    /**
     * The reply is only checked for being valid JSON, and its message is not used. The count is
     * then raised by one, e.g. likes "12" becomes "13" and is_liked becomes "1", so the next bind
     * shows btnLike. Bad JSON or a non-numeric likes value is caught and printed, leaving the item
     * unchanged.
     */
    internal fun callParkLike(thing: Things, id: Int) {
        val call = APIClient.getClientV2().ParkLike(MyAppSession.getLocale(), id.toString())
        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jObj = JSONObject(response)
                        jObj.optString("message")
                        val likes: Int = Integer.parseInt(thing.likes!!)
                        thing.is_liked = "1"
                        thing.likes = (likes + 1).toString() + ""
                        // Rebinds every visible row, not just the changed one, so the like buttons
                        // swap and the count text refreshes.
                        notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })

    }

    /**
     * Mirror of callParkLike: after a parseable reply, likes "13" becomes "12" and is_liked
     * becomes "0", so the next bind shows btnUnlike.
     */
    internal fun callParkUnLike(thing: Things, id: Int) {
        val call = APIClient.getClientV2().ParkUnLike(MyAppSession.getLocale(), id.toString())
        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jObj = JSONObject(response)
                        jObj.optString("message")
                        val likes: Int = Integer.parseInt(thing.likes!!)
                        thing.is_liked = "0"
                        thing.likes = (likes - 1).toString() + ""
                        notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_things, parent, false)
        return MyViewHolder(itemView)
    }

    /**
     * Listeners are attached once per created holder. They read the holder's position at tap time,
     * so they act on whichever item the recycled holder is currently bound to.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var tv_Name: TextView = view.findViewById<View>(R.id.tv_Name) as TextView
        internal var tv_type: TextView = view.findViewById<View>(R.id.tv_type) as TextView
        internal var tvLocation: TextView = view.findViewById<View>(R.id.tvLocation) as TextView
        internal var tv_totalreviews: TextView = view.findViewById<View>(R.id.tv_totalreviews) as TextView
        internal var tv_rating: TextView = view.findViewById<View>(R.id.tv_rating) as TextView
        internal var tv_noofLikes: TextView = view.findViewById<View>(R.id.tv_noofLikes) as TextView
        internal var iv_img: ImageView = view.findViewById<View>(R.id.iv_img) as ImageView
        internal var btnLike: ImageView = view.findViewById<View>(R.id.btnLike) as ImageView
        internal var btnUnlike: ImageView = view.findViewById<View>(R.id.btnUnlike) as ImageView

        init {
            user = MyAppPreferences.getInstance(context).userDetails
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                   // The activity route always passes CatID 0; the fragment route passes the
                   // hosting fragment's categryid instead.
                   if (context is SearchActivity || context is ViewAllDataActivity || context is ThingsToDoActivity) {
                        val intent = Intent(context, ThingsToDoDetailsActivity::class.java)
                        intent.putExtra("ParkID", arrThings[position].id)
                        intent.putExtra("CatID", 0)
                        intent.putExtra("ParkName", arrThings[position].name)
                        context.startActivity(intent)
                    } else {
                        val fragment = ThingsToDoDetailsFragment()
                        val bundle = Bundle()
                        bundle.putInt("ParkID", arrThings[position].id)
                        bundle.putInt("CatID", thingtodo!!.categryid)
                        bundle.putString("ParkName", arrThings[position].name)
                        fragment.arguments = bundle
                        cityContainer.changeFragment(fragment)
                    }
                }
            })

            // btnLike is shown for liked items, so tapping it removes the like
            btnLike.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (user != null)
                        callParkUnLike(arrThings[position], arrThings[position].id)
                    else
                        MyAppSession.openLoginActivity(context)
                }
            })

            // btnUnlike is shown for items not yet liked, so tapping it adds a like.
            btnUnlike.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (user != null)
                        callParkLike(arrThings[position], arrThings[position].id)
                    else
                        MyAppSession.openLoginActivity(context)
                }
            })
        }
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val things = arrThings[position]
        if (context is ViewAllDataActivity)
            // Fires on every bind of the last row, not only the first. This includes the rebind
            // that notifyDataSetChanged causes after a like or unlike.
            if (position == arrThings.size - 1) {
                loadMoreListner.loadMore()
            }
        AppUtils.loadImageCrop(AppUtils.setImagePath(things.file, "ThemeParkList"), holder.iv_img, R.drawable.default_listing, 280, 350)
        AppUtils.setText(holder.tv_Name, things.name)
        AppUtils.setText(holder.tvLocation, things.address)
        AppUtils.setText(holder.tv_noofLikes, things.likes + " " + context.getString(R.string.likes))
        AppUtils.setText(holder.tv_rating, things.rating)
        AppUtils.setText(holder.tv_totalreviews, things.reviews + " " + context.getString(R.string.reviews))
        // Only the exact string "0" counts as not liked; any other value shows btnLike. Both
        // buttons' visibility is set every time because recycled holders keep the previous item's
        // state.
        if (things.is_liked.equals("0")) {
            holder.btnLike.visibility = View.GONE
            holder.btnUnlike.visibility = View.VISIBLE
        } else {
            holder.btnLike.visibility = View.VISIBLE
            holder.btnUnlike.visibility = View.GONE
        }

    }

    override fun getItemCount(): Int {
        return arrThings.size
    }

    fun loadMore(listner: LoadMoreData) {
        loadMoreListner = listner
    }


}
