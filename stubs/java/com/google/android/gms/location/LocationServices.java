/*
 * Stand-in for Google Play services' fused location, which needs the Google Play services app.
 * See FusedLocationProviderClient.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
