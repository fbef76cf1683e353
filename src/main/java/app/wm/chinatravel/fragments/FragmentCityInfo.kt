/*
 * Shows one city's detail screen inside a parent fragment that must implement CityContainer: a
 * "city,country" title, a like count with a like/unlike toggle, a horizontal tab strip and a
 * ViewPager of four child pages. onCreateView caches the activity, context, parent and stored
 * user. onViewCreated then reads the City from the arguments, builds the pager, fills the tab
 * strip and wires the clicks. The page-change listener and the tab adapter share the ViewPager, so
 * selecting a page sets the adapter's selectedPosition and the strip redraws. Like and unlike
 * requests change the in-memory City and redraw the header only after a non-null response.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.City_info_Adapter
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.DummyContents
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

class FragmentCityInfo : Fragment(), View.OnClickListener {

    /**
     * Replaced by DummyContents.cityModells in getActionDone, so the initial empty list is never
     * shown.
     */
    internal var infoCategory = ArrayList<TagsModel>()
    /**
     * Read once per view creation; null means no logged-in user, so header taps open the login
     * screen instead of calling the API.
     */
    var user: User? = null
    /**
     * The arguments must carry a City under "CityModal". getExtra sets this field, and
     * pagerPortion and getActionDone read it right after.
     */
    lateinit var citymodel: City
    lateinit var rootView: View
    lateinit var currActivity: Activity
    lateinit var currContext: Context
    lateinit var currFragment: Fragment
    lateinit var cityContainer: CityContainer

    lateinit var mAdapter: City_info_Adapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_city_info, container, false)
        // Throws if this fragment is not nested in a parent fragment.
        currFragment = parentFragment!!
        currActivity = activity!!
        currContext = context!!
        user = MyAppPreferences.getInstance(currContext).userDetails
        // Throws ClassCastException unless the parent implements CityContainer.
        cityContainer = parentFragment as CityContainer
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getExtra()
        // Order matters: getExtra must run first because pagerPortion needs citymodel.id. The page
        // listener uses mAdapter, which getActionDone assigns on the next line.
        pagerPortion(requireView().findViewById(R.id.cityinfoPager))
        getActionDone()

        setListener()
    }

    private fun getExtra() {
        arguments?.let { bundle ->
            citymodel = bundle.getSerializable("CityModal") as City
            setData(citymodel)
        }
    }

    /**
     * The like count shows as the number followed by the localized likes string, for example 12
     * and then that word. Only one of the two header icons is visible at a time.
     */
    private fun setData(city: City) {
        AppUtils.setText(
            requireView().findViewById<CircularBookTextView>(R.id.tv_noofLikes),
            "${city.likes} ${currActivity.getString(R.string.likes)}"
        )

        // Any nonzero isLiked counts as liked.
        if (city.isLiked == 0) {
            requireView().findViewById<ImageView>(R.id.btnHeaderUnlike).setVisibility(View.VISIBLE)
            requireView().findViewById<ImageView>(R.id.btnHeaderLike).setVisibility(View.GONE)
        } else {
            requireView().findViewById<ImageView>(R.id.btnHeaderLike).setVisibility(View.VISIBLE)
            requireView().findViewById<ImageView>(R.id.btnHeaderUnlike).setVisibility(View.GONE)
        }

    }

    private fun setListener() {
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnHeaderUnlike).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnHeaderLike).setOnClickListener(this)
    }

    private fun getActionDone() {
        // For example, cityName "Xi'an" and country "China" give "Xi'an,China", with no space. A
        // null or empty country leaves only the city, and a null cityName becomes "".
        var cityName = citymodel.cityName ?: ""
        if (citymodel.country_name != null && citymodel.country_name != "") cityName =
            "$cityName,${citymodel.country_name}"
        requireView().findViewById<CircularBoldTextView>(R.id.tvTittle).text = cityName


        requireView().findViewById<RecyclerView>(R.id.rv_cityInfo).layoutManager =
            LinearLayoutManager(currActivity, RecyclerView.HORIZONTAL, false)
        //city modell function for dummy
        infoCategory = DummyContents.cityModells(currActivity)

        //rv_city adapter
        mAdapter = City_info_Adapter(
            currActivity,
            currContext,
            infoCategory,
            requireView().findViewById<ViewPager>(R.id.cityinfoPager),
            currFragment
        )
        requireView().findViewById<RecyclerView>(R.id.rv_cityInfo).adapter = mAdapter
    }

    private fun pagerPortion(cityInfoPager: ViewPager) {
        // Uses childFragmentManager because the pages are nested inside this fragment.
        val adapter = ViewPagerAdapter(childFragmentManager)

        val bundle = Bundle()
        // All four pages share this one Bundle, which holds only cityId. The call throws if the
        // city's id is null.
        bundle.putInt("cityId", citymodel.id!!)

        val information = Fragment_Information()
        information.arguments = bundle
        adapter.addFragment(information, currActivity.getString(R.string.information)!!)

        val airport = Fragment_Airport_Viewpager()
        airport.arguments = bundle
        adapter.addFragment(airport, currActivity.getString(R.string.ariport)!!)

        val train = Fragment_Train_Viewpager()
        train.arguments = bundle
        adapter.addFragment(train, currActivity.getString(R.string.train)!!)

        val bus = Fragment_Bus_Viewpager()
        bus.arguments = bundle
        adapter.addFragment(bus, currActivity.getString(R.string.Buess)!!)

        cityInfoPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Swiping to the third page sets selectedPosition to 2 and redraws the whole strip.
            override fun onPageSelected(position: Int) {
                mAdapter.selectedPosition = position
                mAdapter.notifyDataSetChanged()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        cityInfoPager.adapter = adapter
    }

    override fun onClick(v: View) {
        when (v.id) {
            // btnHeaderLike is visible only when the city is already liked, so tapping it sends an
            // unlike. btnHeaderUnlike does the reverse.
            R.id.btnHeaderLike -> if (user != null) {
                callCityDislike(citymodel)
            } else {
                MyAppSession.openLoginActivity(currActivity)
            }

            R.id.btnHeaderUnlike -> if (user != null) {
                callCityLike(citymodel)
            } else {
                MyAppSession.openLoginActivity(currActivity)
            }

            R.id.ivBack -> currActivity.onBackPressed()

        }
    }

    /**
     * The response body is not inspected: any non-null response counts as success. The count then
     * moves from 12 to 13, isLiked becomes 1 and the icons swap. The isAdded check skips view work
     * once the fragment is detached.
     */
    private fun callCityLike(citymodel: City) {
        val call = APIClient.getClientV2().likeCity(MyAppSession.getLocale(), citymodel.id!!)
        APIClient.getResponse(call, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded) {

                    if (response != null) {
                        try {
                            citymodel.isLiked = 1
                            citymodel.likes = citymodel.likes + 1
                            setData(citymodel)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    /**
     * This mirrors callCityLike: a non-null response takes likes from 13 to 12 and sets isLiked to
     * 0. The count has no lower bound here.
     */
    private fun callCityDislike(citymodel: City) {
        val call = APIClient.getClientV2().unlikeCity(MyAppSession.getLocale(), citymodel.id!!)
        APIClient.getResponse(call, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded) {

                    if (response != null) {
                        try {
                            citymodel.isLiked = 0
                            citymodel.likes = citymodel.likes - 1
                            setData(citymodel)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // This pairs with showSearch in onPause, so the parent's search stays hidden only while
        // this screen is resumed.
        cityContainer.hideSearch()
    }

    override fun onPause() {
        super.onPause()
        cityContainer.showSearch()
    }
}
