/*
 * Holds the player's stats, a 40-row inventory and six equipment slots, and runs the player's
 * battle animation, attacks and damage popups against the enemy array and flags kept on the shared
 * GameCanvas. Buying, selling, equipping and consuming go through inventory row indexes: an
 * equipment slot stores a row, and the row stores an item id and a count. update measures the time
 * since its previous call, advances timers, popups, the flying shot and the current state's frame
 * sequence, and applies hits through attackEnemies; draw then renders the same state. setState
 * starts each animation, and update's second switch moves to idle or the previous state when a
 * sequence ends. Level-ups in gainExperience recompute base stats from the level.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mutable player model. Every method reads or writes its fields and the canvas handed to the
 * constructor, so that canvas must stay valid for the object's whole life.
 */
public final class Player2 {
    /**
     * Sprite sheet for the body. It stays null when /player.png cannot be loaded, because the
     * constructor only prints the exception.
     */
    Image playerImage;
    /**
     * Shadow origin, copied from posX and posY by move and by the resets. draw offsets the 27 x 15
     * shadow from it.
     */
    int shadowX;
    int shadowY;
    int money;
    /**
     * Player level from 1 to 50; gainExperience caps it at 50.
     */
    int level;
    /**
     * Running experience total. It is never reduced, so each threshold in expNeeded is a total and
     * not a per-level amount.
     */
    int experience;
    int expNeeded;
    /**
     * Exp bar length in pixels, experience * 160 / expNeeded: 2 of 4 points gives 80.
     */
    int expBarWidth;
    /**
     * Heals clamp it to maxHp, and takeDamage floors it at 0.
     */
    int hp;
    int maxHp;
    /**
     * HP bar length in pixels, hp * 33 / maxHp: hp 11 of 22 gives 363 / 22 = 16.
     */
    int hpBarWidth;
    int attack;
    int defense;
    int agility;
    int killCount;
    int maxCombo;
    int pickedUpCount;
    String taskName;
    /**
     * Six slots, each a pair whose first byte is an inventory row index, or -1 when empty.
     * equipItem routes ids 3 to 7 and 37 to 46 to slot 0, ids 8 to 19 to slot 1, ids 0 to 2 to
     * slot 2, and the rest to slots 3 to 5. The second byte is only ever set to -1.
     */
    byte[][] equipped;
    /**
     * Forty rows of [item id, count], both -1 for an empty row. Rows are not merged: addItem takes
     * the first empty row even when the same id is already held.
     */
    byte[][] inventory;
    /**
     * Top-left of the 52 x 72 body in screen pixels, kept in range by move.
     */
    int posX;
    int posY;
    private int width;
    protected int height;
    private GameCanvas canvas;
    /**
     * Effect image frame for hit reactions in state 11 and for the flame overlay in state 5. Type
     * 3 flips it between 0 and 1 on each qualifying update.
     */
    private int subFrame;
    /**
     * Index into playerImage for the body. The states copy it from spinFrames or attackFrames.
     */
    private int frame;
    /**
     * Position within the current frame list. When it reaches the list length, an attack ends and
     * the position wraps to 0.
     */
    private int step;
    /**
     * System time at the end of the last update. A value of 0 makes the next update seed it, so
     * that update adds no time.
     */
    private long lastTime;
    /**
     * Milliseconds added up toward the next 5 hp regen tick.
     */
    private long regenTimer;
    /**
     * Whether the last update ended a sequence. The second switch of update reads it to choose the
     * next state.
     */
    private boolean finished;
    boolean facingLeft;
    /**
     * Milliseconds spent in the current frame or phase. setState clears it, and most states clear
     * it again on each step.
     */
    private int elapsed;
    /**
     * Scratch distances written by attackEnemies for the test in progress.
     */
    private int horizDist;
    private int vertDist;
    /**
     * Used by attack types 11 and 13 in state 7. It is set once the falling or sliding object
     * reaches its mark, which switches update to the shake or to the exit slide.
     */
    private boolean armed;
    /**
     * Toggle for two-update phases in state 7. For the shake it records whether the offset is
     * currently applied; for type 12 it records that the object has passed its mark.
     */
    boolean shifted;
    /**
     * Phase 0 to 2 of the state 7 shake or of the three-strike sequence.
     */
    int phase;
    /**
     * Animation state: 1 holds frame 0, 2 loops spinFrames, 4 to 7 play attack sequences, 11 plays
     * a hit reaction, and 14 damages every enemy on entry. update's second switch decides what
     * follows each state.
     */
    int state;
    /**
     * State to return to after state 14 and the states handled by the default branch finish.
     * setState(2) stores 2 here.
     */
    int prevState;
    /**
     * True while an attack state from 4 to 7 is playing. It is cleared by setState and when a
     * sequence wraps.
     */
    boolean attacking;
    boolean effectActive;
    /**
     * Frame list for the current attack. setState replaces it for states 4 to 7, and update reads
     * it by step.
     */
    private byte[] attackFrames;
    /**
     * Frame list that state 2 cycles through every 150 ms.
     */
    private byte[] spinFrames;
    /**
     * Number of usable skill slots counted from slot 3, so slots 3 to slotCount + 2. draw picks
     * the arm offsets by whether it is 1, and reset derives attack from it.
     */
    int slotCount;
    /**
     * Chooses the damage and hit rules in attackEnemies and the timeline in update. Type 4 is the
     * charged shot of state 6, 8 the sweep of state 4, and 10 to 13 the state 7 sequences. The
     * constructor starts it at 4.
     */
    byte attackType;
    /**
     * While set and not charging, update moves the shot 8 px per update and tests it against
     * enemies. It is cleared by a hit that stops the shot or when the shot leaves the screen.
     */
    boolean projectileActive;
    /**
     * Position of the shot, the sweep line or the state 7 object, in screen pixels.
     */
    int projX;
    int projY;
    /**
     * Charge from 0 to 2 for the shot and the type 5 beam; the state 7 sequences raise it to 3. It
     * selects damage, hit tolerance, hit box size and sprite sheet.
     */
    byte chargeLevel;
    /**
     * True while the state 6 shot is held in place charging. The shot does not move while this is
     * set.
     */
    boolean charging;
    /**
     * Direction captured when the shot or sweep starts, so turning afterwards does not change its
     * path or flip.
     */
    private boolean projFacingLeft;
    /**
     * Cycles 0 to 2 for the bullet sheet while charging or flying. Type 5 in state 5 also counts
     * it up on every update for the beam flicker.
     */
    private int effectFrame;
    /**
     * Whether the muzzle flash, flame or blast overlay is drawn on frame 3 or frame 7.
     */
    private boolean showOverlay;
    /**
     * In state 11 it is set on entry and cleared after 100 ms for hit types 17 and 19. Their
     * effect image is drawn only while it is set.
     */
    private boolean showHint;
    /**
     * Counter that update zeroes each 2000 ms of built-up comboTime, and that states 8, 9, 10 and
     * 14 zero when they end.
     */
    int comboCount;
    int comboTime;
    /**
     * Hit type passed to takeDamage. State 11 picks its timing and effect image from it.
     */
    private int effectType;
    private boolean locked;
    /**
     * Set when a damage popup starts. update clears it once the last of the three popups expires.
     */
    private boolean showDamage;
    /**
     * Three damage popup slots. A slot is free while its Y is 0; takeDamage fills the first free
     * slot at Y offsets 10, 15 and 20 below posY and reuses slot 1 when all three are busy. Each
     * popup rises 1 px per update for 20 updates.
     */
    private int popup1X;
    private int popup1Y;
    private int popup2X;
    private int popup2Y;
    private int popup3X;
    private int popup3Y;
    private int popup1Frame;
    private int popup2Frame;
    private int popup3Frame;
    private int popup1Value;
    private int popup2Value;
    private int popup3Value;
    /**
     * Three heal popup slots that work like the damage slots. The heal amount goes into the value
     * field of the first slot whose Y is 0, and placeHealPopup then positions that same slot.
     */
    private boolean showHeal;
    private int heal1X;
    private int heal1Y;
    private int heal2X;
    private int heal2Y;
    private int heal3X;
    private int heal3Y;
    private int heal1Frame;
    private int heal2Frame;
    private int heal3Frame;
    private int heal1Value;
    private int heal2Value;
    private int heal3Value;
    /**
     * Recomputed as 5 + agility / 2 by applyEquipBonuses and on each level-up: agility 1 gives 5.
     */
    int dropRate;
    /**
     * Set by equipping id 8 and cleared by unequipItem. id 16 does the same for doubleGold.
     */
    boolean doubleExp;
    /**
     * Set by id 15. While it is set, update adds 5 hp every 5000 ms.
     */
    private boolean regenerating;
    boolean doubleGold;
    /**
     * Set by id 17. While it is set, takeDamage does not switch to the hit reaction state 11.
     */
    private boolean guarding;
    /**
     * Set by id 18. It lets takeDamage refill hp once at 0; that also removes the row in slot 1
     * and clears this flag.
     */
    private boolean reviveReady;
    /**
     * Glow set by level-ups and by the revive. update then moves pulseFrame to 1, 2 and 3 at 100,
     * 200 and 300 ms, and stops the glow at 400 ms.
     */
    private boolean pulsing;
    private long pulseTime;
    private byte pulseFrame;
    private boolean cheatActive;

    /**
     * Builds a level 1 player tied to canvas. Both tables are filled with -1 so every slot and row
     * starts empty, and the body sheet is loaded from resources. The bars are computed before
     * setState(1) puts the body on frame 0.
     */
    public Player2(GameCanvas canvas) {
        this.playerImage = null;
        this.taskName = "\u65e0\u4efb\u52a1";
        this.attackFrames = null;
        // State 2 cycles these four body frames.
        this.spinFrames = new byte[]{10, 11, 12, 13};
        // One usable skill slot, slot 3, to start.
        this.slotCount = 1;
        this.attackType = 4;
        this.canvas = canvas;
        this.equipped = new byte[6][2];

        int slot;
        // Mark all six slots empty. -1 is the marker every slot lookup tests.
        for(slot = 0; slot < this.equipped.length; ++slot) {
            this.equipped[slot][0] = -1;
            this.equipped[slot][1] = -1;
        }

        this.inventory = new byte[40][2];

        // Mark every row empty so that addItem sees 40 free rows.
        for(slot = 0; slot < this.inventory.length; ++slot) {
            this.inventory[slot][0] = -1;
            this.inventory[slot][1] = -1;
        }

        // On failure the exception is only printed, and playerImage stays null.
        try {
            this.playerImage = Image.createImage("/player.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Level 1 base stats. gainExperience replaces them from the level formulas on each
        // level-up.
        this.hp = 22;
        this.maxHp = 22;
        this.level = 1;
        this.attack = 13;
        this.defense = 12;
        this.agility = 1;
        this.experience = 0;
        // Level 1's threshold, from the same formula as gainExperience: 1 / 2 + 1 + 2 + 1 = 4.
        this.expNeeded = 4;
        this.money = 1000;
        // hp 22 of 22 gives a full 33 px bar, and 0 of 4 experience gives an empty exp bar.
        this.updateHpBar();
        this.updateExpBar();
        // posX and posY are still 0 here, so the shadow starts at the origin until the first move
        // or reset.
        this.shadowX = this.posX;
        this.shadowY = this.posY;
        this.width = 52;
        this.height = 72;
        // prevState is set first so that a later return to the previous state goes to state 1.
        this.prevState = 1;
        this.setState(1);
    }

    /**
     * Setting cheatActive keeps takeDamage from starting the ending sequence at 0 hp. The
     * 65000 experience lifts the player straight to level 50.
     */
    final void applyCheat() {
        this.cheatActive = true;
        this.gainExperience(65000);
        // Each addItem takes its own row, 21 rows in all here. Once all 40 rows are full, later
        // adds are dropped silently because the false result is ignored.
        this.addItem((byte)23, (byte)99);
        this.addItem((byte)24, (byte)99);
        this.addItem((byte)25, (byte)99);
        this.addItem((byte)26, (byte)99);
        this.addItem((byte)27, (byte)99);
        this.addItem((byte)28, (byte)99);
        this.addItem((byte)29, (byte)99);
        this.addItem((byte)30, (byte)99);
        this.addItem((byte)31, (byte)99);
        this.addItem((byte)33, (byte)99);
        this.addItem((byte)34, (byte)99);
        this.addItem((byte)35, (byte)99);
        this.addItem((byte)36, (byte)99);
        this.addItem((byte)15, (byte)1);
        this.addItem((byte)2, (byte)99);
        this.addItem((byte)1, (byte)99);
        this.addItem((byte)17, (byte)1);
        this.addItem((byte)19, (byte)1);
        this.addItem((byte)20, (byte)1);
        this.addItem((byte)21, (byte)1);
        this.addItem((byte)22, (byte)1);
    }

    /**
     * Resets progress for a new game: a new empty inventory, level 1 stats and 500 money.
     */
    final void restart() {
        this.inventory = new byte[40][2];

        int slot;
        for(slot = 0; slot < this.inventory.length; ++slot) {
            this.inventory[slot][0] = -1;
            this.inventory[slot][1] = -1;
        }

        this.hp = 22;
        this.maxHp = 22;
        this.level = 1;
        this.attack = 13;
        this.defense = 12;
        this.agility = 1;
        this.experience = 0;
        // Level 1's threshold, from the same formula as gainExperience: 1 / 2 + 1 + 2 + 1 = 4.
        this.expNeeded = 4;
        this.money = 500;
        // Also puts the canvas back to display mode 1 and zoom 1.
        this.canvas.displayMode = 1;
        this.canvas.displayZoom = 1;
        this.updateHpBar();
        this.updateExpBar();
    }

    /**
     * Scales hp to the 33 px bar and marks the canvas dirty so it is repainted. A zero maxHp
     * throws ArithmeticException, which is caught and leaves the previous width; the dirty flag is
     * still set.
     */
    final void updateHpBar() {
        try {
            this.hpBarWidth = this.hp * 33 / this.maxHp;
        } catch (Exception e) {
        }

        this.canvas.dirty = true;
    }

    /**
     * Same as updateHpBar for the 160 px exp bar: experience 5 of 13 gives 800 / 13 = 61.
     */
    private void updateExpBar() {
        try {
            this.expBarWidth = this.experience * 160 / this.expNeeded;
        } catch (Exception e) {
        }

        this.canvas.dirty = true;
    }

    /**
     * Sets up a fixed scene: 200 max hp with 20 hp, and the player and shadow at (50, 50). It buys
     * item 26, which spends its price, then equips rows 0 to 5 in turn and has the canvas load
     * skill images for each loop index.
     */
    final void startBattle() {
        this.maxHp = 200;
        this.hp = 20;
        this.posX = 50;
        this.posY = 50;
        this.shadowX = 50;
        this.shadowY = 50;
        this.purchaseItem((byte)26);
        this.equipItem((byte)0);

        // Row 0 is offered twice. The second call is refused, because its slot is already taken or
        // the row already sits in a skill slot.
        for(byte index = 0; index < 6; ++index) {
            this.equipItem(index);
            this.canvas.loadSkillImages(index);
        }

        // 20 of 200 hp gives a 660 / 200 = 3 px bar.
        this.updateHpBar();
    }

    /**
     * Puts inventory row index into the slot its item id belongs to, adds the row's bonus and
     * returns true, or returns false when that slot is taken. index is a row, not an item id: the
     * switch reads the id from inventory[index][0]. A row whose id is -1, or any id not listed,
     * goes to the skill slots.
     */
    final boolean equipItem(byte index) {
        boolean result = true;
        switch(this.inventory[index][0]) {
            case 0:
            case 1:
            case 2:
                // Ids 0 to 2 share slot 2, which useConsumable draws from.
                if (this.equipped[2][0] == -1) {
                    this.equipped[2][0] = index;
                } else {
                    result = false;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
                // Ids 3 to 7 and 37 to 46 share slot 0. Each of them adds defense in
                // applyEquipBonuses.
                if (this.equipped[0][0] == -1) {
                    this.equipped[0][0] = index;
                } else {
                    result = false;
                }
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // Ids 8 to 19 share slot 1. takeDamage removes the row held here when the revive
                // flag fires.
                if (this.equipped[1][0] == -1) {
                    this.equipped[1][0] = index;
                } else {
                    result = false;
                }
                break;
            // Ids 20 to 22 are never equipped. False is returned, and no bonus is added.
            case 20:
            case 21:
            case 22:
                result = false;
                break;
            default:
                // Skill slots: refuse when every usable slot from 3 to slotCount + 2 is full. Any
                // slotCount other than 1 or 2 is treated as three slots. These early returns skip
                // the bonus step.
                if (this.slotCount == 1) {
                    if (this.equipped[3][0] != -1) {
                        return false;
                    }
                } else if (this.slotCount == 2) {
                    if (this.equipped[3][0] != -1 && this.equipped[4][0] != -1) {
                        return false;
                    }
                } else if (this.equipped[3][0] != -1 && this.equipped[4][0] != -1 && this.equipped[5][0] != -1) {
                    return false;
                }

                // The same row may sit in only one skill slot.
                int slot;
                for(slot = 3; slot < this.slotCount + 3; ++slot) {
                    if (this.equipped[slot][0] == index) {
                        return false;
                    }
                }

                // Fill the lowest free slot and load the skill images for its item id. The checks
                // above leave at least one usable slot free.
                for(slot = 3; slot < this.slotCount + 3; ++slot) {
                    if (this.equipped[slot][0] == -1) {
                        this.equipped[slot][0] = index;
                        this.canvas.loadSkillImages(this.inventory[index][0]);
                        break;
                    }
                }
        }

        // Only the row just placed adds its bonus; a refusal in slots 0 to 2 adds nothing.
        if (result) {
            this.applyEquipBonuses(index);
        }
        return result;
    }

    final void applyEquipBonuses(byte row) {
        // Row -1 adds the bonus of every occupied slot; any other row adds only the bonus of the
        // slot holding it. unequipItem takes back the bonus of a single item.
        for(int slot = 0; slot < 6; ++slot) {
            if (this.equipped[slot][0] != -1 && (row == -1 || this.equipped[slot][0] == row)) {
                // Bonuses by item id: 3 to 7 and 37 to 46 add flat defense, and 12 to 14 add 20
                // agility, attack or defense. 9 to 11 double or halve attack and defense. 8 and 15
                // to 18 set flags, and 11 and 19 write scrollStep. Any other id changes nothing.
                switch(this.inventory[this.equipped[slot][0]][0]) {
                    case 3:
                        this.defense += 5;
                        break;
                    case 4:
                        this.defense += 10;
                        break;
                    case 5:
                        this.defense += 15;
                        break;
                    case 6:
                        this.defense += 20;
                        break;
                    case 7:
                        this.defense += 30;
                        break;
                    case 8:
                        this.doubleExp = true;
                        break;
                    case 9:
                        // Id 9 trades defense for attack: defense 12 becomes 12 - 6 = 6, and
                        // attack 13 becomes 26. unequipItem's case 9 doubles defense and halves
                        // attack to return 6 and 26 to 12 and 13.
                        this.defense -= this.defense / 2;
                        this.attack += this.attack;
                        break;
                    case 10:
                        // Id 10 is the reverse: defense 12 becomes 24, and attack 13 becomes 13 -
                        // 6 = 7.
                        this.defense += this.defense;
                        this.attack -= this.attack / 2;
                        break;
                    case 11:
                        // Id 11 doubles both: defense 12 becomes 24, and attack 13 becomes 26.
                        this.defense += this.defense;
                        this.attack += this.attack;
                        // Ids 11 and 19 both write canvas.scrollStep. Whichever of them sits in
                        // the later slot of this loop decides the value.
                        this.canvas.scrollStep = 1;
                        break;
                    case 12:
                        this.agility += 20;
                        break;
                    case 13:
                        this.attack += 20;
                        break;
                    case 14:
                        this.defense += 20;
                        break;
                    case 15:
                        this.regenerating = true;
                        break;
                    case 16:
                        this.doubleGold = true;
                        break;
                    case 17:
                        this.guarding = true;
                        break;
                    case 18:
                        this.reviveReady = true;
                        break;
                    case 19:
                        this.canvas.scrollStep = 4;
                        break;
                    case 37:
                        this.defense += 30;
                        break;
                    case 38:
                        this.defense += 40;
                        break;
                    case 39:
                        this.defense += 50;
                        break;
                    case 40:
                        this.defense += 60;
                        break;
                    case 41:
                        this.defense += 80;
                        break;
                    case 42:
                        this.defense += 80;
                        break;
                    case 43:
                        this.defense += 95;
                        break;
                    case 44:
                        this.defense += 110;
                        break;
                    case 45:
                        this.defense += 125;
                        break;
                    case 46:
                        this.defense += 150;
                }
            }
        }

        // Drop rate follows agility after any change: agility 1 plus id 12 gives 21, so 5 + 21 / 2
        // = 15.
        this.dropRate = 5 + this.agility / 2;
    }

    /**
     * Takes amount from the row's count and clears the row through removeItem at 0 or below, so a
     * count of 3 less 5 also empties it.
     */
    final void consumeItem(byte index, byte amount) {
        this.inventory[index][1] -= amount;
        if (this.inventory[index][1] <= 0) {
            this.removeItem(index);
        }
    }

    /**
     * Frees the first slot holding row index, then takes back the bonus that applyEquipBonuses
     * added for the row's item id.
     */
    final void unequipItem(byte index) {
        int slot;
        for(slot = 0; slot < this.equipped.length; ++slot) {
            if (this.equipped[slot][0] == index) {
                this.equipped[slot][0] = -1;
                break;
            }
        }

        // A row that is not worn has no bonus to take back.
        if (slot == this.equipped.length) {
            return;
        }

        // Each case undoes its add: flat amounts are subtracted, flags are cleared, and ids 11 and
        // 19 set scrollStep to 2. For id 11, defense 24 and attack 26 halve back to 12 and 13.
        switch(this.inventory[index][0]) {
            case 3:
                this.defense -= 5;
                return;
            case 4:
                this.defense -= 10;
                return;
            case 5:
                this.defense -= 15;
                return;
            case 6:
                this.defense -= 20;
                return;
            case 7:
                this.defense -= 30;
                return;
            case 8:
                this.doubleExp = false;
                return;
            case 9:
                this.defense += this.defense;
                this.attack -= this.attack / 2;
                return;
            case 10:
                this.defense -= this.defense / 2;
                this.attack += this.attack;
                return;
            case 11:
                this.defense -= this.defense / 2;
                this.attack -= this.attack / 2;
                this.canvas.scrollStep = 2;
                return;
            case 12:
                this.agility -= 20;
                return;
            case 13:
                this.attack -= 20;
                return;
            case 14:
                this.defense -= 20;
                return;
            case 15:
                this.regenerating = false;
                return;
            case 16:
                this.doubleGold = false;
                return;
            case 17:
                this.guarding = false;
                return;
            case 18:
                this.reviveReady = false;
                return;
            case 19:
                this.canvas.scrollStep = 2;
                return;
            case 37:
                this.defense -= 30;
                return;
            case 38:
                this.defense -= 40;
                return;
            case 39:
                this.defense -= 50;
                return;
            case 40:
                this.defense -= 60;
                return;
            case 41:
                this.defense -= 80;
                return;
            case 42:
                this.defense -= 80;
                return;
            case 43:
                this.defense -= 95;
                return;
            case 44:
                this.defense -= 110;
                return;
            case 45:
                this.defense -= 125;
                return;
            case 46:
                this.defense -= 150;
            default:
        }
    }

    /**
     * Frees the first slot holding row index and marks the row empty. No stat bonus changes here;
     * unequipItem is the path that takes one back. It runs when a count runs out, on a sale and
     * for the revive.
     */
    final void removeItem(byte index) {
        for(int slot = 0; slot < this.equipped.length; ++slot) {
            if (this.equipped[slot][0] == index) {
                this.equipped[slot][0] = -1;
                break;
            }
        }

        this.inventory[index][0] = -1;
        this.inventory[index][1] = -1;
    }

    // Returns 1 when money is short, 2 when the inventory is full, 3 on success
    final byte purchaseItem(byte itemId) {
        // A balance of 0 or less is refused before any price lookup, even for an item that would
        // cost nothing.
        if (this.money <= 0) {
            return 1;
        } else {
            int price = 0;
            DataInputStream stream = null;

            try {
                // /itemList.txt is a run of records, each one id byte, two UTF strings and an int
                // price. The loop reads records in order until the id matches, then keeps that
                // price.
                stream = new DataInputStream(this.getClass().getResourceAsStream("/itemList.txt"));

                while(true) {
                    // Reading past the last record without a match throws EOFException, which is
                    // caught below. An id with no record therefore keeps price 0 and is added at
                    // no cost.
                    if (stream.readByte() == itemId) {
                        stream.readUTF();
                        stream.readUTF();
                        price = stream.readInt();
                        stream.close();
                        break;
                    }

                    stream.readUTF();
                    stream.readUTF();
                    stream.readInt();
                }
            } catch (Exception e) {
                // Close the stream after a failed read. Errors from close are dropped.
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }

            // With money 1000 and price 300, the item is added, money drops to 700, and 3 is
            // returned.
            if (this.money < price) {
                return 1;
            } else {
                // The quantity bought depends on the id: 5 for 0 and 1, 20 for 23, 24, 28 and 30,
                // 99 for 25, 10 for 26, 27, 31 and 32, and 1 for the rest. A full inventory
                // returns 2 before any money is taken.
                switch(itemId) {
                    case 0:
                    case 1:
                        if (!this.addItem(itemId, (byte)5)) {
                            return 2;
                        }
                        break;
                    case 23:
                    case 24:
                    case 28:
                    case 30:
                        if (!this.addItem(itemId, (byte)20)) {
                            return 2;
                        }
                        break;
                    case 25:
                        if (!this.addItem(itemId, (byte)99)) {
                            return 2;
                        }
                        break;
                    case 26:
                    case 27:
                    case 31:
                    case 32:
                        if (!this.addItem(itemId, (byte)10)) {
                            return 2;
                        }
                        break;
                    default:
                        if (!this.addItem(itemId, (byte)1)) {
                            return 2;
                        }
                }

                this.money -= price;
                return 3;
            }
        }
    }

    /**
     * Writes itemId with its default count straight into row index, overwriting whatever the row
     * held and leaving the slots unchanged. Counts: 20 for 23, 24, 28 and 30, 99 for 25, 10 for
     * 26, 27 and 32, and 1 for any other id.
     */
    public final void initItemSlot(byte itemId, byte index) {
        this.inventory[index][0] = itemId;
        switch(itemId) {
            case 23:
            case 24:
            case 28:
            case 30:
                this.inventory[index][1] = 20;
                break;
            case 25:
                this.inventory[index][1] = 99;
                break;
            case 26:
            case 27:
            case 32:
                this.inventory[index][1] = 10;
                break;
            default:
                this.inventory[index][1] = 1;
        }

    }

    /**
     * Refunds a quarter of the listed price with integer division, then clears the row: price 300
     * pays 75, and price 30 pays 7. When the id has no record, the lookup ends in the catch with
     * nothing paid, and the row is still removed.
     */
    final void sellItem(byte itemId, byte index) {
        DataInputStream stream = null;

        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/itemList.txt"));

            while(true) {
                if (stream.readByte() == itemId) {
                    stream.readUTF();
                    stream.readUTF();
                    this.addMoney(stream.readInt() / 4);
                    stream.close();
                    break;
                }

                stream.readUTF();
                stream.readUTF();
                stream.readInt();
            }
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }

        this.removeItem(index);
    }

    /**
     * Adds only while the balance is under 9999. The check comes before the add, so 9990 plus 75
     * ends at 10065, and a balance of 9999 or more gains nothing.
     */
    final void addMoney(int amount) {
        if (this.money < 9999) {
            this.money += amount;
        }

    }

    /**
     * Positions the first heal popup whose Y is 0, using the damage popups' slot order and
     * offsets. X is 20 px right of posX when facing left and 10 px left of it when facing right; Y
     * is 10, 15 or 20 px below posY. When all three slots are busy, slot 1 starts again.
     */
    private void placeHealPopup() {
        if (this.heal1Y == 0) {
            if (this.facingLeft) {
                this.heal1X = this.posX + 20;
            } else {
                this.heal1X = this.posX - 10;
            }

            this.heal1Y = this.posY + 10;
        } else if (this.heal2Y == 0) {
            if (this.facingLeft) {
                this.heal2X = this.posX + 20;
            } else {
                this.heal2X = this.posX - 10;
            }

            this.heal2Y = this.posY + 15;
        } else if (this.heal3Y == 0) {
            this.heal3Y = this.posY + 20;
            if (this.facingLeft) {
                this.heal3X = this.posX + 20;
            } else {
                this.heal3X = this.posX - 10;
            }
        } else {
            if (this.facingLeft) {
                this.heal1X = this.posX + 20;
            } else {
                this.heal1X = this.posX - 10;
            }

            this.heal1Y = this.posY + 10;
        }

    }

    /**
     * Applies consumable kind: 0 heals 50, 1 heals 200, and 2 sends the player back to the village
     * on stages below 66. Afterwards one unit is taken from the row held in slot 2, whatever kind
     * was passed, and that row is removed when its count reaches 0.
     */
    final void useConsumable(byte kind) {
        switch(kind) {
            case 0:
                // The heal goes into the first free popup slot, which placeHealPopup then
                // positions. hp is clamped: 20 of 22 plus 50 gives 70, cut to 22.
                if (this.heal1Y == 0) {
                    this.heal1Value = 50;
                    this.hp += this.heal1Value;
                } else if (this.heal2Y == 0) {
                    this.heal2Value = 50;
                    this.hp += this.heal2Value;
                } else if (this.heal3Y == 0) {
                    this.heal3Value = 50;
                    this.hp += this.heal3Value;
                }

                if (this.hp > this.maxHp) {
                    this.hp = this.maxHp;
                }

                this.showHeal = true;
                this.placeHealPopup();
                this.updateHpBar();
                break;
            case 1:
                if (this.heal1Y == 0) {
                    this.heal1Value = 200;
                    this.hp += this.heal1Value;
                } else if (this.heal2Y == 0) {
                    this.heal2Value = 200;
                    this.hp += this.heal2Value;
                } else if (this.heal3Y == 0) {
                    this.heal3Value = 200;
                    this.hp += this.heal3Value;
                }

                if (this.hp > this.maxHp) {
                    this.hp = this.maxHp;
                }

                this.showHeal = true;
                this.placeHealPopup();
                this.updateHpBar();
                break;
            case 2:
                // On stage 66 and above nothing happens here, but the unit below is still
                // consumed.
                if (this.canvas.stage < 66) {
                    this.canvas.battleMode = false;
                    this.canvas.returningToVillage = true;
                    this.canvas.circleTransition = true;
                    this.canvas.travelConfirm = false;
                }
        }

        // This reads the row stored in slot 2, so slot 2 must not be empty when useConsumable is
        // called.
        --this.inventory[this.equipped[2][0]][1];
        if (this.inventory[this.equipped[2][0]][1] <= 0) {
            this.removeItem(this.equipped[2][0]);
        }

    }

    /**
     * Adds experience and levels up while the total reaches expNeeded. Nothing happens once the
     * level is 50.
     */
    final void gainExperience(int amount) {
        if (this.level != 50) {
            this.experience += amount;
            // One call can climb several levels, because the loop runs while the running total
            // still reaches the new threshold. The 65000 granted by applyCheat passes level
            // 49's threshold of 61324 but not level 50's 65101, so it stops at level 50.
            while (this.experience >= this.expNeeded) {
                ++this.level;
                if (this.level > 50) {
                    this.level = 50;
                    // Level cap reached: no further level-ups possible
                    break;
                } else {
                    // Level 2 gives agility 2, maxHp 8 / 7 + 4 + 20 = 25, attack 0 + 6 + 10 = 16,
                    // defense 0 + 4 + 10 = 14, and a next threshold of 4 + 4 + 4 + 1 = 13. At
                    // level 50 the same formulas give 834 hp, 410 attack and 266 defense. hp
                    // refills to the new maximum.
                    this.agility = this.level;
                    this.maxHp = (this.level * this.level << 1) / 7 + (this.level << 1) + 20;
                    this.hp = this.maxHp;
                    this.attack = this.level * this.level / 10 + 3 * this.level + 10;
                    this.defense = this.level * this.level / 16 + 2 * this.level + 10;
                    this.expNeeded = this.level * this.level * this.level / 2 + this.level * this.level + 2 * this.level + 1;
                    this.dropRate = 5 + this.agility / 2;
                }

                // Starts the glow for each level gained. At the cap, the loop breaks before
                // reaching this line.
                this.pulsing = true;
                this.updateHpBar();
            }

            this.updateExpBar();
        }
    }

    /**
     * Puts itemId and amount in the first empty row and returns true, or returns false when all 40
     * rows are in use. It does not merge with a row that already holds the same id.
     */
    final boolean addItem(byte itemId, byte amount) {
        for(int index = 0; index < this.inventory.length; ++index) {
            if (this.inventory[index][0] == -1) {
                this.inventory[index][0] = itemId;
                this.inventory[index][1] = amount;
                return true;
            }
        }

        return false;
    }

    /**
     * Resets the player to (50, 50), hides the popups and empties the slots. It then fills every
     * one of the 40 rows with item 26 at count 10, so addItem fails until a row is freed. hp
     * becomes 100 with maxHp unchanged, experience 0 of 100, and attack slotCount * 10 + 10, which
     * is 20 for one slot.
     */
    final void reset(int unusedX, int unusedY) {
        this.posX = 50;
        this.posY = 50;
        this.shadowX = 50;
        this.shadowY = 50;
        this.locked = false;
        this.showDamage = false;
        this.showHeal = false;
        this.equipped = new byte[6][2];

        int slot;
        for(slot = 0; slot < this.equipped.length; ++slot) {
            this.equipped[slot][0] = -1;
            this.equipped[slot][1] = -1;
        }

        this.inventory = new byte[40][2];

        for(slot = 0; slot < this.inventory.length; ++slot) {
            this.inventory[slot][0] = 26;
            this.inventory[slot][1] = 10;
        }

        this.hp = 100;
        this.experience = 0;
        this.expNeeded = 100;
        this.updateExpBar();
        this.updateHpBar();
        // Clears facing and the timers. lastTime 0 makes the next update start its clock fresh.
        this.facingLeft = false;
        this.elapsed = 0;
        this.effectActive = false;
        this.lastTime = 0L;
        this.attack = this.slotCount * 10 + 10;
        this.prevState = 1;
        this.setState(1);
    }

    /**
     * Subtracts damage minus defense from hp, at least 1, shows the amount in a popup, handles hp
     * reaching 0 and may start the hit reaction. Damage 20 against defense 12 takes 8; damage 10
     * against defense 12 takes 1.
     */
    final void takeDamage(int damage, int hitType) {
        int taken;
        if ((taken = damage - this.defense) > 0) {
            this.hp -= taken;
        } else if (taken == 0) {
            --this.hp;
            taken = 1;
        } else if (taken < 0) {
            --this.hp;
            taken = 1;
        }

        this.updateHpBar();
        this.showDamage = true;
        // Popup slot choice: the first slot whose Y is 0, otherwise slot 1 is reused.
        if (this.popup1Y == 0) {
            if (this.facingLeft) {
                this.popup1X = this.posX + 20;
            } else {
                this.popup1X = this.posX - 10;
            }

            this.popup1Y = this.posY + 10;
            this.popup1Value = taken;
        } else if (this.popup2Y == 0) {
            if (this.facingLeft) {
                this.popup2X = this.posX + 20;
            } else {
                this.popup2X = this.posX - 10;
            }

            this.popup2Y = this.posY + 15;
            this.popup2Value = taken;
        } else if (this.popup3Y == 0) {
            this.popup3Y = this.posY + 20;
            if (this.facingLeft) {
                this.popup3X = this.posX + 20;
            } else {
                this.popup3X = this.posX - 10;
            }

            this.popup3Value = taken;
        } else {
            if (this.facingLeft) {
                this.popup1X = this.posX + 20;
            } else {
                this.popup1X = this.posX - 10;
            }

            this.popup1Y = this.posY + 10;
            this.popup1Value = taken;
        }

        // Stored for state 11, which picks its timing and image from it.
        this.effectType = hitType;
        // At 0 hp in chapter 10, the music stops and the opening scene is flagged. In other
        // chapters, the revive item refills hp and returns early, skipping the reaction; without
        // it, the ending begins.
        if (this.hp <= 0) {
            this.hp = 0;
            if (this.canvas.chapter == 10) {
                this.canvas.stopMusic();
                this.canvas.openingActive = true;
                this.canvas.battleMode = false;
            } else {
                if (this.reviveReady) {
                    this.hp = this.maxHp;
                    // Slot 1 holds the revive item, and removing its row also frees the slot. The
                    // flag is cleared directly, because removeItem takes back no bonus.
                    this.removeItem(this.equipped[1][0]);
                    this.reviveReady = false;
                    this.pulsing = true;
                    this.updateHpBar();
                    return;
                }

                // The ending sequence starts only while applyCheat has not run. After that, hp
                // simply stays at 0 here.
                if (!this.cheatActive) {
                    this.canvas.battleMode = false;
                    GameCanvas.canMove = false;
                    this.canvas.dialogBorderImage = GameCanvas.loadImage("dialogBorder");
                    this.canvas.dialogImage = GameCanvas.loadImage("dialog");
                    this.canvas.playerHeadImage = GameCanvas.loadImage("playerHead");
                    this.canvas.ending = true;
                }
            }
        }

        // Without the guard flag, the player enters the hit reaction unless canvas.randomInt(100)
        // returns 0 or less.
        if (!this.guarding) {
            if (this.canvas.randomInt(100) <= 0) {
                return;
            }

            this.setState(11);
        }

    }

    /**
     * Shifts the player, moves the shadow with it, clamps the position to the screen and updates
     * canvas.battleStarted.
     */
    final void move(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
        this.shadowX = this.posX;
        this.shadowY = this.posY;
        // The horizontal range keeps at least half of the 52 px body on screen: posX runs from -26
        // to screenWidth - 26.
        if (this.posX <= -this.width / 2) {
            this.posX = -this.width / 2;
        }

        if (this.posX >= this.canvas.screenWidth - this.width / 2) {
            this.posX = this.canvas.screenWidth - this.width / 2;
        }

        // battleStarted is set when the player has gone far enough in the facing direction: at or
        // past half the screen width facing right, or at or before a quarter of it facing left.
        // With screenWidth 240 that is posX 120 or more, or 60 or less.
        if (!this.facingLeft) {
            if (this.posX >= this.canvas.screenWidth / 2) {
                this.canvas.battleStarted = true;
            } else {
                this.canvas.battleStarted = false;
            }
        } else if (this.posX <= this.canvas.screenWidth / 4) {
            this.canvas.battleStarted = true;
        } else {
            this.canvas.battleStarted = false;
        }

        // The vertical limits come from canvas.minY and canvas.maxY. The top may sit up
        // to half the 72 px height above minY, and the bottom edge may not pass maxY.
        if (this.posY <= this.canvas.minY - this.height / 2) {
            this.posY = this.canvas.minY - this.height / 2;
        }

        if (this.posY >= this.canvas.maxY - this.height) {
            this.posY = this.canvas.maxY - this.height;
        }

    }

    /**
     * Enters newState and resets the per-state timers and flags: elapsed, step, attacking,
     * showHint, charging and showOverlay. Each case then sets the start frame and any start
     * position, and update runs the sequence from there. Writing state directly would keep the old
     * elapsed and step.
     */
    final void setState(int newState) {
        this.state = newState;
        this.elapsed = 0;
        this.attacking = false;
        this.step = 0;
        this.showHint = false;
        this.charging = false;
        this.showOverlay = false;
        switch(this.state) {
            case 1:
                this.frame = 0;
                return;
            case 2:
                // State 2 records itself as prevState, so attack states ended by update's default
                // branch return to it.
                this.frame = this.spinFrames[0];
                this.prevState = this.state;
                return;
            case 3:
            default:
                return;
            case 4:
                this.projFacingLeft = this.facingLeft;
                this.attacking = true;
                if (this.attackType == 8) {
                    if (this.facingLeft) {
                        this.projX = this.posX - 40;
                    } else {
                        this.projX = this.posX + 40;
                    }

                    this.projY = this.posY + 18;
                }

                this.canvas.resetKeys();
                // In update, frame 3 is the held frame and frame 4 is the hit frame.
                this.attackFrames = new byte[]{1, 2, 3, 4, 5, 2, 1};
                this.frame = this.attackFrames[0];
                return;
            case 5:
                this.attacking = true;
                this.chargeLevel = 0;
                this.canvas.resetKeys();
                // Frame 7 is held, and for most types the hit lands on frame 9.
                this.attackFrames = new byte[]{10, 6, 7, 9, 8, 6, 10};
                this.frame = this.attackFrames[0];
                return;
            case 6:
                this.projFacingLeft = this.facingLeft;
                // Type 4 places the uncharged shot at the muzzle, 10 px left of posX facing left
                // or 25 px right of it facing right.
                if (this.attackType == 4) {
                    if (this.facingLeft) {
                        this.projX = this.posX - 10;
                    } else {
                        this.projX = this.posX + 25;
                    }

                    this.projY = this.posY;
                    this.chargeLevel = 0;
                }

                this.attacking = true;
                this.canvas.resetKeys();
                // Step 2 (frame 16) starts the charge, and frame 17 pushes the player back.
                this.attackFrames = new byte[]{14, 15, 16, 17, 18, 14};
                this.frame = this.attackFrames[0];
                return;
            case 7:
                this.attacking = true;
                this.armed = false;
                this.chargeLevel = 0;
                // Each state 7 type starts its object at its own entry point: type 10 at x -158
                // below the bottom edge, type 11 above the screen at (20, -92), type 12 above at
                // (0, -143), and type 13 to the left at (-100, 80).
                if (this.attackType == 10) {
                    this.projX = -158;
                    this.projY = this.canvas.screenHeight + 149;
                } else if (this.attackType == 11) {
                    this.projX = 20;
                    this.projY = -92;
                } else if (this.attackType == 12) {
                    this.projX = 0;
                    this.projY = -143;
                } else if (this.attackType == 13) {
                    this.projX = -100;
                    this.projY = 80;
                }

                this.canvas.resetKeys();
                // Frame 19 is held while the type's sequence runs.
                this.attackFrames = new byte[]{1, 2, 4, 19, 4, 2, 1};
                this.frame = this.attackFrames[0];
                return;
            case 11:
                this.subFrame = 0;
                this.elapsed = 0;
                this.showHint = true;
                this.effectActive = true;
                this.canvas.resetKeys();
                // Body frame 20 is held for the reaction, and subFrame picks the effect image
                // frame.
                this.frame = 20;
                return;
            case 14:
                // Deals 10 damage of hit type 6 at once to every active enemy that is not in state
                // 7 or 10.
                for(int index = 0; index < this.canvas.sprites.length; ++index) {
                    if (this.canvas.sprites[index].active && this.canvas.sprites[index].state != 7 && this.canvas.sprites[index].state != 10) {
                        this.canvas.sprites[index].takeHit(10, (byte)6);
                    }
                }

                this.canvas.resetKeys();
        }

    }

    /**
     * Tests two rectangles, each given as x, y, width and height, for overlap with inclusive
     * edges, so touching counts: (0, 0, 10, 10) and (10, 0, 5, 5) overlap because 10 >= 10.
     */
    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return y1 + h1 >= y2 && y1 <= y2 + h2 && x1 + w1 >= x2 && x1 <= x2 + w2;
    }

    // Applies the current attack type's damage to enemies inside the given area; returns whether any was hit
    private boolean attackEnemies(int hitX, int hitY, int hitWidth, int hitHeight) {
        int damage;
        // Damage comes from attack by type, with integer math. With attack 13: type 1 gives 15,
        // type 3 gives 1, type 7 gives 11, type 8 gives 16, types 5 and 6 give 6, and type 2 gives
        // 0. Type 4 grows with charge: 13, 19 or 26.
        switch(this.attackType) {
            case 1:
                damage = this.attack * 120 / 100;
                break;
            case 2:
                damage = 0;
                break;
            case 3:
                damage = this.attack * 10 / 100;
                break;
            case 4:
                if (this.chargeLevel == 0) {
                    damage = this.attack;
                } else if (this.chargeLevel == 1) {
                    damage = this.attack + this.attack / 2;
                } else {
                    damage = this.attack + this.attack;
                }
                break;
            case 5:
            case 6:
                damage = this.attack / 2;
                break;
            case 7:
                damage = this.attack * 90 / 100;
                break;
            case 8:
                damage = this.attack * 130 / 100;
                break;
            default:
                damage = this.attack;
        }

        boolean hit = false;

        for(int index = 0; index < this.canvas.sprites.length; ++index) {
            // Only active enemies of type 15 or higher that are not in state 7 can be hit.
            if (this.canvas.sprites[index].active && this.canvas.sprites[index].state != 7 && this.canvas.sprites[index].type >= 15) {
                // Types 4 and 6 use their own tests in this branch, as do types outside 0 to 9.
                // Types 0 to 3, 5, 7, 8 and 9 use the shared test in the else block.
                if (this.attackType != 0 && this.attackType != 1 && this.attackType != 2 && this.attackType != 3 && this.attackType != 5 && this.attackType != 8 && this.attackType != 7 && this.attackType != 9) {
                    if (this.attackType == 6) {
                        // Depth test: vertDist compares the enemy's foot line, cy + hitHeight,
                        // with the player's posY + hitHeight. Type 6 allows 25 px, and the overlap
                        // uses the box narrowed by 10 px.
                        this.vertDist = Math.abs(this.canvas.sprites[index].cy + this.canvas.sprites[index].hitHeight - (this.posY + hitHeight));
                        if (this.vertDist <= 25 && rectsOverlap(this.canvas.sprites[index].cx, this.canvas.sprites[index].cy, this.canvas.sprites[index].width, this.canvas.sprites[index].hitHeight, hitX, hitY, hitWidth - 10, hitHeight)) {
                            this.canvas.sprites[index].takeHit(damage, this.attackType);
                            hit = true;
                        }
                    } else if (this.attackType == 4) {
                        // Type 4 measures depth from the shot's line, projY + hitHeight + 40, and
                        // allows 5, 18 or 30 px for charge 0, 1 or 2. With the 30 px box from
                        // update, an enemy whose foot line is at projY + 73 is 3 px off and passes
                        // at charge 0.
                        this.vertDist = Math.abs(this.canvas.sprites[index].cy + this.canvas.sprites[index].hitHeight - (this.projY + hitHeight + 40));
                        if (this.projFacingLeft) {
                            if (!this.canvas.sprites[index].facingLeft) {
                                if (this.chargeLevel == 0) {
                                    if (this.vertDist <= 5 && rectsOverlap(this.canvas.sprites[index].cx, this.canvas.sprites[index].cy, this.canvas.sprites[index].width, this.canvas.sprites[index].hitHeight, hitX, hitY, hitWidth - 10, hitHeight)) {
                                        this.canvas.sprites[index].takeHit(damage, this.attackType);
                                        hit = true;
                                    }
                                } else if (this.chargeLevel == 1) {
                                    if (this.vertDist <= 18 && rectsOverlap(this.canvas.sprites[index].cx, this.canvas.sprites[index].cy, this.canvas.sprites[index].width, this.canvas.sprites[index].hitHeight, hitX, hitY, hitWidth - 10, hitHeight)) {
                                        this.canvas.sprites[index].takeHit(damage, this.attackType);
                                        hit = true;
                                    }
                                } else if (this.vertDist <= 30 && rectsOverlap(this.canvas.sprites[index].cx, this.canvas.sprites[index].cy, this.canvas.sprites[index].width, this.canvas.sprites[index].hitHeight, hitX, hitY, hitWidth - 10, hitHeight)) {
                                    this.canvas.sprites[index].takeHit(damage, this.attackType);
                                    hit = true;
                                }
                            } else if (this.chargeLevel == 0) {
                                // The one different case is an uncharged shot flying left at an
                                // enemy that also faces left. It tests a 1 px strip 20 px into the
                                // box instead of the box narrowed by 10 px.
                                if (this.vertDist <= 5 && rectsOverlap(this.canvas.sprites[index].cx, this.canvas.sprites[index].cy, this.canvas.sprites[index].width, this.canvas.sprites[index].hitHeight, hitX + 20, hitY, 1, hitHeight)) {
                                    this.canvas.sprites[index].takeHit(damage, this.attackType);
                                    hit = true;
                                }
                            } else if (this.chargeLevel == 1) {
                                if (this.vertDist <= 18 && rectsOverlap(this.canvas.sprites[index].cx, this.canvas.sprites[index].cy, this.canvas.sprites[index].width, this.canvas.sprites[index].hitHeight, hitX, hitY, hitWidth - 10, hitHeight)) {
                                    this.canvas.sprites[index].takeHit(damage, this.attackType);
                                    hit = true;
                                }
                            } else if (this.vertDist <= 30 && rectsOverlap(this.canvas.sprites[index].cx, this.canvas.sprites[index].cy, this.canvas.sprites[index].width, this.canvas.sprites[index].hitHeight, hitX, hitY, hitWidth - 10, hitHeight)) {
                                this.canvas.sprites[index].takeHit(damage, this.attackType);
                                hit = true;
                            }
                        } else if (!this.canvas.sprites[index].facingLeft) {
                            if (this.chargeLevel == 0) {
                                if (this.vertDist <= 5 && rectsOverlap(this.canvas.sprites[index].cx, this.canvas.sprites[index].cy, this.canvas.sprites[index].width, this.canvas.sprites[index].hitHeight, hitX, hitY, hitWidth - 10, hitHeight)) {
                                    this.canvas.sprites[index].takeHit(damage, this.attackType);
                                    hit = true;
                                }
                            } else if (this.chargeLevel == 1) {
                                if (this.vertDist <= 18 && rectsOverlap(this.canvas.sprites[index].cx, this.canvas.sprites[index].cy, this.canvas.sprites[index].width, this.canvas.sprites[index].hitHeight, hitX, hitY, hitWidth - 10, hitHeight)) {
                                    this.canvas.sprites[index].takeHit(damage, this.attackType);
                                    hit = true;
                                }
                            } else if (this.vertDist <= 30 && rectsOverlap(this.canvas.sprites[index].cx, this.canvas.sprites[index].cy, this.canvas.sprites[index].width, this.canvas.sprites[index].hitHeight, hitX, hitY, hitWidth - 10, hitHeight)) {
                                this.canvas.sprites[index].takeHit(damage, this.attackType);
                                hit = true;
                            }
                        } else if (this.chargeLevel == 0) {
                            if (this.vertDist <= 5 && rectsOverlap(this.canvas.sprites[index].cx, this.canvas.sprites[index].cy, this.canvas.sprites[index].width, this.canvas.sprites[index].hitHeight, hitX, hitY, hitWidth - 10, hitHeight)) {
                                this.canvas.sprites[index].takeHit(damage, this.attackType);
                                hit = true;
                            }
                        } else if (this.chargeLevel == 1) {
                            if (this.vertDist <= 18 && rectsOverlap(this.canvas.sprites[index].cx, this.canvas.sprites[index].cy, this.canvas.sprites[index].width, this.canvas.sprites[index].hitHeight, hitX, hitY, hitWidth - 10, hitHeight)) {
                                this.canvas.sprites[index].takeHit(damage, this.attackType);
                                hit = true;
                            }
                        } else if (this.vertDist <= 30 && rectsOverlap(this.canvas.sprites[index].cx, this.canvas.sprites[index].cy, this.canvas.sprites[index].width, this.canvas.sprites[index].hitHeight, hitX, hitY, hitWidth - 10, hitHeight)) {
                            this.canvas.sprites[index].takeHit(damage, this.attackType);
                            hit = true;
                        }
                    } else if (this.vertDist <= 5) {
                        Enemy enemy = this.canvas.sprites[index];
                        if (enemy.cy + enemy.height >= hitY && enemy.cy <= hitY + hitHeight && enemy.cx + enemy.width >= hitX && enemy.cx <= hitX + hitWidth) {
                            this.canvas.sprites[index].takeHit(damage, this.attackType);
                            hit = true;
                        }
                    }
                } else {
                    // Shared test: depth within 5 px, plus overlap with the box narrowed by 10 px.
                    this.vertDist = Math.abs(this.canvas.sprites[index].cy + this.canvas.sprites[index].hitHeight - (this.posY + hitHeight));
                    if (this.vertDist <= 5 && rectsOverlap(this.canvas.sprites[index].cx, this.canvas.sprites[index].cy, this.canvas.sprites[index].width, this.canvas.sprites[index].hitHeight, hitX, hitY, hitWidth - 10, hitHeight)) {
                        this.canvas.sprites[index].takeHit(damage, this.attackType);
                        hit = true;
                        // Types 0 to 3 hit one enemy per call and stop at the first.
                        if (this.attackType == 0 || this.attackType == 1 || this.attackType == 2 || this.attackType == 3) {
                            return true;
                        }

                        // Type 9 heals half the damage dealt, through the heal popups and clamped
                        // to maxHp: damage 13 heals 6.
                        if (this.attackType == 9) {
                            if (this.heal1Y == 0) {
                                this.heal1Value = damage / 2;
                                this.hp += this.heal1Value;
                            } else if (this.heal2Y == 0) {
                                this.heal2Value = damage / 2;
                                this.hp += this.heal2Value;
                            } else if (this.heal3Y == 0) {
                                this.heal3Value = damage / 2;
                                this.hp += this.heal3Value;
                            }

                            if (this.hp > this.maxHp) {
                                this.hp = this.maxHp;
                            }

                            this.showHeal = true;
                            this.placeHealPopup();
                            this.updateHpBar();
                        }

                        // Type 7 splashes the same damage onto every other active enemy of type 15
                        // or more within 50 px of the struck one on both axes, measured between
                        // foot lines and between cx values, then stops. The splash loop does not
                        // apply the state 7 check.
                        if (this.attackType == 7) {
                            for(int other = 0; other < this.canvas.sprites.length; ++other) {
                                if (this.canvas.sprites[other].active && this.canvas.sprites[other] != this.canvas.sprites[index] && this.canvas.sprites[other].type >= 15) {
                                    this.vertDist = Math.abs(this.canvas.sprites[index].cy + this.canvas.sprites[index].hitHeight - (this.canvas.sprites[other].cy + this.canvas.sprites[other].hitHeight));
                                    this.horizDist = Math.abs(this.canvas.sprites[index].cx - this.canvas.sprites[other].cx);
                                    if (this.vertDist <= 50 && this.horizDist <= 50) {
                                        this.canvas.sprites[other].takeHit(damage, this.attackType);
                                    }
                                }
                            }

                            return true;
                        }
                    }
                }
            }
        }

        return hit;
    }

    /**
     * Advances the player by the time since the previous call, in this order: glow, regen, popups,
     * combo timer, the flying shot, then the current state's frames. Last comes the state change
     * chosen by whether the sequence finished. lastTime is written only at the end, so every delta
     * in one call is measured from the same start, and the first call adds none.
     */
    final void update() {
        if (this.lastTime == 0L) {
            this.lastTime = System.currentTimeMillis();
        }

        // The glow steps through frames 1 to 3 every 100 ms and ends at 400 ms.
        if (this.pulsing) {
            this.pulseTime += System.currentTimeMillis() - this.lastTime;
            if (this.pulseTime >= 100L) {
                this.pulseFrame = 1;
            }

            if (this.pulseTime >= 200L) {
                this.pulseFrame = 2;
            }

            if (this.pulseTime >= 300L) {
                this.pulseFrame = 3;
            }

            if (this.pulseTime >= 400L) {
                this.pulseFrame = 0;
                this.pulseTime = 0L;
                this.pulsing = false;
            }
        }

        // Every 5000 ms, the first free heal popup slot receives 5 hp. The popup is shown only
        // when hp is still below maxHp after the clamp, so at full health the tick is silent.
        if (this.regenerating) {
            this.regenTimer += System.currentTimeMillis() - this.lastTime;
            if (this.regenTimer >= 5000L) {
                this.regenTimer = 0L;
                if (this.heal1Y == 0) {
                    this.heal1Value = 5;
                    this.hp += this.heal1Value;
                } else if (this.heal2Y == 0) {
                    this.heal2Value = 5;
                    this.hp += this.heal2Value;
                } else if (this.heal3Y == 0) {
                    this.heal3Value = 5;
                    this.hp += this.heal3Value;
                }

                if (this.hp > this.maxHp) {
                    this.hp = this.maxHp;
                }

                if (this.hp != this.maxHp) {
                    this.showHeal = true;
                    this.placeHealPopup();
                    this.updateHpBar();
                }
            }
        }

        // Each live damage popup rises 1 px per update for 20 updates, then frees its slot by
        // zeroing X and Y. showDamage drops once the other two Y values are also 0.
        if (this.showDamage) {
            if (this.popup1X != 0) {
                if (this.popup1Frame < 20) {
                    ++this.popup1Frame;
                    --this.popup1Y;
                } else {
                    this.popup1Frame = 0;
                    this.popup1X = 0;
                    this.popup1Y = 0;
                    if (this.popup2Y == 0 && this.popup3Y == 0) {
                        this.showDamage = false;
                    }
                }
            }

            if (this.popup2X != 0) {
                if (this.popup2Frame < 20) {
                    ++this.popup2Frame;
                    --this.popup2Y;
                } else {
                    this.popup2Frame = 0;
                    this.popup2X = 0;
                    this.popup2Y = 0;
                    if (this.popup1Y == 0 && this.popup3Y == 0) {
                        this.showDamage = false;
                    }
                }
            }

            if (this.popup3X != 0) {
                if (this.popup3Frame < 20) {
                    ++this.popup3Frame;
                    --this.popup3Y;
                } else {
                    this.popup3Frame = 0;
                    this.popup3X = 0;
                    this.popup3Y = 0;
                    if (this.popup1Y == 0 && this.popup2Y == 0) {
                        this.showDamage = false;
                    }
                }
            }
        }

        // Heal popups expire the same way.
        if (this.showHeal) {
            if (this.heal1X != 0) {
                if (this.heal1Frame < 20) {
                    ++this.heal1Frame;
                    --this.heal1Y;
                } else {
                    this.heal1Frame = 0;
                    this.heal1X = 0;
                    this.heal1Y = 0;
                    if (this.heal2Y == 0 && this.heal3Y == 0) {
                        this.showHeal = false;
                    }
                }
            }

            if (this.heal2X != 0) {
                if (this.heal2Frame < 20) {
                    ++this.heal2Frame;
                    --this.heal2Y;
                } else {
                    this.heal2Frame = 0;
                    this.heal2X = 0;
                    this.heal2Y = 0;
                    if (this.heal1Y == 0 && this.heal3Y == 0) {
                        this.showHeal = false;
                    }
                }
            }

            if (this.heal3X != 0) {
                if (this.heal3Frame < 20) {
                    ++this.heal3Frame;
                    --this.heal3Y;
                } else {
                    this.heal3Frame = 0;
                    this.heal3X = 0;
                    this.heal3Y = 0;
                    if (this.heal1Y == 0 && this.heal2Y == 0) {
                        this.showHeal = false;
                    }
                }
            }
        }

        // comboCount is cleared once 2000 ms of time have built up. The update that resets it adds
        // no time.
        if (this.comboTime >= 2000) {
            this.comboTime = 0;
            this.comboCount = 0;
        } else {
            this.comboTime += (int)(System.currentTimeMillis() - this.lastTime);
        }

        // The bullet sheet frame cycles 0, 1, 2 while the shot charges or flies.
        if (this.charging || this.projectileActive) {
            if (this.effectFrame < 2) {
                ++this.effectFrame;
            } else {
                this.effectFrame = 0;
            }
        }

        // The shot moves only while projectileActive is set and charging is clear. It travels 8 px
        // per update in the direction captured by setState.
        if (!this.charging && this.projectileActive) {
            if (this.projFacingLeft) {
                this.projX -= 8;
            } else {
                this.projX += 8;
            }

            // Charges 0 and 1 use a 30 x 30 box and stop on the first update that hits. Charge 2
            // uses a 74 x 72 box and keeps going through enemies.
            if (this.chargeLevel == 0) {
                if (this.attackEnemies(this.projX, this.projY, 30, 30)) {
                    this.projectileActive = false;
                }
            } else if (this.chargeLevel == 1) {
                if (this.attackEnemies(this.projX, this.projY, 30, 30)) {
                    this.projectileActive = false;
                }
            } else {
                this.attackEnemies(this.projX, this.projY, 74, 72);
            }

            // Leaving the screen, past -72 on the left or screenWidth on the right, ends the shot
            // and clears its charge.
            if (this.projX < -72 || this.projX > this.canvas.screenWidth) {
                this.projectileActive = false;
                this.chargeLevel = 0;
            }
        }

        // done tells the second switch that the current sequence ended on this update.
        boolean done = false;
        // One delta is added per update. The states reset elapsed on each step, so it measures
        // time spent in the current frame.
        this.elapsed += (int)(System.currentTimeMillis() - this.lastTime);
        switch(this.state) {
            case 1:
                // State 1 finishes on every update, and the second switch leaves it as it is.
                done = true;
                break;
            case 2:
                // Spin loop: a new frame every 150 ms, wrapping after four frames.
                if (this.elapsed >= 150) {
                    this.elapsed = 0;
                    ++this.step;
                    if (this.step >= this.spinFrames.length) {
                        this.step = 0;
                    }

                    this.frame = this.spinFrames[this.step];
                }

                done = true;
                break;
            case 3:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            default:
                break;
            case 4:
                // Type 8 sweep: on frame 3, after the first 100 ms, the line moves 60 px per
                // update, and the step advances once the line has left the screen on the facing
                // side. Other frames step every 100 ms.
                if (this.attackType == 8) {
                    if (this.elapsed >= 100) {
                        if (this.frame == 3) {
                            this.showOverlay = true;
                            if (this.facingLeft) {
                                this.projX -= 60;
                                if (this.projX + 50 <= 0) {
                                    this.elapsed = 0;
                                    ++this.step;
                                }
                            } else {
                                this.projX += 60;
                                if (this.projX >= this.canvas.screenWidth) {
                                    this.elapsed = 0;
                                    ++this.step;
                                }
                            }
                        } else {
                            this.elapsed = 0;
                            ++this.step;
                            if (this.step >= this.attackFrames.length) {
                                this.step = 0;
                                done = true;
                                this.attacking = false;
                            }
                        }

                        this.frame = this.attackFrames[this.step];
                        // The hit lands on the update that steps onto frame 4, because the next
                        // step resets elapsed. Facing left, the box runs from x 0 with width posX
                        // - 10; facing right, it starts at posX + 60 and is 176 px wide. Both
                        // boxes are 72 px high.
                        if (this.frame == 4) {
                            if (this.facingLeft) {
                                this.attackEnemies(0, this.posY, this.posX - 10, 72);
                            } else {
                                this.attackEnemies(this.posX + 60, this.posY, 176, 72);
                            }
                        }
                    }
                } else if (this.elapsed >= 100) {
                    if (this.frame == 3) {
                        if (this.elapsed < 200) {
                            this.showOverlay = true;
                        } else {
                            this.showOverlay = false;
                            this.elapsed = 0;
                            ++this.step;
                            if (this.step >= this.attackFrames.length) {
                                this.step = 0;
                                done = true;
                                this.attacking = false;
                            }
                        }
                    } else {
                        this.elapsed = 0;
                        ++this.step;
                        if (this.step >= this.attackFrames.length) {
                            this.step = 0;
                            done = true;
                            this.attacking = false;
                        }
                    }

                    this.frame = this.attackFrames[this.step];
                    if (this.frame == 4) {
                        if (this.facingLeft) {
                            this.attackEnemies(0, this.posY, this.posX - 10, 72);
                        } else {
                            this.attackEnemies(this.posX + 60, this.posY, 176, 72);
                        }
                    }
                }
                break;
            case 5:
                // Type 3: on frame 7, each update with elapsed at least 100 flips subFrame, and
                // the flip to 1 strikes. Damage therefore lands on every other update for up to
                // 2000 ms, and another hit lands on stepping onto frame 9.
                if (this.attackType == 3) {
                    if (this.elapsed >= 100) {
                        if (this.frame == 7) {
                            if (this.subFrame == 0) {
                                this.subFrame = 1;
                                if (this.facingLeft) {
                                    this.attackEnemies(0, this.posY, this.posX - 10, 72);
                                } else {
                                    this.attackEnemies(this.posX + 60, this.posY, 176, 72);
                                }
                            } else {
                                this.subFrame = 0;
                            }

                            this.showOverlay = true;
                            if (this.elapsed >= 2000) {
                                this.showOverlay = false;
                                this.elapsed = 0;
                                ++this.step;
                                if (this.step >= this.attackFrames.length) {
                                    this.step = 0;
                                    done = true;
                                    this.attacking = false;
                                }

                                this.frame = this.attackFrames[this.step];
                            }
                        } else {
                            this.elapsed = 0;
                            ++this.step;
                            if (this.step >= this.attackFrames.length) {
                                this.step = 0;
                                done = true;
                                this.attacking = false;
                            }

                            this.frame = this.attackFrames[this.step];
                            if (this.frame == 9) {
                                if (this.facingLeft) {
                                    this.attackEnemies(0, this.posY, this.posX - 10, 72);
                                } else {
                                    this.attackEnemies(this.posX + 60, this.posY, 176, 72);
                                }
                            }
                        }
                    }
                } else if (this.attackType == 6) {
                    if (this.elapsed >= 100) {
                        if (this.frame == 7) {
                            if (this.elapsed < 200) {
                                this.showOverlay = true;
                            } else {
                                this.showOverlay = false;
                                this.elapsed = 0;
                                ++this.step;
                                if (this.step >= this.attackFrames.length) {
                                    this.step = 0;
                                    done = true;
                                    this.attacking = false;
                                }
                            }
                        } else {
                            this.elapsed = 0;
                            ++this.step;
                            if (this.step >= this.attackFrames.length) {
                                this.step = 0;
                                done = true;
                                this.attacking = false;
                            }
                        }

                        this.frame = this.attackFrames[this.step];
                        if (this.frame == 9) {
                            if (this.facingLeft) {
                                this.attackEnemies(0, this.posY, this.posX - 10, 72);
                            } else {
                                this.attackEnemies(this.posX + 60, this.posY, 176, 72);
                            }
                        }
                    }
                } else if (this.attackType == 5) {
                    ++this.effectFrame;
                    if (this.elapsed >= 150) {
                        if (this.step == 2) {
                            if (this.elapsed > 1300) {
                                this.chargeLevel = 1;
                                if (this.facingLeft) {
                                    this.attackEnemies(0, this.posY, this.posX - 10, 72);
                                } else {
                                    this.attackEnemies(this.posX + 60, this.posY, 176, 72);
                                }
                            }

                            if (this.elapsed > 3000) {
                                this.elapsed = 0;
                                this.effectFrame = 0;
                                ++this.step;
                            }
                        } else {
                            this.elapsed = 0;
                            ++this.step;
                            if (this.step >= this.attackFrames.length) {
                                this.step = 0;
                                done = true;
                                this.attacking = false;
                            }
                        }

                        this.frame = this.attackFrames[this.step];
                    }
                } else if (this.elapsed >= 100) {
                    if (this.frame == 7) {
                        if (this.elapsed < 200) {
                            this.showOverlay = true;
                        } else {
                            this.showOverlay = false;
                            this.elapsed = 0;
                            ++this.step;
                            if (this.step >= this.attackFrames.length) {
                                this.step = 0;
                                done = true;
                                this.attacking = false;
                            }
                        }
                    } else {
                        this.elapsed = 0;
                        ++this.step;
                        if (this.step >= this.attackFrames.length) {
                            this.step = 0;
                            done = true;
                            this.attacking = false;
                        }
                    }

                    this.frame = this.attackFrames[this.step];
                    if (this.frame == 9) {
                        if (this.facingLeft) {
                            this.attackEnemies(0, this.posY, this.posX - 10, 72);
                        } else {
                            this.attackEnemies(this.posX + 60, this.posY, 176, 72);
                        }
                    }
                }
                break;
            case 6:
                // While charging, the shot charges in place: charge 1 at 1500 ms and charge 2 at
                // 3000 ms. elapsed is then pinned to 4000, so both tests keep passing on later
                // updates.
                if (this.attackType == 4) {
                    if (this.charging) {
                        if (this.elapsed >= 1500) {
                            this.projY = this.posY - 10;
                            if (this.facingLeft) {
                                this.projX = this.posX - 20;
                            } else {
                                this.projX = this.posX - 5;
                            }

                            this.chargeLevel = 1;
                        }

                        if (this.elapsed >= 3000) {
                            if (this.facingLeft) {
                                this.projX = this.posX - 20;
                            } else {
                                this.projX = this.posX;
                            }

                            this.projY = this.posY - 18;
                            this.chargeLevel = 2;
                            this.elapsed = 4000;
                        }
                    } else {
                        // While charging is clear, the frames step every 100 ms.
                        if (this.elapsed >= 100) {
                            this.elapsed = 0;
                            ++this.step;
                            // Step 2 marks the shot as charging. From then on the branch above
                            // runs instead of the frame stepping.
                            if (this.step == 2) {
                                this.charging = true;
                            }

                            if (this.step >= this.attackFrames.length) {
                                this.step = 0;
                                done = true;
                                this.attacking = false;
                            }

                            this.frame = this.attackFrames[this.step];
                        }

                        // Frame 17 pushes the player against the facing direction on every update
                        // it is shown, by 2, 5 or 8 px according to charge. Facing right at charge
                        // 2, that is 8 px left per update. move also clamps the position and
                        // refreshes battleStarted.
                        if (this.frame == 17) {
                            if (this.facingLeft) {
                                if (this.chargeLevel == 0) {
                                    this.move(2, 0);
                                } else if (this.chargeLevel == 1) {
                                    this.move(5, 0);
                                } else {
                                    this.move(8, 0);
                                }
                            } else if (this.chargeLevel == 0) {
                                this.move(-2, 0);
                            } else if (this.chargeLevel == 1) {
                                this.move(-5, 0);
                            } else {
                                this.move(-8, 0);
                            }
                        }

                        this.frame = this.attackFrames[this.step];
                    }
                }
                break;
            case 7:
                // Type 10: after 300 ms on frame 19, the object climbs 12 px and moves 6 px right
                // per update from its start below the screen, until projY reaches -149. With
                // screenHeight 208 the climb starts at 357 and takes 43 updates.
                if (this.attackType == 10) {
                    if (this.elapsed >= 100) {
                        // The charge reaches 1, 2 and 3 at 100, 200 and 300 ms. It selects the
                        // glow drawn on frame 19, and at 3 none is drawn.
                        if (this.frame == 19) {
                            if (this.elapsed >= 100) {
                                this.chargeLevel = 1;
                            }

                            if (this.elapsed >= 200) {
                                this.chargeLevel = 2;
                            }

                            if (this.elapsed >= 300) {
                                this.chargeLevel = 3;
                                this.canvas.bossDefeated = true;
                                this.projX += 6;
                                this.projY -= 12;
                                if (this.projY <= -149) {
                                    this.elapsed = 0;
                                    ++this.step;
                                }
                            }
                        } else {
                            this.elapsed = 0;
                            ++this.step;
                            if (this.step >= this.attackFrames.length) {
                                this.step = 0;
                                done = true;
                                this.attacking = false;
                            }
                        }

                        this.frame = this.attackFrames[this.step];
                    }
                } else if (this.attackType == 11) {
                    if (this.elapsed >= 100) {
                        if (this.frame == 19) {
                            // Once armed, each update moves the player, every enemy and the
                            // background down and then back: 6 px, then 4 px, then 2 px, two
                            // updates per phase and six in all. The last update restores every
                            // position, disarms and steps past frame 19.
                            if (this.armed) {
                                // Shake the screen with a decreasing amplitude
                                if (this.phase == 0) {
                                    if (!this.shifted) {
                                        this.canvas.backgroundY = 6;
                                        this.posY += 6;

                                        for(int index = 0; index < this.canvas.sprites.length; ++index) {
                                            this.canvas.sprites[index].cy += 6;
                                        }

                                        this.shifted = true;
                                    } else {
                                        this.canvas.backgroundY = 0;
                                        this.posY -= 6;

                                        for(int index = 0; index < this.canvas.sprites.length; ++index) {
                                            this.canvas.sprites[index].cy -= 6;
                                        }

                                        this.shifted = false;
                                        this.phase = 1;
                                    }
                                } else if (this.phase == 1) {
                                    if (!this.shifted) {
                                        this.canvas.backgroundY = 4;
                                        this.posY += 4;

                                        for(int index = 0; index < this.canvas.sprites.length; ++index) {
                                            this.canvas.sprites[index].cy += 4;
                                        }

                                        this.shifted = true;
                                    } else {
                                        this.canvas.backgroundY = 0;
                                        this.posY -= 4;

                                        for(int index = 0; index < this.canvas.sprites.length; ++index) {
                                            this.canvas.sprites[index].cy -= 4;
                                        }

                                        this.shifted = false;
                                        this.phase = 2;
                                    }
                                } else if (!this.shifted) {
                                    this.canvas.backgroundY = 2;
                                    this.posY += 2;

                                    for(int index = 0; index < this.canvas.sprites.length; ++index) {
                                        this.canvas.sprites[index].cy += 2;
                                    }

                                    this.shifted = true;
                                } else {
                                    this.canvas.backgroundY = 0;
                                    this.posY -= 2;

                                    for(int index = 0; index < this.canvas.sprites.length; ++index) {
                                        this.canvas.sprites[index].cy -= 2;
                                    }

                                    this.shifted = false;
                                    this.armed = false;
                                    this.elapsed = 0;
                                    ++this.step;
                                    this.phase = 0;
                                }
                            } else {
                                // Before arming, after 300 ms the object drops 20 px per update
                                // from -92, reaching 68 after eight drops, and it arms once projY
                                // is 50 or more.
                                if (this.elapsed >= 100) {
                                    this.chargeLevel = 1;
                                }

                                if (this.elapsed >= 200) {
                                    this.chargeLevel = 2;
                                }

                                if (this.elapsed >= 300) {
                                    this.chargeLevel = 3;
                                    this.canvas.bossDefeated = true;
                                    if (this.projY < 50) {
                                        this.projY += 20;
                                    } else {
                                        this.armed = true;
                                    }
                                }
                            }
                        } else {
                            this.elapsed = 0;
                            ++this.step;
                            if (this.step >= this.attackFrames.length) {
                                this.step = 0;
                                done = true;
                                this.attacking = false;
                            }
                        }

                        this.frame = this.attackFrames[this.step];
                    }
                } else if (this.attackType == 12) {
                    // Type 12 makes three strikes. After 300 ms the object drops 20 px per update
                    // from -143 until it passes 3 (17 after eight drops), jumps to (55, 139) and
                    // rises until below -3 (-21). It then jumps to (110, -143) and drops again,
                    // after which the step advances and bossSpawned is cleared.
                    if (this.elapsed >= 100) {
                        if (this.frame == 19) {
                            if (this.elapsed >= 100) {
                                this.chargeLevel = 1;
                            }

                            if (this.elapsed >= 200) {
                                this.chargeLevel = 2;
                            }

                            if (this.elapsed >= 300) {
                                this.chargeLevel = 3;
                                this.canvas.bossDefeated = true;
                                if (this.phase == 0) {
                                    if (!this.shifted) {
                                        this.projY += 20;
                                        if (this.projY > 3) {
                                            this.shifted = true;
                                        }
                                    } else {
                                        this.shifted = false;
                                        this.projX = 55;
                                        this.projY = 139;
                                        this.phase = 1;
                                    }
                                } else if (this.phase == 1) {
                                    if (!this.shifted) {
                                        this.projY -= 20;
                                        if (this.projY < -3) {
                                            this.shifted = true;
                                        }
                                    } else {
                                        this.shifted = false;
                                        this.projX = 110;
                                        this.projY = -143;
                                        this.phase = 2;
                                    }
                                } else if (!this.shifted) {
                                    this.projY += 20;
                                    if (this.projY > 3) {
                                        this.shifted = true;
                                    }
                                } else {
                                    this.elapsed = 0;
                                    ++this.step;
                                    this.phase = 0;
                                    this.shifted = false;
                                    this.canvas.bossSpawned = false;
                                }
                            }
                        } else {
                            this.elapsed = 0;
                            ++this.step;
                            if (this.step >= this.attackFrames.length) {
                                this.step = 0;
                                done = true;
                                this.shifted = false;
                                this.attacking = false;
                            }
                        }

                        this.frame = this.attackFrames[this.step];
                    }
                } else if (this.attackType == 13 && this.elapsed >= 100) {
                    if (this.frame == 19) {
                        if (!this.armed) {
                            if (this.elapsed >= 100) {
                                this.chargeLevel = 1;
                            }

                            if (this.elapsed >= 200) {
                                this.chargeLevel = 2;
                            }

                            if (this.elapsed >= 300) {
                                this.chargeLevel = 3;
                                this.canvas.bossDefeated = true;
                                this.projX += 20;
                                if (this.projX >= 40) {
                                    this.armed = true;
                                    this.elapsed = 0;
                                }
                            }
                        } else if (this.elapsed >= 500) {
                            this.projX += 20;
                            if (this.projX >= this.canvas.screenWidth) {
                                this.elapsed = 0;
                                ++this.step;
                            }
                        }
                    } else {
                        this.elapsed = 0;
                        ++this.step;
                        if (this.step >= this.attackFrames.length) {
                            this.step = 0;
                            done = true;
                            this.attacking = false;
                        }
                    }

                    this.frame = this.attackFrames[this.step];
                }
                break;
            case 11:
                // Reactions by hit type: 16 shows subFrames 1 and 2 and ends after 300 ms; 15 and
                // 20 show subFrame 1 and end after 200 ms; 17 and 19 hide the hint after 100 ms
                // and end after 400 ms. Only these types end the reaction here.
                if (this.effectType == 16) {
                    if (this.elapsed > 100) {
                        this.subFrame = 1;
                    }

                    if (this.elapsed > 200) {
                        this.subFrame = 2;
                    }

                    if (this.elapsed > 300) {
                        done = true;
                        this.elapsed = 0;
                        this.effectActive = false;
                    }
                } else if (this.effectType != 15 && this.effectType != 20) {
                    if (this.effectType == 17 || this.effectType == 19) {
                        if (this.elapsed > 100) {
                            this.showHint = false;
                        }

                        if (this.elapsed > 400) {
                            done = true;
                            this.elapsed = 0;
                            this.effectActive = false;
                        }
                    }
                } else {
                    if (this.elapsed >= 100) {
                        this.subFrame = 1;
                    }

                    if (this.elapsed > 200) {
                        done = true;
                        this.elapsed = 0;
                        this.effectActive = false;
                    }
                }
                break;
            case 14:
                // State 14 steps every 200 ms.
                if (this.elapsed >= 200) {
                    this.elapsed = 0;
                    ++this.step;
                }
        }

        this.finished = done;
        switch(this.state) {
            case 1:
                break;
            case 2:
                // The second switch runs after the frame work, so a state entered here starts from
                // its setState values on the next update.
                if (this.finished && this.prevState != this.state) {
                    this.setState(this.prevState);
                }
                break;
            case 3:
                if (this.finished) {
                    this.setState(1);
                }
                break;
            // Ending state 7 returns to state 1 and clears the boss flags. It then strikes every
            // active enemy not in state 7 for three times attack with hit type 1: attack 13 deals
            // 39.
            case 7:
                if (this.finished) {
                    this.prevState = 1;
                    this.setState(1);
                    this.canvas.bossSpawned = false;
                    this.canvas.bossDefeated = false;
                    this.canvas.dirty = true;

                    for(int index = 0; index < this.canvas.sprites.length; ++index) {
                        if (this.canvas.sprites[index].active && this.canvas.sprites[index].state != 7) {
                            this.canvas.sprites[index].takeHit(this.attack * 3, (byte)1);
                        }
                    }
                }
                break;
            // States 8 to 10 zero the combo when they finish.
            case 8:
                if (this.finished) {
                    this.comboCount = 0;
                    this.setState(1);
                }
                break;
            case 9:
                if (this.finished) {
                    this.comboCount = 0;
                    this.setState(1);
                }
                break;
            case 10:
                if (this.finished) {
                    this.comboCount = 0;
                    this.setState(1);
                }
                break;
            case 11:
                if (this.finished) {
                    this.effectActive = false;
                    this.prevState = 1;
                    this.setState(1);
                }
                break;
            // State 12 hands over to 13, which then returns to 1.
            case 12:
                if (this.finished) {
                    this.setState(13);
                }
                break;
            case 13:
                if (this.finished) {
                    this.setState(1);
                }
                break;
            case 14:
                if (this.finished) {
                    this.setState(this.prevState);
                    this.comboCount = 0;
                }
                break;
            // States 4 to 6 arrive here and return to prevState, as last set by setState(2) or by
            // a reset to 1.
            default:
                if (this.finished) {
                    this.setState(this.prevState);
                }
        }

        // The time is stamped last, so the next update's deltas cover this whole interval.
        this.lastTime = System.currentTimeMillis();
    }

    /**
     * Renders in layers: popups, the glow, the shadow, then the body and arm for the current
     * state, with the shot drawn last so it sits on top. It reads the state without changing it;
     * only the cached images on the canvas may be loaded.
     */
    final void draw(Graphics graphics) {
        if (this.showDamage) {
            // Each popup is drawn while its Y is non-zero, with 16 x 14 digits. The digit image is
            // loaded again when the popups outlast the battle that loaded it.
            if (this.canvas.enemyNumImage == null) {
                this.canvas.enemyNumImage = GameCanvas.loadImage("enemyNum");
            }

            if (this.popup1Y != 0) {
                this.canvas.drawNumber(graphics, this.popup1Value, this.popup1X, this.popup1Y, 16, 14, this.canvas.enemyNumImage);
            }

            if (this.popup2Y != 0) {
                this.canvas.drawNumber(graphics, this.popup2Value, this.popup2X, this.popup2Y, 16, 14, this.canvas.enemyNumImage);
            }

            if (this.popup3Y != 0) {
                this.canvas.drawNumber(graphics, this.popup3Value, this.popup3X, this.popup3Y, 16, 14, this.canvas.enemyNumImage);
            }
        }

        if (this.showHeal) {
            if (this.canvas.addLifeNumImage == null) {
                this.canvas.addLifeNumImage = GameCanvas.loadImage("addLifeNum");
            }

            if (this.heal1Y != 0) {
                this.canvas.drawNumber(graphics, this.heal1Value, this.heal1X, this.heal1Y, 16, 14, this.canvas.addLifeNumImage);
            }

            if (this.heal2Y != 0) {
                this.canvas.drawNumber(graphics, this.heal2Value, this.heal2X, this.heal2Y, 16, 14, this.canvas.addLifeNumImage);
            }

            if (this.heal3Y != 0) {
                this.canvas.drawNumber(graphics, this.heal3Value, this.heal3X, this.heal3Y, 16, 14, this.canvas.addLifeNumImage);
            }
        }

        if (this.pulsing) {
            // The glow, too, can outlast the battle that loaded its sheet.
            if (this.canvas.dieImage == null) {
                this.canvas.dieImage = GameCanvas.loadImage("levelUp");
            }

            // The 35 x 82 glow frame sits 23 px right of posX facing left, or 5 px left of it
            // facing right, and 5 px above posY.
            if (this.facingLeft) {
                this.canvas.drawClipped(this.canvas.dieImage, this.pulseFrame, this.posX + 23, this.posY - 5, 35, 82, 0, graphics);
            } else {
                this.canvas.drawClipped(this.canvas.dieImage, this.pulseFrame, this.posX - 5, this.posY - 5, 35, 82, 0, graphics);
            }
        }

        // The shadow offset depends on facing, on whether a direction key is held, and on whether
        // state 5 is active.
        if (this.facingLeft) {
            // Facing left and standing still, the shadow sits 29 px right of shadowX, or 15 px in
            // state 5; with any direction key held it sits 24 px right. Its top is 10 px above the
            // bottom of the 72 px body.
            if (!this.canvas.leftPressed && !this.canvas.upPressed && !this.canvas.downPressed) {
                if (this.state == 5) {
                    this.canvas.drawClipped(this.canvas.imgShadow, 0, this.shadowX + 15, this.shadowY + this.height - 10, 27, 15, 0, graphics);
                } else {
                    this.canvas.drawClipped(this.canvas.imgShadow, 0, this.shadowX + 29, this.shadowY + this.height - 10, 27, 15, 0, graphics);
                }
            } else {
                this.canvas.drawClipped(this.canvas.imgShadow, 0, this.shadowX + 24, this.shadowY + this.height - 10, 27, 15, 0, graphics);
            }
        } else if (!this.canvas.rightPressed && !this.canvas.upPressed && !this.canvas.downPressed) {
            if (this.state == 5) {
                this.canvas.drawClipped(this.canvas.imgShadow, 0, this.shadowX + 11, this.shadowY + this.height - 10, 27, 15, 0, graphics);
            } else {
                this.canvas.drawClipped(this.canvas.imgShadow, 0, this.shadowX - 2, this.shadowY + this.height - 10, 27, 15, 0, graphics);
            }
        } else {
            this.canvas.drawClipped(this.canvas.imgShadow, 0, this.shadowX + 2, this.shadowY + this.height - 10, 27, 15, 0, graphics);
        }

        // States 1 to 3 draw only the body. In states 4 and 7 the arm is drawn after the body,
        // while in states 5 and 6 it is drawn before, so the body overlaps it. Offsets differ by
        // facing and by whether slotCount is 1. States 8 to 10, 12, 13 and 14 draw no body.
        switch(this.state) {
            case 1:
                this.canvas.drawScrollingImage(this.playerImage, this.frame, this.posX, this.posY, this.width, this.height, graphics, this.facingLeft);
                break;
            case 2:
                this.canvas.drawScrollingImage(this.playerImage, this.frame, this.posX, this.posY, this.width, this.height, graphics, this.facingLeft);
                break;
            case 3:
                this.canvas.drawScrollingImage(this.playerImage, this.frame, this.posX, this.posY, this.width, this.height, graphics, this.facingLeft);
                break;
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            default:
                break;
            case 4:
                this.canvas.drawScrollingImage(this.playerImage, this.frame, this.posX, this.posY, this.width, this.height, graphics, this.facingLeft);
                if (this.facingLeft) {
                    // Arm frame for each body frame: 1 uses arm 2, 2 uses arm 5, 3 uses arm 0 with
                    // the flash, 4 uses arm 3 and 5 uses arm 1. Type 8's 50 x 1 line is drawn on
                    // frame 3 at projX and projY.
                    if (this.slotCount == 1) {
                        switch(this.frame) {
                            case 1:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 2, this.posX + 2, this.posY + 20, 29, 26, graphics, this.facingLeft);
                                break;
                            case 2:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX - 3, this.posY + 12, 29, 26, graphics, this.facingLeft);
                                break;
                            case 3:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 0, this.posX - 7, this.posY, 29, 26, graphics, this.facingLeft);
                                if (this.showOverlay) {
                                    this.canvas.drawScrollingImage(this.canvas.imgFire, 0, this.posX - 6, this.posY + 10, 14, 15, graphics, this.facingLeft);
                                }

                                if (this.attackType == 8) {
                                    this.canvas.drawScrollingImage(this.canvas.snipeImage, 0, this.projX, this.projY, 50, 1, graphics, this.facingLeft);
                                }
                                break;
                            case 4:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 3, this.posX - 3, this.posY - 6, 29, 26, graphics, this.facingLeft);
                                break;
                            case 5:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 1, this.posX + 5, this.posY - 13, 29, 26, graphics, this.facingLeft);
                        }
                    } else {
                        switch(this.frame) {
                            case 1:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 2, this.posX + 2, this.posY + 28, 29, 26, graphics, this.facingLeft);
                                break;
                            case 2:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX - 3, this.posY + 16, 29, 26, graphics, this.facingLeft);
                                break;
                            case 3:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 0, this.posX - 7, this.posY, 29, 26, graphics, this.facingLeft);
                                if (this.showOverlay) {
                                    this.canvas.drawScrollingImage(this.canvas.imgFire, 0, this.posX - 16, this.posY + 10, 14, 15, graphics, this.facingLeft);
                                }

                                if (this.attackType == 8) {
                                    this.canvas.drawScrollingImage(this.canvas.snipeImage, 0, this.projX, this.projY, 50, 1, graphics, this.facingLeft);
                                }
                                break;
                            case 4:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 3, this.posX - 2, this.posY - 2, 29, 26, graphics, this.facingLeft);
                                break;
                            case 5:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 1, this.posX + 10, this.posY - 13, 29, 26, graphics, this.facingLeft);
                        }
                    }
                } else if (this.slotCount == 1) {
                    switch(this.frame) {
                        case 1:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 2, this.posX + 21, this.posY + 20, 29, 26, graphics, this.facingLeft);
                            break;
                        case 2:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX + 24, this.posY + 12, 29, 26, graphics, this.facingLeft);
                            break;
                        case 3:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 0, this.posX + 30, this.posY - 2, 29, 26, graphics, this.facingLeft);
                            if (this.showOverlay) {
                                this.canvas.drawScrollingImage(this.canvas.imgFire, 0, this.posX + 46, this.posY + 9, 14, 15, graphics, this.facingLeft);
                            }

                            if (this.attackType == 8) {
                                this.canvas.drawScrollingImage(this.canvas.snipeImage, 0, this.projX, this.projY, 50, 1, graphics, this.facingLeft);
                            }
                            break;
                        case 4:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 3, this.posX + 25, this.posY - 6, 29, 26, graphics, this.facingLeft);
                            break;
                        case 5:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 1, this.posX + 15, this.posY - 15, 29, 26, graphics, this.facingLeft);
                    }
                } else {
                    switch(this.frame) {
                        case 1:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 2, this.posX + 21, this.posY + 28, 29, 26, graphics, this.facingLeft);
                            break;
                        case 2:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX + 24, this.posY + 16, 29, 26, graphics, this.facingLeft);
                            break;
                        case 3:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 0, this.posX + 32, this.posY, 29, 26, graphics, this.facingLeft);
                            if (this.showOverlay) {
                                this.canvas.drawScrollingImage(this.canvas.imgFire, 0, this.posX + 58, this.posY + 9, 14, 15, graphics, this.facingLeft);
                            }

                            if (this.attackType == 8) {
                                this.canvas.drawScrollingImage(this.canvas.snipeImage, 0, this.projX, this.projY, 50, 1, graphics, this.facingLeft);
                            }
                            break;
                        case 4:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 3, this.posX + 25, this.posY - 3, 29, 26, graphics, this.facingLeft);
                            break;
                        case 5:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 1, this.posX + 13, this.posY - 13, 29, 26, graphics, this.facingLeft);
                    }
                }
                break;
            case 5:
                if (this.facingLeft) {
                    if (this.slotCount == 1) {
                        switch(this.frame) {
                            case 6:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX - 15, this.posY + 12, 29, 26, graphics, this.facingLeft);
                                break;
                            case 7:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 0, this.posX - 25, this.posY - 2, 29, 26, graphics, this.facingLeft);
                                // Type 5 beam: at charge 0, a 30 x 30 muzzle glow switches between
                                // frames 0 and 1 by effectFrame % 4. At charge 1, a 12 x 72 piece,
                                // a 23 x 17 head and nine 12 px segments run out from the muzzle,
                                // 108 px of segments in all.
                                if (this.attackType == 5) {
                                    if (this.chargeLevel == 0) {
                                        if (this.effectFrame % 4 == 0) {
                                            this.canvas.drawClipped(this.canvas.imgLaser6, 0, this.posX - 35, this.posY + 1, 30, 30, 0, graphics);
                                        } else {
                                            this.canvas.drawClipped(this.canvas.imgLaser6, 1, this.posX - 35, this.posY, 30, 30, 0, graphics);
                                        }
                                    } else if (this.chargeLevel == 1) {
                                        this.canvas.drawScrollingImage(this.canvas.imgLaser5, 0, this.posX - 20, this.posY - 20, 12, 72, graphics, this.facingLeft);
                                        if (this.effectFrame % 4 == 0) {
                                            this.canvas.drawScrollingImage(this.canvas.imgLaser3, 0, this.posX - 35, this.posY + 8, 23, 17, graphics, this.facingLeft);

                                            for(int i = 1; i < 10; ++i) {
                                                this.canvas.drawScrollingImage(this.canvas.imgLaser4, 0, this.posX - 35 - i * 12, this.posY + 8, 12, 17, graphics, this.facingLeft);
                                            }
                                        } else {
                                            this.canvas.drawScrollingImage(this.canvas.imgLaser1, 0, this.posX - 35, this.posY + 8, 23, 17, graphics, this.facingLeft);

                                            for(int i = 1; i < 10; ++i) {
                                                this.canvas.drawScrollingImage(this.canvas.imgLaser2, 0, this.posX - 35 - i * 12, this.posY + 8, 12, 17, graphics, this.facingLeft);
                                            }
                                        }
                                    }
                                }

                                // The overlay on frame 7 depends on the type: type 3 gets the
                                // two-frame flame chosen by subFrame, type 6 the 53 x 26 blast,
                                // and the others the small flash.
                                if (this.showOverlay) {
                                    if (this.attackType == 3) {
                                        this.canvas.drawScrollingImage(this.canvas.imgFire2, this.subFrame, this.posX - 35, this.posY + 5, 25, 20, graphics, this.facingLeft);
                                    } else if (this.attackType == 6) {
                                        this.canvas.drawScrollingImage(this.canvas.imgShotgun, 0, this.posX - 65, this.posY, 53, 26, graphics, this.facingLeft);
                                    } else {
                                        this.canvas.drawScrollingImage(this.canvas.imgFire, 0, this.posX - 25, this.posY + 10, 14, 15, graphics, this.facingLeft);
                                    }
                                }
                                break;
                            case 8:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 3, this.posX - 15, this.posY - 5, 29, 26, graphics, this.facingLeft);
                                break;
                            case 9:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 4, this.posX + 8, this.posY - 13, 29, 26, graphics, this.facingLeft);
                        }
                    } else {
                        switch(this.frame) {
                            case 6:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX - 15, this.posY + 14, 29, 26, graphics, this.facingLeft);
                                break;
                            case 7:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 0, this.posX - 25, this.posY - 2, 29, 26, graphics, this.facingLeft);
                                if (this.attackType == 5) {
                                    if (this.chargeLevel == 0) {
                                        if (this.effectFrame % 4 == 0) {
                                            this.canvas.drawClipped(this.canvas.imgLaser6, 0, this.posX - 45, this.posY, 30, 30, 0, graphics);
                                        } else {
                                            this.canvas.drawClipped(this.canvas.imgLaser6, 1, this.posX - 45, this.posY - 1, 30, 30, 0, graphics);
                                        }
                                    } else if (this.chargeLevel == 1) {
                                        this.canvas.drawScrollingImage(this.canvas.imgLaser5, 0, this.posX - 30, this.posY - 21, 12, 72, graphics, this.facingLeft);
                                        if (this.effectFrame % 4 == 0) {
                                            this.canvas.drawScrollingImage(this.canvas.imgLaser3, 0, this.posX - 45, this.posY + 7, 23, 17, graphics, this.facingLeft);

                                            for(int i = 1; i < 10; ++i) {
                                                this.canvas.drawScrollingImage(this.canvas.imgLaser4, 0, this.posX - 45 - i * 12, this.posY + 7, 12, 17, graphics, this.facingLeft);
                                            }
                                        } else {
                                            this.canvas.drawScrollingImage(this.canvas.imgLaser1, 0, this.posX - 45, this.posY + 7, 23, 17, graphics, this.facingLeft);

                                            for(int i = 1; i < 10; ++i) {
                                                this.canvas.drawScrollingImage(this.canvas.imgLaser2, 0, this.posX - 45 - i * 12, this.posY + 7, 12, 17, graphics, this.facingLeft);
                                            }
                                        }
                                    }
                                }

                                if (this.showOverlay) {
                                    if (this.attackType == 3) {
                                        this.canvas.drawScrollingImage(this.canvas.imgFire2, this.subFrame, this.posX - 46, this.posY + 5, 25, 20, graphics, this.facingLeft);
                                    } else if (this.attackType == 6) {
                                        this.canvas.drawScrollingImage(this.canvas.imgShotgun, 0, this.posX - 75, this.posY, 53, 26, graphics, this.facingLeft);
                                    } else {
                                        this.canvas.drawScrollingImage(this.canvas.imgFire, 0, this.posX - 35, this.posY + 10, 14, 15, graphics, this.facingLeft);
                                    }
                                }
                                break;
                            case 8:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 3, this.posX - 15, this.posY - 5, 29, 26, graphics, this.facingLeft);
                                break;
                            case 9:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 4, this.posX + 15, this.posY - 13, 29, 26, graphics, this.facingLeft);
                        }
                    }
                } else if (this.slotCount == 1) {
                    switch(this.frame) {
                        case 6:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX + 39, this.posY + 12, 29, 26, graphics, this.facingLeft);
                            break;
                        case 7:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 0, this.posX + 45, this.posY - 2, 29, 26, graphics, this.facingLeft);
                            if (this.attackType == 5) {
                                if (this.chargeLevel == 0) {
                                    if (this.effectFrame % 4 == 0) {
                                        this.canvas.drawClipped(this.canvas.imgLaser6, 0, this.posX + 52, this.posY, 30, 30, 0, graphics);
                                    } else {
                                        this.canvas.drawClipped(this.canvas.imgLaser6, 1, this.posX + 52, this.posY - 1, 30, 30, 0, graphics);
                                    }
                                } else if (this.chargeLevel == 1) {
                                    this.canvas.drawScrollingImage(this.canvas.imgLaser5, 0, this.posX + 60, this.posY - 21, 12, 72, graphics, this.facingLeft);
                                    if (this.effectFrame % 4 == 0) {
                                        this.canvas.drawScrollingImage(this.canvas.imgLaser3, 0, this.posX + 60, this.posY + 7, 23, 17, graphics, this.facingLeft);

                                        for(int i = 1; i < 10; ++i) {
                                            this.canvas.drawScrollingImage(this.canvas.imgLaser4, 0, this.posX + 71 + i * 12, this.posY + 7, 12, 17, graphics, this.facingLeft);
                                        }
                                    } else {
                                        this.canvas.drawScrollingImage(this.canvas.imgLaser1, 0, this.posX + 60, this.posY + 7, 23, 17, graphics, this.facingLeft);

                                        for(int i = 1; i < 10; ++i) {
                                            this.canvas.drawScrollingImage(this.canvas.imgLaser2, 0, this.posX + 71 + i * 12, this.posY + 7, 12, 17, graphics, this.facingLeft);
                                        }
                                    }
                                }
                            }

                            if (this.showOverlay) {
                                if (this.attackType == 3) {
                                    this.canvas.drawScrollingImage(this.canvas.imgFire2, this.subFrame, this.posX + 60, this.posY + 5, 25, 20, graphics, this.facingLeft);
                                } else if (this.attackType == 6) {
                                    this.canvas.drawScrollingImage(this.canvas.imgShotgun, 0, this.posX + 65, this.posY, 53, 26, graphics, this.facingLeft);
                                } else {
                                    this.canvas.drawScrollingImage(this.canvas.imgFire, 0, this.posX + 60, this.posY + 8, 14, 15, graphics, this.facingLeft);
                                }
                            }
                            break;
                        case 8:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 3, this.posX + 40, this.posY - 5, 29, 26, graphics, this.facingLeft);
                            break;
                        case 9:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 4, this.posX + 12, this.posY - 13, 29, 26, graphics, this.facingLeft);
                    }
                } else {
                    switch(this.frame) {
                        case 6:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX + 39, this.posY + 15, 29, 26, graphics, this.facingLeft);
                            break;
                        case 7:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 0, this.posX + 45, this.posY - 2, 29, 26, graphics, this.facingLeft);
                            if (this.attackType == 5) {
                                if (this.chargeLevel == 0) {
                                    if (this.effectFrame % 4 == 0) {
                                        this.canvas.drawClipped(this.canvas.imgLaser6, 0, this.posX + 62, this.posY, 30, 30, 0, graphics);
                                    } else {
                                        this.canvas.drawClipped(this.canvas.imgLaser6, 1, this.posX + 62, this.posY - 1, 30, 30, 0, graphics);
                                    }
                                } else if (this.chargeLevel == 1) {
                                    this.canvas.drawScrollingImage(this.canvas.imgLaser5, 0, this.posX + 70, this.posY - 21, 12, 72, graphics, this.facingLeft);
                                    if (this.effectFrame % 4 == 0) {
                                        this.canvas.drawScrollingImage(this.canvas.imgLaser3, 0, this.posX + 70, this.posY + 7, 23, 17, graphics, this.facingLeft);

                                        for(int i = 1; i < 10; ++i) {
                                            this.canvas.drawScrollingImage(this.canvas.imgLaser4, 0, this.posX + 81 + i * 12, this.posY + 7, 12, 17, graphics, this.facingLeft);
                                        }
                                    } else {
                                        this.canvas.drawScrollingImage(this.canvas.imgLaser1, 0, this.posX + 70, this.posY + 7, 23, 17, graphics, this.facingLeft);

                                        for(int i = 1; i < 10; ++i) {
                                            this.canvas.drawScrollingImage(this.canvas.imgLaser2, 0, this.posX + 81 + i * 12, this.posY + 7, 12, 17, graphics, this.facingLeft);
                                        }
                                    }
                                }
                            }

                            if (this.showOverlay) {
                                if (this.attackType == 3) {
                                    this.canvas.drawScrollingImage(this.canvas.imgFire2, this.subFrame, this.posX + 68, this.posY + 6, 25, 20, graphics, this.facingLeft);
                                } else if (this.attackType == 6) {
                                    this.canvas.drawScrollingImage(this.canvas.imgShotgun, 0, this.posX + 75, this.posY, 53, 26, graphics, this.facingLeft);
                                } else {
                                    this.canvas.drawScrollingImage(this.canvas.imgFire, 0, this.posX + 70, this.posY + 8, 14, 15, graphics, this.facingLeft);
                                }
                            }
                            break;
                        case 8:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 3, this.posX + 40, this.posY - 5, 29, 26, graphics, this.facingLeft);
                            break;
                        case 9:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 4, this.posX + 10, this.posY - 13, 29, 26, graphics, this.facingLeft);
                    }
                }

                // Body drawn after the arm, so it covers the arm where they overlap.
                this.canvas.drawScrollingImage(this.playerImage, this.frame, this.posX, this.posY, this.width, this.height, graphics, this.facingLeft);
                break;
            case 6:
                // Arm for frames 14 to 18. Frame 17, the push-back frame, uses arm 4 placed on the
                // other side of the body from the rest.
                if (this.facingLeft) {
                    if (this.slotCount == 1) {
                        switch(this.frame) {
                            case 14:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 2, this.posX + 5, this.posY + 18, 29, 26, graphics, this.facingLeft);
                                break;
                            case 15:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX - 3, this.posY + 7, 29, 26, graphics, this.facingLeft);
                                break;
                            case 16:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 0, this.posX - 6, this.posY, 29, 26, graphics, this.facingLeft);
                                break;
                            case 17:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 4, this.posX + 25, this.posY - 12, 29, 26, graphics, this.facingLeft);
                                break;
                            case 18:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX - 5, this.posY + 17, 29, 26, graphics, this.facingLeft);
                        }
                    } else {
                        switch(this.frame) {
                            case 14:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 2, this.posX + 3, this.posY + 30, 29, 26, graphics, this.facingLeft);
                                break;
                            case 15:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX - 3, this.posY + 10, 29, 26, graphics, this.facingLeft);
                                break;
                            case 16:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 0, this.posX - 6, this.posY, 29, 26, graphics, this.facingLeft);
                                break;
                            case 17:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 4, this.posX + 30, this.posY - 12, 29, 26, graphics, this.facingLeft);
                                break;
                            case 18:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX - 5, this.posY + 20, 29, 26, graphics, this.facingLeft);
                        }
                    }
                } else if (this.slotCount == 1) {
                    switch(this.frame) {
                        case 14:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 2, this.posX + 21, this.posY + 18, 29, 26, graphics, this.facingLeft);
                            break;
                        case 15:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX + 28, this.posY + 7, 29, 26, graphics, this.facingLeft);
                            break;
                        case 16:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 0, this.posX + 27, this.posY, 29, 26, graphics, this.facingLeft);
                            break;
                        case 17:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 4, this.posX - 5, this.posY - 12, 29, 26, graphics, this.facingLeft);
                            break;
                        case 18:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX + 27, this.posY + 17, 29, 26, graphics, this.facingLeft);
                    }
                } else {
                    switch(this.frame) {
                        case 14:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 2, this.posX + 21, this.posY + 28, 29, 26, graphics, this.facingLeft);
                            break;
                        case 15:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX + 28, this.posY + 10, 29, 26, graphics, this.facingLeft);
                            break;
                        case 16:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 0, this.posX + 27, this.posY, 29, 26, graphics, this.facingLeft);
                            break;
                        case 17:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 4, this.posX - 5, this.posY - 10, 29, 26, graphics, this.facingLeft);
                            break;
                        case 18:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX + 27, this.posY + 19, 29, 26, graphics, this.facingLeft);
                    }
                }

                this.canvas.drawScrollingImage(this.playerImage, this.frame, this.posX, this.posY, this.width, this.height, graphics, this.facingLeft);
                break;
            case 7:
                this.canvas.drawScrollingImage(this.playerImage, this.frame, this.posX, this.posY, this.width, this.height, graphics, this.facingLeft);
                if (this.facingLeft) {
                    if (this.slotCount == 1) {
                        switch(this.frame) {
                            case 1:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 2, this.posX + 2, this.posY + 20, 29, 26, graphics, this.facingLeft);
                                break;
                            case 2:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX - 3, this.posY + 12, 29, 26, graphics, this.facingLeft);
                                break;
                            case 3:
                            default:
                                break;
                            case 4:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 3, this.posX - 3, this.posY - 6, 29, 26, graphics, this.facingLeft);
                                break;
                            // Frame 19 shows the raised arm and a glow sized by charge: 26 x 24,
                            // then 41 x 42, then 60 x 59. At charge 3 no glow is drawn.
                            case 19:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 1, this.posX + 10, this.posY - 18, 29, 26, graphics, this.facingLeft);
                                if (this.chargeLevel == 0) {
                                    this.canvas.drawScrollingImage(this.canvas.beckon1Image, 0, this.posX + 25, this.posY - 25, 26, 24, graphics, this.facingLeft);
                                } else if (this.chargeLevel == 1) {
                                    this.canvas.drawScrollingImage(this.canvas.beckon2Image, 0, this.posX + 16, this.posY - 33, 41, 42, graphics, this.facingLeft);
                                } else if (this.chargeLevel == 2) {
                                    this.canvas.drawScrollingImage(this.canvas.beckon3Image, 0, this.posX + 7, this.posY - 42, 60, 59, graphics, this.facingLeft);
                                }
                        }
                    } else {
                        switch(this.frame) {
                            case 1:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 2, this.posX + 2, this.posY + 28, 29, 26, graphics, this.facingLeft);
                                break;
                            case 2:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX - 3, this.posY + 16, 29, 26, graphics, this.facingLeft);
                                break;
                            case 3:
                            default:
                                break;
                            case 4:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 3, this.posX - 2, this.posY - 2, 29, 26, graphics, this.facingLeft);
                                break;
                            case 19:
                                this.canvas.drawScrollingImage(this.canvas.armImage, 1, this.posX + 10, this.posY - 23, 29, 26, graphics, this.facingLeft);
                                if (this.chargeLevel == 0) {
                                    this.canvas.drawClipped(this.canvas.beckon1Image, 0, this.posX + 26, this.posY - 42, 26, 24, 0, graphics);
                                } else if (this.chargeLevel == 1) {
                                    this.canvas.drawClipped(this.canvas.beckon2Image, 0, this.posX + 17, this.posY - 48, 41, 42, 0, graphics);
                                } else if (this.chargeLevel == 2) {
                                    this.canvas.drawClipped(this.canvas.beckon3Image, 0, this.posX + 8, this.posY - 58, 60, 59, 0, graphics);
                                }
                        }
                    }
                } else if (this.slotCount == 1) {
                    switch(this.frame) {
                        case 1:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 2, this.posX + 21, this.posY + 20, 29, 26, graphics, this.facingLeft);
                            break;
                        case 2:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX + 24, this.posY + 12, 29, 26, graphics, this.facingLeft);
                            break;
                        case 3:
                        default:
                            break;
                        case 4:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 3, this.posX + 25, this.posY - 6, 29, 26, graphics, this.facingLeft);
                            break;
                        case 19:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 1, this.posX + 12, this.posY - 18, 29, 26, graphics, this.facingLeft);
                            if (this.chargeLevel == 0) {
                                this.canvas.drawClipped(this.canvas.beckon1Image, 0, this.posX, this.posY - 25, 26, 24, 0, graphics);
                            } else if (this.chargeLevel == 1) {
                                this.canvas.drawClipped(this.canvas.beckon2Image, 0, this.posX - 6, this.posY - 33, 41, 42, 0, graphics);
                            } else if (this.chargeLevel == 2) {
                                this.canvas.drawClipped(this.canvas.beckon3Image, 0, this.posX - 15, this.posY - 42, 60, 59, 0, graphics);
                            }
                    }
                } else {
                    switch(this.frame) {
                        case 1:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 2, this.posX + 21, this.posY + 28, 29, 26, graphics, this.facingLeft);
                            break;
                        case 2:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 5, this.posX + 24, this.posY + 16, 29, 26, graphics, this.facingLeft);
                            break;
                        case 3:
                        default:
                            break;
                        case 4:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 3, this.posX + 25, this.posY - 3, 29, 26, graphics, this.facingLeft);
                            break;
                        case 19:
                            this.canvas.drawScrollingImage(this.canvas.armImage, 1, this.posX + 12, this.posY - 18, 29, 26, graphics, this.facingLeft);
                            if (this.chargeLevel == 0) {
                                this.canvas.drawClipped(this.canvas.beckon1Image, 0, this.posX + 2, this.posY - 38, 26, 24, 0, graphics);
                            } else if (this.chargeLevel == 1) {
                                this.canvas.drawClipped(this.canvas.beckon2Image, 0, this.posX - 6, this.posY - 51, 41, 42, 0, graphics);
                            } else if (this.chargeLevel == 2) {
                                this.canvas.drawClipped(this.canvas.beckon3Image, 0, this.posX - 15, this.posY - 55, 60, 59, 0, graphics);
                            }
                    }
                }
                break;
            case 11:
                this.canvas.drawScrollingImage(this.playerImage, this.frame, this.posX, this.posY, this.width, this.height, graphics, this.facingLeft);
                if (this.effectActive) {
                    // A hit taken as a battle ends can outlast its effect images, as the popups
                    // can, so each is loaded again when missing.
                    if (this.effectType == 16) {
                        if (this.canvas.spriteAction2Image == null) {
                            this.canvas.spriteAction2Image = GameCanvas.loadImage("spriteAction2");
                        }

                        if (this.facingLeft) {
                            this.canvas.drawClipped(this.canvas.spriteAction2Image, this.subFrame, this.posX + 30, this.posY + 20, 33, 33, 0, graphics);
                        } else {
                            this.canvas.drawClipped(this.canvas.spriteAction2Image, this.subFrame, this.posX, this.posY + 20, 33, 33, 0, graphics);
                        }
                    } else if (this.effectType != 15 && this.effectType != 20) {
                        if ((this.effectType == 17 || this.effectType == 19) && this.showHint) {
                            if (this.canvas.thiefAndKnightImage == null) {
                                this.canvas.thiefAndKnightImage = GameCanvas.loadImage("thiefAndKnight");
                            }

                            if (this.facingLeft) {
                                this.canvas.drawClipped(this.canvas.thiefAndKnightImage, 2, this.posX + 20, this.posY + 15, 50, 46, 0, graphics);
                            } else {
                                this.canvas.drawClipped(this.canvas.thiefAndKnightImage, 2, this.posX, this.posY + 15, 50, 46, 0, graphics);
                            }
                        }
                    } else {
                        if (this.canvas.magicAction2Image == null) {
                            this.canvas.magicAction2Image = GameCanvas.loadImage("magicAction2");
                        }

                        if (this.facingLeft) {
                            this.canvas.drawClipped(this.canvas.magicAction2Image, this.subFrame, this.posX + 16, this.posY + 20, 50, 74, 0, graphics);
                        } else {
                            this.canvas.drawClipped(this.canvas.magicAction2Image, this.subFrame, this.posX - 5, this.posY + 20, 50, 74, 0, graphics);
                        }
                    }
                }
        }

        if (this.charging || this.projectileActive) {
            // A shot still in flight as a battle ends is drawn, unmoving, in the scenes after it.
            if (this.canvas.imgBullet1 == null) {
                this.canvas.imgBullet1 = GameCanvas.loadImage("bullet1");
                this.canvas.imgBullet2 = GameCanvas.loadImage("bullet2");
                this.canvas.imgBullet3 = GameCanvas.loadImage("bullet3");
            }

            // Sheet size follows the charge: 39 x 36, 74 x 58, or 74 x 72 for charge 2 and above,
            // which matches the 74 x 72 hit box update uses at charge 2. projFacingLeft, not
            // facingLeft, decides the flip.
            if (this.chargeLevel == 0) {
                this.canvas.drawScrollingImage(this.canvas.imgBullet1, this.effectFrame, this.projX, this.projY, 39, 36, graphics, this.projFacingLeft);
            } else if (this.chargeLevel == 1) {
                this.canvas.drawScrollingImage(this.canvas.imgBullet2, this.effectFrame, this.projX, this.projY, 74, 58, graphics, this.projFacingLeft);
            } else {
                this.canvas.drawScrollingImage(this.canvas.imgBullet3, this.effectFrame, this.projX, this.projY, 74, 72, graphics, this.projFacingLeft);
            }
        }

    }
}
