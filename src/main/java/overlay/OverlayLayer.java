/*
 * Describes one motion arrow with fixed ends and a mutable selection flag, and draws it onto a
 * zoomed editor canvas. Both drawing methods share one static Paint, which preparePaint fully
 * resets before each use, so no setting leaks from one layer to the next. Stroke width and head
 * and handle sizes are divided by the zoom scale, so they keep the same on-screen size at any
 * zoom. distanceTo, isWithin and scale are the geometry the selection and export code use;
 * distances compare start points only.
 */
package overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * One motion arrow: the pixels at the start (x1, y1) move to the end (x2, y2) over one loop. An
 * anchor (stabilize point) has both ends equal and holds its pixels still.
 */
public class OverlayLayer {
    /** On-screen sizes in pixels; they are divided by the zoom scale when drawn. */
    private static final float LINE_WIDTH = 3.0f;
    private static final float HEAD_LENGTH = 8.0f;
    private static final float HANDLE_RADIUS = 4.0f;
    /**
     * Shared by every layer; every draw call sets its style, width, cap, colour and alpha first,
     * so no state carries over between layers.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float x1, y1, x2, y2;
    private boolean selected;

    public OverlayLayer(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public float getX() {
        return x1;
    }

    public float getY() {
        return y1;
    }

    public float getX2() {
        return x2;
    }

    public float getY2() {
        return y2;
    }

    public boolean isAnchor() {
        // Exact float equality: ends that differ by any fraction of a pixel make a directed arrow,
        // not an anchor.
        return x1 == x2 && y1 == y2;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    private void preparePaint(int alpha, Paint.Style style, float scale) {
        paint.setStyle(style);
        // At zoom scale 2 the stroke is 1.5 canvas units, which the zoomed canvas shows as 3
        // pixels.
        paint.setStrokeWidth(LINE_WIDTH / scale);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(selected ? Color.YELLOW : Color.WHITE);
        // Must come after setColor, because setColor also replaces the alpha with the colour's
        // own.
        paint.setAlpha(alpha);
    }

    /**
     * The arrow: its line and a head at the end. An anchor has no direction, so only its handle
     * shows it.
     */
    public void draw(Canvas c, int alpha, float scale) {
        if (isAnchor()) {
            return;
        }
        preparePaint(alpha, Paint.Style.STROKE, scale);
        c.drawLine(x1, y1, x2, y2, paint);
        // The two head strokes leave the end at plus and minus 30 degrees around the reversed
        // direction. For an arrow pointing right (angle 0) at scale 1 they end at (x2 - 6.93, y2 -
        // 4) and (x2 - 6.93, y2 + 4).
        double angle = Math.atan2(y2 - y1, x2 - x1);
        float head = HEAD_LENGTH / scale;
        for (double side : new double[]{Math.PI / 6, -Math.PI / 6}) {
            c.drawLine(x2, y2, x2 - head * (float) Math.cos(angle + side), y2 - head * (float) Math.sin(angle + side), paint);
        }
    }

    /**
     * A small circle at each end; an anchor gets one.
     */
    public void drawHandles(Canvas c, int alpha, float scale) {
        preparePaint(alpha, Paint.Style.FILL, scale);
        c.drawCircle(x1, y1, HANDLE_RADIUS / scale, paint);
        if (!isAnchor()) {
            c.drawCircle(x2, y2, HANDLE_RADIUS / scale, paint);
        }
    }

    /** Distance between the two start points. */
    public double distanceTo(OverlayLayer o) {
        return Math.hypot(x1 - o.x1, y1 - o.y1);
    }

    public boolean isWithin(OverlayLayer o, double radius) {
        // Inclusive: a start exactly radius away counts as within.
        return distanceTo(o) <= radius;
    }

    /** A copy with every coordinate times s, e.g. for a frame drawn at another size. */
    public OverlayLayer scale(float s) {
        // The copy starts unselected, whatever this layer's flag is.
        return new OverlayLayer(x1 * s, y1 * s, x2 * s, y2 * s);
    }
}
