import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen implements Runnable {

    // ==================== Fields ====================

    private String[] menuItems;
    public static final Font smallFont = Font.getFont(0, 1, 8); // small font
    private static byte[] arrowOffsets; // floating arrow frame sequence
    private static byte colorIndex;
    public int screenWidth;

    private short[] particleX;     // floating arrow positions, x/y pairs
    private byte[] frameA;           // per-arrow animation progress
    private int contentTop;

    private int columnCount;

    public int screenWidth2 = MainCanvas.width;

    public int screenHeight = MainCanvas.height;

    public static boolean confirmPressed;

    private static boolean confirmAccepted;
    static Font dialogFont;
    byte animStep = 1;
    int animTicks = 0;
    int bounceW = 0;
    int bounceH;
    boolean dialogResult = true;
    boolean actionDone = false;
    private int animTick = 0;

    static byte calcMode;

    private Upgrade currentItem;


    /**
     * 画panel
     */
    private void drawItemGrid(Graphics graphics, int x, int y, Vector items, int rows, int pageRows, int cols, boolean showNumber,
                     boolean compact, int selected) {
        int startX = x + 10;
        int startY = y;
        int row = 0;
        int firstRow;
        // When the selected row falls below the visible window, scroll so it becomes the last
        // visible row. For example, cols 5, rows 3 and selected 17 give row 3, so firstRow is 1. A
        // negative selection divides toward zero and stays at row 0.
        if ((firstRow = selected / cols) >= rows) {
            firstRow = firstRow - (rows - 1);
        } else {
            firstRow = 0;
        }

        graphics.setColor(-1);
        startY += 2;

        // The scrollbar track spans the visible rows at a 28 px pitch, and pageRows must not be
        // zero. For example, rows 3 gives 76 px, and 76 / 6 gives a 12 px thumb per row.
        int barHeight = rows * 28 - 8;
        graphics.drawLine(startX + cols * 28 + 2, startY, startX + cols * 28 + 2, startY + barHeight);
        int segHeight = barHeight / pageRows;
        int thumbY;
        // A negative selection such as -6 with cols 5 gives row -1, so the thumb is clamped to the
        // top.
        if ((thumbY = selected / cols * segHeight) < 0) {
            thumbY = 0;
        }

        graphics.setColor(12727364);
        graphics.fillRect(startX + cols * 28 + 2, startY + thumbY, 2, segHeight);

        int rowY = y;
        if (rows < pageRows) {
            row = firstRow + 0;
        }

        for (; row < rows + firstRow; ++row) {
            if (row != firstRow) {
                rowY += 28;
            }

            int colX = x + 10;

            for (int col = 0; col < cols; ++col) {
                if (col != 0) {
                    colX += 28;
                }

                Item item = null;
                // Slots past the end of the list are drawn as empty frames.
                if (row * cols + col < items.size()) {
                    item = (Item) items.elementAt(row * cols + col);
                }

                this.drawItemSlot(graphics, SpriteFrame.frames[42][6], item, colX, rowY, selected == row * cols + col,
                        showNumber, compact);
            }
        }

        // Compact grids skip the detail panel below the slots.
        if (compact) {
            return;
        }
        rowY += 28;
        int boxHeight = SpriteFrame.frames[51][0].height;
        if (selected >= 0 && selected < items.size()) {
            Item item = (Item) items.elementAt(selected);
            String label = "" + item.name + "|" + item.getDescription() + "|购买价格:" + item.getBuyPrice();
            if (Item.discount > 0) {
                // The discount is stored in tens of percent, so a discount of 3 shows as "30%".
                label = label + "(折扣:" + Item.discount + "0%)";
            }

            // '|' separates lines in the label. The wrapped result is cached on the item for this
            // frame.
            item.infoLines = TextUtil.wrap(label + "|出售价格:" + item.sellPrice, 150, MainCanvas.font, '|');
            drawTextPanel(graphics, item.infoLines, SpriteFrame.frames[51], x, rowY, 160, 80, boxHeight);
        } else {
            drawTextPanel(graphics, null, SpriteFrame.frames[51], x, rowY, 160, 80, boxHeight);
        }

    }

    private void drawIconSlot(Graphics graphics, SpriteFrame sprite, int x, int y) {
        this.drawSlotFrame(graphics, SpriteFrame.frames[42][0], x, y, false);
        sprite.draw(graphics, x + 3, y + 3);
    }

    private void drawItemSlot(Graphics graphics, SpriteFrame sprite, Item item, int x, int y, boolean selected) {
        this.drawItemSlot(graphics, sprite, item, x, y, selected, false, true);
    }

    // 画选中框的四个角
    private static void drawSelectionCorners(Graphics graphics, int x, int y, boolean highlight) {
        // The corner boxes are 20 px. The highlight variant pulls each corner 1 px inward, so
        // alternating the two makes the brackets pulse.
        if (highlight) {
            SpriteFrame.frames[75][0].draw(graphics, x - 5 + 1, y - 5 + 1);
            SpriteFrame.frames[75][2].draw(graphics, x - 5 + 1, y + 20 - 2 - 1);
            SpriteFrame.frames[75][1].draw(graphics, x + 20 - 2 - 1, y - 5 + 1);
            SpriteFrame.frames[75][3].draw(graphics, x + 20 - 2 - 1, y + 20 - 2 - 1);
        } else {
            SpriteFrame.frames[75][0].draw(graphics, x - 5, y - 5);
            SpriteFrame.frames[75][2].draw(graphics, x - 5, y + 20 - 2);
            SpriteFrame.frames[75][1].draw(graphics, x + 20 - 2, y - 5);
            SpriteFrame.frames[75][3].draw(graphics, x + 20 - 2, y + 20 - 2);
        }

    }

    public final void drawItemSlot(Graphics graphics, SpriteFrame sprite, Item item, int x, int y, boolean selected,
                          boolean showNumber, boolean showLabel) {
        if (sprite != null) {
            this.drawSlotFrame(graphics, sprite, x, y, selected);
        }

        // Only the selected slot writes GameData.mapData, and an empty selected slot clears it.
        // Unselected slots leave it unchanged.
        if (selected && item != null) {
            GameData.mapData = item;
        } else if (selected) {
            GameData.mapData = null;
        }

        if (item != null) {
            SpriteFrame itemSprite;
            (itemSprite = SpriteFrame.frames[23][item.priority]).draw(graphics, x + 3, y + 3);
            if (item.actionType == 7) {
                // cooldown overlay
                CooldownItem recovery = (CooldownItem) item;
                // The overlay is drawn only while the cooldown is still running.
                if ((MainCanvas.frameClock - recovery.lastUsed < recovery.cooldown2 ? 0 : 1) == 0) {
                    int spriteHeight = itemSprite.height;
                    int progress;
                    if (MainCanvas.frameClock - recovery.lastUsed >= recovery.cooldown2) {
                        progress = spriteHeight;
                    } else {
                        long ratio;
                        // Elapsed time is scaled to 0..255 in long arithmetic. It is then clamped
                        // in case the clock runs backwards or overshoots.
                        if ((ratio = (MainCanvas.frameClock - recovery.lastUsed) * 255L / recovery.cooldown2) < 0L) {
                            ratio = 0L;
                        }

                        if (ratio > 255L) {
                            ratio = 255L;
                        }

                        // This is a rounded fixed-point scale back to pixels. For example, height
                        // 20 and ratio 127 give (2540 + 127) >> 8 = 10.
                        progress = (int) (spriteHeight * ratio + 127L >> 8);
                    }
                    int fade = progress;

                    // The veil covers the part of the icon not yet recovered, so it shrinks as the
                    // cooldown elapses.
                    fillTranslucentRect(graphics, x + 3, y + 3, itemSprite.width, itemSprite.height - fade, 200);
                }
            }

            if (showNumber) {
                String text = "" + item.count;
                graphics.setColor(1);
                SpriteFrame.drawNumber(graphics, text, x + itemSprite.width - MainCanvas.font.stringWidth(text) + 5, y + itemSprite.height - 2, text.length());
            }

            if (selected && showLabel) {
                int boxWidth = SpriteFrame.frames[51][0].width;
                String label = "" + item.name + "|" + item.getDescription();
                if (item.sellPrice > 0) {
                    label = label + "|出售价格:" + item.sellPrice;
                }

                item.infoLines =
                        TextUtil.wrap(label, this.screenWidth2 - (boxWidth << 1), MainCanvas.font, '|');
                int fullWidth = SpriteFrame.frames[51][0].width;
                this.drawTextPanel(graphics, item.infoLines, SpriteFrame.frames[51], 0, this.screenHeight - 60, 240, 60, fullWidth >> 1);
            }

        }
    }

    // 画透明框
    public static void fillTranslucentRect(Graphics graphics, int x, int y, int w, int h, int alpha) {
        // Allocates w*h pixels on every call, and a negative size throws. Each pixel is white with
        // alpha in the top byte, so alpha 200 gives 0xC8FFFFFF.
        int[] pixels = new int[w * h];
        for (int k = 0; k < pixels.length; ++k) {
            pixels[k] = alpha << 24 | 16777215;
        }

        graphics.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    private void drawSlotFrame(Graphics graphics, SpriteFrame sprite, int x, int y, boolean blink) {
        sprite.draw(graphics, x, y);
        if (blink) {
            // draw corner brackets, alternating every frame
            x += 3;
            y += 3;
            // The counter wraps to stay bounded. It advances once per blinking slot drawn, so with
            // one selected slot the parity flips each frame.
            ++this.animTick;
            if (this.animTick == 10000) {
                this.animTick = 0;
            }

            if (this.animTick % 2 == 0) {
                drawSelectionCorners(graphics, x, y, true);
                return;
            }
            drawSelectionCorners(graphics, x, y, false);
        }
    }

    private void drawUpgradePanel(Graphics graphics) {
        int y = 62;
        int left;
        // Subtraction binds before the shift, which centers the 150 px panel. For example, a width
        // of 240 gives x = 45.
        int x = left = this.screenWidth - 150 >> 1;
        graphics.setColor(8533805);
        graphics.fillRect(x, y, 150, 120);
        int top = 62;
        // calcMode 0 highlights the upper table and 1 the lower. A negative value highlights
        // nothing and hides all details.
        if (calcMode >= 0) {
            if (calcMode == 1) {
                top = 122;
            }

            graphics.setColor(12727364);
            graphics.fillRect(x, top, 75, 60);
        }

        drawFrame(graphics, SpriteFrame.frames[51], x, y, 75, 60);
        drawFrame(graphics, SpriteFrame.frames[51], x, 122, 75, 60);
        drawFrame(graphics, SpriteFrame.frames[51], x, y, 150, 120);
        SpriteFrame sprite = SpriteFrame.frames[92][0];
        left = left + 25;
        this.currentItem = GameData.mainTable;
        if (calcMode == 1) {
            this.currentItem = GameData.secondaryTable;
        }

        if (GameData.mainTable.ready) {
            this.drawIconSlot(graphics, sprite, left, 72);
        } else {
            graphics.drawString("暂未获得", left - 10, 72, 0);
        }

        SpriteFrame.frames[66][4].draw(graphics, left - 10, 99);
        SpriteFrame sprite2 = SpriteFrame.frames[92][1];
        graphics.setColor(-1);
        if (GameData.secondaryTable.ready) {
            drawIconSlot(graphics, sprite2, left, 132);
        } else {
            graphics.drawString("暂未获得", left - 10, 132, 0);
        }

        SpriteFrame.frames[66][5].draw(graphics, left - 10, 159);
        int centerX = (this.screenWidth >> 1) + 10;
        int rowH = SpriteFrame.frames[66][6].height + 2;
        SpriteFrame.frames[66][6].draw(graphics, centerX - 10, 67);
        graphics.setColor(-1);
        int y5;
        int y6 = (y5 = 67 + rowH);
        if (calcMode >= 0) {
            if (this.currentItem.ready) {
                // The sprite for the current level sits at 9 + level - 1, and the next level
                // follows it. Both are hidden at maxLevel.
                SpriteFrame.frames[66][9 + this.currentItem.level - 1].draw(graphics, centerX, y5);
            }
        }

        SpriteFrame.frames[66][7].draw(graphics, centerX - 10, y6 += rowH);
        graphics.setColor(-1);
        int y7;
        int y8 = (y7 = y6 + rowH);
        if (calcMode >= 0) {
            if (this.currentItem.ready && this.currentItem.level != this.currentItem.maxLevel) {
                SpriteFrame.frames[66][9 + this.currentItem.level].draw(graphics, centerX, y7);
            }
        }

        SpriteFrame.frames[66][8].draw(graphics, centerX - 10, y8 += rowH);
        graphics.setColor(-1);
        int y9 = y8 + rowH;
        if (calcMode >= 0) {
            if (this.currentItem.ready) {
                if (this.currentItem.level != this.currentItem.maxLevel) {
                    // damage is drawn as the money cost and range as the soul cost. The confirm
                    // check below compares them that way.
                    drawIconWithText(graphics, SpriteFrame.frames[64][5], "" + this.currentItem.damage, 2, centerX, y9);
                }

                y9 += rowH;
                if (this.currentItem.level != this.currentItem.maxLevel) {
                    drawIconWithText(graphics, SpriteFrame.frames[64][9], "" + this.currentItem.range, 2, centerX, y9);
                }
            }
        }

        int listLeft = this.screenWidth - 150 >> 1;
        String desc = "";
        if (calcMode >= 0) {
            if (this.currentItem.ready) {
                desc = this.currentItem.name + "|" + this.currentItem.getDescription();
            }
        }

        String[] descLines = TextUtil.wrap(desc, 140, MainCanvas.font, '|');

        //描述面板
        int boxWidth = SpriteFrame.frames[51][0].width;
        this.drawTextPanel(graphics, descLines, SpriteFrame.frames[51], listLeft, 184, 150, 55, boxWidth >> 1);

        if (calcMode >= 0
                && this.currentItem.ready
                && this.currentItem.level != this.currentItem.maxLevel) {
            SpriteFrame.frames[64][10].draw(graphics, listLeft, 241);
        }

        //升级操作确认面板
        if (confirmPressed) {
            String prompt = "确认升级?";
            // Money is checked before soul, so only the first shortfall is reported.
            if (Player.money < this.currentItem.damage) {
                prompt = "金钱不足!";
            } else if (Player.soul < this.currentItem.range) {
                prompt = "魂力不足!";
            }

            // Once the action is done, the result message is shown. Dismissing it resets the
            // bounce animation and both confirm flags for the next upgrade.
            if (this.actionDone) {
                this.dialogResult = this.drawMessage(graphics, this.screenWidth2 >> 1, 100, 12, prompt,
                        dialogFont, 17);
                if (this.dialogResult) {
                    this.animTicks = 0;
                    this.animStep = 1;
                    this.bounceW = 0;
                    this.bounceH = 0;
                    confirmPressed = false;
                    confirmAccepted = false;
                    this.actionDone = false;
                }
            } else {
                this.dialogResult = this.drawConfirmDialog(graphics, this.screenWidth2 >> 1, 100, 12, prompt,
                        true, true, dialogFont, 17);
            }
        }

    }

    // frame outline with corner sprites
    private static void drawFrameOutline(Graphics graphics, SpriteFrame[] sprites, int x, int y, int w, int h) {

        graphics.setColor(16763904);
        graphics.drawLine(x + sprites[0].width, y + 1, x + 145, y + 1);
        graphics.drawLine(x + sprites[0].width, y + h + sprites[0].height - 2, x + 145, y + h + sprites[0].height - 2);
        graphics.drawLine(x + 1, y + 3, x + 1, y + h);
        graphics.drawLine(x + 145 + sprites[0].width - 2, y + 3, x + 145 + sprites[0].width - 2, y + h);
        sprites[0].draw(graphics, x, y);
        sprites[1].draw(graphics, x + 145, y);
        sprites[2].draw(graphics, x, y + h);
        sprites[3].draw(graphics, x + 145, y + h);

    }

    // filled frame border with corner sprites
    private static void drawFrame(Graphics graphics, SpriteFrame[] sprites, int x, int y, int w, int h) {
        // w and h become the edge spans between the two corner sprites. For example, a 150 px
        // frame with 10 px corners leaves 130 px. The edge strips are half a corner thick.
        w = w - (sprites[0].width << 1);
        h = h - (sprites[0].height << 1);
        graphics.setColor(16763904);
        graphics.fillRect(x + sprites[0].width, y, w, sprites[0].height >> 1);
        graphics.fillRect(x + sprites[0].width, y + h + (sprites[0].height << 1) - 3, w, sprites[0].height >> 1);
        graphics.fillRect(x, y + 6, sprites[0].width >> 1, h);
        graphics.fillRect(x + w + (sprites[0].width << 1) - 3, y + 6, sprites[0].width >> 1, h);
        graphics.setColor(158, 52, 58);
        graphics.drawLine(x + sprites[0].width, y, x + sprites[0].width + w, y);
        graphics.drawLine(x + sprites[0].width, y + h + (sprites[0].height << 1) - 1, x + w + sprites[0].width, y + h + (sprites[0].height << 1) - 1);
        graphics.drawLine(x, y + 3, x, y + h + sprites[0].height);
        graphics.drawLine(x + w + (sprites[0].width << 1) - 1, y + 3, x + w + (sprites[0].width << 1) - 1, y + h + sprites[0].height);
        sprites[0].draw(graphics, x, y);
        sprites[1].draw(graphics, x + w + sprites[0].width, y);
        sprites[2].draw(graphics, x, y + h + sprites[0].height);
        sprites[3].draw(graphics, x + w + sprites[0].width, y + h + sprites[0].height);

    }

    // 文本面板
    private void drawTextPanel(Graphics graphics, String[] lines, SpriteFrame[] sprites, int x, int y, int w, int h, int textY) {

        // dialogFont must be set before any panel is drawn. Its height caps how many lines fit,
        // and null lines draw an empty panel.
        graphics.setColor(7471634);
        graphics.fillRect(x, y, w, h);
        drawFrame(graphics, sprites, x, y, w, h);
        int lineCount = h / dialogFont.getHeight();
        if (lines != null) {
            this.drawTextLines(graphics, this.screenWidth2, lines, x + (w >> 1), y + textY, lineCount);
        }
    }

    // 飘箭

    private void drawArrows(Graphics graphics) {
        // Progress is mapped in reverse onto the frame sequence: 0 shows the last frame. For
        // example, last 7 and progress 64 give index 7 - 3 = 4. frameA values must stay
        // non-negative to keep the index in range.
        int last = arrowOffsets.length - 1;
        for (int i = 0; i < this.frameA.length; ++i) {
            // particleX holds x,y pairs, so it needs twice as many entries as frameA.
            SpriteFrame.frames[20][arrowOffsets[last - this.frameA[i] * last / 128]].draw(graphics, this.particleX[i << 1], this.particleX[(i << 1) + 1]);
        }

    }
}
