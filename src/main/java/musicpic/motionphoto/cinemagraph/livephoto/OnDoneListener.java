/*
 * Single-method callback type taking no arguments and returning nothing.
 */
package musicpic.motionphoto.cinemagraph.livephoto;

public interface OnDoneListener {
    void onDone();
}
