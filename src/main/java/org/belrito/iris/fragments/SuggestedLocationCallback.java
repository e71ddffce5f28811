/*
 * Receives the server's answer to saving a suggested location. Success hands the UI work to
 * ApplySuggestedLocationRunnable and failure to SuggestedLocationErrorRunnable, both through the
 * fragment's runOnUiThreadIfActive.
 */
package org.belrito.iris.fragments;

import com.belrito.android.umslibrary.response.UMSResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.datamodel.db.Location2;

class SuggestedLocationCallback implements Callback<UMSResponse> {

    final LocationFragment fragment;
    final Location2 locationBean;
    SuggestedLocationCallback(final LocationFragment fragment, final Location2 locationBean) {
        this.fragment = fragment;
        this.locationBean = locationBean;
    }

    @Override
    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
        UMSResponse umsResponse = response.body();
        // An empty body or an error response counts as failure, so both show the same error
        // dialog.
        if (umsResponse == null || umsResponse.isErrorResponse()) {
            onFailure(call, null);
        } else {
            fragment.runOnUiThreadIfActive(new ApplySuggestedLocationRunnable(this));
        }
    }

    @Override
    public void onFailure(Call<UMSResponse> call, Throwable t) {
        fragment.runOnUiThreadIfActive(new SuggestedLocationErrorRunnable(this));
    }
}
