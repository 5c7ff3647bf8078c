import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Text helpers for the intro screens. */
public final class Util {

    public static Font defaultFont = Font.getDefaultFont();

    // When set, the left soft key on the sound screen starts the cutscene without asking first.
    public static boolean skipIntroPrompt;

    public static void drawText(Graphics g, int color, String text, int x, int y, int anchor) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
