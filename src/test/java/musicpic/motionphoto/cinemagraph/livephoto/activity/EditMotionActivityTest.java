/*
 * Exercises EditMotionActivity through its toolbar modes by sending synthetic touch events to the
 * canvas ImageView. setUp turns off the tutorial, draws a striped 200×200 photo and opens the
 * editor the way a user would: a PNG result delivered to StartActivity, then the intent it starts.
 * drag() maps photo coordinates through the current image matrix, so tests can name photo pixels
 * whatever the fit zoom is. Results are read back from the SelectionRegistry singleton,
 * MaskEditor's bitmap, the shown bitmap and the stored project.
 */
package musicpic.motionphoto.cinemagraph.livephoto.activity;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import app.export.MaskEditor;
import app.export.SelectionRegistry;
import model.MediaProject;
import musicpic.motionphoto.cinemagraph.livephoto.R;
import musicpic.motionphoto.cinemagraph.livephoto.SaveActivity;
import musicpic.motionphoto.cinemagraph.livephoto.Tutorial_Activity;
import musicpic.motionphoto.cinemagraph.livephoto.splashnative.StartActivity;
import overlay.OverlayLayer;
import storage.ProjectManager;

@RunWith(RobolectricTestRunner.class)
public class EditMotionActivityTest {
    /**
     * 200×200 ARGB image; setUp draws 10-pixel red stripes every 20 pixels on blue, so any moved
     * pixel changes colour.
     */
    private final Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
    private EditMotionActivity editor;
    private ImageView canvas;
    /**
     * Synthetic event clock in milliseconds, advanced by touch() for every event.
     */
    private long time;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Marks the tutorial as seen so the editor does not open it; tutorialOpensOnlyWhenNotSeen
        // clears this to test the other branch.
        prefs().edit().putBoolean("visualizouTutorial", true).commit();
        // 10 px red and blue stripes, so moved pixels change colour
        photo.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        for (int x = 0; x < 200; x += 20) {
            new Canvas(photo).drawRect(x, 0, x + 10, 200, red);
        }
        editor = open();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.preference_file_key), 0);
    }

    /** The photo as a picked PNG, through StartActivity's result into the editor. */
    private EditMotionActivity open() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Delivers the picked file as the result for request code 1, which makes StartActivity
        // start the editor for a result; that intent is then reused below.
        shadowOf(start).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
        // Clears the editor request from StartActivity's queue once its intent has been taken.
        shadowOf(start).clearNextStartedActivities();
        EditMotionActivity activity = Robolectric.buildActivity(EditMotionActivity.class, intent).setup().get();
        // Idling lets the editor finish loading the image before the canvas is read.
        shadowOf(Looper.getMainLooper()).idle();
        canvas = activity.findViewById(R.id.ivCanvas);
        return activity;
    }

    private Bitmap shown() {
        return ((BitmapDrawable) canvas.getDrawable()).getBitmap();
    }

    /**
     * Returns one of the nine image-matrix values, e.g. MSCALE_X for the zoom or MTRANS_X for the
     * horizontal pan.
     */
    private float matrix(int i) {
        float[] values = new float[9];
        canvas.getImageMatrix().getValues(values);
        return values[i];
    }

    private List<OverlayLayer> layers() {
        return SelectionRegistry.getInstance().getLayers();
    }

    private void tool(int id) {
        editor.findViewById(id).performClick();
    }

    /** Touch points in view pixels, one per pointer. */
    private void touch(int action, float... xy) {
        // One pointer per x,y pair; pointer ids match their index, as multi-touch events require.
        int n = xy.length / 2;
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Gestures a second apart, so no two taps make a double tap
        time += action == ACTION_DOWN ? 1000 : 10;
        canvas.dispatchTouchEvent(obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A one-finger drag through points in image pixels. */
    private void drag(float... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            float[] p = {xy[i], xy[i + 1]};
            // Converts photo pixels to view pixels with the current matrix, so a drag lands on the
            // same photo pixels at any zoom or pan.
            canvas.getImageMatrix().mapPoints(p);
            // The first pair sends DOWN, the last UP and any between MOVE, so two identical pairs
            // such as (50,60,50,60) make a tap.
            touch(i == 0 ? ACTION_DOWN : i == xy.length - 2 ? ACTION_UP : ACTION_MOVE, p);
        }
    }

    @Test
    public void pickedImageShows() {
        assertTrue(shown().sameAs(photo));
        // The 200-pixel photo is scaled up to fit the view, so the zoom is above 1.
        assertTrue(matrix(Matrix.MSCALE_X) > 1);
    }

    @Test
    public void motionDragAddsArrow() {
        tool(R.id.ll_motion);
        drag(20, 30, 60, 30, 100, 50);
        assertEquals(1, layers().size());
        OverlayLayer arrow = layers().get(0);
        // The arrow runs from the first to the last drag point, (20,30) to (100,50); the middle
        // point is not an end.
        assertEquals(20, arrow.getX(), 0.5);
        assertEquals(100, arrow.getX2(), 0.5);
        assertEquals(50, arrow.getY2(), 0.5);
        assertFalse(shown().sameAs(photo));
    }

    @Test
    public void sequenceLaysChainOfSequenceSize() {
        tool(R.id.ll_sequence);
        drag(10, 100, 100, 100, 190, 100);
        List<OverlayLayer> chain = layers();
        // One link per 64 screen pixels of drag, truncated: at zoom 1.6, 180 photo pixels are 288
        // screen pixels, and 288/64 = 4.5 gives 4 links.
        assertEquals((int) (180 * matrix(Matrix.MSCALE_X) / 64), chain.size());
        // Links are chained, each starting where the previous one ends.
        assertEquals(chain.get(0).getX2(), chain.get(1).getX(), 0.01);
    }

    @Test
    public void stabilizeTapAddsAnchor() {
        tool(R.id.ll_stabilized);
        drag(50, 60, 50, 60);
        assertTrue(layers().get(0).isAnchor());
        assertEquals(60, layers().get(0).getY(), 0.5);
    }

    @Test
    public void maskPaintsAndEraserRemoves() {
        tool(R.id.ll_mask);
        drag(110, 100, 110, 100);
        assertEquals(255, Color.alpha(MaskEditor.getMaskBitmap().getPixel(110, 100)));
        // The painted mask shows on the displayed image, so that pixel no longer matches the
        // photo.
        assertNotEquals(photo.getPixel(110, 100), shown().getPixel(110, 100));
        tool(R.id.ll_eraser);
        drag(110, 100, 110, 100);
        assertEquals(0, Color.alpha(MaskEditor.getMaskBitmap().getPixel(110, 100)));
    }

    @Test
    public void selectAndDeleteRemovesSelected() {
        // The photo is fitted at a zoom of about 1.6; a tap selects within 20 screen pixels
        float zoom = matrix(Matrix.MSCALE_X);
        tool(R.id.ll_motion);
        drag(20, 20, 30, 20);
        drag(35, 10, 50, 10);
        tool(R.id.ll_stabilized);
        drag(150, 150, 150, 150);
        tool(R.id.ll_select);
        // No tap at this zoom, so the arrow 25 image pixels beside its start stays out
        drag(10, 10, 30, 30);
        View delete = editor.findViewById(R.id.btDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The first arrow was deleted; the second arrow (starting at x 35) and the anchor remain,
        // in that order.
        assertEquals(2, layers().size());
        assertEquals(35, layers().get(0).getX(), 0.5);
        assertEquals(View.INVISIBLE, delete.getVisibility());
        // 30 screen pixels right of the anchor, converted to photo pixels by dividing by the zoom,
        // is outside the 20-pixel tap radius; at zoom 1.6 that is 18.75 photo pixels.
        drag(150 + 30 / zoom, 150, 150 + 30 / zoom, 150);
        assertFalse(layers().get(1).isSelected());
        // 10 screen pixels, 6.25 photo pixels at zoom 1.6, is inside the radius, so the anchor is
        // selected.
        drag(150 + 10 / zoom, 150, 150 + 10 / zoom, 150);
        assertTrue(layers().get(1).isSelected());
    }

    @Test
    public void zoomPinchesAndPans() {
        tool(R.id.ll_zoom);
        float scale = matrix(Matrix.MSCALE_X);
        touch(ACTION_DOWN, 60, 100);
        // Second pointer down: the fingers start 200 pixels apart.
        touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 60, 100, 260, 100);
        touch(ACTION_MOVE, 40, 100, 280, 100);
        touch(ACTION_MOVE, 10, 100, 310, 100);
        touch(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, 10, 100, 310, 100);
        touch(ACTION_UP, 10, 100);
        // The moves spread the fingers to 240 and then 300 pixels; the expected zoom uses 240 as
        // the base, a factor of 300/240 = 1.25, so the step from 200 to 240 is not counted.
        assertEquals(scale * 300 / 240, matrix(Matrix.MSCALE_X), 0.01);
        float x = matrix(Matrix.MTRANS_X);
        touch(ACTION_DOWN, 100, 100);
        // With the pinch over, one finger moved 30 pixels pans the image by exactly 30 pixels.
        touch(ACTION_MOVE, 130, 100);
        assertEquals(x + 30, matrix(Matrix.MTRANS_X), 0.01);
    }

    @Test
    public void previewMovesArrowsButNotMask() {
        tool(R.id.ll_motion);
        // Two arrows across rows 50 and 150; the mask tap below covers (100,150) on the second
        // arrow.
        drag(40, 50, 160, 50);
        drag(40, 150, 160, 150);
        tool(R.id.ll_mask);
        drag(100, 150, 100, 150);
        editor.findViewById(R.id.btPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Copied so the comparison keeps the first frame's pixels even if the view's bitmap is
        // redrawn.
        Bitmap first = shown().copy(Bitmap.Config.ARGB_8888, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Half a second into playback, the unmasked arrow has moved the stripes at (100,50), while
        // the masked pixel (100,150) stays the same.
        assertNotEquals(first.getPixel(100, 50), shown().getPixel(100, 50));
        assertEquals(first.getPixel(100, 150), shown().getPixel(100, 150));
    }

    @Test
    public void saveOpensSaveActivityOnStoredProject() {
        tool(R.id.ll_motion);
        drag(20, 20, 80, 40);
        // Commits a 4000 ms duration, which the stored project must carry.
        editor.onDurationCommitted(4000);
        editor.findViewById(R.id.btSave).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), intent.getComponent().getClassName());
        MediaProject project = intent.getParcelableExtra(SaveActivity.EXTRA_PROJECT);
        MediaProject stored = ProjectManager.getInstance(editor).loadProject(project.getId());
        assertEquals(4000, stored.getDuration());
        assertEquals(80, stored.getLayers().get(0).getX2(), 0.5);
        // Also checks that SaveActivity can be built from the intent the editor sent.
        Robolectric.buildActivity(SaveActivity.class, intent).setup();
    }

    @Test
    public void tutorialOpensOnlyWhenNotSeen() throws Exception {
        // The editor from setUp started nothing, because the seen flag was set.
        assertNull(shadowOf(editor).getNextStartedActivity());
        prefs().edit().clear().commit();
        Intent tutorial = shadowOf(open()).getNextStartedActivity();
        assertEquals(Tutorial_Activity.class.getName(), tutorial.getComponent().getClassName());
    }
}
