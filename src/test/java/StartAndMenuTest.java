/*
 * Drives the game inside the emulator from launch, through the intro, to the title menu, and
 * checks each title row. It reads the game's private and static fields by reflection and its drawn
 * pixels from the emulated screen. Keys go in through GameDriver. Helpers poll a condition every
 * 20 ms until it holds, or fail with a snapshot of intro state, scene, mode and row. Test a must
 * run first because it starts the MIDlet, and test z must run last because it ends it; the rest
 * rely on backToTitle to return to mode 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The way in and the title menu, unpaid: Main -> GameCanvas -> IntroScreen (logos, sound screen,
 * opening prompt skipped) -> loader -> title (mode 0) and each menu row. One MIDlet per JVM, so the
 * tests run in name order and each starts from the title.
 */
@RunWith(emu.EmuRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenuTest {

    /**
     * Looks the name up in the owner's class and then in each superclass. Passing a Class reads a
     * static field. If no class in the chain declares the name, the last NoSuchFieldException is
     * rethrown.
     */
    static Object get(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) throw e;
            }
        }
    }

    /**
     * Builds the state text added to timeout messages. Any exception while reading it is returned
     * as text, so the timeout still reports something.
     */
    static String where() {
        GameCanvas c = GameCanvas.instance;
        GameScreen s = c == null ? null : c.scene;
        try {
            return "[intro=" + introState() + " scene=" + (s == null ? null : s.getClass().getName() + "/" + s.state) + " mode=" + GameScreen.currentMode
                    + " row=" + GameScreen.fadeStep + " offer=" + c.exitRequested + "]";
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Returns 99 once the canvas holds no object in menuScreen. Test a reads -2 on the logos, -1
     * on the sound screen and 0 after it.
     */
    static int introState() throws Exception {
        Object intro = get(GameCanvas.instance, "menuScreen");
        return intro == null ? 99 : ((Integer) get(intro, "state")).intValue();
    }

    /**
     * The deadline is checked only after a failed check, so a condition that already holds returns
     * without sleeping.
     */
    static void waitFor(String what, long ms, GameDriver.Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for: " + what + " " + where());
            Thread.sleep(20);
        }
    }

    /**
     * Presses a key until the game shows it took it: a screen that clears keyState at the end of
     * its update can drop a press that lands while it runs, as on the phone.
     */
    static void press(int code, GameDriver.Condition took) throws Exception {
        // At most five presses, stopping as soon as the condition holds, so a press that was taken
        // is not repeated and carried too far.
        for (int i = 0; i < 5 && !took.holds(); i++) {
            GameDriver.key(code);
        }
        assertTrue("key " + code + " taken", took.holds());
    }

    /**
     * Rethrows reflection failures unchecked, because holds declares no exceptions.
     */
    static GameDriver.Condition intro(final int state) {
        return new GameDriver.Condition() {
            public boolean holds() {
                try { return introState() == state; } catch (Exception e) { throw new RuntimeException(e); }
            }
        };
    }

    /** The title menu takes keys once its opening animation is done and the cursor has settled. */
    static void titleReady() throws Exception {
        waitFor("title menu ready", 20000, new GameDriver.Condition() {
            public boolean holds() {
                try {
                    GameScreen s = GameCanvas.instance.scene;
                    // Ready means the scene is in state 2 in mode 0, the fourth entry of
                    // introOffsets has reached three times introSpeed, and initialCount has run
                    // down to zero or below.
                    return s != null && s.state == 2 && GameScreen.currentMode == 0
                            && ((int[]) get(GameScreen.class, "introOffsets"))[3] >= ((Integer) get(GameScreen.class, "introSpeed")).intValue() * 3
                            && ((Integer) get(s, "initialCount")).intValue() <= 0;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** Moves the title cursor down to the given row. */
    static void toRow(int row) throws Exception {
        titleReady();
        // Uses only down presses and relies on the menu wrapping from the last row to row 0. Ten
        // presses cover the seven rows of the longer order. titleReady after each press waits for
        // the cursor to settle before fadeStep is read.
        for (int i = 0; i < 10 && GameScreen.fadeStep != row; i++) {
            GameDriver.key(-2);
            titleReady();
        }
        assertEquals("title row", row, GameScreen.fadeStep);
    }

    static void mode(final int m) throws InterruptedException {
        waitFor("mode " + m, 5000, new GameDriver.Condition() {
            public boolean holds() { return GameScreen.currentMode == m; }
        });
    }

    /** Each test starts on the title: back out of whatever the last one left open. */
    @Before
    public void backToTitle() throws Exception {
        // A paused canvas takes no menu input; the right soft key (-7) resumes it, as test h
        // shows.
        if (GameCanvas.instance != null && ((Boolean) get(GameCanvas.class, "paused")).booleanValue()) GameDriver.key(-7);
        // Does nothing while the intro still runs (initialized) or after the MIDlet has ended.
        // Makes up to four back presses, with 200 ms for each to act. The sound screen (mode 20)
        // is left with -5, as test f does; any other screen with -7.
        for (int i = 0; i < 4 && GameCanvas.instance != null && !GameCanvas.instance.initialized && Main.running
                && GameScreen.currentMode != 0; i++) {
            GameDriver.key(GameScreen.currentMode == 20 ? -5 : -7);
            Thread.sleep(200);
        }
    }

    @Test
    public void a_startPassesLogosAndSoundScreenToTheTitle() throws Exception {
        // Starts the one MIDlet of this JVM; every later test continues from the state this one
        // leaves.
        GameDriver.start();
        assertTrue("the intro runs first", GameCanvas.instance.initialized);
        assertEquals("logos first", -2, introState());
        waitFor("sound screen after the logos", 10000, intro(-1));
        // the sound screen: right raises the music volume, down moves to effects, right raises them
        final int music = BassPlayer.musicVolume;
        // Each volume press must change the value by exactly 10.
        press(-4, new GameDriver.Condition() {
            public boolean holds() { return BassPlayer.musicVolume == music + 10; }
        });
        press(-2, new GameDriver.Condition() {
            public boolean holds() { return IntroScreen.soundRow == 1; }
        });
        final int effects = BassPlayer.effectVolume;
        press(-4, new GameDriver.Condition() {
            public boolean holds() { return BassPlayer.effectVolume == effects + 10; }
        });
        assertEquals(music + 10, BassPlayer.musicVolume);
        // -6 leaves the sound screen for intro state 0, and -7 there ends the intro, after which
        // initialized is false.
        press(-6, intro(0));
        press(-7, new GameDriver.Condition() {
            public boolean holds() { return !GameCanvas.instance.initialized; }
        });
        titleReady();
        assertTrue("the loader read /s24lut_s60.dat", MovingObject.sinTable != null && MovingObject.frameTable != null);
        assertEquals(0, GameScreen.fadeStep);
    }

    @Test
    public void b_titleRowsRunDownAndUpInMenuOrder() throws Exception {
        toRow(0);
        // With ShopItem.flagB set, row 9 sits between rows 1 and 2. In both orders the last down
        // press wraps back to row 0.
        int[] down = ShopItem.flagB ? new int[] { 1, 9, 2, 3, 4, 5, 0 } : new int[] { 1, 2, 3, 4, 5, 0 };
        for (int i = 0; i < down.length; i++) {
            GameDriver.key(-2);
            titleReady();
            assertEquals(down[i], GameScreen.fadeStep);
        }
        // Walks back up the same order. Without flagB, the first up press from row 0 wraps to 5,
        // then goes 4, 3, 2, 1, and i = -1 checks the final step to 0.
        for (int i = down.length - 2; i >= -1; i--) {
            GameDriver.key(-1);
            titleReady();
            assertEquals(i < 0 ? 0 : down[i], GameScreen.fadeStep);
        }
    }

    @Test
    public void c_newGameUnpaidOpensTheUnlockOffer() throws Exception {
        toRow(0);
        assertFalse(GameCanvas.instance.mainPanel.paid);
        // Unpaid, choosing row 0 raises the unlock offer on mainPanel and leaves the title in
        // place.
        GameDriver.key(-5);
        assertTrue("the unlock offer is up", GameCanvas.instance.exitRequested);
        assertSame(GameCanvas.instance.mainPanel, GameCanvas.instance.overlay);
        assertEquals("no new game without the unlock", 0, GameScreen.currentMode);
        assertFalse(GameCanvas.instance.scene instanceof InGame);
        GameDriver.key(-7);
        waitFor("offer closed", 5000, new GameDriver.Condition() {
            public boolean holds() { return !GameCanvas.instance.exitRequested; }
        });
    }

    @Test
    public void d_loadListsThreeSlotsAndAnEmptySlotLoadsNothing() throws Exception {
        toRow(1);
        GameDriver.key(-5);
        mode(10);
        // Three down presses from the first slot would reach a fourth slot if one existed. With
        // three slots the cursor goes 0, 1, 2 and stays at 2.
        for (int i = 0; i < 3; i++) GameDriver.key(-2);
        assertEquals("three slots, the cursor stops on the last", 2, ((Integer) get(GameCanvas.instance.scene, "cursor")).intValue());
        GameDriver.key(-5);
        // Gives a load time to act before checking that it did not.
        Thread.sleep(300);
        assertEquals("an empty slot does not load", 10, GameScreen.currentMode);
        assertFalse(GameCanvas.instance.scene instanceof InGame);
        GameDriver.key(-7);
        mode(0);
        assertEquals(1, GameScreen.fadeStep);
    }

    /** The text rows' pixels below the page header, once drawn and other than before: their count and where they lie. */
    static long[] pageText(long before) throws Exception {
        long[] text = new long[2];
        // Samples every 100 ms for up to 3 s until some bright pixels appear and their fingerprint
        // differs from before. On timeout the last sample is returned as it is.
        for (long end = System.currentTimeMillis() + 3000; (text[0] == 0 || text[1] == before) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            java.awt.image.BufferedImage screen = emu.MicroEmu.screen();
            text[0] = text[1] = 0;
            // Pixels with red above 0x80 in rows 60 to 319 count as text. text[1] depends on order
            // and position: lit pixels at (0,60) then (1,60) give 14400, then 14400*31+14401 =
            // 460801.
            for (int y = 60; y < 320; y++) {
                for (int x = 0; x < 240; x++) {
                    if ((screen.getRGB(x, y) >> 16 & 0xFF) > 0x80) {
                        text[0]++;
                        text[1] = text[1] * 31 + y * 240 + x;
                    }
                }
            }
        }
        return text;
    }

    @Test
    public void e_helpPagesTurnBothWaysAndWrap() throws Exception {
        toRow(2);
        GameDriver.key(-5);
        mode(11);
        GameScreen s = GameCanvas.instance.scene;
        int pages = ((Integer) get(s, "pageCount")).intValue();
        assertTrue("help has several pages: " + pages, pages > 1);
        long[] first = pageText(0);
        assertTrue("the first page draws its lines", first[0] > 0);
        // -4 turns to the next page, which must be index 1.
        GameDriver.key(-4);
        assertEquals(1, ((Integer) get(s, "pageIndex")).intValue());
        long[] next = pageText(first[1]);
        assertTrue("the next page draws other lines", next[0] > 0 && next[1] != first[1]);
        // Two presses back go from 1 to 0 and then wrap to the last page; with four pages that is
        // 1, 0, 3.
        GameDriver.key(-3);
        GameDriver.key(-3);
        assertEquals(pages - 1, ((Integer) get(s, "pageIndex")).intValue());
        GameDriver.key(-7);
        mode(0);
        toRow(4);
        GameDriver.key(-5);
        mode(12);
        assertTrue("about draws its text", pageText(0)[0] > 0);
        GameDriver.key(-7);
        mode(0);
    }

    @Test
    public void f_soundRowSetsMusicAndEffectVolume() throws Exception {
        toRow(3);
        GameDriver.key(-5);
        mode(20);
        // Volumes are set directly so each step of 10 is checked from a known value.
        BassPlayer.musicVolume = 50;
        BassPlayer.effectVolume = 50;
        // -3 lowers the music row by 10 and leaves effects alone. After -2 moves to the effects
        // row, -4 raises only effects.
        GameDriver.key(-3);
        assertEquals(40, BassPlayer.musicVolume);
        assertEquals(50, BassPlayer.effectVolume);
        GameDriver.key(-2);
        GameDriver.key(-4);
        assertEquals(60, BassPlayer.effectVolume);
        assertEquals(40, BassPlayer.musicVolume);
        GameDriver.key(-5);
        mode(0);
    }

    @Test
    public void h_hidingPausesUntilTheRightSoftKey() throws Exception {
        toRow(0);
        // Calls the hide callback directly, as the platform would; the static paused flag must be
        // set at once.
        GameCanvas.instance.hideNotify();
        assertTrue(((Boolean) get(GameCanvas.class, "paused")).booleanValue());
        Thread.sleep(300);
        // the pause screen: black with the pause text and the resume label in the bottom right
        java.awt.image.BufferedImage screen = emu.MicroEmu.screen();
        // top counts any non-black pixel in the upper 150 rows. resume counts pixels with blue
        // above 0x80 where x is over 180 and y over 290.
        int top = 0, resume = 0;
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                int rgb = screen.getRGB(x, y) & 0xFFFFFF;
                if (y < 150 && rgb != 0) top++;
                if (y > 290 && x > 180 && (rgb & 0xFF) > 0x80) resume++;
            }
        }
        assertEquals("the title is no longer drawn", 0, top);
        assertTrue("the resume label is drawn", resume > 0);
        GameDriver.key(-2);
        Thread.sleep(200);
        assertEquals("no menu input while paused", 0, GameScreen.fadeStep);
        GameDriver.key(-7);
        waitFor("resumed", 2000, new GameDriver.Condition() {
            public boolean holds() {
                try { return !((Boolean) get(GameCanvas.class, "paused")).booleanValue(); } catch (Exception e) { throw new RuntimeException(e); }
            }
        });
        // After resuming, the same press moves the cursor to row 1, so input was held back only
        // while paused.
        GameDriver.key(-2);
        titleReady();
        assertEquals(1, GameScreen.fadeStep);
    }

    @Test
    public void z_exitAsksThenEndsTheMidlet() throws Exception {
        // The exit row (5) opens a prompt in mode 32. The first -7 cancels back to the title; the
        // second round confirms with -5.
        toRow(5);
        GameDriver.key(-5);
        mode(32);
        GameDriver.key(-7);
        mode(0);
        toRow(5);
        GameDriver.key(-5);
        mode(32);
        GameDriver.key(-5);
        // Confirming shows a page in scene state 3, where -7 ends the MIDlet.
        waitFor("channel page", 2000, new GameDriver.Condition() {
            public boolean holds() { return GameCanvas.instance.scene.state == 3; }
        });
        GameDriver.key(-7);
        assertFalse(Main.running);
        // An unchanged frameClock over 300 ms shows the canvas loop has stopped, not only that
        // Main.running was cleared.
        long clock = GameCanvas.frameClock;
        Thread.sleep(300);
        assertEquals("the canvas loop has ended", clock, GameCanvas.frameClock);
    }
}
