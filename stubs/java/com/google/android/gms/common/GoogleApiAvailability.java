// Stand-in for Play services' GoogleApiAvailability: reports Play services present unless a test says otherwise.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    /** What isGooglePlayServicesAvailable answers; tests may set a non-SUCCESS code. */
    public static volatile int availability = ConnectionResult.SUCCESS;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }
}
