/*
 * Runs one loaded level of a scrolling action game. The constructor reads the level through
 * loadLevel, queues or sorts the spawners, runs 30 warm-up ticks and publishes itself as
 * currentGame. updateFrame advances one 40 ms step according to gameStatus (0 paused or menu, 1
 * playing, 2 start fade, 3 death, 4 end fade, 5 win, 6 ending). Each step runs queued nodes,
 * triggers, tutorials and the bottom dialog, then ticks every object list and the camera. paint
 * draws the intro, world, HUD, dialog and overlays, and moves some of those states forward itself.
 * resetAndRestart sets clearingWorld, and the next updateFrame swaps the scene.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InGame extends GameScreen {
    /**
     * One string per story entry, read as UTF strings at the end of the level stream in loadLevel.
     */
    public String[] storyLines;
    /**
     * Set when gameStatus reaches 5. The clearingWorld branch of updateFrame then loads the next
     * level instead of returning to the title screen, and clears the flag again.
     */
    public static boolean winPending;
    /**
     * Set by resetAndRestart. While it is set, paint only delegates to the superclass and
     * updateFrame builds the next scene. updateFrame clears it after one pass, so the swap happens
     * once.
     */
    private static boolean clearingWorld;
    /**
     * The commit argument of the last resetAndRestart call. When no win is pending, a true value
     * commits the score and adds a rank entry before the title screen appears.
     */
    private static boolean restartAfterLoss;
    public static boolean rewardPending;
    public TileMap levelMap;
    public boolean mapDirty;
    public boolean cameraScrolling;
    /**
     * Marks that the player fell out of the map. updateFrame acts on it 1500 ms after
     * lastTimerStamp.
     */
    public boolean playerFall;
    /**
     * gameTime value that the fall timeout is measured from.
     */
    public long lastTimerStamp;
    public int selectedSlot = 0;
    public static boolean extraModeUnlocked;
    public static boolean progressFlag;
    public static boolean hasSaveFile;
    public static boolean muteMusic;
    public static boolean muteEffects;
    public static boolean vibeOn;
    public static boolean hintsOn;
    public static boolean cheats;
    public static boolean godMode;
    public static boolean extraProgressFlag;
    private String[] introLines;
    private int introLine;
    private int revealWidth;
    private int lineScrollX;
    private int revealHeight;
    private int introPhase;
    /**
     * The level whose intro uses the two-part slide-in (texts 71 and 72) over sprite set 22. Every
     * other level uses the clipped reveal.
     */
    public static byte firstLevelId = 46;
    private boolean introLinesDone;
    private int introX;
    private int introY;
    public static boolean reservedFlag;
    public boolean sceneReady = false;
    /**
     * Direction of travel. For facings 0 and 2 a true value selects the start-row neighbour, and
     * for facings 1 and 3 it selects the end-row neighbour. It also picks the spawn half in
     * spawnPlayer and mirrors category-2 triggers in the constructor.
     */
    public static boolean isBack;
    /**
     * Highest drama id reached so far. Exits and level changes compare it with the per-level drama
     * id and byte 5. initGameState resets it to -1.
     */
    public static byte lastDramaId = -1;
    public boolean hasPendingLevelChange;
    public Agent bossSprite;
    public boolean wideView;
    public boolean flashBorder;
    public boolean forcePause;
    public boolean scrolling;
    /**
     * While scrolling is set, this and scrollSpeed flip sign every frame.
     */
    public int scrollDirection = 3;
    private int scrollSpeed = 0;
    private byte pendingDialogAction = -1;
    private Agent tipAgent;
    public boolean dialogPending;
    public String promptText;
    public int tipChoice = 0;
    public int tipChoiceMax = 1;
    public long lastScrollStamp;
    /**
     * How long, in ms after lastScrollStamp, the scrolling flip lasts. Overlay type 4 overwrites
     * it, and paint restores defaultScrollDelay whenever no overlay is active.
     */
    private long scrollDelay = 500L;
    private long defaultScrollDelay = 500L;
    public static byte gameMode;
    public static byte gameSubMode;
    /**
     * Advances by 40 only on frames of status 1 with no dialog active or queued. noticeType
     * expires 3000 ms after noticeTime on this clock.
     */
    public static long globalClock;
    /**
     * Set as the last setup step of the constructor and cleared by resetAndRestart. Menu toggles
     * reach shared fields through it.
     */
    public static InGame currentGame;
    public boolean bossFight;
    /** Set once script command 0/5 has started the boss music. */
    public boolean musicOn;
    public boolean dialogActive;
    /**
     * Starts true, so each level opens with a queued dialog. updateFrame shows the dialog once no
     * enemy is in action state 10 and the player is idle. spawnPlayerAt clears it when
     * ActionNode.debugEnabled is false.
     */
    public boolean dialogQueued = true;
    public boolean blinkPhase;
    public boolean selectionActive;
    private boolean selectionConfirmed;
    public boolean flashScreen;
    public boolean menuOpen;
    public int menuPage;
    public boolean menuClosing;
    public boolean menuFresh;
    public boolean dialogClosing;
    public boolean dialogVisible;
    public static boolean tutorialActive;
    public static byte tutorialId;
    public static byte tutorialStep;
    public int tutorialNodeIndex = -1;
    public boolean hintActive;
    public boolean awaitingInput;
    public boolean tipFinished;
    public boolean hintClosed;
    public boolean overlayActive;
    public byte overlayType;
    public String hintText;
    public int hintNodeIndex = -1;
    public int tipNodeIndex = -1;
    public int overlayNodeIndex = -1;
    /**
     * Overlay length in seconds for the release check in updateFrame. For overlay type 4 paint
     * also copies it into scrollDelay. -1 means unset.
     */
    public byte overlayDuration = -1;
    /**
     * gameTime when the current overlay started. -1 means no release is pending.
     */
    public long overlayStart = -1L;
    /**
     * The state the HUD slides toward. updateFrame moves GameCanvas.hudSlide by 10 per frame
     * toward 25 when set and toward 0 when clear.
     */
    public static boolean hudVisible = false;
    /**
     * Item id in the left quick slot. drawHud resets it to -1 once Agent.findItemIndex no longer
     * finds the item in potionBag.
     */
    public static byte leftQuickItem = -1;
    public static byte rightQuickItem = -1;
    /**
     * True while the dialog box grows or shrinks. paint draws the text, end icon and skip label
     * only when it is false.
     */
    private boolean dialogAnimating = true;
    public boolean chainReleased;
    public boolean chainAnchored;
    /**
     * Makes the first full tick load the level music "bg/t_" plus getLevelFlag. In sub-mode 6 that
     * tick also spawns 40 falling objects. It is then cleared.
     */
    private boolean musicPending = true;
    /**
     * Starts at 2, so every level opens with the fade from black and the title bubble.
     */
    public byte gameStatus = 2;
    public byte noticeType = -1;
    /**
     * Speaker parsed from the current dialog segment, or -1 for 'N'. Ids above 5 get no portrait.
     */
    private byte speakerId;
    /**
     * Digit that followed '#' in the current dialog segment. It is drawn after the last line of
     * the last page. -1 means none.
     */
    private byte endIconIndex = -1;
    /**
     * Group index released when the dialog finishes closing. -1 releases nothing.
     */
    public byte dialogNodeIndex;
    public byte menuIndex = -1;
    public byte bonusFrames;
    /**
     * gameStatus saved when a menu opens or forcePause takes effect. It is restored when the menu
     * closes.
     */
    private byte savedStatus;
    public byte stageFlags;
    private byte factionCount;
    public short tintAlpha;
    public short glowAlpha;
    public short dimAlpha;
    public int screenWidth;
    public int screenHeight;
    public int halfWidth;
    public int halfHeight;
    private int parallaxOffset;
    public int mapCols;
    public int mapRows;
    public int mapWidth;
    public int mapPixelHeight;
    public int markerX;
    public int markerY;
    public int markerWidth;
    public int markerHeight;
    public int viewLeft;
    public int viewRight;
    public int cameraX;
    private int cameraY;
    private int allyDeaths;
    private int enemyDeaths;
    public int targetX;
    public int targetY;
    public int targetRange;
    public int blinkTimer;
    public int alertLevel;
    public int alertTimer;
    /**
     * 40 while playing or on the death screen, otherwise 0. Timed spawners count down by it, so
     * they pause during menus, fades and dialogs.
     */
    private int tickDelta;
    private boolean portraitLeft = false;
    /**
     * Dialog box height in pixels, from 0 to 38. It animates in steps of 10.
     */
    public int dialogHeight;
    private int portraitX;
    /**
     * Number of pages in the current dialog segment. 0 hides the text.
     */
    private int dialogPageCount;
    /**
     * Lines per page, 30 divided by the plain font height. A 14 px font gives 2 lines.
     */
    private int linesPerPage;
    private int dialogPage;
    public int bossMaxHp;
    public int bossHp;
    public int bossNameId;
    /**
     * -1 until the chains are released. It then counts the exploded links from 0 to 9.
     */
    private int chainStep = -1;
    public int hudX;
    public int hudY;
    public int hudWidth;
    public int hudHeight;
    public long frameTime;
    public long leftChainDelay;
    public long rightChainDelay;
    public long allyClock;
    public long enemyClock;
    private long lastBlinkTime;
    /**
     * Timer that counts down by 40 per active frame and stops at 0. -1 disables it.
     */
    private long countdown = -1L;
    public long noticeTime;
    private long lastChainStep;
    public long gameTime;
    private long lastParallaxTime;
    private long lastFrameTime;
    private long statusTime;
    public String dialogScript;
    private String speakerName;
    public ActionNode effects = new ActionNode();
    public ActionNode removalList = new ActionNode();
    public ActionNode bulletList = new ActionNode();
    public ActionNode enemyList = new ActionNode();
    public ActionNode backEffectList = new ActionNode();
    private ActionNode chainList = new ActionNode();
    public ActionNode itemList = new ActionNode();
    public ActionNode decorList = new ActionNode();
    public ActionNode allyTeamList = new ActionNode();
    public ActionNode enemyTeamList = new ActionNode();
    public ActionNode triggerList = new ActionNode();
    private ActionNode activeZoneList = new ActionNode();
    private ActionNode pendingSpawnList = new ActionNode();
    public ActionNode pendingReleaseList = new ActionNode();
    public ActionNode reserveList = new ActionNode();
    public ActionNode allySpawnPoints = new ActionNode();
    private ActionNode enemySpawnPoints = new ActionNode();
    public ActionNode timedSpawners = new ActionNode();
    public ActionNode auxList = new ActionNode();
    /**
     * Fallback platform covering every column of row 0. getPlatformAt returns it instead of null.
     */
    private ActionNode emptyPlatform;
    public MovingObject focusObject;
    public Agent player;
    public Agent chainEndA;
    public Agent chainEndB;
    public Agent companionAgent;
    public Agent chainOwner;
    /**
     * Kind of each bonus. This array, bonusAmmo and bonusAmounts are parallel arrays indexed by
     * bonus index, all filled in loadLevel.
     */
    private byte[] bonusTypes;
    private byte[] bonusAmmo;
    private short[] bonusAmounts;
    public short[][] mapTiles;
    public byte[] tileTypes;
    /**
     * For each column, the first column of its ground segment. A segment is a run of columns whose
     * ground rows differ by at most one from their neighbours.
     */
    public short[] segmentStart;
    /**
     * For each column, one past the last column of its ground segment.
     */
    public short[] segmentEnd;
    /**
     * Two chains of 10 points each, stored as x,y pairs in world fixed point, 20 ints per chain.
     * Point 0 hangs from the owner and point 9 is the chain end.
     */
    private int[][] chainPoints;
    private int[][] chainVelocities;
    public boolean[] solidTiles;
    public boolean[] tileFlags;
    private String[] dialogLines;
    /**
     * Groups read from the level stream. releaseNode counts down their delay and queues them at
     * zero.
     */
    private ActionNode[] groupNodes;
    /**
     * Enemy descriptions indexed by typeIndex in spawnFromNode. subType gives the count, param the
     * kind, looping the team and actionType the entry side.
     */
    private ActionNode[] enemyTypes;
    public ActionNode[] spawners;
    public ActionNode[] platforms;
    public Agent[] agents;
    private Sprite portraitSprite;
    /**
     * Platforms of each row, ordered left to right as they were scanned. getPlatformAt searches
     * them.
     */
    private ActionNode[][] platformsByRow;
    /**
     * Indexed [from][to]. Slot 0 holds the relation byte, and slot 1 holds a second byte that is
     * read only when slot 0 is non-zero. The diagonal stays zero.
     */
    public byte[][][] factionRelations;
    /**
     * Hint text that paint scrolls right to left across the top of the screen.
     */
    private String marqueeText = null;
    private int marqueeOffset = 0;
    /**
     * Target level chosen by advanceLevelIfReady. -1 lets updateFrame pick the neighbour in the
     * travel direction.
     */
    private byte pendingLevel = -1;
    /**
     * Created only when wideView is set and ShopItem.flagF is true. The world is painted into it
     * and then copied or scaled onto the screen.
     */
    private Image offscreenImage = null;
    /**
     * Set when the last tutorial-1 dialog page is confirmed. The box then shrinks and the tutorial
     * moves on.
     */
    private boolean dialogDismissing = false;
    /**
     * Set by a subType-2 trigger that already changed selectedLevel. The clearing branch then
     * opens the new scene without choosing a neighbour.
     */
    private boolean warpPending = false;
    public static boolean tutorialPromptPending = true;
    /**
     * Dialog script in loadNextTextLine format with speaker 7. Because 7 is above 5, no portrait
     * is loaded. It starts when the last choice of the tip prompt is confirmed.
     */
    private String teleportScript = "$7R:\u62c6\u8fc1\u7529\u5356!\u5305\u90ae\u989d\uff0c\u4eb2!";
    /**
     * Dialog script played when the shop opened from the tip closes with pendingDialogAction set.
     */
    private String farewellScript = "$7R:\u4e0d\u591a\u4e70\u70b9\uff1f\u6211\u53ef\u771f\u8d70\u4e86";
    /**
     * Counter for drawTimedFade. It grows by 100 per call and resets at 5000.
     */
    private static int fadeProgress = 0;
    public int tutorialTicks;
    /**
     * Messages drawn by drawMessages. The last element sits lowest, 40 px above the bottom, and
     * earlier ones stack upward.
     */
    public Vector messageLog = new Vector<>();
    /**
     * Centred message that drawHud shows for 11 frames, counted in marqueeOffset, and then sets to
     * null.
     */
    private String pendingMessage = "";
    /**
     * Whether the start-row neighbour is open, decided in the constructor. It lets the left exit
     * arrow show.
     */
    private boolean hasLeftExit;
    private boolean hasRightExit;
    private boolean showLeftArrow;
    private boolean showRightArrow;
    /**
     * Facing id of the level (0 to 3). Exit arrows show only for 0 and 1.
     */
    private int levelFacing = 0;
    private Sprite exitArrowSprite = null;
    public Sprite arrowHintSprite = null;
    public int arrowBlink = 0;
    public int arrowY = 0;
    public static boolean autoPlayInput = false;
    public static boolean facingFlag;
    public boolean dialogShown;
    public boolean hintVisible;
    public int hintLines;
    public int teamZeroScore;
    public int teamOneScore;
    public int teamZeroCaptures;
    public int teamOneCaptures;
    public byte lastCaptureTeam;
    public long captureTime;
    public MovingObject carriedFlag;
    public MovingObject targetObject;
    public boolean showSigns;
    public boolean showWeapons;
    public boolean bombExploded;
    /**
     * Frame counter for the corner flash drawn after a special attack.
     */
    private int flashTicks = 0;
    /**
     * Frame counter for the special attack sequence in drawSpecialAttack.
     */
    private int specialTicks = 0;
    /**
     * Slide position of the special attack sprites, in pixels.
     */
    private int specialOffset = 0;
    /**
     * Frames the sliding banner holds before it collapses.
     */
    private int specialHold = 5;
    private int specialPhase = 0;
    /**
     * 1 while the flag-17 sequence runs. paint then tints the world and copies the buffer without
     * scaling.
     */
    private int specialZoom = 0;
    /**
     * Shared by drawTimedFade and drawFadeOverlay. A fade started by one of them moves the alpha
     * the other one sees.
     */
    private static int fadeAlpha;
    private static int fadeColor;
    private static int fadeMode;
    private static int fadeStepCount;

    static {
        (new String[1])[0] = "\u60a8\u7684\u79ef\u5206\u4e3a\uff1a0";
        fadeAlpha = 0;
        fadeColor = 0;
        // -1 matches no mode, so the first drawFadeOverlay call of any mode sets its starting
        // alpha.
        fadeMode = -1;
        fadeStepCount = 0;
    }

    /**
     * Builds the level screen in this order: reset the shared flags, decide debugEnabled, load the
     * map and nodes, queue category-0 spawners and sort category-1 and category-2 spawners into
     * triggerList, warm up, prepare the intro, decide which exit arrows are possible, then load
     * the arrow sprites. Exceptions from loadLevel are printed and construction continues.
     */
    public InGame(DataInputStream stream, byte mode, byte subMode, boolean flag, byte extra) {
        super((byte) -3);
        hudVisible = false;
        GameCanvas.hudSlide = 0;
        dialogPending = false;
        tutorialActive = false;
        warpPending = false;
        cyclic = true;
        hasPendingLevelChange = false;
        // Vertical offset that centres small-font text in a cell: (cellSize - font height) / 2.
        centerY = GameScreen.cellSize - GameScreen.smallFont.getHeight() >> 1;
        margin = 20;
        Agent.specialAgent = null;
        GameScreen.setLevelNumber(GameScreen.selectedLevel);
        System.out.println(GameScreen.selectedLevel + "////////////selectedLevel<<inGame");
        GameScreen.levelTitle = GameScreen.getLevelName(GameScreen.selectedLevel);
        marqueeText = GameScreen.getHint();
        open = true;
        System.out.println(lastDramaId + "/////////////////////////dramaedId");
        System.out.println("getDramaById(selectedLevel):" + GameScreen.getDramaById(GameScreen.selectedLevel));
        // ActionNode.debugEnabled is false only when this level's drama has already been reached and
        // byte 6 of its row is 1. spawnPlayerAt then skips the opening dialog and shows the HUD at
        // once.
        if (lastDramaId >= GameScreen.getDramaById(GameScreen.selectedLevel) && GameScreen.getLevelByte6(GameScreen.selectedLevel) == 1) {
            ActionNode.debugEnabled = false;
        } else {
            ActionNode.debugEnabled = true;
        }
        MovingObject.screenDamageHitter = null;
        gameMode = mode;
        gameSubMode = subMode;
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        halfWidth = GameCanvas.screenWidth / 2;
        halfHeight = screenHeight / 2;
        try {
            // The static game references are set before loadLevel, so node construction during
            // loading sees this instance.
            ActionNode.game = this;
            ShopItem.shopItems = this;
            loadLevel(stream);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        MovingObject.setGame(this);
        // The low four bits of actionType give the category. 0 is queued to run on the first full
        // tick. 1 (box) and 2 (line) become triggers. Other categories are neither queued nor
        // inserted here.
        for (int i = 0; i < spawners.length; i++) {
            byte category;
            if ((category = (byte) (spawners[i].actionType & 0xf)) == 0) {
                activateNode(i);
            } else if (category == 2 || category == 1) {
                int left = spawners[i].minX;
                ActionNode node;
                // Stops at the first trigger whose minX is not below this spawner's. That node is
                // passed to add, which keeps triggerList ordered by minX, the order the trigger
                // scan in updateFrame depends on.
                for (node = triggerList.next; node != null && ((ActionNode) node.payload).minX < left; node = node.next) {}
                if (isBack && category == 2 && spawners[i].subType != 2) {
                    // entering from the other side: mirror the trigger around its origin
                    if (spawners[i].posX > left) {
                        // When posX is right of minX, minX moves to 2*posX - minX. Example: minX
                        // 100 px and posX 150 px give 200 px (values are shifted by 10).
                        spawners[i].minX = left + (spawners[i].posX - left << 1);
                    } else {
                        // When posX is left of or at minX, minX becomes posX - 2*(minX - posX).
                        // Example: minX 200 px and posX 150 px give 50 px.
                        spawners[i].minX = spawners[i].posX - (left - spawners[i].posX << 1);
                    }
                    // A mirrored trigger past pixelWidth - 100 px, or below 0, is clamped and
                    // executed at once instead of being inserted.
                    if (spawners[i].minX > levelMap.pixelWidth - 100 << 10) {
                        spawners[i].minX = levelMap.pixelWidth - 100 << 10;
                        spawners[i].execute();
                    } else if (spawners[i].minX < 0) {
                        spawners[i].minX = 0;
                        spawners[i].execute();
                    } else {
                        triggerList.add(spawners[i], node);
                    }
                } else {
                    triggerList.add(spawners[i], node);
                }
            }
        }
        tickGameBoot(30);
        currentGame = this;
        GameCanvas.resetKeys();
        // Intro text is prepared only on a fresh forward entry. Returning through an exit (isBack)
        // or a set isMainMenu leaves state alone.
        if (!GameScreen.isMainMenu && !isBack) {
            String text = GameScreen.levelIntro;
            // firstLevelId uses phase 0, where lines slide in from the left with text 71 and then
            // text 72. Other levels use phase 1, a clipped left-to-right reveal of levelIntro.
            if (GameScreen.selectedLevel == firstLevelId) {
                introPhase = 0;
                text = ActionNode.getText(71);
            } else {
                introPhase = 1;
            }
            // Wraps to screenWidth - 20 and centres the block vertically. Example: 5 lines of a 16
            // px font on a 320 px screen start at (320 - 80) / 2 = 120.
            introLines = TextResource.wrapText(text, screenWidth - 20, GameScreen.plainFont, 'n');
            introX = 10;
            introY = screenHeight - GameScreen.plainFont.getHeight() * introLines.length >> 1;
            introLine = 0;
            revealHeight = GameScreen.plainFont.getHeight();
            // State 0 makes updateFrame swallow keys and makes paint draw the intro. paint sets -1
            // when the reveal ends.
            state = 0;
        }
        byte previousLevel;
        // The left arrow is possible when the start-row neighbour exists and one of two cases
        // holds. If its byte 5 is negative, it needs a drama id beyond lastDramaId or a non-zero
        // byte 6. Otherwise byte 5 must already be reached.
        if ((previousLevel = GameScreen.getLevelStartRow(GameScreen.selectedLevel)) >= 0) {
            byte required = GameScreen.getLevelByte5(previousLevel);
            byte drama = GameScreen.getDramaById(previousLevel);
            if (previousLevel >= 0) {
                if (required < 0) {
                    if (drama > lastDramaId || GameScreen.getLevelByte6(previousLevel) != 0) {
                        hasLeftExit = true;
                    }
                } else if (required <= lastDramaId) {
                    hasLeftExit = true;
                }
            }
        }
        byte nextLevel;
        // Same rule as the left exit, applied to the end-row neighbour.
        if ((nextLevel = GameScreen.getLevelEndRow(GameScreen.selectedLevel)) >= 0) {
            byte required = GameScreen.getLevelByte5(nextLevel);
            byte drama = GameScreen.getDramaById(nextLevel);
            if (nextLevel >= 0) {
                if (required < 0) {
                    if (drama > lastDramaId || GameScreen.getLevelByte6(nextLevel) != 0) {
                        hasRightExit = true;
                    }
                } else if (required <= lastDramaId) {
                    hasRightExit = true;
                }
            }
        }
        System.out.println("jtRight------------>>>" + hasRightExit);
        levelFacing = GameScreen.getLevelFacingById(GameScreen.selectedLevel);
        // Sprite load failures are ignored. exitArrowSprite stays null for facings above 1, which
        // never show arrows.
        try {
            if (levelFacing <= 1) {
                exitArrowSprite = new Sprite("spawn.png");
            }
            arrowHintSprite = new Sprite("ds.png");
        } catch (Exception ex) {
        }
        prepareScene();
        System.gc();
        GameCanvas.keyState = 0;
    }

    /**
     * Last step of the constructor. paint draws the world only once sceneReady is set.
     */
    private void prepareScene() {
        sceneReady = true;
    }

    /**
     * Queues spawner index for execution on the next full tick of updateFrame, not immediately.
     */
    public final void activateNode(int index) {
        pendingSpawnList.add(spawners[index], null);
    }

    /**
     * Counts down the group's delay and queues the group once it reaches zero, so a group with
     * delay 3 needs three releases. A negative index, the "none" value, is ignored.
     */
    public final void releaseNode(int index) {
        if (index < 0) {
            return;
        }
        if (--groupNodes[index].delay <= 0) {
            pendingReleaseList.add(groupNodes[index], null);
        }
    }

    /**
     * Called when a level change is pending and the player is on the ground. It records the
     * level's drama as reached, picks the neighbour by facing and isBack, and checks it against
     * lastDramaId. If entry is allowed it stores pendingLevel and starts the status-4 fade to
     * black. A refusal returns without changing status, so the next landing tries again.
     */
    public final void advanceLevelIfReady() {
        byte needLevel = -1;
        boolean shouldAdvance = true;
        if (GameScreen.getDramaById(GameScreen.selectedLevel) > lastDramaId) {
            lastDramaId = GameScreen.getDramaById(GameScreen.selectedLevel);
            System.out.println(lastDramaId + "_________________________setToEnd");
        }
        // During a dialog, the direction is reset. A level without an end-row neighbour can only
        // go back.
        if (dialogActive) {
            if (GameScreen.getLevelEndRow(GameScreen.selectedLevel) < 0) {
                isBack = true;
                System.out.println("setToEnd >>InGame.isBack = true;");
            } else {
                System.out.println("setToEnd >>InGame.isBack = false;");
                isBack = false;
            }
        }
        // Facings 0 and 2 lead forward to the end row, and facings 1 and 3 lead forward to the
        // start row. isBack picks the other one.
        switch (GameScreen.getLevelFacingById(GameScreen.selectedLevel)) {
            case 0:
            case 2:
                if (isBack) {
                    needLevel = GameScreen.getLevelStartRow(GameScreen.selectedLevel);
                    break;
                }
                needLevel = GameScreen.getLevelEndRow(GameScreen.selectedLevel);
                break;
            case 1:
            case 3:
                if (!isBack) {
                    needLevel = GameScreen.getLevelStartRow(GameScreen.selectedLevel);
                    break;
                }
                needLevel = GameScreen.getLevelEndRow(GameScreen.selectedLevel);
                break;
            default:
                break;
        }
        // Level 31 has fixed neighbours: 30 going back and 32 going forward.
        if (GameScreen.selectedLevel == 31) {
            if (isBack) {
                needLevel = 30;
            } else {
                needLevel = 32;
            }
        }
        System.out.println(isBack + "_isBack____" + lastDramaId + "///level:" + needLevel + "/////selectedLevel:" + GameScreen.selectedLevel + "/////////");
        // Entry is refused in three cases: there is no neighbour, the neighbour's byte 5 is still
        // ahead of lastDramaId, or byte 5 is reached and non-negative while byte 6 is 0. The
        // finalLevel level skips these checks and targets itself.
        if (needLevel < 0) {
            shouldAdvance = false;
        } else if (lastDramaId < GameScreen.getLevelByte5(needLevel)) {
            shouldAdvance = false;
            System.out.println("setToEnd>>1111111111111111'");
        } else if (lastDramaId >= GameScreen.getLevelByte5(needLevel) && GameScreen.getLevelByte5(needLevel) >= 0 && GameScreen.getLevelByte6(needLevel) == 0) {
            shouldAdvance = false;
            System.out.println("setToEnd>>2222222222222");
        }
        if (GameScreen.selectedLevel != GameScreen.finalLevel && !shouldAdvance) {
            return;
        }
        if (GameScreen.selectedLevel == GameScreen.finalLevel) {
            needLevel = GameScreen.finalLevel;
        } else if (GameScreen.getDramaById(needLevel) >= 0 && lastDramaId >= 0 && lastDramaId >= GameScreen.getDramaById(needLevel) && GameScreen.getLevelByte6(needLevel) == 0) {
            System.out.println("111111111111111\u9012\u5f52");
            return;
        }
        // Going forward from level 12 once drama 6 is reached leads to level 52 instead.
        if (!isBack && GameScreen.selectedLevel == 12 && lastDramaId >= 6) {
            needLevel = 52;
        }
        pendingLevel = needLevel;
        System.out.println("\u4e0b\u4e00\u5173needLevel:" + pendingLevel);
        // dialogActive stops the playing state. gameStatus 4 makes paint run the 50-call fade to
        // black. Resetting fadeProgress restarts that fade. bossHp 0 hides the boss bar.
        dialogActive = true;
        gameStatus = 4;
        fadeProgress = 0;
        bossHp = 0;
    }

    /**
     * Picks a random point from the ally or enemy spawn list, using head.size as the bound.
     * head.next is dereferenced unconditionally, so the chosen list must hold at least one point.
     */
    public final ActionNode randomSpawnPoint(boolean isAlly) {
        ActionNode head = this.allySpawnPoints;
        if (!isAlly) {
            head = enemySpawnPoints;
        }
        ActionNode node;
        ActionNode selected = (ActionNode) (node = head.next).payload;
        // The walk advances count entries past the first one, so the list must hold more than
        // count entries.
        int count = MovingObject.randomIndex(head.size);
        for (int i = 0; i < count; i++) {
            selected = (ActionNode) (node = node.next).payload;
        }
        return selected;
    }

    /**
     * Creates the player from the spawn's pixel position on allyTeamList, links it to the spawn
     * and syncs the camera so the first frame is centred on it.
     */
    private void spawnPlayerAt(ActionNode spawn) {
        player = new Agent((byte) 0, spawn.posX >> 10, spawn.posY >> 10, allyTeamList, (byte) 0);
        // Agent slot taken from the launch mode chosen before the level started.
        player.slotIndex = GameScreen.launchMode;
        spawn.associatedObject = player;
        updateCamera();
        // With debugEnabled false the opening dialog is cancelled, so the player starts with the HUD
        // shown.
        if (!ActionNode.debugEnabled) {
            dialogActive = false;
            dialogQueued = false;
            if (player != null && !hudVisible) {
                hudVisible = true;
            }
        }
    }

    /**
     * In gameMode 1, spawn points are only collected per side, and the call with isLast spawns
     * through spawnPlayerAlly. Otherwise the player spawns at the first point that has whichPlayer
     * 0 and alignment 0 and matches the direction of entry. Once player exists, later calls
     * do nothing.
     */
    public final void spawnPlayer(byte whichPlayer, byte alignment, ActionNode spawn, boolean isLast) {
        System.out.println("InGame>>spawn_player");
        if (gameMode == 1) {
            if (whichPlayer == 0) {
                allySpawnPoints.add(spawn, null);
            } else {
                enemySpawnPoints.add(spawn, null);
            }
            if (isLast) {
                MovingObject.spawnPlayerAlly(this, 0);
            }
            return;
        }
        if (whichPlayer == 0 && alignment == 0 && player == null) {
            // isLeft compares pixel x with half the map width. isUp is true when pixel y is
            // greater than half the map pixel height.
            boolean isLeft = spawn.posX >> 10 < mapWidth >> 1;
            boolean isUp = spawn.posY >> 10 > mapPixelHeight >> 1;
            System.out.println("getLevelFacingById(selectedLevel):" + GameScreen.getLevelFacingById(GameScreen.selectedLevel)
                    + "__isBack:" + isBack + "//////spawn_player isLeft:" + isLeft + "__isUp:" + isUp
                    + "//////spawner.posY:" + (spawn.posY >> 10) + " (mapHeight >> 1):" + (mapPixelHeight >> 1));
            // Going forward (isBack false), facing 0 picks a spawn in the left half and facing 1
            // one in the right half. Facing 2 picks one with isUp true and facing 3 one with isUp
            // false. Going back flips each choice.
            switch (GameScreen.getLevelFacingById(GameScreen.selectedLevel)) {
                case 0:
                    if (isBack != isLeft) {
                        spawnPlayerAt(spawn);
                        return;
                    }
                    break;
                case 1:
                    if (isBack == isLeft) {
                        spawnPlayerAt(spawn);
                        return;
                    }
                    break;
                case 2:
                    if (isBack != isUp) {
                        spawnPlayerAt(spawn);
                        return;
                    }
                    break;
                case 3:
                    if (isBack == isUp) {
                        spawnPlayerAt(spawn);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the bonus indices from last to first. For each one it looks up amount, type and ammo
     * in the tables read by loadLevel. posX and posY are fixed point and are shifted down for
     * object constructors. source becomes the parentNode of pickups.
     */
    public final void spawnBonuses(byte[] bonusIndices, int posX, int posY, ActionNode source) {
        if (bonusIndices != null) {
            for (int i = bonusIndices.length - 1; i >= 0; i--) {
                byte bonusIndex = bonusIndices[i];
                short bonusAmount = this.bonusAmounts[bonusIndex];
                byte itemType = bonusTypes[bonusIndex];
                byte itemAmmo = bonusAmmo[bonusIndex];
                switch (itemType) {
                    case -1:
                    case 0:
                        break;
                    case 12: {
                        // A quarter of the screen height in fixed point. Each of the four bullets
                        // drops this much lower than the previous one.
                        int step = (screenHeight << 10) / 4;
                        int x = viewLeft - 6 * MovingObject.tileWidth;
                        // Starts one row below the ground row of the column six tiles left of the
                        // view.
                        int y = (MovingObject.rowOffsets[x / MovingObject.tileWidth] + 1) * MovingObject.tileHeight;
                        for (int k = 0; k < 4; k++) {
                            // Each bullet moves further left by 90000, 45000, 30000 and 22500.
                            // That puts them about 87, 131, 161 and 183 px left of the start.
                            x -= 90000 / (k + 1);
                            y += step;
                            MovingObject.createBullet(null, this, (byte) 47, x >> 10, y >> 10, 0);
                        }
                        // The value 4 matches the four bullets just spawned.
                        bonusFrames = 4;
                        break;
                    }
                    case 40: {
                        Sprite.preloadAssets(Sprite.slotIdsE);
                        MovingObject barrier;
                        (barrier = new MovingObject()).setup((byte) 11, posX >> 10, posY >> 10, 80, 50, false);
                        // Life scales with the player level. Example: level 3 gives 3 * 300 + 1000
                        // = 1900.
                        barrier.life = barrier.maxLife = MovingObject.playerLevel * 300 + 1000;
                        barrier.isFixedFrame = true;
                        barrier.spriteIdTable = Sprite.slotIdsE;
                        barrier.setSpriteTable(4);
                        barrier.setAction(8, barrier.facingDir, true, false);
                        barrier.idleAction = 0;
                        barrier.objectNode = effects;
                        barrier.objectNode.add(barrier, null);
                        // The barrier stays inactive, deals no damage and belongs to team 1, so it
                        // acts as an obstacle rather than an attacker.
                        barrier.isActive = false;
                        barrier.canDamage = false;
                        barrier.teamSide = 1;
                        break;
                    }
                    case 41:
                        // For type 41 the ammo byte is a text id, shown as floating text at the
                        // bonus position.
                        MovingObject.spawnFloatingText(posX, posY, ActionNode.getText(itemAmmo), -1);
                        break;
                    default: {
                        int roll = MovingObject.randomIndex(100);
                        System.out.println(roll + " --------------spawn_bonus--type:" + itemType + " ------ammo:" + itemAmmo);
                        // Type 1 uses ammo as a percent chance. With ammo 30, a roll up to 30
                        // spawns a kind-0 pickup worth 1, placed 2 px left of the source.
                        if (itemType - 1 == 0 && roll <= itemAmmo) {
                            new MovingObject((posX >> 10) - 2, posY >> 10, 0, 0, (byte) 0, (short) 1).parentNode = source;
                        }
                        // Any other type with a positive amount also drops a kind-1 pickup of that
                        // amount 2 px to the right, independent of the roll.
                        if (bonusAmount > 0) {
                            new MovingObject((posX >> 10) + 2, posY >> 10, 0, 0, (byte) 1, bonusAmount).parentNode = source;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Creates the object from the node's data and stores it on the node.
     */
    public static void attachObject(ActionNode node, byte type, short amount) {
        node.associatedObject = new MovingObject(node, type, amount);
    }

    /**
     * Spawns info.subType objects for one spawner, bumping spawner.delay once per object. Only the
     * last object spawned is stored in associatedObject.
     */
    public final void spawnFromNode(ActionNode spawner, byte typeIndex, boolean ally) {
        ActionNode info = enemyTypes[typeIndex];
        int x = spawner.posX;
        int y = spawner.posY;
        MovingObject spawned = null;
        System.out.println(typeIndex + "enemyIndex\u3001\u3001\u3001\u3001\u3001enemyInfo.OT................" + info.subType);
        for (int i = 0; i < info.subType; i++) {
            spawner.delay++;
            int spawnX = x;
            int spawnY = y;
            if (!ally) {
                // Equal view bounds are refreshed from the map before they are used as spawn
                // edges.
                if (this.viewLeft == viewRight) {
                    updateCamera();
                }
                int side;
                // The low four bits of actionType pick the side: 0 spawns at the left view edge, 1
                // at the right edge, and 2 picks a side at random.
                if ((side = info.actionType & 0xf) == 2) {
                    side = MovingObject.randomInt(2);
                }
                // A negative side is folded to positive, so -1 is treated like 1, the right edge.
                if (side < 0) {
                    side = -side;
                }
                int edge;
                int dir;
                if (side == 0) {
                    edge = this.viewLeft;
                    dir = -1;
                } else {
                    edge = viewRight;
                    dir = 1;
                }
                int col;
                // One tile beyond the chosen view edge, clamped to columns 1 through mapCols - 3.
                // Example: with 50 columns, column 50 becomes 47.
                if ((col = edge / MovingObject.tileWidth + dir) <= 0) {
                    col = 1;
                }
                if (col >= mapCols - 2) {
                    col = mapCols - 3;
                }
                // Enemies stand one row under the column's ground row plus slopeBase. x gets up to
                // 2 px of random jitter (2048 in fixed point).
                int row = MovingObject.rowOffsets[col] + 1;
                spawnX = col * MovingObject.tileWidth + MovingObject.randomInt(2048);
                spawnY = row * MovingObject.tileHeight + MovingObject.slopeBase;
            }
            // Keeps every spawn at least 24 px (24576) inside the left edge and inside worldLimit.
            if (spawnX < 24576) {
                spawnX = 24576;
            }
            if (spawnX + 24576 >= MovingObject.worldLimit) {
                spawnX = MovingObject.worldLimit - 24577;
            }
            // Kinds 5 and above use the full Agent constructor with the spawner, the description
            // and a team list. Smaller kinds use the short constructor.
            if (info.param >= 5) {
                spawned = new Agent(spawner, info, info.param, (byte) info.size, spawnX, spawnY, info.looping ? enemyTeamList : allyTeamList);
            } else {
                // param 4 spawns 40 px beside the player on the side it faces, so player
                // must exist.
                if (info.param == 4) {
                    int offset = player.facingDir == 0 ? -40 : 40;
                    spawnX = player.posX + (offset << 10);
                    spawnY = player.posY;
                }
                spawned = new Agent(spawnX >> 10, spawnY >> 10, info.param, !info.looping);
            }
            // looping decides the team: true puts the agent on side 1 with the enemy team list.
            spawned.teamSide = info.looping ? (byte) 1 : (byte) 0;
        }
        spawner.associatedObject = spawned;
    }

    public final void clearSelection() {
        selectionConfirmed = false;
        selectionActive = false;
        menuIndex = -1;
    }

    /**
     * Tears the level down in two parts. First it marks scene state 1 and clearingWorld and forces
     * a synchronous repaint, so paint shows the superclass screen. Then it clears the static
     * references to this game and collects garbage. The actual scene switch happens in the next
     * updateFrame, which reads winPending, warpPending and restartAfterLoss.
     */
    public static void resetAndRestart(boolean commit) {
        GameCanvas.loadingProgress = 0;
        restartAfterLoss = commit;
        currentGame = null;
        GameCanvas.resetKeys();
        GameScreen.displayHost.scene.state = 1;
        clearingWorld = true;
        GameScreen.displayHost.repaint();
        GameScreen.displayHost.serviceRepaints();
        MovingObject.gameWorld = null;
        TileMap.game = null;
        MovingObject.gameWorld = null;
        ActionNode.game = null;
        ActionNode.lastCreated = null;
        ShopItem.shopItems = null;
        System.gc();
        Runtime.getRuntime().gc();
        GameScreen.displayHost.repaint();
        GameScreen.displayHost.serviceRepaints();
    }

    public final void replayStartFade() {
        // Status 2 reruns the fade from black and the title bubble in paint, then goes back to
        // playing.
        gameStatus = 2;
        GameCanvas.keyState = 0;
    }

    public final void startDeathScreen() {
        gameStatus = 3;
        GameCanvas.keyState = 0;
        // Starts the 2000 ms period before updateFrame accepts a key to leave the death screen.
        statusTime = gameTime;
    }

    public final void nextTutorialStep() {
        tutorialStep++;
        // Resets the per-step tick count, which paint uses to time scripted key presses and hand
        // animations.
        tutorialTicks = 0;
    }

    /**
     * MovingObject.killAgent calls this once per agent death; the death screen comes from
     * startDeathScreen when the player is removed (MovingObject.onDelete, role 0).
     */
    public final void onAgentDied() {
    }

    /**
     * Opening saves gameStatus and pauses with 0. It shows mode 3 when a player exists, otherwise
     * mode 6 with a different fadeStep. Closing restores the saved status and stops autoPlayInput.
     * menuOpen flips last, so each branch sees the state from before the call.
     */
    public final void toggleMenuState() {
        currentGame.dialogPending = false;
        currentGame.tipChoice = 0;
        GameScreen.modeLocked = false;
        GameScreen.tutorialState = -1;
        GameCanvas.keyState = 0;
        if (menuOpen) {
            gameStatus = savedStatus;
            if (autoPlayInput) {
                autoPlayInput = false;
            }
        } else {
            savedStatus = gameStatus;
            gameStatus = 0;
            if (currentGame.player != null) {
                switchMode((byte) 3, false);
                GameScreen.fadeStep = 0;
            } else {
                GameScreen.fadeStep = 4;
                switchMode((byte) 6, false);
            }
        }
        menuOpen = !menuOpen;
    }

    /**
     * Opening loads the portrait frames and enters mode 8 with shopOpen set. Closing restores the
     * status, marks the tip finished and releases the tip group. If the tip chose the teleport
     * path (pendingDialogAction 0), closing also starts farewellScript and sets action 1. When
     * that dialog closes, updateFrame then plays the tip agent's leave animation.
     */
    public final void handleHintToggle() {
        GameScreen.tutorialState = -1;
        GameCanvas.keyState = 0;
        if (menuOpen) {
            GameScreen.tutorialState = -1;
            GameScreen.shopOpen = false;
            gameStatus = savedStatus;
            tipFinished = true;
            System.out.println("open_tip_finish = true <<11111111111111111111");
            releaseNode(tipNodeIndex);
            if (pendingDialogAction >= 0) {
                dialogClosing = false;
                dialogQueued = true;
                dialogVisible = true;
                dialogScript = farewellScript;
                loadNextTextLine();
                GameCanvas.keyState = 0;
                if (hudVisible) {
                    hudVisible = false;
                }
                pendingDialogAction = 1;
                dialogPending = false;
            }
            tipNodeIndex = -1;
        } else {
            Sprite.loadFrames(89);
            Sprite.loadFrames(Sprite.playerPortraitId);
            GameScreen.tutorialState = 0;
            GameScreen.shopOpen = true;
            savedStatus = gameStatus;
            gameStatus = 0;
            switchMode((byte) 8, false);
        }
        menuOpen = !menuOpen;
    }

    /**
     * Same pattern as toggleMenuState, but opens mode 9 with fadeStep 9.
     */
    public final void handleInventoryToggle() {
        GameCanvas.keyState = 0;
        currentGame.dialogPending = false;
        currentGame.tipChoice = 0;
        if (menuOpen) {
            gameStatus = savedStatus;
        } else {
            savedStatus = gameStatus;
            gameStatus = 0;
            switchMode((byte) 9, false);
            GameScreen.fadeStep = 9;
        }
        menuOpen = !menuOpen;
    }

    /**
     * Nearest-neighbour resize: each target pixel copies the source pixel at the proportional
     * position. Example: scaling 100 px to 150 px maps target x 149 to source x 149 * 100 / 150 =
     * 99. The result keeps alpha.
     */
    private static Image scaleImage(Image src, int targetW, int targetH) {
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        int[] dstPixels = new int[targetW * targetH];
        int[] srcPixels = new int[srcW * srcH];
        src.getRGB(srcPixels, 0, srcW, 0, 0, srcW, srcH);
        for (int dstY = 0; dstY < targetH; dstY++) {
            for (int dstX = 0; dstX < targetW; dstX++) {
                int srcX = (dstX * srcW) / targetW;
                int srcY = (dstY * srcH) / targetH;
                dstPixels[dstX + (dstY * targetW)] = srcPixels[srcX + (srcY * srcW)];
            }
        }
        return Image.createRGBImage(dstPixels, targetW, targetH, true);
    }

    @Override
    public final void updateFrame() {
        if (clearingWorld) {
            GameScreen.displayHost.repaint();
            GameScreen.displayHost.serviceRepaints();
            GameCanvas.keyState = 0;
            // A pending win goes to a mode-1 screen for the next level. Otherwise the title screen
            // (mode -2) is built.
            if (winPending) {
                if (warpPending) {
                    if (GameCanvas.loadingLines != null) {
                        GameCanvas.loadingLines = null;
                    }
                    GameScreen.displayHost.scene = new GameScreen((byte) 1);
                } else {
                    byte level = pendingLevel;
                    System.out.println("needLevel>>>>>>>>>>" + pendingLevel);
                    // Moving from level 52 to 12 counts as going back.
                    if (level == 12 && GameScreen.selectedLevel == 52) {
                        isBack = true;
                    }
                    // Without a chosen target, the travel direction picks the neighbour. If
                    // lastDramaId has already reached that neighbour's byte 5, one more neighbour
                    // in the same direction is taken.
                    if (pendingLevel < 0) {
                        if (isBack) {
                            level = GameScreen.getLevelStartRow(GameScreen.selectedLevel);
                        } else {
                            level = GameScreen.getLevelEndRow(GameScreen.selectedLevel);
                        }
                        if (lastDramaId >= 0 && lastDramaId >= GameScreen.getLevelByte5(level)) {
                            if (isBack) {
                                level = GameScreen.getLevelStartRow(level);
                            } else {
                                level = GameScreen.getLevelEndRow(level);
                            }
                        }
                        System.out.println("TICK:isBack:" + isBack + "__" + GameScreen.selectedLevel + "____level>>" + level + "//dramaedId:" + lastDramaId);
                    }
                    // On level 0, or when a facing-1 level leads into a facing-0 level, the back
                    // direction is flipped to forward for the next level.
                    if (isBack && (GameScreen.selectedLevel == 0 || GameScreen.getLevelFacingById(GameScreen.selectedLevel) == 1 && GameScreen.getLevelFacingById(level) == 0)) {
                        isBack = !isBack;
                        System.out.println("InGame>>tick>>isBack = false;");
                    }
                    if (level == 12 && GameScreen.selectedLevel == 52) {
                        isBack = true;
                    }
                    GameScreen.selectedLevel = level;
                    GameScreen.displayHost.repaint();
                    GameScreen.displayHost.serviceRepaints();
                    if (GameCanvas.loadingLines != null) {
                        GameCanvas.loadingLines = null;
                    }
                    System.out.println("\u8fdb\u5165\u5173\u5361===t=" + GameScreen.selectedLevel);
                    GameScreen.displayHost.scene = new GameScreen((byte) 1);
                }
                winPending = false;
            } else {
                GameScreen.displayHost.repaint();
                GameScreen.displayHost.serviceRepaints();
                if (GameCanvas.loadingLines != null) {
                    GameCanvas.loadingLines = null;
                }
                GameScreen.displayHost.scene = new GameScreen((byte) -2);
                GameScreen.displayHost.scene.isSplash = false;
                // With restartAfterLoss set, the score is committed and entered into the high-score
                // table, which the title shows first (mode 18; back goes to mode 0).
                if (restartAfterLoss) {
                    MovingObject.commitScore();
                    GameScreen.fadeStep = 0;
                    GameScreen.displayHost.scene.switchMode((byte) 0, false);
                    GameScreen.addRankEntry(gameMode == 1);
                }
            }
            // The branch runs once per teardown.
            clearingWorld = false;
            return;
        }
        // While active is set, the screen is black. The first key clears it and is swallowed.
        if (active) {
            if (GameCanvas.keyState != 0) {
                GameCanvas.keyState = 0;
                active = false;
            }
            return;
        }
        if (state == 0) {
            // Key bit 0x2000 during the intro jumps to the last line with full reveal sizes. All
            // keys are swallowed while state is 0.
            if ((GameCanvas.keyState & 0x2000) != 0 && !introLinesDone && introLine < introLines.length - 1) {
                introLine = introLines.length - 1;
                revealHeight = viewWidth;
                revealWidth = screenWidth - 10;
                System.out.println("\u6309\u4e0b\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u300200");
            }
            GameCanvas.keyState = 0;
            return;
        }
        // With a menu open, input goes to the screen's handleInput, and the world does not
        // advance.
        if (menuOpen) {
            handleInput();
            return;
        }
        // On level 0 the main panel becomes the overlay, unless ShopItem.flagE or mainPanel.paid
        // is set. Setting exitRequested keeps this from repeating until something clears it.
        if (sceneReady && ShopItem.enabled && GameScreen.selectedLevel == 0 && !ShopItem.flagE && !GameCanvas.instance.exitRequested && !GameCanvas.instance.mainPanel.paid) {
            GameCanvas.instance.overlay = GameCanvas.instance.mainPanel;
            GameCanvas.instance.exitRequested = !GameCanvas.instance.exitRequested;
            return;
        }
        // Each call counts as one 40 ms frame. Every timer below measures against gameTime or
        // frameTime.
        gameTime += 40L;
        // While the timer lasts, speed and direction swap sign each frame.
        if (scrolling) {
            if (gameTime - lastScrollStamp > scrollDelay) {
                scrolling = false;
            }
            scrollSpeed = -scrollSpeed;
            scrollDirection = -scrollDirection;
        }
        if (wideView && offscreenImage == null) {
            if (ShopItem.flagF) {
                offscreenImage = Image.createImage(viewWidth, viewHeight);
            }
        } else if (!wideView && offscreenImage != null) {
            offscreenImage = null;
        }
        showLeftArrow = false;
        showRightArrow = false;
        // The left arrow needs an open left exit, status 1, no boss fight, facing 0 or 1, and the
        // player's pixel x below half the view width.
        if (hasLeftExit && gameStatus == 1 && player != null && player.posX >> 10 < viewWidth >> 1 && !bossFight
                && (levelFacing == 0 || levelFacing == 1)) {
            showLeftArrow = true;
        }
        // The right arrow compares the player's x plus the map's horizontal offset with half the
        // view width.
        if (hasRightExit && gameStatus == 1 && player != null && (player.posX >> 10) + levelMap.offsetX > viewWidth >> 1 && !bossFight
                && (levelFacing == 0 || levelFacing == 1)) {
            showRightArrow = true;
        }
        // A forced pause saves the status and pauses. paint then plays drawSpecialAttack, which
        // sets status 1 again.
        if (forcePause && gameStatus != 0) {
            savedStatus = gameStatus;
            gameStatus = 0;
        }
        boolean playing = !dialogActive && gameStatus == 1;
        // Runs on every frame of status 4 until paint moves on: show mode 16, commit the score,
        // stamp statusTime and carry life and mana over to the next level.
        if (gameStatus == 4) {
            switchMode((byte) 16, false);
            MovingObject.commitScore();
            statusTime = gameTime;
            if (this.player != null) {
                Agent.presetLife = this.player.life;
                Agent.presetMana = this.player.mp;
            }
        }
        // The win status starts the teardown with a pending win. The next call takes the
        // clearingWorld branch.
        if (gameStatus == 5) {
            winPending = true;
            resetAndRestart(true);
            System.out.println("tick>>>>gameStatus == GAME_STATUS_WINMENU");
            if (gameTime - statusTime > 2000L) {
                handleInput();
                return;
            }
            GameCanvas.keyState = 0;
            return;
        }
        if (!playing) {
            int keys = GameCanvas.keyState;
            switch (gameStatus) {
                case 3:
                case 6:
                    // The death and ending screens accept a key only after 2000 ms. The restart
                    // commits the pending score (commitScore) and enters it in the rank table.
                    if (gameTime - statusTime > 2000L && keys != 0) {
                        GameCanvas.keyState = 0;
                        GameCanvas.loadingProgress = 0;
                        resetAndRestart(true);
                    }
                    return;
                default:
                    break;
            }
        }
        if (GameCanvas.loadingProgress < GameCanvas.loadingTarget) {
            return;
        }
        if (frameTime - lastFrameTime > 50L) {
            lastFrameTime = frameTime;
        }
        if (tintAlpha > 255) {
            tintAlpha = 255;
        }
        if (glowAlpha > 255) {
            glowAlpha = 255;
        }
        frameTime += 40L;
        allyClock += 40L;
        enemyClock += 40L;
        if (noticeType != -1 && globalClock - noticeTime > 3000L) {
            noticeType = -1;
        }
        tickDelta = 0;
        if (playing || gameStatus == 3) {
            tickDelta = 40;
        }
        // Both queues are copied and emptied before any node runs, so nodes queued during
        // execution run on the next frame. Each copy runs from its last entry to its first.
        ActionNode[] spawnNow = pendingSpawnList.toArray();
        pendingSpawnList.clear();
        ActionNode[] releaseNow = pendingReleaseList.toArray();
        pendingReleaseList.clear();
        if (spawnNow != null) {
            for (int i = spawnNow.length - 1; i >= 0; i--) {
                spawnNow[i].execute();
            }
        }
        if (releaseNow != null) {
            for (int i = releaseNow.length - 1; i >= 0; i--) {
                releaseNow[i].execute();
            }
        }
        for (ActionNode node = timedSpawners.next; node != null; node = node.next) {
            ActionNode spawner;
            // A spawner fires once, when its delay crosses zero. originX is not re-armed here,
            // so it stays at or below zero and is skipped afterwards. One random command becomes
            // the bonus index, and delay = 1 marks the spawner as fired.
            if ((spawner = (ActionNode) node.payload).originX > 0) {
                spawner.originX -= tickDelta;
                if (spawner.originX <= 0) {
                    // A single-element array carries the one chosen event into spawnBonuses.
                    ActionNode.reusableByteArray[0] = spawner.pendingEvents[MovingObject.randomIndex(spawner.pendingEvents.length)];
                    spawnBonuses(ActionNode.reusableByteArray, spawner.posX, spawner.posY, spawner);
                    spawner.delay = 1;
                }
            }
        }
        // 1500 ms after the player fell out of the map, the player is stopped, any companion is
        // released and the start fade is replayed.
        if (this.player != null && playerFall && gameTime - lastTimerStamp > 1500L) {
            if (this.player.partner != null) {
                this.player.partner.release();
            }
            this.player.setState((byte) 2);
            this.player.velX = 0;
            GameCanvas.keyState = 0;
            replayStartFade();
            playerFall = false;
        }
        if (this.player != null && this.player.life > 0) {
            int playerX;
            // In the right half of the map the player's right edge is tested, otherwise the left
            // edge.
            if ((playerX = this.player.posX) >> 10 > mapWidth >> 1) {
                playerX = this.player.posX + this.player.width;
            }
            // The vertical test point is the middle of the player's body.
            int playerY = this.player.posY + (this.player.height >> 1);
            ActionNode next;
            for (ActionNode node = triggerList.next; node != null; node = next) {
                ActionNode trigger = (ActionNode) node.payload;
                next = node.next;
                // A trigger is in range once its minX is left of the player. Line triggers
                // (category 2) fire within 16 px past minX. Box triggers (category 1) stay in
                // range until they fire.
                if (trigger.minX < playerX && (playerX - trigger.minX < 16384 || (trigger.actionType & 0xf) == 1)) {
                    if ((trigger.actionType & 0xf) == 1) {
                        // Box triggers also need the point within the box, with 5 px of slack past
                        // maxX, before they are removed and executed.
                        if (playerX <= trigger.maxX + 5120 && playerY >= trigger.minY && playerY <= trigger.maxY) {
                            triggerList.removeNode(node);
                            trigger.execute();
                            // A subType-2 trigger with a counter warps to level counter - 1
                            // through the warp path of the teardown.
                            if (trigger.subType == 2 && trigger.counter != -1) {
                                GameScreen.selectedLevel = (byte) (trigger.counter - 1);
                                warpPending = true;
                            }
                            // Warp triggers, and subType-0 triggers with param -2, become zones
                            // whose exit releases their endGroup.
                            if (trigger.subType == 0 && trigger.param == -2 || trigger.subType == 2) {
                                activeZoneList.add(trigger, null);
                            }
                        }
                    } else {
                        triggerList.removeNode(node);
                        trigger.execute();
                    }
                } else if ((trigger.actionType & 0xf) != 1 && (trigger.actionType & 0xf) != 2) {
                    break;
                }
            }
            for (ActionNode node = activeZoneList.next; node != null; node = next) {
                ActionNode zone = (ActionNode) node.payload;
                next = node.next;
                // Leaving a zone's box releases its group once. fallbackSoundId is then set to -1, so
                // a later exit releases nothing.
                if (playerX < zone.minX || playerX > zone.maxX || playerY < zone.minY || playerY > zone.maxY) {
                    activeZoneList.removeNode(node);
                    if (zone.endGroup >= 0) {
                        releaseNode(zone.endGroup);
                    }
                    zone.endGroup = -1;
                }
            }
        }
        // Key bit 0x40 toggles the main menu outside the death and start-fade states and when no
        // hint, dialog or overlay is up. The return happens even when a dead player blocks the
        // menu.
        if (gameStatus != 3 && gameStatus != 2 && !hintActive && !dialogActive && !overlayActive && (GameCanvas.keyState & 0x40) != 0) {
            if (this.player == null || this.player.life > 0) {
                toggleMenuState();
            }
            return;
        }
        if (gameStatus != 3 && gameStatus != 2 && !tutorialActive && !hintActive && !dialogActive && !dialogPending) {
            // Key bit 0x80 opens the inventory only when mainPanel.paid is set. The key is
            // consumed either way.
            if (!ShopItem.flagE && (GameCanvas.keyState & 0x80) != 0 && currentGame.player != null && !ShopItem.flagE) {
                if (GameScreen.displayHost.mainPanel.paid) {
                    handleInventoryToggle();
                }
                GameCanvas.keyState = 0;
                return;
            }
            if ((GameCanvas.keyState & 0x2000) != 0 && currentGame.player != null) {
                handleTutorialHintToggle();
                return;
            }
        }
        if (tutorialActive && gameStatus == 1) {
            switch (tutorialId) {
                case 0:
                    // Tutorial 0: once bit 0x20 is pressed, autoPlayInput keeps forcing keyState
                    // to 32 on every frame, which holds the key.
                    if ((GameCanvas.keyState & 0x20) != 0) {
                        autoPlayInput = true;
                    }
                    if (autoPlayInput) {
                        GameCanvas.keyState = 32;
                    }
                    break;
                case 1:
                    switch (tutorialStep) {
                        case 0:
                            // Paging works only once the box is fully open at 38. A confirm on the
                            // last page that finds the script exhausted starts the shrink, after
                            // which step 2 begins with the HUD shown.
                            if (dialogHeight == 38 && !dialogDismissing && (GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                dialogPage++;
                                if (dialogPage == dialogPageCount && loadNextTextLine()) {
                                    dialogDismissing = true;
                                }
                            }
                            if (dialogDismissing) {
                                if (dialogHeight > 0) {
                                    dialogHeight -= 10;
                                } else {
                                    dialogDismissing = false;
                                    tutorialStep = 2;
                                    dialogHeight = 0;
                                    tutorialTicks = 0;
                                    hudVisible = true;
                                }
                            } else if (dialogHeight < 38) {
                                // Grows 0, 10, 20, 30, 40. The overshoot is clamped to 38 on the
                                // next frame.
                                dialogHeight += 10;
                            } else {
                                dialogHeight = 38;
                            }
                            GameCanvas.keyState = 0;
                            break;
                        case 1:
                        case 10:
                            if ((GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                // A confirm counts only after the text box has finished drawing.
                                // paint then shows the plain box and advances the step.
                                if (dialogDone) {
                                    actionDone = true;
                                }
                            }
                            GameCanvas.keyState = 0;
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 9:
                            if ((GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                if (dialogDone) {
                                    actionDone = true;
                                }
                            }
                            GameCanvas.keyState = 0;
                            GameScreen.tutorialSkillIndex = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (tutorialStep) {
                        case 0:
                            autoPlayInput = false;
                            // Tutorial 2 step 0 waits for keyState to equal 4096 exactly, then for
                            // 16384. The second press resets the player, ends the tutorial and
                            // releases its group.
                            switch (GameScreen.tutorialSkillIndex) {
                                case 0:
                                    if (GameCanvas.keyState == 4096) {
                                        GameScreen.tutorialSkillIndex = 1;
                                    }
                                    break;
                                case 1:
                                    if (GameCanvas.keyState == 16384) {
                                        tutorialTicks = 0;
                                        System.out.println("\u6309\u4e0b#\u952e\uff0c\u6559\u7a0b\u7ed3\u675f");
                                        this.player.resetActions();
                                        dialogHeight = 0;
                                        tutorialActive = false;
                                        tutorialStep = 0;
                                        tutorialTicks = 0;
                                        releaseNode(tutorialNodeIndex);
                                        tutorialNodeIndex = -1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            if ((GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                if (dialogDone) {
                                    actionDone = true;
                                }
                            }
                            break;
                        case 3:
                            if ((GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                dialogPage++;
                                if (dialogPage == dialogPageCount && loadNextTextLine()) {
                                    tutorialStep++;
                                    tutorialTicks = 0;
                                    dialogHeight = 0;
                                }
                            }
                            if (dialogDismissing) {
                                if (dialogHeight > 0) {
                                    dialogHeight -= 10;
                                } else {
                                    dialogDismissing = false;
                                    tutorialStep++;
                                    dialogHeight = 0;
                                    tutorialTicks = 0;
                                }
                            } else if (dialogHeight < 38) {
                                dialogHeight += 10;
                            }
                            GameCanvas.keyState = 0;
                            break;
                        case 4:
                            // Step 4 finishes when the player performs skillAction while on the
                            // ground. The next dialog then loads with the box closed.
                            if (this.player.getAction() == this.player.skillAction && this.player.onGround) {
                                tutorialTicks = 0;
                                tutorialStep++;
                                dialogScript = "$3N:\u597d\u4e86\uff0c\u770b\u6765\u73b2\u73d1\u5854\u7684\u4f7f\u7528\u65b9\u6cd5\u4f60\u4e5f\u5b66\u4f1a\u4e86\uff0c\u6211\u518d\u53ec\u5524\u70b9\u5c0f\u5175\uff0c\u4f60\u5728\u5b9e\u6218\u4e2d\u4e86\u89e3\u4e00\u4e0b\u73b2\u73d1\u5854\u7684\u5a01\u529b\u5427\u3002";
                                loadNextTextLine();
                                dialogHeight = 0;
                            }
                            break;
                        case 5:
                            if (dialogHeight == 38 && !dialogDismissing && (GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                dialogPage++;
                                // The confirm that exhausts the script ends tutorial 2 directly
                                // and releases its group.
                                if (dialogPage == dialogPageCount && loadNextTextLine()) {
                                    tutorialStep++;
                                    tutorialTicks = 0;
                                    dialogHeight = 0;
                                    tutorialActive = false;
                                    tutorialStep = 0;
                                    releaseNode(tutorialNodeIndex);
                                    tutorialNodeIndex = -1;
                                    dialogHeight = 0;
                                }
                            }
                            if (dialogDismissing) {
                                if (dialogHeight > 0) {
                                    dialogHeight -= 10;
                                } else {
                                    dialogDismissing = false;
                                    tutorialStep++;
                                    dialogHeight = 0;
                                    tutorialTicks = 0;
                                }
                            } else if (dialogHeight < 38) {
                                dialogHeight += 10;
                            }
                            GameCanvas.keyState = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        if (hintActive && gameStatus == 1) {
            // While a hint waits, a key after the text finishes drawing turns the box into its
            // closing form.
            if (GameCanvas.keyState != 0 && tipFinished) {
                GameCanvas.keyState = 0;
                awaitingInput = false;
                tipFinished = false;
            }
            // hintClosed comes from paint's plain text box. The hint group is released once, and
            // the index is then cleared.
            if (hintClosed) {
                hintActive = false;
                releaseNode(hintNodeIndex);
                hintNodeIndex = -1;
            }
        }
        // After overlayDuration seconds the overlay's group is released. Type 1 stays active after
        // the release, while other types are switched off.
        if (overlayActive && overlayStart != -1L && gameTime - overlayStart >= overlayDuration * 1000) {
            if (overlayType != 1) {
                overlayActive = false;
            }
            releaseNode(overlayNodeIndex);
            overlayNodeIndex = -1;
            overlayStart = -1L;
        }
        // Waits for the player to land, so player must exist while a level change is pending.
        if (hasPendingLevelChange && this.player.onGround) {
            advanceLevelIfReady();
        }
        if (dialogPending && awaitingInput) {
            // Key bits 4 and 2 move the choice up and down, clamped to 0..tipChoiceMax.
            if ((GameCanvas.keyState & 4) != 0) {
                tipChoice++;
                if (tipChoice > tipChoiceMax) {
                    tipChoice = tipChoiceMax;
                }
                GameCanvas.keyState = 0;
                return;
            }
            if ((GameCanvas.keyState & 2) != 0) {
                tipChoice--;
                if (tipChoice < 0) {
                    tipChoice = 0;
                }
                GameCanvas.keyState = 0;
                return;
            }
            if ((GameCanvas.keyState & 0x20) != 0) {
                // The last choice spawns tip agent type 29 just right of the player (facing forced
                // to 1) and starts teleportScript. pendingDialogAction 0 makes the dialog's end
                // open the shop through handleHintToggle.
                if (tipChoice == tipChoiceMax) {
                    this.player.facingDir = 1;
                    int tx = this.player.posX + this.player.width + this.player.halfWid;
                    int ty = this.player.posY;
                    tipAgent = new Agent(null, null, (byte) 29, (byte) 0, tx, ty, enemyTeamList);
                    tipAgent.playAnimation(17);
                    pendingDialogAction = 0;
                    dialogClosing = false;
                    dialogQueued = true;
                    dialogVisible = true;
                    dialogScript = teleportScript;
                    dialogNodeIndex = -1;
                    loadNextTextLine();
                    GameCanvas.keyState = 0;
                    if (hudVisible) {
                        hudVisible = false;
                    }
                    awaitingInput = false;
                    tipFinished = true;
                    System.out.println("open_tip_finish = true <<22222222");
                } else if (tipChoice == tipChoiceMax - 1) {
                    System.out.println("\u8def\u6807\u4f20\u9001\u3002\u3002\u3002");
                }
                GameCanvas.keyState = 0;
                return;
            }
            // Key bit 0x80 cancels the choice prompt.
            if ((GameCanvas.keyState & 0x80) != 0) {
                dialogActive = false;
                awaitingInput = false;
                GameCanvas.keyState = 0;
                return;
            }
        }
        // Moves the slide toward its target. Example: from 0 it goes 10, 20, 30, and 30 is clamped
        // to 25.
        if (hudVisible && GameCanvas.hudSlide < 25) {
            GameCanvas.hudSlide += 10;
        }
        if (!hudVisible && GameCanvas.hudSlide > 0) {
            GameCanvas.hudSlide -= 10;
        }
        if (GameCanvas.hudSlide < 0) {
            GameCanvas.hudSlide = 0;
        }
        if (GameCanvas.hudSlide > 25) {
            GameCanvas.hudSlide = 25;
        }
        if (gameStatus == 1) {
            if (dialogQueued) {
                // wait until no enemy of type 10 is alive and the player stands still
                boolean ready = true;
                for (ActionNode node = enemyList.next; node != null; node = node.next) {
                    if (((MovingObject) node.payload).actionState == 10) {
                        ready = false;
                        break;
                    }
                }
                if (ready) {
                    if (this.player != null && this.player.idle) {
                        dialogActive = true;
                        dialogQueued = false;
                        this.player.isMoving = false;
                        this.player.velY = 0;
                        this.player.velX = 0;
                        this.player.actionTimer = 0L;
                    } else if (this.player == null) {
                        dialogActive = true;
                        dialogQueued = false;
                    }
                }
            } else {
                // The dialog animates only after the HUD has fully slid away.
                if (dialogActive && GameCanvas.hudSlide == 0 && dialogVisible) {
                    // When fully open, bit 0x2000 closes the whole dialog at once (a page count of
                    // 0 hides the text), and bit 0x20 turns pages. Confirming the last page loads
                    // the next segment or starts closing when none is left.
                    if (dialogHeight >= 38) {
                        dialogAnimating = false;
                        if (portraitLeft) {
                            portraitX = 0;
                        } else if (portraitSprite != null) {
                            portraitX = GameCanvas.screenWidth - portraitSprite.width;
                        }
                        boolean finished = false;
                        if ((GameCanvas.keyState & 0x2000) != 0) {
                            finished = true;
                            GameCanvas.keyState = 0;
                            dialogPageCount = 0;
                        }
                        if ((GameCanvas.keyState & 0x20) != 0) {
                            GameCanvas.keyState = 0;
                            dialogPage++;
                            if (dialogPage == dialogPageCount) {
                                finished = loadNextTextLine();
                            }
                        }
                        if (finished) {
                            dialogPageCount = 0;
                            // Dropping below 38 right away keeps the box out of the fully-open
                            // branch on the next frame.
                            dialogHeight -= 10;
                            dialogClosing = true;
                        }
                    } else if (!dialogClosing) {
                        // While opening, bit 0x2000 jumps straight to full height with the
                        // portrait in its final place. Otherwise box and portrait move 10 px per
                        // frame.
                        if ((GameCanvas.keyState & 0x2000) != 0) {
                            GameCanvas.keyState = 0;
                            dialogHeight = 38;
                            if (portraitLeft) {
                                portraitX = 0;
                            } else if (portraitSprite != null) {
                                portraitX = GameCanvas.screenWidth - portraitSprite.width;
                            }
                        } else {
                            dialogHeight += 10;
                            if (portraitLeft) {
                                portraitX += 10;
                            } else {
                                portraitX -= 10;
                            }
                        }
                    }
                }
                if ((!dialogActive || dialogClosing) && dialogVisible) {
                    // At height 0 the dialog group is released and any pending tip action runs.
                    // Action 0 opens the shop, and action 1 plays the tip agent's animation 11 and
                    // brings the HUD back.
                    if (dialogHeight <= 0) {
                        dialogClosing = false;
                        dialogVisible = false;
                        releaseNode(dialogNodeIndex);
                        if (pendingDialogAction >= 0) {
                            if (pendingDialogAction == 0) {
                                handleHintToggle();
                            } else {
                                tipAgent.playAnimation(11);
                                pendingDialogAction = -1;
                                dialogActive = false;
                                dialogQueued = false;
                                if (this.player != null && !hudVisible) {
                                    hudVisible = true;
                                }
                            }
                        }
                        dialogNodeIndex = -1;
                    } else if ((GameCanvas.keyState & 0x2000) != 0) {
                        GameCanvas.keyState = 0;
                        dialogHeight = 0;
                        if (portraitLeft) {
                            if (portraitSprite != null) {
                                portraitX = -portraitSprite.width;
                            }
                        } else {
                            portraitX = GameCanvas.screenWidth;
                        }
                    } else {
                        dialogHeight -= 10;
                        if (portraitLeft) {
                            portraitX -= 10;
                        } else {
                            portraitX += 10;
                        }
                    }
                    dialogAnimating = true;
                }
            }
        }
        if (!dialogActive && !dialogQueued && gameStatus == 1) {
            globalClock += 40L;
            if (countdown != -1L) {
                countdown -= 40L;
                if (countdown <= 0L) {
                    countdown = 0L;
                }
            }
        }
        // While blinkTimer is positive, blinkPhase flips every 150 ms of frameTime.
        if (blinkTimer > 0 && frameTime - lastBlinkTime > 150L) {
            lastBlinkTime = frameTime;
            this.blinkPhase = !this.blinkPhase;
        }
        switch (gameSubMode) {
            case 4:
                // Sub-mode 4 scrolls the parallax layer 2 px left every 25 ms. The offset wraps by
                // the sprite width, so the layer repeats.
                if (Sprite.subSprite != null && frameTime - lastParallaxTime > 25L) {
                    lastParallaxTime = frameTime;
                    parallaxOffset -= 2;
                    if (parallaxOffset < -Sprite.subSprite.width) {
                        parallaxOffset += Sprite.subSprite.width;
                    }
                }
                break;
            default:
                break;
        }
        tickList(effects);
        tickList(backEffectList);
        tickList(chainList);
        tickList(allyTeamList);
        tickList(enemyTeamList);
        tickList(itemList);
        tickList(bulletList);
        tickList(enemyList);
        tickList(decorList);
        // Every agent on both team lists is flagged for drawing after ticking.
        markList(allyTeamList);
        markList(enemyTeamList);
        // Objects removed during ticking are only queued, and are deleted here after every list
        // has ticked.
        for (ActionNode node = removalList.next; node != null; node = node.next) {
            ((MovingObject) node.payload).onDelete();
        }
        removalList.clear();
        // The camera follows movement made during this tick.
        updateCamera();
        if (musicPending) {
            byte music = GameScreen.getLevelFlag(GameScreen.selectedLevel);
            GameScreen.displayHost.bgMusic.load("bg/t_" + music, "midi", (byte) -1, true, (byte) 0);
            switch (gameSubMode) {
                case 6:
                    for (int i = 0; i < 40; i++) {
                        MovingObject.spawnFallingObject(this, 1);
                    }
                    break;
                default:
                    break;
            }
            musicPending = false;
        }
    }

    /**
     * Works like toggleMenuState, but opens mode 8 on page 1 for the tutorial hints.
     */
    private void handleTutorialHintToggle() {
        GameCanvas.keyState = 0;
        currentGame.dialogPending = false;
        currentGame.tipChoice = 0;
        if (menuOpen) {
            gameStatus = savedStatus;
        } else {
            savedStatus = gameStatus;
            gameStatus = 0;
            GameScreen.tutorialState = -1;
            GameScreen.shopOpen = true;
            switchMode((byte) 8, true);
            menuPage = 1;
            menuClosing = false;
            menuFresh = true;
            GameScreen.fadeStep = 8;
        }
        menuOpen = !menuOpen;
        GameCanvas.keyState = 0;
    }

    /**
     * Formats ms as H:MM:SS, or as M:SS under one hour, where minutes are not padded. Example:
     * 3,725,000 ms gives 3725 s and 62 min, so 1 h, 2 min, 5 s, giving "1:02:05". 65,000 ms gives
     * "1:05".
     */
    public static String formatTime(long ms) {
        long totalSeconds;
        long totalMinutes;
        long hours = (totalMinutes = (totalSeconds = ms / 1000L) / 60L) / 60L;
        long minutes = totalMinutes - hours * 60L;
        long seconds = totalSeconds - totalMinutes * 60L;
        String str = "";
        if (hours > 0L) {
            str = str + "" + hours + ":";
            if (minutes < 10L) {
                str = str + "0";
            }
        }
        String result = str + "" + minutes + ":";
        if (seconds < 10L) {
            result = result + "0";
        }
        return result + seconds;
    }

    /**
     * Each payload must be a MovingObject. Nodes are visited in list order.
     */
    private static void tickList(ActionNode list) {
        for (ActionNode node = list.next; node != null; node = node.next) {
            ((MovingObject) node.payload).tick();
        }
    }

    /**
     * Runs the world lists for the given number of frames before the level shows, so that what
     * the start nodes spawned has settled.
     */
    private void tickGameBoot(int frames) {
        for (int i = 0; i < frames; i++) {
            tickList(allyTeamList);
            tickList(enemyTeamList);
            tickList(itemList);
        }
    }

    /**
     * Script command 0/3: the following keys go through the tutorial key maps.
     */
    public final void setTutorialMode() {
        tutorialActive = true;
        tutorialStep = 0;
    }

    /**
     * Copies the player's life and mana into the presets that a save writes, as a level end does.
     */
    public final void savePlayerDataIfDirty() {
        // Copies the values unconditionally, so player must be non-null.
        Agent.presetLife = this.player.life;
        Agent.presetMana = this.player.mp;
    }

    /**
     * Every payload is cast to Agent. The next node is read before the agent is touched.
     */
    private static void markList(ActionNode list) {
        ActionNode node = list.next;
        while (node != null) {
            Agent agent = (Agent) node.payload;
            node = node.next;
            agent.pendingDraw = true;
        }
    }

    // script format: "$" speaker id (or N), portrait side (L/R/N), ':' then text; "#n" appends an icon
    public final boolean loadNextTextLine() {
        // Consumes one segment up to the next '$' and fills dialogLines and its page count. It
        // returns false when a segment was loaded. It returns true and clears the text when the
        // script is null or empty, which callers use to end a dialog.
        if (this.dialogScript != null && this.dialogScript.length() != 0) {
            String script;
            int end = (script = this.dialogScript).length();
            int nextMark;
            if ((nextMark = script.indexOf("$", 1)) != -1) {
                end = nextMark;
            }
            char speakerChar = script.charAt(1);
            int sidePos = 2;
            char secondChar = script.charAt(2);
            try {
                // 'N' means no speaker, and the side letter then sits at index 2.
                if (speakerChar == 'N') {
                    speakerId = -1;
                    speakerName = null;
                } else {
                    // If the second character is a digit, the id has two digits and the side moves
                    // to index 3. Otherwise the parse throws, and the single digit at index 1 is
                    // used.
                    Integer.parseInt(new Character(secondChar).toString());
                    speakerId = (byte) Integer.parseInt(script.substring(1, 3));
                    sidePos++;
                }
            } catch (Exception ex) {
                speakerId = (byte) Integer.parseInt(new Character(speakerChar).toString());
            }
            if (speakerId >= 0) {
                // Speaker names share the text table with boss names, starting at id 89.
                speakerName = ActionNode.getText(89 + speakerId);
            }
            char side = script.charAt(sidePos);
            portraitLeft = side == 'L';
            try {
                // Only speakers 0 to 5 have portraits. A left portrait uses frame 0 of set 82 + id
                // and starts just off the left edge. A right portrait uses frame 1 and starts at
                // the right edge.
                if (speakerId > 5) {
                    side = 'N';
                }
                if (side == 'N') {
                    portraitSprite = null;
                } else if (portraitLeft) {
                    Sprite.loadFrames(82 + speakerId);
                    portraitSprite = Sprite.frameSprites[82 + speakerId][0];
                    portraitX = -portraitSprite.width;
                } else {
                    Sprite.loadFrames(82 + speakerId);
                    portraitSprite = Sprite.frameSprites[82 + speakerId][1];
                    portraitX = GameCanvas.screenWidth;
                }
            } catch (Exception ex) {
            }
            String text;
            // Text starts after "$dd?:" (5 chars) for two-digit ids, otherwise after "$d?:" (4
            // chars). Example: "$12L:hi" gives "hi", and "$3N:hi" gives "hi".
            if (speakerId >= 10) {
                text = script.substring(5, end);
            } else {
                text = script.substring(4, end);
            }
            int iconMark;
            // Character 35 is '#'. The digit after it becomes the end icon, and the text is cut at
            // the '#'.
            if ((iconMark = text.indexOf(35)) != -1) {
                char iconChar = text.charAt(iconMark + 1);
                endIconIndex = (byte) Integer.parseInt(new Character(iconChar).toString());
                text = text.substring(0, iconMark);
            } else {
                endIconIndex = -1;
            }
            if (speakerName != null) {
                text = speakerName + ":" + text;
            }
            this.dialogScript = this.dialogScript.substring(end, this.dialogScript.length());
            // %U and %B are replaced before wrapping to screenWidth - 36.
            dialogLines = ActionNode.wrapText(StatefulActor.replaceAll(StatefulActor.replaceAll(text, "%U", GameScreen.getCurrentLabel(false)), "%B", ActionNode.getText(14)), screenWidth - 36, GameScreen.plainFont);
            linesPerPage = 30 / GameScreen.plainFont.getHeight();
            // Pages are rounded up. Example: 5 lines at 2 per page give 3 pages.
            dialogPageCount = dialogLines.length / linesPerPage;
            if (dialogLines.length % linesPerPage != 0) {
                dialogPageCount++;
            }
            dialogPage = 0;
            return false;
        }
        dialogPageCount = 0;
        dialogPage = 0;
        dialogLines = null;
        return true;
    }

    private void drawDialogBox(Graphics graphics) {
        graphics.setColor(4725528);
        graphics.fillRect(0, screenHeight - dialogHeight + 4, screenWidth, dialogHeight);
        Sprite corner = Sprite.frameSprites[101][0];
        graphics.setColor(0);
        graphics.drawLine(12, screenHeight - dialogHeight, GameCanvas.screenWidth - 12, screenHeight - dialogHeight);
        graphics.setColor(16751879);
        graphics.drawLine(12, screenHeight - dialogHeight + 1, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 1);
        graphics.setColor(16478464);
        graphics.drawLine(12, screenHeight - dialogHeight + 2, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 2);
        graphics.setColor(16753930);
        graphics.drawLine(12, screenHeight - dialogHeight + 3, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 3);
        graphics.setColor(0);
        graphics.drawLine(12, screenHeight - dialogHeight + 38 - 1, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 38 - 1);
        graphics.setColor(16751879);
        graphics.drawLine(12, screenHeight - dialogHeight + 38 - 2, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 38 - 2);
        graphics.setColor(16478464);
        graphics.drawLine(12, screenHeight - dialogHeight + 38 - 3, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 38 - 3);
        graphics.setColor(16753930);
        graphics.drawLine(12, screenHeight - dialogHeight + 38 - 4, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 38 - 4);
        Sprite.frameSprites[101][0].draw(graphics, 0, screenHeight - dialogHeight);
        Sprite.frameSprites[101][2].draw(graphics, 0, screenHeight - dialogHeight + 38 - corner.height);
        Sprite.frameSprites[101][1].draw(graphics, screenWidth - corner.width, screenHeight - dialogHeight);
        Sprite.frameSprites[101][3].draw(graphics, screenWidth - corner.width, screenHeight - dialogHeight + 38 - corner.height);
        if (dialogPageCount > 0) {
            graphics.setColor(-1);
            graphics.setFont(GameScreen.plainFont);
            int lineHeight = GameScreen.plainFont.getHeight();
            int line;
            int last;
            // The page covers lines linesPerPage * dialogPage up to the next page boundary,
            // clamped to the line count.
            if ((last = (line = linesPerPage * dialogPage) + linesPerPage) > dialogLines.length) {
                last = dialogLines.length;
            }
            int textY = screenHeight - dialogHeight + lineHeight / 2 + 1;
            for (; line < last; line++) {
                graphics.drawString(dialogLines[line], 18, textY - 1, Graphics.TOP | Graphics.LEFT);
                textY += lineHeight;
            }
        }
    }

    /**
     * Draws the log bottom up from 40 px above the view bottom. Each entry gets a translucent
     * strip at least 65 px wide, and entries are 1 px apart.
     */
    private void drawMessages(Graphics graphics) {
        Font font = GameCanvas.smallFont;
        graphics.setFont(font);
        int lineHeight = font.getHeight();
        int baseY = viewHeight - 40;
        for (int i = messageLog.size() - 1; i >= 0; i--) {
            String text = (String) messageLog.elementAt(i);
            int width;
            if ((width = font.charsWidth(text.toCharArray(), 0, text.length())) < 65) {
                width = 65;
            }
            GameScreen.fillTranslucentRect(graphics, 0, baseY - lineHeight, width, lineHeight, 80);
            graphics.setColor(0);
            graphics.drawString(text, 0, baseY - lineHeight, 0);
            baseY -= lineHeight + 1;
        }
    }

    public final void setPendingMessage(String message) {
        this.pendingMessage = message;
        // marqueeOffset also serves as the display counter for this message in drawHud, so setting
        // it restarts that count.
        marqueeOffset = 0;
    }

    @Override
    public final void paint(Graphics graphics) {
        if (clearingWorld) {
            super.paint(graphics);
            return;
        }
        graphics.setFont(GameScreen.plainFont);
        if (active) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
            return;
        }
        if (GameCanvas.loadingProgress < GameCanvas.loadingTarget) {
            GameCanvas.drawLoading(graphics);
            return;
        }
        if (state == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            String skipHint = "\u63090\u952e\u8df3\u8fc7";
            if (GameScreen.selectedLevel == firstLevelId) {
                Sprite.frameSprites[22][0].draw(graphics, 0, 0);
                graphics.setColor(0);
            } else {
                // Levels other than the first level always use the clipped reveal.
                introPhase = 1;
            }
            graphics.setColor(-1);
            graphics.drawString(skipHint, viewWidth, 0, Graphics.TOP | Graphics.RIGHT);
            int textColor = 16763904;
            if (introPhase == 0) {
                // Once done, one line is removed per frame from the bottom. When none are left,
                // phase 1 starts with text 72.
                if (introLinesDone) {
                    if (introLine >= 0) {
                        if (introLine == 0) {
                            introPhase++;
                            introLinesDone = false;
                            introLines = TextResource.wrapText(ActionNode.getText(72), screenWidth - 20, GameScreen.plainFont, 'n');
                            introX = 10;
                            introY = screenHeight - GameScreen.plainFont.getHeight() * introLines.length >> 1;
                            introLine = 0;
                            revealHeight = GameScreen.plainFont.getHeight();
                        } else {
                            introLine--;
                            lineScrollX = screenWidth >> 1;
                        }
                    }
                } else if (introLine < introLines.length) {
                    if (lineScrollX < screenWidth >> 1) {
                        lineScrollX += 6;
                    } else if (introLine == introLines.length - 1) {
                        try {
                            Thread.sleep(200L);
                        } catch (Exception ex) {
                        }
                        introLinesDone = true;
                    } else {
                        lineScrollX = 0;
                        introLine++;
                        revealHeight += GameScreen.plainFont.getHeight() + 2;
                    }
                }
                for (int line = 0; line <= introLine; line++) {
                    if (line == introLine) {
                        GameScreen.drawOutlinedText(graphics, 0, 16763904, introLines[line], lineScrollX, introY + line * (GameScreen.plainFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
                    } else {
                        GameScreen.drawOutlinedText(graphics, 0, 16763904, introLines[line], screenWidth >> 1, introY + line * (GameScreen.plainFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
                    }
                }
                return;
            }
            // Phase 1 widens the clip 3 px per frame up to screenWidth - 10, then moves to the
            // next line. Example: on a 240 px screen a line takes about (230 - 10) / 3, roughly 74
            // frames.
            if (introLine < introLines.length - 1) {
                if (revealWidth < screenWidth - 10) {
                    revealWidth += 3;
                } else {
                    introLine++;
                    revealHeight += GameScreen.plainFont.getHeight() + 2;
                    if (introLine <= introLines.length) {
                        revealWidth = 10;
                    }
                }
            } else if (revealWidth < screenWidth - 10) {
                revealWidth += 3;
            } else {
                // The intro is done: state -1 lets tick run the level, and the intro sprite
                // is released.
                state = -1;
                Sprite.frameSprites[22] = null;
            }
            if (GameScreen.selectedLevel != firstLevelId) {
                textColor = -1;
            }
            graphics.setColor(textColor);
            // Finished lines are drawn in full. Only the current line goes through the clip below.
            for (int line = 0; line < introLine; line++) {
                if (GameScreen.selectedLevel == firstLevelId) {
                    GameScreen.drawOutlinedText(graphics, 0, textColor, introLines[line], screenWidth >> 1, introY + line * (GameScreen.plainFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString(introLines[line], screenWidth >> 1, introY + line * (GameScreen.plainFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
                }
            }
            if (introLine == introLines.length) {
                revealHeight = viewHeight;
            }
            graphics.setClip(introX, introY, revealWidth, revealHeight);
            if (GameScreen.selectedLevel == firstLevelId) {
                GameScreen.drawOutlinedText(graphics, 0, textColor, introLines[introLine], introX + 2, introY + introLine * (GameScreen.plainFont.getHeight() + 2), 0);
                return;
            }
            if (introLine < introLines.length) {
                graphics.drawString(introLines[introLine], introX + 2, introY + introLine * (GameScreen.plainFont.getHeight() + 2), 0);
            }
            return;
        }
        if (!sceneReady) {
            return;
        }
        Graphics target = graphics;
        if (offscreenImage != null) {
            target = offscreenImage.getGraphics();
        }
        if (levelMap != null) {
            levelMap.paint(target);
        }
        if (forcePause && specialZoom == 1) {
            drawFadeOverlay(target, 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 30);
        }
        if (target != graphics) {
            target = offscreenImage.getGraphics();
        }
        // Back to front: decor, back effects, items, enemy team, ally team. The special agent is
        // drawn straight to the screen over them. Effects come next only when unbuffered, then
        // bullets and enemies, and finally the map's front layer.
        paintList(target, decorList);
        paintList(target, backEffectList);
        paintList(target, itemList);
        paintList(target, enemyTeamList);
        paintList(target, allyTeamList);
        if (Agent.specialAgent != null) {
            if (Agent.specialAgent.life <= 0) {
                Agent.specialAgent = null;
            } else {
                Agent.specialAgent.draw(graphics, cameraX, -cameraY);
            }
        }
        if (target == graphics) {
            paintList(target, effects);
        }
        paintList(target, bulletList);
        paintList(target, enemyList);
        if (levelMap != null && specialZoom != 1) {
            levelMap.paintFront(target);
        }
        if (target != graphics) {
            if (specialZoom == 1) {
                graphics.drawImage(offscreenImage, 0, 0, 0);
            } else {
                // zoomed view centred on the player
                int zoomW = viewWidth + (viewWidth >> 1);
                int zoomH = viewHeight + (viewHeight >> 1);
                int drawX = 0;
                int drawY = 0;
                if (player != null) {
                    drawX = -((player.posX >> 10) + cameraX) >> 1;
                    drawY = -(viewHeight - (player.posY >> 10) + cameraY) >> 1;
                    if (drawX + zoomW < viewWidth) {
                        drawX = viewWidth - zoomW;
                    } else if (drawX > 0) {
                        drawX = 0;
                    }
                    if (drawY + zoomH < viewHeight) {
                        drawY = viewHeight - zoomH;
                    } else if (drawY > 0) {
                        drawY = 0;
                    }
                    if (player.facingDir == 0) {
                        drawX += 20;
                    } else {
                        drawX -= 20;
                    }
                }
                graphics.drawImage(scaleImage(offscreenImage, zoomW, zoomH), drawX, drawY, 0);
                // Effects are drawn after scaling, at normal size and unzoomed.
                paintList(graphics, effects);
            }
        }
        if (bossHp > 0 && !dialogActive && bossFight) {
            int barWidth = Sprite.frameSet[0].width;
            int barX = viewWidth - barWidth - 2;
            int fillWidth = barWidth;
            Sprite.frameSet[0].draw(graphics, barX, 79);
            fillWidth--;
            // Fill width is (barWidth - 1) * bossHp / bossMaxHp. Example: a 60 px bar at 50 of 200
            // hp gives 59 * 50 / 200, about 14 px. bossMaxHp must be non-zero.
            graphics.setClip(barX, 79, (fillWidth * bossHp << 8) / bossMaxHp >> 8, Sprite.frameSet[1].height);
            Sprite.frameSet[1].draw(graphics, barX, 79);
            graphics.setClip(0, 0, viewWidth, viewHeight);
            String bossName = ActionNode.getText(89 + bossNameId);
            graphics.setFont(GameScreen.dialogFont);
            GameScreen.drawOutlinedText(graphics, 13504785, 16708101, bossName + "", barX + barWidth, 77, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (this.marqueeText != null && !this.marqueeText.equals("")) {
            graphics.setFont(GameScreen.dialogFont);
            String text = this.marqueeText;
            int textWidth = GameScreen.dialogFont.charsWidth(text.toCharArray(), 0, text.length());
            // The offset grows 1 px per paint until the text has crossed into the 50 px left
            // margin, then wraps to 0.
            if (marqueeOffset < screenWidth2 + textWidth - 50) {
                marqueeOffset++;
            } else {
                marqueeOffset = 0;
            }
            graphics.setColor(16708101);
            graphics.setClip(50, 0, GameCanvas.screenWidth - 50, GameCanvas.screenHeight);
            graphics.drawString(text, screenWidth2 - marqueeOffset, 2, 0);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        if (GameCanvas.hudSlide > 0 && player != null) {
            drawHud(graphics);
        }
        if (dialogVisible) {
            // While animating, only the portrait and the empty box are drawn.
            if (dialogAnimating) {
                if (dialogHeight > 0) {
                    if (portraitSprite != null) {
                        portraitSprite.draw(graphics, portraitX, viewHeight - dialogHeight - portraitSprite.height);
                    }
                    graphics.setColor(4725528);
                    graphics.fillRect(0, screenHeight - dialogHeight + 4, screenWidth, dialogHeight);
                    Sprite corner = Sprite.frameSprites[101][0];
                    graphics.setColor(0);
                    graphics.drawLine(12, screenHeight - dialogHeight, GameCanvas.screenWidth - 12, screenHeight - dialogHeight);
                    graphics.setColor(16751879);
                    graphics.drawLine(12, screenHeight - dialogHeight + 1, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 1);
                    graphics.setColor(16478464);
                    graphics.drawLine(12, screenHeight - dialogHeight + 2, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 2);
                    graphics.setColor(16753930);
                    graphics.drawLine(12, screenHeight - dialogHeight + 3, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 3);
                    graphics.setColor(0);
                    graphics.drawLine(12, screenHeight - dialogHeight + 38 - 1, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 38 - 1);
                    graphics.setColor(16751879);
                    graphics.drawLine(12, screenHeight - dialogHeight + 38 - 2, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 38 - 2);
                    graphics.setColor(16478464);
                    graphics.drawLine(12, screenHeight - dialogHeight + 38 - 3, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 38 - 3);
                    graphics.setColor(16753930);
                    graphics.drawLine(12, screenHeight - dialogHeight + 38 - 4, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 38 - 4);
                    Sprite.frameSprites[101][0].draw(graphics, 0, screenHeight - dialogHeight);
                    Sprite.frameSprites[101][2].draw(graphics, 0, screenHeight - dialogHeight + 38 - corner.height);
                    Sprite.frameSprites[101][1].draw(graphics, screenWidth - corner.width, screenHeight - dialogHeight);
                    Sprite.frameSprites[101][3].draw(graphics, screenWidth - corner.width, screenHeight - dialogHeight + 38 - corner.height);
                }
            } else {
                Sprite corner = Sprite.frameSprites[101][0];
                if (portraitSprite != null) {
                    portraitSprite.draw(graphics, portraitX, viewHeight - dialogHeight - portraitSprite.height);
                }
                graphics.setColor(4725528);
                graphics.fillRect(0, screenHeight - dialogHeight + 4, screenWidth, dialogHeight);
                graphics.setColor(0);
                graphics.drawLine(12, screenHeight - dialogHeight, GameCanvas.screenWidth - 12, screenHeight - dialogHeight);
                graphics.setColor(16751879);
                graphics.drawLine(12, screenHeight - dialogHeight + 1, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 1);
                graphics.setColor(16478464);
                graphics.drawLine(12, screenHeight - dialogHeight + 2, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 2);
                graphics.setColor(16753930);
                graphics.drawLine(12, screenHeight - dialogHeight + 3, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 3);
                graphics.setColor(0);
                graphics.drawLine(12, screenHeight - dialogHeight + 38 - 1, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 38 - 1);
                graphics.setColor(16751879);
                graphics.drawLine(12, screenHeight - dialogHeight + 38 - 2, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 38 - 2);
                graphics.setColor(16478464);
                graphics.drawLine(12, screenHeight - dialogHeight + 38 - 3, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 38 - 3);
                graphics.setColor(16753930);
                graphics.drawLine(12, screenHeight - dialogHeight + 38 - 4, GameCanvas.screenWidth - 12, screenHeight - dialogHeight + 38 - 4);
                Sprite.frameSprites[101][0].draw(graphics, 0, screenHeight - dialogHeight);
                Sprite.frameSprites[101][2].draw(graphics, 0, screenHeight - dialogHeight + 38 - corner.height);
                Sprite.frameSprites[101][1].draw(graphics, screenWidth - corner.width, screenHeight - dialogHeight);
                Sprite.frameSprites[101][3].draw(graphics, screenWidth - corner.width, screenHeight - dialogHeight + 38 - corner.height);
                if (dialogPageCount > 0) {
                    graphics.setColor(-1);
                    graphics.setFont(GameScreen.plainFont);
                    int lineHeight = GameScreen.plainFont.getHeight();
                    int charWidth = GameScreen.plainFont.charWidth('\u6211');
                    int line;
                    int last;
                    if ((last = (line = linesPerPage * dialogPage) + linesPerPage) > dialogLines.length) {
                        last = dialogLines.length;
                    }
                    int textY = screenHeight - dialogHeight + lineHeight / 2 + 1;
                    for (; line < last; line++) {
                        graphics.drawString(dialogLines[line], 18, textY - 1, Graphics.TOP | Graphics.LEFT);
                        textY += lineHeight;
                    }
                    if (dialogPage == dialogPageCount - 1 && endIconIndex != -1) {
                        // The icon goes after the last drawn line. Its x is the line length times
                        // the width of one wide character.
                        Sprite.frameSprites[67][endIconIndex].draw(graphics, 18 + charWidth * dialogLines[line - 1].length(), textY - lineHeight);
                    }
                    // The skip label is drawn twice, 1 px apart, in black and then yellow for a
                    // shadow.
                    String skipText = ActionNode.getText(14) + ActionNode.getText(5);
                    graphics.setColor(0);
                    graphics.drawString(skipText, viewWidth - GameScreen.hintSprite.width - 2, 2, Graphics.TOP | Graphics.RIGHT);
                    graphics.setColor(16776960);
                    graphics.drawString(skipText, viewWidth - GameScreen.hintSprite.width - 2 - 1, 1, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
        if (tutorialActive) {
            if (Sprite.frameSprites[122] == null) {
                Sprite.loadFrames(122);
            }
            int titleWidth = Sprite.frameSprites[122][0].width;
            Sprite.frameSprites[122][0].draw(graphics, (screenWidth2 - titleWidth) / 2, 13);
            // The first tutorial step loads its prompt once. tutorialPromptPending is static and
            // stays false afterwards.
            if (tutorialStep == 0 && tutorialPromptPending) {
                tutorialPromptPending = false;
                if (tutorialId == 1) {
                    dialogScript = "$NN:\u9996\u5148\u6309\u201c\u5de6\u8f6f\u952e\u201d\u8c03\u51fa\u83dc\u5355\uff0c\u7136\u540e\u901a\u8fc7\u65b9\u5411\u952e\u63a7\u5236\u5149\u6807\u79fb\u52a8\uff0c\u5c06\u88c5\u5907\u653e\u5230\u88c5\u5907\u680f\u91cc\u3002";
                }
                loadNextTextLine();
                dialogHeight = 0;
            }
            switch (tutorialId) {
                case 0: {
                    if (Sprite.frameSprites[123] == null) {
                        Sprite.loadSpriteIds(Sprite.groupIdsK);
                    }
                    Sprite[] panel = Sprite.frameSprites[123];
                    Sprite[] hand = Sprite.frameSprites[128];
                    GameScreen.drawFrameOutline(graphics, Sprite.frameSprites[51], 0, 30, GameCanvas.screenWidth, 180);
                    int panelX = (screenWidth2 - panel[0].width) / 2;
                    int panelY = 30 + (150 - panel[0].height) / 2;
                    panel[0].draw(graphics, panelX, panelY);
                    GameScreen.drawColoredString(graphics, -1, "5", screenWidth2 >> 1, panelY + 2, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(255, 212, 23);
                    graphics.drawString("\u6309\u4f4f5\u952e\u4e0d\u653e", screenWidth2 / 2, 177, Graphics.TOP | Graphics.HCENTER);
                    int handX = panelX + (panel[0].width - hand[0].width) / 2;
                    int handY = panelY - hand[0].height + 5;
                    // Hand frame 0 shows for ticks 0 to 4 and frame 1 for ticks 5 to 8. Tick 9
                    // resets the count, so the tap animation loops.
                    if (tutorialTicks < 5) {
                        hand[0].draw(graphics, handX, handY);
                        break;
                    }
                    if (tutorialTicks < 9) {
                        hand[1].draw(graphics, handX, handY);
                        break;
                    }
                    tutorialTicks = 0;
                    break;
                }
                case 1:
                    switch (tutorialStep) {
                        case 0:
                            graphics.setColor(1);
                            drawDialogBox(graphics);
                            break;
                        case 2:
                            // scripted key presses for the equip demo
                            autoPlayInput = true;
                            // Scripted key presses every 15 paints demonstrate equipping. Key 128
                            // at tick 150 moves on to step 3.
                            if (tutorialTicks == 1) {
                                GameCanvas.keyState = 64;
                            } else if (tutorialTicks == 30) {
                                GameCanvas.keyState = 16;
                            } else if (tutorialTicks == 45) {
                                GameCanvas.keyState = 16;
                            } else if (tutorialTicks == 60) {
                                GameCanvas.keyState = 4;
                            } else if (tutorialTicks == 75) {
                                GameCanvas.keyState = 32;
                            } else if (tutorialTicks == 90) {
                                GameCanvas.keyState = 32;
                            } else if (tutorialTicks == 105) {
                                GameCanvas.keyState = 16;
                            } else if (tutorialTicks == 120) {
                                GameCanvas.keyState = 32;
                            } else if (tutorialTicks == 135) {
                                GameCanvas.keyState = 32;
                            } else if (tutorialTicks == 150) {
                                GameCanvas.keyState = 128;
                                tutorialTicks = 0;
                                tutorialStep++;
                            }
                            break;
                        case 3:
                            if (actionDone) {
                                dialogDone = drawTextBoxPlain(graphics, screenWidth2 / 2, 0, 12,
                                        "\u836f\u54c1\u4e5f\u53ef\u4ee5\u9009\u4e2d\u540e\u63097/9\u8bbe\u7f6e\u5feb\u6377\u952e",
                                        GameScreen.dialogFont, 4);
                                // When the plain box has finished, the box animation fields reset
                                // and the next step begins.
                                if (dialogDone) {
                                    animTimer = 0;
                                    animStep = 1;
                                    bounceW = 0;
                                    bounceH = 0;
                                    GameScreen.confirmPressed = false;
                                    actionDone = false;
                                    tutorialTicks = 0;
                                    tutorialStep++;
                                }
                                break;
                            }
                            dialogDone = drawTextBox(graphics, screenWidth2 / 2, 0, 12,
                                    "\u836f\u54c1\u4e5f\u53ef\u4ee5\u9009\u4e2d\u540e\u63097/9\u8bbe\u7f6e\u5feb\u6377\u952e",
                                    true, true, GameScreen.dialogFont, 4);
                            break;
                        case 4:
                            // scripted key presses for the quick-slot demo
                            autoPlayInput = true;
                            // Quick-slot demo. At tick 120, key 128 ends tutorial 1 and releases
                            // its group.
                            if (tutorialTicks == 1) {
                                GameCanvas.keyState = 64;
                            } else if (tutorialTicks == 30) {
                                GameCanvas.keyState = 16;
                            } else if (tutorialTicks == 45) {
                                GameCanvas.keyState = 16;
                            } else if (tutorialTicks == 60) {
                                GameCanvas.keyState = 4;
                            } else if (tutorialTicks == 75) {
                                GameCanvas.keyState = 1024;
                            } else if (tutorialTicks == 90) {
                                GameCanvas.keyState = 16;
                            } else if (tutorialTicks == 105) {
                                GameCanvas.keyState = 2048;
                            } else if (tutorialTicks == 120) {
                                GameCanvas.keyState = 128;
                                tutorialTicks = 0;
                                dialogHeight = 0;
                                tutorialActive = false;
                                tutorialStep = 0;
                                tutorialTicks = 0;
                                releaseNode(tutorialNodeIndex);
                                tutorialNodeIndex = -1;
                            }
                            break;
                        case 5:
                            if (actionDone) {
                                dialogDone = drawTextBoxPlain(graphics, screenWidth2 / 2, 0, 12,
                                        "\u7269\u54c1\u5feb\u6377\u952e\u4f7f\u7528\u5df2\u7ecf\u77e5\u9053\u4e86\uff0c\u63a5\u4e0b\u6765\u8bd5\u8bd5\u4f60\u7684\u6280\u80fd\u5427\uff01",
                                        GameScreen.dialogFont, 4);
                                if (dialogDone) {
                                    animTimer = 0;
                                    animStep = 1;
                                    bounceW = 0;
                                    bounceH = 0;
                                    GameScreen.confirmPressed = false;
                                    actionDone = false;
                                    tutorialTicks = 0;
                                    tutorialStep++;
                                    hudVisible = false;
                                }
                                break;
                            }
                            dialogDone = drawTextBox(graphics, screenWidth2 / 2, 0, 12,
                                    "\u7269\u54c1\u5feb\u6377\u952e\u4f7f\u7528\u5df2\u7ecf\u77e5\u9053\u4e86\uff0c\u63a5\u4e0b\u6765\u8bd5\u8bd5\u4f60\u7684\u6280\u80fd\u5427\uff01",
                                    true, true, GameScreen.dialogFont, 4);
                            break;
                        case 6: {
                            if (Sprite.frameSprites[123] == null) {
                                Sprite.loadSpriteIds(Sprite.groupIdsK);
                            }
                            Sprite[] panel = Sprite.frameSprites[123];
                            Sprite[] skills = Sprite.frameSprites[126];
                            Sprite[] hand = Sprite.frameSprites[128];
                            GameScreen.drawFrameOutline(graphics, Sprite.frameSprites[51], 0, 30, GameCanvas.screenWidth, 180);
                            int panelX = (screenWidth2 - panel[0].width) / 2;
                            int panelY = 30 + (150 - panel[0].height) / 2;
                            panel[0].draw(graphics, panelX, panelY);
                            skills[GameScreen.tutorialSkillIndex].draw(graphics, (screenWidth2 - skills[GameScreen.tutorialSkillIndex].width) / 2, panelY + 2);
                            graphics.setColor(255, 212, 23);
                            String skillHint = null;
                            switch (GameScreen.tutorialSkillIndex) {
                                case 0:
                                    skillHint = "\u6309*\u952e\u91ca\u653e\u5929\u72ac\u7834\u519b";
                                    break;
                                case 1:
                                    skillHint = "\u6309#\u952e\u91ca\u653e\u4e09\u773c\u5929\u76ee";
                                    break;
                                default:
                                    break;
                            }
                            graphics.drawString(skillHint, screenWidth2 / 2, 177, Graphics.TOP | Graphics.HCENTER);
                            int handX = panelX + (panel[0].width - hand[0].width) / 2;
                            int handY = panelY - hand[0].height + 5;
                            if (tutorialTicks < 5) {
                                hand[0].draw(graphics, handX, handY);
                                break;
                            }
                            if (tutorialTicks < 9) {
                                hand[1].draw(graphics, handX, handY);
                                break;
                            }
                            tutorialTicks = 0;
                            break;
                        }
                        case 7:
                        case 8:
                            drawDialogBox(graphics);
                            break;
                        case 12:
                            // While the HUD is still sliding, paint returns here and skips
                            // everything drawn after this point for that frame.
                            if (GameCanvas.hudSlide != 0) {
                                return;
                            }
                            drawDialogBox(graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (tutorialStep) {
                        case 0: {
                            if (Sprite.frameSprites[123] == null) {
                                Sprite.loadSpriteIds(Sprite.groupIdsK);
                            }
                            Sprite[] panel = Sprite.frameSprites[123];
                            Sprite[] skills = Sprite.frameSprites[126];
                            Sprite[] hand = Sprite.frameSprites[128];
                            GameScreen.drawFrameOutline(graphics, Sprite.frameSprites[51], 0, 30, GameCanvas.screenWidth, 180);
                            int panelX = (screenWidth2 - panel[0].width) / 2;
                            int panelY = 30 + (150 - panel[0].height) / 2;
                            panel[0].draw(graphics, panelX, panelY);
                            skills[GameScreen.tutorialSkillIndex].draw(graphics, (screenWidth2 - skills[GameScreen.tutorialSkillIndex].width) / 2, panelY + 2);
                            graphics.setColor(255, 212, 23);
                            String skillHint = null;
                            switch (GameScreen.tutorialSkillIndex) {
                                case 0:
                                    skillHint = "\u6309*\u952e\u91ca\u653e\u5929\u72ac\u7834\u519b";
                                    break;
                                case 1:
                                    skillHint = "\u6309#\u952e\u91ca\u653e\u4e09\u773c\u5929\u76ee";
                                    break;
                                default:
                                    break;
                            }
                            graphics.drawString(skillHint, screenWidth2 / 2, 177, Graphics.TOP | Graphics.HCENTER);
                            int handX = panelX + (panel[0].width - hand[0].width) / 2;
                            int handY = panelY - hand[0].height + 5;
                            if (tutorialTicks < 5) {
                                hand[0].draw(graphics, handX, handY);
                                break;
                            }
                            if (tutorialTicks < 9) {
                                hand[1].draw(graphics, handX, handY);
                                break;
                            }
                            tutorialTicks = 0;
                            break;
                        }
                        case 1:
                            if (actionDone) {
                                dialogDone = drawTextBoxPlain(graphics, screenWidth2 / 2, 0, 12,
                                        "\u3010\u6309\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\uff0c\u5e76\u88c5\u5907\u6cd5\u5b9d\u5927\u62db\u3011",
                                        GameScreen.dialogFont, 4);
                                if (dialogDone) {
                                    animTimer = 0;
                                    animStep = 1;
                                    bounceW = 0;
                                    bounceH = 0;
                                    GameScreen.confirmPressed = false;
                                    actionDone = false;
                                    tutorialTicks = 0;
                                    tutorialStep++;
                                }
                                break;
                            }
                            dialogDone = drawTextBox(graphics, screenWidth2 / 2, 0, 12,
                                    "\u3010\u6309\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\uff0c\u5e76\u88c5\u5907\u6cd5\u5b9d\u5927\u62db\u3011",
                                    true, true, GameScreen.dialogFont, 4);
                            break;
                        case 3:
                        case 5:
                            drawDialogBox(graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (tutorialStep) {
                        case 0:
                            if (actionDone) {
                                dialogDone = drawTextBoxPlain(graphics, screenWidth2 / 2, 0, 12, "\u81ea\u52a8\u6f14\u793a", GameScreen.dialogFont, 4);
                                if (dialogDone) {
                                    animTimer = 0;
                                    animStep = 1;
                                    bounceW = 0;
                                    bounceH = 0;
                                    GameScreen.confirmPressed = false;
                                    actionDone = false;
                                    tutorialTicks = 0;
                                    tutorialStep++;
                                }
                                break;
                            }
                            dialogDone = drawTextBox(graphics, screenWidth2 / 2, 0, 12, "\u81ea\u52a8\u6f14\u793a", true, false, GameScreen.dialogFont, 4);
                            break;
                        case 1:
                            autoPlayInput = true;
                            // Demo keys: 16 at ticks 15, 30 and 45, 4 at 60 and 75, 16 on every
                            // frame from 76 to 90, and key 128 at tick 120 to finish.
                            if (tutorialTicks == 1) {
                                GameCanvas.keyState = 64;
                            } else if (tutorialTicks <= 45) {
                                if (tutorialTicks == 15 || tutorialTicks == 30 || tutorialTicks == 45) {
                                    GameCanvas.keyState = 16;
                                }
                            } else if (tutorialTicks <= 75) {
                                if (tutorialTicks == 60 || tutorialTicks == 75) {
                                    GameCanvas.keyState = 4;
                                }
                            } else if (tutorialTicks <= 90) {
                                GameCanvas.keyState = 16;
                            } else if (tutorialTicks == 120) {
                                GameScreen.demoInput = false;
                                GameCanvas.keyState = 128;
                                tutorialTicks = 0;
                                tutorialStep++;
                            } else {
                                GameScreen.demoInput = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Counted per paint call, so every scripted timing above is in paints.
            tutorialTicks++;
        }
        if (dialogPending && tipFinished) {
            // While waiting for a choice the prompt stays open. Afterwards the plain box closes it
            // and clears both flags.
            if (awaitingInput) {
                drawTextBox(graphics, screenWidth2 >> 1, GameCanvas.screenHeight >> 1, 12, promptText, false, false, GameScreen.dialogFont, 4);
            } else if (drawTextBoxPlain(graphics, screenWidth2 >> 1, GameCanvas.screenHeight >> 1, 12, promptText, GameScreen.dialogFont, 4)) {
                dialogPending = false;
                tipFinished = false;
            }
        }
        if (overlayActive) {
            switch (overlayType) {
                case 0:
                    // Type 0 fades out only to continue a black or white fade (mode 1 or 2).
                    // Otherwise the overlay ends at once.
                    if (fadeMode != 1 && fadeMode != 2) {
                        overlayActive = false;
                        overlayDuration = -1;
                        break;
                    }
                    if (drawFadeOverlay(graphics, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 10)) {
                        overlayDuration = -1;
                    }
                    break;
                case 1:
                    drawFadeOverlay(graphics, 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 30);
                    break;
                case 2:
                    drawFadeOverlay(graphics, 2, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 30);
                    break;
                case 3:
                    drawFadeOverlay(graphics, 3, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 5);
                    break;
                case 4:
                    // Type 4 starts the shake. It lasts overlayDuration ms, or the default when
                    // that is negative.
                    scrolling = true;
                    scrollDelay = overlayDuration;
                    if (scrollDelay < 0L) {
                        scrollDelay = defaultScrollDelay;
                    }
                    break;
                default:
                    break;
            }
        } else {
            scrollDelay = defaultScrollDelay;
        }
        if (hintActive) {
            // The text box results are stored for updateFrame, which reads them on the next frame.
            if (awaitingInput) {
                tipFinished = drawTextBox(graphics, screenWidth2 / 2, GameCanvas.screenHeight >> 1, 12, hintText, false, false, GameScreen.dialogFont, 4);
            } else {
                hintClosed = drawTextBoxPlain(graphics, screenWidth2 / 2, GameCanvas.screenHeight >> 1, 12, hintText, GameScreen.dialogFont, 4);
            }
        }
        // On level 7 an alert sprite blinks at the right edge with blinkPhase.
        if (blinkPhase && GameScreen.selectedLevel == 7 && !dialogActive && gameStatus == 1) {
            Sprite alert;
            (alert = Sprite.hudSprite).draw(graphics, screenWidth - alert.width - 5, screenHeight - alert.height >> 1);
        }
        // Fills the screen white for a single frame.
        if (flashScreen) {
            flashScreen = false;
            graphics.setColor(-1);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        Sprite centerSprite = null;
        switch (gameStatus) {
            case 0:
            case 5:
                // A forced pause plays the special attack. Otherwise status 0 draws the paused
                // screen, and status 5 draws it only 2000 ms after statusTime.
                if (gameStatus == 0 && forcePause && !menuOpen) {
                    drawSpecialAttack(graphics);
                    paintList(target, effects);
                    break;
                }
                if (gameStatus != 0 && gameTime - statusTime <= 2000L) {
                    break;
                }
                paintScreen(graphics);
                break;
            case 2:
                // drawTimedFade returns true on its 50th call (5000 / 100), ending the fade from
                // black, and the level title is drawn over the fade meanwhile. With isMainMenu set,
                // only the title decides when play starts.
                if (!GameScreen.isMainMenu && drawTimedFade(graphics, 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 5, 5000, 100)) {
                    gameStatus = 1;
                    System.out.println("gameStatus = GAME_STATUS_PLAYING 1111111111111111");
                    break;
                }
                // When the fade was skipped because isMainMenu is set, the title bubble shows
                // while open is set, and play starts once it is cleared.
                if (open) {
                    boxWidth = GameScreen.levelTitle.length() * GameScreen.plainFont.charWidth('\u6211') + 20;
                    drawBubble(graphics, screenWidth2 / 2, screenHeight / 2 - 18, GameScreen.levelTitle);
                    break;
                }
                gameStatus = 1;
                System.out.println("gameStatus = GAME_STATUS_PLAYING 222222222222222");
                break;
            case 3:
                centerSprite = Sprite.frameSprites[17][0];
                break;
            case 4:
                // After the 50-call fade to black, the finalLevel level goes to the ending screen
                // (6) and every other level goes to the win status (5).
                if (drawTimedFade(graphics, 2, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 5, 5000, 100)) {
                    if (GameScreen.selectedLevel == GameScreen.finalLevel) {
                        statusTime = gameTime;
                        gameStatus = 6;
                        if (GameScreen.optionIndex == 1) {
                            extraModeUnlocked = true;
                        }
                        return;
                    }
                    gameStatus = 5;
                }
                break;
            case 6: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth2, screenHeight);
                String[] lines = ActionNode.wrapText("\u5168\u5267\u7ec8", viewWidth - 10, GameScreen.largeFont);
                int lineHeight = GameScreen.largeFont.getHeight();
                graphics.setFont(GameScreen.largeFont);
                int lineY = viewHeight - (lineHeight + 2) * lines.length >> 1;
                for (int i = 0; i < lines.length; i++) {
                    Sprite.drawOutlinedText(graphics, lines[i], viewWidth >> 1, lineY);
                    lineY += lineHeight + 2;
                }
                graphics.setColor(-1);
                graphics.setFont(GameScreen.dialogFont);
                if (GameCanvas.blinkOn) {
                    graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", screenWidth2 >> 1, screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            default:
                break;
        }
        if (centerSprite != null) {
            centerSprite.draw(graphics, screenWidth - centerSprite.width >> 1, screenHeight - centerSprite.height >> 1);
        }
        // Soft-key hints sit above the dialog box. The right one is hidden when ShopItem.flagE is
        // set.
        if (gameStatus != 3 && gameStatus != 2 && !hintActive && !dialogActive && !menuOpen) {
            Sprite hint;
            (hint = GameScreen.hintSprite).draw(graphics, 0, viewHeight - hint.height - dialogHeight - 1);
            if (!ShopItem.flagE) {
                hint.draw(graphics, viewWidth - hint.width, viewHeight - hint.height - dialogHeight - 1);
            }
        }
        if (flashBorder) {
            // The corner flash shows set 155 on the first frame and set 154 on the second, then
            // clears itself on the third.
            flashTicks++;
            int spriteId = 154;
            if (flashTicks > 0 && flashTicks < 2) {
                spriteId = 155;
            }
            if (flashTicks < 3) {
                Sprite.frameSprites[spriteId][0].drawTransformed(graphics, 0, 0, 0, 0);
                Sprite.frameSprites[spriteId][1].drawTransformed(graphics, viewWidth, 0, Graphics.TOP | Graphics.RIGHT, 0);
                Sprite.frameSprites[spriteId][2].drawTransformed(graphics, 0, viewHeight, Graphics.BOTTOM | Graphics.LEFT, 0);
                Sprite.frameSprites[spriteId][3].drawTransformed(graphics, viewWidth, viewHeight, Graphics.BOTTOM | Graphics.RIGHT, 0);
                return;
            }
            flashTicks = 0;
            flashBorder = false;
        }
    }

    /**
     * Draws the bottom panels shifted down by 25 - hudSlide, so they slide in with the HUD. It
     * also draws the spirit counter and experience line, and, once fully in, the skill icons and
     * quick slots. Then come the top life and mana bars, level number, exit arrows, message log
     * and the pending centred message. It reads player fields, so player must exist.
     */
    private void drawHud(Graphics graphics) {
        if (GameCanvas.hudSlide > 25) {
            GameCanvas.hudSlide = 25;
        }
        Sprite leftPanel;
        (leftPanel = Sprite.frameSprites[162][0]).draw(graphics, 0, GameCanvas.screenHeight - leftPanel.height - GameCanvas.hudSlide + 25);
        Sprite rightPanel;
        (rightPanel = Sprite.frameSprites[162][1]).draw(graphics, rightPanel.width, GameCanvas.screenHeight - rightPanel.height - GameCanvas.hudSlide + 25);
        Sprite badge;
        (badge = Sprite.frameSprites[183][0]).draw(graphics, 10, GameCanvas.screenHeight - badge.height - GameCanvas.hudSlide + 23);
        Sprite spiritFrame;
        int clipHeight = (spiritFrame = Sprite.frameSprites[164][0]).height;
        int frameY = GameCanvas.screenHeight - spiritFrame.height - GameCanvas.hudSlide + 18;
        int frameX = viewWidth - spiritFrame.width >> 1;
        graphics.setClip(frameX, frameY + spiritFrame.height - clipHeight, spiritFrame.width, spiritFrame.height);
        spiritFrame.draw(graphics, frameX, frameY);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        // Centres the counter at 5 px per digit plus 1.
        int numberWidth = ("" + MovingObject.spiritPower).length() * 5 + 1;
        Sprite.drawText(graphics, Sprite.frameSprites[165], "" + MovingObject.spiritPower, viewWidth - numberWidth >> 1,
                frameY + spiritFrame.height - 8, 5);
        int expBarWidth = viewWidth - 12 - 22;
        long nextExp = player.rankExp;
        long expRatio;
        // The experience fill uses steps of 1/255. Example: a 206 px bar at ratio 128 fills (206 *
        // 128 + 127) >> 8 = 103 px. rankExp must be non-zero.
        if ((expRatio = MovingObject.totalExp * 255L / nextExp) < 0L) {
            expRatio = 0L;
        }
        if (expRatio > 255L) {
            expRatio = 255L;
        }
        int expFill = (int) (expBarWidth * expRatio + 127L >> 8);
        graphics.setColor(65331);
        graphics.fillRect(27, GameCanvas.screenHeight - 5 - GameCanvas.hudSlide + 25, expFill, 2);
        // Skill icons and quick slots appear only when the HUD has fully slid in.
        if (GameCanvas.hudSlide >= 25) {
            int iconY = GameCanvas.screenHeight - spiritFrame.height - GameCanvas.hudSlide + 25;
            if (Agent.mainSkill.ready) {
                Sprite icon;
                (icon = Sprite.frameSprites[92][0]).draw(graphics, 52, iconY + 3);
                if (!Agent.mainSkill.canUse()) {
                    // The darkened strip covers the icon height minus cooldown.
                    int cooldown = Agent.mainSkill.scaleByCooldown(icon.height);
                    GameScreen.fillTranslucentRect(graphics, 52, iconY + 3, icon.width, icon.height - cooldown, 200);
                }
            }
            Sprite.frameSprites[163][0].draw(graphics, 65, iconY + 2);
            if (Agent.secondarySkill.ready) {
                Sprite icon;
                (icon = Sprite.frameSprites[92][1]).draw(graphics, 78, iconY + 3);
                if (!Agent.secondarySkill.canUse()) {
                    int cooldown = Agent.secondarySkill.scaleByCooldown(icon.height);
                    GameScreen.fillTranslucentRect(graphics, 78, iconY + 3, icon.width, icon.height - cooldown, 200);
                }
            }
            Sprite.frameSprites[163][1].draw(graphics, 91, iconY + 2);
            Sprite leftSlot = Sprite.frameSprites[163][2];
            if (leftQuickItem >= 0) {
                int itemIndex;
                // An item that can no longer be found clears its quick slot, so the slot stays
                // empty until it is set again.
                if ((itemIndex = Agent.findItemIndex(leftQuickItem)) >= 0 && itemIndex < Agent.potionBag.size()) {
                    drawItemSlot(graphics, null, (StatefulActor) Agent.potionBag.elementAt(itemIndex), 143 - (leftSlot.width >> 1) - 1, iconY, false, true,
                            false);
                } else {
                    leftQuickItem = -1;
                }
            }
            leftSlot.draw(graphics, 156, iconY + 2);
            Sprite rightSlot = Sprite.frameSprites[163][3];
            if (rightQuickItem >= 0) {
                int itemIndex;
                if ((itemIndex = Agent.findItemIndex(rightQuickItem)) >= 0 && itemIndex < Agent.potionBag.size()) {
                    drawItemSlot(graphics, null, (StatefulActor) Agent.potionBag.elementAt(itemIndex), 169 - (rightSlot.width >> 1) - 1, iconY, false, true,
                            false);
                } else {
                    rightQuickItem = -1;
                }
            }
            rightSlot.draw(graphics, 182, iconY + 2);
        }
        Sprite.frameSprites[166][0].draw(graphics, 0, 0);
        // Bars clip to a 0 to 255 ratio. Example: 30 of 120 life gives ratio 63, and an 80 px bar
        // gives (80 * 63 + 127) >> 8 = 20 px. maxLife and maxMp must be non-zero.
        int lifeRatio = player.life * 255 / player.maxLife;
        Sprite lifeBar;
        int lifeWidth = (lifeBar = Sprite.frameSprites[167][0]).width;
        if (lifeRatio < 0) {
            lifeRatio = 0;
        }
        if (lifeRatio > 255) {
            lifeRatio = 255;
        }
        graphics.setClip(50, 0, lifeWidth * lifeRatio + 127 >> 8, viewHeight >> 1);
        lifeBar.draw(graphics, 50, 27);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        Sprite manaBar;
        int manaWidth = (manaBar = Sprite.frameSprites[168][0]).width;
        int manaRatio;
        if ((manaRatio = player.mp * 255 / player.maxMp) < 0) {
            manaRatio = 0;
        }
        if (manaRatio > 255) {
            manaRatio = 255;
        }
        graphics.setClip(50, 0, manaWidth * manaRatio + 127 >> 8, viewHeight >> 1);
        manaBar.draw(graphics, 50, 36);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        Sprite.drawText(graphics, Sprite.frameSprites[176], "" + Integer.toString(MovingObject.playerLevel), 60, 45, 9);
        arrowBlink++;
        // The counter runs 0 to 10, so the arrows show for 5 of every 11 frames.
        if (arrowBlink > 10) {
            arrowBlink = 0;
        }
        if (showLeftArrow && arrowBlink < 5) {
            exitArrowSprite.drawFull(graphics, 0, arrowY, 0);
        }
        if (showRightArrow && arrowBlink < 5) {
            exitArrowSprite.draw(graphics, viewWidth - exitArrowSprite.width, arrowY);
        }
        drawMessages(graphics);
        if (pendingMessage != null && !pendingMessage.equals("")) {
            GameScreen.drawOutlinedText(graphics, 13504785, 16708101, pendingMessage, viewWidth >> 1, viewHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            marqueeOffset++;
            // The centred message stays for 11 frames, then clears.
            if (marqueeOffset > 10) {
                pendingMessage = null;
                marqueeOffset = 0;
            }
        }
    }

    /**
     * Plays a scripted special attack while forcePause holds the game at status 0, one step per
     * paint. If player flag 17 is set, two halves slide in 20 px per frame, hold for 4 frames and
     * slide out. Otherwise a banner slides in, holds, collapses, starts overlay type 1 and then
     * shows three impact frames. Both paths end by setting status 1, clearing forcePause and
     * triggering the corner flash.
     */
    private void drawSpecialAttack(Graphics graphics) {
        // Pins frozenClock to nowTime on every frame the effect is painted.
        player.frozenClock = player.nowTime;
        if (player.isActiveFlag(17)) {
            player.frozen = true;
            specialZoom = 1;
            Sprite leftHalf;
            (leftHalf = Sprite.frameSprites[160][0]).draw(graphics, specialOffset - leftHalf.width, viewHeight - leftHalf.height >> 1);
            Sprite rightHalf;
            (rightHalf = Sprite.frameSprites[161][0]).draw(graphics, viewWidth - specialOffset, viewHeight - rightHalf.height >> 1);
            // The halves close until the offset reaches (viewWidth + 20) / 2, wait until
            // specialTicks passes 3, then open 20 px per frame.
            if (specialPhase == 0 && specialOffset < viewWidth + 20 >> 1) {
                specialOffset += 20;
                return;
            }
            if (specialOffset > 0) {
                specialPhase = 1;
                if (specialTicks > 3) {
                    specialOffset -= 20;
                    return;
                }
                specialTicks++;
                return;
            }
            overlayType = 0;
            specialZoom = 0;
            offscreenImage = null;
            specialTicks = 0;
            specialOffset = 0;
            forcePause = false;
            fadeStepCount = 0;
            fadeAlpha = 0;
            gameStatus = 1;
            specialPhase = 0;
            flashBorder = true;
            player.frozen = false;
            return;
        }
        if (specialPhase == 0) {
            Sprite banner = Sprite.frameSprites[156][0];
            // The banner slides in 40 px per frame and holds for specialHold frames. It is then
            // drawn at half height for 2 frames, quarter height for 2 frames, and as a 5 px white
            // line for 2 frames.
            if (specialOffset >= viewWidth) {
                specialTicks++;
                specialOffset = viewWidth;
            } else {
                specialOffset += 40;
            }
            if (specialTicks < specialHold) {
                banner.draw(graphics, -viewWidth + specialOffset, viewHeight - banner.height >> 1);
                return;
            }
            if (specialTicks < specialHold + 2) {
                Image image = scaleImage(banner.image, banner.width, banner.height >> 1);
                graphics.drawImage(image, 0, viewHeight - image.getHeight() >> 1, 0);
                return;
            }
            if (specialTicks < specialHold + 4) {
                Image image = scaleImage(banner.image, banner.width, banner.height >> 2);
                graphics.drawImage(image, 0, viewHeight - image.getHeight() >> 1, 0);
                return;
            }
            if (specialTicks < specialHold + 6) {
                graphics.setColor(-1);
                graphics.fillRect(0, viewHeight - 5 >> 1, viewWidth, 5);
                return;
            }
            specialTicks = 0;
            specialOffset = 0;
            overlayActive = true;
            overlayType = 1;
            specialPhase = 1;
            fadeStepCount = 0;
            fadeAlpha = 0;
            return;
        }
        specialTicks++;
        // Phase 1 keeps the player frozen for 10 frames, then shows frames 157, 158 and 159 for 2
        // frames each.
        if (specialTicks < 10) {
            player.frozen = true;
            return;
        }
        player.frozen = false;
        if (specialTicks < 12) {
            Sprite frame;
            (frame = Sprite.frameSprites[157][0]).draw(graphics, viewWidth - frame.width >> 1, viewHeight - frame.height >> 1);
        } else if (specialTicks < 14) {
            Sprite frame;
            (frame = Sprite.frameSprites[158][0]).draw(graphics, viewWidth - frame.width >> 1, viewHeight - frame.height >> 1);
        } else if (specialTicks < 16) {
            Sprite frame;
            (frame = Sprite.frameSprites[159][0]).draw(graphics, viewWidth - frame.width >> 1, viewHeight - frame.height >> 1);
        }
        if (specialTicks >= 16) {
            overlayType = 0;
            specialTicks = 0;
            forcePause = false;
            gameStatus = 1;
            specialPhase = 0;
            flashBorder = true;
            fadeStepCount = 0;
            fadeAlpha = 0;
        }
    }

    private void paintList(Graphics graphics, ActionNode list) {
        for (ActionNode node = list.next; node != null; node = node.next) {
            // The special agent is skipped here because paint draws it separately on top.
            if (Agent.specialAgent != node.payload) {
                ((MovingObject) node.payload).draw(graphics, cameraX, -cameraY);
            }
        }
    }

    /**
     * Reads the level stream in this order: spawner count and spawners, bonus table (short amount,
     * byte type, byte ammo), enemy types, groups, story strings, then a flag byte followed by the
     * optional faction relations. It closes the stream, then builds the platforms, the ground row
     * of each column and the ground segments from the tile map.
     */
    private void loadLevel(DataInputStream stream) throws IOException {
        levelMap = new TileMap(GameScreen.mapName);
        solidTiles = TileMap.blockFlags;
        tileTypes = TileMap.tileSlopes;
        tileFlags = TileMap.solidFlags;
        mapCols = levelMap.mapCols;
        mapRows = levelMap.mapRows;
        mapWidth = levelMap.pixelWidth;
        mapPixelHeight = levelMap.pixelHeight;
        mapTiles = new short[mapCols][mapRows];
        for (int col = 0; col < mapCols; col++) {
            for (int row = 0; row < mapRows; row++) {
                mapTiles[col][row] = levelMap.getTile(col, row);
            }
        }
        byte spawnerCount = stream.readByte();
        spawners = new ActionNode[spawnerCount];
        for (int i = 0; i < spawnerCount; i++) {
            spawners[i] = new ActionNode(stream, (byte) 0);
        }
        byte bonusCount;
        if ((bonusCount = stream.readByte()) > 0) {
            bonusAmounts = new short[bonusCount];
            bonusAmmo = new byte[bonusCount];
            bonusTypes = new byte[bonusCount];
            for (int i = 0; i < bonusCount; i++) {
                bonusAmounts[i] = stream.readShort();
                bonusTypes[i] = stream.readByte();
                bonusAmmo[i] = stream.readByte();
                // A type t above 0 preloads the sprite in objectResources entry t - 1. Types 0 and
                // below load nothing.
                if (bonusTypes[i] - 1 >= 0) {
                    byte spriteSlot = (byte) (bonusTypes[i] - 1);
                    Sprite.loadResource(Sprite.objectResources[spriteSlot]);
                }
            }
        }
        byte enemyTypeCount;
        if ((enemyTypeCount = stream.readByte()) > 0) {
            enemyTypes = new ActionNode[enemyTypeCount];
            for (int i = 0; i < enemyTypeCount; i++) {
                enemyTypes[i] = new ActionNode(stream, (byte) 1);
            }
        }
        byte groupCount = stream.readByte();
        groupNodes = new ActionNode[groupCount];
        for (int i = 0; i < groupCount; i++) {
            groupNodes[i] = new ActionNode(stream, (byte) 2);
        }
        byte storyCount = stream.readByte();
        System.out.println("amountOfStory======" + storyCount);
        storyLines = new String[storyCount];
        for (int i = 0; i < storyCount; i++) {
            storyLines[i] = stream.readUTF();
            System.out.println(storyLines[i]);
        }
        // A zero flag byte means the level has no faction table, and factionRelations stays null.
        if (stream.readByte() != 0) {
            factionCount = stream.readByte();
            factionRelations = new byte[factionCount][factionCount][2];
            for (int i = 0; i < factionCount; i++) {
                for (int j = 0; j < factionCount; j++) {
                    if (i != j) {
                        byte[] relation = factionRelations[i][j];
                        byte value = stream.readByte();
                        relation[0] = value;
                        if (value != 0) {
                            factionRelations[i][j][1] = stream.readByte();
                        }
                    }
                }
            }
        }
        try {
            stream.close();
        } catch (Exception ex) {
        }
        ActionNode[] rowLists = new ActionNode[mapRows];
        for (int i = 0; i < mapRows; i++) {
            rowLists[i] = new ActionNode();
        }
        boolean[] columnOpen = new boolean[mapCols];
        for (int i = 0; i < mapCols; i++) {
            columnOpen[i] = true;
        }
        ActionNode allNodes = new ActionNode();
        // This is the fallback platform, spanning every column of row 0. It becomes index 0 after
        // the numbering below, and getPlatformAt returns it instead of null.
        emptyPlatform = new ActionNode(0, 0, mapCols);
        allNodes.add(emptyPlatform, null);
        MovingObject.rowOffsets = new byte[mapCols];
        // collect horizontal runs of solid tiles as platforms and the ground row per column
        for (int row = 0; row < mapRows - 1; row++) {
            for (int col = 0; col < mapCols; col++) {
                short tile;
                // Rows are scanned top to bottom, excluding the last row. A column stays open
                // through a solid stack and closes at the first solid tile whose lower neighbour
                // is empty or not solid. That row becomes the column's ground row in rowOffsets.
                if ((tile = mapTiles[col][row]) != -1 && solidTiles[tile]) {
                    // In a closed column, a solid tile starts a horizontal run that extends right
                    // while tiles stay solid. The run becomes a platform, and its columns are
                    // skipped.
                    if (!columnOpen[col]) {
                        int start = col;
                        col++;
                        short next;
                        for (; col < mapCols && (next = mapTiles[col][row]) != -1 && solidTiles[next]; col++) {}
                        ActionNode platform = new ActionNode(start, row, col - start);
                        allNodes.add(platform, null);
                        rowLists[row].add(platform, null);
                        col--;
                    } else {
                        short below = mapTiles[col][row + 1];
                        columnOpen[col] = below != -1 && solidTiles[below];
                        if (!columnOpen[col]) {
                            MovingObject.rowOffsets[col] = (byte) row;
                        }
                    }
                }
            }
        }
        System.out.println("allNodes_lut.hash------------->>" + allNodes.size);
        platformsByRow = new ActionNode[mapRows][];
        for (int i = 0; i < mapRows; i++) {
            platformsByRow[i] = rowLists[i].toArray();
            rowLists[i].clear();
            rowLists[i] = null;
        }
        platforms = allNodes.toArray();
        int platformCount = platforms.length;
        allNodes.clear();
        // Each platform's size field holds its index, and emptyPlatform is index 0.
        for (int i = 0; i < platformCount; i++) {
            platforms[i].size = i;
        }
        segmentStart = new short[mapCols];
        segmentEnd = new short[mapCols];
        int start = 0;
        byte previousRow = MovingObject.rowOffsets[0];
        for (int col = 1; col < mapCols; col++) {
            byte row;
            // A jump of more than one row from the previous column starts a new segment. Example:
            // ground rows 5, 5, 6, 9, 9 give starts 0, 0, 0, 3, 3.
            if ((row = MovingObject.rowOffsets[col]) < previousRow - 1 || row > previousRow + 1) {
                start = col;
            }
            previousRow = row;
            segmentStart[col] = (short) start;
        }
        int end = mapCols - 1;
        byte nextRow = MovingObject.rowOffsets[end];
        segmentEnd[end] = (short) end;
        for (int col = mapCols - 2; col >= 0; col--) {
            byte row;
            // The same rule from the right, stored as one past the end. The example rows 5, 5, 6,
            // 9, 9 give ends 3, 3, 3, 5, 5.
            if ((row = MovingObject.rowOffsets[col]) < nextRow - 1 || row > nextRow + 1) {
                end = col;
            }
            nextRow = row;
            segmentEnd[col] = (short) (end + 1);
        }
    }

    /**
     * Finds the platform covering the tile at x, y. It reads the start column from posX and the
     * length from delay, and stops early once a platform starts right of the column. Out-of-range
     * positions and gaps return emptyPlatform, so the result is non-null.
     */
    public final ActionNode getPlatformAt(int x, int y) {
        int col = x / MovingObject.tileWidth;
        int row;
        if ((row = y / MovingObject.tileHeight) >= 0 && row < mapRows && col >= 0 && col < mapCols) {
            ActionNode[] rowPlatforms;
            if ((rowPlatforms = platformsByRow[row]) != null) {
                for (ActionNode platform : rowPlatforms) {
                    if (platform.posX > col) {
                        return emptyPlatform;
                    }
                    if (col < platform.posX + platform.delay) {
                        return platform;
                    }
                }
            }
            return emptyPlatform;
        }
        return emptyPlatform;
    }

    public final void registerKill(MovingObject killed) {
        // Counts deaths per side. A player death also adds 500 to the pending score.
        if (killed.teamSide == 0) {
            allyDeaths++;
            if (killed == player) {
                MovingObject.pendingScore += 500L;
                return;
            }
        } else {
            enemyDeaths++;
        }
    }

    /**
     * Lets the map recompute its camera, then copies the cull bounds and offsets that spawning and
     * painting read.
     */
    private void updateCamera() {
        levelMap.updateCamera();
        viewLeft = levelMap.cullMinX;
        viewRight = levelMap.cullMaxX;
        cameraX = levelMap.offsetX;
        cameraY = levelMap.offsetY;
    }

    public final void followTarget(ActionNode anchor, MovingObject target, byte mode, boolean smoothMove, byte speed) {
        // The anchor argument is not forwarded. The map receives null in its place.
        levelMap.place(null, target, mode, smoothMove, speed);
    }

    public final void setMapBounds(int minX, int maxX) {
        levelMap.setMapBounds(minX, maxX);
    }

    public final void setMapMaxY(int maxY) {
        levelMap.setMapMaxY(maxY);
    }

    public final void resetCamera() {
        levelMap.resetCamera();
    }

    // simple spring simulation for the two chains hanging from the chain owner
    public final void updateChain(int side) {
        // After release, every 70 ms of the owner's time one link from point 0 onward bursts into
        // an effect on both chains. At step 9 both chain-end agents are released.
        if (chainReleased) {
            if (side == 0 && chainOwner.nowTime - lastChainStep > 70L) {
                lastChainStep = chainOwner.nowTime;
                chainStep++;
                if (chainStep < 9) {
                    MovingObject.spawnEffect(this, (byte) 0, chainPoints[0][chainStep << 1], chainPoints[0][(chainStep << 1) + 1], 0, 0, 0, 0, 255, true);
                    MovingObject.spawnEffect(this, (byte) 0, chainPoints[1][chainStep << 1], chainPoints[1][(chainStep << 1) + 1], 0, 0, 0, 0, 255, true);
                    return;
                }
                if (chainStep == 9) {
                    chainEndB.release();
                    chainEndA.release();
                }
            }
            return;
        }
        // The roots hang from the owner at fixed offsets: 34 px and 11 px right of posX, and 6 px
        // and 1 px above its bottom (values shifted by 10).
        chainPoints[0][0] = chainOwner.posX + 34816;
        chainPoints[0][1] = chainOwner.posY + chainOwner.height - 6144;
        chainPoints[1][0] = chainOwner.posX + 11264;
        chainPoints[1][1] = chainOwner.posY + chainOwner.height - 1024;
        // When anchored, the last point follows the end agents. Otherwise the end agents are moved
        // onto the last point.
        if (chainAnchored) {
            chainPoints[1][18] = chainEndB.posX + chainEndB.halfWid;
            chainPoints[1][19] = chainEndB.posY + (chainEndB.height >> 1);
            chainPoints[0][18] = chainEndA.posX + chainEndA.halfWid;
            chainPoints[0][19] = chainEndA.posY + (chainEndA.height >> 1);
        } else {
            chainEndB.posX = chainPoints[1][18] - chainEndB.halfWid;
            chainEndB.posY = chainPoints[1][19] - (chainEndB.height >> 1);
            chainEndA.posX = chainPoints[0][18] - chainEndA.halfWid;
            chainEndA.posY = chainPoints[0][19] - (chainEndA.height >> 1);
        }
        int[] points = chainPoints[side];
        int[] velocity = chainVelocities[side];
        int index = 2;
        // Only the inner points 1 to 8 move. Each is pulled toward both neighbours by the
        // approxDistance scale, gets 51 times that pull added to its velocity, loses about 6% to
        // damping (962/1024), and is capped at ±1200 per step.
        for (int segment = 1; segment < 9; segment++) {
            int dxPrev = points[segment - 1 << 1] - points[index];
            int dyPrev = points[(segment - 1 << 1) + 1] - points[index + 1];
            int dxNext = points[segment + 1 << 1] - points[segment << 1];
            int dyNext = points[(segment + 1 << 1) + 1] - points[index + 1];
            int scalePrev = MovingObject.approxDistance(dxPrev, dyPrev);
            int scaleNext = MovingObject.approxDistance(dxNext, dyNext);
            int nxPrev = dxPrev * scalePrev >> 18;
            int nyPrev = dyPrev * scalePrev >> 18;
            int nxNext = dxNext * scaleNext >> 18;
            int nyNext = dyNext * scaleNext >> 18;
            velocity[index] += 51 * (nxPrev + nxNext);
            velocity[index + 1] += 51 * (nyPrev + nyNext);
            velocity[index] = velocity[index] * 962 >> 10;
            velocity[index + 1] = velocity[index + 1] * 962 >> 10;
            if (velocity[index] > 1200) {
                velocity[index] = 1200;
            }
            if (velocity[index] < -1200) {
                velocity[index] = -1200;
            }
            if (velocity[index + 1] > 1200) {
                velocity[index + 1] = 1200;
            }
            if (velocity[index + 1] < -1200) {
                velocity[index + 1] = -1200;
            }
            points[index] += velocity[index];
            points[index + 1] += velocity[index + 1];
            index += 2;
        }
    }

    public final void initChain() {
        // Each side gets 2000 plus randomIndex(15000) as its delay.
        leftChainDelay = MovingObject.randomIndex(15000) + 2000;
        rightChainDelay = MovingObject.randomIndex(15000) + 2000;
        chainPoints = new int[2][20];
        chainVelocities = new int[2][20];
        int x = chainOwner.posX + 34816;
        int y = chainOwner.posY + chainOwner.height - 6144;
        // Points start in a horizontal line going left from each root. Example: a 240 px screen
        // gives a spacing of (240 << 8) / 10 = 6144, that is 6 px.
        int spacing = (screenWidth << 8) / 10;
        for (int i = 0; i < 10; i++) {
            chainPoints[0][i << 1] = x;
            chainPoints[0][(i << 1) + 1] = y;
            x -= spacing;
        }
        int x2 = chainOwner.posX + 11264;
        int y2 = chainOwner.posY + chainOwner.height - 1024;
        for (int i = 0; i < 10; i++) {
            chainPoints[1][i << 1] = x2;
            chainPoints[1][(i << 1) + 1] = y2;
            x2 -= spacing;
        }
        // The chain ends are team-1 agents on chainList, placed at point 9 of each chain.
        chainEndA = new Agent(null, null, (byte) 46, (byte) 0, chainPoints[0][18], chainPoints[0][19], chainList);
        chainEndB = new Agent(null, null, (byte) 46, (byte) 0, chainPoints[1][18], chainPoints[1][19], chainList);
        chainEndA.teamSide = 1;
        chainEndB.teamSide = 1;
    }

    public final void drawChain(Graphics graphics, int side, int offsetX, int offsetY) {
        int first = 0;
        if (chainReleased) {
            // Links that have already burst are not drawn.
            first = chainStep + 1;
        }
        Sprite link = Sprite.frameSprites[8][0];
        int baseX = offsetX - (chainOwner.posX >> 10);
        int baseY = offsetY + (chainOwner.posY >> 10);
        for (int i = first; i < 10; i++) {
            // Link positions are drawn relative to the owner's position, and the 4 px shift
            // centres the link sprite on its point.
            link.draw(graphics, baseX + (chainPoints[side][i << 1] >> 10) - 4, baseY - (chainPoints[side][(i << 1) + 1] >> 10) - 4);
        }
    }

    public final void anchorChain() {
        chainAnchored = true;
    }

    /**
     * Covers the screen with a black row image of the current alpha, drawn once per pixel row.
     * Mode 1 starts at 255 and drops 5 per call. Mode 2 starts at 0 and rises 5 per call. The
     * first call of a fade sets the start value because fadeProgress is 0.
     */
    private static boolean drawTimedFade(Graphics graphics, int mode, int x, int y, int width, int height, int step, int duration, int increment) {
        int[] row = new int[width];
        if (fadeProgress == 0) {
            if (mode == 1) {
                fadeAlpha = 255;
            } else if (mode == 2) {
                fadeAlpha = 0;
            }
        }
        int color = fadeAlpha << 24;
        for (int i = 0; i < row.length; i++) {
            row[i] = color;
        }
        Image line = Image.createRGBImage(row, width, 1, true);
        for (int i = 0; i < height; i++) {
            graphics.drawImage(line, 0, i, Graphics.TOP | Graphics.LEFT);
        }
        if ((fadeProgress += 100) >= 5000) {
            fadeProgress = 0;
            return true;
        }
        if (mode == 1) {
            fadeAlpha -= 5;
        } else if (mode == 2) {
            fadeAlpha += 5;
        }
        return false;
    }

    /**
     * Covers the screen like drawTimedFade, but keeps its state across calls in fadeMode and
     * fadeAlpha. Modes 0 and 3 start at 255 and the others at 0 whenever the mode changes. Mode 0
     * fades out in the previous fade's colour and returns true once its alpha drops below 0. Mode
     * 1 fades in black and mode 2 white, both staying clamped at 255. No other call returns true.
     */
    private static boolean drawFadeOverlay(Graphics graphics, int mode, int x, int y, int width, int height, int speed) {
        int[] row = new int[width];
        if (mode != fadeMode) {
            if (mode == 0) {
                fadeAlpha = 255;
            } else if (mode == 3) {
                fadeAlpha = 255;
            } else {
                fadeAlpha = 0;
            }
        }
        fadeMode = mode;
        if (fadeAlpha < 0) {
            fadeAlpha = 0;
            if (mode == 0) {
                return true;
            }
        }
        if (fadeAlpha > 255) {
            fadeAlpha = 255;
        }
        int rgb = 0;
        if (mode == 0) {
            // Mode 0 reuses the last colour, so a type-0 overlay after a black fade fades out from
            // black.
            rgb = fadeColor;
        } else if (mode == 2 || mode == 3) {
            rgb = 16777215;
        }
        fadeColor = rgb;
        int color = fadeAlpha << 24 | rgb;
        for (int i = 0; i < row.length; i++) {
            row[i] = color;
        }
        Image line = Image.createRGBImage(row, width, 1, true);
        for (int i = 0; i < height; i++) {
            graphics.drawImage(line, 0, i, Graphics.TOP | Graphics.LEFT);
        }
        if (mode == 0) {
            fadeAlpha -= speed;
        } else if (mode == 3) {
            // flicker: fully opaque every speed-th frame
            if (++fadeStepCount == speed) {
                fadeAlpha = 255;
                fadeStepCount = 0;
            } else {
                fadeAlpha = 0;
            }
        } else {
            fadeAlpha += speed;
        }
        return false;
    }

    /**
     * Sets up a new game: empty inventory, units 0 and 23 equipped, 10 each of potions 24 and 28,
     * zero spirit power, bossKills 100, fresh main and secondary skills, and no drama reached.
     */
    public static void initGameState() {
        Agent.resetInventory();
        Agent.setEquipped((UnitStats) ActorData.createUnit((byte) 0));
        Agent.setEquipped((UnitStats) ActorData.createUnit((byte) 23));
        Agent.addPotion((byte) 24, (byte) 10);
        Agent.addPotion((byte) 28, (byte) 10);
        MovingObject.spiritPower = 0;
        MovingObject.bossKills = 100;
        Agent.mainSkill = new Skill(0);
        Agent.secondarySkill = new Skill(1);
        System.out.println("TODO:InGame>>initPlayerData>>\u5c5e\u6027\u521d\u59cb\u5316\u6807\u8bc611111111111111111111111");
        lastDramaId = -1;
    }

    /**
     * Resets the player's progress, items, equipment slots and option flags to their defaults. It
     * also sets isBack and both quick slots back to their empty values.
     */
    public static void clearPlayerData() {
        System.out.println("TODO:InGame>>clearPlayerDate>>\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u6e05\u7a7a");
        MovingObject.totalExp = 0L;
        MovingObject.playerLevel = 1;
        Agent.presetLife = -1;
        Agent.presetMana = -1;
        Agent.equipment.removeAllElements();
        Agent.potionBag.removeAllElements();
        Agent.equippedItems = new UnitStats[Agent.slotCount];
        MovingObject.maxLevel = 8;
        MovingObject.bossKills = 0;
        MovingObject.spiritPower = 0;
        MovingObject.bonusTriggered = 0;
        muteMusic = false;
        muteEffects = false;
        vibeOn = false;
        progressFlag = false;
        hasSaveFile = false;
        extraProgressFlag = false;
        hintsOn = false;
        cheats = false;
        godMode = false;
        isBack = false;
        rightQuickItem = -1;
        leftQuickItem = -1;
    }
}
