package app.api;

/**
 * Interface for the action the game logic applies on a tick.
 */
public interface Behavior {
}
