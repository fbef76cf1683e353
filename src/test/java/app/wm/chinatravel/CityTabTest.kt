/*
 * Drives the city tab of HomeActivity under Robolectric against the stub backend, one scenario per
 * test: paging and searching city cards, a card's counters and Info page, transport tabs, category
 * lists, the drawer's city picker and friends' visits. Each test starts from freshDevice and a
 * cleared city list in fresh(), usually signs a user in through signInNewUser so the app finds
 * saved user details with a backend-issued token, then opens the tab with openCityTab. Views are
 * reached through fragment managers and view ids. Each click is followed by idling the main looper
 * or by waitFor, so loads finish before assertions run. Backend records such as posts, visits and
 * friendships are seeded before the UI acts and checked after it.
 */
package app.wm.chinatravel

import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.wm.chinatravel.activities.FragmentDrawerActivity
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.activities.HotelActivity
import app.wm.chinatravel.activities.VisitedFriendsActivity
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.FragmentCity
import app.wm.chinatravel.fragments.FragmentCityDetails
import app.wm.chinatravel.fragments.FragmentCityInfo
import app.wm.chinatravel.fragments.Fragment_Information
import app.wm.chinatravel.fragments.HotelDetailsFragment
import app.wm.chinatravel.fragments.HotelFragment
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.utils.MyAppPreferences
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.servers.CityApi
import stubs.servers.FeedApi
import stubs.servers.PeopleApi
import stubs.servers.StubServers
import stubs.servers.UserRecord

/** Signs a new account in on this device (saved user details with a server token). */
internal fun signInNewUser(name: String): UserRecord {
    // The account is made on the backend first so its id and mobile can be copied into the local
    // User; the mobile is 500000000 plus the next value of the "test-mobiles" counter, e.g. a
    // counter value of 3 gives "500000003", so repeated sign-ins get different numbers.
    val backend = StubServers.startOnce().backend()
    val account = backend.newUser(966, (500000000 + backend.nextId("test-mobiles")).toString(), "secret1")
    account.name = name
    // The country id is set on both the backend record and the local user so the two agree.
    account.countryId = 2
    val user = User()
    user.id = account.id
    user.name = name
    user.countryId = 2
    user.dialCode = 966
    user.mobile = account.mobile
    // The token is issued by the backend for this very account, so the app's requests made with
    // the saved details are tied to it.
    user.token = backend.issueToken(account)
    // Saving these details is what signs the user in. The test that signs in two accounts signs in
    // the one it acts as last.
    MyAppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveUserDetails(user)
    return account
}

/** The stand-in servers and Picasso's provider (DeviceTestApplication gives each test a fresh device). */
internal fun freshDevice() {
    // Registers Picasso's content provider with Robolectric so screens that load images through
    // Picasso can run.
    StubServers.startOnce()
    Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
}

/** The city tab (Home tab 1): city cards, a city's page, its info and transport, categories, friends' visits. */
@RunWith(RobolectricTestRunner::class)
class CityTabTest {

    /**
     * A getter rather than a stored value, so every use asks StubServers.startOnce() again instead
     * of keeping a backend from before fresh() ran.
     */
    private val backend get() = StubServers.startOnce().backend()

    @Before
    fun fresh() {
        freshDevice()
        // Clearing the saved cities makes each test load its city pages from the backend instead
        // of reusing a list kept in preferences.
        MyAppPreferences.getInstance(RuntimeEnvironment.getApplication()).clearCities()
    }

    /**
     * Builds HomeActivity through its full lifecycle, taps the city entry in the bottom bar and
     * idles the main looper so the tab switch completes. The city tab is page 1 of the
     * ViewPagerAdapter, and its CityContainer hosts FragmentCity as a child, so first() throws if
     * either is not attached yet.
     */
    private fun openCityTab(): Pair<HomeActivity, FragmentCity> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.llBottomBar.findViewById<View>(R.id.llCity).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val container = (home.viewpager.adapter as ViewPagerAdapter).getItem(1) as CityContainer
        val city = container.childFragmentManager.fragments.filterIsInstance<FragmentCity>().first()
        return Pair(home, city)
    }

    /**
     * Counts the cards in the vpCity pager, including cards a later page appended. It throws when
     * the city fragment has no view, which is why the waits made after leaving the tab check
     * city.view first.
     */
    private fun cards(city: FragmentCity) = city.view!!.findViewById<ViewPager>(R.id.vpCity).adapter!!.count

    /** The card on screen. */
    private fun shownCard(city: FragmentCity): FragmentCityDetails {
        // The pager keeps neighbouring cards alive, so the shown card is the FragmentCityDetails
        // whose view sits directly in vpCity and whose userVisibleHint is set.
        val pager = city.view!!.findViewById<ViewPager>(R.id.vpCity)
        return city.childFragmentManager.fragments.filterIsInstance<FragmentCityDetails>()
            .first { it.view != null && it.view!!.parent == pager && it.userVisibleHint }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Pages through cities, then checks that a page arriving, or a search typed, while another
     * screen covers the tab still reaches the cards once back returns to them.
     */
    @Test
    fun cityTabListsSearchesAndPagesCities() {
        signInNewUser("City Browser")
        val (home, city) = openCityTab()
        // The first page holds 10 cities, with Beijing first and Shanghai second.
        waitFor("first page of cities") { cards(city) == 10 }
        waitFor("first card") { text(shownCard(city).view!!, R.id.tvCityName) == "Beijing, China" }
        val pager = city.view!!.findViewById<ViewPager>(R.id.vpCity)

        // the card's next and back buttons move between cards; the ninth card brings the next page
        fun tap(button: Int) = shownCard(city).view!!.findViewById<View>(button).performClick().also { shadowOf(Looper.getMainLooper()).idle() }
        // tap idles the main looper after each click, so the pager has moved before the next
        // shownCard lookup.
        tap(R.id.btnNext)
        assertEquals("Shanghai, China", text(shownCard(city).view!!, R.id.tvCityName))
        tap(R.id.btnBack)
        assertEquals("Beijing, China", text(shownCard(city).view!!, R.id.tvCityName))
        // After Next then Back, seven taps lead from the first card to the eighth. The Next click
        // below moves to the ninth card, which requests page two. Info is clicked on the same card
        // view with no idle in between, so the request is still pending when Info covers the tab.
        repeat(7) { tap(R.id.btnNext) }
        // Info opens while the next page is on its way: the kept cards take it, and back shows them
        val card = shownCard(city).view!!
        card.findViewById<View>(R.id.btnNext).performClick()
        card.findViewById<View>(R.id.tvInfo).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // While Info covers the tab the city view is gone, yet the adapter held through the old
        // pager grows from 10 to 12, the second page adding 2 cities.
        waitFor("second page appended behind Info") { city.view == null && pager.adapter!!.count == 12 }
        // After back, the shown card's parent must be the very pager captured earlier, so the
        // restored screen reuses the kept view rather than a rebuilt one.
        home.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("cards again") { city.view != null && cards(city) == 12 && shownCard(city).view!!.parent == pager }

        // The search field belongs to the parent CityContainer's view, not to FragmentCity's.
        val search = city.parentFragment!!.view!!.findViewById<EditText>(R.id.etSearch)
        search.setText("zzz")
        // A query that matches nothing shows the ll_empty block instead of cards.
        waitFor("empty state") { city.view!!.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }
        assertEquals("No city available", text(city.view!!, R.id.tv_empty))

        // a search typed on More categories: back shows its result, and clearing it pages again
        search.setText("")
        // Clearing the query goes back to the first page only: 10 cards, not the 12 loaded before.
        waitFor("cities again") { cards(city) == 10 }
        tap(R.id.tvMoreCategories)
        search.setText("Shang")
        // tap leaves the tab for More categories, and the query typed there still narrows the kept
        // pager to a single card.
        waitFor("one match behind More categories") { city.view == null && pager.adapter!!.count == 1 }
        home.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("match shown") { city.view != null && city.view!!.findViewById<View>(R.id.ll_empty).visibility == View.GONE && text(shownCard(city).view!!, R.id.tvCityName).startsWith("Shanghai") }
        search.setText("")
        waitFor("cities again") { cards(city) == 10 }
        // Eight Next taps from the first card reach the ninth, which again brings page two, so
        // paging starts over once a search is cleared.
        repeat(8) { tap(R.id.btnNext) }
        waitFor("second page appended") { cards(city) == 12 }
    }

    /**
     * Checks a card's counters after like, unlike, share and check-in, then the text of its Info
     * page.
     */
    @Test
    fun openCityDetailsLikeShareAndCheckIn() {
        val me = signInNewUser("City Liker")
        val feed = backend.area(FeedApi::class.java)
        // Adds a post in city 1, the Beijing card's city, so the post count shown is not just
        // zero.
        feed.addPost(me, "Morning in the hutongs", 1, null)
        val (home, city) = openCityTab()
        waitFor("first card") { cards(city) > 0 && text(shownCard(city).view!!, R.id.tvCityName) == "Beijing, China" }
        val card = shownCard(city).view!!
        // The expected count is read from the backend's posts while holding the backend's monitor.
        assertEquals("${synchronized(backend) { feed.posts.count { it.cityId == 1 } }} Posts", text(card, R.id.tvPosts))
        // Counters read as a number, a space and a word, so the number is the text before the
        // first space, e.g. "4 Likes" gives 4.
        fun count(id: Int) = text(card, id).substringBefore(' ').toInt()
        // Starting values are read from the card rather than assumed, so each assertion checks a
        // change of exactly one.
        val (likes, shares, visits) = Triple(count(R.id.tvLikes), count(R.id.tvShares), count(R.id.tvVisits))

        // btnHeaderUnlike is the button shown while the city is not liked. Tapping it likes the
        // city and the two buttons swap visibility, so each wait watches for the other button to
        // appear.
        card.findViewById<View>(R.id.btnHeaderUnlike).performClick()
        waitFor("liked") { card.findViewById<View>(R.id.btnHeaderLike).visibility == View.VISIBLE }
        assertEquals(likes + 1, count(R.id.tvLikes))
        card.findViewById<View>(R.id.btnHeaderLike).performClick()
        waitFor("unliked") { card.findViewById<View>(R.id.btnHeaderUnlike).visibility == View.VISIBLE }
        assertEquals(likes, count(R.id.tvLikes))

        card.findViewById<View>(R.id.tvShare).performClick()
        waitFor("shared") { count(R.id.tvShares) == shares + 1 }
        // Sharing raises the share count and starts a chooser intent from HomeActivity.
        assertEquals(android.content.Intent.ACTION_CHOOSER, shadowOf(home).nextStartedActivity.action)

        card.findViewById<View>(R.id.tvCheckIn).performClick()
        waitFor("checked in") { count(R.id.tvVisits) == visits + 1 }
        assertEquals("You checked in to Beijing.", ShadowToast.getTextOfLatestToast())
        // The newest visit on the backend must belong to the signed-in user, tying the check-in to
        // the saved token.
        assertEquals(me.id, backend.area(CityApi::class.java).visits.last().userId)

        // Info opens FragmentCityInfo inside the container. Its Fragment_Information child loads
        // the description and embassy, so the wait holds until the embassy name is filled in.
        card.findViewById<View>(R.id.tvInfo).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val info = (city.parentFragment as CityContainer).childFragmentManager.fragments.filterIsInstance<FragmentCityInfo>().first()
        val page = info.childFragmentManager.fragments.filterIsInstance<Fragment_Information>().first()
        waitFor("description and embassy") { page.view!!.findViewById<TextView>(R.id.tvEmbassyName).text.isNotEmpty() }
        assertEquals("The capital, home of the Forbidden City and the Great Wall.", text(page.view!!, R.id.tvServiceName))
        assertEquals("Saudi consular office, Beijing", text(page.view!!, R.id.tvEmbassyName))
        // The Info title joins city and country with a comma and no space, unlike the card's
        // "Beijing, China".
        assertEquals("Beijing,China", text(info.view!!, R.id.tvTittle))
    }

    /**
     * Runs without signing in, and taps positions 1 to 3 of the Info screen's tab row: airports,
     * trains and buses.
     */
    @Test
    fun transportPagesShowAirportsTrainsAndBuses() {
        val (_, city) = openCityTab()
        waitFor("first card") { cards(city) > 0 && text(shownCard(city).view!!, R.id.tvCityName) == "Beijing, China" }
        shownCard(city).view!!.findViewById<View>(R.id.tvInfo).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val info = (city.parentFragment as CityContainer).childFragmentManager.fragments.filterIsInstance<FragmentCityInfo>().first()
        val tabs = info.view!!.findViewById<RecyclerView>(R.id.rv_cityInfo)
        for ((tab, expected) in listOf(1 to "Beijing International Airport", 2 to "Beijing Railway Station", 3 to "Beijing Coach Terminal")) {
            tabs.findViewHolderForAdapterPosition(tab)!!.itemView.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Each transport tab shows a fragment whose class name ends in "_Viewpager". The
            // visible one with a view is taken, and its cards use a different address view id for
            // each tab.
            val page = info.childFragmentManager.fragments.first { it.userVisibleHint && it.view != null && it.javaClass.simpleName.endsWith("_Viewpager") }
            waitFor("card of tab $tab") {
                val cards = page.childFragmentManager.fragments.filter { it.view != null }
                cards.isNotEmpty() && cards.any { (it.view!!.findViewById<TextView>(
                    when (tab) { 1 -> R.id.tvPlaceAddressAir; 2 -> R.id.tvPlace_Address; else -> R.id.tvPlaceAddress })).text.toString() == expected }
            }
        }
        val trains = info.childFragmentManager.fragments.first { it.javaClass.simpleName == "Fragment_Train_Viewpager" }
        // The train page's pager must hold exactly two cards.
        assertEquals(2, trains.view!!.findViewById<ViewPager>(R.id.vpTransport).adapter!!.count)
    }

    /**
     * Expands a card into its category grid, then opens one category's hotel list and a hotel's
     * details.
     */
    @Test
    fun cityCategoriesOpenTheirList() {
        signInNewUser("Category Browser")
        val (_, city) = openCityTab()
        waitFor("first card") { cards(city) > 0 && text(shownCard(city).view!!, R.id.tvCityName) == "Beijing, China" }
        val card = shownCard(city)
        // Tapping the city image expands the card: the grid fills with 9 categories and
        // FragmentCity's isExpended flag is set.
        card.view!!.findViewById<View>(R.id.ivCity).performClick()
        val grid = card.view!!.findViewById<RecyclerView>(R.id.rvCategories)
        waitFor("categories") { grid.adapter?.itemCount == 9 }
        assertTrue(city.isExpended)

        // The grid is measured and laid out by hand at 1000x2000 so its view holders exist for
        // findViewHolderForAdapterPosition.
        grid.measure(0, 0)
        grid.layout(0, 0, 1000, 2000)
        // Position 2, the third category, opens a HotelFragment whose arguments carry categoryId 3
        // and cityId 1.
        grid.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val container = city.parentFragment as CityContainer
        val hotels = container.childFragmentManager.fragments.filterIsInstance<HotelFragment>().first()
        assertEquals(3, hotels.arguments!!.getInt("categoryId"))
        assertEquals(1, hotels.arguments!!.getInt("cityId"))

        // a hotel's details, and its watch-list button
        val list = hotels.view!!.findViewById<RecyclerView>(R.id.rv_common)
        // Beijing's list for this category holds two hotels; the first is opened after the same
        // manual layout.
        waitFor("hotels of Beijing") { list.adapter?.itemCount == 2 }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val details = container.childFragmentManager.fragments.filterIsInstance<HotelDetailsFragment>().first()
        details.view!!.findViewById<View>(R.id.btnAddOrWatchList).performClick()
        assertEquals(details.getString(R.string.comingSoon), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Opens the shopping and then the hotels entry of the More tab. Each opens
     * FragmentDrawerActivity with a paged, searchable city list.
     */
    @Test
    fun drawerPicksACityForACategory() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // more clicks an entry, then builds the activity HomeActivity asked to start from the
        // recorded intent, since Robolectric records started activities rather than launching
        // them.
        fun more(entry: Int): FragmentDrawerActivity {
            moreTab(home).findViewById<View>(entry).performClick()
            return Robolectric.buildActivity(FragmentDrawerActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        }
        // each visit shows the first page, then the next, each city once
        lateinit var drawer: FragmentDrawerActivity
        lateinit var list: RecyclerView
        // The loop leaves drawer and list pointing at the hotels drawer, which the search below
        // uses. The shopping drawer is closed with back before the second visit.
        for (entry in listOf(R.id.rl_shopping, R.id.rlHotels)) {
            drawer = more(entry)
            list = drawer.findViewById(R.id.recycler)
            waitFor("first page") { list.adapter!!.itemCount == 10 }
            // Scrolling far past the last row loads page two, taking the list from 10 rows to 12.
            list.scrollBy(0, 100_000)
            waitFor("next page") { list.adapter!!.itemCount == 12 }
            assertEquals("Beijing", drawer.arrCity[0].cityName)
            // Twelve distinct names over twelve rows means page two repeated no city.
            assertEquals(12, drawer.arrCity.map { it.cityName }.distinct().size)
            if (entry == R.id.rl_shopping) drawer.onBackPressed()
        }

        // "Shang" leaves one row, Shanghai. Tapping it starts HotelActivity with cityId 2 and the
        // hotels entry's categoryId 3.
        drawer.findViewById<EditText>(R.id.etSearch).setText("Shang")
        waitFor("search") { list.adapter!!.itemCount == 1 }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("hotels of Shanghai opened") { shadowOf(drawer).peekNextStartedActivity() != null }
        val next = shadowOf(drawer).nextStartedActivity
        assertEquals(HotelActivity::class.java.name, next.component!!.className)
        assertEquals(2, next.getIntExtra("cityId", 0))
        assertEquals(3, next.getIntExtra("categoryId", 0))
    }

    /**
     * Seeds a friendship and the friend's check-in to city 1 before the tab opens, so the Beijing
     * card already counts one friend visit.
     */
    @Test
    fun friendsWhoVisitedTheCity() {
        val friend = signInNewUser("Visiting Friend")
        // me is signed in last, so its details are the ones the app uses.
        val me = signInNewUser("City Friend")
        backend.area(PeopleApi::class.java).befriend(me.id, friend.id)
        backend.area(CityApi::class.java).checkIn(friend.id, 1)
        val (home, city) = openCityTab()
        // The friend-visit text begins with "1 " once the single friend's visit is counted.
        waitFor("friend visit counted") { cards(city) > 0 && text(shownCard(city).view!!, R.id.tvFriendVisits).startsWith("1 ") }

        shownCard(city).view!!.findViewById<View>(R.id.tvFriendVisits).performClick()
        // The friend-visit counter starts VisitedFriendsActivity, built here from the recorded
        // intent. It must list just the friend under a title naming Beijing.
        val visited = Robolectric.buildActivity(VisitedFriendsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val list = visited.findViewById<RecyclerView>(R.id.recycler)
        waitFor("the friend listed") { list.adapter!!.itemCount == 1 }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        assertEquals("Visiting Friend", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvFriendName).text.toString())
        assertEquals("Friends who visited Beijing", visited.findViewById<TextView>(R.id.tvTitle).text.toString())
    }
}
