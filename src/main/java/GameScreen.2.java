import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Menu and info screens: row lists, paged text, particle and fade effects,
// and saving of the record store.
public class GameScreen implements Runnable {

    private String[] menuItems;
    private static int frameCounter;
    private int maxSlots = 6;
    private static int counter;
    public static boolean paused;
    private static int alpha = 75;
    private static boolean confirmPending;
    private static boolean firstRowPending;
    private static int cellPadding;
    private static boolean firstRun = true;
    private static boolean[] slotFlags = new boolean[3];
    private static byte[] itemLevels = new byte[3];
    public static final Font bigFont = Font.getFont(0, 1, 16);
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static final Font plainFont = Font.getFont(64, 0, 8);
    public static byte cellSize;
    public static byte cellWidth;
    private String[] infoLines = new String[5];
    private Sprite[] sprites;
    public boolean needsRepaint;
    private static long[] longValues;
    public static GameCanvas displayHost;
    private static byte colorIndex;
    public static byte bottomY;
    private static byte currentRow;
    private static boolean clearBackground;
    private static boolean dialogOpen;
    private static byte[] savedPos;
    private static int[] levelTable;
    private static int curX;
    private static byte difficulty;
    private boolean busy;
    public int screenWidth;
    public int baseY;
    public byte state = -1;
    private Sprite[] enemies;
    private Sprite background;
    private short[] particleX;
    private byte[] frameA;
    private byte[] frameB;
    private byte[] frameC;
    public int centerY;
    public boolean attacking;
    private int density = 5;
    private int dirFactor = 1;
    public byte margin = 20;
    public boolean cyclic;
    private byte[] rowTypes;
    private String[] itemLabels;
    private String[][] dialogLines;
    private Sprite[] itemImages;
    private int[] cellColors;
    public static byte currentMode;
    private byte itemIndex;
    private int contentTop;
    private int listBottom;
    private int count;
    private int columnCount;
    private int firstVisibleRow;
    private int cursorRowY;
    private boolean dialogOpen2;
    private int columnsPerPage;
    private int pageCount;
    private int pageIndex;
    private String pageTitle;
    private boolean messageShown;
    private int contentX;
    private int contentY;
    private boolean resultFlag;
    private long startTime;
    private int blinkCount;
    private long blinkTime;
    private boolean autoRepeat = true;
    private int battleRound;
    private byte fadeStep2 = 1;
    private boolean fadeUp = true;
    private long fadeTime;
	private int bonusPoints=0;
	private static int lastLevel;
    private static boolean drawLock;
    public static boolean confirmPressed;
    private static boolean confirmAccepted;
    private boolean canMove;
    private boolean canAttack;
    private boolean canUse;
    private boolean canSave;
    private boolean canLoad;
    private byte optionIndex = 0;
    static byte fadeStep;
    private int focusIndex = 0;
    int bounceW = 0;
    int bounceH;
    boolean actionDone = false;
    private boolean firstLoad = false;
    private Agent agent;
    private int detailPage = 0;
    private int detailMode = 0;
    static byte choiceResult;
    private static byte calcStart;
    private static byte calcEnd;

    private static byte[] serializeLongs(boolean bl) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        long[] lArray = longValues;
        // Always writes exactly ten longs of 8 bytes each, 80 bytes in all, so longValues must
        // hold at least ten entries.
        for (int i = 0; i < 10; i++) {
            dataOutputStream.writeLong(lArray[i]);
        }
        return byteArrayOutputStream.toByteArray();
    }

    private static void saveRecords() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("s24_all", true);
            // The store keeps exactly two records: the player record first, so a fresh store gives
            // it ID 1, then the ten longs as ID 2. The order of the two adds must match the
            // setRecord IDs below.
            if (recordStore.getNumRecords() != 2) {
                byte[] byArray = encodePlayerRecord();
                recordStore.addRecord(byArray, 0, byArray.length);
                byArray = serializeLongs(false);
                recordStore.addRecord(byArray, 0, byArray.length);
            } else {
                byte[] byArray = encodePlayerRecord();
                recordStore.setRecord(1, byArray, 0, byArray.length);
                byArray = serializeLongs(false);
                recordStore.setRecord(2, byArray, 0, byArray.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception exception2) {}
        }
    }

    public GameScreen(byte by) {
        this.screenWidth = GameCanvas.screenWidth;
        this.baseY = GameCanvas.screenHeight;
        // difficulty is set to 12 only while firstRun is set.
        if (firstRun) {
            difficulty = (byte)12;
        }
        this.state = by;
        switch (by) {
            // Loading states reset progress and load images before the loader thread starts.
            case -2:
            case -1: {
                GameCanvas.loadingProgress = 0;
                this.attacking = true;
                GameCanvas.loadImages();
                new Thread(this).start();
                return;
            }
            case 0: {
                this.attacking = true;
                return;
            }
            case 1: {
                GameCanvas.loadImages();
                // Garbage is collected twice around a short pause, so memory freed while loading
                // images is reclaimed before the thread starts.
                Runtime.getRuntime().gc();
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (Exception exception) {}
                Runtime.getRuntime().gc();
                System.gc();
                new Thread(this).start();
                return;
            }
            case 2: {
                if (!slotFlags[0] && !slotFlags[1] && !slotFlags[2]) {
                    fadeStep = 0;
                } else {
                    fadeStep = 1;
                }
                // Shift binds looser than minus, so this is (cellSize - text height) / 2, the
                // offset that centres small text in a cell: cellSize 24 with a 12-pixel font gives
                // 6.
                this.centerY = cellSize - smallFont.getHeight() >> 1;
                this.background = Sprite.frameSprites[172][0];
                this.enemies= Sprite.frameSprites[27];
                cellPadding = -this.enemies[0].width;
                allocateParticles(3);
                // Starts progress 10 short of the target.
                GameCanvas.loadingProgress = GameCanvas.loadingTarget - 10;
                break;
            }
            default:
                break;
        }
    }

    /**
     * particleX holds x and y pairs, so it needs twice the particle count. frameA is life, frameB
     * is life lost per frame, and frameC is horizontal speed.
     */
    public final void allocateParticles(int n) {
        this.particleX = new short[n << 1];
        this.frameA = new byte[n];
        this.frameB = new byte[n];
        this.frameC = new byte[n];
    }

    public void updateFrame() {
        System.currentTimeMillis();
        if (this.state == 1) {
            return;
        }
        if (this.state == -1 || this.state == -2) {
            return;
        }
        if (this.state == 2) {
            this.handleInput();
            int n = 0;
            GameScreen gameScreen = this;
            try {
                for (int i = 0; i < gameScreen.frameA.length; ++i) {
                    if (gameScreen.frameA[i] == 0) {
                        // Keeps the randomIndex bound above zero.
                        if (gameScreen.density == 0) {
                            gameScreen.density = 1;
                            gameScreen.dirFactor = 0;
                        }
                        // A dead particle (life 0) respawns at full life; 127 is the largest value
                        // a byte holds.
                        gameScreen.frameA[i] = 127;
                        gameScreen.particleX[i << 1] = (short)MovingObject.randomIndex(gameScreen.screenWidth);
                        gameScreen.particleX[(i << 1) + 1] = (short)MovingObject.randomIndex(gameScreen.baseY);
                        // Life lost per frame: at 5, life 127 falls below zero on the 26th frame.
                        gameScreen.frameB[i] = (byte)(MovingObject.randomIndex(5) + 5);
                        // With n fixed at 0, every respawned particle gets a horizontal speed of
                        // 0.
                        gameScreen.frameC[i] = n != 0 ? (byte)(gameScreen.dirFactor * (MovingObject.randomIndex(gameScreen.density) + gameScreen.density)) : (byte)0;
                        continue;
                    }
                    gameScreen.particleX[i << 1] = (short)(gameScreen.particleX[i << 1] - gameScreen.frameC[i]);
                    gameScreen.frameA[i] = (byte)(gameScreen.frameA[i] - gameScreen.frameB[i]);
                    // A negative life is clamped to 0, which marks the particle for respawn on the
                    // next frame.
                    if (gameScreen.frameA[i] >= 0) continue;
                    gameScreen.frameA[i] = 0;
                }
            } catch (Exception exception) {}
            // Once loading is complete, the loading text lines are released.
            if (GameCanvas.loadingProgress == GameCanvas.loadingTarget) {
                this.busy = true;
                if (GameCanvas.loadingLines != null) {
                    GameCanvas.loadingLines = null;
                }
            }
        }
        if (this.state == 3) {
            // This key stops the game, asks the platform to open the channel request and ends the
            // MIDlet.
            if ((GameCanvas.keyState & 0x40) != 0) {
                try {
                    Main.stop();
                    ((MIDlet)Main.instance).platformRequest(ShopItem.channelUrl);
                    ((MIDlet)Main.instance).notifyDestroyed();
                } catch (Exception exception2) {
                    exception2.printStackTrace();
                }
            }
            if ((GameCanvas.keyState & 0x80) != 0) {
                // The back key returns to state 2 only when fadeStep is 7; otherwise it stops the
                // game.
                if (fadeStep == 7) {
                    this.state = 2;
                } else {
                    Main.stop();
                }
            }
        }
        if (this.state == -3) {
            this.needsRepaint = false;
            // A simulated clock that advances 40 ms per call, independent of real time.
            this.startTime += 40L;
            if (this.fadeUp && this.startTime - this.fadeTime > 50L) {
                this.fadeTime = this.startTime;
                this.battleRound += this.fadeStep2;
                if (this.battleRound <= 0) {
                    this.fadeUp = false;
                    this.battleRound = -1;
                } else if (this.battleRound >= ((Sprite) null).height >> 1) {
                    this.battleRound = ((Sprite) null).height >> 1;
                    this.fadeUp = false;
                    this.fadeStep2 = -1;
                }
            }
            // While auto-repeat is off, one blink is spent every 70 ms of the simulated clock;
            // when none remain, auto-repeat and fading resume.
            if (this.startTime - this.blinkTime > 70L && !this.autoRepeat) {
                this.blinkTime = this.startTime;
                --this.blinkCount;
                if (this.blinkCount <= 0) {
                    this.autoRepeat = true;
                    this.fadeUp = true;
                }
            }
        }
    }

    public final void switchMode(byte by, boolean bl) {
        // Cleared so the key that opened this mode does not act inside it.
        GameCanvas.keyState = 0;
        if (!this.cyclic && by > 0) {
            Sprite.loadFrames(103);
        }
        this.focusIndex = 0;
        this.bounceW = 0;
        this.bounceH = 0;
        confirmPressed = false;
        this.actionDone = false;
        this.contentX = this.screenWidth - 40;
        // Text rows that fit on one page after the margins and two cell rows: baseY 320, margin
        // 20, cellSize 24 and cellWidth 16 give (320 - 40 - 56) / 16 = 14. showPaged divides by
        // this, so it must be nonzero.
        this.columnsPerPage = (this.baseY - 2 * this.margin - 2 * (cellSize + 4)) / cellWidth;
        if (InGame.currentGame == this) {
            this.columnsPerPage = this.columnsPerPage;
        }
        this.dialogOpen2 = false;
        this.messageShown = false;
        // Stores the outgoing mode's position, two bytes per mode in savedPos plus the cursor y in
        // levelTable, unless this call restores a position or no mode is active.
        if (!bl && currentMode != -1) {
            savedPos[currentMode << 1] = (byte)this.columnCount;
            savedPos[(currentMode << 1) + 1] = (byte)this.firstVisibleRow;
            levelTable[currentMode] = this.cursorRowY;
        }
        setFlags(false, true);
        // Every mode rebuilds its rows; at most 20 fit, and itemIndex starts at -1 so the first
        // row added lands at 0.
        this.rowTypes= new byte[20];
        this.itemLabels= new String[20];
        this.itemImages= new Sprite[20];
        this.cellColors = new int[20];
        this.dialogLines= new String[20][];
        this.itemIndex= -1;
        curX = 0;
        switch (by) {
            case 0: {
                this.resetHold();
                if (this.background != null) {
                    this.addSeparator(true);
                }
                if (this.cyclic) {
                    setFlags(false, true);
                    break;
                }
                setFlags(false, false);
                break;
            }
            case 1: {
                setFlags(false, true);
                break;
            }
            case 2: {
                ActionNode node = ((ActionNode) null).next;
                this.addSeparator(true);
                while (node != null) {
                    this.addButton((String)node.payload);
                    node = node.next;
                }
                setFlags(false, true);
                break;
            }
            case 3: {
                this.infoLines[0] = Integer.toString(MovingObject.playerLevel);
                this.infoLines[1] = Integer.toString(((MovingObject)InGame.currentGame.player).criticalRate) + "%";
                this.infoLines[2] = Integer.toString(MovingObject.spiritPower);
                this.infoLines[3] = Integer.toString(((MovingObject)InGame.currentGame.player).attackPowerHigh) + "~" + Integer.toString(((MovingObject)InGame.currentGame.player).attackPowerLow);
                this.infoLines[4] = Integer.toString(((MovingObject)InGame.currentGame.player).defense);
                paused = true;
                break;
            }
            case 4: {
                // One slot per four potions, never fewer than 2: five potions give 1, raised to 2.
                this.maxSlots = Agent.potionBag.size() / 4;
                calcStart = (byte)0x05;
                if (this.maxSlots >= 2) break;
                this.maxSlots = 2;
                break;
            }
            case 5: {
                this.detailPage = 0;
                this.detailMode = 0;
                break;
            }
            case 6: {
                curX = 6;
                this.contentTop = 5;
                this.firstVisibleRow = 0;
                this.columnCount = 0;
                break;
            }
            case 7: {
                calcEnd = 5;
                calcStart = 4;
                break;
            }
            case 8: {
                paused = true;
                this.optionIndex = 0;
                calcEnd = 5;
                calcStart = 5;
                choiceResult = -1;
                break;
            }
            case 9: {
                // Entries come in threes: label, numeric id, then label and description joined by
                // '|'.
                this.menuItems = new String[]{"\u53cc\u500d\u7ecf\u9a8c", "32",
                        "\u53cc\u500d\u7ecf\u9a8c|" + GameCanvas.billing.items[0].description,
                        "\u63d0\u5347\u7b49\u7ea7", "33",
                        "\u63d0\u5347\u7b49\u7ea7|" + GameCanvas.billing.items[1].description,
                        "\u8d2d\u4e70\u9b42\u529b", "1",
                        "\u8d2d\u4e70\u9b42\u529b|" + GameCanvas.billing.items[2].description, "",
                        "-1",
                        "\u795e\u79d8\u5546\u5e97|\u795e\u79d8\u9053\u5177\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002"};
                curX = 3;
                this.contentTop = 3;
                this.firstVisibleRow = 0;
                this.columnCount = 0;
                paused = false;
                this.actionDone = false;
                drawLock = false;
                confirmAccepted = false;
                setFlags(true, true);
                System.out.println(drawLock + "///////////init is_sale");
                break;
            }
            case 10: 
            case 33: {
                curX = 3;
                setFlags(true, true);
                break;
            }
            case 11: {
                Sprite.loadScreenText();
                this.showTextId(Sprite.screenText, 63, false);
                break;
            }
            case 12: {
                this.showTextId(ShopItem.sendStatus, 66, false);
                break;
            }
            case 15: {
                if (this.cyclic) {
                    this.addLabel("");
                    this.addLabel("");
                    this.addLabel("");
                    this.addLabel(ActionNode.getText(62));
                } else {
                    this.showPaged("你确定要访问游戏频道并退出游戏吗？", "游戏频道链接", true);
                }
                setFlags(true, true);
                break;
            }
            case 16: {
                setFlags(false, false);
                // Stats are listed only while bottomY is below 45; otherwise three blank rows are
                // shown.
                if (bottomY < 45) {
                    this.addLabel("");
                    this.addLabel(ActionNode.getText(42));
                    this.addSeparator(false);
                    this.addLabel(ActionNode.getText(38) + ' ' + Agent.statTotal);
                    this.addLabel(ActionNode.getText(43) + ' ' + InGame.currentGame.player.maxSpeedY);
                    this.addLabel(ActionNode.getText(44) + ' ' + (MovingObject.spiritPower - MovingObject.bottomY));
                    this.addLabel(ActionNode.getText(39) + ' ' + InGame.spawnObject(InGame.statIndex));
                    this.addLabel(ActionNode.getText(40) + ' ' + MovingObject.pendingScore);
                    this.addLabel(ActionNode.getText(41) + ' ' + (MovingObject.totalScore + MovingObject.pendingScore));
                    break;
                }
                this.addLabel("");
                this.addLabel("");
                this.addLabel("");
                break;
            }
            case 17: {
                setFlags(false, true);
                break;
            }
            case 18: {
                firstRowPending = true;
                this.resultFlag= true;
                confirmPending = true;
                this.contentY = this.baseY;
                if (confirmPending) {
                    setFlags(false, true);
                } else {
                    setFlags(true, false);
                }
                confirmPending = false;
                break;
            }
            case 19: {
                this.showPaged(null, null, false);
                break;
            }
            case 20: {
                setFlags(true, false);
                IntroScreen.soundCursor = 0;
                IntroScreen.soundEnabled = 0;
                BassPlayer.useMusicVolume = true;
                break;
            }
            case 21: {
                setFlags(true, true);
                break;
            }
            case 22: {
                // Map images are loaded on first use and kept for later visits.
                if (this.sprites == null) {
                    this.sprites = new Sprite[4];
                    for (int i = 0; i < this.sprites.length; ++i) {
                        this.sprites[i] = new Sprite("map" + i + ".png");
                    }
                }
                if (this.cyclic) {
                    lastLevel = bottomY + 1;
                } else {
                    lastLevel = 47;
                }
                this.firstLoad = false;
                break;
            }
            case 31: {
                setFlags(false, true);
                break;
            }
            case 32: {
                setFlags(true, true);
                break;
            }
            default:
                break;
        }
        this.columnCount = 0;
        currentMode = by;
        this.itemIndex++;
        this.listBottom = this.itemIndex;
        this.count = 0;
        // itemIndex now equals the number of rows. Only buttons and paged headers (types 1 and 2)
        // count as selectable. With columnCount 0, listBottom becomes the first selectable row; if
        // there is none, it stays at the row count.
        for (int i = 0; i < this.itemIndex; ++i) {
            if (this.rowTypes[i] == 0) {
                // image rows are not selectable
            } else if (this.rowTypes[i] == 3) {
                // text rows are not selectable
            } else if (this.rowTypes[i] != 4 && this.rowTypes[i] != 5) {
                ++this.count;
                if (this.columnCount + 1 == this.count) {
                    this.listBottom = i;
                }
            }
        }
        plainFont.getSize();
        this.firstVisibleRow = this.columnCount;
        this.updateAlphas(true);
        this.cursorRowY= this.margin;
        // Cursor y is margin plus the height of every row above listBottom. Image rows add image
        // height + 4 (nothing if the image is null), text rows cellWidth + 4, and all others
        // cellSize + 4. Example: margin 20, a separator and a text row with cellSize 24 and
        // cellWidth 16 give 20 + 28 + 20 = 68.
        for (int i = 0; i < this.listBottom; ++i) {
            if (this.rowTypes[i] == 0) {
                if (this.itemImages[i] == null) continue;
                this.cursorRowY= this.cursorRowY+ this.itemImages[i].height + 4;
                continue;
            }
            if (this.rowTypes[i] == 3) {
                this.cursorRowY= this.cursorRowY+ (cellWidth + 4);
                continue;
            }
            this.cursorRowY= this.cursorRowY+ (cellSize + 4);
        }
        // A restored position replaces the computed one, so it is applied last.
        if (bl) {
            this.columnCount = savedPos[by << 1];
            this.firstVisibleRow = savedPos[(by << 1) + 1];
            this.cursorRowY= levelTable[by];
        }
        for (int i = 0; i < this.cellColors.length; ++i) {
            this.cellColors[i] = 127;
        }
    }

    private static void setFlags(boolean bl, boolean bl2) {
        clearBackground = bl;
        dialogOpen = bl2;
    }

    private void showTextId(String string, int n, boolean bl) {
        this.showPaged(string, ActionNode.getText(n), false);
    }

    /**
     * Splits the text to the content width and shows it a page at a time. The header is a
     * selectable button (type 2) only when there is more than one page. Page count is rounded up:
     * 30 lines at 14 per page give 3 pages.
     */
    private void showPaged(String string, String string2, boolean bl) {
        this.messageShown = true;
        String[] stringArray = ActionNode.wrapText(string, this.contentX, smallFont);
        int pages = stringArray.length / this.columnsPerPage;
        if (pages * this.columnsPerPage < stringArray.length) {
            ++pages;
        }
        if (pages > 1) {
            currentRow = this.addButton("");
            this.rowTypes[currentRow] = 2;
        } else {
            currentRow = this.addLabel("");
        }
        setFlags(bl, !bl);
        this.addSeparator(false);
        this.pageIndex = 0;
        this.pageCount = stringArray.length / this.columnsPerPage;
        if (this.pageCount * this.columnsPerPage < stringArray.length) {
            ++this.pageCount;
        }
        this.itemIndex++;
        // A single text row holds every wrapped line; the page index picks which ones are drawn.
        this.rowTypes[this.itemIndex] = 3;
        this.dialogLines[this.itemIndex] = stringArray;
        this.pageTitle = string2;
        this.updateLabel();
    }

    private byte addLabel(String string) {
        this.itemIndex++;
        this.rowTypes[this.itemIndex] = 3;
        this.itemLabels[this.itemIndex] = string;
        return this.itemIndex;
    }

    /**
     * Buttons are also counted in curX.
     */
    private byte addButton(String string) {
        this.itemIndex++;
        this.rowTypes[this.itemIndex] = 1;
        this.itemLabels[this.itemIndex] = string;
        curX++;
        return this.itemIndex;
    }

    /**
     * Separators are type 5 or 4 and are never selectable.
     */
    private byte addSeparator(boolean bl) {
        this.itemIndex++;
        this.rowTypes[this.itemIndex] = bl ? (byte)5 : 4;
        return this.itemIndex;
    }

    /**
     * Indexes 0 to 4 map to the five ability flags; any other index gives false.
     */
    private boolean hasSkill(int n) {
        switch (n) {
            case 0: {
                if (!this.canMove) break;
                return true;
            }
            case 1: {
                if (!this.canAttack) break;
                return true;
            }
            case 2: {
                if (!this.canUse) break;
                return true;
            }
            case 3: {
                if (!this.canSave) break;
                return true;
            }
            case 4: {
                if (!this.canLoad) break;
                return true;
            }
        }
        return false;
    }

    /**
     * The element at n must be a StatefulActor, and n must lie within the bag.
     */
    private static boolean isSpecialItem(int n) {
        StatefulActor actor = (StatefulActor) Agent.potionBag.elementAt(n);
        if (actor.actionType == 7) {
            return true;
        }
        return false;
    }
}
