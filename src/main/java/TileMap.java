/*
 * Loads a tile map resource and draws it with its background layers, tracking a camera in
 * fixed-point units where 1024 units make one pixel. The constructor calls loadMap, which reads
 * the header, merges repeated tileset paths, cuts each tileset into tile sprites, decodes every
 * run-length tile layer, and then reads the static collision tables and the background layers.
 * paint and paintFront draw from offsetX, offsetY, the visible tile range and the sub-tile shifts
 * that updateCamera computes, so the camera update has to come first within a frame. place,
 * setMapBounds, setMapMaxY and resetCamera change the camera mode and the limits that updateCamera
 * clamps to, and several of those limits live in static fields of MovingObject.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	//变量定义
	public static InGame game = null; //游戏主控制类的实例引用，用来与上层控制中心交互
	/**
	 * Static, so the last map loaded decides it. loadMap sets it to half the tile height in fixed
	 * point, so tileHeight 16 gives 8192. If a tileset named t2_1.png clears useBgScale, it uses
	 * the full height instead, which gives 16384.
	 */
	public static int pixelScale = 16; //像素比例制


	/**
	 * Static: loadMap reads it from the map stream after the tile layers, and it is read back only
	 * in getTile, so the last loaded map decides which layer getTile sees.
	 */
	private static int currentLayer = 0; //指定要处理的瓦片层，用于管理多层瓦片地图
	private MovingObject followTarget; //跟踪摄像机中的对象，用来管理摄像镜头。
	/**
	 * paint flips the sign of both shake offsets on every call. With these starting values the map
	 * moves 2 pixels one way and then the other on alternate frames while shakeFrames is positive.
	 * shakeX also flips, but from 0 it stays 0.
	 */
	private int shakeY = 2; //震动的Y偏移，用于处理地图震动的参数
	private int shakeX = 0; //震动的X偏移，用于处理地图震动参数
	private int shakeFrames; //震动帧数，用于描述地图震动的帧数
	private int savedImageCount; //将imageCount存入到savedImageCount
	public int tileWidth; //瓦片宽度
	public int tileHeight; //瓦片高度
	public int mapCols; //地图列数
	public int mapRows; //地图行数
	public int pixelWidth; //像素宽度
	public int pixelHeight; //像素高度
	private int imageCount; //图层数量
	/**
	 * Indexed [layer][column][row], with row 0 at the bottom of the map: loadTileLayer reads the
	 * top row (mapRows-1) first, and paint draws higher rows further up the screen. Bits 12 and 13
	 * carry mirror flags, and negative values are not drawn.
	 */
	private short[][][] tileData; //tileData数据结构地图数据，存储所有瓦片数据
	/**
	 * Maps each tile layer to its slot in tileSprites, so layers naming the same tileset share one
	 * set of sprites.
	 */
	private byte[] imageIndex; //图层索引数组
	public int offsetX; //地图XY轴的偏移量
	public int offsetY;
	private Sprite[][] tileSprites; //Sprite数组，存储地图中的瓦片精灵
	/**
	 * Holds one value per background layer and entry. The value is a loaded Image, or a String
	 * holding the index of an earlier entry in the same layer with the same path, or null if
	 * loading failed. The whole array is null when loadBackground throws.
	 */
	private Object[][] bgObjects; //背景对象数组
	private byte[][] bgTypes; //背景类型数组
	private short[][] bgOffsetY; //背景偏移量数组XY
	private short[][] bgOffsetX;
	private short[][] bgGapX; //背景间距数组
	private short[][] bgGapY;

	private byte[][] bgFlags; //用于存储背景图像的翻转标记
	private boolean[] bgFront; //一个布尔数组，用于表示背景是否在前景
	private boolean[] bgFixed; //用于表示背景是否固定
	/**
	 * These three tables are static, sized by one count read from the stream and indexed by tile
	 * number, so each newly loaded map replaces them.
	 */
	public static byte[] tileSlopes; //每种瓦片的坡度形状数组
	public static boolean[] blockFlags; //标记tileset中哪些tile是阻挡的
	public static boolean[] solidFlags; //标记tileset中哪些tile是实体的
	private int cameraX; //摄像头X位置
	private int cameraY; //摄像头Y位置
	private int viewX; //视图X坐标
	private int viewY; //视图Y坐标
	private boolean moving; //表示地图是否在移动
	private boolean trackingTarget; //表示是否处于跟踪目标模式
	private boolean smoothMove; //表示地图移动时是否平滑
	/**
	 * Set only by setMapBounds' companion setMapMaxY and not cleared by resetCamera; until then
	 * updateCamera applies no maximum-Y clamp.
	 */
	private boolean clampMaxY; //布尔值，用于限制最大Y坐标
	/**
	 * -1 means none. When a move finishes, updateCamera passes a non-negative value to
	 * game.releaseNode and then stores 0.
	 */
	private byte pendingEvent = -1; //用于存储待处理的事件
	/**
	 * Fixed-point units per updateCamera call. place sets it to speed << 10, so speed 2 gives
	 * 2048, which is two pixels per call.
	 */
	private int moveSpeed = 1; //移动速度，默认为1
	/**
	 * Fixed-point X range. The constructor sets it to cover the whole map, and updateCamera
	 * narrows it to the view plus 20000 units on each side.
	 */
	public int cullMinX; //最小X坐标，用于剔除范围判断
	public int cullMaxX; //最大X坐标，用于剔除范围判断

	private ActionNode moveTarget; //地图移动的目标位置
	private int tileStartCol; //瓦片地图中的开始列位置
	private int tileStartRow; //瓦片地图中的开始行位置
	private int tileEndCol; //瓦片地图中的结束列位置
	private int tileEndRow; //瓦片地图中的结束行位置
	private int subTileX; //屏幕边框时，屏幕左侧超出的瓦片宽度
	private int subTileY; //屏幕边框时，屏幕底部超出的瓦片高度
	private int screenHeight; //屏幕高度
	private int screenWidth; //屏幕宽度
	private boolean useBgScale = true; //默认开启背景缩放
	private static String[][] bgNames; //bg_name[i][j]表示第i层bg中的第j幅图
	/**
	 * One counter per background layer, shared by all entries of that layer; entry types 4 and 5
	 * advance it inside paintBgLayer.
	 */
	private short[] bgAnimFrame; //背景动画帧，用于跟踪帧数

	public TileMap(String map_name)
	{
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
		loadMap(map_name);
		// Until the first updateCamera, the cull range spans the whole map width in fixed point
		// (pixelWidth << 10).
		cullMinX = 0;
		cullMaxX = this.pixelWidth << 10;
		this.savedImageCount = this.imageCount;
	}

	/**
	 * 加载地图，返回结果，以下为offsetX的取值回顾：
	 * a.）offsetX<=0，和screenWidth-pixelWidth(地图的尽头)直接的数值
	 */
	private boolean loadMap(String path)
	{
		try
		{
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/map/").append(path).append(".map").toString()));
			//signed读入的数据字节0-255解释成有符号字节数-128-127
			tileWidth = dis.readByte();//代表每单个瓦片宽度
			tileHeight = dis.readByte();//代表每单个瓦片高度
			mapCols = dis.readShort();//地图的列数
			mapRows = dis.readShort();//地图的行数
			// Map size in pixels: 100 columns of 16-pixel tiles give a pixelWidth of 1600.
			pixelWidth = mapCols * tileWidth;
			pixelHeight = mapRows * tileHeight;
			System.out.println(new StringBuffer().append("path ---- ").append("/map/").append(path).append(".map").toString());
			imageCount = dis.readByte();//这个地图中tile图的数量
			imageIndex = new byte[imageCount];

			//将DataInputStream中获取到的数据，也就是tile图片的path的存储在String数组中
			String[] imgPath = new String[imageCount];
			for (int i = 0; i < imgPath.length; i++)
			{
				imgPath[i] = dis.readUTF();//使用UTF-8编码读取
				System.out.println(new StringBuffer().append(i).append(" imgPath:").append(imgPath[i]).toString());
			}

			// pathCount starts at the layer count and drops by one per duplicate, ending as the
			// number of distinct tilesets.
			int pathCount = imageCount;
			boolean[] imgRepeat = new boolean[imageCount];
			//合并相同的图片资源,只用一份资源
			for (int i = 0; i < imgPath.length - 1; i++)
			{
				if (!imgRepeat[i])
				{
					//說明沒有重複
					imageIndex[i] = (byte) i;
				}
				// For each later layer with the same path that is not yet marked, imageIndex
				// briefly holds the position i of the first occurrence. The next loop turns that
				// position into a tempPath index.
				for (int j = i + 1; j < imgPath.length; j++)
				{
					//如果有重複
					if (!imgRepeat[j] && imgPath[i].equals(imgPath[j]))
					{
						pathCount--;
						imgRepeat[j] = true;
						imageIndex[j] = (byte) i;
					}
				}
			}
			//将非重复资源挑选出来
			String[] tempPath = new String[pathCount];
			int index = 0;
			for (int i = 0; i < imageCount; i++)
			{
				//如果沒有重複
				if (!imgRepeat[i])
				{
					//说明没有重复
					tempPath[index] = imgPath[i];
					imageIndex[i] = (byte) index;
					index++;
					if (i == imageCount - 1)
					{
						index--;
					}
				} else
				{
					// A copy takes the tempPath index its first occurrence got earlier in this loop.
					imageIndex[i] = imageIndex[imageIndex[i]];
				}
			}

			// The loop above maps every layer to its tempPath index; this sets the last layer to the
			// same value. Example: paths A,A,B,C give tempPath A,B,C; index is stepped back to 2,
			// and imageIndex becomes 0,0,1,2. This needs imageCount of at least 1.
			if (!imgRepeat[imageCount - 1])
			{
				imageIndex[imageCount - 1] = (byte) index;
			}

			//加载tile Map图片素材,读取sprite
			tileSprites = new Sprite[pathCount][];
			for (int i = 0; i < pathCount; i++)
			{
				// A single tileset named t2_1.png is enough to switch pixelScale to the full tile
				// height further down.
				if (useBgScale && tempPath[i].equals("t2_1.png"))
				{
					useBgScale = false;
				}


				//创建一个sprite序列
				Sprite tileSpriteTmp;
				// Tiles are cut row by row, so sprite k sits at column k % col and row k / col.
				// For example, a 128x64 sheet of 16x16 tiles gives col 8 and row 4, and sprite 10
				// starts at pixel (32, 16).
				int col = (tileSpriteTmp = new Sprite(new StringBuffer().append("map/").append(tempPath[i]).toString())).width / tileWidth;
				//col---一个瓦片图片上有多少列
				int row = tileSpriteTmp.height / tileHeight;
				//row---一个瓦片图片上有多少行
				tileSprites[i] = new Sprite[col * row];
				//创建sprite序列中的数量

				for (int rowIndex = 0; rowIndex < row; ++rowIndex)
				{
					// 内循环处理每一列
					for (int colIndex = 0; colIndex < col; ++colIndex)
					{
						// 创建新的Sprite实例，并保存到数组中
						tileSprites[i][rowIndex * col + colIndex] = //每次循环赋值一组精灵子图帧
								new Sprite(tileSpriteTmp, colIndex * tileWidth,
										rowIndex * tileHeight, tileWidth, tileHeight);
					}
				}
			}

			// Each layer gets its own grid of zeros before decoding, so cells a failed read never
			// reaches stay 0.
			tileData = new short[imageCount][mapCols][mapRows];

			//加载所有图层的地图
			System.out.println(new StringBuffer().append(imageCount).append("____ ").append(mapCols).append("////").append(mapRows).toString());
			// The static currentLayer is set only afterwards, from the stream.
			for (int layer = 0; layer < imageCount; layer++)
			{
				loadTileLayer(layer, dis);
			}

			// Failures in this block only print a trace. The tile layers already decoded stay
			// usable, but the flag tables and backgrounds read after the failing point are not
			// set.
			try
			{
				TileMap.currentLayer = dis.readByte();
				System.out.println(new StringBuffer().append(TileMap.currentLayer).append("/////////////////////").toString());
				short blockCount;
				//solidFlags的数量，短整型长2个字节
				TileMap.solidFlags = new boolean[blockCount = dis.readShort()];
				for (int i = 0; i < TileMap.solidFlags.length; i++)
				{
					TileMap.solidFlags[i] = dis.readBoolean();
				}

				//打印每个tile的数量
				System.out.println(new StringBuffer().append("num====").append(blockCount).toString());
				//按照tile的数量初始化blockFlags
				TileMap.blockFlags = new boolean[blockCount];
				for (int i = 0; i < TileMap.blockFlags.length; i++)
				{
					//读取bool数据
					TileMap.blockFlags[i] = dis.readBoolean();
				}
				//tileSlopes
				TileMap.tileSlopes = new byte[blockCount];
				dis.read(TileMap.tileSlopes);
				try
				{
					//加载背景
					loadBackground(dis);
				} catch (Exception bgException)
				{
					bgException.printStackTrace();
					// A null bgObjects makes paint and paintFront skip background drawing
					// entirely.
					bgObjects = null;
					System.out.println("Map>>loadBgMap读取地图背景出错!!!");
				}
			} catch (Exception blockFlagsException)
			{
				blockFlagsException.printStackTrace();
			}

			dis.close();
			System.gc();
			System.out.println(new StringBuffer().append(GameScreen.selectedLevel).append(" <<<<<<<<InGame.selectedLevel").toString());

			//根据相同高度有一个缩放比例,主要放大背景
			if (useBgScale)
			{
				pixelScale = (tileHeight >> 1) << 10;
			} else
			{
				pixelScale = tileHeight << 10;
			}
			return true;
		} catch (IOException exception)
		{
			System.out.println(new StringBuffer().append("Load Map:").append(path).append("  Err").toString());
			return false;
		}
	}

	//加载背景
	private void loadBackground(DataInputStream dis) throws IOException
	{
		// Stream order: a layer count, then for each layer an entry count plus its front and fixed
		// flags. Each entry then gives a path, X and Y offsets, X and Y gaps, a type byte and a
		// flip byte.
		byte bgCount;
		bgNames = new String[bgCount = dis.readByte()][];//该地图背景层数
		bgObjects = new Object[bgCount][];
		bgOffsetY = new short[bgCount][];
		bgOffsetX = new short[bgCount][];
		bgGapX = new short[bgCount][];
		bgGapY = new short[bgCount][];
		bgTypes = new byte[bgCount][];
		bgFlags = new byte[bgCount][];
		bgFront = new boolean[bgCount];
		bgFixed = new boolean[bgCount];
		bgAnimFrame = new short[bgCount];
		System.out.println(new StringBuffer().append(bgCount).append("-----------bg_num").toString());
		//一层层小地图
		for (int i = 0; i < bgCount; i++)
		{
			byte num = dis.readByte();
			System.out.println(new StringBuffer().append("/num//////////").append(num).toString());
			bgFront[i] = dis.readBoolean();
			bgFixed[i] = dis.readBoolean();
			//一个背景的个数
			bgNames[i] = new String[num];
			bgObjects[i] = new Object[bgNames[i].length];
			bgTypes[i] = new byte[num];
			bgOffsetX[i] = new short[num];
			bgOffsetY[i] = new short[num];
			bgGapX[i] = new short[num];
			bgGapY[i] = new short[num];
			bgFlags[i] = new byte[num];

			//一个背景的数量
			for (int j = 0; j < bgNames[i].length; j++)
			{
				String path = dis.readUTF();
				if (path.equals("bgt2_1_320"))
				{
					//320版本的资源替换为480版本
					path = "bgt2_1_480";
				} else if (path.equals("bgt2_0_320"))
				{
					path = "bgt2_0_480";
				}

				// Looks for an earlier entry in this layer with the same path. Names are recorded
				// only after a successful load, so a found index always points at an Image, and a
				// path that failed to load is tried again.
				int found = -1;
				for (int k = 0; k < bgNames[i].length; k++)
				{
					if (bgNames[i][k] != null && bgNames[i][k].equals(path))
					{
						found = k;
						break;
					}
				}

				try
				{
					if (found == -1)
					{
						bgObjects[i][j] = Image.createImage(new StringBuffer().append("/map/").append(path).append(".png").toString());
						bgNames[i][j] = path;
					} else
					{
						//如果是重复的,那就记录原来背景的索引
						bgObjects[i][j] = new StringBuffer().append(found).append("").toString();
					}
				} catch (Exception e)
				{
					bgObjects[i][j] = null;
					System.out.println(new StringBuffer().append("//LOAD MAP ERR:").append(path).toString());
				}
				bgOffsetX[i][j] = dis.readShort();
				bgOffsetY[i][j] = dis.readShort();

				// The negation lets the front-layer formula in paintBgLayer, maxY + bgOffsetY +
				// offsetY, give the same result as the fixed-layer formula maxY - (bgOffsetY -
				// offsetY) applied to the offset in the file.
				if (bgFront[i] && !bgFixed[i])
				{
					bgOffsetY[i][j] = (short) -bgOffsetY[i][j];
				}
				bgGapX[i][j] = dis.readShort();
				bgGapY[i][j] = dis.readShort();
				bgTypes[i][j] = dis.readByte();
				bgFlags[i][j] = dis.readByte();
			}
		}
	}

	//读取一个图层的瓦片数据（行程编码）
	private void loadTileLayer(int layerIndex, DataInputStream dis)
	{
		try
		{
			for (int y = mapRows - 1; y >= 0; y--)
			{
				for (int x = 0; x < mapCols; x++)
				{
					short tileValue;
					// A word with bit 15 set starts a run: its low 15 bits are the count, and the
					// next word is the tile for every cell. For example, 0x8003 followed by 5
					// fills columns x to x+2 with 5 and leaves x at x+2 before the loop's x++.
					if (((tileValue = dis.readShort()) & 0x8000) != 0)
					{
						// 如果第15位是1，表示这是一个瓦片块的开始
						short blockTile = dis.readShort();
						// 读取块内的瓦片值
						short blockLength = (short) ((tileValue & 0x7fff) - 1);
						// 块长度减一，因为第一个瓦片已经读取
						x += blockLength;
						// 更新x坐标
						for (; blockLength >= 0; blockLength--)
						{
							// 遍历块内所有瓦片
							tileData[layerIndex][x - blockLength][y] = blockTile;
							// 设置瓦片值
						}
					} else
					{
						// A plain word keeps its bits, and bit 14 is copied into bit 15, which
						// makes the short negative. So 0x4005 becomes 0xC005, paint skips that
						// cell and getTile reports -1; run values are stored as read.
						tileData[layerIndex][x][y] =
								// 第14位为1时同时置第15位
								(short) (tileValue | (tileValue & 0x4000) << 1);
					}
				}
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs once per frame. It picks the camera target for the current mode, clamps it to the
	 * limits, and then derives the pixel offsets and the visible tile range that paint uses.
	 */
	public final void updateCamera()
	{
		// In free mode the camera jumps straight to the centre of followTarget, or of the player
		// when followTarget is null. When trackingTarget is still true after a move and moving is
		// false, neither branch runs and the camera stays put.
		if (!moving && !trackingTarget)
		{
			if (followTarget != null)
			{
				cameraX = followTarget.posX + followTarget.width / 2;
				cameraY = followTarget.posY + followTarget.height / 2;
				//需要计算视角，重画地图
				game.mapDirty = true;
			} else if (game.player != null)
			{
				cameraX = game.player.posX + game.player.width / 2;
				cameraY = game.player.posY + game.player.height / 2;
				game.mapDirty = true;
			}
		} else if (moving)
		{
			int targetX;
			int targetY;
			if (game.player != null && game.player.onGround)
			{
				game.cameraScrolling = true;
			}
			// moveTarget takes priority over followTarget; if moveTarget is null, followTarget
			// must be non-null here.
			if (moveTarget != null)
			{
				targetX = moveTarget.posX;
				targetY = moveTarget.posY;
			} else
			{
				targetX = followTarget.posX + followTarget.width / 2;
				targetY = followTarget.posY + followTarget.height / 2;
			}

			// Each axis steps moveSpeed toward the target and snaps to it on overshoot. For
			// example, cameraX 10000, target 7000 and speed 2048 give 7952 and then 7000.
			if (targetX < cameraX)
			{
				cameraX -= moveSpeed;
				if (cameraX < targetX)
				{
					cameraX = targetX;
				}
			} else
			{
				cameraX += moveSpeed;
				if (cameraX > targetX)
				{
					cameraX = targetX;
				}
			}

			if (targetY < cameraY)
			{
				cameraY -= moveSpeed;
				if (cameraY < targetY)
				{
					cameraY = targetY;
				}
			} else
			{
				cameraY += moveSpeed;
				if (cameraY > targetY)
				{
					cameraY = targetY;
				}
			}

			// Without smoothMove the camera lands on the target in the same call, so the move ends
			// this frame.
			if (!smoothMove)
			{
				cameraX = targetX;
				cameraY = targetY;
			}

			// On arrival the waiting event node is released if there is one. Tracking ends only
			// when a followTarget exists; a move driven purely by moveTarget leaves trackingTarget
			// set.
			if (cameraX == targetX && cameraY == targetY)
			{
				moving = false;
				if (pendingEvent >= 0)
				{
					game.releaseNode(pendingEvent);
				}
				pendingEvent = 0;
				if (followTarget != null)
				{
					trackingTarget = false;
				}
			}
		}

		int clampedX = cameraX;
		int clampedY = cameraY;
		//以下为游戏中camera的处理，处理角色运动过程中临边出现空白
		int viewOffsetX = game.halfWidth << 10;
		int viewOffsetY = game.halfHeight << 10;

		// This keeps the camera centre at least viewOffsetX and viewOffsetY inside the bounds.
		// The bottom limit applies only after setMapMaxY.
		if (clampedX < MovingObject.cameraX + viewOffsetX)
		{
			clampedX = MovingObject.cameraX + viewOffsetX;
		}
		if (clampedX > MovingObject.worldWidth - viewOffsetX)
		{
			clampedX = MovingObject.worldWidth - viewOffsetX;
		}
		if (clampedY < viewOffsetY)
		{
			clampedY = viewOffsetY;
		}
		if (clampedY > MovingObject.worldHeight - viewOffsetY && clampMaxY)
		{
			clampedY = MovingObject.worldHeight - viewOffsetY;
		}
		viewX = clampedX;
		viewY = clampedY;
		cullMinX = clampedX - viewOffsetX - 20000;
		cullMaxX = clampedX + viewOffsetX + 20000;
		// Rounds to the nearest pixel, because + binds tighter than >>: 1535 becomes 1 and 1536
		// becomes 2.
		int pixelX = clampedX + 512 >> 10;
		int pixelY = clampedY + 512 >> 10;

		//以下四行为处理角色移动过程中的背景偏移量，因为可以处理背景的静止。
		offsetX = (short) (game.halfWidth - pixelX);
		// Example: screenWidth 240, pixelWidth 1600, halfWidth 120 and pixelX 1560 give -1440,
		// which is raised to -1360. offsetY gets no such clamp.
		if (offsetX > 0)
		{
			offsetX = 0;
		} else if (offsetX < screenWidth - pixelWidth)
		{
			offsetX = (short) (screenWidth - pixelWidth);
		}
		offsetY = (short) (game.halfHeight - pixelY);

		// With offsetX -37 and 16-pixel tiles, columns start at 2. The end indices are capped at
		// the last column and row; the start indices are not.
		tileStartCol = -offsetX / tileWidth;
		tileStartRow = -offsetY / tileHeight;
		tileEndCol = (-offsetX + screenWidth) / tileWidth;
		tileEndRow = (-offsetY + screenHeight) / tileHeight;
		if (tileEndCol >= mapCols)
		{
			tileEndCol = mapCols - 1;
		}
		if (tileEndRow >= mapRows)
		{
			tileEndRow = mapRows - 1;
		}
		// Java's % keeps the sign, so offsetX -37 gives subTileX -5 and the first column starts 5
		// pixels left of the screen. subTileY is the top of the lowest drawn row: screenHeight 320
		// with offsetY -37 gives 320 + 5 - 16 = 309.
		subTileX = offsetX % tileWidth;
		subTileY = (screenHeight - offsetY % tileHeight) - tileHeight;
	}

	/**
	 * Starts a scripted camera move toward moveTarget, or toward followTarget when moveTarget is
	 * null. updateCamera steps the move each call and, on arrival, releases pendingEvent if it is
	 * not negative.
	 */
	public final void place(ActionNode moveTarget, MovingObject followTarget, byte pendingEvent, boolean smoothMove, byte speed)
	{
		trackingTarget = true;
		moving = true;
		this.followTarget = followTarget;
		this.moveTarget = moveTarget;
		this.pendingEvent = pendingEvent;
		this.smoothMove = smoothMove;
		moveSpeed = speed << 10;
		game.mapDirty = true;
	}

	/**
	 * Sets the horizontal limits, in fixed-point units, that updateCamera clamps the camera centre
	 * to. They stay until set again or until resetCamera runs.
	 */
	public final void setMapBounds(int minX, int maxX)
	{
		MovingObject.cameraX = minX;
		MovingObject.worldWidth = maxX;
	}

	public final void setMapMaxY(int maxY)
	{
		MovingObject.worldHeight = maxY;
		clampMaxY = true;
		System.out.println(MovingObject.worldHeight + "<<<<<MovingObject.map_test_y_max");
	}

	/**
	 * Restores the whole map as the limit, in fixed point. It then copies the last clamped view
	 * back into the camera, so the next updateCamera starts from what is on screen rather than
	 * from an unclamped point.
	 */
	public final void resetCamera()
	{
		MovingObject.cameraX = 0;
		MovingObject.worldWidth = pixelWidth << 10;
		MovingObject.cameraY = 0;
		MovingObject.worldHeight = pixelHeight << 10;
		cameraX = viewX;
		cameraY = viewY;

	}

	//按翻转标记绘制整幅图像
	private static void drawTile(Graphics g, Image image, int x, int y, int flip) //reverse，翻转操作
	{
		// The full image is drawn with its top-left corner at (x, y), and the mirror value chooses
		// an entry of Sprite.transformTable.
		int mirror = 0;
		// Only 1 and 2 select a transform; any other value, 3 included, draws untransformed.
		if (flip == 1)
		{
			mirror = 1;
		}
		if (flip == 2)
		{
			mirror |= 2;
		}
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.transformTable[mirror], x, y, Graphics.TOP | Graphics.LEFT);
	}


	//绘制前景或背景层
	private void paintBgLayer(Graphics g, int maxX, int maxY, boolean isBg)
	{
		// Draws only the layers whose bgFront equals the flag: paint passes false to draw them
		// behind the tiles, and paintFront passes true to draw them over the tiles. The local
		// offsets are the negated screen offsets.
		int offsetX = -this.offsetX;
		int offsetY = -this.offsetY;
		int scrollShift;
		if (game.scrolling)
		{
			scrollShift = game.scrollDirection;
		} else
		{
			scrollShift = 0;
		}
		// shiftY is added to every entry's baseline, so backgrounds follow the game's scroll shift
		// and the canvas screen shift the same way the tile rows in paint do.
		int shiftY = scrollShift - GameCanvas.screenShiftY;
		//一个区域里有几层背景
		for (int i = 0; i < this.bgObjects.length; i++)
		{
			if (isBg == this.bgFront[i])
			{
				for (int j = 0; j < this.bgObjects[i].length; j++)
				{
					if (this.bgObjects[i][j] != null)
					{
						Image image;
						if (this.bgObjects[i][j] instanceof Image)
						{
							image = (Image) this.bgObjects[i][j];
						} else
						{
							// A String entry names an earlier Image in the same layer, so
							// duplicate paths share one decoded image.
							int reflectedIndex = Integer.parseInt(new StringBuffer().append(bgObjects[i][j]).append("").toString());
							image = (Image) this.bgObjects[i][reflectedIndex];
						}
						//一层i中第j幅背景，按其类型绘制
						switch (this.bgTypes[i][j])
						{
							//普通的背景
							case 0:
							{
								int im_height = image.getHeight();
								int drawX;
								int deltaYWithOffset;
								if (this.bgFixed[i])
								{
									// A fixed layer moves one to one with the tiles. Its Y offsets
									// count up from the screen bottom, and each image is drawn
									// with its bottom edge at baseY.
									drawX = this.bgOffsetX[i][j] - offsetX;
									deltaYWithOffset = maxY - (this.bgOffsetY[i][j] - offsetY);
								} else
								{
									// Scrolling layers shift by bgObjects.length - i, so lower
									// layers move more slowly. With 3 layers, offsetX -300, layer
									// 1 and a 64-pixel image with no gap, -300 >> 2 is -75 and %
									// 64 gives -11, so tiling starts 11 pixels left of bgOffsetX.
									drawX = ((-offsetX >> bgObjects.length - i) % (image.getWidth() + this.bgGapX[i][j])) + this.bgOffsetX[i][j];
									if (this.bgFront[i])
									{
										deltaYWithOffset = maxY + this.bgOffsetY[i][j] + offsetY;
									} else
									{
										if (i == 0)//最底层
										{
											if (i + 1 < this.bgFront.length && !this.bgFront[i + 1])
											{
												deltaYWithOffset = maxY - ((offsetY >> bgObjects.length - i) % (im_height + this.bgGapY[i][j]))
														+ this.bgOffsetY[i][j];
											} else
											{
												deltaYWithOffset = maxY + ((offsetY >> 1) % im_height) + this.bgOffsetY[i][j];
											}
										} else
										{
											deltaYWithOffset = maxY
													- ((-offsetY >> bgObjects.length - i)
													% (im_height + this.bgGapY[i][j])) + this.bgOffsetY[i][j];
										}
										// Caps the bottom layer so that its top edge, which is the
										// baseline minus the image height, sits no lower than
										// screen row -bgOffsetY.
										if (i == 0 && deltaYWithOffset - im_height > -this.bgOffsetY[i][j])
										{
											deltaYWithOffset = im_height - this.bgOffsetY[i][j];
										}
									}
								}
								int baseY = deltaYWithOffset + shiftY;

								// Repeats the image rightwards, one width plus gap apart, until it
								// passes the right edge. A baseline at or above the top of the
								// screen draws nothing.
								while (drawX < maxX && baseY > 0)
								{
									drawTile(g, image, drawX, baseY - im_height, this.bgFlags[i][j]);
									drawX += image.getWidth() + this.bgGapX[i][j];
								}
								continue;
							}
							case 1:
							{
								int im_height = image.getHeight();
								int drawX;
								int deltaYWithOffset;
								if (this.bgFixed[i])
								{
									drawX = this.bgOffsetX[i][j] - offsetX;
									deltaYWithOffset = maxY - (this.bgOffsetY[i][j] - offsetY);
								} else
								{
									drawX = ((-offsetX >> bgObjects.length - i) % (image.getWidth() + this.bgGapX[i][j])) + this.bgOffsetX[i][j];
									deltaYWithOffset = maxY - ((-offsetY >> 2 - i) % image.getHeight()) + this.bgOffsetY[i][j];
								}
								int baseY = deltaYWithOffset + shiftY;
								// Type 1 stacks copies upward from the baseline until it reaches
								// bgOffsetY, drawing only copies that are not wholly below the
								// screen. Its vertical shift uses 2 - i rather than the layer
								// count.
								while (baseY > this.bgOffsetY[i][j])
								{
									if (baseY <= maxY + im_height)
									{
										drawTile(g, image, drawX, baseY - im_height, this.bgFlags[i][j]);
									}
									baseY -= image.getHeight() + this.bgGapY[i][j];
								}
								continue;
							}
							case 2:
							{
								//关卡33、34、35的第二层背景贴在屏幕左边或右边
								if (i == 1 && (GameScreen.selectedLevel == 33 || GameScreen.selectedLevel == 34 || GameScreen.selectedLevel == 35))
								{

									// Here flip byte 0 pins the image to the left edge and any
									// other value pins it to the right edge; shiftY is not
									// applied.
									int baseY = maxY - ((-offsetY >> 2 - i) % image.getHeight()) + this.bgOffsetY[i][j];
									int drawX;
									if (this.bgFlags[i][j] == 0)
									{
										drawX = 0;
									} else
									{
										drawX = maxX - image.getWidth();
									}

									drawTile(g, image, drawX, baseY - image.getHeight(), this.bgFlags[i][j]);

								} else
								{
									//固定位置的单幅背景，超出屏幕则不画
									int drawX = this.bgOffsetX[i][j] - offsetX;
									int baseY = maxY - (this.bgOffsetY[i][j] - offsetY);
									int im_width = image.getWidth();
									int im_height = image.getHeight();
									baseY = baseY + shiftY;
									// A single image at a map position, skipped when it lies
									// wholly left or right of the screen.
									if (drawX > maxX || drawX + im_width < 0) continue;
									drawTile(g, image, drawX, baseY - im_height, this.bgFlags[i][j]);
								}
								continue;
							}
							case 3:
							{
								int drawX;
								if (this.bgFixed[i])
								{
									drawX = this.bgOffsetX[i][j] - offsetX;
								} else
								{
									drawX = ((-offsetX >> bgObjects.length - i) % (image.getWidth() + this.bgGapX[i][j])) + this.bgOffsetX[i][j];
								}
								int im_height = image.getHeight();
								// Type 3 tiles a full grid: each column repeats upward as in type
								// 1, and columns repeat rightwards as in type 0.
								while (drawX < maxX)
								{
									int deltaYWithOffset;
									if (this.bgFixed[i])
									{
										deltaYWithOffset = maxY - (this.bgOffsetY[i][j] - offsetY);
									} else
									{
										deltaYWithOffset = maxY - ((-offsetY >> bgObjects.length - i)
												% (im_height + this.bgGapY[i][j])) + this.bgOffsetY[i][j];
									}
									int baseY = deltaYWithOffset + shiftY;
									while (baseY > this.bgOffsetY[i][j])
									{
										if (baseY <= maxY + im_height)
										{
											drawTile(g, image, drawX, baseY - im_height, this.bgFlags[i][j]);
										}
										baseY -= image.getHeight() + this.bgGapY[i][j];
									}
									drawX += image.getWidth() + this.bgGapX[i][j];
								}
								continue;
							}

							case 4:
							{
								int im_height = image.getHeight();
								//水平滚动的背景，奇偶幅方向相反
								int deltaYWithOffset;
								if (this.bgFixed[i])
								{
									deltaYWithOffset = maxY - (this.bgOffsetY[i][j] - offsetY);
								} else
								{
									if (this.bgFront[i])
									{
										deltaYWithOffset = maxY + this.bgOffsetY[i][j] + offsetY;
									} else
									{
										if (i == 0)//遍历到最底下的层
										{
											if (i + 1 < this.bgFront.length && !this.bgFront[i + 1])
											{
												deltaYWithOffset = maxY - ((offsetY >> bgObjects.length - i) % (im_height + this.bgGapY[i][j]))
														+ this.bgOffsetY[i][j];
											} else
											{
												deltaYWithOffset = maxY + ((offsetY >> 1) % im_height) + this.bgOffsetY[i][j];
											}
										} else
										{
											deltaYWithOffset = maxY
													- ((-offsetY >> bgObjects.length - i)
													% (im_height + this.bgGapY[i][j])) + this.bgOffsetY[i][j];
										}
										if (i == 0 && deltaYWithOffset - im_height > -this.bgOffsetY[i][j])
										{
											deltaYWithOffset = im_height - this.bgOffsetY[i][j];
										}
									}
								}
								// The layer counter grows once per type-4 entry per paint and
								// wraps at the image width. Even entries slide left and odd
								// entries slide right by that amount, on top of the tile scroll.
								this.bgAnimFrame[i]++;
								if (this.bgAnimFrame[i] >= image.getWidth())
								{
									this.bgAnimFrame[i] = 0;
								}
								int drawX;
								if (j % 2 == 0)
								{
									drawX = -this.bgAnimFrame[i] - offsetX;
								} else
								{
									drawX = this.bgAnimFrame[i] - image.getWidth() - offsetX;
								}
								int baseY = deltaYWithOffset + shiftY;
								while (drawX < maxX && baseY > 0)
								{
									drawTile(g, image, drawX, baseY - im_height, this.bgFlags[i][j]);
									drawX += image.getWidth() + this.bgGapX[i][j];
								}
								continue;
							}

							case 5:
							{
								//逐帧动画背景，每幅显示7帧
								this.bgAnimFrame[i]++;
								// Each entry bumps the counter and undoes the bump unless counter
								// / 7 names that entry, so the counter rises by one per paint
								// overall. When all 3 entries of a layer are type 5, it runs 0 to
								// 20: entry 0 shows for counts 0-6, entry 1 for 7-13 and entry 2
								// for 14-20.
								if (this.bgAnimFrame[i] >= bgObjects[i].length * 7)
								{
									this.bgAnimFrame[i] = 0;
								}
								if (j != this.bgAnimFrame[i] / 7)
								{
									this.bgAnimFrame[i]--;
									continue;
								}
								int im_height = image.getHeight();
								int drawX;
								int deltaYWithOffset;
								if (this.bgFixed[i])
								{
									drawX = this.bgOffsetX[i][j] - offsetX;
									deltaYWithOffset = maxY - (this.bgOffsetY[i][j] - offsetY);
								} else
								{
									drawX = ((-offsetX >> bgObjects.length - i) % (image.getWidth() + this.bgGapX[i][j])) + this.bgOffsetX[i][j];
									if (this.bgFront[i])
									{
										deltaYWithOffset = maxY + this.bgOffsetY[i][j] + offsetY;
									} else
									{
										if (i == 0)
										{
											if (i + 1 < this.bgFront.length && !this.bgFront[i + 1])
											{
												deltaYWithOffset = maxY - ((offsetY >> bgObjects.length - i) % (im_height + this.bgGapY[i][j]))
														+ this.bgOffsetY[i][j];
											} else
											{
												deltaYWithOffset = maxY + ((offsetY >> 1) % im_height) + this.bgOffsetY[i][j];
											}
										} else
										{
											deltaYWithOffset = maxY
													- ((-offsetY >> bgObjects.length - i)
													% (im_height + this.bgGapY[i][j])) + this.bgOffsetY[i][j];
										}
										if (i == 0 && deltaYWithOffset - im_height > -this.bgOffsetY[i][j])
										{
											deltaYWithOffset = im_height - this.bgOffsetY[i][j];
										}
									}
								}
								int baseY = deltaYWithOffset + shiftY;
								while (drawX < maxX && baseY > 0)
								{
									drawTile(g, image, drawX, baseY - im_height, this.bgFlags[i][j]);
									drawX += image.getWidth() + this.bgGapX[i][j];
								}
							}
							default:
								continue;
						}
					}
				}
			}
		}
	}

	//清除翻转标记位，得到瓦片编号
	private static short stripFlags(short code)
	{
		// Clears bits 12 and 13 (4096 and 8192), the mirror flags paint reads, so 0x1005 gives 5.
		// Any result below -1 becomes -1, so every negative cell reads as -1.
		short ret = (short) (code & -8193 & -4097);
		return ret < -1 ? -1 : ret;
	}

	public final short getTile(int x, int y)
	{
		// x must be in 0..mapCols-1 and y in 0..mapRows-1, with row 0 at the bottom, or the array
		// access throws.
		return stripFlags(tileData[currentLayer][x][y]);
	}

	public final void paintFront(Graphics g)
	{
		// Uses the offsets from the last updateCamera and draws only the front background layers.
		if (bgObjects != null)
		{
			paintBgLayer(g, screenWidth, screenHeight, true);
		}
	}

	public final void paint(Graphics g)
	{
		// The shake offsets flip sign on every call, even when not shaking. The translation is
		// applied only while shakeFrames is positive and is undone at the end, before the count
		// drops.
		this.shakeX = -this.shakeX;
		this.shakeY = -this.shakeY;
		if (this.shakeFrames > 0)
		{
			g.translate(this.shakeX, this.shakeY);
		}
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		int im_x = this.subTileX;
		int im_y = this.subTileY;
		if (game.scrolling)
		{
			im_y += game.scrollDirection;
		}
		int initX = im_x;
		// initY is the top of the lowest visible row, moved by the same scroll shifts as the
		// backgrounds; each row above it is drawn tileHeight higher.
		int initY = im_y - GameCanvas.screenShiftY;
		if (this.bgObjects != null)
		{
			paintBgLayer(g, this.screenWidth, this.screenHeight, false);
		}
		// Every tile layer is drawn, not only the currentLayer one getTile reads.
		for (int layer = 0; layer < this.imageCount; layer++)
		{
			for (int col = this.tileStartCol; col <= this.tileEndCol; col++)
			{
				int originY = initY;
				// Columns run through tileEndCol inclusive, while rows stop before tileEndRow.
				for (int row = this.tileStartRow; row < this.tileEndRow; row++)
				{
					short tileValue = tileData[layer][col][row];
					short tileIndex;
					// Negative cells and tile numbers past the end of the layer's tileset are
					// skipped, but the draw position still advances.
					if (tileValue >= 0 && (tileIndex = stripFlags(tileValue)) < tileSprites[imageIndex[layer]].length)
					{
						//对应tileMap翻转
						short flipX = (short) (tileValue & 4096);
						short flipY = (short) (tileValue & 8192);
						int mirror = 0;
						// Flag 4096 sets mirror bit 1 and 8192 sets bit 2, the same encoding that
						// drawTile's flip values map to.
						if (flipX > 0)
						{
							mirror = 1;
						}
						if (flipY > 0)
						{
							mirror |= 2;
						}


						tileSprites[imageIndex[layer]][tileIndex].drawTransformed(g, initX, originY, 0, mirror);
					}
					//初始Y坐标减去tile图片高
					originY -= this.tileHeight;
				}
				//初始X坐标加上tile图片宽
				initX += this.tileWidth;
			}
			// Resets initX so the next layer starts again at the same left edge.
			initX = im_x;
		}
		if (this.shakeFrames > 0)
		{
			g.translate(-this.shakeX, -this.shakeY);
			this.shakeFrames--;
		}
		// Leaves the clip covering the whole canvas screen for whatever draws next.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
}
