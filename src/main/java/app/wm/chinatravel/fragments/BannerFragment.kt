/*
 * Displays one banner image taken from the fragment's "dashboard" argument. onCreateView inflates
 * row_dashboard and caches the host activity and context. onViewCreated then reads the argument,
 * passes it through AppUtils into ivBannerImg, and registers the fragment as that image's click
 * listener. setValue and setListener both use rootView, so they must run after onCreateView.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import app.wm.chinatravel.R
import app.wm.chinatravel.utils.AppUtils

class BannerFragment : Fragment(),
    View.OnClickListener {
    lateinit var dashboard: String
    private lateinit var rootView: View
    lateinit var curr_context: Context
    lateinit var curr_activity: Activity


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        rootView = inflater.inflate(R.layout.row_dashboard, container, false)
        // Both !! calls throw if the fragment is not attached when its view is inflated.
        curr_activity = activity!!
        curr_context = context!!
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setValue()
        setListener()
    }

    private fun setListener() {
        rootView.findViewById<ImageView>(R.id.ivBannerImg).setOnClickListener(this)
    }

    private fun setValue() {
        if (arguments != null) {
            // If arguments exist but hold no "dashboard" string, !! throws here. With no arguments
            // at all, nothing is loaded and dashboard stays unassigned.
            this.dashboard = arguments?.getString("dashboard")!!

            if (this.dashboard != null && this.dashboard.isNotEmpty()) {
                AppUtils.loadImageCrop(
                    AppUtils.setImagePath(this.dashboard, "Hotels"),
                    rootView.findViewById(R.id.ivBannerImg),
                    R.drawable.default_listing,
                    400, 512
                )
            } else {
                // An empty value still goes through AppUtils with the same placeholder and sizes.
                AppUtils.loadImageCrop(
                    AppUtils.setImagePath("", "Hotels"),
                    rootView.findViewById(R.id.ivBannerImg),
                    R.drawable.default_listing,
                    400, 512
                )
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBannerImg -> {
                if (this.dashboard != null && this.dashboard.isNotEmpty()) {
                }
            }
        }
    }
}
