/*
 * Converts date and time strings between the server's patterns and display patterns, shows and
 * hides a blocking spinner dialog, fills and reads text views with a fallback for missing values,
 * loads images through Picasso, and checks network state. The helpers live in the companion object
 * and share its SimpleDateFormat instances. Each conversion parses with one pattern and formats
 * with another, and hands back the input unchanged when parsing fails. A dialog returned by
 * showProgressDailog is meant to be passed back to hideProgressDialog. getUTCTime briefly moves
 * serverDateTimeFormat to UTC, so every other user of that formatter relies on it restoring the
 * default zone.
 */
package app.wm.chinatravel.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import app.wm.chinatravel.R

import com.squareup.picasso.Picasso

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class SUtil {


    /**
     * Precondition: some view in the activity must have focus, because currentFocus!! throws when
     * nothing is focused.
     */
    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
    }

    companion object {

        /**
         * This formatter is shared and mutable. getUTCTime changes its time zone and must set it
         * back before returning.
         */
        var serverDateTimeFormat = SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH)
        var chatDateTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)

        var serverDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        var serverTimeFormat = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
        var displayDateformat = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
        var displayDateTimeformat = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH)
        var displayTimeformat = SimpleDateFormat("hh:mm a", Locale.ENGLISH)


        /**
         * The return inside finally wins in every case, so a parse failure only prints the trace
         * and returns dateStr as it came in. The same holds for the converters below. On success,
         * year-month-day becomes day-month-year, with the fields reordered and kept zero-padded.
         */
        fun getDateFromServerDate(dateStr: String): String {
            var displayDate = dateStr
            try {
                val tempDate = serverDateFormat.parse(dateStr)
                displayDate = displayDateformat.format(tempDate)
            } catch (exp: Exception) {
                exp.printStackTrace()
            } finally {
                return displayDate
            }
        }

        fun getDateTimeFromServerDateTime(dateStr: String): String {
            var displayDate = dateStr
            try {
                val tempDate = serverDateTimeFormat.parse(dateStr)
                displayDate = displayDateTimeformat.format(tempDate)
            } catch (exp: Exception) {
                exp.printStackTrace()
            } finally {
                return displayDate
            }
        }

        /**
         * Only the clock part of a server date-time is kept. For example, a value ending in
         * 14:30:00 gives "02:30 PM".
         */
        fun getTimeFromServerDateTime(dateStr: String): String {
            var displayDate = dateStr
            try {
                val tempDate = serverDateTimeFormat.parse(dateStr)
                displayDate = displayTimeformat.format(tempDate)
            } catch (exp: Exception) {
                exp.printStackTrace()
            } finally {
                return displayDate
            }
        }

        fun getDateFromServerDateTime(dateStr: String): String {
            var displayDate = dateStr
            try {
                val tempDate = serverDateTimeFormat.parse(dateStr)
                displayDate = displayDateformat.format(tempDate)
            } catch (exp: Exception) {
                exp.printStackTrace()
            } finally {
                return displayDate
            }
        }

        /**
         * This turns 24-hour server time into 12-hour display time, for example "09:05:00" gives
         * "09:05 AM". getServerTimeFromDisplayTime below does the reverse, so "09:05 PM" gives
         * "21:05:00".
         */
        fun getTimeFromServerTime(timeStr: String): String {
            var displayDate = timeStr
            try {
                val tempDate = serverTimeFormat.parse(timeStr)
                displayDate = displayTimeformat.format(tempDate)
            } catch (exp: Exception) {
                exp.printStackTrace()
            } finally {
                return displayDate
            }
        }

        fun getServerTimeFromDisplayTime(timeStr: String): String {
            var displayDate = timeStr
            try {
                val tempDate = displayTimeformat.parse(timeStr)
                displayDate = serverTimeFormat.format(tempDate)
            } catch (exp: Exception) {
                exp.printStackTrace()
            } finally {
                return displayDate
            }
        }

        /**
         * The input is read as a UTC instant and shown in the zone displayDateTimeformat holds,
         * which is the device default unless someone changed it. For example, 10:00:00 UTC on a
         * device at UTC+5:30 displays as 03:30 PM on the same day.
         */
        fun getUTCTime(timeStr: String): String {
            var displayDate = timeStr
            // The zone is switched before parsing so the text is taken as UTC rather than local
            // time.
            serverDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"))
            try {
                val referenceDate = serverDateTimeFormat.parse(timeStr)
                // The zone is restored right after a successful parse, so later callers of this
                // shared formatter read local time again.
                serverDateTimeFormat.setTimeZone(TimeZone.getDefault())
                val localTime = serverDateTimeFormat.format(referenceDate)

                val myDate = referenceDate
                displayDate = displayDateTimeformat.format(myDate)

            } catch (e: ParseException) {
                e.printStackTrace()
                // the shared format must not stay on UTC after a failed parse
                serverDateTimeFormat.setTimeZone(TimeZone.getDefault())
            }
            return displayDate
        }




        /**
         * The dialog is not cancelable, so it stays up until hideProgressDialog dismisses it. The
         * method returns null only if the constructor throws. If show() fails instead, the dialog
         * is still returned but is not on screen.
         */
        fun showProgressDailog(curr_activity: Context, message: String): ProgressDialog? {

            var mProgressDialog: ProgressDialog? = null
            try {
                mProgressDialog = ProgressDialog(curr_activity)
                mProgressDialog.setMessage(message)
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                mProgressDialog.show()
                mProgressDialog.setCancelable(false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return mProgressDialog
        }

        /**
         * This works like the overload above, with the message taken from R.string.loading.
         */
        fun showProgressDailog(curr_activity: Context): ProgressDialog? {


            var mProgressDialog: ProgressDialog? = null
            try {
                mProgressDialog = ProgressDialog(curr_activity)
                mProgressDialog.setMessage(curr_activity.getString(R.string.loading))
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                mProgressDialog.show()
                mProgressDialog.setCancelable(false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return mProgressDialog
        }

        /**
         * Null, already dismissed, or failing dialogs are all tolerated. dismiss runs only while
         * the dialog is showing, and any exception is printed and swallowed.
         */
        fun hideProgressDialog(mProgressDialog: ProgressDialog?) {
            try {
                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * A literal "null" string in any letter case counts as missing, just like a real null. For
         * example, "NULL" shows "N/A".
         */
        fun setText(textView: TextView, text: String?) {
            if (text != null && !text.equals("null", ignoreCase = true)) {
                textView.text = text
            } else {
                textView.text = "N/A"
            }

        }

        fun setText(textView: TextView, text: String?, defaultText: String) {
            if (text != null && !text.equals("null", ignoreCase = true)) {
                textView.text = text
            } else {
                textView.text = defaultText
            }

        }

        /**
         * For editable fields, a missing value clears the field instead of showing a placeholder.
         */
        fun setText(textView: EditText, text: String?) {
            if (text != null && !text.equals("null", ignoreCase = true)) {
                textView.setText(text)
            } else {
                textView.setText("")
            }

        }


        fun setText(textView: EditText, text: String?, defaultText: String) {
            if (text != null && !text.equals("null", ignoreCase = true)) {
                textView.setText(text)
            } else {
                textView.setText(defaultText)
            }

        }

        /**
         * The number is shown through toString, so 3.0 appears as "3.0" and 2.5 as "2.5". A null
         * value empties the field.
         */
        fun setText(textView: EditText, text: Double?) {
            if (text != null) {
                textView.setText(text.toString())
            } else {
                textView.setText("")
            }

        }

        /**
         * Characters with a code at or below the space character are stripped from both ends. A
         * null view gives "".
         */
        fun getText(textView: TextView?): String {
            if (textView != null) {
                var string = textView.text.toString()
                // strip leading and trailing whitespace and control characters
                string = string.trim { it <= ' ' }
                return string
            } else {
                return ""
            }
        }

        /**
         * Both null and the text "null" in any case become "". Every other value, including blank
         * text, is returned untouched.
         */
        fun checkNull(textValue: String?): String {
            if (textValue != null) {
                if (textValue.equals("null", ignoreCase = true)) {
                    return ""
                } else {
                    return textValue
                }
            } else {
                return ""
            }
        }

        fun getText(textView: EditText?): String {
            if (textView != null) {
                var string = textView.text.toString()
                // strip leading and trailing whitespace and control characters
                string = string.trim { it <= ' ' }
                return string
            } else {
                return ""
            }
        }

        /**
         * A null url throws at the !! in the log line before anything loads. An empty url loads
         * the default drawable. A non-empty url shows that drawable as a placeholder while
         * loading. resize takes the width first, which is the reverse of this method's parameter
         * order.
         */
        fun loadImage(curr_context: Context, url: String?, imageView: ImageView, targetHeight: Int, targetWidth: Int) {
            run {
                println("IMAGE URL IS= ${url!!}")

                if (url.length != 0) {
                    Picasso.get().load(url).resize(targetWidth, targetHeight).centerCrop()
                        .placeholder(R.drawable.default_listing).into(imageView)
                } else {
                    Picasso.get().load(R.drawable.default_listing).resize(targetWidth, targetHeight).centerCrop().into(imageView)
                }

            }
        }


        /**
         * This works like the loadImage above, but the caller chooses the placeholder and fallback
         * drawable.
         */
        fun loadImage(curr_context: Context, url: String?, imageView: ImageView, default: Int, targetHeight: Int, targetWidth: Int) {
            run {
                println("IMAGE URL IS= ${url!!}")

                if (url.length != 0) {
                    Picasso.get().load(url).resize(targetWidth, targetHeight).centerCrop()
                        .placeholder(default).into(imageView)
                } else {
                    Picasso.get().load(default).resize(targetWidth, targetHeight).centerCrop().into(imageView)
                }

            }
        }

        /**
         * A remote image is scaled with centerInside so all of it fits the target size. The
         * fallback drawable for an empty url is still center-cropped.
         */
        fun loadImageInside(curr_context: Context, url: String?, imageView: ImageView, default: Int, targetHeight: Int, targetWidth: Int) {
            run {
                println("IMAGE URL IS= ${url!!}")

                if (url.length != 0) {
                    Picasso.get().load(url).resize(targetWidth, targetHeight).centerInside()
                        .placeholder(default).into(imageView)
                } else {
                    Picasso.get().load(default).resize(targetWidth, targetHeight).centerCrop().into(imageView)
                }

            }
        }

        /**
         * Network types 0 and 1 are checked. The method returns true when either is connected or
         * connecting. A type with no info yields a null state, which matches no comparison, so
         * that type counts as offline.
         */
        fun isInternetOn(activity: Activity): Boolean {

            // get Connectivity Manager object to check connection
            val connec = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // Check for network connections
            return if (connec.getNetworkInfo(0)?.state == NetworkInfo.State.CONNECTED || connec.getNetworkInfo(0)?.state == NetworkInfo.State.CONNECTING || connec.getNetworkInfo(1)?.state == NetworkInfo.State.CONNECTING || connec.getNetworkInfo(1)?.state == NetworkInfo.State.CONNECTED) {
                true
            } else if (connec.getNetworkInfo(0)?.state == NetworkInfo.State.DISCONNECTED || connec.getNetworkInfo(1)?.state == NetworkInfo.State.DISCONNECTED) {
                false
            } else
                false
        }

    }
}
