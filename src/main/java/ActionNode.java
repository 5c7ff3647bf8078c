/*
 * Parses one level node from a binary stream, fires it, and also serves as a doubly linked list
 * header and element. The stream constructor puts its kind in the high nibble of actionType: kind
 * 0 reads a position, area bounds and a sub type, kind 1 a packed sprite entry with event lists,
 * and kind 2 event lists plus byte commands. execute() fires the node and finish() completes it;
 * both dispatch on that nibble and act through the static game, which must be set before either
 * runs or a stream node is built. As a list, a header keeps the first element in next, the last in
 * prev and the count in size, and each element is a new ActionNode whose payload holds the
 * content. Static helpers load a string table from a resource and wrap text to a pixel width.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class ActionNode
{

	/**
	 * Node group released by execute() when a kind 0 node fires; negative means none, like
	 * endGroup, which finish() releases once the node is done.
	 */
	private byte startGroup;

	public byte endGroup, actionType, subType;
	public int size;
	/**
	 * Area bounds in the same fixed point as posX/posY; only area shapes 1 and 2 set them.
	 */
	public int minX, maxX, minY, maxY;
	/**
	 * For kind 0 sub type 0 and sub type 4 case 3, bonus data handed to spawnBonuses in finish();
	 * for kind 2, node indices activated once by execute().
	 */
	public byte[] pendingEvents;
	private byte[] onExitEvents;
	/**
	 * Positions use 10 fractional bits: a stream value of 5 becomes 5 << 10 = 5120.
	 */
	public int posX, posY, originX, originY;
	public boolean looping;
	public static boolean debugEnabled = true;
	/**
	 * Labels printed for the overlay type of command 25, indexed by cmd[1].
	 */
	private static String[] effectNames = { "正常", "变黑", "变白", "闪动", "震动", "特显", "1", "2", "3" };

	public byte param;
	public short delay;
	public short counter;
	private boolean hasDelay;
	/**
	 * Kind 0 sub type 1 keeps spawn waves here, one byte array per wave; kind 2 keeps commands
	 * whose byte 0 is the type and the rest are parameters.
	 */
	private byte[][] commands;
	public MovingObject associatedObject;
	public static InGame game;
	/**
	 * Set by the no-argument constructor; loadTexts uses it only to reach a Class for resource
	 * loading.
	 */
	public static ActionNode lastCreated;
	public static byte[] reusableByteArray = new byte[1];
	/**
	 * Content of a list element; list headers leave it null.
	 */
	public Object payload;

	/**
	 * In a header, next is the first element and prev the last; in an element, they link to
	 * neighbours.
	 */
	public ActionNode next;
	private ActionNode prev;

	public ActionNode(int posX, int posY, int delay)
	{
		// Defaults shared with the other constructors: delay and counter -1 mean unset.
		this.delay = -1;
		this.counter = -1;
		hasDelay = true;

		this.posX   = posX;
		this.posY    = posY;
		this.delay = (short) delay;
	}

	private static String[] texts = null;

	public ActionNode(DataInputStream inStream, byte kind)
			throws IOException
	{
		delay = -1;
		counter = -1;
		hasDelay = true;

		// The kind stays in the high nibble so execute() and finish() can recover it with
		// actionType >> 4.
		actionType = (byte)(kind << 4);

		if (kind == 0)
		{
			posX = (inStream.readInt() << 10);
			posY = (inStream.readInt() << 10);
			// high nibble: area shape, low nibble: sub type
			byte typeInfo = inStream.readByte();
			// The low nibble of actionType now holds the area shape, keeping kind and shape in one
			// byte.
			actionType |= (typeInfo >> 4 & 0xF);
			subType = (byte)(typeInfo & 0xF);

			this.startGroup = inStream.readByte();
			endGroup = inStream.readByte();

			switch (actionType & 0xF)
			{
				case 1:
					// The width is shifted by 9, not 10, so it is halved in fixed point: a width
					// of 20 gives 10240, i.e. 10 pixels either side of posX.
					int halfWidth = inStream.readInt() << 9;
					int height = inStream.readInt() << 10;
					minX = (posX - halfWidth);
					maxX = (posX + halfWidth);
					// Shape 1 is a box centred horizontally on posX that extends from posY by the
					// given height.
					minY = posY;
					maxY = (posY + height);
					break;
				case 2:
					// Shape 2 is a single X line, so minX equals maxX; Y bounds stay 0.
					minX = (maxX = inStream.readInt() << 10);
					break;
			}

			switch (subType)
			{
				case 1:
					// With debugEnabled false this zeroes the shape nibble; the kind is already 0.
					if (!debugEnabled) {
						actionType = 0;
					}
					looping = (inStream.readByte() == 1);

					// A looping node only stores a packed param and loads its animation set; it
					// reads no waves.
					if (looping) {
						param = inStream.readByte();
						Sprite.loadResource(Sprite.aniSortNames[param]);
						return;
					}

					byte cmdCount = inStream.readByte();
					if (cmdCount > 0) {
						commands = new byte[cmdCount][];
						for (int j = 0; j < commands.length; j++) {
							commands[j] = readBytes(inStream);
						}
					}

					break;
				case 2:
					counter = inStream.readShort();
					break;
				case 0:
					param = inStream.readByte();
					// Params of -2 or lower read nothing more; the remaining fields keep their
					// defaults.
					if (param > -2) {
						delay = inStream.readShort();
						pendingEvents = readBytes(inStream);
						// The spawn position is remembered as the origin where finish() drops
						// bonuses.
						this.originX = this.posX;
						this.originY = this.posY;
						hasDelay = (delay != 0);

						if ((param >= 0) && (param < Sprite.objectResources.length)) {
							Sprite.loadResource(Sprite.objectResources[param]);
						}
						return;
					}
					break;
				case 4:
					size = inStream.readByte();

					// For sub type 4, size picks the role: 1 may spawn a player, 0, 2 and 3
					// register this node in one of the game's lists.
					switch (this.size)
					{
						case 1:
							byte followType = inStream.readByte();
							byte followId = inStream.readByte();

							if (followType == 0)
							{
								game.spawnPlayer(followId, (byte)0, this, false);
							}
							break;
						case 0:
							game.effects.add(this, null);
							break;
						case 2:
							game.auxList.add(this, null);
							break;
						case 3:
							game.timedSpawners.add(this, null);

							originX = inStream.readByte();
							originX *= 1000;
							// The stored byte is scaled by 1000 before randomIndex, so 3 gives
							// randomIndex(3000).
							originX = MovingObject.randomIndex(originX);

							param = inStream.readByte();
							pendingEvents = readBytes(inStream);
						}
					break;
				case 3:
					size = inStream.readByte();
					byte slot = inStream.readByte();
					byte recordCode = inStream.readByte();
					// Record code 29 sets the selected slot only if none is chosen yet.
					if ((recordCode == 29) && (this.game.selectedSlot == 0)) {
						this.game.selectedSlot = slot;
					}
			}
		} else if (kind == 1) {
			// low byte: param, bits 8-11: size, bit 12: looping
			short packed = inStream.readShort();
			param = (byte)packed;
			size = (packed >> 8 & 0xF);
			// Example: packed 0x1A05 gives param 5, size 10 and looping true.
			looping = ((packed >> 12 & 0x1) != 0);

			byte typeInfo = inStream.readByte();
			subType = (byte)(typeInfo & 0x3F);
			actionType |= (typeInfo >> 6 & 0x3);
			// For kind 1, delay simply mirrors the 6-bit sub type.
			delay = subType;

			pendingEvents = readBytes(inStream);

			onExitEvents = readBytes(inStream);

			Sprite.loadResource(Sprite.aniSortNames[param]);

			// Only params of 5 and above have an entry in enemyData, indexed from 0.
			if (param - 5 >= 0) {
				// With param 5, row 0 of enemyData is used; size picks the column group.
				int index = MovingObject.enemyData[(param - 5)][size][0];
				if ((index >= 0) && (index < Sprite.extraSortNames.length)) {
					Sprite.loadResource(Sprite.extraSortNames[index]);
				}
			}
		} else if (kind == 2) {
			this.delay = inStream.readByte();

			pendingEvents = readBytes(inStream);
			onExitEvents = readBytes(inStream);

			byte cmdCount = inStream.readByte();
			if (cmdCount > 0) {
				commands = new byte[cmdCount][];
				for (int i = 0; i < commands.length; i++) {
					// upper 5 bits: command type, lower 3 bits: parameter count
					byte cmdInfo = inStream.readByte();
					// Example: cmdInfo 0x32 gives type 6 with 2 parameter bytes, stored as a
					// 3-byte array.
					int cmdType = cmdInfo >> 3 & 0x1F;
					int cmdParamCount = cmdInfo & 0x7;
					commands[i] = new byte[1 + cmdParamCount];
					commands[i][0] = (byte)cmdType;
					if (cmdParamCount > 0) {
						for (int j = 0; j < cmdParamCount; j++) {
							commands[i][(1 + j)] = inStream.readByte();
						}
					}
				}
			}
		}
	}

	// Reads a byte array prefixed by an unsigned length byte; null when the length is zero.
	public static byte[] readBytes(DataInputStream inStream)
			throws IOException
	{
		// A byte of -56 is taken as 200, so lengths reach 255.
		int count = inStream.readByte();
		if (count < 0) {
			count += 256;
		}
		byte[] data = null;
		if (count > 0) {
			data = new byte[count];
			for (int i = 0; i < count; i++) {
				data[i] = inStream.readByte();
			}
		}
		return data;
	}

	public final void execute()
	{
		// Kind 1 has no case here, so executing it does nothing.
		int type = actionType >> 4;
		switch (type) {
			case 0:
				if (startGroup >= 0) {
					game.releaseNode(startGroup);
				}

				switch (subType) {
					case 0:
						if (param >= 0) {
							// The object is attached with this node's delay; a delay of 0 then
							// completes the node at once.
							InGame.attachObject(this, param, delay);
						}

						if (this.delay == 0) {
							finish();
						}

						return;
					case 1:
						if (looping) {
							if (game.gameStatus != 1) {
								// Param packs two nibbles: 0x23 spawns with direction 2 and enemy
								// type 3.
								byte direction = (byte)(param >> 4 & 0xF);
								byte enemyType = (byte)(param & 0xF);
								game.spawnPlayer(direction, enemyType, this, true);
							}
						} else if (commands != null) {
							finish();
						} else if (endGroup >= 0) {
							game.releaseNode(endGroup);
						}
						return;
					case 2:
						return;
					case 3:
						if (!debugEnabled) {
							return;
						}
						System.out.println("OObject>>fire>> ------------ spawn_enemy");
						game.spawnFromNode(this, (byte)this.size, true);
						return;
					case 4:
						return;
					default:
						return;
				}
			case 2:
				if (pendingEvents != null) {
					// Events run from last to first; clearing the array makes them fire only once,
					// while exit releases and commands repeat on each call.
					for (int i = -1 + pendingEvents.length; i >= 0; i--) {
						game.activateNode(pendingEvents[i]);
					}
					pendingEvents = null;
				}
				if (onExitEvents != null) {
					for (int i = -1 + onExitEvents.length; i >= 0; i--) {
						game.releaseNode(onExitEvents[i]);
					}
				}
				if (commands != null) {
					for (int i = -1 + commands.length; i >= 0; i--) {
						byte[] cmd = commands[i];
						if (cmd == null) {
							continue;
						}
						System.out.println("OObject>>fire()>>cmds[0]:" + cmd[0] + "///" + this.commands[i][1]);
						// With debugEnabled false, the first command that is neither type 0 nor
						// has 4 as its first parameter stops this and all remaining commands.
						if (!debugEnabled && cmd[0] != 0 && cmd[1] != 4) {
							return;
						}
						switch (cmd[0]) {
							case 0:
								System.out.println("CMD_LEVEL>>cmds[1]:" + cmd[1]);
								switch (cmd[1]) {
									case 0:
										if (!debugEnabled) {
											return;
										}
										game.dialogActive = true;

										if (game.hudVisible)
											game.hudVisible = false;
										break;
									case 1:
										game.dialogActive = false;

										game.dialogQueued = false;

										if ((game.player != null) && (!game.hudVisible))
										{
											game.hudVisible = true;
										}break;
									case 4:
										// If a dialog still has height but is not active, this
										// node goes to the front of pendingReleaseList and the
										// level change waits.
										if ((game.dialogHeight > 0) && (!game.dialogActive))
										{
											System.out.println("111111111111111111111AM");
											game.pendingReleaseList.add(this, game.pendingReleaseList.next);
											return;
										}

										if (game.player != null)
										{

											boolean backward = false;
											// Positions are compared in pixels against half the
											// map size, so mapWidth and mapPixelHeight are pixel
											// values.
											boolean inLeftHalf = game.player.posX >> 10 < game.mapWidth >> 1;
											boolean isUp = game.player.posY >> 10 > game.mapPixelHeight >> 1;

											System.out.println("InGame.selectedLevel--------------" + GameScreen.selectedLevel);
											// The level's facing picks the half that counts as
											// backward: 0 the left half, 1 the right, 2 when isUp,
											// 3 when not.
											switch (GameScreen.getLevelFacingById(GameScreen.selectedLevel)) {
												case 0:
													if (!inLeftHalf) break;
													backward = true; break;
												case 1:
													if (inLeftHalf) break;
													backward = true; break;
												case 2:
													if (!isUp) break;
													backward = true; break;
												case 3:
													if (isUp) break;
													backward = true;
											}

											System.out.println(backward + "______oobject__________isUp:" + isUp);
											if (backward)
											{
												game.isBack = true;
											} else {
												game.isBack = false;
											}
										}
										// A dying player is put in state 11 with a flagged level
										// change instead of advancing now; otherwise the level
										// advances when there is no player or it still has life.
										if ((game.player != null) && (game.player.isDying))
										{
											game.player.changeState(11);

											game.hasPendingLevelChange = true;
										}
										else if (game.player == null)
										{
											game.advanceLevelIfReady();
										}
										else if (game.player.life > 0) {
											game.advanceLevelIfReady();
										}break;
									case 6:
										game.dialogClosing = true;

										game.dialogVisible = false;
										break;
									case 3:
										game.setTutorialMode(); break;
									case 5:
										// The first call starts background music; later calls call
										// anchorChain instead.
										if (!game.musicOn) {
											game.musicOn = true;
											GameScreen.displayHost.bgMusic.load("bg/t_6", "midi", (byte)-1, true, (byte)0);
										}
										else {
											game.anchorChain();
										}
								}break;
							case 6:
								// cmd[2] indexes a spawner: its node is placed when it has no
								// object, otherwise its object.
								if (game.spawners[cmd[2]].associatedObject == null)
									game.levelMap.place(game.spawners[cmd[2]], game.spawners[cmd[2]].associatedObject, cmd[3], cmd[1] == 1, cmd[4]);
								else {
									game.levelMap.place(null, game.spawners[cmd[2]].associatedObject, cmd[3], cmd[1] == 1, cmd[4]);
								}break;
							case 9:
								ActionNode targetAction = game.spawners[cmd[1]];
								System.out.println("CMD_OBJECT_KILL>>>>>>>>>>>>target.associatedObject:" + targetAction.associatedObject);
								if (targetAction.associatedObject != null)
								{
									targetAction.associatedObject.markForRemoval();
								}
								else
								{
									// Without an object, delay 0 lets finish() pass its early
									// return and complete the target node.
									targetAction.delay = 0;
									targetAction.finish();
								}break;
							case 7:
								game.player.walkingTo = true;

								game.player.walkToX = this.game.spawners[cmd[1]].posX;

								game.player.walkToY = this.game.spawners[cmd[1]].posY;

								game.player.walkToAction = cmd[2];
								break;
							case 12:
								boolean isLoop = false;
								if (cmd[4] == 1)
								{
									isLoop = true;
								}

								ActionNode animTarget = this.game.spawners[cmd[1]];
								System.out.println(animTarget.associatedObject + "targetAction.posX:" + (animTarget.posX >> 10) / 16 + ">>isLoop:" + isLoop);
								if (animTarget.associatedObject != null)
								{
									animTarget.associatedObject.blockAction = cmd[2];
									// cmd[2] is the action, cmd[3] the facing, cmd[4] == 1 loops
									// and cmd[5] sets spriteMode.
									animTarget.associatedObject.setAction(cmd[2], animTarget.associatedObject.facingDir = cmd[3], true, isLoop);

									Agent agent = (Agent)animTarget.associatedObject;

									if ((agent.agentType == 7) && (cmd[2] == 2)) {
										int direction = -1;

										if (agent.facingDir == 0) {
											direction = 0;
										} else {
											direction = 1;
										}
										// The bullet starts 60 pixels right of the agent, at this
										// node's Y less 5, heading by direction 0 for facing 0,
										// else 1.
										MovingObject.createBullet(agent, this.game, agent.weaponId, (agent.posX >> 10) + 60, (this.posY >> 10) - 5, direction);
									}

									animTarget.associatedObject.spriteMode = cmd[5];
									animTarget.associatedObject.isCharging = true;
								}

								break;
							case 15:
								InGame.tutorialActive = true;

								game.tutorialNodeIndex = cmd[1];

								InGame.tutorialId = cmd[2];

								InGame.tutorialStep = 0;

								game.dialogActive = false;

								game.reservedFlag = true;

								System.out.println("教程......InGame.tutorial_index:" + InGame.tutorialId + "/////game.tutorial_event:" + game.tutorialNodeIndex);

								InGame.tutorialPromptPending = true;

								GameCanvas.keyState = 0;
								break;
							case 17:
								game.tipNodeIndex = cmd[1];
								game.handleHintToggle();
								break;
							case 4:
								game.setMapBounds(game.spawners[cmd[1]].posX, game.spawners[cmd[2]].posX);
								break;
							case 5:
								game.setMapMaxY(game.spawners[cmd[1]].posY);
								break;
							case 19:
								MovingObject agent = (Agent)game.spawners[cmd[1]].associatedObject;
								if (agent != game.player) {
									// The player never has isActive toggled, but isBoss toggles
									// for any target.
									agent.isActive = (!agent.isActive);
								}agent.isBoss = (!agent.isBoss);
								break;
							case 10:
								Agent walker = (Agent)game.spawners[cmd[1]].associatedObject;

								walker.walkingTo = true;

								walker.walkToX = game.spawners[cmd[2]].posX;

								walker.walkToY = game.spawners[cmd[2]].posY;

								walker.walkToAction = cmd[4];
								break;
							case 18:
								MovingObject swapped = (Agent)game.spawners[cmd[1]].associatedObject;
								// Only team sides 0 and 1 swap; other values are left unchanged.
								if (swapped.teamSide == 0) {
									swapped.teamSide = 1;
								} else if (swapped.teamSide == 1) {
									swapped.teamSide = 0;
								}
								break;
							case 13:
								game.hintActive = true;
								game.awaitingInput = true;

								game.reservedFlag = false;
								game.tipFinished = false;

								game.hintClosed = false;

								game.hintNodeIndex = cmd[1];

								game.hintText = game.storyLines[cmd[2]];
								System.out.println(game.hintText + "/////////game.open_tip_finish" + game.tipFinished);
								break;
							case 14:
								Agent target = (Agent)game.spawners[cmd[1]].associatedObject;

								target.pendingGroup = cmd[3];
								// A group other than -1 is released at once, so pendingGroup always
								// ends at -1.
								if (target.pendingGroup != -1) {
									game.releaseNode(target.pendingGroup);
									target.pendingGroup = -1;
								}
								break;
							case 1:
								// Every parameter byte is a node group to release.
								for (int j = 1; j < cmd.length; j++) {
									game.releaseNode(cmd[j]);
								}

								break;
							case 3:
								game.resetCamera();
								// cmd[1] picks the spawner to follow; cmd[2] == 1 passes true, and
								// cmd[3] and cmd[4] pass through.
								game.followTarget(null, game.spawners[cmd[1]].associatedObject, cmd[3], cmd[2] == 1, cmd[4]);
								break;
							case 11:
								game.dialogClosing = false;
								game.dialogQueued = true;
								game.dialogVisible = true;
								// Dialog text comes from storyLines[cmd[2]]; cmd[1] is the node
								// index stored for the dialog.
								game.dialogScript = game.storyLines[cmd[2]];
								game.loadNextTextLine();
								game.dialogNodeIndex = cmd[1];
								GameCanvas.keyState = 0;
								if (game.hudVisible) {
									game.hudVisible = false;
								}
								break;
							case 16:
								System.out.println("抛武器");
								// Parameter 0 gives the player the unit's item directly with no
								// throw.
								if (cmd[3] == 0) {
									StatefulActor unit = ActorData.createUnit((byte)35);
									InGame.currentGame.player.addItem(unit.itemId, (byte) 1);
									break;
								}
								Agent receiver = (Agent)game.spawners[cmd[1]].associatedObject;

								MovingObject thrower = (Agent)game.spawners[cmd[2]].associatedObject;
								// The bullet travels toward the receiver: direction 1 when the
								// receiver is left of the thrower.
								int direction = receiver.posX < thrower.posX ? 1 : 0;
								MovingObject.createBullet(thrower, game, cmd[3], receiver.posX >> 10, (receiver.posY >> 10) + 20, direction);

								thrower.targetIndex = cmd[4];
								thrower.wasHit = true;
								game.targetObject = receiver;
								break;
							case 25:
								game.overlayActive = true;
								System.out.println("CMD_UI_EFFECT界面效果 >>>>>>>>>>");
								System.out.println("type:" + effectNames[cmd[1]]);
								game.overlayType = cmd[1];
								System.out.println("time(s):" + cmd[2]);
								game.overlayDuration = cmd[2];
								// The overlay runs for cmd[2] from the current game time; -1 in
								// cmd[3] leaves overlayNodeIndex unchanged.
								game.overlayStart = game.gameTime;
								byte event = cmd[3];
								System.out.println("触发事件：" + event);
								if (event != -1) {
									game.overlayNodeIndex = event;
								}
								System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
								break;
						}
					}
				}
		}
	}

	public final void finish() {
		// A positive delay means the node is still counting down, so completion waits.
		if (this.delay > 0) {
			return;
		}
		this.delay = 0;
		switch (this.actionType >> 4) {
			case 0:
				boolean done = false;
				// Sub type 3 completes at once; sub type 1 spawns its first remaining wave, one
				// spawnFromNode per byte, then clears it.
				if (this.subType == 3) {
					done = true;
				} else if (this.subType == 1) {
					int k = 0;
					for (; k < this.commands.length; k++) {
						if (this.commands[k] != null) {
							break;
						}
					}
					if (k < this.commands.length) {
						for (int l = 0; l < this.commands[k].length; l++) {
							System.out.println("spawn_enemy---------------------***** actionList[i][j]:" + this.commands[k][l]);

							this.game.spawnFromNode(this, this.commands[k][l], false);
						}

						this.commands[k] = null;

						done = (k == this.commands.length);
					} else {
						done = true;
					}

					// Multi-wave nodes set stageFlags to 95 once done.
					if ((this.commands.length > 1) && (done)) this.game.stageFlags = 95;
				}
				else if (this.subType == 0) {
					// An attached object is removed first; the node counts as done only when no
					// object is left.
					if (this.associatedObject != null) {
						this.associatedObject.markForRemoval();
					} else {
						done = true;
					}
				}
				else if (this.subType == 4) {
					// Sub type 4 re-arms instead of finishing: originX is reloaded from originY,
					// which is param * 1000 on first use.
					this.delay = -1;
					if (this.originY == 0) {
						this.originX = (this.originY = this.param * 1000);
					} else {
						this.originX = this.originY;
					}
					return;
				}

				if ((done) && (this.endGroup >= 0)) this.game.releaseNode(this.endGroup);

				// Sparks and the endGroup release happen only once the node is done.
				if (!done) return;

				break;
			case 1:
				// Kind 1 releases its exit groups in forward order.
				if (this.onExitEvents != null) {
					for (int k = 0; k < this.onExitEvents.length; k++) {
						this.game.releaseNode(this.onExitEvents[k]);
					}
				}
				break;
			case 2:
				return;
			default:
				return;
		}
		// Done kind 0 and every kind 1 completion drop bonuses at the origin.
		this.game.spawnBonuses(this.pendingEvents, this.originX, this.originY, null);
	}

	public ActionNode()
	{
		this.delay = -1;
		this.counter = -1;
		hasDelay = true;

		lastCreated = this;
	}

	public final ActionNode[] toArray() {
		// Returns null for an empty list; otherwise payloads in list order, cast to ActionNode.
		if (this.size == 0) return null;
		ActionNode[] arr = new ActionNode[this.size];
		int j = 0;
		ActionNode n = this.next;
		while (n != null) {
			arr[j] = ((ActionNode)n.payload);
			n = n.next;
			j++;
		}
		return arr;
	}

	/**
	 * Inserts a new element before ref, or at the tail when ref is null; an empty list sets both
	 * ends.
	 */
	public final void add(Object content, ActionNode ref) {
		ActionNode n = new ActionNode();
		n.payload = content;
		if (ref != null) {
			n.prev = ref.prev;
			if (n.prev != null) n.prev.next = n; else {
				this.next = n;
			}
			n.next = ref;
			ref.prev = n;
		} else if (this.prev != null) {
			n.prev = this.prev;
			this.prev.next = n;
			this.prev = n;
		} else {
			this.prev = n;
			this.next = n;
		}
		this.size += 1; } 

	/**
	 * Matches by reference, not equals(); returns the element node, or null.
	 */
	public final ActionNode findNode(Object key) { for (ActionNode n = this.next; n != null; n = n.next) {
			if (n.payload == key) {
				return n;
			}
		}
		return null; }

	/**
	 * Unlinks n assuming it belongs to this list; null is ignored and n keeps its own links.
	 */
	public final void removeNode(ActionNode n)
	{
		if (n == null) return;
		if (n.prev != null) n.prev.next = n.next; else {
			this.next = n.next;
		}
		if (n.next != null) n.next.prev = n.prev; else {
			this.prev = n.prev;
		}
		this.size -= 1; } 

	public final void clear() {
		// Only the header is reset; element nodes keep their links.
		this.prev = (this.next = null);
		this.size = 0;
	}

	public static int loadTexts(String resourcePath)
	{
		DataInputStream reader = null;
		try {
			// The throwaway node sets lastCreated, whose class resolves the resource path.
			new ActionNode();
			texts = null;
			InputStream in = lastCreated.getClass().getResourceAsStream(resourcePath);
			reader = new DataInputStream(in);
			// The format is an int count followed by that many UTF strings.
			texts = new String[reader.readInt()];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = reader.readUTF();
			}
			return texts.length;
		} catch (Throwable t) {
			// Any failure, checked or not, is rethrown without being wrapped.
			throw sneakyThrow(t);
		} finally {
			// Closing the reader also closes the resource stream.
			try { if (reader != null) reader.close(); } catch (Exception e) { }
		}
	}

	public static String getText(int index) {
		// Byte indices are read as unsigned, so -1 means 255; indices past the table give a "No
		// text: " string instead of failing.
		if (index < 0) index += 256; 
		return index < texts.length ? texts[index] : new StringBuffer().append("No text: ").append(index).toString();
	}

	public static String replaceFirst(String source, String pattern, String replacement)
	{
		int idx = source.indexOf(pattern);
		String result = source;
		if (idx != -1) {
			result = new StringBuffer().append(source.substring(0, idx)).append(replacement).append(source.substring(idx + pattern.length())).toString();
		}

		return result;
	}

	public static String[] wrapText(String text, int maxWidth, Font f)
	{
		// Tokens are added to the line until it overflows; the line then falls back to the
		// previous token end, or, if a single token is too wide, to its widest prefix that fits.
		Vector lines = new Vector();
		int len = text.length();
		int pos = 0; String currentLine = null;
		while (true) {
			int nextNewline = text.indexOf('\n', pos);
			int tokenEnd = pos;
			while (true) {
				int lastTokenEnd = tokenEnd;
				String lastLine = currentLine;

				tokenEnd = findBreak(text, tokenEnd);

				// A newline inside the token cuts the line there; tokenEnd++ then skips the
				// newline itself.
				if ((nextNewline >= 0) && (nextNewline < tokenEnd)) {
					tokenEnd = nextNewline;
				}

				currentLine = text.substring(pos, tokenEnd).trim();

				if (f.stringWidth(currentLine) > maxWidth)
				{
					if (lastTokenEnd == pos) {
						for (int i = currentLine.length() - 1; i > 0; i--) {
							String prefix = currentLine.substring(0, i);
							if (f.stringWidth(prefix) <= maxWidth) {
								tokenEnd = lastTokenEnd + i;
								currentLine = prefix;
								break;
							}
						}
					} else {
						tokenEnd = lastTokenEnd;
						currentLine = lastLine;
					}
				} else if (tokenEnd == nextNewline)
					tokenEnd++;
				else if (tokenEnd < len) {
					// The line still fits and text remains, so another token is tried.
					continue;
				}

				lines.addElement(currentLine);

				// Example: if "ab cd" fits but "ab cd ef" does not, "ab cd" is emitted and
				// wrapping resumes at index 6.
				pos = tokenEnd;

				if (tokenEnd >= len) {
					String[] arr = new String[lines.size()];
					lines.copyInto(arr);
					return arr;
				}
				break;
			}
		}
	}

	private static int findBreak(String text, int pos) {
		char c = text.charAt(pos);
		// A CJK character is a token by itself, so such text can break after any character.
		if (isCjkChar(c)) {
			return pos + 1;
		}

		while (text.indexOf(' ', pos) == 0) {
			pos++;
		}

		// The token ends just past the next space, or at the end of the text, so "ab cd" from 0
		// gives 3.
		int end = text.indexOf(' ', pos);
		if (end == -1)
			end = text.length();
		else {
			end++;
		}

		// Text before a CJK character breaks just before it.
		for (int i = pos + 1; i < end; i++) {
			if (isCjkChar(text.charAt(i))) {
				return i;
			}
		}

		return end;
	}

	// CJK ideographs and syllables, compatibility ideographs and full-width forms break anywhere.
	private static boolean isCjkChar(int c) {
		// In hex the ranges are 0x2E80 to 0xABFF, 0xF900 to 0xFAFF and 0xFF00 to 0xFFDF.
		return ((c >= 11904) && (c < 44032)) || ((c >= 63744) && (c < 64256)) || ((c >= 65280) && (c < 65504));
	}

	/**
	 * The cast to T is erased, so a checked exception escapes without a throws clause; the return
	 * type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
