/*
 * Drives the news screens end to end under Robolectric. The test signs in, puts a NewsFragment
 * into a CityContainer on Home's second page, and narrows the list by one interest tag. It then
 * opens a story's details to like, unlike and share it, and posts a comment from
 * NewsCommentsActivity. The assertions read both the views and the stub records returned by
 * places(), so each click is followed by a waitFor that holds the test until the UI or backend
 * shows the result. The details view is kept across the comments screen, so its comment count can
 * be checked after the post.
 */
package app.wm.chinatravel

import android.content.Intent
import android.os.Bundle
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
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.activities.NewsCommentsActivity
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.NewsDetailsFragment
import app.wm.chinatravel.fragments.NewsFragment
import kotlinx.android.synthetic.main.activity_comments.*
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsTest {

    @Test
    fun newsByInterestDetailsLikeShareAndComments() {
        // Captured first, so the share and comment records for item 2 can be read back after the
        // UI acts on them.
        val places = places()
        signIn("News Reader")
        val home = open(HomeActivity::class.java)
        home.viewpager.currentItem = 1
        // Takes the first CityContainer whose child fragment manager already holds fragments, so
        // changeFragment has a container with content to swap.
        val container = home.supportFragmentManager.fragments.filterIsInstance<CityContainer>().first { it.childFragmentManager.fragments.isNotEmpty() }
        // The title check below expects "News Beijing", which is the "header" and "cityName"
        // arguments joined by a space.
        val args = Bundle()
        args.putString("header", "News")
        args.putInt("categoryId", 6)
        args.putInt("cityId", 1)
        args.putString("cityName", "Beijing")
        val news = NewsFragment()
        news.arguments = args
        container.changeFragment(news)
        // news.view stays null until the fragment is attached, so the check tests it before
        // counting; 2 is the unfiltered item count for these arguments.
        waitFor("news list") { news.view != null && rows(news.view!!.findViewById(R.id.recycler)) == 2 }
        val rv = news.view!!.findViewById<RecyclerView>(R.id.recycler)
        assertEquals("News Beijing", news.view!!.findViewById<TextView>(R.id.tvTittle).text.toString())

        // interests: clear, then Food only
        news.view!!.findViewById<View>(R.id.btn_Filter).performClick()
        // Clearing the interests brings the list back to both items.
        dialog().findViewById<View>(R.id.btnClear).performClick()
        waitFor("all news") { rows(rv) == 2 }
        news.view!!.findViewById<View>(R.id.btn_Filter).performClick()
        // Ticks the tag at adapter position 1 (the section comment names it Food); after Apply
        // only one item should match.
        row(dialog().findViewById(R.id.rvTagsCategories), 1).findViewById<View>(R.id.btn_tick).performClick()
        dialog().findViewById<View>(R.id.btnApply).performClick()
        waitFor("Food news") { rows(rv) == 1 }
        assertEquals("Niujie food street reopens", row(rv, 0).findViewById<TextView>(R.id.tv_title_txt).text.toString())

        // details: like, unlike, share
        row(rv, 0).performClick()
        // The details fragment is pushed into the same container, so the last child is checked;
        // until that transaction runs, as? gives null and "null" never equals the expected text.
        waitFor("details") { (container.childFragmentManager.fragments.last() as? NewsDetailsFragment)?.view
            ?.findViewById<TextView>(R.id.tv_txt_title)?.text.toString() == "The halal food street is open again after renovation." }
        val details = container.childFragmentManager.fragments.last().view!!
        // The Unlikes button shows while the story is not liked; tapping it should switch to Likes
        // and raise the count from 0 to 1.
        details.findViewById<View>(R.id.btnUnlikes).performClick()
        waitFor("liked") { details.findViewById<View>(R.id.btnLikes).visibility == View.VISIBLE }
        assertEquals("1 Likes", details.findViewById<TextView>(R.id.tv_likes).text.toString())
        details.findViewById<View>(R.id.btnLikes).performClick()
        waitFor("unliked") { details.findViewById<View>(R.id.btnUnlikes).visibility == View.VISIBLE }
        assertEquals("0 Likes", details.findViewById<TextView>(R.id.tv_likes).text.toString())
        // Read before the click, so the wait below checks an increase of exactly one.
        val shares = places.newsShares(2)
        details.findViewById<View>(R.id.btnShare).performClick()
        // The shadow records the chooser intent instead of launching it.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).nextStartedActivity.action)
        waitFor("share counted") { places.newsShares(2) == shares + 1 }

        // comments: post one, see it listed and counted, and again after a refresh
        details.findViewById<View>(R.id.llComments).performClick()
        val comments = next(home, NewsCommentsActivity::class.java)
        // Waits for the initial load to finish before typing, so the load cannot replace the list
        // after the post.
        waitFor("comments loaded") { !comments.refresh.isRefreshing }
        assertEquals(View.VISIBLE, comments.cvComment.visibility)
        comments.etComment.setText("Going there tonight!")
        comments.btn_send.performClick()
        waitFor("comment posted") { rows(comments.recycler) == 1 }
        assertEquals("Going there tonight!", places.newsComments(2).last().get("description").asString)
        // The details page stays open behind the comments screen and should pick up the new count.
        waitFor("count on the details") { details.findViewById<TextView>(R.id.tv_comments).text.toString() == "1 Comments" }
        // A reload must still show the one comment, attributed to the name given to signIn.
        comments.onRefresh()
        waitFor("reloaded") { !comments.refresh.isRefreshing && rows(comments.recycler) == 1 }
        assertEquals("News Reader", row(comments.recycler, 0).findViewById<TextView>(R.id.tvCommentBy).text.toString())
    }
}
