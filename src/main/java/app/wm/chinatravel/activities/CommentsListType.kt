/*
 * Captures the ArrayList<Comments> type so Gson can deserialize comment lists.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Comments
import com.google.gson.reflect.TypeToken

class CommentsListType : TypeToken<ArrayList<Comments>>() {}
