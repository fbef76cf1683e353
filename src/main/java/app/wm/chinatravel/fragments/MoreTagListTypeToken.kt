/*
 * Carries the ArrayList<TagsModel> type so Gson can parse a further page of tags.
 */
package app.wm.chinatravel.fragments

import app.wm.chinatravel.modal.TagsModel

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

internal class MoreTagListTypeToken : TypeToken<ArrayList<TagsModel>>()
