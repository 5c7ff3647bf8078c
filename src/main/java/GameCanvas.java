/*
 * Runs the game. The constructor loads configuration, game data, sounds and texts, shows this
 * canvas and starts a thread in run(). Every 40 ms that thread updates at most one of the pause
 * state, intro screen, exit overlay, first-frame setup or scene, then repaints synchronously, and
 * paint picks the view with a matching order of checks. Key events go through keyToMask into bits
 * of the static keyState, and keyPressed, run() and resetKeys share pendingKey, lastKey and
 * pendingTicks to detect the same keys pressed twice in a row. While a tutorial is active,
 * keyToMask and keyPressed let through only the keys the current step expects.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public boolean exitRequested;
    public boolean initialized;
    private boolean firstFrame = true;
    private IntroScreen menuScreen;
    public BassPlayer bgMusic;
    /**
     * There is one pair of players per entry of BassPlayer.musicNames, and the constructor builds
     * both players of a pair from the same name.
     */
    public BassPlayer[][] soundPairs = new BassPlayer[BassPlayer.musicNames.length][];
    public BassPlayer[] sfx = new BassPlayer[BassPlayer.effectNames.length];
    public ShopItem mainPanel;
    public ShopItem[] buttons = new ShopItem[4];
    public ShopItem overlay;
    public static int screenShiftY = 0;
    // HUD slide-in offset InGame moves between 0 and 25 (the rest position)
    public static int hudSlide;
    private static String statusText = "";
    public static GameCanvas instance;
    
    public static int keyNum7 = KEY_NUM7;
    public static int keyNum9 = KEY_NUM9;
    public static int keyNum0 = KEY_NUM0;
    public static int keyStar = KEY_STAR;
    private static int keyPound = KEY_POUND;

    /**
     * Seeded from the wall clock in the constructor, then advanced by exactly 40 per loop pass in
     * run() even when a pass takes longer. It therefore counts ticks in millisecond units rather
     * than tracking real time. Skill cooldowns are measured against it.
     */
    public static long frameClock;
	public static int screenWidth = 240;// 宽
    public static int screenHeight = 320;// 高

    /**
     * Bit set built by keyToMask: 2/4/8/16 for up/down/left/right (also keypad 2/8/4/6), 32 for
     * fire or keypad 5, and 64 and 128 for the two soft key groups. Keys 1/3/7/9 give
     * 256/512/1024/2048, star gives 4096, 0 gives 8192, pound gives 16384 and any other key gives
     * 32768.
     */
    public static int keyState = 0; // 按键掩码
    /**
     * keyPressed stores the first mask of a press here. A second press with the same mask, before
     * run() times it out, moves that mask into lastKey.
     */
    private static int pendingKey = 0; // 待定键码，通过键码作为判断技能的
    private static byte pendingTicks; // 待定计数
    public static int lastKey; // 最后按键码 主要判断两个连续动作
    /**
     * run() compares pendingTicks before incrementing it. After a press sets it to 0, the pending
     * state is therefore cleared on the ninth pass, about 360 ms at 40 ms per pass.
     */
    private static byte maxPendingTicks = 8; // 最大待定/阻塞时间
    /**
     * Set to keyState after every press and cleared on every key release. The double-press logic
     * in keyPressed only runs while this is 0, so pressing a second key while one is held is not
     * treated as a new press.
     */
    public static int heldKeys; // 同一时间按下按键

    private Display display;
    public GameScreen scene;
    static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    private long frameDuration;
    /**
     * drawLoading adds 2 per call until this reaches loadingTarget, so with the default target of
     * 240 the bar fills after 120 calls.
     */
    public static int loadingProgress = 0; // 加载进度
    public static int loadingTarget = 240;
    private static Image loadingImage = null; // 加载背景图片
    private static Image loadingBar = null; // 加载图片进度条
    static String[] loadingLines = null;
    /**
     * When false, run() neither resumes from pause on the soft key nor calls scene.updateFrame.
     */
    static boolean pauseAllowed = true;
    private static boolean paused = false;
    /**
     * hideNotify copies this into paused, so setting it false keeps the game running while the
     * canvas is hidden.
     */
    public static boolean pauseOnHide = true;
    /**
     * Wall-clock time of the last blink toggle. run() flips blinkOn once more than 200 ms have
     * passed, and paint uses blinkOn to flash the pause text.
     */
    private static long blinkTime;
    public static boolean blinkOn;
    private static boolean sizeSet;

    static {
        int keysLandscape[] = { keyNum0, keyNum7, keyNum9,
                keyStar, keyPound };
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /**
     * 游戏主屏幕初始化
     * 
     * @param app
     */
    public GameCanvas(MIDlet app) {
        // Initialize the renderer
        this.display = Display.getDisplay(app);
        this.setFullScreenMode(true);
        GameScreen.displayHost = this;
        GameScreen.cellSize = 19;
        // The line height is the plain font's height plus one pixel of spacing.
        GameScreen.textLineHeight = (byte) (GameScreen.plainFont.getHeight() + 1);

        // Load controls, music, and scenes
        instance = this;
        ShopItem.shopRoot = this;
        // Configuration loading, game data loading and media-type probing run in this order, all
        // before any BassPlayer is built.
        ShopItem.loadConfig();
        Sprite.loadGameData();
	    BassPlayer.probeMediaTypes();
        this.bgMusic = new BassPlayer("bg/t_0", "midi", (byte) -1, false,
                (byte) 0);
        for (int i = 0; i < this.soundPairs.length; ++i) {
            this.soundPairs[i] = new BassPlayer[2];
            this.soundPairs[i][0] = new BassPlayer(BassPlayer.musicNames[i],
                    "x-wav", (byte) 1, false, (byte) 1);
            this.soundPairs[i][1] = new BassPlayer(BassPlayer.musicNames[i],
                    "x-wav", (byte) 1, false, (byte) 1);
        }
        for (int i = 0; i < this.sfx.length; ++i) {
            this.sfx[i] = new BassPlayer(BassPlayer.effectNames[i], "x-wav",
                    (byte) 1, false, (byte) 1);
        }

        // Texts are loaded here, before the intro screen is created and before any paint can call
        // ActionNode.getText.
        ActionNode.loadTexts("/lang.dat");

        // While initialized is true, run() updates and paint draws only the intro screen. The
        // first-frame branch in run() is reached only after it turns false.
        this.initialized = true;
        this.menuScreen = new IntroScreen();
        frameClock = System.currentTimeMillis();
        
		GameScreen.loadAll(); // 加载动画资源

        Rng.seedRng(10);
		this.display.setCurrent(this);
        // The thread starts last, after this canvas is made current, so run() sees every field
        // already set up.
        new Thread(this).start();
    }

    /**
     * Draws the loading background, a bar clipped to the current progress and the wrapped hint
     * text, then advances progress. It draws nothing while either image is null, which holds until
     * loadImages succeeds, or once progress is past the target.
     */
    public static void drawLoading(final Graphics graphics) {
        if (GameCanvas.loadingProgress > GameCanvas.loadingTarget
                || GameCanvas.loadingImage == null
                || GameCanvas.loadingBar == null) {
            return;
        }
        graphics.drawImage(GameCanvas.loadingImage, GameCanvas.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        // The shift applies to the whole difference, so the clip top is (screenHeight - barHeight)
        // / 2. The clip width is barWidth * progress / target, e.g. progress 120 of 240 shows the
        // left half of the bar.
        graphics.setClip(0, GameCanvas.screenHeight - GameCanvas.loadingBar.getHeight() >> 1,
                GameCanvas.loadingBar.getWidth() * GameCanvas.loadingProgress
                        / GameCanvas.loadingTarget, GameCanvas.screenHeight);
        graphics.drawImage(GameCanvas.loadingBar, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 78,
                Graphics.TOP | Graphics.HCENTER);

        if (GameCanvas.loadingLines == null) {
            // The hint is wrapped once and cached. It is text 88 followed by text 75 plus
            // MovingObject.randomIndex(7), fitted with the small font to the screen width minus 10
            // pixels.
            GameCanvas.loadingLines = TextResource.wrapText(ActionNode.getText(88)
                    + ActionNode.getText(75 + MovingObject.randomIndex(7)),
                    GameCanvas.screenWidth - 10, GameCanvas.smallFont, '\n');
        }

        // The clip is restored to the full screen; otherwise the progress clip would cut off the
        // text.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(16777215);
        graphics.setFont(GameCanvas.smallFont);
        for (int i = 0; i < GameCanvas.loadingLines.length; ++i) {
            // Lines are stacked upward so the block's bottom sits at screenHeight - 75. For
            // example, 3 lines of height 12 on a 320-pixel screen start at y 209 and end at 245.
            graphics.drawString(GameCanvas.loadingLines[i], GameCanvas.screenWidth >> 1,
                    GameCanvas.screenHeight - 75 - GameCanvas.loadingLines.length
                            * GameCanvas.smallFont.getHeight() + i
                            * GameCanvas.smallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        // With a target of 240, progress steps 0, 2, …, 240 and then stops.
        if (GameCanvas.loadingProgress < GameCanvas.loadingTarget) {
            GameCanvas.loadingProgress += 2;
        }
    }

    /**
     * Chooses one view in this order: the flagG message, nothing until Main has an instance, the
     * pause screen, the intro screen, then the scene or loading screen with the exit overlay drawn
     * on top. Any exception is printed and swallowed, so the loop keeps running.
     */
    public final void paint(final Graphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // run() only repaints while flagG is set, so this message is all that is shown.
            if (ShopItem.flagG) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                        Font.SIZE_SMALL));
                g.setColor(16777215);
                g.drawString("请使用真机", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                        Graphics.TOP | Graphics.HCENTER);
                return;
            }
            if (Main.instance == null) {
                return;
            }

            // An exit request takes priority over the pause screen: with exitRequested set,
            // painting falls through to the branches below.
            if (paused && !exitRequested) {
                g.setFont(GameScreen.plainFont);
                // Once Sprite.frameSprites is loaded, a blinking fixed pause label and a
                // bottom-right return label are drawn. Before that, only the blinking localized
                // text 6 is shown.
                if (Sprite.frameSprites != null) {
                    g.setColor(16777215);
                    if (GameCanvas.blinkOn) {
                        g.drawString("游戏暂停", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                    // The label is pinned to the bottom-right corner.
                    g.drawString("返回", GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    return;
                }
                g.setColor(16777215);
                String str = ActionNode.getText(6);
                if (GameCanvas.blinkOn) {
                    g.drawString(str, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                }
                return;
            }
            if (initialized) {
                menuScreen.paint(g);
                return;
            } else {
                if (scene != null) {
                    // statusText is cleared before each scene paint, then drawn twice, black and
                    // then white one pixel to the right, giving a shadowed label.
                    statusText = "";
                    scene.paint(g);
                    g.setColor(0);
                    g.drawString(statusText, 0, 15, Graphics.TOP | Graphics.LEFT);
                    g.setColor(16777215);
                    g.drawString(statusText, 1, 15, Graphics.TOP | Graphics.LEFT);
                } else if (screenWidth != 0) {
                    GameCanvas.drawLoading(g);
                }
                if (exitRequested) {
                    // overlay is painted after the scene so it lies on top. It has to be set
                    // whenever exitRequested is true, since nothing here checks it for null.
                    overlay.paint(g, null);
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a key code to one keyState bit. In the full mapping, digits are checked before
     * getGameAction, so keypad and direction keys give the same bits, and soft key codes -6/-21/21
     * give 64 while -7/-22/22 give 128. During a tutorial, tutorialId and tutorialStep select a
     * narrower mapping. The method is called from both keyPressed and keyReleased, so the bit
     * cleared on release follows the tutorial state at release time.
     */
    private int keyToMask(final int keyCode) {
        // Being paused forces the full mapping, so a soft key can still produce bit 128, which
        // run() watches to resume.
        if (!InGame.tutorialActive
                || paused) {
            switch (keyCode) {
            case KEY_POUND: {
                return 16384;
            }
            case KEY_STAR: {
                return 4096;
            }
            case KEY_NUM0: {
                return 8192;
            }
            case KEY_NUM1: {
                return 256;
            }
            case KEY_NUM2: {
                return 2;
            }
            case KEY_NUM3: {
                return 512;
            }
            case KEY_NUM4: {
                return 8;
            }
            case KEY_NUM5: {
                return 32;
            }
            case KEY_NUM6: {
                return 16;
            }
            case KEY_NUM7: {
                return 1024;
            }
            case KEY_NUM8: {
                return 4;
            }
            case KEY_NUM9: {
                return 2048;
            }
            default: {
                switch (this
                        .getGameAction(keyCode)) {
                case DOWN: {
                    return 4;
                }
                case FIRE: {
                    return 32;
                }
                case UP: {
                    return 2;
                }
                case RIGHT: {
                    return 16;
                }
                case LEFT: {
                    return 8;
                }
                default: {
                    switch (keyCode) {
                    case -21:
                    case -6:
                    case 21: {
                        return 64;
                    }
                    case -22:
                    case -7:
                    case 22: {
                        return 128;
                    }
                    default: {
                        return 32768;
                    }
                    }
                }
                }
            }
            }
        } else {
            // With key mapping on, tutorialId and tutorialStep limit which keys count. A result of
            // 0 sets or clears no bit.
            switch (InGame.tutorialId) {
            case 0:
            case 1: {
                switch (InGame.tutorialStep) {
                case 1:
                case 10: {
                    // In these steps, the left soft key counts as fire (32) rather than 64.
                    if (keyCode != KEY_NUM5 && this.getGameAction(keyCode) != FIRE) {
                        switch (keyCode) {
                        case -21:
                        case -6:
                        case 21: {
                            return 32;
                        }
                        default: {
                            return 32768;
                        }
                        }
                    }
                    return 32;
                }
                case 6: {
                    // Every held bit is cleared whenever this step is mapped, on press and on
                    // release alike.
                    keyState = 0;
                    // tutorialSkillIndex 1 accepts only '#' and tutorialSkillIndex 0 only '*'; any other tutorialSkillIndex
                    // returns 0.
                    switch (GameScreen.tutorialSkillIndex) {
                    case 1: {
                        System.out.println(keyCode + "____KEY_POUND____" + KEY_POUND);
                        // '#' and '*' are char codes 35 and 42, the same values as KEY_POUND and
                        // KEY_STAR.
                        if (keyCode != '#') {
                            return 0;
                        }
                        return 16384;
                    }
                    case 0: {
                        System.out.println(keyCode + "____KEY_STAR____" + KEY_STAR);
                        if (keyCode != '*') {
                            return 0;
                        }
                        return 4096;
                    }
                    }
                    return 0;
                }
                // This is the directional mapping: fire, the four directions and both soft keys,
                // with keys 1, 3, 7, 9, 0, '*' and '#' giving 32768.
                case 4: {
                    if (keyCode != KEY_NUM5 && this.getGameAction(keyCode) != FIRE) {
                        if (keyCode != KEY_NUM2 && this.getGameAction(keyCode) != UP) {
                            if (keyCode != KEY_NUM4 && this.getGameAction(keyCode) != LEFT) {
                                if (keyCode != KEY_NUM6 && this.getGameAction(keyCode) != RIGHT) {
                                    if (keyCode != KEY_NUM8 && this.getGameAction(keyCode) != DOWN) {
                                        switch (keyCode) {
                                        case -21:
                                        case -6:
                                        case 21: {
                                            return 64;
                                        }
                                        case -22:
                                        case -7:
                                        case 22: {
                                            return 128;
                                        }
                                        default: {
                                            return 32768;
                                        }
                                        }
                                    } else {
                                        return 4;
                                    }
                                } else {
                                    return 16;
                                }
                            } else {
                                return 8;
                            }
                        } else {
                            return 2;
                        }
                    } else {
                        return 32;
                    }
                }
                // Both soft key groups count as fire in these steps.
                case 9:
                case 12:
                case 3: {
                    if (keyCode != KEY_NUM5 && this.getGameAction(keyCode) != FIRE) {
                        switch (keyCode) {
                        case -21:
                        case -6:
                        case 21: {
                            return 32;
                        }
                        case -22:
                        case -7:
                        case 22: {
                            return 32;
                        }
                        default: {
                            return 32768;
                        }
                        }
                    }
                    return 32;
                }
                // Only fire or keypad 5 gives a bit; any other key gives 0.
                case 0:
                case 8:
                case 5: {
                    if (keyCode == KEY_NUM5 || this.getGameAction(keyCode) == FIRE) {
                        return 32;
                    }
                    return 0;
                }
                // Only keypad 7 counts in this step.
                case 7: {
                    if (keyCode == KEY_NUM7) {
                        return 1024;
                    }
                    return 0;
                }
                case 2: {
                    if (keyCode != KEY_NUM5 && this.getGameAction(keyCode) != FIRE) {
                        if (keyCode != KEY_NUM2 && this.getGameAction(keyCode) != UP) {
                            if (keyCode != KEY_NUM4 && this.getGameAction(keyCode) != LEFT) {
                                if (keyCode != KEY_NUM6 && this.getGameAction(keyCode) != RIGHT) {
                                    if (keyCode != KEY_NUM8 && this.getGameAction(keyCode) != DOWN) {
                                        switch (keyCode) {
                                        case -21:
                                        case -6:
                                        case 21: {
                                            return 64;
                                        }
                                        case -22:
                                        case -7:
                                        case 22: {
                                            return 128;
                                        }
                                        default: {
                                            return 32768;
                                        }
                                        }
                                    } else {
                                        return 4;
                                    }
                                } else {
                                    return 16;
                                }
                            } else {
                                return 8;
                            }
                        } else {
                            return 2;
                        }
                    } else {
                        return 32;
                    }
                }
                }
                // Steps not listed, such as 11, accept no key.
                return 0;
            }
            // Tutorial 2: step 0 takes star or pound, step 2 the directional mapping, steps 3 and
            // 5 fire only, and step 4 keypad 9 only.
            case 2: {
                switch (InGame.tutorialStep) {
                case 0: {
                    keyState = 0;
                    // Same single-key rule as above: '*' when tutorialSkillIndex is 0, '#' when it is 1.
                    switch (GameScreen.tutorialSkillIndex) {
                    case 0: {
                        if (keyCode == '*') {
                            return 4096;
                        }
                        break;
                    }
                    case 1: {
                        if (keyCode == '#') {
                            return 16384;
                        }
                        break;
                    }
                    }
                    return 0;
                }
                case 2: {
                    if (keyCode != KEY_NUM5 && this.getGameAction(keyCode) != FIRE) {
                        if (keyCode != KEY_NUM2 && this.getGameAction(keyCode) != UP) {
                            if (keyCode != KEY_NUM4 && this.getGameAction(keyCode) != LEFT) {
                                if (keyCode != KEY_NUM6 && this.getGameAction(keyCode) != RIGHT) {
                                    if (keyCode != KEY_NUM8 && this.getGameAction(keyCode) != DOWN) {
                                        switch (keyCode) {
                                        case -21:
                                        case -6:
                                        case 21: {
                                            return 64;
                                        }
                                        case -22:
                                        case -7:
                                        case 22: {
                                            return 128;
                                        }
                                        default: {
                                            return 32768;
                                        }
                                        }
                                    } else {
                                        return 4;
                                    }
                                } else {
                                    return 16;
                                }
                            } else {
                                return 8;
                            }
                        } else {
                            return 2;
                        }
                    } else {
                        return 32;
                    }
                }
                case 3:
                case 5: {
                    if (keyCode == KEY_NUM5 || this.getGameAction(keyCode) == FIRE) {
                        return 32;
                    }
                    return 0;
                }
                case 4: {
                    if (keyCode == KEY_NUM9) {
                        return 2048;
                    }
                    return 0;
                }
                }
                return 0;
            }
            // Tutorial 3: step 0 maps the left soft key to fire, step 2 maps both soft keys to
            // fire, step 3 uses the directional mapping, and other steps give 0.
            case 3: {
                switch (InGame.tutorialStep) {
                case 0: {
                    if (keyCode != KEY_NUM5 && this.getGameAction(keyCode) != FIRE) {
                        switch (keyCode) {
                        case -21:
                        case -6:
                        case 21: {
                            return 32;
                        }
                        default: {
                            return 32768;
                        }
                        }
                    }
                    return 32;
                }
                case 2: {
                    if (keyCode != KEY_NUM5 && this.getGameAction(keyCode) != FIRE) {
                        switch (keyCode) {
                        case -21:
                        case -6:
                        case 21: {
                            return 32;
                        }
                        case -22:
                        case -7:
                        case 22: {
                            return 32;
                        }
                        default: {
                            return 32768;
                        }
                        }
                    }
                    return 32;
                }
                case 3: {
                    if (keyCode != KEY_NUM5 && this.getGameAction(keyCode) != FIRE) {
                        if (keyCode != KEY_NUM2 && this.getGameAction(keyCode) != UP) {
                            if (keyCode != KEY_NUM4 && this.getGameAction(keyCode) != LEFT) {
                                if (keyCode != KEY_NUM6 && this.getGameAction(keyCode) != RIGHT) {
                                    if (keyCode != KEY_NUM8 && this.getGameAction(keyCode) != DOWN) {
                                        switch (keyCode) {
                                        case -21:
                                        case -6:
                                        case 21: {
                                            return 64;
                                        }
                                        case -22:
                                        case -7:
                                        case 22: {
                                            return 128;
                                        }
                                        default: {
                                            return 32768;
                                        }
                                        }
                                    } else {
                                        return 4;
                                    }
                                } else {
                                    return 16;
                                }
                            } else {
                                return 8;
                            }
                        } else {
                            return 2;
                        }
                    } else {
                        return 32;
                    }
                }
                default: {
                    return 0;
                }
                }
            }
            // Any other tutorialId maps every key to 0.
            default: {
                return 0;
            }
            }
        }
    }

    /**
     * Input is ignored while autoPlayInput is set, except when paused, so the resume key still gets
     * through.
     */
    public final void keyPressed(final int keyCode) {
        if (InGame.autoPlayInput
                && !paused) {
            return;
        }
        // During a tutorial, bits are added only in the listed steps, and in tutorial 2 step 0
        // only '#' and '*' are passed on. Other steps leave keyState unchanged, whatever keyToMask
        // would return.
        if (InGame.tutorialActive
                && !paused) {
            switch (InGame.tutorialId) {
            case 0:
            case 1: {
                switch (InGame.tutorialStep) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 12: {
                    GameCanvas.keyState |= this.keyToMask(keyCode);
                    break;
                }
                }
                break;
            }
            case 2: {
                switch (InGame.tutorialStep) {
                case 0: {
                    switch (keyCode) {
                    case '#':
                    case '*': {
                        GameCanvas.keyState |= this.keyToMask(keyCode);
                        break;
                    }
                    }
                    break;
                }
                }
                break;
            }
            case 3: {
                switch (InGame.tutorialStep) {
                case 0:
                case 2:
                case 3: {
                    GameCanvas.keyState |= this.keyToMask(keyCode);
                    break;
                }
                }
                break;
            }
            }
        } else {
            GameCanvas.keyState |= this.keyToMask(keyCode);
        }
        // Double-press detection runs only when no key has been pressed since the last release.
        // For example, keypad 4 gives 8: the first press sets pendingKey to 8, the release clears
        // bit 8, and the second press sees pendingKey == 8 with lastKey == 0, so lastKey becomes
        // 8.
        if (GameCanvas.heldKeys == 0) {
            final int keyState = GameCanvas.keyState;
            if (GameCanvas.pendingKey == 0) {
                GameCanvas.pendingKey = keyState;
                GameCanvas.pendingTicks = 0;
            } else if ((GameCanvas.pendingKey == keyState)
                    & GameCanvas.lastKey == 0) {
                GameCanvas.pendingKey = 0;
                GameCanvas.lastKey = keyState;
            } else if ((GameCanvas.pendingKey != 0) & (GameCanvas.lastKey != 0)
                    & (GameCanvas.pendingKey != GameCanvas.lastKey)) {
                resetKeys();
            }
        }
        // Recording the full mask here makes the next press skip detection until a release clears
        // heldKeys.
        GameCanvas.heldKeys = GameCanvas.keyState;
    }

    /**
     * Any release clears the charge and refund flags and heldKeys, whichever key it was, but
     * removes only that key's own bit from keyState.
     */
    public final void keyReleased(final int keyCode) {
        if (InGame.autoPlayInput && !paused) {
            return;
        }
        GameScreen.chargePressed = false;
        GameScreen.refundPressed = false;
        GameCanvas.keyState &= ~this.keyToMask(keyCode);
        GameCanvas.heldKeys = 0;
    }

    protected final void pointerPressed(final int x, final int y) {
        // Turns taps into key presses by screen region. The two bottom-corner squares send the
        // soft key codes -6 and -7 without returning, while every later region returns after its
        // press. On the default 240x320 screen, '7' covers x 140 to 161 and '9' covers x 167 to
        // 189, both for y of 288 or more. The autoPlayInput check happens inside keyPressed.
        if (x < 40 && y > GameCanvas.screenHeight - 40) {
            this.keyPressed(-6);
        }
        if (x > GameCanvas.screenWidth - 40 && y > GameCanvas.screenHeight - 40) {
            this.keyPressed(-7);
        }
        if (x >= 50 && y >= GameCanvas.screenHeight - 32 && x < 72) {
            this.keyPressed('#');
            return;
        }
        if (x >= 76 && y >= GameCanvas.screenHeight - 32 && x < 98) {
            this.keyPressed('*');
            return;
        }
        if (x >= GameCanvas.screenWidth - 100 && y >= GameCanvas.screenHeight - 32
                && x < GameCanvas.screenWidth - 78) {
            this.keyPressed('7');
            return;
        }
        if (x >= GameCanvas.screenWidth - 73 && y >= GameCanvas.screenHeight - 32
                && x < GameCanvas.screenWidth - 50) {
            this.keyPressed('9');
            return;
        }
        // '0' covers x of screenWidth - 22 or more and y of 22 or less, at the top-right corner.
        if (x >= GameCanvas.screenWidth - 22 && y <= 22) {
            this.keyPressed('0');
            return;
        }
        // '1' and '3' sit 30 to 55 pixels either side of the centre, e.g. x 65 to 90 and 150 to
        // 175 on a 240-pixel-wide screen.
        if (x >= (GameCanvas.screenWidth >> 1) - 55 && y >= GameCanvas.screenHeight - 32
                && x <= (GameCanvas.screenWidth >> 1) - 30) {
            this.keyPressed('1');
            return;
        }
        if (x >= (GameCanvas.screenWidth >> 1) + 30 && y >= GameCanvas.screenHeight - 32
                && x <= (GameCanvas.screenWidth >> 1) + 55) {
            this.keyPressed('3');
        }
    }

    /**
     * Clears every bit at once rather than going through keyReleased. heldKeys therefore keeps the
     * value set by the tap's keyPressed, and the next press skips double-press detection until a
     * key release clears it.
     */
    protected final void pointerReleased(final int x, final int y) {
        if (InGame.autoPlayInput && !paused) {
            return;
        }
        GameCanvas.keyState = 0;
    }

    /**
     * Drops any pending or completed double press. It is called on timeout from run() and when
     * masks conflict in keyPressed.
     */
    static void resetKeys() {
        GameCanvas.pendingKey = 0;
        GameCanvas.pendingTicks = 0;
        GameCanvas.lastKey = 0;
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        // The music is released on hide; run() restarts it with playBass when the game leaves the
        // paused state.
        this.bgMusic.release();
        paused = pauseOnHide;
    }

    public static void loadImages() {
		// Each image is loaded only while its field is null. A failure is ignored and leaves the
		// field null, in which case drawLoading draws nothing.
		try {
		    if (GameCanvas.loadingImage == null) {
		        GameCanvas.loadingImage = Image.createImage("/loading.png");
		    }
		    if (GameCanvas.loadingBar == null) {
		        GameCanvas.loadingBar = Image.createImage("/loading1.png");
		    }
		} catch (Exception e) {
		}
	}

    public static void repaintNow() {
        instance.repaint();
        // serviceRepaints waits until the pending paint is done, so paint never overlaps the next
        // update on the loop thread.
        instance.serviceRepaints();
    }

    public final void sizeChanged(final int w, final int h) {
        if (!sizeSet) {
            sizeSet = true;
        }
    }

    /**
     * Fixed-step loop: each pass runs one update branch, paints synchronously, advances frameClock
     * by 40 and sleeps out the rest of 40 ms. A pass of 15 ms sleeps 25 ms, and one of 40 ms or
     * more skips the sleep. If Main.running is already false when the thread starts, the music is
     * released and the MIDlet is destroyed without looping.
     */
    public final void run() {
        if (!Main.running) {
            this.bgMusic.release();
            Main.instance.notifyDestroyed();
            return;
        }
        while (Main.running) {
            try {
                final long frameStart = System.currentTimeMillis();
                if (ShopItem.flagG) {
                    this.repaint();
                } else {
                    // Times out a pending double press, as described at maxPendingTicks.
                    if (GameCanvas.pendingTicks++ >= GameCanvas.maxPendingTicks) {
                        resetKeys();
                    }
                    final long now = System.currentTimeMillis();
                    if (now - GameCanvas.blinkTime > 200L) {
                        GameCanvas.blinkTime = now;
                        GameCanvas.blinkOn = !GameCanvas.blinkOn;
                    }
                    if (paused) {
                        // While paused, an exit request unpauses at once. Otherwise the game waits
                        // for bit 0x80, which keyToMask gives for soft key codes -7, -22 and 22,
                        // and resumes only while pauseAllowed is true. Both paths clear keyState
                        // and restart the music.
                        if (this.exitRequested) {
                            GameCanvas.keyState = 0;
                            GameCanvas.paused = false;
                            this.bgMusic.playBass();
                        } else if (GameCanvas.pauseAllowed && (GameCanvas.keyState & 0x80) != 0x0) {
                            GameCanvas.keyState = 0;
                            GameCanvas.paused = false;
                            this.bgMusic.playBass();
                        }
                    } else if (this.initialized) {
                        this.menuScreen.update();
                    } else if (this.exitRequested) {
                        this.overlay.update();
                    } else if (this.firstFrame) {

                        // This branch runs on the first pass after initialized becomes false. It
                        // drops the intro screen, loads the loading images and creates the scene,
                        // which later passes and paint then use.
                        this.menuScreen = null;
                        loadImages();
                        this.scene = new GameScreen((byte) -2);
                        this.scene.isSplash = false;
                        System.out.println("111111111asdfasdf");
                        this.firstFrame = false;
                    } else if (this.scene != null && GameCanvas.pauseAllowed) {
                        this.scene.updateFrame();
                    }
                }

                repaintNow();
                GameCanvas.frameClock += 40L;
                this.frameDuration = System.currentTimeMillis() - frameStart;
                if (this.frameDuration >= 40L) {
                    continue;
                }
                try {
                    Thread.sleep(40L - this.frameDuration);
                } catch (Exception ex2) {
                }
            } catch (Exception e) {
                // An exception in one pass is printed, and the loop goes on with the next pass.
                e.printStackTrace();
            }
        }
        // Reached once Main.stop() clears running; it releases the music and ends the MIDlet.
        this.bgMusic.release();
        Main.instance.notifyDestroyed();
    }
}
