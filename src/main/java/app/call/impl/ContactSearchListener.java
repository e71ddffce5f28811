/*
 * Receives the directory search that CallCallbacksImpl starts for one avatar view, and decides
 * what to draw. For a matched personal contact with no cached avatar, a vCard fetch is started
 * (unless presence is limited), and drawing waits for VCardFetchCallback. Every other matched
 * contact is drawn at once. No hits fall back to a name-based avatar, or to the default one when
 * no name was given.
 */
package app.call.impl;

import app.log.Logger2;
import app.xsi.contact.Contact2;
import app.xsi.contact.ContactListener;
import rest.error.ApiException;
import app.contacts.ContactsManager;
import app.directory.HttpManager;
import app.client.core.avatar.AvatarCache;

import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.xsilibrary.core.DirectoryType;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.util.Utils;

class ContactSearchListener implements ContactListener {
    final CallCallbacksImpl callbacks;
    /**
     * VCardFetchCallback reads this view when it draws after the vCard request ends.
     */
    final ImageView avatarView;
    /**
     * The caller-supplied name, used only when the search returns no directories.
     */
    final String name;

    ContactSearchListener(final CallCallbacksImpl callbacks, final ImageView avatarView, final String name) {
        this.callbacks = callbacks;
        this.avatarView = avatarView;
        this.name = name;
    }

    @Override
    public void onDirectoriesReceived(ArrayList<Contact2> directories, List<DirectoryType> directoryTypes, String number) {
        if (directories != null && directories.size() > 0) {
            // Fetches the call info that CallCallbacksImpl registered for this number, which
            // guides the choice among several hits.
            CallInfoLoader.CallInfo callInfo = CallInfoLoader.getCallInfo(number);
            Contact2 foundContact = ContactsManager.getInstance().filterSearchResults(directories, callInfo);
            if (foundContact != null) {
                boolean vcardRequested = false;
                // Company contacts never trigger a vCard request.
                if (!foundContact.isCompanyContact()) {
                    String cachedStringKey;

                    // The cache key falls back from IM id to email to number, the same order
                    // applyContactAvatar uses for non-company contacts.
                    if (foundContact.getImpId() != null) {
                        cachedStringKey = foundContact.getImpId();
                    } else if (foundContact.getEmailAddress() != null) {
                        cachedStringKey = foundContact.getEmailAddress();
                    } else {
                        cachedStringKey = foundContact.getNumber();
                    }

                    if(cachedStringKey != null) {

                        BitmapDrawable cachedBitmap = AvatarCache.getInstance(callbacks.context).getCachedAvatar(cachedStringKey);

                        // no cached avatar yet: fetch the vCard first, the avatar is shown from its callback
                        if ((cachedBitmap == null || cachedBitmap.getBitmap() == null) && !Utils.isPresenceLimitedMode()) {
                            vcardRequested = true;
                            Logger2.debug("ICallCallbacksImpl", "Request VCard " + cachedStringKey);
                            HttpManager.getInstance().getVCard(cachedStringKey, new VCardFetchCallback(this, foundContact));
                        }
                    }
                }

                // Reached for company contacts, contacts with no key, contacts with a cached
                // avatar, or when presence is limited.
                if (!vcardRequested) {
                    showContactAvatar(foundContact, avatarView);
                }
            } else {
                Logger2.debug("ICallCallbacksImpl", "contact Info is null for number : " + number);
                callbacks.displayDefaultImage(avatarView);
            }
        } else {
            Logger2.debug("ICallCallbacksImpl", "Unable to find Contact Info for search string : " + number);
            // With no hits and no name, the default avatar is drawn. Otherwise an avatar is
            // generated from the given name.
            if (TextUtils.isEmpty(name)) {
                callbacks.displayDefaultImage(avatarView);
            } else {
                avatarView.post(() -> showAvatarByName(avatarView,name));
            }
        }
    }

    private void showAvatarByName(final ImageView imageView, final String name) {
        new AvatarDrawableGenerator(callbacks.context).loadImageForFullName(null, imageView, name, null, AvatarDrawableGenerator.Companion.getTypeSmall(), null);
    }

    private void applyContactAvatar(final Contact2 foundContact, final ImageView imageView) {
        String cachedKey;

        // Company contacts are keyed by photo URI, others by IM id, then email, then number. A
        // null key, such as a company contact without a photo URI, makes the generator draw from
        // the contact alone.
        if (foundContact.isCompanyContact()) {
            cachedKey = foundContact.getPhotoUri();
        } else {
            cachedKey = foundContact.getImpId();
        }

        if (cachedKey == null && !foundContact.isCompanyContact()) {
            if (foundContact.getEmailAddress() != null) {
                cachedKey = foundContact.getEmailAddress();
            } else {
                cachedKey = foundContact.getNumber();
            }
        }

        AvatarDrawableGenerator avatarDrawableGenerator = new AvatarDrawableGenerator(callbacks.context);
        if (cachedKey != null) {
            avatarDrawableGenerator.loadImageWithContact(cachedKey, imageView, foundContact, AvatarDrawableGenerator.Companion.getTypeSmall(), null);
        } else {
            avatarDrawableGenerator.loadImageForContact(foundContact, imageView, AvatarDrawableGenerator.Companion.getTypeSmall(), null);
        }
    }

    final void showContactAvatar(Contact2 foundContact, ImageView imageView) {
        // Package visible because VCardFetchCallback calls it too. Posting keeps the drawing on
        // the UI thread whichever thread the result came in on.
        imageView.post(() -> applyContactAvatar(foundContact, imageView));
    }

    @Override
    public void onContactsReceived(ArrayList<Contact2> resultList, String query, DirectoryType directoryType, int count) {
    }

    @Override
    public void onSearchResult(ApiException e) {
        // Search errors are only logged, and the view keeps whatever it was showing.
        Logger2.errorWithCause("ICallCallbacksImpl",e.getMessage(),e);
    }
}
