package game;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.log.Logger;

/**
 * Runs the game as game.CMIDlet starts it inside MicroEmulator (Headless, its MIDlet class loader
 * over target/classes, the real /bin/ data, RMS in memory) and lets a test drive it frame by frame.
 *
 * Headless paints by itself: MainCanvas.run's repaint/serviceRepaints make MicroEmulator's
 * event thread call paint. start() stops that for good by holding the display's repaint lock, so
 * the game thread stays parked inside serviceRepaints and only the test steps the game
 * (KeyInput.update, then paint on an off-screen 240x320 Image): no race, every frame counted.
 *
 * The game's classes belong to the MIDlet class loader, so tests never name them in code (that
 * would load a second copy with its own statics); they go through get/set/call by name. call uses
 * method handles: Method.invoke would soon generate an accessor class, which the MIDlet class
 * loader cannot define on Java 17.
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    /** What the player saw after the last frame. */
    public static Image screen;
    private static ClassLoader loader;
    private static Display display;
    private static Canvas canvas;
    private static Thread gameThread;
    private static CountDownLatch release;

    private GameHarness() {
    }

    /** Starts the game once per JVM and freezes it (it may have run a frame or two by itself). */
    public static synchronized void start() {
        if (canvas == null) {
            restart();
        }
    }

    /**
     * A fresh game: new MIDlet class loader (fresh statics), empty RMS. The old game thread leaves
     * its loop without painting again.
     */
    public static synchronized void restart() {
        final Thread old = gameThread;
        if (canvas != null) {
            set("MainCanvas", "running", Boolean.FALSE);
            set(display, "current", null);
            canvas = null;
            release.countDown();
            join(gameThread);
            // MicroEmulator never ends these two threads nor empties these maps; each would keep
            // the old game (its classes and statics) in memory.
            call(get(display, "eventDispatcher"), "cancel");
            ((Timer) get(display, "timer")).cancel();
            ((Map<?, ?>) get(MIDletBridge.class, "midletContexts")).clear();
            ((Map<?, ?>) get(MIDletThread.class, "midlets")).clear();
            ((Map<?, ?>) get(MIDletTimer.class, "midlets")).clear();
        }
        Logger.setLocationEnabled(false);
        Headless.main(new String[] {"--resizableDevice", "240", "320",
                "--appclasspath", new File("target/classes").getAbsolutePath(), "game.CMIDlet"});
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("game.CMIDlet")) {
            throw new AssertionError("game.CMIDlet did not start, see the MicroEmulator log");
        }
        loader = midlet.getClass().getClassLoader();
        display = Display.getDisplay(midlet);
        for (int i = 0; !(display.getCurrent() instanceof Canvas); i++) {
            pause(i, "MainCanvas was not shown");
        }
        canvas = (Canvas) display.getCurrent();
        final Object lock = get(get(display, "eventDispatcher"), "serviceRepaintsLock");
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch done = release = new CountDownLatch(1);
        final Thread holder = new Thread(() -> {
            synchronized (lock) {
                held.countDown();
                try {
                    done.await();
                } catch (InterruptedException e) {
                    // the JVM ends
                }
            }
        }, "GameHarness-freeze");
        holder.setDaemon(true);
        holder.start();
        try {
            held.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        for (int i = 0; !parked(old); i++) {
            pause(i, "the game thread did not reach serviceRepaints");
        }
        screen = Image.createImage(240, 320);
        // The game's one Random (a hit misses on a roll of 0): every run takes the same rolls.
        ((Random) get("Geometry", "random")).setSeed(0);
    }

    private static boolean parked(final Thread old) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            boolean run = false;
            boolean waits = false;
            for (StackTraceElement e : t.getStackTrace()) {
                run |= e.getClassName().equals("game.MainCanvas") && e.getMethodName().equals("run");
                waits |= e.getMethodName().equals("serviceRepaints");
            }
            if (run && t != old) {
                gameThread = t;
                return waits && t.getState() != Thread.State.RUNNABLE;
            }
        }
        return false;
    }

    /** n frames: one KeyInput.update, then one paint, as MainCanvas.run does. */
    public static void frames(final int n) {
        for (int i = 0; i < n; i++) {
            call("KeyInput", "update");
            call(canvas, "paint", screen.getGraphics());
        }
    }

    /** Key down for one frame, then up for one frame. */
    public static void press(final int keyCode) {
        hold(keyCode, 1);
    }

    /** Key down for n frames, then up for one frame. */
    public static void hold(final int keyCode, final int n) {
        call(canvas, "keyPressed", keyCode);
        frames(n);
        call(canvas, "keyReleased", keyCode);
        frames(1);
    }

    /** Steps frames until the condition holds; returns how many it took. */
    public static int waitFor(final BooleanSupplier condition, final int maxFrames) {
        for (int i = 0; i <= maxFrames; i++) {
            if (condition.getAsBoolean()) {
                return i;
            }
            if (state() == 3) {
                // The stage loads on its own thread (LoadThread): give it time, as a phone would.
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            frames(1);
        }
        throw new AssertionError("not reached in " + maxFrames + " frames; state " + state());
    }

    public static int state() {
        return (Integer) get("MainCanvas", "state");
    }

    public static int menu() {
        return (Integer) call("MenuController", "getState");
    }

    public static Canvas canvas() {
        return canvas;
    }

    /** A game class by name ("MainCanvas" looks in game, then unnamed). */
    public static Class<?> type(final String name) {
        for (String n : name.indexOf('.') > 0 ? new String[] {name} : new String[] {"game." + name, "unnamed." + name}) {
            try {
                return Class.forName(n, false, loader);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new AssertionError("no class " + name);
    }

    /** Static field of a Class or of the class named by a String, or field of the object. */
    public static Object get(final Object owner, final String field) {
        try {
            return field(owner, field).get(self(owner));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(final Object owner, final String field, final Object value) {
        try {
            field(owner, field).set(self(owner), value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Static method of a Class or of the class named by a String, or method of the object. */
    public static Object call(final Object owner, final String method, final Object... args) {
        Method first = null;
        for (Class<?> c = classOf(owner); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    if (fits(m, args)) {
                        return invoke(m, owner, args);
                    }
                    first = first == null ? m : first;
                }
            }
        }
        if (first == null) {
            throw new AssertionError("no method " + method + "/" + args.length + " in " + owner);
        }
        return invoke(first, owner, args);
    }

    private static Object invoke(final Method m, final Object owner, final Object[] args) {
        try {
            final MethodHandle h = MethodHandles.lookup().unreflect(open(m));
            return (self(owner) == null ? h : h.bindTo(owner)).invokeWithArguments(args);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean fits(final Method m, final Object[] args) {
        final Class<?>[] p = m.getParameterTypes();
        for (int i = 0; i < p.length; i++) {
            if (args[i] == null ? p[i].isPrimitive() : !MethodType.methodType(p[i]).wrap().returnType().isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Field field(final Object owner, final String name) {
        for (Class<?> c = classOf(owner); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return open(f);
                }
            }
        }
        throw new AssertionError("no field " + name + " in " + owner);
    }

    private static Class<?> classOf(final Object owner) {
        return owner instanceof String ? type((String) owner) : owner instanceof Class ? (Class<?>) owner : owner.getClass();
    }

    private static Object self(final Object owner) {
        return owner instanceof String || owner instanceof Class ? null : owner;
    }

    private static <T extends AccessibleObject> T open(final T member) {
        member.setAccessible(true);
        return member;
    }

    private static void pause(final int tries, final String what) {
        if (tries > 2000) {
            throw new AssertionError(what);
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void join(final Thread t) {
        try {
            t.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Sound on, new game with character c (0 or 1), mission 1, into play. */
    public static void toMissionOne(final int c) {
        waitFor(() -> state() == 22, 30);
        press(LSK);
        press(FIRE);
        for (int i = 0; i < c; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(UP);
        press(FIRE);
        press(FIRE);
        waitFor(() -> state() == 4, 1000);
    }

    /** Walks (holding 4 or 6) until the player's x is within 3 px of x; pages scenes and tips with 5. */
    public static void walkTo(final int x) {
        int held = 0;
        for (int n = 0; n < 1000; n++) {
            final int key = Math.abs(playerX() - x) <= 3 ? 0 : playerX() < x ? RIGHT : LEFT;
            final boolean scene = state() != 4 || (Boolean) get("Player2", "paused");
            if (!scene && key == 0 && held == 0) {
                return;
            }
            if (held != 0 && (scene || key != held)) {
                call(canvas(), "keyReleased", held);
                held = 0;
            } else if (scene && state() != 16 && state() != 17) {
                press(FIRE);
            } else if (!scene && held == 0) {
                call(canvas(), "keyPressed", held = key);
            }
            frames(1);
        }
        throw new AssertionError("not at " + x);
    }

    /** Puts the player at (x, y) with the camera on it, as if walked there. */
    public static void teleport(final int x, final int y) {
        final Object player = get("MainCanvas", "player");
        call(player, "setPosition", x, y);
        call(player, "applyCamera");
        call("Camera", "updateCamera", false);
    }

    private static int playerX() {
        return (Integer) get(get("MainCanvas", "player"), "posX") >> 8;
    }

    /**
     * As a player who cleared the first n missions with character 1 (the unlocks their results
     * set): mission n + 1 from the list, into play.
     */
    public static void toMissionAfter(final int cleared) {
        waitFor(() -> state() == 22, 30);
        press(LSK);
        press(FIRE);
        press(FIRE);
        Arrays.fill((byte[]) get("Player2", "unlockFlags"), 0, cleared, (byte) 6);
        press(UP);
        press(FIRE);
        press(FIRE);
        waitFor(() -> state() == 4, 1000);
    }

    /**
     * Mission 6 after missions 1-5, the player set down before its last person and walked into
     * it; 5 on the banner and any key on the results, to the main menu.
     */
    public static void clearLastMission() {
        toMissionAfter(5);
        teleport(56 * 16 - 40, 335);
        for (int i = 0; i < 40 && state() == 4; i++) {
            press(RIGHT);
        }
        waitFor(() -> menu() == 16, 30);
        press(FIRE);
        press(FIRE);
        frames(1);
    }

    /** This machine has no audio line; these players log start and stop with their index. */
    public static StringBuilder fakePlayers() {
        final StringBuilder log = new StringBuilder();
        final Class<?> player = type("javax.microedition.media.Player");
        final Object players = Array.newInstance(player, 7);
        for (int i = 0; i < 7; i++) {
            final int index = i;
            final boolean[] started = new boolean[1];
            Array.set(players, i, Proxy.newProxyInstance(player.getClassLoader(), new Class<?>[] {player}, (p, m, a) -> {
                if (m.getName().equals("start") || m.getName().equals("stop")) {
                    started[0] = m.getName().equals("start");
                    log.append(m.getName()).append(index).append(' ');
                }
                return m.getName().equals("getState") ? (started[0] ? 400 : 300) : null;
            }));
        }
        set("SoundPlayer", "players", players);
        return log;
    }
}
