/*
 * Runs the game simulation on a Level. update is called once per tick: it asks the StateListener
 * for an Action, checks the player box against terrain, bullets and enemies, then scrolls the map,
 * moves the three sprite pools and spawns new sprites from map bytes. Each map byte packs a tile
 * type in its high nibble and a row in its low nibble, and shots that land rewrite the tile to
 * 0xA0. startLevel or load must run before update, reset, restart or save, since they all read the
 * level. load, reset, restart and startLevel report through onChanged when a listener is set;
 * update does not.
 */
package app.engine;

import app.api.Game;
import app.api.Scorable;
import app.api.StateListener;

import app.random.BoundedRandom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Core class of the game, which controls state updates and user control.
 */
public class Engine implements Game {
    /**
     * Pointer to the current level object.
     */
    private Level level = null;

    /**
     * Pointer to the game state listener, which specifies
     * control inputs.
     */
    private StateListener listener = null;

    /**
     * Shot cooldown; counts up after a shot and clears after a few ticks.
     */
    private int spawnCooldown = 0;

    /**
     * Count of shots still active.
     */
    private int activeShots = 0;

    /**
     * Random number generator.
     */
    private BoundedRandom random = new BoundedRandom(System.currentTimeMillis());

    /**
     * Writes the level as a fixed sequence of bytes, shorts and an int, and load reads the same
     * sequence, so any field added or reordered here must change there too. The map and both pools
     * are written at their current lengths, and load relies on rebuilding the same sizes from the
     * level number and map index.
     */
    public void save(OutputStream os) throws IOException {
        System.gc();

        DataOutputStream dos = new DataOutputStream(os);
        dos.writeByte(level.level);
        dos.writeByte(level.mapIndex);
        dos.writeByte(level.shotsLeft);
        dos.writeByte(level.progress);
        dos.writeShort(level.playerX);
        dos.writeInt(level.tick);
        dos.writeShort(level.score);
        dos.writeByte(level.lives);

        // Writes the live map, so tiles already turned to 0xA0 by hits are kept.
        for (int i = 0; i < level.map.length; ++i) {
            dos.writeByte(level.map[i]);
        }
        for (int i = 0; i < level.enemies.length; ++i) {
            Sprite dude = level.enemies[i];
            dos.writeBoolean(dude.alive);
            dos.writeBoolean(dude.falling);
            dos.writeByte(dude.fallStage);
            dos.writeByte(dude.fallTimer);
            dos.writeShort(dude.posX);
            dos.writeShort(dude.posY);
        }
        for (int i = 0; i < level.bullets.length; ++i) {
            Sprite dude = level.bullets[i];
            dos.writeBoolean(dude.alive);
            dos.writeBoolean(dude.falling);
            dos.writeByte(dude.fallStage);
            dos.writeByte(dude.fallTimer);
            dos.writeShort(dude.posX);
            dos.writeShort(dude.posY);
        }
        dos = null;
        System.gc();
    }

    /**
     * Rebuilds the level from a stream written by save. A fresh Level is built first from the
     * saved level number and map index, which sizes the pools, counts targetCount from the
     * unmodified map and resets the sprites; the saved values then overwrite it.
     */
    public void load(InputStream is) throws IOException {
        System.gc();

        DataInputStream dis = new DataInputStream(is);

        int levelNo = dis.readByte();
        int mapNo = dis.readByte();
        // Drops the old level before the new one is allocated, so the collector can reclaim it
        // first.
        level = null;
        System.gc();
        level = new Level(levelNo, mapNo);
        level.shotsLeft = dis.readByte();
        level.progress = dis.readByte();
        level.playerX = dis.readShort();
        level.tick = dis.readInt();
        level.score = dis.readShort();
        level.lives = dis.readByte();

        // Replaces the freshly loaded map with the saved one, while targetCount still reflects the
        // unmodified map, so progress stays comparable with it.
        for (int i = 0; i < level.map.length; ++i) {
            level.map[i] = dis.readByte();
        }
        for (int i = 0; i < level.enemies.length; ++i) {
            Sprite dude = level.enemies[i];
            dude.alive = dis.readBoolean();
            dude.falling = dis.readBoolean();
            dude.fallStage = dis.readByte();
            dude.fallTimer = dis.readByte();
            dude.posX = dis.readShort();
            dude.posY = dis.readShort();
        }
        for (int i = 0; i < level.bullets.length; ++i) {
            Sprite dude = level.bullets[i];
            dude.alive = dis.readBoolean();
            dude.falling = dis.readBoolean();
            dude.fallStage = dis.readByte();
            dude.fallTimer = dis.readByte();
            dude.posX = dis.readShort();
            dude.posY = dis.readShort();
        }
        dis = null;
        System.gc();
        // Notifies only after every field is read, so the listener never sees a half-loaded level.
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Switches to another map within the same level. loadMap recomputes tick, progress and
     * targetCount, shots return to startCount and all sprites die, while lives and score carry
     * over.
     */
    public void reset(int mapIndex) {
        this.level.gameOver = 0;
        this.level.state = 0;

        this.level.loadMap(mapIndex);
        this.level.resetEntities();
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Update method, called once per game tick.
     *
     * <p>Checks collisions, applies the requested action, moves all
     * sprites, spawns new ones from the map and checks the level result.
     */
    public void update() {
        if (listener == null) {
            return;
        }
        // Cooldown example: fireShot sets it to 1, and the next updates raise it to 2, 3, 4 and 5.
        // The fifth update reaches 6 and clears it before the action is applied, so that update
        // may fire again.
        if (spawnCooldown != 0) {
            ++spawnCooldown;
            if (spawnCooldown > 5) {
                spawnCooldown = 0;
            }
        }
        // The listener must return an Action, since the cast fails on any other Behavior.
        Action action = (Action)this.listener.resolveBehavior(level);
        boolean kill = false;
        // The player box is 20 wide from x 20, with its top at playerX + 3 and a height of 5, so
        // playerX is used as the vertical coordinate throughout. Later checks overwrite hitType,
        // so an enemy hit wins over a bullet, and a bullet wins over terrain.
        if (touchesGround(20, level.playerX + 3, 20, 5)) {
            level.hitType = 0;
            kill = true;
        }
        if (findBulletHit() != null) {
            level.hitType = 1;
            kill = true;
        }
        if (findEnemyHit() != null) {
            level.hitType = 2;
            kill = true;
        }

        // A death returns before the tick advances, so the scroll, the sprites and the action stay
        // frozen for this update. State 1 is set even when lives stay at zero or above, and
        // gameOver is set only once lives go negative.
        if (kill) {
            --level.lives;
            if (level.lives < 0) {
                level.gameOver = 1;
            }
            level.state = 1;
            return;
        }
        // Wraps the scroll counter once it passes the map end; with a 50-byte map, tick 500
        // becomes 0.
        ++level.tick;
        if (level.tick / 10 >= level.map.length) {
            level.tick -= 10 * level.map.length;
        }
        switch (action.getKind()) {
            case 1:
                // Moving up is blocked at playerX 4 or below, so from 5 it can still reach 2;
                // moving down has no bound here.
                if (level.playerX > 4) {
                    level.playerX -= 3;
                }
                break;
            case 2:
                level.playerX += 3;
                break;
            case 3:
                fireShot();
                break;
            default:
                break;
        }
        updateShots();
        updateBullets();
        updateEnemies();

        // Spawns run only when tick is a multiple of 10, once per map column. Column t + 12 with
        // type 0x20 releases an enemy at the right edge. Columns t + 3, t + 5 and t + 7 with type
        // 0x70 may release a bullet, and the xCode of 4, 6 or 8 matches that column's screen
        // position.
        int t = level.tick / 10;
        if (level.tick % 10 == 0) {
            if ((level.getMapByte(t + 12) & 0xF0) == 0x20) {
                spawnTopEnemy();
            }

            int b = level.getMapByte(t + 3);
            if ((b & 0xF0) == 0x70) {
                trySpawn((b & 0x0F) + 1, 4);
            }

            b = level.getMapByte(t + 5);
            if ((b & 0xF0) == 0x70) {
                trySpawn((b & 0x0F) + 1, 6);
            }

            b = level.getMapByte(t + 7);
            if ((b & 0xF0) == 0x70) {
                trySpawn((b & 0x0F) + 1, 8);
            }
        }
        // updateShots raises progress just above, so a target hit this tick is counted here. A map
        // with no 0x60 tiles has targetCount 0 and ends on the first update that gets this far.
        if (level.progress == level.targetCount) {
            level.state = 2;
            level.gameOver = 1;
        } else if (activeShots == 0 && level.shotsLeft == 0) {
            --level.lives;
            if (level.lives < 0) {
                level.gameOver = 1;
            }
            level.state = 3;
        }
    }
    /**
     * Row 0 maps to y 64, and each row step is 10 higher on screen; a low nibble of 3 gives 34.
     */
    private int rowToY(int type) {
        return 64 - (type & 0x0F) * 10;
    }

    /**
     * Returns the tile byte under posX when its surface is at or above posY, otherwise -1. Free
     * tiles (0x00, 0xA0) use the row base as the surface, and the others sit 10 higher. Map bytes
     * are signed, so tiles with a high nibble of 0x80 or more, 0xA0 included, come back negative,
     * and touchesGround treats them as no contact.
     */
    public int findGroundAt(int posX, int posY) {
        int column = xToColumn(posX);
        int type = level.getMapByte(column);
        int y = rowToY(type);
        switch (type & 0xF0) {
            case 0x00:
            case 0xA0:
                // Free.
                break;
            default:
                y -= 10;
                break;
        }

        if (y <= posY) {
            return type;
        }
        return -1;
    }
    public int xToColumn(int posX) {
        // Converts a screen x to a map column for the current scroll. Tick 0 and posX 20 give -1,
        // which getMapByte wraps to the last column; only one wrap past the end is applied.
        posX = (level.tick + (posX - 20)) / 10 - 1;

        if (posX >= level.map.length) {
            posX -= level.map.length;
        }
        return posX;
    }

    /**
     * Inverse of xToColumn: column 0 at tick 5 gives x 25, the left edge used to snap a landing
     * shot.
     */
    private int columnToX(int column) {
        return (column + 1) * 10 - level.tick + 20;
    }

    /**
     * Finds an available slot for a new shot in the shot sprite pool.
     * @return Reference to the free shot sprite, or null if none is free.
     */
    private Sprite findFreeShot() {
        for (int i = 0; i < level.shots.length; ++i) {
            if (!level.shots[i].alive) {
                return level.shots[i];
            }
        }
        return null;
    }

    private Sprite findFreeBullet() {
        for (int i = 0; i < level.bullets.length; ++i) {
            if (!level.bullets[i].alive) {
                return level.bullets[i];
            }
        }
        return null;
    }

    /**
     * Like the other pool searches, returns the lowest-index dead sprite; when all are alive, the
     * spawn is skipped.
     */
    private Sprite findFreeEnemy() {
        for (int i = 0; i < level.enemies.length; ++i) {
            if (!level.enemies[i].alive) {
                return level.enemies[i];
            }
        }
        return null;
    }

    private void fireShot() {
        // Needs a clear cooldown and a shot left. The shot starts at x 28 with its y 10 below
        // playerX, and the shot count drops only when a pool slot was found.
        if (spawnCooldown != 0 || level.shotsLeft == 0) {
            return;
        }
        Sprite shot = findFreeShot();
        if (shot == null) {
            return;
        }
        shot.setPosition(28, level.playerX + 10);
        spawnCooldown = 1;
        --level.shotsLeft;
    }

    private void trySpawn(int yCode, int xCode) {
        // nextInt here returns 0 to spawnRate inclusive, so with spawnRate 4 only the value 2 out
        // of five spawns, about one in five; spawnRate 2 gives one in three.
        if (random.nextInt(level.spawnRate) != level.spawnRate >> 1) {
            return;
        }
        Sprite bullet = findFreeBullet();
        if (bullet == null) {
            return;
        }
        // yCode is the tile row plus one, so the bullet starts at the top of a solid tile; row 2
        // gives y 34.
        bullet.setPosition(20 + xCode * 10, 64 - yCode * 10);
    }

    private void spawnTopEnemy() {
        Sprite enemy = findFreeEnemy();
        if (enemy == null) {
            return;
        }
        enemy.setPosition(120, 4);
    }

    private void updateShots() {
        Sprite[] shots = level.shots;
        // Recounted from zero every tick, so the loss check in update sees only the shots alive
        // now.
        activeShots = 0;
        for (int i = 0; i < shots.length; ++i) {
            Sprite dude = shots[i];
            if (!dude.alive) {
                continue;
            }
            ++activeShots;
            // A landed shot drifts left with the scroll and dies after four falling ticks, since
            // tickFall advances fallStage on every call.
            if (dude.falling) {
                dude.tickFall();
                --dude.posX;
                if (dude.posX < -4) {
                    dude.alive = false;
                }
                continue;
            }
            // Shots move down one unit per tick in the 8-bit fixed-point posY.
            dude.posY += 256;
            if (dude.getPosY() >= 64) {
                dude.alive = false;
            }

            int column = xToColumn(dude.posX);
            int type = level.getMapByte(column);
            int y = rowToY(type);

            // h is the tile surface, 10 above the row base unless the tile is free.
            int h = y;
            switch (type & 0xF0) {
                case 0x00:
                case 0xA0:
                    break;
                default:
                    h -= 10;
                    break;
            }

            // On contact the shot snaps to the column's left edge at the tile top and starts
            // falling. Tiles of type 0x30 and 0x40 lift it 5 more and stay unchanged, while every
            // other type, free tiles included, is rewritten to 0xA0 with its row kept.
            if (h <= dude.getPosY()) {
                y -= 10;
                dude.posX = columnToX(column);
                dude.posY = y << 8;
                dude.falling = true;

                switch (type & 0xF0) {
                    case 0x30:
                    case 0x40:
                        dude.posY -= 5 * 256;
                        break;
                    // A target counts only once, because it becomes 0xA0 right after and no longer
                    // matches 0x60.
                    case 0x60:
                        ++level.progress;
                        // fall through
                    default:
                        level.setMapByte(column, level.getMapByte(column) & 0x0F | 0xA0);
                        break;
                }
                // Score change depends on the tile type hit.
                switch (type & 0xF0) {
                    case 0x10:
                        --level.score;
                        break;
                    case 0x20:
                        level.score += 2;
                        break;
                    case 0x50:
                        --level.score;
                        break;
                    case 0x60:
                        level.score += 5;
                        break;
                    case 0x70:
                        ++level.score;
                        break;
                    case 0x00:
                    case 0xA0:
                    default:
                        break;
                }
            }
        }
    }

    private void updateBullets() {
        Sprite[] bullets = level.bullets;
        for (int i = 0; i < bullets.length; ++i) {
            Sprite dude = bullets[i];
            if (!dude.alive) {
                continue;
            }
            // Bullets rise one unit and move 2 left per tick, dying once they are above y 0.
            dude.posY -= 256;
            dude.posX -= 2;
            if (dude.getPosY() < 0) {
                dude.alive = false;
            }
        }
    }

    private void updateEnemies() {
        Sprite[] enemies = level.enemies;
        for (int i = 0; i < enemies.length; ++i) {
            Sprite dude = enemies[i];
            if (!dude.alive) {
                continue;
            }
            // Enemies move their y toward playerX by 80/256 of a unit per tick and scroll 4 left,
            // dying once x falls below -10.
            if (level.playerX < dude.getPosY()) {
                dude.posY -= 5 * 16;
            } else if (level.playerX > dude.getPosY()) {
                dude.posY += 5 * 16;
            }
            dude.posX -= 2 * 2;
            if (dude.posX < -10) {
                dude.alive = false;
            }
        }
    }

    /**
     * Restarts the current level.
     */
    public void restart() {
        // The listener is notified before the level is reset, unlike startLevel and reset, which
        // notify after.
        if (listener != null) {
            listener.onChanged();
        }
        level.restart();
    }

    /**
     * Builds a new Level for the given difficulty on map 0, replacing all state, including lives
     * and score.
     */
    public void startLevel(int levelId) {
        this.level = new Level(levelId, 0);
        if (listener != null) {
            listener.onChanged();
        }
    }

    protected Sprite findBulletHit() {
        Sprite[] bullets = level.bullets;
        int x = 20;
        int y = level.playerX + 3;
        for (int i = 0; i < bullets.length; ++i) {
            Sprite dude = bullets[i];
            if (!dude.alive) {
                continue;
            }
            // Overlap test of the player box against a 2 by 2 bullet; edges that only touch do not
            // count.
            if ((x + 20 > dude.posX) &&
                (y + 5 > dude.getPosY()) &&
                (x < dude.posX + 2) &&
                (y < dude.getPosY() + 2)) {
                return dude;
            }
        }
        return null;
    }

    protected Sprite findEnemyHit() {
        Sprite[] enemies = level.enemies;
        int x = 20;
        int y = level.playerX + 3;
        for (int i = 0; i < enemies.length; ++i) {
            Sprite dude = enemies[i];
            if (!dude.alive) {
                continue;
            }
            // Same overlap test against an enemy 10 wide and 4 tall.
            if ((x + 20 > dude.posX) && (y + 5 > dude.getPosY()) && (x < dude.posX + 10) && (y < dude.getPosY() + 4)) {
                return dude;
            }
        }
        return null;
    }

    // Returns true when either bottom corner of the box touches the terrain.
    protected boolean touchesGround(int x, int y, int w, int h) {
        // Probes the bottom-left and bottom-right corners, and either one on a tile counts as
        // contact.
        int left = findGroundAt(x, y + h);
        int right = findGroundAt(x + w, y + h);
        if (left < 0 && right < 0) {
            return false;
        }
        return true;
    }

    public Scorable getLevel() {
        return level;
    }

    public int getTickRate() {
        return 1000;
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }
}
