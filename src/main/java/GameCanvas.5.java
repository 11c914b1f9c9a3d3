import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Main game screen. Every key goes through keyPressed, which hands it to the first active state in
 * a fixed order: opening, script, menus, town movement, world map, then battle.
 */
public final class GameCanvas extends Canvas implements GameCallback, Runnable {
    private InputHandler inputHandler;
    int cursorCol;
    int screenHeight;
    static boolean soundEnabled = true;
    boolean upPressed;
    boolean downPressed;
    boolean leftPressed;
    boolean rightPressed;
    int frameCount;
    int cursorRow;
    boolean battleStarted;
    Enemy[] sprites;
    Effect[] effects;
    Player2 hero;
    int experience;
    int chapter;
    boolean openingActive;
    boolean suspended;
    private boolean menuOpen;
    /**
     * Cursor for the system menu (1..3) and the inventory grid (1..40). It is 1-based, so
     * inventory rows are read at selectedSlot - 1.
     */
    private int selectedSlot;
    private int dialogChoice;
    private boolean inventoryOpen;
    private boolean buyListOpen;
    private boolean fadeIn;
    private boolean sellListOpen;
    private boolean serviceListOpen;
    private boolean equipPopup;
    boolean travelPending;
    private boolean playerFacingLeft;
    public int displayZoom;
    public int displayMode;
    boolean active;
    /**
     * Cell of the 2x2 item action popup: 0 and 1 on top, 2 and 3 below.
     */
    private byte equipChoice;
    int[] stats;
    private DataInputStream dataStream;
    private byte npcType;
    private boolean dialogVisible;
    private boolean dialogDone;
    private boolean shopMenuOpen;
    private int storyFlag;
    private byte[] shopItems;
    private boolean confirmPending;
    private boolean cancelChosen;
    private String itemName;
    private String itemDesc;
    int coins;
    int comboCount;
    boolean returningToVillage;
    boolean dirty;
    private boolean innerAreaOpen;
    Image dialogImage;
    Image dialogBorderImage;
    Image bossImage;
    Image doubleAttack;
    Image hourseImage;
    Image kuerImage;
    Image oldManImage;
    private Image oldManHeadImage;
    private Image backgroundImage;
    private boolean worldMapOpen;
    static boolean canMove;
    boolean battleMode;
    private boolean warningVisible;
    private boolean npcDialog;
    boolean travelConfirm;
    private byte choiceIndex;
    private String choiceTextTop;
    private String choiceTextBottom;
    private byte dialogState;
    private long elapsedTime;
    private boolean systemMenuOpen;
    private boolean scriptActive;
    int stage;
    private boolean showMessage;
    private byte brightnessSetting;
    boolean ending;
    private int musicId;
    private int lootCounter;
    private boolean finished;

    /**
     * The input handler sees every key first, even while a message or the ending blocks everything
     * below.
     */
    public final void keyPressed(int key) {
        inputHandler.keyPressed(key);

        if (this.showMessage || ending) return;
        if (openingActive) {
            // Only dialog state 10 lets a key end the opening. Any other state ignores the key.
            if (dialogState == 10) {
                try {
                    // Images load before openingActive is cleared. If one load throws, the opening
                    // stays active and the next key tries again.
                    backgroundImage = loadImage("village");
                    oldManImage = loadImage("oldMan");
                    hourseImage = loadImage("hourse");
                    dialogImage = loadImage("dialog");
                    dialogBorderImage = loadImage("dialogBorder");
                    oldManHeadImage = loadImage("oldManHead");
                    stopMusic();
                    openingActive = false;
                    elapsedTime = 0L;
                    dialogState = -1;
                    hero.reset(50, 50);

                    scriptActive = true;
                    dialogDone = false;
                    dialogVisible = true;

                    // Script 3 is the village intro. Villager scripts reuse the same loader, keyed
                    // by npcType 1..8.
                    loadScript(3);
                    loadNextScriptPart();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        } else if (scriptActive) {
            handleAdvanceKey(key);
        } else if (menuOpen) {
            if (!inventoryOpen && !systemMenuOpen) {
                // The main menu has four entries, 0..3, and left and right wrap around the ends.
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
                            this.hero.initInventory();
                            lootCounter = 0;
                        }
                    }
                }
                // in this menu the down key confirms as well
                if (key == -5 || key == -6 || key == -2) {
                    // Only entries 1 (inventory) and 3 (system) react to confirm. Entries 0 and 2
                    // do nothing here.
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
                // Closing the menu returns to battle outside the village (chapter != 0) and to
                // free movement inside it. Resetting lootCounter means the ten presses must all
                // fall within one opening of the menu.
                if (key == -7) {
                    menuOpen = false;
                    lootCounter = 0;
                    releaseImages();
                    inventoryOpen = false;
                    dialogChoice = 0;
                    dirty = true;
                    if (chapter != 0) {
                        battleMode = true;
                    } else {
                        canMove = true;
                    }
                }
            } else if (systemMenuOpen) {
                // System menu entries 1..3 wrap in both directions. Slot 0 is written on exit so
                // the next opening starts with nothing selected.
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
                            // The assignment flips soundEnabled first, and the test then sees the
                            // new value. Turning sound on restarts the current track.
                            if (soundEnabled = !soundEnabled) {
                                playMusic(musicId);
                            } else {
                                stopMusic();
                            }
                            break;
                        case 2:
                            // Movement and menu flags are cleared before the title screen replaces
                            // this canvas.
                            battleMode = false;
                            canMove = false;
                            menuOpen = false;
                            this.releaseResources();
                            stopMusic();
                            MIDlet1.instance.screen = new MainCanvas(false);
                            Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.instance.screen);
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
                // Each pair of ifs moves at most one cell. The second test can never match the
                // value the first one just wrote.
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
                if (key == -5 || key == -6 || key == '5') {
                    // Confirming on cell 3 runs no action and only closes the popup.
                    if (equipChoice == 0) {
                        // equipItem returning false shows the warning. The popup still closes.
                        if (!hero.equipItem((byte) (selectedSlot - 1))) warningVisible = true;
                    } else if (equipChoice == 1) {
                        hero.useItem((byte) (selectedSlot - 1));
                    } else if (equipChoice == 2) {
                        hero.dropItem((byte) (selectedSlot - 1));
                        // The dropped slot is now empty, so its name and description are blanked.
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
                if (key == -1 || key == '2') {
                    // Up from the top row jumps to the bottom row. For example slot 3 becomes 3 +
                    // 32 = 35, and down from 35 gives back 3.
                    if (selectedSlot <= 8) selectedSlot += (5 - 1) * 8;
                    else selectedSlot -= 8;
                }
                if (key == -2 || key == '8') {
                    if (selectedSlot > 8 * (5 - 1)) selectedSlot -= (5 - 1) * 8;
                    else selectedSlot += 8;
                }
                // Item info is reloaded after every key, so the text always matches the cursor
                // even when it did not move.
                loadItemInfo();
                if (key == -5 || key == -6 || key == '5') {
                    // An id of -1 marks an empty slot. The action popup opens only on an occupied
                    // one.
                    if (hero.inventory[selectedSlot - 1][0] != -1) {
                        equipPopup = true;
                    }
                }
                if (key == -7)
                    inventoryOpen = false;
            }
        } else if (canMove) {
            if (sellListOpen) {
                // While the sale confirmation is up it takes every key. Left means sell, right
                // means cancel, and confirm applies the choice.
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
                        // equipped[i][0] holds an inventory index. The check compares item ids, so
                        // every slot that holds the same id as an equipped item is refused, not
                        // only the equipped slot itself.
                        if (hero.equipped[i][0] != -1 && hero.inventory[selectedSlot - 1][0] == hero.inventory[hero.equipped[i][0]][0]) {
                            warningVisible = true;
                            return;
                        }
                    }
                    if (hero.inventory[selectedSlot - 1][0] != -1) {
                        try {
                            // itemList.txt is a run of records: byte id, UTF name, UTF text, int
                            // price. Records are skipped until the id matches.
                            dataStream = new DataInputStream(getClass().getResourceAsStream("/itemList.txt"));
                            while (true) {
                                if (dataStream.readByte() == hero.inventory[selectedSlot - 1][0]) {
                                    itemName = dataStream.readUTF();
                                    dataStream.readUTF();
                                    // The confirmation shows the name followed by a quarter of the
                                    // list price. For example, price 120 shows as "--30".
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
                // Leaving the sell list goes back to the shop's main menu, not to free movement.
                if (key == -7) {
                    sellListOpen = false;
                    shopMenuOpen = true;
                    this.releaseImages();
                }
                return;
            }
            if (buyListOpen) {
                handleSlotKey(key);
            } else if (serviceListOpen) {
                handleShopKey(key);
            } else if (shopMenuOpen) {
                // the inn (type 8) offers only three entries
                if (key == -3 || key == '4') {
                    if (npcType == 8) {
                        if (dialogChoice == 1) dialogChoice = 0;
                    } else if ((dialogChoice == 1) || (dialogChoice == 3)) {
                        dialogChoice--;
                    }
                }
                if (key == -4 || key == '6') {
                    if (npcType == 8) {
                        if (dialogChoice == 0) dialogChoice = 1;
                    } else if ((dialogChoice == 0) || (dialogChoice == 2)) {
                        dialogChoice++;
                    }
                }
                if ((key == -1 || key == '2') && (dialogChoice == 2 || dialogChoice == 3))
                    dialogChoice -= 2;
                if (key == -2 || key == '8') {
                    if (npcType == 8) {
                        if (dialogChoice == 0) dialogChoice = 2;
                    } else if ((dialogChoice == 0) || (dialogChoice == 1)) {
                        dialogChoice += 2;
                    }
                }
                // Unlike the other menus, this one confirms only on -5 or '5', not on -6.
                if (key == -5 || key == '5') {
                    switch (npcType) {
                        case 5:
                            switch (dialogChoice) {
                                case 0:
                                    // Shop types 5, 6 and 7 share this flow and differ only in the
                                    // list file. Entry 0 loads that list and fills the name and
                                    // description for the slot the cursor already points at.
                                    loadMenuImages();
                                    loadSlotFile("armList");
                                    dataStream = new DataInputStream(getClass().getResourceAsStream("/itemList.txt"));
                                    try {
                                        for (; ; ) {
                                            // Once the cursor lies past the end of the shop list,
                                            // the text is blanked instead of being searched.
                                            if ((selectedSlot - 1) >= shopItems.length) {
                                                itemName = "";
                                                itemDesc = "";
                                                break;
                                            }
                                            if (dataStream.readByte() == shopItems[selectedSlot - 1]) {
                                                itemName = dataStream.readUTF();
                                                // Here the second string is kept as the description.
                                                // The sell lookup skips it.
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
                                // Selling and the service entry both run on top of the inventory
                                // view, so inventoryOpen is set along with their own flag.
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
                                            if ((selectedSlot - 1) >= shopItems.length) {
                                                itemName = "";
                                                itemDesc = "";
                                                break;
                                            }
                                            if (dataStream.readByte() == shopItems[selectedSlot - 1]) {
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
                                            if ((selectedSlot - 1) >= shopItems.length) {
                                                itemName = "";
                                                itemDesc = "";
                                                break;
                                            }
                                            if (dataStream.readByte() == shopItems[selectedSlot - 1]) {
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
                                    // Resting restores full HP. At stages 9, 29 and 39 it also
                                    // moves the story on and rewrites the stats entries shown. The
                                    // checks run in sequence, but each new stage value is one that
                                    // no later check matches, so only one advance happens per
                                    // rest.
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
                                        storyFlag = 2;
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
                                        brightnessSetting = 0;
                                        hero.taskName = "向村人搜寻卡特的线索";
                                        stage = 40;
                                        // The image is loaded only the first time this stage is
                                        // reached.
                                        if (kuerImage == null) {
                                            kuerImage = loadImage("kuer");
                                        }
                                    }
                                    dirty = true;
                                    break;
                                case 1:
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
                // resetKeys clears the other directions first, so at most one direction flag is
                // set at a time.
                resetKeys();
                battleStarted = false;
                // The sprite and its shadow shift 16 px only when the facing actually flips. They
                // move together so they stay aligned.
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
                        if (playerFacingLeft ? Player2.rectsOverlap(sprites[i].x, sprites[i].y + sprites[i].height - 15, sprites[i].width, 8, hero.posX + 27, hero.posY + 55, 5, 10) : Player2.rectsOverlap(sprites[i].x, sprites[i].y + sprites[i].height - 15, sprites[i].width, 8, hero.posX + 15, hero.posY + 55, 5, 10)) {
                            // Only types 1..8 start a conversation. The first matching sprite
                            // wins.
                            if (sprites[i].type <= 0 || sprites[i].type > 8)
                                continue;
                            // The dialog frame images are loaded lazily because village movement
                            // can begin without them.
                            if (dialogImage == null)
                                dialogImage = loadImage("dialog");
                            if (dialogBorderImage == null)
                                dialogBorderImage = loadImage("dialogBorder");
                            npcType = sprites[i].type;
                            loadScript(npcType);
                            loadNextScriptPart();
                            loadPortrait(npcType);
                            dialogVisible = true;
                            npcDialog = true;
                            break;
                        }
                    }
                }
                if (key == -6) {
                    loadMenuImages();
                    menuOpen = true;
                    canMove = false;
                }
            }
        } else if (worldMapOpen) {
            if (travelConfirm) {
                if (innerAreaOpen) {
                    // Up and down switch between the outer (0) and inner (1) part only outside the
                    // village. Right selects 2, which means cancel.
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
                    // Chapter 0 always means returning to the village. Any choice except cancel
                    // travels back there.
                    if (chapter == 0) {
                        if (choiceIndex == 2) {
                            travelConfirm = false;
                            return;
                        }
                        // Every successful trip places the hero at (50, 50) facing right, with the
                        // shadow at the same point.
                        travelPending = true;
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
                        // The inner part of an area is numbered four above the outer part. For
                        // example, area 2 becomes chapter 6.
                        chapter += 4;
                        travelPending = true;
                        worldMapOpen = false;
                        travelConfirm = true;
                        hero.posX = 50;
                        hero.posY = 50;
                        hero.shadowX = 50;
                        hero.shadowY = 50;
                        hero.facingLeft = false;
                        return;
                    }
                    if (choiceIndex == 0) {
                        travelPending = true;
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
                // The map cursor cycles through chapters 0..4, wrapping at both ends.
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
                // The bottom text is set only for areas 1..4, because only they have an inner part
                // to offer.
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
            // During an attack, any key only triggers the follow-up of a launched type 4 attack.
            // No other input is taken until the attack ends.
            if (hero.attacking) {
                if (hero.attackType == 4 && !hero.zhanshangY && hero.launched) {
                    hero.launched = false;
                    hero.zhanshangY = true;
                }
                return;
            }
            // Keys '0', '*' and '#' fire the skills held in equipment slots 4, 3 and 5. Key '3'
            // uses the consumable in slot 2. Each works only when that slot holds something.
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
                        // Drops are 6x5 boxes. The reach box is 20x10 at the hero's feet (y + 60),
                        // offset 30 px when facing left.
                        if (playerFacingLeft ? Player2.rectsOverlap(effects[i].x, effects[i].y, 6, 5, hero.posX + 30, hero.posY + 60, 20, 10) : Player2.rectsOverlap(effects[i].x, effects[i].y, 6, 5, hero.posX, hero.posY + 60, 20, 10)) {
                            if (effects[i].kind == 3) {
                                if (hero.doubleGold) {
                                    // Kind 3 is gold. With doubleGold the amount is shifted left
                                    // once, so 15 becomes 30.
                                    hero.addGold(effects[i].amount << 1);
                                } else {
                                    hero.addGold(effects[i].amount);
                                }
                                effects[i].active = false;
                                return;
                            }
                            // Other kinds become item id 20 + kind. The drop stays on the ground
                            // when addItem returns false, but pickedUpCount is counted either way.
                            effects[i].active = !hero.addItem((byte) (20 + effects[i].kind), (byte) effects[i].amount);
                            hero.pickedUpCount++;
                            return;
                        }
                    }
                }
                hero.attackType = 0;
                hero.setState(4);
            } else if (key == -6) {
                // The menu cannot be opened during battle in chapter 10.
                if (chapter == 10) {
                    return;
                }
                loadMenuImages();
                menuOpen = true;
                battleMode = false;
            }
        }
    }

}
