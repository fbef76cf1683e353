/*
 * Seeds two mosques in city 103 and reaches them by two routes. The first uses the standalone list
 * and details activities; the second uses the same list and details as fragments inside the city
 * tab of the home screen. The first route likes the Great Mosque, checks in and counts its media.
 * The second finds it already liked and unlikes it, so the two halves must run in this order.
 */
package app.wm.chinatravel

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.wm.chinatravel.CityGuideSupport.next
import app.wm.chinatravel.CityGuideSupport.open
import app.wm.chinatravel.CityGuideSupport.places
import app.wm.chinatravel.CityGuideSupport.row
import app.wm.chinatravel.CityGuideSupport.rows
import app.wm.chinatravel.CityGuideSupport.signIn
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.activities.MosquesActivity
import app.wm.chinatravel.activities.MosquesDetailsActivity
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.MosqueMediaFragment
import app.wm.chinatravel.fragments.MosquesDetailsFragment
import app.wm.chinatravel.fragments.MosquesFragment
import app.wm.chinatravel.modal.City
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.fragment_mosquesdetails.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MosquesTest {

    @Test
    fun mosquesFromTheListScreenAndFromTheCityTab() {
        val mosques = places().mosques
        val id = mosques.nextId()
        // Great Mosque has two gallery images, which the media tab counts later; Small Mosque has
        // an empty gallery and only brings the list to two rows.
        mosques.add(JsonParser.parseString("""{"id":$id,"city_id":103,"category_id":5,"tag_ids":[1],"name":"Great Mosque","address":"30 Huajue Lane",
            "file":"great.jpg","latitude":34.26,"longitude":108.94,"gallery":[{"type":"1","file":"gate.jpg"},{"type":"1","file":"hall.jpg"}]}""").asJsonObject)
        mosques.add(JsonParser.parseString("""{"id":${id + 1},"city_id":103,"category_id":5,"tag_ids":[1],"name":"Small Mosque","address":"1 Lane","gallery":[]}""").asJsonObject)
        signIn("Mosque Visitor")
        val city = City()
        city.cityName = "Xi'an"

        // from the list screen: details, like, check-in, media
        val list = open(MosquesActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MosquesActivity::class.java)
            .putExtra("header", "Mosques").putExtra("categoryId", 5).putExtra("cityId", 103).putExtra("city", city))
        val rv = list.findViewById<RecyclerView>(R.id.rv_common)
        waitFor("mosques") { rows(rv) == 2 }
        row(rv, 0).performClick()
        val details = next(list, MosquesDetailsActivity::class.java)
        // The header title is checked without waiting, while the name below is awaited until the
        // details load.
        assertEquals("Great Mosque", details.tvTittle.text.toString())
        waitFor("details") { details.tv_Name.text.toString() == "Great Mosque" }
        details.btnHeaderUnlike.performClick()
        waitFor("liked") { details.btnHeaderLike.visibility == View.VISIBLE }
        // One like on a mosque with none shows "1 Likes".
        assertEquals("1 Likes", details.tv_noofLikes.text.toString())
        details.btnCheckIn.performClick()
        waitFor("check-in") { mosques.visits(id) == 1 }
        val media = details.supportFragmentManager.fragments.filterIsInstance<MosqueMediaFragment>().single()
        waitFor("media") { rows(media.view!!.findViewById(R.id.rv_common)) == 2 }

        // from the city tab: the list and the details open inside the city container
        val home = open(HomeActivity::class.java)
        // Page 1 of the home view pager is the city tab.
        home.viewpager.currentItem = 1
        // Of the CityContainer fragments, the test takes the first one that already holds a child
        // fragment.
        val container = home.supportFragmentManager.fragments.filterIsInstance<CityContainer>().first { it.childFragmentManager.fragments.isNotEmpty() }
        // These mirror the list activity's extras, but the city goes in as a plain name rather
        // than a City object.
        val args = Bundle()
        args.putString("header", "Mosques")
        args.putInt("categoryId", 5)
        args.putInt("cityId", 103)
        args.putString("cityName", "Xi'an")
        val tab = MosquesFragment()
        tab.arguments = args
        container.changeFragment(tab)
        // The tab's view is null until the container attaches it, so that is checked before
        // counting rows.
        waitFor("mosques in the city tab") { tab.view != null && rows(tab.view!!.findViewById(R.id.rv_common)) == 2 }
        row(tab.view!!.findViewById(R.id.rv_common), 0).performClick()
        waitFor("details in the city tab") {
            // The tapped row puts the details fragment into the same container, so the test waits
            // on that container's last child.
            val f = container.childFragmentManager.fragments.lastOrNull() as? MosquesDetailsFragment
            f?.view?.findViewById<TextView>(R.id.tv_Name)?.text.toString() == "Great Mosque"
        }
        val fragment = container.childFragmentManager.fragments.last() as MosquesDetailsFragment
        // The like from the activity route carries over, so the heart starts out liked and one tap
        // brings the server count back to 0.
        assertEquals(View.VISIBLE, fragment.view!!.findViewById<ImageView>(R.id.btnHeaderLike).visibility)
        fragment.view!!.findViewById<ImageView>(R.id.btnHeaderLike).performClick()
        waitFor("unliked") { mosques.likes(id) == 0 }
    }
}
