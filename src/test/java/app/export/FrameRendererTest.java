/*
 * Robolectric tests for FrameRenderer. The first builds a textured photo, a mask and a stack with
 * one arrow and one anchor. It then checks which pixels a single render and the full layered frame
 * move or keep. The frame helper crossfades two renders half a loop apart and covers them with the
 * still layer plus the masked foreground. The second test checks that alphaAt hides the loop seam
 * by keeping the two sample weights summing to 255.
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import overlay.OverlayLayer;
import v4.LayerStack;

@RunWith(RobolectricTestRunner.class)
public class FrameRendererTest {
    private static final int LOOP = 2000;
    private static final Bitmap.Config ARGB = Bitmap.Config.ARGB_8888;
    private final FrameRenderer renderer = FrameRenderer.instance();

    /** One video frame at timeMs, layered the way VideoExporter layers it. */
    private Bitmap frame(LayerStack stack, Bitmap photo, Bitmap mask, float timeMs) {
        Bitmap still = Bitmap.createBitmap(stack.render(ARGB));
        new Canvas(still).drawBitmap(AppUtils.composeForeground(photo, mask, ARGB), 0, 0, null);
        Bitmap frame = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), ARGB);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(photo, 0, 0, paint);
        // The second sample sits half a loop away, wrapped: 0 ms pairs with 1000 ms and 1500 ms
        // with 500 ms.
        float second = (timeMs + LOOP / 2f) % LOOP;
        paint.setAlpha(renderer.alphaAt(LOOP, timeMs));
        canvas.drawBitmap(renderer.renderFrame(stack, LOOP, 30f, timeMs, ARGB), 0, 0, paint);
        paint.setAlpha(renderer.alphaAt(LOOP, second));
        canvas.drawBitmap(renderer.renderFrame(stack, LOOP, 30f, second, ARGB), 0, 0, paint);
        // Drawn last, so pixels that do not move and the masked foreground cover both moving
        // layers.
        canvas.drawBitmap(still, 0, 0, null);
        return frame;
    }

    @Test
    public void arrowsMoveWhileAnchorsFarPixelsAndMaskHoldStill() {
        // Every pixel differs from its neighbours, so any move shows
        Bitmap photo = Bitmap.createBitmap(64, 48, ARGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                // Each pixel's channels come from different multiples of x and y, so neighbouring
                // pixels never share a colour.
                photo.setPixel(x, y, Color.rgb(x * 37 % 256, y * 53 % 256, x * y % 256));
            }
        }
        // The mask is a pixel short, as rounding a scaled mask may leave it
        Bitmap mask = Bitmap.createBitmap(63, 47, ARGB);
        Paint red = new Paint();
        red.setColor(Color.argb(150, 255, 0, 0));
        new Canvas(mask).drawCircle(16, 36, 3, red);
        LayerStack stack = new LayerStack(AppUtils.composeBackground(photo, mask, ARGB));
        // An arrow 10 px to the right, so its reach is 40 px.
        stack.addLayer(new OverlayLayer(16, 24, 26, 24));
        stack.addLayer(new OverlayLayer(40, 24, 40, 24));

        // At time 0 a render must match the photo exactly.
        assertTrue(renderer.renderFrame(stack, LOOP, 30f, 0, ARGB).sameAs(photo));
        Bitmap half = renderer.renderFrame(stack, LOOP, 30f, LOOP / 2f, ARGB);
        // (16, 36) is 12 px below the arrow's start, well within its reach, so the background
        // render moves it. The layered frame must still show the photo there, because the mask
        // covers it.
        assertNotEquals(photo.getPixel(16, 36), half.getPixel(16, 36));
        Bitmap start = frame(stack, photo, mask, 0);
        Bitmap later = frame(stack, photo, mask, LOOP / 4f);
        assertNotEquals(start.getPixel(16, 24), later.getPixel(16, 24));
        // The anchor, a far corner and the masked pixel
        for (int[] p : new int[][]{{40, 24}, {63, 47}, {16, 36}}) {
            assertEquals(photo.getPixel(p[0], p[1]), start.getPixel(p[0], p[1]));
            assertEquals(photo.getPixel(p[0], p[1]), later.getPixel(p[0], p[1]));
        }
    }

    @Test
    public void samplesHalfALoopApartFadeAcrossTheSeam() {
        assertEquals(0, renderer.alphaAt(LOOP, 0));
        // alphaAt is 0 at both ends of the loop and full at its middle.
        assertEquals(0, renderer.alphaAt(LOOP, LOOP));
        assertEquals(255, renderer.alphaAt(LOOP, LOOP / 2f));
        // Steps one frame at 30 fps; the delta of 1 allows for rounding each alpha to an int.
        for (float t = 0; t < LOOP; t += 1000f / 30f) {
            assertEquals(255, renderer.alphaAt(LOOP, t) + renderer.alphaAt(LOOP, (t + LOOP / 2f) % LOOP), 1);
        }
    }
}
