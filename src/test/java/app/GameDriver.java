package app;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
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
        if (old != null && old.getClass().getName().equals("app.game2.STA")) {
            // A game left running by an earlier test leaves first, so it can't end this one.
            GameDriver earlier = new GameDriver();
            earlier.midlet = old;
            earlier.stop();
        }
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
        // The list takes keys once its intro has run and entry 0 is selected.
        game.waitFor("app.game2.GameScreen", "menuEntry", 0, 10000);
        return game;
    }

    public void stop() throws Exception {
        Class canvas = type("app.game.GameCanvas");
        canvas.getMethod("stop").invoke(null);
        long end = System.currentTimeMillis() + 5000;
        while (running() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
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
                    // Not Method.invoke: after some calls it defines an accessor class under the
                    // MIDlet's class loader, which MicroEmulator's loader cannot link.
                    MethodHandle handle = MethodHandles.lookup().unreflect(methods[i]);
                    try {
                        return (self == null ? handle : handle.bindTo(self)).invokeWithArguments(args);
                    } catch (Exception e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Builds a game object with the constructor of that many arguments (through a MethodHandle, as call does). */
    public Object make(String cls, Object[] args) throws Throwable {
        java.lang.reflect.Constructor[] all = type(cls).getConstructors();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getParameterTypes().length == args.length) {
                return MethodHandles.lookup().unreflectConstructor(all[i]).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(cls);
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

    /** A stream over the bytes that hands over at most one byte a read, as a resource stream may. */
    public static java.io.DataInputStream trickle(byte[] data) {
        return new java.io.DataInputStream(new java.io.FilterInputStream(new java.io.ByteArrayInputStream(data)) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
    }

    /** Presses and releases a key, then lets two frames run. */
    public void press(int key) throws Exception {
        hold(key, 2);
    }

    /** Holds a key down for the given number of frames. */
    public void hold(int key, int frames) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        frames(frames);
        display.keyReleased(key);
        frames(2);
    }

    /** Puts another screen over the game for some frames, then the game again, as a call does. */
    public void interrupt(int frames) throws Exception {
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(midlet);
        javax.microedition.lcdui.Displayable game = display.getCurrent();
        display.setCurrent(new javax.microedition.lcdui.Form(""));
        Thread.sleep(frames * FRAME);
        display.setCurrent(game);
        Thread.sleep(2 * FRAME);
    }

    /** Taps a key twice, pressing it again within a frame of letting go: a quick double tap. */
    public void doubleTap(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        frames(2);
        display.keyReleased(key);
        Thread.sleep(FRAME / 2);
        display.keyPressed(key);
        frames(2);
        display.keyReleased(key);
        frames(2);
    }

    /**
     * Lets the game paint that many frames. A busy machine paints slower than one frame in 70 ms,
     * so once the game runs the frames are counted: GameCanvas.idleFrames grows by one a frame,
     * and a key press sets it back to 0. While it loads or shows the pause screen, time is waited.
     */
    public void frames(int count) throws Exception {
        long start = System.currentTimeMillis();
        int seen = 0;
        int last = getInt("app.game.GameCanvas", "idleFrames");
        while (System.currentTimeMillis() < start + count * FRAME
                || seen < count && playing() && System.currentTimeMillis() < start + count * FRAME + 10000) {
            Thread.sleep(5);
            int now = getInt("app.game.GameCanvas", "idleFrames");
            seen += now >= last ? now - last : now;
            last = now;
        }
    }

    private boolean playing() throws Exception {
        return running() && getInt("app.game2.GameScreen2", "loadState") < 0
                && !((Boolean) get("app.game.GameCanvas", "paused")).booleanValue();
    }

    /**
     * Starts a new game from the main menu and, once its intro pages show, plays the prologue's
     * last script line (func 4: story pages, the level-40 setup, loading into 圣都) in place of
     * the prologue, as the intro's end does with func 0; then pages through the arrival scene
     * until the hero walks in 圣都 (map 1, mode 1, no script running).
     */
    public static GameDriver toCity() throws Exception {
        GameDriver game = toMenu();
        game.press(-6);
        game.waitFor("app.game2.GameScreen", "currentState", 6, 10000);
        Object screen = game.get("app.game.GameCanvas", "engine");
        Object world = game.get(screen, "world");
        long end = System.currentTimeMillis() + 90000;
        while (game.getInt(world, "currentMode") != 10) {
            Thread.sleep(10);
        }
        // Mode 11 is requested first: func 4's first command requests mode 12 on the game's
        // next frame, which a later request would override.
        game.call(world, "requestMode", new Object[] {new Integer(11)});
        game.call(screen, "enterFunc", new Object[] {new Integer(4), Boolean.FALSE});
        boolean loaded = false;
        while (!loaded || game.getInt(world, "mode") != 1 || game.getInt(world, "currentMode") != 1
                || ((Boolean) game.get(screen, "scriptBusy")).booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no arrival in 圣都, mode " + game.getInt(world, "currentMode"));
            }
            int mode = game.getInt(world, "currentMode");
            int cursor = game.getInt(screen, "sceneStep");
            loaded |= mode == 4;
            if (mode == 4) {
                game.frames(2);
            } else {
                // Func 4 goes on into func 5, whose prompts 26 and 27 wait for key 0.
                game.press(cursor == 26 || cursor == 27 ? 48 : loaded ? 53 : -7);
            }
        }
        game.frames(3);
        return game;
    }

    /**
     * From play, travels to a map as the map select's confirm does (requestMode 4, setMode,
     * setLocked), then pages through any scene until the hero walks there (mode 1, no script).
     */
    public void enterMap(int map) throws Exception {
        Object screen = get("app.game.GameCanvas", "engine");
        Object world = get(screen, "world");
        call(world, "requestMode", new Object[] {new Integer(4)});
        call(world, "setMode", new Object[] {new Integer(map)});
        call(world, "setLocked", new Object[] {Boolean.TRUE});
        long end = System.currentTimeMillis() + 30000;
        frames(2);
        while (getInt(world, "currentMode") != 1 || ((Boolean) get(screen, "scriptBusy")).booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("map " + map + " did not load, mode " + getInt(world, "currentMode"));
            }
            if (((Boolean) get("app.game2.GameScreen", "popupRunning")).booleanValue()
                    || ((Boolean) get("app.game.DialogManager", "active")).booleanValue()) {
                press(53);
            } else {
                frames(2);
            }
        }
    }

    /** Walks the hero with the arrow keys until it stands within 8 px of the map point. */
    public void walkTo(int x, int y) throws Exception {
        Object hero = get(get(get("app.game.GameCanvas", "engine"), "world"), "player");
        for (int i = 0; i < 300; i++) {
            int dx = x - getInt(hero, "posX");
            int dy = y - getInt(hero, "posY");
            if (Math.abs(dx) > 8) {
                hold(dx < 0 ? -3 : -4, 1);
            } else if (Math.abs(dy) > 8) {
                hold(dy < 0 ? -1 : -2, 1);
            } else {
                return;
            }
        }
        throw new AssertionError("the hero did not reach " + x + "," + y);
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
