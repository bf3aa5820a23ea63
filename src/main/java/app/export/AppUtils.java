package app.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.File;

import musicpic.motionphoto.cinemagraph.livephoto.OnDoneListener;

/**
 * App-wide helpers: resources, the saved-videos folder, the media scan and the permission request.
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
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /**
     * The named folder on external storage, created when missing.
     */
    public static File getFolder(String name) {
        File folder = getStorageDir(name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public static void scanMediaFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Calls onDone at once when every permission is granted; otherwise explains why with title and
     * text, then asks for them under code. The answer reaches the activity's
     * onRequestPermissionsResult.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions, String title, String text, final int code, OnDoneListener listener) {
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            listener.onDone();
            return;
        }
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
}
