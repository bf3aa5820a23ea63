package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK, which can't be had here. Like the SDK's, every callback does nothing
 * unless overridden.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
