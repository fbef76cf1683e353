/*
 * Lets the user edit filter selections for category, city, friends, followers and hash tag, and
 * returns the edited selections to the caller as an activity result. open packs the five lists
 * into the intent, and onCreate reads them back. Each list goes to its tab fragment, and this
 * activity is registered as that fragment's listener. Fragments report changes through callbacks
 * that replace the matching field. Apply then writes all five fields into the result intent.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.fragments.Fragment_Filter_Category
import app.wm.chinatravel.fragments.Fragment_Filter_City
import app.wm.chinatravel.fragments.Fragment_Filter_Followers
import app.wm.chinatravel.fragments.Fragment_Filter_Friends
import app.wm.chinatravel.fragments.Fragment_Filter_HashTag
import app.wm.chinatravel.listeners.CategoryListener
import app.wm.chinatravel.listeners.CityListener
import app.wm.chinatravel.listeners.FollowerListener
import app.wm.chinatravel.listeners.FriendListener
import app.wm.chinatravel.listeners.HashTagListener
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.utils.MyAppPreferences
import kotlinx.android.synthetic.main.activity_filter.*

class FilterActivity : LocalizeActivity(), View.OnClickListener, CityListener, CategoryListener, FriendListener, FollowerListener, HashTagListener {

    private lateinit var adapter: ViewPagerAdapter
    private val currActivity: Activity = this
    private val currContext: Context = this

    // These hold the current selection for each filter type. They start empty, are replaced from
    // the intent in getExtra, can be replaced again by listener callbacks, and are what Apply
    // returns.
    var tagID = arrayListOf<Int>()
    var cityID = arrayListOf<Int>()
    var friendsID = arrayListOf<Long>()
    var followersID = arrayListOf<Long>()
    var hashTagID = arrayListOf<String>()

    // This is read once, when the activity object is built, and whether it is null decides which
    // tabs setupViewpager adds.
    var user: User? = MyAppPreferences.getInstance(currContext).getUserDetails()

    companion object {
        // The extra keys written here must match the ones read in getExtra, while the result comes
        // back under different keys set in onClick.
        fun open(currActivity: Activity, cityList: ArrayList<Int>, tagList: ArrayList<Int>, friendsList: ArrayList<Long>, followersList: ArrayList<Long>, hashTagList: ArrayList<String>) {
            val intent = Intent(currActivity, FilterActivity::class.java)
            intent.putExtra("cityList", cityList)
            intent.putExtra("tagList", tagList)
            intent.putExtra("friendsList", friendsList)
            intent.putExtra("followersList", followersList)
            intent.putExtra("hashTagList", hashTagList)
            // request code under which the caller receives the selected filters
            currActivity.startActivityForResult(intent, 1123)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)

        getExtra()
        setupViewpager()
        setListener()
    }

    private fun getExtra() {
        cityID = intent.getIntegerArrayListExtra("cityList")
        tagID = intent.getIntegerArrayListExtra("tagList")
        // Intent has no typed getter for Long lists, so these are read as Serializable and cast,
        // matching how open stored the ArrayList values.
        friendsID = intent.getSerializableExtra("friendsList") as ArrayList<Long>
        followersID = intent.getSerializableExtra("followersList") as ArrayList<Long>
        hashTagID = intent.getStringArrayListExtra("hashTagList")
    }

    private fun setupViewpager() {
        adapter = ViewPagerAdapter(supportFragmentManager)
        // Tabs appear in the order they are added: with a user, Category, Friends, Followers, City
        // and HashTag; without one, only Category and HashTag.
        var fragCategory = Fragment_Filter_Category.create(tagID)
        fragCategory.categoryListener = this
        adapter.addFragment(fragCategory, getString(R.string.category))

        // friends, followers and city tabs are only offered to a logged-in user
        if (user != null) {
            var fragFriends = Fragment_Filter_Friends.create(friendsID)
            fragFriends.friendListener = this
            adapter.addFragment(fragFriends, getString(R.string.friends))

            var fragFollower = Fragment_Filter_Followers.create(followersID)
            fragFollower.followerListener = this
            adapter.addFragment(fragFollower, getString(R.string.followers))

            var fragCity = Fragment_Filter_City.create(cityID)
            fragCity.cityListener = this
            adapter.addFragment(fragCity, getString(R.string.city))
        }

        var fragHashTag = Fragment_Filter_HashTag.create(hashTagID)
        fragHashTag.hashTagListener = this
        adapter.addFragment(fragHashTag, getString(R.string.hashTag))

        vpFilter.adapter = adapter
        tabs.setupWithViewPager(vpFilter)
    }

    private fun setListener() {
        ivClose.setOnClickListener(this)
        btnClearAll.setOnClickListener(this)
        btnApply.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.ivClose -> onBackPressed()
            R.id.btnClearAll -> {
                // This empties whichever list objects the fields point to at that moment, which
                // may be lists handed in by a fragment callback rather than the ones read from the
                // intent.
                cityID.clear();tagID.clear();friendsID.clear();followersID.clear();hashTagID.clear()
                adapter.notifyDataSetChanged()
            }
            R.id.btnApply -> {
                val intent = Intent()
                // The result keys differ from the input keys, so the caller reads cityID, tagID,
                // friendID, followerID and hashTagID from the returned intent.
                intent.putExtra("cityID", cityID)
                intent.putExtra("tagID", tagID)
                intent.putExtra("friendID", friendsID)
                intent.putExtra("followerID", followersID)
                intent.putExtra("hashTagID", hashTagID)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    // Each callback swaps in the list it is given instead of merging, so the latest report for a
    // filter type is what Apply returns.
    override fun selectedCity(cityId: ArrayList<Int>) {
        cityID = cityId
    }

    override fun selectedCategory(tagId: ArrayList<Int>) {
        tagID = tagId
    }

    override fun selectedFriend(friendId: ArrayList<Long>) {
        friendsID = friendId
    }

    override fun selectedFollower(followerId: ArrayList<Long>) {
        followersID = followerId
    }

    override fun selectedHashTag(hashTagId: ArrayList<String>) {
        hashTagID = hashTagId
    }
}
