/*
 * Callback that receives the raw response body as a string, which may be null.
 */
package app.wm.chinatravel.netutils

interface RetrofitResponse {
    fun onResponse(data: String?)
}
