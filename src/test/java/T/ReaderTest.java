/*
 * Runs in name order, a_ to i_, because the tests share one MIDlet and each starts where the
 * previous one left off. a_ unlocks the app and reaches the chapter list, later tests page through
 * chapters with the built-in keys and restart from a saved position, and the last ones read
 * painted pixels back to check layout and styled runs.
 */
package T;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, the chapter list, reading a chapter, the list's screens and the layout. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReaderTest extends Host {
	static int[] paint(BS book) {
		// The book paints into an off-screen image of the same size, so pixels can be read back as
		// ARGB values.
		Image image = Image.createImage(book.getWidth(), book.getHeight());
		book.paint(image.getGraphics());
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}

	@Test
	public void a_splashThenCodePromptThenChapterList() throws Exception {
		assertTrue(current() instanceof Splash);
		// A nonzero unlockCode makes the code prompt appear; a wrong code brings an alert, and the
		// code is reset afterward.
		I.unlockCode = 4321;
		keys('5');
		TextBox prompt = (TextBox) current();
		prompt.setString("1234");
		command("Kirish");
		assertTrue(current() instanceof Alert);
		dismiss();
		assertSame(prompt, current());
		prompt.setString("4321");
		command("Kirish");
		I.unlockCode = 0;
		List chapters = (List) current();
		assertEquals(3, chapters.size());
		assertEquals("1. Bog'da tong", chapters.getString(0));
		assertEquals("2. Daryo bo'yida", chapters.getString(1));
		assertEquals("3. Tog' cho'qqisi", chapters.getString(2));
	}

	@Test
	public void b_keysMoveThroughTheChapterAndPageDownOpensTheNext() throws Exception {
		BS book = read(0);
		assertEquals(0, book.chapter);
		assertTrue(book.text.startsWith("Ertalab quyosh"));
		int screen = book.linesPerScreen();
		keys('8', '8');
		assertEquals(2, book.top);
		assertEquals(book.lines[4], book.pos);
		keys('2');
		assertEquals(1, book.top);
		keys('9');
		assertEquals(1 + screen, book.top);
		keys('3', '3');
		assertEquals(0, book.top);
		// '7' jumps to the last screen, and another '8' cannot move past it.
		keys('7');
		assertEquals(book.lineCount - screen, book.top);
		keys('8');
		assertEquals(book.lineCount - screen, book.top);
		keys('1');
		assertEquals(0, book.pos);
		// From the last screen, '9' opens the next chapter at its start.
		keys('7', '9');
		assertEquals(1, book.chapter);
		assertEquals(1, ml.ChapterList.getSelectedIndex());
		assertTrue(book.text.startsWith("Qishloq chetidan"));
		assertEquals(0, book.pos);
		paint(book);
		// -7 returns to the list and saves the position.
		keys(-7);
		assertSame(ml.ChapterList, current());
	}

	@Test
	public void c_readingResumesAfterARestart() throws Exception {
		BS book = read(1);
		// One screen plus one line down in chapter 2; -7 stores the position that the new BS reads
		// back.
		keys('9', '8');
		int pos = book.pos;
		keys(-7);
		ml.destroyApp(true);
		BS restarted = new BS(ml);
		assertEquals(1, restarted.chapter);
		// Chapter 2 was read last, so "2" resumes there, while "1" opens at 0.
		restarted.ShowBook("2");
		restarted.layout();
		assertEquals(pos, restarted.pos);
		restarted.ShowBook("1");
		assertEquals(0, restarted.pos);
	}

	@Test
	public void d_aMissingChapterShowsTheDamagedPage() throws Exception {
		// Chapter index 8 asks for "/9", which does not exist.
		ml.Read(8);
		assertEquals(ML.Text(9) + "/9", ml.bookScreen.text);
		paint(ml.bookScreen);
	}

	@Test
	public void e_titleSearch() throws Exception {
		command("Izlash");
		TextBox box = (TextBox) current();
		// Title search ignores case, so "TOG'" finds the third title.
		box.setString("TOG'");
		command("Izlash");
		assertSame(ml.ChapterList, current());
		assertEquals(2, ml.ChapterList.getSelectedIndex());
		command("Izlash");
		box = (TextBox) current();
		box.setString("kitob");
		command("Izlash");
		assertTrue(current() instanceof Alert);
		dismiss();
		assertSame(ml.ChapterList, current());
	}

	@Test
	public void f_helpAboutAndInfoOpen() throws Exception {
		command("Yordam");
		assertEquals(ML.Text(43), ((javax.microedition.lcdui.StringItem) ((Form) current()).get(0)).getText());
		command("Orqaga");
		command("Dastur haqida");
		assertTrue(((javax.microedition.lcdui.StringItem) ((Form) current()).get(0)).getText().startsWith(ML.Text(40)));
		command("Orqaga");
		command("Ma'lumot");
		assertTrue(current() instanceof Splash);
		keys('1');
		assertSame(ml.ChapterList, current());
	}

	@Test
	public void g_linesBreakOnlyBetweenWords() throws Exception {
		BS book = read(0);
		book.layout();
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < book.lineCount; i++) {
			int start = book.lines[i * 2], end = book.lines[i * 2 + 1] & 0xFFFFFF;
			boolean paragraphEnd = (book.lines[i * 2 + 1] & (1 << 24)) != 0;
			// Each line not ending a paragraph must stop just before a space, and none may start
			// with one.
			assertTrue("line " + i, paragraphEnd || book.text.charAt(end) == ' ');
			assertTrue("line " + i, book.text.charAt(start) != ' ');
			joined.append(book.text.substring(start, end)).append(paragraphEnd ? '\n' : ' ');
		}
		// Rejoining the lines with a space or a newline must rebuild the text, so no character is
		// lost.
		assertEquals(book.text, joined.toString().trim());
		keys(-7);
	}

	@Test
	public void h_styledRunsStayOnTheirLines() throws Exception {
		BS book = read(0);
		int first = book.text.indexOf("Daraxt ham"), last = first + "Daraxt ham odamga o'xshaydi".length() - 1;
		int[] pixels = paint(book);
		int width = book.getWidth(), greenRows = 0;
		for (int y = 0; y < book.getHeight(); y++) {
			boolean green = false;
			// 0x1E7A2E is the colour of the chapter's styled run.
			for (int x = 0; x < width; x++) green |= (pixels[y * width + x] & 0xFFFFFF) == 0x1E7A2E;
			int row = book.top + y / book.sf.getHeight();
			// Pixel row y belongs to line top + y / lineHeight, which counts as styled when it
			// overlaps the run's first and last offsets.
			boolean styled = row < book.lineCount && book.lines[row * 2] <= last && (book.lines[row * 2 + 1] & 0xFFFFFF) > first;
			assertTrue("pixel row " + y, styled || !green);
			if (green) greenRows++;
		}
		assertTrue(greenRows > 0);
		keys(-7);
	}

	@Test(timeout = 10000)
	public void i_textInAGapOrPastTheLastRunIsMeasuredAndDrawn() throws Exception {
		SF sf = ml.bookScreen.sf;
		// Style 1 is green; runs 0-2 of style 0 and 5-7 of style 1.
		sf.readStyles(new java.io.ByteArrayInputStream(new byte[] { 2, 0x44, 0x2E, 0x7A, 0x1E, 2, 0, 0,
			0, 0, 0, 2, 0, 0, 0, 5, 0, 0, 7, 0, 0, 1 }));
		// before covers both runs; the two characters past the last run must still add width and
		// be drawn in green beyond it.
		int before = sf.stringWidth("abcdefgh", 0);
		assertTrue(sf.stringWidth("abcdefghij", 0) > before);
		Image image = Image.createImage(200, 40);
		sf.drawString(image.getGraphics(), "abcdefghij", 0, 0, false, 0);
		int[] pixels = new int[200 * 40];
		image.getRGB(pixels, 0, 200, 0, 0, 200, 40);
		boolean greenPast = false;
		for (int i = 0; i < pixels.length; i++) greenPast |= i % 200 >= before && (pixels[i] & 0xFFFFFF) == 0x1E7A2E;
		assertTrue(greenPast);
	}
}
