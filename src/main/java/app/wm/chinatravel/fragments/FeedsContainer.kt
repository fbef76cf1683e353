/*
 * Hosts a feed page as a fragment holding a child container. create packs five filter lists
 * (cities, tags, friends, followers, hashtags) into the arguments bundle, and onCreateView reads
 * them back under the same keys to build a FeedsFragment. That FeedsFragment is placed into
 * R.id.container through the child fragment manager. When the page becomes visible, the hosted
 * FeedsFragment's onResume is called again, and sendData swaps the stored lists for new ones.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.wm.chinatravel.R
import app.wm.chinatravel.listeners.FilterListener
import java.util.ArrayList

class FeedsContainer : Fragment(), FilterListener {
    private lateinit var rootView: View
    var tagID : ArrayList<Int> = ArrayList()
    var hashTagID : ArrayList<String> = ArrayList()
    var cityID : ArrayList<Int> = ArrayList()
    var friendsID : ArrayList<Long> = ArrayList()
    var followersID : ArrayList<Long> = ArrayList()
    private lateinit var currActivity: Activity

    override fun onCreateView(
        inflater: LayoutInflater ,
        container: ViewGroup? ,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_container , container , false)
        currActivity = activity!!
        // Each arguments!! throws if the fragment was built without create, and each key must
        // match the one used in create; friend and follower lists travel as Serializable and are
        // cast back.
        cityID = arguments!!.getIntegerArrayList("cityList") as ArrayList<Int>
        tagID = arguments!!.getIntegerArrayList("tagList") as ArrayList<Int>
        friendsID = arguments!!.getSerializable("friendList") as ArrayList<Long>
        followersID = arguments!!.getSerializable("followerList") as ArrayList<Long>
        hashTagID = arguments!!.getStringArrayList("hashTagList") as ArrayList<String>

        changeFragment(FeedsFragment.create(cityID , tagID , friendsID , followersID ,
                hashTagID))

        return rootView
    }

    fun changeFragment(fragment : Fragment) {
        // replace drops whatever fragment already sits in R.id.container, and addToBackStack(null)
        // lets Back pop this transaction from the child back stack.
        childFragmentManager.beginTransaction().replace(R.id.container , fragment).addToBackStack(null).commit()
    }

    // Refreshes the feed whenever this page becomes visible.
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The activity check skips visibility calls that arrive before the fragment is attached.
        if (activity != null && isVisibleToUser) {
            val fragments = childFragmentManager.fragments
            // Only the first child fragment is checked; calling its onResume directly reruns its
            // resume logic without a real lifecycle change.
            if (fragments.size > 0 && fragments[0] is FeedsFragment) {
                (fragments[0] as FeedsFragment).onResume()
            }
        }
    }

    override fun sendData(
        cityList: ArrayList<Int> ,
        tagList: ArrayList<Int> ,
        friendsList: ArrayList<Long> ,
        followerList: ArrayList<Long> ,
        hashTagList: ArrayList<String>
    ) {
        // Plain assignment, so the fields now share the caller's lists rather than holding copies.
        cityID = cityList
        tagID = tagList
        friendsID = friendsList
        followersID = followerList
        hashTagID = hashTagList
    }
    var filter : FilterListener? = null
    companion object {
        fun create(
            cityList: ArrayList<Int> ,
            tagList: ArrayList<Int> ,
            friendsList: ArrayList<Long> ,
            followersList: ArrayList<Long> ,
            hashTagList: ArrayList<String>
        ): FeedsContainer {
            val fragmentFirst = FeedsContainer()
            val args = Bundle()
            args.putIntegerArrayList("cityList" , cityList)
            args.putIntegerArrayList("tagList" , tagList)
            args.putSerializable("friendList" , friendsList)
            args.putSerializable("followerList" , followersList)
            args.putStringArrayList("hashTagList" , hashTagList)
            fragmentFirst.arguments = args
            return fragmentFirst
        }
    }

}
