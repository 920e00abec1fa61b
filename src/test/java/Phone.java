import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * The game started in MicroEmulator as the start command starts it (the jar under the emulator's
 * own class loader), with keys and form commands sent the way the emulator's host sends them,
 * and the game's state read back through that class loader.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final ByteArrayOutputStream output = new ByteArrayOutputStream();

    static {
        PrintStream out = System.out;
        PrintStream tee = new PrintStream(new java.io.OutputStream() {
            public synchronized void write(int b) {
                output.write(b);
                out.write(b);
            }
        }, true);
        System.setOut(tee);
        System.setErr(tee);
    }

    final MIDlet midlet;
    private static Phone last;

    private final EventDispatcher dispatcher;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        this.dispatcher = (EventDispatcher) get(Display.getDisplay(midlet), "eventDispatcher");
    }

    /** Starts the game's jar in the headless emulator, with the given emulator options before it. */
    static Phone start(String... options) {
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        args.add(System.getProperty("game.jar"));
        return startWith(args.toArray(new String[0]));
    }

    /** Starts the emulator with these arguments: its options, then the jar or a JAD file. */
    static Phone startWith(String... args) {
        if (last != null) {
            // The game started before in this JVM finishes its requests, handles their replies
            // and stops painting, so it can't act on the new one.
            Object network = last.get("GunsMIDlet", "network");
            waitUntil("the last game's requests", () -> (Integer) get(network, "pendingCount") == 0 && repliesHandled());
            last.dispatcher.cancel();
            // Its game loop ends: it runs while GameScreen.thread is the loop's own thread.
            Object navigator = last.get("GunsMIDlet", "navigator");
            try {
                field(navigator.getClass(), "thread").set(navigator, null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        MIDletBridge.clear();
        output.reset();
        Headless.main(args);
        waitUntil("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null);
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        waitUntil("the main menu", () -> phone.inMenu(1));
        last = phone;
        return phone;
    }

    /**
     * True when no request thread is still handling a reply: each is back in RequestQueue.run,
     * where it waits for the next request. The queue's count drops before the reply is handled.
     */
    private static boolean repliesHandled() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            int top = 0;
            while (top < stack.length && stack[top].getClassName().equals("java.lang.Object")) {
                top++;
            }
            for (int i = top + 1; i < stack.length; i++) {
                if (stack[i].getClassName().equals("RequestQueue") && stack[i].getMethodName().equals("run")) {
                    return false;
                }
            }
        }
        return true;
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The host's side of the display; null once the game has exited. */
    private DisplayAccess display() {
        return MIDletBridge.getMIDletContext(midlet) == null ? null : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Sends each key's press and release, and waits until the game has handled them. */
    void press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            handled();
            if (display() != null) {
                display().keyReleased(key);
                handled();
            }
        }
    }

    void hold(int key) {
        display().keyPressed(key);
        handled();
    }

    void release(int key) {
        display().keyReleased(key);
        handled();
    }

    /** Waits for the emulator's event queue to reach a marker put behind the events sent. */
    private void handled() {
        if (display() == null) {
            return;
        }
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            while (!done.await(100, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                if (display() == null) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** Fires the command of the given label on the screen shown, as the soft key would. */
    void command(String label) {
        command(current(), label);
    }

    void command(Displayable screen, String label) {
        Vector<?> commands = (Vector<?>) call(screen, Displayable.class, "getCommands");
        for (Object command : commands) {
            if (((Command) command).getLabel().equals(label)) {
                display().commandAction((Command) command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + type);
    }

    /** A static field of one of the game's classes. */
    Object get(String className, String name) {
        try {
            return field(type(className), name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    void set(String className, String name, Object value) {
        try {
            field(type(className), name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of a game object. */
    static Object get(Object object, String name) {
        try {
            return field(object.getClass(), name).get(object);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object object, String name, Object value) {
        try {
            field(object.getClass(), name).set(object, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A static method of one of the game's classes that takes a long. */
    Object call(String className, String name, long argument) {
        try {
            Method m = type(className).getDeclaredMethod(name, long.class);
            m.setAccessible(true);
            return m.invoke(null, argument);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, Class<?> type, String name) {
        try {
            Method m = type.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Object scene() {
        return get(get("GunsMIDlet", "navigator"), "scene");
    }

    boolean inMenu(int mode) {
        Object scene = scene();
        return scene != null && scene.getClass().getName().equals("RaceMenuScreen")
                && ((Byte) get("RaceMenuScreen", "mode")) == mode
                && !(Boolean) get(scene, "needsLayout");
    }

    /** A message stage that has been painted, so it takes keys. */
    boolean inStage(int stage) {
        return inStage(scene(), stage);
    }

    static boolean inStage(Object scene, int stage) {
        return scene != null && scene.getClass().getName().equals("GameMessageScreen")
                && (Integer) get(scene, "stage") == stage && !(Boolean) get(scene, "firstDraw");
    }

    /** From the main menu: Practice, the zone, and the race once its countdown has ended. */
    Object practice(int zone) {
        press(DOWN, '5');
        waitUntil("the zone menu", () -> inMenu(3));
        for (int i = 0; i < zone; i++) {
            press(RIGHT);
        }
        press('5');
        waitUntil("the race", () -> scene() != null && scene().getClass().getName().equals("TrackScreen"));
        Object race = scene();
        waitUntil("the countdown", () -> (Boolean) get(race, "timeExpired"));
        return race;
    }

    Object driver() {
        return get("TrackScreen", "driver");
    }

    /** The text of the alert shown, which is then dismissed. */
    String alert() {
        waitUntil("an alert", () -> current() instanceof javax.microedition.lcdui.Alert);
        javax.microedition.lcdui.Alert alert = (javax.microedition.lcdui.Alert) current();
        Vector<?> commands = (Vector<?>) call(alert, Displayable.class, "getCommands");
        if (commands.isEmpty()) {
            display().commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, alert);
        } else {
            display().commandAction((Command) commands.get(0), alert);
        }
        handled();
        waitUntil("the alert to close", () -> current() != alert);
        return alert.getString();
    }

    /** Fills the form's text fields in order and fires Done. */
    void fill(Form form, String... values) {
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
        command(form, "Done");
        handled();
    }

    /** From the main menu, with no name yet: Race Online leads to the login menu, then Login. */
    void login(String name, String password) {
        press('5');
        waitUntil("the login menu", () -> inMenu(6));
        press(DOWN, '5');
        waitUntil("the login form", () -> current() instanceof Form);
        fill((Form) current(), name, password);
        waitUntil("the main menu", () -> inMenu(1) && current() == get("GunsMIDlet", "navigator"));
    }

    /** From the main menu: the profile, then the game mode menu. */
    void gameModes() {
        press('5');
        waitUntil("the profile", () -> inStage(5));
        press(FIRE);
        waitUntil("the game mode menu", () -> inMenu(2));
    }

    /** From the main menu: the game mode menu, then Time Attack's zone menu. */
    void timeAttackZones() {
        gameModes();
        press(DOWN, FIRE);
        waitUntil("the zone menu", () -> inMenu(3));
    }

    int menuIndex() {
        return (Integer) get("RaceMenuScreen", "selectedIndex");
    }

    static String output() {
        synchronized (output) {
            return output.toString();
        }
    }
}
