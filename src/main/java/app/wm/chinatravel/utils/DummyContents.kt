/*
 * Builds fixed in-memory lists for screens to show: four service tags whose names come from the
 * activity's string resources, and two app languages with hard-coded code, name and country. Both
 * are reached through the companion object, and each call or property read creates a fresh list,
 * so a caller can change what it gets without affecting later reads.
 */
package app.wm.chinatravel.utils

import android.app.Activity
import app.wm.chinatravel.R
import app.wm.chinatravel.modal.AppLanguage
import app.wm.chinatravel.modal.TagsModel

class DummyContents {


    companion object {

        /**
         * Needs an Activity because each name is resolved with getString, so the text follows that
         * activity's resources and locale. The returned order is Info, airport, trains, buses, set
         * by the add calls below.
         */
        fun cityModells(curr_activity: Activity): ArrayList<TagsModel> {
            val serviceList = ArrayList<TagsModel>()

            val username = TagsModel()
            username.service_name= curr_activity.getString(R.string.Info)

            val rating = TagsModel()
            rating.service_name = curr_activity.getString(R.string.airport)

            val tagsline = TagsModel()
            tagsline.service_name = curr_activity.getString(R.string.trains)

            val category = TagsModel()
            category.service_name = curr_activity.getString(R.string.buses)

            serviceList.add((username))
            serviceList.add((rating))
            serviceList.add((tagsline))
            serviceList.add((category))

            return  serviceList
        }


        /**
         * A getter with no backing field, so every read builds two new AppLanguage objects;
         * English is index 0 and Arabic index 1.
         */
        val appLanguages: ArrayList<AppLanguage>
            get() {
                val seriesList = ArrayList<AppLanguage>()

                val nature = AppLanguage()
                nature.language_code = "en"
                nature.language_name = "English"
                nature.language_country = "United States"


                val food = AppLanguage()
                food.language_code = "ar"
                food.language_name = "عربى"
                food.language_country = "UAE"

                seriesList.add(nature)
                seriesList.add(food)

                return seriesList

            }
    }

}
