/*
 * Runs the start, main-menu, help, settings, high-score and link jobs against one emulated phone,
 * checking each key's effect through GameScreen's static fields. The host is wrapped in a proxy
 * that records platformRequest URLs and notifyDestroyed into static fields, which the link and
 * quit tests read. key() waits until the screen takes keys, presses, then waits for the expected
 * effect; keyIdle() is for keys that must change nothing. Tests depend on name order: d stores the
 * first community URL that f compares after e has restarted the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Jobs 1-6 (start, main menu, help, settings, high scores, links) on one phone with a record store in files.
 * The methods run in name order: each starts where the one before left the game, the settings test restarts
 * the MIDlet, and the main-menu test ends by quitting it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsMenuTest {
    /** URLs the game handed to platformRequest, and whether it called notifyDestroyed. */
    private static final List<String> urls = new CopyOnWriteArrayList<>();
    /**
     * Set inside the proxy on whichever thread calls the host and read by the test thread, so it
     * is volatile to make that write visible.
     */
    private static volatile boolean destroyed;
    /**
     * Written by d_ and read by f_; if d_ fails or is skipped this stays null and f_ fails too.
     */
    private static String firstCommunityUrl;

    @BeforeClass
    public static void start() {
        Phone.start("Nom1", true);
        // Must follow Phone.start, since the host it wraps is the one in place after that start;
        // e_ calls it again after its restart.
        watchHost();
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    /** Wraps the emulator's host so platformRequest and notifyDestroyed are recorded, then passed on. */
    private static void watchHost() {
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // The proxy implements only the MicroEmulator interface; recording happens before the call
        // is passed on, so a URL is listed even if the host's own call throws.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, m, args) -> {
                    if (m.getName().equals("platformRequest")) {
                        urls.add((String) args[0]);
                    } else if (m.getName().equals("notifyDestroyed")) {
                        destroyed = true;
                    }
                    try {
                        // Reflection wraps the host's exceptions in InvocationTargetException;
                        // rethrowing the cause hands the game the same exception the host threw.
                        return m.invoke(host, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }

    private static GameScreen game() {
        return GameScreen.instance;
    }

    /** Presses a key once the screen takes keys (screenFrames > 1), then waits for its effect (often a new screen). */
    private static void key(int code, String what, BooleanSupplier effect) {
        // the first music start can hold the game loop for seconds while the host looks for an audio line
        Phone.await("screen ready for keys", () -> GameScreen.screenFrames > 1, Phone.SCREEN_WAIT);
        Phone.press(code);
        Phone.await(what, effect, Phone.SCREEN_WAIT);
    }

    /** Presses a key that must change nothing visible, and gives the game loop time to handle it. */
    private static void keyIdle(int code) {
        Phone.await("screen ready for keys", () -> GameScreen.screenFrames > 1, Phone.SCREEN_WAIT);
        Phone.press(code);
        // No effect can be awaited here, so a fixed 400 ms gives the game loop time to handle the
        // key.
        Phone.sleep(400);
    }

    private static void focus(int index) {
        // Moves only down and relies on the menu wrapping; each press waits for the cursor to
        // move, so it never overshoots, and an index the cursor never lands on ends in the await's
        // timeout.
        while (GameScreen.focusIndex != index) {
            int from = GameScreen.focusIndex;
            key(Phone.DOWN, "menu cursor moved", () -> GameScreen.focusIndex != from);
        }
    }

    private static String openCommunityLink() {
        // Remembers the count so the URL this call adds is found at index before, whatever earlier
        // tests recorded.
        int before = urls.size();
        focus(GameScreen.communityItem);
        key(Phone.FIRE, "community page", () -> GameScreen.subPageOpen == 1);
        key(Phone.SOFT_LEFT, "community URL requested", () -> urls.size() == before + 1);
        Phone.await("back on the main menu", () -> GameScreen.currentScreen == 2 && GameScreen.subPageOpen == 0,
                Phone.SCREEN_WAIT);
        keyIdle(Phone.LEFT); // the first key after a link only unlocks the input
        return urls.get(before);
    }

    @Test
    public void a_job1_splashLoadingLanguageSoundTitleMenu() {
        Phone.await("splash (screen 100)", () -> GameScreen.currentScreen == 100, Phone.SCREEN_WAIT);
        Phone.await("loading (screen 0)", () -> GameScreen.currentScreen == 0, Phone.SCREEN_WAIT);
        Phone.await("language list (screen 101)", () -> GameScreen.currentScreen == 101, Phone.SCREEN_WAIT);
        // Splash must hand over to the language list only after loadStage has climbed to
        // loadStageCount.
        assertEquals("all loading stages ran", game().loadStageCount, game().loadStage);
        assertEquals("Deutsch", GameScreen.menuItems[1]);
        key(Phone.DOWN, "second language focused", () -> GameScreen.focusIndex == 1);
        key(Phone.FIRE, "sound question (screen 5)", () -> GameScreen.currentScreen == 5);
        // Choosing list item 1 gives language index 2, so the index is one above the list
        // position.
        assertEquals(2, GameScreen.languageIndex);
        assertEquals("Ton einschalten?", game().getString(900));
        key(Phone.SOFT_LEFT, "title (screen 1)", () -> GameScreen.currentScreen == 1);
        assertTrue(GameScreen.soundEnabled);
        Phone.await("title music", () -> game().currentSound == 0, 3000);
        key(Canvas.KEY_NUM7, "main menu (screen 2)", () -> GameScreen.currentScreen == 2);
        Phone.await("menu music", () -> game().currentSound == 1, 3000);
    }

    @Test
    public void b_job3_helpPagesVersionBack() {
        key(Phone.UP, "cursor wrapped to the help item", () -> GameScreen.focusIndex == GameScreen.helpItem);
        key(Phone.FIRE, "help page", () -> GameScreen.subPageOpen == 1);
        GameScreen g = game();
        String first = (String) GameScreen.textLines.elementAt(0);
        // The first help line is a prefix of string 500 and shorter than its first '|'-ended
        // paragraph, so it was cut by wrapping, not at the paragraph break.
        assertTrue("the first paragraph is wrapped", g.getString(500).startsWith(first)
                && first.length() < g.getString(500).indexOf('|'));
        // indexOf returns -1 when the line is missing, and > 0 also rules out the version being
        // the first line.
        int version = GameScreen.textLines.indexOf(g.getString(700) + ": 1.0.0");
        assertTrue("version line with MIDlet-Version", version > 0);
        int last = GameScreen.pageCount - 1;
        assertTrue(last > 0);
        assertEquals("the version is on the last page", last, version / GameScreen.linesPerPage);
        key(Phone.RIGHT, "page 2", () -> GameScreen.pageNumber == 1);
        key(Phone.LEFT, "page 1", () -> GameScreen.pageNumber == 0);
        // LEFT on the first page must not wrap to the last; the same holds for RIGHT on the last
        // page below.
        keyIdle(Phone.LEFT);
        assertEquals(0, GameScreen.pageNumber);
        while (GameScreen.pageNumber < last) {
            int from = GameScreen.pageNumber;
            key(Phone.RIGHT, "next page", () -> GameScreen.pageNumber == from + 1);
        }
        keyIdle(Phone.RIGHT);
        assertEquals(last, GameScreen.pageNumber);
        key(Phone.SOFT_RIGHT, "back to the menu", () -> GameScreen.subPageOpen == 0);
        assertEquals(GameScreen.helpItem, GameScreen.focusIndex);
    }

    @Test
    public void c_job5_highScoreTable() {
        // The table shows topScores[4] at row 5, named by string 312; the finally resets it so
        // later tests and saves do not see this score.
        GameScreen.topScores[4] = 9000; // as if loadGame had read a saved score
        try {
            focus(GameScreen.highScoresItem);
            GameScreen g = game();
            key(Phone.FIRE, "high-score table with the saved score in place", () -> GameScreen.subPageOpen == 1
                    && g.scoreValues != null && g.scoreValues[5] == 9000 && g.scoreValues[9] == 830);
            assertEquals(g.getString(312), g.scoreNames[5]);
            assertTrue(g.scorePageCount > 1);
            key(Phone.RIGHT, "page 2", () -> g.scorePage == 1);
            key(Phone.LEFT, "page 1", () -> g.scorePage == 0);
            // Leaving the table must release scoreValues, not just close the page.
            key(Phone.SOFT_RIGHT, "table released", () -> GameScreen.subPageOpen == 0 && g.scoreValues == null);
        } finally {
            GameScreen.topScores[4] = 0;
        }
    }

    @Test
    public void d_job6_portalAndCommunityLinks() {
        focus(GameScreen.portalItem);
        key(Phone.FIRE, "portal page", () -> GameScreen.subPageOpen == 1);
        // Joining the wrapped lines with spaces gives string 600 back, so wrapping only splits at
        // spaces and drops nothing.
        assertEquals(game().getString(600), String.join(" ", GameScreen.textLines));
        // Expects exactly one URL, so this must be the first link opened in this run.
        key(Phone.SOFT_LEFT, "portal URL requested", () -> urls.size() == 1);
        assertEquals("http://localhost/games/", urls.get(0));
        Phone.await("back on the main menu", () -> GameScreen.currentScreen == 2 && GameScreen.subPageOpen == 0,
                Phone.SCREEN_WAIT);
        keyIdle(Phone.LEFT);

        firstCommunityUrl = openCommunityLink();
        // The uid is three hex fields of 16, 8 and 8 digits, and the score is 0 here; each field
        // must be non-zero.
        Matcher m = Pattern.compile("http://localhost/community\\?game_uid=([0-9a-f]{16})([0-9a-f]{8})([0-9a-f]{8})&score=0")
                .matcher(firstCommunityUrl);
        assertTrue(firstCommunityUrl, m.matches());
        assertNotEquals("first start time in the uid", "0000000000000000", m.group(1));
        assertNotEquals("first key press in the uid", "00000000", m.group(2));
        assertNotEquals("seed in the uid", "00000000", m.group(3));
        assertEquals("a second Open sends the same single query", firstCommunityUrl, openCommunityLink());
    }

    @Test
    public void e_job4_settingsSavedAndRestoredOnANewStart() throws Exception {
        focus(GameScreen.optionsItem);
        key(Phone.FIRE, "settings", () -> GameScreen.subPageOpen == 1 && GameScreen.optionRow == 0);
        key(Phone.FIRE, "sound off", () -> !GameScreen.soundEnabled);
        key(Phone.DOWN, "volume row", () -> GameScreen.optionRow == 1);
        key(Phone.LEFT, "volume 2", () -> GameScreen.volumeLevel == 2);
        key(Phone.DOWN, "vibration row", () -> GameScreen.optionRow == 2);
        key(Phone.FIRE, "vibration off", () -> !GameScreen.vibrationEnabled);
        key(Phone.DOWN, "speed row", () -> GameScreen.optionRow == 3);
        key(Phone.LEFT, "speed 1", () -> GameScreen.gameSpeed == 1);
        // Speed 1 must switch fps to fpsSlow at once, not on the next start.
        assertEquals(GameScreen.fpsSlow, GameScreen.fps);
        key(Phone.DOWN, "language row", () -> GameScreen.optionRow == 4);
        // The language takes effect immediately for both getString and the menu labels, without
        // leaving settings.
        key(Phone.FIRE, "texts and menu of the first language at once",
                () -> "Options".equals(game().getString(102)) && "New game".equals(GameScreen.menuItems[0]));
        assertEquals(1, GameScreen.languageIndex);
        key(Phone.SOFT_RIGHT, "settings left", () -> GameScreen.subPageOpen == 0);

        GameScreen old = game();
        Phone.stop();
        // Waiting for the old game thread lets it finish before the statics are overwritten below,
        // so it cannot write them again.
        old.gameThread.join(5000);
        // other values in memory, so only the record store can bring the chosen ones back
        GameScreen.soundEnabled = true;
        GameScreen.volumeLevel = 5;
        GameScreen.vibrationEnabled = true;
        GameScreen.gameSpeed = 3;
        GameScreen.languageIndex = 0;
        Phone.start("Nom1", true);
        watchHost();
        // Comparing with old makes sure the checks read the new instance, not the stopped one.
        Phone.await("sound question after a new start", () -> game() != old && GameScreen.currentScreen == 5,
                Phone.SCREEN_WAIT);
        assertFalse(GameScreen.soundEnabled);
        assertEquals(2, GameScreen.volumeLevel);
        assertFalse(GameScreen.vibrationEnabled);
        assertEquals(1, GameScreen.gameSpeed);
        assertEquals(GameScreen.fpsSlow, GameScreen.fps);
        assertEquals(1, GameScreen.languageIndex);
        assertEquals("New game", game().getString(0));
        key(Phone.SOFT_RIGHT, "title", () -> GameScreen.currentScreen == 1);
        key(Canvas.KEY_NUM7, "main menu", () -> GameScreen.currentScreen == 2);
    }

    /** The community link after a new start: the uid stored on the first start comes back (init saves it). */
    @Test
    public void f_communityUidSurvivesANewStart() {
        assertEquals(firstCommunityUrl, openCommunityLink());
    }

    @Test
    public void g_job2_mainMenuCursorSoftKeysAndQuit() throws Exception {
        GameScreen g = game();
        focus(0);
        // With no saved world continue is item 1 and is skipped, so DOWN from item 0 lands on 2.
        assertEquals(1, GameScreen.continueItem);
        key(Phone.DOWN, "continue skipped", () -> GameScreen.focusIndex == 2);
        key(Phone.UP, "back to the first item", () -> GameScreen.focusIndex == 0);
        key(Phone.UP, "wrapped to the last item", () -> GameScreen.focusIndex == GameScreen.menuItems.length - 1);
        // The cursor slides over several frames; its y must end at the focused item's bottom.
        Phone.await("cursor glides onto the item", () -> g.cursor.position.y == g.itemBottom(GameScreen.focusIndex), 3000);
        key(Phone.DOWN, "wrapped to the first item", () -> GameScreen.focusIndex == 0);
        focus(GameScreen.highScoresItem);
        key(Phone.SOFT_LEFT, "left soft key opens the item", () -> GameScreen.subPageOpen == 1);
        key(Phone.SOFT_RIGHT, "back", () -> GameScreen.subPageOpen == 0);

        key(Phone.SOFT_RIGHT, "quit dialog", () -> GameScreen.dialogState == 1);
        // The quit dialog must default to no, so a stray FIRE does not end the game.
        assertFalse("the dialog opens on no", g.yesSelected);
        key(Phone.FIRE, "no closes the dialog", () -> GameScreen.dialogState == 0);
        assertTrue(g.running);
        key(Phone.SOFT_RIGHT, "quit dialog", () -> GameScreen.dialogState == 1);
        key(Phone.RIGHT, "yes chosen", () -> g.yesSelected);
        // A plain press, since after yes the game loop stops and no screen effect can be awaited;
        // the join then gives the thread up to 5 s to end.
        Phone.press(Phone.SOFT_LEFT);
        g.gameThread.join(5000);
        assertFalse("game loop ended", g.gameThread.isAlive());
        assertFalse(g.running);
        assertTrue("the MIDlet told the phone it is destroyed", destroyed);
    }
}
