import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class GameScreen
  implements Runnable
{
  public static int expMultiplier = 1;
  private String[] menuTexts;
  private static int firstVisibleRow;
  private int gridRows = 6;
  private static int gridCursor;
  private int confirmStep = 0;
  public static boolean paused;
  private static int menuTop = 75;
  private static boolean optionChosen;
  private static boolean resumePending;
  private static boolean firstRun = true;
  private static String[] playerNames = {"s24_player0", "s24_player1", "s24_player2"};
  private static boolean[] slotFlags = new boolean[3];
  private static byte[] itemLevels = new byte[3];
  private static byte[] recordFlags = new byte[3];
  private static String[] itemNames = new String[3];
  public static final Font bigFont = Font.getFont(0, 1, 16);
  public static final Font smallFont = Font.getFont(0, 1, 8);
  public static byte pendingMode;
  private Sprite[] sprites;
  public static byte launchMode;
  private static long[] timestamps;
  private static long[] durations;
  private static boolean suppressReturn;
  public static GameCanvas displayHost;
  private static byte colorIndex;
  public static String statusText;
  public static byte currentStage;
  public static byte difficulty;
  private static String currentLabel;
  private static boolean needsBackground;
  private static byte backRow;
  private static boolean dialogOpen;
  private static int[] levelTable;
  private static int optionCount;
  private static int selectableIndex;
  private boolean busy;
  public byte state = -1;
  private Sprite background;
  public byte scrollMin = 20;
  public boolean cyclic;
  private byte[] rowTypes;
  public static byte currentMode;
  private byte rowCount;
  private int visibleRows;
  private int rowHeight;
  private int cursor;
  private int scrollTop;
  private int targetY;
  private int baseY;
  private int animValue = 50;
  private int animTarget;
  private int optionTotal;
  private int valueIndex;
  private int scrollY;
  private boolean resultFlag;
  private boolean rowIsLast;
  private boolean autoRepeat = true;
  public int screenWidth2 = GameCanvas.screenWidth;
  private int bonusPoints = 0;
  private int colorMid = 3381555;
  public static Vector bagItems;
  public static Vector bagItems2;
  private byte subCursor = 0;
  public static String caption;
  private static int lastLevel;
  public static boolean isLoading;
  private static boolean upgradePending;
  private static boolean promptActive;
  public int selectedEntry = 0;
  private int buySellCursor = 0;
  public boolean confirmed = false;
  public static boolean confirmPressed;
  private static boolean confirmAccepted;
  static boolean flagA;
  static boolean flagB;
  private boolean canMove;
  private boolean canAttack;
  private boolean canUse;
  private boolean canSave;
  private boolean canLoad;
  private static boolean modeLocked;
  public static byte optionIndex;
  private byte shopTab = 0;
  private byte shopTabCount = 2;
  static byte fadeStep;
  private int menuDelay = initialDelay;
  private boolean closing;
  static Font dialogFont;
  private int scrollTimer = 0;
  byte mAniStep = 1;
  int mFrameIndex = 0;
  private int menuOptionCount = 1;
  int textOffsetX = 0;
  int textOffsetY;
  private boolean quantityMode = false;
  private int buySellStep = 0;
  private int quantity = 1;
  private int digitColumn = 0;
  private int onesDigit = 1;
  private int tensDigit = 0;
  boolean dialogResult = true;
  boolean actionDone = false;
  boolean sellMode = false;
  public static boolean canSpend;
  private static String[] tabLabels;
  private String dialogText = "";
  private boolean firstLoad = false;
  private Agent dialog;
  private byte defaultAlign = 1;
  private int statusPage = 0;
  private byte statusKind = 0;
  private int cursorPos = -1;
  private int cursorSize = 8;
  private boolean cursorVisible = false;
  private int tickCount = 0;
  private int lastTransfer = 0;
  static byte selectedSlot;
  private static byte gridRowCount;
  private static byte gridColumns;
  private byte pageOffset = 0;
  private byte scrollRow = 0;
  private byte equipTarget = 0;
  private Skill selectedSkill;
  private static int[] progress;
  private static int progressUnit;

  /**
   * Reads GameCanvas.keyState as a bitmask once per call and dispatches on currentMode. The casts
   * of this to InGame in several branches need the instance to be an InGame; any other GameScreen
   * would throw ClassCastException there.
   */
  public final void handleInput()
  {
        int keys = GameCanvas.keyState;
        boolean up = (keys & 2) != 0;
        boolean down = (keys & 4) != 0;
        boolean left = (keys & 8) != 0;
        boolean right = (keys & 0x10) != 0;
        // Fire counts as pressed when either bit 0x20 or bit 0x40 is set.
        boolean fire = (keys & 0x60) != 0;
        boolean ctrl = (keys & 0x80) != 0;
        // These five fields take the raw key bits 0x1000, 0x4000, 0x2000, 0x400 and 0x800 for this
        // frame. They are reassigned on every call, so they never carry a press into the next
        // frame.
        canMove = (keys & 0x1000) != 0;
        canAttack = (keys & 0x4000) != 0;
        canUse = (keys & 0x2000) != 0;
        canSave = (keys & 0x400) != 0;
        canLoad = (keys & 0x800) != 0;
        // Once modeLocked is set, every fire press only sets actionDone and skips all other input.
        // Nothing in this method sets modeLocked back to false.
        if (modeLocked && fire) {
            actionDone = true;
            return;
        }
        if (InGame.currentGame != null && InGame.currentGame.player == null && ctrl && currentMode == 6) {
            GameCanvas.keyState = 0;
            ((InGame) this).toggleMenuState();
            textOffsetX = 0;
            textOffsetY = 0;
            confirmPressed = false;
            selectedSlot = 0;
            pageOffset = 0;
            return;
        }
        // Only for a cyclic screen with a live player. Back pressed on a ready selected slot, with
        // canSpend set and no confirm pending, locks the mode instead of closing the menu. Modes
        // 3, 5 and 6 test slot indices 0 to 2; modes 4 and 7 test indices 1 to 3.
        if (cyclic && !isLoading && InGame.currentGame != null && InGame.currentGame.player != null) {
            switch (currentMode) {
                case 3:
                case 5:
                case 6:
                    if (!InGame.slotBusy && InGame.selectedSlotIndex == 0 && InGame.slotReady && !confirmPressed && ctrl && canSpend) {
                        modeLocked = true;
                        return;
                    }
                    if (InGame.selectedSlotIndex == 1 && InGame.slotReady && !confirmPressed && ctrl && canSpend) {
                        modeLocked = true;
                        return;
                    }
                    if (!InGame.slotBusy && InGame.selectedSlotIndex == 2 && InGame.slotReady && !confirmPressed && ctrl && canSpend) {
                        modeLocked = true;
                        return;
                    }
                    // The local key flags still hold this frame's keys after keyState is zeroed
                    // here, and this switch does not return. Handlers further down that test ctrl
                    // therefore see the same press.
                    if (ctrl) {
                        GameCanvas.keyState = 0;
                        ((InGame) this).toggleMenuState();
                        textOffsetX = 0;
                        textOffsetY = 0;
                        confirmPressed = false;
                        selectedSlot = 0;
                        pageOffset = 0;
                    }
                    break;
                case 4:
                case 7:
                    if (!InGame.slotBusy && InGame.selectedSlotIndex == 1 && InGame.slotReady && !confirmPressed && ctrl && canSpend) {
                        modeLocked = true;
                        return;
                    }
                    if (InGame.selectedSlotIndex == 2 && InGame.slotReady && !confirmPressed && ctrl && canSpend) {
                        modeLocked = true;
                        return;
                    }
                    if (!InGame.slotBusy && InGame.selectedSlotIndex == 3 && InGame.slotReady && !confirmPressed && ctrl && canSpend) {
                        modeLocked = true;
                        return;
                    }
                    if (ctrl) {
                        GameCanvas.keyState = 0;
                        // With a confirm or quantity prompt open, back only finishes the action
                        // and closes the item menu. It does not leave the screen.
                        if (!confirmPressed && !confirmAccepted) {
                            ((InGame) this).toggleMenuState();
                            textOffsetX = 0;
                            textOffsetY = 0;
                            confirmPressed = false;
                            selectedSlot = 0;
                            pageOffset = 0;
                            break;
                        }
                        actionDone = true;
                        InGame.currentGame.menuOpen = false;
                        InGame.currentGame.menuIndex = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        // Back (bit 0x80) in modes 31, 29 or 21 skips every handler below and jumps to the end of
        // the method. There, mode 21 resets fadeStep to 0, and all three modes switch to mode 0.
        if (currentMode != 31 && currentMode != 29 && currentMode != 21 || !ctrl) {
            if (currentMode == 32) {
                if (fire) {
                    if (ShopItem.updated) {
                        state = 3;
                    } else {
                        Main.exit();
                    }
                } else if (ctrl) {
                    switchMode((byte) 0, false);
                }
            }
            // bonusPoints can fall without limit but rises only while below 0, so from its start
            // at 0 it never goes above 0.
            if (currentMode == 29) {
                if (up) {
                    bonusPoints--;
                } else if (down && bonusPoints < 0) {
                    bonusPoints++;
                }
            }
            // With dialogResult false, only the mode 32 and mode 29 handling above runs.
            if (!dialogResult) {
                return;
            }
            // Mode 20 uses up/down to toggle soundEnabled between 0 and 1, and it resets the sound
            // cursor.
            if (currentMode == 20 && (up || down)) {
                if (IntroScreen.soundEnabled == 0) {
                    IntroScreen.soundEnabled = 1;
                } else {
                    IntroScreen.soundEnabled = 0;
                }
                IntroScreen.soundCursor = 0;
                GameCanvas.keyState = 0;
                return;
            }
            if (currentMode == 23) {
                // previousCursor is taken before any key changes cursorPos, so the page check
                // below can restore it.
                int previousCursor = this.cursorPos;
                if (left && statusKind == 0) {
                    if (statusPage > 0) {
                        statusPage--;
                    } else {
                        statusPage = 4;
                    }
                } else if (right && statusKind == 0) {
                    if (statusPage < 4) {
                        statusPage++;
                    } else {
                        statusPage = 0;
                    }
                } else if (ctrl) {
                    // In mode 23, back climbs one level of statusKind: 2 to 1, then 1 to 0 with
                    // the page reset. At 0 it persists the settings and returns to mode 0, unless
                    // a confirm is pending.
                    switch (statusKind) {
                        case 0:
                            if (confirmPressed) {
                                actionDone = true;
                                break;
                            }
                            persistSettings();
                            switchMode((byte) 0, false);
                            break;
                        case 1:
                            statusPage = 0;
                            this.cursorPos = -1;
                            statusKind = 0;
                            break;
                        case 2:
                            this.cursorPos = -1;
                            statusKind = 1;
                            break;
                        default:
                            break;
                    }
                } else if (fire) {
                    // Fire goes down one level. Kind 1 advances only after a slot has been picked
                    // (cursorPos not -1), and kind 2 returns to 0 with everything reset.
                    switch (statusKind) {
                        case 0:
                            if (confirmPressed) {
                                actionDone = true;
                                break;
                            }
                            statusKind = 1;
                            break;
                        case 1:
                            if (this.cursorPos != -1) {
                                statusKind = 2;
                            }
                            break;
                        case 2:
                            statusKind = 0;
                            statusPage = 0;
                            this.cursorPos = -1;
                            break;
                        default:
                            break;
                    }
                } else if (canUse) {
                    if (statusKind == 1) {
                        this.cursorPos = 2;
                    } else if (dialog != null && dialog.isAlive2 || dialog == null) {
                        // Outside kind 1, this cycles cursorSize through 8, 9 and 10, and only
                        // when there is no dialog Agent or the current one has isAlive2 set.
                        switch (cursorSize) {
                            case 8:
                                cursorSize = 9;
                                break;
                            case 9:
                                cursorSize = 10;
                                break;
                            case 10:
                                cursorSize = 8;
                                break;
                            default:
                                break;
                        }
                        handleCommand(cursorSize);
                    }
                } else if (canSave) {
                    if (statusKind == 1) {
                        this.cursorPos = 3;
                    } else if ((dialog != null && dialog.isAlive2 || dialog == null) && (dialog != null && dialog.isAlive2 || dialog == null)) {
                        switch (cursorSize) {
                            case 8:
                                dialog = new Agent(Sprite.slotIdsC);
                                dialog.setSpriteTable(0);
                                dialog.playAnimation(dialog.defendAnimA, defaultAlign, true, true);
                                break;
                            case 9:
                                ((MovingObject) null).setAction(((MovingObject) null).specialAction, defaultAlign, true, false);
                                break;
                            case 10:
                                dialog = new Agent(Sprite.slotIdsU);
                                dialog.setSpriteTable(23);
                                dialog.playAnimation(0, defaultAlign, true, true);
                                ((MovingObject) null).setAction(((MovingObject) null).specialAction, defaultAlign, true, false);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (canLoad) {
                    if (statusKind == 1) {
                        this.cursorPos = 3;
                    } else if ((dialog != null && dialog.isAlive2 || dialog == null) && !cursorVisible) {
                        dialog = new Agent(Sprite.slotIdsT);
                        dialog.setSpriteTable(21);
                        dialog.playAnimation(0, defaultAlign, true, true);
                        cursorVisible = true;
                        ((MovingObject) null).setAction(((MovingObject) null).unusedSlot, defaultAlign, true, false);
                    }
                    this.cursorPos = 4;
                } else if ((keys & 0x1000) != 0 && statusKind == 1) {
                    this.cursorPos = 0;
                } else if ((keys & 0x4000) != 0 && statusKind == 1) {
                    this.cursorPos = 1;
                }
                if (statusKind == 1) {
                    // choosing the slot of the current page again restores the previous choice
                    switch (statusPage) {
                        case 0:
                            if (this.cursorPos == 0) {
                                this.cursorPos = previousCursor;
                            }
                            break;
                        case 1:
                            if (this.cursorPos == 1) {
                                this.cursorPos = previousCursor;
                            }
                            break;
                        case 2:
                            if (this.cursorPos == 2) {
                                this.cursorPos = previousCursor;
                            }
                            break;
                        case 3:
                            if (this.cursorPos == 3) {
                                this.cursorPos = previousCursor;
                            }
                            break;
                        case 4:
                            if (this.cursorPos == 4) {
                                this.cursorPos = previousCursor;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Mode 23 consumes every key here and never reaches the generic handlers.
                GameCanvas.keyState = 0;
                return;
            }
            // Level map. lastLevel is one-based and currentStage is lastLevel - 1. Hard-coded
            // cells jump to fixed neighbours, and the rest ask getLevelStartRow or getLevelEndRow
            // with the zero-based index.
            if (currentMode == 22) {
                // Once fire has picked a level on a non-cyclic screen, firstLoad stays set and
                // every direction key is ignored.
                if (left && !firstLoad) {
                    System.out.println(new StringBuffer().append("left.........................").append(lastLevel).toString());
                    if (lastLevel != 47 && lastLevel != 44) {
                        if (lastLevel == 11) {
                            lastLevel = 10;
                        } else if (lastLevel != 53 && lastLevel != 14) {
                            if (lastLevel == 29) {
                                lastLevel = 48;
                            } else if (lastLevel == 28) {
                                lastLevel = 27;
                            } else {
                                // The row lookup works on the zero-based index, and adding 1 turns
                                // the result back into a level number. It is kept only when
                                // non-negative; otherwise lastLevel stays put.
                                int k = getLevelStartRow(lastLevel - 1) + 1;
                                System.out.println(new StringBuffer().append(k).append("<<<<<<<<<<guan\uff1aguanIndex")
                                        .append(lastLevel).toString());
                                if (k >= 0) {
                                    lastLevel = k;
                                }
                            }
                        } else {
                            lastLevel = 13;
                        }
                    } else {
                        lastLevel = 5;
                    }
                    System.out.println(new StringBuffer().append(lastLevel).append("////").toString());
                    // Level 53 and level 15 both fold back to 14. For example, right from 14 or 53
                    // sets 15, which this clamp turns back into 14.
                    if (lastLevel == 53 || lastLevel == 15) {
                        lastLevel = 14;
                    }
                } else if (right && !firstLoad) {
                    if (lastLevel != 47 && lastLevel != 44) {
                        if (lastLevel == 42) {
                            lastLevel = 41;
                        } else if (lastLevel != 53 && lastLevel != 14) {
                            if (lastLevel != 33) {
                                if (lastLevel == 43) {
                                    lastLevel = 42;
                                } else if (lastLevel == 28) {
                                    lastLevel = 48;
                                } else {
                                    int l = getLevelEndRow(lastLevel - 1) + 1;
                                    System.out.println(new StringBuffer().append(l)
                                            .append("<<<<<<<<<<guan\uff1aguanIndex").append(lastLevel).toString());
                                    if (l >= 0) {
                                        lastLevel = l;
                                    }
                                }
                            }
                        } else {
                            lastLevel = 15;
                        }
                    } else {
                        lastLevel = 1;
                    }
                    if (lastLevel == 53 || lastLevel == 15) {
                        lastLevel = 14;
                    }
                } else if (down && !firstLoad) {
                    if (lastLevel != 10 && lastLevel != 23 && lastLevel != 33) {
                        if (lastLevel == 20) {
                            lastLevel = 22;
                        } else if (lastLevel != 53 && lastLevel != 14) {
                            if (lastLevel == 33) {
                                lastLevel = 34;
                            }
                        } else {
                            lastLevel = 16;
                        }
                    } else {
                        lastLevel++;
                    }
                } else if (up && !firstLoad) {
                    if (lastLevel != 11 && lastLevel != 24 && lastLevel != 34) {
                        if (lastLevel == 22) {
                            lastLevel = 20;
                        } else if (lastLevel == 16) {
                            lastLevel = 14;
                        } else if (lastLevel == 34) {
                            lastLevel = 33;
                        }
                    } else {
                        lastLevel--;
                    }
                } else if (ctrl) {
                    if (cyclic) {
                        fadeStep = 5;
                        switchMode((byte) 6, true);
                    } else {
                        switchMode((byte) 21, false);
                    }
                } else if (fire && !cyclic) {
                    firstLoad = true;
                    currentStage = (byte) (lastLevel - 1);
                }
                // The caption is recomputed on every call in mode 22, even with no key pressed.
                caption = getLevelName(lastLevel - 1);
                GameCanvas.keyState = 0;
                return;
            }
            if (currentMode == 5 && !paused) {
                if (up) {
                    paused = true;
                    tickCount = 0;
                    return;
                }
                // Charging input is handled only after tickCount becomes non-zero. That happens
                // when down moves focus from the tab strip into this page.
                if (tickCount > 0) {
                    flagB = false;
                    flagA = false;
                    if (right) {
                        flagA = true;
                    }
                    if (left) {
                        flagB = true;
                    }
                    GameCanvas.keyState = 0;
                    // Slot 6 of Agent.equipped must be filled while mode 5 takes input, because
                    // both branches below dereference it.
                    Equipment equipment = Agent.equipped[6];
                    if (flagB) {
                        GameCanvas.keyState = 0;
                        // give back what the last charge took
                        if (equipment.filled > 0 && lastTransfer > 0 && equipment.isChargeable()) {
                            MovingObject.gems += lastTransfer;
                            equipment.filled -= lastTransfer;
                            lastTransfer = 0;
                        }
                        return;
                    }
                    if (flagA) {
                        GameCanvas.keyState = 0;
                        if (MovingObject.gems > 0 && equipment.isChargeable()) {
                            int amount;
                            // The charge is the smaller of the free room and the gems on hand.
                            // Example: capacity 100, filled 70, gems 20 gives 20; with gems 50 it
                            // gives 30.
                            if ((amount = equipment.capacity - equipment.filled) > MovingObject.gems) {
                                amount = MovingObject.gems;
                            }
                            equipment.filled += amount;
                            MovingObject.gems -= amount;
                            // Only the most recent charge is remembered. A left press refunds
                            // exactly that amount once and then zeroes it, so earlier charges
                            // cannot be refunded.
                            lastTransfer = amount;
                            if (equipment.upgrade()) {
                                InGame.currentGame.player.refreshStats();
                            }
                        }
                        return;
                    }
                }
            }
            if (currentMode == 4) {
                if (!paused) {
                    if (right && !confirmPressed) {
                        if (confirmAccepted) {
                            digitColumn = digitColumn == 0 ? 1 : 0;
                        } else if (selectedSlot < gridRowCount * gridColumns - 1) {
                            scrollTimer = 0;
                            selectedSlot++;
                        }
                    } else if (left && !confirmPressed) {
                        if (confirmAccepted) {
                            digitColumn = digitColumn == 0 ? 1 : 0;
                        } else if (selectedSlot > 0) {
                            scrollTimer = 0;
                            selectedSlot--;
                        }
                    } else if (up) {
                        if (confirmPressed) {
                            if (InGame.currentGame.menuIndex > 0) {
                                InGame.currentGame.menuIndex--;
                            } else {
                                InGame.currentGame.menuIndex = menuOptionCount - 1;
                            }
                        } else if (confirmAccepted) {
                            // Digit wheels wrap between 0 and 9: up on 0 gives 9, down on 9 gives
                            // 0. The quantity is tens * 10 + ones, so it ranges from 0 to 99.
                            if (digitColumn == 0) {
                                int digit;
                                if (onesDigit == 0) {
                                    digit = 9;
                                } else {
                                    onesDigit = digit = onesDigit - 1;
                                }
                                onesDigit = digit;
                            } else {
                                int digit;
                                if (tensDigit == 0) {
                                    digit = 9;
                                } else {
                                    tensDigit = digit = tensDigit - 1;
                                }
                                tensDigit = digit;
                            }
                            this.quantity = tensDigit * 10 + onesDigit;
                            Item item = (Item) Agent.inventory.elementAt(selectedSlot);
                            // When the entered number exceeds the stack, the digits snap to the
                            // stack size. Example: count 7 with digits 0 and 9 becomes 0 and 7.
                            // this.quantity keeps the larger value until it is recomputed, and the
                            // fire branch recomputes and caps it again.
                            if (this.quantity > item.count) {
                                tensDigit = item.count / 10;
                                onesDigit = item.count % 10;
                            }
                        } else {
                            scrollTimer = 0;
                            if (selectedSlot >= gridColumns) {
                                selectedSlot -= gridColumns;
                            } else {
                                selectedSlot = -1;
                                paused = true;
                            }
                        }
                    } else if (down) {
                        if (confirmPressed) {
                            if (InGame.currentGame.menuIndex < menuOptionCount - 1) {
                                InGame.currentGame.menuIndex++;
                            } else {
                                InGame.currentGame.menuIndex = 0;
                            }
                        } else if (confirmAccepted) {
                            if (digitColumn == 0) {
                                int digit;
                                if (onesDigit == 9) {
                                    digit = 0;
                                } else {
                                    onesDigit = digit = onesDigit + 1;
                                }
                                onesDigit = digit;
                            } else {
                                int digit;
                                if (tensDigit == 9) {
                                    digit = 0;
                                } else {
                                    tensDigit = digit = tensDigit + 1;
                                }
                                tensDigit = digit;
                            }
                            this.quantity = tensDigit * 10 + onesDigit;
                            Item item = (Item) Agent.inventory.elementAt(selectedSlot);
                            if (this.quantity > item.count) {
                                tensDigit = item.count / 10;
                                onesDigit = item.count % 10;
                            }
                        } else if (selectedSlot + gridColumns < gridRowCount * gridColumns) {
                            scrollTimer = 0;
                            selectedSlot += gridColumns;
                        }
                    } else if (fire) {
                        // menuOpen is set even on an empty cell. confirmPressed is set only when
                        // selectedSlot indexes an existing inventory entry, so elementAt below
                        // never sees an empty cell.
                        if (selectedSlot >= 0 && !confirmPressed && !confirmAccepted) {
                            if (selectedSlot < Agent.inventory.size()) {
                                confirmPressed = true;
                            }
                            InGame.currentGame.menuOpen = true;
                            InGame.currentGame.menuIndex = 0;
                        } else if (confirmPressed) {
                            if (InGame.currentGame.menuIndex == 0) {
                                Item item;
                                (item = (Item) Agent.inventory.elementAt(selectedSlot)).use();
                                // A stack that reaches zero or less after use is removed, which
                                // shifts every later inventory index down by one.
                                if (item.count <= 0) {
                                    Agent.inventory.removeElementAt(selectedSlot);
                                }
                                actionDone = true;
                            } else if (InGame.currentGame.menuIndex == 1) {
                                promptActive = true;
                                confirmAccepted = true;
                                confirmPressed = false;
                                mFrameIndex = 0;
                                mAniStep = 1;
                                textOffsetX = 0;
                                textOffsetY = 0;
                                onesDigit = 1;
                                this.quantity = 0;
                                digitColumn = 0;
                                tensDigit = 0;
                            }
                        } else if (promptActive) {
                            actionDone = true;
                            this.quantity = tensDigit * 10 + onesDigit;
                            Item item = (Item) Agent.inventory.elementAt(selectedSlot);
                            if (this.quantity > item.count) {
                                this.quantity = item.count;
                            }
                            // Proceeds are priced from Agent.selectedItem.sellPrice and the capped
                            // quantity.
                            MovingObject.money += Agent.selectedItem.sellPrice * this.quantity;
                            if (shopTab == 0) {
                                Agent.sellItem(selectedSlot, (byte) this.quantity);
                            }
                        }
                    } else if (ctrl) {
                        if (!confirmPressed && !confirmAccepted) {
                            textOffsetX = 0;
                            textOffsetY = 0;
                            confirmPressed = false;
                            confirmAccepted = false;
                            actionDone = false;
                            selectedSlot = -1;
                            subCursor = 0;
                            paused = true;
                        } else {
                            actionDone = true;
                        }
                    } else if (isKeyDown(3)) {
                        // Assigning an item to the first quick slot clears the second slot if it
                        // holds the same id, so one id is never in both slots. The branch below
                        // does the same in reverse.
                        if (selectedSlot < Agent.inventory.size() && isItemSelectable(selectedSlot)) {
                            Item item;
                            InGame.firstSlotItem = (item = (Item) Agent.inventory.elementAt(selectedSlot)).id;
                            if (InGame.secondSlotItem == InGame.firstSlotItem) {
                                InGame.secondSlotItem = -1;
                            }
                        }
                    } else {
                        Item item;
                        // The assignment to secondSlotItem happens inside the condition whenever
                        // the earlier tests pass. The comparison afterwards decides only whether
                        // firstSlotItem is cleared.
                        if (isKeyDown(4) && selectedSlot < Agent.inventory.size() && isItemSelectable(selectedSlot)
                                && (InGame.secondSlotItem = (item = (Item) Agent.inventory.elementAt(selectedSlot)).id) == InGame.firstSlotItem) {
                            InGame.firstSlotItem = -1;
                        }
                    }
                    GameCanvas.keyState = 0;
                    return;
                }
                // While mode 4 has focus on the tab strip, fire is swallowed here. Other keys fall
                // through to the generic handlers.
                if (currentMode == 4 && fire) {
                    GameCanvas.keyState = 0;
                    return;
                }
            }
            // Shop. selectedEntry 0 is the buy/sell choice (buySellCursor 0 buys, 1 sells), and 1
            // or 2 is the item grid. shopTab 0 lists items and 1 lists equipment, and the
            // shopTabCount of 2 keeps it in that range. In the grid, paused means focus is on the
            // tab row.
            if (currentMode == 8) {
                if (!dialogResult) {
                    return;
                }
                GameCanvas.keyState = 0;
                if (ctrl) {
                    switch (selectedEntry) {
                        case 0:
                            buySellCursor = 0;
                            selectedSlot = -1;
                            subCursor = 0;
                            ((InGame) this).leaveShop();
                            break;
                        case 1:
                        case 2:
                            if (quantityMode) {
                                actionDone = true;
                                break;
                            }
                            onesDigit = 1;
                            tensDigit = 0;
                            this.quantity = 1;
                            selectedEntry = 0;
                            buySellCursor = 0;
                            selectedSlot = 0;
                            subCursor = 0;
                            shopTab = 0;
                            if (confirmed) {
                                GameCanvas.keyState = 0;
                                isLoading = false;
                                cursor = optionCount - 1;
                                selectedEntry = 0;
                                sellMode = false;
                                confirmed = false;
                                textOffsetX = 0;
                                textOffsetY = 0;
                                confirmPressed = false;
                                selectedSlot = 0;
                                pageOffset = 0;
                                ((InGame) this).toggleMenuState();
                            }
                            break;
                        default:
                            break;
                    }
                } else if (fire) {
                    switch (selectedEntry) {
                        case 0:
                            if (buySellCursor == 0) {
                                selectedEntry = 1;
                                sellMode = false;
                            } else {
                                sellMode = true;
                                buySellCursor = 0;
                                selectedEntry = 1;
                            }
                            scrollTimer = 0;
                            break;
                        case 1:
                        case 2:
                            {
                                if (paused) {
                                    return;
                                }
                                if (sellMode) {
                                    Vector vector = null;
                                    switch (shopTab) {
                                        case 0:
                                            vector = Agent.inventory;
                                            break;
                                        case 1:
                                            vector = Agent.equipment;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Selling takes three fire presses. The first opens the
                                    // quantity prompt for a valid cell, the second sets step 1,
                                    // and the third sells. If the quantity exceeds the stack, step
                                    // 2 shows an error instead, and one more fire ends it.
                                    if (!quantityMode) {
                                        if (selectedSlot >= 0 && selectedSlot < vector.size()) {
                                            quantityMode = true;
                                            textOffsetX = 0;
                                            textOffsetY = 0;
                                        }
                                        break;
                                    }
                                    if (buySellStep == 0) {
                                        buySellStep = 1;
                                        break;
                                    }
                                    if (buySellStep == 1) {
                                        Item item = (Item) vector.elementAt(selectedSlot);
                                        if (this.quantity > item.count) {
                                            buySellStep = 2;
                                        } else {
                                            actionDone = true;
                                            MovingObject.money += item.sellPrice * this.quantity;
                                            if (shopTab == 0) {
                                                Agent.sellItem(selectedSlot, (byte) this.quantity);
                                            } else {
                                                Agent.sellEquipment(selectedSlot, (byte) this.quantity);
                                            }
                                        }
                                        onesDigit = 1;
                                        tensDigit = 0;
                                        this.quantity = 1;
                                        break;
                                    }
                                    if (buySellStep == 2) {
                                        actionDone = true;
                                        onesDigit = 1;
                                        tensDigit = 0;
                                        this.quantity = 1;
                                    }
                                    break;
                                }
                                Vector vector = null;
                                switch (shopTab) {
                                    case 0:
                                        vector = bagItems;
                                        break;
                                    case 1:
                                        vector = bagItems2;
                                        break;
                                    default:
                                        break;
                                }
                                // Buying follows the same steps. Step 1 goes ahead only when money
                                // covers buyPrice times quantity; otherwise step 2 shows the
                                // shortfall.
                                if (!quantityMode) {
                                    if (buySellStep == 0 && selectedSlot < vector.size()) {
                                        quantityMode = true;
                                        textOffsetX = 0;
                                        textOffsetY = 0;
                                    }
                                    break;
                                }
                                if (buySellStep == 0) {
                                    buySellStep = 1;
                                    break;
                                }
                                if (buySellStep == 1) {
                                    Item item = (Item) vector.elementAt(selectedSlot);
                                    if (MovingObject.money >= item.buyPrice() * this.quantity) {
                                        if (shopTab == 0) {
                                            // Payment for items is taken only while the inventory
                                            // holds fewer than 25 entries.
                                            if (Agent.inventory.size() < 25) {
                                                MovingObject.money -= item.buyPrice() * this.quantity;
                                            }
                                            Agent.buyItem(item.id, (byte) this.quantity);
                                        } else {
                                            // only pay for what still fits in the equipment list
                                            int affordable = this.quantity;
                                            // Example: with 18 equipment entries and quantity 5,
                                            // only 2 are paid for. With 22 entries the room is -2,
                                            // which is clamped to 0.
                                            if (20 - Agent.equipment.size() < this.quantity && (affordable = 20 - Agent.equipment.size()) < 0) {
                                                affordable = 0;
                                            }
                                            MovingObject.money -= item.buyPrice() * affordable;
                                            InGame.currentGame.player.addItem(item.id, this.quantity);
                                        }
                                        actionDone = true;
                                    } else {
                                        buySellStep = 2;
                                    }
                                    onesDigit = 1;
                                    tensDigit = 0;
                                    this.quantity = 1;
                                    break;
                                }
                                if (buySellStep == 2) {
                                    actionDone = true;
                                    onesDigit = 1;
                                    tensDigit = 0;
                                    this.quantity = 1;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                } else if (right && selectedEntry == 1) {
                    if (paused) {
                        if (shopTab >= shopTabCount - 1) {
                            shopTab = 0;
                        } else {
                            shopTab++;
                        }
                    } else if (quantityMode) {
                        digitColumn = digitColumn == 0 ? 1 : 0;
                    } else if (selectedSlot < gridColumns * gridRowCount - 1) {
                        selectedSlot++;
                        scrollTimer = 0;
                    }
                } else if (left && selectedEntry == 1) {
                    if (paused) {
                        if (shopTab == 0) {
                            shopTab = (byte) (shopTabCount - 1);
                        } else {
                            shopTab--;
                        }
                    } else if (quantityMode) {
                        digitColumn = digitColumn == 0 ? 1 : 0;
                    } else if (selectedSlot > 0) {
                        selectedSlot--;
                        scrollTimer = 0;
                    }
                } else if (up) {
                    switch (selectedEntry) {
                        case 0:
                            if (!quantityMode) {
                                if (buySellCursor == 0) {
                                    buySellCursor = 1;
                                    sellMode = true;
                                    break;
                                }
                                buySellCursor = 0;
                                sellMode = false;
                            }
                            break;
                        case 1:
                        case 2:
                            if (paused) {
                                paused = false;
                                break;
                            }
                            if (quantityMode) {
                                if (digitColumn == 0) {
                                    int digit;
                                    if (onesDigit == 0) {
                                        digit = 9;
                                    } else {
                                        onesDigit = digit = onesDigit - 1;
                                    }
                                    onesDigit = digit;
                                    break;
                                }
                                int digit;
                                if (tensDigit == 0) {
                                    digit = 9;
                                } else {
                                    tensDigit = digit = tensDigit - 1;
                                }
                                tensDigit = digit;
                                break;
                            }
                            scrollTimer = 0;
                            if (selectedSlot < gridColumns) {
                                scrollTimer = 0;
                                paused = true;
                                selectedSlot = -1;
                                break;
                            }
                            selectedSlot -= gridColumns;
                            break;
                        default:
                            break;
                    }
                } else if (down) {
                    switch (selectedEntry) {
                        case 0:
                            if (!quantityMode) {
                                if (buySellCursor == 0) {
                                    buySellCursor = 1;
                                    sellMode = true;
                                    break;
                                }
                                buySellCursor = 0;
                                sellMode = false;
                            }
                            break;
                        case 1:
                        case 2:
                            if (paused) {
                                paused = false;
                                selectedSlot = 0;
                                scrollTimer = 0;
                                break;
                            }
                            if (quantityMode) {
                                if (digitColumn == 0) {
                                    int digit;
                                    if (onesDigit == 9) {
                                        digit = 0;
                                    } else {
                                        onesDigit = digit = onesDigit + 1;
                                    }
                                    onesDigit = digit;
                                    break;
                                }
                                int digit;
                                if (tensDigit == 9) {
                                    digit = 0;
                                } else {
                                    tensDigit = digit = tensDigit + 1;
                                }
                                tensDigit = digit;
                                break;
                            }
                            if (selectedSlot + gridColumns < gridRowCount * gridColumns) {
                                scrollTimer = 0;
                                selectedSlot += gridColumns;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The shop quantity is always rebuilt from the two digits at the end of mode 8.
                // That is why every reset above sets ones to 1 and tens to 0 alongside quantity =
                // 1. Example: tens 1 and ones 2 give 12.
                this.quantity = tensDigit * 10 + onesDigit;
                // Slot values -2 and -3 select sell mode and buy mode respectively.
                if (selectedSlot == -2) {
                    sellMode = true;
                }
                if (selectedSlot == -3) {
                    sellMode = false;
                }
                // Mode 8 handles all of its keys itself and never reaches the generic handlers.
                return;
            }
            // One pass with suppressReturn set only clears the flag; the next pass returns to mode
            // 0. Mode 15 enters this mode by setting currentMode to -1 directly.
            if (currentMode == -1) {
                if (suppressReturn) {
                    suppressReturn = false;
                } else {
                    switchMode((byte) 0, false);
                }
            }
            // Scrolls 5 pixels per call and stops at scrollMin. Example: 23 with minimum 20 gives
            // 18, which is raised to 20.
            if (currentMode == 18) {
                scrollY -= 5;
                if (scrollY < scrollMin) {
                    scrollY = scrollMin;
                }
            }
            // keys2 is read again from GameCanvas.keyState rather than reusing keys. Branches
            // above zero keyState once they have handled a press, so a press they consumed does
            // not also reach the generic up, down, fire, left/right and back handlers below.
            int keys2;
            downKey: {
                if (((keys2 = GameCanvas.keyState) & 4) != 0) {
                    GameCanvas.keyState = 0;
                    if (cyclic) {
                        // On a cyclic screen, paused means focus is on the tab strip. Down moves
                        // focus into the page and sets that page's starting cursor.
                        if (paused) {
                            switch (currentMode) {
                                case 4:
                                    paused = false;
                                    selectedSlot = 0;
                                    break;
                                case 5:
                                    tickCount = 1;
                                    paused = false;
                                    break;
                                case 6:
                                    paused = false;
                                    cursor = 0;
                                    break;
                                case 7:
                                    paused = false;
                                    selectedSlot = 0;
                                    break;
                                case 9:
                                    return;
                                case 36:
                                    paused = false;
                                    selectedSlot = 0;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (currentMode) {
                                case 4:
                                    // The mode 4 grid is 4 cells wide, and gridCursor / 4 is its
                                    // row. The visible window is 3 rows from firstVisibleRow and
                                    // scrolls once the cursor reaches row firstVisibleRow + 3.
                                    // With gridRows 6 there are 7 rows, so indices 0 to 27.
                                    if (!confirmPressed && gridCursor < gridRows << 2) {
                                        gridCursor += 4;
                                        if (firstVisibleRow + 3 <= gridCursor / 4) {
                                            firstVisibleRow++;
                                        }
                                    }
                                    break downKey;
                                case 6:
                                case 10:
                                case 33:
                                    break;
                                case 7:
                                    if (!confirmPressed && !confirmAccepted) {
                                        // Mode 7 slots 0 to 5 form a two-column block (0/1, 2/3,
                                        // 4/5), so down moves two ahead. Leaving row 4/5 goes to
                                        // slot 6, the first list entry, and resets scrollRow. From
                                        // 6 on, down moves by gridColumns while the list position
                                        // stays inside the grid.
                                        if (selectedSlot >= 4 && selectedSlot < 6) {
                                            scrollRow = 0;
                                            selectedSlot = 6;
                                            scrollTimer = 0;
                                            break downKey;
                                        }
                                        if (selectedSlot == 3) {
                                            selectedSlot = 5;
                                            scrollTimer = 0;
                                            break downKey;
                                        }
                                        if (selectedSlot == 2) {
                                            selectedSlot = 4;
                                            scrollTimer = 0;
                                            break downKey;
                                        }
                                        if (selectedSlot == 1) {
                                            selectedSlot = 3;
                                            scrollTimer = 0;
                                            break downKey;
                                        }
                                        if (selectedSlot == 0) {
                                            selectedSlot = 2;
                                            scrollTimer = 0;
                                            break downKey;
                                        }
                                        if (selectedSlot >= 6 && selectedSlot - 6 + gridColumns < gridColumns * gridRowCount) {
                                            selectedSlot += gridColumns;
                                            scrollTimer = 0;
                                        }
                                        break downKey;
                                    }
                                    if (confirmAccepted) {
                                        if (InGame.currentGame.menuIndex < menuOptionCount - 1) {
                                            InGame.currentGame.menuIndex++;
                                        } else {
                                            InGame.currentGame.menuIndex = 0;
                                        }
                                    }
                                    break downKey;
                                case 9:
                                    // While a mode 9 prompt is open, a direction key only closes
                                    // it.
                                    if (promptActive && !actionDone) {
                                        actionDone = true;
                                        GameCanvas.keyState = 0;
                                        return;
                                    }
                                    break;
                                case 36:
                                    // Mode 36 moves between slots -1, 0 and 1. Moving down from -1
                                    // needs skillSlotA available, and from 0 needs skillSlotB
                                    // available.
                                    if (selectedSlot <= 0 && (selectedSlot == -1 && Agent.skillSlotA.available || selectedSlot == 0 && Agent.skillSlotB.available)) {
                                        selectedSlot++;
                                        scrollTimer = 0;
                                    }
                                    break downKey;
                                default:
                                    break downKey;
                            }
                            // The shared list cursor stops at optionCount - 1 without wrapping.
                            // scrollTop follows so the cursor stays within scrollTop to scrollTop
                            // + visibleRows.
                            if (cursor != optionCount - 1) {
                                cursor++;
                                scrollTimer = 0;
                            }
                            GameCanvas.keyState = 0;
                            if (cursor > scrollTop + visibleRows) {
                                scrollTop++;
                            }
                        }
                    } else {
                        switch (currentMode) {
                            case 0:
                                // The title menu ignores input until progress[3] reaches three
                                // progress units, and it moves only once menuDelay has run out.
                                if (progress[3] < progressUnit * 3) {
                                    return;
                                }
                                if (menuDelay <= 0) {
                                    // On the title menu fadeStep is the selected entry. With
                                    // ShopItem.hasMoreGames, down runs 0, 1, 9, 2, 3, 4, 5, 0;
                                    // without it, down runs 0 to 5 and wraps.
                                    if (fadeStep == 5) {
                                        fadeStep = 0;
                                    } else if (fadeStep == 9) {
                                        fadeStep = 2;
                                    } else if (ShopItem.hasMoreGames && fadeStep == 1) {
                                        fadeStep = 9;
                                    } else {
                                        fadeStep++;
                                    }
                                    updateMenuSelection();
                                }
                                break;
                            case 21:
                                // optionIndex runs 0 to 2, and 2 is reachable only when
                                // InGame.extraModeUnlocked is set. When locked, down from 1 stays
                                // at 1 and up from 0 stays at 0.
                                switch (optionIndex) {
                                    case 0:
                                        optionIndex = 1;
                                        break;
                                    case 1:
                                        if (InGame.extraModeUnlocked) {
                                            optionIndex = 2;
                                        }
                                        break;
                                    case 2:
                                        optionIndex = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        if (cursor != optionCount - 1) {
                            cursor++;
                        }
                        GameCanvas.keyState = 0;
                        if (cursor > scrollTop + visibleRows) {
                            scrollTop++;
                        }
                    }
                }
            }
            if ((keys2 & 2) != 0) {
                GameCanvas.keyState = 0;
                if (cyclic) {
                    if (!paused) {
                        switch (currentMode) {
                            case 4:
                                // From the top grid row, up hands focus back to the tab strip.
                                if (!confirmPressed) {
                                    if (gridCursor >= 4) {
                                        if ((gridCursor -= 4) / 4 < firstVisibleRow) {
                                            firstVisibleRow--;
                                        }
                                        break;
                                    }
                                    paused = true;
                                }
                                break;
                            case 5:
                                switch (tickCount) {
                                    case 1:
                                        tickCount = 0;
                                        paused = true;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 6:
                                // Up on the first entry moves focus back to the tab strip instead
                                // of wrapping.
                                if (cursor != 0) {
                                    cursor--;
                                } else if (cursor == 0) {
                                    paused = true;
                                }
                                GameCanvas.keyState = 0;
                                if (cursor < scrollTop) {
                                    scrollTop--;
                                }
                                break;
                            case 7:
                                if (!confirmPressed && !confirmAccepted) {
                                    // Up reverses that layout: 2 and 3 go to 0 and 1, 4 and 5 go
                                    // to 2 and 3, and the first list row goes to 4. From slot 0 or
                                    // 1, focus returns to the tab strip with slot -1.
                                    if (selectedSlot != 0 && selectedSlot != 1) {
                                        if (selectedSlot == 3) {
                                            selectedSlot = 1;
                                            scrollTimer = 0;
                                            break;
                                        }
                                        if (selectedSlot == 2) {
                                            selectedSlot = 0;
                                            scrollTimer = 0;
                                            break;
                                        }
                                        if (selectedSlot == 4) {
                                            selectedSlot = 2;
                                            scrollTimer = 0;
                                            break;
                                        }
                                        if (selectedSlot == 5) {
                                            selectedSlot = 3;
                                            scrollTimer = 0;
                                            break;
                                        }
                                        if (selectedSlot <= 5 + gridColumns) {
                                            selectedSlot = 4;
                                            scrollTimer = 0;
                                            break;
                                        }
                                        selectedSlot -= gridColumns;
                                        scrollTimer = 0;
                                        break;
                                    }
                                    paused = true;
                                    selectedSlot = -1;
                                    scrollTimer = 0;
                                    break;
                                }
                                if (confirmAccepted) {
                                    if (InGame.currentGame.menuIndex > 0) {
                                        InGame.currentGame.menuIndex--;
                                        break;
                                    }
                                    InGame.currentGame.menuIndex = menuOptionCount - 1;
                                }
                                break;
                            // In mode 9, up never reaches the shared handling. It only closes an
                            // open prompt.
                            case 9:
                                if (promptActive && !actionDone) {
                                    actionDone = true;
                                    GameCanvas.keyState = 0;
                                    return;
                                }
                                return;
                            case 10:
                            case 33:
                                if (cursor != 0) {
                                    cursor--;
                                    scrollTimer = 0;
                                }
                                GameCanvas.keyState = 0;
                                if (cursor < scrollTop) {
                                    scrollTop--;
                                }
                                break;
                            case 36:
                                if (selectedSlot > 0) {
                                    selectedSlot--;
                                    scrollTimer = 0;
                                    break;
                                }
                                paused = true;
                                selectedSlot = -1;
                                scrollTimer = 0;
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    switch (currentMode) {
                        case 0:
                            if (progress[3] < progressUnit * 3) {
                                return;
                            }
                            if (menuDelay <= 0) {
                                // Up mirrors the down order: 0 goes to 5, 2 goes to 9 and 9 goes
                                // to 1 when hasMoreGames is set, and 8 goes to 7 and 7 goes to 1.
                                if (fadeStep == 0) {
                                    fadeStep = 5;
                                } else if (fadeStep == 9) {
                                    fadeStep = 1;
                                } else if (fadeStep == 7) {
                                    fadeStep = 1;
                                } else if (fadeStep == 8) {
                                    fadeStep = 7;
                                } else if (ShopItem.hasMoreGames && fadeStep == 2) {
                                    fadeStep = 9;
                                } else {
                                    fadeStep--;
                                }
                                updateMenuSelection();
                            }
                            break;
                        case 21:
                            switch (optionIndex) {
                                case 0:
                                    if (InGame.extraModeUnlocked) {
                                        optionIndex = 2;
                                    }
                                    break;
                                case 1:
                                    optionIndex = 0;
                                    break;
                                case 2:
                                    optionIndex = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    if (cursor != 0) {
                        cursor--;
                    }
                    GameCanvas.keyState = 0;
                    if (cursor < scrollTop) {
                        scrollTop--;
                    }
                }
            }
            if (currentMode == 16) {
                targetY = baseY;
            }
            animValue = approach(animValue, animTarget, 5);
            refreshLayout(false);
            // rowIndex counts every row scanned up to the selectable row whose ordinal equals
            // cursor; setting row to rowCount ends the loop there. Example: rowTypes {0, 1, 0, 2}
            // with cursor 1 stops at row 3, so rowIndex is 3 and rowIsLast is true. With no match,
            // rowIndex ends at rowCount - 1 and rowIsLast keeps its old value.
            int rowIndex = -1;
            selectableIndex = -1;
            // find the row type of the selected entry among the selectable rows
            for (int row = 0; row < rowCount; row++) {
                rowIndex++;
                if ((rowTypes[row] == 1 || rowTypes[row] == 2) && ++selectableIndex == cursor) {
                    rowIsLast = rowTypes[row] == 2;
                    row = rowCount;
                }
            }
            boolean leftPressed = (keys2 & 8) != 0;
            boolean rightPressed = (keys2 & 0x10) != 0;
            if ((keys2 & 0x60) != 0) {
                GameCanvas.keyState = 0;
                switch (currentMode) {
                    case 0:
                        if (progress[3] < progressUnit * 3) {
                            return;
                        }
                        if (menuDelay <= 0) {
                            System.out.println(new StringBuffer().append("menuIndex>>>>").append(fadeStep).toString());
                        }
                        switch (fadeStep) {
                            case 0:
                                // Entry 0 opens the unlock purchase unless this is a free, test or
                                // full version or the unlock is already bought. Each press toggles
                                // the purchase dialog.
                                if (!ShopItem.freeVersion && !ShopItem.testVersion && !ShopItem.fullVersion && !GameCanvas.current.unlockItem.purchased) {
                                    GameCanvas.current.activePurchase = GameCanvas.current.unlockItem;
                                    GameCanvas.current.purchaseDialogShown = !GameCanvas.current.purchaseDialogShown;
                                    break;
                                }
                                fadeStep = 0;
                                switchMode((byte) 21, false);
                                break;
                            case 1:
                                switchMode((byte) 10, false);
                                break;
                            case 2:
                                switchMode((byte) 11, false);
                                break;
                            case 3:
                                switchMode((byte) 20, false);
                                break;
                            case 4:
                                switchMode((byte) 12, false);
                                break;
                            case 5:
                                switchMode((byte) 32, false);
                                return;
                            case 7:
                                System.out.println("\u8fdb\u5165qq\u793e\u533a");
                                break;
                            case 8:
                                System.out.println("\u8fdb\u5165\u79ef\u5206\u699c\u5355");
                                break;
                            case 9:
                                // Exceptions from platformRequest are printed and otherwise
                                // ignored, so the menu stays where it is.
                                try {
                                    ((MIDlet) Main.instance).platformRequest(ShopItem.moreGamesUrl);
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                            default:
                                return;
                        }
                        break;
                    case 1:
                        if (rowIndex == backRow) {
                            return;
                        }
                        break;
                    case 2:
                        launchMode = 1;
                        System.out.println("MENU_INDEX_NEWGAME>>>>>>>>>>.");
                        // The stage is two less than the raw row index of the chosen row.
                        currentStage = (byte) (rowIndex - 1 - 1);
                        MovingObject.prepareNewGame();
                        displayHost.currentScreen = new GameScreen((byte) 1);
                        return;
                    case 4:
                        {
                            if (!confirmPressed && !confirmAccepted) {
                                if (gridCursor < Agent.inventory.size()) {
                                    confirmPressed = true;
                                }
                                InGame.currentGame.menuOpen = true;
                                InGame.currentGame.menuIndex = 0;
                                return;
                            }
                            Item item;
                            (item = (Item) Agent.inventory.elementAt(gridCursor)).use();
                            if (item.count <= 0) {
                                Agent.inventory.removeElementAt(gridCursor);
                            }
                            confirmPressed = false;
                            return;
                        }
                    case 6:
                        if (paused) {
                            return;
                        }
                        switch (cursor) {
                            case 0:
                                InGame.currentGame.toggleMenuState();
                                break;
                            case 1:
                                switchMode((byte) 22, false);
                                // fadeStep is assigned after switchMode, so afterwards it holds
                                // the number of the mode just entered.
                                fadeStep = 22;
                                break;
                            case 2:
                                switchMode((byte) 33, false);
                                fadeStep = 33;
                                break;
                            case 3:
                                switchMode((byte) 11, false);
                                fadeStep = 11;
                                break;
                            case 4:
                                switchMode((byte) 20, false);
                                fadeStep = 20;
                                break;
                            case 5:
                                switchMode((byte) 15, false);
                                fadeStep = 15;
                                return;
                            default:
                                return;
                        }
                        break;
                    case 7:
                        if (!confirmPressed && !confirmAccepted) {
                            // Slots below 6 are equipped pieces and need Agent.selectedItem with a
                            // filled equipped slot. Slots 6 and up index Agent.equipment at
                            // selectedSlot - 6. The item menu opens either way, but
                            // confirmAccepted is set only when something is there.
                            if (selectedSlot < 6 && selectedSlot >= 0 && Agent.selectedItem != null && Agent.equipped[Agent.selectedItem.slot] != null) {
                                confirmAccepted = true;
                            } else if (selectedSlot >= 6 && selectedSlot - 6 < Agent.equipment.size()) {
                                confirmAccepted = true;
                            }
                            InGame.currentGame.menuOpen = true;
                            InGame.currentGame.menuIndex = 0;
                            return;
                        }
                        if (confirmAccepted) {
                            mFrameIndex = 0;
                            mAniStep = 1;
                            textOffsetX = 0;
                            textOffsetY = 0;
                            confirmPressed = true;
                            confirmAccepted = false;
                            Equipment selected = (Equipment) Agent.selectedItem;
                            // Menu entry 1 upgrades a piece whose maxLevel is above 0 and
                            // otherwise starts the sell prompt. Entry 2 always starts the sell
                            // prompt.
                            if (InGame.currentGame.menuIndex == 1) {
                                if (selected.maxLevel > 0) {
                                    upgradePending = true;
                                    break;
                                }
                                System.out.println("\u5356\u51fa......");
                                promptActive = true;
                                break;
                            }
                            if (InGame.currentGame.menuIndex == 2) {
                                System.out.println("\u5356\u51fa......");
                                promptActive = true;
                            }
                            return;
                        }
                        if (upgradePending) {
                            Equipment selected;
                            // An upgrade needs level below maxLevel and gems at least equal to
                            // capacity. It fills the piece to capacity and deducts that amount.
                            // Example: capacity 30 with 45 gems leaves 15.
                            if ((selected = (Equipment) Agent.selectedItem).level < selected.maxLevel && selected.capacity <= MovingObject.gems) {
                                selected.filled = selected.capacity;
                                MovingObject.gems -= selected.filled;
                                selected.upgrade();
                                // Stats are refreshed only when the upgraded piece is the one
                                // currently equipped in its slot.
                                if (Agent.equipped[selected.slot] == selected) {
                                    System.out.println("\u5df2\u7ecf\u88c5\u5907\u3001\u5347\u7ea7\u6210\u529f");
                                    InGame.currentGame.player.refreshStats();
                                }
                            }
                        } else if (promptActive) {
                            actionDone = true;
                            MovingObject.money += Agent.selectedItem.sellPrice * this.quantity;
                            Agent.sellEquipment((byte) (selectedSlot - 6), (byte) this.quantity);
                        } else {
                            if (selectedSlot < 6) {
                                if (equipTarget != 0) {
                                    InGame.currentGame.player.equip(Agent.selectedItem.slot, true);
                                }
                            } else {
                                InGame.currentGame.player.equip((byte) (selectedSlot - 6), false);
                            }
                            if (pageOffset > 0) {
                                pageOffset--;
                            }
                            actionDone = true;
                            pageOffset = (byte) pageOffset;
                        }
                        InGame.currentGame.menuOpen = false;
                        InGame.currentGame.menuIndex = 0;
                        return;
                    case 9:
                        // Entry 0 is refused with a message while expMultiplier is above 1, and
                        // entry 1 is refused at the maximum level. The first fire shows the
                        // message and the next one closes it.
                        if (cursor == 0 && expMultiplier > 1) {
                            if (promptActive && !actionDone) {
                                actionDone = true;
                            } else {
                                promptActive = true;
                                confirmAccepted = true;
                            }
                            dialogText = "\u5df2\u8d2d\u4e70\u53cc\u500d\u7ecf\u9a8c\uff01";
                            GameCanvas.keyState = 0;
                            return;
                        }
                        if (cursor == 1 && MovingObject.level >= MovingObject.maxLevel) {
                            if (promptActive && !actionDone) {
                                actionDone = true;
                            } else {
                                promptActive = true;
                                confirmAccepted = true;
                            }
                            dialogText = "\u7b49\u7ea7\u5df2\u6ee1\uff01";
                            GameCanvas.keyState = 0;
                            return;
                        }
                        // purchaseItems is indexed by the cursor, and the dialog opens only for a
                        // purchase not yet made.
                        GameCanvas.current.activePurchase = GameCanvas.current.purchaseItems[cursor];
                        if (!GameCanvas.current.activePurchase.purchased) {
                            GameCanvas.current.purchaseDialogShown = !GameCanvas.current.purchaseDialogShown;
                            return;
                        }
                        break;
                    case 10:
                        // Loading. On a cyclic screen an occupied slot needs a second fire
                        // (confirmStep 1). On a non-cyclic screen an occupied slot loads at once.
                        // cursor indexes the three save arrays, so it must stay within 0 to 2.
                        if (confirmStep == 0 && slotFlags[cursor] && cyclic) {
                            confirmStep = 1;
                            return;
                        }
                        if (confirmStep != 1 && (cyclic || !slotFlags[cursor])) {
                            break;
                        }
                        actionDone = true;
                        GameCanvas.loadProgress = 0;
                        loadSlot(playerNames[cursor]);
                        // The level and stage come from the per-slot copies filled in when the
                        // slot was saved in mode 33.
                        MovingObject.level = recordFlags[cursor];
                        System.out.println("MENU_INDEX_READ_STORE>>>>>>>");
                        currentStage = itemLevels[cursor];
                        launchMode = 1;
                        MovingObject.prepareNewGame();
                        displayHost.currentScreen = new GameScreen((byte) 1);
                        return;
                    case 13:
                        if (rowIndex != backRow) {
                            switchMode((byte) 14, false);
                            return;
                        }
                        break;
                    case 14:
                        switchMode((byte) 1, false);
                        return;
                    case 15:
                        MovingObject.resetAll();
                        GameCanvas.loadProgress = 0;
                        Sprite.released = true;
                        InGame.clearLevel();
                        InGame.resetScene(false);
                        fadeStep = 0;
                        currentMode = -1;
                        break;
                    case 16:
                        InGame.resumeRequested = true;
                        InGame.resetScene(true);
                        return;
                    case 17:
                        resultFlag = rowIndex == backRow;
                        optionChosen = true;
                        switchMode((byte) 18, false);
                        return;
                    case 18:
                    case 19:
                        return;
                    case 20:
                        if (cyclic) {
                            fadeStep = 5;
                            switchMode((byte) 6, true);
                            return;
                        }
                        switchMode((byte) 0, true);
                        return;
                    case 21:
                        {
                            // A new game starts with lastLevel 47 and currentStage 46. lastLevel
                            // is one-based and currentStage is zero-based.
                            fadeStep = 0;
                            launchMode = 1;
                            lastLevel = 47;
                            currentStage = 46;
                            GameCanvas.loadProgress = 0;
                            String text;
                            GameCanvas.loadingLines = TextUtil.wrap(text = new StringBuffer().append(Strings.get(88))
                                    .append("\u7b2c\u4e00\u6b21\u52a0\u8f7d\u8017\u65f6\u4f1a\u6bd4\u8f83\u957f\uff0c\u8bf7\u7a0d\u4e8b\u4f11\u606f\uff0c\u89c1\u8c05\uff01")
                                    .toString(), screenWidth2 - 20, dialogFont, '\n');
                            MovingObject.prepareNewGame();
                            displayHost.currentScreen = new GameScreen((byte) 1);
                            InGame.preloadResources();
                            return;
                        }
                    case 22:
                        switchMode((byte) 21, false);
                        return;
                    case 33:
                        // Saving over an occupied slot asks for confirmation first. After saving,
                        // the slot flag, stage, level and label are updated and the settings are
                        // persisted, so the load list matches the store.
                        if (confirmStep == 0 && slotFlags[cursor]) {
                            confirmStep = 1;
                            return;
                        }
                        actionDone = true;
                        saveSlot(playerNames[cursor]);
                        slotFlags[cursor] = true;
                        itemLevels[cursor] = currentStage;
                        recordFlags[cursor] = MovingObject.level;
                        itemNames[cursor] = slotLabel();
                        persistSettings();
                        return;
                    case 36:
                        // A skill level-up takes two fire presses. Cost is deducted only when both
                        // money and gems suffice, but actionDone is set either way.
                        if (selectedSlot >= 0 && selectedSkill.level < selectedSkill.maxLevel) {
                            if (!confirmPressed) {
                                confirmPressed = true;
                                return;
                            }
                            if (MovingObject.money >= selectedSkill.moneyCost && MovingObject.gems >= selectedSkill.gemCost) {
                                MovingObject.money -= selectedSkill.moneyCost;
                                MovingObject.gems -= selectedSkill.gemCost;
                                selectedSkill.levelUp();
                                System.out.println("\u6280\u80fd\u5347\u7ea7\u6210\u529f");
                            }
                            actionDone = true;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (leftPressed || rightPressed) {
                GameCanvas.keyState = 0;
                int step = leftPressed ? -1 : 1;
                // In cyclic mode with focus on the tab strip, left/right cycles fadeStep over 0 to
                // 5, mapped to modes 3, 7, 4, 5, 36 and 6. Left wraps to tabLabels.length - 1
                // while right wraps at 5, so both directions agree only when tabLabels has six
                // entries.
                if (cyclic) {
                    if (paused) {
                        if (leftPressed) {
                            if (fadeStep > 0) {
                                fadeStep--;
                            } else {
                                fadeStep = (byte) (tabLabels.length - 1);
                            }
                            switch (fadeStep) {
                                case 0:
                                    fadeStep = 0;
                                    currentMode = 3;
                                    switchMode((byte) 3, true);
                                    break;
                                case 1:
                                    currentMode = 7;
                                    switchMode((byte) 7, true);
                                    break;
                                case 2:
                                    currentMode = 4;
                                    switchMode((byte) 4, true);
                                    break;
                                case 3:
                                    currentMode = 5;
                                    switchMode((byte) 5, true);
                                    break;
                                case 4:
                                    currentMode = 36;
                                    switchMode((byte) 36, true);
                                    break;
                                case 5:
                                    currentMode = 6;
                                    switchMode((byte) 6, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (rightPressed) {
                            if (fadeStep < 5) {
                                fadeStep++;
                            } else {
                                fadeStep = 0;
                            }
                            switch (fadeStep) {
                                case 0:
                                    currentMode = 3;
                                    switchMode((byte) 3, true);
                                    break;
                                case 1:
                                    currentMode = 7;
                                    switchMode((byte) 7, true);
                                    break;
                                case 2:
                                    currentMode = 4;
                                    switchMode((byte) 4, true);
                                    break;
                                case 3:
                                    currentMode = 5;
                                    switchMode((byte) 5, true);
                                    break;
                                case 4:
                                    currentMode = 36;
                                    switchMode((byte) 36, true);
                                    break;
                                case 5:
                                    currentMode = 6;
                                    switchMode((byte) 6, true);
                                    break;
                                default:
                                    break;
                            }
                            // Moving right onto tab 4 returns at once, skipping the shared return
                            // below.
                            if (fadeStep == 4) {
                                return;
                            }
                        }
                    } else {
                        switch (currentMode) {
                            case 4:
                                if (!confirmPressed) {
                                    if (leftPressed) {
                                        if (gridCursor > 0) {
                                            if (--gridCursor / 4 < firstVisibleRow) {
                                                firstVisibleRow--;
                                            }
                                        } else {
                                            // Left from cell 0 wraps to the last cell, (gridRows +
                                            // 1) * 4 - 1. It shows the last three rows: with
                                            // gridRows 6 that is cell 27 and rows 4 to 6.
                                            gridCursor = (gridRows + 1 << 2) - 1;
                                            firstVisibleRow = gridRows - 3 + 1;
                                        }
                                    }
                                    if (rightPressed) {
                                        // Right past the last cell wraps to cell 0 and scrolls
                                        // back to the top.
                                        if (gridCursor + 1 < gridRows + 1 << 2) {
                                            gridCursor++;
                                            if (firstVisibleRow + 3 <= gridCursor / 4) {
                                                firstVisibleRow++;
                                                break;
                                            }
                                            return;
                                        }
                                        gridCursor = 0;
                                        firstVisibleRow = 0;
                                        break;
                                    }
                                }
                                return;
                            case 5:
                                break;
                            case 7:
                                if (!confirmPressed && !confirmAccepted) {
                                    if (rightPressed) {
                                        if (selectedSlot >= 4 && selectedSlot < gridRowCount * gridColumns + 5) {
                                            selectedSlot++;
                                            scrollTimer = 0;
                                            break;
                                        }
                                        if (selectedSlot == 2) {
                                            selectedSlot = 3;
                                            scrollTimer = 0;
                                            break;
                                        }
                                        if (selectedSlot == 0) {
                                            selectedSlot = 1;
                                            scrollTimer = 0;
                                            break;
                                        }
                                        return;
                                    }
                                    if (leftPressed) {
                                        if (selectedSlot == 3) {
                                            selectedSlot = 2;
                                            scrollTimer = 0;
                                            break;
                                        }
                                        if (selectedSlot == 1) {
                                            selectedSlot = 0;
                                            scrollTimer = 0;
                                            break;
                                        }
                                        if (selectedSlot > 0) {
                                            selectedSlot--;
                                            scrollTimer = 0;
                                            break;
                                        }
                                        return;
                                    }
                                }
                                return;
                            case 9:
                                if (rightPressed) {
                                    cursor++;
                                    if (cursor >= optionCount) {
                                        cursor = 0;
                                    }
                                    scrollTimer = 0;
                                } else if (leftPressed) {
                                    cursor--;
                                    if (cursor < 0) {
                                        cursor = optionCount - 1;
                                    }
                                    scrollTimer = 0;
                                }
                                if (promptActive && !actionDone) {
                                    actionDone = true;
                                    GameCanvas.keyState = 0;
                                    return;
                                }
                                return;
                            case 11:
                            case 12:
                                // Adding optionTotal before the remainder keeps the index
                                // non-negative, because Java's % keeps the sign of the left
                                // operand. Example: optionTotal 3, index 0, step -1 gives (0 + 3 -
                                // 1) % 3 = 2. optionTotal must be above 0.
                                valueIndex = (valueIndex + optionTotal + step) % optionTotal;
                                applyOption();
                                break;
                            case 20:
                                // Volumes move in steps of 10 within 0 to 100. Music goes through
                                // soundPlayer.setVolume; the effect volume is changed directly.
                                if (IntroScreen.soundEnabled == 0) {
                                    SoundSettings.musicSelected = true;
                                    if (leftPressed && SoundSettings.musicVolume > 0) {
                                        GameCanvas.current.soundPlayer.setVolume(SoundSettings.musicVolume - 10, false);
                                    }
                                    if (rightPressed && SoundSettings.musicVolume < 100) {
                                        GameCanvas.current.soundPlayer.setVolume(SoundSettings.musicVolume + 10, false);
                                        break;
                                    }
                                    return;
                                }
                                SoundSettings.musicSelected = false;
                                if (leftPressed && SoundSettings.effectVolume > 0) {
                                    SoundSettings.effectVolume -= 10;
                                }
                                if (rightPressed && SoundSettings.effectVolume < 100) {
                                    SoundSettings.effectVolume += 10;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                } else {
                    switch (currentMode) {
                        case 11:
                        case 12:
                            valueIndex = (valueIndex + optionTotal + step) % optionTotal;
                            applyOption();
                            return;
                        case 20:
                            if (IntroScreen.soundEnabled == 0) {
                                SoundSettings.musicSelected = true;
                                if (leftPressed && SoundSettings.musicVolume > 0) {
                                    GameCanvas.current.soundPlayer.setVolume(SoundSettings.musicVolume - 10, false);
                                }
                                if (rightPressed && SoundSettings.musicVolume < 100) {
                                    GameCanvas.current.soundPlayer.setVolume(SoundSettings.musicVolume + 10, false);
                                    return;
                                }
                                break;
                            }
                            SoundSettings.musicSelected = false;
                            if (leftPressed && SoundSettings.effectVolume > 0) {
                                SoundSettings.effectVolume -= 10;
                            }
                            if (rightPressed && SoundSettings.effectVolume < 100) {
                                SoundSettings.effectVolume += 10;
                                return;
                            }
                            break;
                        case 21:
                            if (leftPressed) {
                                if (optionIndex != 0) {
                                    optionIndex--;
                                    return;
                                }
                                if (InGame.extraModeUnlocked) {
                                    optionIndex = 2;
                                    return;
                                }
                                break;
                            }
                            // Right goes from 0 to 1 always, from 1 to 2 only when unlocked, and
                            // from 2 back to 0.
                            if (optionIndex != 2) {
                                if (optionIndex != 0 && !InGame.extraModeUnlocked) {
                                    break;
                                }
                                optionIndex++;
                                return;
                            }
                            optionIndex = 0;
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            // Back key. Most modes step back to a parent mode. On cyclic screens the pause menu
            // (mode 6) is re-entered with fadeStep 5, the index of that tab.
            if ((keys2 & 0x80) != 0) {
                switch (currentMode) {
                    case 1:
                    case 11:
                        if (cyclic) {
                            switchMode((byte) 6, true);
                            fadeStep = 5;
                            break;
                        }
                        switchMode((byte) 0, true);
                        break;
                    case 2:
                        switchMode((byte) 1, true);
                        break;
                    case 4:
                    case 5:
                        textOffsetX = 0;
                        textOffsetY = 0;
                        confirmPressed = false;
                        actionDone = false;
                        break;
                    case 9:
                        if (promptActive && !actionDone) {
                            actionDone = true;
                            GameCanvas.keyState = 0;
                            System.out.println("111111111111111111111");
                            return;
                        }
                        textOffsetX = 0;
                        textOffsetY = 0;
                        confirmPressed = false;
                        selectedSlot = 0;
                        pageOffset = 0;
                        ((InGame) this).toggleMenuState();
                        break;
                    case 10:
                    case 33:
                        if (cyclic) {
                            if (confirmStep == 0) {
                                switchMode((byte) 6, true);
                                fadeStep = 5;
                                break;
                            }
                            // With a load or save confirmation pending, back only ends it and
                            // stays on the slot list.
                            if (confirmStep == 1) {
                                actionDone = true;
                            }
                            break;
                        }
                        switchMode((byte) 0, true);
                        break;
                    case 12:
                        switchMode((byte) 0, true);
                        break;
                    case 13:
                        persistSettings();
                        switchMode((byte) 0, true);
                        break;
                    case 14:
                        switchMode((byte) 13, true);
                        break;
                    case 15:
                        fadeStep = 5;
                        switchMode((byte) 6, true);
                        break;
                    case 16:
                        InGame.resumeRequested = true;
                        InGame.resetScene(true);
                        break;
                    case 17:
                        switchMode((byte) 0, true);
                        break;
                    case 18:
                        switchMode((byte) 0, true);
                        break;
                    case 36:
                        // With nothing pending, back closes the skill page. Otherwise it only
                        // finishes the pending action.
                        if (!confirmPressed && !confirmAccepted) {
                            ((InGame) this).toggleMenuState();
                            break;
                        }
                        actionDone = true;
                        break;
                    default:
                        break;
                }
                GameCanvas.keyState = 0;
                return;
            }
            return;
        }
        // Reached only when back is pressed in mode 21, 29 or 31.
        if (currentMode == 21) {
            fadeStep = 0;
        }
        switchMode((byte) 0, false);
    }
}
