/*
 * Gathers one search response, which Gson maps into a typed list for each kind of result, each
 * list starting empty. Some kinds share an element type: shopping malls, entertainment hubs,
 * tourist places and business centers all deserialize as Tours, and theme parks as Things. The
 * unannotated NxtUrl strings at the end hold a next-page address for each category.
 */
package app.wm.chinatravel.modal

import app.wm.chinatravel.database.entities.Friends

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class SearchModel : Serializable {
    /**
     * Countries and cities have no matching next-page string below, unlike the other twelve lists.
     */
    @Expose
    @SerializedName("countries")
    var countries: ArrayList<Country> = ArrayList()

    @Expose
    @SerializedName("cities")
    var cities: ArrayList<City> = ArrayList()

    @Expose
    @SerializedName("events")
    var events: ArrayList<Events> = ArrayList()

    @Expose
    @SerializedName("hotels")
    var hotels: ArrayList<Hotel> = ArrayList()

    @Expose
    @SerializedName("mosques")
    var mosques: ArrayList<Mosques> = ArrayList()

    @Expose
    @SerializedName("restaurants")
    var restaurants: ArrayList<Restaurant> = ArrayList()

    @Expose
    @SerializedName("theme_parks")
    var themeParks: ArrayList<Things> = ArrayList()

    /**
     * This list and the three after it share the Tours type, so only the field and its JSON key
     * tell them apart.
     */
    @Expose
    @SerializedName("shopping_malls")
    var shoppingMalls: ArrayList<Tours> = ArrayList()

    @Expose
    @SerializedName("entertainment_hubs")
    var entertainmentHubs: ArrayList<Tours> = ArrayList()

    @Expose
    @SerializedName("tourist_places")
    var touristPlaces: ArrayList<Tours> = ArrayList()

    @Expose
    @SerializedName("business_centers")
    var businessCenters: ArrayList<Tours> = ArrayList()

    /**
     * People results reuse the Friends database entity as their element type.
     */
    @Expose
    @SerializedName("peoples")
    var peoples: ArrayList<Friends> = ArrayList()

    @Expose
    @SerializedName("posts")
    var posts: ArrayList<Feed> = ArrayList()

    @Expose
    @SerializedName("news")
    var news: ArrayList<News> = ArrayList()


    // region Next
    var peoplesSearchNxtUrl: String = ""
    var eventsSearchNxtUrl: String = ""
    var hotelsSearchNxtUrl: String = ""
    var restaurantsSearchNxtUrl: String = ""
    var themeparksSearchNxtUrl: String = ""
    var shoppingmallsSearchNxtUrl: String = ""
    var entertainmenthubsSearchNxtUrl: String = ""
    var touristplacesSearchNxtUrl: String = ""
    var businesscentersSearchNxtUrl: String = ""
    var postsSearchNxtUrl: String = ""
    var newsSearchNxtUrl: String = ""
    var mosquesSearchNxtUrl: String = ""
    // endregion
}
