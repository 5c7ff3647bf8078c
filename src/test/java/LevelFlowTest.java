import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Level play as the canvas runs it: the in-game menu and shops, the level exit, the result page,
 * the last level's boss and ending, and death. Each test starts a new game from the title.
 */
@RunWith(emu.EmuRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowTest {

    @BeforeClass
    public static void start() throws Exception {
        // the full-game unlock (payment mode 2: two messages) is marked paid before the MIDlet reads it
        RecordStore rs = RecordStore.openRecordStore("s24_level_1", true);
        rs.addRecord(new byte[] { 2 }, 0, 1);
        rs.closeRecordStore();
        GameDriver.start();
        Thread.sleep(5000);           // logos
        GameDriver.key(-6);           // sound settings -> cut-scene prompt
        GameDriver.key(-7);           // skip the cut-scene
        title();
    }

    static void title() throws InterruptedException {
        GameDriver.waitFor("title", new GameDriver.Condition() {
            public boolean holds() {
                return !(GameCanvas.instance.scene instanceof InGame) && GameCanvas.instance.scene != null
                        && GameCanvas.instance.scene.state == 2 && GameScreen.currentMode == 0;
            }
        });
    }

    /** Title -> new game -> difficulty -> the first level, in play with the opening dialog read. */
    static InGame newGame() throws InterruptedException {
        title();
        GameScreen.fadeStep = 0;
        while (GameScreen.currentMode == 0) {
            GameDriver.key(-5);       // fire is ignored until the title animation ends
            Thread.sleep(200);
        }
        assertEquals(21, GameScreen.currentMode);
        GameDriver.key(-5);
        return inPlay();
    }

    static void until(String what, long ms, GameDriver.Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits for the loaded level to play (its intro text takes a while) and reads the opening dialog away. */
    static InGame inPlay() throws InterruptedException {
        until("level in play", 60000, new GameDriver.Condition() {
            public boolean holds() { return InGame.currentGame != null && InGame.currentGame.gameStatus == 1 && InGame.currentGame.dialogActive; }
        });
        final InGame game = InGame.currentGame;
        while (game.dialogActive) {
            GameDriver.key(-5);
        }
        return game;
    }

    static void walkTo(InGame game, int px) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (game.player.posX >> 10 < px && game.gameStatus == 1 && !game.dialogActive) {
            assertTrue("walking stalled at " + (game.player.posX >> 10), System.currentTimeMillis() < end);
            GameDriver.hold(-4, 200);
        }
    }

    static void mode(final int mode) throws InterruptedException {
        try {
            GameDriver.waitFor("mode " + mode, new GameDriver.Condition() {
                public boolean holds() { return GameScreen.currentMode == mode; }
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " (mode is " + GameScreen.currentMode + ")");
        }
    }

    @Test
    public void aWorldRunsAndTheMenuTabsAndSystemRowsWork() throws Exception {
        InGame game = newGame();
        long clock = game.gameTime;
        int x = game.player.posX;
        walkTo(game, 100);
        assertTrue("frames tick the level", game.gameTime > clock);
        assertTrue("the player walks", game.player.posX > x);
        GameDriver.key(-6);
        mode(3);
        assertTrue(game.menuOpen);
        backToPlay(game);                         // back on the status page
        potionGrid();
        GameDriver.key(-5);                       // the first potion's use/drop box
        assertTrue(GameScreen.confirmPressed);
        GameDriver.key(-7);                       // back closes only the box
        GameDriver.waitFor("box closed", new GameDriver.Condition() {
            public boolean holds() { return !GameScreen.confirmPressed; }
        });
        assertTrue(game.menuOpen && GameScreen.currentMode == 4);
        backToPlay(game);                         // back on the item page
        GameDriver.key(-6);
        mode(3);
        int[] tabs = { 7, 4, 5, 36, 6, 3 };
        for (int i = 0; i < tabs.length; i++) {
            GameDriver.key(-4);
            mode(tabs[i]);
        }
        GameDriver.key(-3);
        mode(6);
        GameDriver.key(-2);                       // from the tab strip into the rows
        int[] rows = { 22, 33, 11, 20 };
        int[] back = { -7, -7, -7, -5 };          // the sound page goes back with fire
        for (int i = 0; i < rows.length; i++) {
            for (int k = 0; k <= i; k++) {
                GameDriver.key(-2);
            }
            GameDriver.key(-5);
            mode(rows[i]);
            GameDriver.key(back[i]);
            mode(6);
        }
        GameDriver.key(-5);                       // row 0: continue
        GameDriver.waitFor("menu closed", new GameDriver.Condition() {
            public boolean holds() { return !InGame.currentGame.menuOpen && InGame.currentGame.gameStatus == 1; }
        });
        quitToTitle();
    }

    /** Menu, status page, over the equipment page to the item page, into its potion grid. */
    static void potionGrid() throws InterruptedException {
        GameDriver.key(-6);
        mode(3);
        GameDriver.key(-4);
        mode(7);
        GameDriver.key(-4);
        mode(4);
        GameDriver.key(-2);
    }

    /** Back (right soft) closes the menu: the saved status (play) returns and the world runs again. */
    static void backToPlay(final InGame game) throws InterruptedException {
        GameDriver.key(-7);
        GameDriver.waitFor("back to play", new GameDriver.Condition() {
            public boolean holds() { return !game.menuOpen && game.gameStatus == 1; }
        });
        final long clock = game.gameTime;
        GameDriver.waitFor("the world runs", new GameDriver.Condition() {
            public boolean holds() { return game.gameTime > clock; }
        });
    }

    /** Menu, system tab, row 5 "main menu", confirm: back to the title. */
    static void quitToTitle() throws InterruptedException {
        GameDriver.key(-6);
        mode(3);
        GameDriver.key(-3);
        mode(6);
        GameDriver.key(-2);
        for (int k = 0; k < 5; k++) {
            GameDriver.key(-2);
        }
        GameDriver.key(-5);
        mode(15);
        GameDriver.key(-5);
        title();
    }

    static int stock(byte id) {
        for (int i = 0; i < Agent.potionBag.size(); i++) {
            StatefulActor item = (StatefulActor) Agent.potionBag.elementAt(i);
            if (item.itemId == id) {
                return item.quantity;
            }
        }
        return 0;
    }

    @Test
    public void bShopsOpenAndBuyingTakesMoney() throws Exception {
        final InGame game = newGame();
        GameDriver.key(-7);                       // right soft: the paid-item shop
        mode(9);
        assertTrue(game.menuOpen);
        GameDriver.key(-7);
        GameDriver.waitFor("paid shop closed", new GameDriver.Condition() {
            public boolean holds() { return !game.menuOpen && game.gameStatus == 1; }
        });
        GameDriver.key(48);                       // 0: the merchant shop
        mode(8);
        // the shop places its title, box and prompts from the two panel halves (sheet 54)
        assertEquals("panel half width", GameCanvas.screenWidth / 2, Sprite.frameSprites[54][0].width);
        assertEquals("prompt centre x", GameCanvas.screenWidth / 2, Sprite.frameSprites[54][1].width);
        assertEquals("the stock is the item table's", MovingObject.shopItems[24].name, ((StatefulActor) GameScreen.bagItems.elementAt(0)).name);
        StatefulActor ware = (StatefulActor) GameScreen.bagItems.elementAt(0);
        int money = MovingObject.bossKills;
        int had = stock(ware.itemId);
        assertTrue(money >= ware.getPrice());
        int[] buy = { -5, -2, -5, -5, -5 };       // buy, into the grid, the first ware, quantity 1, confirm
        for (int i = 0; i < buy.length; i++) {
            GameDriver.key(buy[i]);
        }
        assertEquals(money - ware.getPrice(), MovingObject.bossKills);
        assertEquals(had + 1, stock(ware.itemId));
        GameDriver.waitFor("message closed", new GameDriver.Condition() {
            public boolean holds() { return Boolean.FALSE.equals(f(game, "quantityMode")); }
        });
        GameDriver.key(-7);
        GameDriver.key(-7);
        GameDriver.waitFor("shop closed", new GameDriver.Condition() {
            public boolean holds() { return !game.menuOpen && game.gameStatus == 1; }
        });
        walkTo(game, 720);                        // the merchant's dialog
        assertTrue(game.dialogActive);
        while (game.dialogActive) {
            GameDriver.key(-5);
        }
        GameDriver.waitFor("the merchant's shop", new GameDriver.Condition() {
            public boolean holds() { return game.menuOpen && GameScreen.currentMode == 8; }
        });
        for (int i = 0; i < 5 && game.menuOpen; i++) {   // a press made during an update is dropped
            GameDriver.key(-7);
            for (int t = 0; t < 75 && game.menuOpen; t++) {
                Thread.sleep(20);
            }
        }
        assertFalse("merchant shop closed", game.menuOpen);
        until("the merchant's farewell", 10000, new GameDriver.Condition() {
            public boolean holds() { return game.gameStatus == 1 && !game.dialogActive; }
        });
        quitToTitle();
    }

    /** Puts the player just before x (px) and walks it over x. */
    static void walkOver(InGame game, int px) throws InterruptedException {
        game.player.posX = (px - 30) << 10;
        walkTo(game, px + 10);
    }

    /** Holds a key until the boss dies or the time is up, then waits for the player's action to end. */
    static void press(InGame game, Agent boss, int keyCode, long ms) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        for (long t = 0; t < ms && boss.life > 0; t += 20) {
            Thread.sleep(20);
        }
        GameCanvas.instance.keyReleased(keyCode);
        for (int t = 0; t < 15 && boss.life > 0 && ((Number) f(game.player, "actState")).intValue() != 0; t++) {
            Thread.sleep(20);
        }
    }

    static Agent boss(InGame game) {
        for (ActionNode node = game.enemyTeamList.next; node != null; node = node.next) {
            if (((MovingObject) node.payload).objectType == 12) {
                return (Agent) node.payload;
            }
        }
        return null;
    }

    @Test
    public void cExitResultNextLevelBossAndEnding() throws Exception {
        final InGame first = newGame();
        walkOver(first, 900);                     // the exit trigger (group 2: next level)
        GameDriver.waitFor("level end", new GameDriver.Condition() {
            public boolean holds() { return first.gameStatus == 4; }
        });
        mode(16);                                 // the result page
        until("next level", 30000, new GameDriver.Condition() {
            public boolean holds() { return InGame.currentGame != null && InGame.currentGame != first; }
        });
        assertEquals(GameScreen.finalLevel, GameScreen.selectedLevel);
        final InGame last = inPlay();
        potionGrid();                             // potions on the quick keys
        GameDriver.key(55);                       // 7: the life potion
        GameDriver.key(-4);
        GameDriver.key(57);                       // 9: the mana potion
        assertEquals(24, InGame.leftQuickItem);
        assertEquals(28, InGame.rightQuickItem);
        backToPlay(last);
        walkTo(last, 215);                        // node 2 places the boss
        GameDriver.waitFor("boss bar", new GameDriver.Condition() {
            public boolean holds() { return last.bossFight; }
        });
        final Agent boss = boss(last);
        assertEquals(boss.maxLife, last.bossMaxHp);
        assertEquals(boss.life, last.bossHp);
        assertEquals(9, last.bossNameId);         // its Enemies.dat row: name text 89 + 9
        assertTrue("the level's environment has boss bar sprites", Sprite.frameSet != null);
        long end = System.currentTimeMillis() + 120000;
        while (boss.life > 0) {                   // the fight, by keys
            assertTrue("the boss has " + boss.life + " life left after two minutes", System.currentTimeMillis() < end);
            assertTrue("the player died", last.player.life > 0);
            // 45 px before the boss: outside its reach (40), inside the player's attack and skills
            last.player.posX = boss.posX - (45 << 10);
            if (last.player.life * 2 < last.player.maxLife) {
                press(last, boss, 55, 120);       // 7: life potion
            }
            if (last.player.mp < 20) {
                press(last, boss, 57, 120);       // 9: mana for the skills
            }
            if (Agent.mainSkill.canUse()) {
                press(last, boss, 42, 120);       // '*'
            } else if (Agent.secondarySkill.canUse()) {
                press(last, boss, 35, 120);       // '#'
            }
            press(last, boss, -5, 800);           // held fire: attack, then heavy attack
        }
        GameDriver.waitFor("the boss's bar empties and its fight ends", new GameDriver.Condition() {
            public boolean holds() { return last.bossHp == 0 && !last.bossFight; }
        });
        GameDriver.waitFor("the dead boss removed", new GameDriver.Condition() {
            public boolean holds() { return boss(last) == null; }
        });
        Thread.sleep(500);
        assertEquals("no boss comes back", null, boss(last));
        GameDriver.waitFor("play again after a skill's picture", new GameDriver.Condition() {
            public boolean holds() { return last.gameStatus == 1; }
        });
        walkOver(last, 600);                      // the last level's exit
        mode(16);
        String[] figures = (String[]) f(last, "itemLabels");
        assertEquals(ActionNode.getText(43) + ' ' + last.player.kills, figures[4]);
        until("the ending", 30000, new GameDriver.Condition() {
            public boolean holds() { return last.gameStatus == 6; }
        });
        Thread.sleep(2500);                       // keys count after 2 s
        GameDriver.key(-5);
        scoresThenTitle();
    }

    /** A finished run shows the high-score table (mode 18) on the title; back leaves it. */
    static void scoresThenTitle() throws InterruptedException {
        GameDriver.waitFor("high-score table", new GameDriver.Condition() {
            public boolean holds() { return GameCanvas.instance.scene.state == 2 && GameScreen.currentMode == 18; }
        });
        GameDriver.key(-7);
        title();
    }

    @Test
    public void dDeathLeadsBackToTheTitle() throws Exception {
        final InGame game = newGame();
        game.player.life = 1;
        walkTo(game, 420);                        // into the first wave
        GameDriver.waitFor("death screen", new GameDriver.Condition() {
            public boolean holds() { return game.gameStatus == 3; }
        });
        GameDriver.key(-5);                       // too early: the death screen waits 2 s
        assertEquals(3, game.gameStatus);
        Thread.sleep(2500);
        GameDriver.key(-5);
        scoresThenTitle();
    }

    static Object f(Object o, String n) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try { java.lang.reflect.Field fl = c.getDeclaredField(n); fl.setAccessible(true); return fl.get(o); } catch (Exception e) { }
        }
        return "?";
    }
}
