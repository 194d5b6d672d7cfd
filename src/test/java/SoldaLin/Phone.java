package SoldaLin;

import app.font.MenuScreen;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless 240x320 device inside the test
 * JVM (each test class gets a JVM of its own) and plays it through key presses.
 */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts ExtendTorpedoMidlet with the given JAD and waits for its first screen. */
    public static void boot(String jad) throws Exception {
        final String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
            "--propertiesjad", jad, "ExtendTorpedoMidlet"};
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        }.start();
        waitFor("the advert", new Condition() {
            public boolean holds() {
                return current() != null && current().getClass().getName().equals("AdvertTorpedoLi");
            }
        }, 20000);
    }

    /** Boots, passes the advert with a key, answers the sound question and waits for the main menu. */
    public static FontCache toMainMenu() throws Exception {
        boot("JAMine.jad");
        key(FIRE);
        waitFor("the sound question", new Condition() {
            public boolean holds() throws Exception {
                return menu() != null && ((Byte) get(MenuScreen.class, "showingStartup")).byteValue() == 1;
            }
        }, 30000);
        // the question takes its answer once the screen has faded in
        while (((Byte) get(MenuScreen.class, "showingStartup")).byteValue() == 1) {
            key(LEFT_SOFT);
        }
        waitFor("the main menu", new Condition() {
            public boolean holds() throws Exception {
                return onMainMenu();
            }
        }, 40000);
        return canvas();
    }

    public static boolean onMainMenu() throws Exception {
        return menu() != null && ((Byte) get(MenuScreen.class, "showingStartup")).byteValue() == 0
                && ((Long) get(MenuScreen.class, "transitionStart")).longValue() == -1
                && ((Byte) get(MenuScreen.class, "screenId")).byteValue() == 0
                && !canvas().isTransitioning();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
    }

    public static FontCache canvas() {
        Displayable d = current();
        return d instanceof FontCache ? (FontCache) d : null;
    }

    public static MenuScreen menu() throws Exception {
        return (MenuScreen) get(FontCache.class, "menuOverlay");
    }

    /** A press and a release, each seen by at least one game frame. */
    public static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(150);
        display().keyReleased(code);
        Thread.sleep(250);
    }

    public static void waitFor(String what, Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Reads a field of an object, or a static field when target is a Class. */
    public static Object get(Object target, String name) throws Exception {
        Field f = field(target, name);
        return f.get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target, name);
        f.set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
