package T;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The settings dialog, what it changes on the book screen, and that it is kept. */
public class SettingsTest extends Host {
	@BeforeClass
	public static void toTheList() throws Exception {
		keys('1');
	}

	@Before
	public void defaults() {
		// Rotation bits 3-4 and the justify bit 0x80 are both clear here.
		I.displayFlags = 0x41;
		I.wrapMode = 0;
	}

	@Test
	public void dialogShowsTheSettingsAndBackWritesThem() throws Exception {
		command("Sozlash");
		Form form = (Form) current();
		// The form opens showing the current values.
		assertEquals(1, ((ChoiceGroup) form.get(0)).getSelectedIndex());
		assertTrue(((ChoiceGroup) form.get(3)).isSelected(0));
		assertEquals("0", ((TextField) form.get(5)).getString());
		assertEquals("FFFFCA", ((TextField) form.get(6)).getString());
		((ChoiceGroup) form.get(0)).setSelectedIndex(3, true);
		((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
		((ChoiceGroup) form.get(2)).setSelectedFlags(new boolean[] { true, true, true });
		((ChoiceGroup) form.get(3)).setSelectedFlags(new boolean[] { false, true, false });
		((ChoiceGroup) form.get(4)).setSelectedIndex(1, true);
		((TextField) form.get(5)).setString("102030");
		((TextField) form.get(6)).setString("F0E0D0");
		((TextField) form.get(7)).setString("55");
		command("Orqaga");
		assertSame(ml.ChapterList, current());
		assertFormWasWritten();

		ml.bookScreen.stop();
		I.displayFlags = I.lightFlags = I.vibrateFlag = I.menuFlags = I.wrapMode = 0;
		I.screenFlags = 0;
		I.textColor = I.backColor = 0;
		new BS(ml);
		assertFormWasWritten();
		I.textColor = 0x1000000;
		I.backColor = 0x1FFFFCA;
	}

	static void assertFormWasWritten() {
		// The chosen items combine into one flags byte: rotation 2 in bits 3-4 and the justify bit
		// 0x80 among them.
		assertEquals((byte) (3 | 4 | (2 << 3) | 0x80), I.displayFlags);
		assertEquals(2, I.lightFlags);
		assertEquals(1, I.vibrateFlag);
		assertEquals(0x41, I.menuFlags);
		assertEquals(1, I.wrapMode);
		assertEquals(0x102030, I.textColor);
		assertEquals(0xF0E0D0, I.backColor);
		assertEquals(55, I.screenFlags);
	}

	/** Columns of the screen that hold text pixels. */
	static boolean[] textColumns(BS book) {
		int[] pixels = ReaderTest.paint(book);
		int width = book.getWidth();
		boolean[] columns = new boolean[width];
		// A column counts as text when any of its pixels differs from the background.
		for (int i = 0; i < pixels.length; i++) columns[i % width] |= (pixels[i] & 0xFFFFFF) != (I.backColor & 0xFFFFFF);
		return columns;
	}

	@Test
	public void rotatedPagesTurnTheirFirstLineToTheSide() throws Exception {
		BS book = ml.bookScreen;
		for (int rotation = 1; rotation <= 2; rotation++) {
			I.displayFlags = (byte) (1 | rotation << 3);
			book.ShowBook("1|0");
			book.layout();
			int width = book.getWidth(), lineHeight = book.sf.getHeight();
			// spare is the page height (the screen width) left below the last full line. It must
			// stay blank on the side where the page ends, while the first line lies at the
			// opposite edge.
			int spare = width - book.linesPerScreen() * lineHeight;
			assertTrue(spare > 2);
			boolean[] columns = textColumns(book);
			for (int x = 0; x < spare; x++) assertFalse("rotation " + rotation + " x " + x, columns[rotation == 1 ? x : width - 1 - x]);
			boolean firstLine = false;
			for (int x = 0; x < lineHeight; x++) firstLine |= columns[rotation == 1 ? width - 1 - x : x];
			assertTrue(firstLine);
		}
	}

	@Test
	public void justifiedLinesReachTheRightMargin() throws Exception {
		BS book = ml.bookScreen;
		int width = book.getWidth();
		for (int justify = 0; justify <= 1; justify++) {
			// ragged counts non-final lines whose rightmost ink is more than 6 pixels from the
			// edge; justified pages must have none, plain pages some.
			I.displayFlags = (byte) (1 | justify << 7);
			book.ShowBook("2|0");
			book.layout();
			int[] pixels = ReaderTest.paint(book);
			int lineHeight = book.sf.getHeight(), ragged = 0;
			for (int line = 0; line < book.linesPerScreen(); line++) {
				int right = 0;
				for (int y = line * lineHeight; y < (line + 1) * lineHeight; y++) {
					for (int x = 0; x < width; x++) if ((pixels[y * width + x] & 0xFFFFFF) != (I.backColor & 0xFFFFFF)) right = Math.max(right, x);
				}
				if ((book.lines[line * 2 + 1] & (1 << 24)) == 0 && right < width - 6) ragged++;
			}
			assertEquals(justify == 1, ragged == 0);
		}
	}

	@Test
	public void syllablesSplitAWordThatWordWrappingMoves() throws Exception {
		BS book = ml.bookScreen;
		book.ShowBook("1|0");
		book.layout();
		// The word-wrapped array is kept; ShowBook gives the next layout a new one.
		int[] words = book.lines;
		I.wrapMode = 1;
		book.ShowBook("1|0");
		book.layout();
		int line = 0;
		while ((book.lines[line * 2 + 1] & (1 << 25)) == 0) line++;
		int split = book.lines[line * 2 + 1] & 0xFFFFFF;
		assertEquals(words[line * 2], book.lines[line * 2]);
		// The syllable split ends the line more than two characters past the word-wrapped break,
		// after a vowel with letters on both sides, and the next line starts exactly at the split.
		assertTrue((words[line * 2 + 1] & 0xFFFFFF) < split - 2);
		assertTrue("aeiou".indexOf(book.text.charAt(split - 1)) >= 0);
		assertTrue(Character.isLetter(book.text.charAt(split - 2)));
		assertTrue(Character.isLetter(book.text.charAt(split + 1)));
		assertEquals(split, book.lines[line * 2 + 2]);
	}

	@Test
	public void boldFontsKeepTheirWidthsAcrossStyledChapters() throws Exception {
		BS book = ml.bookScreen;
		I.displayFlags = 0;
		book.ShowBook("1|0");
		book.layout();
		int plain = book.lineCount;
		I.displayFlags = 4;
		book.ShowBook("1|0");
		book.layout();
		// Value 4 in displayFlags must never give fewer lines than 0.
		assertTrue(book.lineCount >= plain);
		I.displayFlags = 5;
		book.ShowBook("1|0");
		book.ShowBook("2|0");
		book.layout();
		ReaderTest.paint(book);
		int bold = book.sf.stringWidth(book.text, 0);
		I.displayFlags = 1;
		book.ShowBook("1|0");
		I.displayFlags = 5;
		book.ShowBook("2|0");
		// Chapter 2's width under flags 5 must not depend on the flags the previous chapter was
		// opened with.
		assertEquals(bold, book.sf.stringWidth(book.text, 0));
	}
}
