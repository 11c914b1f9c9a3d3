import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameCallback, Runnable {
    private InputHandler inputHandler;
    private boolean active = false;
    private int frameTime;
    int backgroundY;
    int screenWidth;
    int screenHeight;
    boolean initialized;
    boolean downPressed;
    int frameCount;
    int cursorCol;
    int stage2;
    private int scrollX;
    private int bgOffsetB;
    Enemy sprites[];
    Effect effects[];
    Player2 hero;
    private int activePanel;
    private boolean hasNearby;
    int chapter;
    boolean battleMode2;
    boolean paused2;
    private boolean dialogOpen;
    private boolean gameOver;
    private boolean blankScreen;
    boolean dirty2;
    private boolean fadeOut;

    public int displayMode;
    public int displayZoom;
    boolean active2;

    private String dialogLine1;
    private String descText;

    int stats[];
    int effectX;
    int effectY;
    boolean bossSpawned;
    boolean hasKey;
    boolean dirty;
    private boolean canAct;
    private Image cursorImage;
    Image dialogImage;
    private Image dialog2Image;
    Image dialogBorderImage;
    Image armImage;
    Image bloodImage;
    Image bannerImage;
    Image bossImage;
    Image groundImage;
    Image guardImage;
    Image doorImage;
    Image effectSheet;
    private Image altarImage;
    private Image imgFinal3;
    private Image imgFinal4;
    private Image iceImage;
    private Image fireImage;
    private Image imgFinal7;
    private Image imgMapFont;
    private Image countSheet;
    private Image headerImage;
    Image hourseImage;
    Image introSceneImage;
    Image bulletShopImage;
    Image hostelShopImage;
    Image tarkImage;
    Image lunaImage;
    Image jilunImage;
    Image kuerImage;
    Image oldManImage;
    Image amoImage;
    Image kartImage;
    Image landLadyImage;
    Image playerHeadImage;
    private Image dialogNameplateAlt;
    Image imgShadow;
    private Image cursorImage2;
    private Image cursorOverlay;
    private Image startBgImage;
    private Image leafImage;
    private Image titleImage;
    private Image backgroundImage;
    private boolean bgmReady;
    static boolean canMove;
    boolean battleMode;
    private boolean bossPresent;
    private int cursorX;
    private int comboTimer;
    boolean bossDefeated;
    boolean cheatEnabled;
    private byte choiceIndex;
    private String choiceTextTop;
    private String choiceTextBottom;
    private byte dialogState;
    private long elapsedTime;
    private int fadeValue;
    private String caption;
    private int bobOffset;
    private int bobStep;
    private int leafX2;
    private int leafY2;
    private int leafX3;
    private int leafY3;
    private boolean actionDone;
    int stage;
    private byte branch;
    private boolean showMessage;
    private String message;
    private boolean messageFlag;
    private byte itemFlag;
    boolean ending;
    private boolean resultVisible;

    public final void paint(final Graphics g)
    {
        // The order of this if/else chain decides which mode wins. A pending message hides every
        // other mode, then scripted scenes, free movement, map, intro, battle and transitions in
        // that order.
        if(showMessage)
        {
            // centre the message text horizontally
            int tx = 88 - message.length()*12/2;
            // The message timer moves forward by frameTime once per painted frame. Every timeout
            // below counts painted frames, not wall-clock time.
            elapsedTime+=frameTime;
            // Loaded lazily on the first message frame. Every message path below depends on it
            // being non-null.
            if(dialog2Image==null)
                dialog2Image = loadImage("dialog2");
            // The ending screen shows fixed text instead of message and never clears showMessage
            // here. It stays until something else changes these flags.
            if(ending)
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(dialogImage, 0, 8, Graphics.TOP|Graphics.LEFT);
                g.drawImage(playerHeadImage, 5, 9, Graphics.TOP|Graphics.LEFT);
                g.drawImage(dialogBorderImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                g.setColor(0xffffff);
                drawWrappedText(g, "啊......", 8, 17, 48, 12);
            }
            else
            {
            // There is no timeout on this path. The result box stays as long as resultVisible and
            // showMessage both hold.
            if(resultVisible)
            {
            	g.drawImage(dialog2Image,screenWidth/2-dialog2Image.getWidth()/2,screenHeight/2-dialog2Image.getHeight()/2,Graphics.TOP|Graphics.LEFT);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString(message, tx, screenHeight/2-dialog2Image.getHeight()/2+3, Graphics.TOP|Graphics.LEFT);
            }
            else
            {
            switch(stage)
            {
            case 1:
                    if(messageFlag)
                    {
                        // The checks are not exclusive. After 2 s both assignments run and the
                        // later one wins, so the text changes at 1 s and at 2 s. The box closes at
                        // 3 s.
                        if (elapsedTime > 1000L)
                        	message="得到冰冻弹";
                        if (elapsedTime > 2000L)
                        	message="得到速射弹";
                        if (elapsedTime > 3000L)
                        {
                            // The timer is reset before the box closes, so the next message starts
                            // counting from zero.
                            elapsedTime = 0L;
                            showMessage = false;
                            messageFlag=false;
                        }
                        g.drawImage(dialog2Image,screenWidth/2-dialog2Image.getWidth()/2,screenHeight/2-dialog2Image.getHeight()/2,Graphics.TOP|Graphics.LEFT);
                        g.setColor(0xffffff);
                        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString(message, tx, screenHeight/2-dialog2Image.getHeight()/2+3, Graphics.TOP|Graphics.LEFT);
                        // An early return skips the shared drawing below and the stage2/chapter
                        // timeout check.
                        return;
                    }
                    else
                    {
                        if (elapsedTime > 2000L)
                        {
                            elapsedTime = 0L;
                            showMessage = false;
                        }
                        g.drawImage(dialog2Image,screenWidth/2-dialog2Image.getWidth()/2,screenHeight/2-dialog2Image.getHeight()/2,Graphics.TOP|Graphics.LEFT);
                        g.setColor(0xffffff);
                        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString(message, tx, screenHeight/2-dialog2Image.getHeight()/2+3, Graphics.TOP|Graphics.LEFT);
                        return;
                    }
                // Stages 7 and 11 share the same 1.5 s timeout. Drawing then falls through to the
                // shared box below.
                case 7:
                case 11:
                    if (elapsedTime > 1500L)
                    {
                        elapsedTime = 0L;
                        showMessage = false;
                    }
                break;
                case 24:
                    if (elapsedTime > 1500L)
                    {
                        elapsedTime = 0L;
                        showMessage = false;
                        stage=25;
                    }
                    break;
                // The box is drawn over a black screen. After 1.5 s this stage hands over to stage
                // 46 with hero state 11 and leaves battle mode.
                case 45:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (elapsedTime>1500L)
                    {
                        stats[7]=8;
                        hero.setState(11);
                        stage=46;
                        showMessage = false;
                        battleMode=false;
                        hasKey=true;
                        dirty2 = true;
                    }
                break;
                case 36:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // After the black 1.5 s, the stats, item flag and task text are set in one
                    // step, before the next frame paints.
                    if (elapsedTime > 1500L)
                    {
                        elapsedTime = 0L;
                        showMessage = false;
                        itemFlag=1;
                        stats[0] = 22;
                        stats[1] = 11;
                        stats[2] = 12;
                        stats[6] = 9;
                        hero.taskName = "把馨兰交给卡特";
                        actionDone=false;
                        battleMode=false;
                        hasKey=true;
                        dirty2 = true;
                    }
                break;
            }
            // This runs after the stage switch, so it can also close a message for stages with no
            // case above. It applies only in chapters 5 to 8 when stage2 is 4 and canAct holds.
            if (stage2==4 && canAct)
            {
                if ((chapter>=5)&&(chapter<9))
                {
                    if (elapsedTime > 1500L)
                    {
                        elapsedTime = 0L;
                        showMessage = false;
                    battleMode=false;
                    hasKey=true;
                    dirty2 = true;
                    }
                }
            }
            g.drawImage(dialog2Image,screenWidth/2-dialog2Image.getWidth()/2,screenHeight/2-dialog2Image.getHeight()/2,Graphics.TOP|Graphics.LEFT);
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // The text sits 8 px below the box top here but 3 px in the other message paths.
            g.drawString(message, tx, screenHeight/2-dialog2Image.getHeight()/2+8, Graphics.TOP|Graphics.LEFT);
            }
            }
            // The message overlay is painted alone. No HUD and no input overlay are drawn while it
            // is up.
            return;
        }
        else if(actionDone)
        {
            // Set before the stage switch, so it holds even for stage 70, which returns early.
            dirty=true;
            switch (stage)
            {
                case 0:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(hourseImage, 30, 0, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(oldManImage, 80, 70, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    drawDialog(g);
                    break;
                case 2:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    g.drawImage(lunaImage, 80, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,75,113,27,15,0,g);
                    drawDialog(g);
                    break;
                case 3:
                    // Both branches show a black screen, but the dialog is still drawn over it.
                    if((stage2==3)&&(branch==1)&&(stage==3))
                    {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    else if((stage2==3)&&(branch==2)&&(stage==3))
                    {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    else
                    {
                        g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                        hero.draw(g);
                        g.drawImage(kuerImage, 85, 70, Graphics.TOP|Graphics.LEFT);
                        drawClipped(imgShadow,0,79,108,27,15,0,g);
                    }
                    drawDialog(g);
                    break;
                case 4:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    g.drawImage(lunaImage, 80, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,75,113,27,15,0,g);
                    drawScrollingImage(kuerImage,0,30,70,13,47,g,true);
                    drawClipped(imgShadow,0,27,110,27,15,0,g);
                    drawDialog(g);
                    break;
                case 5:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    g.drawImage(lunaImage, 80, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,75,113,27,15,0,g);
                    drawDialog(g);
                    break;
                case 8:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    g.drawImage(jilunImage, 80, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,78,115,27,15,0,g);
                    drawDialog(g);
                    break;
                case 11:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    drawDialog(g);
                    break;
                case 14:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    g.drawImage(kuerImage, 85, 70, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,79,108,27,15,0,g);
                    drawDialog(g);
                    break;
                case 15:
                    drawScrollingImage(jilunImage,0,80,65,20,59,g,true);
                    drawClipped(imgShadow,0,78,115,27,15,0,g);

                    g.drawImage(lunaImage, 110, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,107,113,27,15,0,g);
                    drawDialog(g);
                    break;
                case 16:
                    // black screen for one second, then set up the next scene
                    elapsedTime += frameTime;
                    // The timer is advanced here only because showMessage is false on this path,
                    // so it is not counted twice in one frame.
                    if (elapsedTime < 1000L)
                    {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    else
                    {
                        elapsedTime = 0L;
                        stage = 17;
                        // Shadow and body are placed on the same point before the script reloads.
                        // loadScript must run before loadNextScriptPart.
                        hero.posX = 100;
                        hero.posY = 55;
                        hero.shadowX = 100;
                        hero.shadowY = 55;
                        hero.facingLeft = true;
                        loadScript(4);
                        loadNextScriptPart();
                    }
                    break;
                case 17:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    drawScrollingImage(jilunImage,0,80,65,20,59,g,true);
                    drawClipped(imgShadow,0,78,115,27,15,0,g);
                    hero.draw(g);
                    g.drawImage(lunaImage, 150, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,107,113,27,15,0,g);
                    drawDialog(g);
                    break;
                case 18:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    drawScrollingImage(jilunImage,0,80,65,20,59,g,true);
                    drawClipped(imgShadow,0,78,115,27,15,0,g);
                    // The hero is updated from inside paint, so he moves one step per painted
                    // frame. The stage waits until his state becomes 1, then reloads script 4.
                    hero.update();
                    hero.draw(g);
                    g.drawImage(lunaImage, 150, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,107,150,27,15,0,g);
                    if(hero.state==1)
                	{
                		stage=19;
                	    loadScript(4);
                        loadNextScriptPart();
                	}
                    break;
                case 19:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    drawScrollingImage(jilunImage,0,80,65,20,59,g,true);
                    drawClipped(imgShadow,0,78,115,27,15,0,g);
                    hero.draw(g);
                    g.drawImage(lunaImage, 150, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,107,150,27,15,0,g);
                    drawDialog(g);
                    break;
                case 20:
                    elapsedTime += frameTime;
                    if (elapsedTime < 1000L)
                    {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    else
                    {
                        elapsedTime = 0L;
                        stage = 21;
                        hero.facingLeft = false;
                        hero.posX = 100;
                        hero.posY = 55;
                        hero.shadowX = 100;
                        hero.shadowY = 55;
                        loadScript(1);
                        loadNextScriptPart();
                    }
                    break;
                case 21:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    g.drawImage(lunaImage, 150, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,107,150,27,15,0,g);
                    drawDialog(g);
                    break;
                case 26:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(bulletShopImage, 30, 0, Graphics.TOP|Graphics.LEFT);
                    // Position and facing are forced on every frame of this stage, so any movement
                    // is overwritten while it shows.
                    hero.posX = 75;
                    hero.posY = 50;
                    hero.shadowX = 75;
                    hero.shadowY = 50;
                    hero.facingLeft = true;
                    hero.draw(g);
                    g.drawImage(tarkImage, 50, 50, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,2,47,98,27,15,0,g);
                    drawDialog(g);
                    break;
                case 27:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(bulletShopImage, 30, 0, Graphics.TOP|Graphics.LEFT);
                    hero.update();
                    hero.draw(g);
                    g.drawImage(tarkImage, 50, 50, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,2,47,98,27,15,0,g);
                    // stats[4] is set in the same frame the walk ends, before script 5 starts and
                    // the stage moves on to 28.
                    if(hero.state==1)
                    {
                        stats[4]=11;
                        loadScript(5);
                        loadNextScriptPart();
                        stage = 28;
                    }
                break;
                case 28:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(bulletShopImage, 30, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    g.drawImage(tarkImage, 50, 50, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,2,47,98,27,15,0,g);
                    drawDialog(g);
                break;
                case 30:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    drawDialog(g);
                    break;
                case 32:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.facingLeft = false;
                    hero.posX=50;
                    hero.posY= 55;
                    hero.shadowX = 50;
                    hero.shadowY = 55;
                    hero.draw(g);
                    g.drawImage(lunaImage, 80, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,76,113,27,15,0,g);
                    drawDialog(g);
                    break;
                case 33:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    drawScrollingImage(lunaImage,0,30,65,25,58,g,true);
                    drawClipped(imgShadow,0,35,114,27,15,0,g);
                    drawScrollingImage(bossImage,1,90,50,41,78,g,true);
                    drawClipped(imgShadow,0,99,120,27,15,0,g);
                    drawScrollingImage(groundImage,1,110,35,71,76,g,true);
                    drawScrollingImage(groundImage,1,110,65,71,76,g,true);
                    drawDialog(g);
                    break;
                case 35:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.posX=60;
                    hero.posY=55;
                    // The shadow copies the body position so the two always stay together.
                    hero.shadowX = hero.posX;
                    hero.shadowY = hero.posY;
                    hero.facingLeft = true;
                    hero.draw(g);
                    drawScrollingImage(lunaImage,0,30,65,25,58,g,true);
                    drawClipped(imgShadow,0,35,114,27,15,0,g);
                    drawDialog(g);
                    break;
                case 37:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(hostelShopImage, 30, 0, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(landLadyImage, 80, 60, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,74,106,27,15,0,g);
                    g.drawImage(kartImage, 30, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,26,114,27,15,0,g);
                    hero.draw(g);
                    drawDialog(g);
                break;
                case 38:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(kartImage, 70, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,66,114,27,15,0,g);
                    hero.draw(g);
                    drawDialog(g);
                break;
                case 40:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.posX = 25;
                    hero.posY = 60;
                    hero.shadowX = 25;
                    hero.shadowY = 60;
                    g.drawImage(hostelShopImage, 30, 0, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(landLadyImage, 80, 60, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,74,106,27,15,0,g);
                    g.drawImage(kuerImage, 125, 75, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,120,114,27,15,0,g);
                    hero.draw(g);
                    drawDialog(g);
                break;
                case 42:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    g.drawImage(kartImage, 70, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,66,114,27,15,0,g);
                    drawDialog(g);
                    break;
                case 43:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    g.drawImage(kartImage, 70, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,66,114,27,15,0,g);
                    drawClipped(doorImage,1,30,55,33,51,0,g);
                    drawDialog(g);
                    break;
                case 44:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawDialog(g);
                    break;
                case 45:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    g.drawImage(kartImage, 70, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,66,114,27,15,0,g);
                    drawDialog(g);
                    break;
                case 46:
                	// Images are loaded on the first frame of this stage if an earlier scene has
                	// not loaded them already.
                	if(lunaImage == null)
                        lunaImage = loadImage("luna");
                	if(kartImage == null)
                        kartImage = loadImage("kartImage");
                	if(landLadyImage == null)
                        landLadyImage = loadImage("landLady");
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                        g.drawImage(landLadyImage, 80, 60, Graphics.TOP|Graphics.LEFT);
                        drawClipped(imgShadow,0,74,106,27,15,0,g);
                        g.drawImage(kartImage, 125, 75, Graphics.TOP|Graphics.LEFT);
                        drawClipped(imgShadow,0,120,125,27,15,0,g);
                        drawScrollingImage(lunaImage,0,30,65,25,58,g,true);
                        drawClipped(imgShadow,0,35,114,27,15,0,g);
                        drawDialog(g);
                    break;
                case 47:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                        g.drawImage(landLadyImage, 80, 60, Graphics.TOP|Graphics.LEFT);
                        drawClipped(imgShadow,0,74,106,27,15,0,g);
                        g.drawImage(kartImage, 125, 75, Graphics.TOP|Graphics.LEFT);
                        drawClipped(imgShadow,0,120,125,27,15,0,g);
                        drawDialog(g);
                    break;
                case 48:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    // The hero state is forced back to 1 on every frame of this scene.
                    hero.setState(1);
                    hero.attackType =0;
                    hero.draw(g);
                    g.drawImage(lunaImage, 120, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,116,115,27,15,0,g);
                    drawDialog(g);
                    break;
                case 50:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.setState(1);
                    hero.draw(g);
                    g.drawImage(lunaImage, 70, 65, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,66,113,27,15,0,g);
                    drawDialog(g);
                    break;
                case 51:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawDialog(g);
                    break;
                case 52:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(hostelShopImage, 30, 0, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(landLadyImage, 80, 60, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,74,106,27,15,0,g);
                    hero.draw(g);
                    drawDialog(g);
                    break;
                case 54:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    drawScrollingImage(bannerImage,1,120,65,47,47,g,true);
                    hero.draw(g);
                    drawDialog(g);
                    break;
                case 56:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawDialog(g);
                    break;
                case 60:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    if(jilunImage == null)
                        jilunImage = loadImage("jilun");
                    if(oldManImage == null)
                        oldManImage = loadImage("oldMan");
                    drawScrollingImage(jilunImage,0,100,60,20,59,g,true);
                    g.drawImage(oldManImage, 130, 60, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    drawDialog(g);
                    break;
                case 61:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(oldManImage, 130, 60, Graphics.TOP|Graphics.LEFT);
                    hero.posX = 100;
                    hero.posY = 55;
                    hero.shadowX = 100;
                    hero.shadowY = 55;
                    hero.draw(g);
                    drawDialog(g);
                    break;
                case 62:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    drawDialog(g);
                    break;
                case 64:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    g.drawImage(oldManImage, 90, 65, Graphics.TOP|Graphics.LEFT);
                    drawDialog(g);
                    break;
                case 66:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    drawScrollingImage(guardImage,1,50,50,100,102,g,true);
                    g.drawImage(lunaImage, 120, 65, Graphics.TOP|Graphics.LEFT);
                    drawScrollingImage(bossImage,1,150,55,41,78,g,true);
                    drawDialog(g);
                    break;
                case 68:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    drawDialog(g);
                    break;
                case 69:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    if (oldManImage == null)
                        oldManImage = loadImage("oldMan");
                    g.drawImage(oldManImage, 65, 55, Graphics.TOP|Graphics.LEFT);
                    hero.draw(g);
                    if(tarkImage == null)
                    	tarkImage = loadImage("tark");
                    g.drawImage(tarkImage, 35, 55, Graphics.TOP|Graphics.LEFT);
                    if(landLadyImage == null)
                    	landLadyImage = loadImage("landLay");
                    g.drawImage(landLadyImage, 35, 70, Graphics.TOP|Graphics.LEFT);
                    if (amoImage == null)
                        amoImage = loadImage("amo");
                    g.drawImage(amoImage, 80, 60, Graphics.TOP|Graphics.LEFT);
                    if (kartImage == null)
                        kartImage = loadImage("kart");
                    g.drawImage(kartImage, 85, 65, Graphics.TOP|Graphics.LEFT);
                    if (kuerImage == null)
                        kuerImage = loadImage("kuer");
                    g.drawImage(kuerImage, 60, 85, Graphics.TOP|Graphics.LEFT);
                    drawDialog(g);
                    break;
                case 70:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    g.drawString("请安装苍焰传说2", 180, 100, Graphics.TOP|Graphics.LEFT);
                    // Returns before drawHud, so this screen shows no HUD.
                    return;
                default:
                    break;
            }
            // Every other scripted stage, including unknown ones via default, gets the HUD on top
            // of its dialog.
            drawHud(g);
            return;
        }
        else if(canMove)
        {
            paintScreen(g);
            return;
        }
        else
        if(bgmReady)
        {
            // Map screen. Chapters n and n+4 share the same label frame and position, and chapter
            // 0 uses frame 3. Chapters outside 0 to 8 draw no label.
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
            switch(chapter)
            {
                case 0:
                    drawClipped(imgMapFont,3,51,142,49,13,0,g);
                    break;
                case 2:
                case 6:
                    drawClipped(imgMapFont,0,14,64,49,13,0,g);
                    break;
                case 3:
                case 7:
                    drawClipped(imgMapFont,1,110,88,49,13,0,g);
                    break;
                case 4:
                case 8:
                    drawClipped(imgMapFont,4,125,156,49,13,0,g);
                    break;
                case 1:
                case 5:
                    drawClipped(imgMapFont,2,26,102,49,13,0,g);
                    break;
            }
            if(cheatEnabled)
            {
                g.drawImage(dialogImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                g.setColor(247, 240, 200);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString(choiceTextTop, 30, 6, Graphics.TOP|Graphics.LEFT);
                // The lower choice exists only after chapter 0. It turns red when canAct is false.
                if(chapter>0)
                {
                	if(!canAct)
                		g.setColor(255, 0, 0);
                	  g.drawString(choiceTextBottom, 30, 27, Graphics.TOP|Graphics.LEFT);
                }
                // The colour is reset so the cancel text is never red.
                g.setColor(247, 240, 200);
                g.drawString("取消", 145, 27, Graphics.TOP|Graphics.LEFT);
                // choiceIndex 0 and 1 select the two upper entries. Any other value puts the
                // cursor on the cancel entry.
                if(choiceIndex == 0)
                    g.drawImage(cursorImage, 10, 6, Graphics.TOP|Graphics.LEFT);
                else if(choiceIndex == 1)
                    g.drawImage(cursorImage, 10, 27, Graphics.TOP|Graphics.LEFT);
                else
                    g.drawImage(cursorImage, 125, 27, Graphics.TOP|Graphics.LEFT);
            }
        }
        else
        if(battleMode2)
        {
            switch(dialogState)
            {
            case 1:
            	g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 0:
            	g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(dialogImage, 0, 8, Graphics.TOP|Graphics.LEFT);
                g.drawImage(playerHeadImage, 5, 9, Graphics.TOP|Graphics.LEFT);
                g.drawImage(dialogBorderImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                g.setColor(0xffffff);
                drawWrappedText(g, dialogLine1, 10, 17, 50, 15);
                break;
            case 2:
            	g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(dialogImage, 0, 8, Graphics.TOP|Graphics.LEFT);
                g.drawImage(dialogNameplateAlt, 5, 9, Graphics.TOP|Graphics.LEFT);
                g.drawImage(dialogBorderImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                g.setColor(0xffffff);
                drawWrappedText(g, descText, 10, 17, 48, 15);
                break;
            case 3:
            	g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // setColor(int,int,int) throws IllegalArgumentException outside 0 to 255, so
                // fadeValue must stay in that range.
                g.setColor(fadeValue, fadeValue, fadeValue);
                g.drawString(caption, 20, 95, Graphics.TOP|Graphics.LEFT);
                g.setColor(fadeValue, 0, 0);
                g.drawLine(0, 115, screenWidth, 115);
                break;
            case 5:
            	g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(fadeValue, fadeValue, fadeValue);
                drawWrappedText(g, caption, 10, 17, 60, 100);
                break;
            case 7:
            	g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(fadeValue, fadeValue, fadeValue);
                drawWrappedText(g, caption, 10, 17, 50, 100);
                break;
            case 4:
                    // Vertically centres the background. For example, screenHeight 208 with a 100
                    // px image gives y = 104 - 50 = 54.
                    g.drawImage(backgroundImage, 0, screenHeight/2-backgroundImage.getHeight()/2, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(hourseImage, 70, 20, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(oldManImage, 100, 100, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,1,100,142,27,15,0,g);
                    drawScrollingImage(lunaImage,0,60,100,25,58,g,true);
                    drawClipped(imgShadow,0,65,148,27,15,0,g);
                break;
            case 6:
                    g.drawImage(backgroundImage, 0, screenHeight/2-backgroundImage.getHeight()/2, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(introSceneImage, 30, 20, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(tarkImage, 50, 100, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,1,47,147,27,15,0,g);
                    g.drawImage(lunaImage, 80, 100, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,0,75,148,27,15,0,g);
                break;
            case 8:
                g.drawImage(backgroundImage, 0, screenHeight/2-backgroundImage.getHeight()/2, Graphics.TOP|Graphics.LEFT);
                g.drawImage(tarkImage, 70, 100, Graphics.TOP|Graphics.LEFT);
                drawClipped(imgShadow,1,67,147,27,15,0,g);
                drawScrollingImage(lunaImage,0,50,100,25,58,g,true);
                drawClipped(imgShadow,0,50,148,27,15,0,g);
            break;
            case 9:
                // The title images are loaded only here. State 10 uses them without a null check,
                // so state 9 must be painted before state 10.
                if(startBgImage == null)
                	startBgImage = loadImage("startBG");
                if(leafImage == null)
                	leafImage = loadImage("leaf");
                if(titleImage == null)
                	titleImage  = loadImage("title");
                g.drawImage(startBgImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                drawClipped(leafImage,0,bobOffset,bobStep,45,45,0,g);
                g.drawImage(titleImage, screenWidth/2-titleImage.getWidth()/2, 40, Graphics.TOP|Graphics.LEFT);
                // black bars above and below the opening strip
                g.setColor(0);
                // The strip is 2*bobOffset tall around y = 85. For example, bobOffset 20 gives a
                // top bar down to 65 and a bottom bar from 105. bobOffset is also the leaf's x
                // position.
                g.fillRect(0, 0, screenWidth, 85-bobOffset);
                g.fillRect(0, 85+bobOffset, screenWidth, screenHeight);
            break;
            case 10:
                g.drawImage(startBgImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                drawClipped(leafImage,0,bobOffset,bobStep,45,45,0,g);
                drawClipped(leafImage,2,leafX2,leafY2,45,45,0,g);
                drawClipped(leafImage,3,leafX3,leafY3,45,45,0,g);
                g.drawImage(titleImage, screenWidth/2-titleImage.getWidth()/2, 40, Graphics.TOP|Graphics.LEFT);
                g.setColor(0);
                // State 10 uses a fixed letterbox from 35 to 135 instead of the animated bars.
                g.fillRect(0, 0, screenWidth, 35);
                g.fillRect(0, 135, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString(caption, 50, 165, Graphics.TOP|Graphics.LEFT);
            break;
            }
        }
        else
        if(battleMode)
    {
        // Two copies of the background are drawn, at scrollX and bgOffsetB, so the scroll can tile
        // across the screen.
        g.drawImage(backgroundImage,scrollX, backgroundY, Graphics.TOP|Graphics.LEFT);
        g.drawImage(backgroundImage,bgOffsetB, backgroundY, Graphics.TOP|Graphics.LEFT);
        // The black fill hides only the background. Effects, sprites and the hero are still drawn
        // over it.
        if(bossSpawned)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        for(int i = 0; i < effects.length; i++)
            effects[i].draw(g);
        // the hero is drawn in between the sprites when one is near him
        for(int i = 0; i < sprites.length; i++)
        {
            // If hasNearby holds but activePanel is not a valid sprite index, the hero is not
            // drawn at all in this frame.
            if( (activePanel == i) && hasNearby)
                hero.draw(g);
            sprites[i].draw(g);
        }
        if(!hasNearby)
            hero.draw(g);

        if(bossPresent)
        {
            // The boss counter shows hero.cycleCount at cursorX, and the marker is drawn at x =
            // comboTimer.
            drawNumber(g,hero.cycleCount,cursorX,25,21,19,cursorOverlay);
            g.drawImage(cursorImage2,comboTimer,20,Graphics.TOP|Graphics.LEFT);
        }
        // The chapter label frames match the map screen. Chapters 1 to 4 show stage2 as one count
        // frame. Chapters 5 to 8 show frame 5 and then stage2, so stage2 must be a valid frame
        // index of countSheet.
        switch(chapter)
        {
            case 1:
                g.drawImage(headerImage,0,20,Graphics.TOP|Graphics.LEFT);
                drawClipped(imgMapFont,2,0,5,49,13,0,g);
                drawClipped(countSheet,stage2,49,5,26,13,0,g);
                break;
            case 2:
                g.drawImage(headerImage,0,20,Graphics.TOP|Graphics.LEFT);
                drawClipped(imgMapFont,0,0,5,49,13,0,g);
                drawClipped(countSheet,stage2,49,5,26,13,0,g);
                break;
            case 3:
                g.drawImage(headerImage,0,20,Graphics.TOP|Graphics.LEFT);
                drawClipped(imgMapFont,1,0,5,49,13,0,g);
                drawClipped(countSheet,stage2,49,5,26,13,0,g);
                break;
            case 4:
                g.drawImage(headerImage,0,20,Graphics.TOP|Graphics.LEFT);
                drawClipped(imgMapFont,4,0,5,49,13,0,g);
                drawClipped(countSheet,stage2,49,5,26,13,0,g);
                break;
            case 5:
                g.drawImage(headerImage,0,20,Graphics.TOP|Graphics.LEFT);
                drawClipped(imgMapFont,2,0,5,49,13,0,g);
                drawClipped(countSheet,5,49,5,26,13,0,g);
                drawClipped(countSheet,stage2,75,5,26,13,0,g);
                break;
            case 6:
                g.drawImage(headerImage,0,20,Graphics.TOP|Graphics.LEFT);
                drawClipped(imgMapFont,0,0,5,49,13,0,g);
                drawClipped(countSheet,5,49,5,26,13,0,g);
                drawClipped(countSheet,stage2,75,5,26,13,0,g);
                break;
            case 7:
                g.drawImage(headerImage,0,20,Graphics.TOP|Graphics.LEFT);
                drawClipped(imgMapFont,1,0,5,49,13,0,g);
                drawClipped(countSheet,5,49,5,26,13,0,g);
                drawClipped(countSheet,stage2,75,5,26,13,0,g);
                break;
            case 8:
                g.drawImage(headerImage,0,20,Graphics.TOP|Graphics.LEFT);
                drawClipped(imgMapFont,4,0,5,49,13,0,g);
                drawClipped(countSheet,5,49,5,26,13,0,g);
                drawClipped(countSheet,stage2,75,5,26,13,0,g);
                break;
        }
        if(active2)
        {
            drawClipped(effectSheet,0,effectX,effectY, 158, 149, 0, g);
            dirty = true;
        }
            int posX, posY;
            // special attack effects, chosen by the hero's attack type
            if(bossSpawned && bossDefeated)
            {
                if(hero.attackType==10)
                {
                    posX= hero.projX;
                    posY= hero.projY;
                    drawClipped(effectSheet,0,posX,posY, 158, 149, 0, g);
                    dirty = true;
                }
                else
                if(hero.attackType==11)
                {
                    posX= hero.projX;
                    posY= hero.projY;
                        drawClipped(altarImage,0,posX,posY,136,92, 0, g);
                }
                // This is a separate if, not an else. Types 12 and 13 are still exclusive of 10
                // and 11 because attackType holds only one value.
                if (hero.attackType == 12)
                {
                    posX= hero.projX;
                    posY= hero.projY;
                    // When shifted, the frame is drawn as a full-height column 20 px right of
                    // projX at y = 0, and projY is ignored.
                    if(hero.shifted)
                        drawClipped(imgFinal4,0,posX+20,0,28,190,0,g);
                    else
                    {
                            // Phase 1 uses the wrapped draw and every other phase the plain clip,
                            // both with the same 73x143 frame.
                            if(hero.phase==1)
                                drawWrappedImage(imgFinal3,0,posX,posY,73,143,g,true);
                            else
                                drawClipped(imgFinal3,0,posX,posY,73,143,0,g);
                    }
                }
                else
                    if(hero.attackType==13)
                    {
                        posX= hero.projX;
                        posY= hero.projY;
                        // posX 20 to 39 and 81 to 119 use the fire frame, and 40 to 79 use
                        // imgFinal7. Negative values, 0 to 19, exactly 80 and 120 or more all use
                        // the wider ice frame.
                        if(posX>=0)
                        {
                            if((posX>=20)&&(posX<40))
                                drawClipped(fireImage,0,posX,posY,101,79,0,g);
                            else
                            if((posX>=40)&&(posX<80))
                                drawClipped(imgFinal7,0,posX,posY,101,79,0,g);
                            else
                            if((posX>80)&&(posX<120))
                                drawClipped(fireImage,0,posX,posY,101,79,0,g);
                            else
                            {
                                drawClipped(iceImage,0,posX,posY,135,79,0,g);
                            }
                        }
                        else
                        {
                            drawClipped(iceImage,0,posX,posY,135,79,0,g);
                        }
                }
            }
            // The HUD is drawn last in battle, over effects and attack overlays.
            drawHud(g);
    }
        else
        if(paused2)
        {
        	// Transitions return before the input overlay is drawn. The circle transition runs
        	// with no background, while the dialog variant first draws the background.
        	drawCircleTransition(g, false);
        	return;
        }
        else if(dialogOpen)
        {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
            drawCircleTransition(g, true);
            return;
        }
        else if(dirty2)
        {
        	// The close transition follows the same pattern: without a background when dirty2 is
        	// set, over the background when fadeOut is set.
        	drawCloseTransition(g, false);
        	return;
        }
        else if(fadeOut)
        {
        	g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
        	drawCloseTransition(g, true);
        	return;
        }
        else
        if(gameOver)
            drawPanel(g);
        else
        if(blankScreen)
            return;

    // The input overlay is drawn last, only after the map, intro, battle, panel or idle paths.
    // Every other branch returns before reaching it.
    if(active)
        inputHandler.draw(g);
    }

}
