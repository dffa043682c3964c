/*
 * Adds contacts to the device's contacts provider and later deletes them. insert creates an empty
 * raw contact, attaches a structured-name row and a mobile phone row to its id, and records that
 * id in the import_contacts preferences. removeImportContacts deletes each recorded raw contact
 * and then clears the record. Both methods are synchronized on the one shared instance, so the
 * read-add-write of the id set is not interleaved between threads.
 */
package com.prirebex.auto.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Writes the page's contacts into the phone's contacts, and removes the ones it wrote.
 */
public class AddContact {
    private static final String KEY_IDS = "raw_contact_ids";
    private static AddContact instance;

    public static synchronized AddContact getInstance() {
        if (instance == null) {
            instance = new AddContact();
        }
        return instance;
    }

    /**
     * Inserts a raw contact with the object's "name" and mobile "phone", keeping its id for
     * removeImportContacts.
     */
    public synchronized void insert(Context context, JSONObject contact) {
        ContentResolver resolver = context.getContentResolver();
        Uri rawContact = resolver.insert(RawContacts.CONTENT_URI, new ContentValues());
        // A null uri means the provider did not insert the row; nothing is written or recorded
        // then.
        if (rawContact == null) {
            return;
        }
        long id = ContentUris.parseId(rawContact);
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, id);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, contact.optString("name"));
        resolver.insert(Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(Data.RAW_CONTACT_ID, id);
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, contact.optString("phone"));
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(Data.CONTENT_URI, phone);
        SharedPreferences sp = prefs(context);
        // The stored set is copied before adding to it, because the set getStringSet returns must
        // not be modified in place.
        Set<String> ids = new HashSet<>(sp.getStringSet(KEY_IDS, new HashSet<>()));
        ids.add(String.valueOf(id));
        // commit writes synchronously, so the id is saved before insert returns and a following
        // removeImportContacts sees it.
        sp.edit().putStringSet(KEY_IDS, ids).commit();
    }

    /** Deletes every raw contact insert wrote. */
    public synchronized void removeImportContacts(Context context) {
        SharedPreferences sp = prefs(context);
        for (String id : sp.getStringSet(KEY_IDS, new HashSet<>())) {
            // Deletes by _ID; an id whose contact the user already removed matches no row, and
            // nothing else happens.
            context.getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + "=?", new String[]{id});
        }
        // The key is removed after the loop whether or not each delete matched a row.
        sp.edit().remove(KEY_IDS).commit();
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("import_contacts", Context.MODE_PRIVATE);
    }
}
