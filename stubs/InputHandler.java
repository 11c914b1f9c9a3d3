import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Plain stand-in for the input and overlay hook of a third-party ad SDK, which is not part of
 * this build. It keeps what it is given, shows no ad and calls nothing back.
 */
public class InputHandler {
    final GameCallback callback;
    final String appId;
    final MIDlet midlet;
    final int[] settings;
    final boolean flag;
    int tickRate;
    int lastKeyPressed;
    int lastKeyReleased;
    int pointerX;
    int pointerY;
    boolean shown;

    public InputHandler(GameCallback callback, String appId, int a, int b, boolean flag, int c,
            int initialTickRate, int width, int height, MIDlet midlet, int e) {
        this.callback = callback;
        this.appId = appId;
        this.flag = flag;
        this.midlet = midlet;
        this.settings = new int[] {a, b, c, initialTickRate, width, height, e};
    }

    public void setTickRate(int tickRate) {
        this.tickRate = tickRate;
    }

    public void keyPressed(int keyCode) {
        lastKeyPressed = keyCode;
    }

    public void keyReleased(int keyCode) {
        lastKeyReleased = keyCode;
    }

    public void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    public void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    public void showNotify() {
        shown = true;
    }

    public void hideNotify() {
        shown = false;
    }

    public void draw(Graphics g) {
    }
}
