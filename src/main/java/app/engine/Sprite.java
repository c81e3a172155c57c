package app.engine;

/**
 * Class representing a sprite in the game.
 */
public class Sprite {
    /**
     * X-position of the Sprite.
     */
    public int posX;
    /**
     * Y-position (x256 fixed point) of the Sprite.
     */
    public int posY;

    /**
     * Fall stage counter; the sprite dies once it reaches 4.
     */
    public int fallStage;
    /**
     * Ticks counted while falling.
     */
    public int fallTimer;
    /**
     * Whether the sprite is falling or not.
     */
    public boolean falling;

    /**
     * Whether the sprite is alive or not.
     */
    public boolean alive;

    /**
     * Default constructor, initializes position and sets it to be non-alive.
     */
    public Sprite() {
        setPosition(0, 0);
        // setPosition marks the sprite alive, so this must follow it.
        alive = false;
    }

    /**
     * Accessor for the Y-position of the sprite.
     * @return Y-position.
     */
    public int getPosY() {
        // The arithmetic shift floors, so posY 300 gives 1 and -1 gives -1.
        return posY >> 8;
    }

    /**
     * Sets the position of the sprite.
     *
     * @param x X-position of the sprite.
     * @param y Y-position of the sprite, stored as coordinate * 256.
     */
    public void setPosition(int x, int y) {
        // Revives a pooled sprite and clears any fall state.
        this.posX = x;
        this.posY = y << 8;
        this.fallStage = 0;
        this.fallTimer = 0;
        this.falling = false;
        this.alive = true;
    }

    /**
     * Updates the fall state of the sprite.
     *
     * @return True if the sprite has fallen.
     */
    public boolean tickFall() {
        if (!alive) {
            return false;
        }
        if (falling) {
            // fallTimer is at least 1 after this increment, so the stage advances on every call.
            // The sprite dies on the fourth call, and only that call returns true.
            ++fallTimer;
            if (fallTimer >= 1) {
                ++fallStage;
                if (fallStage >= 4) {
                    alive = false;
                    return true;
                }
            }
        }
        return false;
    }
}
