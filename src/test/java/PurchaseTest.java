/*
 * Exercises the unlock and shop purchases of ShopItem in one emulated MIDlet, with tests a to z
 * run in name order and each starting where the last left the screen. Purchases never complete
 * through the game, so a paid state comes only from one-byte records that markPaid writes,
 * followed by ShopItem.loadConfig to read them again. Reflection helpers read private fields such
 * as stage, frame, cursor and dialogText, and until polls a condition every 20 ms for up to a
 * minute. The last test ends the MIDlet through platformRequest, which is why it is named to sort
 * last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import emu.MicroEmu;
import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The purchase module (ShopItem) with the shipped /qy: the SMS stand-in never sends, so nothing is
 * bought through the game; "paid" only comes from a record store written here. One MIDlet per JVM:
 * the tests run in name order, and a paid record takes effect when ShopItem.loadConfig (the start-up
 * read) runs again.
 */
@RunWith(emu.EmuRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    /**
     * Walks up from the owner's class, or from the given Class for statics, to the first class
     * that declares the field, then reads it with access checks off. If no class declares it, the
     * walk stops at the top class and getDeclaredField throws NoSuchFieldException.
     */
    static Object get(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (c.getSuperclass() != null && !hasField(c, name)) c = c.getSuperclass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static boolean hasField(Class<?> c, String name) {
        for (Field f : c.getDeclaredFields()) if (f.getName().equals(name)) return true;
        return false;
    }

    /**
     * The overlay's purchase step: the tests expect 0 while the offer shows and 2 after a confirm
     * fails to send.
     */
    static int stage(ShopItem item) throws Exception {
        return ((Integer) get(item, "stage")).intValue();
    }

    static void until(String what, GameDriver.Condition c) throws InterruptedException {
        // The deadline is 60 s from the call; the condition is checked before each 20 ms sleep, so
        // one that already holds returns at once.
        long end = System.currentTimeMillis() + 60000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for: " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Adds a one-byte record holding sent to the named store, creating the store if needed;
     * loadConfig must run afterwards for the game to see it, and a second call adds another record
     * rather than replacing the first.
     */
    static void markPaid(String store, int sent) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(new byte[] { (byte) sent }, 0, 1);
        rs.closeRecordStore();
    }

    static GameCanvas canvas() {
        return GameCanvas.instance;
    }

    /** Title menu up and taking keys, cursor on the given row. */
    static void titleRow(int row) throws Exception {
        until("title menu", new GameDriver.Condition() {
            public boolean holds() {
                try {
                    GameScreen s = canvas().scene;
                    // The title is taken as ready only when no overlay is up, the scene is in
                    // state 2 at mode 0, the fourth intro offset has reached three times
                    // introSpeed, and initialCount has run down to 0.
                    return !canvas().exitRequested && s != null && s.state == 2 && GameScreen.currentMode == 0
                            && ((int[]) get(GameScreen.class, "introOffsets"))[3] >= ((Integer) get(GameScreen.class, "introSpeed")).intValue() * 3
                            && ((Integer) get(s, "initialCount")).intValue() <= 0;
                } catch (Exception e) {
                    // holds cannot throw checked exceptions, so reflection failures are rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }
        });
        // fadeStep is read as the title cursor; down is pressed with 300 ms pauses until it equals
        // row, and test c reaching row 0 after row 9 relies on the menu wrapping.
        while (GameScreen.fadeStep != row) {
            GameDriver.key(-2);
            Thread.sleep(300);
        }
    }

    static void overlayStage(final ShopItem item, final int stage) throws InterruptedException {
        until("overlay stage " + stage, new GameDriver.Condition() {
            public boolean holds() {
                try {
                    // An offer counts as up only when the canvas flags an overlay, that overlay is
                    // this item, and its stage matches.
                    return canvas().exitRequested && canvas().overlay == item && stage(item) == stage;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    static void mode(final int m) throws InterruptedException {
        until("mode " + m, new GameDriver.Condition() {
            // Also waits for scene state 2, so the new mode's screen is ready for keys.
            public boolean holds() { return GameScreen.currentMode == m && canvas().scene.state == 2; }
        });
    }

    /** Unpaid: new game opens the unlock offer (update and paint run); confirm fails to send and starts nothing; back, back -> title. */
    @Test
    public void a_unpaidNewGameOffersTheUnlockWhichFailsToSendAndBackReturnsToTheMenu() throws Exception {
        GameDriver.start();
        // Skips the intro by alternating -6 and -7 until the canvas leaves its initialized phase.
        while (canvas().initialized) {
            GameDriver.key(-6);
            GameDriver.key(-7);
        }
        titleRow(0);
        GameDriver.key(-5);
        // mainPanel is the new-game unlock purchase; this same object is checked at every later
        // step.
        final ShopItem offer = canvas().mainPanel;
        overlayStage(offer, 0);
        // frame counts up while the overlay runs; waiting until it exceeds the start by more than
        // 2 shows update and paint are both running.
        final int frame = ((Integer) get(offer, "frame")).intValue();
        until("offer painted", new GameDriver.Condition() {
            public boolean holds() {
                try {
                    return ((Integer) get(offer, "frame")).intValue() > frame + 2;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // -6 confirms the purchase; stage 2 with paid still false is the failed send.
        GameDriver.key(-6);
        overlayStage(offer, 2);
        assertFalse(offer.paid);
        // Gives any game start half a second to show up before checking that none did: still mode
        // 0 and no InGame.
        Thread.sleep(500);
        assertEquals("the game does not start", 0, GameScreen.currentMode);
        assertNull(InGame.currentGame);
        // The first back returns the overlay to stage 0 and the second closes it.
        GameDriver.key(-7);
        overlayStage(offer, 0);
        GameDriver.key(-7);
        titleRow(0);
        assertNull(InGame.currentGame);
        assertFalse(canvas().mainPanel.paid);
    }

    /** Title row 9 (shown with flagB) hands the /qy more-games address to platformRequest. */
    @Test
    public void b_moreGamesRowOpensTheConfiguredAddress() throws Exception {
        // flagB must be set for row 9 to exist on the title.
        assertTrue(ShopItem.flagB);
        titleRow(9);
        // Cleared first so the wait only sees the request this key makes.
        MicroEmu.lastPlatformRequest = null;
        GameDriver.key(-5);
        until("platform request", new GameDriver.Condition() {
            public boolean holds() { return MicroEmu.lastPlatformRequest != null; }
        });
        // The request must carry ShopItem.extraCode exactly, and the shipped value points at a
        // local address; the title stays at mode 0.
        assertEquals(ShopItem.extraCode, MicroEmu.lastPlatformRequest);
        assertTrue(MicroEmu.lastPlatformRequest.startsWith("http://localhost/"));
        assertEquals(0, GameScreen.currentMode);
    }

    /** s24_level_1 written as paid (quantity 2 in payment mode 2): new game -> difficulty (21) -> level, no offer. */
    @Test
    public void c_paidUnlockStartsTheGame() throws Exception {
        // Quantity 2 in s24_level_1, then loadConfig reads the stores again, so mainPanel.paid
        // turns true without restarting the MIDlet.
        markPaid("s24_level_1", 2);
        ShopItem.loadConfig();
        assertTrue(canvas().mainPanel.paid);
        titleRow(0);
        GameDriver.key(-5);
        // Mode 21 is difficulty; no overlay means the paid unlock was honoured.
        mode(21);
        assertFalse(canvas().exitRequested);
        GameDriver.key(-5);
        until("level running", new GameDriver.Condition() {
            // sceneReady together with gameStatus 1 marks the level as loaded and running, which
            // openShop in test d needs.
            public boolean holds() { return InGame.currentGame != null && InGame.currentGame.sceneReady && InGame.currentGame.gameStatus == 1; }
        });
        assertFalse(canvas().exitRequested);
    }

    /** Right soft in a level opens the paid-item shop (mode 9); '0' skips the level's story dialog first. */
    static void openShop() throws Exception {
        // Up to 30 s: key 48 ('0') pages story dialog away, and right soft is pressed only when no
        // dialog is active or queued, no menu is open and the game is playing; 200 ms between
        // checks lets each key take effect.
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.currentMode != 9 || !InGame.currentGame.menuOpen) {
            assertTrue("shop opens", System.currentTimeMillis() < end);
            InGame g = InGame.currentGame;
            if (g.dialogActive) {
                GameDriver.key(48);
            } else if (!g.dialogQueued && !g.menuOpen && g.gameStatus == 1) {
                GameDriver.key(-7);
            }
            Thread.sleep(200);
        }
    }

    static void shopCursor(int row) throws Exception {
        // Only moves down, at most five times, so it relies on the cursor starting at or above
        // row, as it does when rows are visited 0, 1, 2 in order; the assert catches anything
        // else.
        for (int i = 0; i < 5 && ((Integer) get(canvas().scene, "cursor")).intValue() < row; i++) {
            GameDriver.key(-2);
        }
        assertEquals(row, ((Integer) get(canvas().scene, "cursor")).intValue());
    }

    /** The in-level paid-item shop (mode 9): each unpaid item fails to send and grants nothing. */
    @Test
    public void d_unpaidShopItemsFailToSendAndGrantNothing() throws Exception {
        openShop();
        for (int i = 0; i < 3; i++) {
            // Snapshots of what an item could grant: playerLevel, spiritPower and currentStage,
            // which test e shows is the exp multiplier.
            int level = MovingObject.playerLevel;
            int soul = MovingObject.spiritPower;
            int stageBefore = GameScreen.currentStage;
            shopCursor(i);
            GameDriver.key(-5);
            // buttons[i] is the purchase behind shop row i.
            ShopItem item = canvas().buttons[i];
            overlayStage(item, 0);
            GameDriver.key(-6);
            overlayStage(item, 2);
            // Back from stage 2 to stage 0, then back again closes the overlay; the shop must
            // still be at mode 9 with nothing granted.
            GameDriver.key(-7);
            overlayStage(item, 0);
            GameDriver.key(-7);
            until("shop back", new GameDriver.Condition() {
                public boolean holds() { return !canvas().exitRequested; }
            });
            assertFalse(item.paid);
            assertEquals(level, MovingObject.playerLevel);
            assertEquals(soul, MovingObject.spiritPower);
            assertEquals(stageBefore, GameScreen.currentStage);
            assertEquals(9, GameScreen.currentMode);
        }
    }

    /** Paid records: double exp is refused once the multiplier is above 1, level up at max level, a paid item opens nothing. */
    @Test
    public void e_paidShopItemsAreRefusedAsTheShopSays() throws Exception {
        // Quantity 1 marks each of the three shop purchases as paid.
        markPaid("s24_shop_1", 1);
        markPaid("s24_shop_2", 1);
        markPaid("s24_shop_3", 1);
        ShopItem.loadConfig();
        // The paid double exp is applied when loadConfig runs, so currentStage is 2 before the
        // shop is touched.
        assertEquals("a paid double exp doubles the multiplier at start-up", 2, GameScreen.currentStage);
        // Closes any menu test d left open, with at most ten right-soft presses, before the shop
        // is opened again.
        for (int i = 0; i < 10 && InGame.currentGame.menuOpen; i++) {
            GameDriver.key(-7);
            Thread.sleep(200);
        }
        openShop();

        shopCursor(0);
        GameDriver.key(-5);
        Thread.sleep(300);
        // Row 0 now shows a dialog with this exact text instead of opening an offer.
        assertEquals("\u5df2\u8d2d\u4e70\u53cc\u500d\u7ecf\u9a8c\uff01", get(canvas().scene, "dialogText"));
        assertFalse(canvas().exitRequested);
        GameDriver.key(-5);
        // Forcing maxLevel makes row 1 refuse as well, with its own dialog text.
        MovingObject.playerLevel = MovingObject.maxLevel;
        shopCursor(1);
        GameDriver.key(-5);
        Thread.sleep(300);
        assertEquals("\u7b49\u7ea7\u5df2\u6ee1\uff01", get(canvas().scene, "dialogText"));
        assertFalse(canvas().exitRequested);
        GameDriver.key(-5);
        // Row 2 is also paid: fire must open no offer and grant no spiritPower.
        int soul = MovingObject.spiritPower;
        shopCursor(2);
        GameDriver.key(-5);
        Thread.sleep(300);
        assertFalse("no offer for an item already paid", canvas().exitRequested);
        assertEquals(soul, MovingObject.spiritPower);
        assertEquals(MovingObject.maxLevel, MovingObject.playerLevel);
        // The multiplier is still 2, not doubled again by row 0.
        assertEquals(2, GameScreen.currentStage);
    }

    /** In level 0 unpaid (test sets the level), InGame offers the unlock and back restarts to the title; then
     *  exit -> state 3 -> left soft hands the /qy channel address to platformRequest (this ends the MIDlet, so it runs last). */
    @Test
    public void z_unpaidFirstLevelOffersTheUnlockAndTheExitPageOpensTheChannel() throws Exception {
        // Closes the shop menu that test e left open.
        for (int i = 0; i < 10 && InGame.currentGame.menuOpen; i++) {
            GameDriver.key(-7);
            Thread.sleep(200);
        }
        // Deleting the unlock store and reading the config again makes the game unpaid; with
        // selectedLevel set to 0, the running InGame puts up the unlock offer by itself.
        RecordStore.deleteRecordStore("s24_level_1");
        ShopItem.loadConfig();
        GameScreen.selectedLevel = 0;
        final ShopItem offer = canvas().mainPanel;
        overlayStage(offer, 0);
        // Back on that offer restarts to the title, where no level remains.
        GameDriver.key(-7);
        titleRow(5);
        assertNull(InGame.currentGame);
        GameDriver.key(-5);
        // Row 5 leads to mode 32; fire there moves the scene to state 3, the page whose left soft
        // sends the channel address.
        mode(32);
        GameDriver.key(-5);
        until("channel page", new GameDriver.Condition() {
            public boolean holds() { return canvas().scene.state == 3; }
        });
        // Cleared so only this press counts; the request must equal ShopItem.smallFont and point
        // at a local address.
        MicroEmu.lastPlatformRequest = null;
        GameDriver.key(-6);
        until("platform request", new GameDriver.Condition() {
            public boolean holds() { return MicroEmu.lastPlatformRequest != null; }
        });
        assertEquals(ShopItem.smallFont, MicroEmu.lastPlatformRequest);
        assertTrue(MicroEmu.lastPlatformRequest.startsWith("http://localhost/"));
    }
}
