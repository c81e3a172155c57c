package app.api;

/**
 * Interface to provide level data from the game logic to external elements.
 */
public interface Scorable {
    /**
     * Can be negative, since some tile hits in the engine subtract points.
     */
    int getScore();
}
