import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import JGP.Gl;
import JGP.Gs;

/** Runs the MIDlet in MicroEmulator as the phone does, presses its keys and reads its state. */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;

    /** The screens seen from the start until the main menu, in order. */
    static String started = "";

    /** Starts the MIDlet and waits for the main menu to take keys. */
    static void start(String rms) {
        started = "";
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "BoboElf"});
        waitFor("the main menu", () -> {
            int id = Gs.getScrID();
            if (!started.endsWith(String.valueOf(id))) started += id;
            return id == 1;
        });
        ticks(7);
    }

    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 60000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(5);
        }
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            int t = Gs.tick;
            waitFor("a tick", () -> Gs.tick != t);
        }
    }

    static void key(int code) {
        tap(code);
        ticks(2);
    }

    /** Presses a key that leads back to the main menu, and waits until the menu takes keys. */
    static void toMenu(int code) {
        key(code);
        waitFor("the main menu", () -> Gs.getScrID() == 1);
        ticks(7);
    }

    static void tap(int code) {
        waitFor("keys to be taken", () -> Gl.startCount == 0);
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.keyPressed(code);
        da.keyReleased(code);
    }

    /** Stops the game thread between ticks, so a test can set the world up by hand. */
    static void pause() {
        Gl.gl.pauseApp();
        settle();
    }

    /** Waits until no tick has run for 200 ms. */
    static void settle() {
        waitFor("the ticks to stop", () -> {
            int t = Gs.tick;
            sleep(200);
            return Gs.tick == t;
        });
    }

    static void resume() {
        Gl.gl.startApp();
        ticks(1);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
