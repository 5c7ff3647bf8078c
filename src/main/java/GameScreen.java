import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public class GameScreen implements Runnable {
	
	public static int currentStage = 1;
	
	private String[] menuItems;
	
	public static byte flagByte = 0;
	private static int frameCounter = 0;
	private int rowsPerPage = 6;
	
	private static int tickCount;
	private int confirmState = 0;
	
	public static boolean paused;
	private static int alpha = 75;
	private static boolean confirmPending;
	private static boolean firstRowPending;
	private static int cellPadding;
	private static boolean firstRun = true;
	public static boolean soundOn = false;
	private static String[] playerNames = {"s24_player0", "s24_player1", "s24_player2"};
	private static boolean[] slotFlags = new boolean[3];
	private static byte[] itemLevels = new byte[3];
	private static byte[] recordFlags = new byte[3];
	private static String[] itemNames = new String[3];
	/**
	 * Font.getFont takes (face, style, size). 0 is the system face, 64 the proportional face,
	 * style 1 bold, 0 plain, size 16 large, 8 small.
	 */
	public static final Font bigFont = Font.getFont(0, 1, 16);
	public static final Font smallFont = Font.getFont(0, 1, 8);
	public static final Font plainFont = Font.getFont(64, 0, 8);
	private static byte[] arrowOffsets;
	public static byte cellSize;
	public static byte cellWidth;
	private String[] infoLines = new String[5];
	private GameImage[] sprites;
	private static boolean loadFailed;
	public static byte menuState;
	public boolean active;
	private static long[] timestamps;
	private static long[] longValues;
	private static boolean deleting;
	public static MainCanvas displayHost;
	private static byte colorIndex;
	public static String levelTitle;
	public static String levelAuthor;
	public static boolean extendedLevel;
	public static byte bottomY;
	public static byte difficulty2;
	private static String currentLabel;
	private static boolean needsBackground;
	public static GameImage backgroundImage;
	private static byte currentRow;
	private static boolean clearBackground;
	private static boolean dialogOpen;
	private static byte[] savedPos;
	private static int[] levelTable;
	private static int curX;
	private static int curY;
	private static long animStart;
	private static byte difficulty;
	private boolean busy;
	public int screenWidth;
	public int baseY;
	public byte state = -1;
	private GameImage[] enemies;
	private int animFrame = 0;
	private GameImage background;
	private short[] particleX;
	private byte[] frameA;
	private byte[] frameB;
	private byte[] frameC;
	public int centerY;
	public boolean attacking;
	private boolean jumping;
	private int density = 5;
	private int dirFactor = 1;
	public byte margin = 20;
	public boolean cyclic;
	private byte[] rowTypes;
	private String[] itemLabels;
	private String[][] dialogLines;
	private GameImage[] itemImages;
	private GameImage[] items;
	private int[] cellColors;
	public static byte currentMode;
	private byte itemIndex;
	private int contentTop;
	private int listBottom;
	private int count;
	private int columnCount;
	private int firstVisibleRow;
	private int cursorRowY;
	private int newScroll;
	private int fadeLevel = 50;
	private int fadeTarget;
	private boolean dialogOpen2;
	private int columnsPerPage;
	private int pageCount;
	private int pageIndex;
	private String pageTitle;
	private boolean messageShown;
	private int contentX;
	private int contentY;
	private boolean resultFlag;
	private boolean rowIsLast;
	private long startTime;
	private int blinkCount;
	private long blinkTime;
	private boolean autoRepeat = true;
	private int battleRound;
	private byte fadeStep2 = 1;
	private boolean fadeUp = true;
	private long fadeTime;
	private GameImage background2;
	public static boolean ready;
	/**
	 * Copied once, when the screen object is created. A later change to MainCanvas sizes is not
	 * picked up here.
	 */
	public int screenWidth2 = MainCanvas.screenWidth;
	public int screenHeight = MainCanvas.screenHeight;
	private int bonusPoints = 0;
	/**
	 * Colours are packed as 0xRRGGBB. 13107 is 0x003333, 10053120 is 0x996600, 3381555 is 0x339933
	 * and 16724787 is 0xFF3333.
	 */
	private int colorLight = 13107;
	private int colorDark = 10053120;
	private int colorMid = 3381555;
	private int colorAccent = 16724787;
	private int colorNone = -1;
	private int colorAlt = 0;
	private boolean inShop = false;
	private boolean inInventory = false;
	public static boolean debugMode;
	public static Vector bagItems;
	public static Vector bagItems2;
	private byte subCursor = 0;
	public static String caption;
	private static boolean exitRequested;
	private static boolean pauseRequested;
	private static int minLevel;
	private static int midLevel;
	private static int lastLevel;
	public static boolean isLoading;
	private static boolean drawAnim;
	private static boolean drawLock;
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
	private byte fadeDir = 0;
	private byte fadeSpeed = 2;
	static byte fadeStep;
	private boolean repaint = false;
	private static byte nextPlayer;
	private static byte prevPlayer;
	private int holdFrames = 5;
	private boolean blinkUp = false;
	/**
	 * Field initializers run in declaration order. holdFrames is already set at this point, so
	 * this starts at 5.
	 */
	private int initialCount = holdFrames;
	private int blinkOffset = 0;
	public boolean open;
	private int slideAmount;
	public int boxWidth = 0;
	private int boxHalfWidth;
	private int boxOffset;
	private boolean closing;
	private int holdCounter;
	private GameImage activeSprite = null;
	static Font dialogFont;
	private int focusIndex = 0;
	private byte lastDir = 0;
	private byte animSpeed = 5;
	byte animStep = 1;
	int animTicks = 0;
	private boolean autoPlay = false;
	private int gridWidth = 1;
	/**
	 * 13395456 is 0xCC6600.
	 */
	private int bgColor = 13395456;
	int bounceW = 0;
	int bounceH;
	private boolean confirmOpen = false;
	private int choiceIndex = 0;
	private int quantity = 1;
	private int combo = 0;
	private int multiplier = 1;
	private int kills = 0;
	private int deaths = 0;
	boolean dialogResult = true;
	boolean actionDone = false;
	boolean enableVibe = false;
	private int retries = 3;
	public static boolean canSpend;
	private static String[] menuItemNames;
	private String dialogText = "";
	private GameImage[] equipSlots;
	private GameImage[] bagSlots;
	private GameImage[] shopBadges;
	private GameImage[] shopItems;
	private boolean actionLocked = false;
	private int bounce = 0;
	private int bounceDir;
	private boolean firstLoad = false;
	private Hero dialog;
	private byte defaultAlign = 1;
	private int statusPage = 0;
	private byte statusKind = 0;
	private int cursorPos = -1;
	private int cursorSize = 8;
	private boolean cursorVisible = false;
	private int detailMode = 0;
	private int carriedGold = 0;
	private int animTick = 0;
	static byte calcMode;
	private static byte calcStart;
	private static byte calcEnd;
	private byte chosenCount = 0;
	private byte pendingCommand = 0;
	private byte commandDone = 0;
	private Skill currentItem;
	private static int introPhase;
	private static int[] introOffsets;
	private static int introStep;
	public static DataInputStream input;

	static {
		Font.getFont(0, 1, 0);
		arrowOffsets = new byte[]{2, 2, 1, 0, 1, 2};
		cellSize = 18;
		cellWidth = 15;
		byte[] slotOrder = {1, 0, 2};
		(new String[1])[0] = "";
		loadFailed = false;
		timestamps = new long[10];
		longValues = new long[10];
		bottomY = 46;
		difficulty2 = 42;
		currentLabel = "?";
		needsBackground = true;
		savedPos = new byte[74];
		levelTable = new int[37];
		difficulty = 1;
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
		isLoading = false;
		drawAnim = false;
		drawLock = false;
		confirmPressed = false;
		confirmAccepted = false;
		flagA = false;
		flagB = false;
		modeLocked = false;
		int[] keyMasks = {MainCanvas.keyNum0, MainCanvas.keyNum1, 2, 512, 8, 32, 16, MainCanvas.keyNum7, 4,
				MainCanvas.keyNum9};
		String[] cheatCodes = {"7266739", "847466", "43276924", "24267"};
		new StringBuffer();
		optionIndex = 1;
		fadeStep = 0;
		nextPlayer = 1;
		prevPlayer = 5;
		dialogFont = Font.getFont(64, 0, 8);
		canSpend = false;
		menuItemNames = new String[]{"\u72b6\u6001", "\u88c5\u5907", "\u7269\u54c1", "\u6cd5\u5b9d", "\u6280\u80fd",
				"\u7cfb\u7edf"};
		String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u67e5\u770b\u5730\u56fe", "\u53ca\u65f6\u5b58\u6863",
				"\u6e38\u620f\u5e2e\u52a9", "\u58f0\u97f3\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
		String[] masteryTitles = {"\u521d\u5b66\u4e4d\u7ec3", "\u7565\u6709\u5c0f\u6210", "\u5f97\u5fc3\u5e94\u624b",
				"\u7089\u706b\u7eaf\u9752"};
		calcMode = 0;
		calcStart = 3;
		calcEnd = 5;
		introOffsets = new int[5];
		introStep = 20;
		input = null;
	}
	
	/**
	 * Opening with create=false throws when the store does not exist. An empty store is sent to
	 * the same catch so the store is still closed.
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
	 * Writes the whole save as a single record. The field order here is the file format, and
	 * readState must read the same fields in the same order. Adding, removing or reordering a
	 * field here without the same change there corrupts every later field on load.
	 */
	private static void saveToStore(String name) {
		RecordStore store = null;
		
		try {
			store = RecordStore.openRecordStore(name,true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(buffer);
			
			writer.writeBoolean(GameState.firstEventDone);
			writer.writeBoolean(GameState.secondEventDone);
			writer.writeBoolean(GameState.thirdEventDone);
			writer.writeBoolean(GameState.fourthEventDone);

			writer.writeBoolean(GameState.fifthEventDone);
			writer.writeBoolean(GameState.sixthEventDone);
			
			writer.writeBoolean(GameState.seventhEventDone);
			writer.writeBoolean(GameState.eighthEventDone);
			writer.writeBoolean(GameState.ninthEventDone);
            writer.writeBoolean(GameState.tenthEventDone);
			
			writer.writeByte(GameState.chapter);
			writer.writeLong(Progress.playTime);
			writer.writeShort(GameState.player.status.getLife());
			writer.writeShort(GameState.player.status.getMp());
			writer.writeInt(Progress.points);
            writer.writeInt(Progress.storedPoints);
			writer.writeByte(Progress.ruleLevel);

			// List counts are stored as one signed byte, so each list must stay at 127 entries or
			// fewer. A size of 128 reads back as -128, and the read loop then runs zero times.
			writer.writeByte(Hero.consumables.size());
			for (int i = 0; i <Hero.consumables.size(); i++) {
				Consumable temp = (Consumable)Hero.consumables.elementAt(i);
				byte id = temp.id;
				byte level = temp.level;
				writer.writeByte(id);
				writer.writeByte(level);
			}
			writer.writeByte(Hero.equipmentBag.size());
			for (int i = 0; i <Hero.equipmentBag.size(); i++) {
				Equipment temp = (Equipment)Hero.equipmentBag.elementAt(i);
				writer.writeByte(temp.id);
				writer.writeByte(temp.level);
				writer.writeShort(temp.durability);
				System.out.println("写入装备bao》》id:"+temp.id+"///级别："+temp.level);

			}
			// Only occupied slots are written, so the count comes first. The slot index itself is
			// not stored. On load each piece goes back to the slot its Equipment object reports.
			int count = 0;
	        for (int i = 0; i < Hero.equipped.length; i++) {
	            if (Hero.equipped[i] != null) {
	            	count++;
	            }
	        }
	        writer.writeByte((byte)count);
	        for (int i = 0; i < Hero.equipped.length; i++) {
	            if (Hero.equipped[i] != null) {
	                Equipment temp = Hero.equipped[i];
	                writer.writeByte(temp.id);
	                writer.writeByte(temp.level);
	                writer.writeShort(temp.durability);
	                System.out.println("写入已装备的装备----->>id:"+temp.id+"///级别："+temp.level);
	            }
	        }
			writer.writeByte(GameState.mapIndex);
			writer.writeByte(GameState.entryIndex);
			// The level byte follows only when the flag is true, so the reader must test the same
			// flag before reading it.
			writer.writeBoolean(Hero.primarySkill.ready);
			if (Hero.primarySkill.ready) {
				writer.writeByte(Hero.primarySkill.level);
			}
			writer.writeBoolean(Hero.secondarySkill.ready);
			if (Hero.secondarySkill.ready) {
				writer.writeByte(Hero.secondarySkill.level);
			}
			     writer.writeByte(optionIndex);

			byte[] data = buffer.toByteArray();
			// A new store has no records, so the first save adds one. Later saves overwrite record
			// 1, which is the record loadFromStore reads.
			if (store.getNumRecords() <= 0) {
				store.addRecord(data,0,data.length);
			} else {
				store.setRecord(1,data,0,data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
		}
	}
	
	/**
	 * Mirror of saveToStore: ten event flags, chapter, play time, life, mp, the two point totals,
	 * rule level, three counted lists, map and entry index, two optional skill levels, then the
	 * option index. A record shorter than this throws EOFException, and loadFromStore only prints
	 * it.
	 */
	private static void readState(byte[] data) throws IOException {
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);
		DataInputStream reader = new DataInputStream(buffer);
		
		GameState.firstEventDone = reader.readBoolean();
		GameState.secondEventDone = reader.readBoolean();
		GameState.thirdEventDone = reader.readBoolean();
		GameState.fourthEventDone = reader.readBoolean();
		
		GameState.fifthEventDone = reader.readBoolean();
		GameState.sixthEventDone = reader.readBoolean();
		
		GameState.seventhEventDone = reader.readBoolean();
		GameState.eighthEventDone = reader.readBoolean();
		GameState.ninthEventDone = reader.readBoolean();
        GameState.tenthEventDone = reader.readBoolean();
		
		GameState.chapter = reader.readByte();
		Progress.playTime = reader.readLong();
		Hero.life = reader.readShort();
		Hero.mp = reader.readShort();
		
		Progress.points = reader.readInt();
		Progress.storedPoints = reader.readInt();
		// bonusTriggered is set to the loaded stored-point total, so the two start equal after
		// every load.
		Progress.bonusTriggered=Progress.storedPoints;
        System.out.println(Progress.storedPoints+"<< rms_player_readData 存档读取");
		Progress.ruleLevel = reader.readByte();
		
        // The lists are cleared before reading, so a load replaces what is held instead of adding
        // to it.
        Hero.consumables.removeAllElements();
        byte potion = reader.readByte();
        for (int i = 0; i < potion; i++) {
           byte id = reader.readByte();
           byte level = reader.readByte();
           Potion temp = new Potion(id, level);
           Hero.consumables.addElement(temp);
        }
        Hero.equipmentBag.removeAllElements();
        byte equip = reader.readByte();
        for (int i = 0; i < equip; i++) {
           byte id = reader.readByte();
           byte level = reader.readByte();
           short durr = reader.readShort();
           Equipment temp = new Equipment(id, level, durr);
           Hero.equipmentBag.addElement(temp);
        }
        // A fresh array makes every slot the save did not list come back empty instead of keeping
        // gear from the previous session.
        Hero.equipped = new Equipment[Hero.equipSlotCount];
        byte equip2 = reader.readByte();
        for (int i = 0; i < equip2; i++) {
           byte id = reader.readByte();
           byte level = reader.readByte();
           short durr = reader.readShort();
           Equipment temp = new Equipment(id, level, durr);
           Hero.equipped[temp.slot] = temp;
        }

        GameState.mapIndex = reader.readByte();
        GameState.entryIndex = reader.readByte();
        Hero.primarySkill = new Skill(0);
        Hero.primarySkill.ready = reader.readBoolean();
        if (Hero.primarySkill.ready) {
           byte skillId = reader.readByte();
           Hero.primarySkill.setLevel(skillId);
        }

        Hero.secondarySkill = new Skill(1);
        Hero.secondarySkill.ready = reader.readBoolean();
        if (Hero.secondarySkill.ready) {
           byte skillId = reader.readByte();
           Hero.secondarySkill.setLevel(skillId);
        }

        optionIndex = reader.readByte();

   }

	// 载入游戏记录存档，读取失败时删除存档并重新保存
	public static final void loadAll() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("s24_all", false);

			if (store != null) {
				if (store.getNumRecords() != 2) {
					throw new Exception();
				} else {
					ready = false;
					readPlayerRecord(store.getRecord(1));
					readRankTimes(store.getRecord(2), false);
					store.closeRecordStore();
				}
			} else {
				throw new Exception();
			}
		} catch (Exception ex) {
			try {
				if (store != null) {
					store.closeRecordStore();

				}
			} catch (Exception ex2) {
			}
			// 存档文件有错误或不完整则进行删除
			deleting = true;
			try {
				RecordStore.deleteRecordStore("s24_all");
			} catch (Exception ex3) {
			}
			deleting = false;
			// 重新保存记录
			saveRecords();
		}

	}

	// 从记录里读取游戏数据
	private static void readPlayerRecord(byte[] rms) throws IOException {
		ByteArrayInputStream inputStream = new ByteArrayInputStream(rms); //新建buffer字节流
		DataInputStream dataInput = new DataInputStream(inputStream);

		GameState.firstGlobalOption = dataInput.readBoolean();
		GameState.secondGlobalOption = dataInput.readBoolean();
		
		System.out.println("RMS_PLAYER.length>>>"+slotFlags.length);
		// The layout is fixed at three slots, the length of slotFlags. Level, flag and name follow
		// only for slots marked in use. A slot marked unused keeps whatever values it already held
		// in memory.
		for (int slot = 0; slot < slotFlags.length; slot++) {
			slotFlags[slot] = dataInput.readBoolean();
			if (slotFlags[slot]) {
				itemLevels[slot] = dataInput.readByte();
				recordFlags[slot] = dataInput.readByte();
				itemNames[slot] = dataInput.readUTF();
			}
		}

		GameState.lastGlobalOption = dataInput.readBoolean();
	}

	// 生成游戏数据要存储到记录里保存的数据的Byte[]生成
	private static byte[] encodePlayerRecord() throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream writer = new DataOutputStream(buffer);
		
		writer.writeBoolean(GameState.firstGlobalOption);
		writer.writeBoolean(GameState.secondGlobalOption);
		
		for (int i = 0; i < slotFlags.length; ++i) {
			writer.writeBoolean(slotFlags[i]);
			if (slotFlags[i]) {
				writer.writeByte(itemLevels[i]);
				writer.writeByte(recordFlags[i]);
				// writeUTF prefixes the text with a two-byte length, so a name must encode to at
				// most 65535 bytes.
				writer.writeUTF(itemNames[i]);
			}
		}

		writer.writeBoolean(GameState.lastGlobalOption);
		return buffer.toByteArray();
	}



	/**
	 * Inserts the finished score into a ten-entry table kept in descending order, then resets
	 * totalScore to 0 so the same score is not entered twice. Example: with {90, 70, 50, ...} a
	 * score of 60 lands at index 2, 50 and later entries shift down one, and the tenth entry is
	 * dropped.
	 */
	public static void addRankEntry(boolean daily) {
		long currentTime = Progress.totalScore;
        Progress.totalScore = 0L;
        int i = 0;
        long[] times;
        if (daily) {
           times = timestamps;
        } else {
           times = longValues;
        }
        for (int j = 0; j < 10 && i == 0; ++j) {
           // A strict comparison puts a tie below the existing equal score. A score not above any
           // stored entry is not inserted. Setting i to 1 ends the loop after the first insertion.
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
        setFlags(true, false);
   }

	// 从排行榜记录里提取最高分
	private static void readRankTimes(byte[] record, boolean isDaily) throws IOException {
		// Record 2 must hold at least ten longs (80 bytes). A shorter record throws EOFException,
		// which sends loadAll into its delete-and-rewrite path.
		long[] dest = longValues;
		ByteArrayInputStream inputStream = new ByteArrayInputStream(record);
		DataInputStream dataInput = new DataInputStream(inputStream);
		for (int i = 0; i < 10; ++i) {
			dest[i] = dataInput.readLong();
		}

	}

}
