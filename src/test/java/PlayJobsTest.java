import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7 (new game) and 8 (play a scene), pressed through Nom1 in the emulator, then the rules of the level data
 * that play rests on. The methods share one start and run in name order: each goes on from where the last stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    static GameScreen game;

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.await("language list", () -> GameScreen.currentScreen == 101, Phone.SCREEN_WAIT);
        pressUntil(Phone.FIRE, "sound question", () -> GameScreen.currentScreen == 5);
        pressUntil(Phone.SOFT_RIGHT, "title", () -> GameScreen.currentScreen == 1);
        pressUntil(Phone.FIRE, "main menu", () -> GameScreen.currentScreen == 2);
        game = GameScreen.instance;
        // cheat1Keys on the main menu unlock '#', which ends a scene in play (job 12)
        Phone.press(new int[] {Canvas.KEY_STAR, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_STAR, Canvas.KEY_POUND}, 150);
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    /** Presses key again each second (as a user whose press came too early) until the condition holds. */
    static void pressUntil(int key, String what, BooleanSupplier condition) {
        for (int i = 0; i < Phone.SCREEN_WAIT / 1000 && !condition.getAsBoolean(); i++) {
            Phone.press(key);
            long end = System.currentTimeMillis() + 1000;
            while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
                Phone.sleep(10);
            }
        }
        Phone.await(what, condition, 10);
    }

    /** The world saved in the record store "NOM" (int at offset 5 of record 1). */
    static int savedWorld() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("NOM", false);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            in.skipBytes(5);
            return in.readInt();
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Waits for the object of the given event type to be the nearest one ahead, at most px away, and presses fire. */
    static void fireAt(int type, int px) {
        Phone.await("event " + type + " ahead", () -> GameScreen.nearestSlot >= 0
                && GameScreen.slotEvents[GameScreen.nearestSlot] == type
                && GameScreen.slotX[GameScreen.nearestSlot] - GameScreen.heroX <= px, 15000);
        Phone.press(Phone.FIRE);
    }

    /** Ends the scene with '#'; in orientation 2 helpCheatKeys (# 3 #) swallow a first '#', so it takes two. */
    static void skipScene() {
        int w = game.world, s = game.scene;
        Phone.press(Canvas.KEY_POUND);
        if (game.orientation == 2) {
            Phone.sleep(150);
            Phone.press(Canvas.KEY_POUND);
        }
        // sceneCleared is cleared once advanceScene has set up the next scene
        Phone.await("scene after (" + w + "," + s + ")",
                () -> (game.world != w || game.scene != s) && !game.sceneCleared, Phone.SCREEN_WAIT);
    }

    @Test
    public void job07_newGameAsksShowsTheStoryAndStartsWorld0() throws Exception {
        game.world = 3; // progress as a finished world 2 leaves it
        game.saveGame();
        // New game with saved progress asks first (903); No goes back to the main menu
        pressUntil(Phone.FIRE, "new-game question", () -> GameScreen.screenState == 0 && GameScreen.currentScreen == 3);
        assertEquals(3, game.world);
        Phone.press(Phone.RIGHT);
        Phone.sleep(300);
        pressUntil(Phone.FIRE, "main menu after No", () -> GameScreen.currentScreen == 2);
        assertEquals(3, savedWorld());
        pressUntil(Phone.UP, "New game focused", () -> GameScreen.focusIndex == 0); // the menu comes back on Continue
        pressUntil(Phone.FIRE, "new-game question", () -> GameScreen.screenState == 0 && GameScreen.currentScreen == 3);
        // Yes (chosen at first): the story (904) appears line by line
        pressUntil(Phone.FIRE, "story", () -> GameScreen.screenState == 1);
        Phone.await("first story line", () -> GameScreen.shownLines >= 1, 3000);
        assertTrue(GameScreen.shownLines < GameScreen.storyLines.length);
        Phone.await("second story line", () -> GameScreen.shownLines >= 2, 3000);
        // any key: world 0 scene 0 starts and the progress is saved
        pressUntil(Phone.FIRE, "play", () -> GameScreen.screenState == 2 && GameScreen.heroX > 0); // the hero runs once it is set up
        assertEquals(0, game.world);
        assertEquals(0, game.scene);
        assertEquals(0, savedWorld());
    }

    @Test
    public void job08_playScenesBossesAndTheEnding() throws Exception {
        Phone.await("scene (0,0) in play", () -> GameScreen.screenState == 2 && GameScreen.slotX != null,
                Phone.SCREEN_WAIT);
        // fire before the obstacle (event 13): a hop over it, no energy lost, the 10-point bonus on landing
        int energy = GameScreen.energy, score = GameScreen.score;
        fireAt(13, 80);
        Phone.await("hop", () -> GameScreen.heroAction == 1, 2000);
        Phone.await("landed", () -> GameScreen.heroAction == 0, 3000);
        assertEquals(energy, GameScreen.energy);
        assertEquals(score + 10, GameScreen.score);
        // fire before the creature (event 1): the tackle beats it for 60, no energy lost
        fireAt(1, 60);
        int creatureX = GameScreen.slotX[GameScreen.nearestSlot];
        Phone.await("tackle", () -> GameScreen.heroAction == 9, 2000);
        Phone.await("past the creature", () -> GameScreen.heroX > creatureX + 40, 3000);
        assertEquals(energy, GameScreen.energy);
        assertTrue(GameScreen.score >= score + 10 + 60);
        // the exit gate leads to the next scene
        Phone.await("scene (0,1)", () -> game.scene == 1 && !game.sceneCleared, Phone.SCREEN_WAIT);
        assertEquals(0, game.world);

        // the last scene of a world leads to the next world, with its title image, saved
        Image title = GameScreen.levelTitleImage;
        skipScene();
        assertEquals(1, game.world);
        assertNotSame(title, GameScreen.levelTitleImage);
        assertEquals(1, savedWorld());
        // scene (1,1): the hop over the low obstacle (event 16) clears it
        skipScene();
        energy = GameScreen.energy;
        fireAt(16, 80);
        Phone.await("hop", () -> GameScreen.heroAction == 24, 2000);
        Phone.await("landed", () -> GameScreen.heroAction == 0, 3000);
        assertEquals(energy, GameScreen.energy);

        // on to the first boss scene (6,4); every orientation and mirror flag turns the view
        Set<String> views = new HashSet<String>();
        while (game.world != 6 || game.scene != 4) {
            skipScene();
            boolean turned = game.orientation == 1 || game.orientation == 3;
            assertEquals(turned ? GameScreen.screenHeight : GameScreen.screenWidth, game.viewWidth);
            views.add(game.orientation + (game.mirrored ? "m" : ""));
        }
        assertEquals(8, views.size());
        // the boss comes in; fire next to it hits it
        Phone.await("boss fight", () -> GameScreen.sceneEvent == 0 && GameScreen.bossStep == 8, 20000);
        for (int i = 0; i < 30 && GameScreen.bossHealth == GameScreen.bossHealthMax; i++) {
            if (GameScreen.slotX[GameScreen.bossSlot] - GameScreen.heroX <= 45 && GameScreen.heroAction == 0) {
                Phone.press(Phone.FIRE);
            }
            Phone.sleep(200);
        }
        assertTrue("boss hit", GameScreen.bossHealth < GameScreen.bossHealthMax);

        // world 9's first scene shows its story bubbles, each at its own height
        while (game.world != 9) {
            skipScene();
        }
        assertEquals("the first bubble's height", 20 + GameScreen.scale(30), GameScreen.bubbleY[0]);
        // on to the last scene (9,3), where '#' does nothing; its trigger starts the ending, which resets progress
        while (game.world != 9 || game.scene != 3) {
            skipScene();
        }
        Phone.press(Canvas.KEY_POUND);
        Phone.press(Canvas.KEY_POUND);
        Phone.await("ending", () -> GameScreen.screenState == 6, Phone.SCREEN_WAIT);
        assertEquals(0, game.world);
        assertEquals(0, savedWorld());
    }

    /** The rules nom.nod must keep for spawnEvents, advanceScene and the scene-specific code (resources.md 3.5). */
    @Test
    public void levelDataKeepsTheRulesOfPlay() {
        assertEquals("worlds", 10, game.worldCount);
        for (int w = 0; w < 10; w++) {
            game.readScene(w, 0);
            int scenes = game.sceneCount;
            for (int s = 0; s < scenes; s++) {
                game.readScene(w, s);
                game.parseScene();
                String at = "(" + w + "," + s + ") ";
                int view = game.orientation % 2 == 1 ? GameScreen.screenHeight : GameScreen.screenWidth;
                int n = game.eventCount, last = game.eventTypes[n - 1];
                boolean fever = false, boss = false, trigger = false;
                for (int i = 0; i < n; i++) {
                    int t = game.eventTypes[i];
                    assertTrue(at + "sorted by x", i == 0 || game.eventX[i - 1] <= game.eventX[i]);
                    assertTrue(at + "inside the map", game.eventX[i] <= game.mapWidth);
                    // a boss trigger in the first view starts the fight with the hero at the left, as the intro expects
                    assertTrue(at + "boss trigger in the first view", t != 0 || game.eventX[i] <= view);
                    fever = (fever || t == 12 || t == 28 || t == 34) && t != 35;
                    boss |= t == 0;
                    trigger |= t == 40 || t == 22;
                }
                assertTrue(at + "a fever ends in its scene", !fever);
                boolean bossScene = (w == 6 && s == 4) || (w == 8 && (s == 7 || s == 21));
                assertEquals(at + "boss event", bossScene, boss);
                if (w == 9 && s == scenes - 1) {
                    assertTrue(at + "no gate, an ending trigger", last != 21 && last != 39 && trigger);
                } else {
                    assertTrue(at + "ends with a gate", last == 21 || last == 39);
                }
            }
        }
        game.readScene(9, 0);
        game.parseScene();
        assertTrue("(9,0) has 7 events or more", game.eventCount >= 7);
        game.readScene(4, 3);
        game.parseScene();
        assertTrue("(4,3) has 11 events or more", game.eventCount >= 11);
    }
}
