package app.api;

/**
 * Interface marking the game logic that the canvas drives.
 */
public interface Game {
}
