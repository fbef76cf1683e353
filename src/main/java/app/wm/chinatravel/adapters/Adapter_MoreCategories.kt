/*
 * Lists city categories as image tiles and, when a tile is tapped, opens the matching category
 * screen inside the parent CityContainer. The constructor takes the parent fragment of
 * fragmetCityDetail, so the adapter can be built only after that fragment is attached to a
 * CityContainer. onBindViewHolder fills the name and cover image. The click listener in
 * MyViewHolder records the tapped position and calls openTab only for categories whose permission
 * is not 1. openTab picks a fragment class by templateType, builds its arguments from the tapped
 * category and the city model held by fragmetCityDetail, and hands it to
 * cityContainer.changeFragment.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.fragments.BusinessFragment
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.EntertainmentFragment
import app.wm.chinatravel.fragments.EventsFragment
import app.wm.chinatravel.fragments.FragmentCityCategories
import app.wm.chinatravel.fragments.HotelFragment
import app.wm.chinatravel.fragments.MosquesFragment
import app.wm.chinatravel.fragments.RestaurantFragment
import app.wm.chinatravel.fragments.ShoppingFragment
import app.wm.chinatravel.fragments.ThingsToDoFragment
import app.wm.chinatravel.fragments.TouristsFragment
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.utils.AppUtils

class Adapter_MoreCategories(var curr_activity: Activity, var curr_context: Context, internal var arrCityCategories: ArrayList<TagsModel>, internal var fragmetCityDetail: FragmentCityCategories) :
        RecyclerView.Adapter<Adapter_MoreCategories.MyViewHolder>() {
    /**
     * Holds the localized label of the last category opened by openTab. Reading it before any
     * matching templateType has been opened throws UninitializedPropertyAccessException.
     */
    lateinit var CatgryType: String
    /**
     * Set on every valid tap before the permission check, so it also changes for rows whose tap
     * opens nothing.
     */
    internal var selected_Position: Int = 0
    internal lateinit var cityContainer: CityContainer
    private var inflater: LayoutInflater? = null

    init {
        // The cast throws if fragmetCityDetail has no parent fragment or if its parent is not a
        // CityContainer.
        cityContainer = fragmetCityDetail.parentFragment as CityContainer
        // Rows themselves are inflated from parent.context.
        inflater = curr_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Inflating against parent with attachToRoot false lets the row's layout params apply,
        // while RecyclerView attaches the view itself.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_citycategories, parent, false)
        return MyViewHolder(itemView)
    }

    /**
     * templateType is matched as an exact string: "1" to "5" and "6_1" to "6_4". Any other value
     * opens nothing and leaves CatgryType unchanged. Every branch passes the same keys: "header"
     * with the localized type label, "categoryId", "cityId" and "cityName".
     */
    internal fun openTab(citycatgorymodal: TagsModel) {
        // The branches are tried in order with exact string equality, so a null or unknown
        // templateType falls through every branch and opens nothing.
        if (citycatgorymodal.templateType == "1") {

            CatgryType = this.curr_activity.getString(R.string.thingsToDoType)
            val ThingsToDoFragment = ThingsToDoFragment()
            val bundle = Bundle()
            bundle.putString("header", CatgryType)
            // This branch stores categoryId with putInt, while the other branches store it through
            // putSerializable under the same key.
            bundle.putInt("categoryId", citycatgorymodal.id)
            // The city id and name come from fragmetCityDetail.citymodel at tap time, not from the
            // tapped category.
            bundle.putSerializable("cityId", fragmetCityDetail.citymodel.id)
            bundle.putString("cityName", fragmetCityDetail.citymodel.cityName)
            ThingsToDoFragment.arguments = bundle
            cityContainer.changeFragment(ThingsToDoFragment)




        } else if (citycatgorymodal.templateType == "2") {
            CatgryType = this.curr_activity.getString(R.string.eventsType)
            val EventsFragment = EventsFragment()
            val bundle = Bundle()
            bundle.putString("header", CatgryType)
            bundle.putSerializable("categoryId", citycatgorymodal.id)
            bundle.putSerializable("cityId", fragmetCityDetail.citymodel.id)
            bundle.putString("cityName", fragmetCityDetail.citymodel.cityName)
            EventsFragment.arguments = bundle
            cityContainer.changeFragment(EventsFragment)




        } else if (citycatgorymodal.templateType == "3") {
            CatgryType = this.curr_activity.getString(R.string.HotelsType)
            val HotelFragment = HotelFragment()
            val bundle = Bundle()
            bundle.putString("header", CatgryType)
            bundle.putSerializable("categoryId", citycatgorymodal.id)
            bundle.putSerializable("cityId", fragmetCityDetail.citymodel.id)
            bundle.putString("cityName", fragmetCityDetail.citymodel.cityName)
            HotelFragment.arguments = bundle
            cityContainer.changeFragment(HotelFragment)



        } else if (citycatgorymodal.templateType == "4") {
            CatgryType = this.curr_activity.getString(R.string.RestaurantType)
            val RestaurantFragment = RestaurantFragment()
            val bundle = Bundle()
            bundle.putString("header", CatgryType)
            bundle.putSerializable("categoryId", citycatgorymodal.id)
            bundle.putSerializable("cityId", fragmetCityDetail.citymodel.id)
            bundle.putString("cityName", fragmetCityDetail.citymodel.cityName)
            RestaurantFragment.arguments = bundle
            cityContainer.changeFragment(RestaurantFragment)





        } else if (citycatgorymodal.templateType == "5") {
            CatgryType = this.curr_activity.getString(R.string.MosquesType)
            val MosquesFragment = MosquesFragment()
            val bundle = Bundle()
            bundle.putString("header", CatgryType)
            bundle.putSerializable("categoryId", citycatgorymodal.id)
            bundle.putSerializable("cityId", fragmetCityDetail.citymodel.id)
            bundle.putString("cityName", fragmetCityDetail.citymodel.cityName)
            MosquesFragment.arguments = bundle
            // The mosques branch is the only one that checks that the container is still added.
            // When it is not, the fragment and its arguments are built but never shown, although
            // CatgryType has already been updated.
            if (cityContainer.isAdded) {
                cityContainer.changeFragment(MosquesFragment)

            }




        } else if (citycatgorymodal.templateType == "6_1") {
            // The "6_" values are compared as whole strings, so "6" alone matches no branch.
            CatgryType = this.curr_activity.getString(R.string.ShoppingType)
            val ShoppingFragment = ShoppingFragment()
            val bundle = Bundle()
            bundle.putString("header", CatgryType)
            bundle.putSerializable("categoryId", citycatgorymodal.id)
            bundle.putSerializable("cityId", fragmetCityDetail.citymodel.id)
            bundle.putString("cityName", fragmetCityDetail.citymodel.cityName)
            ShoppingFragment.arguments = bundle
            cityContainer.changeFragment(ShoppingFragment)




        } else if (citycatgorymodal.templateType == "6_2") {
            CatgryType = this.curr_activity.getString(R.string.EntertainmentType)
            val EntertainmentFragment = EntertainmentFragment()
            val bundle = Bundle()
            bundle.putString("header", CatgryType)
            bundle.putSerializable("categoryId", citycatgorymodal.id)
            bundle.putSerializable("cityId", fragmetCityDetail.citymodel.id)
            bundle.putString("cityName", fragmetCityDetail.citymodel.cityName)
            EntertainmentFragment.arguments = bundle
            cityContainer.changeFragment(EntertainmentFragment)




        } else if (citycatgorymodal.templateType == "6_3") {
            CatgryType = this.curr_activity.getString(R.string.TouristsType)
            val TouristsFragment = TouristsFragment()
            val bundle = Bundle()
            bundle.putString("header", CatgryType)
            bundle.putSerializable("categoryId", citycatgorymodal.id)
            bundle.putSerializable("cityId", fragmetCityDetail.citymodel.id)
            bundle.putString("cityName", fragmetCityDetail.citymodel.cityName)
            TouristsFragment.arguments = bundle
            cityContainer.changeFragment(TouristsFragment)





        } else if (citycatgorymodal.templateType == "6_4") {
            CatgryType = this.curr_activity.getString(R.string.BusinessType)
            val BusinessFragment = BusinessFragment()
            val bundle = Bundle()
            bundle.putString("header", CatgryType)
            bundle.putSerializable("categoryId", citycatgorymodal.id)
            bundle.putSerializable("cityId", fragmetCityDetail.citymodel.id)
            bundle.putString("cityName", fragmetCityDetail.citymodel.cityName)
            BusinessFragment.arguments = bundle
            cityContainer.changeFragment(BusinessFragment)
        }
    }


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // Indexing with position is safe here because getItemCount reports the same list's size.
        val citycategorymodel = arrCityCategories[position]
        holder.tvCategoryName.text = citycategorymodel.categoryName


        // Both branches make the same loadImageCrop call with the "CitiesCategories" path key, so
        // permission does not change the image. It matters only in the click listener.
        if(citycategorymodel.permission == 1){
            AppUtils.loadImageCrop(AppUtils.setImagePath(citycategorymodel.coverImage, "CitiesCategories"), holder.ivCategory,R.drawable.default_listing,280,350)
        }else{
            AppUtils.loadImageCrop(AppUtils.setImagePath(citycategorymodel.coverImage, "CitiesCategories"), holder.ivCategory,R.drawable.default_listing,280,350)
        }

    }

    override fun getItemCount(): Int {
        // The count is read from arrCityCategories on each call, so edits to that list show only
        // after the adapter is notified.
        return arrCityCategories.size
    }

    /**
     * Holds the name and image views of one row. Its click listener is set once when the holder is
     * created and reads adapterPosition at click time, so a recycled holder opens the category it
     * currently shows.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvCategoryName: TextView = itemView.findViewById(R.id.tvCatgryName)
        var ivCategory: ImageView = itemView.findViewById(R.id.ivCategory)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION (-1) while a row is being removed or before
                // layout has settled. Returning early keeps -1 from being stored or used as a list
                // index.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                selected_Position = adapterPosition
                // Rows with permission 1 are shown but do nothing when tapped. Any other value,
                // for example 0 or 2, opens the category.
                if(arrCityCategories[selected_Position].permission != 1){
                    openTab(arrCityCategories[selected_Position])
                }
            }

        }
    }


}
