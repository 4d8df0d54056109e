import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.hellomoto.fullscreen.FullCn;

/**
 * Game canvas. bonusStage selects the screen state that updateState drives, and most game data
 * lives in static fields shared by every instance.
 */
public final class GameScreen extends FullCn implements Runnable {
    private static long frameStartMillis = 0L;
    public int bgColor2 = 41215;
    public int frameColor = 8429568;
    private boolean cheat1Unlocked = false;
    private int[] cheat1Keys = new int[]{42, 52, 54, 42, 35};
    /**
     * Each input buffer is sized from its key sequence, so the two stay the same length.
     */
    private int[] cheat1Input = new int[cheat1Keys.length];
    private int[] cheat2Keys = new int[]{42, 35, 55, 50, 51, 57, 54, 55, 53, 51, 35};
    private int[] cheat2Input = new int[cheat2Keys.length];
    private int[] charCodeBuffer = new int[charCodes.length];
    private boolean demoUnlocked = false;
    private boolean timerStarted = false;
    private boolean finishPending = false;
    private static TextFont handler;
    private static TextFont font;
    private static TextFont largeFont;
    public static long frameTime;
    public static boolean cheatEnabled = false;
    public static byte hitBase = -18;
    public static int screenWidth;
    public static int cursorIndex;
    public static int dragStartX;
    public static int dragStartY;
    public static int cellSize;
    public static int tileCount;
    public static int clipMaxY;
    public static int centerX;
    public static int difficulty2 = 2;
    public static Nom1 midlet;
    public static byte currentScreen = -1;
    public static byte colorIndexUnset = -1;
    public static byte bonusStage = -1;
    public static int keyAction;
    public boolean gameOver;
    public static int focusIndex;
    public static int animCounter;
    public static int dialogState;
    public boolean exitRequested;
    public static int animCounter2;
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
    public static int coinCount;
    public static int curValue;
    public static int pageNumber;
    public static int lineWidth;
    public boolean blinkOn;
    public static byte comboCount;
    public static int goalX;
    public static int pendingState;
    public static int currentState;
    public static int frameMatchCount;
    public byte attackStage;
    public byte flashTimer;
    public boolean flashActive;
    public boolean event44Enabled;
    public boolean event43Enabled;
    public static byte bridgeIndex;
    public static byte activeEntity;
    public static byte shooterSlot;
    public static byte enemyCount;
    public int hitSlot;
    public static byte defaultIndex;
    public int pauseTicks2;
    public static boolean editMode;
    public static Image buttonImage;
    public static Image[] levelIcons;
    public static int cameraBase;
    public static int cursorY;
    public static int eventLock;
    public static int playerSprite;
    public static int frameWidth;
    public static int levelReached;
    public static int frameCounter;
    public static boolean exitReached;
    public static boolean introMode;
    public static int menuFocus;
    public static int idleCount;
    public static int bonusDelay;
    public static int bestScore;
    public static int bestScore2;
    public static int baseX;
    public static String[] saveLabels;
    public static int saveDate;
    public static int[] extraScores = new int[10];
    public static byte difficulty;
    public static int gameTimer;
    public static String[] menuItems2;
    public static int cachedMenuWidth;
    public static byte lives;
    public static byte waitTicks;
    public static int horizonY = 80;
    public static int lastHit;
    public static int eventCursor;
    public static byte[] entityTypes;
    public static int[] slotX;
    public static int[] slotY;
    public static byte[] entitySpriteIds;
    public static byte[] kindTable;
    public static byte[] entityState;
    public static byte[][] animFrames;
    public static byte[][] animScripts;
    public static byte[] frameCounters;
    public static byte[] currentFrame;
    public static byte[] entityHits;
    public static byte[] frameSpeeds;
    public static final byte[] startFrames;
    public static final byte[] frameIds;
    public static Vector textLines;
    public int nextScreen = -1;
    public boolean needsLoad;
    public long lastTimeMillis;
    public int frameTableSize;
    public int[] eventTypes;
    public int[] eventTimes;
    public int[] eventParams;
    public int mapWidth;
    public boolean mirrored;
    public int spriteCount;
    private static int[] iconOffsets;
    private void renderButton(int stage, int orientation, boolean flip) {
        Object previous = null;
        try {
            // The old image is dropped before building, so any failure below leaves buttonImage
            // null rather than stale.
            buttonImage = null;
            pauseAndCollect();
            previous = null;
            String title = getString(1000);
            String subtitle = getString(1001);
            setFontValue(handler, 1);
            Image buffer;
            // The buffer is as wide as the title and two lines high, so the subtitle shows only as
            // far as the title's width. Anchor 36 is BOTTOM|LEFT, so each line's bottom edge sits
            // at the bottom of its row.
            Graphics graphics = (buffer = Image.createImage(indexOfText(handler, title), sizeOf(handler) * 2)).getGraphics();
            graphics.setColor(colorFor(orientation));
            graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            drawText(handler, buffer.getGraphics(), title, 0, sizeOf(handler), 36);
            drawText(handler, buffer.getGraphics(), subtitle, 0, sizeOf(handler) * 2, 36);
            buttonImage = tintImage(buffer, colorFor(orientation), mapPaletteIndex(orientation, flip));
        } catch (Exception ignored) { }
        pauseAndCollect();
    }

    /**
     * Builds the icon images for a level. levelIcons is replaced by a new 13-entry array, so icons
     * from an earlier loadMenuIcons are dropped; call this first.
     */
    public final void loadLevelIcons(int stage, int orientation, boolean flip) {
        loadSpriteImages(stage, orientation, flip);
        this.renderButton(stage, orientation, flip);
        levelIcons = new Image[13];
        if (stage == 0 && this.loadStatus == 0) {
            levelIcons[0] = createWrappedTextImage(font, getString(1104), stage, orientation, flip, true);
            if (0 != orientation && 2 != orientation) {
                // An offset is the icon's height in orientations 0 and 2, or its width otherwise,
                // plus 22. Icon 0 adds 17 instead, so a 40-pixel icon gives 57 here and 62
                // elsewhere.
                iconOffsets[0] = levelIcons[0].getWidth() - 5 - -22;
            } else {
                iconOffsets[0] = levelIcons[0].getHeight() - 5 - -22;
            }
        }

        if (stage == 0) {
            levelIcons[12] = createNameTagImage(stage, orientation, flip);
        }

        if (stage == 5 && this.loadStatus == 2) {
            levelIcons[2] = createWrappedTextImage(font, getString(1104), stage, orientation, flip, true);
            if (0 != orientation && 2 != orientation) {
                iconOffsets[2] = levelIcons[2].getWidth() - -22;
            } else {
                iconOffsets[2] = levelIcons[2].getHeight() - -22;
            }
        }

        if (stage == 6 && this.loadStatus == 4) {
            levelIcons[8] = createWrappedTextImage(font, getString(1118), stage, orientation, flip, true);
            levelIcons[10] = createWrappedTextImage(font, getString(1109), stage, orientation, flip, true);
            if (0 != orientation && 2 != orientation) {
                iconOffsets[8] = levelIcons[8].getWidth() - -22;
            } else {
                iconOffsets[8] = levelIcons[8].getHeight() - -22;
            }

            if (0 != orientation && 2 != orientation) {
                iconOffsets[10] = levelIcons[10].getWidth() - -22;
            } else {
                iconOffsets[10] = levelIcons[10].getHeight() - -22;
            }
        }

        if (stage == 8 && this.loadStatus == 7) {
            levelIcons[9] = createWrappedTextImage(font, getString(1119), stage, orientation, flip, true);
            levelIcons[10] = createWrappedTextImage(font, getString(1109), stage, orientation, flip, true);
            if (0 != orientation && 2 != orientation) {
                iconOffsets[9] = levelIcons[9].getWidth() - -22;
            } else {
                iconOffsets[9] = levelIcons[9].getHeight() - -22;
            }

            if (0 != orientation && 2 != orientation) {
                iconOffsets[10] = levelIcons[10].getWidth() - -22;
            } else {
                iconOffsets[10] = levelIcons[10].getHeight() - -22;
            }
        }

        if (stage == 8 && this.loadStatus == 21) {
            levelIcons[4] = createWrappedTextImage(font, getString(1110), stage, orientation, flip, false);
            levelIcons[5] = createWrappedTextImage(font, getString(1109), stage, orientation, flip, false);
            if (0 != orientation && 2 != orientation) {
                iconOffsets[4] = levelIcons[4].getWidth() - -22;
            } else {
                iconOffsets[4] = levelIcons[4].getHeight() - -22;
            }

            if (0 != orientation && 2 != orientation) {
                iconOffsets[5] = levelIcons[5].getWidth() - -22;
            } else {
                iconOffsets[5] = levelIcons[5].getHeight() - -22;
            }
        }

        pauseAndCollect();
    }

    /**
     * Builds one menu icon from the current layoutMode, cursorCol and mirrored. Indices other than
     * 1, 3, 6, 7 and 11 build nothing, and icons 1 and 7 use the same text.
     */
    public final void loadMenuIcons(int iconIndex) {
        if (iconIndex == 3) {
            levelIcons[3] = createWrappedTextImage(font, getString(1108), this.layoutMode, this.cursorCol, this.mirrored, false);
            if (0 != this.cursorCol && 2 != this.cursorCol) {
                iconOffsets[3] = levelIcons[3].getWidth() - -22;
            } else {
                iconOffsets[3] = levelIcons[3].getHeight() - -22;
            }
        }

        if (iconIndex == 6) {
            levelIcons[6] = createWrappedTextImage(font, getString(1106), this.layoutMode, this.cursorCol, this.mirrored, true);
            if (0 != this.cursorCol && 2 != this.cursorCol) {
                iconOffsets[6] = levelIcons[6].getWidth() - -22;
            } else {
                iconOffsets[6] = levelIcons[6].getHeight() - -22;
            }
        }

        if (iconIndex == 11) {
            levelIcons[11] = createWrappedTextImage(font, getString(1111), this.layoutMode, this.cursorCol, this.mirrored, true);
            if (0 != this.cursorCol && 2 != this.cursorCol) {
                iconOffsets[11] = levelIcons[11].getWidth() - -22;
            } else {
                iconOffsets[11] = levelIcons[11].getHeight() - -22;
            }
        }

        if (iconIndex == 7) {
            levelIcons[7] = createWrappedTextImage(font, getString(1105), this.layoutMode, this.cursorCol, this.mirrored, true);
            if (0 != this.cursorCol && 2 != this.cursorCol) {
                iconOffsets[7] = levelIcons[7].getWidth() - -22;
            } else {
                iconOffsets[7] = levelIcons[7].getHeight() - -22;
            }
        }

        if (iconIndex == 1) {
            levelIcons[1] = createWrappedTextImage(font, getString(1105), this.layoutMode, this.cursorCol, this.mirrored, true);
            if (0 != this.cursorCol && 2 != this.cursorCol) {
                iconOffsets[1] = levelIcons[1].getWidth() - -22;
            } else {
                iconOffsets[1] = levelIcons[1].getHeight() - -22;
            }
        }

        pauseAndCollect();
    }

    /**
     * A negative index does nothing. An index of 13 or more throws, since levelIcons has 13
     * entries.
     */
    public final void releaseIcon(int iconIndex) {
        if (iconIndex < 0) {
        }
        else {
            if (levelIcons[iconIndex] != null) {
                levelIcons[iconIndex] = null;
            }

            pauseAndCollect();
        }
    }

    /**
     * Switches the screen state. menuItems2 is cleared for every state and only state 1 refills
     * it. exitRequested is set both before and after the setup.
     */
    public final void setScreenState(byte state) {
        // Leaving state 6 releases its logo before bonusStage is overwritten.
        if (bonusStage == 6) {
            this.releaseLogo();
        }

        bonusStage = state;
        menuItems2 = null;
        this.exitRequested = true;
        if (state == 2) {
            this.resetPlayState();
            this.scrollOffset = 0;
            this.setBannerState(0);
        }

        if (state == 1) {
            // Lines are wrapped 30 pixels narrower than the screen and copied into menuItems2.
            // gameTimer counts how many are shown.
            wrapText(textLines, getString(904), screenWidth - 30);
            menuItems2 = new String[textLines.size()];
            textLines.copyInto(menuItems2);
            gameTimer = 0;
            this.layoutMode = 0;
            this.loadStatus = 0;
            this.setBannerState(1);
        } else if (state == 8) {
            this.setState((byte)13);
            cameraBase = centerX;
            cursorY = 20;
            this.scrollOffset = 0;
            this.cursorCol = 0;
            this.loadStatus = 0;
            animCounter2 = 0;
            this.scrollOffset = 0;
        } else if (state == 5) {
            this.setState((byte)13);
            this.advanceScript();
            cameraBase = centerX;
            cursorY = 20;
            this.scrollOffset = 0;
            this.cursorCol = 0;
            this.loadStatus = 0;
            animCounter2 = 0;
            this.setBannerState(2);
            showMessage(getString(200), null);
        } else if (state == 0) {
            this.blinkOn = true;
            this.loadStatus = 0;
            wrapText(textLines, getString(903), screenWidth - 10);
            this.setBannerState(0);
        } else if (state == 6) {
            this.layoutMode = 0;
            this.loadStatus = 0;
            bestScore = 0;
            // Progress is zeroed and saved before difficulty is reset.
            this.saveGame();
            difficulty = 0;
            this.heroState = this.scrollOffset;
            this.autoScroll = false;
            cursorY = 20;
            this.reloadLogo();
            this.setBannerState(0);
        } else if (state == 3) {
            this.clearSound();
            this.setBannerState(1);
            // The entry time is kept in lastTimeMillis for timing in this state.
            this.lastTimeMillis = System.currentTimeMillis();
            showMessage((String)null, (String)null);
        } else if (state == 4) {
            waitTicks = 0;
        } else if (state == 7) {
            this.setBannerState(0);
            // The same text is wrapped three times. The first two sizes are summed into baseX, and
            // the third wrap fills the labels. With n lines each time, baseX is 2n: text takes
            // slots 0 to n-1, the best score slot n, and the rest stay null. If the text wraps to
            // no lines, the array is empty and the score store throws.
            wrapText(textLines, getString(906), lineWidth);
            baseX = textLines.size();
            wrapText(textLines, getString(906), lineWidth);
            baseX += textLines.size();
            saveLabels = new String[baseX];
            wrapText(textLines, getString(906), lineWidth);
            int labelIndex = 0;

            for (int lineIndex = 0; lineIndex < textLines.size(); ++lineIndex) {
                saveLabels[labelIndex] = (String)textLines.elementAt(lineIndex);
                ++labelIndex;
            }

            saveLabels[labelIndex] = Integer.toString(bestScore2);
        }

        this.animFrame2 = 0;
        this.exitRequested = true;
    }

    public final void restartLevel() {
        this.stopAllSounds();
        this.needsLoad = false;
        editMode = true;
        this.openSubmenu();
        keyAction = 0;
    }

    /**
     * One tick of the current screen. While editMode is on, only updateFrame runs and all screen
     * logic below is skipped.
     */
    public final void updateState() {
        // Key -6 during play opens the submenu through restartLevel, unless editMode is already
        // on.
        if (!editMode && bonusStage == 2 && keyAction == -6) {
            this.restartLevel();
        }

        if (editMode) {
            this.updateFrame();
        } else {
            // With cheat1Unlocked, the # key (MIDP code 35) requests advanceStep, except on the
            // last level of layout 9.
            if (this.cheat1Unlocked && keyAction == 35 && (this.layoutMode != 9 || this.loadStatus != this.frameTableSize - 1)) {
                this.gameOver = true;
            }

            // advanceStep runs once per request: it is bracketed by pauseAndCollect and the flag
            // is cleared afterwards.
            if (this.gameOver) {
                pauseAndCollect();
                this.advanceStep();
                pauseAndCollect();
                this.gameOver = false;
            }

            ++this.animFrame2;
            this.updateBanner();
            switch(bonusStage) {
                case 0:
                    // Keys 1, 2, 5 and 6 toggle between the two choices; 8 or -6 confirms.
                    if (keyAction == 1 || keyAction == 6 || keyAction == 2 || keyAction == 5) {
                        this.blinkOn = !this.blinkOn;
                    }

                    if (keyAction == 8 || keyAction == -6) {
                        if (this.blinkOn) {
                            this.setScreenState((byte)1);
                        } else {
                            this.enterState((byte)2);
                        }
                    }
                    break;
                case 1:
                    this.scrollOffset += 10;
                    // One more line is revealed every 5 frames, capped at the number of wrapped
                    // lines.
                    if (this.animFrame2 % 5 == 0) {
                        ++gameTimer;
                        if (gameTimer > textLines.size()) {
                            gameTimer = textLines.size();
                        }
                    }

                    // Any key starts a new game at layout 0, level 0. bestScore is zeroed and
                    // saved, replacing earlier progress.
                    if (keyAction != 0) {
                        this.setScreenState((byte)2);
                        this.layoutMode = 0;
                        this.loadStatus = 0;
                        levelReached = 0;
                        this.timerStarted = false;
                        bestScore = 0;
                        this.resizeLayout(this.layoutMode, this.loadStatus);
                        this.startLevel(this.layoutMode, this.loadStatus, false);
                        this.saveGame();
                        this.loadLevelIcons(this.layoutMode, this.cursorCol, this.mirrored);
                        this.createLevelTitleImage();
                    }
                    break;
                case 2:
                    if (this.demoUnlocked) {
                        // A demo or finish request acts only while eventLock is 0 and no layer is
                        // dirty. Otherwise the request is dropped, not deferred.
                        if (0 == eventLock && !this.hasAnyDirtyLayer()) {
                            this.setState((byte)27);
                            // The 500 timer is added only once; timerStarted is reset only when a
                            // new game starts.
                            if (!this.timerStarted) {
                                this.addTimer(500);
                                this.timerStarted = true;
                            }

                            this.nextScreen = 7;
                        }
                        else {
                            this.demoUnlocked = false;
                        }
                    }

                    if (this.finishPending) {
                        if (0 == eventLock && !this.hasAnyDirtyLayer()) {
                            this.setState((byte)28);
                            this.nextScreen = 7;
                        }
                        else {
                            this.finishPending = false;
                        }
                    }

                    this.update();
                    this.clampScroll();
                    this.updateSprites();
                    this.updateEffects();
                    break;
                case 3:
                    // Each time hasSecondPassed reports true, a life is lost, and screen 8 is
                    // scheduled while lives remain. lives is a byte, and -1 ends the game.
                    if (this.hasSecondPassed()) {
                        --lives;
                        if (lives >= 0) {
                            this.nextScreen = 8;
                        }
                    }

                    if (lives < 0) {
                        queueSound(6, false);
                        this.setScreenState((byte)4);
                        return;
                    }

                    // Key 8 and number keys 2, 4, 5 and 6 (MIDP codes 50, 52, 53, 54) continue to
                    // state 5.
                    if (keyAction == 8 || keyAction == 50 || keyAction == 53 || keyAction == 52 || keyAction == 54) {
                        this.setScreenState((byte)5);
                    }
                    break;
                case 4:
                    ++waitTicks;
                    // Leaves on any key or after 35 ticks. waitTicks is cleared first, so the next
                    // visit starts from 0.
                    if (keyAction != 0 || waitTicks == 35) {
                        waitTicks = 0;
                        this.recordScore();
                        return;
                    }
                    break;
                case 5:
                    this.advanceScript();
                    ++animCounter2;
                    // Continues on any key or after 30 frames. A failed loadGame saves the
                    // defaults; levelReached then takes the restored bestScore.
                    if (keyAction != 0 || animCounter2 > 30) {
                        animCounter2 = 0;
                        this.setScreenState((byte)2);
                        if (!this.loadGame()) {
                            this.saveGame();
                        }

                        this.loadStatus = 0;
                        levelReached = bestScore;
                        this.stopAllSounds();
                        this.resizeLayout(this.layoutMode, this.loadStatus);
                        this.startLevel(this.layoutMode, this.loadStatus, false);
                        // Layout 9 also needs its sprites and images loaded after startLevel.
                        if (this.layoutMode == 9) {
                            this.initSprites(this.loadStatus);
                            this.loadImages(this.loadStatus);
                        }

                        this.loadLevelIcons(this.layoutMode, this.cursorCol, this.mirrored);
                        this.createLevelTitleImage();
                    }
                    break;
                case 6:
                    this.updateIntro();
                    this.advanceScript();
                    this.raiseY();

                    for (int slot = 0; slot < 12; ++slot) {
                        if (entityTypes[slot] >= 18) {
                            this.runAnimationScript(entitySpriteIds[slot]);
                        }
                    }
                    break;
                case 7:
                    if (keyAction == -6) {
                        this.enterState((byte)2);
                        return;
                    }
                    break;
                case 8:
                    ++animCounter2;
                    if (bonusStage == 6) {
                        this.releaseLogo();
                    }

                    // restart the current level from its beginning
                    cameraBase = 0;
                    cursorY = 20;
                    frameWidth = scaleForWidth(10);
                    frameCounter = 0;
                    this.setState((byte)0);
                    playerSprite = startFrames[0];
                    exitReached = false;
                    introMode = false;
                    idleCount = 0;
                    this.scrollOffset = 0;
                    this.loadStatus = 0;
                    this.stopAllSounds();
                    this.resizeLayout(this.layoutMode, this.loadStatus);
                    this.startLevel(this.layoutMode, this.loadStatus, false);
                    if (this.layoutMode == 9) {
                        this.initSprites(this.loadStatus);
                        this.loadImages(this.loadStatus);
                    }

                    this.loadLevelIcons(this.layoutMode, this.cursorCol, this.mirrored);
                    this.createLevelTitleImage();
                    // bonusStage is set directly, so the state-2 setup in setScreenState
                    // (resetPlayState, banner) is not repeated.
                    bonusStage = 2;
            }

        }
    }

    public final void recordScore() {
        // Only a result above bestScore2 is recorded and leads to screen 7; otherwise play resumes
        // through enterState(2).
        if (levelReached > bestScore2) {
            bestScore2 = levelReached;
            Calendar now;
            // The date is packed as year*10000 + month*100 + day. Calendar months count from 0,
            // hence the +1, so day 7 of month index 2 ends in 0307.
            saveDate = ((now = Calendar.getInstance()).get(1) * 10000 + (now.get(2) + 1) * 100 + now.get(5));
            int count = extraScores.length;
            int[] merged;
            // The new best is added as an eleventh entry, and only the first ten of the sorted
            // array are copied back. The index 10 depends on extraScores holding exactly ten
            // entries.
            System.arraycopy(extraScores, 0, merged = new int[count + 1], 0, extraScores.length);
            merged[10] = bestScore2;
            System.arraycopy(sortDescending(merged), 0, extraScores, 0, extraScores.length);
            this.saveGame();
            this.setScreenState((byte)7);
        } else {
            this.enterState((byte)2);
        }
    }

    public final void clampScroll() {
        // In state 0 the scroll offset is left as it is.
        if (currentState == 0) {
            return;
        } else {
            // Once the camera passes horizonY, the view trails it by that amount: cameraBase 130
            // with horizonY 80 gives scrollOffset 50.
            if (cameraBase > horizonY) {
                this.scrollOffset = cameraBase - horizonY;
            }

            // A negative lastHit means the map end has not been reached yet. When the view would
            // pass mapWidth, scrollOffset is pinned to mapWidth - offsetW (1000 - 176 = 824) and
            // stored in lastHit, which holds the view there on every later call.
            if (lastHit < 0) {
                if (cameraBase + this.offsetW - horizonY > mapWidth) {
                    this.scrollOffset = mapWidth - this.offsetW;
                    lastHit = this.scrollOffset;
                    return;
                }
            } else {
                this.scrollOffset = lastHit;
            }

        }
    }

    /**
     * spawnEvents runs first, so sprites it adds are already in their slots when updateEnemies
     * walks them in this call.
     */
    public final void updateSprites() {
        this.spawnEvents();
        this.shiftRecent();
        this.updateEnemies();
    }

    /**
     * Walks the 12 fixed slots; a negative entity type marks an empty slot. Types 18 and above are
     * animated through entitySpriteIds, which maps the slot to the sprite index used by kindTable
     * and the animation arrays. Type 16 moves left each frame.
     */
    public final void updateEnemies() {
     for (int currentSlot = 0; currentSlot < 12; ++currentSlot) { if (entityTypes[currentSlot] < 0) {
            continue; }
         // During play, anything more than 30 pixels left of the view is freed before it is
         // updated.
         if (bonusStage == 2 && slotX[currentSlot] < this.scrollOffset - 30) { clearSlot(currentSlot);
            continue; }
         if (entityTypes[currentSlot] >= 18) {
            byte sprite = entitySpriteIds[currentSlot];

            if (kindTable[sprite] == 19) {
               // Kind 19 starts animation 1 once it is under 90 pixels ahead of the camera, unless
               // its slot is bridgeIndex or defaultIndex.
               if (bridgeIndex != currentSlot && defaultIndex != currentSlot && entityState[sprite] == 0 && slotX[currentSlot] - cameraBase < 90) { this.loadAnimation(sprite, (byte) 19, (byte) 1); }
            } else if (kindTable[sprite] == 20) {
               if (entityState[sprite] == 0) {
                  if (slotX[currentSlot] - cameraBase < 90) { this.loadAnimation(sprite, (byte) 20, (byte) 1); }
               } else if (entityState[sprite] == 3) {
                  // In state 3, kind 20 moves 26 right and 13 down per frame. It is freed once it
                  // passes the right edge of the view.
                  slotX[currentSlot] += 26;
                  slotY[currentSlot] += 13;
                  if (slotX[currentSlot] > this.scrollOffset + this.offsetW) { this.clearSprite(sprite); clearSlot(currentSlot); }
               }
            } else if (kindTable[sprite] == 21) {
               if (entityState[sprite] == 1) {
                  // frameSpeeds acts as a vertical speed that drops by 3 each frame. Starting at
                  // 12, the sprite moves 12, 9, 6, 3, 0, -3 and so on, and is freed once slotY
                  // falls below -10.
                  slotY[currentSlot] += frameSpeeds[sprite];
                  frameSpeeds[sprite] -= 3;
                  if (slotY[currentSlot] < -10) { this.clearSprite(sprite); clearSlot(currentSlot); }
               }
            } else if (kindTable[sprite] == 24) {
               if (entityState[sprite] == 1 && this.flashActive) {
                  ++this.flashTimer;
                  // flashTimer counts frames while the flash is active. At 40 the flash ends,
                  // attackStage resets and animation 2 is loaded.
                  if (this.flashTimer == 40) {
                     this.flashActive = false;
                     this.flashTimer = 0;
                     this.attackStage = 0;
                     this.loadAnimation(sprite, (byte) 24, (byte) 2);
                     this.setState((byte) 0);
                  }
               }
            } else if (kindTable[sprite] == 22) {
               if (bonusStage == 2) {
                  if (entityState[sprite] == 0 && slotX[currentSlot] - cameraBase <= 30) { this.loadAnimation(sprite, (byte) 22, (byte) 2); }
                  if (entityState[sprite] == 2) { slotY[currentSlot] += 4; }
                  // setState(0) fires only on the tenth increment; comboCount keeps counting past
                  // it.
                  if (entityState[sprite] == 1) { ++comboCount; if (comboCount == 10) { this.setState((byte) 0); } }
               }
            }
            this.runAnimationScript(sprite);
         } else if (entityTypes[currentSlot] == 16) {
            // Leftward speed depends on the level: 5, 6 or 8 scaled units, and no movement in any
            // other level.
            if (layoutMode == 6 && this.loadStatus == 4) { slotX[currentSlot] -= scaleForWidth(5); }
            else if (layoutMode == 8 && this.loadStatus == 7) { slotX[currentSlot] -= scaleForWidth(6); }
            else if (layoutMode == 8 && this.loadStatus == 21) { slotX[currentSlot] -= scaleForWidth(8); }
            // Reaching the camera frees the slot and lowers enemyCount. Unless eventLock is 8, it
            // also switches to state 7 and calls drainEnergy(21).
            if (slotX[currentSlot] <= cameraBase) { clearSlot(currentSlot); --enemyCount; if (eventLock != 8) { this.setState((byte) 7); this.drainEnergy(21); } }
         }
      }
    }

    /**
     * Runs one step of a sprite's animation script. Values 90, 91, 92 and 94 are commands: 90
     * jumps back to the start, 91 steps the counter back one, 92 takes the next entry as the
     * animation to load, and 94 spawns a type-16 sprite. Any other value is a plain frame index.
     * After the command, the entry at the counter becomes the current frame and the counter moves
     * on.
     */
    public final void runAnimationScript(int sprite) {
        byte command;
        // Running off the end acts as command 91, so the last frame is held. With a 4-entry script
        // and counter 4, the counter drops to 3, entry 3 is shown, and the counter returns to 4,
        // so the next call repeats this.
        if (this.frameCounters[sprite] == this.animScripts[sprite].length) {
            command = 91;
        } else {
            command = this.animScripts[sprite][this.frameCounters[sprite]];
        }

        switch(command) {
            case 90:
                this.frameCounters[sprite] = 0;
                break;
            case 91:
                --this.frameCounters[sprite];
                break;
            case 92:
                ++this.frameCounters[sprite];
                this.loadAnimation(sprite, this.kindTable[sprite], this.animScripts[sprite][this.frameCounters[sprite]]);
                break;
            case 94:
                // The new sprite appears 15 pixels below activeEntity and counts toward
                // enemyCount. updateEnemies lowers that count again when the sprite reaches the
                // camera.
                this.addSprite((byte)16, (byte)0, slotX[activeEntity], slotY[activeEntity] + 15, (byte)0);
                ++enemyCount;
                this.loadAnimation(shooterSlot, (byte)18, (byte)0);
                this.nextScreen = 13;
        }

        byte frameIndex = this.animScripts[sprite][this.frameCounters[sprite]];
        this.currentFrame[sprite] = this.animFrames[sprite][frameIndex];
        // frameCounters holds bytes, so a script must stay below 128 entries or the counter wraps
        // negative.
        ++this.frameCounters[sprite];
        ++this.entityHits[sprite];
        // frameMatchCount is shared by all sprites and not reset here, so sound 18 plays on every
        // fourth match of frameIds[1] overall. While eventLock is 12, matches are not counted.
        if (this.currentFrame[sprite] == frameIds[1] && eventLock != 12) {
            ++frameMatchCount;
            if (frameMatchCount % 4 == 0) {
                this.setPendingSound(18);
            }
        }

    }

    public final void spawnEvents() {
        // An event spawns once its position is within frameWidth past the right edge of the view
        // (scrollOffset + offsetW). It is then marked -1 so it never fires twice, and eventCursor
        // moves to it. Later scans start there, so the table must be ordered by position; an
        // unspawned event behind the cursor is never reached.
        for (int currentEventId = eventCursor; currentEventId < spriteCount; ++currentEventId) { if (eventTypes[currentEventId] >= 0 && eventTimes[currentEventId] <= scrollOffset + offsetW + frameWidth) {
            int spriteKind = -1;
            int spriteFlags = 0;
            // Ids 0, 22, 35, 40, 42, 43 and 44 only set markers such as goalX, pendingState or
            // cachedMenuWidth, and leave spriteKind at -1. Ids 43 and 44 act only while their
            // enable flag is on.
            switch(eventTypes[currentEventId]) {
                case 0:
                    goalX = cameraBase + scaleForWidth(10);
                    pendingState = eventTypes[currentEventId];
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
                    // The goal is set 10 scaled units before this event only in layout 2, stage 2.
                    // Elsewhere the event just spawns kind 23.
                    if (layoutMode == 2 && this.loadStatus == 2) {
                        goalX = eventTimes[currentEventId] - scaleForWidth(10);
                        pendingState = eventTypes[currentEventId];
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
                    goalX = eventTimes[currentEventId];
                    break;
                case 35:
                    cachedMenuWidth = eventTimes[currentEventId];
                    break;
                case 36:
                    spriteKind = 15;
                    break;
                case 39:
                    spriteKind = 17;
                    break;
                case 40:
                    goalX = eventTimes[currentEventId];
                    break;
                case 42:
                    goalX = eventTimes[currentEventId];
                    pendingState = eventTypes[currentEventId];
                    break;
                case 43:
                    if (this.event43Enabled) {
                        goalX = eventTimes[currentEventId];
                    }
                    break;
                case 44:
                    if (this.event44Enabled) {
                        goalX = eventTimes[currentEventId];
                    }
                    break;
                default:
                    StringBuffer message = new StringBuffer();
                    message.append(" objmake, default============event id=").append(eventTypes[currentEventId]).toString();
            }

            int slot = this.addSprite((byte)spriteKind, (byte) eventTypes[currentEventId], eventTimes[currentEventId], eventParams[currentEventId], (byte)spriteFlags);
            eventCursor = currentEventId;
            eventTypes[currentEventId] = -1;
            // Only a non-negative slot is looked up, so a failed spawn sets no pending action.
            if (slot >= 0) {
                // For types 24 and 23 the pending action is skipped in layout 9. Type 24 picks
                // action 7 or 1 for cursorCol 2 or 3, and sets none for any other cursorCol.
                if (entityTypes[slot] == 24) {
                    if (layoutMode != 9) {
                        hitSlot = slot;
                        if (cursorCol == 2) {
                            this.setPendingAction((byte)7);
                        } else if (cursorCol == 3) {
                            this.setPendingAction((byte)1);
                        }
                    }
                } else if (entityTypes[slot] == 23) {
                    if (layoutMode != 9) {
                        hitSlot = slot;
                        this.setPendingAction((byte)6);
                    }
                } else if (entityTypes[slot] == 22) {
                    hitSlot = slot;
                    this.setPendingAction((byte)3);
                }
            }
         } }
    }


}
