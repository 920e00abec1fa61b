import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player sprite. Position runs 0-400 across five anchor points. Value is the current range.
 */
public final class ChargeSprite extends Sprite
{
	// Current amount of juice in sprite which is used
	// to work out remaining range
	int value;

/**
 * Duration of a charge in milliseconds
 */
	int duration = 10000;

	/**
	 * These are static, so tuning set by one constructor stays in effect for later instances.
	 */
	static int baseSpeed = 20, speed = baseSpeed;
	static int limit = 600, limitMax = 900, grip = 450;
	int position = 200; // scales 0-400

	int segment = 2, frameIndex = 2, nextSegment = 2;
	boolean ready = true, wentLeft = true, charging = false;
	int bobOffset = 0, shakeOffset = 0;
	boolean blink = false;
	long chargeElapsed = 0, edgeTime = 0;
	boolean leftHeld, rightHeld;
	int hits = 0;
	long lastCharge = 0;
	int rippleRadius;
	boolean rippling = false;

	// Sprite position given end corners and end midpoint
	static final int anchorPoints[] = {-12,59, 11,81, 42,86, 82,81, 111,59};

	// Per frame clip offsets, clip width and image offset of the charge overlay
	static final int curvePoints[] = {-11,7,44,0,2,7,30,0,-19,11,54,44,-1,11,34,30,-6,14,54,98,0,15,38,64,4,11,54,152,5,12,34,102,6,7,44,206,8,7,30,136};

	static Image mainImage, chargeImage, gaugeImage;

	// Distance travelled along the track
	int totalTravel = 0;

	// Position within the current lap
	int phase = 0;

	public ChargeSprite(TrackScreen game)
	{
		this.game = game;

		// Only presets 0 to 2 change the tuning. Any other index keeps the current statics.
		if (GameUi.cheatEnabled)
		{
			switch (GameUi.cheatPreset)
			{
				case 0: baseSpeed = 20; limit = 500; limitMax = 800; grip = 400; break;
				case 1: baseSpeed = 40; limit = 650; limitMax = 900; grip = 450; break;
				case 2: baseSpeed = 60; limit = 700; limitMax = 1000; grip = 500; break;
			}
		}

		value = 0;
		// speedPercent scales it: baseSpeed 40 with speedPercent 50 gives speed 20.
		speed = baseSpeed * TrackScreen.speedPercent / 100;
		x = 46;
		y = 88;
		width = 36;
		height = 40;
	}

	public final void draw(Graphics g)
	{
		if (mainImage != null)
		{
			g.setClip(x, y + bobOffset + shakeOffset, 40, 40);
			g.drawImage(mainImage, x - frameIndex * 40, y + bobOffset + shakeOffset, Graphics.TOP | Graphics.LEFT);
		}

		// curvePoints holds eight ints per frame, and only the first four are read. Frames 0 to 4
		// use all 40 entries.
		int xb = frameIndex * 8;

		if (charging == true)
		{
			if (chargeImage != null)
			{
				g.setClip(x + curvePoints[xb], y + curvePoints[xb + 1] + bobOffset + shakeOffset, curvePoints[xb + 2], 50);
				g.drawImage(chargeImage, x - curvePoints[xb + 3] + curvePoints[xb], y + curvePoints[xb + 1] + bobOffset + shakeOffset, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(0, 0, 128, 128);

		if (rippling)
		{
			g.setColor(0xFFFFFF);
			if (rippleRadius <= 60)
				g.drawArc(64 - rippleRadius, 75 - rippleRadius, rippleRadius * 2, rippleRadius * 2, 0, 360);
			int r = rippleRadius - 30;

			if (r >= 0)
				g.drawArc(64 - r, 75 - r, r * 2, r * 2, 0, 360);

			rippleRadius += 10;
			if (rippleRadius > 100)
			{
				rippling = false;
				rippleRadius = 0;
			}
		}

		g.drawImage(gaugeImage, 0, 113, Graphics.TOP | Graphics.LEFT);

		// The bar is 41 px wide. With value 300 and limit 600, m is 20 and black covers the last
		// 21 px.
		int m = value > limit ? 41 : (value * 41) / limit;

		// Fill extra bar
		g.setColor(0x000000);
		g.fillRect(11 + m, 122, 41 - m, 3);

		// Digits are 6 px wide and end at x 29, so "450" starts at x 11.
		GameUi.drawDigits(g, value, 29 - (String.valueOf(value)).length() * 6, 112);

		g.setClip(0, 0, 128, 128);

		g.setColor(0x000000);

		if (charging == true)
		{
			// Fill graph bar with black
			m = (int)(duration - chargeElapsed) * 44 / duration;
			g.fillRect(52 + m, 120, 44 - m, 5);
		}
		else
		{
			// Blank out the charge bar
			g.fillRect(69, 124, 1, 1);
			g.fillRect(52, 120, 44, 5);
		}
	}

	public final void update(long frameTime)
	{
		boolean left = false, right = false;
		int cornering = 0;

		// trackPoints[0] from 60 to 69 counts as straight. Cornering is how far it lies outside
		// that band.
		if (game.trackPoints[0] < 60)
		{
			cornering = 60 - game.trackPoints[0];
			left = true;

			if (ready && position > 250 && cornering > 20)
				edgeTime += frameTime;
			else
				edgeTime = 0;
		}
		else if (game.trackPoints[0] > 69)
		{
			cornering = game.trackPoints[0] - 69;
			right = true;

			if (ready && position < 150 && cornering > 20)
				edgeTime += frameTime;
			else
				edgeTime = 0;
		}

		// After control is lost, the sprite is pushed 50 per update for 1500 ms, then reset to 200
		// with value 0.
		if (!ready)
		{
			long currentTime = System.currentTimeMillis();

			if (currentTime - startTime > 1500)
			{
				ready = true;
				charging = false;
				position = 200;
				value = 0;
			}
			else
			{
				if (wentLeft)
					pushLeft(50);
				else
					pushRight(50);
			}
		}
		else if (leftHeld)
		{
			// Slide to left
			pushLeft(128/5);
		}
		else if (rightHeld)
		{
			// Slide to right
			pushRight(128/5);
		}
		else if (left)
		{
			// While charging, a curve drifts the sprite by 5 + (500 - grip) / 10. A grip
			// of 450 gives 10.
			if (charging)
			{
				// Slide to right
				int n = (500 - grip) / 10;
				pushRight(5 + n);
			}
		}
		else if (right)
		{
			if (charging)
			{
				// Slide to left
				int n = (500 - grip) / 10;
				pushLeft(5 + n);
			}
		}

		if (!charging)
		{
			shakeOffset = 0;

			if (ready && !game.complete && !game.gameOver && game.timeExpired)
			{
				int next = limit;

				int d = 100 - cornering;

				if (left)
				{
					// With limit 600, cornering 20 (d 80) and position 200, next is (80 +
					// 20*200/400) * 6 = 540.
					next = (d + (100 - d) * (position - 0) / 400) * limit / 100;
				}
				else if (right)
				{
					next = (100 + (d - 100) * (position - 0) / 400) * limit / 100;
				}

				// Define max value we go to
				if (next > limit)
					next = limit;

				// Travel adds the old value plus half the speed.
				totalTravel += value + speed / 2;

				value += speed;

				if (value > next)
					value = next;
			}
			else
			{
				// Value decays by 50 per update when not accelerating, down to 0.
				if (value > 50)
					value -= 50;
				else
					value = 0;

				totalTravel += value;
			}
		}
		else
		{
			chargeElapsed += frameTime;
			long remainder = 10000L - chargeElapsed;

			if (chargeElapsed < 10000L)
			{
				// Charge up the range value
				value = (int)(limit + (limitMax - limit) * remainder / 10000L);

				shakeOffset = -2;
			}
			else
			{
				charging = false;
				value = limit;
			}

			totalTravel += value;
		}

		// lapLength must be nonzero.
		phase = totalTravel % game.lapLength;

		blink = !blink;
		bobOffset = 0;
		if (blink)
		{
			if (charging)
				bobOffset = -2;
			else
				bobOffset = -1;
		}

		// At position 250, segment is 2 and a is 50, so frameIndex is 2, x is 62 and y is 84.
		if (position >= 0 && position < 400)
		{
			segment = position / 100;
			nextSegment = segment + 1;

			// Sprite sheet frame changes inbetween anchor points
			int a = position % 100;
			frameIndex = a > 50 ? (position / 100) + 1 : position / 100;

			// Lock sprite position to these anchor points
			x = anchorPoints[segment * 2 + 0] + ((anchorPoints[nextSegment * 2 + 0] - anchorPoints[segment * 2 + 0]) * a) / 100;
			y = anchorPoints[segment * 2 + 1] + ((anchorPoints[nextSegment * 2 + 1] - anchorPoints[segment * 2 + 1]) * a) / 100;
		}
		else if (position < 0)
		{
			// Below 0, x and y are extrapolated along the first segment.
			frameIndex = 0;
			x = anchorPoints[0] + ((anchorPoints[2] - anchorPoints[0]) * position) / 100;
			y = anchorPoints[1] + ((anchorPoints[3] - anchorPoints[1]) * position) / 100;
		}
		else if (position >= 400)
		{
			frameIndex = 4;
			// Beyond 400, the last segment is extended. Position 400 gives a 100 and lands on the
			// final anchor.
			int a = position - 300;
			x = anchorPoints[6] + ((anchorPoints[8] - anchorPoints[6]) * a) / 100;
			y = anchorPoints[7] + ((anchorPoints[9] - anchorPoints[7]) * a) / 100;
		}
	}

/**
 * Moves the sprite towards position 0; going past it loses control unless the cheat is on
 */
	public final void pushLeft(int offset)
	{
		position -= offset;

		// Crossing the edge counts only while ready. The cheat clamps the position instead.
		if (position < 0 && ready)
		{
			if (!GameUi.cheatEnabled)
			{
				hits = 0;
				ready = false;
				charging = false;
				startTime = System.currentTimeMillis();
				wentLeft = true;

				if (GameUi.vibrateEnabled)
				{
					// Vibration follows the vibrate setting, and any exception from it is ignored.
					try { DeviceControl.startVibra(100, 250); }
					catch (Exception de) { }
				}
			}
			else
			{
				position = 0;
			}
		}
	}

	public final void pushRight(int offset)
	{
		position += offset;

		if (position > 400 && ready)
		{
			if (!GameUi.cheatEnabled)
			{
				hits = 0;
				ready = false;
				charging = false;
				startTime = System.currentTimeMillis();
				wentLeft = false;

				if (GameUi.vibrateEnabled)
				{
					try { DeviceControl.startVibra(100, 250); }
					catch (Exception de) { }
				}
			}
			else
			{
				position = 400;
			}
		}
	}

	/**
	 * The halving is ignored while charging.
	 */
	public final void halveValue()
	{
		if (!charging)
			value /= 2;
	}

	public final void startCharge(int value)
	{
		charging = true;
		chargeElapsed = 0;
		rippling = true;
		hits++;
		lastCharge = 0;
	}

	public final void stopCharge()
	{
		if (GameUi.vibrateEnabled)
		{
			try { DeviceControl.startVibra(100, 250); }
			catch (Exception de) { }
		}

		value = 0;
		charging = false;
	}
}
