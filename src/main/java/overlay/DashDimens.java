/*
 * Holds one mutable static dash length for any code that draws dashes.
 */
package overlay;

/**
 * Dash length, in screen pixels, of the editor's selection rectangle; the gap is twice as long.
 */
public class DashDimens {
    public static float dashSize = 10.0f;
}
