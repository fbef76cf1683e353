/*
 * Captures ArrayList<Friends> as a runtime type for Gson list deserialization.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.database.entities.Friends

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class FriendListTypeToken : TypeToken<ArrayList<Friends>>()
