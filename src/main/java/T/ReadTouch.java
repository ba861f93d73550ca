/*
 * Builds a settings form for on-screen touch commands: the user picks the default layout, the one
 * shipped in the /tsCommands resource, or rows edited on the device. Each row is an x cell, a y
 * cell and an icon, and the result is saved in the "$tsCommands" record store. Texts and 46 icon
 * names are read from a UTF-16 resource in the constructor. As in the key form, equals must first
 * receive the MIDlet, then the List, and then the open command, which rebuilds the form from the
 * stored record. BACK validates and saves, and item commands add or delete rows.
 */
package T;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class ReadTouch extends Form implements CommandListener, ItemCommandListener {
	private MIDlet midlet = null;
	private List list = null;
	private String[] texts = null;
	private String[] icons = null;
	private Command openCommand = null;
	private Command addCmd = null;
	private Command deleteCmd = null;
	/**
	 * Item 0 is the choice group; from index 1 on, every three items are one row: x field, y
	 * field, icon popup.
	 */
	private final int startIndex = 1; //First row item in the form
	/**
	 * Record layout: byte 0 is the row count plus 2, bytes 1 to 6 are two fixed triples kept out
	 * of the editor, and each edited row adds three bytes of x, y and icon index. These seven
	 * bytes are what a default save writes.
	 */
	private byte [] defaults = new byte []{ 2, 15, 35, 45, 15, 35, 35 };

	ReadTouch(){
		super("");
		try {
			InputStream input = this.getClass().getResourceAsStream("/T/ReadTouch.txt");
			// After a two-byte mark, 12 texts and then 46 icon names are read as little-endian
			// UTF-16 lines, in the same format as the key form's resource.
			input.read(); input.read();
			int i = 0;
			texts = new String[12];
			for(i = 0; i < texts.length; i++){
				texts[i] = "";
				int charr = input.read();
				while (charr > 13) { //Pri dialogih \n not
					texts[i] += (char) ((input.read() << 8) + charr);
					charr = input.read();
				}
				input.read(); input.read(); input.read();
			}
			this.setTitle(texts[0]);
			icons = new String[46];
			for(i = 0; i < icons.length; i++){
				icons[i] = "";
				int charr = input.read();
				while (charr > 13) { //Pri dialogih \n not
					icons[i] += (char) ((input.read() << 8) + charr);
					charr = input.read();
				}
				input.read(); input.read(); input.read();
			}
			input.close();
			input = null;
		}
		catch( Exception e ){	}
	}


	public boolean equals(Object obj) {
		if( midlet == null ) {
			midlet = (MIDlet) obj;
		} else
		if( list == null ) {
			list = (List) obj;
			openCommand = new Command(this.getTitle(), Command.SCREEN, 2);
			list.addCommand(openCommand);
			this.addCommand(new Command(texts[1], Command.BACK, 2));
			addCmd = new Command(texts[2], Command.ITEM, 0);
			deleteCmd = new Command(texts[3], Command.ITEM, 1);
			this.setCommandListener(this);
		} else
		if( obj == openCommand ){
			// Unlike the key form, the items are rebuilt on every open, since rows may have been
			// added or deleted.
			if( this.size() != 0 ) this.deleteAll();
			String[] elements = new String[]{ texts[4], texts[5], texts[6] };
			ChoiceGroup chg;
			this.append(chg = new ChoiceGroup("", Choice.EXCLUSIVE, elements, null));
			chg.addCommand(addCmd);
			chg.setItemCommandListener(this);
			boolean [] checked = new boolean[]{ false, false, false };//default, pref, mob
			try {
				byte [] data = null;
				RecordStore recordStore = RecordStore.openRecordStore("$tsCommands", true);
				if( recordStore.getNumRecords() > 0) {
					RecordEnumeration re = recordStore.enumerateRecords(null, null, true);
					data = re.nextRecord();
					recordStore.closeRecordStore();
					recordStore = null;
					// A record longer than 7 bytes with a count above 2 holds edited rows and
					// selects mob; a 7-byte record, such as the defaults, selects default.
					if( data.length > 7 && data[0] > 2 ) checked[2] = true; else checked[0] = true;
				} else {
					recordStore.closeRecordStore();
					recordStore = null;
					InputStream input = this.getClass().getResourceAsStream("/tsCommands");
					// The resource starts with its row count and holds rows * 3 bytes after it;
					// with rows = 4 the array has 13 bytes and byte 0 is set to 4. A count below 2
					// leaves data null.
					int rows = (char) input.read();
					if( rows >= 2 ) {
						data = new byte[ rows * 3 + 1 ];
						input.read(data, 1, rows * 3);
						data[0] = (byte) rows;
					} input.close();
					input = null;
					checked[1] = true;
				}
				if( data != null && data.length >= 7){
					// This changes defaults itself, so a later default save writes the header
					// triples of the last loaded record.
					System.arraycopy(data, 1, defaults, 1, 6);
					// The first two triples are not editable, so rows from the third on become
					// form rows: data[0] = 4 gives two rows, from bytes 7 to 9 and 10 to 12.
					int rows = data[0] - 2;
					for( int step = 0; step < rows; step++){
						//add controls for edit data
						addRow(data[7 + step * 3], data[8 + step * 3], data[9 + step * 3], this.size());
					}
					data = null;
				}else data = null;
			} catch (Exception e) {
				// A missing resource or an icon index that addRow cannot select ends here and
				// marks default.
				checked[0] = true;//default
			}
			chg.setSelectedFlags(checked);
			chg = null;
			checked = null;
			return true;
		}
		return obj == this;
	}

	public void commandAction(Command cmd, Displayable dsp) {
		if( cmd.getCommandType() == Command.BACK ) {
			byte [] rebuilded = null;
			switch( ( (ChoiceGroup) this.get(0) ).getSelectedIndex() ){
				case 0:	//default
					// The 7-byte defaults have a count of 2, so the next open reads them back as
					// default.
					rebuilded = defaults;
					break;
				case 1:
					try {
						// Only checks that the /tsCommands resource exists; a null stream throws
						// on close and the alert returns to this form.
						this.getClass().getResourceAsStream("/tsCommands").close();
					} catch( Exception e ) {
						Display.getDisplay(midlet).setCurrent(new Alert(texts[7], texts[8], null, AlertType.ERROR),	this);
						return;
					} break;	//pref
				case 2: //mob
					int x = 0;
					try {
						// With 7 items, rows = (7 - 1) / 3 = 2 and the record is 13 bytes with
						// byte 0 set to 4; zero rows give a 7-byte record, which the next open
						// shows as default.
						int rows = (this.size() - startIndex) / 3; //x, y, icon per row
						rebuilded = new byte[7 + rows * 3];
						rebuilded[0] = (byte) (rows + 2);
						System.arraycopy(defaults, 1, rebuilded, 1, 6);
						for(int i = 0; i < rows; i++){
							x = Integer.parseInt(((TextField) this.get(i * 3 + startIndex)).getString());
							// Both x and y must parse and lie in 0 to 16; a bad value aborts the
							// save and keeps the form open with texts[9].
							if( x < 0 || x > 16 ) throw new Exception();
							x = Integer.parseInt(((TextField) this.get(i * 3 + startIndex + 1)).getString());
							if( x < 0 || x > 16 ) throw new Exception();
							rebuilded[7 + i * 3] = (byte) Integer.parseInt(((TextField) this.get(i * 3 + startIndex)).getString());
							rebuilded[7 + i * 3 + 1] = (byte) Integer.parseInt(((TextField) this.get(i * 3 + startIndex + 1)).getString());
							rebuilded[7 + i * 3 + 2] = (byte) ((ChoiceGroup) this.get(i * 3 + startIndex + 2)).getSelectedIndex();
						}
					} catch( Exception efo ) {
						Display.getDisplay(midlet).setCurrent(new Alert(texts[7], texts[9], null, AlertType.ERROR), this);
						return;
					} break;
			}
			Alert failed = null;
			try{
				RecordStore.deleteRecordStore("$tsCommands");
				if( rebuilded != null ) {
					RecordStore recordStore;
					recordStore = RecordStore.openRecordStore("$tsCommands", true);
					recordStore.addRecord(rebuilded, 0, rebuilded.length);
					recordStore.closeRecordStore();
					recordStore = null;
				}
			} catch( Exception e ) {
				// The old record is gone by now, so the failure is shown rather than dropped.
				failed = new Alert(texts[7], e.toString(), null, AlertType.ERROR);
			}
			((ML) midlet).bookScreen.ReadKeysTS();
			// The form is emptied after saving; the open command rebuilds it from the record.
			this.deleteAll();
			if( failed != null ) Display.getDisplay(midlet).setCurrent(failed, list);
			else Display.getDisplay(midlet).setCurrent(list);
		}
	}


	public void commandAction(Command cmd, Item item){
		if( cmd.getCommandType() == Command.ITEM ){
			// The top choice group's add command inserts a new first row; 751 items is the choice
			// group plus 250 rows, the most allowed.
			if( this.get(0) == item && this.size() < 751 ){	//add command line (first at all touch commands)
				addRow(0, 0, 0, startIndex);
			} else
			for(int i = startIndex; i < this.size(); i += 3){	//every row (x, y, icon)
				if( this.get(i) == item || this.get(i + 1) == item ){
					// Deleting from the highest index down keeps the row's lower indexes valid;
					// the delete command sits only on x and y fields.
					this.delete(i + 2); this.delete(i + 1); this.delete(i);
				} else {
					// The add command on a row's icon inserts a new row just below it.
					if( this.get(i + 2) == item && this.size() < 751 ){	//icon
						addRow(0, 0, 0, i + 3);
						break;
					}
				}
			}
		}
	}

	/**
	 * Inserts one row of three items at index: x and y fields of at most two digits and an icon
	 * popup with oper selected; LAYOUT_2 keeps them on one line and the newline after the icon
	 * ends the row.
	 */
	private void addRow(int X, int Y, int oper, int index){
		TextField tf;
			this.insert(index, tf = new TextField(texts[10], Integer.toString(X), 2, TextField.NUMERIC));
			tf.addCommand(deleteCmd); tf.setItemCommandListener(this); tf.setLayout(Item.LAYOUT_2); tf = null;
			this.insert(index + 1, tf = new TextField(texts[11], Integer.toString(Y), 2, TextField.NUMERIC));
			tf.addCommand(deleteCmd); tf.setItemCommandListener(this); tf.setLayout(Item.LAYOUT_2); tf = null;
		ChoiceGroup chg = null;
			this.insert(index + 2, chg = new ChoiceGroup("", Choice.POPUP, icons, null));
			chg.addCommand(addCmd); chg.setItemCommandListener(this);
			chg.setSelectedIndex(oper, true); chg.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER); chg = null;
	}

}
