/*
 * Shows one category of global search results as a single scrolling list, with pull-to-refresh and
 * page-by-page loading. getIntentData reads the category and search terms that open put into the
 * intent, then callSearchWebservice turns the category id into a filter name, requests one page,
 * and parses the matching JSON section with Gson. It appends the parsed items to the matching list
 * inside `list` and calls initRecyclerView, which either builds the adapter or just notifies it.
 * The adapter's loadMore callback raises page and asks for the next page, while onRefresh resets
 * page and lastPage and clears that category's list before asking for page 1 again. The fields
 * page, lastPage, isLoading, call and `list` are shared by all of these paths and are changed only
 * on the main thread's callbacks.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View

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
import app.wm.chinatravel.adapters.AdapterShopping
import app.wm.chinatravel.adapters.AdapterThingstToDo
import app.wm.chinatravel.adapters.AdapterTourists
import app.wm.chinatravel.database.entities.Friends
import app.wm.chinatravel.listeners.LoadMoreData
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
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import kotlinx.android.synthetic.main.activity_view_all_data.*

import org.json.JSONObject

import retrofit2.Call

/**
 * Acts as its own click and swipe-refresh listener. setListners registers it on the back icon and
 * the refresh layout, so onClick and onRefresh below receive those events.
 */
class ViewAllDataActivity : LocalizeActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * The same activity is held twice, typed as Activity and as Context, so it can be handed to
     * calls that want either type.
     */
    private val currActivity: Activity = this
    private val currContext: Context = this
    private val searchCategoryList = ArrayList<SearchCategory>()
    /**
     * Holds the most recent search request. It is replaced on every callSearchWebservice call, and
     * the response callback compares its own captured request against it to tell whether a newer
     * request has taken over.
     */
    private lateinit var call: Call<String>
    var perPageData = "1"
    /**
     * The one-based page number sent to the search call as a string. loadMore callbacks raise it,
     * onRefresh sets it back to 1, and it is stepped back down when a load-more finds no growth or
     * getResponse returns false. Response handling checks page == 1 to choose between building a
     * new adapter and only notifying the existing one.
     */
    var page = 1
    /**
     * Set back to false when a response arrives or when getResponse returns false.
     */
    var isLoading = false
    /**
     * Holds the size of the category list at the moment of the last load-more request; it is not a
     * page number. A new request goes out only when the list has grown since then, so a page that
     * adds nothing stops further requests. For example, with 20 items loaded and lastPage 0, a
     * scroll sends page 2 and sets lastPage to 20. If page 2 adds nothing, the next scroll sees 20
     * == 20 and undoes the page step.
     */
    var lastPage = 0
    /**
     * Read from the intent. Its id, "1" to "12", chooses the filter name, the list inside `list`,
     * the adapter, and the screen title.
     */
    lateinit var searchCategory: SearchCategory

    /**
     * The search text from the intent. It is sent unchanged with every page request and every
     * refresh.
     */
    var terms = ""

    /**
     * Holds one ArrayList per category. These same list objects are passed to the adapter
     * constructors and are afterwards only appended to or cleared, each time followed by a notify
     * on the adapter.
     */
    var list = SearchModel()
    /**
     * There is one adapter field per category, and only the one for the current category ever gets
     * built. Each is lateinit, so initRecyclerView must run with notifyOnly false for a category
     * before any call with true, because the true branch reads the field directly.
     */
    private lateinit var adapterPost: AdapterFeeds
    private lateinit var adapterFriends: AdapterFriends
    private lateinit var adapterEvents: AdapterEvents
    private lateinit var adapterTours: AdapterTourists
    private lateinit var adapterHotels: AdapterHotel
    private lateinit var adapterNews: AdapterNews
    private lateinit var adapterRestaurant: AdapterRestaurant
    private lateinit var adapterThings: AdapterThingstToDo
    private lateinit var adapterMosques: AdapterMosques
    /**
     * Filled only by the people branch, from the "total" field of the response.
     */
    var totalCount = 0
    private lateinit var adapterEntertainment: AdapterEntertainment
    private lateinit var adapterBussiness: AdapterBusiness
    private lateinit var adapterShopping: AdapterShopping


    /**
     * Listeners are attached before the first request starts, so a swipe or back press made during
     * the first load is already handled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_all_data)

        setListners()
        getIntentData()
    }

    /**
     * Sends back-icon clicks to onClick and swipe gestures to onRefresh on this activity.
     */
    private fun setListners() {
        ivBack.setOnClickListener(this)

        refresh.setOnRefreshListener(this)
    }

    /**
     * Expects both extras under the keys that open writes. The cast to SearchCategory throws if
     * that extra is absent.
     */
    private fun getIntentData() {
        searchCategory = intent.getSerializableExtra("searchCategory") as SearchCategory
        terms = intent.getStringExtra("terms")

        if (searchCategory != null)
            // The first load is a full load, not a scrolling one. It shows the swipe spinner, and
            // because page is still 1, the reply builds the adapter.
            callSearchWebservice(terms, searchCategory.id, false)


    }

    /**
     * Sends one search request for the current page and handles its reply. The isScrolling flag
     * only chooses which progress indicator is shown. A null or unknown category gives an empty
     * filter name; none of the parsing branches match it, so the reply only clears the indicators.
     */
    private fun callSearchWebservice(terms: String, category: String?, isScrolling: Boolean) {

        // Turns the category id into the filter name sent to the server. The same name is the key
        // of that category's section under "data" in the reply, and the when block below matches
        // on it.
        val filterParam: String = when (category) {
            "1" -> "peoples"
            "2" -> "events"
            "3" -> "hotels"
            "4" -> "restaurants"
            "5" -> "theme_parks"
            "6" -> "shopping_malls"
            "7" -> "entertainment_hubs"
            "8" -> "tourist_places"
            "9" -> "business_centers"
            "10" -> "news"
            "11" -> "posts"
            "12" -> "mosques"
            else -> ""
        }

        // load more
        if (isScrolling) {
            // A load-more shows the footer indicator at the bottom of the list, while a first load
            // or refresh shows the swipe spinner. Only one of the two is ever visible at a time.
            load_more.visibility = View.VISIBLE
            refresh.isRefreshing = false
        } else {
            refresh.isRefreshing = true
            load_more.visibility = View.GONE
        }
        // The request carries the locale, the terms, the filter name, an empty string, and the
        // page number as text, so page 3 is sent as "3". Assigning `call` here is what marks every
        // earlier request as replaced.
        call = APIClient.getClientV2()
                .searchGlobal(MyAppSession.getLocale(), terms, filterParam, "", "${page}")
        // Captures this particular request so the callback can check whether it is still the
        // latest one.
        val sent = call
        // When getResponse returns false, the block after this call runs instead of a reply being
        // handled. That block clears the indicators and, for pages after the first, undoes the
        // page step made by loadMore.
        if (!APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
                    override fun onResponse(response: String?) {
                        // A reply to a request that a newer one replaced is dropped.
                        if (sent !== call) return
                        // The indicators and isLoading are reset before any parsing, so a null,
                        // malformed or unmatched reply still stops the spinner and the footer.
                        refresh.isRefreshing = false
                        load_more.visibility = View.GONE
                        isLoading = false
                        if (response != null) {
                            try {
                                // JSONObject throws on text that is not valid JSON. The catch
                                // block below handles that.
                                val jsonObj = JSONObject(response.toString())
                                // optJSONObject gives null when "data" is missing. The branch's
                                // first getJSONObject call on it then throws, the catch block
                                // takes over, and the lists stay as they were.
                                val dataObject = jsonObj.optJSONObject("data")

                                load_more.visibility = View.GONE

                                // Every branch follows the same steps. It reads data.<filter>.data
                                // as an array, deserializes it with Gson into that category's
                                // model, appends the items to the category's list, and then either
                                // builds the adapter (page 1) or notifies it (later pages).
                                when (filterParam) {
                                    "events" -> {
                                        val events = dataObject.getJSONObject("events")
                                        val eventsData = events.getJSONArray("data")
                                        // getJSONArray throws if "data" is missing or is not an
                                        // array. An empty array appends nothing, but the adapter
                                        // is still built on page 1, so the screen shows an empty
                                        // list with its title.
                                        if (eventsData != null && eventsData.length() > 0) {
                                            // The anonymous TypeToken subclass keeps the generic
                                            // element type, which Gson needs to build Events items
                                            // instead of generic maps.
                                            val type: Type = object : TypeToken<ArrayList<Events>>() {}.type
                                            val eventsFeeds = Gson().fromJson<ArrayList<Events>>(eventsData.toString(), type)
                                            list.events.addAll(eventsFeeds)
                                            if (list.events != null && list.events.size > 0) {
                                                val searchCat = SearchCategory()
                                                searchCat.id = "2"
                                                searchCat.name = getString(R.string.events)
                                            }
                                        }

                                        // On page 1 this sets the title and creates the adapter.
                                        // Later pages only notify the existing adapter, because
                                        // the new items have already been appended to the list it
                                        // was given.
                                        if (page == 1)
                                            initRecyclerView("2", false)
                                        else
                                            initRecyclerView("2", true)
                                    }
                                    "hotels" -> {
                                        val hotels = dataObject.getJSONObject("hotels")
                                        val hotelData = hotels.getJSONArray("data")
                                        if (hotelData != null && hotelData.length() > 0) {
                                            val type: Type = object : TypeToken<ArrayList<Hotel>>() {}.type
                                            val hotelsFeeds = Gson().fromJson<ArrayList<Hotel>>(hotelData.toString(), type)
                                            list.hotels.addAll(hotelsFeeds)
                                            if (list.hotels != null && list.hotels.size > 0) {
                                                val searchCat = SearchCategory()
                                                searchCat.id = "3"
                                                searchCat.name = getString(R.string.hotels)
                                            }
                                        }

                                        if (page == 1)
                                            initRecyclerView("3", false)
                                        else
                                            initRecyclerView("3", true)
                                    }
                                    "business_centers" -> {
                                        val business_centers = dataObject.getJSONObject("business_centers")
                                        val businessData = business_centers.getJSONArray("data")
                                        if (businessData != null && businessData.length() > 0) {
                                            // Business centers are deserialized into the Tours
                                            // model, the same model used for tourist places,
                                            // shopping malls and entertainment hubs.
                                            val type: Type = object : TypeToken<ArrayList<Tours>>() {}.type
                                            val businessFeeds = Gson().fromJson<ArrayList<Tours>>(businessData.toString(), type)
                                            list.businessCenters.addAll(businessFeeds)
                                            if (list.businessCenters != null && list.businessCenters.size > 0) {
                                                val searchCat = SearchCategory()
                                                searchCat.id = "9"
                                                searchCat.name = getString(R.string.business)
                                            }
                                        }

                                        if (page == 1)
                                            initRecyclerView("9", false)
                                        else
                                            initRecyclerView("9", true)
                                    }
                                    "peoples" -> {
                                        val peoples = dataObject.getJSONObject("peoples")
                                        // The value is cast straight to Int. That holds when
                                        // org.json parsed the number as an Integer; any other
                                        // number type throws ClassCastException, which the catch
                                        // block below handles.
                                        totalCount = peoples.get("total") as Int

                                        // The returned value is not kept. This call only matters
                                        // because it throws, ending the branch, when the key is
                                        // absent.
                                        peoples.getString("next_page_url")
                                        val peoplesData = peoples.getJSONArray("data")
                                        if (peoplesData != null && peoplesData.length() > 0) {
                                            val type: Type = object : TypeToken<ArrayList<Friends>>() {}.type
                                            val peoplesFeeds = Gson().fromJson<ArrayList<Friends>>(peoplesData.toString(), type)
                                            list.peoples.addAll(peoplesFeeds)
                                            if (list.peoples != null && list.peoples.size > 0) {
                                                val searchCat = SearchCategory()
                                                searchCat.id = "1"
                                                searchCat.name = getString(R.string.peoples)
                                            }

                                            // Unlike the other categories, people results reach
                                            // initRecyclerView only when the returned page has
                                            // items. An empty first page therefore leaves the
                                            // adapter unbuilt, and no load-more listener is
                                            // registered.
                                            if (page == 1)
                                                initRecyclerView("1", false)
                                            else
                                                initRecyclerView("1", true)

                                        }
                                    }
                                    "tourist_places" -> {
                                        val tourist_places = dataObject.getJSONObject("tourist_places")
                                        val peoplesData = tourist_places.getJSONArray("data")
                                        if (peoplesData != null && peoplesData.length() > 0) {
                                            // Tourist places are parsed into the Tours model and
                                            // stored in touristPlaces, which is the list that
                                            // adapterTours displays.
                                            val type: Type = object : TypeToken<ArrayList<Tours>>() {}.type
                                            val peoplesFeeds = Gson().fromJson<ArrayList<Tours>>(peoplesData.toString(), type)
                                            list.touristPlaces.addAll(peoplesFeeds)
                                            if (list.touristPlaces != null && list.touristPlaces.size > 0) {
                                                val searchCat = SearchCategory()
                                                searchCat.id = "8"
                                                searchCat.name = getString(R.string.places)
                                            }
                                        }

                                        if (page == 1)
                                            initRecyclerView("8", false)
                                        else
                                            initRecyclerView("8", true)
                                    }
                                    "theme_parks" -> {
                                        val theme_parks = dataObject.getJSONObject("theme_parks")
                                        val theme_parksData = theme_parks.getJSONArray("data")
                                        if (theme_parksData != null && theme_parksData.length() > 0) {
                                            // Theme parks are parsed into the Things model and
                                            // shown by AdapterThingstToDo under the things-to-do
                                            // title.
                                            val type: Type = object : TypeToken<ArrayList<Things>>() {}.type
                                            val peoplesFeeds = Gson().fromJson<ArrayList<Things>>(theme_parksData.toString(), type)
                                            list.themeParks.addAll(peoplesFeeds)
                                            if (list.themeParks != null && list.themeParks.size > 0) {
                                                val searchCat = SearchCategory()
                                                searchCat.id = "5"
                                                searchCat.name = getString(R.string.thingsToDoType)
                                            }
                                        }

                                        if (page == 1)
                                            initRecyclerView("5", false)
                                        else
                                            initRecyclerView("5", true)
                                    }
                                    "news" -> {
                                        val news = dataObject.getJSONObject("news")
                                        val newsData = news.getJSONArray("data")
                                        if (newsData != null && newsData.length() > 0) {
                                            val type: Type = object : TypeToken<ArrayList<News>>() {}.type
                                            // News items use the News model, and the appended
                                            // items appear once adapterNews is notified.
                                            val newsFeeds = Gson().fromJson<ArrayList<News>>(newsData.toString(), type)
                                            list.news.addAll(newsFeeds)
                                            if (list.news != null && list.news.size > 0) {
                                                val searchCat = SearchCategory()
                                                searchCat.id = "10"
                                                searchCat.name = getString(R.string.news)
                                            }
                                        }

                                        if (page == 1)
                                            initRecyclerView("10", false)
                                        else
                                            initRecyclerView("10", true)
                                    }
                                    "posts" -> {
                                        val posts = dataObject.getJSONObject("posts")
                                        val postData = posts.getJSONArray("data")
                                        if (postData != null && postData.length() > 0) {
                                            // Posts use the Feed model, and their adapter takes no
                                            // third constructor argument.
                                            val type: Type = object : TypeToken<ArrayList<Feed>>() {}.type
                                            val postFeeds = Gson().fromJson<ArrayList<Feed>>(postData.toString(), type)
                                            list.posts.addAll(postFeeds)
                                            if (list.posts != null && list.posts.size > 0) {
                                                val searchCat = SearchCategory()
                                                searchCat.id = "11"
                                                searchCat.name = getString(R.string.post)
                                            }
                                        }

                                        if (page == 1)
                                            initRecyclerView("11", false)
                                        else
                                            initRecyclerView("11", true)
                                    }
                                    "shopping_malls" -> {
                                        val shopping_malls = dataObject.getJSONObject("shopping_malls")
                                        val shopping_mallsData = shopping_malls.getJSONArray("data")
                                        if (shopping_mallsData != null && shopping_mallsData.length() > 0) {
                                            val type: Type = object : TypeToken<ArrayList<Tours>>() {}.type
                                            // Shopping malls share the Tours model with several
                                            // other categories but are kept in their own
                                            // shoppingMalls list.
                                            val postFeeds = Gson().fromJson<ArrayList<Tours>>(shopping_mallsData.toString(), type)
                                            list.shoppingMalls.addAll(postFeeds)
                                            if (list.shoppingMalls != null && list.shoppingMalls.size > 0) {
                                                val searchCat = SearchCategory()
                                                searchCat.id = "6"
                                                searchCat.name = getString(R.string.shopping)
                                            }
                                        }

                                        if (page == 1)
                                            initRecyclerView("6", false)
                                        else
                                            initRecyclerView("6", true)
                                    }
                                    "entertainment_hubs" -> {
                                        val entertainment_hubs = dataObject.getJSONObject("entertainment_hubs")
                                        val entertainment_hubsData = entertainment_hubs.getJSONArray("data")
                                        if (entertainment_hubsData != null && entertainment_hubsData.length() > 0) {
                                            val type: Type = object : TypeToken<ArrayList<Tours>>() {}.type
                                            // Entertainment hubs are parsed into Tours and shown
                                            // by AdapterEntertainment, whose list is
                                            // entertainmentHubs.
                                            val postFeeds = Gson().fromJson<ArrayList<Tours>>(entertainment_hubsData.toString(), type)
                                            list.entertainmentHubs.addAll(postFeeds)
                                            if (list.entertainmentHubs != null && list.entertainmentHubs.size > 0) {
                                                val searchCat = SearchCategory()
                                                searchCat.id = "7"
                                                searchCat.name = getString(R.string.entertain)
                                            }
                                        }

                                        if (page == 1)
                                            initRecyclerView("7", false)
                                        else
                                            initRecyclerView("7", true)
                                    }
                                    "restaurants" -> {
                                        val restaurants = dataObject.getJSONObject("restaurants")
                                        val restaurantsData = restaurants.getJSONArray("data")
                                        if (restaurantsData != null && restaurantsData.length() > 0) {
                                            val type: Type = object : TypeToken<ArrayList<Restaurant>>() {}.type
                                            // Restaurants use the Restaurant model and are stored
                                            // in list.restaurants.
                                            val postFeeds = Gson().fromJson<ArrayList<Restaurant>>(restaurantsData.toString(), type)
                                            list.restaurants.addAll(postFeeds)
                                            if (list.restaurants != null && list.restaurants.size > 0) {
                                                val searchCat = SearchCategory()
                                                searchCat.id = "4"
                                                searchCat.name = getString(R.string.restaurants)
                                            }
                                        }

                                        if (page == 1)
                                            initRecyclerView("4", false)
                                        else
                                            initRecyclerView("4", true)
                                    }
                                    "mosques" -> {
                                        val mosques = dataObject.getJSONObject("mosques")
                                        val mosquesData = mosques.getJSONArray("data")
                                        if (mosquesData != null && mosquesData.length() > 0) {
                                            val type: Type = object : TypeToken<ArrayList<Mosques>>() {}.type
                                            // Mosques use the Mosques model and are stored in
                                            // list.mosques, which AdapterMosques displays.
                                            val mosquesFeeds = Gson().fromJson<ArrayList<Mosques>>(mosquesData.toString(), type)
                                            list.mosques.addAll(mosquesFeeds)
                                            if (list.mosques != null && list.mosques.size > 0) {
                                                val searchCat = SearchCategory()
                                                searchCat.id = "12"
                                                searchCat.name = getString(R.string.mosques)
                                            }
                                        }

                                        if (page == 1)
                                            initRecyclerView("12", false)
                                        else
                                            initRecyclerView("12", true)
                                    }
                                }
                            } catch (e: Exception) {
                                // Any parse or cast failure ends up here. The indicators were
                                // already reset above, and items appended before the failure stay
                                // in the list, even though the adapter may not have been notified.
                                e.printStackTrace()
                            }
                        }
                    }
                })) {
            // For a first load or refresh, this only stops the spinner. For a later page it hides
            // the footer, steps page back, and sets lastPage to 0 so the next scroll retries. For
            // example, page 2 goes back to 1 and lastPage goes from 20 to 0; the next scroll
            // raises page to 2 again, sees 0 != 20, and sends the request once more.
            if (page == 1)
                refresh.isRefreshing = false
            else {
                load_more.visibility = View.GONE
                page -= 1
                lastPage = 0
            }
            isLoading = false
        }
    }

    /**
     * With notifyOnly false, this sets the title and a vertical LinearLayoutManager and creates a
     * new adapter over the category's list, replacing any earlier one. With notifyOnly true, it
     * only notifies the existing adapter and hides the footer. Either way, a fresh load-more
     * listener is then registered on the adapter. Ids outside "1" to "12" do nothing.
     */
    private fun initRecyclerView(category: String, notifyOnly: Boolean) {
        when (category) {
            "1" -> {
                if (!notifyOnly) {
                    tvTittle.text = getString(R.string.peoples)
                    recycler.layoutManager = LinearLayoutManager(currActivity)
                    adapterFriends = AdapterFriends(currActivity, list.peoples, null)
                    recycler.adapter = adapterFriends
                    adapterFriends.notifyDataSetChanged()
                } else {
                    adapterFriends.notifyDataSetChanged()
                    load_more.visibility=View.GONE
                }

                // The listener raises page, and it sends a scrolling request only if the list has
                // grown since the last request, recording the new size first. Otherwise it undoes
                // the raise. For example, with 15 items after page 1, a scroll sends page 2 and
                // sets lastPage to 15. If page 2 brings the total to 30, the next scroll sends
                // page 3, because 15 != 30.
                adapterFriends.loadMore(object : LoadMoreData {
                    override fun loadMore() {
                        page += 1
                        if (lastPage != list.peoples.size) {
                            lastPage = list.peoples.size
                            callSearchWebservice(terms, "1", true)
                        } else {
                            page -= 1
                        }
                    }
                })
            }
            "2" -> {
                if (!notifyOnly) {
                    tvTittle.text = getString(R.string.events)
                    recycler.layoutManager = LinearLayoutManager(currActivity)
                    adapterEvents = AdapterEvents(currActivity, list.events, null)
                    recycler.adapter = adapterEvents
                    adapterEvents.notifyDataSetChanged()
                } else {
                    adapterEvents.notifyDataSetChanged()
                    load_more.visibility=View.GONE
                }

                // Works the same way as the people listener, but it measures list.events and
                // requests category "2".
                adapterEvents.loadMore(object : LoadMoreData {
                    override fun loadMore() {
                        page += 1
                        if (lastPage != list.events.size) {
                            lastPage = list.events.size
                            callSearchWebservice(terms, "2", true)
                        } else {
                            page -= 1
                        }
                    }
                })
            }
            "3" -> {
                if (!notifyOnly) {
                    tvTittle.text = getString(R.string.hotels)
                    recycler.layoutManager = LinearLayoutManager(currActivity)
                    // The hotel adapter is the only one also given the activity's
                    // supportFragmentManager.
                    adapterHotels = AdapterHotel(currActivity, list.hotels, supportFragmentManager, null)
                    recycler.adapter = adapterHotels
                    adapterHotels.notifyDataSetChanged()
                } else {
                    adapterHotels.notifyDataSetChanged()
                    load_more.visibility=View.GONE
                }

                // Uses list.hotels to decide whether another hotel page is worth requesting.
                adapterHotels.loadMore(object : LoadMoreData {
                    override fun loadMore() {
                        page += 1
                        if (lastPage != list.hotels.size) {
                            lastPage = list.hotels.size
                            callSearchWebservice(terms, "3", true)
                        } else {
                            page -= 1
                        }
                    }
                })
            }
            "4" -> {
                if (!notifyOnly) {
                    tvTittle.text = getString(R.string.restaurants)
                    recycler.layoutManager = LinearLayoutManager(currActivity)
                    adapterRestaurant = AdapterRestaurant(currActivity, list.restaurants, null)
                    recycler.adapter = adapterRestaurant
                    adapterRestaurant.notifyDataSetChanged()
                } else {
                    adapterRestaurant.notifyDataSetChanged()
                    load_more.visibility=View.GONE
                }

                // The restaurant list size decides whether page is kept raised or stepped back.
                adapterRestaurant.loadMore(object : LoadMoreData {
                    override fun loadMore() {
                        page += 1
                        if (lastPage != list.restaurants.size) {
                            lastPage = list.restaurants.size
                            callSearchWebservice(terms, "4", true)
                        } else {
                            page -= 1
                        }
                    }
                })

            }
            "5" -> {
                if (!notifyOnly) {

                    tvTittle.text = getString(R.string.thingsToDoType)
                    recycler.layoutManager = LinearLayoutManager(currActivity)
                    adapterThings = AdapterThingstToDo(currActivity, list.themeParks, null)
                    recycler.adapter = adapterThings
                    adapterThings.notifyDataSetChanged()
                } else {
                    adapterThings.notifyDataSetChanged()
                    load_more.visibility=View.GONE
                }

                // Compares list.themeParks with lastPage before requesting the next theme-park
                // page.
                adapterThings.loadMore(object : LoadMoreData {
                    override fun loadMore() {
                        page += 1
                        if (lastPage != list.themeParks.size) {
                            lastPage = list.themeParks.size
                            callSearchWebservice(terms, "5", true)
                        } else {
                            page -= 1
                        }
                    }
                })

            }
            "6" -> {
                if (!notifyOnly) {

                    tvTittle.text = getString(R.string.shopping)
                    recycler.layoutManager = LinearLayoutManager(currActivity)
                    adapterShopping = AdapterShopping(currActivity, list.shoppingMalls, null)
                    recycler.adapter = adapterShopping
                    adapterShopping.notifyDataSetChanged()
                } else {
                    adapterShopping.notifyDataSetChanged()
                    load_more.visibility=View.GONE
                }

                // Requests the next shopping page only when shoppingMalls has grown since the last
                // request.
                adapterShopping.loadMore(object : LoadMoreData {
                    override fun loadMore() {
                        page += 1
                        if (lastPage != list.shoppingMalls.size) {
                            lastPage = list.shoppingMalls.size
                            callSearchWebservice(terms, "6", true)
                        } else {
                            page -= 1
                        }
                    }
                })

            }
            "7" -> {

                if (!notifyOnly) {
                    tvTittle.text = getString(R.string.entertain)
                    recycler.layoutManager = LinearLayoutManager(currActivity)
                    adapterEntertainment = AdapterEntertainment(currActivity, list.entertainmentHubs, null)
                    recycler.adapter = adapterEntertainment
                    adapterEntertainment.notifyDataSetChanged()
                } else {
                    adapterEntertainment.notifyDataSetChanged()
                    load_more.visibility=View.GONE
                }

                // Uses entertainmentHubs to gate further requests for category "7".
                adapterEntertainment.loadMore(object : LoadMoreData {
                    override fun loadMore() {
                        page += 1
                        if (lastPage != list.entertainmentHubs.size) {
                            lastPage = list.entertainmentHubs.size
                            callSearchWebservice(terms, "7", true)
                        } else {
                            page -= 1
                        }
                    }
                })
            }
            "8" -> {

                if (!notifyOnly) {
                    tvTittle.text = getString(R.string.tourist_places)
                    recycler.layoutManager = LinearLayoutManager(currActivity)
                    adapterTours = AdapterTourists(currActivity, list.touristPlaces, null)
                    recycler.adapter = adapterTours
                    adapterTours.notifyDataSetChanged()
                } else {
                    adapterTours.notifyDataSetChanged()
                    load_more.visibility=View.GONE
                }

                // Uses touristPlaces to gate the next request for category "8".
                adapterTours.loadMore(object : LoadMoreData {
                    override fun loadMore() {
                        page += 1
                        if (lastPage != list.touristPlaces.size) {
                            lastPage = list.touristPlaces.size
                            callSearchWebservice(terms, "8", true)
                        } else {
                            page -= 1
                        }
                    }
                })
            }
            "9" -> {

                if (!notifyOnly) {
                    tvTittle.text = getString(R.string.business)
                    recycler.layoutManager = LinearLayoutManager(currActivity)
                    adapterBussiness = AdapterBusiness(currActivity, list.businessCenters, null)
                    recycler.adapter = adapterBussiness
                    adapterBussiness.notifyDataSetChanged()
                } else {
                    adapterBussiness.notifyDataSetChanged()
                    load_more.visibility=View.GONE
                }

                // Uses businessCenters to gate the next request for category "9".
                adapterBussiness.loadMore(object : LoadMoreData {
                    override fun loadMore() {
                        page += 1
                        if (lastPage != list.businessCenters.size) {
                            lastPage = list.businessCenters.size
                            callSearchWebservice(terms, "9", true)
                        } else {
                            page -= 1
                        }
                    }
                })
            }
            "10" -> {

                if (!notifyOnly) {
                    tvTittle.text = getString(R.string.news)
                    recycler.layoutManager = LinearLayoutManager(currActivity)
                    adapterNews = AdapterNews(currActivity, list.news, null)
                    recycler.adapter = adapterNews
                    adapterNews.notifyDataSetChanged()
                } else {
                    adapterNews.notifyDataSetChanged()
                    load_more.visibility=View.GONE
                }

                // Uses the news list size to decide whether page 3, 4 and so on are fetched.
                adapterNews.loadMore(object : LoadMoreData {
                    override fun loadMore() {
                        page += 1
                        if (lastPage != list.news.size) {
                            lastPage = list.news.size
                            callSearchWebservice(terms, "10", true)
                        } else {
                            page -= 1
                        }
                    }
                })
            }
            "11" -> {

                if (!notifyOnly) {
                    tvTittle.text = getString(R.string.post)
                    recycler.layoutManager = LinearLayoutManager(currActivity)
                    // The feed adapter is built from the activity and the posts list only.
                    adapterPost = AdapterFeeds(currActivity, list.posts)
                    recycler.adapter = adapterPost
                    adapterPost.notifyDataSetChanged()
                } else {
                    adapterPost.notifyDataSetChanged()
                    load_more.visibility=View.GONE
                }

                // Uses list.posts to gate the next request for category "11".
                adapterPost.loadMore(object : LoadMoreData {
                    override fun loadMore() {
                        page += 1
                        if (lastPage != list.posts.size) {
                            lastPage = list.posts.size
                            callSearchWebservice(terms, "11", true)
                        } else {
                            page -= 1
                        }
                    }
                })            }
            "12" -> {

                if (!notifyOnly) {
                    tvTittle.text = getString(R.string.mosques)
                    recycler.layoutManager = LinearLayoutManager(currActivity)
                    adapterMosques = AdapterMosques(currActivity, list.mosques, null)
                    recycler.adapter = adapterMosques
                    adapterMosques.notifyDataSetChanged()
                } else {
                    adapterMosques.notifyDataSetChanged()
                    load_more.visibility=View.GONE
                }

                // Uses list.mosques to gate the next request for category "12".
                adapterMosques.loadMore(object : LoadMoreData {
                    override fun loadMore() {
                        page += 1
                        if (lastPage != list.mosques.size) {
                            lastPage = list.mosques.size
                            callSearchWebservice(terms, "12", true)
                        } else {
                            page -= 1
                        }
                    }
                })
            }
        }
    }

    companion object {
        /**
         * Starts this screen with the two extras that getIntentData reads. The key strings here
         * and there must stay identical.
         */
        fun open(currActivity: Activity, searchCategory: SearchCategory, terms: String) {
            val intent = Intent(currActivity, ViewAllDataActivity::class.java)
            intent.putExtra("searchCategory", searchCategory)
            intent.putExtra("terms", terms)
            currActivity.startActivity(intent)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Only the back icon is registered with this listener, so every other view id is
            // ignored.
            R.id.ivBack -> onBackPressed()
        }
    }

    /**
     * Resets paging and clears only the current category's list before reloading page 1. Because
     * page is 1 again, the reply builds a new adapter and listener. lastPage returns to 0 so the
     * first scroll after a refresh can request page 2.
     */
    override fun onRefresh() {
        page = 1
        lastPage = 0
        // The branch is chosen by the category received in the intent, so each branch clears the
        // same list that its request will refill.
        when (searchCategory.id) {
            "1" -> {
                list.peoples.clear()
                callSearchWebservice(terms, "1", false)
            }
            "2" -> {
                list.events.clear()
                callSearchWebservice(terms, "2", false)
            }
            "3" -> {
                list.hotels.clear()
                callSearchWebservice(terms, "3" ,false)
            }
            "4" -> {
                list.restaurants.clear()
                callSearchWebservice(terms, "4" ,false)
            }
            "5" -> {
                list.themeParks.clear()
                callSearchWebservice(terms, "5" ,false)
            }
            "6" -> {
                list.shoppingMalls.clear()
                callSearchWebservice(terms, "6" ,false)
            }
            "7" -> {
                list.entertainmentHubs.clear()
                callSearchWebservice(terms, "7" ,false)
            }
            "8" -> {
                list.touristPlaces.clear()
                callSearchWebservice(terms, "8" ,false)
            }
            "9" -> {
                list.businessCenters.clear()
                callSearchWebservice(terms, "9" ,false)
            }
            "10" -> {
                list.news.clear()
                callSearchWebservice(terms, "10" ,false)
            }
            "11" -> {
                list.posts.clear()
                callSearchWebservice(terms, "11" ,false)
            }
            "12" -> {
                list.mosques.clear()
                callSearchWebservice(terms, "12" ,false)
            }
        }
        // Runs right away, before the reply arrives, so the list just cleared shows as empty while
        // the spinner is visible.
        recycler.adapter?.notifyDataSetChanged()
    }
}
