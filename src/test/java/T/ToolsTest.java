/*
 * Tests drive the emulated MIDlet through the Host helpers (key presses, commands, the current
 * displayable) and check search, the info form, autoscroll and bookmarks on one shared book
 * screen. The '1' pressed once before all tests is never undone, so each test starts from that
 * state and opens a book with read.
 */
package T;

import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Search, info, autoscroll and bookmarks on the book screen. */
public class ToolsTest extends Host {
	@BeforeClass
	public static void toTheList() throws Exception {
		keys('1');
	}

	/**
	 * Layout runs first so top and lines are current; line starts sit at even indexes, so top*2+2
	 * is where the next line begins, and on the last line any offset from pos onward counts.
	 */
	static boolean onTopLine(BS book, int offset) {
		book.layout();
		return book.pos <= offset && (book.top + 1 >= book.lineCount || offset < book.lines[book.top * 2 + 2]);
	}

	@Test
	public void searchMovesToTheHitAndContinuesWithPoundZero() throws Exception {
		BS book = read(1);
		keys('0');
		TextBox box = (TextBox) current();
		box.setString("KO'PRIK");
		command("Izlash");
		assertSame(book, current());
		// The query was typed in capitals, so the hit is expected without regard to case.
		int first = book.text.indexOf("ko'prik");
		assertTrue(onTopLine(book, first));
		assertTrue(book.top > 0);
		keys('#', '0');
		int next = book.text.indexOf("ko'prik", first + 1);
		assertTrue(onTopLine(book, next));
		assertFalse(onTopLine(book, first));
		// A search with no hit must show an Alert and leave the position on the previous hit.
		keys('0');
		((TextBox) current()).setString("topilmaydigan");
		command("Izlash");
		assertTrue(current() instanceof Alert);
		dismiss();
		assertSame(book, current());
		assertTrue(onTopLine(book, next));
	}

	static int size(String name) throws Exception {
		InputStream is = ToolsTest.class.getResourceAsStream(name);
		int size = 0;
		while (is.read() >= 0) size++;
		return size;
	}

	@Test
	public void infoShowsThePageAndTheBytesRead() throws Exception {
		BS book = read(1);
		keys('9');
		keys(-10);
		String info = ((StringItem) ((Form) current()).get(0)).getText();
		int one = size("/1"), two = size("/2"), all = one + two + size("/3");
		String title = "2. Daryo bo'yida";
		// Two bytes per character: the 16-character title adds 32, so read = one + 38 + 2*pos.
		int read = one + 2 + title.length() * 2 + 4 + book.pos * 2;
		// Integer percentages, e.g. top 5 of 11 lines gives 5*100/10 = 50.
		assertTrue(info, info.contains("\n  " + book.top + " (" + book.top * 100 / (book.lineCount - 1) + "%/" + read * 100 / all + "%)"));
		assertTrue(info, info.contains(book.lineCount + " (" + two + "\u0431/" + all + "\u0431)"));
		command("Orqaga");
		assertSame(book, current());
	}

	@Test
	public void autoscrollTurnsScreensUntilPaused() throws Exception {
		BS book = read(0);
		I.menuFlags = 0;
		keys('6', '6', '6', '6', '6', '6', '6', '6');
		keys('5');
		assertEquals(1, book.autoScroll);
		long until = System.currentTimeMillis() + 5000;
		while (book.top == 0 && System.currentTimeMillis() < until) Thread.sleep(20);
		// The first turn must jump a whole screen at once.
		assertEquals(book.linesPerScreen(), book.top);
		// Pausing must stop autoscroll: top stays put through 2.5 s and autoScroll drops to 0.
		MIDletBridge.getMIDletAccess(ml).pauseApp();
		int top = book.top;
		Thread.sleep(2500);
		settle();
		assertEquals(top, book.top);
		assertEquals(0, book.autoScroll);
	}

	@Test
	public void bookmarksBringTheReaderBackAlsoAfterARestart() throws Exception {
		BS book = read(0);
		keys('9', '8');
		int pos = book.pos;
		keys('*', '3');
		read(2);
		keys('#', '3');
		assertEquals(0, book.chapter);
		assertEquals(0, ml.ChapterList.getSelectedIndex());
		assertEquals(pos, book.pos);
		read(1);
		keys(-7);
		// A new screen stands for a restart, so the bookmark must outlive the old object; the
		// shared screen is put back for later tests.
		ml.bookScreen = new BS(ml);
		command("O'qish");
		keys('#', '3');
		assertEquals(0, ml.bookScreen.chapter);
		assertEquals(pos, ml.bookScreen.pos);
		ml.bookScreen = book;
	}
}
