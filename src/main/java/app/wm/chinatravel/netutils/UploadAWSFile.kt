/*
 * Uploads a local file to S3 in two steps: getAwsCdnDetails fetches the storage settings as an
 * AwsCdnModel, and the caller passes that model with the file to uploadFile. Both steps answer
 * only through AWSResponseListener, with the model, the stored file name, or null on failure.
 */
package app.wm.chinatravel.netutils

import android.app.Activity

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.AwsCdnModel
import app.wm.chinatravel.utils.MyAppSession

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.amazonaws.services.s3.model.CannedAccessControlList

import com.google.gson.Gson

import org.json.JSONObject

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import retrofit2.Call

object UploadAWSFile {

    const val AWS_IMAGE_PATH = "uploads/images/"
    const val AWS_VIDEO_PATH = "uploads/videos/"

    /**
     * Requests the storage settings for the current locale. The listener is called once, with the
     * model, or with null when the response is null or cannot be parsed.
     */
    fun getAwsCdnDetails(currActivity: Activity, awsResponseListener: AWSResponseListener) {

        val apiService: Call<String> = APIClient.getClientV2().getAwsCdnDetails(MyAppSession.locale)
        APIClient.getResponse(apiService, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(data: String?) {

                if (data != null) {

                    try {
                        // Only the inner data object is mapped to AwsCdnModel. When that key is
                        // absent, the listener still gets null, either from Gson or through the
                        // catch below.
                        val commonDataObject =
                            JSONObject(data.toString()).optJSONObject("data")
                        val awsCdnModel: AwsCdnModel? = Gson().fromJson(
                            commonDataObject.toString(),
                            AwsCdnModel::class.java
                        )
                        awsResponseListener.onResponse(awsCdnModel)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        awsResponseListener.onResponse(null)
                    }

                } else {
                    awsResponseListener.onResponse(null)
                }
            }
        })
    }

    /**
     * Needs the model from getAwsCdnDetails. fileType 0 stores the file under the image folder,
     * and any other value uses the video folder. The method returns at once, and the result
     * arrives later through the listener.
     */
    fun uploadFile(
        currActivity: Activity,
        file: File,
        fileType: Int,
        model: AwsCdnModel,
        awsResponseListener: AWSResponseListener
    ) {
        // Builds a new client on each call from the key pair and region in the model, pointed at
        // the s3_endpoint string resource.
        val mCredentials =
            BasicAWSCredentials(model.AWS_ACCESS_KEY_ID, model.AWS_SECRET_ACCESS_KEY)
        val awsClient = AmazonS3Client(mCredentials)
        awsClient.setRegion(Region.getRegion(model.AWS_DEFAULT_REGION))
        awsClient.setEndpoint(currActivity.getString(R.string.s3_endpoint))
        awsClient.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())

        // Uses 17 digits from the year down to milliseconds, so names from one device differ
        // unless two uploads start in the same millisecond.
        val time = SimpleDateFormat("yyyyMMddHHmmssSSS").format(Date())
        // Keeps the dot and only the last part. For example, photo.jpg gives .jpg, archive.tar.gz
        // gives .gz, and a name with no dot gives an empty extension.
        val mExtension: String? = if (file.name != null && file.name.lastIndexOf(".") >= 0) {
            file.name.substring(file.name.lastIndexOf("."), file.name.length)
        } else if (file.name != null) {
            ""
        } else {
            null
        }

        // For photo.jpg with fileType 0, the key is uploads/images/ plus the device id, timestamp
        // and .jpg.
        val mAwsImageName: String = MyAppSession.deviceId + time + mExtension
        val mAWSKey: String = if (fileType == 0) {
            AWS_IMAGE_PATH + mAwsImageName
        } else {
            AWS_VIDEO_PATH + mAwsImageName
        }

        val transferUtility = TransferUtility(awsClient, currActivity)
        val awsUploadTransferObserver: TransferObserver = transferUtility.upload(
            model.AWS_BUCKET,
            mAWSKey,
            file,
            CannedAccessControlList.PublicRead
        )
        // The listener reports mAwsImageName without its folder prefix, not the full key.
        transferObserverListener(awsUploadTransferObserver, mAwsImageName, awsResponseListener)
    }

    private fun transferObserverListener(
        transferObserver: TransferObserver,
        awsImageName: String,
        awsResponseListener: AWSResponseListener
    ) {

        transferObserver.setTransferListener(object : TransferListener {
            // Shared by onStateChanged and onError, so a failure seen by both reaches the listener
            // only once.
            private var failureReported = false

            override fun onStateChanged(id: Int, state: TransferState) {

                if (state == TransferState.COMPLETED) {
                    awsResponseListener.onResponse(awsImageName)
                } else if (state == TransferState.FAILED && !failureReported) {
                    failureReported = true
                    awsResponseListener.onResponse(null)
                }
            }

            override fun onProgressChanged(
                id: Int,
                bytesCurrent: Long,
                bytesTotal: Long
            ) {
                val percentage: Long = if (bytesTotal > 0) bytesCurrent * 100 / bytesTotal else 0
            }

            override fun onError(id: Int, ex: Exception) {
                // The exception is only printed, and the listener gets a plain null, the same as
                // for a FAILED state.
                if (!failureReported) awsResponseListener.onResponse(null)
                failureReported = true
                ex.printStackTrace()
            }
        })
    }
}
