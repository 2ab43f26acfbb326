package app;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet STA in MicroEmulator with the shipped data, presses keys through the display
 * as a player does, and reads what the game keeps. MicroEmulator loads the game in a class loader
 * of its own, so the game's members are reached by name.
 */
public final class GameDriver {
    /** One frame of GameCanvas.run. */
    public static final int FRAME = 70;

    private MIDlet midlet;

    /** Starts the game; the arguments follow the MIDlet's name on MicroEmulator's command line. */
    public static GameDriver start(String[] more) throws Exception {
        final String[] args = new String[6 + more.length];
        String[] first = {"--resizableDevice", "240", "320", "--appclasspath",
                path("test-classes") + java.io.File.pathSeparator + path("classes"), "app.game2.STA"};
        System.arraycopy(first, 0, args, 0, 6);
        System.arraycopy(more, 0, args, 6, more.length);
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Thread boot = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        boot.setDaemon(true);
        boot.start();
        GameDriver driver = new GameDriver();
        long end = System.currentTimeMillis() + 20000;
        while (driver.midlet == null) {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            if (now != null && now != old && now.getClass().getName().equals("app.game2.STA")) {
                driver.midlet = now;
            } else if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        driver.waitFor("app.game2.GameScreen2", "loadState", 1, 20000);
        return driver;
    }

    private static String path(String dir) {
        return new java.io.File("target", dir).getAbsolutePath();
    }

    /** Starts the game and answers the sound prompt with "no", then waits for the title. */
    public static GameDriver toTitle() throws Exception {
        return toTitle(new String[0]);
    }

    public static GameDriver toTitle(String[] more) throws Exception {
        GameDriver game = start(more);
        game.waitFor("app.game2.GameScreen", "currentState", 4, 20000);
        game.press(-7);
        game.waitFor("app.game2.GameScreen", "currentState", 0, 60000);
        return game;
    }

    /** From the title, skips the cutscene and opens the main menu. */
    public static GameDriver toMenu() throws Exception {
        return toMenu(new String[0]);
    }

    public static GameDriver toMenu(String[] more) throws Exception {
        GameDriver game = toTitle(more);
        game.press(-7);
        Object screen = game.get("app.game.GameCanvas", "engine");
        long end = System.currentTimeMillis() + 20000;
        while (game.getInt(screen, "slidePhase") <= 3) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the title did not slide in");
            }
            Thread.sleep(20);
        }
        game.press(53);
        game.waitFor("app.game2.GameScreen", "currentState", 2, 10000);
        return game;
    }

    public void stop() throws Exception {
        Class canvas = type("app.game.GameCanvas");
        canvas.getMethod("stop").invoke(null);
        Thread.sleep(3 * FRAME);
    }

    /** True while the game is still the running MIDlet, false once it has left. */
    public boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    public Class type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A static field of a game class. */
    public Object get(String cls, String field) throws Exception {
        return field(type(cls), field).get(null);
    }

    /** A field of a game object. */
    public Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    public int getInt(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    public int getInt(Object target, String field) throws Exception {
        return ((Number) get(target, field)).intValue();
    }

    public void set(String cls, String field, Object value) throws Exception {
        field(type(cls), field).set(null, value);
    }

    public void set(Object target, String field, Object value) throws Exception {
        field(target.getClass(), field).set(target, value);
    }

    /** Calls a method of a game object, or a static one when the target is a class name. */
    public Object call(Object target, String name, Object[] args) throws Exception {
        Class cls = target instanceof String ? type((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(self, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class cls, String name) throws NoSuchFieldException {
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Presses and releases a key, then lets three frames run. */
    public void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(2 * FRAME);
        display.keyReleased(key);
        Thread.sleep(2 * FRAME);
    }

    /** Holds a key down for the given number of frames. */
    public void hold(int key, int frames) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(frames * FRAME);
        display.keyReleased(key);
        Thread.sleep(2 * FRAME);
    }

    public void frames(int count) throws InterruptedException {
        Thread.sleep(count * FRAME);
    }

    /** Waits until a static int field holds the value; fails after the timeout. */
    public void waitFor(String cls, String field, int value, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (getInt(cls, field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(cls + "." + field + " is " + getInt(cls, field) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }
}
