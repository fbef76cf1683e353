/*
 * Shows a paged list of companies of the type given in the "type" extra, with a title chosen from
 * that type. Page 1 is loaded on create, and the scroll listener asks for the next page only while
 * no request is running and currentPage is below the server's lastPage. currentPage, lastPage and
 * isLoading are shared by the response callback and the scroll listener. A result for
 * REQUEST_CODE_RATING replaces one company in the list in place.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.CompanyAdapter
import app.wm.chinatravel.modal.Company
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.AppConstant
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_company.*

import org.json.JSONObject

class CompanyActivity : LocalizeActivity(), View.OnClickListener {

    private var currActivity: Activity = this
    private var type = ""
    private lateinit var companyAdapter: CompanyAdapter
    private var arrCompany: ArrayList<Company> = ArrayList()
    private var position = 0
    private var company: Company? = null
    /**
     * Page numbers are taken from the server's response, not from the scroll listener's own
     * counter.
     */
    private var currentPage = 1
    private var lastPage = 1
    private var isLoading = false

    companion object {
        const val REQUEST_CODE_RATING = 102

        fun open(currActivity: Activity, type: String) {
            currActivity.startActivity(Intent(currActivity, CompanyActivity::class.java)
                    .apply {
                        putExtra("type", type)
                    })

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company)
        setListener()
        // getExtra must run before setTitle and callCompanyList, which read type, and initRecycler
        // must run before the first response uses companyAdapter.
        getExtra()
        setTitle()
        initRecycler()
        callCompanyList(1)
    }

    private fun setTitle() {
        // A type that matches none of the four constants leaves the title unchanged.
        if (type == AppConstant.COMPANY_TYPE_CUSTOM_CLEARANCE) {
            tvCompanyName.text = getString(R.string.custom_clearance_company)
        } else if (type == AppConstant.COMPANY_TYPE_SHIPPING_COMPANY) {
            tvCompanyName.text = getString(R.string.shipping_company)
        } else if (type == AppConstant.COMPANY_TYPE_CHINESE_COMPANY) {
            tvCompanyName.text = getString(R.string.chinese_company)
        } else if (type == AppConstant.COMPANY_TYPE_TOURIST_OFFICE) {
            tvCompanyName.text = getString(R.string.tourist_office_company)
        }
    }

    private fun getExtra() {
        type = intent.getStringExtra("type")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_RATING && resultCode == Activity.RESULT_OK) {
            data?.let {
                company = it.getSerializableExtra("company") as Company
                // If the position extra is missing, the last stored position is reused.
                position = it.getIntExtra("position", position)
                arrCompany[position] = company!!
                companyAdapter.notifyDataSetChanged()
            }

        }


    }

    private fun callCompanyList(page: Int) {
        val call = APIClient.getClientV3().getCompanyList(MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), type, page)
        // Marks a request as running so onLoadMore won't start a second one.
        isLoading = true


        // When getResponse returns false, isLoading is cleared at once so later scrolls can still
        // load.
        if (!APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                isLoading = false
                if (response != null) {

                    val jsonObject = JSONObject(response)
                    val message = jsonObject.getString("message")
                    val dataJsonObject = jsonObject.getJSONObject("data")
                    val aCurrentPage = dataJsonObject.getString("current_page")
                    currentPage = aCurrentPage.toInt()
                    // A missing last_page defaults to the current page, which ends paging.
                    // Example: current_page "2" with no last_page gives lastPage 2, and 2 < 2
                    // fails in onLoadMore.
                    lastPage = dataJsonObject.optInt("last_page", currentPage)
                    val jsonArray = dataJsonObject.getJSONArray("data")

                    // Page 1 replaces the list and later pages are appended. An empty first page
                    // shows the placeholder instead.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        recycler.visibility = View.VISIBLE
                        ll_empty.visibility = View.GONE
                        val type = object : TypeToken<ArrayList<Company?>?>() {}.type
                        if (currentPage == 1) arrCompany.clear()
                        arrCompany.addAll(Gson().fromJson(jsonArray.toString(), type))
                        companyAdapter.notifyDataSetChanged()

                    } else if (currentPage == 1) {
                        recycler.visibility = View.GONE
                        ll_empty.visibility = View.VISIBLE
                        tvNomsg.text = getString(R.string.no_companies_found)
                        ivNoImage.setImageResource(R.drawable.no_company_found)
                    }
                }
            }
        }
        )) isLoading = false
    }


    private fun initRecycler() {
        val layoutManager = LinearLayoutManager(currActivity)
        recycler.setLayoutManager(layoutManager)
        companyAdapter = CompanyAdapter(currActivity, arrCompany)
        recycler.setAdapter(companyAdapter)
        recycler.addOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // Ignores the listener's page argument. Example: currentPage 1, lastPage 3 and not
                // loading requests page 2.
                if (!isLoading && currentPage < lastPage) callCompanyList(currentPage + 1)
            }
        })

    }

    private fun setListener() {
        ivBtnBack.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.ivBtnBack -> onBackPressed()
        }
    }

}
