/*
 * Drives the city-guide screens under Robolectric against the StubServers backend. Shopping,
 * entertainment and theme-park lists are opened by intent, tourist-place and business lists are
 * reached through Home's city tab, and companies are listed, rated and added. Most tests sign in
 * through CityGuideSupport, open an activity and then poll with waitFor, because server answers
 * are handled on the main looper. Private helpers build list intents, like and check in on a
 * details root, post a review through the latest dialog, walk the city tab to a category and wait
 * for a CityContainer's newest child fragment.
 */
package app.wm.chinatravel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import app.wm.chinatravel.activities.AddCompanyActivity
import app.wm.chinatravel.activities.CompanyActivity
import app.wm.chinatravel.activities.CompanyDetailActivity
import app.wm.chinatravel.activities.EntertainmentActivity
import app.wm.chinatravel.activities.EntertainmentDetailsActvity
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.activities.LoginActivity
import app.wm.chinatravel.activities.ShoppingActivity
import app.wm.chinatravel.activities.ShoppingDetailsActivity
import app.wm.chinatravel.activities.ThingsToDoActivity
import app.wm.chinatravel.activities.ThingsToDoDetailsActivity
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.fragments.BusinessDetailsFragment
import app.wm.chinatravel.fragments.BusinessFragment
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.EntertainmentDetailsFragment
import app.wm.chinatravel.fragments.FragmentCity
import app.wm.chinatravel.fragments.FragmentCityDetails
import app.wm.chinatravel.fragments.EntertainmentFragment
import app.wm.chinatravel.fragments.TourMediaFragment
import app.wm.chinatravel.fragments.TourReviewsFragment
import app.wm.chinatravel.fragments.TouristsDetailsFragment
import app.wm.chinatravel.fragments.TouristsFragment
import app.wm.chinatravel.fragments.requireView
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.modal.Country
import app.wm.chinatravel.CityGuideSupport.dialog
import app.wm.chinatravel.CityGuideSupport.next
import app.wm.chinatravel.CityGuideSupport.open
import app.wm.chinatravel.CityGuideSupport.row
import app.wm.chinatravel.CityGuideSupport.rows
import app.wm.chinatravel.CityGuideSupport.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.servers.StubServers
import stubs.servers.ToursApi
import java.io.File

/** City guide part 2: malls, entertainment, things to do, tourist places, business centres, companies. */
@RunWith(RobolectricTestRunner::class)
class CityGuideToursTest {

    /**
     * The getter runs on every read, so it always returns the application Robolectric set up for
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun servers() {
        // Makes sure the backend is running before any activity is built and sends requests.
        StubServers.startOnce()
    }

    /**
     * These are the extras the list screens get. The shopping test expects the title "Shopping
     * Beijing", which is the header followed by this City's name.
     */
    private fun listIntent(type: Class<*>, header: String, category: Int): Intent {
        val city = City()
        city.cityName = "Beijing"
        return Intent(app, type).putExtra("header", header).putExtra("categoryId", category).putExtra("cityId", 1).putExtra("city", city)
    }

    /**
     * The view must exist under root; a missing id fails here with a NullPointerException.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** Taps the not-liked heart, then check-in; the screen shows one like more and the server's check-in answer. */
    private fun likeAndCheckIn(root: View, name: String) {
        // The label has the form "12 Likes". The text before the first space is the count, so 12
        // here makes the expected label "13 Likes".
        val before = text(root, R.id.tv_noofLikes).substringBefore(" ").toInt()
        root.findViewById<View>(R.id.btnHeaderUnlike).performClick()
        // The liked heart only becomes visible once the like has been handled, so the count is
        // compared after that.
        waitFor("liked $name") { root.findViewById<View>(R.id.btnHeaderLike).visibility == View.VISIBLE }
        assertEquals("${before + 1} Likes", text(root, R.id.tv_noofLikes))
        root.findViewById<View>(R.id.btnCheckIn).performClick()
        // The toast names the place, so a leftover toast from another place cannot end this wait.
        waitFor("checked in at $name") { ShadowToast.getTextOfLatestToast() == "You checked in at $name." }
    }

    /** Fills the review dialog and taps its submit button (each screen names it differently). */
    private fun postReview(submitId: Int) {
        // Takes the most recently shown dialog, so this must run right after the tap that opened
        // the review form.
        val dialog = dialog()
        dialog.findViewById<EditText>(R.id.et_feedback).setText("Lovely")
        dialog.findViewById<EditText>(R.id.et_description).setText("Clean, friendly and easy to reach.")
        dialog.findViewById<RatingBar>(R.id.rb_rating).rating = 4f
        dialog.findViewById<View>(submitId).performClick()
        waitFor("review posted") { ShadowToast.getTextOfLatestToast() == "Thank you, your review is posted." }
    }

    @Test
    fun shoppingMallsPageFilterAndDetailsLikeCheckInReview() {
        signIn("Tour Tester")
        val list = open(ShoppingActivity::class.java, listIntent(ShoppingActivity::class.java, "Shopping", ToursApi.SHOPPING))
        val rv = list.findViewById<RecyclerView>(R.id.rv_common)
        // The first page has 10 rows. Scrolling far past the end loads the next page, and 12 rows
        // means it added 2.
        waitFor("first page") { rows(rv) == 10 }
        assertEquals("Shopping Beijing", text(list.window.decorView, R.id.tvTittle))
        rv.scrollBy(0, 10_000)
        waitFor("second page") { rows(rv) == 12 }

        list.findViewById<View>(R.id.btn_Filter).performClick()
        // The selection is set directly on the activity's tag objects, not by tapping the dialog.
        // Apply then reloads the list, which should shrink to 5 rows.
        list.arrTagsCategories.forEach { it.isSelected = it.id == 8 } // only "Markets" ticked
        dialog().findViewById<View>(R.id.btnApply).performClick()
        waitFor("markets only") { rows(rv) == 5 }

        row(rv, 0).performClick()
        // Builds the details screen from the intent that the row tap started.
        val details = open(ShoppingDetailsActivity::class.java, shadowOf(list).nextStartedActivity)
        val root = details.window.decorView
        waitFor("details") { text(root, R.id.tv_CityName) == "Silk Street Market" }
        // The opening-hours list is expected to have 3 rows.
        assertEquals(3, rows(details.findViewById(R.id.rvHours)))
        val tabs = details.supportFragmentManager.fragments
        // The media and reviews tabs load on their own. The wait needs 2 gallery items and a
        // created reviews view.
        waitFor("media and reviews") {
            rows(tabs.filterIsInstance<TourMediaFragment>()[0].requireView().findViewById(R.id.rv_common)) == 2 &&
                    tabs.filterIsInstance<TourReviewsFragment>()[0].view != null
        }
        // The gallery model's second item must hold the full thumbnail address exactly as
        // expected.
        assertEquals("http://cdn.example/uploads/template_mall_thumb_images/silk_street_market_tour.jpg",
                tabs.filterIsInstance<TourMediaFragment>()[0].arrGallery[1].thumbnail)
        likeAndCheckIn(root, "Silk Street Market")
        root.findViewById<View>(R.id.btnWriteReviews).performClick()
        // On this screen the dialog's submit button is btnSave.
        postReview(R.id.btnSave)

        // opened again: the review is in the reviews tab, titled with its feedback line
        val reviews = open(ShoppingDetailsActivity::class.java, details.intent).supportFragmentManager.fragments.filterIsInstance<TourReviewsFragment>()[0]
        waitFor("the review listed") { reviews.view != null && rows(reviews.requireView().findViewById(R.id.rv_common)) == 1 }
        // The row's title is the feedback line typed into the dialog.
        assertEquals("Lovely", text(row(reviews.requireView().findViewById(R.id.rv_common), 0), R.id.tvTitle))
    }

    @Test
    fun entertainmentFromTheListActivityAndFromTheCityTab() {
        signIn("Tour Tester")
        val list = open(EntertainmentActivity::class.java, listIntent(EntertainmentActivity::class.java, "Entertainment", ToursApi.ENTERTAINMENT))
        val rv = list.findViewById<RecyclerView>(R.id.rv_common)
        // The entertainment list is expected to hold 3 hubs.
        waitFor("hubs") { rows(rv) == 3 }
        row(rv, 1).performClick()
        // Row 1 must start the details activity, which is checked by class name before it is
        // built.
        val next = shadowOf(list).nextStartedActivity
        assertEquals(EntertainmentDetailsActvity::class.java.name, next.component!!.className)
        val details = open(EntertainmentDetailsActvity::class.java, next)
        waitFor("hub details") { text(details.window.decorView, R.id.tv_CityName) == "Poly Theatre" }
        // The header title and the name field both show the hub's name.
        assertEquals("Poly Theatre", text(details.window.decorView, R.id.tvTittle))
        likeAndCheckIn(details.window.decorView, "Poly Theatre")

        // Category row 6 opens entertainment inside the city tab's container rather than as a
        // separate activity.
        val container = cityTab(6)
        val tabList = waitForChild<EntertainmentFragment>(container).requireView().findViewById<RecyclerView>(R.id.rv_common)
        waitFor("hubs in the city tab") { rows(tabList) == 3 }
        // In this list row 0 is Happy Valley, while row 1 of the activity list was Poly Theatre.
        row(tabList, 0).performClick()
        val tabDetails = waitForChild<EntertainmentDetailsFragment>(container).requireView()
        waitFor("hub details in the city tab") { text(tabDetails, R.id.tv_CityName) == "Happy Valley" }
    }

    /** Home's city tab: Beijing's card, its categories, then the one in row [category] (6 entertainment, 7 tourist places, 8 business). */
    private fun cityTab(category: Int): CityContainer {
        // Each call opens a new Home, so earlier navigation does not carry over.
        val home = open(HomeActivity::class.java)
        home.findViewById<View>(R.id.llBottomBar).findViewById<View>(R.id.llCity).performClick()
        // The pager's item 1 is cast to CityContainer, and the cast fails if that page holds
        // something else.
        val container = (home.findViewById<ViewPager>(R.id.viewpager).adapter as ViewPagerAdapter).getItem(1) as CityContainer
        val cities = waitForChild<FragmentCity>(container)
        // Several city cards can be attached at once. The one that has a view and userVisibleHint
        // set is the card on screen.
        fun card() = cities.childFragmentManager.fragments.firstOrNull { it is FragmentCityDetails && it.view != null && it.userVisibleHint }
        waitFor("Beijing's card") { card() != null }
        // Tapping the city image shows its category grid, which should reach 9 rows.
        card()!!.requireView().findViewById<View>(R.id.ivCity).performClick()
        val grid = card()!!.requireView().findViewById<RecyclerView>(R.id.rvCategories)
        waitFor("categories") { rows(grid) == 9 }
        // Category is a row index in this grid, so it must be between 0 and 8.
        row(grid, category).performClick()
        return container
    }

    /**
     * The last child fragment is the screen pushed most recently. The wait needs it to be of type
     * T and to have a view. Reified T lets the type check run at runtime.
     */
    private inline fun <reified T : Fragment> waitForChild(container: CityContainer): T {
        waitFor(T::class.java.simpleName) { container.childFragmentManager.fragments.lastOrNull() is T && container.childFragmentManager.fragments.last().view != null }
        return container.childFragmentManager.fragments.last() as T
    }

    @Test
    fun thingsToDoListDetailsLikeCheckInReview() {
        signIn("Tour Tester")
        // THEME_PARKS selects the things-to-do category.
        val list = open(ThingsToDoActivity::class.java, listIntent(ThingsToDoActivity::class.java, "Things to do", ToursApi.THEME_PARKS))
        val rv = list.findViewById<RecyclerView>(R.id.rv_common)
        waitFor("parks") { rows(rv) == 3 }
        row(rv, 1).performClick()
        val details = open(ThingsToDoDetailsActivity::class.java, shadowOf(list).nextStartedActivity)
        val root = details.window.decorView
        waitFor("park details") { text(root, R.id.tv_Name) == "Beijing Zoo" }
        // The rating text is formatted with one decimal place.
        assertEquals("5.0", text(root, R.id.tv_rating))
        likeAndCheckIn(root, "Beijing Zoo")
        root.findViewById<View>(R.id.btnWriteReview).performClick()
        // On this screen the review dialog's submit button is tv_post.
        postReview(R.id.tv_post)
    }

    @Test
    fun touristPlacesAndBusinessCentresListDetailsLikeCheckIn() {
        signIn("Tour Tester")
        // The same flow runs for category 7 and then 8. Each pass opens a new Home, so the second
        // does not depend on the first pass's back stack.
        for ((category, name) in listOf(7 to "Temple of Heaven", 8 to "Zhongguancun Science Park")) {
            val container = cityTab(category)
            val list = waitForChild<Fragment>(container)
            // Compares exact classes, so a subclass of either fragment fails.
            assertEquals(if (category == 7) TouristsFragment::class.java else BusinessFragment::class.java, list.javaClass)
            val rv = list.requireView().findViewById<RecyclerView>(R.id.rv_common)
            waitFor("$name listed") { rows(rv) == 3 }
            row(rv, 1).performClick()
            // The details fragment type depends on which list was opened.
            val details = if (list is TouristsFragment) waitForChild<TouristsDetailsFragment>(container) else waitForChild<BusinessDetailsFragment>(container)
            waitFor("$name details") { text(details.requireView(), R.id.tv_CityName) == name }
            likeAndCheckIn(details.requireView(), name)
            // back to the list, which shows them again
            details.requireView().findViewById<View>(R.id.ivBack).performClick()
            // The same list fragment object is checked again. Its view may be gone while the
            // details are shown, so the wait first needs that view to exist again.
            waitFor("$name listed again") { list.view != null && rows(list.requireView().findViewById(R.id.rv_common)) == 3 }
        }
    }

    @Test
    fun companiesByTypePageDetailsAndRating() {
        val home = open(HomeActivity::class.java)
        // The tourist-office button on Home must start CompanyActivity, and its title should be
        // "Tourist offices".
        home.findViewById<View>(R.id.llTouristOffice).performClick()
        val list = next(home, CompanyActivity::class.java)
        assertEquals("Tourist offices", list.findViewById<TextView>(R.id.tvCompanyName).text.toString())
        val rv = list.findViewById<RecyclerView>(R.id.recycler)
        // This list also pages: 10 rows at first and 12 after scrolling.
        waitFor("first page") { rows(rv) == 10 }
        rv.scrollBy(0, 10_000)
        waitFor("second page") { rows(rv) == 12 }

        row(rv, 1).performClick()
        // The details screen is started for a result. The record is kept so the result can be
        // passed back to the list later.
        val started = shadowOf(list).nextStartedActivityForResult
        val details = open(CompanyDetailActivity::class.java, started.intent)
        assertEquals("Silk Road Tours", details.findViewById<TextView>(R.id.tvCompanyTitle).text.toString())
        assertEquals("Tourist office", details.findViewById<TextView>(R.id.tvCompanyType).text.toString())
        // The banner pager is expected to hold 2 pages.
        assertEquals(2, details.findViewById<android.support.v4.view.ViewPager>(R.id.vpBanner).adapter!!.count)
        val ratingBar = details.findViewById<RatingBar>(R.id.ratingBar)
        // The company's seeded rating is 3.
        assertEquals(3f, ratingBar.rating)

        details.findViewById<View>(R.id.tvRateCompany).performClick()
        val dialog = dialog()
        dialog.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        dialog.findViewById<View>(R.id.tvSubmit).performClick()
        waitFor("the server's new rating: mean of the seeded 3 and this 5") { ratingBar.rating == 4f }

        // Robolectric does not deliver the result by itself. The result intent that details set on
        // back press is handed to the list, with the original intent as the request.
        details.onBackPressed()
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(details).resultIntent)
        // The list row shows the new rating only after handling that result.
        waitFor("list row updated") { row(rv, 1).findViewById<RatingBar>(R.id.ratingBar).rating == 4f }
    }

    @Test
    fun addCompanyWithLogoAndGalleryThenItIsListed() {
        signIn("Tour Tester")
        val home = open(HomeActivity::class.java)
        home.findViewById<View>(R.id.llAddYourCompany).performClick()
        val add = next(home, AddCompanyActivity::class.java)
        add.findViewById<View>(R.id.tvSelectType).performClick()
        // The type dialog's list has no id used here, so recyclerIn searches its window for the
        // first RecyclerView.
        val types = recyclerIn(dialog().window!!.decorView)!!
        // Waits until row 2 is bound before it is tapped.
        waitFor("type rows") { types.findViewHolderForAdapterPosition(2) != null }
        row(types, 2).performClick()
        // Row 2 of the type list is the shipping company type.
        assertEquals("Shipping company", add.findViewById<TextView>(R.id.tvSelectType).text.toString())
        val china = Country()
        china.id = 1
        china.name = "China"
        // The country is set by calling selectCountry directly, not through a picker.
        add.selectCountry(china)
        add.findViewById<EditText>(R.id.etCompanyName).setText("Yangtze Cargo Lines")
        add.findViewById<EditText>(R.id.etRegistrationNumber).setText("SH-2026-77")
        add.findViewById<EditText>(R.id.etDescription).setText("River and sea freight from Wuhan.")
        // The logo and one photo each go through two activity results, a pick and then a crop, and
        // both return the same file URI.
        for ((button, name) in listOf(R.id.ivLogo to "logo.png", R.id.llAddPhoto to "dock.png")) {
            add.findViewById<View>(button).performClick()
            val pick = shadowOf(add).nextStartedActivityForResult
            // Writes 64 bytes so the file exists and is not empty.
            val file = File(app.cacheDir, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }
            shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            val crop = shadowOf(add).nextStartedActivityForResult
            shadowOf(add).receiveResult(crop.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // Two child views are expected in the gallery row.
        assertEquals(2, add.findViewById<android.view.ViewGroup>(R.id.llGallery).childCount)
        add.findViewById<View>(R.id.tvSubmit).performClick()
        // The activity finishing marks a successful submit, and the toast is checked afterwards.
        waitFor("company added") { add.isFinishing }
        assertEquals("Your company is added.", ShadowToast.getTextOfLatestToast())

        home.findViewById<View>(R.id.llShippingCompany).performClick()
        val list = next(home, CompanyActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.recycler)
        // The shipping list should now have 3 rows, with the new company last at row 2.
        waitFor("listed") { rows(rv) == 3 }
        assertEquals("Yangtze Cargo Lines", row(rv, 2).findViewById<TextView>(R.id.tvCompanyName).text.toString())
    }

    @Test
    fun guestTapsNeedLoginAndIncompleteCompanyIsNotSent() {
        // No signIn here, so the screens run as a guest.
        val list = open(ShoppingActivity::class.java, listIntent(ShoppingActivity::class.java, "Shopping", ToursApi.SHOPPING))
        val rv = list.findViewById<RecyclerView>(R.id.rv_common)
        waitFor("malls") { rows(rv) == 10 }
        // A guest tapping the like heart is sent to LoginActivity.
        row(rv, 0).findViewById<View>(R.id.btnUnlike).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)

        // Only the name is filled in, with no type, country or logo.
        val add = open(AddCompanyActivity::class.java, Intent(app, AddCompanyActivity::class.java))
        add.findViewById<EditText>(R.id.etCompanyName).setText("No Logo Ltd")
        add.findViewById<View>(R.id.tvSubmit).performClick()
        // Submitting the incomplete form shows the error text, keeps the activity open and starts
        // nothing.
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.tvError).visibility)
        assertTrue(!add.isFinishing)
        assertNull(shadowOf(add).nextStartedActivity)
    }

    /**
     * Searches the view tree depth-first and returns the first RecyclerView in child order, or
     * null if there is none.
     */
    private fun recyclerIn(v: View): RecyclerView? {
        if (v is RecyclerView) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) recyclerIn(v.getChildAt(i))?.let { return it }
        return null
    }
}
