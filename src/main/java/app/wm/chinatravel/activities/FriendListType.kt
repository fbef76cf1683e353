/*
 * Gson type token used to deserialize a JSON array into ArrayList<Friends>.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.database.entities.Friends
import com.google.gson.reflect.TypeToken

class FriendListType : TypeToken<ArrayList<Friends>>()
