/*
 * Adapts a list of search categories to a RecyclerView with one row_search_result row per
 * category, and leaves all binding to the SearchActivity it was given. The holder keeps no view
 * references, so populateSearchListData has to find its views in itemView. The row count follows
 * categoryList, which the adapter keeps by reference, so changes to that list show after a notify
 * call.
 */
package app.wm.chinatravel.DataAdapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.SearchActivity
import app.wm.chinatravel.modal.SearchCategory

/**
 * One section per search category; SearchActivity fills each section's heading, "view all" link
 * and inner list in populateSearchListData.
 */
class SearchResultDataAdapter(private val activity: SearchActivity, private val categoryList: ArrayList<SearchCategory>) :
    RecyclerView.Adapter<SearchResultDataAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder =
        MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_search_result, parent, false))

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        activity.populateSearchListData(holder, categoryList[position])
    }

    override fun getItemCount(): Int = categoryList.size

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
