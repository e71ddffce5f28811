package org.belrito.iris.fragments;

import com.belrito.android.umslibrary.response.UMSResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.datamodel.ListRow;
import org.belrito.iris.datamodel.db.Location2;

class LocationSaveCallback implements Callback<UMSResponse> {
    final LocationFragment fragment;
    final Location2 locationInfo;
    final ListRow locationBean;

    LocationSaveCallback(final LocationFragment fragment, final Location2 locationInfo,
                         final ListRow locationBean) {
        this.fragment = fragment;
        this.locationInfo = locationInfo;
        this.locationBean = locationBean;
    }

    /**
     * Posts the manual location runnable on a successful location save response,
     * otherwise handles the response as a failure
     *
     * @param call: The request
     * @param response: UMS response
     */
    @Override
    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
        UMSResponse locationUpdateResponse = response.body();
        // A missing body is handled the same as an error response. Both reach onFailure with a
        // null throwable, so onFailure must not rely on t.
        if (locationUpdateResponse == null || locationUpdateResponse.isErrorResponse()) {
            onFailure(call, null);
        } else {
            // Both outcomes post through runOnUiThreadIfActive, so neither one touches the
            // fragment after it stops being active.
            fragment.runOnUiThreadIfActive(new ManualLocationRunnable(this));

        }
    }

    /**
     * Shows an error dialog on failure to manual location save
     *
     * @param call: The request
     * @param t: The throwable to handle the error
     */
    @Override
    public void onFailure(Call<UMSResponse> call, Throwable t) {
        fragment.runOnUiThreadIfActive(new ErrorDialogRunnable(this));
    }
}
