/*
 * Hosts child fragments inside R.id.container of the citycontainer layout. Callers swap content
 * through changeFragment, which adds each replacement to the back stack, so Back returns to the
 * previous child. The context and activity fields are filled in onCreateView and used only after
 * it.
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

class PostsContainer : Fragment() {

    lateinit var rootView: View
    lateinit var curr_context: Context
    lateinit var curr_activity: Activity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.citycontainer, container, false)
        curr_activity = activity!!
        curr_context = context!!
        return rootView
    }

    fun changeFragment(fragment: Fragment) {
        childFragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit()
    }
}
