import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and plays it as a player would:
 * taps, keys and soft commands on the game's canvas.
 */
public class Player
{
  public static GameCanvas canvas;

  public static void start() throws Exception
  {
    start("memory");
  }

  public static void start(final String rms) throws Exception
  {
    // The emulator runs on its own thread so that start() can go on and wait for the menu. As a
    // daemon, that thread does not keep the JVM alive after the tests.
    Thread host = new Thread()
    {
      public void run()
      {
        // With the system class loader, the game's classes are the ones this test loads, so the
        // statics read here (RaceGame.canvas, menuState) are the running game's own.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device", "phone/device.xml",
            "--rms", rms, "SuperBuggies"});
      }
    };
    host.setDaemon(true);
    host.start();
    waitFor("the title menu", 30, () -> RaceGame.canvas != null && RaceGame.canvas.screenState == 0
        && RaceGame.menuState == -1);
    canvas = RaceGame.canvas;
    settle();
  }

  public static void waitFor(String what, int seconds, BooleanSupplier done) throws Exception
  {
    // The deadline is checked only after done fails, so done is always tried at least once, even
    // with zero seconds.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!holds(done))
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(10);
    }
  }

  /** Looks at the game between two of its updates. */
  static boolean holds(BooleanSupplier done)
  {
    if (canvas == null) {
      return done.getAsBoolean();
    }
    // Holding the canvas lock keeps the game from updating in the middle of a check. Before
    // start() sets canvas there is nothing to lock on.
    synchronized (canvas)
    {
      return done.getAsBoolean();
    }
  }

  /** Waits until the menu's items have slid into place, when it takes input. */
  public static void settle() throws Exception
  {
    // The menu takes input only when no sprite is moving in or out and no action is pending.
    waitFor("the menu to settle", 20, () -> canvas.screenState == 0 && RaceGame.activeSprites == 0
        && RaceGame.removingSprites == 0 && RaceGame.pendingAction == 0);
  }

  public static void tap(int x, int y) throws Exception
  {
    settle();
    synchronized (canvas)
    {
      canvas.pointerPressed(x, y);
    }
    // The release comes 100 ms later and outside the lock, so the game has time to see the press
    // held before it ends.
    Thread.sleep(100);
    canvas.pointerReleased(x, y);
  }

  public static void press(int key) throws Exception
  {
    synchronized (canvas)
    {
      canvas.keyPressed(key);
      canvas.keyReleased(key);
    }
  }

  public static void select() throws Exception
  {
    // Settling applies only to menus (screenState 0). During a race, select pauses the game and
    // the menu condition would never hold.
    if (canvas.screenState == 0) {
      settle();
    }
    synchronized (canvas)
    {
      canvas.commandAction(canvas.selectCommand, canvas);
    }
  }

  public static void back() throws Exception
  {
    if (canvas.screenState == 0) {
      settle();
    }
    synchronized (canvas)
    {
      canvas.commandAction(canvas.exitCommand, canvas);
    }
  }

  /** Texts of the menu's sprites, as the player reads them. */
  public static String screenText()
  {
    StringBuffer s = new StringBuffer();
    Sprite[] sprites = RaceGame.sprites;
    for (int i = 0; i < sprites.length; i++) {
      // Removed sprites stay in the array until they are gone, so they are skipped here.
      if (sprites[i] != null && sprites[i].text != null && !sprites[i].removed) {
        s.append(sprites[i].text).append('|');
      }
    }
    return s.toString();
  }

  /** The colour of a car image's pixel in the first frame's row y. */
  public static int pixel(Image image, int y)
  {
    int[] rgb = new int[1];
    // This reads one pixel at x 10, row y. The mask drops the alpha byte.
    image.getRGB(rgb, 0, 1, 10, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /** Whether the screen shows this text as one of its items. */
  public static boolean shows(String text)
  {
    // Bracketing with '|' matches whole items only, so "1.a" does not match the item "1.ae".
    return ("|" + screenText()).indexOf("|" + text + "|") >= 0;
  }

  public static void waitForRaceStart() throws Exception
  {
    waitFor("the countdown to end", 30, () -> canvas.screenState == 1 && RaceGame.countdownDone);
  }

  /**
   * Steers the player's kart toward the checkpoint two ahead until the race is over, holding left
   * while it makes no progress. Returns once the end screen shows.
   */
  public static void drive() throws Exception
  {
    drive(null);
  }

  /** As drive(), with watch run after each look at the race, while the game waits. */
  public static void drive(Runnable watch) throws Exception
  {
    waitForRaceStart();
    int held = 0;
    int lastProgress = -1;
    long progressTime = System.currentTimeMillis();
    long end = System.currentTimeMillis() + 240000L;
    while (!RaceGame.showingEnd)
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the race did not end");
      }
      synchronized (canvas)
      {
        int want = 0;
        if (!RaceGame.raceOver && RaceGame.karts != null && !canvas.paused)
        {
          Kart k = RaceGame.karts[0];
          // trackData holds three ints per checkpoint, and checkpointIndex is taken as 3n+2. For
          // example, index 29 is point 9, the target is point 11, and its x and y are at
          // trackData[33] and [34]. The modulo wraps past the last point to the first.
          int next = ((k.checkpointIndex - 2) / 3 + 2) % RaceGame.checkpointCount * 3;
          // World coordinates are 32 times finer than those in trackData.
          int diff = Kart.angleOf(RaceGame.trackData[next] - (k.worldX >> 5),
              RaceGame.trackData[next + 1] - (k.worldY >> 5)) - k.getAngle();
          // Angles have 32 steps, and this maps the difference into -16..15. For example, -30
          // becomes (18 % 32) - 16 = 2. Adding 48 keeps the dividend non-negative for any
          // difference from -31 to 31.
          diff = (diff + 48) % 32 - 16;
          if (k.progress > lastProgress)
          {
            lastProgress = k.progress;
            progressTime = System.currentTimeMillis();
          }
          // After three seconds with no new progress, left is held whatever the heading, to get
          // the kart unstuck.
          if (System.currentTimeMillis() - progressTime > 3000) {
            want = -3;
          } else if (diff > 1) {
            want = -3;
          } else if (diff < -1) {
            want = -4;
          }
        }
        // watch runs under the lock, so everything it reads comes from one frame.
        if (watch != null && RaceGame.karts != null) {
          watch.run();
        }
        // A key event is sent only when the wanted key changes, so a held key is not pressed again
        // every 20 ms.
        if (want != held)
        {
          if (held != 0) {
            canvas.keyReleased(held);
          }
          if (want != 0) {
            canvas.keyPressed(want);
          }
          held = want;
        }
      }
      Thread.sleep(20);
    }
    // The key is released so the end screen does not start with it held.
    if (held != 0) {
      canvas.keyReleased(held);
    }
  }

  /** Taps the end screen and waits for the name entry or the result menu. */
  public static void leaveEndScreen() throws Exception
  {
    synchronized (canvas)
    {
      canvas.pointerPressed(120, 120);
    }
    canvas.pointerReleased(120, 120);
    waitFor("the menus", 10, () -> canvas.screenState == 0);
    settle();
  }
}
