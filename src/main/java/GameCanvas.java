import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements GameCallback, Runnable {
    private InputHandler inputHandler;
    private boolean active = false;
    private int dimLevel = 128;
    private int lastKey = -1;
    private int tickMs = 40;
    /**
     * Static, so the value is kept across GameCanvas instances.
     */
    private static int stageIndex = 1;
    private static int maxLives = 3;
    private int frameDelay;
    private long frameStart;
    private int frameTime;
    private long lastTickTime;
    int cursorCol;
    int screenWidth;
    int screenHeight;

    static boolean running = true;
    boolean paused;
    boolean downPressed;
    boolean leftPressed;
    boolean rightPressed;
    int frameCount;
    int cursorRow;
    int stage2;

    private static int cameraOffset;

    boolean battleStarted;

    private int scrollX;
    private int bgOffsetB;

    Enemy[] sprites;
    Effect[] effects;
    Player2 hero;

    private Enemy currentEffect;

    private int activePanel;

    private boolean hasNearby;

    private Random random;
    int experience;

    int chapter;
    boolean battleMode2;

    private int comboCount2;
    boolean paused2;
    private boolean dialogOpen;
    private boolean gameOver;
    private int selectedSlot;

    private int dialogChoice;
    private boolean busy;
    private boolean confirming;
    private boolean fadeIn;
    private boolean blankScreen;
    private boolean pauseRequested;
    private boolean equipPopup;
    boolean dirty2;
    private boolean fadeOut;
    private boolean bounceUp;

    private byte[][] tileMap;
    private int cameraTile;
    private int mapBottomRow;
    private int lastCameraTile;
    private int lastTargetTile;
    public int displayZoom;
    public int displayMode;
    boolean active2;

    private byte equipChoice;
    private int blinkTimer;

    private String dialogLine1;
    private String descText;

    private int infoTimer;

    private int[] keyStates;

    int[] stats;

    private DataInputStream dataStream;

    private byte bossPhase;

    private boolean dialogVisible;

    private boolean dialogDone;

    private int charIndex;

    private boolean buying;

    private int gold;

    private byte[] inventory;

    private boolean confirmPending;

    private boolean confirmYes;

    private byte itemKind;

    private String itemName;

    private String itemDesc;

    int coins2;

    int coinCount;
    boolean bossSpawned;

    int coins;
    int comboCount;
    private int effectIndex;

    boolean hasKey;

    boolean dirty;

    private boolean canAct;

    private Image bgImage;
    private Image imgPanelB;
    private Image imgPanelC;

    private Image imgPanelD;

    private Image bottomBar;

    private Image bottomIcon;
    private Image imgPanelG;
    private Image cursorImage;
    private Image imgNumber;

    private Image equippedMarker;
    Image dialogImage;
    private Image dialog2Image;

    private Image dialogImage2;

    Image dialogBorderImage;
    Image armImage;
    Image bloodImage;

    Image bannerImage;
    Image bossImage;

    Image groundImage;
    Image guardImage;

    Image doorImage;
    Image chestImage;

    Image doubleAttack;
    Image imgSlotQ;

    Image auxImage;
    Image imgMagicAction2;

    Image fenceImage;

    Image imgSlotU;

    Image imgThiefAndKnight;
    Image bushImage;

    Image imgBullet1;
    Image flowerImage;

    Image imgBullet3;
    Image crateImage;

    Image barrelImage;
    Image imgIce;

    Image gateImage;
    Image imgFire2;

    Image imgLaser1;
    Image imgLaser2;

    Image bombImage;
    Image arrowImage;

    Image imgLaser5;
    Image imgLaser6;

    Image imgShotgun;

    Image coinImage;
    Image gemImage;

    Image effectSheet;

    private Image altarImage;

    private Image imgFinal3;
    private Image imgFinal4;

    private Image iceImage;

    private Image fireImage;

    private Image imgFinal7;

    Image hatImage;

    Image bootImage;

    Image gloveImage;

    Image imgFire;

    Image imgAction;
    private Image imgMapFont;

    private Image countSheet;
    private Image hudBackground;

    private Image headerImage;

    private Image hudBar;

    Image hourseImage;

    Image imgSlotAv;
    Image bulletShopImage;
    Image imgSlotAx;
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
    Image imgSlotAJ;
    Image enemyNumImage;
    Image addLifeNumImage;
    Image imgSlotAM;
    private Image imgSlotCz;
    private Image imgSlotCA;
    private Image imgSlotCB;
    private Image imgSlotCC;
    private Image imgSlotCD;
    private Image itemIcons;
    Image imgItem2;
    private Image arrowIcons;

    private Image backgroundImage;

    private Player bgmPlayer;
    private boolean bgmReady;


    /**
     * canMove is static, so one value is shared by every GameCanvas and survives the creation of a
     * new one. loadProgress resets it to false.
     */
    static boolean canMove;

    boolean battleMode;

    private boolean fading;
    private int animTimer;

    private boolean npcDialog;
    private boolean bossPresent;
    private boolean hudRetracting;
    private int cursorX;

    private int comboTimer;
    boolean bossDefeated;

    private long battleElapsed;

    boolean cheatEnabled;
    private byte choiceIndex;

    private String choiceTextTop;
    private String choiceTextBottom;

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
    private boolean itemConfirm;
    private boolean actionDone;
    int stage;

    private boolean[] questDone;

    private byte branch;

    private boolean showMessage;
    private String message;
    private boolean messageFlag;
    private byte dayPhase;

    private byte saveSlot;

    private byte itemFlag;

    private byte brightnessSetting;
    boolean ending;
    private int musicId;
    private boolean resultVisible;
    private boolean trialExpired;
    private String messageText;
    private boolean netReady;
    private boolean readOnly;
    private int lootCounter;
    private int blinkCounter;

    private boolean finished;

    // Sets up the basic state and, when continuing, reads the saved flag, stats, stage and branch.
    final void loadSettings() {
        frameCount = 70;
        cursorRow = 156;
        frameDelay = 40;
        random = new Random();

        screenWidth = 176;
        screenHeight = 208;
        // hero is created here, so every later load method that fills hero fields depends on
        // loadSettings having run.
        hero = new Player2(this);
        
        stats = new int[8];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        // no save record yet: write the defaults first
        if (!hasSaveRecord()) {
            trialExpired = true;
        }
        // The later load methods test this same flag. They write their defaults only if
        // loadSettings ran first and found no record.
        if (trialExpired) {
            saveCore(false);
        }
        if (MIDlet1.instance.settings.loadSaved) {
            RecordStore store;
            // Any exception, such as a missing record or data that is too short, ends the whole
            // block and is only printed. Fields read before the failure keep their loaded values
            // and the rest keep their defaults. The same holds for every load method below.
            try {
                store = RecordStore.openRecordStore("TalesOfGrayFlame", true);
                
                // Save layout read by the load methods: record 2 holds canAct, 3-10 the eight
                // stats ints, 11 stage, 12 branch, 13-16 four setting bytes, 17-24 gold and seven
                // hero ints, 25-31 six hero ints and taskName, 32-37 the equipment slots, 38-117
                // the inventory. The save methods must write the same type at the same id, or the
                // reads here throw or misread.
                byte b[] = store.getRecord(2);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
                canAct = dis.readBoolean();
                dis.close();
                // Records 3..10 map to stats[0..7], and i - 3 keeps the index inside the 8-element
                // array. Record 10, for example, goes to stats[7].
                for(int i = 3; i <= 10; i++){
                	b = store.getRecord(i);
                    dis = new DataInputStream(new ByteArrayInputStream(b));
                    stats[i-3] = dis.readInt();
                    dis.close();
                }
                b = store.getRecord(11);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                stage = dis.readInt();
                dis.close();
                b = store.getRecord(12);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                branch = dis.readByte();
                dis.close();
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads records 13-24: four setting bytes, gold, and seven hero ints. Needs the hero created
     * by loadSettings.
     */
    final void loadStats() {
        if (trialExpired) {
            saveStats(false);
        }
        if (MIDlet1.instance.settings.loadSaved) {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("TalesOfGrayFlame", true);

                byte b[] = store.getRecord(13);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
                dayPhase = dis.readByte();
                dis.close();
                b = store.getRecord(14);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                saveSlot = dis.readByte();
                dis.close();
                b = store.getRecord(15);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                itemFlag = dis.readByte();
                dis.close();
                b = store.getRecord(16);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                brightnessSetting = dis.readByte();
                dis.close();
                b = store.getRecord(17);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                gold = dis.readInt();
                dis.close();
                b = store.getRecord(18);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                // slotCount selects the arm image in initMonsters, so it must be loaded before
                // that runs.
                hero.slotCount = dis.readInt();
                dis.close();
                b = store.getRecord(19);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                hero.money = dis.readInt();
                dis.close();
                b = store.getRecord(20);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                hero.level = dis.readInt();
                dis.close();
                b = store.getRecord(21);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                hero.experience = dis.readInt();
                dis.close();
                b = store.getRecord(22);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                hero.expNeeded = dis.readInt();
                dis.close();
                b = store.getRecord(23);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                hero.hp = dis.readInt();
                dis.close();
                b = store.getRecord(24);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                hero.maxHp = dis.readInt();
                dis.close();
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the movement and battle flags, then reads records 25-37: six hero ints, taskName as a
     * UTF string, and the item row held in each of the six equipment slots.
     */
    final void loadProgress() {
        canMove = false;
        bgmReady = false;
        battleMode = false;
        battleStarted = false;
        screenWidth = 176;
        screenHeight = 208;
        if (trialExpired) {
            saveProfile(false);
        }

        if (MIDlet1.instance.settings.loadSaved) {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("TalesOfGrayFlame", true);

                byte b[] = store.getRecord(25);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
                hero.attack = dis.readInt();
                dis.close();
                b = store.getRecord(26);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                hero.defense = dis.readInt();
                dis.close();
                b = store.getRecord(27);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                hero.agility = dis.readInt();
                dis.close();
                b = store.getRecord(28);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                hero.spare = dis.readInt();
                dis.close();
                b = store.getRecord(29);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                hero.reserve = dis.readInt();
                dis.close();
                b = store.getRecord(30);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                hero.pending = dis.readInt();
                dis.close();
                b = store.getRecord(31);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                // readUTF expects the two-byte length prefix that writeUTF writes. A record stored
                // any other way throws and skips the equipment reads below.
                hero.taskName = dis.readUTF();
                dis.close();
                
                // Records 32..37 fill equipped[0..5][0]; record 34, for example, goes to
                // equipped[2][0]. useSkill uses these values as row indexes into hero.inventory,
                // so each must lie within 0..39.
                for(int i = 32; i <= 37; i++){
                	b = store.getRecord(i);
                    dis = new DataInputStream(new ByteArrayInputStream(b));
                    hero.equipped[i-32][0] = dis.readByte();
                    dis.close();
                }
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the HUD images, then column 0 of the 40 inventory rows from records 38..77.
     */
    final void loadUiAndTiles() {
        hudBackground = loadImage("UI");
        hudBar = loadImage("life");
        itemIcons = loadImage("item");
        if (trialExpired) {
            saveFirstColumn(false);
        }

        if (MIDlet1.instance.settings.loadSaved) {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("TalesOfGrayFlame", true);
                // Record 38 + i goes to inventory[i][0]; record 40, for example, fills
                // inventory[2][0].
                for(int i = 38; i <= 77; i++){
                    byte b[] = store.getRecord(i);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
                    hero.inventory[i-38][0] = dis.readByte();
                    dis.close();
                }
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like loadUiAndTiles but fills column 1 of the inventory, from records 78..117.
     */
    final void loadMapFontsAndTiles() {
        imgShadow = loadImage("shadow");
        headerImage = loadImage("underLine");
        imgMapFont = loadImage("mapFont");
        if (trialExpired) {
            saveSecondColumn(false);
        }
        if (MIDlet1.instance.settings.loadSaved) {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("TalesOfGrayFlame", true);
                // Record 78 + i goes to inventory[i][1], so both columns share row i. For example,
                // records 40 and 80 both fill row 2.
                for(int i = 78; i <= 117; i++){
                    byte b[] = store.getRecord(i);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
                    hero.inventory[i-78][1] = dis.readByte();
                    dis.close();
                }
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    final void loadEffectImages() {
        countSheet = loadImage("mapFont2");
        imgFire = loadImage("fire");
        imgAction = loadImage("action");
    }

    /**
     * Allocates the ten Enemy objects held in sprites.
     */
    final void initEffects() {
        cursorImage2 = loadImage("hit");
        imgItem2 = loadImage("item2");
        imgNumber = loadImage("number");
        sprites = new Enemy[10];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Enemy(this);
        }
    }

    /**
     * Allocates the ten Effect objects held in effects. bgOffsetB starts one screen width (176)
     * ahead of scrollX, so the two offsets begin a full screen apart.
     */
    final void initMonsters() {
        effects = new Effect[10];
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new Effect(this);
        }
        scrollX = 0;
        bgOffsetB = screenWidth;
        // The arm image is chosen by slotCount; slotCount 2, for example, loads "/arm2.png". hero
        // must exist and slotCount must be set before this call.
        armImage = loadImage("arm" + hero.slotCount);
    }

    /**
     * Fixes the logical screen at 176x208 whatever the device size, and marks every key slot with
     * -1. It then loads the saved state before InputHandler is built.
     */
    public GameCanvas(boolean readOnly){
        this.setFullScreenMode(true);
        sprites = null;
        effects = null;
        hero = null;
        currentEffect = null;
        random = null;
        experience = 2;
		this.displayZoom = 1;
		this.displayMode = 1;
		this.dialogLine1 = null;
		this.descText = null;
		this.keyStates = new int[140];
		this.dataStream = null;
		this.dialogVisible = true;
		this.charIndex = 1;
		this.gold = 1;
		this.itemName = "";
		this.itemDesc = "";
		
		this.bgImage = null;
		this.imgPanelB = null;
		this.imgPanelC = null;
		this.imgPanelD = null;
		this.bottomBar = null;
		this.bottomIcon = null;
		this.imgPanelG = null;
		this.cursorImage = null;
		this.imgNumber = null;
		this.equippedMarker = null;
		this.dialogImage = null;
		this.dialog2Image = null;
		this.dialogImage2 = null;
		this.dialogBorderImage = null;
		this.armImage = null;
		this.bloodImage = null;
		this.bannerImage = null;
		this.bossImage = null;
		this.groundImage = null;
		this.guardImage = null;
		this.doorImage = null;
		this.chestImage = null;
		this.doubleAttack = null;
		this.imgSlotQ = null;
		this.auxImage = null;
		this.imgMagicAction2 = null;
		this.fenceImage = null;
		this.imgSlotU = null;
		this.imgThiefAndKnight = null;
		this.bushImage = null;
		this.imgBullet1 = null;
		this.flowerImage = null;
		this.imgBullet3 = null;
		this.crateImage = null;
		this.barrelImage = null;
		this.imgIce = null;
		this.gateImage = null;
		this.imgFire2 = null;
		this.imgLaser1 = null;
		this.imgLaser2 = null;
		this.bombImage = null;
		this.arrowImage = null;
		this.imgLaser5 = null;
		this.imgLaser6 = null;
		this.imgShotgun = null;
		this.coinImage = null;
		this.gemImage = null;
		this.effectSheet = null;
		this.altarImage = null;
		this.imgFinal3 = null;
		this.imgFinal4 = null;
		this.iceImage = null;
		this.fireImage = null;
		this.imgFinal7 = null;
		this.hatImage = null;
		this.bootImage = null;
		this.gloveImage = null;
		this.imgFire = null;
		this.imgAction = null;
		this.imgMapFont = null;
		this.countSheet = null;
		this.hudBackground = null;
		this.headerImage = null;
		this.hudBar = null;
		
		this.hourseImage = null;
		this.imgSlotAv = null;
		this.bulletShopImage = null;
		this.imgSlotAx = null;
		this.hostelShopImage = null;
		this.tarkImage = null;
		this.lunaImage = null;
		this.jilunImage = null;
		this.kuerImage = null;
		this.oldManImage = null;
		this.amoImage = null;
		this.kartImage = null;
		this.landLadyImage = null;
		this.playerHeadImage = null;
		this.dialogNameplateAlt = null;
		this.imgShadow = null;
		this.cursorImage2 = null;
		this.cursorOverlay = null;
		this.imgSlotAJ = null;
		this.enemyNumImage = null;
		this.addLifeNumImage = null;
		this.imgSlotAM = null;
		this.imgSlotCz = null;
		this.imgSlotCA = null;
		this.imgSlotCB = null;
		this.imgSlotCC = null;
		this.imgSlotCD = null;
		this.itemIcons = null;
		this.imgItem2 = null;
		this.arrowIcons = null;
		this.backgroundImage = null;
		this.bgmPlayer = null;
		
		this.dialogState = -1;
		this.leafX2 = 120;
		this.leafY2 = -30;
		this.leafX3 = 80;
		
		this.questDone = new boolean[8];
		this.saveSlot = 4;
		this.itemFlag = 1;
		this.brightnessSetting = 7;
		this.lootCounter = 0;
		this.blinkCounter = 15;
		this.screenWidth = 176;
		this.screenHeight = 208;
		// -1 marks each of the 140 key slots as holding no state.
		for (int i = 0; i < this.keyStates.length; i++) {
            this.keyStates[i] = -1;
        }
		this.readOnly = readOnly;
        // loadSettings creates hero and random, so it must come before anything that touches them.
        loadSettings();
        // lastKey, tickMs and dimLevel are passed by value, so later changes to these fields do
        // not reach the handler. The width comes from the device, not from screenWidth.
        this.inputHandler = new InputHandler(this, "YOUR_APP_ID", 0, 0, false, this.lastKey, this.tickMs, this.getWidth(), 128, MIDlet1.instance, this.dimLevel);
        // Replaces the tick rate of 40 that was passed to the InputHandler constructor.
        this.inputHandler.setTickRate(48);
    }

    /**
     * Lets the images be garbage collected. playerImage must be cleared before hero is set to
     * null. Afterwards hero is null, and sprites and effects keep their length but hold only
     * nulls, so nothing may use them until they are rebuilt.
     */
    private void releaseResources() {
        releaseImages2();
        releaseImages3();
        releaseImages();
        releaseAnimImages();
        hero.playerImage = null;
        hero = null;
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        cursorImage2 = null;
        imgItem2 = null;
        imgNumber = null;
        countSheet = null;
        imgFire = null;
        imgAction = null;
        imgShadow = null;
        headerImage = null;
        imgMapFont = null;
        backgroundImage = null;
        hudBackground = null;
        hudBar = null;
        itemIcons = null;
    }
    
    /**
     * Resources are read from the root of the JAR; "UI", for example, loads "/UI.png". A missing
     * or unreadable image prints the error and yields null, so callers and drawing code must cope
     * with null.
     */
    static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * battleMode becomes true only after changeStage(1) returns, so changeStage still sees the
     * previous value.
     */
    private void beginStage() {
        hero.startBattle();
        chapter = 10;
        changeStage(1);
        battleMode = true;
    }

    /**
     * Loads the images a skill id needs, each field only while it is still null, so it is read
     * once and kept until released. Ids 33-36 share the three beckon images, and ids 25 and 30
     * share thiefAndKnight, so whichever skill comes first loads them. Ids not listed load
     * nothing.
     */
    final void loadSkillImages(byte idx) {
        switch (idx) {
            case 23:
                if (barrelImage == null) {
                    this.barrelImage = loadImage("bom");
                }
                break;
            case 24:
                if (imgIce == null) {
                    this.imgIce = loadImage("ice");
                }
                if (gateImage == null) {
                    this.gateImage = loadImage("ice2");
                }
                break;
            case 25:
                if (imgFire2 == null) {
                    this.imgFire2 = loadImage("fire2");
                }
                if (imgThiefAndKnight == null) {
                    this.imgThiefAndKnight = loadImage("thiefAndKnight");
                }
                break;
            case 26:
                if (imgLaser1 == null) {
                    this.imgLaser1 = loadImage("laser1");
                }
                if (imgLaser2 == null) {
                    this.imgLaser2 = loadImage("laser2");
                }
                if (bombImage == null) {
                    this.bombImage = loadImage("laser3");
                }
                if (arrowImage == null) {
                    this.arrowImage = loadImage("laser4");
                }
                if (imgLaser5 == null) {
                    this.imgLaser5 = loadImage("laser5");
                }
                if (imgLaser6 == null) {
                    this.imgLaser6 = loadImage("laser6");
                }
                if (imgMagicAction2 == null) {
                    this.imgMagicAction2 = loadImage("magicAction2");
                }
                break;
            case 27:
                if (imgBullet1 == null) {
                    this.imgBullet1 = loadImage("bullet1");
                }
                if (flowerImage == null) {
                    this.flowerImage = loadImage("bullet2");
                }
                if (imgBullet3 == null) {
                    this.imgBullet3 = loadImage("bullet3");
                }
                if (crateImage == null) {
                    this.crateImage = loadImage("bulletAction");
                }
                break;
            case 28:
                if (imgShotgun == null) {
                    this.imgShotgun = loadImage("shotgun");
                }
                break;
            case 30:
                if (coinImage == null) {
                    this.coinImage = loadImage("break");
                }
                if (imgThiefAndKnight == null) {
                    this.imgThiefAndKnight = loadImage("thiefAndKnight");
                }
                break;
            case 31:
                if (gemImage == null) {
                    this.gemImage = loadImage("snipe");
                }
                break;
            case 33:
                if (effectSheet == null) {
                    effectSheet = loadImage("final1");
                }
                if (hatImage == null) {
                    hatImage = loadImage("beckon1");
                }
                if (bootImage == null) {
                    bootImage = loadImage("beckon2");
                }
                if (gloveImage == null) {
                    gloveImage = loadImage("beckon3");
                }
                break;
            case 34:
                if (imgFinal3 == null) {
                    imgFinal3 = loadImage("final3");
                }
                if (imgFinal4 == null) {
                    imgFinal4 = loadImage("final4");
                }
                if (hatImage == null) {
                    hatImage = loadImage("beckon1");
                }
                if (bootImage == null) {
                    bootImage = loadImage("beckon2");
                }
                if (gloveImage == null) {
                    gloveImage = loadImage("beckon3");
                }
                break;
            case 35:
                if (altarImage == null) {
                    altarImage = loadImage("final2");
                }
                if (hatImage == null) {
                    hatImage = loadImage("beckon1");
                }
                if (bootImage == null) {
                    bootImage = loadImage("beckon2");
                }
                if (gloveImage == null) {
                    gloveImage = loadImage("beckon3");
                }
                break;
            case 36:
                if (iceImage == null) {
                    iceImage = loadImage("final5");
                }
                if (fireImage == null) {
                    fireImage = loadImage("final6");
                }
                if (imgFinal7 == null) {
                    imgFinal7 = loadImage("final7");
                }
                if (hatImage == null) {
                    hatImage = loadImage("beckon1");
                }
                if (bootImage == null) {
                    bootImage = loadImage("beckon2");
                }
                if (gloveImage == null) {
                    gloveImage = loadImage("beckon3");
                }
                break;
        }
    }
    /**
     * Chooses the skill from the item held in equipment slot inventoryIdx and sets the hero's
     * attack type and state. The parameter is an equipment slot (0-5), not an inventory row.
     */
    private void useSkill(byte inventoryIdx) {
    	// skill id of the item held in the given equipment slot
    	byte skillId = this.hero.inventory[this.hero.equipped[inventoryIdx][0]][0];
        switch (skillId) {
            case 23:
                hero.attackType = 1;
                hero.setState(5);
                break;
            case 24:
                hero.attackType = (byte)2;
                hero.setState(4);
                break;
            case 25:
                hero.attackType = (byte)3;
                hero.setState(5);
                hero.wearItem(hero.equipped[inventoryIdx][0], (byte) 8);
                break;
            case 26:
                hero.attackType = (byte)5;
                hero.setState(5);
                break;
            case 27:
                // A projectile skill starts only when none is active or launched and the hero is
                // not already in state 6, so repeated calls cannot start a second launch.
                if (hero.state != 6 && ! hero.projectileActive && ! hero.launched) {
                    hero.attackType = (byte)4;
                    hero.launched = true;
                    hero.setState(6);
                }
                break;
            case 28:
                hero.attackType = (byte)6;
                hero.setState(5);
                break;
            case 30:
                hero.attackType = (byte)7;
                hero.setState(4);
                break;
            case 31:
                hero.attackType = (byte)8;
                hero.setState(4);
                break;
            case 33:
                hero.attackType = (byte)10;
                hero.setState(7);
                // Ids 33-36 also set bossSpawned.
                bossSpawned = true;
                break;
            case 34:
                hero.attackType = (byte)12;
                hero.setState(7);
                bossSpawned = true;
                break;
            case 35:
                hero.attackType = (byte)11;
                hero.setState(7);
                bossSpawned = true;
                break;
            case 36:
                hero.attackType = (byte)13;
                hero.setState(7);
                bossSpawned = true;
                break;
            case 29:
                hero.attackType = (byte)9;
                hero.setState(4);
                break;
        }
        // This runs for every skill id, including unknown ones and a blocked id 27 launch. For id
        // 25 it follows the wearItem call with 8 above.
        hero.wearItem(hero.equipped[inventoryIdx][0], (byte) 1);
        dirty = true;
    }

    /**
     * Drops the tile map and the character and shop images. The null checks only skip writes that
     * would change nothing.
     */
    private void releaseAnimImages() {
        tileMap = (byte[][]) null;
        if (lunaImage != null) {
            lunaImage = null;
        }
        if (hourseImage != null) {
            hourseImage = null;
        }
        if (imgSlotAv != null) {
            imgSlotAv = null;
        }
        if (bulletShopImage != null) {
            bulletShopImage = null;
        }
        if (imgSlotAx != null) {
            imgSlotAx = null;
        }
        if (hostelShopImage != null) {
            hostelShopImage = null;
        }
        if (tarkImage != null) {
            tarkImage = null;
        }
        if (jilunImage != null) {
            jilunImage = null;
        }
        if (kuerImage != null) {
            kuerImage = null;
        }
        if (oldManImage != null) {
            oldManImage = null;
        }
        if (amoImage != null) {
            amoImage = null;
        }
        if (kartImage != null) {
            kartImage = null;
        }
        if (landLadyImage != null) {
            landLadyImage = null;
        }
        if (playerHeadImage != null) {
            playerHeadImage = null;
        }
        if (dialogNameplateAlt != null) {
            dialogNameplateAlt = null;
        }
    }

    /**
     * Sets dirty before clearing the panel and cursor images.
     */
    private void releaseImages() {
        dirty = true;
        if (bgImage != null) {
            bgImage = null;
        }
        if (imgPanelB != null) {
            imgPanelB = null;
        }
        if (imgPanelC != null) {
            imgPanelC = null;
        }
        if (imgPanelD != null) {
            imgPanelD = null;
        }
        if (bottomBar != null) {
            bottomBar = null;
        }
        if (bottomIcon != null) {
            bottomIcon = null;
        }
        if (arrowIcons != null) {
            arrowIcons = null;
        }
        if (imgPanelG != null) {
            imgPanelG = null;
        }
        if (cursorImage != null) {
            cursorImage = null;
        }
        if (equippedMarker != null) {
            equippedMarker = null;
        }
        if (dialogImage2 != null) {
            dialogImage2 = null;
        }
        if (playerHeadImage != null) {
            playerHeadImage = null;
        }
        if (imgSlotCD != null) {
            imgNumber = null;
        }
        if (imgSlotCC != null) {
            imgSlotCC = null;
        }
    }
    
}
