/*
 * Runs one menu screen whose behaviour is chosen by the mode byte given to the constructor: main
 * menu (1), game mode (2), zone choice (3), track choice (4), race list (5), login (6 and 8) and
 * options (7). The constructor sets itemCount, the cursor image and, in mode 3, the zone labels.
 * paint draws the fixed layout while needsLayout is set, then redraws only the cursor area while
 * needsRedraw is set. keyPressed turns keys into moveCursor, select or a back move, and select
 * acts on mode and selectedIndex, mostly by switching scenes and sending Protocol requests.
 * selectedIndex, itemCount and mode are static, so the most recent constructor call sets them for
 * every instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class RaceMenuScreen extends Screen2
{
    /**
     * Indexed by selectedIndex in mode 2, whose itemCount of 2 matches its two entries.
     */
    final String[] modeDescriptions;    //mode descriptions
    /**
     * Holds five entries, the last taken from GameUi.specialZoneDescription; the constructor
     * copies these or best-time lines into zoneLabels.
     */
    String[] zoneDescriptions;    //zone descriptions
    /**
     * Indexed by the zone number stored in each race slot in mode 5, so slot zones must lie in 0
     * to 4.
     */
    static final String[] zoneNames;    //zone names
    /**
     * Holds the last three digit keys typed in mode 7, starting as three zeros.
     */
    private String cheatDigits;    //cheat detection input
    /**
     * Kept in 0 to itemCount - 1 by moveCursor's wrap-around; also picks rows, descriptions and
     * score entries in paint and select.
     */
    static int selectedIndex;    //selected index
    static int itemCount;    //menu item count
    static byte mode;    //current mode
    /**
     * Kept between paints, so a paint that builds no new lines redraws the previous ones.
     */
    private String[] wrappedLines;    //wrapped text lines
    private int textY;    //text Y offset
    /**
     * Also blocks navigation keys in keyPressed until the first paint has drawn the layout.
     */
    private boolean needsLayout;    //needs layout repaint
    private boolean needsRedraw;    //needs screen repaint
    /**
     * Set by update on each one-second tick in mode 5 and cleared after paint redraws the
     * countdowns.
     */
    private boolean needsTimerRedraw;    //needs timer component repaint
    /**
     * Counts down from 30, one step per tick in update; request 19 is sent while it is 0.
     */
    private int countdownSeconds;    //countdown seconds
    private Image cursorImage;    //menu cursor image
    /**
     * Left edge of the horizontal zone cursor row in mode 3; the constructor sets 29 for four
     * zones or 22 for five.
     */
    private int cursorX;    //cursor X position

    public RaceMenuScreen(byte screenMode)
    {
        // Starting the tick clock here means the first mode 5 countdown step comes just over a
        // second after the screen is built.
        this.lastTickTime = System.currentTimeMillis();
        this.modeDescriptions = new String[]{"Race with other online players. Win cash and upgrade your MAG.",
                "Beat the best time and have your name on the leaderboard."};
        this.zoneDescriptions = new String[]{"Race in the urban city. Only for Speed devil.",
                "Race in the hot lava terrain. Track is sticky. Steer early.",
                "Race in the hot desert. Beware of quick sandpit.",
                "Race on the Slippery ice track. Slow steer to control.", GameUi.specialZoneDescription};
        this.cheatDigits = "000";
        this.wrappedLines = null;
        this.textY = 0;
        this.needsLayout = true;
        this.needsRedraw = true;
        this.needsTimerRedraw = true;
        this.countdownSeconds = 30;
        this.cursorX = 0;
        // Stored statically before the switch, so paint, select and keyPressed on any instance
        // follow this mode.
        RaceMenuScreen.mode = screenMode;
        switch (RaceMenuScreen.mode)
        {
            case 2:    //game mode
                itemCount = 2;
                // Vertical-list modes load "marker_v"; the horizontal zone and track rows in modes
                // 3 and 4 load "marker_h".
                cursorImage = GameUi.loadImage("marker_v");
                break;
            case 3:    //zone selection
                // Five zones are offered only outside practice and when GameUi.specialZone is
                // non-zero. The smaller cursorX keeps the wider row inside the frame.
                if (GameUi.practice || GameUi.specialZone == 0)
                {
                    itemCount = 4;
                    cursorX = 29;
                }
                else
                {
                    itemCount = 5;
                    cursorX = 22;
                }
                // Sized by itemCount, so in practice the four-step loop below fills every entry.
                this.zoneLabels = new String[itemCount];
                if (GameUi.practice)
                {
                    // Entries 0 to 3 hold one value per zone; a zero entry falls back to the
                    // zone's description.
                    int[] history = GameUi.getHistory();
                    for (int i = 0; i < 4; ++i)
                    {
                        if (history[i] != 0)
                        {
                            // The shared textBuffer is emptied with delete(0, length) before each
                            // append, so every label is its own string from toString.
                            this.zoneLabels[i] = GameUi.textBuffer.delete(0, GameUi.textBuffer.length()).append("Best Time: ").append(GameUi.formatTime(history[i])).toString();
                        }
                        else
                        {
                            this.zoneLabels[i] = this.zoneDescriptions[i];
                        }
                    }
                }
                else
                {
                    // Copies only itemCount entries: with four zones the special description is
                    // left out, with five it is included.
                    System.arraycopy(this.zoneDescriptions, 0, this.zoneLabels, 0, this.zoneLabels.length);
                }
                cursorImage = GameUi.loadImage("marker_h");
                break;
            case 4:
                // Three items match the three track positions drawn 32 px apart in paint.
                itemCount = 3;
                cursorImage = GameUi.loadImage("marker_h");
                break;
            case 5: //join a race
                // slotScores holds four ints per race slot, and one extra row is added for "Create
                // Race"; for example 12 entries give 3 races and itemCount 4, while an empty array
                // gives just the "Create Race" row.
                if (GameUi.slotScores.length == 0)
                {
                    itemCount = 1;
                }
                else
                {
                    itemCount = GameUi.slotScores.length / 4 + 1;
                }
                cursorImage = GameUi.loadImage("marker_v");
                break;
            case 6:
            case 7:
            case 8:
                itemCount = 2;
                cursorImage = GameUi.loadImage("marker_v");
                break;
            case 1:
                // Four items match the four labels paint draws for mode 1.
                itemCount = 4;
                cursorImage = GameUi.loadImage("marker_v");
                break;
        }
        RaceMenuScreen.selectedIndex = 0;
        // selectedIndex is 0 here, so the modulo leaves it at 0 for any non-zero itemCount.
        RaceMenuScreen.selectedIndex %= itemCount;
    }

    /**
     * Each mode has a layout phase that runs while needsLayout is set and a cursor phase that runs
     * while needsRedraw is set; most cursor phases return at once, but mode 5 falls through to its
     * timer phase.
     */
    final void paint(final Graphics graphics)
    {
        switch (RaceMenuScreen.mode)
        {
            case 1: //main menu
                if (this.needsLayout)
                {
                    // Colour 0 is also used by every cursor phase to erase the old cursor and text
                    // before drawing the new ones.
                    GameUi.fillBackground(graphics, 0);
                    GameUi.drawImageNamed(graphics, "logo", 5, 10);
                    GameUi.drawFrame(graphics, false);
                    GameUi.drawText(graphics, "RACE ONLINE", 38, 72, 1);
                    GameUi.drawText(graphics, "PRACTICE", 38, 81, 1);
                    GameUi.drawText(graphics, "INSTRUCTIONS", 38, 90, 1);
                    GameUi.drawText(graphics, "OPTIONS", 38, 99, 1);
                    GameUi.drawCommands(graphics, (short) 0, (short) 1);
                    this.needsLayout = false;
                }
                if (this.cursorImage != null && this.needsRedraw)
                {
                    graphics.setColor(0);
                    // The clip covers only the cursor column, 5 px wide and 40 px tall, enough for
                    // four 9 px rows from y 71.
                    graphics.setClip(29, 71, 5, 40);
                    graphics.fillRect(29, 71, 5, 40);
                    // Rows are 9 px apart, starting at y 71.
                    graphics.drawImage(this.cursorImage, 29, 71 + RaceMenuScreen.selectedIndex * 9, Graphics.TOP | Graphics.LEFT);
                    this.needsRedraw = false;
                    return;
                }
                break;
            case 2: //game mode
                if (this.needsLayout)
                {
                    GameUi.fillBackground(graphics, 0);
                    GameUi.drawFrame(graphics, true);
                    GameUi.drawText(graphics, "GAME MODE", 40, 4, 1);
                    GameUi.drawText(graphics, "MULTIPLAYER", 37, 30, 1);
                    GameUi.drawText(graphics, "TIME ATTACK", 37, 39, 1);
                    GameUi.drawCommands(graphics, (short) 2, (short) 1);
                    this.needsLayout = false;
                }
                if (this.cursorImage != null && this.needsRedraw)
                {
                    graphics.setColor(0);
                    // The clip is widened to the whole 128 by 128 screen so both the cursor column
                    // and the description box can be erased in one pass.
                    graphics.setClip(0, 0, 128, 128);
                    graphics.fillRect(28, 29, 5, 20);
                    // Erases the description box so the text for the previously selected item does
                    // not stay under the new text.
                    graphics.fillRect(10, 55, 105, 50);
                    graphics.drawImage(this.cursorImage, 28, 29 + RaceMenuScreen.selectedIndex * 9, Graphics.TOP | Graphics.LEFT);
                    this.wrappedLines = GameUi.wrapText(this.modeDescriptions[RaceMenuScreen.selectedIndex], 5, 110);
                    this.textY = 55;
                    for (int i = 0; i < this.wrappedLines.length; ++i)
                    {
                        final int h = GameUi.drawText(graphics, this.wrappedLines[i], 12, this.textY, 2);
                        this.textY += (h + 1) * 7;
                    }
                    this.needsRedraw = false;
                    return;
                }
                break;
            case 3:
                if (this.needsLayout)
                {
                    GameUi.fillBackground(graphics, 0);
                    GameUi.drawFrame(graphics, true);
                    GameUi.drawText(graphics, "SELECT ZONE", 35, 4, 1);
                    GameUi.drawZones(graphics);
                    GameUi.drawCommands(graphics, (short) 2, (short) 1);
                    this.needsLayout = false;
                }
                if (this.cursorImage != null && this.needsRedraw)
                {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 128, 128);
                    // The erased width grows with itemCount: four zones clear 96 px from x 29,
                    // five zones clear 120 px from x 22.
                    graphics.fillRect(this.cursorX, 24, RaceMenuScreen.itemCount * 24, 6);
                    graphics.fillRect(10, 55, 105, 50);
                    // Zone cursors are 21 px apart; with five zones, index 4 lands at x 22 + 84 =
                    // 106.
                    graphics.drawImage(this.cursorImage, this.cursorX + RaceMenuScreen.selectedIndex * 21, 24, Graphics.TOP | Graphics.LEFT);
                    // Guards the zoneLabels lookup; when it fails, the lines from the last paint
                    // are drawn again.
                    if (RaceMenuScreen.selectedIndex < this.zoneLabels.length)
                    {
                        this.wrappedLines = GameUi.wrapText(this.zoneLabels[RaceMenuScreen.selectedIndex], 5, 110);
                    }
                    // Text starts at y 60, inside the box erased from y 55.
                    this.textY = 60;
                    for (int i = 0; i < this.wrappedLines.length; ++i)
                    {
                        final int h = GameUi.drawText(graphics, this.wrappedLines[i], 12, this.textY, 2);
                        this.textY += (h + 1) * 7;
                    }
                    this.needsRedraw = false;
                    return;
                }
                break;
            case 4:
                if (this.needsLayout)
                {
                    GameUi.fillBackground(graphics, 0);
                    GameUi.drawFrame(graphics, true);
                    GameUi.drawText(graphics, "SELECT TRACK", 35, 4, 1);
                    GameUi.drawTracks(graphics);
                    GameUi.drawCommands(graphics, (short) 2, (short) 1);
                    this.needsLayout = false;
                }
                if (this.cursorImage != null && this.needsRedraw)
                {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 128, 128);
                    // Clears the track cursor row, whose three positions at x 28, 60 and 92 are 32
                    // px apart.
                    graphics.fillRect(19, 20, 95, 4);
                    graphics.fillRect(10, 60, 105, 50);
                    graphics.drawImage(this.cursorImage, 28 + RaceMenuScreen.selectedIndex * 32, 20, Graphics.TOP | Graphics.LEFT);
                    GameUi.drawText(graphics, "Your Time:", 15, 62, 2);
                    // scores holds four ints per track: offset 3 is read as the player's time,
                    // offset 1 as the prize and offset 2 as the best time. For track 2 the
                    // player's time is scores[11].
                    if (GameUi.scores[RaceMenuScreen.selectedIndex * 4 + 3] == 0)
                    {
                        GameUi.drawText(graphics, "--", 70, 62, 2);
                    }
                    else
                    {
                        GameUi.drawTime(graphics, GameUi.scores[RaceMenuScreen.selectedIndex * 4 + 3], 70, 61, false, -1, false);
                    }
                    // Online racing (timeAttack false) shows the prize. Time attack shows the
                    // leaderboard details, but only once a best time exists.
                    if (!GameUi.timeAttack)
                    {
                        GameUi.drawText(graphics, new StringBuffer().append("Prize:$").append(GameUi.scores[RaceMenuScreen.selectedIndex * 4 + 1]).toString(), 15, 72, 2);
                    }
                    else if (GameUi.scores[RaceMenuScreen.selectedIndex * 4 + 2] != 0)
                    {
                        GameUi.drawText(graphics, "Best Time:", 15, 72, 2);
                        GameUi.drawTime(graphics, GameUi.scores[RaceMenuScreen.selectedIndex * 4 + 2], 70, 71, false, -1, false);
                        // bestDates, bestRacers and bestRanks are indexed by track rather than by
                        // the four-int score layout.
                        GameUi.drawText(graphics, new StringBuffer().append("Date:").append(GameUi.bestDates[RaceMenuScreen.selectedIndex]).toString(), 15, 80, 2);
                        GameUi.drawText(graphics, new StringBuffer().append("Racer:").append(GameUi.bestRacers[RaceMenuScreen.selectedIndex]).toString(), 15, 88, 2);
                        // A rank of 0 is shown as UNRANK rather than as a number.
                        if (GameUi.bestRanks[RaceMenuScreen.selectedIndex] == 0)
                        {
                            GameUi.drawText(graphics, "Rank: UNRANK", 15, 96, 2);
                        }
                        else
                        {
                            GameUi.drawText(graphics, new StringBuffer().append("Rank: ").append(GameUi.bestRanks[RaceMenuScreen.selectedIndex]).toString(), 15, 96, 2);
                        }
                    }
                    this.needsRedraw = false;
                    return;
                }
                break;
            case 5: //join a race
                if (this.needsLayout)
                {
                    GameUi.fillBackground(graphics, 0);
                    GameUi.drawFrame(graphics, true);
                    GameUi.drawText(graphics, " JOIN A RACE", 30, 4, 1);
                    GameUi.drawCommands(graphics, (short) 2, (short) 1);
                    // The player and race counts are drawn only with the layout, so new values
                    // appear only after a new screen is built.
                    GameUi.drawText(graphics, new StringBuffer().append("Online players:").append(GameUi.onlinePlayers).toString(), 15, 18, 2);
                    GameUi.drawText(graphics, new StringBuffer().append("Pending races:").append(GameUi.pendingRaces).toString(), 15, 26, 2);
                    // The gap in this text leaves room for the countdown that the timer phase
                    // draws at x 72.
                    GameUi.drawText(graphics, "Refresh in     sec", 15, 35, 1);
                    if (GameUi.slotScores.length > 0)
                    {
                        // Each race takes two text lines, 16 px per race from y 47: zone, offset-2
                        // value and prize on the first, name and player count 7 px lower.
                        for (int i = 0; i < GameUi.slotScores.length / 4; ++i)
                        {
                            final int zone = GameUi.slotScores[i * 4 + 1];
                            GameUi.drawText(graphics, new StringBuffer().append(i + 1).append(":").append(RaceMenuScreen.zoneNames[zone]).append(" T").append(GameUi.slotScores[i * 4 + 2]).append(" $").append(GameUi.slotPrizes[i]).toString(), 20, 47 + i * 16, 2);
                            GameUi.drawText(graphics, new StringBuffer().append(GameUi.slotNames[i]).append(" ").append(GameUi.slotPlayers[i]).append("P").toString(), 30, 54 + i * 16, 2);
                        }
                    }
                    // Placed below slotPlayers.length race rows; with two entries it lands at y
                    // 79.
                    GameUi.drawText(graphics, "Create Race", 20, 47 + GameUi.slotPlayers.length * 16, 2);
                    this.needsLayout = false;
                }
                if (this.cursorImage != null && this.needsRedraw)
                {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 128, 128);
                    graphics.fillRect(12, 45, 5, 60);
                    // The cursor sits 1 px above each 16 px row and lines up with the "Create
                    // Race" row when the index equals the race count.
                    graphics.drawImage(this.cursorImage, 12, 46 + RaceMenuScreen.selectedIndex * 16, Graphics.TOP | Graphics.LEFT);
                    this.needsRedraw = false;
                }
                // Checked even after a cursor redraw, since mode 5 does not return from the cursor
                // phase, so both can run in one paint.
                if (this.needsTimerRedraw)
                {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 128, 128);
                    // Clears the countdown number and the right-hand column of per-race countdowns
                    // before they are drawn again.
                    graphics.fillRect(72, 35, 12, 10);
                    graphics.fillRect(100, 47, 15, 50);
                    GameUi.drawText(graphics, String.valueOf(this.countdownSeconds), 72, 35, 2);
                    for (int i = 0; i < GameUi.slotScores.length / 4; ++i)
                    {
                        // Offset 3 of each slot is that race's remaining count, decremented by
                        // update; 0 is shown as "--".
                        if (GameUi.slotScores[i * 4 + 3] == 0)
                        {
                            GameUi.drawText(graphics, "--", 100, 47 + i * 16, 1);
                        }
                        else
                        {
                            GameUi.drawText(graphics, new StringBuffer().append(":").append(String.valueOf(GameUi.slotScores[i * 4 + 3])).toString(), 100, 47 + i * 16, 2);
                        }
                    }
                    this.needsTimerRedraw = false;
                    return;
                }
                break;
            case 6:
            // Modes 6 and 8 share this layout; mode 8 only puts an error line in front of the help
            // text.
            case 8: //login screen
                if (this.needsLayout)
                {
                    GameUi.fillBackground(graphics, 0);
                    GameUi.drawFrame(graphics, true);
                    GameUi.drawCommands(graphics, (short) 2, (short) 1);
                    this.needsLayout = false;
                }
                if (this.cursorImage != null && this.needsRedraw)
                {
                    graphics.setColor(0);
                    graphics.setClip(9, 25, 111, 83);
                    graphics.fillRect(9, 25, 111, 83);
                    // Rows are 9 px apart from y 29, matching the REGISTER and LOGIN labels at y
                    // 30 and 39.
                    graphics.drawImage(this.cursorImage, 35, 29 + RaceMenuScreen.selectedIndex * 9, Graphics.TOP | Graphics.LEFT);
                    GameUi.drawText(graphics, "GAME LOGIN", 35, 4, 1);
                    GameUi.drawText(graphics, "REGISTER", 44, 30, 1);
                    GameUi.drawText(graphics, "LOGIN", 44, 39, 1);
                    this.textY = 55;
                    String s = "";
                    if (RaceMenuScreen.mode == 8)
                    {
                        s = "Login or password error\n";
                    }
                    final String wrappedText;
                    // Row 0 is REGISTER and any other row is LOGIN, so the help text follows the
                    // cursor.
                    if (RaceMenuScreen.selectedIndex == 0)
                    {
                        wrappedText = new StringBuffer().append(s).append("Register to open more tracks and challenge online players.").toString();
                    }
                    else
                    {
                        wrappedText = new StringBuffer().append(s).append("If you have an existing account, login here.").toString();
                    }
                    this.wrappedLines = GameUi.wrapText(wrappedText, 5, 110);
                    for (int i = 0; i < this.wrappedLines.length; ++i)
                    {
                        final int h = GameUi.drawText(graphics, this.wrappedLines[i], 12, this.textY, 2);
                        this.textY += (h + 1) * 7;
                    }
                    this.needsRedraw = false;
                    return;
                }
                break;
            case 7:
                if (this.needsLayout)
                {
                    GameUi.fillBackground(graphics, 0);
                    GameUi.drawFrame(graphics, true);
                    GameUi.drawImageNamed(graphics, "default", 19, 14);
                    GameUi.drawText(graphics, "OPTIONS", 30, 4, 1);
                    GameUi.drawCommands(graphics, (short) 2, (short) 1);
                    this.needsLayout = false;
                }
                if (this.cursorImage != null && this.needsRedraw)
                {
                    graphics.setColor(0);
                    // The clip covers the options rows only, so the image drawn with the layout
                    // above them is left alone.
                    graphics.setClip(35, 66, 79, 30);
                    graphics.fillRect(35, 66, 79, 30);
                    // Options rows are 11 px apart, matching the labels at y 67, 78 and 89.
                    graphics.drawImage(this.cursorImage, 35, 66 + RaceMenuScreen.selectedIndex * 11, Graphics.TOP | Graphics.LEFT);
                    // Item 0 toggles soundEnabled, and item 1 toggles vibrateEnabled. The cheat line
                    // is not an item because itemCount is 2.
                    if (GameUi.soundEnabled)
                    {
                        GameUi.drawText(graphics, "Sound On", 44, 67, 1);
                    }
                    else
                    {
                        GameUi.drawText(graphics, "Sound Off", 44, 67, 1);
                    }
                    if (GameUi.vibrateEnabled)
                    {
                        GameUi.drawText(graphics, "Vibrate On", 44, 78, 1);
                    }
                    else
                    {
                        GameUi.drawText(graphics, "Vibrate Off", 44, 78, 1);
                    }
                    if (GameUi.cheatEnabled)
                    {
                        // The cheat line is drawn only after a digit match has set cheatEnabled.
                        GameUi.drawText(graphics, new StringBuffer().append("Cheat On : ").append(GameUi.cheatPreset).toString(), 44, 89, 1);
                    }
                    this.needsRedraw = false;
                    return;
                }
                break;
        }
    }

    /**
     * Only mode 5 uses update; other modes have no timed behaviour here.
     */
    final void update()
    {
        switch (RaceMenuScreen.mode)
        {
            case 5:
                final long currentTimeMillis = System.currentTimeMillis();
                // At most one tick happens per call, so a gap of several seconds still counts as
                // one second.
                if (currentTimeMillis - this.lastTickTime > 1000L)
                {
                    --this.countdownSeconds;
                    // The tick clock restarts at the current time instead of moving forward by
                    // 1000 ms.
                    this.lastTickTime = System.currentTimeMillis();
                    if (GameUi.slotScores.length > 0)
                    {
                        for (int i = 0; i < GameUi.slotScores.length / 4; ++i)
                        {
                            // Per-race counts stop at 0, which is the value select and paint treat
                            // as expired.
                            if (GameUi.slotScores[i * 4 + 3] > 0)
                            {
                                --GameUi.slotScores[i * 4 + 3];
                            }
                        }
                    }
                    this.needsTimerRedraw = true;
                }
                if (this.countdownSeconds == 0)
                {
                    // Sent on each update call while countdownSeconds is exactly 0; nothing in
                    // this method resets it.
                    Protocol.sendRequest(19);
                }
                break;
        }
    }

    //menu item selection
    final void select()
    {
        // Each mode branch that leaves the screen calls releaseImage and returns; mode 5 on an
        // expired race returns before releaseImage, and mode 7 stays on screen and only asks for a
        // redraw.
        if (RaceMenuScreen.mode == 1)
        {
            switch (RaceMenuScreen.selectedIndex)
            {
                case 0:
                    // practice is set before navigating because the mode 3 constructor reads it to
                    // choose the zone count and labels.
                    GameUi.practice = false;
                    // Online racing goes to scene 11 when profileLoaded is set. Otherwise it shows
                    // scene 0 and sends request 15.
                    if (GameUi.profileLoaded)
                    {
                        GunsMIDlet.navigator.switchScene(11);
                    }
                    else
                    {
                        GunsMIDlet.navigator.switchScene(0);
                        Protocol.sendRequest(15);
                    }
                    break;
                case 1:
                    // practice is set first for the same reason, so a later zone screen shows best
                    // times instead of plain descriptions.
                    GameUi.practice = true;
                    final int[] history = GameUi.getHistory();
                    // Scene 18 is reached only when GameUi.firstRun is set and all four zones have
                    // a recorded time.
                    boolean allTimed = true;
                    for (int i = 0; i < 4; ++i)
                    {
                        if (history[i] == 0)
                        {
                            allTimed = false;
                            break;
                        }
                    }
                    if (GameUi.firstRun && allTimed)
                    {
                        GunsMIDlet.navigator.switchScene(18);
                    }
                    else
                    {
                        GunsMIDlet.navigator.switchScene(2);
                    }
                    break;
                case 2:
                    GunsMIDlet.navigator.switchScene(12);
                    break;
                case 3:
                    GunsMIDlet.navigator.switchScene(17);
                    break;
            }
            releaseImage();
            return;
        }
        if (RaceMenuScreen.mode == 2)
        {
            switch (RaceMenuScreen.selectedIndex)
            {
                case 0:
                    // A bonus of 0 opens a stage with the billing text instead of starting an
                    // online race.
                    if (GameUi.bonus == 0)
                    {
                        GunsMIDlet.navigator.startStage(" OUT OF CREDITS", new StringBuffer().append("You have ran out of credits.\n").append(GameUi.billingInfo).toString(), 4);
                    }
                    else
                    {
                        GameUi.timeAttack = false;
                        GunsMIDlet.navigator.switchScene(0);
                        Protocol.sendRequest(19);
                    }
                    break;
                case 1:
                    GameUi.timeAttack = true;
                    GunsMIDlet.navigator.switchScene(2);
                    break;
            }
            releaseImage();
            return;
        }
        if (RaceMenuScreen.mode == 3)
        {
            // The zone index equals the menu row; index 4 is the special zone, which exists only
            // when five zones were offered.
            GameUi.zone = RaceMenuScreen.selectedIndex;
            if (GameUi.practice)
            {
                GameUi.selectedIndex = 1;
                Protocol.loadTrack(GameUi.zone);
                GunsMIDlet.navigator.switchScene(10);
            }
            else
            {
                GunsMIDlet.navigator.switchScene(0);
                // Zones 0 to 3 use request 11, while the special zone uses request 10.
                if (GameUi.zone < 4)
                {
                    Protocol.sendRequest(11);
                }
                else
                {
                    Protocol.sendRequest(10);
                }
            }
            releaseImage();
            return;
        }
        if (RaceMenuScreen.mode == 4)
        {
            // The chosen track index is passed on through GameUi.selectedIndex before either
            // request is sent.
            GameUi.selectedIndex = RaceMenuScreen.selectedIndex;
            if (GameUi.timeAttack)
            {
                GunsMIDlet.navigator.switchScene(0);
                Protocol.sendRequest(12);
            }
            else
            {
                GunsMIDlet.navigator.switchScene(0);
                Protocol.sendRequest(24);
            }
            releaseImage();
            return;
        }
        if (RaceMenuScreen.mode == 6 || RaceMenuScreen.mode == 8)
        {
            switch (RaceMenuScreen.selectedIndex)
            {
                case 0:
                    // Row 0 is REGISTER and row 1 is LOGIN, as drawn in paint.
                    GunsMIDlet.instance.showHome();
                    break;
                case 1:
                    GunsMIDlet.instance.showResults();
                    break;
            }
            releaseImage();
            return;
        }
        if (RaceMenuScreen.mode == 5)
        {
            // The last row is "Create Race". Any other row joins its race only while that race's
            // countdown is above 0; otherwise the screen stays, with its cursor.
            if (RaceMenuScreen.selectedIndex == RaceMenuScreen.itemCount - 1)
            {
                GunsMIDlet.navigator.switchScene(2);
            }
            else if (GameUi.slotScores[RaceMenuScreen.selectedIndex * 4 + 3] > 0)
            {
                // The race's slot index is passed on through GameUi.selectedIndex before request
                // 20 is sent.
                GameUi.selectedIndex = RaceMenuScreen.selectedIndex;
                GunsMIDlet.navigator.switchScene(0);
                Protocol.sendRequest(20);
            }
            else
            {
                return;
            }
            releaseImage();
        }
        else
        {
            // Any mode not handled above ignores selection.
            if (RaceMenuScreen.mode != 7)
            {
                return;
            }
            if (RaceMenuScreen.selectedIndex == 0)
            {
                GameUi.soundEnabled = !GameUi.soundEnabled;
            }
            else if (RaceMenuScreen.selectedIndex == 1)
            {
                GameUi.vibrateEnabled = !GameUi.vibrateEnabled;
            }
            // The record is saved after every toggle so the new setting persists.
            GunsMIDlet.instance.saveRecord(1);
            // Only a redraw is asked for; the cursor image is kept because the screen stays up.
            this.needsRedraw = true;
        }
    }

    //move cursor up/down
    final void moveCursor(final int n)
    {
        // Wraps at both ends: with itemCount 4, index 3 plus 1 gives 0, and index 0 minus 1 gives
        // 3. Callers pass only 1 or -1.
        int selectedIndex = RaceMenuScreen.selectedIndex + n;
        if (selectedIndex >= RaceMenuScreen.itemCount)
        {
            selectedIndex = 0;
        }
        else if (selectedIndex < 0)
        {
            selectedIndex = RaceMenuScreen.itemCount - 1;
        }
        RaceMenuScreen.selectedIndex = selectedIndex;
        this.needsRedraw = true;
        // Forces the pending paint to run now, so the cursor moves before the next key.
        GunsMIDlet.navigator.serviceRepaints();
    }

    //key press handling and navigation
    final void keyPressed(final int n)
    {
        // Key codes 50 to 57 are the digits 2 to 9, so typed 0 and 1 are never recorded; only the
        // starting zeros can supply them.
        if (RaceMenuScreen.mode == 7 && n >= 50 && n < 58)
        {
            this.cheatDigits = new StringBuffer().append(this.cheatDigits).append(String.valueOf(n - 48)).toString();
            // Keeps the last three digits: "000" then 7, 6 and 3 give "007", "076" and "763",
            // which matches.
            this.cheatDigits = this.cheatDigits.substring(this.cheatDigits.length() - 3, this.cheatDigits.length());
            if (Integer.parseInt(this.cheatDigits) == 763)
            {
                GameUi.cheatEnabled = true;
                // Each match advances cheatPreset through 0, 1 and 2.
                GameUi.cheatPreset = ++GameUi.cheatPreset % 3;
                this.needsRedraw = true;
            }
        }
        // Digit capture above runs even before the first paint, but navigation waits until the
        // layout has been drawn.
        if (this.needsLayout)
        {
            return;
        }
        // Key 5, code -7 and the FIRE game action all select.
        if (n == Canvas.KEY_NUM5 || n == -7 || GunsMIDlet.navigator.getGameAction(n) == Canvas.FIRE)
        {
            this.select();
            return;
        }
        // Key 0 and code -6 go back. The target scene depends on the mode.
        if (n == Canvas.KEY_NUM0 || n == -6)
        {
            switch (RaceMenuScreen.mode)
            {
                case 1:
                    // Leaving the main menu exits and asks the runtime to collect garbage.
                    GunsMIDlet.instance.exit();
                    Runtime.getRuntime().gc();
                    break;
                case 2:
                    GunsMIDlet.navigator.switchScene(11);
                    break;
                case 3:
                    if (GameUi.practice)
                    {
                        GunsMIDlet.navigator.switchScene(1);
                    }
                    else
                    {
                        GunsMIDlet.navigator.switchScene(4);
                    }
                    break;
                case 4:
                    GunsMIDlet.navigator.switchScene(2);
                    break;
                case 5:
                    GunsMIDlet.navigator.switchScene(4);
                    break;
                case 6:
                case 7:
                case 8:
                    GunsMIDlet.navigator.switchScene(1);
                    // Only modes 6 to 8 release the cursor image when going back.
                    this.releaseImage();
                    break;
            }
            return;
        }
        // UP and LEFT move back one item; RIGHT and DOWN move forward.
        switch (GunsMIDlet.navigator.getGameAction(n))
        {
            case Canvas.UP:
            case Canvas.LEFT:
                this.moveCursor(-1);
                break;
            case Canvas.RIGHT:
            case Canvas.DOWN:
                this.moveCursor(1);
                break;
        }
    }

    //release image
    final void releaseImage()
    {
        // With cursorImage null every cursor phase in paint is skipped, since each checks for a
        // non-null image.
        this.cursorImage = null;
        System.gc();
    }
    
    /**
     * Read and reset only by update for the mode 5 countdown.
     */
    private long lastTickTime;
    /**
     * Filled only by the mode 3 constructor, so it is null in every other mode.
     */
    String[] zoneLabels;
    
    static    {
        // The five names follow zone numbers 0 to 4, with 4 as the special zone.
        zoneNames = new String[]{"City", "Lava", "Sand", "Snow", "Special"};
        RaceMenuScreen.selectedIndex = 0;
    }
}
