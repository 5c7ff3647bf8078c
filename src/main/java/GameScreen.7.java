import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen implements Runnable {
	private String[] menuStrings;
	private static int score;
	private static int coins;
	private static int info = 75;
	private static boolean optionFlag;
	private static boolean isLoading = true;
	private static byte[] optionBytes = new byte[3];
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private String infoString[] = new String[5];
	public boolean resumeFlag;

	private static long[] highScores;
	private static long[] altHighScores;
	private static boolean isDeleting;
	public static GameMidlet midlet;
	private static byte levelMode;
	public static String titleStrings;
	public static String creditStrings;
	public static boolean isMainMenu;
	public static byte currentLevel;
	private static String statusText;
	private static boolean separateBg;
	public static Sprite bgSprites;
	private static boolean dirtyFlag;
	private static int[] valueTable;
	private static long lastFrameTime;
	private static byte maxReachedLevel;
	private boolean isLoaded;
	public int screenWidth;
	public int screenHeight;
	public byte state = -1;
	private Sprite[] obstacleSprites;
	private Sprite titleSprite;
	public boolean isSplash;
	private boolean isVisible;
	public byte margin = 20;
	private Sprite[] itemSprites;
	private Sprite[] iconSprites;
	public static byte currentMenu;
	private int frameIndex;
	private int listTop;
	private boolean showAltScores;
	private int scrollY;
	private boolean hideCredits = true;
	private Sprite selectSprite;
	private static int levelNumber;
	static byte sourceScreen;
	private String message = "";
	private static int introStage;
	private static int[] introOffsets;
	private static int introSpeed;
	public static DataInputStream input;

	public void paint(Graphics g) {
		g.setFont(smallFont);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		switch (state) {
		case -3: {
			// scrolling credits above a bottom bar
			int lineY = screenHeight - smallFont.getHeight() - 2;
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (resumeFlag)
				return;
			g.setClip(0, 0, screenWidth, lineY);
			g.setFont(smallFont);
			if (!hideCredits) {
				String[] creditLines = null;
				int centerX = screenWidth >> 1;
				int textY = scrollY;
				for (int i = 0; textY < screenHeight && i < creditLines.length; i++) {
					if (textY > 0) {
						g.setColor(0xFF7F7F7F);
						g.drawString(creditLines[i], centerX + 1, textY + 1 - 1, 17);
						g.setColor(0xFFFFFFFF);
						g.drawString(creditLines[i], centerX, textY - 1, 17);
					}
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFFFF);
			g.drawLine(0, lineY, screenWidth, lineY);
			g.setColor(0xFF551155);
			g.fillRect(0, lineY + 1, screenWidth, screenHeight - lineY);
			break;
		}

		case -1:
			if (isVisible) {
				Sprite splash = null;
				g.setColor(0xFFFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				splash.draw(g, screenWidth - splash.width >> 1,
						screenHeight - splash.height >> 1);
			}
		case -2:
		case 0:
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (Sprite.loading) {
				GameMidlet.drawLoading(g);
				return;
			}
			break;

		case 2:
			if (!isLoaded) {
				GameMidlet.drawLoading(g);
				return;
			}
			if (currentMenu == 18) {
				// high score table
				Backdrop.drawBackdrop(g);
				int y = listTop;
				// Ten rows fill the height between the margins. For example, height 320 with
				// margin 20 gives a 28 px step.
				int step = (screenHeight - 2 * margin) / 10;
				// The shift binds after the subtraction, so this is (screenWidth - 110) / 2 - 4.
				// On a 240 px screen that is 61.
				int x = (screenWidth - 70 - 40 >> 1)
						- 4;
				long[] values = showAltScores ? altHighScores : highScores;
				boolean flip = false;
				for (int idx = 0; idx < 10; idx++) {
					String rank = "" + (idx + 1);
					// Ranks are padded to two digits, "01" through "10".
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
				if (currentMenu == 0) {
					// intro animation: the title pieces slide into place stage by stage
					Sprite background = Sprite.frameSprites[22][0];
					long now = System.currentTimeMillis();
					// The first paint sets the time 40 ms ahead. It is reset to now whenever it
					// falls more than 80 ms behind.
					if (lastFrameTime == 0L)
						lastFrameTime = now + 40L;
					if (now - lastFrameTime > 80L)
						lastFrameTime = now;
					// Offsets grow each paint until stage 3. From then on, with introSpeed 30,
					// offset 3 stops at 90, so the flash piece shows for the three paints before
					// that.
					if (introStage != 3 || introOffsets[3] < introSpeed * 3)
						introOffsets[introStage] += introSpeed;
					g.setClip(0, 0, screenWidth, screenHeight);
					background.draw(g, 0, 0);
					int baseY = (screenHeight >> 1) + 25;
					Sprite banner = Sprite.frameSprites[169][0];
					if (introStage > 0) {
						// Any stage past 0 uses speed 30 on the next paint. The 20 set at the
						// stage 1 to 2 change lasts only until then.
						introSpeed = 30;
						if (introStage == 1 && introOffsets[1] > screenWidth) {
							introOffsets[1] = screenWidth;
							introStage++;
							introSpeed = 20;
						}
						// The clip reveals the banner from the right edge leftward by offset 1.
						// Stage 1 ends once the reveal passes the screen width.
						g.setClip(screenWidth - introOffsets[1], 0, screenWidth, screenHeight);
						banner.draw(g, 0, baseY);
						g.setClip(0, 0, screenWidth, screenHeight);
					}
					int midY = baseY + (banner.height >> 1);
					Sprite rightPiece = Sprite.frameSprites[171][0];
					int maxX = screenWidth - rightPiece.width - 10;
					int rightX = introOffsets[0];
					if (rightX > maxX)
						rightX = maxX;
					rightPiece.draw(g, rightX, midY - rightPiece.height);
					Sprite leftPiece = Sprite.frameSprites[170][0];
					int leftX = introOffsets[0];
					// Stage 0 ends when the shared offset passes 75, and the offset is pinned
					// there.
					if (introStage == 0 && leftX > 75) {
						leftX = 75;
						introOffsets[0] = 75;
						introStage++;
					}
					leftPiece.draw(g, -leftX, midY - leftPiece.height + 20);
					int topY = midY - 35;
					Sprite title = Sprite.frameSprites[172][0];
					if (introStage >= 2) {
						int titleX = screenWidth - title.width >> 1;
						int slideX = introOffsets[2];
						if (introOffsets[2] >= titleX)
							slideX = titleX;
						title.draw(g, slideX, topY);
						Sprite subtitle = Sprite.frameSprites[173][0];
						int half = screenWidth >> 1;
						int subX = introOffsets[2];
						// Stage 2 ends once the subtitle's left edge, screenWidth minus the
						// offset, moves left of the screen's middle.
						if (introStage == 2 && screenWidth - subX < half) {
							subX = screenWidth - half;
							introOffsets[2] = subX;
							introStage++;
						}
						subtitle.draw(g, screenWidth - subX, topY + 60);
					}
					if (introStage >= 3) {
						if (introOffsets[3] < introSpeed * 3) {
							Sprite flash = Sprite.frameSprites[175][0];
							flash.draw(g, screenWidth - flash.width + 20, topY - (flash.height >> 2));
						} else {
							Sprite badge = Sprite.frameSprites[174][0];
							badge.draw(g, screenWidth - badge.width, topY + 10);
						}
					}
				}
				// Rectangular area
				g.setClip(16, 16, screenWidth - 32, screenHeight - 32);
				this.drawSprites(g);
				g.setClip(0, 0, screenWidth, screenHeight);//Restore full screen
			}
			this.paintScreen(g);
			return;

		case 3: {
			//手机游戏介绍
			g.setColor(0);
			g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);

			g.setColor(0xFFFFFF);
			String str[] = TextUtil
					.wrapText(TextData.aboutText, GameMidlet.screenWidth, plainFont, '\n');
			for (int i = 0; i < str.length; i++) {
				g.drawString(str[i], GameMidlet.screenWidth >> 1,
						(GameMidlet.screenHeight >> 1) - 20 + i
								* Font.getFont(64, 0, Font.SIZE_SMALL).getHeight(), 17);
			}
			g.drawString("访问", 3, GameMidlet.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
			if (sourceScreen == 7) {
				g.drawString("返回", GameMidlet.screenWidth - 3, GameMidlet.screenHeight - 3,
						8 | 32);
				break;
			}
			g.drawString("退出", GameMidlet.screenWidth - 3, GameMidlet.screenHeight - 3,
					8 | 32);
			return;
		}

		default:
			break;
		}
	}

	public void run() {
		if (state == -3) {
			GameMidlet.pausingEnabled = true;
			return;
		}
		if (state != 0 && state != -1 && state != -2) {
			// Progress is saved only when the next level index reaches or passes the stored
			// maximum, and never in level mode 1. For example, with currentLevel 4 and
			// maxReachedLevel 5, the maximum stays 5 and is saved again.
			if (currentLevel + 1 >= maxReachedLevel && levelMode != 1) {
				maxReachedLevel = (byte) (currentLevel + 1);
				saveProgress();
			}
			// The header is read before the sprites are released. The stream is handed on
			// positioned just past it, so LevelScreen reads from the level body.
			DataInputStream stream = openLevelStream();
			titleSprite = null;
			obstacleSprites = null;
			iconSprites = null;
			selectSprite = null;
			itemSprites = null;
			// The sprite references are cleared first so the collector can reclaim them before the
			// level's frames load.
			System.gc();
			Runtime.getRuntime().gc();
			try {
				Sprite.release();
			} catch (Exception ex) {
			}
			if (currentLevel == LevelScreen.specialLevel)
				Sprite.loadFrames(22);
			LevelScreen level = new LevelScreen(stream, levelMode, (byte) 0, false, (byte) 0);
			level.resumeFlag = resumeFlag;
			midlet.scene = level;
			GameMidlet.loadProgress = GameMidlet.loadProgressMax - 10;
			return;
		}
		if (Sprite.frameSprites == null) {
			try {
				DataInputStream stream = new DataInputStream("".getClass()
						.getResourceAsStream("/s24lut_s60.dat"));
				GameData.sinTable = readIntArray(stream);
				GameData.spawnTable = StreamUtil.readBytes(stream);
				byte tmp[][][] = new byte[34][12][];
				for (int i = 0; i < 34; i++) {
					int mask = stream.readShort();
					byte data[] = StreamUtil.readBytes(stream);
					// Bit 0x1000 makes slots 6 to 9 share the base data. Slots 0 to 3 always share
					// it. Both happen before the per-slot loop, so any slot flagged there replaces
					// the shared array.
					if ((mask & 0x1000) != 0) {
						byte[] tmparr = data;
						tmp[i][8] = tmparr;
						tmp[i][6] = tmparr;
						tmp[i][9] = tmparr;
						tmp[i][7] = tmparr;
					}
					tmp[i][1] = data;
					tmp[i][0] = data;
					tmp[i][3] = data;
					tmp[i][2] = data;

					// frames flagged in the mask carry their own data
					for (int j = 0; j < 12; j++) {
						int n = 1 << j;
						if ((mask & n) != 0)
							tmp[i][j] = StreamUtil.readBytes(stream);
					}

				}

				GameData.frameTable = tmp;
				stream.close();
				Sprite.loadSpriteTable(screenWidth);
			} catch (Exception ex) {
			}
			if (separateBg) {
				separateBg = false;
				bgSprites = new Sprite("a2.png");
			}
			Sprite.unloadCleanup();
		}

		System.out.println(this.isSplash + "<----------isSplash");
		if (!this.isSplash) {
			System.out.println("加载菜单...........");
			Sprite.resetLevelCache();
			if (midlet.bgMusic == null)
				midlet.bgMusic = new MusicPlayer("bg/t_0", "midi", (byte) -1, true,
						(byte) 0);
			else
				midlet.bgMusic.load("bg/t_0", "midi", (byte) -1, true,
						(byte) 0);
			midlet.scene = new GameScreen((byte) 2);
			return;
		}
		Sprite.loadFrames(172);
		isVisible = true;
	}

	private static DataInputStream openLevelStream() {
		DataInputStream levelStream = null;
		try {
			System.out.println("level ***************>>> " + "/levels/level"
					+ (currentLevel + 1)
					+ ".env");
			levelStream = new DataInputStream(
					"".getClass().getResourceAsStream(
							"/levels/level"
									+ (currentLevel + 1)
									+ ".env"));
			isMainMenu = levelStream.readByte() == 1;
			if (isMainMenu) {
				levelStream.readUTF();
				creditStrings = levelStream.readUTF();
			} else {
				levelStream.readUTF();
				creditStrings = levelStream.readUTF();
			}
			titleStrings = levelStream.readUTF();
			levelMode = levelStream.readByte();
			levelStream.readByte();
		} catch (Exception e) {
			e.printStackTrace();
			Main.stop();
		}
		return levelStream;
	}

	private static int[] readIntArray(DataInputStream datainputstream)
			throws IOException {
		int i = 0;
		int ai[] = null;
		// The count is a signed byte, so a stream holds at most 127 values. A count of zero or a
		// negative count returns null and reads nothing more.
		if ((i = datainputstream.readByte()) > 0) {
			ai = new int[i];
			for (int j = 0; j < i; j++)
				ai[j] = datainputstream.readInt();

		}
		return ai;
	}

	public static ByteArrayInputStream openResource(String name) {
		return (ByteArrayInputStream) "".getClass().getResourceAsStream(
				"/" + name);
	}

	public static void closeResourceStream() {
		// The field is cleared only if close succeeds.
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
		// Calendar months start at 0, so 1 is added. substring(11, 19) takes HH:mm:ss from
		// Date.toString().
		byte byte0 = (byte) (calendar.get(2) + 1);
		byte byte1 = (byte) calendar.get(5);
		String s1 = calendar.getTime().toString();
		return String.valueOf(byte0) + "月" + byte1 + "日"
				+ s1.substring(11, 19);
	}

	/**
	 * When no row's first byte matches, the loop ends at itemTable.length and that value is
	 * returned.
	 */
	private static int findLevelIndex(int level) {
		int i;
		for (i = 0; i < GameData.itemTable.length; i++)
			if (GameData.itemTable[i][0] == level)
				break;

		return i;
	}

	/**
	 * Levels are zero-based, while the table keys are one-based, so level 0 looks up key 1.
	 */
	public static String getLevelName(int level) {
		int index = findLevelIndex(level + 1);
		String s1 = GameData.itemNames[index];
		return s1;
	}

	public static byte getLevelStartRow(int level) {
		int index = findLevelIndex(level + 1);
		// Rows are stored one-based. For example, a stored 5 gives row 4.
		return (byte) (GameData.itemTable[index][1] - 1);
	}

	public static byte getLevelEndRow(int level) {
		int index = findLevelIndex(level + 1);
		return (byte) (GameData.itemTable[index][2] - 1);
	}

	public static byte getLevelFlag(int level) {
		int index = findLevelIndex(level + 1);
		return GameData.itemLevels[index];
	}

	public static byte getLevelByte3(int level) {
		int index = findLevelIndex(level + 1);
		return GameData.itemTable[index][3];
	}

	public static byte getLevelByte4(int level) {
		int index = findLevelIndex(level + 1);
		return GameData.itemTable[index][4];
	}

	public static byte getLevelByte5(int level) {
		int index = findLevelIndex(level + 1);
		return GameData.itemTable[index][5];
	}

	public static byte getLevelByte6(int level) {
		int index = findLevelIndex(level + 1);
		return GameData.itemTable[index][6];
	}

	public static String getHint() {
		if (currentLevel == 46 || currentLevel == 43)
			return null;
		byte byte0 = getLevelByte4(currentLevel);
		// A negative byte 4 skips the unlock check.
		if (byte0 >= 0 && LevelScreen.maxUnlockedLevel < byte0)
			return null;
		// The hint describes the level after the highest unlocked one.
		int nextLevel = LevelScreen.maxUnlockedLevel + 1;
		if (nextLevel < 0)
			return null;
		else
			return GameData.itemDescriptions[nextLevel];
	}

	public static int setLevelNumber(int tempVar) {
		// The stored number is one-based, so 0 stores 1.
		return levelNumber = tempVar + 1;
	}
}
