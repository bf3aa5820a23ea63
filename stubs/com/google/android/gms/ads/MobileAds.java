package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the AdMob SDK, which can't be had here: there is no ad service to start, so
 * initializing only logs the app id.
 */
public class MobileAds {

    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "initialized: " + appId);
    }
}
