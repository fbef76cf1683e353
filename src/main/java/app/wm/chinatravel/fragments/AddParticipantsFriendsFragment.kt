/*
 * Shows a searchable, paged list of friends inside the hosting AddParticipantsActivity, filling
 * the activity's own friendList and adapterFriends so both sides share one list. onCreateView
 * wires the swipe refresh, search box and scroll listener, then calls onRefresh, which resets to
 * page 1 and calls getFriends. Each text change restarts a 600 ms timer whose task, on the UI
 * thread, cancels the current request and refreshes with the new terms. Each response replaces or
 * extends the shared list and marks friends already in the group's participants. Scrolling loads
 * further pages while fewer friends are held than the server's total.
 */
package app.wm.chinatravel.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.AddParticipantsActivity
import app.wm.chinatravel.adapters.AdapterFriends
import app.wm.chinatravel.database.entities.Friends
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

import retrofit2.Call

class AddParticipantsFriendsFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {


    private lateinit var currActivity : AddParticipantsActivity
    private lateinit var rootView : View

    /**
     * One-based page sent to the server; onRefresh resets it and the scroll listener raises it,
     * and getFriends uses it to choose the spinner on page 1 or the footer on later pages.
     */
    private var page = 1
    /**
     * Total reported by the server; it stays zero after a refresh until the first response, so no
     * further page is requested before then.
     */
    private var totalCount = 0
    /**
     * True while a request is in flight, so the scroll listener cannot start a second one.
     */
    private var isLoading: Boolean = false
    var timer: Timer? = null
    /**
     * Trimmed search text sent with every request.
     */
    var terms = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.activity_friends, container, false)
        currActivity = activity as AddParticipantsActivity
        // setActions must run first, because onRefresh uses currActivity.adapterFriends, which
        // setActions creates.
        setActions()
        onRefresh()
        setLoadMoreListener()
        return rootView
    }

    private fun setActions() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)

        val llTitle: RelativeLayout = rootView.findViewById(R.id.llTitle)
        llTitle.visibility = View.GONE

        val recycler : RecyclerView = rootView.findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(currActivity)
        // The adapter is built over the activity's friendList, so every change made here to that
        // list is what the adapter shows.
        currActivity.adapterFriends = AdapterFriends(currActivity, currActivity.friendList, this)

        val recyclerV : RecyclerView = rootView.findViewById(R.id.recycler)
        recyclerV.adapter = currActivity.adapterFriends

        val searchET = rootView.findViewById<EditText>(R.id.etSearch)
        searchET.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Drops leading and trailing characters whose code is at most a space.
                terms = charSequence.toString().trim { it <= ' ' }
                // Cancelling on every change means only the last change within 600 ms leads to a
                // request.
                if (timer != null) {
                    timer!!.cancel()
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                timer = Timer()
                timer!!.schedule(object : TimerTask() {
                    // task to be scheduled
                    override fun run() {
                        // TimerTask runs on a background thread, so the request and list changes
                        // are moved to the UI thread. call is already set, because onCreateView
                        // starts a request before any typing.
                        currActivity.runOnUiThread(Runnable {
                            call.cancel()
                            onRefresh()
                        })
                    }
                }, 600)


            }
        })
    }

    override fun onDestroyView() {
        // Stops a pending search so it cannot touch views after they are destroyed.
        timer?.cancel()
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        when(v!!.id){

        }
    }

    /**
     * Always the most recent request; each getFriends replaces it.
     */
    private lateinit var call: Call<String>
    private fun getFriends() {

        if(page == 1){
            rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
        }else{
            rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.VISIBLE
        }

        isLoading = true
        call = APIClient.clientV2.getFriends(MyAppSession.locale, page, terms)
        // Captures this request so a response arriving after a newer request has started is
        // ignored below.
        val currentCall = call
        if(!APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse{
            override fun onResponse(response: String?) {
                if (call !== currentCall) {
                    return
                }
                if(page == 1){
                    rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                }else{
                    rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                }
                isLoading = false

                response?.let{

                    try {
                        // The response is read as an object whose "data" holds "total" and a
                        // nested "data" array of friends. Any parse error goes to the catch, which
                        // only prints the stack trace and leaves the list as it was.
                        val jsonObject = JSONObject(response.toString()).optJSONObject("data")


                        totalCount = jsonObject.optInt("total")
                        val listType = object : TypeToken<ArrayList<Friends>>() {}.type
                        val gson = Gson()

                        val friends: ArrayList<Friends> = gson.fromJson(jsonObject.optString("data"), listType)

                        // Page 1 replaces the list; later pages append.
                        if(page == 1){
                            currActivity.friendList.clear()
                        }
                        currActivity.friendList.addAll(friends)


                        //update friends list
                        if (!currActivity.groupParticipantList.isEmpty()) {
                            // Compares each participant with every held friend, so earlier pages
                            // are rescanned on each load. Matches on registeredUserId only set
                            // isParticipant to true; nothing clears it.
                            for (contacts in currActivity.groupParticipantList) {
                                if (!currActivity.friendList.isEmpty())
                                    for (friends in currActivity.friendList) {
                                        if (friends.userId == contacts.registeredUserId) {
                                            friends.isParticipant =true
                                        }
                                    }
                            }

                        }


                        currActivity.adapterFriends.notifyDataSetChanged()
                        checkSize()


                    }catch (e : Exception){
                        e.printStackTrace()
                    }

                }

            }
        })){
            // A false return from getResponse hides the indicators and clears isLoading just as a
            // response would, so a later refresh or scroll can request again.
            if(page == 1){
                rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            }else{
                rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
            }
            isLoading = false
        }
    }
    fun checkSize(){
        if(currActivity.friendList.size > 0){
            rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
        }else{
            rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tv_empty).text = getString(R.string.no_friend)

        }
    }

    /**
     * Called on swipe, on search and at start. It empties the list and the adapter at once, so old
     * results vanish before new ones arrive.
     */
    override fun onRefresh() {
        page = 1
        totalCount = 0
        currActivity.friendList.clear()

        currActivity.adapterFriends.notifyDataSetChanged()
        rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
        getFriends()
    }

    private fun setLoadMoreListener() {
        val recycler : RecyclerView = rootView.findViewById(R.id.recycler)
        recycler.setOnScrollListener(object : EndlessRecyclerViewScrollListener(rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager as LinearLayoutManager) {
            // The listener's own page argument is ignored; the fragment's page field drives
            // paging. For example, with totalCount 45 and 40 friends held, page goes from 2 to 3
            // and one more request runs; at 45 no further request is made.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if(!isLoading){
                    if(currActivity.friendList.size < totalCount) {
                        // The qualifier is needed because the parameter named page shadows the
                        // field.
                        this@AddParticipantsFriendsFragment.page++
                        getFriends()
                    }
                }
            }
        })
    }


}
