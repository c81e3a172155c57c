/*
 * Tests Engine and Level directly, with no canvas. The test is its own StateListener, and
 * resolveBehavior always returns the one Action, so setting its kind before engine.update()
 * chooses what that tick does. start() builds a fresh level 0 and keeps its Level; tests call it
 * again to reset between cases. Cases write map bytes, counters and sprite positions into the
 * Level directly and then tick, so each rule can be reached without playing up to it.
 */
package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.api.Behavior;
import app.api.Scorable;
import app.api.StateListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

/** Drives the engine as GameCanvas does: a listener hands it the pressed action each tick. */
public class EngineTest implements StateListener {
    /**
     * Kinds passed to Action.setKind; 0 is used for no action.
     */
    private static final int UP = 1, DOWN = 2, FIRE = 3;
    private final Engine engine = new Engine();
    private final Action action = new Action();
    private Level level;

    public void onChanged() {
    }

    public Behavior resolveBehavior(Scorable level) {
        return action;
    }

    @Before
    public void start() {
        // The listener is set before startLevel so the engine has a behaviour from the first tick.
        engine.setListener(this);
        engine.startLevel(0);
        level = (Level) engine.getLevel();
    }

    /** Lays the whole map with one tile, height in the low nibble, kind in the high one. */
    private void layMap(int tile) {
        for (int i = 0; i < level.map.length; ++i) {
            level.map[i] = (byte) tile;
        }
    }

    /** Fires one shot and runs the engine until it lands; returns the column it hit. */
    private int dropShot() {
        // The fire kind is held for one tick only, so exactly one shot is launched and then
        // followed.
        action.setKind(FIRE);
        engine.update();
        action.setKind(0);
        Sprite shot = level.getShots()[0];
        // Up to 100 ticks are allowed for the shot to land; the assert after the loop fails if it
        // never does.
        for (int i = 0; i < 100 && !shot.falling; ++i) {
            engine.update();
        }
        assertTrue(shot.falling);
        return engine.xToColumn(shot.posX);
    }

    @Test
    public void shotsScoreByTileAndTheLastTargetClearsTheMap() {
        // Every tile is kind 1, height 1. A hit scores -1, the tile becomes 0xA1, and the shots
        // left go down to 29.
        layMap(0x11);
        int column = dropShot();
        assertEquals(-1, level.getScore());
        assertEquals(0xA1, level.getMapByte(column) & 0xFF);
        assertEquals(29, level.getShotsLeft());

        start();
        // A kind 3 tile scores 0 and stays unchanged when hit.
        layMap(0x31);
        column = dropShot();
        assertEquals(0, level.getScore());
        assertEquals(0x31, level.getMapByte(column));

        start();
        layMap(0x01);
        dropShot();
        int groundTick = level.getTick();
        start();
        layMap(0xA1);
        dropShot();
        // A shot lands on a 0xA1 tile after the same number of ticks as on plain ground (0x01).
        assertEquals(groundTick, level.getTick());

        start();
        layMap(0x61);
        // Setting progress one short of targetCount makes this hit the last target. Kind 6 scores
        // 5, the state goes to 2 and gameOver is set to 1.
        level.progress = level.targetCount - 1;
        dropShot();
        assertEquals(5, level.getScore());
        assertEquals(2, level.getState());
        assertEquals(1, level.getGameOver());
    }

    @Test
    public void crashingOrRunningOutOfShotsCostsALifeUntilTheGameIsOver() {
        // With height 4 everywhere and DOWN held, the player crashes within 20 ticks, giving state
        // 1 with 3 lives left.
        layMap(0x04);
        action.setKind(DOWN);
        for (int i = 0; i < 20 && level.getState() == 0; ++i) {
            engine.update();
        }
        assertEquals(1, level.getState());
        assertEquals(3, level.getLives());

        engine.restart();
        action.setKind(UP);
        // The bullet is put where the next tick counts it as hitting the player, and the enemy is
        // placed the same way below. Lives go from 3 to 1 over these two losses.
        level.getBullets()[0].setPosition(30, level.getPlayerX() + 4);
        engine.update();
        assertEquals(1, level.getState());

        engine.restart();
        level.getEnemies()[0].setPosition(30, level.getPlayerX() + 4);
        engine.update();
        assertEquals(1, level.getState());
        assertEquals(1, level.getLives());

        engine.restart();
        // Having no shots left costs a life: first state 3 with gameOver still 0, then lives -1
        // with gameOver 1.
        level.shotsLeft = 0;
        engine.update();
        assertEquals(3, level.getState());
        assertEquals(0, level.getGameOver());

        engine.restart();
        level.shotsLeft = 0;
        engine.update();
        assertEquals(-1, level.getLives());
        assertEquals(1, level.getGameOver());
    }

    @Test
    public void loadGivesBackTheSavedGame() throws Exception {
        // Level number 2 is played on map 3, so the check can tell the level number and map index
        // apart after loading.
        engine.startLevel(2);
        engine.reset(3);
        action.setKind(FIRE);
        for (int i = 0; i < 40; ++i) {
            engine.update();
        }
        Level saved = (Level) engine.getLevel();
        // The negative score and the moved sprites cannot come from a fresh level, so defaults
        // cannot pass the checks.
        saved.score = -7;
        saved.getEnemies()[1].setPosition(90, 30);
        saved.getBullets()[2].setPosition(60, 50);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        engine.save(out);

        engine.load(new ByteArrayInputStream(out.toByteArray()));
        // load replaces the engine's Level, so the reference is read again.
        level = (Level) engine.getLevel();
        assertEquals(2, level.level);
        assertEquals(3, level.getMapIndex());
        assertEquals(-7, level.getScore());
        assertEquals(saved.getShotsLeft(), level.getShotsLeft());
        assertEquals(saved.getLives(), level.getLives());
        assertEquals(saved.getTick(), level.getTick());
        assertEquals(saved.getPlayerX(), level.getPlayerX());
        assertEquals(saved.progress, level.progress);
        assertArrayEquals(saved.map, level.map);
        assertSameSprites(saved.getEnemies(), level.getEnemies());
        assertSameSprites(saved.getBullets(), level.getBullets());
    }

    private static void assertSameSprites(Sprite[] expected, Sprite[] actual) {
        for (int i = 0; i < expected.length; ++i) {
            assertEquals(expected[i].alive, actual[i].alive);
            assertEquals(expected[i].falling, actual[i].falling);
            assertEquals(expected[i].fallStage, actual[i].fallStage);
            assertEquals(expected[i].posX, actual[i].posX);
            assertEquals(expected[i].posY, actual[i].posY);
        }
    }

    @Test
    public void theFourMapsUnpack() {
        for (int m = 0; m < LevelData.mapInfo.length; ++m) {
            byte[] map = LevelData.unpackMap(m);
            // Each map's length comes from the low 16 bits of its mapInfo entry. Its first four
            // bytes are zero, and every byte has a height of at most 4 and a kind of at most 7.
            assertEquals(LevelData.mapInfo[m] & 0xFFFF, map.length);
            assertArrayEquals(new byte[4], java.util.Arrays.copyOf(map, 4));
            for (int i = 0; i < map.length; ++i) {
                assertTrue((map[i] & 0x0F) <= 4 && (map[i] & 0xF0) <= 0x70);
            }
            engine.reset(m);
            assertTrue(level.targetCount > 0);
        }
    }
}
