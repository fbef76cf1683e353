/*
 * Drives the hotel screens end to end under Robolectric, using hotel records the test adds itself
 * through places().hotels. It seeds twelve hotels in city 101, signs a user in and opens the list
 * with category and city extras. It then walks paging and refresh, the tag filter dialog, and the
 * details screen with like, check-in and review, and last reopens the details to find the review.
 * Each later step depends on state left by earlier ones, so their order matters.
 */
package app.wm.chinatravel

import android.content.Intent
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
import app.wm.chinatravel.activities.HotelActivity
import app.wm.chinatravel.activities.HotelsDetailsActivity
import app.wm.chinatravel.modal.City
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.fragment_hoteldetails.*
import kotlinx.android.synthetic.main.layout_commonlist.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.servers.StubServers

@RunWith(RobolectricTestRunner::class)
class HotelsTest {

    /**
     * Category 3 matches the categoryId extra the list is opened with; the two images and one
     * amenity are what the details checks count later.
     */
    private fun hotel(id: Int, city: Int, name: String, tag: Int) = JsonParser.parseString(
        """{"id":$id,"city_id":$city,"category_id":3,"tag_ids":[$tag],"name":"$name","address":"1 Test Rd","hotel_rating":"4",
           "fee":"300","currency":"CNY","latitude":30.1,"longitude":120.2,"images":["a.jpg","b.jpg"],"amenities":[{"name":"Wi-Fi","image":"wifi.png"}]}""").asJsonObject

    @Test
    fun hotelsOfACityFilterDetailsLikeCheckInAndReview() {
        val hotels = places().hotels
        val first = hotels.nextId()
        hotels.add(hotel(first, 101, "Temple View Hotel", 1))
        // One hotel with tag 1 and eleven with tag 9 make twelve: a full first page of 10 and a
        // second page of 2.
        for (i in 1..11) hotels.add(hotel(first + i, 101, "Mountain Lodge $i", 9))
        val guest = signIn("Hotel Guest")
        val city = City()
        city.cityName = "Hangzhou"
        val intent = Intent(RuntimeEnvironment.getApplication(), HotelActivity::class.java)
            .putExtra("header", "Hotels").putExtra("categoryId", 3).putExtra("cityId", 101).putExtra("city", city)

        // the first page, the next one on scrolling, and a refresh that sees a new hotel
        val list = open(HotelActivity::class.java, intent)
        assertEquals("Hotels Hangzhou", list.findViewById<TextView>(R.id.tvTittle).text.toString())
        waitFor("page 1") { rows(list.rv_common) == 10 }
        list.rv_common.scrollToPosition(9)
        // Scrolling to the last of ten rows loads the next page: 10 + 2 = 12.
        waitFor("page 2") { rows(list.rv_common) == 12 }
        hotels.add(hotel(first + 12, 101, "Mountain Lodge 12", 9))
        list.onRefresh()
        // Refresh drops back to one page of 10 with the spinner stopped; the thirteenth hotel
        // appears only once page 2 loads again, 10 + 3 = 13.
        waitFor("refreshed list") { rows(list.rv_common) == 10 && !list.refresh.isRefreshing }
        list.rv_common.scrollToPosition(9)
        waitFor("page 2 again") { rows(list.rv_common) == 13 }

        // filter: clear every tag, then choose Temples only
        list.btn_Filter.performClick()
        dialog().findViewById<View>(R.id.btnClear).performClick()
        waitFor("unfiltered list") { rows(list.rv_common) == 10 }
        list.btn_Filter.performClick()
        val tags = dialog().findViewById<android.support.v7.widget.RecyclerView>(R.id.rvTagsCategories)
        // The test expects the first tag row to pick the tag that only Temple View Hotel carries,
        // which leaves one row.
        row(tags, 0).performClick()
        dialog().findViewById<View>(R.id.btnApply).performClick()
        waitFor("Temples only") { rows(list.rv_common) == 1 }
        assertEquals("Temple View Hotel", row(list.rv_common, 0).findViewById<TextView>(R.id.tv_Name).text.toString())

        // details: banner, amenities; like and unlike
        // a tap on the heart while the details are still on their way does nothing
        row(list.rv_common, 0).performClick()
        // The details screen is started and the heart tapped inside a block synchronized on the
        // stub backend, so the tap happens before that monitor is released; the like count of 0
        // after loading shows the tap was not counted.
        val details = synchronized(StubServers.startOnce().backend()) {
            next(list, HotelsDetailsActivity::class.java).also { it.btnHeaderUnlike.performClick() }
        }
        waitFor("details") { details.tv_Name.text.toString() == "Temple View Hotel" }
        assertEquals(0, hotels.likes(first))
        // Two images give a pager of two pages and a counter that starts at "1/2".
        assertEquals(2, details.hotelPager.adapter!!.count)
        assertEquals("1/2", details.tv_totalpic.text.toString())
        assertEquals(1, rows(details.rvAmenities))
        details.btnHeaderUnlike.performClick()
        waitFor("liked") { details.btnHeaderLike.visibility == View.VISIBLE }
        assertEquals(1, hotels.likes(first))
        assertTrue(details.tv_noofLikes.text.startsWith("1 "))
        details.btnHeaderLike.performClick()
        waitFor("unliked") { details.btnHeaderUnlike.visibility == View.VISIBLE }
        assertEquals(0, hotels.likes(first))

        // check in
        details.btnCheckIn.performClick()
        waitFor("check-in") { hotels.visits(first) == 1 }
        // Check-in is confirmed twice, by the server's visit count and by the toast that names the
        // hotel.
        waitFor("check-in message") { ShadowToast.getTextOfLatestToast() == "You checked in at Temple View Hotel." }

        // an empty review is refused by the screen; a full one is posted
        details.btnWriteReview.performClick()
        val review = dialog()
        review.findViewById<View>(R.id.tvPost).performClick()
        // An empty post shows both error views and leaves the dialog open, which the later
        // dismissal wait relies on.
        assertEquals(View.VISIBLE, review.findViewById<View>(R.id.tvfeedback_error).visibility)
        assertEquals(View.VISIBLE, review.findViewById<View>(R.id.tvdescription_error).visibility)
        review.findViewById<EditText>(R.id.et_feedback).setText("Quiet rooms")
        review.findViewById<EditText>(R.id.et_description).setText("Close to the temple, kind staff.")
        review.findViewById<RatingBar>(R.id.rb_rating).rating = 4f
        review.findViewById<View>(R.id.tvPost).performClick()
        waitFor("review posted") { !review.isShowing }
        assertEquals(1, hotels.reviews(first).size)
        assertEquals("Hotel Guest", hotels.reviews(first)[0].get("name").asString)

        // opened again: the review is listed with the new average
        val again = open(HotelsDetailsActivity::class.java, details.intent)
        waitFor("reviews and details") { rows(again.rvReviews) == 1 && again.tv_rating.text.isNotEmpty() }
        // One review rated 4 gives an average of 4.0, and the write-review button is hidden once
        // this user has reviewed.
        assertEquals("4.0", again.tv_rating.text.toString())
        assertEquals(View.GONE, again.btnWriteReview.visibility)
        assertEquals("Quiet rooms", row(again.rvReviews, 0).findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(guest.id, hotels.reviews(first)[0].get("user_id").asLong)
    }
}
