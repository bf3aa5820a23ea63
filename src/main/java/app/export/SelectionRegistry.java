/*
 * Holds the editor's arrow and point layers in one shared list, together with the size of the
 * photo they were drawn on. The editor adds layers as the user draws, removeSelected drops the
 * flagged ones, and getLayers exposes the live list for drawing and saving. The size sits in
 * static fields, separate from the singleton, so it can be read without an instance and lasts
 * until the next setSize.
 */
package app.export;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import overlay.OverlayLayer;

/**
 * The editor's layers, for selection and delete, and the size of the frame they are drawn on.
 */
public class SelectionRegistry {
    private static SelectionRegistry instance;
    private static int width;
    private static int height;
    /**
     * Insertion order is kept, and the same layer can be added twice.
     */
    private final List<OverlayLayer> layers = new ArrayList<>();

    public interface SelectionListener {
        void onSelect(OverlayLayer o);
    }

    public static SelectionRegistry getInstance() {
        if (instance == null) {
            instance = new SelectionRegistry();
        }
        return instance;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Visits the layers in insertion order; the listener must not add or remove layers while it
     * runs.
     */
    public void forEach(SelectionListener listener) {
        for (OverlayLayer layer : layers) {
            listener.onSelect(layer);
        }
    }

    public void add(OverlayLayer layer) {
        layers.add(layer);
    }

    public void clear() {
        layers.clear();
    }

    /** The live list, in the order the layers were added. */
    public List<OverlayLayer> getLayers() {
        return layers;
    }

    public void removeSelected() {
        // Goes through the Iterator so that removing while looping does not throw
        // ConcurrentModificationException.
        for (Iterator<OverlayLayer> it = layers.iterator(); it.hasNext(); ) {
            if (it.next().isSelected()) {
                it.remove();
            }
        }
    }
}
