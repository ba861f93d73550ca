package T;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Shows the logo for three seconds or until a key is pressed. It then either asks for a numeric
 * code or moves on to the next screen.
 */
class Splash extends Canvas implements CommandListener {
	
	private ML midlet = null;	// Reference to midlet
	private Displayable next = null;	// Object to display when done
	private boolean autoAdvance = true;	// When off, no timer is started and no code is asked for
	private Image logo = null;	// Splash screen logo image
	private Timer timer = null;	// Timer object
	
	Splash() {
	    
	    // Full screen unless bit 0x80 of I.screenFlags is set.
	    super.setFullScreenMode((I.screenFlags & 0x80) == 0);
	}
	
	/**
	 * Assign next <code>Displayable</code> or mute timer
	 * @param	obj	Object to display when timer expires or timer-cancelling
	 * 			key is pressed
	 */
	public boolean equals(final Object obj) {
	    
	    // Used as a setter: the first call supplies the midlet and the second the next screen. A
	    // null argument turns off the timer and the code prompt. Always returns false.
	    if (obj == null) {
	        autoAdvance = false;
	    }
	    if (midlet == null) {
	        midlet = (ML) obj;
	        try {
	            // A missing logo leaves a plain black screen.
	            logo = Image.createImage("/Images/Splash.png");
	        } catch (Exception x) {}
	    } else if (next == null) {
	    	next = (Displayable) obj;
		    if (autoAdvance) startTimer();
	    }
	    return false;
	}

	private void startTimer() {
		
		// Only one timer may be pending.
		if (timer != null) timer.cancel();
	    super.setFullScreenMode((I.screenFlags & 0x80) == 0);
		timer = new Timer();
		final TimerTask task = new TimerTask() {
			public void run() {
				if (timer != null) advance();
			}
		};
		repaint();
		timer.schedule(task, 3000);
	}
	
	private void advance() {
		
    	if (timer != null) timer.cancel();
    	// The code prompt is skipped when I.unlockCode is 0 or 0x01020304, or when auto-advance is off.
    	if (I.unlockCode != 0 && autoAdvance && I.unlockCode != 0x01020304) {
			// Entry is limited to 9 digits, so Integer.parseInt cannot overflow.
			final Displayable screen = new TextBox(ML.Text(34), "",
				9, TextField.NUMERIC | TextField.PASSWORD);
			Display.getDisplay(midlet).setCurrent(screen);
			screen.addCommand(new Command(ML.Text(5),
				Command.BACK, 1));
			screen.addCommand(new Command(ML.Text(35),
				Command.OK, 1));
			screen.setCommandListener(this);
    	} else Display.getDisplay(midlet).setCurrent(next);
	}
	
	public void commandAction(final Command c, final Displayable d) {
		
		if (c.getCommandType() == Command.OK) {
			// An empty or non-numeric entry throws and is treated as a wrong code.
			try {
				final String entry = ((TextBox) d).getString();
				if (Integer.parseInt(entry) == I.unlockCode) {
					Display.getDisplay(midlet).setCurrent(next);
					return;
				}
			} catch (NumberFormatException nfx) {}
			// Shows the error, then returns to the same text box.
			Display.getDisplay(midlet).setCurrent(new Alert(ML.Text(34),
				ML.Text(36), null, AlertType.ERROR), d);
		} else {
			// Any command other than OK quits.
			midlet.exitRequested();
		}
	}
	
	public void paint(final Graphics g) {
		
		final int width = getWidth(), height = getHeight();
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		if (logo != null) {
			g.drawImage(logo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	public void keyPressed(final int keyCode) {
		
		// Any key skips the wait.
		advance();
	}
}
