/*
 * Models one actor on a 2D game screen. It is either a static townsperson or shop front placed by
 * spawnAt, or a fighting enemy placed by spawnWithLoadout with health, touch damage and rewards.
 * The game loop calls update each frame: it ages the floating damage numbers, removes the actor
 * once it leaves the view, and advances the current state by elapsed milliseconds. When a state
 * finishes, update picks the next one from the hero's position, and draw then renders from the
 * same fields. takeHit is where the hero's attacks arrive, switching the enemy into its hurt or
 * dying state. Images, the hero, counters and the boss magic position all live on the shared
 * GameCanvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance is a reusable slot: active says whether it is in play. The spawn methods overwrite
 * only the fields they set, so every other field keeps the value left by the previous occupant.
 */
public final class Enemy {
    //引用字段
    private GameCanvas game;

    //实例字段
    private int animFrame;
    /**
     * Top edge in screen pixels. The feet line cy + height is what gets compared with the hero's
     * feet to decide whether both stand on the same depth row.
     */
    int cy;
    /**
     * Sprite size, set per type by the spawn methods. move() uses height to clamp the feet line,
     * and the AI uses width for the right-edge test.
     */
    protected int width;
    protected int height;
    /**
     * Frame of the big-hit overlay during knockback, stepped from 1 to 5 every 100 ms of state 6.
     */
    private int effectFrame;
    /**
     * Style of the last hit received. It chooses how state 6 recovers and which overlay draw
     * shows: 1 knocks back, 2 freezes, 4 is the charge hit and 100 a one-second stun; any other
     * value gets the short shake.
     */
    private int hitType;
    /**
     * Sprite frame index handed to the drawing calls. Walking states take it from frameSequence,
     * while hurt, dying and attack states set fixed frames per type.
     */
    private int frame;
    /**
     * Position within frameSequence for the walking states. setState resets it to 0 and update
     * advances it on each step.
     */
    private int frameIndex;
    int hitHeight;
    /**
     * Behaviour code: 1 to 4 walk left, right, up and down; 5 idle; 6 hurt; 7 dying; 8 attack; 9
     * boss laser; 10 boss magic sweep.
     */
    int state;
    /**
     * Copy of this update's finished flag, read by the decision switch that follows the per-state
     * timing switch.
     */
    private boolean stateDone;
    /**
     * True while at least one floating damage number is visible; cleared by update when the last
     * slot expires.
     */
    boolean hurt;
    /**
     * Only active actors are updated and drawn. It is cleared when the actor leaves the view or
     * finishes dying.
     */
    boolean active;
    /**
     * Walk cycle 0,1,2,1 built in the constructor. A walking state ends after stepping past its
     * fourth entry.
     */
    private byte[] frameSequence;
    /**
     * Counts down once per update while rising from a knockback. Reaching -8 ends the rise.
     */
    private int bounceCount;
    /**
     * Set by a knockback hit, after setState(6) has cleared it. It selects the arc-and-land path
     * in state 6 instead of the timed stun paths.
     */
    private boolean recoil;
    /**
     * Whether draw shows the overlay for hitType. takeHit sets it after setState, because setState
     * clears it on every transition.
     */
    private boolean showHitEffect;
    /**
     * Ice-shatter effect timer is running; blastFrame selects its 0 to 2 image frame and
     * effectTime times it.
     */
    private boolean showBlast;
    private byte blastFrame;
    int cx;
    /**
     * Set by a freezing hit. While true, draw shows ice, and the next hit or the 3-second freeze
     * timeout shatters it.
     */
    private boolean frozen;
    /**
     * Update counter for the weak charge-hit shake; it finishes the state after seven updates.
     * attackCount / 2 gives the charge overlay frame 0 to 3.
     */
    private byte attackCount;
    /**
     * Milliseconds spent in the current state, grown by the wall-clock delta each update.
     * Per-state code compares and resets it.
     */
    private int stateTime;
    /**
     * Number shown by every floating damage slot. It is written only when slot 1 is filled.
     */
    private int damageShown;
    /**
     * Reward values from the loadout. crystalLevel goes with item drops, goldDrop with coin drops
     * and expReward is paid on death.
     */
    private int goldDrop;
    private int crystalLevel;
    /**
     * Damage passed to the hero's takeDamage whenever one of this enemy's attack boxes overlaps
     * the hero.
     */
    private int attackDamage;
    private int expReward;
    /**
     * Shot position, set when state 8 starts and moved every update while isAttackExecuting is
     * true.
     */
    private int projX;
    private int projY;
    /**
     * Direction captured at fire time, so the shot keeps flying the same way even if the enemy
     * turns.
     */
    private boolean projFacingLeft;
    /**
     * Has two uses. For shooters it is the shot's depth line compared with the hero's feet. During
     * knockback it is the y the enemy must land back on.
     */
    private int targetY;
    /**
     * Health bar fill in pixels, 0 to 32, recomputed by updateHpBar after every health change.
     */
    private int hpBarWidth;
    /**
     * Parity counter for the hurt shake: odd updates move left 1 px and even ones right 1 px, so
     * the enemy jitters in place.
     */
    private int attackStage;
    private int maxHp;
    /**
     * True during the rising half of a knockback arc; cleared when bounceCount reaches -8, after
     * which the enemy falls.
     */
    private boolean knockedBack;

    /**
     * Milliseconds the ice-shatter effect has run. It is reset to 0 when the effect ends after 300
     * ms.
     */
    private long effectTime;
    /**
     * Position recorded by move() and the spawn methods only. Knockback edits cx and cy directly,
     * so during the arc these keep the last moved position, and some overlays and shadows are
     * drawn from them.
     */
    private int screenX;
    private int screenY;
    /**
     * Means a shot in flight for types 15 to 17, a melee swing for types 18 and 19 and the magic
     * sweep for type 20. The AI will not start a new attack while it is true.
     */
    private boolean isAttackExecuting;
    /**
     * Current facing. The AI turns it toward the hero, and it picks hit boxes, draw offsets and
     * the knockback direction.
     */
    boolean facingLeft;
    /**
     * Current health, clamped at 0 on death. maxHp keeps the loadout value so the health bar and
     * the boss thresholds can be computed.
     */
    private int hp;
    /**
     * True when the enemy's feet are at or below the hero's shadow-based feet line, so the AI
     * walks up (state 3) rather than down (state 4).
     */
    private boolean belowTarget;
    /**
     * Set when the enemy's and hero's feet lines differ by at most 5 px vertically; only then can
     * attacks connect.
     */
    private boolean nearY;
    /**
     * Set when the enemy is within its type's horizontal attack range of the hero.
     */
    private boolean nearX;
    /**
     * Wall-clock time of the previous update. 0 means not started, and the first update then
     * measures a zero delta.
     */
    private long lastTime;
    /**
     * Frame shown when a walk cycle ends, taken from the first frameSequence entry.
     */
    private int idleFrame;

    /**
     * Three floating damage number slots. A slot is in use while its y is non-zero; update lifts
     * it 1 px per update and clears it after 20 updates.
     */
    private int floatX1;
    private int floatY1;
    private int floatX2;
    private int floatY2;
    private int floatX3;
    private int floatY3;
    /**
     * Per-slot update counters for the float; a slot is cleared once its counter has reached 20.
     */
    private int floatTick1;
    private int floatTick2;
    private int floatTick3;

    /**
     * Builds the walk cycle {0,1,2,1}; index 0 stays 0 from array initialisation. The other fields
     * keep their defaults until a spawn method runs.
     */
    public Enemy(GameCanvas game) {
        byte[] sequence = new byte[4];
        sequence[1] = 1;
        sequence[2] = 2;
        sequence[3] = 1;
        frameSequence = sequence;
        this.game = game;
    }

    /**
     * Shifts the enemy and clamps it vertically, then records the result as screenX and screenY.
     * No horizontal clamp is applied; leaving the sides is handled by the AI bounds checks and the
     * view cull in update.
     */
    final void move(int dx, int dy) {
        cx += dx;
        cy += dy;
        // Feet at or above minY put the top edge at minY. Feet at or below maxY put the feet
        // exactly on maxY: with height 51 and maxY 200, cy 160 gives feet 211, so cy becomes 149.
        if (cy + height <= game.minY) cy = game.minY;
        if (cy + height >= game.maxY) cy = game.maxY - height;

        screenX = cx;
        screenY = cy;
    }

    //生成npc
    final void spawnAt(byte type, int x, int y) {
        // Places a non-fighting actor: the type picks its size and loads its picture into a
        // GameCanvas field. Health, state and loadout fields are not touched, so update only times
        // its float numbers and the view cull.
        cx = x;
        cy = y;
        screenX = x;
        screenY = y;
        this.type = type;
        active = true;
        this.type = type;
        hurt = false;
        // Zeroing lastTime makes the next update restart the clock instead of adding the time the
        // slot sat unused.
        lastTime = 0;
        nearX = false;
        nearY = true;
        // Each case reloads its image from the resource on every call, replacing the shared field
        // other actors of that type also draw from.
        switch (type) {
            case 1:
                width = 26;
                height = 59;
                try {
                    // If createImage throws, the assignment never happens and the field keeps its
                    // previous image, which may still be null.
                    this.game.lunaImage = Image.createImage("/luna.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                width = 13;
                height = 47;
                try {
                    this.game.kuerImage = Image.createImage("/kuer.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                width = 24;
                height = 55;
                try {
                    this.game.oldManImage = Image.createImage("/oldMan.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                width = 20;
                height = 59;
                try {
                    this.game.jilunImage = Image.createImage("/jilun.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                width = 22;
                height = 60;
                try {
                    this.game.tarkImage = Image.createImage("/tark.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                width = 22;
                height = 60;
                try {
                    this.game.amoImage = Image.createImage("/amon.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                width = 15;
                height = 58;
                try {
                    this.game.kartImage = Image.createImage("/kart.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8:
                width = 16;
                height = 55;
                try {
                    this.game.landLadyImage = Image.createImage("/landLady.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Cases 10 to 14 are building fronts: no shadow is drawn for them.
            case 10:
                width = 119;
                height = 95;
                try {
                    game.recoveryShopImage = Image.createImage("/recoveryShop.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 11:
                width = 146;
                height = 95;
                try {
                    game.bulletShopImage = Image.createImage("/bulletShop.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 12:
                width = 102;
                height = 95;
                try {
                    game.hourseImage = Image.createImage("/hourse.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 13:
                width = 102;
                height = 95;
                try {
                    game.hostelShopImage = Image.createImage("/hostelShop.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 14:
                width = 108;
                height = 95;
                try {
                    game.itemShopImage = Image.createImage("/itemShop.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Types without a case keep the width and height of the previous occupant, and draw
            // shows nothing for them.
            default:
                break;
        }
    }

    /**
     * Places a fighting enemy. It counts it in enemyCount and spawnCount, stores the loadout, and
     * loads the type's images only when their shared fields are still null, so later spawns reuse
     * them. It then enters the type's opening state.
     */
    final void spawnWithLoadout(byte type, int health, int touchDamage, int startTime, int cx, int cy, int expReward, int goldDrop, int crystalLevel) {
        game.enemyCount++;
        game.spawnCount++;

        // maxHp must be set before updateHpBar, which divides by it; a full-health start yields a
        // 32 px bar.
        hp = health;
        maxHp = health;
        this.expReward = expReward;
        this.crystalLevel = crystalLevel;
        this.goldDrop = goldDrop;
        // New enemies face left. The AI re-evaluates facing on its first decision.
        facingLeft = true;
        updateHpBar();
        attackDamage = touchDamage;
        this.cx = cx;
        this.cy = cy;
        screenX = cx;
        screenY = cy;
        active = true;
        this.type = type;
        lastTime = 0;
        nearX = false;
        nearY = true;
        isAttackExecuting = false;
        hurt = false;
        stateTime = startTime;
        // setState must run after type is stored, because it branches on type for frames and
        // shots.
        switch (type) {
            case 15:
                if (game.magicImage == null) game.magicImage = GameCanvas.loadImage("magic");
                if (game.magicActionImage == null) game.magicActionImage = GameCanvas.loadImage("magicAction");
                if (game.magicAction2Image == null) game.magicAction2Image = GameCanvas.loadImage("magicAction2");
                width = 41;
                height = 78;
                hitHeight = 78;
                // Type 15 opens in idle state 5, which finishes on the first update and hands
                // control straight to the AI.
                this.setState(5);
                break;
            case 16:
                if (game.spriteImage == null) game.spriteImage = GameCanvas.loadImage("sprite");
                if (game.spriteAction2Image == null) game.spriteAction2Image = GameCanvas.loadImage("spriteAction2");
                if (game.spriteActionImage == null) game.spriteActionImage = GameCanvas.loadImage("spriteAction");
                width = 47;
                height = 47;
                hitHeight = 57;
                // Types 16, 17 and 18 open in the attack state, so they strike or fire at once.
                this.setState(8);
                break;
            case 17:
                if (game.thiefImage == null) game.thiefImage = GameCanvas.loadImage("thief");
                if (game.thiefAndKnightImage == null) game.thiefAndKnightImage = GameCanvas.loadImage("thiefAndKnight");
                if (game.thiefActionImage == null) game.thiefActionImage = GameCanvas.loadImage("thiefAction");
                width = 33;
                height = 51;
                hitHeight = 51;
                this.setState(8);
                break;
            case 18:
                if (game.hydraliskImage == null) game.hydraliskImage = GameCanvas.loadImage("hydralisk");
                if (game.hdActionImage == null) game.hdActionImage = GameCanvas.loadImage("hdAction");
                width = 90;
                height = 73;
                hitHeight = 73;
                this.setState(8);
                break;
            case 19:
                if (game.knightImage == null) game.knightImage = GameCanvas.loadImage("knight");
                // The thief/knight sheet is shared with type 17; the null check keeps whichever
                // enemy loaded it first.
                if (game.thiefAndKnightImage == null) game.thiefAndKnightImage = GameCanvas.loadImage("thiefAndKnight");
                if (game.knightActionImage == null) game.knightActionImage = GameCanvas.loadImage("knightAction");
                width = 71;
                height = 76;
                hitHeight = 76;
                // Type 19 opens walking down, type 20 walking up.
                this.setState(4);
                break;
            case 20:
                // The boss needs six laser pieces plus the magic sheets it shares with type 15.
                if (game.finalBossImage == null) game.finalBossImage = GameCanvas.loadImage("finalBoss");
                if (game.imgLaser1 == null) game.imgLaser1 = GameCanvas.loadImage("laser1");
                if (game.imgLaser2 == null) game.imgLaser2 = GameCanvas.loadImage("laser2");
                if (game.imgLaser3 == null) game.imgLaser3 = GameCanvas.loadImage("laser3");
                if (game.imgLaser4 == null) game.imgLaser4 = GameCanvas.loadImage("laser4");
                if (game.imgLaser5 == null) game.imgLaser5 = GameCanvas.loadImage("laser5");
                if (game.imgLaser6 == null) game.imgLaser6 = GameCanvas.loadImage("laser6");
                if (game.magicAction2Image == null) game.magicAction2Image = GameCanvas.loadImage("magicAction2");
                if (game.magicActionImage == null) game.magicActionImage = GameCanvas.loadImage("magicAction");
                if (game.final1Image == null) game.final1Image = GameCanvas.loadImage("final1");
                width = 100;
                height = 102;
                hitHeight = 102;
                this.setState(3);
                break;
            default:
                break;
        }
    }

    /**
     * Applies one hero hit of given damage and style. It shows a floating number, raises the
     * hero's combo, deducts health, and then enters state 7 on death or state 6 otherwise with the
     * style's side effects. Any exception inside is caught and ignored.
     */
    final void takeHit(int damage, int hitStyle) {
        try {
            // A dying enemy ignores further hits, so experience and kill count are granted only
            // once.
            if (state == 7) {
                return;
            }
            hurt = true;
            // Uses the first free float slot (y == 0). With all three busy, slot 1 is restarted.
            // For type 20 the number starts 30 px right of cx whatever the facing; others start 10
            // px right when facing left and at cx when facing right.
            if (floatY1 == 0) {
                if (facingLeft == true) {
                    if (type == 20) {
                        floatX1 = cx + 30;
                    } else
                        floatX1 = cx + 10;
                } else
                {
                    if (type == 20) {
                        floatX1 = cx + 30;
                    } else
                        floatX1 = cx;
                }
                floatY1 = cy + 5;
                damageShown = damage;
            } else if (floatY2 == 0) {
                if (facingLeft == true) {
                    if (type == 20) {
                        floatX2 = cx + 30;
                    } else
                        floatX2 = cx + 10;
                } else
                {
                    if (type == 20) {
                        floatX2 = cx + 30;
                    } else
                        floatX2 = cx;
                }
                floatY2 = cy + 10;
            } else if (floatY3 == 0) {
                floatY3 = cy + 15;
                if (facingLeft == true) {
                    if (type == 20) {
                        floatX3 = cx + 30;
                    } else
                        floatX3 = cx + 10;
                } else {
                    if (type == 20) {
                        floatX3 = cx + 30;
                    } else
                        floatX3 = cx;
                }
            }
            else {
                if (facingLeft == true) {
                    if (type == 20) {
                        floatX1 = cx + 30;
                    } else
                        floatX1 = cx + 10;
                } else
                {
                    if (type == 20) {
                        floatX1 = cx + 30;
                    } else
                        floatX1 = cx;
                }
                floatY1 = cy + 5;
                damageShown = damage;
            }
            // Each hit adds one to the hero's combo, capped at 999, records the peak, and resets
            // comboTime.
            if (game.hero.comboCount < 999) {
                game.hero.comboCount++;
                if (game.hero.comboCount > game.hero.maxCombo)  //最大
                {
                    game.hero.maxCombo = game.hero.comboCount;
                }
            }
            game.hero.comboTime = 0;
            // hitType still holds the previous hit's style here. A frozen enemy last hit by ice
            // shatters on any new hit before the new style is stored.
            if (hitType == 2 && frozen) {
                showBlast = true;
                frozen = false;
            }
            // hp may go negative here; the death branch clamps it to 0 so the bar width stays
            // non-negative.
            hp -= damage;

            hitType = hitStyle;
            if (hp <= 0) {
                hp = 0;
                // Death: the bar is emptied and setState(7) pays experience and counts the kill.
                updateHpBar();
                setState(7);
            } else {
                // setState(6) clears showHitEffect, recoil and stateTime, so the style flags below
                // must be set after it.
                updateHpBar();
                setState(6);
                if (hitStyle == 2) {
                    // frozen is set only after setState(6) has run, so the freezing hit itself
                    // does not trigger the blast that setState(6) starts for an enemy that is
                    // already guarded.
                    frozen = true;
                }
                // Knockback: targetY remembers the current y so the arc in state 6 can land back
                // on it.
                if (hitStyle == 1) {
                    recoil = true;
                    knockedBack = true;
                    targetY = cy;
                }

                showHitEffect = true;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Switches to newState and resets timing and effects. It records per-state starting values,
     * including shot start points, the boss magic origin and death rewards.
     */
    private void setState(int newState) {
        // Leaving the magic sweep early, through a hit or death, ends its effect too.
        if (state == 10) {
            game.magicActive = false;
            isAttackExecuting = false;
        }
        state = newState;
        // Every transition restarts the state clock and frame cycle and hides the hit overlay.
        frameIndex = 0;
        showHitEffect = false;
        effectFrame = 0;
        stateTime = 0;
        // For the melee types the attack flag marks one swing, so any transition ends it. After a
        // finished swing the AI therefore sees it set only until its next choice.
        if (type == 19 || type == 18) isAttackExecuting = false;
        switch (newState) {
            // States 1 and 2 set facing to match their direction. Type 16 keeps its own flapping
            // frames instead of the walk cycle.
            case 1:
                nearX = false;
                facingLeft = true;
                if (type != 16) {
                    idleFrame = frameSequence[0];
                    frame = idleFrame;
                }
                break;
            case 2:
                nearX = false;
                facingLeft = false;
                if (type != 16) {
                    idleFrame = frameSequence[0];
                    frame = idleFrame;
                }
                break;
            // Vertical walking clears nearY so the AI re-tests depth alignment after the move.
            case 3:
            case 4:
                nearY = false;
                if (type != 16) {
                    idleFrame = frameSequence[0];
                    frame = idleFrame;
                }
                break;
            // Idle shows frame 1 and clears both proximity flags.
            case 5:
                nearX = false;
                nearY = false;
                if (type != 16) {
                    frame = 1;
                }
                break;
            // Entering hurt while frozen starts the shatter effect; the freezing hit itself sets
            // frozen only after this runs.
            case 6:
                if (frozen) showBlast = true;
                recoil = false;
                if (type == 15 || type == 17 || type == 18 || type == 19) {
                    frame = 4;
                } else if (type == 16) {
                    frame = 3;
                }
                break;
            // animFrame counts the four death frames from 0. The stage check hands control back to
            // the story once the type 16 enemy of that scene is killed.
            case 7:
                animFrame = 0;
                recoil = false;
                if (frozen) showBlast = true;
                if (game.stage == 54 && type == 16 && game.stage2 == 4) {
                    game.battleMode = false;
                    game.stage = 56;
                    game.closeTransition = true;
                }
                if (type == 15 || type == 17 || type == 18 || type == 19) {
                    frame = 4;
                } else if (type == 16) {
                    frame = 3;
                }
                // Experience is granted once, on entering state 7. The shift doubles expReward when
                // the hero has double experience.
                if (game.hero.doubleExp) {
                    game.hero.gainExperience(expReward << 1);
                } else {
                    game.hero.gainExperience(expReward);
                }
                game.hero.killCount++;
                break;
            // Records where the attack begins. Type 15's shot appears 10 px above its top edge and
            // flies only once state 8 finishes and the AI sets the attack flag, about 500 ms
            // later.
            case 8:
                animFrame = 0;
                if (type == 15) {
                    projX = cx;
                    projY = cy - 10;
                    targetY = cy + height;
                    projFacingLeft = facingLeft;
                    frame = 3;
                } else if (type == 16 || type == 17) {
                    if (facingLeft == true) {
                        projX = cx - 5;
                    } else
                    {
                        projX = cx + 25;
                    }
                    projY = cy + 8;
                    if (type == 16) {
                        targetY = cy + height + 8;
                    } else {
                        targetY = cy + height;
                    }

                    projFacingLeft = facingLeft;
                    if (type == 16) {
                        frame = 2;
                    } else if (type == 17) {
                        frame = 3;
                    }
                } else if (type == 18 || type == 19) {
                    isAttackExecuting = true;
                    frame = 3;
                }
                break;
            case 9:
                frame = 3;
                break;
            // The magic sweep starts 158 px left of the screen and 149 px below it. update then
            // moves it diagonally up, and the flag blocks a laser until it is done.
            case 10:
                game.magicX = -158;
                game.magicY = game.screenHeight + 149;
                game.magicActive = true;
                isAttackExecuting = true;
                frame = 4;
                break;
            default:
                break;
        }

    }

    /**
     * Axis-aligned overlap test between attack box a and hero box b, with touching edges counting.
     * Example: a at x 100 width 62 covers 100..162, and b at 150 width 52 covers 150..202, so they
     * overlap if the y ranges also do.
     */
    private void checkAttackHit(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (by + bh >= ay && by <= ay + ah) {
            if (bx + bw >= ax && bx <= ax + aw) {
                // The boss only hurts in its laser and magic states.
                if (type == 20) {
                    if (state == 9) {
                        game.hero.takeDamage(attackDamage, type);
                    } else if (state == 10) {
                        game.hero.takeDamage(attackDamage, type);
                    }
                } else {
                    // Every update with an overlap calls takeDamage again.
                    game.hero.takeDamage(attackDamage, type);
                    // A shot that connects is spent, so it stops moving and drawing and the AI may
                    // attack again.
                    if (type == 15 || type == 16 || type == 17) {
                        isAttackExecuting = false;
                    }
                }
            }

        }
    }

    /**
     * Per-frame step. It advances float numbers, culls, runs the state's timed logic, then the AI
     * decision, then the shot and the shatter effect. Each stage reads wall-clock deltas from the
     * same lastTime, which is refreshed only at the end.
     */
    public final void update() {
        if (active) {
            if (lastTime == 0L) {
                // First update after a spawn: the delta below becomes 0 rather than the whole
                // system clock.
                lastTime = System.currentTimeMillis();
            }

            //伤害数字上浮
            if (hurt) {
                if (floatX1 != 0) {
                    if (floatTick1 < 20) {
                        floatTick1++;
                        floatY1--;

                    } else {
                        floatTick1 = 0;
                        floatX1 = 0;
                        floatY1 = 0;
                        if (floatY2 == 0 && floatY3 == 0) {
                            hurt = false;
                        }

                    }
                }
                if (floatX2 != 0) {
                    if (floatTick2 < 20) {
                        floatTick2++;
                        floatY2--;

                    } else {
                        floatTick2 = 0;
                        floatX2 = 0;
                        floatY2 = 0;
                        if (floatY1 == 0 && floatY3 == 0) {
                            hurt = false;
                        }

                    }
                }
                if (floatX3 != 0) {
                    if (floatTick3 < 20) {
                        floatTick3++;
                        floatY3--;
                    } else {
                        floatTick3 = 0;
                        floatX3 = 0;
                        floatY3 = 0;
                        if (floatY1 == 0 && floatY2 == 0) {
                            hurt = false;
                        }
                    }
                }
            }
            // While the view can move, an enemy past the right edge (hero facing left) or more
            // than 50 px past the left edge (hero facing right) is removed.
            if (GameCanvas.canMove) {
                if (game.hero.facingLeft) {
                    if (cx >= game.screenWidth) {
                        active = false;
                        return;
                    }
                } else {
                    if (cx + width + 50 <= 0) {
                        active = false;
                        return;
                    }
                }

            }
            boolean stateFinished = false;
            // The cast to int assumes a delta far below about 24 days of milliseconds.
            this.stateTime += (int) (System.currentTimeMillis() - this.lastTime);

            switch (state) {

                // Walk left. Types 15, 17, 18 and 20 step every 150 ms, type 19 every 250 ms; the
                // state ends after the fourth step of frameSequence.
                case 1:
                    if (type == 15 || type == 17 || type == 18 || type == 20) {
                        if (stateTime >= 150) {
                            stateTime = 0;
                            frameIndex++;
                            if (frameIndex >= frameSequence.length) {
                                frame = idleFrame;
                                stateFinished = true;
                            } else {
                                frame = frameSequence[frameIndex];
                                if (type == 15) {
                                    // stateTime was just reset, so the step is the constant only:
                                    // -3 - 0 = -3 px. Three moving steps give 9 px per cycle for
                                    // type 15.
                                    move(-3 - stateTime, 0);
                                } else if (type == 17 || type == 18) {
                                    move(-4 - stateTime, 0);
                                } else if (type == 20) {
                                    move(-6 - stateTime, 0);
                                }
                            }
                        }
                    } else if (type == 19) {
                        if (stateTime >= 250) {
                            stateTime = 0;
                            frameIndex++;
                            if (frameIndex >= frameSequence.length) {
                                frame = idleFrame;
                                stateFinished = true;
                            } else {
                                frame = frameSequence[frameIndex];
                                move(-6 - stateTime, 0);
                            }
                        }
                    } else if (type == 16) {
                        if (frame == 0) {
                            frame = 1;
                        } else {
                            frame = 0;
                        }
                        if (stateTime >= 150) {
                            stateTime = 0;
                            move(-3 - stateTime, 0);
                            stateFinished = true;
                        }
                    }
                    break;
                case 2:
                    if (type == 15 || type == 17 || type == 18 || type == 20) {
                        if (stateTime >= 150) {
                            stateTime = 0;
                            frameIndex++;
                            if (frameIndex >= frameSequence.length) {
                                frame = idleFrame;
                                stateFinished = true;
                            } else {
                                frame = frameSequence[frameIndex];
                                if (type == 15) {
                                    move(3 + stateTime, 0);
                                } else if (type == 17 || type == 18) {
                                    move(4 + stateTime, 0);
                                } else if (type == 20) {
                                    move(6 + stateTime, 0);
                                }
                            }
                        }
                    } else if (type == 19) {
                        if (stateTime >= 250) {
                            stateTime = 0;
                            frameIndex++;
                            if (frameIndex >= frameSequence.length) {
                                frame = idleFrame;
                                stateFinished = true;
                            } else {
                                frame = frameSequence[frameIndex];
                                move(6 + stateTime, 0);
                            }
                        }
                    } else if (type == 16) {
                        if (frame == 0) {
                            frame = 1;
                        } else {
                            frame = 0;
                        }
                        if (stateTime >= 150) {
                            stateTime = 0;
                            move(3 + stateTime, 0);
                            stateFinished = true;
                        }
                    }
                    break;
                case 3:
                    if (type == 15 || type == 17 || type == 18 || type == 20) {
                        if (stateTime >= 150) {
                            stateTime = 0;
                            frameIndex++;
                            if (frameIndex >= frameSequence.length) {
                                frame = idleFrame;
                                stateFinished = true;
                            } else {
                                frame = frameSequence[frameIndex];
                                if (type == 15) {
                                    move(0, -3 - stateTime);
                                } else if (type == 17 || type == 18) {
                                    move(0, -4 - stateTime);
                                } else if (type == 20) {
                                    move(0, -6 - stateTime);
                                }
                            }
                        }
                    } else if (type == 19) {
                        if (stateTime >= 250) {
                            stateTime = 0;
                            frameIndex++;
                            if (frameIndex >= frameSequence.length) {
                                frame = idleFrame;
                                stateFinished = true;
                            } else {
                                frame = frameSequence[frameIndex];
                                move(0, -6 - stateTime);
                            }
                        }
                    } else if (type == 16) {
                        if (frame == 0) {
                            frame = 1;
                        } else {
                            frame = 0;
                        }
                        if (stateTime >= 150) {
                            stateTime = 0;
                            move(0, -3 - stateTime);
                            stateFinished = true;
                        }
                    }
                    break;
                case 4:
                    if (type == 15 || type == 17 || type == 18 || type == 20) {
                        if (stateTime >= 150) {
                            stateTime = 0;
                            frameIndex++;
                            if (frameIndex >= frameSequence.length) {
                                frame = idleFrame;
                                stateFinished = true;
                            } else {
                                frame = frameSequence[frameIndex];
                                if (type == 15) {
                                    move(0, 3 + stateTime);
                                } else if (type == 17 || type == 18) {
                                    move(0, 4 + stateTime);
                                } else if (type == 20) {
                                    move(0, 6 + stateTime);
                                }
                            }
                        }
                    } else if (type == 19) {
                        if (stateTime >= 250) {
                            stateTime = 0;
                            frameIndex++;
                            if (frameIndex >= frameSequence.length) {
                                frame = idleFrame;
                                stateFinished = true;
                            } else {
                                frame = frameSequence[frameIndex];
                                move(0, 6 + stateTime);
                            }
                        }
                    } else if (type == 16) {
                        if (frame == 0) {
                            frame = 1;
                        } else {
                            frame = 0;
                        }
                        if (stateTime >= 150) {
                            stateTime = 0;
                            move(0, 3 + stateTime);
                            stateFinished = true;
                        }
                    }
                    break;
                // Idle lasts no time: the AI decides on the same update.
                case 5:
                    stateFinished = true;
                    break;
                case 6:

                    // Knockback path: the overlay frame advances every 100 ms, up to 5, and is
                    // hidden after 600 ms.
                    if (recoil) {
                        if (stateTime > 100) {
                            effectFrame = 1;
                        }
                        if (stateTime > 200) {
                            effectFrame = 2;
                        }
                        if (stateTime > 300) {
                            effectFrame = 3;
                        }
                        if (stateTime > 400) {
                            effectFrame = 4;
                        }
                        if (stateTime > 500) {
                            effectFrame = 5;
                        }
                        if (stateTime > 600) {
                            showHitEffect = false;
                        }
                        // Rising half: the enemy climbs 2 px on updates 1 to 7 and stops rising at
                        // the eighth, 14 px in all. Each update it also slides 6 px opposite to
                        // its facing.
                        if (knockedBack) {
                            bounceCount--;
                            if (-bounceCount == 8) {
                                knockedBack = false;
                                bounceCount = 0;
                            } else {
                                cy -= 2;
                            }
                            if (facingLeft) {
                                cx += 6;
                            } else {
                                cx -= 6;
                            }
                        } else {
                            // Falling half: 2 px per update brings the enemy back to targetY after
                            // 7 updates. The exact match works because cy changes only in 2 px
                            // steps here.
                            cy += 2;
                            if (facingLeft) {
                                cx += 6;
                            } else {
                                cx -= 6;
                            }
                            if (cy == targetY) {
                                stateFinished = true;
                                stateTime = 0;
                            }
                        }
                    } else {
                        // No knockback: how long the enemy stays stunned depends on the hit style.
                        if (hitType == 2) {
                            // A freeze holds for 3000 ms, then shatters and unfreezes.
                            if (stateTime >= 3000) {
                                stateTime = 0;
                                stateFinished = true;
                                attackStage = 0;
                                showBlast = true;
                                frozen = false;
                                showHitEffect = false;
                            }
                        } else if (hitType == 100) {
                            // Style 100 stuns for a fixed 1000 ms.
                            if (stateTime >= 1000) {
                                stateTime = 0;
                                stateFinished = true;
                                attackStage = 0;
                                showHitEffect = false;
                            }
                        } else if (hitType == 4) {
                            // At charge level 2 or above the enemy is pushed 8 px per update until
                            // its centre reaches the edge it is backing toward.
                            if (game.hero.chargeLevel >= 2) {
                                if (facingLeft) {
                                    if (cx + width / 2 >= game.screenWidth) {
                                        stateFinished = true;
                                        stateTime = 0;
                                    } else {
                                        move(8, 0);
                                    }
                                } else if (cx + width / 2 <= 0) {
                                    stateFinished = true;
                                    stateTime = 0;
                                } else {
                                    move(-8, 0);
                                }
                            } else {
                                // A weaker charge hit shakes the enemy for seven updates,
                                // attackCount running 0 to 6.
                                attackStage++;
                                if (attackStage % 2 == 0) {
                                    move(1, 0);
                                } else {
                                    move(-1, 0);
                                }
                                if (attackCount < 6) {
                                    attackCount++;
                                } else {
                                    stateFinished = true;
                                    attackCount = 0;
                                    attackStage = 0;
                                    stateTime = 0;
                                }
                            }
                        } else {
                            // Other hits shake for 500 ms, hiding the overlay after 100 ms.
                            attackStage++;
                            if (attackStage % 2 == 0) {
                                move(1, 0);
                            } else {
                                move(-1, 0);
                            }
                            if (stateTime > 100) {
                                showHitEffect = false;
                            }
                            if (stateTime >= 500) {
                                stateTime = 0;
                                stateFinished = true;
                                attackStage = 0;
                            }
                        }
                    }
                    break;
                case 7:
                    // Every 200 ms the death frame advances. After the fourth step, about 800 ms,
                    // a single drop is spawned and the state ends.
                    if (stateTime >= 200) {
                        animFrame++;
                        stateTime = 0;
                        if (animFrame > 3) {
                            //掉落道具
                            for (int i = 0; i < game.effects.length; i++) {
                                // Uses the first inactive effect slot only. With none free,
                                // nothing drops.
                                if (!game.effects[i].active) {
                                    if (facingLeft) {
                                        // A roll below the hero's dropRate gives an item whose
                                        // kind comes from randomInt(10): 0 to 4 kind 0, 5 to 7
                                        // kind 1, else kind 2.
                                        if (game.randomInt(100) < game.hero.dropRate) {
                                            int itemIndex = game.randomInt(10);
                                            if (itemIndex <= 4) {
                                                game.effects[i].spawn(cx + 35, cy, cy + height / 2 + 25, (byte) 0, crystalLevel);
                                            } else if (itemIndex > 4 && itemIndex < 8) {
                                                game.effects[i].spawn(cx + 35, cy, cy + height / 2 + 25, (byte) 1, crystalLevel);
                                            } else {
                                                game.effects[i].spawn(cx + 35, cy, cy + height / 2 + 25, (byte) 2, crystalLevel);
                                            }
                                        } else if (game.randomInt(100) < 50) {
                                            // Failing the item roll, a second roll below 50 drops
                                            // coins worth goldDrop; type 19 facing left drops them
                                            // 20 px further right.
                                            if (type == 19) {
                                                game.effects[i].spawn(cx + 35, cy, cy + height / 2 + 25, (byte) 3, goldDrop);
                                            } else {
                                                game.effects[i].spawn(cx + 15, cy, cy + height / 2 + 25, (byte) 3, goldDrop);
                                            }
                                        }
                                    } else if (game.randomInt(100) < game.hero.dropRate) {
                                        int itemIndex = game.randomInt(10);
                                        if (itemIndex <= 4) {
                                            game.effects[i].spawn(cx + 15, cy, cy + height / 2 + 25, (byte) 0, crystalLevel);
                                        } else if (itemIndex > 4 && itemIndex < 8) {
                                            game.effects[i].spawn(cx + 15, cy, cy + height / 2 + 25, (byte) 1, crystalLevel);
                                        } else {
                                            game.effects[i].spawn(cx + 15, cy, cy + height / 2 + 25, (byte) 2, crystalLevel);
                                        }
                                    } else if (game.randomInt(100) < 50) {
                                        game.effects[i].spawn(cx + 15, cy, cy + height / 2 + 25, (byte) 3, goldDrop);
                                    }
                                    break;
                                }
                            }
                            stateFinished = true;
                        }
                    }
                    break;
                case 8:
                    // Types 16 and 17 fire for 200 ms. Their flag is set every update, so the shot
                    // already flies during this state.
                    if (type == 16 || type == 17) {
                        isAttackExecuting = true;
                        if (stateTime >= 200) {
                            stateTime = 0;
                            stateFinished = true;
                        }
                    } else if (type == 18) {
                        if (stateTime > 150) {
                            animFrame = 1;
                        }
                        if (stateTime > 300) {
                            stateTime = 0;
                            stateFinished = true;
                        }
                        // The bite of type 18 only lands when the feet lines are within 5 px. The
                        // box is 62 by 43, left of the body or 70 px right of cx depending on
                        // facing, whatever the hero's own facing.
                        if (Math.abs(cy + height
                                - (game.hero.posY + game.hero.height)) <= 5) {
                            if (game.hero.facingLeft) {
                                if (facingLeft) {
                                    checkAttackHit(cx - 45, cy + 10, 62, 43,
                                            game.hero.posX,
                                            game.hero.posY, 52, 72);
                                } else {
                                    checkAttackHit(cx + 70, cy + 10, 62, 43,
                                            game.hero.posX, game.hero.posY, 52, 72);
                                }
                            } else if (facingLeft) {
                                checkAttackHit(cx - 45, cy + 10, 62, 43,
                                        game.hero.posX,
                                        game.hero.posY, 52, 72);
                            } else {
                                checkAttackHit(cx + 70, cy + 10, 62, 43,
                                        game.hero.posX,
                                        game.hero.posY, 52, 72);
                            }
                        }
                    } else if (type == 15) {
                        // Type 15 only winds up for 500 ms here; its shot launches when the AI
                        // sees this state finished.
                        if (stateTime >= 500) {
                            stateTime = 0;
                            stateFinished = true;
                        }
                    } else if (type == 19) {
                        // The knight's blow is tested only while animFrame is 1, so from the first
                        // update past 500 ms until 600 ms. The box is 30 by 10 at the top edge
                        // against the hero's upper 20 px.
                        if (animFrame == 1 && Math.abs(cy + height - (game.hero.posY + game.hero.height)) <= 5) {
                            if (game.hero.facingLeft) {
                                if (facingLeft) {
                                    checkAttackHit(cx - 10, cy, 30, 10,
                                            game.hero.posX,
                                            game.hero.posY, 52, 20);
                                } else {
                                    checkAttackHit(cx, cy, 30, 10,
                                            game.hero.posX,
                                            game.hero.posY, 52, 20);
                                }
                            }
                            else {
                                if (facingLeft) {
                                    checkAttackHit(cx - 10, cy, 30, 10,
                                            game.hero.posX,
                                            game.hero.posY, 52, 20);
                                } else {
                                    checkAttackHit(cx + 35, cy, 30, 10,
                                            game.hero.posX,
                                            game.hero.posY, 52, 20);
                                }
                            }
                        }

                        // animFrame sets the swing frame: 0 up to 500 ms, 1 up to 600 ms, then 2
                        // until the state ends at 1300 ms.
                        if (stateTime > 500) {
                            animFrame = 1;
                        }
                        if (stateTime > 600) {
                            animFrame = 2;
                        }
                        if (stateTime >= 1300) {
                            stateTime = 0;
                            stateFinished = true;
                        }
                    }

                    break;

                case 9:
                    // The laser lasts 1000 ms and resets animFrame for the next use.
                    if (stateTime >= 1000) {
                        stateFinished = true;
                        stateTime = 0;
                        animFrame = 0;
                        break;
                    }
                    animFrame++;
                    // Damage is tested every fourth update while feet lines match. draw switches
                    // laser images on the same tick.
                    if (animFrame % 4 == 0 && Math.abs(cy + height - (game.hero.posY + game.hero.height)) <= 5) {
                        if (facingLeft) {
                            // Facing left, the beam covers everything from screen x 0 to 20 px
                            // left of cx. Facing right, it covers 170 px starting 20 px right of
                            // cx.
                            checkAttackHit(0, cy, cx - 20, height,
                                    game.hero.posX,
                                    game.hero.posY, 52, 72);
                        } else {
                            checkAttackHit(cx + 20, cy, 170, height,
                                    game.hero.posX,
                                    game.hero.posY, 52, 72);
                        }
                    }
                    break;
                case 10:
                    // The sweep moves 6 px right and 12 px up per update until 149 px above the
                    // screen. With a screen height of 320 that takes (320 + 149 + 149) / 12,
                    // rounded up, 52 updates.
                    this.game.magicX += 6;
                    this.game.magicY -= 12;
                    if (this.game.magicY <= -149) {
                        this.stateTime = 0;
                        stateFinished = true;
                        this.isAttackExecuting = false;
                        this.game.magicActive = false;
                    }
                    break;
                case 19:
                    // Walks frame back by one every 500 ms until it reaches 2.
                    if (stateTime >= 500) {
                        stateTime = 0;
                        frame--;
                        if (frame < 2) {
                            frame = 2;
                            stateFinished = true;
                        }
                    }
                    break;
                default:
                    break;
            }

            this.stateDone = stateFinished;
            int animationFrame;
            //敌人AI：根据主角位置选择下一个状态
            switch (this.state) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                case 14:
                case 15:
                case 16:
                case 18:
                case 19:
                case 26:
                case 100:
                    // When a state finishes, the AI chooses the next one from the hero's position.
                    // The four branches (type 16, boss 20, melee 18 and 19, shooters 15 and 17)
                    // differ in edge tests, facing rules and ranges.
                    if (this.stateDone) {
                        // After a finished attack the flag is set: for shooters this launches or
                        // keeps the shot, and it stops the next choice from being another attack.
                        if (this.state == 8) {
                            this.isAttackExecuting = true;
                        }

                        if (this.type != 15 && this.type != 17) {
                            if (this.type == 16) {
                                // Leaving the sides turns the enemy back: cx < 0 walks right, and
                                // the right edge at cx + width walks left.
                                if (this.cx < 0) {
                                    setState(2);
                                } else if (this.cx + this.width >= this.game.screenWidth) {
                                    setState(1);
                                } else {
                                    // Faces the hero; on an exact tie of x positions the current
                                    // facing is kept.
                                    if (this.facingLeft) {
                                        if (this.cx >= this.game.hero.posX) {
                                            this.facingLeft = true;
                                        } else {
                                            this.facingLeft = false;
                                        }
                                    } else if (this.cx > this.game.hero.posX) {
                                        this.facingLeft = true;
                                    } else {
                                        this.facingLeft = false;
                                    }

                                    // Range is one-sided: up to 100 px on the side the enemy
                                    // faces.
                                    if (this.facingLeft) {
                                        if (this.cx <= this.game.hero.posX + 100) {
                                            this.nearX = true;
                                        } else {
                                            this.nearX = false;
                                        }
                                    } else if (this.cx >= this.game.hero.posX - 100) {
                                        this.nearX = true;
                                    } else {
                                        this.nearX = false;
                                    }

                                    // belowTarget compares against the hero's shadow line, while
                                    // nearY compares against the hero's feet.
                                    if (this.cy + this.height + 12 < this.game.hero.shadowY + this.game.hero.height) {
                                        this.belowTarget = false;
                                    } else {
                                        this.belowTarget = true;
                                    }

                                    if (Math.abs(this.cy + this.height + 12 - (this.game.hero.posY + this.game.hero.height)) <= 5) {
                                        this.nearY = true;
                                    } else {
                                        this.nearY = false;
                                    }

                                    // Far on both axes: walk along the larger gap; a vertical walk
                                    // goes up when belowTarget. Near on one axis only: close the
                                    // other. Near on both: attack.
                                    if (!this.nearX && !this.nearY) {
                                        if (Math.abs(
                                                this.cx - this.game.hero.posX) > Math.abs(this.cy - this.game.hero.posY)
                                        ) {
                                            if (this.facingLeft) {
                                                setState(1);
                                            } else {
                                                setState(2);
                                            }
                                        } else if (this.belowTarget) {
                                            setState(3);
                                        } else {
                                            setState(4);
                                        }
                                    } else if (this.nearX && !this.nearY) {
                                        if (this.belowTarget) {
                                            setState(3);
                                        } else {
                                            setState(4);
                                        }
                                    } else if (!this.nearX && this.nearY) {
                                        if (this.facingLeft) {
                                            setState(1);
                                        } else {
                                            setState(2);
                                        }
                                    } else if (this.nearX && this.nearY) {
                                        // With a shot still in flight, a random walk state 1 to 4
                                        // is picked instead of a new attack.
                                        if (!this.isAttackExecuting) {
                                            setState(8);
                                        } else {
                                            animationFrame = this.game.randomInt(4);
                                            setState(animationFrame + 1);
                                        }
                                    }
                                }
                            } else if (this.type != 19 && this.type != 18) {
                                // Boss branch. Its right-edge test uses cx alone, so it may stand
                                // partly past the edge.
                                if (this.type == 20) {
                                    if (this.cx < 0) {
                                        setState(2);
                                    } else if (this.cx >= this.game.screenWidth) {
                                        setState(1);
                                    } else {
                                        // Below a quarter of its health the boss switches to the
                                        // magic sweep on one roll value in four, below half on one
                                        // in ten. The break leaves the decision switch, so no other
                                        // choice is made this update.
                                        if (this.hp < this.maxHp / 4) {
                                            if (this.game.randomInt(4) == 3) {
                                                setState(10);
                                                break;
                                            }
                                        } else if (this.hp < this.maxHp / 2) {
                                            if (this.game.randomInt(10) == 8) {
                                                setState(10);
                                                break;
                                            }
                                        }

                                        // Facing has hysteresis: a left-facing enemy turns right
                                        // only once it is more than 30 px left of the hero, and
                                        // turns back when past the hero.
                                        if (this.facingLeft) {
                                            if (this.cx < this.game.hero.posX - 30) {
                                                this.facingLeft = false;
                                                if (this.type == 19) {
                                                    this.move(20, 0);
                                                }
                                            } else {
                                                this.facingLeft = true;
                                            }
                                        } else if (this.cx > this.game.hero.posX) {
                                            this.facingLeft = true;
                                            if (this.type == 19) {
                                                this.move(-20, 0);
                                            }
                                        } else {
                                            this.facingLeft = false;
                                        }

                                        // Facing left, the range is up to 60 px to the hero's
                                        // right; facing right, within 90 px either way.
                                        if (this.facingLeft) {
                                            if (this.cx <= this.game.hero.posX + 60) {
                                                this.nearX = true;
                                            } else {
                                                this.nearX = false;
                                            }
                                        } else if (Math.abs(this.cx - this.game.hero.posX) <= 90) {
                                            this.nearX = true;
                                        } else {
                                            this.nearX = false;
                                        }

                                        if (this.cy + this.height < this.game.hero.shadowY + this.game.hero.height) {
                                            this.belowTarget = false;
                                        } else {
                                            this.belowTarget = true;
                                        }

                                        if (Math.abs(this.cy + this.height - (this.game.hero.posY + this.game.hero.height)) <= 5) {
                                            this.nearY = true;
                                        } else {
                                            this.nearY = false;
                                        }

                                        if (!this.nearX && !this.nearY) {
                                            if (Math.abs(this.cx - this.game.hero.posX) > Math.abs(this.cy - this.game.hero.posY)) {
                                                if (this.facingLeft) {
                                                    setState(1);
                                                } else {
                                                    setState(2);
                                                }
                                            } else if (this.belowTarget) {
                                                setState(3);
                                            } else {
                                                setState(4);
                                            }
                                        } else if (this.nearX && !this.nearY) {
                                            if (this.belowTarget) {
                                                setState(3);
                                            } else {
                                                setState(4);
                                            }
                                        } else if (!this.nearX && this.nearY) {
                                            if (this.facingLeft) {
                                                setState(1);
                                            } else {
                                                setState(2);
                                            }
                                        } else if (this.nearX && this.nearY) {
                                            // In range the boss fires its laser unless the magic
                                            // sweep is still flagged.
                                            if (!this.isAttackExecuting) {
                                                setState(9);
                                            } else {
                                                animationFrame = this.game.randomInt(4);
                                                setState(animationFrame + 1);
                                            }
                                        }
                                    }
                                }
                            } else if (this.cx < 0) {
                                // Melee branch for types 18 and 19: same edge and facing rules as
                                // the boss. Type 19 steps 20 px sideways when it turns so its wide
                                // sprite stays over the same ground.
                                setState(2);
                            } else if (this.cx >= this.game.screenWidth) {
                                setState(1);
                            } else {
                                if (this.facingLeft) {
                                    if (this.cx < this.game.hero.posX - 30) {
                                        this.facingLeft = false;
                                        if (this.type == 19) {
                                            this.move(20, 0);
                                        }
                                    } else {
                                        this.facingLeft = true;
                                    }
                                } else if (this.cx > this.game.hero.posX) {
                                    this.facingLeft = true;
                                    if (this.type == 19) {
                                        this.move(-20, 0);
                                    }
                                } else {
                                    this.facingLeft = false;
                                }

                                if (this.type == 18) {
                                    if (this.facingLeft) {
                                        if (this.cx <= this.game.hero.posX + 60) {
                                            this.nearX = true;
                                        } else {
                                            this.nearX = false;
                                        }
                                    } else if (Math.abs(this.cx - this.game.hero.posX) <= 90) {
                                        this.nearX = true;
                                    } else {
                                        this.nearX = false;
                                    }
                                } else if (this.type == 19) {
                                    // Type 19's reach depends on both facings. Facing left it is
                                    // within 30 px when the hero faces left, 10 px otherwise.
                                    // Facing right it is within 30 or 50 px.
                                    if (this.facingLeft) {
                                        if (this.game.hero.facingLeft) {
                                            if (this.cx <= this.game.hero.posX + 30) {
                                                this.nearX = true;
                                            } else {
                                                this.nearX = false;
                                            }
                                        } else if (this.cx <= this.game.hero.posX + 10) {
                                            this.nearX = true;
                                        } else {
                                            this.nearX = false;
                                        }
                                    } else if (this.game.hero.facingLeft) {
                                        if (Math.abs(this.cx - this.game.hero.posX) <= 30) {
                                            this.nearX = true;
                                        } else {
                                            this.nearX = false;
                                        }
                                    } else if (Math.abs(this.cx - this.game.hero.posX) <= 50) {
                                        this.nearX = true;
                                    } else {
                                        this.nearX = false;
                                    }
                                }

                                if (this.cy + this.height < this.game.hero.shadowY + this.game.hero.height) {
                                    this.belowTarget = false;
                                } else {
                                    this.belowTarget = true;
                                }

                                if (Math.abs(this.cy + this.height - (this.game.hero.posY + this.game.hero.height)) <= 5) {
                                    this.nearY = true;
                                } else {
                                    this.nearY = false;
                                }

                                if (!this.nearX && !this.nearY) {
                                    if (Math.abs(this.cx - this.game.hero.posX) > Math.abs(this.cy - this.game.hero.posY)) {
                                        if (this.facingLeft) {
                                            setState(1);
                                        } else {
                                            setState(2);
                                        }
                                    } else if (this.belowTarget) {
                                        setState(3);
                                    } else {
                                        setState(4);
                                    }
                                } else if (this.nearX && !this.nearY) {
                                    if (this.belowTarget) {
                                        setState(3);
                                    } else {
                                        setState(4);
                                    }
                                } else if (!this.nearX && this.nearY) {
                                    if (this.facingLeft) {
                                        setState(1);
                                    } else {
                                        setState(2);
                                    }
                                } else if (this.nearX && this.nearY) {
                                    // Because setState clears the melee flag but the finished
                                    // swing set it, an in-range enemy alternates: swing, random
                                    // step up or down, swing again.
                                    if (!this.isAttackExecuting) {
                                        setState(8);
                                    } else {
                                        animationFrame = this.game.randomInt(2);
                                        if (animationFrame == 0) {
                                            setState(4);
                                        } else {
                                            setState(3);
                                        }
                                    }
                                }
                            }
                        } else if (this.cx < 0) {
                            // Shooter branch for types 15 and 17: the same tie-keeping facing as
                            // type 16, but depth is tested on the plain feet line.
                            setState(2);
                        } else if (this.cx + this.width >= this.game.screenWidth) {
                            setState(1);
                        } else {
                            if (this.facingLeft) {
                                if (this.cx >= this.game.hero.posX) {
                                    this.facingLeft = true;
                                } else {
                                    this.facingLeft = false;
                                }
                            } else if (this.cx > this.game.hero.posX) {
                                this.facingLeft = true;
                            } else {
                                this.facingLeft = false;
                            }

                            // Firing range on the facing side: 80 px for type 17, 150 px for type
                            // 15.
                            if (this.type == 17) {
                                if (this.facingLeft) {
                                    if (this.cx <= this.game.hero.posX + 80) {
                                        this.nearX = true;
                                    } else {
                                        this.nearX = false;
                                    }
                                } else if (this.cx >= this.game.hero.posX - 80) {
                                    this.nearX = true;
                                } else {
                                    this.nearX = false;
                                }
                            } else if (this.type == 15) {
                                if (this.facingLeft) {
                                    if (this.cx <= this.game.hero.posX + 150) {
                                        this.nearX = true;
                                    } else {
                                        this.nearX = false;
                                    }
                                } else if (this.cx >= this.game.hero.posX - 150) {
                                    this.nearX = true;
                                } else {
                                    this.nearX = false;
                                }
                            }

                            if (this.cy + this.height < this.game.hero.shadowY + this.game.hero.height) {
                                this.belowTarget = false;
                            } else {
                                this.belowTarget = true;
                            }

                            if (Math.abs(this.cy + this.height - (this.game.hero.posY + this.game.hero.height)) <= 5) {
                                this.nearY = true;
                            } else {
                                this.nearY = false;
                            }

                            if (!this.nearX && !this.nearY) {
                                if (Math.abs(this.cx - this.game.hero.posX) > Math.abs(this.cy - this.game.hero.posY)) {
                                    if (this.facingLeft) {
                                        setState(1);
                                    } else {
                                        setState(2);
                                    }
                                } else if (this.belowTarget) {
                                    setState(3);
                                } else {
                                    setState(4);
                                }
                            } else if (this.nearX && !this.nearY) {
                                if (this.belowTarget) {
                                    setState(3);
                                } else {
                                    setState(4);
                                }
                            } else if (!this.nearX && this.nearY) {
                                if (this.facingLeft) {
                                    setState(1);
                                } else {
                                    setState(2);
                                }
                            } else if (this.nearX && this.nearY) {
                                if (!this.isAttackExecuting) {
                                    setState(8);
                                } else {
                                    animationFrame = this.game.randomInt(4);
                                    setState(animationFrame + 1);
                                }
                            }
                        }
                    }
                    break;
                case 7:
                    // The death animation and drop are done: float numbers are cleared, the enemy
                    // leaves play and the live count drops.
                    if (this.stateDone) {
                        this.active = false;
                        this.hurt = false;
                        this.floatX1 = 0;
                        this.floatX2 = 0;
                        this.floatX3 = 0;
                        this.floatY1 = 0;
                        this.floatY2 = 0;
                        this.floatY3 = 0;
                        this.game.enemyCount--;
                        // Killing these types at the given stages advances the story. The first
                        // also sets the hero's task text.
                        if (this.type == 18 && this.game.stage == 7) {
                            this.game.stage = 8;
                            this.game.hero.taskName = "和村长交谈";
                        }

                        if (this.type == 19 && this.game.stage == 23 && this.game.stage2 == 4) {
                            this.game.stage = 24;
                            this.game.stats[4] = 9;
                        }

                        // Parks the freed slot in idle.
                        this.setState(5);
                    }
                    break;
                default:
                    break;
            }

            // A shot outlives its shooter, but while the shooter dies animFrame counts its death
            // frames, so the shot leaves it alone then.
            if (this.isAttackExecuting) {
                // Type 15's shot moves 6 px per update along its fire direction and sinks 1 px.
                if (this.type == 15) {
                    if (this.state != 7) this.animFrame++;
                    if (this.projFacingLeft) {
                        this.projX -= 6;
                    } else {
                        this.projX += 6;
                    }

                    ++this.projY;
                    // The shot is spent once fully past the left edge, where its 31 px drawing
                    // ends, or past the right edge.
                    if (this.projX + 31 < 0 || this.projX > this.game.screenWidth) {
                        this.isAttackExecuting = false;
                    }

                    // A shot can only hit a hero whose feet are within 5 px of its depth line. The
                    // box offsets depend on the enemy's and the hero's current facing.
                    if (Math.abs(this.targetY - (this.game.hero.posY + this.game.hero.height)) <= 5) {
                        if (this.game.hero.facingLeft) {
                            if (this.facingLeft) {
                                this.checkAttackHit(this.projX + 15, this.projY, 10, 29, this.game.hero.posX, this.game.hero.posY, 52, 72);
                            } else {
                                this.checkAttackHit(this.projX, this.projY, 10, 29, this.game.hero.posX + 28, this.game.hero.posY, 52, 72);
                            }
                        } else if (this.facingLeft) {
                            this.checkAttackHit(this.projX + 15, this.projY, 10, 29, this.game.hero.posX - 28, this.game.hero.posY, 52, 72);
                        } else {
                            this.checkAttackHit(this.projX, this.projY, 10, 10, this.game.hero.posX, this.game.hero.posY, 5, 20);
                        }
                    }
                } else if (this.type == 16) {
                    // Types 16 and 17 shots fly flat at 4 px per update and are tested against a
                    // 20 by 10 box at the hero's shadow.
                    if (this.state != 7) this.animFrame++;
                    if (this.projFacingLeft) {
                        this.projX -= 4;
                    } else {
                        this.projX += 4;
                    }

                    if (this.projX + 31 < 0 || this.projX > this.game.screenWidth) {
                        this.isAttackExecuting = false;
                    }

                    if (Math.abs(this.targetY - (this.game.hero.posY + this.game.hero.height)) <= 5) {
                        if (this.game.hero.facingLeft) {
                            if (this.facingLeft) {
                                this.checkAttackHit(this.projX - 10, this.projY + 10, 10, 20, this.game.hero.shadowX, this.game.hero.shadowY + this.height - 10, 20, 10);
                            } else {
                                this.checkAttackHit(this.projX - 20, this.projY + 10, 1, 20, this.game.hero.shadowX, this.game.hero.shadowY + this.height - 10, 20, 10);
                            }
                        } else if (this.facingLeft) {
                            this.checkAttackHit(this.projX + 10, this.projY + 10, 5, 20, this.game.hero.shadowX, this.game.hero.shadowY + this.height - 10, 20, 10);
                        } else {
                            this.checkAttackHit(this.projX, this.projY + 10, 1, 20, this.game.hero.shadowX, this.game.hero.shadowY + this.height - 10, 20, 10);
                        }
                    }
                } else if (this.type == 17) {
                    if (this.state != 7) this.animFrame++;
                    if (this.projFacingLeft) {
                        this.projX -= 4;
                    } else {
                        this.projX += 4;
                    }

                    if (this.projX + 31 < 0 || this.projX > this.game.screenWidth) {
                        this.isAttackExecuting = false;
                    }

                    if (Math.abs(this.targetY - (this.game.hero.posY + this.game.hero.height)) <= 5) {
                        if (this.game.hero.facingLeft) {
                            if (this.facingLeft) {
                                this.checkAttackHit(this.projX - 10, this.projY + 10, 10, 20, this.game.hero.shadowX, this.game.hero.shadowY + this.height - 10, 20, 10);
                            } else {
                                this.checkAttackHit(this.projX - 10, this.projY + 10, 10, 20, this.game.hero.shadowX, this.game.hero.shadowY + this.height - 10, 20, 10);
                            }
                        } else if (this.facingLeft) {
                            this.checkAttackHit(this.projX + 10, this.projY + 10, 10, 20, this.game.hero.shadowX, this.game.hero.shadowY + this.height - 10, 20, 10);
                        } else {
                            this.checkAttackHit(this.projX + 10, this.projY + 10, 10, 20, this.game.hero.shadowX, this.game.hero.shadowY + this.height - 10, 20, 10);
                        }
                    }
                }
            }

            // The shatter effect shows frame 1 after 100 ms and frame 2 after 200 ms, and ends
            // after 300 ms, all measured in wall-clock time.
            if (this.showBlast) {
                this.effectTime = this.effectTime + (System.currentTimeMillis() - this.lastTime);
                if (this.effectTime > 100L) {
                    this.blastFrame = 1;
                }

                if (this.effectTime > 200L) {
                    this.blastFrame = 2;
                }

                if (this.effectTime > 300L) {
                    this.blastFrame = 0;
                    this.effectTime = 0L;
                    this.showBlast = false;
                }
            }

            // Must stay last: every elapsed-time sum above measures from the previous update's
            // value.
            this.lastTime = System.currentTimeMillis();
        }
    }

    /**
     * Scales health onto the 32 px bar with integer division: hp 45 of maxHp 120 gives 45 * 32 /
     * 120 = 12 px. A maxHp of 0 throws, which is caught, and leaves the bar unchanged.
     */
    private void updateHpBar() {
        try {
            this.hpBarWidth = this.hp * 32 / this.maxHp;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Renders the actor when active: float numbers first, then per type the shadow, health bar,
     * death overlay, body, hit overlay, shot, ice and shatter layers in that order.
     */
    final void draw(Graphics graphics) {
        if (active) {
            // Every visible slot shows the same damageShown value at its own position.
            if (hurt) {
                if (floatY1 != 0) {
                    game.drawNumber(graphics, damageShown, floatX1, floatY1, 16, 14, this.game.playerNumImage);
                }
                if (floatY2 != 0) {
                    game.drawNumber(graphics, damageShown, floatX2, floatY2, 16, 14, this.game.playerNumImage);
                }
                if (floatY3 != 0) {
                    game.drawNumber(graphics, damageShown, floatX3, floatY3, 16, 14, this.game.playerNumImage);
                }
            }

            switch (type) {
                case 1:
                    // Anchor 20 is Graphics.TOP | LEFT, so cx and cy are the image's top-left
                    // corner.
                    graphics.drawImage(game.lunaImage, cx, cy, 20);
                    game.drawClipped(game.imgShadow, 0, screenX - 5, screenY + height - 10, 27, 15, 0, graphics);
                    break;
                case 2:
                    graphics.drawImage(game.kuerImage, cx, cy, 20);
                    game.drawClipped(game.imgShadow, 0, screenX - 5, screenY + height - 10, 27, 15, 0, graphics);
                    break;
                case 3:
                    graphics.drawImage(game.oldManImage, cx, cy, 20);
                    game.drawClipped(game.imgShadow, 1, screenX - 2, screenY + height - 12, 27, 15, 0, graphics);
                    break;
                case 4:
                    graphics.drawImage(game.jilunImage, cx, cy, 20);
                    game.drawClipped(game.imgShadow, 0, screenX - 2, screenY + height - 9, 27, 15, 0, graphics);
                    break;
                case 5:
                    graphics.drawImage(game.tarkImage, cx, cy, 20);
                    game.drawClipped(game.imgShadow, 1, screenX - 2, screenY + height - 12, 27, 15, 0, graphics);
                    break;
                case 6:
                    graphics.drawImage(game.amoImage, cx, cy, 20);
                    game.drawClipped(game.imgShadow, 1, screenX - 2, screenY + height - 12, 27, 15, 0, graphics);
                    break;
                case 7:
                    graphics.drawImage(game.kartImage, cx, cy, 20);
                    game.drawClipped(game.imgShadow, 0, screenX - 4, screenY + height - 10, 27, 15, 0, graphics);
                    break;
                case 8:
                    graphics.drawImage(game.landLadyImage, cx, cy, 20);
                    game.drawClipped(game.imgShadow, 0, screenX - 5, screenY + height - 10, 27, 15, 0, graphics);
                    break;
                case 10:
                    // Shop fronts draw their image alone.
                    graphics.drawImage(game.recoveryShopImage, cx, cy, 20);
                    break;
                case 11:
                    graphics.drawImage(game.bulletShopImage, cx, cy, 20);
                    break;
                case 12:
                    graphics.drawImage(game.hourseImage, cx, cy, 20);
                    break;
                case 13:
                    graphics.drawImage(game.hostelShopImage, cx, cy, 20);
                    break;
                case 14:
                    graphics.drawImage(game.itemShopImage, cx, cy, 20);
                    break;
                case 15:
                    // Type 15 layers. The shadow offset depends on facing and on walking versus
                    // hurt, and the health bar sits 10 px below the top edge.
                    if (facingLeft == true) {
                        if (state == 1 || state == 2 || state == 3 || state == 4) {
                            game.drawClipped(game.imgShadow, 1, cx + 9, cy + height - 10, 27, 15, 0, graphics);
                        } else if (state == 6) {
                            game.drawClipped(game.imgShadow, 1, cx + 10, cy + height - 10, 27, 15, 0, graphics);
                        } else {
                            game.drawClipped(game.imgShadow, 1, cx + 5, cy + height - 10, 27, 15, 0, graphics);
                        }
                        // The background frame is drawn at the full 32 px and the fill frame at
                        // hpBarWidth over it.
                        game.drawClipped(game.bloodImage, 1, cx + 10, cy + 10, 32, 4, 0, graphics);
                        game.drawClipped(game.bloodImage, 0, cx + 10, cy + 10, hpBarWidth, 4, 0, graphics);
                    }
                    else {
                        if (state == 1 || state == 2 || state == 3 || state == 4) {
                            game.drawClipped(game.imgShadow, 1, cx + 3, cy + height - 10, 27, 15, 0, graphics);
                        } else if (state == 6) {
                            game.drawClipped(game.imgShadow, 1, cx - 2, cy + height - 10, 27, 15, 0, graphics);
                        } else {
                            game.drawClipped(game.imgShadow, 1, cx + 5, cy + height - 10, 27, 15, 0, graphics);
                        }
                        game.drawClipped(game.bloodImage, 1, cx, cy + 10, 32, 4, 0, graphics);
                        game.drawClipped(game.bloodImage, 0, cx, cy + 10, hpBarWidth, 4, 0, graphics);
                    }
                    // The death overlay uses animFrame, which state 7 steps from 0 to 3.
                    if (state == 7) {
                        if (facingLeft) {
                            game.drawClipped(game.dieImage, animFrame, cx + 8, cy, 35, 82, 0, graphics);
                        }
                        else {
                            game.drawClipped(game.dieImage, animFrame, cx - 5, cy, 35, 82, 0, graphics);
                        }
                    }
                    game.drawScrollingImage(game.magicImage, frame, cx, cy, width, height, graphics,
                            facingLeft);
                    if (showHitEffect) {
                        if (hitType == 0 || hitType == 6 || hitType == 8) {
                            if (facingLeft == true)
                                game.drawScrollingImage(game.normalHitImage, 0, cx + 5, cy + 10, 39,
                                        35, graphics, facingLeft);
                            else {
                                game.drawScrollingImage(game.normalHitImage, 0, cx - 5, cy + 10, 39,
                                        35, graphics, facingLeft);
                            }
                        } else if (hitType == 1) {
                            // The big-hit overlay is anchored at screenX and screenY, which stay
                            // put while the knockback moves cx and cy.
                            game.drawScrollingImage(game.bigHitImage, effectFrame, screenX - 30, screenY - 40, 112, 125, graphics, facingLeft);
                        } else if (hitType == 3) {
                            if (facingLeft) {
                                game.drawClipped(game.thiefAndKnightImage, game.randomInt(3), cx + game.randomInt(12), cy + game.randomInt(20), 50, 46, 0, graphics);
                            }
                            else {
                                game.drawClipped(game.thiefAndKnightImage, game.randomInt(3), cx - game.randomInt(12), cy + game.randomInt(20), 50, 46, 0, graphics);
                            }
                        } else if (hitType == 4 && game.hero.chargeLevel < 2) {
                            // attackCount / 2 picks the charge overlay frame 0 to 3 as the shake
                            // proceeds.
                            game.drawScrollingImage(game.chargeHitImage, attackCount / 2, cx, cy + 15, 36, 29, graphics, facingLeft);
                        } else if (hitType == 7) {
                            if (facingLeft) {
                                game.drawScrollingImage(game.specialHitImage, 0, cx - 5, cy + 5, 60, 60, graphics, facingLeft);
                            } else {
                                game.drawScrollingImage(game.specialHitImage, 0, cx - 10, cy + 5, 60, 60, graphics, facingLeft);
                            }
                        } else if (hitType == 5) {
                            if (facingLeft) {
                                game.drawClipped(game.magicAction2Image, game.randomInt(2), cx + 3, cy + 23, 50, 74, 0, graphics);
                            }
                            else {
                                game.drawClipped(game.magicAction2Image, game.randomInt(2), cx - 5, cy + 23, 50, 74, 0, graphics);
                            }
                        }
                    }

                    // The shot alternates frames: frame 0 on every third value of animFrame, frame
                    // 1 otherwise.
                    if (isAttackExecuting) {
                        if (animFrame % 3 == 0)
                            game.drawClipped(game.magicActionImage, 0, projX, projY, 31, 29, 0, graphics);
                        else
                            game.drawClipped(game.magicActionImage, 1, projX, projY, 31, 29, 0, graphics);
                    }
                    // The ice block and shatter are drawn from screenX and screenY, with small
                    // offsets per facing.
                    if (frozen) {
                        if (facingLeft == true) {
                            game.drawClipped(game.imgIce, 0, screenX + 3, screenY + 35, 46, 46, 0, graphics);
                        } else {
                            game.drawClipped(game.imgIce, 0, screenX - 10, screenY + 35, 46, 46, 0, graphics);
                        }
                    }

                    if (showBlast) {
                        if (facingLeft == true) {
                            game.drawClipped(game.iceBreakImage, blastFrame,
                                    screenX - 13, screenY + 15,
                                    78, 69, 0, graphics);
                        } else
                        {
                            game.drawClipped(game.iceBreakImage, blastFrame,
                                    screenX - 12, screenY + 15,
                                    78, 69, 0, graphics);
                        }
                    }
                    break;

                // Type 16 layers: shadow 5 px below the feet and health bar at the top edge.
                case 16:
                    if (facingLeft == true) {
                        game.drawClipped(game.imgShadow, 1, cx + 3,
                                cy + height + 5, 27, 15, 0, graphics);
                        game.drawClipped(game.bloodImage, 1, cx + 10, cy, 32, 4, 0, graphics);
                        game.drawClipped(game.bloodImage, 0, cx + 10, cy, hpBarWidth, 4, 0, graphics);
                    }
                    else {
                        game.drawClipped(game.imgShadow, 1, cx + 10,
                                cy + height + 5, 27, 15, 0, graphics);
                        game.drawClipped(game.bloodImage, 1, cx + 10, cy, 32, 4, 0, graphics);
                        game.drawClipped(game.bloodImage, 0, cx + 10, cy, hpBarWidth, 4, 0, graphics);
                    }
                    if (state == 7) {
                        if (facingLeft)
                            game.drawClipped(game.dieImage, animFrame, cx, cy - 15, 35, 82, 0, graphics);
                        else
                            game.drawClipped(game.dieImage, animFrame, cx + 7, cy - 15, 35, 82, 0, graphics);
                    }
                    game.drawScrollingImage(game.spriteImage, frame, cx, cy,
                            width, height, graphics, facingLeft);
                    if (showHitEffect) {
                        if (hitType == 0 || hitType == 6 || hitType == 8) {
                            game.drawScrollingImage(game.normalHitImage, 0, cx, cy, 39,
                                    35, graphics, facingLeft);
                        } else if (hitType == 1) {
                            game.drawScrollingImage(game.bigHitImage, effectFrame, screenX - 30, screenY - 40, 112, 125, graphics, facingLeft);
                        } else if (hitType == 3 || hitType == 100) {
                            game.drawClipped(game.thiefAndKnightImage, game.randomInt(3), cx + game.randomInt(12), cy + game.randomInt(20), 50, 46, 0, graphics);
                        } else if (hitType == 4 && game.hero.chargeLevel < 2) {
                            if (facingLeft) {
                                game.drawScrollingImage(game.chargeHitImage, attackCount / 2, cx, cy + 5, 36, 29, graphics, facingLeft);
                            } else {
                                game.drawScrollingImage(game.chargeHitImage, attackCount / 2, cx + 10, cy + 5, 36, 29, graphics, facingLeft);
                            }
                        } else if (hitType == 7) {
                            if (facingLeft) {
                                game.drawScrollingImage(game.specialHitImage, 0, cx - 10, cy - 10, 60, 60, graphics, facingLeft);
                            } else {
                                game.drawScrollingImage(game.specialHitImage, 0, cx - 5, cy - 10, 60, 60, graphics, facingLeft);
                            }
                        } else if (hitType == 5) {
                            game.drawClipped(game.magicAction2Image, game.randomInt(2), cx, cy + 5, 50, 74, 0, graphics);
                        }
                    }

                    // Type 16's 21 px shot flickers the same way as type 15's.
                    if (isAttackExecuting) {
                        if (animFrame % 3 == 0)
                            game.drawClipped(game.spriteActionImage, 0, projX, projY, 21, 21, 0, graphics);
                        else
                            game.drawClipped(game.spriteActionImage, 1, projX, projY, 21, 21, 0, graphics);
                    }
                    if (frozen) {
                        game.drawClipped(game.imgIce, 0, screenX, screenY + 18, 46, 46, 0, graphics);
                    }

                    if (showBlast) {
                        if (facingLeft == true) {
                            game.drawClipped(game.iceBreakImage, blastFrame,
                                    screenX - 13, screenY - 2,
                                    78, 69, 0, graphics);
                        } else
                        {
                            game.drawClipped(game.iceBreakImage, blastFrame,
                                    screenX - 17, screenY - 2,
                                    78, 69, 0, graphics);
                        }
                    }
                    break;
                case 17:
                    if (facingLeft == true) {
                        game.drawClipped(game.imgShadow, 1, cx + 3,
                                cy + height - 10, 27, 15, 0, graphics);
                        game.drawClipped(game.bloodImage, 1, cx, cy - 5, 32, 4, 0, graphics);
                        game.drawClipped(game.bloodImage, 0, cx, cy - 5, hpBarWidth, 4, 0, graphics);
                    }
                    else {
                        game.drawClipped(game.imgShadow, 1, cx,
                                cy + height - 10, 27, 15, 0, graphics);
                        game.drawClipped(game.bloodImage, 1, cx, cy - 5, 32, 4, 0, graphics);
                        game.drawClipped(game.bloodImage, 0, cx, cy - 5, hpBarWidth, 4, 0, graphics);
                    }
                    if (state == 7) {
                        if (facingLeft)
                            game.drawClipped(game.dieImage, animFrame, cx, cy - 22, 35, 82, 0, graphics);
                        else
                            game.drawClipped(game.dieImage, animFrame, cx - 3, cy - 22, 35, 82, 0, graphics);
                    }
                    game.drawScrollingImage(game.thiefImage, frame, cx, cy, width, height, graphics, facingLeft);
                    if (showHitEffect) {
                        if (hitType == 0 || hitType == 6 || hitType == 8) {
                            if (facingLeft == true)
                                game.drawScrollingImage(game.normalHitImage, 0, cx, cy, 39,
                                        35, graphics, facingLeft);
                            else {
                                game.drawScrollingImage(game.normalHitImage, 0, cx - 5, cy, 39,
                                        35, graphics, facingLeft);
                            }
                        } else if (hitType == 1) {
                            game.drawScrollingImage(game.bigHitImage, effectFrame, screenX - 30, screenY - 40, 112, 125, graphics, facingLeft);
                        } else if (hitType == 3) {
                            if (facingLeft)
                                game.drawClipped(game.thiefAndKnightImage, game.randomInt(3), cx + game.randomInt(12), cy + game.randomInt(20) - 15, 50, 46, 0, graphics);
                            else
                                game.drawClipped(game.thiefAndKnightImage, game.randomInt(3), cx - game.randomInt(12), cy + game.randomInt(20) - 15, 50, 46, 0, graphics);
                        } else if (hitType == 4 && game.hero.chargeLevel < 2) {
                            game.drawScrollingImage(game.chargeHitImage, attackCount / 2, cx, cy, 36, 29, graphics, facingLeft);
                        } else if (hitType == 7) {
                            if (facingLeft) {
                                game.drawScrollingImage(game.specialHitImage, 0, cx - 10, cy - 20, 60, 60, graphics, facingLeft);
                            } else {
                                game.drawScrollingImage(game.specialHitImage, 0, cx - 15, cy - 20, 60, 60, graphics, facingLeft);
                            }
                        } else if (hitType == 5) {
                            if (facingLeft) {
                                game.drawClipped(game.magicAction2Image, game.randomInt(2), cx, cy + 5, 50, 74, 0, graphics);
                            }
                            else {
                                game.drawClipped(game.magicAction2Image, game.randomInt(2), cx - 10, cy + 5, 50, 74, 0, graphics);
                            }
                        }
                    }
                    // The thief's shot is mirrored by its fire direction, not the thief's current
                    // facing.
                    if (isAttackExecuting)
                        game.drawScrollingImage(game.thiefActionImage, 0, projX, projY, 39, 13, graphics, projFacingLeft);
                    if (frozen) {
                        if (facingLeft == true) {
                            game.drawClipped(game.imgIce, 0, screenX, screenY + 10, 46, 46, 0, graphics);
                        } else {
                            game.drawClipped(game.imgIce, 0, screenX - 8, screenY + 10, 46, 46, 0, graphics);
                        }
                    }

                    if (showBlast) {
                        if (facingLeft == true) {
                            game.drawClipped(game.iceBreakImage, blastFrame,
                                    screenX - 10, screenY - 10,
                                    78, 69, 0, graphics);
                        } else
                        {
                            game.drawClipped(game.iceBreakImage, blastFrame,
                                    screenX - 20, screenY - 10,
                                    78, 69, 0, graphics);
                        }
                    }
                    break;
                case 18:
                    // The bite is drawn over the same box checkAttackHit tests, flipped against
                    // the body's facing; animFrame selects its frame.
                    if (isAttackExecuting) {
                        if (facingLeft == true)
                            game.drawScrollingImage(game.hdActionImage, animFrame, cx - 45, cy + 10, 62, 43, graphics, !facingLeft);
                        else
                            game.drawScrollingImage(game.hdActionImage, animFrame, cx + 70, cy + 10, 62, 43, graphics, !facingLeft);
                    }
                    // Type 18's shadow and health bar sit 30 px right of cx, over the middle of
                    // its wide sprite.
                    game.drawClipped(game.imgShadow, 2, cx + 30,
                            cy + height - 10, 27, 15, 0, graphics);
                    game.drawClipped(game.bloodImage, 1, cx + 30, cy - 5, 32, 4, 0, graphics);
                    game.drawClipped(game.bloodImage, 0, cx + 30, cy - 5, hpBarWidth, 4, 0, graphics);
                    if (state == 7) {
                        if (facingLeft)
                            game.drawClipped(game.dieImage, animFrame, cx + 32, cy - 5, 35, 82, 0, graphics);
                        else
                            game.drawClipped(game.dieImage, animFrame, cx + 25, cy - 5, 35, 82, 0, graphics);
                    }

                    game.drawScrollingImage(game.hydraliskImage, frame, cx, cy, width, height, graphics, facingLeft);

                    if (showHitEffect) {
                        if (hitType == 0 || hitType == 6 || hitType == 8) {
                            if (facingLeft == true)
                                game.drawScrollingImage(game.normalHitImage, 0, cx + 15, cy, 39, 35, graphics, facingLeft);
                            else {
                                game.drawScrollingImage(game.normalHitImage, 0, cx + 25, cy, 39, 35, graphics, facingLeft);
                            }
                        } else if (hitType == 1) {
                            if (facingLeft) {
                                game.drawScrollingImage(game.bigHitImage, effectFrame, screenX - 10, screenY - 25, 112, 125, graphics, facingLeft);
                            } else {
                                game.drawScrollingImage(game.bigHitImage, effectFrame, screenX - 20, screenY - 25, 112, 125, graphics, facingLeft);
                            }

                        } else if (hitType == 3) {
                            game.drawClipped(game.thiefAndKnightImage, game.randomInt(3), cx + game.randomInt(12) + 15, cy + game.randomInt(20), 50, 46, 0, graphics);
                        } else if (hitType == 4 && game.hero.chargeLevel < 2) {
                            if (facingLeft) {
                                game.drawScrollingImage(game.chargeHitImage, attackCount / 2, cx + 20, cy, 36, 29, graphics, facingLeft);
                            } else {
                                game.drawScrollingImage(game.chargeHitImage, attackCount / 2, cx + 30, cy, 36, 29, graphics, facingLeft);
                            }
                        } else if (hitType == 7) {
                            game.drawScrollingImage(game.specialHitImage, 0, cx + 10, cy, 60, 60, graphics, facingLeft);
                        } else if (hitType == 5) {
                            game.drawClipped(game.magicAction2Image, game.randomInt(2), cx + 23, cy + 15, 50, 74, 0, graphics);
                        }
                    }
                    if (frozen) {
                        if (facingLeft == true) {
                            game.drawClipped(game.imgIce, 0, screenX + 25, screenY + 30, 46, 46, 0, graphics);
                        } else {
                            game.drawClipped(game.imgIce, 0, screenX + 15, screenY + 30, 46, 46, 0, graphics);
                        }
                    }

                    if (showBlast) {
                        if (facingLeft == true) {
                            game.drawClipped(game.iceBreakImage, blastFrame,
                                    screenX + 5, screenY + 12,
                                    78, 69, 0, graphics);
                        } else
                        {
                            game.drawClipped(game.iceBreakImage, blastFrame,
                                    screenX - 8, screenY + 12,
                                    78, 69, 0, graphics);
                        }
                    }
                    break;
                case 19:
                    // The knight's swing sheet uses animFrame 0 to 2 as timed in state 8.
                    if (isAttackExecuting) {
                        game.drawScrollingImage(game.knightActionImage, animFrame, cx + 8, cy,
                                56, 67, graphics, facingLeft);

                    }
                    if (facingLeft == true) {
                        game.drawClipped(game.bloodImage, 1, cx + 30, cy + 5, 32, 4, 0, graphics);
                        game.drawClipped(game.bloodImage, 0, cx + 30, cy + 5, hpBarWidth, 4, 0, graphics);
                    } else {
                        game.drawClipped(game.bloodImage, 1, cx + 5, cy + 5, 32, 4, 0, graphics);
                        game.drawClipped(game.bloodImage, 0, cx + 5, cy + 5, hpBarWidth, 4, 0, graphics);
                    }
                    // In hurt the shadow follows cy. Otherwise it uses screenY, the last moved
                    // position.
                    if (state == 6) {
                        if (facingLeft == true)
                            game.drawClipped(game.imgShadow, 2, cx + 30, cy + height - 10, 27, 15, 0, graphics);
                        else
                            game.drawClipped(game.imgShadow, 2, cx + 12, cy + height - 10, 27, 15, 0, graphics);
                    } else {
                        if (facingLeft == true)
                            game.drawClipped(game.imgShadow, 2, cx + 38, screenY + height - 10, 27, 15, 0, graphics);
                        else
                            game.drawClipped(game.imgShadow, 2, cx + 3, screenY + height - 10, 27, 15, 0, graphics);
                    }
                    if (state == 7) {
                        if (facingLeft)
                            game.drawClipped(game.dieImage, animFrame, cx + 30, cy - 3, 35, 82, 0, graphics);
                        else
                            game.drawClipped(game.dieImage, animFrame, cx + 10, cy - 3, 35, 82, 0, graphics);
                    }
                    game.drawScrollingImage(game.knightImage, frame, cx, cy, width, height, graphics, facingLeft);

                    if (showHitEffect) {
                        if (hitType == 0 || hitType == 6 || hitType == 8) {
                            if (facingLeft == true)
                                game.drawScrollingImage(game.normalHitImage, 0, cx + 18, cy + 10, 39, 35, graphics, facingLeft);
                            else {
                                game.drawScrollingImage(game.normalHitImage, 0, cx + 10, cy + 10, 39, 35, graphics, facingLeft);
                            }
                        } else if (hitType == 1) {
                            if (facingLeft) {
                                game.drawScrollingImage(game.bigHitImage, effectFrame, screenX - 10, screenY - 25, 112, 125, graphics, facingLeft);
                            } else {
                                game.drawScrollingImage(game.bigHitImage, effectFrame, screenX - 20, screenY - 25, 112, 125, graphics, facingLeft);
                            }

                        } else if (hitType == 3) {
                            if (facingLeft)
                                game.drawClipped(game.thiefAndKnightImage, game.randomInt(3), cx + game.randomInt(12) + 15, cy + game.randomInt(20), 50, 46, 0, graphics);
                            else
                                game.drawClipped(game.thiefAndKnightImage, game.randomInt(3), cx + game.randomInt(12), cy + game.randomInt(20), 50, 46, 0, graphics);
                        } else if (hitType == 4 && game.hero.chargeLevel < 2) {
                            if (facingLeft) {
                                game.drawScrollingImage(game.chargeHitImage, attackCount / 2, cx + 20, cy + 20, 36, 29, graphics, facingLeft);
                            } else {
                                game.drawScrollingImage(game.chargeHitImage, attackCount / 2, cx + 10, cy + 20, 36, 29, graphics, facingLeft);
                            }
                        } else if (hitType == 7) {
                            if (facingLeft) {
                                game.drawScrollingImage(game.specialHitImage, 0, cx + 15, cy, 60, 60, graphics, facingLeft);
                            } else {
                                game.drawScrollingImage(game.specialHitImage, 0, cx, cy, 60, 60, graphics, facingLeft);
                            }
                        } else if (hitType == 5) {
                            if (facingLeft) {
                                game.drawClipped(game.magicAction2Image, game.randomInt(2), cx + 23, cy + 15, 50, 74, 0, graphics);
                            }
                            else {
                                game.drawClipped(game.magicAction2Image, game.randomInt(2), cx, cy + 15, 50, 74, 0, graphics);
                            }
                        }
                    }
                    if (frozen) {
                        if (facingLeft == true) {
                            game.drawClipped(game.imgIce, 0, screenX + 22, screenY + 35, 46, 46, 0, graphics);
                        } else {
                            game.drawClipped(game.imgIce, 0, screenX + 3, screenY + 35, 46, 46, 0, graphics);
                        }
                    }

                    if (showBlast) {
                        if (facingLeft == true) {
                            game.drawClipped(game.iceBreakImage, blastFrame,
                                    screenX + 5, screenY + 12,
                                    78, 69, 0, graphics);
                        } else
                        {
                            game.drawClipped(game.iceBreakImage, blastFrame,
                                    screenX - 8, screenY + 12,
                                    78, 69, 0, graphics);
                        }
                    }
                    break;
                // The boss draws only health bar, body and laser. Its death, hit, ice and magic
                // sweep visuals are not drawn here.
                case 20:

                    if (facingLeft) {
                        game.drawClipped(game.bloodImage, 1, cx + 30, cy + 35, 32, 4, 0, graphics);
                        game.drawClipped(game.bloodImage, 0, cx + 30, cy + 35, hpBarWidth, 4, 0, graphics);
                    }
                    else {
                        game.drawClipped(game.bloodImage, 1, cx + 35, cy + 35, 32, 4, 0, graphics);
                        game.drawClipped(game.bloodImage, 0, cx + 35, cy + 35, hpBarWidth, 4, 0, graphics);
                    }
                    game.drawScrollingImage(game.finalBossImage, frame, cx, cy, width, height, graphics, facingLeft);
                    // The laser is a 12 by 72 emitter beside the body, a 23 px head and nine 12 px
                    // segments. Facing left the segments reach from cx - 27 down to cx - 123.
                    // Every fourth animFrame switches to the alternate images.
                    if (state == 9) {
                        if (facingLeft) {
                            game.drawScrollingImage(game.imgLaser5, 0, cx, cy + 24, 12, 72, graphics, facingLeft);

                            if (animFrame % 4 == 0) {
                                game.drawScrollingImage(game.imgLaser3, 0, cx - 15, cy + 53, 23, 17, graphics, facingLeft);
                                for (int i = 1; i < 10; i++)
                                    game.drawScrollingImage(game.imgLaser4, 0, cx - 15 - i * 12, cy + 53, 12, 17, graphics, facingLeft);
                            } else {
                                game.drawScrollingImage(game.imgLaser1, 0, cx - 15, cy + 53, 23, 17, graphics, facingLeft);
                                for (int i = 1; i < 10; i++)
                                    game.drawScrollingImage(game.imgLaser2, 0, cx - 15 - i * 12, cy + 53, 12, 17, graphics, facingLeft);
                            }
                        } else {
                            game.drawScrollingImage(game.imgLaser5, 0, cx + 80, cy + 24, 12, 72, graphics, facingLeft);
                            if (animFrame % 4 == 0) {
                                game.drawScrollingImage(game.imgLaser3, 0, cx + 85, cy + 53, 23, 17, graphics, facingLeft);
                                for (int i = 1; i < 10; i++)
                                    game.drawScrollingImage(game.imgLaser4, 0, cx + 96 + i * 12, cy + 53, 12, 17, graphics, facingLeft);
                            } else {
                                game.drawScrollingImage(game.imgLaser1, 0, cx + 85, cy + 53, 23, 17, graphics, facingLeft);
                                for (int i = 1; i < 10; i++)
                                    game.drawScrollingImage(game.imgLaser2, 0, cx + 96 + i * 12, cy + 53, 12, 17, graphics, facingLeft);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Actor kind. Types 1 to 8 are characters and 10 to 14 shop fronts placed by spawnAt; 15 to 20
     * are enemies, 20 being the boss, placed by spawnWithLoadout. It selects size, images, timing
     * and AI branch throughout.
     */
    byte type;
}
