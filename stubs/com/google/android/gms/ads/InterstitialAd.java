package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the AdMob SDK, which can't be had here. The ad loads at once; showing it logs the ad
 * unit, reports it opened and then closed, and uses it up.
 */
public class InterstitialAd {

    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        // This runs even when no ad is loaded, where the SDK shows nothing.
        Log.i("InterstitialAd", "shown: " + adUnitId);
        loaded = false;
        listener.onAdOpened();
        listener.onAdClosed();
    }
}
