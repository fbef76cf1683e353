/*
 * Captures the generic type ArrayList<News> so Gson can deserialize a list of news.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.News

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class NewsListsTypeToken : TypeToken<ArrayList<News>>()
