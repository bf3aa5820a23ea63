/*
 * Robolectric test that starts EditMotionActivity with a blank 64 x 48 PNG. It puts three layers
 * in the process-wide SelectionRegistry and drives the MaskEditor singleton through a drag
 * selection, a tap selection and the delete button. Both singletons are shared with the activity,
 * so the layers added here are the ones it deletes from.
 */
package app.export;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import musicpic.motionphoto.cinemagraph.livephoto.R;
import musicpic.motionphoto.cinemagraph.livephoto.activity.EditMotionActivity;
import overlay.OverlayLayer;

@RunWith(RobolectricTestRunner.class)
public class SelectionRegistryTest {

    @Test
    public void dragSelectsInsideTapSelectsNearAndDeleteRemovesThem() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The activity is given the image as an EXTRA_STREAM file URI.
        Intent intent = new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
        Activity activity = Robolectric.buildActivity(EditMotionActivity.class, intent).setup().get();
        MaskEditor editor = MaskEditor.getInstance(activity);
        SelectionRegistry registry = SelectionRegistry.getInstance();
        OverlayLayer inside = new OverlayLayer(10, 10, 20, 10);
        OverlayLayer near = new OverlayLayer(40, 30, 50, 30);
        OverlayLayer anchor = new OverlayLayer(60, 5, 60, 5);
        registry.add(inside);
        registry.add(near);
        registry.add(anchor);

        // A drag selects the starts inside its rectangle
        editor.startSelection(new OverlayLayer(5, 5, 5, 5), new OverlayLayer(30, 20, 30, 20), 1f);
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(inside.isSelected(), near.isSelected(), anchor.isSelected()));
        // A tap (at scale 0.5, within 10 px) selects the starts near it instead
        editor.startSelection(new OverlayLayer(43, 32, 43, 32), new OverlayLayer(44, 32, 44, 32), 0.5f);
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(inside.isSelected(), near.isSelected(), anchor.isSelected()));

        // The editor ends a selection drag this way; the editor is one per process
        editor.setRectMode(false);
        activity.findViewById(R.id.btDelete).performClick();
        // Only the selected layer is removed, and the others keep their order.
        assertEquals(Arrays.asList(inside, anchor), registry.getLayers());
    }
}
