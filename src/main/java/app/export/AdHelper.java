/*
 * Keeps a single static instance that init replaces on every call; getInstance shows whether init
 * has run yet.
 */
package app.export;

import android.app.Activity;

/**
 * Marks that an activity set the app's ads up; it shows nothing itself.
 */
public class AdHelper {

    private static AdHelper instance;

    public static void init(Activity activity) {
        instance = new AdHelper();
    }

    /**
     * Null until init is called.
     */
    public static AdHelper getInstance() {
        return instance;
    }
}
