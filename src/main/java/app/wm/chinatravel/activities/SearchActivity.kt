/*
 * Runs a global search screen. One web-service call returns results for up to twelve categories.
 * They are parsed into a SearchModel and shown as a horizontal strip of category names over a
 * vertical list with one section per non-empty category. callSearchWebservice builds the request.
 * Its response callback refills searchCategoryList, catgList and searchData, then
 * initCategoryRecycler and initDataAdapter attach fresh adapters. populateSearchListData fills one
 * section row from the shared searchData, picking the inner adapter and the "View all" link by
 * category id. populateDataAccordingToFilter reruns the search for a single category; that
 * replaces the sections but leaves the strip built by the last unfiltered search.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import app.wm.chinatravel.DataAdapter.SearchResultDataAdapter
import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterBusiness
import app.wm.chinatravel.adapters.AdapterEntertainment
import app.wm.chinatravel.adapters.AdapterEvents
import app.wm.chinatravel.adapters.AdapterFeeds
import app.wm.chinatravel.adapters.AdapterFriends
import app.wm.chinatravel.adapters.AdapterHotel
import app.wm.chinatravel.adapters.AdapterMosques
import app.wm.chinatravel.adapters.AdapterNews
import app.wm.chinatravel.adapters.AdapterRestaurant
import app.wm.chinatravel.adapters.AdapterSearchCategory
import app.wm.chinatravel.adapters.AdapterShopping
import app.wm.chinatravel.adapters.AdapterThingstToDo
import app.wm.chinatravel.adapters.AdapterTourists
import app.wm.chinatravel.database.entities.Friends
import app.wm.chinatravel.modal.Events
import app.wm.chinatravel.modal.Feed
import app.wm.chinatravel.modal.Hotel
import app.wm.chinatravel.modal.Mosques
import app.wm.chinatravel.modal.News
import app.wm.chinatravel.modal.Restaurant
import app.wm.chinatravel.modal.SearchCategory
import app.wm.chinatravel.modal.SearchModel
import app.wm.chinatravel.modal.Things
import app.wm.chinatravel.modal.Tours
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson

import java.util.ArrayList
import java.util.Timer

import kotlinx.android.synthetic.main.activity_search.*

import org.json.JSONObject

import retrofit2.Call

/**
 * @Description : Activity for Searching variuous type of data
 */
class SearchActivity : LocalizeActivity(), View.OnClickListener {

    //===============ACTIVITY FIELDS=============//
    private var currActivity: Activity = this
    /**
     * Holds the most recent search request. Each callSearchWebservice call replaces it before
     * handing it to APIClient.getResponse, so only the latest request is reachable through this
     * field.
     */
    private lateinit var call: Call<String>
    /**
     * This and the inner-list adapter fields below are rebuilt every time populateSearchListData
     * binds a row of the matching category, so each field only keeps the adapter of the last row
     * bound for that category.
     */
    private lateinit var adapterHotels: AdapterHotel
    private lateinit var adapterRestaurant: AdapterRestaurant
    private lateinit var adapterThings: AdapterThingstToDo
    private lateinit var adapterShopping: AdapterShopping
    private lateinit var adapterEntertainment: AdapterEntertainment
    private lateinit var adapterTours: AdapterTourists
    private lateinit var adapterBussiness: AdapterBusiness
    private lateinit var adapterFriends: AdapterFriends
    private lateinit var adapterEvents: AdapterEvents
    private lateinit var adapterNews: AdapterNews
    private lateinit var adapterPost: AdapterFeeds
    private lateinit var adapterMosques: AdapterMosques
    /**
     * Adapter of the horizontal category strip, rebuilt by initCategoryRecycler from catgList.
     */
    private lateinit var adapterSearchCategory: AdapterSearchCategory
    /**
     * Parsed result of the latest response. It is set to null when parsing of a reply starts and
     * to the new SearchModel once the reply's lists are in place, and populateSearchListData binds
     * nothing while it is null.
     */
    private var searchData: SearchModel? = null
    var timer: Timer? = null
    /**
     * Search text used by populateDataAccordingToFilter and passed to ViewAllDataActivity from the
     * "View all" links; onCreate also sends it, and since it starts empty the first request
     * carries empty terms.
     */
    var terms: String = ""
    /**
     * Categories rendered as result sections, in the order they were parsed; every parsed reply
     * clears and refills it, and initDataAdapter hands this same list object to
     * SearchResultDataAdapter.
     */
    var searchCategoryList = ArrayList<SearchCategory>()
    /**
     * Categories for the horizontal strip. Only the unfiltered branch clears and refills it, so
     * after a filtered search the strip still lists the categories of the last unfiltered reply.
     */
    private var catgList = ArrayList<SearchCategory>()
    /**
     * Page number that populateDataAccordingToFilter sends; it starts at 1, so a filter request
     * goes out with page "1" unless this field has been changed.
     */
    var page: Int = 1
    /**
     * Outer results adapter, replaced by a new instance each time initDataAdapter runs.
     */
    private lateinit var searchDataAdpater: SearchResultDataAdapter

    /**
     * Evaluated once while the activity object is constructed, through currActivity, which refers
     * to this same activity.
     */
    val user = MyAppPreferences.getInstance(currActivity).userDetails

    companion object {
        /**
         * Starts this screen with no extras, so it opens with empty terms and shows the unfiltered
         * results that onCreate requests.
         */
        fun open(currActivity: Activity) {
            currActivity.startActivity(Intent(currActivity, SearchActivity::class.java))
        }
    }

    /**
     * Sets the layout before any view access, because the synthetic view properties used
     * throughout (etSearch, ivBack, rvSearchResult and the rest) look views up in the content set
     * here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)


        // Listeners are attached before the first request; the request itself uses filter null and
        // page 0, which callSearchWebservice turns into an all-categories search with a null page
        // value.
        setListener()
        editTextSearch()
        callSearchWebservice(terms, null, 0)
    }

    private fun editTextSearch() {
        // Registers a SearchTextWatcher built with this activity on the search box, so any
        // reaction to typing goes through that watcher and this activity's public members.
        etSearch.addTextChangedListener(SearchTextWatcher(this))
    }

    /**
     * Maps filterType to the category key the API expects, sends the search, and parses the reply
     * either for every category (empty type) or for the one requested. A null filterType or an
     * unknown code leaves type empty and runs the all-categories branch; page 0 sends a null page.
     * Example: filterType "3" with page 1 sends type "hotels" and page "1", and the reply fills
     * only the hotels section. Inside this method terms is the parameter, which shadows the field
     * of the same name.
     */
    fun callSearchWebservice(terms: String, filterType: String?, page: Int) {
        var type = ""
        if (filterType != null) {
            // Codes "1" to "12" are the same ids that the parsing code gives to SearchCategory
            // models, so a category's id can be passed straight back as filterType. A code outside
            // this set matches no branch and type stays empty.
            when (filterType) {
                "1" -> type = "peoples"
                "2" -> type = "events"
                "3" -> type = "hotels"
                "4" -> type = "restaurants"
                "5" -> type = "theme_parks"
                "6" -> type = "shopping_malls"
                "7" -> type = "entertainment_hubs"
                "8" -> type = "tourist_places"
                "9" -> type = "business_centers"
                "10" -> type = "news"
                "11" -> type = "posts"
                "12" -> type = "mosques"
            }
        } else {
            type = ""
        }
        // A page argument of 0 is sent as null; any other value goes out as its decimal text, for
        // example 2 becomes "2". The value is captured by the callback below for the load_more
        // decision.
        var nextPgNo: String? = ""

        if (page != 0) {
            nextPgNo = page.toString()
        } else {
            nextPgNo = null
        }

        // Arguments reach searchGlobal in this order: session locale, terms, category type, an
        // empty string and the page. The request is stored in call and then passed to getResponse.
        call = APIClient.getClientV2().searchGlobal(MyAppSession.getLocale(), terms, type, "", nextPgNo)
        // getResponse executes the stored request and reports the body to the callback below as a
        // nullable String; all parsing and view updates happen inside onResponse.
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // load_more is made visible only for a first-page request (page null or "1") and
                // hidden otherwise. A non-null body hides it again just below, so it stays visible
                // only when a first-page request gets a null body.
                if (nextPgNo == null || nextPgNo.equals("1")) {
                    load_more.visibility = View.VISIBLE
                } else {
                    load_more.visibility = View.GONE
                }


                // A null body parses nothing, so searchData, both category lists and the attached
                // adapters keep the previous results.
                if (response != null) {//success

                    load_more.visibility = View.GONE

                    // Any exception while parsing, such as a key that getJSONObject, getJSONArray
                    // or getString cannot find, jumps to the catch block. The remaining categories
                    // and the adapter setup are skipped, and anything already cleared stays
                    // cleared.
                    try {
                        // optJSONObject returns null when "data" is absent or not an object; only
                        // the unfiltered branch checks for that before reading from it.
                        var jsonObjRoot = JSONObject(response.toString())
                        val jsonObjData = jsonObjRoot.optJSONObject("data")
                        // A fresh model for each reply; only the lists and links of categories
                        // present in this reply are set on it.
                        val searchObj = SearchModel()

                        // Empty type is the unfiltered search. All twelve category blocks are read
                        // from data in a fixed order, and each adds a SearchCategory only when its
                        // array is non-empty, so the sections follow that order.
                        if (type.isEmpty()) {
                            if (jsonObjData != null) {

                                // Both lists are cleared first because every block below appends
                                // to them; without this a second search would show each category
                                // twice.
                                searchCategoryList.clear()
                                catgList.clear()



                                // Cleared so that a row bound during parsing, or after a failed
                                // parse, finds no data and binds nothing.
                                searchData = null

                                //===========USERS/FRIENDS===========//
                                var jsonObjPeoples = jsonObjData.getJSONObject("peoples")
                                // getString turns a JSON null into the text "null", so on the last
                                // page this holds "null", not a Kotlin null.
                                var nxtUrl = jsonObjPeoples.getString("next_page_url")
                                var usersArr = jsonObjPeoples.getJSONArray("data")

                                // getJSONArray throws rather than returning null, so in practice
                                // the length test decides whether the category gets a section.
                                if (usersArr != null && usersArr.length() > 0) {
                                    // The anonymous TypeToken subclass keeps the generic element
                                    // type, so Gson builds an ArrayList of Friends objects instead
                                    // of generic maps.
                                    val peopleListType = object : com.google.gson.reflect.TypeToken<ArrayList<Friends>>() {}.type
                                    searchObj.peoples = Gson().fromJson(usersArr.toString(), peopleListType)

                                    // Id "1" equals the "peoples" filter code, and the same
                                    // SearchCategory instance is put into both the section list
                                    // and the strip list.
                                    if (searchObj.peoples != null && searchObj.peoples!!.size > 0) {
                                        var model = SearchCategory()
                                        model.id = "1"
                                        model.name = getString(R.string.peoples)
                                        searchCategoryList.add(model)
                                        catgList.add(model)
                                    }

                                    // Unlike the other blocks, this stores the link even when it
                                    // is the text "null"; populateSearchListData treats "null"
                                    // like an empty link, so "View all" stays hidden either way.
                                    if (nxtUrl != null) {
                                        searchObj.peoplesSearchNxtUrl = nxtUrl
                                    }
                                }

                                //===========EVENTS===========//

                                var jsonObjEvents = jsonObjData.getJSONObject("events")

                                var eventsArr = jsonObjEvents.getJSONArray("data")
                                // getString throws when next_page_url is missing, which aborts the
                                // whole parse even though this category's data was read.
                                val nxtUrlEvents = jsonObjEvents.getString("next_page_url")

                                if (eventsArr != null && eventsArr.length() > 0) {
                                    val eventsListType = object : com.google.gson.reflect.TypeToken<ArrayList<Events>>() {}.type
                                    // Events are deserialized as Events objects and the section
                                    // gets id "2", matching the "events" filter code.
                                    searchObj.events = Gson().fromJson(eventsArr.toString(), eventsListType)

                                    if (searchObj.events != null && searchObj.events!!.size > 0) {
                                        var model = SearchCategory()
                                        model.id = "2"
                                        model.name = getString(R.string.events)
                                        searchCategoryList.add(model)
                                        catgList.add(model)
                                    }

                                    // The link is stored only when it is not the text "null". A
                                    // category whose results fit on one page keeps whatever value
                                    // a new SearchModel starts with, which populateSearchListData
                                    // then tests.
                                    if (nxtUrlEvents != null && !nxtUrlEvents.equals("null")) {
                                        searchObj.eventsSearchNxtUrl = nxtUrlEvents
                                    }
                                }

                                //===========HOTELS===========//

                                var jsonObjHotels = jsonObjData.getJSONObject("hotels")

                                var hotelsArr = jsonObjHotels.getJSONArray("data")
                                val nxtUrlHotels = jsonObjHotels.getString("next_page_url")

                                if (hotelsArr != null && hotelsArr.length() > 0) {
                                    val hotelsListType = object : com.google.gson.reflect.TypeToken<ArrayList<Hotel>>() {}.type
                                    // Hotels become Hotel objects under id "3"; only
                                    // hotelsSearchNxtUrl decides whether this section offers "View
                                    // all".
                                    searchObj.hotels = Gson().fromJson(hotelsArr.toString(), hotelsListType)

                                    if (searchObj.hotels != null && searchObj.hotels!!.size > 0) {
                                        var model = SearchCategory()
                                        model.id = "3"
                                        model.name = getString(R.string.hotels)
                                        searchCategoryList.add(model)
                                        catgList.add(model)
                                    }

                                    if (nxtUrlHotels != null && !nxtUrlHotels.equals("null")) {
                                        searchObj.hotelsSearchNxtUrl = nxtUrlHotels
                                    }
                                }


                                //===========Restaurants===========//

                                var jsonObjRestaurants = jsonObjData.getJSONObject("restaurants")

                                var restaurantsArr = jsonObjRestaurants.getJSONArray("data")
                                val nxtUrlRestaurants = jsonObjRestaurants.getString("next_page_url")

                                if (restaurantsArr != null && restaurantsArr.length() > 0) {
                                    val restaurantsListType = object : com.google.gson.reflect.TypeToken<ArrayList<Restaurant>>() {}.type
                                    // Restaurants become Restaurant objects under id "4", matching
                                    // the "restaurants" filter code.
                                    searchObj.restaurants = Gson().fromJson(restaurantsArr.toString(), restaurantsListType)

                                    if (searchObj.restaurants != null && searchObj.restaurants!!.size > 0) {
                                        var model = SearchCategory()
                                        model.id = "4"
                                        model.name = getString(R.string.restaurants)
                                        searchCategoryList.add(model)
                                        catgList.add(model)
                                    }

                                    if (nxtUrlRestaurants != null && !nxtUrlRestaurants.equals("null")) {
                                        searchObj.restaurantsSearchNxtUrl = nxtUrlRestaurants
                                    }
                                }


                                //===========Things to do===========//

                                var jsonObjThemePaks = jsonObjData.getJSONObject("theme_parks")

                                // Reads the "theme_parks" key; the section it produces is labelled
                                // with the thingsToDoType string.
                                var themeparksArr = jsonObjThemePaks.getJSONArray("data")
                                val nxtUrlThemeParks = jsonObjThemePaks.getString("next_page_url")

                                if (themeparksArr != null && themeparksArr.length() > 0) {
                                    val themeparksListType = object : com.google.gson.reflect.TypeToken<ArrayList<Things>>() {}.type
                                    // Theme parks are deserialized as Things, not Tours, and use
                                    // id "5"; AdapterThingstToDo later receives this list.
                                    searchObj.themeParks = Gson().fromJson(themeparksArr.toString(), themeparksListType)
                                    if (searchObj.themeParks != null && searchObj.themeParks!!.size > 0) {
                                        var model = SearchCategory()
                                        model.id = "5"
                                        model.name = getString(R.string.thingsToDoType)
                                        searchCategoryList.add(model)
                                        catgList.add(model)
                                    }

                                    if (nxtUrlThemeParks != null && !nxtUrlThemeParks.equals("null")) {
                                        searchObj.themeparksSearchNxtUrl = nxtUrlThemeParks
                                    }
                                }


                                //===========Shopping malls===========//
                                var jsonObjShoppingmalls = jsonObjData.getJSONObject("shopping_malls")

                                var shoppingmallsArr = jsonObjShoppingmalls.getJSONArray("data")
                                val nxtUrlShoppingmalls = jsonObjShoppingmalls.getString("next_page_url")

                                if (shoppingmallsArr != null && shoppingmallsArr.length() > 0) {
                                    // Shopping malls are deserialized as Tours, like entertainment
                                    // hubs, tourist places and business centers, and get id "6".
                                    val shoppingmallsListType = object : com.google.gson.reflect.TypeToken<ArrayList<Tours>>() {}.type
                                    searchObj.shoppingMalls = Gson().fromJson(shoppingmallsArr.toString(), shoppingmallsListType)
                                    if (searchObj.shoppingMalls != null && searchObj.shoppingMalls!!.size > 0) {
                                        var model = SearchCategory()
                                        model.id = "6"
                                        model.name = getString(R.string.shopping)
                                        searchCategoryList.add(model)
                                        catgList.add(model)
                                    }
                                    if (nxtUrlShoppingmalls != null && !nxtUrlShoppingmalls.equals("null")) {
                                        searchObj.shoppingmallsSearchNxtUrl = nxtUrlShoppingmalls
                                    }
                                }


                                //===========Entertainment hubs===========//
                                var jsonObjEntertainmenthubs = jsonObjData.getJSONObject("entertainment_hubs")

                                var entertainmenthubsArr = jsonObjEntertainmenthubs.getJSONArray("data")
                                val nxtUrlEntertainmenthubs = jsonObjEntertainmenthubs.getString("next_page_url")

                                if (entertainmenthubsArr != null && entertainmenthubsArr.length() > 0) {
                                    val entertainmenthubsListType = object : com.google.gson.reflect.TypeToken<ArrayList<Tours>>() {}.type
                                    // Entertainment hubs share the Tours model and get id "7";
                                    // AdapterEntertainment renders them.
                                    searchObj.entertainmentHubs = Gson().fromJson(entertainmenthubsArr.toString(), entertainmenthubsListType)
                                    if (searchObj.entertainmentHubs != null && searchObj.entertainmentHubs!!.size > 0) {
                                        var model = SearchCategory()
                                        model.id = "7"
                                        model.name = getString(R.string.entertain)
                                        searchCategoryList.add(model)
                                        catgList.add(model)
                                    }
                                    if (nxtUrlEntertainmenthubs != null && !nxtUrlEntertainmenthubs.equals("null")) {
                                        searchObj.entertainmenthubsSearchNxtUrl = nxtUrlEntertainmenthubs
                                    }
                                }


                                //===========Tourist places===========//
                                var jsonObjTouristplaces = jsonObjData.getJSONObject("tourist_places")

                                var touristplacesArr = jsonObjTouristplaces.getJSONArray("data")
                                val nxtUrlTouristplaces = jsonObjTouristplaces.getString("next_page_url")

                                if (touristplacesArr != null && touristplacesArr.length() > 0) {
                                    val touristPlacesListType = object : com.google.gson.reflect.TypeToken<ArrayList<Tours>>() {}.type
                                    // Tourist places share the Tours model and get id "8"; their
                                    // section heading later comes from a different string resource
                                    // than the strip label set here.
                                    searchObj.touristPlaces = Gson().fromJson(touristplacesArr.toString(), touristPlacesListType)
                                    if (searchObj.touristPlaces != null && searchObj.touristPlaces!!.size > 0) {
                                        var model = SearchCategory()
                                        model.id = "8"
                                        model.name = getString(R.string.places)
                                        searchCategoryList.add(model)
                                        catgList.add(model)
                                    }
                                    if (nxtUrlTouristplaces != null && !nxtUrlTouristplaces.equals("null")) {
                                        searchObj.touristplacesSearchNxtUrl = nxtUrlTouristplaces
                                    }
                                }

                                //===========Business centers===========//
                                var jsonObjBusinesscenters = jsonObjData.getJSONObject("business_centers")

                                var businesscentersArr = jsonObjBusinesscenters.getJSONArray("data")
                                val nxtUrlBusinesscenters = jsonObjBusinesscenters.getString("next_page_url")


                                if (businesscentersArr != null && businesscentersArr.length() > 0) {
                                    val businesscentersListType = object : com.google.gson.reflect.TypeToken<ArrayList<Tours>>() {}.type
                                    // Business centers share the Tours model and get id "9",
                                    // matching the "business_centers" filter code.
                                    searchObj.businessCenters = Gson().fromJson(businesscentersArr.toString(), businesscentersListType)
                                    if (searchObj.businessCenters != null && searchObj.businessCenters!!.size > 0) {
                                        var model = SearchCategory()
                                        model.id = "9"
                                        model.name = getString(R.string.business)
                                        searchCategoryList.add(model)
                                        catgList.add(model)
                                    }
                                    if (nxtUrlBusinesscenters != null && !nxtUrlBusinesscenters.equals("null")) {
                                        searchObj.businesscentersSearchNxtUrl = nxtUrlBusinesscenters
                                    }
                                }

                                //===========News===========//
                                var jsonObjNews = jsonObjData.getJSONObject("news")

                                var newsArr = jsonObjNews.getJSONArray("data")
                                val nxtUrlNews = jsonObjNews.getString("next_page_url")

                                if (newsArr != null && newsArr.length() > 0) {
                                    val newsListType = object : com.google.gson.reflect.TypeToken<ArrayList<News>>() {}.type
                                    // News items become News objects under id "10".
                                    searchObj.news = Gson().fromJson(newsArr.toString(), newsListType)

                                    if (searchObj.news != null && searchObj.news!!.size > 0) {
                                        var model = SearchCategory()
                                        model.id = "10"
                                        model.name = getString(R.string.news)
                                        searchCategoryList.add(model)
                                        catgList.add(model)
                                    }

                                    if (nxtUrlNews != null && !nxtUrlNews.equals("null")) {
                                        searchObj.newsSearchNxtUrl = nxtUrlNews
                                    }
                                }


                                //===========Posts===========//
                                var jsonObjPosts = jsonObjData.getJSONObject("posts")

                                var postsArr = jsonObjPosts.getJSONArray("data")
                                val nxtUrlPosts = jsonObjPosts.getString("next_page_url")

                                if (postsArr != null && postsArr.length() > 0) {
                                    val postsListType = object : com.google.gson.reflect.TypeToken<ArrayList<Feed>>() {}.type
                                    // Posts are deserialized as Feed objects under id "11", and
                                    // AdapterFeeds renders them.
                                    searchObj.posts = Gson().fromJson(postsArr.toString(), postsListType)

                                    if (searchObj.posts != null && searchObj.posts!!.size > 0) {
                                        var model = SearchCategory()
                                        model.id = "11"
                                        model.name = getString(R.string.post)
                                        searchCategoryList.add(model)
                                        catgList.add(model)
                                    }

                                    if (nxtUrlPosts != null && !nxtUrlPosts.equals("null")) {
                                        searchObj.postsSearchNxtUrl = nxtUrlPosts
                                    }
                                }

                                //===========Mosques===========//
                                var jsonObjMosques = jsonObjData.getJSONObject("mosques")

                                var mosquesArr = jsonObjMosques.getJSONArray("data")
                                val nxtUrlMosques = jsonObjMosques.getString("next_page_url")

                                if (mosquesArr != null && mosquesArr.length() > 0) {
                                    val mosquesListType = object : com.google.gson.reflect.TypeToken<ArrayList<Mosques>>() {}.type
                                    // Mosques become Mosques objects under id "12", the last
                                    // block; its position fixes mosques as the final section and
                                    // strip entry.
                                    searchObj.mosques = Gson().fromJson(mosquesArr.toString(), mosquesListType)

                                    if (searchObj.mosques != null && searchObj.mosques!!.size > 0) {
                                        var model = SearchCategory()
                                        model.id = "12"
                                        model.name = getString(R.string.mosques)
                                        searchCategoryList.add(model)
                                        catgList.add(model)
                                    }

                                    if (nxtUrlMosques != null && !nxtUrlMosques.equals("null")) {
                                        searchObj.mosquesSearchNxtUrl = nxtUrlMosques
                                    }

                                }


//===========All data parsed and added to model -> initialize category types list adapter ===========//
                                initCategoryRecycler()

//===========All data parsed and added to model -> initialize data adapter ===========//
                                searchData = searchObj

                                // searchData is already the new model at this point, which matters
                                // because row binding reads it and binds nothing while it is null.
                                // Example: a reply with 2 hotels, no events and 5 news leaves
                                // searchCategoryList as [hotels "3", news "10"], so two sections
                                // render.
                                initDataAdapter(searchCategoryList)

                                // The no-data panel is driven only by this branch. A reply with
                                // every array empty leaves the list empty and shows llNoDataFound;
                                // any non-empty category hides it.
                                if (searchCategoryList.size > 0) {
                                    llNoDataFound.visibility = View.GONE
                                } else {
                                    llNoDataFound.visibility = View.VISIBLE

                                }

                            }
                        } else if (type.equals("peoples")) {

                            // Filtered branches clear only searchCategoryList. catgList, the strip
                            // and llNoDataFound stay as the last unfiltered reply left them.
                            searchData = null
                            searchCategoryList.clear()




                            // The filtered branches do not null-check jsonObjData, so a reply
                            // without a "data" object fails here and ends in the catch block.
                            var jsonObjPeoples = jsonObjData.getJSONObject("peoples")
                            // The returned count is not stored; the call still throws if "total"
                            // is missing or not a number, which aborts this branch.
                            jsonObjPeoples.getInt("total")
                            var nxtUrl = jsonObjPeoples.getString("next_page_url")
                            var usersArr = jsonObjPeoples.getJSONArray("data")

                            // Unlike the other filtered branches, people results only replace
                            // searchData and the adapter when the array has items. An empty reply
                            // leaves the previous adapter attached while searchData stays null.
                            if (usersArr != null && usersArr.length() > 0) {
                                val peopleListType = object : com.google.gson.reflect.TypeToken<ArrayList<Friends>>() {}.type
                                searchObj.peoples = Gson().fromJson(usersArr.toString(), peopleListType)

                                if (searchObj.peoples != null && searchObj.peoples!!.size > 0) {
                                    var model = SearchCategory()
                                    model.id = "1"
                                    model.name = getString(R.string.peoples)
                                    searchCategoryList.add(model)
                                }

                                // The only filtered branch that reads next_page_url; the other
                                // filtered branches leave every link field at a new SearchModel's
                                // values.
                                if (nxtUrl != null) {
                                    searchObj.peoplesSearchNxtUrl = nxtUrl
                                }

                                searchData = searchObj
                                initDataAdapter(searchCategoryList)
                            }


                        } else if (type.equals("events")) {
                            // In this and the following filtered branches an empty array still
                            // reaches initDataAdapter, which attaches an adapter over an empty
                            // list, so the results area shows no sections.
                            searchData = null
                            searchCategoryList.clear()



                            //===========EVENTS===========//

                            var jsonObjEvents = jsonObjData.getJSONObject("events")

                            // Only the data array is read here; next_page_url is ignored in this
                            // branch.
                            var eventsArr = jsonObjEvents.getJSONArray("data")

                            if (eventsArr != null && eventsArr.length() > 0) {
                                val eventsListType = object : com.google.gson.reflect.TypeToken<ArrayList<Events>>() {}.type
                                searchObj.events = Gson().fromJson(eventsArr.toString(), eventsListType)

                                if (searchObj.events != null && searchObj.events!!.size > 0) {
                                    var model = SearchCategory()
                                    model.id = "2"
                                    model.name = getString(R.string.events)
                                    searchCategoryList.add(model)
                                }
                            }

                            // Set before initDataAdapter so that rows bound by the new adapter
                            // find the events list.
                            searchData = searchObj

                            initDataAdapter(searchCategoryList)


                        } else if (type.equals("hotels")) {
                            searchData = null
                            searchCategoryList.clear()




                            //===========HOTELS===========//

                            var jsonObjHotels = jsonObjData.getJSONObject("hotels")

                            // Same shape as the events branch: the hotels array becomes Hotel
                            // objects and, if non-empty, a single section with id "3".
                            var hotelsArr = jsonObjHotels.getJSONArray("data")

                            if (hotelsArr != null && hotelsArr.length() > 0) {
                                val hotelsListType = object : com.google.gson.reflect.TypeToken<ArrayList<Hotel>>() {}.type
                                searchObj.hotels = Gson().fromJson(hotelsArr.toString(), hotelsListType)

                                if (searchObj.hotels != null && searchObj.hotels!!.size > 0) {
                                    var model = SearchCategory()
                                    model.id = "3"
                                    model.name = getString(R.string.hotels)
                                    searchCategoryList.add(model)
                                }
                            }

                            searchData = searchObj

                            initDataAdapter(searchCategoryList)


                        } else if (type.equals("business_centers")) {
                            searchData = null
                            searchCategoryList.clear()

                            //===========Business centers===========//
                            var jsonObjBusinesscenters = jsonObjData.getJSONObject("business_centers")

                            // Business centers are parsed as Tours, as in the unfiltered branch,
                            // producing at most one section with id "9".
                            var businesscentersArr = jsonObjBusinesscenters.getJSONArray("data")


                            if (businesscentersArr != null && businesscentersArr.length() > 0) {
                                val businesscentersListType = object : com.google.gson.reflect.TypeToken<ArrayList<Tours>>() {}.type
                                searchObj.businessCenters = Gson().fromJson(businesscentersArr.toString(), businesscentersListType)
                                if (searchObj.businessCenters != null && searchObj.businessCenters!!.size > 0) {
                                    var model = SearchCategory()
                                    model.id = "9"
                                    model.name = getString(R.string.business)
                                    searchCategoryList.add(model)
                                }
                            }

                            searchData = searchObj

                            initDataAdapter(searchCategoryList)


                        } else if (type.equals("tourist_places")) {
                            searchData = null
                            searchCategoryList.clear()
                            // Tourist places become Tours objects under id "8" when the array has
                            // items.
                            var jsonObjTouristplaces = jsonObjData.getJSONObject("tourist_places")

                            var touristplacesArr = jsonObjTouristplaces.getJSONArray("data")

                            if (touristplacesArr != null && touristplacesArr.length() > 0) {
                                val touristPlacesListType = object : com.google.gson.reflect.TypeToken<ArrayList<Tours>>() {}.type
                                searchObj.touristPlaces = Gson().fromJson(touristplacesArr.toString(), touristPlacesListType)
                                if (searchObj.touristPlaces != null && searchObj.touristPlaces!!.size > 0) {
                                    var model = SearchCategory()
                                    model.id = "8"
                                    model.name = getString(R.string.places)
                                    searchCategoryList.add(model)
                                }
                            }

                            searchData = searchObj

                            initDataAdapter(searchCategoryList)

                        } else if (type.equals("theme_parks")) {
                            searchData = null
                            searchCategoryList.clear()


                            //===========Things to do===========//

                            var jsonObjThemePaks = jsonObjData.getJSONObject("theme_parks")

                            // The "theme_parks" key is parsed into Things objects, giving the
                            // single section id "5".
                            var themeparksArr = jsonObjThemePaks.getJSONArray("data")

                            if (themeparksArr != null && themeparksArr.length() > 0) {
                                val themeparksListType = object : com.google.gson.reflect.TypeToken<ArrayList<Things>>() {}.type
                                searchObj.themeParks = Gson().fromJson(themeparksArr.toString(), themeparksListType)
                                if (searchObj.themeParks != null && searchObj.themeParks!!.size > 0) {
                                    var model = SearchCategory()
                                    model.id = "5"
                                    model.name = getString(R.string.thingsToDoType)
                                    searchCategoryList.add(model)
                                }
                            }

                            searchData = searchObj

                            initDataAdapter(searchCategoryList)

                        } else if (type.equals("news")) {
                            searchData = null
                            searchCategoryList.clear()

                            //===========News===========//
                            var jsonObjNews = jsonObjData.getJSONObject("news")

                            // The news array becomes News objects under id "10"; the next-page
                            // link is not read.
                            var newsArr = jsonObjNews.getJSONArray("data")

                            if (newsArr != null && newsArr.length() > 0) {
                                val newsListType = object : com.google.gson.reflect.TypeToken<ArrayList<News>>() {}.type
                                searchObj.news = Gson().fromJson(newsArr.toString(), newsListType)

                                if (searchObj.news != null && searchObj.news!!.size > 0) {
                                    var model = SearchCategory()
                                    model.id = "10"
                                    model.name = getString(R.string.news)
                                    searchCategoryList.add(model)
                                }
                            }

                            searchData = searchObj


                            initDataAdapter(searchCategoryList)

                        } else if (type.equals("posts")) {
                            searchData = null
                            searchCategoryList.clear()

                            //===========Posts===========//
                            var jsonObjPosts = jsonObjData.getJSONObject("posts")

                            // The posts array becomes Feed objects under id "11".
                            var postsArr = jsonObjPosts.getJSONArray("data")

                            if (postsArr != null && postsArr.length() > 0) {
                                val postsListType = object : com.google.gson.reflect.TypeToken<ArrayList<Feed>>() {}.type
                                searchObj.posts = Gson().fromJson(postsArr.toString(), postsListType)

                                if (searchObj.posts != null && searchObj.posts!!.size > 0) {
                                    var model = SearchCategory()
                                    model.id = "11"
                                    model.name = getString(R.string.post)
                                    searchCategoryList.add(model)
                                }
                            }

                            searchData = searchObj

                            initDataAdapter(searchCategoryList)

                        } else if (type.equals("shopping_malls")) {
                            searchData = null
                            searchCategoryList.clear()

                            //===========Shopping malls===========//
                            var jsonObjShoppingmalls = jsonObjData.getJSONObject("shopping_malls")

                            // Shopping malls become Tours objects under id "6".
                            var shoppingmallsArr = jsonObjShoppingmalls.getJSONArray("data")

                            if (shoppingmallsArr != null && shoppingmallsArr.length() > 0) {
                                val shoppingmallsListType = object : com.google.gson.reflect.TypeToken<ArrayList<Tours>>() {}.type
                                searchObj.shoppingMalls = Gson().fromJson(shoppingmallsArr.toString(), shoppingmallsListType)
                                if (searchObj.shoppingMalls != null && searchObj.shoppingMalls!!.size > 0) {
                                    var model = SearchCategory()
                                    model.id = "6"
                                    model.name = getString(R.string.shopping)
                                    searchCategoryList.add(model)
                                }
                            }

                            searchData = searchObj

                            initDataAdapter(searchCategoryList)

                        } else if (type.equals("entertainment_hubs")) {
                            searchData = null
                            searchCategoryList.clear()

                            //===========Entertainment hubs===========//
                            var jsonObjEntertainmenthubs = jsonObjData.getJSONObject("entertainment_hubs")

                            // Entertainment hubs become Tours objects under id "7".
                            var entertainmenthubsArr = jsonObjEntertainmenthubs.getJSONArray("data")

                            if (entertainmenthubsArr != null && entertainmenthubsArr.length() > 0) {
                                val entertainmenthubsListType = object : com.google.gson.reflect.TypeToken<ArrayList<Tours>>() {}.type
                                searchObj.entertainmentHubs = Gson().fromJson(entertainmenthubsArr.toString(), entertainmenthubsListType)
                                if (searchObj.entertainmentHubs != null && searchObj.entertainmentHubs!!.size > 0) {
                                    var model = SearchCategory()
                                    model.id = "7"
                                    model.name = getString(R.string.entertain)
                                    searchCategoryList.add(model)
                                }
                            }

                            searchData = searchObj

                            initDataAdapter(searchCategoryList)

                        } else if (type.equals("restaurants")) {
                            searchData = null
                            searchCategoryList.clear()

                            //===========Restaurants===========//

                            var jsonObjRestaurants = jsonObjData.getJSONObject("restaurants")

                            // Restaurants become Restaurant objects under id "4".
                            var restaurantsArr = jsonObjRestaurants.getJSONArray("data")

                            if (restaurantsArr != null && restaurantsArr.length() > 0) {
                                val restaurantsListType = object : com.google.gson.reflect.TypeToken<ArrayList<Restaurant>>() {}.type
                                searchObj.restaurants = Gson().fromJson(restaurantsArr.toString(), restaurantsListType)

                                if (searchObj.restaurants != null && searchObj.restaurants!!.size > 0) {
                                    var model = SearchCategory()
                                    model.id = "4"
                                    model.name = getString(R.string.restaurants)
                                    searchCategoryList.add(model)
                                }
                            }

                            searchData = searchObj

                            initDataAdapter(searchCategoryList)

                        } else if (type.equals("mosques")) {
                            searchData = null
                            searchCategoryList.clear()

                            //===========Mosques===========//
                            var jsonObjMosques = jsonObjData.getJSONObject("mosques")

                            // Mosques become Mosques objects under id "12"; every non-empty type
                            // produced by the filter mapping has a branch, so exactly one branch
                            // runs per filtered reply.
                            var mosquesArr = jsonObjMosques.getJSONArray("data")

                            if (mosquesArr != null && mosquesArr.length() > 0) {
                                val mosquesListType = object : com.google.gson.reflect.TypeToken<ArrayList<Mosques>>() {}.type
                                searchObj.mosques = Gson().fromJson(mosquesArr.toString(), mosquesListType)

                                if (searchObj.mosques != null && searchObj.mosques!!.size > 0) {
                                    var model = SearchCategory()
                                    model.id = "12"
                                    model.name = getString(R.string.mosques)
                                    searchCategoryList.add(model)
                                }
                            }

                            searchData = searchObj

                            initDataAdapter(searchCategoryList)

                        }




                    } catch (e: Exception) {
                        // Failures are only printed. No message is shown on screen, and the views
                        // keep whatever state the parse had reached.
                        e.printStackTrace()
                    }
                }
            }

        })
    }


    //=========================SEARCH CATEGORY TYPES ADAPTER =============================//


    private fun initDataAdapter(searchCategoryList: ArrayList<SearchCategory>) {

        // Builds a new vertical layout manager and a new SearchResultDataAdapter on every call, so
        // each reply replaces the whole results list rather than updating it. The parameter
        // shadows the field, and every call passes the field itself, so the adapter holds the list
        // object that the next reply clears and refills.
        rvSearchResult.visibility = View.VISIBLE
        //INITIALIZE LAYOUT MANAGER
        val layoutManager = LinearLayoutManager(currActivity)

        // Nested scrolling is switched off while the layout manager and adapter are replaced and
        // switched back on at the end, so it is enabled after every call.
        rvSearchResult.setNestedScrollingEnabled(false)
        rvSearchResult.setLayoutManager(layoutManager)

        //SEARCH RESULT CATEGORY

        searchDataAdpater = SearchResultDataAdapter(this, searchCategoryList)

        // The adapter receives this activity, which gives it access to populateSearchListData for
        // filling each section.
        rvSearchResult.setAdapter(searchDataAdpater)
        searchDataAdpater.notifyDataSetChanged()

        rvSearchResult.setNestedScrollingEnabled(true)
    }

    /**
     * Fills one result section: its heading, its "View all" link and an inner vertical list whose
     * adapter is chosen by model.id. Nothing is bound while searchData is null. Every !! on a
     * category list holds because an id is only added to searchCategoryList when the matching list
     * in the same SearchModel is non-empty.
     */
    fun populateSearchListData(holder: SearchResultDataAdapter.MyViewHolder, model: SearchCategory) {
        // All lookups below go through this row view, so tvCategoryName, tvViewAll and
        // rvSearchData must exist in the row layout.
        val retView = holder.itemView

        val layoutManager = LinearLayoutManager(currActivity)

        // The inner list gets a new vertical layout manager on each bind, before any inner adapter
        // is attached below.
        retView.findViewById<RecyclerView>(R.id.rvSearchData).setLayoutManager(layoutManager)

        if (searchData != null) {

            // Ids match those given during parsing; an id outside "1" to "12" leaves the row's
            // heading, link and inner list as they were.
            when (model.id) {
                "1" -> {
                    retView.findViewById<TextView>(R.id.tvCategoryName).setText(getString(R.string.peoples))

                    // The link counts as present only when it is neither empty nor the text "null"
                    // that getString yields for a JSON null. Example: "null" hides the button; a
                    // real URL shows it.
                    if (searchData!!.peoplesSearchNxtUrl != "" && !searchData!!.peoplesSearchNxtUrl.equals("null")) {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.VISIBLE

                        //===========VIEW ALL LIST CLICK ==============//
                        retView.findViewById<TextView>(R.id.tvViewAll).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // Opens the full list for this category, passing the category
                                // model and the terms field; inside this method terms always
                                // refers to the field.
                                ViewAllDataActivity.open(currActivity, model, terms)
                            }

                        })
                    } else {
                        // Hidden explicitly because a recycled row may have shown the link for
                        // another category. The old click listener stays attached but cannot be
                        // reached while the view is gone.
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.GONE
                    }
                    //===========USERS/FRIENDS===========//
                    adapterFriends = AdapterFriends(currActivity, searchData!!.peoples!!, null)
                    // Assigning the adapter replaces any inner adapter the recycled row held for
                    // another category.
                    retView.findViewById<RecyclerView>(R.id.rvSearchData).adapter = adapterFriends
                    adapterFriends.notifyDataSetChanged()
                }

                "2" -> {
                    // The heading comes from the same string resource used for the strip label of
                    // id "2".
                    retView.findViewById<TextView>(R.id.tvCategoryName).setText(getString(R.string.events))

                    // Events use eventsSearchNxtUrl, which the unfiltered branch stores only when
                    // it is not "null".
                    if (searchData!!.eventsSearchNxtUrl != "" && !searchData!!.eventsSearchNxtUrl.equals("null")) {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.VISIBLE

                        //===========VIEW ALL LIST CLICK ==============//
                        retView.findViewById<TextView>(R.id.tvViewAll).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                ViewAllDataActivity.open(currActivity, model, terms)
                            }

                        })
                    } else {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.GONE
                    }
                    //===========EVENTS===========//

                    adapterEvents = AdapterEvents(currActivity, searchData!!.events!!, null)

                    retView.findViewById<RecyclerView>(R.id.rvSearchData).adapter = adapterEvents

                    adapterEvents.notifyDataSetChanged()
                }

                "3" -> {
                    // Hotel heading, link and list all read the hotels fields of the current
                    // searchData.
                    retView.findViewById<TextView>(R.id.tvCategoryName).setText(getString(R.string.hotels))

                    if (searchData!!.hotelsSearchNxtUrl != "" && !searchData!!.hotelsSearchNxtUrl.equals("null")) {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.VISIBLE

                        //===========VIEW ALL LIST CLICK ==============//
                        retView.findViewById<TextView>(R.id.tvViewAll).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                ViewAllDataActivity.open(currActivity, model, terms)
                            }

                        })
                    } else {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.GONE
                    }
                    //===========HOTELS===========//
                    adapterHotels = AdapterHotel(currActivity, searchData!!.hotels!!, supportFragmentManager!!, null)

                    // The hotel adapter built above is the only inner adapter that also receives
                    // supportFragmentManager.
                    retView.findViewById<RecyclerView>(R.id.rvSearchData).adapter = adapterHotels

                    adapterHotels.notifyDataSetChanged()
                }

                "4" -> {
                    // Restaurant rows read restaurantsSearchNxtUrl for the link and the
                    // restaurants list for the inner adapter.
                    retView.findViewById<TextView>(R.id.tvCategoryName).setText(getString(R.string.restaurants))

                    if (searchData!!.restaurantsSearchNxtUrl != "" && !searchData!!.restaurantsSearchNxtUrl.equals("null")) {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.VISIBLE

                        //===========VIEW ALL LIST CLICK ==============//
                        retView.findViewById<TextView>(R.id.tvViewAll).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                ViewAllDataActivity.open(currActivity, model, terms)
                            }

                        })
                    } else {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.GONE
                    }
                    //============RESTARANTS======//
                    adapterRestaurant = AdapterRestaurant(currActivity, searchData!!.restaurants!!, null)
                    retView.findViewById<RecyclerView>(R.id.rvSearchData).adapter = adapterRestaurant
                    adapterRestaurant.notifyDataSetChanged()
                }

                "5" -> {
                    // Id "5" is labelled with thingsToDoType and shows the Things list parsed from
                    // "theme_parks".
                    retView.findViewById<TextView>(R.id.tvCategoryName).setText(getString(R.string.thingsToDoType))

                    // The theme parks link is stored under themeparksSearchNxtUrl by the
                    // unfiltered branch only.
                    if (searchData!!.themeparksSearchNxtUrl != "" && !searchData!!.themeparksSearchNxtUrl.equals("null")) {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.VISIBLE

                        //===========VIEW ALL LIST CLICK ==============//
                        retView.findViewById<TextView>(R.id.tvViewAll).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                ViewAllDataActivity.open(currActivity, model, terms)
                            }

                        })
                    } else {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.GONE
                    }

                    //================THINGS========//
                    adapterThings = AdapterThingstToDo(currActivity, searchData!!.themeParks!!, null)
                    retView.findViewById<RecyclerView>(R.id.rvSearchData).adapter = adapterThings
                    adapterThings.notifyDataSetChanged()
                }

                "6" -> {
                    // Shopping rows render the Tours list parsed from "shopping_malls".
                    retView.findViewById<TextView>(R.id.tvCategoryName).setText(getString(R.string.shopping))

                    if (searchData!!.shoppingmallsSearchNxtUrl != "" && !searchData!!.shoppingmallsSearchNxtUrl.equals("null")) {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.VISIBLE

                        //===========VIEW ALL LIST CLICK ==============//
                        retView.findViewById<TextView>(R.id.tvViewAll).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                ViewAllDataActivity.open(currActivity, model, terms)
                            }

                        })
                    } else {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.GONE
                    }
                    //==============SHOPPING===========//
                    adapterShopping = AdapterShopping(currActivity, searchData!!.shoppingMalls!!, null)
                    retView.findViewById<RecyclerView>(R.id.rvSearchData).adapter = adapterShopping
                    adapterShopping.notifyDataSetChanged()
                }

                "7" -> {
                    // Entertainment rows render the Tours list parsed from "entertainment_hubs"
                    // through AdapterEntertainment.
                    retView.findViewById<TextView>(R.id.tvCategoryName).setText(getString(R.string.entertain))

                    if (searchData!!.entertainmenthubsSearchNxtUrl != "" && !searchData!!.entertainmenthubsSearchNxtUrl.equals("null")) {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.VISIBLE

                        //===========VIEW ALL LIST CLICK ==============//
                        retView.findViewById<TextView>(R.id.tvViewAll).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                ViewAllDataActivity.open(currActivity, model, terms)
                            }

                        })
                    } else {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.GONE
                    }
                    //==============Entertainment===========//

                    adapterEntertainment = AdapterEntertainment(currActivity, searchData!!.entertainmentHubs!!, null)
                    retView.findViewById<RecyclerView>(R.id.rvSearchData).adapter = adapterEntertainment
                    adapterEntertainment.notifyDataSetChanged()
                }

                "8" -> {
                    // The heading uses the tourist_places string, while the strip entry built
                    // during parsing uses places.
                    retView.findViewById<TextView>(R.id.tvCategoryName).setText(getString(R.string.tourist_places))

                    if (searchData!!.touristplacesSearchNxtUrl != "" && !searchData!!.touristplacesSearchNxtUrl.equals("null")) {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.VISIBLE

                        //===========VIEW ALL LIST CLICK ==============//
                        retView.findViewById<TextView>(R.id.tvViewAll).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                ViewAllDataActivity.open(currActivity, model, terms)
                            }

                        })
                    } else {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.GONE
                    }
                    //==============TOURIST===========//
                    adapterTours = AdapterTourists(currActivity, searchData!!.touristPlaces!!, null)
                    retView.findViewById<RecyclerView>(R.id.rvSearchData).adapter = adapterTours
                    adapterTours.notifyDataSetChanged()
                }

                "9" -> {
                    // Business rows render the Tours list parsed from "business_centers" through
                    // AdapterBusiness.
                    retView.findViewById<TextView>(R.id.tvCategoryName).setText(getString(R.string.business))

                    if (searchData!!.businesscentersSearchNxtUrl != "" && !searchData!!.businesscentersSearchNxtUrl.equals("null")) {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.VISIBLE

                        //===========VIEW ALL LIST CLICK ==============//
                        retView.findViewById<TextView>(R.id.tvViewAll).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                ViewAllDataActivity.open(currActivity, model, terms)
                            }

                        })
                    } else {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.GONE
                    }
                    //============BUSINESS===========//
                    adapterBussiness = AdapterBusiness(currActivity, searchData!!.businessCenters!!, null)
                    retView.findViewById<RecyclerView>(R.id.rvSearchData).adapter = adapterBussiness
                    adapterBussiness.notifyDataSetChanged()
                }

                "10" -> {
                    // News rows read newsSearchNxtUrl for the link and the news list for
                    // AdapterNews.
                    retView.findViewById<TextView>(R.id.tvCategoryName).setText(getString(R.string.news))

                    if (searchData!!.newsSearchNxtUrl != "" && !searchData!!.newsSearchNxtUrl.equals("null")) {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.VISIBLE

                        //===========VIEW ALL LIST CLICK ==============//
                        retView.findViewById<TextView>(R.id.tvViewAll).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                ViewAllDataActivity.open(currActivity, model, terms)
                            }

                        })
                    } else {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.GONE
                    }
                    //==============NEWS===========//
                    adapterNews = AdapterNews(currActivity, searchData!!.news!!, null)
                    retView.findViewById<RecyclerView>(R.id.rvSearchData).adapter = adapterNews
                    adapterNews.notifyDataSetChanged()
                }

                "11" -> {
                    // Post rows read postsSearchNxtUrl and the Feed list parsed from "posts".
                    retView.findViewById<TextView>(R.id.tvCategoryName).setText(getString(R.string.post))

                    if (searchData!!.postsSearchNxtUrl != "" && !searchData!!.postsSearchNxtUrl.equals("null")) {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.VISIBLE

                        //===========VIEW ALL LIST CLICK ==============//
                        retView.findViewById<TextView>(R.id.tvViewAll).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                ViewAllDataActivity.open(currActivity, model, terms)
                            }

                        })
                    } else {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.GONE
                    }
                    //==============POSTS===========//
                    adapterPost = AdapterFeeds(currActivity, searchData!!.posts!!)
                    // AdapterFeeds is built from the activity and the posts list only, with no
                    // third argument, unlike the other inner adapters.
                    retView.findViewById<RecyclerView>(R.id.rvSearchData).adapter = adapterPost
                    adapterPost.notifyDataSetChanged()
                }

                "12" -> {
                    // Mosque rows read mosquesSearchNxtUrl for the link and the mosques list for
                    // AdapterMosques.
                    retView.findViewById<TextView>(R.id.tvCategoryName).setText(getString(R.string.mosques))

                    if (searchData!!.mosquesSearchNxtUrl != "" && !searchData!!.mosquesSearchNxtUrl.equals("null")) {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.VISIBLE

                        //===========VIEW ALL LIST CLICK ==============//
                        retView.findViewById<TextView>(R.id.tvViewAll).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                ViewAllDataActivity.open(currActivity, model, terms)
                            }

                        })
                    } else {
                        retView.findViewById<TextView>(R.id.tvViewAll).visibility = View.GONE
                    }
                    //==============MOSQUES===========//
                    adapterMosques = AdapterMosques(currActivity, searchData!!.mosques!!, null)
                    retView.findViewById<RecyclerView>(R.id.rvSearchData).adapter = adapterMosques
                    adapterMosques.notifyDataSetChanged()
                }
            }
        }
    }


    private fun initCategoryRecycler() {
        // Shows the horizontal strip and rebuilds its adapter from catgList. It is called only
        // from the unfiltered branch after all twelve blocks are parsed, so the strip lists
        // exactly the non-empty categories of that reply.
        rvSearchCategory.visibility = View.VISIBLE
        //INITIALIZE HORIZONTAL LAYOUT MANAGER FOR CATEGORY TYPES
        val layoutManager = LinearLayoutManager(currActivity, LinearLayoutManager.HORIZONTAL, false)

        //INITIALIZE ADAPTER FOR CATEGORY TYPES
        rvSearchCategory.setLayoutManager(layoutManager)

        // At this point catgList holds the same SearchCategory objects as searchCategoryList, in
        // the same order.
        adapterSearchCategory = AdapterSearchCategory(currActivity, catgList)


        rvSearchCategory.setAdapter(adapterSearchCategory)
        adapterSearchCategory.notifyDataSetChanged()
    }


    private fun setListener() {
        // Only the back arrow is registered, so onClick only ever receives ivBack from this
        // activity.
        ivBack.setOnClickListener(this)
    }


    override fun onClick(v: View?) {
        // v!! relies on the platform passing the clicked view; any id other than ivBack is
        // ignored.
        when (v!!.id) {
            R.id.ivBack -> {
                onBackPressed()
            }

        }
    }

    fun populateDataAccordingToFilter(searchCategoryModel: SearchCategory) {
        // Reruns the search limited to one category, using the model's id as the filter code
        // together with the terms and page fields. Example: a hotels model with id "3" and page 1
        // requests type "hotels", page "1". The reply replaces the sections but not the category
        // strip.
        callSearchWebservice(terms, searchCategoryModel.id, page)
    }
}
