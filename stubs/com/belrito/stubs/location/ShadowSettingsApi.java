package com.belrito.stubs.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services' location settings check (LocationServices.SettingsApi, the class behind it):
 * the phone's settings satisfy the location request the app makes.
 */
@Implements(className = "com.google.android.gms.internal.location.zzcc")
public class ShadowSettingsApi {

    @Implementation
    protected PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
            LocationSettingsRequest request) {
        return PendingResults.immediatePendingResult(new LocationSettingsResult(Status.RESULT_SUCCESS, null));
    }
}
