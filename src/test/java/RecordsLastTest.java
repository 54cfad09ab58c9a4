import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7, 14 and 8 on a file record store: a car style is painted and raced, the game is started
 * again in another JVM to find the style and the record, and the style is deleted.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsLastTest
{
  static File home;

  @BeforeClass
  public static void startGame() throws Exception
  {
    // The file record store is found through user.home. A fresh directory per run means it starts
    // empty, and the child JVM in b_ is given the same directory.
    home = new File(System.getProperty("java.io.tmpdir"), "superbuggies-" + System.nanoTime());
    System.setProperty("user.home", home.getPath());
    Player.start("file");
  }

  @Test
  public void a_job7CreateCarStyle() throws Exception
  {
    Player.tap(120, 95);    // 开始
    Player.tap(120, 110);   // 训练
    Player.tap(120, 120);   // the track
    Player.tap(120, 190);   // 创建车型
    assertEquals(-18, RaceGame.menuState);
    Player.tap(120, 107);   // the colour row, for the body
    Player.tap(228, 125);
    Player.tap(228, 125);   // body: palette 2
    Player.tap(120, 55);    // the part row
    Player.tap(228, 85);    // stripe A
    Player.tap(120, 107);
    Player.tap(15, 125);    // stripe A: palette 0
    Player.settle();
    // Row 1 shows the body colour and row 4 shows stripe A's.
    assertEquals(0xF0E020, Player.pixel(RaceGame.carImages[0], 1));
    assertEquals(0xE02020, Player.pixel(RaceGame.carImages[0], 4));
    Player.tap(120, 167);   // 保存
    assertEquals(-19, RaceGame.menuState);
    Player.tap(120, 133);   // 保存 is refused for an empty name
    Player.settle();
    assertEquals(-19, RaceGame.menuState);
    assertEquals(0, RaceGame.matchingStoreIds("style").length);
    // Key '6' gives m on its first press, and '3' pressed twice gives d, then e, making the name
    // "me".
    Player.press(54);       // m
    Player.press(51);       // d
    Player.press(51);       // e
    Player.tap(120, 133);   // 保存
    Player.settle();
    assertEquals(-17, RaceGame.menuState);
    assertTrue(Player.screenText(), Player.shows("me"));
    assertEquals(1, RaceGame.matchingStoreIds("style").length);
    Player.tap(120, 169);   // 开始: race with it
    Player.waitForRaceStart();
    // The player's kart uses the new style.
    assertEquals(0xF0E020, Player.pixel(RaceGame.carImages[RaceGame.karts[0].imageIndex], 1));
    Player.drive();
    Player.leaveEndScreen();
    Player.tap(120, 133);   // 删除
    // After 删除 empties the name, this entry is "a", which the child JVM must find in the table.
    Player.press(50);       // a
    Player.tap(120, 156);   // 完成
    Player.select();        // 完成
    Player.settle();
    assertEquals(-23, RaceGame.menuState);
  }

  /** Started in another JVM: the game on the same file record store, read as a player sees it. */
  public static void main(String[] args) throws Exception
  {
    Player.start("file");
    Player.tap(120, 95);    // 开始
    Player.tap(120, 110);   // 训练
    Player.tap(120, 120);   // the track
    // The list stops at the style whose item 1 value is -1.
    Player.tap(228, 120);   // the list's other end is one step back: walk to the last style
    Player.settle();
    while (RaceGame.findItemById(1).value != -1)
    {
      Player.tap(228, 120);
      Player.settle();
    }
    System.out.println("CAR " + Player.screenText());
    Player.back();
    Player.back();
    Player.back();
    Player.tap(120, 120);   // 高分
    Player.tap(120, 94);    // the first track
    Player.settle();
    System.out.println("TABLE " + Player.screenText());
    // b_ checks for exit status 0. Exiting also ends the emulator's threads.
    System.exit(0);
  }

  @Test
  public void b_job14RecordsLast() throws Exception
  {
    // The child gets the same class path and user.home, so it opens the store this JVM wrote.
    Process again = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "RecordsLastTest")
        .redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(again.getInputStream(), "UTF-8"));
    String car = null;
    String table = null;
    // The child's output is read to its end before waitFor, so the child cannot block on a full
    // pipe.
    for (String line = out.readLine(); line != null; line = out.readLine())
    {
      if (line.startsWith("CAR ")) {
        car = line;
      } else if (line.startsWith("TABLE ")) {
        table = line;
      }
    }
    assertEquals(0, again.waitFor());
    assertTrue(car, ("|" + car.substring(4)).indexOf("|me|") >= 0);
    assertTrue(table, table.indexOf("|1.a|") > 0);
  }

  @Test
  public void c_job8DeleteCarStyle() throws Exception
  {
    // a_ left the game on the result menu, where 改变地图 is at y 132.
    Player.tap(120, 132);   // 改变地图
    Player.tap(120, 120);   // the track
    Player.settle();
    assertTrue(Player.shows("me"));
    Player.tap(120, 211);   // 删除车型
    Player.settle();
    assertEquals(0, RaceGame.matchingStoreIds("style").length);
    // Only the 10 built-in styles remain, and they cannot be deleted.
    assertEquals(10, CarStyle.getStyles().length);
    assertTrue(Player.screenText(), Player.shows("涂豆"));
    Player.tap(120, 211);   // 删除车型 on a built-in style is refused
    Player.settle();
    assertEquals(10, CarStyle.getStyles().length);
    assertTrue(Player.shows("涂豆"));
  }
}
