import com.hellomoto.fullscreen.FullCn;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画面类，管理游戏的渲染、逻辑更新和输入处理
 */
public final class GameScreen extends FullCn implements Runnable {

    // 颜色常量
    public int bgColor2 = 0xa0ff;
    public int frameColor = 0x80a000;

    // 按键序列
    private int[] cheat1Keys = {42, 52, 54, 42, 35};
    private int[] cheat2Keys = {42, 35, 55, 50, 51, 57, 54, 55, 53, 51, 35};
    private int[] keyBuffer = new int[cheat2Keys.length];

    // 字体
    private static TextFont font;
    private static TextFont largeFont;

    // 帧时间
    public static long frameTime;

    // 游戏标志
    public static boolean cheatEnabled = false;

    // 屏幕偏移量
    public static byte hitOffset = -9;
    public static byte hitBase = -18;

    // 实例
    public static GameScreen instance;

    // 屏幕尺寸
    public static int screenWidth;
    public static int screenHeight;

    // UI位置相关字段
    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutRight;
    public static int layoutBottom;
    public static int layoutMarginX;
    public static int layoutMarginY;
    public static int layoutGap;
    public static int centerX;
    public static int centerY;

    // 输入标志
    public static boolean optionOneEnabled = true;

    // 游戏上下文
    public static Nom1 midlet;

    // 图片资源
    public static Image backgroundImage;

    // 屏幕索引
    public static byte currentScreen = -1;
    public static byte colorIndexUnset = -1;
    public static byte screenState = -1;

    // 游戏板宽度
    public static int boardLimit;

    // 背景线条图片
    public static Image lineImage;

    // 动画计数器
    public int pauseTicks;
    public boolean exitRequested;
    public static int animCounter2;

    // 光标位置
    public int selectedIndex;
    public int panelX;

    // 关卡与场景
    public int stage;
    public int orientation;
    public int scene;
    public int animTick;

    // 视图尺寸
    public int viewWidth;
    public int viewHeight;

    // 玩家状态
    public int heroState;

    public static int hintTimer;

    // 闪烁标志
    public boolean blinkOn;

    public static int currentState;
    public byte attackStage;

    public static byte powerLevel;

    public static int savedRow;

    // Boss 生命
    public static byte bossHealth;
    public static byte bossHealthMax;

    public int lastCursorY;
    public int bannerState;

    public static byte defaultIndex;

    public int pauseTicks2;
    public static boolean editMode;

    // 精灵集合
    public Sprite heroSprite;
    public Sprite monsterSprite;
    public Sprite hudRenderer;
    public Sprite effectPack;
    public Sprite logoRes;

    // 反转标志数组
    public static boolean[] flipFlags;

    // 标题图片
    public static Image levelTitleImage;
    public static Image[] levelIcons;

    public static int cameraBase;
    public static int cursorY;
    public static int eventLock;
    public static int playerFrame;
    public static int playerSprite;
    public static int frameWidth;
    public static int levelReached;
    public static int frameCounter;
    public static int bonus;
    public static boolean exitReached;
    public static boolean introMode;
    public static byte[] opcodeTable;
    public static byte[] scriptData;
    public static int bestScore;

    public static int baseX;

    // 保存名称
    public static String[] saveLabels;
    public static int[] nearestIdx;

    // 难度
    public static byte difficulty;

    // 菜单文本
    public static int menuLineCount;
    public static String[] menuItems2;

    public static boolean hasEffect;
    public static byte effectStage;

    public static int cachedMenuWidth;
    public static int jumpVelocity;

    // 游戏进度
    public static byte lives;
    public static int horizonY = 80;

    // 实体数据
    public static byte[] entityTypes;
    public static byte[] entityFrames;
    public static byte[] sequenceTable;
    public static int[] slotX;
    public static int[] slotY;
    public static byte[] entitySpriteIds;
    public static boolean[] entityDead;
    public static byte[] entityState;
    public static byte[] currentFrame;

    // 动画帧分组，用于帧号的重映射
    public static byte[] walkFrames;
    public static byte[] shiftedFrames;
    public static byte[] singleFrames;
    public static byte[] hiddenFrames;

    public static Vector textLines;

    public int frameTableSize;
    public int[] eventTimes;

    public boolean mirrored;

    public static int lineHeight;

    // 图标的纵向偏移
    private static int[] iconOffsets;
    private static boolean demoMode;

    /**
     * Tests eight points of the first rectangle (four corners and four edge midpoints) against the
     * second, with edges inclusive. Midpoints use integer halves, so h = 5 puts the side points at
     * y + 2. The result is false when the second rectangle lies strictly inside the first and
     * contains none of these points.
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
     * frameTableSize, demo mode records the score and queues action 102, then returns before any
     * level loading. Otherwise the stage advances and progress is saved.
     */
    public final void advanceStep() {
        scene++;
        if (scene == frameTableSize) {
            scene = 0;
            if (demoMode) {
                bestScore = levelReached;
                recordScore();
                queueAction((byte) 102);
                return;
            }
            stage++;
            bestScore = levelReached;
            saveGame();
        }
        resizeLayout(stage, scene);
        // Stage 9 loads its scene images before the icons and title image are built, and
        // initialises its sprites only after startLevel.
        if (stage == 9) {
            loadImages(scene);
        }
        loadLevelIcons(stage, orientation, mirrored);
        createLevelTitleImage();
        startLevel(stage, scene, true);
        exitReached = false;
        setState((byte) 0);
        // 20 is the ground height; the 0x5d opcode in advanceScript treats cursorY <= 20 as
        // landed.
        cursorY = 20;
        if (stage == 9) {
            initSprites(scene);
        }
        if (defaultIndex != -1) {
            selectSlot(defaultIndex, cameraBase, cursorY, (byte) 0);
        }
        // Clears the three cached target indices so no target carries over from the previous
        // scene.
        for (int t = 0; t < 3; t++) {
            nearestIdx[t] = -1;
        }
    }

    /**
     * Steps the player animation script one entry and resolves control opcodes. scriptData must be
     * non-empty, and a 0x5c or 0x5d byte must never be the last entry, because the state argument
     * is read from the following byte.
     */
    public final void advanceScript() {
        playerFrame++;
        if (playerFrame < 0) {
            playerFrame = 0;
        }
        // Event 28 raises horizonY only during the first six script steps and starts the upward
        // velocity from step 19 on.
        if (eventLock == 28) {
            if (playerFrame <= 5) {
                horizonY += scaleForWidth(10);
            }
            frameWidth = 0;
            if (19 <= playerFrame) {
                jumpVelocity = -scaleForWidth(4);
            }
        }
        byte op;
        // Running off the end is treated as 0x5b, so the script holds on its last entry.
        if (playerFrame == scriptData.length) {
            op = 0x5b;
        } else {
            op = scriptData[playerFrame];
        }
        // 0x5a 回到开头，0x5b 停留，0x5c 切换状态，0x5d 落地后切换状态
        switch (op) {
            case 0x5a: {
                playerFrame = 0;
                break;
            }
            case 0x5b: {
                playerFrame--;
                break;
            }
            case 0x5c: {
                playerFrame++;
                setState(scriptData[playerFrame]);
                break;
            }
            case 0x5d: {
                // Not yet on the ground: step back so the same 0x5d is reached again next tick.
                if (cursorY <= 20) {
                    playerFrame++;
                    setState(scriptData[playerFrame]);
                } else {
                    playerFrame--;
                }
                break;
            }
            default: {
                break;
            }
        }
        // 0x5b at index 0 would leave -1, so clamp before the array read.
        if (playerFrame < 0) {
            playerFrame = 0;
        }
        byte arg = scriptData[playerFrame];
        // The script byte at the final position indexes opcodeTable, so every such byte must be a
        // valid index there.
        playerSprite = opcodeTable[arg];
    }

    /**
     * Returns the index of the closest live slot at or ahead of cameraBase, or -1 if there is
     * none. Distances of 1000 or more are ignored. On equal distances the lower index wins,
     * because only a strictly smaller distance replaces the current one.
     */
    public final int findNearestSlot() {
        int dist = 1000;
        int idx = -1;
        int t = 0;
        for (t = 0; t < 12; t++) {
            int slice = 0;
            // Skips empty and dead slots and sequences 7 to 11. While currentState is 0, only
            // types 18 and 16 count.
            if (entityTypes[t] == -1 || entityDead[t] || (currentState == 0 && entityTypes[t] != 18 && entityTypes[t] != 16) || sequenceTable[t] == 9 || sequenceTable[t] == 10 || sequenceTable[t] == 11 || sequenceTable[t] == 7 || sequenceTable[t] == 8) {
                continue;
            }
            slice = slotX[t] - cameraBase;
            if (slice < 0 || slice >= dist) {
                continue;
            }
            dist = slice;
            idx = t;
        }
        return idx;
    }

    public final void paintScreen(Graphics g) {

        // Edit mode only advances pauseTicks and draws the background. Nothing else, banner
        // included, is drawn.
        if (editMode) {
            pauseTicks += 10;
            drawBackground(g);
            return;
        }
        if (exitRequested) {
            drawStatusBar();
            exitRequested = false;
        }
        GraphicsUtil.drawImage(g, 0, 0, backgroundImage);
        int dx = panelX;
        // With currentState 0 the background scrolls by savedRow instead of panelX.
        if (currentState == 0) {
            dx = savedRow;
        }
        switch (screenState) {
            case 0:
                // 文本提示与两个选项
                GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight, colorFor(0));
                // Centers the text lines plus one more row for the options vertically. Example:
                // height 208, 3 lines, lineHeight 15 gives (208 - 4 * 16) / 2 = 72.
                int ny = (screenHeight - (textLines.size() + 1) * (lineHeight + 1)) / 2;
                for (int tw2 = 0; tw2 < textLines.size(); ++tw2) {
                    setFontValue(font, 0);
                    drawText(font, g, (String) textLines.elementAt(tw2), 5, ny, 36);
                    ny += lineHeight + 1;
                }

                ny += scaleForWidth(2);
                setFontValue(font, 0);
                drawText(font, g, "/", centerX, ny, 33);

                drawText(font, g, getString(203), centerX - 30, ny, 33);

                drawText(font, g, getString(204), centerX + 30, ny, 33);
                // 闪烁的选中框
                if (animTick % 4 < 2) {
                    if (blinkOn) {
                        GraphicsUtil.drawRect(g, (centerX - 30 - scaleForWidth(12)), ny - (lineHeight + 3), scaleForWidth(25), (lineHeight + 3), 0xffffff);
                    } else {
                        GraphicsUtil.drawRect(g, (centerX + 30 - scaleForWidth(12)), ny - (lineHeight + 3), scaleForWidth(25), (lineHeight + 3), 0xffffff);
                    }
                }
                break;
            case 1:
                // 帮助画面
                GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight, colorFor(0));
                drawScrollingBackground(g, 0, 20, panelX, 0, false);
                byte arrow = walkFrames[animTick % 3];

                drawLayerAt(heroSprite, (panelX + centerX), 20, (int) arrow, 0, false, 0);

                for (int i4 = 0; i4 < menuLineCount; i4++) {
                    // On screens 128 pixels tall or less, the list starts 10 pixels higher so it
                    // fits.
                    if (screenHeight <= 128) {
                        setFontValue(font, 0);
                        drawText(font, g, menuItems2[i4], 10, 30 + (i4 * lineHeight), 36);
                    } else {
                        setFontValue(font, 0);
                        drawText(font, g, menuItems2[i4], 10, 40 + (i4 * lineHeight), 36);
                    }

                }
                break;
            case 2:
                // 游戏画面
                pauseTicks2 = rotationCode(orientation, mirrored);
                drawScrollingBackground(g, 0, 20, dx, orientation, mirrored);
                drawHelpPrompt(g, 1, 8, orientation);
                drawCursor(g, orientation);
                drawSlots(g);
                drawHero(g);
                drawHud(g);
                drawEffects(g);
                paintSprites(g);
                break;
            case 3:
                setFontValue(largeFont, 1);
                drawText(largeFont, g, getString(1102) + " " + lives, centerX, centerY, 3);
                break;
            case 4:
                setFontValue(largeFont, 1);
                drawText(largeFont, g, getString(1101), centerX, centerY, 3);
                break;
            case 5:
                // 关卡开始画面
                viewWidth = screenWidth;
                viewHeight = screenHeight;
                orientation = 0;
                mirrored = false;
                pauseTicks2 = rotationCode(0, false);
                // Stages are numbered from 1 on screen.
                String s = getString(1100) + " " + (1 + stage);
                setFontValue(largeFont, 1);
                drawText(largeFont, g, s, viewWidth / 2, viewHeight / 2, 3);
                drawHero(g);
                break;
            case 6:
                if (difficulty < 4) {
                    drawScrollingBackground(g, 0, 20, heroState, orientation, mirrored);
                    drawHero(g);
                    drawSlots(g);
                    drawOverlay(g);
                } else {
                    // 白底上居中显示标志
                    GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight, 0xffffff);
                    drawFrameAt(logoRes, centerX, centerY, 0, 3);
                }
                break;
            case 7:
                // 显示保存的记录
                int cy = centerOffset(baseX, 10);
                int li = 0;
                // Null labels are skipped but keep their row, so each entry stays at a fixed
                // height.
                for (li = 0; li < baseX; ++li) {
                    if (saveLabels[li] != null) {
                        setFontValue(font, 0);
                        drawText(font, g, saveLabels[li], screenWidth / 2, cy + (li * lineHeight), 0x11);
                    }
                }
                showDialog(getString(200), null);
                drawPlayerNameShadow();
                break;
            default:
                break;
        }
        drawBanner(g, orientation);
        // The help screen's dialog is drawn after the banner so it sits on top.
        if (1 == screenState) {
            showDialog(getString(200), null);
            drawPlayerNameShadow();
        }
    }

    /**
     * 绘制滚动背景
     */
    public final void drawScrollingBackground(Graphics g, int StartX, int offset, int scroll, int side, boolean reverse) {

        // Tiles repeat every 24 pixels, so only the remainder matters. Example: scroll 50 gives
        // shift 2. Java's % keeps the sign, so scroll -5 gives shift -5.
        int shift = scroll % 24;
        int ofX = StartX;

        // Reversed scrolling moves the other way and starts one tile further left, so no gap opens
        // at the left edge.
        if (reverse) {
            shift = -(scroll % 24);
            ofX = StartX - 24;
        }

        // Side 0 tiles along the bottom and side 2 along the top. Sides 1 and 3 draw vertical
        // marks at the right and left.
        if (side == 0) {
            for (int posX = ofX; posX < screenWidth; posX += 24) {
                g.drawImage(lineImage, posX - shift, screenHeight - offset, 0);
            }
            return;
        }
        if (side == 2) {
            for (int posX = 0; posX < screenWidth; posX += 24) {
                g.drawImage(lineImage, posX - shift, offset - 1, 0);
            }
            return;
        }

        if (side == 1) {
            // Runs 24 pixels past the screen height so the shifted tiles still cover the top.
            for (int posY = 0; posY < screenHeight + 24; posY += 24) {
                GraphicsUtil.drawRect(g, screenWidth - offset, screenHeight - posY - shift, 1, 17, 0x000000);
            }
            return;
        }
        if (side == 3) {
            for (int posY = 0; posY < screenHeight + 24; posY += 24) {
                GraphicsUtil.drawRect(g, offset - 1, screenHeight - posY - shift, 1, 17, 0x000000);
            }
        }
    }

    /**
     * 在场景开头绘制关卡标题图片
     */
    public final void drawCursor(Graphics graphics, int side) {
        int loadCount = 0;
        // The title is shown only in scene 0 and only while panelX is no more than one screen
        // width.
        if (panelX <= screenWidth && scene == 0) {
            int w = screenWidth;
            int h = screenHeight;
            // Sides 1 and 3 are rotated a quarter turn, so width and height swap before centering.
            if (side == 1 || side == 3) {
                w = screenHeight;
                h = screenWidth;
            }
            setFontText(largeFont, getString(1100) + "      " + (1 + stage));
            if (!mirrored) {
                loadCount = ((w) / 2);
            } else {
                loadCount = ((w) / 2);
            }
            int loadCount2 = (h / 2);
            int mx = getMirroredTileXAt(loadCount, loadCount2, orientation, mirrored);
            int my = getMirroredTileYAt(loadCount, loadCount2, orientation, mirrored);
            graphics.drawImage(levelTitleImage, mx, my, itemHeightFor(orientation, mirrored));
            return;
        }
    }

    public final void drawHelpPrompt(Graphics graphics, int s, int h, int y) {
        showDialog(getString(202), null);
        drawPromptBar();
    }

    /**
     * 角色图片的动画索引重映射，-1 表示不绘制
     */
    public final int remapKeyCode(int keyCode) {
        int i3 = keyCode;
        if (screenState == 2 && frameCounter % 2 == 1) {
            if (keyCode == shiftedFrames[0] || keyCode == shiftedFrames[1] || keyCode == shiftedFrames[2]) {
                i3 = keyCode + 37;
            } else if (keyCode == singleFrames[0]) {
                i3 = 49;
            } else if (keyCode == walkFrames[0] || keyCode == walkFrames[1] || keyCode == walkFrames[2]) {
                i3 = keyCode + 50;
            } else if (keyCode == hiddenFrames[0] || keyCode == hiddenFrames[1] || keyCode == hiddenFrames[2]) {
                if ((frameCounter % 2 == 1)) {
                    i3 = -1;
                }
            } else {
                i3 = -1;
            }
        }
        return i3;
    }

    /**
     * 绘制英雄/玩家
     */
    public final void drawHero(Graphics g) {
        int heroX = cameraBase;
        int heroY = cursorY;
        // 不让角色超出游戏板右边界
        if (screenState == 2) {
            if (cameraBase >= boardLimit - (LayerUtil.getFrameWidth(heroSprite, playerSprite) + LayerUtil.getFrameOffsetX(heroSprite, playerSprite))) {
                heroX = boardLimit - (LayerUtil.getFrameWidth(heroSprite, playerSprite) + LayerUtil.getFrameOffsetX(heroSprite, playerSprite));
            }
        }
        int dx = 0;
        int dy = 0;
        int rotation = pauseTicks2;
        int animIndex = 0;
        int srcWidth = 0;
        int srcHeight = 0;
        int destX = 0;
        int destY = 0;
        // 设置角色动画索引
        int offsetTable = remapKeyCode(playerSprite);
        // A -1 frame draws nothing for this hero, including the level icons below.
        if (offsetTable == -1) {
            return;
        }
        // Event 19 or intro mode flips the mirroring. In intro mode, events 9 and 20 keep the
        // normal direction.
        if (eventLock == 19 || introMode) {
            if (eventLock != 9 && eventLock != 20) {
                rotation = rotationCode(orientation, !mirrored);
            }
        }
        if (eventLock == 13) {
            rotation = rotationCode(orientation, false);
        }
        // Event 28 forces the unrotated orientation and drops the sprite by its own frame height.
        if (eventLock == 28) {
            rotation = rotationCode(0, false);
            heroY += LayerUtil.getFrameHeight(heroSprite, offsetTable);
        }
        if (screenState == 2) {
            dx = 0;
            dy = 0;
            // These two stage icons show only during the first 15 ticks of their scene.
            if (stage == 0 && scene == 0 && animTick < 15) {
                destX = getMirroredTileXAt(heroX, cursorY + 30 + iconOffsets[0], orientation, mirrored);
                destY = getMirroredTileYAt(heroX, cursorY + 30 + iconOffsets[0], orientation, mirrored);
                g.drawImage(levelIcons[0], destX, destY, itemHeightFor(orientation, mirrored));
            }
            if (stage == 5 && scene == 2 && animTick < 15) {
                destX = getMirroredTileXAt(heroX, cursorY + 30 + iconOffsets[2], orientation, mirrored);
                destY = getMirroredTileYAt(heroX, cursorY + 30 + iconOffsets[2], orientation, mirrored);
                g.drawImage(levelIcons[2], destX, destY, itemHeightFor(orientation, mirrored));
            }
            // lastCursorY indexes both levelIcons and iconOffsets, so it must be valid in both
            // arrays.
            if (lastCursorY >= 0) {
                destX = getMirroredTileXAt(heroX, cursorY + 30 + iconOffsets[lastCursorY], orientation, mirrored);
                destY = getMirroredTileYAt(heroX, cursorY + 30 + iconOffsets[lastCursorY], orientation, mirrored);
                // 窄屏下图标左移
                if (screenWidth < 176) {
                    destX -= 10;
                }
                g.drawImage(levelIcons[lastCursorY], destX, destY, itemHeightFor(orientation, mirrored));
            }
        }
        // 攻击动画
        if (eventLock == 14 && attackStage > 0) {
            dx = 31; // 动作代码
            if (attackStage == 2) {
                dx = 32;
            }
            drawLayerAt(heroSprite, heroX, cursorY, dx, orientation, mirrored, rotation);
            attackStage++;
            if (attackStage > 2) {
                attackStage = 0;
            }
        }
        // bonus (0 to 5) selects a row. Rows draw one, two, then three trailing layers. Example:
        // bonus 3 places layers 8, 16 and 24 pixels behind and 10, 18 and 28 pixels below, scaled
        // for screen width.
        if (eventLock == 28 && bonus <= 5) {
            int spr[][] = new int[][]{{0x61}, {0x61, 0x60}, {0x61, 0x60, 0x5f}, {0x61, 0x60, 0x5f}, {0x61, 0x60, 0x5f}, {0x61, 0x60, 0x5f}};
            int offX[][] = new int[][]{{8}, {8, 16}, {8, 16, 24}, {8, 16, 24}, {8, 16, 24}, {8, 16, 24}};
            int offY[][] = new int[][]{{8}, {8, 16}, {8, 12, 20}, {10, 18, 28}, {12, 16, 28}, {14, 20, 32}};
            for (int i2 = 0; i2 < spr[bonus].length; ++i2) {
                drawLayerAt(heroSprite, heroX - scaleForWidth(offX[bonus][i2]), cursorY + scaleForWidth(offY[bonus][i2]), spr[bonus][i2], orientation, mirrored, rotation);
            }
        }
        if (currentState == 0 && powerLevel == 5) {
            if (stage == 6 && scene == 4) {
                g.drawImage(levelIcons[8], viewWidth / 2, cursorY + 0x17 + iconOffsets[8], itemHeightFor(orientation, mirrored));
            } else if (stage == 8 && scene == 7) {
                g.drawImage(levelIcons[9], viewWidth / 2, cursorY + 0x17 + iconOffsets[9], itemHeightFor(orientation, mirrored));
            } else if (stage == 8 && scene == 21) {
                g.drawImage(levelIcons[4], 0x2b + iconOffsets[4], viewWidth / 2, itemHeightFor(orientation, mirrored));
            }
        }
        drawLayerAt(heroSprite, heroX, heroY, offsetTable, orientation, mirrored, rotation);
        // The effect frame advances 0 to 1 here. At stage 2 it is drawn one last time and then
        // cleared.
        if (hasEffect) {
            if (effectStage == 2) {
                hasEffect = false;
            }
            drawLayerAt(effectPack, heroX, cursorY + 10, 0 + effectStage, orientation, mirrored, rotation);
            if (effectStage == 0) {
                effectStage = (byte) 1;
            }
        }
    }

    /**
     * 绘制场景中的各个实体
     */
    public final void drawSlots(Graphics g) {
        int frame = 0;
        // Stage 4 scene 3 has an extra platform positioned from eventTimes[10].
        if (stage == 4 && scene == 3) {
            drawPanel(g, eventTimes[0xa] - scaleForWidth(10), 20, 56);
        }
        for (int i = 0; i < 12; ++i) {
            if (entityTypes[i] == -1) {
                continue;
            }
            // In these three scenes, while currentState is 0, only types 18 and 16 are drawn.
            if (((stage == 6 && scene == 4) || (stage == 8 && scene == 7) || (stage == 8 && scene == 21)) && currentState == 0 && entityTypes[i] != 18 && entityTypes[i] != 16) {
                continue;
            }
            int drawFlag = this.pauseTicks2;
            // Types 18 and up use entitySpriteIds to index the per-monster frame, state and flip
            // arrays.
            if (entityTypes[i] >= 18) {
                byte slot = entitySpriteIds[i];
                byte spriteIndex = currentFrame[slot];
                if ((entityTypes[i] == 24 && entityState[slot] == 1) || (entityTypes[i] == 23 && entityState[slot] == 3) || (entityTypes[i] == 18 && entityState[slot] == 2 && animTick % 2 == 0)) {
                    continue;
                }
                // Type 22 in state 1 is pinned to height 15. This writes slotY while painting.
                if (entityTypes[i] == 22 && entityState[slot] == 1) {
                    slotY[i] = 15;
                }
                if (flipFlags[slot]) {
                    drawFlag = rotationCode(orientation, !mirrored);
                }
                int drawX = getMirroredTileX(slotX[i], slotY[i] + iconOffsets[10],
                        (byte) LayerUtil.getFrameOffsetX(monsterSprite, spriteIndex), (byte) LayerUtil.getFrameOffsetY(monsterSprite, spriteIndex),
                        orientation, mirrored);
                int drawY = mirrorRotated(slotX[i], slotY[i] + iconOffsets[10],
                        (byte) LayerUtil.getFrameOffsetX(monsterSprite, spriteIndex), (byte) LayerUtil.getFrameOffsetY(monsterSprite, spriteIndex),
                        orientation, mirrored);
                drawLayerAt(monsterSprite, slotX[i], slotY[i], spriteIndex, orientation, mirrored, drawFlag);
                if (entityTypes[i] == 19 && entityState[slot] == 2 && animTick % 2 == 0) {
                    drawLayerAt(monsterSprite, slotX[i], slotY[i], 14, orientation, mirrored, drawFlag);
                }
                if (entityTypes[i] == 18 && currentState == 0) {
                    if (powerLevel == 2) {
                        if (stage == 6 && scene == 4) {
                            g.drawImage(levelIcons[10], drawX - 7, drawY + 2, itemHeightFor(orientation, mirrored));
                        } else if (stage == 8 && scene == 7) {
                            g.drawImage(levelIcons[10], drawX - 7, drawY + 2, itemHeightFor(orientation, mirrored));
                        } else if (stage == 8 && scene == 21) {
                            g.drawImage(levelIcons[5], drawX + 7, drawY + 2, itemHeightFor(orientation, mirrored));
                        }
                    }
                    if (powerLevel >= 7) {
                        // Boss 血条
                        drawSprite(g, slotX[i] - 19, slotY[i] + 30, 38, 6, 0, orientation, mirrored, false);
                        // Multiplying before the final division keeps the precision; bossHealthMax
                        // must not be 0. Example: max 10, health 5 gives 3800 / 10 * 5 / 100 = 19.
                        // At full health, max 7 gives 37, so the cap matters.
                        int healthBarWidth = 3800 / bossHealthMax * bossHealth / 100;
                        // 36 is the inside of the 38-wide frame, leaving 1 pixel on each side.
                        if (healthBarWidth > 36) {
                            healthBarWidth = 36;
                        }
                        drawSprite(g, slotX[i] - 19 + 1, slotY[i] + 30 - 1, healthBarWidth, 4, 0x00ffffff, orientation, mirrored, true);
                    }
                }
                continue;
            }
            if (entityFrames[i] != -1) {
                byte spriteIndex2 = entityFrames[i];
                drawLayerAt(hudRenderer, slotX[i], slotY[i], spriteIndex2, orientation, mirrored, drawFlag);
            } else if (entityTypes[i] == 7 || entityTypes[i] == 8) {
                int width = 56;
                if (entityTypes[i] == 8) {
                    width = 96;
                }
                drawPanel(g, slotX[i], slotY[i], width);
            } else if (entityTypes[i] == 9 || entityTypes[i] == 17) {
                drawCounter(g, slotX[i], mirrored);
            }
            // In stage 0 a bobbing hint icon sits at a type-dependent distance to the left, moving
            // between heights 25 and 27.
            if (stage == 0 && entityTypes[i] != 0 && entityTypes[i] != 10) {
                // 根据实体类型，计算提示图标的显示起始位置
                int offset = 20;
                if (entityTypes[i] == 1) {
                    offset = 19;
                } else if (entityTypes[i] == 2) {
                    offset = 19;
                } else if (entityTypes[i] == 3) {
                    offset = 25;
                } else if (entityTypes[i] == 9) {
                    offset = 40;
                } else if (entityTypes[i] == 7) {
                    offset = 30;
                } else if (entityTypes[i] == 8) {
                    offset = 40;
                }
                int distX = getMirroredTileX(slotX[i] - scaleForWidth(offset), 25 + animTick % 3,
                        hitOffset, hitBase, orientation, mirrored);
                int distY = mirrorRotated(slotX[i] - scaleForWidth(offset), 25 + animTick % 3,
                        hitOffset, hitBase, orientation, mirrored);
                g.drawImage(levelIcons[12], distX, distY, itemHeightFor(orientation, mirrored));
            }
        }
    }

    /**
     * 绘制双层线条的平台
     */
    public final void drawPanel(Graphics g, int cx, int cy, int left) {
        int x0 = getMirroredTileXAt(cx - left / 2 - 5, cy, orientation, mirrored);
        int x2 = getMirroredTileXAt(cx + left / 2 + 5, cy, orientation, mirrored);
        int y0 = getMirroredTileYAt(cx - left / 2 - 5, cy, orientation, mirrored);
        int y1 = getMirroredTileYAt(cx + left / 2 + 5, cy, orientation, mirrored);
        // 绘制外边线
        int lx0 = shiftX(x0, orientation);
        int lx1 = shiftX(x2, orientation);
        int ly0 = shiftY(y0, orientation);
        int ly1 = shiftY(y1, orientation);
        GraphicsUtil.drawLine(g, lx0, ly0, lx1, ly1, 0x000000);

        int x3 = getMirroredTileXAt(cx - left / 2, cy, orientation, mirrored);
        int x4 = getMirroredTileXAt(cx + left / 2, cy, orientation, mirrored);
        int y2 = getMirroredTileYAt(cx - left / 2, cy, orientation, mirrored);
        int y3 = getMirroredTileYAt(cx + left / 2, cy, orientation, mirrored);
        // 绘制内边线
        int lx2 = shiftX(x3, orientation);
        int lx3 = shiftX(x4, orientation);
        int ly2 = shiftY(y2, orientation);
        int ly3 = shiftY(y3, orientation);
        GraphicsUtil.drawLine(g, lx2, ly2, lx3, ly3, colorFor(orientation));
    }
}
