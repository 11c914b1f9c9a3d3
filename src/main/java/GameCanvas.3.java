import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the game loop on its own thread. Each pass runs one mode, tested in this order:
 * canMove (exploring), battleMode, ending, battleMode2 (intro sequence). It then repaints and
 * sleeps.
 */
public final class GameCanvas extends Canvas implements GameCallback, Runnable {

	private int frameDelay;
	private long frameStart;
	private int frameTime;
	private long lastTickTime;
	int frameCount;
	int screenWidth;
	int screenHeight;
	static boolean running = true;
	boolean paused;
	boolean leftPressed;
	boolean downPressed;
	int cursorCol;
	int cursorRow;
	int stage2;
	/**
	 * Horizontal scroll in pixels. The code negates it to get the distance scrolled, so it becomes
	 * more negative as the view moves right.
	 */
	private static int cameraOffset;
	Enemy[] sprites;
	Effect[] effects;
	Player2 hero;
	private Enemy currentEffect;
	private int activePanel;
	private boolean hasNearby;
	int coinCount;
	int chapter;
	boolean battleMode2;
	private boolean gameOver;
	boolean dirty;
	private boolean bounceUp;
	/**
	 * Indexed [row][column]. A positive byte is an enemy kind to spawn in that cell. Columns up to
	 * 59 are read, so every row needs at least 60 entries.
	 */
	private byte[][] tileMap;
	private int cameraTile;
	private int mapBottomRow;
	private int lastCameraTile;
	private int lastTargetTile;
	public int displayZoom;
	public int displayMode;
	boolean hasKey;
	private String dialogLine1;
	private String descText;
	int[] stats;
	private byte bossPhase;
	int experience;
	int coins2;
	boolean bossSpawned;
	int coins;
	int comboCount;
	boolean bossPresent;
	private boolean canAct;
	Image dialogImage;
	Image dialogBorderImage;
	Image groundImage;
	Image hourseImage;
	Image recoveryShopImage;
	Image tarkImage;
	Image lunaImage;
	Image kuerImage;
	Image oldManImage;
	Image playerHeadImage;
	private Image dialogNameplateAlt;
	private Image backgroundImage;
	static boolean canMove;
	boolean battleMode;
	private boolean hudVisible;
	private boolean hudRetracting;
	private int cursorX;
	private int comboTimer;
	private long battleElapsed;
	private byte dialogState;
	private long elapsedTime;
	private int fadeValue;
	private boolean autoFire;
	private String caption;
	private int bobOffset;
	private int bobStep;
	private int leafX2;
	private int leafY2;
	private int leafX3;
	private int leafY3;
	private boolean pulseUp;
	private boolean showInventory;
	private boolean actionDone;
	int stage;
	private byte branch;
	private boolean showMessage;
	private String message;
	private byte itemFlag;
	boolean ending;
	private boolean resultVisible;
	private int blinkCounter;
	private boolean finished;

	/**
	 * Never returns except from the ending branch. Every pass ends with the shared
	 * repaint-and-sleep step.
	 */
	public final void run() {
		while (true) {
			if (canMove) {
				// The save runs once: finished is cleared afterwards. The message flags are set
				// before the repaint request and cleared only after all five saves.
				if (finished) {
					showMessage = true;
					resultVisible = true;
					message = "正在保存数据";
					repaint();
					saveCore(true);
					saveStats(true);
					saveProfile(true);
					saveFirstColumn(true);
					saveSecondColumn(true);
					resultVisible = false;
					showMessage = false;
					finished = false;
				} else {
					// Zero means no previous tick. Seeding it here keeps the first delta near
					// zero.
					if (lastTickTime == 0L)
						lastTickTime = System.currentTimeMillis();
					updateMovement();
					// Scroll-distance triggers. They stop free movement and advance the stage, and
					// that tick skips spawning and updates.
					if (-cameraOffset <= 580 && stage == 13) {
						hero.setState(1);
						stage = 14;
						bossPresent = true;
						dirty = true;
						canMove = false;
					} else if (-cameraOffset >= 600 && stage == 59) {
						hero.setState(1);
						stage = 60;
						canMove = false;
						dirty = true;
						bossPresent = true;
					} else {
						// The tile is 16 px wide, and cameraTile is only refreshed once the scroll
						// passes 10 px. For example, cameraOffset -100 gives tile 6.
						if (-cameraOffset > 10)
							cameraTile = -cameraOffset / 16;
						if (cameraTile < 0)
							cameraTile = 0;
						// This is the column at the right screen edge, clamped to the last map
						// column (59).
						mapBottomRow = cameraTile + screenWidth / 16;
						if (mapBottomRow >= 59)
							mapBottomRow = 59;
						// spawn the tile map's enemies as their columns come into view
						if (bounceUp) {
							// This only rescans when cameraTile changes. It checks the ten columns
							// ending at cameraTile, so the left side is filled in. bounceUp is
							// also flipped by the intro's bobbing in state 10, so the mode depends
							// on where that animation stopped.
							if (lastCameraTile != cameraTile) {
								for (int i = 0; i < tileMap.length; i++) {
									for (int j = 0; j < 10; j++) {
										if (cameraTile - j >= 0
												&& tileMap[i][cameraTile - j] > 0) {
											// An enemy kind is skipped while any active sprite
											// already has that kind, so at most one of each kind
											// is live. If no inactive slot exists, the cell is
											// dropped until the column changes again.
											boolean flag2 = true;
											for (int l1 = 0; l1 < sprites.length; l1++)
												if (sprites[l1].kind == tileMap[i][cameraTile
														- j]
														&& sprites[l1].active) {
													flag2 = false;
													break;
												}
											if (flag2)
												for (int i2 = 0; i2 < sprites.length; i2++)
													if (!sprites[i2].active) {
														// x is in screen coordinates. For example, column 12
														// with cameraOffset -100 gives 12*16-100 = 92. y is
														// row*16.
														sprites[i2].spawnAt(
																tileMap[i][cameraTile
																		- j],
																(cameraTile - j)
																		* 16
																		+ cameraOffset,
																i * 16);
														break;
													}
										}
									}

								}

								lastCameraTile = cameraTile;
							}
						} else if (lastTargetTile != mapBottomRow) {
							for (int k = 0; k < tileMap.length; k++)
								if (tileMap[k][mapBottomRow] > 0) {
									boolean flag1 = true;
									for (int j1 = 0; j1 < sprites.length; j1++)
										if (sprites[j1].kind == tileMap[k][mapBottomRow]
												&& sprites[j1].active) {
											flag1 = false;
											break;
										}
									if (flag1)
										for (int k2 = 0; k2 < sprites.length; k2++)
											if (!sprites[k2].active) {
												sprites[k2]
														.spawnAt(
																tileMap[k][mapBottomRow],
																mapBottomRow
																		* 16
																		+ cameraOffset,
																k * 16);
												break;
											}
								}

							lastTargetTile = mapBottomRow;
						}
						// order active sprites by their bottom edge for drawing
						for (int l = 0; l < sprites.length; l++)
							if (sprites[l].active) {
								// Each active entry is swapped with any active entry whose bottom
								// edge is lower. Over all pairs this sorts the active sprites by
								// ascending bottom edge. Inactive slots never move, and ties are
								// not swapped.
								for (int k1 = 0; k1 < sprites.length; k1++) {
									if (!sprites[k1].active
											|| sprites[k1].posY
													+ sprites[k1].height <= sprites[l].posY
													+ sprites[l].height)
										continue;
									// currentEffect serves only as the swap temporary here.
									currentEffect = sprites[l];
									sprites[l] = sprites[k1];
									sprites[k1] = currentEffect;
								}

							}

						// This finds the first sprite, in depth order, whose bottom edge is below
						// the hero's. activePanel marks where the hero falls among the sorted
						// sprites.
						for (int i1 = 0; i1 < sprites.length; i1++)
							if (sprites[i1].active)
								if (hero.posY + hero.height < sprites[i1].posY
										+ sprites[i1].height) {
									activePanel = i1;
									hasNearby = true;
									break;
								} else {
									hasNearby = false;
								}

						// Sprites update before the hero, and both update after sorting, so this
						// tick's moves are sorted on the next tick.
						for (int j2 = 0; j2 < sprites.length; j2++)
							sprites[j2].update();

						hero.update();
						// Stamped after the updates. The battle branch measures its delta from
						// this value.
						lastTickTime = System.currentTimeMillis();
					}
				}
			} else if (battleMode) {
				if (lastTickTime == 0L)
					lastTickTime = System.currentTimeMillis();
				updateMovement();
				// Accumulates real milliseconds between ticks. It is not reset here, so once past
				// 2000 ms the wave check runs every tick.
				battleElapsed += System.currentTimeMillis() - lastTickTime;
				// displayMode caps comboCount and displayZoom caps coins. Each case sets new caps
				// after calling layoutSprites. A chapter or stage2 value with no case spawns
				// nothing and leaves the caps as they are.
				if (battleElapsed > 2000L
						&& comboCount < displayMode
						&& coins < displayZoom)
					switch (chapter) {
					case 10:
						layoutSprites((byte) 16, 320, 25, 0, 3, 20, 3);
						displayMode = 100;
						displayZoom = 3;
						break;
					case 9:
						switch (stage2) {
						case 0:
						case 1:
							layoutSprites((byte) 19, 966, 170, 0, 65, 50, 2);
							displayMode = 15;
							displayZoom = 2;
							break;
						case 2:
						case 3:
							layoutSprites((byte) 15, 1764, 220, 0, 90, 70, 2);
							displayMode = 15;
							displayZoom = 2;
							break;
						}
						break;
					case 8:
						switch (stage2) {
						case 0:
							layoutSprites((byte) 15, 2000, 380, 0, 100, 80, 7);
							displayMode = 20;
							displayZoom = 3;
							break;
						case 1:
							layoutSprites((byte) 15, 2000, 380, 0, 100, 80, 8);
							displayMode = 20;
							displayZoom = 3;
							break;
						case 2:
							layoutSprites((byte) 15, 2000, 380, 0, 100, 80, 7);
							displayMode = 20;
							displayZoom = 3;
							break;
						case 3:
							layoutSprites((byte) 15, 2000, 380, 0, 100, 80, 8);
							displayMode = 20;
							displayZoom = 3;
							break;
						case 4:
							layoutSprites((byte) 15, 15000, 450, 0, 1000, 1000, 9);
							displayMode = 2;
							displayZoom = 1;
							break;
						}
						break;
					case 7:
						switch (stage2) {
						case 0:
							layoutSprites((byte) 18, 1900, 320, 0, 100, 80, 7);
							displayMode = 20;
							displayZoom = 3;
							break;
						case 1:
							layoutSprites((byte) 18, 2000, 330, 0, 100, 80, 8);
							displayMode = 20;
							displayZoom = 3;
							break;
						case 2:
							layoutSprites((byte) 19, 2000, 380, 0, 100, 80, 7);
							displayMode = 20;
							displayZoom = 3;
							break;
						case 3:
							layoutSprites((byte) 19, 2480, 380, 0, 100, 80, 8);
							displayMode = 20;
							displayZoom = 3;
							break;
						case 4:
							layoutSprites((byte) 15, 12600, 420, 0, 1000, 1000, 9);
							displayMode = 2;
							displayZoom = 1;
							break;
						}
						break;
					case 6:
						switch (stage2) {
						case 0:
							layoutSprites((byte) 18, 1800, 310, 0, 130, 60, 7);
							displayMode = 20;
							displayZoom = 3;
							break;
						case 1:
							layoutSprites((byte) 17, 1900, 320, 0, 130, 60, 8);
							displayMode = 20;
							displayZoom = 3;
							break;
						case 2:
							layoutSprites((byte) 18, 2000, 330, 0, 100, 80, 7);
							displayMode = 20;
							displayZoom = 3;
							break;
						case 3:
							layoutSprites((byte) 18, 2100, 340, 0, 100, 80, 8);
							displayMode = 20;
							displayZoom = 3;
							break;
						case 4:
							layoutSprites((byte) 19, 12600, 420, 0, 1000, 1000, 9);
							displayMode = 2;
							displayZoom = 1;
							break;
						}

						break;
					case 5:
						switch (stage2) {
						case 0:
							layoutSprites((byte) 16, 1700, 300, 0, 120, 60, 7);
							displayMode = 20;
							displayZoom = 1;
							break;
						case 1:
							layoutSprites((byte) 17, 1800, 310, 0, 120, 60, 7);
							displayMode = 20;
							displayZoom = 2;
							break;
						case 2:
							layoutSprites((byte) 16, 1900, 320, 0, 120, 60, 8);
							displayMode = 20;
							displayZoom = 3;
							break;
						case 3:
							layoutSprites((byte) 17, 2000, 330, 0, 120, 60, 8);
							displayMode = 20;
							displayZoom = 3;
							break;
						case 4:
							layoutSprites((byte) 16, 12000, 420, 0, 1000, 1000, 9);
							displayMode = 2;
							displayZoom = 1;
							break;
						}
						break;
					case 4:
						switch (stage2) {
						case 0:
							layoutSprites((byte) 19, 1100, 90, 0, 80, 45, 5);
							displayMode = 15;
							displayZoom = 2;
							break;
						case 1:
							layoutSprites((byte) 15, 1350, 190, 0, 90, 45, 5);
							displayMode = 15;
							displayZoom = 2;
							break;
						case 2:
							layoutSprites((byte) 19, 1470, 100, 0, 83, 50, 6);
							displayMode = 15;
							displayZoom = 2;
							break;
						case 3:
							layoutSprites((byte) 19, 1600, 210, 0, 86, 50, 7);
							displayMode = 15;
							displayZoom = 3;
							break;
						case 4:
							// At stage 54 (and likewise stage 34 in chapter 2, and stages 7 and 8
							// in chapter 1), the fifth wave is not laid out and the caps stay
							// unchanged.
							if (stage != 54) {
								layoutSprites((byte) 19, 1764, 220, 0, 90, 60, 7);
								displayMode = 15;
								displayZoom = 3;
							}
							break;
						}

						break;
					case 3:
						switch (stage2) {
						case 0:
							layoutSprites((byte) 18, 500, 60, 0, 52, 35, 5);
							displayMode = 15;
							displayZoom = 2;
							break;
						case 1:
							layoutSprites((byte) 19, 600, 55, 0, 55, 35, 4);
							displayMode = 15;
							displayZoom = 3;
							break;
						case 2:
							layoutSprites((byte) 18, 714, 70, 0, 58, 40, 5);
							displayMode = 15;
							displayZoom = 3;
							break;
						case 3:
							layoutSprites((byte) 19, 800, 75, 0, 65, 40, 4);
							displayMode = 15;
							displayZoom = 3;
							break;
						case 4:
							layoutSprites((byte) 19, 966, 85, 0, 65, 45, 5);
							displayMode = 15;
							displayZoom = 3;
							break;
						}
						break;
					case 2:
						switch (stage2) {
						case 0:
							layoutSprites((byte) 17, 220, 50, 0, 20, 25, 3);
							displayMode = 15;
							displayZoom = 2;
							break;
						case 1:
							layoutSprites((byte) 18, 250, 40, 0, 24, 25, 4);
							displayMode = 15;
							displayZoom = 2;
							break;
						case 2:
							layoutSprites((byte) 17, 270, 70, 0, 26, 30, 3);
							displayMode = 15;
							displayZoom = 3;
							break;
						case 3:
							layoutSprites((byte) 18, 300, 50, 0, 30, 30, 4);
							displayMode = 15;
							displayZoom = 2;
							break;
						case 4:
							if (stage != 34) {
								layoutSprites((byte) 18, 420, 80, 0, 30, 35, 4);
								displayMode = 15;
								displayZoom = 2;
							}
							break;
						}
						break;
					case 1:
						switch (stage2) {
						case 0:
							layoutSprites((byte) 16, 22, 14, 0, 4, 10, 1);
							displayMode = 15;
							displayZoom = 2;
							break;
						case 1:
							layoutSprites((byte) 17, 40, 20, 0, 5, 15, 1);
							displayMode = 15;
							displayZoom = 1;
							break;
						case 2:
							layoutSprites((byte) 16, 60, 30, 0, 6, 20, 1);
							displayMode = 15;
							displayZoom = 1;
							break;
						case 3:
							layoutSprites((byte) 17, 80, 35, 0, 7, 20, 2);
							displayMode = 15;
							displayZoom = 2;
							break;
						case 4:
							if (stage != 7 && stage != 8) {
								layoutSprites((byte) 16, 100, 40, 0, 8, 25, 3);
								displayMode = 15;
								displayZoom = 3;
							}
							break;
						}
						break;
					}
				// Each check below scans for any active sprite. The stage changes only when none
				// remain, so the scan repeats every tick until then.
				if (stage == 67) {
					boolean noEnemiesLeft = true;
					for (int i = 0; i < sprites.length; i++) {
						if (!sprites[i].active)
							continue;
						noEnemiesLeft = false;
						break;
					}

					if (noEnemiesLeft) {
						battleMode = false;
						stage = 68;
						bossPresent = false;
						dirty = true;
					}
				}
				if (stage == 63 && stage2 == 3 && chapter == 4) {
					boolean noEnemiesLeft = true;
					for (int i = 0; i < sprites.length; i++) {
						if (!sprites[i].active)
							continue;
						noEnemiesLeft = false;
						break;
					}

					if (noEnemiesLeft) {
						battleMode = false;
						stage = 64;
						bossPresent = true;
						dirty = true;
					}
				}
				// The battle must have reached its full count (comboCount == displayMode) as well
				// as being empty. This stops it ending before the last wave spawns.
				if (stage == 3 && stage2 == 3 && comboCount == displayMode
						&& chapter == 1) {
					boolean noEnemiesLeft = true;
					for (int i = 0; i < sprites.length; i++) {
						if (!sprites[i].active)
							continue;
						noEnemiesLeft = false;
						break;
					}

					if (noEnemiesLeft) {
						loadPortrait(2);
						if (kuerImage == null)
							kuerImage = loadImage("kuer");
						battleMode = false;
						loadScript(2);
						loadNextScriptPart();
						bossPhase = 2;
						actionDone = true;
					}
				}
				// canAct is not cleared here. Setting battleMode to false is what keeps the reward
				// from being granted again.
				if (chapter >= 5 && chapter < 9 && stage2 == 4 && canAct) {
					boolean noEnemiesLeft = true;
					for (int i = 0; i < sprites.length; i++) {
						if (!sprites[i].active)
							continue;
						noEnemiesLeft = false;
						break;
					}

					if (noEnemiesLeft)
						switch (chapter) {
						case 5:
							hero.addItem((byte) 33, (byte) 1);
							battleMode = false;
							message = "\u5F97\u5230\u708E\u5F39\u00B7\u6731\u96C0";
							showMessage = true;
							break;
						case 6:
							hero.addItem((byte) 34, (byte) 1);
							battleMode = false;
							message = "\u5F97\u5230\u51B0\u5F39\u00B7\u9752\u9F99";
							showMessage = true;
							break;
						case 7:
							hero.addItem((byte) 35, (byte) 1);
							battleMode = false;
							message = "\u5F97\u5230\u5CA9\u5F39\u00B7\u7384\u6B66";
							showMessage = true;
							break;
						case 8:
							hero.addItem((byte) 36, (byte) 1);
							battleMode = false;
							message = "\u5F97\u5230\u96F7\u5F39\u00B7\u767D\u864E";
							showMessage = true;
							break;
						}
				}
				if (stage == 34 && stage2 == 4) {
					boolean noEnemiesLeft = true;
					for (int i = 0; i < sprites.length; i++) {
						if (!sprites[i].active)
							continue;
						noEnemiesLeft = false;
						break;
					}

					if (noEnemiesLeft) {
						stage = 35;
						// After the stage 34 battle, stats[0] is set to 21 directly.
						stats[0] = 21;
						battleMode = false;
						dirty = true;
					}
				}
				if (stage == 11 && stage2 == 1 && comboCount == displayMode
						&& chapter == 3 && branch != 2) {
					boolean noEnemiesLeft = true;
					for (int i = 0; i < sprites.length; i++) {
						if (!sprites[i].active)
							continue;
						noEnemiesLeft = false;
						break;
					}

					if (noEnemiesLeft) {
						branch = 2;
						stats[4] = 4;
						hero.taskName = "把矿工锄还给塔克";
						itemFlag = 0;
						message = "\u5F97\u5230\u77FF\u9504";
						showMessage = true;
					}
				}
				// This runs on every battle tick while the stage is 24.
				if (stage == 24) {
					hero.taskName = "把魔晶石交给塔克";
					message = "得到魔晶石";
					showMessage = true;
				}
				// While bossSpawned is set, sprites are frozen but are still sorted and
				// depth-checked.
				if (!bossSpawned) {
					for (int i = 0; i < sprites.length; i++)
						sprites[i].update();

				}
				for (int j = 0; j < sprites.length; j++) {
					if (!sprites[j].active)
						continue;
					for (int i1 = 0; i1 < sprites.length; i1++) {
						if (!sprites[i1].active
								|| sprites[i1].posY + sprites[i1].height <= sprites[j].posY
										+ sprites[j].height)
							continue;
						currentEffect = sprites[j];
						sprites[j] = sprites[i1];
						sprites[i1] = currentEffect;
					}

				}

				for (int k = 0; k < sprites.length; k++)
					if (sprites[k].active)
						if (hero.posY + hero.height < sprites[k].posY
								+ sprites[k].height) {
							activePanel = k;
							hasNearby = true;
							break;
						} else {
							hasNearby = false;
						}

				hero.update();
				for (int l = 0; l < effects.length; l++)
					effects[l].update();

				// slide the HUD panel in while the counter runs, back out afterwards
				if (hero.cycleCount > 0) {
					hudVisible = true;
					// hudRetracting here means fully slid out. cursorX must start at screenWidth,
					// which the idle branch ensures. It then reaches screenWidth-70 after exactly
					// 7 steps, because the test is equality. comboTimer stays 35 px ahead.
					if (!hudRetracting) {
						cursorX -= 10;
						comboTimer -= 10;
						if (cursorX == screenWidth - 70)
							hudRetracting = true;
					}
				} else if (hudRetracting) {
					cursorX += 10;
					comboTimer += 10;
					if (cursorX == screenWidth) {
						hudRetracting = false;
						hudVisible = false;
					}
				} else {
					cursorX = screenWidth;
					comboTimer = screenWidth + 35;
				}
				lastTickTime = System.currentTimeMillis();
			} else if (ending) {
				// frameTime holds the previous sleep length, so this clock counts sleep time only.
				// The message shows for about 3000 ms of it.
				elapsedTime += frameTime;
				showMessage = true;
				if (elapsedTime >= 3000L) {
					showMessage = false;
					elapsedTime = 0L;
					battleMode = false;
					canMove = false;
					gameOver = false;
					stopMusic();
					// Hands the display to a new MainCanvas. The return ends this thread.
					MIDlet1.instance.gameCanvas.releaseResources();
					MIDlet1.instance.currentScreen = new MainCanvas(false);
					Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.instance.currentScreen);
					return;
				}
			} else if (battleMode2) {
				elapsedTime += frameTime;
				// Intro state machine, starting at -1. Time-based states use elapsedTime. Fade
				// states step once per tick.
				switch (dialogState) {
				case -1:
					if (dialogImage == null)
						dialogImage = loadImage("dialog");
					if (dialogBorderImage == null)
						dialogBorderImage = loadImage("dialogBorder");
					if (playerHeadImage == null)
						playerHeadImage = loadImage("playerHead");
					if (dialogNameplateAlt == null)
						dialogNameplateAlt = loadImage("lunaHead");
					dialogState = 0;
					dialogLine1 = "可恶……偏偏在这时候……";
					break;

				case 0:
					if (elapsedTime > 3000L)
						dialogLine1 = "啊……";
					if (elapsedTime > 4500L) {
						dialogState = 1;
						elapsedTime = 0L;
					}
					break;

				case 1:
					if (elapsedTime > 2000L) {
						elapsedTime = 0L;
						descText = "啊，怎么会有人躺在这里？";
						dialogState = 2;
					}
					break;

				case 2:
					if (elapsedTime > 3000L)
						descText = "好象失去意识了。";
					if (elapsedTime > 6000L) {
						elapsedTime = 0L;
						dialogState = 3;
						caption = "2010 示例工作室出品";
					}
					break;

				case 3:
					// Dialog images are dropped before the village scene is loaded, so both sets
					// are never held at once.
					if (dialogImage != null)
						dialogImage = null;
					if (dialogBorderImage != null)
						dialogBorderImage = null;
					if (playerHeadImage != null)
						playerHeadImage = null;
					if (dialogNameplateAlt != null)
						dialogNameplateAlt = null;
					if (autoFire) {
						// autoFire is reused as the fade direction. fadeValue climbs by 3 to 255
						// (85 ticks), then falls back to 0. Both tests are exact, so fadeValue
						// must start at a multiple of 3.
						fadeValue -= 3;
						if (fadeValue == 0) {
							blinkCounter = 15;
							running= true;
							playMusic(1);
							autoFire = false;
							backgroundImage = loadImage("village");
							if (lunaImage == null)
								lunaImage = loadImage("luna");
							if (hourseImage == null)
								hourseImage = loadImage("hourse");
							if (oldManImage == null)
								oldManImage = loadImage("oldMan");
							dialogState = 4;
						}
						break;
					}
					fadeValue += 3;
					if (fadeValue == 255)
						autoFire = true;
					break;

				case 4:
					// About every 100 ms, blinkCounter counts from 15 down to 0 and back up to 15.
					// That is about 30 steps, roughly 3 s. It ends at 15, ready for the next blink
					// state.
					if (elapsedTime >= 100L) {
						if (autoFire) {
							blinkCounter++;
							if (blinkCounter == 15) {
								autoFire = false;
								dialogState = 5;
								caption = "命运的两人...";
							}
						} else if (blinkCounter == 0)
							autoFire = true;
						else
							blinkCounter--;
						elapsedTime = 0L;
					}
					break;

				case 5:
					if (hourseImage != null)
						hourseImage = null;
					if (oldManImage != null)
						oldManImage = null;
					if (autoFire) {
						fadeValue -= 3;
						if (fadeValue == 0) {
							autoFire = false;
							dialogState = 6;
							if (tarkImage == null)
								tarkImage = loadImage("tark");
							if (recoveryShopImage == null)
								recoveryShopImage = loadImage("recoveryShop");
						}
						break;
					}
					fadeValue += 3;
					if (fadeValue == 255)
						autoFire = true;
					break;

				case 6:
					if (elapsedTime >= 100L) {
						if (autoFire) {
							blinkCounter++;
							if (blinkCounter == 15) {
								autoFire = false;
								dialogState = 7;
								caption = "偶然的邂逅...";
							}
						} else if (blinkCounter == 0)
							autoFire = true;
						else
							blinkCounter--;
						elapsedTime = 0L;
					}
					break;

				case 7:
					if (autoFire) {
						fadeValue -= 3;
						if (fadeValue == 0) {
							autoFire = false;
							dialogState = 8;
							backgroundImage = loadImage("forest");
						}
						break;
					}
					fadeValue += 3;
					if (fadeValue == 255)
						autoFire = true;
					break;

				case 8:
					if (elapsedTime >= 100L) {
						if (autoFire) {
							blinkCounter++;
							if (blinkCounter == 15) {
								autoFire = false;
								dialogState = 9;
								caption = "传说，悄然展开…";
							}
						} else if (blinkCounter == 0)
							autoFire = true;
						else
							blinkCounter--;
						elapsedTime = 0L;
					}
					break;

				case 9:
					// Pauses 50 ticks before the final caption.
					bobOffset++;
					if (bobOffset == 50) {
						elapsedTime = 0L;
						bobOffset = 0;
						dialogState = 10;
						caption = "按任意键继续";
					}
					break;

				case 10:
					// Leaf 3 swings between about 50 and 110 while falling 6 px per tick, and
					// restarts at x 80 when it reaches 208. Leaf 2 drifts right until 176, then
					// jumps back to 120, -30 and swings left. This state has no exit here.
					if (pulseUp) {
						leafX3 -= 6;
						if (leafX3 < 50)
							pulseUp = false;
					} else {
						leafX3 += 6;
						if (leafX3 > 110)
							pulseUp = true;
					}
					leafY3 += 6;
					if (leafY3 >= 208) {
						leafX3 = 80;
						leafY3 = 0;
					}
					if (showInventory) {
						leafX2 -= 5;
						if (leafX2 < 60)
							showInventory = false;
					} else {
						leafX2 += 5;
						if (leafX2 >= 176) {
							showInventory = true;
							leafX2 = 120;
							leafY2 = -30;
						}
					}
					leafY2 += 5;
					if (bounceUp) {
						bobOffset -= 7;
						if (bobOffset < -45) {
							bounceUp = false;
							bobOffset = 0;
							bobStep = 0;
						}
					} else {
						bobOffset += 7;
						if (bobOffset > 50)
							bounceUp = true;
					}
					bobStep += 7;
					elapsedTime = 0L;
					break;
				}
			}
			// repaint only requests a paint, so the measured time is usually tiny. The sleep is
			// frameDelay minus that time. If the pass took longer than frameDelay, it sleeps that
			// same length again. For example, with frameDelay 50, 10 ms gives a 40 ms sleep and 70
			// ms gives a 70 ms sleep.
			frameStart = System.currentTimeMillis();
			repaint();
			frameTime = (int) (System.currentTimeMillis() - frameStart);
			frameTime = frameTime < frameDelay ? frameDelay - frameTime
					: frameTime;
			try {
				Thread.sleep(frameTime);
			} catch (Exception _ex) {
				_ex.printStackTrace();
			}
		}
	}

}
