/*
 * Shows the fragment_commonrv layout, keeping the host activity, context and root view in fields,
 * then runs getIds and getActionDone in that order before returning the view.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.wm.chinatravel.R

class CuisinesFragment : Fragment(), View.OnClickListener {
    lateinit var curr_context: Context
    lateinit var curr_activity: Activity
    lateinit var rootView: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_commonrv, container, false)
        // Both non-null assertions throw if the fragment is not attached when onCreateView runs.
        curr_activity = activity!!
        curr_context = context!!
        getIds()
        getActionDone()
        return rootView
    }

    private fun getIds() {

    }

    private fun getActionDone() {

    }

    override fun onClick(v: View?) {
    }

}
