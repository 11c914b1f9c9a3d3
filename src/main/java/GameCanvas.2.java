import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements GameCallback, Runnable {

	// ----------------------------------------------------------------------
	// Canvas-dimensions, timing, input state
	// ----------------------------------------------------------------------
	int cursorCol;
	int screenWidth;
	int screenHeight;
	static boolean running = true;
	boolean downPressed;
	int frameCount;
	int cursorRow;
	int stage2;
	private static int cameraOffset;
	private int scrollX;
	private int bgOffsetB;

	// ----------------------------------------------------------------------
	// Game objects / AI
	// ----------------------------------------------------------------------
	Enemy[] sprites;
	Effect[] effects;
	Player2 hero;                  // the player-controlled sprite
	private Enemy currentEffect;
	private Random random;

	// ----------------------------------------------------------------------
	// Campaign / progression
	// ----------------------------------------------------------------------
	int chapter;
	private int selectedSlot;
	private boolean confirming;
	boolean dirty2;
	private byte[][] tileMap;
	private int cameraTile;
	private int mapBottomRow;
	private int lastCameraTile;
	private int lastTargetTile;
	public int displayZoom;
	public int displayMode;

	// ----------------------------------------------------------------------
	// Stats, phases & misc.
	// ----------------------------------------------------------------------
	int[] stats;
	private byte bossPhase;
	int coins2;
	int coins;
	int comboCount;
	boolean dirty;

	// ----------------------------------------------------------------------
	// Images (sprites, UI, tiles, etc.)
	// ----------------------------------------------------------------------
	private Image bgImage;
	private Image itemMenuImage;
	private Image selectMenuImage;
	private Image selectIconImage;
	private Image bottomBar;
	private Image bottomIcon;
	private Image moneyImage;
	private Image cursorImage;
	private Image imgNumber;
	private Image equippedMarker;
	Image dialogImage;
	private Image dialogImage2;

	Image bloodImage;
	Image bannerImage;
	Image bossImage;
	Image groundImage;
	Image guardImage;
	Image doorImage;
	Image chestImage;
	Image doubleAttack;
	Image propImage;
	Image decorImage;
	Image imgMagicAction2;
	Image fenceImage;
	Image sceneryImage;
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
	Image jilunImage;
	Image playerHeadImage;

	// ----- UI / HUD -----
	private Image cursorOverlay;
	Image playerNumImage;
	Image enemyNumImage;
	Image addLifeNumImage;
	Image levelUpImage;
	private Image menuFontImage;
	private Image menuNumImage;
	private Image arrowIcons;

	// ----------------------------------------------------------------------
	// Environment / flags
	// ----------------------------------------------------------------------
	private Image backgroundImage;
	private Player bgmPlayer;
	private boolean bgmReady;
	static boolean canMove;
	boolean battleMode;
	private boolean bossPresent;
	private boolean actionDone;
	int stage;
	private byte branch;
	private byte dayPhase;
	private byte saveSlot;
	private byte itemFlag;
	private byte brightnessSetting;
	private int musicId;
	private boolean readOnly;
	
	
	private void loadMenuImages() {
        // The selection goes back to slot 1 every time the menu images are prepared.
        selectedSlot = 1;

        // Each image is loaded only while its field is null, so repeated calls reuse what is
        // already loaded.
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
        if (menuNumImage == null) {
            menuNumImage = loadImage("menuNum");
        }
        if (menuFontImage == null) {
            menuFontImage = loadImage("menuFont2");
        }
    }
	

	
	/* ===== RESET ===== */
    private void releaseImages2() {
        if (bossImage != null) {
            bossImage = null;
        }
        if (decorImage != null) {
            decorImage = null;
        }
        if (imgMagicAction2 != null) {
            imgMagicAction2 = null;
        }
        if (bannerImage != null) {
            bannerImage = null;
        }
        if (propImage != null) {
            propImage = null;
        }
        if (doubleAttack != null) {
            doubleAttack = null;
        }
        if (doorImage != null) {
            doorImage = null;
        }
        if (fenceImage != null) {
            fenceImage = null;
        }
        if (imgThiefAndKnight != null) {
            imgThiefAndKnight = null;
        }
        if (chestImage != null) {
            chestImage = null;
        }
        if (bushImage != null) {
            bushImage = null;
        }
        if (groundImage != null) {
            groundImage = null;
        }
        if (sceneryImage != null) {
            sceneryImage = null;
        }
        if (guardImage != null) {
            guardImage = null;
        }
        if (imgBullet1 != null) {
            imgBullet1 = null;
        }
        if (flowerImage != null) {
            flowerImage = null;
        }
        if (imgBullet3 != null) {
            imgBullet3 = null;
        }
        if (crateImage != null) {
            crateImage = null;
        }
        if (imgIce != null) {
            imgIce = null;
        }
        if (gateImage != null) {
            gateImage = null;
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
        if (bombImage != null) {
            bombImage = null;
        }
        if (arrowImage != null) {
            arrowImage = null;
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
        if (coinImage != null) {
            coinImage = null;
        }
        if (gemImage != null) {
            gemImage = null;
        }
        if (effectSheet != null) {
            effectSheet = null;
        }
        if (altarImage != null) {
            altarImage = null;
        }
        if (imgFinal3 != null) {
            imgFinal3 = null;
        }
        if (imgFinal4 != null) {
            imgFinal4 = null;
        }
        if (iceImage != null) {
            iceImage = null;
        }
        if (fireImage != null) {
            fireImage = null;
        }
        if (imgFinal7 != null) {
            imgFinal7 = null;
        }
        if (hatImage != null) {
            hatImage = null;
        }
        if (bootImage != null) {
            bootImage = null;
        }
        if (gloveImage != null) {
            gloveImage = null;
        }
        if (barrelImage != null) {
            barrelImage = null;
        }
        if (imgShotgun != null) {
            imgShotgun = null;
        }
        if (gemImage != null) {
            gemImage = null;
        }
        if (levelUpImage != null) {
            levelUpImage = null;
        }
        if (cursorOverlay != null) {
            cursorOverlay = null;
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
        // Map and battle images are dropped before the village is loaded. Menu images, dialog
        // images, jilunImage and backgroundImage are not touched.
        releaseImages2();
        int idx;
        // All sprites are deactivated first, so the spawn loop below can claim any slot.
        for (idx = 0; idx < sprites.length; ++idx) {
            sprites[idx].active = false;
            sprites[idx].state = 5;
        }
        this.bossPhase = 0;
        this.battleMode = false;
        this.bgmReady = false;
        this.stage2 = 0;
        this.dirty = true;
        this.chapter = 0;
        this.backgroundImage = loadImage("village");
        this.screenWidth = 176;
        this.screenHeight = 208;
        this.scrollX = 0;
        // This must follow the screenWidth assignment so that the second background layer starts
        // one screen (176 px) to the right.
        this.bgOffsetB = this.screenWidth;
        this.hero.posX = 50;
        this.hero.posY = 50;
        this.hero.shadowX = 50;
        this.hero.shadowY = 50;
        this.hero.facingLeft = false;
        // Stage 8 skips the map build and leaves tileMap and the music as they were; the script
        // sets up the scene instead.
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
                     0, 0, this.brightnessSetting, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 6, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 3, 0, 0, 0},
                    new byte[60],
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, this.itemFlag, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     this.saveSlot, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, this.dayPhase, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    new byte[60],
                    new byte[60]};
            // cameraOffset is static, so this value is shared by every GameCanvas.
            this.cameraOffset = -1;
            // With cameraOffset = -1 this is 1 / 16 = 0. mapBottomRow is then 0 + 176 / 16 = 11,
            // so only columns 0–10 of each row are spawned here.
            this.cameraTile = -this.cameraOffset / 16;
            this.lastCameraTile = this.cameraTile;
            this.mapBottomRow = this.cameraTile + this.screenWidth / 16;
            this.lastTargetTile = this.mapBottomRow;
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
                        // Each positive cell takes the first inactive sprite, at 16 px per tile.
                        // For example, the 13 at row 0, column 2 spawns at (32, 0). If every
                        // sprite is already active, that cell is skipped without notice.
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
                    if (this.sprites[j].posY + this.sprites[j].height <= this.sprites[i].posY + this.sprites[i].height) continue;
                    this.currentEffect = this.sprites[i];
                    this.sprites[i] = this.sprites[j];
                    this.sprites[j] = this.currentEffect;
                }
            }
        }
    }
	
	
	/** Transition to another stage */
	private void changeStage(int mode) {
		int i;
		// Sprites and effects are cleared here as well, because only mode 0 goes through
		// resetGame.
		for (i = 0; i < sprites.length; ++i) {
			sprites[i].active = false;
			sprites[i].hurt = false;
		}
		for (i = 0; i < effects.length; ++i) {
			effects[i].active = false;
		}
		dirty = true;
		hero.cycleCount = 0;
		bossPresent = false;
		scrollX = 0;
		bgOffsetB = screenWidth;
		bgmReady = false;
		canMove = false;
		cameraOffset = -1;
		displayMode = 10;
		displayZoom = 2;
		comboCount = 0;
		coins = 0;
		if (cursorOverlay == null) {
			cursorOverlay = loadImage("hitNum");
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
		if (levelUpImage == null) {
			levelUpImage = loadImage("levelUp");
		}
		// The cursor and dialog images are released for the stage and loaded again lazily, as in
		// loadMenuImages.
		if (dialogImage != null) {
			dialogImage = null;
		}
		if (cursorImage != null) {
			cursorImage = null;
		}
		for (i = 0; i < hero.equipped.length; ++i) {
			// -1 marks an empty slot; otherwise the value indexes hero.inventory.
			if (hero.equipped[i][0] != -1) {
				loadSkillImages(hero.inventory[hero.equipped[i][0]][0]);
			}
		}
		// Unlike the images above, this one is reloaded on every stage change, even when already
		// present.
		doubleAttack = loadImage("spriteAction");
		// Modes n and n + 4 (1–4 with 5–8) share a background. Track 7 replaces the area track
		// only for the listed stage, chapter and branch combinations. Any mode outside 0–9 leaves
		// the background and the current music unchanged.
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
				// doubleAttack loaded above. Mode 0 therefore ends without them.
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
        // Masking the sign bit keeps the value non-negative before the modulo. For example,
        // nextInt() = -5 gives 2147483643, and % 10 gives 3. maxExclusive must be positive; 0
        // throws ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % maxExclusive;
    }
	
	
	/** Start the main game loop on a new thread. */
    final void startGame() {
        // The game thread is started before any state is set up below, so run() can overlap with
        // resetGame or beginStage.
        new Thread(this).start();
        if (readOnly) {
            // Equipment bonuses are applied before the map is rebuilt. canMove is set after
            // resetGame so that it ends true even when stage 8 cleared it there.
            hero.applyEquipBonuses();
            resetGame();
            canMove = true;
            return;
        }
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
            // Clearing the field lets the next stopMusic return early, and lets playMusic create a
            // fresh Player.
            bgmPlayer = null;   // allow GC

        } catch (Exception ex) {
            // Failures while stopping are printed only; the field may then still hold the old
            // Player.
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
        // The id is stored even when nothing is played because running is false.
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

            // For a mode outside 1–7, bgmPlayer is still null here because stopMusic cleared it.
            // The call then throws, the catch below prints it, and no music plays. The loop count
            // is set before start(), since MMAPI rejects setLoopCount on a started Player.
            bgmPlayer.setLoopCount(-1); // loop forever
            bgmPlayer.start();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
	
}
