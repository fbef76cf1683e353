/*
 * Supplies Country items to a spinner-style ArrayAdapter and shows each dial code with a "+"
 * prefix. The closed view and the dropdown rows use different layouts and text views. data is
 * declared as a list of any type, but every element is cast to Country when shown, so a
 * non-Country element throws ClassCastException. Each call inflates a new row; convertView is
 * never reused.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.Country
import app.wm.chinatravel.utils.AppUtils

/**
 * The same list object is handed to ArrayAdapter, so its count and positions match data.
 */
class DialCodeAdapter(internal val activity: Activity, internal var textViewResourceId: Int, internal var data: ArrayList<*>) :
    ArrayAdapter<Any>(activity,textViewResourceId,data as List<Any>)
{
    /**
     * The inflater is fetched once from the activity and reused for every row.
     */
    private val inflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = inflater.inflate(R.layout.row_dial_code_dropdown, parent, false)
        var country = data.get(position) as Country

        val tvDialCode = view.findViewById<View>(R.id.tvDialCode) as TextView
        tvDialCode.setText("")
        // The row must contain the flag image view, although it is not filled here
        val imageView = view.findViewById<View>(2131362138) as ImageView
        // The "+" prefix and the dial code are passed separately. For a dial code of 86 the
        // arguments are "+" and "86".
        AppUtils.setTexts(tvDialCode,"+","${country.dialCode}")
        return view
    }

    /**
     * This builds the closed (selected) view, using row_dial_code and its textview rather than the
     * dropdown layout.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = inflater.inflate(R.layout.row_dial_code, parent, false)
        var country = data.get(position) as Country
        val textView = view.findViewById<View>(R.id.textview) as TextView
        // The row must contain the flag image view, although it is not filled here
        val imageView = view.findViewById<View>(2131362138) as ImageView
        AppUtils.setTexts(textView,"+","${country.dialCode}")
        return view
    }
}
