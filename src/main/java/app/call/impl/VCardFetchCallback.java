/*
 * Finishes the avatar draw that ContactSearchListener defers while a vCard is fetched. A response
 * with a body first loads its vCards into ContactsManager. Then, whether the fetch succeeded,
 * returned no body or failed, the contact's avatar is drawn into the listener's view.
 */
package app.call.impl;

import app.xsi.contact.Contact2;
import app.contacts.ContactsManager;
import app.log.Logger2;

import com.belrito.android.umslibrary.response.VCardResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class VCardFetchCallback implements Callback<VCardResponse> {
    final ContactSearchListener contactSearchListener;
    final Contact2 contact;

    VCardFetchCallback(final ContactSearchListener contactSearchListener, final Contact2 contact) {
        this.contactSearchListener = contactSearchListener;
        this.contact = contact;
    }

    @Override
    public void onResponse(Call<VCardResponse> call, Response<VCardResponse> response) {
        if (response.body() != null) {
            VCardResponse vCardResponse = response.body();
            ContactsManager.getInstance().initializeVCards(vCardResponse.getVcards(), false);
        }
        // Also runs when the body is null, as Retrofit gives for an unsuccessful HTTP status.
        contactSearchListener.showContactAvatar(contact, contactSearchListener.avatarView);
    }

    @Override
    public void onFailure(Call<VCardResponse> call, Throwable t) {
        Logger2.debug("ICallCallbacksImpl", "onFailure: set default image");
        contactSearchListener.showContactAvatar(contact, contactSearchListener.avatarView);
    }
}
