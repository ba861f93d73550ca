/*
 * Drives the key and touch configuration forms end to end. A key caught on BS's capture screen
 * goes into a form field, is saved by the form's back command, and must then act in the book.
 * Touch rows added on their form must send taps to actions and links. The tests share one MIDlet
 * and record store, so a set saved by one test is still in force in the next.
 */
package T;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The key and touch screens, and the book screen following what they save. */
public class KeysTest extends Host {
	@BeforeClass
	public static void toTheList() throws Exception {
		// Key '1' leaves the opening screen for the chapter list.
		keys('1');
	}

	static Form open(String title) throws Exception {
		access().setCurrent(ml.ChapterList);
		command(title);
		return (Form) current();
	}

	static Form keyForm(int choice) throws Exception {
		Form form = open("Tugmalar");
		((ChoiceGroup) form.get(0)).setSelectedIndex(choice, true);
		return form;
	}

	@Test
	public void aKeyCapturedInTheFormDoesItsActionInTheBook() throws Exception {
		Form form = keyForm(1);
		itemCommand(form.get(1), "O'zgartirish");
		assertTrue(current() instanceof BS);
		keys('0');
		assertSame(form, current());
		assertEquals("'0'", ((TextField) form.get(1)).getString());
		assertEquals(2, ((ChoiceGroup) form.get(0)).getSelectedIndex());
		command("Orqaga");
		assertSame(ml.ChapterList, current());
		BS book = read(0);
		// top 1 shows that the captured '0' now moves the book one line.
		keys('0');
		assertSame(book, current());
		assertEquals(1, book.top);
	}

	@Test
	public void builtInAndBookSetsLoadAfterBack() throws Exception {
		keyForm(1);
		command("Orqaga");
		BS book = read(0);
		// In key set 1, -2 pages a whole screen; after switching back to set 0 it moves one line,
		// as in the built-in pairs.
		keys(-2);
		assertEquals(book.linesPerScreen(), book.top);
		keyForm(0);
		command("Orqaga");
		read(0);
		keys(-2);
		assertEquals(1, book.top);
	}

	@Test
	public void aWrongCodeShowsTheAlertAndKeepsTheForm() throws Exception {
		Form form = keyForm(2);
		((TextField) form.get(3)).setString("'x'");
		command("Orqaga");
		assertTrue(current() instanceof Alert);
		dismiss();
		assertSame(form, current());
		((TextField) form.get(3)).setString("'2'");
	}

	static void addTouchRow(int x, int y, int command) throws Exception {
		Form form = open("Sensor buyruqlari");
		itemCommand(form.get(0), "Qo'shish");
		((TextField) form.get(1)).setString(Integer.toString(x));
		((TextField) form.get(2)).setString(Integer.toString(y));
		((ChoiceGroup) form.get(3)).setSelectedIndex(command, true);
		((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
		command("Orqaga");
		assertSame(ml.ChapterList, current());
	}

	@Test
	public void aTouchRowRunsItsCommandOnTheNearestTap() throws Exception {
		// The row lies at the top right of the 0-16 grid and runs action 12, whose dialog is a
		// Form.
		addTouchRow(16, 0, 12);
		BS book = read(0);
		tap(book.getWidth() - 1, 0);
		assertTrue(current() instanceof Form);
	}

	@Test
	public void aLinkCommandJumpsToItsEntry() throws Exception {
		// The row at the bottom left runs command 35, link 4, which opens chapter 2 at that
		// entry's text.
		addTouchRow(0, 16, 35);
		BS book = read(0);
		tap(0, book.getHeight() - 1);
		assertEquals(1, book.chapter);
		assertEquals(1, ml.ChapterList.getSelectedIndex());
		assertTrue(ToolsTest.onTopLine(book, book.text.indexOf("Bir yili kuzda")));
	}
}
