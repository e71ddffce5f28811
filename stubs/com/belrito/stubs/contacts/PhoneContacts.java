package com.belrito.stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's contacts provider (ContactsContract), which Robolectric does not have: raw contacts and
 * their data rows (name, phone number) are kept in memory as they are inserted, and a phone lookup
 * (PhoneLookup.CONTENT_FILTER_URI/number) lists the contacts that have a matching phone number. Tests register it
 * with Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY).
 */
public class PhoneContacts extends ContentProvider {
    private final Map<Long, String> names = new LinkedHashMap<>();
    private final Map<Long, List<String>> numbers = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (uri.toString().startsWith(ContactsContract.RawContacts.CONTENT_URI.toString())) {
            long id = nextId++;
            names.put(id, null);
            numbers.put(id, new ArrayList<>());
            return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
        }
        Long contact = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
        if (contact == null || !names.containsKey(contact)) {
            return null;
        }
        String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            names.put(contact, values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            numbers.get(contact).add(values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, contact);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[] {ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (!uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())) {
            return cursor;
        }
        String wanted = uri.getLastPathSegment();
        for (Map.Entry<Long, List<String>> contact : numbers.entrySet()) {
            for (String number : contact.getValue()) {
                if (PhoneNumberUtils.compare(number, wanted)) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        row[i] = ContactsContract.PhoneLookup._ID.equals(columns[i]) ? contact.getKey()
                                : ContactsContract.PhoneLookup.NUMBER.equals(columns[i]) ? number
                                : ContactsContract.PhoneLookup.DISPLAY_NAME.equals(columns[i]) ? names.get(contact.getKey()) : null;
                    }
                    cursor.addRow(row);
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
