package app.wm.chinatravel.fragments

import android.support.v4.app.Fragment
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.utils.MyAppSession

/** FragmentCityInfo's train page: the city's railway stations, one Fragment_Trains card each. */
class Fragment_Train_Viewpager : Fragment_Airport_Viewpager() {
    override fun listCall(cityId: String) = APIClient.getClientV2().cityRailwayList(MyAppSession.getLocale(), cityId)
    override fun card(): Fragment = Fragment_Trains()
    override val cityKey = "cityinfo"
}

/**
 * This top-level function is separate from Fragment_Trains' private getIds.
 */
private fun getIds() {
}

private fun select(i: Int) {
}
