import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Calendar;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 12-14 (key sequences, sound, saving), in one emulator start; the methods run in name order.
 * Sound is checked through SoundPlayer's and GameScreen's state: with no audio device (as on the build
 * machine) MicroEmulator's MIDI player gets no sequencer and its start() only sets STARTED; with one
 * (an ALSA null device will do) it plays.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsMiscTest {

    @BeforeClass
    public static void start() {
        Phone.start("Nom1", true);
        toMenu();
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    /** From the start (language, sound question yes, title) to the main menu. */
    static void toMenu() {
        Phone.await("the main menu", () -> {
            int s = GameScreen.currentScreen;
            if (s == 101 || s == 1) {
                Phone.press(Phone.FIRE);
            } else if (s == 5) {
                Phone.press(Phone.SOFT_LEFT);
            }
            Phone.sleep(150);
            return s == 2 && GameScreen.subPageOpen == 0;
        }, Phone.SCREEN_WAIT);
    }

    static void keys(String s) {
        for (char c : s.toCharArray()) {
            Phone.press(c);
            Phone.sleep(60);
        }
    }

    /** From the main menu: up to "new game", fire, and through the story into play. */
    static void play() {
        Phone.await("new game chosen", () -> {
            Phone.press(GameScreen.focusIndex == 0 ? Phone.FIRE : Phone.UP);
            Phone.sleep(150);
            return GameScreen.currentScreen == 3;
        }, Phone.SCREEN_WAIT);
        Phone.await("play", () -> {
            if (GameScreen.currentScreen == 3 && GameScreen.screenState < 2) {
                Phone.press(Phone.FIRE);
            }
            Phone.sleep(300);
            return GameScreen.currentScreen == 3 && GameScreen.screenState == 2 && !GameScreen.pauseMenuOpen;
        }, Phone.SCREEN_WAIT);
    }

    /** From play: the pause menu, quit (dialog 2), yes; a new best (state 7) is left with the left soft key. */
    static void quitToMenu() {
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("pause menu", () -> GameScreen.pauseMenuOpen, Phone.SCREEN_WAIT);
        Phone.press(new int[] {Phone.UP, Phone.FIRE, Phone.LEFT, Phone.FIRE}, 150);
        Phone.await("the main menu", () -> {
            if (GameScreen.currentScreen == 3 && GameScreen.screenState == 7) {
                Phone.press(Phone.SOFT_LEFT);
            }
            Phone.sleep(150);
            return GameScreen.currentScreen == 2 && GameScreen.subPageOpen == 0;
        }, Phone.SCREEN_WAIT);
    }

    static Object get(Object o, String name) {
        try {
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static SoundPlayer sound() {
        return (SoundPlayer) get(GameScreen.class, "soundPlayer");
    }

    /** SoundPlayer's record of a slot (0 music, 1 effects): 0 closed, 300 PREFETCHED, 400 STARTED. */
    static int slot(int i) {
        return sound().playerStates[i][SoundPlayer.stateSlot];
    }

    /** The loop count handed to the emulator's player in a slot (-1 = for ever). */
    static int loops(int i) {
        return (Integer) get(((Object[]) get(sound(), "players"))[i], "iLoopCount");
    }

    static void awaitMusic(String what, int source) {
        Phone.await(what, () -> slot(0) == 400 && (Integer) get(sound(), "lastSource") == source, 5000);
        assertEquals(-1, loops(0));
    }

    @Test
    public void a_sound() throws Exception {
        awaitMusic("menu music", 1);
        // volume: options, second row; RIGHT steps up, the player follows
        Phone.await("options chosen", () -> {
            Phone.press(GameScreen.focusIndex == GameScreen.optionsItem ? Phone.FIRE : Phone.DOWN);
            Phone.sleep(100);
            return GameScreen.subPageOpen == 1;
        }, Phone.SCREEN_WAIT);
        Phone.press(Phone.DOWN);
        Phone.sleep(150);
        Phone.press(Phone.RIGHT);
        Phone.await("volume 4", () -> GameScreen.volumeLevel == 4, 5000);
        assertEquals(80, sound().volume);
        // FIRE past 5 turns sound off and stops the music; sound on again (first row) is volume 1
        Phone.press(new int[] {Phone.FIRE, Phone.FIRE}, 150);
        Phone.await("sound off", () -> !GameScreen.soundEnabled, 5000);
        Phone.await("music stopped", () -> slot(0) == 0, 5000);
        Phone.press(Phone.UP);
        Phone.sleep(150);
        Phone.press(Phone.FIRE);
        Phone.await("sound on", () -> GameScreen.soundEnabled, 5000);
        assertEquals(1, GameScreen.volumeLevel);
        assertEquals(20, sound().volume);
        awaitMusic("menu music again", 1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("menu", () -> GameScreen.subPageOpen == 0, Phone.SCREEN_WAIT);

        // an effect (the confirmation of a key sequence) plays once on the second player
        keys("*#4644779#");
        Phone.await("confirmation", () -> slot(1) == 400 && sound().currentSource == 7, 5000);
        assertEquals(1, loops(1));
        assertEquals(400, slot(0));
        // its end (as the emulator's player reports it) marks the effect's slot, the music plays on
        Object[] players = (Object[]) get(sound(), "players");
        Object music = players[0];
        Phone.sleep(200);
        sound().playerUpdate((Player) players[1], PlayerListener.END_OF_MEDIA, null);
        Phone.sleep(300);
        assertEquals(300, slot(1));
        assertEquals(400, slot(0));
        assertSame("the music was not restarted", music, players[0]);
        // the music's player loses the device while an effect is starting on the other slot: 3 s on, the loop is back
        keys("*#4644779");
        Phone.press('#');
        Phone.await("the confirmation again", () -> slot(1) == 400, 5000);
        sound().playerUpdate((Player) music, PlayerListener.DEVICE_UNAVAILABLE, null);
        awaitMusic("menu music after the device came back", 1);
        assertNotSame("a new music player", music, players[0]);

        // the phone pauses the MIDlet: sound stops; it resumes with the MIDlet
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.await("silence", () -> slot(0) == 0 && slot(1) == 0, 5000);
        MIDletBridge.getMIDletAccess().startApp();
        awaitMusic("menu music after the pause", 1);

        // level music by orientation; the pause menu stops it, continue brings it back
        play();
        GameScreen g = GameScreen.instance;
        awaitMusic("level music", 2 + g.orientation);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("pause menu", () -> GameScreen.pauseMenuOpen, Phone.SCREEN_WAIT);
        Phone.await("silence", () -> slot(0) == 0, 5000);
        Phone.sleep(300);
        assertEquals(0, slot(0));
        Phone.press(Phone.SOFT_RIGHT);
        awaitMusic("level music after the pause", 2 + g.orientation);
    }

    @Test
    public void b_keySequences() {
        quitToMenu();
        GameScreen g = GameScreen.instance;
        int focus = GameScreen.focusIndex;
        keys("*#72396753#");
        Phone.await("colour scheme 1", () -> g.bgColor == 0xCACACA, 5000);
        keys("*#4644779#");
        Phone.await("colour scheme 2", () -> g.bgColor == 0xFFFF00, 5000);
        keys("*#762548#");
        Phone.await("sound variant 2", () -> (Boolean) get(g, "soundVariant2"), 5000);
        keys("*#73529#");
        Phone.await("sound variant 1", () -> (Boolean) get(g, "soundVariant1") && !(Boolean) get(g, "soundVariant2"), 5000);
        keys("*46*#");
        Phone.sleep(200);
        assertEquals("the keys were swallowed (2 is up on the menu)", focus, GameScreen.focusIndex);
        // a key that advances no sequence is not swallowed
        Phone.press('2');
        Phone.await("up", () -> GameScreen.focusIndex != focus, 5000);

        play();
        awaitMusic("the first sound variant's level music", 23);
        // the last confirmation ends after the level music started: its slot is marked all the same
        assertEquals(400, slot(1));
        sound().playerUpdate((Player) ((Object[]) get(sound(), "players"))[1], PlayerListener.END_OF_MEDIA, null);
        assertEquals(300, slot(1));
        keys("*3*");
        Phone.await("state 27", () -> GameScreen.heroAction == 27, 5000);
        Phone.await("the request done", () -> !(Boolean) get(g, "demoUnlocked"), 5000);
        // # ends the scene (cheat1Keys); four scenes on, world 2 turns the view to orientation 2
        Phone.await("world 2", () -> {
            if (g.scene == 0 && g.world == 2) {
                return true;
            }
            int scene = g.scene;
            Phone.press('#');
            Phone.await("next scene", () -> g.scene != scene, Phone.SCREEN_WAIT);
            return false;
        }, 4 * Phone.SCREEN_WAIT);
        Phone.await("orientation 2, state 0", () -> g.orientation == 2 && GameScreen.heroAction == 0,
                Phone.SCREEN_WAIT);
        keys("#3#");
        Phone.await("state 28", () -> GameScreen.heroAction == 28, 5000);
        assertEquals("# advanced #3# and was swallowed: no scene skipped", 0, g.scene);
        assertEquals(2, g.world);
    }

    @Test
    public void c_saving() throws Exception {
        // a new best (the score of this game set directly) is recorded with the date and saved with
        // the settings (volume 1 from a_sound) and the progress (world 2 from b_keySequences)
        GameScreen.score = 4321;
        quitToMenu();
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
        RecordStore rs = RecordStore.openRecordStore("NOM", false);
        byte[] rec = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(86, rec.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
        assertEquals(1, in.readByte()); // sound on
        in.skipBytes(3); // speed, vibration, language
        assertEquals(1, in.readByte()); // volume
        assertEquals(2, in.readInt()); // world reached
        in.readInt(); // score at the start of that world
        assertEquals(4321, in.readInt()); // best score
        assertEquals(today, in.readInt());
        assertEquals(4321, in.readInt()); // the first of the ten scores

        // a new start loads them (the statics are wiped first, as a new VM would have them)
        Phone.stop();
        Phone.sleep(1000); // the game thread ends and calls notifyDestroyed
        int language = GameScreen.languageIndex;
        GameScreen.currentScreen = -1;
        GameScreen.languageIndex = 0;
        GameScreen.volumeLevel = 3;
        GameScreen.highScore = 0;
        GameScreen.saveDate = 0;
        GameScreen.topScores = new int[10];
        Phone.start("Nom1", true);
        toMenu();
        GameScreen g = GameScreen.instance;
        assertEquals(language, GameScreen.languageIndex);
        assertEquals(1, GameScreen.volumeLevel);
        assertEquals(20, sound().volume);
        assertEquals(2, g.world);
        assertEquals(4321, GameScreen.highScore);
        assertEquals(today, GameScreen.saveDate);
        assertEquals(4321, GameScreen.topScores[0]);
    }
}
