/*
 * Loads, caches and draws the game's images and animations. Each Sprite instance wraps an MIDP
 * Image, either whole or as a rectangle of a shared image, with an optional transform flag.
 * Statically it keeps three caches: name-indexed sprites and MapLayerData animations sized by
 * loadGameData; a slot cache over assetFiles that preloadAssets fills and findAnimation reads; and
 * the frameSprites table described by loadSpriteTable and built row by row by loadFrames.
 * loadGameData must run before the name lookups, and loadSpriteTable before any loadFrames call.
 * resetLevelCache and loadLevelState swap groups of frameSprites rows, clear the other caches and
 * set the HUD sprite references for the chosen level sub-mode.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An instance either holds a whole image (clipped false, offsets 0) or a rectangle of an image
 * that other instances may share, since the clip and copy constructors take the source's Image
 * reference rather than a new one.
 */
public final class Sprite
{
    // -----------------------------------------------------------------------
    // Section 1: Static sprite collections
    // -----------------------------------------------------------------------

    /**
     * The portrait record loaded with the merchant's (89) when the merchant shop opens: the
     * player's, speaker 0.
     */
    public static int playerPortraitId = 82;
    /** Global enabled flag */
    public static boolean enabled = true;

    /** Number of bin resource names */
    private static byte nameCount = 0;
    /** Bin resource names */
    private static String[] binNames = new String[0];
    /** Png sprite names */
    private static String[] spriteNames = new String[0];
    /** Number of sprites */
    private static short spriteCount = 0;
    /** Sprite cache */
    public static Sprite[] sprites;
    /** Loaded animations */
    private static MapLayerData[] animations;

    // Animation sorting
    private static byte aniSortCount = 0;
    /**
     * loadGameData fills these three tables in this order from enemy_sort.dat, each preceded by a
     * signed byte count that is stored in the byte field just above it.
     */
    public static String[] aniSortNames = new String[0];
    private static byte objectResourceCount = 0;
    public static String[] objectResources = new String[0];
    private static byte extraSortCount = 0;
    public static String[] extraSortNames = new String[0];

    // Asset file names for the cache system (indices 0-78)
    private static String[] assetFiles = {
        "fox.png",           // 0
        "commonEffects.png", // 1
        "foxEffects.png",    // 2
        "foxMonster.bin",    // 3
        "frog.png",          // 4
        "frogEffects.png",   // 5
        "frogMonster.bin",   // 6
        "player0.png",       // 7
        "fireLight.png",     // 8
        "fireVentose.png",   // 9
        "playerSword.bin",   // 10
        "thunderLight.png",  // 11
        "thunderVentose.png",// 12
        "playerWhip.bin",    // 13
        "mount.png",         // 14
        "mountEffects.png",  // 15
        "mount.bin",         // 16
        "NW.png",            // 17
        "NW_EFF.png",        // 18
        "NW.bin",            // 19
        "TXS.png",           // 20
        "TXS.bin",           // 21
        "YXR.png",           // 22
        "YXR.bin",           // 23
        "SGB.png",           // 24
        "SGB_EFF.png",       // 25
        "SGB.bin",           // 26
        "JZY.png",           // 27
        "JZY_EFF.png",       // 28
        "JZY.bin",           // 29
        "JZY_att_eff.png",   // 30
        "JZY_EFF.bin",       // 31
        "Skeleton_throw.png",// 32
        "Skeleton_weapon.png",// 33
        "Skeleton_weff.png", // 34
        "Skeleton_throw.bin",// 35
        "Skeleton.png",      // 36
        "Skeleton.bin",      // 37
        "crab.png",          // 38
        "crab_eff.png",      // 39
        "crab.bin",          // 40
        "crossbowLight.png", // 41
        "playerCrossbow.bin",// 42
        "king.png",          // 43
        "king_magic1.png",   // 44
        "king_magic2.png",   // 45
        "King_Zhou.bin",     // 46
        "JZY_WALK.png",      // 47
        "JZY_walk.bin",      // 48
        "bee.png",           // 49
        "bee.bin",           // 50
        "playerCG.png",      // 51
        "playerCG.bin",      // 52
        "thin.png",          // 53
        "fatThinEFF.png",    // 54
        "thin.bin",          // 55
        "fat.png",           // 56
        "fat.bin",           // 57
        "taVentose.png",     // 58
        "taVentose.bin",     // 59
        "swip.bin",          // 60
        "Crossbow.bin",      // 61
        "player1.png",       // 62
        "player1.png",       // 63 (duplicate)
        "playerShadow.bin",  // 64
        "playerCBowShadow.bin", // 65
        "mainMap.png",       // 66
        "mapaction.bin",     // 67
        "daji.png",          // 68
        "daji_EFF_2.png",    // 69
        "daji.bin",          // 70
        "daji_EFF.png",      // 71
        "daji_EFF.bin",      // 72
        "dragonKing.png",    // 73
        "dragonKing.bin",    // 74
        "dragon_EFF2.png",   // 75
        "dragon_EFF1.png",   // 76
        "dragon_EFF.bin",    // 77
        "King_Zhou_EFF.bin"  // 78
    };

    // Pre-defined slot ID arrays for the cache system
    public static final byte[] slotIdsA = {0,1,2,3};
    /**
     * Each slot array lists assetFiles indices to preload together. Slot 1 appears in many of
     * them, and preloadAssets loads a shared slot only once. Every array here ends with a .bin
     * slot, which findAnimation relies on because it casts the entry at the last index to
     * MapLayerData.
     */
    public static final byte[] slotIdsB = {4,5,1,6};
    /**
     * Slot 7 appears in slotIdsC, slotIdsD and slotIdsN, so whichever of these is preloaded first
     * loads it and the others find it already cached.
     */
    public static final byte[] slotIdsC = {7,8,9,1,10};
    public static final byte[] slotIdsD = {7,11,12,1,13};
    public static final byte[] slotIdsE = {14,15,1,16};
    public static final byte[] slotIdsF = {17,18,19};
    public static final byte[] slotIdsG = {20,1,21};
    public static final byte[] slotIdsH = {24,25,1,26};
    public static final byte[] slotIdsI = {27,28,1,29};
    public static final byte[] slotIdsJ = {30,31};
    public static final byte[] slotIdsK = {32,33,34,1,35};
    /**
     * slotIdsL shares slots 33 and 34 with slotIdsK; loadLevelState preloads L before K, so K
     * finds those two images already cached and loads only 32 and 35.
     */
    public static final byte[] slotIdsL = {36,33,34,1,37};
    public static final byte[] slotIdsM = {38,39,1,40};
    public static final byte[] slotIdsN = {7,41,1,42};
    public static final byte[] slotIdsO = {43,44,45,1,46};
    public static final byte[] slotIdsP = {47,1,48};
    public static final byte[] slotIdsQ = {49,1,50};
    public static final byte[] slotIdsR = {53,54,1,55};
    public static final byte[] slotIdsS = {56,54,1,57};
    public static final byte[] slotIdsT = {58,59};
    /**
     * Slot 41 is also in slotIdsN, so preloading either array after the other skips that image.
     */
    public static final byte[] slotIdsU = {41,61};
    public static final byte[] slotIdsV = {68,69,1,70};
    public static final byte[] slotIdsW = {71,72};
    public static final byte[] slotIdsX = {73,1,74};
    public static final byte[] slotIdsY = {75,76,77};
    /**
     * Slot 44 also appears in slotIdsO; only slot 78 here is a .bin, and findAnimation reads it
     * from the last index.
     */
    public static final byte[] slotIdsZ = {44,78};

    /** Cached images and animations keyed by slot id */
    public static Object[] cache = new Object[assetFiles.length + 1];

    // -----------------------------------------------------------------------
    // Section 2: Instance fields
    // -----------------------------------------------------------------------

    public Image image;
    /**
     * Set only by the two private constructors; the transform-copy constructor carries these
     * fields over, so a composed sprite keeps its overlay when copied.
     */
    private Image overlayImage;
    public int width;
    public int height;
    /**
     * Origin of the drawn rectangle inside image; the draw methods shift the whole image by minus
     * these values so that the rectangle lands at the requested x, y.
     */
    private int offsetX;
    private int overlayOffsetX;
    private int offsetY;
    private int overlayOffsetY;
    /**
     * True for sprites made by the five-argument constructor and for copies or compositions whose
     * first sprite was clipped; it selects the clip-and-shift path in the draw methods.
     */
    private boolean clipped = false;
    private boolean overlayClipped = false;

    // -----------------------------------------------------------------------
    // Section 3: Transform table and frame data
    // -----------------------------------------------------------------------

    public static final int[] transformTable = {0, 2, 1, 3, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 5};
    /**
     * Flag bits ORed together by the copy constructor; any non-zero value makes the draw methods
     * use drawRegion with transformTable[value], so the value (ORed with mirror in
     * drawTransformed) must stay within 0 to 16. Unlisted indices hold 0, which drawRegion treats
     * as no transform.
     */
    private byte transform = 0;
    /** Sprite frames: frameSprites[spriteId][frameIndex] */
    public static Sprite[][] frameSprites = null;
    /** Sprite file names */
    private static String[] spriteFileNames = null;
    /** Sprite frame data: [spriteId][entry][type, source, second source] */
    private static byte[][][] frameData = null;
    /** Frame info: spriteId*3 + {0=w, 1=h, 2=derived frame entries} */
    private static short[] frameInfo = null;

    // Group ID arrays for loading/unloading
    private static byte[] commonIds = {1,20,37,0,51,121,57,91,86,103};
    /**
     * Each id array in this group names frameSprites rows (0 to 184) that loadFrames builds or the
     * cleanup helpers set to null. An id can sit in several groups, for example 69 in resetIds and
     * loadIdsB and 7 in groupIdsA and groupIdsE, so unloading one group also drops that row for
     * the other.
     */
    private static short[] resetIds = {22,169,170,171,172,173,174,175,27,28,60,61,64,69};
    private static short[] loadIdsB = {40,41,42,70,69,162,183,163,164,165,166,167,168,176};
    public static Sprite[] mainFrames;
    /**
     * Loaded by loadLevelState on its first run after a reset and unloaded by resetLevelCache.
     */
    public static final short[] levelIds = {52,53,54,55,56,179,180,181,182,58,59,43,63,68,71,73,74,75};
    private static short[] spawnIds = {10,64,65,66,11,12,13,15,16,19,23,24,62,177,178,29,31,38,17,18};
    private static byte[] cleanupIdsB = {67,32,30,101};
    private static byte[] cleanupIdsC = {14};
    private static short[] groupIdsA = {2,3,4,5,6,7,34,35,36,105,97,98,132,100,102,104};
    private static short[] groupIdsB = {78,79,80,81};
    private static short[] groupIdsC = {109,108,106,107};
    private static short[] groupIdsD = {142,143,144};
    private static short[] groupIdsE = {115,110,111,112,113,114,7};
    private static short[] groupIdsF = {92,96,145,146};
    private static short[] groupIdsG = {82,83,84,85,87,88,89};
    private static short[] groupIdsH = {117,118,119,133,135,134,152,153,154,155,156,157,158,159,160,161};
    private static short[] groupIdsI = {116};
    private static short[] groupIdsJ = {44,184,45,46,47,48,49,50};
    /**
     * Unloaded at the start of every loadLevelState call and reloaded there only for sub-mode 4
     * with level 5 or sub-mode 7 with level 3.
     */
    public static final short[] groupIdsK = {122,125,127,123,124,126,128,129};
    private static short[] groupIdsL = {147,148,149,150,151};

    // -----------------------------------------------------------------------
    // Section 4: HUD sprite references
    // -----------------------------------------------------------------------

    public static Sprite hudSprite;
    /**
     * Cleared by resetLevelCache; while false, loadLevelState swaps the reset groups for the level
     * groups and then sets it, so repeated loadLevelState calls without a reset skip that swap.
     */
    private static boolean loadedOnce;
    public static Sprite mainSprite;
    private static Sprite tailSprite;
    private static Sprite extraSpriteA;
    private static Sprite extraSpriteB;
    /**
     * subSprite and frameSet are set per gameSubMode in loadLevelState from frameSprites rows
     * loaded there, and are nulled at the start of that method and by resetLevelCache.
     */
    public static Sprite subSprite;
    public static Sprite[] frameSet;

    /** Random horizontal offsets generated per level variant */
    private static byte dataCountB;
    private static byte dataCountC;
    private static byte dataCountA;
    /**
     * Each array holds negated random values; the matching dataCount byte equals the array length.
     * initLevelOffsets rebuilds them for sub-modes 1 and 2 of loadLevelState.
     */
    private static int[] offsetsB;
    private static int[] offsetsC;
    private static int[] offsetsA;
    /** HUD text content */
    public static String screenText;


    // -----------------------------------------------------------------------
    // Section 5: Game data loading
    // -----------------------------------------------------------------------

    /**
     * Release all loaded sprite images and animations
     */
    public static void releaseResources()
	{
		// Both arrays must already exist, since loadGameData creates them. Only the entries are
		// cleared and the arrays keep their sizes, so loadResource, getSprites, getAnimation and
		// loadAnimationAlt reload each entry on its next request.
		System.out.println("释放游戏图片资源和动编资源-------------------releaseGame");
        // 卸载图片资源
		for (int i = 0; i < sprites.length; i++) 
		{
			sprites[i] = null;
		}

        // release animations
		for (int i = 0; i < animations.length; i++)
		{
			animations[i] = null;
		}

	}

    /**
     * Read resource name tables, sort tables, level, item and enemy data
     */
    public static void loadGameData()
    {
        // Any failure here, including a missing resource whose null stream fails on the first
        // read, is rethrown unchanged through sneakyThrow, so callers get the original exception
        // without a throws clause.
        try
        {
            // String's class resolves the absolute resource path. binName.dat holds a signed byte
            // count of animation names with that many UTF strings, then a signed short count of
            // sprite names with their strings.
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/binName.dat"));
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>读取binName.dat");
            // nameCount is a signed byte, so at most 127 animation names fit, and a negative count
            // throws NegativeArraySizeException. animations is sized to match, so an index into
            // binNames is also the animation's slot.
            binNames = new String[nameCount = dis.readByte()];
            animations = new MapLayerData[nameCount];
            for (int i = 0; i < nameCount; i++)
                binNames[i] = dis.readUTF();
            // sprites is built parallel to spriteNames in the same way, so a name's index in
            // spriteNames is its slot in sprites.
            spriteNames = new String[spriteCount = dis.readShort()];
            sprites = new Sprite[spriteCount];
            for (int i = 0; i < spriteCount; i++)
                spriteNames[i] = dis.readUTF();
            dis.close();

            // Read animation sort data (enemy_sort.dat)
            dis = new DataInputStream("".getClass().getResourceAsStream("/enemy_sort.dat"));
            
			// The three count-prefixed string groups must be read in this order because the file
			// holds no markers between them.
			aniSortCount = dis.readByte();
			System.out.println("ANI_SORT_AMOUNT>>" + aniSortCount);
			
            aniSortNames = new String[aniSortCount];
            for (int i = 0; i < aniSortCount; i++)
            {
                aniSortNames[i] = dis.readUTF();
            }
            objectResources = new String[objectResourceCount = dis.readByte()];
            for (int i = 0; i < objectResourceCount; i++)
            {
                objectResources[i] = dis.readUTF();
            }
            extraSortNames = new String[extraSortCount = dis.readByte()];

            // A failed read in this third group is printed and leaves that entry null, and the
            // loop goes on to the next index instead of ending loadGameData.
            for (int i = 0; i < extraSortCount; i++) {
            	
				try {
					// After a read fails, later iterations keep reading from the same stream
					// position.
					extraSortNames[i] = dis.readUTF();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>end");
            dis.close();
            // Read LevelConn data
            dis = new DataInputStream("".getClass().getResourceAsStream("/LevelConn.dat"));
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>读取LevelConn.dat");
            // The next three files are parsed by MovingObject, and resetStatParams runs only after all
            // three have loaded.
            MovingObject.loadItemTable(dis);
            System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>读取LevelConn>>end");
            dis.close();
            
			// Read Items data (Items.dat)
            dis = new DataInputStream("".getClass().getResourceAsStream("/Items.dat"));
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>读取Items.dat");
            MovingObject.loadItems(dis);
            System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>读取Items>>end");
            dis.close();
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>读取Enemies.dat");
            // Read Enemies data (Enemies.dat)
            MovingObject.loadBehaviours(dis = new DataInputStream("".getClass().getResourceAsStream("/Enemies.dat")));
            dis.close();
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>读取Enemies>>end");
            MovingObject.resetStatParams();
        }
        catch (Throwable t)
        {
            // sneakyThrow never returns; writing throw here only satisfies the compiler that the
            // method ends.
            throw sneakyThrow(t);
        }
    }

    // -----------------------------------------------------------------------
    // Section 6: Resource-to-slot mapping and asset preloading
    // -----------------------------------------------------------------------

    /**
     * Search animation array, if not exist, find and create
     * from files in local record
     */
    public static void loadResource(String resName)
    {
        // Animation names take priority: a name found in binNames is never looked up in
        // spriteNames. A name found in neither list, or one already loaded, leaves everything
        // unchanged.
        int slotId;
        if ((slotId = FrameBuffer.indexOfIgnoreCase(resName, binNames)) >= 0)
        {
            if (animations[slotId] == null)
            {
                animations[slotId] = loadAnimation(binNames[slotId]);
                return;
            }
        }
        else
        {
        	System.out.println("resName ------- " + resName);
            // The name is printed for every lookup that reaches the sprite table, whether or not
            // it is found.
            if ((slotId = FrameBuffer.indexOfIgnoreCase(resName, spriteNames)) >= 0)
            {
                if (sprites[slotId] == null)
                {
                    // The Sprite constructor adds the leading slash, so this loads
                    // /sprite/<resName>.png. A failed load still stores a Sprite whose image is
                    // null.
                    sprites[slotId] = new Sprite("sprite/" + resName + ".png");
                }
            }
        }
    }

    /**
     * Get sprite frames
     */
    public static Sprite[] getSprites(String name)
    {
        // The name must be in spriteNames; an index of -1 would throw
        // ArrayIndexOutOfBoundsException on the next line.
        int slotId = FrameBuffer.indexOfIgnoreCase(name, spriteNames);
        if (sprites[slotId] == null)
        {
        	sprites[slotId] = new Sprite("sprite/" + name + ".png");
        }
        // A new one-element array is returned on every call, so callers share the cached Sprite
        // but not the array.
        Sprite[] result = new Sprite[1];
        result[0] = sprites[slotId];
        return result;
    }

    /**
     * Get animation, specify name
     */
    public static MapLayerData getAnimation(String name)
    {
        // Unknown names give null without touching the cache.
        int slotId = FrameBuffer.indexOfIgnoreCase(name, binNames);
        if (slotId < 0)
            return null;
        // If both binary formats fail, loadAnimationAlt returns null and this slot stays null, so
        // the next call tries to load it again.
        if (animations[slotId] == null)
        {
            animations[slotId] = loadAnimation(binNames[slotId]);
        }
        return animations[slotId];
    }

    /**
     * Update cache table with res
     */
    public static void preloadAssets(byte[] slotIds)
    {
        // Each byte is an index into assetFiles; the largest used is 78, within cache's 80
        // entries. For example, preloading slotIdsM {38,39,1,40} then slotIdsB {4,5,1,6} loads
        // slot 1 only during the first call.
        for (int i = 0; i < slotIds.length; i++)
        {
            byte slot = slotIds[i];
            String file = assetFiles[slot];
            // Slots that already hold something are skipped. Slots left null by a failed load are
            // retried on the next call.
            if (cache[slot] == null)
            {
                if (file.toLowerCase().endsWith("png"))
                {
                    // Only the Image is cached, not the Sprite wrapper; a failed load gives a null
                    // image, so the slot stays empty.
                    cache[slot] = new Sprite(file).image;
                }
                else if (file.toLowerCase().endsWith("bin"))
                {
                    // .bin slots hold MapLayerData, which findAnimation casts back. A name with
                    // neither suffix leaves its slot null.
                    cache[slot] = loadAnimation(file);
                }
            }
        }
    }

    /**
     * Clean cache
     */
    private static void clearImageCache()
    {
        // Every slot is cleared, so the next preloadAssets calls reload from resources; System.gc
        // is only a request to collect the released objects.
        for (int i = 0; i < cache.length; i++)
            cache[i] = null;
        System.gc();
    }

    // -----------------------------------------------------------------------
    // Section 7: Animation loading
    // -----------------------------------------------------------------------

    /**
     * Create an Animation with new buffer
     */
    private static MapLayerData loadAnimation(String path)
    {
        // Primary layout: mode byte, channel byte (read and not kept), the module table, per-frame
        // boxes and part lists, then action sequences. Any exception switches to the alternate
        // .bin2 layout.
        try
        {
            MapLayerData anim = new MapLayerData();
            DataInputStream dis = new DataInputStream(GameScreen.openResource(path));
            // Mode selects which box arrays exist: 1 gives hit boxes only, 2 attack boxes only, 3
            // both; any other value allocates none and reads no box bytes per frame.
            byte mode = dis.readByte();
            byte channelCount = dis.readByte();
            // Each module is five shorts: three unsigned 16-bit values cast to short, so values
            // above 32767 read back negative (40000 becomes -25536), then two unsigned bytes (0 to
            // 255).
            int seqCount = dis.readUnsignedShort();
            anim.modules = new short[seqCount * 5];
            for (int i = 0; i < seqCount; i++)
            {
                anim.modules[i * 5] = (short)dis.readUnsignedShort();
                anim.modules[i * 5 + 1] = (short)dis.readUnsignedShort();
                anim.modules[i * 5 + 2] = (short)dis.readUnsignedShort();
                anim.modules[i * 5 + 3] = (short)(dis.readUnsignedByte() & 0xFF);
                anim.modules[i * 5 + 4] = (short)(dis.readUnsignedByte() & 0xFF);
            }
            int frameCount = dis.readUnsignedShort();
            anim.frameParts = new short[frameCount][];
            // The box arrays are allocated once here and filled frame by frame below, four signed
            // bytes per box.
            switch (mode)
            {
                case 1:
                    anim.hitBoxes = new byte[frameCount][];
                    anim.leftHitBoxes = new byte[frameCount][];
                    break;
                case 2:
                    anim.attackBoxes = new byte[frameCount][];
                    anim.leftAttackBoxes = new byte[frameCount][];
                    break;
                case 3:
                    anim.hitBoxes = new byte[frameCount][];
                    anim.attackBoxes = new byte[frameCount][];
                    anim.leftHitBoxes = new byte[frameCount][];
                    anim.leftAttackBoxes = new byte[frameCount][];
                    break;
            }
            // In this layout each frame's box bytes come right before that frame's part list, so
            // the reads must stay in this interleaved order.
            for (int j = 0; j < frameCount; j++)
            {
                switch (mode)
                {
                    case 1:
                        anim.hitBoxes[j] = new byte[4];
                        anim.leftHitBoxes[j] = new byte[4];
                        dis.read(anim.hitBoxes[j], 0, 4);
                        // The left-facing copies are built only after the last frame's boxes have
                        // been read, covering every frame in one pass. With zero frames this never
                        // runs.
                        if (j == frameCount - 1)
                        {
                            for (int k = 0; k < anim.hitBoxes.length; k++)
                            {
                                // Mirroring negates and swaps entries 0 and 2 and copies entries 1
                                // and 3; for example {-5,-30,12,0} becomes {-12,-30,5,0}.
                                anim.leftHitBoxes[k][0] = (byte)(-anim.hitBoxes[k][2]);
                                anim.leftHitBoxes[k][2] = (byte)(-anim.hitBoxes[k][0]);
                                anim.leftHitBoxes[k][1] = anim.hitBoxes[k][1];
                                anim.leftHitBoxes[k][3] = anim.hitBoxes[k][3];
                            }
                        }
                        break;
                    case 2:
                        anim.attackBoxes[j] = new byte[4];
                        anim.leftAttackBoxes[j] = new byte[4];
                        dis.read(anim.attackBoxes[j], 0, 4);
                        if (j == frameCount - 1)
                        {
                            for (int k = 0; k < anim.attackBoxes.length; k++)
                            {
                                anim.leftAttackBoxes[k][0] = (byte)(-anim.attackBoxes[k][2]);
                                anim.leftAttackBoxes[k][2] = (byte)(-anim.attackBoxes[k][0]);
                                anim.leftAttackBoxes[k][1] = anim.attackBoxes[k][1];
                                anim.leftAttackBoxes[k][3] = anim.attackBoxes[k][3];
                            }
                        }
                        break;
                    case 3:
                        anim.hitBoxes[j] = new byte[4];
                        anim.leftHitBoxes[j] = new byte[4];
                        dis.read(anim.hitBoxes[j], 0, 4);
                        anim.attackBoxes[j] = new byte[4];
                        anim.leftAttackBoxes[j] = new byte[4];
                        dis.read(anim.attackBoxes[j], 0, 4);
                        if (j == frameCount - 1)
                        {
                            for (int k = 0; k < anim.hitBoxes.length; k++)
                            {
                                anim.leftHitBoxes[k][0] = (byte)(-anim.hitBoxes[k][2]);
                                anim.leftHitBoxes[k][2] = (byte)(-anim.hitBoxes[k][0]);
                                anim.leftHitBoxes[k][1] = anim.hitBoxes[k][1];
                                anim.leftHitBoxes[k][3] = anim.hitBoxes[k][3];
                                anim.leftAttackBoxes[k][0] = (byte)(-anim.attackBoxes[k][2]);
                                anim.leftAttackBoxes[k][2] = (byte)(-anim.attackBoxes[k][0]);
                                anim.leftAttackBoxes[k][1] = anim.attackBoxes[k][1];
                                anim.leftAttackBoxes[k][3] = anim.attackBoxes[k][3];
                            }
                        }
                        break;
                }
                // The part count is an unsigned byte and each part takes four shorts, so 3 parts
                // give a 12-entry array.
                int entryCount = dis.readUnsignedByte();
                anim.frameParts[j] = new short[entryCount << 2];
                for (int k = 0; k < entryCount << 2; k++)
                {
                    // The first value of each part is a signed 16-bit read and the other three are
                    // signed bytes widened to short.
                    if (k % 4 == 0)
                        anim.frameParts[j][k] = dis.readShort();
                    else
                        anim.frameParts[j][k] = dis.readByte();
                }
            }
            int totalTiles = dis.readUnsignedShort();
            anim.stepCounts = new byte[totalTiles];
            anim.actionSequences = new short[totalTiles][];
            for (int j = 0; j < totalTiles; j++)
            {
                int entryCount = dis.readUnsignedByte();
                // The part count is kept in stepCounts as a byte, so counts of 128 to 255 read back
                // negative there. Each part is a signed short followed by a signed byte.
                anim.stepCounts[j] = (byte)entryCount;
                anim.actionSequences[j] = new short[entryCount << 1];
                for (int k = 0; k < entryCount << 1; k++)
                {
                    if (k % 2 == 0)
                        anim.actionSequences[j][k] = dis.readShort();
                    else
                        anim.actionSequences[j][k] = dis.readByte();
                }
            }

            // The stream is closed only on success; the catch below does not close it.
            closeQuietly(dis);
            return anim;
        }
        catch (Exception e)
        {
            // The alternate loader gets the same string and wraps it, so a name X is looked up as
            // /sprite/X.bin2.
            return loadAnimationAlt(path);
        }
    }

    /**
     * Create an Animation with new buffer -- alternate format
     */
    private static MapLayerData loadAnimationAlt(String name)
    {
        // Alternate layout: a list of source image names, the module table, all frames' boxes as
        // shorts, then all part lists as shorts, then action sequences. Any failure prints the
        // trace and returns null.
        try
        {
            MapLayerData anim = new MapLayerData();
            String fullPath = "/sprite/" + name + ".bin2";
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(fullPath));
            // A signed byte count; a negative value throws NegativeArraySizeException, which the
            // catch below turns into a null result.
            byte srcCount = dis.readByte();
            anim.imageIds = new byte[srcCount];
            for (int i = 0; i < srcCount; i++)
            {
                String imgPath = dis.readUTF();
                // An unmatched image name falls back to a fixed entry of spriteNames. If that
                // entry is also missing the index stays -1, sprites[-1] throws, and the method
                // returns null.
                int imgIndex = FrameBuffer.indexOfIgnoreCase(imgPath, spriteNames);
                if (imgIndex < 0)
                {
                    System.out.println(name + " createAnimation2>>srcimg:" + imgPath);
                    imgIndex = FrameBuffer.indexOfIgnoreCase("gongyongxiasoguo", spriteNames);
                }
                // Stored as a byte, so sprite indices above 127 read back negative; index 200, for
                // example, is kept as -56.
                anim.imageIds[i] = (byte)imgIndex;
                // The image is loaded through the name as written in the file, and is also
                // reloaded when an earlier attempt left its image null.
                if (sprites[imgIndex] == null || sprites[imgIndex].image == null)
                {
                    sprites[imgIndex] = new Sprite("sprite/" + imgPath + ".png");
                }
            }
            // The module table has the same five-value layout as the primary format.
            int seqCount = dis.readUnsignedShort();
            anim.modules = new short[(seqCount)*5];
            for (int i = 0; i < seqCount; i++)
            {
                anim.modules[i * 5] = (short)dis.readUnsignedShort();
                anim.modules[i * 5 + 1] = (short)dis.readUnsignedShort();
                anim.modules[i * 5 + 2] = (short)dis.readUnsignedShort();
                anim.modules[i * 5 + 3] = (short)(dis.readUnsignedByte() & 0xFF);
                anim.modules[i * 5 + 4] = (short)(dis.readUnsignedByte() & 0xFF);
            }
            int frameCount = dis.readUnsignedShort();
            anim.frameParts = new short[frameCount][];
            // This layout always has both hit and attack boxes, whatever the data holds.
            anim.hitBoxes = new byte[frameCount][];
            anim.attackBoxes = new byte[frameCount][];
            anim.leftHitBoxes = new byte[frameCount][];
            anim.leftAttackBoxes = new byte[frameCount][];
            for (int j = 0; j < frameCount; j++)
            {
                anim.hitBoxes[j] = new byte[4];
                anim.leftHitBoxes[j] = new byte[4];
                anim.attackBoxes[j] = new byte[4];
                anim.leftAttackBoxes[j] = new byte[4];
                // Each box value is stored as a short and cut to its low byte, so 300 becomes 44
                // and values outside -128 to 127 change.
                for (int k = 0; k < 4; k++)
                    anim.hitBoxes[j][k] = (byte)dis.readShort();
                for (int k = 0; k < 4; k++)
                    anim.attackBoxes[j][k] = (byte)dis.readShort();
                // As in the primary format, mirroring runs once after the last frame, filling the
                // left-facing boxes of every frame.
                if (j == frameCount - 1)
                {
                    for (int k = 0; k < anim.hitBoxes.length; k++)
                    {
                        anim.leftHitBoxes[k][0] = (byte)(-anim.hitBoxes[k][2]);
                        anim.leftHitBoxes[k][2] = (byte)(-anim.hitBoxes[k][0]);
                        anim.leftHitBoxes[k][1] = anim.hitBoxes[k][1];
                        anim.leftHitBoxes[k][3] = anim.hitBoxes[k][3];
                        anim.leftAttackBoxes[k][0] = (byte)(-anim.attackBoxes[k][2]);
                        anim.leftAttackBoxes[k][2] = (byte)(-anim.attackBoxes[k][0]);
                        anim.leftAttackBoxes[k][1] = anim.attackBoxes[k][1];
                        anim.leftAttackBoxes[k][3] = anim.attackBoxes[k][3];
                    }
                }
            }

            // The part lists follow all the boxes in this layout, and all four values of each part
            // are full signed shorts.
            for (int i = 0; i < frameCount; i++)
            {
                int entryCount = dis.readUnsignedByte();
                anim.frameParts[i] = new short[entryCount << 2];
                for (int j = 0; j < entryCount << 2; j++)
                {
                    anim.frameParts[i][j] = dis.readShort();
                }
            }
            int totalTiles = dis.readUnsignedShort();
            anim.stepCounts = new byte[totalTiles];
            anim.actionSequences = new short[totalTiles][];
            for (int j = 0; j < totalTiles; j++)
            {
                // Here the step count is a signed byte, unlike the unsigned read in the primary
                // format; a negative count throws and the method returns null.
                byte lineCount = dis.readByte();
                anim.stepCounts[j] = lineCount;
                anim.actionSequences[j] = new short[lineCount << 1];
                for (int i = 0; i < lineCount << 1; i++)
                {
                    if (i % 2 == 0)
                        anim.actionSequences[j][i] = dis.readShort();
                    else
                        anim.actionSequences[j][i] = dis.readByte();
                }
            }

            closeQuietly(dis);
            return anim;
        }
        catch (Exception e)
        {
            // Returning null leaves the caller's slot empty, so getAnimation and loadResource
            // retry on the next request.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Close inStream
     */
    private static void closeQuietly(DataInputStream dis)
    {
        // Errors from close are ignored; System.gc only requests a collection.
        try
        {
            dis.close();
            System.gc();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Retrieve cached MapLayerData using the last slot id in the array
     */
    public static MapLayerData findAnimation(byte[] slotIds)
    {
        // Returns null if preloadAssets has not yet loaded that slot or clearImageCache has
        // emptied it; for example findAnimation(slotIdsM) reads cache[40].
        short slotId = slotIds[slotIds.length - 1];
        return (MapLayerData)cache[slotId];
    }

    // -----------------------------------------------------------------------
    // Section 8: Sprite constructors
    // -----------------------------------------------------------------------

    /**
     * Load an image from the resource path
     */
    public Sprite(String path)
    {
        // The constructor adds the leading slash, so paths are given relative to the resource
        // root.
        try
        {
            image = Image.createImage("/" + path);
            width = (short)image.getWidth();
            height = (short)image.getHeight();
            System.gc();
        }
        catch (Exception e)
        {
            // On failure image stays null and width and height stay 0; the object is still
            // created, so callers store a Sprite that draws nothing useful.
            System.out.println("err ----------img :/" + path);
        }

        System.gc();
    }

    /**
     * Constructor — create a sprite from a clip region of another sprite
     */
    public Sprite(Sprite source, int x, int y, int w, int h)
    {
        // The source's Image object is shared rather than copied, and the rectangle is not checked
        // against the image bounds.
        image = source.image;
        width = (short)w;
        height = (short)h;
        // x and y are cast to short before being stored in the int fields, so values outside the
        // short range would wrap.
        offsetX = (short)x;
        offsetY = (short)y;
        clipped = true;
    }

    // -----------------------------------------------------------------------
    // Section 9: Drawing methods
    // -----------------------------------------------------------------------

    /**
     * Draw centered horizontally
     */
    public final void drawCentered(Graphics g, int y)
    {
        // Shift binds looser than subtraction, so this is (screenWidth - width) / 2; a screen 240
        // wide and a sprite 100 wide give x = 70.
        draw(g, GameCanvas.screenWidth - width >> 1, y);
    }

    /**
     * Clip and support transform
     */
    public final void drawTransformed(Graphics g, int x, int y, int anchor, int mirror)
    {
        // For a clipped sprite the current clip is saved, narrowed to the sprite's rectangle, used
        // to draw, then restored, so the parts of the shared image outside the rectangle are
        // hidden.
        if (clipped)
        {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // clipRect intersects with the existing clip, so the sprite rectangle never widens it;
            // the min terms also limit the width and height to the clip's right and bottom edges.
            g.clipRect(x, y, Math.min(x + width, clipX + clipW) - x, Math.min(y + height, clipY + clipH) - y);
            // The no-transform path draws the whole shared image shifted by the rectangle's origin
            // and relies on the clip. The transformed path cuts out the rectangle with drawRegion
            // and looks up mirror|transform, for example mirror 1 with transform 0 gives
            // transformTable[1], which is 2.
            if (mirror == 0 && transform == 0)
                g.drawImage(image, x - offsetX, y - offsetY, anchor);
            else
                g.drawRegion(image, offsetX, offsetY, width, height, transformTable[mirror | transform], x, y, anchor);
            // Restoring the saved clip keeps later drawing on this Graphics from being limited to
            // the sprite's rectangle.
            g.setClip(clipX, clipY, clipW, clipH);
        }
        else
        {
            // Unclipped sprites use the full image size from the origin.
            if (mirror == 0 && transform == 0)
                g.drawImage(image, x, y, anchor);
            else
                g.drawRegion(image, 0, 0, width, height, transformTable[mirror | transform], x, y, anchor);
        }
    }

    /**
     * Clip and support transform using default anchor (TOP|LEFT)
     */
    public final void draw(Graphics g, int x, int y)
    {
        // Works like drawTransformed with mirror 0 and anchor TOP|LEFT, so only the sprite's own
        // transform picks the table entry.
        if (clipped)
        {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.clipRect(x, y, Math.min(x + width, clipX + clipW) - x, Math.min(y + height, clipY + clipH) - y);
            if (transform == 0)
                g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
            else
                g.drawRegion(image, offsetX, offsetY, width, height, transformTable[transform], x, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipW, clipH);
        }
        else
        {
            if (transform == 0)
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            else
                g.drawRegion(image, 0, 0, width, height, transformTable[transform], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draw the full image rotated 180 degrees; the last argument is unused
     */
    public final void drawFull(Graphics g, int x, int y, int transformArg)
    {
        // The rotation is passed straight to drawRegion as the transform. The full image size is
        // used, so a clipped region is ignored.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_ROT180, x, y, 0);
    }

    /**
     * Constructor — copy with transform
     */
    private Sprite(Sprite source, int transformArg)
    {
        // The copy shares the source's image and overlay references; only the transform changes.
        image = source.image;
        width = source.width;
        height = source.height;
        offsetX = source.offsetX;
        offsetY = source.offsetY;
        clipped = source.clipped;
        overlayImage = source.overlayImage;
        overlayOffsetX = source.overlayOffsetX;
        overlayOffsetY = source.overlayOffsetY;
        overlayClipped = source.overlayClipped;
        // The new flags are ORed into the source's flags, so a flag already set cannot be removed.
        // The result must still index transformTable (0 to 16) when drawn.
        transform = (byte)(source.transform | transformArg);
    }

    /**
     * Constructor — compose from two sprites of the array
     *
     * The first sprite supplies the drawn image; the second is only
     * stored in the overlay fields, which the draw methods do not use.
     */
    private Sprite(Sprite[] sprites, byte secondIndex, byte firstIndex)
    {
        // Note the parameter order: the third argument supplies the drawn fields. loadFrames
        // passes entry byte 1 as secondIndex and entry byte 2 as firstIndex.
        transform = sprites[firstIndex].transform;
        width = sprites[firstIndex].width;
        height = sprites[firstIndex].height;
        image = sprites[firstIndex].image;
        offsetX = sprites[firstIndex].offsetX;
        offsetY = sprites[firstIndex].offsetY;
        clipped = sprites[firstIndex].clipped;
        // Both indices must already hold built frames, or this throws NullPointerException.
        overlayImage = sprites[secondIndex].image;
        overlayOffsetX = sprites[secondIndex].offsetX;
        overlayOffsetY = sprites[secondIndex].offsetY;
        overlayClipped = sprites[secondIndex].clipped;
    }

    // -----------------------------------------------------------------------
    // Section 10: Sprite table loading
    // -----------------------------------------------------------------------

    /**
     * Load sprite[] images
     */
    public static final void loadFrames(int spriteId)
    {
        // loadSpriteTable must have run first. A row is built only while it is null, so repeated
        // calls do nothing until an unload helper clears it.
        if (frameSprites[spriteId] == null)
        {
            int frameCount;
            Sprite[] frames;
            // Two layouts. If the row's first entry has type 32 or 64, its frames are separate
            // numbered files. Otherwise one sheet image is cut into a grid of equal cells. The
            // count check short-circuits, so frameData is read only when that row has entries.
            if (frameInfo[spriteId * 3 + 2] > 0 && (frameData[spriteId][0][0] == 32 || frameData[spriteId][0][0] == 64))
            {
                // The file count is a signed byte read as unsigned, so -56 means 200; type 64
                // halves it, so 200 becomes 100 files.
                frameCount = frameData[spriteId][0][1];
                if (frameCount < 0)
                    frameCount += 256;
                if (frameData[spriteId][0][0] == 64)
                    frameCount /= 2;
                // One slot less than the entry count is added, because entry 0 here holds the file
                // count rather than a derived frame.
                frames = new Sprite[frameCount + (frameInfo[spriteId * 3 + 2] - 1)];
                for (int i = 0; i < frameCount; i++)
                    frames[i] = new Sprite(spriteFileNames[spriteId].substring(0, spriteFileNames[spriteId].lastIndexOf('.')) + "_" + i + ".png");
            }
            else
            {
                // The sheet is loaded directly from the name stored in spr_s60.dat.
                Sprite sheet = new Sprite(spriteFileNames[spriteId]);
                // Cell sizes are stored as shorts but read as 0 to 255 when negative, so -16 means
                // 240.
                int rawW = frameInfo[spriteId * 3];
                int rawH = frameInfo[spriteId * 3 + 1];
                if (rawW < 0)
                    rawW += 256;
                if (rawH < 0)
                    rawH += 256;
                // A cell size of 0, or one at least as large as the sheet, gives a single column
                // or row. Otherwise leftover pixels are dropped: a sheet 105 wide with cells 20
                // wide gives 5 columns.
                int colCount = (rawW >= sheet.width || rawW == 0) ? 1 : sheet.width / rawW;
                int rowCount = (rawH >= sheet.height || rawH == 0) ? 1 : sheet.height / rawH;
                frameCount = colCount * rowCount;
                // Derived frames are appended after the grid cells, one slot per entry.
                frames = new Sprite[frameCount + frameInfo[spriteId * 3 + 2]];
                if (frameCount == 1)
                {
                    // A single cell reuses the unclipped sheet Sprite itself, so that frame draws
                    // the whole image.
                    frames[0] = sheet;
                }
                else
                {
                    // Cells are numbered row by row. With 5 columns of 20 by 20, row 1 column 2 is
                    // frame 7, cut at (40, 20).
                    for (int row = 0; row < rowCount; row++)
                        for (int col = 0; col < colCount; col++)
                            frames[row * colCount + col] = new Sprite(sheet, rawW * col, rawH * row, rawW, rawH);
                }
            }
            // Two-byte entries become transformed copies of frames[entry[1]] using flags entry[0].
            // Three-byte entries compose two frames. For type 64 rows adj moves entry i to slot
            // frameCount + i - 1, so entry 1 lands right after the files.
            int adj = 0;
            for (int i = 0; i < frameInfo[spriteId * 3 + 2]; i++)
            {
                // adj depends only on the row's first entry type, so it takes the same value on
                // every pass.
                if (frameData[spriteId][0][0] == 64)
                    adj = -1;
                if (frameData[spriteId][i].length == 2)
                {
                    // Type 32 rows skip every two-byte entry, and type 64 rows skip only entry 0,
                    // the count marker. Rows of other types build every entry.
                    if (frameData[spriteId][0][0] != 32 && (frameData[spriteId][0][0] != 64 || i != 0))
                    {
                        try
                        {
                            // If the source frame is null or its index is out of range, the
                            // exception is printed and this slot stays null. Later entries are
                            // still built.
                            frames[frameCount + i + adj] = new Sprite(frames[frameData[spriteId][i][1]], frameData[spriteId][i][0]);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
                else
                {
                    // Unlike the two-byte case, a failure here is not caught and ends loadFrames
                    // before the row is stored.
                    frames[frameCount + i + adj] = new Sprite(frames, frameData[spriteId][i][1], frameData[spriteId][i][2]);
                }
            }

            // Storing the row only at the end means a row whose build throws stays null and is
            // retried on the next call.
            frameSprites[spriteId] = frames;
        }
    }

    /**
     * Load spr_s60.dat to init sprites
     */
    public static final void loadSpriteTable(int mode) throws IOException
    {
        // The table is read only once; later calls return at once. Every call ignores its
        // argument.
        if (frameSprites == null)
        {
            frameSprites = new Sprite[185][];
            spriteFileNames = new String[185];
            frameData = new byte[185][][];
            // Three shorts per row: cell width, cell height, and the number of derived-frame
            // entries, indexed as id * 3.
            frameInfo = new short[555];
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/spr_s60.dat"));
            GameScreen.closeResourceStream();
            // The leading byte is skipped and not kept.
            dis.readByte();
            for (int i = 0; i < 185; i++)
            {
                // Each of the 185 records is a UTF file name, two shorts for the cell size, a
                // signed byte entry count, then the entries.
                spriteFileNames[i] = dis.readUTF();
                frameInfo[i * 3] = dis.readShort();
                frameInfo[i * 3 + 1] = dis.readShort();
                // With a count of 0 or less, frameData[i] stays null; loadFrames reads it only
                // when the count is positive.
                short entryCount = frameInfo[i * 3 + 2] = dis.readByte();
                if (entryCount > 0)
                {
                    frameData[i] = new byte[entryCount][];
                    for (int j = 0; j < entryCount; j++)
                    {
                        short entryType = dis.readByte();
                        short entryValue = dis.readByte();
                        // Entries of type 4 carry a third byte after type and value, giving a
                        // three-byte entry that loadFrames treats as a composition. All other
                        // types are two bytes.
                        if (entryType == 4)
                        {
                            frameData[i][j] = new byte[3];
                            frameData[i][j][2] = dis.readByte();
                        }
                        else
                        {
                            frameData[i][j] = new byte[2];
                        }
                        frameData[i][j][0] = (byte)entryType;
                        frameData[i][j][1] = (byte)entryValue;
                    }
                }
            }
            dis.close();
        }
    }

    // -----------------------------------------------------------------------
    // Section 11: Text / number drawing
    // -----------------------------------------------------------------------

    /**
     * Draw number with %0{size}d
     */
    public static void drawNumber(Graphics g, String text, int x, int y, int digitCount)
    {
        // The text is left-padded with zeros to digitCount, so "7" with 3 becomes "007"; longer
        // text is drawn unchanged. Row 0 of frameSprites must already be loaded.
        int len = text.length();
        int cursor = 0;
        for (int i = len; i < digitCount; i++)
            text = "0" + text;
        len = text.length();
        char c = 0;
        int drawX = x;
        for (int i = 0; i < len; i++)
        {
            // Digits map to frames 0 to 9 through c - 48 and ':' to frame 10; any other character
            // gives some other index.
            c = text.charAt(cursor);
            if (c == ':')
            {
                frameSprites[0][10].draw(g, drawX, y);
                // A colon advances 4 pixels instead of 5. For "12:05" at x = 0 the glyphs land at
                // 0, 5, 10, 14 and 19.
                drawX--;
            }
            else
            {
                frameSprites[0][c - 48].draw(g, drawX, y);
            }
            drawX += 5;
            cursor++;
        }
    }

    /**
     * Draw digits and symbols with the given spacing
     */
    public static void drawText(Graphics g, Sprite[] sprites, String text, int x, int y, int spacing)
    {
        // Digits use sprites[0] to sprites[9], and the four symbols use 10 to 13, so the array
        // needs 14 entries when symbols appear. Every glyph advances by spacing.
        int cursor = 0;
        char c = 0;
        int drawX = x;
        for (int i = 0; i < text.length(); i++)
        {
            c = text.charAt(cursor);
            // The symbol tests come before the digit fallback; any other character indexes c - 48.
            if (c == '/')
                sprites[10].draw(g, drawX, y);
            else if (c == '%')
                sprites[11].draw(g, drawX, y);
            else if (c == '~')
                sprites[12].draw(g, drawX, y);
            else if (c == '+')
                sprites[13].draw(g, drawX, y);
            else
                sprites[c - 48].draw(g, drawX, y);
            // The advance is fixed and does not depend on each glyph's width.
            drawX += spacing;
            cursor++;
        }
    }

    // -----------------------------------------------------------------------
    // Section 12: Outlined text
    // -----------------------------------------------------------------------

    /**
     * Draw string in white with a coloured outline
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y)
    {
        g.setColor(0x1079408D);
        // Four copies drawn one pixel off diagonally form the outline, then the text is drawn on
        // top. The anchor is centred horizontally, so x is the text's centre.
        g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFFFF);
        g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    // -----------------------------------------------------------------------
    // Section 13: Cache unload and cleanup helpers
    // -----------------------------------------------------------------------

    /**
     * Remove sprites from list
     */
    private static void unloadSprites(byte[] sprites)
    {
        // Only the frameSprites row is cleared. Sprites still held in fields such as hudSprite
        // stay reachable, and loadFrames rebuilds the row on its next request.
        for (int i = 0; i < sprites.length; i++)
            frameSprites[sprites[i]] = null;
        System.gc();
    }

    /**
     * Remove sprites from list
     */
    private static void unloadSpritesById(short[] sprites)
    {
        for (int i = 0; i < sprites.length; i++)
            frameSprites[sprites[i]] = null;
        System.gc();
    }

    /**
     * Load sprites from list
     */
    private static void loadSpriteList(byte[] sprites)
    {
        // Rows that are already built are skipped by loadFrames, so repeated or overlapping id
        // lists cost nothing extra.
        for (int i = 0; i < sprites.length; i++)
            loadFrames(sprites[i]);
    }

    /**
     * Load sprites from list
     */
    public static void loadSpriteIds(short[] sprites)
    {
        for (int i = 0; i < sprites.length; i++)
            loadFrames(sprites[i]);
    }

    // -----------------------------------------------------------------------
    // Section 14: Level cache management
    // -----------------------------------------------------------------------

    /**
     * Release level sprites and reload the base sprite groups
     */
    public static void resetLevelCache()
    {
        // The HUD references are cleared first, so they no longer hold frames from the rows
        // dropped below.
        mainSprite = null;
        subSprite = null;
        tailSprite = null;
        extraSpriteA = null;
        extraSpriteB = null;
        frameSet = null;

        // loadGameData must already have run, since releaseResources clears arrays it creates.
        releaseResources();

        unloadSpritesById(groupIdsG);

        unloadSpritesById(groupIdsH);

        unloadSpritesById(groupIdsE);

        unloadSpritesById(groupIdsB);

        unloadSpritesById(groupIdsA);

        // These three rows belong to none of the groups, so they are cleared one by one.
        frameSprites[99] = null;
        frameSprites[33] = null;
        frameSprites[141] = null;

        unloadSpritesById(groupIdsD);

        unloadSpritesById(spawnIds);

        unloadSpritesById(loadIdsB);

        mainFrames = null;

        unloadSpritesById(groupIdsF);

        unloadSprites(cleanupIdsC);
        unloadSprites(cleanupIdsB);

        unloadSpritesById(groupIdsL);

        unloadSpritesById(levelIds);

        unloadSpritesById(groupIdsI);

        // The slot cache filled by preloadAssets is emptied as well, so the next level preloads
        // again.
        clearImageCache();

        // After the unloads, only the reset groups are rebuilt. Clearing loadedOnce makes the next
        // loadLevelState swap them back out for the level groups.
        loadSpriteIds(resetIds);

        loadSpriteIds(groupIdsJ);

        loadedOnce = false;
    }

    /**
     * Load the sprites listed in commonIds
     */
    public static void loadCommonSprites()
    {
        loadSpriteList(commonIds);
    }

    /**
     * Load sprites->cache when runs to an enviroment
     */
    public static void loadLevelState()
    {
        // The per-sub-mode rows loaded below (4, 5, 6, 34, 35, 36, 97, 98, 100, 102, 104, 105,
        // 132) all belong to groupIdsA, and 142, 143, 144 to groupIdsD. Each call therefore drops
        // them first and rebuilds only those the current sub-mode needs.
        unloadSpritesById(groupIdsA);
        unloadSpritesById(groupIdsD);
        unloadSpritesById(groupIdsK);
        unloadSpritesById(groupIdsL);

        unloadSpritesById(groupIdsG);
        // Both the slot cache and the name caches are emptied on every call, not only the first
        // after a reset.
        clearImageCache();
        releaseResources();

        System.out.println("infoo " + loadedOnce);
        // This block runs once per reset: it drops the groups that resetLevelCache loaded and
        // builds the spawn, level and shared groups.
        if (!loadedOnce)
        {
            unloadSpritesById(resetIds);

            unloadSpritesById(groupIdsJ);

            loadSpriteIds(spawnIds);

            loadSpriteIds(groupIdsH);

            loadSpriteIds(loadIdsB);

            loadSpriteIds(groupIdsF);

            loadSpriteIds(groupIdsI);
            loadedOnce = true;
            // The flag is set before the remaining loads, so if one of them throws, a later call
            // will not retry this block.
            loadSpriteIds(levelIds);
            // gameMode 0 loads cleanupIdsB. Any other value loads cleanupIdsC and requests
            // loadIdsB again, which loadFrames skips because those ids are already built.
            if (InGame.gameMode == 0)
            {
                loadSpriteList(cleanupIdsB);
            }
            else
            {
                loadSpriteList(cleanupIdsC);
                loadSpriteIds(loadIdsB);
            }
        }
        // Sprite 32 is listed in cleanupIdsB only, so a gameMode other than 0 loads it here.
        loadFrames(32);
        // hudSprite keeps frame 0 of row 32 reachable even after resetLevelCache clears that row
        // through cleanupIdsB.
        hudSprite = frameSprites[32][0];
        mainSprite = null;
        subSprite = null;
        tailSprite = null;
        extraSpriteA = null;
        extraSpriteB = null;
        frameSet = null;
        // Per-level sprites. The selectedLevel checks skip the slot preloads for particular values.
        switch (InGame.gameSubMode)
        {
            case 0:
                loadSpriteIds(groupIdsB);
                if (GameScreen.selectedLevel == 19)
                    break;
                break;

            case 1:
                // Rows 106, 108 and 109, read a few lines below, come from groupIdsC, so that
                // group must load before the references are taken.
                loadSpriteIds(groupIdsC);

                loadFrames(4);
                loadFrames(5);
                loadFrames(34);
                loadFrames(142);
                if (GameScreen.selectedLevel != 25)
                {
                    preloadAssets(slotIdsM);
                    preloadAssets(slotIdsB);
                }
                // These fields keep frame 0 of each row rather than the row array, except
                // frameSet, which keeps the whole row.
                subSprite = frameSprites[106][0];
                frameSet = frameSprites[34];
                tailSprite = frameSprites[108][0];
                extraSpriteB = frameSprites[109][0];
                // initLevelOffsets(1) reads extraSpriteB.width and tailSprite.width, so both must
                // be set above before this call.
                initLevelOffsets(1);
                break;

            case 2:
                loadSpriteIds(groupIdsE);

                // Rows 6 and 35 come from groupIdsA and 143 from groupIdsD, which were unloaded at
                // the start of this method.
                loadFrames(6);
                loadFrames(35);
                loadFrames(143);
                preloadAssets(slotIdsQ);
                preloadAssets(slotIdsA);
                subSprite = frameSprites[111][0];
                tailSprite = frameSprites[115][0];
                frameSet = frameSprites[35];
                // Sub-mode 2 fills only offsetsB, which reads tailSprite.width; tailSprite is set
                // two lines above.
                initLevelOffsets(2);
                break;

            case 3:
                loadSpriteIds(groupIdsE);

                loadFrames(6);
                loadFrames(36);
                loadFrames(143);

                if (GameScreen.selectedLevel != 13)
                {
                    preloadAssets(slotIdsQ);
                    preloadAssets(slotIdsA);
                }
                subSprite = frameSprites[111][0];
                frameSet = frameSprites[36];
                break;

            case 4:
                // groupIdsK was unloaded at the start of this method, so only level 5 has it
                // loaded in this sub-mode.
                if (GameScreen.selectedLevel == 5)
                {
                    loadSpriteIds(groupIdsK);
                }

                // Rows 132, 97 and 98 are in groupIdsA and are rebuilt here. Row 99 is in no
                // group, so it stays loaded across calls until resetLevelCache clears it.
                loadFrames(132);
                loadFrames(97);
                loadFrames(98);
                loadFrames(99);
                subSprite = frameSprites[132][0];
                frameSet = frameSprites[99];
                break;

            case 5:
                // slotIdsR and slotIdsS share slots 54 and 1, so the second call loads only 56 and
                // 57.
                if (GameScreen.selectedLevel != 4)
                {
                    preloadAssets(slotIdsR);
                    preloadAssets(slotIdsS);
                }

                loadFrames(100);
                loadFrames(144);
                frameSet = frameSprites[100];
                break;

            case 6:
                if (GameScreen.selectedLevel != 35)
                {
                    preloadAssets(slotIdsL);
                    preloadAssets(slotIdsK);
                }

                loadFrames(102);
                loadFrames(103);
                loadFrames(86);
                frameSet = frameSprites[102];
                break;

            case 7:
                if (GameScreen.selectedLevel == 3)
                {
                    loadSpriteIds(groupIdsK);
                }

                loadFrames(104);
                loadFrames(105);
                frameSet = frameSprites[104];
                break;
            default:
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Section 15: Level offset initialization
    // -----------------------------------------------------------------------

    /**
     * Generate random offsets for the given level variant,
     * redrawing values that fall inside an earlier sprite's width
     */
    private static void initLevelOffsets(int levelVariant)
    {
        // Each case draws a count of values with MovingObject.randomIndex(1900) and stores them
        // negated. A new value is redrawn while it falls strictly between an earlier value and
        // that value plus a sprite width.
        switch (levelVariant)
        {
            case 0:
                dataCountA = 5;
                offsetsA = new int[5];
                int random = MovingObject.randomIndex(1900);
                for (int i = 0; i < dataCountA; i++)
                {
                    if (i == 0)
                    {
                        offsetsA[0] = -random;
                    }
                    else
                    {
                        for (int m = 0; m < i; m++)
                        {
                            if (random < -offsetsA[m] + extraSpriteB.width && random > -offsetsA[m])
                            {
                                m = -1;
                                random = MovingObject.randomIndex(1900);
                            }
                        }
                        offsetsA[i] = -random;
                    }
                    random = MovingObject.randomIndex(1900);
                }
                dataCountC = 4;
                offsetsC = new int[4];
                random = MovingObject.randomIndex(1900);
                for (int i = 0; i < dataCountC; i++)
                {
                    if (i == 0)
                    {
                        offsetsC[0] = -random;
                    }
                    else
                    {
                        for (int m = 0; m < i; m++)
                        {
                            if (random < -offsetsC[m] + ((Sprite)null).width && random > -offsetsC[m])
                            {
                                m = -1;
                                random = MovingObject.randomIndex(1900);
                            }
                        }
                        offsetsC[i] = -random;
                    }
                    random = MovingObject.randomIndex(1900);
                }
                // With a count of 0 the loop below does not run, so offsetsB is left empty.
                dataCountB = 0;
                offsetsB = new int[0];
                random = MovingObject.randomIndex(1900);
                for (int i = 0; i < dataCountB; i++)
                {
                    if (i == 0)
                    {
                        offsetsB[0] = -random;
                    }
                    else
                    {
                        for (int m = 0; m < i; m++)
                        {
                            if (random < -offsetsB[m] + tailSprite.width && random > -offsetsB[m])
                            {
                                m = -1;
                                random = MovingObject.randomIndex(1900);
                            }
                        }
                        offsetsB[i] = -random;
                    }
                    random = MovingObject.randomIndex(1900);
                }
                break;

            // Sub-mode 1 spaces offsetsA by extraSpriteB's width and offsetsB by tailSprite's
            // width, five values each.
            case 1:
                dataCountA = 5;
                offsetsA = new int[5];
                int random1 = MovingObject.randomIndex(1900);
                for (int i = 0; i < dataCountA; i++)
                {
                    if (i == 0)
                    {
                        offsetsA[0] = -random1;
                    }
                    else
                    {
                        // Setting m to -1 when a value is redrawn makes the loop's increment
                        // restart the check at entry 0, so the new value is tested against every
                        // earlier one.
                        for (int m = 0; m < i; m++)
                        {
                            // For example, with a width of 40 and an earlier offset of -100, a new
                            // draw of 120 satisfies 100 < 120 < 140 and is drawn again; draws of
                            // 100 or 140 are kept.
                            if (random1 < -offsetsA[m] + extraSpriteB.width && random1 > -offsetsA[m])
                            {
                                m = -1;
                                random1 = MovingObject.randomIndex(1900);
                            }
                        }
                        offsetsA[i] = -random1;
                    }
                    // A fresh value is drawn after each store, so the next entry starts with its
                    // own draw.
                    random1 = MovingObject.randomIndex(1900);
                }
                // The second array starts with its own draw, independent of the last value left
                // from offsetsA.
                dataCountB = 5;
                offsetsB = new int[5];
                random1 = MovingObject.randomIndex(1900);
                for (int i = 0; i < dataCountB; i++)
                {
                    if (i == 0)
                    {
                        offsetsB[0] = -random1;
                    }
                    else
                    {
                        for (int m = 0; m < i; m++)
                        {
                            if (random1 < -offsetsB[m] + tailSprite.width && random1 > -offsetsB[m])
                            {
                                m = -1;
                                random1 = MovingObject.randomIndex(1900);
                            }
                        }
                        offsetsB[i] = -random1;
                    }
                    random1 = MovingObject.randomIndex(1900);
                }
                break;

            // Only offsetsB is rebuilt here, with three values spaced by tailSprite's width;
            // offsetsA and offsetsC keep their previous contents.
            case 2:
                dataCountB = 3;
                offsetsB = new int[3];
                int random2 = MovingObject.randomIndex(1900);
                for (int i = 0; i < dataCountB; i++)
                {
                    if (i == 0)
                    {
                        offsetsB[0] = -random2;
                    }
                    else
                    {
                        for (int m = 0; m < i; m++)
                        {
                            if (random2 < -offsetsB[m] + tailSprite.width && random2 > -offsetsB[m])
                            {
                                m = -1;
                                random2 = MovingObject.randomIndex(1900);
                            }
                        }
                        offsetsB[i] = -random2;
                    }
                    random2 = MovingObject.randomIndex(1900);
                }
                break;

            // Same procedure as case 2: three values in offsetsB, spaced by tailSprite's width.
            case 3:
                dataCountB = 3;
                offsetsB = new int[3];
                int random3 = MovingObject.randomIndex(1900);
                for (int i = 0; i < dataCountB; i++)
                {
                    if (i == 0)
                    {
                        offsetsB[0] = -random3;
                    }
                    else
                    {
                        for (int m = 0; m < i; m++)
                        {
                            if (random3 < -offsetsB[m] + tailSprite.width && random3 > -offsetsB[m])
                            {
                                m = -1;
                                random3 = MovingObject.randomIndex(1900);
                            }
                        }
                        offsetsB[i] = -random3;
                    }
                    random3 = MovingObject.randomIndex(1900);
                }
                break;

            default:
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Section 16: HUD text retrieval
    // -----------------------------------------------------------------------

    /**
     * Refresh the HUD text from text entry 1
     */
    public static final void updateScreenText()
    {
        Sprite.screenText = ActionNode.getText(1);
    }

    /**
     * Rethrow any throwable without declaring it
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to the type variable is erased and never checked, so the original Throwable is
        // thrown as is. Because T is inferred as unchecked at the call site, loadGameData needs no
        // throws clause.
        throw (T) thrown;
    }
}
