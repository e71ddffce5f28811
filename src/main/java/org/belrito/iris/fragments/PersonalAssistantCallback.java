/*
 * RxJava observer for the personal-assistant fetch that
 * SetAvailabilityFragment.fetchPersonalAssistant starts. It holds the fragment and the chosen
 * presence bean. A reply copies the transfer number, its enabled flag, ring splash and
 * alert-me-first onto that bean, then opens the presence details. An error offers a retry dialog
 * whose listener starts the fetch again with the same bean.
 */
package org.belrito.iris.fragments;

import io.reactivex.observers.DefaultObserver;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.Utils;

class PersonalAssistantCallback extends DefaultObserver {

    final SetAvailabilityFragment fragment;
    final PresenceBean presence;

    PersonalAssistantCallback(SetAvailabilityFragment fragment, PresenceBean presence) {
        this.fragment = fragment;
        this.presence = presence;
    }

    @Override
    public void onError(Throwable e) {
        Utils.dismissDialog();
        // The retry dialog appears only when the host is a HomeScreenActivity. Otherwise the error
        // just closes the progress dialog.
        if (fragment.getActivity() != null && fragment.getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) fragment.getActivity()).showConfirmDialog(
                    fragment.getString(R.string.error),
                    fragment.getString(R.string.nordic_presence_edit_fails),
                    fragment.getString(R.string.retry), fragment.getString(R.string.cancel),
                    new RetryClickListener(this));
        }
    }

    @Override
    public void onNext(Object responseObj) {
        Utils.dismissDialog();
        UMSPersonalAssistantData paData = (UMSPersonalAssistantData) responseObj;
        if (paData != null) {
            UMSPersonalAssistantData.PersonalAssistant personalAssistant = paData.getPersonalAssistant();
            if (personalAssistant != null) {
                // The bean is changed in place, so the presenceItems entry handed in by
                // SetAvailabilityFragment.onClick keeps these values.
                presence.setAttendantNumber(personalAssistant.getXfernumber());
                presence.setAttendedNumberEnabled(personalAssistant.isXfernumberEnabled());
                presence.setRingSplash(personalAssistant.getRingsplash());
                presence.setAlertMeFirst(personalAssistant.getAlertMe());
            }
            fragment.showPresenceDetails(presence);
        } else {
            // A null reply still opens the details, with the bean left unchanged.
            fragment.showPresenceDetails(presence);
        }
    }

    @Override
    public void onComplete() {

    }
}
