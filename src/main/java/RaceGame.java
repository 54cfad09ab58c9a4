/*
 * Runs a top-down kart racing game and its menus from static state shared with the canvas, the
 * midlet and the Kart, Sprite, CarStyle and HighScore classes. loadAssets builds the 256 tile
 * images once. startRace loads a track into the 64x64 trackTiles map, places the karts and starts
 * a tile reveal; then updateRace advances one tick and paintRace draws the map window, the karts
 * and a HUD that redraws only the digits that changed. At the finish, finishRace turns the run
 * into a HighScore and, in modes 4 and 5, attaches the key log from the run-length writer, and the
 * closing wipe hands control back to the menus. Menus are Sprite items in the sprites array:
 * handleKeyEvent routes keys through handleSoftKey and handleListAction by menuState, while
 * tickMenus and paintMenus, both synchronized on the class, animate and draw them.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class RaceGame {
    /**
     * Camera position in world pixels. updateRace moves it a fifth of the way toward the point
     * ahead of the player each tick, and paintRace uses its upper bits to pick the first map tile
     * and its low four bits as the sub-tile scroll.
     */
    public static int camX = 0;
    public static int camY = 0;
    /**
     * Kart indices in painting order. updateRace bubble-sorts them by worldY, so a kart further
     * down the map is painted after, and therefore over, a kart above it.
     */
    public static byte[] drawOrder;
    /**
     * One image per tile byte value 0-255, indexed by trackTiles entries. updateRace replaces
     * several entries every tick to animate tiles, and entry 255 is the solid fill shown while the
     * start reveal hides cells.
     */
    public static Image[] tileImages;
    /**
     * Frames cut from the anims sheet, followed by three entries holding the load-time images of
     * tiles 147, 163 and 179; setAnimTile and isBlocked address those three by counting back from
     * the end of the array.
     */
    public static Image[] animFrames;
    /**
     * The 64x64 track map, one tile byte per cell in row-major order, so cell (col, row) sits at
     * row * 64 + col. The same array is also passed to CarStyle.applyPalette and written by
     * loadThumbnails.
     */
    public static byte[] trackTiles;
    public static Image[] carImages;
    public static Image shadowImage;
    public static Image digitsImage;
    public static Image hudImage;
    public static Image pointerKeysImage;
    public static Image miniMap;
    public static Image mapDots;
    public static Image explosionImage;
    /**
     * All karts of the current race. Index 0 is always the player and rivals follow; finishRace
     * sets the array to null.
     */
    public static Kart[] karts;
    public static int obstacleCount;
    /**
     * Five ints per obstacle as loadTrack stores them: a type byte, then corners x1, y1 and x2,
     * y2, where the second corner is stored as the first corner plus the size read from the file.
     */
    public static int[] obstacles;
    public static int checkpointCount;
    public static int trackLength;
    /**
     * Holds two different tables over time. During loadAssets it holds 256 sheet words for
     * building tile images; after loadTrack it holds waypoint triples of x, y and cumulative path
     * length from the start.
     */
    public static short[] trackData;
    public static int startSlot;
    /**
     * Four start slots as x, y pairs in world pixels. A slot in use has its x negated, and
     * startRace makes them all positive again when a race restarts without reloading the track.
     */
    public static int[] startPositions;
    /**
     * Heading read from the track file and given to every kart by place().
     */
    public static int startHeading;
    /**
     * Tick counter shared by the race and the menus. The countdown, the rival that thinks this
     * tick and all tile animation phases are derived from it.
     */
    public static int frameCount;
    /**
     * Race ticks since the countdown ended. toHundredths treats 15 ticks as one second.
     */
    public static int raceTime;
    /**
     * Result of HighScore.rank for the finished run. 0 shows the new-record line, values below 5
     * open the name editor, and it is -1 from startRace until a finished race sets it.
     */
    public static int placing;
    /**
     * True while either the tile reveal (startAnimState 1) or the closing wipe (startAnimState 2)
     * runs. startAnimIndex counts revealed tiles or wipe steps.
     */
    public static boolean startAnim;
    public static int startAnimState;
    public static int startAnimIndex;
    /**
     * Original tiles of the 16x10 visible window hidden by beginTileReveal, and the shuffled order
     * in which animateStart puts them back.
     */
    public static byte[] wipeTiles;
    public static byte[] wipeOrder;
    /**
     * Game mode. The code treats 2 as a race against three rivals, 5 as a race against one
     * BOT_HUMAN rival built from selectedRecord, and both 4 and 5 as modes whose key input is
     * logged.
     */
    public static int gameMode;
    /**
     * Mode last chosen in a menu. The result menu's change-map entry copies it back into gameMode.
     */
    public static int selectedMode;
    /**
     * Index of the track shown on the track selection screen, kept between visits.
     */
    public static int listIndex = 0;
    public static int trackId;
    public static int selectedCar = 0;
    public static int challengeIndex = 0;
    /**
     * Record picked on the record detail screen. Mode 5 takes its track, start slot and car style.
     */
    public static HighScore selectedRecord;
    /**
     * Record built by finishRace for the run just completed; the result menu and name editor read
     * it.
     */
    public static HighScore currentRecord;
    /**
     * Wall-clock seconds from nowSeconds at the first tick after the countdown; 0 until then.
     */
    public static int startTime;
    public static boolean countdownDone;
    /**
     * Set when the player's kart reports finished. From then on raceTime stops, no more keys are
     * logged, and paintRace runs the finish fade.
     */
    public static boolean raceOver;
    /**
     * True from finishRace until the menus take over; paintRace then shows the result text and any
     * key starts the closing wipe.
     */
    public static boolean showingEnd;
    /**
     * Set by handleKey on the back key and acted on by the next updateRace tick that spends a
     * turn.
     */
    public static boolean quitPending;
    /**
     * Race time at the previous updateBestTime call and the shortest interval between calls so
     * far; 0 means no interval yet.
     */
    public static int prevRaceTime;
    public static int bestTime;
    public static boolean hasRivals;
    /**
     * False until paintRace has drawn the static HUD for this race.
     */
    public static boolean hudPainted;
    /**
     * Fourteen HUD digits: 0-5 race time, 6 rank, 7 lap, 8-13 best time. paintRace redraws a digit
     * only where hudCurrent differs from hudPrevious.
     */
    public static byte[] hudPrevious;
    public static byte[] hudCurrent;
    /**
     * Number of rivals ahead of the player, so 0 means leading; the HUD shows it plus one.
     */
    public static byte playerRank;
    /**
     * Consecutive frames in which the computed rank differed from playerRank.
     */
    public static int rankChangeCounter;
    /**
     * Screen positions of each kart's minimap dot in the previous frame, kept so the dot can be
     * erased before it is redrawn.
     */
    public static int[] prevX;
    public static int[] prevY;
    /**
     * Scale of the finish graphic, 256 meaning native size. It starts at 1024, paintRace eases it
     * toward 256 or -100, and updateRace calls finishRace once it is below zero.
     */
    public static int fadeAmount;
    public static int countdownStep;
    /**
     * Frames left to show the wrong-direction notice; paintRace counts it down by one per paint.
     */
    public static int wrongDirTimer;
    /**
     * Training flag. In mode 2 it stops rivals from getting random styles, and finishRace clears
     * it.
     */
    public static boolean trainingMode;
    public static WipeDrawer wipe;
    public static TextField textField = null;
    /**
     * Offsets that run a 0, 1, 2, 1 ping-pong through three consecutive animation frames.
     */
    public static final int[] animOffsets = {0, 1, 2, 1};
    /**
     * Slots for menu items, allocated with 30 entries by initFonts. A null slot is free for
     * addItem.
     */
    public static Sprite[] sprites;
    /**
     * activeSprites counts items added and not yet released, and removingSprites is decremented by
     * removeItem. Menu input waits while either is nonzero, and tickMenus holds a pending action
     * while removingSprites is.
     */
    public static int activeSprites = 0;
    public static int removingSprites = 0;
    public static boolean spritesDirty = false;
    public static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font fontBold;
    public static Font fontText;
    public static Font fontTiny;
    public static Font fontMenu;
    public static Font fontLarge;
    /**
     * menuIndex of the highlighted menu entry; scrollSelection wraps it between the lowest and
     * highest index.
     */
    public static int menuCursor = 0;
    /**
     * Menu item whose value handleKeyEvent passes to handleSoftKey when a select key is pressed.
     */
    public static Sprite selectedItem;
    /**
     * Text sprite that shows inputText. While it is set, number keys type characters instead of
     * moving through the menu.
     */
    public static Sprite inputSprite;
    /**
     * Id of the current screen, a negative code that usually equals the action code that opens it.
     * Screens read the previous value before overwriting it to choose the cursor or back target.
     */
    public static int menuState = -1;
    /**
     * Action handleKeyEvent sends to handleSoftKey on the back key; 0 disables back.
     */
    public static int backAction;
    /**
     * Screen-specific value: a page number, a track id, the screen that opened a list, or 1234
     * while waiting for a key to bind.
     */
    public static int menuParam;
    /**
     * Key-binding row, 1 to 3, that the next key press will be bound to.
     */
    public static int pendingKey;
    /**
     * Car style shown or being edited on the car selection and paint screens.
     */
    public static CarStyle editingStyle;
    /**
     * Deferred action: -12 starts a race and -7 shuts down. tickMenus runs it only once sprites
     * are gone and the screen has faded to black.
     */
    public static int pendingAction = 0;
    public static int rankBase = 0;
    /**
     * Labels and action codes for the next list buildList creates; entry i gets menuActions[i] as
     * its value.
     */
    public static String[] menuLabels;
    public static int[] menuActions;
    /**
     * Multi-tap state: lastKey and lastKeyTime detect a repeat press within one second, keyCycle
     * is the letter position in that key's group, and keyCommitted is false while the last letter
     * can still change.
     */
    public static String inputText;
    public static int lastKey;
    public static long lastKeyTime;
    public static int keyCycle;
    public static boolean keyCommitted;
    /**
     * 1 enters letters through the multi-tap table, 2 enters digits.
     */
    public static int inputMode;
    /**
     * Menu background colour and checker colour, faded toward their targets by updateFade.
     */
    public static int bgColor = 0;
    public static int bgColorTarget = 0;
    public static Random random = new Random();
    /**
     * Zero followed by powers of 100; isqrt walks up and down this table to build the root one
     * decimal digit at a time.
     */
    public static final int[] squareSteps = {0, 1, 100, 10000, 1000000};
    /**
     * Direction vectors returned by tileDirection as x, y pairs, where 16 is one tile and 8 half a
     * tile.
     */
    public static final byte[] dirRightDown = {16, 16};
    public static final byte[] dirLeftUp = {-16, -16};
    public static final byte[] dirRightUp = {16, -16};
    public static final byte[] dirLeftDown = {-16, 16};
    public static final byte[] dirRightHalfUp = {16, -8};
    public static final byte[] dirLeftHalfUp = {-16, -8};
    public static final byte[] dirHalfLeftUp = {-8, -16};
    public static final byte[] dirHalfRightDown = {8, 16};
    public static final byte[] dirHalfLeftDown = {-8, 16};
    public static final byte[] dirHalfRightUp = {8, -16};
    public static final byte[] dirLeftHalfDown = {-16, 8};
    public static final byte[] dirRightHalfDown = {16, 8};
    public static final byte[] dirUp = {0, -16};
    public static final byte[] dirDown = {0, 16};
    public static final byte[] dirRight = {16, 0};
    public static final byte[] dirLeft = {-16, 0};
    public static final byte[] dirNone = {0, 0};
    /**
     * Bit reader state: source bytes, how far the run count is shifted, the run count left for the
     * current value, and masks for the count and value fields.
     */
    public static byte[] bitSource;
    public static int bitShift;
    public static int bitsLeft;
    public static int bitPos;
    public static int bitLength;
    public static byte bitCurrent;
    public static byte bitMask;
    public static byte bitInvMask;
    /**
     * Run-length writer state: output buffer and capacity, value bits per byte, the value of the
     * run in progress and its length, and the longest run one byte can hold.
     */
    public static byte[] writeBuf;
    public static int writeBits;
    public static byte writePending;
    public static int writeRun;
    public static int writeMaxRun;
    public static int writeCapacity;
    public static int writePos;
    public static byte writeInvMask;
    /**
     * Scratch digits for formatTimeString, shared by every call.
     */
    public static final byte[] timeDigits = {0, 0, 0, 0, 0, 0};
    /**
     * Digit weights in hundredths of a second: tens of minutes, minutes, tens of seconds, seconds,
     * tenths, hundredths.
     */
    public static final int[] timeUnits = {60000, 6000, 1000, 100, 10, 1};
    /**
     * Lazily built lists of the built-in track ids and their names.
     */
    private static int[] trackIdList;
    private static String[] trackNameList;
    /**
     * True until showTitle first runs; decides whether the nickname screen returns to the title or
     * to settings.
     */
    public static boolean atStart = true;
    /**
     * Key codes for the three bindable actions, where 9999 stands for the default key.
     */
    public static int[] keyBindings;
    /**
     * Shapes drawn by drawCountdown, four signed bytes per filled rectangle: x1, y1, x2, y2
     * relative to the centre at native scale.
     */
    public static final byte[][] digitShapes = {{-34, -17, -4, -11, -34, -11, -22, 13, -22, 7, -4, 13, -16, -5, -4, 7, 2,
            -17, 32, -11, 2, -11, 14, 7, 20, -11, 32, 7, 2, 7, 32, 13}, {-19, -31, 17, -19, -7, -19, 17, 29},
            {-29, -31, 31, -19, 7, -19, 31, 5, -29, -7, 7, 5, -29, 5, -5, 29, -5, 17, 31, 29},
            {-29, -31, 31, -19, 7, -19, 31, 17, -17, -7, 7, 5, -29, 17, 31, 29},
            {-50, -8, -32, -5, -29, -8, -23, 7, -20, -8, -2, -5, 1, -8, 7, 7, 10, -8, 28, -5, 31, -8, 37, 7, 43, -8, 49,
            7, -50, -5, -44, 7, -20, -5, -14, 7, -8, -5, -2, 7, 10, -5, 16, 1, -44, -2, -35, 1, 16, -2, 28, 1, 37, -2,
            43, 1, 22, 1, 28, 7, 10, 4, 22, 7}};
    public static final short[] circlePoints = {255, 0, 235, -97, 180, -180, 97, -235, 0, -255, -97, -235, -180, -180,
            -235, -97, -255, 0, -235, 97, -180, 180, -97, 235, 0, 255, 97, 235, 180, 180, 235, 97};
    public static final byte[] wheelOffsets = {-6, 6, 6, -6};
    public static GameCanvas canvas;
    public static SuperBuggies midlet;

    /**
     * Builds every tile image. It reads 256 two-byte words from /tbd.bin, cuts 16x16 cells from
     * the tile sheet, layers some cells over base tiles, then loads animation frames, the shadow,
     * the frame buffer, thumbnails and the pointer-key image. Exceptions in the tile block are
     * swallowed, so it returns true even if tiles are left missing.
     */
    public static boolean loadAssets() {
        Image mapTiles = loadPng("tiles_4lined_crushed");
        try {
            InputStream mapStream = openResource("/tbd.bin");
            // Each word uses its low 8 bits as the sheet cell, bits 0x100 and 0x200 as flags
            // passed to drawWipe, and bits 0x400, 0x800 and 0x1000 to choose a base tile drawn
            // underneath.
            trackData = new short[256];
            for (int tile = 0; tile < 256; tile++) {
                trackData[tile] = (short) readInt(mapStream, 2);
            }
            mapStream.close();
            tileImages = new Image[256];

            wrapGraphics(Image.createImage(16, 16).getGraphics());

            // The three base tiles come from the cells named by entries 70, 86 and 100.
            // Image.createImage(image) turns each mutable buffer into an immutable image that can
            // be shared by many tiles.
            int[] tc = tileCoords(trackData[70]);
            Image asphaltPale = Image.createImage(16, 16);
            asphaltPale.getGraphics().drawImage(mapTiles, tc[0], tc[1], 0);
            asphaltPale = Image.createImage(asphaltPale);
            tc = tileCoords(trackData[86]);
            Image paintedAsphalt = Image.createImage(16, 16);
            paintedAsphalt.getGraphics().drawImage(mapTiles, tc[0], tc[1], 0);
            paintedAsphalt = Image.createImage(paintedAsphalt);
            tc = tileCoords(trackData[100]);
            Image forestFloor = Image.createImage(16, 16);
            forestFloor.getGraphics().drawImage(mapTiles, tc[0], tc[1], 0);
            forestFloor = Image.createImage(forestFloor);
            // Tiles are built in index order, so every alias below (tile - 104, tile - 1, tile -
            // 16, and tile 71 for tile 87) refers to an entry already filled.
            for (int tile = 0; tile < 256; tile++) {
                int srcIndex = trackData[tile];
                int tileCol = tile & 0xf;
                if (tileImages[tile] != null) {
                    continue;
                }

                // Any tile whose word equals one of the three base words reuses that base image
                // instead of building a copy.
                if (srcIndex == trackData[70]) {
                    tileImages[tile] = asphaltPale;
                } else if (srcIndex == trackData[86]) {
                    tileImages[tile] = paintedAsphalt;
                } else if (srcIndex == trackData[100]) {
                    tileImages[tile] = forestFloor;
                } else if ((tileCol >= 8 && tileCol <= 13 && tile <= 93) || (tileCol >= 4
                        && tileCol <= 7 && tile >= 132 && tile <= 151)) {
                    tileImages[tile] = paintedAsphalt;
                } else if (tile == 104 || tile == 109 || tile == 138 || tile == 139
                        || tile == 185 || tile == 188 || tile == 106 || tile == 107) {
                    tileImages[tile] = tileImages[tile - 104];
                } else if (tile != 86
                        && tile != 14
                        && tile != 15
                        && tile != 232
                        && (tileCol <= 13 || tile >= 80)) {
                    if (tile == 100 || tile == 119) {
                        tileImages[tile] = forestFloor;
                    } else {
                        if (tile == 145 || tile == 161 || tile == 177
                                || tile == 165 || tile == 181) {
                            tileImages[tile] = tileImages[tile - 1];
                        } else {
                            if (tile == 208 || tile == 209 || tile == 210) {
                                tileImages[tile] = tileImages[tile - 16];
                            } else {
                                // Only the low byte picks the sheet cell; tileCoords turns it into
                                // a drawing offset.
                                tc = tileCoords(srcIndex & 0xff);
                                int srcX = tc[0];
                                int srcY = tc[1];
                                int info = 0;
                                if ((srcIndex & 0x100) != 0) {
                                    info |= 0x1;
                                }
                                if ((srcIndex & 0x200) != 0) {
                                    info |= 0x2;
                                }
                                Image output = Image.createImage(16, 16);
                                Graphics outputGraphics = output.getGraphics();
                                WipeDrawer lg = wrapGraphics(outputGraphics);
                                // Base tiles are drawn first so transparent pixels of the sheet
                                // cell show them; more than one may be drawn if several bits are
                                // set.
                                if ((srcIndex & 0x400) != 0) {
                                    outputGraphics.drawImage(asphaltPale, 0, 0, 0);
                                }
                                if ((srcIndex & 0x800) != 0) {
                                    outputGraphics.drawImage(paintedAsphalt, 0, 0, 0);
                                }
                                if ((srcIndex & 0x1000) != 0) {
                                    outputGraphics.drawImage(forestFloor, 0, 0, 0);
                                }
                                if (tile == 87) {
                                    outputGraphics.drawImage(tileImages[71], 0, 0, 0);
                                }

                                // info carries the 0x100 and 0x200 bits of the word to
                                // WipeDrawer.drawWipe, which draws the sheet at the cell offset.
                                lg.drawWipe(mapTiles, srcX, srcY, 0, info);
                                tileImages[tile] = Image.createImage(output);
                            }
                        }
                    }
                } else {
                    tileImages[tile] = paintedAsphalt;
                }
            }

            // The sheet table is no longer needed; loadTrack reallocates trackData for waypoints.
            trackData = null;

            Image anims = loadPng("anims");
            int animIndex;
            if (anims != null) {
                // Frame count is the sheet width divided by 16; three more slots are kept for the
                // spark tiles.
                int animCount = anims.getWidth() >> 4;
                animFrames = new Image[animCount + 3];

                for (animIndex = 0; animIndex < animCount; animIndex++) {
                    Image animTile = Image.createImage(16, 16);
                    Graphics animTileGraphics = animTile.getGraphics();
                    // Frames 0-17 are laid over painted asphalt and 18-21 over pale asphalt; later
                    // frames sit on the blank mutable image.
                    if (animIndex < 18) {
                        animTileGraphics.drawImage(paintedAsphalt, 0, 0, 0);
                    } else if (animIndex < 22) {
                        animTileGraphics.drawImage(asphaltPale, 0, 0, 0);
                    }
                    animTileGraphics.drawImage(anims, -(animIndex << 4), 0, 0);
                    animFrames[animIndex] = Image.createImage(animTile);
                }
            } else {
                // Without the anims sheet only the three spark entries exist and they start at
                // index 0.
                animFrames = new Image[3];
                animIndex = 0;
            }

            // the last three frames cycle the spark tiles
            animFrames[animIndex++] = tileImages[147];
            animFrames[animIndex++] = tileImages[163];
            animFrames[animIndex++] = tileImages[179];
            Image blankTile = Image.createImage(16, 16);
            Graphics blankTileGraphics = blankTile.getGraphics();
            blankTileGraphics.setColor(0x2E2E2E);
            blankTileGraphics.fillRect(0, 0, 16, 16);
            // Tile 255 is a solid fill. beginTileReveal marks covered cells as -1, which the &
            // 255 when drawing turns into this tile.
            tileImages[255] = Image.createImage(blankTile);
            // Frees the temporary images before the remaining assets are loaded.
            collectGarbage();
        } catch (Exception e) {
        }
        CarStyle.clearCache();
        shadowImage = loadPng("shadow");
        // Allocated before loadThumbnails, which writes its encoded thumbnails into trackTiles.
        allocFrameBuffer();
        // Slot 0 holds the player or preview car, slots 1-3 rival cars; the paint editor also
        // keeps its palette strip in slot 1.
        carImages = new Image[4];
        loadThumbnails();

        pointerKeysImage = loadPng("pointerkeys");
        return true;
    }

    public static void allocFrameBuffer() {
        trackTiles = new byte[4096];
    }

    public static void releaseImages() {
        tileImages = null;
        animFrames = null;
        shadowImage = null;
        System.gc();
    }

    /**
     * Turns a sheet cell index into the negative offset at which the 21-cell-wide sheet must be
     * drawn so that cell lands at (0, 0) of a 16x16 image. Example: index 45 is column 3, row 2,
     * giving (-48, -32).
     */
    public static int[] tileCoords(int idx) {
        int xPixel = idx % 21;
        int yRow = (idx - xPixel) / 21;
        return new int[]{-xPixel << 4, -yRow << 4};
    }

    /**
     * Sets up a race: resets flags, picks rival styles and images, loads the track unless start
     * positions are still held, creates and places karts, prepares the key log, snaps the camera
     * and starts the tile reveal.
     */
    public static void startRace() {
        clearRaceRef();
        canvas.screenState = 1;
        frameCount = 0;
        startSlot = 0;
        hasRivals = false;
        raceOver = false;
        showingEnd = false;
        countdownDone = false;
        canvas.setPaused(false);
        quitPending = false;
        hudPainted = false;
        fadeAmount = 1024;
        wrongDirTimer = 0;
        hudPrevious = new byte[14];
        hudCurrent = new byte[hudPrevious.length];
        // Mode 2 adds three rivals and mode 5 one; every other mode races the player alone.
        boolean raceMode = gameMode == 2;
        int aiCount = 0;
        if (raceMode) {
            aiCount = 3;
            hasRivals = true;
        }
        if (gameMode == 5) {
            aiCount = 1;
        }
        CarStyle[] aiStyles = null;
        if (aiCount > 0) {
            aiStyles = new CarStyle[aiCount];
            // Random rival styles are only drawn in mode 2 outside training; otherwise aiStyles
            // entries stay null except the mode 5 slot filled below.
            if (!trainingMode && raceMode) {
                CarStyle[] availableStyles = CarStyle.getStyles();
                for (int i = 0; i < aiStyles.length; i++) {
                    int candidate;
                    boolean duplicate;
                    // Draws again until the candidate is neither the player's style index nor a
                    // style an earlier rival took. The loop only ends if getStyles returns at
                    // least aiCount + 1 styles.
                    do {
                        candidate = randomInt(availableStyles.length);
                        duplicate = candidate == selectedCar;
                        for (int b = 0; b < i; b++) {
                            if (aiStyles[b] == availableStyles[candidate]) {
                                duplicate = true;
                            }
                        }
                    } while (duplicate);
                    aiStyles[i] = availableStyles[candidate];
                }
            }
            // Mode 5 races on the record's track with the record's style. startSlot is 0 here, so
            // a record that started in slot 0 moves the player to slot 1, leaving slot 0 free for
            // the rival, which takes the first free slot below.
            if (gameMode == 5) {
                trackId = selectedRecord.level;
                if (selectedRecord.startSlot == startSlot) {
                    startSlot++;
                }
                aiStyles[0] = selectedRecord.style;
            }
            for (int i = 0; i < aiStyles.length; i++) {
                // Images already present, for example from a retry, are reused; clearFrames
                // empties these slots.
                if (carImages[i + 1] == null) {
                    CarStyle.applyPalette(trackTiles, aiStyles[i]);
                    carImages[i + 1] = CarStyle.loadImage();
                }
            }
        }
        CarStyle.resetCrcTable();

        // Null start positions mean no track is loaded. Otherwise the track is still in memory
        // from the previous race and the negated x values it left behind are restored.
        if (startPositions == null) {
            loadTrack(trackId);
        } else {
            for (int i = 0; i < startPositions.length; i++) {
                if (startPositions[i] < 0) {
                    startPositions[i] = -startPositions[i];
                }
            }
        }

        // The player is always kart 0; drawOrder starts as identity and updateRace sorts it.
        karts = new Kart[1 + aiCount];
        Kart player = new Kart(Kart.PLAYER);
        karts[0] = player;
        drawOrder = new byte[karts.length];
        for (int i = 0; i < drawOrder.length; i++) {
            drawOrder[i] = (byte) i;
        }

        if (raceMode) {
            for (int i = 0; i < aiCount; i++) {
                karts[i + 1] = new Kart(Kart.BOT_SOLVER);
            }
        }
        if (gameMode == 5) {
            karts[1] = new Kart(Kart.BOT_HUMAN);
        }
        // startSlot selects the x, y pair, so slot n lives at indices 2n and 2n + 1.
        int startPick = startSlot << 1;

        // used start slots are marked by negating their x coordinate
        player.place(startPositions[startPick], startPositions[startPick + 1], startHeading, (byte) 0);
        startPositions[startPick] = -startPositions[startPick];
        int freeSlot = 0;
        // Rivals take the free slots in order. Example: with the player in slot 1, three rivals
        // get slots 0, 2 and 3.
        for (int i = 0; i < aiCount; i++) {
            while (startPositions[freeSlot << 1] < 0) {
                freeSlot++;
            }
            karts[i + 1].place(startPositions[freeSlot << 1],
                    startPositions[(freeSlot << 1) + 1],
                    startHeading, (byte) (i + 1));
            startPositions[freeSlot << 1] = -startPositions[freeSlot << 1];
        }
        // 500-byte key log with 3 value bits per byte, leaving 5 bits for the run count.
        if (gameMode == 4 || gameMode == 5) {
            initBitWriter(500, 3);
        }
        // Minimap dots start at -10 so the first erase in paintRace falls outside the map image.
        prevX = new int[karts.length];
        prevY = new int[karts.length];
        for (int i = 0; i < prevX.length; i++) {
            prevX[i] = -10;
            prevY[i] = -10;
        }
        startAnim = false;
        // The first call moves the camera a fifth of the way; the camera is then placed exactly on
        // the player's look-ahead point, and the second call runs with the camera there. spendTurn
        // false skips sorting and the timer.
        updateRace(false);
        camX = karts[0].aheadX();
        camY = karts[0].aheadY();
        updateRace(false);
        // Runs after the camera is fixed so the reveal hides the tiles that will actually be on
        // screen.
        beginTileReveal();
        hudImage = loadPng("hud");
        explosionImage = loadPng("explotion32");
        midlet.setSpeed(3);

        // Timer, rank and best-time fields are reset after the two setup ticks.
        startTime = 0;
        raceTime = 0;
        placing = -1;
        countdownStep = -1;
        playerRank = 1;
        rankChangeCounter = 0;
        prevRaceTime = 0;
        bestTime = 0;
        // The right soft key label reflects the current pause state.
        if (!canvas.paused) {
            setSoftKeys(-1, "返回", "暂停");
        } else {
            setSoftKeys(-1, "返回", "继续");
        }
        collectGarbage();
    }

    /**
     * Drops record references, track data and car images when leaving a race or returning to a
     * menu.
     */
    public static void endRace() {
        clearRaceRef();
        clearRecordRef();
        clearTrackData();
        clearFrames();
        System.gc();
    }

    public static void clearRaceRef() {
        currentRecord = null;
    }

    public static void clearRecordRef() {
        selectedRecord = null;
    }

    /**
     * Nulling startPositions forces the next startRace to call loadTrack again.
     */
    public static void clearTrackData() {
        obstacles = null;
        trackData = null;
        startPositions = null;
        collectGarbage();
    }

    public static void clearFrames() {
        for (int i = 0; i < carImages.length; i++) {
            carImages[i] = null;
        }
        collectGarbage();
    }

    /**
     * Ends a race either after the finish fade or on quit. Karts and HUD images are released
     * first; if the race was not finished only the key log is dropped, otherwise a HighScore is
     * built and ranked.
     */
    public static void finishRace() {
        trainingMode = false;
        showingEnd = true;
        canvas.removeCommands();
        digitsImage = null;
        hudImage = null;
        mapDots = null;
        for (int i = 0; i < karts.length; i++) {
            karts[i].release();
            karts[i] = null;
        }
        karts = null;
        // Quit path: no record is made and the pause is cleared for the menus.
        if (!raceOver) {
            closeBitWriter();
            canvas.setPaused(false);
            System.gc();
            return;
        }
        System.gc();
        // Built from the game state before the writer is closed, since modes 4 and 5 attach its
        // bytes.
        currentRecord = HighScore.fromCurrentGame();
        placing = currentRecord.rank();
        if (gameMode == 4 || gameMode == 5) {
            // The run still pending in the writer is stored first, with the count writeBit gives it.
            writeByte((byte) (writePending | (writeRun + 1) << writeBits));
            currentRecord.data = copyWrittenBytes();
        }
        closeBitWriter();
        System.gc();
    }

    /**
     * 主循环函数
     */
    public static void updateRace(boolean spendTurn) {
        // One game tick. Moves the camera, runs kart physics, and after the countdown logs keys
        // and lets karts think; then animates tiles and checks the finish. spendTurn false, used
        // by startRace, skips sorting, the timer and the finish checks.
        if (!showingEnd && !canvas.paused) {
            int playerX = karts[0].aheadX();
            int playerY = karts[0].aheadY();
            // Eases by a fifth of the gap each tick; with camX 100 and the player ahead at 200,
            // camX becomes 120, then 136, and so on.
            camX += (playerX - camX) / 5;
            camY += (playerY - camY) / 5;
            if (!startAnim) {
                int kartCount = karts.length;
                for (int i = 0; i < kartCount; i++) {
                    karts[i].updatePhysics(spendTurn);
                }
                if (countdownDone) {
                    if (startTime == 0) {
                        startTime = nowSeconds();
                    }
                    // One keyMask sample per tick feeds the run-length writer, and sampling stops
                    // once the race is over.
                    if (!raceOver && writeBuf != null) {
                        writeBit((byte) canvas.keyMask);
                    }
                    // Only one kart per tick gets think(true), rotating by frameCount; with four
                    // karts, kart 2 is chosen on ticks 2, 6, 10 and so on.
                    int activeKart = frameCount % karts.length;
                    for (int i = 0; i < kartCount; i++) {
                        if (karts[i] != null) {
                            karts[i].think(i == activeKart);
                        }
                    }
                } else if (frameCount > 130) {
                    countdownDone = true;
                }
                // Bubble sort by worldY, repeated until a pass makes no swap; with four karts it
                // is cheap and keeps painting order right.
                if (spendTurn) {
                    int pass;
                    do {
                        pass = 0;
                        for (int i = 0; i < drawOrder.length - 1; i++) {
                            if (karts[drawOrder[i]].worldY > karts[drawOrder[i + 1]].worldY) {
                                byte tmp = drawOrder[i];
                                drawOrder[i] = drawOrder[i + 1];
                                drawOrder[i + 1] = tmp;
                                pass = 1;
                            }
                        }
                    } while (pass != 0);
                }
            }
            // Each animated tile gets a phase from frameCount divided by its speed; animFrame
            // walks three frames from the given base in a ping-pong.
            int animPhase = frameCount / 7;
            tileImages[14] = animFrame(animPhase, 0);
            animPhase = frameCount / 4;
            tileImages[15] = animFrame(animPhase, 3);
            animPhase = frameCount / 5;
            tileImages[46] = animFrame(animPhase, 6);
            // The wheel tiles show their frame only when the phase is 2 of 4 and show tile 86's
            // image otherwise.
            tileImages[30] = wheelFrame(animPhase, 9);
            animPhase = 2 + frameCount / 5;
            tileImages[47] = animFrame(animPhase, 10);
            tileImages[31] = wheelFrame(animPhase, 13);
            animPhase = 2 + frameCount / 3;
            tileImages[78] = animFrame(animPhase, 14);
            tileImages[62] = wheelFrame(animPhase, 17);
            // Every 8 ticks tiles 247-250 exchange images with frames 18-21; the next exchange
            // puts them back, giving a 16-tick cycle.
            if ((frameCount & 7) == 0) {
                swapImages(247, 18);
                swapImages(248, 19);
                swapImages(249, 20);
                swapImages(250, 21);
            }
            // Each of these tiles switches between frame base and base + 4 every 50 ticks,
            // staggered by 2 ticks.
            setPairTile(199, frameCount, 22);
            setPairTile(200, frameCount + 2, 23);
            setPairTile(201, frameCount + 4, 24);
            setPairTile(215, frameCount + 6, 25);
            // Spark tiles advance every second tick, offset by 40 and 80 so their cycles do not
            // line up.
            animPhase = frameCount >> 1;
            setAnimTile(147, animPhase);
            setAnimTile(163, animPhase + 40);
            setAnimTile(179, animPhase + 80);
            if (!startAnim && spendTurn) {
                Kart player = karts[0];
                if (raceOver) {
                    // paintRace eases fadeAmount toward -100 after the kart has run past the
                    // finish, so this ends the race once the fade crosses zero.
                    if (fadeAmount < 0) {
                        finishRace();
                    }
                } else if (player.finished) {
                    // The finish text is drawn with fontText, so it must exist before raceOver
                    // switches paintRace to the finish fade.
                    ensureBodyFont();
                    raceOver = true;
                }
                if (!raceOver && countdownDone) {
                    raceTime++;
                }
            }
        }
        if (startAnim) {
            animateStart();
        }
        if (!canvas.paused) {
            frameCount++;
        }
        // Quit requested by handleKey takes effect on the next tick that spends a turn, and is
        // ignored once the race is over.
        if (quitPending && spendTurn && !raceOver) {
            finishRace();
            initFonts();
            showTitle();
        }
    }

    /**
     * Picks one of three consecutive frames from base in the order 0, 1, 2, 1. Example: frame 7
     * gives 7 & 3 = 3, offset 1.
     */
    public static Image animFrame(int frame, int base) {
        return animFrames[base + animOffsets[frame & 3]];
    }

    public static Image wheelFrame(int frame, int base) {
        if ((frame & 3) != 2) {
            return tileImages[86];
        }
        return animFrames[base];
    }

    /**
     * Exchanges rather than copies, so calling it again for the same pair restores both entries.
     */
    public static void swapImages(int tile, int anim) {
        Image temp = tileImages[tile];
        tileImages[tile] = animFrames[anim];
        animFrames[anim] = temp;
    }

    /**
     * Runs a 50-step cycle and only changes the tile on steps 0, 1, 25 and 26. It then holds tile
     * 147's original image from step 1 to 24 and tile 179's from step 26 to 49; isBlocked blocks
     * the centre only while the first of those is shown.
     */
    public static void setAnimTile(int tile, int cycle) {
        int step = cycle % 50;
        int count = animFrames.length;
        if (step == 0) {
            tileImages[tile] = animFrames[count - 2];
        }
        if (step == 1) {
            tileImages[tile] = animFrames[count - 3];
        }
        if (step == 25) {
            tileImages[tile] = animFrames[count - 2];
        }
        if (step == 26) {
            tileImages[tile] = animFrames[count - 1];
        }
    }

    /**
     * Example: cycle 120 gives 120 % 100 = 20, below 50, so the tile shows frame base; cycle 170
     * shows base + 4.
     */
    public static void setPairTile(int tile, int cycle, int base) {
        int baseIndex;
        if (cycle % 100 < 50) {
            baseIndex = 0;
        } else {
            baseIndex = 4;
        }
        tileImages[tile] = animFrames[base + baseIndex];
    }

    /**
     * Race keys: on the result screen any key starts the closing wipe; during the race 122 toggles
     * pause and 121 requests a quit.
     */
    public static void handleKey(int key) {
        if (showingEnd) {
            beginStartAnim();
        } else {
            if (!raceOver) {
                if (key == 122) {
                    canvas.setPaused(!canvas.paused);
                    if (!canvas.paused) {
                        setSoftKeys(-1, "返回", "暂停");
                    } else {
                        setSoftKeys(-1, "返回", "继续");
                    }
                } else if (key == 121) {
                    quitPending = true;
                }
            }
        }
    }

    public static void paintRace(Graphics g) {
        // screenState 1 is the race screen; while the closing wipe runs, drawStartWipe suppresses
        // the race frame.
        boolean showFrame = canvas.screenState == 1;
        if (startAnim) {
            showFrame = drawStartWipe(g);
        }
        if (showFrame) {
            // Result screen: headline by mode, rank in mode 2, race time, record placing and a
            // prompt, each line placed below the previous one.
            if (showingEnd) {
                g.setClip(0, 0, 240, 180);
                int cx = 120;
                int ytext = 48;
                g.setFont(fontText);
                if (gameMode == 2 || gameMode == 4) {
                    drawOutlinedText(g, "完成！", cx, ytext);
                } else if (gameMode == 5) {
                    // playerRank 0 means no rival was ahead, so the challenge counts as won.
                    if (playerRank == 0) {
                        drawOutlinedText(g, "挑战成功！", cx, ytext);
                    } else {
                        drawOutlinedText(g, "挑战失败！", cx, ytext);
                    }
                }
                ytext += fontText.getHeight() + 2;
                if (gameMode == 2) {
                    g.setFont(fontSmall);
                    drawOutlinedText(g, "排在第 " + placeText(playerRank) + " 名", cx, ytext);
                    ytext += fontSmall.getHeight() + 3;
                }
                g.setFont(fontText);
                drawOutlinedText(g, formatTimeString(raceTime, " : "), cx, ytext);
                ytext += fontText.getHeight() + 3;
                g.setFont(fontText);
                // placing 0 is a new best; 1-4 print as places 2-5 through placeText, and 5 or
                // more print nothing.
                if (placing == 0) {
                    drawOutlinedText(g, "新的比赛记录！", cx, ytext);
                    ytext += fontText.getHeight();
                } else if (placing < 5) {
                    drawOutlinedText(g, "名次：" + placeText(placing), cx, ytext);
                    ytext += fontText.getHeight();
                }
                ytext += 5;
                g.setFont(fontText);
                drawOutlinedText(g, "点击屏幕继续", cx, ytext);
            } else {
                // The static HUD is drawn once per race. Setting hudPrevious to -1 makes every
                // digit differ from its new value, so all are drawn on the first frame.
                if (!hudPainted) {
                    for (int i = 0; i < hudPrevious.length; i++) {
                        hudPrevious[i] = -1;
                    }
                    hudPainted = true;
                    g.setColor(0x3D3D3D);
                    g.fillRect(0, 0, 240, 180);
                    g.drawImage(miniMap, 3, -4, 0);
                    g.setColor(0);
                    g.fillRect(-1, 39, 242, 142);
                    int hx = 102;
                    // Each clip-and-draw copies one region of the HUD sheet: the sheet is drawn
                    // shifted so that only the wanted region falls inside the clip.
                    g.setClip(hx, 30, 18, 8);
                    g.drawImage(hudImage, hx, 30, 0);
                    g.setClip(hx = 99, 21, 21, 8);
                    g.drawImage(hudImage, hx - 18, 21, 0);
                    g.setClip(hx = 140, 3, 3, 8);
                    g.drawImage(hudImage, hx - 39, 3, 0);
                    hx = 157;
                    g.setClip(hx, 3, 3, 8);
                    g.drawImage(hudImage, hx - 39, 3, 0);
                    hx = 134;
                    g.setClip(hx, 21, 10, 8);
                    g.drawImage(hudImage, hx - 123, 21, 0);
                    g.setClip(hx = 90, 3, 35, 8);
                    g.drawImage(hudImage, hx - 42, 3, 0);
                    g.setClip(hx = 79, 12, 46, 8);
                    g.drawImage(hudImage, hx - 77, 12, 0);
                    hx = 140;
                    g.setClip(hx, 12, 3, 8);
                    g.drawImage(hudImage, hx - 39, 12, 0);
                    hx = 157;
                    g.setClip(hx, 12, 3, 8);
                    g.drawImage(hudImage, hx - 39, 12, 0);
                    if (digitsImage == null) {
                        digitsImage = loadPng("digits_s60");
                    }
                    if (mapDots == null) {
                        mapDots = loadPng("map_dots");
                    }
                    // A fixed 3 beside the lap digit, matching the cap of 3 applied to the lap
                    // counter below.
                    drawDigit(g, (byte) 3, 149, 21);
                    if (pointerKeysImage != null) {
                        g.setClip(0, 0, 240, 240);
                        g.drawImage(pointerKeysImage, 0, 180, 20);
                    }
                }
                // The track window is 240x140 starting at y = 40; 16x10 tiles cover it even when
                // scrolled by up to 15 pixels.
                g.setClip(0, 40, 240, 140);
                int xcur = 0 - (camX & 0xf);
                int ycur = 40 - (camY & 0xf);
                // Map index of the top-left visible tile: camX / 16 plus (camY / 16) * 64, since
                // camY << 2 with the low six bits cleared equals (camY >> 4) << 6. Example: camX
                // 100, camY 50 gives 6 + 3 * 64 = 198.
                int tilePos = (camX >> 4) + (camY << 2 & 0xffffffc0);
                try {
                    for (int row = 0; row < 10; row++) {
                        int xPos = xcur;
                        for (int col = 0; col < 16; col++) {
                            // The & 255 makes byte values 128-255 index correctly, and turns the
                            // -1 marks left by beginTileReveal into tile 255.
                            g.drawImage(tileImages[trackTiles[tilePos++] & 255], xPos, ycur, 0);
                            xPos += 16;
                        }
                        // 48 skips the rest of the 64-tile map row after 16 drawn tiles.
                        tilePos += 48;
                        ycur += 16;
                    }
                } catch (Exception e) {
                }
                int kartCount = karts.length;
                for (int i = 0; i < kartCount; i++) {
                    // All shadows are drawn before any kart, so no shadow falls over a kart.
                    karts[drawOrder[i]].drawShadow(g);
                }
                for (int i = 0; i < kartCount; i++) {
                    karts[drawOrder[i]].draw(g, wipe);
                }
                if (!countdownDone) {
                    g.setClip(0, 40, 240, 140);
                    // After tick 50 the countdown shows a new shape every 20 ticks: ticks 51-69
                    // shape 3, 70-89 shape 2, 90-109 shape 1, then shape 0, which draws nothing.
                    // progress grows to 511 within each step; at countdown 25 it is (25 * 512 /
                    // 20) & 511 = 128.
                    int countdown = frameCount - 50;
                    if (countdown > 0) {
                        int cycle = 3 - (3 & countdown / 20);
                        int progress = (countdown << 9) / 20 & 0x1ff;
                        // Once countdownStep reaches 0 it stays there.
                        if (countdownStep != cycle && countdownStep != 0) {
                            countdownStep = cycle;
                        }
                        drawCountdown(g, cycle, progress);
                    }
                }
                if (!raceOver) {
                    // Digits 0-5 hold the race time as tens of minutes down to hundredths.
                    fillTimeDigits(raceTime, hudCurrent, 0);
                    int hidx = 6;
                    int ahead = 0;
                    for (int i = 1; i < karts.length; i++) {
                        // Rank is the number of karts further along the track by progress. It only
                        // changes after the new value has held for more than five frames, which
                        // stops flicker.
                        if (karts[i].progress > karts[0].progress) {
                            ahead++;
                        }
                    }
                    if (ahead != playerRank) {
                        rankChangeCounter++;
                        if (rankChangeCounter > 5) {
                            rankChangeCounter = 0;
                            playerRank = (byte) ahead;
                        }
                    } else {
                        rankChangeCounter = 0;
                    }
                    // Rank and lap are shown one-based, and the lap never shows above 3.
                    hudCurrent[hidx++] = (byte) (playerRank + 1);
                    hudCurrent[hidx++] = (byte) minValue(3, 1 + karts[0].laps);
                    int hSeq = 0;
                    // Only changed digits are redrawn over the persistent HUD, each at its fixed
                    // place in the two HUD rows.
                    if (hudCurrent[hSeq] != hudPrevious[hSeq]) {
                        drawDigit(g, hudCurrent[hSeq], 127, 3);
                    }
                    hSeq++;
                    if (hudCurrent[hSeq] != hudPrevious[hSeq]) {
                        drawDigit(g, hudCurrent[hSeq], 127 + 6, 3);
                    }
                    hSeq++;
                    if (hudCurrent[hSeq] != hudPrevious[hSeq]) {
                        drawDigit(g, hudCurrent[hSeq], 127 + 17, 3);
                    }
                    hSeq++;
                    if (hudCurrent[hSeq] != hudPrevious[hSeq]) {
                        drawDigit(g, hudCurrent[hSeq], 127 + 23, 3);
                    }
                    hSeq++;
                    if (hudCurrent[hSeq] != hudPrevious[hSeq]) {
                        drawDigit(g, hudCurrent[hSeq], 127 + 34, 3);
                    }
                    hSeq++;
                    if (hudCurrent[hSeq] != hudPrevious[hSeq]) {
                        drawDigit(g, hudCurrent[hSeq], 127 + 40, 3);
                    }
                    hSeq++;
                    if (hudCurrent[hSeq] != hudPrevious[hSeq]) {
                        drawDigit(g, hudCurrent[hSeq], 127, 30);
                    }
                    hSeq++;
                    if (hudCurrent[hSeq] != hudPrevious[hSeq]) {
                        drawDigit(g, hudCurrent[hSeq], 127, 21);
                    }
                    hSeq++;
                    if (hudCurrent[hSeq] != hudPrevious[hSeq]) {
                        drawDigit(g, hudCurrent[hSeq], 127, 12);
                    }
                    hSeq++;
                    if (hudCurrent[hSeq] != hudPrevious[hSeq]) {
                        drawDigit(g, hudCurrent[hSeq], 127 + 6, 12);
                    }
                    hSeq++;
                    if (hudCurrent[hSeq] != hudPrevious[hSeq]) {
                        drawDigit(g, hudCurrent[hSeq], 127 + 17, 12);
                    }
                    hSeq++;
                    if (hudCurrent[hSeq] != hudPrevious[hSeq]) {
                        drawDigit(g, hudCurrent[hSeq], 127 + 23, 12);
                    }
                    hSeq++;
                    if (hudCurrent[hSeq] != hudPrevious[hSeq]) {
                        drawDigit(g, hudCurrent[hSeq], 127 + 34, 12);
                    }
                    hSeq++;
                    if (hudCurrent[hSeq] != hudPrevious[hSeq]) {
                        drawDigit(g, hudCurrent[hSeq], 127 + 40, 12);
                    }
                    hSeq++;
                    // The current digits become the baseline for the next frame's comparison.
                    System.arraycopy(hudCurrent, 0, hudPrevious, 0, hudPrevious.length);
                } else if (fadeAmount > 8) {
                    // The finish fade: the graphic is drawn at the current scale and the scale
                    // eased toward its target.
                    if (countdownStep != 4) {
                        countdownStep = 4;
                    }
                    g.setClip(0, 40, 240, 140);
                    drawCountdown(g, 4, fadeAmount);
                    int target;
                    // The finish fade goes toward 256 or, once the player's kart has run 100 steps
                    // past the finish, toward -100. Crossing below zero ends the race.
                    if (karts[0].stepsPastFinish < 100) {
                        target = 256;
                    } else {
                        target = -100;
                    }
                    // Moves a quarter of the remaining gap. Example: 1024 + ((256 - 1024) >> 2) =
                    // 832; heading to -100, a value of 20 becomes 20 + (-120 >> 2) = -10, which
                    // ends the race.
                    fadeAmount += target - fadeAmount >> 2;
                }
                // Old dots are erased by redrawing the minimap under a 4x4 clip at their old
                // position before any new dot is drawn.
                for (int i = karts.length - 1; i >= 0; i--) {
                    g.setClip(prevX[i], prevY[i], 4, 4);
                    g.drawImage(miniMap, 3, -4, 0);
                }
                for (int i = karts.length - 1; i >= 0; i--) {
                    // World coordinates map to the minimap at 1/800 scale, matching the mini map
                    // drawn at (3, -4).
                    int mx = 3 + karts[i].worldX / 800;
                    int my = -4 + karts[i].worldY / 800;
                    prevX[i] = mx;
                    prevY[i] = my;
                    g.setClip(mx, my, 4, 4);
                    // The player's dot uses a different 3-pixel column of the map_dots image,
                    // chosen by shifting the image while the clip stays put.
                    if (i == 0) {
                        mx -= 3;
                    }
                    g.drawImage(mapDots, mx, my, 0);
                }
                int notifyX = 120;
                int notifyY = 110;
                if (canvas.paused) {
                    drawShadowedText(g, "暂停", notifyX, notifyY);
                }
                // Shown at the same place as the pause notice; the counter falls by one per paint
                // until it reaches 0.
                if (wrongDirTimer != 0) {
                    drawShadowedText(g, "错误的方向", notifyX, notifyY);
                    wrongDirTimer--;
                }
            }
        }
    }

    /**
     * Draws centred text (anchor 17 is HCENTER | TOP) with a black shadow at three one-pixel
     * offsets under white text, clipped to the track window.
     */
    public static void drawShadowedText(Graphics g, String txt, int cx, int cy) {
        g.setClip(0, 40, 240, 140);
        g.setFont(fontSmall);
        g.setColor(0);
        g.drawString(txt, cx + 1, cy + 1, 17);
        g.drawString(txt, cx + 0, cy + 1, 17);
        g.drawString(txt, cx + 1, cy + 0, 17);
        g.setColor(0xFFFFFF);
        g.drawString(txt, cx, cy, 17);
    }

    /**
     * Records the time since the previous call and keeps the smallest; a faster interval, or the
     * first one, is written into HUD digits 8-13.
     */
    public static void updateBestTime() {
        int elapsed = raceTime - prevRaceTime;
        if (bestTime == 0 || bestTime > elapsed) {
            bestTime = elapsed;
            fillTimeDigits(elapsed, hudCurrent, 8);
        }
        prevRaceTime = raceTime;
    }

    /**
     * Digits are 6-pixel-wide cells in one strip; the strip is drawn shifted so only cell digit
     * falls inside the 6x6 clip.
     */
    private static void drawDigit(Graphics g, byte digit, int x, int y) {
        g.setClip(x, y, 6, 6);
        g.drawImage(digitsImage, x - digit * 6, y, 0);
    }

    /**
     * Six black copies around the text form an outline, then white text goes on top.
     */
    private static void drawOutlinedText(Graphics g, String txt, int x, int y) {
        g.setColor(0);
        g.drawString(txt, x - 1, y, 17);
        g.drawString(txt, x + 1, y, 17);
        g.drawString(txt, x, y - 1, 17);
        g.drawString(txt, x, y + 1, 17);
        g.drawString(txt, x + 2, y + 1, 17);
        g.drawString(txt, x + 1, y + 2, 17);
        g.setColor(0xFFFFFF);
        g.drawString(txt, x, y, 17);
    }

    /**
     * Draws shape cycle scaled by scale / 256 around (120, 110). Shapes 0 and 4 and any scale of
     * 40 or less draw nothing.
     */
    public static void drawCountdown(Graphics g, int cycle, int scale) {
        if (cycle == 0) {
            return;
        }
        if (cycle == 4) {
            return;
        }
        // Two passes: pass 1 draws the black shadow offset by (2, 2), pass 0 the white shape.
        if (scale > 40) {
            // black shadow pass first, then the white shape scaled by scale/256
            for (int pass = 1; pass >= 0; pass--) {
                int ox, oy;
                if (pass == 0) {
                    g.setColor(0xFFFFFF);
                    oy = ox = 0;
                } else {
                    g.setColor(0);
                    oy = 2;
                    ox = 2;
                }
                byte[] shape = digitShapes[cycle];
                int pi = 0;
                do {
                    int tx = ox + shape[pi++];
                    int ty = oy + shape[pi++];
                    int tx2 = ox + shape[pi++];
                    int ty2 = oy + shape[pi++];
                    // Both corners scale toward the centre; at scale 128 a corner at (-20, 30)
                    // lands at (-10, 15). The rectangle includes both corners, hence the + 1 in
                    // width and height.
                    int px = tx * scale >> 8;
                    int py = ty * scale >> 8;
                    int px2 = tx2 * scale >> 8;
                    int py2 = ty2 * scale >> 8;
                    g.fillRect(0 + px + 120, 40 + py + 70, 1 + px2 - px, 1 + py2 - py);
                } while (pi < shape.length);
            }
        }
    }

    /**
     * Loads a track: two skipped bytes, a zero-terminated name, a heading byte, the run-length
     * coded 64x64 map, obstacles, and a closed waypoint loop; then draws a 44x44 preview into
     * miniMap. Returns false on any exception.
     */
    public static boolean loadTrack(int index) {
        startPositions = new int[8];
        try {
            InputStream mapStream = openTrackStream(index);
            mapStream.skip(2);
            readLine(mapStream);
            startHeading = readInt(mapStream, 1);
            int tileCount = 0;
            while (tileCount < 4096) {
                // Byte 255 starts a run (count, then tile); every other byte is one tile.
                int currByte = mapStream.read() & 255;
                if (currByte == 255) {
                    // run-length entry: count, tile
                    int runLength = mapStream.read() & 255;
                    currByte = mapStream.read() & 255;
                    for (int i = 0; i < runLength; i++) {
                        trackTiles[tileCount++] = (byte) currByte;
                    }
                } else {
                    int slot = -1;
                    // Tiles 126, 127, 142 and 143 mark start slots 0-3. Their position becomes
                    // pixels: cell 130 is column 2, row 2, giving (32, 32).
                    if (currByte == 126) {
                        slot = 0;
                    }
                    if (currByte == 127) {
                        slot = 2;
                    }
                    if (currByte == 142) {
                        slot = 4;
                    }
                    if (currByte == 143) {
                        slot = 6;
                    }
                    if (slot != -1) {
                        startPositions[slot] = (tileCount & 0x3f) << 4;
                        startPositions[slot + 1] = tileCount >> 6 << 4;
                    }
                    trackTiles[tileCount++] = (byte) currByte;
                }
            }
            // Each obstacle takes one type byte and four two-byte values.
            obstacleCount = mapStream.read();
            obstacles = new int[obstacleCount * 5];
            int oi = 0;
            for (int i = 0; i < obstacleCount; i++) {
                obstacles[oi++] = mapStream.read();
                int obX1 = readInt(mapStream, 2);
                int obY1 = readInt(mapStream, 2);
                int obX2 = readInt(mapStream, 2);
                int obY2 = readInt(mapStream, 2);
                obstacles[oi++] = obX1;
                obstacles[oi++] = obY1;
                obstacles[oi++] = obX1 + obX2;
                obstacles[oi++] = obY1 + obY2;
            }
            int px = readInt(mapStream, 2);
            int py = readInt(mapStream, 2);
            // The file stores the waypoint count minus one. trackData gets the start,
            // checkpointCount - 1 points read as signed byte deltas, and a final entry back at the
            // start, so the loop closes.
            checkpointCount = mapStream.read() + 1;
            trackData = new short[(checkpointCount + 1) * 3];
            int wpIdx = 0;
            int cx = px;
            int cy = py;
            trackData[wpIdx++] = (short) cx;
            trackData[wpIdx++] = (short) cy;
            trackData[wpIdx++] = 0;

            short accLength = 0;
            for (int i = 0; i < checkpointCount - 1; i++) {
                int dx = readSignedByte(mapStream, 1);
                int dy = readSignedByte(mapStream, 1);
                cx += dx;
                cy += dy;
                // The third value of each triple is the path length so far; deltas (3, 4) add
                // isqrt(25) = 5.
                accLength = (short) (accLength + distance(dx, dy));
                trackData[wpIdx++] = (short) cx;
                trackData[wpIdx++] = (short) cy;
                trackData[wpIdx++] = accLength;
            }
            int dx = px - cx;
            int dy = py - cy;
            accLength = (short) (accLength + distance(dx, dy));
            trackData[wpIdx++] = (short) px;
            trackData[wpIdx++] = (short) py;
            trackData[wpIdx++] = accLength;
            // Total loop length, including the closing segment back to the start.
            trackLength = accLength;
            mapStream.close();
            Image preview = Image.createImage(44, 44);
            Graphics g = preview.getGraphics();
            g.setColor(0x3D3D3D);
            g.fillRect(0, 0, preview.getWidth(), preview.getHeight());
            int wp = 0;
            // Preview coordinates are world pixels / 25, plus a 2-pixel margin.
            px = trackData[wp++] / 25 + 2;
            py = trackData[wp++] / 25 + 2;
            wp++;
            g.setColor(0);
            // Black pass: each segment is drawn four times, shifted one pixel each way, to outline
            // the white line drawn next.
            for (int i = 0; i < checkpointCount; i++) {
                int nx = trackData[wp++] / 25 + 2;
                int ny = trackData[wp++] / 25 + 2;
                wp++;
                g.drawLine(px - 1, py, nx - 1, ny);
                g.drawLine(px + 1, py, nx + 1, ny);
                g.drawLine(px, py - 1, nx, ny - 1);
                g.drawLine(px, py + 1, nx, ny + 1);
                px = nx;
                py = ny;
            }
            wp = 0;
            px = trackData[wp++] / 25 + 2;
            py = trackData[wp++] / 25 + 2;
            wp++;
            g.setColor(0xFFFFFF);
            // The white line follows the same checkpointCount segments, ending at the closing
            // start point.
            for (int i = 0; i < checkpointCount; i++) {
                int nx = trackData[wp++] / 25 + 2;
                int ny = trackData[wp++] / 25 + 2;
                wp++;
                g.drawLine(px, py, nx, ny);
                px = nx;
                py = ny;
            }
            miniMap = Image.createImage(preview);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hides the 16x10 visible window for the start reveal: saves each tile, marks the map cell -1
     * (drawn as tile 255), and shuffles the reveal order with 100 random swaps.
     */
    private static void beginTileReveal() {
        startAnimState = 1;
        startAnim = true;
        startAnimIndex = 0;
        wipeTiles = new byte[160];
        wipeOrder = new byte[160];
        // Same visible-window index as in paintRace, so the hidden cells are exactly those on
        // screen.
        int tilePos = (camX >> 4) + (camY << 2 & 0xffffffc0);
        int i = 0;
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 16; col++) {
                wipeTiles[i] = trackTiles[tilePos];
                wipeOrder[i] = (byte) i;
                trackTiles[tilePos] = -1;
                tilePos++;
                i++;
            }
            tilePos += 48;
        }
        for (i = 0; i < 100; i++) {
            int first = randomInt(wipeTiles.length);
            int second = randomInt(wipeTiles.length);
            int temp = wipeOrder[first] & 255;
            wipeOrder[first] = wipeOrder[second];
            wipeOrder[second] = (byte) temp;
        }
    }

    /**
     * Advances the running animation. State 1 puts back up to 5 tiles per tick, so 160 tiles take
     * 32 ticks; state 2 only checks the step count that drawStartWipe raises.
     */
    private static void animateStart() {
        boolean done = true;
        if (startAnimState == 1) {
            int drawn = 0;
            while (startAnimIndex < wipeTiles.length && drawn < 5) {
                int srcIdx = wipeOrder[startAnimIndex] & 255;
                int row = srcIdx / 16;
                int col = srcIdx % 16;
                // The map index is recomputed from the current camera with the same formula as
                // beginTileReveal, so each tile returns to the cell it was taken from while the
                // camera stays put.
                int tilePos = (camX >> 4) + (camY << 2 & 0xffffffc0) + ((row << 6) + col);
                trackTiles[tilePos] = wipeTiles[srcIdx];
                startAnimIndex++;
                drawn++;
                done = false;
            }
        } else if (startAnimState == 2) {
            // The closing wipe ends once drawStartWipe has run more than 15 steps.
            done = startAnimIndex > 15;
        }
        if (done) {
            finishStartAnim();
        }
    }

    /**
     * Starts the closing wipe; updateRace then calls animateStart each tick until finishStartAnim
     * runs.
     */
    private static void beginStartAnim() {
        startAnimState = 2;
        startAnim = true;
        startAnimIndex = 0;
    }

    /**
     * In state 2, draws two staircases of 16 squares, one starting at startAnimIndex * 32 and
     * stepping left, the other at (7 - startAnimIndex) * 32 - 16 and stepping right, one row down
     * per square. Returns false so paintRace draws no race frame.
     */
    private static boolean drawStartWipe(Graphics g) {
        if (startAnimState == 2) {
            g.setColor(0x2E2E2E);
            int fx1 = startAnimIndex << 5;
            int fx2 = (7 - startAnimIndex << 5) - 16;
            int wy = 0;
            for (int row = 0; row < 16; row++) {
                g.fillRect(fx1, wy, 16, 16);
                g.fillRect(fx2, wy, 16, 16);
                fx1 -= 16;
                fx2 += 16;
                wy += 16;
            }
            startAnimIndex++;
            return false;
        }
        return true;
    }

    /**
     * After the closing wipe, the menus are prepared and the player goes to the name editor when
     * placing is below 5, otherwise to the result menu.
     */
    private static void finishStartAnim() {
        wipeTiles = null;
        wipeOrder = null;
        startAnim = false;
        if (startAnimState == 2) {
            initFonts();
            if (placing < 5) {
                showNameEditor();
            } else {
                showResultMenu();
            }
        }
        collectGarbage();
    }

    /**
     * Builds a run-length encoded surface map (2 bits type, 6 bits length) of each built-in
     * track and stores it once in the record store.
     */
    public static void loadThumbnails() {
        // Built-in tracks 1-4 use records named thumb1 to thumb4; an existing record is never
        // rebuilt.
        for (int t = 0; t < 4; t++) {
            int slot = t + 1;
            String recName = "thumb" + slot;
            if (recordSize(recName) == -1) {
                try {
                    InputStream mapStream = openTrackStream(slot);
                    int tileType = 0;
                    int currentRun = 0;
                    int i = 0;
                    int ti = 0;

                    if (mapStream != null) {
                        mapStream.skip(2);
                        readLine(mapStream);
                        // Skips the heading byte that loadTrack reads.
                        mapStream.skip(1);
                        while (i < 4096) {
                            int value = mapStream.read() & 255;
                            int next;
                            int tile;
                            if (value == 255) {
                                next = mapStream.read() & 255;
                                tile = mapStream.read() & 255;
                            } else {
                                tile = value;
                                next = 1;
                            }
                            // Every tile value is mapped to one of three surface types by the
                            // fixed lists below.
                            int curType;
                            if (tile != 70 && tile != 116 && tile != 117 && tile != 118 && tile != 101 && tile != 129
                                    && tile != 126 && tile != 127 && tile != 142 && tile != 143
                                    && (tile < 247 || tile > 253)
                                    && tile != 237 && tile != 38 && tile != 39 && tile != 54 && tile != 55
                                    && tile != 147 && tile != 163 && tile != 179) {
                                if (tile >= 144 && tile <= 146 || tile >= 160 && tile <= 162
                                        || tile >= 176 && tile <= 178
                                        || tile >= 192 && tile <= 194 || tile >= 208 && tile <= 210
                                        || tile >= 224 && tile <= 226 || tile >= 240 && tile <= 242
                                        || tile == 174 || tile == 175 || tile == 206 || tile == 222) {
                                    curType = 1;
                                } else if (tile != 71 && tile != 87 && tile != 128 && tile != 130 && tile != 131
                                        && tile != 158 && tile != 159 && tile != 190 && tile != 191 && tile != 205
                                        && tile != 207 && tile != 221 && tile != 223 && tile != 119
                                        && (tile < 195 || (tile & 0xf) < 3 || (tile & 0xf) > 6) && (tile > 115
                                        || (tile & 0xf) >= 8 || tile == 86 || tile == 100 || tile == 6 || tile == 7
                                        || tile == 22 || tile == 23 || tile == 102 || tile == 103)) {
                                    curType = 0;
                                } else {
                                    curType = 2;
                                }
                            } else {
                                curType = 1;
                            }

                            // A tile of the current type extends the run by its count: 1 for a
                            // single byte, the run length for a 255 entry.
                            if (curType == tileType) {
                                currentRun += next;
                                continue;
                            }
                            int left;
                            // Runs over 63 are split into 63-length bytes. Example: 130 tiles of
                            // type 2 become 0xBF, 0xBF, 0x84.
                            for (left = currentRun; left > 63; left -= 63) {
                                trackTiles[ti++] = (byte) (0x3f | tileType << 6);
                            }
                            trackTiles[ti++] = (byte) (left & 0x3f | tileType << 6);
                            // i counts the tiles already written out, and the run just ended is
                            // added to it.
                            i += currentRun;
                            currentRun = next;
                            tileType = curType;
                        }
                        mapStream.close();
                        // Only the first ti bytes of trackTiles hold this thumbnail.
                        saveRecordLength(recName, trackTiles, ti);
                    }
                } catch (Exception e) {
                    System.out.println("this error////////////////");
                }
            }
        }
    }

    /**
     * Prepares the menus after a race or at start: fonts, a fresh 30-slot sprite array, empty text
     * input, and the menu screen in place of the race screen.
     */
    public static void initFonts() {
        raceOver = false;
        ensureBodyFont();
        fontTiny = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontMenu = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        sprites = new Sprite[30];
        resetTextInput();
        if (canvas.screenState == 1) {
            canvas.screenState = 0;
        }
    }

    public static void ensureBodyFont() {
        if (fontText == null) {
            fontText = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
    }

    /**
     * Frees menu data before a race starts, called by tickMenus ahead of startRace.
     */
    public static void resetGameState() {
        sprites = null;
        selectedItem = null;
        editingStyle = null;
        CarStyle.clearCache();
        clearTextInput();
        menuLabels = null;
        menuActions = null;
        fontText = null;
        fontTiny = null;
        fontMenu = null;
        fontLarge = null;
        System.gc();
    }

    /**
     * Handles a menu action. The first switch treats keyAction as an entry or index on the current
     * screen and returns true when it used it. Otherwise the screen is cleared and the second
     * switch treats keyAction as the code of a screen to open, returning false.
     */
    public static boolean handleSoftKey(int keyAction) {
        switch (menuState) {
            case -40:
                // Help pages give their hidden entry action page + 2, so page 0's entry (2) shows
                // page 1.
                if (keyAction >= 0) {
                    clearItems();
                    showHelpPage(keyAction - 1);
                    return true;
                }
                break;
            case -25:
                if (keyAction > 0) {
                    if (keyAction == 4) {
                        for (int i = 0; i < 3; i++) {
                            // Entry 4 resets all three bindings to 9999 and redraws their names.
                            saveKeyConfig(i, 9999);
                            showKeyBinding(i + 1, 9999);
                        }
                        return true;
                    }
                    // Rows 1-3 start a rebind; passing 0 makes showKeyBinding wait for the next
                    // key.
                    showKeyBinding(keyAction, 0);
                    return true;
                }
                break;
            case -23:
                switch (keyAction) {
                    case 1:
                        // Retry keeps the loaded track, since startRace skips loadTrack while
                        // start positions are held.
                        clearRaceRef();
                        trainingMode = true;
                        clearItems();
                        pendingAction = -12;
                        return true;
                    case 2:
                        gameMode = selectedMode;
                        clearItems();
                        startRaceMenu();
                        return true;
                    case 4:
                        trainingMode = true;
                        gameMode = 5;
                        // Challenging this run: the record just made becomes the rival for mode 5.
                        selectedRecord = currentRecord;
                        clearItems();
                        showCarList();
                        return true;
                    default:
                        break;
                }
                break;
            case -22:
                switch (keyAction) {
                    case 1:
                        deleteCharacter();
                        return true;
                    case 2:
                        // An empty name keeps the editor open.
                        if (!inputText.equals("")) {
                            HighScore record = currentRecord;
                            clearItems();
                            if (record != null) {
                                record.name = inputText;
                                // The flag passed to save is true only when the run was a new
                                // best.
                                record.save(placing == 0);
                                HighScore.pruneLevel(record.mode, record.level);
                                showScoreTable(record.level, record.mode, true);
                            } else {
                                showResultMenu();
                            }
                        }
                        return true;
                    default:
                        break;
                }
                break;
            case -21:
                switch (menuParam) {
                    case -38:
                    // menuParam holds the screen that opened the list: -21 and -38 continue to car
                    // selection, -37 deletes the shown record.
                    case -21:
                        if (keyAction >= 0) {
                            clearItems();
                            showCarList();
                            return true;
                        }
                        break;
                    case -37:
                        if (keyAction >= 0) {
                            selectedRecord.delete();
                            clearItems();
                            showRaceMenu();
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -19:
                switch (keyAction) {
                    case 1:
                        deleteCharacter();
                        return true;
                    case 2:
                        if (!"".equals(inputText)) {
                            if (editingStyle != null) {
                                // The typed name is stored in the style before it is saved, and
                                // selectedCar then points at its position in the list.
                                editingStyle.name = inputText;
                                editingStyle.saveStyle();
                                selectedCar = editingStyle.indexInList();
                                editingStyle = null;
                            }
                            clearItems();
                            showCarList();
                        }
                        return true;
                    default:
                        break;
                }
                break;
            case -18:
                // Every action except the editor rows 0 and 1 leaves the paint editor, so preview
                // images are dropped first; this covers the back action -17.
                if (keyAction != 0 && keyAction != 1) {
                    clearFrames();
                }
                if (keyAction == 2) {
                    clearItems();
                    showNameInput();
                }
                if (keyAction >= 0) {
                    return true;
                }
                break;
            case -17:
                if (keyAction >= 0) {
                    // Entry 998's value was overwritten with the style index, so selecting it
                    // arrives here as that index.
                    selectedCar = keyAction;
                    clearItems();
                    canvas.removeCommands();
                    // The race starts through tickMenus once the screen has faded.
                    pendingAction = -12;
                    return true;
                }
                // After a style is deleted, the editor shows the style before it; minValue in
                // showCarSelect limits the index.
                if (keyAction == -35 && editingStyle != null) {
                    int style = editingStyle.indexInList();
                    if (editingStyle.deleteStored()) {
                        showCarSelect(style - 1, -1);
                    }
                    return true;
                }
                break;
            case -16:
                if (keyAction >= 0) {
                    clearItems();
                    if (gameMode == 5) {
                        // The record list starts again from its first record.
                        challengeIndex = 0;
                        showRecordList();
                    } else {
                        showCarList();
                    }
                    return true;
                }
                break;
            case -15:
                if (keyAction > 0) {
                    // keyAction is mode 4 or 5 from the race menu.
                    gameMode = keyAction;
                    selectedMode = keyAction;
                    clearItems();
                    listIndex = 0;
                    startRaceMenu();
                    return true;
                }
                break;
            case -14:
                if (keyAction > 0) {
                    clearItems();
                    gameMode = keyAction;
                    selectedMode = keyAction;
                    startRaceMenu();
                    return true;
                }
                break;
            case -13:
                switch (keyAction) {
                    case 1:
                        deleteCharacter();
                        return true;
                    case 2:
                        if (inputText.length() != 0) {
                            // Saves the nickname and keeps it on the canvas; the next screen
                            // depends on atStart.
                            saveRecordString("nick", inputText);
                            canvas.nick = inputText;
                            clearItems();
                            if (atStart) {
                                showTitle();
                            } else {
                                showSettings();
                            }
                        }
                        return true;
                    case 3:
                        if (inputText.length() != 0) {
                            clearItems();
                            if (atStart) {
                                showTitle();
                            } else {
                                showSettings();
                            }
                        }
                        return true;
                    default:
                        break;
                }
                break;
            case -10:
                System.out.println("back...........");
                if (keyAction >= 0) {
                    return true;
                }
                break;
            case -8:
                if (keyAction > 0) {
                    // keyAction is a track id; its score table opens in mode 2.
                    showTrackMenu(keyAction);
                    return true;
                }
                break;
            case -6:
                if (keyAction == 1) {
                    clearItems();
                    showTitle();
                    return true;
                }
                if (keyAction == 2) {
                    clearItems();
                    // The next-page entry only works from page 0.
                    if (menuParam == 0) {
                        showCreditsPage(1);
                        menuParam = 1;
                    }
                    return true;
                }
                break;
            case -5:
                if (keyAction == 1) {
                    showSettings();
                    return true;
                }
                break;
            default:
                break;
        }

        // The current screen did not use the action, so it is cleared and the action is read as
        // the code of the next screen.
        clearItems();
        switch (keyAction) {
            case -40:
                showHelp();
                break;
            case -37:
                menuParam = keyAction;
                showRecordDetail(0, 0, HighScore.loadAllChallenges());
                break;
            case -25:
                showKeySettings();
                break;
            case -23:
                showResultMenu();
                break;
            case -21:
                showRecordList();
                break;
            case -18:
                showPaintMenu();
                break;
            case -17:
                showCarList();
                break;
            case -16:
                startRaceMenu();
                break;
            case -15:
                showRaceMenu();
                break;
            case -14:
                showModeMenu();
                break;
            case -8:
                showHighScores();
                break;
            case -7:
                pendingAction = -7;
                break;
            case -6:
                showCredits();
                break;
            case -5:
                showSettings();
                break;
            case -3:
                showRecordScope();
                break;
            case -2:
                pendingAction = -12;
                break;
            case -1:
                showTitle();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Handles left and right (-1 and 1). The arrow sprite with that id holds the neighbouring
     * index, or -1 at an end, in which case nothing happens. Returns false while sprites are still
     * animating.
     */
    public static boolean handleListAction(int actionCode) {
        if (activeSprites == 0 && removingSprites == 0) {
            switch (menuState) {
                case -21: {
                    int index = findItemById(actionCode).value;
                    if (index >= 0) {
                        showChallengeDetail(index, actionCode);
                    }
                    break;
                }
                case -18:
                    // In the paint editor the arrow value is 1 when movement is possible, and the
                    // direction itself is passed on.
                    if (findItemById(actionCode).value > 0) {
                        showPaintEditor(actionCode);
                    }
                    break;
                case -17: {
                    int index = findItemById(actionCode).value;
                    if (index >= 0) {
                        showCarSelect(index, actionCode);
                    }
                    break;
                }
                case -16: {
                    int index = findItemById(actionCode).value;
                    if (index >= 0) {
                        showTrackSelect(index, actionCode);
                    }
                    break;
                }
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    public static void showTitle() {
        // Any race state left over is released when the title appears.
        endRace();
        menuLabels = new String[]{"开始", "高分", "帮助", "关于"};
        menuActions = new int[]{-14, -8, -40, -6};
        // menuState still holds the screen being left, so the cursor lands on the entry that
        // opened it; indexOf falls back to 0.
        menuCursor = indexOf(menuActions, menuState);
        addTitle("越野也疯狂");
        buildList(100);
        setSoftKeysSelect(-7, "退出");
        // Once the title has shown, the nickname screen returns to settings instead.
        atStart = false;
        menuState = -1;
    }

    public static void showRecordScope() {
        menuLabels = new String[]{"Local", "Global", "Submit Local"};
        menuActions = new int[]{-8, -9, 100};
        // From the title the cursor starts at the top, otherwise on the entry matching the
        // previous screen.
        if (menuState == -1) {
            menuCursor = 0;
        } else {
            menuCursor = indexOf(menuActions, menuState);
        }
        addTitle("选择");
        buildDefaultList();
        showSoftKeys(-1);
        menuState = -3;
    }

    public static void showHighScores() {
        String[] names = trackNames();
        int[] ids = trackIds();
        int count = ids.length;
        menuLabels = new String[count];
        menuActions = new int[count];
        int index = 0;
        // Entry values are track ids, which handleSoftKey passes to showTrackMenu.
        for (int i = 0; i < count; i++) {
            menuLabels[index] = names[i];
            menuActions[index++] = ids[i];
        }
        menuCursor = indexOf(menuActions, menuState);
        addTitle("高分");
        buildList(100);
        showSoftKeys(-1);
        menuState = -8;
    }

    public static void showTrackMenu(int trackId) {
        showScoreTable(trackId, 2, false);
    }

    public static void showMenuAt(int index, int mode) {
        showScoreTable(index, mode, false);
    }

    /**
     * Shows the best runs for a track and mode. The first call builds the title and mode entries;
     * while menuState is already -10, scrolling between modes only replaces the record rows with
     * ids 100-104 and 200-204.
     */
    public static void showScoreTable(int index, int mode, boolean isFinish) {
        menuParam = index;
        if (menuState != -10) {
            // The high-score entry for this track gets a new type and delay before clearItems
            // removes every item.
            Sprite item = findMenuItemByValue(index);
            if (item != null) {
                item.setType((byte) 1);
                item.delay = 3;
            }

            clearItems();
            item = addItem(17, 0, -40, 0, 10, 3);
            item.initText(trackName(index), fontText);
            item.delay = 12;
            if (isFinish) {
                // After a finish there is one hidden entry whose action -23 reaches the result
                // menu through the generic part of handleSoftKey.
                menuLabels = new String[]{""};
                menuActions = new int[]{-23};
            } else {
                menuLabels = new String[]{"训练", "挑战赛"};
                menuActions = new int[]{2, 3};
            }
            buildList(80);
            if (isFinish) {
                setSoftKeys(0, null, "完成");
                menuCursor = 0;
            } else {
                setSoftKeys(-8, "返回", null);
                // The cursor lands on the entry whose action equals mode, 2 or 3.
                menuCursor = indexOf(menuActions, mode);
            }
        }
        int recIdx;
        for (recIdx = 0; recIdx < 5; recIdx++) {
            Sprite elem = findItemById(100 + recIdx);
            if (elem != null) {
                elem.remove();
            }
            elem = findItemById(200 + recIdx);
            if (elem != null) {
                elem.remove();
            }
        }
        HighScore[] records = HighScore.listSorted(mode, index);
        int yp = 76;
        if (records != null) {
            for (recIdx = 0; recIdx < records.length; recIdx++) {
                int col;
                // After a finish the player's new row is highlighted.
                if (isFinish && placing == recIdx) {
                    col = 0xD2FF;
                } else {
                    col = 0xFFFFFF;
                }
                Sprite item = addItem(20, -120, 120, 4, yp, 0);
                item.initText((recIdx + 1) + "." + records[recIdx].name, fontMenu);
                item.delay = 8 + recIdx;
                item.id = 100 + recIdx;
                item.color = col;
                item = addItem(24, 120, 120, -6, yp, 0);
                item.initText(formatTimeString(records[recIdx].score, ":"), fontMenu);
                item.delay = 10 + recIdx;
                item.id = 200 + recIdx;
                item.color = col;
                yp += 21;
            }
        }
        // recIdx stays 0 when no records are returned, and a single centred message replaces the
        // rows.
        if (recIdx == 0) {
            yp += 20;
            Sprite marker = addItem(17, -200, yp, 0, yp, 0);
            marker.initText("目前没有成绩", fontMenu);
            marker.delay = 4;
            marker.id = 100;
        }
        menuState = -10;
    }

    public static void showModeMenu() {
        menuLabels = new String[]{"训练", "挑战赛"};
        menuActions = new int[]{2, -15};
        if (menuState == -1) {
            menuCursor = 0;
        } else {
            menuCursor = indexOf(menuActions, menuState);
        }
        addTitle("选择游戏模式");
        buildList(100);
        showSoftKeys(-1);
        menuState = -14;
    }

    public static void startRaceMenu() {
        // Clears any race state and reopens the track list at the last index shown.
        endRace();
        showTrackSelect(listIndex, 0);
    }

    /**
     * Shows one track of the list with arrows to its neighbours. Mode 5 lists only tracks that
     * have records; other modes list the four built-in tracks. The preview, arrows and hidden
     * selector 998 are built once; every call replaces the title and updates the arrows.
     */
    public static void showTrackSelect(int index, int transition) {
        int[] list;
        if (gameMode == 5) {
            list = HighScore.listKeysWithData();
        } else {
            list = trackIds();
        }
        int itemCount = list.length;
        int trackKey = list[index];
        String title = trackName(trackKey);
        menuLabels = new String[itemCount + 1];
        menuActions = new int[itemCount + 1];
        if (menuState != -16) {
            Image frameImage = Image.createImage(68, 68);
            int frameX = 88;
            int frameY = 88;
            Sprite trackPreview = addItem(20, -80, frameY, frameX, frameY, 0);
            trackPreview.initImage(frameImage);
            trackPreview.delay = 5;
            trackPreview.id = 999;
            frameY += 25;
            Sprite label = addItem(20, -60, frameY, -60, frameY, 2);
            label.initArrow(-1);
            label.id = -1;
            Sprite moreArrow = addItem(24, 60, frameY, 60, frameY, 3);
            moreArrow.initArrow(1);
            moreArrow.id = 1;
            menuCursor = 0;
            menuLabels = new String[]{"."};
            menuActions = new int[]{index};
            // A single hidden entry whose value is set to the track index below, so select passes
            // the index to handleSoftKey.
            buildList(40)[0].id = 998;
            if (gameMode != 5 && gameMode != 4) {
                showSoftKeys(-14);
            } else {
                showSoftKeys(-15);
            }
        }
        findItemById(998).value = index;
        // The preview image is named after the track id.
        findItemById(999).image = loadPng(String.valueOf(trackKey));
        Sprite label = findItemById(1000);
        if (label != null) {
            // Moving left flips the start x of the old and new titles, so they slide the opposite
            // way.
            if (transition == -1) {
                label.setType((byte) 2);
            }
            label.remove();
        }
        Sprite trackTitle = addTitle(title);
        trackTitle.id = 1000;
        if (transition == -1) {
            trackTitle.posX = (short) -trackTitle.posX;
        }
        Sprite arrow = findItemById(-1);
        // An arrow with a neighbour moves into view with value index plus or minus one; at an end
        // it is parked at 60 pixels with value -1, which handleListAction ignores.
        if (index > 0) {
            arrow.value = index - 1;
            arrow.setTargetX(5);
        } else {
            arrow.value = -1;
            arrow.setTargetX(-60);
        }
        arrow = findItemById(1);
        if (index < list.length - 1) {
            arrow.value = index + 1;
            arrow.setTargetX(-5);
        } else {
            arrow.value = -1;
            arrow.setTargetX(60);
        }
        listIndex = index;
        // trackId is what startRace and the record lists use.
        trackId = list[index];
        menuState = -16;
    }

    public static void showCarList() {
        // Entering car selection drops the loaded track, so the next startRace loads it again.
        clearTrackData();
        clearFrames();
        showCarSelect(selectedCar, 0);
    }

    /**
     * Shows one car style with arrows to its neighbours and a rotating preview. index is limited
     * to the last style.
     */
    public static void showCarSelect(int index, int direction) {
        carImages[0] = null;
        if (menuState != -17) {
            CarStyle.loadImageData();
            CarStyle.initCrcTable();
            menuLabels = new String[]{"开始", "创建车型", "删除车型"};
            menuActions = new int[]{-2, -18, -35};
            buildList(60)[0].id = 998;
            int xpos = 110;
            int ypos = 110;
            Sprite label = addItem(20, -60, ypos, -60, ypos, 2);
            label.initArrow(-1);
            label.id = -1;
            Sprite moreArrow = addItem(24, 60, ypos, 60, ypos, 3);
            moreArrow.initArrow(1);
            moreArrow.id = 1;
            label = addItem(20, -60, ypos, xpos, ypos, 0);
            label.initImage(null);
            label.delay = 5;
            label.id = 555;
            label.resetOnRemove = false;
            // Back from car selection returns to the result menu when opened from there, otherwise
            // to track selection.
            switch (menuState) {
                case -23:
                    showSoftKeys(-23);
                    break;
                default:
                    showSoftKeys(-16);
                    break;
            }
            addTitle("选择车型");
        }
        CarStyle[] styles = CarStyle.getStyles();
        index = minValue(styles.length - 1, index);
        editingStyle = styles[index];
        Sprite styleSelector = findItemById(998);
        styleSelector.value = index;
        Sprite temp = findItemById(1000);
        if (temp != null) {
            if (direction == -1) {
                temp.setType((byte) 2);
            }
            temp.remove();
        }
        Sprite styleName = addLabel(editingStyle.name, 60);
        styleName.id = 1000;
        if (direction == -1) {
            styleName.posX = (short) -styleName.posX;
        }
        Sprite moreArrow = findItemById(-1);
        if (index > 0) {
            moreArrow.value = index - 1;
            moreArrow.setTargetX(5);
        } else {
            moreArrow.value = -1;
            moreArrow.setTargetX(-60);
        }
        moreArrow = findItemById(1);
        if (index < styles.length - 1) {
            moreArrow.value = index + 1;
            moreArrow.setTargetX(-5);
        } else {
            moreArrow.value = -1;
            moreArrow.setTargetX(60);
        }
        // The preview image is rebuilt from the shown style each time.
        CarStyle.applyPalette(trackTiles, editingStyle);
        refreshCarImage();
        menuCursor = 0;
        menuState = -17;
    }

    public static void refreshCarImage() {
        carImages[0] = null;
        carImages[0] = CarStyle.loadImage();
    }

    public static void showPaintMenu() {
        showPaintEditor(0);
    }

    /**
     * Paint editor. Row 0 picks one of seven parts and row 1 moves that part's palette index from
     * 0 to 8 with the arrows; direction is -1, 0 or +1. A new style starts with the default
     * indices 0 to 6 for the parts.
     */
    public static void showPaintEditor(int direction) {
        String[] partNames = new String[]{"车身", "条纹 A", "条纹 B", "条纹  A+B", "脸", "头发", "衣服"};
        boolean firstTime = menuState != -18;
        if (firstTime) {
            menuParam = 0;
            CarStyle.loadImageData();
            CarStyle.initCrcTable();
            int cx = 110;
            int cy = 110;
            menuLabels = new String[]{"赛车参数:", "颜色:", "保存"};
            menuActions = new int[]{0, 1, 2};

            Sprite[] sprites = buildDefaultList();

            setSoftKeysSelect(-17, "取消");

            sprites[0].setTargetY(cy - 64);
            sprites[1].setTargetY(cy - 16);
            sprites[2].setTargetY(cy + 30 + 20);
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].id = 20 + i;
            }

            menuCursor = 1;

            Sprite label = addItem(20, -60, cy, -60, cy, 2);
            label.initArrow(-1);
            label.id = -1;
            Sprite moreArrow = addItem(24, 60, cy, 60, cy, 3);
            moreArrow.initArrow(1);
            moreArrow.id = 1;

            cy += 20;
            label = addItem(20, -40, cy, cx, cy, 3);
            label.initImage(null);
            label.delay = 5;
            label.id = 555;
            label.resetOnRemove = false;

            cy -= 12;
            label = addItem(20, -128, cy, 84, cy, 3);
            label.initImage(null);
            label.delay = 5;
            label.id = 556;
            label.resetOnRemove = false;

            editingStyle = new CarStyle("New", new byte[]{0, 1, 2, 3, 4, 5, 6}, (byte) 0, false);
        }

        boolean moveLeft = false;
        boolean moveRight = false;
        int moveY = -1;
        boolean schemeChanged = firstTime;
        boolean allowXMove = firstTime;
        // The part name is rebuilt on first entry, and when row 0 is selected and an arrow was
        // pressed.
        if (firstTime || (menuCursor == 0 && direction != 0)) {
            Sprite browsePart = findItemById(10);
            if (browsePart != null) {
                if (direction == -1) {
                    browsePart.setType((byte) 2);
                }
                browsePart.remove();
            }
            // Keeps the part index within 0-6; part 6 plus 1 stays at 6.
            menuParam = maxValue(0, minValue(partNames.length - 1, menuParam + direction));
            int mx;
            if (direction == -1) {
                mx = 200;
            } else {
                mx = -200;
            }
            int my = findItemById(20).targetY;
            my += 26;

            // The new part name slides in from the side opposite the movement.
            browsePart = addItem(17, mx, my, 0, my, 3);
            browsePart.initText(partNames[menuParam], fontTiny);
            browsePart.id = 10;
            allowXMove = true;
        }
        if (menuCursor == 0) {
            moveLeft = menuParam > 0;
            moveRight = menuParam < partNames.length - 1;
            moveY = findItemById(10).targetY - 2;
        }
        if (menuCursor == 1) {
            moveLeft = true;
            moveRight = true;
            moveY = findItemById(21).targetY + 16 + 3;
            // The palette index changes by direction and is limited to 0-8; the arrow on a limit
            // is hidden.
            editingStyle.paletteIndices[menuParam] += direction;
            if (editingStyle.paletteIndices[menuParam] <= 0) {
                editingStyle.paletteIndices[menuParam] = 0;
                moveLeft = false;
            }
            if (editingStyle.paletteIndices[menuParam] >= 8) {
                editingStyle.paletteIndices[menuParam] = 8;
                moveRight = false;
            }
            if (direction != 0) {
                allowXMove = true;
                schemeChanged = true;
            }
        }
        if (schemeChanged) {
            CarStyle.applyPalette(trackTiles, editingStyle);
            refreshCarImage();
        }
        if (allowXMove) {
            int selW = 73;
            int selH = 9;
            boolean recreate = false;
            // The palette strip is 73x9: nine 8-pixel cells plus a border. It is built once and
            // later only its outlines are redrawn.
            if (carImages[1] == null) {
                recreate = true;
            } else if (carImages[1].getWidth() != selW) {
                recreate = true;
            }
            Graphics g;
            if (recreate) {
                carImages[1] = null;
                carImages[1] = Image.createImage(selW, selH);
                g = carImages[1].getGraphics();
                int[] colors = CarStyle.readPaletteColors();
                int px = 1;
                for (int color = 0; color < 9; color++) {
                    // draw color rect
                    g.setColor(colors[color]);
                    g.fillRect(px, 1, 7, 7);
                    px += 8;
                }
            } else {
                g = carImages[1].getGraphics();
            }
            // Black outlines surround every cell except the chosen one, which gets a white
            // outline; with palette index 3 the white rectangle is at x 24.
            g.setColor(0);
            int selPal = editingStyle.paletteIndices[menuParam];
            int px = 0;
            for (int i = 0; i < 9; i++) {
                if (selPal != i) {
                    g.drawRect(px, 0, 8, 8);
                }
                px += 8;
            }
            // highlight target color
            g.setColor(0xFFFFFF);
            g.drawRect(8 * selPal, 0, 8, 8);
        }
        // The arrows follow the selected row, and their value says whether they can move.
        Sprite arrow = findItemById(-1);
        if (moveY != -1) {
            arrow.setTargetY(moveY);
        }
        if (moveLeft) {
            arrow.setTargetX(5);
            arrow.value = 1;
        } else {
            arrow.setTargetX(-60);
            arrow.value = 0;
        }
        arrow = findItemById(1);
        if (moveY != -1) {
            arrow.setTargetY(moveY);
        }
        if (moveRight) {
            arrow.setTargetX(-5);
            arrow.value = 1;
        } else {
            arrow.setTargetX(60);
            arrow.value = 0;
        }
        menuState = -18;
    }

    /**
     * Name entry for a new car style; saving is handled by handleSoftKey under menuState -19.
     */
    public static void showNameInput() {
        addTitle("命名你的类型");
        int y = 70;
        Sprite label = addItem(20, -200, y, 10, y, 3);
        label.initText("", fontText);
        inputSprite = label;
        setInputText("");
        inputMode = 1;
        menuLabels = new String[]{"保存", "删除"};
        menuActions = new int[]{2, 1};
        menuCursor = 0;
        buildList(15);
        showSoftKeys(-18);
        menuState = -19;
    }

    /**
     * Builds the race menu: a new-race entry, plus a record challenge when any track has records.
     * With only one entry it skips the menu: from track selection back to the mode menu, otherwise
     * straight to a new mode 4 race, and returns false.
     */
    public static boolean showRaceMenu() {
        boolean showNew = HighScore.listKeysWithData().length != 0;
        boolean showRecord = HighScore.loadAll().length != 0;
        boolean showChallenge = HighScore.challengeKeys().length != 0;
        int entries = 1;
        if (showNew) {
            entries++;
        }
        if (entries == 1) {
            if (menuState == -16) {
                showModeMenu();
            } else {
                gameMode = 4;
                selectedMode = 4;
                startRaceMenu();
            }
            return false;
        }
        menuLabels = new String[entries];
        menuActions = new int[entries];
        int itemIndex = 0;
        menuLabels[itemIndex] = "新建比赛";
        menuActions[itemIndex] = 4;
        itemIndex++;
        if (showNew) {
            menuLabels[itemIndex] = "挑战比赛记录";
            menuActions[itemIndex] = 5;
            itemIndex++;
        }
        // From the mode menu the cursor starts at the top; otherwise it lands on the entry
        // matching the previous screen.
        if (menuState == -14) {
            menuCursor = 0;
        } else {
            menuCursor = indexOf(menuActions, menuState);
        }
        addTitle("挑战赛");
        buildList(100);
        showSoftKeys(-14);
        menuState = -15;
        return true;
    }

    public static void showRecordList() {
        menuParam = 1;
        showChallengeDetail(challengeIndex, 0);
    }

    /**
     * menuParam -21 makes the detail screen continue to car selection; the records are those of
     * the current track.
     */
    public static void showChallengeDetail(int index, int direction) {
        menuParam = -21;
        showRecordDetail(index, direction, HighScore.listForLevel(trackId));
    }

    /**
     * Shows one record with arrows to its neighbours and a preview of its car. The frame, selector
     * and car sprite are built once; the five text rows, ids 100-104, are replaced on every call.
     * records must contain index.
     */
    public static void showRecordDetail(int index, int direction, HighScore[] records) {
        HighScore record = records[index];
        boolean firstTime = menuState != -21;
        if (firstTime) {
            if (menuParam == -38) {
                addTitle("Challenger:");
            } else {
                addLabel("选择比赛", 30);
            }
            CarStyle.loadImageData();
            CarStyle.initCrcTable();
            menuLabels = new String[]{"."};
            menuActions = new int[]{0};
            buildList(34)[0].id = 998;
            showSoftKeys(-15);
            int cx1 = 110;
            int cy1 = 100;
            Sprite label1 = addItem(20, -60, cy1, -60, cy1, 2);
            label1.initArrow(-1);
            label1.id = -1;
            Sprite arrow1 = addItem(24, 60, cy1, 60, cy1, 3);
            arrow1.initArrow(1);
            arrow1.id = 1;
            cx1 -= 40;
            cy1 -= 20;
            Sprite carImg = addItem(20, -40, cy1, cx1, cy1, 3);
            carImg.initImage(null);
            carImg.delay = 5;
            carImg.id = 555;
            carImg.resetOnRemove = false;
        }
        Sprite recSelector = findItemById(998);
        recSelector.value = index;
        for (int txtIndex = 100; txtIndex <= 104; txtIndex++) {
            Sprite old = findItemById(txtIndex);
            if (old != null) {
                if (direction == -1) {
                    old.setType((byte) 2);
                }
                old.remove();
            }
        }
        Sprite label = findItemById(555);
        // Text rows are placed relative to the car preview sprite.
        int lx = label.targetX;
        int ly = label.targetY;
        int mx;
        if (direction == -1) {
            mx = 200;
        } else {
            mx = -200;
        }
        lx += 25;
        ly += 3;
        label = addItem(20, mx, ly, lx, ly, 3);
        label.initText(record.name, fontText);
        label.id = 100;
        label.delay = 5;
        ly += 25;
        label = addItem(17, mx, ly, 0, ly, 3);
        label.initText("创造时间：", fontText);
        label.id = 101;
        label.delay = 5;
        ly += fontText.getHeight() + 5;
        label = addItem(17, mx, ly, 0, ly, 3);
        label.initText(record.getLevelName(), fontText);
        label.id = 102;
        label.delay = 5;
        ly += fontText.getHeight() + 5;
        label = addItem(17, mx, ly, 0, ly, 3);
        label.initText("成绩：", fontText);
        label.id = 103;
        label.delay = 5;
        ly += fontText.getHeight() + 5;
        label = addItem(17, mx, ly, 0, ly, 3);
        label.initText(formatTimeString(record.score, ":"), fontText);
        label.id = 104;
        label.delay = 5;
        Sprite moreArrow = findItemById(-1);
        if (index > 0) {
            moreArrow.value = index - 1;
            moreArrow.setTargetX(5);
        } else {
            moreArrow.value = -1;
            moreArrow.setTargetX(-60);
        }
        moreArrow = findItemById(1);
        if (index < records.length - 1) {
            moreArrow.value = index + 1;
            moreArrow.setTargetX(-5);
        } else {
            moreArrow.value = -1;
            moreArrow.setTargetX(60);
        }
        CarStyle.applyPalette(trackTiles, record.style);
        carImages[0] = null;
        carImages[0] = CarStyle.loadImage();
        menuCursor = 0;
        challengeIndex = index;
        // The record shown becomes selectedRecord, which mode 5 races against.
        selectedRecord = record;
        menuState = -21;
    }

    /**
     * Result menu: retry (1), change map (2), and challenge this record (4) when the new record's
     * mode is 3. currentRecord must not be null.
     */
    public static void showResultMenu() {
        addTitle("比赛结束");
        boolean hasRetry = true;
        boolean hasChallenge = currentRecord.mode == 3;
        int itemCount = 1;
        if (hasRetry) {
            itemCount++;
        }
        if (hasChallenge) {
            itemCount++;
        }
        menuLabels = new String[itemCount];
        menuActions = new int[itemCount];
        int idx = 0;
        if (hasRetry) {
            menuLabels[idx] = "再试一次";
            menuActions[idx] = 1;
            idx++;
        }
        menuLabels[idx] = "改变地图";
        menuActions[idx] = 2;
        idx++;
        if (hasChallenge) {
            menuLabels[idx] = "挑战这次记录";
            menuActions[idx] = 4;
            idx++;
        }
        buildList(100);
        menuCursor = 0;
        setSoftKeysSelect(-1, "返回");
        menuState = -23;
    }

    /**
     * Name entry after a finish, prefilled with the stored nickname; the cursor starts on the
     * finish entry.
     */
    public static void showNameEditor() {
        addTitle("输入你的名字");
        int y = 70;
        Sprite nameField = addItem(20, -200, y, 10, y, 3);
        nameField.initText(canvas.nick, fontText);
        inputSprite = nameField;
        setInputText(canvas.nick);
        inputMode = 1;
        menuLabels = new String[]{"删除", "完成"};
        menuActions = new int[]{1, 2};
        menuCursor = 1;
        buildList(15);
        setSoftKeysSelect(0, null);
        menuState = -22;
    }

    public static void showSettings() {
        // The settings screen is built only when entering it.
        if (menuState != -5) {
            addTitle("设置");
            showSoftKeys(-1);
            int itemCount = 1;
            menuLabels = new String[itemCount];
            menuActions = new int[itemCount];
            int idx = 0;
            menuLabels[idx] = "按键设置";
            menuActions[idx] = -25;
            Sprite[] items = buildList(100);
            items[0].id = 123;
            if (items.length > 1) {
                items[1].id = 124;
            }
            menuCursor = 0;
        }
        menuState = -5;
    }

    public static void showKeySettings() {
        showKeyBinding(0, 0);
    }

    /**
     * Key-binding screen. Rows 201-204 carry the labels and rows 101-103 the bound key names;
     * rowIndex 1-3 with pressedKey 0 waits for a key, and a nonzero pressedKey shows its name.
     */
    public static void showKeyBinding(int rowIndex, int pressedKey) {
        if (menuState != -25) {
            addTitle("按键设置");
            showSoftKeys(-1);
            menuLabels = new String[]{"左转", "右转", "刹车", "恢复默认值"};
            int yp = 58;
            for (int i = 0; i < menuLabels.length; i++) {
                Sprite item = addItem(20, -200, yp, 10, yp, 2);
                item.initMenuItem(menuLabels[i], i, i + 1);
                item.id = 200 + i + 1;
                if (i < 3) {
                    item = addItem(24, 200, yp, -10, yp, 3);
                    item.initText(keyName(keyBindings[i], i), fontMenu);
                    item.id = 100 + i + 1;
                }
                // An extra 16-pixel gap separates the reset entry from the three bindings.
                if (i == 2) {
                    yp += 16;
                }
                yp += 16;
            }
            menuCursor = 0;
        }
        if (rowIndex != 0) {
            Sprite targetRow = findItemById(200 + rowIndex);
            int yp = targetRow.posY;
            int itemId = 100 + rowIndex;
            Sprite oldSprite = findItemById(itemId);
            if (oldSprite != null) {
                oldSprite.remove();
            }
            if (pressedKey == 0) {
                // wait for the next key press to bind it to this row
                menuParam = 1234;
                pendingKey = rowIndex;
            } else {
                menuParam = 0;
                Sprite keySprite = addItem(24, 200, yp, -10, yp, 3);
                keySprite.initText(keyName(pressedKey, rowIndex - 1), fontMenu);
                keySprite.id = itemId;
            }
        }
        menuState = -25;
    }

    /**
     * Names a key code: -1 to -4 and the number keys get fixed names, 9999 gets the default key of
     * action 0, 1 or 2, and other codes, including 9999 with another direction, fall through to
     * the generic form.
     */
    public static String keyName(int keyCode, int direction) {
        int number;
        switch (keyCode) {
            case -4:
                return "右";
            case -3:
                return "左";
            case -2:
                return "下";
            case -1:
                return "上";
            case Canvas.KEY_NUM0:
                number = 0;
                break;
            case Canvas.KEY_NUM1:
                number = 1;
                break;
            case Canvas.KEY_NUM2:
                number = 2;
                break;
            case Canvas.KEY_NUM3:
                number = 3;
                break;
            case Canvas.KEY_NUM4:
                number = 4;
                break;
            case Canvas.KEY_NUM5:
                number = 5;
                break;
            case Canvas.KEY_NUM6:
                number = 6;
                break;
            case Canvas.KEY_NUM7:
                number = 7;
                break;
            case Canvas.KEY_NUM8:
                number = 8;
                break;
            case Canvas.KEY_NUM9:
                number = 9;
                break;
            case 9999:
                if (direction == 0) {
                    return "左";
                }
                if (direction == 1) {
                    return "右";
                }
                if (direction == 2) {
                    return "下";
                }
            default:
                return "Key #" + keyCode;
        }
        return number + " 键";
    }

    public static void showCredits() {
        showCreditsPage(0);
    }

    /**
     * Credits page: four names per page, so page 1 shows entries 4-7, followed by a footer line.
     * Page 0 has a hidden entry with action 2 to reach page 1.
     */
    public static void showCreditsPage(int page) {
        menuParam = page;
        addLabel("鸣谢", 30);
        if (page == 0) {
            setSoftKeys(1, "返回", "下页");
            menuLabels = new String[]{"."};
            menuActions = new int[]{2};
            buildDefaultList();
        } else {
            setSoftKeys(1, "返回", null);
        }

        menuCursor = 0;
        String[] credits = new String[]{
            "Ann Sample",
            "Ben Sample",
            "Cara Sample",
            "Dan Sample",
            "Eve Sample",
            "Finn Sample",
            "Gus Sample",
            "Hal Sample",
        };
        int yp = 80;
        byte len = 4;
        int i;
        for (i = 0; i < len; i++) {
            Sprite creditName = addItem(17, -200, 40 + yp, 0, yp, 0);
            creditName.initText(credits[i + page * len], fontMenu);
            creditName.delay = 5 * i;
            yp += 21;
        }
        yp += 5;
        Sprite creditName = addItem(17, -200, 40 + yp, 0, yp, 0);
        creditName.initText("(c) 2003 Sample Studio Ltd.", fontMenu);
        creditName.delay = 5 * i;
        menuState = -6;
    }

    public static void showHelp() {
        menuParam = 0;
        showHelpPage(0);
    }

    /**
     * Four help pages, 0 to 3; other values show nothing.
     */
    public static void showHelpPage(int page) {
        String[] texts;
        switch (page) {
            case 0:
                texts = new String[]{"在游戏中，软键盘上", " 左软键 － 左转", " 右软键 － 右转",
                    "赛车自动加速。", " ", "在游戏中", "只能删除创建车型。", "输入名字时只能输入英文"};
                showHelpText(page, "控制", texts);
                break;
            case 1:
                texts = new String[]{"选择一种赛车类型", "或者自己创造。", "然后和其他的", "赛车对战，或是",
                    "采用限时模式，", "向自己的最好记录", "发起挑战。"};
                showHelpText(page, "如何操作", texts);
                break;
            case 2:
                texts = new String[]{"当心", "前行道路上的", "石油和障碍物，", "尽管助推器",
                    "能使你", "瞬间加速。", " "};
                showHelpText(page, "如何操作", texts);
                break;
            case 3:
                texts = new String[]{"客服电话：12345678", " ", "客服邮箱help@", "service.example", " ", "版本: 1.0"};
                showHelpText(page, "客服", texts);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a help page. Rows with ids 100 onward are removed and replaced, and every page but the
     * last gets a hidden next-page entry.
     */
    public static void showHelpText(int page, String title, String[] texts) {
        addLabel(title, 20);
        if (page == 3) {
            setSoftKeys(-1, "返回", null);
        } else {
            setSoftKeys(-1, "返回", "下页");
            menuLabels = new String[]{"."};
            menuActions = new int[]{page + 2};
            buildDefaultList();
        }
        menuCursor = 0;
        int yp = 72;
        for (int i = 0; i < texts.length; i++) {
            int itemId = 100 + i;
            Sprite old = findItemById(itemId);
            if (old != null) {
                old.remove();
            }
            Sprite label = addItem(17, -200, 40 + yp, 0, yp, 0);
            label.initText(texts[i], fontMenu);
            label.id = itemId;
            label.delay = 2 * i;
            yp += 21;
        }
        menuState = -40;
    }

    /**
     * Linear scans over the sprite slots; each returns the first match or null.
     */
    public static Sprite findMenuItemByValue(int value) {
        for (int i = 0; i < sprites.length; i++) {
            Sprite item = sprites[i];
            if (item == null) {
                continue;
            }
            if (item.isMenuItem() && item.value == value) {
                return item;
            }
        }
        return null;
    }

    public static Sprite findMenuItem(int menuIndex) {
        for (int i = 0; i < sprites.length; i++) {
            Sprite item = sprites[i];
            if (item == null) {
                continue;
            }
            if (item.isMenuItem() && item.menuIndex == menuIndex) {
                return item;
            }
        }
        return null;
    }

    public static Sprite findItemById(int id) {
        for (int i = 0; i < sprites.length; i++) {
            Sprite item = sprites[i];
            if (item == null) {
                continue;
            }
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first index holding value, or 0 when there is none, so a missing value puts the
     * cursor on the first entry.
     */
    public static int indexOf(int[] arr, int value) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == value) {
                return i;
            }
        }
        return 0;
    }

    public static Sprite addTitle(String text) {
        return addLabel(text, 20);
    }

    /**
     * Centred text that slides in from x -300.
     */
    public static Sprite addLabel(String text, int y) {
        Sprite item = addItem(17, -300, y, 0, y, 3);
        item.initText(text, fontText);
        item.delay = 4;
        return item;
    }

    public static Sprite[] buildDefaultList() {
        return buildList(0);
    }

    /**
     * Builds one sprite per label, centred around y 126 at 16-pixel steps. Offset 100 becomes -10
     * with 10 extra pixels per entry; offset 200 becomes -5 with 10 extra; 80, 60 and 15 add 5 per
     * entry. Example: 4 entries with 100 land at y 84, 110, 136, 162.
     */
    public static Sprite[] buildList(int offset) {
        int spacing = 0;
        Sprite lastItem = null;
        if (offset == 100) {
            offset = -10;
            spacing = 10;
        } else if (offset == 200) {
            offset = -5;
            spacing = 10;
        } else if (offset == 80 || offset == 60 || offset == 15) {
            spacing = 5;
        }
        Sprite[] sprites = new Sprite[menuLabels.length];

        for (int i = 0; i < menuLabels.length; i++) {
            int type;
            // Even and odd entries get different sprite types.
            if ((i & 0x1) == 0) {
                type = 2;
            } else {
                type = 3;
            }

            // entries are centred vertically around y = 126
            lastItem = addItem(17, 0, 250, 0, 126 + 16 * i - (menuActions.length * 16 >> 1) + offset + spacing * i, type);
            lastItem.initMenuItem(menuLabels[i], i, menuActions[i]);
            lastItem.delay = 4 + i * 2;
            sprites[i] = lastItem;
        }
        // A single entry is hidden; its screen uses it only to pass its value on select.
        if (menuActions.length == 1 && lastItem != null) {
            lastItem.visible = false;
        }
        return sprites;
    }

    public static void showSoftKeys(int backAction) {
        setSoftKeys(backAction, "返回", "选择");
    }

    public static void setSoftKeysSelect(int backAction, String backLabel) {
        setSoftKeys(backAction, backLabel, "选择");
    }

    /**
     * Stores the back action and replaces both commands. A null label becomes a single space.
     */
    public static void setSoftKeys(int action, String backLabel, String selectLabel) {
        backAction = action;
        if (backLabel == null) {
            backLabel = " ";
        }
        if (selectLabel == null) {
            selectLabel = " ";
        }
        canvas.removeCommands();
        canvas.exitCommand = null;
        canvas.selectCommand = null;
        canvas.exitCommand = new Command(backLabel, Command.OK, 1);
        canvas.selectCommand = new Command(selectLabel, Command.BACK, 1);
        canvas.addCommand(canvas.exitCommand);
        canvas.addCommand(canvas.selectCommand);
    }

    /**
     * Places a sprite in the first free slot and counts it as active. Returns null when all slots
     * are used.
     */
    public static Sprite addItem(int anchor, int startX, int startY, int targetX, int targetY, int type) {
        int emptySlot = -1;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == null) {
                emptySlot = i;
                break;
            }
        }
        if (emptySlot == -1) {
            return null;
        }
        Sprite item = new Sprite(anchor, startX, startY, targetX, targetY, type);
        sprites[emptySlot] = item;
        activeSprites++;
        return item;
    }

    /**
     * Moves each colour channel up to steps units toward the target. Example: from 0 toward
     * 0x2E2E2E in 10 steps gives 0x0A0A0A.
     */
    public static int blendColor(int from, int to, int steps) {
        int r = from >> 16 & 255;
        int toR = to >> 16 & 255;
        int g = from >> 8 & 255;
        int toG = to >> 8 & 255;
        int b = from & 255;
        int toB = to & 255;
        for (int i = 0; i < steps; i++) {
            r += signum(toR - r);
            g += signum(toG - g);
            b += signum(toB - b);
        }
        return (r << 16) | (g << 8) | b;
    }

    /**
     * True only once both colours have reached their targets; from black to 0x2E2E2E takes five
     * calls.
     */
    public static boolean updateFade(int targetColor, int targetColor2) {
        bgColor = blendColor(bgColor, targetColor, 10);
        bgColorTarget = blendColor(bgColorTarget, targetColor2, 10);
        return bgColor == targetColor && bgColorTarget == targetColor2;
    }

    /**
     * Menu tick. A pending action waits until no sprite is being removed, fades to black and then
     * runs. Otherwise the colours fade toward the menu colours, and sprites update only once the
     * fade is complete.
     */
    public static synchronized void tickMenus() {
        if (pendingAction != 0 && removingSprites == 0) {
            if (updateFade(0, 0)) {
                if (pendingAction == -12) {
                    resetGameState();
                    startRace();
                } else if (pendingAction == -7) {
                    canvas.shutdown();
                }
                pendingAction = 0;
            }
        } else if (updateFade(0x2E2E2E, 0x626262)) {
            spritesDirty = false;
            for (int i = 0; i < sprites.length; i++) {
                Sprite item = sprites[i];
                if (item != null) {
                    item.update();
                }
            }
            flushTextInput();
        }
        frameCount++;
    }

    public static boolean handleKeyEvent(int key) {
        // Any key press clears the canvas pause when it is visible.
        if (canvas.visible) {
            canvas.setPaused(false);
        }
        // While waiting for a binding, any key other than 121, 20 and 122 is saved for action
        // pendingKey - 1 and shown; those three leave the wait running.
        if (menuParam == 1234) {
            if (key != 121 && key != 20 && key != 122) {
                saveKeyConfig(pendingKey - 1, key);
                showKeyBinding(pendingKey, key);
            }
            return false;
        }
        boolean hasInputSprite = inputSprite != null;
        // With a text field active, 2, 4, 6 and 8 type letters, so only the directional codes -1
        // to -4 navigate.
        boolean isDownKey = key == -2 || (!hasInputSprite && key == Canvas.KEY_NUM8);
        boolean isUpKey = key == -1 || (!hasInputSprite && key == Canvas.KEY_NUM2);
        boolean isLeftKey = key == -3 || (!hasInputSprite && key == Canvas.KEY_NUM4);
        boolean isRightKey = key == -4 || (!hasInputSprite && key == Canvas.KEY_NUM6);
        // Select codes are 20, 122 and -5; back is 121.
        boolean isSelectKey = key == 20 || key == 122 || key == -5;
        boolean isBackKey = (key == 121);

        if (hasInputSprite) {
            switch (inputMode) {
                case 1: {
                    // multi-tap letters: range [start, end) of the character table per key
                    int start = -1;
                    // Key 1 covers five punctuation characters, 7 and 9 four letters, and the
                    // others three. Example: key 2 covers indices 6 to 9, "abc".
                    byte end = -1;
                    switch (key) {
                        case -8:
                            deleteCharacter();
                            break;
                        case Canvas.KEY_NUM0:
                            start = 0;
                            end = 1;
                            break;
                        case Canvas.KEY_NUM1:
                            start = 1;
                            end = 6;
                            break;
                        case Canvas.KEY_NUM2:
                            start = 6;
                            break;
                        case Canvas.KEY_NUM3:
                            start = 9;
                            break;
                        case Canvas.KEY_NUM4:
                            start = 12;
                            break;
                        case Canvas.KEY_NUM5:
                            start = 15;
                            end = 18;
                            break;
                        case Canvas.KEY_NUM6:
                            start = 18;
                            break;
                        case Canvas.KEY_NUM7:
                            start = 21;
                            end = 25;
                            break;
                        case Canvas.KEY_NUM8:
                            start = 25;
                            break;
                        case Canvas.KEY_NUM9:
                            start = 28;
                            end = 32;
                            break;
                        default:
                            break;
                    }
                    if (start != -1) {
                        if (end == -1) {
                            end = (byte) (start + 3);
                        }
                        appendCharacter(key, " .,-!?abcdefghijklmnopqrstuvwxyz".substring(start, end));
                    }
                    break;
                }
                case 2: {
                    int digit = -1;
                    switch (key) {
                        case -8:
                            deleteCharacter();
                            break;
                        case Canvas.KEY_NUM0:
                            digit = 0;
                            break;
                        case Canvas.KEY_NUM1:
                            digit = 1;
                            break;
                        case Canvas.KEY_NUM2:
                            digit = 2;
                            break;
                        case Canvas.KEY_NUM3:
                            digit = 3;
                            break;
                        case Canvas.KEY_NUM4:
                            digit = 4;
                            break;
                        case Canvas.KEY_NUM5:
                            digit = 5;
                            break;
                        case Canvas.KEY_NUM6:
                            digit = 6;
                            break;
                        case Canvas.KEY_NUM7:
                            digit = 7;
                            break;
                        case Canvas.KEY_NUM8:
                            digit = 8;
                            break;
                        case Canvas.KEY_NUM9:
                            digit = 9;
                            break;
                        default:
                            break;
                    }
                    if (digit != -1) {
                        setInputText(inputText + digit);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Navigation only acts when no sprite is animating and no action is pending.
        if (activeSprites == 0 && removingSprites == 0 && pendingAction == 0) {
            if (isSelectKey && selectedItem != null) {
                handleSoftKey(selectedItem.value);
            }
            if (isBackKey && backAction != 0) {
                handleSoftKey(backAction);
            }
            if (isUpKey) {
                scrollSelection(-1);
            }
            if (isDownKey) {
                scrollSelection(1);
            }
            if (isLeftKey) {
                handleListAction(-1);
            }
            if (isRightKey) {
                handleListAction(1);
            }
        }
        return true;
    }

    public static void resetTextInput() {
        inputText = "";
        lastKey = 0;
        lastKeyTime = 0L;
        keyCycle = 0;
        keyCommitted = true;
    }

    public static void clearTextInput() {
        inputText = null;
        inputSprite = null;
    }

    /**
     * A repeat press of the same key within one second replaces the last character with the next
     * one of the group; otherwise the text is cut to 7 and the group's first character appended.
     * Example: three quick presses of 2 after "ab" give "aba", "abb", "abc".
     */
    public static void appendCharacter(int key, String chars) {
        keyCommitted = false;
        if (currentTimeMillis() - lastKeyTime <= 1000L && key == lastKey) {
            keyCycle++;
            keyCycle %= chars.length();
            inputText = inputText.substring(0, inputText.length() - 1) + chars.charAt(keyCycle);
        } else {
            truncateInput(7);
            inputText = inputText + chars.substring(0, 1);
            keyCycle = 0;
        }
        lastKey = key;
        lastKeyTime = currentTimeMillis();
        setInputText(inputText);
    }

    /**
     * One second after the last press the letter is committed, so the next press of the same key
     * appends.
     */
    public static void flushTextInput() {
        if (currentTimeMillis() - lastKeyTime > 1000L && !keyCommitted) {
            setInputText(inputText);
            keyCycle = 0;
            keyCommitted = true;
        }
    }

    public static void deleteCharacter() {
        if (inputText.length() > 0) {
            inputText = inputText.substring(0, inputText.length() - 1);
            setInputText(inputText);
            lastKey = 0;
        }
    }

    public static void truncateInput(int max) {
        if (inputText.length() > max) {
            inputText = inputText.substring(0, max);
        }
    }

    /**
     * Limits text to 8 characters before it is shown in the input sprite.
     */
    public static void setInputText(String text) {
        inputText = text;
        truncateInput(8);
        if (inputSprite != null) {
            inputSprite.setTextWithCursor(text);
        }
    }

    /**
     * Moves the cursor by delta and wraps it. The paint editor reruns with direction 0 so its
     * arrows follow the new row; the score table reloads for the mode of the newly selected entry.
     */
    public static void scrollSelection(int delta) {
        int highest = highestMenuIndex();
        int lowest = lowestMenuIndex();
        // The cursor wraps between the largest and the smallest menuIndex. A single entry does not
        // scroll.
        if (lowest != highest) {
            menuCursor += delta;
            if (menuCursor < lowest) {
                menuCursor = highest;
            }
            if (menuCursor > highest) {
                menuCursor = lowest;
            }
            Sprite selected = findMenuItem(menuCursor);
            switch (menuState) {
                case -18:
                    showPaintMenu();
                    break;
                case -10:
                    showMenuAt(menuParam, selected.value);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * -1 when there are no menu items.
     */
    public static int highestMenuIndex() {
        int result = -1;
        for (int i = 0; i < sprites.length; i++) {
            Sprite item = sprites[i];
            if (item != null && item.isMenuItem()) {
                result = maxValue(result, item.menuIndex);
            }
        }
        return result;
    }

    /**
     * 10000 when there are no menu items.
     */
    public static int lowestMenuIndex() {
        int result = 10000;
        for (int i = 0; i < sprites.length; i++) {
            Sprite item = sprites[i];
            if (item != null && item.isMenuItem()) {
                result = minValue(result, item.menuIndex);
            }
        }
        return result;
    }

    /**
     * Draws the menu screen: a background fill, a checker pattern scrolling with wall-clock time,
     * the sprites, the palette strip at sprite 556 and the rotating car at sprite 555.
     */
    public static synchronized void paintMenus(Graphics g) {
        boolean shouldDraw = canvas.screenState == 0;

        if (shouldDraw) {
            g.setClip(0, 0, 240, 240);
            g.setColor(bgColor);
            g.fillRect(0, 0, 240, 240);
            g.setColor(bgColorTarget);
            // Time is taken in 60 ms units; the pattern moves one pixel per unit horizontally and
            // one per three vertically, wrapping every 40 pixels.
            long drawTime = System.currentTimeMillis() / 60L;
            int moveX = (int) -(drawTime % 40L);
            int moveY = (int) (-drawTime / 3L % 40L);
            for (int row = 0; row < 15; row++) {
                // Odd rows are shifted by 20 pixels to make the checker.
                int xPos = moveX - (row & 0x1) * 20;
                for (int col = 0; col < 8; col++) {
                    g.fillRect(xPos, moveY, 20, 20);
                    xPos += 40;
                }
                moveY += 20;
            }

            // The track preview gets a 2-pixel black shadow on its right and bottom edges.
            if (menuState == -16) {
                // drop shadow of the track preview
                Sprite selector = findItemById(999);
                if (selector != null) {
                    g.setColor(0);
                    int sx = selector.posX;
                    int sy = selector.posY;
                    int sw = 68;
                    int sh = 68;
                    g.fillRect(sx + sw, sy + 4, 2, sh - 2);
                    g.fillRect(sx + 4, sy + sh, sw - 4, 2);
                }
            }

            for (int i = 0; i < sprites.length; i++) {
                Sprite s = sprites[i];
                if (s == null) {
                    continue;
                }
                s.paint(g);
            }
            Image carImage = carImages[1];
            if (carImage != null) {
                Sprite nameSprite = findItemById(556);
                if (nameSprite != null) {
                    g.drawImage(carImage, nameSprite.posX, nameSprite.posY, 0);
                }
            }
            carImage = carImages[0];
            if (carImage != null) {
                Sprite carSprite = findItemById(555);
                if (carSprite != null) {
                    int carX = carSprite.posX;
                    g.setClip(carX, carSprite.posY, 20, 20);
                    WipeDrawer wipe = wrapGraphics(g);
                    // The car frame changes every 80 ms over 16 frames, and the Kart helpers turn
                    // it into the source offset for drawWipe.
                    int frame = (int) (System.currentTimeMillis() / 80L) & 0xF;
                    int imgX = Kart.bucketOffset(carX, frame, 20);
                    int imgY = Kart.alwaysZero(frame);

                    wipe.drawWipe(carImage, imgX, carSprite.posY, 0, imgY);
                }
            }

            // The two name entry screens also show the pointer keys image below the menu.
            if (menuState == -19 || menuState == -22) {
                g.setClip(0, 0, 240, 240);
                g.drawImage(pointerKeysImage, 0, 180, 20);
            }
        }
    }

    /**
     * Calls remove on every item; the slots are freed later through removeItem.
     */
    public static void clearItems() {
        for (int i = 0; i < sprites.length; i++) {
            Sprite item = sprites[i];
            if (item == null) {
                continue;
            }
            item.remove();
        }
        inputSprite = null;
        collectGarbage();
    }

    /**
     * Frees the slot holding item and counts one removal as finished.
     */
    public static void removeItem(Sprite item) {
        for (int i = 0; i < sprites.length; i++) {
            Sprite other = sprites[i];
            if (other != null && other == item) {
                sprites[i] = null;
            }
        }

        removingSprites--;
        spritesDirty = true;
    }

    /**
     * Counts one item as no longer active.
     */
    public static void releaseItem(Sprite item) {
        activeSprites--;
        if (activeSprites == 0) {
            onItemsCleared();
        }
    }

    public static void onItemsCleared() {
    }

    public static void stylesChanged() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Seconds since the epoch from the system clock.
     */
    public static int nowSeconds() {
        return (int) (new Date().getTime() / 1000L);
    }

    /**
     * Formats seconds as year, month and day in Chinese; Calendar.MONTH counts from 0.
     */
    public static String formatDate(int seconds) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(seconds * 1000L));
        String month = "";
        switch (c.get(Calendar.MONTH)) {
            case 0:
                month = "1月";
                break;
            case 1:
                month = "2月";
                break;
            case 2:
                month = "3月";
                break;
            case 3:
                month = "4月";
                break;
            case 4:
                month = "5月";
                break;
            case 5:
                month = "6月";
                break;
            case 6:
                month = "7月";
                break;
            case 7:
                month = "8月";
                break;
            case 8:
                month = "9月";
                break;
            case 9:
                month = "10月";
                break;
            case 10:
                month = "11月";
                break;
            case 11:
                month = "12月";
                break;
            default:
                break;
        }
        return c.get(Calendar.YEAR) + "年" + month + c.get(Calendar.DAY_OF_MONTH) + "日";
    }

    /**
     * Returns null when the resource is missing.
     */
    public static InputStream openResource(String resourceName) {
        InputStream is = null;
        try {
            is = canvas.getClass().getResourceAsStream(resourceName);
        } catch (Exception e) {
        }
        return is;
    }

    /**
     * Reads up to a zero byte, the end of the stream or an error, and does not include the
     * terminator; each byte becomes one char.
     */
    public static String readLine(InputStream is) {
        String line = "";
        int ch;
        do {
            try {
                ch = is.read();
            } catch (Exception e) {
                ch = 0;
                e.printStackTrace();
            }
            if (ch > 0) {
                line = line + ((char) ch);
            }
        } while (ch > 0);

        return line;
    }

    /**
     * Reads size bytes big-endian as an unsigned value. Example: 0x01, 0x2C with size 2 gives 300.
     * Returns -1 if read throws.
     */
    public static int readInt(InputStream is, int size) {
        int result = 0;
        int multiplier = 1 << (size - 1) * 8;
        while (size > 0) {
            try {
                result += (is.read() & 255) * multiplier;
                multiplier >>= 8;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            size--;
        }
        return result;
    }

    /**
     * Turns a byte 128-255 into -128 to -1: 200 becomes -128 + 72 = -56.
     */
    public static int readSignedByte(InputStream stream, int unused) {
        int b;
        try {
            b = stream.read();
        } catch (Exception e) {
            b = 0;
            e.printStackTrace();
        }
        if (b > 127) {
            b = -128 + (b & 127);
        }
        return b;
    }

    public static boolean readBoolean(InputStream stream) {
        try {
            return stream.read() != 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean writeBoolean(OutputStream stream, boolean value) {
        try {
            if (value) {
                stream.write(1);
            } else {
                stream.write(0);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the low size bytes of value big-endian: 300 with size 2 writes 0x01, 0x2C.
     */
    public static boolean writeInt(OutputStream stream, int value, int size) {
        try {
            int shift = size - 1 << 3;
            for (int i = 0; i < size; i++) {
                stream.write(value >> shift & 255);
                shift -= 8;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the string bytes followed by a zero terminator, the format readLine reads.
     */
    public static boolean writeString(OutputStream stream, String str) {
        try {
            stream.write(str.getBytes());
            stream.write(0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int absValue(int a) {
        if (a < 0) {
            return -a;
        }
        return a;
    }

    public static int minValue(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    public static int maxValue(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    public static int signum(int a) {
        if (a > 0) {
            return 1;
        }
        if (a < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Euclidean length rounded down, through isqrt.
     */
    public static int distance(int dx, int dy) {
        return isqrt(dx * dx + dy * dy);
    }

    public static int distanceSquared(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    /**
     * Limits value to [-limit, limit]: 15 with limit 10 gives 10, -15 gives -10.
     */
    public static int clampSymmetric(int value, int limit) {
        if (value > limit) {
            return limit;
        }
        if (value < -limit) {
            return -limit;
        }
        return value;
    }

    /**
     * Returns null when the image cannot be loaded.
     */
    public static Image loadPng(String name) {
        Image img = null;
        try {
            img = Image.createImage("/" + name + ".png");
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * The unsigned 32-bit value times max, shifted right by 32, keeps the result in [0, max); an
     * unsigned value of 0xC0000000 with max 4 gives 3.
     */
    public static int randomInt(int max) {
        // scales an unsigned 32-bit random value into [0, max)
        return (int) ((random.nextInt() & 0xffffffffL) * max >> 32);
    }

    /**
     * Integer square root, computed one decimal digit at a time.
     */
    public static int isqrt(int n) {
        // The first loop finds in recent the largest power of 100 not above n. n must be below
        // 1,000,000, since larger values step past the end of squareSteps.
        int recent = 0;
        int quotient = n;
        int divisor = 1;
        int step = 2;
        while (quotient != 0) {
            recent = divisor;
            divisor = squareSteps[step++];
            quotient = n / divisor;
        }
        // step now points at the power of 100 below recent.
        step -= 3;
        int result = 0;
        // Each pass finds the next root digit: the largest x from 10 * result to 10 * result + 9
        // whose square is at most n / recent. Example: n 1234 gives 3 with recent 100, then 35
        // with recent 1, since 35 * 35 = 1225.
        while (recent > 0) {
            int base = 10 * result;
            int max = base + 10;
            int square = base * base;
            for (int x = base; x < max && square <= n / recent; x++) {
                square += x + x + 1;
                result = x;
            }
            recent = squareSteps[step--];
        }
        return result;
    }

    /**
     * Tests whether pixel (localX, localY) of a 16x16 tile is solid. Open tiles return false,
     * sloped tiles split the cell by a line, some tiles depend on layer, and any tile not listed
     * is solid.
     */
    public static boolean isBlocked(byte localX, byte localY, int tile, int layer) {
        if (tile == 70) {
            return false;
        }
        int tileCol = tile & 0xf;
        if (tileCol >= 6 && tileCol <= 7 && tile <= 71) {
            return false;
        }
        if (tile >= 116 && tile <= 119) {
            return false;
        }
        if (tile >= 247 && tile <= 253) {
            return false;
        }
        switch (tile) {
            case 1:
                // Slope tests compare against a line through the cell. Example for tile 21: (10,
                // 3) is solid because 10 > 3, while (3, 10) is open.
                return 5 - localX < localY;
            case 4:
                return localX - 9 < localY;
            case 16:
                return 15 - localX > localY;
            case 17:
                return 21 - localX < localY;
            case 20:
                return localX + 6 < localY;
            case 21:
                return localX > localY;
            case 32:
            case 37:
            case 66:
            case 67:
            case 101:
            case 126:
            case 127:
            case 129:
            case 142:
            case 143:
            case 237:
                return false;
            case 33:
                return localX >> 1 > 14 - localY;
            case 36:
                return localX >> 1 < localY - 7;
            case 48:
                return localX >> 1 > 6 - localY;
            case 49:
                return localX >> 1 < 16 - localY;
            case 50:
                return localX >> 1 < 8 - localY;
            case 51:
                return localX >> 1 > localY - 1;
            case 52:
                return localX >> 1 > localY - 9;
            case 53:
                return localX >> 1 < localY + 1;
            case 64:
                return localX + 1 > localY >> 1;
            case 65:
            case 98:
                return localX - 8 < localY >> 1;
            case 68:
            case 99:
                return 6 - localX < localY >> 1;
            case 69:
                return 15 - localX > localY >> 1;
            case 80:
                return localX - 7 > localY >> 1;
            case 82:
                return localX < localY >> 1;
            case 83:
                return 14 - localX < localY >> 1;
            case 85:
                return 7 - localX > localY >> 1;
            case 87:
            case 112:
            case 113:
            case 190:
            case 191:
                return localY > 5;
            case 96:
            case 97:
                return localY < 15;
            case 144:
            case 146:
            case 160:
            case 162:
            case 176:
            case 178:
            case 192:
            case 193:
            case 194:
            case 224:
            case 225:
            case 226:
                // These tiles are solid only on layer 2.
                return layer == 2;
            case 147:
            case 163:
            case 179:
                // A spark tile blocks its inner 13x13 area only while it shows tile 147's original
                // image; setAnimTile decides when that is.
                if (tileImages[tile] == animFrames[animFrames.length - 3]) {
                    return localX >= 2 && localX <= 14 && localY >= 2 && localY <= 14;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns a shared direction vector for tiles that have one, dirNone for the spark tiles, and
     * null for every other tile.
     */
    public static byte[] tileDirection(int tile) {
        switch (tile) {
            case 0:
            case 16:
            case 196:
            case 198:
            case 212:
            case 214:
                return dirRightDown;
            case 1:
            case 3:
            case 17:
            case 227:
            case 229:
            case 243:
            case 245:
                return dirLeftUp;
            case 2:
            case 4:
            case 20:
            case 228:
            case 230:
            case 244:
            case 246:
                return dirRightUp;
            case 5:
            case 21:
            case 195:
            case 197:
            case 211:
            case 213:
                return dirLeftDown;
            case 18:
            case 65:
            case 82:
            case 98:
                return dirRightHalfUp;
            case 19:
            case 68:
            case 83:
            case 99:
                return dirLeftHalfUp;
            case 33:
            case 48:
                return dirHalfLeftUp;
            case 34:
            case 49:
            case 50:
                return dirHalfRightDown;
            case 35:
            case 51:
            case 52:
                return dirHalfLeftDown;
            case 36:
            case 53:
                return dirHalfRightUp;
            case 64:
            case 80:
            case 81:
                return dirLeftHalfDown;
            case 69:
            case 84:
            case 85:
                return dirRightHalfDown;
            case 87:
            case 112:
            case 113:
            case 180:
            case 181:
            case 190:
            case 191:
            case 224:
            case 225:
            case 226:
                return dirUp;
            case 96:
            case 97:
            case 158:
            case 159:
            case 164:
            case 165:
            case 192:
            case 193:
            case 194:
                return dirDown;
            case 114:
            case 128:
            case 144:
            case 160:
            case 176:
            case 182:
            case 205:
            case 221:
                return dirRight;
            case 115:
            case 130:
            case 146:
            case 162:
            case 178:
            case 183:
            case 207:
            case 223:
                return dirLeft;
            case 147:
            case 163:
            case 179:
                return dirNone;
            default:
                return null;
        }
    }

    /**
     * Prepares to read bytes from the run-length writer: the low block bits hold a value and the
     * bits above hold its run count. With block 3, byte 0x2A is value 2 repeated 5 times.
     */
    public static void initBitReader(byte[] buffer, int block) {
        bitShift = block;
        bitSource = buffer;
        bitLength = buffer.length;
        bitCurrent = 0;
        bitPos = 0;
        bitMask = (byte) (0xFF >> block);
        bitInvMask = (byte) (~(0xFF >> block << block));
        // Loads the first byte; the writer's first byte is a placeholder with count 1, which the
        // first readBit skips.
        advanceBitReader();
    }

    public static void closeBitReader() {
        bitSource = null;
    }

    public static void advanceBitReader() {
        // Past the end the value is 0.
        if (bitPos >= bitLength) {
            bitCurrent = 0;
        } else {
            byte raw = bitSource[bitPos++];
            bitCurrent = (byte) (raw & bitInvMask);
            bitsLeft = (byte) ((raw >> bitShift) & bitMask);
        }
    }

    /**
     * Returns the current value and moves to the next byte once its run count is spent. Example:
     * bytes (0,1), (5,3), (2,1) read back as 5, 5, 5, 2.
     */
    public static byte readBit() {
        bitsLeft--;
        if (bitsLeft == 0) {
            advanceBitReader();
        }
        return bitCurrent;
    }

    /**
     * With block 3 the longest run is 0xFF >> 3 = 31, the most the 5 count bits can hold.
     */
    public static void initBitWriter(int capacity, int block) {
        writeBits = block;
        writeCapacity = capacity;
        writeBuf = new byte[capacity];
        writePending = 0;
        writeRun = 0;
        writeMaxRun = 0xFF >> block;
        writePos = 0;
        writeInvMask = (byte) (~(0xFF >> block << block));
    }

    public static void closeBitWriter() {
        writeBuf = null;
    }

    /**
     * The run count rises before the comparison, so each byte's count covers the calls from the
     * one after its run began to the one that ended it; this offset matches readBit. Example:
     * inputs 5, 5, 5, 2 write (0,1) and (5,3), leaving 2 pending with run 0.
     */
    public static void writeBit(byte bit) {
        bit = (byte) (bit & writeInvMask);
        writeRun++;
        // A run also ends at the maximum length, so long runs of one value span several bytes.
        if (bit != writePending || writeRun == writeMaxRun) {
            writeByte((byte) (writePending | (writeRun << writeBits)));
            writePending = bit;
            writeRun = 0;
        }
    }

    /**
     * Bytes beyond the capacity are dropped.
     */
    public static void writeByte(byte value) {
        if (writePos < writeCapacity) {
            writeBuf[writePos++] = value;
        }
    }

    /**
     * Copies only the used part of the buffer.
     */
    public static byte[] copyWrittenBytes() {
        byte[] result = new byte[writePos];
        for (int i = 0; i < writePos; i++) {
            result[i] = writeBuf[i];
        }
        return result;
    }

    public static WipeDrawer wrapGraphics(Graphics g) {
        return new WipeDrawer(g);
    }

    /**
     * Places below 5 are shown one-based; others are shown as given. Example: 0 gives "1", 7 gives
     * "7".
     */
    public static String placeText(int place) {
        if (place < 5) {
            return String.valueOf(place + 1);
        }
        return String.valueOf(place);
    }

    /**
     * Ticks to hundredths of a second at 15 ticks per second, rounded down: 150 ticks gives 1000,
     * or 10.00 s.
     */
    public static int toHundredths(int time) {
        if (time == 0) {
            return 0;
        }
        return time * 100 / 15;
    }

    /**
     * Builds m:ss:hh from the six digits; the tens-of-minutes digit appears only when nonzero.
     * Example: 1000 ticks are 6666 hundredths, giving "1:06:66" with ":".
     */
    public static String formatTimeString(int time, String separator) {
        fillTimeDigits(time, timeDigits, 0);
        String s = "";
        if (timeDigits[0] != 0) {
            s += timeDigits[0];
        }
        s += timeDigits[1];
        s += separator;
        s += timeDigits[2];
        s += timeDigits[3];
        s += separator;
        s += timeDigits[4];
        s += timeDigits[5];
        return s;
    }

    /**
     * Splits the value into the six digits by repeated subtraction of each weight, writing them at
     * offset.
     */
    public static void fillTimeDigits(int time, byte[] out, int offset) {
        int value = toHundredths(time);
        for (int j = 0; j < 6; j++) {
            int unit = timeUnits[j];
            int index = 0;
            while (value >= unit) {
                value -= unit;
                index++;
            }
            out[j + offset] = (byte) index;
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Names are built once from trackIds and cached.
     */
    public static String[] trackNames() {
        if (trackNameList == null) {
            int[] ids = trackIds();
            trackNameList = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                trackNameList[i] = trackName(ids[i]);
            }
        }
        return trackNameList;
    }

    public static int[] trackIds() {
        if (trackIdList == null) {
            trackIdList = new int[4];
            for (int i = 0; i < 4; i++) {
                trackIdList[i] = i + 1;
            }
        }
        return trackIdList;
    }

    /**
     * Returns "" for an id outside 1-4.
     */
    public static String trackName(int index) {
        String name = "";
        switch (index) {
            case 1:
                name = "飞越巴比伦";
                break;
            case 2:
                name = "急速野外";
                break;
            case 3:
                name = "环绕海洋";
                break;
            case 4:
                name = "碰撞迷宫";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Ids up to 4 are resources in the jar; higher ids come from the record store named track plus
     * the id.
     */
    public static InputStream openTrackStream(int trackId) {
        if (trackId <= 4) {
            return openResource("/tracks/map" + trackId + ".bin");
        }
        return new ByteArrayInputStream(loadRecord("track" + trackId));
    }

    /**
     * Returns 9999, the default marker, when no binding was saved.
     */
    public static int loadKeyConfig(int action) {
        String recordName = "keyconfig" + action;
        int value;
        if (recordSize(recordName) == -1) {
            value = 9999;
        } else {
            value = Integer.parseInt(loadRecordString(recordName));
        }
        return value;
    }

    /**
     * Stores the binding and updates keyBindings so it applies at once.
     */
    public static void saveKeyConfig(int action, int value) {
        String recordName = "keyconfig" + action;
        saveRecordString(recordName, String.valueOf(value));
        keyBindings[action] = value;
    }

    public static boolean saveRecord(String name, byte[] data) {
        return saveRecordLength(name, data, data.length);
    }

    /**
     * Keeps one record per store at id 1. setRecord fails when no record exists yet, and addRecord
     * then creates it. Returns true whenever the store opened.
     */
    public static boolean saveRecordLength(String name, byte[] data, int length) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            return false;
        }
        try {
            store.setRecord(1, data, 0, length);
        } catch (Exception e) {
            try {
                store.addRecord(data, 0, length);
            } catch (Exception ex) {
            }
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Returns -1 when the store does not exist or cannot be read; callers use that to test for
     * existence.
     */
    public static int recordSize(String name) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            return -1;
        }
        int size;
        try {
            size = store.getSize();
        } catch (Exception e) {
            size = -1;
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            size = -1;
        }
        return size;
    }

    /**
     * Returns record 1 of the store, or null when the store or record is missing.
     */
    public static byte[] loadRecord(String name) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            return null;
        }
        byte[] data;
        try {
            data = store.getRecord(1);
        } catch (Exception e) {
            data = null;
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Returns "" when the record is missing.
     */
    public static String loadRecordString(String name) {
        byte[] data = loadRecord(name);
        if (data == null) {
            return "";
        }
        return new String(data);
    }

    public static boolean saveRecordString(String name, String data) {
        return saveRecord(name, data.getBytes());
    }

    public static int loadRecordInt(String name) {
        byte[] data = loadRecord(name);
        if (data == null) {
            return -1;
        }
        // Big-endian, each byte unsigned. The record must hold at least four bytes.
        return (data[0] << 24) + ((data[1] & 0xFF) << 16) + ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
    }

    public static String[] listRecordStores() {
        return RecordStore.listRecordStores();
    }

    /**
     * Returns the numbers after prefix in matching store names. Example: prefix "track" and store
     * "track7" give 7. A non-numeric suffix makes parseInt throw.
     */
    public static int[] matchingStoreIds(String prefix) {
        String[] stores = listRecordStores();
        if (stores == null) {
            return new int[0];
        }
        boolean[] keep = new boolean[stores.length];
        int count = 0;
        for (int i = 0; i < stores.length; i++) {
            if (keep[i] = stores[i].startsWith(prefix)) {
                count++;
            }
        }
        int[] ids = new int[count];
        int index = 0;
        for (int i = 0; i < stores.length; i++) {
            if (keep[i]) {
                ids[index++] = Integer.parseInt(stores[i].substring(prefix.length()));
            }
        }
        return ids;
    }

    /**
     * Returns one more than the highest existing id, or 1 when there is none.
     */
    public static int nextStoreId(String prefix) {
        int[] ids = matchingStoreIds(prefix);
        int maxId = 0;
        for (int i = 0; i < ids.length; i++) {
            maxId = maxValue(maxId, ids[i]);
        }
        maxId++;
        return maxId;
    }

    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
