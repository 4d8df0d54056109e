import com.hellomoto.fullscreen.FullCn;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn implements Runnable {

    private static long frameStartMillis = 0L;
    private static long frameTimeB = 0L;
    private static long accumulatedMillis = 0L;
    public int FG_COLOR = 16752640;
    public int BG2_COLOR = 41215;
    public int color2 = 12583040;
    public int frameColor = 8429568;
    private boolean inputLocked = false;
  private boolean cheat1Unlocked = false;
  // Key-code sequences ('*' = 42, '#' = 35, digits = 48..57)
  private int[] cheat1Keys = {
    42, 52, 54, 42, 35
  };
  private int[] bufA = new int[cheat1Keys.length];
  private int[] cheat2Keys = {
    42, 35, 55, 50, 51, 57, 
    54, 55, 53, 51, 35
  };
  private int[] bufB = new int[cheat2Keys.length];
  private int[] codeArrayC = {
    42, 35, 52, 54, 52, 52, 
    55, 55, 57, 35
  };
  private int[] bufC = new int[codeArrayC.length];
  private int[] charCodes = {
    42, 35, 55, 51, 53, 50, 57, 35
  };
  private int[] bufD = new int[charCodes.length];
  private boolean hinted = false;
  private int[] seqE = {
    42, 35, 55, 54, 50, 53, 52, 56, 35
  };
    private boolean flagE = false;
    private boolean demoUnlocked = false;
    private boolean flagG = false;
    private boolean flagH = false;
    private Image[] cornerImages = new Image[2];
    private static TextFont font;
    private static TextFont largeFont;
    public static boolean cheatEnabled = false;
    public static byte hitBase = (byte) (-18);
    public static GameScreen instance;
    public static int screenWidth;
    public static int screenHeight;
    public static int fps;
    public static int centerX;
    public static int centerY;
    public static Graphics backBuffer;
    public static boolean optionOneEnabled = true;
    public static boolean optionTwoEnabled = true;
    public static boolean dirty;
    public static long animationStartMillis;
    public static Graphics screenGraphics;
    public static byte currentScreen = (byte) -1;
    public static byte colorIndexUnset = (byte) (-1);
    public static int initPhase;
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
    public static int counterA;
    public static int animCounter2;
    public int selectedIndex;
    public int lineOffset;
    public static byte highlightIndex;
    public static byte highScoreItem;
    public static byte nameIndex;
    public static byte aboutIndex;
    public static byte SUBMENU_IDX_BACK = 100;
    public static byte emailIndex;
    public static byte aboutItem;
    public static byte exitItem;
    public int layoutMode;
    public int cursorCol;
    public int loadStatus;
    public int animFrame2;
    public int offsetW;
    public static int hintTimer;
    public static int coinCount;
    public static int curValue;
    public static int pageNumber;
    public MediaImage iconSprites;
    public MediaImage activeMenu;
    public MediaImage logoRes;
    public static Image[] titleImages = null;
    public MenuController cursor;
    public String footerText = "";
    public static Vector textLines;
    public int animFrame3 = 0;
    public int stageCount = 12;
    public boolean active;
    public static int lineHeight;
    private static int bottomMargin;
    public int itemHeight = 30;
    private Random r = new Random();
    private static boolean disarmed;
    public static String naText;
    public static String UGES_URL;
    public static String DEMO_URL;
    private static boolean demoMode;

  public final int mirrorRotated(int x, int y, int dir, boolean flip) {
        int py = this.getTileYAt(x, y, dir);
        // Only dirs 1 and 3 mirror vertically when flipped.
        if (flip && (dir == 1 || dir == 3)) {
            py = GameScreen.screenHeight - py;
        }
        return py;
    }

  public final int rotateCoordX(int x, int y, int dir) {
        // Example on 176x208 for point (10, 20): dir 1 gives x 156, dir 2 gives 166, dir 3 gives
        // 20. rotateCoordY must be changed with this method.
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
        // dir 0 and any unlisted dir mirror y: (10, 20) on a 208-high screen gives 188. Dir 1
        // gives 198.
        return GameScreen.screenHeight - y;
    }

  public final int rotationCode(int dir, boolean flip) {
        // dir counts quarter turns, 0..3. Dirs 0 and 2 take flag 0x2000 and dirs 1 and 3 take
        // 0x4000. Example: dir 1 flipped gives 90|16384 = 16474, which transformCode maps to 4.
        int id = dir * 90;
        if (flip) {
            id = dir == 0 || dir == 2 ? (id |= 8192) : (id |= 16384);
        }
        return id;
    }

  public final int itemHeightFor(int dir, boolean flip) {
        int h = 20;
        if (dir == 1) {
            h = 36;
        }
        if (dir == 2) {
            h = 40;
        }
        if (dir == 3) {
            h = 24;
        }
        // A flipped dir takes the unflipped height of the previous dir: flipped 0 uses dir 3's 24,
        // flipped 1 uses dir 0's 20. Dirs outside 0..3 give 20 either way.
        if (flip) {
            if (dir == 0) {
                h = 24;
            } else if (dir == 1) {
                h = 20;
            } else if (dir == 2) {
                h = 36;
            } else if (dir == 3) {
                h = 40;
            }
        }
        return h;
    }

  // Maps a rotation angle (low 12 bits) plus flip flags (0x2000 / 0x4000) to a transform index 0..7
  public final int transformCode(int transformId) {
        int right = 0;
        int trans = transformId & 0xFFF;
        // Only a flip nibble of exactly 0x2000, 0x4000 or both (0x6000) changes the result. Any
        // other bit there, such as 0x1000, skips every flip table. An angle other than
        // 0/90/180/270 always gives 0.
        int flip = transformId & 0xF000;
        int rotation = trans;
        // 90 and 270 are swapped before lookup. With no flip, 90 gives 6 and 270 gives 5. With
        // 0x2000, 90 (8282) gives 7.
        if (rotation == 90) {
            rotation = 270;
        } else if (rotation == 270) {
            rotation = 90;
        }
        right = 0;
        if (rotation == 90) {
            right = 5;
        } else if (rotation == 180) {
            right = 3;
        } else if (rotation == 270) {
            right = 6;
        }
        if (flip == 8192) {
            switch (rotation) {
                case 0: {
                    right = 2;
                    break;
                }
                case 90: {
                    right = 4;
                    break;
                }
                case 180: {
                    right = 1;
                    break;
                }
                case 270: {
                    right = 7;
                }
            }
        } else if (flip == 16384) {
            switch (rotation) {
                case 0: {
                    right = 1;
                    break;
                }
                case 90: {
                    right = 7;
                    break;
                }
                case 180: {
                    right = 2;
                    break;
                }
                case 270: {
                    right = 4;
                }
            }
        } else if (flip == 24576) {
            switch (rotation) {
                case 0: {
                    right = 3;
                    break;
                }
                case 90: {
                    right = 6;
                    break;
                }
                case 180: {
                    right = 0;
                    break;
                }
                case 270: {
                    right = 5;
                }
            }
        }
        return right;
    }

  public final int shiftX(int x, int id) {
        // Ids above 3 count as 0; negative ids pass x through unchanged.
        if (id > 3) {
            id = 0;
        }
        if (id == 3) {
            return x - 1;
        }
        return x;
    }

  public final int shiftY(int y, int id) {
        if (id > 3) {
            id = 0;
        }
        if (id == 2) {
            return y - 1;
        }
        return y;
    }

  public final void drawProgressBar(Graphics g, int item) {
        int x = (GameScreen.screenWidth - 130) / 2;
        // The bar sits 75 px below screen center.
        int y = GameScreen.centerY + 40 - 5;
        y += 40;
        DrawUtil.drawRect(g, x, y, 130, 10, 7190016);
        // Integer division comes first: with 12 stages each step is 10 px, so 12 steps would reach
        // only 120. The last stage is forced to the full 128 inner width.
        int len = 128 / this.stageCount * item;
        if (item == this.stageCount) {
            len = 128;
        }
        int tmpY = 0;
        DrawUtil.fillRect(g, x + 1, y + 1, len, 8, 9624320);
        DrawUtil.fillRect(g, x + 2, y + 1, len - 2, 1, 16777215);
        DrawUtil.fillRect(g, x + 1, y + 2, 1, 6, 16777215);
        DrawUtil.fillRect(g, x + 2, y + 4, len - 2, 1, 9614848);
        DrawUtil.fillRect(g, x + 1 + len, y + 1, 128 - len, 8, 2377984);
    }

  public final void updateScreen() {
        if (GameScreen.initPhase == 0) {
            DrawUtil.clearScreen(GameScreen.screenGraphics, GameScreen.screenWidth, GameScreen.screenHeight);
            this.drawSprite(GameScreen.screenGraphics, this.logoRes, GameScreen.centerX, GameScreen.centerY, 0, 3);
        } else if (GameScreen.initPhase == 1) {
            this.resetClipBounds();
            // Rewinds the loading stages so that advanceStage starts from stage 0.
            this.animFrame3 = 0;
        } else if (this.advanceStage()) {
            // Once loading finishes, screen 101 is started when disarmed is set, otherwise screen
            // 5.
            LayerUtil.flushBuffer(GameScreen.backBuffer);
            if (GameScreen.disarmed) {
                this.startScreen((byte) 101);
            } else {
                this.startScreen((byte) 5);
            }
        }
    }

  // Loads one resource group per call; returns true once all stages are done
  public final boolean advanceStage() {
        if (this.animFrame3 == 0) {
            // textLines is recreated before the title loads, on every pass through stage 0.
            GameScreen.textLines = new Vector();
            this.pauseAndCollect();
            this.loadTitle();
        } else if (this.animFrame3 == 1) {
            this.loadSounds(false);
        } else if (this.animFrame3 == 2) {
            this.loadSounds(true);
        } else if (this.animFrame3 == 3) {
            DrawUtil.init();
        } else if (this.animFrame3 != 5) {
            if (this.animFrame3 == 4) {
                this.loadMainMenu();
            } else if (this.animFrame3 == 6) {
                this.loadLine();
            } else if (this.animFrame3 == 7) {
                this.loadMonsterPack();
            } else if (this.animFrame3 == 8) {
                this.loadNpcPack();
            } else if (this.animFrame3 == 9) {
                this.loadObjectPack();
            } else if (this.animFrame3 != 10) {
                if (this.animFrame3 == 11) {
                    this.loadEffectPack();
                } else if (this.animFrame3 == this.stageCount) {
                    // Returns without incrementing, so every later call keeps returning true.
                    return true;
                }
            }
        }
        this.pauseAndCollect();
        ++this.animFrame3;
        return false;
    }

  public final void refreshIfMenu() {
        if (GameScreen.initPhase == 1) {
            this.resetClipBounds();
        }
    }

  public final void renderIfReady() {
        if (this.tickAnimation()) {
            this.drawMenuPattern(GameScreen.screenGraphics);
            this.drawHeader(GameScreen.screenGraphics);
            if (GameScreen.animCounter == 0) {
                this.drawMenuItems(GameScreen.screenGraphics);
            }
            this.resetClipBounds();
            GameScreen.dirty = true;
        }
    }

  public final boolean tickAnimation() {
        boolean ticked = false;
        // Setting active forces a tick on the very next call, so a freshly built menu draws at
        // once instead of waiting up to 20 calls.
        if (this.active) {
            this.active = false;
            GameScreen.frameTick = 0;
        }
        // While dialogState is nonzero, frameTick is pinned to 10. It then only moves between 10
        // and 11, never returns to 0, and never ticks, so renderIfReady stops redrawing the menu
        // until the dialog closes.
        if (GameScreen.frameTick == 0) {
            ++GameScreen.animFrame;
            if (GameScreen.animFrame > 3) {
                GameScreen.animFrame = 0;
            }
            ticked = true;
        }
        ++GameScreen.frameTick;
        // animFrame advances once every 20 calls and cycles 0..3. colorFor turns that into the
        // background color, so the menu background steps through four colors.
        if (GameScreen.frameTick == 20) {
            GameScreen.frameTick = 0;
        }
        if (GameScreen.dialogState != 0) {
            GameScreen.frameTick = 10;
        }
        return ticked;
    }

  public final void drawTitle() {
        DrawUtil.fillRect(GameScreen.screenGraphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, this.FG_COLOR);
        if (demoMode && GameScreen.screenWidth <= 132) {
            // Anchor 36 is LEFT|BOTTOM, 20 is LEFT|TOP and 3 is HCENTER|VCENTER, so the first two
            // images meet at the same point 13 px right of center.
            GameScreen.screenGraphics.drawImage(GameScreen.titleImages[0], GameScreen.centerX + 13, GameScreen.centerY - 13, 36);
            GameScreen.screenGraphics.drawImage(GameScreen.titleImages[1], GameScreen.centerX + 13, GameScreen.centerY + 13, 20);
            GameScreen.screenGraphics.drawImage(GameScreen.titleImages[2], GameScreen.centerX, GameScreen.centerY, 3);
            this.drawSprite(GameScreen.screenGraphics, this.activeMenu, GameScreen.centerX, GameScreen.screenHeight - 10, 0, 33);
        } else {
            int w2 = LayerUtil.layerWidth(this.activeMenu, 2) / 2;
            int w3 = LayerUtil.layerWidth(this.activeMenu, 1);
            this.drawLayer(GameScreen.screenGraphics, this.activeMenu, GameScreen.centerX - w2 - 10 - w3, GameScreen.centerY - LayerUtil.layerHeight(this.activeMenu, 1) / 2, 1);
            // Layer 2 is centered. Layer 1 ends 10 px left of it.
            this.drawLayer(GameScreen.screenGraphics, this.activeMenu, GameScreen.centerX - w2, GameScreen.centerY - LayerUtil.layerHeight(this.activeMenu, 2) / 2, 2);
            int w4 = LayerUtil.layerWidth(this.activeMenu, 3);
            this.drawLayer(GameScreen.screenGraphics, this.activeMenu, GameScreen.centerX - w2 + 10 + w4, GameScreen.centerY - LayerUtil.layerHeight(this.activeMenu, 3) / 2, 3);
            this.drawSprite(GameScreen.screenGraphics, this.activeMenu, GameScreen.centerX, GameScreen.screenHeight - 10, 0, 33);
            if (demoMode) {
                GameScreen.screenGraphics.drawImage(GameScreen.titleImages[0], GameScreen.centerX + 43, GameScreen.centerY - 36, 36);
                GameScreen.screenGraphics.drawImage(GameScreen.titleImages[1], GameScreen.centerX + 43, GameScreen.centerY + 36, 20);
            }
        }
        this.queueSound(0, true);
    }

  public final int colorFor(int index) {
        int color = this.FG_COLOR;
        if (index == 1) {
            color = this.BG2_COLOR;
        } else if (index == 2) {
            color = this.color2;
        } else if (index == 3) {
            color = this.frameColor;
        }
        return color;
    }

  public final void layoutScreen() {
        if (null != GameScreen.font) {
            GameScreen.lineHeight = this.sizeOf(GameScreen.font);
        }
        GameScreen.centerX = GameScreen.screenWidth >> 1;
        GameScreen.centerY = GameScreen.screenHeight >> 1;
        this.itemHeight = 30;
        this.itemHeight = 55;
        // selectedIndex is the top of the 36 px header band. Tiers: taller than 240 gets 10;
        // 177..240 gets 5; 145..176 gets 5 with smaller rows; 144 or less gets 2.
        if (GameScreen.screenHeight > 176) {
            this.selectedIndex = 10;
            if (GameScreen.screenHeight <= 240) {
                this.selectedIndex = 5;
            }
            this.itemOffset = 40;
        } else if (GameScreen.screenHeight > 144 && GameScreen.screenHeight <= 176) {
            this.selectedIndex = 5;
            this.itemHeight = 25;
            this.itemOffset = 20;
        } else if (GameScreen.screenHeight <= 144) {
            this.selectedIndex = 2;
            this.itemHeight = 25;
            this.itemOffset = 20;
        }
        // Rows are laid out below the header top plus one item height. For a 208 px screen that is
        // 5 + 55 = 60.
        this.lineOffset = this.selectedIndex + this.itemHeight;
        int i = 5;
        if (null != naText && 0 < naText.length()) {
            ++i;
        }
        if (null != UGES_URL && 0 < UGES_URL.length()) {
            ++i;
        }
        // Example: height 208, bottomMargin 0, lineOffset 60 and 5 entries give 148 / 5 = 29 px
        // per row.
        this.rowSpacing = (GameScreen.screenHeight - this.bottomMargin - this.lineOffset) / i;
        int h = this.selectedIndex + 36;
        // This counts the text lines that fit below the 36 px header band. lineHeight must already
        // be nonzero, so the font has to be loaded before the first layout.
        GameScreen.hintTimer = (GameScreen.screenHeight - h - this.bottomMargin) / GameScreen.lineHeight - 1;
    }

  public final void relayoutItems() {
        int i = 5;
        if (null != GameScreen.font) {
            GameScreen.lineHeight = this.sizeOf(GameScreen.font);
        }
        if (null != naText && 0 < naText.length()) {
            ++i;
        }
        if (null != UGES_URL && 0 < UGES_URL.length()) {
            ++i;
        }
        this.rowSpacing = (GameScreen.screenHeight - this.bottomMargin - this.lineOffset) / i;
    }

  public final void relayoutMenu() {
        int i = GameScreen.menuItems.length;
        // Divides by the current row count, so menuItems must be built and non-empty first.
        this.rowSpacing = (GameScreen.screenHeight - this.bottomMargin - this.lineOffset) / i;
    }

  public static final void pauseAndCollect() {
        // Runs between loading steps so each resource group is collected before the next loads. An
        // interrupted sleep is ignored.
        System.gc();
        try {
            Thread.sleep(10L);
        } catch (Exception exception) {
        }
    }

  public final void loadLogo() {
        try {
            // A failed image leaves its slot null. After unloadLogo the array itself is null. The
            // exception that then raises is caught, and the logo layer below still loads.
            this.cornerImages[0] = Image.createImage("/lm_logo1.png");
            this.cornerImages[1] = Image.createImage("/lm_logo2.png");
        } catch (Exception exception) {
        }
        this.logoRes = LayerUtil.loadLayer("/logo.pzx");
        this.pauseAndCollect();
    }

  public final void unloadLogo() {
        this.cornerImages[0] = (this.cornerImages[1] = null);
        this.cornerImages = null;
        LayerUtil.releaseLayer(this.logoRes);
        this.pauseAndCollect();
    }

  public final void loadTitle() {
        this.activeMenu = LayerUtil.loadLayer("/title.pzx");
        if (demoMode) {
            // Narrow screens get a third title image. drawTitle reads index 2 only on those
            // screens and only in demo mode.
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
                        // If any primary image fails, all of them are reloaded from the demo
                        // variant. A second failure leaves the remaining slots as they are.
                        titleImages[i] = Image.createImage(new StringBuffer().append("/title").append(i).append("__demo.png").toString());
                    } } catch (Exception ex) {
                }
            }

        }
        this.pauseAndCollect();
    }

  public final void unloadTitle() {
        this.activeMenu = null;
        if (demoMode) {
            // Title images are released only in demo mode, the only mode that allocates them.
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
            // On failure lineImage keeps its previous value.
            String obj = new StringBuffer().append(" e = ").append(e).toString();
        }
        this.pauseAndCollect();
    }

  public final void startMenu() {
        GameScreen.animCounter = 0;
        this.pauseTicks = 0;
        this.active = true;
        this.buildMenuItems();
    }

  public final void buildMenuItems() {
        this.active = true;
        // This count of 5 plus the optional entries must match the divisor used in layoutScreen
        // and relayoutItems, or rows will not fill the space evenly.
        int numItems = 5;
        int nextIndex = 0;
        if (null != naText && 0 < naText.length()) {
            ++numItems;
        }
        if (null != UGES_URL && 0 < UGES_URL.length()) {
            ++numItems;
        }
        GameScreen.menuItems = new String[numItems];
        GameScreen.menuItems[nextIndex++] = this.getString(0);
        GameScreen.menuItems[(int) nextIndex++] = this.getString(1);
        if (null != UGES_URL && 0 < UGES_URL.length()) {
            GameScreen.menuItems[(int) nextIndex++] = this.getString(2);
        }
        GameScreen.menuItems[nextIndex++] = this.getString(3);
        GameScreen.menuItems[nextIndex++] = this.getString(4);
        if (null != naText && 0 < naText.length()) {
            GameScreen.menuItems[nextIndex++] = this.getString(5);
        }
        GameScreen.menuItems[nextIndex++] = this.getString(6);
        int assignIndex = 1;
        // Row 0 has no named index. The indexes below must follow the same optional-entry order as
        // the strings above. With both optional entries: highlight 1, email 2, aboutItem 3,
        // aboutIndex 4, name 5, highScore 6. With neither: 1, 2, 3, 4.
        GameScreen.highlightIndex = (byte) assignIndex++;
        if (null != UGES_URL && 0 < UGES_URL.length()) {
            // emailIndex and nameIndex are assigned only when their entries exist. Otherwise they
            // keep whatever value they held before.
            GameScreen.emailIndex = (byte) assignIndex++;
        }
        GameScreen.aboutItem = (byte) assignIndex++;
        GameScreen.aboutIndex = (byte) assignIndex++;
        if (null != naText && 0 < naText.length()) {
            GameScreen.nameIndex = (byte) assignIndex++;
        }
        GameScreen.highScoreItem = (byte) assignIndex;
    }

  public final int itemY(int index, boolean flag) {
        int y = 0;
        if (index == 0) {
            // The five slots are itemOffset apart around centerY. With offset 40 and centerY 104
            // they are 44, 84, 124, 164, 204. Other indexes start from 0.
            y = GameScreen.centerY - this.itemOffset / 2 - this.itemOffset;
        } else if (index == 1) {
            y = GameScreen.centerY - this.itemOffset / 2;
        } else if (index == 2) {
            y = GameScreen.centerY + this.itemOffset / 2;
        } else if (index == 3) {
            y = GameScreen.centerY + this.itemOffset / 2 + this.itemOffset;
        } else if (index == 4) {
            y = GameScreen.centerY + this.itemOffset / 2 + this.itemOffset * 2;
        }
        if (GameScreen.screenHeight <= 120) {
            y -= 4;
        } else if (GameScreen.screenHeight <= 132) {
            y -= 8;
        } else if (GameScreen.screenHeight <= 176) {
            y -= 7;
        }
        if (flag) {
            y += 12;
        }
        return y;
    }

  public final int itemTop(int index) {
        // Row 0 sits one full spacing below lineOffset, not on it.
        return this.lineOffset + this.rowSpacing * (index + 1);
    }

  public final void reloadLogo() {
        this.logoRes = LayerUtil.loadLayer("/logo.pzx");
        this.pauseAndCollect();
    }

  public final void releaseLogo() {
        LayerUtil.releaseLayer(this.logoRes);
        this.pauseAndCollect();
    }

  public final void openSubmenu() {
        this.pauseTicks = 0;
        this.active = true;
        GameScreen.focusIndex = 0;
        GameScreen.animCounter = 0;
        this.buildShortMenu();
        // The cursor starts on row 0 of the four-row menu.
        this.cursor.moveTo(this.itemTop(GameScreen.focusIndex));
    }

  public final void buildShortMenu() {
        this.active = true;
        GameScreen.menuItems = new String[4];
        GameScreen.menuItems[0] = this.getString(800);
        GameScreen.menuItems[1] = this.getString(802);
        GameScreen.menuItems[2] = this.getString(803);
        GameScreen.menuItems[3] = this.getString(804);
        // The short menu always has four rows, mapped to fixed indexes 0..3.
        GameScreen.highlightIndex = 0;
        GameScreen.highScoreItem = 2;
        GameScreen.aboutIndex = 1;
        GameScreen.exitItem = 3;
    }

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
        int h = 0;
        int w = 0;
        int xSub = 0;
        // On narrow screens both block grids shift two cells outward, partly past the screen
        // edges.
        if (GameScreen.screenWidth <= scale(132)) {
            xSub = 2;
        }
        // The remainder of a negative nextInt is negative, so abs keeps the index within 0..3.
        int color = colors[Math.abs(this.r.nextInt() % 4)];
        int bg = this.colorFor(GameScreen.animFrame);
        DrawUtil.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, bg);
        DrawUtil.fillRect(g, 0, this.selectedIndex, GameScreen.screenWidth, 36, 0);
        for (int r = 0; r < 3; ++r) {
            for (int c = 0; c < 6; ++c) {
                // Cells are 4 px with a 5 px pitch. Pattern 0 leaves the black band showing, 1
                // paints the background color, and 2 paints the color picked once for this frame.
                int sx = scale(5) * c + scale(1) - scale(5) * xSub;
                int sy = scale(5) * r + scale(2) + this.selectedIndex;
                switch (pattern[0][r][c]) {
                    case 1: {
                        DrawUtil.fillRect(g, sx, sy, scale(4), scale(4), bg);
                        break;
                    }
                    case 2: {
                        DrawUtil.fillRect(g, sx, sy, scale(4), scale(4), color);
                    }
                }
                // The right grid is anchored so that its last cell ends one pitch unit inside the
                // right edge before the narrow-screen shift.
                sx = scale(5) * c + scale(1) + (scale(5) * xSub + GameScreen.screenWidth - (scale(5) * 6 + scale(1)));
                switch (pattern[1][r][c]) {
                    case 1: {
                        DrawUtil.fillRect(g, sx, sy, scale(4), scale(4), bg);
                        break;
                    }
                    case 2: {
                        DrawUtil.fillRect(g, sx, sy, scale(4), scale(4), color);
                    }
                }
            }
        }
    }

  public final void drawHeader(Graphics g) {
        int txtIdx = 100;
        // The comparisons run in this order and the first match wins, so overlapping index values
        // resolve to the earlier text.
        if (GameScreen.animCounter != 0) {
            if (GameScreen.focusIndex == GameScreen.highScoreItem) {
                // Text 103 applies when curValue has reached pageNumber, otherwise 105.
                txtIdx = GameScreen.curValue >= GameScreen.pageNumber ? 103 : 105;
            } else if (GameScreen.focusIndex == GameScreen.aboutIndex) {
                txtIdx = 102;
            } else if (GameScreen.focusIndex == GameScreen.nameIndex) {
                txtIdx = 104;
            } else if (GameScreen.focusIndex == GameScreen.emailIndex) {
                txtIdx = 107;
            } else if (GameScreen.focusIndex == SUBMENU_IDX_BACK) {
                txtIdx = 106;
            } else if (GameScreen.focusIndex == GameScreen.aboutItem) {
                txtIdx = 101;
            }
        }
        this.setFontValue(largeFont, 0);
        // Vertically centers the large font inside the 36 px header band, raised by one pixel.
        this.drawText(largeFont, g, this.getString(txtIdx), GameScreen.centerX, this.selectedIndex + (36 - this.sizeOf(largeFont)) / 2 - 1, 17);
    }

  public final void animateScroll(int to) {
        // Step size grows with screen width: 10, 20 or 30. Each call also adds 10 to pauseTicks.
        if (240 <= GameScreen.screenWidth) {
            this.scrollBy(to, 30);
        } else if (GameScreen.screenWidth <= 132) {
            this.scrollBy(to, 10);
        } else {
            this.scrollBy(to, 20);
        }
    }

  public final void scrollBy(int targetY, int step) {
        this.pauseTicks += 10;
        int threshold;
        int acc = threshold = 0;
        this.cursor.reset();
        this.cursor.moveBy(step);
    }

  public final void drawMenuItems(Graphics g) {
        for (int i = 0; i < GameScreen.menuItems.length; ++i) {
            int y = this.itemTop(i);
            this.prepareText(GameScreen.font, GameScreen.menuItems[i]);
            int hintSub = 0;
            if (GameScreen.currentScreen == 2) {
                // The highlighted row gets font value 2 only on screen 2 with layoutMode 0.
                if (i == GameScreen.highlightIndex && this.layoutMode == 0) {
                    this.setFontValue(GameScreen.font, 2);
                    this.drawText(GameScreen.font, g, GameScreen.menuItems[i], GameScreen.centerX, y, 33);
                } else {
                    this.setFontValue(GameScreen.font, 0);
                    this.drawText(GameScreen.font, g, GameScreen.menuItems[i], GameScreen.centerX, y, 33);
                }
            } else {
                this.setFontValue(GameScreen.font, 0);
                this.drawText(GameScreen.font, g, GameScreen.menuItems[i], GameScreen.centerX, y, 33);
            }
        }
    }

  public final void drawSelection(Graphics g) {
        if (GameScreen.animCounter == 0) {
            this.animateScroll(this.itemTop(GameScreen.focusIndex));
            if (GameScreen.dialogState != 0) {
                this.showDialog(this.getString(200), null);
                this.drawPlayerNameShadow();
                this.drawFooter();
                this.drawPopup(g);
            } else if (GameScreen.currentScreen == 2) {
                this.showDialog(this.getString(200), this.getString(207));
                this.drawPlayerNameShadow();
                this.drawFooter();
            }
            if (GameScreen.currentScreen == 3 && GameScreen.dialogState == 0) {
                this.showDialog(this.getString(200), this.getString(201));
                this.drawPlayerNameShadow();
                this.drawFooter();
            }
        } else {
            if (GameScreen.focusIndex == GameScreen.highScoreItem) {
                this.showDialog(null, this.getString(201));
                this.drawMenuEntries(g);
            } else if (GameScreen.focusIndex == GameScreen.aboutIndex) {
                this.showDialog(this.getString(206), this.getString(201));
                this.drawPlayerNameShadow();
                this.drawSettingsPanel(g);
            } else if (GameScreen.focusIndex == GameScreen.nameIndex) {
                if (null != naText && 0 < naText.length()) {
                    this.showDialog(this.getString(205), this.getString(201));
                    this.drawPlayerNameShadow();
                } else {
                    this.showDialog(null, this.getString(201));
                }
                this.drawMenuEntries(g);
            } else if (GameScreen.focusIndex == GameScreen.emailIndex) {
                if (null != UGES_URL && 0 < UGES_URL.length()) {
                    this.showDialog(this.getString(205), this.getString(201));
                    this.drawPlayerNameShadow();
                } else {
                    this.showDialog(null, this.getString(201));
                }
                this.drawMenuEntries(g);
            } else if (GameScreen.focusIndex == SUBMENU_IDX_BACK) {
                if (null != DEMO_URL && 0 < DEMO_URL.length()) {
                    this.showDialog(this.getString(205), this.getString(201));
                    this.drawPlayerNameShadow();
                } else {
                    this.showDialog(null, this.getString(201));
                }
                this.drawMenuEntries(g);
            } else if (GameScreen.focusIndex == GameScreen.aboutItem) {
                this.drawRecords(g);
                this.showDialog(null, this.getString(201));
            }
            this.drawFooter();
            this.drawPageIndicator(g, GameScreen.coinCount, GameScreen.pageNumber);
        }
    }

  // Draws the footer text with a one-pixel outline around it
  public final void drawFooter() {
        String txt = this.footerText;
        this.setFontValue(GameScreen.font, 1);
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3 - 1, GameScreen.screenHeight - 2, 40);
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3 + 1, GameScreen.screenHeight - 2, 40);
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3, GameScreen.screenHeight - 2, 40);
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3 - 1, GameScreen.screenHeight, 40);
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3 + 1, GameScreen.screenHeight, 40);
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3, GameScreen.screenHeight, 40);
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3 + 1, GameScreen.screenHeight - 1, 40);
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3 - 1, GameScreen.screenHeight - 1, 40);
        this.setFontValue(GameScreen.font, 0);
        // The plain pass comes last so it sits on top of the eight offset passes around
        // (screenWidth - 3, screenHeight - 1).
        this.drawText(GameScreen.font, GameScreen.backBuffer, txt, GameScreen.screenWidth - 3, GameScreen.screenHeight - 1, 40);
    }

}
