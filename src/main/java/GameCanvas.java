/*
 * Runs the whole game on one Canvas. The run loop, on its own thread, advances the mode the flags
 * select: village walking, battle, the ending or the opening. paint draws by the same flags, and
 * the key handlers switch between them. loadSettings creates the hero that the other load methods
 * fill, and initSprites and initEffects must run before startGame. Story state is a stage number
 * plus eight per-speaker stats that pick script blocks, and advanceStage moves the story on when a
 * conversation ends. Square and circle wipes rebuild scenes while the screen is covered, and saves
 * are 117 one-value records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements GameCallback, Runnable {
    /** 输入处理器 */
    private InputHandler inputHandler;
    /** 当前处于活动状态 */
    private boolean active = false;
    /**
     * dimLevel, lastKey and tickMs are only read when they are passed to the InputHandler
     * constructor. The handler's tick rate is then set to 48 separately with setTickRate.
     */
    private int dimLevel = 128;
    private int lastKey = -1;
    private int tickMs = 40;
    private static int stageIndex = 1;
    private static int maxLives = 3;
    /**
     * Shortest length of one loop pass in milliseconds; loadSettings sets it to 40. run sleeps for
     * whatever part of it the repaint request did not use, which limits the loop to about 25
     * passes a second.
     */
    private int frameDelay;
    private long frameStart;
    /**
     * Holds the length of the last sleep in run, not the drawing time. The ending, the opening,
     * message boxes and the timed black screens add it to elapsedTime, treating it as the length
     * of one frame.
     */
    private int frameTime;
    /**
     * Clock time at the end of the previous battle or walking pass, with 0 meaning unset. Each
     * branch fills it before first use, so battleElapsed never adds the whole clock value in one
     * step.
     */
    private long lastTickTime;
    // ----------------------------------------------------------------------
    // Canvas-dimensions, timing, input state
    // ----------------------------------------------------------------------
    int backgroundY;
    /**
     * Logical screen size, 176 by 208. Several methods reset these values, and drawing code also
     * uses 176 and 208 as literals, so a different size needs both kinds of change.
     */
    int screenWidth;
    int screenHeight;

    /**
     * Music switch shared by all instances. playMusic creates no player while it is false, the
     * system menu flips it, and the opening forces it back on. The static block sets it to true
     * when the class loads.
     */
    static boolean running = true;
    /**
     * Held-direction flags. A key press clears all four with resetKeys and then sets one,
     * keyReleased clears them, and updateMovement moves by scrollStep for the first set flag on
     * each pass.
     */
    boolean upPressed;
    boolean downPressed;
    // 键盘是否按下了
    boolean leftPressed;
    boolean rightPressed;
    int minY;
    int maxY;
    /**
     * Sub-area within the current chapter, 0 to 4. Walking off the right edge raises it and
     * walking off the left edge lowers it. The battle spawner, the clear checks, the wipe setups
     * and the header counter all read it.
     */
    int stage2;

    /**
     * Static scroll position, equal to minus the number of pixels the view has moved right.
     * -cameraOffset / 16 is the first visible tile column, and changeStage and resetGame put it
     * back at -1.
     */
    private static int cameraOffset;

    /**
     * Every left or right key press clears this flag. While it is set, updateMovement scrolls the
     * background, sprites and effects instead of moving the hero.
     */
    boolean battleStarted;

    /**
     * x positions of the two background copies. They start at 0 and screenWidth, so they sit side
     * by side. updateMovement shifts both, and each one wraps after it has moved a full screen
     * width.
     */
    private int scrollX;
    private int bgOffsetB;

    // ----------------------------------------------------------------------
    // Game objects / AI
    // ----------------------------------------------------------------------
    Enemy[] sprites;
    /**
     * Ten reusable slots each for sprites (enemies and villagers) and for effects, and spawning
     * takes the first inactive slot. The sprite array is re-sorted by depth on every pass, so an
     * index does not stay with one sprite, although boss setup writes slot 0 directly.
     */
    Effect[] effects;
    /**
     * Created by loadSettings. The other load methods and nearly every method here use it without
     * a null check, until releaseResources sets it to null.
     */
    Player2 hero;

    // swap temporary for sorting the sprites by depth
    private Enemy swapSprite;

    // 控住者
    private int heroDrawIndex;

    /**
     * True when some active sprite has its bottom edge lower than the hero's. heroDrawIndex then
     * names the first such sprite in sorted order, and paint draws the hero just before that
     * sprite so it covers him.
     */
    private boolean heroBehindSprite;

    /**
     * Created in loadSettings, which the constructor calls; randomInt depends on it.
     */
    private Random random;
    /**
     * Pixels moved per pass for both walking and scrolling. The background wrap checks compare
     * with exactly 176, which steps of 2 from 0 reach exactly.
     */
    int scrollStep;

    // ----------------------------------------------------------------------
    // Campaign / progression
    // ----------------------------------------------------------------------
    int chapter;
    /**
     * Opening sequence flag. run and paint handle it only when no walking, battle or ending flag
     * is set, and dialogState drives its steps.
     */
    boolean openingActive;

    /**
     * Step counter shared by both wipes: it is the border thickness in drawCloseTransition and the
     * arc angle in drawCircleTransition. Each wipe finishes with it back at 0, which is where the
     * next wipe starts.
     */
    private int transitionStep;
    /**
     * circleTransition marks the closing half of the circle wipe and circleOpening the opening
     * half. drawCircleTransition hands control from one to the other.
     */
    boolean circleTransition;
    private boolean circleOpening;
    /**
     * In-game menu flag. paint draws drawPanel when this is the first set flag, and keyPressed
     * sends keys to its menu branch.
     */
    private boolean menuOpen;
    /**
     * 1-based cursor on the item grid, which is 8 wide and 5 rows high (slots 1 to 40), so arrays
     * are indexed with selectedSlot - 1. The system tab reuses it for its three entries.
     */
    private int selectedSlot;

    // 对话框选项
    private int dialogChoice;
    /**
     * The item grid inside the menu, or under the sell and appraisal screens, takes the keys.
     * dialogChoice holds the highlighted menu tab or shop choice.
     */
    private boolean inventoryOpen;
    // 当前选择的背包位置
    private boolean buyListOpen;
    /**
     * Inn rest screen: paintScreen fills the screen black for 30 frames and then clears this flag.
     */
    private boolean fadeIn;
    /**
     * Shop sub-screens and the item popup: the sell list, the appraisal list, and the equip,
     * unequip, drop or cancel popup in the item grid.
     */
    private boolean sellListOpen;
    private boolean serviceListOpen;
    private boolean equipPopup;
    /**
     * closeTransition marks the closing half of the square wipe. fadeOut marks its opening half,
     * which paint draws over the background.
     */
    boolean closeTransition;
    private boolean fadeOut;
    /**
     * Direction of the last horizontal key. It decides which side map columns spawn from and on
     * which side the talk and pick-up boxes sit. The title screen reuses it as the first leaf's
     * direction.
     */
    private boolean playerFacingLeft;

    /**
     * Village layout in rows of 16 px tiles, 60 columns wide. A positive byte is the type of a
     * sprite to place in that cell.
     */
    private byte[][] tileMap;
    /**
     * First visible tile column, taken from -cameraOffset / 16.
     */
    private int cameraTile;
    /**
     * Last visible tile column: cameraTile + screenWidth / 16, capped at 59. The map scans use it
     * as a column index.
     */
    private int mapBottomRow;
    /**
     * Column values at the last spawn check. run compares them with the current ones, so a column
     * is scanned only when the view has moved onto it.
     */
    private int lastCameraTile;
    private int lastTargetTile;
    /**
     * Spawn limits read by run's battle branch. changeStage starts them at 2 and 10, and each
     * spawn case then stores the values for its own area.
     */
    public int displayZoom;
    public int displayMode;
    boolean active2;

    /**
     * Cursor in the 2 by 2 equip popup: 0 equip, 1 unequip, 2 drop, 3 cancel.
     */
    private byte equipChoice;
    /**
     * Frame counter for the blinking selection frame; it cycles through 1 to 7 and then 0.
     */
    private int blinkTimer;

    /**
     * line holds text spoken by the hero and is drawn with playerHeadImage. descText holds the
     * other speaker's text and is drawn with portraitImage. loadNextScriptPart sets one of them
     * and nulls the other.
     */
    private String line;
    private String descText;

    private int infoTimer;

    /**
     * The current script: pairs of a speaker code and a text tag, filled by loadScript and read
     * two entries at a time by loadNextScriptPart. -1 marks an empty entry.
     */
    private int[] opcodes;

    // ----------------------------------------------------------------------
    // Stats, phases & misc.
    // ----------------------------------------------------------------------
    int[] stats;

    /**
     * One stream shared by every reader of resource text files. Each reader replaces it, so two
     * readers must never be in progress at the same time. advanceStage closes it when a
     * conversation ends.
     */
    private DataInputStream dataStream;

    // 道具介绍读取
    private byte bossPhase;

    /**
     * Typewriter state for the dialog box. charIndex is the number of characters shown and
     * dialogVisible means more are still being revealed. dialogDone means the page is full, so
     * handleAdvanceKey may act.
     */
    private boolean dialogVisible;

    private boolean dialogDone;

    private int charIndex;

    // 5、6、7 对应三种鉴定
    private boolean shopMenuOpen;

    /**
     * Group number that loadSlotFile reads from the shop list files. Story steps raise it to 2 and
     * then 3, which changes what the shops sell. It is saved as record 17.
     */
    private int shopGroup;

    // 列表文件中要读取的编号
    private byte[] inventory;

    // 背包内部选中的物品（从 1 开始）
    private boolean confirmPending;

    /**
     * In a yes/no box this is true while the right-hand choice is highlighted. Confirming in that
     * state only clears the flag.
     */
    private boolean cancelChosen;

    // 确认框里选中了“是”
    private byte itemKind;

    /**
     * Name and description of the selected item, read from /itemList.txt. While a yes/no box is
     * open, the shop screens replace the name with name--value.
     */
    private String itemName;

    // 道具名
    private String itemDesc;

    int coins2;

    int coinCount;
    /**
     * Set by useSkill for the four ultimate skills, ids 33 to 36. While it holds, run does not
     * update sprites and the battle paint blacks out the background.
     */
    boolean bossSpawned;

    /**
     * Battle counters compared with displayZoom and displayMode. Both return to 0 on each change
     * of area or sub-area.
     */
    int enemyCount;
    int spawnCount;
    private int effectIndex;

    /**
     * Decides what a wipe builds once the screen is covered. When true it is the village through
     * resetGame; when false it is changeStage(chapter) for the square wipe, or the world map for
     * the circle wipe.
     */
    boolean returningToVillage;

    // 是否显示购买画面
    boolean dirty;

    /**
     * Inner areas are unlocked. The story sets this at stage 57, and it is saved as record 2. It
     * enables the lower map choice and the rewards of the inner areas.
     */
    private boolean innerAreaOpen;

    // ----------------------------------------------------------------------
    // Images (sprites, UI, tiles, etc.)
    // ----------------------------------------------------------------------
    private Image bgImage;
    /**
     * Menu and shop-list images: loadMenuImages loads them and releaseImages drops them.
     */
    private Image itemMenuImage;
    private Image selectMenuImage;

    private Image selectIconImage;

    private Image bottomBar;

    private Image bottomIcon;
    private Image moneyImage;
    private Image cursorImage;
    /**
     * Small digit sheet used for the HUD counts and the counts in the item grid.
     */
    private Image imgNumber;

    private Image equippedMarker;
    Image dialogImage;
    private Image dialog2Image;

    private Image dialogImage2;

    Image dialogBorderImage;
    Image armImage;
    Image bloodImage;

    /**
     * Enemy, skill and ultimate images. loadSkillImages and the story steps load them, and
     * releaseImages2 drops them all.
     */
    Image spriteImage;
    Image magicImage;

    Image knightImage;
    Image finalBossImage;

    Image thiefImage;
    Image hydraliskImage;

    Image spriteActionImage;
    Image spriteAction2Image;

    Image magicActionImage;
    Image magicAction2Image;

    Image thiefActionImage;

    Image knightActionImage;

    Image thiefAndKnightImage;
    Image hdActionImage;

    Image imgBullet1;
    Image imgBullet2;

    Image imgBullet3;
    Image chargeHitImage;

    Image bigHitImage;
    Image imgIce;

    Image iceBreakImage;
    Image imgFire2;

    Image imgLaser1;
    Image imgLaser2;

    Image imgLaser3;
    Image imgLaser4;

    Image imgLaser5;
    Image imgLaser6;

    Image imgShotgun;

    Image specialHitImage;
    Image snipeImage;

    Image final1Image;

    private Image final2Image;

    private Image imgFinal3;
    private Image imgFinal4;

    private Image final5Image;

    private Image final6Image;

    private Image imgFinal7;

    Image beckon1Image;

    Image beckon2Image;

    Image beckon3Image;

    Image imgFire;

    Image normalHitImage;
    private Image imgMapFont;

    private Image countSheet;
    private Image hudBackground;

    private Image headerImage;

    private Image hudBar;

    Image hourseImage;

    Image recoveryShopImage;
    Image bulletShopImage;
    Image itemShopImage;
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
    private Image portraitImage;
    Image imgShadow;
    /**
     * Combo label image. initSprites loads it once and it stays until releaseResources.
     */
    private Image hitImage;
    // ----- UI / HUD -----
    private Image hitNumImage;
    /**
     * Number sheets for damage and healing, plus the level-up sheet. changeStage loads them and
     * releaseImages2 drops them.
     */
    Image playerNumImage;
    Image enemyNumImage;
    Image addLifeNumImage;
    Image dieImage;
    private Image imgSlotCz;
    private Image imgSlotCA;
    private Image imgSlotCB;
    private Image statLabelImage;
    /**
     * Digit sheet used for the menu's money and stat numbers.
     */
    private Image digitImage;
    /**
     * Item icon sheet with eight 16 px icons per row, so item id 27 is column 3 of row 3.
     */
    private Image itemIcons;
    Image imgItem2;
    private Image arrowIcons;

    // ----------------------------------------------------------------------
    // Environment / flags
    // ----------------------------------------------------------------------
    private Image backgroundImage;

    /**
     * Current music player, or null. stopMusic closes and drops it before playMusic creates the
     * next one.
     */
    private Player bgmPlayer;
    private boolean worldMapOpen;


    /**
     * Static walking-mode flag. run's first branch, keyPressed's village branch and paintScreen
     * all depend on it.
     */
    static boolean canMove;

    /**
     * Battle mode: selects run's battle branch and the battle paint.
     */
    boolean battleMode;

    /**
     * Warning box that the menu, sell and appraisal screens each show for 20 frames.
     */
    private boolean warningVisible;
    /**
     * Frame counter shared by the warnings, the inn fade, the appraisal flash and the purchase
     * warnings. Each of them sets it back to 0 when it finishes.
     */
    private int animTimer;

    /**
     * Village conversation. Keys go to handleAdvanceKey and paintScreen draws the dialog.
     */
    private boolean npcDialog;
    /**
     * Combo panel state: whether it is shown, whether it has fully slid in, and the counter's x
     * position.
     */
    private boolean comboVisible;
    private boolean comboPanelIn;
    private int comboCountX;

    private int comboLabelX;
    /**
     * Read together with bossSpawned to decide whether the battle paint draws an ultimate's
     * effect.
     */
    boolean bossDefeated;

    /**
     * Milliseconds of battle play summed on each pass. The spawner does nothing until this passes
     * 2000.
     */
    private long battleElapsed;

    /**
     * Map yes/no box is open. choiceIndex is 0 for the area, 1 for its inner part and 2 for
     * cancel.
     */
    boolean travelConfirm;
    private byte choiceIndex;

    /**
     * Area names shown in the map box.
     */
    private String choiceTextTop;
    private String choiceTextBottom;

    /**
     * Opening step, from -1 to 10. keyPressed leaves the opening only at step 10.
     */
    private byte dialogState;
    /**
     * Shared millisecond timer for the opening, message boxes, the ending and the one-second black
     * screens. Each user sets it back to 0 when it finishes.
     */
    private long elapsedTime;
    /**
     * Grey level of the opening captions, moved in steps of 3 between 0 and 255.
     */
    private int fadeValue;
    /**
     * In the opening, the flag that reverses a fade or a blink count once it reaches its end.
     */
    private boolean autoFire;
    private String caption;

    /**
     * Title-screen leaf positions. bobOffset and bobStep belong to the first leaf, and bobOffset
     * also sizes the black bars at step 9. leafX2/leafY2 and leafX3/leafY3 belong to the other two
     * leaves.
     */
    private int bobOffset;
    private int bobStep;
    private int leafX2;
    private int leafY2;
    private int leafX3;
    private int leafY3;

    /**
     * Direction flags of the third and second title-screen leaves.
     */
    private boolean pulseUp;
    private boolean showInventory;
    private boolean itemConfirm;
    /**
     * Cutscene mode: paint draws the scene for the current stage together with its dialog, and
     * keys go to handleAdvanceKey.
     */
    private boolean actionDone;
    /**
     * Story step, 0 to 70. advanceStage, the wipes, paint and run move it forward, and it is saved
     * as record 11.
     */
    int stage;

    /**
     * Greeted flags for the first task, one per villager type, indexed by type - 1.
     */
    private boolean[] questDone;

    /**
     * Sub-step within a stage. Many story cases reset it and reuse it for their own steps.
     */
    private byte branch;

    /**
     * Message box. paint draws it ahead of everything else, and keyPressed ignores game keys while
     * it shows.
     */
    private boolean showMessage;
    private String message;
    /**
     * Selects stage 1's timed sequence of three messages.
     */
    private boolean messageFlag;
    /**
     * Sprite types placed in the village map for four villagers; 0 leaves that villager out. They
     * are saved as records 13 to 16.
     */
    private byte kuerType;

    private byte jilunType;

    private byte lunaType;

    private byte kartType;
    boolean ending;
    /**
     * Last requested track. It is kept even while music is off, so the menu can restart it.
     */
    private int musicId;
    /**
     * Shows the save message while run writes the records.
     */
    private boolean resultVisible;
    /**
     * No save existed at start. Each load method then appends its default records instead of
     * reading them.
     */
    private boolean firstRun;
    private String messageText;
    // 提示信息
    private boolean appraiseFlash;
    /**
     * True when continuing a saved game: the loaders read the records and startGame goes to the
     * village. False starts a new game with the intro battle.
     */
    private boolean readOnly;
    /**
     * Counts presses of 5 on the item tab; the tenth press calls hero.applyCheat.
     */
    private int lootCounter;
    /**
     * Opening blink count, moving between 15 and 0.
     */
    private int blinkCounter;

    /**
     * Save request set by the inn; run performs it on its next walking pass.
     */
    private boolean finished;
	static boolean fileWritable = true;// 说明
	/**
	 * Last result of layoutSprites' second random draw.
	 */
	private int speedChoice;
    boolean suspended;
    /**
     * The system tab inside the menu takes the keys.
     */
    private boolean systemMenuOpen;
    /**
     * Read position in opcodes used by loadNextScriptPart; loadScript resets it to 0.
     */
    private int timer;
    boolean initialized;
    /**
     * While magicActive is set, the battle paint draws a full-screen effect at magicX, magicY.
     */
    boolean magicActive;
    int magicX;
    int magicY;
    private Image startBgImage;
    private Image leafImage;
    private Image titleImage;
	int gameState;
	static boolean gameRunning = true;

    // Sets up the basic state and, when continuing, reads the saved flag, stats, stage and branch.
    final void loadSettings() {
        // Must run before the other loaders. It creates the hero and the random source that they
        // and randomInt use, then decides firstRun from the record store.
        minY = 70;
        maxY = 156;
        frameDelay = 40;
        random = new Random();

        screenWidth = 176;
        screenHeight = 208;
        hero = new Player2(this);
        
        stats = new int[8];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        // no save record yet: write the defaults first
        if (!hasSaveRecord()) {
            // Without record 117 the game is treated as new, and every loader appends default
            // records instead of reading.
            firstRun = true;
        }
        // saveCore(false) creates the store if needed and appends records 1 to 12. On an empty
        // store MIDP numbers records from 1, which matches the ids read below.
        if (firstRun) {
            saveCore(false);
        }
        // When continuing, this reads back innerAreaOpen, the eight stats, stage and branch.
        if (readOnly) {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("TalesOfGrayFlame", true);
                
                // Save layout read by the load methods: record 2 holds innerAreaOpen, 3-10 the eight
                // stats ints, 11 stage, 12 branch, 13-16 four villager types, 17-24 shopGroup and seven
                // hero ints, 25-31 six hero ints and taskName, 32-37 the equipment slots, 38-117
                // the inventory. The save methods must write the same type at the same id, or the
                // reads here throw or misread.
                byte b[] = store.getRecord(2);
                // Each record holds exactly one value, so each record gets its own stream.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
                innerAreaOpen = dis.readBoolean();
                dis.close();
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
                // A failed read is only printed. Fields already read keep their values and the
                // rest keep their defaults.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads records 13-24: four villager types, shopGroup, and seven hero ints. Needs the hero created
     * by loadSettings.
     */
    final void loadStats() {
        // On a first run, saveStats(false) appends records 13 to 24 to the store saveCore created,
        // so their ids follow on from 12.
        if (firstRun) {
            saveStats(false);
        }
        // When continuing, records 13 to 24 are read back in the order saveStats wrote them.
        if (readOnly) {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("TalesOfGrayFlame", true);

                byte b[] = store.getRecord(13);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
                kuerType = dis.readByte();
                dis.close();
                b = store.getRecord(14);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                jilunType = dis.readByte();
                dis.close();
                b = store.getRecord(15);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                lunaType = dis.readByte();
                dis.close();
                b = store.getRecord(16);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                kartType = dis.readByte();
                dis.close();
                b = store.getRecord(17);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                shopGroup = dis.readInt();
                dis.close();
                b = store.getRecord(18);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                // slotCount selects the arm image in initEffects, so it must be loaded before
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
     * Clears every mode flag, so run only repaints until startGame chooses a mode. It then appends
     * records 25 to 37 on a first run, or reads them back when continuing.
     */
    final void loadProgress() {
        canMove = false;
        worldMapOpen = false;
        battleMode = false;
        battleStarted = false;
        screenWidth = 176;
        screenHeight = 208;
        if (firstRun) {
            saveProfile(false);
        }

        // The reads below cover attack, defense, agility, kill count, best combo, pick-up count
        // and task text, followed by the six equipment slots.
        if (readOnly) {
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
                hero.killCount = dis.readInt();
                dis.close();
                b = store.getRecord(29);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                hero.maxCombo = dis.readInt();
                dis.close();
                b = store.getRecord(30);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                hero.pickedUpCount = dis.readInt();
                dis.close();
                b = store.getRecord(31);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                hero.taskName = dis.readUTF();
                dis.close();
                
                // Each equipment record is an index into hero.inventory, or -1 for an empty slot.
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
     * Loads the HUD background, the hp bar and the item icons, then handles records 38 to 77.
     * Those records hold the item id in column 0 of each of the 40 inventory rows.
     */
    final void loadFirstColumn() {
        hudBackground = loadImage("UI");
        hudBar = loadImage("life");
        itemIcons = loadImage("item");
        if (firstRun) {
            saveFirstColumn(false);
        }

        if (readOnly) {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("TalesOfGrayFlame", true);
                // Record 38 + i goes to inventory row i, column 0.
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
     * Works like loadFirstColumn but fills column 1 of the inventory, from records 78..117.
     */
    final void loadSecondColumn() {
        // Loads the shadow, header and map-name images before column 1 of the inventory is
        // handled.
        imgShadow = loadImage("shadow");
        headerImage = loadImage("underLine");
        imgMapFont = loadImage("mapFont");
        if (firstRun) {
            saveSecondColumn(false);
        }
        if (readOnly) {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("TalesOfGrayFlame", true);
                // Column 1 is the stack count. For unappraised items 20 to 22, the appraisal reads
                // it as a grade.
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

    /**
     * Loads the sub-area counter sheet, the fire image and the attack image.
     */
    final void loadEffectImages() {
        countSheet = loadImage("mapFont2");
        imgFire = loadImage("fire");
        normalHitImage = loadImage("action");
    }

    /**
     * Loads the hit, second item and digit images, then fills all ten sprite slots with Enemy
     * objects tied to this canvas. resetGame, changeStage and run use the slots without null
     * checks.
     */
    final void initSprites() {
        hitImage = loadImage("hit");
        imgItem2 = loadImage("item2");
        imgNumber = loadImage("number");
        sprites = new Enemy[10];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Enemy(this);
        }
    }

    /**
     * Creates ten effects, places the two background copies side by side, and loads the arm image
     * named by hero.slotCount, for example arm3 once slotCount is 3.
     */
    final void initEffects() {
        effects = new Effect[10];
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new Effect(this);
        }
        scrollX = 0;
        bgOffsetB = screenWidth;
        armImage = loadImage("arm" + hero.slotCount);
    }

    /**
     * Sets full-screen mode and the defaults, then calls loadSettings. The InputHandler is created
     * last, after loadSettings has made the hero.
     */
    public GameCanvas(boolean readOnly){
        this.setFullScreenMode(true);
        sprites = null;
        effects = null;
        hero = null;
        swapSprite = null;
        random = null;
        scrollStep = 2;
		this.displayZoom = 1;
		this.displayMode = 1;
		this.line = null;
		this.descText = null;
		// 140 script entries, all set to -1 below, so loadNextScriptPart finds nothing until a
		// script is loaded.
		this.opcodes = new int[140];
		this.dataStream = null;
		this.dialogVisible = true;
		this.charIndex = 1;
		this.shopGroup = 1;
		this.itemName = "";
		this.itemDesc = "";
		
		this.bgImage = null;
		this.itemMenuImage = null;
		this.selectMenuImage = null;
		this.selectIconImage = null;
		this.bottomBar = null;
		this.bottomIcon = null;
		this.moneyImage = null;
		this.cursorImage = null;
		this.imgNumber = null;
		this.equippedMarker = null;
		this.dialogImage = null;
		this.dialog2Image = null;
		this.dialogImage2 = null;
		this.dialogBorderImage = null;
		this.armImage = null;
		this.bloodImage = null;
		this.spriteImage = null;
		this.magicImage = null;
		this.knightImage = null;
		this.finalBossImage = null;
		this.thiefImage = null;
		this.hydraliskImage = null;
		this.spriteActionImage = null;
		this.spriteAction2Image = null;
		this.magicActionImage = null;
		this.magicAction2Image = null;
		this.thiefActionImage = null;
		this.knightActionImage = null;
		this.thiefAndKnightImage = null;
		this.hdActionImage = null;
		this.imgBullet1 = null;
		this.imgBullet2 = null;
		this.imgBullet3 = null;
		this.chargeHitImage = null;
		this.bigHitImage = null;
		this.imgIce = null;
		this.iceBreakImage = null;
		this.imgFire2 = null;
		this.imgLaser1 = null;
		this.imgLaser2 = null;
		this.imgLaser3 = null;
		this.imgLaser4 = null;
		this.imgLaser5 = null;
		this.imgLaser6 = null;
		this.imgShotgun = null;
		this.specialHitImage = null;
		this.snipeImage = null;
		this.final1Image = null;
		this.final2Image = null;
		this.imgFinal3 = null;
		this.imgFinal4 = null;
		this.final5Image = null;
		this.final6Image = null;
		this.imgFinal7 = null;
		this.beckon1Image = null;
		this.beckon2Image = null;
		this.beckon3Image = null;
		this.imgFire = null;
		this.normalHitImage = null;
		this.imgMapFont = null;
		this.countSheet = null;
		this.hudBackground = null;
		this.headerImage = null;
		this.hudBar = null;
		
		this.hourseImage = null;
		this.recoveryShopImage = null;
		this.bulletShopImage = null;
		this.itemShopImage = null;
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
		this.portraitImage = null;
		this.imgShadow = null;
		this.hitImage = null;
		this.hitNumImage = null;
		this.playerNumImage = null;
		this.enemyNumImage = null;
		this.addLifeNumImage = null;
		this.dieImage = null;
		this.imgSlotCz = null;
		this.imgSlotCA = null;
		this.imgSlotCB = null;
		this.statLabelImage = null;
		this.digitImage = null;
		this.itemIcons = null;
		this.imgItem2 = null;
		this.arrowIcons = null;
		this.backgroundImage = null;
		this.bgmPlayer = null;
		
		// -1 makes the opening begin with its loading step.
		this.dialogState = -1;
		this.leafX2 = 120;
		this.leafY2 = -30;
		this.leafX3 = 80;
		
		// One greeted flag per villager type, 1 to 8.
		this.questDone = new boolean[8];
		// Default map types: these three villagers appear in the village. kuerType keeps its
		// default 0, so that villager is absent until the story sets it to 2.
		this.jilunType = 4;
		this.lunaType = 1;
		this.kartType = 7;
		this.lootCounter = 0;
		// The opening's blink count starts full, at 15.
		this.blinkCounter = 15;
		this.screenWidth = 176;
		this.screenHeight = 208;
		for (int i = 0; i < this.opcodes.length; i++) {
            this.opcodes[i] = -1;
        }
		// loadSettings and the methods it calls read readOnly, so this assignment comes before
		// that call.
		this.readOnly = readOnly;
        loadSettings();
        this.inputHandler = new InputHandler(this, "YOUR_APP_ID", 0, 0, false, this.lastKey, this.tickMs, this.getWidth(), 128, MIDlet1.instance, this.dimLevel);
        // The handler has received this canvas, the screen width and the MIDlet instance; here its
        // tick rate is set to 48.
        this.inputHandler.setTickRate(48);
    }

    /**
     * Drops all images, the hero, and every sprite and effect entry. Both callers then show a new
     * MainCanvas, because walking, battle and paint code here reads those references without null
     * checks.
     */
    private void releaseResources() {
        releaseImages2();
        releaseShopImages();
        releaseImages();
        releaseAnimImages();
        // The hero's image is cleared before the hero reference itself.
        hero.playerImage = null;
        hero = null;
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        hitImage = null;
        imgItem2 = null;
        imgNumber = null;
        countSheet = null;
        imgFire = null;
        normalHitImage = null;
        imgShadow = null;
        headerImage = null;
        imgMapFont = null;
        backgroundImage = null;
        hudBackground = null;
        hudBar = null;
        itemIcons = null;
    }
    
    static Image loadImage(String name) {
        try {
            // Images are read from the JAR root as /name.png. A missing or broken file is printed
            // and yields null, which the caller stores as it is.
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private void beginStage() {
        // Starts the new-game fight. hero.startBattle runs first. chapter 10 selects the intro
        // spawn case and disables the menu and the edge exits. changeStage(1) loads the forest
        // scene and its music, and battleMode hands run to the battle branch.
        hero.startBattle();
        chapter = 10;
        changeStage(1);
        battleMode = true;
    }

    final void loadSkillImages(byte idx) {
        // Ids are skill item ids from hero.inventory. Each case loads only images not yet loaded,
        // so changeStage can call this for every equipped slot. Ids 25 and 30 share the
        // thiefAndKnight image, and ids 33 to 36 share the beckon images.
        switch (idx) {
            case 23:
                if (bigHitImage == null) {
                    this.bigHitImage = loadImage("bom");
                }
                break;
            case 24:
                if (imgIce == null) {
                    this.imgIce = loadImage("ice");
                }
                if (iceBreakImage == null) {
                    this.iceBreakImage = loadImage("ice2");
                }
                break;
            case 25:
                if (imgFire2 == null) {
                    this.imgFire2 = loadImage("fire2");
                }
                if (thiefAndKnightImage == null) {
                    this.thiefAndKnightImage = loadImage("thiefAndKnight");
                }
                break;
            case 26:
                if (imgLaser1 == null) {
                    this.imgLaser1 = loadImage("laser1");
                }
                if (imgLaser2 == null) {
                    this.imgLaser2 = loadImage("laser2");
                }
                if (imgLaser3 == null) {
                    this.imgLaser3 = loadImage("laser3");
                }
                if (imgLaser4 == null) {
                    this.imgLaser4 = loadImage("laser4");
                }
                if (imgLaser5 == null) {
                    this.imgLaser5 = loadImage("laser5");
                }
                if (imgLaser6 == null) {
                    this.imgLaser6 = loadImage("laser6");
                }
                if (magicAction2Image == null) {
                    this.magicAction2Image = loadImage("magicAction2");
                }
                break;
            case 27:
                if (imgBullet1 == null) {
                    this.imgBullet1 = loadImage("bullet1");
                }
                if (imgBullet2 == null) {
                    this.imgBullet2 = loadImage("bullet2");
                }
                if (imgBullet3 == null) {
                    this.imgBullet3 = loadImage("bullet3");
                }
                if (chargeHitImage == null) {
                    this.chargeHitImage = loadImage("bulletAction");
                }
                break;
            case 28:
                if (imgShotgun == null) {
                    this.imgShotgun = loadImage("shotgun");
                }
                break;
            case 30:
                if (specialHitImage == null) {
                    this.specialHitImage = loadImage("break");
                }
                if (thiefAndKnightImage == null) {
                    this.thiefAndKnightImage = loadImage("thiefAndKnight");
                }
                break;
            case 31:
                if (snipeImage == null) {
                    this.snipeImage = loadImage("snipe");
                }
                break;
            case 33:
                if (final1Image == null) {
                    final1Image = loadImage("final1");
                }
                if (beckon1Image == null) {
                    beckon1Image = loadImage("beckon1");
                }
                if (beckon2Image == null) {
                    beckon2Image = loadImage("beckon2");
                }
                if (beckon3Image == null) {
                    beckon3Image = loadImage("beckon3");
                }
                break;
            case 34:
                if (imgFinal3 == null) {
                    imgFinal3 = loadImage("final3");
                }
                if (imgFinal4 == null) {
                    imgFinal4 = loadImage("final4");
                }
                if (beckon1Image == null) {
                    beckon1Image = loadImage("beckon1");
                }
                if (beckon2Image == null) {
                    beckon2Image = loadImage("beckon2");
                }
                if (beckon3Image == null) {
                    beckon3Image = loadImage("beckon3");
                }
                break;
            case 35:
                if (final2Image == null) {
                    final2Image = loadImage("final2");
                }
                if (beckon1Image == null) {
                    beckon1Image = loadImage("beckon1");
                }
                if (beckon2Image == null) {
                    beckon2Image = loadImage("beckon2");
                }
                if (beckon3Image == null) {
                    beckon3Image = loadImage("beckon3");
                }
                break;
            case 36:
                if (final5Image == null) {
                    final5Image = loadImage("final5");
                }
                if (final6Image == null) {
                    final6Image = loadImage("final6");
                }
                if (imgFinal7 == null) {
                    imgFinal7 = loadImage("final7");
                }
                if (beckon1Image == null) {
                    beckon1Image = loadImage("beckon1");
                }
                if (beckon2Image == null) {
                    beckon2Image = loadImage("beckon2");
                }
                if (beckon3Image == null) {
                    beckon3Image = loadImage("beckon3");
                }
                break;
        }
        // Every ultimate ends with a style-1 hit, which draws bom.
        if (idx >= 33 && idx <= 36 && bigHitImage == null) {
            this.bigHitImage = loadImage("bom");
        }
    }
    private void useSkill(byte inventoryIdx) {
    	// skill id of the item held in the given equipment slot
    	byte skillId = this.hero.inventory[this.hero.equipped[inventoryIdx][0]][0];
        // The argument is an equipment slot, and the item id in it picks the attack. For example,
        // an item with id 24 gives attack type 2 and hero state 4. Ids outside 23 to 36 match no
        // case but still reach the consume call below.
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
                hero.consumeItem(hero.equipped[inventoryIdx][0], (byte) 8);
                break;
            case 26:
                hero.attackType = (byte)5;
                hero.setState(5);
                break;
            case 27:
                // A projectile skill starts only when none is active or charging and the hero is
                // not already in state 6, so repeated calls cannot start a second launch.
                if (hero.state != 6 && ! hero.projectileActive && ! hero.charging) {
                    hero.attackType = (byte)4;
                    hero.charging = true;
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
            // The four ultimates, ids 33 to 36, use hero state 7 and set bossSpawned. That freezes
            // sprites and blacks out the background while the attack plays.
            case 33:
                hero.attackType = (byte)10;
                hero.setState(7);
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
        // 25 it follows the consumeItem call with 8 above.
        hero.consumeItem(hero.equipped[inventoryIdx][0], (byte) 1);
        // dirty makes drawHud repaint the changed item count.
        dirty = true;
    }

    /**
     * Drops the village map and the village NPC, shop and portrait images. drawCircleTransition
     * calls it when leaving for the world map, and releaseResources calls it on exit.
     */
    private void releaseAnimImages() {
        tileMap = (byte[][]) null;
        if (lunaImage != null) {
            lunaImage = null;
        }
        if (hourseImage != null) {
            hourseImage = null;
        }
        if (recoveryShopImage != null) {
            recoveryShopImage = null;
        }
        if (bulletShopImage != null) {
            bulletShopImage = null;
        }
        if (itemShopImage != null) {
            itemShopImage = null;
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
        if (portraitImage != null) {
            portraitImage = null;
        }
    }

    /**
     * Drops the menu and shop-list images that loadMenuImages loads, and marks the HUD for
     * redrawing.
     */
    private void releaseImages() {
        dirty = true;
        if (bgImage != null) {
            bgImage = null;
        }
        if (itemMenuImage != null) {
            itemMenuImage = null;
        }
        if (selectMenuImage != null) {
            selectMenuImage = null;
        }
        if (selectIconImage != null) {
            selectIconImage = null;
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
        if (moneyImage != null) {
            moneyImage = null;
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
        if (digitImage != null) {
            imgNumber = null;
        }
        if (statLabelImage != null) {
            statLabelImage = null;
        }
    }
    

	
	
	/**
	 * Loads whichever menu images are missing and puts the cursor on slot 1. drawPanel and the
	 * shop screens draw these images without loading them, so each path that opens the menu or a
	 * shop list calls this first.
	 */
	private void loadMenuImages() {
        selectedSlot = 1;

        if (bgImage == null) {
            bgImage = loadImage("gameMenu");
        }
        if (itemMenuImage == null) {
            itemMenuImage = loadImage("itemMenu");
        }
        if (selectMenuImage == null) {
            selectMenuImage = loadImage("selectMenu");
        }
        if (selectIconImage == null) {
            selectIconImage = loadImage("selectIcon");
        }
        if (bottomBar == null) {
            bottomBar = loadImage("stateMenu1");
        }
        if (bottomIcon == null) {
            bottomIcon = loadImage("stateMenu2");
        }
        if (arrowIcons == null) {
            arrowIcons = loadImage("downArrow");
        }
        if (moneyImage == null) {
            moneyImage = loadImage("money");
        }
        if (cursorImage == null) {
            cursorImage = loadImage("cursor");
        }
        if (imgNumber == null) {
            imgNumber = loadImage("number");
        }
        if (equippedMarker == null) {
            equippedMarker = loadImage("E");
        }
        if (dialogImage2 == null) {
            dialogImage2 = loadImage("dialog3");
        }
        if (playerHeadImage == null) {
            playerHeadImage = loadImage("playerHead");
        }
        if (digitImage == null) {
            digitImage = loadImage("menuNum");
        }
        if (statLabelImage == null) {
            statLabelImage = loadImage("menuFont2");
        }
    }
	

	
	/* ===== RESET ===== */
    private void releaseImages2() {
        // Drops every battle image: enemies, skills, ultimates, the HUD numbers and blood.
        // resetGame calls it first, so returning to the village frees what the battle loaded.
        if (magicImage != null) {
            magicImage = null;
        }
        if (magicActionImage != null) {
            magicActionImage = null;
        }
        if (magicAction2Image != null) {
            magicAction2Image = null;
        }
        if (spriteImage != null) {
            spriteImage = null;
        }
        if (spriteAction2Image != null) {
            spriteAction2Image = null;
        }
        if (spriteActionImage != null) {
            spriteActionImage = null;
        }
        if (thiefImage != null) {
            thiefImage = null;
        }
        if (thiefActionImage != null) {
            thiefActionImage = null;
        }
        if (thiefAndKnightImage != null) {
            thiefAndKnightImage = null;
        }
        if (hydraliskImage != null) {
            hydraliskImage = null;
        }
        if (hdActionImage != null) {
            hdActionImage = null;
        }
        if (knightImage != null) {
            knightImage = null;
        }
        if (knightActionImage != null) {
            knightActionImage = null;
        }
        if (finalBossImage != null) {
            finalBossImage = null;
        }
        if (imgBullet1 != null) {
            imgBullet1 = null;
        }
        if (imgBullet2 != null) {
            imgBullet2 = null;
        }
        if (imgBullet3 != null) {
            imgBullet3 = null;
        }
        if (chargeHitImage != null) {
            chargeHitImage = null;
        }
        if (imgIce != null) {
            imgIce = null;
        }
        if (iceBreakImage != null) {
            iceBreakImage = null;
        }
        if (imgFire2 != null) {
            imgFire2 = null;
        }
        if (imgLaser1 != null) {
            imgLaser1 = null;
        }
        if (imgLaser2 != null) {
            imgLaser2 = null;
        }
        if (bloodImage != null) {
            bloodImage = null;
        }
        if (imgLaser3 != null) {
            imgLaser3 = null;
        }
        if (imgLaser4 != null) {
            imgLaser4 = null;
        }
        if (imgLaser5 != null) {
            imgLaser5 = null;
        }
        if (imgLaser6 != null) {
            imgLaser6 = null;
        }
        if (imgShotgun != null) {
            imgShotgun = null;
        }
        if (specialHitImage != null) {
            specialHitImage = null;
        }
        if (snipeImage != null) {
            snipeImage = null;
        }
        if (final1Image != null) {
            final1Image = null;
        }
        if (final2Image != null) {
            final2Image = null;
        }
        if (imgFinal3 != null) {
            imgFinal3 = null;
        }
        if (imgFinal4 != null) {
            imgFinal4 = null;
        }
        if (final5Image != null) {
            final5Image = null;
        }
        if (final6Image != null) {
            final6Image = null;
        }
        if (imgFinal7 != null) {
            imgFinal7 = null;
        }
        if (beckon1Image != null) {
            beckon1Image = null;
        }
        if (beckon2Image != null) {
            beckon2Image = null;
        }
        if (beckon3Image != null) {
            beckon3Image = null;
        }
        if (bigHitImage != null) {
            bigHitImage = null;
        }
        if (imgShotgun != null) {
            imgShotgun = null;
        }
        if (snipeImage != null) {
            snipeImage = null;
        }
        if (dieImage != null) {
            dieImage = null;
        }
        if (hitNumImage != null) {
            hitNumImage = null;
        }
        if (playerNumImage != null) {
            playerNumImage = null;
        }
        if (enemyNumImage != null) {
            enemyNumImage = null;
        }
        if (addLifeNumImage != null) {
            addLifeNumImage = null;
        }
    }
	
	
	
	/** Resets the state and lays out the village map. */
    private void resetGame() {
        // Runs when a wipe reaches the village. It frees the battle images, clears all sprites,
        // sets chapter 0, loads the village background and puts the hero at 50, 50 facing right.
        releaseImages2();
        int idx;
        // Every slot becomes inactive first, so the spawn loop below fills the slots from 0.
        for (idx = 0; idx < sprites.length; ++idx) {
            sprites[idx].active = false;
            sprites[idx].state = 5;
        }
        this.bossPhase = 0;
        this.battleMode = false;
        this.worldMapOpen = false;
        this.stage2 = 0;
        this.dirty = true;
        this.chapter = 0;
        this.backgroundImage = loadImage("village");
        this.screenWidth = 176;
        this.screenHeight = 208;
        this.scrollX = 0;
        this.bgOffsetB = this.screenWidth;
        this.hero.posX = 50;
        this.hero.posY = 50;
        this.hero.shadowX = 50;
        this.hero.shadowY = 50;
        this.hero.facingLeft = false;
        // Stage 8 is a cutscene with script 4, so no map is built. stats[3] = 4 selects the block
        // of that script, and actionDone hands paint and keys to the cutscene.
        if (this.stage == 8) {
            this.canMove = false;
            this.stats[3] = 4;
            this.loadScript(4);
            this.loadNextScriptPart();
            if (this.jilunImage == null) {
                this.jilunImage = this.loadImage("jilun");
            }
            this.actionDone = true;
        } else {
            this.tileMap = null;
            // For village walking, stage 50 plays track 1 and every other stage plays the village
            // track, 6.
            if (this.stage == 50) {
                this.playMusic(1);
            } else {
                this.playMusic(6);
            }
            // 9 rows of 60 tiles; a value > 0 spawns a sprite of that type
            this.tileMap = new byte[][]{
                    {0, 0, 13, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 11, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 12, 0, 0, 0, 0, 0, 0, 0,
                     14, 0, 0, 0, 0, 0, 0, 10, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 12, 0, 0,
                     0, 0, 0, 0, 12, 0, 0, 0, 0, 0},
                    new byte[60],
                    new byte[60],
                    {0, 0, 0, 0, 0, 0, 8, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 5, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, this.kartType, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 6, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 3, 0, 0, 0},
                    new byte[60],
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, this.lunaType, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     this.jilunType, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, this.kuerType, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    new byte[60],
                    new byte[60]};
            // cameraOffset -1 gives cameraTile 0 and mapBottomRow 0 + 176 / 16 = 11. The loop
            // below therefore places sprites for columns 0 to 10, and run handles later columns as
            // the view scrolls.
            this.cameraOffset = -1;
            this.cameraTile = -this.cameraOffset / 16;
            this.lastCameraTile = this.cameraTile;
            this.mapBottomRow = this.cameraTile + this.screenWidth / 16;
            this.lastTargetTile = this.mapBottomRow;
            // Each positive tile takes the first inactive slot, at x = column * 16 and y = row *
            // 16 (the shifts by 4). When all ten slots are busy, the tile is skipped.
            int r = 0;
            while (r < this.tileMap.length) {
                int c = 0;
                while (c < this.mapBottomRow) {
                    if (this.tileMap[r][c] <= 0) {
                        ++c;
                        continue;
                    }
                    for (idx = 0; idx < this.sprites.length; ++idx) {
                        if (this.sprites[idx].active) continue;
                        this.sprites[idx].spawnAt(this.tileMap[r][c], c << 4, r << 4);
                        break;
                    }
                    ++c;
                }
                ++r;
            }
            // order sprites by their bottom edge for drawing
            for (int i = 0; i < this.sprites.length; ++i) {
                for (int j = 0; j < this.sprites.length; ++j) {
                    if (this.sprites[j].cy + this.sprites[j].height <= this.sprites[i].cy + this.sprites[i].height) continue;
                    this.swapSprite = this.sprites[i];
                    this.sprites[i] = this.sprites[j];
                    this.sprites[j] = this.swapSprite;
                }
            }
        }
    }
	
	
	/** Transition to another stage */
	private void changeStage(int mode) {
		int i;
		// Runs at battle start and from wipes. It frees every sprite and effect and resets the
		// combo, scroll and map state. It sets displayMode 10 and displayZoom 2 as the spawn
		// limits until the spawner stores its own.
		for (i = 0; i < sprites.length; ++i) {
			sprites[i].active = false;
			sprites[i].hurt = false;
		}
		for (i = 0; i < effects.length; ++i) {
			effects[i].active = false;
		}
		dirty = true;
		hero.comboCount = 0;
		comboVisible = false;
		scrollX = 0;
		bgOffsetB = screenWidth;
		worldMapOpen = false;
		canMove = false;
		cameraOffset = -1;
		displayMode = 10;
		displayZoom = 2;
		spawnCount = 0;
		enemyCount = 0;
		// The HUD number, blood and level-up images load once and stay loaded across stages.
		if (hitNumImage == null) {
			hitNumImage = loadImage("hitNum");
		}
		if (playerNumImage == null) {
			playerNumImage = loadImage("playerNum");
		}
		if (enemyNumImage == null) {
			enemyNumImage = loadImage("enemyNum");
		}
		if (bloodImage == null) {
			bloodImage = loadImage("blood");
		}
		if (addLifeNumImage == null) {
			addLifeNumImage = loadImage("addLifeNum");
		}
		if (dieImage == null) {
			dieImage = loadImage("levelUp");
		}
		// The dialog box and cursor are not drawn in battle, so they are dropped.
		if (dialogImage != null) {
			dialogImage = null;
		}
		if (cursorImage != null) {
			cursorImage = null;
		}
		// Loads the images for every equipped skill, so they are ready before the first attack.
		for (i = 0; i < hero.equipped.length; ++i) {
			if (hero.equipped[i][0] != -1) {
				loadSkillImages(hero.inventory[hero.equipped[i][0]][0]);
			}
		}
		spriteActionImage = loadImage("spriteAction");
		// mode is the chapter. Chapters 1 to 4 and their inner areas 5 to 8 share a background.
		// Each plays its area track, or the boss track 7 at particular story points. Mode 9 uses
		// the village background with the boss track.
		switch (mode) {
			case 1: 
			case 5: {
				backgroundImage = loadImage("forest");
				if (stage2 == 4 && chapter == 1 && stage == 7) {
					playMusic(7);
					break;
				}
				playMusic(4);
				break;
			}
			case 2: 
			case 6: {
				backgroundImage = loadImage("lake");
				if (stage2 == 4 && stage == 33 && chapter == 2) {
					playMusic(7);
					break;
				}
				if (stage == 34) {
					playMusic(7);
					break;
				}
				if (stage == 50) {
					playMusic(1);
					break;
				}
				playMusic(2);
				break;
			}
			case 3: 
			case 7: {
				backgroundImage = loadImage("cavern");
				if (stage2 == 4 && stage == 23 && branch != 2 && chapter == 3) {
					playMusic(7);
					break;
				}
				if (stage == 43) {
					playMusic(7);
					break;
				}
				playMusic(5);
				break;
			}
			case 4: 
			case 8: {
				backgroundImage = loadImage("relic");
				if (stage == 63) {
					playMusic(7);
					break;
				}
				playMusic(3);
				break;
			}
			case 0: {
				// resetGame calls releaseImages2, which nulls the HUD images, bloodImage and
				// spriteActionImage loaded above. Mode 0 therefore ends without them.
				resetGame();
				break;
			}
			case 9: {
				backgroundImage = loadImage("village");
				playMusic(7);
			}
		}
	}
	
	
	/** Returns a non-negative random integer in `[0, n)`. */
    final int randomInt(int maxExclusive) {
        // Masking the sign bit makes the value non-negative before the remainder. A draw of -7
        // becomes 2147483641, and randomInt(3) of that is 1. maxExclusive must be positive,
        // because 0 throws ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % maxExclusive;
    }
	
	
	/** Start the main game loop on a new thread. */
    final void startGame() {
        // The loop thread starts before any mode is chosen. With no mode flag set, a pass only
        // repaints and sleeps.
        new Thread(this).start();
        if (readOnly) {
            // Continuing a save: equipment bonuses are applied, the village is built and walking
            // starts.
            hero.applyEquipBonuses((byte) -1);
            resetGame();
            canMove = true;
            return;
        }
        // New game: the intro battle.
        beginStage();
    }
	
	
	/**
     * Stops currently playing music/sfx.
     * - returns early if no player exists
     * - releases the player to free resources
     * - prints exceptions instead of propagating them
     */
    final void stopMusic() {
        try {
            if (bgmPlayer == null) {
                return; // nothing to stop
            }

            bgmPlayer.stop();   // stop playback
            bgmPlayer.close();  // release resources
            bgmPlayer = null;   // allow GC

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
	
	/**
     * Plays background music / sfx depending on the specified mode.
     *
     * @param mode integer mode id (1–7 mapped to bgm tracks)
     */
    private void playMusic(int mode) {
        // stop any currently playing music
        stopMusic();
        // Stored even while music is off, so turning music back on in the system menu restarts
        // this track.
        musicId = mode;

        // only play while the running flag is set
        if (!GameCanvas.running) {
            return;
        }

        try {
            switch (mode) {
                case 1:
                    bgmPlayer = Manager.createPlayer(
                        getClass().getResourceAsStream("/SFX/start.mid"),
                        "audio/midi"
                    );
                    break;

                case 2:
                    bgmPlayer = Manager.createPlayer(
                        getClass().getResourceAsStream("/SFX/lake.mid"),
                        "audio/midi"
                    );
                    break;

                case 3:
                    bgmPlayer = Manager.createPlayer(
                        getClass().getResourceAsStream("/SFX/sky.mid"),
                        "audio/midi"
                    );
                    break;

                case 4:
                    bgmPlayer = Manager.createPlayer(
                        getClass().getResourceAsStream("/SFX/forest.mid"),
                        "audio/midi"
                    );
                    break;

                case 5:
                    bgmPlayer = Manager.createPlayer(
                        getClass().getResourceAsStream("/SFX/cavern.mid"),
                        "audio/midi"
                    );
                    break;

                case 6:
                    bgmPlayer = Manager.createPlayer(
                        getClass().getResourceAsStream("/SFX/village.mid"),
                        "audio/midi"
                    );
                    break;

                case 7:
                    bgmPlayer = Manager.createPlayer(
                        getClass().getResourceAsStream("/SFX/boss.mid"),
                        "audio/midi"
                    );
                    break;

                default:
                    break;
            }

            // Loops the track until stopMusic closes the player.
            bgmPlayer.setLoopCount(-1); // loop forever
            bgmPlayer.start();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Main loop on its own thread. Each pass runs the first matching mode: walking (canMove), then
	 * battle, ending and opening. It then requests a repaint and sleeps. It returns only after the
	 * ending has switched the display to the main menu.
	 */
	public final void run() {
		while (true) {
			if (canMove) {
				// The inn's save choice sets finished. The next walking pass shows the saving
				// message, overwrites all 117 records with the five save methods, and then
				// continues as normal.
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
					if (lastTickTime == 0L)
						lastTickTime = System.currentTimeMillis();
					// Movement comes first, so the stage checks, spawning and depth order below
					// use this pass's positions.
					updateMovement();
					// Stages 13 and 59 end on a scroll position. The hero returns to state 1, the
					// next stage begins and a close wipe goes back to the village.
					if (-cameraOffset <= 580 && stage == 13) {
						hero.setState(1);
						stage = 14;
						returningToVillage = true;
						closeTransition = true;
						canMove = false;
					} else if (-cameraOffset >= 600 && stage == 59) {
						hero.setState(1);
						stage = 60;
						canMove = false;
						closeTransition = true;
						returningToVillage = true;
					} else {
						// cameraTile follows the scroll only once it is past 10 px. For example,
						// cameraOffset -200 gives cameraTile 12 and mapBottomRow 23.
						if (-cameraOffset > 10)
							cameraTile = -cameraOffset / 16;
						if (cameraTile < 0)
							cameraTile = 0;
						mapBottomRow = cameraTile + screenWidth / 16;
						if (mapBottomRow >= 59)
							mapBottomRow = 59;
						// spawn the tile map's enemies as their columns come into view
						if (playerFacingLeft) {
							// When facing left, the ten columns from cameraTile leftward are
							// scanned again each time cameraTile changes.
							if (lastCameraTile != cameraTile) {
								for (int i = 0; i < tileMap.length; i++) {
									for (int j = 0; j < 10; j++) {
										if (cameraTile - j >= 0
												&& tileMap[i][cameraTile - j] > 0) {
											// A tile type spawns only if no active sprite already
											// has that type, so a villager already on screen is
											// not placed twice.
											boolean flag2 = true;
											for (int l1 = 0; l1 < sprites.length; l1++)
												if (sprites[l1].type == tileMap[i][cameraTile
														- j]
														&& sprites[l1].active) {
													flag2 = false;
													break;
												}
											if (flag2)
												for (int i2 = 0; i2 < sprites.length; i2++)
													if (!sprites[i2].active) {
														// Map x becomes screen x by adding cameraOffset.
														// Column 20 with cameraOffset -200 lands at 320 -
														// 200 = 120.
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
							// When facing right, only the column that has just come into view is
							// scanned.
							for (int k = 0; k < tileMap.length; k++)
								if (tileMap[k][mapBottomRow] > 0) {
									boolean flag1 = true;
									for (int j1 = 0; j1 < sprites.length; j1++)
										if (sprites[j1].type == tileMap[k][mapBottomRow]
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
								for (int k1 = 0; k1 < sprites.length; k1++) {
									if (!sprites[k1].active
											|| sprites[k1].cy
													+ sprites[k1].height <= sprites[l].cy
													+ sprites[l].height)
										continue;
									// swapSprite serves only as the swap temporary here.
									swapSprite = sprites[l];
									sprites[l] = sprites[k1];
									sprites[k1] = swapSprite;
								}

							}

						// This finds the first sprite, in depth order, whose bottom edge is below
						// the hero's. heroDrawIndex marks where the hero falls among the sorted
						// sprites.
						for (int i1 = 0; i1 < sprites.length; i1++)
							if (sprites[i1].active)
								if (hero.posY + hero.height < sprites[i1].cy
										+ sprites[i1].height) {
									heroDrawIndex = i1;
									heroBehindSprite = true;
									break;
								} else {
									heroBehindSprite = false;
								}

						// Sprites update before the hero, in their new depth order.
						for (int j2 = 0; j2 < sprites.length; j2++)
							sprites[j2].update();

						hero.update();
						lastTickTime = System.currentTimeMillis();
					}
				}
			} else if (battleMode) {
				// Battle pass: movement, timed spawning, story clear checks, updates, depth sort
				// and the combo panel.
				if (lastTickTime == 0L)
					lastTickTime = System.currentTimeMillis();
				// Same movement step as walking. canMove is false here, so updateMovement takes
				// its battle paths.
				updateMovement();
				// Adds real elapsed time rather than frameTime, so spawning follows the clock.
				battleElapsed += System.currentTimeMillis() - lastTickTime;
				// displayMode caps spawnCount and displayZoom caps enemyCount. Each case sets new caps
				// after calling layoutSprites. A chapter or stage2 value with no case spawns
				// nothing and leaves the caps as they are.
				if (battleElapsed > 2000L
						&& spawnCount < displayMode
						&& enemyCount < displayZoom)
					switch (chapter) {
					// Intro battle: one type 16 enemy per pass while under the limits, which
					// become 100 and 3.
					case 10:
						layoutSprites((byte) 16, 320, 25, 0, 3, 20, 3);
						displayMode = 100;
						displayZoom = 3;
						break;
					// Chapter 9 has cases only for sub-areas 0 to 3, so sub-area 4 spawns nothing.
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
							// The last sub-area of each inner area spawns with much larger
							// arguments and limits of 2 for spawnCount and 1 for enemyCount.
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
							// Stage 54 is skipped here, because advanceStage places that enemy in
							// slot 0 itself.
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
							// Stage 34 is skipped, because its enemies are placed directly when
							// the close wipe opens.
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
							// Stages 7 and 8 are skipped. Stage 7's enemy is placed directly when
							// the wipe opens.
							if (stage != 7 && stage != 8) {
								layoutSprites((byte) 16, 100, 40, 0, 8, 25, 3);
								displayMode = 15;
								displayZoom = 3;
							}
							break;
						}
						break;
					}
				// Stage 67 ends once no sprite is active. Battle stops and a close wipe runs with
				// returningToVillage false, and stage 68's scripted scene starts when it opens.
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
						returningToVillage = false;
						closeTransition = true;
					}
				}
				// Stage 63 in chapter 4, sub-area 3, ends the same way but returns to the village
				// at stage 64.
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
						returningToVillage = true;
						closeTransition = true;
					}
				}
				// The battle must have reached its full count (spawnCount == displayMode) as well
				// as being empty. This stops it ending before the last wave spawns.
				if (stage == 3 && stage2 == 3 && spawnCount == displayMode
						&& chapter == 1) {
					boolean noEnemiesLeft = true;
					for (int i = 0; i < sprites.length; i++) {
						if (!sprites[i].active)
							continue;
						noEnemiesLeft = false;
						break;
					}

					// The cutscene takes over with script 2. bossPhase 2 makes advanceStage's
					// stage 3 case treat the end of this script as that speaker's conversation.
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
				// innerAreaOpen is not cleared here. Setting battleMode to false is what keeps the reward
				// from being granted again.
				if (chapter >= 5 && chapter < 9 && stage2 == 4 && innerAreaOpen) {
					boolean noEnemiesLeft = true;
					for (int i = 0; i < sprites.length; i++) {
						if (!sprites[i].active)
							continue;
						noEnemiesLeft = false;
						break;
					}

					if (noEnemiesLeft)
						switch (chapter) {
						// Chapters 5 to 8 give ultimate ids 33 to 36. paint later closes the
						// message and starts a wipe back to the village.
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
				// The stage 34 fight ends with stats[0] = 21, stage 35 and a close wipe.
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
						stats[0] = 21;
						battleMode = false;
						closeTransition = true;
					}
				}
				if (stage == 11 && stage2 == 1 && spawnCount == displayMode
						&& chapter == 3 && branch != 2) {
					boolean noEnemiesLeft = true;
					for (int i = 0; i < sprites.length; i++) {
						if (!sprites[i].active)
							continue;
						noEnemiesLeft = false;
						break;
					}

					// Setting branch to 2 stops this block from running again. lunaType 0 removes
					// that villager from the village map.
					if (noEnemiesLeft) {
						branch = 2;
						stats[4] = 4;
						hero.taskName = "把矿工锄还给塔克";
						lunaType = 0;
						message = "\u5F97\u5230\u77FF\u9504";
						showMessage = true;
					}
				}
				// Stage 24 sets this message on every battle pass. paint closes it after 1.5 s and
				// moves the story to stage 25.
				if (stage == 24) {
					hero.taskName = "把魔晶石交给塔克";
					message = "得到魔晶石";
					showMessage = true;
				}
				// While an ultimate plays, sprites stay frozen; the hero and the effects still
				// update below.
				if (!bossSpawned) {
					for (int i = 0; i < sprites.length; i++)
						sprites[i].update();

				}
				// Same depth sort as in walking, over active sprites only.
				for (int j = 0; j < sprites.length; j++) {
					if (!sprites[j].active)
						continue;
					for (int i1 = 0; i1 < sprites.length; i1++) {
						if (!sprites[i1].active
								|| sprites[i1].cy + sprites[i1].height <= sprites[j].cy
										+ sprites[j].height)
							continue;
						swapSprite = sprites[j];
						sprites[j] = sprites[i1];
						sprites[i1] = swapSprite;
					}

				}

				for (int k = 0; k < sprites.length; k++)
					if (sprites[k].active)
						if (hero.posY + hero.height < sprites[k].cy
								+ sprites[k].height) {
							heroDrawIndex = k;
							heroBehindSprite = true;
							break;
						} else {
							heroBehindSprite = false;
						}

				hero.update();
				for (int l = 0; l < effects.length; l++)
					effects[l].update();

				// slide the HUD panel in while the counter runs, back out afterwards
				if (hero.comboCount > 0) {
					comboVisible = true;
					// comboPanelIn is set once the panel has slid fully in. comboCountX must start at
					// screenWidth, which the idle branch ensures. It then reaches screenWidth-70 after
					// exactly 7 steps, because the test is equality. comboLabelX stays 35 px ahead.
					if (!comboPanelIn) {
						comboCountX -= 10;
						comboLabelX -= 10;
						if (comboCountX == screenWidth - 70)
							comboPanelIn = true;
					}
				} else if (comboPanelIn) {
					// Slides back out 10 px per pass until the counter is at screenWidth again,
					// for example from 106 in 7 passes.
					comboCountX += 10;
					comboLabelX += 10;
					if (comboCountX == screenWidth) {
						comboPanelIn = false;
						comboVisible = false;
					}
				} else {
					// Idle: the panel waits just off the right edge.
					comboCountX = screenWidth;
					comboLabelX = screenWidth + 35;
				}
				lastTickTime = System.currentTimeMillis();
			} else if (ending) {
				// Ending: frameTime is counted for 3 s. Then this canvas is freed, a new
				// MainCanvas is shown, and the thread ends by returning.
				elapsedTime += frameTime;
				showMessage = true;
				if (elapsedTime >= 3000L) {
					showMessage = false;
					elapsedTime = 0L;
					battleMode = false;
					canMove = false;
					menuOpen = false;
					stopMusic();
					MIDlet1.instance.gameCanvas.releaseResources();
					MIDlet1.instance.menuCanvas = new MainCanvas(false);
					Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.instance.menuCanvas);
					return;
				}
			} else if (openingActive) {
				// Opening: dialogState moves through the steps below, each waiting on elapsedTime,
				// fadeValue or a counter before it moves on.
				elapsedTime += frameTime;
				switch (dialogState) {
				// Step -1 loads the dialog images and sets the hero's first line.
				case -1:
					if (dialogImage == null)
						dialogImage = loadImage("dialog");
					if (dialogBorderImage == null)
						dialogBorderImage = loadImage("dialogBorder");
					if (playerHeadImage == null)
						playerHeadImage = loadImage("playerHead");
					if (portraitImage == null)
						portraitImage = loadImage("lunaHead");
					dialogState = 0;
					line = "可恶……偏偏在这时候……";
					break;

				// Steps 0 to 2 show timed lines, first from the hero and then from the other
				// speaker. The next step starts after 4.5 s, 2 s and 6 s.
				case 0:
					if (elapsedTime > 3000L)
						line = "啊……";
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

				// Step 3 fades the caption in and out. fadeValue climbs by 3 to 255 in 85 passes,
				// autoFire flips, and it falls back to 0. The equality checks work because 255 is
				// a multiple of 3. Music is then forced on and the village images load.
				case 3:
					if (dialogImage != null)
						dialogImage = null;
					if (dialogBorderImage != null)
						dialogBorderImage = null;
					if (playerHeadImage != null)
						playerHeadImage = null;
					if (portraitImage != null)
						portraitImage = null;
					if (autoFire) {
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

				// Steps 4, 6 and 8 show a scene. Every 100 ms blinkCounter falls from 15 to 0 and
				// climbs back, about 3 s in all, and then the next caption step starts.
				case 4:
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

				// Steps 5 and 7 fade a caption the same way as step 3 while changing the scene
				// images.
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

				// Step 9 opens the title. bobOffset counts up to 50, and paint's black bars at 85
				// ± bobOffset then end at 35 and 135, the fixed bars of step 10.
				case 9:
					bobOffset++;
					if (bobOffset == 50) {
						elapsedTime = 0L;
						bobOffset = 0;
						dialogState = 10;
						caption = "按任意键继续";
					}
					break;

				// Step 10 loops the title screen. Three leaves drift down and sway between x
				// limits, each restarting near the top when its cycle ends. A key press ends the
				// opening.
				case 10:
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
					if (playerFacingLeft) {
						bobOffset -= 7;
						if (bobOffset < -45) {
							playerFacingLeft = false;
							bobOffset = 0;
							bobStep = 0;
						}
					} else {
						bobOffset += 7;
						if (bobOffset > 50)
							playerFacingLeft = true;
					}
					bobStep += 7;
					elapsedTime = 0L;
					break;
				}
			}
			// frameTime measures the repaint request. The sleep is frameDelay minus that time, for
			// example 40 - 10 = 30 ms, or the measured time itself once it reaches frameDelay.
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

	// 用第一个空闲的精灵发射，方向和速度随机
	private void layoutSprites(byte type, int x, int y, int unused, int arg1, int arg2, int arg3) {
		// Only the first inactive slot is used, so a call spawns at most one enemy, and none when
		// all ten slots are active. A coin flip chooses -90 or screenWidth, and a second draw
		// chooses 60, 78 or 89, as the next two spawn arguments. 0 is passed in place of unused.
		int idx = 0;
		while (idx < sprites.length) {
			if (sprites[idx].active) {
				idx++;
				continue;
			}
			if (randomInt(2) == 1) {
				speedChoice = randomInt(3);
				if (speedChoice == 0) {
					sprites[idx].spawnWithLoadout(type, x, y, 0, -90, 60, arg1, arg2, arg3);
					return;
				}
				if (speedChoice == 1) {
					sprites[idx].spawnWithLoadout(type, x, y, 0, -90, 78, arg1, arg2, arg3);
					return;
				}
				if (speedChoice == 2) {
					sprites[idx].spawnWithLoadout(type, x, y, 0, -90, 89, arg1, arg2, arg3);
					return;
				}
			} else {
				speedChoice = randomInt(3);
				if (speedChoice == 0) {
					sprites[idx].spawnWithLoadout(type, x, y, 0, screenWidth, 60, arg1, arg2, arg3);
					return;
				}
				if (speedChoice == 1) {
					sprites[idx].spawnWithLoadout(type, x, y, 0, screenWidth, 78, arg1, arg2, arg3);
					return;
				}
				if (speedChoice == 2) {
					sprites[idx].spawnWithLoadout(type, x, y, 0, screenWidth, 89, arg1, arg2, arg3);
					return;
				}
			}
			break;
		}
	}

	/**
	 * Clears all four held directions. Key handlers call it before setting a direction, and
	 * keyReleased calls it for the down-left pair.
	 */
	final void resetKeys() {
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
	}

	private void releaseShopImages() {
		// Closes a conversation or shop box: drops its head, portrait and dialog images, clears
		// both texts and marks the HUD dirty.
		dirty = true;
		if (playerHeadImage != null) {
			playerHeadImage = null;
		}

		if (portraitImage != null) {
			portraitImage = null;
		}

		if (dialogImage != null) {
			dialogImage = null;
		}

		if (dialogBorderImage != null) {
			dialogBorderImage = null;
		}

		line = null;
		descText = null;
	}

	// 读取道具表 itemList.txt
	// String itemName 名字 ，String itemDesc 介绍
	private void loadItemInfo() {
		// The list holds entries of byte id, UTF name, UTF description and an int value. Entries
		// are skipped until the id in hero inventory slot selectedSlot - 1 matches. An id that is
		// not found reads past the end, and the exception clears both texts.
		try {
			dataStream = new DataInputStream(getClass().getResourceAsStream("/itemList.txt"));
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
		// Moves selectedSlot on the 8 by 5 grid, wrapping within a row and within a column. Left
		// from 9 goes to 16, up from 3 goes to 35, and down from 35 goes to 3. The codes 52, 54,
		// 50 and 56 are the digits 4, 6, 2 and 8.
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
		// Reloads the item text for the new slot.
		loadItemInfo();
	}

	private void handleSlotKey(int key) {
		// Buy-list keys. Nothing is taken while itemKind is 1 or 2, which is while a purchase
		// warning shows.
		if (itemKind == 0) {
			// With the yes/no box open, 4 or left picks yes, 6 or right picks no, and a select key
			// closes the box.
			if (confirmPending) {
				if (key == -3 || key == 52)
					cancelChosen = false;
				if (key == -4 || key == 54)
					cancelChosen = true;
				if (key == -5 || key == -6 || key == 53) {
					confirmPending = false;
					// Accepting while cancelChosen is set only refreshes the name and text and
					// returns. The purchase below runs only when the other choice was active.
					if (cancelChosen) {
						cancelChosen = false;
						dataStream = new DataInputStream(getClass().getResourceAsStream("/itemList.txt"));
						try {
							while (true) {
								if (selectedSlot - 1 >= inventory.length) {
									itemName = "";
									itemDesc = "";
									dataStream.close();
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
					// Yes: reload the text, then buy the stock item under the cursor.
					dataStream = new DataInputStream(getClass().getResourceAsStream("/itemList.txt"));
					try {
						while (true) {
							if (selectedSlot - 1 >= inventory.length) {
								itemName = "";
								itemDesc = "";
								dataStream.close();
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
					// A purchaseItem result of 1 or 2 keeps a warning on screen. paint shows it
					// for 15 frames and then sets itemKind to 0. Any other result is stored as 0.
					itemKind = hero.purchaseItem(inventory[selectedSlot - 1]);
					if (itemKind != 1 && itemKind != 2)
						itemKind = 0;
				}
			} else {
				// With no box open, the cursor moves as in moveCursor and the stock item's text is
				// reloaded. Slots 21 to 40 lie beyond the 20-entry stock, so they get empty texts.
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
							dataStream.close();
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
				// A select key on a stocked slot opens the yes/no box, with the name shown as
				// name--value.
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
				// -7 closes the buy list, reopens the shop menu and drops the list images.
				if (key == -7) {
					buyListOpen = false;
					shopMenuOpen = true;
					releaseImages();
				}
			}
		}
	}

	private void handleShopKey(int key) {
		// Appraisal keys. bossPhase 5, 6 and 7 are the three shops, charging 200, 300 and 500 gold
		// once yes is confirmed.
		if (confirmPending) {
			if (key == -3 || key == 52)
				cancelChosen = false;
			if (key == -4 || key == 54)
				cancelChosen = true;
			if (key == -5 || key == -6 || key == 53) {
				confirmPending = false;
				// Here too an active cancelChosen only clears the flag. The gold is charged and the
				// appraisal runs only on the other choice.
				if (cancelChosen)
					cancelChosen = false;
					// 鉴定道具，花费200金币
				else if (bossPhase == 5) {
					// Confirmed at shop 5: 200 gold is taken and a new id is rolled from the
					// item's grade, which is kept in its count column.
					appraiseFlash = true;
					hero.money -= 200;
					// Grade g widens the roll: grade 3 gives 23 + randomInt(3), so 23, 24 or 25,
					// and grades 1 and 2 both give 23 or 24. The rolled id and the slot go to
					// initItemSlot.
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
					// Shop 6, 300 gold. Grades 1 to 3 give ids from 3 upward. From grade 4 on, a
					// roll below 6 gives ids 2 to 7 and a higher roll gives ids from 37, so a roll
					// of 8 gives 39.
					appraiseFlash = true;
					hero.money -= 300;
					byte newItemType;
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
					// Shop 7, 500 gold: ids from 8 upward, reaching 19 at grade 9.
					appraiseFlash = true;
					hero.money -= 500;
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
				// Refreshes the text for the slot after the change.
				loadItemInfo();
			}
		} else {
			moveCursor(key);
			// A select key first checks the item id and the gold. A wrong item or too little gold
			// shows the warning and opens no box. Shop 5 takes id 20, shop 6 id 21 and shop 7 id
			// 22.
			if (key == -5 || key == -6 || key == 53) {
				if (bossPhase == 5) {
					if (hero.inventory[selectedSlot - 1][0] != 20) {
						warningVisible = true;
						messageText = "无法鉴定";
						return;
					}
					if (hero.money < 200) {
						warningVisible = true;
						messageText = "金币不足";
						return;
					}
				} else if (bossPhase == 6) {
					if (hero.inventory[selectedSlot - 1][0] != 21) {
						warningVisible = true;
						messageText = "无法鉴定";
						return;
					}
					if (hero.money < 300) {
						warningVisible = true;
						messageText = "金币不足";
						return;
					}
				} else if (bossPhase == 7) {
					if (hero.inventory[selectedSlot - 1][0] != 22) {
						warningVisible = true;
						messageText = "无法鉴定";
						return;
					}
					if (hero.money < 500) {
						warningVisible = true;
						messageText = "金币不足";
						return;
					}
				}
				// The box shows name--value for the selected item.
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
			// -7 leaves the appraisal list for the shop menu.
			if (key == -7) {
				serviceListOpen = false;
				shopMenuOpen = true;
				releaseImages();
			}
		}
	}

	// 从 /<fileName>.txt 中读取编号为 shopGroup 的那一组道具，最多20个，以"@"结束
	private void loadSlotFile(String fileName) {
		// The file is a sequence of UTF strings. A group starts with "@" and an int group number,
		// followed by item ids as text until the next "@". Only the group equal to shopGroup is
		// copied, up to 20 ids. With no matching group, reading fails at the end and inventory
		// stays all -1.
		dataStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer("/").append(fileName).append(
				".txt").toString()));
		Object placeholder = null;
		inventory = new byte[20];
		for (int idx = 0; idx < 20; idx++)
			inventory[idx] = -1;// byte[20]填充-1
		try {
			String line = dataStream.readUTF();
			while (true) {
				if (line.equals("@") && dataStream.readInt() == shopGroup) {
					String entry;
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

    /**
     * Sends a key to the first active mode, in this order: opening, cutscene, menu, walking, world
     * map, battle. Direction and select codes pair with digits: -1 with 2, -2 with 8, -3 with 4,
     * -4 with 6, -5 with 5.
     */
    public final void keyPressed(int key) {
        // The InputHandler sees every key first, including keys the game then ignores.
        inputHandler.keyPressed(key);

        // A message box or the ending blocks all game keys.
        if (this.showMessage || ending) return;
        if (openingActive) {
            // Only the title step ends the opening. It loads the village scene, resets the hero to
            // 50, 50 and starts script 3 as a cutscene.
            if (dialogState == 10) {
                try {
                    backgroundImage = loadImage("village");
                    oldManImage = loadImage("oldMan");
                    hourseImage = loadImage("hourse");
                    dialogImage = loadImage("dialog");
                    dialogBorderImage = loadImage("dialogBorder");
                    portraitImage = loadImage("oldManHead");
                    stopMusic();
                    openingActive = false;
                    elapsedTime = 0L;
                    dialogState = -1;
                    hero.reset(50, 50);

                    actionDone = true;
                    dialogDone = false;
                    dialogVisible = true;

                    loadScript(3);
                    loadNextScriptPart();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        } else if (actionDone) {
            // Cutscene: keys advance the dialog.
            handleAdvanceKey(key);
        } else if (menuOpen) {
            // Tab row: left and right cycle dialogChoice through 0 to 3 with wrap.
            if (!inventoryOpen && !systemMenuOpen) {
                if (key == -3 || key == '4') {
                    if (dialogChoice != 0) dialogChoice -= 1;
                    else dialogChoice = 3;
                }
                if (key == -4 || key == '6') {
                    if (dialogChoice != 3) dialogChoice += 1;
                    else dialogChoice = 0;
                }
                // pressing '5' ten times on the second entry resets the hero's inventory
                if (key == '5') {
                    if (dialogChoice == 1) {
                        lootCounter += 1;
                        if (lootCounter >= 10) {
                            this.hero.applyCheat();
                            lootCounter = 0;
                        }
                    }
                }
                // in this menu the down key confirms as well
                if (key == -5 || key == -6 || key == -2) {
                    // Choice 1 opens the item grid and choice 3 the system list; choices 0 and 2
                    // only display information.
                    if (dialogChoice != 1) {
                        if (dialogChoice == 3) {
                            systemMenuOpen = true;
                            selectedSlot = 1;
                        }
                    } else {
                        inventoryOpen = true;
                        selectedSlot = 1;
                        loadItemInfo();
                    }
                }
                if (key == -7) {
                    menuOpen = false;
                    lootCounter = 0;
                    releaseImages();
                    inventoryOpen = false;
                    dialogChoice = 0;
                    dirty = true;
                    // Closing the menu returns to battle when a chapter is set, and otherwise to
                    // walking.
                    if (chapter != 0) {
                        battleMode = true;
                    } else {
                        canMove = true;
                    }
                }
            } else if (systemMenuOpen) {
                if (key == -2 || key == '8') {
                    if (selectedSlot == 3) selectedSlot = 1;
                    else selectedSlot = selectedSlot + 1;
                }
                if (key == -1 || key == '2') {
                    if (selectedSlot == 1) selectedSlot = 3;
                    else selectedSlot = selectedSlot - 1;
                }
                if (key == -5 || key == -6 || key == '5') {
                    switch (selectedSlot) {
                        case 1:
                            // Flips the music switch, then restarts the stored track or stops it.
                            if (running = !running) {
                                playMusic(musicId);
                            } else {
                                stopMusic();
                            }
                            break;
                        // Leaves for the main menu through a new MainCanvas.
                        case 2:
                            battleMode = false;
                            canMove = false;
                            menuOpen = false;
                            this.releaseResources();
                            stopMusic();
                            MIDlet1.instance.menuCanvas = new MainCanvas(false);
                            Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.instance.menuCanvas);
                            break;
                        case 3:
                            stopMusic();
                            MIDlet1.quit();
                            break;
                    }
                }
                if (key == -7) {
                    systemMenuOpen = false;
                    selectedSlot = 0;
                }
            } else if (equipPopup) {
                if (key == -3 || key == '4') {
                    if (equipChoice == 1) equipChoice = 0;
                    if (equipChoice == 3) equipChoice = 2;
                }
                if (key == -4 || key == '6') {
                    if (equipChoice == 0) equipChoice = 1;
                    if (equipChoice == 2) equipChoice = 3;
                }
                if (key == -1 || key == '2') {
                    if (equipChoice == 2) equipChoice = 0;
                    if (equipChoice == 3) equipChoice = 1;
                }
                if (key == -2 || key == '8') {
                    if (equipChoice == 0) equipChoice = 2;
                    if (equipChoice == 1) equipChoice = 3;
                }
                // A select key applies the popup choice. Equip shows the warning when it is
                // refused, unequip removes the item, drop also clears the texts, and cancel only
                // closes the popup.
                if (key == -5 || key == -6 || key == '5') {
                    if (equipChoice == 0) {
                        if (!hero.equipItem((byte) (selectedSlot - 1))) warningVisible = true;
                    } else if (equipChoice == 1) {
                        hero.unequipItem((byte) (selectedSlot - 1));
                    } else if (equipChoice == 2) {
                        hero.removeItem((byte) (selectedSlot - 1));
                        itemName = "";
                        itemDesc = "";
                    }
                    equipPopup = false;
                    equipChoice = 0;
                }
                if (key == -7) {
                    equipPopup = false;
                    equipChoice = 0;
                }
            } else {
                // 8 x 5 inventory grid, wrapping at the row and column ends
                if (key == -3 || key == '4') {
                    // Same grid wrap as moveCursor, written out here.
                    if (selectedSlot == 1) selectedSlot = 8;
                    else if (selectedSlot == 9) selectedSlot = 16;
                    else if (selectedSlot == 17) selectedSlot = 24;
                    else if (selectedSlot == 25) selectedSlot = 32;
                    else if (selectedSlot == 33) selectedSlot = 40;
                    else selectedSlot = selectedSlot - 1;
                }
                if (key == -4 || key == '6') {
                    if (selectedSlot == 8) selectedSlot = 1;
                    else if (selectedSlot == 16) selectedSlot = 9;
                    else if (selectedSlot == 24) selectedSlot = 17;
                    else if (selectedSlot == 32) selectedSlot = 25;
                    else if (selectedSlot == 40) selectedSlot = 33;
                    else selectedSlot = selectedSlot + 1;
                }
                // Up from the first row adds (5 - 1) * 8 = 32, so 3 becomes 35; down from the last
                // row subtracts it.
                if (key == -1 || key == '2') {
                    if (selectedSlot <= 8) selectedSlot += (5 - 1) * 8;
                    else selectedSlot -= 8;
                }
                if (key == -2 || key == '8') {
                    if (selectedSlot > 8 * (5 - 1)) selectedSlot -= (5 - 1) * 8;
                    else selectedSlot += 8;
                }
                loadItemInfo();
                // A select key opens the popup only on a slot that holds an item.
                if (key == -5 || key == -6 || key == '5') {
                    if (hero.inventory[selectedSlot - 1][0] != -1) {
                        equipPopup = true;
                    }
                }
                if (key == -7)
                    inventoryOpen = false;
            }
        } else if (canMove) {
            // Sell list, with a yes/no box as in the buy list. An item whose id matches an
            // equipped item cannot be sold and shows the warning instead.
            if (sellListOpen) {
                if (confirmPending) {
                    if (key == -3 || key == '4') cancelChosen = false;
                    if (key == -4 || key == '6') cancelChosen = true;
                    if (key == -5 || key == -6 || key == '5') {
                        confirmPending = false;
                        if (cancelChosen) {
                            cancelChosen = false;
                            loadItemInfo();
                        } else {
                            hero.sellItem(hero.inventory[selectedSlot - 1][0], (byte) (selectedSlot - 1));
                            loadItemInfo();
                        }
                    }
                    return;
                }
                moveCursor(key);
                if (key == -5 || key == -6 || key == '5') {
                    // an item that is currently equipped cannot be sold
                    for (int i = 0; i < hero.equipped.length; i++) {
                        if (hero.equipped[i][0] != -1 && hero.inventory[selectedSlot - 1][0] == hero.inventory[hero.equipped[i][0]][0]) {
                            warningVisible = true;
                            return;
                        }
                    }
                    if (hero.inventory[selectedSlot - 1][0] != -1) {
                        try {
                            dataStream = new DataInputStream(getClass().getResourceAsStream("/itemList.txt"));
                            while (true) {
                                if (dataStream.readByte() == hero.inventory[selectedSlot - 1][0]) {
                                    itemName = dataStream.readUTF();
                                    dataStream.readUTF();
                                    // The box shows a quarter of the listed value, rounded down,
                                    // so 150 shows as 37.
                                    itemName += "--" + (dataStream.readInt() / 4);
                                    dataStream.close();
                                    break;
                                } else {
                                    dataStream.readUTF();
                                    dataStream.readUTF();
                                    dataStream.readInt();
                                }
                            }
                        } catch (Exception e) {
                            itemName = "";
                            itemDesc = "";
                            try {
                                dataStream.close();
                            } catch (Exception e2) {
                            }
                        }
                        confirmPending = true;
                    }
                }
                if (key == -7) {
                    sellListOpen = false;
                    shopMenuOpen = true;
                    this.releaseImages();
                }
                return;
            }
            if (buyListOpen) {
                // The buy and appraisal lists have their own handlers.
                handleSlotKey(key);
            } else if (serviceListOpen) {
                handleShopKey(key);
            } else if (shopMenuOpen) {
                // the inn (type 8) offers only three entries
                if (key == -3 || key == '4') {
                    // The inn has only three entries, so moves that would reach entry 3 are
                    // refused.
                    if (bossPhase == 8) {
                        if (dialogChoice == 1) dialogChoice = 0;
                    } else if ((dialogChoice == 1) || (dialogChoice == 3)) {
                        dialogChoice--;
                    }
                }
                if (key == -4 || key == '6') {
                    if (bossPhase == 8) {
                        if (dialogChoice == 0) dialogChoice = 1;
                    } else if ((dialogChoice == 0) || (dialogChoice == 2)) {
                        dialogChoice++;
                    }
                }
                if ((key == -1 || key == '2') && (dialogChoice == 2 || dialogChoice == 3))
                    dialogChoice -= 2;
                if (key == -2 || key == '8') {
                    if (bossPhase == 8) {
                        if (dialogChoice == 0) dialogChoice = 2;
                    } else if ((dialogChoice == 0) || (dialogChoice == 1)) {
                        dialogChoice += 2;
                    }
                }
                // Only -5 and 5 select here.
                if (key == -5 || key == '5') {
                    switch (bossPhase) {
                        // Shops 5, 6 and 7 each load their own stock list for buying. Sell and
                        // appraise open the hero's item grid, and choice 3 leaves the shop.
                        case 5:
                            switch (dialogChoice) {
                                case 0:
                                    loadMenuImages();
                                    loadSlotFile("armList");
                                    dataStream = new DataInputStream(getClass().getResourceAsStream("/itemList.txt"));
                                    try {
                                        for (; ; ) {
                                            if ((selectedSlot - 1) >= inventory.length) {
                                                itemName = "";
                                                itemDesc = "";
                                                dataStream.close();
                                                break;
                                            }
                                            if (dataStream.readByte() == inventory[selectedSlot - 1]) {
                                                itemName = dataStream.readUTF();
                                                itemDesc = dataStream.readUTF();
                                                dataStream.close();
                                                break;
                                            } else {
                                                dataStream.readUTF();
                                                dataStream.readUTF();
                                                dataStream.readInt();
                                            }
                                        }
                                    } catch (Exception e) {
                                        itemName = "";
                                        itemDesc = "";
                                        try {
                                            dataStream.close();
                                        } catch (Exception e2) {
                                        }
                                    }
                                    buyListOpen = true;
                                    break;
                                case 1:
                                    loadMenuImages();
                                    loadItemInfo();
                                    sellListOpen = true;
                                    inventoryOpen = true;
                                    break;
                                case 2:
                                    loadMenuImages();
                                    loadItemInfo();
                                    inventoryOpen = true;
                                    serviceListOpen = true;
                                    break;
                                case 3:
                                    shopMenuOpen = false;
                                    releaseShopImages();
                                    dialogChoice = 0;
                                    break;
                            }
                            break;
                        case 6:
                            switch (dialogChoice) {
                                case 0:
                                    loadMenuImages();
                                    loadSlotFile("recoveryList");
                                    dataStream = new DataInputStream(getClass().getResourceAsStream("/itemList.txt"));
                                    try {
                                        for (; ; ) {
                                            if ((selectedSlot - 1) >= inventory.length) {
                                                itemName = "";
                                                itemDesc = "";
                                                dataStream.close();
                                                break;
                                            }
                                            if (dataStream.readByte() == inventory[selectedSlot - 1]) {
                                                itemName = dataStream.readUTF();
                                                itemDesc = dataStream.readUTF();
                                                dataStream.close();
                                                break;
                                            } else {
                                                dataStream.readUTF();
                                                dataStream.readUTF();
                                                dataStream.readInt();
                                            }
                                        }
                                    } catch (Exception e) {
                                        itemName = "";
                                        itemDesc = "";
                                        try {
                                            dataStream.close();
                                        } catch (Exception e2) {
                                        }
                                    }
                                    buyListOpen = true;
                                    break;
                                case 1:
                                    loadMenuImages();
                                    loadItemInfo();
                                    sellListOpen = true;
                                    inventoryOpen = true;
                                    break;
                                case 2:
                                    loadMenuImages();
                                    loadItemInfo();
                                    inventoryOpen = true;
                                    serviceListOpen = true;
                                    break;
                                case 3:
                                    shopMenuOpen = false;
                                    releaseShopImages();
                                    dialogChoice = 0;
                                    break;
                            }
                            break;
                        case 7:
                            switch (dialogChoice) {
                                case 0:
                                    loadMenuImages();
                                    loadSlotFile("bwList");
                                    dataStream = new DataInputStream(getClass().getResourceAsStream("/itemList.txt"));
                                    try {
                                        for (; ; ) {
                                            if ((selectedSlot - 1) >= inventory.length) {
                                                itemName = "";
                                                itemDesc = "";
                                                dataStream.close();
                                                break;
                                            }
                                            if (dataStream.readByte() == inventory[selectedSlot - 1]) {
                                                itemName = dataStream.readUTF();
                                                itemDesc = dataStream.readUTF();
                                                dataStream.close();
                                                break;
                                            } else {
                                                dataStream.readUTF();
                                                dataStream.readUTF();
                                                dataStream.readInt();
                                            }
                                        }
                                    } catch (Exception e) {
                                        itemName = "";
                                        itemDesc = "";
                                        try {
                                            dataStream.close();
                                        } catch (Exception e2) {
                                        }
                                    }
                                    buyListOpen = true;
                                    break;
                                case 1:
                                    loadMenuImages();
                                    loadItemInfo();
                                    sellListOpen = true;
                                    inventoryOpen = true;
                                    break;
                                case 2:
                                    loadMenuImages();
                                    loadItemInfo();
                                    inventoryOpen = true;
                                    serviceListOpen = true;
                                    break;
                                case 3:
                                    shopMenuOpen = false;
                                    releaseShopImages();
                                    dialogChoice = 0;
                                    break;
                            }
                            break;
                        case 8:
                            switch (dialogChoice) {
                                case 0:
                                    // Rest plays the inn's black screen and refills hp. At stages
                                    // 9, 29 and 39 the story also moves on with new stats and task
                                    // text.
                                    fadeIn = true;
                                    hero.hp = hero.maxHp;
                                    // resting at the inn also advances the story at certain stages
                                    if (stage == 9) {
                                        stage = 10;
                                        stats[0] = 11;
                                        stats[1] = 5;
                                        stats[2] = 6;
                                        stats[4] = 3;
                                        stats[5] = 3;
                                        stats[6] = 3;
                                        stats[7] = 3;
                                        hero.taskName = "无任务";
                                    }
                                    if ((stage == 29)) {
                                        shopGroup = 2;
                                        hero.taskName = "无任务";
                                        stats[0] = 16;
                                        stats[1] = 9;
                                        stats[2] = 11;
                                        stats[7] = 5;
                                        stats[4] = 12;
                                        stats[5] = 7;
                                        stats[6] = 5;
                                        stage = 30;
                                    }
                                    if (stage == 39) {
                                        stats[7] = 6;
                                        kartType = 0;
                                        hero.taskName = "向村人搜寻卡特的线索";
                                        stage = 40;
                                        if (kuerImage == null) {
                                            kuerImage = loadImage("kuer");
                                        }
                                    }
                                    dirty = true;
                                    break;
                                case 1:
                                    // The save runs on the next walking pass of run.
                                    finished = true;
                                    break;
                                case 2:
                                    shopMenuOpen = false;
                                    releaseShopImages();
                                    dialogChoice = 0;
                                    break;
                            }
                            break;
                    }
                }
            } else if (npcDialog) {
                handleAdvanceKey(key);
            } else if (key == -4 || key == '6') {
                resetKeys();
                battleStarted = false;
                if (hero.facingLeft) {
                    hero.posX += 16;
                    hero.shadowX += 16;
                }
                hero.facingLeft = false;
                hero.setState(2);
                playerFacingLeft = false;
                rightPressed = true;
            } else if (key == -3 || key == '4') {
                resetKeys();
                battleStarted = false;
                if (!hero.facingLeft) {
                    hero.posX -= 16;
                    hero.shadowX -= 16;
                }
                hero.facingLeft = true;
                playerFacingLeft = true;
                hero.setState(2);
                leftPressed = true;
            } else if (key == -1 || key == '2') {
                resetKeys();
                hero.setState(2);
                upPressed = true;
            } else if (key == -2 || key == '8') {
                resetKeys();
                hero.setState(2);
                downPressed = true;
            } else {
                if (key == -5 || key == '5') {
                    // talk to the villager standing in front of the hero
                    for (int i = 0; i < sprites.length; i++) {
                        // The talk box is an 8 px strip ending 7 px above the sprite's bottom
                        // edge. The probe is a 5 by 10 box at the hero's feet, 27 px in when
                        // facing left and 15 px when facing right. Only types 1 to 8 speak.
                        if (playerFacingLeft ? Player2.rectsOverlap(sprites[i].cx, sprites[i].cy + sprites[i].height - 15, sprites[i].width, 8, hero.posX + 27, hero.posY + 55, 5, 10) : Player2.rectsOverlap(sprites[i].cx, sprites[i].cy + sprites[i].height - 15, sprites[i].width, 8, hero.posX + 15, hero.posY + 55, 5, 10)) {
                            if (sprites[i].type <= 0 || sprites[i].type > 8)
                                continue;
                            if (dialogImage == null)
                                dialogImage = loadImage("dialog");
                            if (dialogBorderImage == null)
                                dialogBorderImage = loadImage("dialogBorder");
                            // The sprite type picks the script file and the portrait, and types 5
                            // to 8 also pick the shop.
                            bossPhase = sprites[i].type;
                            loadScript(bossPhase);
                            loadNextScriptPart();
                            loadPortrait(bossPhase);
                            dialogVisible = true;
                            npcDialog = true;
                            break;
                        }
                    }
                }
                // -6 opens the menu and stops walking.
                if (key == -6) {
                    loadMenuImages();
                    menuOpen = true;
                    canMove = false;
                }
            }
        } else if (worldMapOpen) {
            // Map yes/no box. Up and down switch between the area and its inner part only once the
            // inner areas are open and outside the village. Right picks cancel (2) and left picks
            // the top entry (0).
            if (travelConfirm) {
                if (innerAreaOpen) {
                    if ((key == -1 || key == '2') && innerAreaOpen && chapter > 0) {
                        if (choiceIndex == 1)
                            choiceIndex = 0;
                        else if (choiceIndex == 0)
                            choiceIndex = 1;
                    }
                    if ((key == -2 || key == '8') && innerAreaOpen && chapter > 0) {
                        if (choiceIndex == 1)
                            choiceIndex = 0;
                        else if (choiceIndex == 0)
                            choiceIndex = 1;
                    }
                }
                if (key == -4 || key == '6') {
                    choiceIndex = 2;
                }
                if (key == -3 || key == '4') {
                    choiceIndex = 0;
                }
                if (key == -5 || key == '5') {
                    // The village entry starts a close wipe back to the village, and cancel just
                    // closes the box.
                    if (chapter == 0) {
                        if (choiceIndex == 2) {
                            travelConfirm = false;
                            return;
                        }
                        closeTransition = true;
                        returningToVillage = true;
                        worldMapOpen = false;
                        travelConfirm = true;
                        hero.posX = 50;
                        hero.posY = 50;
                        hero.shadowX = 50;
                        hero.shadowY = 50;
                        hero.facingLeft = false;
                        return;
                    }
                    // choice 1 is the inner part of the selected area
                    if (choiceIndex == 1) {
                        chapter += 4;
                        closeTransition = true;
                        worldMapOpen = false;
                        travelConfirm = true;
                        hero.posX = 50;
                        hero.posY = 50;
                        hero.shadowX = 50;
                        hero.shadowY = 50;
                        hero.facingLeft = false;
                        return;
                    }
                    // Outer area: a close wipe with returningToVillage left false, so
                    // changeStage(chapter) builds the area.
                    if (choiceIndex == 0) {
                        closeTransition = true;
                        worldMapOpen = false;
                        travelConfirm = true;
                        hero.posX = 50;
                        hero.posY = 50;
                        hero.shadowX = 50;
                        hero.shadowY = 50;
                        hero.facingLeft = false;
                        return;
                    }
                    travelConfirm = false;
                    return;
                }
            } else if (key == -3) {
                // Without the box open, -3 and -4 step through areas 0 to 4 with wrap, and -5 or
                // -6 open the box with that area's names.
                if (chapter < 4)
                    chapter += 1;
                else
                    chapter = 0;
            } else if (key == -4) {
                if (chapter > 0)
                    chapter -= 1;
                else
                    chapter = 4;
            } else if (key == -5 || key == -6) {
                travelConfirm = true;
                choiceIndex = 0;
                switch (chapter) {
                    case 0:
                        choiceTextTop = "回斯普林村";
                        break;
                    case 1:
                        choiceTextTop = "夜歌森林";
                        choiceTextBottom = "夜歌森林里侧";
                        break;
                    case 2:
                        choiceTextTop = "月光湖畔";
                        choiceTextBottom = "月光湖畔里侧";
                        break;
                    case 3:
                        choiceTextTop = "耳语回廊";
                        choiceTextBottom = "耳语回廊里侧";
                        break;
                    case 4:
                        choiceTextTop = "天空遗迹";
                        choiceTextBottom = "天空遗迹里侧";
                        break;
                }
            }
        } else if (battleMode) {
            // During an attack, any key only triggers the follow-up of a charging type 4 attack.
            // No other input is taken until the attack ends.
            if (hero.attacking) {
                if (hero.attackType == 4 && !hero.projectileActive && hero.charging) {
                    hero.charging = false;
                    hero.projectileActive = true;
                }
                return;
            }
            // Keys 0, * and # use the skills in equipment slots 4, 3 and 5, and key 3 uses the
            // consumable in slot 2. These checks run as well as the movement tests below.
            if ((key == 48) && (hero.equipped[4][0] != -1))
                useSkill((byte) 4);
            if ((key == 42) && (hero.equipped[3][0] != -1))
                useSkill((byte) 3);
            if ((key == 35) && (hero.equipped[5][0] != -1))
                useSkill((byte) 5);
            if ((key == 51) && (hero.equipped[2][0] != -1)) {
                hero.useConsumable(hero.inventory[hero.equipped[2][0]][0]);
                dirty = true;
            }
            if ((key == -4) || (key == '6')) {
                resetKeys();
                battleStarted = false;
                if (hero.facingLeft) {
                    hero.posX += 16;
                    hero.shadowX += 16;
                }
                hero.facingLeft = false;
                hero.setState(2);
                playerFacingLeft = false;
                rightPressed = true;
            } else if ((key == -3) || (key == '4')) {
                resetKeys();
                battleStarted = false;
                if (!hero.facingLeft) {
                    hero.posX -= 16;
                    hero.shadowX -= 16;
                }
                hero.facingLeft = true;
                playerFacingLeft = true;
                hero.setState(2);
                leftPressed = true;
            } else if ((key == -1) || (key == '2')) {
                resetKeys();
                hero.setState(2);
                upPressed = true;
            } else if ((key == -2) || (key == '8')) {
                resetKeys();
                hero.setState(2);
                downPressed = true;
            } else if ((key == -5) || (key == '5')) {
                // pick up a drop in reach, otherwise attack
                for (int i = 0; i < effects.length; i++) {
                    if (effects[i].active) {
                        // The pick-up box is 20 by 10 at the hero's feet, 30 px further right when
                        // he faces left.
                        if (playerFacingLeft ? Player2.rectsOverlap(effects[i].x, effects[i].y, 6, 5, hero.posX + 30, hero.posY + 60, 20, 10) : Player2.rectsOverlap(effects[i].x, effects[i].y, 6, 5, hero.posX, hero.posY + 60, 20, 10)) {
                            // Kind 3 is gold, doubled while doubleGold holds. Other kinds become
                            // item 20 + kind, so kind 1 gives id 21, and the drop stays on the
                            // ground if addItem fails.
                            if (effects[i].kind == 3) {
                                if (hero.doubleGold) {
                                    hero.addMoney(effects[i].amount << 1);
                                } else {
                                    hero.addMoney(effects[i].amount);
                                }
                                effects[i].active = false;
                                return;
                            }
                            effects[i].active = !hero.addItem((byte) (20 + effects[i].kind), (byte) effects[i].amount);
                            hero.pickedUpCount++;
                            return;
                        }
                    }
                }
                // With no drop in reach, the key makes a plain attack of type 0.
                hero.attackType = 0;
                hero.setState(4);
            } else if (key == -6) {
                // The intro battle (chapter 10) allows no menu.
                if (chapter == 10) {
                    return;
                }
                loadMenuImages();
                menuOpen = true;
                battleMode = false;
            }
        }
    }

    private void handleAdvanceKey(int key) {
        // Acts only on a finished page. If the text still has unshown characters, revealing
        // resumes. Once all are shown, the next script part loads. When the script has no parts
        // left, the conversation closes and advanceStage applies the story step for this stage.
        if ((key == -5 || key == -2 || key == KEY_NUM5)
                && dialogDone) {
            if (descText != null) {
                if (charIndex >= descText.length()) {
                    line = null;
                    descText = null;
                    loadNextScriptPart();
                    if (line == null && descText == null) {
                        npcDialog = false;
                        dialogDone = false;
                        dialogVisible = true;
                        charIndex = 1;
                        // Speakers 5 to 8 also set shopMenuOpen and drop playerHeadImage instead of
                        // the portrait.
                        if (bossPhase >= 5
                                && bossPhase <= 8) {
                            // At stage 25, the talk with speaker 5 ends in a wipe to stage 26
                            // instead of the shop.
                            if (bossPhase == 5 && stage == 25) {
                                canMove = false;
                                returningToVillage = true;
                                closeTransition = true;
                                stage = 26;
                                return;
                            }
                            shopMenuOpen = true;
                            if (playerHeadImage != null) {
                                playerHeadImage = null;
                            }
                        } else if (portraitImage != null) {
                            portraitImage = null;
                        }
                        // Applies the story step for the stage in which the conversation ended.
                        advanceStage(stage);
                    } else {
                        dialogDone = false;
                        dialogVisible = true;
                        charIndex = 1;
                    }
                } else {
                    dialogDone = false;
                    dialogVisible = true;
                    charIndex++;
                }
            } else if (line != null) {
                // A line that the message block above has just loaded waits for the next press.
                if (charIndex >= line.length()) {
                    line = null;
                    descText = null;
                    loadNextScriptPart();
                    if (line == null && descText == null) {
                        npcDialog = false;
                        dialogDone = false;
                        dialogVisible = true;
                        charIndex = 1;
                        advanceStage(stage);
                        return;
                    }
                    dialogDone = false;
                    dialogVisible = true;
                    charIndex = 1;
                } else {
                    dialogDone = false;
                    dialogVisible = true;
                    charIndex++;
                }
            }
        }
    }

    /**
     * Called when a conversation ends. It clears opcodes, closes the text stream and switches on
     * the stage. Most cases also test bossPhase (who spoke) and branch. They set the next stage,
     * the stats that choose each speaker's next script block and the task text, and many start a
     * close wipe.
     */
    private void advanceStage(int stageIndex) {
        dirty = true;
        // With opcodes all -1, loadNextScriptPart produces nothing until the next loadScript.
        for (int n = 0; n < opcodes.length; n++) {
            opcodes[n] = -1;
        }
        try {
            dataStream.close();
        } catch (Exception ex) {
            final Exception err = ex;
            ex.printStackTrace();
        }
        switch (stageIndex) {
            case 0:
                actionDone = false;
                hero.taskName = "\u548c\u6751\u91cc\u4eba\u6253\u62db\u547c\u3002";
                branch = 1;
                stage = 1;
                stats[2] = 1;
                hero.restart();
                returningToVillage = true;
                closeTransition = true;
                return;
            case 1:
                // The first talk with speaker 5 gives items 23, 24 and 25 in amounts 20, 20 and
                // 99, with stage 1's timed message.
                if (bossPhase == 5 && stats[4] == 0) {
                    message = "\u5f97\u5230\u7206\u7834\u5f39";
                    messageFlag = true;
                    showMessage = true;
                    hero.addItem((byte) 23,
                            (byte) 20);
                    hero.addItem((byte) 24,
                            (byte) 20);
                    hero.addItem((byte) 25,
                            (byte) 99);
                }
                // Marks this speaker as done. The loop leaves branch 2 only when every speaker
                // except types 2 and 3 (indexes 1 and 2) is done; the first one not done sets
                // branch 1 and stops the loop.
                stats[bossPhase - 1] = 1;
                questDone[bossPhase - 1] = true;
                for (int n = 0; n < questDone.length; n++) {
                    if (n != 1 && n != 2) {
                        if (questDone[n] == false) {
                            branch = 1;
                            break;
                        }
                        branch = 2;
                    }
                }
                // All speakers greeted: the scene with lunaImage plays with script 1, and a wipe
                // goes back to the village at stage 2.
                if (branch == 2) {
                    if (lunaImage == null) {
                        lunaImage = loadImage("luna");
                    }
                    if (hourseImage == null) {
                        hourseImage = loadImage("hourse");
                    }
                    portraitImage = loadImage("lunaHead");
                    stage = 2;
                    canMove = false;
                    returningToVillage = true;
                    closeTransition = true;
                    stats[0] = 2;
                    loadScript(1);
                    branch = 0;
                    loadNextScriptPart();
                    return;
                }
                break;
            case 2:
                shopMenuOpen = false;
                actionDone = false;
                stage = 3;
                stats[0] = 3;
                canMove = false;
                returningToVillage = true;
                closeTransition = true;
                hero.taskName = "\u591c\u6b4c\u68ee\u6797\u5bfb\u627e\u5e93\u5c14\u3002";
                branch = 0;
                return;
            // Speaker 2's forest talks. Branches 0 and 1 resume the battle, and branch 2 ends the
            // chapter with stage 4 and a wipe to the village.
            case 3:
                if (branch == 0 && bossPhase == 2) {
                    branch = 1;
                    stats[1] = 1;
                    battleMode = true;
                    actionDone = false;
                    return;
                }
                if (branch == 1 && bossPhase == 2) {
                    branch = 2;
                    stats[1] = 2;
                    battleMode = true;
                    actionDone = false;
                    return;
                }
                if (branch == 2 && bossPhase == 2) {
                    if (lunaImage == null) {
                        lunaImage = loadImage("luna");
                    }
                    if (kuerImage == null) {
                        kuerImage = loadImage("kuer");
                    }
                    branch = 0;
                    stage = 4;
                    stats[1] = 3;
                    battleMode = false;
                    actionDone = false;
                    backgroundImage = loadImage("village");
                    hero.setState(1);
                    loadScript(2);
                    branch = 0;
                    loadNextScriptPart();
                    returningToVillage = true;
                    closeTransition = true;
                    return;
                }
                break;
            case 4:
                stage = 5;
                stats[0] = 4;
                battleMode = false;
                actionDone = false;
                loadScript(1);
                branch = 0;
                loadNextScriptPart();
                returningToVillage = true;
                closeTransition = true;
                return;
            case 5:
                stage = 6;
                kuerType = 2;
                hero.taskName = "\u627e\u6751\u957f\u5bf9\u8bdd";
                stats[0] = 5;
                stats[1] = 4;
                stats[2] = 2;
                stats[3] = 2;
                stats[4] = 2;
                stats[5] = 2;
                stats[6] = 2;
                stats[7] = 2;
                actionDone = false;
                returningToVillage = true;
                closeTransition = true;
                return;
            case 6:
                if (bossPhase >= 5 && bossPhase <= 8) {
                    stats[bossPhase - 1] = 1;
                }
                if (bossPhase == 4) {
                    stats[3] = 3;
                }
                if (bossPhase == 3) {
                    stage = 7;
                    hero.taskName = "\u524d\u5f80\u591c\u6b4c\u68ee\u6797\u5c3d\u5934";
                    stats[2] = 3;
                    stats[0] = 6;
                    stats[3] = 3;
                    stats[4] = 1;
                    stats[5] = 1;
                    stats[6] = 1;
                    stats[7] = 1;
                    return;
                }
                break;
            case 7:
                // Item 18 is given once. If addItem fails, the message is replaced and stats[0]
                // goes back to 6, so the talk can be repeated.
                if (bossPhase == 1 && stats[0] == 6) {
                    stats[0] = 7;
                    message = "\u5f97\u5230\u91cd\u751f\u5341\u5b57";
                    messageFlag = true;
                    showMessage = true;
                    if (hero.addItem((byte) 18, (byte) 1) == false) {
                        message = "\u8bf7\u6574\u7406\u9053\u5177\u680f\uff01";
                        stats[0] = 6;
                        return;
                    }
                    break;
                } else {
                    break;
                }
            case 8:
                stage = 9;
                actionDone = false;
                returningToVillage = true;
                jilunType = 0;
                stats[0] = 8;
                stats[2] = 4;
                hero.taskName = "\u627e\u6751\u957f\u5bf9\u8bdd";
                closeTransition = true;
                return;
            case 9:
                if (bossPhase == 3) {
                    stats[0] = 10;
                    stats[2] = 5;
                    hero.taskName = "\u56de\u65c5\u5e97\u4f11\u606f";
                    return;
                }
                break;
            case 10:
                if (bossPhase == 1) {
                    stats[0] = 12;
                }
                if (bossPhase == 3) {
                    stage = 11;
                    stats[2] = 3;
                    hero.taskName = "\u53bb\u8033\u8bed\u56de\u5eca\u627e\u77ff\u5de5\u9504";
                    return;
                }
                break;
            case 11:
                // In stage 11, speaker 4 resumes the cavern battle, and speaker 5 after branch 2
                // moves the story to stage 12.
                if (branch == 0 && bossPhase == 4) {
                    actionDone = false;
                    branch = 1;
                    battleMode = true;
                }
                if (branch == 1 && bossPhase == 4) {
                    actionDone = false;
                    battleMode = true;
                }
                if (branch == 2 && bossPhase == 5) {
                    loadPortrait(bossPhase);
                    stats[4] = 5;
                    hero.taskName = "\u548c\u963f\u83ab\u4ea4\u8c08";
                    stats[5] = 4;
                    stats[2] = 7;
                    stage = 12;
                    return;
                }
                break;
            case 12:
                if (bossPhase == 3) {
                    stats[4] = 1;
                    stats[5] = 1;
                    stats[6] = 1;
                    stats[7] = 1;
                    stats[1] = 6;
                    stage = 13;
                    stats[2] = 8;
                    return;
                }
                break;
            case 14:
                stats[1] = 7;
                stage = 15;
                actionDone = false;
                returningToVillage = true;
                canMove = false;
                closeTransition = true;
                hero.taskName = "\u53bb\u591c\u6b4c\u68ee\u6797\u627e\u9732\u5a1c";
                return;
            case 15:
                if (bossPhase == 4) {
                    stage = 16;
                    stats[3] = 7;
                    return;
                }
                break;
            case 16:
                stage = 17;
                return;
            case 17:
                stage = 18;
                stats[3] = 8;
                hero.setState(5);
                return;
            case 19:
                stage = 20;
                stats[0] = 13;
                return;
            case 21:
                stats[7] = 4;
                stats[4] = 6;
                stats[6] = 4;
                stats[5] = 6;
                stats[1] = 8;
                stats[0] = 15;
                stats[2] = 9;
                lunaType = 1;
                shopMenuOpen = false;
                battleMode = false;
                actionDone = false;
                hero.taskName = "\u65e0\u4efb\u52a1";
                returningToVillage = true;
                closeTransition = true;
                stage = 22;
                return;
            case 22:
                if (bossPhase == 3) {
                    stats[2] = 10;
                }
                if (bossPhase == 5) {
                    stats[4] = 7;
                    stage = 23;
                    branch = 0;
                    return;
                }
                break;
            case 23:
                if (bossPhase == 5 && branch == 0) {
                    stats[4] = 8;
                    stats[7] = 1;
                    stats[2] = 10;
                    stats[4] = 1;
                    stats[6] = 1;
                    hero.taskName = "\u53bb\u8033\u8bed\u56de\u5eca\u5bfb\u627e\u9b54\u6676\u77ff";
                    branch = 1;
                    return;
                }
                break;
            case 26:
                stage = 27;
                hero.setState(4);
                // Stage 26 raises slotCount to 2 and loads the matching arm image.
                hero.slotCount = 2;
                armImage = loadImage("arm2");
                hero.taskName = "\u53bb\u65c5\u9986\u4f11\u606f";
                return;
            case 28:
                actionDone = false;
                shopMenuOpen = false;
                returningToVillage = true;
                closeTransition = true;
                stats[4] = 1;
                stage = 29;
                branch = 0;
                return;
            case 30:
                if (bossPhase == 1) {
                    stats[0] = 18;
                }
                if (bossPhase == 2) {
                    stats[1] = 10;
                }
                if (bossPhase == 7 && branch == 0) {
                    stats[6] = 6;
                    branch = 1;
                    hero.taskName = "\u53bb\u6708\u5149\u6e56\u7554\u5bfb\u627e\u99a8\u5170";
                }
                // branch 2 comes from the chapter 2 scene set up in drawCloseTransition. Ending
                // this talk moves the story to stage 31.
                if (branch == 2) {
                    returningToVillage = true;
                    shopMenuOpen = false;
                    actionDone = false;
                    closeTransition = true;
                    branch = 0;
                    hero.taskName = "\u627e\u5361\u7279\u4e86\u89e3\u60c5\u51b5";
                    stats[6] = 8;
                    stage = 31;
                    return;
                }
                break;
            case 31:
                if (bossPhase == 7) {
                    stats[0] = 19;
                }
                if (bossPhase == 1 && stats[0] == 19) {
                    lunaType = 0;
                    stage = 32;
                    hero.facingLeft = false;
                    chapter = 2;
                    returningToVillage = false;
                    canMove = false;
                    closeTransition = true;
                    if (lunaImage == null) {
                        lunaImage = loadImage("luna");
                        return;
                    }
                }
                break;
            case 32:
                chapter = 2;
                canMove = false;
                actionDone = false;
                closeTransition = true;
                stage = 33;
                return;
            case 33:
                actionDone = false;
                closeTransition = true;
                stage = 34;
                return;
            case 35:
                if (dialog2Image == null) {
                    dialog2Image = loadImage("dialog2");
                }
                stage = 36;
                message = "\u5f97\u5230\u99a8\u5170";
                showMessage = true;
                return;
            case 36:
                if (bossPhase == 7) {
                    stage = 37;
                    stats[6] = 10;
                    if (kartImage == null) {
                        kartImage = loadImage("kart");
                    }
                    if (landLadyImage == null) {
                        landLadyImage = loadImage("landLady");
                    }
                    if (hostelShopImage == null) {
                        hostelShopImage = loadImage("hostelShop");
                    }
                    canMove = false;
                    returningToVillage = true;
                    closeTransition = true;
                    return;
                }
                break;
            case 37:
                stage = 38;
                stats[6] = 11;
                actionDone = false;
                canMove = false;
                returningToVillage = true;
                closeTransition = true;
                return;
            case 38:
                stage = 39;
                stats[7] = 1;
                stats[6] = 12;
                hero.taskName = "\u56de\u65c5\u9986\u4f11\u606f";
                shopMenuOpen = false;
                actionDone = false;
                canMove = false;
                returningToVillage = true;
                closeTransition = true;
                return;
            case 40:
                stage = 41;
                actionDone = false;
                shopMenuOpen = false;
                canMove = false;
                returningToVillage = true;
                closeTransition = true;
                stats[7] = 7;
                stats[1] = 12;
                stats[4] = 13;
                stats[5] = 8;
                stats[2] = 14;
                stats[0] = 23;
                return;
            case 41:
                if (bossPhase == 1) {
                    stats[0] = 24;
                    stats[6] = 13;
                    hero.taskName = "\u53bb\u8033\u8bed\u56de\u5eca\u5bfb\u627e\u5361\u7279";
                    stage = 42;
                    return;
                }
                break;
            case 42:
                if (bossPhase == 7) {
                    if (thiefImage == null) {
                        thiefImage = loadImage("thief");
                    }
                    hero.setState(11);
                    stage = 43;
                    stats[6] = 14;
                    actionDone = false;
                    battleMode = false;
                    closeTransition = true;
                    return;
                }
                break;
            case 43:
                stage = 44;
                battleMode = false;
                stats[6] = 15;
                loadScript(7);
                loadNextScriptPart();
                return;
            case 44:
                hero.setState(1);
                hero.attackType = 0;
                stage = 45;
                stats[6] = 16;
                loadScript(7);
                loadNextScriptPart();
                return;
            case 45:
                actionDone = false;
                message = "\u5f97\u5230\u9b54\u9b42\u7389";
                showMessage = true;
                return;
            case 46:
                stage = 47;
                actionDone = false;
                returningToVillage = true;
                closeTransition = true;
                return;
            case 47:
                stage = 48;
                actionDone = false;
                returningToVillage = true;
                closeTransition = true;
                return;
            case 48:
                stage = 49;
                stats[7] = 10;
                stats[6] = 17;
                stats[5] = 9;
                stats[1] = 13;
                stats[2] = 15;
                stats[4] = 14;
                stats[0] = 26;
                lunaType = 0;
                hero.taskName = "\u627e\u5854\u514b\u6539\u9020\u67aa\u652f";
                actionDone = false;
                returningToVillage = true;
                shopMenuOpen = false;
                canMove = false;
                closeTransition = true;
                return;
            case 49:
                if (bossPhase == 5) {
                    returningToVillage = false;
                    stage = 50;
                    if (lunaImage == null) {
                        lunaImage = loadImage("luna");
                    }
                    canMove = false;
                    closeTransition = true;
                    return;
                }
                break;
            case 50:
                stage = 51;
                stats[0] = 27;
                loadScript(1);
                loadNextScriptPart();
                return;
            case 51:
                stage = 52;
                if (landLadyImage == null) {
                    landLadyImage = loadImage("landLady");
                }
                if (hostelShopImage == null) {
                    hostelShopImage = loadImage("hostelShop");
                }
                lunaType = 1;
                actionDone = false;
                returningToVillage = true;
                closeTransition = true;
                return;
            case 52:
                stage = 53;
                shopGroup = 3;
                hero.slotCount = 3;
                hero.taskName = "\u65e0\u4efb\u52a1";
                stats[6] = 18;
                stats[7] = 1;
                stats[4] = 15;
                stats[5] = 10;
                stats[0] = 28;
                stats[1] = 14;
                stats[2] = 17;
                armImage = loadImage("arm3");
                actionDone = false;
                returningToVillage = true;
                closeTransition = true;
                return;
            case 53:
                if (bossPhase == 1) {
                    stats[0] = 29;
                }
                if (bossPhase == 2) {
                    stats[1] = 15;
                }
                if (bossPhase == 5) {
                    stats[4] = 1;
                }
                if (bossPhase == 6) {
                    stats[5] = 1;
                }
                if (bossPhase == 7) {
                    stats[6] = 1;
                }
                if (bossPhase == 8) {
                    stats[7] = 1;
                }
                if (bossPhase == 3) {
                    stage = 54;
                    stats[2] = 18;
                    hero.taskName = "\u524d\u5f80\u5929\u7a7a\u9057\u8ff9";
                    return;
                }
                break;
            case 54:
                // Speaker 4 at stage 54 rebuilds the current chapter and places that enemy in slot
                // 0 directly.
                if (bossPhase == 4) {
                    changeStage(chapter);
                    sprites[0].spawnWithLoadout(
                            (byte) 16, 10500, 300, 1,
                            120, 55, 2600, 1000, 1);
                    actionDone = false;
                    battleMode = true;
                    return;
                }
                break;
            case 56:
                stage = 57;
                stats[2] = 19;
                actionDone = false;
                returningToVillage = true;
                closeTransition = true;
                return;
            case 57:
                if (bossPhase == 3) {
                    stage = 58;
                    hero.taskName = "\u8fdb\u5165\u91cc\u4fa7\u8c03\u67e5";
                    // Unlocks the inner areas on the world map.
                    innerAreaOpen = true;
                    stats[2] = 20;
                    return;
                }
                break;
            case 60:
                stage = 61;
                stats[2] = 21;
                actionDone = false;
                returningToVillage = true;
                closeTransition = true;
                return;
            case 61:
                stage = 62;
                bossPhase = 0;
                stats[2] = 22;
                stats[1] = 17;
                stats[0] = 31;
                stats[4] = 1;
                stats[5] = 1;
                stats[6] = 1;
                stats[7] = 1;
                hero.taskName = "\u53bb\u5929\u7a7a\u9057\u8ff9";
                actionDone = false;
                returningToVillage = true;
                closeTransition = true;
                return;
            case 62:
                if (bossPhase == 4) {
                    stage = 63;
                    stats[2] = 23;
                    if (oldManImage == null) {
                        oldManImage = loadImage("oldMan");
                    }
                    actionDone = false;
                    closeTransition = true;
                    return;
                }
                break;
            case 64:
                lunaType = 0;
                stats[2] = 24;
                stats[7] = 13;
                stats[6] = 20;
                stats[4] = 17;
                stats[5] = 12;
                stats[1] = 18;
                stats[3] = 14;
                stage = 65;
                actionDone = false;
                returningToVillage = true;
                closeTransition = true;
                return;
            case 65:
                if (bossPhase == 3) {
                    stage = 66;
                    hero.posX = 60;
                    hero.posY = 60;
                    hero.shadowX = 60;
                    hero.shadowY = 60;
                    stats[3] = 14;
                    // Chapter 9 is the final area. The wipe with returningToVillage false builds
                    // it through changeStage(9).
                    chapter = 9;
                    canMove = false;
                    returningToVillage = false;
                    closeTransition = true;
                    return;
                }
                break;
            case 66:
                stage = 67;
                actionDone = false;
                battleMode = false;
                closeTransition = true;
                return;
            case 68:
                stage = 69;
                stats[3] = 16;
                actionDone = false;
                battleMode = false;
                returningToVillage = true;
                closeTransition = true;
                return;
            case 69:
                stage = 70;
                actionDone = false;
                returningToVillage = true;
                closeTransition = true;
                break;
        }
    }

    private void loadPortrait(final int index) {
        switch (index) {
            case 1:
                portraitImage = loadImage("lunaHead");
                break;
            case 2:
                portraitImage = loadImage("kuerHead");
                break;
            case 3:
                portraitImage = loadImage("oldManHead");
                break;
            case 4:
                if (stage == 33) {
                    portraitImage = loadImage("magicHR");
                    break;
                } else if (stage == 62) {
                    portraitImage = loadImage("soldire");
                    break;
                } else if (stage == 66 || stage == 68) {
                    portraitImage = loadImage("finalBossHead");
                    break;
                } else {
                    portraitImage = loadImage("jilunHead");
                    break;
                }
            case 5:
                portraitImage = loadImage("tarkHead");
                break;
            case 6:
                portraitImage = loadImage("amonHead");
                break;
            case 7:
                portraitImage = loadImage("kartHead");
                break;
            case 8:
                portraitImage = loadImage("landLadyHead");
                break;
        }
        dialogBorderImage = loadImage("dialogBorder");
        dialogImage = loadImage("dialog");
    }

    private void loadScript(final int file) {
        try {
            switch (file) {
                case 1:
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/lunaOrder.txt"));
                    break;
                case 2:
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/kuerOrder.txt"));
                    break;
                case 3:
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/cunzhangOrder.txt"));
                    break;
                case 4:
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/jilunOrder.txt"));
                    break;
                case 5:
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/takerOrder.txt"));
                    break;
                case 6:
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/amoOrder.txt"));
                    break;
                case 7:
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/katerOrder.txt"));
                    break;
                case 8:
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/liseOrder.txt"));
                    break;
            }
            int count = 0;
            String key;
            // skip ahead to the "*" block whose number matches this speaker's progress
            while (true) {
                key = dataStream.readUTF();
                if (key.equals("*")
                        && stats[file - 1] == Integer.parseInt(dataStream.readUTF())) {
                    break;
                }
            }
            final String firstValue = dataStream.readUTF();
            opcodes[0] = Integer.parseInt(firstValue);
            while (true) {
                ++count;
                final String nextValue = dataStream.readUTF();
                if (nextValue.equals("*")) {
                    break;
                }
                opcodes[count] = Integer.parseInt(nextValue);
            }
            dataStream.close();
        } catch (Exception ex) {
            try {
                dataStream.close();
            } catch (Exception ex2) {
            }
        }
        timer = 0;
    }

    private void loadNextScriptPart() {
        if (timer < opcodes.length) {
            switch (opcodes[timer]) {
                case 0:
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/luna.txt"));
                    ++timer;
                    loadPortrait(1);
                    descText = this.findString(opcodes[timer]);
                    line = null;
                    ++timer;
                    return;
                case 1:
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/kuer.txt"));
                    ++timer;
                    loadPortrait(2);
                    descText = this.findString(opcodes[timer]);
                    line = null;
                    ++timer;
                    return;
                case 2:
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/cunzhang.txt"));
                    ++timer;
                    loadPortrait(3);
                    descText = this.findString(opcodes[timer]);
                    line = null;
                    ++timer;
                    return;
                case 3:
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/jilun.txt"));
                    ++timer;
                    loadPortrait(4);
                    descText = this.findString(opcodes[timer]);
                    line = null;
                    ++timer;
                    return;
                case 4:
                    loadPortrait(5);
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/taker.txt"));
                    ++timer;
                    descText = this.findString(opcodes[timer]);
                    line = null;
                    ++timer;
                    return;
                case 5:
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/amo.txt"));
                    ++timer;
                    loadPortrait(6);
                    descText = this.findString(opcodes[timer]);
                    line = null;
                    ++timer;
                    return;
                case 6:
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/kater.txt"));
                    ++timer;
                    loadPortrait(7);
                    descText = this.findString(opcodes[timer]);
                    line = null;
                    ++timer;
                    return;
                case 7:
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/lise.txt"));
                    ++timer;
                    loadPortrait(8);
                    descText = this.findString(opcodes[timer]);
                    line = null;
                    ++timer;
                    return;
                case 8:
                    dataStream = new DataInputStream(this.getClass().getResourceAsStream(
                            "/sola.txt"));
                    ++timer;
                    line = this.findString(opcodes[timer]);
                    descText = null;
                    ++timer;
                    return;
                default:
                    return;
            }
        }
        descText = null;
        line = null;
    }
	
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
		if (!showMessage) {
			if (!ending) {
				if (upPressed && leftPressed && (gameAction == -1 || gameAction == -3)) {
					if (gameAction == -1) {
						upPressed = false;
						return;
					}
					leftPressed = false;
					return;
				}
				if (upPressed && rightPressed && (gameAction == -1 || gameAction == -4)) {
					if (gameAction == -1) {
						upPressed = false;
						return;
					}
					rightPressed = false;
					return;
				}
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
				// -1 or '2' clears upPressed, the flag updateMovement uses to move the hero upward.
				if (gameAction == -1 || gameAction == '2') {
					hero.prevState = 1;
					upPressed = false;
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
		// Only one direction moves per frame. Right wins over left, left over upPressed, and upPressed
		// over down.
		if (rightPressed) {
			if (canMove) {
				// In battle, short of map row 59, the world scrolls instead of the hero. The
				// offsets drop by scrollStep and every sprite and effect shifts the other way, so
				// the hero keeps its screen position.
				if (battleStarted && mapBottomRow < 59) {
					cameraOffset -= scrollStep;
					scrollX -= scrollStep;
					if (Math.abs(scrollX) == screenWidth) {
						scrollX = screenWidth;
					}
					bgOffsetB -= scrollStep;
					if (Math.abs(bgOffsetB) == screenWidth) {
						bgOffsetB = screenWidth;
					}
					for (int i = 0; i < sprites.length; i++) {
						sprites[i].move(-scrollStep, 0);
					}
					for (int i = 0; i < effects.length; i++) {
						effects[i].move(-scrollStep, 0);
					}
				} else {
					hero.move(scrollStep, 0);	
				}
			} else if (battleStarted && -cameraOffset <= 300) {
				cameraOffset -= scrollStep;
				scrollX -= scrollStep;
				if (Math.abs(scrollX) == screenWidth) {
					scrollX = screenWidth;
				}
				bgOffsetB -= scrollStep;
				if (Math.abs(bgOffsetB) == screenWidth) {
					bgOffsetB = screenWidth;
				}
				for (int i = 0; i < sprites.length; i++) {
					sprites[i].move(-scrollStep, 0);
				}
				for (int i = 0; i < effects.length; i++) {
					effects[i].move(-scrollStep, 0);
				}
			} else {
				hero.move(scrollStep, 0);
				if (chapter != 10) {
					if (hero.posX >= screenWidth - 30) {
						hero.effectActive = false;
						if (stage2 < 4) {
							if (stage != 3 || stage2 != 3) {
								if (stage2 != 1 || stage != 67) {
									closeTransition = true;
									battleMode = false;
									stage2++;
									enemyCount = 0;
									spawnCount = 0;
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
					hero.move(-scrollStep, 0);
				} else if (-cameraOffset > 0) {
						cameraOffset += scrollStep;
						scrollX += scrollStep;
						if (Math.abs(scrollX) == 176) {
							scrollX = -screenWidth;
						}
						bgOffsetB += scrollStep;
						if (Math.abs(bgOffsetB) == 176) {
							bgOffsetB = -screenWidth;
						}
						for (int i = 0; i < sprites.length; i++) {
							sprites[i].move(scrollStep, 0);
						}
						for (int i = 0; i < effects.length; i++) {
							effects[i].move(scrollStep, 0);
						}
				} else {
					hero.move(-scrollStep, 0);
					// Walking off the left edge in stage 1 shows a message and drops the key flag.
					// In any other stage it sets circleTransition and stops movement.
					if (hero.posX <= -25) {
						if (stage == 1) {
							leftPressed = false;
							message = "\u6682\u65f6\u65e0\u6cd5\u51fa\u6751\uff01";
							showMessage = true;
						} else {
							returningToVillage = false;
							circleTransition = true;
							canMove = false;
							battleMode = false;	
							travelConfirm = false;
						}
					}			
				}
			} else if (!battleStarted || cameraOffset >= 0) {
				hero.move(-scrollStep, 0);
				if (chapter != 10) {
					if (hero.posX <= -25) {
						hero.effectActive = false;	
						if (stage != 3 || stage2 != 3) {
							if (stage2 != 4 || stage != 34 || chapter != 2) {
								if (stage == 66 || stage == 67) {
									return;
								}
								if (stage2 > 0) {
									stage2--;
									closeTransition = true;
									battleMode = false;
									enemyCount = 0;
									spawnCount = 0;
									hero.posX = 120;
									hero.posY = 50;
									hero.shadowX = 120;
									hero.shadowY = 50;
									hero.facingLeft = true;
									for (int i = 0; i < sprites.length; i++) {
										sprites[i].active = false;
									}
								} else {
									circleTransition = true;
									canMove = false;
									battleMode = false;
									travelConfirm = false;
									enemyCount = 0;
									spawnCount = 0;
								}
							}
						}
					}
				}
			} else {
				cameraOffset += scrollStep;
				scrollX += scrollStep;
				if (Math.abs(scrollX) == 176) {
					scrollX = -screenWidth;
				}
				bgOffsetB += scrollStep;
				if (Math.abs(bgOffsetB) == 176) {
					bgOffsetB = -screenWidth;
				}
				for (int i = 0; i < sprites.length; i++) {
					sprites[i].move(scrollStep, 0);
				}
				for (int i = 0; i < effects.length; i++) {
					effects[i].move(scrollStep, 0);
				}
			}
		} else if (upPressed) {
			hero.move(0, -scrollStep);
		} else if (downPressed) {
			hero.move(0, scrollStep);
		}
	}
	
	private void drawHud(Graphics g) {
		if (dirty) {
			g.drawImage(hudBackground, 0, 168, 20);
			drawClipped(hudBar, 0, 78, 169, 20, 33, 0, g);
			drawClipped(hudBar, 1, 78, 169, 20, 33 - hero.hpBarWidth, 0, g);
			g.setColor(153, 225, 149);
			g.fillRect(8, 204, hero.expBarWidth, 1);
			for (int i = 0; i < hero.equipped.length; i++) {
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
		if (line != null) {
			if (playerHeadImage == null) {
				playerHeadImage = loadImage("playerHead");
			}
			g.drawImage(playerHeadImage, 5, 9, 20);
			g.drawImage(dialogBorderImage, 0, 0, 20);
			if (charIndex < line.length()) {
				if (drawDialogLine(g, 10, 2, 1, 50, 15, charIndex, 17, line)) {
					dialogVisible = false;
					dialogDone = true;
				}
			} else if (drawDialogLine(g, 10, 2, 1, 50, 15, line.length(), 17, line)) {
				dialogVisible = false;
				dialogDone = true;
			}
			if (dialogVisible) {
				if (charIndex < line.length()) {
					charIndex++;
				} else {
					dialogVisible = false;
					dialogDone = true;
				}
			} 
		}
		if (descText != null)  {
			if (portraitImage != null)  {
				g.drawImage(portraitImage, 5, 9, 20);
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
		g.drawImage(moneyImage, 110, 35, 20);
		g.setFont(Font.getFont(0, 1, 8));
		g.setColor(254, 238, 161);
		drawNumberLeft(g, hero.money, 131, 40, 5, 8, digitImage);
		g.drawImage(itemMenuImage, 14, 54, 20);
		g.drawImage(bottomBar, 14, 149, 20);
		drawClipped(selectMenuImage, 0, 13, 35, 25, 19, 0, g);
		drawClipped(selectMenuImage, 1, 37, 35, 25, 19, 0, g);
		drawClipped(selectMenuImage, 0, 61, 35, 25, 19, 0, g);
		drawClipped(selectMenuImage, 0, 85, 35, 25, 19, 0, g);
		drawClipped(selectIconImage, 1, 70, 37, 14, 15, 0, g);
		drawClipped(selectIconImage, 0, 20, 37, 14, 15, 0, g);
		drawClipped(selectIconImage, 2, 44, 37, 14, 15, 0, g);
		drawClipped(selectIconImage, 3, 90, 37, 14, 15, 0, g);
		drawClipped(arrowIcons, 0, 5, 194, 13, 12, 0, g);
		drawClipped(arrowIcons, 1, screenWidth - 17, 194, 13, 12, 0, g);
		for (int i = 0; i < hero.inventory.length; i++) {
			drawClipped(itemIcons, hero.inventory[i][0] % 8, 18 + i % 8 * 18, 57 + i / 8 * 18, 16, 16, hero.inventory[i][0] / 8, g);
			if (hero.inventory[i][1] > 1 && hero.inventory[i][0] != 20 && hero.inventory[i][0] != 21 && hero.inventory[i][0] != 22) {
				drawNumber(g, hero.inventory[i][1], 26 + i % 8 * 18, 67 + i / 8 * 18, 3, 5, imgNumber);
			}
		}
		for (int i = 0; i < hero.equipped.length; i++) {
			if (hero.equipped[i][0] != -1) {
				g.drawImage(equippedMarker, 18 + hero.equipped[i][0] % 8 * 18, 57 + hero.equipped[i][0] / 8 * 18, 20);
			}
		}
		if (inventoryOpen) {
			// Blinking selection frame around the selected slot
			g.setColor(254, 238, 161);
			blinkTimer++;
			if (blinkTimer % 8 == 0) {
				blinkTimer = 0;
			}
			if (blinkTimer < 5) {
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

	/**
	 * 画出游戏主画面：背景、敌人、用户、状态栏及各种对话框
	 */
	private void paintScreen(Graphics clipG){
	
		// Two copies of the background, at scrollX and bgOffsetB. The anchor 20 is Graphics.TOP |
		// Graphics.LEFT, as in every drawImage call here. backgroundY is the y position.
		clipG.drawImage(backgroundImage, scrollX, backgroundY, 20);
		clipG.drawImage(backgroundImage, bgOffsetB, backgroundY, 20);  // 背景
		for (int i = 0; i < sprites.length; i++)     // 调动数组的NPC
		{
			// When heroBehindSprite is set, the hero is drawn just before sprite heroDrawIndex, so that
			// sprite and every later one cover it. Otherwise the hero is drawn last, over all
			// sprites.
			if (heroDrawIndex == i && heroBehindSprite) 
				hero.draw(clipG);				// 画出用户（在该敌人之下）
			sprites[i].draw(clipG);			    // 画出敌人
		}
		if (!heroBehindSprite)
			hero.draw(clipG);					// 画出用户
		
		// 画出状态栏、金钱栏
		drawHud(clipG);
		clipG.drawImage(headerImage,0, 20, 20);
			drawClipped(imgMapFont,3,0,5,49,13,0,clipG);
		
		if (npcDialog) // NPC 交谈框
			drawDialog(clipG);

		// 显示商店/旅店选项框
		if (shopMenuOpen)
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
				// portraitImage without loading it, so it must already be set.
				if (portraitImage == null)
					loadPortrait(bossPhase);
				clipG.drawImage(portraitImage, 5, 9, 20);
				clipG.drawImage(dialogBorderImage, 0, 0, 20);
				switch (dialogChoice)
				{
				case 0:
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
				clipG.drawImage(portraitImage, 5, 9, 20);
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
			animTimer++;
			if (animTimer >= 30)
			{
				animTimer = 0;
				fadeIn = false;
				hero.updateHpBar();
				dirty = true;
				if (stage == 40)
				{
					loadScript(8);
					loadNextScriptPart();
					actionDone = true;
				}
			}
		}
		
		// 鉴定画面
		if (serviceListOpen)
		{
			drawMenu(clipG);
			if (warningVisible)
			{
				clipG.drawImage(dialogImage2, screenWidth / 2 - dialogImage2.getWidth() / 2, screenHeight / 2 - dialogImage2.getHeight() / 2, 20);
				clipG.drawString(messageText, screenWidth / 2 - dialogImage2.getWidth() / 2 + 27, screenHeight / 2 - dialogImage2.getHeight() / 2 + 7, 20);
				animTimer++;
				if (animTimer >= 20)
				{
					animTimer = 0;
					dialog2Image = null;
					warningVisible = false;
				}
			}
			if (confirmPending)
			{
				clipG.setColor(211, 192, 160);
				clipG.drawString(itemName, 20, 188 - 32, 20);
				clipG.drawString("是否鉴定", 20, 208 - 32, 20);
				clipG.setColor(230, 150, 0);
				if (cancelChosen)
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
			if (appraiseFlash){// 鉴定闪烁动画
                     if (spriteAction2Image== null)spriteAction2Image=loadImage("spriteAction2");
                            animTimer++;
                            if(animTimer >= 0 && animTimer < 4)
                            	drawClipped(spriteAction2Image,0,10 + (selectedSlot - 1) % 8 * 18,47 + (selectedSlot - 1) / 8 * 18,33,33,0,clipG);
                            else if(animTimer > 4 && animTimer < 9)
                            	drawClipped(spriteAction2Image,1,10 + (selectedSlot - 1) % 8 * 18,47 + (selectedSlot - 1) / 8 * 18,33,33,0,clipG);
                            else if(animTimer > 9 && animTimer < 14)
                            	drawClipped(spriteAction2Image,2,10 + (selectedSlot - 1) % 8 * 18,47 + (selectedSlot - 1) / 8 * 18,33,33,0,clipG);
                            else if(animTimer > 19)
                            {
                                     spriteAction2Image= null;
                                     animTimer = 0;
                                     appraiseFlash = false;
                            }
			}
		
		}


		// 变卖画面
		if (sellListOpen)
		{
			drawMenu(clipG);
			if (warningVisible)
			{
				clipG.drawImage(dialogImage2, screenWidth / 2 - dialogImage2.getWidth() / 2, screenHeight / 2 - dialogImage2.getHeight() / 2, 20);
				clipG.drawString("无法出售", screenWidth / 2 - dialogImage2.getWidth() / 2 + 27, screenHeight / 2 - dialogImage2.getHeight() / 2 + 7, 20);
				animTimer++;
				if (animTimer >= 20)
				{
					animTimer = 0;
					dialog2Image = null;
					warningVisible = false;
				}
			}
			if (confirmPending)
			{
				clipG.setColor(211, 192, 160);
				clipG.drawString(itemName, 20, 188 - 32, 20);
				clipG.drawString("是否出售", 20, 208 - 32, 20);
				clipG.setColor(230, 150, 0);
				if (cancelChosen)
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
		if (buyListOpen)
		{
			clipG.setColor(0);
			clipG.fillRect(0, 0, 176, 208);
			clipG.drawImage(bgImage, 0, 0, 20);
			clipG.drawImage(moneyImage, 110, 35, 20);
			clipG.setFont(Font.getFont(0, 1, 8));
			clipG.setColor(254, 238, 161);
			drawNumberLeft(clipG, hero.money, 121 + 10, 40, 5, 8, digitImage);
			clipG.drawImage(itemMenuImage, 14, 54, 20);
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
			blinkTimer++;
			if (blinkTimer % 8 == 0)
				blinkTimer = 0;
			if (blinkTimer < 5)
			{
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
				if (cancelChosen)
					clipG.drawImage(cursorImage, 125, 208 - 32, 20);
				else
					clipG.drawImage(cursorImage, 75, 208 - 32, 20);
				clipG.drawString("是", 95, 208 - 32, 20);
				clipG.drawString("否", 145, 208 - 32, 20);
			} else if (selectedSlot - 1 < inventory.length)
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

    public final void paint(final Graphics g)
    {
        if(showMessage)
        {
            // centre the message text horizontally
            // The ending shows no message, which may still be null then.
            int tx = ending ? 0 : 88 - message.length()*12/2;
            elapsedTime+=frameTime;
            if(dialog2Image==null)
                dialog2Image = loadImage("dialog2");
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
                        if (elapsedTime > 1000L)
                        	message="得到冰冻弹";
                        if (elapsedTime > 2000L)
                        	message="得到速射弹";
                        if (elapsedTime > 3000L)
                        {
                            elapsedTime = 0L;
                            showMessage = false;
                            messageFlag=false;
                        }
                        g.drawImage(dialog2Image,screenWidth/2-dialog2Image.getWidth()/2,screenHeight/2-dialog2Image.getHeight()/2,Graphics.TOP|Graphics.LEFT);
                        g.setColor(0xffffff);
                        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString(message, tx, screenHeight/2-dialog2Image.getHeight()/2+3, Graphics.TOP|Graphics.LEFT);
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
                case 45:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (elapsedTime>1500L)
                    {
                        elapsedTime = 0L;
                        stats[7]=8;
                        hero.setState(11);
                        stage=46;
                        showMessage = false;
                        battleMode=false;
                        returningToVillage=true;
                        closeTransition = true;
                    }
                break;
                case 36:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (elapsedTime > 1500L)
                    {
                        elapsedTime = 0L;
                        showMessage = false;
                        lunaType=1;
                        stats[0] = 22;
                        stats[1] = 11;
                        stats[2] = 12;
                        stats[6] = 9;
                        hero.taskName = "把馨兰交给卡特";
                        actionDone=false;
                        battleMode=false;
                        returningToVillage=true;
                        closeTransition = true;
                    }
                break;
            }
            // This runs after the stage switch, so it can also close a message for stages with no
            // case above. It applies only in chapters 5 to 8 when stage2 is 4 and innerAreaOpen holds.
            if (stage2==4 && innerAreaOpen)
            {
                if ((chapter>=5)&&(chapter<9))
                {
                    if (elapsedTime > 1500L)
                    {
                        elapsedTime = 0L;
                        showMessage = false;
                    battleMode=false;
                    returningToVillage=true;
                    closeTransition = true;
                    }
                }
            }
            g.drawImage(dialog2Image,screenWidth/2-dialog2Image.getWidth()/2,screenHeight/2-dialog2Image.getHeight()/2,Graphics.TOP|Graphics.LEFT);
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString(message, tx, screenHeight/2-dialog2Image.getHeight()/2+8, Graphics.TOP|Graphics.LEFT);
            }
            }
            return;
        }
        else if(actionDone)
        {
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
                    if (elapsedTime < 1000L)
                    {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    else
                    {
                        elapsedTime = 0L;
                        stage = 17;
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
                    drawScrollingImage(magicImage,1,90,50,41,78,g,true);
                    drawClipped(imgShadow,0,99,120,27,15,0,g);
                    drawScrollingImage(knightImage,1,110,35,71,76,g,true);
                    drawScrollingImage(knightImage,1,110,65,71,76,g,true);
                    drawDialog(g);
                    break;
                case 35:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    hero.posX=60;
                    hero.posY=55;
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
                    drawClipped(thiefImage,1,30,55,33,51,0,g);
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
                    drawScrollingImage(spriteImage,1,120,65,47,47,g,true);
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
                    drawScrollingImage(finalBossImage,1,50,50,100,102,g,true);
                    g.drawImage(lunaImage, 120, 65, Graphics.TOP|Graphics.LEFT);
                    drawScrollingImage(magicImage,1,150,55,41,78,g,true);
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
                    return;
                default:
                    break;
            }
            drawHud(g);
            return;
        }
        else if(canMove)
        {
            paintScreen(g);
            return;
        }
        else
        if(worldMapOpen)
        {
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
            if(travelConfirm)
            {
                g.drawImage(dialogImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                g.setColor(247, 240, 200);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString(choiceTextTop, 30, 6, Graphics.TOP|Graphics.LEFT);
                // The lower choice exists only after chapter 0. It turns red when innerAreaOpen is false.
                if(chapter>0)
                {
                	if(!innerAreaOpen)
                		g.setColor(255, 0, 0);
                	  g.drawString(choiceTextBottom, 30, 27, Graphics.TOP|Graphics.LEFT);
                }
                g.setColor(247, 240, 200);
                g.drawString("取消", 145, 27, Graphics.TOP|Graphics.LEFT);
                if(choiceIndex == 0)
                    g.drawImage(cursorImage, 10, 6, Graphics.TOP|Graphics.LEFT);
                else if(choiceIndex == 1)
                    g.drawImage(cursorImage, 10, 27, Graphics.TOP|Graphics.LEFT);
                else
                    g.drawImage(cursorImage, 125, 27, Graphics.TOP|Graphics.LEFT);
            }
        }
        else
        if(openingActive)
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
                drawWrappedText(g, line, 10, 17, 50, 15);
                break;
            case 2:
            	g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(dialogImage, 0, 8, Graphics.TOP|Graphics.LEFT);
                g.drawImage(portraitImage, 5, 9, Graphics.TOP|Graphics.LEFT);
                g.drawImage(dialogBorderImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                g.setColor(0xffffff);
                drawWrappedText(g, descText, 10, 17, 48, 15);
                break;
            case 3:
            	g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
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
                    g.drawImage(backgroundImage, 0, screenHeight/2-backgroundImage.getHeight()/2, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(hourseImage, 70, 20, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(oldManImage, 100, 100, Graphics.TOP|Graphics.LEFT);
                    drawClipped(imgShadow,1,100,142,27,15,0,g);
                    drawScrollingImage(lunaImage,0,60,100,25,58,g,true);
                    drawClipped(imgShadow,0,65,148,27,15,0,g);
                break;
            case 6:
                    g.drawImage(backgroundImage, 0, screenHeight/2-backgroundImage.getHeight()/2, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(recoveryShopImage, 30, 20, Graphics.TOP|Graphics.LEFT);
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
        g.drawImage(backgroundImage,scrollX, backgroundY, Graphics.TOP|Graphics.LEFT);
        g.drawImage(backgroundImage,bgOffsetB, backgroundY, Graphics.TOP|Graphics.LEFT);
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
            // If heroBehindSprite holds but heroDrawIndex is not a valid sprite index, the hero is not
            // drawn at all in this frame.
            if( (heroDrawIndex == i) && heroBehindSprite)
                hero.draw(g);
            sprites[i].draw(g);
        }
        if(!heroBehindSprite)
            hero.draw(g);

        if(comboVisible)
        {
            // The combo counter shows hero.comboCount at comboCountX, and the marker is drawn at x =
            // comboLabelX.
            drawNumber(g,hero.comboCount,comboCountX,25,21,19,hitNumImage);
            g.drawImage(hitImage,comboLabelX,20,Graphics.TOP|Graphics.LEFT);
        }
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
        if(magicActive)
        {
            drawClipped(final1Image,0,magicX,magicY, 158, 149, 0, g);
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
                    drawClipped(final1Image,0,posX,posY, 158, 149, 0, g);
                    dirty = true;
                }
                else
                if(hero.attackType==11)
                {
                    posX= hero.projX;
                    posY= hero.projY;
                        drawClipped(final2Image,0,posX,posY,136,92, 0, g);
                }
                if (hero.attackType == 12)
                {
                    posX= hero.projX;
                    posY= hero.projY;
                    if(hero.shifted)
                        drawClipped(imgFinal4,0,posX+20,0,28,190,0,g);
                    else
                    {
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
                        if(posX>=0)
                        {
                            if((posX>=20)&&(posX<40))
                                drawClipped(final6Image,0,posX,posY,101,79,0,g);
                            else
                            if((posX>=40)&&(posX<80))
                                drawClipped(imgFinal7,0,posX,posY,101,79,0,g);
                            else
                            if((posX>80)&&(posX<120))
                                drawClipped(final6Image,0,posX,posY,101,79,0,g);
                            else
                            {
                                drawClipped(final5Image,0,posX,posY,135,79,0,g);
                            }
                        }
                        else
                        {
                            drawClipped(final5Image,0,posX,posY,135,79,0,g);
                        }
                }
            }
            drawHud(g);
    }
        else
        if(circleTransition)
        {
        	drawCircleTransition(g, false);
        	return;
        }
        else if(circleOpening)
        {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
            drawCircleTransition(g, true);
            return;
        }
        else if(closeTransition)
        {
        	// The close transition follows the same pattern: without a background when closeTransition is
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
        if(menuOpen)
            drawPanel(g);
        else
        if(sellListOpen)
            return;

    if(active)
        inputHandler.draw(g);
    }

    static {
        GameCanvas.running = true;
    }

    private void drawPanel(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(this.bgImage, 0, 0, 20);
        graphics.drawImage(this.moneyImage, 110, 35, 20);
        graphics.setFont(Font.getFont(0, 1, 8));
        graphics.setColor(254, 238, 161);
        this.drawNumberLeft(graphics, this.hero.money, 131, 40, 5, 8, this.digitImage);
        if (this.dialogChoice == 0) {
            this.drawClipped(this.selectMenuImage, 1, 13, 35, 25, 19, 0, graphics);
            this.drawClipped(this.selectMenuImage, 0, 37, 35, 25, 19, 0, graphics);
            this.drawClipped(this.selectMenuImage, 0, 61, 35, 25, 19, 0, graphics);
            this.drawClipped(this.selectMenuImage, 0, 85, 35, 25, 19, 0, graphics);
            this.drawClipped(this.selectIconImage, 1, 70, 37, 14, 15, 0, graphics);
            this.drawClipped(this.selectIconImage, 0, 20, 37, 14, 15, 0, graphics);
            this.drawClipped(this.selectIconImage, 2, 44, 37, 14, 15, 0, graphics);
            this.drawClipped(this.selectIconImage, 3, 90, 37, 14, 15, 0, graphics);
            graphics.drawImage(this.bottomBar, 14, 54, 20);
            graphics.drawImage(this.bottomIcon, 14, 102, 20);
            graphics.drawImage(this.playerHeadImage, 18, 57, 20);
            graphics.setColor(254, 238, 161);
            this.drawClipped(this.statLabelImage, 0, 60, 61, 23, 11, 0, graphics);
            this.drawNumberRight(graphics, this.hero.level, 120, 63, 5, 8, this.digitImage);
            this.drawClipped(this.statLabelImage, 1, 60, 80, 23, 11, 0, graphics);
            this.drawNumberRight(graphics, this.hero.experience, 113, 82, 5, 8, this.digitImage);
            graphics.drawString("/", 120, 82, 0);
            this.drawNumberLeft(graphics, this.hero.expNeeded, 127, 82, 5, 8, this.digitImage);
            this.drawClipped(this.statLabelImage, 2, 55, 112, 23, 11, 0, graphics);
            this.drawNumberRight(graphics, this.hero.hp, 111, 114, 5, 8, this.digitImage);
            graphics.drawString("/", 119, 114, 0);
            this.drawNumberLeft(graphics, this.hero.maxHp, 127, 114, 5, 8, this.digitImage);
            this.drawClipped(this.statLabelImage, 3, 55, 132, 23, 11, 0, graphics);
            if (this.hero.attack < 10) {
                this.drawNumberLeft(graphics, this.hero.attack, 118, 134, 5, 8, this.digitImage);
            } else if (this.hero.attack < 100) {
                this.drawNumberLeft(graphics, this.hero.attack, 115, 134, 5, 8, this.digitImage);
            } else {
                this.drawNumberLeft(graphics, this.hero.attack, 112, 134, 5, 8, this.digitImage);
            }
            this.drawClipped(this.statLabelImage, 4, 55, 152, 23, 11, 0, graphics);
            if (this.hero.defense < 10) {
                this.drawNumberLeft(graphics, this.hero.defense, 118, 154, 5, 8, this.digitImage);
            } else if (this.hero.defense < 100) {
                this.drawNumberLeft(graphics, this.hero.defense, 115, 154, 5, 8, this.digitImage);
            } else {
                this.drawNumberLeft(graphics, this.hero.defense, 112, 154, 5, 8, this.digitImage);
            }
            this.drawClipped(this.statLabelImage, 5, 55, 172, 23, 11, 0, graphics);
            if (this.hero.agility < 10) {
                this.drawNumberLeft(graphics, this.hero.agility, 118, 174, 5, 8, this.digitImage);
            } else if (this.hero.agility < 100) {
                this.drawNumberLeft(graphics, this.hero.agility, 115, 174, 5, 8, this.digitImage);
            } else {
                this.drawNumberLeft(graphics, this.hero.agility, 112, 174, 5, 8, this.digitImage);
            }
        } else if (this.dialogChoice == 1) {
            graphics.drawImage(this.itemMenuImage, 14, 54, 20);
            graphics.drawImage(this.bottomBar, 14, 149, 20);
            this.drawClipped(this.selectMenuImage, 0, 13, 35, 25, 19, 0, graphics);
            this.drawClipped(this.selectMenuImage, 1, 37, 35, 25, 19, 0, graphics);
            this.drawClipped(this.selectMenuImage, 0, 61, 35, 25, 19, 0, graphics);
            this.drawClipped(this.selectMenuImage, 0, 85, 35, 25, 19, 0, graphics);
            this.drawClipped(this.selectIconImage, 1, 70, 37, 14, 15, 0, graphics);
            this.drawClipped(this.selectIconImage, 0, 20, 37, 14, 15, 0, graphics);
            this.drawClipped(this.selectIconImage, 2, 44, 37, 14, 15, 0, graphics);
            this.drawClipped(this.selectIconImage, 3, 90, 37, 14, 15, 0, graphics);
            for (int index = 0; index < this.hero.inventory.length; ++index) {
                this.drawClipped(this.itemIcons, this.hero.inventory[index][0] % 8, 18 + index % 8 * 18, 57 + index / 8 * 18, 16, 16, this.hero.inventory[index][0] / 8, graphics);
                if (this.hero.inventory[index][1] > 1 && this.hero.inventory[index][0] != 20 && this.hero.inventory[index][0] != 21 && this.hero.inventory[index][0] != 22) {
                    this.drawNumber(graphics, this.hero.inventory[index][1], 26 + index % 8 * 18, 67 + index / 8 * 18, 3, 5, this.imgNumber);
                }
            }
            for (int index = 0; index < this.hero.equipped.length; ++index) {
                if (this.hero.equipped[index][0] != -1) {
                    graphics.drawImage(this.equippedMarker, 18 + this.hero.equipped[index][0] % 8 * 18, 57 + this.hero.equipped[index][0] / 8 * 18, 20);
                }
            }
            if (this.inventoryOpen) {
                graphics.setColor(254, 238, 161);
                ++this.blinkTimer;
                if (this.blinkTimer % 8 == 0) {
                    this.blinkTimer = 0;
                }
                if (this.blinkTimer < 5) {
                    graphics.drawRect(15 + (this.selectedSlot - 1) % 8 * 18, 55 + (this.selectedSlot - 1) / 8 * 18, 19, 19);
                    graphics.drawRect(14 + (this.selectedSlot - 1) % 8 * 18, 54 + (this.selectedSlot - 1) / 8 * 18, 19, 19);
                } else {
                    graphics.setColor(230, 150, 0);
                    graphics.drawRect(15 + (this.selectedSlot - 1) % 8 * 18, 55 + (this.selectedSlot - 1) / 8 * 18, 19, 19);
                    graphics.drawRect(14 + (this.selectedSlot - 1) % 8 * 18, 54 + (this.selectedSlot - 1) / 8 * 18, 19, 19);
                }
                // The message counts down only while this branch is painted. With busy off or
                // another tab showing, warningVisible stays set and the countdown resumes later.
                if (this.warningVisible) {
                    graphics.drawImage(this.dialogImage2, this.screenWidth / 2 - this.dialogImage2.getWidth() / 2, this.screenHeight / 2 - this.dialogImage2.getHeight() / 2, 20);
                    graphics.drawString("\u65e0\u6cd5\u88c5\u5907", this.screenWidth / 2 - this.dialogImage2.getWidth() / 2 + 17, this.screenHeight / 2 - this.dialogImage2.getHeight() / 2 + 4, 20);
                    ++this.animTimer;
                    if (this.animTimer >= 20) {
                        this.animTimer = 0;
                        this.dialog2Image = null;
                        this.warningVisible = false;
                    }
                }
                this.drawStatusText(graphics);
            }
            if (this.equipPopup) {
                graphics.setColor(0);
                graphics.fillRect(14, 149, 148, 46);
                graphics.drawImage(this.bottomBar, 14, 149, 20);
                graphics.setColor(254, 238, 161);
                graphics.drawRect(15 + (this.selectedSlot - 1) % 8 * 18, 55 + (this.selectedSlot - 1) / 8 * 18, 18, 18);
                graphics.setColor(230, 150, 0);
                if (this.equipChoice == 0) {
                    graphics.drawImage(this.cursorImage, 25, 154, 20);
                } else if (this.equipChoice == 1) {
                    graphics.drawImage(this.cursorImage, 86, 154, 20);
                } else if (this.equipChoice == 2) {
                    graphics.drawImage(this.cursorImage, 25, 175, 20);
                } else {
                    graphics.drawImage(this.cursorImage, 86, 175, 20);
                }
                graphics.drawString("\u88c5\u5907", 47, 154, 20);
                graphics.drawString("\u89e3\u9664", 107, 154, 20);
                graphics.drawString("\u4e22\u5f03", 46, 174, 20);
                graphics.drawString("\u53d6\u6d88", 107, 174, 20);
            }
        } else if (this.dialogChoice == 2) {
            this.drawClipped(this.selectMenuImage, 0, 13, 35, 25, 19, 0, graphics);
            this.drawClipped(this.selectMenuImage, 0, 37, 35, 25, 19, 0, graphics);
            this.drawClipped(this.selectMenuImage, 1, 61, 35, 25, 19, 0, graphics);
            this.drawClipped(this.selectMenuImage, 0, 85, 35, 25, 19, 0, graphics);
            this.drawClipped(this.selectIconImage, 1, 70, 37, 14, 15, 0, graphics);
            this.drawClipped(this.selectIconImage, 0, 20, 37, 14, 15, 0, graphics);
            this.drawClipped(this.selectIconImage, 2, 44, 37, 14, 15, 0, graphics);
            this.drawClipped(this.selectIconImage, 3, 90, 37, 14, 15, 0, graphics);
            graphics.setColor(230, 150, 0);
            graphics.setFont(Font.getFont(0, 1, 8));
            graphics.drawString("\u6740\u654c\u603b\u6570\uff1a", 20, 60, 20);
            graphics.drawString(String.valueOf(this.hero.killCount), 95, 60, 0);
            graphics.setColor(230, 150, 0);
            graphics.setFont(Font.getFont(0, 1, 8));
            graphics.drawString("\u6700\u5927\u8fde\u51fb\uff1a", 20, 80, 20);
            graphics.drawString(String.valueOf(this.hero.maxCombo), 95, 80, 0);
            graphics.setColor(230, 150, 0);
            graphics.setFont(Font.getFont(0, 1, 8));
            graphics.drawString("\u9b54\u6676\u56de\u6536\uff1a", 20, 100, 20);
            graphics.drawString(String.valueOf(this.hero.pickedUpCount), 95, 100, 0);
            graphics.setColor(230, 150, 0);
            graphics.setFont(Font.getFont(0, 1, 8));
            graphics.drawString("\u5f53\u524d\u4efb\u52a1\uff1a", 20, 120, 20);
            graphics.drawString(this.hero.taskName, 33, 140, 20);
        } else {
            this.drawClipped(this.selectMenuImage, 0, 13, 35, 25, 19, 0, graphics);
            this.drawClipped(this.selectMenuImage, 0, 37, 35, 25, 19, 0, graphics);
            this.drawClipped(this.selectMenuImage, 0, 61, 35, 25, 19, 0, graphics);
            this.drawClipped(this.selectMenuImage, 1, 85, 35, 25, 19, 0, graphics);
            this.drawClipped(this.selectIconImage, 1, 70, 37, 14, 15, 0, graphics);
            this.drawClipped(this.selectIconImage, 0, 20, 37, 14, 15, 0, graphics);
            this.drawClipped(this.selectIconImage, 2, 44, 37, 14, 15, 0, graphics);
            this.drawClipped(this.selectIconImage, 3, 90, 37, 14, 15, 0, graphics);
            graphics.setColor(230, 150, 0);
            graphics.setFont(Font.getFont(0, 1, 8));
            if (GameCanvas.running) {
                graphics.drawString("\u80cc\u666f\u97f3\u4e50\u5f00", 55, 80, 20);
            } else {
                graphics.drawString("\u80cc\u666f\u97f3\u4e50\u5173", 55, 80, 20);
            }
            graphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", 55, 100, 20);
            graphics.drawString("\u9000\u51fa\u6e38\u620f", 55, 120, 20);
            switch (this.selectedSlot) {
                case 1: {
                    graphics.drawImage(this.cursorImage, 35, 80, 20);
                    break;
                }
                case 2: {
                    graphics.drawImage(this.cursorImage, 35, 100, 20);
                    break;
                }
                case 3: {
                    graphics.drawImage(this.cursorImage, 35, 120, 20);
                    break;
                }
            }
        }
        this.drawClipped(this.arrowIcons, 0, 5, 194, 13, 12, 0, graphics);
        this.drawClipped(this.arrowIcons, 1, this.screenWidth - 17, 194, 13, 12, 0, graphics);
    }

    // Draws the frame at column n, row n6 of a sprite sheet with frames of n4 x n5 at (n2, n3).
    final void drawClipped(Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, Graphics graphics) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        graphics.setClip(n2, n3, n4, n5);
        graphics.drawImage(image, n2 - n * n4, n3 - n6 * n5, 20);
        graphics.setClip(clipX, clipY, this.screenWidth, this.screenHeight);
    }

    // Digit sheets hold the digits 1..9 in frames 0..8 and 0 in frame 9.
    final void drawNumber(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final Image image) {
        if (n < 10) {
            this.drawClipped(image, n - 1, n2 + n4, n3, n4, n5, 0, graphics);
        } else if (n >= 10 && n < 100) {
            this.drawClipped(image, n / 10 - 1, n2 + n4 / 2 - 3, n3, n4, n5, 0, graphics);
            if (n % 10 == 0) {
                this.drawClipped(image, 9, n2 + n4, n3, n4, n5, 0, graphics);
            } else {
                this.drawClipped(image, n % 10 - 1, n2 + n4, n3, n4, n5, 0, graphics);
            }
        } else if (n >= 100 && n < 1000) {
            this.drawClipped(image, n / 100 - 1, n2 - 5, n3, n4, n5, 0, graphics);
            if (n % 100 == 0) {
                this.drawClipped(image, 9, n2 + n4 / 2 - 3, n3, n4, n5, 0, graphics);
                this.drawClipped(image, 9, n2 + n4, n3, n4, n5, 0, graphics);
            } else if (n % 100 < 10) {
                this.drawClipped(image, 9, n2 + n4 / 2 - 3, n3, n4, n5, 0, graphics);
                this.drawClipped(image, n % 100 % 10 - 1, n2 + n4, n3, n4, n5, 0, graphics);
            } else {
                this.drawClipped(image, n % 100 / 10 - 1, n2 + n4 / 2 - 3, n3, n4, n5, 0, graphics);
                if (n % 100 % 10 == 0) {
                    this.drawClipped(image, 9, n2 + n4, n3, n4, n5, 0, graphics);
                } else {
                    this.drawClipped(image, n % 100 % 10 - 1, n2 + n4, n3, n4, n5, 0, graphics);
                }
            }
        } else if (n >= 1000 && n < 10000) {
            this.drawClipped(image, n / 1000 - 1, n2 - 10, n3, n4, n5, 0, graphics);
            if (n == 1000) {
                this.drawClipped(image, 9, n2 + n4 / 2 - 3, n3, n4, n5, 0, graphics);
                this.drawClipped(image, 9, n2 + n4, n3, n4, n5, 0, graphics);
                this.drawClipped(image, 9, n2 + (n4 << 1), n3, n4, n5, 0, graphics);
            }
        }
    }

    // Draws n with its last digit at n2, the other digits going to the left.
    private void drawNumberRight(final Graphics graphics, int n, final int n2, final int n3, final int n4, final int n5, final Image image) {
        while (true) {
            if (n == 0) {
                this.drawClipped(image, 9, n2, n3, n4, n5, 0, graphics);
                return;
            }
            if (n < 10) {
                this.drawClipped(image, n % 10 - 1, n2, n3, n4, n5, 0, graphics);
                return;
            }
            if (n >= 10 && n < 100) {
                this.drawClipped(image, n / 10 - 1, n2 - n4 - 1, n3, n4, n5, 0, graphics);
                if (n % 10 == 0) {
                    this.drawClipped(image, 9, n2, n3, n4, n5, 0, graphics);
                    return;
                }
                this.drawClipped(image, n % 10 - 1, n2, n3, n4, n5, 0, graphics);
                return;
            }
            if (n >= 100 && n < 1000) {
                this.drawClipped(image, n / 100 - 1, n2 - (n4 << 1) - 2, n3, n4, n5, 0, graphics);
                if (n % 100 == 0) {
                    this.drawClipped(image, 9, n2 - n4 - 1, n3, n4, n5, 0, graphics);
                    this.drawClipped(image, 9, n2, n3, n4, n5, 0, graphics);
                    return;
                }
                if (n % 100 < 10) {
                    this.drawClipped(image, 9, n2 - n4 - 1, n3, n4, n5, 0, graphics);
                    this.drawClipped(image, n % 100 % 10 - 1, n2, n3, n4, n5, 0, graphics);
                    return;
                }
                this.drawClipped(image, n % 100 / 10 - 1, n2 - n4 - 1, n3, n4, n5, 0, graphics);
                this.drawNumberRight(graphics, n % 100 % 10, n2, n3, n4, n5, image);
                return;
            }
            if (n >= 1000 && n < 10000) {
                this.drawClipped(image, n / 1000 - 1, n2 - n4 * 3 - 3, n3, n4, n5, 0, graphics);
                if (n % 1000 == 0) {
                    this.drawClipped(image, 9, n2 - (n4 << 1) - 2, n3, n4, n5, 0, graphics);
                    this.drawClipped(image, 9, n2 - n4 - 1, n3, n4, n5, 0, graphics);
                    this.drawClipped(image, 9, n2, n3, n4, n5, 0, graphics);
                    return;
                }
                if (n % 1000 < 10) {
                    this.drawClipped(image, 9, n2 - (n4 << 1) - 2, n3, n4, n5, 0, graphics);
                    this.drawClipped(image, 9, n2 - n4 - 1, n3, n4, n5, 0, graphics);
                    this.drawClipped(image, n % 1000 - 1, n2, n3, n4, n5, 0, graphics);
                    return;
                }
                if (n % 1000 < 100) {
                    this.drawClipped(image, 9, n2 - (n4 << 1) - 2, n3, n4, n5, 0, graphics);
                    this.drawNumberRight(graphics, n % 1000, n2, n3, n4, n5, image);
                    return;
                }
                this.drawNumberRight(graphics, n % 1000, n2, n3, n4, n5, image);
                return;
            }
            if (n < 10000 || n >= 100000) {
                return;
            }
            this.drawClipped(image, n / 10000 - 1, n2 - (n4 << 2) - 4, n3, n4, n5, 0, graphics);
            if (n % 10000 == 0) {
                this.drawClipped(image, 9, n2 - n4 * 3 - 3, n3, n4, n5, 0, graphics);
                this.drawClipped(image, 9, n2 - (n4 << 1) - 2, n3, n4, n5, 0, graphics);
                this.drawClipped(image, 9, n2 - n4 - 1, n3, n4, n5, 0, graphics);
                this.drawClipped(image, 9, n2, n3, n4, n5, 0, graphics);
                return;
            }
            if (n % 10000 < 10) {
                this.drawClipped(image, 9, n2 - n4 * 3 - 3, n3, n4, n5, 0, graphics);
                this.drawClipped(image, 9, n2 - (n4 << 1) - 2, n3, n4, n5, 0, graphics);
                this.drawClipped(image, 9, n2 - n4 - 1, n3, n4, n5, 0, graphics);
                this.drawClipped(image, n % 10000 - 1, n2, n3, n4, n5, 0, graphics);
                return;
            }
            if (n % 10000 < 100) {
                this.drawClipped(image, 9, n2 - n4 * 3 - 3, n3, n4, n5, 0, graphics);
                this.drawClipped(image, 9, n2 - (n4 << 1) - 2, n3, n4, n5, 0, graphics);
                this.drawNumberRight(graphics, n % 1000, n2, n3, n4, n5, image);
                return;
            }
            if (n % 10000 < 1000) {
                this.drawClipped(image, 9, n2 - n4 * 3 - 3, n3, n4, n5, 0, graphics);
                this.drawNumberRight(graphics, n % 1000, n2, n3, n4, n5, image);
                return;
            }
            // the remaining four digits are drawn by the thousands case
            n %= 10000;
        }
    }

    // Draws n with its first digit at n2, the other digits going to the right.
    private void drawNumberLeft(final Graphics graphics, int n, int n2, final int n3, final int n4, final int n5, final Image image) {
        nextDigits:
        while (true) {
            while (n != 0) {
                if (n > 0 && n < 10) {
                    this.drawClipped(image, n - 1, n2, n3, n4, n5, 0, graphics);
                    return;
                }
                if (n >= 10 && n < 100) {
                    this.drawClipped(image, n / 10 - 1, n2, n3, n4, n5, 0, graphics);
                    this.drawNumberLeft(graphics, n % 10, n2 + n4 + 1, n3, n4, n5, image);
                    return;
                }
                if (n >= 100 && n < 1000) {
                    this.drawClipped(image, n / 100 - 1, n2, n3, n4, n5, 0, graphics);
                    if (n % 100 < 10) {
                        this.drawClipped(image, 9, n2 + n4 + 1, n3, n4, n5, 0, graphics);
                        n2 = n2 + (n4 << 1) + 2;
                        n %= 100;
                        continue nextDigits;
                    }
                    this.drawClipped(image, n % 100 / 10 - 1, n2 + n4 + 1, n3, n4, n5, 0, graphics);
                    n2 = n2 + (n4 << 1) + 2;
                    n = n % 100 % 10;
                    continue nextDigits;
                } else if (n >= 1000 && n < 10000) {
                    this.drawClipped(image, n / 1000 - 1, n2, n3, n4, n5, 0, graphics);
                    if (n % 10000 == 0) {
                        this.drawClipped(image, 9, n2 + n4 + 1, n3, n4, n5, 0, graphics);
                        this.drawClipped(image, 9, n2 + (n4 << 1) + 2, n3, n4, n5, 0, graphics);
                        this.drawClipped(image, 9, n2 + n4 * 3 + 3, n3, n4, n5, 0, graphics);
                        return;
                    }
                    if (n % 1000 < 10) {
                        this.drawClipped(image, 9, n2 + n4 + 1, n3, n4, n5, 0, graphics);
                        this.drawClipped(image, 9, n2 + (n4 << 1) + 2, n3, n4, n5, 0, graphics);
                        this.drawNumberLeft(graphics, n % 1000, n2 + n4 * 3 + 3, n3, n4, n5, image);
                        return;
                    }
                    if (n % 1000 < 100) {
                        this.drawClipped(image, 9, n2 + n4 + 1, n3, n4, n5, 0, graphics);
                        this.drawNumberLeft(graphics, n % 1000, n2 + (n4 << 1) + 2, n3, n4, n5, image);
                        return;
                    }
                    this.drawClipped(image, n % 1000 / 100 - 1, n2 + n4 + 1, n3, n4, n5, 0, graphics);
                    // The last two digits take two slots, so the 0 of 1205 is drawn.
                    if (n % 100 < 10) {
                        this.drawClipped(image, 9, n2 + (n4 << 1) + 2, n3, n4, n5, 0, graphics);
                        this.drawNumberLeft(graphics, n % 10, n2 + n4 * 3 + 3, n3, n4, n5, image);
                        return;
                    }
                    this.drawNumberLeft(graphics, n % 1000 % 100, n2 + (n4 << 1) + 2, n3, n4, n5, image);
                    return;
                } else {
                    if (n < 10000 || n > 100000) {
                        return;
                    }
                    this.drawClipped(image, n / 10000 - 1, n2, n3, n4, n5, 0, graphics);
                    if (n % 10000 == 0) {
                        this.drawClipped(image, 9, n2 + n4 + 1, n3, n4, n5, 0, graphics);
                        this.drawClipped(image, 9, n2 + (n4 << 1) + 2, n3, n4, n5, 0, graphics);
                        this.drawClipped(image, 9, n2 + n4 * 3 + 3, n3, n4, n5, 0, graphics);
                        this.drawClipped(image, 9, n2 + (n4 << 2) + 4, n3, n4, n5, 0, graphics);
                        return;
                    }
                    if (n % 10000 < 10) {
                        this.drawClipped(image, 9, n2 + n4 + 1, n3, n4, n5, 0, graphics);
                        this.drawClipped(image, 9, n2 + (n4 << 1) + 2, n3, n4, n5, 0, graphics);
                        this.drawClipped(image, 9, n2 + n4 * 3 + 3, n3, n4, n5, 0, graphics);
                        this.drawNumberLeft(graphics, n % 10000, n2 + (n4 << 2) + 4, n3, n4, n5, image);
                        return;
                    }
                    if (n % 10000 < 100) {
                        this.drawClipped(image, 9, n2 + n4 + 1, n3, n4, n5, 0, graphics);
                        this.drawClipped(image, 9, n2 + (n4 << 1) + 2, n3, n4, n5, 0, graphics);
                        this.drawNumberLeft(graphics, n % 10000, n2 + n4 * 3 + 3, n3, n4, n5, image);
                        return;
                    }
                    if (n % 10000 < 1000) {
                        this.drawClipped(image, 9, n2 + n4 + 1, n3, n4, n5, 0, graphics);
                        this.drawNumberLeft(graphics, n % 10000, n2 + (n4 << 1) + 2, n3, n4, n5, image);
                        return;
                    }
                    this.drawClipped(image, n % 10000 / 1000 - 1, n2 + n4 + 1, n3, n4, n5, 0, graphics);
                    n = n % 10000 % 1000;
                    n2 = n2 + (n4 << 1) + 2;
                    // The last three digits take three slots, so the 0 of 12045 is drawn.
                    if (n < 100) {
                        this.drawClipped(image, 9, n2, n3, n4, n5, 0, graphics);
                        n2 = n2 + n4 + 1;
                        if (n < 10) {
                            this.drawClipped(image, 9, n2, n3, n4, n5, 0, graphics);
                            n2 = n2 + n4 + 1;
                        }
                    }
                }
            }
            this.drawClipped(image, 9, n2, n3, n4, n5, 0, graphics);
            return;
        }
    }

    private static boolean hasSaveRecord() {
        try {
            RecordStore openRecordStore;
            (openRecordStore = RecordStore.openRecordStore("TalesOfGrayFlame", false)).getRecord(117);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
	
	
	// 写入存档记录 1-12；overwrite 为 true 时覆盖已有记录，否则追加
	private void saveCore(boolean overwrite) 
	{
	      try 
	      {
	         RecordStore store;
	         if(overwrite) 
	            store = RecordStore.openRecordStore("TalesOfGrayFlame", false);
	         else 
	            store = RecordStore.openRecordStore("TalesOfGrayFlame", true);
	
	         ByteArrayOutputStream buffer;
	         DataOutputStream out = new DataOutputStream(buffer = new ByteArrayOutputStream());
	         out.writeBoolean(true);
	         byte[] data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(1, data, 0, data.length);
	         else  store.addRecord(data, 0, data.length);
	         
        	 out.writeBoolean(innerAreaOpen);
      		 data = buffer.toByteArray();
      		 buffer.flush();
      		 buffer.reset();
      		 if(overwrite) store.setRecord(2, data, 0, data.length);
      		 else store.addRecord(data, 0, data.length);
	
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
	         out.writeByte(this.kuerType);
	         byte[] data = buffer.toByteArray();
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(13, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeByte(this.jilunType);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(14, data, 0, data.length);
	         else  store.addRecord(data, 0, data.length);
	
	         out.writeByte(this.lunaType);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(15, data, 0, data.length);
	         else  store.addRecord(data, 0, data.length);
	
	         out.writeByte(this.kartType);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(16, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeInt(this.shopGroup);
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
	
	         out.writeInt(this.hero.killCount);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(28, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeInt(this.hero.maxCombo);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(29, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeInt(this.hero.pickedUpCount);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(30, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         out.writeUTF(this.hero.taskName);
	         data = buffer.toByteArray();
	         buffer.flush();
	         buffer.reset();
	         if(overwrite) store.setRecord(31, data, 0, data.length);
	         else store.addRecord(data, 0, data.length);
	
	         int i;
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
	      if(frame == 100) return;
	      int cx = g.getClipX();
	      int cy = g.getClipY();
	      g.setClip(sx, sy, width, height);
	      int drawX = sx - ((image.getWidth() / width - 1) * width - frame * width);
	      if(fullscreen) 
	    	  g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, drawX, sy, 20);
	      else 
	    	  g.drawImage(image, sx - frame * width, sy, 20);

	      g.setClip(cx, cy, this.screenWidth, this.screenHeight);
	   }
	
	   // 在 73x143 的裁剪区内旋转 180 度绘制
	   private void drawWrappedImage(Image image, int frame, int x, int y, int width,
			   int height, Graphics g, boolean flag) 
	   {
	      int cx = g.getClipX();
	      int cy = g.getClipY();
	      g.setClip(x, y, 73, 143);
	      int drawX = x - (image.getWidth() / 73 - 1) * 73;
	
	      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, drawX, y, 20);
	      g.setClip(cx, cy, this.screenWidth, this.screenHeight);
	   }
	
	   private static void drawWrappedText(Graphics g, String text, int lineLength, int lines, int x, int y) 
	   {
	      g.setFont(Font.getFont(32, 1, 8));
	      int line;
	      if(text.length() <= lineLength) g.drawString(text, x, y, 20);
	      else for(line = 0; line <= text.length() / lineLength; ++line) 
	      {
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
	      if(progress % 20 == 0) 
	      {
	         finished = true;
	
	         for(line = 0; line < 2; ++line) 
	        	 g.drawSubstring(text, progress / 10 * 10 - 10 * (2 - line), 10, 50, 15 + line * 17, 20);
	         
	      }
	      else 
	      {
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
	         // transitionStep is the border thickness, stepped by 10, so it stays a multiple of 10.
	         // The closing branch checks for exactly 0 and would never fire otherwise.
	         transitionStep += 10;
	         if(transitionStep > 98) 
	         {
	            this.fadeOut = true;
	            this.closeTransition = false;
	            if(this.returningToVillage) this.resetGame();
	            else this.changeStage(this.chapter);
	         }
	      } else {
	         transitionStep -= 10;
	         // Stage setup runs once, when the border has fully opened. With returningToVillage, the switch
	         // picks by stage alone; otherwise the first matching condition below wins, so the
	         // order of these tests matters.
	         if(transitionStep == 0) {
	         
	         this.fadeOut = false;
	         
	         if(returningToVillage) 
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
	            this.branch = 2;
	            actionDone = true;
	         }
	         else if(stage == 32)
	         {
	            stats[0] = 20;
	            this.loadPortrait(1);
	            loadScript(1);
	            loadNextScriptPart();
	            backgroundImage = loadImage("lake");
	            actionDone = true;
	         }	         
	         else if(stage2 == 4 && stage == 33 && chapter==2)
	         {
	            stats[3] = 9;
	            if(this.lunaImage == null)
		            this.lunaImage = this.loadImage("luna");		         			
		        if(magicImage == null)
		        	magicImage = loadImage("magic");
		        if(knightImage == null)
	        		 knightImage = loadImage("knight");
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
	            if(this.spriteImage == null)
		            this.spriteImage = this.loadImage("sprite");		         			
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
	            sprites[0].spawnWithLoadout((byte)20, 500, 10, 1, 50, 50, 0, 0, 0);
		        if(lunaImage == null)
		            lunaImage = this.loadImage("luna");
		        if(magicImage == null)
		            magicImage = this.loadImage("magic");
	            loadScript(4);
		        loadNextScriptPart();
		        actionDone = true;
	         }
	         else if(stage == 67)
	         {
	            sprites[0].spawnWithLoadout((byte)20, 500, 10, 1, 50, 50, 0, 0, 0);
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
	        	battleMode = true;
	         }
	         }
	      	}
	      
	
	      // This draws transitionStep nested 1-px rectangles, so a count of 100 paints a 100-px black
	      // frame on every side.
	      for(toValue = 0; toValue < this.transitionStep; ++toValue) 
	         g.drawRect(toValue, toValue, this.screenWidth - (toValue << 1), this.screenHeight - (toValue << 1));
	      
	   }
	
	   private void drawCircleTransition(Graphics g, boolean closing) 
	   {
	      g.setColor(0);
	      if(!closing) {
	         // transitionStep is the arc angle in degrees, stepped by 20. From 0 it takes 20 calls to
	         // reach 400. From 360 on, the arc is a full circle, so the screen stays covered for
	         // the last steps.
	         this.transitionStep += 20;
	         if(this.transitionStep >= 400) {
	            if(this.returningToVillage) {
	               this.resetGame();
	               this.circleOpening = true;
	               this.circleTransition = false;
	            } else {
	               // Without returningToVillage it returns to the map. It clears the movement and battle
	               // flags, frees animation images, and loads the map, dialog and cursor images
	               // while the screen is covered.
	               canMove = false;
	               this.battleMode = false;
	               this.returningToVillage = false;
	               this.travelConfirm = false;
	               this.releaseAnimImages();
	               this.scrollX = 0;
	               this.bgOffsetB = this.screenWidth;
	               this.backgroundImage = loadImage("map");
	               if(this.dialogImage == null) {
	                  this.dialogImage = loadImage("dialog");
	               }
	               if(this.cursorImage == null) {
	                  this.cursorImage = loadImage("cursor");
	               }
	               this.circleOpening = true;
	               this.circleTransition = false;
	               this.stopMusic();
	            }
	         }
	      } else {
	         this.transitionStep -= 20;
	         if(this.transitionStep < 20) {
	            if(this.returningToVillage) {
	               canMove = true;
	               this.returningToVillage = false;
	               this.circleOpening = false;
	            } else {
	               this.worldMapOpen = true;
	               this.circleOpening = false;
	            }
	         }
	      }

	      g.fillArc(-50, -30, 280, 280, -270, this.transitionStep);
	   }
	
	   public final void refresh() {
	      this.repaint();
	   }
	
	   public final void pause() {
	      this.active = false;
	   }
	
	   public final void resume() {
	      this.active = true;
	   }
	
	   public final void quit() {
	      ((MIDlet) MIDlet1.instance).notifyDestroyed();
	   }
	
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
