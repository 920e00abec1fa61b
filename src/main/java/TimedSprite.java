import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TimedSprite extends Sprite
{
	// Icon
	static Image icon;

	// Offset along the track compared with the driver's travel
	int timeline;

	// Lane the sprite occupies
	int lane;

	// Distance the sprite advances per update
	int step;

	// Index of frame to be drawn
	int frame;

	// Width of each frame in the icon image
	static final int frameWidths[] = { 11, 21, 29 };

	public TimedSprite(TrackScreen game, int timeline, int lane)
	{
		this.game = game;
		this.timeline = timeline;
		this.lane = lane;

		height = 10;
	}

	public final void update(long timeDelta)
	{
		int f;
		// d is how far this sprite lies ahead of the driver's travel.
		int d = timeline - TrackScreen.driver.totalTravel;

		// Only start to show up if within range (but not outside basic visibility range)
		if (d <= 3500 && d > 0)
		{
			visible = true;

			// 80% of the driver's current value
			step = (TrackScreen.driver.value * 80) / 100;

			// Advance at least 300
			if (step < 300)
				step = 300;

			// Move target along track according to driver range
			timeline += step;

			// Lock sprite onto point on the track
			int si = (4000 - d) / 1000 + 0;
			// d 3500 gives si 0 and d 1 gives si 3. s1 can reach 4, so trackPoints needs five
			// segments.
			int s1 = si + 1;
			
			// Y of the two segment end points
			int[] points = game.trackPoints;
			// Each segment holds 10 ints, one x,y pair per lane.
			int y1 = points[si * 10 + lane * 2 + 1];
			int y2 = points[s1 * 10 + lane * 2 + 1];

			// X of the two segment end points
			int x1 = points[si * 10 + lane * 2 + 0];
			int x2 = points[s1 * 10 + lane * 2 + 0];

			// 0-1000
			int alpha = 4000 - d - si * 1000;

			// Line steps between points
			int h = y2 - y1;
			int w = x2 - x1;

			// Tween position on line between points
			int b = h * alpha / 1000;
			// With alpha 500 and w 20, c is 10.
			int c = w * alpha / 1000;
			y = y1 + b;
			x = x1 + c;

			// Icon is one of 3 frames, depending on the remaining distance
			if (2000 < d && d <= 3500 )
				f = 0;
			else if (1000 < d && d <= 2000 )
				f = 1;
			else if (0 < d && d <= 1000 )
				f = 2;
			else
				f = frame;

			frame = f;
			width = frameWidths[frame];
		}
		else
		{
			// Hidden when behind the driver or more than 350 ahead. A d of exactly 0 leaves
			// visibility unchanged.
			if (d < 0 || d > 350)
				visible = false;
		}
	}

	public final void draw(Graphics g)
	{
		int offset;
		int i;

		if (visible == true)
		{
			offset = 0;
			// Offset is the sum of the earlier frame widths: frame 2 gives 32.
			for (i = 0; i < frame; i++)
				offset += frameWidths[i];

			if (lane < 2)
			{
				GameUi.currentGraphics.setClip(x, y, width, 28);
				GameUi.currentGraphics.drawImage(icon, x - offset, y, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				GameUi.currentGraphics.setClip(x, y, width, 28);
				// For lanes 2 and up, frame 0 is drawn at x - 111.
				GameUi.currentGraphics.drawImage(icon, x - 122 + offset + width, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void setTiming(int newTimeline, int newLane)
	{
		timeline = newTimeline;
		lane = newLane;
	}
}
