/*
 * Runs the reader as a MIDlet: it builds a chapter list from numbered resources, offers settings,
 * help, about, search and info forms, and hands reading over to the BS screen. commandAction
 * routes each command by the screen it came from and by dialogMode, which records the open dialog:
 * 1 for search from the book, 2 for info, 3 for settings, and 0 otherwise. Settings are copied to
 * and from the static fields of I. Optional classes loaded by name (extra menu screens, a lock and
 * a splash) are handed references through equals calls. All labels come from Text.
 */
package T;

import java.io.InputStream;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class ML extends MIDlet implements CommandListener {
	 public final boolean isColor = true;
	 public final boolean isLight = false;
	 public final boolean bPr = true;
	 public final boolean bImg = true;
	 public BS bookScreen = new BS(this);
	 public String lastText = "";
	 /**
	  * searchFlags keeps the last search box's input constraints, so the next box reopens with
	  * them.
	  */
	 private int searchFlags = 0, dialogMode = 0;
	 /**
	  * Parallel to extraScreenNames, with null where that class could not be loaded.
	  */
	 private Form[] extraScreens = new Form[3];
	 private String[] extraScreenNames = new String[] { "MenuExtend", "ReadKeys", "ReadTouch" };
	 /**
	  * Filled on first use with pairs: a link name, then its "chapter|position" string.
	  */
	 private Vector linkTable = null;
	 private Form lockScreen = null;
	 public final List ChapterList = new List(Text(0), List.IMPLICIT);
	 private final Command cmdRead = new Command(Text(1), Command.OK, 1);
	 private final Command cmdSettings = new Command(Text(2), Command.SCREEN, 2);
	 private final Command cmdHelp = new Command(Text(3), Command.SCREEN, 3);
	 private final Command cmdAbout = new Command(Text(4), Command.SCREEN, 4);
	 private final Command cmdExit = new Command(Text(5), Command.BACK, 1);
	 private final Command cmdSearch = new Command(Text(6), Command.OK, 2);
	 private final Command cmdBack = new Command(Text(7), Command.BACK, 2);
	 private final Command cmdNext = new Command(Text(16), Command.OK, 1);
	 private final Command cmdInfo = new Command(Text(12), Command.SCREEN, 5);
	 private Display display;
	
	 public ML() {
	  display = Display.getDisplay(this);
	 }
	
	 public void startApp() {
	  Displayable nextScr = display.getCurrent();
	  if (nextScr == null) {
	   boolean hasChapters = false;
	   // Chapters are resources "/1", "/2" and so on, and list index i-1 holds resource i. The
	   // scan stops at the first title that fails to read.
	   for (int i = 1; i <= 999; i++) {
	    try {
	     String capt = bookScreen.ReadTitle("/" + Integer.toString(i));
	     ChapterList.append(capt, null);
	     if (!hasChapters)
	     {
	      hasChapters = true;
	      ChapterList.addCommand(cmdRead);
	     }
	    } catch (Exception e) {
	     break;
	    }
	   }
	   // With bit 0x80 of screenFlags set, the book screen handles its own Next and Back commands.
	   if ((I.screenFlags & 0x80) != 0) {
		   bookScreen.addCommand(cmdNext);
		   bookScreen.addCommand(cmdBack);
		   bookScreen.setCommandListener(bookScreen);
	   }
	   ChapterList.addCommand(cmdExit);
	   ChapterList.addCommand(cmdSettings);
	   ChapterList.addCommand(cmdSearch);
	   ChapterList.addCommand(cmdHelp);
	   ChapterList.addCommand(cmdAbout);
	   ChapterList.setCommandListener(this);
	   // Restores the saved chapter only when it is inside the list.
	   if (hasChapters && bookScreen.chapter < ChapterList.size()) {
	    ChapterList.setSelectedIndex(bookScreen.chapter, true);
	   }
	   nextScr = ChapterList;
	   for (int i = 0; i < extraScreenNames.length; i++) {
	    try {
	     extraScreens[i] = (Form)Class.forName("T." + extraScreenNames[i]).newInstance();
	     // optional screens receive the midlet and the chapter list through equals()
	     extraScreens[i].equals(this);
	     extraScreens[i].equals(ChapterList);
	    } catch (Exception e) {
	     extraScreens[i] = null;
	    }
	   }
	   try {
	    lockScreen = (Form)Class.forName("T.OpenLock").newInstance();
	    // The lock is dropped if it accepts either reference.
	    if (lockScreen.equals(this) || lockScreen.equals(ChapterList)) { lockScreen = null; }
	   } catch (Exception e) {
	    // If the lock class fails to load, the list is emptied when unlockCode equals this value.
	    if (I.unlockCode == 0x01020304) ChapterList.deleteAll();
	   }
	   if (nextScr == ChapterList) {
		try {
		// When a splash loads, it is shown first and the list gains the Info command. If it fails
		// to load, the list is shown directly.
		Canvas sc = (Canvas)Class.forName("T.Splash").newInstance();
		sc.equals(this);
		sc.equals(ChapterList);
		ChapterList.addCommand(cmdInfo);
		nextScr = sc;
		} catch (Exception e) {}
	   }
	   
	  }
	  // On a resume the current screen is non-null and is kept as it is.
	  display.setCurrent(nextScr);
	 }
	
	 public void pauseApp() { bookScreen.autoScroll = 0; }
	
	 public void destroyApp(boolean unconditional) { bookScreen.stop(); }
	
	 void exitRequested() {
	  destroyApp(false);
	  notifyDestroyed();
	 }
	
	 public void commandAction(Command c, Displayable d) {
	  if (d == ChapterList) {
	   if (c == cmdRead || c == List.SELECT_COMMAND) {
	    // Read returns false when the lock refuses the chapter, so the list stays on screen.
	    if (Read(ChapterList.getSelectedIndex()))
	     display.setCurrent(bookScreen);
	   } else if (c == cmdExit) {
	    exitRequested();
	   } else if (c == cmdHelp || c == cmdAbout) {
	    Form scr = new Form(c.getLabel());
	    if (c == cmdAbout) {
	     String aboutText = Text(40) + Text(41).trim() + Text(42);
	     scr.append(aboutText);
	    } else {
	     scr.append(Text(43));
	    }
	    display.setCurrent(scr);
	    scr.addCommand(cmdBack);
	    scr.setCommandListener(this);
	   } else if (c == cmdSettings) {
	    Form scr = new Form(c.getLabel());
	    ChoiceGroup sizeGroup, rotationGroup, styleGroup, scrollGroup, wrapGroup;
	    // The order in which items are appended sets their indices. The save branch reads them
	    // back by those indices.
	    scr.append(sizeGroup = new ChoiceGroup(Text(18), ChoiceGroup.EXCLUSIVE, new String[]{ Text(19), Text(20), Text(21), Text(22) }, null));
	    sizeGroup.setSelectedIndex(I.displayFlags & 3, true);
	    scr.append(rotationGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, new String[]{ "0°", "+90°", "-90°" }, null));
	    rotationGroup.setSelectedIndex((I.displayFlags >> 3) & 3, true);
	    scr.append(styleGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{ Text(23), Text(39), Text(24) }, null));
	    styleGroup.setSelectedIndex(0, (I.displayFlags & 4) != 0);
	    styleGroup.setSelectedIndex(2, (I.lightFlags & 2) != 0);
	    styleGroup.setSelectedIndex(1, (I.displayFlags & 128) != 0);
	    scr.append(scrollGroup = new ChoiceGroup(Text(25), ChoiceGroup.MULTIPLE, new String[]{ Text(26), Text(27), Text(28) }, null));
	    scrollGroup.setSelectedIndex(0, (I.lightFlags & 1) != 0);
	    scrollGroup.setSelectedIndex(1, I.vibrateFlag != 0);
	    scrollGroup.setSelectedIndex(2, (I.menuFlags & 4) != 0);
	    scr.append(wrapGroup = new ChoiceGroup(Text(29), ChoiceGroup.EXCLUSIVE, new String[]{ Text(30), Text(31) }, null));
	    String[] labels = new String[]{ Text(32), Text(33) };
	    scr.append(new TextField(labels[0], Integer.toHexString(I.textColor & 0xFFFFFF).toUpperCase(), 6, TextField.EMAILADDR));
	    scr.append(new TextField(null, Integer.toHexString(I.backColor & 0xFFFFFF).toUpperCase(), 6, TextField.EMAILADDR));
	    // Only the low seven bits of screenFlags are edited here, and bit 0x80 is kept on save.
	    scr.append(new TextField(labels[1], Integer.toString(I.screenFlags & 0x7F).toUpperCase(), 3, TextField.NUMERIC));
	    wrapGroup.setSelectedIndex(I.wrapMode, true);
	    display.setCurrent(scr);
	    scr.addCommand(cmdBack);
	    scr.setCommandListener(this);
	    dialogMode = 3;
	   } else if (c == cmdInfo) {
		   try {
			    Canvas sc = (Canvas)Class.forName("T.Splash").newInstance();
			    sc.equals(null);
				sc.equals(this);
				sc.equals(ChapterList);
				display.setCurrent(sc);
		    } catch (Exception e) {}
	   } else if (c == cmdSearch) {
	    searchDialog();
	    // The search box opened from the list runs with dialogMode 0, so its Search command falls
	    // through to the chapter title search below, not to the text search.
	    dialogMode = 0;
	   } else {
	    for (int i = 0; i < extraScreenNames.length; i++) {
	     // Each extra screen is asked through equals whether it owns the command, and any screen
	     // that accepts it is shown.
	     if (extraScreens[i] != null && extraScreens[i].equals(c)) {
	      display.setCurrent(extraScreens[i]);
	     }
	    }
	   }
	  } else { // dialogs and other screens
	   // A search started from the book stores the query and its constraints, puts the busy label
	   // in the box, and searches only when the query is non-empty.
	   if (dialogMode == 1) {
	    if (c == cmdSearch) {
	     TextBox box = (TextBox)d;
	     lastText = box.getString();
	     searchFlags = box.getConstraints();
	     box.setString(Text(10));
	     display.setCurrent(bookScreen);
	     if (lastText.length() > 0) bookScreen.findText(lastText);
	    } else {
	     display.setCurrent(bookScreen);
	    }
	   } else if (c == cmdBack) {
	    if (dialogMode == 2) {
	     display.setCurrent(bookScreen);
	    } else {
	     if (dialogMode == 3) {
	      // Indices must match the order the settings form was built: 0 size, 1 rotation, 2 and 3
	      // the two check groups, 4 wrapping, 5 and 6 colours, 7 the light level.
	      Form scr = (Form)d;
	      ChoiceGroup sizeGroup = (ChoiceGroup)scr.get(0);
	      ChoiceGroup styleGroup = (ChoiceGroup)scr.get(2);
	      ChoiceGroup scrollGroup = (ChoiceGroup)scr.get(3);
	      ChoiceGroup wrapGroup = (ChoiceGroup)scr.get(4);
	      // For example, size index 2 with style 0 checked gives 2+4=6, and rotation index 1 then
	      // adds 8, giving 14.
	      I.displayFlags = (byte)((sizeGroup.getSelectedIndex() & 3) + (styleGroup.isSelected(0) ? 4 : 0));
	      I.displayFlags |= (((ChoiceGroup)scr.get(1)).getSelectedIndex() << 3) | (styleGroup.isSelected(1) ? 128 : 0);
	      I.lightFlags = (byte)((scrollGroup.isSelected(0) ? 1 : 0) + (styleGroup.isSelected(2) ? 2 : 0));
	      I.vibrateFlag = (byte)(scrollGroup.isSelected(1) ? 1 : 0);
	      try {
	    	  // The light level is clamped to 0..100, so "150" becomes 100. A parse failure skips
	    	  // the remaining assignments: a bad level leaves both colours unchanged, and a bad
	    	  // text colour leaves the background unchanged.
	    	  I.screenFlags = (short)(byte)((I.screenFlags & 0x80) | Math.max(0, Math.min(100, Integer.parseInt(((TextField)scr.get(7)).getString()))));
	    	  I.textColor = Integer.parseInt(((TextField)scr.get(5)).getString(), 16); 
	    	  I.backColor = Integer.parseInt(((TextField)scr.get(6)).getString(), 16); 
	      } catch (Exception e) {}
	      if (scrollGroup.isSelected(2)) I.menuFlags |= 4; else I.menuFlags &= ~4;
	      I.wrapMode = (byte)wrapGroup.getSelectedIndex();
	     }
	     display.setCurrent(ChapterList);
	    }
	   } else if (c == cmdSearch) {
	    lastText = ((TextBox)d).getString();
	    int len = lastText.length(), i = 0, j, currentChapter = 0;
	    boolean found = false;
	    String text = "";
	    // The query and each title character are uppercased with the book's own mapping, which
	    // makes the title match case-insensitive.
	    for (j = 0; j < len; j++) { text += bookScreen.CharUpperCase(lastText.charAt(j)); }
	    for (currentChapter = 0; text.length() > 0 && currentChapter < ChapterList.size() && !found; currentChapter++) {
	     String title = ChapterList.getString(currentChapter);
	     len = title.length();
	     // This is a plain substring scan. For example, "AB" is found in title "xAbc" at i=1. The
	     // first matching chapter is selected and ends the loop, and an empty query skips the scan
	     // and brings up the not-found alert.
	     for (i = 0; i <= len - text.length() && !found; i++) {
	      found = bookScreen.CharUpperCase(title.charAt(i)) == text.charAt(0);
	      for (j = 1; j < text.length() && found; j++) {
	       found = bookScreen.CharUpperCase(title.charAt(i + j)) == text.charAt(j);
	      }
	     }
	     if (found) ChapterList.setSelectedIndex(currentChapter, true);
	    }
	    if (!found) display.setCurrent(new Alert(null, Text(11), null, AlertType.INFO), ChapterList);
	    else display.setCurrent(ChapterList);
	   }
	   // Any command from a non-list screen closes the current dialog state.
	   dialogMode = 0;
	  }
	 }
	
	 public void searchDialog() {
	  // The box reopens with the previous query. Callers may overwrite dialogMode after this sets
	  // it.
	  TextBox scr = new TextBox(cmdSearch.getLabel(), lastText, 100, searchFlags);
	  display.setCurrent(scr);
	  scr.addCommand(cmdSearch);
	  scr.addCommand(cmdBack);
	  scr.setCommandListener(this);
	  dialogMode = 1;
	 }
	 
	 public void Next()
	 {
		 // At the last chapter, moving on exits the application.
		 int next = ChapterList.getSelectedIndex() + 1;

		 if (next < ChapterList.size()) {
			 bookScreen.stop();
			 ChapterList.setSelectedIndex(next, true);
			 Read(next);
		 } else {
			 exitRequested();
		 }
	 }


	 public boolean Read(int inx)
	 {
		 boolean result = true;
		 // Chapter index inx is shown from resource inx+1, before the lock check runs.
		 bookScreen.ShowBook(Integer.toString(inx + 1));
		 // the lock screen gives the first locked chapter as its hashCode and unlocks through equals()
		 if (lockScreen != null && inx >= lockScreen.hashCode()) {
			 if (lockScreen.equals(bookScreen)) lockScreen = null;
			 else result = false;
		 }
		 return result;
	 }
	 public void InfoDialog(int page, int pageAll, int chapterSize, int ms, int linesPerScreen, int bookSize, int bookPos) {
		 boolean localTime = (I.menuFlags & 32) == 0;
		 // The result is minutes since midnight, in local time when menuFlags bit 32 is clear. For
		 // example, 605 is shown as 10:05, with the minutes written as separate tens and units
		 // digits.
		 long time = (System.currentTimeMillis() + (localTime ? TimeZone.getDefault().getRawOffset() : 0)) / 60000 % 1440;
			 Form scr = new Form(Text(12));
			 // Seconds left, computed in int before widening. For example, ms 2000 with 50 lines
			 // left and linesPerScreen 1 gives 100, which is shown as 0:1:40. linesPerScreen must
			 // not be zero.
			 long secondsLeft = ms * (pageAll - page) / linesPerScreen / 1000;
			 // The chapter percentage is page*100/(pageAll-1) and is 0 for a single-page chapter.
			 // The whole-book percentage and size are added only when bookSize is positive.
			 scr.append(Text(13) + (time / 60) + ":" + (time % 60 / 10) + (time % 60 % 10) + Text(14) + (page) + " (" + (pageAll > 1 ? (page * 100 / (pageAll - 1)) : 0) + (bookSize > 0 ? Text(15).charAt(0) + "/" + (bookPos * 100 / bookSize) : "") + Text(15) + pageAll + " (" + chapterSize + (bookSize > 0 ? Text(37).charAt(0) + "/" + bookSize : "") + Text(37) + (secondsLeft / 3600) + ":" + (secondsLeft % 3600 / 60) + ":" + (secondsLeft % 60) + "\n" + Text(25) + ":\n  " + ms + " ms");
			 display.setCurrent(scr);
			 scr.addCommand(cmdBack);
			 scr.setCommandListener(this);
			 dialogMode = 2;
	 }
	 public static String Text(int id) {
		 int start = 0, cursor = -1;
	
			 // Each pass moves start past the previous bar, so id 1 gives the text between the
			 // first and second '|'. An id beyond the last bar returns "".
			 for (; id >= 0; id--) {
			  start = cursor + 1;
			  if ((cursor = I.texts.indexOf('|', start)) == -1) break;
			 }
			 return cursor != -1? I.texts.substring(start, cursor) : "";
		 }

	 

	 public void JumpLink(String content, char entry) {
		 int i;
		 String linkPtr = null;
		 // An entry of 0xFFFF means content is already a "chapter|position" string.
		 if (entry == 0xFFFF)
			 linkPtr = content;
		 else {
			 if (linkTable == null) {
				 linkTable = new Vector();
				 try {
				 	// Links layout: a 4-byte little-endian count, then for each entry a 16-bit
				 	// length, that many 16-bit little-endian characters, a 16-bit chapter and a
				 	// 24-bit position. On a read error the table keeps the pairs loaded so far.
				 	InputStream fs = getClass().getResourceAsStream("/Links");
				 	int cnt = (char)fs.read() + ((char)fs.read() << 8) + ((char)fs.read() << 16) + ((char)fs.read() << 24);
				 	for (int n = 0; n < cnt; n++) {
				 		char len = (char)((char)fs.read() + ((char)fs.read() << 8));
				 		char[] name = new char[len];
				 		for (i = 0; i < len; i++) name[i] = (char)((char)fs.read() + ((char)fs.read() << 8));
				 		linkTable.addElement(new String(name));
				 		int chapter = (char)fs.read() + ((char)fs.read() << 8);
				 		int pos = (char)fs.read() + ((char)fs.read() << 8) + ((char)fs.read() << 16);
				 		linkTable.addElement(Integer.toString(chapter) + '|' + Integer.toString(pos));
				 	}
				 	fs.close();
				 } catch (Exception e) {}
			 }
			 // entry is a 1-based entry number, so entry 2 takes element 3. Any other value looks
			 // the link up by name.
			 if (entry > 0 && entry * 2 <= linkTable.size()) {
				 linkPtr = linkTable.elementAt(entry * 2 - 1).toString();
			 } else {
				 for (i = 0; i < linkTable.size(); i += 2) {
					 if (linkTable.elementAt(i).equals(content)) {
						 linkPtr = linkTable.elementAt(i + 1).toString();
						 break;
					 }
				 }
			 }
		 }
		 if (linkPtr != null) {
			 try {
				 // The chapter number is 1-based, so "3|120" selects list index 2, and ShowBook
				 // receives the full string. A non-numeric chapter leaves the display unchanged.
				 int len = linkPtr.indexOf("|"), chapter = Integer.parseInt(linkPtr.substring(0, len));
				 bookScreen.stop();
				 ChapterList.setSelectedIndex(chapter - 1, true);
				 bookScreen.ShowBook(linkPtr);
			 } catch (NumberFormatException e) {}
		 }
	 }
}
