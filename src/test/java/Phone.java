import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs Icarus in MicroEmulator without a window and presses the phone's keys.
 */
public class Phone {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** The running Icarus. */
	public static Icarus icarus() {
		return (Icarus) MIDletBridge.getCurrentMIDlet();
	}

	/** Starts a new Icarus and waits for the splash. */
	public static Icarus start() throws Exception {
		final Object old = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Icarus"});
		waitFor(new Condition() {
			public boolean holds() {
				Object midlet = MIDletBridge.getCurrentMIDlet();
				return midlet != old && midlet instanceof Icarus && ((Icarus) midlet).splashCanvas != null
						&& ((Icarus) midlet).display.getCurrent() == ((Icarus) midlet).splashCanvas;
			}
		});
		return icarus();
	}

	/** Starts Icarus and presses a key on the splash, waiting for the main menu. */
	public static Icarus startToMenu() throws Exception {
		final Icarus icarus = start();
		press(FIRE);
		showing(icarus, MainMenuCanvas.class);
		return icarus;
	}

	/** Starts a new game from the menu and leaves its instructions overlay. */
	public static GameplayCanvas newGame() throws Exception {
		Icarus icarus = startToMenu();
		press(FIRE);
		GameplayCanvas game = (GameplayCanvas) showing(icarus, GameplayCanvas.class);
		press(FIRE);
		return game;
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static void hold(int key) throws Exception {
		display().keyPressed(key);
		settle();
	}

	public static void release(int key) throws Exception {
		if (MIDletBridge.getCurrentMIDlet() instanceof Icarus)
			display().keyReleased(key);
		settle();
	}

	public static void press(int key) throws Exception {
		hold(key);
		release(key);
	}

	/** Waits until the phone has handled the keys sent so far. */
	public static void settle() throws Exception {
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		if (!(midlet instanceof Icarus))
			return;
		final boolean[] done = new boolean[1];
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		// An exit ends the MIDlet before its queue is served
		waitFor(new Condition() {
			public boolean holds() {
				return done[0] || MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
	}

	/** Waits until a screen of the given class is shown, and returns it. */
	public static Displayable showing(final Icarus icarus, final Class type) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return type.isInstance(icarus.display.getCurrent());
			}
		});
		settle();
		return icarus.display.getCurrent();
	}

	public static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	/** Waits the given number of the game's frames to pass. */
	public static void frames(final Canvas game, int count) throws Exception {
		final int end = intField(game, "frameCount") + count;
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return intField(game, "frameCount") >= end;
			}
		});
	}

	/** Reads a private field, such as the game's health. */
	public static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	public static int intField(Object owner, String name) throws Exception {
		return ((Integer) field(owner, name)).intValue();
	}

	public static void setField(Object owner, String name, Object value) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}
}
