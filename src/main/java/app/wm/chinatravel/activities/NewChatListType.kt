package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.NewChat
import com.google.gson.reflect.TypeToken

/**
 * Subclassing TypeToken captures ArrayList<NewChat>, so Gson can read the element type that
 * erasure would otherwise drop.
 */
class NewChatListType : TypeToken<ArrayList<NewChat>>()
