/*
 * Captures ArrayList<News> as a runtime type for Gson list deserialization.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.News

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class NewsListTypeToken : TypeToken<ArrayList<News>>()
