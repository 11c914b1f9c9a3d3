import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 游戏画面类 */
public final class GameCanvas extends Canvas implements GameCallback, Runnable {

	private int blinkTimer;

	private int scrollX;
	private int bgOffsetB;
	private int animTimer;

	Player2 hero;// 控住者
	private int activePanel;

	// 界面图片
	private Image backgroundImage, bgImage, cursorImage, imgPanelB, imgPanelG;
	private Image arrowIcons, itemIcons, imgSlotCD, imgMapFont;
	private Image headerImage, bottomBar, dialog2Image;
	Image dialogImage, dialogBorderImage;
	private Image dialogNameplateAlt, dialogImage2;
	Image imgSlotQ;
	private boolean buying;

	// 对话框选项
	private int dialogChoice;
	
	// 敌人
	Enemy[] sprites;

	// 状态控制标量
	private boolean npcDialog, hasNearby;
	boolean paused, downPressed;
	private boolean fadeIn, pauseRequested, blankScreen, fading, netReady, actionDone, confirmYes;

	private boolean confirming;// 是否显示购买画面

	boolean dirty;   

	private byte bossPhase;

	private byte itemKind;

	private int selectedSlot; // 背包内部选中的物品（从 1 开始）

	private boolean confirmPending;

	private byte[] inventory;

	private String itemName, itemDesc, messageText;
	
	int cursorCol, cursorRow, screenWidth, screenHeight, frameCount, eventFlag, stage;

	static boolean running=true;

	/**
	 * 画出游戏主画面：背景、敌人、用户、状态栏及各种对话框
	 */
	private void paintScreen(Graphics clipG){
	
		// Two copies of the background, at scrollX and bgOffsetB. The anchor 20 is Graphics.TOP |
		// Graphics.LEFT, as in every drawImage call here. cursorCol is the y position.
		clipG.drawImage(backgroundImage, scrollX, cursorCol, 20);
		clipG.drawImage(backgroundImage, bgOffsetB, cursorCol, 20);  // 背景
		for (int i = 0; i < sprites.length; i++)     // 调动数组的NPC
		{
			// When hasNearby is set, the hero is drawn just before sprite activePanel, so that
			// sprite and every later one cover it. Otherwise the hero is drawn last, over all
			// sprites.
			if (activePanel == i && hasNearby) 
				hero.draw(clipG);				// 画出用户（在该敌人之下）
			sprites[i].draw(clipG);			    // 画出敌人
		}
		if (!hasNearby)
			hero.draw(clipG);					// 画出用户
		
		// 画出状态栏、金钱栏
		drawHud(clipG);
		clipG.drawImage(headerImage,0, 20, 20);
			drawClipped(imgMapFont,3,0,5,49,13,0,clipG);
		
		if (npcDialog) // NPC 交谈框
			drawDialog(clipG);

		// 显示商店/旅店选项框
		if (buying)
		{
			if (dialogImage == null)
				dialogImage = loadImage("dialog");
			if (dialogBorderImage == null)
				dialogBorderImage = loadImage("dialogBorder");
			if (cursorImage == null)
				cursorImage = loadImage("cursor");
			clipG.drawImage(dialogImage, 0, 8, 20);
			switch (bossPhase)
			{
			case 5:
			case 6:
			case 7:
				clipG.setColor(247, 240, 200);
				clipG.setFont(Font.getFont(0, 1, 8));
				// The portrait is loaded only here, for phases 5 to 7. Case 8 draws
				// dialogNameplateAlt without loading it, so it must already be set.
				if (dialogNameplateAlt == null)
					loadPortrait(bossPhase);
				clipG.drawImage(dialogNameplateAlt, 5, 9, 20);
				clipG.drawImage(dialogBorderImage, 0, 0, 20);
				switch (dialogChoice)
				{
				case 0:
					// The cursor sits 20 px left of its label. Rows are at y 15 and 33 (60 - 45
					// and 78 - 45).
					clipG.drawImage(cursorImage, 60, 60 - 45, 20);
					break;

				case 1:
					clipG.drawImage(cursorImage, 110, 60 - 45, 20);
					break;

				case 2:
					clipG.drawImage(cursorImage, 60, 78 - 45, 20);
					break;

				case 3:
					clipG.drawImage(cursorImage, 110, 78 - 45, 20);
					break;
				}

				clipG.drawString("购买", 80, 60 - 45, 20);
				clipG.drawString("变卖", 130, 60 - 45, 20);
				clipG.drawString("鉴定", 80, 78 - 45, 20);
				clipG.drawString("离开", 130, 78 - 45, 20);
				break;

			case 8:
				clipG.setColor(247, 240, 200);
				clipG.setFont(Font.getFont(0, 1, 8));
				clipG.drawImage(dialogNameplateAlt, 5, 9, 20);
				clipG.drawImage(dialogBorderImage, 0, 0, 20);
				switch (dialogChoice)
				{
				case 0:
					clipG.drawImage(cursorImage, 60, 18, 20);
					break;

				case 1:
					clipG.drawImage(cursorImage, 110, 18, 20);
					break;

				case 2:
					clipG.drawImage(cursorImage, 60, 36, 20);
					break;

				case 3:
					clipG.drawImage(cursorImage, 110, 36, 20);
					break;
				}

				clipG.drawString("休息", 80, 33 - 18, 20);
				clipG.drawString("保存", 130, 33 - 18, 20);
				clipG.drawString("离开", 80, 51 - 18, 20);
				break;
			}
		}
		// 黑屏过场
		if (fadeIn)
		{
			clipG.setColor(0);
			clipG.fillRect(0, 0, screenWidth, screenHeight);
			// animTimer is one counter shared by the fade, the result pop-ups, the appraisal flash
			// and the shop notices, so two running at once each end early. The fade lasts 30
			// painted frames.
			animTimer++;
			if (animTimer >= 30)
			{
				animTimer = 0;
				fadeIn = false;
				hero.updateHpBar();
				dirty = true;
				// Stage 40 starts script 8 as soon as the fade ends.
				if (stage == 40)
				{
					loadScript(8);
					loadNextScriptPart();
					actionDone = true;
				}
			}
		}
		
		// 鉴定画面
		if (pauseRequested)
		{
			drawMenu(clipG);
			if (fading)
			{
				clipG.drawImage(dialogImage2, screenWidth / 2 - dialogImage2.getWidth() / 2, screenHeight / 2 - dialogImage2.getHeight() / 2, 20);
				clipG.drawString(messageText, screenWidth / 2 - dialogImage2.getWidth() / 2 + 27, screenHeight / 2 - dialogImage2.getHeight() / 2 + 7, 20);
				animTimer++;
				if (animTimer >= 20)
				{
					animTimer = 0;
					dialog2Image = null;
					fading = false;
				}
			}
			if (confirmPending)
			{
				clipG.setColor(211, 192, 160);
				clipG.drawString(itemName, 20, 188 - 32, 20);
				clipG.drawString("是否鉴定", 20, 208 - 32, 20);
				clipG.setColor(230, 150, 0);
				if (confirmYes)
					clipG.drawImage(cursorImage, 125, 208 - 32, 20);
				else
					clipG.drawImage(cursorImage, 75, 208 - 32, 20);
				clipG.drawString("是", 95, 208 - 32, 20);
				clipG.drawString("否", 145, 208 - 32, 20);
			} else
			{
				// 画出物品描述
				drawStatusText(clipG);
			}
			if (netReady){// 鉴定闪烁动画
                     if (imgSlotQ== null)imgSlotQ=loadImage("spriteAction2");
                            animTimer++;
                            // Slots are 1-based, in rows of 8 on an 18 px grid. Slot 10 gives
                            // column 1 and row 1, so x = 28 and y = 65. The counter is bumped
                            // before the test, so ticks 1–3 show frame 0, 5–8 frame 1 and 10–13
                            // frame 2. Ticks 4, 9 and 14–19 draw nothing, and tick 20 ends the
                            // flash.
                            if(animTimer >= 0 && animTimer < 4)
                            	drawClipped(imgSlotQ,0,10 + (selectedSlot - 1) % 8 * 18,47 + (selectedSlot - 1) / 8 * 18,33,33,0,clipG);
                            else if(animTimer > 4 && animTimer < 9)
                            	drawClipped(imgSlotQ,1,10 + (selectedSlot - 1) % 8 * 18,47 + (selectedSlot - 1) / 8 * 18,33,33,0,clipG);
                            else if(animTimer > 9 && animTimer < 14)
                            	drawClipped(imgSlotQ,2,10 + (selectedSlot - 1) % 8 * 18,47 + (selectedSlot - 1) / 8 * 18,33,33,0,clipG);
                            else if(animTimer > 19)
                            {
                                     imgSlotQ= null;
                                     animTimer = 0;
                                     netReady = false;
                            }
			}
		
		}


		// 变卖画面
		if (blankScreen)
		{
			drawMenu(clipG);
			if (fading)
			{
				clipG.drawImage(dialogImage2, screenWidth / 2 - dialogImage2.getWidth() / 2, screenHeight / 2 - dialogImage2.getHeight() / 2, 20);
				clipG.drawString("无法出售", screenWidth / 2 - dialogImage2.getWidth() / 2 + 27, screenHeight / 2 - dialogImage2.getHeight() / 2 + 7, 20);
				animTimer++;
				if (animTimer >= 20)
				{
					animTimer = 0;
					dialog2Image = null;
					fading = false;
				}
			}
			if (confirmPending)
			{
				clipG.setColor(211, 192, 160);
				clipG.drawString(itemName, 20, 188 - 32, 20);
				clipG.drawString("是否出售", 20, 208 - 32, 20);
				clipG.setColor(230, 150, 0);
				if (confirmYes)
					clipG.drawImage(cursorImage, 125, 208 - 32, 20);
				else
					clipG.drawImage(cursorImage, 75, 188 + 20 - 32, 20);
				clipG.drawString("是", 95, 208 - 32, 20);
				clipG.drawString("否", 145, 208 - 32, 20);
			} else
			{
				// 画出物品描述
				drawStatusText(clipG);
			}
		}

		// 购买画面
		if (confirming)
		{
			clipG.setColor(0);
			// The fill covers a fixed 176×208 area, not screenWidth by screenHeight.
			clipG.fillRect(0, 0, 176, 208);
			clipG.drawImage(bgImage, 0, 0, 20);
			clipG.drawImage(imgPanelG, 110, 35, 20);
			clipG.setFont(Font.getFont(0, 1, 8));
			clipG.setColor(254, 238, 161);
			drawNumberLeft(clipG, hero.gold, 121 + 10, 40, 5, 8, imgSlotCD);
			clipG.drawImage(imgPanelB, 14, 54, 20);
			clipG.drawImage(bottomBar, 14, 149, 20);
			// 向左 向右的小箭头
			drawClipped(arrowIcons,0,5,194,13,12,0,clipG);
			drawClipped(arrowIcons,1,screenWidth - 17,194,13,12,0,clipG);
			// 画到第一个空格（-1）为止
			for (int i = 0; i < inventory.length && inventory[i] != -1; i++)
			{
					drawClipped(
					itemIcons,inventory[i] % 8,
					18 + i % 8 * 18,
					57 + i / 8 * 18,
					16,16,
					inventory[i] / (64 / 8),clipG);
			}

			clipG.setColor(254, 238, 161);
			// blinkTimer counts 1 to 7 and is reset to 0 on reaching 8. Values 0–4 use the pale
			// colour and 5–7 the orange one.
			blinkTimer++;
			if (blinkTimer % 8 == 0)
				blinkTimer = 0;
			if (blinkTimer < 5)
			{
				// Two rectangles one pixel apart make a 2 px frame.
				clipG.drawRect(15 + (selectedSlot - 1) % 8 * 18, 55 + (selectedSlot - 1) / 8 * 18, 19, 19);
				clipG.drawRect(14 + (selectedSlot - 1) % 8 * 18, 54 + (selectedSlot - 1) / 8 * 18, 19, 19);
			} else
			{
				clipG.setColor(230, 150, 0);
				clipG.drawRect(15 + (selectedSlot - 1) % 8 * 18, 55 + (selectedSlot - 1) / 8 * 18, 19, 19);
				clipG.drawRect(14 + (selectedSlot - 1) % 8 * 18, 54 + (selectedSlot - 1) / 8 * 18, 19, 19);
			}
			if (confirmPending)
			{
				clipG.setColor(211, 192, 160);
				clipG.drawString(itemName, 20, 188 - 32, 20);
				clipG.drawString("是否购买", 20, 208 - 32, 20);
				clipG.setColor(230, 150, 0);
				if (confirmYes)
					clipG.drawImage(cursorImage, 125, 208 - 32, 20);
				else
					clipG.drawImage(cursorImage, 75, 208 - 32, 20);
				clipG.drawString("是", 95, 208 - 32, 20);
				clipG.drawString("否", 145, 208 - 32, 20);
			} else if (selectedSlot - 1 < inventory.length - 1)
			{

				switch (inventory[selectedSlot - 1])
				{
				case 33:
				case 34:
				case 35:
				case 36:
					
					clipG.setColor(230, 150, 0);
					clipG.drawString(itemName, 70, 155, 20);
					clipG.setColor(211, 192, 160);
					clipG.drawString(itemDesc, 20, 172, 20);
					break;

				default:
					clipG.setColor(230, 150, 0);
					clipG.drawString(itemName, 70, 155, 20);
					clipG.setColor(211, 192, 160);
					clipG.drawString(itemDesc, 20, 172, 20);
					break;
				}
			}
			// Each notice stays up for 15 painted frames, then clears itemKind and the dialog
			// image.
			if (itemKind == 1)
			{
				if (dialogImage2 == null)
					dialogImage2 = loadImage("dialog3");
				clipG.drawImage(dialogImage2, screenWidth / 2 - dialogImage2.getWidth() / 2, screenHeight / 2 - dialogImage2.getHeight() / 2, 20);
				clipG.drawString("金币不足", screenWidth / 2 - dialogImage2.getWidth() / 2 + 27, screenHeight / 2 - dialogImage2.getHeight() / 2 + 7, 20);
				animTimer++;
				if (animTimer >= 15)
				{
					animTimer = 0;
					dialogImage2 = null;
					itemKind = 0;
				}
				return;
			}
			if (itemKind == 2)
			{
				if (dialogImage2 == null)
					dialogImage2 = loadImage("dialog3");
				clipG.drawImage(dialogImage2, screenWidth / 2 - dialogImage2.getWidth() / 2, screenHeight / 2 - dialogImage2.getHeight() / 2, 20);
				clipG.drawString("道具栏已满", screenWidth / 2 - dialogImage2.getWidth() / 2 + 20, screenHeight / 2 - dialogImage2.getHeight() / 2 + 7, 20);
				animTimer++;
				if (animTimer >= 15)
				{
					animTimer = 0;
					dialogImage2 = null;
					itemKind = 0;
				}
			}
			return;
		}
	}
}
