/*
 * Untyped callback, which UploadAWSFile calls with an AwsCdnModel, an uploaded file name, or null.
 */
package app.wm.chinatravel.netutils

interface AWSResponseListener {
    fun onResponse(data: Any?)
}
