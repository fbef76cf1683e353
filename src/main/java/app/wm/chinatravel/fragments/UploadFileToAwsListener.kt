/*
 * Advances a chain of media uploads one item at a time. When one file's upload answers, a non-null
 * result becomes media.media. A mediaType 1 item with a thumb then has that thumb uploaded as
 * well. After that, the shared index is increased and fragment.uploadFileToAws is called for the
 * next position, so uploads run one after another through these callbacks. A null result leaves
 * the field unchanged, but the chain still moves on.
 */
package app.wm.chinatravel.fragments

import app.wm.chinatravel.modal.AwsCdnModel
import app.wm.chinatravel.modal.PostMedia
import app.wm.chinatravel.netutils.AWSResponseListener
import app.wm.chinatravel.netutils.UploadAWSFile
import kotlin.jvm.internal.Ref

class UploadFileToAwsListener(
    private val fragment: FeedsFragment,
    private val media: PostMedia,
    private val model: AwsCdnModel,
    private val index: Ref.IntRef,
    private val countryId: Int,
    private val cityId: String,
    private val countryName: String,
    private val cityName: String,
    private val progress: Ref.IntRef,
    private val total: Int,
    private val type: Int
) : AWSResponseListener {
    override fun onResponse(data: Any?) {
        if (data != null) {
            media.media = data as String?
        }
        // The thumb upload reuses the same AwsCdnModel. The next item starts only after the thumb
        // upload has answered.
        if (media.mediaType == 1 && media.thumb != null) {
            UploadAWSFile.uploadFile(
                fragment.currActivity,
                media.thumb!!, 0, model,
                object : AWSResponseListener {
                    override fun onResponse(data: Any?) {
                        if (data != null) {
                            media.mediaThumb = data as String
                        }
                        // upload remaining media files
                        index.element = index.element + 1
                        fragment.uploadFileToAws(
                            countryId, cityId, index.element, model, countryName, cityName,
                            progress.element, total, type
                        )
                    }
                })
        } else {
            // upload remaining media files
            index.element = index.element + 1
            fragment.uploadFileToAws(
                countryId, cityId, index.element, model, countryName, cityName,
                progress.element, total, type
            )
        }
    }
}
