/*
 * Fills the app's saved folder with a mix of files, opens MyCreationActivity and checks which
 * files it lists, what its play, share, delete and close actions send, and how it behaves without
 * mounted storage. open() must set the storage state before the activity is built, because listing
 * happens as the activity starts. Each row action is reached through the RecyclerView's first view
 * holder, so tests read videoPaths.get(0) to know which file that row holds. videoPaths is static,
 * so tests check it right after each open() rather than relying on earlier contents.
 */
package musicpic.motionphoto.cinemagraph.livephoto.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import app.export.AppUtils;
import musicpic.motionphoto.cinemagraph.livephoto.R;

@RunWith(RobolectricTestRunner.class)
public class MyCreationActivityTest {

    private File a, b;

    /** Two valid videos, one .mp4 under 1 KB and one other file over 1 KB. */
    private MyCreationActivity open(String storageState) throws Exception {
        ShadowEnvironment.setExternalStorageState(storageState);
        File dir = AppUtils.getFolder(RuntimeEnvironment.getApplication().getString(R.string.saved_folder));
        // a.mp4 (2048 bytes) and b.mp4 (3000 bytes) are the only files expected in the list;
        // small.mp4 is too small and notes.txt is not an .mp4.
        a = write(dir, "a.mp4", 2048);
        b = write(dir, "b.mp4", 3000);
        write(dir, "small.mp4", 100);
        write(dir, "notes.txt", 2048);
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        // Idles the main looper so any listing work posted during setup has run before the test
        // reads the list.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static File write(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    private static void click(MyCreationActivity activity, int id) {
        RecyclerView rv = activity.findViewById(R.id.rv_mycreation);
        // Always acts on adapter position 0, the row for videoPaths.get(0).
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(id).performClick();
    }

    @Test
    public void listsValidVideosPlaysSharesAndCloses() throws Exception {
        // FileProvider keeps its roots per process, but each test has a new external folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        MyCreationActivity activity = open(Environment.MEDIA_MOUNTED);
        // Compared as sets, because the test does not fix the listing order.
        assertEquals(new HashSet<>(Arrays.asList(a.getPath(), b.getPath())), new HashSet<>(MyCreationActivity.videoPaths));
        RecyclerView rv = activity.findViewById(R.id.rv_mycreation);
        assertEquals(2, rv.getAdapter().getItemCount());
        File first = new File(MyCreationActivity.videoPaths.get(0));

        click(activity, R.id.ivPlayVideo);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // Play sends ACTION_VIEW with a plain file URI.
        assertEquals(Uri.fromFile(first), play.getData());

        click(activity, R.id.ivShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        // Share wraps ACTION_SEND in a chooser and passes a FileProvider content URI under the
        // authority package name + ".provider".
        assertEquals(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", first),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.ivPlay).performClick();
        // The close button ends the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteConfirmedRemovesFileAndRow() throws Exception {
        MyCreationActivity activity = open(Environment.MEDIA_MOUNTED);
        File first = new File(MyCreationActivity.videoPaths.get(0));
        click(activity, R.id.ivDelete);
        // Confirming in the dialog deletes the file; the looper idle lets the list update that
        // follows run.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnyes).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(first.exists());
        RecyclerView rv = activity.findViewById(R.id.rv_mycreation);
        // Two rows before, one after; the static path list is updated too, and the dialog is
        // dismissed.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertFalse(MyCreationActivity.videoPaths.contains(first.getPath()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unmountedStorageShowsToastAndEmptyList() throws Exception {
        MyCreationActivity activity = open(Environment.MEDIA_UNMOUNTED);
        assertEquals("Error! No SDCARD Found!", ShadowToast.getTextOfLatestToast());
        RecyclerView rv = activity.findViewById(R.id.rv_mycreation);
        // The files were still written, but with storage unmounted the screen only shows the toast
        // and lists nothing.
        assertEquals(0, rv.getAdapter().getItemCount());
    }
}
