package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob SDK, which can't be had here: a banner size, by its width in dp.
 */
public class AdSize {

    private final int width;

    private AdSize(int width) {
        this.width = width;
    }

    /**
     * The adaptive banner size for the given width in dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Keeps only the width, whereas the SDK also works out a height from the screen.
        return new AdSize(width);
    }
}
