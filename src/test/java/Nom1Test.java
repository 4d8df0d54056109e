import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Smoke test: Nom1 starts in the emulator, shows the game, and a phone key reaches the game loop. */
public class Nom1Test {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    @Test
    public void startsAndTakesTheLeftSoftKey() {
        Phone.await("GameScreen shown and painted",
                () -> GameScreen.instance != null && GameScreen.instance.isShown() && GameScreen.backBuffer != null, 10000);
        assertSame(GameScreen.instance, Phone.current());
        assertEquals(1, GameScreen.instance.resumeCount);
        assertEquals("1.0.0", GameScreen.midlet.getAppProperty("MIDlet-Version"));
        // a fresh record store starts on the language choice (screen 0); the left soft key confirms it
        Phone.await("language choice", () -> GameScreen.currentScreen == 0, 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("the screen after the language choice", () -> GameScreen.currentScreen != 0, 5000);
    }
}
