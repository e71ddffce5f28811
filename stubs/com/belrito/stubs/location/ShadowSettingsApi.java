package com.belrito.stubs.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services' location settings check (LocationServices.SettingsApi, the class behind it):
 * the request is satisfied when the phone's location is on with a provider enabled (Android's LocationManager);
 * otherwise a resolution is required, whose intent opens the phone's location settings.
 */
@Implements(className = "com.google.android.gms.internal.location.zzcc")
public class ShadowSettingsApi {

    @Implementation
    protected PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
            LocationSettingsRequest request) {
        Context phone = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) phone.getSystemService(Context.LOCATION_SERVICE);
        Status status = manager.isLocationEnabled() && !manager.getProviders(true).isEmpty() ? Status.RESULT_SUCCESS
                : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, PendingIntent.getActivity(phone, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE));
        return PendingResults.immediatePendingResult(new LocationSettingsResult(status, null));
    }
}
