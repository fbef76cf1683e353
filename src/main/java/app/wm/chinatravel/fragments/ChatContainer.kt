/*
 * Hosts the chat screen. It inflates a layout holding R.id.container and places ChatFragment in it
 * through the child fragment manager.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.wm.chinatravel.R

class ChatContainer : Fragment() {

    private lateinit var rootView: View
    private lateinit var currActivity: Activity

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_container, container, false)
        currActivity = activity!!

        changeFragment(ChatFragment())

        return rootView
    }

    /**
     * Replaces whatever fills the container and records the step on the child back stack, so a
     * back press can restore the previous child.
     */
    fun changeFragment(fragment: Fragment) {
        childFragmentManager
            .beginTransaction()
            .replace(R.id.container, fragment)
            .addToBackStack(null)
            .commit()
    }
}
