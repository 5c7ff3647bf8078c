/*
 * Checks that TextResource.wrapText breaks text at a pixel width measured with the small system
 * font and at a separator character, including empty lines and empty input.
 */
import static org.junit.Assert.assertArrayEquals;

import emu.MicroEmu;
import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.Test;

/** TextResource.wrapText lays out every paged screen and the purchase dialog. */
public class TextResourceTest {

    private static Font font;

    @BeforeClass
    public static void emulator() throws Exception {
        // Font.getFont needs an emulated device, so the bare emulator is set up first.
        MicroEmu.initBare();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    @Test
    public void wrapsAtTheWidthAndBreaksAtTheSeparator() {
        String text = "aaaaaaaaaa";
        int width = font.stringWidth("aaaa");
        // Ten characters at a width that fits four give lines of 4, 4 and 2. A trailing separator
        // adds no empty last line, two in a row give an empty line, and a leading one gives an
        // empty first line; empty text gives no lines.
        assertArrayEquals(new String[] { "aaaa", "aaaa", "aa" }, TextResource.wrapText(text, width, font, '\n'));
        assertArrayEquals(new String[] { "ab", "", "c" }, TextResource.wrapText("ab\n\nc\n", 200, font, '\n'));
        assertArrayEquals(new String[] { "", "x" }, TextResource.wrapText("\nx", 200, font, '\n'));
        assertArrayEquals(new String[0], TextResource.wrapText("", 200, font, '\n'));
    }
}
