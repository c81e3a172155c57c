package app.engine;

import app.api.Scorable;

/**
 * Root container class for managing states of a single level.
 */
public class Level implements Scorable {
    /**
     * Collection of sprites for holding the player's shots.
     */
    protected Sprite[] shots = null;
    /**
     * Collection of sprites for holding bullets.
     */
    protected Sprite[] bullets = null;

    /**
     * Collection of sprites for holding enemies.
     */
    protected Sprite[] enemies = null;

    /**
     * Map data for the current level.
     */
    protected byte[] map;

    /**
     * Number of objects on the map required to complete the level.
     */
    protected int targetCount = 0;
    /**
     * Remaining lives for the player. Decreases upon death.
     */
    protected int lives;
    /**
     * Current state. This value is checked for level change.
     */
    protected int state;

    /**
     * Whether the game is over.
     */
    protected int gameOver;

    /**
     * User's score.
     */
    protected int score = 0;
    /**
     * What hit the player last: 0 terrain, 1 bullet, 2 enemy.
     */
    protected int hitType = 0;

    /**
     * Count of required objects on the map hit so far.
     */
    protected int progress = 0;

    /**
     * Player character's position in the level.
     */
    protected int playerX = 0;

    // Scroll counter; tick / 10 is the current map column.
    protected int tick = 0;

    // Number of shots given at the start of an attempt.
    protected int startCount = 0;
    /**
     * Shots left in the current attempt.
     */
    protected int shotsLeft = 0;
    /**
     * Current difficulty level.
     */
    protected int level = 0;
    /**
     * Bullet spawn rate.
     */
    protected int spawnRate = 0;

    /**
     * Index of map being played.
     */
    protected int mapIndex = 0;

    /**
     * Getter for current shot count.
     *
     * @return Available shots.
     */
    public int getShotsLeft() {
        return shotsLeft;
    }

    /**
     * Scroll counter, advanced once per update.
     */
    public int getTick() {
        // tick / 10 is the current map column. The engine wraps tick at 10 * map.length.
        return tick;
    }

    /**
     * Position of the player.
     *
     * @return Player position.
     */
    public int getPlayerX() {
        return playerX;
    }

    public int getScore() {
        return score;
    }

    /**
     * Polls the state of the level.
     *
     * @return Level state.
     */
    public int getState() {
        // 0 playing, 1 player hit, 2 all targets cleared, 3 out of shots.
        return state;
    }

    public int getMapIndex() {
        return mapIndex;
    }

    /**
     * Reaches -1 on the hit that ends the game.
     */
    public int getLives() {
        return lives;
    }

    /**
     * 1 once lives drop below 0 or the level is won.
     */
    public int getGameOver() {
        return gameOver;
    }

    /**
     * Loads a map and counts the objects required to complete the level.
     *
     * @param mapIndex Index of map in the level data list.
     */
    protected void loadMap(int mapIndex) {
        // Each map byte holds a tile type in its high nibble and a row in its low nibble. Dropping
        // the old map first lets it be collected before unpacking.
        this.tick = 0;
        this.mapIndex = mapIndex;
        this.map = null;
        System.gc();
        this.map = LevelData.unpackMap(mapIndex);
        targetCount = 0;
        this.progress = 0;
        // Only 0x60 tiles count, and targetCount stays fixed until the next loadMap.
        for (int i = 0; i < this.map.length; ++i) {
            if ((this.map[i] & 0xF0) == 0x60) {
                ++targetCount;
            }
        }
    }

    /**
     * Wraps by one length only, so i must lie in [-length, 2*length). With 100 columns, 105 reads
     * 5 and -3 reads 97. The byte is signed, so tiles 0x80 and up come back negative; compare
     * masked values.
     */
    public int getMapByte(int i) {
        if (i >= map.length) {
            i -= map.length;
        } else if (i < 0) {
            i += map.length;
        }
        return map[i];
    }

    /**
     * Keeps the stored low nibble and ORs in v, so v's low bits add to the row instead of
     * replacing it.
     */
    public void setMapByte(int i, int v) {
        if (i >= map.length) {
            i -= map.length;
        } else if (i < 0) {
            i += map.length;
        }
        map[i] = (byte)(map[i] & 0x0F | v);
    }

    /**
     * Restores the shot count and deactivates all sprites.
     */
    protected void resetEntities() {
        // Lives, score, tick and the map are left unchanged.
        this.shotsLeft = this.startCount;
        for (int i = 0; i < this.shots.length; ++i) {
            this.shots[i].alive = false;
        }
        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].alive = false;
        }
        for (int i = 0; i < this.bullets.length; ++i) {
            this.bullets[i].alive = false;
        }
    }

    /**
     * Accessor for shots.
     *
     * @return Sprite pool array.
     */
    public Sprite[] getShots() {
        // These return the pool arrays themselves, so changes made by the caller act on the level.
        return shots;
    }

    /**
     * Accessor for bullets.
     *
     * @return Sprite pool array.
     */
    public Sprite[] getBullets() {
        return bullets;
    }

    /**
     * Accessor for enemies.
     *
     * @return Sprite pool array.
     */
    public Sprite[] getEnemies() {
        return enemies;
    }

    /**
     * Constructor for allocating and initializing the level.
     *
     * @param level    Level code to base level difficulty on.
     * @param mapIndex Index of map to initialize.
     */
    public Level(int level, int mapIndex) {
        this.level = level;
        this.playerX = 4;
        this.gameOver = 0;
        this.state = 0;
        this.score = 0;

        int nEnemies = 0;
        int nBullets = 0;
        // Higher levels give more shots, fewer lives and a lower spawnRate, so bullets spawn about
        // 1 in 5, 1 in 4 and 1 in 3. Any other level leaves every pool empty and startCount, lives
        // and spawnRate at 0.
        switch (level) {
            case 0: {
                nEnemies = 10;
                this.startCount = 30;
                nBullets = 10;
                this.lives = 4;
                this.spawnRate = 4;
                break;
            }
            case 1: {
                nEnemies = 10;
                this.startCount = 40;
                nBullets = 10;
                this.lives = 3;
                this.spawnRate = 3;
                break;
            }
            case 2: {
                nEnemies = 10;
                this.startCount = 50;
                nBullets = 10;
                this.lives = 3;
                this.spawnRate = 2;
                break;
            }
        }

        // One slot per starting shot, so the pool can hold every shot an attempt can fire.
        this.shots = new Sprite[this.startCount];
        for (int i = 0; i < this.shots.length; ++i) {
            this.shots[i] = new Sprite();
        }

        this.enemies = new Sprite[nEnemies];
        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i] = new Sprite();
        }

        this.bullets = new Sprite[nBullets];
        for (int i = 0; i < this.bullets.length; ++i) {
            this.bullets[i] = new Sprite();
        }
        this.loadMap(mapIndex);
        // Must run after the pools are filled, because it walks all three arrays.
        this.resetEntities();
    }

    /**
     * Resets the player position and state and clears all sprites.
     */
    protected void restart() {
        // Keeps the map, tick, lives, score and gameOver; only the attempt restarts.
        playerX = 4;
        state = 0;
        resetEntities();
    }
}
