import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Job 15, the demo edition. It differs from the shipped (full) edition only in its lang.txt, which has a
 * [demo] section: src/test/resources/demo-edition/lang.txt. Maven puts test-classes before classes on one
 * class path for all tests, so a lang.txt at the root of the test resources would turn every test into the
 * demo; instead this test runs the emulator and the game in a class loader of its own that looks in
 * demo-edition first and then on the test class path, where the rest (the demo title images included) comes
 * from the main resources.
 */
public class JobsDemoTest {

    @Test
    public void demoEdition() throws Throwable {
        List<URL> path = new ArrayList<>();
        path.add(JobsDemoTest.class.getResource("/demo-edition/"));
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
            path.add(new File(p).toURI().toURL());
        }
        ClassLoader demo = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        Thread.currentThread().setContextClassLoader(demo);
        try {
            demo.loadClass(JobsDemoTest.class.getName()).getMethod("run").invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    static void open(int item) {
        Phone.await("menu item " + item, () -> {
            Phone.press(GameScreen.focusIndex == item ? Phone.FIRE : Phone.UP);
            Phone.sleep(100);
            return GameScreen.subPageOpen == 1;
        }, Phone.SCREEN_WAIT);
    }

    /** Runs inside the demo class loader. */
    public static void run() throws Exception {
        Phone.start("Nom1", true);
        List<String> requests = new ArrayList<>();
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, m, args) -> {
                    if (m.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                    }
                    return m.invoke(emulator, args);
                }));
        Phone.await("the title screen", () -> {
            int s = GameScreen.currentScreen;
            if (s == 101 || s == 5) {
                Phone.press(s == 101 ? Phone.FIRE : Phone.SOFT_LEFT);
            }
            Phone.sleep(150);
            return s == 1;
        }, Phone.SCREEN_WAIT);
        // the title images: title0/1.png are missing, so their __demo variants were loaded
        assertNotNull(GameScreen.titleImages[0]);
        assertNotNull(GameScreen.titleImages[1]);
        JobsMiscTest.toMenu();
        assertEquals("NOM_demo", GameScreen.recordStoreName);
        assertEquals(Arrays.asList("NOM_demo"), Arrays.asList(RecordStore.listRecordStores()));

        open(GameScreen.helpItem);
        assertTrue(GameScreen.textLines.toString(), GameScreen.textLines.contains("NOM DEMO"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(200);
        // options: speed 2 -> 3 (fourth row), volume 3 -> 5 (second row); leaving saves them
        open(GameScreen.optionsItem);
        Phone.press(new int[] {Phone.UP, Phone.UP, Phone.RIGHT, Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT,
            Phone.SOFT_RIGHT}, 150);
        assertEquals(3, GameScreen.gameSpeed);
        assertEquals(5, GameScreen.volumeLevel);

        // world 0 (its two scenes skipped with the # of the menu sequence *46*#), then the demo message
        Phone.press(new int[] {'*', '4', '6', '*', '#'}, 60);
        Phone.await("play", () -> {
            Phone.press(GameScreen.currentScreen == 2 && GameScreen.focusIndex != 0 ? Phone.DOWN : Phone.FIRE);
            Phone.sleep(300);
            return GameScreen.currentScreen == 3 && GameScreen.screenState == 2;
        }, Phone.SCREEN_WAIT);
        Phone.await("the demo message", () -> {
            if (GameScreen.currentScreen == 3 && GameScreen.screenState == 2) {
                Phone.press(Canvas.KEY_POUND);
            }
            Phone.sleep(500);
            return GameScreen.currentScreen == 2 && GameScreen.focusIndex == GameScreen.demoPageItem;
        }, Phone.SCREEN_WAIT);
        assertEquals(0, GameScreen.instance.world);
        assertEquals("This is the demo. Buy the full game to play all ten worlds.",
                String.join(" ", GameScreen.textLines));
        Phone.sleep(300);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("the buy link", () -> !requests.isEmpty(), 5000);
        assertEquals(Arrays.asList("http://localhost/buy/"), requests);
        MIDletBridge.setMicroEmulator(emulator);

        // a new start (on a phone the classes load afresh) takes speed and volume from NOM_demo
        Phone.stop();
        Phone.sleep(1000); // the game thread ends and calls notifyDestroyed
        GameScreen.recordStoreName = "NOM";
        GameScreen.currentScreen = -1;
        Phone.start("Nom1", true);
        JobsMiscTest.toMenu();
        assertEquals(3, GameScreen.gameSpeed);
        assertEquals(GameScreen.fpsFast, GameScreen.fps);
        assertEquals(5, GameScreen.volumeLevel);
        Field f = GameScreen.class.getDeclaredField("soundPlayer");
        f.setAccessible(true);
        assertEquals(100, ((SoundPlayer) f.get(null)).volume);
        Phone.stop();
    }
}
