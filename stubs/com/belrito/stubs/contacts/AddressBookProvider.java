package com.belrito.stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in for Android's Contacts provider (the phone's address book, authority com.android.contacts), which the
 * Robolectric host doesn't have. Its people and their phone numbers, seeded from address-book.json, are rows of an
 * in-memory SQLite table with the provider's column names; it answers the app's queries of the phone numbers
 * (Phone.CONTENT_URI, with their selection), of the contacts (Contacts.CONTENT_URI[/id]) and of a number
 * (PhoneLookup.CONTENT_FILTER_URI/number), and takes the contacts the app adds. Register it with
 * Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY).
 */
public class AddressBookProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT,"
                + " data2 INTEGER, data4 TEXT, photo_thumb_uri TEXT)");
        JsonObject book = JsonParser.parseReader(new InputStreamReader(
                AddressBookProvider.class.getResourceAsStream("address-book.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        int contactId = 0;
        for (JsonElement person : book.getAsJsonArray("contacts")) {
            contactId++;
            for (JsonElement phone : person.getAsJsonObject().getAsJsonArray("phones")) {
                String number = phone.getAsJsonObject().get("number").getAsString();
                ContentValues row = new ContentValues();
                row.put("contact_id", contactId);
                row.put("display_name", person.getAsJsonObject().get("name").getAsString());
                row.put("data1", number);
                row.put("data2", phone.getAsJsonObject().get("type").getAsInt());
                row.put("data4", PhoneNumberUtils.stripSeparators(number));
                db.insert("phones", null, row);
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
            return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())) {
            return db.query("phones", new String[] {"contact_id AS _id", "display_name"}, "data4 = ?",
                    new String[] {PhoneNumberUtils.stripSeparators(path.get(path.size() - 1))}, "contact_id", null, null);
        }
        if (uri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
            String where = path.size() > 1 ? "contact_id = " + Long.parseLong(path.get(1)) : null;
            return db.query("(SELECT contact_id AS _id, display_name, photo_thumb_uri FROM phones GROUP BY contact_id)",
                    projection, where == null ? selection : where, where == null ? selectionArgs : null, null, null, sortOrder);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A new raw contact is a new contact (a row without a number yet); its name and phone number data rows fill that
     * row, as the app adds a contact (the call control notification's call-back contact).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.toString().startsWith(ContactsContract.RawContacts.CONTENT_URI.toString())) {
            ContentValues row = new ContentValues();
            long contactId = DatabaseUtils.longForQuery(db, "SELECT ifnull(max(contact_id), 0) + 1 FROM phones", null);
            row.put("contact_id", contactId);
            db.insert("phones", null, row);
            return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contactId);
        }
        ContentValues row = new ContentValues();
        String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            row.put("display_name", values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String number = values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER);
            row.put("data1", number);
            row.put("data2", values.getAsInteger(ContactsContract.CommonDataKinds.Phone.TYPE));
            row.put("data4", PhoneNumberUtils.stripSeparators(number));
        }
        long contactId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
        return db.update("phones", row, "contact_id = " + contactId, null) > 0
                ? ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, contactId) : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app only reads the address book");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app only reads the address book");
    }
}
