import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 4, 6 and 5, played in turn: a time attack whose run is recorded, the change of map from
 * its result menu, and a race against the recorded run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReplayJobsTest
{
  /** Where a kart stood after each frame of the race clock. */
  static Map<Integer, Long> recorded = new HashMap<Integer, Long>();
  static int recordedTime;

  @BeforeClass
  public static void startGame() throws Exception
  {
    Player.start();
  }

  static Runnable track(final int kart, final Map<Integer, Long> path)
  {
    return new Runnable()
    {
      public void run()
      {
        Kart k = RaceGame.karts[kart];
        // x goes in the high 32 bits and y in the low 32 bits. The mask stops a negative y from
        // filling the x half: y -1 becomes 0xFFFFFFFF. Several looks within one frame write the
        // same key, so the last one is kept.
        path.put(RaceGame.raceTime, ((long) k.worldX << 32) | (k.worldY & 0xFFFFFFFFL));
      }
    };
  }

  @Test
  public void a_job4TimeAttack() throws Exception
  {
    Player.tap(120, 95);    // 开始
    Player.tap(120, 136);   // 挑战赛: no records yet, so straight to the tracks
    assertEquals(-16, RaceGame.menuState);
    Player.tap(120, 120);   // the track
    Player.tap(120, 169);   // 开始 in car select
    Player.waitForRaceStart();
    assertEquals(1, RaceGame.karts.length);
    Player.drive(track(0, recorded));
    recordedTime = RaceGame.raceTime;
    Player.leaveEndScreen();
    Player.tap(120, 156);   // 完成 under the name the phone keeps
    Player.settle();
    HighScore[] best = HighScore.listSorted(3, RaceGame.trackId);
    assertEquals(1, best.length);
    assertEquals(recordedTime, best[0].score);
    // A time attack record keeps its run as replay data.
    assertTrue(best[0].data.length > 0);
  }

  @Test
  public void b_job6ChangeMap() throws Exception
  {
    Player.select();        // 完成
    Player.settle();
    assertTrue(Player.shows("再试一次") && Player.shows("挑战这次记录"));
    Player.tap(120, 127);   // 改变地图
    Player.settle();
    assertEquals(-16, RaceGame.menuState);
    assertEquals(4, RaceGame.gameMode);
  }

  @Test
  public void c_job5ChallengeRecordedRun() throws Exception
  {
    Player.back();          // from the tracks to the time attack menu
    Player.settle();
    assertTrue(Player.shows("新建比赛") && Player.shows("挑战比赛记录"));
    Player.tap(117, 132);   // 挑战比赛记录
    Player.tap(120, 120);   // the track with records
    assertEquals(-21, RaceGame.menuState);
    Player.tap(120, 120);   // the record
    Player.tap(120, 169);   // 开始 in car select
    Player.waitForRaceStart();
    // The karts are the player's kart and the recorded run.
    assertEquals(2, RaceGame.karts.length);
    Map<Integer, Long> ghost = new HashMap<Integer, Long>();
    Player.drive(track(1, ghost));
    int compared = 0;
    // Up to the first finish: after it the clock stops while the karts roll on.
    for (int t = 0; t < Math.min(recordedTime, RaceGame.raceTime); t++)
    {
      if (recorded.containsKey(t) && ghost.containsKey(t))
      {
        // The recorded run, driven as kart 1, must stand exactly where kart 0 stood on every frame
        // seen in both races.
        assertEquals("frame " + t, recorded.get(t), ghost.get(t));
        compared++;
      }
    }
    // drive looks every 20 ms, so some frames are never seen. More than half must still match.
    assertTrue(compared > recordedTime / 2);
    assertEquals(5, RaceGame.gameMode);
    assertTrue(RaceGame.showingEnd);
  }
}
