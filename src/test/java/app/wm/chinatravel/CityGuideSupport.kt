package app.wm.chinatravel

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.MoreFragment
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.utils.MyAppPreferences
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.servers.PlacesApi
import stubs.servers.StubServers
import stubs.servers.UserRecord

/** Idles the main looper until the condition holds (server answers arrive on it), at most 10 s. */
fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
        Thread.sleep(20)
    }
}

/** Home's More tab, reached by its bottom-bar button. */
fun moreTab(home: HomeActivity): View {
    home.findViewById<View>(R.id.llMore).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val container = (home.findViewById<ViewPager>(R.id.viewpager).adapter as ViewPagerAdapter).getItem(3) as CityContainer
    return container.childFragmentManager.fragments.filterIsInstance<MoreFragment>().first().view!!
}

/** Shared steps of the city-guide tests: the stand-ins, a signed-in user, waiting for answers. */
object CityGuideSupport {

    fun places(): PlacesApi = StubServers.startOnce().backend().area(PlacesApi::class.java)

    /** A new account, stored on the device as signed in (its token goes with every call). */
    fun signIn(name: String): UserRecord {
        val backend = StubServers.startOnce().backend()
        val account = backend.newUser(86, "139" + System.nanoTime().toString().takeLast(8), "secret1")
        account.name = name
        val user = User()
        user.id = account.id
        user.name = name
        user.token = backend.issueToken(account)
        MyAppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveUserDetails(user)
        return account
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T {
        StubServers.startOnce()
        val app = RuntimeEnvironment.getApplication()
        // a real device has one; the screens send it as device_id
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "cityguide-test")
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        val i = intent ?: Intent(app, type)
        return Robolectric.buildActivity(type, i).setup().get()
    }

    /** Starts what the activity last started, as the system would. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertTrue("expected ${type.simpleName}, got ${intent?.component}", intent?.component?.className == type.name)
        return open(type, intent)
    }

    fun rows(rv: RecyclerView): Int = rv.adapter?.itemCount ?: 0

    /** Lays the list out tall enough to bind every row, then returns row i's view. */
    fun row(rv: RecyclerView, i: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()
}
