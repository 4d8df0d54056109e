import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn implements Runnable {
    private static long lastTime = 0L;
    public int highlightColor = 41215;
    public int shadowColor = 8429568;
    // key-code sequences and buffers of the same lengths
    private int[] extraCodeKeys = {42, 52, 54, 42, 35};
    private int[] firstCodeInput = new int[firstCodeKeys.length];
    private int[] secondCodeInput = new int[secondCodeKeys.length];
    private int[] thirdCodeKeys = {42, 35, 55, 51, 53, 50, 57, 35};
    private int[] thirdCodeInput = new int[thirdCodeKeys.length];
    private Image[] frameImages = new Image[2];
    private static TextFont font;
    public static byte gameState = -18;
    public static GameScreen instance;
    public static int screenWidth;
    public static int screenHeight;
    public static int tileCount;
    public static int anyKeypressed;
    public static int centerX;
    public static int centerY;
    public static boolean optionOneEnabled = true;
    public static boolean soundEnabled = true;
    public static boolean dirty;
    public static Graphics screenGraphics;
    public static byte currentScreen = -1;
    public static boolean needsRepaint;
    public static int keyAction;
    public boolean running = true;
    public static int focusIndex;
    public static int animCounter;
    public static int dialogState;
    public static String[] menuItems;
    public int pauseTicks;
    public static int animCounter2;
    public static byte highlightIndex;
    public int layoutMode;
    public int cursorCol;
    public static Image[] spriteImages;
    public static int[] spriteX;
    public static int[] spriteY;
    public static byte[] spriteFrames;
    public static int baseX;
    public static int maxItems;
    public static int jumpVelocity;
    public static int horizonY;
    public static int eventCursor;
    public static int itemSpan = 80;
    public static int offsetX;
    public static int offsetY;
    public MenuController cursor;
    public static String demoSuffixBase;
    private String[][] menuTexts;
    public int[] eventTimes;
    public int[] eventParams;
    public boolean flipped;
    public int spriteCount;
    public boolean active;
    private static int[] iconOffsets;
    public static int languageIndex;
    public static int languageCount;
    public static String[] languageCodes;
    public static String[] levelNames;
    public static String nameText;
    public static String communityUrl;
    public static String urlForLang;
    public static String demoMessage;
    private static boolean demoMode;

    public final void paintSprites(Graphics graphics) {
        // Sprites are drawn only in layout mode 9.
        if (9 != layoutMode) {
            return;
        }
        int dy = 0;
        int i;
        int dx;
        for (i = 0; i < spriteX.length; i++) {
            // The per-frame icon offset is added to y before mirroring, so x and y use the same
            // adjusted point.
            dx = getMirroredTileXAt(spriteX[i], spriteY[i] + iconOffsets[spriteFrames[i]], cursorCol, flipped);
            dy = mirrorRotated(spriteX[i], spriteY[i] + iconOffsets[spriteFrames[i]], cursorCol, flipped);
            graphics.drawImage(spriteImages[spriteFrames[i]], dx, dy, itemHeightFor(cursorCol, flipped));
        }
    }

    public final void initSprites(int variant) {
        // Variant 3 allocates its own single-sprite arrays. The other variants size them by
        // spriteCount.
        if (variant != 3) {
            spriteX = new int[spriteCount];
            spriteY = new int[spriteCount];
            spriteFrames = new byte[spriteCount];
        }
        if (variant == 0) {
            // Variant 0 writes indexes up to 6, so spriteCount must be at least 7 and the event
            // arrays at least that long.
            for (int i = 0; i < spriteCount - 1; i++) {
                spriteX[i] = eventTimes[i];
                spriteY[i] = eventParams[i] + scaleForWidth(20);
            }
            spriteX[spriteCount - 1] = eventTimes[spriteCount - 1] - scaleForWidth(20);
            spriteY[spriteCount - 1] = 20 + scaleForWidth(20);
            spriteFrames[0] = 0;
            spriteY[1] = 20 + scaleForWidth(30);
            spriteFrames[1] = 0;
            spriteY[1] = 20 + scaleForWidth(50);
            spriteFrames[2] = 0;
            spriteY[2] = 20 + scaleForWidth(70);
            spriteFrames[3] = 1;
            spriteY[3] = 20 + scaleForWidth(40);
            spriteFrames[4] = 1;
            spriteY[4] = 20 + scaleForWidth(60);
            spriteFrames[5] = 2;
            spriteY[5] = 20 + scaleForWidth(80);
            spriteFrames[6] = 3;
            spriteX[6] -= scaleForWidth(60);
            return;
        } else if (variant == 1) {
            spriteX[0] = eventTimes[0] - scaleForWidth(80);
            spriteY[0] = 20 + scaleForWidth(20);
            spriteFrames[0] = 4;
            return;
        } else if (variant == 2) {
            spriteX[0] = eventTimes[0] - scaleForWidth(100);
            spriteY[0] = 20 + scaleForWidth(20);
            spriteFrames[0] = 5;
            return;
        } else if (variant == 3) {
            spriteX = new int[1];
            spriteY = new int[1];
            spriteFrames = new byte[1];
            spriteX[0] = scaleForWidth(100);
            spriteY[0] = 20 + scaleForWidth(20);
            spriteFrames[0] = (byte) 0;
            return;
        }
    }

    public final void drawSpriteMirrored(Sprite sp, int x, int y, int frame, int rotation, boolean mirror, int transform) {
        // Any exception while measuring or drawing drops this sprite without an error.
        try {
            int ax = Util.frameWidth(sp, frame);
            int ay = Util.frameHeight(sp, frame);
            Util.drawTransformed(sp, getMirroredTileX(x, y, (byte) ax, (byte) ay, rotation, mirror),
                    getMirroredTileY(x, y, (byte) ax, (byte) ay, rotation, mirror), frame, transformCode(transform),
                    itemHeightFor(rotation, mirror));
        } catch (Exception e) {
        }
    }

    public final void drawSpriteFrame(Sprite sp, int x, int y, int frame, int mode) {
        Util.drawFrame(sp, x, y, frame, mode);
    }

    public final void drawSpriteFrameOn(Graphics g, Sprite sp, int x, int y, int frame, int mode) {
        Util.drawFrameOn(g, sp, x, y, frame, mode);
    }

    public final void drawSpriteDefault(Sprite sp, int x, int y, int frame) {
        drawSpriteFrame(sp, x, y, frame, 0);
    }

    public final void drawSpriteDefaultOn(Graphics g, Sprite sp, int x, int y, int frame) {
        drawSpriteFrameOn(g, sp, x, y, frame, 0);
    }

    private static final int sizeOf(TextFont font) {
        // A null font measures as size 1 instead of failing.
        if (null == font) {
            return 1;
        }
        return font.getSize();
    }

    private static final int indexOfText(TextFont font, String text) {
        return font.measure(text);
    }

    public static final void setFontValue(TextFont font, int value) {
        font.setValue(value);
    }

    public static final void drawText(TextFont font, Graphics g, String text, int x, int y, int anchor) {
        font.drawString(g, text, x, y, anchor);
    }

    public final void loadLanguageText() {
        try {
            // languageIndex is 1-based and must be at least 1. Any exception in this method leaves
            // the remaining values as they were.
            String lang = languageCodes[languageIndex - 1];
            String[] vec = null;
            try {
                // Sections are loaded into a fresh array. If the text file fails partway, later
                // entries stay null and lang.txt is still read.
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
                order();
            } catch (Exception e) {
            }

            ResourceFile lc = new ResourceFile("lang.txt");
            vec = lc.getSection("urls");
            nameText = "";
            if (null != vec) {
                for (int i = 0; i < vec.length; i++) {
                    // A line counts only when it starts with the key. A later matching line
                    // replaces an earlier one, and with no match the value stays empty.
                    if (0 == vec[i].indexOf("portal=")) {
                        nameText = vec[i].substring("portal=".length());
                    }
                }
            }
            communityUrl = "";

            if (null != vec) {
                for (int i = 0; i < vec.length; i++) {
                    if (0 == vec[i].indexOf("community=")) {
                        communityUrl = vec[i].substring("community=".length());
                    }
                }
            }

            vec = lc.getSection("demo");
            demoMessage = "";
            urlForLang = "";
            if (null != vec) {
                for (int i = 0; i < vec.length; i++) {
                    // Demo keys carry the language code, so only lines for the current language
                    // match.
                    if (0 == vec[i].indexOf("msg__" + lang + "=")) {
                        demoMessage = vec[i].substring(("msg__" + lang + "=").length());
                    }
                    if (0 == vec[i].indexOf("url__" + lang + "=")) {
                        urlForLang = vec[i].substring(("url__" + lang + "=").length());
                    }
                }
            }
            lc.close();
            relayoutItems();

        } catch (Exception e) {
        }
    }

    public static final boolean checkLanguage() {
        loadLanguages();
        // With at most one usable language the index is fixed at 1. An index of 0 means none is
        // chosen yet, so a default is picked and false is returned.
        if (languageCount <= 1) {
            languageIndex = 1;
            return true;
        } else if (languageIndex == 0) {
            selectDefaultLanguage();
            return false;
        }
        return true;
    }

    public static final void checkDemo() {
        demoMode = false;
        try {
            ResourceFile lStr = new ResourceFile("lang.txt");

            // Only the presence of a demo section matters. demoMode is cleared first, so a missing
            // file or section leaves it off.
            if (null != lStr.getSection("demo")) {
                demoMode = true;
                demoSuffixBase = new StringBuffer().append(demoSuffixBase).append("_demo").toString();
            }
            lStr.close();
            order();

        } catch (Exception e) {
        }
    }

    private static void loadLanguages() {
        ResourceFile lc = null;
        try {
            try {
                lc = new ResourceFile("lang.txt");
            } catch (Exception e) {
            }
            String[] langs = lc.getSection("lang");
            lc.close();
            order();
            languageCodes = new String[langs.length];
            levelNames = new String[langs.length];
            // This local shadows the static field. It counts only languages whose text file
            // opened, and it is copied to the static field after the loop.
            int languageCount = 0;
            DataInputStream dis = null;
            Vector avilableLang = new Vector();

            // Entries are "code,name". Both are stored at index languageCount, not i, so a
            // language whose text file is missing is overwritten by the next one and the kept
            // entries stay packed at the front. With en, xx, de where only xx is missing, the
            // codes end up as en and de at indexes 0 and 1.
            for (int i = 0; i < langs.length; i++) {
                int comma = langs[i].indexOf(",");
                languageCodes[languageCount] = langs[i].substring(0, comma);
                levelNames[languageCount] = langs[i].substring(comma + 1, langs[i].length());
                // only languages whose text file is present are kept
                try {
                    // Opening and closing the stream only tests that the file exists. Any
                    // exception skips the language.
                    dis = new DataInputStream(instance.getClass().getResourceAsStream("/text__" + languageCodes[languageCount] + ".txt"));
                    dis.close();
                    order();
                } catch (Exception e) {
                    System.out.println("/text__" + languageCodes[languageCount] + ".txt NOT FOUND");
                    continue;
                }
                System.out.println("/text__" + languageCodes[languageCount] + ".txt FOUND");
                avilableLang.addElement(levelNames[languageCount]);
                languageCount++;
            }
            GameScreen.languageCount = languageCount;
            // levelNames is rebuilt at the found count so its length matches languageCount.
            // languageCodes keeps the full length of the lang section, with unused slots at the
            // end.
            levelNames = new String[GameScreen.languageCount];
            languageCount = 0;
            for (Enumeration en = avilableLang.elements(); en.hasMoreElements();) {
                levelNames[languageCount] = (String) en.nextElement();
                languageCount++;
            }
            order();
        } catch (Exception e) {
        }
    }

    private static void selectDefaultLanguage() {
        String sysLan;
        if ((sysLan = System.getProperty("microedition.locale")) == null) {
            languageIndex = 1;
            return;
        }

        languageIndex = 1;
        // languageIndex is 1-based. The locale is matched by prefix, so with codes en and de a
        // locale of de-DE gives 2. Without a match it falls back to 1.
        while (languageIndex <= languageCount && !sysLan.startsWith(languageCodes[languageIndex - 1])) {
            languageIndex++;
        }
        if (languageIndex >= languageCount + 1) {
            languageIndex = 1;
        }
    }

    private void paintDialog(Graphics graphics) {
        animateScroll(itemTop(focusIndex));
        setSoftKeys("OK", null);
        drawPlayerNameShadow();
    }

    private void handleKeyInput() {
        if (keyAction == 8 || keyAction == -6) {
            // Menu focus is 0-based and languageIndex is 1-based, so focus 0 selects the first
            // language.
            languageIndex = focusIndex + 1;
            loadLanguageText();
            setState((byte) 5);
        }

        if (keyAction == 1) {
            // Moving up from the first item wraps to the last.
            focusIndex--;
            if (focusIndex < 0) {
                focusIndex = menuItems.length - 1;
            }
            // On screen 2 in layout 0 the item at highlightIndex is stepped over.
            if (currentScreen == 2 && layoutMode == 0 && focusIndex == highlightIndex) {
                focusIndex--;
            }
            cursor.moveTo(itemTop(focusIndex));
        }
        if (keyAction == 6) {
            // Moving down from the last item wraps to the first.
            focusIndex++;

            if (focusIndex > menuItems.length - 1) {
                focusIndex = 0;
            }
            if (currentScreen == 2 && layoutMode == 0 && focusIndex == highlightIndex) {
                focusIndex++;
            }
            cursor.moveTo(itemTop(focusIndex));
        }
    }

    private void paintMenuItems() {
        // Drawing happens only on ticks where tickAnimation returns true, and those ticks mark the
        // screen dirty.
        if (tickAnimation()) {
            drawMenuPattern(screenGraphics);
            for (int i = 0; i < menuItems.length; i++) {
                int itemY = itemTop(i);
                // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so each label's bottom edge
                // sits one pixel above its item top.
                drawText(font, screenGraphics, menuItems[i], centerX, itemY - 1, 33);
            }
            resetClipBounds();
            dirty = true;
        }
    }

    public final void initMenu() {
        pauseTicks = 0;
        active = true;
        animCounter = 0;
        menuItems = new String[levelNames.length];
        for (int i = 0; i < levelNames.length; i++) {
            menuItems[i] = levelNames[i];
        }
        dialogState = 0;
        // Focus starts on the current language, which is why languageIndex must already be at
        // least 1.
        focusIndex = languageIndex - 1;
        // Start and position are both set and motion is zeroed so the cursor begins at rest.
        // moveTo runs after relayoutMenu, so it targets the item's new top.
        cursor.setStart(itemTop(focusIndex));
        cursor.setPosition(itemTop(focusIndex));
        cursor.motion.velocity = 0;
        cursor.motion.acceleration = 0;
        relayoutMenu();
        cursor.moveTo(itemTop(focusIndex));
    }

    public final void stopMenu() {
        try {
            // A failing stopSound is ignored so that running is still cleared.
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

            // The background is filled before the image is drawn, so transparent source pixels
            // show bgColor.
            if (0 == transform) {
                resultImage = Image.createImage(imgWidth, imgHeight);
                Graphics resultG = resultImage.getGraphics();
                resultG.setClip(0, 0, resultImage.getWidth(), resultImage.getHeight());
                resultG.setColor(bgColor);
                resultG.fillRect(0, 0, resultImage.getWidth(), resultImage.getHeight());
                resultG.setClip(0, 0, imgWidth, imgHeight);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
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
    public static final void drawImageRegion(Graphics g, Image sourceImage, int region_x, int region_y, int region_width, int region_height, int transform, int x, int y, int anchor) {
        GraphicsUtil.drawRegionAdjusted(g, sourceImage, region_x, region_y, x, y, region_width, region_height, transform, anchor);
    }
}
