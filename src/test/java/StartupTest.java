/*
 * Launches the real MIDlet headlessly in MicroEmulator, keeps the current MIDlet and its
 * GameCanvas, and waits for the intro before each test. Tests then act as the user would: they
 * call keyPressed and keyReleased on the canvas, and pass SELECT_COMMAND to the MIDlet for entries
 * in whichever List is shown. Because the game runs on its own thread, every check polls with
 * waitFor under a deadline rather than reading state once. Cleanup ends the MIDlet only if it is
 * still the current one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.engine.Level;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator's headless launcher and plays it through keys and menus. */
public class StartupTest {
  /**
   * Values compared against canvas.state, so they must match the codes GameCanvas uses.
   */
  private static final int INTRO = 1, DEMO = 2, STAGE = 3, PLAY = 4;
  private startup midlet;
  private GameCanvas canvas;

  @Before
  public void start() throws Exception {
    // Loading the MIDlet through the system class loader puts its classes in the same loader as
    // the test, so the casts to startup and GameCanvas below refer to the same classes.
    Headless.main(new String[] {"--usesystemclassloader", "startup"});
    this.midlet = (startup)MIDletBridge.getCurrentMIDlet();
    this.canvas = shown(GameCanvas.class);
    // Loading all the images takes time, so the intro is awaited for up to 5 s.
    waitFor(() -> this.canvas.state == INTRO, 5000);
  }

  @After
  public void end() {
    // The red-key tests have already ended the MIDlet, so it is only destroyed here if it is still
    // running.
    if (MIDletBridge.getCurrentMIDlet() == this.midlet) {
      this.midlet.notifyDestroyed();
    }
  }

  @Test
  public void startFillsTheLoadingBarThenShowsTheIntro() throws Exception {
    // Equal maxProgress and progress mean the bar is full. The image loader's steps add up to
    // exactly 80 of this, because each step is 80*(i+1)/24 - 80*i/24 and the terms cancel; for
    // example the first step is 3 - 0.
    assertEquals(91, field("maxProgress"));
    assertEquals(91, field("progress"));
  }

  @Test
  public void theDemoPlaysMapZeroThenReturnsToTheIntro() throws Exception {
    waitFor(() -> this.canvas.state == DEMO, 12000);
    assertEquals(0, level().getMapIndex());
    int tick = level().getTick();
    // A rising tick shows the demo is being played, not just displayed.
    waitFor(() -> level().getTick() > tick, 1000);
    waitFor(() -> this.canvas.state == INTRO, 60000);
  }

  @Test
  public void aNewGameShowsTheStageThenPlaysWithTheKeys() throws Exception {
    // Key code -4 brings up the main menu List.
    this.canvas.keyPressed(-4);
    choose(shown(List.class), "Normal");
    assertEquals(STAGE, this.canvas.state);
    waitFor(() -> this.canvas.state == PLAY, 3000);
    // Normal starts with 40 shots; each press must lower the count or move the player before the
    // key is released.
    assertEquals(40, level().getShotsLeft());
    press('5', () -> level().getShotsLeft() < 40);
    press('8', () -> level().getPlayerX() > 4);
    // Despite the name, y holds the player's X after moving with '8', so '1' must move it back
    // below that value.
    int y = level().getPlayerX();
    press('1', () -> level().getPlayerX() < y);
  }

  @Test
  public void thePauseMenuHoldsTheGameAndResumesIt() throws Exception {
    playEasy();
    MIDletBridge.getMIDletAccess(this.midlet).pauseApp();
    MIDletBridge.getMIDletAccess(this.midlet).startApp();
    List pause = shown(List.class);
    // The first sleep lets any tick already running finish. The tick must then stay the same for
    // 300 ms to show the pause menu holds the game.
    Thread.sleep(200);
    int tick = level().getTick();
    Thread.sleep(300);
    assertEquals(tick, level().getTick());
    choose(pause, "Resume");
    // Resume must bring back the same canvas instance, not a new one.
    assertSame(this.canvas, shown(GameCanvas.class));
    waitFor(() -> level().getTick() > tick, 1000);
    assertEquals(PLAY, this.canvas.state);
  }

  @Test
  public void saveThenContinueBringsBackTheSavedGame() throws Exception {
    this.canvas.keyPressed(-4);
    // No save exists yet, so the menu must not offer Continue.
    assertFalse(items(shown(List.class)).contains("Continue"));
    choose(shown(List.class), "Easy");
    waitFor(() -> this.canvas.state == PLAY, 3000);
    press('5', () -> level().getShotsLeft() < 30);
    this.canvas.keyPressed(-4);
    choose(shown(List.class), "Save");
    // pendingWrite clears once the save has been written to the record store.
    waitFor(() -> !this.canvas.pendingWrite, 1000);
    Thread.sleep(100);
    int shotsLeft = level().getShotsLeft();
    // Firing after the save changes the live game, so Continue can only pass by restoring the
    // saved count.
    press('5', () -> level().getShotsLeft() < shotsLeft);
    // The main menu opens from the intro, demo and result screens; the game is left for it here.
    this.midlet.openMenu();
    choose(shown(List.class), "Continue");
    assertEquals(shotsLeft, level().getShotsLeft());
    assertEquals(0, level().getMapIndex());
    assertEquals(PLAY, this.canvas.state);
  }

  @Test
  public void onlyAHigherScoreReplacesTheBest() throws Exception {
    // 80 comes after 120 and must not replace it.
    this.midlet.submitScore(120);
    this.midlet.submitScore(80);
    this.canvas.keyPressed(-4);
    assertTrue(items(shown(List.class)).contains("Best: 120"));
  }

  @Test
  public void theRedKeyEndsTheGameAndSavesOneInPlay() throws Exception {
    playEasy();
    // Key code -12 ends the MIDlet; with a game in play it first writes exactly one record to the
    // "game" store.
    this.canvas.keyPressed(-12);
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != this.midlet, 2000);
    RecordStore store = RecordStore.openRecordStore("game", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
  }

  @Test
  public void theRedKeyOnTheIntroEndsTheGame() throws Exception {
    this.canvas.keyPressed(-12);
    // On the intro the exit happens straight away, so no wait is needed.
    assertNotSame(this.midlet, MIDletBridge.getCurrentMIDlet());
  }

  private void playEasy() throws Exception {
    this.canvas.keyPressed(-4);
    choose(shown(List.class), "Easy");
    waitFor(() -> this.canvas.state == PLAY, 3000);
  }

  private Level level() {
    return (Level)this.canvas.engine.getLevel();
  }

  private void press(char key, BooleanSupplier done) throws Exception {
    this.canvas.keyPressed(key);
    waitFor(done, 1000);
    this.canvas.keyReleased(key);
  }

  private void choose(List list, String item) {
    // The item text is the failure message, so a missing entry is named.
    int i = items(list).indexOf(item);
    assertTrue(item, i >= 0);
    list.setSelectedIndex(i, true);
    // Selecting and then sending SELECT_COMMAND does what a user's pick in the list would do.
    this.midlet.commandAction(List.SELECT_COMMAND, list);
  }

  /**
   * java.util.List is written out in full because javax.microedition.lcdui.List is imported as
   * List.
   */
  private static java.util.List<String> items(List list) {
    java.util.List<String> items = new java.util.ArrayList<>();
    for (int i = 0; i < list.size(); ++i) {
      items.add(list.getString(i));
    }
    return items;
  }

  private <T> T shown(Class<T> type) throws Exception {
    waitFor(() -> type.isInstance(Display.getDisplay(this.midlet).getCurrent()), 2000);
    return type.cast(Display.getDisplay(this.midlet).getCurrent());
  }

  private int field(String name) throws Exception {
    // maxProgress and progress are read by reflection through setAccessible.
    Field f = GameCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.getInt(this.canvas);
  }

  /**
   * The condition is checked before the deadline, so one that already holds passes even with a
   * zero wait. Otherwise it is checked again every 10 ms until the deadline fails the test.
   */
  private static void waitFor(BooleanSupplier done, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }
}
