package app.api;

/**
 * Interface for the canvas that shows resource loading.
 */
public interface CanvasHost {
    /**
     * Advances the loading bar.
     * @param n Amount of progress made.
     */
    void addProgress(int n);
}
