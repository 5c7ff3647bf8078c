import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Branches that handle objectType 1, 5 or 12 cast this or the other object to Agent, so objects of
 * those types must be Agent instances; the other types handled here are created as plain
 * MovingObject instances by the constructors and static spawners below. Most static fields are
 * shared world state, overwritten when setGame or one of the loaders runs, so they describe the
 * current level rather than any single object.
 */
public class MovingObject {

    public byte targetIndex = -1;

    public boolean wasHit;
    /**
     * Set on an owner, and in one case on the player, when certain bullets finish or strike; this
     * class writes the flag but never reads it.
     */
    boolean pendingRemove = false;

    /**
     * Drawn only behind the player, offset against its velocity by velX >> 8 and velX >> 9 pixels
     * so the two trail at different distances; either may be null.
     */
    public MovingObject followA, followB;
    public boolean isBoss;

    public int maxMp = 300;  // マナ上限
    public int mp = 300;     // マナ値

    /**
     * Per-letter horizontal offsets in pixels for floating text; sized from the full text before
     * any prefix is cut, so it is never shorter than floatText.
     */
    private int[] letterOffsets;
    private boolean bobUp;

    /**
     * Experience shared by the whole level rather than kept per object: onLifeChanged adds to it
     * and subtracts the player's rankExp at each level-up.
     */
    public static long totalExp = 0L;
    /**
     * Shared by scaleStat and updateAttribute; at level 1 both return the base values unchanged.
     */
    public static byte playerLevel = (byte) 1;
    public static byte maxLevel = (byte) 50;
    /**
     * Per object: for a monster or boss it is the reward granted when the player kills it, for the
     * player it is the experience needed for the next level. The initial 90 equals what
     * updateAttribute gives at level 1 after resetStatParams: (1000 * 1 + 8000) / 100 = 90.
     */
    public int rankExp = 90;

    /**
     * Holds the spiritPower value at the moment it first reached 100, so the upgrade hint is shown
     * only while this is still 0.
     */
    public static int bonusTriggered = 0;
    /**
     * Raised when spirit bullets (actionState 10) reach an agent; collisionFeedback adds 1, 30 or
     * double those.
     */
    public static int spiritPower = 0;
    public static int scoreCap = 100000;
    /**
     * Receives the amount held by player-collected drops whose spawnType is not 0.
     */
    public static int bossKills = 0;
    public static int stageIndex = 0;

    /**
     * Last player position on firm ground, not on a moving platform, with lastFacing the direction
     * held there; move keeps them current and sets lastFacing from the drift while airborne above
     * it.
     */
    public int lastGroundX = 0
                         , lastGroundY = 0;
    public byte lastFacing = 0;

    public boolean isAnimated;
    /**
     * When non-null, frames, boxes and images come from this data; otherwise
     * Sprite.findAnimation(spriteIdTable) is used wherever animation data is needed.
     */
    public MapLayerData spriteSet;
    public boolean isSprite = false;
    public boolean isFlying;
    public boolean isStunned;
    public boolean isLocked;
    public boolean isFrozen;

    public int defense = 0;       // 防御
    public int criticalRate = 20; // クリティカル

    /**
     * Levelling parameters for scaleStat, all zero until resetStatParams fills them: the base
     * values are the level 1 stats, growth adds a linear term in percent per level and curve a
     * quadratic term.
     */
    private static short lifeCurve = 0;
    private static short mpCurve = 0;
    private static short defenseCurve = 0;
    private static short critCurve = 0;
    private static short attackLowCurve = 0;
    private static short attackHighCurve = 0;
    private static short baseExp = 0;
    private static short lifeGrowth = 0;
    private static short mpGrowth = 0;
    private static short defenseGrowth = 0;
    private static short critGrowth = 0;
    private static short attackLowGrowth = 0;
    private static short attackHighGrowth = 0;
    private static short expGrowth = 0;
    private static byte baseLife = 0;
    private static byte baseMp = 0;
    private static byte baseDefense = 0;
    private static short baseCrit = 20;
    private static byte baseAttackLow = 0;
    private static byte baseAttackHigh = 0;

    public static short moveSpeed = (short) 5;

    /**
     * knockback is the fixed-point push (3000, about 2.9 pixels) a melee hit gives kinds 39 and 0
     * on each axis; homingSpeed scales homing bullets and grows by 10 per tick for actionState 9
     * and 10.
     */
    private int knockback = 3000, homingSpeed = 30;

    public byte spriteMode;
    public boolean isCharging;

    /**
     * canDamage true removes a bullet when it touches ground; piercing keeps it alive after a hit
     * and lowers the team score from 2 to 1; hitRecorded makes the player's hit statistic count
     * once per bullet.
     */
    public boolean canDamage = true
                    , piercing
                    , hitRecorded;

    /**
     * For bullets, the type given to createBullet, remapped for some types (9 to 13 become 9 or
     * 10, the eight-argument overload uses 21); tick, collisionFeedback and onDelete switch on it.
     */
    public byte actionState = 0;

    /**
     * Index of the firing player's slot into the seven-entry shot and hit counters; -1 for shots
     * fired by anyone else, so those are not counted.
     */
    private byte shooterSlot = -1;

    /**
     * Bullets deal attackPower; melee hits use attackPowerLow and attackPowerHigh; attackRange is
     * the damage a boss contact deals and the default power a createBullet shot takes from its
     * owner.
     */
    public int attackPower
              , attackPowerLow
              , attackPowerHigh
              , attackRange;

    /**
     * Launch velocity kept apart from velX/velY, because moveWithCollision overwrites those with
     * the distance actually travelled on each move.
     */
    public int velocityX
              , velocityY;
    /**
     * Creation time of a bullet in milliseconds; spirit bullets (actionState 10) stay inert until
     * hitCooldown, 500 ms, has passed. For actionState 47 it is reused as the last trail timestamp
     * against the world clock.
     */
    private long lastHitTime;
    private long hitCooldown = 500L;
    /**
     * The agent or object that fired this bullet; world-spawned shots have none and then join team
     * 0.
     */
    public MovingObject ownerObject;
    /**
     * Fixed-point tile metrics; the 1 << 14 defaults (16 pixels) are replaced by setGame from the
     * loaded map.
     */
    public static int slopeBase = 1 << 14;
    public static int tileWidth = 1 << 14;
    public static int tileHeight = 1 << 14;
    public static byte tileShift = 0x08;

    /**
     * Per-slot statistics with seven entries each, indexed by shooterSlot, so a player's slotIndex
     * must be below 7.
     */
    private static int[] shotCounts = new int[7];
    private static int[] hitCounts = new int[7];
    private static int[] missCounts = new int[7];
    private static int[] lossCounts = new int[7];

    /**
     * World extents in fixed point, set by setGame; worldLimit is the right edge used by collision
     * clipping and by bullet culling in tick.
     */
    public static int cameraX
                    , cameraY
                    , worldWidth
                    , worldHeight
                    , worldLimit;

    /**
     * Map height in fixed point; tile lookups during movement only happen below it, and falling
     * objects spawn at one and a half times it.
     */
    private static int groundLimit;

    /**
     * The slopeBase the slope table was last built for, so setGame rebuilds the table only when
     * that value changes.
     */
    private static int cachedScale;
    private static int spawnGate;
    /**
     * Live effect and debris count: spawnEffect and spawnDebris refuse new unforced ones at 10,
     * onDelete of types 4 and 6 gives a place back, and setGame resets it to 0.
     */
    private static int effectCount;

    /**
     * Tile tables copied from the map by setGame: tileIds[col][row] holds a tile id or -1 for
     * empty, and the per-id arrays give slope shape, one-way and solid flags.
     */
    private static byte[] tileSlopes;
    private static short[][] tileIds;

    public static byte[][][] frameTable;
    private static boolean[] tileOneWay;
    private static boolean[] tileBlocked;
    /**
     * Per column, the row whose tiles always act as ground following their slope shape, whatever
     * their one-way or solid flags say.
     */
    public static byte[] rowOffsets;

    /**
     * Seven slope shapes by 16 pixel columns, each entry the fixed-point surface height within the
     * tile; built in setGame.
     */
    private static int[][] slopeTable;
    /**
     * Sine values for 0 to 90 degrees read by sin and cos, which index up to 90, so it needs 91
     * entries; draw multiplies them by a radius and shifts right by 10.
     */
    public static int[] sinTable;
    /**
     * The single marker shown at a landed mount; replaced when another mount lands and removed
     * when the mount is taken.
     */
    public static MovingObject activeEffect;
    /**
     * Shared world set by setGame; nearly every method reads it, so it must be set before objects
     * are built or updated.
     */
    public static InGame gameWorld;

    static Random random = new Random();

    /**
     * isGrounded actually means gravity applies: move subtracts gravity from the vertical step
     * only while it is true. prevGrounded saves it while an object is launched into the air.
     */
    public boolean isGrounded = true, prevGrounded = true;

    /**
     * When a frame group ends, true restarts it at frame 0 and false holds the last frame;
     * updateAnimation sets it false while airborne.
     */
    private boolean keepFrame = true;
    /**
     * Only active objects run hit tests in moveWithCollision, and inactive ones are skipped as
     * targets.
     */
    public boolean isActive = true;
    /**
     * Set for objects that skip tile collision and, when drawn as sprites, show spriteIndex
     * instead of an animated frame.
     */
    public boolean isFixedFrame;
    public boolean onGround;
    /**
     * True while standing on a moving platform; then lastGroundX/Y are not updated and being
     * carried does not turn the object.
     */
    private boolean onPlatform;
    public boolean isMoving;
    /**
     * When set, move advances the simple frame-group animation through updateAnimation on every
     * step.
     */
    public boolean isTransient;
    public boolean wasAirborne;
    /**
     * Hit flash: set by damage and cleared by updateAnimation after strobeLength ms; monsters
     * below kind 39 show a health bar while it is on.
     */
    public boolean isStrobing;

    /**
     * Set by moveWithCollision on reaching a side limit or a solid tile and only ever set to true
     * in this class; tick removes a bullet once either is set.
     */
    private boolean hitBoundary;
    private boolean hitSolid;

    public boolean kicksDust;
    /**
     * When set, move looks up the platform under the object after landing or whenever none is
     * known.
     */
    public boolean needsTarget;
    private boolean targetDirty = true;
    public boolean stuck;
    /**
     * Selects behaviour. Values with their own branches here include 1, 5 and 12 for agents (cast
     * to Agent, 12 clearing bossHp when deleted), 2 particles, 3 bullets, 4 effects, 6 debris, 7
     * objects spawned from an ActionNode, 8 drops, 9 falling objects, 11 mounts and 13 to 20 for
     * numbers, text, icons and messages.
     */
    public byte objectType = 0;
    /**
     * Kind given to spawnEffect or spawnFallingObject; tick and onDelete branch on it.
     */
    private byte spawnKind;
    /**
     * 0 faces left and 1 right: left-facing objects use the left box tables, and bullets fired
     * left have velocityX negated.
     */
    public byte facingDir = 1;
    /**
     * Last facing seen by move, so the hit and attack boxes are swapped only when facing actually
     * changes.
     */
    private byte prevFacing = facingDir;
    /**
     * frameIndex indexes currentFrames; spriteIndex picks a still frame for sprite objects;
     * teamSide 0 or 1 decides which list an object collides with; lastHitFacing decides which way
     * a dead agent is flung.
     */
    public byte frameIndex,
                spriteIndex, teamSide = 0
                , lastHitFacing;

    /**
     * Kind given at creation: it selects the resource name, the rows of actionTargets and
     * actionConditions, and several per-kind branches.
     */
    public byte spawnType;
    /**
     * For drops, the amount held, read as an unsigned byte on pickup; for type 7 objects of
     * spawnType 3 it is added to the draw height.
     */
    private short dropValue;
    private byte stateIndex = 1;

    // positions and sizes are fixed point (<< 10)
    public int posX, posY;
    /**
     * Position before the current move; sweeps and swept bounds span from here to posX/posY. setup
     * sets both equal, so a new object starts with a zero-length path.
     */
    private int prevX, prevY;
    /**
     * velX/velY hold the last actual displacement; boundLeft to boundBottom form the collision box
     * that updateBounds fills and intersects compares, so both objects need fresh bounds before a
     * test.
     */
    public int velX, velY
            , width, height
            , halfWid
            , boundLeft, boundTop, boundRight, boundBottom;
    /**
     * Particle colour channels with 8 fractional bits, stepped by the deltas on each tick.
     */
    private int colorR, colorG, colorB
              , deltaR, deltaG, deltaB;

    /**
     * Effects use life as a countdown that lifeDecay lowers each tick; a life of -1 makes damage
     * ignore the object entirely.
     */
    public int maxLife = 255;
    public int life = 255;
    private int lifeDecay = -5;

    /**
     * Two shared slots cleared to -1 by updateAttribute; while either holds 0, spirit gains double
     * and agents take 70 percent of damage.
     */
    public static int[] comboSlots = new int[]{-1, -1};

    /**
     * hitOffsetY shifts the drawn sprite; gravity is subtracted from the vertical step each move
     * while isGrounded, down to -15360 (15 pixels).
     */
    public int hitOffsetY, gravity = 1500;
    /**
     * Shortest travel before contact found so far by sweepCollision, reset to the full speed
     * before each scan.
     */
    private int lastDistX
              , lastDistY;

    /**
     * nowTime is the team clock copied in tick and drives the animation and hit timers.
     * frameDuration is the ms per frame for simple animations, but type 13 score numbers keep
     * their score in it.
     */
    public long nowTime, strobeStart, strobeLength = 0x258L
              , frameTime, frameDuration = 70L
              , lastHitStamp;
    /**
     * While activeFlags[13] is set, the agent changes to state 14 once this many ms have passed
     * since lastHitStamp.
     */
    public short hitInterval;

    /**
     * Melee hits less than comboWindow ms apart raise comboCount; type 15 counters reuse
     * comboCount for the number they show.
     */
    public int comboCount = 0
              , comboWindow = 1000;

    public long lastComboTime;

    public int comboWindowLast = comboWindow;

    /**
     * launchTime and isLaunched track a target thrown up by hit effect code 2 until code 3 knocks
     * it down.
     */
    public long launchTime;
    public boolean isLaunched = false;
    public int chargeTime = 500;
    public long fadeCounter;
    public boolean isFlashing = false;
    /**
     * Number drawn by types 16, 17 and 19; 0 on a type 16 shows the arrow hint sprite instead.
     */
    private int damageShown = 0;
    /**
     * Wrapped lines of a type 20 message, taken out of the world's message log when it expires.
     */
    private String[] dialogLines;

    private String floatText;
    public long timeStamp;
    /**
     * currentFrames is the frame group in play; animFrames holds the groups from frameTable with
     * left and right variants: 0/1 moving, 2/3 idle, 4/5 landing, 6/8 rising, 7/9 falling and
     * 10/11 strobing, the first of each pair facing left.
     */
    public byte[] currentFrames;
    public byte[][] animFrames;
    /**
     * Still images for sprite objects, indexed by frame or spriteIndex.
     */
    public Sprite[] spriteFrames;
    /**
     * objectNode is the list this object joined and is unlinked from in onDelete; targetNode is
     * the platform found under it; parentNode is the spawning node, which onDelete re-runs for
     * types 7 and 8.
     */
    public ActionNode objectNode, targetNode, parentNode;

    /**
     * Four shorts per entry, read first by loadBehaviours.
     */
    public static short[] spawnOffsets;
    private static byte[] behaviorFlags = new byte[9];

    /**
     * Score earned during a stage goes to pendingScore and is moved into totalScore by
     * commitScore.
     */
    public static long totalScore;
    private static long totalTime;
    public static long pendingScore;
    public static int spawnCounter;
    public static int maxSpawn = 2048;

    public static byte[] animTable = new byte[]{3, 4, 0, 0, 2, 5, 0, 6, 6, 6};
    /**
     * Flat table of rows of unitSize bytes from loadBehaviours; entry (row, col) sits at row *
     * unitSize + col.
     */
    public static byte unitSize = 0;
    public static byte[] tableData;
    private static long savedTime = 0L;
    public int delayLimit = 60000;

    /**
     * Moving platforms (decor kind 4); other objects standing on one are carried by its velocity.
     */
    private boolean isPlatform = false;
    /**
     * Records whether the last updateBounds was asked for hit boxes; animated agent melee deals
     * damage only when it was.
     */
    private boolean usedHitBoxes;

    long worldWidthPx = 0L, worldHeightPx = 0L;

    /**
     * Moving decor of spawnType 4 only moves while this is true; tick sets it back to true when a
     * bullet whose owner has worldWidthPx above 0 finishes.
     */
    public static boolean isCheatFree = true;

    /**
     * The last type 2 bullet created; tick clears it when that bullet's animation ends.
     */
    public static MovingObject screenDamageHitter = null;

    boolean hasWeapon = false;

    /**
     * Alternates 0 and 1 so consecutive shots use both sounds of a pair.
     */
    public static int fireChannel = 0;
    /**
     * killSound indexes soundPairs for the kill sound, negative for none; bulletSeq is a frame id,
     * and a bullet hitting while showing that frame flashes the screen.
     */
    public int killSound = 5
             , bulletSeq = -1;

    /**
     * Effect codes 1 to 3 applied by applyHitEffects are ORed in here.
     */
    private byte flagBits = 0;
    /**
     * Per spawnType rows of the action table from loadBehaviours: conditions are flag ids
     * (negative means the flag must be off), targets hold four values with the action id first,
     * and effects list effect codes for that row.
     */
    private static byte[][][] actionConditions;
    private static byte[][][] actionTargets;
    public static byte[][][] actionEffects;
    /**
     * Effect codes per action row, indexed like actionTargets[spawnType]; a null row has none.
     */
    public byte[][] effectRows;
    public static int flagCount = 22;

    /**
     * Indexed by the behaviour flag ids read from data, so every id used must be below
     * flagCount.
     */
    public boolean[] triggeredFlags = new boolean[flagCount];
    /**
     * Flags the combat code tests: 15 lets an agent's attack deal damage, a target with 17 or 18
     * takes no agent melee, 11 removes dying non-players and skips them as attack targets, 12
     * makes an object's attacks pass over animated targets, 13 times the return to state 14.
     */
    public boolean[] activeFlags = new boolean[flagCount];

    /**
     * Per behaviour, rule conditions with five timers each; loadBehaviours lifts negative timers
     * by 256.
     */
    public static byte[][][] behaviorConditions;
    public static short[][][] behaviorTimers;
    public static byte[] unusedNode;

    /**
     * Per enemy kind and five variants: five bytes, seven shorts and an int of flags, in the order
     * loadBehaviours reads them.
     */
    public static byte[][][] enemyData;
    public static int[][] enemyFlags;
    public static short[][][] enemyStats;

    /**
     * Item rows of seven bytes with names, two prices per item at 2k and 2k + 1, and levels, all
     * from loadItemTable.
     */
    public static byte[][] itemTable;

    public static String[] itemNames;
    public static short[] itemPrices;
    public static byte[] itemLevels;
    public static String[] itemDescriptions;
    /**
     * Shop items from loadItems; drop pickups read names from it by item id.
     */
    public static ActorData[] shopItems;
    /**
     * Sound pair index for the firing sound; -1 leaves the shot silent.
     */
    private int bulletKind = -1;

    /**
     * Per-frame boxes for the current facing, four pixel values each (x0, y0, x1, y1) relative to
     * the object's horizontal centre, with y pointing down in sprite space.
     */
    private byte[][] frameHitBoxes, frameAttackBoxes;

    /**
     * Image id table used to find animation data when spriteSet is null.
     */
    public byte[] spriteIdTable;

    // [0] frame, [1] action, [2] step, [3] tick counter
    public int[] actionFrames = new int[4];

    /**
     * lastFrameAction is the step a looping action returns to, -1 meaning step 0; setAction leaves
     * it at -1. nextAction, when not -1, is drawn instead of the current frame.
     */
    private int lastFrameAction = actionFrames[0], nextAction = -1;
    /**
     * animFinished is advanceFrame's last result; loopAnim says whether the action restarts or
     * holds its last step.
     */
    public boolean animFinished
                , loopAnim = true;

    /**
     * Action ids per role, -1 meaning the object has none; setSpriteTable fills some of them.
     */
    public byte idleAction = -1
    , walkAction = -1;
    private byte shiftAction = -1;
    public byte runAction = -1
    , attackAction = -1
    , heavyAttackAction = -1
    , deathAction = -1
    , jumpAction = -1
    , fallAction = -1;
    /**
     * Action id compared by boss contact: a target already in the boss's lastSlot action is not
     * hit again, and a rider hit on a mount switches to its own lastSlot.
     */
    private byte lastSlot = -1;
    /**
     * blockAction, when not -1, makes setAction ignore every other action.
     */
    public byte skillAction = -1
    , specialAction = -1
    , unusedSlot = -1
    , defendAction = -1
    , guardAction = -1
    , summonAction = -1
    , rollAction = -1
    , blockAction = -1;

    /**
     * Returns base + (level - 1) * growth / 100 + curve * (level + 2) * (level - 1) / 200 with
     * integer division, so growth is percent per level and curve adds a quadratic part. With
     * resetStatParams' life values (40, 100, 40) level 5 gives 40 + 4 + 1120 / 200 = 49; level 1
     * returns base directly.
     */
    private static int scaleStat(byte base, short growth, short curve) {
        if (playerLevel == 1) {
            return base;
        }
        return base + (playerLevel - 1) * growth / 100 + curve * (playerLevel + 2) * (playerLevel - 1) / 200;
    }

    /**
     * Recomputes the player's stats for playerLevel from the static parameters; only the maxima
     * change here, so life and mp keep their current values.
     */
    public final void updateAttribute() {
        System.out.println("\u66f4\u65b0\u4eba\u7269\u5c5e\u6027MovingObject>>updateAttribute");
        maxLife = scaleStat(baseLife, lifeGrowth, lifeCurve);
        maxMp = scaleStat(baseMp, mpGrowth, mpCurve);
        defense = scaleStat(baseDefense, defenseGrowth, defenseCurve);
        attackPowerLow = scaleStat(baseAttackLow, attackLowGrowth, attackLowCurve);
        attackPowerHigh = scaleStat(baseAttackHigh, attackHighGrowth, attackHighCurve);
        // baseCrit is a short, unlike the byte bases scaleStat takes, so the same formula is
        // written out here.
        short base = baseCrit;
        short growth = critGrowth;
        short curve = critCurve;
        criticalRate = playerLevel == 1 ? base
                : base + (playerLevel - 1) * growth / 100 + curve * (playerLevel + 2) * (playerLevel - 1) / 200;
        // Experience needed for the next level: (expGrowth * level^2 + baseExp) / 100, e.g. (1000
        // * 4 + 8000) / 100 = 120 at level 2.
        rankExp = (expGrowth * (playerLevel * playerLevel) + baseExp) / 100;
        System.out.println(new StringBuffer().append("maxLife:").append(maxLife).append("////MAX_MP:").append(maxMp)
                .append("\ndef:").append(defense).append("///att_power_low:").append(attackPowerLow)
                .append("//att_power_high:").append(attackPowerHigh)
                .append("\nCriticalHitRate:").append(criticalRate).append("///rankEXP:").append(rankExp).toString());
        // Clears both combo slots, ending any spirit doubling or damage reduction.
        comboSlots[0] = -1;
        comboSlots[1] = -1;
    }

    /**
     * frameTable[animation] must hold at least one group; frame 0 of group 0 becomes current.
     */
    public final void setAnimation(byte animation) {
        animFrames = frameTable[animation];
        frameIndex = 0;
        currentFrames = animFrames[0];
    }

    /**
     * Clamps the result to 0..maxLife; e.g. life 250 with maxLife 255 and amount +20 gives 255.
     */
    public final void addLife(int amount) {
        life += amount;
        if (life > maxLife) {
            life = maxLife;
            return;
        }
        if (life < 0) {
            life = 0;
        }
    }

    /**
     * Same clamping for mana, to 0..maxMp.
     */
    public final void addMp(int amount) {
        mp += amount;
        if (mp > maxMp) {
            mp = maxMp;
            return;
        }
        if (mp < 0) {
            mp = 0;
        }
    }

    /**
     * Clamps a stored value left above a lowered maximum before returning it.
     */
    public final int getMp() {
        if (mp > maxMp) {
            mp = maxMp;
        }
        return mp;
    }

    public final int getLife() {
        return life;
    }

    /**
     * Builds a drop (type 8) at pixel x, y holding dropValue; kind picks the resource. The first
     * setup uses a stock sprite's size only until the real size is known below.
     */
    public MovingObject(int x, int y, int unusedW, int unusedH, byte kind, short dropValue) {
        setup((byte) 8, x, y, Sprite.frameSprites[23][0].width, Sprite.frameSprites[23][0].height, false);
        isTransient = false;
        velX = 0;
        velY = 0;
        spawnType = kind;
        spriteIndex = kind;
        // Kinds without a resource return here, before the drop joins the item list.
        if (kind >= Sprite.objectResources.length) {
            return;
        }
        // Missing animation data is loaded once and looked up again; if it is still absent the
        // drop falls back to still sprites.
        spriteSet = Sprite.getAnimation(Sprite.objectResources[kind]);
        if (spriteSet == null) {
            Sprite.loadResource(Sprite.objectResources[kind]);
            spriteSet = Sprite.getAnimation(Sprite.objectResources[kind]);
        }
        if (spriteSet != null) {
            isAnimated = true;
            setFacingBoxes(facingDir);
            // Animated drops take their size from the first right-facing attack box; both it and
            // plain sprites are in pixels and are converted with << 10.
            width = spriteSet.attackBoxes[0][2] - spriteSet.attackBoxes[0][0] << 10;
            height = spriteSet.attackBoxes[0][3] - spriteSet.attackBoxes[0][1] << 10;
        } else {
            isSprite = true;
            spriteFrames = Sprite.getSprites(Sprite.objectResources[kind]);
            width = spriteFrames[0].width << 10;
            height = spriteFrames[0].height << 10;
        }
        frameIndex = 0;
        kicksDust = true;
        // life -1 makes damage ignore the drop; teamSide 1 decides which list it collides with in
        // move.
        life = -1;
        objectNode = gameWorld.itemList;
        teamSide = 1;
        objectNode.add(this, null);
        this.dropValue = dropValue;
        needsTarget = true;
    }

    /**
     * Used by the static spawners, which set fields and call setup themselves.
     */
    public MovingObject() {

    }

    /**
     * Inclusive range: abs of a random int modulo the span size, plus min; e.g. randomRange(1,
     * 100) gives 1 to 100.
     */
    public static final int randomRange(int min, int max) {
        return abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Java's % keeps the sign, so the result lies strictly between -bound and bound: randomInt(2)
     * gives -1, 0 or 1, with 0 about half the time. bound must not be 0.
     */
    public static final int randomInt(int bound) {
        return random.nextInt() % bound;
    }

    /**
     * 0 to bound - 1; bound must be positive.
     */
    public static final int randomIndex(int bound) {
        return abs(random.nextInt()) % bound;
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

    /**
     * Shows an icon (type 18) that rises 2024 units per tick for 20 ticks; x and y arrive in fixed
     * point and setup gets pixels.
     */
    private static void spawnIconEffect(Sprite[] icons, int x, int y, int unused) {
        MovingObject effect = new MovingObject();
        effect.setup((byte) 18, x >> 10, y >> 10, 30, 10, true);
        effect.lifeDecay = -1;
        effect.life = 20;
        effect.isActive = false;
        effect.isTransient = false;
        effect.isGrounded = false;
        effect.objectNode = gameWorld.effects;
        effect.objectNode.add(effect, null);
        effect.velY = 2024;
        effect.spriteFrames = icons;
    }

    /**
     * A score number (type 13) floating up; the score is kept in frameDuration because draw prints
     * that field for this type. life starts at 255 and drops 10 per tick, so it lasts 26 ticks.
     */
    private static void spawnScoreEffect(int x, int y, int score, int unused) {
        MovingObject effect = new MovingObject();
        effect.setup((byte) 13, x >> 10, y >> 10, 0, 0, true);
        effect.lifeDecay = -10;
        effect.isGrounded = false;
        effect.isActive = false;
        effect.isTransient = false;
        effect.frameDuration = score;
        effect.objectNode = gameWorld.effects;
        effect.objectNode.add(effect, null);
        effect.velY = 1024;
    }

    /**
     * Floating text (type 14). text must be non-empty, since its first character is read; its full
     * length sizes letterOffsets and life, 5 ticks per character.
     */
    public static final void spawnFloatingText(int x, int y, String text, int unused) {
        MovingObject effect = new MovingObject();
        effect.setup((byte) 14, x >> 10, y >> 10, 0, 0, true);
        effect.lifeDecay = -1;
        effect.isGrounded = false;
        effect.isActive = false;
        effect.isTransient = false;
        // a leading '$' marks a three character prefix
        if (text.charAt(0) != '$') {
            effect.floatText = text;
        } else {
            effect.floatText = text.substring(3);
        }
        effect.objectNode = gameWorld.effects;
        // Offsets start at 0, 1, 2 and so on, so the letters begin staggered and the wave in tick
        // already runs along them.
        effect.letterOffsets = new int[text.length()];
        effect.bobUp = true;
        for (int k = 0; k < text.length(); k++) {
            effect.letterOffsets[k] = k;
        }
        effect.life = effect.maxLife = 5 * text.length();
        // Level 36 keeps the text up for a fixed 350 ticks instead.
        if (GameScreen.selectedLevel == 36) {
            effect.maxLife = 350;
            effect.life = 350;
        }
        effect.objectNode.add(effect, null);
        effect.velY = 4096;
        effect.velX = -2048;
    }

    /**
     * Shows the combo count (type 15) at a fixed screen place; older counters are marked for
     * removal first so they go away.
     */
    private static void spawnComboCounter(int x, int y, int combo, int unused) {
        for (ActionNode node = gameWorld.effects.next; node != null; node = node.next) {
            if (((MovingObject) node.payload).objectType == 15) {
                ((MovingObject) node.payload).markForRemoval();
            }
        }
        MovingObject effect = new MovingObject();
        effect.setup((byte) 15, x >> 10, y >> 10, 0, 0, true);
        effect.lifeDecay = -10;
        effect.isGrounded = false;
        effect.isActive = false;
        effect.isTransient = false;
        effect.comboCount = combo;
        effect.objectNode = gameWorld.effects;
        effect.objectNode.add(effect, null);
        effect.velY = 1024;
    }

    /**
     * Damage number (type 16) drifting 1 pixel per tick sideways. Gravity is on, so the 1024
     * upward start is outweighed at once (1024 - 1500 = -476) and the number falls faster each
     * tick until its life of 100 runs out at 10 per tick.
     */
    private static void spawnDamageNumber(int x, int y, int damage, boolean toLeft, int unused) {
        MovingObject effect = new MovingObject();
        effect.setup((byte) 16, x >> 10, y >> 10, 50, 30, true);
        effect.lifeDecay = -10;
        effect.life = 100;
        effect.isActive = false;
        effect.isTransient = false;
        effect.isGrounded = true;
        effect.damageShown = damage;
        effect.objectNode = gameWorld.effects;
        effect.objectNode.add(effect, null);
        effect.velY = 1024;
        effect.needsTarget = true;
        // toLeft sends it left; damage passes true when the attacker is to the right.
        if (toLeft) {
            effect.velX = -1024;
            return;
        }
        effect.velX = 1024;
    }

    /**
     * Queues a system message (type 20) lasting 80 ticks; its text is wrapped to half the screen
     * width and each line also enters the world's message log, which keeps only the last five
     * lines.
     */
    public static final void showMessage(String text, int unused) {
        MovingObject message = new MovingObject();
        message.setup((byte) 20, 0, 0, 30, 10, true);
        message.lifeDecay = -1;
        message.life = 80;
        message.isActive = false;
        message.isTransient = false;
        message.isGrounded = false;
        message.objectNode = gameWorld.effects;
        message.objectNode.add(message, null);
        Font font = GameCanvas.smallFont;
        message.dialogLines = TextResource.wrapText(text, GameCanvas.screenWidth >> 1, font, '\n');
        for (int k = 0; k < message.dialogLines.length; k++) {
            gameWorld.messageLog.addElement(message.dialogLines[k]);
            if (gameWorld.messageLog.size() > 5) {
                gameWorld.messageLog.removeElementAt(0);
            }
        }
    }

    /**
     * Builds an object of type 7 at the parent node's position; kind picks resource and behaviour,
     * and value sets a sprite index or patrol direction and also becomes life.
     */
    public MovingObject(ActionNode parent, byte kind, short value) {
        spawnType = kind;
        this.parentNode = parent;
        isTransient = true;
        frameDuration = 150L;
        strobeLength = 200L;
        System.out.println(new StringBuffer().append(kind).append("<<<<<<<<<<<<<<<<<<<<<<")
                .append(Sprite.objectResources[kind]).toString());
        spriteSet = Sprite.getAnimation(Sprite.objectResources[kind]);
        // Size in pixels comes from the first attack box for animated resources, or from the first
        // still sprite otherwise.
        int w;
        int h;
        if (spriteSet != null) {
            isAnimated = true;
            facingDir = 5;
            setFacingBoxes(facingDir);
            w = spriteSet.attackBoxes[0][2] - spriteSet.attackBoxes[0][0];
            h = spriteSet.attackBoxes[0][3] - spriteSet.attackBoxes[0][1];
        } else {
            spriteFrames = Sprite.getSprites(Sprite.objectResources[kind]);
            if (spriteFrames == null) {
                Sprite.loadResource(Sprite.objectResources[kind]);
                spriteFrames = Sprite.getSprites(Sprite.objectResources[kind]);
            }
            w = spriteFrames[0].width;
            h = spriteFrames[0].height;
        }
        objectNode = gameWorld.decorList;
        boolean fixed = false;
        // -1 has no sprite; 0 and 1 fall under gravity; 2 floats; 3 is a fixed still with its
        // spriteIndex from value; 4 is a moving platform.
        switch (kind) {
            case -1:
                isSprite = false;
                isTransient = false;
                break;
            case 0:
            case 1:
                isSprite = true;
                isTransient = false;
                isGrounded = true;
                spriteIndex = 0;
                break;
            // Kind 5 exists only in debug mode; otherwise the constructor returns before the
            // object is listed or placed, and in debug mode it behaves like kind 2.
            case 5:
                if (!ActionNode.debugEnabled) {
                    return;
                }
            case 2:
                isSprite = true;
                isTransient = false;
                isGrounded = false;
                spriteIndex = 0;
                break;
            case 3:
                isSprite = true;
                isActive = false;
                fixed = true;
                isTransient = false;
                isGrounded = false;
                spriteIndex = value != -1 ? (byte) value : (byte) 0;
                break;
            case 4:
                isSprite = true;
                isTransient = false;
                isGrounded = false;
                fixed = true;
                spriteIndex = 0;
                isPlatform = true;
                // A non-negative value moves the platform sideways at 1500 units per tick, a
                // negative one vertically; tick turns it round after |life| pixels.
                if (value >= 0) {
                    velocityX = 1500;
                    velX = 1500;
                    velocityY = 0;
                    velY = 0;
                    break;
                }
                velocityX = 0;
                velX = 0;
                velocityY = 1500;
                velY = 1500;
                break;
            default:
                break;
        }
        // life doubles as the patrol distance in pixels for platforms.
        maxLife = value;
        life = value;
        teamSide = 1;
        objectNode.add(this, null);
        // setup comes last because it resets position, size and facing; kind -1 gets a zero size.
        if (spawnType >= 0) {
            setup((byte) 7, parent.posX >> 10, parent.posY >> 10, w, h, fixed);
            return;
        }
        setup((byte) 7, parent.posX >> 10, parent.posY >> 10, 0, 0, fixed);
    }

    /**
     * Binds the static world and tile tables to a newly loaded level; it must run before any
     * object moves.
     */
    public static final void setGame(InGame game) {
        MovingObject.gameWorld = game;
        TileMap.game = game;
        worldLimit = worldWidth = game.mapWidth << 10;
        groundLimit = worldHeight = game.mapPixelHeight << 10;
        cameraY = 0;
        cameraX = 0;
        tileIds = game.mapTiles;
        tileOneWay = game.tileFlags;
        tileSlopes = game.tileTypes;
        tileBlocked = game.solidTiles;
        effectCount = 0;
        slopeBase = TileMap.pixelScale;
        tileWidth = game.levelMap.tileWidth << 10;
        tileHeight = game.levelMap.tileHeight << 10;
        // The table depends only on slopeBase, so it is rebuilt only when a map brings a different
        // slope base.
        if (cachedScale != slopeBase) {
            cachedScale = slopeBase;
            // surface heights per column for each slope shape
            slopeTable = new int[7][16];
            // Heights rise 512 units (half a pixel) per column. With slopeBase 16384: shape 0 is
            // flat at 16384, shape 1 climbs from 16384 to 24064, shape 2 from 1024 to 8704, shape
            // 3 from 8192 to 15872; shapes 4 to 6 mirror 1 to 3. offsetX indexes these 16 columns,
            // so tiles must be at most 16 pixels wide.
            for (int k = 0; k < 32; k++) {
                int rise = k * 512 + slopeBase;
                if (k < 16) {
                    slopeTable[0][k] = slopeBase;
                    slopeTable[1][k] = rise;
                    slopeTable[2][k] = rise + 1024 - 16384;
                } else {
                    slopeTable[3][k - 16] = rise - 16384;
                }
            }
            for (int k = 0; k < 16; k++) {
                slopeTable[4][k] = slopeTable[1][15 - k];
                slopeTable[5][k] = slopeTable[2][15 - k];
                slopeTable[6][k] = slopeTable[3][15 - k];
            }
        }
    }

    /**
     * Places the object at pixel x, y (stored shifted left by 10), sets its pixel size and picks
     * an initial facing. prevX/prevY are set equal so the first sweep is empty.
     */
    public final void setup(byte type, int x, int y, int w, int h, boolean fixed) {
        this.objectType = type;
        posX = prevX = x << 10;
        posY = prevY = y << 10;
        width = w << 10;
        height = h << 10;
        halfWid = width >> 1;
        this.isFixedFrame = fixed;
        // Type 5 faces right if InGame.facingFlag is set and type 12 starts facing left; both are
        // overridden below while a player exists.
        switch (type) {
            case 5:
                if (InGame.facingFlag) {
                    facingDir = 1;
                }
                break;
            case 12:
                facingDir = 0;
                break;
            default:
                break;
        }
        // Any non-bullet not owned by the player faces the player, and facing left also negates
        // velocityX: an object at 150 px with the player at 100 px gets facing 0 and 1500 becomes
        // -1500. Bullets keep the facing createBullet gave them.
        if (type != 3 && gameWorld.player != null && ownerObject != gameWorld.player) {
            if (posX > gameWorld.player.posX) {
                facingDir = 0;
                velocityX = -velocityX;
                return;
            }
            facingDir = 1;
            return;
        }
        // Otherwise agents face the centre of the map: right of centre faces left.
        if (type == 1) {
            if (x > gameWorld.levelMap.pixelWidth >> 1) {
                facingDir = 0;
                return;
            }
            facingDir = 1;
        }
    }

    /**
     * Moves by dx, dy fixed-point units, clips the motion against the map and tiles, then runs the
     * hit tests against targets. Results: posX/posY, velX/velY as the real displacement, and
     * onGround/onPlatform.
     */
    private void moveWithCollision(int dx, int dy, ActionNode targets) {
        // While a notice for one team is up (noticeType not -1), everything on the other team
        // moves at a third of its speed: dx 3000 becomes 1000.
        if (gameWorld.noticeType != -1 && teamSide != gameWorld.noticeType) {
            dx /= 3;
            dy /= 3;
        }
        // Moves when alive outside a player fall, or while still no more than four heights below
        // the world bottom; otherwise nothing happens.
        if (life > 0 && !gameWorld.playerFall || posY + (height << 2) >= 0) {
            // Clamps the horizontal step to the map edges.
            if (posX + dx > gameWorld.mapWidth << 10) {
                dx = (gameWorld.mapWidth << 10) - posX;
            } else if (posX + dx < 0) {
                dx = -posX;
            }
            prevX = posX;
            this.prevY = posY;
            velX = dx;
            velY = dy;
            posX += velX;
            posY += velY;
            // Objects with isFixedFrame set skip tile collision and take the whole step.
            if (!isFixedFrame) {
                // Collision tracks the horizontal centre and the object's bottom edge (posY).
                int startX = prevX + halfWid;
                int startY = this.prevY;
                int endX = posX + halfWid;
                int moveX = velX;
                int moveY = velY;
                int leftLimit = 0;
                int rightLimit = worldLimit;
                // Player-side agents cannot go left of the camera.
                if (teamSide == 0 && objectType == 1) {
                    leftLimit = cameraX;
                    rightLimit = worldWidth;
                }
                int overLeft;
                // Clips the step at the left and right limits; either clip sets hitBoundary, which
                // ends a bullet.
                if ((overLeft = endX - halfWid - leftLimit) < 0) {
                    endX -= overLeft;
                    moveX -= overLeft;
                    hitBoundary = true;
                }
                int overRight;
                if ((overRight = rightLimit - (endX + halfWid)) < 0) {
                    moveX += overRight;
                    hitBoundary = true;
                }
                // Any upward step leaves the ground.
                if (moveY > 0) {
                    onGround = false;
                }
                int curX = startX;
                int curY = startY;
                int limit = groundLimit;
                // Splits the step into pieces no longer than half a tile, at least two. Example
                // with 16-pixel tiles: moveX 20000 and moveY -1500 give 20000 / 8192 + 2 = 4 and 0
                // + 2 = 2, so 4 pieces of 5000 and -375.
                int stepSize = tileWidth / 2;
                int stepsX = abs(moveX) / stepSize + 2;
                int stepsY = abs(moveY) / stepSize + 2;
                int steps = stepsX;
                if (stepsY > steps) {
                    steps = stepsY;
                }
                int stepX = moveX / steps;
                int stepY = moveY / steps;
                // Tests the first horizontal piece: a solid tile, a one-way tile met while
                // airborne and not rising, or a one-way tile entered while rising above its base
                // height cancels sideways motion for this move.
                if (stepX != 0 && curY >= 0) {
                    int col = (curX + stepX) / tileWidth;
                    int row = curY / tileHeight;
                    short tile;
                    if (curY < limit && (tile = tileIds[col][row]) != -1
                            && (tileBlocked[tile] || tileOneWay[tile] && !onGround && moveY <= 0
                                    || tileOneWay[tile] && moveY > 0 && curY > row * tileHeight + slopeBase)) {
                        stepX = 0;
                        hitSolid = true;
                    }
                }
                int originY = startY;
                int stop = 0;
                int keepStepping = 1;
                // Bullets in actionState 3 stop at the first ground or wall contact; everything
                // else keeps stepping.
                if (objectType == 3 && actionState == 3) {
                    keepStepping = 0;
                }
                MovingObject platform;
                // Looks for a moving platform overlapping the bounds from the last hit test whose
                // vertical span contains the previous y; platforms and rising objects skip this
                // search.
                if (!isPlatform && dy <= 0) {
                    ActionNode node = gameWorld.decorList.next;
                    while (true) {
                        if (node == null) {
                            platform = null;
                            break;
                        }
                        MovingObject candidate;
                        if ((candidate = (MovingObject) node.payload).isPlatform && candidate.posX < boundRight
                                && candidate.posX + candidate.width > boundLeft && candidate.posY < boundBottom
                                && candidate.posY + candidate.height > prevY
                                && candidate.posX != candidate.posX + candidate.width && prevY >= candidate.posY) {
                            platform = candidate;
                            break;
                        }
                        node = node.next;
                    }
                } else {
                    platform = null;
                }
                if (platform != null) {
                    // More than 5 pixels (5120) from the platform's middle height: a falling
                    // object is only shortened to land on that middle, plus the platform's own
                    // vertical speed, and is not yet standing.
                    if (abs(this.prevY - (platform.posY + (platform.height >> 1))) > 5120) {
                        if (moveY <= 0) {
                            int gap = platform.posY + (platform.height >> 1) - this.prevY;
                            if (abs(moveY) > abs(gap)) {
                                moveY = gap;
                                if (platform.velY != 0) {
                                    moveY += platform.velY;
                                }
                            }
                        }
                        onPlatform = false;
                    } else {
                        // Within 5 pixels it stands on the platform and is carried by the
                        // platform's velocity.
                        onGround = true;
                        onPlatform = true;
                        moveX += platform.velX;
                        if (moveY <= 0) {
                            moveY = platform.velY;
                        }
                    }
                } else {
                    onPlatform = false;
                    // Falling or level: walks the pieces and snaps to slope surfaces.
                    if (moveY <= 0) {
                        for (int step = 0; step < steps && stop == 0; step++) {
                            curX += stepX;
                            curY += stepY;
                            int col = curX / tileWidth;
                            int row = curY / tileHeight;
                            int tileLeft = col * tileWidth;
                            int tileTop = row * tileHeight;
                            int offsetX = curX - tileLeft >> 10;
                            int offsetY = curY - tileTop;
                            if (curY < limit && col >= 0 && row >= 0) {
                                short tile = tileIds[col][row];
                                byte surfaceRow = MovingObject.rowOffsets[col];
                                // On a column's surface row any tile is ground following its slope
                                // shape.
                                if (row > 0 && row == surfaceRow && tile != -1) {
                                    byte slope = tileSlopes[tile];
                                    int surface = slopeTable[slope][offsetX];
                                    // At or below the surface the object is lifted onto it; e.g.
                                    // shape 1 at pixel column 4 with slopeBase 16384 lands 18432
                                    // above row * tileHeight.
                                    if (offsetY <= surface && moveY <= 0) {
                                        curY = surface + tileTop;
                                        onGround = true;
                                        if (keepStepping == 0) {
                                            stop = 1;
                                        }
                                    }
                                } else if (tile != -1) {
                                    // Elsewhere one-way tiles catch a falling object only if it
                                    // began this move at or above their surface, so jumping up
                                    // through them does not snap back.
                                    if (tileOneWay[tile] && moveY <= 0) {
                                        byte slope = tileSlopes[tile];
                                        int surface = slopeTable[slope][offsetX];
                                        if (offsetY <= surface && moveY <= 0 && originY >= tileTop + surface) {
                                            curY = surface + tileTop;
                                            onGround = true;
                                            if (keepStepping == 0) {
                                                stop = 1;
                                            }
                                        }
                                    } else {
                                        onGround = false;
                                    }
                                    // A solid tile undoes this piece and cancels further sideways
                                    // motion; when stepping continues, the remaining piece count
                                    // also drops by one.
                                    if (tileBlocked[tile]) {
                                        curX -= stepX;
                                        curY -= stepY;
                                        stepX = 0;
                                        hitSolid = true;
                                        if (keepStepping == 0) {
                                            stop = 1;
                                        } else {
                                            stepX = 0;
                                            steps--;
                                        }
                                    }
                                } else {
                                    onGround = false;
                                }
                            }
                        }
                    } else {
                        // Rising: only solid tiles stop the object.
                        for (int step = 0; step < steps && stop == 0; step++) {
                            curX += stepX;
                            curY += stepY;
                            int col = curX / tileWidth;
                            int row = curY / tileHeight;
                            short tile;
                            if (curY < limit && (tile = tileIds[col][row]) != -1 && tileBlocked[tile]) {
                                curX -= stepX;
                                curY -= stepY;
                                stepX = 0;
                                hitSolid = true;
                                if (keepStepping == 0) {
                                    stop = 1;
                                } else {
                                    stepX = 0;
                                    steps--;
                                }
                            }
                        }
                    }
                    // The displacement is where the walk ended, so all clipping above shows up in
                    // velX/velY.
                    moveX = curX - startX;
                    moveY = curY - startY;
                }
                velX = moveX;
                velY = moveY;
                posX = prevX + moveX;
                posY = this.prevY + moveY;
                // Hit tests run only for active objects inside the view window, attack boxes
                // first.
                if (isActive && posX > gameWorld.viewLeft && posX < gameWorld.viewRight) {
                    checkAttackCollisions(targets);
                    checkTargetCollisions(targets);
                }
                return;
            }
            // Fixed-frame objects run hit tests only for bosses, type 5 and the listed bullet
            // states.
            if ((objectType == 12 || actionState == 3 || actionState >= 5 || actionState == 10 || objectType == 5
                    || actionState == 17 || actionState == 18 || actionState == 2 || actionState == 1) && isActive
                    && posX > gameWorld.viewLeft && posX < gameWorld.viewRight) {
                checkAttackCollisions(targets);
                checkTargetCollisions(targets);
            }
            return;
        }
    }

    /**
     * Finds opposing objects in targets that touch this object's swept bounds, keeps the one
     * reached earliest at the front, and calls collisionFeedback for each candidate not defending.
     */
    private void checkTargetCollisions(ActionNode targets) {
        ActionNode hits = new ActionNode();
        if (targets == null) {
            return;
        }
        ActionNode node = targets.next;
        // Animated objects use their attack boxes; animated bullets return without testing.
        if (isAnimated) {
            if (objectType == 3) {
                return;
            }
            updateBounds(true, true, false);
        } else {
            updateBounds(true, false, false);
        }
        // Starts the nearest-contact search at the full step length.
        lastDistX = abs(velX);
        lastDistY = abs(velY);
        while (node != null) {
            MovingObject target = (MovingObject) node.payload;
            node = node.next;
            // The target's own bounds are used as they stand from its last update.
            if (target.isActive && target != this && target.posX > gameWorld.viewLeft
                    && target.posX < gameWorld.viewRight && target.teamSide != teamSide && target.intersects(this)) {
                // sweepCollision reports a target reached sooner than any before; the list is then
                // cleared, so it starts with the earliest hit and keeps later ones behind it.
                if (target.sweepCollision(this)) {
                    hits.clear();
                }
                hits.add(target, null);
                // sweepCollision moved this object's bounds while testing, so they are rebuilt
                // before the next target.
                if (actionState != 10 && actionState != 16 && actionState != 17 && actionState != 18) {
                    if (isAnimated) {
                        updateBounds(true, true, false);
                        continue;
                    }
                    updateBounds(true, false, false);
                    continue;
                }
                // Homing bullet states rebuild plain swept bounds.
                updateBounds(true, false, false);
            }
        }
        ActionNode hit;
        if ((hit = hits.next) != null) {
            for (; hit != null; hit = hit.next) {
                MovingObject target;
                // Animated targets holding their defend action are skipped. If every remaining
                // candidate is defending, nothing is hit.
                for (target = (MovingObject) hit.payload; target.isAnimated; target = (MovingObject) hit.payload) {
                    if (target.actionFrames[1] != target.defendAction) {
                        break;
                    }
                    if ((hit = hit.next) == null) {
                        return;
                    }
                }
                // Re-tests with the rebuilt bounds before acting.
                if (target.intersects(this)) {
                    collisionFeedback(target);
                }
            }
        }
    }

    /**
     * Active-hit pass for animated objects: bullets always use their hit boxes; agents, monsters
     * and bosses only while activeFlags[15] is set, plus kind 39 monsters after level 9 during
     * their shift or walk action. Non-animated objects do nothing here.
     */
    private void checkAttackCollisions(ActionNode targets) {
        ActionNode hits = new ActionNode();
        if (targets == null) {
            return;
        }
        ActionNode node = targets.next;
        if (isAnimated) {
            if (objectType == 3) {
                updateBounds(true, true, true);
            } else {
                // Other animated types return without testing.
                if (objectType != 5 && objectType != 1 && objectType != 12) {
                    return;
                }
                Agent self = (Agent) this;
                if (self.activeFlags[15]) {
                    updateBounds(true, true, true);
                } else {
                    if (objectType != 5 || GameScreen.selectedLevel <= 9) {
                        return;
                    }
                    if (self.kind == 39) {
                        if (actionFrames[1] != shiftAction) {
                            if (actionFrames[1] == walkAction) {
                                updateBounds(true, true, true);
                            }
                        } else {
                            updateBounds(true, true, true);
                        }
                    }
                }
            }
            lastDistX = abs(velX);
            lastDistY = abs(velY);
            while (node != null) {
                MovingObject target = (MovingObject) node.payload;
                node = node.next;
                // Skips dead or inactive targets and itself. While flag 12 is active, animated
                // targets are skipped as well.
                if (target.isAnimated && activeFlags[12] || target.life <= 0 || !target.isActive || target == this) {
                    continue;
                }
                // There is no team test here: move passes the opposing team's list. Targets get
                // fresh attack-box or plain bounds before the test.
                if (target.isAnimated) {
                    target.updateBounds(true, true, false);
                } else {
                    target.updateBounds(true, false, false);
                }
                if (target.intersects(this)) {
                    if (target.sweepCollision(this)) {
                        hits.clear();
                    }
                    hits.add(target, null);
                    // Rebuilds this object's hit-box bounds, which sweepCollision disturbed.
                    if (isAnimated) {
                        updateBounds(true, true, true);
                        continue;
                    }
                    updateBounds(true, false, false);
                }
            }
            ActionNode hit;
            if ((hit = hits.next) != null) {
                for (; hit != null; hit = hit.next) {
                    MovingObject target;
                    // Animated targets with flag 11 active are skipped the same way defenders are in
                    // checkTargetCollisions.
                    for (target = (MovingObject) hit.payload; target.isAnimated; target = (MovingObject) hit.payload) {
                        if (!target.activeFlags[11]) {
                            break;
                        }
                        if ((hit = hit.next) == null) {
                            return;
                        }
                    }
                    if (target.intersects(this)) {
                        collisionFeedback(target);
                    }
                }
            }
            return;
        }
    }

    /**
     * Applies the result of this object touching other, chosen by this object's type: bullets,
     * agent and monster melee, boss contact, pickups, signposts, drops and mounts.
     */
    private void collisionFeedback(MovingObject other) {
        if (objectType == 3) {
            // markForRemoval zeroes attackPower, so a bullet already queued for removal hits
            // nothing more.
            if (attackPower == 0) {
                return;
            }
            // Bullets affect agents, monsters, type 7 objects and bosses, but not their own owner.
            if ((other.objectType == 1 || other.objectType == 5 || other.objectType == 7 || other.objectType == 12)
                    && other != ownerObject) {
                if (teamSide != other.teamSide) {
                    // The player's hit statistic counts each bullet once.
                    if (!hitRecorded && shooterSlot != -1) {
                        hitRecorded = true;
                        hitCounts[shooterSlot]++;
                    }
                    if (other.objectType != 5 && other.objectType != 12) {
                        if (other.objectType == 1) {
                            Agent agent;
                            // An agent is not hit while its state is 2, nor when its role is 3 and
                            // it is on the player's team, outside gameMode 1.
                            if (((agent = (Agent) other).role != 3 || InGame.gameMode == 1
                                    || other.teamSide != MovingObject.gameWorld.player.teamSide) && agent.state != 2) {
                                System.out.println(new StringBuffer().append("agent.curActGrade")
                                        .append(agent.curActGrade).toString());
                                // Spirit bullets give spirit power instead of damage once 500 ms
                                // old: 1 point, 30 from a boss, doubled while a combo slot is 0,
                                // so a boss bullet then gives 60.
                                if (actionState == 10) {
                                    if (System.currentTimeMillis() - lastHitTime < hitCooldown) {
                                        return;
                                    }
                                    int gain = 1;
                                    if (ownerObject.objectType == 12) {
                                        gain = 30;
                                    }
                                    for (int k = 0; k < comboSlots.length; k++) {
                                        if (comboSlots[k] == 0) {
                                            gain <<= 1;
                                            System.out.println("\u53cc\u500d\u9b42\u529b\u3002\u3002\u3002\u3002");
                                            break;
                                        }
                                    }
                                    spiritPower += gain;
                                    // The hint fires once, when spiritPower first reaches 100;
                                    // bonusTriggered then stays non-zero.
                                    if (bonusTriggered == 0 && spiritPower / 100 > 0) {
                                        bonusTriggered = spiritPower;
                                        showMessage(new StringBuffer()
                                                .append("\u7cfb\u7edf\u63d0\u793a:\u4f60\u7684\u9b42\u529b\u8fbe\u5230\u4e86")
                                                .append(spiritPower)
                                                .append(",\u53ef\u4ee5\u5728\u754c\u9762\u4e2d\u5347\u7ea7\u6b66\u5668\u3001\u6cd5\u5b9d\u548c\u6280\u80fd")
                                                .toString(), -1);
                                    }
                                    // A type 17 icon above the target shows the gain for 30 ticks.
                                    MovingObject effect = new MovingObject();
                                    effect.setup((byte) 17, other.posX >> 10, other.posY >> 10, 30, 10, true);
                                    effect.lifeDecay = -1;
                                    effect.life = 30;
                                    effect.isActive = false;
                                    effect.isTransient = false;
                                    effect.isGrounded = false;
                                    effect.damageShown = gain;
                                    effect.objectNode = MovingObject.gameWorld.effects;
                                    effect.objectNode.add(effect, null);
                                    effect.velY = 2024;
                                } else if (agent.curActGrade < 3 || ownerObject.objectType == 12) {
                                    // A rider's mount takes the full power, and the rider staggers
                                    // (state 12) while this bullet's life is non-zero.
                                    if (agent.riding) {
                                        agent.mount.damage(-attackPower, true, this);
                                        if (life != 0) {
                                            agent.changeState(12);
                                        }
                                    } else {
                                        System.out.println("aaaaaaaaaaaa");
                                        // Defence is subtracted: power 500 against defence 6 deals
                                        // 494. damage turns any non-negative result into a 1-point
                                        // hit.
                                        other.damage(-attackPower + other.defense, true, this);
                                    }
                                    // A kill by an agent's bullet is reported to the world.
                                    if (agent.life == 0 && ownerObject != null
                                            && ownerObject.objectType == 1) {
                                        MovingObject.gameWorld.registerKill(ownerObject);
                                    }
                                }
                            }
                        } else {
                            // Type 7 objects take full power.
                            other.damage(-attackPower, true, this);
                        }
                    } else if (actionState != 18 && actionState != 17 && actionState != 16) {
                        Agent monster;
                        // Kind 31 takes half damage with no number, except in phases 3 and 5.
                        if ((monster = (Agent) other).kind == 31) {
                            if (monster.phase != 3 && monster.phase != 5) {
                                monster.damage(-attackPower / 2, false, this);
                            } else {
                                monster.damage(-attackPower, true, this);
                            }
                        } else {
                            monster.damage(-attackPower, true, this);
                        }
                    } else {
                        // Bullets in states 16 to 18 flag their owner instead of damaging
                        // monsters.
                        ownerObject.pendingRemove = true;
                    }
                    other.lastHitFacing = 0;
                    // Each bullet hit scores 2 for the owner's team, 1 for a piercing bullet;
                    // states 45 and 46 score nothing.
                    if (ownerObject != null && actionState != 45 && actionState != 46) {
                        int points = 2;
                        if (piercing) {
                            points = 1;
                        }
                        if (ownerObject.teamSide == 0) {
                            MovingObject.gameWorld.teamZeroScore += points;
                        } else if (ownerObject.teamSide == 1) {
                            MovingObject.gameWorld.teamOneScore += points;
                        }
                    }
                }
                // Non-piercing bullets, apart from states 0 and 2, are removed after touching any
                // valid target type, even a same-team one.
                if (!piercing && actionState != 0 && actionState != 2) {
                    markForRemoval();
                    return;
                }
            }
        } else if (objectType == 1) {
            // Agent melee; zero low attack means no damage at all.
            if (attackPowerLow == 0) {
                return;
            }
            // An animated melee attacker only deals damage during flag 15 with hit boxes in use.
            // Targets showing flag 17 or 18 are immune.
            if (isAnimated) {
                if (!activeFlags[15] || !usedHitBoxes) {
                    return;
                }
                if (other.activeFlags[17]) {
                    return;
                }
                if (other.activeFlags[18]) {
                    return;
                }
            }
            // Only opposing monsters, type 7 objects and bosses are hit.
            if ((other.objectType == 5 || other.objectType == 7 || other.objectType == 12) && teamSide != other.teamSide) {
                if (other.objectType != 5 && other.objectType != 12) {
                    if (other.objectType == 7) {
                        other.damage(-attackPowerLow, true, this);
                    }
                } else {
                    Agent monster;
                    // Kind 31 again takes half damage outside phases 3 and 5.
                    if ((monster = (Agent) other).kind == 31) {
                        if (monster.phase != 3 && monster.phase != 5) {
                            monster.damage(-attackPowerLow / 2, false, this);
                        } else {
                            monster.damage(-attackPowerLow, true, this);
                        }
                    } else {
                        int hitDamage = 0;
                        // Melee damage starts at 0. It is twice the low attack during the heavy
                        // attack action, or twice the high attack under flag 17.
                        if (actionFrames[1] == heavyAttackAction) {
                            hitDamage = attackPowerLow << 1;
                        }
                        if (activeFlags[17]) {
                            hitDamage = attackPowerHigh << 1;
                        }
                        // Critical roll: randomRange(1, 100) * 100 must be below criticalRate, so
                        // rates up to 100 never crit and 250 crits on rolls 1 and 2 (2 in 100). A
                        // crit shakes the screen, turns a normal hit into 3 times the low attack,
                        // and doubles heavy and flag 17 hits.
                        if (randomRange(1, 100) * 100 < criticalRate) {
                            MovingObject.gameWorld.scrolling = true;
                            MovingObject.gameWorld.lastScrollStamp = MovingObject.gameWorld.gameTime;
                            if (!activeFlags[17]) {
                                if (actionFrames[1] != heavyAttackAction) {
                                    hitDamage = attackPowerLow * 3;
                                } else {
                                    hitDamage <<= 1;
                                }
                            } else {
                                hitDamage <<= 1;
                            }
                            spawnIconEffect(Sprite.frameSprites[153], MovingObject.gameWorld.player.posX,
                                    MovingObject.gameWorld.player.posY, -1);
                        } else {
                            // Normal non-critical hits roll between low and high attack; e.g. 5 to
                            // 8 against defence 2 deals 3 to 6.
                            if (actionFrames[1] != heavyAttackAction) {
                                if (!activeFlags[17]) {
                                    hitDamage = randomRange(attackPowerLow, attackPowerHigh);
                                }
                            }
                        }
                        monster.damage(-hitDamage + monster.defense, true, this);
                    }
                    // Kinds 39 and 0 are pushed knockback units away on both axes through a full
                    // collision move against their own opposing list, except on level 34.
                    if (monster.kind == 39 || monster.kind == 0) {
                        int knockX;
                        if (posX < other.posX) {
                            knockX = this.knockback;
                        } else {
                            knockX = -this.knockback;
                        }
                        int knockY;
                        if (posY < other.posY) {
                            knockY = this.knockback;
                        } else {
                            knockY = -this.knockback;
                        }
                        ActionNode knockTargets;
                        if (other.teamSide == 1) {
                            knockTargets = MovingObject.gameWorld.allyTeamList;
                        } else {
                            knockTargets = MovingObject.gameWorld.enemyTeamList;
                        }
                        if (other.teamSide == 1 && other.objectType == 7) {
                            knockTargets = MovingObject.gameWorld.bulletList;
                        }
                        if (other.teamSide == 1 && other.objectType == 12 && ((Agent) other).kind == 43) {
                            knockTargets = MovingObject.gameWorld.allyTeamList;
                        }
                        if (GameScreen.selectedLevel != 34) {
                            other.moveWithCollision(knockX, knockY, knockTargets);
                        }
                    }
                }
                // Hits within comboWindow (1000 ms) of the last raise the combo, others restart it
                // at 1; the counter shows from the second hit and the best combo is kept in
                // Agent.maxCombo.
                if (nowTime - lastComboTime < comboWindow) {
                    comboCount++;
                } else {
                    comboCount = 1;
                }
                if (comboCount > Agent.maxCombo) {
                    Agent.maxCombo = comboCount;
                }
                lastComboTime = nowTime;
                if (comboCount > 1) {
                    spawnComboCounter(other.posX + other.halfWid, other.posY + other.height, comboCount, -10);
                }
                if (other.objectType == 5) {
                    return;
                }
            }
        } else if (objectType == 5) {
            // Monster contact: animated monsters hurt only while activeFlags[15] is set.
            if (attackPowerLow == 0) {
                return;
            }
            if (isAnimated) {
                if (!activeFlags[15]) {
                    return;
                }
            }
            if (other.objectType == 1 && teamSide != other.teamSide) {
                Agent agent;
                if (((agent = (Agent) other).role != 3 || InGame.gameMode == 1
                        || other.teamSide != MovingObject.gameWorld.player.teamSide) && agent.state != 2) {
                    other.lastHitFacing = facingDir;
                    // Damage rolls between low and high attack. If it does not exceed the target's
                    // defence, 2 rolls in 5 show a 0 marker and the rest deal 1 point; e.g. 3 to 5
                    // against defence 6 never does more.
                    int hitDamage = randomRange(attackPowerLow, attackPowerHigh);
                    // Agents at action grade 3 or above are not damaged.
                    if (agent.curActGrade < 3) {
                        if (agent.riding) {
                            agent.mount.damage(-hitDamage, true, this);
                            if (life != 0) {
                                agent.changeState(12);
                            }
                        } else if (hitDamage <= other.defense) {
                            if (randomRange(1, 5) < 3) {
                                spawnDamageNumber(posX + halfWid + randomInt(40960), posY + height + randomIndex(51200),
                                        0, posX < other.posX, -10);
                            } else {
                                other.damage(-1, true, this);
                            }
                        } else {
                            other.damage(-hitDamage + other.defense, true, this);
                        }
                    }
                    if (agent.life == 0 && ownerObject != null && ownerObject.objectType == 1) {
                        MovingObject.gameWorld.registerKill(ownerObject);
                    }
                }
                return;
            }
        } else if (objectType == 10) {
            if (spawnType == 3 && other.objectType == 1) {
                Agent agent = (Agent) other;
                // If this is the world's carried flag it is cleared, and a team 0 agent taking it
                // gets hasFlag with a small burst.
                if (this == MovingObject.gameWorld.carriedFlag) {
                    MovingObject.gameWorld.carriedFlag = null;
                    markForRemoval();
                    if (agent.teamSide == 0) {
                        agent.hasFlag = true;
                        spawnEffect(MovingObject.gameWorld, (byte) 2, posX, posY + height, 0, 1024, 0, 0, 255);
                    } else {
                        ((MovingObject) null).life = -1;
                    }
                } else {
                    markForRemoval();
                    if (agent.teamSide != 1) {
                        ((MovingObject) null).life = -1;
                        return;
                    }
                    // A team 1 agent takes this one.
                    agent.hasFlag = true;
                }
            } else if (spawnType == 2) {
                if (life == -1 && other.objectType == 1) {
                    Agent agent = (Agent) other;
                    if (other.teamSide == 0) {
                        if (this == null) {
                            life = -2;
                            agent.hasFlag = true;
                            for (int k = 0; k < 5; k++) {
                                spawnEffect(MovingObject.gameWorld, (byte) 2, posX, posY + height, 0, 1024, 5, 5, 255);
                            }
                            return;
                        }
                        // A team 0 agent carrying a flag scores a capture for team 0 and records
                        // team and time.
                        if (agent.hasFlag) {
                            agent.hasFlag = false;
                            MovingObject.gameWorld.teamZeroCaptures++;
                            MovingObject.gameWorld.lastCaptureTeam = agent.teamSide;
                            MovingObject.gameWorld.captureTime = InGame.globalClock;
                            ((MovingObject) null).life = -1;
                            if (agent == MovingObject.gameWorld.player) {
                                pendingScore += 700L;
                                return;
                            }
                        }
                    } else {
                        if (this == null) {
                            life = -2;
                            agent.hasFlag = true;
                            for (int k = 0; k < 5; k++) {
                                spawnEffect(MovingObject.gameWorld, (byte) 2, posX, posY + height, 0, 1024, 5, 5, 255);
                            }
                            return;
                        }
                        if (agent.hasFlag) {
                            agent.hasFlag = false;
                            MovingObject.gameWorld.teamOneCaptures++;
                            MovingObject.gameWorld.lastCaptureTeam = agent.teamSide;
                            MovingObject.gameWorld.captureTime = InGame.globalClock;
                            ((MovingObject) null).life = -1;
                        }
                    }
                    return;
                }
            } else if (spawnType == 1 && other.objectType == 1) {
                frameTime = nowTime;
                byte owner;
                if ((owner = ((byte[]) null)[stateIndex]) == other.teamSide && owner != -1) {
                    if (owner == 0) {
                        ((short[]) null)[0] = 0;
                        ((short[]) null)[1] = 1000;
                        return;
                    }
                    ((short[]) null)[0] = 1000;
                    ((short[]) null)[1] = 0;
                } else {
                    if (other.teamSide != 0) {
                        ((short[]) null)[1] -= 50;
                        return;
                    }
                    ((short[]) null)[0] -= 50;
                    if (((short[]) null)[0] <= 0 && other == MovingObject.gameWorld.player) {
                        pendingScore += 200L;
                        return;
                    }
                }
                return;
            }
        } else if (objectType == 7) {
            // Signpost: the player standing on it and pressing key bit 4, with no dialog open,
            // gets a hint listing the neighbouring levels, and the game pauses.
            if (other == MovingObject.gameWorld.player && other.onGround && (GameCanvas.keyState & 4) != 0
                    && !MovingObject.gameWorld.dialogShown) {
                System.out.println("MovingObject>>col_feedback>>\u8def\u724c\u63d0\u793a");
                String leftText = "\u4e0d\u53ef\u901a\u8fc7";
                String rightText = "\u4e0d\u53ef\u901a\u8fc7";
                byte leftStage;
                // A neighbour's name replaces the default text only when its row exists and it is
                // open: no requirement (-1), or lastDramaId has reached it.
                if ((leftStage = GameScreen.getLevelStartRow(GameScreen.selectedLevel)) >= 0
                        && (GameScreen.getLevelByte5(leftStage) == -1 || InGame.lastDramaId >= GameScreen.getLevelByte5(leftStage))) {
                    leftText = GameScreen.getLevelName(leftStage);
                }
                byte rightStage;
                if ((rightStage = GameScreen.getLevelEndRow(GameScreen.selectedLevel)) >= 0
                        && (GameScreen.getLevelByte5(rightStage) == -1 || InGame.lastDramaId >= GameScreen.getLevelByte5(rightStage))) {
                    rightText = GameScreen.getLevelName(rightStage);
                }
                MovingObject.gameWorld.hintText = new StringBuffer().append("\u5de6\u65b9\uff1a").append(leftText)
                        .append("|\u53f3\u65b9\uff1a").append(rightText).append("|\u53ec\u5524\u571f\u5730").toString();
                // Lines are wrapped to seven wide characters and split at '|'.
                int lineWidth = GameScreen.smallFont.charWidth('\u5b57') * 7;
                String[] lines = TextResource.wrapText(MovingObject.gameWorld.hintText, lineWidth, GameScreen.smallFont, '|');
                MovingObject.gameWorld.hintLines = lines.length - 1;
                MovingObject.gameWorld.hintVisible = true;
                MovingObject.gameWorld.dialogShown = true;
                MovingObject.gameWorld.hintActive = true;
                MovingObject.gameWorld.paused = true;
                // Clearing keyState stops the same press from reopening the hint.
                GameCanvas.keyState = 0;
                return;
            }
        } else if (objectType == 8) {
            // Drops act only after landing, and only the player collects them.
            if (onGround) {
                Agent agent = (Agent) other;
                if (other == MovingObject.gameWorld.player) {
                    int amount;
                    // stored as a signed short, read as unsigned byte
                    if ((amount = this.dropValue) < 0) {
                        amount += 256;
                    }
                    agent.pickupTarget = null;
                    pendingScore += 50L;
                    // spawnType 0 gives an item: randomInt(2) == 1 happens about one time in four,
                    // giving item 24, otherwise item 28.
                    if (spawnType == 0) {
                        byte count = (byte) amount;
                        randomInt(1);
                        int itemId;
                        if (randomInt(2) == 1) {
                            itemId = 24;
                        } else {
                            itemId = 28;
                        }
                        String text = new StringBuffer().append("\u83b7\u5f97:").append(shopItems[itemId].name).append(" x")
                                .append(count).toString();
                        System.out.println(new StringBuffer().append("\u5f97\u5230\u7269\u54c1 -------- ").append(itemId)
                                .append("//").append(text).toString());
                        showMessage(text, -1);
                        Agent.addItem((byte) itemId, count);
                    } else {
                        // Other drops add their amount to bossKills and show it in a type 19 icon
                        // for 30 ticks.
                        int coins = amount;
                        bossKills += coins;
                        MovingObject effect = new MovingObject();
                        effect.setup((byte) 19, other.posX >> 10, other.posY >> 10, 30, 10, true);
                        effect.lifeDecay = -1;
                        effect.life = 30;
                        effect.isActive = false;
                        effect.isTransient = false;
                        effect.isGrounded = false;
                        effect.damageShown = coins;
                        effect.objectNode = MovingObject.gameWorld.effects;
                        effect.objectNode.add(effect, null);
                        effect.velY = 2024;
                    }
                    GameCanvas.instance.sfx[0].playBass();
                    markForRemoval();
                    life = -2;
                }
                return;
            }
        } else if (objectType == 11) {
            // A mount is taken by the player pressing key bit 4, or by any other agent in gameMode
            // 1; an agent already riding is ignored.
            if ((other != MovingObject.gameWorld.player && InGame.gameMode == 1
                    || other == MovingObject.gameWorld.player && (GameCanvas.keyState & 4) != 0) && other.objectType == 1) {
                GameCanvas.keyState = 0;
                Agent agent;
                if ((agent = (Agent) other).riding) {
                    return;
                }
                // It stops being drawn as an animation or sprite, and the landing marker is
                // removed.
                isAnimated = false;
                agent.prepareMount();
                agent.mount = this;
                isSprite = false;
                if (activeEffect != null) {
                    activeEffect.markForRemoval();
                    activeEffect = null;
                }
                spawnType = 2;
                return;
            }
        } else if (objectType == 12) {
            // Boss contact: an animated boss hurts only while flag 15, 17 or 18 is active.
            if (attackPowerLow == 0) {
                return;
            }
            if (isAnimated) {
                if (!activeFlags[15]) {
                    if (!activeFlags[17]) {
                        if (!activeFlags[18]) {
                            return;
                        }
                    }
                }
            }
            Agent agent;
            if (other.objectType == 1 && teamSide != other.teamSide && ((agent = (Agent) other).role != 3
                    || InGame.gameMode == 1 || other.teamSide != MovingObject.gameWorld.player.teamSide)
                    && agent.state != 2) {
                // A target already in the boss's lastSlot action is not hit again; otherwise
                // damage is attackRange less defence, or the full attackRange to a mount, whose
                // rider then plays its own lastSlot action.
                if (other.actionFrames[1] != lastSlot) {
                    other.lastHitFacing = facingDir;
                    if (agent.riding) {
                        agent.mount.damage(-attackRange, false, this);
                        if (life != 0) {
                            agent.setAction(((MovingObject) agent).lastSlot, facingDir, true, false);
                            return;
                        }
                    } else {
                        other.damage(-attackRange + other.defense, true, this);
                    }
                }
            }
        }
    }

    /**
     * Called on a target with a mover: walks the mover from its previous to its current position
     * in steps of at most one tile and reports whether it touches this target sooner than any
     * target tested before in the same scan.
     */
    private boolean sweepCollision(MovingObject other) {
        int savedX = other.posX;
        int savedY = other.posY;
        int fromX = other.prevX;
        int fromY = other.prevY;
        int toX = other.posX;
        int toY = other.posY;
        int moveX = toX - fromX;
        int moveY = toY - fromY;
        // Moving right, the leading edge is tested.
        if (moveX > 0) {
            fromX += other.width;
            toX += other.width;
        }
        int fromCol = fromX / tileWidth;
        int toCol = toX / tileWidth;
        int fromRow = fromY / tileHeight;
        int toRow = toY / tileHeight;
        // Steps are the larger of the tile columns and rows crossed, plus one. Example with
        // 16-pixel tiles: from x 10000 to 40000 with width 8192 crosses columns 1 to 2, so 2 steps
        // of 15000.
        int colSpan = fromCol - toCol;
        int rowSpan = fromRow - toRow;
        int colSteps = abs(colSpan) + 1;
        int rowSteps;
        int steps = rowSteps = abs(rowSpan) + 1;
        if (colSteps > rowSteps) {
            steps = colSteps;
        }
        int stepX = (toX - fromX) / steps;
        int stepY = moveY / steps;
        int curX = fromX;
        int curY = fromY;
        int found = 0;
        // The mover's position and bounds are changed for each test.
        for (int k = 0; k <= steps && found == 0; k++) {
            curX += stepX;
            curY += stepY;
            other.posX = curX;
            other.posY = curY;
            other.updateBounds(false, false, false);
            if (intersects(other)) {
                found = 1;
            }
        }
        // Position is restored but bounds are not; callers rebuild them.
        other.posX = savedX;
        other.posY = savedY;
        // Distance to the piece before contact, or the whole move if nothing was touched.
        int travelX = curX - fromX - stepX;
        int travelY = curY - fromY - stepY;
        int distX = abs(travelX);
        int distY = abs(travelY);
        // Only a shorter distance on at least one axis counts as nearer; it is then stored on the
        // mover.
        if (distX >= other.lastDistX && distY >= other.lastDistY) {
            return false;
        }
        other.lastDistX = distX;
        other.lastDistY = distY;
        return true;
    }

    /**
     * Fills the collision box. Swept boxes cover both the previous and current position so fast
     * movers cannot skip a target; boxes come from frame hit boxes, frame attack boxes or the
     * plain width and height.
     */
    private void updateBounds(boolean swept, boolean useBoxes, boolean useHitBoxes) {
        usedHitBoxes = useHitBoxes;
        int top = 0;
        int right;
        // Frame boxes are offsets from the horizontal centre.
        int left = right = width >> 1;
        if (swept) {
            int minX;
            int maxX;
            int bottom;
            // Box pixels are shifted to fixed point and y is negated. Example: width 20 px and box
            // (-5, -30, 5, 0) give x from 5120 to 15360 and y from 0 to 30720 above posY.
            if (useBoxes) {
                if (useHitBoxes) {
                    minX = left + (getHitBox(0) << 10);
                    maxX = right + (getHitBox(2) << 10);
                    top = 0 - (getHitBox(3) << 10);
                    bottom = 0 - (getHitBox(1) << 10);
                } else {
                    minX = left + (getAttackBox(0) << 10);
                    maxX = right + (getAttackBox(2) << 10);
                    top = 0 - (getAttackBox(3) << 10);
                    bottom = 0 - (getAttackBox(1) << 10);
                }
            } else {
                // Without boxes the box is the object's size starting at posX, posY.
                minX = 0;
                maxX = width;
                bottom = height;
            }
            // Swept box: the smaller and larger of previous and current positions on each axis.
            if (prevX > posX) {
                boundLeft = posX + minX;
                boundRight = prevX + maxX;
            } else {
                boundLeft = prevX + minX;
                boundRight = posX + maxX;
            }
            if (prevY > posY) {
                boundTop = posY + top;
                boundBottom = prevY + bottom;
                return;
            }
            boundTop = prevY + top;
            boundBottom = posY + bottom;
            return;
        }
        int maxX;
        int bottom;
        // The still box always uses attack boxes, even when hit boxes were asked for.
        if (useBoxes) {
            left += getAttackBox(0) << 10;
            maxX = right + (getAttackBox(2) << 10);
            top = 0 - (getAttackBox(3) << 10);
            bottom = 0 - (getAttackBox(1) << 10);
        } else {
            left = 0;
            maxX = width;
            bottom = height;
        }
        boundLeft = posX + left;
        boundRight = posX + maxX;
        boundTop = posY + top;
        boundBottom = posY + bottom;
    }

    /**
     * Strict overlap on both axes, so touching edges do not count; a zero-width other never
     * intersects.
     */
    public boolean intersects(MovingObject other) {
        if (other.boundLeft < boundRight && other.boundRight > boundLeft && other.boundTop < boundBottom
                && other.boundBottom > boundTop && other.boundLeft != other.boundRight) {
            return true;
        }
        return false;
    }

    public static final int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Per-frame update dispatched by objectType; each branch moves the object and counts it down
     * or removes it.
     */
    public void tick() {
        try {
            // Clamps life and mp to maxima lowered since the last tick, then takes the team's
            // clock.
            if (life > maxLife) {
                life = maxLife;
            }
            if (mp > maxMp) {
                mp = maxMp;
            }
            if (teamSide == 0) {
                nowTime = gameWorld.allyClock;
            } else {
                nowTime = gameWorld.enemyClock;
            }
            // Bullets: the actionState picks the movement.
            if (objectType == 3) {
                if (teamSide == 0) {
                    nowTime = gameWorld.allyClock;
                } else {
                    nowTime = gameWorld.enemyClock;
                }
                switch (actionState) {
                    case 0:
                    case 1:
                    case 2:
                    case 15:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 24:
                    case 25:
                    case 45:
                        // Straight flight at the launch velocity; gravity only applies if
                        // isGrounded was set.
                        move(velocityX, velocityY);
                        break;
                    case 3:
                    case 4:
                    case 14:
                        // Arcing: the vertical part comes from velY, which move leaves holding the
                        // last actual step, so gravity builds up across ticks.
                        move(velocityX, velY);
                        break;
                    case 7:
                        // Once its animation ends this bullet flags its owner and the player,
                        // makes the player use unit 34's item and removes itself.
                        if (animFinished) {
                            ownerObject.pendingRemove = true;
                            gameWorld.player.pendingRemove = true;
                            StatefulActor item = ActorData.createUnit((byte) 34);
                            InGame.currentGame.player.useItem(item.itemId, 1);
                            markForRemoval();
                        }
                        break;
                    case 8:
                        {
                            move(velocityX, velY);
                            if (velX > 0) {
                                // Trails exhaust effects behind the direction of travel.
                                spawnEffect(gameWorld, (byte) 0, posX - 6000, posY + 6000, 0, 0, 2, 2, 140);
                                break;
                            }
                            spawnEffect(gameWorld, (byte) 0, posX + width - 11000, posY + 6000, 0, 0, 2, 2, 140);
                            break;
                        }
                    case 9:
                    case 10:
                        {
                            // Spirit bullets wait 500 ms after creation before moving.
                            if (actionState == 10 && System.currentTimeMillis() - this.lastHitTime < hitCooldown) {
                                return;
                            }
                            // home in on the player
                            MovingObject player = gameWorld.player;
                            int dist = fixedDistance(posX, posY + height, player.posX, player.posY + player.height);
                            int dirX = FixedMath.div(FixedMath.sub(player.posX, posX), dist);
                            int dirY = FixedMath.div(FixedMath.sub(player.posY + player.height, posY + height), dist);
                            // homingSpeed grows by 10 every tick, so homing bullets speed up the
                            // longer they chase.
                            int speed = FixedMath.mul(90, FixedMath.toFixed(homingSpeed += 10));
                            velocityX = FixedMath.mul(speed, dirX);
                            velocityY = FixedMath.mul(speed, dirY);
                            move(velocityX, velocityY);
                            break;
                        }
                    case 16:
                    case 17:
                    case 18:
                        {
                            // Home on the world's targetObject at a constant speed.
                            MovingObject target = gameWorld.targetObject;
                            int dist = fixedDistance(posX, posY + height, target.posX, target.posY + target.height);
                            int dirX = FixedMath.div(FixedMath.sub(target.posX, posX), dist);
                            int dirY = FixedMath.div(FixedMath.sub(target.posY + target.height, posY + height), dist);
                            int speed = FixedMath.mul(90, FixedMath.toFixed(homingSpeed));
                            velocityX = FixedMath.mul(speed, dirX);
                            velocityY = FixedMath.mul(speed, dirY);
                            move(velocityX, velocityY);
                            break;
                        }
                    case 46:
                        // Fragments jitter: -1024 to 1024 sideways and 0 to 2048 extra upward each
                        // tick.
                        move(velocityX + (randomInt(2) << 10), velocityY + (randomInt(2) + 1 << 10));
                        break;
                    case 47:
                        move(velocityX, velocityY);
                        // Leaves a forced trail effect each time the world clock has moved on
                        // since the last one.
                        if (gameWorld.globalClock - this.lastHitTime > 0L) {
                            this.lastHitTime = gameWorld.globalClock;
                            if (velX > 0) {
                                spawnEffect(gameWorld, (byte) 0, posX - width - 4096, posY + 5120, 0, 0, 2, 2, 200, true);
                            } else {
                                spawnEffect(gameWorld, (byte) 0, posX + width, posY + 5120, 0, 0, 2, 2, 200, true);
                            }
                        }
                        break;
                    default:
                        move(velocityX, velocityY);
                        break;
                }
                // Life decays; leaving the world on the left, bottom or right, or hitting a side
                // limit, kills the bullet.
                life += lifeDecay;
                if (posX <= 0 || posY <= 0 || posX + width >= worldLimit || hitBoundary) {
                    life = 0;
                }
                // A bullet still alive and clear of walls vanishes on landing if canDamage, or
                // once a non-looping animation ends; a dead bullet or one that hit a solid tile is
                // removed.
                if (life > 0 && !hitSolid) {
                    if (onGround && canDamage) {
                        markForRemoval();
                        return;
                    }
                    if (isAnimated && !loopAnim && animFinished) {
                        // A finished bullet whose owner has worldWidthPx above 0 zeroes it, sets
                        // isCheatFree and releases screenDamageHitter.
                        if (ownerObject.worldWidthPx > 0L) {
                            ownerObject.worldWidthPx = 0L;
                            isCheatFree = true;
                            if (screenDamageHitter == this) {
                                screenDamageHitter = null;
                                System.out.println("MovingObject>>tick>>\u6e05\u7a7ascreenDamageHitter");
                            }
                        }
                        markForRemoval();
                        return;
                    }
                    return;
                }
                markForRemoval();
                return;
            }
            if (objectType == 8) {
                // In gameMode 1 a drop first makes a zero move as team 0 with gravity off, then
                // its real move as team 1; move picks its target list by team, so both lists are
                // tested.
                if (InGame.gameMode == 1) {
                    isGrounded = false;
                    int savedVelX = velX;
                    int savedVelY = velY;
                    teamSide = 0;
                    move(0, 0);
                    isGrounded = true;
                    teamSide = 1;
                    move(savedVelX, savedVelY);
                } else {
                    move(velX, velY);
                }
                // Landed drops stop sliding.
                if (onGround) {
                    velX = 0;
                    return;
                }
                return;
            }
            if (objectType == 10) {
                // Forces a platform lookup each tick; in gameMode 1 these objects stay put.
                targetDirty = true;
                if (InGame.gameMode == 1) {
                    return;
                }
                move(velX, velY);
                if (onGround) {
                    velX = 0;
                    return;
                }
                return;
            }
            if (objectType == 7) {
                if (spawnType == 4) {
                    // patrol back and forth within life (in pixels) of the spawn point
                    if (velY != 0) {
                        // Turns round once |life| pixels from its spawn node, e.g. life 40
                        // reverses 40960 units out.
                        if (abs(posY - parentNode.posY) >= abs(life << 10)) {
                            velY = -velY;
                        }
                    } else if (abs(posX - parentNode.posX) >= abs(life << 10)) {
                        velX = -velX;
                    }
                    // Moves only while isCheatFree and the game is not both in status 0 and under
                    // forcePause; otherwise it still makes a zero move.
                    if (isCheatFree && (gameWorld.gameStatus != 0 || !gameWorld.forcePause)) {
                        // move leaves velX/velY at the real displacement, so after a stopped tick
                        // both are 0 and the launch velocity is restored.
                        if (velX == 0 && velY == 0) {
                            velX = velocityX;
                            velY = velocityY;
                        }
                        move(velX, velY);
                        return;
                    }
                    move(0, 0);
                    return;
                }
                move(velX, velY);
                return;
            }
            if (objectType == 6) {
                // Debris is removed once it lands or stops.
                move(velX, velY);
                if (!onGround && (velX != 0 || velY != 0)) {
                    return;
                }
                markForRemoval();
                return;
            }
            if (objectType == 2) {
                // Particles: colours step toward their end values, life falls by the fade, and
                // they move at half speed.
                colorR += deltaR;
                colorG += deltaG;
                colorB += deltaB;
                life += lifeDecay;
                if (life <= 0) {
                    life = 0;
                    markForRemoval();
                }
                move(velX / 2, velY / 2);
                return;
            }
            if (objectType == 4) {
                // Effects move directly, with no collision or gravity; dust (kind 2) loses three
                // quarters of its sideways speed each tick and updateAnimation removes the effect
                // at the end of its frames.
                posX += velX;
                posY += velY;
                if (spawnKind == 2) {
                    velX /= 4;
                }
                if (animFrames != null) {
                    updateAnimation();
                    return;
                }
                return;
            }
            // Numbers, icons and text rise by velY and count down; only type 16 also moves
            // sideways.
            if (objectType == 13) {
                move(0, velY);
                life += lifeDecay;
                if (life <= 0) {
                    markForRemoval();
                    return;
                }
                return;
            }
            if (objectType == 15) {
                move(0, velY);
                life += lifeDecay;
                if (life <= 0) {
                    markForRemoval();
                    return;
                }
                return;
            }
            if (objectType == 16) {
                move(velX, velY);
                life += lifeDecay;
                if (life <= 0) {
                    markForRemoval();
                    return;
                }
                return;
            }
            if (objectType == 17) {
                move(0, velY);
                life += lifeDecay;
                if (life <= 0) {
                    markForRemoval();
                    return;
                }
                return;
            }
            if (objectType == 19) {
                move(0, velY);
                life += lifeDecay;
                if (life <= 0) {
                    markForRemoval();
                    return;
                }
                return;
            }
            if (objectType == 20) {
                // Message lines leave the shared log with the message.
                life += lifeDecay;
                if (life <= 0) {
                    markForRemoval();
                    for (int k = 0; k < dialogLines.length; k++) {
                        gameWorld.messageLog.removeElement(dialogLines[k]);
                    }
                    return;
                }
                return;
            }
            if (objectType == 18) {
                move(0, velY);
                life += lifeDecay;
                if (life <= 0) {
                    markForRemoval();
                    return;
                }
                return;
            }
            if (objectType == 14) {
                // each letter follows the one before it, the first one bobs up and down
                for (int k = letterOffsets.length - 1; k > 0; k--) {
                    letterOffsets[k] = letterOffsets[k - 1];
                }
                // The lead offset swings between -11 and 11: it moves until it passes 10 either
                // way, then reverses.
                if (bobUp) {
                    letterOffsets[0]--;
                    if (letterOffsets[0] < -10) {
                        bobUp = false;
                    }
                } else {
                    letterOffsets[0]++;
                    if (letterOffsets[0] > 10) {
                        bobUp = true;
                    }
                }
                move(0, velY);
                life += lifeDecay;
                if (life <= 0) {
                    markForRemoval();
                    return;
                }
                return;
            }
            // Mount: falls with gravity until it lands; then gravity and motion stop, the previous
            // marker is removed and, unless summoning is disabled, a kind 3 marker is placed 6000
            // units right and height plus 4000 up.
            if (objectType == 11) {
                if (isGrounded) {
                    move(velX, velY);
                    if (onGround) {
                        isGrounded = false;
                        velY = 0;
                        velX = 0;
                        if (activeEffect != null) {
                            activeEffect.markForRemoval();
                        }
                        if (!Agent.summonDisabled) {
                            ActionNode node = new ActionNode();
                            node.posX = posX + 6000;
                            node.posY = posY + height + 4000;
                            activeEffect = new MovingObject(node, (byte) 3, (short) -1);
                            // The temporary node only gives the marker its position; clearing
                            // parentNode means deleting the marker re-runs nothing.
                            activeEffect.parentNode = null;
                            spawnType = 1;
                            return;
                        }
                    }
                    return;
                }
                move(0, 0);
                return;
            }
            // Other types make a zero move each tick, which still applies gravity and hit tests.
            if (objectType != 9) {
                move(0, 0);
                return;
            }
            // Falling objects of kinds other than 0 and 1 move with collision and end on landing
            // or when vertical motion stops.
            if (spawnKind != 0 && spawnKind != 1) {
                move(velX, velY);
                if (!onGround && velY != 0) {
                    return;
                }
                markForRemoval();
                return;
            }
            // Kinds 0 and 1 move directly and end when they leave the map or view, reach row 0 or
            // below, or stop falling.
            posX += velX;
            posY += velY;
            int col = posX / tileWidth;
            int row = posY / tileHeight;
            if (col < 0 || posX <= 0 || col >= gameWorld.mapCols - 1 || row <= 0 || velY == 0
                    || posX < gameWorld.viewLeft) {
                markForRemoval();
                return;
            }
            short tile;
            // Only one-way tiles can catch them, and only once below the tile's surface; kind 0
            // lands on any such tile, kind 1 only on a column's surface row, snapped to the
            // surface before removal.
            if (row >= gameWorld.mapRows || (tile = tileIds[col][row]) <= 0 || !tileOneWay[tile]) {
                return;
            }
            byte slope = tileSlopes[tile];
            int offsetX = posX - col * tileWidth >> 10;
            int offsetY;
            if ((offsetY = posY - row * tileHeight) >= slopeTable[slope][offsetX]) {
                return;
            }
            if (rowOffsets[col] == row || spawnKind == 0) {
                posY = slopeTable[slope][offsetX] + row * tileHeight;
                markForRemoval();
            }
            return;
        } catch (Exception e) {
            System.out.println("Error in MO/tick : ");
            e.printStackTrace();
            System.out.println(new StringBuffer().append("mo_type=").append(objectType).toString());
            markForRemoval();
            return;
        }
    }

    /**
     * Common move step: handles falling out of the world, dying animations, gravity and target
     * choice, then calls moveWithCollision and updates facing, animation and the platform below.
     */
    public final void move(int dx, int dy) {
        // Below the world bottom. The player, if not already falling, loses a quarter of maxLife
        // without a number, then is removed when out of lives and life, or else starts the fall
        // sequence and loses its mount. Other non-bullets are removed.
        if (posY + height < 0) {
            if (this == gameWorld.player) {
                if (!gameWorld.playerFall) {
                    damage(-(maxLife >> 2), false, null);
                    System.out.println(new StringBuffer().append(life).append("----------------------life --").toString());
                    if (gameWorld.player.lives <= 0 && life <= 0) {
                        markForRemoval();
                    } else {
                        System.out.println(new StringBuffer().append("game.playerfall------------->>")
                                .append(gameWorld.playerFall).toString());
                        velX = 0;
                        gameWorld.playerFall = true;
                        gameWorld.lastTimerStamp = nowTime;
                        if (gameWorld.player.riding) {
                            gameWorld.player.mount.markForRemoval();
                            gameWorld.player.riding = false;
                        }
                    }
                }
            } else if (objectType != 3) {
                markForRemoval();
                return;
            }
        }
        if (isAnimated) {
            if (activeFlags[13]) {
                // Flag 13: once the animation is done, hitInterval ms have passed since the last
                // knock-down and the agent is on the ground, it changes to state 14.
                if (animFinished && nowTime - lastHitStamp > hitInterval && onGround) {
                    ((Agent) this).changeState(14);
                }
            } else {
                // A dying non-player (flag 11, no life, animation done) is removed unless its kind
                // is 0; spawnType 4 also clears the world's dialogShown.
                if (activeFlags[11] && this != gameWorld.player && life <= 0 && animFinished) {
                    Agent agent = (Agent) this;
                    if (agent.kind != 0) {
                        markForRemoval();
                    }
                    if (agent.spawnType == 4) {
                        gameWorld.dialogShown = false;
                    }
                }
            }
        }
        if (this == gameWorld.player) {
            // Remembers the last firm ground; while airborne above it, lastFacing follows the
            // drift direction.
            if (onGround && !onPlatform) {
                lastGroundX = posX;
                lastGroundY = posY;
                lastFacing = facingDir;
            } else if (posY > lastGroundY) {
                if (posX > lastGroundX) {
                    lastFacing = 1;
                } else if (posX < lastGroundX) {
                    lastFacing = 0;
                }
            }
        }
        // Gravity lowers dy each move while isGrounded, down to -15360 per move: dy 0 becomes
        // -1500.
        if (isGrounded && (dy -= gravity) < -15360) {
            dy = -15360;
        }
        ActionNode targets;
        // Picks the list this object collides with by team, with exceptions for team 1 type 7
        // objects other than spawnType 2 and for kind 43 bosses.
        if (teamSide == 1) {
            targets = gameWorld.allyTeamList;
        } else {
            targets = gameWorld.enemyTeamList;
        }
        if (teamSide == 1 && objectType == 7 && spawnType != 2) {
            targets = gameWorld.bulletList;
        }
        if (teamSide == 1 && objectType == 12 && ((Agent) this).kind == 43) {
            targets = gameWorld.allyTeamList;
        }
        // Remembers whether it was on the ground before a non-rising move, so targetDirty is set
        // on the tick it lands.
        boolean wasGrounded = dy > 0 ? false : onGround;
        moveWithCollision(dx, dy, targets);
        targetDirty = !wasGrounded && onGround;
        // Facing follows the real displacement; on a platform only own motion (dx not 0) turns it,
        // so being carried does not.
        if (posX - prevX > 0) {
            if (!onPlatform || dx != 0) {
                facingDir = 1;
            }
            isMoving = true;
        } else if (prevX - posX > 0) {
            if (!onPlatform || dx != 0) {
                facingDir = 0;
            }
            isMoving = true;
        } else {
            isMoving = false;
        }
        // Animated objects swap to the boxes for the new facing.
        if (prevFacing != facingDir) {
            prevFacing = facingDir;
            if (isAnimated) {
                setFacingBoxes(facingDir);
            }
        }
        // Transient objects animate on every move.
        if (isTransient) {
            updateAnimation();
        }
        // Platform lookup at the horizontal centre, when landing or when none is known.
        if (needsTarget) {
            if (targetNode == null) {
                targetDirty = true;
            }
            if (targetDirty) {
                targetDirty = false;
                targetNode = gameWorld.getPlatformAt(posX + halfWid, posY);
            }
        }
    }

    /**
     * Draws at screen coordinates: world y points up, so screen y is offsetY + screenHeight - y -
     * h. Objects more than 100 pixels outside the view are skipped, except agents and bosses;
     * skipped animated objects still advance frames.
     */
    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        int h = height >> 10;
        int w = width >> 10;
        int x = posX >> 10;
        int y = posY >> 10;
        int screenX;
        if ((screenX = offsetX + x) <= gameWorld.viewWidth + 100 && screenX + w >= -100 || objectType == 1
                || objectType == 12) {
            if (objectType == 2) {
                // Channels are 8.8 fixed point: red's high byte moves to bits 16-23, green stays
                // in 8-15 and blue drops to 0-7; red 255 << 8 gives 0xff0000.
                graphics.setColor(0xff000000 | (colorR & 0xff00) << 8 | colorG & 0xff00 | colorB >> 8 & 0xff);
                graphics.fillRect(screenX, offsetY + GameCanvas.screenHeight - y - h, w, h);
                return;
            }
            if (objectType == 13) {
                // Score numbers print frameDuration, which spawnScoreEffect sets to the score.
                Sprite.drawNumber(graphics, new StringBuffer().append("").append(frameDuration).toString(), screenX - 7,
                        offsetY + GameCanvas.screenHeight - y, 3);
                return;
            }
            if (objectType == 15) {
                // The combo counter draws at a fixed screen place, not at the object.
                Sprite.frameSprites[118][0].draw(graphics, 0, 85);
                Sprite.drawText(graphics, Sprite.frameSprites[119], new StringBuffer().append("").append(comboCount).toString(),
                        60, 85, 19);
                return;
            }
            if (objectType == 16) {
                if (damageShown == 0) {
                    gameWorld.arrowHintSprite.draw(graphics, screenX - 7 - 15, offsetY + GameCanvas.screenHeight - y - h + 10);
                    return;
                }
                Sprite.frameSprites[134][1].draw(graphics, screenX - 7 - 15, offsetY + GameCanvas.screenHeight - y - h + 10);
                Sprite.drawText(graphics, Sprite.frameSprites[119], new StringBuffer().append("").append(damageShown).toString(),
                        screenX - 7, offsetY + GameCanvas.screenHeight - y - h, 19);
                return;
            }
            if (objectType == 18) {
                spriteFrames[0].draw(graphics, screenX - 30 - 7, offsetY + GameCanvas.screenHeight - y - h - 85);
                return;
            }
            if (objectType == 19) {
                Sprite.frameSprites[64][5].draw(graphics, screenX - 30 - 7, offsetY + GameCanvas.screenHeight - y - h - 85);
                Sprite.frameSprites[178][0].draw(graphics, screenX - 7 - 3, offsetY + GameCanvas.screenHeight - y - h - 83);
                Sprite.drawText(graphics, Sprite.frameSprites[177], new StringBuffer().append("").append(damageShown).toString(),
                        screenX - 7 + 7, offsetY + GameCanvas.screenHeight - y - h - 86, 12);
                return;
            }
            if (objectType == 17) {
                Sprite.frameSprites[135][0].draw(graphics, screenX - 30 - 7, offsetY + GameCanvas.screenHeight - y - h - 85);
                Sprite.frameSprites[134][0].draw(graphics, screenX - 7 - 8, offsetY + GameCanvas.screenHeight - y - h - 80);
                Sprite.drawText(graphics, Sprite.frameSprites[119], new StringBuffer().append("").append(damageShown).toString(),
                        screenX - 7, offsetY + GameCanvas.screenHeight - y - h - 87, 19);
                return;
            }
            // Letters stack downward one font height apart, each shifted by its bobbing offset.
            if (objectType == 14) {
                for (int k = 0; k < floatText.length(); k++) {
                    graphics.drawChar(floatText.charAt(k), letterOffsets[k] + offsetX + x - 7,
                            offsetY + GameCanvas.screenHeight - y + k * GameScreen.plainFont.getHeight() + 2, 0);
                }
                return;
            }
            // Sprite objects use the view height and the shake offset while scrolling.
            int baseY = offsetY + gameWorld.viewHeight - y - h;
            if (gameWorld.scrolling) {
                baseY += gameWorld.scrollDirection;
            }
            int drawY = baseY - GameCanvas.screenShiftY;
            if (objectType == 7) {
                // Blinking object: hidden while arrowBlink is 5 or more; the left and right halves
                // of the map use different draw calls.
                if (spawnType == 3) {
                    if (gameWorld.arrowBlink < 5) {
                        if (posX >> 10 < gameWorld.mapWidth >> 1) {
                            spriteFrames[0].drawFull(graphics, screenX + 40, drawY + hitOffsetY + dropValue - 5, 0);
                            return;
                        }
                        spriteFrames[0].draw(graphics, screenX + 40, drawY + hitOffsetY + dropValue - 5);
                    }
                    return;
                }
                if (spawnType == 7) {
                    if (gameWorld.showSigns) {
                        spriteFrames[spriteIndex].draw(graphics, screenX, drawY + hitOffsetY);
                    }
                    return;
                }
            }
            byte frame;
            // Animated frame when there is one, else the still spriteIndex.
            if (!isFixedFrame && currentFrames != null) {
                frame = currentFrames[frameIndex];
            } else {
                frame = spriteIndex;
            }
            if (objectType == 1 && ((Agent) this).state != 0) {
                // orbiting shield sprites
                Agent orbiter = (Agent) this;
                int groundY = offsetY + GameCanvas.screenHeight - y;
                int centerX = offsetX + (posX + halfWid >> 10);
                int orbitY = groundY - (height >> 11) - 6;
                int angle = orbiter.orbitAngle;
                Sprite[] orbitSprites;
                if (orbiter.state == 2) {
                    orbitSprites = Sprite.frameSprites[29];
                } else {
                    orbitSprites = Sprite.frameSprites[24];
                }
                int orbitX = centerX - (orbitSprites[0].width >> 1);
                orbitY -= 35;
                int length = orbitSprites.length;
                orbiter.orbitFrame %= length;
                int orbitFrame = orbiter.orbitFrame;
                for (int k = 0; k < 7; k++) {
                    int dx = sin(angle) * orbiter.orbitRadius >> 10;
                    int dy = cos(angle) * orbiter.orbitRadius >> 10;
                    orbitSprites[orbitFrame].draw(graphics, orbitX + dx, orbitY + dy);
                    orbitFrame = (orbitFrame + 1) % length;
                    angle = (angle + 51) % 360;
                }
            }
            Agent monster;
            if (objectType == 5 && isStrobing && (monster = (Agent) this).kind < 39) {
                Sprite.frameSprites[19][0].draw(graphics, screenX, drawY - 20);
                // Health bar: ratio runs 0 to 255 and the colour goes from red when empty to blue
                // when full. Half life, ratio 127, gives red 128 and blue 126.
                int ratio = life * 255 / maxLife;
                int barWidth = Sprite.frameSprites[19][0].width - 4;
                if (ratio < 0) {
                    ratio = 0;
                }
                if (ratio > 255) {
                    ratio = 255;
                }
                int red = 255 + (ratio * -255 >> 8);
                int green = 0 + (ratio * 0 >> 8);
                int blue = 0 + (ratio * 255 >> 8);
                // Width rounds to nearest: (barWidth * ratio + 127) >> 8.
                int fill = barWidth * ratio + 127 >> 8;
                graphics.setColor(red, green, blue);
                graphics.fillRect(screenX + 2, drawY - 20 + 2, fill, 3);
            }
            if (isAnimated) {
                if (gameWorld.player != null && this == gameWorld.player && !onPlatform
                        && gameWorld.player.curActGrade < 4 && life > 0) {
                    // Followers are drawn only for a live player not on a platform, below action
                    // grade 4, while the game is not paused.
                    if (followA != null && !gameWorld.paused) {
                        followA.drawAnimation(graphics, screenX + (w >> 1) - (velX >> 8), drawY + h + (velY >> 8),
                                gameWorld.gameStatus == 0, facingDir == 0, false);
                    }
                    if (followB != null && !gameWorld.paused) {
                        followB.drawAnimation(graphics, screenX + (w >> 1) - (velX >> 9), drawY + h + (velY >> 9),
                                gameWorld.gameStatus == 0, facingDir == 0, false);
                    }
                }
                if (this == gameWorld.player) {
                    gameWorld.arrowY = drawY - h;
                }
                // Drawn at the horizontal centre and bottom; drawAnimation advances frames only
                // when its fourth argument is false, which here is whenever gameStatus is not 0 or
                // a hidden weapon is held.
                drawAnimation(graphics, screenX + (w >> 1), drawY + h + hitOffsetY,
                        gameWorld.gameStatus == 0 && (!hasWeapon || gameWorld.showWeapons), facingDir == 0, false);
            } else if (isSprite) {
                // Out-of-range frames fall back to 0.
                if (frame >= spriteFrames.length) {
                    frame = 0;
                }
                spriteFrames[frame].draw(graphics, screenX, drawY + hitOffsetY);
            }
            // drawOverlay gets the object's screen x and ground line.
            drawOverlay(graphics, screenX, offsetY + GameCanvas.screenHeight - y);
            return;
        }
        if (isAnimated) {
            animFinished = advanceFrame();
        }
    }

    /**
     * Does nothing here; being public and not final, a subclass can draw on top of the object by
     * overriding it.
     */
    public void drawOverlay(Graphics graphics, int x, int y) {}

    /**
     * Picks the frame group from ground state, movement, facing and hit flash, then steps frames
     * by time for objects using simple frame groups.
     */
    private void updateAnimation() {
        try {
            byte[] previousFrames = this.currentFrames;
            if (animFrames == null) {
                return;
            }
            // On the ground the group loops; in the air it holds its last frame.
            if (onGround) {
                keepFrame = true;
                // wasAirborne is set while airborne, so the first grounded tick can kick up dust and
                // show the landing pose.
                if (wasAirborne && kicksDust) {
                    // Landing kicks up dust near the feet, moving against the last sideways step.
                    spawnEffect(gameWorld, (byte) 2, posX - velX + (facingDir == 0 ? halfWid : halfWid - 6144), posY,
                            -velX / 2, 2048, 1, 1, 255);
                }
                // The landing group plays only when group 4 exists and the object stands still.
                if (wasAirborne && animFrames[4] != null && velX == 0) {
                    wasAirborne = false;
                    if (facingDir == 0) {
                        this.currentFrames = animFrames[4];
                    } else {
                        this.currentFrames = animFrames[5];
                    }
                } else {
                    wasAirborne = false;
                    if (facingDir == 0) {
                        if (isMoving) {
                            this.currentFrames = animFrames[0];
                        } else {
                            this.currentFrames = animFrames[2];
                        }
                    } else if (isMoving) {
                        this.currentFrames = animFrames[1];
                    } else {
                        this.currentFrames = animFrames[3];
                    }
                }
            } else {
                keepFrame = false;
                wasAirborne = true;
                if (velY > 0) {
                    if (facingDir == 0) {
                        this.currentFrames = animFrames[6];
                    } else {
                        this.currentFrames = animFrames[8];
                    }
                } else if (facingDir == 0) {
                    this.currentFrames = animFrames[7];
                } else {
                    this.currentFrames = animFrames[9];
                }
            }
            // The strobe group shows for strobeLength ms after a hit, then strobing ends.
            if (isStrobing && nowTime - strobeStart < strobeLength && animFrames[10] != null) {
                if (facingDir == 0) {
                    this.currentFrames = animFrames[10];
                } else {
                    this.currentFrames = animFrames[11];
                }
            } else if (isStrobing && nowTime - strobeStart > strobeLength) {
                isStrobing = false;
            }
            // A new group restarts at frame 0 with a fresh timer.
            if (this.currentFrames != previousFrames) {
                frameIndex = 0;
                frameTime = nowTime;
                return;
            }
            // Frames advance once more than frameDuration ms of team clock have passed, so at 70 a
            // frame lasts 71 ms or more.
            if (nowTime - frameTime > frameDuration) {
                frameTime = nowTime;
                frameIndex++;
                // At the end of a group: bullets always loop, effects (type 4) are removed, kind
                // 31 moves from phase 3 to 5 or 4 to 2 with a new animation, and fragments in
                // states 45/46 are removed.
                if (frameIndex == this.currentFrames.length) {
                    if (objectType == 3) {
                        keepFrame = true;
                    }
                    if (keepFrame) {
                        frameIndex = 0;
                        if (wasAirborne) {
                            wasAirborne = false;
                        }
                    } else {
                        frameIndex--;
                    }
                    if (objectType == 4) {
                        markForRemoval();
                    }
                    Agent monster;
                    if (objectType == 5 && (monster = (Agent) this).kind == 31) {
                        int facingLeft = facingDir == 0 ? 1 : 0;
                        switch (monster.phase) {
                            case 3:
                                monster.phase = 5;
                                setAnimation(facingLeft != 0 ? (byte) 17 : (byte) 18);
                                break;
                            case 4:
                                monster.phase = 2;
                                setAnimation(facingLeft != 0 ? (byte) 19 : (byte) 20);
                                break;
                            default:
                                break;
                        }
                    }
                    if (objectType == 3 && (actionState == 45 || actionState == 46)) {
                        markForRemoval();
                        return;
                    }
                } else {
                    MovingObject spark;
                    // Type 7 objects of spawnType 2 emit a slower spark on the last frame of each
                    // cycle.
                    if (frameIndex == this.currentFrames.length - 1 && objectType == 7 && spawnType == 2
                            && (spark = spawnEffect(gameWorld, (byte) 2, posX + halfWid - 2048, posY + height + 2048, 0,
                                    2048, 5, 5, 255)) != null) {
                        spark.frameDuration = 250L;
                    }
                }
            }
            return;
        } catch (Exception e) {
            // Exceptions only print; the object carries on.
            e.printStackTrace();
            return;
        }
    }

    /**
     * Creates a coloured square particle (type 2) whose colour fades from start to end over about
     * 255 / fade ticks while life 255 falls by fade each tick. fade must be 1 to 255 so 255 / fade
     * is not zero. Example fade 40: 6 steps, red 255 to 0 moves -10880 per tick.
     */
    public static final void spawnParticle(InGame game, int x, int y, int spreadX, int spreadY, int startR, int startG,
            int startB, int endR, int endG, int endB, int fade) {
        int px = x >> 10;
        int py = y >> 10;
        if (spawnGate != 0) {
            if (px <= 0 || py <= 0 || px + 2 >= game.mapWidth || py + 2 >= game.mapPixelHeight) {
                return;
            }
            spawnGate++;
            MovingObject particle = new MovingObject();
            particle.setup((byte) 2, px, py, 2, 2, false);
            particle.colorR = startR << 8;
            particle.colorG = startG << 8;
            particle.colorB = startB << 8;
            particle.deltaR = (endR - startR << 8) / (255 / fade);
            particle.deltaG = (endG - startG << 8) / (255 / fade);
            particle.deltaB = (endB - startB << 8) / (255 / fade);
            particle.lifeDecay = -fade;
            // Random sideways speed strictly within spreadX pixels either way; vertical speed is
            // made upward.
            particle.velX = randomInt(spreadX) << 10;
            particle.velY = randomInt(spreadY) << 10;
            particle.velY = abs(particle.velY);
            particle.objectNode = game.effects;
            particle.objectNode.add(particle, null);
            particle.objectType = 2;
            particle.isActive = false;
            particle.isFixedFrame = true;
        }
    }

    /**
     * Queues the object on the world's removal list and zeroes attackPower so it deals no more
     * damage in the meantime.
     */
    public final void markForRemoval() {
        gameWorld.removalList.add(this, null);
        attackPower = 0;
    }

    /**
     * Unlinks the object from its list and runs its departure effects: spawners, explosions,
     * debris, respawns or a tutorial step.
     */
    public final void onDelete() {
        // Monsters: kind 39 is unlinked below level 12 or with life -1, which also returns; kind 0
        // returns at once with life -1 and is unlinked only below level 5; other monsters are
        // always unlinked.
        if (isAnimated && objectType == 5) {
            Agent monster = (Agent) this;
            System.out.println(new StringBuffer().append("delete --------------- ").append(monster.kind).toString());
            if (monster.kind == 39) {
                if (GameScreen.selectedLevel < 12 || life == -1) {
                    if (objectNode != null) {
                        objectNode.removeNode(objectNode.findNode(this));
                    }
                    objectNode = null;
                    if (life == -1) {
                        return;
                    }
                }
            } else if (monster.kind == 0) {
                if (life == -1) {
                    return;
                }
                if (GameScreen.selectedLevel < 5) {
                    if (objectNode != null) {
                        objectNode.removeNode(objectNode.findNode(this));
                    }
                    objectNode = null;
                }
            } else {
                if (objectNode != null) {
                    objectNode.removeNode(objectNode.findNode(this));
                }
                objectNode = null;
            }
        } else if (objectType == 12) {
            if (objectNode != null) {
                objectNode.removeNode(objectNode.findNode(this));
            }
            objectNode = null;
            Agent boss = (Agent) this;
            gameWorld.bossHp = 0;
            System.out.println(new StringBuffer().append("delete -------------MO_TYPE_BOSS-- ").append(boss.kind)
                    .toString());
        } else {
            if (objectNode != null) {
                objectNode.removeNode(objectNode.findNode(this));
            }
            objectNode = null;
        }
        // Follow-up by type; the labelled break leaves this switch.
        typeSwitch: switch (objectType) {
            case 1:
            case 5:
            case 12:
                {
                    Agent agent;
                    // An agent's partner is released and the link broken both ways.
                    if ((agent = (Agent) this).partner != null) {
                        agent.partner.released = true;
                        agent.partner.partner = null;
                        agent.partner = null;
                    }
                    // Only roles 2 and 4 with a spawner trigger it again, re-centred where the
                    // agent died; without that, role 0 starts the death screen.
                    if (agent.role != 2 && agent.role != 4 || agent.spawner == null) {
                        if (agent.role == 0) {
                            gameWorld.startDeathScreen();
                        }
                        break;
                    }
                    // A group is re-centred and run too, otherwise the spawner is re-centred; the
                    // spawner runs in both cases.
                    if (agent.group != null) {
                        agent.group.originX = posX + halfWid;
                        agent.group.originY = posY + height / 2;
                        agent.group.delay--;
                        agent.group.execute();
                    } else {
                        agent.spawner.originX = posX + halfWid;
                        agent.spawner.originY = posY + height / 2;
                    }
                    agent.spawner.delay--;
                    agent.spawner.execute();
                    return;
                }
            case 2:
                spawnGate--;
                return;
            case 3:
                // Bullets with life 0 or more explode by actionState: sparks and particles, a
                // directional puff, debris for ownerless 4/14, or four fragment bullets at 1-pixel
                // offsets for 8 and 47.
                if (life >= 0) {
                    switch (actionState) {
                        case 0:
                        case 2:
                        case 9:
                        case 10:
                        case 15:
                            {
                                spawnEffect(gameWorld, (byte) 0, posX - velX / 2, posY, 0, 1024, 3, 3, life);
                                spawnParticle(gameWorld, posX + halfWid, posY + height / 2, 20, 60, 255, 0, 60, 0, 0, 0, 40);
                                spawnParticle(gameWorld, posX + halfWid, posY + height / 2, 20, 60, 255, 0, 60, 0, 0, 0, 40);
                                spawnParticle(gameWorld, posX + halfWid, posY + height / 2, 20, 60, 255, 100, 100, 0, 0, 0, 60);
                                break typeSwitch;
                            }
                        case 1:
                            {
                                spawnEffect(gameWorld, (byte) 1, posX, posY, velocityX / 2, 3072, 3, 3, life - 30);
                                break typeSwitch;
                            }
                        case 4:
                        case 14:
                            if (ownerObject == null) {
                                spawnDebris(gameWorld, 1, posX, posY + 17000);
                                spawnDebris(gameWorld, 1, posX, posY + 17000);
                                spawnDebris(gameWorld, 1, posX, posY + 17000);
                                break typeSwitch;
                            }
                            break;
                        case 8:
                            createBullet(ownerObject, gameWorld, (byte) 45, posX >> 10, posY >> 10, 0);
                            createBullet(ownerObject, gameWorld, (byte) 45, (posX >> 10) - 1, (posY >> 10) + 1, 0);
                            createBullet(ownerObject, gameWorld, (byte) 45, (posX >> 10) - 1, (posY >> 10) - 1, 0);
                            createBullet(ownerObject, gameWorld, (byte) 45, (posX >> 10) + 1, (posY >> 10) + 1, 0);
                            break;
                        case 47:
                            // Monster-owned 47 splits into state 46 fragments; otherwise state 45,
                            // and an ownerless one also counts down bonusFrames, ending with
                            // status 4 and a pause at 0.
                            if (ownerObject != null && ownerObject.objectType == 5) {
                                createBullet(ownerObject, gameWorld, (byte) 46, posX >> 10, posY >> 10, 0);
                                createBullet(ownerObject, gameWorld, (byte) 46, (posX >> 10) - 1, (posY >> 10) + 1, 0);
                                createBullet(ownerObject, gameWorld, (byte) 46, (posX >> 10) - 1, (posY >> 10) - 1, 0);
                                createBullet(ownerObject, gameWorld, (byte) 46, (posX >> 10) + 1, (posY >> 10) + 1, 0);
                                break typeSwitch;
                            }
                            createBullet(ownerObject, gameWorld, (byte) 45, posX >> 10, posY >> 10, 0);
                            createBullet(ownerObject, gameWorld, (byte) 45, (posX >> 10) - 1, (posY >> 10) + 1, 0);
                            createBullet(ownerObject, gameWorld, (byte) 45, (posX >> 10) - 1, (posY >> 10) - 1, 0);
                            createBullet(ownerObject, gameWorld, (byte) 45, (posX >> 10) + 1, (posY >> 10) + 1, 0);
                            if (ownerObject == null) {
                                gameWorld.bombExploded = true;
                                if (--gameWorld.bonusFrames <= 0) {
                                    gameWorld.paused = true;
                                    gameWorld.gameStatus = 4;
                                    break typeSwitch;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 4:
                // Gives the effect place back.
                effectCount--;
                return;
            case 6:
                // Debris releases its place in the same cap.
                effectCount--;
                return;
            case 7:
                // Platforms (spawnType 4) leave quietly; others burst, except spawnType 3, with
                // debris unless spawnType 1, and a parent node is reset and re-run from the
                // object's centre.
                if (spawnType == 4) {
                    return;
                }
                if (spawnType != 3) {
                    int centerX = posX + halfWid;
                    int centerY = posY + (height >> 1);
                    spawnEffect(gameWorld, (byte) 0, centerX, centerY, 512, 1024, 1, 8, 255);
                    spawnEffect(gameWorld, (byte) 0, centerX, centerY, -512, 1024, 2, 8, 255);
                    spawnEffect(gameWorld, (byte) 0, centerX, centerY, 512, 1024, 3, 8, 200);
                    if (spawnType != 1) {
                        spawnDebris(gameWorld, 1, centerX, centerY);
                        spawnDebris(gameWorld, 1, centerX, centerY);
                    }
                }
                if (parentNode != null) {
                    parentNode.counter = 0;
                    parentNode.originX = posX + halfWid;
                    parentNode.originY = posY + height / 2;
                    parentNode.associatedObject = null;
                    parentNode.execute();
                    parentNode = null;
                    return;
                }
                break;
            case 8:
                // Drops lower their parent's counter and re-run it.
                if (parentNode != null) {
                    parentNode.counter--;
                    parentNode.execute();
                    parentNode = null;
                    return;
                }
                break;
            case 9:
                // Each falling object spawns a replacement, keeping the count steady; kind 0 also
                // splashes three particles when in view.
                if (spawnKind == 0) {
                    spawnFallingObject(gameWorld, 0);
                    if (posX >= gameWorld.viewLeft && posX <= gameWorld.viewRight) {
                        spawnParticle(gameWorld, posX, posY, 20, 30, 255, 255, 255, 30, 30, 128, 30);
                        spawnParticle(gameWorld, posX, posY, 20, 30, 255, 255, 255, 30, 30, 128, 30);
                        spawnParticle(gameWorld, posX, posY, 20, 30, 255, 255, 255, 30, 30, 128, 30);
                        return;
                    }
                    break;
                }
                spawnFallingObject(gameWorld, 1);
                return;
            case 11:
                // A mount deleted while the player rides makes the player play its defendAction.
                if (gameWorld.player.riding) {
                    gameWorld.player.setAction(gameWorld.player.defendAction, facingDir, true, false);
                    return;
                }
                break;
            case 14:
                // On level 0 the end of floating text advances the tutorial.
                if (GameScreen.selectedLevel == 0) {
                    gameWorld.nextTutorialStep();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unforced variant: respects the effect cap.
     */
    public static final MovingObject spawnEffect(InGame game, byte kind, int x, int y, int vx, int vy, int spreadX,
            int spreadY, int fade) {
        return spawnEffect(game, kind, x, y, vx, vy, spreadX, spreadY, fade, false);
    }

    /**
     * Creates a short effect (type 4) at fixed-point x, y jittered by a few pixels. Returns null
     * when effectCount is 10 and force is false; a forced effect still counts. kind must be 0, 1,
     * 2 or 5, as others leave no frames.
     */
    public static final MovingObject spawnEffect(InGame game, byte kind, int x, int y, int vx, int vy, int spreadX,
            int spreadY, int fade, boolean force) {
        if (effectCount == 10 && !force) {
            return null;
        }
        effectCount++;
        MovingObject effect = new MovingObject();
        int w = 0;
        int h = 0;
        int px = x >> 10;
        int py = y >> 10;
        // A zero spread would make randomInt divide by zero, so 2 is used.
        if (spreadX == 0) {
            spreadX = 2;
        }
        if (spreadY == 0) {
            spreadY = 2;
        }
        int startX = px + randomInt(spreadX);
        int startY = py + randomInt(spreadY);
        effect.isGrounded = false;
        effect.isActive = false;
        effect.spawnKind = kind;
        effect.isTransient = true;
        effect.velX = vx;
        effect.velY = vy;
        switch (kind) {
            case 0:
                effect.frameDuration = 70L;
                effect.spriteFrames = Sprite.frameSprites[16];
                effect.setAnimation((byte) 4);
                w = 16;
                h = 16;
                break;
            case 1:
                effect.frameDuration = 70L;
                effect.spriteFrames = Sprite.frameSprites[16];
                // Kinds 1 and 5 pick their animation by direction.
                effect.setAnimation(vx > 0 ? (byte) 6 : (byte) 33);
                w = 16;
                h = 16;
                break;
            case 2:
                effect.frameDuration = 70L;
                effect.spriteFrames = Sprite.frameSprites[30];
                effect.setAnimation((byte) 7);
                h = 6;
                w = 8;
                effect.isSprite = true;
                break;
            case 5:
                effect.frameDuration = 70L;
                effect.spriteFrames = Sprite.frameSprites[16];
                effect.setAnimation(vx > 0 ? (byte) 4 : (byte) 33);
                h = 38;
                w = 61;
                effect.isSprite = true;
                break;
            default:
                break;
        }
        if (fade > 255) {
            fade = 255;
        }
        if (fade < 0) {
            fade = 0;
        }
        // fade chooses the starting frame: 255 starts at 0, lower values start later and so end
        // sooner; e.g. 8 frames and fade 140 start at (115 * 8) >> 8 = 3.
        effect.frameIndex = (byte) ((255 - fade) * effect.currentFrames.length >> 8);
        // setup comes last because it sets the position, centred vertically on startY.
        effect.setup((byte) 4, startX, startY - h / 2, w, h, false);
        effect.objectNode = game.effects;
        effect.objectNode.add(effect, null);
        return effect;
    }

    /**
     * Spawns a falling object (type 9) in the back effect list around the view. Kind 0 falls
     * straight down at 6000 to 8999 units per tick; kind 1 starts at view height half a view to
     * the right and drifts left by up to 9 pixels per tick.
     */
    public static final void spawnFallingObject(InGame game, int kind) {
        MovingObject drop;
        int startX;
        int startY;
        int col;
        do {
            drop = new MovingObject();
            // x lies within half a view on either side of its centre, in fixed point; y starts at
            // one and a half times the map height.
            startX = (game.viewRight + game.viewLeft >> 1) + randomInt(game.viewRight - game.viewLeft >> 1);
            startY = groundLimit + (groundLimit >> 1);
        } while ((col = startX >> 10) < 0 || col >= worldLimit);
        int row = startY >> 10;
        int dropX = col + randomInt(5);
        if (kind == 0) {
            drop.isGrounded = false;
            drop.isActive = false;
            drop.isTransient = false;
            drop.velX = 0;
            drop.velY = randomInt(3000);
            // Speeds are made non-positive, so both kinds fall.
            if (drop.velY > 0) {
                drop.velY = -drop.velY;
            }
            drop.velY -= 6000;
            drop.gravity = 0;
            drop.lifeDecay = 0;
            drop.isFixedFrame = true;
            drop.spriteFrames = Sprite.frameSprites[38];
            drop.spriteIndex = 0;
            drop.setup((byte) 9, dropX, row, 1, 7, false);
        } else {
            int dropY = game.viewHeight;
            drop.isGrounded = false;
            drop.isActive = false;
            drop.isTransient = false;
            drop.isFixedFrame = true;
            drop.velX = randomInt(10) << 10;
            drop.velY = randomInt(3000);
            if (drop.velY > 0) {
                drop.velY = -drop.velY;
            }
            if (drop.velX > 0) {
                drop.velX = -drop.velX;
            }
            drop.velY -= 6000;
            int shiftedX = dropX + game.viewWidth / 2;
            drop.gravity = 0;
            drop.lifeDecay = 0;
            drop.spriteFrames = Sprite.frameSprites[31];
            // Faster drifters (beyond 5000 units) use the second sprite.
            if (drop.velX < -5000) {
                drop.spriteIndex = 1;
            }
            drop.setup((byte) 9, shiftedX, dropY, 3, 3, false);
        }
        drop.objectNode = game.backEffectList;
        drop.objectNode.add(drop, null);
        drop.spawnKind = (byte) kind;
        drop.isSprite = true;
    }

    /**
     * Two-side mode: once every spawn point is collected, the player starts at one of its own
     * side's points, chosen at random.
     */
    public static final void spawnPlayerAlly(InGame game, int whichPlayer) {
        // points must not be empty: randomIndex would divide by zero.
        ActionNode[] points = game.allySpawnPoints.toArray();
        ActionNode spawn = points[randomIndex(points.length)];
        game.player = new Agent((byte) whichPlayer, spawn.posX >> 10, spawn.posY >> 10, game.allyTeamList, (byte) 0);
    }

    /**
     * Creates a decor flag object with life -1, so damage ignores it; kinds below 3 pick sprite 0
     * for kind 0 and 1 otherwise, drawn 4 pixels higher. No setup runs here.
     */
    public static final MovingObject createFlag(InGame game, int kind) {
        MovingObject flag = new MovingObject();
        flag.isTransient = false;
        if (kind < 3) {
            flag.spriteIndex = (byte) (kind == 0 ? 0 : 1);
            flag.hitOffsetY = 4;
        } else {
            flag.spriteIndex = 0;
        }
        flag.objectNode = game.decorList;
        flag.objectNode.add(flag, null);
        flag.needsTarget = true;
        flag.spawnType = (byte) kind;
        flag.updateTargetNode();
        flag.life = -1;
        return flag;
    }

    /**
     * Debris (type 6) sharing the effect cap. Sideways speed is -5 to 5 pixels; vertical
     * randomInt(4) << 10 is always below 5120, so it becomes 5120 minus it, 2048 to 8192 upward,
     * and gravity then brings it down.
     */
    private static MovingObject spawnDebris(InGame game, int kind, int x, int y) {
        if (effectCount == 10) {
            return null;
        }
        effectCount++;
        MovingObject debris = new MovingObject();
        int px = x >> 10;
        int py = y >> 10;
        int startX = px + randomInt(5);
        int startY = py + randomInt(5);
        debris.isActive = false;
        debris.isTransient = false;
        debris.velX = randomInt(6) << 10;
        debris.velY = randomInt(4) << 10;
        debris.lifeDecay = 0;
        if (debris.velY < 5120) {
            debris.velY = -debris.velY + 5120;
        }
        debris.spriteIndex = (byte) randomIndex(2);
        debris.setup((byte) 6, startX, startY - 4, 8, 8, false);
        debris.objectNode = game.effects;
        debris.objectNode.add(debris, null);
        return debris;
    }

    /**
     * Applies amount (negative harms) to life with side effects: damage statistics, combo
     * protection, the hit flash and number, and onLifeChanged when life changes.
     */
    public final void damage(int amount, boolean showNumber, MovingObject attacker) {
        if (objectType == 1) {
            Agent agent = (Agent) this;
            if (amount < 0) {
                // damageTaken grows by the size of the hit, and an agent owner of a bullet is
                // credited the same.
                agent.damageTaken -= amount;
            }
            if (attacker != null && attacker.objectType == 3 && attacker.ownerObject != null
                    && attacker.ownerObject.objectType == 1) {
                ((Agent) attacker.ownerObject).damageDealt -= amount;
            }
            // A combo slot at 0 cuts agent damage to 70 percent: -100 becomes -70.
            for (int k = 0; k < comboSlots.length; k++) {
                if (comboSlots[k] == 0) {
                    amount = amount * 70 / 100;
                    System.out.println("\u5438\u6536\u4f24\u5bb3\u3002\u3002\u3002\u3002");
                    break;
                }
            }
        } else if (objectType == 5 || objectType == 12) {
            Agent monster = (Agent) this;
            // Monsters above half life record when they were last hurt.
            if (life > maxLife >> 1) {
                monster.lastDamageTime = nowTime;
            }
        }
        // Life -1 marks objects that cannot be hurt.
        if (life == -1) {
            return;
        }
        // Zero or positive amounts become a 1-point hit, so this never heals.
        if (amount >= 0) {
            amount = -1;
        }
        int newLife;
        if ((newLife = life + amount) < 0) {
            newLife = 0;
        } else if (newLife > maxLife) {
            newLife = maxLife;
        }
        // With showNumber the attacker must be non-null: its x decides which way the number
        // drifts.
        if (amount < 0 && showNumber) {
            isStrobing = true;
            strobeStart = nowTime;
            spawnDamageNumber(posX + halfWid + randomInt(40960), posY + height + randomIndex(51200), -amount,
                    posX < attacker.posX, -10);
        }
        if (newLife != life) {
            life = newLife;
            // Bosses mirror life into the world's boss bar.
            if (objectType != 5 && objectType == 12) {
                gameWorld.bossHp = life;
            }
            onLifeChanged(attacker);
        }
    }

    /**
     * flag must be below flagCount.
     */
    public final void setTriggered(int flag) {
        triggeredFlags[flag] = true;
    }

    public final boolean isActiveFlag(int flag) {
        return activeFlags[flag];
    }

    public final boolean isTriggered(int flag) {
        return triggeredFlags[flag];
    }

    /**
     * Reacts to a life change. At zero it handles score, experience, death and drops; above zero,
     * animated agents play their hit reaction.
     */
    public final void onLifeChanged(MovingObject attacker) {
        // Life reached zero: rewards come first if the player or the player's bullet caused it,
        // then the type decides removal, death or a state change.
        if (life == 0) {
            if (attacker != null && attacker == gameWorld.player
                    || attacker != null && attacker.ownerObject == gameWorld.player && attacker.objectType == 3) {
                // Type 7 objects give 100 for spawnType 0 and 250 for spawnType 2, with a floating
                // number.
                if (objectType != 5 && objectType != 12) {
                    if (objectType == 7) {
                        if (spawnType == 0) {
                            pendingScore += 100L;
                            spawnScoreEffect(posX + halfWid, posY + (height >> 1), 100, -10);
                        } else if (spawnType == 2) {
                            pendingScore += 250L;
                            spawnScoreEffect(posX + halfWid, posY + (height >> 1), 250, -10);
                        }
                    }
                } else {
                    // Monsters and bosses give their rankExp as score and rankExp times the stage
                    // as experience. Example: rankExp 90 on stage 2 adds 180; with the player
                    // needing 120, one level-up leaves 60.
                    pendingScore += rankExp;
                    totalExp += rankExp * GameScreen.currentStage;
                    if (playerLevel < maxLevel) {
                        if (totalExp >= gameWorld.player.rankExp) {
                            do {
                                totalExp -= gameWorld.player.rankExp;
                                gameWorld.player.levelUp(1);
                            } while (totalExp >= gameWorld.player.rankExp);
                            spawnIconEffect(Sprite.frameSprites[152], gameWorld.player.posX,
                                    gameWorld.player.posY, -1);
                            GameCanvas.instance.sfx[1].playBass();
                        }
                    } else if (totalExp > gameWorld.player.rankExp) {
                        totalExp = gameWorld.player.rankExp;
                    }
                    gameWorld.player.kills++;
                    if (isLaunched) {
                        gameWorld.wideView = false;
                    }
                    if (objectType == 12) {
                        byte drama;
                        // A boss with a drama id beyond the last seen records it and releases a
                        // spirit bullet (type 10), which homes on the player.
                        if ((drama = GameScreen.getDramaById(GameScreen.selectedLevel)) > InGame.lastDramaId) {
                            InGame.lastDramaId = drama;
                            int facing;
                            if (gameWorld.player.posX < posX) {
                                facing = 1;
                            } else {
                                facing = 0;
                            }
                            createBullet(this, gameWorld, (byte) 10, posX >> 10, (posY >> 10) + 20, facing);
                            System.out.println(new StringBuffer()
                                    .append("111111111111111sdfasdfasdfasdfwInGame.dramaedId\uff1a").append(InGame.lastDramaId)
                                    .toString());
                        }
                    } else if (killSound >= 0) {
                        // Alternates between two channels for the kill sound: only the one not
                        // already playing starts, the first if neither is. Nothing plays if both are.
                        boolean firstPlaying = GameCanvas.instance.soundPairs[killSound][0].playing;
                        boolean secondPlaying = GameCanvas.instance.soundPairs[killSound][1].playing;
                        if (firstPlaying && !secondPlaying) {
                            GameCanvas.instance.soundPairs[killSound][1].playBass();
                        } else if (!firstPlaying) {
                            GameCanvas.instance.soundPairs[killSound][0].playBass();
                        }
                    }
                }
            }
            // Mounts are removed.
            if (objectType == 11) {
                markForRemoval();
                return;
            }
            if (objectType == 5) {
                Agent monster;
                // Role 3 monsters die like agents; non-animated ones are removed; animated ones
                // drop a spirit bullet and enter state 11.
                if ((monster = (Agent) this).role == 3) {
                    killAgent(monster);
                    return;
                }
                if (!isAnimated) {
                    markForRemoval();
                    return;
                }
                int facing;
                if (gameWorld.player.posX < posX) {
                    facing = 1;
                } else {
                    facing = 0;
                }
                createBullet(this, gameWorld, (byte) 10, posX >> 10, (posY >> 10) + 20, facing);
                monster.changeState(11);
            } else {
                // Agents die, lose a life, lower the agent count and credit the shooter's kill.
                if (objectType == 1) {
                    Agent agent = (Agent) this;
                    killAgent(agent);
                    agent.deaths++;
                    agent.lives--;
                    GameScreen.agentCount--;
                    if (attacker != null && attacker.objectType == 3 && attacker.ownerObject != null
                            && attacker.ownerObject.objectType == 1) {
                        ((Agent) attacker.ownerObject).kills++;
                    }
                    return;
                }
                if (objectType == 7) {
                    markForRemoval();
                    return;
                }
                // A dead boss ends the boss fight.
                if (objectType == 12) {
                    gameWorld.bossFight = false;
                    return;
                }
            }
        } else if (isAnimated) {
            Agent agent = (Agent) this;
            if (attacker != null) {
                int effectX = posX + halfWid;
                int effectY = posY + (height >> 1);
                int effectVx = 512;
                if (attacker.posX > posX) {
                    effectX = posX - width;
                    effectVx = -512;
                }
                if (attacker.actionState != 10 && 18 != attacker.actionState && 17 != attacker.actionState
                        && 16 != attacker.actionState) {
                    if (attacker.isAnimated) {
                        if (attacker.objectType != 3) {
                            applyHitEffects((Agent) attacker);
                        } else {
                            // A bullet hitting while showing its bulletSeq frame flashes the
                            // screen; otherwise its agent owner's action effects apply.
                            if (attacker.bulletSeq == attacker.actionFrames[0]) {
                                flashScreen();
                            } else if (attacker.objectType == 3 && attacker.ownerObject != null) {
                                applyHitEffects((Agent) attacker.ownerObject);
                            }
                        }
                        // A hit during the attacker's heavy attack action knocks down, unless that
                        // action is also its attack action. Other hits only stagger, and a
                        // launched target is pushed 2 pixels away.
                        if (attacker.actionFrames[1] == attacker.heavyAttackAction && attacker.heavyAttackAction != attacker.attackAction) {
                            agent.changeState(13);
                            lastHitStamp = nowTime;
                        } else {
                            if (isLaunched) {
                                if (agent.posX < attacker.posX) {
                                    posX -= 2048;
                                } else {
                                    posX += 2048;
                                }
                            }
                            agent.changeState(12);
                        }
                    } else {
                        agent.changeState(12);
                    }
                    // A hit spark appears on the target, moving away from the attacker.
                    spawnEffect(gameWorld, (byte) 5, effectX, effectY, effectVx, 1024, 1, 8, 255);
                }
                // Homing states 16 to 18 flag their owner once they hit.
                if (16 == attacker.actionState || attacker.actionState == 17 || attacker.actionState == 18) {
                    attacker.ownerObject.pendingRemove = true;
                }
                return;
            }
            agent.changeState(12);
        }
    }

    /**
     * Starts a screen shake and flash on the shared world.
     */
    public static void flashScreen() {
        gameWorld.lastScrollStamp = gameWorld.gameTime;
        gameWorld.scrolling = true;
        gameWorld.flashScreen = true;
    }

    /**
     * Looks up the row of the attacker's action in actionTargets[attacker.spawnType] and applies
     * its effect codes to this target: 1 shake, 2 launch, 3 knock down. Other codes are skipped
     * and not recorded in flagBits.
     */
    private void applyHitEffects(Agent attacker) {
        int action = attacker.actionFrames[1];
        byte index = 0;
        byte found;
        while (true) {
            if (index >= actionTargets[attacker.spawnType].length) {
                found = -1;
                break;
            }
            if (actionTargets[attacker.spawnType][index][0] == action) {
                found = index;
                break;
            }
            index++;
        }
        if (found >= 0 && attacker.effectRows[found] != null) {
            Agent self = (Agent) this;
            for (int k = 0; k < attacker.effectRows[found].length; k++) {
                byte effect;
                switch (effect = attacker.effectRows[found][k]) {
                    case 1:
                        gameWorld.lastScrollStamp = gameWorld.gameTime;
                        gameWorld.scrolling = true;
                        break;
                    case 2:
                        // Launch: the first time, the target is lifted 16 pixels with gravity off
                        // and the view widened; an already launched target only flashes.
                        if (isLaunched) {
                            System.out.println("\u95ea\u5149>>......>>....");
                            gameWorld.flashScreen = true;
                        } else {
                            System.out.println("\u6d6e\u7a7a..........");
                            prevGrounded = isGrounded;
                            isGrounded = false;
                            posY += 16384;
                            isLaunched = true;
                            gameWorld.wideView = true;
                        }
                        launchTime = nowTime;
                        break;
                    case 3:
                        System.out.println("\u51fb\u5012----------------");
                        // Knock down: the target changes state, its saved gravity comes back and
                        // the wide view ends.
                        self.changeState(13);
                        if (isLaunched) {
                            System.out.println("\u95ea\u5149>>......>>....");
                            gameWorld.flashScreen = true;
                        }
                        lastHitStamp = nowTime;
                        isGrounded = prevGrounded;
                        isLaunched = false;
                        gameWorld.wideView = false;
                        break;
                    default:
                        continue;
                }
                flagBits |= effect;
            }
            return;
        }
    }

    private void killAgent(Agent agent) {
        if (agent.deadState != 1) {
            agent.deadState = 1;
            if (agent.isAnimated) {
                agent.changeState(13);
            }
            facingDir = lastHitFacing == 0 ? (byte) 1 : (byte) 0;
            agent.spriteIndex = 0;
            agent.isTransient = false;
            agent.frameIndex = 0;
            agent.isActive = false;
            agent.velY = agent.deathVelY;
            agent.velX = (lastHitFacing == 0 ? -1 : 1) * agent.deathVelX;
            gameWorld.onAgentDied();
            if (agent.hasFlag) {
                agent.hasFlag = false;
                MovingObject flag;
                (flag = createFlag(gameWorld, 3)).velY = agent.deathVelY;
                flag.velX = (agent.lastHitFacing == 0 ? -1 : 1) * agent.deathVelX / 2;
                if (agent.teamSide == 0) {
                    gameWorld.carriedFlag = flag;
                } else {
                    flag.spriteIndex = 1;
                }
            }
            agent.actionTimer = 0;
            if (this == null) {
                gameWorld.bossHp = 0;
            }
        }
    }

    public static int distance(MovingObject first, MovingObject second) {
        return approxDistance(first.posX - second.posX, first.posY - second.posY);
    }

    // integer approximation of sqrt(dx^2 + dy^2), result shifted down by 10
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min;
        int max;
        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }
        int approx = max * 1007 + min * 441;
        if (max < min << 4) {
            approx -= max * 40;
        }
        return approx + 512 >> 10;
    }

    public static int cos(int degrees) {
        int angle;
        if ((angle = degrees % 360) < 180) {
            if (angle > 90) {
                return -sinTable[angle - 90];
            }
            return sinTable[90 - angle];
        }
        angle -= 180;
        if (angle > 90) {
            return sinTable[angle - 90];
        }
        return -sinTable[90 - angle];
    }

    public static int sin(int degrees) {
        int angle;
        if ((angle = degrees % 360) < 180) {
            if (angle > 90) {
                return sinTable[180 - angle];
            }
            return sinTable[angle];
        }
        angle -= 180;
        if (angle > 90) {
            return -sinTable[180 - angle];
        }
        return -sinTable[angle];
    }

    public final void updateTargetNode() {
        if (targetNode == null) {
            targetNode = gameWorld.getPlatformAt(posX, posY);
        }
    }

    public static final void loadItemTable(DataInputStream stream) {
        try {
            byte itemCount = stream.readByte();
            byte descriptionCount = stream.readByte();
            System.out.println(new StringBuffer().append(itemCount).append("///////////////").toString());
            itemTable = new byte[itemCount][7];
            itemNames = new String[itemCount];
            itemDescriptions = new String[descriptionCount];
            itemPrices = new short[itemCount << 1];
            itemLevels = new byte[itemCount];
            for (int k = 0; k < itemCount; k++) {
                itemTable[k][0] = stream.readByte();
                itemNames[k] = stream.readUTF();
                for (int j = 0; j < 6; j++) {
                    itemTable[k][j + 1] = stream.readByte();
                }
                if (itemTable[k][4] >= 0) {
                    itemDescriptions[itemTable[k][4]] = stream.readUTF();
                }
                itemPrices[k << 1] = stream.readShort();
                itemPrices[(k << 1) + 1] = stream.readShort();
                itemLevels[k] = stream.readByte();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public static final void loadItems(DataInputStream stream) throws IOException {
        byte count = stream.readByte();
        shopItems = new ActorData[count];
        int k = 0;
        try {
            for (; k < count; k++) {
                shopItems[k] = new ActorData(stream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("MovingObject>>loadItems>>\u52a0\u8f7d\u5546\u5e97\u7269\u54c1.........");
        for (int id = 1; id <= 22; id++) {
            StatefulActor item = ActorData.createUnit((byte) id);
            GameScreen.bagItems2.addElement(item);
        }
        for (int id = 24; id <= 33; id++) {
            StatefulActor item = ActorData.createUnit((byte) id);
            GameScreen.bagItems.addElement(item);
        }
    }

    public static final void resetStatParams() {
        lifeCurve = 40;
        mpCurve = 20;
        defenseCurve = 15;
        critCurve = 1;
        attackLowCurve = 18;
        attackHighCurve = 20;
        baseExp = 8000;
        lifeGrowth = 100;
        mpGrowth = 100;
        defenseGrowth = 100;
        critGrowth = 1;
        attackLowGrowth = 50;
        attackHighGrowth = 100;
        expGrowth = 1000;
        baseLife = 40;
        baseMp = 20;
        baseDefense = 6;
        baseCrit = 6;
        baseAttackLow = 5;
        baseAttackHigh = 8;
        moveSpeed = 5;
    }

    /**
     * Reads spawn offsets (four shorts each), then the enemy tables (5 variants per kind) and 9
     * behaviour flag bytes. Behaviour rules and action rules follow, then a table of rowCount rows
     * of unitSize bytes. The order must match the data file exactly.
     */
    public static final void loadBehaviours(DataInputStream stream) throws IOException {
        byte offsetCount = stream.readByte();
        spawnOffsets = new short[offsetCount * 4];
        for (int k = 0; k < offsetCount << 2; k++) {
            spawnOffsets[k] = stream.readShort();
        }
        byte boxCount;
        unusedNode = new byte[boxCount = stream.readByte()];
        enemyData = new byte[boxCount][5][5];
        enemyStats = new short[boxCount][5][7];
        enemyFlags = new int[boxCount][5];
        for (int k = 0; k < boxCount; k++) {
            unusedNode[k] = stream.readByte();
            for (int j = 0; j < 5; j++) {
                enemyData[k][j][0] = stream.readByte();
                enemyData[k][j][1] = stream.readByte();
                enemyData[k][j][2] = stream.readByte();
                enemyStats[k][j][0] = stream.readShort();
                enemyStats[k][j][1] = stream.readShort();
                enemyStats[k][j][2] = stream.readShort();
                enemyStats[k][j][3] = stream.readShort();
                enemyFlags[k][j] = stream.readInt();
                enemyData[k][j][3] = stream.readByte();
                enemyStats[k][j][5] = stream.readShort();
                enemyStats[k][j][6] = stream.readShort();
                enemyData[k][j][4] = stream.readByte();
            }
        }
        byte behaviourCount = stream.readByte();
        System.out.println(new StringBuffer().append(behaviourCount).append("-----------------------behaviours").toString());
        for (int k = 0; k < 9; k++) {
            behaviorFlags[k] = stream.readByte();
        }
        behaviorConditions = new byte[behaviourCount][][];
        behaviorTimers = new short[behaviourCount][][];
        for (int k = 0; k < behaviourCount; k++) {
            byte ruleCount = stream.readByte();
            behaviorConditions[k] = new byte[ruleCount][];
            behaviorTimers[k] = new short[ruleCount][5];
            for (int j = 0; j < ruleCount; j++) {
                behaviorConditions[k][j] = ActionNode.readBytes(stream);
                for (int m = 0; m < 5; m++) {
                    behaviorTimers[k][j][m] = stream.readShort();
                    if (behaviorTimers[k][j][m] < 0) {
                        behaviorTimers[k][j][m] += 256;
                    }
                }
            }
        }
        byte actionCount = stream.readByte();
        System.out.println(new StringBuffer().append(actionCount).append("-----------------------amountOfActions")
                .toString());
        actionConditions = new byte[actionCount][][];
        actionTargets = new byte[actionCount][][];
        actionEffects = new byte[actionCount][][];
        for (int k = 0; k < actionCount; k++) {
            byte entryCount = stream.readByte();
            actionConditions[k] = new byte[entryCount][];
            actionTargets[k] = new byte[entryCount][4];
            actionEffects[k] = new byte[entryCount][];
            for (int j = 0; j < entryCount; j++) {
                actionConditions[k][j] = ActionNode.readBytes(stream);
                for (int m = 0; m < 4; m++) {
                    actionTargets[k][j][m] = stream.readByte();
                    if (actionTargets[k][j][m] < 0) {
                        actionTargets[k][j][m] += 256;
                    }
                }
                actionEffects[k][j] = ActionNode.readBytes(stream);
            }
        }
        byte rowCount = stream.readByte();
        unitSize = stream.readByte();
        tableData = new byte[rowCount * unitSize];
        for (int k = 0; k < rowCount; k++) {
            for (int j = 0; j < unitSize; j++) {
                tableData[k * unitSize + j] = stream.readByte();
            }
        }
    }

    public static final void commitScore() {
        totalScore += pendingScore;
        pendingScore = 0L;
        totalTime += InGame.globalClock;
        InGame.globalClock = 0L;
    }

    public static final void prepareNewGame() {
        for (int k = 0; k < 7; k++) {
            lossCounts[k] = 0;
            missCounts[k] = 0;
        }
        totalScore = 0L;
        totalTime = 0L;
    }

    public static final void createBullet(MovingObject owner, InGame game, byte unusedKind, int x, int y, int vx,
            int vy, int facing) {
        MovingObject bullet = new MovingObject();
        bullet.lastHitTime = System.currentTimeMillis();
        bullet.isSprite = true;
        bullet.ownerObject = owner;
        bullet.actionState = 21;
        bullet.isTransient = true;
        if (owner != null) {
            bullet.teamSide = owner.teamSide;
        } else {
            bullet.teamSide = 0;
        }
        if (owner != null && owner == game.player) {
            bullet.shooterSlot = ((Agent) owner).slotIndex;
            shotCounts[bullet.shooterSlot]++;
        }
        bullet.isGrounded = false;
        bullet.attackPower = 500;
        bullet.velocityX = vx << 10;
        bullet.velocityY = vy << 10;
        ((Agent) owner).ammo--;
        bullet.isAnimated = true;
        bullet.spriteIdTable = Sprite.slotIdsK;
        bullet.setAction(0, facing, true, true);
        bullet.isSprite = false;
        bullet.isTransient = false;
        bullet.setAnimation((byte) 23);
        bullet.lifeDecay = 0;
        bullet.frameIndex = 0;
        if (bullet.animFrames != null) {
            bullet.currentFrames = bullet.animFrames[3];
            if (facing == 0) {
                x -= 13;
                bullet.velocityX = -bullet.velocityX;
                bullet.currentFrames = bullet.animFrames[2];
            }
        }
        bullet.setup((byte) 3, x, y - 2, 13, 4, false);
        if (owner != null) {
            bullet.objectNode = owner.objectNode == game.allyTeamList ? game.bulletList : game.enemyList;
        } else {
            bullet.objectNode = game.bulletList;
        }
        bullet.objectNode.add(bullet, null);
        if (owner != null && owner.objectType == 1 && ((Agent) owner).state == 1) {
            bullet.attackPower <<= 2;
        }
    }

    public static final void createBullet(MovingObject owner, InGame game, byte type, int x, int y, int facing) {
        MovingObject bullet = new MovingObject();
        bullet.lastHitTime = System.currentTimeMillis();
        bullet.isSprite = true;
        bullet.ownerObject = owner;
        bullet.actionState = type;
        bullet.isTransient = true;
        boolean fixed = false;
        if (owner != null) {
            bullet.teamSide = owner.teamSide;
        } else {
            bullet.teamSide = 0;
        }
        int w = 0;
        int h = 0;
        if (owner != null && owner == game.player) {
            bullet.shooterSlot = ((Agent) owner).slotIndex;
            shotCounts[bullet.shooterSlot]++;
        }
        if (type < Sprite.extraSortNames.length) {
            bullet.spriteSet = Sprite.getAnimation(Sprite.extraSortNames[type]);
            if (bullet.spriteSet == null) {
                Sprite.loadResource(Sprite.extraSortNames[type]);
                bullet.spriteSet = Sprite.getAnimation(Sprite.extraSortNames[type]);
            }
            if (bullet.spriteSet == null) {
                bullet.spriteFrames = Sprite.getSprites(Sprite.extraSortNames[type]);
            }
        }
        bullet.isTransient = false;
        bullet.isSprite = false;
        bullet.isGrounded = false;
        if (owner != null) {
            bullet.attackPower = owner.attackRange;
        }
        switch (type) {
            case 1:
                System.out.println("createBullet\u521b\u5efa\u54ee\u5929\u72ac...");
                bullet.bulletKind = 1;
                bullet.isAnimated = true;
                bullet.piercing = true;
                fixed = true;
                bullet.attackPower = owner.attackPowerHigh << 2;
                bullet.setAction(0, facing, true, false);
                bullet.bulletSeq = 21;
                break;
            case 2:
                bullet.bulletKind = 2;
                System.out.println("createBullet\u521b\u5efa\u5929\u773c...");
                fixed = true;
                bullet.isAnimated = true;
                bullet.piercing = true;
                bullet.attackPower = owner.attackPowerLow * 10;
                bullet.setAction(0, facing, true, false);
                bullet.bulletSeq = 8;
                screenDamageHitter = bullet;
                System.out.println(new StringBuffer().append(x).append("//BULLET_TYPE_EYE//").append(y).toString());
                break;
            case 3:
                bullet.isAnimated = true;
                bullet.isGrounded = true;
                bullet.velocityX = 6144;
                bullet.velocityY = 8192;
                bullet.velY = 8192;
                w = 8;
                h = 8;
                bullet.lifeDecay = 0;
                bullet.frameDuration = 150L;
                System.out.println(new StringBuffer().append("BULLET_TYPE_KULOU_THROW:").append(facing).toString());
                bullet.setAction(0, facing, true, true);
                break;
            case 4:
                bullet.isGrounded = true;
                bullet.spriteIndex = 0;
                w = 18;
                h = 18;
                bullet.hitOffsetY = 18;
                bullet.lifeDecay = 0;
                bullet.velocityY = -3000;
                bullet.isTransient = false;
                bullet.isSprite = true;
                break;
            case 5:
            case 6:
                {
                    bullet.isAnimated = true;
                    bullet.bulletKind = 4;
                    bullet.piercing = true;
                    bullet.attackPower = owner.attackRange;
                    int action = 0;
                    if (!owner.activeFlags[18]) {
                        if (owner.triggeredFlags[18]) {
                            action = 1;
                            bullet.bulletKind = 4;
                        }
                    } else {
                        action = 1;
                        bullet.bulletKind = 4;
                    }
                    bullet.setAction(action, facing, true, false);
                    bullet.isActive = true;
                    bullet.isFixedFrame = true;
                    bullet.canDamage = false;
                    break;
                }
            case 7:
                bullet.isAnimated = true;
                bullet.piercing = true;
                bullet.setAction(1, facing, true, false);
                bullet.velocityX = 6144;
                bullet.velocityY = 8192;
                bullet.velY = 8192;
                break;
            case 8:
                bullet.attackPower = 60;
                if (owner != null && owner.objectType == 12) {
                    bullet.velocityX = randomIndex(6) + 4 << 10;
                } else {
                    bullet.velocityX = 6144;
                }
                bullet.velocityY = 3548;
                bullet.velY = 3548;
                bullet.spriteFrames = Sprite.frameSprites[13];
                bullet.setAnimation((byte) 30);
                w = 8;
                h = 8;
                bullet.lifeDecay = 0;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                bullet.lastHitTime = System.currentTimeMillis();
                bullet.isGrounded = false;
                bullet.velocityX = 2048;
                bullet.velocityY = 2048;
                bullet.spriteFrames = Sprite.frameSprites[type < 11 ? 10 : 9];
                bullet.setAnimation((byte) 21);
                w = 15;
                h = 15;
                bullet.isSprite = true;
                bullet.lifeDecay = 0;
                bullet.actionState = type == 10 ? (byte) 10 : (byte) 9;
                bullet.frameDuration = 100L;
                bullet.isTransient = false;
                break;
            case 14:
                bullet.isTransient = false;
                bullet.velocityX = 6144;
                bullet.velocityY = 10240;
                bullet.velY = 10240;
                if (owner != null && owner.objectType == 12) {
                    bullet.velocityX = 6144;
                    bullet.velocityY = 6144;
                    bullet.velY = 6144;
                    ((Agent) owner).ammo--;
                }
                bullet.spriteFrames = Sprite.frameSprites[15];
                bullet.setAnimation((byte) 22);
                w = 8;
                h = 8;
                bullet.lifeDecay = 0;
                bullet.frameDuration = 150L;
                break;
            case 15:
                bullet.spriteFrames = Sprite.frameSprites[26];
                bullet.spriteIndex = 0;
                w = 18;
                h = 18;
                bullet.hitOffsetY = 18;
                bullet.lifeDecay = 0;
                bullet.velocityY = -3000;
                bullet.isTransient = false;
                break;
            case 16:
                bullet.isGrounded = false;
                bullet.velocityX = 512;
                bullet.velocityY = 512;
                bullet.isAnimated = true;
                bullet.piercing = true;
                bullet.setAction(1, facing, true, false);
                w = 6;
                h = 10;
                bullet.isSprite = true;
                bullet.lifeDecay = 0;
                bullet.frameDuration = 100L;
                bullet.isTransient = false;
                break;
            case 17:
            case 18:
                bullet.isGrounded = false;
                bullet.velocityX = 512;
                bullet.velocityY = 512;
                bullet.spriteFrames = Sprite.frameSprites[69];
                bullet.spriteIndex = (byte) (type == 17 ? 1 : 2);
                w = 16;
                h = 16;
                bullet.isSprite = true;
                bullet.lifeDecay = 0;
                bullet.actionState = type == 18 ? (byte) 18 : (byte) 17;
                bullet.frameDuration = 100L;
                bullet.isTransient = false;
                break;
            case 19:
                bullet.isGrounded = false;
                bullet.piercing = true;
                bullet.isAnimated = true;
                bullet.spriteIdTable = Sprite.slotIdsZ;
                bullet.setAction(0, facing, true, false);
                bullet.isSprite = false;
                bullet.attackPower = 700;
                x = game.player.posX >> 10;
                y = (game.player.posY >> 10) + 70;
                bullet.spriteIndex = 0;
                w = 18;
                h = 18;
                bullet.hitOffsetY = 18;
                bullet.lifeDecay = 0;
                bullet.life = 18;
                bullet.isTransient = false;
                break;
            case 20:
                bullet.isGrounded = false;
                bullet.attackPower = 400;
                bullet.velocityX = 10240;
                bullet.velocityY = 0;
                bullet.isAnimated = true;
                bullet.spriteIdTable = Sprite.slotIdsZ;
                bullet.setAction(1, facing, true, true);
                bullet.isSprite = false;
                bullet.isTransient = false;
                bullet.setAnimation((byte) 23);
                w = 13;
                h = 4;
                bullet.lifeDecay = 0;
                break;
            case 21:
                bullet.isGrounded = false;
                bullet.attackPower = 500;
                bullet.velocityX = 10240;
                bullet.velocityY = 0;
                if (owner != null && owner.objectType == 12) {
                    ((Agent) owner).ammo--;
                }
                bullet.isAnimated = true;
                bullet.spriteIdTable = Sprite.slotIdsK;
                bullet.setAction(0, facing, true, true);
                bullet.isSprite = false;
                bullet.isTransient = false;
                bullet.setAnimation((byte) 23);
                w = 13;
                h = 4;
                bullet.lifeDecay = 0;
                break;
            case 22:
                bullet.isGrounded = false;
                bullet.piercing = true;
                bullet.isAnimated = true;
                if (owner != null && owner.objectType == 12) {
                    ((Agent) owner).ammo--;
                }
                bullet.spriteIdTable = Sprite.slotIdsK;
                bullet.setAction(1, facing, true, false);
                bullet.isSprite = false;
                bullet.attackPower = 700;
                bullet.canDamage = false;
                x = game.player.posX >> 10;
                y = 150;
                bullet.spriteIndex = 0;
                w = 18;
                h = 18;
                bullet.hitOffsetY = 18;
                bullet.lifeDecay = 0;
                bullet.life = 38;
                bullet.isTransient = false;
                break;
            case 24:
                bullet.isGrounded = true;
                bullet.piercing = true;
                bullet.isAnimated = true;
                bullet.spriteIdTable = Sprite.slotIdsY;
                bullet.setAction(0, facing, true, true);
                bullet.isSprite = false;
                bullet.attackPower = 800;
                bullet.canDamage = true;
                bullet.gravity = 10000;
                x = game.player.posX >> 10;
                y = 300;
                bullet.spriteIndex = 0;
                w = 18;
                h = 18;
                bullet.hitOffsetY = 18;
                bullet.lifeDecay = 0;
                bullet.life = 38;
                bullet.isTransient = false;
                break;
            case 25:
                bullet.isGrounded = false;
                bullet.piercing = true;
                bullet.isAnimated = true;
                if (owner != null && owner.objectType == 12) {
                    ((Agent) owner).ammo--;
                }
                bullet.spriteIdTable = Sprite.slotIdsJ;
                bullet.setAction(0, facing, true, false);
                bullet.isSprite = false;
                bullet.attackPower = 900;
                bullet.canDamage = false;
                x = game.player.posX >> 10;
                y = (game.player.posY >> 10) + 30;
                bullet.spriteIndex = 0;
                w = 8;
                h = 8;
                bullet.hitOffsetY = 18;
                bullet.lifeDecay = 0;
                bullet.life = 38;
                bullet.isTransient = false;
                break;
            case 45:
            case 46:
                {
                    bullet.piercing = true;
                    // Fragments animate, so they are removed once their animation has played out.
                    bullet.isTransient = true;
                    int spreadX = 2;
                    int spreadY = 2;
                    bullet.frameDuration = 150L;
                    if (type == 46) {
                        if (owner != null) {
                            bullet.frameDuration = 50L;
                        } else {
                            bullet.frameDuration = 200L;
                        }
                        spreadX = 5;
                        spreadY = 3;
                        spawnParticle(game, x << 10, y << 10, 60, 60, 255, 255, 0, 129, 129, 129, 30);
                        spawnParticle(game, x << 10, y << 10, 60, 60, 255, 0, 0, 129, 129, 129, 30);
                    } else {
                        createBullet(owner, game, (byte) 46, x, y, 0);
                    }
                    bullet.isGrounded = false;
                    bullet.attackPower = 1;
                    bullet.velocityX = randomInt(spreadX) << 10;
                    bullet.velocityY = randomInt(spreadY) + 1 << 10;
                    bullet.spriteFrames = Sprite.frameSprites[16];
                    bullet.setAnimation((byte) 28);
                    w = 16;
                    h = 16;
                    bullet.lifeDecay = 0;
                    bullet.canDamage = false;
                    break;
                }
            case 47:
                bullet.isGrounded = false;
                if (owner != null && owner.objectType == 5) {
                    bullet.attackPower = 20;
                } else {
                    bullet.attackPower = 50;
                }
                bullet.velocityX = 7168;
                bullet.velocityY = 0;
                bullet.setAnimation((byte) 29);
                w = 8;
                h = 8;
                bullet.lifeDecay = 0;
                break;
            default:
                break;
        }
        bullet.frameIndex = 0;
        if (bullet.animFrames != null) {
            bullet.currentFrames = bullet.animFrames[3];
            // Facing 0 is left; the speed is turned for it below, as for every type.
            if (facing == 0) {
                x -= w;
                bullet.currentFrames = bullet.animFrames[2];
            }
        }
        if (bullet.bulletKind >= 0) {
            fireChannel %= 2;
            GameCanvas.instance.soundPairs[bullet.bulletKind][fireChannel].playBass();
            fireChannel++;
        }
        if (facing == 0) {
            bullet.facingDir = 0;
            bullet.velocityX = -bullet.velocityX;
            System.out.println("left--------------------");
        } else {
            bullet.facingDir = 1;
        }
        bullet.setup((byte) 3, x, y - h / 2, w, h, fixed);
        if (type == 10 || type == 3 || type == 18 || type == 17 || type == 16 || type == 25) {
            bullet.isFixedFrame = true;
        }
        if (owner != null) {
            bullet.objectNode = owner.objectNode == game.allyTeamList ? game.bulletList : game.enemyList;
        } else {
            bullet.objectNode = game.bulletList;
        }
        bullet.objectNode.add(bullet, null);
        if (owner != null && owner.objectType == 1 && ((Agent) owner).state == 1) {
            bullet.attackPower <<= 2;
        }
    }

    private static int fixedDistance(int x1, int y1, int x2, int y2) {
        return FixedMath.sqrt(FixedMath.add(FixedMath.mul(FixedMath.sub(x2, x1), FixedMath.sub(x2, x1)),
                FixedMath.mul(FixedMath.sub(y2, y1), FixedMath.sub(y2, y1))));
    }

    // first entry whose conditions all hold; a negative condition means the flag must be off
    public final byte[] findAction(boolean[] flags) {
        byte[] result = new byte[4];
        for (int k = 0; k < result.length; k++) {
            result[k] = -1;
        }
        byte type = spawnType;
        if (actionConditions != null && type < actionConditions.length) {
            int length = actionConditions[type].length;
            byte[][] conditions = actionConditions[type];
            byte[][] targets = actionTargets[type];
            int row = 0;
            while (row < length) {
                boolean matched = true;
                if (conditions[row] != null) {
                    int conditionCount = conditions[row].length;
                    for (int k = 0; k < conditionCount && matched; k++) {
                        byte condition;
                        if ((condition = conditions[row][k]) >= 0) {
                            matched = matched & flags[condition];
                        } else {
                            matched = matched & !flags[-condition];
                        }
                    }
                }
                if (!matched) {
                    row++;
                    continue;
                }
                result[0] = targets[row][0];
                result[1] = targets[row][1];
                result[2] = targets[row][2];
                result[3] = targets[row][3];
                break;
            }
            return result;
        }
        return result;
    }

    public final void setSpriteTable(int kind) {
        boolean[] flags;
        (flags = new boolean[flagCount])[0] = true;
        flags[15] = true;
        attackAction = findAction(flags)[0];
        flags[16] = true;
        heavyAttackAction = findAction(flags)[0];
        runAction = attackAction;
        if (kind != -100) {
            return;
        }
        idleAction = -1;
        walkAction = -1;
        shiftAction = -1;
        runAction = -1;
        attackAction = -1;
        heavyAttackAction = -1;
        deathAction = -1;
        jumpAction = -1;
        fallAction = -1;
        lastSlot = -1;
        skillAction = -1;
        specialAction = -1;
        unusedSlot = -1;
        defendAction = -1;
        guardAction = -1;
        summonAction = -1;
        rollAction = -1;
        switch (kind) {
            case 0:
            case 3:
                idleAction = 0;
                walkAction = 2;
                shiftAction = 3;
                runAction = 4;
                attackAction = 4;
                heavyAttackAction = 12;
                deathAction = 14;
                jumpAction = 16;
                fallAction = 18;
                lastSlot = 19;
                skillAction = 20;
                specialAction = 22;
                unusedSlot = 23;
                defendAction = 20;
                return;
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
            case 19:
            case 20:
                return;
            case 4:
                idleAction = 0;
                walkAction = 1;
                runAction = 2;
                attackAction = 2;
                heavyAttackAction = 2;
                lastSlot = 3;
                fallAction = 2;
                jumpAction = 5;
                defendAction = 7;
                return;
            case 5:
                idleAction = 0;
                walkAction = 0;
                runAction = 1;
                return;
            case 6:
                idleAction = 0;
                summonAction = 1;
                runAction = 2;
                defendAction = 3;
                return;
            case 7:
                return;
            case 8:
                idleAction = 0;
                walkAction = 3;
                shiftAction = 4;
                runAction = 2;
                attackAction = 2;
                heavyAttackAction = 2;
                skillAction = 5;
                lastSlot = 6;
                defendAction = 7;
                summonAction = 8;
                return;
            case 9:
                idleAction = 0;
                walkAction = 1;
                runAction = 2;
                attackAction = 2;
                heavyAttackAction = 2;
                lastSlot = 3;
                defendAction = 4;
                return;
            case 10:
                return;
            case 11:
                idleAction = 0;
                walkAction = 2;
                shiftAction = 3;
                runAction = 4;
                attackAction = 4;
                heavyAttackAction = 4;
                deathAction = 6;
                jumpAction = 8;
                fallAction = 10;
                lastSlot = 11;
                skillAction = 12;
                specialAction = 17;
                unusedSlot = 18;
                defendAction = 19;
                guardAction = 20;
                summonAction = 21;
                return;
            case 15:
                idleAction = 0;
                walkAction = 1;
                return;
            case 16:
                idleAction = 0;
                walkAction = 1;
                rollAction = 2;
                runAction = 3;
                attackAction = 3;
                heavyAttackAction = 3;
                unusedSlot = 4;
                specialAction = 5;
                skillAction = 6;
                lastSlot = 7;
                defendAction = 8;
                return;
            case 17:
                idleAction = 0;
                walkAction = 0;
                runAction = 3;
                attackAction = 3;
                heavyAttackAction = 3;
                lastSlot = 4;
                defendAction = 5;
                return;
            case 21:
                return;
            case 24:
            case 25:
                idleAction = 0;
                walkAction = 1;
                runAction = 2;
                attackAction = 2;
                heavyAttackAction = 2;
                specialAction = 3;
                unusedSlot = 4;
                lastSlot = 5;
                defendAction = 6;
                summonAction = 7;
                break;
            case 26:
                idleAction = 7;
                walkAction = 8;
                runAction = 9;
                attackAction = 9;
                heavyAttackAction = 9;
                lastSlot = 10;
                skillAction = 11;
                defendAction = 13;
                return;
            default:
                break;
        }
    }

    public final boolean hasBounds() {
        if (boundRight - boundLeft != 0 && boundBottom - boundTop != 0) {
            return true;
        }
        return false;
    }

    public final int getAction() {
        return actionFrames[1];
    }

    private int getHitBox(int index) {
        if (this.frameHitBoxes == null) {
            return 0;
        }
        return frameHitBoxes[actionFrames[0]][index];
    }

    private int getAttackBox(int index) {
        if (this.frameAttackBoxes == null) {
            return 0;
        }
        return frameAttackBoxes[actionFrames[0]][index];
    }

    public final int getFrame() {
        return actionFrames[0];
    }

    public final void setAction(int action, int facing, boolean restart, boolean loop) {
        if (blockAction != -1 && blockAction != action) {
            return;
        }
        if (gameWorld != null && (objectType == 5 || objectType == 1)) {
            byte found;
            if (actionTargets != null && actionTargets[spawnType] != null) {
                byte index = 0;
                while (true) {
                    if (index >= actionTargets[spawnType].length) {
                        found = -1;
                        break;
                    }
                    if (actionTargets[spawnType][index][0] == action) {
                        found = index;
                        break;
                    }
                    index++;
                }
            } else {
                found = -1;
            }
            if (found >= 0 && effectRows[found] != null) {
                for (int k = 0; k < effectRows[found].length; k++) {
                    switch (effectRows[found][k]) {
                        case 4:
                            System.out.println(new StringBuffer().append("\u7279\u663e....................id:")
                                    .append(action).toString());
                            gameWorld.forcePause = true;
                            break;
                        case 5:
                            System.out.println("\u5fc5\u6740\u6280..................>>");
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        if (action >= 0) {
            MapLayerData data = spriteSet != null ? spriteSet : Sprite.findAnimation(spriteIdTable);
            if (restart | action != actionFrames[1]) {
                actionFrames[1] = action;
                actionFrames[2] = 0;
                actionFrames[3] = 0;
                actionFrames[0] = frameAt(data, actionFrames[1], actionFrames[2]);
                animFinished = false;
                loopAnim = loop;
                nextAction = -1;
                lastFrameAction = actionFrames[1];
                setFacingBoxes(facing);
                lastFrameAction = -1;
            }
        }
    }

    private void setFacingBoxes(int facing) {
        MapLayerData data;
        if ((data = spriteSet != null ? spriteSet : Sprite.findAnimation(spriteIdTable)) != null) {
            if (facing == 0) {
                frameHitBoxes = data.leftHitBoxes;
                frameAttackBoxes = data.leftAttackBoxes;
                return;
            }
            frameHitBoxes = data.hitBoxes;
            frameAttackBoxes = data.attackBoxes;
        }
    }

    private boolean advanceFrame() {
        boolean finished = false;
        MapLayerData data = spriteSet != null ? spriteSet : Sprite.findAnimation(spriteIdTable);
        actionFrames[3]++;
        if (actionFrames[3] < data.actionSequences[actionFrames[1]][(actionFrames[2] << 1) + 1]) {
            return false;
        }
        actionFrames[2]++;
        if (actionFrames[2] > data.stepCounts[actionFrames[1]] - 1) {
            if (loopAnim) {
                actionFrames[2] = lastFrameAction != -1 ? lastFrameAction : 0;
            } else {
                actionFrames[2]--;
            }
            finished = true;
        }
        actionFrames[0] = frameAt(data, actionFrames[1], actionFrames[2]);
        actionFrames[3] = 0;
        return finished;
    }

    private static int frameAt(MapLayerData data, int action, int step) {
        return data.actionSequences[action][step << 1] & 0xff;
    }

    public final void drawAnimation(Graphics graphics, int x, int y, boolean paused, boolean flipX, boolean unused) {
        drawFrame(spriteSet != null ? spriteSet.imageIds : spriteIdTable, graphics, x, y,
                nextAction != -1 ? nextAction : actionFrames[0], flipX, false);
        if (!paused) {
            animFinished = advanceFrame();
        }
    }

    public final void drawFrame(byte[] imageIds, Graphics graphics, int x, int y, int frame, boolean flipX, boolean flipY) {
        MapLayerData data;
        short[] parts = (data = spriteSet != null ? spriteSet : Sprite.findAnimation(imageIds)).frameParts[frame];
        short[] modules = data.modules;
        int length = parts.length;
        // each part: module index, flip flags, x offset, y offset
        for (int k = 0; k < length; k += 4) {
            int module = (parts[k] & 0xffff) * 5;
            int flags = parts[k + 1] & 0xff;
            byte imageId = imageIds[modules[module]];
            short clipX = modules[module + 1];
            short clipY = modules[module + 2];
            short clipW = modules[module + 3];
            short clipH = modules[module + 4];
            boolean mirrorX = flipX ^ (flags & 1) != 0;
            boolean mirrorY = flipY ^ (flags & 2) != 0;
            int partX;
            if (flipX) {
                partX = x - parts[k + 2];
            } else {
                partX = x + parts[k + 2];
            }
            int partY;
            if (flipY) {
                partY = y - parts[k + 3];
            } else {
                partY = y + parts[k + 3];
            }
            int drawX = partX - (mirrorX ? clipW : 0);
            int drawY = partY - (mirrorY ? clipH : 0);
            int transform;
            if (!mirrorX && !mirrorY) {
                transform = 0;
            } else if (mirrorX && !mirrorY) {
                transform = 1;
            } else if (!mirrorX && mirrorY) {
                transform = 2;
            } else {
                transform = 3;
            }
            try {
                Image image = spriteSet != null ? Sprite.sprites[imageId].image : (Image) Sprite.cache[imageId];
                if (transform == 0) {
                    int anchor = 0;
                    int anchorX = 0;
                    int anchorY = 0;
                    switch (anchor) {
                        case 3:
                            anchorX = clipW >> 1;
                            anchorY = clipH >> 1;
                            break;
                        case 6:
                            anchorY = clipH >> 1;
                            break;
                        case 10:
                            anchorX = clipW;
                            anchorY = clipH >> 1;
                            break;
                        case 17:
                            anchorX = clipW >> 1;
                            break;
                        case 24:
                            anchorX = clipW;
                            break;
                        case 33:
                            anchorX = clipW >> 1;
                            anchorY = clipH;
                            break;
                        case 36:
                            anchorY = clipH;
                            break;
                        case 40:
                            anchorX = clipW;
                            anchorY = clipH;
                            break;
                        default:
                            break;
                    }
                    int[] offset = {-anchorX, -anchorY};
                    graphics.setClip(drawX + offset[0], drawY + offset[1], clipW, clipH);
                    graphics.drawImage(image, drawX - clipX + offset[0], drawY - clipY + offset[1], 0);
                    graphics.setClip(0, 0, GameCanvas.screenWidth + 20, GameCanvas.screenHeight + 20);
                } else {
                    // swap horizontal and vertical mirroring to the MIDP transform constants
                    if (transform == 2) {
                        transform = 1;
                    } else if (transform == 1) {
                        transform = 2;
                    }
                    try {
                        graphics.drawRegion(image, clipX, clipY, clipW, clipH, transform, drawX, drawY, 0);
                    } catch (Exception e) {}
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(new StringBuffer().append(spriteSet).append("______").append(Sprite.sprites[imageId])
                        .append("___").append(imageId).toString());
            }
        }
    }
}
