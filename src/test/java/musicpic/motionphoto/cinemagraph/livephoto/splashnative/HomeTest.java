/*
 * Runs the home screen from the launcher intent and follows each button into the activity it
 * opens, feeding results back through StartActivity's result handling. setUp resets the statics
 * that live as long as the process, plus the remote "user" node and FileProvider's cache, so every
 * test starts like a fresh install. Remote config is stored with writeConfig, either before launch
 * or while the screen is open, and ads are then detected from log lines under the InterstitialAd
 * tag and from the views placed in ad containers. Permission, walkthrough, chooser, policy and
 * exit flows are checked through their request codes and result codes.
 */
package musicpic.motionphoto.cinemagraph.livephoto.splashnative;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdView;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import config.AdConfig;
import musicpic.motionphoto.cinemagraph.livephoto.R;
import musicpic.motionphoto.cinemagraph.livephoto.SaveActivity;
import musicpic.motionphoto.cinemagraph.livephoto.activity.DetailActivity;
import musicpic.motionphoto.cinemagraph.livephoto.activity.EditMotionActivity;
import musicpic.motionphoto.cinemagraph.livephoto.activity.MyCreationActivity;

/** The home screen's jobs, run from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The two storage permissions granted in startPicksAnImageForTheEditor to simulate a later
     * launch where access was given.
     */
    private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new process: statics as at class load, no remote config yet.
        StartActivity.launchCount = 0;
        StartActivity.appConfig = new AdConfig();
        // No remote node, so the app starts with the defaults of a new AdConfig.
        FirebaseDatabase.setValue("user", null);
        // FileProvider keeps its roots per process, but each test has a new external folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    private StartActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Uses the package's launch intent, so the launcher entry from the manifest is the one
        // tested.
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The node with every ad on, as the console would hold it. */
    private static void writeConfig() {
        Map<String, Object> node = new HashMap<>();
        // Flags are stored as Long, the type the Realtime Database returns for whole numbers.
        for (String flag : new String[]{"bannerStatus", "showAdmob", "showFacebook"}) node.put(flag, 1L);
        // Each ad id holds its own key name, so shown("facebookInterstitialId") can identify which
        // unit was displayed.
        for (String id : new String[]{"bannerId", "admobBannerId", "admobInterstitialId", "facebookInterstitialId", "facebookNativeId"}) node.put(id, id);
        node.put("moreAppsUrl", "https://example.com/apps");
        FirebaseDatabase.setValue("user", node);
    }

    private static boolean shown(String adUnit) {
        // True when any InterstitialAd log line reads exactly "shown: " followed by the unit.
        return ShadowLog.getLogsForTag("InterstitialAd").stream().anyMatch(l -> l.msg.equals("shown: " + adUnit));
    }

    @Test
    public void startPicksAnImageForTheEditor() {
        StartActivity start = launch();
        assertTrue(start.getApplication() instanceof MyApplication);
        // SaveActivity's constructor needs the ProjectManager that AppInitializer made.
        new SaveActivity();
        // The launch counter is stored as 1 after the first launch, and the launch itself asks for
        // permission with request code 10.
        assertEquals(1, start.getPreferences(0).getInt("count_key", 0));
        assertEquals(10, shadowOf(start).getLastRequestedPermission().requestCode);

        // First launch: the walkthrough, then the explained permission request.
        start.findViewById(R.id.llStart).performClick();
        IntentForResult detail = shadowOf(start).getNextStartedActivityForResult();
        // Without granted permissions, Start first opens DetailActivity for result with request
        // code 210.
        assertEquals(210, detail.requestCode);
        DetailActivity detailActivity = Robolectric.buildActivity(DetailActivity.class, detail.intent).setup().get();
        // Four skips take DetailActivity through to its end, where it sets RESULT_OK.
        for (int i = 0; i < 4; i++) detailActivity.findViewById(R.id.llSkip).performClick();
        assertEquals(RESULT_OK, shadowOf(detailActivity).getResultCode());
        shadowOf(start).receiveResult(detail.intent, RESULT_OK, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(start.getString(R.string.permissao_texto), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button repeats the permission request, this time with code 2.
        assertEquals(2, shadowOf(start).getLastRequestedPermission().requestCode);

        // A later launch, permissions granted and ads on: straight to the gallery chooser.
        shadowOf(start.getApplication()).grantPermissions(STORAGE);
        ComponentName gallery = new ComponentName("gallery", "gallery.Pick");
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        try { pick.addDataType("image/*"); } catch (IntentFilter.MalformedMimeTypeException e) { throw new AssertionError(e); }
        shadowOf(start.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(start.getPackageManager()).addIntentFilterForActivity(gallery, pick);
        start = launch();
        // Drops the intents from this launch so the next read returns the chooser.
        shadowOf(start).clearNextStartedActivities();
        // Config is written after launch; the native ad container must still fill with a view that
        // has a title.
        writeConfig();
        FrameLayout nativeAd = start.findViewById(R.id.native_ad_container);
        assertNotNull(nativeAd.getChildAt(0).findViewById(R.id.native_ad_title));
        start.findViewById(R.id.llStart).performClick();
        IntentForResult chooser = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(start).receiveResult(chooser.intent, RESULT_OK, new Intent().setData(image));
        IntentForResult editor = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(EditMotionActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(221, editor.requestCode);
        // The picked image goes to the editor as EXTRA_STREAM, with request code 221, after the
        // Facebook interstitial is shown.
        assertEquals(image, editor.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(shown("facebookInterstitialId"));
    }

    @Test
    public void rateMoreAppsPolicyAndShare() {
        StartActivity start = launch();
        start.findViewById(R.id.llRate).performClick();
        Intent rate = shadowOf(start).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + start.getPackageName(), rate.getDataString());
        // With activity checking on, the Play Store intent no longer resolves, so the same click
        // shows the toast instead.
        shadowOf(start.getApplication()).checkActivities(true);
        start.findViewById(R.id.llRate).performClick();
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
        shadowOf(start).clearNextStartedActivities();

        // No config yet: the URL is empty.
        start.findViewById(R.id.llMore).performClick();
        assertEquals("No Internet Connection!", ShadowToast.getTextOfLatestToast());

        // Turned off again so the policy intent below can be started.
        shadowOf(start.getApplication()).checkActivities(false);
        start.findViewById(R.id.ivPolicy).performClick();
        Intent policy = shadowOf(start).getNextStartedActivity();
        PolicyActivity policyActivity = Robolectric.buildActivity(PolicyActivity.class, policy).setup().get();
        ArrayList<View> text = new ArrayList<>();
        policyActivity.getWindow().getDecorView().findViewsWithText(text, start.getString(R.string.policy_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, text.size());
        policyActivity.onBackPressed();
        assertTrue(policyActivity.isFinishing());
        shadowOf(start).receiveResult(policy, shadowOf(policyActivity).getResultCode(), null);
        // Feeding PolicyActivity's result back to Start opens nothing further.
        assertNull(shadowOf(start).getNextStartedActivity());

        start.findViewById(R.id.llShare).performClick();
        // Share first writes image.png to the external cache, then sends it through the package's
        // FileProvider.
        assertNotNull(BitmapFactory.decodeFile(new File(start.getExternalCacheDir(), "image.png").getPath()));
        Intent share = shadowOf(start).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(start.getPackageName() + ".provider", stream.getAuthority());
    }

    @Test
    public void exitAsksFirst() throws InterruptedException {
        StartActivity start = launch();
        start.onBackPressed();
        IntentForResult exit = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(101, exit.requestCode);
        ExitActivity no = Robolectric.buildActivity(ExitActivity.class, exit.intent).setup().get();
        ImageView gif = no.findViewById(R.id.imageGIF);
        // The GIF loads off the main thread: poll up to 200 × 10 ms = 2 s, idling the main looper
        // each time so results posted back to it are applied.
        for (int i = 0; i < 200 && gif.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(gif.getDrawable());
        // Without remote config, the exit screen adds no banner.
        assertEquals(0, ((FrameLayout) no.findViewById(R.id.adBanner)).getChildCount());
        no.onBackPressed();
        // Back does not close the exit screen; only its buttons do.
        assertFalse(no.isFinishing());
        no.findViewById(R.id.btnno).performClick();
        assertTrue(no.isFinishing());
        shadowOf(start).receiveResult(exit.intent, shadowOf(no).getResultCode(), null);
        // The "no" result keeps Start running, and the "yes" result below finishes it.
        assertFalse(start.isFinishing());

        ExitActivity yes = Robolectric.buildActivity(ExitActivity.class, exit.intent).setup().get();
        yes.findViewById(R.id.btnyes).performClick();
        shadowOf(start).receiveResult(exit.intent, shadowOf(yes).getResultCode(), null);
        assertTrue(start.isFinishing());
    }

    @Test
    public void remoteConfigTurnsOnAds() {
        writeConfig();
        StartActivity start = launch();
        start.findViewById(R.id.llMore).performClick();
        // With config stored before launch, More Apps opens the configured URL.
        assertEquals("https://example.com/apps", shadowOf(start).getNextStartedActivity().getDataString());

        start.findViewById(R.id.llCreation).performClick();
        Intent creation = shadowOf(start).getNextStartedActivity();
        // Opening creations shows the AdMob interstitial, and the creations screen gets an AdView
        // banner.
        assertTrue(shown("admobInterstitialId"));
        MyCreationActivity creationActivity = Robolectric.buildActivity(MyCreationActivity.class, creation).setup().get();
        assertTrue(((FrameLayout) creationActivity.findViewById(R.id.adMobView)).getChildAt(0) instanceof AdView);

        start.onBackPressed();
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // With ads on, the exit screen's banner container holds an AdView.
        assertTrue(((FrameLayout) exit.findViewById(R.id.adBanner)).getChildAt(0) instanceof AdView);
    }
}
