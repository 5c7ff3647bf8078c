/*
 * Loads every shipped data file through the game's own code and checks the cross-references
 * between them: purchase items, text ids, sprite sort names against the animation and image lists,
 * item records, lookup tables, and then each level reachable from the first. Levels are visited
 * breadth-first: build() constructs one as the menu would, and its start and end rows and its warp
 * nodes add new ids to the list until none are left. actor() checks an actor kind's animation
 * against every action index that its data rows and the code use, and text() checks that a text id
 * exists and is non-empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The shipped resources through the game's own readers, in the game's order: the GameCanvas
 * constructor (/qy, binName, enemy_sort, LevelConn, Items, Enemies, lang, spr_s60), the loader thread
 * on the way to the title (s24lut_s60), then every level the new game reaches, built as the menu
 * builds one (GameScreen(1): openLevelStream, InGame with its TileMap, nodes and actors).
 */
@RunWith(emu.EmuRunner.class)
public class ResourcesTest {

    /** Text ids the code passes to ActionNode.getText (speakers and boss names: per level). */
    static final int[] TEXT_IDS = { 1, 5, 6, 14, 38, 39, 40, 41, 42, 43, 44, 46, 48, 49, 50, 51, 52, 62, 63, 66, 68, 69,
            71, 72, 75, 76, 77, 78, 79, 80, 81, 86, 88 };

    /**
     * Tries each class from the owner's class upward; NoSuchFieldException moves on to the
     * superclass and is rethrown only at the top class. A Class owner reads a static field.
     */
    static Object get(Object owner, String name) throws Exception {
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /**
     * The intro's state: -1 is the sound prompt and 0 the step after it, as the waits below use
     * it.
     */
    static int introState() {
        try {
            return ((Integer) get(get(GameCanvas.instance, "menuScreen"), "state")).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void text(String what, int id) throws Exception {
        String[] texts = (String[]) get(ActionNode.class, "texts");
        // An id passes only if it indexes texts and the entry is non-empty; an out-of-range id
        // fails the assertion instead of throwing.
        assertTrue(what + ": text " + id, id >= 0 && id < texts.length && texts[id].length() > 0);
    }

    @Test
    public void everyShippedFileLoadsThroughTheGamesReaders() throws Exception {
        GameDriver.start();   // a loader that throws leaves no canvas: this times out
        final GameCanvas canvas = GameCanvas.instance;

        // /qy: the purchase items exist, cost something, and nothing hides them or blanks the game
        assertFalse(ShopItem.flagE);
        assertFalse(ShopItem.flagG);
        assertTrue("about text", ShopItem.sendStatus.length() > 0);
        assertTrue("price per message", ((Integer) get(ShopItem.class, "multiplier")).intValue() > 0);
        // The unlock and the three shop purchases: each must be unpaid on a fresh start and need
        // at least one message.
        ShopItem[] items = { canvas.mainPanel, canvas.buttons[0], canvas.buttons[1], canvas.buttons[2] };
        for (int i = 0; i < items.length; i++) {
            assertFalse("purchase " + i + " unpaid at first", items[i].paid);
            assertTrue("purchase " + i + " needs a message", ((Byte) get(items[i], "quantity")).byteValue() > 0);
        }

        for (int i = 0; i < TEXT_IDS.length; i++) text("code", TEXT_IDS[i]);

        // binName / enemy_sort: each sort name is an animation or an image, and each of those loads
        String[] bins = (String[]) get(Sprite.class, "binNames");
        String[] images = (String[]) get(Sprite.class, "spriteNames");
        String[][] sorts = { Sprite.aniSortNames, Sprite.objectResources, Sprite.extraSortNames };
        assertTrue("two skills and the cutscene", Sprite.extraSortNames.length > 2);
        // Every sort name in the three lists must match, ignoring case, a name in binNames or in
        // spriteNames.
        for (int s = 0; s < sorts.length; s++)
            for (int i = 0; i < sorts[s].length; i++)
                assertTrue("sort name " + sorts[s][i], FrameBuffer.indexOfIgnoreCase(sorts[s][i], bins) >= 0
                        || FrameBuffer.indexOfIgnoreCase(sorts[s][i], images) >= 0);
        for (int i = 0; i < bins.length; i++) assertNotNull("animation " + bins[i], Sprite.getAnimation(bins[i]));
        // A non-null image on the first sprite shows the file decoded, not just that its name is
        // listed.
        for (int i = 0; i < images.length; i++) assertNotNull("image " + images[i], Sprite.getSprites(images[i])[0].image);

        // Items.dat: the ids the code creates (0..35; 24 and 28 are the starting potions)
        for (int id = 0; id <= 35; id++) assertNotNull("item " + id, MovingObject.shopItems[id]);
        assertEquals(7, MovingObject.shopItems[24].category);
        assertEquals(7, MovingObject.shopItems[28].category);

        // to the title: the loader thread reads s24lut_s60; every spr_s60 record loads
        GameDriver.waitFor("sound screen", new GameDriver.Condition() {
            public boolean holds() { return introState() == -1; }
        });
        // Five -6 presses at most to leave the sound prompt and five -7 to end the intro keep both
        // loops finite; the title wait reports a failure.
        for (int i = 0; i < 5 && introState() != 0; i++) GameDriver.key(-6);
        for (int i = 0; i < 5 && canvas.initialized; i++) GameDriver.key(-7);
        GameDriver.waitFor("title", new GameDriver.Condition() {
            public boolean holds() { return canvas.scene != null && canvas.scene.state == 2; }
        });
        // One sine per degree from 0 to 90 inclusive gives 91 entries.
        assertEquals("sines 0..90", 91, MovingObject.sinTable.length);
        for (int i = 0; i < MovingObject.frameTable.length; i++) assertNotNull("sequence " + i, MovingObject.frameTable[i][0]);
        for (int i = 0; i < Sprite.frameSprites.length; i++) {
            // Each record is loaded explicitly before its first sprite's image is checked.
            Sprite.loadFrames(i);
            assertNotNull("spr_s60 record " + i, Sprite.frameSprites[i][0].image);
        }

        // every level reachable from the new game (LevelConn exits, warp nodes) is built
        InGame.initGameState();
        List<Integer> levels = new ArrayList<Integer>();
        levels.add(Integer.valueOf(InGame.firstLevelId));
        for (int k = 0; k < levels.size(); k++) {
            int level = levels.get(k).intValue();
            InGame g = build(level);
            List<Integer> next = new ArrayList<Integer>();
            // The start and end rows from LevelConn are candidate neighbours; negative values are
            // skipped below.
            next.add(Integer.valueOf(GameScreen.getLevelStartRow(level)));
            next.add(Integer.valueOf(GameScreen.getLevelEndRow(level)));
            for (int i = 0; i < g.spawners.length; i++) {
                ActionNode n = g.spawners[i];
                // In nodes whose high nibble is 0, subtype 2 with counter not -1 is a warp whose
                // counter minus one is the target level id, matching the +1 in the level file
                // names; subtype 1 with looping set names an actor kind in param that must also
                // load.
                if (n.actionType >> 4 == 0 && n.subType == 2 && n.counter != -1) next.add(Integer.valueOf(n.counter - 1));
                if (n.actionType >> 4 == 0 && n.subType == 1 && n.looping) actor(n.param, 0);
            }
            for (int i = 0; i < next.size(); i++)
                if (next.get(i).intValue() >= 0 && !levels.contains(next.get(i))) levels.add(next.get(i));
        }
        // Only the first level in the list would mean no exit was found at all.
        assertTrue("the new game leads on", levels.size() > 1);
        actor(29, 0, 17, 11);   // the merchant InGame brings in plays arrive 17 / leave 11
    }

    static InGame build(int level) throws Exception {
        String at = "level " + level + ": ";
        boolean row = false;
        // itemTable's first column holds level numbers offset by one, so level id n needs a row
        // holding n + 1.
        for (int i = 0; i < MovingObject.itemTable.length; i++) row |= MovingObject.itemTable[i][0] == level + 1;
        assertTrue(at + "LevelConn row", row);
        // "".getClass() only supplies a Class to call getResourceAsStream on with an absolute
        // path.
        assertNotNull(at + ".env", "".getClass().getResourceAsStream("/levels/level" + (level + 1) + ".env"));
        // Remembered so the wait can tell the new InGame from a scene that was already there.
        final GameScreen before = GameCanvas.instance.scene;
        // launchMode 1, the level id and prepareNewGame set up what GameScreen(1) reads as it
        // builds; the scene is swapped in directly instead of through the menu.
        GameScreen.launchMode = 1;
        GameScreen.selectedLevel = (byte) level;
        MovingObject.prepareNewGame();
        GameCanvas.instance.scene = new GameScreen((byte) 1);
        GameDriver.waitFor(at + "built", new GameDriver.Condition() {
            public boolean holds() { return GameCanvas.instance.scene instanceof InGame && GameCanvas.instance.scene != before; }
        });
        final InGame g = (InGame) GameCanvas.instance.scene;
        // A non-null storyLines shows the level stream was read to its end.
        assertNotNull(at + "read to the end", g.storyLines);
        GameDriver.waitFor(at + "player spawned on the first tick", new GameDriver.Condition() {
            public boolean holds() { return g.player != null; }
        });
        // Actor kind 0 is checked at size 0 once the player exists.
        actor(0, 0);
        Sprite[][] tiles = (Sprite[][]) get(g.levelMap, "tileSprites");
        for (int c = 0; c < g.mapTiles.length; c++)
            for (int r = 0; r < g.mapTiles[c].length; r++) {
                int t = g.mapTiles[c][r];
                // Negative tile values pass; every other value must index both solidTiles and the
                // first row of tile sprites.
                assertTrue(at + "tile " + t, t < 0 || t < g.solidTiles.length && t < tiles[0].length);
            }
        ActionNode[] types = (ActionNode[]) get(g, "enemyTypes");
        for (int i = 0; types != null && i < types.length; i++) {
            int kind = types[i].param;
            actor(kind, types[i].size);
            // Kinds from 5 up index the enemy tables at kind - 5; an enemyFlags value with bit 1
            // set, the boss case, also needs the environment's frameSet for its bar.
            if (kind >= 5 && (MovingObject.enemyFlags[kind - 5][types[i].size] & 1) != 0)
                assertNotNull(at + "boss bar sprites of the environment", Sprite.frameSet);
        }
        for (int i = 0; i < g.storyLines.length; i++) {
            // Split on '$', each part after the first starts with a speaker marker; parts starting
            // with 'N' are skipped, and the rest start with a one- or two-digit number whose text
            // id is 89 plus it: "12a" gives 101 and "3a" gives 92.
            String[] parts = g.storyLines[i].split("\\$");
            for (int p = 1; p < parts.length; p++)
                if (parts[p].charAt(0) != 'N')
                    text(at + "speaker", 89 + Integer.parseInt(parts[p].substring(0, Character.isDigit(parts[p].charAt(1)) ? 2 : 1)));
        }
        return g;
    }

    /** An actor kind: an animation with every action its Enemies.dat rows and the code play; a box set. */
    static void actor(int kind, int size, int... played) throws Exception {
        // The animation named by the kind's sort name.
        MapLayerData a = Sprite.getAnimation(Sprite.aniSortNames[kind]);
        assertNotNull("animation of actor " + kind, a);
        byte[][] rows = ((byte[][][]) get(MovingObject.class, "actionTargets"))[kind];
        assertTrue("action rows of actor " + kind, rows.length > 0);
        // Indexes past rows.length fall through to the played values, so one loop checks both the
        // actions in the data rows and those only the code plays; each must be below
        // stepCounts.length.
        for (int i = 0; i < rows.length + played.length; i++) {
            int action = i < rows.length ? rows[i][0] : played[i - rows.length];
            assertTrue("actor " + kind + " action " + action, action < a.stepCounts.length);
        }
        for (int act = 0; act < a.actionSequences.length; act++)
            for (int s = 0; s < a.actionSequences[act].length; s += 2)
                assertTrue("actor " + kind + " action " + act + " frame", a.actionSequences[act][s] < a.frameParts.length);
        if (kind >= 5) {
            // Enemy kinds need positive life at this size; the bosses among them also need their
            // name text at 89 plus the third enemyData value.
            assertTrue("life of actor " + kind, MovingObject.enemyStats[kind - 5][size][0] > 0);
            if ((MovingObject.enemyFlags[kind - 5][size] & 1) != 0) text("boss name", 89 + MovingObject.enemyData[kind - 5][size][2]);
        }
    }
}
