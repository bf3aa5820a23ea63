package app.export;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the app's ad state once an activity set it up; it shows nothing itself.
 */
public class AdHelper {

    private static AdHelper instance;
    private final Context context;

    private AdHelper(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context, so the holder does not outlive the activity by holding it.
     */
    public static void init(Activity activity) {
        instance = new AdHelper(activity.getApplicationContext());
    }

    /**
     * Null until init is called.
     */
    public static AdHelper getInstance() {
        return instance;
    }
}
