import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameCallback, Runnable {
	private InputHandler inputHandler;
    int cursorCol;
    int screenWidth;
    int screenHeight;
	static boolean running = true;
    boolean paused;
    boolean downPressed;
    boolean leftPressed;
    boolean rightPressed;
    int frameCount;
    int stage2;
	private static int cameraOffset;
    boolean battleStarted;
    private int scrollX;
    private int bgOffsetB;
    Enemy[] sprites;
    Effect[] effects;
	Player2 hero;
	int experience;
	int chapter;
	boolean paused2;
	private int selectedSlot;
    private boolean busy;
    boolean dirty2;
    private int mapBottomRow;
	public int displayZoom;
	public int displayMode;
    private int blinkTimer;
    private String dialogLine1;
    private String descText;
    int[] stats;
    private DataInputStream dataStream;
    private boolean dialogVisible;
    private boolean dialogDone;
    private int charIndex;
	private String itemName;
    private String itemDesc;
	int coinCount;
	int coins;
	int comboCount;
    boolean hasKey;
	boolean dirty;
	private Image bgImage;
    private Image imgPanelB;
    private Image imgPanelC;
    private Image imgPanelD;
    private Image bottomBar;
    private Image imgPanelG;
    private Image imgNumber;
    private Image equippedMarker;
	Image dialogImage;
    Image dialogBorderImage;
    private Image hudBackground;
    private Image hudBar;
	Image playerHeadImage;
    private Image dialogNameplateAlt;
    private Image imgSlotCD;
    private Image itemIcons;
    private Image arrowIcons;
	static boolean canMove;
	boolean battleMode;
	boolean cheatEnabled;
	int stage;
    private boolean showMessage;
    private String message;
	boolean ending;
	
	// Reads tag/text pairs until the stream ends; returns the text of the last pair with the given tag.
	private String findString(int tag) {
		String value = null;
		try {
			while (true) {
				if (dataStream.readInt() != tag) {
					dataStream.readUTF();
					continue;
				}
				value = dataStream.readUTF();
			}
		} catch (Exception ex) {
			try {
				dataStream.close();
			} catch (Exception closeEx) {}
			return value;
		}
	}

	public final void keyReleased(int gameAction) {
		inputHandler.keyReleased(gameAction);
		// While a message or the ending is showing, releases still reach inputHandler but change
		// no flags here.
		if (!showMessage) {
			if (!ending) {
				// With two keys held, releasing one clears only that key's flag and returns before
				// hero.prevState is set, so the hero's state is not reset while the other key is
				// still down.
				if (paused && leftPressed && (gameAction == -1 || gameAction == -3)) {
					if (gameAction == -1) {
						paused = false;
						return;
					}
					leftPressed = false;
					return;
				}
				if (paused && rightPressed && (gameAction == -1 || gameAction == -4)) {
					if (gameAction == -1) {
						paused = false;
						return;
					}
					rightPressed = false;
					return;
				}
				// Down plus left is handled by clearing every key through resetKeys and then
				// setting back the key that is still held.
				if (downPressed && leftPressed && (gameAction == -2 || gameAction == -3)) {
					resetKeys();
					if (gameAction == -2) {
						leftPressed = true;
						return;
					}
					downPressed = true;
					return;
				}
				if (downPressed && rightPressed && (gameAction == -2 || gameAction == -4)) {
					if (gameAction == -2) {
						downPressed = false;
						return;
					}
					rightPressed = false;
					return;
				}
				// Each direction accepts a negative key code or a numeric-key character. For
				// example, -3 or '4' clears leftPressed.
				if (gameAction == -3 || gameAction == '4') {
					hero.prevState = 1;
					leftPressed = false;
					return;
				}
				if (gameAction == -4 || gameAction == '6') {
					hero.prevState = 1;
					rightPressed = false;
					return;
				}
				// -1 or '2' clears paused, the flag updateMovement uses to move the hero upward.
				if (gameAction == -1 || gameAction == '2') {
					hero.prevState = 1;
					paused = false;
					return;
				}
				if (gameAction == -2 || gameAction == '8') {
					hero.prevState = 1;
					downPressed = false;
					return;
				}
			}
		}
	}

	private void updateMovement() {
		// Only one direction moves per frame. Right wins over left, left over paused, and paused
		// over down.
		if (rightPressed) {
			if (canMove) {
				// In battle, short of map row 59, the world scrolls instead of the hero. The
				// offsets drop by experience and every sprite and effect shifts the other way, so
				// the hero keeps its screen position.
				if (battleStarted && mapBottomRow < 59) {
					cameraOffset -= experience;
					scrollX -= experience;
					// The wrap tests exact equality, so a step that does not divide screenWidth
					// never triggers it. With width 176 and step 4, the 44th step reaches -176 and
					// resets to 176.
					if (Math.abs(scrollX) == screenWidth) {
						scrollX = screenWidth;
					}
					bgOffsetB -= experience;
					if (Math.abs(bgOffsetB) == screenWidth) {
						bgOffsetB = screenWidth;
					}
					for (int i = 0; i < sprites.length; i++) {
						sprites[i].move(-experience, 0);
					}
					for (int i = 0; i < effects.length; i++) {
						effects[i].move(-experience, 0);
					}
				} else {
					hero.move(experience, 0);	
				}
			} else if (battleStarted && -cameraOffset <= 300) {
				cameraOffset -= experience;
				scrollX -= experience;
				if (Math.abs(scrollX) == screenWidth) {
					scrollX = screenWidth;
				}
				bgOffsetB -= experience;
				if (Math.abs(bgOffsetB) == screenWidth) {
					bgOffsetB = screenWidth;
				}
				for (int i = 0; i < sprites.length; i++) {
					sprites[i].move(-experience, 0);
				}
				for (int i = 0; i < effects.length; i++) {
					effects[i].move(-experience, 0);
				}
			} else {
				hero.move(experience, 0);
				if (chapter != 10) {
					// Reaching 30 pixels from the right edge enters the next stage2, up to 4. The
					// hero is placed at (50, 50) facing right. Stage 3 at stage2 3 and stage 67 at
					// stage2 1 do not advance.
					if (hero.posX >= screenWidth - 30) {
						hero.effectActive = false;
						if (stage2 < 4) {
							if (stage != 3 || stage2 != 3) {
								if (stage2 != 1 || stage != 67) {
									dirty2 = true;
									battleMode = false;
									stage2++;
									coins = 0;
									comboCount = 0;
									hero.posX = 50;
									hero.posY = 50;
									hero.shadowX = 50;
									hero.shadowY = 50;
									hero.setState(1);
									hero.facingLeft = false;
								}
							}
						}
					}
				}
			}
		} else if (leftPressed) {
			if (canMove) {
				if (!battleStarted || mapBottomRow <= 1) {
					hero.move(-experience, 0);
				} else if (-cameraOffset > 0) {
						cameraOffset += experience;
						scrollX += experience;
						// Leftward scrolling wraps when the offset reaches 176 in size and
						// restarts at -screenWidth.
						if (Math.abs(scrollX) == 176) {
							scrollX = -screenWidth;
						}
						bgOffsetB += experience;
						if (Math.abs(bgOffsetB) == 176) {
							bgOffsetB = -screenWidth;
						}
						for (int i = 0; i < sprites.length; i++) {
							sprites[i].move(experience, 0);
						}
						for (int i = 0; i < effects.length; i++) {
							effects[i].move(experience, 0);
						}
				} else {
					hero.move(-experience, 0);
					// Walking off the left edge in stage 1 shows a message and drops the key flag.
					// In any other stage it sets paused2 and stops movement.
					if (hero.posX <= -25) {
						if (stage == 1) {
							leftPressed = false;
							message = "\u6682\u65f6\u65e0\u6cd5\u51fa\u6751\uff01";
							showMessage = true;
						} else {
							hasKey = false;
							paused2 = true;
							canMove = false;
							battleMode = false;	
							cheatEnabled = false;
						}
					}			
				}
			} else if (!battleStarted || cameraOffset >= 0) {
				hero.move(-experience, 0);
				if (chapter != 10) {
					if (hero.posX <= -25) {
						hero.effectActive = false;	
						if (stage != 3 || stage2 != 3) {
							if (stage2 != 4 || stage != 34 || chapter != 2) {
								// Stages 66 and 67 return here without changing stage2.
								if (stage == 66 || stage == 67) {
									return;
								}
								// Stepping back a stage2 puts the hero at (120, 50) facing left
								// and deactivates every sprite.
								if (stage2 > 0) {
									stage2--;
									dirty2 = true;
									battleMode = false;
									coins = 0;
									comboCount = 0;
									hero.posX = 120;
									hero.posY = 50;
									hero.shadowX = 120;
									hero.shadowY = 50;
									hero.facingLeft = true;
									for (int i = 0; i < sprites.length; i++) {
										sprites[i].active = false;
									}
								} else {
									paused2 = true;
									canMove = false;
									battleMode = false;
									cheatEnabled = false;
									coins = 0;
									comboCount = 0;
								}
							}
						}
					}
				}
			} else {
				cameraOffset += experience;
				scrollX += experience;
				if (Math.abs(scrollX) == 176) {
					scrollX = -screenWidth;
				}
				bgOffsetB += experience;
				if (Math.abs(bgOffsetB) == 176) {
					bgOffsetB = -screenWidth;
				}
				for (int i = 0; i < sprites.length; i++) {
					sprites[i].move(experience, 0);
				}
				for (int i = 0; i < effects.length; i++) {
					effects[i].move(experience, 0);
				}
			}
		} else if (paused) {
			hero.move(0, -experience);
		} else if (downPressed) {
			hero.move(0, experience);
		}
	}
	
	private void drawHud(Graphics g) {
		// The HUD is repainted only when dirty, and it is cleared after one pass.
		if (dirty) {
			g.drawImage(hudBackground, 0, 168, 20);
			drawClipped(hudBar, 0, 78, 169, 20, 33, 0, g);
			drawClipped(hudBar, 1, 78, 169, 20, 33 - hero.hpBarWidth, 0, g);
			g.setColor(153, 225, 149);
			g.fillRect(8, 204, hero.expBarWidth, 1);
			for (int i = 0; i < hero.equipped.length; i++) {
				// equipped[i][0] holds an inventory index, or -1 for an empty slot. The icon frame
				// comes from the item id, with column = id % 8 and row = id / 8. For example, id
				// 19 gives column 3, row 2. Slots 0 and 1 show no count.
				if (hero.equipped[i][0] != -1) {
					if (imgNumber == null) {
						imgNumber = loadImage("number");
					}
					switch (i) {
					case 0:
						drawClipped(itemIcons, hero.inventory[hero.equipped[i][0]][0] % 8, 10, 182, 16, 16, hero.inventory[hero.equipped[i][0]][0] / 8, g);
						break;
					case 1:
						drawClipped(itemIcons, hero.inventory[hero.equipped[i][0]][0] % 8, 34, 182, 16, 16, hero.inventory[hero.equipped[i][0]][0] / 8, g);
						break;
					case 2:
						drawClipped(itemIcons, hero.inventory[hero.equipped[i][0]][0] % 8, 58, 182, 16, 16, hero.inventory[hero.equipped[i][0]][0] / 8, g);
						drawNumber(g, hero.inventory[hero.equipped[i][0]][1], 58, 182, 3, 5, imgNumber);
						break;
					case 3:
						drawClipped(itemIcons, hero.inventory[hero.equipped[i][0]][0] % 8, 103, 182, 16, 16, hero.inventory[hero.equipped[i][0]][0] / 8, g);
						drawNumber(g, hero.inventory[hero.equipped[i][0]][1], 103, 182, 3, 5, imgNumber);
						break;
					case 4:
						drawClipped(itemIcons, hero.inventory[hero.equipped[i][0]][0] % 8, 127, 182, 16, 16, hero.inventory[hero.equipped[i][0]][0] / 8, g);
						drawNumber(g, hero.inventory[hero.equipped[i][0]][1], 127, 182, 3, 5, imgNumber);
						break;
					case 5:
						drawClipped(itemIcons, hero.inventory[hero.equipped[i][0]][0] % 8, 151, 182, 16, 16, hero.inventory[hero.equipped[i][0]][0] / 8, g);
						drawNumber(g, hero.inventory[hero.equipped[i][0]][1], 151, 182, 3, 5, imgNumber);
						break;
					default:
						break;
					}
				}
			}
			dirty = false;
		}
	}

	private void drawDialog(Graphics g) {
		g.drawImage(dialogImage, 0, 8, 20);
		g.setColor(247, 240, 200);
		if (dialogLine1 != null) {
			if (playerHeadImage == null) {
				playerHeadImage = loadImage("playerHead");
			}
			g.drawImage(playerHeadImage, 5, 9, 20);
			g.drawImage(dialogBorderImage, 0, 0, 20);
			// Typewriter effect: charIndex grows by one per paint until the text is complete. A
			// true result from drawDialogLine also ends the dialog. The same charIndex serves both
			// dialogLine1 and descText.
			if (charIndex < dialogLine1.length()) {
				if (drawDialogLine(g, 10, 2, 1, 50, 15, charIndex, 17, dialogLine1)) {
					dialogVisible = false;
					dialogDone = true;
				}
			} else if (drawDialogLine(g, 10, 2, 1, 50, 15, dialogLine1.length(), 17, dialogLine1)) {
				dialogVisible = false;
				dialogDone = true;
			}
			if (dialogVisible) {
				if (charIndex < dialogLine1.length()) {
					charIndex++;
				} else {
					dialogVisible = false;
					dialogDone = true;
				}
			} 
		}
		if (descText != null)  {
			if (dialogNameplateAlt != null)  {
				g.drawImage(dialogNameplateAlt, 5, 9, 20);
			}
			g.drawImage(dialogBorderImage, 0, 0, 20);
			if (charIndex < descText.length()) {
				if (drawDialogLine(g, 10, 2, 1, 50, 15, charIndex, 17, descText)) {
					dialogVisible = false;
					dialogDone = true;
				}
			} else {
				if (drawDialogLine(g, 10, 2, 1, 50, 15, descText.length(), 17, descText)) {
					dialogVisible = false;
					dialogDone = true;
				}
			}
			if (dialogVisible) {
				if (charIndex < descText.length()) {
					charIndex++;
				} else {
					dialogVisible = false;
					dialogDone = true;
				}
			}
		}
	}

	private void drawMenu(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		if (bgImage == null) {
			bgImage = loadImage("gameMenu");
		}
		g.drawImage(bgImage, 0, 0, 20);
		g.drawImage(imgPanelG, 110, 35, 20);
		g.setFont(Font.getFont(0, 1, 8));
		g.setColor(254, 238, 161);
		drawNumberLeft(g, hero.money, 131, 40, 5, 8, imgSlotCD);
		g.drawImage(imgPanelB, 14, 54, 20);
		g.drawImage(bottomBar, 14, 149, 20);
		drawClipped(imgPanelC, 0, 13, 35, 25, 19, 0, g);
		drawClipped(imgPanelC, 1, 37, 35, 25, 19, 0, g);
		drawClipped(imgPanelC, 0, 61, 35, 25, 19, 0, g);
		drawClipped(imgPanelC, 0, 85, 35, 25, 19, 0, g);
		drawClipped(imgPanelD, 1, 70, 37, 14, 15, 0, g);
		drawClipped(imgPanelD, 0, 20, 37, 14, 15, 0, g);
		drawClipped(imgPanelD, 2, 44, 37, 14, 15, 0, g);
		drawClipped(imgPanelD, 3, 90, 37, 14, 15, 0, g);
		drawClipped(arrowIcons, 0, 5, 194, 13, 12, 0, g);
		drawClipped(arrowIcons, 1, screenWidth - 17, 194, 13, 12, 0, g);
		// Slots form an 8-column grid with an 18-pixel pitch. Slot 9 draws at (36, 75).
		for (int i = 0; i < hero.inventory.length; i++) {
			drawClipped(itemIcons, hero.inventory[i][0] % 8, 18 + i % 8 * 18, 57 + i / 8 * 18, 16, 16, hero.inventory[i][0] / 8, g);
			// Counts are shown only above 1, and never for item ids 20 to 22.
			if (hero.inventory[i][1] > 1 && hero.inventory[i][0] != 20 && hero.inventory[i][0] != 21 && hero.inventory[i][0] != 22) {
				drawNumber(g, hero.inventory[i][1], 26 + i % 8 * 18, 67 + i / 8 * 18, 3, 5, imgNumber);
			}
		}
		for (int i = 0; i < hero.equipped.length; i++) {
			if (hero.equipped[i][0] != -1) {
				g.drawImage(equippedMarker, 18 + hero.equipped[i][0] % 8 * 18, 57 + hero.equipped[i][0] / 8 * 18, 20);
			}
		}
		if (busy) {
			// Blinking selection frame around the selected slot
			g.setColor(254, 238, 161);
			// The frame cycles every 8 paints. Timer values 0 to 4 draw the light color and 5 to 7
			// draw orange.
			blinkTimer++;
			if (blinkTimer % 8 == 0) {
				blinkTimer = 0;
			}
			if (blinkTimer < 5) {
				// selectedSlot is 1-based, so the grid position uses selectedSlot - 1.
				g.drawRect(15 + (selectedSlot - 1) % 8 * 18, 55 + (selectedSlot - 1) / 8 * 18, 19, 19);
				g.drawRect(14 + (selectedSlot - 1) % 8 * 18, 54 + (selectedSlot - 1) / 8 * 18, 19, 19);
			} else {
				g.setColor(230, 150, 0);
				g.drawRect(15 + (selectedSlot - 1) % 8 * 18, 55 + (selectedSlot - 1) / 8 * 18, 19, 19);
				g.drawRect(14 + (selectedSlot - 1) % 8 * 18, 54 + (selectedSlot - 1) / 8 * 18, 19, 19);
			}
		}
	}

	private void drawStatusText(Graphics g) {
		// Only the x position of the name depends on the item id. The description always starts at
		// (20, 172).
		switch (hero.inventory[selectedSlot - 1][0]) {
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 4:
			g.setColor(230, 150, 0);
			g.drawString(itemName, 70, 155, 20);
			g.setColor(211, 192, 160);
			g.drawString(itemDesc, 20, 172, 20);
			break;
		case 0:
		case 1:
			g.setColor(230, 150, 0);
			g.drawString(itemName, 47, 155, 20);
			g.setColor(211, 192, 160);
			g.drawString(itemDesc, 20, 172, 20);
			break;
		case 3:
		case 5:
		case 6:
			g.setColor(230, 150, 0);
			g.drawString(itemName, 77, 155, 20);
			g.setColor(211, 192, 160);
			g.drawString(itemDesc, 20, 172, 20);
			break;
		case 33:
		case 34:
		case 35:
		case 36:
			g.setColor(230, 150, 0);
			g.drawString(itemName, 55, 155, 20);
			g.setColor(211, 192, 160);
			g.drawString(itemDesc, 20, 172, 20);
			break;
		default:
			g.setColor(230, 150, 0);
			g.drawString(itemName, 57, 155, 20);
			g.setColor(211, 192, 160);
			g.drawString(itemDesc, 20, 172, 20);
			break;
		}
	}
}
