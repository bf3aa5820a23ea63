/*
 * Drives SaveActivity under Robolectric against a small stored photo project. It checks that the
 * seek bars persist duration and resolution, that saving encodes a loop into the saved video
 * folder and opens MyCreationActivity, and that encoder trouble ends in a fallback or an error
 * toast. open() must run first in every test, because it sets `project`, whose id stored()
 * reloads, and TestDevice decides whether an encoder exists. AsyncTasks run inline and the main
 * looper is idled after each click, so an export has finished by the next assertion. TestDevice's
 * pass-through encoder makes a file's length equal its raw frame bytes, which the size checks rely
 * on.
 */
package musicpic.motionphoto.cinemagraph.livephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import app.export.AppUtils;
import app.export.VideoExporter;
import model.MediaProject;
import musicpic.motionphoto.cinemagraph.livephoto.activity.MyCreationActivity;
import overlay.OverlayLayer;
import storage.ProjectManager;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {

    /**
     * Set by open() and reused by stored() and the export tests, so each test must call open()
     * before anything else.
     */
    private MediaProject project;

    /** A saved 64x48 photo with one arrow and its left half masked, opened in SaveActivity. */
    private SaveActivity open(boolean withEncoder) {
        TestDevice.setUp(withEncoder);
        // AsyncTasks run on the calling thread, so the export started by a click completes before
        // the looper idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        project = new MediaProject(photo);
        // The layer spans (40,20) to (56,28); barsAreStoredOnRelease reads X2 back as 56 to show
        // that storing a bar leaves the layers intact.
        project.setLayers(new ArrayList<>(Arrays.asList(new OverlayLayer(40, 20, 56, 28))));
        Bitmap mask = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(mask).clipRect(0, 0, 32, 48);
        new Canvas(mask).drawColor(Color.RED);
        project.setOverlayBitmap(mask);
        // Saved before the activity starts so there is a stored copy for stored() to reload and
        // for SaveActivity to update.
        project.save(ProjectManager.getInstance(RuntimeEnvironment.getApplication()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class)
                .putExtra(SaveActivity.EXTRA_PROJECT, project);
        return Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
    }

    /**
     * Sets the bar, then calls the listener's stop-tracking callback directly, because setProgress
     * alone does not simulate the finger lifting, and the value is stored on release.
     */
    private static void release(SaveActivity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private MediaProject stored() {
        // Reads back from storage, so the assertions see what SaveActivity persisted rather than
        // the in-memory project.
        return ProjectManager.getInstance(null).loadProject(project.getId());
    }

    @Test
    public void barsAreStoredOnRelease() {
        SaveActivity activity = open(true);
        // The stored 2 s shows as it is.
        assertEquals(8000, ((SeekBar) activity.findViewById(R.id.seekTempoSave)).getProgress());
        release(activity, R.id.seekTempoSave, 8000);
        assertEquals(2000, stored().getDuration());
        assertEquals(56f, stored().getLayers().get(0).getX2(), 0f);
        release(activity, R.id.seekResolucaoSave, 640);
        // 1120 is the stored resolution this test expects for a bar value of 640.
        assertEquals(1120, stored().getResolution());
    }

    @Test
    public void saveEncodesTheLoopIntoTheSavedFolderAndOpensCreations() {
        SaveActivity activity = open(true);
        // Per the pairing above, 7000 gives a 3 s loop, which the file-size check below counts as
        // 90 frames.
        release(activity, R.id.seekTempoSave, 7000);
        activity.findViewById(R.id.btSalvar).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File[] files = new File(Environment.getExternalStorageDirectory(), "MotionPhoto/video").listFiles();
        // Exactly one file: the save writes only the video into that folder.
        assertEquals(1, files.length);
        // 3 s at 30 fps; the host's encoder passes each 64x48 YUV 4:2:0 frame through whole.
        assertEquals(90 * 64 * 48 * 3 / 2, files[0].length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyCreationActivity.class.getName(), next.getComponent().getClassName());
        // Building the creations screen from the forwarded intent fills its static videoPaths,
        // which must now list the new file.
        Robolectric.buildActivity(MyCreationActivity.class, next).setup();
        assertTrue(MyCreationActivity.videoPaths.contains(files[0].getPath()));
    }

    @Test
    public void aLaterEncoderSavesWhenTheFirstFails() {
        // With no host encoder, the list holds only the two added below: a surface-input one
        // first, then a planar YUV one.
        SaveActivity activity = open(false);
        TestDevice.addEncoder("OMX.surface.avc.encoder", CodecCapabilities.COLOR_FormatSurface);
        TestDevice.addEncoder("OMX.google.h264.encoder", CodecCapabilities.COLOR_FormatYUV420Planar);
        activity.findViewById(R.id.btSalvar).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The success toast and the hand-off appear only if the export goes on to the second
        // encoder after the first one fails.
        assertEquals(activity.getString(R.string.save_msg_salvo), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyCreationActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Written by the listener's onComplete; stays null when the export fails.
     */
    private File exported;

    /** A 100 ms loop (3 frames) exported as SaveActivity does, at API level sdk; the finished file or null. */
    private File export(SaveActivity activity, MediaProject source, int sdk, int maxSize, Object... params) {
        // Reset so a failed export returns null instead of the file from an earlier call in the
        // same test.
        exported = null;
        AppUtils.getFolder(activity.getString(R.string.saved_folder));
        VideoExporter exporter = new VideoExporter(activity, source);
        exporter.setBitrate(100);
        exporter.setMaxSize(maxSize);
        exporter.setOverlayEnabled(true);
        exporter.setListener(new VideoExporter.ExportListener() {
            public void onStart(int frames) {}
            public void onFrame(int frame) {}
            public void onComplete(File output) { exported = output; }
            public void onError(String message) {}
        });
        int realSdk = Build.VERSION.SDK_INT;
        // The exporter is made to see this API level, and the finally block restores the real one
        // so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            exporter.execute(params);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", realSdk);
        }
        return exported;
    }

    @Test
    public void exportWithoutPreviewOnBothPathsAndLegacyKeepsTheCrop() {
        SaveActivity activity = open(true);
        // API level 35, with "out" as the only parameter, just has to produce a non-empty file.
        assertTrue(export(activity, project, 35, 880, "out").length() > 0);
        // Old devices: a 32x24 crop, halved into 16x12 frames, every one of them.
        project.getCropRect().set(16, 12, 48, 36);
        // 3 frames × (16×12 × 3/2) = 3 × 288 = 864 bytes; with maxSize 16 the 32-pixel-wide crop
        // is halved.
        assertEquals(3 * 16 * 12 * 3 / 2, export(activity, project, 22, 16, "out").length());
    }

    @Test
    public void legacyFramesKeepTheStillAreaOpaqueUnderAWhiteStrip() throws Exception {
        SaveActivity activity = open(true);
        // Red left half, blue right half; the arrow pulls red into the masked right half.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Canvas red = new Canvas(photo);
        red.clipRect(0, 0, 32, 48);
        red.drawColor(Color.RED);
        MediaProject source = new MediaProject(photo);
        // A horizontal arrow along row 24 from x 28 to x 36, so it crosses the red/blue boundary
        // at x 32.
        source.setLayers(new ArrayList<>(Arrays.asList(new OverlayLayer(28, 24, 36, 24))));
        Bitmap mask = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Canvas masked = new Canvas(mask);
        // Unlike open()'s mask, the clip and the fill share one canvas here, so only the right
        // half x 32..63 is masked.
        masked.clipRect(32, 0, 64, 48);
        masked.drawColor(Color.RED);
        source.setOverlayBitmap(mask);
        // A 100×1 bitmap passed as a second export parameter after "out".
        Bitmap preview = Bitmap.createBitmap(100, 1, Bitmap.Config.ARGB_8888);
        byte[] yuv = Files.readAllBytes(export(activity, source, 22, 64, "out", preview).toPath());

        // Frame 1's Y plane: the masked pixel stays pure blue, the strip's left end is near white.
        int frame1 = 64 * 48 * 3 / 2;
        // Row 24, column 34: on the arrow's row and inside the masked right half.
        assertEquals(41, yuv[frame1 + 24 * 64 + 34] & 0xff);
        // Row 5, column 1, near the top-left corner of frame 1.
        assertTrue((yuv[frame1 + 5 * 64 + 1] & 0xff) > 200);
    }

    @Test
    public void noEncoderEndsInTheErrorToastWithTheScreenUsable() {
        SaveActivity activity = open(false);
        activity.findViewById(R.id.btSalvar).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.error_video), ShadowToast.getTextOfLatestToast());
        // After the failure the progress dialog is gone, the orientation is back to sensor,
        // nothing else opens, and the screen stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
