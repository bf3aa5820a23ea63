/*
 * Creates the one ProjectManager with the application as its context, before any activity can ask
 * for it.
 */
package startup;

import android.app.Application;

import storage.ProjectManager;

/**
 * App-wide setup, run once from MyApplication.onCreate.
 */
public class AppInitializer {

    public static void init(Application application) {
        // SaveActivity gets the ProjectManager from its constructor, before its own context is
        // attached, so the one instance must already exist, made with the application here.
        ProjectManager.getInstance(application);
    }
}
