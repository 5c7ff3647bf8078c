/*
 * Drives one emulated MIDlet through a single scenario: stores() seeds the record stores before
 * the MIDlet starts, then tests a to e run in name order. Each test picks up the screen the one
 * before it left: the title, a level in play, a saved slot, then the death screen. The helpers
 * wait on static game fields such as GameScreen.currentMode and InGame.currentGame, and they press
 * keys through GameDriver and StartAndMenuTest. STORED is both the seeded high-score table and the
 * reference the loaded table is checked against.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * With the full game unlocked (from test code, before the MIDlet starts) and a high-score table in
 * the store: the opening cutscene, new game -> difficulty -> level, the table's load/save, and a
 * save in the level loaded back from the title.
 */
@RunWith(emu.EmuRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameAndSaveTest {

    /**
     * Ten scores in descending order, stored as the second record of s24_all; test b expects 850
     * to land between 900 and 800, which pushes the last entry, 50, off the table.
     */
    static final long[] STORED = { 900, 800, 700, 600, 500, 400, 300, 200, 100, 50 };

    @BeforeClass
    public static void stores() throws Exception {
        // A one-byte record holding 2 in s24_level_1 is the paid unlock (PurchaseTest.markPaid
        // writes the same shape), so new game reaches difficulty with no offer.
        RecordStore rs = RecordStore.openRecordStore("s24_level_1", true);
        rs.addRecord(new byte[] { 2 }, 0, 1);
        rs.closeRecordStore();
        // s24_all as saveRecords writes it: the options record (no save slots), then ten scores
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBoolean(false);
        d.writeBoolean(false);
        for (int i = 0; i < 3; i++) d.writeBoolean(false);
        d.writeBoolean(true);
        rs = RecordStore.openRecordStore("s24_all", true);
        // Record ids in a new MIDP record store start at 1, so the options become record 1 and the
        // scores record 2, which test c reads with getRecord(2).
        rs.addRecord(b.toByteArray(), 0, b.size());
        // reset empties the buffer that d still writes into, so the second record holds only the
        // ten longs: 10 × 8 = 80 bytes.
        b.reset();
        for (int i = 0; i < 10; i++) d.writeLong(STORED[i]);
        rs.addRecord(b.toByteArray(), 0, b.size());
        rs.closeRecordStore();
    }

    /**
     * Blocks until GameScreen.currentMode equals m and fails after 10 s; m is final so the
     * anonymous Condition can read it.
     */
    static void mode(final int m) throws InterruptedException {
        StartAndMenuTest.waitFor("mode " + m, 10000, new GameDriver.Condition() {
            public boolean holds() { return GameScreen.currentMode == m; }
        });
    }

    /** The title, the row chosen and fire until the menu leaves mode 0. */
    static void choose(int row) throws Exception {
        StartAndMenuTest.toRow(row);
        // Mode 0 is the title menu, so any other mode means the chosen row's action has begun.
        StartAndMenuTest.press(-5, new GameDriver.Condition() {
            public boolean holds() { return GameScreen.currentMode != 0; }
        });
    }

    /** Waits for a loaded level to play and reads its opening dialog away. */
    static InGame inPlay() throws Exception {
        StartAndMenuTest.waitFor("level in play", 30000, new GameDriver.Condition() {
            // currentGame is null-checked first because the wait starts before any level exists.
            public boolean holds() { return InGame.currentGame != null && InGame.currentGame.gameStatus == 1; }
        });
        InGame game = InGame.currentGame;
        // Each fire press dismisses one dialog page; the bound of 50 stops a dialog that never
        // closes from hanging the test, and the assertion then reports it.
        for (int i = 0; i < 50 && game.dialogActive; i++) GameDriver.key(-5);
        assertFalse(game.dialogActive);
        return game;
    }

    @Test
    public void a_watchingTheOpeningPlaysTheCutsceneThenTheTitle() throws Exception {
        // The only start in this class; every later test reuses this MIDlet and the screen the
        // previous test left.
        GameDriver.start();
        StartAndMenuTest.waitFor("sound screen", 10000, StartAndMenuTest.intro(-1));
        // -6 is pressed at the sound prompt (intro state -1) until state 0, then again until state
        // 1.
        StartAndMenuTest.press(-6, StartAndMenuTest.intro(0));
        StartAndMenuTest.press(-6, StartAndMenuTest.intro(1));
        StartAndMenuTest.waitFor("cutscene past its first scene", 10000, new GameDriver.Condition() {
            public boolean holds() {
                // menuScreen.scene is read by reflection; if the lookup throws, the menu screen is
                // treated as past its first scene only once the canvas has left its initialized
                // phase.
                try { return ((Integer) StartAndMenuTest.get(StartAndMenuTest.get(GameCanvas.instance, "menuScreen"), "scene")).intValue() >= 1; }
                catch (Exception e) { return !GameCanvas.instance.initialized; }
            }
        });
        // No key is pressed here, so passing shows the cutscene finishes by itself within 60 s.
        StartAndMenuTest.waitFor("cutscene ends on its own", 60000, new GameDriver.Condition() {
            public boolean holds() { return !GameCanvas.instance.initialized; }
        });
        StartAndMenuTest.titleReady();
    }

    @Test
    public void b_theScoreTableLoadsFromTheStoreAndANewScoreIsSavedWithIt() throws Exception {
        StartAndMenuTest.titleReady();
        // Reflection hands back the game's live array, so the asserts here and in test e see the
        // game's own updates to it.
        long[] table = (long[]) StartAndMenuTest.get(GameScreen.class, "longValues");
        for (int i = 0; i < 10; i++) assertEquals("loaded", STORED[i], table[i]);
        // With totalScore 850 the entry ranks second of ten: above 800, below 900, and 50 drops
        // off the end, so table[9] becomes 100.
        MovingObject.totalScore = 850;
        GameScreen.addRankEntry(false);
        // Mode 18 is the high-score screen that addRankEntry leads to; resultFlag on the scene
        // then shows paint is drawing the loaded table.
        mode(18);
        assertTrue("paint shows the loaded table", ((Boolean) StartAndMenuTest.get(GameCanvas.instance.scene, "resultFlag")).booleanValue());
        assertEquals(900, table[0]);
        assertEquals(850, table[1]);
        assertEquals(800, table[2]);
        assertEquals(100, table[9]);
        // Right soft (-7) leaves the table for the title, mode 0, which choose in test c needs.
        GameDriver.key(-7);
        mode(0);
    }

    @Test
    public void c_newGameGoesThroughDifficultyIntoALevel() throws Exception {
        // Row 0 is new game; because the store is paid, exitRequested stays false (no unlock
        // overlay) and mode 21 is the difficulty choice.
        choose(0);
        assertFalse("paid: no offer", GameCanvas.instance.exitRequested);
        assertEquals(21, GameScreen.currentMode);
        // difficulty: the third choice stays locked until the game has been finished on normal
        assertFalse(InGame.extraModeUnlocked);
        // Expected index after each key, starting from 1: -4 keeps 1, -3 drops to 0, a second -3
        // stays at 0, -2 goes to 1, a second -2 stays at 1 because the third choice is locked, and
        // -1 returns to 0.
        int[] keys = { -4, -3, -3, -2, -2, -1 };
        int[] choice = { 1, 0, 0, 1, 1, 0 };
        GameScreen.optionIndex = 1;
        for (int i = 0; i < keys.length; i++) {
            GameDriver.key(keys[i]);
            assertEquals("after key " + i, choice[i], GameScreen.optionIndex);
        }
        // From index 0, -4 moves back to 1 and fire starts the level with that choice, as the
        // assert after inPlay shows.
        GameDriver.key(-4);
        GameDriver.key(-5);
        InGame game = inPlay();
        assertEquals(1, GameScreen.optionIndex);
        assertTrue(GameCanvas.instance.scene == game);
        // Test d later compares the restored level against this same selectedLevel.
        assertEquals(46, GameScreen.selectedLevel);
        // entering the level saved the options and the score table
        RecordStore rs = RecordStore.openRecordStore("s24_all", false);
        // The first two longs of record 2 show that test b's 850 was written back in second place
        // when the level began.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
        rs.closeRecordStore();
        assertEquals(900, in.readLong());
        assertEquals(850, in.readLong());
    }

    /**
     * A text fingerprint of the inventory: potions as id x quantity, a bar, then equipment as
     * id/level, in Vector order, so the equality after loading also checks order.
     */
    static String bag() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < Agent.potionBag.size(); i++) {
            StatefulActor a = (StatefulActor) Agent.potionBag.elementAt(i);
            b.append(a.itemId).append('x').append(a.quantity).append(' ');
        }
        b.append('|');
        for (int i = 0; i < Agent.equipment.size(); i++) {
            UnitStats u = (UnitStats) Agent.equipment.elementAt(i);
            b.append(u.itemId).append('/').append(u.level).append(' ');
        }
        return b.toString();
    }

    @Test
    public void d_aSaveInTheLevelLoadsBackFromTheTitle() throws Exception {
        InGame game = InGame.currentGame;
        // Values unlikely to be defaults, so after they are zeroed and loaded back they can only
        // have come from the save.
        MovingObject.spiritPower = 4321;
        MovingObject.bossKills = 1234;
        MovingObject.totalExp = 98765L;
        // Adds three of the first shop item in category 7 (the category ResourcesTest checks for
        // the starting potions); break stops after one kind.
        for (byte id = 0; id < MovingObject.shopItems.length; id++) {
            if (MovingObject.shopItems[id] != null && MovingObject.shopItems[id].category == 7) {
                Agent.addPotion(id, (byte) 3);
                break;
            }
        }
        String bag = bag();
        assertTrue("a potion to save", Agent.potionBag.size() > 0);
        // Captured before the round trip, to compare with what the load sets.
        int level = GameScreen.selectedLevel;
        // Left soft (-6) from play opens the in-level menu at mode 3.
        GameDriver.key(-6);
        mode(3);
        GameDriver.key(-3);                       // tabs wrap: status -> system
        mode(6);
        GameDriver.key(-2);                       // into the rows
        GameDriver.key(-2);
        GameDriver.key(-2);
        GameDriver.key(-5);                       // row 2: save
        mode(33);
        GameDriver.key(-5);                       // slot 0
        // The store write may lag behind the key, so half a second passes before slot 0's store
        // s24_player0 is expected to hold one record.
        Thread.sleep(500);
        RecordStore rs = RecordStore.openRecordStore("s24_player0", false);
        assertEquals("saved to slot 0", 1, rs.getNumRecords());
        rs.closeRecordStore();
        GameDriver.key(-7);
        mode(6);
        // Presses down until the system menu cursor reads 5, at most eight times, so a cursor that
        // never reaches 5 cannot loop forever.
        for (int i = 0; i < 8 && ((Integer) StartAndMenuTest.get(GameCanvas.instance.scene, "cursor")).intValue() != 5; i++) {
            GameDriver.key(-2);
        }
        GameDriver.key(-5);                       // row 5: back to the title
        // At mode 15, fire leads back to the title; the wait accepts it as a non-InGame scene in
        // mode 0 and state 2.
        mode(15);
        GameDriver.key(-5);
        StartAndMenuTest.waitFor("title", 20000, new GameDriver.Condition() {
            public boolean holds() { return !(GameCanvas.instance.scene instanceof InGame) && GameScreen.currentMode == 0 && GameCanvas.instance.scene.state == 2; }
        });
        // Zeroing the statics and emptying both Vectors means any value seen after the load must
        // come from slot 0.
        MovingObject.spiritPower = 0;
        MovingObject.bossKills = 0;
        MovingObject.totalExp = 0;
        Agent.potionBag.removeAllElements();
        Agent.equipment.removeAllElements();
        choose(1);
        // Title row 1 leads to mode 10, the save-slot list.
        assertEquals(10, GameScreen.currentMode);
        GameDriver.key(-5);                       // slot 0 holds the save: it loads at once
        InGame loaded = inPlay();
        // A different InGame shows the level was rebuilt from the save rather than resumed.
        assertTrue(loaded != game);
        assertEquals(1234, MovingObject.bossKills);
        assertEquals(98765L, MovingObject.totalExp);
        assertEquals(4321, MovingObject.spiritPower);
        assertEquals(bag, bag());
        assertEquals("the saved level", level, GameScreen.selectedLevel);
    }

    @Test
    public void e_aRunsScoreEntersTheTableWhenTheRunEnds() throws Exception {
        final InGame game = InGame.currentGame;
        long[] table = (long[]) StartAndMenuTest.get(GameScreen.class, "longValues");
        // Depends on test b: its 850 must still be second before this run's score is added.
        assertEquals("b's score is in", 850, table[1]);
        // totalScore is cleared so only pendingScore can produce the new entry; the last assert
        // checks the game leaves totalScore at 0 afterwards.
        MovingObject.totalScore = 0;
        MovingObject.pendingScore = 1000;         // this run's score, above the best (900)
        game.startDeathScreen();                // what removing the dead player calls
        Thread.sleep(2500);                       // the death screen takes a key after 2 s
        // Fire is pressed until the scene is no longer this level.
        StartAndMenuTest.press(-5, new GameDriver.Condition() {
            public boolean holds() { return GameCanvas.instance.scene != game; }
        });
        // State 2 together with mode 18 means the high-score table is shown and ready for keys.
        GameDriver.waitFor("the high-score table after the run", new GameDriver.Condition() {
            public boolean holds() { return GameCanvas.instance.scene != null && GameCanvas.instance.scene.state == 2 && GameScreen.currentMode == 18; }
        });
        StartAndMenuTest.press(-7, new GameDriver.Condition() {
            public boolean holds() { return GameScreen.currentMode == 0; }
        });
        StartAndMenuTest.titleReady();
        // 1000 beats 900, takes first place and shifts the rest down, so 900 moves to second.
        assertEquals("the run's score heads the table", 1000, table[0]);
        assertEquals(900, table[1]);
        assertEquals(0, MovingObject.totalScore);
    }
}
