// Stand-in for com.github.tamir7.contacts.Query: finds the device's contacts with ContactsContract.
package com.github.tamir7.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Offers only hasPhoneNumber and find; the library's Query also has include and where filters.
 */
public final class Query {
    private final Context context;
    private boolean withPhoneNumber;

    Query(Context context) {
        this.context = context;
    }

    public Query hasPhoneNumber() {
        withPhoneNumber = true;
        return this;
    }

    public List<Contact> find() {
        Map<Long, Contact> contacts = new LinkedHashMap<>();
        Cursor data = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3, ContactsContract.Data.DATA4},
                null, null, null);
        if (data != null) {
            try {
                while (data.moveToNext()) {
                    long id = data.getLong(0);
                    Contact contact = contacts.get(id);
                    if (contact == null) {
                        contact = new Contact();
                        contacts.put(id, contact);
                    }
                    String mime = data.getString(1);
                    if (contact.displayName == null) {
                        contact.displayName = data.getString(2);
                    }
                    if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime) && data.getString(3) != null) {
                        contact.phoneNumbers.add(new PhoneNumber(data.getString(3)));
                    } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                        contact.givenName = data.getString(4);
                        contact.familyName = data.getString(5);
                    } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                        contact.companyName = data.getString(3);
                        contact.companyTitle = data.getString(6);
                    }
                }
            } finally {
                data.close();
            }
        }
        List<Contact> found = new ArrayList<>();
        for (Contact contact : contacts.values()) {
            if (!withPhoneNumber || !contact.phoneNumbers.isEmpty()) {
                found.add(contact);
            }
        }
        return found;
    }
}
