/*
 * Chains two asynchronous steps to send a file. When the first response brings an AwsCdnModel, the
 * activity's file is uploaded with it. The String from the upload is then sent as a message with
 * type 1. The progress dialog is hidden after the upload returns, or at once if the first response
 * is null.
 */
package app.wm.chinatravel.activities

import android.app.Dialog

import app.wm.chinatravel.modal.AwsCdnModel
import app.wm.chinatravel.netutils.AWSResponseListener
import app.wm.chinatravel.netutils.UploadAWSFile
import app.wm.chinatravel.utils.AppUtils

class SetFileToUploadListener(val activity: GroupChatActivity, val dialog: Dialog) :
    AWSResponseListener {
    override fun onResponse(data: Any?) {
        if (data != null)
            UploadAWSFile.uploadFile(
                activity.currActivity,
                activity.file!!,
                0,
                data as AwsCdnModel,
                object : AWSResponseListener{
                    override fun onResponse(data: Any?) {
                        // The dialog is hidden whether or not the upload returned data.
                        AppUtils.hideProgress(dialog)
                        if (data != null) {
                            activity.sendNewMessage("", data as String, 1, null)
                        }
                    }
                }
            )
        else
            AppUtils.hideProgress(dialog)
    }
}
