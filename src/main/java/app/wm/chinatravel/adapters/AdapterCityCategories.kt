/*
 * Shows a city's categories as rows with a name and a cover image, and opens a detail screen when
 * a row is tapped. On a tap, openTab maps the category's templateType to a fragment and a header
 * string, adds the category and city to its arguments, and passes it to the CityContainer that
 * holds the city details fragment. The container is looked up once in the constructor, so the
 * adapter must be built only after fragmentCityDetails sits two levels below a CityContainer. Rows
 * are bound from categoryList, and the image source depends on the templateType and the
 * permission.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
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
import app.wm.chinatravel.fragments.FragmentCityDetails
import app.wm.chinatravel.fragments.HotelFragment
import app.wm.chinatravel.fragments.MosquesFragment
import app.wm.chinatravel.fragments.NewsFragment
import app.wm.chinatravel.fragments.RestaurantFragment
import app.wm.chinatravel.fragments.ShoppingFragment
import app.wm.chinatravel.fragments.ThingsToDoFragment
import app.wm.chinatravel.fragments.TouristsFragment
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.utils.AppUtils

import com.squareup.picasso.Picasso

class AdapterCityCategories(private val activity: Activity, internal val categoryList: ArrayList<TagsModel>, private val fragmentCityDetails: FragmentCityDetails) : RecyclerView.Adapter<AdapterCityCategories.MyViewHolder>() {

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // The item is read by the holder's current adapter position when the click happens, so
            // the tap opens whichever category is bound to the row at that moment.
            itemView.setOnClickListener {
                // Categories with permission 1 are not opened on click
                if (categoryList[adapterPosition].permission != 1) {
                    val category = categoryList[adapterPosition]
                    openTab(category)
                }
            }
        }
    }

    /**
     * Set once in init and reused for every tap. Casting with as to this non-null type throws if
     * either parent is missing or the grandparent is another class.
     */
    private val cityContainer: CityContainer

    init {
        // The city container is the grandparent of the city details fragment
        this.cityContainer = fragmentCityDetails.parentFragment?.parentFragment as CityContainer
    }


    /**
     * Picks the target by exact string match on templateType. For example, "6_2" gives an
     * EntertainmentFragment whose header is the EntertainmentType string, and "-1" gives a
     * NewsFragment. Any other value leaves fragment null, so the tap does nothing.
     */
    internal fun openTab(model: TagsModel) {
        val bundle = Bundle()
        val fragment: Fragment?
        when (model.templateType) {
            "1" -> {
                fragment = ThingsToDoFragment()
                bundle.putString("header", activity.getString(R.string.thingsToDoType))
            }
            "2" -> {
                fragment = EventsFragment()
                bundle.putString("header", activity.getString(R.string.eventsType))
            }
            "3" -> {
                fragment = HotelFragment()
                bundle.putString("header", activity.getString(R.string.HotelsType))
            }
            "4" -> {
                fragment = RestaurantFragment()
                bundle.putString("header", activity.getString(R.string.RestaurantType))

            }
            "5" -> {
                fragment = MosquesFragment()
                bundle.putString("header", activity.getString(R.string.MosquesType))

            }
            "6_1" -> {
                fragment = ShoppingFragment()
                bundle.putString("header", activity.getString(R.string.ShoppingType))

            }
            "6_2" -> {
                fragment = EntertainmentFragment()
                bundle.putString("header", activity.getString(R.string.EntertainmentType))
            }
            "6_3" -> {
                fragment = TouristsFragment()
                bundle.putString("header", activity.getString(R.string.TouristsType))

            }
            "6_4" -> {
                fragment = BusinessFragment()
                bundle.putString("header", activity.getString(R.string.BusinessType))

            }
            "-1" -> {
                fragment = NewsFragment()
                bundle.putString("header", activity.getString(R.string.news))
            }
            else -> fragment = null
        }

        // The same three keys are added for every target, after the header set in the branch. The
        // city id and name come from fragmentCityDetails at tap time, not at construction.
        if (fragment != null) {
            bundle.putInt("categoryId", model.id)
            bundle.putInt("cityId", fragmentCityDetails.city.id)
            bundle.putString("cityName", fragmentCityDetails.city.cityName)
            fragment.arguments = bundle

            // The container, not this adapter, handles showing the new fragment.
            cityContainer.changeFragment(fragment)

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Passing false leaves attaching the row to the RecyclerView itself, while the parent
        // still supplies the layout params.
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.row_citycategories, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = categoryList[position]

        holder.itemView.findViewById<TextView>(R.id.tvCategoryName).text = model.categoryName
        // News categories ("-1") always load through Picasso from the NewsCategory path. Other
        // categories use the CitiesCategories path: permission 1 loads through Picasso directly,
        // and the rest go through AppUtils.loadImageCrop with default_listing as the drawable
        // argument. Every branch asks for a 500 by 500 crop.
        if (model.permission == 1) {
            if (model.templateType.equals("-1", ignoreCase = false)) {
                Picasso.get().load(AppUtils.setImagePath(model.coverImage, "NewsCategory")).resize(500, 500).centerCrop().into(holder.itemView.findViewById<ImageView>(R.id.ivCategory))
            } else {
                Picasso.get().load(AppUtils.setImagePath(model.coverImage, "CitiesCategories")).resize(500, 500).centerCrop().into(holder.itemView.findViewById<ImageView>(R.id.ivCategory))


            }

        } else {
            if (model.templateType.equals("-1", ignoreCase = false)) {
                Picasso.get().load(AppUtils.setImagePath(model.coverImage, "NewsCategory")).resize(500, 500).centerCrop().into(holder.itemView.findViewById<ImageView>(R.id.ivCategory))
            } else {
                AppUtils.loadImageCrop(AppUtils.setImagePath(model.coverImage, "CitiesCategories"), holder.itemView.findViewById(R.id.ivCategory), R.drawable.default_listing, 500, 500)
            }

        }
    }

    /**
     * The count follows categoryList as it is now. Because the list is internal, other code can
     * change it, and the RecyclerView must then be notified.
     */
    override fun getItemCount(): Int {
        return categoryList.size
    }
}
