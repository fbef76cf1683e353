/*
 * Debounces search input: each text change trims the query into the activity's shared terms field
 * and cancels any pending search. afterTextChanged then schedules a search for 600 ms later, or
 * searches at once when the query is empty. Android calls onTextChanged before afterTextChanged,
 * so the search always reads the freshly trimmed terms.
 */
package app.wm.chinatravel.activities

import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import app.wm.chinatravel.R

import java.util.Timer
import java.util.TimerTask

/**
 * This class is used as watcher for search view
 */
class SearchTextWatcher(private val activity: SearchActivity) : TextWatcher {
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val string = s.toString()
        val startIndex = string.length
        var len = startIndex - 1
        var flag = false
        var i = 0
        // trim characters <= ' ' from both ends
        while (i <= len) {
            val whiteSpace = if (!flag)
                string[i]
            else
                string[len]
            val value = whiteSpace <= ' '
            if (!flag) {
                if (!value)
                    flag = true
                else
                    i++
            } else {
                if (value)
                    len--
                else
                    break
            }
        }

        // Example: "  ab " ends with i=2 and len=3, giving "ab". An all-blank input leaves i past
        // len, giving "".
        activity.terms = string.subSequence(i, len + 1).toString()
        if (activity.terms.isEmpty()) {
            val categoryRecyclerView = activity.findViewById<RecyclerView>(R.id.rvSearchCategory)
            categoryRecyclerView.visibility = View.GONE
        }
        // Cancelling on every keystroke restarts the 600 ms wait, so fast typing triggers only one
        // search.
        activity.timer?.cancel()
    }

    override fun afterTextChanged(s: Editable) {
        // A single-character query schedules nothing and does not search.
        if (activity.terms.length != 1 && activity.terms.isNotEmpty()) {
            activity.timer = Timer()
            activity.timer!!.schedule(object : TimerTask() {
                override fun run() {
                    activity.runOnUiThread {
                        activity.callSearchWebservice(activity.terms, null, 0)
                    }
                }
            }, 600)
        } else if (activity.terms.isEmpty()) {
            activity.callSearchWebservice(activity.terms, null, 0)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }
}
