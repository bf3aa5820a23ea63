/*
 * Holds the background bitmap and the arrow list, and derives a per-pixel motion field from them.
 * getMotion computes the field lazily and caches it. addLayer clears the cache, so layers must be
 * added through it for the cache to stay current. render uses the same field to cut the moving
 * pixels out of the base. After release the stack holds a recycled bitmap and must not be rendered
 * again.
 */
package v4;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import overlay.OverlayLayer;

/**
 * A base photo and the motion arrows laid on it. The displacement each pixel makes over a whole
 * loop is worked out once, from all arrows, and shared by every frame.
 */
public class LayerStack {
    /** An arrow moves the pixels within this many times its length, fading out towards that edge. */
    private static final float REACH = 4.0f;
    private Bitmap base;
    private final List<OverlayLayer> layers = new ArrayList<>();
    private float[] motion;

    public LayerStack(Bitmap base) {
        this.base = base;
    }

    public void addLayer(OverlayLayer layer) {
        layers.add(layer);
        // Drops the cached field so the next getMotion includes the new arrow.
        motion = null;
    }

    public Bitmap getBase() {
        return base;
    }

    public List<OverlayLayer> getLayers() {
        // The live list: changes made through it bypass addLayer and leave an already cached
        // motion field in place.
        return layers;
    }

    /**
     * Each pixel's displacement over one loop, as x, y pairs in row order: the arrows'
     * displacements weighted by inverse squared distance to their starts (anchors weigh in with
     * none), faded to zero beyond every arrow's reach. Below half a pixel it is zero, as such a
     * pixel never moves to another one.
     */
    public float[] getMotion() {
        // With no layers the field stays all zero, because fade never rises above 0.
        if (motion != null) {
            return motion;
        }
        int w = base.getWidth();
        int h = base.getHeight();
        int n = layers.size();
        // Per layer: start x, start y, displacement x, y, and reach (0 for an anchor)
        float[] l = new float[5 * n];
        for (int k = 0; k < n; k++) {
            OverlayLayer layer = layers.get(k);
            l[5 * k] = layer.getX();
            l[5 * k + 1] = layer.getY();
            l[5 * k + 2] = layer.getX2() - layer.getX();
            l[5 * k + 3] = layer.getY2() - layer.getY();
            // An arrow 10 px long reaches 40 px; an anchor, with length 0, gets reach 0 and so
            // never adds fade.
            l[5 * k + 4] = REACH * (float) Math.hypot(l[5 * k + 2], l[5 * k + 3]);
        }
        // Zero-filled, so every pixel the loop below skips stays still.
        motion = new float[2 * w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double sum = 0, sumX = 0, sumY = 0, fade = 0;
                // Runs once per pixel per layer, so the cost is w * h * n.
                for (int k = 0; k < 5 * n; k += 5) {
                    double d2 = (x - l[k]) * (x - l[k]) + (y - l[k + 1]) * (y - l[k + 1]);
                    // The 1 keeps the weight finite on the start pixel itself
                    double weight = 1.0 / (d2 + 1.0);
                    sum += weight;
                    sumX += weight * l[k + 2];
                    sumY += weight * l[k + 3];
                    if (l[k + 4] > 0) {
                        // Fade falls linearly from 1 at an arrow's start to 0 at its reach, and
                        // the largest value over all arrows is kept. A pixel 20 px from the start
                        // of a 40 px-reach arrow gets 0.5. Anchors still add weight with zero
                        // displacement, which pulls nearby motion towards zero.
                        fade = Math.max(fade, 1.0 - Math.sqrt(d2) / l[k + 4]);
                    }
                }
                if (fade > 0) {
                    // For a single arrow of (10, 0), the start pixel gets weight 1 and vx = 10. A
                    // pixel 20 px away gets fade 0.5, so vx = 5.
                    float vx = (float) (fade * sumX / sum);
                    float vy = (float) (fade * sumY / sum);
                    // 0.25 is 0.5 squared, so this keeps displacements at least half a pixel long.
                    if (vx * vx + vy * vy >= 0.25f) {
                        int i = 2 * (y * w + x);
                        motion[i] = vx;
                        motion[i + 1] = vy;
                    }
                }
            }
        }
        return motion;
    }

    /**
     * The still part: the base photo where nothing moves, transparent where something does. It
     * comes back mutable, so callers can draw on it.
     */
    public Bitmap render(Bitmap.Config config) {
        int w = base.getWidth();
        int h = base.getHeight();
        int[] pixels = new int[w * h];
        base.getPixels(pixels, 0, w, 0, 0, w, h);
        float[] motion = getMotion();
        for (int i = 0; i < pixels.length; i++) {
            // A pixel becomes transparent when either displacement component is nonzero;
            // everything else keeps the base colour.
            if (motion[2 * i] != 0 || motion[2 * i + 1] != 0) {
                pixels[i] = 0;
            }
        }
        // A bitmap made from a width, height and config is mutable and starts transparent.
        Bitmap still = Bitmap.createBitmap(w, h, config);
        still.setPixels(pixels, 0, w, 0, 0, w, h);
        return still;
    }

    /**
     * Frees the base photo and the displacements; the stack is not used again after this.
     */
    public void release() {
        // After recycle the base's pixels are gone, and getBase still returns the recycled bitmap.
        base.recycle();
        motion = null;
        layers.clear();
    }
}
