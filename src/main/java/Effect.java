import javax.microedition.lcdui.Graphics;

/**
 * A loot drop: gold or a crystal that a dying enemy lets fall to the ground, where the hero
 * picks it up.
 */
final class Effect {
    // Cell size of the drop sheet item2: kinds 0..3 side by side.
    private static final int CELL_WIDTH = 8;
    private static final int CELL_HEIGHT = 8;
    private static final int FALL_SPEED = 4;

    private final GameCanvas game;
    boolean active;
    int x;
    int y;
    private int groundY;
    // 0, 1, 2 = crystals 20, 21, 22; 3 = gold.
    byte kind;
    // Gold amount, or the crystal's level.
    int amount;

    Effect(GameCanvas game) {
        this.game = game;
    }

    void spawn(int x, int y, int groundY, byte kind, int amount) {
        this.x = x;
        this.y = y;
        this.groundY = groundY;
        this.kind = kind;
        this.amount = amount;
        this.active = true;
    }

    // Falls until it rests exactly on the ground line, where the hero's reach meets it.
    void update() {
        if (active && y < groundY) {
            y = Math.min(y + FALL_SPEED, groundY);
        }
    }

    // Scrolls with the scene.
    void move(int dx, int dy) {
        x += dx;
        y += dy;
        groundY += dy;
    }

    void draw(Graphics g) {
        if (active) {
            game.drawClipped(game.imgItem2, kind, x, y, CELL_WIDTH, CELL_HEIGHT, 0, g);
        }
    }
}
