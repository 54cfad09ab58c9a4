/*
 * Checks the rules the menu and race tests depend on, against the running game: angles, square
 * roots, run-coded key recording, time formatting, saved records, tile wipes, car palettes and
 * name entry. Any step that changes state the game's loop also reads is done while holding the
 * canvas lock, the same lock Player.holds takes, so no update runs in between. The tests share one
 * memory record store and do not run in a fixed order. That is why each saves under its own mode
 * and level pair, and why loadAll is checked with >=.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, in the game as it runs (its record store is the memory one). */
public class RulesTest
{
  @BeforeClass
  public static void startGame() throws Exception
  {
    Player.start();
  }

  @Test
  public void angleOfOnTheAxesAndBetween()
  {
    assertEquals(0, Kart.angleOf(5, 0));
    assertEquals(8, Kart.angleOf(0, -5));    // screen y grows downward: up is 8
    assertEquals(16, Kart.angleOf(-5, 0));
    assertEquals(24, Kart.angleOf(0, 5));
    assertEquals(4, Kart.angleOf(5, -5));
    assertEquals(12, Kart.angleOf(-5, -5));
    assertEquals(20, Kart.angleOf(-5, 5));
    assertEquals(28, Kart.angleOf(5, 5));
    assertEquals(0, Kart.angleOf(100, -1));
    assertEquals(8, Kart.angleOf(1, -100));
    // Angles come in 32 steps of 11.25 degrees. For (100, -42), atan(0.42) is about 22.8 degrees,
    // which is about 2.03 steps and so gives 2. For (100, -1), the angle rounds down to 0.
    assertEquals(2, Kart.angleOf(100, -42));
  }

  @Test
  public void isqrtIsTheFloorOfTheSquareRoot()
  {
    for (int n = 0; n < 1000000; n++)
    {
      // Asserting only on a mismatch avoids building a million messages, while the message still
      // names the first n that fails.
      if (RaceGame.isqrt(n) != (int) Math.sqrt(n)) {
        assertEquals("isqrt(" + n + ")", (int) Math.sqrt(n), RaceGame.isqrt(n));
      }
    }
  }

  @Test
  public void bitWriterAndReaderGiveBackTheKeyMasks()
  {
    int[][] runs = {{0, 40}, {1, 3}, {3, 1}, {2, 31}, {2, 5}, {0, 1}, {4, 70}, {1, 2}};
    // The first argument is the capacity in bytes and the second is the bits per mask. With 3
    // bits, the 8 added below is cut off, so each run reads back as its low three bits.
    RaceGame.initBitWriter(500, 3);
    for (int r = 0; r < runs.length; r++) {
      for (int i = 0; i < runs[r][1]; i++) {
        RaceGame.writeBit((byte) (runs[r][0] | 8));   // bits above the third are not kept
      }
    }
    // The final run (1, two times) is held until a different mask arrives, so without this call
    // the reader would miss it.
    RaceGame.writeBit((byte) 5);   // a change stores the run before it
    RaceGame.initBitReader(RaceGame.copyWrittenBytes(), 3);
    for (int r = 0; r < runs.length; r++) {
      for (int i = 0; i < runs[r][1]; i++) {
        assertEquals(runs[r][0], RaceGame.readBit());
      }
    }
    assertEquals(0, RaceGame.readBit());    // past the recording nothing is pressed
    // Nine alternating masks make nine runs, which is more than two bytes can hold.
    RaceGame.initBitWriter(2, 3);
    for (int i = 0; i < 9; i++) {
      RaceGame.writeBit((byte) (i & 1));
    }
    assertEquals(2, RaceGame.copyWrittenBytes().length);   // what passes the capacity is dropped
    RaceGame.closeBitWriter();
    RaceGame.closeBitReader();
  }

  @Test
  public void formatTimeStringShowsFramesAsMinutesSecondsHundredths()
  {
    assertEquals("0:00:00", RaceGame.formatTimeString(0, ":"));
    // 981 frames at 15 a second is 65 seconds and 6 frames. That gives 1 minute 05, and 6/15 of a
    // second is 40 hundredths.
    assertEquals("1:05:40", RaceGame.formatTimeString(981, ":"));   // 15 frames a second
    assertEquals("0 : 01 : 00", RaceGame.formatTimeString(15, " : "));
    assertEquals("10:00:00", RaceGame.formatTimeString(9000, ":"));
  }

  /**
   * Saves a record whose track index equals its level, with the replay data kept. save assigns
   * hi.slot, and the caller reads it back afterwards.
   */
  static HighScore record(int mode, int level, int score, byte[] data)
  {
    HighScore hi = new HighScore();
    hi.kind = 1;
    hi.mode = mode;
    hi.level = level;
    hi.trackIndex = level;
    hi.name = "n" + score;
    hi.startSlot = 1;
    hi.score = score;
    hi.time = 77;
    hi.userId = 5;
    hi.style = CarStyle.getStyle(2);
    hi.data = data;
    hi.save(true);
    return hi;
  }

  @Test
  public void highScoreIsReadBackAsWritten()
  {
    HighScore hi = record(2, 3, 1234, new byte[] {1, 2, 3});
    HighScore back = HighScore.load(2, 3, hi.slot);
    assertEquals("n1234", back.name);
    assertEquals(1234, back.score);
    assertEquals(3, back.level);
    assertEquals(3, back.trackIndex);
    assertEquals(1, back.startSlot);
    assertEquals(77, back.time);
    assertEquals(5, back.userId);
    assertArrayEquals(hi.style.paletteIndices, back.style.paletteIndices);
    assertArrayEquals(new byte[] {1, 2, 3}, back.data);
    // Saving again without data leaves the record stored with no replay attached.
    hi.save(false);
    assertNull(HighScore.load(2, 3, hi.slot).data);
  }

  @Test
  public void rankCountsTheFasterRecords()
  {
    HighScore slow = record(2, 4, 300, null);
    HighScore fast = record(2, 4, 100, null);
    HighScore mid = record(2, 4, 200, null);
    // The rank is zero-based and counts the strictly faster records on the same mode and level.
    // The 300 record has two faster ones, 100 and 200.
    assertEquals(2, slow.rank());
    assertEquals(0, fast.rank());
    assertEquals(1, mid.rank());
    assertEquals(1, record(2, 4, 200, null).rank());   // a tie does not rank lower
  }

  @Test
  public void pruneLevelKeepsFiveWithReplayDataOnTheBest()
  {
    int[] scores = {70, 10, 60, 20, 50, 30, 40};
    for (int i = 0; i < scores.length; i++) {
      record(3, 2, scores[i], new byte[] {(byte) i});
    }
    // Of the seven scores, 10 to 50 remain, and only the fastest of them keeps its replay bytes.
    HighScore.pruneLevel(3, 2);
    HighScore[] kept = HighScore.listSorted(3, 2);
    assertEquals(5, kept.length);
    for (int i = 0; i < 5; i++)
    {
      assertEquals(10 * (i + 1), kept[i].score);
      assertEquals(i == 0, kept[i].data != null);
    }
  }

  @Test
  public void loadAllListsMoreReplaysThanThereAreTracks()
  {
    int[] levels = {1, 1, 1, 3, 4};
    for (int i = 0; i < levels.length; i++) {
      record(3, levels[i], 900 + i, new byte[] {1});
    }
    assertTrue(HighScore.loadAll().length >= levels.length);
  }

  @Test
  public void wipeMirrorsTheTileAndGivesBackTheClip()
  {
    int[] atlas = new int[32 * 16];
    for (int i = 0; i < atlas.length; i++) {
      atlas[i] = (i % 32) << 16 | i / 32;   // red: the atlas column, blue: the row
    }
    Image source = Image.createRGBImage(atlas, 32, 16, false);
    Image tile = Image.createImage(16, 16);
    Graphics g = tile.getGraphics();
    int[] rgb = new int[1];
    // The -16 offset puts atlas columns 16 to 31 on the tile, and mode 1 mirrors them. Tile x 3
    // shows column 31 - 3 = 28, and row 5 stays 5.
    new WipeDrawer(g).drawWipe(source, -16, 0, 0, 1);   // the atlas's second tile, left to right
    tile.getRGB(rgb, 0, 1, 3, 5, 1, 1);
    assertEquals(28 << 16 | 5, rgb[0] & 0xFFFFFF);
    // Mode 2 keeps the columns (16 + 3 = 19) and flips the rows: tile y 5 shows row 15 - 5 = 10.
    new WipeDrawer(g).drawWipe(source, -16, 0, 0, 2);   // top to bottom
    tile.getRGB(rgb, 0, 1, 3, 5, 1, 1);
    assertEquals(19 << 16 | 10, rgb[0] & 0xFFFFFF);
    g.setColor(0x00FF00);
    g.fillRect(0, 0, 16, 16);
    tile.getRGB(rgb, 0, 1, 3, 5, 1, 1);
    assertEquals(0x00FF00, rgb[0] & 0xFFFFFF);   // drawing after a wipe reaches the whole tile
  }

  static int colour(int palette)
  {
    // The first three bytes of a palette resource, read as one 24-bit value, are the colour that
    // is compared.
    InputStream in = RaceGame.openResource("/palettes/" + palette + ".pal");
    return RaceGame.readInt(in, 3);
  }

  @Test
  public void applyPaletteWritesEachPartWithACrcThatDecodes() throws Exception
  {
    byte[] parts = {8, 7, 6, 5, 4, 3, 2};
    // The palette is written into RaceGame.trackTiles, which the game also uses, so it is patched
    // and read back under the lock.
    synchronized (Player.canvas)
    {
      CarStyle.loadImageData();
      CarStyle.initCrcTable();
      assertTrue(CarStyle.applyPalette(RaceGame.trackTiles, new CarStyle("t", parts, (byte) 0, false)));
      byte[] png = RaceGame.trackTiles;
      CRC32 crc = new CRC32();
      // The checksum covers the 100 bytes from 0x25 and is stored big-endian right after them:
      // 0x25 + 100 = 0x89.
      crc.update(png, 0x25, 100);
      assertEquals(crc.getValue(), ((png[0x89] & 0xFFL) << 24) | ((png[0x8A] & 0xFF) << 16)
          | ((png[0x8B] & 0xFF) << 8) | (png[0x8C] & 0xFF));
      Image car = CarStyle.loadImage();
      int[] rgb = new int[1];
      for (int k = 0; k < 7; k++)
      {
        // Part k is written into the palette entry k + 1, 3 bytes each, counted from offset 41.
        // For part 0 that is bytes 44 to 46.
        int at = 41 + 3 * (k + 1);
        assertEquals(colour(parts[k]), ((png[at] & 0xFF) << 16) | ((png[at + 1] & 0xFF) << 8) | (png[at + 2] & 0xFF));
        car.getRGB(rgb, 0, 1, 50, 3 * k, 1, 1);   // the part's band in the second frame
        assertEquals(colour(parts[k]), rgb[0] & 0xFFFFFF);
      }
    }
  }

  @Test
  public void multiTapCyclesWithinASecondAndKeepsEightCharacters()
  {
    synchronized (Player.canvas)
    {
      RaceGame.resetTextInput();
      for (int i = 0; i < 4; i++) {
        RaceGame.appendCharacter(50, "abc");
      }
      assertEquals("a", RaceGame.inputText);       // a, b, c and round to a
      RaceGame.appendCharacter(51, "def");
      assertEquals("ad", RaceGame.inputText);
      // Moving the last key time back 1.5 seconds makes the next press of the same key add a
      // letter instead of cycling.
      RaceGame.lastKeyTime -= 1500;
      RaceGame.appendCharacter(51, "def");
      assertEquals("add", RaceGame.inputText);     // after a second the same key adds a letter
      for (int i = 0; i < 8; i++) {
        RaceGame.appendCharacter(52 + (i & 1), i % 2 == 0 ? "ghi" : "jkl");
      }
      // "add" grows to eight letters with g, j, g, j, g. After that, each new letter replaces the
      // last one, so the final j remains.
      assertEquals("addgjgjj", RaceGame.inputText);   // the eighth letter is replaced
      // Clearing the input again keeps this test's text out of the name entry used by other tests.
      RaceGame.resetTextInput();
    }
  }
}
