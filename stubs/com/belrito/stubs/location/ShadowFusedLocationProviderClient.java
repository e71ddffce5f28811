package com.belrito.stubs.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for Google Play services' fused location provider (the FusedLocationProviderClient of
 * LocationServices.getFusedLocationProviderClient): its last location is the phone's own, the newest that Android's
 * LocationManager has from its enabled providers, or none when the phone has none.
 */
@Implements(className = "com.google.android.gms.internal.location.zzbp")
public class ShadowFusedLocationProviderClient {
    @RealObject
    private GoogleApi<?> client;

    @Implementation
    protected Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) client.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return Tasks.forResult(last);
    }
}
