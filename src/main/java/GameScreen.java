/*
 * Runs the game as a full-screen canvas driven by a background loop thread. Each pass updates the
 * current scene, repaints, waits for painting to finish, then sleeps so a pass lasts at least 166
 * ms. Paint, key press and key release events are passed to whichever scene is current.
 * switchScene and startStage swap that scene by numeric id or stage data. The first paint caches
 * the Graphics and its DirectGraphics in GameUi statics for other drawing code.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable
{
/**
 * Actively running thread
 */
	private Thread thread = new Thread(this);

	Screen2 scene;

/**
 ************************************************************************************************************
 * Constructor
 *
 * @param game    Midlet class
 ************************************************************************************************************
 */
	public GameScreen(GunsMIDlet game)
	{
		// The thread starts before scene is assigned, so the loop's null checks cover any pass
		// that runs before the Splash exists.
		thread.start();

		scene = new Splash();
	}

	protected final void showNotify()
	{
	}

/**
 ************************************************************************************************************
 * Notifies the scene when the screen is hidden
 ************************************************************************************************************
 */
	protected final void hideNotify()
	{
		if (scene != null)
			scene.onHide();
	}

/**
 ************************************************************************************************************
 * Paints the game screen
 *
 * @param g    Graphics instance
 ************************************************************************************************************
 */
	protected final void paint(Graphics g)
	{
		// Only the Graphics from the first paint is cached, along with the DirectGraphics wrapped
		// around it; later paints do not replace it.
		if (GameUi.currentGraphics == null)
		{
			GameUi.currentGraphics = g;
			GameUi.directGraphics = DirectUtils.getDirectGraphics(GameUi.currentGraphics);
		}

		if (scene != null)
			scene.paint(g);
	}

/**
 ************************************************************************************************************
 * Passes a key press on to the scene
 *
 * @param keyCode    Keycode
 ************************************************************************************************************
 */
	protected final void keyPressed(int keyCode)
	{
		if (scene != null)
			scene.keyPressed(keyCode);
	}

/**
 ************************************************************************************************************
 * Thread run function to update the game state and loop drawing
 ************************************************************************************************************
 */
	public final void run()
	{
		Thread currentThread = Thread.currentThread();

		try
		{
			// The loop runs only while the thread field still refers to the thread executing it.
			while (currentThread == thread)
			{
				long time = System.currentTimeMillis();

				// Call scene update code
				if (scene != null)
					scene.update();

				// Request a repaint
				repaint();

				// Wait for the repaint to finish
				serviceRepaints();

				// Get time to sleep
				long elapsedTime = System.currentTimeMillis() - time;

				// Pads each pass to 166 ms: a pass taking 40 ms sleeps 126 ms, and a pass of 166
				// ms or more does not sleep.
				if (elapsedTime < 166)
					Thread.sleep(166 - elapsedTime);
			}
		}
		catch (InterruptedException iex) { }
	}

/**
 ************************************************************************************************************
 * Controls what keys do depending on what game screen is being run
 *
 * @param keyCode    Keycode
 ************************************************************************************************************
 */
	protected final void keyReleased(int keyCode)
	{
		// Scene commands fire on key release through onCommand, while presses go to keyPressed.
		if (scene != null)
			scene.onCommand(keyCode);
	}

	/**
	 * Ids 7, 8, 9 and anything outside 0 to 20 match no case, so the current scene is kept.
	 */
	final void switchScene(int scene)
	{
		switch (scene)
		{
			case 0: this.scene = new GameMessageScreen(3); break;
			case 1: this.scene = new RaceMenuScreen((byte) 1); break;
			case 2: this.scene = new RaceMenuScreen((byte) 3); break;
			case 3: this.scene = new RaceMenuScreen((byte) 4); break;
			case 4: this.scene = new RaceMenuScreen((byte) 2); break;
			case 5: this.scene = new RaceMenuScreen((byte) 5); break;
			case 6: this.scene = new GameMessageScreen(2); break;
			case 10: this.scene = new GameMessageScreen(4); break;
			case 11: this.scene = new GameMessageScreen(5); break;
			case 12: this.scene = new GameMessageScreen(6); break;
			case 13: this.scene = new RaceMenuScreen((byte) 6); break;
			// Ids 14 and 16 also clear GameUi.race.
			case 14: this.scene = new GameMessageScreen(7); GameUi.race = null; break;
			case 15: this.scene = new GameMessageScreen(9); break;
			case 16: this.scene = new GameMessageScreen(8); GameUi.race = null; break;
			case 17: this.scene = new RaceMenuScreen((byte) 7); break;
			case 18: this.scene = new GameMessageScreen(10); break;
			case 19: this.scene = new GameMessageScreen(11); break;
			case 20: this.scene = new RaceMenuScreen((byte) 8); break;
		}
	}

	/**
	 * Replaces the current scene with a message screen built from the level name, text and stage
	 * number.
	 */
	public final void startStage(String level, String text, int stage)
	{
		scene = new GameMessageScreen(level, text, stage);
	}
}
