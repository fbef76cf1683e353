/*
 * Gives Gson the generic list type it needs to parse contact arrays.
 */
package app.wm.chinatravel.database.controller

import app.wm.chinatravel.database.entities.UserContacts

import com.google.gson.reflect.TypeToken

internal class ContactListType : TypeToken<ArrayList<UserContacts>>()
