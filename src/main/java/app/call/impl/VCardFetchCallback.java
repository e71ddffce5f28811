package app.call.impl;

import sdk.common.core.xsi.contact.ContactInfo;
import app.contacts.ContactsManager;
import sdk.common.core.log.Logger;

import com.belrito.android.umslibrary.response.VCardResponse;

import com.belrito.android.common.calls.Call;
import retrofit2.Callback;
import retrofit2.Response;

class VCardFetchCallback implements Callback<VCardResponse> {
    final ContactSearchListener contactSearchListener;
    final ContactInfo contact;

    VCardFetchCallback(final ContactSearchListener contactSearchListener, final ContactInfo contact) {
        this.contactSearchListener = contactSearchListener;
        this.contact = contact;
    }

    @Override
    public void onResponse(Call<VCardResponse> call, Response<VCardResponse> response) {
        if (response.body() != null) {
            VCardResponse vCardResponse = response.body();
            ContactsManager.getInstance().initializeVCards(vCardResponse.getVcards(), false);
        }
        contactSearchListener.showContactAvatar(contact, contactSearchListener.avatarView);
    }

    @Override
    public void onFailure(Call<VCardResponse> call, Throwable t) {
        Logger.debug("ICallCallbacksImpl", "onFailure: set default image");
        contactSearchListener.showContactAvatar(contact, contactSearchListener.avatarView);
    }
}
