/*
 * Runs a scrolling game on a MIDP canvas. loadResources starts a background thread whose run loop
 * advances the current state once per pass, and paint draws that same state. The states go from
 * the loading bar to the intro, then into either a demo of level 0 or a real stage, and from play
 * into dying, stage clear, all-clear or game over, depending on what the engine's Level reports.
 * Key presses only set keyState, which resolveBehavior hands to the engine through the Action
 * created in onChanged. The map scrolls through an off-screen tape image of eleven ten-pixel
 * columns that is used as a ring buffer.
 */
import app.api.StateListener;
import app.api.CanvasHost;
import app.api.Behavior;
import app.api.Scorable;

import app.engine.Action;
import app.engine.Engine;
import app.engine.Level;
import app.engine.Sprite;
import app.engine.LevelData;

import resources.ImageLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
  implements Runnable, StateListener, CanvasHost
{
  /**
   * LOAD_IMAGES is the loading bar's maximum, and this class itself adds only LOAD_BLOCKS to it,
   * after cutting the digit images.
   */
  private static final int LOAD_BLOCKS = 11;
  private static final int LOAD_IMAGES = 91;
  /**
   * Width in pixels of one tape column, and also the vertical step for each height unit in
   * drawTapeDigit.
   */
  private static final int SCROLL_TILE_LEN = 10;
  private static final int SPRITE_COUNT = 17;
  /**
   * State values index stateDelays, so they must stay 0 to 7 in this order.
   */
  private static final int STATE_TITLE = 0;
  private static final int STATE_INTRO = 1;
  private static final int STATE_DEMO = 2;
  private static final int STATE_STAGE_CLEAR = 3;
  private static final int STATE_PLAYING = 4;
  private static final int STATE_DYING = 5;
  private static final int STATE_ALL_CLEAR = 6;
  private static final int STATE_GAME_OVER = 7;
  /**
   * Values passed to Action.setKind by resolveBehavior.
   */
  private static final int ACTION_NONE = 0;
  private static final int ACTION_UP = 1;
  private static final int ACTION_DOWN = 2;
  private static final int ACTION_FIRE = 3;
  /**
   * Slot 0 is drawn in every tape column, 1 to 8 for map entity codes, 9 at the player position,
   * 10 for non-falling shots, 11 to 14 for the falling-shot stages, 15 for bullets and 16 for
   * enemies.
   */
  private static final Image sprites[] = new Image[SPRITE_COUNT];
  /**
   * Packed image bytes read by decodeImage, eight per long, lowest byte first.
   */
  private static final long[] bitmapData = {
    727905341920923785L, 5927942488114331648L, 360287970307080192L,
    1050556976355869704L, 6433515251655770309L, 792633611911168115L, 277621817606418L, 8017379684120791296L,
    -8574853190445077139L, 5273715163651280170L, -9112403153787797180L, -1603179204034166775L,
    4396817202161377437L, 330255705690873998L, -7497651356403323238L, 2019729493505000636L, 6434547960588605L,
    -5889496353209319424L, -8232894L
  };
  private int animCounter;
  private Image backBuffer;
  private Graphics backGraphics;
  private boolean blink;
  private Image bannerImage;
  private int colorCount;
  private int columns;
  public String loadingText;
  private int deadline;
  public int digitHeight;
  public int digitWidth;
  private Image[] digits;
  private Display display;
  private boolean firstPaint;
  private Image finalImage;
  int frame;
  private int height;
  private Image hudImage;
  private int lastCol;
  private Image lifeIcon;
  private Image labelImage;
  private int maxProgress;
  private int maxTicks;
  private startup midlet;
  private int nextStage;
  public String resultPrefix;
  private boolean ready;
  private Image readyImage;
  private Image retryImage;
  private boolean running;
  private int scrollWidth;
  private int scrollHeight;
  private int scrollOffset;
  private Image scrollImage;
  private Graphics scrollGraphics;
  private int difficulty;
  public String stagePrefix;
  public int state;
  private int[] stateDelays;
  private int subState;
  private int tick;
  private boolean visible;
  private int width;
  private boolean colorDisplay;
  int spare1;
  public int spare0;
  public boolean pendingWrite;
  private Image overlay;
  private int textX;
  private int textY;
  public boolean dirty;
  public Thread thread = null;
  protected Engine engine;
  protected Action action = null;

  protected int keyState = ACTION_NONE;
  protected int offsetX;
  protected int offsetY;
  private int progress;
  protected int reserved1;
  protected int reserved2;
  private int stageIndex0;

  /**
   * Gives every field its starting value; the constructor calls it before anything else.
   */
  private void build() {
    this.thread = null;
    this.visible = false;
    this.readyImage = null;
    this.finalImage = null;
    this.retryImage = null;
    this.hudImage = null;
    this.backBuffer = null;
    this.backGraphics = null;
    this.scrollImage = null;
    this.scrollGraphics = null;
    this.bannerImage = null;
    this.labelImage = null;
    this.lifeIcon = null;
    this.overlay = null;
    this.digits = new Image[10];
    this.digitHeight = 0;
    this.digitWidth = 0;
    this.spare0 = 0;
    this.textX = 0;
    this.textY = 0;
    this.loadingText = "Loading...";
    this.resultPrefix = null;
    this.stagePrefix = null;
    this.engine = new Engine();
    this.action = null;
    this.keyState = ACTION_NONE;
    this.offsetX = 0;
    this.offsetY = 0;
    this.reserved1 = 0;
    this.reserved2 = 0;
    this.progress = 0;
    this.maxProgress = 0;
    this.pendingWrite = false;
    this.dirty = false;
    this.difficulty = 3;
    this.stageIndex0 = 0;
    this.state = STATE_TITLE;
    this.running = true;
    this.frame = 0;
    this.blink = false;
    // Frame period in milliseconds for each state, indexed by state; for example, playing runs at
    // 70 ms per pass.
    this.stateDelays = new int[] {100, 100, 100, 200, 70, 200, 200, 200};
    this.subState = 0;
    this.animCounter = 0;
    this.tick = 0;
    this.lastCol = 0;
    this.scrollOffset = 0;
    // Frame limit for a demo run, copied into deadline by startStage.
    this.maxTicks = 1000;
    this.nextStage = 0;
    this.deadline = 0;
    this.firstPaint = true;
    this.ready = true;
    this.spare1 = 0;
  }

  // Unpacks the little-endian bytes stored in bitmapData into an image.
  private static final Image decodeImage() {
    try {
      // The low 16 bits give the byte count and the high bits the first word; with 0x93 that is
      // 147 bytes from word 0, which spans all 19 longs, the last one adding only 3 bytes.
      int off = 0x93 & 0xffff;
      byte[] out = new byte[off];
      int si = 0x93 >>> 16;
      int i = 0;
      long word = 0l;
      while (i < out.length) {
        // A new long is fetched every eight bytes, and i >> 3 picks which one.
        if ((i & 7) == 0) {
          word = bitmapData[si + (i >> 3)];
        }
        out[i] = (byte)word;
        word >>>= 8;
        i++;
      }
      Image img = Image.createImage(out, 0, out.length);
      // The buffer is dropped before gc so its memory can be reclaimed on small heaps.
      out = null;
      System.gc();
      return img;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The back buffer covers the whole screen, and the tape image is 11 columns × 10 = 110 pixels
   * wide and 64 high.
   */
  public GameCanvas(startup midlet) {
    build();
    this.midlet = midlet;
    this.display = Display.getDisplay(midlet);
    this.height = getHeight();
    this.width = getWidth();
    this.colorCount = this.display.numColors();
    this.colorDisplay = this.display.isColor();
    // Registering as the listener lets the engine call onChanged, which creates the Action that
    // resolveBehavior needs.
    this.engine.setListener(this);
    this.backBuffer = Image.createImage(this.width, this.height);
    this.backGraphics = this.backBuffer.getGraphics();
    this.columns = 11;
    this.scrollWidth = this.columns * SCROLL_TILE_LEN;
    this.scrollHeight = 64;
    this.scrollImage = Image.createImage(this.scrollWidth, this.scrollHeight);
    this.scrollGraphics = this.scrollImage.getGraphics();
    this.state = STATE_TITLE;
  }

  /**
   * Anchor 3 in drawGame centres the image, so its centre sits at mid-width, one image height plus
   * 5 px above the bottom edge; image must be non-null.
   */
  void setOverlay(Image image) {
    this.overlay = image;
    this.textX = this.width >> 1;
    this.textY = this.height - this.overlay.getHeight() - 5;
  }

  /**
   * Needs onChanged to have run first, because action is null until then; the current key state is
   * copied in on each call.
   */
  public Behavior resolveBehavior(Scorable scorable) {
    this.action.setKind(this.keyState);
    return this.action;
  }

  public void addProgress(int n) {
    // Clamps at the maximum; for example, progress 85 plus 11 with a maximum of 91 gives 91.
    this.progress = Math.min(this.progress + n, this.maxProgress);
    repaint();
  }

  public void loadResources() {
    // The loop thread is started only once, even if loading is called again.
    if (this.thread == null) {
      this.thread = new Thread(this);
      this.thread.start();
    }
    // This also forces the title state, so paint shows the loading bar while images load.
    setProgressMax(LOAD_IMAGES);
    try {
      Runtime.getRuntime().gc();
      Image[] loaded = new ImageLoader(this).images;
      this.bannerImage = decodeImage();
      this.readyImage = loaded[1];
      this.finalImage = loaded[0];
      this.retryImage = loaded[2];
      this.hudImage = loaded[12];
      this.lifeIcon = loaded[9];
      setOverlay(this.hudImage);
      sprites[1] = loaded[11];
      sprites[2] = loaded[10];
      sprites[3] = loaded[6];
      sprites[4] = loaded[5];
      sprites[5] = loaded[18];
      sprites[7] = loaded[8];
      sprites[9] = loaded[4];
      sprites[10] = loaded[22];
      sprites[16] = loaded[19];
      sprites[6] = loaded[7];
      sprites[8] = loaded[16];
      sprites[11] = loaded[20];
      sprites[12] = loaded[17];
      sprites[13] = loaded[15];
      sprites[14] = loaded[13];
      sprites[15] = loaded[23];
      sprites[0] = loaded[21];
      this.labelImage = loaded[14];
      // Image 3 is a strip of ten equal-width glyphs ordered 1 to 9 then 0; glyph i is cut by
      // drawing the strip shifted left by (i-1) widths, so with 8 px glyphs digit 3 is drawn at x
      // = -16, and 0 is taken from 9 widths in.
      Image source = loaded[3];
      this.digitHeight = source.getHeight();
      this.digitWidth = source.getWidth() / 10;
      for (int i = 1; i < 10; ++i) {
        this.digits[i] = Image.createImage(this.digitWidth, this.digitHeight);
        this.digits[i].getGraphics().drawImage(source, -((i - 1) * this.digitWidth), 0,
          20);
      }

      this.digits[0] = Image.createImage(this.digitWidth, this.digitHeight);
      this.digits[0].getGraphics().drawImage(source, -(9 * this.digitWidth), 0, 20);
      addProgress(LOAD_BLOCKS);
      source = null;
      loaded = null;
    } catch (Exception exception) {}
    Runtime.getRuntime().gc();
    this.stageIndex0 = LevelData.mapInfo[1];
  }

  public void onChanged() {
    // Each engine notification replaces the Action handed out by resolveBehavior.
    this.action = new Action();
  }

  public void stop() {
    // Clearing running ends the run loop after its current pass.
    this.running = false;
    this.state = STATE_TITLE;
    this.thread = null;
  }

  public void setProgressMax(int n) {
    this.state = STATE_TITLE;
    this.maxProgress = n;
    this.progress = 0;
    repaint();
  }

  /**
   * When called in the intro state, which run does when the intro times out, the engine starts
   * level 0 as a demo with a frame deadline; otherwise it starts the given difficulty and goes
   * through stage clear, where run resets the engine to stage 0.
   */
  public void startStage(int difficulty, String s) {
    this.blink = false;
    this.frame = 0;
    this.keyState = ACTION_NONE;
    this.tick = 0;
    this.lastCol = 0;
    this.scrollOffset = 0;
    this.difficulty = difficulty;
    if (this.state == STATE_INTRO) {
      this.engine.startLevel(0);
      this.engine.reset(0);
      this.engine.update();
      this.deadline = this.maxTicks;
      this.state = STATE_DEMO;
      this.animCounter = 0;
    } else {
      this.engine.startLevel(this.difficulty);
      this.engine.update();
      this.animCounter = 0;
      this.stageIndex0 = 0;
      this.state = STATE_STAGE_CLEAR;
    }
    // Scroll state is reset here, so run and drawGame rebuild the tape from column 0.
    this.firstPaint = true;
    repaint();
  }

  public void showTitle() {
    this.state = STATE_TITLE;
    this.frame = 0;
    repaint();
  }

  public void showIntro() {
    this.state = STATE_INTRO;
    this.frame = 0;
    repaint();
  }

  /**
   * run only advances states while the canvas is visible, so hiding it freezes play.
   */
  public void showNotify() {
    this.visible = true;
  }

  public void hideNotify() {
    this.visible = false;
  }

  protected void keyRepeated(int key) {}

  protected void keyPressed(int key) {
    switch (this.state) {
      case STATE_TITLE:
        // Key code -12 on the loading screen leaves through the midlet.
        if (key == -12)
          this.midlet.exitWhileLoading();
        break;
      case STATE_ALL_CLEAR:
      case STATE_GAME_OVER:
        // On the end screens, a key between frames 5 and 15 jumps to frame 17, where paint shows
        // the score, then the shared handling below also applies.
        if (this.frame > 4 && this.frame < 16) {
          this.frame = 17;
        }
        // fall through
      case STATE_INTRO:
      case STATE_DEMO:
        switch (key) {
          case -12:
            this.midlet.requestExit(false);
            break;
          case -4:
            this.midlet.openMenu();
            break;
          default:
            // On the intro and end screens, other keys are ignored until frame 28; in the demo,
            // any other key returns to the intro at once.
            if (this.state != STATE_DEMO && this.frame < 28)
              break;
            this.state = STATE_INTRO;
            this.frame = 0;
            this.blink = false;
            repaint();
            break;
        }
        break;
      case STATE_PLAYING:
        if (key == -4) {
          this.midlet.openPauseMenu();
          break;
        }
        if (key == -12) {
          this.midlet.requestExit(true);
          break;
        }
        // Keys 1 to 3 mean up, 7 to 9 mean down, and anything else means fire; the value holds
        // until keyReleased clears it.
        switch (key) {
          case KEY_NUM1:
          case KEY_NUM2:
          case KEY_NUM3:
            this.keyState = ACTION_UP;
            return;
          case KEY_NUM7:
          case KEY_NUM8:
          case KEY_NUM9:
            this.keyState = ACTION_DOWN;
            return;
          default:
            this.keyState = ACTION_FIRE;
            return;
        }
      default:
        break;
    }
  }

  protected void keyReleased(int key) {
    // Outside play, releases are ignored, so keyState is cleared by the state transitions instead.
    if (this.state == STATE_PLAYING) {
      this.keyState = ACTION_NONE;
    }
  }

  public void run() {
    long frameStart = System.currentTimeMillis();
    long sleepMs = 0l;
    while (this.running) {
      // Requests flagged from other code are served on this thread at the top of a pass.
      if (this.pendingWrite) {
        this.pendingWrite = false;
        this.midlet.handlePendingRequest();
      }
      if (this.visible) {
        int outcome;
        switch (this.state) {
          case STATE_TITLE:
            break;
          case STATE_INTRO:
            // The intro lasts 80 passes at 100 ms each, about eight seconds, before the demo
            // starts.
            if (this.frame < 80) {
              ++this.frame;
            } else {
              this.frame = 0;
              startStage(this.nextStage, null);
              this.lastCol = 0;
              redrawTape();
              System.gc();
            }
            break;
          case STATE_DEMO:
            this.engine.update();
            ++this.frame;
            this.blink = (this.frame & 8) == 0;
            // The demo ends when the level reports game over or frame passes deadline.
            if (((Level)this.engine.getLevel()).getGameOver() == 1
              || ++this.frame > this.deadline) {
              this.state = STATE_INTRO;
              this.frame = 0;
              this.blink = false;
            }
            repaint();
            break;
          case STATE_STAGE_CLEAR:
            // The first pass resets the engine to the current stage and redraws the tape; later
            // passes wait before play begins.
            if (this.frame++ == 0) {
              this.keyState = ACTION_NONE;
              this.engine.reset(this.stageIndex0);
              this.engine.update();
              this.lastCol = 0;
              redrawTape();
            } else if (this.frame++ > 10) {
              this.state = STATE_PLAYING;
              repaint();
            }
            break;
          case STATE_PLAYING:
            this.engine.update();
            ++this.frame;
            this.blink = (this.frame & 8) == 0;
            outcome = ((Level)this.engine.getLevel()).getState();
            // Level states 1 and 3 both lead to dying; state 2 moves to the next stage, and after
            // the fourth stage to the all-clear screen.
            switch (outcome) {
              case 1:
                this.frame = 0;
                this.state = STATE_DYING;
                break;
              case 2:
                this.frame = 0;
                ++this.stageIndex0;
                if (this.stageIndex0 >= 4) {
                  this.state = STATE_ALL_CLEAR;
                } else {
                  this.state = STATE_STAGE_CLEAR;
                }
                break;
              case 3:
                this.frame = 0;
                this.state = STATE_DYING;
                break;
              default:
                break;
            }
            repaint();
            break;
          case STATE_DYING:
            ++this.frame;
            // Blinking every two frames marks the death; after 10 frames the game either ends or
            // restarts the level.
            this.blink = (this.frame & 2) == 0;
            if (this.frame > 10) {
              this.frame = 0;
              this.blink = false;
              this.keyState = ACTION_NONE;
              outcome = ((Level)this.engine.getLevel()).getGameOver();
              if (outcome == 1) {
                this.state = STATE_GAME_OVER;
              } else {
                this.engine.restart();
                this.state = STATE_PLAYING;
              }
            }
            repaint();
            break;
          case STATE_ALL_CLEAR:
          case STATE_GAME_OVER:
            // From frame 16 the score is passed to the midlet, and after frame 40 the intro
            // returns.
            if (this.frame++ > 40) {
              this.frame = 0;
              this.state = STATE_INTRO;
            } else if (this.frame >= 16) {
              this.midlet.submitScore(this.engine.getLevel().getScore());
            }
            repaint();
            break;
          default:
            break;
        }
      }
      long now = System.currentTimeMillis();
      // Sleep covers what remains of this state's period; for example, a 100 ms period with 30 ms
      // of work sleeps 70 ms.
      sleepMs = frameStart + this.stateDelays[this.state] - System.currentTimeMillis();
      try {
        // During play the thread yields in a loop until 10 ms before the deadline instead of
        // sleeping.
        if (this.state == STATE_PLAYING) {
          while (System.currentTimeMillis() - now < sleepMs - 10l) {
            Thread.yield();
          }
        } else if (sleepMs > 0l) {
          Thread.sleep(sleepMs);
        }
      } catch (Exception exception) {}
      frameStart = System.currentTimeMillis();
    }
  }

  private void drawNumber(Graphics g, int x, int y, int n, int value) {
    // Pads with six zeros and takes the last n characters; for example, value 7 with n 2 becomes
    // "0000007" and draws "07". Nothing is drawn when n is not below the padded length.
    String str = new StringBuffer().append("000000").append(value).toString();
    if (n >= str.length())
      return;
    int pos = str.length() - n;
    for (int i = 0; i < n; ++i) {
      Image digit = this.digits[str.charAt(pos + i) - '0'];
      g.drawImage(digit, x, y, 20);
      x += digit.getWidth();
    }
  }

  /**
   * The low nibble of b is the ground height and the high nibble the entity code; for example, b
   * 0x23 in slot 13 lands in column 2 at x 20, with ground at y 64 - 30 = 34 and sprites[2] one
   * column higher at y 24. Other high nibbles draw ground only.
   */
  private void drawTapeDigit(int b, int slot) {
    int digit = b & 0xf;
    int entity = b & 0xf0;
    int slotX = slot % this.columns;
    int x = SCROLL_TILE_LEN * slotX;
    int y = this.scrollHeight - digit * SCROLL_TILE_LEN;
    this.scrollGraphics.setColor(0xFFFFFF);
    this.scrollGraphics.fillRect(x, 0, SCROLL_TILE_LEN, this.scrollHeight);
    this.scrollGraphics.drawImage(sprites[0], x, y, 0);
    y -= SCROLL_TILE_LEN;
    Image spr = null;
    switch (entity) {
      case 0x10:
        spr = sprites[1];
        break;
      case 0x20:
        spr = sprites[2];
        break;
      case 0x30:
        spr = sprites[3];
        break;
      case 0x40:
        spr = sprites[4];
        break;
      case 0x50:
        spr = sprites[5];
        break;
      case 0x60:
        spr = sprites[6];
        break;
      case 0x70:
        spr = sprites[7];
        break;
      case 0xA0:
        spr = sprites[8];
        break;
    }
    if (spr != null) {
      this.scrollGraphics.drawImage(spr, x, y, 0);
    }
  }

  /**
   * Refills all eleven slots with map columns starting three behind lastCol, so lastCol 0 paints
   * map columns -3 to 7 into slots 0 to 10.
   */
  private void redrawTape() {
    Level level = (Level)this.engine.getLevel();
    for (int i = 0; i < this.columns; ++i) {
      int col = (this.lastCol + i) - 2 - 1;
      drawTapeDigit(level.getMapByte(col), i);
    }
    this.scrollOffset = 0;
    System.gc();
  }

  protected void drawGame(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, this.width, this.height);
    Level level = (Level)this.engine.getLevel();
    // tick gives the map column in tens and the pixel shift within it in units.
    int subCol = level.getTick() % SCROLL_TILE_LEN;
    int col = level.getTick() / SCROLL_TILE_LEN;
    // On each new column the ring offset moves one slot, and map column col + 7 is painted into
    // the slot that just scrolled off the left, which reappears at the right.
    if (col != this.lastCol) {
      this.lastCol = col;
      this.scrollOffset += SCROLL_TILE_LEN;
      if (this.scrollOffset > this.scrollWidth)
        this.scrollOffset -= this.scrollWidth;
      drawTapeDigit(level.getMapByte(
        (col - 2 + this.columns - 1) - 1), this.scrollOffset / SCROLL_TILE_LEN + this.columns - 1);
    }
    // The tape is drawn twice, the second copy one tape width further right, so the wrap point is
    // always covered.
    g.drawImage(this.scrollImage, -this.scrollOffset - subCol, 0, 0);
    g.drawImage(this.scrollImage, -this.scrollOffset + this.scrollWidth - subCol, 0, 0);
    Sprite[] shots = level.getShots();
    for (int i = 0; i < shots.length; ++i) {
      Sprite shot = shots[i];
      if (shot.alive) {
        int column = this.engine.xToColumn(shot.posX);
        int b = level.getMapByte(column) & 0xf0;
        if (!shot.falling) {
          g.drawImage(sprites[10], shot.posX, shot.getPosY(), 0);
        } else {
          // Early falling stages over map bytes without entity 0x30 or 0x40 stamp sprites[8] into
          // the tape itself, so the mark scrolls with the map; sx converts screen x to tape x and
          // wraps it.
          if (shot.fallStage < 2 && b != 0x30 && b != 0x40) {
            int posX = shot.posX;
            this.scrollGraphics.setColor(0xFFFFFF);
            int sx = posX + this.scrollOffset + subCol;
            if (sx >= this.scrollWidth)
              sx -= this.scrollWidth;
            this.scrollGraphics.fillRect(sx, shot.getPosY(), SCROLL_TILE_LEN, SCROLL_TILE_LEN);
            this.scrollGraphics.drawImage(sprites[8], sx, shot.getPosY(), 0);
          }
          g.drawImage(sprites[11 + shot.fallStage], shot.posX, shot.getPosY(), 0);
        }
      }
    }
    Sprite[] bullets = level.getBullets();
    for (int i = 0; i < bullets.length; ++i) {
      Sprite bullet = bullets[i];
      if (bullet.alive) {
        g.drawImage(sprites[15], bullet.posX, bullet.getPosY(), 0);
      }
    }
    Sprite[] enemies = level.getEnemies();
    for (int i = 0; i < enemies.length; ++i) {
      Sprite enemy = enemies[i];
      if (enemy.alive) {
        g.drawImage(sprites[16], enemy.posX, enemy.getPosY(), 0);
      }
    }
    int labelX = this.labelImage.getWidth() + 1;
    // The shot counter blinks when fewer than 5 shots remain during play, or none remain while
    // dying; otherwise it is drawn steadily.
    if ((level.getShotsLeft() >= 5 || this.state != STATE_PLAYING)
      && (this.state != STATE_DYING || level.getShotsLeft() > 0) || !this.blink) {
      g.drawImage(this.labelImage, 0, 0, 20);
      drawNumber(g, labelX, 0, 2, level.getShotsLeft());
    }
    // While dying, the player and lives vanish on blink-off frames; the player is drawn at x 20
    // with y from getPlayerX, and life icons run leftward from 10 px inside the right edge with 2
    // px gaps.
    if (this.state != STATE_DYING || !this.blink) {
      g.drawImage(sprites[9], 20, level.getPlayerX(), 0);
      for (int i = 0; i < level.getLives(); ++i) {
        g.drawImage(this.lifeIcon, this.offsetX + this.width - (i + 1)
          * (this.lifeIcon.getWidth() + 2) - SCROLL_TILE_LEN, this.offsetY + this.height
          - this.lifeIcon.getHeight() - 2, 20);
      }
    }
    // The overlay flashes only during the demo.
    if (this.state == STATE_DEMO && this.blink) {
      if (this.overlay != null) {
        g.drawImage(this.overlay, this.textX, this.textY, 3);
      }
    }
    g.setColor(0);
    this.firstPaint = false;
  }

  protected void paint(Graphics g) {
    switch (this.state) {
      // The bar is 40 by 6 px; progress 45 of 91 fills 19 px, and max(1, …) avoids dividing by
      // zero before a maximum is set.
      case STATE_TITLE:
        this.backGraphics.setColor(0xFFFFFF);
        this.backGraphics.fillRect(0, 0, this.width, this.height);
        this.backGraphics.setColor(0);
        Font fnt = Font.getDefaultFont();
        // Anchor 1 | 16 is HCENTER | TOP; the font is monospace, bold and small.
        this.backGraphics.setFont(Font.getFont(32, 1, 8));
        this.backGraphics.drawString(this.loadingText, this.width >> 1,
          (this.height >> 1) - 13, 1 | 16);
        this.backGraphics.drawRect(this.width - 40 >> 1,
          (this.height - 15 >> 1) + 10, 40, 6);
        this.backGraphics.fillRect(this.width - 40 >> 1,
          (this.height - 15 >> 1) + 10, 40 * this.progress
            / Math.max(1, this.maxProgress), 6);
        this.backGraphics.setFont(fnt);
        g.drawImage(this.backBuffer, 0, 0, 20);
        break;
      case STATE_INTRO:
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.width, this.height);
        g.drawImage(this.readyImage, this.width >> 1, this.height >> 1, 3);
        // Anchor 40 is BOTTOM | RIGHT, keeping the banner 2 px from the right edge and 1 px from
        // the bottom.
        g.drawImage(this.bannerImage, this.width - 2, this.height - 1, 40);
        break;
      case STATE_STAGE_CLEAR:
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(0);
        fnt = Font.getDefaultFont();
        g.setFont(Font.getFont(64, 1, 0));
        g.drawString(new StringBuffer().append(this.stagePrefix).append(this.stageIndex0 + 1)
          .toString(), this.width >> 1, this.height - 10 >> 1, 1 | 16);
        this.backGraphics.setFont(fnt);
        break;
      case STATE_ALL_CLEAR:
      case STATE_GAME_OVER:
        // For the first 16 frames an image is shown, then the score text.
        if (this.frame > 16) {
          g.setColor(0xFFFFFF);
          g.fillRect(0, 0, this.width, this.height);
          g.setColor(0);
          fnt = Font.getDefaultFont();
          g.setFont(Font.getFont(64, 1, 8));
          int score = this.engine.getLevel().getScore();
          g.drawString(new StringBuffer().append(this.resultPrefix).append(score).toString(), this.width >> 1,
            this.height >> 1, 1 | 16);
        } else {
          g.setColor(0xFFFFFF);
          g.fillRect(0, 0, this.width, this.height);
          g.drawImage(this.state == STATE_GAME_OVER ? this.finalImage : this.retryImage,
            this.width >> 1, this.height >> 1, 3);
          g.drawImage(this.bannerImage, this.width - 2, this.height - 1, 40);
        }
        break;
      default:
        // The demo, stage play and dying are composed in the back buffer before being copied to
        // the screen.
        drawGame(this.backGraphics);
        g.drawImage(this.backBuffer, 0, 0, 20);
        g.drawImage(this.bannerImage, this.width - 2, this.height - 1, 40);
        break;
    }
  }

  /**
   * True while a stage is being played, dying or being set up.
   */
  public boolean isBusy() {
    return this.state == STATE_PLAYING || this.state == STATE_DYING || this.state == STATE_STAGE_CLEAR;
  }

  /**
   * Rebuilds the view from the engine's current level without starting a new one; the stage index
   * and tape position come from the level.
   */
  public void resumeStage() {
    this.subState = STATE_TITLE;
    this.blink = false;
    this.frame = 0;
    this.keyState = ACTION_NONE;
    this.tick = 0;
    this.lastCol = 0;
    this.scrollOffset = 0;
    this.engine.update();
    this.animCounter = 0;
    Level level = (Level)this.engine.getLevel();
    this.stageIndex0 = level.getMapIndex();
    // Set one column behind the tick's column; for example, tick 57 gives 4, so the next drawGame
    // sees column 5, shifts the tape one slot and paints the new column.
    this.lastCol = (level.getTick() / 10 - 2 + 1);
    redrawTape();
    this.state = STATE_PLAYING;
    this.firstPaint = true;
    repaint();
  }
}
