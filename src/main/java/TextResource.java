/*
 * Loads one record of texts and settings from a resource stream and serves them through getters.
 * Each string field is stored as a two-byte big-endian byte length followed by two bytes per
 * character, and numeric fields are such strings parsed with Integer.parseInt. The constructor
 * reads the fields in a fixed order: title, subtitle, four flag bytes, two numeric strings, text,
 * altText, options, level, count, footer, a segment count byte and a '|'-separated packed string.
 * Multi-line fields are split on '\n' by the static wrapText, which can also break lines by pixel
 * width.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextResource {

	private int count;
	private boolean locked;
	private boolean hidden;
	
	private boolean visible;
	private boolean enabled;
	
	private int initialValue;
	private int level;
	
	private String title;
	private String text;
	private String firstLineOfText;
	private String firstLineOfAlt;
	private String altText;
	private String options;
	private String footer;
	private String subtitle;
	
	private short[] startIndexes;
	private short[] endIndexes;
	private String packed;
	private byte segmentCount;

	/**
	 * Splits text at each separator and wherever the next character would make the line wider than
	 * maxWidth pixels in font; separators are dropped. A line always gets at least one character,
	 * so a character wider than maxWidth still gets its own line. Consecutive separators give
	 * empty lines, but a trailing one adds none: with separator '|', "a||b" gives "a", "", "b" and
	 * "ab|" gives only "ab". An empty text gives an empty array.
	 */
	public static String[] wrapText(String text, int maxWidth, Font font, char separator) {
		Vector lines = new Vector();
		int pos = 0;
		int stringLength = text.length();
		main: while (pos < stringLength) {
			// A separator at the start of a line closes an empty line.
			if (text.charAt(pos) == separator) {
				String line = "";
				lines.addElement(line);
				pos++;
				continue;
			}
			for (int lineLength = 1; pos + lineLength < stringLength; lineLength++) {
				if (text.charAt(pos + lineLength) == separator) {
					String line = text.substring(pos, pos + lineLength);
					lines.addElement(line);
					pos += lineLength + 1;
					continue main;
				}
				// Measures the current line plus the next character; on overflow the line ends
				// before that character, which then starts the next line.
				int width = font.charsWidth(text.toCharArray(), pos, lineLength + 1);
				if (width > maxWidth) {
					String line = text.substring(pos, pos + lineLength);
					lines.addElement(line);
					pos += lineLength;
					continue main;
				}
			}
			// No separator or overflow before the end, so the rest is the last line.
			String line = text.substring(pos);
			lines.addElement(line);
			break;
		}
		
		String[] arr = new String[lines.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = (String) lines.elementAt(i);
		}
		return arr;
	}

	public TextResource(String resourceName) {
		try {
			InputStream in = resourceName.getClass().getResourceAsStream(
					resourceName);
			DataInputStream dv = new DataInputStream(in);
			// Byte length of the next string, read as two unsigned bytes with the high byte first;
			// it counts two bytes per character.
			int ln = (dv.readUnsignedByte() << 8) + dv.readUnsignedByte();
			byte[] buff = new byte[ln];
			dv.readFully(buff);
			StringBuffer sbuff = new StringBuffer();
			for(int i=0;i<ln;i+=2) {
				// Each character is built from a byte pair: the first byte minus 7 as the high
				// byte, and the second plus 9, kept to 8 bits, as the low byte. Every string field
				// below is read the same way.
				int byt = (buff[i] - 7) << 8;
				int byt2 = (buff[i+1] + 9) & 0xFF;
				char cha = (char) (byt + byt2);
				sbuff.append(cha);
			}
			this.title = new String(sbuff);

			ln = (dv.readUnsignedByte() << 8) + dv.readUnsignedByte();
			buff = new byte[ln];
			dv.readFully(buff);
			sbuff = new StringBuffer();
			for(int i=0;i<ln;i+=2) {
				int byt = (buff[i] - 7) << 8;
				int byt2 = (buff[i+1] + 9) & 0xFF;
				char cha = (char) (byt + byt2);
				sbuff.append(cha);
			}
			this.subtitle = new String(sbuff);

			if(options != null) {
				getOption(0).compareTo("1");
			}
			// Each flag is true only when its byte is exactly 1.
			visible = dv.readUnsignedByte() == 1;
			enabled = dv.readUnsignedByte() == 1;
			locked = dv.readUnsignedByte() == 1;
			hidden = dv.readUnsignedByte() == 1;
			ln = (dv.readUnsignedByte() << 8) + dv.readUnsignedByte();
			buff = new byte[ln];
			dv.readFully(buff);
			sbuff = new StringBuffer();
			for(int i=0;i<ln;i+=2) {
				int byt = (buff[i] - 7) << 8;
				int byt2 = (buff[i+1] + 9) & 0xFF;
				char cha = (char) (byt + byt2);
				sbuff.append(cha);
			}
			String s = new String(sbuff);
			// An empty string leaves the field at 0; text that is not a number throws
			// NumberFormatException, which the IOException handler does not catch.
			if(!s.equals("")) {
				initialValue =  Integer.parseInt(s);
			}

			ln = (dv.readUnsignedByte() << 8) + dv.readUnsignedByte();
			buff = new byte[ln];
			dv.readFully(buff);
			sbuff = new StringBuffer();
			for(int i=0;i<ln;i+=2) {
				int byt = (buff[i] - 7) << 8;
				int byt2 = (buff[i+1] + 9) & 0xFF;
				char cha = (char) (byt + byt2);
				sbuff.append(cha);
			}
			s = new String(sbuff);
			if(!s.equals("")) {
				Integer.parseInt(s);
			}

			ln = (dv.readUnsignedByte() << 8) + dv.readUnsignedByte();
			buff = new byte[ln];
			dv.readFully(buff);
			sbuff = new StringBuffer();
			for(int i=0;i<ln;i+=2) {
				int byt = (buff[i] - 7) << 8;
				int byt2 = (buff[i+1] + 9) & 0xFF;
				char cha = (char) (byt + byt2);
				sbuff.append(cha);
			}
			this.text = new String(sbuff);
			if(!this.text.equals("") && this.text != null){
				// A width of 1000 means lines break only at '\n'.
				this.firstLineOfText = wrapText(text, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n')[0];
			}

			ln = (dv.readUnsignedByte() << 8) + dv.readUnsignedByte();
			buff = new byte[ln];
			dv.readFully(buff);
			sbuff = new StringBuffer();
			for(int i=0;i<ln;i+=2) {
				int byt = (buff[i] - 7) << 8;
				int byt2 = (buff[i+1] + 9) & 0xFF;
				char cha = (char) (byt + byt2);
				sbuff.append(cha);
			}
			this.altText = new String(sbuff);
			
			if(!this.altText.equals("") && this.altText != null){
				this.firstLineOfAlt = wrapText(altText, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n')[0];
			}

			ln = (dv.readUnsignedByte() << 8) + dv.readUnsignedByte();
			buff = new byte[ln];
			dv.readFully(buff);
			sbuff = new StringBuffer();
			for(int i=0;i<ln;i+=2) {
				int byt = (buff[i] - 7) << 8;
				int byt2 = (buff[i+1] + 9) & 0xFF;
				char cha = (char) (byt + byt2);
				sbuff.append(cha);
			}
			this.options = new String(sbuff);

			ln = (dv.readUnsignedByte() << 8) + dv.readUnsignedByte();
			buff = new byte[ln];
			dv.readFully(buff);
			sbuff = new StringBuffer();
			for(int i=0;i<ln;i+=2) {
				int byt = (buff[i] - 7) << 8;
				int byt2 = (buff[i+1] + 9) & 0xFF;
				char cha = (char) (byt + byt2);
				sbuff.append(cha);
			}
			s = new String(sbuff);
			if(!s.equals("")) {
				this.level =  Integer.parseInt(s);
			}

			ln = (dv.readUnsignedByte() << 8) + dv.readUnsignedByte();
			buff = new byte[ln];
			dv.readFully(buff);
			sbuff = new StringBuffer();
			for(int i=0;i<ln;i+=2) {
				int byt = (buff[i] - 7) << 8;
				int byt2 = (buff[i+1] + 9) & 0xFF;
				char cha = (char) (byt + byt2);
				sbuff.append(cha);
			}
			s = new String(sbuff);
			if(!s.equals("")) {
				this.count =  Integer.parseInt(s);
			}
			
			ln = (dv.readUnsignedByte() << 8) + dv.readUnsignedByte();
			buff = new byte[ln];
			dv.readFully(buff);
			sbuff = new StringBuffer();
			for(int i=0;i<ln;i+=2) {
				int byt = (buff[i] - 7) << 8;
				int byt2 = (buff[i+1] + 9) & 0xFF;
				char cha = (char) (byt + byt2);
				sbuff.append(cha);
			}
			this.footer = new String(sbuff);
			
			// Read as a signed byte. The index arrays get one slot more than this count, so the
			// packed string may hold at most segmentCount separators.
			segmentCount = dv.readByte();
			
			ln = (dv.readUnsignedByte() << 8) + dv.readUnsignedByte();
			startIndexes = new short[segmentCount + 1];
			endIndexes = new short[segmentCount + 1];
			
			buff = new byte[ln];
			dv.readFully(buff);
			sbuff = new StringBuffer();
			for(int i=0;i<ln;i+=2) {
				int byt = (buff[i] - 7) << 8;
				int byt2 = (buff[i+1] + 9) & 0xFF;
				char cha = (char) (byt + byt2);
				sbuff.append(cha);
			}
			this.packed = new String(sbuff);

			// Segments are separated by '|'
			byte j = 0;
			short last = -1;
			// ln >> 1 is the character count. Each '|' closes the segment that began after the
			// previous one, with inclusive ends: for "ab|c", segment 0 spans 0 to 1 and segment 1
			// spans 3 to 3.
			for(short i=0;i<(ln >> 1);i++) {
				if(sbuff.charAt(i) == '|') {
					startIndexes[j] = (short) (last + 1);
					endIndexes[j] = (short) (i - 1);
					j++;
					last = i;
				}
			}
			// The text after the last separator, or all of it when there is none, becomes the
			// final segment.
			startIndexes[j] = (short) (last + 1);
			endIndexes[j] = (short) ((ln >> 1) - 1);

		} catch (IOException ex) {

		}

	}
	
	public final int getCount() {
		return count;
	}
	
	public final boolean isLocked() {
		return locked;
	}
	
	public final boolean isHidden() {
		return hidden;
	}
	
	/**
	 * Splits text again on every call; an idx past the last line throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final String getLine(int idx) {
		String arr[] = TextResource.wrapText(text, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
		return arr[idx];
	}
	
	public final String getAltLine(int idx) {
		String arr[] = TextResource.wrapText(altText, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
		return arr[idx];
	}
	
	public final int getInitialValue() {
		return initialValue;
	}
	
	public final boolean isVisible() {
		return visible;
	}
	
	public final boolean isEnabled() {
		return enabled;
	}
	
	public final int getLevel() {
		return level;
	}
	
	public final String getSubtitle() {
		return subtitle;
	}
	
	public final String getTitle() {
		return title;
	}
	
	/**
	 * endIndexes are inclusive, hence the + 1 for the exclusive end that substring takes.
	 */
	public final String getSegment(int index) {
		return packed.substring(startIndexes[index], endIndexes[index] + 1);
	}
	
	/**
	 * Holds one option per line, split on '\n' on each call, as in getLine.
	 */
	public final String getOption(int index) {
		String arr[] = TextResource.wrapText(options, 1000, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
		return arr[index];
	}
	
	public final String getFooter() {
		return footer;
	}
	
	/**
	 * Null when text was empty, since it is set only for a nonempty text.
	 */
	public final String getFirstLine() {
		return firstLineOfText;
	}
	
	public final String getFirstAlt() {
		return firstLineOfAlt;
	}

}
