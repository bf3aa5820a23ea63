/*
 * Models one editable cinemagraph and its storage in a per-id folder. The text properties (id,
 * names, loop length, export size, bounds, crop and layer end points) travel as one JSON object,
 * used both for project.json and for the Parcel, so disk and Intent transfer share a format. The
 * photo and mask are kept as PNG files next to it: save writes them, and load reads them back
 * after fromFolder or unparcelling, which restore properties only. photoSaved keeps later saves
 * from rewriting the unchanged photo.
 */
package model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import musicpic.motionphoto.cinemagraph.livephoto.SaveActivity;
import overlay.OverlayLayer;
import storage.ProjectManager;

/**
 * One cinemagraph: the photo, the still-area mask, the motion arrows, the loop length and the
 * export size. save stores it in its folder of the ProjectManager, under an id given on the first
 * save; a parcel carries the properties only, and load reads the bitmaps back.
 */
public class MediaProject implements Parcelable {

    private static final String PROPERTIES = "project.json", PHOTO = "photo.png", MASK = "mask.png";

    /**
     * 0 means not yet saved; the first save takes a new id from the ProjectManager and keeps it.
     */
    private long id;
    private String name;
    private String title;
    private Bitmap bitmap;
    private Bitmap overlayBitmap;
    private List<OverlayLayer> layers = new ArrayList<>();
    /**
     * Loop length in milliseconds.
     */
    private int duration = 2000;
    private int resolution = SaveActivity.DEFAULT_RESOLUTION;
    private Rect bounds;
    private Rect cropRect;
    /** Whether photo.png holds the current photo, so saves after the first skip rewriting it. */
    private boolean photoSaved;

    /**
     * A new, unsaved project on this photo, named after the time it was made.
     */
    public MediaProject(Bitmap photo) {
        name = "motion_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        title = name;
        setBitmap(photo);
    }

    /**
     * Used by fromFolder and the Parcel creator. Bitmaps stay null until load, and photoSaved is
     * set because such a project came from data whose photo is already on disk.
     */
    private MediaProject(JSONObject json) throws JSONException {
        id = json.getLong("id");
        name = json.getString("name");
        title = json.getString("title");
        duration = json.getInt("duration");
        resolution = json.getInt("resolution");
        bounds = toRect(json.getJSONArray("bounds"));
        cropRect = toRect(json.getJSONArray("crop"));
        JSONArray array = json.getJSONArray("layers");
        for (int i = 0; i < array.length(); i++) {
            JSONArray l = array.getJSONArray(i);
            // Each layer is stored as [x, y, x2, y2], the same order toJson writes.
            layers.add(new OverlayLayer((float) l.getDouble(0), (float) l.getDouble(1),
                    (float) l.getDouble(2), (float) l.getDouble(3)));
        }
        photoSaved = true;
    }

    /**
     * The project stored in folder, without its bitmaps.
     */
    public static MediaProject fromFolder(File folder) {
        File file = new File(folder, PROPERTIES);
        // The whole file is read at once, and its length is cast to int, so the file must be under
        // 2 GB.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            return new MediaProject(new JSONObject(new String(bytes, "UTF-8")));
        } catch (IOException | JSONException e) {
            // I/O and JSON failures both turn into an unchecked exception that names the folder.
            throw new IllegalStateException("Project not readable: " + folder, e);
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (OverlayLayer l : layers) {
            array.put(new JSONArray().put(l.getX()).put(l.getY()).put(l.getX2()).put(l.getY2()));
        }
        // bounds and crop are set by every constructor path, so toJson(Rect) never gets null here.
        return new JSONObject().put("id", id).put("name", name).put("title", title)
                .put("duration", duration).put("resolution", resolution)
                .put("bounds", toJson(bounds)).put("crop", toJson(cropRect)).put("layers", array);
    }

    private static JSONArray toJson(Rect r) {
        return new JSONArray().put(r.left).put(r.top).put(r.right).put(r.bottom);
    }

    private static Rect toRect(JSONArray a) throws JSONException {
        return new Rect(a.getInt(0), a.getInt(1), a.getInt(2), a.getInt(3));
    }

    /**
     * Writes the properties, the photo when it changed, and the mask (removed when there is none).
     */
    public void save(ProjectManager manager) {
        if (id == 0) {
            id = manager.nextId();
        }
        File folder = manager.getFolder(id);
        folder.mkdirs();
        try {
            // project.json is written first, so a photo write that fails still leaves the new
            // properties on disk.
            try (OutputStream out = new FileOutputStream(new File(folder, PROPERTIES))) {
                out.write(toJson().toString().getBytes("UTF-8"));
            }
            if (!photoSaved) {
                writePng(bitmap, new File(folder, PHOTO));
                photoSaved = true;
            }
            if (overlayBitmap != null) {
                writePng(overlayBitmap, new File(folder, MASK));
            } else {
                // Deleting a stale mask keeps load from bringing back a mask the user has cleared.
                new File(folder, MASK).delete();
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Project not saved: " + folder, e);
        }
    }

    private static void writePng(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality value and keeps the mask's alpha with no loss.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Reads the photo and the mask (null when none was painted) back, both mutable for the editor.
     * The manager knows the folder, so the context is not needed.
     */
    public void load(Context context, ProjectManager manager) {
        File folder = manager.getFolder(id);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        // decodeFile returns null for a missing file, which is how a project with no mask gets a
        // null overlay. The shared options make both results mutable.
        bitmap = BitmapFactory.decodeFile(new File(folder, PHOTO).getPath(), options);
        overlayBitmap = BitmapFactory.decodeFile(new File(folder, MASK).getPath(), options);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        // Width and height come from bounds, so they stay readable after unparcelling, before any
        // bitmap is loaded.
        return bounds.width();
    }

    public int getHeight() {
        return bounds.height();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * A new photo: bounds and crop become its full rect.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        cropRect = new Rect(bounds);
        // Clearing the flag makes the next save write this photo over photo.png.
        photoSaved = false;
    }

    public Bitmap getOverlayBitmap() {
        return overlayBitmap;
    }

    public void setOverlayBitmap(Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;
    }

    public List<OverlayLayer> getLayers() {
        return layers;
    }

    public void setLayers(List<OverlayLayer> layers) {
        // Keeps the caller's list itself, so the caller should pass a copy it will not edit
        // further.
        this.layers = layers;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public Rect getBounds() {
        return bounds;
    }

    public Rect getCropRect() {
        return cropRect;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // Only the JSON goes into the Parcel; the bitmaps are too large and already sit in the
            // project folder.
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<MediaProject> CREATOR = new Creator<MediaProject>() {
        @Override
        public MediaProject createFromParcel(Parcel source) {
            try {
                // An unparcelled project has null bitmaps until load is called with the same
                // ProjectManager.
                return new MediaProject(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public MediaProject[] newArray(int size) {
            return new MediaProject[size];
        }
    };
}
