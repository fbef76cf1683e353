/*
 * Callback passing five selection lists together: cities, tags, friends, followers and hashtags.
 */
package app.wm.chinatravel.listeners

interface FilterListener {
    fun sendData(cityList:ArrayList<Int>,tagList:ArrayList<Int>,friendsList:ArrayList<Long>,followerList:ArrayList<Long>,hashTagList:ArrayList<String>)
}
