/*
 * Runs the second stage of a post upload. The first response is expected to be an AwsCdnModel.
 * When it arrives, the shared progress counter moves forward and fragment.feed.mapFile is uploaded
 * with that model. When that upload returns a string, it is stored as feed.mapImage and
 * fragment.createPost is called with the country, city and type values this listener was built
 * with. The upload card is hidden after the map upload answers either way, or right away if the
 * first response is null.
 */
package app.wm.chinatravel.fragments

import android.support.v7.widget.CardView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.wm.chinatravel.R
import app.wm.chinatravel.modal.AwsCdnModel
import app.wm.chinatravel.netutils.AWSResponseListener
import app.wm.chinatravel.netutils.UploadAWSFile
import kotlin.jvm.internal.Ref

class FilterParamsResponseListener(
    private val fragment: FeedsFragment,
    private val progress: Ref.IntRef,
    private val total: Int,
    private val countryId: Int,
    private val cityId: String,
    private val countryName: String,
    private val cityName: String,
    private val type: Int
) : AWSResponseListener {
    override fun onResponse(data: Any?) {
        if (data != null) {
            // The progress counter is a shared IntRef, so the steps add to one running total. With
            // total 25 and progress at 50, this makes 75 and the label reads "75%".
            progress.element = progress.element + total
            fragment.rootView.findViewById<TextView>(R.id.tvUpload).text =
                progress.element.toString() + "%"
            fragment.rootView.findViewById<ProgressBar>(R.id.pbUpload).progress =
                progress.element
            // Upload index 0 and the received AwsCdnModel are passed on. The cast fails if the
            // first response is not an AwsCdnModel.
            UploadAWSFile.uploadFile(
                fragment.currActivity,
                fragment.feed.mapFile!!, 0, data as AwsCdnModel,
                object : AWSResponseListener {
                    override fun onResponse(data: Any?) {
                        fragment.rootView.findViewById<CardView>(R.id.cvUploadPost).visibility =
                            View.GONE
                        if (data != null) {
                            progress.element = progress.element + total
                            fragment.rootView.findViewById<TextView>(R.id.tvUpload).text =
                                progress.element.toString() + "%"
                            fragment.rootView.findViewById<ProgressBar>(R.id.pbUpload).progress =
                                progress.element
                            // The post is created only after the map upload returns a URL string,
                            // so createPost sees mapImage already set.
                            fragment.feed.mapImage = data as String
                            fragment.createPost(
                                countryId,
                                cityId,
                                countryName,
                                cityName,
                                type
                            )
                        }
                    }
                })
        } else {
            // A null first response ends the flow here: the card is hidden and no post is created.
            fragment.rootView.findViewById<CardView>(R.id.cvUploadPost).visibility =
                View.GONE
        }
    }
}
