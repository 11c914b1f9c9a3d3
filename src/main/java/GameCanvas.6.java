import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Drives the story: script playback from resource files, the dialogue key handling, and the
 * stage-by-stage progress state.
 */
public final class GameCanvas extends Canvas implements GameCallback, Runnable {
    int cursorCol;
    int screenHeight;
    boolean downPressed;
    boolean leftPressed;
    boolean rightPressed;
    int frameCount;
    int cursorRow;
    int stage2;
    Enemy[] sprites;
    Player2 hero;
    int chapter;
    boolean paused2;
    boolean dirty2;
    private String line;
    private String message;
    private int timer;
    /**
     * Speaker code and string id pairs for the current script. -1 marks an unused slot.
     */
    private int[] opcodes;
    /**
     * stats[n - 1] chooses which numbered block of order script n is loaded. advanceStage rewrites
     * these values as the story moves on.
     */
    int[] stats;
    private DataInputStream dis;
    /**
     * Current speaker number, used 1-based as an index into stats and questDone.
     */
    private byte bossPhase;
    private boolean showDialog;
    private boolean dialogDone;
    /**
     * Page of the current text being shown. It restarts at 1 for every new text.
     */
    private int lastPage;
    private boolean shopPage;
    private int coins;
    int coins2;
    boolean hasKey;
    boolean dirty;
    private boolean canAct;
    Image dialogImage;
    private Image dialog2Image;
    Image dialogBorderImage;
    Image armImage;
    Image doorImage;
    Image hourseImage;
    Image hostelShopImage;
    Image lunaImage;
    Image kuerImage;
    Image oldManImage;
    Image kartImage;
    Image landLadyImage;
    Image playerHeadImage;
    private Image portraitImage;
    private Image backgroundImage;
    /**
     * Static, so every instance shares it.
     */
    static boolean canMove;
    boolean battleMode;
    private boolean npcDialog;
    private boolean actionDone;
    int stage;
    /**
     * Read by stage 1 to decide whether enough speakers have been visited.
     */
    private boolean[] questDone;
    private byte branch;
    private boolean showMessage;
    private String message_old;
    private boolean messageFlag;
    private byte dayPhase;
    private byte saveSlot;
    private byte itemFlag;

    /**
     * Acts only while dialogDone is set. Each press either moves to the next page of the current
     * text, or loads the next script part once that text is used up.
     */
    private void handleAdvanceKey(int key) {
        if ((key == -5 || key == -2 || key == KEY_NUM5)
                && dialogDone) {
            if (message != null) {
                // lastPage counts pages shown, starting at 1. Once it reaches the text length, the
                // text is treated as finished.
                if (lastPage >= message.length()) {
                    line = null;
                    message = null;
                    loadNextScriptPart();
                    // Both being null means the script has no more parts, so the dialogue closes
                    // and the stage advances.
                    if (line == null && message == null) {
                        npcDialog = false;
                        dialogDone = false;
                        showDialog = true;
                        lastPage = 1;
                        // Speakers 5 to 8 also set shopPage and drop playerHeadImage instead of
                        // the portrait.
                        if (bossPhase >= 5
                                && bossPhase <= 8) {
                            // This exit skips advanceStage entirely and goes straight to stage 26.
                            if (bossPhase == 5 && stage == 25) {
                                canMove = false;
                                hasKey = true;
                                dirty2 = true;
                                stage = 26;
                                return;
                            }
                            shopPage = true;
                            if (playerHeadImage != null) {
                                playerHeadImage = null;
                            }
                        } else if (portraitImage != null) {
                            portraitImage = null;
                        }
                        advanceStage(stage);
                    } else {
                        dialogDone = false;
                        showDialog = true;
                        lastPage = 1;
                    }
                } else {
                    dialogDone = false;
                    showDialog = true;
                    lastPage++;
                }
            }
            // This runs after the message block in the same key press. A line loaded just above is
            // therefore tested here too.
            if (line != null) {
                if (lastPage >= line.length()) {
                    line = null;
                    message = null;
                    loadNextScriptPart();
                    // The dialogue ended on a line, so the stage advances and the method returns.
                    if (line == null && message == null) {
                        npcDialog = false;
                        dialogDone = false;
                        showDialog = true;
                        lastPage = 1;
                        advanceStage(stage);
                        return;
                    }
                    dialogDone = false;
                    showDialog = true;
                    lastPage = 1;
                } else {
                    dialogDone = false;
                    showDialog = true;
                    lastPage++;
                }
            }
        }
    }

    private void advanceStage(int stageIndex) {
        dirty = true;
        // Marks every opcode slot unused, so loadNextScriptPart stops at the end of a shorter
        // script instead of replaying values left from the previous one.
        for (int n = 0; n < opcodes.length; n++) {
            opcodes[n] = -1;
        }
        // The script stream is closed whenever a stage ends. loadScript and loadNextScriptPart
        // open a new one when they need it.
        try {
            dis.close();
        } catch (Exception ex) {
            final Exception err = ex;
            ex.printStackTrace();
        }
        // Each case moves the story from stageIndex on to a later stage. Many cases do so only
        // when the current speaker, bossPhase, matches. A stage with no case, or an unmatched
        // speaker, changes nothing beyond the opcode reset above.
        switch (stageIndex) {
            case 0:
                actionDone = false;
                hero.taskName = "\u548c\u6751\u91cc\u4eba\u6253\u62db\u547c\u3002";
                branch = 1;
                stage = 1;
                stats[2] = 1;
                hero.restart();
                hasKey = true;
                dirty2 = true;
                return;
            case 1:
                // The extra items are given only for speaker 5, and only while stats[4] is still
                // 0.
                if (bossPhase == 5 && stats[4] == 0) {
                    message_old = "\u5f97\u5230\u7206\u7834\u5f39";
                    messageFlag = true;
                    showMessage = true;
                    hero.addItem((byte) 23,
                            (byte) 20);
                    hero.addItem((byte) 24,
                            (byte) 20);
                    hero.addItem((byte) 25,
                            (byte) 99);
                }
                // bossPhase is used as a 1-based index here, so it must be between 1 and the array
                // lengths when this case runs.
                stats[bossPhase - 1] = 1;
                questDone[bossPhase - 1] = true;
                // branch ends as 2 only when every questDone entry except indices 1 and 2 is true.
                // The first false entry sets it to 1 and stops the scan.
                for (int n = 0; n < questDone.length; n++) {
                    if (n != 1 && n != 2) {
                        if (questDone[n] == false) {
                            branch = 1;
                            break;
                        }
                        branch = 2;
                    }
                }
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
                    hasKey = true;
                    dirty2 = true;
                    stats[0] = 2;
                    // The next dialogue starts at once. stage is already 2, so case 2 runs when
                    // that dialogue ends.
                    loadScript(1);
                    branch = 0;
                    loadNextScriptPart();
                    return;
                }
                break;
            case 2:
                shopPage = false;
                actionDone = false;
                stage = 3;
                stats[0] = 3;
                canMove = false;
                hasKey = true;
                dirty2 = true;
                hero.taskName = "\u591c\u6b4c\u68ee\u6797\u5bfb\u627e\u5e93\u5c14\u3002";
                branch = 0;
                return;
            case 3:
                // Three successive passes with bossPhase 2 step branch from 0 to 1 to 2. The first
                // two start a battle, and the third loads the scene and the next script.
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
                    hasKey = true;
                    dirty2 = true;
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
                hasKey = true;
                dirty2 = true;
                return;
            case 5:
                stage = 6;
                dayPhase = 2;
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
                hasKey = true;
                dirty2 = true;
                return;
            case 6:
                // Speakers 5 to 8 just record progress. Only speaker 3 moves the story on to stage
                // 7.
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
                if (bossPhase == 1 && stats[0] == 6) {
                    stats[0] = 7;
                    message_old = "\u5f97\u5230\u91cd\u751f\u5341\u5b57";
                    messageFlag = true;
                    showMessage = true;
                    // If the item cannot be added, stats[0] goes back to 6 so this reward is
                    // offered again next time. The message switches to the second text.
                    if (hero.addItem((byte) 18, (byte) 1) == false) {
                        message_old = "\u8bf7\u6574\u7406\u9053\u5177\u680f\uff01";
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
                hasKey = true;
                saveSlot = 0;
                stats[0] = 8;
                stats[2] = 4;
                hero.taskName = "\u627e\u6751\u957f\u5bf9\u8bdd";
                dirty2 = true;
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
                // When branch is 0 the first test sets it to 1. The second test then also passes
                // in the same call and sets the same flags.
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
                hasKey = true;
                canMove = false;
                dirty2 = true;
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
                itemFlag = 1;
                shopPage = false;
                battleMode = false;
                actionDone = false;
                hero.taskName = "\u65e0\u4efb\u52a1";
                hasKey = true;
                dirty2 = true;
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
                hero.slotCount = 2;
                armImage = loadImage("arm2");
                hero.taskName = "\u53bb\u65c5\u9986\u4f11\u606f";
                return;
            case 28:
                actionDone = false;
                shopPage = false;
                hasKey = true;
                dirty2 = true;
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
                if (branch == 2) {
                    hasKey = true;
                    shopPage = false;
                    actionDone = false;
                    dirty2 = true;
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
                // The stage changes only after speaker 7 has set stats[0] to 19.
                if (bossPhase == 1 && stats[0] == 19) {
                    itemFlag = 0;
                    stage = 32;
                    hero.facingLeft = false;
                    chapter = 2;
                    hasKey = false;
                    canMove = false;
                    dirty2 = true;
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
                dirty2 = true;
                stage = 33;
                return;
            case 33:
                actionDone = false;
                dirty2 = true;
                stage = 34;
                return;
            case 35:
                if (dialog2Image == null) {
                    dialog2Image = loadImage("dialog2");
                }
                stage = 36;
                message_old = "\u5f97\u5230\u99a8\u5170";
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
                    hasKey = true;
                    dirty2 = true;
                    return;
                }
                break;
            case 37:
                stage = 38;
                stats[6] = 11;
                actionDone = false;
                canMove = false;
                hasKey = true;
                dirty2 = true;
                return;
            case 38:
                stage = 39;
                stats[7] = 1;
                stats[6] = 12;
                hero.taskName = "\u56de\u65c5\u9986\u4f11\u606f";
                shopPage = false;
                actionDone = false;
                canMove = false;
                hasKey = true;
                dirty2 = true;
                return;
            case 40:
                stage = 41;
                actionDone = false;
                shopPage = false;
                canMove = false;
                hasKey = true;
                dirty2 = true;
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
                    if (doorImage == null) {
                        doorImage = loadImage("thief");
                    }
                    hero.setState(11);
                    stage = 43;
                    stats[6] = 14;
                    actionDone = false;
                    battleMode = false;
                    dirty2 = true;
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
                message_old = "\u5f97\u5230\u9b54\u9b42\u7389";
                showMessage = true;
                return;
            case 46:
                stage = 47;
                actionDone = false;
                hasKey = true;
                dirty2 = true;
                return;
            case 47:
                stage = 48;
                actionDone = false;
                hasKey = true;
                dirty2 = true;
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
                itemFlag = 0;
                hero.taskName = "\u627e\u5854\u514b\u6539\u9020\u67aa\u652f";
                actionDone = false;
                hasKey = true;
                shopPage = false;
                canMove = false;
                dirty2 = true;
                return;
            case 49:
                if (bossPhase == 5) {
                    hasKey = false;
                    stage = 50;
                    if (lunaImage == null) {
                        lunaImage = loadImage("luna");
                    }
                    canMove = false;
                    dirty2 = true;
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
                itemFlag = 1;
                actionDone = false;
                hasKey = true;
                dirty2 = true;
                return;
            case 52:
                stage = 53;
                coins = 3;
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
                hasKey = true;
                dirty2 = true;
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
                if (bossPhase == 4) {
                    // changeStage runs before sprites[0] is given its loadout for this encounter.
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
                hasKey = true;
                dirty2 = true;
                return;
            case 57:
                if (bossPhase == 3) {
                    stage = 58;
                    hero.taskName = "\u8fdb\u5165\u91cc\u4fa7\u8c03\u67e5";
                    canAct = true;
                    stats[2] = 20;
                    return;
                }
                break;
            case 60:
                stage = 61;
                stats[2] = 21;
                actionDone = false;
                hasKey = true;
                dirty2 = true;
                return;
            case 61:
                stage = 62;
                // bossPhase is cleared here. Case 1 and handleAdvanceKey index stats with
                // bossPhase - 1, so it has to be set again before either uses it.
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
                hasKey = true;
                dirty2 = true;
                return;
            case 62:
                if (bossPhase == 4) {
                    stage = 63;
                    stats[2] = 23;
                    if (oldManImage == null) {
                        oldManImage = loadImage("oldMan");
                    }
                    actionDone = false;
                    dirty2 = true;
                    return;
                }
                break;
            case 64:
                itemFlag = 0;
                stats[2] = 24;
                stats[7] = 13;
                stats[6] = 20;
                stats[4] = 17;
                stats[5] = 12;
                stats[1] = 18;
                stats[3] = 14;
                stage = 65;
                actionDone = false;
                hasKey = true;
                dirty2 = true;
                return;
            case 65:
                if (bossPhase == 3) {
                    stage = 66;
                    // The hero and its shadow are placed at the same point before the chapter
                    // switch.
                    hero.posX = 60;
                    hero.posY = 60;
                    hero.shadowX = 60;
                    hero.shadowY = 60;
                    stats[3] = 14;
                    chapter = 9;
                    canMove = false;
                    hasKey = false;
                    dirty2 = true;
                    return;
                }
                break;
            case 66:
                stage = 67;
                actionDone = false;
                battleMode = false;
                dirty2 = true;
                return;
            case 68:
                stage = 69;
                stats[3] = 16;
                actionDone = false;
                battleMode = false;
                hasKey = true;
                dirty2 = true;
                return;
            case 69:
                stage = 70;
                actionDone = false;
                hasKey = true;
                dirty2 = true;
                break;
        }
    }

    /**
     * Index 4 depends on the current stage, so the same speaker can show different portraits. The
     * dialog frame images are reloaded for every index, including ones with no case, which leave
     * portraitImage unchanged.
     */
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

    /**
     * file runs from 1 to 8 and chooses the speaker's order resource. stats[file - 1] chooses the
     * block inside it.
     */
    private void loadScript(final int file) {
        try {
            switch (file) {
                case 1:
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/lunaOrder.txt"));
                    break;
                case 2:
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/kuerOrder.txt"));
                    break;
                case 3:
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/cunzhangOrder.txt"));
                    break;
                case 4:
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/jilunOrder.txt"));
                    break;
                case 5:
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/takerOrder.txt"));
                    break;
                case 6:
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/amoOrder.txt"));
                    break;
                case 7:
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/katerOrder.txt"));
                    break;
                case 8:
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/liseOrder.txt"));
                    break;
            }
            // Each script resource is a sequence of DataOutputStream UTF strings. A block is "*",
            // its number, then opcode values, then a closing "*". The opcodes are read as pairs of
            // a speaker code and a string id.
            int count = 0;
            String key;
            // skip ahead to the "*" block whose number matches this speaker's progress
            while (true) {
                key = dis.readUTF();
                // The skip loop reads the block number only after a "*" marker, because && does
                // not evaluate its right side when the left is false. Other entries are passed
                // over one string at a time. When stats[file - 1] is 2, for example, the block
                // headed by "*" then "2" is the one loaded.
                if (key.equals("*")
                        && stats[file - 1] == Integer.parseInt(dis.readUTF())) {
                    break;
                }
            }
            final String firstValue = dis.readUTF();
            opcodes[0] = Integer.parseInt(firstValue);
            while (true) {
                ++count;
                final String nextValue = dis.readUTF();
                if (nextValue.equals("*")) {
                    break;
                }
                opcodes[count] = Integer.parseInt(nextValue);
            }
        } catch (Exception ex) {
            try {
                dis.close();
            } catch (Exception ex2) {
            }
        }
        // The read position always restarts at the first opcode, even when loading failed.
        timer = 0;
    }

    private void loadNextScriptPart() {
        // Each call consumes two opcodes, a speaker code and a string id, so timer advances by 2.
        // Codes 0 to 7 set message and load that speaker's portrait. Code 8 sets line and loads no
        // portrait.
        if (timer < opcodes.length) {
            switch (opcodes[timer]) {
                case 0:
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/luna.txt"));
                    ++timer;
                    loadPortrait(1);
                    message = this.findString(opcodes[timer]);
                    line = null;
                    ++timer;
                    return;
                case 1:
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/kuer.txt"));
                    ++timer;
                    loadPortrait(2);
                    message = this.findString(opcodes[timer]);
                    line = null;
                    ++timer;
                    return;
                case 2:
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/cunzhang.txt"));
                    ++timer;
                    loadPortrait(3);
                    message = this.findString(opcodes[timer]);
                    line = null;
                    ++timer;
                    return;
                case 3:
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/jilun.txt"));
                    ++timer;
                    loadPortrait(4);
                    message = this.findString(opcodes[timer]);
                    line = null;
                    ++timer;
                    return;
                case 4:
                    loadPortrait(5);
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/taker.txt"));
                    ++timer;
                    message = this.findString(opcodes[timer]);
                    line = null;
                    ++timer;
                    return;
                case 5:
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/amo.txt"));
                    ++timer;
                    loadPortrait(6);
                    message = this.findString(opcodes[timer]);
                    line = null;
                    ++timer;
                    return;
                case 6:
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/kater.txt"));
                    ++timer;
                    loadPortrait(7);
                    message = this.findString(opcodes[timer]);
                    line = null;
                    ++timer;
                    return;
                case 7:
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/lise.txt"));
                    ++timer;
                    loadPortrait(8);
                    message = this.findString(opcodes[timer]);
                    line = null;
                    ++timer;
                    return;
                case 8:
                    dis = new DataInputStream(this.getClass().getResourceAsStream(
                            "/sola.txt"));
                    ++timer;
                    line = this.findString(opcodes[timer]);
                    message = null;
                    ++timer;
                    return;
                // An unused slot is -1, left there by the reset in advanceStage, and it lands here
                // without touching message or line. handleAdvanceKey nulls both before calling, so
                // the dialogue still ends.
                default:
                    return;
            }
        }
        // Reached only when every opcode slot has been consumed.
        message = null;
        line = null;
    }
}
