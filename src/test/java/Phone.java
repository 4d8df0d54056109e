import java.io.File;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a MIDlet inside MicroEmulator's headless device, in the test's own JVM and class loader, so a test
 * can read the game's static fields and call its methods. Keys go through the emulated device's key dispatch
 * (the same path as the emulator window's keyboard), so Canvas.keyPressed is called on the MIDP event thread.
 * Surefire forks one JVM per test class (pom.xml), so statics and the in-memory record store start fresh per class.
 */
public final class Phone {
    /** Key codes of MicroEmulator's default device (digits, '*', '#' are Canvas.KEY_NUM0.. KEY_STAR, KEY_POUND). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * How long a test waits for the game to load or change screen. Generous, as CI runs on shared machines where a
     * loaded CPU slows the game down; a wait ends as soon as its condition holds.
     */
    public static final long SCREEN_WAIT = 20000;

    private static File rmsHome;

    private Phone() {
    }

    /** Starts the project's MIDlet Nom1 with an in-memory record store. */
    public static MIDlet start() {
        return start("Nom1", false);
    }

    /**
     * Starts midletClass (on the test classpath). persistent = record stores in files under target/phone-rms-*,
     * one folder for the whole JVM (one test class), so a stop() and a new start() see the data written before.
     */
    public static MIDlet start(String midletClass, boolean persistent) {
        System.setProperty("java.awt.headless", "true");
        String rms = "memory";
        if (persistent) {
            if (rmsHome == null) {
                rmsHome = new File("target/phone-rms-" + System.currentTimeMillis()).getAbsoluteFile();
            }
            System.setProperty("user.home", rmsHome.getPath());
            rms = "file";
        }
        String jad = new File("target/classes/META-INF/MANIFEST.MF").getAbsolutePath();
        Headless.main(new String[] {"--logCallLocation", "false", "--rms", rms, "--appclassloader", "system",
                "--propertiesjad", jad, midletClass});
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start: " + m);
        }
        return m;
    }

    /** The Displayable shown now, or null. */
    public static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Presses and releases a phone key given by its MIDP key code (UP.., SOFT_LEFT, Canvas.KEY_NUM5, KEY_POUND). */
    public static void press(int keyCode) {
        J2SEButton b = button(keyCode);
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        char c = keyCode > 0 ? (char) keyCode : '\0';
        im.buttonPressed(b, c);
        im.buttonReleased(b, c);
    }

    /** Presses each key in turn, pausing ms after each. */
    public static void press(int[] keyCodes, long ms) {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
            sleep(ms);
        }
    }

    private static J2SEButton button(int keyCode) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (o instanceof J2SEButton && ((J2SEButton) o).getKeyCode() == keyCode) {
                return (J2SEButton) o;
            }
        }
        throw new IllegalArgumentException("no phone key with code " + keyCode);
    }

    /** Waits until the condition holds; fails with the message after timeoutMs. */
    public static void await(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for: " + what);
            }
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Calls the current MIDlet's destroyApp(true), as the emulator does when it closes it. */
    public static void stop() {
        try {
            if (MIDletBridge.getMIDletAccess() != null) {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
