import com.hellomoto.fullscreen.FullCn;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that turns key presses into menu, settings, sub-screen and cheat-sequence
 * actions.
 */
public final class GameScreen extends FullCn implements Runnable {

    public int bgColor2 = 0x00A0FF;

    private static long frameStartMillis = 0;
    private static long frameTimeB = 0;
    private static long accumulatedMillis = 0;
    /**
     * Set on pause or before a platform request; while it is set, the next key press only clears
     * it.
     */
    private boolean inputLocked = false;

    // key sequences entered on the menu screens unlock hidden options
    private boolean cheat1Unlocked = false;
    private int cheat1Pos = 0;
    private int[] cheat1Keys = new int[]{42, 52, 54, 42, 35};
    private int[] bufA = new int[cheat1Keys.length];
    private int lastKey = 0;
    private int cheat2Pos = 0;
    private int[] cheat2Keys = new int[]{42, 35, 55, 50, 51, 57, 54, 55, 53, 51, 35};
    private int[] bufB = new int[cheat2Keys.length];
    private int lastKeyColor = 0;
    private int colorCheatPos = 0;
    private int[] codeArrayC = new int[]{42, 35, 52, 54, 52, 52, 55, 55, 57, 35};
    private int[] bufC = new int[codeArrayC.length];
    private int soundCheat1Pos = 0;
    private int[] charCodes = new int[]{42, 35, 55, 51, 53, 50, 57, 35};
    private int[] bufD = new int[charCodes.length];
    private int lastSoundKey = 0;
    private boolean hinted = false;
    private int pendingState2 = 0;
    private int[] seqE = new int[]{42, 35, 55, 54, 50, 53, 52, 56, 35};
    private int[] soundCheat2Input = new int[seqE.length];
    private boolean flagE = false;
    private int demoCheatPos = 0;
    private int[] demoCheatKeys = new int[]{42, 51, 42};
    private int[] demoCheatInput = new int[demoCheatKeys.length];
    private boolean demoUnlocked = false;
    private int helpCheatPos = 0;
    private int[] helpCheatKeys = new int[]{35, 51, 35};
    private int[] helpCheatInput = new int[helpCheatKeys.length];
    private boolean flagH = false;

    private static TextFont handler;
    public static long frameTime;
    public static boolean cheatEnabled = false;
    public static int screenWidth;
    public static int screenHeight;
    public static int fps;
    public static int frameCount;
    public static int dragStartX;
    public static int dragStartY;
    public static int cellSize;
    public static int tileCount;
    public static int cellCount;
    public static int clipMaxY;
    public static boolean optionOneEnabled = true;
    public static boolean soundEnabled = true;
    public static int difficulty2 = 2;
    public static int playerLevel;
    public static Nom1 midlet;
    public static Graphics screenGraphics;
    public static byte currentScreen = -1;
    public static byte bonusStage = -1;
    public static int initPhase;
    public static boolean needsRepaint = false;
    public static int keyAction;
    public static int pendingKey = 0;
    public static int focusIndex;
    public static int animCounter;
    public static int dialogState;
    public static String[] menuItems;
    public int menuState;
    public boolean exitRequested;
    public static int helpOffset;
    public int offsetX;
    public int offsetY;
    public static byte highlightIndex;
    public static byte highScoreItem;
    public static byte nameIndex;
    public static byte aboutIndex;
    public static byte backItem = 100;
    public static byte emailIndex;
    public static byte aboutItem;
    public static byte exitItem;
    public int layoutMode;
    public int cursorCol;
    public int loadStatus;
    public int levelState;
    public static int lineWidth;
    public static int coinCount;
    public static int curValue;
    public static int pageNumber;
    public static int wrapWidth;
    public boolean blinkOn;
    public int layoutMode2;
    public static boolean editMode;
    public static int bestScore2;
    public static int currentScore;
    public static int levelScore;
    public static int bonusScore;
    public static int totalScore;
    public MenuCursor cursor;
    public static Vector textLines;
    public int nextScreen = -1;
    public boolean needsLoad;
    public boolean mirrored;
    public boolean active;
    public int helpLineCount;
    public int currentPage;
    public static int languageIndex;
    public static String[] levelNames;
    public static String nameText;
    public static String communityUrl;
    public static String demoUrl;
    private static boolean demoMode;

    public final void KEYPRESSED(int key) {

        // Only the first key press sets this, and nothing here resets it, so it keeps the time of
        // the earliest press for buildGameUid.
        if (0 == GameScreen.frameTimeB) {
            GameScreen.frameTimeB = System.currentTimeMillis();
        }
        try {
            // Digits, star and pound keep their raw key codes so the cheat sequences below can
            // compare them against their tables. Converting them with getGameAction would turn
            // some digits into directions. The soft keys -6 and -7 also stay raw, because the
            // handlers test for those values directly.
            if ((48 == key) || (49 == key) || (50 == key) || (51 == key) || (52 == key) || (53 == key) || (54 == key) || (55 == key) || (56 == key) || (57 == key) || (42 == key) || (35 == key) || (-6 == key) || (-7 == key)) {
            } else {
                // getGameAction throws for a code the device does not recognise; the empty catch
                // then leaves the raw code in place.
                key = super.getGameAction(key);
            }
        } catch (Exception e)
        {
        }

        // This is set when the key advanced any sequence. Several sequences can advance on the
        // same key.
        boolean matched = false;
        if ((animCounter == 0) && (GameScreen.currentScreen == 2)) {
            // This sequence ignores a key equal to the one before it, so a repeated press neither
            // advances it nor resets it. Each filtered sequence keeps its own last-key field.
            if ((lastKey != key) && (0 != key)) {
                lastKey = key;
                bufA[cheat1Pos] = key;
                if (bufA[cheat1Pos] == cheat1Keys[cheat1Pos]) {
                    matched = true;
                    ++cheat1Pos;
                    if (cheat1Pos >= cheat1Keys.length) {
                        cheat1Pos = 0;
                        cheat1Unlocked = true;
                        // Every completed menu-screen sequence sets nextScreen to 7; the two
                        // sequences on screen 3 only set their flag.
                        nextScreen = 7;
                    }
                } else {
                    // A mismatch restarts at the first entry, but the mismatching key is not
                    // tested against that entry. It has to be pressed again to begin a new
                    // attempt.
                    cheat1Pos = 0;
                }
            }
            if ((lastKeyColor != key) && (0 != key)) {
                lastKeyColor = key;
                bufB[cheat2Pos] = key;
                if (bufB[cheat2Pos] == cheat2Keys[cheat2Pos]) {
                    System.out.println("colorCheat1Count " + cheat2Pos);
                    matched = true;
                    ++cheat2Pos;
                    if (cheat2Pos >= cheat2Keys.length) {
                        cheat2Pos = 0;
                        setColorTheme(1);
                        nextScreen = 7;
                    }
                } else {
                    cheat2Pos = 0;
                }
            }
            // There is no repeat filter here because this table has the same key twice in a row,
            // and a last-key check would drop the second press.
            if (0 != key) {
                bufC[colorCheatPos] = key;
                if (bufC[colorCheatPos] == codeArrayC[colorCheatPos]) {
                    System.out.println("colorCheat2Count " + colorCheatPos);
                    matched = true;
                    ++colorCheatPos;
                    if (colorCheatPos >= codeArrayC.length) {
                        colorCheatPos = 0;
                        setColorTheme(2);
                        nextScreen = 7;
                    }
                } else {
                    colorCheatPos = 0;
                }
            }
            if ((lastSoundKey != key) && (0 != key)) {
                lastSoundKey = key;
                bufD[soundCheat1Pos] = key;
                if (bufD[soundCheat1Pos] == charCodes[soundCheat1Pos]) {
                    System.out.println("soundCheat1Count " + soundCheat1Pos);
                    matched = true;
                    ++soundCheat1Pos;
                    if (soundCheat1Pos >= charCodes.length) {
                        soundCheat1Pos = 0;
                        hinted = true;
                        // The two sound sequences set hinted and flagE in opposite ways, so
                        // completing one undoes the other.
                        flagE = false;
                        nextScreen = 7;
                    }
                } else {
                    soundCheat1Pos = 0;
                }
            }
            // This sequence is also unfiltered, so any press that does not match the next entry,
            // including a doubled one, resets it.
            if (0 != key) {
                soundCheat2Input[pendingState2] = key;
                if (soundCheat2Input[pendingState2] == seqE[pendingState2]) {
                    System.out.println("soundCheat2Count " + pendingState2);
                    matched = true;
                    ++pendingState2;
                    if (pendingState2 >= seqE.length) {
                        pendingState2 = 0;
                        hinted = false;
                        flagE = true;
                        nextScreen = 7;
                    }
                } else {
                    pendingState2 = 0;
                }
            }
        }
        // These two sequences only run on screen 3 while bonusStage is 2, and the second one only
        // while cursorCol is 2. Their positions are kept when the screen changes.
        if ((GameScreen.currentScreen == 3) && (GameScreen.bonusStage == 2)) {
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
            if ((0 != key) && (cursorCol == 2)) {
                helpCheatInput[helpCheatPos] = key;
                if (helpCheatInput[helpCheatPos] == helpCheatKeys[helpCheatPos]) {
                    matched = true;
                    ++helpCheatPos;
                    if (helpCheatPos >= helpCheatKeys.length) {
                        helpCheatPos = 0;
                        flagH = true;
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

        // This is read by processPendingKey; a second press before that runs replaces the first.
        GameScreen.pendingKey = key;
    }

    /**
     * Each stored key is consumed once: pendingKey is cleared here so the same press is never
     * handled twice.
     */
    public final void processPendingKey() {
        GameScreen.keyAction = GameScreen.pendingKey;
        GameScreen.pendingKey = 0;
        if (GameScreen.keyAction == 0) {
            return;
        }
        if (currentScreen == 0) {
            return;
        }
        // keypad digits 2, 4, 6, 8 and 5 act as the matching game actions
        if (GameScreen.keyAction == 50) {
            GameScreen.keyAction = 1;
        } else if (GameScreen.keyAction == 52) {
            GameScreen.keyAction = 2;
        } else if (GameScreen.keyAction == 54) {
            GameScreen.keyAction = 5;
        } else if (GameScreen.keyAction == 56) {
            GameScreen.keyAction = 6;
        } else if (GameScreen.keyAction == 53) {
            GameScreen.keyAction = 8;
        }
        // Until initialisation has started, keys are dropped rather than kept for later.
        if (initPhase <= 0) {
            return;
        }
        switch (currentScreen) {
            case 0:
                return;
            case 1:
                // Screen 1 only moves to the menu once initPhase is past 1; an earlier key is
                // discarded.
                if (initPhase > 1 && GameScreen.keyAction != 0) {
                    goToScreen((byte) 2);
                    return;
                }
                break;
            case 2:
                handleKeyAction();
                break;
            case 5:
                boolean changed = false;
                // -6 or FIRE turns sound on and -7 turns it off. Either choice is saved and leads
                // to screen 1, while any other key stays here. Turning sound on lifts a zero
                // volume to 1 so the setting has an effect.
                if (GameScreen.keyAction == -6 || GameScreen.keyAction == 8) {
                    soundEnabled = true;
                    changed = true;
                    if (playerLevel <= 0) {
                        playerLevel = 1;
                        setVolume(playerLevel);
                    }
                } else if (GameScreen.keyAction == -7) {
                    soundEnabled = false;
                    changed = true;
                }
                if (changed) {
                    saveGame();
                    goToScreen((byte) 1);
                    return;
                }
                break;
            case 101:
                handleKeyInput();
                return;
            default:
                break;
        }
    }

    /**
     * On screen 3 the level restarts unless in edit mode. Elsewhere input is locked and sounds
     * stop once; the inputLocked guard keeps repeated pauses from stopping them again. keyAction
     * is cleared so a key read before the pause is not acted on afterwards.
     */
    public final void onPause() {
        if (GameScreen.currentScreen == 3) {
            if (!editMode) {
                restartLevel();
            }
        } else if (!inputLocked) {
            inputLocked = true;
            stopAllSounds();
            needsLoad = false;
        }
        GameScreen.keyAction = 0;
    }

    /**
     * A null or empty string does nothing. Sounds are stopped before the platform request, and if
     * the request throws, stopMenu runs instead of returning to the menu.
     */
    private void openUrl(String str) {
        try {
            if ((null != str) && (0 < str.length())) {
                if (!inputLocked) {
                    inputLocked = true;
                    stopAllSounds();
                    needsLoad = false;
                }
                midlet.platformRequest(str);
                goToScreen((byte) 2);
            }
        } catch (Exception de) {
            stopMenu();
        }
    }

    public final void handleKeyAction() {
        // While input is locked, the first key only unlocks it and resumes sound; that key is not
        // otherwise handled.
        if (0 != keyAction && inputLocked) {
            inputLocked = false;
            checkSoundResume();
            return;
        } else {

            // While a dialog is open, direction keys flip blinkOn between its two choices. Only
            // FIRE or -6 acts on the dialog; any other key leaves it open.
            if (dialogState != 0) {
                if (this.keyAction == UP || this.keyAction == DOWN || this.keyAction == RIGHT || this.keyAction == LEFT) {
                    this.blinkOn = !this.blinkOn;
                }
                if (this.keyAction == FIRE || this.keyAction == -6) {
                    if (this.blinkOn) {
                        if (dialogState == 1) {
                            dialogState = 0;
                            stopMenu();
                            return;
                        } else if (dialogState == 2) {
                            this.editMode = false;
                            dialogState = 0;
                            checkSoundResume();
                            recordScore();
                            return;
                        }
                    } else {
                        // Confirming while blinkOn is false just dismisses the dialog.
                        dialogState = 0;
                        checkSoundResume();
                    }
                }
                return;
            } else if (this.animCounter == 0) {
                if (this.keyAction == UP) {
                    --this.focusIndex;
                    if (this.focusIndex < 0) {
                        // Moving up from the first item wraps to the last, and moving down from
                        // the last wraps to the first.
                        this.focusIndex = (GameScreen.menuItems.length - 1);
                    }
                    if (this.currentScreen == 2 && this.layoutMode == 0) {
                        // On screen 2 in layout 0, the item at highlightIndex is skipped in both
                        // directions.
                        if (this.focusIndex == GameScreen.highlightIndex) {
                            this.focusIndex--;
                        }
                    }
                    this.cursor.setSelection(itemTop(this.focusIndex));
                }
                if (this.keyAction == DOWN) {
                    ++this.focusIndex;
                    if (this.focusIndex > GameScreen.menuItems.length - 1) {
                        this.focusIndex = 0;
                    }
                    if (this.currentScreen == 2 && this.layoutMode == 0) {
                        if (this.focusIndex == GameScreen.highlightIndex) {
                            this.focusIndex++;
                        }
                    }

                    this.cursor.setSelection(itemTop(this.focusIndex));
                }
                if ((this.currentScreen == 2) && (this.keyAction == -7)) {
                    flushDirtyRect(1);
                }
                // On screen 3, -7 or confirming the highlightIndex item leaves edit mode and
                // requests exit before any other item is handled.
                if ((this.currentScreen == 3) && (((this.focusIndex == GameScreen.highlightIndex) && ((this.keyAction == 8) || (this.keyAction == -6))) || (this.keyAction == -7))) {
                    this.editMode = false;
                    this.exitRequested = true;
                    checkSoundResume();
                    return;
                }
                if ((this.keyAction == 8) || (this.keyAction == -6)) {
                    // coinCount holds the page count of the sub-screen about to open, so it is
                    // cleared before each one computes its own.
                    coinCount = 0;
                    this.active = true;
                    if (this.currentScreen == 2) {
                        if (this.focusIndex == 0 || this.focusIndex == GameScreen.highlightIndex) {
                            goToScreen((byte) 3);
                        }
                        if (this.focusIndex == GameScreen.highScoreItem) {
                            GameScreen.pageNumber = 0;
                            a(GameScreen.textLines, getString(500), GameScreen.wrapWidth);
                            // This counts only whole pages of the text alone; curValue keeps that
                            // count before the version lines are appended.
                            GameScreen.coinCount = GameScreen.textLines.size() / GameScreen.lineWidth;

                            GameScreen.curValue = GameScreen.coinCount;

                            String str = getString(500);
                            for (int count = 0; count < (GameScreen.lineWidth) - (GameScreen.textLines.size() % (GameScreen.lineWidth + 1)); count++) {
                                str = str + "|";
                            }
                            // This guarantees at least one separator between the text and the
                            // version lines, even when the loop adds none.
                            if (!str.endsWith("|")) {
                                str = str + "|";
                            }
                            if (demoMode) {
                                // The version comes from the MIDlet-Version application property.
                                str += getString(700) + ": " + midlet.getAppProperty("MIDlet-Version") + "|NOM DEMO|" + getString(701);
                            } else {
                                str += getString(700) + ": " + midlet.getAppProperty("MIDlet-Version") + "|NOM|" + getString(701);
                            }

                            a(GameScreen.textLines, str, GameScreen.wrapWidth);
                            // The page count rounds up: 23 lines with lineWidth 10 give 2 whole
                            // pages plus one partial page, so 3.
                            GameScreen.coinCount = GameScreen.textLines.size() / GameScreen.lineWidth;
                            if (GameScreen.textLines.size() % GameScreen.lineWidth != 0) {
                                ++GameScreen.coinCount;
                            }
                            this.animCounter = 1;
                            System.out.println("max_helpLine_per_page " + GameScreen.lineWidth);
                            System.out.println("myVector.size() " + GameScreen.textLines.size());
                        } else if (this.focusIndex == GameScreen.aboutItem) {
                            this.animCounter = 1;
                            buildScoreTable();
                        } else if (this.focusIndex == GameScreen.aboutIndex) {
                            this.helpOffset = 0;
                            this.animCounter = 1;
                            this.cursor.setSelection(itemY(this.helpOffset, true));
                        } else if ((null != nameText) && (0 < nameText.length()) && (focusIndex == nameIndex)) {
                            GameScreen.pageNumber = 0;
                            a(GameScreen.textLines, getString(600), GameScreen.wrapWidth);
                            GameScreen.coinCount = GameScreen.textLines.size() / GameScreen.lineWidth;
                            if (GameScreen.textLines.size() % GameScreen.lineWidth != 0) {
                                ++GameScreen.coinCount;
                            }
                            animCounter = 1;
                        } else if ((null != communityUrl) && (0 < communityUrl.length()) && (focusIndex == emailIndex)) {
                            GameScreen.pageNumber = 0;
                            a(GameScreen.textLines, getString(1200), GameScreen.wrapWidth);
                            GameScreen.coinCount = GameScreen.textLines.size() / GameScreen.lineWidth;
                            if (GameScreen.textLines.size() % GameScreen.lineWidth != 0) {
                                ++GameScreen.coinCount;
                            }
                            animCounter = 1;
                        }
                    } else if (GameScreen.currentScreen == 3) {
                        if (this.focusIndex == GameScreen.highScoreItem) {
                            a(GameScreen.screenGraphics);
                            b(GameScreen.screenGraphics);
                            GameScreen.pageNumber = 0;
                            a(GameScreen.textLines, this.getString(500), GameScreen.wrapWidth);
                            GameScreen.coinCount = GameScreen.textLines.size() / GameScreen.lineWidth;

                            GameScreen.curValue = GameScreen.coinCount;

                            String str = this.getString(500);
                            for (int count = 0; count < (GameScreen.lineWidth) - (GameScreen.textLines.size() % (GameScreen.lineWidth + 1)); count++) {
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

                            a(GameScreen.textLines, str, GameScreen.wrapWidth);
                            GameScreen.coinCount = GameScreen.textLines.size() / GameScreen.lineWidth;
                            if (GameScreen.textLines.size() % GameScreen.lineWidth != 0) {
                                ++GameScreen.coinCount;
                            }
                            this.animCounter = 1;
                        } else if (this.focusIndex == GameScreen.nameIndex) {
                            a(GameScreen.screenGraphics);
                            b(GameScreen.screenGraphics);
                            GameScreen.pageNumber = 0;
                            a(GameScreen.textLines, getString(600), GameScreen.wrapWidth);
                            GameScreen.coinCount = GameScreen.textLines.size() / GameScreen.lineWidth;
                            if (GameScreen.textLines.size() % GameScreen.lineWidth != 0) {
                                ++GameScreen.coinCount;
                            }
                            this.animCounter = 1;
                        } else if (this.focusIndex == GameScreen.emailIndex) {
                            a(GameScreen.screenGraphics);
                            b(GameScreen.screenGraphics);
                            GameScreen.pageNumber = 0;
                            a(GameScreen.textLines, getString(1200), GameScreen.wrapWidth);
                            GameScreen.coinCount = GameScreen.textLines.size() / GameScreen.lineWidth;
                            if (GameScreen.textLines.size() % GameScreen.lineWidth != 0) {
                                ++GameScreen.coinCount;
                            }
                            this.animCounter = 1;
                        } else if (this.focusIndex == GameScreen.aboutIndex) {
                            a(GameScreen.screenGraphics);
                            b(GameScreen.screenGraphics);
                            this.helpOffset = 0;
                            this.animCounter = 1;
                            this.cursor.setSelection(itemY(this.helpOffset, true));
                        } else if (this.focusIndex == GameScreen.exitItem) {
                            flushDirtyRect(2);
                        }
                    }
                }
            } else if (this.animCounter == 1) {
                if (this.keyAction == -7) {
                    // -7 inside a sub-screen goes back to screen 2 from backItem and otherwise
                    // back to the item list. Leaving the settings saves them, and leaving the
                    // score table releases it.
                    if (this.focusIndex == GameScreen.backItem) {
                        goToScreen((byte) 2);
                    } else {
                        this.animCounter = 0;
                        this.active = true;
                        if (this.focusIndex == GameScreen.aboutIndex) {
                            saveGame();
                        } else if (this.focusIndex == GameScreen.aboutItem) {
                            releaseScoreTable();
                        }
                        this.cursor.setSelection(itemTop(this.focusIndex));
                    }
                    return;
                } else if (this.focusIndex == GameScreen.highScoreItem) {
                    if (this.keyAction == RIGHT) {
                        GameScreen.pageNumber++;
                        this.active = true;
                        // pageNumber stays within 0 to coinCount - 1, and active becomes false
                        // when a key would have moved past either end.
                        if (GameScreen.pageNumber + 1 > GameScreen.coinCount) {
                            GameScreen.pageNumber = GameScreen.coinCount - 1;
                            this.active = false;
                        }
                    } else if (this.keyAction == LEFT) {
                        GameScreen.pageNumber--;
                        this.active = true;
                        if (GameScreen.pageNumber < 0) {
                            GameScreen.pageNumber = 0;
                            this.active = false;
                        }
                    }
                } else if (this.focusIndex == GameScreen.nameIndex) {
                    if (this.keyAction == RIGHT) {
                        GameScreen.pageNumber++;
                        if (GameScreen.pageNumber + 1 > GameScreen.coinCount) {
                            GameScreen.pageNumber = GameScreen.coinCount - 1;
                        }
                    } else if (this.keyAction == LEFT) {
                        GameScreen.pageNumber--;
                        if (GameScreen.pageNumber < 0) {
                            GameScreen.pageNumber = 0;
                        }
                    }
                    if (this.keyAction == -6) {
                        try {
                            if ((null != nameText) && (0 < nameText.length())) {
                                openUrl(nameText);
                            }
                        } catch (Exception de) {
                        }
                    }
                } else if (this.focusIndex == GameScreen.emailIndex) {
                    if (this.keyAction == RIGHT) {
                        GameScreen.pageNumber++;
                        if (GameScreen.pageNumber + 1 > GameScreen.coinCount) {
                            GameScreen.pageNumber = GameScreen.coinCount - 1;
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
                                if (!communityUrl.endsWith("/")) {
                                    if (-1 != communityUrl.indexOf("?")) {
                                        communityUrl += "&";
                                    } else {
                                        communityUrl += "?";
                                    }
                                    communityUrl = communityUrl + buildGameUid();
                                    communityUrl += "&score=" + GameScreen.bestScore2;
                                }
                                openUrl(communityUrl);
                            }
                        } catch (Exception de) {
                        }
                    }
                } else if (this.focusIndex == GameScreen.backItem) {
                    if (this.keyAction == RIGHT) {
                        GameScreen.pageNumber++;
                        if (GameScreen.pageNumber + 1 > GameScreen.coinCount) {
                            GameScreen.pageNumber = GameScreen.coinCount - 1;
                        }
                    } else if (this.keyAction == LEFT) {
                        GameScreen.pageNumber--;
                        if (GameScreen.pageNumber < 0) {
                            GameScreen.pageNumber = 0;
                        }
                    }
                    if (this.keyAction == -6) {
                        try {
                            this.focusIndex = 0;
                            if ((null != demoUrl) && (0 < demoUrl.length())) {
                                openUrl(demoUrl);
                            }
                        } catch (Exception de) {
                        }
                    }
                } else if (this.focusIndex == GameScreen.aboutItem) {
                    if (this.keyAction == RIGHT) {
                        this.currentPage++;
                        if (this.currentPage > this.helpLineCount - 1) {
                            this.currentPage = this.helpLineCount - 1;
                        }
                    } else if (this.keyAction == LEFT) {
                        this.currentPage--;
                        if (this.currentPage < 0) {
                            this.currentPage = 0;
                        }
                    }
                } else if (this.focusIndex == GameScreen.aboutIndex) {

                    int idx = 0;
                    // the language entry is only offered when there is more than one language
                    int maxItem = 3;
                    // Entries run from 0 to maxItem, and entry 4 is the language setting.
                    if (2 <= GameScreen.levelNames.length) {
                        maxItem = 4;
                    }
                    if (this.keyAction == UP) {
                        --this.helpOffset;
                        if (this.helpOffset < 0) {
                            this.helpOffset = maxItem;
                        }
                        this.cursor.setSelection(itemY(this.helpOffset, true));
                    }
                    if (this.keyAction == DOWN) {
                        ++this.helpOffset;
                        if (this.helpOffset > maxItem) {
                            this.helpOffset = 0;
                        }
                        this.cursor.setSelection(itemY(this.helpOffset, true));
                    }
                    if (this.keyAction == FIRE || this.keyAction == LEFT || this.keyAction == RIGHT || this.keyAction == -6) {
                        if (4 == this.helpOffset) {
                            if (this.keyAction == FIRE || this.keyAction == RIGHT || this.keyAction == -6) {
                                languageIndex++;
                                // languageIndex counts from 1 up to levelNames.length and wraps
                                // both ways; with 3 languages, RIGHT from 3 gives 1 and LEFT from
                                // 1 gives 3.
                                if (levelNames.length < languageIndex) {
                                    languageIndex = 1;
                                }
                            } else {
                                languageIndex--;
                                if (languageIndex <= 0) {
                                    languageIndex = levelNames.length;
                                }
                            }
                            loadLanguageText();
                            // In edit mode the level icons, title image and menu icons are rebuilt
                            // so the open game shows the new language; otherwise the menu is
                            // reloaded.
                            if (this.editMode) {
                                buildShortMenu();
                                if (this.layoutMode == 9) {
                                    initSprites(this.loadStatus);
                                    loadImages(this.loadStatus);
                                }
                                loadLevelIcons(this.layoutMode, this.cursorCol, this.mirrored);
                                createLevelTitleImage();
                                loadMenuIcons(this.layoutMode2);
                            } else {
                                reloadMenu();
                            }
                        } else if (this.helpOffset == 0) {
                            // Turning sound on restarts the sound for the current screen unless in
                            // edit mode, and lifts a zero volume to 1.
                            soundEnabled = !soundEnabled;
                            if (!soundEnabled) {
                                stopAllSounds();
                            } else {
                                if (GameScreen.currentScreen == 2) {
                                    if (!editMode) {
                                        queueSound(1, true);
                                    }
                                } else if (!editMode) {
                                    playLevelSound(cursorCol);
                                }
                                if (GameScreen.playerLevel == 0) {
                                    GameScreen.playerLevel = 1;
                                }
                            }
                        } else if (this.helpOffset == 3) {
                            if (this.keyAction == FIRE || this.keyAction == RIGHT || this.keyAction == -6) {
                                // Difficulty cycles through 1 to 3 in both directions and is
                                // applied right away.
                                difficulty2++;
                                if (difficulty2 > 3) {
                                    difficulty2 = 1;
                                }
                            }
                            if (this.keyAction == LEFT) {
                                difficulty2--;
                                if (difficulty2 < 1) {
                                    difficulty2 = 3;
                                }
                            }
                            setDifficulty(GameScreen.difficulty2);
                        } else if (this.helpOffset == 2) {
                            optionOneEnabled = !optionOneEnabled;
                            // vibrate2 runs on every toggle of this option, whichever way it goes.
                            vibrate2(500);
                        } else if (this.helpOffset == 1) {
                            // Volume runs from 0 to 5, and 0 means sound is off. FIRE steps up and
                            // wraps from 5 to off, RIGHT stops at 5, and LEFT reaching 0 turns
                            // sound off. While sound is off, FIRE or RIGHT turn it on at volume 1.
                            if (this.keyAction == FIRE || this.keyAction == -6) {
                                if (!soundEnabled) {
                                    soundEnabled = true;
                                    playerLevel = 1;
                                    setVolume(GameScreen.playerLevel);
                                    if (currentScreen == 2) {
                                        queueSound(1, true);
                                    } else {
                                        playLevelSound(cursorCol);
                                    }
                                } else {
                                    GameScreen.playerLevel++;
                                    if (GameScreen.playerLevel > 5) {
                                        GameScreen.playerLevel = 0;
                                        soundEnabled = false;
                                        stopAllSounds();
                                    } else {
                                        setVolume(GameScreen.playerLevel);
                                    }
                                }
                            }
                            if (this.keyAction == RIGHT) {
                                if (!soundEnabled) {
                                    soundEnabled = true;
                                    playerLevel = 1;
                                    setVolume(GameScreen.playerLevel);
                                    if (currentScreen == 2) {
                                        queueSound(1, true);
                                    } else {
                                        playLevelSound(cursorCol);
                                    }
                                } else {
                                    GameScreen.playerLevel++;
                                    if (GameScreen.playerLevel > 5) {
                                        GameScreen.playerLevel = 5;
                                    }
                                    setVolume(GameScreen.playerLevel);
                                }
                            }
                            if (this.keyAction == LEFT) {
                                GameScreen.playerLevel--;
                                if (GameScreen.playerLevel <= 0) {
                                    GameScreen.playerLevel = 0;
                                    soundEnabled = false;
                                    stopAllSounds();
                                } else {
                                    setVolume(GameScreen.playerLevel);
                                }
                            }
                        }
                    }
                }
            }
        }
        GameScreen.keyAction = 0;
    }

    /**
     * The uid is "game_uid=" followed by 32 hex digits: all 16 of frameStartMillis, then the low 8
     * of frameTimeB and of accumulatedMillis, which are their low 32 bits.
     */
    private String buildGameUid() {
        String str = "game_uid=";
        str = str + formatHex(GameScreen.frameStartMillis, 0);
        str = str + formatHex(GameScreen.frameTimeB, 8);
        str = str + formatHex(GameScreen.accumulatedMillis, 8);
        return str;
    }

    // lowercase hex of the value, dropping the given number of leading digits
    private String formatHex(long l, int i) {
        String check = "0123456789abcdef";
        String result = "";
        // i becomes the position of the highest digit kept. formatHex(255, 14) starts at digit 1
        // and gives "ff", while a drop of 0 gives all 16 digits with leading zeros. Dropped digits
        // are discarded even when they are not zero.
        for (i = 15 - i; 0 <= i; ) {
            result = result + check.charAt((int) (l >> (i * 4) & 0xF));
            i--;
        }
        return result;
    }

    /**
     * Resets the four bounds to span the whole screen with inclusive maximums: a 240 by 320 screen
     * gives 239 and 319. A repaint is then flagged.
     */
    public final synchronized void resetClipBounds() {
        GameScreen.cellSize = 0;
        GameScreen.tileCount = 0;
        GameScreen.cellCount = GameScreen.screenWidth - 1;
        GameScreen.clipMaxY = GameScreen.screenHeight - 1;
        needsRepaint = true;
    }


}
