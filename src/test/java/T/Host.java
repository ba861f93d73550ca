/*
 * Helpers for the UI tests that act through the emulator's own display access and wait on its
 * event queue after every input. Every helper ends in settle, so a test can check the current
 * screen right after a call. Command lookup by label reaches the emulator's non-public lcdui
 * members through reflection. The MIDlet is booted once per test class, so record stores and
 * static settings carry over from one test to the next.
 */
package T;

import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet T.ML in MicroEmulator's headless mode (memory record stores) and drives
 * it the way the device does: key presses, taps and commands go through the emulator's display.
 */
abstract class Host {
	static ML ml;

	@BeforeClass
	public static void start() throws Exception {
		// "system" loads the MIDlet with the tests' class loader, so the tests reach the same
		// static fields the MIDlet uses.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "T.ML" });
		ml = (ML) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(ml).getDisplayAccess();
	}

	static Displayable current() throws InterruptedException {
		settle();
		return Display.getDisplay(ml).getCurrent();
	}

	/**
	 * Waits until the emulator's event queue has run what was put in it so far, then once more for
	 * the repaint those events asked for, which is queued behind the first wait.
	 */
	static void settle() throws InterruptedException {
		for (int round = 0; round < 2; round++) {
			final CountDownLatch done = new CountDownLatch(1);
			Display.getDisplay(ml).callSerially(new Runnable() {
				public void run() {
					done.countDown();
				}
			});
			// The 10-second limit makes a blocked event thread fail the test instead of hanging
			// it.
			if (!done.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("event queue stuck");
		}
	}

	static void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			access().keyPressed(code);
			// Press and release are both sent, and the queue settles after each key so its screen
			// change is done before the next.
			access().keyReleased(code);
			settle();
		}
	}

	static void tap(int x, int y) throws InterruptedException {
		access().pointerPressed(x, y);
		access().pointerReleased(x, y);
		settle();
	}

	/** Closes the alert on screen, as its Done command does. */
	static void dismiss() throws InterruptedException {
		Displayable alert = current();
		// The alert's listener receives DISMISS_COMMAND and moves on to the screen that follows
		// it.
		access().commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, alert);
		settle();
	}

	/** Opens chapter index from the chapter list, at its start. */
	static BS read(int index) throws InterruptedException {
		access().setCurrent(ml.ChapterList);
		ml.ChapterList.setSelectedIndex(index, true);
		command("O'qish");
		// Key '1' runs the action bound to it, which with the built-in set moves to the chapter's
		// first line.
		keys('1');
		assertSame(ml.bookScreen, current());
		return ml.bookScreen;
	}

	/** Runs the command of the current screen whose label is given. */
	static void command(String label) throws InterruptedException {
		Displayable d = current();
		access().commandAction(find(d, label), d);
		settle();
	}

	/** Runs an item's command through its listener, as the form does. */
	static void itemCommand(Item item, String label) throws Exception {
		// These are private fields of the emulator's Item; every command with a matching label is
		// run.
		Field commands = Item.class.getDeclaredField("commands"), listener = Item.class.getDeclaredField("commandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object c : (java.util.Vector<?>) commands.get(item)) {
			if (((Command) c).getLabel().equals(label)) ((ItemCommandListener) listener.get(item)).commandAction((Command) c, item);
		}
		settle();
	}

	static Command find(Displayable d, String label) {
		try {
			// getCommands is not public in the emulator's Displayable; the first command with the
			// label wins, and none throws with the label and screen named.
			java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			for (Object c : (java.util.Vector<?>) m.invoke(d)) {
				if (((Command) c).getLabel().equals(label)) return (Command) c;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("no command " + label + " on " + d);
	}
}
