/*
 * Keeps a process-wide singleton that holds only the application context and maps project ids to
 * folders under files/projects. loadProject reads a folder through MediaProject. nextId scans the
 * existing folder names to hand out the next id. getInstance must first run with a usable context,
 * which AppInitializer ensures.
 */
package storage;

import android.content.Context;

import java.io.File;

import model.MediaProject;

/**
 * Keeps the projects under the app's files dir, one folder per project: projects/&lt;id&gt;/ holds
 * project.json (see MediaProject), photo.png and, once painted, mask.png.
 */
public class ProjectManager {

    private static ProjectManager instance;
    private final Context context;

    private ProjectManager(Context context) {
        this.context = context;
    }

    /**
     * One per process. Only the first call reads the context: SaveActivity calls this from its
     * constructor, before its own context is attached.
     */
    public static synchronized ProjectManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds on to an activity.
            instance = new ProjectManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The stored project's properties; its bitmaps are read by MediaProject.load.
     */
    public MediaProject loadProject(long id) {
        return MediaProject.fromFolder(getFolder(id));
    }

    /**
     * The folder of the project with this id; it may not exist yet.
     */
    public File getFolder(long id) {
        return new File(new File(context.getFilesDir(), "projects"), String.valueOf(id));
    }

    /**
     * One more than the highest id stored so far, so ids start at 1.
     */
    public synchronized long nextId() {
        long id = 0;
        // list() returns null while the projects folder does not exist yet, so the first id is 1.
        String[] names = new File(context.getFilesDir(), "projects").list();
        if (names != null) {
            for (String name : names) {
                // Every entry must have a numeric name: any other name makes parseLong throw
                // NumberFormatException. For example, folders 1, 2 and 7 give next id 8.
                id = Math.max(id, Long.parseLong(name));
            }
        }
        return id + 1;
    }
}
