import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Part of the GameScreen class; its other members are declared in other files.
// Members declared elsewhere and used here:
//   private static void loadFromStore(String key)
//   private static void saveToStore(String key)
//   private static void readState(byte[] data) throws IOException
//   private static void readPlayerRecord(byte[] data) throws IOException
//   private static byte[] encodePlayerRecord() throws IOException
//   public static void addRankEntry(boolean flag)
//   private static void readRankTimes(byte[] data, boolean flag) throws IOException
//   private static byte[] serializeLongs(boolean flag) throws IOException
//   public final void switchMode(byte mode, boolean flag)
//   private static void setFlags(boolean first, boolean second)
//   private static boolean isSpecialItem(int index)
//   public final void paintScreen(Graphics graphics)
//   private void drawFrame(Graphics graphics, Sprite sprite, int x, int y)
//   private static void drawInsetFrame(Graphics graphics, Sprite[] frames, int x, int y, int w, int h)
public class GameScreen implements Runnable {
    private String[] menuItems;
    private static int stateCounter;
    private static String[] playerNames = {"s24_player0", "s24_player1", "s24_player2"};
    private static byte[] itemLevels = new byte[3];
    private static byte[] recordFlags = new byte[3];
    public static final Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Sprite[] sprites;
    private static String currentLabel;
    private static byte currentRow;
    private static boolean stateFlag;
    private static int[] levelTable;
    public int baseY;
    public boolean cyclic;
    private String[] itemLabels;
    private int[] cellColors;
    private int count;
    private int columnCount;
    private int pageCount;
    private int pageIndex;
    private String pageTitle;
    public int screenWidth2 = GameCanvas.screenWidth;
    public int screenHeight = GameCanvas.screenHeight;
    public static byte optionIndex;
    static byte fadeStep;
    private static byte nextPlayer;
    private static byte prevPlayer;
    private int holdFrames = 5;
    private boolean blinkUp = false;
    private int initialCount = holdFrames;
    private int blinkOffset = 0;
    public boolean open;
    private int slideAmount;
    public int boxWidth = 0;
    private int boxHalfWidth;
    private int boxOffset;
    private boolean closing;
    private int holdCounter;
    private Sprite activeSprite = null;
    static Font dialogFont;
    private int focusIndex = 0;
    private byte animSpeed = 5;
    byte animStep = 1;
    int animTicks = 0;
    private int gridWidth = 1;
    int bounceW = 0;
    int bounceH;
    private int combo = 0;
    private int multiplier = 1;
    private int kills = 0;
    private int deaths = 0;
    private boolean actionLocked = false;

    private void updatePageLabel() {
        // The page number is shown one-based, so pageIndex 0 of 3 reads "Title 1/3", and cyclic
        // paging adds arrows on both sides. With one page or none, only the title is shown.
        if (this.pageCount > 1) {
            if (this.cyclic) {
                this.itemLabels[currentRow] = new StringBuffer().append("<<  ").append(this.pageTitle).append(' ')
                        .append(this.pageIndex + 1).append("/").append(this.pageCount).append("  >>").toString();
                return;
            }
            this.itemLabels[currentRow] = new StringBuffer().append(this.pageTitle).append(' ')
                    .append(this.pageIndex + 1).append("/").append(this.pageCount).toString();
            return;
        }
        this.itemLabels[currentRow] = this.pageTitle;
    }

    public static String getCurrentLabel(boolean flag) {
        // Appending to a StringBuffer turns a null currentLabel into the text "null", and a new
        // String is returned each call. The flag argument is not read.
        return new StringBuffer().append(currentLabel).append("").toString();
    }

    // Moves value toward target by step without overshooting it.
    private static int approach(int value, int target, int step) {
        if (value < target) {
            if ((value += step) > target) {
                value = target;
            }
        } else if (value > target && (value -= step) < target) {
            value = target;
        }
        return value;
    }

    // Fades each entry's brightness by its distance from the highlighted one.
    private void updateCellColors(boolean immediate) {
        for (int index = 0; index < this.count; index++) {
            int current = this.cellColors[index];
            int target;
            if (index == this.columnCount) {
                target = 255;
            } else {
                // Brightness drops by 50 per step away from the highlighted index: 205 at distance
                // 1, 5 at distance 5, and clamped to 0 from distance 6 on.
                target = 255 - MathUtil.abs(index - this.columnCount) * 50;
            }
            if (target < 0) {
                target = 0;
            }
            // Each call moves the brightness at most 10 toward its target unless immediate is set.
            // cellColors must hold at least count entries.
            int next = approach(current, target, 10);
            if (immediate) {
                next = target;
            }
            this.cellColors[index] = next;
        }
    }

    /**
     * optionIndex 0 lowers the value and 2 raises it, both via Calc.scale. Any other index returns
     * the value unchanged.
     */
    public static int applyOptionScale(int value) {
        int result = value;
        if (optionIndex == 0) {
            result = value - Calc.scale(value * 15, 10) / 10;
        } else if (optionIndex == 2) {
            result = value + Calc.scale(value * 20, 10) / 10;
        }
        return result;
    }

    /**
     * This applies the opposite-signed adjustment of applyOptionScale for the same optionIndex,
     * computed from the value passed in.
     */
    public static int revertOptionScale(int value) {
        int result = value;
        if (optionIndex == 0) {
            result = value + Calc.scale(value * 15, 10) / 10;
        } else if (optionIndex == 2) {
            result = value - Calc.scale(value * 20, 10) / 10;
        }
        return result;
    }

    private void resetInitialCount() {
        this.initialCount = this.holdFrames;
    }

    private void drawPlayerSelector(Graphics graphics) {
        int y = this.baseY - 45 - 10;
        nextPlayer = (byte) (fadeStep + 1);
        prevPlayer = (byte) (fadeStep - 1);
        // Neighbours wrap within 0..5, so with fadeStep 0 the previous entry is 5 and with
        // fadeStep 5 the next is 0.
        if (nextPlayer >= 6) {
            nextPlayer = 0;
        }
        if (prevPlayer < 0) {
            prevPlayer = 5;
        }
        // With ShopItem.flagB set, entry 9 is slotted in between 1 and 2 in the cycle.
        if (ShopItem.flagB) {
            if (fadeStep == 9) {
                nextPlayer = 2;
                prevPlayer = 1;
            } else if (fadeStep == 1) {
                nextPlayer = 9;
            } else if (fadeStep == 2) {
                prevPlayer = 9;
            }
        }
        byte next = nextPlayer;
        // initialCount starts at holdFrames, so the neighbour portraits first appear on the 5th
        // call. resetInitialCount restarts that delay.
        if (this.initialCount > 0) {
            this.initialCount--;
        }
        if (this.initialCount == 0) {
            Sprite sprite = Sprite.frameSprites[28][0];
            sprite.draw(graphics, 0, y);
            // Entries of 7 and above are drawn as coloured text instead of a frame from sheet 61.
            if (next >= 7) {
                drawColoredString(graphics, 13369344, (String) null, 5, y + 14, 36);
            } else {
                Sprite sprite2 = Sprite.frameSprites[61][next];
                sprite2.draw(graphics, 5, y + 2);
            }
            // The centre portrait moves down 16 pixels when a neighbour is drawn above it and 8
            // pixels otherwise.
            y += 16;
        } else {
            y += 8;
        }
        Sprite sprite3 = Sprite.frameSprites[27][0];
        sprite3.draw(graphics, 0, y);
        // Bob the current portrait up and down by a couple of pixels.
        if (this.blinkUp) {
            if (this.blinkOffset >= 2) {
                this.blinkUp = !this.blinkUp;
            } else {
                this.blinkOffset++;
            }
        } else if (this.blinkOffset <= 0) {
            this.blinkUp = !this.blinkUp;
        } else {
            this.blinkOffset--;
        }
        Sprite sprite4;
        if (fadeStep >= 7) {
            sprite4 = Sprite.frameSprites[60][0];
            drawColoredStringOutlined(graphics, 13369344, -1, null, 15, y - this.blinkOffset, 0);
        } else {
            sprite4 = Sprite.frameSprites[60][fadeStep];
            sprite4.draw(graphics, 15, (y + 2) - this.blinkOffset);
        }
        int lowerY = y + (sprite4.height + 7);
        if (this.initialCount == 0) {
            Sprite sprite5 = Sprite.frameSprites[28][0];
            sprite5.draw(graphics, 0, lowerY);
            byte previous = prevPlayer;
            if (previous < 0) {
                previous = 5;
            }
            if (previous >= 7) {
                drawColoredString(graphics, 13369344, (String) null, 5, lowerY + 15, 36);
                return;
            }
            Sprite sprite6 = Sprite.frameSprites[61][previous];
            sprite6.draw(graphics, 5, lowerY);
        }
    }

    // Draws text with a one-pixel black outline.
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int reserved,
            int color) {
        // All four black offsets are drawn first so the final coloured pass covers the middle of
        // the outline.
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public final void drawBubble(Graphics graphics, int x, int y, String text) {
        if (this.activeSprite == null) {
            // The cap sprite is loaded on first use and reused afterwards.
            this.activeSprite = new Sprite("jz.png");
        }
        // The clip limits the fill and the text to boxHalfWidth on each side of x, so the panel
        // looks like it unrolls from the centre. The clip is reset before the caps so they are
        // never cut off.
        graphics.setClip(x - this.boxHalfWidth, y, this.boxHalfWidth << 1, this.activeSprite.height);
        graphics.setColor(11499581);
        graphics.fillRect(x - (this.boxWidth >> 1), y + 3, this.boxWidth, this.activeSprite.height - 6);
        graphics.setColor(9655828);
        graphics.drawRect(x - (this.boxWidth >> 1), y + 3, this.boxWidth, this.activeSprite.height - 6);
        drawOutlinedText(graphics, text, x, y + 8, 17, 0, 16777215);
        graphics.setClip(0, 0, this.screenWidth2, this.screenHeight);
        // The left cap's x works out to x - boxHalfWidth - width/2, so the cap is centred on the
        // panel's current left edge; the right cap sits at x + boxOffset.
        this.activeSprite.draw(graphics, (((x - this.boxHalfWidth) << 1) - this.activeSprite.width) >> 1, y);
        this.activeSprite.draw(graphics, x + this.boxOffset, y);
        if (this.closing) {
            // Closing shrinks by 2 per call while slideAmount is at least 4. Then open and closing
            // are cleared and the widths reset to 0.
            if (this.slideAmount >= 4) {
                this.slideAmount -= 2;
                this.boxHalfWidth -= 2;
                this.boxOffset -= 2;
            } else {
                this.holdCounter = 0;
                this.open = false;
                this.closing = false;
                this.boxHalfWidth = 0;
                this.boxOffset = 0;
            }
        } else if (this.slideAmount < this.boxWidth >> 1) {
            this.slideAmount += 2;
            this.boxHalfWidth += 2;
            this.boxOffset += 2;
        } else {
            // Once fully open, the bubble starts closing after more than 10 held calls, but never
            // while actionLocked is set.
            this.holdCounter++;
            if (this.holdCounter > 10 && !this.actionLocked) {
                this.closing = true;
            }
        }
    }

    private void drawScrollingLines(Graphics graphics, int width, String[] lines, int x, int y, int lineCount) {
        // -1 sets the colour to white because setColor uses only the low 24 bits.
        graphics.setColor(-1);
        graphics.setClip(0, y, width, (lineCount * dialogFont.getHeight()) - 10);
        for (int line = 0; line < lines.length; line++) {
            if (line == 0) {
                graphics.setColor(12, 255, 1);
            } else {
                graphics.setColor(-1);
            }
            graphics.drawString(lines[line], x, y + (line * dialogFont.getHeight()) + this.focusIndex, 17);
        }
        // Scrolling happens only when there are at least lineCount lines. It moves up one pixel
        // per call.
        if (lines.length > lineCount - 1) {
            // Once every line has scrolled above the clip, the text restarts from the bottom of
            // the visible area.
            if (this.focusIndex <= (-lines.length) * dialogFont.getHeight()) {
                this.focusIndex = (lineCount - 1) * dialogFont.getHeight();
            }
            this.focusIndex--;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public final boolean drawTextBox(Graphics graphics, int x, int y, int reserved, String text, boolean showLeftKey,
            boolean showRightKey, Font font, int align) {
        int frameWidth = Sprite.frameSprites[51][0].width;
        // Only the first 12 characters, measured in dialogFont, set the box width. The text is
        // then wrapped to that width using font.
        int length = text.length();
        if (length > 12) {
            length = 12;
        }
        int textWidth = dialogFont.charsWidth(text.toCharArray(), 0, length);
        String[] wrapText = TextResource.wrapText(text, textWidth, font, '|');
        // gridWidth records how many wrapped lines the current box has.
        this.gridWidth = wrapText.length;
        int boxW = textWidth;
        int boxH = dialogFont.getHeight() + ((wrapText.length - 1) * font.getHeight());
        // 17 centres the box on x. 4 also centres it vertically on the screen and ignores y. Any
        // other value uses x and y as the top-left corner.
        switch (align) {
            case 17:
                x -= (boxW + (frameWidth << 1)) >> 1;
                break;
            case 4:
                x -= (boxW + (frameWidth << 1)) >> 1;
                y = (this.screenHeight >> 1) - (((frameWidth << 1) + boxH) >> 1);
                break;
        }
        int left = x;
        int top = y;
        int centerX = x + (boxW >> 1);
        int centerY = y + (boxH >> 1);
        // Grow the box step by step until it reaches full size.
        if (this.bounceW + (boxW / this.animSpeed) < boxW) {
            this.animTicks++;
            if (this.animTicks > 0) {
                this.bounceW = (boxW / this.animSpeed) * this.animStep;
                this.bounceH = (boxH / this.animSpeed) * this.animStep;
                this.animStep = (byte) (this.animStep + 1);
                this.animTicks = 0;
            }
        } else {
            this.bounceW = boxW;
            this.bounceH = boxH;
        }
        graphics.setColor(7471634);
        graphics.fillRect((centerX - (this.bounceW / 2)) + 1, (centerY - (this.bounceH / 2)) + 1,
                (this.bounceW + (frameWidth << 1)) - 1 - 1, (this.bounceH + (frameWidth << 1)) - 2);
        drawInsetFrame(graphics, Sprite.frameSprites[51], centerX - (this.bounceW / 2), centerY - (this.bounceH / 2),
                (frameWidth << 1) + this.bounceW, (frameWidth << 1) + this.bounceH);
        graphics.setColor(70, 26, 44);
        int edgeLeft = centerX - (this.bounceW >> 1);
        int edgeRight = (centerX - (this.bounceW >> 1)) + (frameWidth << 1) + this.bounceW - 1;
        int edgeTop = centerY - (this.bounceH / 2);
        int edgeBottom = (centerY - (this.bounceH / 2)) + (frameWidth << 1) + this.bounceH - 1;
        // The dark edge lines start 3 pixels in from one corner and stop 6 pixels short of the
        // other.
        graphics.drawLine(edgeLeft + 3, edgeTop, edgeRight - 6, edgeTop);
        graphics.drawLine(edgeLeft + 3, edgeBottom, edgeRight - 6, edgeBottom);
        graphics.drawLine(edgeLeft, edgeTop + 3, edgeLeft, edgeBottom - 6);
        graphics.drawLine(edgeRight, edgeTop + 3, edgeRight, edgeBottom - 6);
        // The method returns false every call while the box is still growing, and true only on the
        // call that also draws the text.
        if (this.bounceW < boxW) {
            return false;
        }
        Sprite[] spriteArr = Sprite.frameSprites[121];
        if (showLeftKey) {
            spriteArr[0].draw(graphics, 0, this.screenHeight - spriteArr[0].height);
        }
        if (showRightKey) {
            spriteArr[1].draw(graphics, this.screenWidth2 - spriteArr[1].width, this.screenHeight - spriteArr[1].height);
        }
        graphics.setColor(16186058);
        graphics.setClip(0, 0, this.screenWidth2, this.screenHeight);
        for (int line = 0; line < wrapText.length; line++) {
            // 124 is the '|' character. A line gets the red colour and the cursor sprite only for
            // multi-part text shown while the game menu is open and that line is selected.
            if (text.lastIndexOf(124) != -1 && InGame.currentGame.menuOpen
                    && InGame.currentGame.selectedIndex == line) {
                graphics.setColor(16724736);
                Sprite.frameSprites[57][0].draw(graphics, left + 3, top + 2 + frameWidth + line * font.getHeight());
            } else {
                graphics.setColor(-1);
            }
            graphics.drawString(wrapText[line], left + ((boxW + (frameWidth << 1)) / 2),
                    top + frameWidth + (line * font.getHeight()), 17);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return true;
    }

    private boolean drawCountedTextBox(Graphics graphics, int x, int y, int reserved, String text, boolean flag,
            Font font, int align) {
        int frameWidth = Sprite.frameSprites[51][0].width;
        int length = text.length();
        if (length > 12) {
            length = 12;
        }
        int textWidth = dialogFont.charsWidth(text.toCharArray(), 0, length);
        String[] wrapText = TextResource.wrapText(text, textWidth, font, '|');
        int boxH = dialogFont.getHeight() + ((wrapText.length - 1) * font.getHeight());
        int boxW = textWidth;
        int left = x - ((boxW + (frameWidth << 1)) >> 1);
        int top = y;
        // Leave room for the number field below the text.
        boxH += 20;
        int centerX = left + (boxW >> 1);
        int centerY = y + (boxH >> 1);
        if (this.bounceW + (boxW / this.animSpeed) < boxW) {
            this.animTicks++;
            if (this.animTicks > 0) {
                this.bounceW = (boxW / this.animSpeed) * this.animStep;
                this.bounceH = (boxH / this.animSpeed) * this.animStep;
                this.animStep = (byte) (this.animStep + 1);
                this.animTicks = 0;
            }
        } else {
            this.bounceW = boxW;
            this.bounceH = boxH;
        }
        graphics.setColor(7471634);
        graphics.fillRect((centerX - (this.bounceW / 2)) + 1, (centerY - (this.bounceH / 2)) + 1,
                (this.bounceW + (frameWidth << 1)) - 1 - 1, (this.bounceH + (frameWidth << 1)) - 2);
        drawInsetFrame(graphics, Sprite.frameSprites[51], centerX - (this.bounceW / 2), centerY - (this.bounceH / 2),
                (frameWidth << 1) + this.bounceW, (frameWidth << 1) + this.bounceH);
        graphics.setColor(70, 26, 44);
        int edgeLeft = centerX - (this.bounceW >> 1);
        int edgeRight = (centerX - (this.bounceW >> 1)) + (frameWidth << 1) + this.bounceW - 1;
        int edgeTop = centerY - (this.bounceH / 2);
        int edgeBottom = (centerY - (this.bounceH / 2)) + (frameWidth << 1) + this.bounceH - 1;
        graphics.drawLine(edgeLeft + 3, edgeTop, edgeRight - 6, edgeTop);
        graphics.drawLine(edgeLeft + 3, edgeBottom, edgeRight - 6, edgeBottom);
        graphics.drawLine(edgeLeft, edgeTop + 3, edgeLeft, edgeBottom - 6);
        graphics.drawLine(edgeRight, edgeTop + 3, edgeRight, edgeBottom - 6);
        if (this.bounceW < boxW) {
            return false;
        }
        Sprite[] spriteArr = Sprite.frameSprites[121];
        spriteArr[0].draw(graphics, 0, this.screenHeight - spriteArr[0].height);
        spriteArr[1].draw(graphics, this.screenWidth2 - spriteArr[1].width, this.screenHeight - spriteArr[1].height);
        graphics.setColor(16186058);
        graphics.setClip(0, 0, this.screenWidth2, this.screenHeight);
        for (int line = 0; line < wrapText.length; line++) {
            graphics.drawString(wrapText[line], left + ((boxW + (frameWidth << 1)) / 2),
                    top + frameWidth + (line * font.getHeight()), 17);
        }
        // The 40x20 number field is centred in the box and placed 20 pixels below the last text
        // line, inside the room added to boxH.
        int fieldX = left + ((boxW - 40) / 2) + frameWidth;
        int fieldY = top + frameWidth + ((wrapText.length - 1) * font.getHeight()) + 20;
        graphics.setColor(0);
        graphics.drawRect(fieldX, fieldY, 40, 20);
        graphics.setColor(13257259);
        graphics.fillRect(fieldX + 1, fieldY + 1, 39, 19);
        graphics.setColor(16186058);
        // The digit under the cursor blinks.
        if (this.combo == 0) {
            graphics.drawString(new StringBuffer().append("").append(this.kills).toString(), fieldX + 14,
                    (fieldY + 20) - 3 - 16, 20);
            if (this.deaths >= 4) {
                graphics.drawString(new StringBuffer().append("").append(this.multiplier).toString(),
                        fieldX + 14 + 8, (fieldY + 20) - 3 - 16, 20);
            }
        } else {
            if (this.deaths >= 4) {
                graphics.drawString(new StringBuffer().append("").append(this.kills).toString(), fieldX + 14,
                        (fieldY + 20) - 3 - 16, 20);
            }
            graphics.drawString(new StringBuffer().append("").append(this.multiplier).toString(), fieldX + 14 + 8,
                    (fieldY + 20) - 3 - 16, 20);
        }
        graphics.setColor(10079232);
        this.deaths++;
        if (this.deaths > 8) {
            this.deaths = 0;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return true;
    }

    public final boolean drawTextBoxPlain(Graphics graphics, int x, int y, int reserved, String text, Font font,
            int align) {
        int frameWidth = Sprite.frameSprites[51][0].width;
        int length = text.length();
        if (length > 12) {
            length = 12;
        }
        int textWidth = dialogFont.charsWidth(text.toCharArray(), 0, length);
        String[] wrapText = TextResource.wrapText(text, textWidth, font, '|');
        int boxH = dialogFont.getHeight() + ((wrapText.length - 1) * font.getHeight());
        int boxW = textWidth;
        switch (align) {
            case 17:
                x -= ((frameWidth << 1) + boxW) >> 1;
                break;
            case 4:
                x -= (boxW + (frameWidth << 1)) >> 1;
                y = (this.screenHeight >> 1) - (((frameWidth << 1) + boxH) >> 1);
                break;
        }
        int centerX = x + (boxW >> 1);
        int centerY = y + (boxH >> 1);
        // Shrink the box step by step until it disappears.
        if (this.bounceW > 0) {
            this.animTicks++;
            if (this.animTicks > 0) {
                this.animStep = (byte) (this.animStep - 1);
                this.bounceW = (boxW / this.animSpeed) * this.animStep;
                this.bounceH = (boxH / this.animSpeed) * this.animStep;
                this.animTicks = 0;
            }
        }
        graphics.setColor(7471634);
        graphics.fillRect(centerX - (this.bounceW / 2), (centerY - (this.bounceH / 2)) + 1,
                (this.bounceW + (frameWidth << 1)) - 1, (this.bounceH + (frameWidth << 1)) - 2);
        drawInsetFrame(graphics, Sprite.frameSprites[51], centerX - (this.bounceW / 2), centerY - (this.bounceH / 2),
                (frameWidth << 1) + this.bounceW, (frameWidth << 1) + this.bounceH);
        int edgeLeft = centerX - (this.bounceW >> 1);
        int edgeRight = (centerX - (this.bounceW >> 1)) + (frameWidth << 1) + this.bounceW - 1;
        int edgeTop = centerY - (this.bounceH / 2);
        int edgeBottom = (centerY - (this.bounceH / 2)) + (frameWidth << 1) + this.bounceH - 1;
        graphics.drawLine(edgeLeft + 3, edgeTop, edgeRight - 6, edgeTop);
        graphics.drawLine(edgeLeft + 3, edgeBottom, edgeRight - 6, edgeBottom);
        graphics.drawLine(edgeLeft, edgeTop + 3, edgeLeft, edgeBottom - 6);
        graphics.drawLine(edgeRight, edgeTop + 3, edgeRight, edgeBottom - 6);
        // A false return means the box is still shrinking. Text and key sprites are never drawn
        // here.
        if (this.animStep == 0) {
            return true;
        }
        if (this.bounceW > 0) {
            return false;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return true;
    }
}
