import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Most menu, shop and dialog state is static and shared by every instance. The instance fields
 * hold the scrolling line list and the dialog box animation.
 */
public class GameScreen implements Runnable {
    private String[] textLines;
    private static int storedValue;
    private int rowLimit = 6;
    private static int tickValue;
    private int confirmState = 0;
    public static boolean tabHighlight;
    private static int statusX = 75;
    private static boolean syncCursor;
    private static int cursorPadding;
    private static String[] playerNames = { "s24_player0", "s24_player1", "s24_player2" };
    private static boolean[] slotFlags = new boolean[3];
    /**
     * getFont(0, 1, 8) is the small bold system font; getFont(64, 0, 8) is the small plain
     * proportional font.
     */
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static final Font plainFont = Font.getFont(64, 0, 8);
    public static byte menuLineHeight;
    public static byte textLineHeight;
    private String[] statTexts = new String[5];
    private static boolean dirty;
    private static byte pendingAction;
    private static boolean showLeftKey;
    private static boolean showRightKey;
    private static int[] valueTable;
    private static int softKeyIndex;
    private boolean busy;
    public int viewWidth;
    public int viewHeight;
    private int blinkCounter = 0;
    public int textOffsetY;
    public boolean inGameMenu;
    /**
     * Line types as painted: 0 is an image, 3 is a title or wrapped text, 4 is a separator, 5 is a
     * 2 px gap, and any other value is a selectable menu item.
     */
    private byte[] lineTypes;
    private String[] lineTexts;
    private String[][] wrappedLines;
    private Sprite[] lineImages;
    /**
     * Indexed by menu item number, not by line number. Each value must lie in 0..255.
     */
    private int[] itemShades;
    public static byte currentMode;
    /**
     * Held as a byte, so at most 127 lines can be painted.
     */
    private byte lineCount;
    private int visibleCount;
    private int itemOffset;
    private int cursorIndex;
    private int firstVisible;
    private int cursorY;
    private int selectedY;
    private int cursorWidth;
    private int linesPerPage;
    private int pageIndex;
    private boolean paged;
    private boolean hideLeftKey;
    private int layer;
    private boolean enabled = true;
    public int screenWidth2 = GameCanvas.screenWidth;
    public int screenHeight = GameCanvas.screenHeight;
    public static boolean waiting;
    public static Vector shopPotions;
    public static Vector shopEquipment;
    public static boolean shopOpen;
    private static boolean showEquipInfo;
    private static boolean sellMode;
    public int shopPage = 0;
    private int buySellIndex = 0;
    public static boolean popupOpen;
    private static boolean menuOpen;
    public static byte difficulty;
    private byte fadeDir = 0;
    static byte fadeStep;
    static Font dialogFont;
    /**
     * Number of grow or shrink steps for the animated box; each step changes the size by one
     * fifth.
     */
    private byte animSteps = 5;
    byte animStep = 1;
    int animTimer = 0;
    private boolean purchasePending = false;
    private int borderColor = 13395456;
    /**
     * Zero width means the animated box is closed.
     */
    int boxWidth = 0;
    int boxHeight;
    private boolean shopDialog = false;
    private int shopDialogType = 0;
    private int quantity = 0;
    boolean dialogDone = true;
    boolean dialogClosing = false;
    boolean sellingSide = false;
    public static boolean canSpend;
    private static String[] tabNames;
    private boolean redrawPending = false;
    static byte equipCursor;
    private static byte selectedEntry;
    private static byte buySellCursor;
    private byte popupKind = 0;
    private static int[] levelTable;
    private static int introStep;

    /** Draws the in-game menus, the title-screen states and the scrolling text lines. */
    public final void paintScreen(Graphics graphics) {
        // This is cleared at the start of every paint, before any drawing.
        redrawPending = false;
        // the first title line gets a drop shadow
        int firstTitle = 1;
        // The window test below is inclusive at both ends, so visibleCount + 1 items are drawn.
        // For example, firstVisible 2 and visibleCount 4 draw items 2 to 6.
        int lastVisible = firstVisible + visibleCount;
        int itemIndex = 0;
        graphics.setFont(plainFont);
        int arrowDrawn = 0;
        if (inGameMenu) {
            canSpend = true;
            // Values of 4 and up skip all menu drawing and show only the banner and the two bottom
            // labels.
            if (InGame.currentGame.invulnStartTime < 4) {
                // With no player yet, fadeStep selects one of the title-screen states instead of a
                // game menu page.
                if (InGame.currentGame.player == null) {
                    tabHighlight = false;
                    Sprite left = Sprite.frames[54][0];
                    left.draw(graphics, (GameCanvas.screenWidth >> 1) - left.width, 0);
                    Sprite.frames[54][1].draw(graphics, GameCanvas.screenWidth >> 1, 0);
                    Sprite title = Sprite.frames[52][4];
                    title.draw(graphics, GameCanvas.screenWidth - title.width >> 1, 37);
                    switch (fadeStep) {
                        case 4:
                            // Mode 15 suppresses the level list.
                            if (currentMode != 15) {
                                drawLevelList(graphics);
                            }
                            break;
                        case 10:
                            drawSaveSlots(graphics);
                            // The overwrite prompt is drawn only while confirmState is 1. Once its
                            // closing animation ends, confirmState returns to 0 and the prompt
                            // disappears.
                            if (confirmState == 1) {
                                if (dialogClosing) {
                                    dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 60, 12, "\u786e\u5b9a\u8986\u76d6?", dialogFont, 17);
                                    if (dialogDone) {
                                        animTimer = 0;
                                        animStep = 1;
                                        boxWidth = 0;
                                        boxHeight = 0;
                                        popupOpen = false;
                                        dialogClosing = false;
                                        confirmState = 0;
                                    }
                                    break;
                                }
                                dialogDone = drawTextBox(graphics, screenWidth2 >> 1, 60, 12, "\u786e\u5b9a\u8986\u76d6?", true, true, dialogFont, 17);
                            }
                            break;
                        case 11:
                            graphics.setColor(1);
                            graphics.fillRect(0, 0, screenWidth2, screenHeight);
                            IntroScreen.drawBackdrop(graphics);
                            break;
                        case 20:
                            IntroScreen.drawSoundSettings(graphics);
                            break;
                        case 22:
                            drawResult(graphics);
                            break;
                        case 33:
                            drawSaveSlots(graphics);
                            if (confirmState == 1) {
                                if (dialogClosing) {
                                    dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 60, 12, "\u786e\u5b9a\u8986\u76d6?", dialogFont, 17);
                                    if (dialogDone) {
                                        animTimer = 0;
                                        animStep = 1;
                                        boxWidth = 0;
                                        boxHeight = 0;
                                        popupOpen = false;
                                        dialogClosing = false;
                                        confirmState = 0;
                                    }
                                    break;
                                }
                                dialogDone = drawTextBox(graphics, screenWidth2 >> 1, 60, 12, "\u786e\u5b9a\u8986\u76d6?", true, true, dialogFont, 17);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (shopOpen) {
                    int halfWidth = Sprite.frames[54][0].width;
                    int panelWidth = Sprite.frames[54][0].width << 1;
                    Sprite topLeft = Sprite.frames[54][0];
                    topLeft.draw(graphics, 0, 0);
                    Sprite.frames[54][1].draw(graphics, 0 + topLeft.width, 0);
                    switch (shopPage) {
                        case 0:
                            {
                                drawColoredText(graphics, 13504785, 16708101, "\u795e\u79d8\u5546\u57ce", 0 + topLeft.width, 35, 17);
                                Sprite[] frame = Sprite.frames[51];
                                // This centres the 160-wide box within the two-sprite panel. For
                                // example, a half width of 120 gives x = (240 - 160) / 2 = 40.
                                int boxX = (halfWidth << 1) - 160 >> 1;
                                dialogFont.getHeight();
                                graphics.setColor(7471634);
                                graphics.fillRect(boxX, 80, 160, 72);
                                drawInsetFrame(graphics, frame, boxX, 80, 160, 72);
                                // The entry matching buySellIndex (0 or 1) is drawn in the
                                // highlight colour and the other in white.
                                if (buySellIndex == 0) {
                                    graphics.setColor(10079232);
                                    drawOutlinedText(graphics, "\u4e70\u5165", panelWidth >> 1, 97, 17, 0, 10079232);
                                } else {
                                    graphics.setColor(-1);
                                    drawOutlinedText(graphics, "\u4e70\u5165", panelWidth >> 1, 97, 17, 0, 16777215);
                                }
                                if (buySellIndex == 1) {
                                    graphics.setColor(10079232);
                                    drawOutlinedText(graphics, "\u5356\u51fa", panelWidth >> 1, 97 + dialogFont.getHeight() + 3, 17, 0, 10079232);
                                    break;
                                }
                                graphics.setColor(-1);
                                drawOutlinedText(graphics, "\u5356\u51fa", panelWidth >> 1, 97 + dialogFont.getHeight() + 3, 17, 0, 16777215);
                                break;
                            }
                        case 1:
                        case 2:
                            {
                                int[] tabIcons = { 6, 1 };
                                int tabX = 80;
                                Sprite.frames[43][1].draw(graphics, 66, 35);
                                for (int tab = 0; tab < 2; tab++) {
                                    // In the shop, fadeDir picks the category tab: 0 lists potions
                                    // and 1 lists equipment. sellingSide switches from the shop
                                    // stock to the player's own bags. Any other value leaves items
                                    // null.
                                    if (tab == fadeDir && tabHighlight) {
                                        Sprite.frames[73][0].draw(graphics, tabX - 5, 33);
                                        Sprite.frames[65][tabIcons[tab]].draw(graphics, tabX, 35);
                                    } else if (tab < tabIcons.length) {
                                        Sprite.frames[65][tabIcons[tab]].draw(graphics, tabX, 35);
                                    }
                                    tabX += 30;
                                }
                                Sprite.frames[43][0].draw(graphics, tabX, 35);
                                Vector items = null;
                                switch (fadeDir) {
                                    case 0:
                                        if (sellingSide) {
                                            items = Agent.potionBag;
                                            break;
                                        }
                                        items = shopPotions;
                                        break;
                                    case 1:
                                        if (sellingSide) {
                                            items = Agent.equipBag;
                                            break;
                                        }
                                        items = shopEquipment;
                                        break;
                                    default:
                                        break;
                                }
                                graphics.setColor(-1);
                                Sprite.frames[64][5].draw(graphics, 27, 65);
                                String goldText = "" + Player.gold;
                                Sprite.drawSmallStringTen(graphics, Sprite.frames[62], goldText, 27 + Sprite.frames[64][5].width + 3, 67, Sprite.frames[62][0].width);
                                boolean ownItems = false;
                                if (sellingSide) {
                                    ownItems = true;
                                }
                                drawItemGrid(graphics, 27, 85, items, 3, selectedEntry, buySellCursor, ownItems, false, equipCursor);
                                int dialogX = Sprite.frames[54][1].width;
                                if (shopDialog) {
                                    if (dialogClosing) {
                                        if (sellingSide) {
                                            // shopDialogType selects the message: 0, 1 or 2. Only
                                            // type 1 uses the quantity box, and while buying it
                                            // also marks a purchase pending until the box has
                                            // closed.
                                            if (shopDialogType == 1) {
                                                dialogDone = drawTextBoxPlain(graphics, dialogX, 92, 12, ActionNode.getText(48), dialogFont, 17);
                                            } else if (shopDialogType == 0) {
                                                dialogDone = drawTextBoxPlain(graphics, dialogX, 92, 12, ActionNode.getText(49), dialogFont, 17);
                                            } else if (shopDialogType == 2) {
                                                dialogDone = drawTextBoxPlain(graphics, dialogX, 92, 12, ActionNode.getText(46), dialogFont, 17);
                                            }
                                        } else {
                                            String text = null;
                                            if (shopDialogType == 1) {
                                                text = ActionNode.getText(51);
                                            } else if (shopDialogType == 0) {
                                                text = ActionNode.getText(52);
                                            } else if (shopDialogType == 2) {
                                                text = ActionNode.getText(50);
                                            }
                                            dialogDone = drawTextBoxPlain(graphics, dialogX, 92, 12, text, dialogFont, 17);
                                        }
                                        // This resets the shared grow state and the shop dialog
                                        // flags once the closing animation finishes.
                                        if (dialogDone) {
                                            purchasePending = false;
                                            animTimer = 0;
                                            animStep = 1;
                                            boxWidth = 0;
                                            boxHeight = 0;
                                            shopDialog = false;
                                            dialogClosing = false;
                                            shopDialogType = 0;
                                        }
                                    } else if (sellingSide) {
                                        if (shopDialogType == 1) {
                                            dialogDone = drawQuantityBox(graphics, dialogX, 92, 12, ActionNode.getText(48), true, dialogFont, 17);
                                        } else if (shopDialogType == 0) {
                                            dialogDone = drawTextBox(graphics, dialogX, 92, 12, ActionNode.getText(49), true, true, dialogFont, 17);
                                        } else if (shopDialogType == 2) {
                                            dialogDone = drawTextBox(graphics, dialogX, 92, 12, ActionNode.getText(46), true, true, dialogFont, 17);
                                        }
                                    } else {
                                        String text = null;
                                        if (shopDialogType == 1) {
                                            purchasePending = true;
                                            text = ActionNode.getText(51);
                                        } else if (shopDialogType == 0) {
                                            text = ActionNode.getText(52);
                                        } else if (shopDialogType == 2) {
                                            text = ActionNode.getText(50);
                                        }
                                        if (shopDialogType == 1) {
                                            dialogDone = drawQuantityBox(graphics, dialogX, 92, 12, text, true, dialogFont, 17);
                                        } else {
                                            dialogDone = drawTextBox(graphics, dialogX, 92, 12, text, true, true, dialogFont, 17);
                                        }
                                    }
                                    graphics.setColor(-1);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                } else {
                    Sprite left = Sprite.frames[54][0];
                    left.draw(graphics, (GameCanvas.screenWidth >> 1) - left.width, 0);
                    Sprite.frames[54][1].draw(graphics, GameCanvas.screenWidth >> 1, 0);
                    // The first tab icon sits 34 px in from the left edge of the centred panel;
                    // the left end cap is drawn 14 px before it.
                    int tabX = (GameCanvas.screenWidth >> 1) - left.width + 20 + 14;
                    // Screen 9 is drawn by drawShop and shows no tab strip.
                    if (fadeStep != 9) {
                        Sprite.frames[43][1].draw(graphics, tabX - 14, 37);
                        // at most five tabs are visible; scroll once the sixth is selected
                        int firstTab = 0;
                        if (fadeStep >= 5) {
                            // For example, fadeStep 6 shows tabs 2 to 6, so the selected tab is
                            // always the last of the five.
                            firstTab = fadeStep - 5 + 1;
                        }
                        // A tab index at or beyond tabNames.length is drawn only while it is the
                        // highlighted one.
                        for (int tab = firstTab; tab < firstTab + 5; tab++) {
                            if (tab == fadeStep && tabHighlight) {
                                Sprite.frames[73][0].draw(graphics, tabX - 5, 35);
                                Sprite.frames[65][tab].draw(graphics, tabX, 37);
                            } else if (tab < tabNames.length) {
                                Sprite.frames[65][tab].draw(graphics, tabX, 37);
                            }
                            tabX += 30;
                        }
                        Sprite.frames[43][0].draw(graphics, tabX, 37);
                    }
                    switch (fadeStep) {
                        case 0:
                            {
                                int barX = statusX;
                                Player player = InGame.currentGame.player;
                                player.drawFigure(InGame.currentGame.player.avatar.pose, graphics, barX, 130, 0, false, false);
                                barX += 60;
                                graphics.setColor(-1);
                                Sprite hpIcon = Sprite.frames[64][7];
                                hpIcon.draw(graphics, barX - hpIcon.width - 10, 78);
                                // The three bars are spaced 25 px apart, starting at y 80. Each
                                // icon is right-aligned 10 px before the bar.
                                drawStatBar(graphics, barX, 80, 179, 180, true, player.getHp(), player.maxHp, 1);
                                Sprite mpIcon = Sprite.frames[64][8];
                                mpIcon.draw(graphics, barX - mpIcon.width - 10, 103);
                                drawStatBar(graphics, barX, 105, 179, 181, true, player.getMp(), player.maxMp, 1);
                                Sprite expIcon = Sprite.frames[64][2];
                                expIcon.draw(graphics, barX - expIcon.width - 10, 128);
                                drawStatBar(graphics, barX, 130, 179, 182, true, (int) Player.experience, player.expToLevel, 1);
                                int labelX = statusX;
                                Sprite rowIcon = Sprite.frames[64][0];
                                drawIconLabel(graphics, Sprite.frames[64][0], statTexts[0], 4, labelX, 155);
                                // Stat rows are spaced by the first icon's height plus 4, assuming
                                // all row icons share that height.
                                int rowY = 155 + (4 + rowIcon.height);
                                drawIconLabel(graphics, Sprite.frames[64][4], statTexts[1], 4, labelX, rowY);
                                rowY += 4 + rowIcon.height;
                                drawIconLabel(graphics, Sprite.frames[64][9], statTexts[2], 4, labelX, rowY);
                                rowY += 4 + rowIcon.height;
                                drawIconLabel(graphics, Sprite.frames[64][3], statTexts[3], 4, labelX, rowY);
                                rowY += 4 + rowIcon.height;
                                drawIconLabel(graphics, Sprite.frames[64][2], statTexts[4], 4, labelX, rowY);
                                break;
                            }
                        case 1:
                            {
                                int figureWidth = Sprite.frames[116][0].width;
                                int panelWidth = Sprite.frames[54][0].width << 1;
                                int panelX = GameCanvas.screenWidth - panelWidth >> 1;
                                Sprite.frames[116][0].draw(graphics, panelX + (panelWidth - figureWidth) / 2, 60);
                                // The six worn slots map equipCursor 0..5 to equippedItems indices
                                // 1, 5, 2, 4, 0 and 3. Values from 6 up address the bag grid
                                // below, offset by 6.
                                drawFrame(graphics, Sprite.frames[42][0], Agent.equippedItems[1], panelX + 29 + (panelWidth / 2 - 20) / 2, 61, equipCursor == 0);
                                drawFrame(graphics, Sprite.frames[42][1], Agent.equippedItems[5], panelX + (panelWidth / 2 - 20) / 2 + panelWidth / 2 - 21, 60,
                                        equipCursor == 1);
                                Sprite slotFrame = Sprite.frames[42][3];
                                drawFrame(graphics, slotFrame, Agent.equippedItems[2], panelX + (panelWidth / 2 - 20) / 2 + slotFrame.width - 28, 93, equipCursor == 2);
                                drawFrame(graphics, Sprite.frames[42][2], Agent.equippedItems[4], 165, 107, equipCursor == 3);
                                drawFrame(graphics, Sprite.frames[42][4], Agent.equippedItems[0], panelX + (panelWidth / 2 - 20) / 2 + 11, 142, equipCursor == 4);
                                drawFrame(graphics, Sprite.frames[42][5], Agent.equippedItems[3], panelX + (panelWidth / 2 - 20) / 2 + panelWidth / 2 - 4, 153,
                                        equipCursor == 5);
                                graphics.setColor(10053222);
                                graphics.fillRect(screenWidth2 - 145 >> 1, 181, 145 + (Sprite.frames[51][0].height >> 1),
                                        55 + (Sprite.frames[51][0].height >> 1));
                                drawPanel(graphics, Sprite.frames[51], screenWidth2 - 145 >> 1, 181, 145, 55);
                                drawItemGrid(graphics, 40, 185, Agent.equipBag, 2, selectedEntry, buySellCursor, false, true, equipCursor - 6);
                                // The clip is reset to a fixed 240x320 area, independent of the
                                // screen size fields.
                                graphics.setClip(0, 0, 240, 320);
                                if (showEquipInfo) {
                                    Sprite infoFrame = Sprite.frames[42][6];
                                    String title = "\u88c5\u5907\u5c5e\u6027";
                                    int infoWidth = (Sprite.frames[54][0].width << 1) - 40;
                                    int infoHeight = Sprite.frames[54][0].height - 40;
                                    int centerX;
                                    int textX = centerX = screenWidth2 >> 1;
                                    if (dialogClosing) {
                                        // shrink the info box step by step
                                        int corner = Sprite.frames[51][0].width;
                                        int boxCenterX = centerX - ((corner << 1) + infoWidth >> 1) + (infoWidth >> 1);
                                        int boxCenterY = 25 + (infoHeight >> 1);
                                        if (boxWidth > 0) {
                                            // animTimer is reset to 0 after every step, so the
                                            // test below always passes and the box changes size
                                            // once per paint.
                                            animTimer++;
                                            if (animTimer > 0) {
                                                animStep--;
                                                // animStep is decremented before the size is
                                                // computed, so the box steps back down through the
                                                // grow sizes. With infoWidth 160 and 5 steps, the
                                                // width goes 128, 96, 64, 32, 0, and the box is done
                                                // when animStep reaches 0.
                                                boxWidth = infoWidth / animSteps * animStep;
                                                boxHeight = infoHeight / animSteps * animStep;
                                                animTimer = 0;
                                            }
                                        }
                                        graphics.setColor(7471634);
                                        graphics.fillRect(boxCenterX - boxWidth / 2, boxCenterY - boxHeight / 2 + 1,
                                                boxWidth + (corner << 1) - 1, boxHeight + (corner << 1) - 2);
                                        drawInsetFrame(graphics, Sprite.frames[51], boxCenterX - boxWidth / 2, boxCenterY - boxHeight / 2,
                                                (corner << 1) + boxWidth, (corner << 1) + boxHeight);
                                        int boxLeft = boxCenterX - (boxWidth >> 1);
                                        int boxRight = boxCenterX - (boxWidth >> 1) + (corner << 1) + boxWidth - 1;
                                        int boxTop = boxCenterY - boxHeight / 2;
                                        int boxBottom = boxCenterY - boxHeight / 2 + (corner << 1) + boxHeight - 1;
                                        graphics.drawLine(boxLeft + 3, boxTop, boxRight - 6, boxTop);
                                        graphics.drawLine(boxLeft + 3, boxBottom, boxRight - 6, boxBottom);
                                        graphics.drawLine(boxLeft, boxTop + 3, boxLeft, boxBottom - 6);
                                        graphics.drawLine(boxRight, boxTop + 3, boxRight, boxBottom - 6);
                                        boolean done;
                                        // The box counts as closed once animStep is back to 0. The
                                        // last branch covers a box that was closed with zero width
                                        // while animStep was not 0; it also restores the
                                        // full-screen clip.
                                        if (animStep == 0) {
                                            done = true;
                                        } else if (boxWidth > 0) {
                                            done = false;
                                        } else {
                                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                            done = true;
                                        }
                                        dialogDone = done;
                                        // This restores the grow state (step 1, zero size), so the
                                        // next box opens from nothing. It also drops every menu
                                        // and popup flag, so the equipment screen returns to plain
                                        // navigation.
                                        if (dialogDone) {
                                            animTimer = 0;
                                            animStep = 1;
                                            boxWidth = 0;
                                            boxHeight = 0;
                                            popupOpen = false;
                                            menuOpen = false;
                                            showEquipInfo = false;
                                            dialogClosing = false;
                                        }
                                        break;
                                    }
                                    int canUpgrade = 1;
                                    UnitStats item = (UnitStats) Agent.currentItem;
                                    String upgradeText = "\u5347\u7ea7";
                                    // At max level canUpgrade drops to 0, so no preview is shown
                                    // and the cost is printed as 0. A shortage of souls only
                                    // changes the label; canUpgrade stays 1 and the preview and
                                    // cost still show.
                                    if (item.level == item.maxLevel) {
                                        canUpgrade = 0;
                                        upgradeText = "\u4e0d\u53ef\u5347\u7ea7";
                                    } else if (item.upgradeCost > Player.souls) {
                                        upgradeText = "\u5347\u7ea7\u9b42\u6570\u4e0d\u591f";
                                    }
                                    // grow the info box step by step
                                    int corner = Sprite.frames[51][0].width;
                                    int boxCenterX = centerX - (infoWidth + (corner << 1) >> 1) + (infoWidth >> 1);
                                    int boxCenterY = 25 + (infoHeight >> 1);
                                    // This grows the box by infoWidth / animSteps per paint while
                                    // the next step still fits. With infoWidth 160 the width goes
                                    // 32, 64, 96, 128 and then snaps to 160, leaving animStep at 5
                                    // for the shrink. The snap also absorbs the integer-division
                                    // remainder, for example 163 / 5 = 32.
                                    if (boxWidth + infoWidth / animSteps < infoWidth) {
                                        animTimer++;
                                        if (animTimer > 0) {
                                            boxWidth = infoWidth / animSteps * animStep;
                                            boxHeight = infoHeight / animSteps * animStep;
                                            animStep++;
                                            animTimer = 0;
                                        }
                                    } else {
                                        boxWidth = infoWidth;
                                        boxHeight = infoHeight;
                                    }
                                    graphics.setColor(7471634);
                                    graphics.fillRect(boxCenterX - boxWidth / 2 + 1, boxCenterY - boxHeight / 2 + 1,
                                            boxWidth + (corner << 1) - 1 - 1, boxHeight + (corner << 1) - 2);
                                    drawInsetFrame(graphics, Sprite.frames[51], boxCenterX - boxWidth / 2, boxCenterY - boxHeight / 2,
                                            (corner << 1) + boxWidth, (corner << 1) + boxHeight);
                                    graphics.setColor(70, 26, 44);
                                    int boxLeft = boxCenterX - (boxWidth >> 1);
                                    int boxRight = boxCenterX - (boxWidth >> 1) + (corner << 1) + boxWidth - 1;
                                    int boxTop = boxCenterY - boxHeight / 2;
                                    int boxBottom = boxCenterY - boxHeight / 2 + (corner << 1) + boxHeight - 1;
                                    // The border lines start 3 px in and stop 6 px short of the
                                    // far edge on each side.
                                    graphics.drawLine(boxLeft + 3, boxTop, boxRight - 6, boxTop);
                                    graphics.drawLine(boxLeft + 3, boxBottom, boxRight - 6, boxBottom);
                                    graphics.drawLine(boxLeft, boxTop + 3, boxLeft, boxBottom - 6);
                                    graphics.drawLine(boxRight, boxTop + 3, boxRight, boxBottom - 6);
                                    boolean done;
                                    // The title, the key labels and the item details are drawn
                                    // only on the paint where the box has reached full size, never
                                    // while it is still growing.
                                    if (boxWidth < infoWidth) {
                                        done = false;
                                    } else {
                                        Sprite[] keys = Sprite.frames[121];
                                        keys[0].draw(graphics, 0, screenHeight - keys[0].height);
                                        keys[1].draw(graphics, screenWidth2 - keys[1].width, screenHeight - keys[1].height);
                                        graphics.setColor(16186058);
                                        graphics.setClip(0, 0, screenWidth2, screenHeight);
                                        // Anchor 17 is TOP|HCENTER, 36 is BOTTOM|LEFT and 40 is
                                        // BOTTOM|RIGHT in the Graphics anchor constants. An anchor
                                        // of 0 elsewhere draws from the top-left corner.
                                        drawColoredText(graphics, borderColor, -1, title, boxCenterX + 5, boxTop + 5, 17);
                                        boxBottom -= 2;
                                        drawColoredText(graphics, borderColor, -1, upgradeText, boxLeft + 3 + 5, boxBottom, 36);
                                        drawColoredText(graphics, borderColor, -1, "\u5426", boxRight - 2 - 5, boxBottom, 40);
                                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                        done = true;
                                    }
                                    dialogDone = done;
                                    if (dialogDone) {
                                        int lineHeight = dialogFont.getHeight();
                                        int textY = 25 + (lineHeight + 10);
                                        drawFrame(graphics, infoFrame, item, centerX - (infoWidth >> 1) + 5, textY + 5, false);
                                        graphics.setColor(-1);
                                        graphics.setFont(dialogFont);
                                        textX -= 10;
                                        graphics.drawString("\u5f53\u524d\u7ea7\u6570:" + item.level, textX, textY, 0);
                                        textY += lineHeight;
                                        graphics.drawString("\u6700\u5927\u7ea7\u6570:" + item.maxLevel, textX, textY, 0);
                                        textY += lineHeight;
                                        int infoX = centerX - (infoWidth >> 1) + 5;
                                        graphics.drawString("\u5f53\u524d\u9b42:" + Player.souls, infoX, textY, 0);
                                        textY += lineHeight;
                                        graphics.drawString("\u6d88\u8017\u9b42:" + (canUpgrade != 0 ? (int) item.upgradeCost : 0), infoX, textY, 0);
                                        textY += lineHeight;
                                        drawColoredText(graphics, borderColor, -1, "\u5347\u7ea7\u540e\u7684\u5c5e\u6027:", infoX, textY, 0);
                                        textY += lineHeight;
                                        graphics.setColor(13869698);
                                        graphics.fillRect(infoX - 2, textY, infoWidth - 10 + 4, infoHeight - (textY - 25) - 15);
                                        graphics.setColor(0);
                                        if (item.kind == 0) {
                                            String attackText = item.attack + "";
                                            new StringBuffer().append(item.bonus).append("").toString();
                                            if (canUpgrade != 0) {
                                                // This is the preview value after one more level:
                                                // attack + (level + 1) * attackGrowth / 10, using
                                                // integer division. For example, attack 50, level 2
                                                // and growth 15 give 50 + 45 / 10 = 54.
                                                attackText = item.attack + "->" + (item.attack + (item.level + 1) * item.attackGrowth / 10);
                                                new StringBuffer().append(item.bonus).append("->").append(item.bonus + item.bonusGrowth)
                                                        .toString();
                                            }
                                            graphics.drawString("\u653b\u51fb\u529b:" + attackText, infoX, textY, 0);
                                            break;
                                        }
                                        String defenseText = "" + item.defense;
                                        if (canUpgrade != 0) {
                                            // Defense uses the same formula as attack. For
                                            // example, defense 20, level 0 and growth 25 give 20 +
                                            // 25 / 10 = 22.
                                            defenseText = item.defense + "->" + (item.defense + (item.level + 1) * item.defenseGrowth / 10);
                                        }
                                        graphics.drawString("\u9632\u5fa1\u529b:" + defenseText, infoX, textY, 0);
                                    }
                                    break;
                                }
                                String menuText;
                                if (sellMode) {
                                    if (!menuOpen && !popupOpen) {
                                        break;
                                    }
                                    if (dialogClosing) {
                                        dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 100, 12, "\u786e\u5b9a\u5356\u51fa?",
                                                dialogFont, 17);
                                        if (dialogDone) {
                                            animTimer = 0;
                                            animStep = 1;
                                            boxWidth = 0;
                                            boxHeight = 0;
                                            popupOpen = false;
                                            sellMode = false;
                                            menuOpen = false;
                                            dialogClosing = false;
                                        }
                                        break;
                                    }
                                    menuText = "\u786e\u5b9a\u5356\u51fa?";
                                } else {
                                    if (!menuOpen && !popupOpen) {
                                        break;
                                    }
                                    UnitStats item = (UnitStats) Agent.currentItem;
                                    if (dialogClosing) {
                                        // A worn slot (equipCursor below 6) offers removal plus
                                        // upgrade. popupKind records which popup text was opened
                                        // (0 for slot 4, 1 for the other worn slots, 2 for a bag
                                        // item), so the closing animation shrinks the same text.
                                        if (equipCursor < 6) {
                                            String text = "\u5378\u4e0b|\u5347\u7ea7";
                                            if (popupKind == 0) {
                                                if (popupOpen) {
                                                    text = ActionNode.getText(86);
                                                }
                                                dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 100, 12, text, dialogFont, 17);
                                            } else {
                                                if (popupOpen) {
                                                    text = ActionNode.getText(68);
                                                }
                                                dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 100, 12, text, dialogFont, 17);
                                            }
                                        } else {
                                            String text = "\u88c5\u5907|\u5347\u7ea7";
                                            if (Agent.currentItem != null && Agent.currentItem.sellPrice > 0) {
                                                text = text + "|\u5356\u51fa";
                                            }
                                            if (popupOpen) {
                                                text = ActionNode.getText(69);
                                            }
                                            dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 100, 12, text, dialogFont, 17);
                                        }
                                        if (dialogDone) {
                                            animTimer = 0;
                                            animStep = 1;
                                            boxWidth = 0;
                                            boxHeight = 0;
                                            popupOpen = false;
                                            menuOpen = false;
                                            dialogClosing = false;
                                        }
                                        break;
                                    }
                                    if (equipCursor < 6) {
                                        if (equipCursor == 4) {
                                            String text = "\u5378\u4e0b";
                                            // The upgrade option is offered only when the item has
                                            // a positive maxLevel.
                                            if (item.maxLevel > 0) {
                                                text = text + "|\u5347\u7ea7";
                                            }
                                            if (popupOpen) {
                                                text = ActionNode.getText(86);
                                                popupKind = 0;
                                            }
                                            dialogDone = drawTextBox(graphics, screenWidth2 >> 1, 100, 12, text, true, true, dialogFont, 17);
                                            break;
                                        }
                                        String text = "\u5378\u4e0b";
                                        if (item.maxLevel > 0) {
                                            text = text + "|\u5347\u7ea7";
                                        }
                                        if (popupOpen) {
                                            popupKind = 1;
                                            text = ActionNode.getText(68);
                                        }
                                        dialogDone = drawTextBox(graphics, screenWidth2 >> 1, 100, 12, text, true, true, dialogFont, 17);
                                        break;
                                    }
                                    menuText = "\u88c5\u5907";
                                    if (item.maxLevel > 0) {
                                        menuText = menuText + "|\u5347\u7ea7";
                                    }
                                    // The sell option is offered only for items with a positive
                                    // sellPrice.
                                    if (Agent.currentItem.sellPrice > 0) {
                                        menuText = menuText + "|\u5356\u51fa";
                                    }
                                    if (popupOpen) {
                                        popupKind = 2;
                                        menuText = ActionNode.getText(69);
                                    }
                                }
                                dialogDone = drawTextBox(graphics, screenWidth2 >> 1, 100, 12, menuText, true, true, dialogFont, 17);
                                break;
                            }
                        case 2:
                            {
                                drawItemGrid(graphics, 40, 85, Agent.potionBag, 3, selectedEntry, buySellCursor, true, false, equipCursor);
                                blinkCounter++;
                                // The scroll hint shows only when the bag holds at least 15
                                // potions (size / 5 >= 3). It is skipped on every tenth paint,
                                // which makes it blink.
                                if (blinkCounter % 10 != 0 && Agent.potionBag.size() / 5 >= 3) {
                                    Sprite.frames[57][3].draw(graphics, 204, 155);
                                }
                                graphics.setColor(-1);
                                Sprite.frames[64][5].draw(graphics, 40, 65);
                                String goldText = "" + Player.gold;
                                Sprite.drawSmallStringTen(graphics, Sprite.frames[62], goldText, 40 + Sprite.frames[64][5].width + 3, 67, Sprite.frames[62][0].width);
                                String options = "\u4f7f\u7528|\u5356\u51fa";
                                if (sellMode) {
                                    if (!menuOpen && !popupOpen) {
                                        break;
                                    }
                                    if (dialogClosing) {
                                        dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 100, 12, "\u6570\u91cf", dialogFont, 17);
                                        if (dialogDone) {
                                            animTimer = 0;
                                            animStep = 1;
                                            boxWidth = 0;
                                            boxHeight = 0;
                                            popupOpen = false;
                                            sellMode = false;
                                            menuOpen = false;
                                            dialogClosing = false;
                                            // Closing the sell-quantity box also clears the chosen
                                            // quantity, so the next sale starts from 0.
                                            quantity = 0;
                                        }
                                        break;
                                    }
                                    dialogDone = drawQuantityBox(graphics, screenWidth2 >> 1, 100, 12, ActionNode.getText(48), true, dialogFont, 17);
                                    break;
                                }
                                if (popupOpen) {
                                    if (dialogClosing) {
                                        dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 105, 12, options, dialogFont, 17);
                                        if (dialogDone) {
                                            animTimer = 0;
                                            animStep = 1;
                                            boxWidth = 0;
                                            boxHeight = 0;
                                            popupOpen = false;
                                            dialogClosing = false;
                                        }
                                        break;
                                    }
                                    dialogDone = drawTextBox(graphics, screenWidth2 >> 1, 105, 12, options, true, true, dialogFont, 17);
                                }
                                break;
                            }
                        case 3:
                            drawDetails(graphics);
                            break;
                        case 4:
                            drawUpgradePanel(graphics);
                            break;
                        case 5:
                            if (currentMode != 15) {
                                drawLevelList(graphics);
                            }
                            break;
                        case 9:
                            drawShop(graphics);
                            break;
                        case 10:
                            drawSaveSlots(graphics);
                            if (confirmState == 1) {
                                if (dialogClosing) {
                                    dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 60, 12, "\u786e\u5b9a\u8986\u76d6?", dialogFont, 17);
                                    if (dialogDone) {
                                        animTimer = 0;
                                        animStep = 1;
                                        boxWidth = 0;
                                        boxHeight = 0;
                                        popupOpen = false;
                                        dialogClosing = false;
                                        confirmState = 0;
                                    }
                                    break;
                                }
                                dialogDone = drawTextBox(graphics, screenWidth2 >> 1, 60, 12, "\u786e\u5b9a\u8986\u76d6?", true, true, dialogFont, 17);
                            }
                            break;
                        case 11:
                            graphics.setColor(1);
                            graphics.fillRect(0, 0, screenWidth2, screenHeight);
                            IntroScreen.drawBackdrop(graphics);
                            break;
                        case 20:
                            IntroScreen.drawSoundSettings(graphics);
                            break;
                        case 22:
                            drawResult(graphics);
                            break;
                        case 33:
                            drawSaveSlots(graphics);
                            if (confirmState == 1) {
                                if (dialogClosing) {
                                    dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 60, 12, "\u786e\u5b9a\u8986\u76d6?", dialogFont, 17);
                                    if (dialogDone) {
                                        animTimer = 0;
                                        animStep = 1;
                                        boxWidth = 0;
                                        boxHeight = 0;
                                        popupOpen = false;
                                        dialogClosing = false;
                                        confirmState = 0;
                                    }
                                    break;
                                }
                                dialogDone = drawTextBox(graphics, screenWidth2 >> 1, 60, 12, "\u786e\u5b9a\u8986\u76d6?", true, true, dialogFont, 17);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                Sprite left = Sprite.frames[54][0];
                left.draw(graphics, (GameCanvas.screenWidth >> 1) - left.width, 0);
                Sprite.frames[54][1].draw(graphics, GameCanvas.screenWidth >> 1, 0);
                Sprite banner = Sprite.frames[133][0];
                banner.draw(graphics, GameCanvas.screenWidth - banner.width >> 1, 19);
                drawOutlinedText(graphics, "\u514d\u8d39\u4e0a\u4f20(\u4e0d\u542b\u901a\u4fe1\u8d39)", 0, viewHeight, 36, 0, 16724736);
                drawOutlinedText(graphics, "\u8fd4\u56de\u6e38\u620f", viewWidth, viewHeight, 40, 0, -1);
            }
        } else {
            switch (currentMode) {
                case 0:
                    // The player selector appears only once levelTable[3] has reached introStep *
                    // 3.
                    if (levelTable[3] >= introStep * 3) {
                        drawPlayerSelector(graphics);
                    }
                    break;
                case 10:
                case 33:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    IntroScreen.drawBackdrop(graphics);
                    drawSaveSlots(graphics);
                    break;
                case 11:
                case 12:
                    IntroScreen.drawBackdrop(graphics);
                    break;
                case 20:
                    IntroScreen.drawSoundSettings(graphics);
                    break;
                case 21:
                    {
                        Sprite.frames[44][0].draw(graphics, 0, 0);
                        Sprite.frames[44][1].draw(graphics, viewWidth >> 1, 0);
                        Sprite.frames[184][0].draw(graphics, viewWidth - Sprite.frames[184][0].width >> 1, 35);
                        Sprite leftIcon = Sprite.frames[45][0];
                        Sprite middleIcon = Sprite.frames[47][0];
                        Sprite rightIcon = Sprite.frames[49][0];
                        int centerX = viewWidth >> 1;
                        int baseY = (viewHeight >> 1) + 72;
                        // The selected difficulty (0, 1 or 2) draws its icon from the next frame
                        // set. The left icon overlaps the middle one by 10 px, and all three are
                        // bottom-aligned at baseY.
                        if (difficulty == 0) {
                            leftIcon = Sprite.frames[46][0];
                        }
                        leftIcon.draw(graphics, centerX - (middleIcon.width >> 1) - leftIcon.width + 10, baseY - leftIcon.height);
                        if (difficulty == 1) {
                            middleIcon = Sprite.frames[48][0];
                        }
                        middleIcon.draw(graphics, centerX - (middleIcon.width >> 1), baseY - middleIcon.height);
                        if (difficulty == 2) {
                            rightIcon = Sprite.frames[50][0];
                        }
                        rightIcon.draw(graphics, centerX + (middleIcon.width >> 1), baseY - rightIcon.height);
                        if (!InGame.normalModeCleared) {
                            // This hint is shown until normal mode is cleared. It is wrapped to
                            // the screen width minus 40 and stacked upward from the view bottom.
                            // For example, 2 lines with a height of 12 and viewHeight 320 land at
                            // y 296 and 308.
                            String[] lines = TextResource.wrapText("\u5b8c\u6210\u666e\u901a\u6a21\u5f0f\u624d\u53ef\u9009\u62e9\u56f0\u96be\u6a21\u5f0f",
                                    GameCanvas.screenWidth - 40, plainFont, '|');
                            for (int line = 0; line < lines.length; line++) {
                                drawOutlinedText(graphics, lines[line], GameCanvas.screenWidth >> 1,
                                        viewHeight - lines.length * dialogFont.getHeight() + line * dialogFont.getHeight(), 17, 0, 16777215);
                            }
                        }
                        break;
                    }
                case 22:
                    drawResult(graphics);
                    break;
                case 24:
                    drawInfoPage(graphics);
                    break;
                case 31:
                    graphics.setClip(0, 0, screenWidth2, screenHeight);
                    IntroScreen.drawBackdrop(graphics);
                    break;
                case 32:
                    IntroScreen.drawBackdrop(graphics);
                    graphics.setColor(-1);
                    graphics.drawString("\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
                    break;
                default:
                    break;
            }
        }
        int lineY = 20;
        for (int line = 0; line < lineCount; line++) {
            switch (lineTypes[line]) {
                case 0:
                    // Images are drawn 20 px above lineY, so with lineY starting at 20 the first
                    // image sits at y 0. A missing image adds only the fixed spacing.
                    if (lineImages[line] != null) {
                        lineImages[line].draw(graphics, viewWidth - lineImages[line].width >> 1, lineY - 20);
                    }
                    if (lineImages[line] != null) {
                        lineY += lineImages[line].height;
                    }
                    lineY += 4;
                    break;
                case 3:
                    graphics.setColor(15654382);
                    if (wrappedLines[line] != null) {
                        int first = 0;
                        int end = wrappedLines[line].length;
                        // In paged mode only linesPerPage rows starting at pageIndex *
                        // linesPerPage are drawn, and the last page is cut at the array end. For
                        // example, 3 rows per page, page 2 and 7 rows draws row 6 only. A page
                        // past the end draws nothing.
                        if (paged) {
                            first = pageIndex * linesPerPage;
                            end = first + linesPerPage;
                            if (end > wrappedLines[line].length) {
                                end = wrappedLines[line].length;
                            }
                        }
                        for (int row = first; row < end; row++) {
                            graphics.drawString(wrappedLines[line][row], viewWidth >> 1, lineY + textOffsetY - 1, 17);
                            lineY += textLineHeight;
                        }
                    } else if (lineTexts[line] != null) {
                        // Later title lines fall back to smallFont in the colour set above. Only
                        // the first one is switched to plainFont, drawn once 1 px left and 1 px
                        // down in a dark colour, then redrawn on top in the lighter colour.
                        graphics.setFont(smallFont);
                        if (firstTitle != 0) {
                            firstTitle = 0;
                            graphics.setColor(-11903629);
                            graphics.setFont(plainFont);
                            graphics.drawString(lineTexts[line], (viewWidth >> 1) - 1, lineY + textOffsetY + 1 - 1, 17);
                            graphics.setColor(-5459259);
                        }
                        graphics.drawString(lineTexts[line], viewWidth >> 1, lineY + textOffsetY - 1, 17);
                        lineY += textLineHeight;
                    }
                    lineY += 4;
                    break;
                case 4:
                    {
                        // The separator spans 100/255 of the view width and is centred. For
                        // example, a width of 240 gives a 94 px line starting at x 73.
                        int lineWidth = viewWidth * 100 / 255;
                        int lineX = viewWidth - lineWidth >> 1;
                        int separatorY = lineY + 2;
                        graphics.setColor(-1);
                        graphics.drawLine(lineX, separatorY, lineX + lineWidth, separatorY);
                        lineY += 4;
                        break;
                    }
                case 5:
                    lineY += 2;
                    break;
                default:
                    // The cursor row is recorded even when it lies outside the visible window.
                    // cursorY is copied from it only on the paint after syncCursor is set; the
                    // flag is then cleared and later paints leave cursorY alone here.
                    if (itemIndex == cursorIndex) {
                        selectedY = lineY;
                        if (syncCursor) {
                            cursorY = selectedY;
                            syncCursor = false;
                        }
                        cursorWidth = smallFont.stringWidth(lineTexts[line]) + cursorPadding;
                    }
                    if (itemIndex >= firstVisible && itemIndex <= lastVisible) {
                        int shade = itemShades[itemIndex];
                        if (shade != 255) {
                            // Any shade below 255 is tinted toward blue: red is shade - 37 and
                            // green is shade - 48, each clamped at 0. For example, 200 gives (163,
                            // 152, 200) and 30 gives (0, 0, 30). Only exactly 255 draws as
                            // grey-white. The blue value is passed to setColor unclamped, so a
                            // shade must stay within 0..255.
                            int red = shade - 37;
                            if (red < 0) {
                                red = 0;
                            }
                            int green = shade - 48;
                            if (green < 0) {
                                green = 0;
                            }
                            graphics.setColor(red, green, shade);
                        } else {
                            graphics.setColor(shade, shade, shade);
                        }
                        graphics.drawString(lineTexts[line], viewWidth >> 1, lineY + textOffsetY - 1, 17);
                        lineY += menuLineHeight;
                        // An item directly followed by a wrapped text line is pulled up 8 px. The
                        // last line is excluded so lineTypes is not read past lineCount.
                        if (line != lineCount - 1 && lineTypes[line + 1] == 3) {
                            lineY -= 8;
                        }
                    } else {
                        // An item outside the visible window still counts toward itemIndex, but
                        // this minus 4 cancels the plus 4 added after every line, so a hidden item
                        // takes no vertical space.
                        lineY -= 4;
                        if (itemIndex < firstVisible && arrowDrawn == 0) {
                            arrowDrawn = 1;
                            ((Sprite) null).draw(graphics, viewWidth - ((Sprite) null).width >> 1, lineY - ((Sprite) null).height - 3);
                        }
                        if (itemIndex > lastVisible) {
                            arrowDrawn = 1;
                            ((Sprite) null).draw(graphics, viewWidth - ((Sprite) null).width >> 1, lineY + 3);
                        }
                    }
                    itemIndex++;
                    break;
            }
            // Every line gets 4 px of spacing here. Image, text and separator lines have already
            // added another 4 inside their case, and menu items have added menuLineHeight.
            lineY += 4;
        }
        // The left key shows when forced, or when it is not hidden, softKeyIndex is non-negative
        // and the mode is not 18.
        if (showLeftKey || !hideLeftKey && softKeyIndex >= 0 && currentMode != 18) {
            Sprite leftKey = Sprite.frames[121][0];
            leftKey.draw(graphics, 0, viewHeight - leftKey.height);
        }
        if (showRightKey) {
            Sprite rightKey = Sprite.frames[121][1];
            rightKey.draw(graphics, viewWidth - rightKey.width, viewHeight - rightKey.height);
        }
    }
}
