/*
 * Caches contact details per phone number, resolved from the Android contacts provider, and fills
 * a ContactNumbers record with one contact's phone numbers. lookupContact checks the shared map
 * first. On a miss it queries PhoneLookup, stores the result through cacheContact and reads it
 * back through getCached; both of these map accessors synchronize on the instance. refreshAsync
 * empties the map on a new thread and looks up every previously cached number again.
 * loadPhoneNumbers does not touch the cache and writes straight into the record it is given.
 */
package app.contacts;

import app.log.Logger2;
import app.permission.PermissionChecker;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.belrito.iris.datamodel.ContactNumbers;
import org.belrito.iris.util.Utils;

public class ContactLookup
{
    /**
     * Only cacheContact sets these fields, and any of them may be null, for example when no
     * contact matched the number.
     */
    public static class CachedContact
    {
        private String displayName = null;
        private Long contactId = null;
        private Bitmap photo = null;
        private String photoUri = null;

        public Bitmap getPhoto() {
            return photo;
        }

        public Long getContactId() {
            return contactId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getPhotoUri() {
            return photoUri;
        }
    }


    private static ContactLookup instance;
    /**
     * Keys are the number strings exactly as passed in, so differently formatted forms of one
     * number get separate entries.
     */
    private HashMap<String, CachedContact> cache = null;

    private ContactLookup()
    {
        cache = new HashMap<String, CachedContact>();
    }

    private synchronized CachedContact getCached(String tnE164)
    {
        if ((tnE164 != null) && (cache != null))
            return cache.get(tnE164);

        return null;
    }

    public static ContactLookup getInstance()
    {
        if (instance == null)
            instance = new ContactLookup();

        return instance;
    }

    /**
     * The keys are copied and the map cleared inside the lock, but the lookups run outside it, so
     * slow provider queries do not block getCached or cacheContact. Each lookupContact call then
     * refills its own entry. An empty map leaves items null, and nothing happens.
     */
    private void clearAndRefresh()
    {
        Set<String> items = null;

        synchronized (this)
        {
            if ((cache != null) && (cache.size() > 0))
            {
                items = new HashSet<String>(cache.keySet());
                cache.clear();
            }
        }

        if (items != null)
        {
            for (String item : items)
                lookupContact(item);
        }
    }

    /**
     * Drops the record's main number when it equals a number just filed under mobile, work or
     * home, compared ignoring case, so the same number is not kept twice. A null getNumber()
     * simply compares as unequal.
     */
    private void clearIfMatches(ContactNumbers info, String phonenum)
    {
        if (phonenum.equalsIgnoreCase(info.getNumber()))
            info.setNumber(null);
    }

    /**
     * Rejects a null number with false. Otherwise it replaces any existing entry for that number,
     * even with all-null details.
     */
    public synchronized boolean cacheContact(String tnE164, String displayName, Long contactId, Bitmap photo, Uri photoUri)
    {
        if (tnE164 != null)
        {
            CachedContact item = new CachedContact();
            item.displayName = displayName;
            item.contactId = contactId;
            item.photo = photo;

            if (photoUri != null)
                item.photoUri = photoUri.toString();

            cache.put(tnE164, item);
            return true;
        }

        return false;
    }

    // Look up a contact by normalized number
    public CachedContact lookupContact(String _tn) {
        if (!PermissionChecker.hasContactPermissions())
            return null;

        if (!Utils.isPhoneNumber(_tn))
            return null;

        // A cached entry with null details still counts as a hit, so a number that matched no
        // contact is not queried again until the cache is refreshed.
        CachedContact cached = getCached(_tn);

        if (cached == null)
        {
            Uri contactUri = null;
            Long contactId = null;
            String displayName = null;

            try
            {
                ContentResolver cr = Utils.getContext().getContentResolver();

                Uri phoneContactUri = null;

                if (_tn != null && _tn.length() > 0)
                    phoneContactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(_tn));

                Cursor phoneContact = null;
                if (cr != null && phoneContactUri != null)
                    phoneContact = cr.query(phoneContactUri, new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);

                // When several contacts share the number, only the first matching row is used.
                if (phoneContact != null && phoneContact.moveToFirst())
                {
                    contactId = phoneContact.getLong(phoneContact.getColumnIndex(PhoneLookup._ID));

                    // cacheContact stores this contact URI as the entry's photoUri.
                    contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);

                    displayName = phoneContact.getString(phoneContact.getColumnIndex(PhoneLookup.DISPLAY_NAME));

                }

                if (phoneContact != null)
                    phoneContact.close();

                // Runs even when nothing matched, which caches a blank entry for the number.
                cacheContact(_tn, displayName, contactId, null, contactUri);

                // Read back from the map so the caller gets the stored object.
                cached = getCached(_tn);
            } catch (Exception e)
            {
                // If the query fails before caching, null is returned and nothing is stored, so
                // the next call tries again.
                Logger2.error("NativeContact", "Error while lookup ", e);
            }
        }

        return cached;
    }

    public void loadPhoneNumbers(ContactNumbers cinfo)
    {
        // Selects every phone row for the record's contact id. If the provider returns no cursor,
        // the record is left unchanged.
        Cursor phones = Utils.getContext().getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{cinfo.getId()}, null);

        if (phones != null)
        {
            while (phones.moveToNext())
            {
                int index = phones.getColumnIndex(CommonDataKinds.Phone.TYPE);

                // Rows with no type column are skipped.
                if (index == -1)
                    continue; // need to get the phone type

                // The type column is read as text and parsed, with TYPE_OTHER passed as the
                // fallback.
                int phoneType = Utils.parseIntOrDefault(phones.getString(index), CommonDataKinds.Phone.TYPE_OTHER);

                index = phones.getColumnIndex(CommonDataKinds.Phone.NUMBER);

                String number = null;

                if (index != -1)
                {
                    number = phones.getString(index);

                    // A number made only of digits, parentheses, dashes, dots and spaces loses its
                    // punctuation, so "(555) 010-1234" becomes "5550101234". Any other character,
                    // such as a leading +, leaves the number as stored.
                    if (number != null && number.matches("[0-9\\(\\)\\-\\.\\s]+"))
                        number = number.replaceAll("[\\(\\)\\-\\.\\s]+", "");
                }

                if (TextUtils.isEmpty(number))
                    continue; // need a phone number

                // A later row of the same type overwrites an earlier one. Types other than the
                // four listed are ignored.
                switch (phoneType)
                {
                    case CommonDataKinds.Phone.TYPE_MOBILE:
                        cinfo.setMobile(number);
                        clearIfMatches(cinfo, number);
                        break;

                    case CommonDataKinds.Phone.TYPE_WORK:
                        cinfo.setWork(number);
                        clearIfMatches(cinfo, number);
                        break;

                    case CommonDataKinds.Phone.TYPE_HOME:
                        cinfo.setHome(number);
                        clearIfMatches(cinfo, number);
                        break;

                    // An Other number fills work and home only where they are still empty, so when
                    // both are empty it lands in both.
                    case CommonDataKinds.Phone.TYPE_OTHER:

                        if (TextUtils.isEmpty(cinfo.getWork()))
                        {
                            cinfo.setWork(number);
                            clearIfMatches(cinfo, number);
                        }

                        if (TextUtils.isEmpty(cinfo.getHome()))
                        {
                            cinfo.setHome(number);
                            clearIfMatches(cinfo, number);
                        }

                        break;
                }
            }

            phones.close();
        }
    }

    /**
     * Returns at once; the lookups finish on a background thread.
     */
    public void refreshAsync()
    {
        new Thread(() -> clearAndRefresh()).start();
    }
}
