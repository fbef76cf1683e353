package app.wm.chinatravel.fragments

import android.support.v4.app.Fragment
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.utils.MyAppSession

/** FragmentCityInfo's bus page: the city's bus terminals, one Fragment_Buses card each. */
class Fragment_Bus_Viewpager : Fragment_Airport_Viewpager() {
    override fun listCall(cityId: String) = APIClient.getClientV2().cityBusesList(MyAppSession.getLocale(), cityId)
    override fun card(): Fragment = Fragment_Buses()
}

/**
 * Top-level function with an empty body; calling it has no effect.
 */
private fun getIds() {
}

/**
 * File-private and empty, so nothing outside this file can call it.
 */
private fun select(index: Int) {
}
