/*
 * Runs the title screen of a MIDP game on a 176 by 208 full-screen canvas. It shows an optional
 * splash of about one second, an animated menu with looping MIDI music, a music toggle in
 * settings, paged story text, and a transition that builds the game screen. The constructor loads
 * the images and the player, then starts a frame thread whose loop advances timers and animation,
 * repaints, and sleeps about 50 ms per frame. keyPressed and the frame thread share the mode
 * flags, and paint checks splashing, introPlaying, loadingGame, inStory and inSettings in that
 * order to pick one screen. Choosing a start item runs an intro slide, then loading steps that
 * create the GameCanvas and call its loaders in a fixed order, then the display switches to it and
 * the menu's images and player are released.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MainCanvas extends Canvas implements Runnable{
    /**
     * Title music built from a MIDI resource, set to loop and prefetched; it stays null when
     * loading fails, and each use below checks for null first.
     */
    Player player;
    /**
     * One-based index of the highlighted menu item, kept in 1..menuSize with wrap-around; paint
     * maps items 1 to 5 onto highlight rows 0 to 4.
     */
    private int menuIndex;
    private int menuSize;
    /**
     * While true, the frame thread only counts time and paint only shows the splash image; a key
     * press or one accumulated second clears it.
     */
    private boolean splashing;
    private int splashSeconds;

    private int pendingState;
    /**
     * The frame loop keeps running only while this is 0; the loading handoff writes phase into it.
     */
    int loopState;
    private int spareCounter;
    /**
     * Holds 1 from the constructor; it is copied into loopState at handoff so the loop condition
     * fails.
     */
    int phase;
    private long frameStart;
    /**
     * Sleep length chosen at the end of the previous frame, which the timers then add as that
     * frame's duration.
     */
    private long frameDelta;
    /**
     * Shared accumulator, used first by the splash timer and then by the windmill timer in
     * animate; each resets it to 0 once its threshold passes.
     */
    private long elapsed;
    Image[] splashImages;
    Image startBackground;
    Image windmillImage;
    Image menuFont;
    Image titleImage;
    Image logoImage;
    Image leafImage;
    Image setUpFont;

    private boolean inStory;
    private boolean inSettings;
    private boolean musicOn;
    private boolean introPlaying;
    private boolean loadingGame;
    private int storyPage;
    private String storyText;
    /**
     * Windmill sprite cell, 0 to 2, stepped every 500 ms in animate.
     */
    private byte windFrame;
    /**
     * Positions of the three falling leaves drawn from cells 0, 2 and 3 of the leaf sheet; leaf 0
     * starts at (0, 0) by default.
     */
    private int leaf0X;
    private int leaf0Y;
    /**
     * 10 on the menu; during the intro it slides down to 35.
     */
    private int titleY;
    /**
     * Number of filled loading-bar cells, 0 to 33; certain values also trigger the loading steps.
     */
    private int progress;
    private int logoY;
    private int leaf2X;
    private int leaf2Y;
    private int leaf3X;
    private int leaf3Y;
    /**
     * These flags are true while the matching leaf moves left, with x decreasing.
     */
    private boolean leaf3Rising;
    private boolean leaf2Rising;
    private boolean leaf0Rising;
    /**
     * Passed to the GameCanvas constructor; only menu item 2 sets it.
     */
    boolean continueGame;
    /**
     * Set by a start choice; keyPressed then ignores every key.
     */
    private boolean inputLocked;



    public MainCanvas(boolean splashEnabled){
        // Full-screen mode lets the fixed 176 by 208 layout that paint uses cover the canvas.
        super.setFullScreenMode(true);
        this.player = null;
        this.menuIndex = 1;
        this.menuSize = 5;
        this.pendingState = 0;
        this.spareCounter = 0;
        this.phase = 1;
        this.splashImages = null;
        this.startBackground = null;
        this.windmillImage = null;
        this.menuFont = null;
        this.titleImage = null;
        this.logoImage = null;
        this.leafImage = null;
        this.setUpFont = null;
        this.musicOn = true;
        // Same text keyPressed assigns for story page 0, so the story opens on page 0.
        this.storyText = "【故事】         游戏世界设定在一个剑、魔法、机械的幻想的大陆，大陆割据成几个国家，相互之间战争不断。故事发生的中心，斯普林村，是其中一个军事强国阿露提娜帝国的边境小村。一日，突然闯进森林的白发男青年，被怪物围攻体力不支晕倒，被蓝发女孩救回了村。命运的";
        // The title starts at y 10, where the menu draws it, so the intro slide starts from the
        // menu layout.
        this.titleY = 10;
        // Leaf 2 enters from above the screen at y -30; leaf 3 sways around x 80.
        this.leaf2X = 120;
        this.leaf2Y = -30;
        this.leaf3X = 80;
        this.splashing = splashEnabled;
        try{
            final MainCanvas loader = this;

            // The splash array holds a single image; paint shows it only while splashSeconds
            // indexes it, since the frame thread bumps splashSeconds before it ends splashing.
            if (this.splashing) {
                loader.splashImages = new Image[1];
                loader.splashImages[0] = Image.createImage("/os.png");
            }
            loader.startBackground = Image.createImage("/startBG.png");
            loader.windmillImage = Image.createImage("/windmill.png");
            loader.menuFont = Image.createImage("/menuFont.png");
            loader.titleImage = Image.createImage("/title.png");
            loader.logoImage = Image.createImage("/logo.png");
            loader.leafImage = Image.createImage("/leaf.png");
            loader.setUpFont = Image.createImage("/setUpFont.png");
            // If any resource here fails to load, the remaining fields stay null.
            loader.player = Manager.createPlayer(loader.getClass().getResourceAsStream("/SFX/start.mid"), "audio/midi");
            // A loop count of -1 makes the player repeat indefinitely; prefetch acquires its
            // resources before the first start().
            loader.player.setLoopCount(-1);
            loader.player.prefetch();
        }catch(Exception e){
            e.printStackTrace();
            // Without a working player (a device that cannot play MIDI) the title runs silent.
            this.player = null;
        }
        // The frame thread starts even when a load failed, so the menu does not freeze.
        this.loopState = 0;
        new Thread(this).start();
    }
    public final void run(){
        // Each pass is one frame: update the active mode, repaint, then sleep.
        while(this.loopState==0){
            this.frameStart = System.currentTimeMillis();
            if(this.splashing){
                // For example, with 50 ms sleeps, 20 frames reach 1000 ms, splashSeconds becomes
                // 1, and the check below ends the splash in that same frame.
                this.elapsed = this.elapsed + this.frameDelta;
                if (this.elapsed >= 1000L) {
                    this.splashSeconds++;
                    this.elapsed = 0L;
                }
                if (this.splashSeconds > 0) {
                    this.splashing = false;
                }
            }else{
                if(this.introPlaying){
                    // Title moves down and logo up one pixel per frame. From titleY 10 it takes 25
                    // frames to reach 35, when the logo has risen from 188 to 163 and loading
                    // begins.
                    this.titleY++;
                    this.logoY--;
                    if (this.titleY == 35) {
                        this.introPlaying = false;
                        this.loadingGame = true;
                    }
                    this.animate();
                }else if(this.loadingGame){
                    // One step per frame. Progress values 1 to 22 and 33 only fill the bar, values
                    // 23 to 32 run the ordered loading steps, and the frame after reaching 33
                    // hands over.
                    if(this.progress<33){
                        this.progress++;
                        // The game canvas is built step by step while the progress bar fills.
                        switch (this.progress) {
                            case 23:
                                // This construction must come before the load calls that follow,
                                // and continueGame is read here, after the menu choice.
                                MIDlet1.instance.gameCanvas = new GameCanvas(this.continueGame);
                                break;
                            case 24:
                                break;
                            case 25:
                                MIDlet1.instance.gameCanvas.loadStats();
                                break;
                            case 26:
                                MIDlet1.instance.gameCanvas.loadProgress();
                                break;
                            case 27:
                                MIDlet1.instance.gameCanvas.loadFirstColumn();
                                break;
                            case 28:
                                MIDlet1.instance.gameCanvas.loadSecondColumn();
                                break;
                            case 29:
                                MIDlet1.instance.gameCanvas.loadEffectImages();
                                break;
                            case 30:
                                MIDlet1.instance.gameCanvas.initSprites();
                                break;
                            case 31:
                                MIDlet1.instance.gameCanvas.initEffects();
                                break;
                            case 32:
                                try {
                                    // Music stops one step before the handoff; an error from stop
                                    // is printed and loading continues.
                                    if (this.player != null) this.player.stop();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:

                                break;
                        }

                    }else{
                        // Handoff: show the game canvas, stop the loop through loopState, drop the
                        // menu canvas's images and player, and request garbage collection before
                        // startGame.
                        this.loadingGame = false;
                        MIDlet1 midlet1 = MIDlet1.instance;
                        Display.getDisplay(midlet1).setCurrent(midlet1.gameCanvas);
                        // phase is 1, so if the MIDlet's menu canvas is this object, the while
                        // condition fails after this frame's repaint and sleep.
                        midlet1.menuCanvas.loopState = midlet1.menuCanvas.phase;
                        midlet1.menuCanvas.splashImages = null;
                        midlet1.menuCanvas.startBackground = null;
                        midlet1.menuCanvas.windmillImage = null;
                        midlet1.menuCanvas.menuFont = null;
                        midlet1.menuCanvas.titleImage = null;
                        midlet1.menuCanvas.logoImage = null;
                        midlet1.menuCanvas.leafImage = null;
                        midlet1.menuCanvas.setUpFont = null;
                        if (midlet1.menuCanvas.player != null) midlet1.menuCanvas.player.close();
                        midlet1.menuCanvas.player = null;
                        midlet1.menuCanvas = null;
                        System.gc();
                        midlet1.gameCanvas.startGame();
                    }
                }else{
                    // On the idle menu the music restarts on any frame where it is not STARTED
                    // while musicOn is true, so it stays stopped only after music is turned off in
                    // settings.
                    if(this.player != null && this.player.getState()!=Player.STARTED && this.musicOn){
                        try {
                            this.player.start();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    this.animate();
                }
            }
            this.repaint();
            // frameDelta becomes the sleep length: a frame whose work took 12 ms sleeps 38 ms, and
            // one that took 50 ms or more sleeps for its measured time.
            this.frameDelta = System.currentTimeMillis() - this.frameStart;
            this.frameDelta = this.frameDelta >= 50L ? this.frameDelta : 50L - this.frameDelta;
            try {
                Thread.sleep(this.frameDelta);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    private void animate(){
        // The windmill cell cycles 0, 1, 2, 0 each time 500 ms of frameDelta accumulates, for
        // example every ten 50 ms frames.
        this.elapsed = this.elapsed + this.frameDelta;
        if (this.elapsed >= 500L) {
            this.elapsed = 0L;
            this.windFrame++;
            if (this.windFrame > 2) {
                this.windFrame = 0;
            }
        }
        // Leaf 3 sways 6 px per frame: from 80 it moves right to 116, which is past 110, then left
        // to 44, which is below 50, and back again.
        if (this.leaf3Rising) {
            this.leaf3X -= 6;
            if (this.leaf3X < 50) {
                this.leaf3Rising = false;
            }
        } else {
            this.leaf3X += 6;
            if (this.leaf3X > 110) {
                this.leaf3Rising = true;
            }
        }

        // It falls 6 px per frame and restarts at (80, 0) once y reaches 208, which is every 35
        // frames from y 0.
        this.leaf3Y += 6;
        if (this.leaf3Y >= 208) {
            this.leaf3X = 80;
            this.leaf3Y = 0;
        }
        // Leaf 2 moves right 5 px per frame from 120. Reaching 176 puts it back at (120, -30)
        // moving left, and below 60 it turns right again; its y is reset only in the first case.
        if (this.leaf2Rising) {
            this.leaf2X -= 5;
            if (this.leaf2X < 60) {
                this.leaf2Rising = false;
            }
        } else {
            this.leaf2X += 5;
            if (this.leaf2X >= 176) {
                this.leaf2Rising = true;
                this.leaf2X = 120;
                this.leaf2Y = -30;
            }
        }
        this.leaf2Y += 5;
        // Leaf 0 moves 7 px per frame: from 0 it reaches 56 after 8 frames and turns left, and 15
        // frames later it is at -49, below -45, so both coordinates reset to 0. Meanwhile its y
        // has grown to 154.
        if (this.leaf0Rising) {
            this.leaf0X -= 7;
            if (this.leaf0X < -45) {
                this.leaf0Rising = false;
                this.leaf0X = 0;
                this.leaf0Y = 0;
            }
        } else {
            this.leaf0X += 7;
            if (this.leaf0X > 50) {
                this.leaf0Rising = true;
            }
        }

        this.leaf0Y += 7;
    }
    public final void keyPressed(int keyCode) {
        // The order of checks sets priority: locked input, then skipping the splash, then ignoring
        // keys during the intro and loading, then settings, story, and finally the main menu.
        if (this.inputLocked) {
            return;
        }
        // Any key ends the splash and is not passed on to the menu.
        if (splashing) {
            splashing = false;
            return;
        }
        if (this.loadingGame || this.introPlaying) {
            return;
        }
        if (inSettings) {
            // These keys only flip musicOn. The confirm keys below apply it to the player and
            // leave settings; other keys are ignored.
            if (keyCode == -3 || keyCode == KEY_NUM4 || keyCode == -4 || keyCode == KEY_NUM6) {
                musicOn = !musicOn;
            }
            if (keyCode == -5 || keyCode == -6) {
                // Copies the choice into the static GameCanvas.running before the player is
                // started or stopped.
                GameCanvas.running = musicOn;
                try {
                    if (musicOn) {
                        if (player != null && player.getState() != Player.STARTED) {
                            player.start();
                        }
                    } else if (player != null && player.getState() == Player.STARTED) {
                        player.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                inSettings = false;
                return;
            }
            return;
        }
        if (inStory) {
            // Pages run from 0 to 5 without wrapping. The text is reassigned after every key, so
            // leaving the story resets it to page 0's text.
            if ((keyCode == KEY_NUM2 || keyCode == -1) && storyPage != 0) {
                storyPage--;
            }
            if ((keyCode == KEY_NUM8 || keyCode == -2) && storyPage != 5) {
                storyPage++;
            }
            if (keyCode == -6 || keyCode == -7) {
                storyPage = 0;
                inStory = false;
            }
            switch(storyPage){
                case 0:storyText = "【故事】         游戏世界设定在一个剑、魔法、机械的幻想的大陆，大陆割据成几个国家，相互之间战争不断。故事发生的中心，斯普林村，是其中一个军事强国阿露提娜帝国的边境小村。一日，突然闯进森林的白发男青年，被怪物围攻体力不支晕倒，被蓝发女孩救回了村。命运的";break;
                case 1:storyText = "两人，偶然的邂逅，传说，悄然展开……        " +
                        "【系统】         游戏模式为动作类角色扮演游戏。玩家在游戏中扮演主角索拉，经历索拉与村人发生的故事。剧情：玩家可以依照游戏菜单中游戏设置里“当前任务”项确认该如何发展剧情，无当前任务时则可以随便找村人";break;
                case 2:storyText = "谈话触发剧情。升级：传统的打怪升级，随之获得能力提升，让以后的游戏更加顺利进行。装备：防具和饰物的装备获得能力的提升，装备上特殊子弹，根据用户界面上子弹装载位置对应的按键，在战斗场景中按下对应的键以释放该种子弹来进行攻击。游戏一开始只能装备一种特殊子弹，想装备";break;
                case 3:storyText = "其它的必须先卸下之前装备的子弹再装备其它的，随着游戏进行能同时装备更多子弹。使用性道具，如恢复药和回城卷装备上后，在战斗场景中用3键使用。战斗：即时的动作游戏战斗系统，主要靠灵活移动，然后攻击，或是释放特殊攻击来杀敌，玩家本身操作技巧的提升能让游戏更易进行。存档：游戏中在村口的旅店老板那可以选择存档，";break;
                case 4:storyText = "其他地方无法存档。    【操作】         手机导航键上下左右或者2846控制上下左右左软键确定和弹出游戏菜单，右软键取消和退出游戏菜单导航中键和数字键5确定、控制角色攻击数字键3使用道具*、0、#释放对应弹仓的特殊子弹攻击。            ";break;
                case 5:storyText = "游戏名称：苍炎传说\r\n版权所有：示例软件\r\nQQ：123456789\r\nEmail：contact@studio.example";break;
            }
            return;
        }
        // Up keys wrap the highlight from 1 to menuSize and down keys wrap it from menuSize to 1;
        // for example, down on item 5 gives item 1.
        if (keyCode == -1 || keyCode == KEY_NUM2) {
            if (this.menuIndex == 1) {
                this.menuIndex = this.menuSize;
            } else {
                this.menuIndex--;
            }
        } else {
            if (keyCode == -2 || keyCode == KEY_NUM8) {

                if (this.menuIndex == this.menuSize) {
                    this.menuIndex = 1;
                } else {
                    this.menuIndex++;
                }
            } else {
                // Code 53 is the key '5'. Menu item 2 differs from item 1 only in setting
                // continueGame.
                if (keyCode == -5 || keyCode == -7 || keyCode == KEY_NUM5) {
                    switch (this.menuIndex) {
                        case 1:
                            // Locks input and starts the intro; logoY 188 matches where the menu
                            // draws the logo.
                            this.inputLocked = true;
                            this.introPlaying = true;
                            this.logoY = 188;
                            break;
                        case 2:
                            this.inputLocked = true;
                            this.introPlaying = true;
                            this.logoY = 188;
                            this.continueGame = true;
                            break;
                        case 3:
                            this.inSettings = true;
                            break;
                        case 4:
                            this.inStory = true;
                            break;
                        case 5:
                            MIDlet1.quit();
                            break;
                        default:
                            return;
                    }
                }

            }

        }
    }
    protected final void paint(Graphics g){
        // Only one mode is drawn per frame, in priority order: splash, intro, loading, then the
        // menu with its story or settings overlay.
        if(this.splashing && this.splashSeconds < this.splashImages.length){
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            // Centred by a halving shift: a 100 px wide image lands at x (176 - 100) >> 1 = 38.
            g.drawImage(this.splashImages[this.splashSeconds],(176-this.splashImages[this.splashSeconds].getWidth())>>1, (208-this.splashImages[splashSeconds].getHeight())>>1, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if(this.introPlaying){
            g.drawImage(this.startBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Windmill cell 2 is drawn 5 px further left than cells 0 and 1.
            if(this.windFrame==2){
                drawFrame(this.windmillImage, this.windFrame, 63, 0, 100, 100, 0, g);
            }else{
                drawFrame(this.windmillImage, this.windFrame, 68, 0, 100, 100, 0, g);
            }
            drawFrame(this.leafImage, 0, this.leaf0X, this.leaf0Y, 45, 45, 0, g);
            drawFrame(this.leafImage, 2, this.leaf2X, this.leaf2Y, 45, 45, 0, g);
            drawFrame(this.leafImage, 3, this.leaf3X, this.leaf3Y, 45, 45, 0, g);
            // Title and logo are centred on x 88 at their animated y values.
            g.drawImage(this.titleImage, 88-this.titleImage.getWidth()/2, this.titleY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.logoImage, 88-this.logoImage.getWidth()/2, this.logoY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if(this.loadingGame){
            g.drawImage(this.startBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            if(this.windFrame==2){
                drawFrame(this.windmillImage, this.windFrame, 63, 0, 100, 100, 0, g);
            }else{
                drawFrame(this.windmillImage, this.windFrame, 68, 0, 100, 100, 0, g);
            }
            g.drawImage(this.titleImage, 88-this.titleImage.getWidth()/2, this.titleY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.logoImage, 88-this.logoImage.getWidth()/2, this.logoY, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            // The outline spans x 20 to 153. Cell i is 3 px wide at x 21 + 4i, so the 33rd cell (i
            // = 32) covers x 149 to 151 and stays inside.
            g.drawRect(20, 140, 133, 5);
            g.setColor(16711680);
           for(int i =0; i<this.progress; i++){
               g.fillRect(21+(i<<2), 141, 3, 4);
           }
            return;
        }
        g.drawImage(this.startBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        if(this.windFrame==2){
            drawFrame(this.windmillImage, this.windFrame, 63, 0, 100, 100, 0, g);
        }else{
            drawFrame(this.windmillImage, this.windFrame, 68, 0, 100, 100, 0, g);
        }
        drawFrame(this.leafImage, 0, this.leaf0X, this.leaf0Y, 45, 45, 0, g);
        drawFrame(this.leafImage, 2, this.leaf2X, this.leaf2Y, 45, 45, 0, g);
        drawFrame(this.leafImage, 3, this.leaf3X, this.leaf3Y, 45, 45, 0, g);

        if(this.inStory){
            String str = this.storyText;
            int indent = 10;
            int yStart= 10;
            int lineHeight = 20;
            int rowWidth = 13;
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // Text of up to 13 characters goes on one line at (10, 10); anchor 20 is TOP | LEFT.
            if (str.length() <= 13) {
                g.drawString(str, 10, 10, 20);
            } else {
                // 13 characters per line, the last line holds the remainder
                for (int index = 0; index <= str.length() / 13; index++) {
                    if (index == str.length() / 13) {
                        g.drawSubstring(str, index * 13, str.length() % 13, 10, 10 + index * 20, 20);
                    } else {
                        g.drawSubstring(str, index * 13, 13, 10, 10+ index * 20, 20);
                    }
                }

            }
            return;
        }
        // In menu mode the title and logo stay at y 10 and 188, the positions the intro starts
        // from.
        g.drawImage(this.titleImage, 88-this.titleImage.getWidth()/2, 10, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.logoImage, 88-this.logoImage.getWidth()/2, 188, Graphics.TOP | Graphics.LEFT);
        if(this.inSettings){
            // Settings show the 52 by 13 cell 0 of the settings sheet. A 13 px marker follows:
            // cell 4 at x 86 when music is on, or cell 5 at x 99 when it is off.
            drawFrame(this.setUpFont, 0, 60, 140, 52, 13, 0, g);
            if(this.musicOn){
                drawFrame(this.setUpFont, 4, 86, 140, 13, 13, 0, g);
            }else{
                drawFrame(this.setUpFont, 5, 99, 140, 13, 13, 0, g);
            }
        }else{
            // Column 0 holds the full 65 px tall menu of five 13 px rows. The selected row is then
            // redrawn from column 1 at y 110 + 13 × (menuIndex - 1); for example, item 3 is drawn
            // at y 136 from row 2.
            drawFrame(this.menuFont, 0, 88-this.menuFont.getWidth()/4, 110, 49, 65, 0, g);
            switch(this.menuIndex){
                case 1: drawFrame(this.menuFont, 1, 88-this.menuFont.getWidth()/4, 110, 49, 13, 0, g);break;
                case 2: drawFrame(this.menuFont, 1, 88-this.menuFont.getWidth()/4, 123, 49, 13, 1, g);break;
                case 3: drawFrame(this.menuFont, 1, 88-this.menuFont.getWidth()/4, 136, 49, 13, 2, g);break;
                case 4: drawFrame(this.menuFont, 1, 88-this.menuFont.getWidth()/4, 149, 49, 13, 3, g);break;
                case 5: drawFrame(this.menuFont, 1, 88-this.menuFont.getWidth()/4, 162, 49, 13, 4, g);break;
                default:break;
            }
        }
        // Two 6 by 12 leaf-sheet cells are drawn at y 150 on the menu and settings screens, on top
        // of the menu.
        drawFrame(this.leafImage, 1, 50, 150, 6, 12, 0, g);
        drawFrame(this.leafImage, 0, 120, 150, 6, 12, 0, g);

    }
    // Draws one cell of a sprite sheet, clipped to the cell, then restores a full-screen clip.
    private static void drawFrame(Image image, int frame, int x, int y, int w, int h, int row, Graphics g) {
        // The sheet is shifted so cell (frame, row) falls at (x, y): frame 2 of a 100 px wide cell
        // draws the sheet at x - 200, and the clip hides the rest. The restore keeps the old clip
        // origin but always uses a 176 by 208 size.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        g.setClip(x, y, w, h);
        g.drawImage(image, x - frame * w, y - row * h, 20);
        g.setClip(clipX, clipY, 176, 208);
    }

}
