/*
 * Static helpers shared by the app's screens, all stateless. They fall into four groups: resource
 * lookup through ContextCompat, folders and media scanning on external storage, a permission check
 * that asks the user only when needed, and the two bitmaps an export builds from the photo and its
 * mask. Each export frame is the moving copy from composeBackground with composeForeground drawn
 * over it, so the masked area stays still.
 */
package app.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.File;

import musicpic.motionphoto.cinemagraph.livephoto.OnDoneListener;

/**
 * App-wide helpers: resources, the saved-videos folder, the media scan, the permission request and
 * the photo layers an export animates.
 */
public class AppUtils {

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    /**
     * A mutated copy, so the tint does not reach other users of the same drawable.
     */
    public static Drawable getTintedDrawable(Context context, int id, int color) {
        // wrap makes the tint work on every API level, and mutate gives this drawable its own
        // state.
        Drawable drawable = DrawableCompat.wrap(getDrawable(context, id)).mutate();
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The named folder on external storage; it may not exist yet.
     */
    public static File getStorageDir(String name) {
        // Built from the public storage root, so reading or writing it needs the storage
        // permissions.
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /**
     * The named folder on external storage, created when missing.
     */
    public static File getFolder(String name) {
        File folder = getStorageDir(name);
        if (!folder.exists()) {
            // The result of mkdirs is not checked, so callers get the File even when creation
            // failed.
            folder.mkdirs();
        }
        return folder;
    }

    public static void scanMediaFile(Context context, File file) {
        // A null MIME type leaves the scanner to judge the type from the file, and a null callback
        // means the caller never hears when the scan is done.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Calls onDone at once when every permission is granted; otherwise explains why with title and
     * text, then asks for them under code. The answer reaches the activity's
     * onRequestPermissionsResult.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions, String title, String text, final int code, OnDoneListener listener) {
        boolean granted = true;
        // The loop checks every permission even after one fails; granted ends true only when none
        // is missing.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            listener.onDone();
            return;
        }
        // The dialog has only an OK button and no cancel, so the system prompt is the only way
        // forward; listener is not called on this path.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, permissions, code);
                    }
                })
                .show();
    }

    /**
     * What the layer stack animates: a mutable copy of the photo. The still-area mask (overlay)
     * is left to composeForeground, which covers it on every frame.
     */
    public static Bitmap composeBackground(Bitmap background, Bitmap overlay, Bitmap.Config config) {
        return background.copy(config, true);
    }

    /**
     * The photo's pixels under the still-area mask, opaque, and transparent elsewhere (all of it
     * when there is no mask). A mask of another size is stretched to the photo's.
     */
    public static Bitmap composeForeground(Bitmap background, Bitmap overlay, Bitmap.Config config) {
        int w = background.getWidth();
        int h = background.getHeight();
        Bitmap foreground = Bitmap.createBitmap(w, h, config);
        // The foreground is still fully transparent here, so with no mask the whole frame moves.
        if (overlay == null) {
            return foreground;
        }
        if (overlay.getWidth() != w || overlay.getHeight() != h) {
            overlay = Bitmap.createScaledBitmap(overlay, w, h, false);
        }
        // Both arrays hold one ARGB int per pixel in rows of w, so index i is the same pixel in
        // photo and mask.
        int[] pixels = new int[w * h];
        int[] mask = new int[w * h];
        background.getPixels(pixels, 0, w, 0, 0, w, h);
        overlay.getPixels(mask, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Any mask alpha above 0 counts as masked. For example, mask 0x01000000 with photo
            // pixel 0x80FF0000 gives 0xFFFF0000, and mask alpha 0 gives 0.
            pixels[i] = (mask[i] >>> 24) > 0 ? pixels[i] | 0xFF000000 : 0;
        }
        foreground.setPixels(pixels, 0, w, 0, 0, w, h);
        return foreground;
    }
}
