package app.wm.chinatravel.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class ViewPagerAdapter(manager: FragmentManager?) : FragmentPagerAdapter(manager) {

    private val fragmentList = ArrayList<Fragment>()
    private val titleList = ArrayList<String>()

    override fun getItem(position: Int): Fragment = fragmentList[position]

    override fun getCount(): Int = fragmentList.size

    override fun getPageTitle(position: Int): CharSequence? = titleList[position]

    // Ids differ between adapter instances, so a pager given a new adapter shows the new
    // fragments instead of re-attaching the previous adapter's ones kept under the same tag.
    private val idBase = (nextBase++) shl 16

    override fun getItemId(position: Int): Long = idBase + position

    fun addFragment(fragment: Fragment, title: String) {
        fragmentList.add(fragment)
        titleList.add(title)
    }

    fun clearFragments() {
        fragmentList.clear()
        titleList.clear()
    }

    companion object {
        private var nextBase = 1L
    }
}
