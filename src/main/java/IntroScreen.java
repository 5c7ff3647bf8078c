/*
 * Runs the startup sequence: a timed series of logo images, a sound-settings screen for the music
 * and effect volumes, an optional prompt, and a scripted five-scene cutscene. Each frame, update
 * reads timers and the key bits in GameCanvas.keyState to advance the state field, then paint
 * draws that state and sleeps so the update-plus-paint pair lasts at least 100 ms. During the
 * cutscene, update counts tick, while paint advances slideOffset, closeOffset and openSteps and
 * calls nextScene once a scene's last tick has passed. When scene 5 is reached, update drops every
 * cutscene image and calls finishIntro, which clears Sprite.frameSprites and
 * GameCanvas.instance.initialized and loads other music.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen
{

    /**
     * Current stage: -2 shows logos, -1 the sound settings, 0 the watch-cutscene prompt, and 1 the
     * cutscene. It only ever moves upward.
     */
    private int state = -2;

    /**
     * Taken at the end of each paint. The logo timer in update compares it with logoShownAt, so
     * that timer sees the previous frame's end time.
     */
    private long frameEnd;

    /**
     * Index into logoImages and logoBackgrounds for the logo on screen. Update moves it on after
     * 2000 ms and leaves the logo stage when it equals logoTotal.
     */
    private int logoIndex;

    /**
     * Copied from Config.logoCount. A value of 0 or less skips the logo stage entirely.
     */
    private int logoTotal;

    /**
     * Filled from /logo0.png, /logo1.png and so on. An entry stays null if its file fails to load,
     * and every entry is nulled once the logos are done.
     */
    private Image logoImages[];

    /**
     * 0 means the current logo has not been drawn yet. Paint stamps the time of the first draw,
     * and afterwards update sets it to frameEnd each time the logo changes.
     */
    private long logoShownAt;

    /**
     * Set at the start of update and read at the end of paint, so the 100 ms pacing measures
     * update and paint together.
     */
    private long frameStart;

    /**
     * Animation played over scene 0. It is null once it finishes or scene 0 ends, and drawing
     * skips it while null.
     */
    private MovingObject animation;

    // background colour behind each logo
    private static int logoBackgrounds[] = {
        -1, 0
    };

    /**
     * Name of each entry in /logo.pak, filled by loadLogos.
     */
    private static String logoNames[];

    /**
     * Absolute offset of each entry: the stored int plus the base short from the pak header.
     */
    private static int logoOffsets[];

    /**
     * Size of each entry, read as a short.
     */
    private static int logoSizes[];

    /**
     * This and the following images are loaded together by loadCutscene and nulled together at
     * scene 5. A missing file leaves a blank 2x2 image rather than null.
     */
    private Image d1Image;

    private Image d2Image;

    private Image d3Image;

    private Image d4Image;

    private Image d5Image;

    private Image d6Image;

    private Image dialog1Image;

    private Image dialog2Image;

    private Image dialog5Image;

    private Image titleBgImage;

    private Image title1Image;

    private Image title2Image;

    private Image bg1Image;

    private Image bg2Image;

    private Image bg3Image;

    private Image yLImage;

    private Image y2Image;

    /**
     * Panel and heading of the sound screen. They are static so drawSoundSettings works without an
     * instance, and each constructor replaces them.
     */
    private static Sprite soundPanel;

    private static Sprite soundTitle;

    /**
     * Moved 8 px left per sound-screen update and wrapped by one backdrop tile width, so it stays
     * between minus that width and 0. With a 120 px tile it runs 0, -8, ..., -112, then -120 wraps
     * to 0.
     */
    private int scrollOffset;

    /**
     * Music resource passed to bgMusic.load as midi when the cutscene is loaded.
     */
    private String cutsceneMusic = "bg/CG";

    /**
     * Paint calls since the highlighted row last changed, counted up to 6 by drawSoundSettings. It
     * selects the highlight frame.
     */
    public static byte soundCursor = 0;

    /**
     * 0 highlights and adjusts the music volume; 1 does so for the effects volume.
     */
    public static byte soundRow = 0;

    public IntroScreen()
    {
        logoTotal = Config.logoCount;
        try
        {
            // Must run before any Sprite is built. A failure is only printed, and construction
            // continues.
            Sprite.loadSpriteTable(GameCanvas.screenWidth);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // With no logos, the screen starts directly on the sound settings.
        if(logoTotal > 0)
            loadLogos();
        else
            state = -1;
        soundPanel = new Sprite("icond.png");
        soundTitle = new Sprite("soundSet.png");
        // These four groups are the ones drawBackdrop and drawSoundSettings index, so they must
        // be loaded before the first paint.
        Sprite.loadFrames(103);
        Sprite.loadFrames(86);
        Sprite.loadFrames(121);
        Sprite.loadFrames(91);
        // The cutscene draws with these static copies, so they follow the canvas size at the time
        // of the latest construction.
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
    }

    /**
     * Reads the /logo.pak header into the three static tables, then loads each logo from its own
     * PNG. The pak starts with a short base and a short count; each entry is then a UTF name, an
     * int offset and a short size. A read failure is printed and leaves the tables filled only up
     * to that point.
     */
    private void loadLogos()
    {
        try
        {
            // GameScreen.input is a shared slot, so whatever stream it held is closed before being
            // replaced.
            GameScreen.closeResourceStream();
            GameScreen.input = new DataInputStream(getClass().getResourceAsStream("/logo.pak"));
            int base = GameScreen.input.readShort();
            int count = GameScreen.input.readShort();
            logoNames = new String[count];
            logoOffsets = new int[count];
            logoSizes = new int[count];
            for(int i = 0; i < count; i++)
            {
                logoNames[i] = GameScreen.input.readUTF();
                // Stored offsets are relative; for example, base 4 and stored 100 give 104.
                logoOffsets[i] = GameScreen.input.readInt() + base;
                logoSizes[i] = GameScreen.input.readShort();
            }

            GameScreen.closeResourceStream();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // Sized by logoTotal from Config, independent of the entry count read above.
        logoImages = new Image[logoTotal];
        for(int i = 0; i < logoTotal; i++)
            try
            {
                logoImages[i] = Image.createImage("/logo" + i + ".png");
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }

        // Start the sequence at the first logo.
        logoIndex = 0;
    }

    /**
     * Loads every cutscene image, builds the scene-0 animation from the third extra sprite set,
     * and starts the cutscene music. It runs only on the step into state 1, from the sound screen
     * or the prompt, so these fields are null before then.
     */
    private void loadCutscene()
    {
        d1Image = loadImage("/d1.png");
        d2Image = loadImage("/d2.png");
        d3Image = loadImage("/d3.png");
        d4Image = loadImage("/d4.png");
        d5Image = loadImage("/d5.png");
        d6Image = loadImage("/d6.png");
        dialog1Image = loadImage("/dialog_1.png");
        dialog2Image = loadImage("/dialog_2.png");
        dialog5Image = loadImage("/dialog_5.png");
        titleBgImage = loadImage("/title_bg.png");
        title1Image = loadImage("/title_1.png");
        title2Image = loadImage("/title_2.png");
        bg1Image = loadImage("/bg1.png");
        bg2Image = loadImage("/bg2.png");
        bg3Image = loadImage("/bg3.png");
        yLImage = loadImage("/y_l.png");
        y2Image = loadImage("/y_2.png");
        animation = new MovingObject();
        // The resource must be loaded before getAnimation can return its sprite set.
        Sprite.loadResource(Sprite.extraSortNames[2]);
        animation.spriteSet = Sprite.getAnimation(Sprite.extraSortNames[2]);
        animation.setAction(0, 0, true, false);
        GameCanvas.instance.bgMusic.load(cutsceneMusic, "midi", (byte)-1, true, (byte)0);
    }

    /**
     * Never returns null. On a failed load it prints the error and returns a new 2x2 image, so
     * later drawImage and getWidth calls still work.
     */
    private static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return Image.createImage(2, 2);
    }

    /**
     * Steps to the next scene and zeroes its per-scene counters. openSteps is not reset because
     * only scene 0 uses it.
     */
    private void nextScene()
    {
        scene++;
        tick = 0L;
        slideOffset = 0;
        closeOffset = 0;
    }

    /**
     * Loads the bg/t_0 music and clears GameCanvas.instance.initialized. It is called from the
     * prompt on key 0x80 and from update at scene 5.
     */
    private void finishIntro()
    {
        // After this, drawBackdrop and drawSoundSettings index a null Sprite.frameSprites, so the
        // sound screen must not be drawn again.
        Sprite.frameSprites = null;
        GameCanvas.instance.bgMusic.load("bg/t_0", "midi", (byte)-1, true, (byte)0);
        GameCanvas.instance.initialized = false;
    }

    /**
     * Drops the logo references so the images can be freed. Any exception from the loop is only
     * printed.
     */
    private void releaseLogos()
    {
        try
        {
            for(int i = 0; i < logoTotal; i++)
                if(logoImages[i] != null)
                    logoImages[i] = null;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Tiles four frames of group 103 as a 2x2 grid from the top-left. Each tile is placed using
     * its own width or height, so the grid lines up only when the tiles share a size; 120x160
     * tiles fill a 240x320 screen.
     */
    public static void drawBackdrop(Graphics g)
    {
        Sprite sprite = Sprite.frameSprites[103][0];
        sprite.draw(g, 0, 0);
        sprite = Sprite.frameSprites[103][1];
        sprite.draw(g, sprite.width, 0);
        sprite = Sprite.frameSprites[103][2];
        sprite.draw(g, 0, sprite.height);
        sprite = Sprite.frameSprites[103][3];
        sprite.draw(g, sprite.width, sprite.height);

    }

    /**
     * Uses the static sound sprites created in the constructor, so an IntroScreen must exist and
     * Sprite.frameSprites must be loaded first.
     */
    public static void drawSoundSettings(Graphics g)
    {
        drawBackdrop(g);
        // The subtraction binds before the shift, so the panel is centred vertically and then
        // dropped 10 px. With a 320 px screen and a 200 px panel, y = 60 + 10 = 70.
        int y = (GameCanvas.screenHeight - soundPanel.height >> 1) + 10;
        g.setColor(-1);
        // The heading is centred horizontally, 10 px from the top.
        soundTitle.draw(g, GameCanvas.screenWidth - soundTitle.width >> 1, 10);
        int x = GameCanvas.screenWidth - soundPanel.width >> 1;
        soundPanel.draw(g, x, y);
        Sprite sprite = Sprite.frameSprites[86][0];
        // This frame's bottom sits 1 px above the panel's bottom edge, because its top is y +
        // panel height - frame height - 1.
        sprite.draw(g, 10, y - (sprite.height - soundPanel.height) - 1);
        g.setColor(65280);
        // volume bars, one per 10 points
        x += 146;
        y += 33;
        // Each bar sits 7 px to the right of the last and is 3 px taller. Its top moves up by 3 px,
        // so every bar's bottom edge stays at y + 5. Volume 100 gives ten bars, the last at x + 63
        // and 32 px tall.
        for(int bar = 0; bar < BassPlayer.musicVolume / 10; bar++)
            g.fillRect(x + bar * 7, y - bar * 3, 5, 5 + bar * 3);

        // The effects row sits 43 px below the music row.
        y += 43;
        for(int bar = 0; bar < BassPlayer.effectVolume / 10; bar++)
            g.fillRect(x + bar * 7, y - bar * 3, 5, 5 + bar * 3);

        g.setColor(-1);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setFont(GameCanvas.smallFont);
        // Two hint lines are centred 30 px below the effects row, the second lower by the small
        // font's height.
        Util.drawText(g, -1, "\u5de6\u53f3\u8c03\u8282\u97f3\u91cf\u548c\u97f3\u6548\u5927\u5c0f", GameCanvas.screenWidth >> 1, y + 30, Graphics.TOP | Graphics.HCENTER);
        Util.drawText(g, -1, "\u5173\u95ed\u58f0\u97f3\u53ef\u4f7f\u6e38\u620f\u66f4\u987a\u7545", GameCanvas.screenWidth >> 1, y + 30 + GameCanvas.smallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
        if(soundCursor < 6)
            soundCursor++;
        // The frame index is soundCursor / 2, capped at 2. Cursor values 0–1 draw frame 0, 2–3
        // frame 1, and 4 or more frame 2, so the highlight animates once and then holds.
        int frame = soundCursor / 2;
        if(soundCursor / 2 >= 2)
            frame = 2;
        // soundRow selects the row: 0 puts the highlight on the music row at y 135, 1 on the
        // effects row at y 179.
        switch(soundRow)
        {
        case 0:
            Sprite.frameSprites[91][frame].draw(g, 96, 135);
            break;

        case 1:
            Sprite.frameSprites[91][frame].draw(g, 96, 179);
            break;
        }

        sprite = Sprite.frameSprites[121][0];
        // The footer frame is aligned to the bottom-left corner.
        sprite.draw(g, 0, GameCanvas.screenHeight - sprite.height);
    }

    /**
     * Clears to black, draws the current state, then pads the frame to 100 ms measured from
     * update's frameStart.
     */
    protected final void paint(Graphics g)
    {
        g.setFont(Util.defaultFont);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch(state)
        {
        case -2:
            // setColor keeps only the low 24 bits, so -1 gives white and 0 gives black.
            g.setColor(logoBackgrounds[logoIndex]);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The shift applies to the difference, so the logo is centred using half the spare
            // width and height.
            g.drawImage(logoImages[logoIndex], GameCanvas.screenWidth - logoImages[logoIndex].getWidth() >> 1, GameCanvas.screenHeight - logoImages[logoIndex].getHeight() >> 1, 0);
            // Only the first draw is stamped, so each logo's 2000 ms starts when it first appears.
            if(logoShownAt == 0L)
                logoShownAt = System.currentTimeMillis();
            break;

        case -1:
            drawSoundSettings(g);
            break;

        // Draws the question centred and two answer labels in the bottom-right and bottom-left
        // corners. Update maps key 0x40 to starting the cutscene and key 0x80 to finishIntro.
        case 0:
            g.setColor(-1);
            g.drawString("\u662f\u5426\u89c2\u770b\u5f00\u573a\u52a8\u753b", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            g.drawString("\u5426", GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawString("\u662f", 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            break;

        default:
            drawCutsceneAnimation(g);
            break;
        }
        // keep at least 100 ms per frame
        frameEnd = System.currentTimeMillis();
        long elapsed = frameEnd - frameStart;
        // For example, update at 1000 and drawing done at 1030 give elapsed 30 and a 70 ms sleep.
        // A frame already past 100 ms does not sleep.
        if(elapsed < 100L)
            try
            {
                Thread.sleep(100L - elapsed);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
    }

    /**
     * Advances the state from timers and GameCanvas.keyState. It sets frameStart, so it belongs
     * before paint in each frame for the pacing to measure both.
     */
    public final void update()
    {
        frameStart = System.currentTimeMillis();
        switch(state)
        {
        case -2:
            // Uses the previous paint's end time. A logo first shown at 5000 advances on the first
            // update after a paint that ends past 7000.
            if(frameEnd - logoShownAt > 2000L)
            {
                logoShownAt = frameEnd;
                logoIndex++;
                // After the last logo, move to the sound screen and release the images. logoIndex
                // stays at logoTotal, but paint no longer indexes with it.
                if(logoIndex == logoTotal)
                {
                    state = -1;
                    releaseLogos();
                }
            }
            break;

        case -1:
            // switch between the music row and the effects row
            if((GameCanvas.keyState & 2) != 0 || (GameCanvas.keyState & 4) != 0)
            {
                if(soundRow == 0)
                    soundRow = 1;
                else
                    soundRow = 0;
                soundCursor = 0;
            }
            boolean volumeDown = false;
            boolean volumeUp = false;
            // Bit 8 takes precedence over 0x10 when both are set, so there is at most one step per
            // update.
            if((GameCanvas.keyState & 8) != 0)
                volumeDown = true;
            else
            if((GameCanvas.keyState & 0x10) != 0)
                volumeUp = true;
            // Volumes move in steps of 10 within 0..100. Music goes through bgMusic.setVolume, while
            // the effect volume is written directly.
            if(soundRow == 0)
            {
                // Set on every update of this row, whether or not a key was pressed.
                BassPlayer.useMusicVolume = true;
                // The guards stop stepping below 0 or above 100: at 100 a press up is ignored, and
                // at 0 a press down is ignored.
                if(volumeDown && BassPlayer.musicVolume > 0)
                    GameCanvas.instance.bgMusic.setVolume(BassPlayer.musicVolume - 10, false);
                if(volumeUp && BassPlayer.musicVolume < 100)
                    GameCanvas.instance.bgMusic.setVolume(BassPlayer.musicVolume + 10, false);
            } else
            {
                BassPlayer.useMusicVolume = false;
                if(volumeDown && BassPlayer.effectVolume > 0)
                    BassPlayer.effectVolume -= 10;
                if(volumeUp && BassPlayer.effectVolume < 100)
                    BassPlayer.effectVolume += 10;
            }
            // Key 0x40 leaves the sound screen for the prompt (state 0). If Util.skipIntroPrompt
            // is set, it loads the cutscene and goes straight to state 1.
            if((GameCanvas.keyState & 0x40) != 0)
            {
                state++;
                if(Util.skipIntroPrompt)
                {
                    loadCutscene();
                    state++;
                }
            }
            // Keys are consumed here, so one press changes a volume by a single step. The logo and
            // prompt states do not clear keyState.
            GameCanvas.keyState = 0;
            scrollOffset -= 8;
            int tileWidth = Sprite.frameSprites[103][0].width;
            if(scrollOffset <= -tileWidth)
                scrollOffset += tileWidth;
            break;

        case 0:
            // Both keys are checked independently, so if both bits are set both actions run.
            if((GameCanvas.keyState & 0x40) != 0)
            {
                loadCutscene();
                state++;
            }
            if((GameCanvas.keyState & 0x80) != 0)
                finishIntro();
            break;

        // These states only count ticks. The scene advances in drawCutsceneAnimation, and the
        // release below runs on the first update after scene 4 ends.
        case 1:
        case 2:
        case 3:
        case 4:
            tick++;
            switch(scene)
            {
            // Scene 5 is reached only through nextScene after scene 4. Every cutscene image and
            // the animation are dropped here before finishIntro clears Sprite.frameSprites.
            case 5:
                d1Image = null;
                d2Image = null;
                d3Image = null;
                d4Image = null;
                d5Image = null;
                d6Image = null;
                dialog1Image = null;
                dialog2Image = null;
                dialog5Image = null;
                titleBgImage = null;
                title1Image = null;
                title2Image = null;
                bg1Image = null;
                bg2Image = null;
                bg3Image = null;
                yLImage = null;
                y2Image = null;
                animation = null;
                // Sprite resources are released after the animation reference is dropped, and just
                // before finishIntro clears the frame groups.
                Sprite.releaseResources();
                finishIntro();
                break;
            }
            break;
        }
    }

    /**
     * Draws the current scene for the current tick. Every scene clears to black and clips to the
     * band between 1/8 and 7/8 of the height, which forms the letterbox. Parts that reset the clip
     * to full screen repaint the two black bars themselves. slideOffset grows once per paint,
     * while tick is counted by update.
     */
    private void drawCutsceneAnimation(Graphics g)
    {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // For a 320 px height, the band runs from y 40 to 280.
        g.setClip(0, screenHeight / 8, screenWidth, 3 * screenHeight / 4);
        switch(scene)
        {
        case 0:
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(0, screenHeight / 8, screenWidth, 3 * screenHeight / 4);
            // Scene 0 holds black for 20 ticks, then opens the bars by 10 px per paint over the 15
            // openSteps, then moves on.
            if(tick > 20L)
                if(openSteps <= 0)
                {
                    animation = null;
                    nextScene();
                } else
                {
                    openSteps--;
                    g.drawImage(titleBgImage, 0, 0, 0);
                    // Each bar is 1/16 of the height plus 10 px per remaining step. At 320 px with
                    // 14 steps left, each bar is 160 px and they meet in the middle. At 0 steps
                    // they are 20 px, inside the clipped-off area.
                    g.fillRect(0, 0, screenWidth, screenHeight / 16 + openSteps * 10);
                    g.fillRect(0, 15 * screenHeight / 16 - openSteps * 10, screenWidth, screenHeight / 16 + openSteps * 10);
                }
            // The animation is drawn centred 50 px below the middle and dropped once animFinished
            // is set; leaving the scene also drops it.
            if(animation != null)
            {
                animation.drawAnimation(g, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 50, false, false, false);
                if(animation.animFinished)
                    animation = null;
            }
            break;

        case 1:
            // Scene 1 opens with three still shots on the blue band, at ticks 0–3, 4–6 and 7–9.
            // The first and third reuse d1 at different positions.
            if(tick >= 0L && tick <= 3L)
            {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x2b304a);
                g.fillRect(0, screenHeight / 8, screenWidth, 3 * screenHeight / 4);
                g.drawImage(d1Image, 3 * screenWidth / 4, screenHeight / 8 + 6, Graphics.TOP | Graphics.LEFT);
            }
            if(tick >= 4L && tick <= 6L)
            {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x2b304a);
                g.fillRect(0, screenHeight / 8, screenWidth, 3 * screenHeight / 4);
                g.drawImage(d2Image, screenWidth / 8, screenHeight / 8 + 10, Graphics.TOP | Graphics.LEFT);
            }
            if(tick >= 7L && tick <= 9L)
            {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x2b304a);
                g.fillRect(0, screenHeight / 8, screenWidth, 3 * screenHeight / 4);
                g.drawImage(d1Image, screenWidth / 8 - 5, 5 * screenHeight / 8, Graphics.TOP | Graphics.LEFT);
            }
            // For ticks 10–25, bg1 sinks 1 px per frame. dialog1 is mirrored (transform 2 is
            // TRANS_MIRROR in MIDP): it is drawn at x 0 for three frames, then near the centre,
            // drifting right 1 px per frame.
            if(tick >= 10L && tick <= 25L)
            {
                slideOffset++;
                g.drawImage(bg1Image, 0, 7 * screenHeight / 8 + slideOffset, Graphics.BOTTOM | Graphics.LEFT);
                if(slideOffset <= 3)
                    g.drawRegion(dialog1Image, 0, 0, dialog1Image.getWidth(), dialog1Image.getHeight(), 2, 0, 7 * screenHeight / 8, Graphics.BOTTOM | Graphics.HCENTER);
                else
                if(slideOffset > 3)
                    g.drawRegion(dialog1Image, 0, 0, dialog1Image.getWidth(), dialog1Image.getHeight(), 2, (screenWidth >> 1) - 10 + slideOffset, 7 * screenHeight / 8, Graphics.BOTTOM | Graphics.HCENTER);
                g.setColor(0x2b304a);
                // Band-coloured triangles cover the picture and shrink 60 px per frame. With a 240
                // px width, the first one's corner is at 210 - 60 = 150 on frame 1 and past the
                // left edge by frame 4.
                g.fillTriangle(0, screenHeight / 8, 7 * screenWidth / 8 - slideOffset * 60, screenHeight / 8, 0, 3 * screenHeight / 4 - slideOffset * 60);
                g.fillTriangle(screenWidth, screenHeight / 8 + 10 + slideOffset * 60, 10, 7 * screenHeight / 8 + slideOffset * 60, screenWidth, 7 * screenHeight / 8);
                // The full-screen clip lets the black bars be redrawn over anything that slid into
                // them.
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight / 8);
                g.fillRect(0, 7 * screenHeight / 8, screenWidth, screenHeight / 8);
            }
            // Ticks 26–28 hold the final picture with dialog1 half off the right edge, since its
            // right side is at width plus half its width. After tick 28 the scene ends.
            if(tick > 25L && tick <= 28L)
            {
                g.drawImage(bg1Image, 0, 7 * screenHeight / 8 + slideOffset, Graphics.BOTTOM | Graphics.LEFT);
                g.drawRegion(dialog1Image, 0, 0, dialog1Image.getWidth(), dialog1Image.getHeight(), 2, screenWidth + (dialog1Image.getWidth() >> 1), 7 * screenHeight / 8, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight / 8);
                g.fillRect(0, 7 * screenHeight / 8, screenWidth, screenHeight / 8);
            } else
            if(tick > 28L)
                nextScene();
            break;

        case 2:
            // Scene 2 follows scene 1's pattern with d3, d4, d3 and bg2. Its ranges start after
            // tick 0, so tick 0 shows only the black clear.
            if(tick > 0L && tick <= 4L)
            {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x2b304a);
                g.fillRect(0, screenHeight / 8, screenWidth, 3 * screenHeight / 4);
                g.drawImage(d3Image, 5, screenHeight / 8 + 60, Graphics.TOP | Graphics.LEFT);
            }
            if(tick > 4L && tick <= 6L)
            {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x2b304a);
                g.fillRect(0, screenHeight / 8, screenWidth, 3 * screenHeight / 4);
                g.drawImage(d4Image, 5, 3 * screenHeight / 8 - 20, Graphics.TOP | Graphics.LEFT);
            }
            if(tick > 6L && tick <= 9L)
            {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x2b304a);
                g.fillRect(0, screenHeight / 8, screenWidth, 3 * screenHeight / 4);
                g.drawImage(d3Image, screenWidth - 5, 5 * screenHeight / 8 + 16, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if(tick > 9L && tick <= 25L)
            {
                slideOffset++;
                g.drawImage(bg2Image, 0, 7 * screenHeight / 8 + slideOffset, Graphics.BOTTOM | Graphics.LEFT);
                if(slideOffset <= 3)
                    g.drawImage(dialog2Image, screenWidth >> 1, 7 * screenHeight / 8, Graphics.BOTTOM | Graphics.HCENTER);
                else
                if(slideOffset > 3)
                    g.drawImage(dialog2Image, (screenWidth >> 1) - 60 - slideOffset, 7 * screenHeight / 8, Graphics.BOTTOM | Graphics.HCENTER);
                g.setColor(0x2b304a);
                // These triangles move 50 px per frame. The top one's left corner starts at 0 on
                // frame 1 and moves right, while the bottom one's right corner starts at the full
                // width and moves left.
                g.fillTriangle(-50 + slideOffset * 50, screenHeight / 8, screenWidth, screenHeight / 8, screenWidth, 5 * screenHeight / 8 - slideOffset * 50);
                g.fillTriangle(0, 3 * screenHeight / 8 + slideOffset * 50, screenWidth + 50 - slideOffset * 50, 7 * screenHeight / 8, 0, 7 * screenHeight / 8);
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight / 8);
                g.fillRect(0, 7 * screenHeight / 8, screenWidth, screenHeight / 8);
            }
            if(tick > 25L && tick <= 28L)
            {
                g.drawImage(bg2Image, 0, 7 * screenHeight / 8 + slideOffset, Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight / 8);
                g.fillRect(0, 7 * screenHeight / 8, screenWidth, screenHeight / 8);
            } else
            if(tick > 28L)
                nextScene();
            break;

        case 3:
            // Scene 3 uses d5, d6, d5 and bg3. Tick 4 falls in no range, so that frame shows only
            // the black clear.
            if(tick > 0L && tick <= 3L)
            {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x2b304a);
                g.fillRect(0, screenHeight / 8, screenWidth, 3 * screenHeight / 4);
                g.drawImage(d5Image, screenWidth / 4, screenHeight / 8 + 5, Graphics.TOP | Graphics.LEFT);
            }
            if(tick > 4L && tick <= 6L)
            {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x2b304a);
                g.fillRect(0, screenHeight / 8, screenWidth, 3 * screenHeight / 4);
                g.drawImage(d6Image, screenWidth / 4, screenHeight / 8 + 5, Graphics.TOP | Graphics.LEFT);
            }
            if(tick > 6L && tick <= 9L)
            {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x2b304a);
                g.fillRect(0, screenHeight / 8, screenWidth, 3 * screenHeight / 4);
                g.drawImage(d5Image, screenWidth / 2 + 20, 7 * screenHeight / 8 - 5, Graphics.BOTTOM | Graphics.LEFT);
            }
            if(tick >= 10L && tick <= 25L)
            {
                slideOffset++;
                g.drawImage(bg3Image, 0, 7 * screenHeight / 8 + slideOffset, Graphics.BOTTOM | Graphics.LEFT);
                if(slideOffset <= 3)
                    g.drawRegion(dialog5Image, 0, 0, dialog5Image.getWidth(), dialog5Image.getHeight(), 2, 0, 7 * screenHeight / 8, Graphics.BOTTOM | Graphics.HCENTER);
                else
                if(slideOffset > 3)
                    g.drawRegion(dialog5Image, 0, 0, dialog5Image.getWidth(), dialog5Image.getHeight(), 2, (screenWidth >> 1) - 10 + slideOffset, 7 * screenHeight / 8, Graphics.BOTTOM | Graphics.HCENTER);
                g.setColor(0x2b304a);
                // These triangles move 60 px per frame, like scene 1's, but anchored at the top
                // and bottom screen edges and limited by the band clip.
                g.fillTriangle(0, -50 + 60 * slideOffset, 3 * screenWidth / 4 - 30 - 60 * slideOffset, screenHeight, 0, screenHeight);
                g.fillTriangle(screenWidth / 4 + 60 * slideOffset, 0, screenWidth, 0, screenWidth, screenHeight + 100 - 60 * slideOffset);
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight / 8);
                g.fillRect(0, 7 * screenHeight / 8, screenWidth, screenHeight / 8);
            }
            if(tick > 25L && tick <= 28L)
            {
                g.drawImage(bg3Image, 0, 7 * screenHeight / 8 + slideOffset, Graphics.BOTTOM | Graphics.LEFT);
                g.drawRegion(dialog5Image, 0, 0, dialog5Image.getWidth(), dialog5Image.getHeight(), 2, screenWidth + (dialog5Image.getWidth() >> 1), 7 * screenHeight / 8, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight / 8);
                g.fillRect(0, 7 * screenHeight / 8, screenWidth, screenHeight / 8);
            } else
            if(tick > 28L)
                nextScene();
            break;

        // Title scene. For ticks 1–9, title2 slides in from the left 25 px per frame and title1
        // moves left 10 px and down 25 px per frame. The black bars go from 1/8 of the height to
        // 1/16, then vanish at tick 7.
        case 4:
            if(tick > 0L && tick < 10L)
            {
                slideOffset++;
                g.setColor(0);
                g.drawImage(titleBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(title2Image, slideOffset * 25, screenHeight / 2 - 10, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(title1Image, screenWidth - title1Image.getWidth() - slideOffset * 10, 50 - title1Image.getHeight() + slideOffset * 25, Graphics.TOP | Graphics.LEFT);
                if(tick > 0L && tick < 5L)
                {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight / 8);
                    g.fillRect(0, 7 * screenHeight / 8, screenWidth, screenHeight / 8);
                }
                if(tick >= 5L && tick < 7L)
                {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight / 16);
                    g.fillRect(0, 15 * screenHeight / 16, screenWidth, screenHeight / 16);
                }
            }
            // From tick 10 slideOffset stops growing, so the titles hold where tick 9 left them;
            // title2's right edge is at 225 px.
            if(tick >= 10L && tick <= 35L)
            {
                g.drawImage(titleBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(title2Image, slideOffset * 25, screenHeight / 2 - 10, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(title1Image, screenWidth - title1Image.getWidth() - slideOffset * 10, 50 - title1Image.getHeight() + slideOffset * 25, Graphics.TOP | Graphics.LEFT);
                // Ticks 10, 11 and 12 flash the overlays y_l, y_2, then y_l at fixed coordinates.
                if(tick == 10L)
                    g.drawImage(yLImage, 120, 60, Graphics.TOP | Graphics.LEFT);
                if(tick == 11L)
                    g.drawImage(y2Image, 114, 56, Graphics.TOP | Graphics.LEFT);
                if(tick == 12L)
                    g.drawImage(yLImage, 120, 60, Graphics.TOP | Graphics.LEFT);
                // From tick 13 the bars close by 10 px each per frame. On a 320 px screen they
                // meet at closeOffset 14 (tick 26), so the screen stays black until tick 35.
                if(tick > 12L)
                {
                    closeOffset++;
                    g.fillRect(0, 0, screenWidth, screenHeight / 16 + closeOffset * 10);
                    g.fillRect(0, 15 * screenHeight / 16 - closeOffset * 10, screenWidth, screenHeight / 16 + closeOffset * 10);
                }
            } else
            if(tick > 35L)
                nextScene();
            break;
        }
        // Restore the full clip so later drawing is not confined to the band.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Defaults that the constructor replaces with GameCanvas's size.
     */
    private static int screenWidth = 240;

    private static int screenHeight = 320;

    /**
     * Updates counted within the current scene; nextScene resets it.
     */
    private long tick;

    /**
     * Scenes 0–4 are drawn, and 5 triggers the release in update.
     */
    private int scene = 0;

    /**
     * Frames counted during a scene's sliding part; only paint increments it.
     */
    private int slideOffset = 0;

    /**
     * Frames of scene 4's closing bars.
     */
    private int closeOffset = 0;

    // frames left before the opening bars finish closing
    private int openSteps = 15;

}
