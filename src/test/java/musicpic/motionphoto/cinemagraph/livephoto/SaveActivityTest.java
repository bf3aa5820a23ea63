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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import model.MediaProject;
import musicpic.motionphoto.cinemagraph.livephoto.activity.MyCreationActivity;
import overlay.OverlayLayer;
import storage.ProjectManager;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {

    private MediaProject project;

    /** A saved 64x48 photo with one arrow and its left half masked, opened in SaveActivity. */
    private SaveActivity open(boolean withEncoder) {
        TestDevice.setUp(withEncoder);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        project = new MediaProject(photo);
        project.setLayers(new ArrayList<>(Arrays.asList(new OverlayLayer(40, 20, 56, 28))));
        Bitmap mask = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(mask).clipRect(0, 0, 32, 48);
        new Canvas(mask).drawColor(Color.RED);
        project.setOverlayBitmap(mask);
        project.save(ProjectManager.getInstance(RuntimeEnvironment.getApplication()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class)
                .putExtra(SaveActivity.EXTRA_PROJECT, project);
        return Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
    }

    private static void release(SaveActivity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private MediaProject stored() {
        return ProjectManager.getInstance(null).loadProject(project.getId());
    }

    @Test
    public void barsAreStoredOnRelease() {
        SaveActivity activity = open(true);
        release(activity, R.id.seekTempoSave, 8000);
        assertEquals(2000, stored().getDuration());
        assertEquals(56f, stored().getLayers().get(0).getX2(), 0f);
        release(activity, R.id.seekResolucaoSave, 640);
        assertEquals(1120, stored().getResolution());
    }

    @Test
    public void saveEncodesTheLoopIntoTheSavedFolderAndOpensCreations() {
        SaveActivity activity = open(true);
        release(activity, R.id.seekTempoSave, 7000);
        activity.findViewById(R.id.btSalvar).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File[] files = new File(Environment.getExternalStorageDirectory(), "MotionPhoto/video").listFiles();
        assertEquals(1, files.length);
        // 3 s at 30 fps; the host's encoder passes each 64x48 YUV 4:2:0 frame through whole.
        assertEquals(90 * 64 * 48 * 3 / 2, files[0].length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyCreationActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MyCreationActivity.class, next).setup();
        assertTrue(MyCreationActivity.videoPaths.contains(files[0].getPath()));
    }

    @Test
    public void noEncoderEndsInTheErrorToastWithTheScreenUsable() {
        SaveActivity activity = open(false);
        activity.findViewById(R.id.btSalvar).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.error_video), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
