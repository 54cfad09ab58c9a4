/*
 * Drives the game's single full-screen canvas: a numeric screenState decides what update()
 * advances and what paint() draws, going from the splash and loading states (-2, -1, -3) to menus
 * (0), racing (1) and shut down (2). update() advances menus or the race and then requests a
 * repaint; paint() draws whatever the current state selects. Key, command and touch input is
 * routed by the same state into RaceGame's menu or race handlers. Alongside that, handleKey folds
 * steering keys into the keyMask bit set. RaceGame's static fields are the state shared with the
 * rest of the game, read and written throughout.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
  extends Canvas
  implements CommandListener
{
  /**
   * The midlet; it is also the Runnable that startThread runs and the target of stopLoop, setSpeed
   * and notifyDestroyed.
   */
  public SuperBuggies game;
  public Thread thread;
  public Display display;
  public int userId;
  public String nick;
  /**
   * Bit set of held steering inputs, kept by handleKey and setKeyBit: bit 0 is left, bit 1 right
   * and bit 2 down.
   */
  public int keyMask = 0;
  /**
   * Copied from keyMask only at the end of each update(), so while a state updates it still holds
   * the previous tick's mask.
   */
  public int lastKeyMask = 0;
  public int tickCount = 0;
  /**
   * -2, -1 and -3 are the splash and loading states, 0 is menus, 1 is a race and 2 is shut down;
   * the canvas starts at -2.
   */
  public int screenState = -2;
  /**
   * Set just before update() requests a repaint and cleared at the end of paint().
   */
  public boolean repaintPending;
  public boolean paused = false;
  public boolean visible = true;
  /**
   * True while update() loads assets; skipping the splash by key or touch is refused during that
   * time.
   */
  public boolean busy = false;
  public Command selectCommand;
  public Command exitCommand;
  /**
   * Time the current splash image was drawn; 0 stops further splash steps. It starts non-zero so
   * the timed check in paint() is live from the start.
   */
  public static long splashStartTime = 1L;
  /**
   * The next splash step to draw: 0 to 2 each pick an image, and 3 leaves the splash for the
   * menus.
   */
  public static byte splashStep = 0;
  /**
   * Fill colour behind splash images; it starts white and switches to black at step 2.
   */
  public static int backgroundColor = 16777215;
  /**
   * Makes the next paint() draw the current splash step at once, without waiting out the 2000 ms
   * interval.
   */
  public boolean forceSplash = false;
  
  /**
   * Publishes this canvas and the midlet through RaceGame's static fields, then restores the saved
   * user id (a stored -1 becomes 0), the nick and three steering bindings, indexed 0 left, 1
   * right, 2 down as handleKey reads them. The two commands are created and this canvas is set as
   * their listener, but they are not added here.
   */
  public GameCanvas(SuperBuggies game)
  {
    this.game = game;
    RaceGame.canvas = this;
    RaceGame.midlet = game;
    this.userId = RaceGame.loadRecordInt("userid");
    if (this.userId == -1) {
      this.userId = 0;
    }
    this.nick = RaceGame.loadRecordString("nick");
    if (this.nick == "") {
      this.nick = " ";
    }
    RaceGame.keyBindings = new int[3];
    for (int i = 0; i < 3; i++) {
      RaceGame.keyBindings[i] = RaceGame.loadKeyConfig(i);
    }
    this.exitCommand = new Command("退出", Command.OK, 1);
    
    this.selectCommand = new Command("选择", Command.OK, 4);
    
    setCommandListener(this);
  }
  
  /**
   * Commands act only in menus (state 0), through handleKeyEvent, and in a race (state 1), through
   * handleKey; select sends 122 and exit sends 121, and every other state ignores them.
   */
  public void commandAction(Command c, Displayable d)
  {
    if (this.screenState == 0)
    {
      if (c == this.selectCommand) {
        RaceGame.handleKeyEvent(122);
      } else if (c == this.exitCommand) {
        RaceGame.handleKeyEvent(121);
      }
    }
    else if (this.screenState == 1) {
      if (c == this.selectCommand) {
        RaceGame.handleKey(122);
      } else if (c == this.exitCommand) {
        RaceGame.handleKey(121);
      }
    }
  }
  
  public void removeCommands()
  {
    removeCommand(this.exitCommand);
    removeCommand(this.selectCommand);
  }
  
  /**
   * Each call starts a new thread running the game object and replaces the reference to any
   * earlier thread.
   */
  public synchronized void startThread()
  {
    this.thread = new Thread(this.game);
    this.thread.start();
  }
  
  /**
   * A request to pause is ignored while RaceGame.raceOver is set; unpausing is always allowed.
   * Setting the same state again does nothing.
   */
  public void setPaused(boolean toPause)
  {
    if ((toPause != this.paused) && ((!toPause) || (!RaceGame.raceOver))) {
      this.paused = toPause;
    }
  }
  
  /**
   * The loop is stopped first, then serviceRepaints lets any queued paint finish before race or
   * menu resources are released. A race finishes and frees its images, menus reset game state, and
   * the final state 2 stops update() from requesting more repaints.
   */
  public synchronized void shutdown()
  {
    this.game.stopLoop();
    serviceRepaints();
    this.thread = null;
    if (this.screenState == 1)
    {
      RaceGame.finishRace();
      RaceGame.releaseImages();
    }
    if (this.screenState == 0) {
      RaceGame.resetGameState();
    }
    this.game.notifyDestroyed();
    this.screenState = 2;
  }
  
  /**
   * Losing the screen asks for a pause, which setPaused refuses while a race is over.
   */
  public void hideNotify()
  {
    this.visible = false;
    setPaused(true);
  }
  
  /**
   * Becoming visible again does not unpause; it only clears RaceGame.hudPainted.
   */
  public void showNotify()
  {
    this.visible = true;
    RaceGame.hudPainted = false;
  }
  
  /**
   * On the keypad menus (-19, -22) the touched key is pressed now, except key 20, which
   * pointerReleased delivers. On other menus the press only runs handleMenuTouch for its effects
   * on the cursor and menus, and the key is sent on release. In a race the soft-key areas act as
   * keys.
   */
  public void pointerPressed(int x, int y)
  {
    int pressedKey = -100;
    if (this.screenState == 0)
    {
      if ((RaceGame.menuState == -19) || (RaceGame.menuState == -22))
      {
        pressedKey = handleMenuTouch(x, y);
        if ((pressedKey != -100) && (pressedKey != 20)) {
          keyPressed(pressedKey);
        }
      }
      else
      {
        handleMenuTouch(x, y);
      }
    }
    else if (this.screenState == 1)
    {
      if (RaceGame.showingEnd)
      {
        // On the end screen any touch is a press of key 8.
        keyPressed(8);
        return;
      }
      pressedKey = findSoftKey(x, y);
      if (pressedKey != -100) {
        keyPressed(pressedKey);
      }
    }
    else if (((this.screenState == -1) || (this.screenState == -2) || (this.screenState == -3)) && (!this.busy))
    {
      // Jumping to step 2 with forceSplash makes the next paint draw the final splash image
      // immediately.
      splashStep = 2;
      this.forceSplash = true;
      repaint();
    }
  }
  
  /**
   * On the keypad menus a found key goes to keyReleased, while key 20 goes straight to
   * handleKeyEvent. On other menus findMenuKey hit-tests again, without the showMenuAt and
   * showPaintMenu calls made on press, and its key goes to handleKeyEvent after a 90 ms sleep
   * whose interruption is ignored. In a race, releasing a soft key clears its keyMask bit.
   */
  public void pointerReleased(int x, int y)
  {
    int releasedKey = -100;
    if (this.screenState == 0)
    {
      if ((RaceGame.menuState == -19) || (RaceGame.menuState == -22))
      {
        releasedKey = handleMenuTouch(x, y);
        if ((releasedKey != -100) && (releasedKey != 20)) {
          keyReleased(releasedKey);
        } else if (releasedKey == 20) {
          RaceGame.handleKeyEvent(releasedKey);
        }
      }
      else
      {
        releasedKey = findMenuKey(x, y);
        if (releasedKey != -100)
        {
          try
          {
            Thread.sleep(90L);
          }
          catch (Exception e) {}
          RaceGame.handleKeyEvent(releasedKey);
        }
      }
    }
    else if (this.screenState == 1) {
      releasedKey = findSoftKey(x, y);
      if (releasedKey != -100) {
        keyReleased(releasedKey);
      }
    }
  }
  
  /**
   * Maps a touch on the current menu to a key code, with -100 meaning no hit. Items return 20,
   * mostly after moving menuCursor to them; areas at the right edge (x 215) return -4 and at the
   * left edge -3. Example: in menu -1 a touch at (120, 115) lies in (100, 110, 40, 20), so
   * menuCursor becomes 1 and 20 is returned.
   */
  public int findMenuKey(int x, int y)
  {
    int key = -100;
    switch (RaceGame.menuState)
    {
    case -1: 
      if (isInRect(x, y, 100, 85, 40, 20))
      {
        RaceGame.menuCursor = 0;
        key = 20;
      }
      else if (isInRect(x, y, 100, 110, 40, 20))
      {
        RaceGame.menuCursor = 1;
        key = 20;
      }
      else if (isInRect(x, y, 100, 135, 40, 20))
      {
        RaceGame.menuCursor = 2;
        key = 20;
      }
      else if (isInRect(x, y, 100, 160, 40, 20))
      {
        RaceGame.menuCursor = 3;
        key = 20;
      }
      break;
    case -8: 
      if (isInRect(x, y, 70, 82, 100, 24))
      {
        RaceGame.menuCursor = 0;
        key = 20;
      }
      else if (isInRect(x, y, 80, 108, 80, 24))
      {
        RaceGame.menuCursor = 1;
        key = 20;
      }
      else if (isInRect(x, y, 80, 134, 80, 24))
      {
        RaceGame.menuCursor = 2;
        key = 20;
      }
      else if (isInRect(x, y, 80, 160, 80, 24))
      {
        RaceGame.menuCursor = 3;
        key = 20;
      }
      break;
    case -15: 
      if (isInRect(x, y, 90, 100, 60, 15))
      {
        RaceGame.menuCursor = 0;
        key = 20;
      }
      else if (isInRect(x, y, 75, 125, 85, 15))
      {
        RaceGame.menuCursor = 1;
        key = 20;
      }
      break;
    case -14: 
      if (isInRect(x, y, 100, 98, 40, 24))
      {
        RaceGame.menuCursor = 0;
        key = 20;
      }
      else if (isInRect(x, y, 100, 124, 40, 24))
      {
        RaceGame.menuCursor = 1;
        key = 20;
      }
      break;
    case -10: 
      if (isInRect(x, y, 100, 188, 40, 18))
      {
        key = 20;
      }
      else if (isInRect(x, y, 90, 209, 60, 18))
      {
        key = 20;
      }
      break;
    case -18: 
      // The first two rectangles return 20 without moving menuCursor. The edge areas act only for
      // the row menuCursor already selects: row 0 at y 70 and row 1 at y 110.
      if (isInRect(x, y, 80, 45, 80, 20))
      {
        key = 20;
      }
      else if (isInRect(x, y, 80, 92, 80, 30))
      {
        key = 20;
      }
      else if (isInRect(x, y, 100, 158, 40, 18))
      {
        RaceGame.menuCursor = 2;
        key = 20;
      }
      else if ((isInRect(x, y, 215, 110, 30, 30)) && (RaceGame.menuCursor == 1))
      {
        key = -4;
      }
      else if ((isInRect(x, y, 0, 110, 30, 30)) && (RaceGame.menuCursor == 1))
      {
        key = -3;
      }
      else if ((isInRect(x, y, 215, 70, 30, 30)) && (RaceGame.menuCursor == 0))
      {
        key = -4;
      }
      else if ((isInRect(x, y, 0, 70, 30, 30)) && (RaceGame.menuCursor == 0))
      {
        key = -3;
      }
      break;
    case -17: 
      if (isInRect(x, y, 100, 160, 40, 18))
      {
        RaceGame.menuCursor = 0;
        key = 20;
      }
      else if (isInRect(x, y, 80, 181, 80, 18))
      {
        RaceGame.menuCursor = 1;
        key = 20;
      }
      else if (isInRect(x, y, 80, 202, 80, 18))
      {
        RaceGame.menuCursor = 2;
        key = 20;
      }
      else if (isInRect(x, y, 215, 105, 30, 30))
      {
        key = -4;
      }
      else if (isInRect(x, y, 0, 105, 30, 30))
      {
        key = -3;
      }
      break;
    case -23: 
      // Mode 3 records get a third item, so their rows sit 5 pixels higher.
      if (RaceGame.currentRecord.mode == 3)
      {
        if (isInRect(x, y, 90, 95, 60, 15))
        {
          RaceGame.menuCursor = 0;
          key = 20;
        }
        else if (isInRect(x, y, 90, 120, 60, 15))
        {
          RaceGame.menuCursor = 1;
          key = 20;
        }
        else if (isInRect(x, y, 75, 145, 85, 15))
        {
          RaceGame.menuCursor = 2;
          key = 20;
        }
      }
      else if (isInRect(x, y, 90, 100, 60, 15))
      {
        RaceGame.menuCursor = 0;
        key = 20;
      }
      else if (isInRect(x, y, 90, 125, 60, 15))
      {
        RaceGame.menuCursor = 1;
        key = 20;
      }
      break;
    case -21: 
    // Besides the edge areas, a centred 68-pixel square also counts as select here;
    // handleMenuTouch has no such square.
    case -16: 
      if (isInRect(x, y, 215, 105, 30, 30))
      {
        key = -4;
      }
      else if (isInRect(x, y, 0, 105, 30, 30))
      {
        key = -3;
      }
      else if (isInRect(x, y, 86, 86, 68, 68))
      {
        key = 20;
      }
      break;
    }
    return key;
  }
  
  /**
   * Does the same hit-testing as findMenuKey but is used on press and has effects of its own. In
   * menu -10 the tapped item is looked up and shown through showMenuAt. In menu -18 the first two
   * rows open showPaintMenu. The keypad menus map a 3-by-3 grid of 36x15 cells to digit keys.
   */
  public int handleMenuTouch(int x, int y)
  {
    int key = -100;
    switch (RaceGame.menuState)
    {
    case -1: 
      if (isInRect(x, y, 100, 85, 40, 20))
      {
        RaceGame.menuCursor = 0;
        key = 20;
      }
      else if (isInRect(x, y, 100, 110, 40, 20))
      {
        RaceGame.menuCursor = 1;
        key = 20;
      }
      else if (isInRect(x, y, 100, 135, 40, 20))
      {
        RaceGame.menuCursor = 2;
        key = 20;
      }
      else if (isInRect(x, y, 100, 160, 40, 20))
      {
        RaceGame.menuCursor = 3;
        key = 20;
      }
      break;
    case -8: 
      if (isInRect(x, y, 70, 82, 100, 24))
      {
        RaceGame.menuCursor = 0;
        key = 20;
      }
      else if (isInRect(x, y, 80, 108, 80, 24))
      {
        RaceGame.menuCursor = 1;
        key = 20;
      }
      else if (isInRect(x, y, 80, 134, 80, 24))
      {
        RaceGame.menuCursor = 2;
        key = 20;
      }
      else if (isInRect(x, y, 80, 160, 80, 24))
      {
        RaceGame.menuCursor = 3;
        key = 20;
      }
      break;
    case -15: 
      if (isInRect(x, y, 90, 100, 60, 15))
      {
        RaceGame.menuCursor = 0;
        key = 20;
      }
      else if (isInRect(x, y, 75, 125, 85, 15))
      {
        RaceGame.menuCursor = 1;
        key = 20;
      }
      break;
    case -14: 
      if (isInRect(x, y, 100, 98, 40, 24))
      {
        RaceGame.menuCursor = 0;
        key = 20;
      }
      else if (isInRect(x, y, 100, 124, 40, 24))
      {
        RaceGame.menuCursor = 1;
        key = 20;
      }
      break;
    case -10: 
      if (isInRect(x, y, 100, 188, 40, 18))
      {
        RaceGame.menuCursor = 0;
        Sprite item = RaceGame.findMenuItem(RaceGame.menuCursor);
        RaceGame.showMenuAt(RaceGame.menuParam, item.value);
        key = 20;
      }
      else if (isInRect(x, y, 90, 209, 60, 18))
      {
        RaceGame.menuCursor = 1;
        Sprite item = RaceGame.findMenuItem(RaceGame.menuCursor);
        RaceGame.showMenuAt(RaceGame.menuParam, item.value);
        key = 20;
      }
      break;
    case -18: 
      if (isInRect(x, y, 80, 45, 80, 20))
      {
        RaceGame.menuCursor = 0;
        RaceGame.showPaintMenu();
        key = 20;
      }
      else if (isInRect(x, y, 80, 92, 80, 30))
      {
        RaceGame.menuCursor = 1;
        RaceGame.showPaintMenu();
        key = 20;
      }
      else if (isInRect(x, y, 100, 158, 40, 18))
      {
        RaceGame.menuCursor = 2;
        key = 20;
      }
      else if ((isInRect(x, y, 215, 110, 30, 30)) && (RaceGame.menuCursor == 1))
      {
        key = -4;
      }
      else if ((isInRect(x, y, 0, 110, 30, 30)) && (RaceGame.menuCursor == 1))
      {
        key = -3;
      }
      else if ((isInRect(x, y, 215, 70, 30, 30)) && (RaceGame.menuCursor == 0))
      {
        key = -4;
      }
      else if ((isInRect(x, y, 0, 70, 30, 30)) && (RaceGame.menuCursor == 0))
      {
        key = -3;
      }
      break;
    case -17: 
      if (isInRect(x, y, 100, 160, 40, 18))
      {
        RaceGame.menuCursor = 0;
        key = 20;
      }
      else if (isInRect(x, y, 80, 181, 80, 18))
      {
        RaceGame.menuCursor = 1;
        key = 20;
      }
      else if (isInRect(x, y, 80, 202, 80, 18))
      {
        RaceGame.menuCursor = 2;
        key = 20;
      }
      else if (isInRect(x, y, 215, 105, 30, 30))
      {
        key = -4;
      }
      else if (isInRect(x, y, 0, 105, 30, 30))
      {
        key = -3;
      }
      break;
    case -23: 
      if (RaceGame.currentRecord.mode == 3)
      {
        if (isInRect(x, y, 90, 95, 60, 15))
        {
          RaceGame.menuCursor = 0;
          key = 20;
        }
        else if (isInRect(x, y, 90, 120, 60, 15))
        {
          RaceGame.menuCursor = 1;
          key = 20;
        }
        else if (isInRect(x, y, 75, 145, 85, 15))
        {
          RaceGame.menuCursor = 2;
          key = 20;
        }
      }
      else if (isInRect(x, y, 90, 100, 60, 15))
      {
        RaceGame.menuCursor = 0;
        key = 20;
      }
      else if (isInRect(x, y, 90, 125, 60, 15))
      {
        RaceGame.menuCursor = 1;
        key = 20;
      }
      break;
    case -22: 
    case -19: 
      // Each keypad row is a separate if-chain, so a match in a later row overrides an earlier
      // one, and only the third row's chain continues to the two select items at y 125 and 148.
      // Example: (60, 190) lies in the first cell and returns KEY_NUM1.
      if (isInRect(x, y, 57, 186, 36, 15))
      {
        key = KEY_NUM1;
      }
      else if (isInRect(x, y, 93, 186, 36, 15))
      {
        key = KEY_NUM2;
      }
      else if (isInRect(x, y, 129, 186, 36, 15))
      {
        key = KEY_NUM3;
      }
      if (isInRect(x, y, 57, 202, 36, 15))
      {
        key = KEY_NUM4;
      }
      else if (isInRect(x, y, 93, 202, 36, 15))
      {
        key = KEY_NUM5;
      }
      else if (isInRect(x, y, 129, 202, 36, 15))
      {
        key = KEY_NUM6;
      }
      if (isInRect(x, y, 57, 218, 36, 15))
      {
        key = KEY_NUM7;
      }
      else if (isInRect(x, y, 93, 218, 36, 15))
      {
        key = KEY_NUM8;
      }
      else if (isInRect(x, y, 129, 218, 36, 15))
      {
        key = KEY_NUM9;
      }
      else if (isInRect(x, y, 100, 125, 40, 16))
      {
        RaceGame.menuCursor = 0;
        key = 20;
      }
      else if (isInRect(x, y, 100, 148, 40, 16))
      {
        RaceGame.menuCursor = 1;
        key = 20;
      }
      break;
    case -21: 
    case -16: 
      if (isInRect(x, y, 215, 105, 30, 30))
      {
        key = -4;
      }
      else if (isInRect(x, y, 0, 105, 30, 30))
      {
        key = -3;
      }
      break;
    }
    return key;
  }
  
  /**
   * The lower-left 48x36 area returns -3 and the lower-right one -4, the same codes handleKey
   * treats as default left and right.
   */
  public int findSoftKey(int x, int y)
  {
    int key = -100;
    if (isInRect(x, y, 5, 186, 48, 36)) {
      key = -3;
    } else if (isInRect(x, y, 187, 186, 48, 36)) {
      key = -4;
    }
    return key;
  }
  
  /**
   * Bounds are exclusive on all four sides: with rectX 100 and width 40, only x 101 to 139 hits.
   */
  public boolean isInRect(int x, int y, int rectX, int rectY, int rectWidth, int rectHeight)
  {
    if ((x > rectX) && (x < rectX + rectWidth) && (y > rectY) && (y < rectY + rectHeight)) {
      return true;
    }
    return false;
  }
  
  /**
   * On splash screens a step is drawn only when forced or when more than 2000 ms have passed since
   * splashStartTime; otherwise nothing is drawn. Menus and races hand all drawing to RaceGame.
   */
  public synchronized void paint(Graphics g)
  {
    if ((this.screenState == -1) || (this.screenState == -2) || (this.screenState == -3))
    {
      if ((this.forceSplash) || ((splashStartTime != 0L) && (RaceGame.currentTimeMillis() - splashStartTime > 2000L)))
      {
        this.forceSplash = false;
        String imageName = null;
        Image splashImage = null;
        int xPos = -1;
        int yPos = -1;
        switch (splashStep)
        {
        case 0: 
          imageName = "cmcc";
          xPos = 60;
          yPos = 60;
          break;
        case 1: 
          imageName = "ifone";
          xPos = 43;
          yPos = 69;
          break;
        case 2: 
          imageName = "superbuggies";
          backgroundColor = 0;
          xPos = 32;
          yPos = 29;
          break;
        // Step 3 ends the splash: fonts are set up, the title is shown, and from the next paint
        // the menus are drawn. This call still fills the background and zeroes splashStartTime.
        default: 
          this.screenState = 0;
          RaceGame.initFonts();
          RaceGame.showTitle();
        }
        // When loadPng gives no image, the name is drawn instead in large bold capitals, centred
        // at (120, 80); anchor 0x11 is HCENTER|TOP.
        if (imageName != null) {
          splashImage = RaceGame.loadPng(imageName);
        }
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 240, 240);
        if (splashImage != null)
        {
          g.drawImage(splashImage, xPos, yPos, 0);
          splashImage = null;
        }
        else if (imageName != null)
        {
          g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
          // Inverting every bit inverts the RGB, so the text contrasts with the background: white
          // text on black, black on white.
          g.setColor(~backgroundColor);
          g.drawString(imageName.toUpperCase(), 240 / 2, 160 / 2, 0x11);
        }
        // Steps 0 to 2 restart the 2000 ms timer and advance; after step 2 is drawn splashStep
        // becomes 3, and about two seconds later the default case runs.
        if (splashStep < 3)
        {
          splashStartTime = RaceGame.currentTimeMillis();
          splashStep = (byte)(splashStep + 1);
        }
        else
        {
          splashStartTime = 0L;
        }
      }
    }
    else if (this.screenState == 0) {
      RaceGame.paintMenus(g);
    } else if (this.screenState == 1) {
      RaceGame.paintRace(g);
    }
    this.repaintPending = false;
  }
  
  /**
   * State -2 moves to -1 on the first tick. In -1, asset loading waits until splashStep reaches 3
   * and nothing else is loading; busy is held across loadAssets, the state becomes -3 whatever
   * loadAssets returns, and the game speed is set to 8.
   */
  public synchronized void update()
  {
    if (this.screenState == -2)
    {
      this.screenState = -1;
    }
    else if (this.screenState == -1)
    {
      if ((splashStep == 3) && (!this.busy))
      {
        this.screenState = -3;
        this.busy = true;
        if (RaceGame.loadAssets()) {
          this.screenState = -3;
        }
        this.busy = false;
        this.game.setSpeed(8);
      }
    }
    else if (this.screenState == 0)
    {
      RaceGame.tickMenus();
    }
    else if (this.screenState == 1)
    {
      // The race advances twice per tick: updateRace(false) once inside the loop, then
      // updateRace(true).
      for (int i = 0; i < 1; i++) {
        RaceGame.updateRace(false);
      }
      RaceGame.updateRace(true);
    }
    this.lastKeyMask = this.keyMask;
    // Once shutdown has set state 2, no further repaints are requested.
    if (this.screenState != 2)
    {
      this.repaintPending = true;
      repaint();
    }
  }
  
  /**
   * Every press updates keyMask first and then goes to the menu or race handler; on splash screens
   * it skips to the last image unless assets are loading.
   */
  public void keyPressed(int key)
  {
    handleKey(key, true);
    if (this.screenState == 0)
    {
      RaceGame.handleKeyEvent(key);
    }
    else if (this.screenState == 1)
    {
      RaceGame.handleKey(key);
    }
    else if (((this.screenState == -1) || (this.screenState == -2) || (this.screenState == -3)) && (!this.busy))
    {
      splashStep = 2;
      this.forceSplash = true;
      repaint();
    }
  }
  
  public void keyReleased(int key)
  {
    handleKey(key, false);
  }
  
  /**
   * A binding of 9999 selects a default set: left is -3, KEY_NUM4 or KEY_NUM7, right is -4,
   * KEY_NUM6 or KEY_NUM9, and down is -2, KEY_NUM5 or KEY_NUM8. Any other binding matches only
   * that one code. Example: with defaults, pressing KEY_NUM7 sets bit 0, giving keyMask 1 if
   * nothing else is held.
   */
  public void handleKey(int keyCode, boolean isPressed)
  {
    boolean isLeft;
    if (RaceGame.keyBindings[0] == 9999) {
      isLeft = (keyCode == -3) || (keyCode == KEY_NUM4) || (keyCode == KEY_NUM7);
    } else {
      isLeft = keyCode == RaceGame.keyBindings[0];
    }
    boolean isRight;
    if (RaceGame.keyBindings[1] == 9999) {
      isRight = (keyCode == -4) || (keyCode == KEY_NUM6) || (keyCode == KEY_NUM9);
    } else {
      isRight = keyCode == RaceGame.keyBindings[1];
    }
    boolean isDown;
    if (RaceGame.keyBindings[2] == 9999) {
      isDown = (keyCode == -2) || (keyCode == KEY_NUM5) || (keyCode == KEY_NUM8);
    } else {
      isDown = keyCode == RaceGame.keyBindings[2];
    }
    if (isLeft) {
      setKeyBit(0, isPressed);
    }
    if (isRight) {
      setKeyBit(1, isPressed);
    }
    if (isDown) {
      setKeyBit(2, isPressed);
    }
  }
  
  /**
   * Example: setKeyBit(2, true) ORs in 4, and setKeyBit(2, false) ANDs with ~4, leaving the other
   * bits unchanged.
   */
  public void setKeyBit(int keyIndex, boolean isPressed)
  {
    if (isPressed) {
      this.keyMask |= 1 << keyIndex;
    } else {
      this.keyMask &= ~(1 << keyIndex);
    }
  }
}
