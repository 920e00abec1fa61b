/*
 * Moves a marker along the left or right border of the track toward the driver, then sends it
 * further down the track once passed. update interpolates position and size between trackPoints
 * rows. It also computes a tail point further ahead, whose distance grows with the driver's value.
 * When the marker is flagged as a checkpoint, update drives a blink timer. draw renders a dot, a
 * flag, or, while the driver is charging, a streak to the tail.
 */
import javax.microedition.lcdui.Graphics;

public final class HitMarker extends Sprite {

    int trackPosition;
    int color;
    boolean reversed;
    int segment;
    boolean flagged;
    boolean blinkOn = true;
    int tailX;
    int tailY;

    public HitMarker(final TrackScreen game, final int trackPosition,
            final boolean reversed) {
        this.game = game;
        this.trackPosition = trackPosition;
        // RGB white, used by setColor for the dot, the flag pole and the streak.
        this.color = 0xffffff;
        this.reversed = reversed;
    }

    public final void update(long elapsedTime) {
        int timeRemaining;
        // Visible only more than 0 and up to 3000 units ahead. The 4000 - timeRemaining mapping
        // selects rows 1-3, with withinSegment in thousandths of a row.
        if ((timeRemaining = (trackPosition - TrackScreen.driver.totalTravel)) <= 3000
                && timeRemaining > 0) {
            visible = true;
            // reversed puts the marker on lane point 0; otherwise it sits on point 4.
            if (reversed) {
                segment = 0;
            } else {
                segment = 4;
            }

            int segmentStart, segmentEnd;
            int withinSegment;
            segmentStart = (4000 - timeRemaining) / 1000;
            segmentEnd = segmentStart + 1;
            int startY = game.trackPoints[segmentStart * 10 + segment * 2 + 1];
            int endY = game.trackPoints[segmentEnd * 10 + segment * 2 + 1];
            int startX = game.trackPoints[segmentStart * 10 + segment * 2 + 0];
            int endX = game.trackPoints[segmentEnd * 10 + segment * 2 + 0];
            int startSize = 0, endSize = 0;
            // Size is a third of the vertical gap to the neighbouring point. On the right it is
            // negated, so it comes out positive when point 4 lies above point 3.
            if (segment == 0) { // left edge
                startSize = (game.trackPoints[segmentStart * 10 + (segment + 1)
                        * 2 + 1] - game.trackPoints[segmentStart * 10 + segment
                        * 2 + 1]) / 3;
                endSize = (game.trackPoints[segmentEnd * 10 + (segment + 1) * 2
                        + 1] - game.trackPoints[segmentEnd * 10 + segment * 2 + 1]) / 3;
            } else if (segment == 4) { // right edge
                startSize = (game.trackPoints[segmentStart * 10 + segment * 2
                        + 1] - game.trackPoints[segmentStart * 10
                        + (segment - 1) * 2 + 1])
                        / -3;
                endSize = (game.trackPoints[segmentEnd * 10 + segment * 2 + 1] - game.trackPoints[segmentEnd
                        * 10 + (segment - 1) * 2 + 1])
                        / -3;
            }

            withinSegment = (4000 - timeRemaining) - segmentStart * 1000;

            int yDiff = endY - startY;
            int xDiff = endX - startX;
            int sizeDiff = endSize - startSize;
            width = startSize + (sizeDiff * withinSegment) / 1000;
            height = width;
            // y is centred vertically. On the left, the marker is shifted a full width left so it
            // sits outside the edge point.
            y = startY + ((yDiff * withinSegment) / 1000) - height / 2;
            if (segment == 0) {
                x = startX + ((xDiff * withinSegment) / 1000) - width;
            } else if (segment == 4) {
                x = startX + ((xDiff * withinSegment) / 1000);
            }

            // factor runs from 200 at ChargeSprite.limit to 500 at limitMax; e.g. a value halfway
            // between gives 350.
            int factor = 200 + ((TrackScreen.driver.value - ChargeSprite.limit) * 300)
                    / (ChargeSprite.limitMax - ChargeSprite.limit);
            // The tail uses the same edge interpolation taken factor thousandths further along,
            // which can run past the end row.
            tailY = startY
                    + (yDiff * (withinSegment + factor)) / 1000
                    - height / 2;
            if (segment == 0) {
                tailX = startX + xDiff
                        * (withinSegment + factor)
                        / 1000 - width;
            } else if (segment == 4) {
                tailX = startX + xDiff * (withinSegment + factor) / 1000;
            }

            // A flagged marker flips blinkOn each time more than 200 ms have passed since
            // startTime.
            if (flagged) {
                final long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed > 200) {
                    blinkOn = !blinkOn;
                    startTime = System.currentTimeMillis();
                }
            }

        } else if (timeRemaining <= 0) {
            // A passed marker jumps 4000 units ahead and stays hidden with zero size until it
            // re-enters the window.
            trackPosition += 4000;
            width = 0;
            height = 0;
            // test if flagged
            if (game.checkpointIndex < game.checkpointTimes.length / 2) {
                if (trackPosition == game.checkpointTimes[game.checkpointIndex * 2]) {
                    flagged = true;
                } else {
                    flagged = false;
                }
            }
            visible = false;
        }

    }

    /**
     * @param graphics Graphics object
     */
    public final void draw(final Graphics graphics) {
        if (visible) {
            if (!TrackScreen.driver.charging) {
                GameUi.currentGraphics.setColor(color);
                if (flagged) {
                    // Flag: a pole half a width wide and three heights tall rising from y, a grey
                    // strip, then a dark red banner drawn over it.
                    GameUi.currentGraphics.fillRect(x - width / 2, y - height * 2, width / 2, height * 3);
                    GameUi.currentGraphics.setColor(0x999999);
                    GameUi.currentGraphics.fillRect(x - width / 2, y - height * 2, width * 2, height / 4);
                    GameUi.currentGraphics.setColor(0x990000);
                    GameUi.currentGraphics.fillRect(x - width / 2, y - height * 2, width * 2, height / 2);
                    // The blinking end of the banner alternates between a bright piece in line
                    // with the banner and a darker piece a quarter height lower.
                    if (blinkOn) {
                        GameUi.currentGraphics.fillRect(x + (width * 3) / 2, y - height * 2, width, height / 2);
                    } else {
                        GameUi.currentGraphics.setColor(0x550000);
                        GameUi.currentGraphics.fillRect(x + (width * 3) / 2, y - (height * 7) / 4, width, height / 2);
                    }
                } else {
                    // An unflagged marker draws a full circle inside the width-by-height box whose
                    // corner is at x,y.
                    GameUi.currentGraphics.fillArc(x, y, width, height, 0, 359);
                }
            } else {
                GameUi.currentGraphics.setColor(color);
                GameUi.currentGraphics.drawLine(x, y, tailX, tailY);
                // While charging, width/2 parallel lines one pixel apart thicken the streak to the
                // tail.
                for (int i = 0; i < width / 2; i++) {
                    GameUi.currentGraphics.drawLine(x, y + i, tailX, tailY + i);
                }
            }
        }
    }

    public final void show() {
        // Sets visibility only; the next update hides the marker again if it has been passed.
        visible = true;
    }
}
