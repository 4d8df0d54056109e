import com.hellomoto.fullscreen.FullCn;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: text pages, options and high score screens, the yes/no dialog,
// sprite pack loading and the cached HUD images.
public final class GameScreen extends FullCn implements Runnable
{
    private static long startTime = 0L;
    private static long lastTime = 0L;
    private static long pausedTime = 0L;
    public int primaryColor = 41215;
    public int secondaryColor = 8429568;
    // key codes of the sequence '*', '4', '6', '*', '#'
    private int[] codeSequence = {42, 52, 54, 42, 35};
    private int[] codeInput = new int[charCodes.length];
    private static BitmapFont smallFont;
    private static BitmapFont font;
    private static BitmapFont titleFont;
    public static long savedTime;
    public static boolean gamePaused = false;
    /**
     * Default placement offsets. createArrowImage replaces them with values taken from the arrow
     * image size.
     */
    public static byte hitOffset = -9;
    public static byte hitBase = -18;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;
    public static Graphics backBuffer;
    public static boolean optionOneEnabled = true;
    public static boolean soundEnabled = true;
    public static int difficulty2 = 2;
    public static int playerLevel;
    public static long lastKeyTime;
    public static byte pendingState = -1;
    public static int focusIndex;
    public static int dialogState;
    public static int menuCursor;
    public static int menuSize;
    public int selectedIndex;
    public int contentTop;
    public int helpOffset;
    public static byte defaultIndex;
    public int stageState;
    public int stageIndex;
    public int cursorCol;
    public int loadStatus;
    public int animFrame2;
    public int stageTimer;
    public static int linesPerPage;
    public static int pageNumber;
    public boolean blinkOn;
    public boolean dirtyLayerA;
    public boolean layerActive;
    public boolean dirtyLayerB;
    public boolean dirtyLayerC;
    public static byte bridgeIndex;
    public static int actionCode;
    public int hitSlot;
    public int lastCursorY;
    public static byte pendingItemIdA;
    public static byte pendingItemIdB;
    public static boolean editMode;
    public SpriteLayer heroSprite;
    public SpriteLayer monsterSprite;
    public SpriteLayer hudRenderer;
    public SpriteLayer effectPack;
    public SpriteLayer iconSprites;
    public static Image levelTitleImage;
    public static Image lifeIcon;
    public static Image buttonImage;
    public static Image[] digitImages = new Image[10];
    public static int frameCounter;
    public static int bestScore2;
    public static int saveDate;
    public static int[] extraScores = new int[10];
    public static boolean hasEffect;
    public static int rankIndex;
    public static int eventCursor;
    public String playerName = "";
    public static Vector textLines;
    public boolean dialogConfirmed;
    public boolean mirrored;
    public static int lineHeight;
    private static int bottomMargin;
    public int[] scoreValues;
    public String[] scoreNames;
    public int helpLineCount;
    public int currentPage;
    public int rowsOnPage;
    public int popupAnimHeight = 0;
    public static int languageIndex;
    public static String[] levelNames;

    // Draws the player name with a one pixel outline around it.
    public final void drawOutlinedName()
    {
        String name = this.playerName;

        setFontValue(font, 1);

        // Eight copies in font value 1, each one pixel off the centre point (3, screenHeight - 1),
        // form the outline. The centre copy in value 0 must come last so it lands on top.
        drawText(font, backBuffer, name,             2, screenHeight-2, 36);
        drawText(font, backBuffer, name,             4, screenHeight-2, 36);

        drawText(font, backBuffer, name,             3, screenHeight-2, 36);
        drawText(font, backBuffer, name,             4, screenHeight, 36);

        drawText(font, backBuffer, name,             2, screenHeight, 36);
        drawText(font, backBuffer, name,             3, screenHeight, 36);

        drawText(font, backBuffer, name,             4, screenHeight-1, 36);
        drawText(font, backBuffer, name,             2, screenHeight-1, 36);

        setFontValue(font, 0);
        drawText(font, backBuffer, name,             3, screenHeight-1, 36);
    }

    public final void drawName()
    {
        String name = this.playerName;

        setFontValue(smallFont, 0);
        // Drawn one pixel lower than the centre of drawOutlinedName.
        drawText(smallFont, backBuffer, name,        3, screenHeight, 36);
    }

    public final void drawTextPage(Graphics graphics)
    {
        // Page p shows lines from p * linesPerPage onward and stops early at the end of textLines.
        // Each line's bottom sits one lineHeight lower than the one before.
        for (int line = 0; line < linesPerPage; line++)
        {
            int index;
            if ((index = line + (pageNumber * linesPerPage)) == textLines.size())
            {
                return;
            }

            setFontValue(font, 1);
            drawText(font, graphics, (String) textLines.elementAt(index), 5,      contentTop + (lineHeight * (line + 1)), 36);
        }
    }

    public final void drawPageIndicator(Graphics graphics, int pageCount, int pageIndex)
    {
        // Only drawn for more than one page. The first page shows only the right arrow (frame 9),
        // the last only the left (frame 8), and middle pages show both. The text reads like "2 /
        // 5".
        if (pageCount > 1)
        {
            int arrowOffset = 20;

            // Screens 132 pixels wide or less pull the arrows in to 13.
            if (screenWidth <= 132)
            {
                arrowOffset = 13;
            }

            if(pageIndex == 0)
            {
                drawLayer(iconSprites, centerX + scaleForWidth(arrowOffset),        screenHeight - 7, 9, 3);
            }
            else if(pageIndex + 1 == pageCount)
            {
                drawLayer(iconSprites, centerX - scaleForWidth(arrowOffset),        screenHeight - 7, 8, 3);
            }
            else
            {
                drawLayer(iconSprites, centerX + scaleForWidth(arrowOffset),        screenHeight - 7, 9, 3);
                drawLayer(iconSprites, centerX - scaleForWidth(arrowOffset),        screenHeight - 7, 8, 3);
            }


            setFontValue(font, 0);
            String pageText = (new StringBuffer()).append(Integer.toString(pageIndex + 1)).append(" / ").append(Integer.toString(pageCount)).toString();
            drawText(font, graphics, pageText, centerX, screenHeight, 33);
        }
    }

    public final void drawOptions(Graphics graphics)
    {
        int languageY = 0;
        int labelX =   screenWidth / 2;
        int valueX =   (screenWidth / 2) + 12;

        // Rows follow the menuCursor order: 0 sound, 1 volume, 2 option, 3 difficulty, 4 language.
        // The language row exists only when there are at least two names.
        int soundY = itemY(0, false);

        if(2 <= levelNames.length)
        {
            languageY = itemY(1, false);
        }

        int volumeY = itemY(1, false);

        int optionY = itemY(2, false);

        int difficultyY = itemY(3, false);
        if(2 <= levelNames.length)
        {
            languageY = itemY(4, false);
        }

        int cursorY = itemY(menuCursor, true);
        if(screenWidth <= 132)
        {
            scrollBy(cursorY, 10);
            valueX = (screenWidth / 2) + 8;
        }
        else
        {
            scrollBy(cursorY, 20);
        }

        // offset from an item's y to the baseline of its text
        int textOffset = (lineHeight / 2) + (lineHeight % 2) + 1;

        int soundIcon;

        if(menuCursor == 0)
        {
            setFontValue(font, 0);
            soundIcon = 1;
        }
        else
        {
            setFontValue(font, 1);
            soundIcon = 0;
        }

        drawText(font, graphics, truncateLabel(getString(400)), labelX, soundY + textOffset, 40);

        drawLayer(iconSprites, valueX,        soundY - 4, soundIcon, 6);

        // Icon frame 7 is drawn over the value icon when the setting is off.
        if(! soundEnabled)
        {
            drawLayer(iconSprites, valueX,        soundY - 4, 7, 6);
        }

        String difficultyText = "";

        if(difficulty2 == 1)
        {
            difficultyText = getString(406);
        }
        else if(difficulty2 == 2)
        {
            difficultyText = getString(405);
        }
        else if(difficulty2 == 3)
        {
            difficultyText = getString(404);
        }

        int difficultyWidth = textWidth(font, difficultyText);

        textWidth(font, getString(403));

        int halfLine = lineHeight / 2;

        if(menuCursor == 3)
        {
            setFontValue(font, 0);
            GraphicsUtil.drawFrameColor(graphics, valueX-2 , difficultyY - halfLine, difficultyWidth +4, lineHeight + scaleForWidth(1), 0xffffff);
        }
        else
        {
            setFontValue(font, 1);
            GraphicsUtil.drawFrameColor(graphics, valueX-2 , difficultyY - halfLine, difficultyWidth +4, lineHeight + scaleForWidth(1), 0x000000);
        }

        drawText(font, graphics, truncateLabel(getString(403)), labelX,  difficultyY + textOffset, 40);

        drawText(font, graphics, truncateLabel(difficultyText),  valueX,  difficultyY + textOffset, 36);

        int optionIcon;

        if(menuCursor == 2)
        {
            setFontValue(font, 0);
            optionIcon = 3;
        }
        else
        {
            setFontValue(font, 1);
            optionIcon = 2;
        }

        drawText(font, graphics, truncateLabel(getString(402)), labelX,  optionY + textOffset, 40);

        drawLayer(iconSprites, valueX,        optionY - 4, optionIcon, 6);


        if(! optionOneEnabled)
        {
            drawLayer(iconSprites, valueX,        optionY - 4, 7, 6);
        }


        int barColor = 0xffffff;

        if(menuCursor == 1)
        {
            setFontValue(font, 0);
        }
        else
        {
            setFontValue(font, 1);
            barColor = 0x000000;
        }

        // five level bars, filled up to the current level while sound is on
        for (int bar = 0; bar < 5; bar++)
        {
            // Bar b is filled when b < playerLevel. Level 3 fills bars 0 to 2. Level 0, or sound
            // turned off, leaves all five as outlines.
            if(playerLevel != 0 && soundEnabled)
            {
                if(playerLevel - 1 >= bar)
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


        if(2 <= levelNames.length)
        {
            if(menuCursor == 4)
            {
                setFontValue(font, 0);
            }
            else
            {
                setFontValue(font, 1);
            }

            drawText(font, graphics, truncateLabel(getString(407)), labelX,  languageY + textOffset, 40);
            // languageIndex counts from 1.
            drawText(font, graphics, truncateLabel(levelNames[languageIndex - 1]),  valueX,  languageY + textOffset, 36);
        }
    }

    private String truncateLabel(String text)
    {
        String label = text;

        // Labels wider than half the screen minus 16 are cut to their first five characters plus
        // "...". On a 176 pixel screen the limit is 72 pixels.
        if (((screenWidth / 2) - 16) < textWidth(font, label))
        {
            label = (new StringBuffer()).append(label.substring(0, 5)).append("...").toString();
        }

        return label;
    }

    public final void drawHighScores(Graphics graphics)
    {
        int y = (selectedIndex + 36) + 1;

        int margin = 10;

        // Wide screens put the label and best score on one line with a 10 pixel margin. Narrow
        // ones split them over two lines, right-align the score and use a 2 pixel margin.
        if (scaleForWidth(136) < screenWidth)
        {
            String bestText = (new StringBuffer()).append(getString(300)).append(" ").append(Integer.toString(bestScore2)).toString();
            setFontValue(font, 1);
            drawText(font, graphics, bestText,                      10, y,                     20);
        }
        else
        {
            margin = 2;
            setFontValue(font, 1);
            drawText(font, graphics, getString(300),                2, y,                      20);

            y += lineHeight;

            drawText(font, graphics, Integer.toString(bestScore2),  screenWidth - 2, y,                        24);
        }


        int dateLabelY = y + lineHeight + lineHeight;

        // saveDate is stored as yyyymmdd
        int year = saveDate / 10000;

        int month = (saveDate % 10000) / 100;

        int day = saveDate % 100;

        String dateLabel = getString(301);
        setFontValue(font, 1);
        drawText(font, graphics, dateLabel,                  margin, dateLabelY,                     36);


        // The date is shown as day/month/year.
        String dateText = (new StringBuffer()).append(Integer.toString(day)).append("/").append(Integer.toString(month)).append("/").append(Integer.toString(year)).toString();

        int dateY = dateLabelY + lineHeight;
        setFontValue(font, 1);
        drawText(font, graphics, dateText,                  screenWidth - margin, dateY,                 40);

        int separatorY = dateY + (lineHeight / 2);

        GraphicsUtil.drawLineColor(graphics, margin,                           separatorY - 4,                           screenWidth - margin,          separatorY - 4,           0xffffff);

        int listTop = separatorY + lineHeight;

        int rowX;

        if (scaleForWidth(136) < screenWidth)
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
            // Rows past index 9 are skipped, so the last page can show fewer than rowsOnPage rows.
            if ((index = (currentPage * rowsOnPage) + row) < 10)
            {
                String scoreText = Integer.toString(scoreValues[index]);

                // Every row whose score equals bestScore2 is drawn with font value 0, not just the
                // first one.
                if(scoreValues[index] == bestScore2)
                {
                    int rowY = listTop + (lineHeight * row);

                    setFontValue(font, 0);
                    drawText(font, graphics, Integer.toString(index + 1),      rowX,                       rowY,                      36);

                    drawText(font, graphics, scoreNames[index],                rowX + scaleForWidth(20),  rowY,                      36);

                    drawText(font, graphics, scoreText,                        screenWidth - rowX,        rowY,                      40);
                }
                else
                {
                    int rowY = listTop + (lineHeight * row);

                    setFontValue(font, 1);
                    drawText(font, graphics, Integer.toString(index + 1),      rowX,                       rowY,                      36);

                    drawText(font, graphics, scoreNames[index],                rowX + scaleForWidth(20),   rowY,                      36);

                    drawText(font, graphics, scoreText,                        screenWidth - rowX,         rowY,                      40);
                }
            }
        }


        if (helpLineCount > 1)
        {
            drawPageIndicator(graphics, helpLineCount, currentPage);
        }

    }

    // Builds the score table from the ten built-in entries and the saved scores, sorted high to low.
    public final void initHighScores()
    {
        currentPage = 0;

        if (scaleForWidth(136) < screenWidth)
        {
            rowsOnPage =    (screenHeight - (contentTop + (lineHeight * 3)) - bottomMargin) / lineHeight;
        }
        else
        {
            rowsOnPage =    (screenHeight - (contentTop + (lineHeight * 4)) - bottomMargin) / lineHeight;
        }

        // helpLineCount is the page count for the ten listed rows, rounded up. With screenHeight
        // 208, contentTop 30, lineHeight 15 and bottomMargin 10, the rows come to (208 - 75 - 10)
        // / 15 = 8, giving 10 / 8 = 1 plus one page for the remainder, so 2. If no row fits,
        // rowsOnPage is 0 and this division throws ArithmeticException.
        helpLineCount =   10 / rowsOnPage;

        if ((10 % rowsOnPage) != 0)
        {
            helpLineCount++;
        }

        scoreValues = new int[20];
        scoreNames = new String[20];

        // Eleven names are loaded. Index 10 is the name copied onto every saved score below.
        for(int index = 0; index < 11; index++)
        {
            scoreNames[index] = getString(302 + index);
        }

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
        // extraScores has at most ten.
        for(int index = 0; index < extraScores.length; index++)
        {
            scoreValues[10 + index] = extraScores[index];
            scoreNames[10 + index] = new String(scoreNames[10]);
        }


        // Sorts high to low and swaps names along with values so each pair stays together. Equal
        // scores are never swapped. Only the first ten slots are drawn, so the lowest ten of the
        // twenty drop out.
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

    public final void freeHighScores()
    {
        // The score arrays must be rebuilt with initHighScores before drawHighScores runs again.
        scoreValues = null;
        scoreNames = null;
        refreshCache();
    }

    public final void openDialog(int pMode)
    {
        stopAllSounds();
        dialogConfirmed = false;
        dialogState = pMode;


        popupAnimHeight = 0;

        blinkOn = false;

        int lineCount = 0;

        // Mode 2 uses string 902 and mode 1 uses 901. Any other mode gives zero lines.
        if(dialogState == 2)
        {
            lineCount = splitLines(textLines, getString(902), screenWidth - 20);
        }
        else if(dialogState == 1)
        {
            lineCount = splitLines(textLines, getString(901), screenWidth - 20);
        }

        // The target panel height is one extra line plus 10. Two lines at lineHeight 15 give 55.
        helpOffset =  ((lineCount + 1) * lineHeight) + 10;
    }

    // Draws the yes/no dialog, growing it each frame until it reaches its full height.
    public final void drawDialog(Graphics graphics)
    {
        int panelWidth = screenWidth - 10;



        // Each frame adds 25 and clamps to helpOffset, then adds 2, so the height settles at
        // helpOffset + 2 and stays there. With helpOffset 55 the heights run 27, 54, 57, 57 and so
        // on.
        popupAnimHeight += 25;

        if(popupAnimHeight > helpOffset)
        {
            popupAnimHeight = helpOffset;
        }


        popupAnimHeight +=  2;

        int panelX = (screenWidth - panelWidth) / 2;

        int panelY = centerY -  (popupAnimHeight / 2);

        GraphicsUtil.fillRectColor(graphics, panelX,       panelY,       panelWidth,       popupAnimHeight,      0xc0c0c0);

        GraphicsUtil.drawFrameColor(graphics, panelX,       panelY,       panelWidth,       popupAnimHeight,     0x000000);

        GraphicsUtil.drawFrameColor(graphics, panelX + 1,   panelY + 1,   panelWidth - 2,   popupAnimHeight - 2, 0xffffff);

        // Text and choices appear only once the panel is taller than 25, so the first frame after
        // openDialog shows an empty panel.
        if(popupAnimHeight > 25)
        {
            int lineCount = 0;

            if(dialogState == 2)
            {
                // Wraps at panelWidth - 10, which equals screenWidth - 20, the same width
                // openDialog used to size the panel.
                lineCount = splitLines(textLines, getString(902), panelWidth - 10);
            }
            else if(dialogState == 1)
            {
                lineCount = splitLines(textLines, getString(901), panelWidth - 10);
            }

            lineCount++;

            int textY = panelY + (popupAnimHeight / (lineCount + 1)) + 7;

            for(int line = 0; line < textLines.size(); line++)
            {
                setFontValue(font, 1);
                drawText(font, graphics, (String) textLines.elementAt(line), centerX, textY, 33);
                textY += lineHeight;
            }


            int choiceY = textY + scaleForWidth(2);
            setFontValue(font, 1);
            drawText(font, graphics, "/",               centerX,         choiceY,  33);
            drawText(font, graphics, getString(203),   (centerX - 30),  choiceY,  33);
            drawText(font, graphics, getString(204),   (centerX + 30),  choiceY,  33);

            choiceY -= 3;

            // blinkOn puts the frame around the left choice (string 203); otherwise it goes around
            // the right one (204). The return keeps the two frames from being drawn together.
            if(blinkOn)
            {
                GraphicsUtil.drawFrameColor(graphics,  (centerX - 30) - scaleForWidth(12),  choiceY - lineHeight,  scaleForWidth(25),  lineHeight + 3, 0x000000);
                return;
            }

            GraphicsUtil.drawFrameColor(graphics,  (centerX + 30) - scaleForWidth(12),  choiceY - lineHeight,  scaleForWidth(25),  lineHeight + 3, 0x000000);
        }
    }

    public final void resetGame()
    {
        stageIndex = 0;

        // If no saved game loads, the current state is written so a save exists next time.
        // stageIndex is zeroed first, so it stays 0 unless loadGame sets it.
        if (!loadGame())
        {
            saveGame();
        }


        clearPendingFlags();


        // Picks screen state 5 when focusIndex matches defaultIndex, 1 while still on the first
        // stage, and 0 otherwise.
        if(focusIndex == defaultIndex)
        {
            setScreenState((byte)5);
        }
        else if(stageIndex == 0)
        {
            setScreenState((byte)1);
        }
        else
        {
            setScreenState((byte)0);
        }

        animFrame2 = -1;

        eventCursor = 0;

        editMode = false;

        hitSlot = -1;

        lastCursorY = -1;

        applyPendingAction();



        frameCounter = 0;

        bridgeIndex = -1;
    }

    public final void clearPendingFlags()
    {
        dirtyLayerA = false;

        dirtyLayerB = false;

        dirtyLayerC = false;

        layerActive = false;

        hasEffect = false;

        pendingItemIdA = -1;

        pendingItemIdB = -1;
    }

    private boolean hasPendingFlags()
    {
        // Only the five flags count here. pendingItemIdA and pendingItemIdB are not checked.
        if (!dirtyLayerA && !dirtyLayerB && !dirtyLayerC && !layerActive && !hasEffect)
        {
            return false;
        }

        return true;
    }

    // Frames without offset data get one-entry arrays; negative x offsets are made positive.
    public final void loadHeroSprite()
    {
        heroSprite = LayerUtil.loadLayer("/nom.pzx");



        for(int frame = 0; frame < heroSprite.frames.length; frame++)
        {
            // Frames without offset data get one-entry arrays holding zero, so code reading index
            // 0 still finds a value.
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

        refreshCache();
    }


    public final void loadNpcSprite()
    {
        monsterSprite = LayerUtil.loadLayer("/npc.pzx");



        for(int frame = 0; frame < monsterSprite.frames.length; frame++)
        {
            // Reads xOffsets[0] with no null check, so every frame in this pack must carry offset
            // data. Only the first offset is made positive.
            if(monsterSprite.frames[frame].xOffsets[0] < 0)
            {
                monsterSprite.frames[frame].xOffsets[0] = Math.abs(monsterSprite.frames[frame].xOffsets[0]);
            }
        }

        refreshCache();
    }


    public final void loadObjectSprite()
    {
        hudRenderer = LayerUtil.loadLayer("/obj.pzx");



        for(int frame = 0; frame < hudRenderer.frames.length; frame++)
        {
            if(hudRenderer.frames[frame].xOffsets[0] < 0)
            {
                hudRenderer.frames[frame].xOffsets[0] = Math.abs(hudRenderer.frames[frame].xOffsets[0]);
            }
        }

        refreshCache();
    }


    public final void loadEffectSprite()
    {

        effectPack = LayerUtil.loadLayer("/effect.pzx");


        refreshCache();
    }


    public final int mapPaletteIndex(int pWorld, boolean pLoop)
    {
        int palette = 0;

        // Maps world 0, 1, 2, 3 to palette 0, 6, 3, 5. Any other world gets 0.
        if(0 == pWorld)
        {
            palette = 0;
        }

        if(1 == pWorld)
        {
            palette = 6;
        }

        if(2 == pWorld)
        {
            palette = 3;
        }

        if(3 == pWorld)
        {
            palette = 5;
        }

        return palette;
    }

    // Renders a speech bubble with word-wrapped text and a tail on its lower edge.
    private Image createSpeechBubble(BitmapFont gFont, String message, int bubbleId, int colorIdx, boolean mirror, boolean tailLeft)
    {
        int wrapWidth = scaleForWidth(96);

        // Narrow screens wrap at a scaled 75 instead of 96.
        if(screenWidth <= scaleForWidth(120))
        {
            wrapWidth = scaleForWidth(75);
        }


        String[][] lines = gFont.wrapLines(message, wrapWidth, scaleForWidth(120));

        int maxWidth = 0;

        for (int line = 0; line < lines[0].length; line++)
        {
            if (maxWidth < textWidth(gFont, lines[0][line]))
            {
                maxWidth = textWidth(gFont, lines[0][line]);
            }
        }

        // The bubble is eight pixels wider and taller than the text block. The bottom four rows
        // stay in the background color and hold the tail.
        Image bubble = Image.createImage(maxWidth + 8, (lines[0].length * gFont.height()) + 8);
        Graphics mG = bubble.getGraphics();

        mG.setClip(0, 0, bubble.getWidth(), bubble.getHeight());
        mG.setColor(colorFor(colorIdx));
        // The whole image is first filled with the same color that is later passed to tintImage.
        // The white body then covers everything except the bottom four rows.
        mG.fillRect(0, 0, bubble.getWidth(), bubble.getHeight());

        mG.setColor(0xffffff);
        mG.fillRect(0, 0, bubble.getWidth(), bubble.getHeight() - 4);

        mG.setColor(0x000000);
        mG.drawRect(0, 0, bubble.getWidth() - 1, bubble.getHeight() - 5);

        int tailX = 10;
        // The tail sits 10 pixels from the left edge when tailLeft is set, otherwise 10 pixels
        // from the right.
        if (!tailLeft)
        {
            tailX = bubble.getWidth() - 10;
        }


        // Four white lines fan from tailX..tailX+3 on the border row down to (tailX - 1, bottom).
        // The two black lines then edge the tail at tailX - 1 and tailX + 4.
        mG.setColor(0xffffff);
        mG.drawLine(tailX    , (bubble.getHeight() - 5), (tailX - 1), bubble.getHeight());

        mG.drawLine((tailX +1), (bubble.getHeight() - 5), (tailX -1), bubble.getHeight());

        mG.drawLine((tailX +2), (bubble.getHeight() - 5), (tailX - 1), bubble.getHeight());

        mG.drawLine((tailX +3), (bubble.getHeight() - 5), (tailX -1), bubble.getHeight());


        mG.setColor(0x000000);
        mG.drawLine((tailX - 1), (bubble.getHeight() - 5), (tailX - 1), bubble.getHeight());
        mG.drawLine((tailX + 4), (bubble.getHeight() - 5), (tailX - 1), bubble.getHeight());


        setFontValue(gFont, 1);
        for (int line = 0; line < lines[0].length; line++)
        {
            drawText(gFont, bubble.getGraphics(), lines[0][line], 4, (gFont.height() * line) + 2, 20);
        }

        return  tintImage(bubble, colorFor(colorIdx), mapPaletteIndex(colorIdx, mirror));
    }


    private Image createArrowImage(int arrowId, int colorIdx, boolean mirror)
    {
        Image arrowImage = null;
        try
        {
            String label = getString(1103);

            Image arrow = Image.createImage("/aw.png");
            // Width comes from string 1103 and height is one text line plus the arrow. The arrow
            // is drawn top-centred and the label bottom-centred.
            arrowImage = Image.createImage(textWidth(font, label), lineHeight + arrow.getHeight());
            Graphics graphics = arrowImage.getGraphics();
            graphics.setColor(colorFor(colorIdx));
            graphics.fillRect(0, 0, arrowImage.getWidth(), arrowImage.getHeight());
            setFontValue(font, 1);
            drawText(font, arrowImage.getGraphics(), label, arrowImage.getWidth() / 2, arrowImage.getHeight(), 33);
            arrowImage.getGraphics().drawImage(arrow, arrowImage.getWidth() / 2, 0, 17);
            // Stores the negative half width and height, plus one, for later placement. A 40 by 30
            // image gives -19 and -29. The byte cast keeps these right only for widths up to 259
            // and heights up to 129. If the image fails to build, both keep their earlier values.
            hitOffset = (byte)((-arrowImage.getWidth() / 2) + 1);
            hitBase = (byte)((-arrowImage.getHeight()) + 1);
        }
        catch(Exception _ex) { }
        return tintImage(arrowImage, colorFor(colorIdx), mapPaletteIndex(colorIdx, mirror));
    }


    private void createStageTitle()
    {
        try
        {
            // Builds the title only when loadStatus is 0. The early return also skips the
            // refreshCache call at the end.
            if(0 != loadStatus)
            {
                return;
            }

            // Stage numbers are shown from 1, so stageIndex 0 reads as "<string 1100> 1".
            String title = (new StringBuffer()).append(getString(1100)).append(" ").append(stageIndex + 1).toString();

            Image titleImage = Image.createImage(textWidth(titleFont, title), fontHeight(titleFont) + 2);
            Graphics mG = titleImage.getGraphics();
            mG.setColor(colorFor(cursorCol));
            mG.fillRect(0, 0, titleImage.getWidth(), titleImage.getHeight());


            setFontValue(titleFont, 1);
            drawText(titleFont, titleImage.getGraphics(), title, titleImage.getWidth() / 2, titleImage.getHeight(), 33);

            levelTitleImage = tintImage(titleImage, colorFor(cursorCol), mapPaletteIndex(cursorCol, mirrored));
        }
        catch(Exception _ex)
        {
        }

        refreshCache();
    }


    private void createHudImages(int hudId, int colorIdx, boolean pFlag)
    {
        try
        {
            // The old images are cleared and the cache refreshed before new ones are made. If
            // building fails partway, the images not yet rebuilt stay null.
            lifeIcon = null;
            buttonImage = null;

            for(int digit = 0; digit < 10; digit++)
            {
                digitImages[digit] = null;
            }

            refreshCache();

            lifeIcon = tintImage(Image.createImage("/man.png"), colorFor(colorIdx), mapPaletteIndex(colorIdx, pFlag));


            setFontValue(smallFont, 1);
            for (int digit = 0; digit < 10; digit++)
            {
                Image mergedDigit = Image.createImage(textWidth(smallFont, String.valueOf(digit)), fontHeight(smallFont));
                Graphics mG = mergedDigit.getGraphics();
                mG.setColor(colorFor(colorIdx));
                mG.fillRect(0, 0, mergedDigit.getWidth(), mergedDigit.getHeight());

                // Each digit is drawn with its bottom at the image's full height, so the glyph
                // fills its own image.
                drawText(smallFont, mergedDigit.getGraphics(), String.valueOf(digit), 0, fontHeight(smallFont), 36);
                digitImages[digit] = tintImage(mergedDigit, colorFor(colorIdx), mapPaletteIndex(colorIdx, pFlag));
            }
        }
        catch(Exception _ex)
        {
        }

        refreshCache();
    }

}
