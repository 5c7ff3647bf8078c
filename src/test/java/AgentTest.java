import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The player and the other actors in level play: one new game (title menu 'new game', difficulty,
 * level 47) shared by the tests, which run in name order and end with the player's death.
 */
@RunWith(emu.EmuRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentTest {

    static InGame game;
    static Agent player;

    @BeforeClass
    public static void newGame() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("s24_level_1", true);
        rs.addRecord(new byte[] { 2 }, 0, 1); // both unlock messages sent
        rs.closeRecordStore();
        GameDriver.start();
        for (int i = 0; i < 60 && (GameCanvas.instance.initialized || GameScreen.currentMode != 0); i++) {
            Thread.sleep(500);
            if (i % 4 == 3) {
                GameDriver.key(-6);
                GameDriver.key(-7);
            }
        }
        for (int i = 0; i < 100 && InGame.currentGame == null; i++) {
            GameDriver.key(-5); // 'new game' once the title menu takes keys, then the first difficulty
            Thread.sleep(300);
        }
        for (int i = 0; i < 450 && !(InGame.currentGame.gameStatus == 1 && InGame.currentGame.player != null); i++) {
            Thread.sleep(200); // loading takes long on a busy machine
        }
        game = InGame.currentGame;
        player = game.player;
        // RESOURCE_REQUESTS.md (helper 3): the top ground row must be tile 1 (solid, not blocked)
        for (int c = 0; c < game.mapTiles.length; c++) {
            if (game.mapTiles[c][1] == 0) game.mapTiles[c][1] = 1;
        }
        GameDriver.waitFor("opening dialog", new GameDriver.Condition() {
            public boolean holds() { return game.dialogActive; }
        });
        closeDialogs();
        // RESOURCE_REQUESTS.md (helper 1): the HUD bar must be 3 px taller than the skill icons
        Sprite bar = Sprite.frameSprites[164][0];
        bar.height = Math.max(bar.height, Sprite.frameSprites[92][0].height + 3);
    }

    static void closeDialogs() throws InterruptedException {
        for (int i = 0; i < 30 && (game.dialogActive || game.gameStatus != 1); i++) {
            GameDriver.key(-5);
            Thread.sleep(100);
        }
        assertFalse("dialog still open", game.dialogActive);
    }

    static Agent enemy() {
        for (ActionNode n = game.enemyTeamList.next; n != null; n = n.next) {
            if (n.payload instanceof Agent && ((Agent) n.payload).life > 0) return (Agent) n.payload;
        }
        return null;
    }

    @Test
    public void a_leftAndRightKeysWalkThePlayer() throws Exception {
        int x = player.posX;
        GameDriver.hold(-4, 600);
        assertTrue("walked right", player.posX > x + (10 << 10));
        assertEquals(1, player.facingDir);
        x = player.posX;
        GameDriver.hold(-3, 300);
        assertTrue("walked left", player.posX < x);
        assertEquals(0, player.facingDir);
    }

    @Test
    public void b_enemiesChaseAndHitThePlayerWithTheirTableActions() throws Exception {
        for (int i = 0; i < 40 && enemy() == null; i++) {
            GameDriver.hold(-4, 300); // the wave line at x 360 spawns kind 5 enemies
            closeDialogs();
        }
        final Agent e = enemy();
        assertNotNull("wave spawned", e);
        assertEquals(5, e.spawnType);
        final int life = player.life;
        final boolean[] walked = new boolean[1], attacked = new boolean[1];
        final int ex = e.posX;
        GameDriver.waitFor("enemy hit the player", new GameDriver.Condition() {
            public boolean holds() {
                // Enemies.dat rows for types >= 5: action 1 walk (flag 1), 2 attack (flag 15)
                if (e.getAction() == 1 && e.posX != ex) walked[0] = true;
                if (e.getAction() == 2) attacked[0] = true;
                return player.life < life && attacked[0];
            }
        });
        assertTrue("walk action while moving", walked[0]);
        assertTrue("attack action", attacked[0]);
    }

    @Test
    public void bb_theFirstWaveGoneBringsItsNodesSecondWave() throws Exception {
        final ActionNode node = enemy().spawner; // level 47's wave line: two waves
        for (ActionNode n = game.enemyTeamList.next; n != null; n = n.next) {
            if (n.payload instanceof Agent && ((Agent) n.payload).spawner == node) {
                // kind 0 bodies stay where they fell, so this takes them off as other kinds' are
                ((Agent) n.payload).damage(-100000, true, player);
                ((Agent) n.payload).markForRemoval();
            }
        }
        GameDriver.waitFor("the node's second wave", new GameDriver.Condition() {
            public boolean holds() { return enemy() != null && enemy().spawner == node; }
        });
    }

    @Test
    public void c_fireAttacksAndHurtsAnEnemy() throws Exception {
        final Agent e = enemy();
        assertNotNull(e);
        final int life = e.life;
        player.life = player.maxLife;
        boolean swung = false;
        for (int i = 0; i < 30 && e.life == life; i++) {
            GameDriver.hold(e.posX < player.posX ? -3 : -4, 60);
            GameCanvas.instance.keyPressed(-5);
            for (int k = 0; k < 30; k++) {
                swung |= player.getAction() == 4 || player.getAction() == 12;
                Thread.sleep(10);
            }
            GameCanvas.instance.keyReleased(-5);
            Thread.sleep(100);
            player.life = player.maxLife;
        }
        assertTrue("attack action 4/12 played", swung);
        assertTrue("enemy lost life", e.life < life);
    }

    @Test
    public void d_starAndHashSkillsSpendMpAndCoolDown() throws Exception {
        Skill a = Agent.mainSkill, b = Agent.secondarySkill;
        player.mp = player.maxMp;
        int mp = player.mp;
        standing();
        GameDriver.key(42);
        assertEquals("'*' spends its mp", mp - a.energyCost, player.mp);
        assertEquals("skill A action", 20, player.getAction());
        assertFalse("cooling down", a.canUse());
        player.mp = player.maxMp;
        Thread.sleep(1500);
        standing();
        GameDriver.key(42);
        assertEquals("no second cast while cooling down", player.maxMp, player.mp);
        standing();
        GameDriver.key(35);
        assertEquals("'#' spends its mp", player.maxMp - b.energyCost, player.mp);
        player.mp = 0;
        b.lastUsedTime = -b.cooldownMs;
        Thread.sleep(1500);
        GameDriver.key(35);
        assertEquals("no cast without mp", 0, player.mp);
    }

    @Test
    public void e_statusAndItemPagesShowTheInventoryAnd7UsesTheQuickSlot() throws Exception {
        GameDriver.key(-6);
        waitMode(3); // status page
        GameScreen menu = GameCanvas.instance.scene;
        java.lang.reflect.Field info = GameScreen.class.getDeclaredField("infoLines");
        info.setAccessible(true);
        assertEquals(player.attackPowerHigh + "~" + player.attackPowerLow, ((String[]) info.get(menu))[3]);
        GameDriver.key(-4);
        waitMode(7);
        GameDriver.key(-4);
        waitMode(4); // item page: the potion bag
        GameDriver.key(-2); // into the potion grid
        final StatefulActor potion = (StatefulActor) Agent.potionBag.elementAt(0), potion2 = (StatefulActor) Agent.potionBag.elementAt(1);
        GameDriver.waitFor("the grid paints the bag's first potion under the cursor", new GameDriver.Condition() {
            public boolean holds() { return GameScreen.selectedSlot == 0 && Agent.currentItem == potion; }
        });
        GameDriver.key(55); // 7: the selected potion goes to the left quick slot
        assertEquals(potion.itemId, InGame.leftQuickItem);
        GameDriver.key(-4);
        GameDriver.waitFor("second potion under the cursor", new GameDriver.Condition() {
            public boolean holds() { return GameScreen.selectedSlot == 1 && Agent.currentItem == potion2; }
        });
        GameDriver.key(57); // 9: the right quick slot
        assertEquals(potion2.itemId, InGame.rightQuickItem);
        game.toggleMenuState(); // what the menu's resume row calls
        closeDialogs();
        int uses = potion.quantity, uses2 = potion2.quantity;
        player.life = 1;
        GameDriver.key(55);
        assertTrue("7: life potion used", player.life > 1);
        assertEquals(uses - 1, potion.quantity);
        player.mp = 0;
        GameDriver.key(57);
        assertTrue("9: mana potion used", player.mp > 0);
        assertEquals(uses2 - 1, potion2.quantity);
    }

    @Test
    public void f_anOwnerlessBombBurstsCountsDownAndItsFragmentsBurnOut() throws Exception {
        // a bomb as InGame's bonus 12 drops it, with no owner; one more is in flight, so this one does not end the level
        game.bonusFrames = 2;
        MovingObject.createBullet(null, game, (byte) 47, (player.posX >> 10) + 40, (player.posY >> 10) + 30, 0);
        GameDriver.waitFor("the bomb burst into fragments", new GameDriver.Condition() {
            public boolean holds() { return game.bonusFrames == 1; }
        });
        GameDriver.waitFor("the fragments burnt out", new GameDriver.Condition() {
            public boolean holds() { return find(game.bulletList, 3, 45) == null && find(game.bulletList, 3, 46) == null; }
        });
    }

    @Test
    public void g_aShotFiredFacingRightFliesRight() throws Exception {
        // type 21 is an animated shot; facing 1 is right, as Agent fires with its facingDir
        MovingObject.createBullet(player, game, (byte) 21, player.posX >> 10, (player.posY >> 10) + 20, 1);
        final MovingObject shot = find(game.bulletList, 3, 21);
        final int x = shot.posX;
        GameDriver.waitFor("the shot moves right", new GameDriver.Condition() {
            public boolean holds() { return shot.posX > x; }
        });
    }

    @Test
    public void h_aHomingShotFromHighUpRightSpeedsUpAndReachesThePlayer() throws Exception {
        // an enemy's homing weapon (type 9, state 9) flies at the player, faster each tick: here down and to the left
        Agent e = new Agent(game.spawners[4], null, (byte) 5, (byte) 0, player.posX + (340 << 10), player.posY + (340 << 10), game.enemyTeamList);
        e.teamSide = 1;
        MovingObject.createBullet(e, game, (byte) 9, e.posX >> 10, e.posY >> 10, 0);
        final MovingObject shot = find(game.enemyList, 3, 9);
        GameDriver.waitFor("the shot reached the player", new GameDriver.Condition() {
            public boolean holds() { return Math.abs(shot.posX - player.posX) < 24 << 10 && Math.abs(shot.posY - player.posY) < 48 << 10; }
        });
    }

    @Test
    public void i_eachBreakOfAnObjectThrowsDebris() throws Exception {
        // a script's kill command removes node 2's breakable and the node places a new one; each
        // break throws two pieces of debris (type 6), which share a cap of 10 with the effects
        for (int i = 0; i < 7; i++) {
            game.spawners[2].associatedObject.markForRemoval();
            GameDriver.waitFor("debris of break " + i, new GameDriver.Condition() {
                public boolean holds() { return find(game.effects, 6, -1) != null; }
            });
            GameDriver.waitFor("debris landed", new GameDriver.Condition() {
                public boolean holds() { return find(game.effects, 6, -1) == null; }
            });
        }
    }

    /** The first object of the type in the list, in the given action state (-1: any). */
    static MovingObject find(ActionNode list, int type, int state) {
        for (ActionNode n = list.next; n != null; n = n.next) {
            MovingObject o = (MovingObject) n.payload;
            if (o.objectType == type && (state == -1 || o.actionState == state)) return o;
        }
        return null;
    }

    static void standing() throws InterruptedException {
        GameDriver.waitFor("player standing", new GameDriver.Condition() {
            public boolean holds() { return player.idle && game.gameStatus == 1; }
        });
    }

    static void waitMode(final int mode) throws InterruptedException {
        GameDriver.waitFor("mode " + mode, new GameDriver.Condition() {
            public boolean holds() { return GameScreen.currentMode == mode; }
        });
    }

    @Test
    public void y_aTypeWithBehaviourRulesFollowsThem() throws Exception {
        // Enemies.dat rules for type 8: in reach attack (15); in sight with ammo sometimes throw
        // (20); in sight walk at the target for 1 s (19, patrol, which only a rule enters)
        player.life = player.maxLife;
        final Agent boss = new Agent(game.spawners[4], null, (byte) 8, (byte) 0, player.posX + (150 << 10), player.posY, game.enemyTeamList);
        boss.teamSide = 1; // as InGame.spawnFromNode does for hostile types
        final int x = boss.posX;
        final boolean[] seen = new boolean[3];
        GameDriver.waitFor("patrol toward the player, then attack", new GameDriver.Condition() {
            public boolean holds() {
                player.life = player.maxLife;
                if (boss.isActiveFlag(19) && boss.getAction() == 1 && boss.posX < x) seen[0] = true;
                if (boss.isActiveFlag(15) && boss.getAction() == 2) seen[1] = true;
                return seen[0] && seen[1];
            }
        });
    }

    @Test
    public void z_thePlayerDies() throws Exception {
        player.life = 1;
        for (int i = 0; i < 150 && game.gameStatus == 1 && player.life > 0; i++) {
            if (enemy() == null) GameDriver.hold(-4, 300); else Thread.sleep(300); // to the next wave
        }
        assertTrue("killed", player.life <= 0);
        GameDriver.waitFor("death screen", new GameDriver.Condition() {
            public boolean holds() { return game.gameStatus == 3; }
        });
    }
}
