package app.api;

/**
 * Interface for connecting game logic with behavior input.
 */
public interface StateListener {
    /**
     * Callback that will be invoked on game state changes.
     */
    void onChanged();

    /**
     * Callback for behavior resolution.
     * @param level Level object for the game logic to examine.
     */
    Behavior resolveBehavior(Scorable level);
}
