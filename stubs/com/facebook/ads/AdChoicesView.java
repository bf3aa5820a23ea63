package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the Audience Network SDK, which can't be had here: the AdChoices badge, an empty
 * view.
 */
public class AdChoicesView extends LinearLayout {

    /**
     * nativeAd and expandable are ignored here, while the SDK's view builds its badge from the ad.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
