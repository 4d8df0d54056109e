import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 9 (losing), 10 (continue a saved game) and 11 (pause), pressed through Nom1 in the emulator. The methods run in
 * name order on one start; each ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsLoseTest {
    /** Most waits here are for a screen or a state of play to come; all take the screen-change time. */
    private static final long T = Phone.SCREEN_WAIT;
    private static GameScreen g;

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.await("the game screen", () -> GameScreen.instance != null && GameScreen.currentScreen >= 0, T);
        g = GameScreen.instance;
        // language list, sound question (yes: the sound is on), title, then the main menu
        long end = System.currentTimeMillis() + 4 * T;
        while (GameScreen.currentScreen != 2) {
            int s = GameScreen.currentScreen;
            if (s == 101 || s == 5 || (s == 1 && GameScreen.screenFrames > 1)) {
                press(Phone.SOFT_LEFT);
            }
            Phone.sleep(100);
            assertTrue("reached the main menu, now on screen " + s, System.currentTimeMillis() < end);
        }
        assertTrue(GameScreen.soundEnabled);
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    /** Two frame starts: whatever the game thread was doing when this was called has finished. */
    private static void frames() {
        int frame = GameScreen.frameCount;
        Phone.await("the game loop", () -> GameScreen.frameCount > frame + 1, T);
    }

    /** Presses each key, letting the game take it before the next one. */
    private static void press(int... keys) {
        for (int k : keys) {
            Phone.press(k);
            frames();
        }
    }

    /** Waits for the condition, then for the frame that brought it about to finish (it may still be setting fields). */
    private static void until(String what, BooleanSupplier condition) {
        Phone.await(what, condition, T);
        frames();
    }

    private static void inState(String what, int state) {
        until(what + " (state " + state + ")",
                () -> GameScreen.currentScreen == 3 && GameScreen.screenState == state && !GameScreen.pauseMenuOpen);
    }

    /** From the main menu on the play item with no saved world: past the story into scene 0. */
    private static void newGame() {
        until("the menu on the play item", () -> GameScreen.currentScreen == 2 && GameScreen.focusIndex == 0);
        press(Phone.FIRE);
        inState("the story", 1);
        press(Phone.FIRE);
        inState("play", 2);
    }

    /** The last life is gone: the countdown (state 3) starts at 9. */
    private static void countdown() {
        inState("the countdown", 3);
        assertEquals(0, GameScreen.lifeCount);
        until("the countdown ticking", () -> GameScreen.continueCountdown < 9);
    }

    /** The energy runs out (as after hits): the last life is gone. */
    private static void loseTheLife() {
        GameScreen.energy = 0;
        countdown();
    }

    private static void quitThroughThePauseMenu() {
        press(Phone.SOFT_LEFT);
        until("the pause menu", () -> GameScreen.pauseMenuOpen);
        press(Phone.UP, Phone.FIRE, Phone.LEFT, Phone.FIRE);
    }

    private static int savedBest() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("NOM", false);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            in.skipBytes(5 + 4 + 4);
            return in.readInt();
        } finally {
            rs.closeRecordStore();
        }
    }

    private static void assertNewBestRecorded(int atLeast) throws Exception {
        int best = GameScreen.highScore;
        assertTrue(best >= atLeast);
        assertEquals(best, GameScreen.topScores[0]);
        assertEquals(best, savedBest());
        assertTrue(Arrays.asList(GameScreen.recordLines).contains(Integer.toString(best)));
        press(Phone.SOFT_LEFT);
        until("the main menu", () -> GameScreen.currentScreen == 2);
    }

    @Test
    public void a_losingCountsDownContinuesThenEndsWithANewBest() throws Exception {
        newGame();
        // no key pressed: the hero runs into what scene (0,0) holds, and the hits cost energy but not the life; its
        // gate leads to scene (0,1), where he runs into the first gap and the fall (state 22) costs his one life
        until("scene (0,1)", () -> g.scene == 1);
        assertTrue("hit on the way", GameScreen.energy < 100);
        until("the fall into the gap", () -> GameScreen.heroAction == 22);
        countdown();
        assertEquals("the life lost in the gap", "0,1", g.world + "," + g.scene);
        // fire continues: state 5, then the world's first scene with full energy and the score the world started with
        press(Phone.FIRE);
        inState("continue", 5);
        press(Phone.FIRE);
        inState("back in the scene", 2);
        assertEquals(0, g.scene);
        assertEquals(100, GameScreen.energy);
        assertEquals(GameScreen.worldStartScore, GameScreen.score);

        // a score above the best, then the countdown runs out: game over (state 4), a key records the score (state 7)
        int score = GameScreen.highScore + 500;
        GameScreen.score = score;
        loseTheLife();
        GameScreen.continueCountdown = 0;
        inState("game over", 4);
        press(Phone.FIRE);
        inState("the new best", 7);
        assertNewBestRecorded(score);
    }

    @Test
    public void b_pauseMenuHelpSettingsResumeHideAndQuit() throws Exception {
        newGame();
        press(Phone.SOFT_LEFT);
        until("the pause menu", () -> GameScreen.pauseMenuOpen && GameScreen.menuItems.length == 4);
        assertEquals(0, GameScreen.focusIndex);
        // help: paged, the right soft key goes back to the pause menu
        press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(GameScreen.subPageOpen == 1 && GameScreen.focusIndex == GameScreen.helpItem);
        press(Phone.RIGHT);
        assertEquals(1, GameScreen.pageNumber);
        press(Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.subPageOpen);
        // settings
        press(Phone.UP, Phone.FIRE);
        assertTrue(GameScreen.subPageOpen == 1 && GameScreen.focusIndex == GameScreen.optionsItem);
        press(Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.subPageOpen);
        // continue, with the level music back
        press(Phone.UP, Phone.FIRE);
        inState("resumed play", 2);
        until("the level music", () -> g.currentSound >= 2 && g.currentSound <= 5);

        // the phone hides the game (the emulator window iconified): paused, sound stopped; shown again: music back
        MIDletBridge.getMIDletAccess().pauseApp();
        frames();
        assertTrue(GameScreen.pauseMenuOpen);
        assertEquals(-1, g.currentSound);
        MIDletBridge.getMIDletAccess().startApp();
        until("the level music again", () -> g.currentSound >= 2 && g.currentSound <= 5);
        press(Phone.FIRE);
        inState("resumed play", 2);

        // quit: dialog 2; no keeps the pause menu, yes records the score (here a new best) and leaves
        int score = GameScreen.highScore + 100;
        GameScreen.score = score;
        press(Phone.SOFT_LEFT);
        until("the pause menu", () -> GameScreen.pauseMenuOpen);
        press(Phone.UP, Phone.FIRE);
        assertEquals(2, GameScreen.dialogState);
        press(Phone.FIRE);
        assertEquals(0, GameScreen.dialogState);
        assertTrue(GameScreen.pauseMenuOpen);
        press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
        inState("the new best", 7);
        assertNewBestRecorded(score);
    }

    @Test
    public void c_continueFromTheMenuStartsTheSavedWorld() throws Exception {
        // a saved world: the skip sequence on the menu, then # ends scenes until world 1 is reached and saved
        press(42, 52, 54, 42, 35);
        newGame();
        long end = System.currentTimeMillis() + 2 * T;
        while (g.world == 0) {
            int scene = g.scene;
            press(35);
            until("the next scene", () -> g.scene != scene || g.world != 0);
            assertTrue(System.currentTimeMillis() < end);
        }
        assertEquals(1, g.world);
        int worldStartScore = GameScreen.worldStartScore;
        GameScreen.score = 0;
        quitThroughThePauseMenu();
        until("the main menu", () -> GameScreen.currentScreen == 2);

        // the menu offers continue; it starts the saved world with state 5
        assertEquals(GameScreen.continueItem, GameScreen.focusIndex);
        press(Phone.FIRE);
        inState("the saved world's start", 5);
        press(Phone.FIRE);
        inState("play", 2);
        assertEquals(1, g.world);
        assertEquals(0, g.scene);
        assertEquals(worldStartScore, GameScreen.score);
        quitThroughThePauseMenu();
        until("the main menu", () -> GameScreen.currentScreen == 2);
    }

    /** Rules these jobs rest on: keys in the countdown, a game over without a new best, hiding the menu. */
    @Test
    public void d_rules() throws Exception {
        int best = GameScreen.highScore;
        int[] scores = GameScreen.topScores.clone();
        // from continue up to the play item: the question (state 0), yes to the story, into scene 0
        press(Phone.UP, Phone.FIRE);
        inState("the question", 0);
        press(Phone.FIRE);
        inState("the story", 1);
        press(Phone.FIRE);
        inState("play", 2);
        GameScreen.score = 0;
        loseTheLife();
        // only fire / 5 continue; another key leaves the countdown running
        press(Phone.LEFT);
        assertEquals(3, GameScreen.screenState);
        // no new best: game over goes straight back to the menu, the best and the ten scores untouched
        GameScreen.continueCountdown = 0;
        inState("game over", 4);
        press(Phone.FIRE);
        until("the main menu", () -> GameScreen.currentScreen == 2);
        assertEquals(best, GameScreen.highScore);
        assertEquals(best, savedBest());
        assertTrue(Arrays.equals(scores, GameScreen.topScores));

        // hidden on the menu: input locked, the first key after showing only unlocks it
        int focus = GameScreen.focusIndex;
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        press(Phone.DOWN);
        assertEquals(focus, GameScreen.focusIndex);
        press(Phone.DOWN);
        assertFalse(focus == GameScreen.focusIndex);
    }
}
