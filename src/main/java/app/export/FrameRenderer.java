/*
 * Turns a LayerStack's base photo and per-pixel motion field into one frame at a given time, and
 * gives the weight that frame should carry when two frames are blended. Callers render two times
 * half a loop apart and blend them with alphaAt, as EditMotionActivity's preview does. Only one
 * lazily created instance is used, and it holds no state between calls.
 */
package app.export;

import android.graphics.Bitmap;

import v4.LayerStack;

/**
 * Draws a stack's photo as it stands at a moment of its loop.
 */
public class FrameRenderer {
    private static FrameRenderer instance;

    public static FrameRenderer instance() {
        if (instance == null) {
            instance = new FrameRenderer();
        }
        return instance;
    }

    /** How far into the loop timeMs is, from 0 up to (not including) 1. */
    private static float progress(int durationMs, float timeMs) {
        // For example, durationMs 2000 and timeMs 2500 give 500 / 2000 = 0.25. A durationMs of 0
        // makes the result NaN.
        return (timeMs % durationMs) / durationMs;
    }

    /**
     * The base photo with every pixel moved the loop's progress along its displacement: each
     * output pixel p takes the photo's pixel nearest to p - t * v(p). The frame depends on the
     * time alone, fps only names the rate the caller samples it at.
     */
    public Bitmap renderFrame(LayerStack stack, int durationMs, float fps, float timeMs, Bitmap.Config config) {
        Bitmap base = stack.getBase();
        int w = base.getWidth();
        int h = base.getHeight();
        int[] source = new int[w * h];
        base.getPixels(source, 0, w, 0, 0, w, h);
        int[] pixels = new int[w * h];
        // Two floats per pixel, dx then dy, in the same row-major order as source.
        float[] motion = stack.getMotion();
        float t = progress(durationMs, timeMs);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Rounded to the nearest pixel and clamped to the edge. For example, with t 0.5
                // and motion (4, -2) at (10, 10), sx = round(10 - 2) = 8 and sy = round(10 + 1) =
                // 11.
                int sx = Math.min(w - 1, Math.max(0, Math.round(x - t * motion[2 * i])));
                int sy = Math.min(h - 1, Math.max(0, Math.round(y - t * motion[2 * i + 1])));
                pixels[i] = source[sy * w + sx];
            }
        }
        Bitmap frame = Bitmap.createBitmap(w, h, config);
        frame.setPixels(pixels, 0, w, 0, 0, w, h);
        return frame;
    }

    /**
     * The weight (0..255) of a sample at timeMs: 0 at the loop's seam, 255 half a loop later, in
     * a straight rise and fall. Two samples half a loop apart weigh about 255 together, and the
     * one at the seam weighs nothing, so the loop has no visible jump.
     */
    public int alphaAt(int durationMs, float timeMs) {
        // For example, progress 0.25 gives 255 * (1 - |0.5 - 1|) = 127.5, which rounds to 128.
        // Progress 0 gives 0 and progress 0.5 gives 255.
        return Math.round(255 * (1 - Math.abs(2 * progress(durationMs, timeMs) - 1)));
    }
}
