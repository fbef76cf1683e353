/*
 * Callback handing the list of selected city ids to its implementer.
 */
package app.wm.chinatravel.listeners

interface CityListener {
    fun selectedCity(cityId:ArrayList<Int>)
}
