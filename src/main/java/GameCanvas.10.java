import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * This canvas paints a four-tab status panel, and dialogChoice picks the active tab. All layout
 * uses fixed pixel positions that assume a 176x208 screen.
 */
public final class GameCanvas extends Canvas implements GameCallback, Runnable {
    int cursorCol;
    int screenWidth, screenHeight;
    static boolean running;
    boolean paused;
    boolean downPressed;
    boolean leftPressed;
    int frameCount;
    int cursorRow;
    boolean battleStarted;
    Enemy[] sprites;
    Effect[] effects;
    Player2 hero;
    int experience;
    int chapter;
    boolean battleMode2;
    boolean paused2;
    private int selectedSlot;
    private int dialogChoice;
    private boolean busy;
    private boolean equipPopup;
    boolean dirty2;
    private byte equipChoice;
    private int blinkTimer;
    boolean bossSpawned;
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
    private Image dialog2Image;
    private Image dialogImage2;
    Image playerHeadImage;
    private Image statLabelImage;
    private Image digitImage;
    private Image itemIcons;
    private Image arrowIcons;
    private boolean fading;
    private int animTimer;

    static {
        GameCanvas.running = true;
    }

    /**
     * Repaints the whole panel on every call. dialogChoice 0, 1 and 2 pick a tab, and any other
     * value paints the fourth. blinkTimer and animTimer advance only while their branches are
     * painted, so they count paints, not time.
     */
    private void drawPanel(Graphics graphics) {
        graphics.setColor(0);
        // The clear covers a fixed 176x208 area whatever screenWidth and screenHeight hold.
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(this.bgImage, 0, 0, 20);
        graphics.drawImage(this.imgPanelG, 110, 35, 20);
        // Face 0, style 1 and size 8 are the MIDP system face, bold style and small size.
        graphics.setFont(Font.getFont(0, 1, 8));
        graphics.setColor(254, 238, 161);
        // Money is left-aligned from x 131 with 5x8 digits, stepping 6 px per digit (width plus a
        // 1 px gap).
        this.drawNumberLeft(graphics, this.hero.money, 131, 40, 5, 8, this.digitImage);
        if (this.dialogChoice == 0) {
            // Frame 1 marks the active tab and frame 0 the others, so each branch lights a
            // different one of x 13, 37, 61, 85.
            this.drawClipped(this.imgPanelC, 1, 13, 35, 25, 19, 0, graphics);
            this.drawClipped(this.imgPanelC, 0, 37, 35, 25, 19, 0, graphics);
            this.drawClipped(this.imgPanelC, 0, 61, 35, 25, 19, 0, graphics);
            this.drawClipped(this.imgPanelC, 0, 85, 35, 25, 19, 0, graphics);
            // From left to right the label frames over the tabs are 0, 2, 1, 3. Keep each frame
            // paired with its x, not with the draw order.
            this.drawClipped(this.imgPanelD, 1, 70, 37, 14, 15, 0, graphics);
            this.drawClipped(this.imgPanelD, 0, 20, 37, 14, 15, 0, graphics);
            this.drawClipped(this.imgPanelD, 2, 44, 37, 14, 15, 0, graphics);
            this.drawClipped(this.imgPanelD, 3, 90, 37, 14, 15, 0, graphics);
            graphics.drawImage(this.bottomBar, 14, 54, 20);
            graphics.drawImage(this.bottomIcon, 14, 102, 20);
            graphics.drawImage(this.playerHeadImage, 18, 57, 20);
            graphics.setColor(254, 238, 161);
            this.drawClipped(this.statLabelImage, 0, 60, 61, 23, 11, 0, graphics);
            // Right-aligned, so the last digit of the level always sits at x 120.
            this.drawNumberRight(graphics, this.hero.level, 120, 63, 5, 8, this.digitImage);
            this.drawClipped(this.statLabelImage, 1, 60, 80, 23, 11, 0, graphics);
            // The current amount ends at x 113 and the needed amount starts at 127, so both
            // numbers hug the slash at 120.
            this.drawNumberRight(graphics, this.hero.experience, 113, 82, 5, 8, this.digitImage);
            graphics.drawString("/", 120, 82, 0);
            this.drawNumberLeft(graphics, this.hero.expNeeded, 127, 82, 5, 8, this.digitImage);
            this.drawClipped(this.statLabelImage, 2, 55, 112, 23, 11, 0, graphics);
            this.drawNumberRight(graphics, this.hero.hp, 111, 114, 5, 8, this.digitImage);
            graphics.drawString("/", 119, 114, 0);
            this.drawNumberLeft(graphics, this.hero.maxHp, 127, 114, 5, 8, this.digitImage);
            this.drawClipped(this.statLabelImage, 3, 55, 132, 23, 11, 0, graphics);
            // Each extra digit moves the start 3 px left, half of a 6 px step, which keeps the
            // value centred near x 120. One digit spans 118..122, two span 115..125 and three span
            // 112..128.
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
            graphics.drawImage(this.imgPanelB, 14, 54, 20);
            graphics.drawImage(this.bottomBar, 14, 149, 20);
            this.drawClipped(this.imgPanelC, 0, 13, 35, 25, 19, 0, graphics);
            this.drawClipped(this.imgPanelC, 1, 37, 35, 25, 19, 0, graphics);
            this.drawClipped(this.imgPanelC, 0, 61, 35, 25, 19, 0, graphics);
            this.drawClipped(this.imgPanelC, 0, 85, 35, 25, 19, 0, graphics);
            this.drawClipped(this.imgPanelD, 1, 70, 37, 14, 15, 0, graphics);
            this.drawClipped(this.imgPanelD, 0, 20, 37, 14, 15, 0, graphics);
            this.drawClipped(this.imgPanelD, 2, 44, 37, 14, 15, 0, graphics);
            this.drawClipped(this.imgPanelD, 3, 90, 37, 14, 15, 0, graphics);
            // Slots fill an 8-wide grid with an 18 px pitch from (18, 57), so index 8 starts the
            // second row at (18, 75). The item id picks the icon at column id % 8 and row id / 8
            // of the sheet.
            for (int index = 0; index < this.hero.inventory.length; ++index) {
                this.drawClipped(this.itemIcons, this.hero.inventory[index][0] % 8, 18 + index % 8 * 18, 57 + index / 8 * 18, 16, 16, this.hero.inventory[index][0] / 8, graphics);
                // inventory[i][1] is drawn only when above 1 and the id is not 20, 21 or 22.
                // Otherwise the icon stands alone.
                if (this.hero.inventory[index][1] > 1 && this.hero.inventory[index][0] != 20 && this.hero.inventory[index][0] != 21 && this.hero.inventory[index][0] != 22) {
                    // drawNumber places a one-digit value at n2 + n4, so with 3x5 digits a value
                    // in the first cell lands at x 29.
                    this.drawNumber(graphics, this.hero.inventory[index][1], 26 + index % 8 * 18, 67 + index / 8 * 18, 3, 5, this.imgNumber);
                }
            }
            for (int index = 0; index < this.hero.equipped.length; ++index) {
                // equipped[i][0] holds an inventory index, not an item id. The value -1 marks no
                // cell.
                if (this.hero.equipped[index][0] != -1) {
                    graphics.drawImage(this.equippedMarker, 18 + this.hero.equipped[index][0] % 8 * 18, 57 + this.hero.equipped[index][0] / 8 * 18, 20);
                }
            }
            // selectedSlot is 1-based here, hence the -1 before the grid maths.
            if (this.busy) {
                graphics.setColor(254, 238, 161);
                // blinkTimer runs 1..7 and then 0, an 8-paint cycle. Values 0..4 draw the pale
                // frame and 5..7 the orange one.
                ++this.blinkTimer;
                if (this.blinkTimer % 8 == 0) {
                    this.blinkTimer = 0;
                }
                if (this.blinkTimer < 5) {
                    // Two rectangles offset by 1 px give a 2 px border spanning 21 px, since
                    // drawRect covers width + 1 pixels.
                    graphics.drawRect(15 + (this.selectedSlot - 1) % 8 * 18, 55 + (this.selectedSlot - 1) / 8 * 18, 19, 19);
                    graphics.drawRect(14 + (this.selectedSlot - 1) % 8 * 18, 54 + (this.selectedSlot - 1) / 8 * 18, 19, 19);
                } else {
                    graphics.setColor(230, 150, 0);
                    graphics.drawRect(15 + (this.selectedSlot - 1) % 8 * 18, 55 + (this.selectedSlot - 1) / 8 * 18, 19, 19);
                    graphics.drawRect(14 + (this.selectedSlot - 1) % 8 * 18, 54 + (this.selectedSlot - 1) / 8 * 18, 19, 19);
                }
                // The message counts down only while this branch is painted. With busy off or
                // another tab showing, fading stays set and the countdown resumes later.
                if (this.fading) {
                    // Centred on screenWidth and screenHeight rather than 176x208, so those fields
                    // must be set before this paints.
                    graphics.drawImage(this.dialogImage2, this.screenWidth / 2 - this.dialogImage2.getWidth() / 2, this.screenHeight / 2 - this.dialogImage2.getHeight() / 2, 20);
                    graphics.drawString("\u65e0\u6cd5\u88c5\u5907", this.screenWidth / 2 - this.dialogImage2.getWidth() / 2 + 17, this.screenHeight / 2 - this.dialogImage2.getHeight() / 2 + 4, 20);
                    ++this.animTimer;
                    // The message closes after 20 paints.
                    if (this.animTimer >= 20) {
                        this.animTimer = 0;
                        this.dialog2Image = null;
                        this.fading = false;
                    }
                }
                this.drawStatusText(graphics);
            }
            // Drawn after the busy block so the menu covers the bottom strip. The fill clears
            // whatever was there before the bar is redrawn.
            if (this.equipPopup) {
                graphics.setColor(0);
                graphics.fillRect(14, 149, 148, 46);
                graphics.drawImage(this.bottomBar, 14, 149, 20);
                graphics.setColor(254, 238, 161);
                graphics.drawRect(15 + (this.selectedSlot - 1) % 8 * 18, 55 + (this.selectedSlot - 1) / 8 * 18, 18, 18);
                graphics.setColor(230, 150, 0);
                // equipChoice walks a 2x2 grid: 0 is top left, 1 top right and 2 bottom left. Any
                // other value takes bottom right.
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
            this.drawClipped(this.imgPanelC, 0, 13, 35, 25, 19, 0, graphics);
            this.drawClipped(this.imgPanelC, 0, 37, 35, 25, 19, 0, graphics);
            this.drawClipped(this.imgPanelC, 1, 61, 35, 25, 19, 0, graphics);
            this.drawClipped(this.imgPanelC, 0, 85, 35, 25, 19, 0, graphics);
            this.drawClipped(this.imgPanelD, 1, 70, 37, 14, 15, 0, graphics);
            this.drawClipped(this.imgPanelD, 0, 20, 37, 14, 15, 0, graphics);
            this.drawClipped(this.imgPanelD, 2, 44, 37, 14, 15, 0, graphics);
            this.drawClipped(this.imgPanelD, 3, 90, 37, 14, 15, 0, graphics);
            graphics.setColor(230, 150, 0);
            graphics.setFont(Font.getFont(0, 1, 8));
            graphics.drawString("\u6740\u654c\u603b\u6570\uff1a", 20, 60, 20);
            // In MIDP, anchor 0 acts as TOP|LEFT, the same as the 20 used elsewhere.
            graphics.drawString(String.valueOf(this.hero.spare), 95, 60, 0);
            graphics.setColor(230, 150, 0);
            graphics.setFont(Font.getFont(0, 1, 8));
            graphics.drawString("\u6700\u5927\u8fde\u51fb\uff1a", 20, 80, 20);
            graphics.drawString(String.valueOf(this.hero.reserve), 95, 80, 0);
            graphics.setColor(230, 150, 0);
            graphics.setFont(Font.getFont(0, 1, 8));
            graphics.drawString("\u9b54\u6676\u56de\u6536\uff1a", 20, 100, 20);
            graphics.drawString(String.valueOf(this.hero.pending), 95, 100, 0);
            graphics.setColor(230, 150, 0);
            graphics.setFont(Font.getFont(0, 1, 8));
            graphics.drawString("\u5f53\u524d\u4efb\u52a1\uff1a", 20, 120, 20);
            graphics.drawString(this.hero.taskName, 33, 140, 20);
        } else {
            this.drawClipped(this.imgPanelC, 0, 13, 35, 25, 19, 0, graphics);
            this.drawClipped(this.imgPanelC, 0, 37, 35, 25, 19, 0, graphics);
            this.drawClipped(this.imgPanelC, 0, 61, 35, 25, 19, 0, graphics);
            this.drawClipped(this.imgPanelC, 1, 85, 35, 25, 19, 0, graphics);
            this.drawClipped(this.imgPanelD, 1, 70, 37, 14, 15, 0, graphics);
            this.drawClipped(this.imgPanelD, 0, 20, 37, 14, 15, 0, graphics);
            this.drawClipped(this.imgPanelD, 2, 44, 37, 14, 15, 0, graphics);
            this.drawClipped(this.imgPanelD, 3, 90, 37, 14, 15, 0, graphics);
            graphics.setColor(230, 150, 0);
            graphics.setFont(Font.getFont(0, 1, 8));
            // The static running flag picks which of the two strings shows, and every instance
            // shares it.
            if (GameCanvas.running) {
                graphics.drawString("\u80cc\u666f\u97f3\u4e50\u5f00", 55, 80, 20);
            } else {
                graphics.drawString("\u80cc\u666f\u97f3\u4e50\u5173", 55, 80, 20);
            }
            graphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", 55, 100, 20);
            graphics.drawString("\u9000\u51fa\u6e38\u620f", 55, 120, 20);
            // selectedSlot 1..3 puts the cursor on the row at y 80, 100 or 120. Any other value
            // draws no cursor.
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
        // Both arrows come from one 13x12 sheet, frame 0 on the left and frame 1 on the right.
        // When screenWidth is 176, the right arrow sits 4 px from the edge.
        this.drawClipped(this.arrowIcons, 0, 5, 194, 13, 12, 0, graphics);
        this.drawClipped(this.arrowIcons, 1, this.screenWidth - 17, 194, 13, 12, 0, graphics);
    }

    // Draws the frame at column n, row n6 of a sprite sheet with frames of n4 x n5 at (n2, n3).
    final void drawClipped(Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, Graphics graphics) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        graphics.setClip(n2, n3, n4, n5);
        // The sheet is shifted so the chosen frame lands on (n2, n3). For example, frame 2 of a 14
        // px sheet drawn at x 44 puts the sheet at x 16 and shows its columns 28..41. Anchor 20 is
        // TOP|LEFT.
        graphics.drawImage(image, n2 - n * n4, n3 - n6 * n5, 20);
        // Only the clip origin is kept, and its size becomes screenWidth x screenHeight. A
        // caller's narrower clip is not kept after this call.
        graphics.setClip(clipX, clipY, this.screenWidth, this.screenHeight);
    }

    // Digit sheets hold the digits 1..9 in frames 0..8 and 0 in frame 9.
    final void drawNumber(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final Image image) {
        // Slots are relative to n2: units at n2 + n4, tens at n2 + n4 / 2 - 3 and hundreds at n2 -
        // 5. With n4 = 3, the value 47 draws 4 at n2 - 2 and 7 at n2 + 3.
        if (n < 10) {
            this.drawClipped(image, n - 1, n2 + n4, n3, n4, n5, 0, graphics);
        } else if (n >= 10 && n < 100) {
            this.drawClipped(image, n / 10 - 1, n2 + n4 / 2 - 3, n3, n4, n5, 0, graphics);
            // A zero digit uses frame 9, since zero has no frame at digit - 1.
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
        // Slots step n4 + 1 leftwards from n2. With n4 = 5 and n2 = 120, the value 305 draws 3 at
        // 108, 0 at 114 and 5 at 120. Zero draws a single 0 at n2, and values of 100000 or more
        // draw nothing.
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
                // A zero tens digit is drawn here, because the units case would place only the
                // last digit.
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
                // The zero hundreds digit is drawn here, and the recursive call places the last
                // two digits. For example, 2045 draws 2, then 0, then 45.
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
        // Slots step n4 + 1 rightwards from n2. A value that reaches 0 leaves the inner loop and
        // draws a final 0 at the current n2; this finishes both 0 itself and trailing zeros, so
        // 120 draws 1, 2 and then 0. Negative values and values above 100000 draw nothing.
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
                    // A zero tens digit is drawn here. The units digit then restarts the loop at
                    // the third slot, and a units value of 0 ends at the final 0 draw, so 500
                    // draws 5, 0, 0.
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
                    // 1000 lands in this branch: two zeros here, then the recursive call with 0
                    // draws the last 0.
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
                    // With the first two digits drawn, the remainder restarts the loop two slots
                    // further right.
                    this.drawClipped(image, n % 10000 / 1000 - 1, n2 + n4 + 1, n3, n4, n5, 0, graphics);
                    n = n % 10000 % 1000;
                    n2 = n2 + (n4 << 1) + 2;
                }
            }
            this.drawClipped(image, 9, n2, n3, n4, n5, 0, graphics);
            return;
        }
    }

    /**
     * Returns true only when the store exists and record 117 reads without error. Passing false
     * means the store is never created, and any exception, including a missing record, gives
     * false.
     */
    private static boolean hasSaveRecord() {
        try {
            RecordStore openRecordStore;
            (openRecordStore = RecordStore.openRecordStore("TalesOfGrayFlame", false)).getRecord(117);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
