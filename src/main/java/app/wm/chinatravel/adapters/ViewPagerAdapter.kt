package app.wm.chinatravel.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup

class ViewPagerAdapter(private val manager: FragmentManager?) : FragmentPagerAdapter(manager) {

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

    // Fragments that left the pager (a new adapter, or clearFragments) are removed, not only
    // detached, so they are destroyed and take their socket listeners off.
    override fun finishUpdate(container: ViewGroup) {
        super.finishUpdate(container)
        val gone = ids.keys.filter { it !in fragmentList && it.fragmentManager == manager && it.tag == "android:switcher:${container.id}:${ids[it]}" }
        if (gone.isNotEmpty()) manager!!.beginTransaction().apply { gone.forEach { remove(it) } }.commitNowAllowingStateLoss()
    }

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
