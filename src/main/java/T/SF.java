package T;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text either from a bitmap font image plus a table of glyph offsets, or from a system Font
 * when the image cannot be loaded. Optional styled runs pick one of several fonts and colours by
 * character position in the source text.
 */
final class SF {

    /**
     * A character looked up here at position i uses glyph slot 95 + i, so these 32 slots follow
     * the printable ASCII slots 0-94.
     */
    private final String charMap =	// Substitutes for characters 0xA0-0xBF
		"\240\u040E\u045E\u0408" +
		"\244\u0490\246\247\u0401\251" +
		"\u0404\253\254\255\256\u0407" +
		"\260\261\u0406\u0456\u0491\265" +
		"\266\267\u0451\u2116\u0454\273" +
		"\u0458\u0405\u0455\u0457";

    private Font font;
    private Image image;
    private byte height;
	private byte styleBits = 127;
    private short[] glyphOffsets;	// Array of pixel offsets within the font image
    private int clipX, clipY, clipW, clipH;
    /**
     * Slot 224 is the shared no-glyph slot and slot 225 its end. Style n's block starts at n *
     * 226.
     */
    private final int glyphSlots = 226;	// Number of character slots in the glyph offset array
    private int spacing;	// Extra horizontal spacing
    private final ML midlet;

    private int[] runs;	// Array of (first, last, style) triples for styled runs of
    					// text
    private Font[] fonts;	// Font for each style index
    private Image[] images;	// Image for each style index
    private int[] styles;	// Attributes for each style index:
        // Bits 8-31: RGB colour
        // Bit 7: Font loaded from image (1) or system font (0)
        // Bit 6: Colour from style (1) or default colour (0)
        // Bits 0-5: Font option
    private int runStart;
    private int runEnd;
    private int runInfo;
    private int runIndex;

    private int lastWidth;	// Cached width of lastChar
    private char lastChar;	// Cached last character measured
    private Font lastFont;	// Font that measured lastChar

    /**
     * Create renderer object
     * @param	midlet	<code>MIDlet</code> object used to locate resources
     * @param	x	X coordinate of clipping region
     * @param	y	Y coordinate of clipping region
     * @param	w	Width of clipping region
     * @param	h	Height of clipping region
     */
    public SF(final ML midlet, final int x, final int y,
		final int w, final int h) {
	
	    this.midlet = midlet;
	    // A four-bit field from 0 to 15. Values 10-15 become -5 to 0 and the rest become 1 to 10,
	    // so 3 gives 4 and 12 gives -3.
	    spacing = I.linkColor >> 20 & 15;
	    if (spacing >= 10) spacing -= 15;
	    else spacing++;
	    clipX = x;
	    clipY = y;
	    clipH = h;
	    clipW = w;
	    setSize();
    }

    /**
     * Set clipping area
     * @param	x	X coordinate of clipping region
     * @param	y	Y coordinate of clipping region
     * @param	w	Width of clipping region
     * @param	h	Height of clipping region
     */
    public void setClip(final int x, final int y, final int w, final int h) {
	
	    clipX = x;
	    clipY = y;
	    clipH = h;
	    clipW = w;
    }

    /**
     * Maps a character to its slot within one style's block: printable ASCII to 0-94, the
     * I.firstLetter..I.lastLetter range to 127 onward, charMap entries to 95-126, and anything
     * else, including control characters, to 224.
     */
    private int glyphIndex(final char c) {
	
    	if (c >= ' ' && c <= '~') return c - 32;
    	if (c >= I.firstLetter && c <= I.lastLetter) return c - I.firstLetter + 32 + 95;
    	if (c < ' ') return 224;	// Slot for characters without a glyph
    	final int index = charMap.indexOf(c);
    	return (index >= 0) ? index + 95 : 224;
    }

    public byte getHeight() {
	    return height;
    }

    /**
     * Synchronize cached font parameters with current options
     */
    public void setSize() {
	    
	    // Only a change in the low three option bits reloads. A reload drops every style and run,
	    // so glyphOffsets again holds a single block.
	    final byte style = (byte) (I.displayFlags & 7);
	    if ((styleBits & 7) != style) {
	        font = null;
	        image = null;
	        runs = null;
	        styles = null;
	        fonts = null;
	        images = null;
	        runStart = 0;
	        runEnd = 0xFFFFFF;
	        runIndex = 0;
	        runInfo = 0;
	        glyphOffsets = new short[glyphSlots];
	        styleBits = loadFont(style, 0);
	    }
    }

    /**
     * Returns false when an earlier style matched and its font and image became current, and true
     * when the caller must load them itself.
     */
    private boolean copyFromCache(final byte style, final int range) {
	    
	    // Reuse an earlier style with the same font option
	    for (int i = range - 1; i >= 0; i--) {
	        if ((styles[i] & 0xFC) == style) {
	            fonts[range] = fonts[i];
	            image = images[i];
	            font = fonts[i];
	            System.arraycopy(glyphOffsets, glyphSlots * i, glyphOffsets, glyphSlots * range,
	        	    glyphSlots);
	            return false;
	        }
	    }
	    return true;
    }

    private byte loadFont(final byte option, final int range) {
	    
	    // Start of this style's block in glyphOffsets.
	    final int k = range * glyphSlots;
	    // The one-entry width cache belongs to the previous font.
	    lastWidth = 0;
	    lastChar = 0;
	    // The block may hold offsets from an earlier font. The base slot must be 0 because every
	    // offset is a running total from it.
	    glyphOffsets[k] = 0;
	    glyphOffsets[k + glyphSlots - 2]  = 0;
	    glyphOffsets[k + glyphSlots - 1] = 0;
	    try {
	        // Any failure here, including a missing .width resource (null stream), falls through
	        // to the system font below.
	        image = Image.createImage("/Images/Font" + option + ".png");
	        if (range != 0 && !copyFromCache((byte) (option | 128), range)) {
	    	return (byte) (option | 128);
	        }
	        final InputStream is = getClass().getResourceAsStream("/Images/Font" +
	    		(option & 7) + ".width");
	        // 194 widths, one per slot from 0. Slot i+1 holds the running total, so a glyph's
	        // width is offsets[i+1] - offsets[i].
	        final byte[] widths = new byte[glyphSlots - 32];
	        is.read(widths);
	        is.close();
	        for (int i = 0; i < widths.length; i++) {
	    	    glyphOffsets[k + i + 1] = (short) (glyphOffsets[k + i] +
	    		    widths[i]);
	        }
	        // The image holds five rows of glyphs, matching the five sections in drawText. Only
	        // the base style sets the line height.
	        if (range == 0) height = (byte) (image.getHeight() / 5);
	        // Bit 7 marks an image font, as in styles.
	        return (byte) (option | 128);
	    } catch (Exception x) {
	        if (range != 0 && !copyFromCache(option, range)) return option;
	        image = null;
	        // Bits 0-1 select the size (3 large, 2 medium, otherwise small) and bit 2 selects
	        // bold.
	        final byte size = (byte) (option & 3);
	        font = Font.getFont(Font.FACE_PROPORTIONAL, (option & 4) != 0 ?
	    	    Font.STYLE_BOLD : Font.STYLE_PLAIN, (size == 3) ? Font.SIZE_LARGE :
	    	    (size == 2) ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
	        // Line height is one pixel less than the font reports, except for size 1.
	        if (range == 0) height = (byte) (font.getHeight() - 
	    	    ((size == 1) ? 0 : 1));
	        char i;
	        // Walks 0x20-0xFF through the same substitutes that glyphIndex uses, so each slot gets
	        // the width of the character it stands for. The running totals rely on slots being
	        // filled in ascending order.
	        for (i = 0x20; i <= 0xFF; i++) {
	    	    char substitute = i;
	    	    if (substitute >= 0xC0) substitute  = (char) 
	                    (I.firstLetter + (substitute - 0xC0));
	    	    else if (substitute >= 0xA0) substitute = charMap.
	                    charAt(substitute - 0xA0);
	    	    final int index = glyphIndex(substitute) + k;
	    	    // The no-glyph slot gets no width here. charWidth measures those characters
	    	    // directly with the font.
	    	    if (index < 224 + k) {
	    	        // spacing is subtracted because charWidth adds it back, so the net width
	    	        // equals font.charWidth.
	    	        glyphOffsets[index + 1] = (short) (glyphOffsets[index]
	                    + font.charWidth(substitute) - spacing);
	    	    }
	        }
	    }
	    return option;
    }

    /**
     * Render a single-style run of text.
     * @param	g	Graphics context to draw to
     * @param	s	String to draw
     * @param	x	Horizontal coordinate of top-left corner
     * @param	y	Vertical coordinate of top-left corner
     * @param	underline	Flag indicating whether or not to underline the
     * 			text
     * @param	offset	Offset of the style's glyph slots
     */
    public void drawText(final Graphics g, final String s, int x,
	    final int y, final boolean underline, final int offset) {
	    
	    if (image != null) {
	        final int length = s.length();
	        final int x0 = x;
	        for (int i = 0; i < length; i++) {
	    	    final int index = glyphIndex(s.charAt(i)) + offset;
	    	    int left = glyphOffsets[index];
	    	    final int width = glyphOffsets[index + 1] - left;
	    	    // Slot 0, the space, draws nothing but still advances x.
	    	    if (index - offset > 0) {
	    	        int j = 4;
	    	        // First slot of each of the image's five rows. A glyph in row j is drawn j
	    	        // lines up and shifted left by its row's starting offset. For example, slot 50
	    	        // lies in row 1, so left becomes offsets[50] - offsets[44] and the image moves
	    	        // up by one line height.
	    	        final int[] section = new int[] {0, 44, 84, 127, 155};
	    	        while (j > 0) {
	    	            if (index - offset >= section[j]) {
	    	        	left -= glyphOffsets[section[j] + offset];
	    	        	break;
	    	            }
	    	            j--;
	    	        }
	    	        // Clips to the glyph's cell so neighbouring glyphs in the image stay hidden.
	    	        g.setClip(x, y, width, height);
	    	        g.drawImage(image, x - left, y - j * height,
	    			Graphics.TOP | Graphics.LEFT);
	    	    }
	    	    x += width + spacing;
	        }
	        if (underline) {
	    	    // The clip height is doubled so an underline on the bottom line of the clip area
	    	    // is not cut off.
	    	    g.setClip(clipX, clipY, clipW, clipH * 2);
	    	    g.drawRect(x0, y + height - 1, x - x0 - 2, 0);
	        }
	        // Restores the caller's clip, which the per-glyph clips replaced.
	        g.setClip(clipX, clipY, clipW, clipH);
	    } else {
	        g.setFont(font);
	        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	    }
    }

    /**
     * Splits s at run boundaries and draws each piece with its run's font, image, colour and
     * underline. offset is the position of s's first character in the source text.
     */
    private void drawStyledRun(final Graphics g, String s, int x, final int y,
	    int offset) {
	    
	    while (s.length() > 0) {
	        selectRun(offset);
	        // runEnd is inclusive, so the piece stops at the last character of the current run. Text
	        // past the last run takes its style, as charWidth measures it.
	        final int length = (offset > runEnd) ? s.length() : Math.min(s.length(), runEnd - offset + 1);
	        final String chunk = s.substring(0, length);
	        // runInfo holds the style index in bits 16-22, underline in bit 23, and the start of
	        // the style's glyph slots in bits 0-15.
	        final int index = (runInfo >> 16) & 0x7F;
	        final boolean underline = (runInfo & 0x800000) != 0;
	        font = fonts[index];
	        image = images[index];
	        // If bit 6 is set, the style's own colour in bits 8-31 is used. Otherwise the default
	        // I.textColor is used.
	        g.setColor(((styles[index] & 0x40) != 0 ? styles[index] >> 8 : I.textColor) & 0xFFFFFF);
	        if (image == null && underline) {
	    	    // Underline individual characters while we're at it...
	    	    g.setFont(font);
	    	    for (int i = 0; i < length; i++) {
	    	        final char c = chunk.charAt(i);
	    	        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
	    	        final int width = charWidth(c, offset + i);
	    	        // Spaces are not underlined, so the gaps between words stay open.
	    	        if (c != ' ') {
	    	            g.drawRect(x, y + height - 1, width - 1, 0);
	    	        }
	    	        x += width;
	    	    }
	        } else {
	    	    drawText(g, chunk, x, y, underline, runInfo & 0xFFFF);
	    	    x += stringWidth(chunk, offset);
	        }
	        offset += length;
	        s = s.substring(length);
	    }
    }

    /**
     * Render a string, justifying it to the clip width if the boolean parameter
     * is true.
     * @param	g	Graphics context to draw to
     * @param	s	String to draw
     * @param	x	Horizontal coordinate of top-left corner
     * @param	y	Vertical coordinate of top-left corner
     * @param	justify	Flag indicating whether or not to justify the text
     * @param	offset	Offset in source string
     */
    public void drawString(final Graphics g, String s, int x,
	    final int y, final boolean justify, int offset) {
	    
	    if (justify) {
	        // Gobble trailing spaces...
	        int trailingSpaces = 0;
	        final int length = s.length();
	        while (length - trailingSpaces > 0 && s.charAt(length - 1 -
	    	    trailingSpaces) == ' ') {
	    	    trailingSpaces++;
	        }
	        if (trailingSpaces > 0) s = s.substring(0, length -
	    	    trailingSpaces);
	        final int spaceAt = s.indexOf(' ');
	        // Only lines narrower than the width between equal margins of x on each side are
	        // justified.
	        if (spaceAt >= 0 && stringWidth(s, offset) <
	    	    clipW - x * 2 - 1) {
	    	    // The string contains spaces, will fit within margins and is
	    	    // worth justifying...	  
	    	    final Vector singles = new Vector();
	    	    // singles holds one (start, exclusive end, pixel width) triple per word.
	    	    int wordStart = 0;
	    	    int justifies = 0;
	    	    int total = 0;
	    	    boolean nonSpace = spaceAt > 0;
	    	    final int strLength = s.length();
	    	    for (int i = 0; i < strLength; i++) {
	    	        final char c = s.charAt(i);
	    	        if (c == ' ') {
	    	            if (nonSpace) {
	    	        	nonSpace = false;
	    	        	singles.addElement(new Integer(wordStart));
	    	        	singles.addElement(new Integer(i));
	    	        	singles.addElement(new Integer(justifies));
	    	        	total += justifies;
	    	        	justifies = 0;
	    	            }
	    	        } else {
	    	            if (!nonSpace) {
	    	        	nonSpace = true;
	    	        	wordStart = i;
	    	        	if (total == 0 && justifies == 0) {
	    	        	    // Leading spaces count towards the first
	    	        	    // word
	    	        	    justifies = i * charWidth(' ', offset);
	    	        	    wordStart = 0;
	    	        	}
	    	            }
	    	            justifies += charWidth(c, offset + i);
	    	        }
	    	    }
	    	    if (nonSpace) {
	    	        singles.addElement(new Integer(wordStart));
	    	        singles.addElement(new Integer(strLength));
	    	        singles.addElement(new Integer(justifies));
	    	        total += justifies;
	    	    }
	    	    // A single word leaves nothing to spread, so it falls through to a normal draw.
	    	    final int wordCount = singles.size() / 3;
	    	    if (wordCount > 1) {
	    	        // The free pixels are spread over the gaps. Each gap takes an even share of
	    	        // what remains, so remainders go to later gaps. For example, 11 pixels over 2
	    	        // gaps gives 5, then 6.
	    	        int spare = clipW - x * 2 - 1 - total;
	    	        for (int i = 0; i < wordCount; i++) {
	    	            final int char1 = (Integer) singles.
	    	        	    elementAt(i * 3);
	    	            if (runs != null) {
	    	        	drawStyledRun(g, s.substring(char1,
	    	        		(Integer) singles.elementAt(i * 3 +
	    	        			1)), x, y, char1 + offset);
	    	            } else {
	    	        	drawText(g, s.substring(char1,
	    	        		(Integer) singles.elementAt(i * 3 +
	    	        			1)), x, y, false, 0);
	    	            }
	    	            if (i + 1 < wordCount) {
	    	        	final int gap = spare / (wordCount - i - 1);
	    	        	x += (Integer) singles.elementAt(i * 3 + 2) + gap;
	    	        	spare -= gap;
	    	            }
	    	        }
	    	        return;
	    	    }
	        }
	    }
	    // A negative offset draws without run styles.
	    if (runs != null && offset >= 0) {
	        drawStyledRun(g, s, x, y, offset);
	    } else {
	        drawText(g, s, x, y, false, 0);
	    }
    }

    /**
     * Steps runIndex one run at a time toward offset, so nearby sequential lookups are cheap. An
     * offset in a gap between two runs takes the following run.
     */
    private void selectRun(final int offset) {
	    
	    while ((offset < runStart && runIndex > 0 && offset <= runs[runIndex * 3 - 2]) ||
	    	    (offset > runEnd && (runIndex + 1) * 3 < runs.length)) {
	        if (offset < runStart) runIndex--;
	        else runIndex++;
	        final int element = runIndex * 3;
	        runStart = runs[element];
	        runEnd = runs[element + 1];
	        runInfo = runs[element + 2];
	    }
    }

    /**
     * Get width of a particular character
     * @param	c	Character to measure
     * @param	offset	Offset in source string
     * @return	Width of character in pixels
     */
    public int charWidth(final char c, final int offset) {
	    
	    int index = glyphIndex(c);
	    // Spaces (slot 0) and unstyled text are measured from the base style's slots.
	    if (index > 0 && runs != null) {
	        selectRun(offset);
	        // Characters without a glyph are measured with the run's font rather than with a slot.
	        if (index == 224) {
	            font = fonts[(runInfo >> 16) & 0x7F];
	        } else {
	            index += runInfo & 0xFFFF;	// Shift to the style's glyph slots
	        }
	    }
	    // Image fonts give such characters the base space width. System fonts use a one-entry
	    // cache of the last character measured and its font.
	    final int width = (index == 224) ? ((image != null) ?
		    glyphOffsets[1] : ((lastChar == c && lastFont == font) ? lastWidth :
	    	    (lastWidth = (lastFont = font).charWidth((lastChar = c))))) :
	    	        glyphOffsets[index + 1] - glyphOffsets[index];
	    // spacing is added to every character, including spaces.
	    return width + spacing;
    }

    /**
     * Get the width of a string in pixels
     * @param	s	String to measure
     * @param	offset	Offset in source string
     * @return	Width of string in pixels
     */
    public int stringWidth(final String s, final int offset) {
	    
	    int width = 0;
	    for (int i = 0; i < s.length(); i++) {
	        width += charWidth(s.charAt(i), offset + i);
	    }
	    return width;
    }

    /**
     * Read style information from supplied stream
     * @param	is	Stream to read from
     */
    public void readStyles(final InputStream is) {
	    
	    // Stream layout: a style count byte. For each extra style, a flag byte and three colour
	    // bytes, low byte first. Then a three-byte run count. For each run, a three-byte start, a
	    // three-byte inclusive end, and a style byte (bit 7 underline, bits 0-6 style index). Any
	    // exception leaves runs null, so text draws unstyled.
	    try {
	        final int styles = is.read();
	        // A previous call may have left another style current, but style 0 must get the base
	        // font.
	        if (fonts != null) font = fonts[0];
	        if (images != null) image = images[0];
	        this.styles = new int[styles];
	        fonts = new Font[styles];
	        images = new Image[styles];
	        fonts[0] = font;
	        images[0] = image;
	        // One 226-slot block per style, with the base block kept as style 0.
	        final short[] array = new short[glyphSlots * styles];
	        System.arraycopy(glyphOffsets, 0, array, 0, glyphSlots);
	        glyphOffsets = array;
	        // Style 0 uses the current option with the default colour.
	        this.styles[0] = (styleBits & 7) | (I.textColor << 8);
	        for (int i = 1; i < styles; i++) {
	    	    // Style flags: bits 2-5 from the stream, bits 0-1 from the
	    	    // current option
	    	    final int newStyle = is.read();
	    	    final byte loaded = loadFont((byte) ((newStyle & 0x3C) | (styleBits &
	    		    3)), i);
	    	    this.styles[i] = ((is.read() | (is.read() & 0xFF) << 8
	    		    | (is.read() & 0xFF) << 16) << 8) | (loaded & 0xFF)
	    		    | (newStyle & 0x40);
	    	    fonts[i] = font;
	    	    images[i] = image;
	        }
	        font = fonts[0];
	        image = images[0];
	        // Three-byte run count, times three ints per run.
	        int i = (is.read() + ((is.read() & 0xFF) << 8) + ((is.read() & 0xFF) << 16)) * 3;
	        // Runs of an earlier call belong to another text.
	        runs = null;
	        if (i > 0) {
	    	    runs = new int[i];
	    	    for (int j = 0; j < i; j++) {
	    	        runs[j] = is.read() + ((is.read() & 0xFF) << 8) +
	    		    ((is.read() & 0xFF) << 16);
	    	        runs[j + 1] = is.read() + ((is.read() & 0xFF) << 8) +
	    		    ((is.read() & 0xFF) << 16);
	    	        // Sanity check: runs must be in order and must not overlap
	    	        if (runs[j + 1] < runs[j] || j + 1 > 3 &&
	    		    runs[j] <= runs[j - 2]) {
	    	            throw new Exception();
	    	        }
	    	        final int style = is.read();
	    	        // j += 2, together with the loop's j++, moves on to the next triple. The style
	    	        // byte is packed above bit 16 and the style's slot start below it, so style 3
	    	        // gives (3 << 16) + 678. The largest start, 127 * 226 = 28702, fits in 16
	    	        // bits.
	    	        runs[j += 2] = (style << 16) + (style &
	    		    127) * glyphSlots;
	    	    }
	    	    // Starts at the first run so that selectRun can step from there.
	    	    runIndex = 0;
	    	    runStart = runs[0];
	    	    runEnd = runs[1];
	    	    runInfo = runs[2];
	        }
	    } catch (Exception x) {
	        runs = null;
	    }
    }
}
