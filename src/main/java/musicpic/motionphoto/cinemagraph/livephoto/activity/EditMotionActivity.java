/*
 * Runs the cinemagraph editor screen. Touches on the canvas are mapped from view to photo pixels
 * and, by MaskEditor's current mode, become arrows, still points, mask strokes, a selection
 * rectangle, an arrow chain or a pan and zoom. Arrows live in SelectionRegistry, and redraw paints
 * the photo, layers and mask into workBitmap. MaskEditor calls back onShow and onHide to start and
 * stop a Handler loop that blends two FrameRenderer frames into a seamless preview. Save copies
 * layers and mask into the MediaProject, writes it through ProjectManager and passes it to
 * SaveActivity.
 */
package musicpic.motionphoto.cinemagraph.livephoto.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.export.AppUtils;
import app.export.FrameRenderer;
import app.export.MaskEditor;
import app.export.SelectionRegistry;
import model.MediaProject;
import musicpic.motionphoto.cinemagraph.livephoto.R;
import musicpic.motionphoto.cinemagraph.livephoto.SaveActivity;
import musicpic.motionphoto.cinemagraph.livephoto.Tutorial_Activity;
import overlay.OverlayLayer;
import storage.ProjectManager;
import v4.LayerStack;

/**
 * The editor: opens the picked photo (EXTRA_STREAM) as a new project, hosts MaskEditor's tools on
 * the canvas, previews the loop and hands the saved project to SaveActivity.
 */
public class EditMotionActivity extends AppCompatActivity implements MaskEditor.EditCallback, View.OnClickListener, View.OnTouchListener {

    private MediaProject project;
    private MaskEditor maskEditor;
    private ImageView canvasView;
    private ImageView previewIcon;
    /**
     * What the canvas shows, at the photo's size: the photo with arrows and mask, or a preview
     * frame. The view's image matrix maps it to the screen; its scale is the zoom.
     */
    private Bitmap workBitmap;
    /** The arrow being dragged in motion mode, drawn until the finger lifts. */
    private OverlayLayer dragLayer;
    /**
     * Used only in zoom mode (mode 7), by zoomTouch.
     */
    private ScaleGestureDetector scaleDetector;
    // Drag start and last chain point in image pixels, last touch in view pixels for panning
    private float startX, startY, lastX, lastY, lastViewX, lastViewY;
    /**
     * Loop length used by the preview. The slider updates it while dragging, and it reaches the
     * project only on commit.
     */
    private int previewDuration;
    private long previewStart;
    /**
     * Built in onShow from the photo and the current layers, and released in onHide.
     */
    private LayerStack previewStack;
    /**
     * The still part of every preview frame: the stack's own render with the masked photo pixels
     * drawn on top.
     */
    private Bitmap previewOverlay;
    private final Paint previewPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Draws one frame and posts itself again, so it runs until onHide removes it.
     */
    private final Runnable frameTask = new Runnable() {
        public void run() {
            drawPreviewFrame();
            // About 30 frames a second
            handler.postDelayed(this, 33);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_motion);
        canvasView = findViewById(R.id.ivCanvas);
        previewIcon = findViewById(R.id.detalhesTopo);
        // The editor instance is shared, so this activity installs itself as the callback and
        // turns the tools on each time it is created.
        maskEditor = MaskEditor.getInstance(this);
        maskEditor.setEditCallback(this);
        maskEditor.setToolsEnabled(true);
        // EXTRA_STREAM must hold a readable image Uri; openImage throws when the stream cannot be
        // opened.
        Bitmap photo = openImage((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        project = new MediaProject(photo);
        // Saved at once so the project gets its id and photo.png before any editing.
        project.save(ProjectManager.getInstance(this));
        setPhoto(photo);
        previewDuration = project.getDuration();
        maskEditor.setDuration(previewDuration);
        scaleDetector = new ScaleGestureDetector(this, new ZoomListener());
        canvasView.setOnTouchListener(this);
        findViewById(R.id.btPlay).setOnClickListener(this);
        findViewById(R.id.btSave).setOnClickListener(this);
        // The tutorial opens on each create until the visualizouTutorial flag is true in the
        // preference file.
        if (!getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE).getBoolean("visualizouTutorial", false)) {
            startActivity(new Intent(this, Tutorial_Activity.class));
        }
    }

    /**
     * Decodes the image, scaled down so its longer side is at most the export's largest size.
     */
    private Bitmap openImage(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // The scale is capped at 1 so small photos are never enlarged. For example, a longer
            // side twice the limit halves both sides.
            float scale = Math.min(1f, (float) SaveActivity.MAX_RESOLUTION / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A new photo starts with no layers and no mask, fitted to the canvas.
     */
    private void setPhoto(Bitmap photo) {
        // The registry size and workBitmap both follow the new photo, so touch coordinates and
        // drawing share one pixel space.
        SelectionRegistry.setSize(photo.getWidth(), photo.getHeight());
        SelectionRegistry.getInstance().clear();
        maskEditor.setMaskBitmap(null);
        workBitmap = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        canvasView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        canvasView.setImageBitmap(workBitmap);
        redraw();
    }

    /**
     * With FIT_CENTER the view builds the matrix itself, so its x scale is the fit factor until
     * pan or pinch switches to MATRIX.
     */
    private float getZoom() {
        float[] values = new float[9];
        canvasView.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * MATRIX scale type keeps the view from replacing the matrix at the next layout.
     */
    private void setZoomMatrix(Matrix matrix) {
        canvasView.setScaleType(ImageView.ScaleType.MATRIX);
        canvasView.setImageMatrix(matrix);
        redraw();
    }

    /**
     * Rebuilds the whole work image from scratch on each call, so removed layers and strokes leave
     * no trace behind.
     */
    private void redraw() {
        float zoom = getZoom();
        workBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(workBitmap);
        canvas.drawBitmap(project.getBitmap(), 0, 0, null);
        // A copy, so the drag arrow can be drawn without being added to the registry.
        List<OverlayLayer> layers = new ArrayList<>(SelectionRegistry.getInstance().getLayers());
        if (dragLayer != null) {
            layers.add(dragLayer);
        }
        for (OverlayLayer layer : layers) {
            // The zoom is passed so layers can keep their screen size steady as the image scales.
            layer.draw(canvas, 255, zoom);
            layer.drawHandles(canvas, 255, zoom);
        }
        maskEditor.drawOverlay(workBitmap, zoom);
        canvasView.invalidate();
    }

    private boolean hasSelection() {
        for (OverlayLayer layer : SelectionRegistry.getInstance().getLayers()) {
            if (layer.isSelected()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The canvas shows the preview while editing
        if (maskEditor.isEditing()) {
            return false;
        }
        int mode = maskEditor.getMode();
        // Zoom mode works in view pixels and skips the mapping to photo pixels below.
        if (mode == 7) {
            zoomTouch(event);
            return true;
        }
        float[] point = {event.getX(), event.getY()};
        // Inverting the image matrix turns a touch in view pixels into photo pixels, whatever pan
        // or zoom is current.
        Matrix inverse = new Matrix();
        canvasView.getImageMatrix().invert(inverse);
        inverse.mapPoints(point);
        float x = point[0], y = point[1], zoom = getZoom();
        int action = event.getActionMasked();
        // Each gesture starts its arrow and its chain from the touch-down point.
        if (action == MotionEvent.ACTION_DOWN) {
            startX = lastX = x;
            startY = lastY = y;
        }
        switch (mode) {
            case 1:
                // Remade on every move so the arrow follows the finger from the fixed start.
                dragLayer = new OverlayLayer(startX, startY, x, y);
                if (action == MotionEvent.ACTION_UP) {
                    // A tap moves nothing; still points come from the stabilize tool
                    if (x != startX || y != startY) {
                        SelectionRegistry.getInstance().add(dragLayer);
                    }
                    dragLayer = null;
                }
                break;
            case 2:
                // A still point is a zero-length layer, added where the finger lifts.
                if (action == MotionEvent.ACTION_UP) {
                    SelectionRegistry.getInstance().add(new OverlayLayer(x, y, x, y));
                }
                break;
            case 3:
            case 6:
                // The brush circle shows while the finger is down and hides on lift.
                maskEditor.setDrawingCircle(action != MotionEvent.ACTION_UP);
                if (mode == 3) {
                    maskEditor.paintMaskAt(x, y, zoom);
                } else {
                    maskEditor.eraseMaskAt(x, y, zoom);
                }
                break;
            case 4:
                // The rectangle runs from touch-down to the current point; 1 / zoom keeps its line
                // width steady on screen.
                maskEditor.startSelection(new OverlayLayer(startX, startY, startX, startY), new OverlayLayer(x, y, x, y), 1 / zoom);
                maskEditor.setRectMode(action != MotionEvent.ACTION_UP);
                maskEditor.setDeleteVisible(hasSelection());
                break;
            case 5:
                // Dividing by zoom keeps arrows the same length on screen at any zoom.
                layChain(x, y, maskEditor.getSequenceSize() / zoom);
                break;
        }
        redraw();
        return true;
    }

    /**
     * Lays arrows of the given length from the last chain point towards (x, y) while the path
     * reaches that far; each arrow starts where the previous one ends.
     */
    private void layChain(float x, float y, float length) {
        // For example, last (0, 0), touch (25, 0) and length 10 lay arrows 0→10 and 10→20, then
        // stop with 5 left over. The next move goes on from (20, 0).
        float distance = (float) Math.hypot(x - lastX, y - lastY);
        while (distance >= length) {
            float nextX = lastX + (x - lastX) * length / distance;
            float nextY = lastY + (y - lastY) * length / distance;
            SelectionRegistry.getInstance().add(new OverlayLayer(lastX, lastY, nextX, nextY));
            lastX = nextX;
            lastY = nextY;
            distance -= length;
        }
    }

    /**
     * One finger pans, two pinch (ZoomListener); a double tap and drag zooms too.
     */
    private void zoomTouch(MotionEvent event) {
        // The detector must see every event, including those of one-finger pans, to track pointers
        // and call ZoomListener.
        scaleDetector.onTouchEvent(event);
        // Pans only while no pinch is running, so a pinch does not also pan.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            Matrix matrix = new Matrix(canvasView.getImageMatrix());
            matrix.postTranslate(event.getX() - lastViewX, event.getY() - lastViewY);
            setZoomMatrix(matrix);
        }
        // When the first finger lifts, the other one carries on the pan
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        lastViewX = event.getX(index);
        lastViewY = event.getY(index);
    }

    class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scaling about the focus point keeps the spot between the fingers fixed on screen.
            Matrix matrix = new Matrix(canvasView.getImageMatrix());
            matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            setZoomMatrix(matrix);
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btPlay:
                if (maskEditor.isEditing()) {
                    maskEditor.stopEditing();
                } else {
                    maskEditor.startEditing();
                }
                break;
            case R.id.btSave:
                // A copy, so later edits in the registry do not change the project that was saved.
                project.setLayers(new ArrayList<>(SelectionRegistry.getInstance().getLayers()));
                project.setOverlayBitmap(MaskEditor.getMaskBitmap());
                project.save(ProjectManager.getInstance(this));
                Intent intent = new Intent(this, SaveActivity.class);
                // The extra carries only the properties; the bitmaps go by way of the files save
                // just wrote.
                intent.putExtra(SaveActivity.EXTRA_PROJECT, project);
                startActivity(intent);
                break;
        }
    }

    /**
     * Starts the looping preview, composed as VideoExporter composes the video.
     */
    @Override
    public void onShow() {
        Bitmap photo = project.getBitmap();
        Bitmap mask = MaskEditor.getMaskBitmap();
        // composeBackground copies the photo, so the stack never draws onto the project's bitmap.
        previewStack = new LayerStack(AppUtils.composeBackground(photo, mask, Bitmap.Config.ARGB_8888));
        for (OverlayLayer layer : SelectionRegistry.getInstance().getLayers()) {
            previewStack.addLayer(layer);
        }
        // The still part of the stack and the photo under the mask go over every frame
        previewOverlay = previewStack.render(Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        // Drawn last on every frame, this keeps masked areas fixed above the moving samples.
        new Canvas(previewOverlay).drawBitmap(AppUtils.composeForeground(photo, mask, Bitmap.Config.ARGB_8888), 0, 0, null);
        workBitmap.eraseColor(Color.TRANSPARENT);
        // The photo under the first sample fills any pixels the blended samples leave part
        // transparent.
        new Canvas(workBitmap).drawBitmap(photo, 0, 0, null);
        previewStart = SystemClock.uptimeMillis();
        handler.post(frameTask);
    }

    /**
     * Two samples half a loop apart, each weighted by alphaAt, so the loop has no seam.
     */
    private void drawPreviewFrame() {
        // For example, duration 2000 and 2500 ms since start give time 500 and second 1500. Both
        // weigh 128 in alphaAt.
        float time = (SystemClock.uptimeMillis() - previewStart) % previewDuration;
        float second = (time + previewDuration / 2f) % previewDuration;
        FrameRenderer renderer = FrameRenderer.instance();
        Canvas canvas = new Canvas(workBitmap);
        previewPaint.setAlpha(renderer.alphaAt(previewDuration, time));
        // renderFrame makes a new bitmap on each call, two per frame at about 30 frames a second.
        canvas.drawBitmap(renderer.renderFrame(previewStack, previewDuration, 30f, time, Bitmap.Config.ARGB_8888), 0, 0, previewPaint);
        previewPaint.setAlpha(renderer.alphaAt(previewDuration, second));
        canvas.drawBitmap(renderer.renderFrame(previewStack, previewDuration, 30f, second, Bitmap.Config.ARGB_8888), 0, 0, previewPaint);
        canvas.drawBitmap(previewOverlay, 0, 0, null);
        canvasView.invalidate();
    }

    @Override
    public void onHide() {
        // Stops the frame loop before the stack is released, so no posted frame draws from a
        // released stack.
        handler.removeCallbacks(frameTask);
        if (previewStack != null) {
            previewStack.release();
            previewStack = null;
        }
        // Brings back the editing view over the last preview frame.
        redraw();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends editing while the activity is not in the foreground.
        maskEditor.stopEditing();
    }

    @Override
    public void onDurationChanged(int duration) {
        // Live slider value: only the preview changes, and the project keeps its duration until
        // commit.
        previewDuration = duration;
    }

    @Override
    public void onDurationCommitted(int duration) {
        previewDuration = duration;
        project.setDuration(duration);
    }

    @Override
    public void onDelete() {
        // Selection is kept on each layer, so removal needs no list of chosen layers.
        SelectionRegistry.getInstance().removeSelected();
        maskEditor.setDeleteVisible(hasSelection());
        redraw();
    }

    @Override
    public void onBrushChanged(int size, Bitmap icon) {
        showIcon(icon);
    }

    @Override
    public void onSequenceChanged(int size, Bitmap icon) {
        showIcon(icon);
    }

    /**
     * A null icon means the bar's drag is over.
     */
    private void showIcon(Bitmap icon) {
        previewIcon.setImageBitmap(icon);
        previewIcon.setVisibility(icon == null ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Replaces the photo with one picked from the gallery (onActivityResult).
     */
    @Override
    public void onImageMode() {
        // Request code 1 must match the check in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType("image/*");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.tools_escolha_imagem)), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // setBitmap clears photoSaved so the next save writes the new photo, and setPhoto drops
        // the old layers and mask.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bitmap photo = openImage(data.getData());
            project.setBitmap(photo);
            setPhoto(photo);
        }
    }

    // These tools need no more than the mode MaskEditor keeps; onHide has already redrawn the
    // cleared selection. Music adds no sound: nothing plays or exports any.
    @Override
    public void onMotionMode() {
    }

    @Override
    public void onStabilizeMode() {
    }

    @Override
    public void onZoomMode() {
    }

    @Override
    public void onMaskMode() {
    }

    @Override
    public void onEraserMode() {
    }

    @Override
    public void onSelectMode() {
    }

    @Override
    public void onMusicMode() {
    }

    @Override
    public void onSequenceMode() {
    }
}
