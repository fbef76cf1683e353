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

    // Each fragment keeps one id of its own, so a pager whose fragments were replaced (a new
    // adapter, or clearFragments and addFragment) shows the new ones instead of re-attaching the
    // old ones kept under the same tag.
    override fun getItemId(position: Int): Long = ids.getOrPut(fragmentList[position]) { nextId++ }

    override fun getItemPosition(item: Any): Int = fragmentList.indexOf(item).let { if (it < 0) POSITION_NONE else it }

    fun addFragment(fragment: Fragment, title: String) {
        fragmentList.add(fragment)
        titleList.add(title)
    }

    fun clearFragments() {
        fragmentList.clear()
        titleList.clear()
    }

    companion object {
        private val ids = java.util.WeakHashMap<Fragment, Long>()
        private var nextId = 1L
    }
}
