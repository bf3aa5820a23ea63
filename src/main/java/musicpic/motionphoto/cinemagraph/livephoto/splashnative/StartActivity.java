/*
 * Serves as the home screen. On create it subscribes to the "user" node of Firebase Realtime
 * Database. Each snapshot replaces the static appConfig that this and other screens read, starts
 * AdMob and, as its flags say, prepares AdMob and Facebook interstitials and a Facebook native ad.
 * A launch counter kept in this activity's preferences decides what Start does: on the first
 * launch it opens the detail screen, and later it asks for storage access and then opens an image
 * picker. Activity results chain the flow: detail OK leads to the permission request and picker, a
 * picked image opens the editor and a Facebook interstitial, and exit OK finishes the screen.
 */
package musicpic.motionphoto.cinemagraph.livephoto.splashnative;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;

import config.AdConfig;
import app.export.AppUtils;

import musicpic.motionphoto.cinemagraph.livephoto.OnDoneListener;
import musicpic.motionphoto.cinemagraph.livephoto.R;
import musicpic.motionphoto.cinemagraph.livephoto.activity.DetailActivity;
import musicpic.motionphoto.cinemagraph.livephoto.activity.EditMotionActivity;
import musicpic.motionphoto.cinemagraph.livephoto.activity.MyCreationActivity;

/**
 * Home screen. Request codes used: 1 for the image pick (the policy screen also uses 1), 101 for
 * the exit dialog, 210 for the detail screen and 221 for the editor. Permission requests use 2 and
 * 10, and the result handler re-requests read access under 1 when either is refused.
 */
public class StartActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Root reference kept so onDestroy can detach the listener from the same "user" child.
     */
    private DatabaseReference databaseReference;
    /**
     * Handle returned by addValueEventListener; removal needs this exact object.
     */
    private ValueEventListener userListener;
    private FirebaseDatabase database;
    /**
     * Facebook interstitial; stays null unless a snapshot has the Facebook flag set to 1.
     */
    private InterstitialAd interstitialAd;
    /**
     * Shared with ExitActivity; starts as a default object and is swapped wholesale on each
     * snapshot that exists.
     */
    public static AdConfig appConfig = new AdConfig();
    /**
     * Static copy of the stored launch count, set in onCreate; the value 1 marks the first launch.
     */
    public static int launchCount = 0;

    private Dialog dialog;
    /**
     * Fully qualified because the short name InterstitialAd is taken by the Facebook import.
     */
    private com.google.android.gms.ads.InterstitialAd admobInterstitialAd;

    private LinearLayout startLayout;
    private LinearLayout creationLayout;
    private LinearLayout rateLayout;
    private LinearLayout moreLayout;
    private LinearLayout policyLayout;
    private LinearLayout shareLayout;

    /**
     * Callback handed to AppUtils.requestPermissions; a new one is made for each request.
     */
    private OnDoneListener imagePicker;
    /**
     * Looked up only when the Facebook flag is on, so it stays null otherwise.
     */
    private FrameLayout nativeAdContainer;

    /**
     * A RESULT_OK under 210 sends onActivityResult into the permission request and image picker.
     */
    private void openDetail() {
        Intent intent = new Intent(this, DetailActivity.class);
        startActivityForResult(intent, 210);
    }

    // bind views
    private void bindViews() {
        // Must run after setContentView; each row routes to onClick, which switches on the view
        // id.
        this.startLayout = (LinearLayout) findViewById(R.id.llStart);
        startLayout.setOnClickListener(this);
        this.creationLayout = (LinearLayout) findViewById(R.id.llCreation);
        creationLayout.setOnClickListener(this);
        this.rateLayout = (LinearLayout) findViewById(R.id.llRate);
        rateLayout.setOnClickListener(this);
        this.moreLayout = (LinearLayout) findViewById(R.id.llMore);
        moreLayout.setOnClickListener(this);
        // The view with id ivPolicy is cast to LinearLayout, so the layout must declare it as one.
        this.policyLayout = (LinearLayout) findViewById(R.id.ivPolicy);
        policyLayout.setOnClickListener(this);
        this.shareLayout = (LinearLayout) findViewById(R.id.llShare);
        shareLayout.setOnClickListener(this);
    }

    // init real time database
    private void initDatabase() {
        database = FirebaseDatabase.getInstance();
        databaseReference = database.getReference();
        // The returned instance is discarded; the call only makes sure analytics is started.
        FirebaseAnalytics.getInstance(this);

        // The listener fires once with current data and again on every change, so the setup below
        // can rerun: each run replaces appConfig, builds a new AdMob interstitial and may load
        // another native ad into the same container.
        userListener = databaseReference.child("user").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // If the node is missing, appConfig keeps its previous value and no ad SDK is set
                // up.
                if (dataSnapshot.exists()) {
                    // Fields of the snapshot are mapped onto AdConfig by bean property names.
                    appConfig = dataSnapshot.getValue(AdConfig.class);

                    // Initialize Google Android SDK
                    MobileAds.initialize(StartActivity.this, appConfig.getAdmobAppId());

                    if (appConfig.getShowAdmob() == 1) {
                        // Creation must come before the request, because
                        // requestAdmobInterstitialAd does nothing while the object is null.
                        loadAdmobInterstitialAd(StartActivity.this);
                        requestAdmobInterstitialAd();

                    }

                    if (appConfig.getShowFacebook() == 1){
                        // loadInterstitialAd keeps an already-loaded ad, and reloadInterstitialAd
                        // loads only when nothing is loaded, so a repeated snapshot does not throw
                        // away a ready ad.
                        loadInterstitialAd();
                        reloadInterstitialAd();

                        nativeAdContainer = findViewById(R.id.native_ad_container);
                        MyApplication.loadNativeAd(StartActivity.this, nativeAdContainer, appConfig.getFacebookNativeId());
                    }
                }
            }

            // A cancelled or denied read leaves appConfig and the ads as they were.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    /**
     * Builds a fresh AdMob interstitial for the configured unit id with a listener that only
     * defers to the defaults; it sends no request itself.
     */
    private void loadAdmobInterstitialAd(Context context) {
        admobInterstitialAd = new com.google.android.gms.ads.InterstitialAd(context);
        admobInterstitialAd.setAdUnitId(appConfig.getAdmobInterstitialId());

        admobInterstitialAd.setAdListener(new AdListener() {
            // Closing does not request a new ad, unlike the Facebook interstitial's dismiss
            // handler.
            @Override
            public void onAdClosed() {
               super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
               super.onAdOpened();
            }
        });
    }

    /**
     * Returns early when an ad is already loaded, so a ready interstitial survives repeated calls.
     */
    private void loadInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            return;
        }

        // Replaces any earlier object that had not loaded; this method only attaches the listener,
        // and loading is left to reloadInterstitialAd.
        this.interstitialAd = new InterstitialAd(this, appConfig.getFacebookInterstitialId());
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // After each dismissal the same object loads a new ad for the next
                // showInterstitialAd call.
                reloadInterstitialAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
    }

    private void requestAdmobInterstitialAd() {
        // Sends a request only after loadAdmobInterstitialAd has created the object.
        if (admobInterstitialAd != null) {
            admobInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Does nothing when the Facebook flag never created the ad, or when an ad is already waiting.
     */
    private void reloadInterstitialAd() {
        if (interstitialAd != null) {
            if (!interstitialAd.isAdLoaded())
                interstitialAd.loadAd();
        }
    }

    /**
     * Opens the configured "more apps" URL. An empty URL shows the no-connection toast and
     * launches nothing.
     */
    private void openMoreApps() {
        if (StartActivity.appConfig != null) {
            String str = "No Internet Connection!";
            if (StartActivity.appConfig.getMoreAppsUrl().isEmpty()) {
                Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // ActivityNotFoundException means no installed app handles the URL, and a toast is
                // shown instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StartActivity.appConfig.getMoreAppsUrl())));
            } catch (ActivityNotFoundException e) {
                str = "You don't have Google Play installed";
                Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Inner class so onDone can start activities on this screen; it is passed to
     * AppUtils.requestPermissions as the done callback.
     */
    class ImagePicker implements OnDoneListener {
        @Override
        public void onDone() {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // Without this check, startActivityForResult would throw when no app can pick images;
            // here nothing happens instead. A picked image comes back under code 1.
            if (intent.resolveActivity(StartActivity.this.getPackageManager()) != null) {
                startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.tools_escolha_imagem)), 1);
            }
        }
    }

    private void rateApp() {
        // The store link is built from this app's package name.
        String pName = "https://play.google.com/store/apps/details?id=" + getPackageName();

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pName));
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the launcher icon as a PNG to image.png in the external cache, overwriting it each
     * time, then shares it together with the store link.
     */
    private void shareImage() {
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        File file = new File(getExternalCacheDir() + "/" + "image.png");
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            icon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            // Any write failure is rethrown unchecked, so no share sheet opens.
            throw new RuntimeException(e);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        Uri contentUri = null;
        // On API 23 and above the file goes out as a FileProvider URI with the authority package
        // name plus ".provider", which the manifest must declare for the external cache path;
        // older versions share a plain file URI.
        if (Build.VERSION.SDK_INT >= 23) {
            contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
        } else {
            contentUri = Uri.fromFile(file);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivity(Intent.createChooser(shareIntent, "Share Image using"));
    }

    private void showAdmobInterstitialAdIfReady() {
        // admobInterstitialAd exists only when the loaded config had the AdMob flag set to 1.
        if (admobInterstitialAd != null && admobInterstitialAd.isLoaded()) {
            admobInterstitialAd.show();
        }
    }

    /**
     * Shows only a loaded ad; otherwise the call does nothing.
     */
    public void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    @SuppressLint({"ShowToast"})
    public void onBackPressed() {
        // Back opens the exit confirmation instead of leaving; the screen finishes only when that
        // returns RESULT_OK under 101.
        startActivityForResult(new Intent(StartActivity.this, ExitActivity.class), 101);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llStart:
                // launchCount is 1 only on the first launch, so that launch goes to the detail
                // screen first.
                if (launchCount == 1) {
                    openDetail();
                } else {
                    imagePicker = new ImagePicker();
                    AppUtils.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, getResources().getText(R.string.permissao_titulo).toString(), getResources().getText(R.string.permissao_texto).toString(), 2, imagePicker);
                }
                break;
            case R.id.llCreation:
                Intent intent = new Intent(this, MyCreationActivity.class);
                startActivity(intent);
                // The creations screen is started first, so a ready interstitial appears over it.
                showAdmobInterstitialAdIfReady();
                break;
            case R.id.llRate:
                rateApp();
                break;
            case R.id.llMore:
                openMoreApps();
                break;
            case R.id.ivPolicy:
                startActivityForResult(new Intent(this, PolicyActivity.class), 1);
                break;
            case R.id.llShare:
                shareImage();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            // Code 1 opens the editor, 101 finishes this screen, 210 starts the permission request
            // and picker, and any other code, such as 221 from the editor, is ignored.
            if (requestCode != 1) {
                if (requestCode != 101) {
                    if (requestCode == 210) {
                        imagePicker = new ImagePicker();
                        AppUtils.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, getResources().getText(R.string.permissao_titulo).toString(), getResources().getText(R.string.permissao_texto).toString(), 2, imagePicker);
                    }
                } else {
                    finish();
                }
            } else {
                Intent intent = new Intent(this, EditMotionActivity.class);
                // The picked image's URI is passed as EXTRA_STREAM for the editor to read.
                intent.putExtra(Intent.EXTRA_STREAM, data.getData());
                startActivityForResult(intent, 221);
                // Shown after the editor is started, so the interstitial covers the editor.
                showInterstitialAd();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_start);
        // init firebase database
        initDatabase();

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // store the launch count in preferences and read it back
        SharedPreferences preference = getPreferences(MODE_PRIVATE);
        // Stored count plus one, falling back to the static value when nothing is stored: on a
        // fresh install 0 becomes 1, which is saved and read back into launchCount; the next
        // launch reads 1 and stores 2.
        int count = preference.getInt("count_key", launchCount) + 1;
        // commit writes synchronously, so the read on the next line already sees the new count.
        getPreferences(MODE_PRIVATE).edit().putInt("count_key", count).commit();
        launchCount = getPreferences(MODE_PRIVATE).getInt("count_key", launchCount);

        // full-screen activity
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On API 23 and above both storage permissions are requested under code 10 if either is
        // missing; older versions grant them at install.
        if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);

        }

        // bind views
        bindViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching stops snapshots from reaching a destroyed activity; the reference and listener
        // always exist because initDatabase runs in onCreate.
        databaseReference.child("user").removeEventListener(userListener);
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results under code 1, from the re-request below, return here, so a second refusal does
        // not trigger yet another request.
        if (requestCode != 2 && requestCode != 10) {
            return;
        }
        // If it was refused, read access is requested again with code 1. An interrupted request
        // comes back with no results and is taken as cancelled.
        if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Only the first result is checked: for code 2 the order is write then read, so if write
        // is refused but read is granted, nothing more is asked.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
