/*
 * Paints solid rectangles by filling one shared pixel buffer with an ARGB color and copying it to
 * the screen with Graphics.drawRGB, with alpha processing on. The buffer holds a quarter of a 240
 * x 320 screen. It is refilled only when the requested color differs from the one it already
 * holds, so repeated rectangles of one color skip the fill. Taller full-width areas are drawn as
 * strips from that same buffer. The class also holds a shared small plain proportional font and a
 * case-insensitive lookup into a string array.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FrameBuffer {

	/**
	 * Small plain proportional font, set by the static block below when the class loads.
	 */
	public static Font font;
	
	public static int capAt(int value, int cap)
	{
		if(value >= 5)
		{
			value = 10;
		}
		return value;
	}
	
	/**
	 * Lowercases both sides and returns the index of the first match. A null or empty s, or no
	 * match, prints a message and returns -1; a null element in arr would throw when it is
	 * lowercased.
	 */
	public static final int indexOfIgnoreCase(String s, String[] arr) {
		if(s != null && s.length() > 0){
			for(int i=0;i<arr.length;i++) {
				String lowcase = arr[i].toLowerCase();
				if(s.toLowerCase().equals(lowcase)) {
					return i;
				}
			}
		}
		System.out.println("cannot remap: " + s);
		return -1;
	}

	static {
		new Random();
		font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		font.stringWidth("中");
		font.getHeight();
	}
	
	/**
	 * Static fields initialize in text order, so these two must stay above pixels, whose size they
	 * give: 240 * (320 >> 2) = 19200 entries.
	 */
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	private static int[] pixels = new int[screenWidth * ((screenHeight) >> 2)];
	public static int alphaMask;
	/**
	 * Color the buffer currently holds. It starts at 0, matching the zeros of a new int array, so
	 * a first call with color 0 needs no fill.
	 */
	private static int lastColor;
	
	private static int alpha = 0x75;
	private static int red = 0;
	private static int green = 0;
	private static int blue = 0;
	
	static {
		// 0x75 << 24 gives 0x75000000, an alpha byte in ARGB position; drawPixels does not apply
		// it and uses the color as given.
		alphaMask = alpha << 24;
		lastColor = 0;
	}

	/**
	 * Each drawRGB reads from offset 0 with scan length w, so a single draw needs w * h buffer
	 * entries and each strip needs w * (h >> 2).
	 */
	public static void drawPixels(Graphics g, int color,int x, int y, int w, int h) {
		boolean doMultipleBlt = false;
		// A full-width area taller than 80 rows, or one over 19200 pixels, is drawn as four strips
		// of h >> 2 rows from the same buffer, then the h & 3 rows left below them. For example,
		// 240 x 320 gives four strips of 240 x 80.
		boolean filledHeight = ((h > (screenHeight >> 2)));
		if((filledHeight && (w == screenWidth) )|| (w*h > pixels.length)) {
			doMultipleBlt = true;
		}
		if(lastColor != color) {
			// The fill covers all size entries in stages: blocks of 1000 as ten fillRun calls,
			// then runs of 100, then runs of 10, then single entries. For 19200 the first loop
			// reaches 19000, the second reaches 19200, and the last two do nothing.
			int size = screenWidth * (screenHeight >> 2);
			int end = size / 1000 * 1000;
			// Each pass writes ten runs of 100; nine i += 100 in the body plus the one in the
			// header advance i by 1000.
			for(int i=0;i<end;i+=100){
				fillRun(i, color);
				i += 100;
				fillRun(i, color);
				i += 100;
				fillRun(i, color);
				i += 100;
				fillRun(i, color);
				i += 100;
				fillRun(i, color);
				i += 100;
				fillRun(i, color);
				i += 100;
				fillRun(i, color);
				i += 100;
				fillRun(i, color);
				i += 100;
				fillRun(i, color);
				i += 100;
				fillRun(i, color);
			}
			int start = end;
			end += (size-end)/100*100;
			for(int i=start;i<end;i+=100) {
				fillRun(i, color);
			}
			start = end;
			end += (size-end)/10*10;
			for(int i=start;i<end;i+=10) {
				int xx = i;
				pixels[xx++] = color;
				pixels[xx++] = color;
				pixels[xx++] = color;
				pixels[xx++] = color;
				pixels[xx++] = color;
				pixels[xx++] = color;
				pixels[xx++] = color;
				pixels[xx++] = color;
				pixels[xx++] = color;
				pixels[xx++] = color;
			}
			for(int i=end;i<size;i++){
				pixels[i] = color;
			}
			// Set only after the fill, so the next call with the same color reuses the buffer as
			// it is.
			lastColor = color;
		}
		if(doMultipleBlt) {
			for(int i=0;i<4;i++) {
				g.drawRGB(pixels, 0, w, x, y + (h >> 2) * i, w, h >> 2, true);
			}
			g.drawRGB(pixels, 0, w, x, y + (h >> 2) * 4, w, h & 3, true);
		} else {
			g.drawRGB(pixels, 0, w, x, y, w, h, true);
		}
	}
	
	// Fills 100 consecutive pixels starting at i.
	private static void fillRun(int i, int color) {
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i++] = color;
		pixels[i] = color;
	}

}
