/*
 * Runs the game as a MIDlet: it builds the canvas, loads its images on a separate thread, and
 * switches between the canvas, a main menu and a pause menu. A saved game and the best score are
 * each kept as the single record of their own record store. Saving is deferred: choosing Save, or
 * asking to exit with saving, only sets the canvas's pendingWrite flag, and a later call to
 * handlePendingRequest writes the game and then exits if that was asked for.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class startup extends MIDlet
  implements CommandListener, Runnable
{
  private static final String GAME_STORE = "game";
  private static final String SCORE_STORE = "score";
  private static final int DIFFICULTIES = 3;
  private GameCanvas canvas;
  private Display display;
  private List menu;
  private Command back = new Command("Back", Command.BACK, 1);
  private boolean exitAfterWrite;
  private int bestScore;

  protected void startApp() {
    // The first start builds everything; a later start after a pause shows the pause menu while
    // the canvas reports it is busy, or shows the canvas otherwise.
    if (this.canvas == null) {
      this.display = Display.getDisplay(this);
      this.canvas = new GameCanvas(this);
      this.canvas.stagePrefix = "Stage ";
      this.canvas.resultPrefix = "Score: ";
      this.display.setCurrent(this.canvas);
      byte[] best = read(SCORE_STORE);
      // The best score is stored as decimal text, and a missing store gives 0.
      this.bestScore = best == null ? 0 : Integer.parseInt(new String(best));
      new Thread(this).start();
    } else if (this.canvas.isBusy()) {
      openPauseMenu();
    } else {
      this.display.setCurrent(this.canvas);
    }
  }

  // Loads the images while the canvas paints the loading bar.
  public void run() {
    this.canvas.loadResources();
    this.canvas.showIntro();
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {
    this.canvas.stop();
  }

  private void exit() {
    destroyApp(true);
    notifyDestroyed();
  }

  public void exitWhileLoading() {
    exit();
  }

  public void requestExit(boolean save) {
    if (save) {
      // With saving, exit waits until handlePendingRequest has written the game.
      this.exitAfterWrite = true;
      this.canvas.pendingWrite = true;
    } else {
      exit();
    }
  }

  public void openMenu() {
    this.menu = new List("Menu", List.IMPLICIT);
    this.menu.append("Easy", null);
    this.menu.append("Normal", null);
    this.menu.append("Hard", null);
    if (read(GAME_STORE) != null) {
      this.menu.append("Continue", null);
    }
    this.menu.append("Best: " + this.bestScore, null);
    this.menu.addCommand(this.back);
    this.menu.setCommandListener(this);
    this.display.setCurrent(this.menu);
  }

  public void openPauseMenu() {
    List pauseMenu = new List("Pause", List.IMPLICIT);
    pauseMenu.append("Resume", null);
    pauseMenu.append("Save", null);
    pauseMenu.setCommandListener(this);
    this.display.setCurrent(pauseMenu);
  }

  public void commandAction(Command c, Displayable d) {
    List list = (List)d;
    // The Back command gives index -1, read as the item "Back", which matches no branch and
    // returns to the canvas.
    int index = c == this.back ? -1 : list.getSelectedIndex();
    String item = index < 0 ? "Back" : list.getString(index);
    // Only the main menu's first three entries start a game, and their index, 0 to 2, is passed as
    // the difficulty; the pause menu's Resume matches nothing and just shows the canvas.
    if (list == this.menu && index >= 0 && index < DIFFICULTIES) {
      this.canvas.showTitle();
      this.canvas.startStage(index, null);
    } else if (item.equals("Continue")) {
      try {
        this.canvas.engine.load(new ByteArrayInputStream(read(GAME_STORE)));
        this.canvas.resumeStage();
      } catch (Exception e) {
        // A failed load leaves the menu on screen.
        return;
      }
    } else if (item.equals("Save")) {
      this.canvas.pendingWrite = true;
    } else if (item.startsWith("Best")) {
      // The best-score line is only shown, so choosing it keeps the menu open.
      return;
    }
    this.display.setCurrent(this.canvas);
  }

  // Called by the game thread once canvas.pendingWrite is set.
  public void handlePendingRequest() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      this.canvas.engine.save(out);
      write(GAME_STORE, out.toByteArray());
    } catch (Exception e) {}
    // Exit follows even when the write failed, since that exception is ignored.
    if (this.exitAfterWrite) {
      exit();
    }
  }

  // Called on every frame of the result screen: the store is written only for a new best.
  public void submitScore(int score) {
    // A score equal to the best is not written again.
    if (score > this.bestScore) {
      this.bestScore = score;
      try {
        write(SCORE_STORE, Integer.toString(score).getBytes());
      } catch (Exception e) {}
    }
  }

  // Returns the one record of a store, or null when there is none.
  private static byte[] read(String name) {
    try {
      // Passing false makes a missing store throw, which the catch turns into null.
      RecordStore store = RecordStore.openRecordStore(name, false);
      try {
        return store.getRecord(1);
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      return null;
    }
  }

  private static void write(String name, byte[] data) throws Exception {
    RecordStore store = RecordStore.openRecordStore(name, true);
    // A new store's first record gets id 1, so read and later writes use that id.
    if (store.getNumRecords() == 0) {
      store.addRecord(data, 0, data.length);
    } else {
      store.setRecord(1, data, 0, data.length);
    }
    store.closeRecordStore();
  }
}
