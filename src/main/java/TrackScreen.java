/*
 * Runs one race on a 128 by 128 screen. The constructor turns the static segment table into a
 * spawn timeline and a checkpoint deadline schedule. update() advances the clock, the pre-race
 * countdown, checkpoint deadlines, laps, the track blend and the four sprite lists, and paint()
 * draws whatever state update() leaves behind. The static tables (kfTable, horizonTable,
 * colorTable, segments, finishTimes, eventTimes) and driver must be filled before a TrackScreen is
 * built, because the constructor reads them at once. keyPressed and onCommand set the driver's
 * held-key flags and drive the pause menu, and each path leaving the race through keyPressed or
 * showResults calls releaseResources, which nulls the shared static state.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most track tables and the four sprite lists are static, so only one race's data is held at a
 * time and any second instance would share them.
 */
public final class TrackScreen extends Screen2 {
    
    /**
     * Cleared when the race ends, on leaving through keyPressed and in releaseResources; no code
     * here sets it back to true.
     */
    static boolean loaded = false;

    // --- Resource Variables ---
    // Load UI images from resources
    Image bendicatorImage = GameUi.loadImage("bendicator");
    /**
     * These images are loaded per instance when the screen is constructed, unlike the static track
     * tables.
     */
    Image frameCounterImage = GameUi.loadImage("f_counter");
    Image markerImage = GameUi.loadImage("marker_h");
    Image onFireImage = GameUi.loadImage("c_onfire");
    Image crashedImage = GameUi.loadImage("c_crashed");

    // --- Track Data ---
    static int[][] kfTable;
    /**
     * Rows of kfTable for the shapes of curSeg and nextSeg; update() blends trackPoints from
     * curveFrom toward curveTo. They are references into the table, so they must only be read.
     */
    static int[] curveFrom;
    static int[] curveTo;
    /**
     * One 16-colour set per shape type (shape mod 5), one colour per cell of the 4 by 4 track
     * grid.
     */
    static int[][] colorTable;
    static int[] colorsFrom;
    static int[] colorsTo;
    /**
     * Indexed [shape][axis][corner]: axis 0 holds the x values and axis 1 the y values of the four
     * corners of the quad that paint() fills in gridColor.
     */
    static int[][][] horizonTable;
    static int[][] pointsFrom;
    static int[][] pointsTo;
    /**
     * Colour that fills the whole screen before anything else is drawn.
     */
    static int fillColor;
    /**
     * Colour of the horizon quad drawn right after the background.
     */
    static int gridColor;
    static int leftMarkerColor;
    static int checkpointColor;

    // --- Segment Data ---
    /**
     * Track segments are stored in groups of four ints
     * (start position, shape index, checkpoint flag, checkpoint time limit).
     */
    static int[] segments;
    
    // --- Audio ---
    static Sound engineSound;

    // --- Logic State Variables ---
    boolean showBendicator = false;
    /**
     * Selects the bendicator strip part in paint: 1, 2 and 3 pick their own clips, and any other
     * value (0, the initial 10, or the 4 set during the start banner) uses the default 14-pixel
     * clip at offset 0.
     */
    int bendState = 10;

    /** Track data storage */
    int[] trackPoints = new int[50];
    /** Horizon data storage */
    int[][] cornerPoints = new int[2][4];
    /**
     * Colours currently drawn for the 16 track cells; starts as a copy of colorsFrom and is
     * overwritten by the colour blend in update().
     */
    int[] faceColors = new int[16];
    /**
     * True when the current and next shapes use different colour sets (shape mod 5 differs); when
     * false, faceColors is left as it is instead of blending identical colours.
     */
    boolean colorBlend = true;
    /**
     * Read cursor into eventTimes, stepped by 3 for each diamond spawned.
     */
    int segIndex = 0;
    /**
     * Triples read by the diamond spawner: a track position and two more values passed to
     * DiamondMarker.
     */
    static int[] eventTimes;
    /**
     * Read cursor into spawnTimes, stepped by 3 for each timed sprite spawned.
     */
    int eventIndex = 0;
    static int[] spawnTimes;
    /**
     * Driver phase minus segStart, recomputed on every update after the countdown; the blend
     * fraction is relPos / segSpan.
     */
    int relPos;
    int segStart;
    int segEnd;
    /**
     * Indexes of the current and next segment entries (four ints each). nextSeg is curSeg + 1,
     * except after the last entry, where it wraps to 1.
     */
    int curSeg;
    int nextSeg;
    /**
     * Laps needed to finish. It sizes spawnTimes, checkpointTimes and lapRecords in the
     * constructor, so a change only takes effect for the next screen built.
     */
    static int lapCount = 2;
    int lapsDone = 0;
    /**
     * Set in the update that counts a lap. It forces the segment-switch branch in that same
     * update, which clears it.
     */
    boolean lapPending = false;
    /**
     * Track length of one lap, taken from the start position of the last segment entry;
     * totalTravel / lapLength gives the laps done.
     */
    int lapLength = 1;
    /**
     * Offset added to each checkpoint deadline per completed lap, taken from the fourth int of the
     * last entry.
     */
    int lapTime;
    /**
     * Length of the current segment, segEnd - segStart; once relPos reaches it, update() switches
     * to the next entry.
     */
    private int segSpan;
    /** Diamond markers spawned from eventTimes; a hit starts a charge */
    static SpriteList diamondList = new SpriteList();
    /** Triangle markers drawn behind the track */
    static SpriteList triangleList = new SpriteList();
    /** Hit markers drawn in front of the track */
    static SpriteList hitMarkerList = new SpriteList();
    /** Timed sprites spawned from spawnTimes; a hit stops the charge */
    static SpriteList racerList = new SpriteList();
    
    // --- Sprites & Visuals ---
    static ChargeSprite driver;
    /**
     * Milliseconds since the last checkpoint flash began; paint() clears flashing once this passes
     * 1000.
     */
    long flashTimer = 0L;
    /**
     * Race time since the last checkpoint that advanced checkpointIndex.
     */
    long lapTimer;
    /**
     * Elapsed time at the last checkpoint passed in time; paint shows it while flashing.
     */
    long flashStart;
    /**
     * Milliseconds left before the current checkpoint deadline; paint shows its whole seconds as a
     * digit while warning is set.
     */
    long warnCountdown;
    boolean flashing = false;
    /**
     * Chooses the end-of-race message in paint: true shows Time's Up, false shows Game Over.
     * Passing a checkpoint in time sets it true; missing one sets it false.
     */
    boolean timeUp = true;
    /**
     * Shows the countdown digit in paint, both before the start (from countdownMs) and when a
     * checkpoint deadline is less than 10 seconds away. It takes priority over the bendicator.
     */
    boolean warning = false;
    
    // --- Game Progress State ---
    /** Reference times; the last entry is the best time shown on the HUD */
    static int[] finishTimes;
    /**
     * Race time in milliseconds, counted only after the countdown ends and until the race is
     * complete or over.
     */
    long elapsed;
    /**
     * Race result read by keyPressed: elapsed on finishing, or the constant 268435455 on every
     * failure path.
     */
    static long finalTime;
    /**
     * Time of the previous update; it is reset in the constructor and on resume, so construction
     * time and paused time never enter frameDelta.
     */
    long lastTick;
    boolean gameOver = false;
    boolean complete = false;
    static int speedPercent = 100;
    /** Best recorded time for the current level (milliseconds) */
    private long bestTime;
    /**
     * Index of the next deadline pair in checkpointTimes and of the next lapRecords slot; it stops
     * advancing at finishTimes.length - 1.
     */
    int checkpointIndex = 0;
    /** Countdown timer for the start of the race */
    private long countdownMs = 7000L;
    /**
     * False during the pre-race countdown. Once true, race timing, steering keys and the segment
     * logic run.
     */
    boolean timeExpired;
    /**
     * Shows the start part of the bendicator strip until elapsed passes 2000 ms; checkpoint
     * deadlines are not checked while it is set.
     */
    private boolean startBanner = false;
    /**
     * Pairs of (track position, deadline) for every checkpoint on every lap, built in the
     * constructor; update() reads only the deadlines.
     */
    int[] checkpointTimes;
    /**
     * Elapsed time at each checkpoint passed; the last slot receives finalTime when the race
     * completes.
     */
    static int[] lapRecords;
    /**
     * While true, update() does nothing and keyPressed only drives the pause menu.
     */
    private boolean suspended;
    /**
     * The highlighted pause-menu row; UP or DOWN flips it.
     */
    private boolean resumeSelected = true;

    // --- Static Configuration Arrays ---
    // Spawn spacing per difficulty, and the pattern of spawn kinds
    public static int[] segmentDurations = new int[] {8000, 5000, 3000, 2000, 4000};
    /**
     * segmentDurations is indexed by GameUi.zone, which must be 0 to 4.
     */
    public static int[] spawnPattern = new int[] {0, 3, 3, 0, 3, 0, 0, 3, 0, 3};

    /**
     * Needs at least two segment entries, and lapLength * lapCount must fit in an int, because
     * that product is computed before the division below.
     */
    public TrackScreen() {
        curSeg = 0;
        nextSeg = 1;

        // Lap length and lap time come from the last segment entry
        lapLength = segments[segments.length - 4]; // Get lap length from data
        lapTime = segments[segments.length - 1];   // Get lap time from data
        
        // Generate spawn times logic
        int spawnIndex = 0;
        // Triple count is lap length times lap count over the spacing for GameUi.zone,
        // with three ints per triple. lapLength 40000, two laps and spacing 8000 give 10 triples,
        // or 30 ints. The multiplication comes first, so the division does not truncate early.
        spawnTimes = new int[lapLength * lapCount / segmentDurations[GameUi.zone] * 3];
        // Each triple is (spawn distance, 0, kind), and kind is 0 or 3. Triple n spawns at n
        // times the spacing.
        for (int slot = 0; slot < spawnTimes.length; slot += 3) {
            spawnTimes[slot] = slot / 3 * segmentDurations[GameUi.zone];
            spawnTimes[slot + 1] = 0;

            // spawnIndex is incremented before it is read, so the first triple uses
            // spawnPattern[1] (kind 3) and the pattern repeats every 10 triples.
            spawnIndex++;
            // Any nonzero pattern entry becomes kind 3.
            spawnTimes[slot + 2] = spawnPattern[spawnIndex % 10] == 0 ? 0 : 3;
        }
        
        // Load visual data for the current segment transition
        curveFrom = kfTable[segments[curSeg * 4 + 1]];
        curveTo = kfTable[segments[nextSeg * 4 + 1]];
        pointsFrom = horizonTable[segments[curSeg * 4 + 1]];
        pointsTo = horizonTable[segments[nextSeg * 4 + 1]];

        // Check if color blending is needed based on type modulo
        if (segments[curSeg * 4 + 1] % 5 == segments[nextSeg * 4 + 1] % 5) {
            colorBlend = false;
        }
        colorsFrom = colorTable[segments[curSeg * 4 + 1] % 5];
        colorsTo = colorTable[segments[nextSeg * 4 + 1] % 5];
        // segStart and segEnd bound the first segment; the first frame's relPos and blend fraction
        // are measured against them.
        segStart = segments[curSeg * 4];
        segEnd = segments[nextSeg * 4];
        segSpan = segments[nextSeg * 4] - segments[curSeg * 4];

        // Initialize triangle markers
        boolean facing = true;
        // Five triangle markers at 5000, 4000, 3000, 2000 and 1000, with alternating facing,
        // starting with true at 5000.
        for (int slot = 5000; slot > 0; slot -= 1000) {
            TriangleMarker marker = new TriangleMarker(this, slot, facing, 0);
            facing = !facing;
            triangleList.append(marker);
        }

        // Initialize hit markers
        // This builds two markers per slot, one of each flag, at 4000 and 2000.
        for (int slot = 4000; slot > 0; slot -= 2000) {
            HitMarker hit = new HitMarker(this, slot, true);
            hitMarkerList.append(hit);

            HitMarker hitAlt = new HitMarker(this, slot, false);
            hitMarkerList.append(hitAlt);
        }

        // Apply initial track geometry
        System.arraycopy(curveFrom, 0, trackPoints, 0, curveFrom.length);
        copyPoints(pointsFrom, cornerPoints);
        System.arraycopy(colorsFrom, 0, faceColors, 0, colorsFrom.length);
        
        // Best time is the last reference entry
        bestTime = finishTimes[finishTimes.length - 1];

        // Setup checkpoints and lap records based on lap count from segment data
        int pathCount = 0;
        // Counts the checkpoint entries (third int equal to 1) once; the same set repeats on every
        // lap.
        for (int seg = 0; seg < segments.length / 4; seg++) {
            if (segments[seg * 4 + 2] == 1) { // Checkpoint flag check
                ++pathCount;
            }
        }

        // Example: checkpoint entries at 10000 (limit 20000) and 40000 (limit 60000), lapLength
        // 40000, lapSpan 60000 and two laps. pathCount 2 gives 8 ints: lap 0 is (10000, 20000,
        // 40000, 60000) and lap 1 is (50000, 80000, 80000, 120000).
        checkpointTimes = new int[pathCount * lapCount * 2];
        // lapSpan is the same value as lapTime, the per-lap shift added to each deadline.
        int lapSpan = segments[segments.length - 1];
        for (int lap = 0; lap < lapCount; ++lap) {
            int slotIndex = 0;
            for (int seg = 0; seg < segments.length / 4; seg++) {
                if (segments[seg * 4 + 2] == 1) {
                    checkpointTimes[lap * pathCount * 2 + slotIndex * 2] = segments[seg * 4] + lapLength * lap;
                    checkpointTimes[lap * pathCount * 2 + slotIndex * 2 + 1] = segments[seg * 4 + 3] + lapSpan * lap;
                    slotIndex++;
                }
            }
        }

        lapRecords = new int[pathCount * lapCount];
        // Set last, so the first update's frameDelta does not include the setup above.
        lastTick = System.currentTimeMillis();
    }

    /**
     * Resets the flash timer and plays notification sound.
     */
    final void resetFlashTimer() {
        // Called when the pre-race countdown reaches zero.
        GameUi.playSound();
        flashTimer = 0L;
    }

    /**
     * Renders the track, characters, HUD, and UI elements.
     */
    final void paint(Graphics graphics) {
        // tmpA and tmpB hold the row and the x offset (column times 2) of one grid point; the
        // point's x sits at row * 10 + tmpB and its y right after it.
        int tmpA = 0;
        int tmpB = 0;

        // Draw background
        GameUi.currentGraphics.setColor(fillColor);
        // The draw order sets the layering: background, horizon quad, triangle markers, track
        // cells, diamonds, hit markers, timed sprites, driver, and then the HUD on top.
        GameUi.currentGraphics.fillRect(0, 0, 128, 128);
        // The horizon quad of cornerPoints is split into triangles (0,1,2) and (0,2,3).
        GameUi.directGraphics.fillTriangle(cornerPoints[0][0], cornerPoints[1][0], cornerPoints[0][1], cornerPoints[1][1], cornerPoints[0][2], cornerPoints[1][2], gridColor);
        GameUi.directGraphics.fillTriangle(cornerPoints[0][0], cornerPoints[1][0], cornerPoints[0][2], cornerPoints[1][2], cornerPoints[0][3], cornerPoints[1][3], gridColor);

        // Draw triangle markers behind the track
        for (Sprite sprite = triangleList.getHead(); sprite != null; sprite = sprite.getNext()) {
            sprite.draw(GameUi.currentGraphics);
        }

        // Draw Track Geometry
        int[] triX = new int[4];
        int[] triY = new int[4];
        // The 5 by 5 point grid gives 4 by 4 cells. Each cell is the quad (row, col), (row,
        // col+1), (row+1, col+1), (row+1, col), filled as two triangles.
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                switch (col) {
                    // Column 1 reaches to point column 3, so its quad is twice as wide. Column 2
                    // has no case, so triX and triY still hold column 1's wide quad, which is
                    // filled again in column 2's colour over the column 1 fill.
                    case 1: {
                        tmpA = row;
                        tmpB = col * 2;
                        triX[0] = trackPoints[tmpA * 10 + tmpB];
                        triY[0] = trackPoints[tmpA * 10 + tmpB + 1];
                        tmpA = row;
                        tmpB = (col + 2) * 2;
                        triX[1] = trackPoints[tmpA * 10 + tmpB];
                        triY[1] = trackPoints[tmpA * 10 + tmpB + 1];
                        tmpA = row + 1;
                        tmpB = (col + 2) * 2;
                        triX[2] = trackPoints[tmpA * 10 + tmpB];
                        triY[2] = trackPoints[tmpA * 10 + tmpB + 1];
                        tmpA = row + 1;
                        tmpB = col * 2;
                        triX[3] = trackPoints[tmpA * 10 + tmpB];
                        triY[3] = trackPoints[tmpA * 10 + tmpB + 1];
                        break;
                    }
                    case 0:
                    case 3: {
                        tmpA = row;
                        tmpB = col * 2;
                        triX[0] = trackPoints[tmpA * 10 + tmpB];
                        triY[0] = trackPoints[tmpA * 10 + tmpB + 1];
                        tmpA = row;
                        tmpB = (col + 1) * 2;
                        triX[1] = trackPoints[tmpA * 10 + tmpB];
                        triY[1] = trackPoints[tmpA * 10 + tmpB + 1];
                        tmpA = row + 1;
                        tmpB = (col + 1) * 2;
                        triX[2] = trackPoints[tmpA * 10 + tmpB];
                        triY[2] = trackPoints[tmpA * 10 + tmpB + 1];
                        tmpA = row + 1;
                        tmpB = col * 2;
                        triX[3] = trackPoints[tmpA * 10 + tmpB];
                        triY[3] = trackPoints[tmpA * 10 + tmpB + 1];
                        break;
                    }
                }
                // Fill track floor
                GameUi.directGraphics.fillTriangle(triX[0], triY[0], triX[1], triY[1], triX[2], triY[2], faceColors[col * 4 + row]);
                GameUi.directGraphics.fillTriangle(triX[0], triY[0], triX[2], triY[2], triX[3], triY[3], faceColors[col * 4 + row]);
            }
        }

        // Draw diamond markers
        for (Sprite sprite = diamondList.getHead(); sprite != null; sprite = sprite.getNext()) {
            sprite.draw(GameUi.currentGraphics);
        }

        // Draw hit markers
        for (Sprite sprite = hitMarkerList.getHead(); sprite != null; sprite = sprite.getNext()) {
            sprite.draw(GameUi.currentGraphics);
        }

        // Draw timed sprites
        for (Sprite sprite = racerList.getHead(); sprite != null; sprite = sprite.getNext()) {
            sprite.draw(GameUi.currentGraphics);
        }

        // Draw Player
        driver.draw(GameUi.currentGraphics);

        // Draw HUD Background
        GameUi.currentGraphics.setColor(0);
        // Black boxes behind the two HUD times: x 85 to 128 for elapsed on the right, and x 0 to
        // 43 for bestTime on the left.
        GameUi.currentGraphics.fillRect(85, 0, 43, 18);
        GameUi.currentGraphics.fillRect(0, 0, 43, 18);

        // Draw HUD Text
        GameUi.currentGraphics.setClip(95, 1, 27, 5);
        // The clip exposes one part of the shared timeExtImage strip, chosen by the image's x
        // offset.
        GameUi.currentGraphics.drawImage(GameUi.timeExtImage, 15, 1, Graphics.TOP | Graphics.LEFT);
        GameUi.currentGraphics.setClip(3, 1, 35, 5);
        GameUi.currentGraphics.drawImage(GameUi.timeExtImage, 3, 1, Graphics.TOP | Graphics.LEFT);
        GameUi.currentGraphics.setClip(0, 0, 128, 128);
        // White text (0xFFFFFF) for the HUD times and messages.
        GameUi.currentGraphics.setColor(16777215);
        GameUi.currentGraphics.setFont(GameUi.font);
        GameUi.currentGraphics.drawString(GameUi.formatTime(elapsed), 87, 8, Graphics.TOP | Graphics.LEFT);
        GameUi.currentGraphics.drawString(GameUi.formatTime(bestTime), 1, 8, Graphics.TOP | Graphics.LEFT);

        // Logic for Game Over / Complete / Warning Messages
        if (complete) {
            GameUi.currentGraphics.drawString("Complete!", 64, 61, Graphics.TOP | Graphics.HCENTER);
            GameUi.currentGraphics.drawString("Press 0 to Continue", 64, 72, Graphics.TOP | Graphics.HCENTER);
        } else if (gameOver) {
            if (timeUp) {
                GameUi.currentGraphics.drawString("Time's Up", 64, 61, Graphics.TOP | Graphics.HCENTER);
            } else {
                GameUi.currentGraphics.drawString("Game Over", 64, 61, Graphics.TOP | Graphics.HCENTER);
            }
            GameUi.currentGraphics.drawString("Press 0 to Continue", 64, 72, Graphics.TOP | Graphics.HCENTER);
        } else {
             // Draw Status Icons (Charging/Crashed)
             if (!driver.ready) {
                 GameUi.currentGraphics.drawImage(crashedImage, 64, 18, Graphics.TOP | Graphics.HCENTER);
             } else if (driver.charging && driver.lastCharge < 1500L) {
                 GameUi.currentGraphics.drawImage(onFireImage, 64, 18, Graphics.TOP | Graphics.HCENTER);
             }
             
             // Draw checkpoint time flash
             if (flashing) {
                 // paint, not update, ends the flash: the first frame drawn after flashTimer
                 // passes 1000 ms clears flashing.
                 if (flashTimer > 1000L) {
                     flashing = false;
                 } else {
                     GameUi.currentGraphics.setColor(0);
                     // Clears a 45 by 9 box in the middle and shows the time of the checkpoint
                     // just passed (flashStart).
                     GameUi.currentGraphics.setClip(45, 57, 45, 9);
                     GameUi.currentGraphics.fillRect(45, 57, 45, 9);
                     GameUi.currentGraphics.drawImage(GameUi.timeExtImage, 10, 59, Graphics.TOP | Graphics.LEFT);
                     GameUi.currentGraphics.setClip(0, 0, 128, 128);
                     GameUi.drawTime(GameUi.currentGraphics, flashStart, 49, 68, false, -1, false);
                     GameUi.currentGraphics.setClip(0, 0, 128, 128);
                 }
             }
             // Warning (Frame Counter)
             if (warning && frameCounterImage != null) {
                 GameUi.currentGraphics.setColor(0);
                 GameUi.currentGraphics.fillRoundRect(56, 3, 12, 19, 2, 2);
                 GameUi.currentGraphics.setClip(58, 5, 8, 15);
                 // Each digit in frameCounterImage is 8 pixels wide, so the image shifts left by 8
                 // per second. Example: countdownMs 2600 gives 2, drawn from x 42. Before the
                 // start, countdownMs takes the place of warnCountdown.
                 int warnSecs = (int)(warnCountdown / 1000L);
                 if (!timeExpired) {
                     warnSecs = (int)(countdownMs / 1000L);
                 }
                 GameUi.currentGraphics.drawImage(frameCounterImage, 58 - warnSecs * 8, 5, Graphics.TOP | Graphics.LEFT);
                 GameUi.currentGraphics.setClip(0, 0, 128, 128);
             }
             // Bendicator (Turn indicator)
             else if ((showBendicator || startBanner) && bendicatorImage != null) {
                 // The bendicator strip holds one part per state, picked by x offset and clip
                 // width: state 1 at 14 (width 11), 2 at 24 (11), 3 at 35 (14), the start banner
                 // at 49 (20), and anything else at 0 (14).
                 int clipW = 14;
                 int offsetX = 0;
                 if (startBanner) {
                     clipW = 20;
                     offsetX = 49;
                     // With bendState set to 4, the default part is shown after the banner ends
                     // until update() picks a new state.
                     bendState = 4;
                 } else {
                     switch (bendState) {
                         case 1: {
                             clipW = 11;
                             offsetX = 14;
                             break;
                         }
                         case 2: {
                             clipW = 11;
                             offsetX = 24;
                             break;
                         }
                         case 3: {
                             clipW = 14;
                             offsetX = 35;
                             break;
                         }
                     }
                 }
                 GameUi.currentGraphics.setClip(58, 5, clipW, 14);
                 GameUi.currentGraphics.drawImage(bendicatorImage, 58 - offsetX, 5, Graphics.TOP | Graphics.LEFT);
                 GameUi.currentGraphics.setClip(0, 0, 128, 128);
             }
        }

        // Pause Menu Overlay
        if (suspended) {
             GameUi.currentGraphics.setColor(0);
             GameUi.currentGraphics.fillRect(24, 38, 78, 39);
             GameUi.currentGraphics.setColor(0);
             GameUi.currentGraphics.setColor(16711680);
             // A red bar (0xFF0000) marks the selected row: y 43 for Resume, y 58 for the second
             // row.
             if (resumeSelected) {
                 GameUi.currentGraphics.fillRect(30, 43, 66, 14);
             } else {
                 GameUi.currentGraphics.fillRect(30, 58, 66, 14);
             }
             GameUi.currentGraphics.setColor(16777215);
             GameUi.currentGraphics.drawString("Resume", 64, 45, Graphics.TOP | Graphics.HCENTER);
             // The second row is only offered while the race is running; keyPressed also ignores
             // it once the race has ended.
             if (!complete && !gameOver) {
                 GameUi.currentGraphics.drawString("Let Me Crash", 64, 60, Graphics.TOP | Graphics.HCENTER);
             }
        }

        // Marker, drawn one pixel higher while the driver blinks
        int markerY = 123;
        // driver.blink raises the corner marker by one pixel.
        if (driver.blink) {
            markerY = 122;
        }
        GameUi.currentGraphics.drawImage(markerImage, 120, markerY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Updates timers, track segments, laps, sprites and collisions.
     */
    final void update() {
        // Nothing advances while paused, not even the clock; resume() resets lastTick so the pause
        // is not counted afterwards.
        if (!suspended) {
            // frameDelta is real time since the last update, so race time follows the wall clock,
            // while the sprites below always step a fixed 166.
            long frameDelta = System.currentTimeMillis() - lastTick;
            lastTick = System.currentTimeMillis();

            // Pre-Race Countdown Logic
            if (!timeExpired) {
                // Example: starting from 7000, digits appear once countdownMs drops below 4000 (3,
                // 2, 1, 0), and the race starts when it reaches 0 or below.
                countdownMs -= frameDelta;
                if (countdownMs < 4000L && countdownMs > 0L) {
                    warning = true;
                } else if (countdownMs <= 0L) {
                    if (!timeExpired) {
                        timeExpired = true;
                        resetFlashTimer();
                    }
                    warning = false;
                    startBanner = true;
                } else {
                    warning = false;
                }
            } else {
                // Main Race Logic
                if (!complete && !gameOver) {
                    // Only race time and its timers stop when the race ends; the segment, lap and
                    // sprite logic below keeps running.
                    elapsed += frameDelta;
                    lapTimer += frameDelta;

                    if (driver.charging) {
                        driver.lastCharge += frameDelta;
                    }
                    if (flashing) {
                        flashTimer += frameDelta;
                    }
                    // Checkpoint deadlines are not tested during the 2000 ms start banner.
                    if (startBanner) {
                        if (elapsed > 2000L) {
                            startBanner = false;
                        }
                    } else if (checkpointIndex < checkpointTimes.length / 2) {
                        // Example: deadline 20000 and elapsed 12500 give 7500, so the warning
                        // shows digit 7. At 0 or below the race fails and finalTime gets the
                        // failure constant.
                        warnCountdown = checkpointTimes[checkpointIndex * 2 + 1] - elapsed;
                        if (warnCountdown < 10000L && warnCountdown > 0L) {
                            warning = true;
                        } else if (warnCountdown <= 0L) {
                            warning = false;
                            flashing = false;
                            timeUp = false;
                            gameOver = true;
                            driver.charging = false;
                            finalTime = 268435455L;
                        } else {
                            warning = false;
                        }
                    }
                }

                // Track Segment Logic & Geometry Interpolation
                relPos = driver.phase - segStart;
                // Within 3000 of the segment end, the indicator previews the shape two entries
                // ahead (nextSegmentType). Example: next shape 8 gives type 3 and bendState 2.
                if (segEnd - driver.phase < 3000) {
                    int nextShape = nextSegmentType();
                    int nextType = nextShape % 5;
                    // Shape type 2 (shape mod 5) shows no indicator, nor does a shape the next
                    // entry already has. Types 0 and 1 map to bendState 0 and 1, and types 3 and
                    // 4 to 2 and 3, matching the switch in paint.
                    if (segments[nextSeg * 4 + 1] != nextShape && nextType != 2) {
                        showBendicator = true;
                        if (nextType < 2) {
                            bendState = nextType;
                        } else if (nextType > 2) {
                            bendState = nextType - 1;
                        }
                    }
                } else if (relPos > 3000) {
                    showBendicator = false;
                }

                // Lap Completion Check
                if (driver.totalTravel / lapLength > lapsDone) {
                    lapPending = true;
                    ++lapsDone;
                    if (lapsDone >= lapCount) {
                        complete = true;
                        driver.charging = false;
                        finalTime = elapsed;
                        lapRecords[lapRecords.length - 1] = (int)finalTime;
                    }
                }

                // Interpolate Track Center Lines for Rendering
                if (relPos < segSpan && !lapPending) {
                    // Identical row references mean the same shape, so the blend is skipped and
                    // trackPoints keeps its values.
                    if (curveFrom != curveTo) {
                        for (int row = 0; row < 5; ++row) {
                            for (int col = 0; col < 5; ++col) {
                                for (int axis = 0; axis < 2; ++axis) {
                                    int base = curveFrom[row * 10 + col * 2 + axis];
                                    int delta = curveTo[row * 10 + col * 2 + axis] - curveFrom[row * 10 + col * 2 + axis];
                                    // Example: 10 toward 50 with relPos 1500 and segSpan 6000
                                    // gives 10 + 40 * 1500 / 6000 = 20. The multiplication comes
                                    // first, so the fraction is not truncated to 0.
                                    trackPoints[row * 10 + col * 2 + axis] = base + delta * relPos / segSpan;
                                }
                            }
                        }
                    }
                    if (pointsFrom != pointsTo) {
                        for (int row = 0; row < cornerPoints.length; ++row) {
                            for (int col = 0; col < cornerPoints[row].length; ++col) {
                                int base = pointsFrom[row][col];
                                int delta = pointsTo[row][col] - pointsFrom[row][col];
                                cornerPoints[row][col] = base + delta * relPos / segSpan;
                            }
                        }
                    }
                    // Interpolate Colors
                    if (colorBlend) {
                        for (int row = 0; row < 4; ++row) {
                            for (int col = 0; col < 4; ++col) {
                                // Each channel is blended separately, since blending the packed
                                // int would let one channel carry into the next.
                                int fr = colorsFrom[row * 4 + col] >> 16 & 255;
                                int fg = colorsFrom[row * 4 + col] >> 8 & 255;
                                int fb = colorsFrom[row * 4 + col] & 255;
                                int tr = colorsTo[row * 4 + col] >> 16 & 255;
                                int tg = colorsTo[row * 4 + col] >> 8 & 255;
                                int tb = colorsTo[row * 4 + col] & 255;

                                int mr = fr + (tr - fr) * relPos / segSpan;
                                int mg = fg + (tg - fg) * relPos / segSpan;
                                int mb = fb + (tb - fb) * relPos / segSpan;

                                // The channels are repacked as red, green and blue. Subtracting
                                // 16777216 sets the top byte to 0xFF, which gives an opaque ARGB
                                // value for the direct-graphics fills.
                                faceColors[row * 4 + col] = (mb & 255) + ((mg & 255) << 8) + ((mr & 255) << 16) - 16777216;
                            }
                        }
                    }
                } else {
                    // Move to next segment
                    lapPending = false;
                    if (segments[nextSeg * 4 + 2] == 1) {
                        // Checkpoint logic if the segment is a checkpoint
                        flashTimer = 0L;
                        // The deadline grows by lapTime per completed lap. Example: segment limit
                        // 20000, lapTime 60000 and lapsDone 1 require elapsed to be at most 80000.
                        if (elapsed <= lapsDone * lapTime + segments[nextSeg * 4 + 3]) {
                            flashing = true;
                            timeUp = true;
                            flashStart = elapsed;
                            // lapRecords is written at checkpointIndex before the index advances;
                            // once the index stops at finishTimes.length - 1, later checkpoints
                            // overwrite that slot.
                            lapRecords[checkpointIndex] = (int)elapsed;
                            if (!complete && checkpointIndex < finishTimes.length - 1) {
                                lapTimer = 0L;
                                checkpointIndex++;
                            }
                        } else {
                            flashing = false;
                            timeUp = false;
                            gameOver = true;
                            driver.charging = false;
                            finalTime = 268435455L;
                        }
                    }
                    curSeg = nextSeg;
                    // When curSeg is the last entry, the next pair is (last entry, entry 1)
                    // measured from 0, so a new lap blends from the lap-end shape toward entry 1's
                    // shape and entry 0 is not visited again.
                    if (curSeg < segments.length / 4 - 1) {
                        segStart = segments[curSeg * 4];
                        nextSeg = curSeg + 1;
                    } else {
                        nextSeg = 1;
                        segStart = 0;
                    }
                    
                    // Load data for the new segment pair
                    segEnd = segments[nextSeg * 4];
                    curveFrom = kfTable[segments[curSeg * 4 + 1]];
                    curveTo = kfTable[segments[nextSeg * 4 + 1]];
                    pointsFrom = horizonTable[segments[curSeg * 4 + 1]];
                    pointsTo = horizonTable[segments[nextSeg * 4 + 1]];
                    if (segments[curSeg * 4 + 1] % 5 == segments[nextSeg * 4 + 1] % 5) {
                        colorBlend = false;
                    } else {
                        colorBlend = true;
                    }
                    colorsFrom = colorTable[segments[curSeg * 4 + 1] % 5];
                    colorsTo = colorTable[segments[nextSeg * 4 + 1] % 5];
                    // Entry start positions must increase so that segSpan stays positive, because
                    // the blend divides by it.
                    segSpan = segEnd - segStart;
                }
            }

            // Update Driver
            driver.update(frameDelta);

            // Spawn diamond markers
            // eventTimes is read in triples, so its length must be a multiple of 3. Markers spawn
            // up to 3000 ahead of the driver. A sprite from advance() is reused before a new one
            // is allocated.
            while (segIndex < eventTimes.length && eventTimes[segIndex] < driver.totalTravel + 3000) {
                Sprite sprite;
                if ((sprite = diamondList.advance()) == null) {
                    DiamondMarker marker = new DiamondMarker(this, eventTimes[segIndex], eventTimes[segIndex + 1], eventTimes[segIndex + 2]);
                    diamondList.append(marker);
                } else {
                    ((DiamondMarker)sprite).setParams(eventTimes[segIndex], eventTimes[segIndex + 1], eventTimes[segIndex + 2]);
                }
                segIndex += 3;
            }
            
            // Update diamond markers & collision
            for (Sprite sprite = diamondList.getHead(); sprite != null; sprite = sprite.getNext()) {
                // Sprites step a fixed 166 each update, not frameDelta.
                sprite.update(166L);
                // A marker behind the driver is retired with pushMarked; a visible one the driver
                // overlaps (margin 0) is retired too and starts a charge on its side.
                if (((DiamondMarker)sprite).trackPosition < driver.totalTravel) {
                    diamondList.pushMarked(sprite);
                } else if (sprite.visible && driver.overlapsCorners(sprite, 0)) {
                    diamondList.pushMarked(sprite);
                    driver.startCharge(((DiamondMarker)sprite).side);
                }
            }

            // Spawn timed sprites
            while (eventIndex < spawnTimes.length && spawnTimes[eventIndex] < driver.totalTravel + 4000 && racerList.count() < 3) {
                Sprite sprite;
                if ((sprite = racerList.advance()) == null) {
                    // Only the first and third ints of each triple are used; the middle one,
                    // always 0, is skipped.
                    TimedSprite racer = new TimedSprite(this, spawnTimes[eventIndex], spawnTimes[eventIndex + 2]);
                    racerList.append(racer);
                } else {
                    ((TimedSprite)sprite).setTiming(spawnTimes[eventIndex], spawnTimes[eventIndex + 2]);
                }
                eventIndex += 3;
            }
            
            // Update timed sprites & collision
            for (Sprite sprite = racerList.getHead(); sprite != null; sprite = sprite.getNext()) {
                sprite.update(166L);
                // Passed sprites are retired. An overlap (margin 5) stops the driver's charge but
                // leaves the sprite in place, so it can stop the charge again on later frames.
                if (((TimedSprite)sprite).timeline < driver.totalTravel) {
                    racerList.pushMarked(sprite);
                } else if (sprite.visible && driver.overlapsCorners(sprite, 5)) {
                    driver.stopCharge();
                }
            }

            // Recycle triangle markers
            for (Sprite sprite = triangleList.getHead(); sprite != null; sprite = sprite.getNext()) {
                sprite.update(166L);
                // An inactive triangle marker is retired, and the sprite returned by retreat()
                // gets the facing opposite to the current head's, together with lapsDone.
                if (!((TriangleMarker)sprite).active) {
                    triangleList.pushMarked(sprite);
                    TriangleMarker head = (TriangleMarker)triangleList.getHead();
                    ((TriangleMarker)triangleList.retreat()).setFacing(!head.facingLeft, lapsDone);
                }
            }

            // Update Hit Effect Markers
            for (Sprite sprite = hitMarkerList.getHead(); sprite != null; sprite = sprite.getNext()) {
                sprite.update(166L);
                // Hit markers are only appended in the constructor, so these four are reused: an
                // invisible one is retired and the sprite returned by retreat() is shown again.
                if (!sprite.visible) {
                    hitMarkerList.pushMarked(sprite);
                    ((HitMarker)hitMarkerList.retreat()).show();
                }
            }
        }
    }

    /**
     * Handles input for game controls and menu navigation.
     * Key 0: continue after the race has ended
     * Right: steer right
     * Left: steer left
     */
    public final void keyPressed(int key) {
        if (!suspended) {
            // suspended was read before pause(), so the same -7 press is still checked against the
            // branches below.
            if (key == -7) {
                pause();
            }
            // After the race completes, only 0 acts, but loaded is cleared on any key.
            if (complete) {
                loaded = false;
                if (key == Canvas.KEY_NUM0) {
                    // Outside time attack and practice, finishing sends request 22 and returns to
                    // scene 0, the same route showResults takes for a failed race.
                    if (!GameUi.timeAttack && !GameUi.practice) {
                        GameUi.stopSound();
                        GameMessageScreen.lastEventTime = System.currentTimeMillis();
                        Protocol.sendRequest(22);
                        GunsMIDlet.navigator.switchScene(0);
                        releaseResources();
                    } else {
                        int recordSlot;
                        if (GameUi.timeAttack) {
                            GameMessageScreen.lastEventTime = System.currentTimeMillis();
                            Protocol.sendRequest(13);
                        } else if (GameUi.hasBestTime && finalTime < bestTime || !GameUi.hasBestTime) {
                            GameUi.hasBestTime = true;
                            recordSlot = 5;
                            switch (GameUi.zone) {
                                case 0: {
                                    recordSlot = 2;
                                    break;
                                }
                                case 1: {
                                    recordSlot = 3;
                                    break;
                                }
                                case 2: {
                                    recordSlot = 4;
                                    break;
                                }
                            }
                            GunsMIDlet.instance.saveRecord(recordSlot);
                        }
                        GameUi.stopSound();
                        GunsMIDlet.navigator.switchScene(14);
                        releaseResources();
                        System.gc();
                    }
                    System.gc();
                    return;
                }
            } else if (gameOver) {
                loaded = false;
                if (key == Canvas.KEY_NUM0) {
                    showResults();
                    return;
                }
            } else if (timeExpired) {
                // Race keys act only after the countdown. LEFT and RIGHT set held flags that
                // onCommand clears on release.
                if (GunsMIDlet.navigator.getGameAction(key) == Canvas.DOWN) {
                    driver.halveValue();
                    return;
                }
                if (GunsMIDlet.navigator.getGameAction(key) == Canvas.LEFT) {
                    driver.leftHeld = true;
                    return;
                }
                if (GunsMIDlet.navigator.getGameAction(key) == Canvas.RIGHT) {
                    driver.rightHeld = true;
                    return;
                }
                // With GameUi.cheatEnabled, FIRE toggles charging and restarts its timer.
                if (GunsMIDlet.navigator.getGameAction(key) == Canvas.FIRE && GameUi.cheatEnabled) {
                    driver.charging = !driver.charging;
                    driver.chargeElapsed = 0L;
                    return;
                }
            }
        } else if (!complete && !gameOver) {
            // In the pause menu, FIRE or -7 confirms the highlighted row: Resume continues, and
            // the other row fails the race the same way a missed deadline does, then shows
            // results.
            if (GunsMIDlet.navigator.getGameAction(key) == Canvas.FIRE || key == -7) {
                if (resumeSelected) {
                    resume();
                    return;
                }
                loaded = false;
                warning = false;
                flashing = false;
                timeUp = false;
                gameOver = true;
                driver.charging = false;
                finalTime = 268435455L;
                showResults();
                return;
            } else if (GunsMIDlet.navigator.getGameAction(key) == Canvas.DOWN || GunsMIDlet.navigator.getGameAction(key) == Canvas.UP) {
                resumeSelected = !resumeSelected;
            }
        } else if (GunsMIDlet.navigator.getGameAction(key) == Canvas.FIRE || key == -7) {
            resume();
            return;
        }
    }

    /**
     * Transitions to the results screen based on game mode.
     */
    private void showResults() {
        // Each branch switches scene before releaseResources nulls the static tables that paint
        // and update read.
        GameUi.stopSound();
        if (GameUi.practice) {
            GunsMIDlet.navigator.switchScene(2);
            releaseResources();
            System.gc();
        } else if (GameUi.timeAttack) {
            GunsMIDlet.navigator.startStage("  RACE RESULT", "You have crashed out.", 2);
            releaseResources();
            System.gc();
        } else {
            GameMessageScreen.lastEventTime = System.currentTimeMillis();
            Protocol.sendRequest(22);
            GunsMIDlet.navigator.switchScene(0);
            releaseResources();
        }
        System.gc();
    }

    /**
     * Cleans up static resources to free memory.
     */
    static final void releaseResources() {
        // driver is left as it is. The tables and sprite lists must be loaded and recreated again
        // before another TrackScreen is constructed, since the constructor reads the tables and
        // appends to triangleList and hitMarkerList.
        loaded = false;
        kfTable = null;
        curveFrom = null;
        curveTo = null;
        colorTable = null;
        colorsFrom = null;
        colorsTo = null;
        horizonTable = null;
        pointsFrom = null;
        pointsTo = null;
        segments = null;
        eventTimes = null;
        spawnTimes = null;
        diamondList = null;
        triangleList = null;
        hitMarkerList = null;
        racerList = null;
        finishTimes = null;
        engineSound = null;
        ChargeSprite.mainImage = null;
        ChargeSprite.chargeImage = null;
        ChargeSprite.gaugeImage = null;
        TimedSprite.icon = null;
    }

    /** Copies the values of src into the existing dst arrays */
    public static final void copyPoints(int[][] src, int[][] dst) {
        // dst needs at least as many rows as src, each at least as long; only src's shape is
        // walked.
        for (int row = 0; row < src.length; ++row) {
            for (int col = 0; col < src[row].length; ++col) {
                dst[row][col] = src[row][col];
            }
        }
    }

    /**
     * Handles key release events.
     */
    public final void onCommand(int key) {
        int gameAction;
        // On key release, LEFT or '4' clears leftHeld and RIGHT or '6' clears rightHeld; other
        // keys are ignored.
        if ((gameAction = GunsMIDlet.navigator.getGameAction(key)) == Canvas.LEFT || key == '4') {
            driver.leftHeld = false;
        } else if (gameAction == Canvas.RIGHT || key == '6') {
            driver.rightHeld = false;
        }
    }

    /** Gets the type ID of the next track segment for turn logic */
    private int nextSegmentType() {
        // Returns the shape of the entry after nextSeg, wrapping past the last entry to entry 1.
        // Example: with six entries and nextSeg 5, it returns entry 1's shape.
        int segment = 1;
        if (nextSeg < segments.length / 4 - 1) {
            segment = nextSeg + 1;
        }
        return segments[segment * 4 + 1];
    }

    /**
     * Loads the track points table from binary resource.
     */
    public static final void loadTrackTable() {
        // An IOException is swallowed, and any entries not yet read stay at 0.
        try {
            // Reads 15 shapes of 25 points, x then y, as big-endian shorts: 750 values in the same
            // order trackPoints uses (row * 10 + col * 2 + axis).
            kfTable = new int[15][50];
            // getClass() only supplies a class through which the absolute resource path is
            // resolved.
            InputStream resourceAsStream = GameUi.random.getClass().getResourceAsStream("/kf44s.dat");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            for (int track = 0; track < 15; ++track) {
                for (int row = 0; row < 5; ++row) {
                    for (int col = 0; col < 5; ++col) {
                        for (int axis = 0; axis < 2; ++axis) {
                            kfTable[track][row * 10 + col * 2 + axis] = stream.readShort();
                        }
                    }
                }
            }
            stream.close();
            resourceAsStream.close();
        } catch (IOException ex) {}
    }

    /**
     * Loads the horizon/background geometry table.
     */
    public static final void loadHorizonTable() {
        try {
            // 120 shorts: for each of the 15 shapes, four x values and then four y values,
            // matching cornerPoints[0] and cornerPoints[1] in paint.
            horizonTable = new int[15][2][4];
            InputStream resourceAsStream = GameUi.random.getClass().getResourceAsStream("/hor2.dat");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            for (int track = 0; track < 15; ++track) {
                for (int side = 0; side < 2; ++side) {
                    for (int point = 0; point < 4; ++point) {
                        horizonTable[track][side][point] = stream.readShort();
                    }
                }
            }
            stream.close();
            resourceAsStream.close();
        } catch (IOException ex) {}
    }

    /** Pauses the game and shows the pause menu */
    final void pause() {
        // Only sets the flag: update() stops and the menu opens with whichever row was last
        // selected.
        suspended = true;
    }

    /** Resumes the game from paused state */
    final void resume() {
        // Resetting lastTick keeps the paused time out of the next frameDelta; otherwise a
        // 5-second pause would add 5000 to elapsed and to any countdown.
        lastTick = System.currentTimeMillis();
        suspended = false;
    }
    
    /**
     * Hiding the screen always opens the pause menu.
     */
    final void onHide() { 
        // The race clock stays stopped until resume() is chosen from the pause menu.
        this.pause(); 
    }
}
