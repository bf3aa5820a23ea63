/*
 * Drives the editing toolbar of a photo animation screen. It binds tool buttons, two seek bars and
 * panels from an Activity, tracks the active tool mode, and reports each change through an
 * EditCallback. getInstance creates one shared instance, and getBrushSize reads it with no null
 * check, so getInstance must run before the static getters are used. Touch code calls paintMaskAt
 * or eraseMaskAt to edit a mask bitmap, and drawOverlay composites that mask, a dashed selection
 * rectangle and a brush outline onto a frame. Selection acts on the layers held by
 * SelectionRegistry, chosen either by rectangle or by tap radius.
 */
package app.export;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.text.NumberFormat;

import musicpic.motionphoto.cinemagraph.livephoto.R;
import overlay.DashDimens;
import overlay.OverlayLayer;

/**
 * bindViews registers this object as the click listener of each tool button and of the delete
 * button, so onClick dispatches on the view id.
 */
public class MaskEditor implements View.OnClickListener {

    private Activity activity;
    /**
     * Active tool: 0 none, 1 image, motion or music, 2 stabilize, 3 mask, 4 select, 5 sequence, 6
     * eraser, 7 zoom. onClick sets it, and the seek listener, buildBrushIcon and highlightTool
     * read it.
     */
    private int mode = 0;
    private EditCallback callback;
    private boolean enabled = true;
    /**
     * Layout id of the highlighted tool, -1 until a tool is picked. highlightTool restores this
     * view's plain border only when mode is nonzero.
     */
    private int selectedToolId = -1;
    /**
     * Corners of the selection rectangle, stored by startSelection and drawn by drawOverlay while
     * rectMode is true.
     */
    private OverlayLayer startMarker;
    private OverlayLayer endMarker;
    /**
     * When true, drawOverlay outlines the brush at the last touch point.
     */
    private boolean drawingCircle = false;
    private boolean rectMode = false;
    private boolean editing = false;
    /**
     * Base stroke in pixels for the outline paints and for the margin of the brush icon;
     * drawOverlay rescales it on each frame.
     */
    private static float strokeWidth = 4.0f;
    public static final int MIN_SEQUENCE_SIZE = 24;
    /**
     * The sequence seek bar spans 240 - 24 = 216 steps. The default of 64 sits at progress 40.
     */
    public static final int MAX_SEQUENCE_SIZE = 240;
    private static final int DEFAULT_SEQUENCE_SIZE = 64;
    /**
     * Brush radius in pixels at scale 1, held in 3..100 by the brush seek bar (progress 0..97 plus
     * 3).
     */
    private int brushSize = 20;
    private int sequenceSize = DEFAULT_SEQUENCE_SIZE;
    /**
     * Preview duration in milliseconds; the speed seek bar maps its range to 2000..10000.
     */
    private int duration = 10000;
    /**
     * Last point given to paintMaskAt or eraseMaskAt, where drawOverlay centers the brush circle.
     */
    private float touchX, touchY;
    private LinearLayout maskLayout;
    private LinearLayout galleryLayout;
    private LinearLayout sequenceLayout;
    private LinearLayout eraserLayout;
    private LinearLayout zoomLayout;
    private LinearLayout stabilizeLayout;
    private LinearLayout musicLayout;
    private LinearLayout motionLayout;
    private LinearLayout selectLayout;
    private ImageView deleteButton;
    private LinearLayout brushPanel;
    private LinearLayout speedPanel;
    private SeekBar brushSeek;
    private SeekBar speedSeek;
    private TextView sizeLabel;
    private ImageView previewIcon;
    private ImageView galleryIcon;
    private ImageView motionIcon;
    private ImageView sequenceIcon;
    private ImageView maskIcon;
    private ImageView selectIcon;
    private ImageView zoomIcon;
    private ImageView musicIcon;
    private ImageView stabilizeIcon;
    private ImageView eraserIcon;
    /**
     * Mask opacity out of 255, applied to the mask paint in bindViews.
     */
    private int alpha = 150;
    private MaskLayer maskLayer;
    private Paint dashPaint;
    private Paint circlePaint;
    private Paint fillPaint;
    private static MaskEditor instance;

    /**
     * Clears the selected flag of one layer; clearSelection applies it to every registered layer.
     */
    class DeselectAction implements SelectionRegistry.SelectionListener {
        public void onSelect(OverlayLayer o) {
            o.setSelected(false);
        }
    }

    /**
     * Owns the mask bitmap and the paints that edit and show it. brushPaint draws dabs into the
     * mask at full strength; the alpha of maskPaint applies only when the mask is composited onto
     * a frame.
     */
    private class MaskLayer {
        private Canvas layerCanvas;
        private Bitmap maskBitmap;
        private Paint maskPaint;
        private Paint brushPaint;
        private float blurRadius;
        private BlurMaskFilter blurFilter;

        protected MaskLayer() {
            // Blur radius as a fraction of the brush radius; createBlurFilter scales it for each
            // stroke.
            blurRadius = 0.1f;
            blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
            brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setAntiAlias(true);
            maskPaint.setFilterBitmap(true);
            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setAlpha(150);
            maskPaint.setColor(Color.RED);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            maskPaint.setMaskFilter(blurFilter);
            brushPaint.setStyle(Paint.Style.FILL);
            brushPaint.setFilterBitmap(true);
            brushPaint.setColor(Color.RED);
            brushPaint.setMaskFilter(blurFilter);
        }

        public int getColor() {
            return maskPaint.getColor();
        }

        public int getAlpha() {
            return maskPaint.getAlpha();
        }

        public void setAlpha(int a) {
            maskPaint.setAlpha(a);
        }

        public void clear() {
            if (maskBitmap != null) {
                // Only drops the reference. The next paintMaskAt builds a fresh mask and canvas,
                // and eraseMaskAt returns null until then.
                maskBitmap = null;
            }
        }

        public void load(Bitmap bitmap) {
            // Copies into a mutable ARGB_8888 bitmap so the canvas can draw on it while the
            // caller's bitmap stays as it was.
            maskBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            layerCanvas = new Canvas(maskBitmap);
        }

        public void drawMask(Bitmap bmp) {
            if (maskBitmap != null) {
                // The alpha of 150 and the blur of maskPaint apply here, over whatever the frame
                // already holds.
                new Canvas(bmp).drawBitmap(maskBitmap, 0.0f, 0.0f, maskPaint);
            }
        }

        /**
         * The radius is brushSize / scale * 0.1, so a brush of 20 at scale 2 gives 20 * 0.5 * 0.1
         * = 1.0 pixel. It reads the static brush size and so needs the instance.
         */
        public BlurMaskFilter createBlurFilter(float scale) {
            return new BlurMaskFilter(MaskEditor.getBrushSize() * (1.0f / scale) * blurRadius, BlurMaskFilter.Blur.NORMAL);
        }

        /**
         * Adds a filled dab of radius brushSize / scale at (x, y) and returns a new bitmap holding
         * only the pixels this dab newly covered. The first call creates the mask at the size
         * SelectionRegistry reports.
         */
        public Bitmap paintMaskAt(float x, float y, float scale) {
            if (maskBitmap == null) {
                maskBitmap = Bitmap.createBitmap(SelectionRegistry.getWidth(), SelectionRegistry.getHeight(), Bitmap.Config.ARGB_8888);
                layerCanvas = new Canvas(maskBitmap);
            }
            brushPaint.setMaskFilter(createBlurFilter(scale));
            // A fresh transparent bitmap of the mask's size each call, so the returned image holds
            // only this dab.
            Bitmap tmpmask = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(tmpmask);
            brushPaint.setXfermode(null);
            float inverseScale = 1.0f / scale;
            c.drawCircle(x, y, MaskEditor.getBrushSize() * inverseScale, brushPaint);
            // Keep only the part of the new dab that is not already in the mask
            brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            c.drawBitmap(maskBitmap, 0.0f, 0.0f, brushPaint);
            // Resets the mode so the dab lands on the mask as a normal draw; left at DST_OUT it
            // would cut the mask.
            brushPaint.setXfermode(null);
            layerCanvas.drawCircle(x, y, inverseScale * MaskEditor.getBrushSize(), brushPaint);
            return tmpmask;
        }

        /**
         * Removes a dab from the mask and returns a bitmap of the mask pixels the dab covered, so
         * the caller gets what was erased.
         */
        public Bitmap eraseMaskAt(float x, float y, float scale) {
            if (maskBitmap == null) {
                return null;
            }
            Bitmap tmpmask = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(tmpmask);
            brushPaint.setMaskFilter(createBlurFilter(scale));
            brushPaint.setXfermode(null);
            float inverseScale = 1.0f / scale;
            c.drawCircle(x, y, MaskEditor.getBrushSize() * inverseScale, brushPaint);
            // Keep only the part of the mask under the dab, then clear it from the mask
            brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            c.drawBitmap(maskBitmap, 0.0f, 0.0f, brushPaint);
            // With CLEAR the circle sets the mask to transparent wherever it lands.
            brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            layerCanvas.drawCircle(x, y, inverseScale * MaskEditor.getBrushSize(), brushPaint);
            return tmpmask;
        }
    }

    /**
     * Receives each change the toolbar makes. onClick and both seek listeners call it without a
     * null check, so setEditCallback must run before the user touches the tools.
     */
    public interface EditCallback {
        /**
         * onDurationChanged fires while the bar is dragged and onDurationCommitted on release,
         * both in milliseconds.
         */
        void onDurationChanged(int i);

        void onDurationCommitted(int i);

        void onDelete();

        void onMotionMode();

        void onStabilizeMode();

        void onZoomMode();

        /**
         * The brush radius in pixels, with a preview icon from buildBrushIcon.
         */
        void onBrushChanged(int i, Bitmap bitmap);

        /**
         * The sequence size, with a preview from buildSequenceIcon, or null when the seek bar is
         * released.
         */
        void onSequenceChanged(int i, Bitmap bitmap);

        void onImageMode();

        void onMaskMode();

        void onEraserMode();

        void onSelectMode();

        void onMusicMode();

        void onSequenceMode();

        void onHide();

        void onShow();
    }

    /**
     * Private so that getInstance is the only way to build one.
     */
    private MaskEditor() {
    }

    /**
     * Moves the selected border from the previous tool to id and resets all nine icons to
     * unpressed, and callers then set the pressed icon. It must run before mode is reassigned,
     * because it reads the old mode to decide whether selectedToolId names a view.
     */
    private void highlightTool(int id) {
        LinearLayout v = (LinearLayout) activity.findViewById(id);
        if (mode != 0) {
            ((LinearLayout) activity.findViewById(selectedToolId)).setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.rounderbutton_border, null));
        }
        v.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.rounderbutton_border_selected, null));
        selectedToolId = id;
        this.galleryIcon.setImageResource(R.drawable.ic_gallery_unpress);
        this.motionIcon.setImageResource(R.drawable.ic_motion_unpress);
        this.sequenceIcon.setImageResource(R.drawable.ic_seq_unpress);
        this.stabilizeIcon.setImageResource(R.drawable.ic_stab_unpress);
        this.selectIcon.setImageResource(R.drawable.ic_select_unpress);
        this.zoomIcon.setImageResource(R.drawable.ic_zoom_unpress);
        this.maskIcon.setImageResource(R.drawable.ic_mask_unpress);
        this.eraserIcon.setImageResource(R.drawable.ic_eraser_unpress);
        this.musicIcon.setImageResource(R.drawable.ic_music_unpress);
    }

    /**
     * 150 matches the default of the alpha field.
     */
    public static int getAlpha() {
        return instance == null ? 150 : instance.alpha;
    }

    public static int getMaskColor() {
        if (instance == null) {
            // The red the mask paint is created with.
            return Color.RED;
        }
        return instance.maskLayer.getColor();
    }

    public static Bitmap getMaskBitmap() {
        if (instance != null) {
            // Returns the live mask, so later paintMaskAt and eraseMaskAt calls change what the
            // caller holds.
            return instance.maskLayer.maskBitmap;
        }
        return null;
    }

    /**
     * Calling this before getInstance throws a NullPointerException.
     */
    public static int getBrushSize() {
        return instance.brushSize;
    }

    /**
     * Square icon of side 2 * brush + 2 * strokeWidth: a brush of 20 gives round(40 + 8) = 48
     * pixels, a filled circle of radius 20 at (24, 24) and a white outline whose 4-pixel stroke
     * ends at radius 22, inside the edge.
     */
    private Bitmap buildBrushIcon() {
        Bitmap bMap = Bitmap.createBitmap(Math.round(getBrushSize() * 2 + 2.0f * strokeWidth), Math.round(getBrushSize() * 2 + 2.0f * strokeWidth), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bMap);
        this.circlePaint.setStrokeWidth(strokeWidth);
        // Mask mode previews in the red the mask paint starts with. The eraser and other modes use
        // green.
        this.fillPaint.setColor(mode == 3 ? Color.RED : Color.GREEN);
        c.drawCircle(Math.round(bMap.getWidth() / 2.0f), Math.round(bMap.getHeight() / 2.0f), getBrushSize(), this.fillPaint);
        c.drawCircle(Math.round(bMap.getWidth() / 2.0f), Math.round(bMap.getHeight() / 2.0f), getBrushSize(), this.circlePaint);
        return bMap;
    }

    /**
     * Strip sequenceSize + 10 pixels wide and 10 high, so a size of 64 gives 74 by 10. An
     * OverlayLayer built from 5, 5, sequenceSize + 5 and 5 is drawn on it with its handles at full
     * alpha.
     */
    private Bitmap buildSequenceIcon() {
        Bitmap bMap = Bitmap.createBitmap(this.sequenceSize + 10, 10, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bMap);
        OverlayLayer handles = new OverlayLayer(5.0f, 5.0f, this.sequenceSize + 5, 5.0f);
        handles.draw(c, 255, 1.0f);
        handles.drawHandles(c, 255, 1.0f);
        return bMap;
    }

    /**
     * Each call points the instance at the given activity and rebinds its views. Because bindViews
     * builds a new MaskLayer, any mask painted earlier is dropped.
     */
    public static MaskEditor getInstance(Activity activity) {
        if (instance == null) {
            instance = new MaskEditor();
        }
        instance.activity = activity;
        instance.bindViews();
        return instance;
    }

    public boolean isEditing() {
        return this.editing;
    }

    /**
     * Draws the mask first so the outlines stay on top. Dividing the sizes by scaleCorrection
     * keeps stroke, dashes and the circle the same size on screen at any zoom.
     */
    public void drawOverlay(Bitmap bitmap, float scaleCorrection) {
        this.maskLayer.drawMask(bitmap);
        Canvas canvas = new Canvas(bitmap);
        // With strokeWidth 4, scale 0.5 gives 8, while scale 4 gives 1, which is raised to the
        // floor of 2.
        float strokeCorrection = Math.max(strokeWidth / scaleCorrection, strokeWidth / 2.0f);
        if (!(this.startMarker == null || this.endMarker == null || !this.rectMode)) {
            // Dashes dashSize / scale long with gaps twice that length.
            this.dashPaint.setPathEffect(new DashPathEffect(new float[]{DashDimens.dashSize / scaleCorrection, (DashDimens.dashSize * 2.0f) / scaleCorrection}, 0.0f));
            this.dashPaint.setStrokeWidth(strokeCorrection);
            canvas.drawRect(this.startMarker.getX(), this.startMarker.getY(), this.endMarker.getX(), this.endMarker.getY(), this.dashPaint);
        }
        if (this.drawingCircle) {
            this.circlePaint.setStrokeWidth(strokeCorrection);
            // Same radius the mask dab uses, so the outline matches what paintMaskAt or
            // eraseMaskAt will change.
            canvas.drawCircle(this.touchX, this.touchY, getBrushSize() / scaleCorrection, this.circlePaint);
        }
    }

    /**
     * Shows the speed panel and notifies the callback; stopEditing reverses both.
     */
    public void startEditing() {
        this.editing = true;
        this.speedPanel.setVisibility(View.VISIBLE);
        if (this.callback != null) {
            this.callback.onShow();
        }
    }

    /**
     * One seek bar serves several tools: mask (3) and eraser (6) set the brush, sequence (5) sets
     * the sequence size, and other modes ignore it. Because of the fromUser check, setProgress
     * calls in onClick do not fire here, so onClick reports the starting values itself.
     */
    class BrushSeekListener implements SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (MaskEditor.this.mode != 3) {
                    if (MaskEditor.this.mode != 5) {
                        if (MaskEditor.this.mode == 6) {
                            MaskEditor.this.brushSize = progress + 3;
                            MaskEditor.this.callback.onBrushChanged(MaskEditor.this.brushSize, MaskEditor.this.buildBrushIcon());
                            return;
                        }
                        return;
                    }
                    // Progress 40 gives 24 + 40 = 64, the default size.
                    MaskEditor.this.sequenceSize = MaskEditor.MIN_SEQUENCE_SIZE + progress;
                    MaskEditor.this.callback.onSequenceChanged(MaskEditor.this.sequenceSize, MaskEditor.this.buildSequenceIcon());
                    return;
                }
                // Progress 17 gives a brush of 20.
                MaskEditor.this.brushSize = progress + 3;
                MaskEditor.this.callback.onBrushChanged(MaskEditor.this.brushSize, MaskEditor.this.buildBrushIcon());
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release this sends the current sequence size with no icon, whatever the mode.
            MaskEditor.this.callback.onSequenceChanged(MaskEditor.this.sequenceSize, null);
        }
    }

    /**
     * Looks up every view in the current activity. It leaves all tool buttons except music
     * disabled until setToolsEnabled(true), hides the panels, delete button and preview icon, and
     * rebuilds the paints and mask layer on each call.
     */
    public void bindViews() {
        this.maskLayer = new MaskLayer();
        this.previewIcon = (ImageView) this.activity.findViewById(R.id.detalhesTopo);
        this.previewIcon.setVisibility(View.INVISIBLE);
        this.dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.dashPaint.setFilterBitmap(true);
        this.dashPaint.setStyle(Paint.Style.STROKE);
        this.dashPaint.setColor(Color.WHITE);
        this.dashPaint.setStrokeWidth(strokeWidth);
        this.circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.circlePaint.setFilterBitmap(true);
        this.circlePaint.setStyle(Paint.Style.STROKE);
        this.circlePaint.setColor(Color.WHITE);
        this.circlePaint.setStrokeWidth(strokeWidth);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setFilterBitmap(true);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAlpha(this.maskLayer.getAlpha());
        this.fillPaint.setColor(this.maskLayer.getColor());
        this.motionLayout = (LinearLayout) this.activity.findViewById(R.id.ll_motion);
        this.motionLayout.setEnabled(false);
        this.motionLayout.setOnClickListener(this);
        this.galleryLayout = (LinearLayout) this.activity.findViewById(R.id.ll_image);
        this.galleryLayout.setEnabled(false);
        this.galleryLayout.setOnClickListener(this);
        this.sequenceLayout = (LinearLayout) this.activity.findViewById(R.id.ll_sequence);
        this.sequenceLayout.setEnabled(false);
        this.sequenceLayout.setOnClickListener(this);
        this.selectLayout = (LinearLayout) this.activity.findViewById(R.id.ll_select);
        this.selectLayout.setEnabled(false);
        this.selectLayout.setOnClickListener(this);
        this.zoomLayout = (LinearLayout) this.activity.findViewById(R.id.ll_zoom);
        this.zoomLayout.setEnabled(false);
        this.zoomLayout.setOnClickListener(this);
        this.stabilizeLayout = (LinearLayout) this.activity.findViewById(R.id.ll_stabilized);
        this.stabilizeLayout.setEnabled(false);
        this.stabilizeLayout.setOnClickListener(this);
        this.maskLayout = (LinearLayout) this.activity.findViewById(R.id.ll_mask);
        this.maskLayout.setEnabled(false);
        this.maskLayout.setOnClickListener(this);
        this.eraserLayout = (LinearLayout) this.activity.findViewById(R.id.ll_eraser);
        this.musicLayout = (LinearLayout) this.activity.findViewById(R.id.ll_music);
        this.musicLayout.setOnClickListener(this);
        this.eraserLayout.setEnabled(false);
        this.eraserLayout.setOnClickListener(this);
        this.deleteButton = (ImageView) this.activity.findViewById(R.id.btDelete);
        this.deleteButton.setVisibility(View.INVISIBLE);
        this.deleteButton.setOnClickListener(this);
        this.brushSeek = (SeekBar) this.activity.findViewById(R.id.seekTamanhoPincel);
        this.brushSeek.setOnSeekBarChangeListener(new BrushSeekListener());
        this.speedSeek = (SeekBar) this.activity.findViewById(R.id.seekTempoVelocidade);
        // A max of 8000 lets DurationSeekListener map progress onto 2000..10000 ms.
        this.speedSeek.setMax(8000);
        this.speedSeek.setOnSeekBarChangeListener(new DurationSeekListener());
        this.brushPanel = (LinearLayout) this.activity.findViewById(R.id.subToolTamMascara);
        this.brushPanel.setVisibility(View.INVISIBLE);
        this.speedPanel = (LinearLayout) this.activity.findViewById(R.id.subToolVelocidadePreview);
        this.speedPanel.setVisibility(View.INVISIBLE);
        // The new layer has no bitmap yet; this applies the stored alpha field to its paint.
        this.maskLayer.clear();
        this.maskLayer.setAlpha(this.alpha);
        this.editing = false;
        this.sizeLabel = (TextView) this.activity.findViewById(R.id.tvVSize);
        this.galleryIcon = (ImageView) this.activity.findViewById(R.id.ivImage);
        this.motionIcon = (ImageView) this.activity.findViewById(R.id.ivMotion);
        this.sequenceIcon = (ImageView) this.activity.findViewById(R.id.ivSeq);
        this.stabilizeIcon = (ImageView) this.activity.findViewById(R.id.ivStab);
        this.selectIcon = (ImageView) this.activity.findViewById(R.id.ivSelect);
        this.zoomIcon = (ImageView) this.activity.findViewById(R.id.ivZoom);
        this.maskIcon = (ImageView) this.activity.findViewById(R.id.ivMask);
        this.eraserIcon = (ImageView) this.activity.findViewById(R.id.ivEraser);
        this.musicIcon = (ImageView) this.activity.findViewById(R.id.ivMusic);
    }

    public void setDeleteVisible(boolean visible) {
        this.deleteButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Switching on after being off also ends editing and hides the panels and delete button;
     * switching off only disables the buttons. The music button is left out here, so its state is
     * unaffected.
     */
    public void setToolsEnabled(boolean enabled) {
        if (enabled && !this.enabled) {
            this.editing = false;
            this.brushPanel.setVisibility(View.INVISIBLE);
            this.speedPanel.setVisibility(View.INVISIBLE);
            this.deleteButton.setVisibility(View.INVISIBLE);
        }
        this.enabled = enabled;
        this.stabilizeLayout.setEnabled(enabled);
        this.motionLayout.setEnabled(enabled);
        this.galleryLayout.setEnabled(enabled);
        this.sequenceLayout.setEnabled(enabled);
        this.maskLayout.setEnabled(enabled);
        this.eraserLayout.setEnabled(enabled);
        this.selectLayout.setEnabled(enabled);
        this.zoomLayout.setEnabled(enabled);
    }

    /**
     * Null drops the mask; otherwise a copy of the bitmap becomes the mask.
     */
    public void setMaskBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            this.maskLayer.clear();
        } else {
            this.maskLayer.load(bitmap);
        }
    }

    public void setDrawingCircle(boolean drawing) {
        this.drawingCircle = drawing;
    }

    /**
     * Stores the corners, then marks each registered layer selected if its rounded position lies
     * inside the rectangle they span, and deselects the rest.
     */
    public void startSelection(final OverlayLayer start, final OverlayLayer end, final float radiusScale) {
        this.startMarker = start;
        this.endMarker = end;
        // Puts the corners in order: start (100, 50) and end (40, 80) give left 40, top 50, right
        // 100, bottom 80.
        int top = end.getY() < start.getY() ? Math.round(end.getY()) : Math.round(start.getY());
        int left = end.getX() < start.getX() ? Math.round(end.getX()) : Math.round(start.getX());
        int right = end.getX() > start.getX() ? Math.round(end.getX()) : Math.round(start.getX());
        final Rect rect = new Rect(left, top, right, end.getY() > start.getY() ? Math.round(end.getY()) : Math.round(start.getY()));
        this.rectMode = true;
        SelectionRegistry.getInstance().forEach(new SelectionRegistry.SelectionListener() {
            public void onSelect(OverlayLayer o) {
                // Rect.contains excludes the right and bottom edges, so a layer lying exactly on
                // them is not selected.
                o.setSelected(rect.contains(Math.round(o.getX()), Math.round(o.getY())));
            }
        });
        // A very short drag counts as a tap: select the points near it
        if (start.distanceTo(end) <= radiusScale * 20.0d) {
            SelectionRegistry.getInstance().forEach(new SelectionRegistry.SelectionListener() {
                public void onSelect(OverlayLayer o) {
                    // This pass only adds selections and shows the delete button; layers outside
                    // the radius keep the state the rectangle pass gave them.
                    if (o.isWithin(start, radiusScale * 20.0d)) {
                        o.setSelected(true);
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void setRectMode(boolean rectMode) {
        this.rectMode = rectMode;
    }

    public void setBrushPanelVisible(boolean visible) {
        // GONE frees the panel's layout space, while onClick and bindViews hide panels with
        // INVISIBLE.
        this.brushPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSpeedPanelVisible(boolean visible) {
        this.speedPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Progress is set to 10000 - duration, so 4000 ms gives progress 6000. These changes do not
     * come from the user, so the listener updates duration but sends no callback or label. A
     * duration under 2000 asks for progress above the 8000 max, which the seek bar clamps, leaving
     * duration at 2000.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        // Moving through other values first makes the seek bar always report a change
        this.speedSeek.setProgress(1);
        this.speedSeek.setProgress(2);
        this.speedSeek.setProgress(10000 - duration);
    }

    class DurationSeekListener implements SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs on every change: progress p gives 10000 - round(p / 8000 * 8000) = 10000 - p
            // ms, so 6500 gives 3500.
            MaskEditor.this.duration = 10000 - Math.round((float) progress / seekBar.getMax() * 8000.0f);
            if (fromUser) {
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(1);
                // Seconds in locale format with at most one decimal, so 3500 shows as "3.5s".
                MaskEditor.this.sizeLabel.setText(nf.format(MaskEditor.this.duration / 1000.0f) + "s");
                MaskEditor.this.callback.onDurationChanged(MaskEditor.this.duration);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            // The preview icon is shown only while the bar is being dragged.
            MaskEditor.this.previewIcon.setVisibility(View.VISIBLE);
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            MaskEditor.this.previewIcon.setVisibility(View.INVISIBLE);
            MaskEditor.this.callback.onDurationCommitted(MaskEditor.this.duration);
        }
    }

    public void setEditCallback(EditCallback cb) {
        this.callback = cb;
    }

    public void stopEditing() {
        this.editing = false;
        this.speedPanel.setVisibility(View.INVISIBLE);
        if (this.callback != null) {
            this.callback.onHide();
        }
    }

    /**
     * Records the point for the brush circle, then paints the mask.
     */
    public Bitmap paintMaskAt(float x, float y, float scaleCorrection) {
        this.touchX = x;
        this.touchY = y;
        return this.maskLayer.paintMaskAt(x, y, scaleCorrection);
    }

    public void clearSelection() {
        SelectionRegistry.getInstance().forEach(new DeselectAction());
        this.deleteButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the panels and the delete button first so each tool shows only its own. Most branches
     * then clear the selection, move the highlight, stop editing, set mode, notify the callback
     * and press the icon.
     */
    public void onClick(View v) {
        this.brushPanel.setVisibility(View.INVISIBLE);
        this.speedPanel.setVisibility(View.INVISIBLE);
        this.deleteButton.setVisibility(View.INVISIBLE);
        switch (v.getId()) {
            // Delete leaves mode and the highlight unchanged.
            case R.id.btDelete:
                stopEditing();
                this.callback.onDelete();
                return;
            case R.id.ll_eraser:
                clearSelection();
                highlightTool(v.getId());
                stopEditing();
                this.mode = 6;
                this.brushPanel.setVisibility(View.VISIBLE);
                // A max of 97 with the +3 offset puts a brush of 20 at progress 17.
                this.brushSeek.setMax(97);
                this.brushSeek.setProgress(this.brushSize - 3);
                this.callback.onEraserMode();
                this.callback.onBrushChanged(getBrushSize(), buildBrushIcon());
                this.eraserIcon.setImageResource(R.drawable.ic_eraser_press);
                return;
            case R.id.ll_image:
                clearSelection();
                highlightTool(v.getId());
                stopEditing();
                this.mode = 1;
                this.callback.onImageMode();
                this.galleryIcon.setImageResource(R.drawable.ic_gallery_press);
                return;
            case R.id.ll_mask:
                clearSelection();
                highlightTool(v.getId());
                stopEditing();
                this.mode = 3;
                this.brushPanel.setVisibility(View.VISIBLE);
                this.brushSeek.setMax(97);
                this.brushSeek.setProgress(this.brushSize - 3);
                this.callback.onMaskMode();
                this.callback.onBrushChanged(getBrushSize(), buildBrushIcon());
                this.maskIcon.setImageResource(R.drawable.ic_mask_press);
                return;
            case R.id.ll_motion:
                clearSelection();
                highlightTool(v.getId());
                stopEditing();
                this.mode = 1;
                this.callback.onMotionMode();
                this.motionIcon.setImageResource(R.drawable.ic_motion_press);
                return;
            case R.id.ll_music:
                clearSelection();
                highlightTool(v.getId());
                stopEditing();
                this.mode = 1;
                this.callback.onMusicMode();
                this.musicIcon.setImageResource(R.drawable.ic_music_press);
                return;
            case R.id.ll_select:
                clearSelection();
                highlightTool(v.getId());
                stopEditing();
                this.mode = 4;
                this.callback.onSelectMode();
                this.selectIcon.setImageResource(R.drawable.ic_select_press);
                return;
            case R.id.ll_sequence:
                clearSelection();
                highlightTool(v.getId());
                stopEditing();
                this.mode = 5;
                this.brushPanel.setVisibility(View.VISIBLE);
                // The bar spans 216 steps, and the current size is placed relative to the minimum.
                this.brushSeek.setMax(MAX_SEQUENCE_SIZE - MIN_SEQUENCE_SIZE);
                this.brushSeek.setProgress(this.sequenceSize - MIN_SEQUENCE_SIZE);
                this.callback.onSequenceMode();
                this.callback.onSequenceChanged(this.sequenceSize, buildSequenceIcon());
                this.sequenceIcon.setImageResource(R.drawable.ic_seq_press);
                return;
            case R.id.ll_stabilized:
                clearSelection();
                highlightTool(v.getId());
                stopEditing();
                this.mode = 2;
                this.callback.onStabilizeMode();
                this.stabilizeIcon.setImageResource(R.drawable.ic_stab_press);
                return;
            case R.id.ll_zoom:
                // Zoom, unlike the other tools, keeps the current selection.
                highlightTool(v.getId());
                stopEditing();
                this.mode = 7;
                this.callback.onZoomMode();
                this.zoomIcon.setImageResource(R.drawable.ic_zoom_press);
                return;
            default:
                // Any other id clears the mode without touching the highlight.
                this.mode = 0;
                return;
        }
    }

    public Bitmap eraseMaskAt(float x, float y, float scaleCorrection) {
        this.touchX = x;
        this.touchY = y;
        // Returns null while no mask exists.
        return this.maskLayer.eraseMaskAt(x, y, scaleCorrection);
    }

    public BlurMaskFilter getBlurFilter(float scale) {
        if (this.maskLayer != null) {
            // Only the window before getInstance first binds the views leaves maskLayer null.
            return this.maskLayer.createBlurFilter(scale);
        }
        return null;
    }

    public int getSequenceSize() {
        return this.sequenceSize;
    }

    public int getMode() {
        return this.mode;
    }
}
