import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Message screen for game stages such as results, loading, profile and help
public final class GameMessageScreen extends Screen2 {

    private int stage,

    returnStage;
    static long lastPingTime;
    private long lastCountdownTime = System.currentTimeMillis();
    static long lastEventTime;
    private long startTime;

    private int textY = 50;
    private String title = null,
    body = null,

    bodyLines[] = null;
    private int pageCount = -1,

    pageIndex = 0;
    private short leftSoftKey = -1,

    rightSoftKey = -1;
    private boolean firstDraw = true,
    needsRedraw = true,

    pageRepaint = false,
    countdownRepaint = false,

    showProgress = false;
    private int progressStep = 0;
    private static long timeoutMillis = 40000L; // Interval for repeating the server request
    // Texts for help
    private String helpTexts[] = {
        "In MagRacer you race MagBikes on intense, twisting tracks. Race solo, or race with up to 6 friends.",
        "Check your rank and best times at http://game.example",
        "Controls: \nPress 4 to move left, press 6 to move right, press 8 to brake.",
        "Tracks accessed via the zone menu. Press 4 to scroll left, 6 to scroll right, 5 to select.",
        "In order to play tracks other than the practice tracks, register for free. ",
        "Upgrade your MAG by taking part in multiplayer races. View all components available for upgrade at http://game.example",
        "The fastest line is always on the outside track of a turn. eg. If you are turning right the fastest line is the leftmost lane.",
        "The gem gives you booster. Try to collect all of them to get the fastest time.",
        "Ver: " + GunsMIDlet.instance.getAppProperty("MIDlet-Version") + "\n Ch " + GunsMIDlet.instance.getAppProperty("Player-Group") + "\n(c) 2004 Copyright Example Games. All rights reserved."
    };
    private String pages[] = null;
    private long stepStartTime;
    private int loadStep;

    static {
        // Shorter interval on this network
        if (GunsMIDlet.instance.getAppProperty("Network").equals(GunsMIDlet.lightMode)) {
            // Halves the repeat interval to 20 seconds. It is read once at class load and shared
            // by all instances.
            timeoutMillis = 20000L;
        }
    }

    // Initialise with generic message
    public GameMessageScreen(int stage) {
        this.stage = stage;
        initContent();
    }

    // For message stage. Variable title, body text. User chosen return target.
    public GameMessageScreen(String title, String body, int destination) {
        // This constructor skips initContent, so only the given title and body show, with right
        // command 5.
        stage = 1;
        this.title = title;
        this.body = body;
        this.returnStage = destination;
        rightSoftKey = 5;
    }

    // Draw the UI Messages
    final void paint(Graphics g) {

        if (firstDraw) {
            // Init drawing
            GameUi.fillBackground(g, 0);
            switch (stage) {
                case 5: // Show current racer stats
                    textY = 0;
                    GameUi.drawPods(g);
                    GameUi.drawStats(g);

                    break;
                case 7: // Show result stage
                case 8:
                    textY = 0;
                    GameUi.drawImageNamed(g, "result", 6, 14);

                    break;
                case 9: // Upgrade screens
                case 11:
                    textY = 15;
                    GameUi.drawCustomImage(g);

                    break;
                default: // Default banner
                    textY = 0;
                    GameUi.drawImageNamed(g, "default", 19, 14);
                    break;
            }
            GameUi.drawFrame(g, true);
            GameUi.drawCommands(g, leftSoftKey, rightSoftKey);
            if (title != null) {
                GameUi.drawText(g, title, 25, 4, 1);
            }

            // Draw the body text
            textY += 50;
            if (body != null) {
                bodyLines = GameUi.wrapText(body, 5, 104);
                for (int index = 0; index < bodyLines.length; index++) {
                    int height = GameUi.drawText(g, bodyLines[index], 12, textY, 2);
                    // Each wrapped line advances by (height + 1) * 7 px. A return of 1 moves down
                    // 14 px.
                    textY += (height + 1) * 7;
                }
            }
            firstDraw = false;
        }

        if (needsRedraw) {
            needsRedraw = false;
        }
        if (pageRepaint) {
            // Redraw the current page
            g.setColor(0x000000);
            // This is the same 104-px-wide body area that the first paint writes into from y 50.
            // It is blanked before the page is redrawn.
            g.setClip(12, 50, 104, 58);
            g.fillRect(12, 50, 104, 58);
            textY = 50;
            bodyLines = GameUi.wrapText(pages[pageIndex], 5, 104);
            for (int index = 0; index < bodyLines.length; index++) {
                int height = GameUi.drawText(g, bodyLines[index], 12, textY, 2);
                textY += (height + 1) * 7;
            }
            pageRepaint = false;
        }
        if (countdownRepaint) {

            // Clear countdown time
            g.setColor(0x000000);
            g.setClip(62, 50, 15, 7);
            g.fillRect(62, 50, 15, 7);
            // Only this 15x7 box is cleared and redrawn each second, so the rest of the screen is
            // not repainted.
            GameUi.drawText(g, String.valueOf(GameUi.secondsToStart), 62, 50, 1);

            countdownRepaint = false;

        }
        // Show current progress
        if (showProgress) {
            // An earlier clear may leave a small clip, such as the 15x7 countdown box. Without
            // resetting it, the squares at y 100 would not appear.
            g.setClip(0, 0, 128, 128);
            // Draw full squares
            g.setColor(0x00CCFF);
            for (int index = 0; index < progressStep; index++) {
                // Squares are 5 px wide on a 6 px pitch, at x 50, 56, 62, 68 and 74.
                g.fillRect(50 + (index * 6), 100, 5, 5);
            }
            g.setColor(0x333333);
            for (int index = progressStep; index < 5; index++) {
                g.fillRect(50 + (index * 6), 100, 5, 5);
            }
        }
    }

    // Code to intialise content for messages
    private void initContent() {

        switch (stage) {
            case 2:

                title = "   GET READY";
                // List the players, then fill the empty slots

                body = "Racing in    sec\n \n";
                for (int index = 0; index < GameUi.racerNames.length; index++) {
                    body = body + (index + 1) + ":" + GameUi.racerNames[index] + "\n";
                }

                // Pads the list to six rows. With six or more players, no padding is added.
                for (int index = GameUi.racerNames.length; index < 6; index++)
                {
                    body = body + "  Waiting...\n";
                }

                break;
            case 3:
                // Record start time to allow a timeout
                startTime = System.currentTimeMillis();
                title = "   CONNECTING";
                body = "Contacting game server. Please wait.";
                showProgress = true;
                break;
            case 4:
                // Load the track and game screen step by step, give user feedback on progress
                title = " LOADING TRACK";
                showProgress = true;
                // Under this condition the track name replaces a random tip while loading.
                if (!GameUi.practice && GameUi.timeAttack && GameUi.zone > 3)
                {
                    body = GameUi.trackName;
                } else {
                    body = GameUi.randomTip(); // Show Tips!
                }
                break;
            case 5: // Display racer statistics
                title = "    PROFILE";
                // This order of checks (newsShown first, then the billing prefix) matches the
                // left-key handling in keyPressed, so the label matches the action taken.
                if (GameUi.newsShown) {
                    leftSoftKey = 2;
                } else if (GunsMIDlet.instance.getAppProperty(
                        "Billing").startsWith("C")) {
                    leftSoftKey = 6;
                } else if (GunsMIDlet.instance.getAppProperty(
                        "Billing").startsWith("L")
                        || GunsMIDlet.instance.getAppProperty(
                        "Billing").startsWith("S")) {
                    leftSoftKey = 8;
                }
                rightSoftKey = 7;
                break;
            case 6: // Display help info for game
                title = "  INSTRUCTIONS";
                pages = helpTexts;
                leftSoftKey = 2;
                rightSoftKey = 7;
                // Makes the first paint draw page 0. body is null in this stage, so only the page
                // text appears.
                pageRepaint = true;
                break;
            case 7:
                // Show the time for the finished track
                lastEventTime = System.currentTimeMillis();
                title = "  RACE RESULT";
                GameUi.textBuffer.delete(0, GameUi.textBuffer.length()).append(
                        "Congratulations! Your time for ");
                // In practice, indices below 4 are practice tracks. Otherwise, only indices 0
                // to 4 append a zone name; any other value leaves the sentence without a track
                // name.
                if (GameUi.practice && GameUi.zone < 4) {
                    GameUi.textBuffer.append("the practice ").append(
                            RaceMenuScreen.zoneNames[GameUi.zone]).append(
                            " track"); // Index the zone name array
                } else if (GameUi.zone >= 0 && GameUi.zone < 5) {
                    GameUi.textBuffer.append(
                            RaceMenuScreen.zoneNames[GameUi.zone]).append(
                            " Track ").append((GameUi.selectedIndex - 1) % 3 + 1); // Index the zone name array
                }
                GameUi.textBuffer.append(" is ").append(
                        GameUi.formatTime(TrackScreen.finalTime));
                body = GameUi.textBuffer.toString();
                if (GameUi.practice) {
                    rightSoftKey = 7;
                }
                break;
            case 8:
                // Present multiplayer race results
                title = "  RACE RESULT";
                if (GameUi.racerNames == null) {
                    body = GameUi.playerName + " " + GameUi.formatTime(TrackScreen.finalTime);
                    // Returns before rightSoftKey is set, so this screen shows no right command.
                    return;
                } else
                        if (GameUi.racerNames.length == GameUi.racerTimes.length) { // Validate the position and time arrays
                    GameUi.textBuffer.delete(0, GameUi.textBuffer.length());
                    // The "Checking result" header appears only with more than one racer. The
                    // progress squares are also suppressed when resultsFinal is set.
                    if (GameUi.racerNames.length > 1) {
                        GameUi.textBuffer.append("Checking result:\n");
                        if (!GameUi.resultsFinal) {
                            showProgress = true;
                        }
                    }
                    for (int index = 0; index < GameUi.racerNames.length; index++) {
                        GameUi.textBuffer.append(index + 1).append(": ").
                                append(
                                GameUi.racerNames[index]).append(" ");
                        // Special value: the player crashed
                        if (GameUi.racerTimes[index] == 268435455) {
                            GameUi.textBuffer.append("Crashed").
                                    append(
                                    "\n");
                        } // Special value: the result has not been received yet
                        else if (GameUi.racerTimes[index] == 250539758) {
                            GameUi.textBuffer.append("Waiting").append(
                                    "\n");
                        } else {
                            GameUi.textBuffer.append(
                                    GameUi.formatTime(GameUi.racerTimes[index])).
                                    append("\n");
                        }
                    }
                    body = GameUi.textBuffer.toString();
                }
                rightSoftKey = 7;
                break;
            case 9:
                // Present upgrade purchase option
                title = " UPGRADE OPTION";
                body = "Cost:$" + GameUi.upgradeCost + "\n" + GameUi.trackName + "\nTime:" + GameUi.formatTime(TrackScreen.finalTime);
                leftSoftKey = 4;
                rightSoftKey = 3;
                break;
            case 10:
                title = "  REGISTER NOW?";
                body = "Do you want to register now? Registration is free. Open up more tracks, challenge online player and Upload your best times.";
                leftSoftKey = 4;
                rightSoftKey = 3;
                break;
            case 11:
                // Present warning that player needs to deposit more cash before upgrade.
                title = " UPGRADE OPTION";
                body = "Cost:$" + GameUi.upgradeCost + "\nCash:$" + GameUi.cash + "\nSorry you do not have enough cash to upgrade.";
                rightSoftKey = 5;
                break;
        }
    }

    // Run every cycle
    final void update() {

        // Move the loading indicator
        if (showProgress) {
            // Cycles 0 to 5. paint fills progressStep squares and greys the rest of the five, so
            // step 5 shows all five filled before returning to 0.
            progressStep = (progressStep + 1) % 6;
        }

        long currentTime = System.currentTimeMillis(); // Get a time reference point for the duration of the messages

        switch (stage) {
            case 2:
                if (GameUi.secondsToStart > 0) {
                    // Repeat the server request after the interval
                    if (currentTime - lastPingTime > timeoutMillis) {
                        lastPingTime = System.currentTimeMillis(); // Reset
                        Protocol.sendRequest(21);
                    }

                    // lastCountdownTime is set at construction, so the first decrement comes one
                    // second after the screen is created. secondsToStart counts down whole seconds
                    // here.
                    if (currentTime - lastCountdownTime > 1000L) {
                        GameUi.secondsToStart--;
                        lastCountdownTime = System.currentTimeMillis();
                        countdownRepaint = true;
                    }
                } else {
                    // Get ready time is up
                    GunsMIDlet.navigator.switchScene(10);
                }
                break;
            case 3:

                // startTime is set only by initContent for this stage. The connection screen gives
                // up after 120 seconds.
                if (currentTime - startTime > 120000L) { // Time out after two minutes
                    GunsMIDlet.navigator.startStage("Time Out!",
                            "Network connection lost. Please try again or try the following:\n"
                            + "1.Go somewhere with better reception\n2.Restart the game\n3.Restart your phone", 1);
                    reset();
                }
                break;
            case 4:
                // Perfom one action per step to avoid annoying lockups
                if (!TrackScreen.loaded) {
                    // stepStartTime starts at 0, so step 0 runs on the first update. After that,
                    // one step runs every 500 ms: steps 0 to 11 plus the final default step take
                    // at least about 6 seconds.
                    if (System.currentTimeMillis() - stepStartTime > 500L) {
                        // Each step drops the current image reference before loading more.
                        GameUi.currentImage = null; // Clear the current image for each step
                        switch (loadStep) {
                            case 0:
                                // Create tracks
                                TrackScreen.finalTime = 0; // Reset final time

                                // The table is allocated before loadTrackTable runs in the same
                                // step.
                                TrackScreen.kfTable = new int[15][50];

                                TrackScreen.loadTrackTable();
                                System.gc(); // Free memory between steps
                                break;
                            case 1:
                                TrackScreen.loadHorizonTable();
                                System.gc();
                                break;
                            case 2:
                                ChargeSprite.mainImage = GameUi.loadImage("pod");
                                TimedSprite.icon = GameUi.loadImage("racer");
                                System.gc();
                                break;
                            case 3:
                                break;
                            case 4:
                                // Allocate memory to sprite lists
                                TrackScreen.diamondList = new SpriteList();
                                TrackScreen.racerList = new SpriteList();
                                System.gc();
                                break;
                            case 5:
                                TrackScreen.triangleList = new SpriteList();
                                System.gc();
                                break;
                            case 6:
                                TrackScreen.hitMarkerList = new SpriteList();
                                System.gc();
                                break;
                            case 7:
                                GameUi.race = new TrackScreen();
                                System.gc();
                                break;
                            // Must stay after step 7, because the driver is built from
                            // GameUi.race, which is created there.
                            case 8:
                                TrackScreen.driver = new ChargeSprite(GameUi.race);
                                System.gc();
                                break;
                            case 9:
                                GameUi.startMusic();
                                System.gc();
                                break;
                            case 10:
                                GameUi.loadImage("jet");
                                System.gc();
                                break;
                            case 11:
                                ChargeSprite.chargeImage = GameUi.loadImage("turbo");
                                ChargeSprite.gaugeImage = GameUi.loadImage("speedo2");
                                System.gc();
                                break;
                            default:
                                // Loading finished
                                TrackScreen.loaded = true;
                                if (GameUi.timeAttack)
                                {
                                    GameUi.trackLoaded = false;
                                }
                                break;
                        }
                        loadStep++;
                        stepStartTime = System.currentTimeMillis();
                    }
                } else {
                    GunsMIDlet.navigator.scene = GameUi.race; // Set as current scene
                    System.gc();
                }
                break;
            case 7:
                // Display result for a fixed time and return
                if (GameUi.timeAttack) {
                    // After 10 seconds the result leaves only once trackLoaded is true. Until
                    // then, the check repeats on every update.
                    if (System.currentTimeMillis() - lastEventTime > 10000L) {
                        if (GameUi.trackLoaded) {
                            if (GameUi.useCustomImage) {
                                GunsMIDlet.navigator.switchScene(15);
                            } else {
                                GunsMIDlet.navigator.switchScene(2);
                            }
                            reset();
                            System.gc();
                        }
                    }
                }
                break;
            case 8:
                // Repeat the server request every 20 seconds
                if (System.currentTimeMillis() - lastEventTime > 20000L) {
                    if (!GameUi.resultsFinal) {
                        lastEventTime = System.currentTimeMillis(); // Reset timer
                        Protocol.sendRequest(22);
                    }
                }
                break;
        }
    }

    // Control for key press events
    final void keyPressed(int key) {

        // Keys are ignored until paint has run once, so no scene switch or reset can happen before
        // the screen was first laid out.
        if (firstDraw) {
            return; // Skip any keys if this is first paint cycle
        }
        switch (stage) {
            case 1:
                // General message, exit on one key stroke to return
                if (key == Canvas.KEY_NUM5 || key == -7
                        || GunsMIDlet.navigator.getGameAction(key) == Canvas.FIRE) {
                    GunsMIDlet.navigator.switchScene(returnStage);
                }
                break;
            case 5:
                // Show pages, or register
                if (key == Canvas.KEY_NUM2
                        || GunsMIDlet.navigator.getGameAction(key) == Canvas.UP) {
                    scrollPage(-1);
                }
                if (key == Canvas.KEY_NUM8
                        || GunsMIDlet.navigator.getGameAction(key) == Canvas.DOWN) {
                    scrollPage(1);
                }

                if (key == -6 || key == Canvas.KEY_NUM0) {
                    // Optional, register, top up, billing or subscription info screen
                    if (GameUi.newsShown) {
                        GunsMIDlet.navigator.switchScene(1);
                    } else if (GunsMIDlet.instance.getAppProperty(
                            "Billing").startsWith("C")) {
                        GunsMIDlet.navigator.startStage("  TOP UP INFO",
                                GameUi.billingInfo, 11);
                    } else if (GunsMIDlet.instance.
                            getAppProperty("Billing").startsWith("L")) {
                        GunsMIDlet.navigator.startStage("  BILLING INFO",
                                GameUi.billingInfo, 11);
                    } else if (GunsMIDlet.instance.
                            getAppProperty("Billing").startsWith("S")) {
                        GunsMIDlet.navigator.startStage("    SUB INFO",
                                GameUi.billingInfo, 11);
                    }
                }

                if (key == -7 || key == Canvas.KEY_NUM5
                        || GunsMIDlet.navigator.getGameAction(key) == Canvas.FIRE) {
                    // newsShown is set before switching, so the news appears once. Later presses go
                    // to scene 4, and the profile's left key then shows command 2.
                    if (GameUi.trackName != null && !GameUi.newsShown) {
                        // Show the news once
                        GameUi.newsShown = true;
                        GunsMIDlet.navigator.startStage("   NEWS FLASH", GameUi.trackName, 4);
                    } else {
                        GunsMIDlet.navigator.switchScene(4);
                    }
                }

                break;
            case 6: // Pagination navigation
                if (key == -6 || key == Canvas.KEY_NUM0) {
                    GunsMIDlet.navigator.switchScene(1);
                }
                if (key == -7 || key == Canvas.KEY_NUM5
                        || GunsMIDlet.navigator.getGameAction(key) == Canvas.FIRE) {
                    // Move to next page
                    pageIndex = (pageIndex + 1) % pages.length; // Move to the next page, by rolling over
                    pageRepaint = true;
                }
                break;
            case 7:
                // Leave the result on any key, on practice tracks the select key switches scene

                if (GameUi.practice && (key == -7
                        || key == Canvas.KEY_NUM5
                        || GunsMIDlet.navigator.getGameAction(key) == Canvas.FIRE)) {
                    GunsMIDlet.navigator.switchScene(2);
                }
                // Every key leaves the result screen state. Only the select keys switch scene, and
                // only in practice.
                reset();
                System.gc();
                break;
            case 8:
                // Exit for multiplayer result
                if (key == -7 || key == Canvas.KEY_NUM5
                        || GunsMIDlet.navigator.getGameAction(key) == Canvas.FIRE) {
                    if (GameUi.useCustomImage) {
                        // Scene 19 is used when the upgrade cost in slot exceeds the cash held,
                        // matching the shortage message of stage 11.
                        if (GameUi.upgradeCost > GameUi.cash) {
                            GunsMIDlet.navigator.switchScene(19);
                        } else {
                            GunsMIDlet.navigator.switchScene(15);
                        }
                    } else {
                        GunsMIDlet.navigator.switchScene(0);
                        Protocol.sendRequest(19);
                    }
                    System.gc();
                }
                break;

            case 9: // Upgrade option
                // '0' has the same value as Canvas.KEY_NUM0.
                if (key == -6 || key == '0') {
                    GunsMIDlet.navigator.switchScene(11);
                    reset();
                    System.gc();
                } else if (key == -7 || key == Canvas.KEY_NUM5
                        || GunsMIDlet.navigator.getGameAction(key) == Canvas.FIRE) {
                    Protocol.sendRequest(23);
                    GunsMIDlet.navigator.switchScene(0);
                }
                break;
            case 10: // Address Optional Registration
                if (key == -6 || key == '0') {
                    GunsMIDlet.navigator.switchScene(2);
                } else if (key == -7 || key == Canvas.KEY_NUM5
                        || GunsMIDlet.navigator.getGameAction(key) == Canvas.FIRE) {
                    GunsMIDlet.navigator.switchScene(13);
                }
                reset();
                System.gc();
                break;
            case 11: // Need more cash finish scene
                if (key == -7 || key == Canvas.KEY_NUM5
                        || GunsMIDlet.navigator.getGameAction(key) == Canvas.FIRE) {
                    GunsMIDlet.navigator.switchScene(4);
                }
                break;
        }
        // Runs after every key in every stage, handled or not, so title, body and soft keys are
        // cleared after the first press. The screen stays as drawn because paint only lays out
        // title and body while firstDraw is set.
        reset();
    }

    // Handle movement to next page
    final void scrollPage(int delta) {
        // Find a new page
        int newPage = pageIndex + delta;
        // Wraps both ways. With pageCount 3, page 2 + 1 becomes 0 and page 0 - 1 becomes 2.
        if (newPage >= pageCount) {
            newPage = 0;
        } else if (newPage < 0) {
            newPage = pageCount - 1;
        }
        pageIndex = newPage;
        needsRedraw = true;

        // Request the repaint
        GunsMIDlet.navigator.repaint();
        // Forces the repaint to finish before the key handler returns.
        GunsMIDlet.navigator.serviceRepaints();
    }

    // Dereferences variables from memory
    final void reset() {
        title = null;
        body = null;
        bodyLines = null;
        leftSoftKey = -1;
        rightSoftKey = -1;
        System.gc();
    }
}
