/*
 * Checks the events list for city 104 against three events seeded into the stub places backend:
 * filtering by date and by tag through the filter dialog, then one event's schedule, sponsors,
 * attendance answers and like. event builds each event as JSON with its start given as days from
 * today, so the date filter's result does not depend on when the test runs. Screens are opened and
 * followed with CityGuideSupport helpers, and each step waits for the backend round trip before
 * asserting. The backend is then queried for the stored answer and like count.
 */
package app.wm.chinatravel

import android.app.DatePickerDialog
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import app.wm.chinatravel.CityGuideSupport.dialog
import app.wm.chinatravel.CityGuideSupport.next
import app.wm.chinatravel.CityGuideSupport.open
import app.wm.chinatravel.CityGuideSupport.places
import app.wm.chinatravel.CityGuideSupport.row
import app.wm.chinatravel.CityGuideSupport.rows
import app.wm.chinatravel.CityGuideSupport.signIn
import app.wm.chinatravel.activities.EventsActivity
import app.wm.chinatravel.activities.EventsDetailsActivity
import app.wm.chinatravel.modal.City
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.fragment_eventdetails.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class EventsTest {

    /**
     * All events share city 104 and category 2, the ids the list is opened with; only id, name,
     * tag, start offset and sponsors vary. Strings are spliced into the JSON as they are, so names
     * must contain no double quotes.
     */
    private fun event(id: Int, name: String, tag: Int, inDays: Int, sponsors: String) = JsonParser.parseString(
        """{"id":$id,"city_id":104,"category_id":2,"tag_ids":[$tag],"name":"$name","category_name":"Culture","address":"Drum Tower","fee":"Free",
           "start_offset_days":$inDays,"start_time":"18:00:00","days":2,"likes":"0","comments":"0","shares":"0","latitude":34.2,"longitude":108.9,
           "sponsors":$sponsors}""").asJsonObject

    @Test
    fun eventsByTagAndDateThenDetailsAttendanceAndLike() {
        val events = places().events
        // Ids come from the backend's counter, and the three events take id, id + 1 and id + 2.
        val id = events.nextId()
        // This event starts today and has two sponsors. The others start in 3 and 20 days with no
        // sponsors, and tags 3, 4 and 8 differ so that a single tag can pick out one event.
        events.add(event(id, "Ink and Brush Night", 3, 0, """[{"logo":"a.png","company_name":"Silk Air"},{"logo":"b.png","company_name":"Jade Bank"}]"""))
        events.add(event(id + 1, "Noodle Fair", 4, 3, "[]"))
        events.add(event(id + 2, "Winter Market", 8, 20, "[]"))
        val goer = signIn("Event Goer")
        val city = City()
        city.cityName = "Xi'an"
        // The City here only supplies a name; events are chosen by the cityId and categoryId
        // extras.
        val list = open(EventsActivity::class.java, Intent(RuntimeEnvironment.getApplication(), EventsActivity::class.java)
            .putExtra("header", "Events").putExtra("categoryId", 2).putExtra("cityId", 104).putExtra("city", city))
        val rv = list.findViewById<RecyclerView>(R.id.rv_common)
        waitFor("events") { rows(rv) == 3 }

        // dates: today only; the picker offers no past dates
        list.findViewById<View>(R.id.btn_Filter).performClick()
        val filter = dialog()
        filter.findViewById<View>(R.id.btnData).performClick()
        filter.findViewById<View>(R.id.llDate).performClick()
        // The picker's minimum date must be no earlier than a minute ago, so past dates cannot be
        // chosen.
        assertTrue((dialog() as DatePickerDialog).datePicker.minDate >= System.currentTimeMillis() - 60_000)
        dialog().dismiss()
        // The Today option followed by Apply leaves only the event whose start offset is 0.
        filter.findViewById<View>(R.id.llToday).performClick()
        filter.findViewById<View>(R.id.btnApply).performClick()
        waitFor("today's events") { rows(rv) == 1 }
        assertEquals("Ink and Brush Night", row(rv, 0).findViewById<TextView>(R.id.tvName).text.toString())

        // tags: clear everything, then Markets only
        list.findViewById<View>(R.id.btn_Filter).performClick()
        dialog().findViewById<View>(R.id.btnClear).performClick()
        waitFor("all events") { rows(rv) == 3 }
        list.findViewById<View>(R.id.btn_Filter).performClick()
        // Row 7 of the tag grid selects the tag that leaves only Winter Market, tag 8.
        row(dialog().findViewById(R.id.rvTagsCategories), 7).performClick()
        dialog().findViewById<View>(R.id.btnApply).performClick()
        waitFor("Markets only") { rows(rv) == 1 && row(rv, 0).findViewById<TextView>(R.id.tvName).text.toString() == "Winter Market" }

        // details: schedule and sponsors
        list.findViewById<View>(R.id.btn_Filter).performClick()
        dialog().findViewById<View>(R.id.btnClear).performClick()
        waitFor("all events again") { rows(rv) == 3 }
        // With filters cleared, row 0 is Ink and Brush Night, and next picks up the details
        // activity the list started.
        row(rv, 0).performClick()
        val details = next(list, EventsDetailsActivity::class.java)
        waitFor("details") { details.tvCategory.text.toString() == "Ink and Brush Night" }
        // Dates are compared in UTC. The two-day event lists today from 18:00 to 22:00, then
        // tomorrow from 18:00.
        val today = LocalDate.now(java.time.ZoneOffset.UTC)
        assertTrue(details.tv_Eventtime.text.contains("$today 18:00 -22:00"))
        assertTrue(details.tv_Eventtime.text.contains("${today.plusDays(1)} 18:00"))
        assertEquals(2, rows(details.rv_Sponsors))

        // attend, switch to maybe, withdraw; like
        details.btnAttended.performClick()
        // The backend stores one answer per user: 1 for attending, 2 for maybe, 0 for none.
        // Switching to Maybe moves the count over, and tapping Maybe again withdraws the answer.
        waitFor("attending") { details.tvAttending.text.toString() == "1 Attending" && events.answer(id, goer.id) == 1 }
        details.btnMaybe.performClick()
        waitFor("maybe") { details.tvMay.text.toString() == "1 Maybe" && details.tvAttending.text.toString() == "0 Attending" && events.answer(id, goer.id) == 2 }
        details.btnMaybe.performClick()
        waitFor("withdrawn") { details.tvMay.text.toString() == "0 Maybe" && events.answer(id, goer.id) == 0 }
        // Reopening with the same intent loads the counts again, so zeros here show the withdrawal
        // reached the backend.
        val again = open(EventsDetailsActivity::class.java, details.intent)
        waitFor("counts from the server") { again.tvAttending.text.toString() == "0 Attending" && again.tvMay.text.toString() == "0 Maybe" }
        // Liking from the reopened screen must raise the backend's like count for the event to 1.
        again.btnHeaderUnlike.performClick()
        waitFor("liked") { again.btnHeaderLike.visibility == View.VISIBLE }
        assertEquals(1, events.likes(id))
    }
}
