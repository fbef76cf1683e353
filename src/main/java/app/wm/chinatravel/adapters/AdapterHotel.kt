/*
 * Binds a list of Hotel models into RecyclerView rows that show rating, name, fee, address, like
 * and review counts, and an image carousel with dot indicators. A row tap opens hotel details as
 * an activity when the host is a search, view-all or hotel activity. Otherwise it pushes a
 * HotelDetailsFragment through the CityContainer that is the parent of the given HotelFragment.
 * The two like icons call the like or unlike API, then change the model's liked flag and count and
 * redraw every row. Inside ViewAllDataActivity, binding the last row asks the LoadMoreData
 * listener for more, so loadMore must be called before that row is bound.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.wm.chinatravel.R
import app.wm.chinatravel.activities.HotelActivity
import app.wm.chinatravel.activities.HotelsDetailsActivity
import app.wm.chinatravel.activities.SearchActivity
import app.wm.chinatravel.activities.ViewAllDataActivity
import app.wm.chinatravel.fragments.BannerFragment
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.HotelDetailsFragment
import app.wm.chinatravel.fragments.HotelFragment
import app.wm.chinatravel.listeners.LoadMoreData
import app.wm.chinatravel.modal.Hotel
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import org.json.JSONObject

/**
 * The hotel argument may be null, but row taps outside the three listed activities then fail,
 * because they need both it and cityContainer.
 */
class AdapterHotel(internal var context: Activity,
                   internal var arrHotels: ArrayList<Hotel>,
                   var fragmentManager: FragmentManager,
                   var hotel: HotelFragment?) : RecyclerView.Adapter<AdapterHotel.MyViewHolder>() {
    var selected_Position: Int = 0
    /**
     * Set only when a HotelFragment is given, and the cast needs that fragment's parent to be a
     * CityContainer.
     */
    lateinit var cityContainer: CityContainer
    /**
     * Shared by all holders and overwritten each time a holder is created, so the like buttons use
     * the user details read at the latest holder creation.
     */
    var user: User? = null

    init {
        hotel?.let {
            cityContainer = hotel?.parentFragment as CityContainer
        }
    }

    /**
     * Must be set through loadMore before the last row is bound in ViewAllDataActivity, or the
     * lateinit access throws.
     */
    private lateinit var loadMoreListner: LoadMoreData

    /**
     * Counts a like locally after any non-null response: a total_likes of "12" becomes "13" and
     * the liked flag becomes "1". A non-numeric or null count throws before the flag is set, so
     * the model stays unchanged and the exception is only printed.
     */
    internal fun callHotelLike(hotel: Hotel, id: Int) {
        val call = APIClient.getClientV2().HotelLike(MyAppSession.locale, id.toString())
        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jobj = JSONObject(response)
                        val strMessage = jobj.optString("message")
                        var no = Integer.parseInt(hotel.total_likes!!)
                        hotel.set_liked("1")
                        hotel.total_likes = (no + 1).toString()
                        notifyDataSetChanged()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Mirrors callHotelLike: "13" becomes "12" and the liked flag becomes "0", and a parse failure
     * leaves the model unchanged.
     */
    internal fun callHotelUnLike(hotel: Hotel, id: Int) {
        val call = APIClient.getClientV2().HotelUnLike(MyAppSession.locale, id.toString())
        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jobj = JSONObject(response)
                        val strMessage = jobj.optString("message")
                        var no = Integer.parseInt(hotel.total_likes!!)
                        hotel.set_liked("0")
                        hotel.total_likes = (no - 1).toString()
                        notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * A new pager adapter is built on every bind, with one BannerFragment per image string, each
     * passed under the "dashboard" key.
     */
    private fun setupWithViewPager(holder: MyViewHolder, hotel: Hotel) {
        val adapter = ViewPagerAdapter(fragmentManager)

        for (i in hotel.images) {
            val bundle = Bundle()
            bundle.putString("dashboard", i)
            val bannerFragment = BannerFragment()
            bannerFragment.arguments = bundle
            adapter.addFragment(bannerFragment, "")
        }

        //This is our viewPager
        holder.bannerpager.adapter = adapter
        // One dot per page. The row's old dots are removed first, so a recycled row never keeps
        // the previous hotel's dots.
        val dots = ArrayList<ImageView>()
        holder.llDots.removeAllViews()
        val dotscount = adapter.count
        for (i in 0 until dotscount) {
            dots.add(i, ImageView(context))
            dots[i].setPadding(5, 5, 5, 5)
            dots[i].setImageDrawable(context.resources.getDrawable(R.drawable.default_dot))
            holder.llDots.addView(dots[i])
        }

        // selecting first dot for the first element
        if (dots.size > 0) {
            // With no images no dots exist, so the highlight is skipped.
            dots[0].setImageDrawable(context.resources.getDrawable(R.drawable.selected_dot_white))

        }

        //adding an onpagechangelistener to change the dots when scrolling
        holder.bannerpager.clearOnPageChangeListeners()
        // Listeners from earlier binds of this recycled holder were cleared above, so only this
        // hotel's dots react.
        holder.bannerpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Inside the loop i is the loop counter. After it, i is again the scrolled page
            // position, so every dot is reset and then the current page's dot is highlighted.
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {
                val dotscount = adapter.count
                for (i in 0 until dotscount) {
                    dots[i].setImageDrawable(context.resources.getDrawable(R.drawable.default_dot))
                }
                dots[i].setImageDrawable(context.resources.getDrawable(R.drawable.selected_dot_white))
            }

            override fun onPageScrollStateChanged(i: Int) {

            }

            override fun onPageSelected(i: Int) {

            }
        })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_hotel, parent, false)
        return MyViewHolder(view)
    }

    /**
     * userData is read but not used here.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val hotel = arrHotels[position]
        var userData = MyAppPreferences.getInstance(context).userDetails
        // Only in ViewAllDataActivity does reaching the last position trigger paging, and that
        // happens each time that row is bound.
        if (context is ViewAllDataActivity && position == arrHotels.size - 1) {
            loadMoreListner.loadMore()
        }
        AppUtils.setText(holder.tv_TotalStar, hotel.hotel_rating)
        AppUtils.setText(holder.tv_Name, hotel.name)
        // fee must be non-null and parse as a number, or binding throws. The rent block shows only
        // for a nonzero fee.
        if (hotel.fee!!.toDouble() != 0.0) {
            holder.ll_rent.visibility = View.VISIBLE
            AppUtils.setText(holder.tv_HotelRent, "SAR ".plus(hotel.fee))
            holder.tv_HotelRent.visibility = View.GONE
        } else {
            holder.ll_rent.visibility = View.GONE
        }
        holder.tv_HotelRent.visibility = View.GONE
        AppUtils.setText(holder.tvAddress, hotel.address)
        AppUtils.setText(holder.tv_noofLikes, hotel.total_likes + " " + context.getString(R.string.likes))
        AppUtils.setText(holder.tv_rating, hotel.average_rating)
        AppUtils.setText(holder.tv_totalreviews, hotel.total_reviews + " " + context.getString(R.string.reviews))
        // btnLike is shown for a liked hotel and btnUnlike for one that is not, so the two icons
        // act as a toggle.
        holder.btnLike.visibility = if (hotel.is_liked == "0") View.GONE else View.VISIBLE
        holder.btnUnlike.visibility = if (hotel.is_liked == "0") View.VISIBLE else View.GONE
        setupWithViewPager(holder, hotel)

    }

    override fun getItemCount(): Int {
        return arrHotels.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val tv_TotalStar: TextView
        internal val tv_Name: TextView
        internal val tvAddress: TextView
        internal val tv_noofLikes: TextView
        internal val tv_rating: TextView
        internal val tv_totalreviews: TextView
        internal val tv_HotelRent: TextView
        internal var bannerpager: ViewPager
        internal var llDots: LinearLayout
        internal var ll_rent: LinearLayout
        internal var btnLike: ImageView
        internal var btnUnlike: ImageView

        init {
            tv_TotalStar = view.findViewById(R.id.tv_TotalStar)
            tv_Name = view.findViewById(R.id.tv_Name)
            tvAddress = view.findViewById(R.id.tvAddress)
            tv_noofLikes = view.findViewById(R.id.tv_noofLikes)
            tv_rating = view.findViewById(R.id.tv_rating)
            tv_totalreviews = view.findViewById(R.id.tv_totalreviews)
            tv_HotelRent = view.findViewById(R.id.tv_HotelRent)
            bannerpager = view.findViewById(R.id.bannerpager)
            // findViewById on the next line reads the view's id before it is replaced.
            bannerpager.id = View.generateViewId() // each row's banner fragments go into its own pager
            llDots = view.findViewById(R.id.llDots)
            ll_rent = view.findViewById(R.id.ll_rent)
            btnLike = view.findViewById(R.id.btnLike)
            btnUnlike = view.findViewById(R.id.btnUnlike)
            user = MyAppPreferences.getInstance(context).userDetails
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view1: View) {
                    // A hotel activity host gets a new details activity with the hotel id. Any
                    // other host replaces the current fragment inside CityContainer.
                    if (context is SearchActivity || context is ViewAllDataActivity || context is HotelActivity) {
                        val intent = Intent(context, HotelsDetailsActivity::class.java)
                        // adapterPosition is read at click time, so the id matches the row's
                        // current item.
                        intent.putExtra("HotelID", arrHotels[adapterPosition].id)
                        context.startActivity(intent)
                    } else {
                        val fragment = HotelDetailsFragment()
                        val bundle = Bundle()
                        bundle.putInt("HotelID", arrHotels[position].id)
                        // CatID comes from the HotelFragment passed to the constructor, and the !!
                        // throws if none was given.
                        bundle.putInt("CatID", hotel!!.categryid)
                        bundle.putString("HotelName", arrHotels[position].name)
                        fragment.arguments = bundle
                        cityContainer.changeFragment(fragment)
                    }
                }
            })

            // Tapping the shown "liked" icon sends an unlike. Without stored user details the
            // login screen opens instead.
            btnLike.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (user != null) {
                        callHotelUnLike(arrHotels[position], arrHotels[position].id)

                    } else {
                        MyAppSession.openLoginActivity(context)
                    }
                }
            })
            // Tapping the "not liked" icon sends a like, under the same login check.
            btnUnlike.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (user != null) {
                        callHotelLike(arrHotels[position], arrHotels[position].id)

                    } else {
                        MyAppSession.openLoginActivity(context)
                    }
                }
            })
        }
    }

    /**
     * Registers the paging callback that onBindViewHolder calls for the last row in
     * ViewAllDataActivity.
     */
    fun loadMore(listener: LoadMoreData) {
        loadMoreListner = listener
    }
}
