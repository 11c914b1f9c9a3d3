import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts MIDlet1 in MicroEmulator's headless device, in this JVM, and drives it the way a player
 * does: keys go to the current canvas's keyPressed and keyReleased.
 */
final class Harness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    private Harness() {
    }

    /** Starts the MIDlet once per JVM (each test class runs in a JVM of its own). */
    static synchronized MIDlet1 start() throws Exception {
        if (MIDlet1.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "MIDlet1"});
            waitFor("the MIDlet to start", 10000, new Condition() {
                public boolean holds() {
                    return MIDlet1.instance != null;
                }
            });
        }
        return MIDlet1.instance;
    }

    /** Starts the MIDlet, passes the splash and chooses a title entry: 1 new game, 2 continue. */
    static GameCanvas startGame(int entry) throws Exception {
        final MIDlet1 midlet = start();
        final MainCanvas title = midlet.menuCanvas;
        waitFor("the title screen", 3000, () -> current() == title);
        waitFor("the splash to end", 3000, () -> !flag(title, "splashing"));
        press(DOWN, entry - 1);
        press(OK);
        waitFor("the game canvas on show", 15000, () -> current() instanceof GameCanvas && midlet.menuCanvas == null);
        return midlet.gameCanvas;
    }

    static Displayable current() {
        return Display.getDisplay(MIDlet1.instance).getCurrent();
    }

    /** Presses and releases a key on the canvas on show. */
    static void press(int key) throws Exception {
        Canvas canvas = (Canvas) current();
        method(canvas.getClass(), "keyPressed", int.class).invoke(canvas, key);
        method(canvas.getClass(), "keyReleased", int.class).invoke(canvas, key);
        Thread.sleep(120);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static java.lang.reflect.Method method(Class type, String name, Class... parameters) throws Exception {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Method m = c.getDeclaredMethod(name, parameters);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Paints the canvas on show once into an off-screen image, as a repaint would. */
    static void paint() throws Exception {
        Canvas canvas = (Canvas) current();
        Image screen = Image.createImage(176, 208);
        method(canvas.getClass(), "paint", javax.microedition.lcdui.Graphics.class).invoke(canvas, screen.getGraphics());
    }

    /** Holds a key down on the game until the condition holds, then lets it go. */
    static void hold(GameCanvas game, int key, String what, long millis, Condition until) throws Exception {
        game.keyPressed(key);
        try {
            waitFor(what, millis, until);
        } finally {
            game.keyReleased(key);
        }
    }

    /** Waits until the game loop ends the pass under way (each pass stamps frameStart as it ends). */
    static void nextPass(final GameCanvas game) throws Exception {
        final Object stamp = get(game, "frameStart");
        waitFor("a pass of the game loop", 10000, () -> !stamp.equals(get(game, "frameStart")));
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object target, String name) throws Exception {
        Field f = field(target instanceof Class ? (Class) target : target.getClass(), name);
        return f.get(target instanceof Class ? null : target);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static boolean flag(Object target, String name) throws Exception {
        return (Boolean) get(target, name);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target instanceof Class ? (Class) target : target.getClass(), name);
        f.set(target instanceof Class ? null : target, value);
    }

    private static Field field(Class type, String name) throws Exception {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
