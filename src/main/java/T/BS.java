package T;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The book screen. Shows one chapter, laid out in lines of SF text, and runs the actions bound to
 * keys and touch rows. A second form, made by ReadKeys, only captures one key code for a field.
 */
class BS extends Canvas implements CommandListener {
	public int chapter = 0;	// 0-based chapter read last
	public int autoScroll = 0;	// 0 is off
	public Item KeyItem = null;	// Field that the key capture screen fills
	private ML midlet = null;
	private Display display = null;
	private Displayable back = null;	// Set only on the key capture screen
	private String title = null;	// The key capture screen's prompt
	SF sf = null;
	String text = null;	// The chapter's text, or the message shown instead
	int pos = 0;	// Offset of the top line's first character
	int top = 0;	// Index of the top line
	private int savedChapter = 0, savedPos = 0;
	private int lastHit = -1;	// Offset of the last search hit
	/**
	 * Entries come in pairs at 2*i and 2*i+1; the end offset lives in the low 24 bits, so offsets
	 * above 0xFFFFFF would run into the flag bits.
	 */
	int[] lines = null;	// Per line: first offset, then end offset | PARA | HYPHEN
	int lineCount = 0, layoutWidth = 0;
	/**
	 * PARA and HYPHEN sit just above the 24-bit offset mask; MARGIN is the pixel inset at the
	 * line's left and is taken off both sides of the wrap width.
	 */
	private final int PARA = 1 << 24, HYPHEN = 1 << 25, MARGIN = 2;
	private int delay = 8000;	// Autoscroll time per screen, ms
	private Timer timer = null;
	private int prefix = 0;	// '#' or '*' when the next key is read as a digit
	private String[] bookmarks = new String[9];
	private final Vector sizes = new Vector();	// Chapter resource sizes in bytes
	private short[] keys = null;	// Two key codes per action
	private byte[] touch = null;	// Row count + 2, the 6-byte head, then x, y, command per row
	/**
	 * Pairs indexed by action: action a uses entries 2a and 2a+1, so these 28 entries cover
	 * actions 0 to 13, and a 0 entry is skipped by keyPressed as unbound; for example KEY_NUM8 and
	 * -2 both run action 0, one line down.
	 */
	private final short[] builtInKeys = new short[] { Canvas.KEY_NUM8, -2, Canvas.KEY_NUM2, -1,
		Canvas.KEY_NUM9, -6, Canvas.KEY_NUM3, -3, Canvas.KEY_NUM1, 0, Canvas.KEY_NUM7, 0,
		Canvas.KEY_NUM5, -5, Canvas.KEY_NUM4, 0, Canvas.KEY_NUM6, 0, Canvas.KEY_NUM0, 0,
		Canvas.KEY_POUND, 0, Canvas.KEY_STAR, 0, -10, -4, -7, 0 };

	BS(ML midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		sf = new SF(midlet, 0, 0, getWidth(), getHeight());
		// Settings are restored after SF loaded its first font, so ShowBook's setSize loads theirs.
		try {
			// With no record, record returns null and the stream constructor throws, so every
			// field keeps its default; a short record stops at the first field it lacks and keeps
			// the rest.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("$Book")));
			// savedChapter and savedPos let ShowBook resume at the saved offset only when the same
			// chapter is opened again.
			chapter = savedChapter = in.readInt();
			pos = savedPos = in.readInt();
			delay = in.readInt();
			for (int i = 0; i < bookmarks.length; i++) {
				bookmarks[i] = in.readUTF();
				// stop writes an unset bookmark as an empty string, because writeUTF takes no
				// null; it is turned back into null here.
				if (bookmarks[i].length() == 0) bookmarks[i] = null;
			}
			I.displayFlags = in.readByte();
			I.lightFlags = in.readByte();
			I.vibrateFlag = in.readByte();
			I.menuFlags = in.readByte();
			I.wrapMode = in.readByte();
			I.screenFlags = in.readShort();
			I.textColor = in.readInt();
			I.backColor = in.readInt();
		} catch (Exception e) {}
		// Full screen is used when bit 0x80 of screenFlags is clear.
		setFullScreenMode((I.screenFlags & 0x80) == 0);
		ReadKeysTS();
	}

	/**
	 * Key capture screen: shows the title, writes the next key's code into KeyItem and returns.
	 */
	BS(MIDlet midlet, Displayable back, String title) {
		display = Display.getDisplay(midlet);
		this.back = back;
		this.title = title;
		setFullScreenMode(true);
	}

	/**
	 * Returns the first record of a record store, or null when there is none.
	 */
	private byte[] record(String name) {
		byte[] data = null;
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Only the first enumerated record is read; stop recreates the store each time, so it
			// holds one record.
			if (store.getNumRecords() > 0) data = store.enumerateRecords(null, null, false).nextRecord();
			store.closeRecordStore();
		} catch (Exception e) {}
		// Any failure, including a store that does not exist (create is false), gives null.
		return data;
	}

	/**
	 * Characters are 2-byte little-endian: bytes 0x41, 0x00 give 'A'. Reading stops after count
	 * characters or when the stream ends, and an odd trailing byte is dropped.
	 */
	private static String readChars(InputStream is, int count, StringBuffer buffer) throws IOException {
		for (int i = 0; i < count; i++) {
			int low = is.read(), high = is.read();
			if (high < 0) break;
			buffer.append((char) (low | (high << 8)));
		}
		return buffer.toString();
	}

	private static String readTitle(InputStream is) throws IOException {
		// The title is a 16-bit little-endian character count followed by the characters; on an
		// empty stream both reads give -1, -1 | (-1 << 8) is -1, and the title is empty.
		return readChars(is, is.read() | (is.read() << 8), new StringBuffer());
	}

	/**
	 * Reads a chapter's title and notes the resource's size. Throws when the chapter is missing.
	 */
	String ReadTitle(String name) throws IOException {
		InputStream is = getClass().getResourceAsStream(name);
		String title = readTitle(is);
		// The size counts the 2-byte length header and 2 bytes per title character, then the rest
		// in 1 KB reads; a 5-character title followed by 300 bytes gives 2 + 10 + 300 = 312.
		int size = 2 + title.length() * 2, n;
		byte[] buffer = new byte[1024];
		while ((n = is.read(buffer)) > 0) size += n;
		is.close();
		// "/3" goes to index 2; the vector grows so chapters may be sized in any order.
		int index = Integer.parseInt(name.substring(1)) - 1;
		if (sizes.size() <= index) sizes.setSize(index + 1);
		sizes.setElementAt(new Integer(size), index);
		return title;
	}

	private int size(int index) {
		// Chapters past the vector's end count as 0 bytes.
		return index < sizes.size() ? ((Integer) sizes.elementAt(index)).intValue() : 0;
	}

	/**
	 * Opens "N" at the saved position (N-1 read last) or at 0, or "N|pos" at pos.
	 */
	void ShowBook(String target) {
		// "2|150" opens "/2" as chapter 1 at offset 150; plain "2" uses savedPos only when chapter
		// 1 was read last, else 0.
		int bar = target.indexOf('|');
		String name = "/" + (bar < 0 ? target : target.substring(0, bar));
		chapter = Integer.parseInt(name.substring(1)) - 1;
		pos = bar >= 0 ? Integer.parseInt(target.substring(bar + 1)) : chapter == savedChapter ? savedPos : 0;
		lastHit = -1;
		// Dropping lines makes the next layout rebuild for the new text.
		lines = null;
		text = ML.Text(8);
		sf.setSize();
		try {
			InputStream is = getClass().getResourceAsStream(name);
			// The title is skipped here; the style block follows it and the text runs to the end
			// of the resource.
			readTitle(is);
			sf.readStyles(is);
			text = readChars(is, Integer.MAX_VALUE, new StringBuffer());
			is.close();
		} catch (OutOfMemoryError e) {
			showMessage(ML.Text(38) + name);
		} catch (Exception e) {
			showMessage(ML.Text(9) + name);
		}
		repaint();
	}

	private void showMessage(String message) {
		// A style block without styles drops the chapter's runs.
		sf.readStyles(new ByteArrayInputStream(new byte[] { 1, 0, 0, 0 }));
		text = message;
		// pos is reset so the message is shown from its first character.
		pos = 0;
	}

	private boolean rotated() {
		// Bits 3-4 of displayFlags hold the rotation; only 1 and 2 turn the page, 0 and 3 leave it
		// upright.
		int rotation = (I.displayFlags >> 3) & 3;
		return rotation == 1 || rotation == 2;
	}

	private int pageHeight() {
		return rotated() ? getWidth() : getHeight();
	}

	int linesPerScreen() {
		// At least one line, so paging still moves when the font is taller than the page; a
		// 320-pixel page with 18-pixel lines gives 17.
		return Math.max(1, pageHeight() / sf.getHeight());
	}

	/**
	 * Breaks the text into lines for the page width, once per chapter and width.
	 */
	void layout() {
		int width = rotated() ? getHeight() : getWidth();
		// The clip is set on every call, before the cache test, so SF always draws within the
		// current page.
		sf.setClip(0, 0, width, pageHeight());
		// A cached layout is kept while the text is unchanged and the width is the same; a
		// rotation change alters the width and forces a rebuild.
		if (lines != null && width == layoutWidth) return;
		layoutWidth = width;
		lines = new int[64];
		lineCount = 0;
		int start = 0, length = text.length();
		do {
			// The outer loop takes one paragraph, up to the next '\n' or the text's end, and the
			// inner loop cuts it into screen lines.
			int end = text.indexOf('\n', start);
			if (end < 0) end = length;
			int s = start;
			do {
				int e = breakLine(s, end, width - MARGIN * 2 - 1);
				// The array is doubled before a pair is written that would not fit.
				if (lineCount * 2 + 2 > lines.length) {
					int[] more = new int[lines.length * 2];
					System.arraycopy(lines, 0, more, 0, lines.length);
					lines = more;
				}
				lines[lineCount * 2] = s;
				// The HYPHEN flag is masked off so s is a plain offset again.
				s = e & 0xFFFFFF;
				// PARA marks a paragraph's last line, which paint never justifies.
				if (s == end) e |= PARA;
				lines[lineCount++ * 2 + 1] = e;
				while (s < end && text.charAt(s) == ' ') s++;
			} while (s < end);
			// Skips the '\n'. Empty text still yields one empty line [0, 0 | PARA], because both
			// loops run once.
			start = end + 1;
		} while (start < length);
		// pos is moved back to the start of the line holding it, so top and pos agree.
		top = lineOf(pos);
		pos = lines[top * 2];
	}

	/**
	 * Returns the end of the line that starts at s, with HYPHEN when a word is split.
	 */
	private int breakLine(int s, int end, int width) {
		// w sums the widths of the characters from s, passing each offset so styled runs are
		// measured with their own font. lastSpace is the first space after a word. Spaces never
		// cause a break, so trailing spaces may run past the width.
		int w = 0, lastSpace = -1, wordStart = s;
		for (int i = s; i < end; i++) {
			char c = text.charAt(i);
			w += sf.charWidth(c, i);
			if (c == ' ') {
				if (i > s && text.charAt(i - 1) != ' ') lastSpace = i;
				wordStart = i + 1;
			} else if (w > width) {
				if (I.wrapMode == 1) {
					// By syllable: after a vowel, at least two letters on each side.
					int wordEnd = text.indexOf(' ', i);
					if (wordEnd < 0 || wordEnd > end) wordEnd = end;
					// k runs back from min(i, wordEnd - 2) to wordStart + 2, keeping two letters
					// on each side; with wordStart 10, i 15 and wordEnd 20 it tries 15, 14, 13,
					// 12. The letter before k must be one of the listed vowels after
					// CharUpperCase, and the piece plus '-' must fit.
					for (int k = Math.min(i, wordEnd - 2); k >= wordStart + 2; k--) {
						if ("AEIOU\u0410\u0415\u0401\u0418\u041E\u0423\u042B\u042D\u042E\u042F\u040E".indexOf(CharUpperCase(text.charAt(k - 1))) >= 0
							&& text.charAt(k) != '\''
							&& sf.stringWidth(text.substring(s, k), s) + sf.charWidth('-', k) <= width) return k | HYPHEN;
					}
				}
				// With no space to break at, the word is cut at the overflowing character.
				if (lastSpace > s) return lastSpace;
				// If the first character alone is too wide, i equals s, and one character is still
				// taken so layout always advances.
				return Math.max(i, s + 1);
			}
		}
		return end;
	}

	private int lineOf(int offset) {
		int i = 0;
		while (i + 1 < lineCount && lines[i * 2 + 2] <= offset) i++;
		return i;
	}

	private void setTop(int line) {
		top = line;
		// pos always holds a line start; it is what stop saves and bookmarks record.
		pos = lines[line * 2];
		repaint();
	}

	protected void paint(Graphics g) {
		if (back != null) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0);
			g.drawString(title, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
			return;
		}
		layout();
		int width = layoutWidth, height = pageHeight(), lineHeight = sf.getHeight();
		// A turned page is drawn on an image of page size, then copied onto the screen rotated.
		Image page = rotated() ? Image.createImage(width, height) : null;
		Graphics pg = page != null ? page.getGraphics() : g;
		pg.setColor(I.backColor & 0xFFFFFF);
		pg.fillRect(0, 0, width, height);
		// Only lines that fit whole are drawn; the rest of the page stays background.
		for (int i = top, y = 0; i < lineCount && y + lineHeight <= height; i++, y += lineHeight) {
			int s = lines[i * 2], e = lines[i * 2 + 1];
			pg.setColor(I.textColor & 0xFFFFFF);
			// A hyphen is added to split lines. Lines are justified when bit 0x80 is set, except a
			// paragraph's last line, and s lets SF pick styles by text offset.
			sf.drawString(pg, text.substring(s, e & 0xFFFFFF) + ((e & HYPHEN) != 0 ? "-" : ""), MARGIN, y,
				(I.displayFlags & 0x80) != 0 && (e & PARA) == 0, s);
		}
		if (page != null) g.drawRegion(page, 0, 0, width, height,
			((I.displayFlags >> 3) & 3) == 1 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void showNotify() {
		// With bit 2 of lightFlags, the backlight stays lit while the book is shown and goes off
		// when it is hidden.
		if ((I.lightFlags & 2) != 0) display.flashBacklight(Integer.MAX_VALUE);
	}

	protected void hideNotify() {
		if ((I.lightFlags & 2) != 0) display.flashBacklight(0);
	}

	protected void keyPressed(int keyCode) {
		if (back != null) {
			((TextField) KeyItem).setString((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR
				|| keyCode == KEY_POUND ? "'" + (char) keyCode + "'" : Integer.toString(keyCode));
			display.setCurrent(back);
			return;
		}
		// After '#' or '*' the next key is read only as a digit; any other key just clears the
		// prefix.
		if (prefix != 0) {
			int p = prefix;
			prefix = 0;
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) digit(p, keyCode - KEY_NUM0);
			return;
		}
		// The first matching entry wins, and entry s belongs to action s / 2.
		for (int s = 0; s < keys.length; s++) {
			if (keys[s] != 0 && keys[s] == keyCode) {
				action(s / 2);
				return;
			}
		}
	}

	protected void pointerPressed(int x, int y) {
		if (back != null) return;
		int w = getWidth(), h = getHeight(), command = -1;
		long best = Long.MAX_VALUE;
		// Distances on the 0-16 grid, scaled by w * h to stay whole.
		for (int i = 7; touch != null && i + 2 < touch.length; i += 3) {
			long dx = (long) (x * 16 - touch[i] * w) * h, dy = (long) (y * 16 - touch[i + 1] * h) * w;
			if (dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				command = touch[i + 2];
			}
		}
		// With no touch rows, the upper half pages back and the lower half forward. Commands 0-13
		// are actions, 14-22 are '#' 1-9, 23-31 are '*' 1-9, and higher ones are links, so 35
		// opens link 4.
		if (command < 0) action(y < h / 2 ? 3 : 2);
		else if (command < 14) action(command);
		else if (command < 23) digit(KEY_POUND, command - 13);
		else if (command < 32) digit(KEY_STAR, command - 22);
		else midlet.JumpLink("", (char) (command - 31));
	}

	/**
	 * '#' then 0 searches on, '#' then n goes to bookmark n, '*' then n sets it.
	 */
	private void digit(int prefix, int n) {
		if (prefix == KEY_POUND) {
			if (n == 0) {
				// '#' 0 searches again after the later of the last hit and the top line, so
				// repeated presses step through hits.
				if (midlet.lastText.length() > 0) find(midlet.lastText, Math.max(lastHit, pos) + 1);
			} else if (bookmarks[n - 1] != null) {
				midlet.JumpLink(bookmarks[n - 1], (char) 0xFFFF);
			}
		} else if (n > 0) {
			// The bookmark uses the ShowBook target form; chapter 1 at offset 420 is stored as
			// "2|420".
			bookmarks[n - 1] = Integer.toString(chapter + 1) + '|' + Integer.toString(pos);
		}
	}

	private void action(int action) {
		// Laying out first keeps lineCount and top current for the moves below.
		layout();
		int perScreen = linesPerScreen();
		switch (action) {
		// One line down stops once the last line is on screen.
		case 0: if (top + perScreen < lineCount) setTop(top + 1); break;
		case 1: if (top > 0) setTop(top - 1); break;
		// Paging down from the last screen opens the next chapter.
		case 2: if (top + perScreen >= lineCount) midlet.Next(); else setTop(top + perScreen); break;
		case 3: setTop(Math.max(0, top - perScreen)); break;
		case 4: setTop(0); break;
		case 5: setTop(Math.max(0, lineCount - perScreen)); break;
		case 6: scroll(autoScroll == 0); break;
		// The delay stays between 1 and 60 s in 1 s steps; restarting the timer applies the new
		// period.
		case 7: delay = Math.min(60000, delay + 1000); if (autoScroll != 0) scroll(true); break;
		case 8: delay = Math.max(1000, delay - 1000); if (autoScroll != 0) scroll(true); break;
		case 9: midlet.searchDialog(); break;
		case 10: prefix = KEY_POUND; break;
		case 11: prefix = KEY_STAR; break;
		case 12:
			// before sums the sizes of earlier chapters, and all adds this chapter and the later
			// ones. The last argument is before + size - 2 * text length (the title and style
			// bytes) + 2 * pos: 5000 + 3000 - 2400 + 600 = 6200. Chapters whose titles were never
			// read count as 0.
			int before = 0;
			for (int i = 0; i < chapter; i++) before += size(i);
			int all = before;
			for (int i = chapter; i < sizes.size(); i++) all += size(i);
			midlet.InfoDialog(top, lineCount, size(chapter), delay, perScreen, all,
				before + size(chapter) - text.length() * 2 + pos * 2);
			break;
		case 13:
			// The position is saved before the list is shown.
			stop();
			display.setCurrent(midlet.ChapterList);
			break;
		}
	}

	/**
	 * Starts autoscroll anew, or ends it. Each step runs in the event thread.
	 */
	private void scroll(boolean on) {
		// Any running timer is cancelled first, so at most one timer scrolls.
		if (timer != null) timer.cancel();
		timer = null;
		autoScroll = on ? 1 : 0;
		if (!on) return;
		final boolean smooth = (I.menuFlags & 4) != 0;
		// In smooth mode each tick moves one line, so a screen still takes delay ms: 8000 ms over
		// 16 lines gives 500 ms per tick.
		final int period = smooth ? Math.max(1, delay / linesPerScreen()) : delay;
		final Runnable step = new Runnable() {
			public void run() {
				if (autoScroll == 0) return;
				int perScreen = linesPerScreen();
				// The backlight is lit for two periods each step, so it stays on between ticks.
				if ((I.lightFlags & 1) != 0) display.flashBacklight(period * 2);
				if (top + perScreen >= lineCount) midlet.Next();
				else {
					setTop(smooth ? top + 1 : top + perScreen);
					// Vibrates on every page in page mode, but in smooth mode only when top is a
					// multiple of the screen's line count.
					if (I.vibrateFlag != 0 && (!smooth || top % perScreen == 0)) display.vibrate(100);
				}
			}
		};
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				// The timer thread only queues step; BS fields change on the event thread.
				// autoScroll is checked again in step because a step may already be queued when
				// scrolling ends.
				if (autoScroll == 0) cancel();
				else display.callSerially(step);
			}
		}, period, period);
	}

	/**
	 * Searches from the character after from, without regard to case.
	 */
	private void find(String what, int from) {
		layout();
		int length = what.length();
		// A plain scan comparing uppercased characters; a start past the end finds nothing and
		// shows the alert.
		for (int i = Math.max(0, from); i + length <= text.length(); i++) {
			int j = 0;
			while (j < length && CharUpperCase(text.charAt(i + j)) == CharUpperCase(what.charAt(j))) j++;
			if (j == length) {
				// lastHit is kept because pos snaps to a line start, and '#' 0 must start past the
				// hit itself.
				lastHit = i;
				setTop(lineOf(i));
				return;
			}
		}
		// Queued behind ML's setCurrent of the book, which would otherwise replace the alert.
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(new Alert(null, ML.Text(11), null, AlertType.INFO), BS.this);
			}
		});
	}

	void findText(String text) {
		// The search starts one past the top line's first character.
		find(text, pos + 1);
	}

	public void commandAction(Command c, Displayable d) {
		// OK opens the next chapter; any other command leaves the book as action 13 does.
		if (c.getCommandType() == Command.OK) midlet.Next();
		else action(13);
	}

	/**
	 * Ends autoscroll and saves the chapter, position, bookmarks and settings.
	 */
	void stop() {
		scroll(false);
		savedChapter = chapter;
		// Updated so reopening this chapter in the same run resumes here.
		savedPos = pos;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(chapter);
			out.writeInt(pos);
			out.writeInt(delay);
			for (int i = 0; i < bookmarks.length; i++) out.writeUTF(bookmarks[i] == null ? "" : bookmarks[i]);
			out.writeByte(I.displayFlags);
			out.writeByte(I.lightFlags);
			out.writeByte(I.vibrateFlag);
			out.writeByte(I.menuFlags);
			out.writeByte(I.wrapMode);
			out.writeShort(I.screenFlags);
			out.writeInt(I.textColor);
			out.writeInt(I.backColor);
			// The store is deleted and recreated so it holds just this record; deleting a missing
			// store throws, which is ignored.
			try {
				RecordStore.deleteRecordStore("$Book");
			} catch (Exception e) {}
			RecordStore store = RecordStore.openRecordStore("$Book", true);
			store.addRecord(bytes.toByteArray(), 0, bytes.size());
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	char CharUpperCase(char c) {
		// Latin a-z and 0x430-0x44F move down by 32, and 0x450-0x45F by 80 into 0x400-0x40F; 'b'
		// (0x62) becomes 'B' (0x42), and other characters stay as they are.
		if ((c >= 'a' && c <= 'z') || (c >= 0x430 && c <= 0x44F)) return (char) (c - 32);
		if (c >= 0x450 && c <= 0x45F) return (char) (c - 80);
		return c;
	}

	/**
	 * Loads the key set ($Keys, else /Keys, else built in) and the touch set ($tsCommands, else
	 * /tsCommands).
	 */
	void ReadKeysTS() {
		byte[] data = record("$Keys");
		try {
			if (data == null) {
				data = new byte[60];
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/Keys"));
				in.readFully(data);
				in.close();
			}
		} catch (Exception e) {
			data = null;
		}
		keys = new short[builtInKeys.length];
		for (int s = 0; s < keys.length; s++) {
			// At least 56 bytes are needed, one little-endian short per entry. The high byte is
			// signed, so 0xFE, 0xFF gives -2 and 0x38, 0x00 gives 56 (KEY_NUM8). Anything shorter
			// uses the built-in set.
			keys[s] = data != null && data.length >= 56 ? (short) ((data[s * 2] & 255) | (data[s * 2 + 1] << 8)) : builtInKeys[s];
		}
		touch = record("$tsCommands");
		if (touch == null) {
			try {
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/tsCommands"));
				// The file holds a row count, then 3 bytes per row; the count is kept in touch[0]
				// ahead of the rows.
				int rows = in.read();
				touch = new byte[rows * 3 + 1];
				in.readFully(touch, 1, rows * 3);
				touch[0] = (byte) rows;
				in.close();
			} catch (Exception e) {
				// Without a touch set, taps fall back to paging by screen half.
				touch = null;
			}
		}
	}
}
