import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the title screen and holds the canvases that the title screen and the game
 * hand over to each other.
 */
public class MIDlet1 extends MIDlet {
    static MIDlet1 instance;
    GameCanvas gameCanvas;
    MainCanvas menuCanvas;

    protected void startApp() {
        // startApp runs again after pauseApp; the title screen is created on the first start only.
        if (instance == null) {
            instance = this;
            menuCanvas = new MainCanvas(true);
            Display.getDisplay(this).setCurrent(menuCanvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quit() {
        instance.notifyDestroyed();
    }
}
