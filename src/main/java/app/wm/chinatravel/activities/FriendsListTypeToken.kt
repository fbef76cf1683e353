/*
 * Captures the generic type ArrayList<Friends> so Gson can deserialize a list of friends.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.database.entities.Friends

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class FriendsListTypeToken : TypeToken<ArrayList<Friends>>()
