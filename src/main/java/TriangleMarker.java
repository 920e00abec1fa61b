/*
 * Computes and fills a triangle covering a corner of a 128-unit drawing area. The triangle is
 * bounded by a line through a moving point on the track. update interpolates that point along one
 * edge of trackPoints, takes the line's slope from game.cornerPoints, and stores three vertices in
 * points. draw fills them in color, which setFacing picks from the facing and hit state.
 */
import javax.microedition.lcdui.Graphics;

public final class TriangleMarker extends Sprite {

    int trackPosition;
    int color;
    boolean facingLeft;
    boolean hit;
    int[][] points = new int[2][3];
    boolean active = true;

    /**
     * TriangleMarker ctor.
     */
    public TriangleMarker(final TrackScreen game, final int trackPosition,
            final boolean facingLeft, final int scrollX) {
        this.game = game;
        this.trackPosition = trackPosition;
        this.facingLeft = facingLeft;
        this.color = TrackScreen.gridColor;
        if (facingLeft) {
            color = TrackScreen.leftMarkerColor;
        }
    }

    public final void update(long elapsedTime) {
        int timeRemaining;
        // Active when more than 0 and under 4000 units ahead, so segmentStart runs from row 0 to
        // 3.
        if ((timeRemaining = (trackPosition - TrackScreen.driver.totalTravel)) < 4000 && timeRemaining > 0) {
            active = true;
            int segmentStart, segmentEnd;
            int withinSegment;
            segmentStart = (4000 - timeRemaining) / 1000;
            segmentEnd = segmentStart + 1;

            // Lane point 2 is followed, or point 3 when the first track point's x is below 60.
            int edge = 2;
            if ( game.trackPoints[0] < 60)
            {
                edge = 3;
            }

            int y1 = game.trackPoints[segmentStart * 10 + edge * 2 + 1];
            int y2 = game.trackPoints[segmentEnd * 10 + edge * 2 + 1];
            int x1 = game.trackPoints[segmentStart * 10 + edge * 2 + 0];
            int x2 = game.trackPoints[segmentEnd * 10 + edge * 2 + 0];

            withinSegment = (4000 - timeRemaining) - segmentStart * 1000;

            int yLead = y1 + ((y2 - y1) * withinSegment) / 1000;
            int xLead = x1 + ((x2 - x1) * withinSegment) / 1000;

            // Slope in thousandths from cornerPoints. A dX of 0 or a dY of 0 is replaced by -1 or
            // 1, so xP0 does not divide by zero.
            int dX = game.cornerPoints[0][1] - game.cornerPoints[0][0];
            int dY = game.cornerPoints[1][1] - game.cornerPoints[1][0];
            int slope;
            if (dX == 0) {
                slope = -1;
            } else if (dY == 0) {
                slope = 1;
            } else {
                slope = (dY * 1000) / dX;
            }
            boolean rightEdge = false;
            // xP0 is where the line through the lead point crosses y=128. E.g. lead (60,100) with
            // slope 500 gives 60 + 56 = 116.
            int xP0 = xLead - ((yLead - 128) * 1000) / slope;

            int xP1 = 0;
            int yP1 = 0;

            // The second vertex is stored as (yP1, xP1). When rightEdge is set it is (0, the
            // line's y at x=0); e.g. 100 - 60*500/1000 gives (0,70). Otherwise it is (128, the
            // line's y at x=128).
            if (xP0 < 0) {
                xP1 = (yLead * 1000 - (xLead - 128) * slope) / 1000;
                yP1 = 128;
            } else if (xP0 > 128) {
                xP1 = yLead - xLead * slope / 1000;
                yP1 = 0;
                rightEdge = true;
            } else if (slope > 0) {
                xP1 = yLead - xLead * slope / 1000;
                yP1 = 0;
                rightEdge = true;
            } else if (slope < 0) {
                xP1 = (yLead * 1000 - (xLead - 128) * slope) / 1000;
                yP1 = 128;
            }
            points[0][0] = xP0;
            points[1][0] = 128;
            points[0][1] = yP1;
            points[1][1] = xP1;
            // The third vertex closes the triangle at the bottom corner on the second vertex's
            // side: (0,128) or (128,128).
            if (rightEdge) {
                points[0][2] = 0;
                points[1][2] = 128;
            } else {
                points[0][2] = 128;
                points[1][2] = 128;
            }

        } else if (timeRemaining <= 0) {
            // A passed marker jumps 5000 units ahead. It is marked hit when that position matches
            // the start of a remaining segment in this lap whose third field is 1.
            trackPosition += 5000;
            hit = false;
            for (int i = game.nextSeg; i < TrackScreen.segments.length / 4; i++) {
                if (trackPosition == game.lapsDone * game.lapLength + TrackScreen.segments[i * 4] && TrackScreen.segments[i * 4 + 2] == 1) {
                    hit = true;
                    break;
                }
            }
            active = false;
        }
    }

    public final void draw(final Graphics graphics) {
        // Drawn whether or not the marker is active, using whatever points the last update left.
        GameUi.directGraphics.fillTriangle(points[0][0], points[1][0],
                points[0][1], points[1][1], points[0][2], points[1][2], color);
    }

    /**
     * Activates the marker and picks its color from the facing and hit state.
     *
     * @param isLeft
     */
    public final void setFacing(final boolean isLeft, final int scrollPosition) {
        // hit takes priority. Otherwise left-facing markers use leftMarkerColor and the rest use
        // gridColor.
        active = true;
        facingLeft = isLeft;
        if (hit) {
            this.color = TrackScreen.checkpointColor;
        } else {
            color = TrackScreen.gridColor;
            if (isLeft) {
                color = TrackScreen.leftMarkerColor;
            }
        }
    }
}
