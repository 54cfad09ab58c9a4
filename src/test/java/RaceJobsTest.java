import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 2, 3, 6, 9, 11 and 12, played in turn: a race against three AI karts, its record, a
 * retry that is paused and quit, and the high score table.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceJobsTest
{
  static GameCanvas canvas;
  static Kart[] karts;

  @BeforeClass
  public static void startGame() throws Exception
  {
    Player.start();
    canvas = Player.canvas;
  }

  @Test
  public void a_job2RaceThreeAiKarts() throws Exception
  {
    Player.tap(120, 95);   // 开始
    Player.tap(120, 110);  // 训练
    Player.tap(120, 120);  // the track
    Player.tap(120, 169);  // 开始 in car select
    Player.waitForRaceStart();
    // The array is copied because a retry replaces RaceGame.karts, and later tests compare these
    // karts with the new ones.
    karts = (Kart[]) RaceGame.karts.clone();
    assertEquals(4, karts.length);
    for (int i = 0; i < 4; i++)
    {
      assertEquals(i, karts[i].imageIndex);
      assertEquals(1, karts[i].mode);
      for (int j = 0; j < i; j++) {
        // Each car image must differ from every earlier one at row 1 or row 4 of column 10.
        assertTrue(Player.pixel(RaceGame.carImages[i], 1) != Player.pixel(RaceGame.carImages[j], 1)
            || Player.pixel(RaceGame.carImages[i], 4) != Player.pixel(RaceGame.carImages[j], 4));
      }
    }
    synchronized (canvas)
    {
      canvas.pointerPressed(20, 200);   // the bottom-left touch box steers left
      // keyMask bit 1 is left and bit 4 is brake. Both are set while the input is held.
      assertEquals(1, canvas.keyMask);
      canvas.pointerReleased(20, 200);
      canvas.keyPressed(-2);            // Down brakes
      assertEquals(4, canvas.keyMask);
      canvas.keyReleased(-2);
    }
    final int[] reset = {0, 0, 0};   // AI kart 1 falls off at the first corner, then where it lands
    Player.drive(() -> {
      Kart k = RaceGame.karts[1];
      // resetState 1 makes the kart be put back on the track. reset[0] marks the steps: 0 waiting,
      // 1 reset started, 2 landing measured.
      if (reset[0] == 0 && (k.checkpointIndex == 29 || k.checkpointIndex == 32) && k.laps == 0 && k.resetState == 0)
      {
        k.resetState = 1;   // its checkpoint is the eighth, where the track turns, or the next
        reset[0] = 1;
      }
      else if (reset[0] == 1 && k.resetState == 0)
      {
        // findTrackPoint leaves its result in Kart.trackX and Kart.trackY, which are compared with
        // where the kart landed.
        Kart.findTrackPoint(k.progress - 50, 5);   // 50 back along the track, searched from the start
        reset[1] = (k.worldX >> 5) - Kart.trackX;
        reset[2] = (k.worldY >> 5) - Kart.trackY;
        reset[0] = 2;
      }
    });
    assertEquals(2, reset[0]);
    // The kart must land within 5 track units of that point on each axis.
    assertTrue(reset[1] + ", " + reset[2], Math.abs(reset[1]) < 6 && Math.abs(reset[2]) < 6);
    synchronized (canvas)
    {
      assertEquals(3, karts[0].laps);
      for (int i = 1; i < 4; i++) {
        assertTrue("AI kart " + i + " laps", karts[i].laps >= 2);
      }
      assertTrue(RaceGame.showingEnd);
      assertEquals(0, RaceGame.placing);   // the first record on the track
      assertTrue(RaceGame.raceTime > 0);
    }
  }

  @Test
  public void b_job12NoPauseAfterFinish() throws Exception
  {
    // hideNotify after the finish must not pause the game. showNotify puts things back for the
    // next test.
    canvas.hideNotify();
    assertFalse(canvas.paused);
    canvas.showNotify();
  }

  @Test
  public void c_job3SaveRecord() throws Exception
  {
    int time = RaceGame.raceTime;
    Player.leaveEndScreen();
    assertEquals(-22, RaceGame.menuState);
    assertTrue(Player.shows("输入你的名字"));
    // The name field starts filled, and 删除 empties it. With an empty name, 完成 leaves the game on
    // name entry and saves nothing.
    Player.tap(120, 133);   // 删除: the name is empty now
    Player.tap(120, 156);   // 完成 is refused for an empty name
    Player.settle();
    assertEquals(-22, RaceGame.menuState);
    assertEquals(0, HighScore.keysFor(2, RaceGame.trackId).length);
    Player.tap(111, 193);   // keypad 2: a
    // Keys 50 and 51 are '2' and '3'. Pressing '3' twice within a second replaces d with e, so the
    // name is "ae".
    Player.press(51);       // d
    Player.press(51);       // e, the same key within a second
    Player.tap(120, 156);   // 完成
    Player.settle();
    assertEquals(-10, RaceGame.menuState);
    assertTrue(Player.screenText(), Player.shows("1.ae") && Player.shows(RaceGame.formatTimeString(time, ":")));
    Player.select();        // 完成
    Player.settle();
    assertEquals(-23, RaceGame.menuState);
    // The training result menu has no 挑战这次记录, unlike the time attack one in ReplayJobsTest.
    assertTrue(Player.shows("再试一次") && Player.shows("改变地图") && !Player.shows("挑战这次记录"));
  }

  @Test
  public void d_job6Retry() throws Exception
  {
    Image rival = RaceGame.carImages[1];
    Player.tap(120, 107);   // 再试一次
    Player.waitFor("a new race", 20, () -> canvas.screenState == 1 && RaceGame.karts != null);
    assertEquals(4, RaceGame.karts.length);
    // A retry reuses the rival's car image but builds new karts.
    assertSame(rival, RaceGame.carImages[1]);
    assertNotSame(karts[0], RaceGame.karts[0]);
  }

  @Test
  public void e_job11PauseAndResume() throws Exception
  {
    Player.waitForRaceStart();
    Player.select();        // 暂停
    assertTrue(canvas.paused);
    assertEquals("继续", canvas.selectCommand.getLabel());
    // While paused, the frame counter must not move.
    int frame = RaceGame.frameCount;
    Thread.sleep(500);
    assertEquals(frame, RaceGame.frameCount);
    Player.select();        // 继续
    assertFalse(canvas.paused);
    assertEquals("暂停", canvas.selectCommand.getLabel());
    Thread.sleep(500);
    assertTrue(RaceGame.frameCount > frame);
  }

  @Test
  public void f_job12PauseWhenHidden() throws Exception
  {
    canvas.hideNotify();
    // Both hideNotify and pauseApp are called, as a phone would when the game is hidden.
    RaceGame.midlet.pauseApp();
    assertTrue(canvas.paused);
    assertEquals("返回", canvas.exitCommand.getLabel());
    assertEquals("继续", canvas.selectCommand.getLabel());
    canvas.showNotify();
    Player.select();        // 继续
    assertFalse(canvas.paused);
  }

  @Test
  public void g_job11Quit() throws Exception
  {
    Player.back();          // 返回
    Player.settle();
    assertEquals(-1, RaceGame.menuState);
    // The one record is the one saved in c_; the quit race adds none.
    assertEquals(1, HighScore.keysFor(2, RaceGame.trackId).length);   // a quit race keeps no record
  }

  @Test
  public void h_job9HighScores() throws Exception
  {
    Player.tap(120, 120);   // 高分
    Player.tap(120, 94);    // the first track
    assertTrue(Player.screenText(), Player.shows("飞越巴比伦") && Player.shows("1.ae"));
    Player.tap(120, 218);   // 挑战赛
    Player.settle();
    // Here y 218 is 挑战赛 and y 197 is 训练. Records are listed per mode.
    assertTrue(Player.screenText(), Player.shows("目前没有成绩") && !Player.shows("1.ae"));
    Player.tap(120, 197);   // 训练
    Player.settle();
    assertTrue(Player.screenText(), Player.shows("1.ae"));
  }
}
