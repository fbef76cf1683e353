/*
 * Shows a list of mosques in a RecyclerView and handles likes and opening a mosque's details.
 * onBindViewHolder fills each row from arrMosques and picks the like or unlike icon from is_liked.
 * A tap on an icon calls callLike or callUnLike, which change the same Mosques object in memory
 * and then rebind the whole list. A row tap opens details as a new activity or, inside a city
 * fragment, as a fragment swapped in through cityContainer. Endless scrolling works only when
 * loadMore has been given a listener before rows are bound in ViewAllDataActivity.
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
import app.wm.chinatravel.activities.MosquesActivity
import app.wm.chinatravel.activities.MosquesDetailsActivity
import app.wm.chinatravel.activities.SearchActivity
import app.wm.chinatravel.activities.ViewAllDataActivity
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.MosquesDetailsFragment
import app.wm.chinatravel.fragments.MosquesFragment
import app.wm.chinatravel.listeners.LoadMoreData
import app.wm.chinatravel.modal.Mosques
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import org.json.JSONObject

/**
 * mosques is the hosting fragment and may be null when the adapter lives in an activity.
 * Fragment-only paths dereference it with !!.
 */
class AdapterMosques(internal var context: Activity, internal var arrMosques: ArrayList<Mosques>, internal var mosques: MosquesFragment?) : RecyclerView.Adapter<AdapterMosques.MyViewHolder>() {
    private lateinit var loadMoreListner: LoadMoreData
    internal var selected_Position: Int = 0
    /**
     * Each holder's init rewrites this shared field from preferences. A null value means no
     * logged-in user, so like taps open the login screen instead.
     */
    var user: User? = null
    internal lateinit var cityContainer: CityContainer

    /**
     * cityContainer stays uninitialised when there is no fragment. When there is one, its parent
     * fragment must be a CityContainer or this cast throws.
     */
    init {
        if (mosques != null) {
            cityContainer = mosques!!.parentFragment as CityContainer
        }
    }

    companion object {
        private val inflater: LayoutInflater? = null
    }

    /**
     * Changes local state only after a non-null response. The message field is read but not
     * checked, so any parsable reply counts as success.
     */
    fun callLike(mosque: Mosques, ID: Int) {
        var call = APIClient.getClientV2()!!.MosqueLike(MyAppSession.locale, ID.toString())
        APIClient.getResponse(call, context!!, null, false, object : RetrofitResponse {
            override fun onResponse(s: String?) {
                if (s != null) {
                    try {
                        val jsonObject = JSONObject(s)
                        val message = jsonObject.optString("message")
                        // Parsing comes before any change, so a non-numeric total_likes throws,
                        // gets printed, and leaves is_liked untouched. For example, "12" becomes
                        // "13".
                        var currentlkes = mosque.total_likes!!
                        val Intcurrentlkes = Integer.parseInt(currentlkes)
                        mosque.is_liked = "1"
                        mosque.total_likes = (Intcurrentlkes + 1).toString()
                        notifyDataSetChanged()

                    } catch (e: Exception) {
                        e.printStackTrace()

                    }

                }
            }
        })
    }

    /**
     * Mirrors callLike: "5" becomes "4" and is_liked becomes "0". The count is not clamped at
     * zero.
     */
    fun callUnLike(mosque: Mosques, ID: Int) {
        var call = APIClient.getClientV2()!!.MosqueUnLike(MyAppSession.locale, ID.toString())
        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(s: String?) {
                if (s != null) {
                    try {
                        val jsonObject = JSONObject(s)
                        val message = jsonObject.optString("message")
                        var currentlkes = mosque.total_likes!!
                        val Intcurrentlkes = Integer.parseInt(currentlkes)
                        mosque.is_liked = "0"
                        mosque.total_likes = (Intcurrentlkes - 1).toString()
                        notifyDataSetChanged()

                    } catch (e: Exception) {
                        e.printStackTrace()

                    }

                }
            }

        })


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val row = LayoutInflater.from(parent.context).inflate(R.layout.row_mosques, parent, false)
        return MyViewHolder(row)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val mosques = arrMosques[position]

        // Binding the last row asks the listener for the next page. loadMoreListner is lateinit,
        // so loadMore(listener) must run first or this throws.
        if (context is ViewAllDataActivity) {
            if (position == arrMosques.size - 1) {
                loadMoreListner!!.loadMore()
            }
        }


        AppUtils.loadImageCrop(AppUtils.setImagePath(mosques.file, "Mosques"), holder.iv_Mosque, R.drawable.default_listing, 400, 512)
        AppUtils.setText(holder.tv_Name, mosques.name)
        AppUtils.setText(holder.tvlocation, mosques.address)
        AppUtils.setText(holder.tv_noofLikes, mosques.total_likes + " " + context.getString(R.string.likes))

        // Only the exact string "0" counts as not liked. Any other value, including null, shows
        // btnLike.
        if (mosques.is_liked == "0") {
            holder.btnLike.visibility = View.GONE
            holder.btnUnlike.visibility = View.VISIBLE
        } else {
            holder.btnLike.visibility = View.VISIBLE
            holder.btnUnlike.visibility = View.GONE
        }

    }

    override fun getItemCount(): Int {
        return arrMosques.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var tv_Name: TextView
        internal var tvlocation: TextView
        internal var tvkmAway: TextView
        internal var tv_noofLikes: TextView
        internal var iv_Mosque: ImageView
        internal var btnLike: ImageView
        internal var btnUnlike: ImageView

        init {
            tv_Name = itemView.findViewById(R.id.tv_Name) as TextView
            tvlocation = itemView.findViewById(R.id.tvlocation) as TextView
            tvkmAway = itemView.findViewById(R.id.tvkmAway) as TextView
            tv_noofLikes = itemView.findViewById(R.id.tv_noofLikes) as TextView
            iv_Mosque = itemView.findViewById(R.id.iv_Mosque) as ImageView
            btnLike = itemView.findViewById(R.id.btnLike) as ImageView
            btnUnlike = itemView.findViewById(R.id.btnUnlike) as ImageView
            user = MyAppPreferences.getInstance(context).userDetails
            // position here is the holder's current position, read when the tap happens, so
            // recycled holders open the right item.
            itemView.setOnClickListener {

                // These three activities have no CityContainer, so details open as a separate
                // activity with category 0.
                if (context is SearchActivity || context is ViewAllDataActivity || context is MosquesActivity) {
                    val intent = Intent(context, MosquesDetailsActivity::class.java)
                    intent.putExtra("MosqueID", arrMosques.get(position).id)
                    intent.putExtra("CatID", 0)
                    intent.putExtra("MosqueName", arrMosques.get(position).name)
                    context.startActivity(intent)

                } else {
                    // This branch needs mosques and cityContainer, which the init sets only when
                    // the adapter was built with a fragment.
                    val fragment = MosquesDetailsFragment()
                    val bundle = Bundle()
                    bundle.putInt("MosqueID", arrMosques.get(position).id)
                    bundle.putInt("CatID", mosques!!.categryid)
                    bundle.putString("MosqueName", arrMosques.get(position).name)
                    fragment.arguments = bundle
                    cityContainer.changeFragment(fragment)

                }

            }
            // btnLike is shown for liked items, so tapping it removes the like
            btnLike.setOnClickListener {
                if (user != null) {
                    callUnLike(arrMosques[position], arrMosques[position].id)

                } else {
                    MyAppSession.openLoginActivity(context)

                }
            }

            // btnUnlike is shown for items that are not liked, so tapping it adds a like.
            btnUnlike.setOnClickListener {
                if (user != null) {
                    callLike(arrMosques[position], arrMosques[position].id)

                } else {
                    MyAppSession.openLoginActivity(context)

                }
            }


        }


    }

    /**
     * Must be called before rows are bound inside ViewAllDataActivity.
     */
    fun loadMore(listner: LoadMoreData) {
        loadMoreListner = listner;


    }
}
