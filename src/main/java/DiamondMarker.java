/*
 * Places a diamond-shaped marker on the track and draws it as it comes toward the driver. update
 * finds how far the marker is ahead of TrackScreen.driver.totalTravel, then interpolates its
 * centre and size between two rows of game.trackPoints. It also pushes the marker forward by a
 * drift tied to the driver's value. draw then renders it from the x, y, width and height that
 * update left behind. The constructor rewrites the class-wide palette for the current GameUi.zone,
 * so every instance shares the colors of the most recently built marker.
 */
import javax.microedition.lcdui.Graphics;

public final class DiamondMarker extends Sprite {

    int trackPosition;
    int index;
    int side;
    int drift;
    /**
     * Size of the shape's design grid: shapePoints coordinates run from 0 to 14 and are scaled by
     * width/scale when drawn.
     */
    static int scale = 14;
    /**
     * Outline as x,y pairs, one row per side. draw reads only the first five points, (7,0), (0,7),
     * (7,9), (14,7) and (7,14).
     */
    static int[][] shapePoints = {
        {
            7, 0, 0, 7, 7, 9, 14, 7, 7, 14, 2, 18, 7, 15, 12, 18, 7, 21
        }
    };
    /**
     * One row of four ARGB fill colors per side, one per triangle. It is static, so the
     * constructor's writes change the colors of all markers.
     */
    static int[][] palette = { {
            0, 0, 0, 0
        }
    };
    /**
     * Scratch buffer for scaled screen coordinates, overwritten on every draw call.
     */
    int[] vertices = new int[shapePoints[0].length];

    public DiamondMarker(final TrackScreen game, final int trackPosition,
            final int index, final int side) {
        this.game = game;
        this.trackPosition = trackPosition;
        this.index = index;
        this.side = side;
        // A zone outside 0-3 leaves the palette as the last constructed marker set it.
        switch (GameUi.zone) {
            case 0:
                palette[0][0] = 0xFF55FF00;
                palette[0][1] = 0xFF77FF33;
                palette[0][2] = 0xFF99BB22;
                palette[0][3] = 0xFFBBFF88;
                break;
            case 1:
                palette[0][0] = 0xFF4400FF;
                palette[0][1] = 0xFF0000FF;
                palette[0][2] = 0xFF6666FF;
                palette[0][3] = 0xFF7777FF;
                break;
            case 2:
                palette[0][0] = 0xFFAA33FF;
                palette[0][1] = 0xFF8800FF;
                palette[0][2] = 0xFFBB55FF;
                palette[0][3] = 0xFFDD77FF;
                break;
            case 3:
                palette[0][0] = 0xFFFF22AA;
                palette[0][1] = 0xFFEE0088;
                palette[0][2] = 0xFFFF55BB;
                palette[0][3] = 0xFFFF99FF;
                break;
        }
    }

    public final void update(long elapsedTime) {
        int timeRemaining;
        // Only a marker more than 0 and at most 3000 units ahead is positioned. At exactly 0, or
        // beyond 3000, the fields keep their previous values.
        if ((timeRemaining = (trackPosition - TrackScreen.driver.totalTravel)) <= 3000 && timeRemaining > 0) {
            visible = true;
            // Each visible update moves the marker forward by 70% of the driver's value, e.g.
            // value 100 adds 70 to trackPosition.
            drift = (TrackScreen.driver.value * 70) / 100;
            trackPosition += drift;
            int segmentStart, segmentEnd;
            int withinSegment;
            // 4000 - timeRemaining maps the 3000-unit window onto rows 1-3 of trackPoints, which
            // hold 10 ints per row as x,y pairs. E.g. timeRemaining 2500 gives 1500, so rows 1 and
            // 2 are used with withinSegment 500, halfway between them.
            segmentStart = (4000 - timeRemaining) / 1000;
            segmentEnd = segmentStart + 1;
            // The centre is the midpoint of track points index and index+1 on each row.
            int startY = (game.trackPoints[segmentStart * 10 + index * 2 + 1] + game.trackPoints[segmentStart * 10 + (index + 1) * 2 + 1]) / 2;
            int endY = (game.trackPoints[segmentEnd * 10 + index * 2 + 1] + game.trackPoints[segmentEnd * 10 + (index + 1) * 2 + 1]) / 2;
            int startX = (game.trackPoints[segmentStart * 10 + index * 2 + 0] + game.trackPoints[segmentStart * 10 + (index + 1) * 2 + 0]) / 2;
            int endX = (game.trackPoints[segmentEnd * 10 + index * 2 + 0] + game.trackPoints[segmentEnd * 10 + (index + 1) * 2 + 0]) / 2;
            int startSize = 0, endSize = 0;
            // Size is half the gap between the two points: the vertical gap on lane 0, its
            // negation on lane 4, and the horizontal gap otherwise.
            if (index == 0) { // left edge
                startSize = (game.trackPoints[segmentStart * 10 + (index + 1)
                        * 2 + 1] - game.trackPoints[segmentStart * 10 + index * 2 + 1]) / 2;
                endSize = (game.trackPoints[segmentEnd * 10 + (index + 1) * 2
                        + 1] - game.trackPoints[segmentEnd * 10 + index * 2 + 1]) / 2;
            } else if (index == 4) { // right edge
                startSize = (game.trackPoints[segmentStart * 10 + (index + 1) * 2 + 1] - game.trackPoints[segmentStart * 10
                        + index * 2 + 1])
                        / -2;
                endSize = (game.trackPoints[segmentEnd * 10 + (index + 1) * 2 + 1] - game.trackPoints[segmentEnd
                        * 10 + index * 2 + 1])
                        / -2;
            } else {
                startSize = (game.trackPoints[segmentStart * 10 + (index + 1)
                        * 2] - game.trackPoints[segmentStart * 10 + index * 2]) / 2;
                endSize = (game.trackPoints[segmentEnd * 10 + (index + 1) * 2] - game.trackPoints[segmentEnd
                        * 10 + index * 2]) / 2;
            }

            withinSegment = (4000 - timeRemaining) - segmentStart * 1000;

            int yDiff = endY - startY;
            int xDiff = endX - startX;
            int sizeDiff = endSize - startSize;
            y = startY + ((yDiff * withinSegment) / 1000);
            x = startX + ((xDiff * withinSegment) / 1000);

            // Size is interpolated in the same thousandths as the position. height copies width,
            // so the shape keeps its aspect.
            width = startSize + (sizeDiff * withinSegment) / 1000;
            height = width;

        } else if (timeRemaining < 0) {
            // Once passed, the marker hides and clears the driver's hit count.
            TrackScreen.driver.hits = 0;
            visible = false;
        }

    }

    /**
     * @param graphics Graphics object
     */
    public final void draw(final Graphics graphics) {
        if (visible) {
            // Below width 4, a centred square in the first palette color is drawn instead of the
            // triangles.
            if (width < 4) {
                GameUi.currentGraphics.setColor(palette[side][0]);
                GameUi.currentGraphics.fillRect(x - width / 2, y - height / 2, width, height);
            } else {
                for (int i = 0; i < shapePoints[side].length; i += 2) {
                    // Scales each 0-14 coordinate by width/14 and shifts the grid so it is centred
                    // on x,y. E.g. width 28 maps (7,0) to (x, y - 14).
                    vertices[i] = (shapePoints[side][i] * width) / this.scale + x - width / 2;
                }
                for (int i = 1; i < shapePoints[side].length; i += 2) {
                    vertices[i] = (shapePoints[side][i] * height) / this.scale + y - height / 2;
                }
                // Four triangles meet at the (7,9) point, each in its own palette color.
                GameUi.directGraphics.fillTriangle(vertices[0], vertices[1], vertices[2], vertices[3], vertices[4], vertices[5], palette[side][0]);
                GameUi.directGraphics.fillTriangle(vertices[0], vertices[1], vertices[4], vertices[5], vertices[6], vertices[7], palette[side][1]);
                GameUi.directGraphics.fillTriangle(vertices[2], vertices[3], vertices[4], vertices[5], vertices[8], vertices[9], palette[side][2]);
                GameUi.directGraphics.fillTriangle(vertices[4], vertices[5], vertices[6], vertices[7], vertices[8], vertices[9], palette[side][3]);
            }
        }

    }

    /**
     * Resets the track position, lane and shape of the marker.
     */
    public final void setParams(final int trackPosition, final int index, final int side) {
        // Lets a marker be reused at a new position. Visibility, drift and palette are left
        // unchanged.
        this.trackPosition = trackPosition;
        this.index = index;
        this.side = side;
    }
}
