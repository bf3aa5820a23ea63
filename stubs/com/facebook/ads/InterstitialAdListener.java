package com.facebook.ads;

/**
 * Stand-in for the Audience Network SDK, which can't be had here: the callbacks of an
 * InterstitialAd.
 */
public interface InterstitialAdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
