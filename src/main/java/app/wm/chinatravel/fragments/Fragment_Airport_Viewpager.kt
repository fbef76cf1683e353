/*
 * Loads a city's transport list once the view exists and fills a pager with one card per item.
 * Each card receives its item under cityKey and uses the item's name as its page title. Subclasses
 * override listCall, card and cityKey, and the loading flow stays here. An empty list leaves the
 * pager without pages and shows the empty panel.
 */
package app.wm.chinatravel.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

import retrofit2.Call

/**
 * FragmentCityInfo's airport page: the city's airports ("cityId" argument), one Fragment_Airport
 * card each in a pager. The train and bus pages differ only in their list call and card (and the
 * trains' argument key).
 */
open class Fragment_Airport_Viewpager : Fragment() {

    /**
     * The hook a subclass overrides to fetch a different list for the same city id.
     */
    protected open fun listCall(cityId: String): Call<String> = APIClient.getClientV2().cityAirportList(MyAppSession.getLocale(), cityId)

    /**
     * Must return a new fragment on each call, because the loop adds one per item.
     */
    protected open fun card(): Fragment = Fragment_Airport()

    /** The argument key the card reads its City from. */
    protected open val cityKey = "cityInfo"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_transport_pager, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs in onViewCreated, so the view captured by the callback exists. The int "cityId"
        // argument is sent as text, and Bundle.getInt yields 0 when the key is absent.
        APIClient.getResponse(listCall(arguments!!.getInt("cityId").toString()), activity!!, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null && isAdded) {
                    try {
                        val array = JSONObject(response).getJSONObject("data").getJSONArray("data")
                        val list = Gson().fromJson<ArrayList<City>>(array.toString(), object : TypeToken<ArrayList<City>>() {}.type)
                        val adapter = ViewPagerAdapter(childFragmentManager)
                        for (item in list) {
                            val fragment = card()
                            // Each card gets its own Bundle. cityKey is read through the
                            // overridable property, so a subclass's key is used.
                            fragment.arguments = Bundle().apply { putSerializable(cityKey, item) }
                            adapter.addFragment(fragment, item.name)
                        }
                        view.findViewById<ViewPager>(R.id.vpTransport).adapter = adapter
                        // With three airports the panel is hidden; with none it is shown and the
                        // pager stays empty.
                        view.findViewById<View>(R.id.ll_empty).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                        view.findViewById<TextView>(R.id.tv_empty).text = getString(R.string.noDataAvailable)
                    } catch (e: Exception) {
                        // A parse error leaves the pager without an adapter and the empty panel
                        // untouched.
                        e.printStackTrace()
                    }
                }
            }
        })
    }
}
