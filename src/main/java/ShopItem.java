/*
 * Runs the in-game purchase screens that are paid for by sending text messages. loadConfig reads a
 * text resource once and fills the shared static settings and a mode-specific number table. It
 * then builds one level-unlock item and three shop buttons on shopRoot, and each constructor
 * restores from a record store how many messages that item has already sent. After that, update
 * turns key presses into stage changes, sendNext sends the outstanding messages and grants the
 * reward, and paint draws the current stage. The sent count is saved after every successful
 * message, so a purchase that stops part way resumes later.
 */
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ShopItem {
    /**
     * Read by loadConfig, by the constructor and by loadTextResource in mode 24. loadConfig sets
     * it to null at its end, so every ShopItem must be built while loadConfig runs.
     */
    private static TextResource textResource;
    /**
     * Lower-cased and matched against a fixed list in mode 30 to pick a code. No shown code
     * assigns it.
     */
    private static String model = "N73";
    /**
     * Becomes true once sentCount reaches quantity. The constructor and saveRecord set it, and
     * resetState clears it.
     */
    boolean paid;
    public static int level = 0;
    /**
     * In dictate mode this turns true after the first message to firstNumber succeeds. It then
     * adds one to the sent figures shown, and the back key clears it.
     */
    private boolean sending;
    /**
     * 0 shows the scrollable message, 1 the purchase success, 2 the send failure and 3 a sending
     * notice. update handles stages 0 to 2; paint draws all four.
     */
    private int stage;
    String message;
    private String prompt;
    /**
     * Number of paid messages the purchase needs. Stored as a byte, like sentCount, so the two
     * compare directly.
     */
    private byte quantity;
    /**
     * 0 is the level unlock and 1 to 3 are the shop buttons. It picks the reward in sendNext, the
     * success text, and the save question in paint.
     */
    private byte kind;
    /**
     * Messages already sent. It is saved as the single byte of record 1 in the store named
     * storeName.
     */
    private byte sentCount;
    /**
     * Message lines drawn in stage 0. They are rewrapped after each state change so that %A and %R
     * show current counts.
     */
    private String[] wrappedLines;
    private String[] promptLines;
    /**
     * Vertical offset of the stage 0 text. It is zero or negative and moves by one plain-font line
     * per key press.
     */
    private int scrollY;
    private String storeName;
    private Image arrowImage;
    /**
     * Counts stage 0 paints; frame % 10 makes the scroll arrow blink.
     */
    private int frame;
    /**
     * Number of wrapped message lines at construction time. It is the bound used by scrolling and
     * by the arrow test.
     */
    private int lineCount;
    /**
     * When false, sendNext stops after each message that does not finish the purchase and returns
     * to stage 0. When true, it keeps sending until quantity is reached. The sent counter is drawn
     * only when this is false. Modes 1 and 2 force it to false.
     */
    private static boolean canRetry;
    /**
     * When true, one extra message goes to firstNumber before the paid ones, and totals count it
     * as +1. loadConfig sets it from option 3; in mode 10, initPayment overwrites it for each
     * item.
     */
    private static boolean dictateMode;
    public static boolean flagB;
    public static boolean updated;
    public static boolean flagE;
    public static boolean flagF;
    public static boolean enabled;
    public static String smallFont;
    private int viewWidth;
    private int viewHeight;
    private Font font;
    public static String sendStatus;
    public static String subtitleText;
    /**
     * Height of the dimmed overlay. It is captured from screenHeight when the class first loads,
     * so the screen size must be known by then.
     */
    private static int bgHeight = GameCanvas.screenHeight;
    private static int spareCounter = 0;
    /**
     * Holds 22 entries for mode 10, two for modes 24 and 0, and one code for mode 30. Stage 3 of
     * paint also stores its wrapped notice lines here.
     */
    private static String[] gameTable;
    private String successText;
    /**
     * Text that replaces %P.
     */
    private static String brand;
    public static String extraCode;
    public static boolean flagG;
    /**
     * Replaces %Y, and quantity * multiplier replaces %M. In mode 10, initPayment sets it to 1 or
     * 2.
     */
    private static int multiplier;
    /**
     * Billing scheme. This class handles values 0, 1, 2, 10, 15, 16, 24 and 30.
     */
    private static int mode;
    public static boolean flagH = false;
    // Free, test and full builds skip the unlock; this build is none of them, and nothing may set them.
    public static final boolean freeVersion = false;
    public static final boolean testVersion = false;
    public static final boolean fullVersion = false;
    /**
     * Game session used by the rewards and by saving. Only the kind 0 back path checks it for
     * null.
     */
    public static InGame shopItems;
    /**
     * Must be set before loadConfig, which stores the new items in its mainPanel and
     * buttons[0..2].
     */
    public static GameCanvas shopRoot;
    private static String[] cachedTexts = new String[4];
    private static String[] cachedNumbers = new String[4];
    /**
     * In mode 2 this is indexed by kind, so its four slots match kinds 0 to 3.
     */
    private static String[] numberTable = new String[4];

    /**
     * Destination port used for every item in mode 2.
     */
    private static String sendPort;
    /**
     * Start of the mode 30 dictate text, followed by the model code, "000" and kind + 1.
     */
    private static String sendPrefix;
    public static boolean emulator = false;
    private String dictate;
    /**
     * Destination of the single first message sent in dictate mode.
     */
    private String firstNumber;
    private String sendNumber;
    /**
     * Destination of each paid message in sendNext.
     */
    private String port;

    /**
     * Must run once, after shopRoot is set. The order matters: mode, the flags, multiplier and
     * gameTable have to be ready before any constructor reads them.
     */
    public static void loadConfig() {
        textResource = new TextResource("/qy");
        mode = textResource.getLevel();
        // Dictate mode is on only when option 3 is exactly "0".
        dictateMode = textResource.getOption(3).equals("0");
        canRetry = textResource.isLocked();
        enabled = textResource.isEnabled();
        updated = textResource.isVisible();
        flagE = textResource.isHidden();
        sendStatus = textResource.getTitle();
        brand = textResource.getOption(0);
        level = textResource.getCount();
        extraCode = textResource.getOption(1);
        // Any value other than "0" after trimming sets flagB. A null or "0" value leaves it
        // unchanged.
        if (extraCode != null && !extraCode.trim().equals("0")) {
            flagB = true;
        }

        flagF = textResource.getOption(2).equals("0");
        emulator = isEmulator();
        boolean emulatorOnly = textResource.getOption(4).equals("1");
        // flagG is set only when option 4 is "1" and isEmulator detected an emulator.
        if (emulatorOnly && emulator) {
            flagG = true;
        } else {
            flagG = false;
        }

        subtitleText = textResource.getSubtitle();
        smallFont = textResource.getFooter();
        sendPort = textResource.getFirstAlt();
        sendPrefix = textResource.getFirstLine();
        multiplier = textResource.getInitialValue();
        // When the hidden flag is set, no table is loaded and no items are built.
        if (!flagE) {
            // Mode 2 needs no table here, because the constructor takes numberTable and sendPort.
            if (mode != 2) {
                if (mode == 10) {
                    gameTable = loadShopTable();
                } else if (mode == 24) {
                    gameTable = loadTextResource("sms");
                } else if (mode == 30) {
                    // Mode 30 keeps a single code chosen from the model string. Any model not
                    // listed falls through to the default code.
                    gameTable = new String[1];
                    String phoneModel = model.toLowerCase();
                    String code;
                    if (phoneModel.equals("n7370")) {
                        code = "1026a";
                    } else if (!phoneModel.equals("n73")) {
                        if (phoneModel.equals("n7610")) {
                            code = "1007a";
                        } else if (phoneModel.equals("k700c")) {
                            code = "0001a";
                        } else if (phoneModel.equals("k700")) {
                            code = "0001a";
                        } else if (phoneModel.equals("d608")) {
                            code = "1019a";
                        } else if (phoneModel.equals("k790")) {
                            code = "1036a";
                        } else if (phoneModel.equals("l7")) {
                            code = "0001a";
                        } else if (phoneModel.equals("e258")) {
                            code = "0001a";
                        } else if (phoneModel.equals("e398")) {
                            code = "1010a";
                        } else if (phoneModel.equals("n7260")) {
                            code = "0001a";
                        } else {
                            code = "1031a";
                        }
                    } else {
                        code = "1031a";
                    }

                    gameTable[0] = code;
                } else if (mode == 0) {
                    gameTable = loadTextResource("yicha");
                }
            }

            // Modes 1 and 2 make the level unlock need two messages; all other modes need one. For
            // example, in mode 1 the unlock gets quantity 2, so the constructor's test picks
            // getLine(0).
            byte levelQuantity = 1;
            if (mode == 1) {
                levelQuantity = 2;
            } else if (mode == 2) {
                levelQuantity = 2;
            }

            // Item names also serve as record store names, so renaming one loses the saved
            // progress for that purchase.
            shopRoot.mainPanel = new ShopItem("s24_level_1", levelQuantity, (byte) 0, textResource.getSegment(0));
            shopRoot.buttons[0] = new ShopItem("s24_shop_1", (byte) 1, (byte) 1, textResource.getSegment(4));
            // A first button that was already paid for restores currentStage to 2 at startup.
            if (shopRoot.buttons[0].paid) {
                GameScreen.currentStage = 2;
            }

            shopRoot.buttons[1] = new ShopItem("s24_shop_2", (byte) 1, (byte) 2, textResource.getSegment(5));
            shopRoot.buttons[2] = new ShopItem("s24_shop_3", (byte) 1, (byte) 3, textResource.getSegment(6));
        }

        // This has to come after every constructor call, since each constructor reads
        // textResource.
        textResource = null;
    }

    /**
     * Used after kinds 2 and 3 so they can be bought again. saveRecord also writes the zero count
     * to the store.
     */
    private void resetState() {
        this.sending = false;
        this.paid = false;
        this.sentCount = 0;
        this.saveRecord();
    }

    /**
     * Replaces each token at its first occurrence through ActionNode.replaceFirst. For example,
     * with quantity 2 and multiplier 2, %T becomes 2, %Y becomes 2 and %M becomes 4.
     */
    private String fillPlaceholders(String textString) {
        String result = ActionNode.replaceFirst(textString, "%T", this.quantity + "");
        result = ActionNode.replaceFirst(result, "%Y", multiplier + "");
        result = ActionNode.replaceFirst(result, "%M", this.quantity * multiplier + "");
        return ActionNode.replaceFirst(result, "%P", brand);
    }

    /**
     * %H and %C give the stage before and after a +1 gain, %D and %E the level before and after
     * +3, and %B and %G the spirit power before and after +1000. These match the rewards in
     * sendNext. %R is the remaining count and %A the sent count, both including the dictate step.
     * For example, with dictate mode on, quantity 2, sentCount 0 and sending true, %R is 2 + 1 - 1
     * = 2 and %A is 1.
     */
    private String fillStatePlaceholders(String textString) {
        byte dictateStep;
        if (dictateMode) {
            dictateStep = 1;
        } else {
            dictateStep = 0;
        }

        byte sentStep;
        if (this.sending) {
            sentStep = 1;
        } else {
            sentStep = 0;
        }

        String result = ActionNode.replaceFirst(textString, "%H", GameScreen.currentStage - 1 + "");
        result = ActionNode.replaceFirst(result, "%C", GameScreen.currentStage + "");
        result = ActionNode.replaceFirst(result, "%D", MovingObject.playerLevel - 3 + "");
        result = ActionNode.replaceFirst(result, "%E", MovingObject.playerLevel + "");
        result = ActionNode.replaceFirst(result, "%B", MovingObject.spiritPower - 1000 + "");
        result = ActionNode.replaceFirst(result, "%G", MovingObject.spiritPower + "");
        result = ActionNode.replaceFirst(result, "%R", this.quantity + dictateStep - (this.sentCount + sentStep) + "");
        result = ActionNode.replaceFirst(result, "%A", sentStep + this.sentCount + "");
        return result;
    }

    /**
     * Deleting the store first leaves exactly one record, with id 1, which is what the constructor
     * reads. Store errors are ignored. The return value tells whether the purchase is now
     * complete.
     */
    private boolean saveRecord() {
        try {
            RecordStore.deleteRecordStore(this.storeName);
        } catch (RecordStoreException e) {
        }

        try {
            RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            byte[] record = new byte[1];
            record[0] = this.sentCount;
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }

        if (this.sentCount >= this.quantity) {
            this.paid = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * keyState 2 and 4 are compared as whole values, while 64 and 128 are tested as bits.
     */
    public final void update() {
        switch (this.stage) {
            case 0:
                if (GameCanvas.keyState == 2 && this.scrollY < 0) {
                    scrollY += GameScreen.plainFont.getHeight();
                }

                // Text can scroll up until its last line reaches half the screen height. For
                // example, 20 lines of 16 px on a 320 px screen give a limit of -(320 - 160) =
                // -160.
                if (GameCanvas.keyState == 4 && this.scrollY > -(this.lineCount * GameScreen.plainFont.getHeight() - (GameCanvas.screenHeight >> 1))) {
                    this.scrollY -= GameScreen.plainFont.getHeight();
                }

                if ((GameCanvas.keyState & 64) != 0) {
                    this.sendNext();
                }

                // Back toggles exitRequested, drops the dictate progress and rewraps the text. For
                // kind 0 with enabled set, it also restarts the game and clears player data.
                if ((GameCanvas.keyState & 128) != 0) {
                    shopRoot.exitRequested = !shopRoot.exitRequested;
                    this.sending = false;
                    this.wrappedLines = TextResource.wrapText(this.fillStatePlaceholders(this.message), GameCanvas.screenWidth - 20, GameScreen.plainFont, '|');
                    switch (this.kind) {
                        default:
                            break;
                        case 0:
                            if (enabled && shopItems != null) {
                                InGame.resetAndRestart(false);
                                InGame.clearPlayerData();
                                GameScreen.fadeStep = 0;
                                GameScreen.currentMode = -1;
                            }
                    }
                }
                break;
            case 1:
                // For kinds 2 and 3, confirm saves player data and switches the game to mode 33;
                // this is the answer to the save question shown in stage 1. Both keys then return
                // to stage 0.
                if ((GameCanvas.keyState & 64) != 0) {
                    if (this.kind >= 2) {
                        shopItems.savePlayerDataIfDirty();
                        GameScreen.fadeStep = 4;
                        shopItems.switchMode((byte) 33, false);
                        GameScreen.fadeStep = 33;
                        GameScreen.paused = false;
                    }

                    if (dictateMode) {
                        this.sending = false;
                    }

                    this.stage = 0;
                    shopRoot.exitRequested = !shopRoot.exitRequested;
                } else if ((GameCanvas.keyState & 128) != 0) {
                    if (dictateMode) {
                        this.sending = false;
                    }

                    this.stage = 0;
                    shopRoot.exitRequested = !shopRoot.exitRequested;
                }
                break;
            case 2:
                // Confirm retries from the current sentCount, since failed messages were never
                // counted.
                if ((GameCanvas.keyState & 64) != 0) {
                    this.sendNext();
                } else if ((GameCanvas.keyState & 128) != 0) {
                    this.stage = 0;
                }
        }

        // Clearing the keys here makes each press act only once.
        GameCanvas.keyState = 0;
    }

    /**
     * Repaints and then blocks for one second so the current screen stays visible. An interruption
     * is ignored.
     */
    private static void pauseBriefly() {
        try {
            GameCanvas.repaintNow();
            Thread.sleep(1000L);
        } catch (Exception e) {
        }
    }

    /**
     * In dictate mode, the first press sends only to firstNumber, then shows the prompt and waits
     * for another press. Otherwise it sends to port from sentCount up to quantity. Any failed
     * message goes to stage 2 without counting it.
     */
    private void sendNext() {
        if (dictateMode && !this.sending) {
            if (!sendSms(this.firstNumber)) {
                this.stage = 2;
                return;
            }
            pauseBriefly();
            this.sending = true;
            this.stage = 0;
            this.wrappedLines = TextResource.wrapText(this.fillStatePlaceholders(this.prompt), GameCanvas.screenWidth - 20, GameScreen.plainFont, '|');
        } else {
            for (int index = this.sentCount; index < this.quantity; ++index) {
                if (!sendSms(this.port)) {
                    this.stage = 2;
                    break;
                }
                ++this.sentCount;
                // Every success is saved immediately. Once the count reaches quantity the reward
                // depends on kind: kind 1 raises the stage and stays paid, kinds 2 and 3 grant a
                // boost and reset so they can be bought again, and kind 0 only becomes paid.
                if (this.saveRecord()) {
                    switch (this.kind) {
                        case 1:
                            ++GameScreen.currentStage;
                            break;
                        case 2:
                            shopItems.player.levelUp(3);
                            MovingObject.bossKills += 5000;
                            this.resetState();
                            break;
                        case 3:
                            MovingObject.spiritPower += 1000;
                            // Spirit power is capped at scoreCap, so the %B/%G text can overstate
                            // the gain near the cap.
                            if (MovingObject.spiritPower > MovingObject.scoreCap) {
                                MovingObject.spiritPower = MovingObject.scoreCap;
                            }

                            MovingObject.bossKills += 5000;
                            this.resetState();
                    }

                    pauseBriefly();
                    this.wrappedLines = TextResource.wrapText(this.fillStatePlaceholders(this.message), GameCanvas.screenWidth - 20, GameScreen.plainFont, '|');
                    this.stage = 1;
                } else if (!canRetry) {
                    pauseBriefly();
                    this.stage = 0;
                    break;
                }
            }
        }

    }

    /**
     * Every stage draws over a dimmed overlay. Anchor 17 is HCENTER|TOP, 36 is LEFT|BOTTOM, 40 is
     * RIGHT|BOTTOM and 24 is RIGHT|TOP, and colours are 0xRRGGBB values.
     */
    public final void paint(Graphics graphics, Image image) {
        graphics.setFont(GameScreen.plainFont);
        FrameBuffer.drawPixels(graphics, FrameBuffer.alphaMask, 0, 0, GameCanvas.screenWidth, 0 + bgHeight);
        graphics.setColor(-1);
        switch (this.stage) {
            case 0: {
                int dictateStep = 0;
                int sentStep = 0;
                if (dictateMode) {
                    dictateStep = 1;
                }

                if (this.sending) {
                    sentStep = 1;
                }

                int width = GameCanvas.screenWidth;
                int height = GameCanvas.screenHeight;
                String[] lines = this.wrappedLines;
                int sent = this.sentCount + sentStep;
                int total = this.quantity + dictateStep;
                Image background = null;
                ++this.frame;
                if (background != null) {
                    graphics.drawImage(background, 0, 0, 17);
                }

                graphics.setColor(16777215);
                // The clip keeps scrolled text above the status row that holds the counter and the
                // arrow.
                graphics.setClip(0, 0, width, height - 10 - GameScreen.plainFont.getHeight());

                for (int line = 0; line < lines.length; ++line) {
                    graphics.drawString(lines[line], width >> 1, this.scrollY + line * GameScreen.plainFont.getHeight(), 17);
                }

                if (this.arrowImage == null) {
                    try {
                        this.arrowImage = Image.createImage("/triangle.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                graphics.setClip(0, 0, width, height);
                // The arrow shows while text remains below and only on frames where frame % 10 is
                // 4 to 9, so it is visible six frames out of ten.
                if (this.scrollY > -(this.lineCount * GameScreen.plainFont.getHeight() - (GameCanvas.screenHeight >> 1)) && this.frame % 10 > 3) {
                    graphics.drawImage(this.arrowImage, width - 10, height - 10 - GameScreen.plainFont.getHeight(), 24);
                }

                // The figures match %A and the full total. For example, in dictate mode with
                // quantity 1 and only the first message sent, it reads 1/2.
                if (!canRetry && mode != 2) {
                    graphics.drawString("已发送" + sent + "/" + total, width >> 1, height - 10 - GameScreen.plainFont.getHeight(), 17);
                }

                graphics.drawString("确定", 0, height, 36);
                graphics.drawString("返回", width, height, 40);
                if (mode == 2) {
                    // In mode 2 the prompt is drawn directly below the message lines, starting at
                    // scrollY plus the message height, so it scrolls with them.
                    drawLines(graphics, this.viewWidth, this.viewHeight, TextResource.wrapText(this.prompt, this.viewWidth - 20, FrameBuffer.font, '|'), this.scrollY + this.wrappedLines.length * FrameBuffer.font.getHeight());
                    return;
                }
                break;
            }
            case 1:
                graphics.setColor(16764006);
                graphics.drawString("购买成功", this.viewWidth >> 1, (this.viewHeight >> 1) - 15, 17);
                graphics.setColor(16724736);
                // A null successText shows only the save question. An empty one, as kind 0 gets in
                // mode 2, still adds the line about data being saved automatically.
                if (this.successText == null) {
                    graphics.drawString("是否需要存盘？", this.viewWidth >> 1, (this.viewHeight >> 1) + 15, 17);
                } else {
                    String[] successLines = TextResource.wrapText(this.fillStatePlaceholders(this.successText), this.viewWidth - 20, this.font, '|');
                    drawLines(graphics, this.viewWidth, this.viewHeight, successLines, (this.viewHeight >> 1) + 15);
                    System.out.println(this.kind);
                    // Kinds 0 and 1 are told their data was saved automatically, while kinds 2 and
                    // 3 get the save question that confirm answers in update.
                    if (this.kind < 2) {
                        graphics.drawString("数据已自动保存", this.viewWidth >> 1, (this.viewHeight >> 1) + 15 + successLines.length * this.font.getHeight(), 17);
                    } else {
                        graphics.drawString("是否需要存盘？", this.viewWidth >> 1, (this.viewHeight >> 1) + 15 + successLines.length * this.font.getHeight(), 17);
                    }
                }

                graphics.setColor(3394560);
                graphics.drawString("确定", 0, this.viewHeight, 36);
                graphics.drawString("返回", this.viewWidth, this.viewHeight, 40);
                return;
            case 2:
                graphics.drawString("发送失败", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
                graphics.drawString("重发", 0, GameCanvas.screenHeight, 36);
                graphics.drawString("返回", GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
                break;
            case 3:
                // Here 'n' is the line separator passed to wrapText, not '|'.
                gameTable = TextResource.wrapText("发送中...n请勿退出游戏，否则将无法正常运行", GameCanvas.screenWidth - 20, graphics.getFont(), 'n');

                for (int line = 0; line < gameTable.length; ++line) {
                    graphics.drawString(gameTable[line], GameCanvas.screenWidth >> 1, this.scrollY + line * GameScreen.plainFont.getHeight(), 17);
                }
                return;
            default:
                break;
        }

    }

    /**
     * Private, so instances exist only through loadConfig. Mode 1 appends segment 8 to the message
     * before anything else.
     */
    private ShopItem(String storeName, byte quantity, byte kind, String message) {
        this.viewWidth = GameCanvas.screenWidth;
        this.viewHeight = GameCanvas.screenHeight;
        this.font = FrameBuffer.font;
        this.scrollY = 0;
        if (mode == 1) {
            message = message + textResource.getSegment(8);
        }

        this.message = message;
        this.kind = kind;
        this.quantity = quantity;
        this.sentCount = 0;
        this.paid = false;
        this.storeName = storeName;

        // A missing store, or any store error, leaves sentCount at 0. A stored count at or above
        // quantity restores the paid state.
        try {
            RecordStore store = RecordStore.openRecordStore(this.storeName, false);
            this.sentCount = store.getRecord(1)[0];
            if (this.sentCount >= this.quantity) {
                this.paid = true;
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
            this.sentCount = 0;
        }

        System.out.println(this.kind + "<<send");
        this.firstNumber = textResource.getAltLine(0);
        this.port = textResource.getAltLine(1);
        if (this.quantity != 2 && this.kind != 0) {
            this.dictate = this.sendNumber = textResource.getLine(1);
        } else {
            this.dictate = this.sendNumber = textResource.getLine(0);
        }

        // Sets up the destination and dictate text for the mode. The second chain below runs again
        // for modes 10, 24, 30 and 0.
        if (mode == 10) {
            this.initPayment();
        } else if (mode == 24) {
            this.initDialog();
        } else if (mode == 30) {
            this.dictate = sendPrefix + gameTable[0] + "000" + "" + (this.kind + 1);
        } else if (mode == 0) {
            String[] resource = loadTextResource("yicha");
            this.dictate = resource[0];
            this.port = resource[1];
        } else if (mode == 2) {
            byte id = this.kind;
            this.dictate = numberTable[id];
            this.port = sendPort;
            System.out.println(id + "<<id strDictate:" + this.dictate + "_strPort:" + this.port);
        }

        // Keeps the message as it stands at this point, so that modes 2, 15 and 16 can rebuild
        // message and prompt around it.
        String baseMessage = this.message;
        if (mode == 1) {
            canRetry = false;
            this.message = "您现在使用的是示例公司提供的全能助理业务。点击“确认”，短信点播。" + this.message;
        }

        // Mode 2 takes its prompt from segment 7 and chooses a success text whose placeholders
        // show the value before and after the reward.
        if (mode == 2) {
            canRetry = false;
            this.message = baseMessage;
            this.prompt = textResource.getSegment(7);
            this.prompt = this.fillPlaceholders(this.prompt);
            switch (this.kind) {
                default:
                    break;
                case 0:
                    this.successText = "";
                    break;
                case 1:
                    this.successText = "经验倍数已由%H倍变为%C倍";
                    break;
                case 2:
                    this.successText = "人物等级已由%D级升到%E级";
                    break;
                case 3:
                    this.successText = "魂力数量已由%B变为%G";
            }
        } else if (mode == 10) {
            this.initPayment();
        } else if (mode == 24) {
            this.initDialog();
        } else if (mode == 30) {
            this.dictate = sendPrefix + gameTable[0] + "000" + "" + (this.kind + 1);
        } else if (mode == 0) {
            String[] resource = loadTextResource("yicha");
            this.dictate = resource[0];
            this.port = resource[1];
        } else if (mode == 15) {
            // Modes 15 and 16 frame the text with fixed consent wording for message and prompt.
            // Only the prompt gets its placeholders filled here; the message is filled just below.
            this.message = "尊敬的用户，点击下一步即同意向10650000发送短信以确认购买" + baseMessage + "用户收到短信后，请勿回复信息。客服电话:4000000001。";
            this.prompt = "尊敬的用户，再次点击下一步即同意向10650000发送短信以完成支付" + baseMessage + "客服：4000000002.您将选择使用中国移动通信账户支付业务。";
            this.prompt = this.fillPlaceholders(this.prompt);
            this.prompt = this.fillStatePlaceholders(this.prompt);
        } else if (mode == 16) {
            this.message = "尊敬的用户，点击下一步即同意向10650000发送短信以确认购买示例商城" + baseMessage + "用户收到短信后，请勿回复信息。客服电话:010-00000000。";
            this.prompt = "尊敬的用户，再次点击下一步即同意向10650000发送短信以完成支付示例商城" + baseMessage + "不含通信费。客服：4000000002.您将选择使用中国移动通信账户支付业务。用户收到短信后，请勿回复信息。";
            this.prompt = this.fillPlaceholders(this.prompt);
            this.prompt = this.fillStatePlaceholders(this.prompt);
        }

        // These are the same substitutions as fillPlaceholders. fillStatePlaceholders is then
        // applied to a copy only, so message keeps its state tokens for later rewraps.
        this.message = ActionNode.replaceFirst(this.message, "%T", this.quantity + "");
        this.message = ActionNode.replaceFirst(this.message, "%Y", multiplier + "");
        this.message = ActionNode.replaceFirst(this.message, "%M", this.quantity * multiplier + "");
        this.message = ActionNode.replaceFirst(this.message, "%P", brand);
        String filledMessage = this.fillStatePlaceholders(this.message);
        // Wrapping 20 px narrower than the view leaves margins, and '|' marks forced line breaks.
        this.promptLines = TextResource.wrapText(this.prompt, this.viewWidth - 20, this.font, '|');
        this.wrappedLines = TextResource.wrapText(filledMessage, GameCanvas.screenWidth - 20, GameScreen.plainFont, '|');
        this.lineCount = this.wrappedLines.length;
    }

    /**
     * Used in mode 24. The send number is gameTable[1] with its last character replaced by the
     * kind digit, so a value ending in 9 with kind 2 ends in 2.
     */
    private void initDialog() {
        this.message = "点击确定参与示例活动，" + this.message;
        this.firstNumber = gameTable[0];
        this.sendNumber = gameTable[1].substring(0, gameTable[1].length() - 1) + "" + this.kind;
    }

    /**
     * A null entry 8 selects the first set of entries 0 to 7, with multiplier 1. Otherwise the
     * second set, entries 8 to 15, is used with multiplier 2.
     */
    private void initPayment() {
        if (gameTable[8] == null) {
            this.port = gameTable[4];
            // An 'X' in the port turns on dictate mode and drops the port's first character.
            // Without one, the dictate text joins the number and suffix with a fixed middle part.
            if (containsX(this.port)) {
                this.dictate = gameTable[0];
                dictateMode = true;
                this.port = this.port.substring(1);
            } else {
                this.dictate = gameTable[0] + "45605600000" + gameTable[1];
                dictateMode = false;
            }

            multiplier = 1;
            this.message = this.message + '|' + gameTable[6] + '|';
        } else {
            this.port = gameTable[12];
            if (containsX(this.port)) {
                this.dictate = gameTable[8];
                dictateMode = true;
                this.port = this.port.substring(1);
            } else {
                this.dictate = gameTable[8] + "45605600000" + gameTable[9];
                dictateMode = false;
            }

            multiplier = 2;
            this.message = this.message + '|' + gameTable[14] + '|';
        }

        // The send number ends with "-" and the price. For example, quantity 2 with the second set
        // gives "-4".
        this.sendNumber = gameTable[16] + "45605600000" + gameTable[17] + "-" + this.quantity * multiplier;
        this.firstNumber = gameTable[20];
    }

    private static boolean sendSms(String number) {
        // Stand-in for the phone's SMS service: it always reports the message as not sent.
        System.out.println("发送号码：" + number);
        return false;
    }

    /**
     * Draws centred lines in 0xFF3300 starting at y = top, clipped above the soft-key row. It then
     * restores the full clip so later drawing is unaffected.
     */
    private static void drawLines(Graphics graphics, int width, int height, String[] lines, int top) {
        graphics.setColor(16724736);
        graphics.setClip(0, 0, width, height - 10 - FrameBuffer.font.getHeight());

        for (int line = 0; line < lines.length; ++line) {
            graphics.drawString(lines[line], width >> 1, top + line * FrameBuffer.font.getHeight(), 17);
        }

        graphics.setClip(0, 0, width, height);
    }

    /**
     * Either class probe loading, or a total memory of exactly 8000000 bytes, counts as an
     * emulator. A missing class is simply skipped.
     */
    private static boolean isEmulator() {
        boolean detected = false;

        try {
            if (Class.forName(new String(new byte[]{106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112, 108, 101, 116})) != null) {
                detected = true;
            }
        } catch (ClassNotFoundException e) {
        }

        try {
            if (!detected && Class.forName(new String(new byte[]{101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114})) != null) {
                detected = true;
            }
        } catch (ClassNotFoundException e) {
        }

        if (!detected && Runtime.getRuntime().totalMemory() == 8000000L) {
            detected = true;
        }

        return detected;
    }

    // Drops the last character and rotates digits and upper-case letters back.
    private static String decodeText(String encoded) {
        encoded = encoded.substring(0, encoded.length() - 1);
        byte[] source = encoded.getBytes();
        byte[] decoded = new byte[source.length];

        for (int index = 0; index < source.length; ++index) {
            byte value = source[index];
            // For example, '5' (53) becomes '2' and '1' (49) becomes '8'. 'D' becomes 'A' and 'B'
            // becomes 'Y'. Lower-case letters and all other bytes pass through unchanged.
            if (value >= 48 && value <= 57) {
                value = (byte) (value > 50 ? value - 3 : value + 7);
            } else if (value >= 65 && value <= 90) {
                value = (byte) (value > 67 ? value - 3 : value + 23);
            }

            decoded[index] = value;
        }

        return new String(decoded);
    }

    /**
     * Linear scan that stops at the first match; an empty string gives false.
     */
    private static boolean containsSemicolon(String text) {
        boolean found = false;

        for (int index = 0; index < text.length(); ++index) {
            if (text.charAt(index) == ';') {
                found = true;
                break;
            }
        }

        return found;
    }

    private static boolean containsX(String text) {
        boolean found = false;

        for (int index = 0; index < text.length(); ++index) {
            if (text.charAt(index) == 'X') {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Reads /name.txt one character at a time with the default encoding. A missing resource
     * returns null, because the reader cannot be built.
     */
    private static String[] loadTextResource(String name) {
        String[] result = new String[2];
        InputStreamReader reader;
        try {
            reader = new InputStreamReader("".getClass().getResourceAsStream("/" + name + ".txt"));
        } catch (Exception e) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();

        int read;
        try {
            while ((read = reader.read()) != -1) {
                buffer.append((char) read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        String content = buffer.toString();
        int separator = 0;
        // Mode 0 splits the file at the first '|' into dictate text and port. Mode 24 keeps the
        // whole file and takes the second value from textResource. Other modes leave both slots
        // null.
        if (mode == 0) {
            separator = content.indexOf(124);
        }

        if (mode == 24) {
            result[0] = content;
            result[1] = textResource.getLine(1);
        } else if (mode == 0) {
            result[0] = content.substring(0, separator);
            result[1] = content.substring(separator + 1);
        }

        // Empties the buffer once the content has been copied out.
        buffer.delete(0, buffer.capacity());
        return result;
    }

    /**
     * Reads /dcn.bin as UTF-8, takes the values of eight lines and expands them into 22 slots.
     * Slots 0 to 7 form the first set, 8 to 15 the second and 16 to 21 the shared send numbers, as
     * initPayment reads them.
     */
    private static String[] loadShopTable() {
        String[] entries = new String[8];
        InputStreamReader reader;
        try {
            reader = new InputStreamReader("".getClass().getResourceAsStream("/dcn.bin"), "UTF-8");
        } catch (Exception e) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();

        int read;
        try {
            while ((read = reader.read()) != -1) {
                buffer.append((char) read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        String remaining = buffer.toString();

        // Each line holds "key:value" followed by one trailing character before the newline.
        for (int index = 0; index < 8; ++index) {
            int newline = remaining.indexOf(10);
            int colon = remaining.indexOf(58);
            // Example: for "k:ab#" followed by a newline, the colon is at 1 and the newline at 5,
            // giving "ab". An empty value such as "k:#" gives colon + 1 == newline - 1 and stores
            // null. The search finds the first colon, so keys must not contain ':'.
            if (colon + 1 == newline - 1) {
                entries[index] = null;
            } else {
                entries[index] = remaining.substring(colon + 1, newline - 1);
            }

            remaining = remaining.substring(newline + 1);
        }

        String[] table = new String[22];
        if (entries[0] != null) {
            // Entries 0, 3 and 6 decode into "number|suffix" pairs, optionally two separated by
            // ';'. The suffix is exactly the three characters after '|'.
            if (containsSemicolon(entries[0])) {
                String decoded = decodeText(entries[0]);
                String first = decoded.substring(0, decoded.indexOf(59));
                String second = decoded.substring(decoded.indexOf(59) + 1);
                table[0] = first.substring(0, first.indexOf(124));
                table[1] = first.substring(first.indexOf(124) + 1, first.indexOf(124) + 4);
                table[2] = second.substring(0, second.indexOf(124));
                table[3] = second.substring(second.indexOf(124) + 1, second.indexOf(124) + 4);
            } else {
                String decoded = decodeText(entries[0]);
                table[0] = decoded.substring(0, decoded.indexOf(124));
                table[1] = decoded.substring(decoded.indexOf(124) + 1, decoded.indexOf(124) + 4);
                table[2] = null;
                table[3] = null;
            }
        } else {
            table[0] = null;
            table[1] = null;
            table[2] = null;
            table[3] = null;
        }

        // Entries 1, 4 and 7 decode into one value, or two values separated by ';'.
        if (entries[1] != null) {
            if (containsSemicolon(entries[1])) {
                String decoded = decodeText(entries[1]);
                table[4] = decoded.substring(0, decoded.indexOf(59));
                table[5] = decoded.substring(decoded.indexOf(59) + 1);
            } else {
                table[4] = decodeText(entries[1]);
                table[5] = null;
            }
        } else {
            table[4] = null;
            table[5] = null;
        }

        // Entries 2 and 5 are not decoded. The character before ';', or the last character when
        // there is no ';', is dropped.
        if (entries[2] != null) {
            if (containsSemicolon(entries[2])) {
                table[6] = entries[2].substring(0, entries[2].indexOf(59) - 1);
                table[7] = entries[2].substring(entries[2].indexOf(59) + 1);
            } else {
                table[6] = entries[2].substring(0, entries[2].length() - 1);
                table[7] = null;
            }
        } else {
            table[6] = null;
            table[7] = null;
        }

        if (entries[3] != null) {
            if (containsSemicolon(entries[3])) {
                String decoded = decodeText(entries[3]);
                String first = decoded.substring(0, decoded.indexOf(59));
                String second = decoded.substring(decoded.indexOf(59) + 1);
                table[8] = first.substring(0, first.indexOf(124));
                table[9] = first.substring(first.indexOf(124) + 1, first.indexOf(124) + 4);
                table[10] = second.substring(0, second.indexOf(124));
                table[11] = second.substring(second.indexOf(124) + 1, second.indexOf(124) + 4);
            } else {
                String decoded = decodeText(entries[3]);
                table[8] = decoded.substring(0, decoded.indexOf(124));
                table[9] = decoded.substring(decoded.indexOf(124) + 1, decoded.indexOf(124) + 4);
                table[10] = null;
                table[11] = null;
            }
        } else {
            table[8] = null;
            table[9] = null;
            table[10] = null;
            table[11] = null;
        }

        if (entries[4] != null) {
            if (containsSemicolon(entries[4])) {
                String decoded = decodeText(entries[4]);
                table[12] = decoded.substring(0, decoded.indexOf(59));
                table[13] = decoded.substring(decoded.indexOf(59) + 1);
            } else {
                table[12] = decodeText(entries[4]);
                table[13] = null;
            }
        } else {
            table[12] = null;
            table[13] = null;
        }

        if (entries[5] != null) {
            if (containsSemicolon(entries[5])) {
                table[14] = entries[5].substring(0, entries[5].indexOf(59) - 1);
                table[15] = entries[5].substring(entries[5].indexOf(59) + 1);
            } else {
                table[14] = entries[5].substring(0, entries[5].length() - 1);
                table[15] = null;
            }
        } else {
            table[14] = null;
            table[15] = null;
        }

        if (entries[6] != null) {
            if (containsSemicolon(entries[6])) {
                String decoded = decodeText(entries[6]);
                String first = decoded.substring(0, decoded.indexOf(59));
                String second = decoded.substring(decoded.indexOf(59) + 1);
                table[16] = first.substring(0, first.indexOf(124));
                table[17] = first.substring(first.indexOf(124) + 1, first.indexOf(124) + 4);
                table[18] = second.substring(0, second.indexOf(124));
                table[19] = second.substring(second.indexOf(124) + 1, second.indexOf(124) + 4);
            } else {
                String decoded = decodeText(entries[6]);
                table[16] = decoded.substring(0, decoded.indexOf(124));
                table[17] = decoded.substring(decoded.indexOf(124) + 1, decoded.indexOf(124) + 4);
                table[18] = null;
                table[19] = null;
            }
        } else {
            table[16] = null;
            table[17] = null;
            table[18] = null;
            table[19] = null;
        }

        if (entries[7] != null) {
            if (containsSemicolon(entries[7])) {
                String decoded = decodeText(entries[7]);
                table[20] = decoded.substring(0, decoded.indexOf(59));
                table[21] = decoded.substring(decoded.indexOf(59) + 1);
            } else {
                table[20] = decodeText(entries[7]);
                table[21] = null;
            }
        } else {
            table[20] = null;
            table[21] = null;
        }

        // Empties the buffer now that table holds the parsed values.
        buffer.delete(0, buffer.capacity());
        return table;
    }
}
