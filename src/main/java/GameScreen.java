/*
 * Runs the whole game on one full-screen canvas driven by one game thread. run() calls init, shows
 * the splash screen, and then loops once per frame: processPendingKey reads the key that
 * KEYPRESSED stored, the screen selected by currentScreen (0 loading, 1 title, 2 menu, 3 play, 5
 * sound prompt, 100 splash, 101 language) updates, flushSoundQueue starts queued audio, and paint
 * runs only inside the short window in which paintLocked is false. Play on screen 3 is a second
 * state machine keyed by screenState in updateState. It moves the hero through setState and
 * advanceScript, spawns level events into twelve entity slots backed by eight animated sprite
 * indexes, and resolves collisions against the three nearest slots. Settings, progress and scores
 * go to record 1 of a RecordStore through saveGame and loadGame. Most of this state is static and
 * shared by every instance, so the order init, setScreen, then frame ticks matters.
 */
import com.hellomoto.fullscreen.FullCn;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

// Main game canvas: text pages, options and high score screens, the yes/no dialog,
// sprite pack loading and the cached HUD images.
/**
 * Full-screen canvas that also runs as the game thread. Most state is static, so it is shared by
 * every instance and survives a new GameScreen; init() points instance at the newest one.
 *
 * Full-screen canvas that turns key presses into menu, settings, sub-screen and cheat-sequence
 * actions.
 *
 * Game canvas. screenState selects the screen state that updateState drives, and most game data
 * lives in static fields shared by every instance.
 *
 * 游戏画面类，管理游戏的渲染、逻辑更新和输入处理
 */
public final class GameScreen extends FullCn implements Runnable {
	/**
	 * colorFor maps an index 0..3 to bgColor, bgColor2, color2 and frameColor. The menu background
	 * cycles through them by colorPhase, and each level paints its background and builds its text
	 * images from the entry for its orientation.
	 */
	public int bgColor = 0x00FFA000;
	// 颜色常量
	public int bgColor2 = 0x0000A0FF;
	public int color2 = 0x00C00080;
	public int frameColor = 0x0080A000;

	/**
	 * Variant 0 restores the start-up palette. Variant 1 is the grey set applied by the first
	 * color sequence, and variant 2 is the bright set applied by the second. Any other value
	 * leaves all four colors unchanged. Images already built with colorFor keep their old
	 * background until they are rebuilt.
	 */
	public final void setColorScheme(int variant) {
		switch (variant) {
		case 0:
			bgColor = 0x00FFA000;
			bgColor2 = 0x0000A0FF;
			color2 = 0x00C00080;
			frameColor = 0x0080A000;
			break;
		case 1:
			bgColor = 0x00CACACA;
			bgColor2 = 0x00ACACAC;
			color2 = 0x00959595;
			frameColor = 0x00757575;
			break;
		case 2:
			bgColor = 0x00FFFF00;
			bgColor2 = 0x0000FFFF;
			color2 = 0x00FF00FF;
			frameColor = 0x0000FF00;
			break;
		}
	}

	/**
	 * Set when the game is hidden off the play screen or when openUrl hands a link to the
	 * platform. The next key that reaches handleMenuKey only clears it and asks for music to
	 * resume, and that key is otherwise ignored.
	 */
	private boolean inputLocked = false;

	// key sequences entered on the menu screens unlock hidden options
	private boolean cheat1Unlocked = false;
	/**
	 * Index of the next expected key in cheat1Keys. A mismatch or a completed sequence sets it
	 * back to 0.
	 */
	private int cheat1Pos = 0;

	// Key-code sequences ('*' = 42, '#' = 35, digits = 48..57)
	// key codes of the sequence '*', '4', '6', '*', '#'
	// 按键序列
	// key-code sequences and buffers of the same lengths
	private int[] cheat1Keys = { 42, 52, 54, 42, 35 };

	/**
	 * Each input buffer is sized from its key sequence, so changing a sequence's length also
	 * resizes its buffer.
	 * Each input buffer is sized from its key sequence, so the two stay the same length.
	 */
	private int[] cheat1Input = new int[cheat1Keys.length];

	/**
	 * Last key given to the first sequence. A key equal to it is skipped entirely, so pressing the
	 * same key twice in a row neither advances nor resets this sequence.
	 */
	private int lastCheat1Key = 0;

	private int colorCheat1Pos = 0;
	/**
	 * Uses the same last-key guard as the first sequence, so none of its keys may repeat back to
	 * back. Completing it calls setColorScheme(1) and queues effect 7.
	 */
	private int[] colorCheat1Keys = { 42, 35, 55, 50, 51, 57, 54, 55, 53, 51, 35 };

	private int[] colorCheat1Input = new int[colorCheat1Keys.length];

	private int lastColorCheat1Key = 0;
	/**
	 * Position in colorCheat2Keys. Its check in KEYPRESSED has no last-key guard, so repeated keys
	 * are compared one by one.
	 */
	private int colorCheat2Pos = 0;

	/**
	 * This sequence contains back-to-back repeats (4 4 and 7 7), which can be entered because its
	 * check has no last-key guard. Completing it calls setColorScheme(2).
	 */
	private int[] colorCheat2Keys = { 42, 35, 52, 54, 52, 52, 55, 55, 57, 35 };

	private int[] colorCheat2Input = new int[colorCheat2Keys.length];

	/**
	 * Position in soundCheat1Keys. That check uses lastSoundCheat1Key as its last-key guard.
	 */
	private int soundCheat1Pos = 0;
	/**
	 * Completing this sequence sets soundVariant1 and clears soundVariant2, so playLevelSound
	 * switches every level to track 23 from the next time it is called.
	 */
	private int[] soundCheat1Keys = { 42, 35, 55, 51, 53, 50, 57, 35 };

	private int[] soundCheat1Input = new int[soundCheat1Keys.length];

	private int lastSoundCheat1Key = 0;
	/**
	 * While true, playLevelSound queues track 23 whatever the orientation. soundVariant2 selects
	 * track 24 the same way, and the two sequences never leave both set.
	 */
	private boolean soundVariant1 = false;
	/**
	 * Position in soundCheat2Keys. This check has no last-key guard, like the second color
	 * sequence.
	 */
	private int soundCheat2Pos = 0;

	private int[] soundCheat2Keys = { 42, 35, 55, 54, 50, 53, 52, 56, 35 };
	private int[] soundCheat2Input = new int[soundCheat2Keys.length];
	private boolean soundVariant2 = false;
	/**
	 * Position in the three-key sequence that only listens on screen 3 during play (screenState
	 * 2).
	 */
	private int demoCheatPos = 0;
	/**
	 * Completing this sequence sets demoUnlocked. updateState turns that into hero state 27 on the
	 * next frame in which the hero is in state 0 with no scene flag set.
	 */
	private int[] demoCheatKeys = { 42, 51, 42 };
	private int[] demoCheatInput = new int[demoCheatKeys.length];
	/**
	 * After state 27 starts, the next frame sees heroAction not 0 and clears this flag, so one
	 * completed sequence starts state 27 at most once.
	 */
	private boolean demoUnlocked = false;
	/**
	 * Stored in the record. Once true, later state-27 requests skip the 500 ticks of
	 * invincibility. Starting a new game from screenState 1, or saving into an empty record store,
	 * sets it back to false.
	 */
	private boolean invincibilityGiven = false;
	private int helpCheatPos = 0;
	/**
	 * This sequence listens only on screen 3, in screenState 2, while orientation is 2. Completing
	 * it sets finishPending, which updateState turns into hero state 28.
	 */
	private int[] helpCheatKeys = { 35, 51, 35 };
	private int[] helpCheatInput = new int[helpCheatKeys.length];
	/**
	 * Cleared by updateState when the hero is not in state 0 or a scene flag is set. Otherwise it
	 * starts state 28 and is cleared on the following frame.
	 */
	private boolean finishPending = false;

	/**
	 * Slot 0 is drawn centred on screen 100. Slot 1, when it loaded, is drawn once at the top edge
	 * and once at the bottom edge.
	 */
	private Image[] splashImages = new Image[2];
	/**
	 * Time of the first start, kept in the record. init stamps it only while it is still zero, and
	 * buildGameUid writes all 16 hex digits of it.
	 */
	private static long firstStartMillis = 0L;
	/**
	 * Stamped by the first key press seen while it is zero. It reaches the record only on the next
	 * saveGame.
	 */
	private static long firstKeyMillis = 0L;

	/**
	 * The three fonts stay null until the second frame of screen 100 builds and loads them. Text
	 * drawn before that has no font, and fontHeight reports 1 for a null font.
	 */
	private static TextFont smallFont;
	// 字体
	private static TextFont font;
	private static TextFont largeFont;
	/**
	 * A random identity stored with the settings. init creates it once from a generator seeded
	 * with the current time and never leaves it at zero.
	 */
	private static long randomId = 0L;
	// 帧时间
	public static long loadStartMillis;
	// 游戏标志
	public static boolean paintLocked = false;
	// 屏幕偏移量
	public static byte arrowOffsetX = -9;
	/**
	 * createArrowImage overwrites both offsets with minus half the arrow image's width and minus
	 * its height, each plus 1. drawSlots passes them as the frame offset, so the image is placed
	 * around the hint point. -9 and -18 apply only before the first arrow is built.
	 */
	public static byte arrowOffsetY = -18;
	/**
	 * Created once by startThread. run executes on it until running becomes false.
	 */
	public Thread gameThread;
	// 公用随机数
	public static Random random = new Random();
	// 实例
	public static GameScreen instance;
	// 屏幕尺寸
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * init sets 13. computeFrameRates derives the fast, normal and slow frame rates from it.
	 */
	public static int maxFps;
	/**
	 * Target frames per second. run turns it into a frame delay of 1000 / fps milliseconds, but
	 * never less than 50, so any value above 20 behaves like 20.
	 */
	public static int fps;
	// UI位置相关字段
	public static int fpsFast;
	/**
	 * 80 percent of maxFps with integer division, or 13 when maxFps is above 13.
	 */
	public static int fpsNormal;
	/**
	 * 60 percent of maxFps with integer division, or 9 when maxFps is above 13. It is never below
	 * 1.
	 */
	public static int fpsSlow;
	// bounds of the region that needs repainting
	public static int dirtyMinX;
	/**
	 * Together with the other three bounds this is the dirty rectangle. updateClip turns it into
	 * the clip and resets it to an empty, inverted range.
	 */
	public static int dirtyMinY;
	public static int dirtyMaxX;
	public static int dirtyMaxY;
	/**
	 * Half the screen size, set by layoutScreen with a shift. Most centred text and sprites are
	 * placed relative to it.
	 */
	public static int centerX;
	public static int centerY;
	/**
	 * The Graphics passed to the latest paint call. The soft-key drawing methods write to it
	 * directly, so they must only run during paint.
	 */
	public static Graphics backBuffer;
	// 输入标志
	public static boolean vibrationEnabled = true;

	/**
	 * Saved in the record. While false, flushSoundQueue discards the queued music and effect and
	 * playSound returns early.
	 */
	public static boolean soundEnabled = true;

	/**
	 * 1 slow, 2 normal, 3 fast. It is saved as a byte, and applyGameSpeed turns it into fps.
	 */
	public static int gameSpeed = 2;

	/**
	 * 0 to 5. The options screen shows 0 as sound off, and setVolume sends any value below 1 to
	 * the player as 1.
	 */
	public static int volumeLevel;

	/**
	 * The copy of languageIndex written to the record and read back from it.
	 */
	public static int savedLanguage;
	/**
	 * Makes paint copy the background image on screens 0 and 1 even after their first frame. paint
	 * clears it at the end of every call.
	 */
	public static boolean dirty;

	/**
	 * While true, run does no frame work. Once the canvas is shown again it is cleared, and from
	 * the second resume on, music is asked to resume if sound is on.
	 */
	public boolean resumePending;
	/**
	 * Time at the start of the current frame's work. The wait at the end of run measures
	 * frameDelay from it.
	 */
	public static long tickStartMillis;

	/**
	 * Milliseconds per frame, recomputed every frame from fps with a floor of 50.
	 */
	public static int frameDelay;

	// 游戏上下文
	public static Nom1 midlet;
	// 图形渲染器
	public static Graphics screenGraphics;
	// 图片资源
	public static Image backgroundImage;
	/**
	 * Clip rectangle for the next paint, filled in by updateClip from the dirty bounds just before
	 * run requests the repaint.
	 */
	public int clipX;
	public int clipY;
	public int clipW;
	public int clipH;
	// 屏幕索引
	public static byte currentScreen = -1;
	/**
	 * The screen current when the frame started. run compares it with currentScreen after the
	 * frame to tell whether setScreen ran during it.
	 */
	public static byte frameScreen = -1;
	/**
	 * Sub-state of the play screen, changed through setScreenState: 0 yes/no prompt, 1 scrolling
	 * text before a new game, 2 play, 3 continue countdown, 4 timed message, 5 stage title before
	 * continuing, 6 closing sequence, 7 new best score text, 8 level restart.
	 */
	public static byte screenState = -1;
	/**
	 * Frames spent on the current screen. setScreen resets it to 0, and processPendingKey drops
	 * every key while it is still 0.
	 */
	public static int screenFrames;
	/**
	 * Total frames since start. It is only counted here.
	 */
	public static int frameCount;
	/**
	 * Set by markAllDirty. run repaints only when it is set, and clears it before repainting.
	 */
	public static boolean needsRepaint;

	/**
	 * The key handled during this frame, after processPendingKey has mapped keypad digits to game
	 * actions. Handlers set it to 0 once they have used it, so a later handler in the same frame
	 * does not act on it again.
	 */
	public static int keyAction;
	/**
	 * KEYPRESSED writes it on the input thread, and processPendingKey takes it once per frame. If
	 * several keys arrive between two frames, only the last one is handled.
	 */
	public static int pendingKey = 0;

	/**
	 * run leaves its loop and calls exitApp once this becomes false. quitApp is the only code that
	 * clears it.
	 */
	public boolean running = true;

	/**
	 * Set by a gate or finish entity, or by the # key after cheat1. updateState then calls
	 * advanceScene once and clears it, and updatePlayer skips physics for the rest of that frame.
	 */
	public boolean sceneCleared;
	// 游戏板宽度
	public static int gateX;
	/**
	 * Height of one menu row: the space from contentTop down to the bottom margin divided by the
	 * number of rows.
	 */
	public int rowSpacing;
	/**
	 * Vertical distance between option rows: 40 on screens taller than 176, otherwise 20.
	 */
	public int optionSpacing;

	/**
	 * Counts calls to tickAnimation from 0 to 19. The background ticks whenever it is 0.
	 */
	public static int frameTick;
	/**
	 * 0..3. colorFor turns it into the menu background color.
	 */
	public static int colorPhase;
	// 背景线条图片
	public static Image lineImage;
	/**
	 * Selected row of menuItems. While a sub-screen is open it also names that sub-screen, because
	 * code compares it against helpItem, optionsItem and the other item indexes.
	 */
	public static int focusIndex;
	/**
	 * 1 while a help, text, option or score sub-screen covers the item list, 0 otherwise.
	 */
	public static int subPageOpen;
	/**
	 * 0 no dialog, 1 the quit dialog from the main menu, 2 the leave-game dialog from the pause
	 * menu.
	 */
	public static int dialogState;
	/**
	 * Labels of the current list, rebuilt by buildMenuItems, buildPauseMenu or initLanguageMenu.
	 * Row positions come from itemBottom.
	 */
	public static String[] menuItems;
	// 动画计数器
	public int pauseTicks;
	/**
	 * Makes paintScreen redraw the HUD background (level color, lives and label) into the
	 * background image on its next call.
	 */
	public boolean statusBarDirty;
	/**
	 * Selected row on the options screen: 0 sound, 1 volume, 2 vibration, 3 speed and, with two or
	 * more languages, 4 language.
	 */
	public static int optionRow;
	/**
	 * Frame counter for the stage-title wait in state 5 and the restart in state 8.
	 */
	public static int waitFrames;
	// 光标位置
	public int headerY;
	/**
	 * headerY plus contentOffset. Menu rows, text pages and score lists are laid out below it.
	 */
	public int contentTop;
	/**
	 * Full height of the dialog box, computed by openDialog from the number of wrapped lines.
	 */
	public int dialogHeight;
	/**
	 * The item index fields are assigned by buildMenuItems and buildPauseMenu. They change with
	 * the optional URL entries and between the two menus, so code compares focusIndex against them
	 * rather than against fixed numbers.
	 */
	public static byte continueItem;
	public static byte helpItem;
	public static byte portalItem;
	public static byte optionsItem;
	/**
	 * 100 lies outside every menu, so it marks the demo text page without clashing with a real
	 * row.
	 */
	public static byte demoPageItem = 100;
	public static byte communityItem;
	public static byte highScoresItem;
	public static byte exitItem;
	/**
	 * World x shown at the left edge of the view. Every world-to-screen conversion subtracts it.
	 */
	public int scrollOffset;
	// 关卡与场景
	public int world;
	// 横屏还是竖屏
	public int orientation;
	/**
	 * Scene index within the current world, from 0 to sceneCount - 1.
	 */
	public int scene;
	/**
	 * Ticks since the last setScreenState. enterPlayScreen sets it to -1, and some checks use it
	 * for blinking or delays.
	 */
	public int stateTicks;
	// 视图尺寸
	public int viewWidth;
	/**
	 * View height along the hero's up axis. startLevel swaps width and height for orientations 1
	 * and 3.
	 */
	public int viewHeight;
	// 玩家状态
	public int introScrollX;
	/**
	 * Makes phase 0 of updateIntro add its trailing companion only once.
	 */
	public boolean introCompanionAdded;
	/**
	 * Text lines per page under the header, computed by layoutScreen.
	 */
	public static int linesPerPage;
	/**
	 * Number of pages of the text or list now shown. drawPageIndicator reads it.
	 */
	public static int pageCount;
	/**
	 * Whole pages of the help text before the version block is appended. drawHeader compares it
	 * with pageNumber.
	 */
	public static int helpTextPages;
	/**
	 * Zero-based page now shown. Paging keeps it between 0 and pageCount - 1.
	 */
	public static int pageNumber;
	/**
	 * Width used for wrapping text pages: screenWidth minus scale(10), which is 20 px.
	 */
	public static int lineWidth;
	// 闪烁标志
	public boolean yesSelected;
	/**
	 * Slot of the last type 23 entity spawned. type23Sprite holds its sprite index.
	 */
	public static byte type23Slot;
	public static byte type23Sprite;
	/**
	 * Slot of the last type 19 entity spawned. The world 6 scene 4 trigger turns it into the
	 * follower.
	 */
	public static byte type19Slot;
	public boolean ready;
	/**
	 * Counts frames in which the type 22 entity is in sub-state 1. The tenth returns the hero to
	 * state 0.
	 */
	public static byte comboCount;
	/**
	 * World x at which the next scene trigger fires. 0 means no trigger is armed, and most
	 * triggers reset it to 0 once they fire.
	 */
	public static int goalX;
	/**
	 * Event id that fires when the hero reaches goalX. -1 means none.
	 */
	public static int pendingEvent;
	/**
	 * The running scene event. -1 means none, 0 is a boss fight, and 5 and 42 are timed events
	 * handled in updateSceneEvents.
	 */
	public static int sceneEvent;
	/**
	 * Counts how often a sprite showed frame kind23Frames1[1] outside state 12. Every fourth count
	 * queues sound 18.
	 */
	public static int frameMatchCount;
	/**
	 * 0 idle, then 1 and 2 while drawHero shows the launch frames 31 and 32. updateActionState
	 * sets it to 1 on FIRE.
	 */
	public byte launchStep;
	/**
	 * Frames the launch has lasted. At 40, updateEnemies ends the launch.
	 */
	public byte launchTicks;
	/**
	 * True from touching a type 24 entity until its 40-frame launch ends.
	 */
	public boolean launchActive;
	//为真时改用另一套动作表
	public boolean heroSwitched;
	/**
	 * Set when the type 19 entity becomes the follower in world 6 scene 4. It arms the bridge in
	 * world 8 scene 1.
	 */
	public boolean markerShown;
	/**
	 * True while the bridge sequence runs. Hero actions, physics, energy checks and collisions are
	 * all skipped until it ends.
	 */
	public boolean bridgeActive;
	/**
	 * Bridge sequence step from 0 to 3. phaseTimer times steps 1 to 3.
	 */
	public static byte bridgePhase;
	/**
	 * Slot moved during the bridge sequence. -1 outside it.
	 */
	public static byte bridgeIndex;
	/**
	 * Step of the boss sequence in updateSceneEvents, 0 to 10.
	 */
	public static byte bossStep;
	/**
	 * Slot of the last type 18 entity spawned. bossSprite holds its sprite index.
	 */
	public static byte bossSlot;
	public static byte bossSprite;
	/**
	 * Shared frame counter for the timed phases of scene events, the bridge and the closing
	 * sequence. Each phase sets it to 0 when it starts.
	 */
	public static byte phaseTimer;
	/**
	 * Background scroll used instead of scrollOffset while the boss fight runs. It advances 10
	 * every frame.
	 */
	public static int bossScrollX;
	/**
	 * Frames since the last minion spawn. It is compared with minionDelay.
	 */
	public static byte minionTimer;
	/**
	 * Frames to wait before the next minion. It is re-rolled after every spawn.
	 */
	public static int minionDelay;
	/**
	 * Minions now alive. The boss only spawns while fewer than three are out.
	 */
	public static byte minionCount;
	// Boss 生命
	public static byte bossHealth;
	/**
	 * Starting health of the boss. The health bar width is divided by it.
	 */
	public static byte bossHealthMax;
	/**
	 * Vertical speed of the boss jump: 48 at the start, 6 less each frame.
	 */
	public static byte bossJumpSpeed;
	/**
	 * Sideways pixels per frame during the boss jump.
	 */
	public static int bossJumpStepX;
	/**
	 * mirrored as it was before the boss fight. The fight flips mirrored on every jump and
	 * restores it from here at the end.
	 */
	public boolean savedMirrored;
	/**
	 * Slot whose hint icon is shown. checkPassedSlot hides the icon once that slot is less than 20
	 * px ahead of the hero. -1 means none.
	 */
	public int hintSlot;
	/**
	 * Index in levelIcons and iconOffsets of the hint now shown. -1 means none.
	 */
	public int shownHintIcon;
	/**
	 * 0 no banner, 2 growing. setBannerState turns 1 into 2.
	 */
	public int bannerState;
	/**
	 * Height of the two black banner bars, up to 20.
	 */
	public int bannerHeight;
	/**
	 * Next growth amount for the banner: 5 at the start, down to 2.
	 */
	public int bannerStep;
	/**
	 * Sprite index of the follower. resetSprites keeps it across scenes.
	 */
	public static byte selectedSpriteId;
	/**
	 * Slot of the follower, which replays the hero's recent positions. resetSlots keeps it across
	 * scenes.
	 */
	public static byte selectedSlot;
	/**
	 * Three-entry history of the hero's x. The follower takes entry 0 each frame.
	 */
	public static int[] recentX;
	public static int[] recentY;
	/**
	 * Three-entry history of hero actions, parallel to recentX and recentY.
	 */
	public static byte[] recentActions;
	/**
	 * The action the follower replayed last frame. shiftRecent compares against it to decide when
	 * to reload the animation.
	 */
	public static byte lastAction;
	/**
	 * Rotation code from rotationCode for the current orientation and mirror. The sprite draws of
	 * the frame read it.
	 */
	public int viewRotation;
	/**
	 * True while the pause menu covers the play screen. updateState then only runs the menu.
	 */
	public static boolean pauseMenuOpen;
	// 精灵集合
	public Sprite heroSprite;
	/**
	 * Enemy and creature frames, used for entity types 18 and up.
	 */
	public Sprite monsterSprite;
	/**
	 * Object frames for entity types below 18 that have a typeToFrame entry.
	 */
	public Sprite objectSprite;
	/**
	 * Fever effect frames 0 to 2, drawn at the hero.
	 */
	public Sprite effectSprite;
	/**
	 * Menu icons: sound, vibration, the off mark (frame 7) and the page arrows (frames 8 and 9).
	 */
	public Sprite iconSprites;
	public Sprite titleSprite;
	public Sprite logoSprite;
	// 反转标志数组
	public static boolean[] flipFlags;
	/**
	 * Extra title images used only in the demo edition: three on screens up to 132 px wide,
	 * otherwise two.
	 */
	public static Image[] titleImages = null;

	// 标题图片
	public static Image levelTitleImage;
	/**
	 * Life icon on the HUD, rebuilt for each level's color and rotation.
	 */
	public static Image lifeIcon;
	/**
	 * Two-line label image on the HUD, rebuilt by createHudLabel for each level.
	 */
	public static Image hudLabelImage;
	/**
	 * Digit images 0 to 9 for score and score labels, rebuilt per level by createHudImages.
	 */
	public static Image[] digitImages = new Image[10];

	/**
	 * 13 hint and bubble images indexed by icon id. An entry is null where the level has no such
	 * icon.
	 */
	public static Image[] levelIcons;
	/**
	 * Speech bubbles for world 9 scenes. bubbleImageIds picks one for each bubble position.
	 */
	public static Image[] bubbleImages;
	public static int[] bubbleX;
	public static int[] bubbleY;
	public static byte[] bubbleImageIds;
	/**
	 * Hero world x. The view scrolls to follow it once it passes heroScreenX.
	 */
	public static int heroX;
	//角色位置Y坐标
	public static int heroY;
	/**
	 * 0 to 100. addEnergy caps it and drainEnergy floors it at 0.
	 */
	public static int energy;
	/**
	 * Hero state chosen by setState. It selects the animation, speeds and collision reactions.
	 */
	public static int heroAction;
	/**
	 * Position in heroScript. setState sets -1 so the next advanceScript lands on entry 0.
	 */
	public static int heroScriptPos;
	/**
	 * Sprite frame of the hero for this tick, taken through heroScript and heroFrames.
	 */
	public static int heroFrame;
	//角色运动水平速度
	public static int heroSpeedX;
	/**
	 * slotEvents value of nearestSlot, or -1. updateActionState picks the next action from it.
	 */
	public static int nearestEvent;
	/**
	 * Result of findNearestSlot: the closest live slot at or ahead of the hero, or -1.
	 */
	public static int nearestSlot;
	//主角运动竖直速度
	public static int heroSpeedY;
	/**
	 * Current score. recordScore compares it with highScore.
	 */
	public static int score;
	/**
	 * Lives left. resetPlayer sets 1, and loseLife moves to the countdown when it reaches 0.
	 */
	public static int lifeCount;
	// 无敌时间
	public static int invincibleTicks;
	/**
	 * Frame counter used by states 22 and 28. drawHero also reads it for the state-28 trail.
	 */
	public static int actionTicks;
	/**
	 * True for states whose script waits to land. updatePlayer pays actionBonus when it turns
	 * false.
	 */
	public static boolean isAnimating;
	/**
	 * Set when the hero first bumps a gate. A second contact, or state 20, clears the scene.
	 */
	public static boolean gateHit;
	/**
	 * True in world 6 scenes below 4. Some actions use other states in these scenes, and the hero
	 * is drawn facing the other way.
	 */
	public static boolean introMode;
	//动作信息表
	public static byte[] heroFrames;
	//动作信息表
	public static byte[] heroScript;
	//按步骤的Y坐标表
	public static int[] stepHeights;
	//动作执行循环阶段计数器
	public static int stepIndex;
	/**
	 * Frames since the current state began. updatePhysics lands the hero only after the first
	 * frame.
	 */
	public static int airTicks;
	/**
	 * Marks an airborne action in progress. When it ends, updateActionState sets keyAction back to
	 * FIRE.
	 */
	public static boolean wasAnimating;
	/**
	 * Points paid when the current airborne action ends. Any contact outside fever clears it.
	 */
	public static int actionBonus;
	/**
	 * isAnimating as it was at the start of this frame.
	 */
	public static boolean prevAnimating;
	/**
	 * Score at the start of the current world, saved in the record. Continuing a game restores
	 * score to it.
	 */
	public static int worldStartScore;
	/**
	 * Best score, saved in the record. recordScore raises it.
	 */
	public static int highScore;
	/**
	 * Number of entries in recordLines for state 7.
	 */
	public static int recordLineCount;

	// 保存名称
	public static String[] recordLines;

	/**
	 * Date of the best score as year * 10000 + month * 100 + day.
	 */
	public static int saveDate;
	/**
	 * The ten best recorded scores, kept sorted from high to low by recordScore.
	 */
	public static int[] topScores = new int[10];

	/**
	 * Slot indexes of the three slots nearest the hero horizontally, nearest first. -1 fills
	 * unused entries.
	 */
	public static int[] nearestIdx;
	/**
	 * Horizontal distances matching nearestIdx. 1000 marks an empty entry.
	 */
	public static int[] nearestDist;
	// 难度
	public static byte introPhase;
	/**
	 * Lines of introLines shown so far in phase 3 of the closing sequence.
	 */
	public static int introLinesShown;

	/**
	 * Wrapped text of string 905 for the closing sequence, copied out of the shared textLines.
	 */
	public static String[] introLines;
	// 菜单文本
	public static int shownLines;

	/**
	 * Wrapped text of string 904 for state 1. setScreenState sets it to null first, for every
	 * state.
	 */
	public static String[] storyLines;
	/**
	 * True while fever lasts. Enemy contact then pays actionBonus instead of hurting, and gates
	 * clear the scene.
	 */
	public static boolean feverActive;
	/**
	 * Fever effect frame: 0 on the first draw, then 1, and 2 for the final draw.
	 */
	public static byte feverStage;
	/**
	 * World x where fever ends. 0 means no end point has been set.
	 */
	public static int feverEndX;
	//主角运动竖直加速度
	public static int heroAccelY;
	// 游戏进度
	public static byte continueCountdown;
	/**
	 * Ticks spent in state 4. At 35 the score is recorded.
	 */
	public static byte waitTicks;

	/**
	 * Screen x at which the hero is held once scrolling starts. startLevel resets it to 80, and
	 * hero state 28 raises it.
	 */
	public static int heroScreenX = 80;

	/**
	 * Scroll position pinned at the map end. -1 until the view reaches the end.
	 */
	public static int endScrollOffset;
	/**
	 * First event index that spawnEvents scans.
	 */
	public static int eventCursor;

	// 实体数据
	public static byte entityTypes[];

	/**
	 * Fixed object frame for types below 18, taken from typeToFrame. -1 means the type is drawn by
	 * platform or gate code instead.
	 */
	public static byte entityFrames[];

	/**
	 * Event id that spawned each slot. findNearestSlot skips ids 7 to 11, and updateActionState
	 * chooses actions from it.
	 */
	public static byte slotEvents[];

	/**
	 * World x of each slot.
	 */
	public static int slotX[];

	/**
	 * Height of each slot above the bottom of the view.
	 */
	public static int slotY[];

	/**
	 * Sprite index for animated types (18 and up), otherwise -1.
	 */
	public static byte entitySpriteIds[];

	/**
	 * True for the slot of the follower. Collision and nearest-slot scans skip it.
	 */
	public static boolean slotSelected[];

	/**
	 * Object frame for each type below 18. -1 means no object frame.
	 */
	public static byte typeToFrame[];

	/**
	 * Entity type that owns each of the eight sprite indexes. -1 means the index is free.
	 */
	public static byte kindTable[];

	/**
	 * Sub-state of each sprite, set by initEntityState.
	 */
	public static byte entityState[];

	/**
	 * Frame table of each sprite. Script entries index into it.
	 */
	public static byte[][] animFrames;

	/**
	 * Animation script of each sprite, stepped by runAnimationScript.
	 */
	public static byte[][] animScripts;

	/**
	 * Current script entry of each sprite.
	 */
	public static byte scriptPositions[];
	public static byte currentFrame[];
	/**
	 * Frames spent in the current sub-state of each sprite.
	 */
	public static byte spriteTicks[];
	/**
	 * Vertical speed of a kind 21 sprite after it is hit.
	 */
	public static byte spriteSpeedY[];
	/**
	 * The effect arrays hold five floating score labels. An effectTimer of -1 marks a free entry.
	 */
	public static int effectX[];
	public static int effectY[];
	public static byte effectTimer[];
	public static byte effectPoints[];
	/**
	 * Animated menu cursor. setScreen, the menu handlers and the language menu move it.
	 */
	public MenuController cursor;
	/**
	 * Shared audio player created by createSoundPlayer. It has a primary (music) channel and a
	 * secondary (effect) channel.
	 */
	private static SoundPlayer soundPlayer;
	/**
	 * Scripts hold indexes into the matching frames array plus control bytes. 90 loops to the
	 * start, 91 holds the last entry, 92 switches to the state in the next byte, 93 does that only
	 * once the hero has landed, and 94 (sprite scripts only) spawns a minion.
	 */
	public static final byte action27Frames[] = { 6, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84 };

	/**
	 * This script ends with 92, 0, so hero state 27 returns to state 0 when it finishes. Its
	 * indexes reach 32, the last entry of action27Frames.
	 */
	public static final byte action27Script[] = { 1, 1, 2, 2, 1, 3, 4, 5, 4, 3, 4, 5, 4, 3, 1, 6, 7, 6, 1, 8, 9, 8, 1, 10, 11, 10, 1, 12, 13, 12, 1, 0, 14, 15, 16, 0, 1, 17, 18, 19, 20, 21, 22, 21, 22, 21, 22, 21, 22, 21, 23, 24, 25, 26, 1, 27, 28, 29, 30, 27, 1, 31, 1, 32, 1, 92, 0 };

	public static final byte action28Frames[] = { 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 100 };

	/**
	 * Ends with 91, so state 28 holds its last frame. checkEnergy ends the state after 33 frames.
	 */
	public static final byte action28Script[] = { 7, 7, 8, 7, 8, 7, 8, 8, 8, 0, 0, 6, 4, 5, 5, 4, 6, 1, 2, 3, 12, 13, 14, 15, 16, 12, 13, 14, 15, 16, 91 };

	/**
	 * Shows frame 0 and then holds it.
	 */
	public static final byte holdOneScript[] = { 0, 91 };

	/**
	 * Plays frames 0 to 4 once and holds the last.
	 */
	public static final byte playFiveScript[] = { 0, 1, 2, 3, 4, 91 };

	/**
	 * Alternates frames 0 and 1 until the state changes.
	 */
	public static final byte loopTwoScript[] = { 0, 1, 90 };

	public static final byte loopThreeScript[] = { 0, 1, 2, 90 };

	public static final byte loopFiveScript[] = { 0, 1, 2, 3, 4, 90 };

	// 动画帧分组，用于帧号的重映射
	public static final byte action0Frames[] = { 0, 1, 2 };

	/**
	 * The walk cycle of state 0 loops frames 0, 1 and 2.
	 */
	public static final byte action0Script[] = { 0, 1, 2, 90 };

	public static final byte action24Frames[] = { 3, 4, 5 };

	/**
	 * Shows frames 0 to 2 once and holds the last until the hero lands.
	 */
	public static final byte action24Script[] = { 0, 1, 2, 91 };

	public static final byte action25Frames[] = { 9, 10, 11, 12 };

	/**
	 * Frame 1 is shown for two ticks before frames 2 and 3, then the last one holds.
	 */
	public static final byte action25Script[] = { 0, 1, 1, 2, 3, 91 };

	public static final byte action1Frames[] = { 1 };

	public static final byte action1Script[] = { 0, 91 };

	public static final byte action3Frames[] = { 13, 14, 15, 16 };

	/**
	 * The first and last frames are each shown for two ticks, and the last holds until the hero
	 * lands.
	 */
	public static final byte action3Script[] = { 0, 0, 1, 2, 3, 3, 91 };

	public static final byte action4Frames[] = { 6, 7, 8 };

	public static final byte action4Script[] = { 0, 1, 1, 1, 2, 2, 0, 91 };

	/**
	 * Shares action4Frames with state 4 but holds frame 2 for four ticks.
	 */
	public static final byte action5Script[] = { 0, 1, 1, 1, 2, 2, 2, 2, 0, 91 };

	public static final byte action6Frames[] = { 9, 10, 11 };

	/**
	 * Ends with 92, 0, so this knock-back state returns to state 0 after three frames.
	 */
	public static final byte action6Script[] = { 0, 1, 2, 92, 0 };

	public static final byte action7Frames[] = { 36 };

	/**
	 * Shows its single frame for four ticks, then returns to state 0.
	 */
	public static final byte action7Script[] = { 0, 0, 0, 0, 92, 0 };

	public static final byte action8Frames[] = { 17, 18, 19 };

	/**
	 * Three frames, then back to state 0.
	 */
	public static final byte action8Script[] = { 0, 1, 2, 92, 0 };

	public static final byte action9Frames[] = { 20, 21 };

	/**
	 * Frame 1 lasts three ticks, then state 0 follows.
	 */
	public static final byte action9Script[] = { 0, 1, 1, 1, 92, 0 };

	public static final byte action10Frames[] = { 22, 23, 24 };

	public static final byte action10Script[] = { 0, 1, 2, 2, 92, 0 };

	public static final byte action11Frames[] = { 37, 38, 39 };

	public static final byte action11Script[] = { 0, 1, 2, 2, 92, 0 };

	public static final byte action12Frames[] = { 25, 26 };

	/**
	 * States 12, 13, 14, 18 and 19 loop their frames without moving the hero.
	 */
	public static final byte action12Script[] = { 0, 1, 90 };

	public static final byte action13Frames[] = { 27, 28 };

	public static final byte action13Script[] = { 0, 0, 1, 1, 90 };

	/**
	 * Frames 29 and 30 each appear twice in the table, so every frame of the loop lasts two ticks.
	 */
	public static final byte action14Frames[] = { 29, 29, 30, 30 };

	public static final byte action14Script[] = { 0, 1, 2, 3, 90 };

	/**
	 * Used for every state while heroSwitched is set. The script chosen depends on the state.
	 */
	public static final byte switchedFrames[] = { 33, 34, 35 };

	public static final byte switchedScript[] = { 0, 1, 2, 90 };

	/**
	 * Like switchedScript but holds the last frame instead of looping, for airborne states.
	 */
	public static final byte switchedAirScript[] = { 0, 1, 2, 91 };

	public static final byte action16Frames[] = { 40, 41 };

	public static final byte action16Script[] = { 0, 1, 1, 1, 1, 92, 0 };

	/**
	 * Plays frames 23 and 22, which are action10Frames in reverse order.
	 */
	public static final byte action17Frames[] = { 23, 22 };

	public static final byte action17Script[] = { 0, 1, 1, 1, 1, 92, 0 };

	public static final byte action18Frames[] = { 42, 43 };

	public static final byte action18Script[] = { 0, 1, 90 };

	public static final byte action19Frames[] = { 44, 45 };

	public static final byte action19Script[] = { 0, 0, 1, 1, 90 };

	public static final byte action20Frames[] = { 13, 14, 15 };

	public static final byte action20Script[] = { 0, 0, 1, 2, 2, 91 };

	public static final byte action21Frames[] = { 1 };
	/**
	 * Three entries that start as 0. remapHeroFrame compares against them.
	 */
	public static byte[] hiddenFrames = new byte[3];

	/**
	 * Shows the frame until the hero lands (93), then switches to state 0.
	 */
	public static final byte action21Script[] = { 0, 93, 0 };

	public static final byte action22Frames[] = { 1 };

	public static final byte action22Script[] = { 0, 91 };

	public static final byte kind18Frames0[] = { 0, 1 };

	public static final byte kind18Frames1[] = { 2, 3, 4 };

	/**
	 * After frames 0 to 2, 94 spawns a minion and puts the boss back into sub-state 0.
	 */
	public static final byte kind18Script1[] = { 0, 1, 2, 94 };

	public static final byte kind18Frames2[] = { 5 };

	public static final byte kind18Script2[] = { 0, 91 };

	public static final byte kind18Frames3[] = { 6 };

	public static final byte kind18Script3[] = { 0, 91 };

	public static final byte kind18Frames4[] = { 0 };

	public static final byte kind18Script4[] = { 0, 91 };

	/**
	 * Kind 19 frame sets: sub-state 1 uses these, sub-state 0 uses kind19Frames0 and sub-state 2
	 * uses kind19Frames2, with the shared loop and hold scripts.
	 */
	public static final byte kind19Frames1[] = { 7, 8, 9 };

	public static final byte kind19Frames0[] = { 10, 11, 12 };

	public static final byte kind19Frames2[] = { 13 };

	public static final byte kind20Frames[] = { 15, 16, 17, 18, 19 };

	public static final byte kind20Script0[] = { 0, 91 };

	/**
	 * Ends with 92, 2, so kind 20 moves from sub-state 1 into sub-state 2.
	 */
	public static final byte kind20Script1[] = { 0, 1, 1, 2, 2, 3, 3, 4, 4, 92, 2 };

	public static final byte kind20Script2[] = { 3, 4, 90 };

	public static final byte kind20Script3[] = { 3, 4, 90 };

	public static final byte kind21Frames[] = { 20, 21 };

	/**
	 * Holds frame 1, the falling frame of a kind 21 sprite after it is hit.
	 */
	public static final byte kind21Script1[] = { 1, 91 };

	public static final byte kind22Frames1[] = { 22, 23 };

	public static final byte kind22Frames0[] = { 24, 25 };

	public static final byte kind22Script0[] = { 0, 1, 90 };

	public static final byte kind23Frames0[] = { 26, 27 };

	public static final byte kind23Frames1[] = { 28, 29, 30 };

	public static final byte kind23Frames2[] = { 31, 32, 33, 34, 35 };

	public static final byte kind24Frames[] = { 37, 38 };

	/**
	 * Kind 24 shows each of its two frames for three ticks in a loop.
	 */
	public static final byte kind24Script[] = { 0, 0, 0, 1, 1, 1, 90 };

	/**
	 * Text drawn at the bottom left by drawLeftSoftKey. The setSoftKeyLabel method names this slot
	 * by key code -6.
	 */
	public String leftSoftKeyLabel = "";

	public String rightSoftKeyLabel = "";
	/**
	 * Number of times the game has resumed. From the second resume on, run asks music to resume.
	 */
	public int resumeCount;
	/**
	 * Name of the record store. checkDemo appends _demo to it in the demo edition.
	 */
	public static String recordStoreName = "NOM";

	/**
	 * 13 sections of the language file. getString(id) reads section id / 100 and entry id % 100,
	 * so id 1103 is section 11, entry 3.
	 */
	private String[][] menuTexts;
	/**
	 * Scratch list shared by every wrapText caller. Each wrap replaces its content, so code that
	 * must keep lines copies them into its own array.
	 */
	public static Vector textLines;

	/**
	 * Only entries 15 to 18 are used. Each holds the sound id to play next for that effect, and
	 * playSound switches it between two values.
	 */
	public static int[] soundIds;

	/**
	 * Effect id played once by flushSoundQueue at the end of the frame. -1 means none.
	 */
	public int queuedEffect = -1;
	/**
	 * Music id last started by startSound. clearSound resets it to -1.
	 */
	public int currentSound = -1;

	/**
	 * Music id waiting for flushSoundQueue, and queuedLoop says whether it repeats. -1 means none.
	 */
	public int queuedSound = -1;
	public boolean queuedLoop = false;

	/**
	 * Asks resumeSound to restart the right music whenever the primary channel is not playing.
	 */
	public boolean musicResumePending;
	public long lastCheckTime;
	/**
	 * Start of the current one-second period for secondElapsed. State 3 resets it on entry.
	 */
	public long lastSecondMillis;

	/**
	 * World count from byte 0 of the level file.
	 */
	public int worldCount;
	/**
	 * Start offset of each world's data inside resourceData.
	 */
	public int[] worldOffsets;
	/**
	 * The whole level file.
	 */
	public byte[] resourceData;
	/**
	 * Bytes of the scene now loaded: a 4-byte header, then 4 bytes per event.
	 */
	public byte[] sceneData;
	/**
	 * Number of scenes in the current world.
	 */
	public int sceneCount;
	/**
	 * Type of each event in the scene. spawnEvents sets an entry to -1 once it has spawned.
	 */
	public int[] eventTypes;
	public int[] eventX;
	public int[] eventY;
	/**
	 * Scene length in world pixels, doubled by scale and never shorter than the view.
	 */
	public int mapWidth;
	/**
	 * True when the scene is played right to left. Event x values are flipped at load time.
	 */
	public boolean mirrored;
	public int eventCount;
	/**
	 * Next loading stage, 0 to loadStageCount. advanceStage loads one group per frame.
	 */
	public int loadStage = 0;
	public int loadStageCount = 12;
	/**
	 * Makes the next tickAnimation tick at once, so a changed menu or page is redrawn on the next
	 * frame.
	 */
	public boolean redrawPending;
	/**
	 * Text line height in pixels. It is 11 until layoutScreen reads it from the font.
	 */
	public static int lineHeight = 11;
	/**
	 * Copied from lineHeight when the class loads, so it stays 11 even after layoutScreen changes
	 * lineHeight.
	 */
	private static final int bottomMargin = lineHeight;
	/**
	 * Distance from headerY to the first content row, chosen by screen height in layoutScreen.
	 */
	public int contentOffset = 30;
	/**
	 * Picks the block color of the menu decoration on every redraw.
	 */
	private Random patternRandom = new Random();
	/**
	 * Twenty merged scores for the table: ten fixed entries and the ten saved ones, sorted high to
	 * low. freeHighScores releases them.
	 */
	public int[] scoreValues;
	public String scoreNames[];
	/**
	 * Pages of the score table. scorePage is the page now shown.
	 */
	public int scorePageCount;
	public int scorePage;
	/**
	 * Score rows that fit on one page of the table.
	 */
	public int rowsOnPage;
	/**
	 * Current height of the dialog box while it grows.
	 */
	public int popupAnimHeight = 0;
	// 图标的纵向偏移
	private static int[] iconOffsets = new int[13];

	/**
	 * 1-based index into languageCodes. 0 means no language has been chosen yet.
	 */
	public static int languageIndex = 0;

	/**
	 * Number of languages whose text file was found.
	 */
	public static int languageCount;
	/**
	 * Codes read from the lang section of lang.txt. The found ones are packed at the front.
	 */
	public static String[] languageCodes = null;
	public static String[] languageNames = null;

	/**
	 * True when the language menu must be shown after loading. Screen 100 decides this after
	 * loadGame.
	 */
	private static boolean askLanguage = true;

	/**
	 * Read from lang.txt. An empty string removes the portal entry from the menu.
	 */
	public static String portalUrl = "";

	/**
	 * Read from lang.txt. An empty string removes the community entry. When it is opened, game_uid
	 * and score are appended.
	 */
	public static String communityUrl = "";

	/**
	 * The link and text shown on the demo page when a demo edition finishes its last scene.
	 */
	public static String demoUrl = "";
	public static String demoMessage = "";

	/**
	 * True when lang.txt has a demo section. It switches the record store, the title images and
	 * the end of the game.
	 */
	private static boolean demoMode = false;

	/**
	 * Only stores the MIDlet. init, which run calls on the game thread, does all other setup.
	 */
	public GameScreen(Nom1 app) {
		midlet = app;
	}

	/**
	 * The order matters here. Sizes are read only after full-screen mode and the repaint wait, and
	 * the cursor exists before setVolume runs. The random seed is made last.
	 */
	public final void init() {
		// Full-screen mode is set first so getWidth and getHeight below report the full display.
		setFullScreenMode(true);
		// Upper frame rate from which computeFrameRates derives the speed presets.
		maxFps = 13;
		// Set to null so the loop below can tell when paint has delivered a Graphics.
		backBuffer = null;
		// Repaint until the first paint call has handed over a Graphics object
		for (int attempt = 0; attempt < 100; attempt++) {
			paintLocked = true;
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
			repaint();
			serviceRepaints();
			if (backBuffer != null) {
				break;
			}
		}
		// Sizes are read only after the loop, once the first paint has happened in full-screen
		// mode.
		screenWidth = getWidth();
		screenHeight = getHeight();
		// This also resets gameSpeed to 2. The loadGame call below then puts the saved speed back
		// before applyGameSpeed uses it.
		computeFrameRates();
		// Text pages wrap 20 px (scale(10)) narrower than the screen.
		lineWidth = screenWidth - scale(10);
		layoutScreen();
		// The off-screen image that screens draw into. paint copies it to the display.
		backgroundImage = Image.createImage(screenWidth, screenHeight);
		screenGraphics = backgroundImage.getGraphics();
		instance = this;
		// The demo edition keeps its settings in its own record store, so it is chosen first.
		checkDemo();
		// If no record can be read, the current values are written as a new one. saveGame also
		// resets progress when the store is empty.
		if (!loadGame()) {
			saveGame();
		}
		// Only the very first start is stamped. Later starts keep the stored time.
		if (firstStartMillis == 0L) {
			firstStartMillis = System.currentTimeMillis();
		}
		// This must follow computeFrameRates, because it copies one of the sizes it computed.
		applyGameSpeed(gameSpeed);
		// Static screen state from an earlier instance is cleared before loading.
		resetGlobals();
		loadResources();
		clearKeys();
		// The cursor must exist before setScreen and the menus move it.
		cursor = new MenuController(this);
		// 23 entries, so indexes 15 to 18 exist when loadSoundList seeds them.
		soundIds = new int[23];
		// Applies the loaded volume to the player created by loadResources.
		setVolume(volumeLevel);
		// No music resumes until a screen asks for it.
		musicResumePending = false;
		if (randomId == 0L) {
			Random seedSource = new Random(System.currentTimeMillis());
			// The first value of the seeded generator is skipped, and the second becomes the
			// identity.
			seedSource.nextLong();
			randomId = seedSource.nextLong();
			// Zero marks an unset seed, so never keep it
			if (randomId == 0L) {
				randomId = 1L;
			}
		}
		// The start time and the seed are stored at once: screen 100 reads the settings again,
		// which would otherwise put back the zeros stored above, and game_uid would keep them.
		saveGame();
	}

	/**
	 * Only keys -6 and -7 are recognised. Key -6 sets leftSoftKeyLabel, key -7 sets rightSoftKeyLabel, and any
	 * other key is ignored.
	 */
	public final void setSoftKeyLabel(int key, String label) {
		// Key codes -6 and -7 are the soft keys that the rest of the class checks for.
		if (key == -6) {
			leftSoftKeyLabel = label;
		}
		if (key == -7) {
			rightSoftKeyLabel = label;
		}
	}

	/**
	 * Sets both labels. A null label is stored as it is.
	 */
	public final void setSoftKeyLabels(String left, String right) {
		setSoftKeyLabel(-6, left);
		setSoftKeyLabel(-7, right);
	}

	/**
	 * Left empty. run resumes frame work through resumePending and isShown.
	 */
	public final void showNotify() {
	}

	/**
	 * Runs on the platform thread when the canvas is hidden. During play it opens the pause menu,
	 * and on other screens it locks input and stops sound.
	 */
	public final synchronized void hideNotify() {
		System.out.println(" HIDE NOTIFY===========");
		onPause();
	}

	/**
	 * Values 1, 2 and 3 pick fpsSlow, fpsNormal and fpsFast for fps. Any other value keeps the
	 * previous fps, and the result is never below 1.
	 */
	public final void applyGameSpeed(int speed) {
		if (speed == 3) {
			fps = fpsFast;
		}
		if (speed == 2) {
			fps = fpsNormal;
		}
		if (speed == 1) {
			fps = fpsSlow;
		}
		if (fps < 1) {
			fps = 1;
		}
	}

	/**
	 * With integer division, maxFps 13 gives 13, 10 (1040/100) and 7 (780/100). Above 13 the
	 * two smaller sizes are fixed, so 20 gives 20, 13 and 9. A maxFps of 1 gives 0 and 0,
	 * which are clamped to 1. gameSpeed is reset to 2 on both paths.
	 */
	public final void computeFrameRates() {
		if (maxFps > 13) {
			fpsFast = maxFps;
			fpsNormal = 13;
			fpsSlow = 9;
			gameSpeed = 2;
		} else {
			fpsFast = maxFps;
			fpsNormal = maxFps * 80 / 100;
			fpsSlow = maxFps * 60 / 100;
			gameSpeed = 2;
		}
		if (fpsNormal < 1) {
			fpsNormal = 1;
		}
		if (fpsSlow < 1) {
			fpsSlow = 1;
		}
	}

	/**
	 * Starts the game thread only once. Later calls keep the running thread, and any exception
	 * from starting it is ignored.
	 */
	public final void startThread() {
		try {
			if (gameThread == null) {
				gameThread = new Thread(this);
				gameThread.start();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Tears down what the old screen loaded, sets up the new one, and then makes it current with
	 * screenFrames at 0. Screens 11 and 102 are rewritten to 12 and 2 before they are stored.
	 */
	public final void setScreen(byte screen) {
		clearKeys();
		// Screen 0 owns the logo. Screen 1 owns the logo, the title and its music. Screen 3 owns
		// the scene, the hint icon and the bubbles.
		if (currentScreen == 0) {
			unloadLogo();
		}
		if (currentScreen == 1) {
			releaseLogo();
			unloadTitle();
			stopSound();
		}
		if (currentScreen == 3) {
			releaseGame();
		}
		// The game tables are read only on the move from the title to the menu. Every later menu
		// visit and every game reuses them.
		if (currentScreen == 1 && screen == 2) {
			loadGameData();
		}
		if (screen == 1) {
			// Drawing the title also queues the title music.
			loadLogo();
			drawTitle();
		}
		// A new player (world 0) starts on row 0, and anyone else starts on continueItem.
		if (screen == 2) {
			startMenu();
			if (world == 0) {
				focusIndex = 0;
			} else {
				focusIndex = continueItem;
			}
			// The cursor range is set to the row's bottom. Coming from the title it also jumps to
			// the origin before its first move.
			cursor.setItemCount(itemBottom(focusIndex));
			cursor.setMaxIndex(itemBottom(focusIndex));
			if (currentScreen == 1) {
				cursor.position.x = 0;
				cursor.position.y = 0;
			}
			// Menu music 1 is only queued here. flushSoundQueue starts it at the end of the frame.
			queueSound(1, true);
		} else if (screen == 3) {
			enterPlayScreen();
		} else if (screen == 4) {
			// Screen 4 closes any dialog and stops sound, then records the score through
			// showResult.
			dialogState = 0;
			stopSound();
			showResult();
		} else if (screen != 12) {
			if (screen == 11) {
				queueSound(1, true);
				screen = 12;
			} else if (screen == 100) {
				// Screen 100 paints the splash into the background image once. run's screen-100
				// branch then drives loading.
				GraphicsUtil.clearRect(screenGraphics, screenWidth, screenHeight);
				GraphicsUtil.drawImageAt(screenGraphics, splashImages[0], screenWidth / 2, screenHeight / 2, 3);
				if (splashImages[1] != null) {
					GraphicsUtil.drawImageAt(screenGraphics, splashImages[1], screenWidth / 2, 1, 17);
					GraphicsUtil.drawImageAt(screenGraphics, splashImages[1], screenWidth / 2, screenHeight - 1, 33);
				}
				// Zero restarts the splash sequence in run.
				loadStartMillis = 0L;
			} else if (screen == 101) {
				initLanguageMenu();
			} else if (screen == 102) {
				// Screen 102 shows the demo message as text pages on the menu screen.
				pageNumber = 0;
				wrapText(textLines, demoMessage, lineWidth);
				// This divides and rounds up: 25 lines with linesPerPage 10 give 2 pages, plus 1 for
				// the remainder, so 3. linesPerPage must be non-zero here, or the division throws.
				pageCount = textLines.size() / linesPerPage;
				if (textLines.size() % linesPerPage != 0) {
					pageCount++;
				}
				subPageOpen = 1;
				// The text pages are shown on the menu screen, with focus on demoPageItem.
				focusIndex = demoPageItem;
				screen = 2;
			}
		}
		currentScreen = screen;
		screenFrames = 0;
		clearKeys();
	}

	/**
	 * Reads the level file and allocates every slot, sprite, effect and follower array. It must
	 * run before any scene is loaded, and setScreen runs it on the move from the title to the
	 * menu.
	 */
	public final void loadGameData() {
		loadResourceTable("/nom.nod");
		initSprites();
		initSlots();
		initTypeMap();
		initEffects();
		initRecent();
		nearestIdx = new int[3];
		nearestDist = new int[3];
	}

	/**
	 * Drops the key waiting for the next frame and the one being handled.
	 */
	public final void clearKeys() {
		// Both are also cleared at the start and end of setScreen, so a key never carries over
		// into a new screen.
		pendingKey = 0;
		keyAction = 0;
	}

	/**
	 * Static state survives a new GameScreen, so a new start puts back what the screen flow
	 * starts from.
	 */
	public final void resetGlobals() {
		currentScreen = -1;
		screenState = -1;
		loadStartMillis = 0L;
		dialogState = 0;
		subPageOpen = 0;
		pauseMenuOpen = false;
	}

	/**
	 * Screen 100 draws the logo images, and the game thread uses the sound player from its first
	 * frames.
	 */
	public final void loadResources() {
		// Both are needed before the first frame of screen 100.
		loadLogo();
		createSoundPlayer();
	}

	/**
	 * Frees what a game built for its scenes when screen 3 is left; loadGameData's tables and the
	 * sprite packs stay.
	 */
	public final void releaseGame() {
		clearScene();
		hideHintIcon();
		unloadBubbleImages();
	}

	public final void showResult() {
		// recordScore decides between state 7 (a new best) and returning to the menu.
		recordScore();
	}

	/**
	 * Adds ticks frames of invincibility; updatePlayer counts them down.
	 */
	public final void addInvincibility(int ticks) {
		// Invincibility stacks: startFever adds 100 and the state-27 request adds 500.
		invincibleTicks += ticks;
	}

    /**
     * Runs on the platform input thread. It feeds the cheat sequences and then hands the key to
     * the game loop through pendingKey, which processPendingKey reads once per frame.
     */
    public final void KEYPRESSED(int key) {

        // Zero means no key has been seen yet. The time goes into the record on the next saveGame
        // and forms digits 17 to 24 of the game uid.
        if (0 == GameScreen.firstKeyMillis) {
            GameScreen.firstKeyMillis = System.currentTimeMillis();
        }
        try {
            // Digit, star, pound and soft keys keep their raw codes. Any other code becomes a game
            // action through getGameAction, and if that throws the raw code is kept.
            if ((KEY_NUM0 == key) || (KEY_NUM1 == key) || (KEY_NUM2 == key) || (KEY_NUM3 == key) || (KEY_NUM4 == key) || (KEY_NUM5 == key) || (KEY_NUM6 == key) || (KEY_NUM7 == key) || (KEY_NUM8 == key) || (KEY_NUM9 == key) || (KEY_STAR == key) || (KEY_POUND == key) || (-6 == key) || (-7 == key)) {
            } else {
                key = super.getGameAction(key);
            }
        } catch (Exception e)
        {
        }

        // Records whether any sequence advanced, so that the key can be swallowed at the end.
        boolean matched = false;
        // The five menu sequences listen only on the main menu (screen 2) with no sub-screen open.
        if ((subPageOpen == 0) && (GameScreen.currentScreen == 2)) {
            if ((lastCheat1Key != key) && (0 != key)) {
                lastCheat1Key = key;
                // The input buffer only mirrors the key at each position. The comparison with the
                // key table is what moves the sequence forward.
                cheat1Input[cheat1Pos] = key;
                if (cheat1Input[cheat1Pos] == cheat1Keys[cheat1Pos]) {
                    matched = true;
                    ++cheat1Pos;
                    if (cheat1Pos >= cheat1Keys.length) {
                        cheat1Pos = 0;
                        cheat1Unlocked = true;
                        // Every completed menu-screen sequence sets queuedEffect to 7; the two
                        // sequences on screen 3 only set their flag.
                        queuedEffect = 7;
                    }
                } else {
                    // A wrong key resets to position 0 without being tried as the first key of the
                    // sequence, so a '*' pressed in the middle resets rather than restarts the
                    // sequence.
                    cheat1Pos = 0;
                }
            }
            if ((lastColorCheat1Key != key) && (0 != key)) {
                lastColorCheat1Key = key;
                colorCheat1Input[colorCheat1Pos] = key;
                if (colorCheat1Input[colorCheat1Pos] == colorCheat1Keys[colorCheat1Pos]) {
                    System.out.println("colorCheat1Count " + colorCheat1Pos);
                    matched = true;
                    ++colorCheat1Pos;
                    if (colorCheat1Pos >= colorCheat1Keys.length) {
                        colorCheat1Pos = 0;
                        setColorScheme(1);
                        queuedEffect = 7;
                    }
                } else {
                    colorCheat1Pos = 0;
                }
            }
            // No last-key guard here, so repeated keys such as 4 4 are compared one by one.
            if (0 != key) {
                colorCheat2Input[colorCheat2Pos] = key;
                if (colorCheat2Input[colorCheat2Pos] == colorCheat2Keys[colorCheat2Pos]) {
                    System.out.println("colorCheat2Count " + colorCheat2Pos);
                    matched = true;
                    ++colorCheat2Pos;
                    if (colorCheat2Pos >= colorCheat2Keys.length) {
                        colorCheat2Pos = 0;
                        setColorScheme(2);
                        queuedEffect = 7;
                    }
                } else {
                    colorCheat2Pos = 0;
                }
            }
            if ((lastSoundCheat1Key != key) && (0 != key)) {
                lastSoundCheat1Key = key;
                soundCheat1Input[soundCheat1Pos] = key;
                if (soundCheat1Input[soundCheat1Pos] == soundCheat1Keys[soundCheat1Pos]) {
                    System.out.println("soundCheat1Count " + soundCheat1Pos);
                    matched = true;
                    ++soundCheat1Pos;
                    if (soundCheat1Pos >= soundCheat1Keys.length) {
                        soundCheat1Pos = 0;
                        soundVariant1 = true;
                        // The two sound sequences set soundVariant1 and soundVariant2 in opposite ways, so
                        // completing one undoes the other.
                        soundVariant2 = false;
                        queuedEffect = 7;
                    }
                } else {
                    soundCheat1Pos = 0;
                }
            }
            if (0 != key) {
                soundCheat2Input[soundCheat2Pos] = key;
                if (soundCheat2Input[soundCheat2Pos] == soundCheat2Keys[soundCheat2Pos]) {
                    System.out.println("soundCheat2Count " + soundCheat2Pos);
                    matched = true;
                    ++soundCheat2Pos;
                    if (soundCheat2Pos >= soundCheat2Keys.length) {
                        soundCheat2Pos = 0;
                        soundVariant1 = false;
                        soundVariant2 = true;
                        queuedEffect = 7;
                    }
                } else {
                    soundCheat2Pos = 0;
                }
            }
        }
        // These two sequences only run on screen 3 while screenState is 2, and the second one only
        // while orientation is 2. Their positions are kept when the screen changes.
        if ((GameScreen.currentScreen == 3) && (GameScreen.screenState == 2)) {
            // Keys that complete this sequence are swallowed like the others, so they never reach
            // the play logic.
            if (0 != key) {
                demoCheatInput[demoCheatPos] = key;
                if (demoCheatInput[demoCheatPos] == demoCheatKeys[demoCheatPos]) {
                    matched = true;
                    ++demoCheatPos;
                    if (demoCheatPos >= demoCheatKeys.length) {
                        demoCheatPos = 0;
                        demoUnlocked = true;
                    }
                } else {
                    demoCheatPos = 0;
                }
            }
            if ((0 != key) && (orientation == 2)) {
                helpCheatInput[helpCheatPos] = key;
                if (helpCheatInput[helpCheatPos] == helpCheatKeys[helpCheatPos]) {
                    matched = true;
                    ++helpCheatPos;
                    if (helpCheatPos >= helpCheatKeys.length) {
                        helpCheatPos = 0;
                        finishPending = true;
                    }
                } else {
                    helpCheatPos = 0;
                }
            }

        }
        // a key that advanced a cheat sequence is swallowed
        if (matched) {
            key = 0;
        }

        // Stored even when zero, so a swallowed key also cancels an earlier key that has not been
        // handled yet.
        GameScreen.pendingKey = key;
    }

    /**
     * Moves the key stored since the last frame into keyAction, maps keypad digits to directions
     * and FIRE, and dispatches by screen. Screen 3 reads keyAction later in updateState.
     */
    public final void processPendingKey() {
        GameScreen.keyAction = GameScreen.pendingKey;
        GameScreen.pendingKey = 0;
        // No key arrived since the last frame.
        if (GameScreen.keyAction == 0) {
            return;
        }
        // The loading screen ignores keys.
        if (currentScreen == 0) {
            return;
        }
        // keypad digits 2, 4, 6, 8 and 5 act as the matching game actions
        if (GameScreen.keyAction == KEY_NUM2) {
            GameScreen.keyAction = UP;
        } else if (GameScreen.keyAction == KEY_NUM4) {
            GameScreen.keyAction = LEFT;
        } else if (GameScreen.keyAction == KEY_NUM6) {
            GameScreen.keyAction = RIGHT;
        } else if (GameScreen.keyAction == KEY_NUM8) {
            GameScreen.keyAction = DOWN;
        } else if (GameScreen.keyAction == KEY_NUM5) {
            GameScreen.keyAction = FIRE;
        }
        // No key is acted on during a screen's first frame, because screenFrames is still 0 then.
        if (screenFrames <= 0) {
            return;
        }
        switch (currentScreen) {
            case 0:
                return;
            case 1:
                // Screen 1 only moves to the menu once screenFrames is past 1; an earlier key is
                // discarded.
                if (screenFrames > 1 && GameScreen.keyAction != 0) {
                    setScreen((byte) 2);
                    return;
                }
                break;
            case 2:
                // Covers the main menu and all its sub-screens and dialogs.
                handleMenuKey();
                break;
            // The sound prompt: -6 or FIRE turns sound on and lifts volume 0 to 1, and -7 turns it
            // off. Either answer saves and goes to the title.
            case 5:
                boolean changed = false;
                if (GameScreen.keyAction == -6 || GameScreen.keyAction == FIRE) {
                    soundEnabled = true;
                    changed = true;
                    if (volumeLevel <= 0) {
                        volumeLevel = 1;
                        setVolume(volumeLevel);
                    }
                } else if (GameScreen.keyAction == -7) {
                    soundEnabled = false;
                    changed = true;
                }
                if (changed) {
                    saveGame();
                    setScreen((byte) 1);
                    return;
                }
                break;
            // The language menu handles its own keys and keeps keyAction as it is.
            case 101:
                handleLanguageKey();
                return;
            default:
                break;
        }
    }

    /**
     * On screen 3 the pause menu opens unless it is open. Elsewhere input is locked and sounds
     * stop once; the inputLocked guard keeps repeated pauses from stopping them again. keyAction
     * is cleared so a key read before the pause is not acted on afterwards.
     */
    public final void onPause() {
        if (GameScreen.currentScreen == 3) {
            if (!pauseMenuOpen) {
                pauseGame();
            }
        } else if (!inputLocked) {
            inputLocked = true;
            stopAllSounds();
            musicResumePending = false;
        }
        GameScreen.keyAction = 0;
    }

    /**
     * A null or empty string does nothing. Sounds are stopped before the platform request, and if
     * the request throws, quitApp runs instead of returning to the menu.
     */
    private void openUrl(String url) {
        try {
            if ((null != url) && (0 < url.length())) {
                if (!inputLocked) {
                    inputLocked = true;
                    stopAllSounds();
                    musicResumePending = false;
                }
                // Hands the URL to the platform, then returns to the menu screen.
                midlet.platformRequest(url);
                setScreen((byte) 2);
            }
        } catch (Exception de) {
            quitApp();
        }
    }

    /**
     * Handles keys for the main menu (screen 2) and the pause menu (screen 3). An open dialog
     * comes first, then the item list, then whichever sub-screen focusIndex names. keyAction is
     * zeroed at the end, but not on the early returns.
     */
    public final void handleMenuKey() {
        // A key pressed while input is locked only unlocks input and asks for music to resume.
        if (0 != keyAction && inputLocked) {
            inputLocked = false;
            checkSoundResume();
            return;
        } else {

            // While a dialog is open, direction keys flip yesSelected between its two choices. Only
            // FIRE or -6 acts on the dialog; any other key leaves it open.
            if (dialogState != 0) {
                if (this.keyAction == UP || this.keyAction == DOWN || this.keyAction == RIGHT || this.keyAction == LEFT) {
                    this.yesSelected = !this.yesSelected;
                }
                if (this.keyAction == FIRE || this.keyAction == -6) {
                    if (this.yesSelected) {
                        // Dialog 1 quits the app. Dialog 2 closes the pause menu and records the
                        // score, which ends the game.
                        if (dialogState == 1) {
                            dialogState = 0;
                            quitApp();
                            return;
                        } else if (dialogState == 2) {
                            this.pauseMenuOpen = false;
                            dialogState = 0;
                            checkSoundResume();
                            recordScore();
                            return;
                        }
                    } else {
                        // Confirming while yesSelected is false just dismisses the dialog.
                        dialogState = 0;
                        checkSoundResume();
                    }
                }
                return;
            } else if (this.subPageOpen == 0) {
                // UP wraps from the first row to the last.
                if (this.keyAction == UP) {
                    --this.focusIndex;
                    if (this.focusIndex < 0) {
                        this.focusIndex = (GameScreen.menuItems.length - 1);
                    }
                    if (this.currentScreen == 2 && this.world == 0) {
                        // On screen 2 in world 0, the item at continueItem is skipped in both
                        // directions.
                        if (this.focusIndex == GameScreen.continueItem) {
                            this.focusIndex--;
                        }
                    }
                    this.cursor.moveTo(itemBottom(this.focusIndex));
                }
                if (this.keyAction == DOWN) {
                    ++this.focusIndex;
                    if (this.focusIndex > GameScreen.menuItems.length - 1) {
                        this.focusIndex = 0;
                    }
                    if (this.currentScreen == 2 && this.world == 0) {
                        if (this.focusIndex == GameScreen.continueItem) {
                            this.focusIndex++;
                        }
                    }

                    this.cursor.moveTo(itemBottom(this.focusIndex));
                }
                // -7 on the main menu opens the quit dialog. On the pause menu it closes the menu
                // instead (below).
                if ((this.currentScreen == 2) && (this.keyAction == -7)) {
                    openDialog(1);
                }
                // On screen 3, -7 or confirming the continueItem item closes the pause menu and
                // asks for the status bar before any other item is handled.
                if ((this.currentScreen == 3) && (((this.focusIndex == GameScreen.continueItem) && ((this.keyAction == FIRE) || (this.keyAction == -6))) || (this.keyAction == -7))) {
                    this.pauseMenuOpen = false;
                    this.statusBarDirty = true;
                    checkSoundResume();
                    return;
                }
                if ((this.keyAction == FIRE) || (this.keyAction == -6)) {
                    // pageCount holds the page count of the sub-screen about to open, so it is
                    // cleared before each one computes its own.
                    pageCount = 0;
                    this.redrawPending = true;
                    if (this.currentScreen == 2) {
                        // Row 0 and continueItem both start play. enterPlayScreen tells them apart
                        // by focusIndex.
                        if (this.focusIndex == 0 || this.focusIndex == GameScreen.continueItem) {
                            setScreen((byte) 3);
                        }
                        if (this.focusIndex == GameScreen.helpItem) {
                            GameScreen.pageNumber = 0;
                            // The first wrap only measures the help text, so its whole-page count
                            // can be kept before the version lines are added.
                            wrapText(GameScreen.textLines, getString(500), GameScreen.lineWidth);
                            // This counts only whole pages of the text alone; helpTextPages keeps that
                            // count before the version lines are appended.
                            GameScreen.pageCount = GameScreen.textLines.size() / GameScreen.linesPerPage;

                            GameScreen.helpTextPages = GameScreen.pageCount;

                            // Appends linesPerPage minus (lines mod (linesPerPage + 1)) '|'
                            // characters before the version block. With linesPerPage 10 and 23
                            // lines, 23 % 11 is 1, so nine are added.
                            String str = getString(500);
                            for (int count = 0; count < (GameScreen.linesPerPage) - (GameScreen.textLines.size() % (GameScreen.linesPerPage + 1)); count++) {
                                str = str + "|";
                            }
                            if (!str.endsWith("|")) {
                                str = str + "|";
                            }
                            // The version line reads the MIDlet-Version property. The demo edition
                            // adds DEMO to the name.
                            if (demoMode) {
                                str += getString(700) + ": " + midlet.getAppProperty("MIDlet-Version") + "|NOM DEMO|" + getString(701);
                            } else {
                                str += getString(700) + ": " + midlet.getAppProperty("MIDlet-Version") + "|NOM|" + getString(701);
                            }

                            // The final wrap of text plus version block replaces the measurement
                            // wrap in textLines.
                            wrapText(GameScreen.textLines, str, GameScreen.lineWidth);
                            // The page count rounds up: 23 lines with linesPerPage 10 give 2 whole
                            // pages plus one partial page, so 3.
                            GameScreen.pageCount = GameScreen.textLines.size() / GameScreen.linesPerPage;
                            if (GameScreen.textLines.size() % GameScreen.linesPerPage != 0) {
                                ++GameScreen.pageCount;
                            }
                            this.subPageOpen = 1;
                            System.out.println("max_helpLine_per_page " + GameScreen.linesPerPage);
                            System.out.println("myVector.size() " + GameScreen.textLines.size());
                        } else if (this.focusIndex == GameScreen.highScoresItem) {
                            // initHighScores builds and sorts the table each time the page opens.
                            this.subPageOpen = 1;
                            initHighScores();
                        } else if (this.focusIndex == GameScreen.optionsItem) {
                            // Options open on row 0, with the cursor moved there.
                            this.optionRow = 0;
                            this.subPageOpen = 1;
                            this.cursor.moveTo(optionRowY(this.optionRow, true));
                        } else if ((null != portalUrl) && (0 < portalUrl.length()) && (focusIndex == portalItem)) {
                            GameScreen.pageNumber = 0;
                            wrapText(GameScreen.textLines, getString(600), GameScreen.lineWidth);
                            GameScreen.pageCount = GameScreen.textLines.size() / GameScreen.linesPerPage;
                            if (GameScreen.textLines.size() % GameScreen.linesPerPage != 0) {
                                ++GameScreen.pageCount;
                            }
                            subPageOpen = 1;
                        } else if ((null != communityUrl) && (0 < communityUrl.length()) && (focusIndex == communityItem)) {
                            GameScreen.pageNumber = 0;
                            wrapText(GameScreen.textLines, getString(1200), GameScreen.lineWidth);
                            GameScreen.pageCount = GameScreen.textLines.size() / GameScreen.linesPerPage;
                            if (GameScreen.textLines.size() % GameScreen.linesPerPage != 0) {
                                ++GameScreen.pageCount;
                            }
                            subPageOpen = 1;
                        }
                    } else if (GameScreen.currentScreen == 3) {
                        // On the pause menu the background pattern and header are drawn at once,
                        // then the same help pages as on the main menu are built.
                        if (this.focusIndex == GameScreen.helpItem) {
                            drawMenuPattern(GameScreen.screenGraphics);
                            drawHeader(GameScreen.screenGraphics);
                            GameScreen.pageNumber = 0;
                            wrapText(GameScreen.textLines, this.getString(500), GameScreen.lineWidth);
                            GameScreen.pageCount = GameScreen.textLines.size() / GameScreen.linesPerPage;

                            GameScreen.helpTextPages = GameScreen.pageCount;

                            String str = this.getString(500);
                            for (int count = 0; count < (GameScreen.linesPerPage) - (GameScreen.textLines.size() % (GameScreen.linesPerPage + 1)); count++) {
                                str = str + "|";
                            }
                            if (!str.endsWith("|")) {
                                str = str + "|";
                            }
                            if (demoMode) {
                                str += getString(700) + ": " + midlet.getAppProperty("MIDlet-Version") + "|NOM DEMO|" + getString(701);
                            } else {
                                str += getString(700) + ": " + midlet.getAppProperty("MIDlet-Version") + "|NOM|" + getString(701);
                            }

                            wrapText(GameScreen.textLines, str, GameScreen.lineWidth);
                            GameScreen.pageCount = GameScreen.textLines.size() / GameScreen.linesPerPage;
                            if (GameScreen.textLines.size() % GameScreen.linesPerPage != 0) {
                                ++GameScreen.pageCount;
                            }
                            this.subPageOpen = 1;
                        } else if (this.focusIndex == GameScreen.portalItem) {
                            drawMenuPattern(GameScreen.screenGraphics);
                            drawHeader(GameScreen.screenGraphics);
                            GameScreen.pageNumber = 0;
                            wrapText(GameScreen.textLines, getString(600), GameScreen.lineWidth);
                            GameScreen.pageCount = GameScreen.textLines.size() / GameScreen.linesPerPage;
                            if (GameScreen.textLines.size() % GameScreen.linesPerPage != 0) {
                                ++GameScreen.pageCount;
                            }
                            this.subPageOpen = 1;
                        } else if (this.focusIndex == GameScreen.communityItem) {
                            drawMenuPattern(GameScreen.screenGraphics);
                            drawHeader(GameScreen.screenGraphics);
                            GameScreen.pageNumber = 0;
                            wrapText(GameScreen.textLines, getString(1200), GameScreen.lineWidth);
                            GameScreen.pageCount = GameScreen.textLines.size() / GameScreen.linesPerPage;
                            if (GameScreen.textLines.size() % GameScreen.linesPerPage != 0) {
                                ++GameScreen.pageCount;
                            }
                            this.subPageOpen = 1;
                        } else if (this.focusIndex == GameScreen.optionsItem) {
                            drawMenuPattern(GameScreen.screenGraphics);
                            drawHeader(GameScreen.screenGraphics);
                            this.optionRow = 0;
                            this.subPageOpen = 1;
                            this.cursor.moveTo(optionRowY(this.optionRow, true));
                        } else if (this.focusIndex == GameScreen.exitItem) {
                            openDialog(2);
                        }
                    }
                }
            } else if (this.subPageOpen == 1) {
                if (this.keyAction == -7) {
                    // -7 inside a sub-screen goes back to screen 2 from demoPageItem and otherwise
                    // back to the item list. Leaving the settings saves them, and leaving the
                    // score table releases it.
                    if (this.focusIndex == GameScreen.demoPageItem) {
                        setScreen((byte) 2);
                    } else {
                        this.subPageOpen = 0;
                        this.redrawPending = true;
                        if (this.focusIndex == GameScreen.optionsItem) {
                            saveGame();
                        } else if (this.focusIndex == GameScreen.highScoresItem) {
                            freeHighScores();
                        }
                        this.cursor.moveTo(itemBottom(this.focusIndex));
                    }
                    return;
                } else if (this.focusIndex == GameScreen.helpItem) {
                    if (this.keyAction == RIGHT) {
                        GameScreen.pageNumber++;
                        this.redrawPending = true;
                        // pageNumber stays within 0 to pageCount - 1, and redrawPending becomes false
                        // when a key would have moved past either end.
                        if (GameScreen.pageNumber + 1 > GameScreen.pageCount) {
                            GameScreen.pageNumber = GameScreen.pageCount - 1;
                            this.redrawPending = false;
                        }
                    } else if (this.keyAction == LEFT) {
                        GameScreen.pageNumber--;
                        this.redrawPending = true;
                        if (GameScreen.pageNumber < 0) {
                            GameScreen.pageNumber = 0;
                            this.redrawPending = false;
                        }
                    }
                } else if (this.focusIndex == GameScreen.portalItem) {
                    // Portal pages are clamped the same way as help pages, but redrawPending stays
                    // set at both ends.
                    if (this.keyAction == RIGHT) {
                        GameScreen.pageNumber++;
                        if (GameScreen.pageNumber + 1 > GameScreen.pageCount) {
                            GameScreen.pageNumber = GameScreen.pageCount - 1;
                        }
                    } else if (this.keyAction == LEFT) {
                        GameScreen.pageNumber--;
                        if (GameScreen.pageNumber < 0) {
                            GameScreen.pageNumber = 0;
                        }
                    }
                    // -6 opens the portal link. openUrl then returns to the menu screen.
                    if (this.keyAction == -6) {
                        try {
                            if ((null != portalUrl) && (0 < portalUrl.length())) {
                                openUrl(portalUrl);
                            }
                        } catch (Exception de) {
                        }
                    }
                } else if (this.focusIndex == GameScreen.communityItem) {
                    if (this.keyAction == RIGHT) {
                        GameScreen.pageNumber++;
                        if (GameScreen.pageNumber + 1 > GameScreen.pageCount) {
                            GameScreen.pageNumber = GameScreen.pageCount - 1;
                        }
                    } else if (this.keyAction == LEFT) {
                        GameScreen.pageNumber--;
                        if (GameScreen.pageNumber < 0) {
                            GameScreen.pageNumber = 0;
                        }
                    }
                    if (this.keyAction == -6) {
                        try {
                            if ((null != communityUrl) && (0 < communityUrl.length())) {
                                // A URL ending in "/" is opened unchanged. Any other URL gets
                                // game_uid and score appended as query parameters, starting with
                                // "&" if it already has a query and "?" otherwise.
                                // communityUrl is put back after openUrl, so the next press
                                // starts again from the URL in lang.txt.
                                String savedUrl = communityUrl;
                                if (!communityUrl.endsWith("/")) {
                                    if (-1 != communityUrl.indexOf("?")) {
                                        communityUrl += "&";
                                    } else {
                                        communityUrl += "?";
                                    }
                                    communityUrl = communityUrl + buildGameUid();
                                    communityUrl += "&score=" + GameScreen.highScore;
                                }
                                openUrl(communityUrl);
                                communityUrl = savedUrl;
                            }
                        } catch (Exception de) {
                        }
                    }
                } else if (this.focusIndex == GameScreen.demoPageItem) {
                    // The demo page pages like the others. It is left through -7 or by opening its
                    // link.
                    if (this.keyAction == RIGHT) {
                        GameScreen.pageNumber++;
                        if (GameScreen.pageNumber + 1 > GameScreen.pageCount) {
                            GameScreen.pageNumber = GameScreen.pageCount - 1;
                        }
                    } else if (this.keyAction == LEFT) {
                        GameScreen.pageNumber--;
                        if (GameScreen.pageNumber < 0) {
                            GameScreen.pageNumber = 0;
                        }
                    }
                    if (this.keyAction == -6) {
                        try {
                            // focusIndex moves to row 0 before openUrl, which calls setScreen(2)
                            // when the link is set.
                            this.focusIndex = 0;
                            if ((null != demoUrl) && (0 < demoUrl.length())) {
                                openUrl(demoUrl);
                            }
                        } catch (Exception de) {
                        }
                    }
                } else if (this.focusIndex == GameScreen.highScoresItem) {
                    // Score pages are clamped between 0 and scorePageCount - 1.
                    if (this.keyAction == RIGHT) {
                        this.scorePage++;
                        if (this.scorePage > this.scorePageCount - 1) {
                            this.scorePage = this.scorePageCount - 1;
                        }
                    } else if (this.keyAction == LEFT) {
                        this.scorePage--;
                        if (this.scorePage < 0) {
                            this.scorePage = 0;
                        }
                    }
                } else if (this.focusIndex == GameScreen.optionsItem) {

                    int idx = 0;
                    // the language entry is only offered when there is more than one language
                    int lastOptionRow = 3;
                    // Entries run from 0 to lastOptionRow, and entry 4 is the language setting.
                    if (2 <= GameScreen.languageNames.length) {
                        lastOptionRow = 4;
                    }
                    if (this.keyAction == UP) {
                        --this.optionRow;
                        if (this.optionRow < 0) {
                            this.optionRow = lastOptionRow;
                        }
                        this.cursor.moveTo(optionRowY(this.optionRow, true));
                    }
                    if (this.keyAction == DOWN) {
                        ++this.optionRow;
                        if (this.optionRow > lastOptionRow) {
                            this.optionRow = 0;
                        }
                        this.cursor.moveTo(optionRowY(this.optionRow, true));
                    }
                    if (this.keyAction == FIRE || this.keyAction == LEFT || this.keyAction == RIGHT || this.keyAction == -6) {
                        if (4 == this.optionRow) {
                            if (this.keyAction == FIRE || this.keyAction == RIGHT || this.keyAction == -6) {
                                languageIndex++;
                                // languageIndex counts from 1 up to languageNames.length and wraps
                                // both ways; with 3 languages, RIGHT from 3 gives 1 and LEFT from
                                // 1 gives 3.
                                if (languageNames.length < languageIndex) {
                                    languageIndex = 1;
                                }
                            } else {
                                languageIndex--;
                                if (languageIndex <= 0) {
                                    languageIndex = languageNames.length;
                                }
                            }
                            // Reloads every text section in the new language. The open menu, and
                            // during a game the level's text images, are rebuilt so they show it.
                            loadLanguageText();
                            // In the pause menu the level's bubbles, HUD and hint images are
                            // rebuilt as well, and on world 9 the speech bubbles too.
                            if (this.pauseMenuOpen) {
                                buildPauseMenu();
                                if (this.world == 9) {
                                    initBubbles(this.scene);
                                    loadBubbleImages(this.scene);
                                }
                                loadLevelIcons(this.world, this.orientation, this.mirrored);
                                createStageTitle();
                                loadHintIcon(this.shownHintIcon);
                            } else {
                                buildMenuItems();
                            }
                        } else if (this.optionRow == 0) {
                            // Row 0 toggles sound. Turning it on restarts the music for the
                            // current screen (unless the pause menu is open) and lifts volume 0 to
                            // 1.
                            soundEnabled = !soundEnabled;
                            if (!soundEnabled) {
                                stopAllSounds();
                            } else {
                                if (GameScreen.currentScreen == 2) {
                                    if (!pauseMenuOpen) {
                                        queueSound(1, true);
                                    }
                                } else if (!pauseMenuOpen) {
                                    playLevelSound(orientation);
                                }
                                if (GameScreen.volumeLevel == 0) {
                                    GameScreen.volumeLevel = 1;
                                    setVolume(GameScreen.volumeLevel);
                                }
                            }
                        } else if (this.optionRow == 3) {
                            if (this.keyAction == FIRE || this.keyAction == RIGHT || this.keyAction == -6) {
                                gameSpeed++;
                                if (gameSpeed > 3) {
                                    gameSpeed = 1;
                                }
                            }
                            if (this.keyAction == LEFT) {
                                gameSpeed--;
                                if (gameSpeed < 1) {
                                    gameSpeed = 3;
                                }
                            }
                            applyGameSpeed(GameScreen.gameSpeed);
                        } else if (this.optionRow == 2) {
                            vibrationEnabled = !vibrationEnabled;
                            // vibrate runs on every toggle of this option, whichever way it goes.
                            vibrate(500);
                        } else if (this.optionRow == 1) {
                            if (this.keyAction == FIRE || this.keyAction == -6) {
                                if (!soundEnabled) {
                                    soundEnabled = true;
                                    volumeLevel = 1;
                                    setVolume(GameScreen.volumeLevel);
                                    if (currentScreen == 2) {
                                        queueSound(1, true);
                                    } else {
                                        playLevelSound(orientation);
                                    }
                                } else {
                                    GameScreen.volumeLevel++;
                                    if (GameScreen.volumeLevel > 5) {
                                        GameScreen.volumeLevel = 0;
                                        soundEnabled = false;
                                        stopAllSounds();
                                    } else {
                                        setVolume(GameScreen.volumeLevel);
                                    }
                                }
                            }
                            if (this.keyAction == RIGHT) {
                                if (!soundEnabled) {
                                    soundEnabled = true;
                                    volumeLevel = 1;
                                    setVolume(GameScreen.volumeLevel);
                                    if (currentScreen == 2) {
                                        queueSound(1, true);
                                    } else {
                                        playLevelSound(orientation);
                                    }
                                } else {
                                    GameScreen.volumeLevel++;
                                    if (GameScreen.volumeLevel > 5) {
                                        GameScreen.volumeLevel = 5;
                                    }
                                    setVolume(GameScreen.volumeLevel);
                                }
                            }
                            if (this.keyAction == LEFT) {
                                GameScreen.volumeLevel--;
                                if (GameScreen.volumeLevel <= 0) {
                                    GameScreen.volumeLevel = 0;
                                    soundEnabled = false;
                                    stopAllSounds();
                                } else {
                                    setVolume(GameScreen.volumeLevel);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Marks the key as used on the paths that reach the end.
        GameScreen.keyAction = 0;
    }

    /**
     * The uid is "game_uid=" followed by 32 hex digits: all 16 of firstStartMillis, then the low 8
     * of firstKeyMillis and of randomId, which are their low 32 bits.
     */
    private String buildGameUid() {
        String str = "game_uid=";
        str = str + formatHex(GameScreen.firstStartMillis, 0);
        str = str + formatHex(GameScreen.firstKeyMillis, 8);
        str = str + formatHex(GameScreen.randomId, 8);
        return str;
    }

    // lowercase hex of the value, dropping the given number of leading digits
    private String formatHex(long value, int skipDigits) {
        String hexDigits = "0123456789abcdef";
        String result = "";
        // skipDigits becomes the position of the highest digit kept. formatHex(255, 14) starts at digit 1
        // and gives "ff", while a drop of 0 gives all 16 digits with leading zeros. Dropped digits
        // are discarded even when they are not zero.
        for (skipDigits = 15 - skipDigits; 0 <= skipDigits; ) {
            result = result + hexDigits.charAt((int) (value >> (skipDigits * 4) & 0xF));
            skipDigits--;
        }
        return result;
    }

    /**
     * Widens the dirty area to the whole screen and requests a repaint. run calls it every frame,
     * so every frame repaints the whole screen.
     */
    public final synchronized void markAllDirty() {
        GameScreen.dirtyMinX = 0;
        GameScreen.dirtyMinY = 0;
        GameScreen.dirtyMaxX = GameScreen.screenWidth - 1;
        GameScreen.dirtyMaxY = GameScreen.screenHeight - 1;
        needsRepaint = true;
    }

	
	/**
	 * Runs on the platform paint thread, but does real work only while run has cleared paintLocked
	 * around its repaint call. It copies the background image and draws each screen's overlay on
	 * top.
	 */
	public final synchronized void paint(Graphics g) {
		// Kept even while locked, so init can detect the first paint.
		backBuffer = g;
		// painting only happens while the game loop has released the lock
		if (paintLocked) {
			return;
		}
		// Every screen starts with the clip computed by updateClip, and some widen it to the full
		// screen.
		backBuffer.setClip(clipX, clipY, clipW, clipH);
		switch (currentScreen) {
		case 0:
			// The loading screen copies the logo image on its first frame and then redraws the
			// progress bar each frame.
			if (screenFrames > 0) {
				backBuffer.setClip(0, 0, screenWidth, screenHeight);
				if ((screenFrames == 1) || (dirty)) {
					GraphicsUtil.drawImageIfPresent(backBuffer, 0, 0, backgroundImage);
				}
				drawProgressBar(backBuffer, loadStage);
			}
			break;
		case 1: {
				backBuffer.setClip(0, 0, screenWidth, screenHeight);
				// The title copies its full image on its first paint. After that only the animated
				// sprite and the soft key are drawn.
				if ((screenFrames == 0) || (dirty)) {
					GraphicsUtil.drawImageIfPresent(backBuffer, 0, 0, backgroundImage);
				}
				int y = 0;
				// On narrow screens the demo title moves the animated sprite 22 px up.
				if ((demoMode) && (screenWidth <= 132)) {
					y = -22;
				}
				// The sprite's area is filled with the background color first, so the previous
				// frame does not show through.
				GraphicsUtil.fillRectColor(backBuffer, centerX - 12, centerY - 14, 24, 26, bgColor);
				// Frame 4 + screenFrames % 3 cycles through 4, 5 and 6 as frames pass.
				drawSpriteDefault(titleSprite, centerX, centerY + 9 + y, 4 + screenFrames % 3);
				setSoftKeyLabels(getString(200), null);
				drawLeftSoftKey();
				
			}
			break;
		case 2:
			GraphicsUtil.drawImageIfPresent(backBuffer, 0, 0, backgroundImage);
			drawMenuOverlay(backBuffer);
			break;
		case 3:
			paintScreen(backBuffer);
			if ((3 <= introPhase) && (screenState == 6)) {
				setSoftKeyLabels(getString(200), null);
				drawLeftSoftKey();
			}
			break;
		// The sound prompt rewraps string 900 on every paint, and its background follows
		// colorPhase.
		case 5:
			{
			if (screenFrames == 1) {
				// On the first frame the layer contents are drawn through LayerUtil before the
				// prompt.
				LayerUtil.draw(backBuffer);
			}
			tickAnimation();
			int i = colorFor(colorPhase);

			GraphicsUtil.fillRectColor(backBuffer, 0, 0, screenWidth, screenHeight, i);

			wrapText(textLines, getString(900), lineWidth);
			for (int i2 = 0; i2 < textLines.size(); i2++) {
				setFontPalette(font, 0);
				drawText(font, backBuffer, (String)textLines.elementAt(i2), centerX, centerY + i2 * lineHeight, 33);
			}
			
			setSoftKeyLabels(getString(203), getString(204));
			drawLeftSoftKey();

			drawRightSoftKey();
			}
			break;
		// The splash image was drawn into the background image by setScreen(100).
		case 100:
			backBuffer.setClip(0, 0, screenWidth, screenHeight);
			GraphicsUtil.drawImageIfPresent(backBuffer, 0, 0, backgroundImage);
			break;
		case 101:
			GraphicsUtil.drawImageIfPresent(backBuffer, 0, 0, backgroundImage);
			paintLanguageScreen(backBuffer);

			break;
		default:
			break;
		}
		// dirty asks for one full redraw, so it is cleared once that paint is done.
		dirty = false;
	}

	// turns the collected dirty bounds into the clip rectangle and resets them
	public final synchronized void updateClip()
	{
		// Worked case: after markAllDirty on a 176 by 208 screen the clip is 0, 0, 176, 208. After
		// the reset, the minimums sit at the screen size and the maximums at 0, so the next
		// markAllDirty or widening starts from an empty area.
		clipX = dirtyMinX;
		clipY = dirtyMinY;
		clipW = (dirtyMaxX - dirtyMinX + 1);
		clipH = (dirtyMaxY - dirtyMinY + 1);
		dirtyMinX = screenWidth;
		dirtyMinY = screenHeight;
		dirtyMaxY = 0;
		dirtyMaxX = 0;
	}
	
	/**
	 * Yields and then sleeps for ms. run's wait loop calls it with 0 until the frame time has
	 * passed, and any interruption is only printed.
	 */
	public final void sleepMillis(long ms)
	{
		try
		{
			Thread.yield();
			Thread.sleep(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The game loop: init and the splash screen, then one frame per pass until running is false,
	 * when the MIDlet is told to exit.
	 */
	public final void run()
	{
		init();
		setScreen((byte)100);
		while (true) {
			if (!running) break;
			// The resume is handled only once the canvas is visible again.
			if ((resumePending) && (isShown())) {
				resumePending = false;
				if ((resumeCount > 1) && (soundEnabled)) {
					musicResumePending = true;
					System.out.println(" flg_resumeSnd #2 ");
				}
			}
			if (!resumePending) {
				// Pending resumes become queued music first, then the key for this frame is read
				// before any screen logic runs.
				checkSoundResume();
				resumeSound();
				processPendingKey();

				tickStartMillis = System.currentTimeMillis();
				// The screen at the start of the frame, used below to tell whether setScreen ran.
				frameScreen = currentScreen;
				
				
				switch (currentScreen) {
				case 0:
					updateLoadingScreen();
					break;
				case 1:
					updateTitleScreen();
					break;
				case 2:
					renderIfReady();
           			break;
				case 3:
					updateState();
					break;
				case 100:
					markAllDirty();
					// The first frame only moves the value from 0 to 1, so the splash is painted
					// before the slow loading below.
					if (0L == loadStartMillis) {
						loadStartMillis = 1L;
					} else {
						// On the second frame settings, language and fonts load, and the stored
						// time then times the splash.
						if (1L == loadStartMillis) {
							loadStartMillis = System.currentTimeMillis();
							
							loadGame();
							
							// askLanguage ends up true only when several languages exist and none
							// was saved.
							askLanguage = false;
							if (!checkLanguage()) {
								askLanguage = true;
								if (languageIndex == 0) {
									languageIndex = 1;
								}
								loadLanguageText();
							} else {
								loadLanguageText();
							}
							
							smallFont = new TextFont(new byte[][] {{0, 0, 0, -8, -8, -8, 113, -77, -118, 60}, {0, 0, 0, -8, -8, -8, 113, -77, -118, 60}}); 
							font = new TextFont(new byte[][] {{0, 0, 0, -8, -8, -8, 113, -77, -118, 60}, {0, 0, 0, 0, 0, 0, -91, 103, -71, -49}, {0, 0, 0, -103, -103, -103, 126, -11, 32, 3}});
							largeFont = new TextFont(new byte[][] {{0, 0, 0, -8, -8, -8, 113, -77, -118, 60}, {0, 0, 0, 0, 0, 0, -91, 103, -71, -49}}); 
							
							
							smallFont.load("sfont.png", "sfont.bin");
							font.load(null, null);
							largeFont.load("lfont.png", "lfont.bin");
							// Layout is computed again now that font exists, because lineHeight
							// and linesPerPage depend on it.
							layoutScreen();
							
						} else if (2500L < System.currentTimeMillis() - loadStartMillis)
				              {
				              	
				                // After 2.5 s of splash the loading screen starts, and its first
				                // frame runs at once.
				                setScreen((byte)0);
				               
				                updateLoadingScreen();
				              }
					}
					break;
				case 101:
					drawLanguageItems();
					
					break;
				default:
					break;
				}
				// Audio queued during this frame's logic starts now, music before the effect.
				flushSoundQueue();
				markAllDirty();
				if (needsRepaint) {
					needsRepaint = false;
          			// paint draws only inside this window. Outside it, paint just records the
          			// Graphics and returns.
          			paintLocked = false;
          			updateClip();
					repaint(clipX, clipY, clipW, clipH);
					serviceRepaints();
					paintLocked = true;
					
					
				}
				// screenFrames counts the frames spent on one screen; it is not advanced on a frame
				// in which the screen changed.
				if (currentScreen == frameScreen) {
					// A frame that changed screens leaves screenFrames at the 0 that setScreen
					// set.
					screenFrames++;
				}
				
				// The 50 ms floor caps the loop at 20 frames per second, whatever fps says.
				frameDelay = (1000 / fps);
				if (frameDelay < 50)
					frameDelay = 50;
				// Waits by yielding repeatedly until the frame time is used up.
				while (System.currentTimeMillis() - tickStartMillis < frameDelay) {
					sleepMillis(0L);
				}
				
				frameCount++;
			}
		}
		// Reached only after quitApp has cleared running.
		midlet.exitApp();
	}


	/**
	 * Reads a whole resource into a growing buffer. The array is not trimmed, so it ends with zero
	 * padding. A 5000-byte file grows the buffer from 1 to 4097 to 8193 bytes, and all 8193 are
	 * returned. A missing resource or a read error gives null.
	 */
	public final byte[] readResource(String name)
	{
		try
		{
			InputStream is = null;
			byte[] bin = null;
			int len = 0;
			is = getClass().getResourceAsStream(name);
			if (is == null) {
				return null;
			}
			bin = new byte[1];
			int offset = 0;
			while ((len = is.read(bin, offset, bin.length - offset)) != -1) {
				offset += len;
				if (offset != bin.length) continue;
				byte[] newBin = new byte[bin.length + 4096];
				System.arraycopy(bin, 0, newBin, 0, offset);
				bin = newBin;
			}
			is.close();
			return bin;
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Writes settings, progress, scores and identity as record 1. If the store is new, progress is
	 * first reset to defaults. Returns false if any step fails. The finally block closes
	 * everything and collects garbage in every case.
	 */
	public final boolean saveGame()
	{
		
		RecordStore rs = null;
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		Calendar cal = null;
		try {
			rs = RecordStore.openRecordStore(recordStoreName, true);
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			byte b;
			// An empty store means a first run: progress, scores and volume go back to defaults,
			// and today becomes saveDate.
			if (rs.getNumRecords() == 0)
			{
				world = 0;
				score = 0;
				invincibilityGiven = false;
				worldStartScore = 0;
				lifeCount = 1;
				energy = 100;
				volumeLevel = 3;
				highScore = 0;
			
				cal = Calendar.getInstance();
				// Calendar months count from 0, hence the + 1. The result reads as year * 10000 +
				// month * 100 + day.
				saveDate = (cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH));
				topScores = new int[10];
			}
			byte[] record = null;
			try {
				// Layout: five bytes, then four ints, ten ints, three longs and one boolean, 86
				// bytes in all. loadGame reads the same order, so the two must change together.
				b = (byte)(soundEnabled ? 1 : 0);
				dos.writeByte(b);
				dos.writeByte(gameSpeed);
				b = (byte)(vibrationEnabled ? 1 : 0);
				dos.writeByte(b);
				// The language stored is whatever languageIndex holds now.
				savedLanguage = languageIndex;
				dos.writeByte(savedLanguage);
				dos.writeByte(volumeLevel);
				dos.writeInt(world);
				dos.writeInt(worldStartScore);
				dos.writeInt(highScore);
				dos.writeInt(saveDate);
				for (int i = 0; i < 10; i++) {
					dos.writeInt(topScores[i]);
				}

				dos.writeLong(firstStartMillis);
				dos.writeLong(firstKeyMillis);
				dos.writeLong(randomId);
				dos.writeBoolean(invincibilityGiven);

				dos.flush();
				record = bos.toByteArray();
				// Record 1 does not exist in a new store, so setRecord throws
				// InvalidRecordIDException and the handler adds the bytes as the store's first
				// record.
				rs.setRecord(1, record, 0, record.length);
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
				rs.addRecord(record, 0, record.length);
			}
		} catch (Exception ex) {
			return false;
		} finally {
			try {
				if (null != rs)
					rs.closeRecordStore();
				if (null != dos)
					dos.close();
			} catch (Exception e) {
			}finally{
				pauseAndCollect();
			}
		}
		return true;
	}

	 /**
	  * Reads record 1 in the order saveGame writes it. Any failure, such as a missing record or a
	  * short one, returns false, and fields read before the failure keep their new values.
	  */
	 public final boolean loadGame()
	 {
		RecordStore rs = null;
		DataInputStream dis = null;
		byte[] record = null;
		try {
			rs = RecordStore.openRecordStore(recordStoreName, true);
			record = rs.getRecord(1);
			dis = new DataInputStream(new ByteArrayInputStream(record));
			soundEnabled = (dis.readByte() == 1);
			gameSpeed = dis.readByte();
			vibrationEnabled = (dis.readByte() == 1);
			savedLanguage = dis.readByte();
			// The saved language becomes the current one. 0 means none has been chosen yet.
			languageIndex = savedLanguage;
			volumeLevel = dis.readByte();
			world = dis.readInt();
			worldStartScore = dis.readInt();
			highScore = dis.readInt();
			saveDate = dis.readInt();
			for (int i = 0; i < 10; i++) {
				topScores[i] = dis.readInt();
			}
			firstStartMillis = dis.readLong();
			firstKeyMillis = dis.readLong();
			randomId = dis.readLong();
			invincibilityGiven = dis.readBoolean();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			try {
				if (null != rs)
					rs.closeRecordStore();
				if (null != dis)
					dis.close();
			} catch (Exception e) {
			}finally{
				pauseAndCollect();
			}
		}
		return true;
	 }

  /**
   * A bad id or a missing section yields a placeholder text containing the id, rather than an
   * exception.
   */
  public final String getString(int id) {
    try {
      return menuTexts[(id / 100)][(id % 100)];
    } catch (Exception ex) {
    }
    return "warnning " + id;
  }
  
  /**
   * Clears vec, fills it with the lines that font.wrap returns for width w, and returns the line
   * count. It uses the static font, so the fonts must be loaded first.
   */
  public static final int wrapText(Vector vec,String text,int w)
  {
 	 vec.removeAllElements();
     int i;
     String[][] str = font.wrap(text, w, 10000);
     for (i = 0; i < str[0].length;i++)
     {
         vec.addElement( str[0][i] );
     }  
	 return vec.size();
  }
  
	/**
	 * Clamps to 1 to 5 and sends the player a value in steps of 20, so level 3 is 60. A level of 0
	 * is sent as 1, which is 20.
	 */
	public final void setVolume(int level)
	{
		if (level > 5)
			level = 5;
		if (level < 1)
			level = 1;
		if (null != soundPlayer) {
			soundPlayer.setVolume(level * 20);
		}
	}

	/**
	 * Stops the effect channel and plays effect id once, if sound is on. For ids 15 to 18 the id
	 * actually played comes from soundIds, which is switched after each use.
	 */
	public final void playSound(int id)
	{
		if (soundEnabled) {
			try {
				soundPlayer.stopSecondary();
				int index = id;
				
				// these effects alternate between two variants on each play
				if ((id == 15) || (id == 16) || (id == 17) || (id == 18)) {
					id = soundIds[index];
					
					// From the 19 that loadSoundList stores, effect 15 plays 19, then 15, then 19
					// again, alternating on every call.
					if (soundIds[index] == index + 4) {
						soundIds[index] = index;
					}
					else if (soundIds[index] == index) {
						soundIds[index] = index + 4;
					}
				}
				
				soundPlayer.playOnce(id);
			} catch (Exception ex) {}
		}
	}

	/**
	 * Negative ids are ignored. A later call in the same frame replaces an earlier one.
	 */
	public final void queueSoundEffect(int id)
	{
		if (id < 0) {
			return;
		}
		queuedEffect = id;
	}

	/**
	 * Stops both channels and drops any queued music and effect.
	 */
	public final void stopSound()
	{
		System.out.println(" stopSound");
		soundPlayer.stopSecondary();
		clearSound();
		queuedEffect = -1;
	}

	public final void stopAllSounds() {
		stopSound();
	}

	/**
	 * Replaces the current music: the old track stops, and the new one loops or plays once.
	 */
	public final void startSound(int id, boolean repeat) {
		if (soundEnabled)
		{
			clearSound();
			currentSound = id;
			if (repeat) {
				soundPlayer.playLoop(currentSound);
			} else {
				soundPlayer.playOnce(currentSound);
			}
		}
	}

	/**
	 * Queued music starts at the end of the frame. A later call in the same frame replaces an
	 * earlier one.
	 */
	public final void queueSound(int id, boolean repeat) {
		queuedSound = id;
		queuedLoop = repeat;
	}

	/**
	 * Stops the music channel and forgets both the current and the queued track.
	 */
	public final void clearSound() {
		soundPlayer.stopPrimary();
		currentSound = -1;
		queuedSound = -1;
	}

	/**
	 * Called once per frame at the end of run. Music starts before the effect. With sound off both
	 * queues are emptied, so nothing queued while muted plays later.
	 */
	public final void flushSoundQueue()
	{
		if (soundPlayer == null)
			return;
		if (!soundEnabled) {
			queuedSound = -1;
			queuedEffect = -1;
			return;
		}
		if (queuedSound >= 0) {
			startSound(queuedSound, queuedLoop);
			queuedSound = -1;
			queuedLoop = false;
		}
		if (queuedEffect >= 0) {
			playSound(queuedEffect);
			queuedEffect = -1;
		}
	}

	/**
	 * The player must exist before flushSoundQueue, clearSound or setVolume touch it.
	 */
	public static final void createSoundPlayer() {
		soundPlayer = new SoundPlayer();
	}

	/**
	 * Loading stage 1 calls this with false, which only collects garbage. Stage 2 loads the source
	 * list from the list section of snd.txt.
	 */
	public final void loadSoundList(boolean load) {
		if (load) {
			try {
				ResourceFile res = new ResourceFile("/snd.txt");
				soundPlayer.loadSources(res.getSection("list"));
				res.close();
				// Seeds the alternating effect ids: 15 to 18 start on 19 to 22.
				soundIds[15] = 19;
				soundIds[16] = 20;
				soundIds[17] = 21;
				soundIds[18] = 22;
			} catch (Exception ex) {}
		}
		pauseAndCollect();
	}

	/**
	 * A sound-sequence variant overrides the track. Otherwise index 0 to 3 picks tracks 2 to 5,
	 * and any other value queues nothing.
	 */
	public final void playLevelSound(int index) {
		if (soundVariant1) {
			queueSound(23, true);
		}
		else if (soundVariant2) {
			queueSound(24, true);
		}
		else if (index == 0) {
			queueSound(2, true);
		}
		else if (index == 1) {
			queueSound(3, true);
		}
		else if (index == 2) {
			queueSound(4, true);
		}
		else if (index == 3) {
			queueSound(5, true);
		}
	}

	/**
	 * Only marks that music should come back. Nothing is marked while sound is off, a dialog or
	 * the pause menu is open, or input is locked.
	 */
	public final void checkSoundResume() {
		if (!soundEnabled)
			return;
		if ((dialogState != 0) || (pauseMenuOpen) || (inputLocked)) {
			return;
		}
		musicResumePending = true;
	}

	/**
	 * While musicResumePending is set and nothing is playing, queues the track for the current
	 * screen. The flag is not cleared here, so the track is queued again whenever the music
	 * channel stops.
	 */
	public final void resumeSound() {
		if (!musicResumePending) {
			return;
		}
		if (!soundEnabled) {
			return;
		}
		if (soundPlayer.getPrimaryState() == Player.STARTED)
		{
			return;
		}
		if (currentScreen == 1) {
			queueSound(0, true);
		} else if (currentScreen == 2) {
			queueSound(1, true);
		} else if (currentScreen == 3) {
			if (screenState == 2) {
				if (sceneEvent != 0) {
					playLevelSound(orientation);
				}
			} else if (screenState == 4) {
				queueSound(6, false);
			}
		} else if ((currentScreen == 11) || (currentScreen == 12)) {
			queueSound(1, true);
		}
	}

	/**
	 * Stops any running vibration, waits 10 ms, then starts a new one lasting duration
	 * milliseconds. Errors are ignored.
	 */
	public final void vibrate(int duration)
	{
		if (!vibrationEnabled) {
			return;
		}
		try {
			Display.getDisplay(midlet).vibrate(0);
			Thread.sleep(10L);
			Display.getDisplay(midlet).vibrate(duration);
		} catch (Exception ex) {}
	}

	/**
	 * The top 16 bits of nextInt are split into range buckets. With range 20 each bucket is 65535
	 * / 20 + 1 = 3277 wide, so the largest value 65535 gives 19.
	 */
	public static final int randomInt(int range) {
		// range must be from 1 to 65535 (0 throws); the result is from 0 to range - 1.
		return (random.nextInt() >>> 16 & 0xffff) / (65535 / range + 1);
	}

	public static final void copyArray(Object dest, int destPos, Object src, int srcPos, int length) {
		// Same as System.arraycopy, but with the destination first.
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	// true once per second
	public final boolean secondElapsed() {
		lastCheckTime = System.currentTimeMillis();
		if (lastCheckTime >= lastSecondMillis + 1000L) {
			lastSecondMillis = lastCheckTime;
			return true;
		}
		return false;
	}

	/**
	 * Doubles a value (value * 200 / 100), and 0 returns 0 directly. Most layout and world
	 * distances pass through it, so scale(10) is 20.
	 */
	public static final int scale(int value) {
		if (value == 0) {
			return 0;
		}
		return value * 200 / 100;
	}

	/**
	 * y of the first of count rows spaced spacing apart around the screen centre. Five rows 10
	 * apart on a 208 px screen start at 104 - 20 = 84.
	 */
	public final int centeredStart(int count, int spacing) {
		return screenHeight / 2 - spacing * (count - 1) / 2;
	}

	/**
	 * Byte 0 is the world count, then comes one little-endian 4-byte offset per world. Bytes 10 01
	 * 00 00 give offset 0x110, which is 272.
	 */
	public final void loadResourceTable(String name) {
		resourceData = readResource(name);
		worldCount = resourceData[0] & 0xff;
		worldOffsets = new int[worldCount];
		int pos = 0;
		for (int i = 0; i < worldCount; i++) {
			worldOffsets[i] = resourceData[++pos] & 0xff | (resourceData[++pos] & 0xff) << 8 | (resourceData[++pos] & 0xff) << 16
					| (resourceData[++pos] & 0xff) << 24;
		}
	}

	/**
	 * Drops the current scene's bytes and event arrays. The world table stays.
	 */
	public final void clearScene() {
		sceneData = null;
		eventTypes = null;
		eventX = null;
		eventY = null;
	}

	/**
	 * At the world's offset one count byte is followed by the scenes. Only scene sceneIndex is
	 * copied into sceneData, and sceneCount is updated as a side effect.
	 */
	public final void readScene(int worldIndex, int sceneIndex) {
		int offset = worldOffsets[worldIndex];
		sceneCount = resourceData[offset] & 0xff;
		int[] starts = new int[sceneCount];
		int[] counts = new int[sceneCount];
		int[] sizes = new int[sceneCount];
		// Frames are laid out one after another, each a 4-byte header whose byte 3 holds the entry
		// count, then 4 bytes per entry; e.g. 5 entries take 24 bytes. A scene's start is known
		// only by walking the sizes of all scenes before it. sceneIndex must be below sceneCount.
		starts[0] = offset + 1;
		for (int i = 0; i < sceneCount; i++) {
			counts[i] = resourceData[starts[i] + 3] & 0xff;
			sizes[i] = 4 + 4 * counts[i];
			if (i < sceneCount - 1) {
				starts[i + 1] = starts[i] + sizes[i];
			}
		}
		sceneData = new byte[sizes[sceneIndex]];
		copyArray(sceneData, 0, resourceData, starts[sceneIndex], sizes[sceneIndex]);
	}

	public final void parseScene() {
		// Header bytes 0 and 1 hold the width low byte first, byte 2 holds the mirror flag in the
		// high nibble and orientation in the low nibble; for orientation 1 or 3 the width is measured
		// against the screen height.
		mapWidth = sceneData[0] & 0xff | (sceneData[1] & 0xff) << 8;
		mapWidth = scale(mapWidth);
		mirrored = (sceneData[2] & 0xf0) >> 4 == 1;
		orientation = sceneData[2] & 0xf;
		int minWidth = screenWidth;
		if (orientation == 1 || orientation == 3) {
			minWidth = screenHeight;
		}
		boolean widened = false;
		if (mapWidth < minWidth) {
			mapWidth = minWidth;
			widened = true;
		}
		eventCount = sceneData[3] & 0xff;
		eventY = null;
		eventX = null;
		eventTypes = null;
		eventTypes = new int[eventCount];
		eventX = new int[eventCount];
		eventY = new int[eventCount];
		for (int i = 0; i < eventCount; i++) {
			// Each event is 4 bytes: type, x high, x low, y. The high byte counts units of 120, so
			// high 2 and low 15 give 255, which scale doubles to 510.
			int base = 4 + 4 * i;
			eventTypes[i] = sceneData[base] & 0xff;
			int high = sceneData[base + 1] & 0xff;
			eventX[i] = high * 120 + (sceneData[base + 2] & 0xff);
			eventY[i] = sceneData[base + 3] & 0xff;
			eventX[i] = scale(eventX[i]);
			// On a widened, unmirrored map, types 21 and 39 are moved to 20 px before the right
			// end.
			if ((eventTypes[i] == 21 || eventTypes[i] == 39) && !mirrored && widened) {
				eventX[i] = mapWidth - 20;
			}
			eventY[i] = scale(eventY[i]);
			// Mirroring flips x around mapWidth after scaling, so an event at 40 on a 400 px map
			// ends up at 360.
			if (mirrored) {
				eventX[i] = mapWidth - eventX[i];
			}
		}
	}

	/**
	 * World position to screen x: subtract scrollOffset, add the frame offset dx, subtract dy from
	 * y, then rotate by dir.
	 */
	public final int screenXOffset(int x, int y, byte dx, byte dy, int dir) {
		return rotateCoordX(x + dx - scrollOffset, y - dy, dir);
	}

	/**
	 * Like screenXOffset without a frame offset.
	 */
	public final int screenX(int x, int y, int dir) {
		return rotateCoordX(x - scrollOffset, y, dir);
	}

	public final int screenYOffset(int x, int y, byte dx, byte dy, int dir) {
		return rotateCoordY(x + dx - scrollOffset, y - dy, dir);
	}

	public final int screenY(int x, int y, int dir) {
		return rotateCoordY(x - scrollOffset, y, dir);
	}

	/**
	 * In dirs 0 and 2 a flip mirrors x across the screen width. In dirs 1 and 3 the flip is
	 * applied to y instead, in the Y variants.
	 */
	public final int screenXOffsetMirrored(int x, int y, byte dx, byte dy, int dir, boolean flip) {
		int sx = screenXOffset(x, y, dx, dy, dir);
		if (flip && (dir == 0 || dir == 2)) {
			sx = screenWidth - sx;
		}
		return sx;
	}

	public final int screenXMirrored(int x, int y, int dir, boolean flip) {
		int sx = screenX(x, y, dir);
		if (flip && (dir == 0 || dir == 2)) {
			sx = screenWidth - sx;
		}
		return sx;
	}

	public final int screenYOffsetMirrored(int x, int y, byte dx, byte dy, int dir, boolean flip) {
		int sy = screenYOffset(x, y, dx, dy, dir);
		if (flip && (dir == 1 || dir == 3)) {
			sy = screenHeight - sy;
		}
		return sy;
	}

  public final int screenYMirrored(int x, int y, int dir, boolean flip) {
        int py = this.screenY(x, y, dir);
        if (flip && (dir == 1 || dir == 3)) {
            py = GameScreen.screenHeight - py;
        }
        return py;
    }

  /**
   * Maps view coordinates (x along the track, y up from the ground side) to screen pixels. dir 0
   * gives (x, screenHeight - y), 1 gives (screenWidth - y, screenHeight - x), 2 gives (screenWidth
   * - x, y) and 3 gives (y, x). rotateCoordY supplies the second value of each pair.
   */
  public final int rotateCoordX(int x, int y, int dir) {
        if (dir == 1) {
            return GameScreen.screenWidth - y;
        }
        if (dir == 2) {
            return GameScreen.screenWidth - x;
        }
        if (dir == 3) {
            return y;
        }
        return x;
    }

  /**
   * The y half of the mapping in rotateCoordX. Any dir other than 1, 2 or 3 counts as 0.
   */
  public final int rotateCoordY(int x, int y, int dir) {
        if (dir == 1) {
            return GameScreen.screenHeight - x;
        }
        if (dir == 2) {
            return y;
        }
        if (dir == 3) {
            return x;
        }
        return GameScreen.screenHeight - y;
    }

  /**
   * dir * 90 plus a flip bit: 8192 for dirs 0 and 2, 16384 for dirs 1 and 3. transformCode decodes
   * it. Dir 1 flipped gives 90 | 16384 = 16474.
   */
  public final int rotationCode(int dir, boolean flip) {
        int code = dir * 90;
        if (flip) {
            code |= dir == 0 || dir == 2 ? 8192 : 16384;
        }
        return code;
    }

  /**
   * These are MIDP Graphics anchors: 20 is TOP|LEFT, 36 BOTTOM|LEFT, 40 BOTTOM|RIGHT and 24
   * TOP|RIGHT.
   */
  public final int anchorFor(int dir, boolean flip) {
        int anchor = 20;
        if (dir == 1) {
            anchor = 36;
        }
        if (dir == 2) {
            anchor = 40;
        }
        if (dir == 3) {
            anchor = 24;
        }
        // A flipped dir takes the unflipped anchor of the previous dir: flipped 0 uses dir 3's 24,
        // flipped 1 uses dir 0's 20. Dirs outside 0..3 give 20 either way.
        if (flip) {
            if (dir == 0) {
                anchor = 24;
            } else if (dir == 1) {
                anchor = 20;
            } else if (dir == 2) {
                anchor = 36;
            } else if (dir == 3) {
                anchor = 40;
            }
        }
        return anchor;
    }

  // Maps a rotation angle (low 12 bits) plus flip flags (0x2000 / 0x4000) to a transform index 0..7
  public final int transformCode(int code) {
        int transform = 0;
        int flip = code & 0xF000;
        int rotation = code & 0xFFF;
        // 90 and 270 are swapped before lookup, so code 90 gives transform 6 and code 270 gives
        // transform 5. 180 gives 3 and 0 gives 0.
        if (rotation == 90) {
            rotation = 270;
        } else if (rotation == 270) {
            rotation = 90;
        }
        transform = 0;
        if (rotation == 90) {
            transform = 5;
        } else if (rotation == 180) {
            transform = 3;
        } else if (rotation == 270) {
            transform = 6;
        }
        // With flip bit 8192, rotations 0, 90, 180 and 270 give 2, 4, 1 and 7. Bit 16384 gives 1,
        // 7, 2 and 4. Both bits together (24576) give 3, 6, 0 and 5.
        if (flip == 8192) {
            switch (rotation) {
                case 0: {
                    transform = 2;
                    break;
                }
                case 90: {
                    transform = 4;
                    break;
                }
                case 180: {
                    transform = 1;
                    break;
                }
                case 270: {
                    transform = 7;
                }
            }
        } else if (flip == 16384) {
            switch (rotation) {
                case 0: {
                    transform = 1;
                    break;
                }
                case 90: {
                    transform = 7;
                    break;
                }
                case 180: {
                    transform = 2;
                    break;
                }
                case 270: {
                    transform = 4;
                }
            }
        } else if (flip == 24576) {
            switch (rotation) {
                case 0: {
                    transform = 3;
                    break;
                }
                case 90: {
                    transform = 6;
                    break;
                }
                case 180: {
                    transform = 0;
                    break;
                }
                case 270: {
                    transform = 5;
                }
            }
        }
        return transform;
    }

  /**
   * Pulls x one pixel left for dir 3, and shiftY pulls y one pixel up for dir 2. Dirs above 3
   * count as 0, so drawGate's orientation + 1 of 4 shifts nothing.
   */
  public final int shiftX(int x, int dir) {
        if (dir > 3) {
            dir = 0;
        }
        if (dir == 3) {
            return x - 1;
        }
        return x;
    }

  public final int shiftY(int y, int dir) {
        if (dir > 3) {
            dir = 0;
        }
        if (dir == 2) {
            return y - 1;
        }
        return y;
    }

  /**
   * Draws a 130 px bar at centerY + 75. The filled length is 128 / loadStageCount * stagesDone
   * with integer division, so with 12 stages each stage adds 10 px and only the final stage jumps
   * to the full 128.
   */
  public final void drawProgressBar(Graphics g, int stagesDone) {
        int x = (GameScreen.screenWidth - 130) / 2;
        int y = GameScreen.centerY + 75;
        GraphicsUtil.drawFrameColor(g, x, y, 130, 10, 7190016);
        int len = 128 / this.loadStageCount * stagesDone;
        if (stagesDone == this.loadStageCount) {
            len = 128;
        }
        GraphicsUtil.fillRectColor(g, x + 1, y + 1, len, 8, 9624320);
        // Light lines along the top and left of the filled part, and a darker line below them.
        GraphicsUtil.fillRectColor(g, x + 2, y + 1, len - 2, 1, 16777215);
        GraphicsUtil.fillRectColor(g, x + 1, y + 2, 1, 6, 16777215);
        GraphicsUtil.fillRectColor(g, x + 2, y + 4, len - 2, 1, 9614848);
        // The unfilled rest of the bar is drawn in a dark color.
        GraphicsUtil.fillRectColor(g, x + 1 + len, y + 1, 128 - len, 8, 2377984);
    }

  /**
   * Frame 0 draws the logo into the background image, frame 1 resets the stage counter, and each
   * later frame loads one stage. When the last stage is done, the language menu or the sound
   * prompt follows.
   */
  public final void updateLoadingScreen() {
        if (GameScreen.screenFrames == 0) {
            GraphicsUtil.clearRect(GameScreen.screenGraphics, GameScreen.screenWidth, GameScreen.screenHeight);
            this.drawSpriteFrameOn(GameScreen.screenGraphics, this.logoSprite, GameScreen.centerX, GameScreen.centerY, 0, 3);
        } else if (GameScreen.screenFrames == 1) {
            this.markAllDirty();
            this.loadStage = 0;
        } else if (this.advanceStage()) {
            // Once loading finishes, screen 101 is started when askLanguage is set, otherwise screen
            // 5.
            LayerUtil.draw(GameScreen.backBuffer);
            if (GameScreen.askLanguage) {
                this.setScreen((byte) 101);
            } else {
                this.setScreen((byte) 5);
            }
        }
    }

  // Loads one resource group per call; returns true once all stages are done
  public final boolean advanceStage() {
        if (this.loadStage == 0) {
            GameScreen.textLines = new Vector();
            this.pauseAndCollect();
            this.loadTitle();
        } else if (this.loadStage == 1) {
            // Stage 1 only collects garbage, and stage 2 loads the sound list.
            this.loadSoundList(false);
        } else if (this.loadStage == 2) {
            this.loadSoundList(true);
        } else if (this.loadStage == 3) {
            GraphicsUtil.probeOrientation();
        } else if (this.loadStage != 5) {
            if (this.loadStage == 4) {
                this.loadMainMenu();
            } else if (this.loadStage == 6) {
                this.loadLine();
            } else if (this.loadStage == 7) {
                this.loadHeroSprite();
            } else if (this.loadStage == 8) {
                this.loadNpcSprite();
            } else if (this.loadStage == 9) {
                this.loadObjectSprite();
            } else if (this.loadStage != 10) {
                if (this.loadStage == 11) {
                    this.loadEffectSprite();
                } else if (this.loadStage == this.loadStageCount) {
                    return true;
                }
            }
        }
        this.pauseAndCollect();
        ++this.loadStage;
        return false;
    }

  /**
   * The title is painted once by drawTitle, so its update only forces a full repaint on its second
   * frame.
   */
  public final void updateTitleScreen() {
        if (GameScreen.screenFrames == 1) {
            this.markAllDirty();
        }
    }

  /**
   * Main menu logic: the menu is redrawn into the background image only when tickAnimation ticks,
   * which happens every 20 frames or on request. Keys are handled in processPendingKey.
   */
  public final void renderIfReady() {
        if (this.tickAnimation()) {
            this.drawMenuPattern(GameScreen.screenGraphics);
            this.drawHeader(GameScreen.screenGraphics);
            if (GameScreen.subPageOpen == 0) {
                this.drawMenuItems(GameScreen.screenGraphics);
            }
            this.markAllDirty();
            GameScreen.dirty = true;
        }
    }

  public final boolean tickAnimation() {
        boolean ticked = false;
        // Setting redrawPending forces a tick on the very next call, so a freshly built menu draws at
        // once instead of waiting up to 20 calls.
        if (this.redrawPending) {
            this.redrawPending = false;
            GameScreen.frameTick = 0;
        }
        if (GameScreen.frameTick == 0) {
            ++GameScreen.colorPhase;
            if (GameScreen.colorPhase > 3) {
                GameScreen.colorPhase = 0;
            }
            ticked = true;
        }
        ++GameScreen.frameTick;
        // colorPhase advances once every 20 calls and cycles 0..3. colorFor turns that into the
        // background color, so the menu background steps through four colors.
        if (GameScreen.frameTick == 20) {
            GameScreen.frameTick = 0;
        }
        // While a dialog is open frameTick is held at 10, so the background stops ticking and the
        // dialog is drawn over a still menu.
        if (GameScreen.dialogState != 0) {
            GameScreen.frameTick = 10;
        }
        return ticked;
    }

  /**
   * Paints the title into the background image once. paint then only animates the small sprite
   * over it.
   */
  public final void drawTitle() {
        GraphicsUtil.fillRectColor(GameScreen.screenGraphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, this.bgColor);
        if (demoMode && GameScreen.screenWidth <= 132) {
            // Demo layout on narrow screens: the three title images are grouped around the centre,
            // and frame 0 of the title sprite sits at the bottom. Anchor 36 is BOTTOM|LEFT and 20
            // is TOP|LEFT.
            GameScreen.screenGraphics.drawImage(GameScreen.titleImages[0], GameScreen.centerX + 13, GameScreen.centerY - 13, 36);
            GameScreen.screenGraphics.drawImage(GameScreen.titleImages[1], GameScreen.centerX + 13, GameScreen.centerY + 13, 20);
            GameScreen.screenGraphics.drawImage(GameScreen.titleImages[2], GameScreen.centerX, GameScreen.centerY, 3);
            this.drawSpriteFrameOn(GameScreen.screenGraphics, this.titleSprite, GameScreen.centerX, GameScreen.screenHeight - 10, 0, 33);
        } else {
            // Frames 1, 2 and 3 of the title sprite sit side by side, with frame 2 centred and 10
            // px gaps, each centred vertically. Frame 0 is anchored BOTTOM|HCENTER (33) 10 px
            // above the bottom.
            int w2 = LayerUtil.layerWidth(this.titleSprite, 2) / 2;
            int w3 = LayerUtil.layerWidth(this.titleSprite, 1);
            this.drawSpriteDefaultOn(GameScreen.screenGraphics, this.titleSprite, GameScreen.centerX - w2 - 10 - w3, GameScreen.centerY - LayerUtil.layerHeight(this.titleSprite, 1) / 2, 1);
            this.drawSpriteDefaultOn(GameScreen.screenGraphics, this.titleSprite, GameScreen.centerX - w2, GameScreen.centerY - LayerUtil.layerHeight(this.titleSprite, 2) / 2, 2);
            this.drawSpriteDefaultOn(GameScreen.screenGraphics, this.titleSprite, GameScreen.centerX + w2 + 10, GameScreen.centerY - LayerUtil.layerHeight(this.titleSprite, 3) / 2, 3);
            this.drawSpriteFrameOn(GameScreen.screenGraphics, this.titleSprite, GameScreen.centerX, GameScreen.screenHeight - 10, 0, 33);
            if (demoMode) {
                GameScreen.screenGraphics.drawImage(GameScreen.titleImages[0], GameScreen.centerX + 43, GameScreen.centerY - 36, 36);
                GameScreen.screenGraphics.drawImage(GameScreen.titleImages[1], GameScreen.centerX + 43, GameScreen.centerY + 36, 20);
            }
        }
        // Title music is queued here, so every visit to screen 1 restarts it.
        this.queueSound(0, true);
    }

  /**
   * 0 and any value outside 1 to 3 give bgColor. 1, 2 and 3 give bgColor2, color2 and frameColor.
   */
  public final int colorFor(int index) {
        int color = this.bgColor;
        if (index == 1) {
            color = this.bgColor2;
        } else if (index == 2) {
            color = this.color2;
        } else if (index == 3) {
            color = this.frameColor;
        }
        return color;
    }

  public final void layoutScreen() {
        // Before the fonts load, lineHeight keeps its default of 11.
        if (null != GameScreen.font) {
            GameScreen.lineHeight = this.fontHeight(GameScreen.font);
        }
        GameScreen.centerX = GameScreen.screenWidth >> 1;
        GameScreen.centerY = GameScreen.screenHeight >> 1;
        this.contentOffset = 55;
        // headerY is the top of the 36 px header band. Tiers: taller than 240 gets 10;
        // 177..240 gets 5; 145..176 gets 5 with smaller rows; 144 or less gets 2.
        if (GameScreen.screenHeight > 176) {
            this.headerY = 10;
            if (GameScreen.screenHeight <= 240) {
                this.headerY = 5;
            }
            this.optionSpacing = 40;
        } else if (GameScreen.screenHeight > 144) {
            this.headerY = 5;
            this.contentOffset = 25;
            this.optionSpacing = 20;
        } else {
            this.headerY = 2;
            this.contentOffset = 25;
            this.optionSpacing = 20;
        }
        this.contentTop = this.headerY + this.contentOffset;
        // Five fixed menu rows plus one for each configured URL.
        int i = 5;
        if (null != portalUrl && 0 < portalUrl.length()) {
            ++i;
        }
        if (null != communityUrl && 0 < communityUrl.length()) {
            ++i;
        }
        // Example: height 208, bottomMargin 0, contentTop 60 and 5 entries give 148 / 5 = 29 px
        // per row.
        this.rowSpacing = (GameScreen.screenHeight - this.bottomMargin - this.contentTop) / i;
        // h is the bottom of the 36 px header. With height 208, headerY 5 and lineHeight 11 this
        // gives (208 - 41 - 11) / 11 - 1 = 13 lines per page.
        int h = this.headerY + 36;
        GameScreen.linesPerPage = (GameScreen.screenHeight - h - this.bottomMargin) / GameScreen.lineHeight - 1;
    }

  /**
   * Recomputes the row height after a language change, because the URLs decide how many rows there
   * are. contentTop is kept as it was.
   */
  public final void relayoutItems() {
        int i = 5;
        if (null != GameScreen.font) {
            GameScreen.lineHeight = this.fontHeight(GameScreen.font);
        }
        if (null != portalUrl && 0 < portalUrl.length()) {
            ++i;
        }
        if (null != communityUrl && 0 < communityUrl.length()) {
            ++i;
        }
        this.rowSpacing = (GameScreen.screenHeight - this.bottomMargin - this.contentTop) / i;
    }

  /**
   * Row height for the current menuItems count. The language menu uses it, since its row count
   * differs from the main menu.
   */
  public final void relayoutMenu() {
        int i = GameScreen.menuItems.length;
        this.rowSpacing = (GameScreen.screenHeight - this.bottomMargin - this.contentTop) / i;
    }

  /**
   * Requests garbage collection and then sleeps 10 ms. Most loads and releases call it.
   */
  public static final void pauseAndCollect() {
        System.gc();
        try {
            Thread.sleep(10L);
        } catch (Exception exception) {
        }
    }

  /**
   * A splash image that fails to load leaves its slot null, and the logo layer still loads.
   */
  public final void loadLogo() {
        try {
            this.splashImages[0] = Image.createImage("/lm_logo1.png");
            this.splashImages[1] = Image.createImage("/lm_logo2.png");
        } catch (Exception exception) {
        }
        this.logoSprite = LayerUtil.loadLayer("/logo.pzx");
        this.pauseAndCollect();
    }

  /**
   * Drops the splash images and releases the logo layer once the loading screen is left.
   */
  public final void unloadLogo() {
        this.splashImages = null;
        LayerUtil.releaseLayer(this.logoSprite);
        this.pauseAndCollect();
    }

  /**
   * In the demo edition the title images title0.png, title1.png and so on are loaded, and if any
   * fails, the __demo variants are tried.
   */
  public final void loadTitle() {
        this.titleSprite = LayerUtil.loadLayer("/title.pzx");
        if (demoMode) {
            if (GameScreen.screenWidth <= 132) {
                titleImages = new Image[3];
            } else {
                titleImages = new Image[2];
            }
            try { for (int i = 0; i < titleImages.length; i++) {
                    titleImages[i] = Image.createImage(new StringBuffer().append("/title").append(i).append(".png").toString());
                } } catch (Exception e) {
                // fall back to the demo variants of the title images
                try { for (int i = 0; i < titleImages.length; i++) {
                        titleImages[i] = Image.createImage(new StringBuffer().append("/title").append(i).append("__demo.png").toString());
                    } } catch (Exception ex) {
                }
            }

        }
        this.pauseAndCollect();
    }

  /**
   * Drops the title sprite, and in the demo edition the title images, when the title screen is
   * left.
   */
  public final void unloadTitle() {
        this.titleSprite = null;
        if (demoMode) {
            for (int i = 0; i < titleImages.length; ++i) {
                titleImages[i] = null;
            }
            titleImages = null;
        }
        this.pauseAndCollect();
    }

  public final void loadMainMenu() {
        this.iconSprites = LayerUtil.loadLayer("/mainmenu.pzx");
    }

  public final void loadLine() {
        try {
            lineImage = Image.createImage("/line.png");
        } catch (Exception e) {
        }
        this.pauseAndCollect();
    }

  /**
   * Resets the menu to its item list and forces a redraw on the next frame.
   */
  public final void startMenu() {
        GameScreen.subPageOpen = 0;
        this.pauseTicks = 0;
        this.redrawPending = true;
        this.buildMenuItems();
    }

  public final void buildMenuItems() {
        this.redrawPending = true;
        int numItems = 5;
        int nextIndex = 0;
        if (null != portalUrl && 0 < portalUrl.length()) {
            ++numItems;
        }
        if (null != communityUrl && 0 < communityUrl.length()) {
            ++numItems;
        }
        GameScreen.menuItems = new String[numItems];
        // Labels are added in row order. The optional community and portal rows shift the rows
        // after them.
        GameScreen.menuItems[nextIndex++] = this.getString(0);
        GameScreen.menuItems[nextIndex++] = this.getString(1);
        if (null != communityUrl && 0 < communityUrl.length()) {
            GameScreen.menuItems[nextIndex++] = this.getString(2);
        }
        GameScreen.menuItems[nextIndex++] = this.getString(3);
        GameScreen.menuItems[nextIndex++] = this.getString(4);
        if (null != portalUrl && 0 < portalUrl.length()) {
            GameScreen.menuItems[nextIndex++] = this.getString(5);
        }
        GameScreen.menuItems[nextIndex++] = this.getString(6);
        int assignIndex = 1;
        // Row 0 has no named index. The indexes below must follow the same optional-entry order as
        // the strings above. With both optional entries: continue 1, community 2, high scores 3,
        // options 4, portal 5, help 6. With neither: 1, 2, 3, 4.
        GameScreen.continueItem = (byte) assignIndex++;
        if (null != communityUrl && 0 < communityUrl.length()) {
            // communityItem and portalItem are assigned only when their entries exist. Otherwise they
            // keep whatever value they held before.
            GameScreen.communityItem = (byte) assignIndex++;
        }
        GameScreen.highScoresItem = (byte) assignIndex++;
        GameScreen.optionsItem = (byte) assignIndex++;
        if (null != portalUrl && 0 < portalUrl.length()) {
            GameScreen.portalItem = (byte) assignIndex++;
        }
        GameScreen.helpItem = (byte) assignIndex;
    }

  /**
   * Shared by drawOptions for row positions and by the cursor, which passes forCursor.
   */
  public final int optionRowY(int index, boolean forCursor) {
        int y = 0;
        if (index == 0) {
            // The five slots are optionSpacing apart around centerY. With offset 40 and centerY 104
            // they are 44, 84, 124, 164, 204. Other indexes start from 0.
            y = GameScreen.centerY - this.optionSpacing / 2 - this.optionSpacing;
        } else if (index == 1) {
            y = GameScreen.centerY - this.optionSpacing / 2;
        } else if (index == 2) {
            y = GameScreen.centerY + this.optionSpacing / 2;
        } else if (index == 3) {
            y = GameScreen.centerY + this.optionSpacing / 2 + this.optionSpacing;
        } else if (index == 4) {
            y = GameScreen.centerY + this.optionSpacing / 2 + this.optionSpacing * 2;
        }
        // Screens up to 176 px tall lift every row by a few pixels.
        if (GameScreen.screenHeight <= 120) {
            y -= 4;
        } else if (GameScreen.screenHeight <= 132) {
            y -= 8;
        } else if (GameScreen.screenHeight <= 176) {
            y -= 7;
        }
        // The cursor marker sits 12 px below the row's text position.
        if (forCursor) {
            y += 12;
        }
        return y;
    }

  /**
   * Bottom y of row index. drawMenuItems anchors each label there, and the cursor moves to it.
   */
  public final int itemBottom(int index) {
        // Row 0 sits one full spacing below contentTop, not on it.
        return this.contentTop + this.rowSpacing * (index + 1);
    }

  /**
   * Loads the logo again for the closing sequence (state 6).
   */
  public final void reloadLogo() {
        this.logoSprite = LayerUtil.loadLayer("/logo.pzx");
        this.pauseAndCollect();
    }

  /**
   * Releases the logo layer but keeps the reference, so reloadLogo can load it again.
   */
  public final void releaseLogo() {
        LayerUtil.releaseLayer(this.logoSprite);
        this.pauseAndCollect();
    }

  /**
   * Opens the pause menu on row 0 with the cursor there, forcing a redraw on the next frame.
   */
  public final void openPauseMenu() {
        this.pauseTicks = 0;
        this.redrawPending = true;
        GameScreen.focusIndex = 0;
        GameScreen.subPageOpen = 0;
        this.buildPauseMenu();
        this.cursor.moveTo(this.itemBottom(GameScreen.focusIndex));
    }

  /**
   * Four fixed rows: continue 0, options 1, help 2, exit 3. portalItem, communityItem and
   * highScoresItem keep their main-menu values.
   */
  public final void buildPauseMenu() {
        this.redrawPending = true;
        GameScreen.menuItems = new String[4];
        GameScreen.menuItems[0] = this.getString(800);
        GameScreen.menuItems[1] = this.getString(802);
        GameScreen.menuItems[2] = this.getString(803);
        GameScreen.menuItems[3] = this.getString(804);
        GameScreen.continueItem = 0;
        GameScreen.helpItem = 2;
        GameScreen.optionsItem = 1;
        GameScreen.exitItem = 3;
    }

  /**
   * Fills the screen with the phase color, then draws a black 36 px header band with a 3 by 6
   * block decoration at each end.
   */
  public final void drawMenuPattern(Graphics g) {
        int[] colors = {
          10276599, 14389931, 13290170, 16776960
        };
        // Block patterns for the left and right header decorations (1 = background, 2 = random color)
        int[][][] pattern = {
          {
            {
              1, 1, 0, 2, 0, 0
            }, {
              1, 1, 2, 1, 0, 2
            }, {
              1, 1, 1, 0, 2, 0
            }
          }, {
            {
              0, 1, 0, 2, 1, 1
            }, {
              2, 0, 2, 2, 1, 1
            }, {
              0, 2, 1, 0, 1, 1
            }
          }
        };
        int xSub = 0;
        if (GameScreen.screenWidth <= scale(132)) {
            xSub = 2;
        }
        // One random block color per redraw, so the decoration flickers each time the menu ticks.
        int color = colors[Math.abs(this.patternRandom.nextInt() % 4)];
        int bg = this.colorFor(GameScreen.colorPhase);
        GraphicsUtil.fillRectColor(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, bg);
        GraphicsUtil.fillRectColor(g, 0, this.headerY, GameScreen.screenWidth, 36, 0);
        for (int r = 0; r < 3; ++r) {
            for (int c = 0; c < 6; ++c) {
                // Blocks are scale(4) = 8 px on a 10 px pitch. On screens up to 264 px wide the
                // left group moves two blocks left, so part of it falls off screen.
                int sx = scale(5) * c + scale(1) - scale(5) * xSub;
                int sy = scale(5) * r + scale(2) + this.headerY;
                switch (pattern[0][r][c]) {
                    case 1: {
                        GraphicsUtil.fillRectColor(g, sx, sy, scale(4), scale(4), bg);
                        break;
                    }
                    case 2: {
                        GraphicsUtil.fillRectColor(g, sx, sy, scale(4), scale(4), color);
                    }
                }
                // The right group mirrors the left, and with no shift its last column ends 2 px
                // from the right edge.
                sx = scale(5) * c + scale(1) + (scale(5) * xSub + GameScreen.screenWidth - (scale(5) * 6 + scale(1)));
                switch (pattern[1][r][c]) {
                    case 1: {
                        GraphicsUtil.fillRectColor(g, sx, sy, scale(4), scale(4), bg);
                        break;
                    }
                    case 2: {
                        GraphicsUtil.fillRectColor(g, sx, sy, scale(4), scale(4), color);
                    }
                }
            }
        }
    }

  public final void drawHeader(Graphics g) {
        int txtIdx = 100;
        if (GameScreen.subPageOpen != 0) {
            if (GameScreen.focusIndex == GameScreen.helpItem) {
                // Text 103 applies when helpTextPages has reached pageNumber, otherwise 105.
                txtIdx = GameScreen.helpTextPages >= GameScreen.pageNumber ? 103 : 105;
            } else if (GameScreen.focusIndex == GameScreen.optionsItem) {
                txtIdx = 102;
            } else if (GameScreen.focusIndex == GameScreen.portalItem) {
                txtIdx = 104;
            } else if (GameScreen.focusIndex == GameScreen.communityItem) {
                txtIdx = 107;
            } else if (GameScreen.focusIndex == demoPageItem) {
                txtIdx = 106;
            } else if (GameScreen.focusIndex == GameScreen.highScoresItem) {
                txtIdx = 101;
            }
        }
        this.setFontPalette(largeFont, 0);
        // Anchor 17 is TOP|HCENTER. The title is centred vertically in the 36 px band, one pixel
        // higher than exact.
        this.drawText(largeFont, g, this.getString(txtIdx), GameScreen.centerX, this.headerY + (36 - this.fontHeight(largeFont)) / 2 - 1, 17);
    }

  /**
   * Step size by screen width: 30 at 240 px or wider, 10 at 132 or narrower, otherwise 20.
   */
  public final void stepCursor(int to) {
        if (240 <= GameScreen.screenWidth) {
            this.stepCursorBy(to, 30);
        } else if (GameScreen.screenWidth <= 132) {
            this.stepCursorBy(to, 10);
        } else {
            this.stepCursorBy(to, 20);
        }
    }

  /**
   * Adds 10 to pauseTicks, then resets the cursor and moves it by one step.
   */
  public final void stepCursorBy(int targetY, int step) {
        this.pauseTicks += 10;
        this.cursor.reset();
        this.cursor.moveBy(step);
    }

  public final void drawMenuItems(Graphics g) {
        for (int i = 0; i < GameScreen.menuItems.length; ++i) {
            int y = this.itemBottom(i);
            if (GameScreen.currentScreen == 2) {
                // The highlighted row gets font value 2 only on screen 2 with world 0.
                if (i == GameScreen.continueItem && this.world == 0) {
                    this.setFontPalette(GameScreen.font, 2);
                    this.drawText(GameScreen.font, g, GameScreen.menuItems[i], GameScreen.centerX, y, 33);
                } else {
                    this.setFontPalette(GameScreen.font, 0);
                    this.drawText(GameScreen.font, g, GameScreen.menuItems[i], GameScreen.centerX, y, 33);
                }
            } else {
                this.setFontPalette(GameScreen.font, 0);
                this.drawText(GameScreen.font, g, GameScreen.menuItems[i], GameScreen.centerX, y, 33);
            }
        }
    }

  /**
   * Paints this frame's overlay over the background image: soft keys and the dialog over the item
   * list, or the content of the open sub-screen.
   */
  public final void drawMenuOverlay(Graphics g) {
        if (GameScreen.subPageOpen == 0) {
            this.stepCursor(this.itemBottom(GameScreen.focusIndex));
            // An open dialog is drawn over the list, and the labels set just before are what the
            // soft keys show.
            if (GameScreen.dialogState != 0) {
                this.setSoftKeyLabels(this.getString(200), null);
                this.drawLeftSoftKey();
                this.drawRightSoftKey();
                this.drawDialog(g);
            } else if (GameScreen.currentScreen == 2) {
                this.setSoftKeyLabels(this.getString(200), this.getString(207));
                this.drawLeftSoftKey();
                this.drawRightSoftKey();
            }
            // The pause menu's soft keys replace the ones just set, as long as no dialog is open.
            if (GameScreen.currentScreen == 3 && GameScreen.dialogState == 0) {
                this.setSoftKeyLabels(this.getString(200), this.getString(201));
                this.drawLeftSoftKey();
                this.drawRightSoftKey();
            }
        } else {
            // Help text has only a back key, because its left soft key is cleared.
            if (GameScreen.focusIndex == GameScreen.helpItem) {
                this.setSoftKeyLabels(null, this.getString(201));
                this.drawTextPage(g);
            } else if (GameScreen.focusIndex == GameScreen.optionsItem) {
                this.setSoftKeyLabels(this.getString(206), this.getString(201));
                this.drawLeftSoftKey();
                this.drawOptions(g);
            } else if (GameScreen.focusIndex == GameScreen.portalItem) {
                if (null != portalUrl && 0 < portalUrl.length()) {
                    this.setSoftKeyLabels(this.getString(205), this.getString(201));
                    this.drawLeftSoftKey();
                } else {
                    this.setSoftKeyLabels(null, this.getString(201));
                }
                this.drawTextPage(g);
            } else if (GameScreen.focusIndex == GameScreen.communityItem) {
                if (null != communityUrl && 0 < communityUrl.length()) {
                    this.setSoftKeyLabels(this.getString(205), this.getString(201));
                    this.drawLeftSoftKey();
                } else {
                    this.setSoftKeyLabels(null, this.getString(201));
                }
                this.drawTextPage(g);
            } else if (GameScreen.focusIndex == demoPageItem) {
                if (null != demoUrl && 0 < demoUrl.length()) {
                    this.setSoftKeyLabels(this.getString(205), this.getString(201));
                    this.drawLeftSoftKey();
                } else {
                    this.setSoftKeyLabels(null, this.getString(201));
                }
                this.drawTextPage(g);
            } else if (GameScreen.focusIndex == GameScreen.highScoresItem) {
                this.drawHighScores(g);
                this.setSoftKeyLabels(null, this.getString(201));
            }
            // Every sub-screen draws the back key and the page indicator, and the indicator draws
            // nothing for a single page.
            this.drawRightSoftKey();
            this.drawPageIndicator(g, GameScreen.pageCount, GameScreen.pageNumber);
        }
    }

  // Draws the footer text with a one-pixel outline around it
  public final void drawRightSoftKey() {
        String txt = this.rightSoftKeyLabel;
        this.setFontPalette(GameScreen.font, 1);
        // Eight copies in palette 1 around the final position form the outline, then the text in
        // palette 0 goes on top, anchored BOTTOM|RIGHT 3 px from the right edge.
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3 - 1, GameScreen.screenHeight - 2, 40);
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3 + 1, GameScreen.screenHeight - 2, 40);
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3, GameScreen.screenHeight - 2, 40);
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3 - 1, GameScreen.screenHeight, 40);
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3 + 1, GameScreen.screenHeight, 40);
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3, GameScreen.screenHeight, 40);
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3 + 1, GameScreen.screenHeight - 1, 40);
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3 - 1, GameScreen.screenHeight - 1, 40);
        this.setFontPalette(GameScreen.font, 0);
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3, GameScreen.screenHeight - 1, 40);
    }

    // Draws the player name with a one pixel outline around it.
    public final void drawLeftSoftKey()
    {
        String name = this.leftSoftKeyLabel;

        setFontPalette(font, 1);

        // Anchored BOTTOM|LEFT at x 3, with the outline copies at x 2 and 4 and y from
        // screenHeight - 2 to screenHeight.
        drawText(font, backBuffer, name,             2, screenHeight-2, 36);
        drawText(font, backBuffer, name,             4, screenHeight-2, 36);

        drawText(font, backBuffer, name,             3, screenHeight-2, 36);
        drawText(font, backBuffer, name,             4, screenHeight, 36);

        drawText(font, backBuffer, name,             2, screenHeight, 36);
        drawText(font, backBuffer, name,             3, screenHeight, 36);

        drawText(font, backBuffer, name,             4, screenHeight-1, 36);
        drawText(font, backBuffer, name,             2, screenHeight-1, 36);

        setFontPalette(font, 0);
        drawText(font, backBuffer, name,             3, screenHeight-1, 36);
    }

    /**
     * A single small-font copy without an outline, used on the play screen.
     */
    public final void drawLeftSoftKeySmall()
    {
        String name = this.leftSoftKeyLabel;

        setFontPalette(smallFont, 0);
        // Drawn one pixel lower than the centre of drawLeftSoftKey.
        drawText(smallFont, backBuffer, name,        3, screenHeight, 36);
    }

    public final void drawTextPage(Graphics graphics)
    {
        for (int line = 0; line < linesPerPage; line++)
        {
            int index;
            if ((index = line + (pageNumber * linesPerPage)) == textLines.size())
            {
                return;
            }

            setFontPalette(font, 1);
            drawText(font, graphics, (String) textLines.elementAt(index), 5,      contentTop + (lineHeight * (line + 1)), 36);
        }
    }

    /**
     * The arrows show which way paging is possible. Page 0 shows only the right-hand arrow (frame
     * 9), the last page only the left-hand one (frame 8), and pages in between show both. Then "n
     * / total" is drawn at the bottom centre.
     */
    public final void drawPageIndicator(Graphics graphics, int pageCount, int pageIndex)
    {
        if (pageCount > 1)
        {
            int arrowOffset = 20;

            // The arrows sit scale(20) = 40 px either side of the centre, or 26 px on screens up
            // to 132 px wide.
            if (screenWidth <= 132)
            {
                arrowOffset = 13;
            }

            if(pageIndex == 0)
            {
                drawSpriteFrame(iconSprites, centerX + scale(arrowOffset),        screenHeight - 7, 9, 3);
            }
            else if(pageIndex + 1 == pageCount)
            {
                drawSpriteFrame(iconSprites, centerX - scale(arrowOffset),        screenHeight - 7, 8, 3);
            }
            else
            {
                drawSpriteFrame(iconSprites, centerX + scale(arrowOffset),        screenHeight - 7, 9, 3);
                drawSpriteFrame(iconSprites, centerX - scale(arrowOffset),        screenHeight - 7, 8, 3);
            }


            setFontPalette(font, 0);
            String pageText = (new StringBuffer()).append(Integer.toString(pageIndex + 1)).append(" / ").append(Integer.toString(pageCount)).toString();
            drawText(font, graphics, pageText, centerX, screenHeight, 33);
        }
    }

    public final void drawOptions(Graphics graphics)
    {
        int languageY = 0;
        int labelX =   screenWidth / 2;
        int valueX =   (screenWidth / 2) + 12;

        // Rows follow the optionRow order: 0 sound, 1 volume, 2 vibration, 3 speed, 4 language.
        // The language row exists only when there are at least two names.
        int soundY = optionRowY(0, false);

        int volumeY = optionRowY(1, false);

        int vibrationY = optionRowY(2, false);

        int speedY = optionRowY(3, false);
        if(2 <= languageNames.length)
        {
            languageY = optionRowY(4, false);
        }

        int selectedY = optionRowY(optionRow, true);
        // Narrow screens step the cursor by 10 and pull the values 4 px closer to the labels.
        if(screenWidth <= 132)
        {
            stepCursorBy(selectedY, 10);
            valueX = (screenWidth / 2) + 8;
        }
        else
        {
            stepCursorBy(selectedY, 20);
        }

        // offset from an item's y to the baseline of its text
        int textOffset = (lineHeight / 2) + (lineHeight % 2) + 1;

        int soundIcon;

        // The selected row uses palette 0 and the highlighted icon frame (1 for sound, 3 for
        // vibration). Other rows use palette 1 and frames 0 and 2.
        if(optionRow == 0)
        {
            setFontPalette(font, 0);
            soundIcon = 1;
        }
        else
        {
            setFontPalette(font, 1);
            soundIcon = 0;
        }

        drawText(font, graphics, truncateLabel(getString(400)), labelX, soundY + textOffset, 40);

        drawSpriteFrame(iconSprites, valueX,        soundY - 4, soundIcon, 6);

        // Frame 7 is drawn over the icon when the setting is off.
        if(! soundEnabled)
        {
            drawSpriteFrame(iconSprites, valueX,        soundY - 4, 7, 6);
        }

        String speedText = "";

        // gameSpeed 1, 2 and 3 take strings 406, 405 and 404.
        if(gameSpeed == 1)
        {
            speedText = getString(406);
        }
        else if(gameSpeed == 2)
        {
            speedText = getString(405);
        }
        else if(gameSpeed == 3)
        {
            speedText = getString(404);
        }

        int speedWidth = textWidth(font, speedText);

        int halfLine = lineHeight / 2;

        // A white frame marks the selected speed value, and a black one is drawn otherwise. It is
        // sized to the text plus 2 px on each side.
        if(optionRow == 3)
        {
            setFontPalette(font, 0);
            GraphicsUtil.drawFrameColor(graphics, valueX-2 , speedY - halfLine, speedWidth +4, lineHeight + scale(1), 0xffffff);
        }
        else
        {
            setFontPalette(font, 1);
            GraphicsUtil.drawFrameColor(graphics, valueX-2 , speedY - halfLine, speedWidth +4, lineHeight + scale(1), 0x000000);
        }

        drawText(font, graphics, truncateLabel(getString(403)), labelX,  speedY + textOffset, 40);

        drawText(font, graphics, truncateLabel(speedText),  valueX,  speedY + textOffset, 36);

        int vibrationIcon;

        if(optionRow == 2)
        {
            setFontPalette(font, 0);
            vibrationIcon = 3;
        }
        else
        {
            setFontPalette(font, 1);
            vibrationIcon = 2;
        }

        drawText(font, graphics, truncateLabel(getString(402)), labelX,  vibrationY + textOffset, 40);

        drawSpriteFrame(iconSprites, valueX,        vibrationY - 4, vibrationIcon, 6);


        if(! vibrationEnabled)
        {
            drawSpriteFrame(iconSprites, valueX,        vibrationY - 4, 7, 6);
        }


        int barColor = 0xffffff;

        if(optionRow == 1)
        {
            setFontPalette(font, 0);
        }
        else
        {
            setFontPalette(font, 1);
            barColor = 0x000000;
        }

        // five level bars, filled up to the current level while sound is on
        for (int bar = 0; bar < 5; bar++)
        {
            // Bar b is filled when b < volumeLevel. Level 3 fills bars 0 to 2. Level 0, or sound
            // turned off, leaves all five as outlines.
            if(volumeLevel != 0 && soundEnabled)
            {
                if(volumeLevel - 1 >= bar)
                {
                    GraphicsUtil.fillRectColor(graphics, valueX + (bar * 12), volumeY - 10, 9, 16, barColor);
                }
                else
                {
                    GraphicsUtil.drawFrameColor(graphics, valueX + (bar * 12), volumeY - 10, 9, 16, barColor);
                }
            }
            else
            {
                GraphicsUtil.drawFrameColor(graphics, valueX + (bar * 12), volumeY - 10, 9, 16, barColor);
            }
        }

        drawText(font, graphics, truncateLabel(getString(401)), labelX,  volumeY + textOffset, 40);


        // The language row reads languageNames[languageIndex - 1], so languageIndex must lie
        // between 1 and the number of names.
        if(2 <= languageNames.length)
        {
            if(optionRow == 4)
            {
                setFontPalette(font, 0);
            }
            else
            {
                setFontPalette(font, 1);
            }

            drawText(font, graphics, truncateLabel(getString(407)), labelX,  languageY + textOffset, 40);
            drawText(font, graphics, truncateLabel(languageNames[languageIndex - 1]),  valueX,  languageY + textOffset, 36);
        }
    }

    /**
     * Text wider than half the screen minus 16 becomes its first five characters plus "...".
     * Shorter strings that are still too wide would make substring throw.
     */
    private String truncateLabel(String text)
    {
        String label = text;

        if (((screenWidth / 2) - 16) < textWidth(font, label))
        {
            label = (new StringBuffer()).append(label.substring(0, 5)).append("...").toString();
        }

        return label;
    }

    /**
     * Draws the best score and its date, a separator line, then the current page of the merged
     * score table and its page indicator.
     */
    public final void drawHighScores(Graphics graphics)
    {
        int y = (headerY + 36) + 1;

        int margin = 10;

        // Screens wider than scale(136), which is 272 px, put label and best score on one line.
        // Narrower ones use two lines with 2 px margins.
        if (scale(136) < screenWidth)
        {
            String bestText = (new StringBuffer()).append(getString(300)).append(" ").append(Integer.toString(highScore)).toString();
            setFontPalette(font, 1);
            drawText(font, graphics, bestText,                      10, y,                     20);
        }
        else
        {
            margin = 2;
            setFontPalette(font, 1);
            drawText(font, graphics, getString(300),                2, y,                      20);

            y += lineHeight;

            drawText(font, graphics, Integer.toString(highScore),  screenWidth - 2, y,                        24);
        }


        int dateLabelY = y + lineHeight + lineHeight;

        // saveDate is stored as yyyymmdd
        int year = saveDate / 10000;

        int month = (saveDate % 10000) / 100;

        int day = saveDate % 100;

        String dateLabel = getString(301);
        setFontPalette(font, 1);
        drawText(font, graphics, dateLabel,                  margin, dateLabelY,                     36);


        // Shown as day/month/year without zero padding.
        String dateText = (new StringBuffer()).append(Integer.toString(day)).append("/").append(Integer.toString(month)).append("/").append(Integer.toString(year)).toString();

        int dateY = dateLabelY + lineHeight;
        setFontPalette(font, 1);
        drawText(font, graphics, dateText,                  screenWidth - margin, dateY,                 40);

        int separatorY = dateY + (lineHeight / 2);

        // The white separator runs between the margins, 4 px above separatorY.
        GraphicsUtil.drawLineColor(graphics, margin,                           separatorY - 4,                           screenWidth - margin,          separatorY - 4,           0xffffff);

        int listTop = separatorY + lineHeight;

        int rowX;

        if (scale(136) < screenWidth)
        {
            rowX = 10;
        }
        else
        {
            rowX = 2;
        }


        for (int row = 0; row < rowsOnPage; row++)
        {
            int index;
            // Only the first ten of the twenty sorted entries are listed, so the page loop stops
            // at index 9.
            if ((index = (scorePage * rowsOnPage) + row) < 10)
            {
                String scoreText = Integer.toString(scoreValues[index]);

                // Every row whose score equals highScore is drawn with font value 0, not just the
                // first one.
                if(scoreValues[index] == highScore)
                {
                    int rowY = listTop + (lineHeight * row);

                    setFontPalette(font, 0);
                    drawText(font, graphics, Integer.toString(index + 1),      rowX,                       rowY,                      36);

                    drawText(font, graphics, scoreNames[index],                rowX + scale(20),  rowY,                      36);

                    drawText(font, graphics, scoreText,                        screenWidth - rowX,        rowY,                      40);
                }
                else
                {
                    int rowY = listTop + (lineHeight * row);

                    setFontPalette(font, 1);
                    drawText(font, graphics, Integer.toString(index + 1),      rowX,                       rowY,                      36);

                    drawText(font, graphics, scoreNames[index],                rowX + scale(20),   rowY,                      36);

                    drawText(font, graphics, scoreText,                        screenWidth - rowX,         rowY,                      40);
                }
            }
        }


        if (scorePageCount > 1)
        {
            drawPageIndicator(graphics, scorePageCount, scorePage);
        }

    }

    // Builds the score table from the ten built-in entries and the saved scores, sorted high to low.
    public final void initHighScores()
    {
        scorePage = 0;

        if (scale(136) < screenWidth)
        {
            // Narrow screens keep one more line free above the list for the two-line best score.
            rowsOnPage =    (screenHeight - (contentTop + (lineHeight * 3)) - bottomMargin) / lineHeight;
        }
        else
        {
            rowsOnPage =    (screenHeight - (contentTop + (lineHeight * 4)) - bottomMargin) / lineHeight;
        }

        // scorePageCount is the page count for the ten listed rows, rounded up. With screenHeight
        // 208, contentTop 30, lineHeight 15 and bottomMargin 10, the rows come to (208 - 75 - 10)
        // / 15 = 8, giving 10 / 8 = 1 plus one page for the remainder, so 2. If no row fits,
        // rowsOnPage is 0 and this division throws ArithmeticException.
        scorePageCount =   10 / rowsOnPage;

        if ((10 % rowsOnPage) != 0)
        {
            scorePageCount++;
        }

        scoreValues = new int[20];
        scoreNames = new String[20];

        // Names 302 to 312 fill slots 0 to 10, and slot 10's name is then reused for every saved
        // score.
        for(int index = 0; index < 11; index++)
        {
            scoreNames[index] = getString(302 + index);
        }

        // Ten fixed scores fill slots 0 to 9 and compete with the saved ones in the sort below.
        scoreValues[0] = 14000;

        scoreValues[1] = 12130;

        scoreValues[2] = 12020;

        scoreValues[3] = 10510;

        scoreValues[4] = 9280;

        scoreValues[5] = 8300;

        scoreValues[6] = 7310;

        scoreValues[7] = 3700;

        scoreValues[8] = 830;

        scoreValues[9] = 150;


        // Saved scores fill slots 10 to 19. The arrays hold 20 entries, so this fits only while
        // topScores has at most ten.
        for(int index = 0; index < topScores.length; index++)
        {
            scoreValues[10 + index] = topScores[index];
            scoreNames[10 + index] = scoreNames[10];
        }


        // An exchange sort, high to low, that moves each name with its score. Equal scores end up
        // in no particular order.
        for(int first = 0; first < scoreValues.length; first++)
        {
            for(int second = first; second < scoreValues.length; second++)
            {
                if(scoreValues[first] < scoreValues[second])
                {
                    int value = scoreValues[first];

                    scoreValues[first] = scoreValues[second];
                    scoreValues[second] = value;

                    String name = scoreNames[first];

                    scoreNames[first] = scoreNames[second];
                    scoreNames[second] = name;
                }
            }
        }

    }

    /**
     * The same exchange sort in place. The returned array is the one passed in.
     */
    public final int[] sortDescending(int[] scores)
    {
        for(int first = 0; first < scores.length; first++)
        {
            for(int second = first; second < scores.length; second++)
            {
                if(scores[first] < scores[second])
                {
                    int value = scores[first];
                    scores[first] = scores[second];
                    scores[second] = value;
                }
            }
        }

        return scores;
    }

    /**
     * Drops the score table when its page is closed.
     */
    public final void freeHighScores()
    {
        scoreValues = null;
        scoreNames = null;
        pauseAndCollect();
    }

    /**
     * Stops sound (checkSoundResume brings it back when the dialog closes), starts the box at
     * height 0 with the right-hand choice selected, and sizes it to the wrapped question. Three
     * lines of height 11 give (3 + 1) * 11 + 10 = 54.
     */
    public final void openDialog(int dialogKind)
    {
        stopAllSounds();
        musicResumePending = false;
        dialogState = dialogKind;


        popupAnimHeight = 0;

        yesSelected = false;

        int lineCount = 0;

        if(dialogState == 2)
        {
            lineCount = wrapText(textLines, getString(902), screenWidth - 20);
        }
        else if(dialogState == 1)
        {
            lineCount = wrapText(textLines, getString(901), screenWidth - 20);
        }

        dialogHeight =  ((lineCount + 1) * lineHeight) + 10;
    }

    // Draws the yes/no dialog, growing it each frame until it reaches its full height.
    public final void drawDialog(Graphics graphics)
    {
        int panelWidth = screenWidth - 10;



        // Each frame adds 25 and clamps to dialogHeight, then adds 2, so the height settles at
        // dialogHeight + 2 and stays there. With dialogHeight 55 the heights run 27, 54, 57, 57 and so
        // on.
        popupAnimHeight += 25;

        if(popupAnimHeight > dialogHeight)
        {
            popupAnimHeight = dialogHeight;
        }


        popupAnimHeight +=  2;

        int panelX = (screenWidth - panelWidth) / 2;

        int panelY = centerY -  (popupAnimHeight / 2);

        GraphicsUtil.fillRectColor(graphics, panelX,       panelY,       panelWidth,       popupAnimHeight,      0xc0c0c0);

        GraphicsUtil.drawFrameColor(graphics, panelX,       panelY,       panelWidth,       popupAnimHeight,     0x000000);

        GraphicsUtil.drawFrameColor(graphics, panelX + 1,   panelY + 1,   panelWidth - 2,   popupAnimHeight - 2, 0xffffff);

        if(popupAnimHeight > 25)
        {
            int lineCount = 0;

            if(dialogState == 2)
            {
                lineCount = wrapText(textLines, getString(902), panelWidth - 10);
            }
            else if(dialogState == 1)
            {
                lineCount = wrapText(textLines, getString(901), panelWidth - 10);
            }

            lineCount++;

            // Text starts popupAnimHeight / (lines + 2) + 7 below the box top. A 57 px box with
            // three lines starts 18 px down.
            int textY = panelY + (popupAnimHeight / (lineCount + 1)) + 7;

            for(int line = 0; line < textLines.size(); line++)
            {
                setFontPalette(font, 1);
                drawText(font, graphics, (String) textLines.elementAt(line), centerX, textY, 33);
                textY += lineHeight;
            }


            int choiceY = textY + scale(2);
            setFontPalette(font, 1);
            // Both choices share one baseline, 30 px either side of a '/' at the centre.
            drawText(font, graphics, "/",               centerX,         choiceY,  33);
            drawText(font, graphics, getString(203),   (centerX - 30),  choiceY,  33);
            drawText(font, graphics, getString(204),   (centerX + 30),  choiceY,  33);

            choiceY -= 3;

            // yesSelected puts the frame around the left choice (string 203); otherwise it goes around
            // the right one (204). The return keeps the two frames from being drawn together.
            if(yesSelected)
            {
                GraphicsUtil.drawFrameColor(graphics,  (centerX - 30) - scale(12),  choiceY - lineHeight,  scale(25),  lineHeight + 3, 0x000000);
                return;
            }

            GraphicsUtil.drawFrameColor(graphics,  (centerX + 30) - scale(12),  choiceY - lineHeight,  scale(25),  lineHeight + 3, 0x000000);
        }
    }

    public final void enterPlayScreen()
    {
        world = 0;

        // If no saved game loads, the current state is written so a save exists next time.
        // world is zeroed first, so it stays 0 unless loadGame sets it.
        if (!loadGame())
        {
            saveGame();
        }


        // Scene flags from an earlier game are cleared before the state is chosen.
        clearSceneFlags();


        // Picks screen state 5 when focusIndex matches continueItem, 1 while still on the first
        // stage, and 0 otherwise.
        if(focusIndex == continueItem)
        {
            setScreenState((byte)5);
        }
        else if(world == 0)
        {
            setScreenState((byte)1);
        }
        else
        {
            setScreenState((byte)0);
        }

        // -1 so the first updateState tick brings it to 0.
        stateTicks = -1;

        eventCursor = 0;

        pauseMenuOpen = false;

        hintSlot = -1;

        shownHintIcon = -1;

        // Drops any hint icon left from a previous game.
        hideHintIcon();



        invincibleTicks = 0;

        // No slot is moving for the bridge when play starts.
        bridgeIndex = -1;
    }

    /**
     * Clears the five scene flags and the follower selection at the start of a game.
     */
    public final void clearSceneFlags()
    {
        launchActive = false;

        heroSwitched = false;

        markerShown = false;

        bridgeActive = false;

        feverActive = false;

        selectedSpriteId = -1;

        selectedSlot = -1;
    }

    private boolean anySceneFlagSet()
    {
        // Only the five flags count here. selectedSpriteId and selectedSlot are not checked.
        if (!launchActive && !heroSwitched && !markerShown && !bridgeActive && !feverActive)
        {
            return false;
        }

        return true;
    }

    // Frames without offset data get one-entry arrays; negative x offsets are made positive.
    public final void loadHeroSprite()
    {
        heroSprite = LayerUtil.loadLayer("/nom.pzx");



        // Later code reads offset entry 0 of every hero frame, so frames without offsets get
        // one-entry zero arrays.
        for(int frame = 0; frame < heroSprite.frames.length; frame++)
        {
            if(heroSprite.frames[frame].xOffsets == null)
            {
                heroSprite.frames[frame].xOffsets = new int[1];
                heroSprite.frames[frame].yOffsets = new int[1];
                heroSprite.frames[frame].widths =  new int[1];
                heroSprite.frames[frame].heights = new int[1];
            }
            else if(heroSprite.frames[frame].xOffsets[0] < 0)
            {
                heroSprite.frames[frame].xOffsets[0] = Math.abs(heroSprite.frames[frame].xOffsets[0]);
            }
        }

        pauseAndCollect();
    }


    /**
     * Unlike the hero sprite, every frame here must carry offset data, because xOffsets[0] is read
     * directly.
     */
    public final void loadNpcSprite()
    {
        monsterSprite = LayerUtil.loadLayer("/npc.pzx");



        for(int frame = 0; frame < monsterSprite.frames.length; frame++)
        {
            if(monsterSprite.frames[frame].xOffsets[0] < 0)
            {
                monsterSprite.frames[frame].xOffsets[0] = Math.abs(monsterSprite.frames[frame].xOffsets[0]);
            }
        }

        pauseAndCollect();
    }


    public final void loadObjectSprite()
    {
        objectSprite = LayerUtil.loadLayer("/obj.pzx");



        for(int frame = 0; frame < objectSprite.frames.length; frame++)
        {
            if(objectSprite.frames[frame].xOffsets[0] < 0)
            {
                objectSprite.frames[frame].xOffsets[0] = Math.abs(objectSprite.frames[frame].xOffsets[0]);
            }
        }

        pauseAndCollect();
    }


    /**
     * Effect frames are used as they load, with no offset adjustment.
     */
    public final void loadEffectSprite()
    {

        effectSprite = LayerUtil.loadLayer("/effect.pzx");


        pauseAndCollect();
    }


    public final int orientationTransform(int orientation, boolean mirror)
    {
        int transform = 0;

        // Maps orientation 0, 1, 2, 3 to transform 0, 6, 3, 5. Any other orientation gets 0.
        if(1 == orientation)
        {
            transform = 6;
        }

        if(2 == orientation)
        {
            transform = 3;
        }

        if(3 == orientation)
        {
            transform = 5;
        }

        return transform;
    }

    // Renders a speech bubble with word-wrapped text and a tail on its lower edge.
    private Image createSpeechBubble(TextFont gFont, String message, int bubbleId, int orientation, boolean mirror, boolean tailLeft)
    {
        // Wrap width is 192 px, or 150 px on screens up to 240 px wide.
        int wrapWidth = scale(96);

        if(screenWidth <= scale(120))
        {
            wrapWidth = scale(75);
        }


        String[][] wrapped = gFont.wrap(message, wrapWidth, scale(120));

        int maxWidth = 0;

        for (int line = 0; line < wrapped[0].length; line++)
        {
            if (maxWidth < textWidth(gFont, wrapped[0][line]))
            {
                maxWidth = textWidth(gFont, wrapped[0][line]);
            }
        }

        // The bubble is as wide as the widest line plus 8 and as tall as the lines plus 8. Its
        // bottom 4 rows stay in the background color to make room for the tail.
        Image bubble = Image.createImage(maxWidth + 8, (wrapped[0].length * gFont.getSize()) + 8);
        Graphics mG = bubble.getGraphics();

        mG.setClip(0, 0, bubble.getWidth(), bubble.getHeight());
        mG.setColor(colorFor(orientation));
        mG.fillRect(0, 0, bubble.getWidth(), bubble.getHeight());

        mG.setColor(0xffffff);
        mG.fillRect(0, 0, bubble.getWidth(), bubble.getHeight() - 4);

        mG.setColor(0x000000);
        mG.drawRect(0, 0, bubble.getWidth() - 1, bubble.getHeight() - 5);

        // The tail sits 10 px from the left edge, or from the right edge when tailLeft is false.
        int tailX = 10;
        if (!tailLeft)
        {
            tailX = bubble.getWidth() - 10;
        }


        mG.setColor(0xffffff);
        mG.drawLine(tailX    , (bubble.getHeight() - 5), (tailX - 1), bubble.getHeight());

        mG.drawLine((tailX +1), (bubble.getHeight() - 5), (tailX -1), bubble.getHeight());

        mG.drawLine((tailX +2), (bubble.getHeight() - 5), (tailX - 1), bubble.getHeight());

        mG.drawLine((tailX +3), (bubble.getHeight() - 5), (tailX -1), bubble.getHeight());


        mG.setColor(0x000000);
        mG.drawLine((tailX - 1), (bubble.getHeight() - 5), (tailX - 1), bubble.getHeight());
        mG.drawLine((tailX + 4), (bubble.getHeight() - 5), (tailX - 1), bubble.getHeight());


        setFontPalette(gFont, 1);
        for (int line = 0; line < wrapped[0].length; line++)
        {
            drawText(gFont, bubble.getGraphics(), wrapped[0][line], 4, (gFont.getSize() * line) + 2, 20);
        }

        // The finished bubble is turned to the level's orientation on a background of
        // colorFor(orientation).
        return  tintImage(bubble, colorFor(orientation), orientationTransform(orientation, mirror));
    }


    /**
     * String 1103 under the aw.png arrow, on the level color and turned to the orientation. A
     * failed load leaves the image null, and tintImage then returns null.
     */
    private Image createArrowImage(int arrowId, int orientation, boolean mirror)
    {
        Image arrowImage = null;
        try
        {
            String label = getString(1103);

            Image arrow = Image.createImage("/aw.png");
            arrowImage = Image.createImage(textWidth(font, label), lineHeight + arrow.getHeight());
            Graphics graphics = arrowImage.getGraphics();
            graphics.setColor(colorFor(orientation));
            graphics.fillRect(0, 0, arrowImage.getWidth(), arrowImage.getHeight());
            setFontPalette(font, 1);
            drawText(font, arrowImage.getGraphics(), label, arrowImage.getWidth() / 2, arrowImage.getHeight(), 33);
            arrowImage.getGraphics().drawImage(arrow, arrowImage.getWidth() / 2, 0, 17);
            arrowOffsetX = (byte)((-arrowImage.getWidth() / 2) + 1);
            arrowOffsetY = (byte)((-arrowImage.getHeight()) + 1);
        }
        catch(Exception _ex) { }
        return tintImage(arrowImage, colorFor(orientation), orientationTransform(orientation, mirror));
    }


    private void createStageTitle()
    {
        try
        {
            // Builds the title only when scene is 0. The early return also skips the
            // pauseAndCollect call at the end.
            if(0 != scene)
            {
                return;
            }

            // Stage numbers are shown from 1, so world 0 reads as "<string 1100> 1".
            String title = (new StringBuffer()).append(getString(1100)).append(" ").append(world + 1).toString();

            // Anchor 33 (BOTTOM|HCENTER) centres the title at the bottom of an image one font
            // height plus 2 px tall.
            Image titleImage = Image.createImage(textWidth(largeFont, title), fontHeight(largeFont) + 2);
            Graphics mG = titleImage.getGraphics();
            mG.setColor(colorFor(orientation));
            mG.fillRect(0, 0, titleImage.getWidth(), titleImage.getHeight());


            setFontPalette(largeFont, 1);
            drawText(largeFont, titleImage.getGraphics(), title, titleImage.getWidth() / 2, titleImage.getHeight(), 33);

            levelTitleImage = tintImage(titleImage, colorFor(orientation), orientationTransform(orientation, mirrored));
        }
        catch(Exception _ex)
        {
        }

        pauseAndCollect();
    }


    /**
     * Drops and rebuilds the life icon and the ten digit images, each on the level background and
     * turned to the orientation. Any failure stops the rebuild where it is.
     */
    private void createHudImages(int hudId, int orientation, boolean mirror)
    {
        try
        {
            // hudLabelImage is dropped here as well, and createHudLabel rebuilds it right after in
            // loadLevelIcons.
            lifeIcon = null;
            hudLabelImage = null;

            for(int digit = 0; digit < 10; digit++)
            {
                digitImages[digit] = null;
            }

            pauseAndCollect();

            lifeIcon = tintImage(Image.createImage("/man.png"), colorFor(orientation), orientationTransform(orientation, mirror));


            setFontPalette(smallFont, 1);
            for (int digit = 0; digit < 10; digit++)
            {
                Image digitImage = Image.createImage(textWidth(smallFont, String.valueOf(digit)), fontHeight(smallFont));
                Graphics mG = digitImage.getGraphics();
                mG.setColor(colorFor(orientation));
                mG.fillRect(0, 0, digitImage.getWidth(), digitImage.getHeight());

                // Each digit is drawn at the bottom left of an image exactly one digit wide.
                drawText(smallFont, digitImage.getGraphics(), String.valueOf(digit), 0, fontHeight(smallFont), 36);
                digitImages[digit] = tintImage(digitImage, colorFor(orientation), orientationTransform(orientation, mirror));
            }
        }
        catch(Exception _ex)
        {
        }

        pauseAndCollect();
    }

    private void createHudLabel(int stage, int orientation, boolean flip) {
        try {
            // The old image is dropped before building, so any failure below leaves hudLabelImage
            // null rather than stale.
            hudLabelImage = null;
            pauseAndCollect();
            String title = getString(1000);
            String subtitle = getString(1001);
            setFontPalette(smallFont, 1);
            // The image is as wide as string 1000 and two font lines tall, with string 1001 as its
            // second line.
            Image labelImage = Image.createImage(textWidth(smallFont, title), fontHeight(smallFont) * 2);
            Graphics graphics = labelImage.getGraphics();
            graphics.setColor(colorFor(orientation));
            graphics.fillRect(0, 0, labelImage.getWidth(), labelImage.getHeight());
            drawText(smallFont, labelImage.getGraphics(), title, 0, fontHeight(smallFont), 36);
            drawText(smallFont, labelImage.getGraphics(), subtitle, 0, fontHeight(smallFont) * 2, 36);
            hudLabelImage = tintImage(labelImage, colorFor(orientation), orientationTransform(orientation, flip));
        } catch (Exception ignored) { }
        pauseAndCollect();
    }

    /**
     * Builds the icon images for a level. levelIcons is replaced by a new 13-entry array, so icons
     * from an earlier loadHintIcon are dropped; call this first.
     */
    public final void loadLevelIcons(int stage, int orientation, boolean flip) {
        createHudImages(stage, orientation, flip);
        this.createHudLabel(stage, orientation, flip);
        levelIcons = new Image[13];
        // The first scene of world 0 gets bubble 0. Its offset is the bubble's extent along the
        // hero's up axis plus 17: height in orientations 0 and 2, width in 1 and 3.
        if (stage == 0 && this.scene == 0) {
            levelIcons[0] = createSpeechBubble(font, getString(1104), stage, orientation, flip, true);
            if (0 != orientation && 2 != orientation) {
                iconOffsets[0] = levelIcons[0].getWidth() + 17;
            } else {
                iconOffsets[0] = levelIcons[0].getHeight() + 17;
            }
        }

        // Every scene of world 0 gets the arrow image at index 12, which drawSlots places over
        // objects.
        if (stage == 0) {
            levelIcons[12] = createArrowImage(stage, orientation, flip);
        }

        if (stage == 5 && this.scene == 2) {
            levelIcons[2] = createSpeechBubble(font, getString(1104), stage, orientation, flip, true);
            if (0 != orientation && 2 != orientation) {
                iconOffsets[2] = levelIcons[2].getWidth() + 22;
            } else {
                iconOffsets[2] = levelIcons[2].getHeight() + 22;
            }
        }

        // The boss scenes (world 6 scene 4, world 8 scenes 7 and 21) build the bubbles drawn
        // during the boss intro, at bossStep 2 in drawSlots and at bossStep 5 in drawHero.
        if (stage == 6 && this.scene == 4) {
            levelIcons[8] = createSpeechBubble(font, getString(1118), stage, orientation, flip, true);
            levelIcons[10] = createSpeechBubble(font, getString(1109), stage, orientation, flip, true);
            if (0 != orientation && 2 != orientation) {
                iconOffsets[8] = levelIcons[8].getWidth() + 22;
            } else {
                iconOffsets[8] = levelIcons[8].getHeight() + 22;
            }

            if (0 != orientation && 2 != orientation) {
                iconOffsets[10] = levelIcons[10].getWidth() + 22;
            } else {
                iconOffsets[10] = levelIcons[10].getHeight() + 22;
            }
        }

        if (stage == 8 && this.scene == 7) {
            levelIcons[9] = createSpeechBubble(font, getString(1119), stage, orientation, flip, true);
            levelIcons[10] = createSpeechBubble(font, getString(1109), stage, orientation, flip, true);
            if (0 != orientation && 2 != orientation) {
                iconOffsets[9] = levelIcons[9].getWidth() + 22;
            } else {
                iconOffsets[9] = levelIcons[9].getHeight() + 22;
            }

            if (0 != orientation && 2 != orientation) {
                iconOffsets[10] = levelIcons[10].getWidth() + 22;
            } else {
                iconOffsets[10] = levelIcons[10].getHeight() + 22;
            }
        }

        if (stage == 8 && this.scene == 21) {
            levelIcons[4] = createSpeechBubble(font, getString(1110), stage, orientation, flip, false);
            levelIcons[5] = createSpeechBubble(font, getString(1109), stage, orientation, flip, false);
            if (0 != orientation && 2 != orientation) {
                iconOffsets[4] = levelIcons[4].getWidth() + 22;
            } else {
                iconOffsets[4] = levelIcons[4].getHeight() + 22;
            }

            if (0 != orientation && 2 != orientation) {
                iconOffsets[5] = levelIcons[5].getWidth() + 22;
            } else {
                iconOffsets[5] = levelIcons[5].getHeight() + 22;
            }
        }

        pauseAndCollect();
    }

    /**
     * Builds one menu icon from the current world, orientation and mirrored. Indices other than
     * 1, 3, 6, 7 and 11 build nothing, and icons 1 and 7 use the same text.
     */
    public final void loadHintIcon(int iconIndex) {
        if (iconIndex == 3) {
            levelIcons[3] = createSpeechBubble(font, getString(1108), this.world, this.orientation, this.mirrored, false);
            if (0 != this.orientation && 2 != this.orientation) {
                iconOffsets[3] = levelIcons[3].getWidth() + 22;
            } else {
                iconOffsets[3] = levelIcons[3].getHeight() + 22;
            }
        }

        if (iconIndex == 6) {
            levelIcons[6] = createSpeechBubble(font, getString(1106), this.world, this.orientation, this.mirrored, true);
            if (0 != this.orientation && 2 != this.orientation) {
                iconOffsets[6] = levelIcons[6].getWidth() + 22;
            } else {
                iconOffsets[6] = levelIcons[6].getHeight() + 22;
            }
        }

        if (iconIndex == 11) {
            levelIcons[11] = createSpeechBubble(font, getString(1111), this.world, this.orientation, this.mirrored, true);
            if (0 != this.orientation && 2 != this.orientation) {
                iconOffsets[11] = levelIcons[11].getWidth() + 22;
            } else {
                iconOffsets[11] = levelIcons[11].getHeight() + 22;
            }
        }

        if (iconIndex == 7) {
            levelIcons[7] = createSpeechBubble(font, getString(1105), this.world, this.orientation, this.mirrored, true);
            if (0 != this.orientation && 2 != this.orientation) {
                iconOffsets[7] = levelIcons[7].getWidth() + 22;
            } else {
                iconOffsets[7] = levelIcons[7].getHeight() + 22;
            }
        }

        if (iconIndex == 1) {
            levelIcons[1] = createSpeechBubble(font, getString(1105), this.world, this.orientation, this.mirrored, true);
            if (0 != this.orientation && 2 != this.orientation) {
                iconOffsets[1] = levelIcons[1].getWidth() + 22;
            } else {
                iconOffsets[1] = levelIcons[1].getHeight() + 22;
            }
        }

        pauseAndCollect();
    }

    /**
     * A negative index does nothing. Otherwise the image slot is cleared and garbage is collected.
     * levelIcons must already exist.
     */
    public final void releaseIcon(int iconIndex) {
        if (iconIndex >= 0) {
            if (levelIcons[iconIndex] != null) {
                levelIcons[iconIndex] = null;
            }

            pauseAndCollect();
        }
    }

    /**
     * Switches the screen state. storyLines is cleared for every state and only state 1 refills
     * it. statusBarDirty is set both before and after the setup.
     */
    public final void setScreenState(byte state) {
        // Leaving state 6 releases its logo before screenState is overwritten.
        if (screenState == 6) {
            // Leaving state 6 releases its logo.
            this.releaseLogo();
        }

        screenState = state;
        storyLines = null;
        this.statusBarDirty = true;
        // Play restarts the hero and view from the map start and removes the banner.
        if (state == 2) {
            this.resetPlayer();
            this.scrollOffset = 0;
            this.setBannerState(0);
        }

        // State 1 shows string 904 as scrolling story text and begins at world 0, scene 0.
        if (state == 1) {
            // Lines are wrapped 30 pixels narrower than the screen and copied into storyLines.
            // shownLines counts how many are shown.
            wrapText(textLines, getString(904), screenWidth - 30);
            storyLines = new String[textLines.size()];
            textLines.copyInto(storyLines);
            shownLines = 0;
            this.world = 0;
            this.scene = 0;
            this.setBannerState(1);
        } else if (state == 8) {
            this.setState((byte)13);
            heroX = centerX;
            heroY = 20;
            this.scrollOffset = 0;
            this.orientation = 0;
            this.scene = 0;
            waitFrames = 0;
        } else if (state == 5) {
            this.setState((byte)13);
            this.advanceScript();
            heroX = centerX;
            heroY = 20;
            this.scrollOffset = 0;
            this.orientation = 0;
            this.scene = 0;
            waitFrames = 0;
            this.setBannerState(2);
            setSoftKeyLabels(getString(200), null);
        } else if (state == 0) {
            this.yesSelected = true;
            this.scene = 0;
            wrapText(textLines, getString(903), screenWidth - 10);
            this.setBannerState(0);
        } else if (state == 6) {
            this.world = 0;
            this.scene = 0;
            worldStartScore = 0;
            // Progress is zeroed and saved before introPhase is reset.
            this.saveGame();
            introPhase = 0;
            this.introScrollX = this.scrollOffset;
            this.introCompanionAdded = false;
            heroY = 20;
            this.reloadLogo();
            this.setBannerState(0);
        } else if (state == 3) {
            this.clearSound();
            this.setBannerState(1);
            // The entry time is kept in lastSecondMillis for timing in this state.
            this.lastSecondMillis = System.currentTimeMillis();
            setSoftKeyLabels(null, null);
        } else if (state == 4) {
            waitTicks = 0;
        } else if (state == 7) {
            this.setBannerState(0);
            // The same text is wrapped three times. The first two sizes are summed into recordLineCount, and
            // the third wrap fills the labels. With n lines each time, recordLineCount is 2n: text takes
            // slots 0 to n-1, the best score slot n, and the rest stay null. If the text wraps to
            // no lines, the array is empty and the score store throws.
            wrapText(textLines, getString(906), lineWidth);
            recordLineCount = textLines.size();
            wrapText(textLines, getString(906), lineWidth);
            recordLineCount += textLines.size();
            recordLines = new String[recordLineCount];
            wrapText(textLines, getString(906), lineWidth);
            int labelIndex = 0;

            for (int lineIndex = 0; lineIndex < textLines.size(); ++lineIndex) {
                recordLines[labelIndex] = (String)textLines.elementAt(lineIndex);
                ++labelIndex;
            }

            recordLines[labelIndex] = Integer.toString(highScore);
        }

        // Every state change restarts stateTicks from 0.
        this.stateTicks = 0;
        this.statusBarDirty = true;
    }

    /**
     * Stops sound and opens the pause menu. keyAction is cleared so the key that paused is not
     * also used by the menu.
     */
    public final void pauseGame() {
        this.stopAllSounds();
        this.musicResumePending = false;
        pauseMenuOpen = true;
        this.openPauseMenu();
        keyAction = 0;
    }

    /**
     * One tick of the current screen. While pauseMenuOpen is on, only updatePauseMenu runs and all screen
     * logic below is skipped.
     */
    public final void updateState() {
        // Key -6 during play opens the pause menu through pauseGame, unless pauseMenuOpen is already
        // on.
        if (!pauseMenuOpen && screenState == 2 && keyAction == -6) {
            this.pauseGame();
        }

        if (pauseMenuOpen) {
            this.updatePauseMenu();
        } else {
            // With cheat1Unlocked, the # key (MIDP code 35) requests advanceScene, except on the
            // last scene of world 9.
            if (this.cheat1Unlocked && keyAction == KEY_POUND && (this.world != 9 || this.scene != this.sceneCount - 1)) {
                this.sceneCleared = true;
            }

            // advanceScene runs once per request: it is bracketed by pauseAndCollect and the flag
            // is cleared afterwards.
            if (this.sceneCleared) {
                pauseAndCollect();
                this.advanceScene();
                pauseAndCollect();
                this.sceneCleared = false;
                // The demo ends in advanceScene by leaving screen 3 (screen 102); like states 4 and
                // 7 below, nothing more of the released game runs after that.
                if (currentScreen != 3) {
                    return;
                }
            }

            // stateTicks advances once per unpaused tick, and the banner grows before the state
            // runs.
            ++this.stateTicks;
            this.updateBanner();
            switch(screenState) {
                case 0:
                    // State 0: any direction switches the choice. Confirming either starts the
                    // story or returns to the menu.
                    if (keyAction == UP || keyAction == DOWN || keyAction == LEFT || keyAction == RIGHT) {
                        this.yesSelected = !this.yesSelected;
                    }

                    if (keyAction == FIRE || keyAction == -6) {
                        if (this.yesSelected) {
                            this.setScreenState((byte)1);
                        } else {
                            this.setScreen((byte)2);
                        }
                    }
                    break;
                case 1:
                    // The story scrolls 10 px a tick and shows one more line every 5 ticks.
                    this.scrollOffset += 10;
                    if (this.stateTicks % 5 == 0) {
                        ++shownLines;
                        if (shownLines > textLines.size()) {
                            shownLines = textLines.size();
                        }
                    }

                    // Any key starts a new game at world 0, scene 0. worldStartScore is zeroed and
                    // saved, replacing earlier progress.
                    if (keyAction != 0) {
                        this.setScreenState((byte)2);
                        this.world = 0;
                        this.scene = 0;
                        score = 0;
                        this.invincibilityGiven = false;
                        worldStartScore = 0;
                        this.loadScene(this.world, this.scene);
                        this.startLevel(this.world, this.scene, false);
                        this.saveGame();
                        this.loadLevelIcons(this.world, this.orientation, this.mirrored);
                        this.createStageTitle();
                    }
                    break;
                case 2:
                    if (this.demoUnlocked) {
                        // A demo or finish request acts only while heroAction is 0 and no layer is
                        // dirty. Otherwise the request is dropped, not deferred.
                        if (0 == heroAction && !this.anySceneFlagSet()) {
                            this.setState((byte)27);
                            // The 500 timer is added only once; invincibilityGiven is reset only when a
                            // new game starts.
                            if (!this.invincibilityGiven) {
                                this.addInvincibility(500);
                                this.invincibilityGiven = true;
                            }

                            this.queuedEffect = 7;
                        }
                        else {
                            this.demoUnlocked = false;
                        }
                    }

                    if (this.finishPending) {
                        if (0 == heroAction && !this.anySceneFlagSet()) {
                            this.setState((byte)28);
                            this.queuedEffect = 7;
                        }
                        else {
                            this.finishPending = false;
                        }
                    }

                    this.updatePlayer();
                    this.clampScroll();
                    this.updateSprites();
                    this.updateEffects();
                    break;
                case 3:
                    // Each time secondElapsed reports true, a second is counted down, and sound 8 is
                    // queued while seconds remain. continueCountdown is a byte, and -1 ends the game.
                    if (this.secondElapsed()) {
                        --continueCountdown;
                        if (continueCountdown >= 0) {
                            this.queuedEffect = 8;
                        }
                    }

                    // Once the count passes 0, the game-over jingle is queued and state 4 follows.
                    if (continueCountdown < 0) {
                        queueSound(6, false);
                        this.setScreenState((byte)4);
                        return;
                    }

                    // FIRE continues from the last saved world through state 5.
                    if (keyAction == FIRE || keyAction == KEY_NUM2 || keyAction == KEY_NUM5 || keyAction == KEY_NUM4 || keyAction == KEY_NUM6) {
                        this.setScreenState((byte)5);
                    }
                    break;
                case 4:
                    // State 4 waits for a key or 35 ticks, then records the score.
                    ++waitTicks;
                    if (keyAction != 0 || waitTicks == 35) {
                        waitTicks = 0;
                        this.recordScore();
                        return;
                    }
                    break;
                case 5:
                    this.advanceScript();
                    ++waitFrames;
                    // Continues on any key or after 30 frames. A failed loadGame saves the
                    // defaults; score then takes the restored worldStartScore.
                    if (keyAction != 0 || waitFrames > 30) {
                        waitFrames = 0;
                        this.setScreenState((byte)2);
                        if (!this.loadGame()) {
                            this.saveGame();
                        }

                        this.scene = 0;
                        score = worldStartScore;
                        this.stopAllSounds();
                        this.loadScene(this.world, this.scene);
                        this.startLevel(this.world, this.scene, false);
                        if (this.world == 9) {
                            this.initBubbles(this.scene);
                            this.loadBubbleImages(this.scene);
                        }

                        this.loadLevelIcons(this.world, this.orientation, this.mirrored);
                        this.createStageTitle();
                    }
                    break;
                case 6:
                    // Closing sequence: the intro phase logic, the hero script and scrolling run,
                    // and every animated entity steps its animation.
                    this.updateIntro();
                    this.advanceScript();
                    this.scrollIntro();

                    for (int slot = 0; slot < 12; ++slot) {
                        if (entityTypes[slot] >= 18) {
                            this.runAnimationScript(entitySpriteIds[slot]);
                        }
                    }
                    break;
                case 7:
                    // In state 7, -6 returns to the menu.
                    if (keyAction == -6) {
                        this.setScreen((byte)2);
                        return;
                    }
                    break;
                case 8:
                    ++waitFrames;
                    if (screenState == 6) {
                        this.releaseLogo();
                    }

                    // restart the current level from its beginning
                    heroX = 0;
                    heroY = 20;
                    heroSpeedX = scale(10);
                    invincibleTicks = 0;
                    this.setState((byte)0);
                    heroFrame = action0Frames[0];
                    gateHit = false;
                    introMode = false;
                    airTicks = 0;
                    this.scrollOffset = 0;
                    this.scene = 0;
                    this.stopAllSounds();
                    this.loadScene(this.world, this.scene);
                    this.startLevel(this.world, this.scene, false);
                    if (this.world == 9) {
                        this.initBubbles(this.scene);
                        this.loadBubbleImages(this.scene);
                    }

                    this.loadLevelIcons(this.world, this.orientation, this.mirrored);
                    this.createStageTitle();
                    // screenState is set directly, so the state-2 setup in setScreenState
                    // (resetPlayer, banner) is not repeated.
                    screenState = 2;
            }

        }
    }

    public final void recordScore() {
        // Only a result above highScore is recorded and leads to screen 7; otherwise play resumes
        // through setScreen(2).
        if (score > highScore) {
            // The date of the new best is stored with it as year * 10000 + month * 100 + day.
            highScore = score;
            Calendar now = Calendar.getInstance();
            saveDate = (now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH));
            int count = topScores.length;
            // The new best is added as an eleventh entry, and only the first ten of the sorted
            // array are copied back. The index 10 depends on topScores holding exactly ten
            // entries.
            int[] merged = new int[count + 1];
            System.arraycopy(topScores, 0, merged, 0, topScores.length);
            merged[10] = highScore;
            System.arraycopy(sortDescending(merged), 0, topScores, 0, topScores.length);
            this.saveGame();
            this.setScreenState((byte)7);
        } else {
            this.setScreen((byte)2);
        }
    }

    public final void clampScroll() {
        if (sceneEvent == 0) {
            return;
        } else {
            // Once the hero passes heroScreenX, the view trails it by that amount: heroX 130
            // with heroScreenX 80 gives scrollOffset 50.
            if (heroX > heroScreenX) {
                this.scrollOffset = heroX - heroScreenX;
            }

            // A negative endScrollOffset means the map end has not been reached yet. When the view would
            // pass mapWidth, scrollOffset is pinned to mapWidth - viewWidth (1000 - 176 = 824) and
            // stored in endScrollOffset, which holds the view there on every later call.
            if (endScrollOffset < 0) {
                if (heroX + this.viewWidth - heroScreenX > mapWidth) {
                    this.scrollOffset = mapWidth - this.viewWidth;
                    endScrollOffset = this.scrollOffset;
                    return;
                }
            } else {
                this.scrollOffset = endScrollOffset;
            }

        }
    }

    /**
     * New events spawn first, then the follower moves, then every entity runs its behaviour and
     * animation.
     */
    public final void updateSprites() {
        this.spawnEvents();
        this.shiftRecent();
        this.updateEnemies();
    }

    /**
     * Per-frame behaviour of the 12 slots. During play, slots 30 px or more behind the left edge
     * of the view are freed.
     */
    public final void updateEnemies() {
     for (int currentSlot = 0; currentSlot < 12; ++currentSlot) { if (entityTypes[currentSlot] < 0) {
            continue; }
         if (screenState == 2 && slotX[currentSlot] < this.scrollOffset - 30) { clearSlot(currentSlot);
            continue; }
         if (entityTypes[currentSlot] >= 18) {
            byte sprite = entitySpriteIds[currentSlot];

            if (kindTable[sprite] == 19) {
               // Kind 19 starts animation 1 once it is under 90 pixels ahead of the hero, unless
               // its slot is bridgeIndex or selectedSlot.
               if (bridgeIndex != currentSlot && selectedSlot != currentSlot && entityState[sprite] == 0 && slotX[currentSlot] - heroX < 90) { this.initEntityState(sprite, (byte) 19, (byte) 1); }
            } else if (kindTable[sprite] == 20) {
               // Kind 20 wakes into animation 1 once it is under 90 px ahead of the hero.
               if (entityState[sprite] == 0) {
                  if (slotX[currentSlot] - heroX < 90) { this.initEntityState(sprite, (byte) 20, (byte) 1); }
               } else if (entityState[sprite] == 3) {
                  // In sub-state 3, kind 20 flies 26 px right and 13 px up each frame and is freed
                  // once past the right edge of the view.
                  slotX[currentSlot] += 26;
                  slotY[currentSlot] += 13;
                  if (slotX[currentSlot] > this.scrollOffset + this.viewWidth) { this.clearSprite(sprite); clearSlot(currentSlot); }
               }
            } else if (kindTable[sprite] == 21) {
               if (entityState[sprite] == 1) {
                  // spriteSpeedY acts as a vertical speed that drops by 3 each frame. Starting at
                  // 12, the sprite moves 12, 9, 6, 3, 0, -3 and so on, and is freed once slotY
                  // falls below -10.
                  slotY[currentSlot] += spriteSpeedY[sprite];
                  spriteSpeedY[sprite] -= 3;
                  if (slotY[currentSlot] < -10) { this.clearSprite(sprite); clearSlot(currentSlot); }
               }
            } else if (kindTable[sprite] == 24) {
               if (entityState[sprite] == 1 && this.launchActive) {
                  ++this.launchTicks;
                  // launchTicks counts frames while the flash is active. At 40 the flash ends,
                  // launchStep resets and animation 2 is loaded.
                  if (this.launchTicks == 40) {
                     this.launchActive = false;
                     this.launchTicks = 0;
                     this.launchStep = 0;
                     this.initEntityState(sprite, (byte) 24, (byte) 2);
                     this.setState((byte) 0);
                  }
               }
            } else if (kindTable[sprite] == 22) {
               if (screenState == 2) {
                  // Kind 22 switches to sub-state 2 within 30 px of the hero and then rises 4 px a
                  // frame.
                  if (entityState[sprite] == 0 && slotX[currentSlot] - heroX <= 30) { this.initEntityState(sprite, (byte) 22, (byte) 2); }
                  if (entityState[sprite] == 2) { slotY[currentSlot] += 4; }
                  if (entityState[sprite] == 1) { ++comboCount; if (comboCount == 10) { this.setState((byte) 0); } }
               }
            }
            this.runAnimationScript(sprite);
         } else if (entityTypes[currentSlot] == 16) {
            // Minions (type 16) move left by 10, 12 or 16 px a frame, depending on the boss scene.
            if (world == 6 && this.scene == 4) { slotX[currentSlot] -= scale(5); }
            else if (world == 8 && this.scene == 7) { slotX[currentSlot] -= scale(6); }
            else if (world == 8 && this.scene == 21) { slotX[currentSlot] -= scale(8); }
            // Reaching the hero frees the slot and lowers minionCount. Unless heroAction is 8, it
            // also switches to state 7 and calls drainEnergy(21).
            if (slotX[currentSlot] <= heroX) { clearSlot(currentSlot); --minionCount; if (heroAction != 8) { this.setState((byte) 7); this.drainEnergy(21); } }
         }
      }
    }

    /**
     * Steps sprite's script one entry: resolves a control byte, then stores the frame for that
     * entry and moves on.
     */
    public final void runAnimationScript(int sprite) {
        byte command;
        // Past the end of the script acts like 91, holding the last frame.
        if (this.scriptPositions[sprite] == this.animScripts[sprite].length) {
            command = 91;
        } else {
            command = this.animScripts[sprite][this.scriptPositions[sprite]];
        }

        switch(command) {
            case 90:
                this.scriptPositions[sprite] = 0;
                break;
            case 91:
                // 91 steps back so that the increment below lands on the same entry again, which
                // holds the frame.
                --this.scriptPositions[sprite];
                break;
            case 92:
                ++this.scriptPositions[sprite];
                // 92 jumps to the sub-state named by the next byte. initEntityState resets the
                // position to 0, so that sub-state's first frame shows now.
                this.initEntityState(sprite, this.kindTable[sprite], this.animScripts[sprite][this.scriptPositions[sprite]]);
                break;
            case 94:
                // The new sprite appears 15 pixels below bossSlot and counts toward
                // minionCount. updateEnemies lowers that count again when the sprite reaches the
                // hero.
                this.addSprite((byte)16, (byte)0, slotX[bossSlot], slotY[bossSlot] + 15, (byte)0);
                ++minionCount;
                this.initEntityState(bossSprite, (byte)18, (byte)0);
                this.queuedEffect = 13;
        }

        byte frameIndex = this.animScripts[sprite][this.scriptPositions[sprite]];
        this.currentFrame[sprite] = this.animFrames[sprite][frameIndex];
        // scriptPositions holds bytes, so a script must stay below 128 entries or the counter wraps
        // negative.
        ++this.scriptPositions[sprite];
        ++this.spriteTicks[sprite];
        // frameMatchCount is shared by all sprites and not reset here, so sound 18 plays on every
        // fourth match of kind23Frames1[1] overall. While heroAction is 12, matches are not counted.
        if (this.currentFrame[sprite] == kind23Frames1[1] && heroAction != 12) {
            ++frameMatchCount;
            if (frameMatchCount % 4 == 0) {
                this.queueSoundEffect(18);
            }
        }

    }

    public final void spawnEvents() {
        // An event spawns once its position is within heroSpeedX past the right edge of the view
        // (scrollOffset + viewWidth). It is then marked -1 so it never fires twice, and eventCursor
        // moves to it. Later scans start there, so the table must be ordered by position; an
        // unspawned event behind the cursor is never reached.
        for (int currentEventId = eventCursor; currentEventId < eventCount; ++currentEventId) { if (eventTypes[currentEventId] >= 0 && eventX[currentEventId] <= scrollOffset + viewWidth + heroSpeedX) {
            int spriteKind = -1;
            // Ids 0, 22, 35, 40, 42, 43 and 44 only set markers such as goalX, pendingEvent or
            // feverEndX, and leave spriteKind at -1. Ids 43 and 44 act only while their
            // enable flag is on.
            switch(eventTypes[currentEventId]) {
                case 0:
                    goalX = heroX + scale(10);
                    pendingEvent = eventTypes[currentEventId];
                    break;
                case 1:
                    spriteKind = 19;
                    break;
                case 2:
                    spriteKind = 20;
                    break;
                case 3:
                    spriteKind = 21;
                    break;
                case 4:
                    spriteKind = 22;
                    break;
                case 5:
                    // The goal is set 10 scaled units before this event only in world 2, scene 2.
                    // Elsewhere the event just spawns kind 23.
                    if (world == 2 && this.scene == 2) {
                        goalX = eventX[currentEventId] - scale(10);
                        pendingEvent = eventTypes[currentEventId];
                    }

                    spriteKind = 23;
                    break;
                case 6:
                    spriteKind = 24;
                    break;
                case 7:
                case 23:
                case 29:
                    spriteKind = 0;
                    break;
                case 8:
                case 24:
                case 30:
                    spriteKind = 13;
                    break;
                case 9:
                case 25:
                case 31:
                    spriteKind = 10;
                    break;
                case 10:
                case 26:
                case 32:
                    spriteKind = 11;
                    break;
                case 11:
                case 27:
                case 33:
                    spriteKind = 12;
                    break;
                case 12:
                case 28:
                case 34:
                    spriteKind = 14;
                    break;
                case 13:
                    spriteKind = 1;
                    break;
                case 14:
                    spriteKind = 2;
                    break;
                case 15:
                    spriteKind = 3;
                    break;
                case 16:
                    spriteKind = 4;
                    break;
                case 17:
                    spriteKind = 5;
                    break;
                case 18:
                    spriteKind = 6;
                    break;
                case 19:
                    spriteKind = 7;
                    break;
                case 20:
                    spriteKind = 8;
                    break;
                case 21:
                    spriteKind = 9;
                    break;
                case 22:
                    goalX = eventX[currentEventId];
                    break;
                case 35:
                    feverEndX = eventX[currentEventId];
                    break;
                case 36:
                    spriteKind = 15;
                    break;
                case 39:
                    spriteKind = 17;
                    break;
                case 40:
                    goalX = eventX[currentEventId];
                    break;
                case 42:
                    goalX = eventX[currentEventId];
                    pendingEvent = eventTypes[currentEventId];
                    break;
                case 43:
                    if (this.markerShown) {
                        goalX = eventX[currentEventId];
                    }
                    break;
                case 44:
                    if (this.heroSwitched) {
                        goalX = eventX[currentEventId];
                    }
                    break;
                default:
            }

            // A marker-only event (kind -1) is still marked as spawned. addSprite returns -1 for
            // it, so the hint checks below are skipped.
            int slot = this.addSprite((byte)spriteKind, (byte) eventTypes[currentEventId], eventX[currentEventId], eventY[currentEventId], (byte)0);
            eventCursor = currentEventId;
            eventTypes[currentEventId] = -1;
            if (slot >= 0) {
                // For types 24 and 23 the pending action is skipped in world 9. Type 24 picks
                // action 7 or 1 for orientation 2 or 3, and sets none for any other orientation.
                if (entityTypes[slot] == 24) {
                    if (world != 9) {
                        hintSlot = slot;
                        if (orientation == 2) {
                            this.showHintIcon((byte)7);
                        } else if (orientation == 3) {
                            this.showHintIcon((byte)1);
                        }
                    }
                } else if (entityTypes[slot] == 23) {
                    if (world != 9) {
                        hintSlot = slot;
                        this.showHintIcon((byte)6);
                    }
                } else if (entityTypes[slot] == 22) {
                    hintSlot = slot;
                    this.showHintIcon((byte)3);
                }
            }
         } }
    }

    /**
     * Puts the player on the ground at 20 in state 0, with lifeCount 1, full energy and the hero at
     * 0.
     */
    public final void resetPlayer() {
        heroX = 0;
        GameScreen.heroY = 20;
        GameScreen.lifeCount = 1;
        // Adding 100 refills energy, because addEnergy caps it at 100.
        this.addEnergy(100);
        heroSpeedX = GameScreen.scale(10);
        GameScreen.invincibleTicks = 0;
        setState((byte) 0);
        heroFrame = GameScreen.action0Frames[0];
        gateHit = false;
        introMode = false;
        GameScreen.airTicks = 0;
    }

    /**
     * Adds v to score without any cap. drawDigits shows at most six digits.
     */
    public final void addScore(int v) {
        score += v;
    }

    /**
     * Adds amount to energy, capped at 100.
     */
    public final void addEnergy(final int amount) {
        energy += amount;
        if (energy > 100) {
            energy = 100;
        }
    }

    /**
     * Vibrates 100 ms, then lowers energy, never below 0.
     */
    public final void drainEnergy(final int amount) {
        this.vibrate(100);
        energy -= amount;
        if (energy <= 0) {
            energy = 0;
        }
    }

    /**
     * Resets entity sprite's counters and picks its frame and script tables by kind and subState.
     * A kind or sub-state with no branch keeps the tables the entity already had.
     */
    public final void initEntityState(final int sprite, final byte kind, final byte subState) {
        entityState[sprite] = subState;
        scriptPositions[sprite] = 0;
        spriteTicks[sprite] = 0;
        if (kind == 18) {
            if (subState == 0) {
                animFrames[sprite] = GameScreen.kind18Frames0;
                animScripts[sprite] = GameScreen.loopTwoScript;
            } else if (subState == 1) {
                animFrames[sprite] = GameScreen.kind18Frames1;
                animScripts[sprite] = GameScreen.kind18Script1;
            } else if (subState == 2) {
                animFrames[sprite] = GameScreen.kind18Frames2;
                animScripts[sprite] = GameScreen.kind18Script2;
                // These sub-states also set queuedEffect, and others queue a sound. Entering them
                // again repeats that.
                queuedEffect = 11;
            } else if (subState == 3) {
                animFrames[sprite] = GameScreen.kind18Frames3;
                animScripts[sprite] = GameScreen.kind18Script3;
                queuedEffect = 12;
            } else if (subState == 4) {
                animFrames[sprite] = GameScreen.kind18Frames4;
                animScripts[sprite] = GameScreen.kind18Script4;
            }
        } else if (kind == 19) {
            if (subState == 0) {
                animFrames[sprite] = GameScreen.kind19Frames0;
                animScripts[sprite] = GameScreen.loopThreeScript;
            } else if (subState == 1) {
                animFrames[sprite] = GameScreen.kind19Frames1;
                animScripts[sprite] = GameScreen.loopThreeScript;
            } else if (subState == 2) {
                animFrames[sprite] = GameScreen.kind19Frames2;
                animScripts[sprite] = GameScreen.holdOneScript;
                this.queueSoundEffect(15);
            }
        } else if (kind == 20) {
            animFrames[sprite] = GameScreen.kind20Frames;
            if (subState == 0) {
                animScripts[sprite] = GameScreen.kind20Script0;
            }
            else if (subState == 1) {
                animScripts[sprite] = GameScreen.kind20Script1;
            }
            else if (subState == 2) {
                animScripts[sprite] = GameScreen.kind20Script2;
            }
            else if (subState == 3) {
                animScripts[sprite] = GameScreen.kind20Script3;
                this.queueSoundEffect(16);
            }
            else if (subState == 4) {
                animScripts[sprite] = GameScreen.loopFiveScript;
            }
        }
        else if (kind == 21) {
            animFrames[sprite] = GameScreen.kind21Frames;
            if (subState == 0) {
                animScripts[sprite] = GameScreen.loopTwoScript;
            }
            else if (subState == 1) {
                // Only type 21, sub-state 1 changes spriteSpeedY. Other entries keep their value.
                spriteSpeedY[sprite] = 12;
                animScripts[sprite] = GameScreen.kind21Script1;
                this.queueSoundEffect(17);
            }
        }
        else if (kind == 22) {
            if (subState == 0 || subState == 2) {
                animFrames[sprite] = GameScreen.kind22Frames0;
                animScripts[sprite] = GameScreen.kind22Script0;
            }
            else if (subState == 1) {
                animFrames[sprite] = GameScreen.kind22Frames1;
                animScripts[sprite] = GameScreen.loopTwoScript;
            }
        }
        else if (kind == 23) {
            if (subState == 0) {
                animFrames[sprite] = GameScreen.kind23Frames0;
                animScripts[sprite] = GameScreen.loopTwoScript;
            }
            else if (subState == 1) {
                animFrames[sprite] = GameScreen.kind23Frames1;
                animScripts[sprite] = GameScreen.loopThreeScript;
            }
            else if (subState == 2) {
                animFrames[sprite] = GameScreen.kind23Frames2;
                animScripts[sprite] = GameScreen.playFiveScript;
            }
        }
        else if (kind == 24) {
            animFrames[sprite] = GameScreen.kind24Frames;
            animScripts[sprite] = GameScreen.kind24Script;
        }
    }

    /**
     * The three speed values are read before heroAction changes, and they depend on heroSwitched.
     * Set heroSwitched before calling this.
     */
    public final void setState(final byte newState) {
        // Every state starts as not animating, and the airborne states set it back to true below.
        isAnimating = false;
        heroSpeedX = this.getMoveSpeedValue(newState);
        heroSpeedY = this.getSpeedYValue(newState);
        heroAccelY = this.getGravityValue(newState);
        GameScreen.airTicks = 0;
        GameScreen.heroAction = newState;
        // heroScriptPos is -1 so the next advanceScript steps to entry 0.
        heroScriptPos = -1;
        heroScript = null;
        heroFrames = null;
        stepHeights = null;
        stepIndex = 0;
        switch (GameScreen.heroAction) {
            case 0: {
                heroFrames = GameScreen.action0Frames;
                heroScript = GameScreen.action0Script;
                break;
            }
            case 1:
            case 2: {
                isAnimating = true;
                heroFrames = GameScreen.action1Frames;
                heroScript = GameScreen.action1Script;

                break;
            }
            case 3: {
                isAnimating = true;
                heroFrames = GameScreen.action3Frames;
                heroScript = GameScreen.action3Script;
                // State 3 follows a fixed height table over seven frames: 76, 114, 148, 148, 108,
                // 72, then the ground at 20.
                stepHeights = new int[7];
                stepHeights[0] = GameScreen.scale(38);
                stepHeights[1] = GameScreen.scale(57);
                stepHeights[2] = GameScreen.scale(74);
                stepHeights[3] = GameScreen.scale(74);
                stepHeights[4] = GameScreen.scale(54);
                stepHeights[5] = GameScreen.scale(36);
                stepHeights[6] = 20;
                break;
            }
            case 4: {
                isAnimating = true;
                heroFrames = GameScreen.action4Frames;
                heroScript = GameScreen.action4Script;

                break;
            }
            case 5: {
                isAnimating = true;
                heroFrames = GameScreen.action4Frames;
                heroScript = GameScreen.action5Script;

                break;
            }
            case 6: {
                isAnimating = true;
                heroFrames = GameScreen.action6Frames;
                heroScript = GameScreen.action6Script;
                GameScreen.invincibleTicks = 10;
                // From heroY + 10 to halfway back to the ground, then 20. At heroY 40 the heights
                // are 50, 35 and 20.
                stepHeights = new int[3];
                stepHeights[0] = GameScreen.heroY + 10;
                stepHeights[1] = GameScreen.stepHeights[0] - (GameScreen.stepHeights[0] - 20) / 2;
                stepHeights[2] = 20;

                break;
            }
            case 7: {
                isAnimating = true;
                heroFrames = GameScreen.action7Frames;
                heroScript = GameScreen.action7Script;
                GameScreen.invincibleTicks = 16;

                // Each entry is scaled again. At heroY 40 the heights are 100, 120, 140, then 20.
                stepHeights = new int[4];
                stepHeights[0] = GameScreen.scale(GameScreen.heroY + 10);
                stepHeights[1] = GameScreen.scale(GameScreen.stepHeights[0] - (GameScreen.stepHeights[0] - 20) / 2);
                stepHeights[2] = GameScreen.scale(GameScreen.stepHeights[1] - (GameScreen.stepHeights[1] - 20) / 2);
                stepHeights[3] = 20;

                break;
            }
            case 8: {
                heroFrames = GameScreen.action8Frames;
                heroScript = GameScreen.action8Script;
                queuedEffect = 9;
                break;
            }
            case 9: {
                heroFrames = GameScreen.action9Frames;
                heroScript = GameScreen.action9Script;
                break;
            }
            case 10: {
                heroFrames = GameScreen.action10Frames;
                heroScript = GameScreen.action10Script;
                break;
            }
            case 11: {
                heroFrames = GameScreen.action11Frames;
                heroScript = GameScreen.action11Script;
                break;
            }
            case 12: {
                heroFrames = GameScreen.action12Frames;
                heroScript = GameScreen.action12Script;
                break;
            }
            case 13: {
                heroFrames = GameScreen.action13Frames;
                heroScript = GameScreen.action13Script;
                break;
            }
            case 14: {
                heroFrames = GameScreen.action14Frames;
                heroScript = GameScreen.action14Script;
                break;
            }
            case 16: {
                heroFrames = GameScreen.action16Frames;
                heroScript = GameScreen.action16Script;
                break;
            }
            case 17: {
                heroFrames = GameScreen.action17Frames;
                heroScript = GameScreen.action17Script;
                break;
            }
            case 18: {
                heroFrames = GameScreen.action18Frames;
                heroScript = GameScreen.action18Script;
                break;
            }
            case 19: {
                heroFrames = GameScreen.action19Frames;
                heroScript = GameScreen.action19Script;
                break;
            }
            case 20: {
                heroFrames = GameScreen.action20Frames;
                heroScript = GameScreen.action20Script;

                // The bridge action rises to 30, 54, then stays at 100 (20 plus the scaled steps).
                stepHeights = new int[5];
                stepHeights[0] = 20 + GameScreen.scale(5);
                stepHeights[1] = 20 + GameScreen.scale(17);
                stepHeights[2] = 20 + GameScreen.scale(40);
                stepHeights[3] = 20 + GameScreen.scale(40);
                stepHeights[4] = 20 + GameScreen.scale(40);

                break;
            }
            case 21: {
                // State 21 starts at screenHeight with no initial speed. The default heroAccelY value
                // of 8 then pulls it down to the ground at 20.
                GameScreen.heroY = GameScreen.screenHeight;
                heroFrames = GameScreen.action21Frames;
                heroScript = GameScreen.action21Script;
                GameScreen.invincibleTicks = 10;
                // State 21 restarts the player with full energy and 10 ticks of invincibility.
                this.addEnergy(100);
                break;
            }
            case 22: {
                heroFrames = GameScreen.action22Frames;
                heroScript = GameScreen.action22Script;
                break;
            }
            case 23: {
                isAnimating = true;
                heroFrames = GameScreen.action1Frames;
                heroScript = GameScreen.action1Script;
                break;
            }
            case 24: {
                isAnimating = true;
                heroFrames = GameScreen.action24Frames;
                heroScript = GameScreen.action24Script;

                break;
            }
            case 25:
            case 26: {
                isAnimating = true;
                heroFrames = GameScreen.action25Frames;
                heroScript = GameScreen.action25Script;

                break;
            }
            case 27: {
                heroFrames = GameScreen.action27Frames;
                heroScript = GameScreen.action27Script;
                break;
            }
            case 28: {
                heroFrames = GameScreen.action28Frames;
                heroScript = GameScreen.action28Script;
                break;
            }
        }
        // With heroSwitched set, every state uses switchedFrames. Airborne states take switchedAirScript and
        // states 6 and 7 keep their own script. stepHeights from the switch is left as it was.
        if (heroSwitched) {
            heroFrames = GameScreen.switchedFrames;
            heroScript = GameScreen.switchedScript;
            switch (newState) {
                case 1:
                case 2:
                case 3:
                case 24:
                case 25:
                case 26: {
                    heroScript = GameScreen.switchedAirScript;
                    break;
                }
                case 6: {
                    heroScript = GameScreen.action6Script;
                    break;
                }
                case 7: {
                    heroScript = GameScreen.action7Script;
                    break;
                }
            }
        }
    }

    /**
     * The horizontal speed, scaled, is added to heroX every frame. The default is 10; 0 keeps
     * the hero still, and state 7's -10 moves it back.
     */
    public final int getMoveSpeedValue(final int stateId) {
        // Value before scale. Unlisted states use 10, which becomes 20 px a frame.
        int speed = 10;
        switch (stateId) {
            case 1:
            case 2:
            case 3: {
                speed = 10;
                break;
            }
            case 6: {
                speed = 10;
                break;
            }
            case 7: {
                speed = -10;
                break;
            }
            case 9: {
                speed = 6;
                break;
            }
            case 16:
            case 17: {
                speed = 6;
                break;
            }
            case 20: {
                speed = 8;
                break;
            }
            case 10:
            case 11: {
                speed = 6;
                break;
            }
            case 12:
            case 13:
            case 14:
            case 18:
            case 22:
            case 27: {
                speed = 0;
                break;
            }
            case 24:
            case 25:
            case 26: {
                speed = 10;
                break;
            }
        }
        return GameScreen.scale(speed);
    }

    /**
     * Initial upward speed per state before scale. Unlisted states get 0, and state 22 starts
     * moving downward at -6.
     */
    public final int getSpeedYValue(final int stateId) {
        int speed = 0;
        switch (stateId) {
            case 1: {
                speed = 10;
                break;
            }
            case 2: {
                speed = 20;
                break;
            }
            case 3: {
                speed = 28;
                break;
            }
            case 20: {
                speed = 28;
                break;
            }
            case 24: {
                speed = 5;
                break;
            }
            case 25: {
                speed = 20;
                break;
            }
            case 26: {
                speed = 25;
                break;
            }
            case 5: {
                speed = 21;
                break;
            }
            case 23: {
                speed = 10;
                break;
            }
            case 4: {
                speed = 15;
                break;
            }
            case 22: {
                speed = -6;
                break;
            }
        }
        // With heroSwitched, only the airborne states 1-3 and 24-26 are replaced. Of these, only 24
        // and 26 differ from the normal values.
        if (heroSwitched) {
            switch (stateId) {
                case 1: {
                    speed = 10;
                    break;
                }
                case 2: {
                    speed = 20;
                    break;
                }
                case 3: {
                    speed = 28;
                    break;
                }
                case 24: {
                    speed = 10;
                    break;
                }
                case 25: {
                    speed = 20;
                    break;
                }
                case 26: {
                    speed = 28;
                    break;
                }
            }
        }
        return GameScreen.scale(speed);
    }

    /**
     * Downward pull per frame before scale, 8 for unlisted states. 0 keeps the vertical speed
     * constant.
     */
    public final int getGravityValue(final int stateId) {
        int accel = 8;
        switch (stateId) {
            case 0: {
                accel = 0;
                break;
            }
            case 1: {
                accel = 4;
                break;
            }
            case 2: {
                accel = 8;
                break;
            }
            case 3: {
                accel = 8;
                break;
            }
            case 4:
            case 5: {
                accel = 6;
                break;
            }
            case 14: {
                accel = 0;
                break;
            }
            case 20: {
                accel = 8;
                break;
            }
            case 6:
            case 7:
            case 28: {
                accel = 0;
                break;
            }
            case 24: {
                accel = 2;
                break;
            }
            case 25: {
                accel = 8;
                break;
            }
            case 26: {
                accel = 10;
                break;
            }
        }
        // With heroSwitched, state 24 uses 4 instead of 2, and state 26 uses 8 instead of 10.
        if (heroSwitched) {
            switch (stateId) {
                case 1: {
                    accel = 4;
                    break;
                }
                case 2: {
                    accel = 8;
                    break;
                }
                case 3: {
                    accel = 8;
                    break;
                }
                case 24: {
                    accel = 4;
                    break;
                }
                case 25: {
                    accel = 8;
                    break;
                }
                case 26: {
                    accel = 8;
                    break;
                }
            }
        }
        return GameScreen.scale(accel);
    }

    /**
     * One play frame for the hero: invincibility countdown, input to action, scene events,
     * nearest-target scan and collisions, then physics, energy and animation.
     */
    public final void updatePlayer() {
        if (GameScreen.invincibleTicks > 0) {
            --GameScreen.invincibleTicks;
        }
        // prevAnimating keeps the value from the start of this frame, so a landing during the
        // frame is seen below.
        GameScreen.prevAnimating = GameScreen.isAnimating;
        this.updateActionState();
        this.updateSceneEvents();
        GameScreen.nearestEvent = -1;
        // nearestEvent comes from the nearest slot ahead and drives the action that FIRE picks.
        GameScreen.nearestSlot = this.findNearestSlot();
        if (GameScreen.nearestSlot != -1) {
            GameScreen.nearestEvent = GameScreen.slotEvents[GameScreen.nearestSlot];
        }
        this.checkCollisions();

        // After sceneCleared, physics, the energy check and the script step are all skipped for the
        // rest of this frame.
        if(sceneCleared) {
            return;
        }

        this.updatePhysics();
        this.checkEnergy();
        this.advanceScript();
        // actionBonus is paid out once, on the frame an animating action stops, and is then
        // cleared. A state change that keeps isAnimating true does not pay it.
        if (GameScreen.prevAnimating && !GameScreen.isAnimating && GameScreen.actionBonus != 0) {
            this.addScore(GameScreen.actionBonus);
            GameScreen.actionBonus = 0;
        }
        this.checkPassedSlot();
    }

    public final void checkPassedSlot() {
        // hintSlot -1 means no slot. Once that slot's x is less than 20 ahead of the hero, its
        // icon is released and the slot cleared.
        if(hintSlot>=0 && slotX[hintSlot]-heroX<20) {
            hintSlot=-1;
            hideHintIcon();
        }
    }

    public final void updateActionState() {
        if(bridgeActive)
            return;
        if (GameScreen.sceneEvent == 0) {
            return;
        }
        // An airborne action has just ended. Setting keyAction back to FIRE lets the next action be
        // chosen.
        if (GameScreen.wasAnimating && !GameScreen.isAnimating) {
            GameScreen.keyAction = FIRE;
            GameScreen.wasAnimating = false;
        }

        if (GameScreen.keyAction == FIRE) {
            switch (GameScreen.heroAction) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 24:
                case 25:
                case 26: {
                    GameScreen.wasAnimating = true;
                    break;
                }
            }
            // A new action is chosen only while no airborne animation is running, so FIRE in the
            // air does nothing.
            if (!GameScreen.isAnimating) {
                // No new action starts until stateTicks is at least 2.
                if (stateTicks < 2) {
                    return;
                }
                GameScreen.actionBonus = 0;
                if (GameScreen.heroAction == 0) {
                    // A new action is picked from nearestEvent only while in state 0. Values not listed
                    // leave the state unchanged.
                    switch (GameScreen.nearestEvent) {
                        case 2: {
                            if (GameScreen.introMode) {
                                this.setState((byte) 11);
                                break;
                            }
                            this.setState((byte) 10);
                            break;
                        }
                        case 23:
                        case 24: {
                            this.setState((byte) 2);
                            break;
                        }
                        case 16: {
                            this.setState((byte) 24);
                            GameScreen.actionBonus = 10;
                            break;
                        }
                        case 14: {
                            this.setState((byte) 2);
                            GameScreen.actionBonus = 20;
                            break;
                        }
                        case 28:
                        case 29:
                        case 30:
                        case 34: {
                            this.setState((byte) 3);
                            break;
                        }
                        case 17: {
                            this.setState((byte) 25);
                            GameScreen.actionBonus = 20;
                            break;
                        }
                        case 15: {
                            GameScreen.actionBonus = 30;
                            this.setState((byte) 3);
                            break;
                        }
                        case 31:
                        case 32:
                        case 33:
                            this.setState((byte) 3);
                            break;
                        case 25:
                        case 26:
                        case 27:
                            this.setState((byte) 2);
                            break;
                        case 18: {
                            this.setState((byte) 26);
                            GameScreen.actionBonus = 30;
                            break;
                        }
                        case 13:
                            this.setState((byte) 1);
                            GameScreen.actionBonus = 10;
                            break;
                        case 9:
                        case 10:
                        case 11:
                            this.setState((byte) 1);
                            break;
                        case 19: {
                            this.setState((byte) 4);
                            GameScreen.actionBonus = 50;
                            break;
                        }
                        case 20: {
                            this.setState((byte) 5);
                            GameScreen.actionBonus = 100;
                            break;
                        }
                        case 21: {
                            // The bridge action (state 20) starts only if mapWidth - heroX
                            // lies in 30..110. Outside that range state 23 is used.
                            if (this.mapWidth - GameScreen.heroX > 110 || this.mapWidth - GameScreen.heroX < 30) {
                                this.setState((byte) 23);
                                break;
                            }
                            this.setState((byte) 20);
                            // The hero snaps to 90 before mapWidth, which lies inside the range
                            // checked above.
                            GameScreen.heroX = this.mapWidth - 90;
                            break;
                        }
                        case 36:
                            this.setState((byte) 1);
                            GameScreen.actionBonus = 100;
                            break;
                        case -1:
                            this.setState((byte) 23);
                            break;
                        case 1:
                            this.setState((byte) 9);
                            break;
                        case 3: {
                            if (GameScreen.introMode) {
                                this.setState((byte) 16);
                                break;
                            }
                            this.setState((byte) 17);
                            break;
                        }
                    }
                    return;
                }
                // launchStep moving to 1 makes this level bonus and sound play once, until
                // launchStep is reset.
                if (GameScreen.heroAction == 14 && this.launchActive && this.launchStep == 0) {
                    this.launchStep = 1;
                    addScore(10);
                    if(soundEnabled){
                        soundPlayer.stopSecondary();
                        soundPlayer.playOnce(14);
                    }
                }
            }
        }
    }

    public final void checkEnergy() {
        if(bridgeActive)
            return;
        // Out of energy, the hero loses a life either after sinking through state 22 or once back
        // on the ground in state 0.
        if (energy <= 0) {
            // In state 22 with no energy, actionTicks is used as a frame counter. It sets queuedEffect on
            // its first count and ends the phase when it reaches 7.
            if(heroAction==22){
                ++actionTicks;
                if (actionTicks == 7) {
                    actionTicks = 0;
                    this.loseLife(heroAction);
                }
                else if (actionTicks == 1) {
                    queuedEffect = 10;
                }
            }
            else if (GameScreen.heroAction == 0
                    && GameScreen.heroY == 20
                    ) {
                loseLife(heroAction);
            }
        } else if (28 == GameScreen.heroAction) {
            ++actionTicks;
            if (GameScreen.actionTicks == 33) {
                GameScreen.actionTicks = 0;
                this.setScreenState((byte) 8);
            }
        }
    }

    public final void loseLife(final int stateId) {
        --GameScreen.lifeCount;
        // State 22 set queuedEffect in checkEnergy already, so it is not set again here.
        if (stateId != 22) {
            queuedEffect = 10;
        }
        heroSwitched = false;
        markerShown = false;
        this.clearSelection();
        // When lifeCount reaches 0, the game leaves for screen state 3. Otherwise state 21 restarts
        // the player with full energy.
        if (GameScreen.lifeCount <= 0) {
            this.setScreenState((byte) 3);
            // The continue countdown starts at 9.
            GameScreen.continueCountdown = 9;
        } else {
            this.setState((byte) 21);
            statusBarDirty = true;
        }
    }

    public final void updatePhysics() {
        if(bridgeActive){
            GameScreen.heroY = 20;
            return;
        }
        switch (GameScreen.heroAction) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 23:
            case 24:
            case 25:
            case 26: {
                // airTicks is zeroed by setState, so the landing test waits one frame. Without
                // that, a jump starting at height 20 would land on its first frame.
                if (GameScreen.heroY <= 20 && GameScreen.airTicks > 0) {
                    GameScreen.heroY = 20;
                    this.setState((byte) 0);
                    if (GameScreen.nearestIdx[0] != -1 && (GameScreen.entityTypes[GameScreen.nearestIdx[0]] == 7 || GameScreen.entityTypes[GameScreen.nearestIdx[0]] == 8)) {
                        this.handleEntity(GameScreen.nearestIdx[0]);
                    }
                }
                ++airTicks;
                break;
            }
        }
        //这些状态按表逐步设置Y坐标
        if (GameScreen.heroAction == 6 || GameScreen.heroAction == 7|| GameScreen.heroAction == 20 || GameScreen.heroAction == 3) {
            // States 3, 6, 7 and 20 take heroY from stepHeights, one entry per frame, indexed
            // by stepIndex. setState allocates the table only for these four states, so entering
            // this branch in any other state would dereference a null table.
            GameScreen.heroY = GameScreen.stepHeights[GameScreen.stepIndex];
            ++GameScreen.stepIndex;
            // The index stays on the last entry, so heroY holds the final height (20 for states
            // 3, 6 and 7) until the state changes.
            if (GameScreen.stepIndex >= GameScreen.stepHeights.length) {
                GameScreen.stepIndex = GameScreen.stepHeights.length - 1;
            }
        }
        else {
            // Other states integrate: the position moves by the vertical speed, then the speed
            // drops by heroAccelY. Before scaling, state 1 gives steps of 10, 6 and 2, then
            // turns negative and the player falls back.
            GameScreen.heroY += GameScreen.heroSpeedY;
            GameScreen.heroSpeedY -= GameScreen.heroAccelY;
        }
        // Below the ground most states snap back to 20 and stop moving vertically. State 22 may
        // sink, and below 0 it drains all energy.
        if (GameScreen.heroY < 20) {
            if(heroAction==22) {
                if(GameScreen.heroY<0) {
                    this.drainEnergy(100);
                }
            }
            else {
                GameScreen.heroY = 20;
                GameScreen.heroAccelY = 0;
                GameScreen.heroSpeedY = 0;
            }
        }
        // During the boss fight the hero does not advance on its own. updateSceneEvents moves it
        // instead.
        if (GameScreen.sceneEvent == 0) {
            return;
        }

        GameScreen.heroX += GameScreen.heroSpeedX;

        if(sceneCleared) {
            // The hero is pinned so that the right edge of the player frame lines up with
            // gateX.
            GameScreen.heroX = gateX
                    -LayerUtil.getFrameOffsetX(heroSprite, heroFrame)
                    -LayerUtil.getFrameWidth(heroSprite, heroFrame);
        }
    }

    /**
     * The icon id is stored so that hideHintIcon can release the same one.
     */
    public final void showHintIcon(final byte iconId) {
        this.shownHintIcon = iconId;
        this.loadHintIcon(iconId);
    }

    /**
     * Releases the icon recorded by showHintIcon and marks none as shown.
     */
    public final void hideHintIcon() {
        this.releaseIcon(this.shownHintIcon);
        this.shownHintIcon = -1;
    }

    /**
     * -1 ends the running scene event, and normal scrolling and input resume.
     */
    public final void endSceneEvent() {
        GameScreen.sceneEvent = -1;
    }

	public final void updateSceneEvents() {
		if(pendingEvent != -1){
			// A pending event fires once, when the hero reaches goalX. goalX is cleared so
			// the later checks, which need goalX != 0, do not fire on the same value.
			if(heroX >= goalX){
				goalX=0;
				phaseTimer=0;
				sceneEvent = pendingEvent;
				pendingEvent= -1;
				// Event 42 stops the hero (state 13) and shows hint 11 for 20 frames.
				if(sceneEvent==42)
				{
					setState((byte)13);
					showHintIcon((byte)11);

				}
				else if(sceneEvent == 0){
					savedMirrored = mirrored;
					bossStep = 0;
					addSprite((byte)18,(byte)0, viewWidth + scrollOffset-40, 20, (byte)0);
					bossScrollX = scrollOffset;
					if(world == 6 && scene == 4){
						bossHealth = 60;
					}else if(world == 8 && scene == 7){
						bossHealth = 60;
					}else if(world == 8 && scene == 21){
						bossHealth = 80;
					}
					bossHealthMax = bossHealth;
					stopAllSounds();
				}
			}
		}
		if(sceneEvent>=0){
			// Event 5 acts while the hero is in state 12 and the type 23 entity is in sub-state 3.
			// After 20 frames or FIRE, both return and the entity starts following the hero.
			if(sceneEvent==5)
			{
				phaseTimer++;
				if(phaseTimer >= 20 || keyAction==FIRE)
				{
					phaseTimer = 0;
					if(heroAction == 12)
					{
						if(entityState[type23Sprite] == 3)
						{
							setState((byte)0);
							initEntityState(type23Sprite,(byte)23,(byte)1);
							selectSlot(type23Slot,heroX , heroY, (byte)0);
						}
					}
				}
			}
			if(sceneEvent==42)
			{
				phaseTimer++;
				if(phaseTimer == 20)
				{
					endSceneEvent();
					phaseTimer = 0;
					hideHintIcon();
					setState((byte)0);
				}
			}
			// Boss steps: 0 wait 20, 1 boss slides to the view centre, 2 wait 20, 3 boss back to
			// the right, 4 hero walks to the centre, 5 wait 20, 6 hero walks back to 40 px, 7
			// minion timing set-up, 8 fight, 9 boss jump, 10 finish.
			if(sceneEvent==0)
			{
				// The background keeps moving during the fight while scrollOffset stays put.
				bossScrollX += 10;
				if(bossStep == 0)
				{
					phaseTimer++;
					if(phaseTimer == 20)
					{
						bossStep = 1;
						phaseTimer = 0;
					}
				}
				else if(bossStep == 1)
				{
					slotX[bossSlot] -= 5;
					if(slotX[bossSlot] <= scrollOffset + viewWidth / 2)
					{
						slotX[bossSlot] = scrollOffset + viewWidth / 2;
						bossStep = 2;
						phaseTimer = 0;
					}
				}
				else if(bossStep == 2)
				{
					phaseTimer++;
					if(phaseTimer == 20)
					{
						phaseTimer = 0;
						bossStep = 3;
					}

				}
				else if(bossStep == 3)
				{
					slotX[bossSlot] += 5;
					if(slotX[bossSlot] >= scrollOffset + viewWidth - 40)
					{
						slotX[bossSlot] = scrollOffset + viewWidth - 40;
						bossStep = 4;
					}
				}
				else if(bossStep == 4)
				{
					heroX += 5;
					if(heroX >= scrollOffset + viewWidth / 2)
					{
						heroX = scrollOffset + viewWidth / 2;
						bossStep = 5;
						phaseTimer = 0;
					}
				}
				else if(bossStep == 5)
				{
					phaseTimer++;
					if(phaseTimer == 20)
					{
						phaseTimer = 0;
						bossStep = 6;
					}
				}
				else if(bossStep == 6)
				{
					heroX -= 5;
					if(heroX <= scrollOffset + 40)
					{
						heroX = scrollOffset + 40;
						bossStep = 7;
					}
				}
				else if(bossStep == 7)
				{
					minionCount = 0;
					// The first minion comes after 6 to 25 frames.
					minionDelay = 6 + randomInt(20);
					bossStep = 8;
				}
				else if(bossStep == 8)
				{
					// In sub-state 0 the boss starts a spawn animation each time the delay runs
					// out, while fewer than three minions are out. The script spawns the minion
					// and returns to 0.
					if(entityState[bossSprite] == 0)
					{
						minionTimer++;
						if(minionTimer>=minionDelay)
						{
							minionTimer = 0;
							if(world == 6 && scene == 4)
							{
								minionDelay = 6 + randomInt(20);
							}
							else if(world == 8 && scene == 7)
							{
								minionDelay = 6 + randomInt(14);
							}
							else if(world == 8 && scene == 21)
							{
								minionDelay = 6 + randomInt(12);
							}
							if(minionCount < 3)
								initEntityState(bossSprite,(byte)18,(byte)1);
						}
					}
					else if(entityState[bossSprite] == 2)
					{
						// After more than 4 frames of the hit animation the boss jumps. It starts
						// 48 px a frame upward, loses 6 each frame, and covers (viewWidth - 80) /
						// 16 px sideways per frame, 6 for a 176 px view.
						if(spriteTicks[bossSprite]> 4)
						{
							bossStep = 9;
							initEntityState(bossSprite,(byte)18,(byte)4);
							bossJumpSpeed = 48;
							bossJumpStepX = (viewWidth-40-40)/16;
							if(orientation == 3)
							{
								bossJumpStepX -=2;
							}
						}
					}
					else if(entityState[bossSprite] == 3)
					{
						// A defeated boss (sub-state 3) puts the hero into state 19 and starts the
						// finish step.
						setState((byte)19);
						bossStep = 10;
						phaseTimer = 0;
					}
					// In state 0, FIRE attacks (state 8). Otherwise the hero walks right 5 px a
					// frame.
					if(heroAction == 0)
					{
						if(keyAction==FIRE)
						{
							setState((byte)8);
						}
						else
						{
							heroX +=5;
						}
					}
					else if(heroAction ==7)
					{
						heroX -= 10;
					}
					// The hero stays between 40 px from the left of the view and 40 px before the
					// boss.
					if(heroX >slotX[bossSlot] -40){
						heroX = slotX[bossSlot] -40;
					}
					else if(heroX<= scrollOffset + 40)
					{
						heroX = scrollOffset +40;
					}
				}
				else if(bossStep == 9)
				{
					if(entityState[bossSprite] == 4)
					{
						slotY[bossSlot] += bossJumpSpeed;
						bossJumpSpeed -= 6;
						slotX[bossSlot] -= bossJumpStepX;
						if(slotY[bossSlot] <= 20)
						{
							slotY[bossSlot] = 20;
							initEntityState(bossSprite,(byte)18,(byte)0);
							// On landing the whole scene mirrors: with the view at 0 and 176 wide,
							// a hero at 40 moves to 136 and a boss at 136 moves to 40.
							mirrored = !mirrored;
							// 镜像主角与BOSS的横坐标
							int distance = scrollOffset + viewWidth - heroX;
							heroX = scrollOffset + distance;
							int offset = slotX[bossSlot] - scrollOffset;
							slotX[bossSlot] = scrollOffset + viewWidth - offset;
							bossStep = 7;
							for(int i=0; i<12; i++)
							{
								if(entityTypes[i]==16)
								{
									clearSlot(i);
									minionCount--;
									if(minionCount == 0)
										break;
								}
								// minionCount ends at 0 after this loop.
								minionCount = 0;
							}
						}
					}
				}
				else if(bossStep == 10)
				{
					phaseTimer++;
					if(phaseTimer == 10)
					{
						// After 10 frames the level music resumes, the boss slot is freed and the
						// fight ends.
						phaseTimer = 0;
						playLevelSound(orientation);
						setState((byte)0);
						clearSlot(bossSlot);
						// An odd number of jumps leaves the scene mirrored, so the hero position
						// is reflected back before mirrored is restored.
						if(mirrored != savedMirrored)
						{
							heroX = scrollOffset + (scrollOffset+viewWidth-heroX);
						}
						mirrored = savedMirrored;
						endSceneEvent();
						return;
					}
				}
			}

		}


		if(feverActive)
		{
			// feverStage 2 tells drawHero to end fever on its next draw.
			if(feverEndX !=0 && heroX>=feverEndX)
			{
				feverStage = 2;
			}
		}
		// World 4 scene 3: at goalX the switched look ends, and a type 22 entity is placed just
		// behind the goal.
		if(heroSwitched && world == 4 && scene ==3)
		{
			if(goalX != 0 && heroX >= goalX)
			{
				heroSwitched = false;
				setState((byte)18); //主角切换
				heroX += 10; //场景移动
				addSprite((byte)22,(byte)44, goalX-10, heroY, (byte)1);
				comboCount = 0;
				goalX = 0; //重置
			}
		}
		// World 6 scene 4: at goalX the type 19 entity becomes the follower, drawn flipped.
		if(!markerShown && world == 6 && scene==4)
		{
			if(goalX!=0 && heroX>=goalX)
			{
				clearSelection();
				selectSlot(type19Slot,heroX , heroY, (byte)0);
				initEntityState(entitySpriteIds[type19Slot],(byte)19,(byte)0);

				flipFlags[entitySpriteIds[type19Slot]] = true;
				markerShown = true;
				goalX = 0;
			}
		}
		// World 8 scene 1: once a follower exists, reaching goalX releases it as the bridge.
		if(markerShown && !bridgeActive && world == 8 && scene==1)
		{
			if(goalX!=0 && heroX>=goalX)
			{
				goalX = 0;
				bridgeActive = true;
				bridgePhase = 0;
				bridgeIndex = selectedSlot;
				deselectSlot();
			}
		}
		if(bridgeActive)
		{
			if(bridgePhase==0)
			{
				// Moves 9 px per tick up to x 190. This is an absolute x, not relative to
				// scrollOffset.
				slotX[bridgeIndex] += 9;
				if(slotX[bridgeIndex]>=190)
				{
					slotX[bridgeIndex]=190;
					bridgePhase=1;
					flipFlags[entitySpriteIds[bridgeIndex]] = false;
					initEntityState(entitySpriteIds[bridgeIndex],(byte)19,(byte)0);
					phaseTimer = 0;
				}
			}
			else if(bridgePhase==1)
			{
				phaseTimer++;
				if(phaseTimer==10)
				{
					phaseTimer = 0;
					initEntityState(entitySpriteIds[bridgeIndex],(byte)19,(byte)1);
					bridgePhase=2;
				}
			}
			else if(bridgePhase==2)
			{
				phaseTimer++;
				if(phaseTimer==10)
				{
					phaseTimer = 0;
					initEntityState(entitySpriteIds[bridgeIndex],(byte)19,(byte)0);
					setState((byte)18); //主角切换
					bridgePhase=3;
				}
			}
			else if(bridgePhase==3)
			{
				phaseTimer++;
				if(phaseTimer==15)
				{
					bridgeActive = false;
					bridgeIndex=-1;
					phaseTimer = 0;
					bridgePhase=0;
					setState((byte)0);
				}
			}
		}
		// World 9 scene 3: reaching goalX on the ground starts the closing sequence (state 6).
		if(world == 9 && scene ==3 && goalX !=0 && heroX >=goalX && heroY == 20)
		{
			goalX = 0;
			setScreenState((byte)6);
		}
	}

	/**
	 * Slots, sprites and effects are reset (keeping the follower) before the scene bytes are
	 * copied and parsed, so parseScene works on fresh tables.
	 */
	public final void loadScene(int worldIndex, int sceneIndex) {
		resetSprites();
		resetSlots();
		resetEffects();
		clearScene();
		readScene(worldIndex, sceneIndex);
		parseScene();
	}

	/**
	 * Resets the hero, the view and the trigger state for a new scene and starts its music. The
	 * view size is read after parseScene has set orientation.
	 */
	public final void startLevel(int worldIndex,int sceneIndex,boolean immediate) {
		heroX = 0;
		scrollOffset=0;
		statusBarDirty = true;
		introMode = false;
		if(worldIndex == 6 && sceneIndex < 4)
		{
			introMode = true;
		}

		viewWidth = screenWidth;
		viewHeight = screenHeight;
		if(orientation==1 || orientation == 3){ //横屏还是竖屏
			viewWidth = screenHeight;
			viewHeight = screenWidth;
		}
		goalX = 0;
		feverEndX = 0;
		pendingEvent = -1;
		sceneEvent = -1;
		playLevelSound(orientation);
		hideHintIcon();
		// -1 means the map end has not been reached yet.
		endScrollOffset = -1;
		heroScreenX = 80;
		// gateX starts at the map end, and a gate or finish entity moves it when reached.
		gateX = mapWidth;
	}

	// 绘制状态条
	public final void drawStatusBar()
	{
		int color = colorFor(orientation);
		// Fills the background image with the level color. During play it then adds the lives and
		// the HUD label.
		GraphicsUtil.fillRectColor(screenGraphics, 0, 0, screenWidth, screenHeight, color);

		if(screenState == 2)
		{
			int x, y;
			// Lives are placed lineHeight apart from 20 px, 20 px above the bottom of the view,
			// and turned to the orientation.
			for(int i=0; i<lifeCount; i++)
			{
				x = rotateCoordX(20+i*lineHeight, viewHeight-20, orientation);
				y = rotateCoordY(20+i*lineHeight, viewHeight-20, orientation);
				screenGraphics.drawImage(lifeIcon, x,y, 3);
			}

			int width = scale(48);
			x = rotateCoordX(viewWidth - width,viewHeight-20-lineHeight, orientation);
			y = rotateCoordY(viewWidth - width,viewHeight-20-lineHeight, orientation);
			screenGraphics.drawImage(hudLabelImage,x,y, 3);

		}
	}

	// 查找离主角最近的三个对象
	public final void findNearestEntities() {
		byte empty = -1;
		int defMax1 = 1000;
		int i,j;

		for(i=0; i<3; i++)
		{
			nearestIdx[i]= empty;
			nearestDist[i] = defMax1;	//最优到最差的距离顺序排列
		}

		// Each live slot is inserted into a three-entry list kept sorted by horizontal distance on
		// either side of the hero. Distances 50, 20 and 80 in slots 0, 1 and 2 give nearestIdx 1,
		// 0, 2, and distances of 1000 or more are never kept.
		for(i=0; i<12; i++)
		{
			if(entityTypes[i] == empty || slotSelected[i])
			{
				continue;
			}
			int distX = slotX[i] - heroX;
			if(distX<0)
			{
				distX*=-1;
			}
			for(j=0; j<3; j++)
			{
				if(distX < nearestDist[j])
				{
					defMax1 = j;
					// 后移较远的记录
					for(j=2; j>defMax1; j--)
					{
						nearestDist[j] = nearestDist[j-1];
						nearestIdx[j] = nearestIdx[j-1];
					}

					nearestDist[defMax1] = distX;
					nearestIdx[defMax1] = i;
					break;
				}
			}
		}
	}

	public final void checkCollisions()
	{
		if(bridgeActive)
		{
			return;
		}
		findNearestEntities();
		if(nearestIdx[0] == -1)
		{
			return;
		}
		int index = 0;
		while(index<3)//每次取得3个最近的对象,做碰撞测试
		{
			// handleEntity returns at once for empty (-1) entries.
			handleEntity(nearestIdx[index]);
			index++;
		}
	}

	// 检测对象是否和主角发生碰撞
	public final void handleEntity(int entityIdx) {
		if(entityIdx == -1){
			return;
		}

		// 主角信息
		int heroW = LayerUtil.getFrameWidth(heroSprite,heroFrame);
		int heroH = LayerUtil.getFrameHeight(heroSprite,heroFrame);
		int heroLeft = heroX + LayerUtil.getFrameOffsetX(heroSprite,heroFrame);
		int heroTop = heroY + LayerUtil.getFrameOffsetY(heroSprite,heroFrame) - heroH;
		// During the boss fight only the boss (18) and minions (16) collide.
		if(sceneEvent==0 && entityTypes[entityIdx] != 18 && entityTypes[entityIdx] != 16)
		{
			return;
		}

		if(entityTypes[entityIdx] == 9)
		{
			gateX = slotX[entityIdx];
			// Gates stop the hero before the overlap test, so only the x position matters. heroX
			// is clamped so the hero cannot pass the gate.
			if(heroX >= slotX[entityIdx] - LayerUtil.getFrameOffsetX(heroSprite,heroFrame) - LayerUtil.getFrameWidth(heroSprite,heroFrame))
			{
				heroX = slotX[entityIdx] - LayerUtil.getFrameOffsetX(heroSprite,heroFrame) - LayerUtil.getFrameWidth(heroSprite,heroFrame);
				if(feverActive)
				{
					sceneCleared = true;
					addScore(50);
					return;
				}
				if(gateHit || heroAction == 20)
				{
					if(soundEnabled)
					{
						soundPlayer.stopSecondary();
						soundPlayer.playOnce(7);
					}
					try {
						// Blocks the calling thread for 500 ms before sceneCleared is set.
						Thread.sleep(500);
					}catch(Exception e){}
					if(!gateHit)
					{
						addScore(50);
					}
					sceneCleared = true;
					return;
				}
				gateHit = true;
				setState((byte)7);
				drainEnergy(20);
			}
			return;
		}
		// A finish line. Reaching it clears the scene with 50 points.
		if(entityTypes[entityIdx] == 17)
		{
			gateX = slotX[entityIdx];
			if(heroX >= slotX[entityIdx] - LayerUtil.getFrameOffsetX(heroSprite,heroFrame) - LayerUtil.getFrameWidth(heroSprite,heroFrame))
			{
				heroX = slotX[entityIdx] - LayerUtil.getFrameOffsetX(heroSprite,heroFrame) - LayerUtil.getFrameWidth(heroSprite,heroFrame);
				addScore(50);
				sceneCleared = true;
			}
			return;
		}
		int targetWidth, targetHeight, targetX, targetY;
		byte spriteId;
		byte frameId;
		if(entityTypes[entityIdx] >= 18)
		{
			spriteId = entitySpriteIds[entityIdx];
			frameId = currentFrame[spriteId];
			targetWidth = LayerUtil.getFrameWidth(monsterSprite,frameId);
			targetHeight = LayerUtil.getFrameHeight(monsterSprite,frameId);
			targetX = slotX[entityIdx] + LayerUtil.getFrameOffsetX(monsterSprite,frameId);
			targetY = slotY[entityIdx] + targetHeight - LayerUtil.getFrameOffsetY(monsterSprite,frameId);
		}
		else
		{
			frameId = entityFrames[entityIdx];
			// Platform types use fixed boxes 50 and 90 px wide and 5 px tall, centred on the slot.
			if(entityTypes[entityIdx] ==7)
			{
				targetWidth = 50;
				targetHeight = 5;
				targetX = slotX[entityIdx] - 25;
				targetY = slotY[entityIdx];
			}
			else if(entityTypes[entityIdx] ==8)
			{
				targetWidth = 90;
				targetHeight = 5;
				targetX = slotX[entityIdx] - 45;
				targetY = slotY[entityIdx];
			}
			else
			{
				targetWidth = LayerUtil.getFrameWidth(objectSprite,frameId);
				targetHeight = LayerUtil.getFrameHeight(objectSprite,frameId);
				targetX = slotX[entityIdx] + LayerUtil.getFrameOffsetX(objectSprite,frameId);
				targetY = slotY[entityIdx] + LayerUtil.getFrameOffsetY(objectSprite,frameId) - targetHeight;
			}
		}
		if(!(rectsOverlap(heroLeft, heroTop, heroW, heroH, targetX, targetY, targetWidth, targetHeight)))
		{
			return;
		}
		// Any contact outside fever drops the action bonus, even with pickups.
		if(!(feverActive))
		{
			actionBonus = 0;
		}
		// 无敌状态下不受伤害
		if(invincibleTicks > 0){
			switch(entityTypes[entityIdx]){
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 15:
				case 16:
					return;
			}
		}
		spriteId = entitySpriteIds[entityIdx];
		switch(entityTypes[entityIdx])
		{
			// Type 0 restores 20 energy and disappears.
			case 0:
				clearSlot(entityIdx);
				addEnergy(20);
				break;
			// Enemies: during fever, contact pays the pending action bonus. Otherwise the hero is
			// knocked back into state 6 or 7 and loses energy.
			case 1:
				if(feverActive)
				{
					addScore(actionBonus);
					actionBonus = 0;
					break;
				}
				if(invincibleTicks == 0)
				{
					setState((byte)6);
					drainEnergy(20);
				}
				break;
			case 2:
				if(feverActive)
				{
					addScore(actionBonus);
					actionBonus = 0;
					break;
				}
				setState((byte)7);
				drainEnergy(20);
				break;
			case 3:
				if(feverActive)
				{
					addScore(actionBonus);
					actionBonus = 0;
					break;
				}
				setState((byte)7);
				drainEnergy(20);
				break;
			case 4:
				if(feverActive)
				{
					addScore(actionBonus);
					actionBonus = 0;
					break;
				}
				setState((byte)6);
				drainEnergy(20);
				break;
			case 5:
			case 6:
				if(feverActive)
				{
					addScore(actionBonus);
					actionBonus = 0;
					break;
				}
				setState((byte)7);
				drainEnergy(20);
				break;
			// Platforms put the hero into state 22 unless it is already there.
			case 7:
			case 8:
				if(feverActive)
				{
					addScore(actionBonus);
					actionBonus = 0;
					break;
				}
				if(heroAction != 22)
				{
					setState((byte)22);
				}
				break;
			// Pickups 10 to 12 give 20, 40 and 60 points and leave a floating label.
			case 10:
				clearSlot(entityIdx);
				addScore(20);
				addEffect(slotX[entityIdx], slotY[entityIdx], (byte)20);
				break;
			case 11:
				clearSlot(entityIdx);
				addScore(40);
				addEffect(slotX[entityIdx], slotY[entityIdx], (byte)40);
				break;
			case 12:
				clearSlot(entityIdx);
				addScore(60);
				addEffect(slotX[entityIdx], slotY[entityIdx], (byte)60);
				break;
			// Type 13 refills energy.
			case 13:
				// 增加血
				clearSlot(entityIdx);
				addEnergy(100);
				break;
			// Type 14 starts fever with 100 ticks of invincibility.
			case 14:
				clearSlot(entityIdx);
				startFever();
				break;
			case 15:
				if(feverActive)
				{
					addScore(actionBonus);
					actionBonus = 0;
					break;
				}
				setState((byte)7);
				drainEnergy(50);
				break;
			// A minion is used up on contact. Unless the hero is attacking, it knocks the hero
			// back for 21 energy.
			case 16:
				clearSlot(entityIdx);
				minionCount--;
				if(heroAction == 8)
				{
					break;
				}
				setState((byte)7);
				drainEnergy(21);
				break;
			// During an attack (state 8) the boss loses 10 health in sub-state 0 or 1. At exactly
			// 0 it enters sub-state 3 for 100 points, otherwise sub-state 2. Outside attacks it
			// hurts the hero unless it is already hit or falling, or the hero is invincible.
			case 18:
				if(heroAction == 8)
				{
					if(entityState[spriteId]!=0 && entityState[spriteId]!=1)
						break;
					bossHealth-=10;
					if(bossHealth==0)
					{
						initEntityState(spriteId,(byte)18,(byte)3);
						addScore(100);
						break;
					}
					initEntityState(spriteId,(byte)18,(byte)2);
					break;
				}
				if(entityState[spriteId] ==3 || entityState[spriteId]==2 || invincibleTicks!=0)
				{
					break;
				}
				setState((byte)7);
				drainEnergy(21);
				break;
			// Type 19 is defeated by state 9 or fever for 60 points. Otherwise it hurts for 33.
			case 19:
				if(entityState[spriteId] ==2)
				{
					break;
				}
				if(feverActive || heroAction == 9)
				{
					initEntityState(spriteId,(byte)19,(byte)2);
					addScore(60);
					break;
				}
				if(invincibleTicks == 0)
				{
					setState((byte)7);
					drainEnergy(33);
				}
				break;
			// Type 20 is defeated by states 10 and 11 or fever for 30 points.
			case 20:
				if(entityState[spriteId] == 3)
					break;
				if(feverActive || heroAction == 10 || heroAction == 11)
				{
					initEntityState(spriteId,(byte)20,(byte)3);
					addScore(30);
					break;
				}
				if(invincibleTicks == 0)
				{
					setState((byte)6);
					drainEnergy(25);
				}
				break;
			// Type 21 is defeated by states 16 and 17 or fever for 30 points, and only in
			// sub-state 0.
			case 21:
				if(entityState[spriteId] != 0)
					break;
				if(feverActive || heroAction == 17 || heroAction == 16)
				{
					initEntityState(spriteId,(byte)21,(byte)1);
					addScore(30);
					break;
				}
				if(invincibleTicks == 0)
				{
					setState((byte)6);
					drainEnergy(25);
				}
				break;
			// Touching a type 22 in sub-state 2 removes it and switches the hero to the other
			// animation set.
			case 22:
				if(entityState[spriteId] == 2)
				{
					clearSlot(entityIdx);
					heroSwitched = true;
					setState((byte)0);
				}
				break;
			// In world 2 the type 23 entity holds the hero in state 12. In world 9 it starts
			// following the hero.
			case 23:
				if(entityState[type23Sprite]==0)
				{
					if(world == 2)
					{
						if(selectedSlot==-1){
							setState((byte)12);
							initEntityState(type23Sprite,(byte)23,(byte)3);
						}
						break;
					}
					if(world == 9)
					{
						initEntityState(type23Sprite,(byte)23,(byte)1);
						selectSlot(type23Slot,heroX , heroY, (byte)0);
					}
				}
				break;

			// Type 24 starts the launch: hero state 14 and sub-state 1 of the entity for 40
			// frames.
			case 24:
				if(!launchActive && entityState[spriteId]==0)
				{
					launchActive = true;
					launchStep = 0;
					setState((byte)14);
					initEntityState(spriteId,(byte)24,(byte)1);
					launchTicks = 0;
				}
				break;
		}
	}

	/**
	 * Returns false at once only when the first box ends at or before the second's left edge.
	 * Otherwise it tries contact points, centres, containment and the reverse contact points.
	 * Edges count as touching: (0,0,10,10) against (5,5,10,10) overlaps through the corner
	 * (10,10).
	 */
	public final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		int cx2,cy2,cx1,cy1;
		if(x1+w1<=x2)
		{
			return false;
		}
		//角接触测试
		if(touchesRect(x1, y1, w1, h1, x2, y2, w2, h2))
			return true;
		// 第一个矩形的中心点在第二个矩形内
		cx1 = x1+(w1/2);
		cy1 = y1+(h1/2);
		if(cx1>=x2 && cx1<=x2+w2 && cy1>=y2 && cy1<=y2+h2)
		{
			return true;
		}
		// 第二个矩形的中心点在第一个矩形内
		cx2 = x2+(w2/2);
		cy2 = y2+(h2/2);
		if(cx2>=x1 && cx2<=x1+w1 && cy2>=y1 && cy2<=y1+h1)
		{
			return true;
		}
		// 第二个矩形完全包含在第一个矩形内
		if((x2>=x1 && x2<=x1+w1) && (x2+w2>=x1 && x2+w2<=x1+w1))
		{
			if((y2>=y1 && y2<=y1+h1) && (y2+h2>=y1 && y2+h2<=y1+h1))
			{
				return true;
			}
		}
		return touchesRect(x2, y2, w2, h2, x1, y1, w1, h1);
	}

    /**
     * True if any of 8 points of the first box (corners and edge midpoints) lies in the second
     * box, edges included.
     */
    public final boolean touchesRect(int x, int y, int w, int h, int rx, int ry, int rw, int rh) {
        int px = 0, py = 0;
        for (int t = 0; t < 8; t++) {
            if (t == 0) {
                px = x;
                py = y;
            } else if (t == 1) {
                px = x + w;
                py = y;
            } else if (t == 2) {
                px = x;
                py = y + h;
            } else if (t == 3) {
                px = x + w;
                py = y + h;
            } else if (t == 4) {
                px = x;
                py = y + h / 2;
            } else if (t == 5) {
                px = x + w;
                py = y + h / 2;
            } else if (t == 6) {
                px = x + w / 2;
                py = y;
            } else if (t == 7) {
                px = x + w / 2;
                py = y + h;
            }
            if (px >= rx && px <= rx + rw && py >= ry && py <= ry + rh) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves to the next scene and rebuilds the level. When the scene count wraps at
     * sceneCount, demo mode records the score and sets screen 102, then returns before any
     * level loading. Otherwise the stage advances and progress is saved.
     */
    public final void advanceScene() {
        scene++;
        if (scene == sceneCount) {
            scene = 0;
            if (demoMode) {
                worldStartScore = score;
                recordScore();
                setScreen((byte) 102);
                return;
            }
            world++;
            worldStartScore = score;
            saveGame();
        }
        loadScene(world, scene);
        if (world == 9) {
            loadBubbleImages(scene);
        }
        loadLevelIcons(world, orientation, mirrored);
        createStageTitle();
        startLevel(world, scene, true);
        gateHit = false;
        // The new scene starts in the walking state.
        setState((byte) 0);
        // 20 is the ground height; the 0x5d opcode in advanceScript treats heroY <= 20 as
        // landed.
        heroY = 20;
        if (world == 9) {
            initBubbles(scene);
        }
        // The follower carries over into the next scene at the hero's start position.
        if (selectedSlot != -1) {
            selectSlot(selectedSlot, heroX, heroY, (byte) 0);
        }
        // The nearest list is cleared so the landing check in updatePhysics sees no slot from the
        // old scene.
        for (int t = 0; t < 3; t++) {
            nearestIdx[t] = -1;
        }
    }

    /**
     * Steps the player animation script one entry and resolves control opcodes. heroScript must be
     * non-empty, and a 0x5c or 0x5d byte must never be the last entry, because the state argument
     * is read from the following byte.
     */
    public final void advanceScript() {
        heroScriptPos++;
        if (heroScriptPos < 0) {
            heroScriptPos = 0;
        }
        // Event 28 raises heroScreenX only during the first six script steps and starts the upward
        // acceleration from step 19 on.
        if (heroAction == 28) {
            if (heroScriptPos <= 5) {
                heroScreenX += scale(10);
            }
            heroSpeedX = 0;
            if (19 <= heroScriptPos) {
                heroAccelY = -scale(4);
            }
        }
        byte op;
        // Running off the end of the script acts like 0x5b and holds the last entry.
        if (heroScriptPos == heroScript.length) {
            op = 0x5b;
        } else {
            op = heroScript[heroScriptPos];
        }
        // 0x5a 回到开头，0x5b 停留，0x5c 切换状态，0x5d 落地后切换状态
        switch (op) {
            case 0x5a: {
                heroScriptPos = 0;
                break;
            }
            case 0x5b: {
                // The position was just incremented, so stepping back shows the same entry again.
                heroScriptPos--;
                break;
            }
            case 0x5c: {
                heroScriptPos++;
                // setState sets the position to -1 and installs new tables, so the clamp below
                // picks entry 0 of the new state.
                setState(heroScript[heroScriptPos]);
                break;
            }
            case 0x5d: {
                if (heroY <= 20) {
                    heroScriptPos++;
                    setState(heroScript[heroScriptPos]);
                } else {
                    heroScriptPos--;
                }
                break;
            }
            default: {
                break;
            }
        }
        if (heroScriptPos < 0) {
            heroScriptPos = 0;
        }
        // The script byte at the final position indexes heroFrames, so every such byte must be a
        // valid index there.
        heroFrame = heroFrames[heroScript[heroScriptPos]];
    }

    /**
     * Returns the index of the closest live slot at or ahead of heroX, or -1 if there is
     * none. Distances of 1000 or more are ignored. On equal distances the lower index wins,
     * because only a strictly smaller distance replaces the current one.
     */
    public final int findNearestSlot() {
        int bestDist = 1000;
        int bestSlot = -1;
        int t = 0;
        for (t = 0; t < 12; t++) {
            int dx = 0;
            // Skips empty and dead slots and sequences 7 to 11. While sceneEvent is 0, only
            // types 18 and 16 count.
            if (entityTypes[t] == -1 || slotSelected[t] || (sceneEvent == 0 && entityTypes[t] != 18 && entityTypes[t] != 16) || slotEvents[t] == 9 || slotEvents[t] == 10 || slotEvents[t] == 11 || slotEvents[t] == 7 || slotEvents[t] == 8) {
                continue;
            }
            dx = slotX[t] - heroX;
            if (dx < 0 || dx >= bestDist) {
                continue;
            }
            bestDist = dx;
            bestSlot = t;
        }
        return bestSlot;
    }

    /**
     * Draws the play screen on each paint. The HUD background is redrawn into the off-screen image
     * only when statusBarDirty is set.
     */
    public final void paintScreen(Graphics g) {

        // The pause menu replaces the whole play screen while it is open.
        if (pauseMenuOpen) {
            pauseTicks += 10;
            drawPauseMenu(g);
            return;
        }
        if (statusBarDirty) {
            drawStatusBar();
            statusBarDirty = false;
        }
        GraphicsUtil.drawImageIfPresent(g, 0, 0, backgroundImage);
        int dx = scrollOffset;
        // With sceneEvent 0 the background scrolls by bossScrollX instead of scrollOffset.
        if (sceneEvent == 0) {
            dx = bossScrollX;
        }
        switch (screenState) {
            case 0:
                // 文本提示与两个选项
                GraphicsUtil.fillRectColor(g, 0, 0, screenWidth, screenHeight, colorFor(0));
                // The prompt lines are centred vertically, with one spare line for the choices.
                int ny = (screenHeight - (textLines.size() + 1) * (lineHeight + 1)) / 2;
                for (int line = 0; line < textLines.size(); ++line) {
                    setFontPalette(font, 0);
                    drawText(font, g, (String) textLines.elementAt(line), 5, ny, 36);
                    ny += lineHeight + 1;
                }

                ny += scale(2);
                setFontPalette(font, 0);
                drawText(font, g, "/", centerX, ny, 33);

                drawText(font, g, getString(203), centerX - 30, ny, 33);

                drawText(font, g, getString(204), centerX + 30, ny, 33);
                // 闪烁的选中框
                if (stateTicks % 4 < 2) {
                    if (yesSelected) {
                        GraphicsUtil.drawFrameColor(g, (centerX - 30 - scale(12)), ny - (lineHeight + 3), scale(25), (lineHeight + 3), 0xffffff);
                    } else {
                        GraphicsUtil.drawFrameColor(g, (centerX + 30 - scale(12)), ny - (lineHeight + 3), scale(25), (lineHeight + 3), 0xffffff);
                    }
                }
                break;
            case 1:
                // 帮助画面
                GraphicsUtil.fillRectColor(g, 0, 0, screenWidth, screenHeight, colorFor(0));
                // The story screen scrolls the ground line and walks the hero at the view centre.
                drawScrollingBackground(g, 0, 20, scrollOffset, 0, false);
                byte walkFrame = action0Frames[stateTicks % 3];

                drawSpriteMirrored(heroSprite, (scrollOffset + centerX), 20, walkFrame, 0, false, 0);

                // Story lines start at y 30 on screens up to 128 px tall, 40 otherwise.
                for (int storyLine = 0; storyLine < shownLines; storyLine++) {
                    if (screenHeight <= 128) {
                        setFontPalette(font, 0);
                        drawText(font, g, storyLines[storyLine], 10, 30 + (storyLine * lineHeight), 36);
                    } else {
                        setFontPalette(font, 0);
                        drawText(font, g, storyLines[storyLine], 10, 40 + (storyLine * lineHeight), 36);
                    }

                }
                break;
            case 2:
                // 游戏画面
                viewRotation = rotationCode(orientation, mirrored);
                drawScrollingBackground(g, 0, 20, dx, orientation, mirrored);
                drawPauseSoftKey(g, 1, 8, orientation);
                drawLevelTitle(g, orientation);
                drawSlots(g);
                drawHero(g);
                drawHud(g);
                drawEffects(g);
                paintBubbles(g);
                break;
            case 3:
                setFontPalette(largeFont, 1);
                // Anchor 3 centres the countdown text on the screen.
                drawText(largeFont, g, getString(1102) + " " + continueCountdown, centerX, centerY, 3);
                break;
            case 4:
                setFontPalette(largeFont, 1);
                drawText(largeFont, g, getString(1101), centerX, centerY, 3);
                break;
            case 5:
                // 关卡开始画面
                viewWidth = screenWidth;
                viewHeight = screenHeight;
                orientation = 0;
                mirrored = false;
                viewRotation = rotationCode(0, false);
                String title = getString(1100) + " " + (1 + world);
                setFontPalette(largeFont, 1);
                drawText(largeFont, g, title, viewWidth / 2, viewHeight / 2, 3);
                drawHero(g);
                break;
            case 6:
                // Phases 0 to 3 show the moving scene. Phase 4 shows the logo on white.
                if (introPhase < 4) {
                    drawScrollingBackground(g, 0, 20, introScrollX, orientation, mirrored);
                    drawHero(g);
                    drawSlots(g);
                    drawIntroText(g);
                } else {
                    // 白底上居中显示标志
                    GraphicsUtil.fillRectColor(g, 0, 0, screenWidth, screenHeight, 0xffffff);
                    drawSpriteFrame(logoSprite, centerX, centerY, 0, 3);
                }
                break;
            case 7:
                // 显示保存的记录
                int cy = centeredStart(recordLineCount, 10);
                int li = 0;
                for (li = 0; li < recordLineCount; ++li) {
                    if (recordLines[li] != null) {
                        setFontPalette(font, 0);
                        drawText(font, g, recordLines[li], screenWidth / 2, cy + (li * lineHeight), 0x11);
                    }
                }
                setSoftKeyLabels(getString(200), null);
                drawLeftSoftKey();
                break;
            default:
                break;
        }
        // The banner bars are drawn last, over every state.
        drawBanner(g, orientation);
        if (1 == screenState) {
            setSoftKeyLabels(getString(200), null);
            drawLeftSoftKey();
        }
    }

    /**
     * 绘制滚动背景
     */
    public final void drawScrollingBackground(Graphics g, int startX, int edgeOffset, int scroll, int side, boolean reverse) {

        int shift = scroll % 24;
        int firstX = startX;

        if (reverse) {
            shift = -(scroll % 24);
            firstX = startX - 24;
        }

        if (side == 0) {
            for (int posX = firstX; posX < screenWidth; posX += 24) {
                g.drawImage(lineImage, posX - shift, screenHeight - edgeOffset, 0);
            }
            return;
        }
        if (side == 2) {
            // startX is not applied here, but a reversed scroll starts one tile further left too.
            for (int posX = firstX - startX; posX < screenWidth; posX += 24) {
                g.drawImage(lineImage, posX - shift, edgeOffset - 1, 0);
            }
            return;
        }

        if (side == 1) {
            for (int posY = 0; posY < screenHeight + 24; posY += 24) {
                GraphicsUtil.drawFrameColor(g, screenWidth - edgeOffset, screenHeight - posY - shift, 1, 17, 0x000000);
            }
            return;
        }
        if (side == 3) {
            for (int posY = 0; posY < screenHeight + 24; posY += 24) {
                GraphicsUtil.drawFrameColor(g, edgeOffset - 1, screenHeight - posY - shift, 1, 17, 0x000000);
            }
        }
    }

    /**
     * 在场景开头绘制关卡标题图片
     */
    public final void drawLevelTitle(Graphics graphics, int side) {
        int titleX = 0;
        // The title is shown only in scene 0 and only while scrollOffset is no more than one screen
        // width.
        if (scrollOffset <= screenWidth && scene == 0) {
            int w = screenWidth;
            int h = screenHeight;
            if (side == 1 || side == 3) {
                w = screenHeight;
                h = screenWidth;
            }
            titleX = w / 2;
            int titleY = h / 2;
            int mx = screenXMirrored(titleX, titleY, orientation, mirrored);
            int my = screenYMirrored(titleX, titleY, orientation, mirrored);
            graphics.drawImage(levelTitleImage, mx, my, anchorFor(orientation, mirrored));
            return;
        }
    }

    public final void drawPauseSoftKey(Graphics graphics, int s, int h, int y) {
        // Shows the pause label (string 202) in the small font at the bottom left.
        setSoftKeyLabels(getString(202), null);
        drawLeftSoftKeySmall();
    }

    /**
     * 角色图片的动画索引重映射，-1 表示不绘制
     */
    public final int remapHeroFrame(int frame) {
        int mapped = frame;
        // On odd invincibility ticks during play, hit, landing and walk frames switch to
        // alternates (+37, 49, +50) and any other frame is hidden, so the hero blinks. Frame 9
        // becomes 46.
        if (screenState == 2 && invincibleTicks % 2 == 1) {
            if (frame == action6Frames[0] || frame == action6Frames[1] || frame == action6Frames[2]) {
                mapped = frame + 37;
            } else if (frame == action21Frames[0]) {
                mapped = 49;
            } else if (frame == action0Frames[0] || frame == action0Frames[1] || frame == action0Frames[2]) {
                mapped = frame + 50;
            } else if (frame == hiddenFrames[0] || frame == hiddenFrames[1] || frame == hiddenFrames[2]) {
                mapped = -1;
            } else {
                mapped = -1;
            }
        }
        return mapped;
    }

    /**
     * 绘制英雄/玩家
     */
    public final void drawHero(Graphics g) {
        int drawX = heroX;
        int drawY = heroY;
        // 不让角色超出游戏板右边界
        if (screenState == 2) {
            if (heroX >= gateX - (LayerUtil.getFrameWidth(heroSprite, heroFrame) + LayerUtil.getFrameOffsetX(heroSprite, heroFrame))) {
                drawX = gateX - (LayerUtil.getFrameWidth(heroSprite, heroFrame) + LayerUtil.getFrameOffsetX(heroSprite, heroFrame));
            }
        }
        int attackFrame = 0;
        int transform = viewRotation;
        int destX = 0;
        int destY = 0;
        // 设置角色动画索引
        int frame = remapHeroFrame(heroFrame);
        if (frame == -1) {
            return;
        }
        // State 19 and the intro scenes draw the hero facing the other way, except in states 9 and
        // 20.
        if (heroAction == 19 || introMode) {
            if (heroAction != 9 && heroAction != 20) {
                transform = rotationCode(orientation, !mirrored);
            }
        }
        if (heroAction == 13) {
            transform = rotationCode(orientation, false);
        }
        if (heroAction == 28) {
            transform = rotationCode(0, false);
            drawY += LayerUtil.getFrameHeight(heroSprite, frame);
        }
        // During play, the bubbles of world 0 and world 5 show for the first 15 ticks of their
        // scene, and the current hint icon shows above the hero.
        if (screenState == 2) {
            if (world == 0 && scene == 0 && stateTicks < 15) {
                destX = screenXMirrored(drawX, heroY + 30 + iconOffsets[0], orientation, mirrored);
                destY = screenYMirrored(drawX, heroY + 30 + iconOffsets[0], orientation, mirrored);
                g.drawImage(levelIcons[0], destX, destY, anchorFor(orientation, mirrored));
            }
            if (world == 5 && scene == 2 && stateTicks < 15) {
                destX = screenXMirrored(drawX, heroY + 30 + iconOffsets[2], orientation, mirrored);
                destY = screenYMirrored(drawX, heroY + 30 + iconOffsets[2], orientation, mirrored);
                g.drawImage(levelIcons[2], destX, destY, anchorFor(orientation, mirrored));
            }
            // shownHintIcon indexes both levelIcons and iconOffsets, so it must be valid in both
            // arrays.
            if (shownHintIcon >= 0) {
                destX = screenXMirrored(drawX, heroY + 30 + iconOffsets[shownHintIcon], orientation, mirrored);
                destY = screenYMirrored(drawX, heroY + 30 + iconOffsets[shownHintIcon], orientation, mirrored);
                // 窄屏下图标左移
                if (screenWidth < 176) {
                    destX -= 10;
                }
                g.drawImage(levelIcons[shownHintIcon], destX, destY, anchorFor(orientation, mirrored));
            }
        }
        // 攻击动画
        if (heroAction == 14 && launchStep > 0) {
            attackFrame = 31; // 动作代码
            if (launchStep == 2) {
                attackFrame = 32;
            }
            drawSpriteMirrored(heroSprite, drawX, heroY, attackFrame, orientation, mirrored, transform);
            // launchStep goes 1, 2 and then 0 across draws, so each launch press shows frame 31
            // and then frame 32.
            launchStep++;
            if (launchStep > 2) {
                launchStep = 0;
            }
        }
        // actionTicks (0 to 5) selects a row. Rows draw one, two, then three trailing layers. Example:
        // actionTicks 3 places layers 8, 16 and 24 pixels behind and 10, 18 and 28 pixels below, scaled
        // for screen width.
        if (heroAction == 28 && actionTicks <= 5) {
            int spr[][] = new int[][]{{0x61}, {0x61, 0x60}, {0x61, 0x60, 0x5f}, {0x61, 0x60, 0x5f}, {0x61, 0x60, 0x5f}, {0x61, 0x60, 0x5f}};
            int offX[][] = new int[][]{{8}, {8, 16}, {8, 16, 24}, {8, 16, 24}, {8, 16, 24}, {8, 16, 24}};
            int offY[][] = new int[][]{{8}, {8, 16}, {8, 12, 20}, {10, 18, 28}, {12, 16, 28}, {14, 20, 32}};
            for (int i2 = 0; i2 < spr[actionTicks].length; ++i2) {
                drawSpriteMirrored(heroSprite, drawX - scale(offX[actionTicks][i2]), heroY + scale(offY[actionTicks][i2]), spr[actionTicks][i2], orientation, mirrored, transform);
            }
        }
        // At boss step 5 the scene's bubble is drawn near the middle of the view.
        if (sceneEvent == 0 && bossStep == 5) {
            if (world == 6 && scene == 4) {
                g.drawImage(levelIcons[8], viewWidth / 2, heroY + 0x17 + iconOffsets[8], anchorFor(orientation, mirrored));
            } else if (world == 8 && scene == 7) {
                g.drawImage(levelIcons[9], viewWidth / 2, heroY + 0x17 + iconOffsets[9], anchorFor(orientation, mirrored));
            } else if (world == 8 && scene == 21) {
                g.drawImage(levelIcons[4], 0x2b + iconOffsets[4], viewWidth / 2, anchorFor(orientation, mirrored));
            }
        }
        drawSpriteMirrored(heroSprite, drawX, drawY, frame, orientation, mirrored, transform);
        // Fever draws effect frame 0 once, then frame 1, until stage 2 draws frame 2 and ends
        // fever.
        if (feverActive) {
            if (feverStage == 2) {
                feverActive = false;
            }
            drawSpriteMirrored(effectSprite, drawX, heroY + 10, feverStage, orientation, mirrored, transform);
            if (feverStage == 0) {
                feverStage = 1;
            }
        }
    }

    /**
     * 绘制场景中的各个实体
     */
    public final void drawSlots(Graphics g) {
        // Stage 4 scene 3 has an extra platform positioned from eventX[10].
        if (world == 4 && scene == 3) {
            drawPlatform(g, eventX[10] - scale(10), 20, 56);
        }
        for (int i = 0; i < 12; ++i) {
            if (entityTypes[i] == -1) {
                continue;
            }
            // In these three scenes, while sceneEvent is 0, only types 18 and 16 are drawn.
            if (((world == 6 && scene == 4) || (world == 8 && scene == 7) || (world == 8 && scene == 21)) && sceneEvent == 0 && entityTypes[i] != 18 && entityTypes[i] != 16) {
                continue;
            }
            int transform = this.viewRotation;
            if (entityTypes[i] >= 18) {
                byte sprite = entitySpriteIds[i];
                byte frame = currentFrame[sprite];
                // Some entities are hidden in certain states: a launching type 24, a type 23 in
                // sub-state 3, and the hit boss on even ticks, which makes it blink.
                if ((entityTypes[i] == 24 && entityState[sprite] == 1) || (entityTypes[i] == 23 && entityState[sprite] == 3) || (entityTypes[i] == 18 && entityState[sprite] == 2 && stateTicks % 2 == 0)) {
                    continue;
                }
                if (entityTypes[i] == 22 && entityState[sprite] == 1) {
                    // Type 22 in sub-state 1 is pinned at height 15.
                    slotY[i] = 15;
                }
                if (flipFlags[sprite]) {
                    transform = rotationCode(orientation, !mirrored);
                }
                // drawX and drawY are only used to place the boss bubbles below.
                int drawX = screenXOffsetMirrored(slotX[i], slotY[i] + iconOffsets[10],
                        (byte) LayerUtil.getFrameOffsetX(monsterSprite, frame), (byte) LayerUtil.getFrameOffsetY(monsterSprite, frame),
                        orientation, mirrored);
                int drawY = screenYOffsetMirrored(slotX[i], slotY[i] + iconOffsets[10],
                        (byte) LayerUtil.getFrameOffsetX(monsterSprite, frame), (byte) LayerUtil.getFrameOffsetY(monsterSprite, frame),
                        orientation, mirrored);
                drawSpriteMirrored(monsterSprite, slotX[i], slotY[i], frame, orientation, mirrored, transform);
                // A hit type 19 also blinks frame 14 on even ticks.
                if (entityTypes[i] == 19 && entityState[sprite] == 2 && stateTicks % 2 == 0) {
                    drawSpriteMirrored(monsterSprite, slotX[i], slotY[i], 14, orientation, mirrored, transform);
                }
                if (entityTypes[i] == 18 && sceneEvent == 0) {
                    if (bossStep == 2) {
                        if (world == 6 && scene == 4) {
                            g.drawImage(levelIcons[10], drawX - 7, drawY + 2, anchorFor(orientation, mirrored));
                        } else if (world == 8 && scene == 7) {
                            g.drawImage(levelIcons[10], drawX - 7, drawY + 2, anchorFor(orientation, mirrored));
                        } else if (world == 8 && scene == 21) {
                            g.drawImage(levelIcons[5], drawX + 7, drawY + 2, anchorFor(orientation, mirrored));
                        }
                    }
                    if (bossStep >= 7) {
                        // Boss 血条
                        drawRotatedRect(g, slotX[i] - 19, slotY[i] + 30, 38, 6, 0, orientation, mirrored, false);
                        // With bossHealthMax 60 and health 30: 3800 / 60 = 63, times 30 and
                        // divided by 100 gives 18, so half health fills 18 of the 36 px.
                        int healthBarWidth = 3800 / bossHealthMax * bossHealth / 100;
                        if (healthBarWidth > 36) {
                            healthBarWidth = 36;
                        }
                        drawRotatedRect(g, slotX[i] - 19 + 1, slotY[i] + 30 - 1, healthBarWidth, 4, 0x00ffffff, orientation, mirrored, true);
                    }
                }
                continue;
            }
            // Objects with a fixed frame are drawn from objectSprite, and platforms and gates are
            // drawn as lines.
            if (entityFrames[i] != -1) {
                byte itemFrame = entityFrames[i];
                drawSpriteMirrored(objectSprite, slotX[i], slotY[i], itemFrame, orientation, mirrored, transform);
            } else if (entityTypes[i] == 7 || entityTypes[i] == 8) {
                int width = 56;
                if (entityTypes[i] == 8) {
                    width = 96;
                }
                drawPlatform(g, slotX[i], slotY[i], width);
            } else if (entityTypes[i] == 9 || entityTypes[i] == 17) {
                drawGate(g, slotX[i], mirrored);
            }
            // In world 0 an arrow hint floats over each object except types 0 and 10, offset by
            // type and bobbing with stateTicks.
            if (world == 0 && entityTypes[i] != 0 && entityTypes[i] != 10) {
                // 根据实体类型，计算提示图标的显示起始位置
                int hintOffset = 20;
                if (entityTypes[i] == 1) {
                    hintOffset = 19;
                } else if (entityTypes[i] == 2) {
                    hintOffset = 19;
                } else if (entityTypes[i] == 3) {
                    hintOffset = 25;
                } else if (entityTypes[i] == 9) {
                    hintOffset = 40;
                } else if (entityTypes[i] == 7) {
                    hintOffset = 30;
                } else if (entityTypes[i] == 8) {
                    hintOffset = 40;
                }
                int hintX = screenXOffsetMirrored(slotX[i] - scale(hintOffset), 25 + stateTicks % 3,
                        arrowOffsetX, arrowOffsetY, orientation, mirrored);
                int hintY = screenYOffsetMirrored(slotX[i] - scale(hintOffset), 25 + stateTicks % 3,
                        arrowOffsetX, arrowOffsetY, orientation, mirrored);
                g.drawImage(levelIcons[12], hintX, hintY, anchorFor(orientation, mirrored));
            }
        }
    }

    /**
     * 绘制双层线条的平台
     */
    public final void drawPlatform(Graphics g, int cx, int cy, int width) {
        int x0 = screenXMirrored(cx - width / 2 - 5, cy, orientation, mirrored);
        int x2 = screenXMirrored(cx + width / 2 + 5, cy, orientation, mirrored);
        int y0 = screenYMirrored(cx - width / 2 - 5, cy, orientation, mirrored);
        int y1 = screenYMirrored(cx + width / 2 + 5, cy, orientation, mirrored);
        // 绘制外边线
        int lx0 = shiftX(x0, orientation);
        int lx1 = shiftX(x2, orientation);
        int ly0 = shiftY(y0, orientation);
        int ly1 = shiftY(y1, orientation);
        GraphicsUtil.drawLineColor(g, lx0, ly0, lx1, ly1, 0x000000);

        int x3 = screenXMirrored(cx - width / 2, cy, orientation, mirrored);
        int x4 = screenXMirrored(cx + width / 2, cy, orientation, mirrored);
        int y2 = screenYMirrored(cx - width / 2, cy, orientation, mirrored);
        int y3 = screenYMirrored(cx + width / 2, cy, orientation, mirrored);
        // 绘制内边线
        int lx2 = shiftX(x3, orientation);
        int lx3 = shiftX(x4, orientation);
        int ly2 = shiftY(y2, orientation);
        int ly3 = shiftY(y3, orientation);
        GraphicsUtil.drawLineColor(g, lx2, ly2, lx3, ly3, colorFor(orientation));
    }

   /**
    * Energy bar up to 70 px long (energy 50 gives 35) left of the HUD label and turned to the
    * orientation, followed by the score.
    */
   public final void drawHud(Graphics g) {
      int barLength = 70 * energy / 100;
      int buttonGap;
      if (0 != this.orientation && 2 != this.orientation) {
         buttonGap = 16 + hudLabelImage.getHeight() / 2;
      } else {
         buttonGap = 16 + hudLabelImage.getWidth() / 2;
      }

      int x = this.rotateCoordX(this.viewWidth - 70 - buttonGap, this.viewHeight - 8 - 32, this.orientation);
      int y = this.rotateCoordY(this.viewWidth - 70 - buttonGap, this.viewHeight - 8 - 32, this.orientation);
      int barW = barLength;
      int barH = 8;
      if (this.orientation == 1) {
         y = y - barW;
         barW = 8;
         barH = barLength;
      } else if (this.orientation == 2) {
         x = x - barLength;
         y = y - 8;
      } else if (this.orientation == 3) {
         x -= 8;
         barW = 8;
         barH = barLength;
      }

      GraphicsUtil.fillRectColor(g, x, y, barW, barH, 0);
      // Style index 1 is used only while score is above highScore.
      if (score > highScore) {
         this.drawDigits(g, this.viewWidth - 53, this.viewHeight - 28, score, this.orientation, false, false, 1);
      } else {
         this.drawDigits(g, this.viewWidth - 53, this.viewHeight - 28, score, this.orientation, false, false, 0);
      }
   }

   public final void drawRotatedRect(Graphics g, int x, int y, int w, int h, int color, int rotation, boolean mirror, boolean filled) {
      int nx = this.screenXMirrored(x, y, rotation, mirror);
      int ny = this.screenYMirrored(x, y, rotation, mirror);
      int nw = w;
      int nh = h;
      // Moves the origin to the rotated rectangle's corner. Rotations 1 and 3 swap width and
      // height; mirror picks the mirrored shifts.
      if (!mirror) {
         if (rotation == 1) {
            ny = ny - w;
            nw = h;
            nh = w;
         } else if (rotation == 2) {
            nx = nx - w;
            ny = ny - h;
         } else if (rotation == 3) {
            nx = nx - h;
            nw = h;
            nh = w;
         }
      } else if (rotation == 0) {
         nx = nx - w;
      } else if (rotation == 1) {
         nw = h;
         nh = w;
      } else if (rotation == 2) {
         ny = ny - h;
      } else if (rotation == 3) {
         nx = nx - h;
         ny = ny - w;
         nw = h;
         nh = w;
      }

      // filled true fills the rectangle; false draws only its outline.
      if (filled) {
         GraphicsUtil.fillRectColor(g, nx, ny, nw, nh, color);
      } else {
         GraphicsUtil.drawFrameColor(g, nx, ny, nw, nh, color);
      }
   }

   /**
    * Gate at world x offset: a row of ticks on the side after the level's orientation at the
    * gate's screen position, a colored and a black ground segment on either side of it, and a
    * short black post.
    */
   public final void drawGate(Graphics g, int offset, boolean dir) {
      int nextSide = this.orientation + 1;
      if (nextSide > 3) {
         nextSide = 0;
      }

      // pos is the gate's distance from the right edge of the view, flipped when mirrored.
      int pos = this.scrollOffset + this.viewWidth - offset;
      if (dir) {
         pos = this.viewWidth - pos;
      }

      this.drawScrollingBackground(g, 10, pos, 0, nextSide, false);
      int x1 = 0;
      int x2 = 20;
      int y2;
      int y1 = y2 = screenHeight - pos;
      if (nextSide == 1) {
         x1 = x2 = screenWidth - pos;
         y1 = screenHeight - 20;
         y2 = screenHeight;
      } else if (nextSide == 2) {
         x1 = screenWidth - 20;
         x2 = screenWidth;
         y1 = y2 = pos - 1;
      } else if (nextSide == 3) {
         x1 = x2 = pos - 1;
         y1 = 0;
         y2 = 20;
      }

      GraphicsUtil.drawLineColor(g, x1, y1, x2, y2, this.colorFor(this.orientation));
      int segmentLength = scale(10);
      x1 = this.screenXMirrored(offset, 20, this.orientation, this.mirrored);
      x2 = this.screenXMirrored(offset + segmentLength, 20, this.orientation, this.mirrored);
      y1 = this.screenYMirrored(offset, 20, this.orientation, this.mirrored);
      y2 = this.screenYMirrored(offset + segmentLength, 20, this.orientation, this.mirrored);
      x1 = this.shiftX(x1, this.orientation);
      x2 = this.shiftX(x2, this.orientation);
      GraphicsUtil.drawLineColor(g, x1, this.shiftY(y1, this.orientation), x2, this.shiftY(y2, this.orientation), this.colorFor(this.orientation));
      x1 = this.screenXMirrored(offset - 10, 20, this.orientation, this.mirrored);
      x2 = this.screenXMirrored(offset, 20, this.orientation, this.mirrored);
      y1 = this.screenYMirrored(offset - 10, 20, this.orientation, this.mirrored);
      y2 = this.screenYMirrored(offset, 20, this.orientation, this.mirrored);
      x1 = this.shiftX(x1, this.orientation);
      x2 = this.shiftX(x2, this.orientation);
      GraphicsUtil.drawLineColor(g, x1, this.shiftY(y1, this.orientation), x2, this.shiftY(y2, this.orientation), 0);
      x1 = this.screenXMirrored(offset, 30, this.orientation, this.mirrored);
      x2 = this.screenXMirrored(offset, 20, this.orientation, this.mirrored);
      y1 = this.screenYMirrored(offset, 30, this.orientation, this.mirrored);
      y2 = this.screenYMirrored(offset, 20, this.orientation, this.mirrored);
      x1 = this.shiftX(x1, this.orientation + 1);
      x2 = this.shiftX(x2, this.orientation + 1);
      GraphicsUtil.drawLineColor(g, x1, this.shiftY(y1, this.orientation + 1), x2, this.shiftY(y2, this.orientation + 1), 0);
   }

   /**
    * Allocates the 12 slot arrays once per game and empties them.
    */
   public final void initSlots() {
      entityTypes = new byte[12];
      slotX = new int[12];
      slotY = new int[12];
      entityFrames = new byte[12];
      entitySpriteIds = new byte[12];
      slotEvents = new byte[12];
      slotSelected = new boolean[12];
      this.resetSlots();
   }

   /**
    * Frees every slot except the follower and restarts event scanning at index 0.
    */
   public final void resetSlots() {
      for (int i = 0; i < 12; i++) {
         if (i != selectedSlot) {
            this.clearSlot(i);
         }
      }

      eventCursor = 0;
   }

   /**
    * A negative index does nothing. An animated entity also frees its sprite index.
    */
   public final void clearSlot(int i) {
      if (i >= 0) {
         entityTypes[i] = -1;
         slotEvents[i] = -1;
         if (entitySpriteIds[i] != -1) {
            this.clearSprite(entitySpriteIds[i]);
         }

         entitySpriteIds[i] = -1;
         slotSelected[i] = false;
      }
   }

   public final void initEffects() {
      effectX = new int[5];
      effectY = new int[5];
      effectTimer = new byte[5];
      effectPoints = new byte[5];
      this.resetEffects();
   }

   public final void resetEffects() {
      for (int i = 0; i < 5; i++) {
         effectTimer[i] = -1;
      }
   }

   /**
    * With all five labels busy, the new one is dropped.
    */
   public final void addEffect(int x, int y, byte points) {
      for (int i = 0; i < 5; i++) {
         if (effectTimer[i] == -1) {
            effectTimer[i] = 0;
            effectX[i] = x;
            effectY[i] = y;
            effectPoints[i] = points;
            return;
         }
      }
   }

   /**
    * A label rises 3 px a frame for five frames and is freed on the sixth call.
    */
   public final void updateEffects() {
      for (int i = 0; i < 5; i++) {
         if (effectTimer[i] != -1) {
            if (effectTimer[i] == 5) {
               effectTimer[i] = -1;
            } else {
               effectTimer[i]++;
               effectY[i] = effectY[i] + 3;
            }
         }
      }
   }

   public final void drawEffects(Graphics g) {
      for (int i = 0; i < 5; i++) {
         if (effectTimer[i] != -1) {
            this.drawDigits(g, effectX[i], effectY[i], effectPoints[i], this.orientation, this.mirrored, true, 0);
         }
      }
   }

   // Splits number into decimal digits; mirror reverses their order before drawing.
   public final void drawDigits(Graphics g, int x, int y, int number, int rotation, boolean mirror, boolean worldCoords, int style) {
      // number must be 0 or more. Values above 999999 keep only their low six digits, because length
      // stops at 6.
      int length = 1;
      if (number > 9) {
         length = 2;
      }

      if (number > 99) {
         length = 3;
      }

      if (number > 999) {
         length = 4;
      }

      if (number > 9999) {
         length = 5;
      }

      if (number > 99999) {
         length = 6;
      }

      int sx = 0;
      int sy = 0;
      int digit = 0;
      int[] digits = new int[length];

      // number=305 gives digits 3,0,5 from the top. digits becomes [5,0,3], or [3,0,5] when mirror is
      // set. The draw loop reads from the end, so it draws 3,0,5, or 5,0,3.
      for (int j = length; j > 0; j--) {
         int powered = this.powInt(10, j - 1);
         int value = number % (powered * 10) / powered;
         if (mirror) {
            digits[length - j] = value;
         } else {
            digits[j - 1] = value;
         }
      }

      // Digits are placed along the rotated x axis, each after the previous one's width plus 1 px,
      // centred on their point (anchor 3).
      for (int j = digits.length; j > 0; j--) {
         digit = digits[j - 1];
         if (worldCoords) {
            sx = this.screenXMirrored(x, y, rotation, mirror);
            sy = this.screenYMirrored(x, y, rotation, mirror);
         } else {
            sx = this.rotateCoordX(x, y, rotation);
            sy = this.rotateCoordY(x, y, rotation);
         }

         g.drawImage(digitImages[digit], sx, sy, 3);
         if (1 != rotation && 3 != rotation) {
            x += digitImages[digit].getWidth() + 1;
         } else {
            x += digitImages[digit].getHeight() + 1;
         }
      }
   }

   /**
    * powInt(10, 3) is 1000, and exponent 0 gives 1.
    */
   public final int powInt(int base, int exp) {
      if (exp == 0) {
         return 1;
      } else {
         int result = base;

         for (int i = 0; i < exp - 1; i++) {
            result *= base;
         }

         return result;
      }
   }

   /**
    * Same overlay as the main menu, drawn over the paused frame's background image.
    */
   public final void drawPauseMenu(Graphics g) {
      GraphicsUtil.drawImageIfPresent(g, 0, 0, backgroundImage);
      this.drawMenuOverlay(g);
   }

   public final void updatePauseMenu() {
      // Redraws only when tickAnimation reports a change; menu items are drawn only while
      // subPageOpen is 0. Key handling runs every call.
      if (this.tickAnimation()) {
         this.drawMenuPattern(screenGraphics);
         this.drawHeader(screenGraphics);
         if (subPageOpen == 0) {
            this.drawMenuItems(screenGraphics);
         }

         this.markAllDirty();
         dirty = true;
      }

      this.handleMenuKey();
   }

   /**
    * Fever lasts until the hero passes feverEndX and drawHero shows the final frame.
    */
   public final void startFever() {
      feverActive = true;
      feverStage = 0;
      this.addInvincibility(100);
   }

   /**
    * Eight sprite indexes serve up to eight animated entities at once.
    */
   public final void initSprites() {
      kindTable = new byte[8];
      entityState = new byte[8];
      animFrames = new byte[8][];
      animScripts = new byte[8][];
      scriptPositions = new byte[8];
      currentFrame = new byte[8];
      spriteSpeedY = new byte[8];
      flipFlags = new boolean[8];
      spriteTicks = new byte[8];
      this.ready = false;
      this.resetSprites();
   }

   /**
    * Frees every sprite index except the follower's.
    */
   public final void resetSprites() {
      for (int i = 0; i < 8; i++) {
         if (i != selectedSpriteId) {
            this.clearSprite(i);
         }
      }
   }

   /**
    * Marks the index free and rewinds its script.
    */
   public final void clearSprite(int i) {
      kindTable[i] = -1;
      scriptPositions[i] = 0;
      spriteTicks[i] = 0;
   }

   /**
    * Type -1 returns -1 without touching any slot. Otherwise the first free slot is used, so all
    * 12 must not be full.
    */
   public final int addSprite(byte type, byte event, int x, int y, byte subState) {
      if (type == -1) {
         return -1;
      } else {
         int i = this.findFreeSlot();
         entityTypes[i] = type;
         slotX[i] = x;
         slotY[i] = y;
         slotEvents[i] = event;
         // Types 18 and up get their own animated sprite index. Lower types take a fixed frame
         // from typeToFrame.
         if (type >= 18) {
            int j = this.findFreeSpriteIndex();
            entitySpriteIds[i] = (byte)j;
            kindTable[j] = type;
            animFrames[j] = null;
            this.initEntityState(j, type, subState);
            // Type 23 records its slot in type23Slot and its sprite in type23Sprite. Type 19 records
            // its slot in type19Slot. Type 18 records its slot in bossSlot and its sprite in
            // bossSprite.
            if (type == 23) {
               type23Slot = (byte)i;
               type23Sprite = (byte)j;
            } else if (type == 19) {
               type19Slot = (byte)i;
            } else if (type == 18) {
               bossSlot = (byte)i;
               bossSprite = (byte)j;
            }

            flipFlags[j] = false;
         } else {
            entityFrames[i] = typeToFrame[type];
         }

         return i;
      }
   }

   /**
    * Returns -1 when all 12 slots are used.
    */
   public final int findFreeSlot() {
      for (int i = 0; i < 12; i++) {
         if (entityTypes[i] == -1) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Returns -1 when all eight sprite indexes are used.
    */
   public final int findFreeSpriteIndex() {
      for (int i = 0; i < 8; i++) {
         if (kindTable[i] == -1) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Types 7, 8, 9 and 17 keep -1, so drawSlots draws them as platforms and gates instead of
    * object frames.
    */
   public final void initTypeMap() {
      typeToFrame = new byte[18];

      for (int i = 0; i < 18; i++) {
         typeToFrame[i] = -1;
      }

      typeToFrame[0] = 0;
      typeToFrame[1] = 6;
      typeToFrame[2] = 7;
      typeToFrame[3] = 8;
      typeToFrame[4] = 9;
      typeToFrame[5] = 10;
      typeToFrame[6] = 11;
      typeToFrame[9] = -1;
      typeToFrame[17] = -1;
      typeToFrame[10] = 2;
      typeToFrame[11] = 3;
      typeToFrame[12] = 4;
      typeToFrame[13] = 1;
      typeToFrame[14] = 5;
      typeToFrame[15] = 12;
      typeToFrame[16] = 13;
   }

   /**
    * Three-step follower history, filled by selectSlot.
    */
   public final void initRecent() {
      recentX = new int[3];
      recentY = new int[3];
      recentActions = new byte[3];
   }

   /**
    * Fills the three-step history with the starting point, so the follower stands still for three
    * frames before it starts replaying.
    */
   public final void selectSlot(byte slot, int x, int y, byte action) {
      selectedSlot = slot;
      selectedSpriteId = entitySpriteIds[slot];

      for (int j = 0; j < 3; j++) {
         recentX[j] = x;
         recentY[j] = y;
         recentActions[j] = action;
      }

      lastAction = action;
      slotSelected[slot] = true;
   }

   /**
    * Removes the follower's slot entirely and clears the selection. Does nothing if no follower
    * exists.
    */
   public final void clearSelection() {
      if (selectedSlot != -1) {
         this.clearSlot(selectedSlot);
         selectedSlot = -1;
         selectedSpriteId = -1;
      }
   }

   public final void deselectSlot() {
      // Needs an active selection; with selectedSlot at -1 this indexes slotSelected[-1]. Unlike
      // clearSelection, the slot itself is kept.
      slotSelected[selectedSlot] = false;
      selectedSlot = -1;
      selectedSpriteId = -1;
   }

   /**
    * Three-step delay line: the selected slot takes the position recorded three calls ago, and the
    * current heroX, heroY and heroAction join at the back.
    */
   public final void shiftRecent() {
      if (selectedSlot != -1) {
         slotX[selectedSlot] = recentX[0];
         slotY[selectedSlot] = recentY[0];
         byte action = recentActions[0];
         // The animation is reloaded only when the replayed action changes on a type 23 entity.
         // Actions 3 and 26 use variant 2; every other action uses 1.
         if (action != lastAction && entityTypes[selectedSlot] == 23) {
            if (action != 3 && action != 26) {
               this.initEntityState(selectedSpriteId, (byte)23, (byte)1);
            } else {
               this.initEntityState(selectedSpriteId, (byte)23, (byte)2);
            }
         }

         lastAction = action;

         for (int i = 0; i < 2; i++) {
            recentX[i] = recentX[i + 1];
            recentY[i] = recentY[i + 1];
            recentActions[i] = recentActions[i + 1];
         }

         recentX[2] = heroX;
         recentY[2] = heroY;
         recentActions[2] = (byte)heroAction;
      }
   }

   /**
    * Returns -1 when no slot has type n. clearSlot ignores -1.
    */
   public final int findSlotOfType(int n) {
      for (int i = 0; i < 12; i++) {
         if (entityTypes[i] >= 0 && entityTypes[i] == n) {
            return i;
         }
      }

      return -1;
   }

   /**
    * The intro view scrolls 10 px a tick.
    */
   public final void scrollIntro() {
      this.introScrollX = this.introScrollX + 10;
   }

   // Intro sequence; introPhase holds its state (0..4), and a state change may run on into the next state.
   public final void updateIntro() {
      if (introPhase == 0) {
         heroX = heroX + 5;
         heroY = 20;
         // Once the hero is 60 px into the view, any old type 19 entity is replaced by a new one
         // trailing 60 px behind and drawn flipped.
         if (!this.introCompanionAdded && heroX - 60 >= this.scrollOffset) {
            this.clearSlot(this.findSlotOfType(19));
            int slot = this.addSprite((byte)19, (byte)0, heroX, heroY, (byte)0);
            this.introCompanionAdded = true;
            flipFlags[entitySpriteIds[slot]] = true;
         }

         for (int i = 0; i < 12; i++) {
            if (entityTypes[i] < 0) {
               continue;
            }

            if (entityTypes[i] == 23) {
               slotX[i] = heroX - 30;
               slotY[i] = heroY;
            }

            if (entityTypes[i] == 19) {
               slotX[i] = heroX - 60;
               slotY[i] = heroY;
               // Phase 0 ends when that companion has walked past the right edge of the view.
               if (slotX[i] > this.scrollOffset + this.viewWidth) {
                  introPhase = 1;
               }
            }
         }
      }

      if (introPhase == 1) {
         // Layout unit is viewWidth/7. With viewWidth 140, unit is 20, and the five sprites sit at -2 units,
         // -1, +1, +2 and +3 units from heroX.
         int unit = this.viewWidth / 7;
         // The hero jumps back one view width and then forward three units, so the group enters
         // from off screen.
         heroX = this.scrollOffset - this.viewWidth + unit * 3;

         for (int i = 0; i < 12; i++) {
            if (entityTypes[i] < 0) {
               continue;
            }

            if (entityTypes[i] == 19) {
               slotX[i] = heroX - unit * 2;
            }

            if (entityTypes[i] == 23) {
               slotX[i] = heroX - unit;
            }
         }

         this.addSprite((byte)22, (byte)0, heroX + unit, heroY, (byte)0);
         this.addSprite((byte)24, (byte)0, heroX + unit * 2, heroY, (byte)0);
         this.addSprite((byte)20, (byte)0, heroX + unit * 3, heroY, (byte)4);
         introPhase = 2;
         return;
      }

      if (introPhase == 2) {
         heroX = heroX + 5;
         int unit = this.viewWidth / 7;
         // Scrolling starts at scrollOffset - viewWidth + 3s and stops at scrollOffset + 3s. That is viewWidth
         // pixels at 5 a tick, so 140 pixels take 28 ticks.
         if (heroX > this.scrollOffset + unit * 3) {
            heroX = this.scrollOffset + unit * 3;
            introPhase = 3;
            wrapText(textLines, this.getString(905), screenWidth - 30);
            introLines = new String[textLines.size()];
            textLines.copyInto(introLines);
            introLinesShown = 0;
         }

         for (int i = 0; i < 12; i++) {
            if (entityTypes[i] < 0) {
               continue;
            }

            if (entityTypes[i] == 19) {
               slotX[i] = heroX - unit * 2;
            }

            if (entityTypes[i] == 23) {
               slotX[i] = heroX - unit;
            }

            if (entityTypes[i] == 22) {
               slotX[i] = heroX + unit;
            }

            if (entityTypes[i] == 24) {
               slotX[i] = heroX + unit * 2;
            }

            if (entityTypes[i] == 20) {
               slotX[i] = heroX + unit * 3;
            }
         }

         return;
      }

      if (introPhase == 3) {
         if (this.stateTicks % 5 == 0) {
            introLinesShown++;
            if (introLinesShown > textLines.size()) {
               introLinesShown = textLines.size();
            }
         }

         // Phase 4 starts once all but the last line are shown and a key is pressed.
         if (introLinesShown >= textLines.size() - 1 && keyAction != 0) {
            introPhase = 4;
            keyAction = 0;
            phaseTimer = 0;
            this.setBannerState(1);
         }
      }

      if (introPhase == 4) {
         phaseTimer++;
         // After more than 5 frames a key records the score, which leads to state 7 or back to the
         // menu.
         if (phaseTimer > 5 && keyAction != 0) {
            phaseTimer = 0;
            introLines = null;
            this.recordScore();
         }
      }
   }

   /**
    * Shows the lines revealed so far in phase 3, one lineHeight apart from y 40.
    */
   public final void drawIntroText(Graphics g) {
      if (introPhase == 3) {
         for (int i = 0; i < introLinesShown; i++) {
            this.setFontPalette(font, 0);
            this.drawText(font, g, introLines[i], 10, 40 + i * lineHeight, 20);
         }
      }
   }

   /**
    * While bannerHeight is non-zero, two black bars frame the view: top and bottom for types 0 and
    * 2, left and right otherwise. States 1, 3 and 4 always use top and bottom.
    */
   public final void drawBanner(Graphics g, int type) {
      if (this.bannerHeight != 0) {
         if (screenState == 1 || screenState == 3 || screenState == 4) {
            type = 0;
         }

         int rectWidth;
         int rectHeight;
         int rectX;
         int rectY;
         if (type != 0 && type != 2) {
            rectWidth = this.bannerHeight;
            rectHeight = screenHeight;
            rectX = screenWidth - this.bannerHeight;
            rectY = 0;
         } else {
            rectWidth = screenWidth;
            rectHeight = this.bannerHeight;
            rectX = 0;
            rectY = screenHeight - this.bannerHeight;
         }

         GraphicsUtil.fillRectColor(g, 0, 0, rectWidth, rectHeight, 0);
         GraphicsUtil.fillRectColor(g, rectX, rectY, rectWidth, rectHeight, 0);
      }
   }

   /**
    * The banner grows by 5, 4, 3, then 2 each tick and stops at 20: heights 5, 9, 12, 14, 16, 18,
    * 20.
    */
   public final void updateBanner() {
      if (this.bannerState == 2) {
         this.bannerHeight += this.bannerStep;
         this.bannerStep--;
         if (this.bannerStep < 2) {
            this.bannerStep = 2;
         }

         if (this.bannerHeight > 20) {
            this.bannerHeight = 20;
         }
      }
   }

   public final void setBannerState(int state) {
      this.bannerState = state;
      if (this.bannerState == 0) {
         this.bannerHeight = 0;
      }

      // State 1 is a request that restarts growth. It turns into 2, so the check below also resets
      // bannerStep in this call.
      if (this.bannerState == 1) {
         this.bannerHeight = 0;
         this.bannerState = 2;
      }

      if (this.bannerState == 2) {
         this.bannerStep = 5;
      }
   }

   /**
    * Variant 3 builds one bubble from string 1117. Other variants build six, with entries 3 and 4
    * both from string 1115. iconOffsets 0 to 5 are overwritten, and those entries are shared with
    * the level icons.
    */
   public final void loadBubbleImages(int variant) {
      pauseAndCollect();
      if (variant == 3) {
         bubbleImages = new Image[1];
         bubbleImages[0] = createSpeechBubble(font, this.getString(1117), this.world, this.orientation, this.mirrored, true);
         if (0 != this.orientation && 2 != this.orientation) {
            iconOffsets[0] = bubbleImages[0].getWidth();
         } else {
            iconOffsets[0] = bubbleImages[0].getHeight();
         }
      } else {
         bubbleImages = new Image[6];
         bubbleImages[0] = createSpeechBubble(font, this.getString(1112), this.world, this.orientation, this.mirrored, true);
         bubbleImages[1] = createSpeechBubble(font, this.getString(1113), this.world, this.orientation, this.mirrored, true);
         bubbleImages[2] = createSpeechBubble(font, this.getString(1114), this.world, this.orientation, this.mirrored, true);
         bubbleImages[3] = createSpeechBubble(font, this.getString(1115), this.world, this.orientation, this.mirrored, true);
         bubbleImages[4] = createSpeechBubble(font, this.getString(1115), this.world, this.orientation, this.mirrored, true);
         bubbleImages[5] = createSpeechBubble(font, this.getString(1116), this.world, this.orientation, this.mirrored, true);
         if (0 != this.orientation && 2 != this.orientation) {
            iconOffsets[0] = bubbleImages[0].getWidth();
         } else {
            iconOffsets[0] = bubbleImages[0].getHeight();
         }

         if (0 != this.orientation && 2 != this.orientation) {
            iconOffsets[1] = bubbleImages[1].getWidth();
         } else {
            iconOffsets[1] = bubbleImages[1].getHeight();
         }

         if (0 != this.orientation && 2 != this.orientation) {
            iconOffsets[2] = bubbleImages[2].getWidth();
         } else {
            iconOffsets[2] = bubbleImages[2].getHeight();
         }

         if (0 != this.orientation && 2 != this.orientation) {
            iconOffsets[3] = bubbleImages[3].getWidth();
         } else {
            iconOffsets[3] = bubbleImages[3].getHeight();
         }

         if (0 != this.orientation && 2 != this.orientation) {
            iconOffsets[4] = bubbleImages[4].getWidth();
         } else {
            iconOffsets[4] = bubbleImages[4].getHeight();
         }

         if (0 != this.orientation && 2 != this.orientation) {
            iconOffsets[5] = bubbleImages[5].getWidth();
         } else {
            iconOffsets[5] = bubbleImages[5].getHeight();
         }
      }
   }

   /**
    * Drops the world 9 bubbles when the play screen is left.
    */
   public final void unloadBubbleImages() {
      bubbleImages = null;
      pauseAndCollect();
   }

    public final void paintBubbles(Graphics graphics) {
        // Sprites are drawn only in world 9.
        if (9 != world) {
            return;
        }
        int dy = 0;
        int i;
        int dx;
        for (i = 0; i < bubbleX.length; i++) {
            dx = screenXMirrored(bubbleX[i], bubbleY[i] + iconOffsets[bubbleImageIds[i]], orientation, mirrored);
            dy = screenYMirrored(bubbleX[i], bubbleY[i] + iconOffsets[bubbleImageIds[i]], orientation, mirrored);
            graphics.drawImage(bubbleImages[bubbleImageIds[i]], dx, dy, anchorFor(orientation, mirrored));
        }
    }

    public final void initBubbles(int variant) {
        // Variant 3 allocates its own single-sprite arrays. The other variants size them by
        // eventCount.
        if (variant != 3) {
            bubbleX = new int[eventCount];
            bubbleY = new int[eventCount];
            bubbleImageIds = new byte[eventCount];
        }
        if (variant == 0) {
            // Variant 0 writes indexes up to 6, so eventCount must be at least 7 and the event
            // arrays at least that long.
            for (int i = 0; i < eventCount - 1; i++) {
                bubbleX[i] = eventX[i];
                bubbleY[i] = eventY[i] + scale(20);
            }
            bubbleX[eventCount - 1] = eventX[eventCount - 1] - scale(20);
            bubbleY[eventCount - 1] = 20 + scale(20);
            bubbleImageIds[0] = 0;
            bubbleY[0] = 20 + scale(30);
            bubbleImageIds[1] = 0;
            bubbleY[1] = 20 + scale(50);
            bubbleImageIds[2] = 0;
            bubbleY[2] = 20 + scale(70);
            bubbleImageIds[3] = 1;
            bubbleY[3] = 20 + scale(40);
            bubbleImageIds[4] = 1;
            bubbleY[4] = 20 + scale(60);
            bubbleImageIds[5] = 2;
            bubbleY[5] = 20 + scale(80);
            bubbleImageIds[6] = 3;
            bubbleX[6] -= scale(60);
            return;
        } else if (variant == 1) {
            bubbleX[0] = eventX[0] - scale(80);
            bubbleY[0] = 20 + scale(20);
            bubbleImageIds[0] = 4;
            return;
        } else if (variant == 2) {
            bubbleX[0] = eventX[0] - scale(100);
            bubbleY[0] = 20 + scale(20);
            bubbleImageIds[0] = 5;
            return;
        } else if (variant == 3) {
            bubbleX = new int[1];
            bubbleY = new int[1];
            bubbleImageIds = new byte[1];
            bubbleX[0] = scale(100);
            bubbleY[0] = 20 + scale(20);
            bubbleImageIds[0] = 0;
            return;
        }
    }

    /**
     * Any exception while drawing is caught and ignored, so a bad frame index draws nothing.
     */
    public final void drawSpriteMirrored(Sprite sp, int x, int y, int frame, int rotation, boolean mirror, int transform) {
        try {
            int ax = LayerUtil.getFrameOffsetX(sp, frame);
            int ay = LayerUtil.getFrameOffsetY(sp, frame);
            LayerUtil.drawTransformed(sp, screenXOffsetMirrored(x, y, (byte) ax, (byte) ay, rotation, mirror),
                    screenYOffsetMirrored(x, y, (byte) ax, (byte) ay, rotation, mirror), frame, transformCode(transform),
                    anchorFor(rotation, mirror));
        } catch (Exception e) {
        }
    }

    public final void drawSpriteFrame(Sprite sp, int x, int y, int frame, int anchor) {
        LayerUtil.drawFrame(sp, x, y, frame, anchor);
    }

    public final void drawSpriteFrameOn(Graphics g, Sprite sp, int x, int y, int frame, int anchor) {
        LayerUtil.drawFrameOn(g, sp, x, y, frame, anchor);
    }

    public final void drawSpriteDefault(Sprite sp, int x, int y, int frame) {
        drawSpriteFrame(sp, x, y, frame, 0);
    }

    public final void drawSpriteDefaultOn(Graphics g, Sprite sp, int x, int y, int frame) {
        drawSpriteFrameOn(g, sp, x, y, frame, 0);
    }

    /**
     * Returns 1 for a null font, so layout maths before the fonts load does not divide by zero.
     */
    private static final int fontHeight(TextFont font) {
        if (null == font) {
            return 1;
        }
        return font.getSize();
    }

    private static final int textWidth(TextFont font, String text) {
        return font.measure(text);
    }

    public static final void setFontPalette(TextFont font, int palette) {
        font.selectPalette(palette);
    }

    public static final void drawText(TextFont font, Graphics g, String text, int x, int y, int anchor) {
        font.drawString(g, text, x, y, anchor);
    }

    /**
     * Loads all 13 text sections for languageIndex, then reads the portal, community and demo
     * settings for that language from lang.txt. A failure in the text file leaves sections null,
     * and getString then shows placeholders.
     */
    public final void loadLanguageText() {
        try {
            String lang = languageCodes[languageIndex - 1];
            String[] sectionLines = null;
            try {
                // menuTexts is replaced before reading, so a failed read leaves missing sections
                // rather than the old language.
                menuTexts = new String[13][];
                ResourceFile res = new ResourceFile("/text__" + lang + ".txt");
                menuTexts[0] = res.getSection("menu");
                menuTexts[1] = res.getSection("title");
                menuTexts[2] = res.getSection("softkey");

                menuTexts[3] = res.getSection("highscore");
                menuTexts[4] = res.getSection("option");
                menuTexts[5] = res.getSection("help");
                menuTexts[6] = res.getSection("moregames");
                menuTexts[7] = res.getSection("about");
                menuTexts[8] = res.getSection("pause");
                menuTexts[9] = res.getSection("dialog");
                menuTexts[10] = res.getSection("player-info");
                menuTexts[11] = res.getSection("game-message");
                menuTexts[12] = res.getSection("community");
                res.close();
                pauseAndCollect();
            } catch (Exception e) {
            }

            ResourceFile langFile = new ResourceFile("lang.txt");
            sectionLines = langFile.getSection("urls");
            // A later matching line overrides an earlier one, and the link is everything after
            // "portal=".
            portalUrl = "";
            if (null != sectionLines) {
                for (int i = 0; i < sectionLines.length; i++) {
                    if (0 == sectionLines[i].indexOf("portal=")) {
                        portalUrl = sectionLines[i].substring("portal=".length());
                    }
                }
            }
            communityUrl = "";

            if (null != sectionLines) {
                for (int i = 0; i < sectionLines.length; i++) {
                    if (0 == sectionLines[i].indexOf("community=")) {
                        communityUrl = sectionLines[i].substring("community=".length());
                    }
                }
            }

            sectionLines = langFile.getSection("demo");
            demoMessage = "";
            demoUrl = "";
            if (null != sectionLines) {
                for (int i = 0; i < sectionLines.length; i++) {
                    // The demo message and link keys carry the language code, as msg__<code>= and
                    // url__<code>=.
                    if (0 == sectionLines[i].indexOf("msg__" + lang + "=")) {
                        demoMessage = sectionLines[i].substring(("msg__" + lang + "=").length());
                    }
                    if (0 == sectionLines[i].indexOf("url__" + lang + "=")) {
                        demoUrl = sectionLines[i].substring(("url__" + lang + "=").length());
                    }
                }
            }
            langFile.close();
            // The number of rows depends on which URLs exist, so row heights are recomputed.
            relayoutItems();

        } catch (Exception e) {
        }
    }

    /**
     * Returns false only when several languages exist and none was saved. The default is then
     * chosen from the device locale.
     */
    public static final boolean checkLanguage() {
        loadLanguages();
        if (languageCount <= 1) {
            languageIndex = 1;
            return true;
        } else if (languageIndex == 0) {
            selectDefaultLanguage();
            return false;
        }
        return true;
    }

    /**
     * The demo edition is recognised by a demo section in lang.txt, and it gets its own record
     * store.
     */
    public static final void checkDemo() {
        demoMode = false;
        try {
            ResourceFile langFile = new ResourceFile("lang.txt");

            if (null != langFile.getSection("demo")) {
                demoMode = true;
                recordStoreName = new StringBuffer().append(recordStoreName).append("_demo").toString();
            }
            langFile.close();
            pauseAndCollect();

        } catch (Exception e) {
        }
    }

    /**
     * Reads "code,name" lines from the lang section of lang.txt and keeps only the languages whose
     * text file can be opened.
     */
    private static void loadLanguages() {
        ResourceFile langFile = null;
        try {
            try {
                langFile = new ResourceFile("lang.txt");
            } catch (Exception e) {
            }
            String[] langs = langFile.getSection("lang");
            langFile.close();
            pauseAndCollect();
            languageCodes = new String[langs.length];
            languageNames = new String[langs.length];
            int languageCount = 0;
            DataInputStream dis = null;
            Vector availableNames = new Vector();

            // The local languageCount is also the write position, so a language that is skipped is
            // overwritten by the next one.
            for (int i = 0; i < langs.length; i++) {
                int comma = langs[i].indexOf(",");
                languageCodes[languageCount] = langs[i].substring(0, comma);
                languageNames[languageCount] = langs[i].substring(comma + 1);
                // only languages whose text file is present are kept
                try {
                    // getResourceAsStream returns null for a missing file. The wrapper is still
                    // built, and close then throws, which counts as missing.
                    dis = new DataInputStream(instance.getClass().getResourceAsStream("/text__" + languageCodes[languageCount] + ".txt"));
                    dis.close();
                    pauseAndCollect();
                } catch (Exception e) {
                    System.out.println("/text__" + languageCodes[languageCount] + ".txt NOT FOUND");
                    continue;
                }
                System.out.println("/text__" + languageCodes[languageCount] + ".txt FOUND");
                availableNames.addElement(languageNames[languageCount]);
                languageCount++;
            }
            GameScreen.languageCount = languageCount;
            // languageNames is rebuilt at the found count so its length matches languageCount.
            // languageCodes keeps the full length of the lang section, with unused slots at the
            // end.
            languageNames = new String[GameScreen.languageCount];
            languageCount = 0;
            for (Enumeration en = availableNames.elements(); en.hasMoreElements();) {
                languageNames[languageCount] = (String) en.nextElement();
                languageCount++;
            }
            pauseAndCollect();
        } catch (Exception e) {
        }
    }

    /**
     * Picks the first language whose code starts microedition.locale, or 1 if none does. Locale
     * "de-DE" with codes en and de gives 2.
     */
    private static void selectDefaultLanguage() {
        String locale;
        if ((locale = System.getProperty("microedition.locale")) == null) {
            languageIndex = 1;
            return;
        }

        languageIndex = 1;
        while (languageIndex <= languageCount && !locale.startsWith(languageCodes[languageIndex - 1])) {
            languageIndex++;
        }
        if (languageIndex >= languageCount + 1) {
            languageIndex = 1;
        }
    }

    /**
     * The language rows are drawn into the background image by drawLanguageItems. paint adds only
     * the cursor step and the OK key.
     */
    private void paintLanguageScreen(Graphics graphics) {
        stepCursor(itemBottom(focusIndex));
        setSoftKeyLabels("OK", null);
        drawLeftSoftKey();
    }

    /**
     * Confirming sets languageIndex to the row + 1, loads its texts and shows the sound prompt.
     */
    private void handleLanguageKey() {
        if (keyAction == FIRE || keyAction == -6) {
            languageIndex = focusIndex + 1;
            loadLanguageText();
            setScreen((byte) 5);
        }

        if (keyAction == UP) {
            focusIndex--;
            if (focusIndex < 0) {
                focusIndex = menuItems.length - 1;
            }
            // On screen 2 in world 0 the item at continueItem is stepped over.
            if (currentScreen == 2 && world == 0 && focusIndex == continueItem) {
                focusIndex--;
            }
            cursor.moveTo(itemBottom(focusIndex));
        }
        if (keyAction == DOWN) {
            focusIndex++;

            if (focusIndex > menuItems.length - 1) {
                focusIndex = 0;
            }
            if (currentScreen == 2 && world == 0 && focusIndex == continueItem) {
                focusIndex++;
            }
            cursor.moveTo(itemBottom(focusIndex));
        }
    }

    /**
     * Redraws the language rows into the background image when tickAnimation ticks.
     */
    private void drawLanguageItems() {
        if (tickAnimation()) {
            drawMenuPattern(screenGraphics);
            for (int i = 0; i < menuItems.length; i++) {
                int rowBottom = itemBottom(i);
                drawText(font, screenGraphics, menuItems[i], centerX, rowBottom - 1, 33);
            }
            markAllDirty();
            dirty = true;
        }
    }

    /**
     * The rows are the language names found. Focus and cursor start on the saved or default
     * language with no motion.
     */
    public final void initLanguageMenu() {
        pauseTicks = 0;
        redrawPending = true;
        subPageOpen = 0;
        menuItems = new String[languageNames.length];
        for (int i = 0; i < languageNames.length; i++) {
            menuItems[i] = languageNames[i];
        }
        dialogState = 0;
        focusIndex = languageIndex - 1;
        cursor.setStart(itemBottom(focusIndex));
        cursor.setPosition(itemBottom(focusIndex));
        cursor.motion.velocity = 0;
        cursor.motion.acceleration = 0;
        relayoutMenu();
        cursor.moveTo(itemBottom(focusIndex));
    }

    /**
     * Stops sound and clears running. run exits after the current frame.
     */
    public final void quitApp() {
        try {
            stopSound();
        } catch (Exception e) {
        }
        running = false;
    }

    /**
     * Draws the image, with the given transform, onto a new image filled with a color.
     *
     * @param sourceImage image to copy
     * @param bgColor background color
     * @param transform transform code
     * @return the new image, or null on failure
     */
    private Image tintImage(Image sourceImage, int bgColor, int transform) {
        try {
            Image resultImage = null;
            int imgWidth = sourceImage.getWidth();
            int imgHeight = sourceImage.getHeight();

            // Transform 0 copies the image as it is onto the filled background.
            if (0 == transform) {
                resultImage = Image.createImage(imgWidth, imgHeight);
                Graphics resultG = resultImage.getGraphics();
                resultG.setClip(0, 0, resultImage.getWidth(), resultImage.getHeight());
                resultG.setColor(bgColor);
                resultG.fillRect(0, 0, resultImage.getWidth(), resultImage.getHeight());
                resultG.setClip(0, 0, imgWidth, imgHeight);
                resultG.drawImage(sourceImage, 0, 0, 20);
                return resultImage;
            } else if (3 == transform || 2 == transform || 1 == transform) {
                resultImage = Image.createImage(imgWidth, imgHeight);
                Graphics resultG = resultImage.getGraphics();
                resultG.setClip(0, 0, resultImage.getWidth(), resultImage.getHeight());
                resultG.setColor(bgColor);
                resultG.fillRect(0, 0, resultImage.getWidth(), resultImage.getHeight());
                drawImageRegion(resultG, sourceImage, 0, 0, imgWidth, imgHeight, transform, 0, 0, 20);
                return resultImage;
            } else {
                // remaining transforms swap width and height
                resultImage = Image.createImage(imgHeight, imgWidth);
                Graphics resultG = resultImage.getGraphics();
                resultG.setClip(0, 0, resultImage.getWidth(), resultImage.getHeight());
                resultG.setColor(bgColor);
                resultG.fillRect(0, 0, resultImage.getWidth(), resultImage.getHeight());
                drawImageRegion(resultG, sourceImage, 0, 0, imgWidth, imgHeight, transform, 0, 0, 20);
                return resultImage;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws a region of the source image with the given transform.
     *
     * @param g graphics
     * @param sourceImage source image
     * @param region_x : region of source image x
     * @param region_y : region of source image y
     * @param region_width : region width in source image
     * @param region_height : region height in source image
     * @param transform transform code
     * @param x : destination x where the image is to be drawn
     * @param y : destination y where the image is to be drawn
     * @param anchor for alignment
     */
    public static final void drawImageRegion(Graphics g, Image sourceImage, int regionX, int regionY, int regionWidth, int regionHeight, int transform, int x, int y, int anchor) {
        GraphicsUtil.drawRegionAdjusted(g, sourceImage, regionX, regionY, x, y, regionWidth, regionHeight, transform, anchor);
    }
}
