/*
 * Reads a participants-added event and raises the model's totalParticipants by the number of
 * Friends entries it holds. This happens only when the event's group_id equals the model's id.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.database.entities.Friends

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

class ReceiveNewParticipantsTask(
    private val listener: ReceiveNewParticipantsListener,
    private val args : Array<out Any?>
) : Runnable {
    override fun run() {

        try {
            val data: String? = if (args.isNotEmpty()) {
                args[0]?.toString()
            } else null

            data?.let {
                val json = JSONObject(it)
                // TypeToken keeps the generic ArrayList<Friends> type so Gson can build a typed
                // list.
                val type = object : TypeToken<ArrayList<Friends>>() {}.type
                val participants =
                    Gson().fromJson<java.util.ArrayList<Friends>>(json.optString("participants"), type)
                val groupId = json.optLong("group_id")
                if (groupId == listener.activity.model?.id) {
                    // Example: a total of 5 and a list of 2 gives 7. A null list from Gson makes
                    // size throw, and the catch below handles it.
                    listener.activity.model?.totalParticipants =
                        listener.activity.model?.totalParticipants!! + participants.size
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
