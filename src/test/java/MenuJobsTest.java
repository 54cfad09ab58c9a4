/*
 * Starts the game once and steps through its title menu in a fixed order of tests, sorted by name,
 * each ending back at the title menu (menuState -1) so the next test can start from it. Taps hit
 * menu items at fixed screen points, and settle waits for the menu's sprites to stop moving before
 * state is read or more input is sent. The last test ends the MIDlet, so it has to run after all
 * the others.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 9, 10 and 13: the start, the empty high score tables, help, credits and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest
{
  @BeforeClass
  public static void startGame() throws Exception
  {
    Player.start();
  }

  @Test
  public void a_job1Start() throws Exception
  {
    // By the time the title menu is up, the splash sequence has stopped at step 3.
    assertEquals(3, GameCanvas.splashStep);
    assertTrue(Player.shows("开始") && Player.shows("高分") && Player.shows("帮助") && Player.shows("关于"));
    assertEquals("退出", Player.canvas.exitCommand.getLabel());
  }

  @Test
  public void b_job9NoHighScores() throws Exception
  {
    Player.tap(120, 120);   // 高分
    assertTrue(Player.shows("飞越巴比伦") && Player.shows("急速野外") && Player.shows("环绕海洋") && Player.shows("碰撞迷宫"));
    Player.tap(120, 146);   // the third track
    Player.settle();
    assertTrue(Player.shows("环绕海洋") && Player.shows("目前没有成绩"));
    Player.tap(120, 218);   // 挑战赛
    Player.settle();
    assertTrue(Player.shows("环绕海洋") && Player.shows("目前没有成绩"));
    // The first back leaves the score table for the track list, and the second returns to the
    // title menu.
    Player.back();
    Player.back();
    Player.settle();
    assertEquals(-1, RaceGame.menuState);
  }

  @Test
  public void c_job10Help() throws Exception
  {
    Player.tap(120, 145);   // 帮助
    String[] titles = {"控制", "如何操作", "如何操作", "客服"};
    for (int page = 0; page < 4; page++)
    {
      Player.settle();
      assertTrue(Player.screenText(), Player.shows(titles[page]));
      // The select command reads 下页 on pages 0 to 2 and a single space on the last page, so at
      // page 3 the label is " ".
      assertEquals(page < 3 ? "下页" : " ", Player.canvas.selectCommand.getLabel());
      Player.select();      // 下页
    }
        Player.back();          // 返回
    Player.settle();
    assertEquals(-1, RaceGame.menuState);
  }

  @Test
  public void d_job10Credits() throws Exception
  {
    Player.tap(120, 170);   // 关于
    assertTrue(Player.screenText(), Player.shows("Ann Sample"));
    Player.select();        // 下页
    Player.settle();
    assertTrue(Player.screenText(), Player.shows("Eve Sample") && !Player.shows("Ann Sample"));
    Player.back();          // 返回
    Player.settle();
    assertEquals(-1, RaceGame.menuState);
  }

  @Test
  public void e_job13Exit() throws Exception
  {
    Player.back();          // 退出
    // The MIDlet ends on another thread, so the test polls, for up to ten seconds, for screen
    // state 2 before checking that the game no longer runs.
    Player.waitFor("the MIDlet to end", 10, () -> Player.canvas.screenState == 2);
    assertFalse(RaceGame.midlet.running);
  }
}
