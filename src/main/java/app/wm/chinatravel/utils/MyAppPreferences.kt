/*
 * Keeps app settings and cached server data in one private SharedPreferences file, named after the
 * app_name string, behind a process-wide singleton. getInstance must run first with a non-null
 * context, because it creates the preferences and the single shared editor that every other method
 * dereferences with !!. Objects and lists are stored as Gson JSON strings under fixed keys, and
 * their getters turn an empty or missing string into null. Each save or clear commits before it
 * returns.
 */
package app.wm.chinatravel.utils

import android.content.Context
import android.content.SharedPreferences

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.Country
import app.wm.chinatravel.modal.DlilUser
import app.wm.chinatravel.modal.Feed
import app.wm.chinatravel.modal.FeedActions
import app.wm.chinatravel.modal.Filter
import app.wm.chinatravel.modal.User

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The private constructor means instances come only from getInstance.
 */
class MyAppPreferences private constructor() {
    companion object {
        private var mInstance: MyAppPreferences? = null
        private var mPreferences: SharedPreferences? = null
        private var mEditor: SharedPreferences.Editor? = null

        /**
         * Creates the instance and the preferences separately. Once mPreferences is set, later
         * calls ignore their context, so the file picked on the first successful call stays for
         * the life of the process. A null context on that first call leaves mPreferences null, and
         * the edit step then throws.
         */
        fun getInstance(context: Context?): MyAppPreferences {
            mInstance ?: let {
                mInstance = MyAppPreferences()
            }
            mPreferences ?: let {
                mPreferences = context?.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                mEditor = mPreferences!!.edit()
            }
            return mInstance as MyAppPreferences
        }
    }

    /**
     * All the typed saves share one editor and call commit, which writes synchronously on the
     * calling thread.
     */
    fun saveInPreference(key: String, value: String) {
        mEditor!!.putString(key, value)
        mEditor!!.commit()
    }

    fun saveInPreference(key: String, value: Boolean) {
        mEditor!!.putBoolean(key, value)
        mEditor!!.commit()
    }

    fun saveInPreference(key: String, value: Int) {
        mEditor!!.putInt(key, value)
        mEditor!!.commit()
    }

    /**
     * A missing key gives the empty string, so the !! holds. A caller cannot tell a stored "" from
     * an absent key.
     */
    fun getFromPreference(key: String): String {
        val prefValue = mPreferences!!.getString(key, "")
        return prefValue!!
    }

    /**
     * The defaults false here and 0 below are indistinguishable from stored false and stored 0.
     */
    fun getBooleanFromPreference(key: String): Boolean {
        val valueToReturn = mPreferences!!.getBoolean(key, false)
        return valueToReturn
    }

    fun getIntFromPreference(key: String): Int {
        val valueToReturn = mPreferences!!.getInt(key, 0)
        return valueToReturn
    }

    /**
     * A null user is written as the JSON text null, and getUserDetails parses that back to null.
     */
    fun saveUserDetails(user: User?) {
        mEditor!!.putString("jsonUserDetails", Gson().toJson(user))
        mEditor!!.commit()
    }

    fun getUserDetails(): User? {
        val jsonUserDetail = mPreferences!!.getString("jsonUserDetails", "")
        if (jsonUserDetail != null && !jsonUserDetail.isEmpty()) {
            return Gson().fromJson(jsonUserDetail, User::class.java)
        }
        return null
    }

    /**
     * Writes an empty string instead of removing the key. getUserDetails treats empty as absent
     * and returns null.
     */
    fun clearUserDetails() {
        mEditor!!.putString("jsonUserDetails", "")
        mEditor!!.commit()
    }

    /**
     * Uses the same jsonUserDetails key as saveUserDetails, so this save replaces any stored User.
     * Each getter parses whatever JSON is there into its own type.
     */
    fun saveDlilUserDetails(user: DlilUser?) {
        mEditor!!.putString("jsonUserDetails", Gson().toJson(user))
        mEditor!!.commit()
    }

    fun getDlilUserDetails(): DlilUser? {
        val jsonUserDetail = mPreferences!!.getString("jsonUserDetails", "")
        if (jsonUserDetail != null && !jsonUserDetail.isEmpty()) {
            return Gson().fromJson(jsonUserDetail, DlilUser::class.java)
        }
        return null
    }

    /**
     * Clears the same key as clearUserDetails, so it removes a stored User too.
     */
    fun clearDlilUserDetails() {
        mEditor!!.putString("jsonUserDetails", "")
        mEditor!!.commit()
    }

    fun setFirstTimeLaunch(isFirstTime: Boolean) {
        mEditor!!.putBoolean("isFirstTimeLaunch", isFirstTime)
        mEditor!!.commit()
    }

    /**
     * Defaults to true, so a fresh install reads as a first launch until setFirstTimeLaunch(false)
     * is committed.
     */
    fun isFirstTimeLaunch(): Boolean {
        return mPreferences!!.getBoolean("isFirstTimeLaunch", true)
    }

    /**
     * Returns true only when the shared user key holds JSON that parses to a non-null User. After
     * clearUserDetails the value is empty, which gives false. After saveUserDetails(null) the
     * value is the text null, which parses to null and also gives false.
     */
    fun isAutoLogin(): Boolean {
        val jsonUserDetail = mPreferences!!.getString("jsonUserDetails", "")
        if (jsonUserDetail != null && !jsonUserDetail.isEmpty()) {
            val user = Gson().fromJson(jsonUserDetail, User::class.java)
            if (user != null) {
                return true
            }
        }
        return false
    }

    fun saveCountries(list: ArrayList<Country>) {
        mEditor!!.putString("jsonCountry", Gson().toJson(list))
        mEditor!!.commit()
    }

    fun getCountries(): ArrayList<Country>? {
        var countries: ArrayList<Country>? = null
        val jsonCountry = mPreferences!!.getString("jsonCountry", "")
        if (jsonCountry != null && !jsonCountry.isEmpty()) {
            // The TypeToken keeps the element type, so Gson builds Country objects rather than
            // generic maps.
            val itemType = object : TypeToken<ArrayList<Country>>() {}.type
            countries = Gson().fromJson(jsonCountry, itemType)
        }
        return countries
    }

    /**
     * Stores the response text exactly as given, without going through Gson.
     */
    fun saveCities(response: String) {
        mEditor!!.putString("jsonCity", response)
        mEditor!!.commit()
    }

    /**
     * Unlike the object getters, this returns the raw string, so a missing or cleared entry comes
     * back as "" rather than null.
     */
    fun getCities(): String? {
        val jsonCity = mPreferences!!.getString("jsonCity", "")
        return jsonCity
    }

    fun clearCities() {
        mEditor!!.putString("jsonCity", "")
        mEditor!!.commit()
    }

    fun saveFeeds(list: ArrayList<Feed>) {
        mEditor!!.putString("jsonFeed", Gson().toJson(list))
        mEditor!!.commit()
    }

    fun getFeeds(): ArrayList<Feed>? {
        var feeds: ArrayList<Feed>? = null
        val jsonFeed = mPreferences!!.getString("jsonFeed", "")
        if (jsonFeed != null && !jsonFeed.isEmpty()) {
            val itemType = object : TypeToken<ArrayList<Feed>>() {}.type
            feeds = Gson().fromJson(jsonFeed, itemType)
        }
        return feeds
    }

    fun clearFeeds() {
        mEditor!!.putString("jsonFeed", "")
        mEditor!!.commit()
    }

    fun saveFeedActions(model: FeedActions) {
        mEditor!!.putString("jsonFeedActions", Gson().toJson(model))
        mEditor!!.commit()
    }

    fun getFeedActions(): FeedActions? {
        val jsonFeedActions = mPreferences!!.getString("jsonFeedActions", "")
        if (jsonFeedActions != null && !jsonFeedActions.isEmpty()) {
            return Gson().fromJson(jsonFeedActions, FeedActions::class.java)
        }
        return null
    }

    fun clearFeedActions() {
        mEditor!!.putString("jsonFeedActions", "")
        mEditor!!.commit()
    }

    fun saveFriendIds(list: ArrayList<Long>?) {
        mEditor!!.putString("jsonFriends", Gson().toJson(list))
        mEditor!!.commit()
    }

    fun getFriendIds(): ArrayList<Long>? {
        var feeds: ArrayList<Long>? = null
        val jsonFriends = mPreferences!!.getString("jsonFriends", "")
        if (jsonFriends != null && !jsonFriends.isEmpty()) {
            // The Long type token makes Gson produce Long elements. Without it, JSON numbers in a
            // raw list would come back as Double.
            val itemType = object : TypeToken<ArrayList<Long>>() {}.type
            feeds = Gson().fromJson(jsonFriends, itemType)
        }
        return feeds
    }

    fun clearFriendIds() {
        mEditor!!.putString("jsonFriends", "")
        mEditor!!.commit()
    }

    fun clearHashTag() {
        mEditor!!.putString("hashTag", "")
        mEditor!!.commit()
    }

    /**
     * After clearHashTag writes "", getHashTag returns null.
     */
    fun saveHashTag(list: ArrayList<Filter>?) {
        mEditor!!.putString("hashTag", Gson().toJson(list))
        mEditor!!.commit()
    }

    fun getHashTag(): ArrayList<Filter>? {
        var feeds: ArrayList<Filter>? = null
        val jsonFriends = mPreferences!!.getString("hashTag", "")
        if (jsonFriends != null && !jsonFriends.isEmpty()) {
            val itemType = object : TypeToken<ArrayList<Filter>>() {}.type
            feeds = Gson().fromJson(jsonFriends, itemType)
        }
        return feeds
    }

    // Property forms of the getters above, as most callers read them.
    @get:JvmName("userDetailsValue") val userDetails: User? get() = getUserDetails()
    /**
     * The explicit JVM names keep each getter apart from the function of the same name. For
     * example, the isAutoLogin property and isAutoLogin() would otherwise both compile to
     * isAutoLogin(). Every read re-parses the stored JSON, and nothing is cached.
     */
    @get:JvmName("isAutoLoginValue") val isAutoLogin: Boolean get() = isAutoLogin()
    @get:JvmName("countriesValue") val countries: ArrayList<Country>? get() = getCountries()
    @get:JvmName("citiesValue") val cities: String? get() = getCities()
    @get:JvmName("feedsValue") val feeds: ArrayList<Feed>? get() = getFeeds()
    @get:JvmName("feedActionsValue") val feedActions: FeedActions? get() = getFeedActions()
    @get:JvmName("friendIdsValue") val friendIds: ArrayList<Long>? get() = getFriendIds()
    @get:JvmName("hashTagValue") val hashTag: ArrayList<Filter>? get() = getHashTag()
}
