package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the AdMob SDK, which can't be had here, under the shrunk names the app calls. The ad
 * loads at once; showing it logs the ad unit, reports it opened and then closed, and uses it up.
 */
public class InterstitialAd {

    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /**
     * Sets the ad unit id.
     */
    public void f(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Sets the listener.
     */
    public void d(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Loads an ad.
     */
    public void c(AdRequest request) {
        loaded = true;
        listener.k();
    }

    /**
     * Whether an ad is loaded.
     */
    public boolean b() {
        return loaded;
    }

    /**
     * Shows the loaded ad.
     */
    public void i() {
        Log.i("InterstitialAd", "shown: " + adUnitId);
        loaded = false;
        listener.l();
        listener.f();
    }
}
