/*
 * Drives the restaurant screens end to end under Robolectric against seeded place data. Two
 * restaurants are added to places().restaurants, a user signs in, and the list for city 102 and
 * category 4 is opened. The test then filters by a tag, opens the one remaining row, checks its
 * hours and media tab, likes it, books a table and posts a review. Each step works on the screen
 * or dialog that the step before it opened, so the order matters. The last checks read likes,
 * visits and reviews back from the same restaurants object.
 */
package app.wm.chinatravel

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import app.wm.chinatravel.CityGuideSupport.dialog
import app.wm.chinatravel.CityGuideSupport.next
import app.wm.chinatravel.CityGuideSupport.open
import app.wm.chinatravel.CityGuideSupport.places
import app.wm.chinatravel.CityGuideSupport.row
import app.wm.chinatravel.CityGuideSupport.rows
import app.wm.chinatravel.CityGuideSupport.signIn
import app.wm.chinatravel.activities.RestaurantActivity
import app.wm.chinatravel.activities.RestaurantDetailsActivity
import app.wm.chinatravel.fragments.RestaurantMediaFragment
import app.wm.chinatravel.fragments.RestaurantReviewsFragment
import app.wm.chinatravel.modal.City
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.fragment_restaurantdetails.*
import kotlinx.android.synthetic.main.layout_commonlist.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RestaurantsTest {

    @Test
    fun restaurantsFilterDetailsTabsLikeBookAndReview() {
        // The same restaurants object is read again at the end, for the likes, visits and reviews
        // of id.
        val restaurants = places().restaurants
        val id = restaurants.nextId()
        // Lamb House carries tag 4, two business days and a two-item gallery whose second entry is
        // a video with a thumbnail. These give the later counts of 2 hour rows and 2 media rows,
        // and the play icon on media row 1.
        restaurants.add(JsonParser.parseString(
            """{"id":$id,"city_id":102,"category_id":4,"tag_ids":[4],"name":"Lamb House","address":"2 Test Rd","file":"lamb.jpg",
               "latitude":30.2,"longitude":120.1,"cuisines":["Halal"],"business_days":[{"day":"Mon","open_time":"10:00","close_time":"22:00"},
               {"day":"Tue","open_time":"10:00","close_time":"22:00"}],"gallery":[{"type":"1","file":"hall.jpg"},{"type":"2","file":"tour.mp4","thumbnail":"tour.jpg"}]}""").asJsonObject)
        // The second record takes id + 1 and shares city 102 and category 4, but it has tag 6 and
        // no gallery. So it appears in the unfiltered list and drops out after the filter.
        restaurants.add(JsonParser.parseString(
            """{"id":${id + 1},"city_id":102,"category_id":4,"tag_ids":[6],"name":"Green Tea Room","address":"3 Test Rd","file":"tea.jpg","gallery":[]}""").asJsonObject)
        signIn("Restaurant Guest")
        val city = City()
        city.cityName = "Xi'an"
        // The cityId and categoryId extras match both seeded records, which is why the list must
        // reach 2 rows.
        val list = open(RestaurantActivity::class.java, Intent(RuntimeEnvironment.getApplication(), RestaurantActivity::class.java)
            .putExtra("header", "Restaurants").putExtra("categoryId", 4).putExtra("cityId", 102).putExtra("city", city))
        waitFor("restaurants") { rows(list.rv_common) == 2 }

        // only Halal food (tags load apart from the list: wait until they are in)
        list.btn_Filter.performClick()
        // row(..., 3) below is the fourth row, so the tag list must hold more than 3 rows before
        // it is clicked.
        waitFor("tags") { rows(dialog().findViewById(R.id.rvTagsCategories)) > 3 }
        // Clear resets the filter, and the wait that follows confirms both records are back before
        // a tag is picked.
        dialog().findViewById<View>(R.id.btnClear).performClick()
        waitFor("unfiltered list") { rows(list.rv_common) == 2 }
        list.btn_Filter.performClick()
        row(dialog().findViewById<RecyclerView>(R.id.rvTagsCategories), 3).performClick()
        dialog().findViewById<View>(R.id.btnApply).performClick()
        waitFor("Halal food only") { rows(list.rv_common) == 1 }
        assertEquals("Lamb House", row(list.rv_common, 0).findViewById<TextView>(R.id.tv_Name).text.toString())

        // details with hours, and the media and reviews tabs
        row(list.rv_common, 0).performClick()
        // The details screen is the activity that the row click started from the list.
        val details = next(list, RestaurantDetailsActivity::class.java)
        waitFor("details") { details.tv_CityName.text.toString() == "Lamb House" }
        assertEquals(2, rows(details.rvHours))
        // The two pager pages are media and reviews, and each single() call fails the test if its
        // fragment is missing or present twice.
        assertEquals(2, details.Pager.adapter!!.count)
        val media = details.supportFragmentManager.fragments.filterIsInstance<RestaurantMediaFragment>().single()
        val mediaList = media.view!!.findViewById<RecyclerView>(R.id.rv_common)
        waitFor("media") { rows(mediaList) == 2 }
        // Row 1 is the gallery entry of type "2", the video, so its play icon must be shown.
        assertEquals(View.VISIBLE, row(mediaList, 1).findViewById<View>(R.id.iv_PlayVideo).visibility)

        // like, then book a table (a check-in)
        details.btnHeaderUnlike.performClick()
        waitFor("liked") { details.btnHeaderLike.visibility == View.VISIBLE }
        assertEquals(1, restaurants.likes(id))
        details.btnBookaTabel.performClick()
        waitFor("check-in") { restaurants.visits(id) == 1 }

        // a review, seen in the reviews tab after a refresh
        details.btnPostReviews.performClick()
        val review = dialog()
        review.findViewById<EditText>(R.id.et_feedback).setText("Best lamb")
        review.findViewById<EditText>(R.id.et_description).setText("Tender and well spiced.")
        // The 4.5f set here is checked at the end as the string "4.5" stored with the review.
        review.findViewById<RatingBar>(R.id.rb_rating).rating = 4.5f
        review.findViewById<View>(R.id.btnPostReview).performClick()
        // The dialog closing marks the post as done before the toast text is read.
        waitFor("review posted") { !review.isShowing }
        assertEquals("Thank you for your review.", ShadowToast.getTextOfLatestToast())
        val reviews = details.supportFragmentManager.fragments.filterIsInstance<RestaurantReviewsFragment>().single()
        // onRefresh is called directly so that the reviews tab reloads and lists the new review.
        reviews.onRefresh()
        val reviewList = reviews.view!!.findViewById<RecyclerView>(R.id.rv_common)
        waitFor("review listed") { rows(reviewList) == 1 }
        assertEquals("4.5", restaurants.reviews(id)[0].get("rating").asString)
    }
}
