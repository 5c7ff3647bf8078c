/*
 * Runs the game's menu, loading and title screens, and keeps its saves in the MIDP record store.
 * The constructor picks a state. States -2, -1 and 1 start run on a new thread, which either loads
 * shared lookup data and sprites and then installs a state 2 menu screen, or reads a level header
 * and installs an InGame scene on displayHost. In state 2, updateFrame calls handleInput once per
 * frame; handleInput reads GameCanvas.keyState, moves cursors kept in many static fields and calls
 * switchMode, which rebuilds the row list of a mode, while paint and paintScreen draw what those
 * fields describe. Settings, the three slot headers and ten high scores live in the two-record
 * store "s24_all", and each slot keeps a full player snapshot in its own store, so write and read
 * field orders must stay identical.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so the constructor can hand resource and level loading to a background thread through
 * run. Most menu state is static, so cursors, flags and save headers survive when
 * displayHost.scene is replaced by another GameScreen or an InGame. Instance fields hold the
 * current row list, the dialog animation and the screen size.
 */
public class GameScreen implements Runnable {
	// ==================== Fields ====================
	
	public static int currentStage = 1;
    /** Agents alive; MovingObject counts one down for each agent that dies. */
    public static int agentCount;
	
	/**
	 * Set by switchMode for mode 9 as triples of a label, an id string and "label|description".
	 * drawShop reads the label at row * 3 and wraps the description at cursor * 3 + 2 on '|', so
	 * each entry needs all three strings.
	 */
	private String[] menuItems;
	
	public static byte tutorialSkillIndex = 0;
	/**
	 * Topmost of three visible rows in the gridCursor path of mode 4. It moves by one whenever
	 * gridCursor / 4 leaves the range firstVisibleRow to firstVisibleRow + 2.
	 */
	private static int firstVisibleRow;
	/**
	 * Row count for the gridCursor path. switchMode sets it for mode 4 to potionBag.size() / 4
	 * with a minimum of 2, and the cursor then ranges over (gridRows + 1) * 4 cells.
	 */
	private int gridRows = 6;
	
	/**
	 * Cell index in a four-column grid, used by the mode 4 cursor branches of the generic down, up
	 * and left/right handling. Its row is gridCursor / 4, and fire treats it as a potionBag index.
	 */
	private static int gridCursor;
	/**
	 * Overwrite guard for the save slot pages, modes 10 and 33. It is 0 normally and 1 after fire
	 * on an occupied slot, while the confirmation box is open. paintScreen sets it back to 0 once
	 * that box has finished closing.
	 */
	private int confirmState = 0;
	
	/**
	 * In the in-game menu, true means the focus is on the tab strip: left and right then change
	 * tabs, and down hands the focus to the page. In the shop it means the focus is on the
	 * category tabs.
	 */
	public static boolean paused;
	/**
	 * Left x of the player figure and the stat rows on the status tab; the three bars start 60 px
	 * to its right.
	 */
	private static int statusX = 75;
	/**
	 * When set, the next paintScreen pass copies the selected row's y into cursorY and clears the
	 * flag. The mode 17 fire path sets it before switching to mode 18.
	 */
	private static boolean confirmPending;
	private static boolean firstRowPending;
	/**
	 * Set in state 2 to minus the width of the first rowFrames sprite. paintScreen adds it to the
	 * selected label's width to get newScroll.
	 */
	private static int cellPadding;
	private static boolean firstRun = true;
	public static boolean soundOn = false;
	/**
	 * Record store names of the three save slots. Modes 10 and 33 index this and the slot header
	 * arrays with cursor, so cursor must stay within 0 to 2 on those pages.
	 */
	private static String[] slotStores = {"s24_player0", "s24_player1", "s24_player2"};
	/**
	 * Slot headers, one entry per slot: whether it holds a save, the zero-based level, the player
	 * level and the save time text. They are stored in record 1 of "s24_all", so drawSaveSlots can
	 * show all three without opening the slot stores.
	 */
	private static boolean[] slotUsed = new boolean[3];
	private static byte[] slotLevels = new byte[3];
	private static byte[] slotPlayerLevels = new byte[3];
	private static String[] slotTimes = new String[3];
	/**
	 * Shared fonts: largeFont and smallFont are bold system faces, and plainFont is a plain
	 * proportional face used for menu rows.
	 */
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// floating arrow frame sequence
	private static byte[] arrowFrames;
	/**
	 * Height of a selectable row. Both switchMode, when it sums the cursor y, and paintScreen,
	 * when it lays out rows, add cellSize + 4 for each such row.
	 */
	public static byte cellSize;
	/**
	 * Height of one wrapped text line. It is the step for text rows and the divisor in
	 * switchMode's rowsPerPage formula.
	 */
	public static byte textLineHeight;
	/**
	 * Five status strings built by switchMode for mode 3: player level, critical rate with a
	 * percent sign, spirit power, attack as high~low, and defense. The status tab draws them
	 * beside five icons.
	 */
	private String[] infoLines = new String[5];
	/**
	 * Four quarters of the level map. They are loaded from map0.png to map3.png the first time
	 * mode 22 opens and kept afterwards; drawResult lays them out 2 x 2.
	 */
	private Sprite[] mapImages;
	private static boolean loadFailed;
	/**
	 * Set to 1 by each path that starts a game, before the level loader screen is created.
	 */
	public static byte launchMode;
	public boolean active;
	/**
	 * Two lists of ten scores kept in descending order. addRankEntry inserts into timestamps when
	 * daily is set and into longValues otherwise, but only longValues is written to and read from
	 * record 2 of "s24_all".
	 */
	private static long[] timestamps;
	private static long[] longValues;
	/**
	 * True only while loadAll deletes a damaged store. While it is set, the mode -1 input path
	 * clears it instead of switching to mode 0.
	 */
	private static boolean suppressReturn;
	/**
	 * Canvas that owns the current scene; screens change by assigning a new GameScreen or InGame
	 * to displayHost.scene.
	 */
	public static GameCanvas displayHost;
	/**
	 * Level mode byte from the header read by openLevelStream. run skips saving progress when it
	 * is 1, and passes it to the InGame constructor.
	 */
	private static byte levelMode;
	/**
	 * Header strings of the level being loaded, filled by openLevelStream; drawInfoPage shows
	 * levelTitle and levelIntro.
	 */
	public static String levelTitle;
	public static String levelIntro;
	public static String mapName;
	/**
	 * True when the first header byte of the level file is 1. The map name and intro are read in
	 * the same order either way.
	 */
	public static boolean isMainMenu;
	/**
	 * Zero-based index of the level to load. openLevelStream opens the file numbered selectedLevel
	 * + 1, and saving a slot stores it in slotLevels.
	 */
	public static byte selectedLevel;
	public static byte finalLevel;
	private static String currentLabel;
	/**
	 * True until run first loads hintSprite, which then clears it. While true, paintScreen always
	 * draws the left soft key.
	 */
	private static boolean separateBg;
	public static Sprite hintSprite;
	/**
	 * Row index of the title row of a paged text, set by showPaged. updatePageLabel rewrites its
	 * label, and fire in modes 1, 13 and 17 compares rowIndex with it.
	 */
	private static byte currentRow;
	/**
	 * Set together by setFlags. rightKeyShown makes paintScreen draw the right soft key, and
	 * dialogOpen records the second flag.
	 */
	private static boolean rightKeyShown;
	private static boolean dialogOpen;
	/**
	 * Saved list position per mode: savedPos holds columnCount and cursorY at mode * 2 and mode *
	 * 2 + 1, and savedRowY holds cursorRowY. With 74 and 37 entries they cover modes 0 to 36, so
	 * mode numbers must stay within that range.
	 */
	private static byte[] savedPos;
	private static int[] savedRowY;
	/**
	 * Number of selectable entries in the current list. addButton raises it and several modes set
	 * it directly; the generic cursor movement stops at entryCount - 1, and mode 9 wraps within
	 * it.
	 */
	private static int entryCount;
	private static int selectableIndex;
	private static long lastFrameTime;
	/**
	 * One-based progress marker. run raises it to selectedLevel + 1 and saves records whenever
	 * that value reaches or passes it, except in level mode 1.
	 */
	private static byte reachedLevel;
	/**
	 * Set by updateFrame once GameCanvas.loadingProgress equals loadingTarget. Until then, state 2
	 * paints the loading screen instead of the menu.
	 */
	private boolean loadingDone;
	public int viewWidth;
	public int viewHeight;
	/**
	 * Screen state: -3 a scrolling text page, -2 menu loader, -1 splash loader, 0 splash, 1 level
	 * loader, 2 the interactive menu, and 3 a text page with two soft-key captions. updateFrame,
	 * paint and run all branch on it.
	 */
	public byte state = -1;
	private Sprite[] rowFrames;
	private int blinkCounter = 0;
	/**
	 * Title artwork for state 2. When it is set, mode 0 starts its list with a gap row.
	 */
	private Sprite background;
	// floating arrow positions, x/y pairs
	private short[] particleXY;
	// per-arrow animation progress
	private byte[] particleLife;
	private byte[] particleDecay;
	private byte[] particleDrift;
	/**
	 * Vertical offset that centres small-font text inside a cellSize row, computed as (cellSize -
	 * font height) >> 1. With cellSize 18 and a 12 px font it is 3.
	 */
	public int centerY;
	/**
	 * Chosen by the constructor and checked by run after the shared data is loaded. false creates
	 * the state 2 menu screen; true loads the title frames and sets isVisible.
	 */
	public boolean isSplash;
	/**
	 * Set by run once the splash resources are loaded; state -1 paints its splash only after that.
	 */
	private boolean isVisible;
	/**
	 * Drift speed and direction for respawned particles. updateFrame replaces a density of 0 with
	 * 1 and sets dirFactor to 0 before using them.
	 */
	private int density = 5;
	private int dirFactor = 1;
	/**
	 * Top and bottom margin of lists and pages; the high score table stops scrolling up at it.
	 */
	public byte margin = 20;
	/**
	 * True on the in-game menu and false on the title screen. handleInput and paintScreen choose
	 * different branches by it, and the in-game branches read InGame.currentGame, which must then
	 * be set.
	 */
	public boolean cyclic;
	/**
	 * Row list of the current mode, up to 20 rows. rowTypes uses 0 for an image row, 1 a button, 2
	 * the title button of a multi-page text, 3 a text row, 4 a separator line and 5 a 2 px gap.
	 * The other arrays hold each row's label, image or wrapped lines.
	 */
	private byte[] rowTypes;
	private String[] itemLabels;
	private String[][] wrappedLines;
	private Sprite[] lineImages;
	private Sprite[] iconSprites;
	/**
	 * Brightness per selectable entry, 0 to 255. updateCellColors moves it toward a target, and
	 * paintScreen tints labels with it.
	 */
	private int[] cellColors;
	/**
	 * Mode shown by the menu, -1 before the first switchMode. Many handlers compare against it,
	 * and in-game tab changes assign it directly before calling switchMode.
	 */
	public static byte currentMode;
	/**
	 * Index of the last row added: -1 for an empty list, raised by each add method. switchMode
	 * raises it once more when setup is done, so from then on it is the row count that the row
	 * loops stop at.
	 */
	private byte itemIndex;
	/**
	 * Visible window size minus one. The list shows entries columnCount to columnCount +
	 * contentTop, and the down handlers scroll when the cursor passes that end.
	 */
	private int contentTop;
	/**
	 * Row index of the first selectable entry after switchMode. cursorRowY is the summed height of
	 * the rows before it.
	 */
	private int listBottom;
	/**
	 * Selected entry among the selectable rows. switchMode leaves it at the number of selectable
	 * rows, which is the bound updateCellColors loops to; input then moves it between 0 and
	 * entryCount - 1.
	 */
	private int cursor;
	/**
	 * Index of the first visible entry of the scrolling list. switchMode resets it to 0 or
	 * restores it from savedPos, and the down and up handlers shift it when the cursor leaves the
	 * window.
	 */
	private int columnCount;
	/**
	 * cursorY is the drawn cursor y, and cursorRowY is the computed y of the selected row.
	 * cursorRowY is saved per mode and copied to cursorY on mode 16 and when confirmPending is
	 * set.
	 */
	private int cursorY;
	private int cursorRowY;
	/**
	 * Width of the selected label plus cellPadding, recomputed by paintScreen on the selected row.
	 */
	private int newScroll;
	/**
	 * Moved 5 per input call toward linesPerPage by approach.
	 */
	private int fadeLevel = 50;
	private int linesPerPage;
	private boolean dialogOpen2;
	/**
	 * Text rows per page, recomputed by each switchMode. showPaged divides by it, and the page
	 * draw loop multiplies pageIndex by it.
	 */
	private int rowsPerPage;
	/**
	 * Page count of the current paged text and the page shown. Left and right in modes 11 and 12
	 * cycle pageIndex through 0 to pageCount - 1.
	 */
	private int pageCount;
	private int pageIndex;
	private String pageTitle;
	/**
	 * Set by showPaged. While it is set, text rows draw only the lines of the current page.
	 */
	private boolean messageShown;
	/**
	 * Wrap width for paged text, viewWidth - 40, which is 200 px on a 240 px screen.
	 */
	private int wrapWidth;
	/**
	 * Top y of the high score table in mode 18. It starts at viewHeight and handleInput lowers it
	 * 5 px per call until it reaches margin, so the table scrolls up into view.
	 */
	private int listTop;
	/**
	 * Picks the list the high score table draws, longValues when true. While it is false the left
	 * soft key can also appear.
	 */
	private boolean resultFlag;
	/**
	 * True when the selected entry is the title button of a multi-page text. It is set in the
	 * rowIndex scan of handleInput.
	 */
	private boolean rowIsLast;
	/**
	 * Timer of state -3, advanced by updateFrame in steps of 40 rather than read from the clock.
	 */
	private long startTime;
	private int blinkCount;
	private long blinkTime;
	/**
	 * In state -3, while false the text lines are drawn and blinkCount counts down; reaching 0
	 * sets it back to true and restarts the fade.
	 */
	private boolean autoRepeat = true;
	private int fadeAmount;
	private byte fadeDelta = 1;
	private boolean fadeUp = true;
	private long fadeTime;
	private Sprite selectSprite;
	/**
	 * Set to false when loadAll finds a complete store.
	 */
	public static boolean ready;
	/**
	 * Copied once, when the screen object is created. A later change to GameCanvas sizes is not
	 * picked up here.
	 */
	public int screenWidth2 = GameCanvas.screenWidth;
	/**
	 * Copied at construction like screenWidth2. Dialogs centre on it and place soft keys at its
	 * bottom edge.
	 */
	public int screenHeight = GameCanvas.screenHeight;
	/**
	 * Changed by up and down in mode 29: up lowers it without a limit, and down raises it only
	 * while it is below 0, so these keys never take it above 0.
	 */
	private int bonusPoints = 0;
	private int colorLight = 13107;
	private int colorDark = 10053120;
	private int colorMid = 3381555;
	private int colorAccent = 16724787;
	private int colorNone = -1;
	private int colorAlt = 0;
	private boolean inShop = false;
	private boolean inInventory = false;
	public static boolean debugMode;
	/**
	 * Shop stock for tab 0 and tab 1 in buy mode. In sell mode the shop lists Agent.potionBag and
	 * Agent.equipment instead.
	 */
	public static Vector bagItems;
	public static Vector bagItems2;
	/**
	 * Reset to 0 whenever a popup or the shop closes.
	 */
	private byte subCursor = 0;
	/**
	 * Name of the level under the map cursor. The mode 22 handler sets it, and drawResult draws
	 * it.
	 */
	public static String caption;
	private static boolean exitRequested;
	private static boolean pauseRequested;
	/**
	 * lastLevel is the one-based level under the map cursor; switchMode places it for mode 22, and
	 * fire turns it into selectedLevel. minLevel is set by setLevelNumber.
	 */
	private static int minLevel;
	private static int midLevel;
	private static int lastLevel;
	/**
	 * True while the shop is shown. paintScreen then draws the shop instead of the tabs, and
	 * handleInput skips the in-game ctrl handling.
	 */
	public static boolean shopOpen;
	/**
	 * True while the equipment info box with upgrade details is shown on the equipment tab.
	 */
	private static boolean showEquipInfo;
	/**
	 * Marks that the open popup is a sell or message prompt rather than the first choice menu;
	 * paintScreen draws the prompt text while it is set.
	 */
	private static boolean promptActive;
	/**
	 * Shop stage: 0 is the buy or sell choice, and 1 and 2 are the item grid. ctrl at stage 1 or 2
	 * returns to stage 0.
	 */
	public int selectedEntry = 0;
	/**
	 * Which of buy (0) and sell (1) is highlighted at shop stage 0. Up and down toggle it together
	 * with sellMode.
	 */
	private int buySellCursor = 0;
	/**
	 * When set, ctrl from the shop grid also closes the shop and the menu.
	 */
	public boolean confirmed = false;
	/**
	 * Two popup flags shared by several pages, and which one means the first level differs. Mode 4
	 * opens its choice box with confirmPressed and its quantity box with confirmAccepted, while
	 * mode 7 opens with confirmAccepted and sets confirmPressed for the follow-up.
	 */
	public static boolean confirmPressed;
	private static boolean confirmAccepted;

	/**
	 * Right and left on the treasure page, mode 5, recomputed from the keys on each call: right
	 * charges and left refunds.
	 */
	static boolean chargePressed;

	static boolean refundPressed;

	/**
	 * Number-key flags, read from keyState at the start of handleInput and queried by
	 * hotkeyPressed and the mode 23 handler.
	 */
	private boolean starPressed;
	private boolean poundPressed;
	private boolean zeroPressed;
	private boolean sevenPressed;
	private boolean ninePressed;
	/**
	 * Set when a tutorial step waits for a key. While it is set, handleInput turns any fire into
	 * actionDone and does nothing else.
	 */
	static boolean modeLocked;
	/**
	 * Difficulty choice 0, 1 or 2; 2 can be chosen only when InGame.extraModeUnlocked is set. It
	 * is the last byte of each slot record and selects the scaling in applyOptionScale.
	 */
	public static byte optionIndex;
	/**
	 * Current shop category tab and the number of tabs. Left and right on the shop tabs wrap
	 * within 0 to shopTabCount - 1.
	 */
	private byte shopTab = 0;
	private byte shopTabCount = 2;
	/**
	 * Selector shared by several screens. On the title menu it is the highlighted entry. In the
	 * in-game menu it is the tab, 0 to 5, or the number of the system sub-page (10, 11, 20, 22,
	 * 33) that paintScreen should draw.
	 */
	static byte fadeStep;
	public static byte tutorialState;
	public static boolean demoInput;
	private boolean repaint = false;
	/**
	 * Entries drawn below and above the highlighted title entry, recomputed by drawTitleMenu with
	 * wrap-around within 0 to 5.
	 */
	private static byte nextRow;
	private static byte prevRow;
	/**
	 * Paints before the title menu shows its neighbours and accepts another move;
	 * resetInitialCount copies it into initialCount.
	 */
	private int holdFrames = 5;
	/**
	 * State of the title portrait bob: blinkOffset moves between 0 and 2 px, one step per paint,
	 * with blinkUp as the direction.
	 */
	private boolean blinkUp = false;
	private int initialCount = holdFrames;
	private int blinkOffset = 0;
	/**
	 * Bubble state for drawBubble. boxWidth is the full width; slideAmount, boxHalfWidth and
	 * boxOffset grow together by 2 per call while opening; closing starts after the hold, and open
	 * is cleared when the bubble is gone.
	 */
	public boolean open;
	private int slideAmount;
	public int boxWidth = 0;
	private int boxHalfWidth;
	private int boxOffset;
	private boolean closing;
	private int holdCounter;
	/**
	 * Bubble end cap, loaded from jz.png on the first drawBubble call.
	 */
	private Sprite activeSprite = null;
	static Font dialogFont;
	/**
	 * Vertical offset of scrolling description text. Handlers reset it to 0 whenever the selection
	 * changes, so the text starts from the top.
	 */
	private int textScrollY = 0;
	private byte lastDir = 0;
	/**
	 * Dialog boxes open and close in this many size steps; box sizes are divided by it.
	 */
	private byte animSpeed = 5;
	/**
	 * Current size step of the dialog animation and its frame counter. Callers reset animStep to 1
	 * and the sizes to 0 after a dialog has closed, ready for the next one.
	 */
	byte animStep = 1;
	int animTimer = 0;
	/**
	 * Set while the buy quantity box is shown and cleared when the shop dialog closes.
	 */
	private boolean purchasePending = false;
	/**
	 * Line count of the last drawTextBox text. It serves as the number of options when up and down
	 * wrap the popup's menuIndex.
	 */
	private int menuOptionCount = 1;
	private int bgColor = 13395456;
	/**
	 * Current drawn size of the dialog box. 0 means a new dialog starts from nothing, and the draw
	 * methods grow or shrink it step by step.
	 */
	int bounceW = 0;
	int bounceH;
	/**
	 * True while a shop dialog is open; shopDialogType then picks its stage.
	 */
	private boolean quantityMode = false;
	/**
	 * Shop dialog stage: 0 a question box, 1 the quantity box, and 2 a refusal box for too little
	 * money or too few items. Fire moves from 0 to 1, and from 1 either completes the deal or goes
	 * to 2.
	 */
	private int shopDialogType = 0;
	/**
	 * Two-digit quantity entry. quantity is tensDigit * 10 + onesDigit, and each digit wraps
	 * within 0 to 9. digitColumn 0 edits the ones digit and 1 the tens, and digitBlink times the
	 * blink of the edited digit.
	 */
	private int quantity = 1;
	private int digitColumn = 0;
	private int onesDigit = 1;
	private int tensDigit = 0;
	private int digitBlink = 0;
	/**
	 * Result of the last dialog draw call, true once the box has finished opening or closing. The
	 * shop and several menus ignore keys while it is false.
	 */
	boolean dialogDone = true;
	/**
	 * Set by input to close the open popup. paintScreen then draws the closing animation and, when
	 * it ends, clears this flag and the popup flags.
	 */
	boolean actionDone = false;
	/**
	 * True when the shop lists the player's own items to sell instead of the stock.
	 */
	boolean sellMode = false;
	private int retries = 3;
	/**
	 * Set to true by every in-game paint; the tutorial locks in handleInput require it.
	 */
	public static boolean canSpend;
	/**
	 * Six in-game tab names. Only the length is used here, as the wrap point for tab changes.
	 */
	private static String[] tabLabels;
	/**
	 * Rows of the in-game system page drawn by drawLevelList; cursor selects among them.
	 */
	private static String[] pauseMenuItems;
	/**
	 * Message shown in the mode 9 prompt, set by the refusal branches of its fire handler.
	 */
	private String dialogText = "";
	private Sprite[] equipSlots;
	private Sprite[] bagSlots;
	private Sprite[] shopBadges;
	private Sprite[] shopItems;
	/**
	 * Cleared at the start of paintScreen. While true, drawBubble holds the bubble open.
	 */
	private boolean actionLocked = false;
	private int bounce = 0;
	private int bounceDir;
	/**
	 * Set when fire picks a level on the title map; the direction keys are then ignored.
	 */
	private boolean levelPicked = false;
	/**
	 * Animated agent on the mode 23 test page, replaced by the number-key commands.
	 */
	private Agent previewAgent;
	/**
	 * Alignment passed to Agent.setAction for the preview animations.
	 */
	private byte defaultAlign = 1;
	/**
	 * Test page state. statusPage 0 to 4 wraps with left and right; statusKind is the step (0
	 * browse, 1 pick, 2 picked); cursorPos is the picked entry or -1; and previewCommand cycles 8,
	 * 9, 10 on the zero key.
	 */
	private int statusPage = 0;
	private byte statusKind = 0;
	private int cursorPos = -1;
	private int previewCommand = 8;
	/**
	 * Set by the first nine-key preview; afterwards the nine key no longer creates a new preview.
	 */
	private boolean cursorVisible = false;
	/**
	 * Treasure page focus: 0 while the header is focused, and 1 after down moves into the charge
	 * controls.
	 */
	private int tickCount = 0;
	/**
	 * Souls moved by the last charge on the treasure page. A refund returns exactly this amount
	 * once and then clears it.
	 */
	private int lastTransfer = 0;
	/**
	 * Frame counter for the blinking selection corners. It wraps at 10000, and only its parity is
	 * used.
	 */
	private int animTick = 0;
	/**
	 * Selected cell of the grid pages; -1 means the focus is on the tab strip. On the equipment
	 * tab, 0 to 5 are the six worn slots and 6 and up index the equipment bag at selectedSlot - 6.
	 */
	static byte selectedSlot;
	/**
	 * Grid size of the current item page. switchMode sets it per mode, and the grid handlers bound
	 * selectedSlot by gridRowCount * gridColumns.
	 */
	private static byte gridRowCount;
	private static byte gridColumns;
	/**
	 * On the equipment tab, records which popup text was opened so the closing animation shows the
	 * same one.
	 */
	private byte pageOffset = 0;
	private byte scrollRow = 0;
	/**
	 * Must be non-zero for fire on a worn slot to call equip.
	 */
	private byte equipTarget = 0;
	/**
	 * Skill shown on the skills page, set on each drawUpgradePanel call; the mode 36 fire handler
	 * upgrades this object.
	 */
	private Skill shownSkill;
	/**
	 * Title intro animation: introStage runs 0 to 3, with one offset per stage grown by introSpeed
	 * each paint. The title menu waits until introOffsets[3] reaches introSpeed * 3.
	 */
	private static int introStage;
	private static int[] introOffsets;
	private static int introSpeed;
	/**
	 * Resource stream that closeResourceStream closes and clears.
	 */
	public static DataInputStream input;

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		// Frame sequence of the floating arrows, indexed back to front by drawArrows from each
		// particle's life.
		arrowFrames = new byte[]{2, 2, 1, 0, 1, 2};
		// Default row heights; switchMode's page size and the whole row layout depend on both.
		cellSize = 18;
		textLineHeight = 15;
		byte[] slotOrder = {1, 0, 2};
		(new String[1])[0] = "";
		loadFailed = false;
		timestamps = new long[10];
		longValues = new long[10];
		// Starting level: zero-based 46, the same level as the one-based lastLevel 47 that the map
		// uses.
		selectedLevel = 46;
		finalLevel = 42;
		currentLabel = "?";
		separateBg = true;
		// One pair of bytes and one int per mode number 0 to 36.
		savedPos = new byte[74];
		savedRowY = new int[37];
		reachedLevel = 1;
		currentMode = -1;
		ready = true;
		debugMode = false;
		bagItems = new Vector<>();
		bagItems2 = new Vector<>();
		caption = null;
		exitRequested = false;
		pauseRequested = false;
		minLevel = 0;
		midLevel = 16;
		lastLevel = 47;
		shopOpen = false;
		showEquipInfo = false;
		promptActive = false;
		confirmPressed = false;
		confirmAccepted = false;
		chargePressed = false;
		refundPressed = false;
		modeLocked = false;
		int[] keyMasks = {GameCanvas.KEY_NUM0, GameCanvas.KEY_NUM1, 2, 512, 8, 32, 16, GameCanvas.KEY_NUM7, 4,
				GameCanvas.KEY_NUM9};
		String[] cheatCodes = {"7266739", "847466", "43276924", "24267"};
		new StringBuffer();
		optionIndex = 1;
		fadeStep = 0;
		nextRow = 1;
		prevRow = 5;
		dialogFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		canSpend = false;
		// Six tab names in order; fadeStep 0 to 5 follows this order when tabs change.
		tabLabels = new String[]{"\u72b6\u6001", "\u88c5\u5907", "\u7269\u54c1", "\u6cd5\u5b9d", "\u6280\u80fd",
				"\u7cfb\u7edf"};
		// Six rows of the system page, matched to cursor 0 to 5 by the mode 6 fire handler.
		pauseMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u67e5\u770b\u5730\u56fe", "\u53ca\u65f6\u5b58\u6863",
				"\u6e38\u620f\u5e2e\u52a9", "\u58f0\u97f3\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
		String[] masteryTitles = {"\u521d\u5b66\u4e4d\u7ec3", "\u7565\u6709\u5c0f\u6210", "\u5f97\u5fc3\u5e94\u624b",
				"\u7089\u706b\u7eaf\u9752"};
		selectedSlot = 0;
		gridRowCount = 3;
		gridColumns = 5;
		introOffsets = new int[5];
		introSpeed = 20;
		input = null;
	}
	
	/**
	 * Loads one slot: opens its store without creating it and decodes record 1 with readState. A
	 * missing or empty store, or a failing read, is printed and the store is closed if it was
	 * opened. readState sets fields in order, so a read that fails partway leaves the earlier
	 * fields already replaced.
	 */
	private static void loadFromStore(String name) {
		RecordStore store = null;
		
		try {
			store = RecordStore.openRecordStore(name,false);
			if (store == null) {
				throw new Exception();
			} else if (store.getNumRecords() > 0) {
				readState(store.getRecord(1));
				store.closeRecordStore();
			} else {
				throw new Exception();
			}
		} catch (Exception ex) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
			ex.printStackTrace();
		}

	}
	
	/**
	 * Writes the whole player state of one slot into record 1 of the named store, creating the
	 * store if needed. The field order is the format readState parses, so a field added here must
	 * be read at the same place there.
	 */
	private static void saveToStore(String name) {
		RecordStore store = null;
		
		try {
			store = RecordStore.openRecordStore(name,true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(buffer);
			
			// Ten boolean flags, in the order readState reads them back.
			writer.writeBoolean(InGame.muteMusic);
			writer.writeBoolean(InGame.muteEffects);
			writer.writeBoolean(InGame.vibeOn);
			writer.writeBoolean(InGame.progressFlag);

			writer.writeBoolean(InGame.hasSaveFile);
			writer.writeBoolean(InGame.extraProgressFlag);
			
			writer.writeBoolean(InGame.hintsOn);
			writer.writeBoolean(InGame.cheats);
			writer.writeBoolean(InGame.godMode);
            writer.writeBoolean(InGame.isBack);
			
			// Player level byte, total experience as a long, life and mana as shorts, bossKills
			// and spiritPower as ints, then the maximum level byte.
			writer.writeByte(MovingObject.playerLevel);
			writer.writeLong(MovingObject.totalExp);
			// Life and mana are taken from the live player, but readState puts them into
			// Agent.presetLife and presetMana rather than onto a player.
			writer.writeShort(InGame.currentGame.player.getLife());
			writer.writeShort(InGame.currentGame.player.getMp());
			writer.writeInt(MovingObject.bossKills);
            writer.writeInt(MovingObject.spiritPower);
			writer.writeByte(MovingObject.maxLevel);

			// Potions: a count byte, then an id byte and a quantity byte per entry.
			writer.writeByte(Agent.potionBag.size());
			for (int i = 0; i <Agent.potionBag.size(); i++) {
				StatefulActor temp = (StatefulActor)Agent.potionBag.elementAt(i);
				writer.writeByte(temp.itemId);
				writer.writeByte(temp.quantity);
			}
			// Bag equipment: a count byte, then id, level and stepProgress per piece, the same
			// three fields written for worn pieces below.
			writer.writeByte(Agent.equipment.size());
			for (int i = 0; i <Agent.equipment.size(); i++) {
				UnitStats temp = (UnitStats)Agent.equipment.elementAt(i);
				writer.writeByte(temp.itemId);
				writer.writeByte(temp.level);
				writer.writeShort(temp.stepProgress);
				System.out.println("写入装备bao》》id:"+temp.itemId+"///级别："+temp.level);

			}
			// Only occupied slots are written, so the count comes first. The slot index itself is
			// not stored. On load each piece goes back to the slot its UnitStats object reports.
			int count = 0;
	        for (int i = 0; i < Agent.equippedItems.length; i++) {
	            if (Agent.equippedItems[i] != null) {
	            	count++;
	            }
	        }
	        writer.writeByte(count);
	        for (int i = 0; i < Agent.equippedItems.length; i++) {
	            if (Agent.equippedItems[i] != null) {
	                UnitStats temp = Agent.equippedItems[i];
	                writer.writeByte(temp.itemId);
	                writer.writeByte(temp.level);
	                writer.writeShort(temp.stepProgress);
	                System.out.println("写入已装备的装备----->>id:"+temp.itemId+"///级别："+temp.level);
	            }
	        }
			// Quick item ids, then each skill's ready flag. The level byte follows only when a
			// skill is ready, matching the conditional read in readState.
			writer.writeByte(InGame.leftQuickItem);
			writer.writeByte(InGame.rightQuickItem);
			writer.writeBoolean(Agent.mainSkill.ready);
			if (Agent.mainSkill.ready) {
				writer.writeByte(Agent.mainSkill.level);
			}
			writer.writeBoolean(Agent.secondarySkill.ready);
			if (Agent.secondarySkill.ready) {
				writer.writeByte(Agent.secondarySkill.level);
			}
			     // The difficulty choice goes last.
			     writer.writeByte(optionIndex);

			byte[] data = buffer.toByteArray();
			// A store without records gets the data through addRecord, which gives it ID 1 in a
			// new store; otherwise record 1 is overwritten.
			if (store.getNumRecords() <= 0) {
				store.addRecord(data,0,data.length);
			} else {
				store.setRecord(1,data,0,data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
		}
	}
	
	/**
	 * Parses a slot record written by saveToStore, in the same field order. The potion bag,
	 * equipment bag, worn slots and both skills are rebuilt from new objects, so none of the
	 * previous player's items remain.
	 */
	private static void readState(byte[] data) throws IOException {
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);
		DataInputStream reader = new DataInputStream(buffer);
		
		InGame.muteMusic = reader.readBoolean();
		InGame.muteEffects = reader.readBoolean();
		InGame.vibeOn = reader.readBoolean();
		InGame.progressFlag = reader.readBoolean();
		
		InGame.hasSaveFile = reader.readBoolean();
		InGame.extraProgressFlag = reader.readBoolean();
		
		InGame.hintsOn = reader.readBoolean();
		InGame.cheats = reader.readBoolean();
		InGame.godMode = reader.readBoolean();
        InGame.isBack = reader.readBoolean();
		
		// Each read width must match the write, for example totalExp takes 8 bytes.
		MovingObject.playerLevel = reader.readByte();
		MovingObject.totalExp = reader.readLong();
		Agent.presetLife = reader.readShort();
		Agent.presetMana = reader.readShort();
		
		MovingObject.bossKills = reader.readInt();
		MovingObject.spiritPower = reader.readInt();
		// bonusTriggered starts equal to the loaded spiritPower, so mode 16 can show spiritPower -
		// bonusTriggered as the souls gained since the load.
		MovingObject.bonusTriggered=MovingObject.spiritPower;
        System.out.println(MovingObject.spiritPower+"<< rms_player_readData 存档读取");
		MovingObject.maxLevel = reader.readByte();
		
        // Potions are rebuilt as RecoverySkill objects from their id and the second byte.
        Agent.potionBag.removeAllElements();
        byte potionCount = reader.readByte();
        for (int i = 0; i < potionCount; i++) {
           byte id = reader.readByte();
           byte level = reader.readByte();
           RecoverySkill temp = new RecoverySkill(id, level);
           Agent.potionBag.addElement(temp);
        }
        Agent.equipment.removeAllElements();
        byte equipCount = reader.readByte();
        for (int i = 0; i < equipCount; i++) {
           byte id = reader.readByte();
           byte level = reader.readByte();
           short progress = reader.readShort();
           UnitStats temp = new UnitStats(id, level, progress);
           Agent.equipment.addElement(temp);
        }
        // A fresh array sized Agent.slotCount. Each piece goes to the slot its UnitStats reports,
        // so if two pieces report the same slot only the later one remains.
        Agent.equippedItems = new UnitStats[Agent.slotCount];
        byte equippedCount = reader.readByte();
        for (int i = 0; i < equippedCount; i++) {
           byte id = reader.readByte();
           byte level = reader.readByte();
           short progress = reader.readShort();
           UnitStats temp = new UnitStats(id, level, progress);
           Agent.equippedItems[temp.slot] = temp;
        }

        InGame.leftQuickItem = reader.readByte();
        InGame.rightQuickItem = reader.readByte();
        // Both skills are recreated with ids 0 and 1. When a ready flag is true, the next byte is
        // passed to upgradeTo.
        Agent.mainSkill = new Skill(0);
        Agent.mainSkill.ready = reader.readBoolean();
        if (Agent.mainSkill.ready) {
           byte skillId = reader.readByte();
           Agent.mainSkill.upgradeTo(skillId);
        }

        Agent.secondarySkill = new Skill(1);
        Agent.secondarySkill.ready = reader.readBoolean();
        if (Agent.secondarySkill.ready) {
           byte skillId = reader.readByte();
           Agent.secondarySkill.upgradeTo(skillId);
        }

        // The difficulty choice comes back as the final byte.
        optionIndex = reader.readByte();

   }

	// 载入游戏记录存档，读取失败时删除存档并重新保存
	public static final void loadAll() {
		RecordStore store = null;

		// The store must hold exactly two records: record 1 with settings and slot headers, record
		// 2 with the ten high scores. Any other count is treated as damaged and lands in the catch
		// block.
		try {
			store = RecordStore.openRecordStore("s24_all", false);

			if (store != null) {
				if (store.getNumRecords() != 2) {
					throw new Exception();
				} else {
					// ready turns false only once a complete store is found, before its records
					// are parsed.
					ready = false;
					readPlayerRecord(store.getRecord(1));
					readRankTimes(store.getRecord(2), false);
					store.closeRecordStore();
				}
			} else {
				throw new Exception();
			}
		} catch (Exception ex) {
			// The damaged store is closed, deleted and written again from the values now in
			// memory, which include whatever a partial read had already set.
			try {
				if (store != null) {
					store.closeRecordStore();

				}
			} catch (Exception ex2) {
			}
			// 存档文件有错误或不完整则进行删除
			suppressReturn = true;
			try {
				RecordStore.deleteRecordStore("s24_all");
			} catch (Exception ex3) {
			}
			suppressReturn = false;
			// 重新保存记录
			saveRecords();
		}

	}

	// 从记录里读取游戏数据
	private static void readPlayerRecord(byte[] rms) throws IOException {
		// Reads record 1 of "s24_all": two flags, the three slot headers, then
		// BassPlayer.useMusicVolume, in the order encodePlayerRecord writes them.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(rms); //新建buffer字节流
		DataInputStream dataInput = new DataInputStream(inputStream);

		InGame.extraModeUnlocked = dataInput.readBoolean();
		Util.skipIntroPrompt = dataInput.readBoolean();
		
		System.out.println("RMS_PLAYER.length>>>"+slotUsed.length);
		// The layout is fixed at three slots, the length of slotUsed. Level, flag and name follow
		// only for slots marked in use. A slot marked unused keeps whatever values it already held
		// in memory.
		for (int slot = 0; slot < slotUsed.length; slot++) {
			slotUsed[slot] = dataInput.readBoolean();
			if (slotUsed[slot]) {
				slotLevels[slot] = dataInput.readByte();
				slotPlayerLevels[slot] = dataInput.readByte();
				slotTimes[slot] = dataInput.readUTF();
			}
		}

		BassPlayer.useMusicVolume = dataInput.readBoolean();
	}

	// 生成游戏数据要存储到记录里保存的数据的Byte[]生成
	private static byte[] encodePlayerRecord() throws IOException {
		// Mirror of readPlayerRecord. The slot count is not stored, so slotUsed.length must be the
		// same when the record is read back.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream writer = new DataOutputStream(buffer);
		
		writer.writeBoolean(InGame.extraModeUnlocked);
		writer.writeBoolean(Util.skipIntroPrompt);
		
		for (int i = 0; i < slotUsed.length; ++i) {
			writer.writeBoolean(slotUsed[i]);
			if (slotUsed[i]) {
				writer.writeByte(slotLevels[i]);
				writer.writeByte(slotPlayerLevels[i]);
				writer.writeUTF(slotTimes[i]);
			}
		}

		writer.writeBoolean(BassPlayer.useMusicVolume);
		return buffer.toByteArray();
	}



	public static void addRankEntry(boolean daily) {
		// Takes MovingObject.totalScore, resets it to 0, and inserts it into one of two ten-entry
		// descending lists, then opens the mode 18 table.
		long currentTime = MovingObject.totalScore;
        MovingObject.totalScore = 0L;
        int i = 0;
        long[] times;
        if (daily) {
           times = timestamps;
        } else {
           times = longValues;
        }
        // The new score goes where the first smaller entry is: later entries shift down one and
        // the last drops off. Example: {90, 80, 70, ...} with 85 becomes {90, 85, 80, 70, ...}. A
        // score equal to an entry goes below it, one not above any entry is not inserted, and i
        // stops the loop after one insertion.
        for (int j = 0; j < 10 && i == 0; ++j) {
           if (times[j] < currentTime) {
              i = 1;
              for (int k = 9; k > j; --k) {
                 times[k] = times[k - 1];
              }
              times[j] = currentTime;
           }
        }

        displayHost.scene.resultFlag = !daily;
        displayHost.scene.switchMode((byte)18, false);
        // The right soft key is shown on the table.
        setFlags(true, false);
   }

	// 从排行榜记录里提取最高分
	private static void readRankTimes(byte[] record, boolean isDaily) throws IOException {
		ByteArrayInputStream inputStream = new ByteArrayInputStream(record);
		DataInputStream dataInput = new DataInputStream(inputStream);
		for (int i = 0; i < 10; ++i) {
			longValues[i] = dataInput.readLong();
		}

	}


    /**
     * Writes the ten longValues as 80 bytes, in the layout readRankTimes reads; the flag is not
     * read.
     */
    private static byte[] serializeLongs(boolean bl) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        for (int i = 0; i < 10; i++) {
            dataOutputStream.writeLong(longValues[i]);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Writes settings, slot headers and high scores to "s24_all" from memory. Any failure is
     * printed and the store is closed if it was open, so the in-memory values remain the only
     * copy.
     */
    private static void saveRecords() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("s24_all", true);
            // The store keeps exactly two records: the player record first, so a fresh store gives
            // it ID 1, then the ten longs as ID 2. The order of the two adds must match the
            // setRecord IDs below. A store with any other count (new, or left by a save that failed
            // halfway) is deleted and made anew first, so the two adds get IDs 1 and 2.
            if (recordStore.getNumRecords() != 2) {
                // The open store is closed first because MIDP does not delete a record store that
                // is still open.
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("s24_all");
                recordStore = RecordStore.openRecordStore("s24_all", true);
                byte[] record = encodePlayerRecord();
                recordStore.addRecord(record, 0, record.length);
                record = serializeLongs(false);
                recordStore.addRecord(record, 0, record.length);
            } else {
                byte[] record = encodePlayerRecord();
                recordStore.setRecord(1, record, 0, record.length);
                record = serializeLongs(false);
                recordStore.setRecord(2, record, 0, record.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception exception2) {}
        }
    }

    /**
     * Takes the screen size from GameCanvas and prepares the requested state. States -2 and -1
     * load images and start run on a new thread; 0 only marks a splash; 1 loads images, collects
     * garbage and starts run to load a level; and 2 sets up the title menu resources.
     */
    public GameScreen(byte initialState) {
        this.viewWidth = GameCanvas.screenWidth;
        this.viewHeight = GameCanvas.screenHeight;
        // reachedLevel is set to 12 only while firstRun is set.
        if (firstRun) {
            reachedLevel = (byte)12;
        }
        this.state = initialState;
        switch (initialState) {
            case -2:
            case -1: {
                // Loading restarts from 0 for the loader thread.
                GameCanvas.loadingProgress = 0;
                // The menu loader (-2) must see its creators' isSplash = false before its thread
                // checks it, so it is clear from the start.
                this.isSplash = initialState == -1;
                GameCanvas.loadImages();
                new Thread(this).start();
                return;
            }
            case 0: {
                this.isSplash = true;
                return;
            }
            case 1: {
                // Two garbage collection passes around a 200 ms pause free memory before run
                // builds the level.
                GameCanvas.loadImages();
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
                // fadeStep doubles as the title menu entry. It starts at entry 1 when any slot
                // holds a save and at entry 0 otherwise.
                if (!slotUsed[0] && !slotUsed[1] && !slotUsed[2]) {
                    fadeStep = 0;
                } else {
                    fadeStep = 1;
                }
                // With cellSize 18 and a 12 px small font this gives (18 - 12) >> 1 = 3.
                this.centerY = cellSize - smallFont.getHeight() >> 1;
                this.background = Sprite.frameSprites[172][0];
                this.rowFrames= Sprite.frameSprites[27];
                cellPadding = -this.rowFrames[0].width;
                // Three floating arrows on the title screen.
                allocateParticles(3);
                // Loading is left 10 short of the target, so updateFrame does not set loadingDone
                // until loadingProgress reaches loadingTarget.
                GameCanvas.loadingProgress = GameCanvas.loadingTarget - 10;
                break;
            }
            default:
                break;
        }
    }

    /**
     * particleXY holds x and y pairs, so it needs twice the particle count. particleLife is life,
     * particleDecay is life lost per frame, and particleDrift is horizontal speed.
     */
    public final void allocateParticles(int count) {
        this.particleXY = new short[count << 1];
        this.particleLife = new byte[count];
        this.particleDecay = new byte[count];
        this.particleDrift = new byte[count];
    }

    /**
     * Per-frame update by state. -2, -1 and 1 return at once; 2 handles input, moves the floating
     * arrows and notes when loading has finished; 3 polls two keys; and -3 steps the fade and
     * blink timers.
     */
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
            // n stays 0 here, so respawned particles get drift 0.
            int n = 0;
            try {
                // A particle with life 0 respawns at a random screen position with life 127 and a
                // decay of 5 to 9 per frame. Otherwise it loses its decay and is clamped to 0 once
                // negative, so it respawns next frame. Example: decay 9 takes 127 to 1 in 14
                // frames, and the 15th frame makes it -8, which becomes 0.
                for (int i = 0; i < this.particleLife.length; ++i) {
                    if (this.particleLife[i] == 0) {
                        if (this.density == 0) {
                            this.density = 1;
                            this.dirFactor = 0;
                        }
                        this.particleLife[i] = 127;
                        this.particleXY[i << 1] = (short)MovingObject.randomIndex(this.viewWidth);
                        this.particleXY[(i << 1) + 1] = (short)MovingObject.randomIndex(this.viewHeight);
                        this.particleDecay[i] = (byte)(MovingObject.randomIndex(5) + 5);
                        this.particleDrift[i] = n != 0 ? (byte)(this.dirFactor * (MovingObject.randomIndex(this.density) + this.density)) : (byte)0;
                        continue;
                    }
                    this.particleXY[i << 1] = (short)(this.particleXY[i << 1] - this.particleDrift[i]);
                    this.particleLife[i] = (byte)(this.particleLife[i] - this.particleDecay[i]);
                    if (this.particleLife[i] >= 0) continue;
                    this.particleLife[i] = 0;
                }
            } catch (Exception exception) {}
            // Once loading has reached its target, loadingDone lets paint draw the menu, and the
            // loading text lines are dropped.
            if (GameCanvas.loadingProgress == GameCanvas.loadingTarget) {
                this.loadingDone = true;
                if (GameCanvas.loadingLines != null) {
                    GameCanvas.loadingLines = null;
                }
            }
        }
        if (this.state == 3) {
            // The 0x40 bit stops the game, makes the platform request and ends the MIDlet;
            // failures are printed.
            if ((GameCanvas.keyState & 0x40) != 0) {
                try {
                    Main.stop();
                    Main.instance.platformRequest(ShopItem.smallFont);
                    Main.instance.notifyDestroyed();
                } catch (Exception exception2) {
                    exception2.printStackTrace();
                }
            }
            // The 0x80 bit goes back to the menu when fadeStep is 7 and otherwise stops the game.
            if ((GameCanvas.keyState & 0x80) != 0) {
                if (fadeStep == 7) {
                    this.state = 2;
                } else {
                    Main.stop();
                }
            }
        }
        if (this.state == -3) {
            this.active = false;
            // startTime grows by a fixed 40 per frame, so the 50 and 70 thresholds below count
            // frames: 40 passes neither, 80 passes both, so the fade and the blink countdown each
            // step every second frame.
            this.startTime += 40L;
            if (this.fadeUp && this.startTime - this.fadeTime > 50L) {
                this.fadeTime = this.startTime;
                this.fadeAmount += this.fadeDelta;
                if (this.fadeAmount <= 0) {
                    this.fadeUp = false;
                    this.fadeAmount = -1;
                } else if (this.fadeAmount >= ((Sprite) null).height >> 1) {
                    this.fadeAmount = ((Sprite) null).height >> 1;
                    this.fadeUp = false;
                    this.fadeDelta = -1;
                }
            }
            // While autoRepeat is false, blinkCount drops by one every second frame; at 0, both
            // autoRepeat and fadeUp go back to true.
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

    /**
     * Rebuilds the row list for a mode and resets the per-mode input state. Key state is cleared
     * first so the key that caused the switch is not handled again by the new mode. Each case adds
     * rows through addLabel, addButton, addSeparator or showPaged and sets the soft-key flags. The
     * tail then counts selectable rows, places the cursor and, when restore is set, takes back the
     * position saved when the mode was last left.
     */
    public final void switchMode(byte mode, boolean restore) {
        GameCanvas.keyState = 0;
        // Title-screen modes above 0 load frame sheet 103 first; the in-game menu skips this.
        if (!this.cyclic && mode > 0) {
            Sprite.loadFrames(103);
        }
        this.textScrollY = 0;
        this.bounceW = 0;
        this.bounceH = 0;
        confirmPressed = false;
        this.actionDone = false;
        // A 240 px view wraps text at 200 px.
        this.wrapWidth = this.viewWidth - 40;
        // Text rows that fit on one page after the margins and two cell rows: viewHeight 320, margin
        // 20, cellSize 24 and textLineHeight 16 give (320 - 40 - 56) / 16 = 14. showPaged divides by
        // this, so it must be nonzero.
        this.rowsPerPage = (this.viewHeight - 2 * this.margin - 2 * (cellSize + 4)) / textLineHeight;
        if (InGame.currentGame == this) {
            this.rowsPerPage = this.rowsPerPage;
        }
        this.dialogOpen2 = false;
        this.messageShown = false;
        // Stores the outgoing mode's position, two bytes per mode in savedPos plus the cursor y in
        // savedRowY, unless this call restores a position or no mode is active.
        if (!restore && currentMode != -1) {
            savedPos[currentMode << 1] = (byte)this.columnCount;
            savedPos[(currentMode << 1) + 1] = (byte)this.cursorY;
            savedRowY[currentMode] = this.cursorRowY;
        }
        setFlags(false, true);
        // A fresh row list of 20 entries, so a mode's setup must add at most 20 rows.
        this.rowTypes= new byte[20];
        this.itemLabels= new String[20];
        this.lineImages= new Sprite[20];
        this.cellColors = new int[20];
        this.wrappedLines= new String[20][];
        // itemIndex -1 and entryCount 0 describe an empty list before the case adds rows.
        this.itemIndex= -1;
        entryCount = 0;
        switch (mode) {
            case 0: {
                this.resetInitialCount();
                // With title artwork present, the list starts with a gap row.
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
                // Mode 3 formats the status tab strings; attack is shown as
                // attackPowerHigh~attackPowerLow.
                this.infoLines[0] = Integer.toString(MovingObject.playerLevel);
                this.infoLines[1] = Integer.toString(InGame.currentGame.player.criticalRate) + "%";
                this.infoLines[2] = Integer.toString(MovingObject.spiritPower);
                this.infoLines[3] = Integer.toString(InGame.currentGame.player.attackPowerHigh) + "~" + Integer.toString(InGame.currentGame.player.attackPowerLow);
                this.infoLines[4] = Integer.toString(InGame.currentGame.player.defense);
                paused = true;
                break;
            }
            case 4: {
                // Grid rows are the potion count over 4, at least 2: 9 potions give 2 and 13 give
                // 3.
                this.gridRows = Agent.potionBag.size() / 4;
                gridRowCount = (byte)0x05;
                if (this.gridRows >= 2) break;
                this.gridRows = 2;
                break;
            }
            case 5: {
                // The treasure page starts with the focus on its header.
                this.statusPage = 0;
                this.tickCount = 0;
                break;
            }
            case 6: {
                // The system page has six entries and a window of contentTop + 1 = 6, so all are
                // visible without scrolling.
                entryCount = 6;
                this.contentTop = 5;
                this.cursorY = 0;
                this.columnCount = 0;
                break;
            }
            case 7: {
                // Equipment bag grid: 5 columns by 4 rows.
                gridColumns = 5;
                gridRowCount = 4;
                break;
            }
            case 8: {
                // The shop opens with the focus on its category tabs and a 5 x 5 grid.
                paused = true;
                this.shopTab = 0;
                gridColumns = 5;
                gridRowCount = 5;
                selectedSlot = -1;
                break;
            }
            case 9: {
                // Four triples of label, id and "label|description". The first three take their
                // description from the messages of GameCanvas buttons 0 to 2, and entryCount 3
                // keeps the fourth triple off the list.
                this.menuItems = new String[]{"\u53cc\u500d\u7ecf\u9a8c", "32",
                        "\u53cc\u500d\u7ecf\u9a8c|" + GameCanvas.instance.buttons[0].message,
                        "\u63d0\u5347\u7b49\u7ea7", "33",
                        "\u63d0\u5347\u7b49\u7ea7|" + GameCanvas.instance.buttons[1].message,
                        "\u8d2d\u4e70\u9b42\u529b", "1",
                        "\u8d2d\u4e70\u9b42\u529b|" + GameCanvas.instance.buttons[2].message, "",
                        "-1",
                        "\u795e\u79d8\u5546\u5e97|\u795e\u79d8\u9053\u5177\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002"};
                // Three entries with a window of four, the mode 9 popup flags cleared and both
                // soft keys shown.
                entryCount = 3;
                this.contentTop = 3;
                this.cursorY = 0;
                this.columnCount = 0;
                paused = false;
                this.actionDone = false;
                promptActive = false;
                confirmAccepted = false;
                setFlags(true, true);
                System.out.println(promptActive + "///////////init is_sale");
                break;
            }
            case 10: 
            case 33: {
                // The save slot pages list three slots with both soft keys shown.
                entryCount = 3;
                setFlags(true, true);
                break;
            }
            case 11: {
                // Screen text is refreshed, then shown paged under title text 63.
                Sprite.updateScreenText();
                this.showTextId(Sprite.screenText, 63, false);
                break;
            }
            case 12: {
                // ShopItem.sendStatus is shown paged under title text 66.
                this.showTextId(ShopItem.sendStatus, 66, false);
                break;
            }
            case 15: {
                // In game, this page shows text 62 after three blank rows; on the title screen a
                // paged question is shown with the right key.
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
                // Mode 16 lists the level results: max combo, kills, souls gained since the load,
                // elapsed time, pending score, and the total including it.
                setFlags(false, false);
                // Stats are listed only while selectedLevel is below 45; otherwise three blank rows are
                // shown.
                if (selectedLevel < 45) {
                    this.addLabel("");
                    this.addLabel(ActionNode.getText(42));
                    this.addSeparator(false);
                    this.addLabel(ActionNode.getText(38) + ' ' + Agent.maxCombo);
                    this.addLabel(ActionNode.getText(43) + ' ' + InGame.currentGame.player.kills);
                    this.addLabel(ActionNode.getText(44) + ' ' + (MovingObject.spiritPower - MovingObject.bonusTriggered));
                    this.addLabel(ActionNode.getText(39) + ' ' + InGame.formatTime(InGame.globalClock));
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
                // Mode 18 starts the high score table at the bottom edge; handleInput scrolls
                // listTop up to margin.
                firstRowPending = true;
                this.resultFlag= true;
                confirmPending = true;
                this.listTop = this.viewHeight;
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
                // Mode 20 starts on the first sound row with its cursor at 0.
                IntroScreen.soundCursor = 0;
                IntroScreen.soundRow = 0;
                BassPlayer.useMusicVolume = true;
                break;
            }
            case 21: {
                setFlags(true, true);
                break;
            }
            case 22: {
                if (this.mapImages == null) {
                    this.mapImages = new Sprite[4];
                    for (int i = 0; i < this.mapImages.length; ++i) {
                        this.mapImages[i] = new Sprite("map" + i + ".png");
                    }
                }
                // On the in-game map the cursor starts on the current level, one-based as
                // selectedLevel + 1; on the title map it starts at 47.
                if (this.cyclic) {
                    lastLevel = selectedLevel + 1;
                } else {
                    lastLevel = 47;
                }
                // A new map visit allows picking again.
                this.levelPicked = false;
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
        // Whatever the case did, the scroll position restarts at 0 before the optional restore
        // below.
        this.columnCount = 0;
        currentMode = mode;
        // From here on itemIndex is the row count.
        this.itemIndex++;
        this.listBottom = this.itemIndex;
        this.cursor = 0;
        // Rows of type 0, 3, 4 and 5 are skipped. Because columnCount is 0 here, listBottom
        // becomes the row of the first selectable entry; with no selectable rows it stays at the
        // row count.
        for (int i = 0; i < this.itemIndex; ++i) {
            if (this.rowTypes[i] == 0) {
                // image rows are not selectable
            } else if (this.rowTypes[i] == 3) {
                // text rows are not selectable
            } else if (this.rowTypes[i] != 4 && this.rowTypes[i] != 5) {
                ++this.cursor;
                if (this.columnCount + 1 == this.cursor) {
                    this.listBottom = i;
                }
            }
        }
        plainFont.getSize();
        // cursorY starts at 0, the value columnCount has here.
        this.cursorY = this.columnCount;
        // Colours jump straight to their targets first.
        this.updateCellColors(true);
        this.cursorRowY= this.margin;
        // Cursor y is margin plus the height of every row above listBottom. Image rows add image
        // height + 4 (nothing if the image is null), text rows textLineHeight + 4, and all others
        // cellSize + 4. Example: margin 20, a separator and a text row with cellSize 24 and
        // textLineHeight 16 give 20 + 28 + 20 = 68.
        for (int i = 0; i < this.listBottom; ++i) {
            if (this.rowTypes[i] == 0) {
                if (this.lineImages[i] == null) continue;
                this.cursorRowY= this.cursorRowY+ this.lineImages[i].height + 4;
                continue;
            }
            if (this.rowTypes[i] == 3) {
                this.cursorRowY= this.cursorRowY+ (textLineHeight + 4);
                continue;
            }
            this.cursorRowY= this.cursorRowY+ (cellSize + 4);
        }
        // A restored mode takes back its scroll, cursor y and row y from when it was left.
        if (restore) {
            this.columnCount = savedPos[mode << 1];
            this.cursorY = savedPos[(mode << 1) + 1];
            this.cursorRowY= savedRowY[mode];
        }
        // All colours are then set to 127 regardless of the jump above, so entries fade toward
        // their targets over the next updateCellColors(false) calls.
        for (int i = 0; i < this.cellColors.length; ++i) {
            this.cellColors[i] = 127;
        }
    }

    /**
     * Stores the two soft-key flags; paintScreen draws the right soft key from rightKeyShown.
     */
    private static void setFlags(boolean rightKey, boolean open) {
        rightKeyShown = rightKey;
        dialogOpen = open;
    }

    /**
     * Shows text paged under the title text with id titleId, always without the right soft key;
     * the third argument is not passed on.
     */
    private void showTextId(String text, int titleId, boolean bl) {
        this.showPaged(text, ActionNode.getText(titleId), false);
    }

    /**
     * Wraps text to wrapWidth and stores it as one text row after a title row and a separator. The
     * title row becomes a paged button (type 2) when the text needs more than one page. rightKey
     * picks which of the two soft-key flags is set.
     */
    private void showPaged(String text, String title, boolean rightKey) {
        this.messageShown = true;
        String[] lines = ActionNode.wrapText(text, this.wrapWidth, smallFont);
        // Pages are rounded up: 30 lines at 14 per page give 30 / 14 = 2, and 2 * 14 = 28 is below
        // 30, so 3 pages.
        int pages = lines.length / this.rowsPerPage;
        if (pages * this.rowsPerPage < lines.length) {
            ++pages;
        }
        if (pages > 1) {
            currentRow = this.addButton("");
            this.rowTypes[currentRow] = 2;
        } else {
            currentRow = this.addLabel("");
        }
        // A page with the right key has dialogOpen false, and one without it has dialogOpen true.
        setFlags(rightKey, !rightKey);
        this.addSeparator(false);
        this.pageIndex = 0;
        this.pageCount = lines.length / this.rowsPerPage;
        if (this.pageCount * this.rowsPerPage < lines.length) {
            ++this.pageCount;
        }
        // The wrapped text is added as a single text row holding all lines; paintScreen picks the
        // current page from it.
        this.itemIndex++;
        this.rowTypes[this.itemIndex] = 3;
        this.wrappedLines[this.itemIndex] = lines;
        this.pageTitle = title;
        this.updatePageLabel();
    }

    /**
     * Adds a text row with the label and returns its index. Text rows are not selectable and do
     * not count in entryCount.
     */
    private byte addLabel(String label) {
        this.itemIndex++;
        this.rowTypes[this.itemIndex] = 3;
        this.itemLabels[this.itemIndex] = label;
        return this.itemIndex;
    }

    /**
     * Buttons are also counted in entryCount.
     */
    private byte addButton(String label) {
        this.itemIndex++;
        this.rowTypes[this.itemIndex] = 1;
        this.itemLabels[this.itemIndex] = label;
        entryCount++;
        return this.itemIndex;
    }

    /**
     * Adds a separator row: gap true gives type 5, a 2 px space, and false gives type 4, a drawn
     * line.
     */
    private byte addSeparator(boolean gap) {
        this.itemIndex++;
        this.rowTypes[this.itemIndex] = gap ? (byte)5 : 4;
        return this.itemIndex;
    }

    /**
     * Index 0 is the star flag, 1 pound, 2 zero, 3 seven and 4 nine, all set at the start of
     * handleInput; any other index gives false.
     */
    private boolean hotkeyPressed(int index) {
        switch (index) {
            case 0: {
                if (!this.starPressed) break;
                return true;
            }
            case 1: {
                if (!this.poundPressed) break;
                return true;
            }
            case 2: {
                if (!this.zeroPressed) break;
                return true;
            }
            case 3: {
                if (!this.sevenPressed) break;
                return true;
            }
            case 4: {
                if (!this.ninePressed) break;
                return true;
            }
        }
        return false;
    }

    /**
     * True when the potion at slot has category 7, the category that drawItemSlot treats as a
     * RecoverySkill with a cooldown; only those go on the quick keys. slot must be a valid
     * potionBag index.
     */
    private static boolean isSpecialItem(int slot) {
        StatefulActor actor = (StatefulActor) Agent.potionBag.elementAt(slot);
        if (actor.category == 7) {
            return true;
        }
        return false;
    }

  /**
   * Handles one frame of keys from GameCanvas.keyState for the current mode. The first blocks
   * handle tutorial locks and closing the in-game menu. Then each special mode (32, 29, 20, 23,
   * 22, 5, 4, 8) handles its own keys and usually returns, and the rest share generic down, up,
   * fire, left/right and ctrl handling. Most paths clear keyState so a held key acts once. When
   * ctrl is pressed in mode 31, 29 or 21, all of that is skipped and the last lines switch to mode
   * 0.
   */
  public final void handleInput()
  {
        // Key bits: 2 up, 4 down, 8 left, 0x10 right, either bit of 0x60 fire, 0x80 ctrl, and
        // 0x1000, 0x4000, 0x2000, 0x400 and 0x800 for the star, pound, zero, seven and nine flags.
        int keys = GameCanvas.keyState;
        boolean up = (keys & 2) != 0;
        boolean down = (keys & 4) != 0;
        boolean left = (keys & 8) != 0;
        boolean right = (keys & 0x10) != 0;
        boolean fire = (keys & 0x60) != 0;
        boolean ctrl = (keys & 0x80) != 0;
        starPressed = (keys & 0x1000) != 0;
        poundPressed = (keys & 0x4000) != 0;
        zeroPressed = (keys & 0x2000) != 0;
        sevenPressed = (keys & 0x400) != 0;
        ninePressed = (keys & 0x800) != 0;
        // While modeLocked is set, fire only sets actionDone and every other key is ignored.
        if (modeLocked && fire) {
            actionDone = true;
            return;
        }
        // With no player, ctrl on the system page closes the menu. The cast requires this screen
        // to be an InGame.
        if (InGame.currentGame != null && InGame.currentGame.player == null && ctrl && currentMode == 6) {
            GameCanvas.keyState = 0;
            ((InGame) this).toggleMenuState();
            bounceW = 0;
            bounceH = 0;
            confirmPressed = false;
            selectedSlot = 0;
            pageOffset = 0;
            return;
        }
        // In-game tabs: ctrl closes the menu unless a tutorial step is waiting for it, in which
        // case modeLocked is set and input freezes. Modes 3, 5 and 6 wait in tutorials 0, 1 and 2;
        // modes 4 and 7 wait in tutorials 1, 2 and 3.
        if (cyclic && !shopOpen && InGame.currentGame != null && InGame.currentGame.player != null) {
            switch (currentMode) {
                case 3:
                case 5:
                case 6:
                    if (!InGame.autoPlayInput && InGame.tutorialId == 0 && InGame.tutorialActive && !confirmPressed && ctrl && canSpend) {
                        modeLocked = true;
                        return;
                    }
                    if (InGame.tutorialId == 1 && InGame.tutorialActive && !confirmPressed && ctrl && canSpend) {
                        modeLocked = true;
                        return;
                    }
                    if (!InGame.autoPlayInput && InGame.tutorialId == 2 && InGame.tutorialActive && !confirmPressed && ctrl && canSpend) {
                        modeLocked = true;
                        return;
                    }
                    // Without a tutorial wait, ctrl closes the menu and resets the menu selection
                    // state.
                    if (ctrl) {
                        GameCanvas.keyState = 0;
                        ((InGame) this).toggleMenuState();
                        bounceW = 0;
                        bounceH = 0;
                        confirmPressed = false;
                        selectedSlot = 0;
                        pageOffset = 0;
                    }
                    break;
                case 4:
                case 7:
                    if (!InGame.autoPlayInput && InGame.tutorialId == 1 && InGame.tutorialActive && !confirmPressed && ctrl && canSpend) {
                        modeLocked = true;
                        return;
                    }
                    if (InGame.tutorialId == 2 && InGame.tutorialActive && !confirmPressed && ctrl && canSpend) {
                        modeLocked = true;
                        return;
                    }
                    if (!InGame.autoPlayInput && InGame.tutorialId == 3 && InGame.tutorialActive && !confirmPressed && ctrl && canSpend) {
                        modeLocked = true;
                        return;
                    }
                    if (ctrl) {
                        GameCanvas.keyState = 0;
                        // On the item and equipment tabs, ctrl with a popup open closes only the
                        // popup and the selection menu, not the whole menu.
                        if (!confirmPressed && !confirmAccepted) {
                            ((InGame) this).toggleMenuState();
                            bounceW = 0;
                            bounceH = 0;
                            confirmPressed = false;
                            selectedSlot = 0;
                            pageOffset = 0;
                            break;
                        }
                        actionDone = true;
                        InGame.currentGame.selectionActive = false;
                        InGame.currentGame.menuIndex = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        if (currentMode != 31 && currentMode != 29 && currentMode != 21 || !ctrl) {
            // Mode 32 asks whether to quit: fire goes to state 3 when ShopItem.updated is set and
            // stops the game otherwise; ctrl returns to the title list.
            if (currentMode == 32) {
                if (fire) {
                    if (ShopItem.updated) {
                        state = 3;
                    } else {
                        Main.stop();
                    }
                } else if (ctrl) {
                    switchMode((byte) 0, false);
                }
            }
            if (currentMode == 29) {
                if (up) {
                    bonusPoints--;
                } else if (down && bonusPoints < 0) {
                    bonusPoints++;
                }
            }
            // With dialogDone false, only the mode 32 and mode 29 handling above runs.
            if (!dialogDone) {
                return;
            }
            // Mode 20 uses up/down to toggle soundRow between 0 and 1, and it resets the sound
            // cursor.
            if (currentMode == 20 && (up || down)) {
                if (IntroScreen.soundRow == 0) {
                    IntroScreen.soundRow = 1;
                } else {
                    IntroScreen.soundRow = 0;
                }
                IntroScreen.soundCursor = 0;
                GameCanvas.keyState = 0;
                return;
            }
            if (currentMode == 23) {
                // Kept so that choosing the current page's own slot again below can undo the
                // choice.
                int previousCursor = this.cursorPos;
                // statusPage only moves while statusKind is 0, and it wraps at both ends of 0 to
                // 4.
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
                    switch (statusKind) {
                        case 0:
                            if (confirmPressed) {
                                actionDone = true;
                                break;
                            }
                            saveRecords();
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
                } else if (zeroPressed) {
                    // At kind 1 the zero key picks entry 2.
                    if (statusKind == 1) {
                        this.cursorPos = 2;
                    } else if (previewAgent != null && previewAgent.animFinished || previewAgent == null) {
                        // Outside kind 1, this cycles previewCommand through 8, 9 and 10, and only
                        // when there is no preview agent or the current one has animFinished set.
                        switch (previewCommand) {
                            case 8:
                                previewCommand = 9;
                                break;
                            case 9:
                                previewCommand = 10;
                                break;
                            case 10:
                                previewCommand = 8;
                                break;
                            default:
                                break;
                        }
                        handleCommand(previewCommand);
                    }
                } else if (sevenPressed) {
                    // At kind 1 the seven key picks entry 3. Otherwise, once any previous
                    // animation has finished, it plays the current previewCommand: 8 and 10 build
                    // new agents, and 9 replays the special action on the existing one.
                    if (statusKind == 1) {
                        this.cursorPos = 3;
                    } else if ((previewAgent != null && previewAgent.animFinished || previewAgent == null) && (previewAgent != null && previewAgent.animFinished || previewAgent == null)) {
                        switch (previewCommand) {
                            case 8:
                                previewAgent = new Agent(Sprite.slotIdsC);
                                previewAgent.setSpriteTable(0);
                                previewAgent.setAction(previewAgent.defendAction, defaultAlign, true, true);
                                break;
                            case 9:
                                if (previewAgent != null) {
                                    previewAgent.setAction(previewAgent.specialAction, defaultAlign, true, false);
                                }
                                break;
                            case 10:
                                previewAgent = new Agent(Sprite.slotIdsU);
                                previewAgent.setSpriteTable(23);
                                previewAgent.setAction(0, defaultAlign, true, true);
                                previewAgent.setAction(previewAgent.specialAction, defaultAlign, true, false);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (ninePressed) {
                    // At kind 1 the nine key picks entry 3, and then cursorPos is set to 4
                    // whichever branch ran.
                    if (statusKind == 1) {
                        this.cursorPos = 3;
                    } else if ((previewAgent != null && previewAgent.animFinished || previewAgent == null) && !cursorVisible) {
                        previewAgent = new Agent(Sprite.slotIdsT);
                        previewAgent.setSpriteTable(21);
                        previewAgent.setAction(0, defaultAlign, true, true);
                        cursorVisible = true;
                        previewAgent.setAction(previewAgent.unusedSlot, defaultAlign, true, false);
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
                // Keys are cleared so a held key acts once on the test page.
                GameCanvas.keyState = 0;
                return;
            }
            // Level map. lastLevel is one-based and selectedLevel is lastLevel - 1. Hard-coded
            // cells jump to fixed neighbours, and the rest ask getLevelStartRow or getLevelEndRow
            // with the zero-based index.
            if (currentMode == 22) {
                // Once fire has picked a level on a non-cyclic screen, levelPicked stays set and
                // every direction key is ignored.
                if (left && !levelPicked) {
                    System.out.println("left........................." + lastLevel);
                    // Left: 47 and 44 jump to 5, 53 and 14 to 13, 11 to 10, 29 to 48 and 28 to 27.
                    // Any other cell moves to column 1 of the MovingObject.itemTable row for
                    // lastLevel, through getLevelStartRow plus one, and keeps it only when it is
                    // not negative; for example, a row whose columns 0 and 1 are 20 and 19 moves
                    // the cursor from 20 to 19.
                    if (lastLevel != 47 && lastLevel != 44) {
                        if (lastLevel == 11) {
                            lastLevel = 10;
                        } else if (lastLevel != 53 && lastLevel != 14) {
                            if (lastLevel == 29) {
                                lastLevel = 48;
                            } else if (lastLevel == 28) {
                                lastLevel = 27;
                            } else {
                                int level = getLevelStartRow(lastLevel - 1) + 1;
                                System.out.println(level + "<<<<<<<<<<guan\uff1aguanIndex"
                                        + lastLevel);
                                if (level >= 0) {
                                    lastLevel = level;
                                }
                            }
                        } else {
                            lastLevel = 13;
                        }
                    } else {
                        lastLevel = 5;
                    }
                    System.out.println(lastLevel + "////");
                    // After a left move, 53 and 15 are both folded onto 14.
                    if (lastLevel == 53 || lastLevel == 15) {
                        lastLevel = 14;
                    }
                } else if (right && !levelPicked) {
                    // Right mirrors left. 47 and 44 go to 1, 42 to 41, 53 and 14 to 15 (folded
                    // back to 14 below), 43 to 42 and 28 to 48, while 33 stays. Other cells take
                    // column 2 of their itemTable row through getLevelEndRow.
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
                                    int level = getLevelEndRow(lastLevel - 1) + 1;
                                    System.out.println(level
                                            + "<<<<<<<<<<guan\uff1aguanIndex" + lastLevel);
                                    if (level >= 0) {
                                        lastLevel = level;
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
                } else if (down && !levelPicked) {
                    // Down: 10, 23 and 33 step to the next level, 20 goes to 22, and 53 or 14 go
                    // to 16; other cells stay.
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
                } else if (up && !levelPicked) {
                    // Up: 11, 24 and 34 step to the previous level, 22 goes to 20 and 16 goes to
                    // 14; other cells stay.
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
                    // ctrl in game returns to the system tab with its saved position; on the title
                    // screen it goes to the difficulty page, mode 21.
                    if (cyclic) {
                        fadeStep = 5;
                        switchMode((byte) 6, true);
                    } else {
                        switchMode((byte) 21, false);
                    }
                } else if (fire && !cyclic) {
                    // Fire on the title map locks the choice and stores it zero-based, so
                    // lastLevel 5 gives selectedLevel 4.
                    levelPicked = true;
                    selectedLevel = (byte) (lastLevel - 1);
                }
                // The caption is refreshed after every key, whether or not the cell changed.
                caption = getLevelName(lastLevel - 1);
                GameCanvas.keyState = 0;
                return;
            }
            if (currentMode == 5 && !paused) {
                // Up leaves the treasure page controls and returns the focus to the tab strip.
                if (up) {
                    paused = true;
                    tickCount = 0;
                    return;
                }
                // The charge controls act only after down has set tickCount.
                if (tickCount > 0) {
                    refundPressed = false;
                    chargePressed = false;
                    if (right) {
                        chargePressed = true;
                    }
                    if (left) {
                        refundPressed = true;
                    }
                    GameCanvas.keyState = 0;
                    // Slot 6 of Agent.equippedItems must be filled while mode 5 takes input, because
                    // both branches below dereference it.
                    UnitStats equipment = Agent.equippedItems[6];
                    if (refundPressed) {
                        GameCanvas.keyState = 0;
                        // give back what the last charge took
                        if (equipment.stepProgress > 0 && lastTransfer > 0 && equipment.hasRemainingSteps()) {
                            MovingObject.spiritPower += lastTransfer;
                            equipment.stepProgress -= lastTransfer;
                            lastTransfer = 0;
                        }
                        return;
                    }
                    if (chargePressed) {
                        GameCanvas.keyState = 0;
                        if (MovingObject.spiritPower > 0 && equipment.hasRemainingSteps()) {
                            int amount;
                            // The charge moves what the current step still needs, capped at
                            // spiritPower. Example: step 100, progress 30 and 50 souls give 100 -
                            // 30 = 70, capped to 50, so progress becomes 80 and no souls remain.
                            if ((amount = equipment.currentStep - equipment.stepProgress) > MovingObject.spiritPower) {
                                amount = MovingObject.spiritPower;
                            }
                            equipment.stepProgress += amount;
                            MovingObject.spiritPower -= amount;
                            lastTransfer = amount;
                            // When the charge completes a level, the player's stats are
                            // recomputed.
                            if (equipment.advance()) {
                                InGame.currentGame.player.refreshStats();
                            }
                        }
                        return;
                    }
                }
            }
            // Item tab while the page has focus. Depending on the open box, the arrow keys move in
            // the gridColumns x gridRowCount grid, edit the quantity digits when confirmAccepted,
            // or move the choice menu when confirmPressed.
            if (currentMode == 4) {
                if (!paused) {
                    if (right && !confirmPressed) {
                        if (confirmAccepted) {
                            // With the quantity box open, left and right switch the edited digit.
                            digitColumn = digitColumn == 0 ? 1 : 0;
                        } else if (selectedSlot < gridRowCount * gridColumns - 1) {
                            textScrollY = 0;
                            selectedSlot++;
                        }
                    } else if (left && !confirmPressed) {
                        if (confirmAccepted) {
                            digitColumn = digitColumn == 0 ? 1 : 0;
                        } else if (selectedSlot > 0) {
                            textScrollY = 0;
                            selectedSlot--;
                        }
                    } else if (up) {
                        if (confirmPressed) {
                            // With the choice box open, up moves its selection and wraps to the
                            // last option.
                            if (InGame.currentGame.menuIndex > 0) {
                                InGame.currentGame.menuIndex--;
                            } else {
                                InGame.currentGame.menuIndex = (byte) (menuOptionCount - 1);
                            }
                        } else if (confirmAccepted) {
                            // Up lowers the edited digit, wrapping from 0 to 9. If the typed
                            // quantity then exceeds the stack, the digits are set to the stack
                            // size: with 12 held, 19 becomes tens 1 and ones 2.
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
                            StatefulActor item = (StatefulActor) Agent.potionBag.elementAt(selectedSlot);
                            if (this.quantity > item.quantity) {
                                tensDigit = item.quantity / 10;
                                onesDigit = item.quantity % 10;
                            }
                        } else {
                            textScrollY = 0;
                            // In the top row, up gives the focus back to the tab strip.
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
                            StatefulActor item = (StatefulActor) Agent.potionBag.elementAt(selectedSlot);
                            if (this.quantity > item.quantity) {
                                tensDigit = item.quantity / 10;
                                onesDigit = item.quantity % 10;
                            }
                        } else if (selectedSlot + gridColumns < gridRowCount * gridColumns) {
                            textScrollY = 0;
                            selectedSlot += gridColumns;
                        }
                    } else if (fire) {
                        // selectionActive is set even on an empty cell. confirmPressed is set only when
                        // selectedSlot indexes an existing inventory entry, so elementAt below
                        // never sees an empty cell.
                        if (selectedSlot >= 0 && !confirmPressed && !confirmAccepted) {
                            if (selectedSlot < Agent.potionBag.size()) {
                                confirmPressed = true;
                            }
                            InGame.currentGame.selectionActive = true;
                            InGame.currentGame.menuIndex = 0;
                        } else if (confirmPressed) {
                            // Option 0 uses the item and drops the stack when its quantity reaches
                            // 0. Option 1 opens the quantity box, with the digits at 0 and 1, for
                            // selling.
                            if (InGame.currentGame.menuIndex == 0) {
                                StatefulActor item;
                                (item = (StatefulActor) Agent.potionBag.elementAt(selectedSlot)).use();
                                if (item.quantity <= 0) {
                                    Agent.potionBag.removeElementAt(selectedSlot);
                                }
                                actionDone = true;
                            } else if (InGame.currentGame.menuIndex == 1) {
                                promptActive = true;
                                confirmAccepted = true;
                                confirmPressed = false;
                                animTimer = 0;
                                animStep = 1;
                                bounceW = 0;
                                bounceH = 0;
                                onesDigit = 1;
                                this.quantity = 0;
                                digitColumn = 0;
                                tensDigit = 0;
                            }
                        } else if (promptActive) {
                            actionDone = true;
                            this.quantity = tensDigit * 10 + onesDigit;
                            StatefulActor item = (StatefulActor) Agent.potionBag.elementAt(selectedSlot);
                            if (this.quantity > item.quantity) {
                                this.quantity = item.quantity;
                            }
                            // Proceeds are priced from Agent.currentItem.cooldown and the capped
                            // quantity.
                            MovingObject.bossKills += Agent.currentItem.sellPrice * this.quantity;
                            if (shopTab == 0) {
                                Agent.sellItem(selectedSlot, (byte) this.quantity);
                            }
                        }
                    } else if (ctrl) {
                        // ctrl with no box open returns to the tab strip and resets the selection;
                        // with a box open it only closes the box.
                        if (!confirmPressed && !confirmAccepted) {
                            bounceW = 0;
                            bounceH = 0;
                            confirmPressed = false;
                            confirmAccepted = false;
                            actionDone = false;
                            selectedSlot = -1;
                            subCursor = 0;
                            paused = true;
                        } else {
                            actionDone = true;
                        }
                    } else if (hotkeyPressed(3)) {
                        if (selectedSlot < Agent.potionBag.size() && isSpecialItem(selectedSlot)) {
                            InGame.leftQuickItem = ((StatefulActor) Agent.potionBag.elementAt(selectedSlot)).itemId;
                            if (InGame.rightQuickItem == InGame.leftQuickItem) {
                                InGame.rightQuickItem = -1;
                            }
                        }
                    } else {
                        // The assignment to rightQuickItem happens inside the condition whenever
                        // the earlier tests pass. The comparison afterwards decides only whether
                        // leftQuickItem is cleared.
                        if (hotkeyPressed(4) && selectedSlot < Agent.potionBag.size() && isSpecialItem(selectedSlot)
                                && (InGame.rightQuickItem = ((StatefulActor) Agent.potionBag.elementAt(selectedSlot)).itemId) == InGame.leftQuickItem) {
                            InGame.leftQuickItem = -1;
                        }
                    }
                    GameCanvas.keyState = 0;
                    return;
                }
                // While the tab strip has focus, fire is swallowed here.
                if (currentMode == 4 && fire) {
                    GameCanvas.keyState = 0;
                    return;
                }
            }
            // Shop input by selectedEntry: 0 is the buy or sell choice driven by buySellCursor,
            // and 1 and 2 are the item grid. In the grid, quantityMode opens the dialog and
            // shopDialogType steps through question, quantity and refusal.
            if (currentMode == 8) {
                if (!dialogDone) {
                    return;
                }
                // Keys are cleared up front so each shop key acts once.
                GameCanvas.keyState = 0;
                if (ctrl) {
                    // ctrl at the choice stage leaves the shop through handleHintToggle. In the
                    // grid it closes an open dialog; otherwise it resets the digits and selection
                    // and returns to the choice stage, and when confirmed is set it also closes
                    // the shop and the menu.
                    switch (selectedEntry) {
                        case 0:
                            buySellCursor = 0;
                            selectedSlot = -1;
                            subCursor = 0;
                            ((InGame) this).handleHintToggle();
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
                                shopOpen = false;
                                cursor = entryCount - 1;
                                selectedEntry = 0;
                                sellMode = false;
                                confirmed = false;
                                bounceW = 0;
                                bounceH = 0;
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
                            // At the choice stage, fire enters the grid in buy or sell mode
                            // according to buySellCursor.
                            if (buySellCursor == 0) {
                                selectedEntry = 1;
                                sellMode = false;
                            } else {
                                sellMode = true;
                                buySellCursor = 0;
                                selectedEntry = 1;
                            }
                            textScrollY = 0;
                            break;
                        case 1:
                        case 2:
                            {
                                // Fire is ignored while the shop tabs have focus.
                                if (paused) {
                                    return;
                                }
                                if (sellMode) {
                                    Vector vector = null;
                                    switch (shopTab) {
                                        case 0:
                                            vector = Agent.potionBag;
                                            break;
                                        case 1:
                                            vector = Agent.equipment;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (!quantityMode) {
                                        // The sell dialog opens only on a cell that holds an item.
                                        if (selectedSlot >= 0 && selectedSlot < vector.size()) {
                                            quantityMode = true;
                                            bounceW = 0;
                                            bounceH = 0;
                                        }
                                        break;
                                    }
                                    // The question box leads to the quantity box.
                                    if (shopDialogType == 0) {
                                        shopDialogType = 1;
                                        break;
                                    }
                                    if (shopDialogType == 1) {
                                        StatefulActor item = (StatefulActor) vector.elementAt(selectedSlot);
                                        // Selling more than is held shows the refusal box.
                                        // Otherwise the items are sold and bossKills is credited
                                        // with sellPrice times quantity, 5 times 3 giving 15. The
                                        // digits reset to 01 either way.
                                        if (this.quantity > item.quantity) {
                                            shopDialogType = 2;
                                        } else {
                                            actionDone = true;
                                            MovingObject.bossKills += item.sellPrice * this.quantity;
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
                                    // Fire on the refusal box closes it.
                                    if (shopDialogType == 2) {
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
                                if (!quantityMode) {
                                    // Buying opens its dialog only on a stocked cell.
                                    if (shopDialogType == 0 && selectedSlot < vector.size()) {
                                        quantityMode = true;
                                        bounceW = 0;
                                        bounceH = 0;
                                    }
                                    break;
                                }
                                if (shopDialogType == 0) {
                                    shopDialogType = 1;
                                    break;
                                }
                                if (shopDialogType == 1) {
                                    StatefulActor item = (StatefulActor) vector.elementAt(selectedSlot);
                                    // The purchase goes through only when bossKills covers
                                    // getPrice() times quantity, for example 20 times 3 needs 60;
                                    // otherwise the refusal box follows.
                                    if (MovingObject.bossKills >= item.getPrice() * this.quantity) {
                                        if (shopTab == 0) {
                                            // Potions are charged only while the bag holds fewer
                                            // than 25 entries.
                                            if (Agent.potionBag.size() < 25) {
                                                MovingObject.bossKills -= item.getPrice() * this.quantity;
                                            }
                                            Agent.addItem(item.itemId, (byte) this.quantity);
                                        } else {
                                            // only pay for what still fits in the equipment list
                                            int affordable = this.quantity;
                                            // Example: with 18 pieces held and quantity 5, 20 - 18
                                            // = 2 pieces are paid for.
                                            if (20 - Agent.equipment.size() < this.quantity && (affordable = 20 - Agent.equipment.size()) < 0) {
                                                affordable = 0;
                                            }
                                            MovingObject.bossKills -= item.getPrice() * affordable;
                                            InGame.currentGame.player.addItem(item.itemId, (byte) this.quantity);
                                        }
                                        actionDone = true;
                                    } else {
                                        shopDialogType = 2;
                                    }
                                    onesDigit = 1;
                                    tensDigit = 0;
                                    this.quantity = 1;
                                    break;
                                }
                                if (shopDialogType == 2) {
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
                    // Right on the tabs cycles the category; in the quantity box it switches
                    // digits; in the grid it moves one cell, up to the last.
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
                        textScrollY = 0;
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
                        textScrollY = 0;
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
                            // Up on the tabs gives the focus to the grid. In the quantity box it
                            // lowers the edited digit with wrap from 0 to 9, and from the top grid
                            // row it returns to the tabs.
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
                            textScrollY = 0;
                            if (selectedSlot < gridColumns) {
                                textScrollY = 0;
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
                            // Down from the tabs enters the grid at cell 0. In the quantity box it
                            // raises the edited digit with wrap from 9 to 0; otherwise it moves
                            // one row while inside the grid.
                            if (paused) {
                                paused = false;
                                selectedSlot = 0;
                                textScrollY = 0;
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
                                textScrollY = 0;
                                selectedSlot += gridColumns;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The quantity is rebuilt from the digits after every shop key.
                this.quantity = tensDigit * 10 + onesDigit;
                // Slot values -2 and -3 force sell mode and buy mode.
                if (selectedSlot == -2) {
                    sellMode = true;
                }
                if (selectedSlot == -3) {
                    sellMode = false;
                }
                return;
            }
            if (currentMode == -1) {
                // Mode -1 hands over to the title list unless loadAll is in its delete step.
                if (suppressReturn) {
                    suppressReturn = false;
                } else {
                    switchMode((byte) 0, false);
                }
            }
            // Scrolls 5 pixels per call and stops at margin. Example: 23 with minimum 20 gives
            // 18, which is raised to 20.
            if (currentMode == 18) {
                listTop -= 5;
                if (listTop < margin) {
                    listTop = margin;
                }
            }
            // keyState is read again here because the blocks above may have cleared it; a cleared
            // state skips all the remaining handlers.
            int keys2;
            // Labelled so in-game cases can leave the down handling without running the shared
            // list-cursor step at its end.
            downKey: {
                if (((keys2 = GameCanvas.keyState) & 4) != 0) {
                    GameCanvas.keyState = 0;
                    if (cyclic) {
                        // From the tab strip, down moves the focus into the page: grids start at
                        // cell 0, the treasure page at its charge controls and the system page at
                        // entry 0, while mode 9 ignores it.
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
                                    // Down moves gridCursor a row of four and scrolls when it
                                    // passes the third visible row. Example: firstVisibleRow 0 and
                                    // gridCursor 9 give 13, whose row 3 satisfies 0 + 3 <= 3, so
                                    // firstVisibleRow becomes 1.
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
                                    // Equipment tab down follows the worn-slot layout: 0 to 2, 1
                                    // to 3, 2 to 4, 3 to 5, and 4 or 5 to the first bag cell, 6.
                                    // Bag cells move one grid row while they stay inside the bag
                                    // grid.
                                    if (!confirmPressed && !confirmAccepted) {
                                        if (selectedSlot >= 4 && selectedSlot < 6) {
                                            scrollRow = 0;
                                            selectedSlot = 6;
                                            textScrollY = 0;
                                            break downKey;
                                        }
                                        if (selectedSlot == 3) {
                                            selectedSlot = 5;
                                            textScrollY = 0;
                                            break downKey;
                                        }
                                        if (selectedSlot == 2) {
                                            selectedSlot = 4;
                                            textScrollY = 0;
                                            break downKey;
                                        }
                                        if (selectedSlot == 1) {
                                            selectedSlot = 3;
                                            textScrollY = 0;
                                            break downKey;
                                        }
                                        if (selectedSlot == 0) {
                                            selectedSlot = 2;
                                            textScrollY = 0;
                                            break downKey;
                                        }
                                        if (selectedSlot >= 6 && selectedSlot - 6 + gridColumns < gridColumns * gridRowCount) {
                                            selectedSlot += gridColumns;
                                            textScrollY = 0;
                                        }
                                        break downKey;
                                    }
                                    if (confirmAccepted) {
                                        // With the item menu open, down moves its selection and
                                        // wraps to 0.
                                        if (InGame.currentGame.menuIndex < menuOptionCount - 1) {
                                            InGame.currentGame.menuIndex++;
                                        } else {
                                            InGame.currentGame.menuIndex = 0;
                                        }
                                    }
                                    break downKey;
                                case 9:
                                    // In mode 9, down closes an open message.
                                    if (promptActive && !actionDone) {
                                        actionDone = true;
                                        GameCanvas.keyState = 0;
                                        return;
                                    }
                                    break;
                                case 36:
                                    // Skills page down goes from the tabs (-1) to the first skill
                                    // only when mainSkill is ready, and from the first to the
                                    // second only when secondarySkill is ready.
                                    if (selectedSlot <= 0 && (selectedSlot == -1 && Agent.mainSkill.ready || selectedSlot == 0 && Agent.secondarySkill.ready)) {
                                        selectedSlot++;
                                        textScrollY = 0;
                                    }
                                    break downKey;
                                default:
                                    break downKey;
                            }
                            // The shared list cursor stops at entryCount - 1 without wrapping.
                            // columnCount follows so the cursor stays within columnCount to columnCount
                            // + contentTop.
                            if (cursor != entryCount - 1) {
                                cursor++;
                                textScrollY = 0;
                            }
                            GameCanvas.keyState = 0;
                            if (cursor > columnCount + contentTop) {
                                columnCount++;
                            }
                        }
                    } else {
                        switch (currentMode) {
                            case 0:
                                // The title menu ignores input until introOffsets[3] reaches three
                                // progress units, and it moves only once initialCount has run out.
                                if (introOffsets[3] < introSpeed * 3) {
                                    return;
                                }
                                if (initialCount <= 0) {
                                    // On the title menu fadeStep is the selected entry. With
                                    // ShopItem.flagB, down runs 0, 1, 9, 2, 3, 4, 5, 0;
                                    // without it, down runs 0 to 5 and wraps.
                                    if (fadeStep == 5) {
                                        fadeStep = 0;
                                    } else if (fadeStep == 9) {
                                        fadeStep = 2;
                                    } else if (ShopItem.flagB && fadeStep == 1) {
                                        fadeStep = 9;
                                    } else {
                                        fadeStep++;
                                    }
                                    resetInitialCount();
                                }
                                break;
                            case 21:
                                // Down on the difficulty choice: 0 goes to 1, 1 goes to 2 only
                                // when the extra mode is unlocked, and 2 goes back to 0.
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
                        // The title screen lists use the same bounded cursor and scroll step.
                        if (cursor != entryCount - 1) {
                            cursor++;
                        }
                        GameCanvas.keyState = 0;
                        if (cursor > columnCount + contentTop) {
                            columnCount++;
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
                                if (!confirmPressed) {
                                    // Up moves gridCursor back a row and scrolls when it passes
                                    // above firstVisibleRow; from the top row it gives the focus
                                    // to the tabs.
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
                                // From the charge controls, up returns the focus to the tab strip.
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
                                // On the system page, up moves the cursor and from entry 0 gives
                                // the focus to the tabs; the window scrolls back when the cursor
                                // passes its top.
                                if (cursor != 0) {
                                    cursor--;
                                } else if (cursor == 0) {
                                    paused = true;
                                }
                                GameCanvas.keyState = 0;
                                if (cursor < columnCount) {
                                    columnCount--;
                                }
                                break;
                            case 7:
                                // Equipment tab up mirrors down: 3 to 1, 2 to 0, 4 to 2, 5 to 3,
                                // the first bag row (6 to 5 + gridColumns) to 4, and other bag
                                // cells up one row. Slots 0 and 1 give the focus to the tabs.
                                if (!confirmPressed && !confirmAccepted) {
                                    if (selectedSlot != 0 && selectedSlot != 1) {
                                        if (selectedSlot == 3) {
                                            selectedSlot = 1;
                                            textScrollY = 0;
                                            break;
                                        }
                                        if (selectedSlot == 2) {
                                            selectedSlot = 0;
                                            textScrollY = 0;
                                            break;
                                        }
                                        if (selectedSlot == 4) {
                                            selectedSlot = 2;
                                            textScrollY = 0;
                                            break;
                                        }
                                        if (selectedSlot == 5) {
                                            selectedSlot = 3;
                                            textScrollY = 0;
                                            break;
                                        }
                                        if (selectedSlot <= 5 + gridColumns) {
                                            selectedSlot = 4;
                                            textScrollY = 0;
                                            break;
                                        }
                                        selectedSlot -= gridColumns;
                                        textScrollY = 0;
                                        break;
                                    }
                                    paused = true;
                                    selectedSlot = -1;
                                    textScrollY = 0;
                                    break;
                                }
                                // With the item menu open, up moves its selection and wraps to the
                                // last option.
                                if (confirmAccepted) {
                                    if (InGame.currentGame.menuIndex > 0) {
                                        InGame.currentGame.menuIndex--;
                                        break;
                                    }
                                    InGame.currentGame.menuIndex = (byte) (menuOptionCount - 1);
                                }
                                break;
                            case 9:
                                // In mode 9, up only closes an open message.
                                if (promptActive && !actionDone) {
                                    actionDone = true;
                                    GameCanvas.keyState = 0;
                                    return;
                                }
                                return;
                            case 10:
                            case 33:
                                // The save slot pages move the cursor up without wrapping.
                                if (cursor != 0) {
                                    cursor--;
                                    textScrollY = 0;
                                }
                                GameCanvas.keyState = 0;
                                if (cursor < columnCount) {
                                    columnCount--;
                                }
                                break;
                            case 36:
                                // Skills page up moves from the second skill to the first, and
                                // from the first to the tabs.
                                if (selectedSlot > 0) {
                                    selectedSlot--;
                                    textScrollY = 0;
                                    break;
                                }
                                paused = true;
                                selectedSlot = -1;
                                textScrollY = 0;
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    switch (currentMode) {
                        case 0:
                            if (introOffsets[3] < introSpeed * 3) {
                                return;
                            }
                            if (initialCount <= 0) {
                                // Title up: 0 wraps to 5, 9 and 7 go to 1, 8 goes to 7, and with
                                // ShopItem.flagB 2 goes to 9; any other entry steps down by one.
                                if (fadeStep == 0) {
                                    fadeStep = 5;
                                } else if (fadeStep == 9) {
                                    fadeStep = 1;
                                } else if (fadeStep == 7) {
                                    fadeStep = 1;
                                } else if (fadeStep == 8) {
                                    fadeStep = 7;
                                } else if (ShopItem.flagB && fadeStep == 2) {
                                    fadeStep = 9;
                                } else {
                                    fadeStep--;
                                }
                                resetInitialCount();
                            }
                            break;
                        case 21:
                            // Up on the difficulty choice: 0 goes to 2 only when the extra mode is
                            // unlocked, 1 goes to 0, and 2 goes to 1.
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
                    // Title screen lists move the cursor up without wrapping and scroll back when
                    // it passes the window top.
                    if (cursor != 0) {
                        cursor--;
                    }
                    GameCanvas.keyState = 0;
                    if (cursor < columnCount) {
                        columnCount--;
                    }
                }
            }
            if (currentMode == 16) {
                // The results page keeps the drawn cursor at the computed selected row.
                cursorY = cursorRowY;
            }
            // fadeLevel eases toward linesPerPage by 5 per call, and the entry colours ease toward
            // their targets.
            fadeLevel = approach(fadeLevel, linesPerPage, 5);
            updateCellColors(false);
            // rowIndex counts every row scanned up to the selectable row whose ordinal equals
            // cursor; setting row to itemIndex ends the loop there. Example: rowTypes {0, 1, 0, 2}
            // with cursor 1 stops at row 3, so rowIndex is 3 and rowIsLast is true. With no match,
            // rowIndex ends at itemIndex - 1 and rowIsLast keeps its old value.
            int rowIndex = -1;
            selectableIndex = -1;
            // find the row type of the selected entry among the selectable rows
            for (int row = 0; row < itemIndex; row++) {
                rowIndex++;
                if ((rowTypes[row] == 1 || rowTypes[row] == 2) && ++selectableIndex == cursor) {
                    rowIsLast = rowTypes[row] == 2;
                    row = itemIndex;
                }
            }
            // Left and right come from the re-read keys, so a handler above that cleared keyState
            // also cancels them.
            boolean leftPressed = (keys2 & 8) != 0;
            boolean rightPressed = (keys2 & 0x10) != 0;
            if ((keys2 & 0x60) != 0) {
                GameCanvas.keyState = 0;
                switch (currentMode) {
                    case 0:
                        // Fire on the title list is ignored until the intro has finished.
                        if (introOffsets[3] < introSpeed * 3) {
                            return;
                        }
                        if (initialCount <= 0) {
                            System.out.println("menuIndex>>>>" + fadeStep);
                        }
                        switch (fadeStep) {
                            case 0:
                                // Entry 0 shows the mainPanel overlay and toggles exitRequested
                                // when none of the ShopItem version flags nor mainPanel.paid is
                                // set; otherwise it opens the difficulty page, mode 21.
                                if (!ShopItem.freeVersion && !ShopItem.testVersion && !ShopItem.fullVersion && !GameCanvas.instance.mainPanel.paid) {
                                    GameCanvas.instance.overlay = GameCanvas.instance.mainPanel;
                                    GameCanvas.instance.exitRequested = !GameCanvas.instance.exitRequested;
                                    break;
                                }
                                fadeStep = 0;
                                switchMode((byte) 21, false);
                                break;
                            case 1:
                                // Entries 1 to 5 open modes 10, 11, 20, 12 and 32.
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
                                try {
                                    // Entry 9 hands ShopItem.extraCode to the platform; failures
                                    // are printed.
                                    Main.instance.platformRequest(ShopItem.extraCode);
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
                        // Fire on the title row of a paged text does nothing.
                        if (rowIndex == currentRow) {
                            return;
                        }
                        break;
                    case 2:
                        // Mode 2 starts a new game at the picked row minus two, so rowIndex 5
                        // gives selectedLevel 3.
                        launchMode = 1;
                        System.out.println("MENU_INDEX_NEWGAME>>>>>>>>>>.");
                        selectedLevel = (byte) (rowIndex - 1 - 1);
                        MovingObject.prepareNewGame();
                        displayHost.scene = new GameScreen((byte) 1);
                        return;
                    case 4:
                        {
                            // The first fire opens the selection menu, and the choice box only on
                            // a stocked cell. A second fire uses the item and removes the stack
                            // once it is empty.
                            if (!confirmPressed && !confirmAccepted) {
                                if (gridCursor < Agent.potionBag.size()) {
                                    confirmPressed = true;
                                }
                                InGame.currentGame.selectionActive = true;
                                InGame.currentGame.menuIndex = 0;
                                return;
                            }
                            StatefulActor item;
                            (item = (StatefulActor) Agent.potionBag.elementAt(gridCursor)).use();
                            if (item.quantity <= 0) {
                                Agent.potionBag.removeElementAt(gridCursor);
                            }
                            confirmPressed = false;
                            return;
                        }
                    case 6:
                        // Fire on the system page acts only while the page has focus. Entry 0
                        // closes the menu, and entries 1 to 5 open modes 22, 33, 11, 20 and 15,
                        // with fadeStep set to the same number so paintScreen draws that sub-page.
                        if (paused) {
                            return;
                        }
                        switch (cursor) {
                            case 0:
                                InGame.currentGame.toggleMenuState();
                                break;
                            case 1:
                                switchMode((byte) 22, false);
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
                            // Slots below 6 are equipped pieces and need Agent.currentItem with a
                            // filled equipped slot. Slots 6 and up index Agent.equipment at
                            // selectedSlot - 6. The item menu opens either way, but
                            // confirmAccepted is set only when something is there.
                            if (selectedSlot < 6 && selectedSlot >= 0 && Agent.currentItem != null && Agent.equippedItems[Agent.currentItem.slot] != null) {
                                confirmAccepted = true;
                            } else if (selectedSlot >= 6 && selectedSlot - 6 < Agent.equipment.size()) {
                                confirmAccepted = true;
                            }
                            InGame.currentGame.selectionActive = true;
                            InGame.currentGame.menuIndex = 0;
                            return;
                        }
                        // The second fire reads the item menu: option 1 opens the upgrade info
                        // when maxLevel is above 0 and the sell prompt otherwise, and option 2
                        // opens the sell prompt. Option 0 returns with confirmPressed set, so the
                        // next fire equips.
                        if (confirmAccepted) {
                            animTimer = 0;
                            animStep = 1;
                            bounceW = 0;
                            bounceH = 0;
                            confirmPressed = true;
                            confirmAccepted = false;
                            UnitStats selected = (UnitStats) Agent.currentItem;
                            if (InGame.currentGame.menuIndex == 1) {
                                if (selected.maxLevel > 0) {
                                    showEquipInfo = true;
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
                        if (showEquipInfo) {
                            UnitStats selected;
                            // Upgrading costs the whole currentStep in souls at once. Example:
                            // currentStep 40 with 55 souls leaves 15 and advances the item a
                            // level, and a worn item refreshes the player's stats.
                            if ((selected = (UnitStats) Agent.currentItem).level < selected.maxLevel && selected.currentStep <= MovingObject.spiritPower) {
                                selected.stepProgress = selected.currentStep;
                                MovingObject.spiritPower -= selected.stepProgress;
                                selected.advance();
                                if (Agent.equippedItems[selected.slot] == selected) {
                                    System.out.println("\u5df2\u7ecf\u88c5\u5907\u3001\u5347\u7ea7\u6210\u529f");
                                    InGame.currentGame.player.refreshStats();
                                }
                            }
                        } else if (promptActive) {
                            // Selling a bag piece credits its sellPrice times quantity and removes
                            // it at selectedSlot - 6.
                            actionDone = true;
                            MovingObject.bossKills += Agent.currentItem.sellPrice * this.quantity;
                            Agent.sellEquipment((byte) (selectedSlot - 6), (byte) this.quantity);
                        } else {
                            // Equipping passes a worn slot by its slot number with true and a bag
                            // piece by its bag index with false; pageOffset then drops by one if
                            // it is above 0.
                            if (selectedSlot < 6) {
                                if (equipTarget != 0) {
                                    InGame.currentGame.player.equip(Agent.currentItem.slot, true);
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
                        InGame.currentGame.selectionActive = false;
                        InGame.currentGame.menuIndex = 0;
                        return;
                    case 9:
                        // Entry 0 is refused with a message while currentStage is above 1, and
                        // entry 1 is refused at the maximum level. The first fire shows the
                        // message and the next one closes it.
                        if (cursor == 0 && currentStage > 1) {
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
                        if (cursor == 1 && MovingObject.playerLevel >= MovingObject.maxLevel) {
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
                        // buttons is indexed by the cursor, and the dialog opens only for a
                        // purchase not yet made.
                        GameCanvas.instance.overlay = GameCanvas.instance.buttons[cursor];
                        if (!GameCanvas.instance.overlay.paid) {
                            GameCanvas.instance.exitRequested = !GameCanvas.instance.exitRequested;
                            return;
                        }
                        break;
                    case 10:
                        // Loading. On a cyclic screen an occupied slot needs a second fire
                        // (confirmState 1). On a non-cyclic screen an occupied slot loads at once.
                        // cursor indexes the three save arrays, so it must stay within 0 to 2.
                        if (confirmState == 0 && slotUsed[cursor] && cyclic) {
                            confirmState = 1;
                            return;
                        }
                        if (confirmState != 1 && (cyclic || !slotUsed[cursor])) {
                            break;
                        }
                        // Loading reads the slot store, then sets playerLevel and selectedLevel
                        // from the slot header, so the header's player level replaces the one in
                        // the record; a level loader screen then takes over.
                        actionDone = true;
                        GameCanvas.loadingProgress = 0;
                        loadFromStore(slotStores[cursor]);
                        MovingObject.playerLevel = slotPlayerLevels[cursor];
                        System.out.println("MENU_INDEX_READ_STORE>>>>>>>");
                        selectedLevel = slotLevels[cursor];
                        launchMode = 1;
                        MovingObject.prepareNewGame();
                        displayHost.scene = new GameScreen((byte) 1);
                        return;
                    case 13:
                        // Mode 13 fire opens mode 14 unless the title row is selected.
                        if (rowIndex != currentRow) {
                            switchMode((byte) 14, false);
                            return;
                        }
                        break;
                    case 14:
                        switchMode((byte) 1, false);
                        return;
                    case 15:
                        MovingObject.prepareNewGame();
                        GameCanvas.loadingProgress = 0;
                        Sprite.enabled = true;
                        InGame.clearPlayerData();
                        InGame.resetAndRestart(false);
                        fadeStep = 0;
                        currentMode = -1;
                        break;
                    case 16:
                        InGame.winPending = true;
                        InGame.resetAndRestart(true);
                        return;
                    case 17:
                        // resultFlag records whether the title row was selected, then the high
                        // score table opens.
                        resultFlag = rowIndex == currentRow;
                        confirmPending = true;
                        switchMode((byte) 18, false);
                        return;
                    case 18:
                    case 19:
                        return;
                    case 20:
                        // Fire on the sound page returns to the system page in game, restoring its
                        // position, or to the title list.
                        if (cyclic) {
                            fadeStep = 5;
                            switchMode((byte) 6, true);
                            return;
                        }
                        switchMode((byte) 0, true);
                        return;
                    case 21:
                        {
                            // A new game starts with lastLevel 47 and selectedLevel 46. lastLevel
                            // is one-based and selectedLevel is zero-based.
                            fadeStep = 0;
                            launchMode = 1;
                            lastLevel = 47;
                            selectedLevel = 46;
                            GameCanvas.loadingProgress = 0;
                            // The loading text is text 88 plus a fixed notice, wrapped at '\n' to
                            // the screen width minus 20.
                            GameCanvas.loadingLines = TextResource.wrapText(ActionNode.getText(88)
                                    + "\u7b2c\u4e00\u6b21\u52a0\u8f7d\u8017\u65f6\u4f1a\u6bd4\u8f83\u957f\uff0c\u8bf7\u7a0d\u4e8b\u4f11\u606f\uff0c\u89c1\u8c05\uff01",
                                    screenWidth2 - 20, dialogFont, '\n');
                            MovingObject.prepareNewGame();
                            displayHost.scene = new GameScreen((byte) 1);
                            InGame.initGameState();
                            return;
                        }
                    case 22:
                        switchMode((byte) 21, false);
                        return;
                    case 33:
                        // An occupied slot asks first with confirmState 1. Saving writes the slot
                        // store, then updates the header arrays and rewrites "s24_all" so loadAll
                        // sees the new header.
                        if (confirmState == 0 && slotUsed[cursor]) {
                            confirmState = 1;
                            return;
                        }
                        actionDone = true;
                        saveToStore(slotStores[cursor]);
                        slotUsed[cursor] = true;
                        slotLevels[cursor] = selectedLevel;
                        slotPlayerLevels[cursor] = MovingObject.playerLevel;
                        slotTimes[cursor] = getTimestamp();
                        saveRecords();
                        return;
                    case 36:
                        // The shown skill's damage and range hold its money and soul costs, and
                        // both must be covered for the level-up. The first fire opens the
                        // confirmation; actionDone closes it whether or not the upgrade happened.
                        if (selectedSlot >= 0 && shownSkill.level < shownSkill.maxLevel) {
                            if (!confirmPressed) {
                                confirmPressed = true;
                                return;
                            }
                            if (MovingObject.bossKills >= shownSkill.damage && MovingObject.spiritPower >= shownSkill.range) {
                                MovingObject.bossKills -= shownSkill.damage;
                                MovingObject.spiritPower -= shownSkill.range;
                                shownSkill.levelUp();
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
                // -1 for left and 1 for right, used by the page stepping below.
                int step = leftPressed ? -1 : 1;
                if (cyclic) {
                    if (paused) {
                        if (leftPressed) {
                            // With the tab strip focused, left and right cycle fadeStep through
                            // the tabs with wrap: 0 status (mode 3), 1 equipment (7), 2 items (4),
                            // 3 treasure (5), 4 skills (36) and 5 system (6). Each switch restores
                            // the tab's saved position.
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
                            // After moving right onto the skills tab the method returns at once.
                            if (fadeStep == 4) {
                                return;
                            }
                        }
                    } else {
                        switch (currentMode) {
                            case 4:
                                // Left and right move gridCursor with wrap over (gridRows + 1) * 4
                                // cells. Example: gridRows 4 gives 20 cells, so left at 0 goes to
                                // 19 with firstVisibleRow 4 - 3 + 1 = 2, and right at 19 goes back
                                // to 0.
                                if (!confirmPressed) {
                                    if (leftPressed) {
                                        if (gridCursor > 0) {
                                            if (--gridCursor / 4 < firstVisibleRow) {
                                                firstVisibleRow--;
                                            }
                                        } else {
                                            gridCursor = (gridRows + 1 << 2) - 1;
                                            firstVisibleRow = gridRows - 3 + 1;
                                        }
                                    }
                                    if (rightPressed) {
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
                                    // Right on the equipment tab: from slot 4 on it steps one cell
                                    // at a time up to gridRowCount * gridColumns + 5, while 0 and
                                    // 2 step to 1 and 3.
                                    if (rightPressed) {
                                        if (selectedSlot >= 4 && selectedSlot < gridRowCount * gridColumns + 5) {
                                            selectedSlot++;
                                            textScrollY = 0;
                                            break;
                                        }
                                        if (selectedSlot == 2) {
                                            selectedSlot = 3;
                                            textScrollY = 0;
                                            break;
                                        }
                                        if (selectedSlot == 0) {
                                            selectedSlot = 1;
                                            textScrollY = 0;
                                            break;
                                        }
                                        return;
                                    }
                                    if (leftPressed) {
                                        // Left: 3 goes to 2 and 1 to 0, and other cells step back
                                        // one while above 0.
                                        if (selectedSlot == 3) {
                                            selectedSlot = 2;
                                            textScrollY = 0;
                                            break;
                                        }
                                        if (selectedSlot == 1) {
                                            selectedSlot = 0;
                                            textScrollY = 0;
                                            break;
                                        }
                                        if (selectedSlot > 0) {
                                            selectedSlot--;
                                            textScrollY = 0;
                                            break;
                                        }
                                        return;
                                    }
                                }
                                return;
                            case 9:
                                // Mode 9 cycles its entries with wrap at both ends, then closes
                                // any open message.
                                if (rightPressed) {
                                    cursor++;
                                    if (cursor >= entryCount) {
                                        cursor = 0;
                                    }
                                    textScrollY = 0;
                                } else if (leftPressed) {
                                    cursor--;
                                    if (cursor < 0) {
                                        cursor = entryCount - 1;
                                    }
                                    textScrollY = 0;
                                }
                                if (promptActive && !actionDone) {
                                    actionDone = true;
                                    GameCanvas.keyState = 0;
                                    return;
                                }
                                return;
                            case 11:
                            case 12:
                                // Adding pageCount before the remainder keeps the index
                                // non-negative, because Java's % keeps the sign of the left
                                // operand. Example: pageCount 3, index 0, step -1 gives (0 + 3 -
                                // 1) % 3 = 2. pageCount must be above 0.
                                pageIndex = (pageIndex + pageCount + step) % pageCount;
                                updatePageLabel();
                                break;
                            case 20:
                                // Volumes move in steps of 10 within 0 to 100. Music goes through
                                // bgMusic.setVolume; the effect volume is changed directly.
                                if (IntroScreen.soundRow == 0) {
                                    BassPlayer.useMusicVolume = true;
                                    if (leftPressed && BassPlayer.musicVolume > 0) {
                                        GameCanvas.instance.bgMusic.setVolume(BassPlayer.musicVolume - 10, false);
                                    }
                                    if (rightPressed && BassPlayer.musicVolume < 100) {
                                        GameCanvas.instance.bgMusic.setVolume(BassPlayer.musicVolume + 10, false);
                                        break;
                                    }
                                    return;
                                }
                                BassPlayer.useMusicVolume = false;
                                if (leftPressed && BassPlayer.effectVolume > 0) {
                                    BassPlayer.effectVolume -= 10;
                                }
                                if (rightPressed && BassPlayer.effectVolume < 100) {
                                    BassPlayer.effectVolume += 10;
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
                            pageIndex = (pageIndex + pageCount + step) % pageCount;
                            updatePageLabel();
                            return;
                        case 20:
                            // On the title screen the sound page works the same way as in game.
                            if (IntroScreen.soundRow == 0) {
                                BassPlayer.useMusicVolume = true;
                                if (leftPressed && BassPlayer.musicVolume > 0) {
                                    GameCanvas.instance.bgMusic.setVolume(BassPlayer.musicVolume - 10, false);
                                }
                                if (rightPressed && BassPlayer.musicVolume < 100) {
                                    GameCanvas.instance.bgMusic.setVolume(BassPlayer.musicVolume + 10, false);
                                    return;
                                }
                                break;
                            }
                            BassPlayer.useMusicVolume = false;
                            if (leftPressed && BassPlayer.effectVolume > 0) {
                                BassPlayer.effectVolume -= 10;
                            }
                            if (rightPressed && BassPlayer.effectVolume < 100) {
                                BassPlayer.effectVolume += 10;
                                return;
                            }
                            break;
                        case 21:
                            // Left on the difficulty page: 1 and 2 step down, and 0 goes to 2 only
                            // when the extra mode is unlocked. Right: 0 goes to 1, 1 goes to 2
                            // only when unlocked, and 2 goes to 0.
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
            if ((keys2 & 0x80) != 0) {
                // ctrl: each mode returns to its parent page or closes its popup, and keys are
                // cleared afterwards.
                switch (currentMode) {
                    case 1:
                    case 11:
                        // Modes 1 and 11 return to the system page in game, restoring its position
                        // and tab, or to the title list.
                        if (cyclic) {
                            switchMode((byte) 6, true);
                            fadeStep = 5;
                            break;
                        }
                        switchMode((byte) 0, true);
                        break;
                    case 2:
                        // Mode 2 returns to mode 1.
                        switchMode((byte) 1, true);
                        break;
                    case 4:
                    case 5:
                        // Item and treasure pages close their popup state.
                        bounceW = 0;
                        bounceH = 0;
                        confirmPressed = false;
                        actionDone = false;
                        break;
                    case 9:
                        // Mode 9 first closes an open message; otherwise it closes the menu.
                        if (promptActive && !actionDone) {
                            actionDone = true;
                            GameCanvas.keyState = 0;
                            System.out.println("111111111111111111111");
                            return;
                        }
                        bounceW = 0;
                        bounceH = 0;
                        confirmPressed = false;
                        selectedSlot = 0;
                        pageOffset = 0;
                        ((InGame) this).toggleMenuState();
                        break;
                    case 10:
                    case 33:
                        // Save slot pages in game return to the system page unless the overwrite
                        // box is open, which they close; on the title screen they return to the
                        // title list.
                        if (cyclic) {
                            if (confirmState == 0) {
                                switchMode((byte) 6, true);
                                fadeStep = 5;
                                break;
                            }
                            if (confirmState == 1) {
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
                        // Mode 13 saves records before returning to the title list.
                        saveRecords();
                        switchMode((byte) 0, true);
                        break;
                    case 14:
                        // Mode 14 returns to mode 13.
                        switchMode((byte) 13, true);
                        break;
                    case 15:
                        // Mode 15 returns to the system page.
                        fadeStep = 5;
                        switchMode((byte) 6, true);
                        break;
                    case 16:
                        // ctrl on the results page ends the level the same way as fire.
                        InGame.winPending = true;
                        InGame.resetAndRestart(true);
                        break;
                    case 17:
                        switchMode((byte) 0, true);
                        break;
                    case 18:
                        switchMode((byte) 0, true);
                        break;
                    case 36:
                        // Skills page ctrl closes the menu unless the upgrade dialog is open,
                        // which it closes instead.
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
        // Reached only when ctrl is pressed in mode 31, 29 or 21; leaving mode 21 resets fadeStep
        // so the title menu starts at entry 0.
        if (currentMode == 21) {
            fadeStep = 0;
        }
        switchMode((byte) 0, false);
    }

    /**
     * Writes the page title into the title row, with "n/total" added when there is more than one
     * page. In game it is also framed by arrows: title T on page index 1 of 3 gives "<<  T 2/3
     * >>".
     */
    private void updatePageLabel() {
        if (this.pageCount > 1) {
            if (this.cyclic) {
                this.itemLabels[currentRow] = "<<  " + this.pageTitle + ' '
                        + (this.pageIndex + 1) + "/" + this.pageCount + "  >>";
                return;
            }
            this.itemLabels[currentRow] = this.pageTitle + ' '
                    + (this.pageIndex + 1) + "/" + this.pageCount;
            return;
        }
        this.itemLabels[currentRow] = this.pageTitle;
    }

    public static String getCurrentLabel(boolean flag) {
        // Concatenation turns a null currentLabel into the text "null", and a new String is
        // returned each call. The flag argument is not read.
        return currentLabel + "";
    }

    // Moves value toward target by step without overshooting it.
    private static int approach(int value, int target, int step) {
        // Example: value 47, target 50 and step 5 give 52, which is cut back to 50.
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
        // Targets fall by 50 per entry of distance from the highlighted entry columnCount and stop
        // at 0: with columnCount 2, entry 5 aims at 105 and entry 8 at 0. Without immediate, each
        // call moves a colour 10 toward its target.
        for (int index = 0; index < this.cursor; index++) {
            int current = this.cellColors[index];
            int target;
            if (index == this.columnCount) {
                target = 255;
            } else {
                target = 255 - MovingObject.abs(index - this.columnCount) * 50;
            }
            if (target < 0) {
                target = 0;
            }
            int next = approach(current, target, 10);
            if (immediate) {
                next = target;
            }
            this.cellColors[index] = next;
        }
    }

    /**
     * Scales a value by the difficulty: 0 subtracts capAt(value * 15, 10) / 10, 2 adds capAt(value
     * * 20, 10) / 10, and 1 returns the value unchanged.
     */
    public static int applyOptionScale(int value) {
        int result = value;
        if (optionIndex == 0) {
            result = value - FrameBuffer.capAt(value * 15, 10) / 10;
        } else if (optionIndex == 2) {
            result = value + FrameBuffer.capAt(value * 20, 10) / 10;
        }
        return result;
    }

    /**
     * Applies the same terms as applyOptionScale with the opposite sign.
     */
    public static int revertOptionScale(int value) {
        int result = value;
        if (optionIndex == 0) {
            result = value + FrameBuffer.capAt(value * 15, 10) / 10;
        } else if (optionIndex == 2) {
            result = value - FrameBuffer.capAt(value * 20, 10) / 10;
        }
        return result;
    }

    /**
     * Restarts the title menu hold, which hides the neighbours and blocks moves for holdFrames
     * paints.
     */
    private void resetInitialCount() {
        this.initialCount = this.holdFrames;
    }

    /**
     * Draws the highlighted title entry in the middle, with its neighbours above and below once
     * initialCount has counted down. Entries 7 and up use text drawing instead of the label
     * sheets.
     */
    private void drawTitleMenu(Graphics graphics) {
        int y = this.viewHeight - 45 - 10;
        nextRow = (byte) (fadeStep + 1);
        prevRow = (byte) (fadeStep - 1);
        // Neighbours wrap within entries 0 to 5, so fadeStep 5 gives next 0 and previous 4.
        if (nextRow >= 6) {
            nextRow = 0;
        }
        if (prevRow < 0) {
            prevRow = 5;
        }
        // With ShopItem.flagB, entry 9 sits between 1 and 2, matching the order of the down and up
        // moves in handleInput.
        if (ShopItem.flagB) {
            if (fadeStep == 9) {
                nextRow = 2;
                prevRow = 1;
            } else if (fadeStep == 1) {
                nextRow = 9;
            } else if (fadeStep == 2) {
                prevRow = 9;
            }
        }
        byte next = nextRow;
        // One count per paint; with holdFrames 5 the neighbours appear on the fifth paint after a
        // move. While counting, the middle row sits 8 px higher and no neighbours are drawn.
        if (this.initialCount > 0) {
            this.initialCount--;
        }
        if (this.initialCount == 0) {
            Sprite nextFrame = Sprite.frameSprites[28][0];
            nextFrame.draw(graphics, 0, y);
            if (next >= 7) {
                drawColoredString(graphics, 13369344, null, 5, y + 14, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                Sprite nextLabel = Sprite.frameSprites[61][next];
                nextLabel.draw(graphics, 5, y + 2);
            }
            y += 16;
        } else {
            y += 8;
        }
        Sprite rowFrame = Sprite.frameSprites[27][0];
        rowFrame.draw(graphics, 0, y);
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
        Sprite rowLabel;
        if (fadeStep >= 7) {
            rowLabel = Sprite.frameSprites[60][0];
            drawOutlinedText(graphics, 13369344, -1, null, 15, y - this.blinkOffset, 0);
        } else {
            rowLabel = Sprite.frameSprites[60][fadeStep];
            rowLabel.draw(graphics, 15, (y + 2) - this.blinkOffset);
        }
        // The lower neighbour sits 7 px below the middle label.
        int lowerY = y + (rowLabel.height + 7);
        if (this.initialCount == 0) {
            Sprite prevFrame = Sprite.frameSprites[28][0];
            prevFrame.draw(graphics, 0, lowerY);
            byte previous = prevRow;
            if (previous < 0) {
                previous = 5;
            }
            if (previous >= 7) {
                drawColoredString(graphics, 13369344, null, 5, lowerY + 15, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            Sprite prevLabel = Sprite.frameSprites[61][previous];
            prevLabel.draw(graphics, 5, lowerY);
        }
    }

    // Draws text with a one-pixel black outline.
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int reserved,
            int color) {
        // Four black copies offset by one pixel form the outline; reserved is not read.
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Animated label bubble. It opens by 2 px per call up to half of boxWidth, holds for 11 more
     * calls, then closes 2 px per call unless actionLocked is set. Example: boxWidth 60 opens in
     * 15 calls.
     */
    public final void drawBubble(Graphics graphics, int x, int y, String text) {
        if (this.activeSprite == null) {
            this.activeSprite = new Sprite("jz.png");
        }
        // The clip is the current open width around x, so the fill and text appear to unroll from
        // the centre.
        graphics.setClip(x - this.boxHalfWidth, y, this.boxHalfWidth << 1, this.activeSprite.height);
        graphics.setColor(11499581);
        graphics.fillRect(x - (this.boxWidth >> 1), y + 3, this.boxWidth, this.activeSprite.height - 6);
        graphics.setColor(9655828);
        graphics.drawRect(x - (this.boxWidth >> 1), y + 3, this.boxWidth, this.activeSprite.height - 6);
        drawOutlinedText(graphics, text, x, y + 8, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
        graphics.setClip(0, 0, this.screenWidth2, this.screenHeight);
        // Left cap at x - boxHalfWidth - width / 2, rounded down, and right cap at x + boxOffset.
        this.activeSprite.draw(graphics, (((x - this.boxHalfWidth) << 1) - this.activeSprite.width) >> 1, y);
        this.activeSprite.draw(graphics, x + this.boxOffset, y);
        if (this.closing) {
            // Closing shrinks by 2 per call while slideAmount is at least 4. Then open and closing
            // are cleared and the widths and slideAmount reset to 0.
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
                this.slideAmount = 0;
            }
        } else if (this.slideAmount < this.boxWidth >> 1) {
            this.slideAmount += 2;
            this.boxHalfWidth += 2;
            this.boxOffset += 2;
        } else {
            this.holdCounter++;
            if (this.holdCounter > 10 && !this.actionLocked) {
                this.closing = true;
            }
        }
    }

    /**
     * Draws lines centred at x in a clip of lineCount rows minus 10 px, with the first line in a
     * highlight colour. With lineCount or more lines, the text scrolls up 1 px per call and
     * restarts below. Example: font 12, lineCount 4 and 6 lines scroll down to -72, then restart
     * at 36.
     */
    private void drawScrollingLines(Graphics graphics, int width, String[] lines, int x, int y, int lineCount) {
        graphics.setColor(-1);
        graphics.setClip(0, y, width, (lineCount * dialogFont.getHeight()) - 10);
        for (int line = 0; line < lines.length; line++) {
            if (line == 0) {
                graphics.setColor(12, 255, 1);
            } else {
                graphics.setColor(-1);
            }
            graphics.drawString(lines[line], x, y + (line * dialogFont.getHeight()) + this.textScrollY, Graphics.TOP | Graphics.HCENTER);
        }
        if (lines.length > lineCount - 1) {
            if (this.textScrollY <= (-lines.length) * dialogFont.getHeight()) {
                this.textScrollY = (lineCount - 1) * dialogFont.getHeight();
            }
            this.textScrollY--;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws an opening dialog box and returns true once it is full size. The text is wrapped at
     * '|'. align 17 centres the box on x, and 4 also centres it vertically on the screen. Soft
     * keys and the text appear only at full size; the line equal to menuIndex is highlighted while
     * a choice is open.
     */
    public final boolean drawTextBox(Graphics graphics, int x, int y, int reserved, String text, boolean showLeftKey,
            boolean showRightKey, Font font, int align) {
        int frameWidth = Sprite.frameSprites[51][0].width;
        int length = text.length();
        if (length > 12) {
            length = 12;
        }
        // The box width is the width of at most the first 12 characters: "Yes|No" is measured
        // whole, and longer text is wrapped to the width of its first 12.
        int textWidth = dialogFont.charsWidth(text.toCharArray(), 0, length);
        String[] wrapText = TextResource.wrapText(text, textWidth, font, '|');
        // menuOptionCount records how many wrapped lines the current box has.
        this.menuOptionCount = wrapText.length;
        int boxW = textWidth;
        int boxH = dialogFont.getHeight() + ((wrapText.length - 1) * font.getHeight());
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
            this.animTimer++;
            if (this.animTimer > 0) {
                this.bounceW = (boxW / this.animSpeed) * this.animStep;
                this.bounceH = (boxH / this.animSpeed) * this.animStep;
                this.animStep = (byte) (this.animStep + 1);
                this.animTimer = 0;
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
        // Until the box is full size, false tells the caller the dialog is still opening.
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
            // multi-part text shown while an item's choice box is open and that line is selected.
            if (text.lastIndexOf(124) != -1 && InGame.currentGame.selectionActive
                    && InGame.currentGame.menuIndex == line) {
                graphics.setColor(16724736);
                Sprite.frameSprites[57][0].draw(graphics, left + 3, top + 2 + frameWidth + line * font.getHeight());
            } else {
                graphics.setColor(-1);
            }
            graphics.drawString(wrapText[line], left + ((boxW + (frameWidth << 1)) / 2),
                    top + frameWidth + (line * font.getHeight()), Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return true;
    }

    /**
     * Same opening animation as drawTextBox, with 20 px more height for a two-digit field under
     * the text. Both soft keys are always drawn when open, and the digits come from tensDigit and
     * onesDigit.
     */
    private boolean drawQuantityBox(Graphics graphics, int x, int y, int reserved, String text, boolean flag,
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
            this.animTimer++;
            if (this.animTimer > 0) {
                this.bounceW = (boxW / this.animSpeed) * this.animStep;
                this.bounceH = (boxH / this.animSpeed) * this.animStep;
                this.animStep = (byte) (this.animStep + 1);
                this.animTimer = 0;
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
                    top + frameWidth + (line * font.getHeight()), Graphics.TOP | Graphics.HCENTER);
        }
        // The 40 x 20 number field is centred under the text, 20 px below the last line.
        int fieldX = left + ((boxW - 40) / 2) + frameWidth;
        int fieldY = top + frameWidth + ((wrapText.length - 1) * font.getHeight()) + 20;
        graphics.setColor(0);
        graphics.drawRect(fieldX, fieldY, 40, 20);
        graphics.setColor(13257259);
        graphics.fillRect(fieldX + 1, fieldY + 1, 39, 19);
        graphics.setColor(16186058);
        // The digit under the cursor blinks.
        if (this.digitColumn == 0) {
            graphics.drawString("" + this.tensDigit, fieldX + 14,
                    (fieldY + 20) - 3 - 16, Graphics.TOP | Graphics.LEFT);
            if (this.digitBlink >= 4) {
                graphics.drawString("" + this.onesDigit,
                        fieldX + 14 + 8, (fieldY + 20) - 3 - 16, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (this.digitBlink >= 4) {
                graphics.drawString("" + this.tensDigit, fieldX + 14,
                        (fieldY + 20) - 3 - 16, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawString("" + this.onesDigit, fieldX + 14 + 8,
                    (fieldY + 20) - 3 - 16, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(10079232);
        // digitBlink runs 0 to 8, and the edited digit shows for values 4 to 8, five paints in
        // nine.
        this.digitBlink++;
        if (this.digitBlink > 8) {
            this.digitBlink = 0;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return true;
    }

    /**
     * Closing counterpart of drawTextBox. Each call lowers animStep by one and rescales the size
     * from it, so a box that opened to animStep 5 with width 100 shrinks through 80, 60, 40 and 20
     * to 0. It returns true once animStep reaches 0 or there is no width left to shrink.
     */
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
            this.animTimer++;
            if (this.animTimer > 0) {
                this.animStep = (byte) (this.animStep - 1);
                this.bounceW = (boxW / this.animSpeed) * this.animStep;
                this.bounceH = (boxH / this.animSpeed) * this.animStep;
                this.animTimer = 0;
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
        // true means the box has gone; callers then reset animStep to 1 and the sizes for the next
        // dialog.
        if (this.animStep == 0) {
            return true;
        }
        if (this.bounceW > 0) {
            return false;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return true;
    }

    /** Draws the in-game menus, the title-screen states and the scrolling text lines. */
    public final void paintScreen(Graphics graphics) {
        // actionLocked is cleared each paint, so drawBubble may close unless something sets it
        // again.
        actionLocked = false;
        // the first title line gets a drop shadow
        int firstTitle = 1;
        // The window test below is inclusive at both ends, so contentTop + 1 items are drawn.
        // For example, columnCount 2 and contentTop 4 draw items 2 to 6.
        int lastVisible = columnCount + contentTop;
        int itemIndex = 0;
        graphics.setFont(plainFont);
        int arrowDrawn = 0;
        // In-game menu. This branch reads InGame.currentGame and sets canSpend for the tutorial
        // checks.
        if (cyclic) {
            canSpend = true;
            if (InGame.currentGame.gameStatus < 4) {
                // Without a player, only the system sub-pages chosen by fadeStep are drawn.
                if (InGame.currentGame.player == null) {
                    paused = false;
                    Sprite left = Sprite.frameSprites[54][0];
                    left.draw(graphics, (GameCanvas.screenWidth >> 1) - left.width, 0);
                    Sprite.frameSprites[54][1].draw(graphics, GameCanvas.screenWidth >> 1, 0);
                    Sprite title = Sprite.frameSprites[52][4];
                    title.draw(graphics, GameCanvas.screenWidth - title.width >> 1, 37);
                    switch (fadeStep) {
                        case 4:
                            if (currentMode != 15) {
                                drawLevelList(graphics);
                            }
                            break;
                        case 10:
                            drawSaveSlots(graphics);
                            // confirmState 1 shows the overwrite question. actionDone switches it
                            // to the closing animation, and once closed confirmState returns to 0.
                            if (confirmState == 1) {
                                if (actionDone) {
                                    dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 60, 12, "\u786e\u5b9a\u8986\u76d6?", dialogFont, 17);
                                    if (dialogDone) {
                                        animTimer = 0;
                                        animStep = 1;
                                        bounceW = 0;
                                        bounceH = 0;
                                        confirmPressed = false;
                                        actionDone = false;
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
                                if (actionDone) {
                                    dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 60, 12, "\u786e\u5b9a\u8986\u76d6?", dialogFont, 17);
                                    if (dialogDone) {
                                        animTimer = 0;
                                        animStep = 1;
                                        bounceW = 0;
                                        bounceH = 0;
                                        confirmPressed = false;
                                        actionDone = false;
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
                    // Shop: the frame, then the buy or sell choice at stage 0, or the category
                    // tabs, money, item grid and dialogs at stages 1 and 2.
                    int halfWidth = Sprite.frameSprites[54][0].width;
                    int panelWidth = Sprite.frameSprites[54][0].width << 1;
                    Sprite topLeft = Sprite.frameSprites[54][0];
                    topLeft.draw(graphics, 0, 0);
                    Sprite.frameSprites[54][1].draw(graphics, 0 + topLeft.width, 0);
                    switch (selectedEntry) {
                        case 0:
                            {
                                drawOutlinedText(graphics, 13504785, 16708101, "\u795e\u79d8\u5546\u57ce", 0 + topLeft.width, 35, Graphics.TOP | Graphics.HCENTER);
                                Sprite[] frame = Sprite.frameSprites[51];
                                // Box centred in the panel: half width 120 gives (240 - 160) / 2 =
                                // 40.
                                int boxX = (halfWidth << 1) - 160 >> 1;
                                dialogFont.getHeight();
                                graphics.setColor(7471634);
                                graphics.fillRect(boxX, 80, 160, 72);
                                drawInsetFrame(graphics, frame, boxX, 80, 160, 72);
                                // The entry matching buySellCursor (0 or 1) is drawn in the
                                // highlight colour and the other in white.
                                if (buySellCursor == 0) {
                                    graphics.setColor(10079232);
                                    drawOutlinedText(graphics, "\u4e70\u5165", panelWidth >> 1, 97, Graphics.TOP | Graphics.HCENTER, 0, 10079232);
                                } else {
                                    graphics.setColor(-1);
                                    drawOutlinedText(graphics, "\u4e70\u5165", panelWidth >> 1, 97, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
                                }
                                if (buySellCursor == 1) {
                                    graphics.setColor(10079232);
                                    drawOutlinedText(graphics, "\u5356\u51fa", panelWidth >> 1, 97 + dialogFont.getHeight() + 3, Graphics.TOP | Graphics.HCENTER, 0, 10079232);
                                    break;
                                }
                                graphics.setColor(-1);
                                drawOutlinedText(graphics, "\u5356\u51fa", panelWidth >> 1, 97 + dialogFont.getHeight() + 3, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
                                break;
                            }
                        case 1:
                        case 2:
                            {
                                // Icons for the two shop tabs; the tab with focus gets the
                                // highlight frame.
                                int[] tabIcons = { 6, 1 };
                                int tabX = 80;
                                Sprite.frameSprites[43][1].draw(graphics, 66, 35);
                                for (int tab = 0; tab < 2; tab++) {
                                    // In the shop, shopTab picks the category tab: 0 lists potions
                                    // and 1 lists equipment. sellMode switches from the shop
                                    // stock to the player's own bags. Any other value leaves items
                                    // null.
                                    if (tab == shopTab && paused) {
                                        Sprite.frameSprites[73][0].draw(graphics, tabX - 5, 33);
                                        Sprite.frameSprites[65][tabIcons[tab]].draw(graphics, tabX, 35);
                                    } else if (tab < tabIcons.length) {
                                        Sprite.frameSprites[65][tabIcons[tab]].draw(graphics, tabX, 35);
                                    }
                                    tabX += 30;
                                }
                                Sprite.frameSprites[43][0].draw(graphics, tabX, 35);
                                Vector items = null;
                                switch (shopTab) {
                                    case 0:
                                        if (sellMode) {
                                            items = Agent.potionBag;
                                            break;
                                        }
                                        items = bagItems;
                                        break;
                                    case 1:
                                        if (sellMode) {
                                            items = Agent.equipment;
                                            break;
                                        }
                                        items = bagItems2;
                                        break;
                                    default:
                                        break;
                                }
                                graphics.setColor(-1);
                                Sprite.frameSprites[64][5].draw(graphics, 27, 65);
                                // bossKills is the money shown beside icon 5, drawn with the digit
                                // sheet 62.
                                String goldText = "" + MovingObject.bossKills;
                                Sprite.drawText(graphics, Sprite.frameSprites[62], goldText, 27 + Sprite.frameSprites[64][5].width + 3, 67, Sprite.frameSprites[62][0].width);
                                boolean ownItems = false;
                                if (sellMode) {
                                    ownItems = true;
                                }
                                // Three visible rows of the gridRowCount x gridColumns grid;
                                // quantities are shown only for the player's own items.
                                drawItemGrid(graphics, 27, 85, items, 3, gridRowCount, gridColumns, ownItems, false, selectedSlot);
                                int dialogX = Sprite.frameSprites[54][1].width;
                                // The dialog text follows shopDialogType and sellMode. With
                                // actionDone set the box shrinks, and once it has closed the
                                // dialog state resets.
                                if (quantityMode) {
                                    if (actionDone) {
                                        if (sellMode) {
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
                                        if (dialogDone) {
                                            purchasePending = false;
                                            animTimer = 0;
                                            animStep = 1;
                                            bounceW = 0;
                                            bounceH = 0;
                                            quantityMode = false;
                                            actionDone = false;
                                            shopDialogType = 0;
                                        }
                                    } else if (sellMode) {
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
                    // The tabbed menu with a player present.
                    Sprite left = Sprite.frameSprites[54][0];
                    left.draw(graphics, (GameCanvas.screenWidth >> 1) - left.width, 0);
                    Sprite.frameSprites[54][1].draw(graphics, GameCanvas.screenWidth >> 1, 0);
                    int tabX = (GameCanvas.screenWidth >> 1) - left.width + 20 + 14;
                    if (fadeStep != 9) {
                        Sprite.frameSprites[43][1].draw(graphics, tabX - 14, 37);
                        // at most five tabs are visible; scroll once the sixth is selected
                        int firstTab = 0;
                        if (fadeStep >= 5) {
                            firstTab = fadeStep - 5 + 1;
                        }
                        // A tab index at or beyond tabLabels.length is drawn only while it is the
                        // highlighted one.
                        for (int tab = firstTab; tab < firstTab + 5; tab++) {
                            if (tab == fadeStep && paused) {
                                Sprite.frameSprites[73][0].draw(graphics, tabX - 5, 35);
                                Sprite.frameSprites[65][tab].draw(graphics, tabX, 37);
                            } else if (tab < tabLabels.length) {
                                Sprite.frameSprites[65][tab].draw(graphics, tabX, 37);
                            }
                            tabX += 30;
                        }
                        Sprite.frameSprites[43][0].draw(graphics, tabX, 37);
                    }
                    switch (fadeStep) {
                        case 0:
                            {
                                // Status tab: the player figure, the life, mana and experience
                                // bars against their maximums, then the five infoLines rows, 4 px
                                // apart.
                                int barX = statusX;
                                Agent player = InGame.currentGame.player;
                                player.drawAnimation(graphics, barX, 130, false, false, false);
                                barX += 60;
                                graphics.setColor(-1);
                                Sprite hpIcon = Sprite.frameSprites[64][7];
                                hpIcon.draw(graphics, barX - hpIcon.width - 10, 78);
                                drawStatBar(graphics, barX, 80, 179, 180, true, player.getLife(), player.maxLife, 1);
                                Sprite mpIcon = Sprite.frameSprites[64][8];
                                mpIcon.draw(graphics, barX - mpIcon.width - 10, 103);
                                drawStatBar(graphics, barX, 105, 179, 181, true, player.getMp(), player.maxMp, 1);
                                Sprite expIcon = Sprite.frameSprites[64][2];
                                expIcon.draw(graphics, barX - expIcon.width - 10, 128);
                                drawStatBar(graphics, barX, 130, 179, 182, true, (int) MovingObject.totalExp, player.rankExp, 1);
                                int labelX = statusX;
                                Sprite rowIcon = Sprite.frameSprites[64][0];
                                drawIconWithText(graphics, Sprite.frameSprites[64][0], infoLines[0], 4, labelX, 155);
                                int rowY = 155 + (4 + rowIcon.height);
                                drawIconWithText(graphics, Sprite.frameSprites[64][4], infoLines[1], 4, labelX, rowY);
                                rowY += 4 + rowIcon.height;
                                drawIconWithText(graphics, Sprite.frameSprites[64][9], infoLines[2], 4, labelX, rowY);
                                rowY += 4 + rowIcon.height;
                                drawIconWithText(graphics, Sprite.frameSprites[64][3], infoLines[3], 4, labelX, rowY);
                                rowY += 4 + rowIcon.height;
                                drawIconWithText(graphics, Sprite.frameSprites[64][2], infoLines[4], 4, labelX, rowY);
                                break;
                            }
                        case 1:
                            {
                                // Equipment tab: the figure, six worn slots placed around it, the
                                // bag grid below, then either the info box or the item popups.
                                int figureWidth = Sprite.frameSprites[116][0].width;
                                int panelWidth = Sprite.frameSprites[54][0].width << 1;
                                int panelX = GameCanvas.screenWidth - panelWidth >> 1;
                                Sprite.frameSprites[116][0].draw(graphics, panelX + (panelWidth - figureWidth) / 2, 60);
                                // The six worn slots map selectedSlot 0..5 to equippedItems indices
                                // 1, 5, 2, 4, 0 and 3. Values from 6 up address the bag grid
                                // below, offset by 6.
                                drawItemSlot(graphics, Sprite.frameSprites[42][0], Agent.equippedItems[1], panelX + 29 + (panelWidth / 2 - 20) / 2, 61, selectedSlot == 0);
                                drawItemSlot(graphics, Sprite.frameSprites[42][1], Agent.equippedItems[5], panelX + (panelWidth / 2 - 20) / 2 + panelWidth / 2 - 21, 60,
                                        selectedSlot == 1);
                                Sprite slotFrame = Sprite.frameSprites[42][3];
                                drawItemSlot(graphics, slotFrame, Agent.equippedItems[2], panelX + (panelWidth / 2 - 20) / 2 + slotFrame.width - 28, 93, selectedSlot == 2);
                                drawItemSlot(graphics, Sprite.frameSprites[42][2], Agent.equippedItems[4], 165, 107, selectedSlot == 3);
                                drawItemSlot(graphics, Sprite.frameSprites[42][4], Agent.equippedItems[0], panelX + (panelWidth / 2 - 20) / 2 + 11, 142, selectedSlot == 4);
                                drawItemSlot(graphics, Sprite.frameSprites[42][5], Agent.equippedItems[3], panelX + (panelWidth / 2 - 20) / 2 + panelWidth / 2 - 4, 153,
                                        selectedSlot == 5);
                                graphics.setColor(10053222);
                                graphics.fillRect(screenWidth2 - 145 >> 1, 181, 145 + (Sprite.frameSprites[51][0].height >> 1),
                                        55 + (Sprite.frameSprites[51][0].height >> 1));
                                drawFrameOutline(graphics, Sprite.frameSprites[51], screenWidth2 - 145 >> 1, 181, 145, 55);
                                // The bag grid gets selectedSlot - 6, so worn-slot selections 0 to
                                // 5 give a negative index and highlight no bag cell.
                                drawItemGrid(graphics, 40, 185, Agent.equipment, 2, gridRowCount, gridColumns, false, true, selectedSlot - 6);
                                graphics.setClip(0, 0, 240, 320);
                                if (showEquipInfo) {
                                    Sprite infoFrame = Sprite.frameSprites[42][6];
                                    String title = "\u88c5\u5907\u5c5e\u6027";
                                    int infoWidth = (Sprite.frameSprites[54][0].width << 1) - 40;
                                    int infoHeight = Sprite.frameSprites[54][0].height - 40;
                                    int centerX;
                                    int textX = centerX = screenWidth2 >> 1;
                                    // With actionDone set, the info box shrinks, and once closed
                                    // the popup flags reset.
                                    if (actionDone) {
                                        // shrink the info box step by step
                                        int corner = Sprite.frameSprites[51][0].width;
                                        int boxCenterX = centerX - ((corner << 1) + infoWidth >> 1) + (infoWidth >> 1);
                                        int boxCenterY = 25 + (infoHeight >> 1);
                                        if (bounceW > 0) {
                                            animTimer++;
                                            if (animTimer > 0) {
                                                animStep--;
                                                bounceW = infoWidth / animSpeed * animStep;
                                                bounceH = infoHeight / animSpeed * animStep;
                                                animTimer = 0;
                                            }
                                        }
                                        graphics.setColor(7471634);
                                        graphics.fillRect(boxCenterX - bounceW / 2, boxCenterY - bounceH / 2 + 1,
                                                bounceW + (corner << 1) - 1, bounceH + (corner << 1) - 2);
                                        drawInsetFrame(graphics, Sprite.frameSprites[51], boxCenterX - bounceW / 2, boxCenterY - bounceH / 2,
                                                (corner << 1) + bounceW, (corner << 1) + bounceH);
                                        int boxLeft = boxCenterX - (bounceW >> 1);
                                        int boxRight = boxCenterX - (bounceW >> 1) + (corner << 1) + bounceW - 1;
                                        int boxTop = boxCenterY - bounceH / 2;
                                        int boxBottom = boxCenterY - bounceH / 2 + (corner << 1) + bounceH - 1;
                                        graphics.drawLine(boxLeft + 3, boxTop, boxRight - 6, boxTop);
                                        graphics.drawLine(boxLeft + 3, boxBottom, boxRight - 6, boxBottom);
                                        graphics.drawLine(boxLeft, boxTop + 3, boxLeft, boxBottom - 6);
                                        graphics.drawLine(boxRight, boxTop + 3, boxRight, boxBottom - 6);
                                        boolean done;
                                        if (animStep == 0) {
                                            done = true;
                                        } else if (bounceW > 0) {
                                            done = false;
                                        } else {
                                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                            done = true;
                                        }
                                        dialogDone = done;
                                        if (dialogDone) {
                                            animTimer = 0;
                                            animStep = 1;
                                            bounceW = 0;
                                            bounceH = 0;
                                            confirmPressed = false;
                                            confirmAccepted = false;
                                            showEquipInfo = false;
                                            actionDone = false;
                                        }
                                        break;
                                    }
                                    // canUpgrade and the button text depend on whether the item is
                                    // at maxLevel and whether the souls cover currentStep.
                                    int canUpgrade = 1;
                                    UnitStats item = (UnitStats) Agent.currentItem;
                                    String upgradeText = "\u5347\u7ea7";
                                    if (item.level == item.maxLevel) {
                                        canUpgrade = 0;
                                        upgradeText = "\u4e0d\u53ef\u5347\u7ea7";
                                    } else if (item.currentStep > MovingObject.spiritPower) {
                                        upgradeText = "\u5347\u7ea7\u9b42\u6570\u4e0d\u591f";
                                    }
                                    // grow the info box step by step
                                    int corner = Sprite.frameSprites[51][0].width;
                                    int boxCenterX = centerX - (infoWidth + (corner << 1) >> 1) + (infoWidth >> 1);
                                    int boxCenterY = 25 + (infoHeight >> 1);
                                    // This grows the box by infoWidth / animSpeed per paint while
                                    // the next step still fits. With infoWidth 160 the width goes
                                    // 32, 64, 96, 128 and then snaps to 160, leaving animStep at 5
                                    // for the shrink. The snap also absorbs the integer-division
                                    // remainder, for example 163 / 5 = 32.
                                    if (bounceW + infoWidth / animSpeed < infoWidth) {
                                        animTimer++;
                                        if (animTimer > 0) {
                                            bounceW = infoWidth / animSpeed * animStep;
                                            bounceH = infoHeight / animSpeed * animStep;
                                            animStep++;
                                            animTimer = 0;
                                        }
                                    } else {
                                        bounceW = infoWidth;
                                        bounceH = infoHeight;
                                    }
                                    graphics.setColor(7471634);
                                    graphics.fillRect(boxCenterX - bounceW / 2 + 1, boxCenterY - bounceH / 2 + 1,
                                            bounceW + (corner << 1) - 1 - 1, bounceH + (corner << 1) - 2);
                                    drawInsetFrame(graphics, Sprite.frameSprites[51], boxCenterX - bounceW / 2, boxCenterY - bounceH / 2,
                                            (corner << 1) + bounceW, (corner << 1) + bounceH);
                                    graphics.setColor(70, 26, 44);
                                    int boxLeft = boxCenterX - (bounceW >> 1);
                                    int boxRight = boxCenterX - (bounceW >> 1) + (corner << 1) + bounceW - 1;
                                    int boxTop = boxCenterY - bounceH / 2;
                                    int boxBottom = boxCenterY - bounceH / 2 + (corner << 1) + bounceH - 1;
                                    graphics.drawLine(boxLeft + 3, boxTop, boxRight - 6, boxTop);
                                    graphics.drawLine(boxLeft + 3, boxBottom, boxRight - 6, boxBottom);
                                    graphics.drawLine(boxLeft, boxTop + 3, boxLeft, boxBottom - 6);
                                    graphics.drawLine(boxRight, boxTop + 3, boxRight, boxBottom - 6);
                                    boolean done;
                                    // The keys and button texts appear only when the box is full
                                    // size.
                                    if (bounceW < infoWidth) {
                                        done = false;
                                    } else {
                                        Sprite[] keys = Sprite.frameSprites[121];
                                        keys[0].draw(graphics, 0, screenHeight - keys[0].height);
                                        keys[1].draw(graphics, screenWidth2 - keys[1].width, screenHeight - keys[1].height);
                                        graphics.setColor(16186058);
                                        graphics.setClip(0, 0, screenWidth2, screenHeight);
                                        // An anchor of 0 elsewhere draws from the top-left corner.
                                        drawOutlinedText(graphics, bgColor, -1, title, boxCenterX + 5, boxTop + 5, Graphics.TOP | Graphics.HCENTER);
                                        boxBottom -= 2;
                                        drawOutlinedText(graphics, bgColor, -1, upgradeText, boxLeft + 3 + 5, boxBottom, Graphics.BOTTOM | Graphics.LEFT);
                                        drawOutlinedText(graphics, bgColor, -1, "\u5426", boxRight - 2 - 5, boxBottom, Graphics.BOTTOM | Graphics.RIGHT);
                                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                        done = true;
                                    }
                                    dialogDone = done;
                                    if (dialogDone) {
                                        // Details: the item icon, its level and maximum, the souls
                                        // on hand and the cost, then the stat after the next
                                        // level.
                                        int lineHeight = dialogFont.getHeight();
                                        int textY = 25 + (lineHeight + 10);
                                        drawItemSlot(graphics, infoFrame, item, centerX - (infoWidth >> 1) + 5, textY + 5, false);
                                        graphics.setColor(-1);
                                        graphics.setFont(dialogFont);
                                        textX -= 10;
                                        graphics.drawString("\u5f53\u524d\u7ea7\u6570:" + item.level, textX, textY, 0);
                                        textY += lineHeight;
                                        graphics.drawString("\u6700\u5927\u7ea7\u6570:" + item.maxLevel, textX, textY, 0);
                                        textY += lineHeight;
                                        int infoX = centerX - (infoWidth >> 1) + 5;
                                        graphics.drawString("\u5f53\u524d\u9b42:" + MovingObject.spiritPower, infoX, textY, 0);
                                        textY += lineHeight;
                                        graphics.drawString("\u6d88\u8017\u9b42:" + (canUpgrade != 0 ? (int) item.currentStep : 0), infoX, textY, 0);
                                        textY += lineHeight;
                                        drawOutlinedText(graphics, bgColor, -1, "\u5347\u7ea7\u540e\u7684\u5c5e\u6027:", infoX, textY, 0);
                                        textY += lineHeight;
                                        graphics.setColor(13869698);
                                        graphics.fillRect(infoX - 2, textY, infoWidth - 10 + 4, infoHeight - (textY - 25) - 15);
                                        graphics.setColor(0);
                                        if (item.category == 0) {
                                            String attackText = item.attack + "";
                                            new StringBuffer().append(item.speed).append("").toString();
                                            if (canUpgrade != 0) {
                                                // The next attack adds (level + 1) * attackGrowth /
                                                // 10: attack 30, level 2 and growth 15 give 30 + 45
                                                // / 10 = 34.
                                                attackText = item.attack + "->" + (item.attack + (item.level + 1) * item.attackGrowth / 10);
                                                new StringBuffer().append(item.speed).append("->").append(item.speed + item.speedGrowth)
                                                        .toString();
                                            }
                                            graphics.drawString("\u653b\u51fb\u529b:" + attackText, infoX, textY, 0);
                                            break;
                                        }
                                        String defenseText = "" + item.defense;
                                        if (canUpgrade != 0) {
                                            // Defense follows the same rule with defenseGrowth.
                                            defenseText = item.defense + "->" + (item.defense + (item.level + 1) * item.defenseGrowth / 10);
                                        }
                                        graphics.drawString("\u9632\u5fa1\u529b:" + defenseText, infoX, textY, 0);
                                    }
                                    break;
                                }
                                String menuText;
                                // Sell confirmation, shown while a popup flag is set and shrinking
                                // once actionDone is set.
                                if (promptActive) {
                                    if (!confirmAccepted && !confirmPressed) {
                                        break;
                                    }
                                    if (actionDone) {
                                        dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 100, 12, "\u786e\u5b9a\u5356\u51fa?",
                                                dialogFont, 17);
                                        if (dialogDone) {
                                            animTimer = 0;
                                            animStep = 1;
                                            bounceW = 0;
                                            bounceH = 0;
                                            confirmPressed = false;
                                            promptActive = false;
                                            confirmAccepted = false;
                                            actionDone = false;
                                        }
                                        break;
                                    }
                                    menuText = "\u786e\u5b9a\u5356\u51fa?";
                                } else {
                                    if (!confirmAccepted && !confirmPressed) {
                                        break;
                                    }
                                    UnitStats item = (UnitStats) Agent.currentItem;
                                    if (actionDone) {
                                        // A worn slot (selectedSlot below 6) offers removal plus
                                        // upgrade. pageOffset records which popup text was opened
                                        // (0 for slot 4, 1 for the other worn slots, 2 for a bag
                                        // item), so the closing animation shrinks the same text.
                                        if (selectedSlot < 6) {
                                            String text = "\u5378\u4e0b|\u5347\u7ea7";
                                            if (pageOffset == 0) {
                                                if (confirmPressed) {
                                                    text = ActionNode.getText(86);
                                                }
                                                dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 100, 12, text, dialogFont, 17);
                                            } else {
                                                if (confirmPressed) {
                                                    text = ActionNode.getText(68);
                                                }
                                                dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 100, 12, text, dialogFont, 17);
                                            }
                                        } else {
                                            String text = "\u88c5\u5907|\u5347\u7ea7";
                                            if (Agent.currentItem != null && Agent.currentItem.sellPrice > 0) {
                                                text = text + "|\u5356\u51fa";
                                            }
                                            if (confirmPressed) {
                                                text = ActionNode.getText(69);
                                            }
                                            dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 100, 12, text, dialogFont, 17);
                                        }
                                        if (dialogDone) {
                                            animTimer = 0;
                                            animStep = 1;
                                            bounceW = 0;
                                            bounceH = 0;
                                            confirmPressed = false;
                                            confirmAccepted = false;
                                            actionDone = false;
                                        }
                                        break;
                                    }
                                    // Worn slots offer removal, plus upgrade when maxLevel is
                                    // above 0. confirmPressed swaps in a follow-up text and sets
                                    // pageOffset to match.
                                    if (selectedSlot < 6) {
                                        if (selectedSlot == 4) {
                                            String text = "\u5378\u4e0b";
                                            if (item.maxLevel > 0) {
                                                text = text + "|\u5347\u7ea7";
                                            }
                                            if (confirmPressed) {
                                                text = ActionNode.getText(86);
                                                pageOffset = 0;
                                            }
                                            dialogDone = drawTextBox(graphics, screenWidth2 >> 1, 100, 12, text, true, true, dialogFont, 17);
                                            break;
                                        }
                                        String text = "\u5378\u4e0b";
                                        if (item.maxLevel > 0) {
                                            text = text + "|\u5347\u7ea7";
                                        }
                                        if (confirmPressed) {
                                            pageOffset = 1;
                                            text = ActionNode.getText(68);
                                        }
                                        dialogDone = drawTextBox(graphics, screenWidth2 >> 1, 100, 12, text, true, true, dialogFont, 17);
                                        break;
                                    }
                                    // Bag pieces offer equip, upgrade when maxLevel is above 0,
                                    // and sell when sellPrice is above 0.
                                    menuText = "\u88c5\u5907";
                                    if (item.maxLevel > 0) {
                                        menuText = menuText + "|\u5347\u7ea7";
                                    }
                                    if (Agent.currentItem.sellPrice > 0) {
                                        menuText = menuText + "|\u5356\u51fa";
                                    }
                                    if (confirmPressed) {
                                        pageOffset = 2;
                                        menuText = ActionNode.getText(69);
                                    }
                                }
                                dialogDone = drawTextBox(graphics, screenWidth2 >> 1, 100, 12, menuText, true, true, dialogFont, 17);
                                break;
                            }
                        case 2:
                            {
                                // Items tab: the potion grid with quantities and the money, then
                                // either the sell quantity box or the use and sell choice.
                                drawItemGrid(graphics, 40, 85, Agent.potionBag, 3, gridRowCount, gridColumns, true, false, selectedSlot);
                                blinkCounter++;
                                // The scroll hint blinks, skipped one paint in ten, when the bag
                                // holds 15 or more potions.
                                if (blinkCounter % 10 != 0 && Agent.potionBag.size() / 5 >= 3) {
                                    Sprite.frameSprites[57][3].draw(graphics, 204, 155);
                                }
                                graphics.setColor(-1);
                                Sprite.frameSprites[64][5].draw(graphics, 40, 65);
                                String goldText = "" + MovingObject.bossKills;
                                Sprite.drawText(graphics, Sprite.frameSprites[62], goldText, 40 + Sprite.frameSprites[64][5].width + 3, 67, Sprite.frameSprites[62][0].width);
                                String options = "\u4f7f\u7528|\u5356\u51fa";
                                // Selling shows the quantity box, then a closing box once
                                // actionDone is set.
                                if (promptActive) {
                                    if (!confirmAccepted && !confirmPressed) {
                                        break;
                                    }
                                    if (actionDone) {
                                        dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 100, 12, "\u6570\u91cf", dialogFont, 17);
                                        if (dialogDone) {
                                            animTimer = 0;
                                            animStep = 1;
                                            bounceW = 0;
                                            bounceH = 0;
                                            confirmPressed = false;
                                            promptActive = false;
                                            confirmAccepted = false;
                                            actionDone = false;
                                            digitColumn = 0;
                                        }
                                        break;
                                    }
                                    dialogDone = drawQuantityBox(graphics, screenWidth2 >> 1, 100, 12, ActionNode.getText(48), true, dialogFont, 17);
                                    break;
                                }
                                // The use and sell choice opened by confirmPressed.
                                if (confirmPressed) {
                                    if (actionDone) {
                                        dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 105, 12, options, dialogFont, 17);
                                        if (dialogDone) {
                                            animTimer = 0;
                                            animStep = 1;
                                            bounceW = 0;
                                            bounceH = 0;
                                            confirmPressed = false;
                                            actionDone = false;
                                        }
                                        break;
                                    }
                                    dialogDone = drawTextBox(graphics, screenWidth2 >> 1, 105, 12, options, true, true, dialogFont, 17);
                                }
                                break;
                            }
                        case 3:
                            // The treasure, skills, system and shop tabs and the sub-pages are
                            // drawn by their helpers.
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
                                if (actionDone) {
                                    dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 60, 12, "\u786e\u5b9a\u8986\u76d6?", dialogFont, 17);
                                    if (dialogDone) {
                                        animTimer = 0;
                                        animStep = 1;
                                        bounceW = 0;
                                        bounceH = 0;
                                        confirmPressed = false;
                                        actionDone = false;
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
                                if (actionDone) {
                                    dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 60, 12, "\u786e\u5b9a\u8986\u76d6?", dialogFont, 17);
                                    if (dialogDone) {
                                        animTimer = 0;
                                        animStep = 1;
                                        bounceW = 0;
                                        bounceH = 0;
                                        confirmPressed = false;
                                        actionDone = false;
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
                // gameStatus 4 or above draws a banner page with two soft-key captions instead of
                // the menu.
                Sprite left = Sprite.frameSprites[54][0];
                left.draw(graphics, (GameCanvas.screenWidth >> 1) - left.width, 0);
                Sprite.frameSprites[54][1].draw(graphics, GameCanvas.screenWidth >> 1, 0);
                Sprite banner = Sprite.frameSprites[133][0];
                banner.draw(graphics, GameCanvas.screenWidth - banner.width >> 1, 19);
                drawOutlinedText(graphics, "\u514d\u8d39\u4e0a\u4f20(\u4e0d\u542b\u901a\u4fe1\u8d39)", 0, viewHeight, Graphics.BOTTOM | Graphics.LEFT, 0, 16724736);
                drawOutlinedText(graphics, "\u8fd4\u56de\u6e38\u620f", viewWidth, viewHeight, Graphics.BOTTOM | Graphics.RIGHT, 0, -1);
            }
        } else {
            // Title screen modes.
            switch (currentMode) {
                case 0:
                    // The player selector appears only once introOffsets[3] has reached introSpeed *
                    // 3.
                    if (introOffsets[3] >= introSpeed * 3) {
                        drawTitleMenu(graphics);
                    }
                    break;
                case 10:
                case 33:
                    // The save slot pages draw on black over the backdrop.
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
                        // Difficulty page: three icons, the selected one swapped for its
                        // highlighted sheet, and a notice while the extra mode is locked.
                        Sprite.frameSprites[44][0].draw(graphics, 0, 0);
                        Sprite.frameSprites[44][1].draw(graphics, viewWidth >> 1, 0);
                        Sprite.frameSprites[184][0].draw(graphics, viewWidth - Sprite.frameSprites[184][0].width >> 1, 35);
                        Sprite leftIcon = Sprite.frameSprites[45][0];
                        Sprite middleIcon = Sprite.frameSprites[47][0];
                        Sprite rightIcon = Sprite.frameSprites[49][0];
                        int centerX = viewWidth >> 1;
                        int baseY = (viewHeight >> 1) + 72;
                        if (optionIndex == 0) {
                            leftIcon = Sprite.frameSprites[46][0];
                        }
                        leftIcon.draw(graphics, centerX - (middleIcon.width >> 1) - leftIcon.width + 10, baseY - leftIcon.height);
                        if (optionIndex == 1) {
                            middleIcon = Sprite.frameSprites[48][0];
                        }
                        middleIcon.draw(graphics, centerX - (middleIcon.width >> 1), baseY - middleIcon.height);
                        if (optionIndex == 2) {
                            rightIcon = Sprite.frameSprites[50][0];
                        }
                        rightIcon.draw(graphics, centerX + (middleIcon.width >> 1), baseY - rightIcon.height);
                        if (!InGame.extraModeUnlocked) {
                            String[] lines = TextResource.wrapText("\u5b8c\u6210\u666e\u901a\u6a21\u5f0f\u624d\u53ef\u9009\u62e9\u56f0\u96be\u6a21\u5f0f",
                                    GameCanvas.screenWidth - 40, plainFont, '|');
                            for (int line = 0; line < lines.length; line++) {
                                drawOutlinedText(graphics, lines[line], GameCanvas.screenWidth >> 1,
                                        viewHeight - lines.length * dialogFont.getHeight() + line * dialogFont.getHeight(), Graphics.TOP | Graphics.HCENTER, 0, 16777215);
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
                    graphics.drawString("\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                    break;
                default:
                    break;
            }
        }
        // Rows are laid out top to bottom from y 20; the local itemIndex counts selectable
        // entries, not rows.
        int lineY = 20;
        for (int line = 0; line < this.itemIndex; line++) {
            switch (rowTypes[line]) {
                case 0:
                    // Image rows are centred and drawn 20 px above lineY.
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
                    // A text row with wrapped lines draws them centred, one textLineHeight apart.
                    if (wrappedLines[line] != null) {
                        int first = 0;
                        int end = wrappedLines[line].length;
                        // In paged mode only rowsPerPage rows starting at pageIndex *
                        // rowsPerPage are drawn, and the last page is cut at the array end. For
                        // example, 3 rows per page, page 2 and 7 rows draws row 6 only. A page
                        // past the end draws nothing.
                        if (messageShown) {
                            first = pageIndex * rowsPerPage;
                            end = first + rowsPerPage;
                            if (end > wrappedLines[line].length) {
                                end = wrappedLines[line].length;
                            }
                        }
                        for (int row = first; row < end; row++) {
                            graphics.drawString(wrappedLines[line][row], viewWidth >> 1, lineY + centerY - 1, Graphics.TOP | Graphics.HCENTER);
                            lineY += textLineHeight;
                        }
                    } else if (itemLabels[line] != null) {
                        // A plain label row; the first one on the screen gets a shadow drawn 1 px
                        // left and down first.
                        graphics.setFont(smallFont);
                        if (firstTitle != 0) {
                            firstTitle = 0;
                            graphics.setColor(-11903629);
                            graphics.setFont(plainFont);
                            graphics.drawString(itemLabels[line], (viewWidth >> 1) - 1, lineY + centerY + 1 - 1, Graphics.TOP | Graphics.HCENTER);
                            graphics.setColor(-5459259);
                        }
                        graphics.drawString(itemLabels[line], viewWidth >> 1, lineY + centerY - 1, Graphics.TOP | Graphics.HCENTER);
                        lineY += textLineHeight;
                    }
                    lineY += 4;
                    break;
                case 4:
                    {
                        // Separator lines span 100/255 of the width, 94 px on a 240 px screen,
                        // centred.
                        int lineWidth = viewWidth * 100 / 255;
                        int lineX = viewWidth - lineWidth >> 1;
                        int separatorY = lineY + 2;
                        graphics.setColor(-1);
                        graphics.drawLine(lineX, separatorY, lineX + lineWidth, separatorY);
                        lineY += 4;
                        break;
                    }
                case 5:
                    // Gap rows add 2 px.
                    lineY += 2;
                    break;
                default:
                    // The cursor row is recorded even when it lies outside the visible window.
                    // cursorY is copied from it only on the paint after confirmPending is set; the
                    // flag is then cleared and later paints leave cursorY alone here.
                    if (itemIndex == cursor) {
                        cursorRowY = lineY;
                        if (confirmPending) {
                            cursorY = cursorRowY;
                            confirmPending = false;
                        }
                        newScroll = smallFont.stringWidth(itemLabels[line]) + cellPadding;
                    }
                    // Only entries in the window columnCount to lastVisible are drawn and take
                    // space.
                    if (itemIndex >= columnCount && itemIndex <= lastVisible) {
                        int shade = cellColors[itemIndex];
                        // A dimmed entry is tinted toward blue: red is shade - 37 and green shade
                        // - 48, both floored at 0, so shade 105 gives (68, 57, 105). Full
                        // brightness 255 is white.
                        if (shade != 255) {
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
                        graphics.drawString(itemLabels[line], viewWidth >> 1, lineY + centerY - 1, Graphics.TOP | Graphics.HCENTER);
                        lineY += cellSize;
                        // An item directly followed by a wrapped text line is pulled up 8 px. The
                        // last line is excluded so rowTypes is not read past itemIndex.
                        if (line != this.itemIndex - 1 && rowTypes[line + 1] == 3) {
                            lineY -= 8;
                        }
                    } else {
                        // Entries outside the window take no space: the 4 px removed here cancels
                        // the spacing added after the switch.
                        lineY -= 4;
                        if (itemIndex < columnCount && arrowDrawn == 0) {
                            arrowDrawn = 1;
                            ((Sprite) null).draw(graphics, viewWidth - ((Sprite) null).width >> 1, lineY - ((Sprite) null).height - 3);
                        }
                        if (itemIndex > lastVisible) {
                            arrowDrawn = 1;
                            ((Sprite) null).draw(graphics, viewWidth - ((Sprite) null).width >> 1, lineY + 3);
                        }
                    }
                    // Counts selectable entries as they are met, so it matches cursor and
                    // columnCount.
                    itemIndex++;
                    break;
            }
            // Every line gets 4 px of spacing here. Image, text and separator lines have already
            // added another 4 inside their case, and menu items have added cellSize.
            lineY += 4;
        }
        // The left key shows when forced, or when it is not hidden, entryCount is non-negative
        // and the mode is not 18.
        if (separateBg || !resultFlag && entryCount >= 0 && currentMode != 18) {
            Sprite leftKey = Sprite.frameSprites[121][0];
            leftKey.draw(graphics, 0, viewHeight - leftKey.height);
        }
        if (rightKeyShown) {
            Sprite rightKey = Sprite.frameSprites[121][1];
            rightKey.draw(graphics, viewWidth - rightKey.width, viewHeight - rightKey.height);
        }
    }


    /**
     * 画panel
     */
    private void drawItemGrid(Graphics graphics, int x, int y, Vector items, int rows, int pageRows, int cols, boolean showNumber,
                     boolean compact, int selected) {
        // Draws rows visible rows of cols 28 px cells from items, scrolled so the selected cell's
        // row is the last visible one once it passes the first rows. Example: selected 17 with 5
        // columns is in row 3, and with 3 rows firstRow becomes 1. A bar to the right marks the
        // selected row, and unless compact, a panel below describes the selection.
        int startX = x + 10;
        int startY = y;
        int row = 0;
        int firstRow;
        if ((firstRow = selected / cols) >= rows) {
            firstRow = firstRow - (rows - 1);
        } else {
            firstRow = 0;
        }

        graphics.setColor(-1);
        startY += 2;

        // Bar length rows * 28 - 8, split into pageRows segments: 3 rows and 5 page rows give 76
        // and 15. A selected cell in the first row, or -1, puts the thumb at the top.
        int barHeight = rows * 28 - 8;
        graphics.drawLine(startX + cols * 28 + 2, startY, startX + cols * 28 + 2, startY + barHeight);
        int segHeight = barHeight / pageRows;
        int thumbY;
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
                // Rows are 28 px apart, the first at y.
                rowY += 28;
            }

            int colX = x + 10;

            for (int col = 0; col < cols; ++col) {
                if (col != 0) {
                    colX += 28;
                }

                StatefulActor item = null;
                // Cells past the end of items get a null item and draw an empty frame.
                if (row * cols + col < items.size()) {
                    item = (StatefulActor) items.elementAt(row * cols + col);
                }

                this.drawItemSlot(graphics, Sprite.frameSprites[42][6], item, colX, rowY, selected == row * cols + col,
                        showNumber, compact);
            }
        }

        if (compact) {
            return;
        }
        rowY += 28;
        int boxHeight = Sprite.frameSprites[51][0].height;
        // The selected item's name, description, buy price with any discount, and sell price are
        // wrapped at '|' to 150 px below the grid; without a selection an empty panel is drawn.
        if (selected >= 0 && selected < items.size()) {
            StatefulActor item = (StatefulActor) items.elementAt(selected);
            String label = "" + item.name + "|" + item.getDescription() + "|购买价格:" + item.getPrice();
            // The discount digit is followed by a literal 0 and a percent sign, so discount 3
            // reads 30%.
            if (StatefulActor.discount > 0) {
                label = label + "(折扣:" + StatefulActor.discount + "0%)";
            }

            item.labels = TextResource.wrapText(label + "|出售价格:" + item.sellPrice, 150, GameCanvas.smallFont, '|');
            drawTextPanel(graphics, item.labels, Sprite.frameSprites[51], x, rowY, 160, 80, boxHeight);
        } else {
            drawTextPanel(graphics, null, Sprite.frameSprites[51], x, rowY, 160, 80, boxHeight);
        }

    }

    /**
     * Draws a fixed slot frame and the sprite inset 3 px.
     */
    private void drawIconSlot(Graphics graphics, Sprite sprite, int x, int y) {
        this.drawSlotFrame(graphics, Sprite.frameSprites[42][0], x, y, false);
        sprite.draw(graphics, x + 3, y + 3);
    }

    /**
     * A slot without quantity that shows the description panel when selected.
     */
    private void drawItemSlot(Graphics graphics, Sprite sprite, StatefulActor item, int x, int y, boolean selected) {
        this.drawItemSlot(graphics, sprite, item, x, y, selected, false, true);
    }

    // 画选中框的四个角
    private static void drawSelectionCorners(Graphics graphics, int x, int y, boolean highlight) {
        // highlight draws the corners 1 px further in on each side, so alternating calls make them
        // pulse around a 20 px cell.
        if (highlight) {
            Sprite.frameSprites[75][0].draw(graphics, x - 5 + 1, y - 5 + 1);
            Sprite.frameSprites[75][2].draw(graphics, x - 5 + 1, y + 20 - 2 - 1);
            Sprite.frameSprites[75][1].draw(graphics, x + 20 - 2 - 1, y - 5 + 1);
            Sprite.frameSprites[75][3].draw(graphics, x + 20 - 2 - 1, y + 20 - 2 - 1);
        } else {
            Sprite.frameSprites[75][0].draw(graphics, x - 5, y - 5);
            Sprite.frameSprites[75][2].draw(graphics, x - 5, y + 20 - 2);
            Sprite.frameSprites[75][1].draw(graphics, x + 20 - 2, y - 5);
            Sprite.frameSprites[75][3].draw(graphics, x + 20 - 2, y + 20 - 2);
        }

    }

    /**
     * Draws one slot: its frame, with blinking corners when selected; the item icon; a cooldown
     * shade for category 7; the quantity when showNumber is set; and, for the selected item with
     * showLabel, a description panel at the bottom of the screen.
     */
    public final void drawItemSlot(Graphics graphics, Sprite sprite, StatefulActor item, int x, int y, boolean selected,
                          boolean showNumber, boolean showLabel) {
        if (sprite != null) {
            this.drawSlotFrame(graphics, sprite, x, y, selected);
        }

        // Only the selected slot writes Agent.currentItem, and an empty selected slot clears it.
        // Unselected slots leave it unchanged.
        if (selected && item != null) {
            Agent.currentItem = item;
        } else if (selected) {
            Agent.currentItem = null;
        }

        if (item != null) {
            Sprite itemSprite;
            (itemSprite = Sprite.frameSprites[23][item.slot]).draw(graphics, x + 3, y + 3);
            if (item.category == 7) {
                // cooldown overlay
                RecoverySkill recovery = (RecoverySkill) item;
                // While frameClock - lastUsed is below cooldownMs, a translucent white band covers
                // the icon from the top and shrinks as the cooldown runs. Example: height 20 and
                // half the time elapsed give ratio 127 and progress (20 * 127 + 127) >> 8 = 10, so
                // a 10 px band.
                if ((GameCanvas.frameClock - recovery.lastUsed < recovery.cooldownMs ? 0 : 1) == 0) {
                    int spriteHeight = itemSprite.height;
                    int progress;
                    if (GameCanvas.frameClock - recovery.lastUsed >= recovery.cooldownMs) {
                        progress = spriteHeight;
                    } else {
                        long ratio;
                        if ((ratio = (GameCanvas.frameClock - recovery.lastUsed) * 255L / recovery.cooldownMs) < 0L) {
                            ratio = 0L;
                        }

                        if (ratio > 255L) {
                            ratio = 255L;
                        }

                        progress = (int) (spriteHeight * ratio + 127L >> 8);
                    }

                    fillTranslucentRect(graphics, x + 3, y + 3, itemSprite.width, itemSprite.height - progress, 200);
                }
            }

            if (showNumber) {
                // The quantity digits go near the icon's lower right corner.
                String text = "" + item.quantity;
                graphics.setColor(1);
                Sprite.drawNumber(graphics, text, x + itemSprite.width - GameCanvas.smallFont.stringWidth(text) + 5, y + itemSprite.height - 2, text.length());
            }

            // The selected item's name, description and sell price fill a 60 px panel at the
            // bottom of the screen.
            if (selected && showLabel) {
                int boxWidth = Sprite.frameSprites[51][0].width;
                String label = "" + item.name + "|" + item.getDescription();
                if (item.sellPrice > 0) {
                    label = label + "|出售价格:" + item.sellPrice;
                }

                item.labels =
                        TextResource.wrapText(label, this.screenWidth2 - (boxWidth << 1), GameCanvas.smallFont, '|');
                int fullWidth = Sprite.frameSprites[51][0].width;
                this.drawTextPanel(graphics, item.labels, Sprite.frameSprites[51], 0, this.screenHeight - 60, 240, 60, fullWidth >> 1);
            }

        }
    }

    // 画透明框
    public static void fillTranslucentRect(Graphics graphics, int x, int y, int w, int h, int alpha) {
        // Builds a w * h buffer of white pixels with the given alpha in the top byte and draws it
        // with alpha processing; alpha 200 gives 0xC8FFFFFF. A new buffer is allocated on every
        // call.
        int[] pixels = new int[w * h];
        for (int k = 0; k < pixels.length; ++k) {
            pixels[k] = alpha << 24 | 16777215;
        }

        graphics.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    /**
     * Draws the frame and, for a selected slot, the corner brackets 3 px inside it, switching
     * between two positions each call.
     */
    private void drawSlotFrame(Graphics graphics, Sprite sprite, int x, int y, boolean blink) {
        sprite.draw(graphics, x, y);
        if (blink) {
            // draw corner brackets, alternating every frame
            x += 3;
            y += 3;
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

    /**
     * Skills page: two skill boxes on the left with the main skill on top, the shown skill's
     * current and next level, the money and soul costs, a description panel, and the upgrade
     * confirmation dialog.
     */
    private void drawUpgradePanel(Graphics graphics) {
        int y = 62;
        int left;
        int x = left = this.viewWidth - 150 >> 1;
        graphics.setColor(8533805);
        graphics.fillRect(x, y, 150, 120);
        int top = 62;
        // selectedSlot 0 highlights the upper table and 1 the lower. A negative value highlights
        // nothing and hides all details.
        if (selectedSlot >= 0) {
            if (selectedSlot == 1) {
                top = 122;
            }

            graphics.setColor(12727364);
            graphics.fillRect(x, top, 75, 60);
        }

        drawInsetFrame(graphics, Sprite.frameSprites[51], x, y, 75, 60);
        drawInsetFrame(graphics, Sprite.frameSprites[51], x, 122, 75, 60);
        drawInsetFrame(graphics, Sprite.frameSprites[51], x, y, 150, 120);
        Sprite sprite = Sprite.frameSprites[92][0];
        left = left + 25;
        // shownSkill follows the selection: the secondary skill for slot 1, otherwise the main
        // skill.
        this.shownSkill = Agent.mainSkill;
        if (selectedSlot == 1) {
            this.shownSkill = Agent.secondarySkill;
        }

        // A skill not yet learned shows a text instead of its icon.
        if (Agent.mainSkill.ready) {
            this.drawIconSlot(graphics, sprite, left, 72);
        } else {
            graphics.drawString("暂未获得", left - 10, 72, 0);
        }

        Sprite.frameSprites[66][4].draw(graphics, left - 10, 99);
        Sprite sprite2 = Sprite.frameSprites[92][1];
        graphics.setColor(-1);
        if (Agent.secondarySkill.ready) {
            drawIconSlot(graphics, sprite2, left, 132);
        } else {
            graphics.drawString("暂未获得", left - 10, 132, 0);
        }

        Sprite.frameSprites[66][5].draw(graphics, left - 10, 159);
        int centerX = (this.viewWidth >> 1) + 10;
        int rowH = Sprite.frameSprites[66][6].height + 2;
        Sprite.frameSprites[66][6].draw(graphics, centerX - 10, 67);
        graphics.setColor(-1);
        int y5;
        int y6 = (y5 = 67 + rowH);
        if (selectedSlot >= 0) {
            if (this.shownSkill.ready) {
                // Current level picture from sheet 66 at index 9 + level - 1.
                Sprite.frameSprites[66][9 + this.shownSkill.level - 1].draw(graphics, centerX, y5);
            }
        }

        Sprite.frameSprites[66][7].draw(graphics, centerX - 10, y6 += rowH);
        graphics.setColor(-1);
        int y7;
        int y8 = (y7 = y6 + rowH);
        if (selectedSlot >= 0) {
            if (this.shownSkill.ready && this.shownSkill.level != this.shownSkill.maxLevel) {
                // Next level picture at 9 + level, shown only below maxLevel.
                Sprite.frameSprites[66][9 + this.shownSkill.level].draw(graphics, centerX, y7);
            }
        }

        Sprite.frameSprites[66][8].draw(graphics, centerX - 10, y8 += rowH);
        graphics.setColor(-1);
        int y9 = y8 + rowH;
        if (selectedSlot >= 0) {
            if (this.shownSkill.ready) {
                if (this.shownSkill.level != this.shownSkill.maxLevel) {
                    // The money and soul costs of the next level come from the skill's damage and
                    // range.
                    drawIconWithText(graphics, Sprite.frameSprites[64][5], "" + this.shownSkill.damage, 2, centerX, y9);
                }

                y9 += rowH;
                if (this.shownSkill.level != this.shownSkill.maxLevel) {
                    drawIconWithText(graphics, Sprite.frameSprites[64][9], "" + this.shownSkill.range, 2, centerX, y9);
                }
            }
        }

        int listLeft = this.viewWidth - 150 >> 1;
        String desc = "";
        if (selectedSlot >= 0) {
            if (this.shownSkill.ready) {
                desc = this.shownSkill.name + "|" + this.shownSkill.getDescription();
            }
        }

        String[] descLines = TextResource.wrapText(desc, 140, GameCanvas.smallFont, '|');

        //描述面板
        int boxWidth = Sprite.frameSprites[51][0].width;
        this.drawTextPanel(graphics, descLines, Sprite.frameSprites[51], listLeft, 184, 150, 55, boxWidth >> 1);

        if (selectedSlot >= 0
                && this.shownSkill.ready
                && this.shownSkill.level != this.shownSkill.maxLevel) {
            Sprite.frameSprites[64][10].draw(graphics, listLeft, 241);
        }

        //升级操作确认面板
        if (confirmPressed) {
            String prompt = "确认升级?";
            // Money is checked before souls, so only one shortage message shows.
            if (MovingObject.bossKills < this.shownSkill.damage) {
                prompt = "金钱不足!";
            } else if (MovingObject.spiritPower < this.shownSkill.range) {
                prompt = "魂力不足!";
            }

            // The prompt shrinks once actionDone is set and resets the popup flags when it has
            // closed.
            if (this.actionDone) {
                this.dialogDone = this.drawTextBoxPlain(graphics, this.screenWidth2 >> 1, 100, 12, prompt,
                        dialogFont, 17);
                if (this.dialogDone) {
                    this.animTimer = 0;
                    this.animStep = 1;
                    this.bounceW = 0;
                    this.bounceH = 0;
                    confirmPressed = false;
                    confirmAccepted = false;
                    this.actionDone = false;
                }
            } else {
                this.dialogDone = this.drawTextBox(graphics, this.screenWidth2 >> 1, 100, 12, prompt,
                        true, true, dialogFont, 17);
            }
        }

    }

    // frame outline with corner sprites
    static void drawFrameOutline(Graphics graphics, Sprite[] sprites, int x, int y, int w, int h) {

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
    private static void drawInsetFrame(Graphics graphics, Sprite[] sprites, int x, int y, int w, int h) {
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
    private void drawTextPanel(Graphics graphics, String[] lines, Sprite[] sprites, int x, int y, int w, int h, int textY) {

        graphics.setColor(7471634);
        graphics.fillRect(x, y, w, h);
        drawInsetFrame(graphics, sprites, x, y, w, h);
        int lineCount = h / dialogFont.getHeight();
        if (lines != null) {
            this.drawScrollingLines(graphics, this.screenWidth2, lines, x + (w >> 1), y + textY, lineCount);
        }
    }

    // 飘箭

    private void drawArrows(Graphics graphics) {
        // Progress is mapped in reverse onto the frame sequence: 0 shows the last frame. For
        // example, last 7 and progress 64 give index 7 - 3 = 4. particleLife values must stay
        // non-negative to keep the index in range.
        int last = arrowFrames.length - 1;
        for (int i = 0; i < this.particleLife.length; ++i) {
            // particleXY holds x,y pairs, so it needs twice as many entries as particleLife.
            Sprite.frameSprites[20][arrowFrames[last - this.particleLife[i] * last / 128]].draw(graphics, this.particleXY[i << 1], this.particleXY[(i << 1) + 1]);
        }

    }

	public void paint(Graphics g) {
		g.setFont(smallFont);
		g.setColor(0);
		g.fillRect(0, 0, viewWidth, viewHeight);
		switch (state) {
		case -3: {
			// scrolling credits above a bottom bar
			int lineY = viewHeight - smallFont.getHeight() - 2;
			g.setColor(0);
			g.fillRect(0, 0, viewWidth, viewHeight);
			if (active)
				return;
			g.setClip(0, 0, viewWidth, lineY);
			g.setFont(smallFont);
			if (!autoRepeat) {
				String[] creditLines = null;
				int centerX = viewWidth >> 1;
				int textY = blinkCount;
				for (int i = 0; textY < viewHeight && i < creditLines.length; i++) {
					if (textY > 0) {
						g.setColor(0xFF7F7F7F);
						g.drawString(creditLines[i], centerX + 1, textY + 1 - 1, Graphics.TOP | Graphics.HCENTER);
						g.setColor(0xFFFFFFFF);
						g.drawString(creditLines[i], centerX, textY - 1, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
			g.setClip(0, 0, viewWidth, viewHeight);
			g.setColor(0xFFFFFFFF);
			g.drawLine(0, lineY, viewWidth, lineY);
			g.setColor(0xFF551155);
			g.fillRect(0, lineY + 1, viewWidth, viewHeight - lineY);
			break;
		}

		case -1:
			if (isVisible) {
				Sprite splash = null;
				g.setColor(0xFFFFFFFF);
				g.fillRect(0, 0, viewWidth, viewHeight);
				splash.draw(g, viewWidth - splash.width >> 1,
						viewHeight - splash.height >> 1);
			}
		case -2:
		case 0:
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, viewWidth, viewHeight);
			if (Sprite.enabled) {
				GameCanvas.drawLoading(g);
				return;
			}
			break;

		case 2:
			if (!loadingDone) {
				GameCanvas.drawLoading(g);
				return;
			}
			if (currentMode == 18) {
				// high score table
				IntroScreen.drawBackdrop(g);
				int y = listTop;
				int step = (viewHeight - 2 * margin) / 10;
				// The shift binds after the subtraction, so this is (viewWidth - 110) / 2 - 4.
				// On a 240 px screen that is 61.
				int x = (viewWidth - 70 - 40 >> 1)
						- 4;
				long[] values = resultFlag ? longValues : timestamps;
				boolean flip = false;
				for (int idx = 0; idx < 10; idx++) {
					String rank = "" + (idx + 1);
					if (rank.length() < 2)
						rank = "0" + rank;
					g.setColor(0);
					g.drawRect(x - 2, y - 2, 120 + 1, 9 + 1);
					g.setColor(flip ? 0xFF121C46 : 0x00733F84);
					flip = !flip;
					g.fillRect(x - 1, y - 1, 120, 9);

					Sprite.drawNumber(g, ":" + rank + ":", x, y, 0);
					Sprite.drawNumber(g, values[idx] + "", x + 75, y, 8);

					y += step;
				}
			} else {
				if (currentMode == 0) {
					// intro animation: the title pieces slide into place stage by stage
					Sprite background = Sprite.frameSprites[22][0];
					long now = System.currentTimeMillis();
					if (lastFrameTime == 0L)
						lastFrameTime = now + 40L;
					if (now - lastFrameTime > 80L)
						lastFrameTime = now;
					if (introStage != 3 || introOffsets[3] < introSpeed * 3)
						introOffsets[introStage] += introSpeed;
					g.setClip(0, 0, viewWidth, viewHeight);
					background.draw(g, 0, 0);
					int baseY = (viewHeight >> 1) + 25;
					Sprite banner = Sprite.frameSprites[169][0];
					if (introStage > 0) {
						introSpeed = 30;
						if (introStage == 1 && introOffsets[1] > viewWidth) {
							introOffsets[1] = viewWidth;
							introStage++;
							introSpeed = 20;
						}
						g.setClip(viewWidth - introOffsets[1], 0, viewWidth, viewHeight);
						banner.draw(g, 0, baseY);
						g.setClip(0, 0, viewWidth, viewHeight);
					}
					int midY = baseY + (banner.height >> 1);
					Sprite rightPiece = Sprite.frameSprites[171][0];
					int maxX = viewWidth - rightPiece.width - 10;
					int rightX = introOffsets[0];
					if (rightX > maxX)
						rightX = maxX;
					rightPiece.draw(g, rightX, midY - rightPiece.height);
					Sprite leftPiece = Sprite.frameSprites[170][0];
					int leftX = introOffsets[0];
					if (introStage == 0 && leftX > 75) {
						leftX = 75;
						introOffsets[0] = 75;
						introStage++;
					}
					leftPiece.draw(g, -leftX, midY - leftPiece.height + 20);
					int topY = midY - 35;
					Sprite title = Sprite.frameSprites[172][0];
					if (introStage >= 2) {
						int titleX = viewWidth - title.width >> 1;
						int slideX = introOffsets[2];
						if (introOffsets[2] >= titleX)
							slideX = titleX;
						title.draw(g, slideX, topY);
						Sprite subtitle = Sprite.frameSprites[173][0];
						int half = viewWidth >> 1;
						int subX = introOffsets[2];
						// Stage 2 ends once the subtitle's left edge, viewWidth minus the
						// offset, moves left of the screen's middle.
						if (introStage == 2 && viewWidth - subX < half) {
							subX = viewWidth - half;
							introOffsets[2] = subX;
							introStage++;
						}
						subtitle.draw(g, viewWidth - subX, topY + 60);
					}
					if (introStage >= 3) {
						if (introOffsets[3] < introSpeed * 3) {
							Sprite flash = Sprite.frameSprites[175][0];
							flash.draw(g, viewWidth - flash.width + 20, topY - (flash.height >> 2));
						} else {
							Sprite badge = Sprite.frameSprites[174][0];
							badge.draw(g, viewWidth - badge.width, topY + 10);
						}
					}
				}
				// Rectangular area
				g.setClip(16, 16, viewWidth - 32, viewHeight - 32);
				this.drawArrows(g);
				g.setClip(0, 0, viewWidth, viewHeight);//Restore full screen
			}
			this.paintScreen(g);
			return;

		case 3: {
			//手机游戏介绍
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			g.setColor(0xFFFFFF);
			String str[] = TextResource
					.wrapText(ShopItem.subtitleText, GameCanvas.screenWidth, plainFont, '\n');
			for (int i = 0; i < str.length; i++) {
				g.drawString(str[i], GameCanvas.screenWidth >> 1,
						(GameCanvas.screenHeight >> 1) - 20 + i
								* Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(), Graphics.TOP | Graphics.HCENTER);
			}
			g.drawString("访问", 3, GameCanvas.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
			if (fadeStep == 7) {
				g.drawString("返回", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3,
						Graphics.BOTTOM | Graphics.RIGHT);
				break;
			}
			g.drawString("退出", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3,
					Graphics.BOTTOM | Graphics.RIGHT);
			return;
		}

		default:
			break;
		}
	}

	public void run() {
		if (state == -3) {
			GameCanvas.pauseAllowed = true;
			return;
		}
		if (state != 0 && state != -1 && state != -2) {
			// Progress is saved only when the next level index reaches or passes the stored
			// maximum, and never in level mode 1. For example, with selectedLevel 4 and
			// reachedLevel 5, the maximum stays 5 and is saved again.
			if (selectedLevel + 1 >= reachedLevel && levelMode != 1) {
				reachedLevel = (byte) (selectedLevel + 1);
				saveRecords();
			}
			// The header is read before the sprites are released. The stream is handed on
			// positioned just past it, so InGame reads from the level body.
			DataInputStream stream = openLevelStream();
			background = null;
			rowFrames = null;
			iconSprites = null;
			selectSprite = null;
			lineImages = null;
			System.gc();
			Runtime.getRuntime().gc();
			try {
				Sprite.loadLevelState();
			} catch (Exception ex) {
			}
			if (selectedLevel == InGame.firstLevelId)
				Sprite.loadFrames(22);
			InGame level = new InGame(stream, levelMode, InGame.gameSubMode, false, (byte) 0);
			level.active = active;
			displayHost.scene = level;
			GameCanvas.loadingProgress = GameCanvas.loadingTarget - 10;
			return;
		}
		if (Sprite.frameSprites == null) {
			try {
				DataInputStream stream = new DataInputStream("".getClass()
						.getResourceAsStream("/s24lut_s60.dat"));
				MovingObject.sinTable = readIntArray(stream);
				MovingObject.rowOffsets = ActionNode.readBytes(stream);
				byte frames[][][] = new byte[34][12][];
				for (int i = 0; i < 34; i++) {
					int mask = stream.readShort();
					byte data[] = ActionNode.readBytes(stream);
					if ((mask & 0x1000) != 0) {
						frames[i][8] = data;
						frames[i][6] = data;
						frames[i][9] = data;
						frames[i][7] = data;
					}
					frames[i][1] = data;
					frames[i][0] = data;
					frames[i][3] = data;
					frames[i][2] = data;

					// frames flagged in the mask carry their own data
					for (int j = 0; j < 12; j++) {
						int n = 1 << j;
						if ((mask & n) != 0)
							frames[i][j] = ActionNode.readBytes(stream);
					}

				}

				MovingObject.frameTable = frames;
				stream.close();
				Sprite.loadSpriteTable(viewWidth);
			} catch (Exception ex) {
			}
			if (separateBg) {
				separateBg = false;
				hintSprite = new Sprite("a2.png");
			}
			Sprite.loadCommonSprites();
		}

		System.out.println(this.isSplash + "<----------isSplash");
		if (!this.isSplash) {
			System.out.println("加载菜单...........");
			Sprite.resetLevelCache();
			if (displayHost.bgMusic == null)
				displayHost.bgMusic = new BassPlayer("bg/t_0", "midi", (byte) -1, true,
						(byte) 0);
			else
				displayHost.bgMusic.load("bg/t_0", "midi", (byte) -1, true,
						(byte) 0);
			displayHost.scene = new GameScreen((byte) 2);
			return;
		}
		Sprite.loadFrames(172);
		isVisible = true;
	}

	private static DataInputStream openLevelStream() {
		DataInputStream levelStream = null;
		try {
			System.out.println("level ***************>>> " + "/levels/level"
					+ (selectedLevel + 1)
					+ ".env");
			levelStream = new DataInputStream(
					"".getClass().getResourceAsStream(
							"/levels/level"
									+ (selectedLevel + 1)
									+ ".env"));
			isMainMenu = levelStream.readByte() == 1;
			if (isMainMenu) {
				mapName = levelStream.readUTF();
				levelIntro = levelStream.readUTF();
			} else {
				mapName = levelStream.readUTF();
				levelIntro = levelStream.readUTF();
			}
			levelTitle = levelStream.readUTF();
			levelMode = levelStream.readByte();
			InGame.gameSubMode = levelStream.readByte();
		} catch (Exception e) {
			e.printStackTrace();
			Main.stop();
		}
		return levelStream;
	}

	private static int[] readIntArray(DataInputStream stream)
			throws IOException {
		int count = 0;
		int values[] = null;
		if ((count = stream.readByte()) > 0) {
			values = new int[count];
			for (int j = 0; j < count; j++)
				values[j] = stream.readInt();

		}
		return values;
	}

	public static ByteArrayInputStream openResource(String name) {
		return (ByteArrayInputStream) "".getClass().getResourceAsStream(
				"/" + name);
	}

	public static void closeResourceStream() {
		if (input != null)
			try {
				input.close();
				input = null;
			} catch (Exception exception) {
				return;
			}
	}

	private static String getTimestamp() {
		Calendar calendar = Calendar.getInstance();
		byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
		byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
		String time = calendar.getTime().toString();
		return String.valueOf(month) + "月" + day + "日"
				+ time.substring(11, 19);
	}

	private static int findLevelIndex(int level) {
		int i;
		for (i = 0; i < MovingObject.itemTable.length; i++)
			if (MovingObject.itemTable[i][0] == level)
				break;

		return i;
	}

	public static String getLevelName(int level) {
		int index = findLevelIndex(level + 1);
		return MovingObject.itemNames[index];
	}

	public static byte getLevelStartRow(int level) {
		int index = findLevelIndex(level + 1);
		return (byte) (MovingObject.itemTable[index][1] - 1);
	}

	public static byte getLevelEndRow(int level) {
		int index = findLevelIndex(level + 1);
		return (byte) (MovingObject.itemTable[index][2] - 1);
	}

	public static byte getLevelFlag(int level) {
		int index = findLevelIndex(level + 1);
		return MovingObject.itemLevels[index];
	}

	public static byte getLevelFacingById(int level) {
		int index = findLevelIndex(level + 1);
		return MovingObject.itemTable[index][3];
	}

	public static byte getDramaById(int level) {
		int index = findLevelIndex(level + 1);
		return MovingObject.itemTable[index][4];
	}

	public static byte getLevelByte5(int level) {
		int index = findLevelIndex(level + 1);
		return MovingObject.itemTable[index][5];
	}

	public static byte getLevelByte6(int level) {
		int index = findLevelIndex(level + 1);
		return MovingObject.itemTable[index][6];
	}

	public static String getHint() {
		if (selectedLevel == 46 || selectedLevel == 43)
			return null;
		byte dramaId = getDramaById(selectedLevel);
		if (dramaId >= 0 && InGame.lastDramaId < dramaId)
			return null;
		int nextLevel = InGame.lastDramaId + 1;
		if (nextLevel < 0)
			return null;
		else
			return MovingObject.itemDescriptions[nextLevel];
	}

	public static int setLevelNumber(int level) {
		return minLevel = level + 1;
	}

    // Draws text in color over a one-pixel outline drawn in the outline colour.
    static void drawOutlinedText(Graphics graphics, int outline, int color, String text, int x, int y, int anchor) {
        graphics.setColor(outline);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    // Draws text in color over a black shadow one pixel down and right.
    static void drawColoredString(Graphics graphics, int color, String text, int x, int y, int anchor) {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    // Draws the icon at x, y and the text gap px to its right, centred on the icon's height.
    private void drawIconWithText(Graphics graphics, Sprite icon, String text, int gap, int x, int y) {
        icon.draw(graphics, x, y);
        graphics.drawString(text, x + icon.width + gap, y + (icon.height - graphics.getFont().getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the empty bar (sheet barId) and over it the fill (sheet fillId) clipped to value / max
     * of the bar width. With showValue, "value/max" is written centred on the bar in the digit
     * sheet 62, gap px apart beyond the digit width. max must not be 0.
     */
    private void drawStatBar(Graphics graphics, int x, int y, int barId, int fillId, boolean showValue, int value, int max,
            int gap) {
        Sprite bar = Sprite.frameSprites[barId][0];
        bar.draw(graphics, x, y);
        graphics.setClip(x, y, bar.width * value / max, bar.height);
        Sprite.frameSprites[fillId][0].draw(graphics, x, y);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (showValue) {
            String text = value + "/" + max;
            int spacing = Sprite.frameSprites[62][0].width + gap;
            Sprite.drawText(graphics, Sprite.frameSprites[62], text, x + (bar.width - text.length() * spacing >> 1),
                    y + (bar.height - Sprite.frameSprites[62][0].height >> 1), spacing);
        }
    }

    /**
     * The three save slots of modes 10 and 33, from the headers loadAll reads: a used slot shows
     * its level name and player level, then its save time; an unused one shows an empty box. The
     * slot under cursor is drawn in the highlight colour.
     */
    private void drawSaveSlots(Graphics graphics) {
        int lineHeight = dialogFont.getHeight();
        int boxW = 180;
        int boxH = (lineHeight << 1) + 12;
        int x = GameCanvas.screenWidth - boxW >> 1;
        int y = 80;
        graphics.setFont(dialogFont);
        for (int slot = 0; slot < slotUsed.length; slot++) {
            graphics.setColor(7471634);
            graphics.fillRect(x, y, boxW, boxH);
            drawInsetFrame(graphics, Sprite.frameSprites[51], x, y, boxW, boxH);
            int color = slot == cursor ? 10079232 : 16777215;
            if (slotUsed[slot]) {
                drawOutlinedText(graphics, getLevelName(slotLevels[slot]) + " \u7b49\u7ea7" + slotPlayerLevels[slot], x + (boxW >> 1), y + 6, Graphics.TOP | Graphics.HCENTER, 0, color);
                drawOutlinedText(graphics, slotTimes[slot], x + (boxW >> 1), y + 6 + lineHeight, Graphics.TOP | Graphics.HCENTER, 0, color);
            } else {
                drawOutlinedText(graphics, "\u7a7a", x + (boxW >> 1), y + 6 + (lineHeight >> 1), Graphics.TOP | Graphics.HCENTER, 0, color);
            }
            y += boxH + 6;
        }
    }

    /**
     * The level map of mode 22: the four map images switchMode loads, as a 2 x 2 picture, and the
     * caption handleInput sets to the name of the level under the cursor at the bottom.
     */
    private void drawResult(Graphics graphics) {
        int w = this.mapImages[0].width;
        int h = this.mapImages[0].height;
        int x = GameCanvas.screenWidth - (w << 1) >> 1;
        int y = GameCanvas.screenHeight - (h << 1) >> 1;
        for (int i = 0; i < this.mapImages.length; i++) {
            this.mapImages[i].draw(graphics, x + (i & 1) * w, y + (i >> 1) * h);
        }
        graphics.setFont(dialogFont);
        drawOutlinedText(graphics, caption, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 25, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
    }

    /**
     * The system page rows (pauseMenuItems) in a framed box. The row under cursor is highlighted
     * while the focus is on the page rather than on the tab strip.
     */
    private void drawLevelList(Graphics graphics) {
        int lineHeight = dialogFont.getHeight() + 3;
        int boxW = 120;
        int boxH = pauseMenuItems.length * lineHeight + 16;
        int x = GameCanvas.screenWidth - boxW >> 1;
        int y = 70;
        graphics.setColor(7471634);
        graphics.fillRect(x, y, boxW, boxH);
        drawInsetFrame(graphics, Sprite.frameSprites[51], x, y, boxW, boxH);
        graphics.setFont(dialogFont);
        for (int row = 0; row < pauseMenuItems.length; row++) {
            drawOutlinedText(graphics, pauseMenuItems[row], GameCanvas.screenWidth >> 1, y + 8 + row * lineHeight, Graphics.TOP | Graphics.HCENTER, 0,
                    row == cursor && !paused ? 10079232 : 16777215);
        }
    }

    /**
     * The paid-item page of mode 9: the names from menuItems (label, id, "label|description" per
     * entry) with the one under cursor highlighted, its description in a panel below, and
     * dialogText while a refusal message is up.
     */
    private void drawShop(Graphics graphics) {
        int lineHeight = dialogFont.getHeight() + 3;
        graphics.setFont(dialogFont);
        for (int row = 0; row < entryCount; row++) {
            drawOutlinedText(graphics, menuItems[row * 3], GameCanvas.screenWidth >> 1, 70 + row * lineHeight, Graphics.TOP | Graphics.HCENTER, 0,
                    row == cursor ? 10079232 : 16777215);
        }
        String[] lines = TextResource.wrapText(menuItems[cursor * 3 + 2], 150, dialogFont, '|');
        drawTextPanel(graphics, lines, Sprite.frameSprites[51], 40, 80 + entryCount * lineHeight, 160, 80, Sprite.frameSprites[51][0].height);
        if (promptActive) {
            if (actionDone) {
                dialogDone = drawTextBoxPlain(graphics, screenWidth2 >> 1, 100, 12, dialogText, dialogFont, 17);
                if (dialogDone) {
                    animTimer = 0;
                    animStep = 1;
                    bounceW = 0;
                    bounceH = 0;
                    promptActive = false;
                    confirmAccepted = false;
                    actionDone = false;
                }
            } else {
                dialogDone = drawTextBox(graphics, screenWidth2 >> 1, 100, 12, dialogText, true, true, dialogFont, 17);
            }
        }
    }

    /**
     * The treasure page (mode 5): the treasure worn in slot 6, its level, the souls on hand and its
     * charge against the next level, which left and right move souls into and out of.
     */
    private void drawDetails(Graphics graphics) {
        UnitStats treasure = Agent.equippedItems[6];
        int x = 40;
        int y = 80;
        drawItemSlot(graphics, Sprite.frameSprites[42][0], treasure, x, y, !paused);
        int lineHeight = dialogFont.getHeight();
        int textX = x + 40;
        graphics.setColor(-1);
        graphics.setFont(dialogFont);
        graphics.drawString("\u5f53\u524d\u7ea7\u6570:" + treasure.level, textX, y, 0);
        graphics.drawString("\u6700\u5927\u7ea7\u6570:" + treasure.maxLevel, textX, y + lineHeight, 0);
        graphics.drawString("\u5f53\u524d\u9b42:" + MovingObject.spiritPower, textX, y + 2 * lineHeight, 0);
        graphics.drawString(treasure.stepProgress + "/" + treasure.currentStep, textX, y + 3 * lineHeight, 0);
    }

    /**
     * The level info page (mode 24): levelTitle over the level's intro text, levelIntro, whose
     * lines are broken at 'n' as in the level file.
     */
    private void drawInfoPage(Graphics graphics) {
        IntroScreen.drawBackdrop(graphics);
        graphics.setFont(dialogFont);
        drawOutlinedText(graphics, levelTitle, GameCanvas.screenWidth >> 1, 40, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
        String[] lines = TextResource.wrapText(levelIntro, GameCanvas.screenWidth - 40, dialogFont, 'n');
        for (int line = 0; line < lines.length; line++) {
            drawOutlinedText(graphics, lines[line], GameCanvas.screenWidth >> 1, 70 + line * (dialogFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER, 0, 16777215);
        }
    }

    // Test page (mode 23): loads the preview agent of command n, as the save key does for 8 and 10.
    private void handleCommand(int n) {
        switch (n) {
            case 8:
                previewAgent = new Agent(Sprite.slotIdsC);
                previewAgent.setSpriteTable(0);
                break;
            case 10:
                previewAgent = new Agent(Sprite.slotIdsU);
                previewAgent.setSpriteTable(23);
                break;
            default:
                break;
        }
    }
}
