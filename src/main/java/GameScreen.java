import com.hellomoto.fullscreen.FullCn;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that also runs as the game thread. Most state is static, so it is shared by
 * every instance and survives a new GameScreen; init() points instance at the newest one.
 */
public final class GameScreen extends FullCn implements Runnable {
	public int bgColor = 0x00FFA000;
	public int bgColor2 = 0x0000A0FF;
	public int color2 = 0x00C00080;
	public int frameColor = 0x0080A000;

	/**
	 * Variants 0 to 2 each set all four colors, and variant 0 repeats the field defaults. Any
	 * other value leaves the current colors unchanged.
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

	private boolean inputLocked = false;

	private boolean cheat1Unlocked = false;
	private int cheat1Pos = 0;

	private int[] cheat1Keys = { 42, 52, 54, 42, 35 };

	/**
	 * Each input buffer is sized from its key sequence, so changing a sequence's length also
	 * resizes its buffer.
	 */
	private int[] bufA = new int[cheat1Keys.length];

	private int lastKey = 0;

	private int cheat2Pos = 0;
	private int[] cheat2Keys = { 42, 35, 55, 50, 51, 57, 54, 55, 53, 51, 35 };

	private int[] bufB = new int[cheat2Keys.length];

	private int lastKeyColor = 0;
	private int colorCheatPos = 0;

	private int[] codeArrayC = { 42, 35, 52, 54, 52, 52, 55, 55, 57, 35 };

	private int[] bufC = new int[codeArrayC.length];

	private int soundCheat1Pos = 0;
	private int[] charCodes = { 42, 35, 55, 51, 53, 50, 57, 35 };

	private int[] bufD = new int[charCodes.length];

	private int lastSoundKey = 0;
	private boolean hinted = false;
	private int pendingState2 = 0;

	private int[] seqE = { 42, 35, 55, 54, 50, 53, 52, 56, 35 };
	private int[] soundCheat2Input = new int[seqE.length];
	private boolean flagE = false;
	private int demoCheatPos = 0;
	private int[] demoCheatKeys = { 42, 51, 42 };
	private int[] demoCheatInput = new int[demoCheatKeys.length];
	private boolean demoUnlocked = false;
	private boolean flagG = false;
	private int helpCheatPos = 0;
	private int[] helpCheatKeys = { 35, 51, 35 };
	private int[] helpCheatInput = new int[helpCheatKeys.length];
	private boolean flagH = false;

	private Image[] cornerImages = new Image[2];
	private static long frameStartMillis = 0L;
	private static long frameTimeB = 0L;

	private static TextFont smallFont;
	private static TextFont font;
	private static TextFont largeFont;
	private static long randomSeed = 0L;
	public static long frameTime;
	public static boolean cheatEnabled = false;
	public static byte hitOffset = -9;
	public static byte hitBase = -18;
	public Thread gameThread;
	public static Random random = new Random();
	public static GameScreen instance;
	public static int screenWidth;
	public static int screenHeight;
	public static int displaySize;
	public static int fps;
	public static int sizeFull;
	public static int sizeLarge;
	public static int sizeSmall;
	public static int lineGap;
	public static int marginLeft;
	public static int marginTop;
	public static int marginRight;
	public static int marginBottom;
	public static int paddingSize;
	public static Graphics backBuffer;
	public static boolean optionOneEnabled = true;

	public static boolean soundEnabled = true;

	public static int difficulty2 = 2;

	public static int playerLevel;

	public static int savedState;
	public static boolean dirty;

	public boolean resumePending;
	public static long animationStartMillis;

	public static int frameDelay;

	public static Nom1 midlet;
	public static Graphics screenGraphics;
	public static Image backgroundImage;
	public int clipX;
	public int clipY;
	public int clipW;
	public int clipH;
	/**
	 * -1 matches none of the screen numbers setScreen checks, so the first call releases nothing.
	 */
	public static byte currentScreen = -1;
	public static byte colorIndexUnset = -1;
	public static byte bonusStage = -1;
	public static int initPhase;
	public static int frameCount;
	public static boolean needsRepaint;

	public static int keyAction;
	public static int choiceIndex = 0;

	public boolean running = true;

	public boolean gameOver;
	public static int boardLimit;
	public int rowSpacing;
	public int itemOffset;

	public static int frameTick;
	public static int animFrame;
	public static Image lineImage;
	public static int focusIndex;
	public static int animCounter;
	public static int dialogState;
	public static String[] menuItems;
	public int pauseTicks;
	public boolean exitRequested;
	public static int counterA;
	public static int animCounter2;
	public int selectedIndex;
	public int lineOffset;
	public int helpOffset;
	public static byte highlightIndex;
	public static byte highScoreItem;
	public static byte difficulty;
	public static byte aboutIndex;
	public static byte backItem = 100;
	public static byte emailIndex;
	public static byte aboutItem;
	public static byte exitItem;
	public int scrollOffset;
	public int layoutMode;
	public int cursorCol;
	public int loadStatus;
	public int animFrame2;
	public int offsetW;
	public int fontSize;
	public int heroState;
	public boolean autoScroll;
	public static int hintTimer;
	public static int pageCount;
	public static int curValue;
	public static int pageNumber;
	public static int lineWidth;
	public boolean blinkOn;
	public static byte playerIndex;
	public static byte doorIndex;
	public static byte exitIndex;
	public static byte comboCount;
	public static int goalX;
	public static int pendingState;
	public static int currentState;
	public static int stateTimerD;
	public byte attackStage;
	public byte flashTimer;
	public boolean dirtyLayerA;
	public boolean dirtyLayerB;
	public boolean dirtyLayerC;
	public boolean bridgeActive;
	public static byte bridgePhase;
	public static byte bridgeIndex;
	public static byte powerLevel;
	public static byte activeEntity;
	public static byte shooterSlot;
	public static byte phaseTimer;
	public static int savedRow;
	public static byte walkCounter;
	public static int stateCounterB;
	public static byte enemyCount;
	public static byte bossHealth;
	public static byte bossHealthMax;
	public static byte jumpSpeed;
	public static int cursorSlot;
	public boolean facingRight;
	public int hitSlot;
	public int lastCursorY;
	public int bannerState;
	public int bannerHeight;
	public int actionCount;
	public static byte pendingItemIdA;
	public static byte defaultIndex;
	public static int[] recentX;
	public static int[] recentY;
	public static byte[] recentType;
	public static byte lastType;
	public int pauseTicks2;
	public static boolean editMode;
	public Sprite heroSprite;
	public Sprite monsterSprite;
	public Sprite hudRenderer;
	public Sprite effectPack;
	public Sprite iconSprites;
	public Sprite activeMenu;
	public Sprite logoRes;
	public static boolean[] activeFlags;
	public static Image[] titleImages = null;

	public static Image levelTitleImage;
	public static Image lifeIcon;
	public static Image buttonImage;
	public static Image[] digitImages = new Image[10];

	public static Image[] levelIcons;
	public static Image[] spriteImages;
	public static int[] spriteX;
	public static int[] spriteY;
	public static byte[] spriteFrames;
	public static int cameraBase;
	public static int cursorY;
	public static int energy;
	public static int eventLock;
	public static int playerFrame;
	public static int playerSprite;
	public static int frameWidth;
	public static int cameraY;
	public static int dialogIndex;
	public static int gravity;
	public static int levelReached;
	public static int combo;
	public static int frameCounter;
	public static int bonus;
	public static boolean isAnimating;
	public static boolean exitReached;
	public static boolean introMode;
	public static byte[] opcodeTable;
	public static byte[] scriptData;
	public static int[] stateLengths;
	public static int menuFocus;
	public static int idleCount;
	public static boolean wasAnimating;
	public static int bonusDelay;
	public static boolean prevAnimating;
	public static int bestScore;
	public static int bestScore2;
	public static int baseX;

	public static String[] saveLabels;

	public static int saveDate;
	public static int[] extraScores = new int[10];

	public static int[] nearestIdx;
	public static int[] nearestDist;
	public static byte keyMode;
	public static int maxItems;

	public static String[] lines;
	public static int gameTimer;

	public static String[] menuItems2;
	public static boolean hasEffect;
	public static byte audioMode;
	public static int cachedMenuWidth;
	public static int jumpVelocity;
	public static byte lives;
	public static byte waitTicks;

	public static int horizonY = 80;

	public static int lastHit;
	public static int eventCursor;

	public static byte entityTypes[];

	public static byte entityFrames[];

	public static byte sequenceTable[];

	public static int slotX[];

	public static int slotY[];

	public static byte entitySpriteIds[];

	public static boolean entityDead[];

	public static byte typeToSlot[];

	public static byte kindTable[];

	public static byte entityState[];

	public static byte[][] animFrames;

	public static byte[][] animScripts;

	public static byte frameCounters[];
	public static byte currentFrame[];
	public static byte entityHits[];
	public static byte frameSpeeds[];
	public static int effectX[];
	public static int effectY[];
	public static byte effectTimer[];
	public static byte effectType[];
	public MenuController cursor;
	private static SoundPlayer soundPlayer;
	public static final byte scriptBytes01[] = { 6, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84 };

	public static final byte scriptBytes02[] = { 1, 1, 2, 2, 1, 3, 4, 5, 4, 3, 4, 5, 4, 3, 1, 6, 7, 6, 1, 8, 9, 8, 1, 10, 11, 10, 1, 12, 13, 12, 1, 0, 14, 15, 16, 0, 1, 17, 18, 19, 20, 21, 22, 21, 22, 21, 22, 21, 22, 21, 23, 24, 25, 26, 1, 27, 28, 29, 30, 27, 1, 31, 1, 32, 1, 92, 0 };

	public static final byte scriptBytes03[] = { 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 100 };

	public static final byte scriptBytes04[] = { 7, 7, 8, 7, 8, 7, 8, 8, 8, 0, 0, 6, 4, 5, 5, 4, 6, 1, 2, 3, 12, 13, 14, 15, 16, 12, 13, 14, 15, 16, 91 };

	public static final byte scriptBytes05[] = { 0, 91 };

	public static final byte scriptBytes06[] = { 0, 1, 2, 3, 4, 91 };

	public static final byte scriptBytes07[] = { 0, 1, 90 };

	public static final byte scriptBytes08[] = { 0, 1, 2, 90 };

	public static final byte scriptBytes09[] = { 0, 1, 2, 3, 4, 90 };

	public static final byte scriptBytes10[] = { 0, 1, 2 };

	public static final byte scriptBytes11[] = { 0, 1, 2, 90 };

	public static final byte scriptBytes12[] = { 3, 4, 5 };

	public static final byte scriptBytes13[] = { 0, 1, 2, 91 };

	public static final byte scriptBytes14[] = { 9, 10, 11, 12 };

	public static final byte scriptBytes15[] = { 0, 1, 1, 2, 3, 91 };

	public static final byte scriptBytes16[] = { 1 };

	public static final byte scriptBytes17[] = { 0, 91 };

	public static final byte scriptBytes18[] = { 13, 14, 15, 16 };

	public static final byte scriptBytes19[] = { 0, 0, 1, 2, 3, 3, 91 };

	public static final byte scriptBytes20[] = { 6, 7, 8 };

	public static final byte scriptBytes21[] = { 0, 1, 1, 1, 2, 2, 0, 91 };

	public static final byte scriptBytes22[] = { 0, 1, 1, 1, 2, 2, 2, 2, 0, 91 };

	public static final byte scriptBytes23[] = { 9, 10, 11 };

	public static final byte scriptBytes24[] = { 0, 1, 2, 92, 0 };

	public static final byte scriptBytes25[] = { 36 };

	public static final byte scriptBytes26[] = { 0, 0, 0, 0, 92, 0 };

	public static final byte scriptBytes27[] = { 17, 18, 19 };

	public static final byte scriptBytes28[] = { 0, 1, 2, 92, 0 };

	public static final byte scriptBytes29[] = { 20, 21 };

	public static final byte scriptBytes30[] = { 0, 1, 1, 1, 92, 0 };

	public static final byte scriptBytes31[] = { 22, 23, 24 };

	public static final byte scriptBytes32[] = { 0, 1, 2, 2, 92, 0 };

	public static final byte scriptBytes33[] = { 37, 38, 39 };

	public static final byte scriptBytes34[] = { 0, 1, 2, 2, 92, 0 };

	public static final byte scriptBytes35[] = { 25, 26 };

	public static final byte scriptBytes36[] = { 0, 1, 90 };

	public static final byte scriptBytes37[] = { 27, 28 };

	public static final byte scriptBytes38[] = { 0, 0, 1, 1, 90 };

	public static final byte scriptBytes39[] = { 29, 29, 30, 30 };

	public static final byte scriptBytes40[] = { 0, 1, 2, 3, 90 };

	public static final byte scriptBytes41[] = { 33, 34, 35 };

	public static final byte scriptBytes42[] = { 0, 1, 2, 90 };

	public static final byte scriptBytes43[] = { 0, 1, 2, 91 };

	public static final byte scriptBytes44[] = { 40, 41 };

	public static final byte scriptBytes45[] = { 0, 1, 1, 1, 1, 92, 0 };

	public static final byte scriptBytes46[] = { 23, 22 };

	public static final byte scriptBytes47[] = { 0, 1, 1, 1, 1, 92, 0 };

	public static final byte scriptBytes48[] = { 42, 43 };

	public static final byte scriptBytes49[] = { 0, 1, 90 };

	public static final byte scriptBytes50[] = { 44, 45 };

	public static final byte scriptBytes51[] = { 0, 0, 1, 1, 90 };

	public static final byte scriptBytes52[] = { 13, 14, 15 };

	public static final byte scriptBytes53[] = { 0, 0, 1, 2, 2, 91 };

	public static final byte scriptBytes54[] = { 1 };

	public static final byte scriptBytes55[] = { 0, 93, 0 };

	public static final byte scriptBytes56[] = { 1 };

	public static final byte scriptBytes57[] = { 0, 91 };

	public static final byte scriptBytes58[] = { 0, 1 };

	public static final byte scriptBytes59[] = { 2, 3, 4 };

	public static final byte scriptBytes60[] = { 0, 1, 2, 94 };

	public static final byte scriptBytes61[] = { 5 };

	public static final byte scriptBytes62[] = { 0, 91 };

	public static final byte scriptBytes63[] = { 6 };

	public static final byte scriptBytes64[] = { 0, 91 };

	public static final byte scriptBytes65[] = { 0 };

	public static final byte scriptBytes66[] = { 0, 91 };

	public static final byte scriptBytes67[] = { 7, 8, 9 };

	public static final byte scriptBytes68[] = { 10, 11, 12 };

	public static final byte scriptBytes69[] = { 13 };

	public static final byte scriptBytes70[] = { 15, 16, 17, 18, 19 };

	public static final byte scriptBytes71[] = { 0, 91 };

	public static final byte scriptBytes72[] = { 0, 1, 1, 2, 2, 3, 3, 4, 4, 92, 2 };

	public static final byte scriptBytes73[] = { 3, 4, 90 };

	public static final byte scriptBytes74[] = { 3, 4, 90 };

	public static final byte scriptBytes75[] = { 20, 21 };

	public static final byte scriptBytes76[] = { 1, 91 };

	public static final byte scriptBytes77[] = { 22, 23 };

	public static final byte scriptBytes78[] = { 24, 25 };

	public static final byte scriptBytes79[] = { 0, 1, 90 };

	public static final byte scriptBytes80[] = { 26, 27 };

	public static final byte scriptBytes81[] = { 28, 29, 30 };

	public static final byte scriptBytes82[] = { 31, 32, 33, 34, 35 };

	public static final byte scriptBytes83[] = { 37, 38 };

	public static final byte scriptBytes84[] = { 0, 0, 0, 1, 1, 1, 90 };

	public String playerName = "";

	public String footerText = "";
	public int resumeCount;
	public static String demoSuffixBase = "NOM";

	private String[][] menuTexts;
	public static Vector textLines;

	public static int[] soundIds;

	public int nextScreen = -1;
	public int currentSound = -1;

	public int queuedSound = -1;
	public boolean queuedLoop = false;

	public boolean needsLoad;
	public long lastCheckTime;
	public long lastTimeMillis;

	public int resourceCount;
	public int[] resourceOffsets;
	public byte[] resourceData;
	public byte[] frameData;
	public int frameTableSize;
	public int[] eventTypes;
	public int[] eventTimes;
	public int[] eventParams;
	public int mapWidth;
	public boolean mirrored;
	public int spriteCount;
	public int animFrame3 = 0;
	public int stageCount = 12;
	public boolean active;
	public static int lineHeight = 11;
	/**
	 * Static fields initialize in text order, so this takes lineHeight's value of 11 at class
	 * load. Later changes to lineHeight do not reach it.
	 */
	private static final int bottomMargin = lineHeight;
	public int itemHeight = 30;
	private Random random2 = new Random();
	public int[] scoreValues;
	public String scoreNames[];
	public int helpLineCount;
	public int currentPage;
	public int rowsOnPage;
	public int popupAnimHeight = 0;
	private static int[] iconOffsets = new int[13];

	public static int languageIndex = 0;

	public static int languageCount;
	public static String[] languageCodes = null;
	public static String[] levelNames = null;

	private static boolean initialized = true;

	public static String nameText = "";

	public static String communityUrl = "";

	public static String demoUrl = "";
	public static String demoMessage = "";

	private static boolean loaded = false;

	public GameScreen(Nom1 app) {
		midlet = app;
	}

	/**
	 * The order matters here. Sizes are read only after full-screen mode and the repaint wait, and
	 * the cursor exists before selectLevel runs. The random seed is made last.
	 */
	public final void init() {
		setFullScreenMode(true);
		displaySize = 13;
		backBuffer = null;
		// Repaint until the first paint call has handed over a Graphics object
		for (int attempt = 0; attempt < 100; attempt++) {
			cheatEnabled = true;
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
		// This is read after setFullScreenMode and the repaint loop, so it gives the full-screen
		// canvas size.
		screenWidth = getWidth();
		screenHeight = getHeight();
		computeSizes();
		lineWidth = screenWidth - scale(10);
		prepareLayout();
		// This is an off-screen image the size of the screen; drawing through screenGraphics lands
		// in it.
		backgroundImage = Image.createImage(screenWidth, screenHeight);
		screenGraphics = backgroundImage.getGraphics();
		// instance is set before settings and resources load, so the static reference exists
		// during the calls that follow.
		instance = this;
		// If settings could not be loaded, the current values are written back at once.
		if (!loadSettings()) {
			saveSettings();
		}
		// This is static and is set only on the first init, so later inits keep the first start
		// time.
		if (frameStartMillis == 0L) {
			frameStartMillis = System.currentTimeMillis();
		}
		// This must follow computeSizes, because it copies one of the sizes it computed.
		selectFontSize(difficulty2);
		resetGlobals();
		loadResources();
		clearKeys();
		// setScreen(2) calls methods on cursor, so cursor has to exist before any screen change.
		cursor = new MenuController(this);
		soundIds = new int[23];
		selectLevel(playerLevel);
		needsLoad = false;
		// The seed is made once per class load, and the first value from the seeding Random is
		// discarded.
		if (randomSeed == 0L) {
			Random seedSource = new Random(System.currentTimeMillis());
			seedSource.nextLong();
			randomSeed = seedSource.nextLong();
			// Zero marks an unset seed, so never keep it
			if (randomSeed == 0L) {
				randomSeed = 1L;
			}
		}
	}

	/**
	 * Only keys -6 and -7 are recognised. Key -6 sets playerName, key -7 sets footerText, and any
	 * other key is ignored.
	 */
	public final void setSoftKeyLabel(int key, String label) {
		if (key == -6) {
			playerName = label;
		}
		if (key == -7) {
			footerText = label;
		}
	}

	public final void setSoftKeyLabels(String left, String right) {
		setSoftKeyLabel(-6, left);
		setSoftKeyLabel(-7, right);
	}

	public final void showNotify() {
	}

	/**
	 * The game pauses whenever the canvas is hidden.
	 */
	public final synchronized void hideNotify() {
		System.out.println(" HIDE NOTIFY===========");
		pause();
	}

	/**
	 * Values 1, 2 and 3 pick sizeSmall, sizeLarge and sizeFull for fps. Any other value keeps the
	 * previous fps, and the result is never below 1.
	 */
	public final void selectFontSize(int size) {
		if (size == 3) {
			fps = sizeFull;
		}
		if (size == 2) {
			fps = sizeLarge;
		}
		if (size == 1) {
			fps = sizeSmall;
		}
		if (fps < 1) {
			fps = 1;
		}
	}

	/**
	 * With integer division, displaySize 13 gives 13, 10 (1040/100) and 7 (780/100). Above 13 the
	 * two smaller sizes are fixed, so 20 gives 20, 13 and 9. A displaySize of 1 gives 0 and 0,
	 * which are clamped to 1. difficulty2 is reset to 2 on both paths.
	 */
	public final void computeSizes() {
		if (displaySize > 13) {
			sizeFull = displaySize;
			sizeLarge = 13;
			sizeSmall = 9;
			difficulty2 = 2;
		} else {
			sizeFull = displaySize;
			sizeLarge = displaySize * 80 / 100;
			sizeSmall = displaySize * 60 / 100;
			difficulty2 = 2;
		}
		if (sizeLarge < 1) {
			sizeLarge = 1;
		}
		if (sizeSmall < 1) {
			sizeSmall = 1;
		}
	}

	/**
	 * A thread is created only once. Later calls do nothing while gameThread is non-null.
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
	 * currentScreen still holds the old screen until the end, so the release and transition checks
	 * see the screen being left. Screen 11 becomes 12, and 102 becomes 2 after its text is paged.
	 */
	public final void setScreen(byte screen) {
		clearKeys();
		if (currentScreen == 1) {
			releaseLogo();
			stopSound();
		}
		if (currentScreen == 3) {
			releaseGame();
		}
		// Game data loads only on the move from screen 1 to 2, after the logo resources are
		// released.
		if (currentScreen == 1 && screen == 2) {
			loadGameData();
		}
		if (screen == 1) {
			loadLogo();
			resetLogo();
		}
		if (screen == 2) {
			loadMenu();
			if (layoutMode == 0) {
				focusIndex = 0;
			} else {
				focusIndex = highlightIndex;
			}
			// The item count comes from focusIndex, so focusIndex has to be chosen first.
			cursor.setItemCount(itemCountFor(focusIndex));
			cursor.setMaxIndex(itemCountFor(focusIndex));
			// The cursor resets to 0,0 only when arriving from screen 1. Returning from other
			// screens keeps its position.
			if (currentScreen == 1) {
				cursor.position.x = 0;
				cursor.position.y = 0;
			}
			playSound(1, true);
		} else if (screen == 3) {
			initGame();
			startLevel();
		} else if (screen == 4) {
			dialogState = 0;
			stopSound();
			showResult();
		} else if (screen != 12) {
			if (screen == 11) {
				playSound(1, true);
				screen = 12;
			} else if (screen == 100) {
				GraphicsUtil.fillBackground(screenGraphics, screenWidth, screenHeight);
				GraphicsUtil.drawImage(screenGraphics, cornerImages[0], screenWidth / 2, screenHeight / 2, 3);
				// The second image is optional. When present it is drawn centred at the top and
				// bottom edges, 1 pixel in.
				if (cornerImages[1] != null) {
					GraphicsUtil.drawImage(screenGraphics, cornerImages[1], screenWidth / 2, 1, 17);
					GraphicsUtil.drawImage(screenGraphics, cornerImages[1], screenWidth / 2, screenHeight - 1, 33);
				}
				frameTime = 0L;
			} else if (screen == 101) {
				initCheatScreen();
			} else if (screen == 102) {
				pageNumber = 0;
				wrapText(textLines, demoMessage, lineWidth);
				// This divides and rounds up: 25 lines with hintTimer 10 give 2 pages, plus 1 for
				// the remainder, so 3. hintTimer must be non-zero here, or the division throws.
				pageCount = textLines.size() / hintTimer;
				if (textLines.size() % hintTimer != 0) {
					pageCount++;
				}
				animCounter = 1;
				// The text pages are shown on the menu screen, with focus on backItem.
				focusIndex = backItem;
				screen = 2;
			}
		}
		// Keys are cleared again after the switch, so input pressed during loading is dropped.
		currentScreen = screen;
		initPhase = 0;
		clearKeys();
	}

	/**
	 * The pack is read first, then the loaders run in this fixed order.
	 */
	public final void loadGameData() {
		loadPack("/nom.nod");
		loadSprites();
		loadTiles();
		loadLevelTable();
		loadEnemies();
		loadScripts();
		// This holds three entries each for index and distance.
		nearestIdx = new int[3];
		nearestDist = new int[3];
	}

}
