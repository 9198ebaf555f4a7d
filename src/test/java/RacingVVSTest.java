/*
 * Drives the racing MIDlet end to end inside a headless MicroEmulator and checks its game rules by
 * reading and writing the canvas's private fields through reflection. launch starts the MIDlet
 * once and finds its canvas and loop thread, and every test then shares those static references.
 * Tests run in name order because state carries over: h swaps in a new canvas and loop, and z must
 * come last since it ends the MIDlet. Frame counts are taken from score changes, one point per
 * frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game from its real start in MicroEmulator with no display; the game's classes come
 * from the emulator's class loader, so their state is read through the objects it hands back.
 * Holding the canvas's monitor parks the game loop at its getKeyStates() call, between frames.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacingVVSTest
{
	/**
	 * A condition polled by await; it may throw so reflective reads can sit inside lambdas.
	 */
	interface Check
	{
		boolean holds() throws Exception;
	}

	static MIDlet midlet;
	static DisplayAccess display;
	/**
	 * Reassigned by h after resume, so later tests read the new canvas.
	 */
	static GameCanvas canvas;
	static Thread loop;

	@BeforeClass
	public static void launch() throws Exception
	{
		Headless.main(new String[] {"RacingVVS"});
		midlet = MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// The canvas may not be current yet when main returns, so wait until a GameCanvas is
		// shown.
		await(() -> display.getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) display.getCurrent();
		// Exactly one thread must be inside RacingCanvas.run before the tests begin.
		await(() -> loops().size() == 1);
		loop = loops().get(0);
	}

	@Test
	public void a_launchShowsTheRunningGameFullScreen() throws Exception
	{
		assertEquals("RacingCanvas", canvas.getClass().getName());
		assertTrue(display.isFullScreenMode());
		int score = get("score");
		// A rising score proves the loop is running frames.
		await(() -> get("score") > score);
	}

	@Test
	public void b_objectsFallAndComeBackFromTheTop() throws Exception
	{
		int score;
		synchronized (canvas)
		{
			park();
			// Off screen, the player can't collide with the falling bombs.
			sprite("playerSprite").setPosition(-100, -100);
			set("bomb1Y", canvas.getHeight());
			set("bomb2Y", 0);
			set("bomb2SpeedY", 3);
			score = get("score");
		}
		await(() -> get("score") >= score + 3);
		synchronized (canvas)
		{
			park();
			int frames = get("score") - score;
			// bomb2 starts at 0 with speed 3, so after 4 frames it sits at 12.
			assertEquals(3 * frames, get("bomb2Y"));
			int speed = get("bomb1SpeedY");
			assertTrue(speed >= 1 && speed <= 4);
			// bomb1 starts past the bottom, so its first frame respawns it at -23 with a speed of
			// 1 to 4, and it then falls for the remaining frames; 3 frames at speed 2 give -19.
			assertEquals(-23 + (frames - 1) * speed, get("bomb1Y"));
			assertTrue(get("bomb1X") >= 0 && get("bomb1X") < canvas.getWidth());
		}
	}

	@Test
	public void c_keysMoveThePlayerOnePixelAFrame() throws Exception
	{
		// Each row holds a game action and the x and y step it should cause.
		int[][] moves = {{Canvas.LEFT, -1, 0}, {Canvas.RIGHT, 1, 0}, {Canvas.UP, 0, -1}, {Canvas.DOWN, 0, 1}};
		for (int[] move : moves)
		{
			int key = canvas.getKeyCode(move[0]);
			synchronized (canvas)
			{
				park();
				clearField();
				sprite("playerSprite").setPosition(100, 100);
				// Pressed while parked, so the key is down before the next frame reads it.
				display.keyPressed(key);
			}
			int held = get("score");
			// Two frames pass before measuring, so the held key is already in effect.
			await(() -> get("score") >= held + 2);
			int score, x, y;
			synchronized (canvas)
			{
				park();
				score = get("score");
				x = sprite("playerSprite").getX();
				y = sprite("playerSprite").getY();
			}
			await(() -> get("score") >= score + 3);
			synchronized (canvas)
			{
				park();
				int frames = get("score") - score;
				// For LEFT from x 98 over 3 frames the player should be at 95.
				assertEquals(x + move[1] * frames, sprite("playerSprite").getX());
				assertEquals(y + move[2] * frames, sprite("playerSprite").getY());
				// Released while parked, so the next move starts from a still player.
				display.keyReleased(key);
			}
		}
	}

	@Test
	public void d_touchPutsThePlayerAtThePoint() throws Exception
	{
		synchronized (canvas)
		{
			park();
			clearField();
		}
		display.pointerPressed(40, 60);
		await(() -> sprite("playerSprite").getX() == 40 && sprite("playerSprite").getY() == 60);
	}

	@Test
	public void e_bonusGivesHundredAndGoesBackToTheTop() throws Exception
	{
		int score;
		synchronized (canvas)
		{
			park();
			// The bonus at (-100, -101) with speed 1 reaches the player at (-100, -100) in the
			// next frame.
			dropOnPlayer("bonus");
			score = get("score");
		}
		await(() -> get("bonusY") >= -23 && get("bonusY") < canvas.getHeight());
		synchronized (canvas)
		{
			park();
			// The pickup adds 100 on top of one point per frame; two frames go to reaching the
			// player and respawning at -23, so 5 frames at speed 3 give -14.
			int frames = get("score") - score - 100;
			assertTrue(frames >= 2);
			assertEquals(-23 + (frames - 2) * get("bonusSpeedY"), get("bonusY"));
			assertTrue(get("bonusX") >= 0);
		}
	}

	@Test
	public void f_bombHitShowsGameOverThenResets() throws Exception
	{
		synchronized (canvas)
		{
			park();
			dropOnPlayer("bomb2");
			set("score", 500);
		}
		long hit = System.currentTimeMillis();
		await(() -> get("score") < 500);
		// The game-over screen must hold for about three seconds; 2900 leaves slack for timer
		// jitter.
		assertTrue(System.currentTimeMillis() - hit >= 2900);
		synchronized (canvas)
		{
			park();
			int frames = get("score");
			// After reset the score counts frames from zero, bomb1 falling 2 and bomb2 1 per frame
			// from -23; 4 frames give -15 and -19.
			assertEquals(-23 + 2 * frames, get("bomb1Y"));
			assertEquals(-23 + frames, get("bomb2Y"));
			assertEquals(120, get("bomb2X"));
			assertEquals(canvas.getWidth() / 2, sprite("playerSprite").getX());
			assertEquals(canvas.getHeight() - 23, sprite("playerSprite").getY());
		}
	}

	@Test
	public void g_destroyBeforeTheCanvasExists() throws Exception
	{
		MIDlet fresh = (MIDlet) midlet.getClass().newInstance();
		// This instance was never started, so no canvas exists; the test passes only if destroyApp
		// returns without throwing.
		MIDletBridge.getMIDletAccess(fresh).destroyApp(true);
	}

	@Test
	public void h_pauseStopsTheLoopAndResumeRunsJustOne() throws Exception
	{
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		access.pauseApp();
		loop.join(5000);
		// Pausing must end the loop thread within five seconds.
		assertFalse(loop.isAlive());
		access.startApp();
		// Resuming builds a new canvas and exactly one new loop thread.
		await(() -> display.getCurrent() != canvas && loops().size() == 1);
		canvas = (GameCanvas) display.getCurrent();
		loop = loops().get(0);
	}

	@Test
	public void z_exitStopsTheLoopAndEndsTheMidlet() throws Exception
	{
		// Sends the MIDlet's exitCommand as if it were chosen on the canvas.
		display.commandAction((Command) field(midlet.getClass(), "exitCommand").get(midlet), canvas);
		loop.join(5000);
		assertFalse(loop.isAlive());
		assertTrue(field(MIDlet.class, "destroyed").getBoolean(midlet));
	}

	/** The threads that run the game loop, RacingCanvas.run(). */
	static List<Thread> loops()
	{
		List<Thread> loops = new ArrayList<Thread>();
		// Scans every live thread's stack for a RacingCanvas.run frame.
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals("RacingCanvas") && e.getMethodName().equals("run"))
					loops.add(t);
		return loops;
	}

	/** Holding the canvas's monitor, waits until the game loop is blocked at getKeyStates(). */
	static void park() throws Exception
	{
		// BLOCKED with getKeyStates on top means the loop is waiting for the monitor the test
		// holds, so fields can be changed between frames.
		await(() -> loop.getState() == Thread.State.BLOCKED
				&& loop.getStackTrace()[0].getMethodName().equals("getKeyStates"));
	}

	/** Takes the bombs and the bonus out of play: far above the screen, standing still. */
	static void clearField() throws Exception
	{
		for (String name : new String[] {"bomb1", "bomb2", "bomb3", "bonus"})
		{
			set(name + "Y", -1000);
			set(name + "SpeedY", 0);
		}
	}

	/** Parks the player off screen, where nothing else falls, and drops one object onto it. */
	static void dropOnPlayer(String name) throws Exception
	{
		clearField();
		sprite("playerSprite").setPosition(-100, -100);
		set(name + "X", -100);
		set(name + "Y", -101);
		set(name + "SpeedY", 1);
	}

	static void await(Check check) throws Exception
	{
		// Polls every millisecond and fails with "timed out" after ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!check.holds())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
	}

	static Field field(Class type, String name) throws Exception
	{
		// getDeclaredField sees only fields declared on that exact class, not inherited ones.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static int get(String name) throws Exception
	{
		// Always reads from the current canvas, so after h it targets the new one.
		return field(canvas.getClass(), name).getInt(canvas);
	}

	static void set(String name, int value) throws Exception
	{
		field(canvas.getClass(), name).setInt(canvas, value);
	}

	static Sprite sprite(String name) throws Exception
	{
		return (Sprite) field(canvas.getClass(), name).get(canvas);
	}
}
