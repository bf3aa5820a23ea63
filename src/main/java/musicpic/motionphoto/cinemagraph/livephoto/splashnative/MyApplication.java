/*
 * Sets up push notifications through OneSignal and then the app's own initializer when the process
 * starts. It also holds static ad helpers that activities call. loadBannerAd adds an adaptive
 * AdMob banner, sized to the screen width, into a given frame. loadNativeAd asks Facebook Audience
 * Network for a native ad and, only once it loads, hands it to inflateAd, which rebuilds the
 * container's contents from the ad's fields. The helpers keep no state between calls; each builds
 * its own ad objects.
 */
package musicpic.motionphoto.cinemagraph.livephoto.splashnative;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.onesignal.OneSignal;

import startup.AppInitializer;

import java.util.ArrayList;

import musicpic.motionphoto.cinemagraph.livephoto.R;

public class MyApplication extends Application {

    // ad size that fits the screen width in dp
    private static AdSize createAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixels are turned into dp by dividing by density and truncating, e.g. 1080 px at density
        // 2.75 gives 392.7, so 392 dp.
        int adWidth = (int) (widthPixels / density);

        // The SDK picks the banner height for that width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Each call adds a new AdView to frameLayout, so calling it twice for one frame stacks two
     * banners.
     */
    public static void loadBannerAd(final Activity activity, int adType, FrameLayout frameLayout, String adUnitId) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        // The view is attached before the request so the banner appears in place as soon as it
        // fills.
        frameLayout.addView(adView);
        AdRequest.Builder builder = new AdRequest.Builder();
        // Requests from the device with this id receive test ads instead of live ones.
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        AdRequest request = builder.build();
        adView.setAdSize(createAdSize(activity));
        adView.loadAd(request);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });
    }

    /**
     * Loading is asynchronous; the container is touched only from onAdLoaded, so nothing changes
     * until an ad arrives.
     */
    public static void loadNativeAd(final Context context, final FrameLayout container, String placementId) {
        //Instantiate a NativeAd object
        final NativeAd nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(new NativeAdListener() {
            // A failed load is ignored and the container keeps whatever it already showed.
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            // The captured nativeAd is the same object whose load fired this callback, so its
            // fields are ready to read.
            @Override
            public void onAdLoaded(Ad ad) {

                // Inflate Native Ad into Container
                inflateAd(nativeAd, container, context);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onMediaDownloaded(Ad ad) {
            }
        });

        //Load the Native Ad
        nativeAd.loadAd();
    }

    /**
     * Inflates without attaching, then adds the layout itself so the container ends up holding
     * exactly this one ad view.
     */
    private static void inflateAd(NativeAd nativeAd, FrameLayout container, Context context) {

        // Create native UI using the ad metadata.
        LinearLayout adView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fbnative, container, false);
        // Clearing first means a second loaded ad replaces the first instead of stacking under it.
        if (container != null) {
            container.removeAllViews();
        }

        container.addView(adView);
        //Add the AdChoices icon
        LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        // Index 0 puts the AdChoices icon ahead of any children the layout already placed in that
        // container.
        AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
        adChoicesContainer.addView(adChoicesView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE keeps the button's space, so the layout does not shift when the ad has no call
        // to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Create a list of clickable views
        ArrayList<View> clickableViews = new ArrayList<>();
        // Only the call-to-action button is registered as clickable; the media view and icon are
        // passed separately below.
        clickableViews.add(nativeAdCallToAction);

        // Register the CTA button to listen for clicks.
        nativeAd.registerViewForInteraction(
                adView,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Push setup runs first, then AppInitializer, both once per process before any activity
        // starts.
        OneSignal.Builder builder = OneSignal.startInit(this);
        builder.a(false);
        // Notifications that arrive while the app is in the foreground are shown as system
        // notifications.
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.e(true);
        builder.b(true);
        builder.init();

        AppInitializer.init(this);
    }
}
