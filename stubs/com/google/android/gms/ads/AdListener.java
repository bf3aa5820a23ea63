package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK, which can't be had here, under the shrunk names the app calls. Like
 * the SDK's, every callback does nothing unless overridden: f closed, g(errorCode) failed to load,
 * j left the application, k loaded, l opened.
 */
public abstract class AdListener {
    public void f() {
    }

    public void g(int errorCode) {
    }

    public void j() {
    }

    public void k() {
    }

    public void l() {
    }
}
