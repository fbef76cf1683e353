/*
 * Shows a list of tourist places as rows with an image, name, address, like and review counts and
 * a like or unlike button. Tapping a row opens a details fragment through the parent
 * CityContainer, except inside SearchActivity or ViewAllDataActivity, where row taps do nothing.
 * The like buttons send a request, and a successful response updates the Tours item in place and
 * redraws the list. In ViewAllDataActivity, binding the last row calls the LoadMoreData listener,
 * so loadMore must be called first to supply it.
 */
package app.wm.chinatravel.adapters

import android.annotation.SuppressLint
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
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.TouristsDetailsFragment
import app.wm.chinatravel.fragments.TouristsFragment
import app.wm.chinatravel.listeners.LoadMoreData
import app.wm.chinatravel.modal.Tours
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.squareup.picasso.Picasso

import org.json.JSONObject

import retrofit2.Call

/**
 * When a TouristsFragment is passed, its parent fragment must be a CityContainer, or the cast in
 * init throws.
 */
class AdapterTourists(var context: Activity, var arrTourist: ArrayList<Tours>, var tourists: TouristsFragment?) : RecyclerView.Adapter<AdapterTourists.MyViewHolder>() {
    internal lateinit var cityContainer: CityContainer
    internal var selected_Position: Int = 0
    private lateinit var loadMorteListner: LoadMoreData
    var user: User? = null

    init {
        // With no fragment passed, cityContainer stays uninitialized; the row click handler
        // reaches it only after returning early for SearchActivity and ViewAllDataActivity.
        if(tourists!=null) {
            cityContainer = tourists!!.parentFragment as CityContainer
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var tv_Name = view.findViewById(R.id.tv_Name) as TextView
        internal var tv_touristType = view.findViewById(R.id.tv_touristType) as TextView
        internal var tvAddress = view.findViewById(R.id.tv_Address) as TextView
        internal var tv_totalreviews = view.findViewById(R.id.tv_totalreviews) as TextView
        internal var tv_noofLikes = view.findViewById(R.id.tv_noofLikes) as TextView
        internal var iv_tourist = view.findViewById(R.id.iv_tourist) as ImageView
        internal var btnLike = view.findViewById(R.id.btnLike) as ImageView
        internal var btnUnlike = view.findViewById(R.id.btnUnlike) as ImageView


        init {
            // The user is read from preferences each time a holder is created, so a null user
            // routes like taps to the login screen instead.
            user = MyAppPreferences.getInstance(context).getUserDetails()

            view.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {

                    if(context is SearchActivity){
                        return
                    }

                    if(context is ViewAllDataActivity){
                        return
                    }


                    val fragment = TouristsDetailsFragment()
                    val args = Bundle()
                    // position is the holder's position from its last bind, so the arguments
                    // describe the row that was tapped.
                    args.putInt("TouristsID", arrTourist[position].id)
                    args.putInt("CatID", tourists!!.categryid)
                    args.putString("TouristsName", arrTourist[position].name)
                    fragment.arguments = args
                    cityContainer.changeFragment(fragment)

                }

            })

            // The like button is shown for liked items, so tapping it removes the like
            btnLike.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (user != null) {
                        callTouristsUnLike(arrTourist[position], arrTourist[position].id)
                    } else {
                        MyAppSession.openLoginActivity(context);
                    }

                }
            })

            btnUnlike.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (user != null) {
                        callTouristsLike(arrTourist[position], arrTourist[position].id)
                    } else {
                        MyAppSession.openLoginActivity(context);
                    }
                }
            })


        }

    }

    /**
     * The item is marked liked only when the response is non-null, parses as JSON and total_likes
     * is numeric; otherwise the exception is caught and the item stays unchanged.
     */
    internal fun callTouristsLike(tours: Tours, id: Int) {
        var call: Call<String>? = APIClient.getClientV2().TourLike(MyAppSession.getLocale(), id.toString())
        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        var jsonObject: JSONObject = JSONObject(response);
                        var message = jsonObject.optString("message")
                        // A total_likes of "4" becomes "5". A null or non-numeric value throws
                        // before set_liked runs, so the model is never left half-updated.
                        var count = tours.total_likes!!.toInt()
                        tours.set_liked("1")
                        tours.total_likes = (count+1).toString()
                        // Rebinding every row makes onBindViewHolder swap which like button is
                        // visible and refresh the count text.
                        notifyDataSetChanged()

                    } catch (e: Exception) {
                        e.printStackTrace();
                    }
                }
            }
        })
    }

    /**
     * This mirrors callTouristsLike: on a parsed response, is_liked becomes "0" and a total_likes
     * of "4" becomes "3".
     */
    internal fun callTouristsUnLike(tours: Tours, id: Int) {
        var call: Call<String>? = APIClient.getClientV2().TourUnLike(MyAppSession.getLocale(), id.toString())
        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        var jsonObject: JSONObject = JSONObject(response);
                        var message = jsonObject.optString("message")
                        var count = tours.total_likes!!.toInt()
                        tours.set_liked("0")
                        tours.total_likes = (count-1).toString()
                        notifyDataSetChanged()

                    } catch (e: Exception) {
                        e.printStackTrace();
                    }
                }
            }
        })
    }

    companion object {
        private val inflater: LayoutInflater? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        var view = LayoutInflater.from(parent.context).inflate(R.layout.row_tourist, parent, false)

        return MyViewHolder(view)

    }


    override fun onBindViewHolder(holder: MyViewHolder, @SuppressLint("RecyclerView") position: Int) {

        // The row index doubles as the list index, so arrTourist must not change between
        // getItemCount and binding.
        val tourist_item = arrTourist!!.get(position)
        // Reaching the last row in the full list requests the next page
        if (context is ViewAllDataActivity) {
            // With 20 items, only the bind at position 19 fires, and it fires again every time
            // that last row is rebound.
            if (position == arrTourist.size - 1) {
                // loadMorteListner is lateinit, so binding here before loadMore has been called
                // throws.
                loadMorteListner.loadMore();
            }
        }
        // The image URL is built by appending the item's file name to a fixed path, resized to 120
        // by 100, with the default image shown until it loads.
        Picasso.get().load("http://cdn.example/uploads/template_malls/" + tourist_item.file).placeholder(R.drawable.default_listing).resize(120, 100).into(holder.iv_tourist);

        AppUtils.setText(holder.tv_Name, tourist_item.name)
        AppUtils.setText(holder.tvAddress, tourist_item.address)
        // The raw count string is followed by a space and the localized likes label.
        AppUtils.setText(holder.tv_noofLikes, tourist_item.total_likes + " " + context.getString(R.string.likes) )
        AppUtils.setText(holder.tv_totalreviews, tourist_item.total_reviews + " " + context.getString(R.string.reviews))

        // Only the exact value "0" counts as not liked; any other value shows the like button,
        // which removes the like when tapped.
        if (tourist_item.is_liked.equals("0")) {
            holder.btnLike.visibility = View.GONE
            holder.btnUnlike.visibility = View.VISIBLE
        } else {
            holder.btnLike.visibility = View.VISIBLE
            holder.btnUnlike.visibility = View.GONE
        }
    }

    /**
     * This sets the listener the last-row check in onBindViewHolder calls.
     */
    fun loadMore(listner: LoadMoreData) {
        loadMorteListner = listner
    }


    override fun getItemCount(): Int {

        return arrTourist!!.size

    }
}
