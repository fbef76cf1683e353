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

    // After clearFragments the pager drops pages no longer listed and shows the new ones (FragmentCity's search)
    override fun getItemPosition(item: Any): Int = fragmentList.indexOf(item).let { if (it < 0) POSITION_NONE else it }

    override fun getItemId(position: Int): Long = System.identityHashCode(fragmentList[position]).toLong()

    fun addFragment(fragment: Fragment, title: String) {
        fragmentList.add(fragment)
        titleList.add(title)
    }

    fun clearFragments() {
        fragmentList.clear()
        titleList.clear()
    }
}
