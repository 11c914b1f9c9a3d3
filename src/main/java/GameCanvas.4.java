import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameCallback, Runnable {
	int cursorCol;
	int screenWidth;
	int screenHeight;
	static boolean fileWritable = true;

	boolean paused;
	boolean downPressed;// 键盘是否按下了
	boolean leftPressed;
	boolean rightPressed;
	int frameCount;

	Enemy[] sprites;
	Player2 hero;
	boolean paused2;
	/**
	 * 1-based and ranges 1 to 40. Array access uses selectedSlot - 1.
	 */
	private int selectedSlot;// 当前选择的背包位置
	private boolean confirming;
	private boolean pauseRequested;
	boolean dirty2;
	boolean active2;
	private String dialogLine1;
	private String descText;
	int[] stats;
	private DataInputStream dataStream;// 道具介绍读取
	/**
	 * Phases 5, 6 and 7 cost 200, 300 and 500 gold.
	 */
	private byte bossPhase;// 5、6、7 对应三种鉴定
	private boolean buying;
	private int gold;// 列表文件中要读取的编号
	private byte[] inventory;
	private boolean confirmPending;
	private boolean confirmYes;// 确认框里选中了“是”
	private byte itemKind;
	private String itemName;// 道具名
	private String itemDesc;// 说明
	private int speedChoice;
	boolean dirty;
	Image dialogImage;
	Image dialogBorderImage;
	Image playerHeadImage;
	private Image dialogNameplateAlt;
	private boolean fading;
	private String messageText;// 提示信息
	private boolean netReady;

	// 用第一个空闲的精灵发射，方向和速度随机
	private void launchSprite(byte type, int x, int y, int unused, int arg1, int arg2, int arg3) {
		// Only the first inactive sprite is used. If all are active, nothing launches. The fourth
		// argument is ignored.
		int idx = 0;
		while (idx < sprites.length) {
			if (sprites[idx].active) {
				idx++;
				continue;
			}
			// Picks at random one of two direction values (-90 or screenWidth) and one of three
			// speeds (60, 78 or 89).
			if (randomInt(2) == 1) {
				speedChoice = randomInt(3);
				if (speedChoice == 0) {
					sprites[idx].launch(type, x, y, 0, -90, 60, arg1, arg2, arg3);
					return;
				}
				if (speedChoice == 1) {
					sprites[idx].launch(type, x, y, 0, -90, 78, arg1, arg2, arg3);
					return;
				}
				if (speedChoice == 2) {
					sprites[idx].launch(type, x, y, 0, -90, 89, arg1, arg2, arg3);
					return;
				}
			} else {
				speedChoice = randomInt(3);
				if (speedChoice == 0) {
					sprites[idx].launch(type, x, y, 0, screenWidth, 60, arg1, arg2, arg3);
					return;
				}
				if (speedChoice == 1) {
					sprites[idx].launch(type, x, y, 0, screenWidth, 78, arg1, arg2, arg3);
					return;
				}
				if (speedChoice == 2) {
					sprites[idx].launch(type, x, y, 0, screenWidth, 89, arg1, arg2, arg3);
					return;
				}
			}
			break;
		}
	}

	final void clearKeyFlags() {
		paused = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
	}

	private void releaseImages3() {
		// The image references are dropped and dirty is set so the next paint rebuilds what it
		// needs. The dialog texts are cleared as well.
		dirty = true;
		if (playerHeadImage != null) {
			playerHeadImage = null;
		}

		if (dialogNameplateAlt != null) {
			dialogNameplateAlt = null;
		}

		if (dialogImage != null) {
			dialogImage = null;
		}

		if (dialogBorderImage != null) {
			dialogBorderImage = null;
		}

		dialogLine1 = null;
		descText = null;
	}

	// 读取道具表 itemList.txt
	// String itemName 名字 ，String itemDesc 介绍
	private void loadItemInfo() {
		try {
			dataStream = new DataInputStream(getClass().getResourceAsStream("/itemList.txt"));
			// Each record is a byte id, a UTF name, a UTF description and an int. Records are
			// skipped until the id of the selected hero item matches. No match runs into end of
			// file, which leaves the name and description empty.
			while (dataStream.readByte() != hero.inventory[selectedSlot - 1][0]) {
				dataStream.readUTF();
				dataStream.readUTF();
				dataStream.readInt();
			}
			itemName = dataStream.readUTF();
			itemDesc = dataStream.readUTF();
			dataStream.close();
		} catch (Exception exception) {
			itemName = "";
			itemDesc = "";
			try {
				dataStream.close();
			} catch (Exception exception2) {
			}
		}
	}

	// 移动光标
	private void moveCursor(int key) {
		// Slots are 1-based in five rows of 8. Keypad 4 and 6 (codes 52 and 54) wrap within the
		// row, for example 1 to 8 and 8 to 1. Keypad 2 and 8 wrap across rows, so slot 3 goes up
		// to 35 and slot 35 goes down to 3.
		if (key == -3 || key == 52) {
			if (selectedSlot == 1)
				selectedSlot = 8;
			else if (selectedSlot == 9)
				selectedSlot = 16;
			else if (selectedSlot == 17)
				selectedSlot = 24;
			else if (selectedSlot == 25)
				selectedSlot = 32;
			else if (selectedSlot == 33)
				selectedSlot = 40;
			else
				selectedSlot--;
		}
		if (key == -4 || key == 54) {
			if (selectedSlot == 8)
				selectedSlot = 1;
			else if (selectedSlot == 16)
				selectedSlot = 9;
			else if (selectedSlot == 24)
				selectedSlot = 17;
			else if (selectedSlot == 32)
				selectedSlot = 25;
			else if (selectedSlot == 40)
				selectedSlot = 33;
			else
				selectedSlot++;
		}
		if (key == -1 || key == 50) {
			// Rows are 8 slots apart, so adding 32 moves from the top row to the bottom row.
			if (selectedSlot <= 8)
				selectedSlot += 32;
			else
				selectedSlot -= 8;
		}
		if (key == -2 || key == 56) {
			if (selectedSlot > 32)
				selectedSlot -= 32;
			else
				selectedSlot += 8;
		}
		loadItemInfo();
	}

	private void handleSlotKey(int key) {
		if (itemKind == 0) {
			if (confirmPending) {
				if (key == -3 || key == 52)
					confirmYes = false;
				if (key == -4 || key == 54)
					confirmYes = true;
				if (key == -5 || key == -6 || key == 53) {
					confirmPending = false;
					// Accepting while confirmYes is set only refreshes the name and text and
					// returns. The purchase below runs only when the other choice was active.
					if (confirmYes) {
						confirmYes = false;
						dataStream = new DataInputStream(getClass().getResourceAsStream("/itemList.txt"));
						try {
							while (true) {
								// The cursor reaches slot 40 but the shop list holds 20 entries,
								// so slots past 20 show empty text instead of indexing out of
								// range.
								if (selectedSlot - 1 >= inventory.length) {
									itemName = "";
									itemDesc = "";
									return;
								}
								if (dataStream.readByte() == inventory[selectedSlot - 1]) {
									itemName = dataStream.readUTF();
									itemDesc = dataStream.readUTF();
									dataStream.close();
									return;
								}
								dataStream.readUTF();
								dataStream.readUTF();
								dataStream.readInt();
							}
						} catch (Exception exception) {
							itemName = "";
							itemDesc = "";
							try {
								dataStream.close();
							} catch (Exception exception2) {
							}
						}
						return;
					}
					dataStream = new DataInputStream(getClass().getResourceAsStream("/itemList.txt"));
					try {
						while (true) {
							if (selectedSlot - 1 >= inventory.length) {
								itemName = "";
								itemDesc = "";
								break;
							}
							if (dataStream.readByte() == inventory[selectedSlot - 1]) {
								itemName = dataStream.readUTF();
								itemDesc = dataStream.readUTF();
								dataStream.close();
								break;
							}
							dataStream.readUTF();
							dataStream.readUTF();
							dataStream.readInt();
						}
					} catch (Exception exception) {
						itemName = "";
						itemDesc = "";
						try {
							dataStream.close();
						} catch (Exception exception2) {
						}
					}
					// Any result other than 1 or 2 is forced back to 0, so this handler keeps
					// taking keys. A result of 1 or 2 stops all handling here, because every
					// branch requires itemKind == 0.
					itemKind = hero.purchaseItem(inventory[selectedSlot - 1]);
					if (itemKind != 1 && itemKind != 2)
						itemKind = 0;
				}
			} else {
				if (key == -3 || key == 52)
					if (selectedSlot == 1)
						selectedSlot = 8;
					else if (selectedSlot == 9)
						selectedSlot = 16;
					else if (selectedSlot == 17)
						selectedSlot = 24;
					else if (selectedSlot == 25)
						selectedSlot = 32;
					else if (selectedSlot == 33)
						selectedSlot = 40;
					else
						selectedSlot--;
				if (key == -4 || key == 54)
					if (selectedSlot == 8)
						selectedSlot = 1;
					else if (selectedSlot == 16)
						selectedSlot = 9;
					else if (selectedSlot == 24)
						selectedSlot = 17;
					else if (selectedSlot == 32)
						selectedSlot = 25;
					else if (selectedSlot == 40)
						selectedSlot = 33;
					else
						selectedSlot++;
				if (key == -1 || key == 50)
					if (selectedSlot <= 8)
						selectedSlot += 32;
					else
						selectedSlot -= 8;
				if (key == -2 || key == 56)
					if (selectedSlot > 32)
						selectedSlot -= 32;
					else
						selectedSlot += 8;
				dataStream = new DataInputStream(getClass().getResourceAsStream("/itemList.txt"));
				try {
					while (true) {
						if (selectedSlot - 1 >= inventory.length) {
							itemName = "";
							itemDesc = "";
							break;
						}
						if (dataStream.readByte() == inventory[selectedSlot - 1]) {
							itemName = dataStream.readUTF();// 名字
							itemDesc = dataStream.readUTF();
							dataStream.close();
							break;
						}
						dataStream.readUTF();// 名字
						dataStream.readUTF();// 介绍
						dataStream.readInt();
					}
				} catch (Exception exception) {
					itemName = "";
					itemDesc = "";
					try {
						dataStream.close();
					} catch (Exception exception2) {
					}
				}
				if ((key == -5 || key == -6 || key == 53) && selectedSlot - 1 < inventory.length
						&& inventory[selectedSlot - 1] != -1) {
					dataStream = new DataInputStream(getClass().getResourceAsStream("/itemList.txt"));
					try {
						while (true) {
							if (selectedSlot - 1 >= inventory.length) {
								itemName = "";
								itemDesc = "";
								break;
							}
							if (dataStream.readByte() == inventory[selectedSlot - 1]) {
								itemName = dataStream.readUTF();// 名字
								dataStream.readUTF();// 介绍
								// On select, the display name gets "--" and the record's int
								// appended. For example, an int of 150 gives "name--150". itemDesc
								// is left as it was.
								itemName = new StringBuffer(String.valueOf(itemName)).append("--").append(
										String.valueOf(dataStream.readInt())).toString();
								dataStream.close();
								break;
							}
							dataStream.readUTF();// 名字
							dataStream.readUTF();// 介绍
							dataStream.readInt();
						}
					} catch (Exception exception) {
						itemName = "";
						itemDesc = "";
						try {
							dataStream.close();
						} catch (Exception exception2) {
						}
					}
					confirmPending = true;
				}
				// The back key leaves the shop and sets buying before the images are released.
				if (key == -7) {
					confirming = false;
					buying = true;
					releaseImages();
				}
			}
		}
	}

	private void handleShopKey(int key) {
		if (confirmPending) {
			if (key == -3 || key == 52)
				confirmYes = false;
			if (key == -4 || key == 54)
				confirmYes = true;
			if (key == -5 || key == -6 || key == 53) {
				confirmPending = false;
				// Here too an active confirmYes only clears the flag. The gold is charged and the
				// appraisal runs only on the other choice.
				if (confirmYes)
					confirmYes = false;
					// 鉴定道具，花费200金币
				else if (bossPhase == 5) {
					netReady = true;
					hero.money -= 200;
					// The charge is taken before the switch, so a level outside 1 to 9 still costs
					// the gold but leaves the slot unchanged. Each level maps to a range of new
					// ids starting at 23 via randomInt(level).
					switch (hero.inventory[selectedSlot - 1][1]) {
					case 1:
						hero.initItemSlot((byte) (randomInt(2) + 23), (byte) (selectedSlot - 1));
						break;
					case 2:
						hero.initItemSlot((byte) (randomInt(2) + 23), (byte) (selectedSlot - 1));
						break;
					case 3:
						hero.initItemSlot((byte) (randomInt(3) + 23), (byte) (selectedSlot - 1));
						break;
					case 4:
						hero.initItemSlot((byte) (randomInt(4) + 23), (byte) (selectedSlot - 1));
						break;
					case 5:
						hero.initItemSlot((byte) (randomInt(5) + 23), (byte) (selectedSlot - 1));
						break;
					case 6:
						hero.initItemSlot((byte) (randomInt(6) + 23), (byte) (selectedSlot - 1));
						break;
					case 7:
						hero.initItemSlot((byte) (randomInt(7) + 23), (byte) (selectedSlot - 1));
						break;
					case 8:
						hero.initItemSlot((byte) (randomInt(8) + 23), (byte) (selectedSlot - 1));
						break;
					case 9:
						hero.initItemSlot((byte) (randomInt(9) + 23), (byte) (selectedSlot - 1));
						break;
					default:
						break;
					}
				} else if (bossPhase == 6) {
					netReady = true;
					hero.money -= 300;
					byte newItemType;
					// Phase 6 ids: levels 1 to 3 give 3 plus randomInt(n). From level 4, a roll
					// below 6 gives id roll+2 and any higher roll gives roll+31. For example, a
					// roll of 7 yields id 38.
					switch (hero.inventory[selectedSlot - 1][1]) {

					case 1:
						hero.initItemSlot((byte) (randomInt(3) + 3), (byte) (selectedSlot - 1));
						break;
					case 2:
						hero.initItemSlot((byte) (randomInt(4) + 3), (byte) (selectedSlot - 1));
						break;
					case 3:
						hero.initItemSlot((byte) (randomInt(5) + 3), (byte) (selectedSlot - 1));
						break;
					case 4:
						if ((newItemType = (byte) randomInt(9)) < 6)
							hero.initItemSlot((byte) (newItemType + 2), (byte) (selectedSlot - 1));
						else
							hero.initItemSlot((byte) (newItemType + 31), (byte) (selectedSlot - 1));
						break;
					case 5:
						if ((newItemType = (byte) randomInt(10)) < 6)
							hero.initItemSlot((byte) (newItemType + 2), (byte) (selectedSlot - 1));
						else
							hero.initItemSlot((byte) (newItemType + 31), (byte) (selectedSlot - 1));
						break;
					case 6:
						if ((newItemType = (byte) randomInt(11)) < 6)
							hero.initItemSlot((byte) (newItemType + 2), (byte) (selectedSlot - 1));
						else
							hero.initItemSlot((byte) (newItemType + 31), (byte) (selectedSlot - 1));
						break;
					case 7:
						if ((newItemType = (byte) randomInt(14)) < 6)
							hero.initItemSlot((byte) (newItemType + 2), (byte) (selectedSlot - 1));
						else
							hero.initItemSlot((byte) (newItemType + 31), (byte) (selectedSlot - 1));
						break;
					case 8:
						if ((newItemType = (byte) randomInt(15)) < 6)
							hero.initItemSlot((byte) (newItemType + 2), (byte) (selectedSlot - 1));
						else
							hero.initItemSlot((byte) (newItemType + 31), (byte) (selectedSlot - 1));
						break;
					case 9:
						if ((newItemType = (byte) randomInt(16)) < 6)
							hero.initItemSlot((byte) (newItemType + 2), (byte) (selectedSlot - 1));
						else
							hero.initItemSlot((byte) (newItemType + 31), (byte) (selectedSlot - 1));
						break;
					default:
						break;
					}
				} else if (bossPhase == 7) {
					netReady = true;
					hero.money -= 500;
					// Phase 7 ids are 8 plus randomInt(n), with n growing from 2 at level 1 to 12
					// at level 9.
					switch (hero.inventory[selectedSlot - 1][1]) {

					case 1:
						hero.initItemSlot((byte) (randomInt(2) + 8), (byte) (selectedSlot - 1));
						break;
					case 2:
						hero.initItemSlot((byte) (randomInt(3) + 8), (byte) (selectedSlot - 1));
						break;
					case 3:
						hero.initItemSlot((byte) (randomInt(4) + 8), (byte) (selectedSlot - 1));
						break;
					case 4:
						hero.initItemSlot((byte) (randomInt(5) + 8), (byte) (selectedSlot - 1));
						break;
					case 5:
						hero.initItemSlot((byte) (randomInt(7) + 8), (byte) (selectedSlot - 1));
						break;
					case 6:
						hero.initItemSlot((byte) (randomInt(8) + 8), (byte) (selectedSlot - 1));
						break;
					case 7:
						hero.initItemSlot((byte) (randomInt(10) + 8), (byte) (selectedSlot - 1));
						break;
					case 8:
						hero.initItemSlot((byte) (randomInt(11) + 8), (byte) (selectedSlot - 1));
						break;
					case 9:
						hero.initItemSlot((byte) (randomInt(12) + 8), (byte) (selectedSlot - 1));
						break;
					default:
						break;
					}
				}
				loadItemInfo();
			}
		} else {
			// Every key moves the cursor first and reloads the item text, so the slot checked
			// below is the one after the move.
			moveCursor(key);
			if (key == -5 || key == -6 || key == 53) {
				// The item id is checked before the gold. Phases 5, 6 and 7 accept only ids 20, 21
				// and 22 and need 200, 300 and 500 gold.
				if (bossPhase == 5) {
					if (hero.inventory[selectedSlot - 1][0] != 20) {
						fading = true;
						messageText = "无法鉴定";
						return;
					}
					if (hero.money < 200) {
						fading = true;
						messageText = "金币不足";
						return;
					}
				} else if (bossPhase == 6) {
					if (hero.inventory[selectedSlot - 1][0] != 21) {
						fading = true;
						messageText = "无法鉴定";
						return;
					}
					if (hero.money < 300) {
						fading = true;
						messageText = "金币不足";
						return;
					}
				} else if (bossPhase == 7) {
					if (hero.inventory[selectedSlot - 1][0] != 22) {
						fading = true;
						messageText = "无法鉴定";
						return;
					}
					if (hero.money < 500) {
						fading = true;
						messageText = "金币不足";
						return;
					}
				}
				if (hero.inventory[selectedSlot - 1][0] != -1) {
					try {
						dataStream = new DataInputStream(getClass().getResourceAsStream("/itemList.txt"));
						while (dataStream.readByte() != hero.inventory[selectedSlot - 1][0]) {
							dataStream.readUTF();// 名字
							dataStream.readUTF();// 介绍
							dataStream.readInt();
						}
						itemName = dataStream.readUTF(); // 名字
						dataStream.readUTF();
						itemName = new StringBuffer(String.valueOf(itemName)).append("--").append(
								String.valueOf(dataStream.readInt())).toString();
						dataStream.close();
					} catch (Exception exception) {
						itemName = "";
						itemDesc = "";
						try {
							dataStream.close();
						} catch (Exception exception2) {
						}
					}
					confirmPending = true;
				}
			}
			if (key == -7) {
				pauseRequested = false;
				buying = true;
				releaseImages();
			}
		}
	}

	// 从 /<fileName>.txt 中读取编号为 gold 的那一组道具，最多20个，以"@"结束
	private void loadSlotFile(String fileName) {
		dataStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer("/").append(fileName).append(
				".txt").toString()));
		Object placeholder = null;
		inventory = new byte[20];
		for (int idx = 0; idx < 20; idx++)
			inventory[idx] = -1;// byte[20]填充-1
		try {
			String line = dataStream.readUTF();
			while (true) {
				// The group number is read only after an "@". A non-matching number is consumed
				// and scanning continues with the next string.
				if (line.equals("@") && dataStream.readInt() == gold) {
					String entry;
					// Entries are decimal strings parsed as byte ids, stopping at "@" or after 20.
					// Unfilled slots keep -1, which marks them as empty. If the group is missing,
					// end of file throws and the list stays all -1. If an entry fails to parse,
					// the entries read before it are kept.
					for (int idx = 0; idx < 20 && !(entry = dataStream.readUTF()).equals("@"); idx++)
						inventory[idx] = Byte.parseByte(entry);
					dataStream.close();
					return;
				}
				line = dataStream.readUTF();
			}
		} catch (Exception exception) {
			itemName = "";
			itemDesc = "";
			try {
				dataStream.close();
			} catch (Exception exception2) {
			}
		}
	}
}
