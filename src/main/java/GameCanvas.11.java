import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// 游戏画布类：处理游戏主循环和渲染
public final class GameCanvas 
					extends Canvas 
					implements GameCallback, Runnable {
	int gameState;
	int screenWidth;
	int screenHeight;
	private byte bossPhase;
	static boolean gameRunning = true;
	private byte dayPhase;
	int[] stats;
	Player2 hero;
	Enemy[] sprites;
	Effect[] effects;
	private int comboCount2;
	private boolean confirming;
	private int scrollX;
	private byte itemFlag;
	int stage2;
	int chapter;
	private byte branch;
	int cursorRow;
	int cursorCol;
	boolean paused;
	boolean battleMode2;
	boolean paused2;
	private boolean dialogOpen;
	boolean dirty2;
	private boolean fadeOut;
	boolean hasKey;
	private Image cursorImage;
	Image dialogImage;
	Image bannerImage;
	Image bossImage;
	Image groundImage;
	Image bulletShopImage;
	Image tarkImage;
	Image lunaImage;
	Image jilunImage;
	Image kuerImage;
	Image kartImage;
	private int bgOffsetB;
	int stage;
	private boolean actionDone;
	private boolean bgmReady;
	private byte brightnessSetting;
	private Image backgroundImage;
	private boolean canAct;
	private int gold;
	private byte saveSlot;
	boolean cheatEnabled;
	boolean downPressed;
	public int displayMode;
	static boolean canMove;
	boolean battleMode;
	int frameCount;
	/** 输入处理器 */
	private InputHandler inputHandler;
	/** 当前处于活动状态 */
	private boolean active = false;
	
	
	// 写入存档记录 1-12；overwrite 为 true 时覆盖已有记录，否则追加
	private void saveCore(boolean overwrite) 
	{
	      // Records 1-117 form one save. saveCore must run first in append mode because it alone
	      // may create the store. The other save methods open with create false and drop into
	      // their catch if the store is absent.
	      try 
	      {
	         RecordStore store;
	         // Overwrite needs an existing store and rewrites fixed IDs. Append assumes an empty
	         // store, so addRecord hands out IDs 1, 2, 3 in call order and they match the
	         // setRecord IDs. Appending to a store that already holds records gives later IDs and
	         // breaks that match.
	         if(overwrite) 
	            store = RecordStore.openRecordStore("TalesOfGrayFlame", false);
	         else 
	            store = RecordStore.openRecordStore("TalesOfGrayFlame", true);
	
	         ByteArrayOutputStream buffer;
	         // One buffer is reused. After each value it is copied out and reset, so every record
	         // holds exactly one value: boolean 1 byte, byte 1 byte, int 4 bytes big-endian.
	         DataOutputStream out = new DataOutputStream(buffer = new ByteArrayOutputStream());
	         out.writeBoolean(true);
	         byte[] data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(1, data, 0, data.length);
	         else  store.addRecord(data, 0, data.length);
	         
        	 out.writeBoolean(canAct);
      		 data = buffer.toByteArray();
      		 buffer.flush();
      		 buffer.reset();
      		 if(overwrite) store.setRecord(2, data, 0, data.length);
      		 else store.addRecord(data, 0, data.length);
	
	         // stats[0..7] go to records 3-10, e.g. stats[7] to record 10, so stats needs at least
	         // 8 entries.
	         int i;
	         for(i = 0; i < 8; ++i) 
	         {
	            out.writeInt(this.stats[i]);
	            data = buffer.toByteArray();
	            buffer.flush();
	            buffer.reset();
	            if(overwrite) store.setRecord(i + 3, data, 0, data.length);
	            else store.addRecord(data, 0, data.length);
	         }
	
	         out.writeInt(this.stage);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(11, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeByte(this.branch);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(12, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	         
	         // Any exception skips the remaining records and is only printed. Records written
	         // before it stay in the store.
	         store.closeRecordStore();
	         buffer.close();
	         out.close();
	      } catch (Exception e) {
	         e.printStackTrace();
	      }
	   }
	
	   // 写入存档记录 13-24
	   private void saveStats(boolean overwrite) 
	   {
	      try 
	      {
	         RecordStore store = RecordStore.openRecordStore("TalesOfGrayFlame", false);
	
	         ByteArrayOutputStream buffer;
	         DataOutputStream out = new DataOutputStream(buffer = new ByteArrayOutputStream());
	         // The field order here fixes records 13-24, and a reader must take them in the same
	         // ID order.
	         out.writeByte(this.dayPhase);
	         byte[] data = buffer.toByteArray();
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(13, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeByte(this.saveSlot);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(14, data, 0, data.length);
	         else  store.addRecord(data, 0, data.length);
	
	         out.writeByte(this.itemFlag);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(15, data, 0, data.length);
	         else  store.addRecord(data, 0, data.length);
	
	         out.writeByte(this.brightnessSetting);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(16, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeInt(this.gold);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(17, data, 0, data.length);
	         else  store.addRecord(data, 0, data.length);
	
	         out.writeInt(this.hero.slotCount);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(18, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeInt(this.hero.money);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(19, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeInt(this.hero.level);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(20, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeInt(this.hero.experience);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(21, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeInt(this.hero.expNeeded);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(22, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeInt(this.hero.hp);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(23, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeInt(this.hero.maxHp);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(24, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         store.closeRecordStore();
	         buffer.close();
	         out.close();
	      } catch (Exception e) {
	         e.printStackTrace();
	      }
	   }
	
	   // 写入存档记录 25-37
	   private void saveProfile(boolean overwrite) 
	   {
	      try 
	      {
	         RecordStore store = RecordStore.openRecordStore("TalesOfGrayFlame", false);
	
	         ByteArrayOutputStream buffer;
	         DataOutputStream out = new DataOutputStream(buffer = new ByteArrayOutputStream());
	         out.writeInt(this.hero.attack);
	         byte[] data = buffer.toByteArray();
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(25, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeInt(this.hero.defense);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(26, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeInt(this.hero.agility);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(27, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeInt(this.hero.spare);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(28, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeInt(this.hero.reserve);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(29, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeInt(this.hero.pending);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(30, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         // writeUTF stores a 2-byte length, then the text in modified UTF-8. A null taskName
	         // throws here, so records 31-37 are then not written.
	         out.writeUTF(this.hero.taskName);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(31, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         int i;
	         // Only column 0 of the first six equipped rows is saved, to records 32-37.
	         for(i = 0; i < 6; ++i) 
	         {
	            out.writeByte(this.hero.equipped[i][0]);
	            data = buffer.toByteArray();
	            buffer.flush();
	            buffer.reset();
	            if(overwrite) store.setRecord(i + 32, data, 0, data.length);
	            else store.addRecord(data, 0, data.length);
	         }
	
	         store.closeRecordStore();
	         buffer.close();
	         out.close();
	      } catch (Exception e) {
	         e.printStackTrace();
	      }
	   }
	
	   // 写入存档记录 38-77
	   private void saveFirstColumn(boolean overwrite) 
	   {
	      try 
	      {
	         RecordStore store = RecordStore.openRecordStore("TalesOfGrayFlame", false);
	
	         ByteArrayOutputStream buffer;
	         DataOutputStream out = new DataOutputStream(buffer = new ByteArrayOutputStream());
	
	         // Column 0 of all 40 inventory rows goes to records 38-77, e.g. row 39 to record 77.
	         // inventory needs at least 40 rows.
	         for(int i = 0; i < 40; ++i) 
	         {
	            out.writeByte(this.hero.inventory[i][0]);
	            byte[] data = buffer.toByteArray();
	            buffer.flush();
	            buffer.reset();
	            if(overwrite) store.setRecord(i + 38, data, 0, data.length);
	            else store.addRecord(data, 0, data.length);
	         }
	
	         store.closeRecordStore();
	         buffer.close();
	         out.close();
	      } catch (Exception e) {
	         e.printStackTrace();
	      }
	   }
	
	   // 写入存档记录 78-117
	   private void saveSecondColumn(boolean overwrite) 
	   {
	      try 
	      {
	         RecordStore store = RecordStore.openRecordStore("TalesOfGrayFlame", false);
	
	         ByteArrayOutputStream buffer;
	         DataOutputStream out = new DataOutputStream(buffer = new ByteArrayOutputStream());
	
	         // Column 1 goes to records 78-117, in the same row order as saveFirstColumn, offset
	         // by 40.
	         for(int i = 0; i < 40; ++i) 
	         {
	            out.writeByte(this.hero.inventory[i][1]);
	            byte[] data = buffer.toByteArray();
	            buffer.flush();
	            buffer.reset();
	            if(overwrite) store.setRecord(i + 78, data, 0, data.length);
	            else store.addRecord(data, 0, data.length);
	         }
	
	         store.closeRecordStore();
	         buffer.close();
	         out.close();
	      } catch (Exception e) {
	         e.printStackTrace();
	      }
	   }
	   //(image,frame,sx,sy,w,h,g,flag)
	   final void drawScrollingImage(Image image,  int frame, int sx, int sy, int width, int height,
			  Graphics g, boolean fullscreen) 
	   {
	      // A frame of 100 means nothing is drawn and the clip is left untouched.
	      if(frame == 100) return;
	      int cx = g.getClipX();
	      int cy = g.getClipY();
	      g.setClip(sx, sy, width, height);
	      // The image is a strip of image.getWidth()/width frames. Transform 2 mirrors it
	      // horizontally, which reverses the frame order, so frame f sits at slot n-1-f. Example:
	      // a strip 300 wide with width 60 gives n=5. For frame 1, drawX = sx-180, so the mirrored
	      // slot 180-240 lands inside the clip.
	      int drawX = sx - ((image.getWidth() / width - 1) * width - frame * width);
	      if(fullscreen) 
	    	  g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, drawX, sy, 20);
	      else 
	    	  g.drawImage(image, sx - frame * width, sy, 20);

	      // The clip origin is restored, but its size is always the full screen rather than the
	      // caller's old size.
	      g.setClip(cx, cy, this.screenWidth, this.screenHeight);
	   }
	
	   // 在 73x143 的裁剪区内旋转 180 度绘制
	   private void drawWrappedImage(Image image, int frame, int x, int y, int width,
			   int height, Graphics g, boolean flag) 
	   {
	      int cx = g.getClipX();
	      int cy = g.getClipY();
	      g.setClip(x, y, 73, 143);
	      // Transform 3 rotates 180 degrees, moving the strip's first 73-px column to its right
	      // end, and drawX shifts that end into the clip. Example: for an image 219 wide, drawX =
	      // x-146. The clip is always 73x143, whatever width and height are passed.
	      int drawX = x - (image.getWidth() / 73 - 1) * 73;
	
	      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, drawX, y, 20);
	      g.setClip(cx, cy, this.screenWidth, this.screenHeight);
	   }
	
	   private static void drawWrappedText(Graphics g, String text, int lineLength, int lines, int x, int y) 
	   {
	      // Face 32, style 1 and size 8 are MIDP's monospace, bold and small; rows are spaced 17
	      // px apart.
	      g.setFont(Font.getFont(32, 1, 8));
	      int line;
	      if(text.length() <= lineLength) g.drawString(text, x, y, 20);
	      else for(line = 0; line <= text.length() / lineLength; ++line) 
	      {
	      	// The last row takes length % lineLength characters. For 25 characters and lineLength
	      	// 10 it draws rows of 10, 10 and 5; when the length is an exact multiple, the last row
	      	// draws zero characters. lineLength must be positive once the text is longer than it.
	      	if(line == text.length() / lineLength) 
	            g.drawSubstring(text, line * lineLength, text.length() % lineLength, x, y + line * 17, 20);
	         else 
	        	 g.drawSubstring(text, line * lineLength, lineLength, x, y + line * 17, 20);
            
	      }
	   }
	   
	   // 按进度逐字绘制对话，每行 10 字，满两行时返回 true
	   private static boolean drawDialogLine(Graphics g, int x, int y, int width, int height, int lineCount, int progress, int total, String text) 
	   {
	      boolean finished = false;
	      g.setFont(Font.getFont(32, 1, 8));
	      int line;
	      // Every 20 characters both rows are full and the method reports true. Example: at
	      // progress 40 it draws characters 20-29 and 30-39. Progress must be at least 20 here, or
	      // the start index goes negative. Rows always start at x 50, y 15 and 32.
	      if(progress % 20 == 0) 
	      {
	         finished = true;
	
	         for(line = 0; line < 2; ++line) 
	        	 g.drawSubstring(text, progress / 10 * 10 - 10 * (2 - line), 10, 50, 15 + line * 17, 20);
	         
	      }
	      else 
	      {
	         // Otherwise the row being typed is progress/10 % 2. Example: at progress 34 it is row
	         // 1, so row 0 shows characters 20-29 and row 1 shows 30-33. At progress 27, row 0
	         // shows 20-26. Text must hold at least progress characters.
	         line = progress / 10 % 2;
	
	         switch(line) {
	         case 0:
	            g.drawSubstring(text, progress / 10 * 10, progress % 10, 50, 15, 20);
	            break;
	         case 1:
	            g.drawSubstring(text, progress / 10 * 10 - 10, 10, 50, 15, 20);
	            g.drawSubstring(text, progress / 10 * 10, progress % 10, 50, 32, 20);
	            break;
	         default:
	            break;
	         }
	      }

	      return finished;
	   }

	   private void drawCloseTransition(Graphics g, boolean closing) 
	   {
		  int toValue;
	      g.setColor(0);
	      if(!closing) 
	      {
	         // comboCount2 is the border thickness, stepped by 10, so it stays a multiple of 10.
	         // The closing branch checks for exactly 0 and would never fire otherwise.
	         comboCount2 += 10;
	         // From 0 this takes 10 calls. At 100 the screen is covered, and the next stage or a
	         // reset is loaded while hidden.
	         if(comboCount2 > 98) 
	         {
	            this.fadeOut = true;
	            this.dirty2 = false;
	            if(this.hasKey) this.resetGame();
	            else this.changeStage(this.chapter);
	         }
	      } else {
	         comboCount2 -= 10;
	         // Stage setup runs once, when the border has fully opened. With hasKey, the switch
	         // picks by stage alone; otherwise the first matching condition below wins, so the
	         // order of these tests matters.
	         if(comboCount2 == 0) {
	         
	         this.fadeOut = false;
	         
	         if(hasKey) 
	         {
	        	 switch(stage) 
	        	 {
		        	case 2:
		        	case 5:
		                this.loadPortrait(1);
		                this.actionDone = true;
		                break;
		        	case 4:
		            this.loadPortrait(2);	         			
		            this.actionDone = true;
		            break;
		        	case 14:
		        		loadPortrait(2);	
		        		loadScript(2);	
		        		loadNextScriptPart();
		        		actionDone = true;
		        		break;
		        	case 26:
		        		if(bulletShopImage == null)
		        			bulletShopImage = loadImage("bulletShop");
		        		if(tarkImage == null)
				            tarkImage = loadImage("tark");
		        		stats[4] = 10;
		        		loadPortrait(5);
		        		loadScript(5);
		        		loadNextScriptPart();
		        		actionDone = true;
		        		break;
		        	case 37:
		        	case 38:	        		
			            loadScript(7);
			            loadNextScriptPart();
			            actionDone = true;
			            break;
		        	case 46:
		        		loadPortrait(1);
		        		loadScript(8);
		        		loadNextScriptPart();
		        		actionDone = true;
		        	    break;
		        	case 47:
		        		stats[7] = 9;
		        		loadPortrait(1);
		        		loadScript(8);
		        		loadNextScriptPart();
		        		actionDone = true;
	        		    break;
		        	case 48:
		        		stats[0] = 25;
		        		loadPortrait(1);
		        		loadScript(1);
		        		loadNextScriptPart();
		        		actionDone = true;
		        	    break;
		        	case 52:
		        		stats[7] = 11;
		        		loadPortrait(8);
		        		loadScript(8);
		        		loadNextScriptPart();
		        		actionDone = true;
		        	    break;
		        	case 58:
		        		// Stage 58 moves straight to 59, sets its stats and gives control to the
		        		// player without loading a script.
		        		stage = 59;
		        		stats[7] = 12;
		        		stats[6] = 19;
		        		stats[4] = 16;
		        		stats[5] = 11;
		        		stats[0] = 30;
		        		stats[1] = 16;
		        		canMove = true;
		        		break;
		        	case 60:
		        		stats[3] = 12;
		                this.loadPortrait(1);	
		                loadScript(4);
		        		loadNextScriptPart();
		        		actionDone = true;
		        	    break;
		        	case 61:
		        		loadPortrait(3);	
		        		loadScript(3);
		        		loadNextScriptPart();
		        		actionDone = true;
		        	    break;
		        	case 63:
		        		loadPortrait(3);	
		        		loadScript(3);
		        		loadNextScriptPart();
		        		actionDone = true;
		        	    break;
		        	case 64:
		        		hero.setState(1);
		        		loadPortrait(3);	
		        		loadScript(3);
		        		loadNextScriptPart();
		        		actionDone = true;
		        	    break;
		        	case 69:
		        		loadPortrait(3);	
		        		loadScript(4);
		        		loadNextScriptPart();
		        		actionDone = true;
		        	    break;
		        	case 70:
		        		actionDone = true;
		        		break;
		        	default:
		        		// Stages without a case just hand control back to the player.
		        		canMove = true;		        		
		        	}
	        	  
	         }
	         else if((this.stage2 == 1 && (branch == 0)) && stage == 3 && chapter==1) 
	         {
	            this.loadPortrait(2);	         			
	            if(this.kuerImage == null)
		            this.kuerImage = this.loadImage("kuer");		         			
	            loadScript(2);
	            loadNextScriptPart();
	            bossPhase = 2;
	            actionDone = true;
	         } 
	         else if(stage2 == 3 && branch == 1 && stage == 3 && chapter==1)
	         {
	            this.loadPortrait(2);	         			
	            if(this.kuerImage == null)
		            this.kuerImage = this.loadImage("kuer");		         			
	            loadScript(2);
	            loadNextScriptPart();
	            bossPhase = 2;
	            actionDone = true;
	         }
	         else if(stage2 == 4 && chapter==1 && stage == 7)
	         {
	            this.battleMode = true;
	            this.sprites[0].spawnWithLoadout((byte)18, 1050, 60, 1, 100, 40, 200, 200, 1);
	         }
	         else if(stage2 == 1 && stage == 11 && branch!=2 && chapter==3)
	         {
	            bossPhase = 4;
	            stats[3] = 5;
	            this.loadPortrait(3);	         			
	            loadScript(4);
	            loadNextScriptPart();
	            actionDone = true;
	         }
	         else if(stage2 == 3 && stage == 15 && chapter==1)
	         {
	            // lunaImage is loaded together with jilunImage only when jilunImage is missing. In
	            // that case an existing lunaImage is replaced too.
	            if(jilunImage == null) {
	                jilunImage = this.loadImage("jilun");
	                lunaImage = this.loadImage("luna");
	            }
	            bossPhase = 4;
	            stats[3] = 6;
	            loadScript(4);
	            loadNextScriptPart();
	            actionDone = true;
	         }
	         else if(stage2 == 4 && stage == 23 && branch!=2 && chapter==3)
	         {
	            this.battleMode = true;
	            this.sprites[0].spawnWithLoadout((byte)19, 3024, 160, 1, 100, 40, 700, 500, 1);
	         }
	         else if(stage2 == 4 && stage == 30 && branch == 1 && chapter==2)
	         {
	            stats[6] = 7;
	            this.loadPortrait(6);	         			
	            this.loadScript(7);
	            this.loadNextScriptPart();
	            // Setting branch to 2 stops this block from matching again, since it requires
	            // branch 1.
	            this.branch = 2;
	            actionDone = true;
	         }
	         else if(stage == 32)
	         {
	            stats[0] = 20;
	            this.loadPortrait(1);
	            loadScript(1);
	            loadNextScriptPart();
	            // This load has no null check, so backgroundImage is replaced each time stage 32
	            // opens.
	            backgroundImage = loadImage("lake");
	            actionDone = true;
	         }	         
	         else if(stage2 == 4 && stage == 33 && chapter==2)
	         {
	            stats[3] = 9;
	            if(this.lunaImage == null)
		            this.lunaImage = this.loadImage("luna");		         			
		        if(bossImage == null)
		        	bossImage = loadImage("magic");
		        if(groundImage == null)
	        		 groundImage = loadImage("knight");
	            this.loadPortrait(4);
	            loadScript(4);
	            loadNextScriptPart();
	            actionDone = true;
	         }
	         else if(stage2 == 4 && stage == 34 && chapter==2)
	         {
	            sprites[0].spawnWithLoadout((byte)15, 5040, 300, 1, 50, 40, 1500, 1000, 1);
	            sprites[1].spawnWithLoadout((byte)19, 966, 170, 1, 110, 35, 65, 60, 1);
	            sprites[2].spawnWithLoadout((byte)19, 966, 170, 1, 110, 65, 65, 60, 1);
		        battleMode = true;
	         }
	         else if(stage == 35)
	         {
	            if(this.lunaImage == null)
		            this.lunaImage = this.loadImage("luna");	
	            loadScript(1);
	            loadNextScriptPart();
	            actionDone = true;
	         }
	         else if(stage2 == 3 && stage == 42 && chapter==3)
	         {
	            if(kartImage == null)
		            kartImage = this.loadImage("kart");		     
	            bossPhase = 7;
	            stats[6] = 13;
	            this.loadPortrait(7);	         			
	            loadScript(7);
	            loadNextScriptPart();
	            actionDone = true;
	         }
	         else if(stage2 == 3 && stage == 43 && chapter==3)
	         {
	            if(this.kartImage == null)
		            this.kartImage = this.loadImage("kart");		         			
	            this.loadPortrait(7);	         			
	            loadScript(7);
	            loadNextScriptPart();
	            actionDone = true;
	         }
	         else if(stage == 50)
	         {
	            // This load has no null check, so backgroundImage is replaced each time stage 50
	            // opens.
	            this.backgroundImage = loadImage("lake");
	            this.loadPortrait(1);
	            loadScript(1);
	            loadNextScriptPart();
	            actionDone = true;
	         }
	         else if(stage == 54 && stage2 == 1 && chapter==4)
	         {
	            bossPhase = 4;
	            this.loadPortrait(1);	         			
	            if(this.bannerImage == null)
		            this.bannerImage = this.loadImage("sprite");		         			
	            stats[3] = 10;
	            loadScript(4);
	            loadNextScriptPart();
	            actionDone = true;
	         }
	         else if(stage == 55 && stage2==4 && chapter==4)
	         {
	            this.battleMode = true;
	         }
	         else if(stage == 56)
	         {
	            this.loadPortrait(1);
	            stats[3] = 11;
	            loadScript(4);
	            loadNextScriptPart();
	            actionDone = true;
	        	 
	         }
	         else if(stage == 62 && chapter==4 && stage2==3)
	         {
	            bossPhase = 4;
	            stats[3] = 13;
	            this.loadPortrait(4);	         			
	            loadScript(4);
	            loadNextScriptPart();
	            actionDone = true;
	         }
	         else if(stage == 66 && stage2==1)
	         {
	            sprites[0].spawnWithLoadout((byte)8, 500, 10, 1, 50, 50, 0, 0, 0);
		        if(lunaImage == null)
		            lunaImage = this.loadImage("luna");
		        if(bossImage == null)
		            bossImage = this.loadImage("magic");
	            loadScript(4);
		        loadNextScriptPart();
		        actionDone = true;
	         }
	         else if(stage == 67)
	         {
	            sprites[0].spawnWithLoadout((byte)8, 500, 10, 1, 50, 50, 0, 0, 0);
		        battleMode = true;
	         }
	         else if(stage == 68)
	         {
	            stats[3] = 15;
	            loadScript(4);
	            loadNextScriptPart();
	            actionDone = true;
	        	 
	         }
	         else 
	         {
	        	// Any stage with no setup above starts a battle.
	        	battleMode = true;
	         }
	         }
	      	}
	      
	
	      // This draws comboCount2 nested 1-px rectangles, so a count of 100 paints a 100-px black
	      // frame on every side.
	      for(toValue = 0; toValue < this.comboCount2; ++toValue) 
	         g.drawRect(toValue, toValue, this.screenWidth - (toValue << 1), this.screenHeight - (toValue << 1));
	      
	   }
	
	   private void drawCircleTransition(Graphics g, boolean closing) 
	   {
	      g.setColor(0);
	      if(!closing) {
	         // comboCount2 is the arc angle in degrees, stepped by 20. From 0 it takes 20 calls to
	         // reach 400. From 360 on, the arc is a full circle, so the screen stays covered for
	         // the last steps.
	         this.comboCount2 += 20;
	         if(this.comboCount2 >= 400) {
	            if(this.hasKey) {
	               this.resetGame();
	               this.dialogOpen = true;
	               this.paused2 = false;
	            } else {
	               // Without hasKey it returns to the map. It clears the movement and battle
	               // flags, frees animation images, and loads the map, dialog and cursor images
	               // while the screen is covered.
	               canMove = false;
	               this.battleMode = false;
	               this.hasKey = false;
	               this.cheatEnabled = false;
	               this.releaseAnimImages();
	               this.scrollX = 0;
	               this.bgOffsetB = this.screenWidth;
	               this.backgroundImage = loadImage("map");
	               // The dialog and cursor images are kept if already loaded; only the map
	               // background is always reloaded.
	               if(this.dialogImage == null) {
	                  this.dialogImage = loadImage("dialog");
	               }
	               if(this.cursorImage == null) {
	                  this.cursorImage = loadImage("cursor");
	               }
	               this.dialogOpen = true;
	               this.paused2 = false;
	               this.stopMusic();
	            }
	         }
	      } else {
	         this.comboCount2 -= 20;
	         // Closing counts down until below 20. Starting from 400 in steps of 20, it lands on
	         // 0.
	         if(this.comboCount2 < 20) {
	            if(this.hasKey) {
	               canMove = true;
	               this.hasKey = false;
	               this.dialogOpen = false;
	            } else {
	               this.bgmReady = true;
	               this.dialogOpen = false;
	            }
	         }
	      }

	      // A start angle of -270 equals 90, the top of the circle, and the arc grows
	      // counter-clockwise. The 280x280 box at (-50,-30) centres the circle at (90,110).
	      g.fillArc(-50, -30, 280, 280, -270, this.comboCount2);
	   }
	
	   public final void refresh() {
	      this.repaint();
	   }
	
	   public final void pause() {
	      // This only clears the active flag, which resume sets again.
	      this.active = false;
	   }
	
	   public final void resume() {
	      this.active = true;
	   }
	
	   public final void quit() {
	      ((MIDlet) MIDlet1.instance).notifyDestroyed();
	   }
	
   	   /**
   	    * These callbacks pass events straight to inputHandler, which must be set before the canvas
   	    * is shown.
   	    */
   	   protected final void hideNotify() {
   		   this.inputHandler.hideNotify();
	   }
   	
	   protected final void showNotify() {
		   this.inputHandler.showNotify();
	   }
	
	   protected final void pointerPressed(int x, int y) {
		   this.inputHandler.pointerPressed(x, y);
	   }
	
	   protected final void pointerReleased(int x, int y) {
		   this.inputHandler.pointerReleased( x, y);
	   }
}
