/*
 * Builds a settings form for choosing how game keys are mapped: the default, the mapping shipped
 * in the /Keys resource, or a per-key mapping edited on the device. The choice is saved in the
 * "$Keys" record store. Labels come from a UTF-16 text resource read once in the constructor. The
 * equals method doubles as a setup and dispatch entry: it must first receive the MIDlet, then the
 * List that gets the open command, and later the open command itself, which fills the form and
 * loads the stored codes. BACK validates and writes the record, and the item command hands a field
 * to a BS screen.
 */
package T;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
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

class ReadKeys extends Form implements CommandListener, ItemCommandListener {
	private MIDlet midlet = null;
	private List list = null;
	private String[] texts = null;
	private Command editCommand = null;
	private Command openCommand = null;
	private BS bindScreen = null;
	/**
	 * Offset of the first key entry in texts: key k sits at texts[k + 10], at form item k + 1
	 * (item 0 is the choice group) and at bytes 2k and 2k+1 of a key record.
	 */
	private final int firstKeyIndex = 10; //First key in texts

	ReadKeys(){
		super("");
		try {
			InputStream input = this.getClass().getResourceAsStream("/T/ReadKeys.txt");
			// The two-byte byte-order mark is skipped.
			input.read(); input.read();
			int i = 0;
			texts = new String[38];
			for(i = 0; i < texts.length; i++){
				texts[i] = "";
				// Each line is read as little-endian UTF-16, a low byte then its high byte, until
				// a low byte of 13 or less ends it; the three reads after the loop consume the
				// rest of a two-character line break.
				int charr = input.read();
				while (charr > 13) { //Pri dialogih \n not
					texts[i] += (char) ((input.read() << 8) + charr);
					charr = input.read();
				}
				input.read(); input.read(); input.read();
			}
			this.setTitle(texts[0]);
			input.close();
			input = null;
		}
		catch( Exception e ){ }
	}


	/**
	 * Each call fills the next missing piece, so the order is fixed: a MIDlet first, then the
	 * List, and only after both does the open command build and load the form; any other object
	 * compares by identity.
	 */
	public boolean equals(Object obj) {
		if( midlet == null ) {
			midlet = (MIDlet) obj;
		} else
		if( list == null ) {
			list = (List) obj;
			openCommand = new Command(this.getTitle(), Command.SCREEN, 2);
			list.addCommand(openCommand);
			this.addCommand(new Command(texts[2], Command.BACK, 2));
			this.setCommandListener(this);
		} else
		if( obj == openCommand ){
			// Fields are built only on the first open; later opens reuse them and just reload
			// their values.
			if( this.size() == 0 ){
				editCommand = new Command(texts[1], Command.ITEM, 0);
				String[] elements = new String[]{ texts[3], texts[4], texts[5] };
				ChoiceGroup chg;
				this.append(chg = new ChoiceGroup("", Choice.EXCLUSIVE, elements, null));
				chg = null;
				for(int i = firstKeyIndex; i < texts.length; i++){ //Namestaviti zagolovki
					int delimiterIndex = texts[i].indexOf("=");
					TextField tf;
					// Each field starts with the text after '=' and allows six characters, enough
					// for a quoted key such as '5' or a signed short such as -32768.
					this.append(tf = new TextField(texts[i].substring(0, delimiterIndex),	//label
								texts[i].substring(delimiterIndex + 1),	//text is numcode
								6, TextField.ANY));	//maxSize
					tf.addCommand(editCommand);
					tf.setItemCommandListener(this);
					tf = null;
				}
			}
			byte [] keycodes = null;
			boolean [] checked = new boolean[]{ false, false, false };//default, pref, mob
			try {
				RecordStore recordStore = null;
				recordStore = RecordStore.openRecordStore("$Keys", true);
				if( recordStore.getNumRecords() > 0) {
					RecordEnumeration re = recordStore.enumerateRecords(null, null, true);
					keycodes = re.nextRecord();
					recordStore.closeRecordStore();
					recordStore = null;
					// A 60-byte record is a device mapping; the default choice stores a single
					// zero short, 2 bytes, so any other length selects default.
					if( keycodes.length == 60 ) checked[2] = true; else checked[0] = true;
				} else {
					recordStore.closeRecordStore();
					recordStore = null;
					// No stored record means the shipped mapping is in effect, so its 60 bytes are
					// shown and pref is selected.
					InputStream input = this.getClass().getResourceAsStream("/Keys");
					keycodes = new byte[ 60 ];
					input.read(keycodes);
					input.close();
					input = null;
					checked[1] = true;
				}
				// A 2-byte default record skips this, leaving the fields with whatever text they
				// already hold.
				if( keycodes != null && keycodes.length > 2){
					for(int i = firstKeyIndex; i < texts.length; i++){
						// Each code is a little-endian short: bytes 0xFA,0xFF give 250 | (-1 << 8)
						// = -6, shown as -6; bytes 0x35,0x00 give 53, which is Canvas.KEY_NUM5,
						// shown as '5'.
						short numcode = (short) ( (keycodes[(i - firstKeyIndex) * 2] & 255) | (keycodes[(i - firstKeyIndex) * 2 + 1] << 8) );
						String Code;
						if( numcode >= Canvas.KEY_NUM0 && numcode <= Canvas.KEY_NUM9 )
							Code = "'" + Integer.toString(numcode - Canvas.KEY_NUM0) + "'";
						else
							if( numcode == '*' )
								Code = "'*'";
							else
							if( numcode == '#' )
								Code = "'#'";
							else
								Code = Integer.toString(numcode);
						((TextField) this.get(i - (firstKeyIndex - 1))).setString(Code);
					}
				}
			} catch (Exception e) {
				// A missing /Keys resource or a failed read lands here and marks default.
				checked[0] = true;//default
			}
			((ChoiceGroup) this.get(0)).setSelectedFlags(checked);
			checked = null;
			return true;
		}
		return obj == this;
	}

	public void commandAction(Command cmd, Displayable dsp) {
		if( cmd.getCommandType() == Command.BACK ) {
			short[] numkeys = null;
			// Case 1 leaves numkeys null, so the old record is deleted and nothing new is written.
			switch( ( (ChoiceGroup) this.get(0) ).getSelectedIndex() ){
				case 0: numkeys = new short[]{ 0 }; break;	//default
				case 1:
					try{
						// Only checks that the /Keys resource exists; a null stream throws on
						// close and the alert returns to this form.
						this.getClass().getResourceAsStream("/Keys").close();
					} catch( Exception e ) {
						Display.getDisplay(midlet).setCurrent(new Alert(texts[7], texts[8], null, AlertType.ERROR),
							this);
						return;
					} break;	//pref
				case 2: //mob
					int nums;
					String non = "";
					try {
						// Thirty shorts give a 60-byte record, the length the open path reads as a
						// device mapping; only the first 28 are filled and the last two stay zero.
						numkeys = new short[ 30 ];
						for(int i = firstKeyIndex; i < texts.length; i++){ //Namestaviti zagolovki
							non = ((TextField) this.get(i - (firstKeyIndex - 1))).getString();
							// A quoted single character stores its character code, so '5' becomes
							// 53 and '*' becomes 42; only digits, '*' and '#' may be quoted,
							// anything else must parse as a short.
							if( non.length() == 3 && non.charAt(0) == '\'' && non.charAt(2) == '\'' ) {
								nums = non.charAt(1);
								if( nums != '*' && nums != '#' && (nums < '0' || nums > '9') ) throw new Exception();
							} else nums = Short.parseShort(non);
							numkeys[i - firstKeyIndex] = (short) nums;
						}
					} catch( Exception efo ) {
						// non still holds the field that failed, so the message shows that text
						// followed by texts[9].
						non = non + texts[9];
						Display.getDisplay(midlet).setCurrent(new Alert(texts[7], non, null, AlertType.ERROR), this);
						non = null;
						return;
					} break;
			}
			Alert failed = null;
			try{
				RecordStore.deleteRecordStore("$Keys");
				if( numkeys != null ) {
					RecordStore recordStore;
					recordStore = RecordStore.openRecordStore("$Keys", true);
					byte[] buffer = new byte[numkeys.length * 2];
					for(int i = 0; i < numkeys.length; i++){
						// Low byte first, matching the decoding in equals: -6 is written as 0xFA
						// then 0xFF.
						buffer[i * 2] = (byte) numkeys[i];
						buffer[i * 2 + 1] = (byte) (numkeys[i] >> 8);
					}
					recordStore.addRecord(buffer, 0, buffer.length );
					recordStore.closeRecordStore();
					recordStore = null;
				}
			} catch( Exception e ) {
				// The old record is gone by now, so the failure is shown rather than dropped.
				failed = new Alert(texts[7], e.toString(), null, AlertType.ERROR);
			}
			// Dropping the bind screen makes the next item edit build a new one.
			bindScreen = null;
			((ML) midlet).bookScreen.ReadKeysTS();
			if( failed != null ) Display.getDisplay(midlet).setCurrent(failed, list);
			else Display.getDisplay(midlet).setCurrent(list);
		}
	}


	public void commandAction(Command cmd, Item item){
		if( cmd.getCommandType() == Command.ITEM ){
			if( bindScreen == null )
				bindScreen = new BS(midlet, this, texts[6]);
			// The chosen field is passed through KeyItem, and editing any key switches the choice
			// to the device mapping.
			bindScreen.KeyItem = item;
			( (ChoiceGroup) this.get(0) ).setSelectedIndex( 2, true );	//mob
			Display.getDisplay(midlet).setCurrent(bindScreen);
		}
	}

}
