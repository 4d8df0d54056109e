import com.hellomoto.fullscreen.FullCn;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn implements Runnable {
   private static long gameTimeMs = 0L;
   public int bgColor1 = 41215;
   public int bgColor2 = 8429568;
   private int[] cheat1Keys = {42, 52, 54, 42, 35};
   private int[] bufA = new int[cheat1Keys.length];
   private int[] cheat2Keys = {42, 35, 55, 50, 51, 57, 54, 55, 53, 51, 35};
   private int[] bufD = new int[keyPattern.length];
   private Image[] cornerImages = new Image[2];
   private static TextFont font;
   public static boolean cheatEnabled = false;
   public static byte OBSTACLE_FIRE = -18;
   public static int screenWidth;
   public static int screenHeight;
   public static int activeCount;
   public static int stageIndex;
   public static int menuIndex;
   public static int selectedIndex;
   public static int pageIndex;
   public static int difficulty2 = 2;
   public static boolean dirty;
   public static Graphics screenGraphics;
   public static Image backgroundImage;
   public static byte explodeState = -1;
   public static byte bonusStage = -1;
   public static int keyAction;
   public static int animCounter;
   public static byte nextState = 100;
   public int anchorX;
   public int layoutMode;
   public int cursorCol;
   public int animFrame2;
   public int offsetW;
   public int fontSize;
   public int heroState;
   public boolean autoScroll;
   public static int hintTimer;
   public static byte playerIndex;
   public static byte doorIndex;
   public static byte exitIndex;
   public boolean ready;
   public static byte activeEntity;
   public static byte shooterSlot;
   public static byte phaseTimer;
   public int bannerState;
   public int bannerHeight;
   public int actionCount;
   public static byte pendingItemIdA;
   public static byte defaultIndex;
   /**
    * Three-step position delay line for the selected slot.
    */
   public static int[] recentX;
   public static int[] recentY;
   public static byte[] recentType;
   public static byte lastType;
   public Sprite hudRenderer;
   public static boolean[] flipFlags;
   public static Image buttonImage;
   public static Image[] digitImages = new Image[10];
   public static Image[] spriteImages;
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
   public static int combo;
   public static int frameCounter;
   public static int bonus;
   public static int menuFocus;
   public static int idleCount;
   public static int bonusDelay;
   public static int bestScore;
   public static int levelWithBest;
   public static int bestCombo;
   public static byte difficulty;
   public static int maxItems;
   public static String[] lines;
   public static boolean hasEffect;
   public static byte effectStage;
   public static int eventCursor;
   /**
    * Entity slot tables, 12 entries each; an entityTypes value of -1 marks a free slot.
    */
   public static byte[] entityTypes;
   public static byte[] entityFrames;
   public static byte[] sequenceTable;
   public static int[] slotX;
   public static int[] slotY;
   public static byte[] entitySpriteIds;
   public static boolean[] entityDead;
   public static byte[] typeToSlot;
   /**
    * Sprite tables, 8 entries each; a kindTable value of -1 marks a free sprite index.
    */
   public static byte[] kindTable;
   public static byte[] entityState;
   public static byte[][] animFrames;
   public static byte[][] animScripts;
   public static byte[] frameCounters;
   public static byte[] currentFrame;
   public static byte[] entityHits;
   public static byte[] frameSpeeds;
   public static int[] effectX;
   public static int[] effectY;
   public static byte[] effectTimer;
   public static byte[] effectType;
   public static Vector textLines;
   public boolean mirrored;
   public static int lineHeight;
   private static int[] iconOffsets;

   public final void drawHud(Graphics g) {
      int w = 0;
      int h = 0;
      // Integer bar length out of 70 pixels: energy 50 gives 35, and values below 2 give 0.
      int barLength = 70 * energy / 100;
      int hudX;
      // Rotations 1 and 3 turn the button image, so its height is the extent along the bar.
      if (0 != this.cursorCol && 2 != this.cursorCol) {
         hudX = 16 + buttonImage.getHeight() / 2;
      } else {
         hudX = 16 + buttonImage.getWidth() / 2;
      }

      int x = this.rotateCoordX(this.offsetW - 70 - hudX, this.fontSize - 8 - 32, this.cursorCol);
      int y = this.rotateCoordY(this.offsetW - 70 - hudX, this.fontSize - 8 - 32, this.cursorCol);
      int mw = barLength;
      int mh = 8;
      // Rotations 1 and 3 draw an upright bar 8 wide. Rotations 1 and 2 move the origin back by
      // the bar length so it grows toward the anchor.
      if (this.cursorCol == 1) {
         y = y - mw;
         mw = 8;
         mh = barLength;
      } else if (this.cursorCol == 2) {
         x = x - barLength;
         y = y - 8;
      } else if (this.cursorCol == 3) {
         x -= 8;
         mw = 8;
         mh = barLength;
      }

      GraphicsUtil.fillRectColor(g, x, y, mw, mh, 0);
      int digitW = 0;
      int digitH = 0;
      // Style index 1 is used only while combo is above bestCombo.
      if (combo > bestCombo) {
         this.drawDigits(g, this.offsetW - 53, this.fontSize - 28, combo, this.cursorCol, false, false, 1);
      } else {
         this.drawDigits(g, this.offsetW - 53, this.fontSize - 28, combo, this.cursorCol, false, false, 0);
      }
   }

   public final void drawSprite(Graphics g, int x, int y, int w, int h, int color, int rotation, boolean drawX, boolean type) {
      int nx = this.getMirroredTileXAt(x, y, rotation, drawX);
      int ny = this.getMirroredTileYAt(x, y, rotation, drawX);
      int nw = w;
      int nh = h;
      // Moves the origin to the rotated rectangle's corner. Rotations 1 and 3 swap width and
      // height; drawX picks the mirrored shifts.
      if (!drawX) {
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

      // type true fills the rectangle; false draws only its outline.
      if (type) {
         GraphicsUtil.fillRectColor(g, nx, ny, nw, nh, color);
      } else {
         GraphicsUtil.drawFrameColor(g, nx, ny, nw, nh, color);
      }
   }

   public final void drawCounter(Graphics g, int offset, boolean dir) {
      // Next rotation clockwise, with 3 wrapping to 0.
      int s = this.cursorCol + 1;
      if (s > 3) {
         s = 0;
      }

      int pos = this.anchorX + this.offsetW - offset;
      // dir measures the position from the far end.
      if (dir) {
         pos = this.offsetW - pos;
      }

      this.drawScrollingBackground(g, 10, pos, 0, s, false);
      int x1 = 0;
      int x2 = 20;
      int y2;
      int y1 = y2 = screenHeight - pos;
      if (s == 1) {
         x1 = x2 = screenWidth - pos;
         y1 = screenHeight - 20;
         y2 = screenHeight;
      } else if (s == 2) {
         x1 = screenWidth - 20;
         x2 = screenWidth;
         y1 = y2 = pos - 1;
      } else if (s == 3) {
         x1 = x2 = pos - 1;
         y1 = 0;
         y2 = 20;
      }

      GraphicsUtil.drawLineColor(g, x1, y1, x2, y2, this.colorFor(this.cursorCol));
      int timerSize = scaleForWidth(10);
      x1 = this.getMirroredTileXAt(offset, 20, this.cursorCol, this.mirrored);
      x2 = this.getMirroredTileXAt(offset + timerSize, 20, this.cursorCol, this.mirrored);
      y1 = this.getMirroredTileYAt(offset, 20, this.cursorCol, this.mirrored);
      y2 = this.getMirroredTileYAt(offset + timerSize, 20, this.cursorCol, this.mirrored);
      x1 = this.shiftX(x1, this.cursorCol);
      x2 = this.shiftX(x2, this.cursorCol);
      GraphicsUtil.drawLineColor(g, x1, this.shiftY(y1, this.cursorCol), x2, this.shiftY(y2, this.cursorCol), this.colorFor(this.cursorCol));
      x1 = this.getMirroredTileXAt(offset - 10, 20, this.cursorCol, this.mirrored);
      x2 = this.getMirroredTileXAt(offset, 20, this.cursorCol, this.mirrored);
      y1 = this.getMirroredTileYAt(offset - 10, 20, this.cursorCol, this.mirrored);
      y2 = this.getMirroredTileYAt(offset, 20, this.cursorCol, this.mirrored);
      x1 = this.shiftX(x1, this.cursorCol);
      x2 = this.shiftX(x2, this.cursorCol);
      GraphicsUtil.drawLineColor(g, x1, this.shiftY(y1, this.cursorCol), x2, this.shiftY(y2, this.cursorCol), 0);
      x1 = this.getMirroredTileXAt(offset, 30, this.cursorCol, this.mirrored);
      x2 = this.getMirroredTileXAt(offset, 20, this.cursorCol, this.mirrored);
      y1 = this.getMirroredTileYAt(offset, 30, this.cursorCol, this.mirrored);
      y2 = this.getMirroredTileYAt(offset, 20, this.cursorCol, this.mirrored);
      x1 = this.shiftX(x1, this.cursorCol + 1);
      x2 = this.shiftX(x2, this.cursorCol + 1);
      GraphicsUtil.drawLineColor(g, x1, this.shiftY(y1, this.cursorCol + 1), x2, this.shiftY(y2, this.cursorCol + 1), 0);
   }

   /**
    * Run initSprites first: the new entitySpriteIds start at 0, not -1, so resetSlots calls
    * clearSprite(0) on each slot and needs kindTable to exist.
    */
   public final void initSlots() {
      entityTypes = new byte[12];
      slotX = new int[12];
      slotY = new int[12];
      entityFrames = new byte[12];
      entitySpriteIds = new byte[12];
      sequenceTable = new byte[12];
      entityDead = new boolean[12];
      this.resetSlots();
   }

   public final void resetSlots() {
      for (int i = 0; i < 12; i++) {
         if (i != defaultIndex) {
            this.clearSlot(i);
         }
      }

      eventCursor = 0;
   }

   public final void clearSlot(int i) {
      // A negative index is ignored, so the -1 from findSlotOfType or findFreeSlot can be passed
      // straight in.
      if (i >= 0) {
         entityTypes[i] = -1;
         sequenceTable[i] = -1;
         // The sprite index is freed before the slot forgets it.
         if (entitySpriteIds[i] != -1) {
            this.clearSprite(entitySpriteIds[i]);
         }

         entitySpriteIds[i] = -1;
         entityDead[i] = false;
      }
   }

   public final void initEffects() {
      effectX = new int[5];
      effectY = new int[5];
      effectTimer = new byte[5];
      effectType = new byte[5];
      this.resetEffects();
   }

   public final void resetEffects() {
      for (int i = 0; i < 5; i++) {
         effectTimer[i] = -1;
      }
   }

   public final void addEffect(int x, int y, byte n) {
      for (int i = 0; i < 5; i++) {
         // A timer of -1 marks a free effect slot. With all 5 busy the new effect is dropped.
         if (effectTimer[i] == -1) {
            effectTimer[i] = 0;
            effectX[i] = x;
            effectY[i] = y;
            effectType[i] = n;
            return;
         }
      }
   }

   public final void updateEffects() {
      for (int i = 0; i < 5; i++) {
         if (effectTimer[i] != -1) {
            // An effect lives 5 ticks and drifts 3 pixels a tick, 15 in all, then frees its slot.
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
            this.drawDigits(g, effectX[i], effectY[i], effectType[i], this.cursorCol, this.mirrored, true, 0);
         }
      }
   }

   // Splits n into decimal digits; drawX reverses their order before drawing.
   public final void drawDigits(Graphics g, int x, int y, int n, int i, boolean drawX, boolean ct, int index) {
      // n must be 0 or more. Values above 999999 keep only their low six digits, because length
      // stops at 6.
      int length = 1;
      if (n > 9) {
         length = 2;
      }

      if (n > 99) {
         length = 3;
      }

      if (n > 999) {
         length = 4;
      }

      if (n > 9999) {
         length = 5;
      }

      if (n > 99999) {
         length = 6;
      }

      int tens = 0;
      int s = 0;
      int digit = 0;
      int imageWidth = 0;
      int imageHeight = 0;
      int[] digits = new int[length];

      // n=305 gives digits 3,0,5 from the top. digits becomes [5,0,3], or [3,0,5] when drawX is
      // set. The draw loop reads from the end, so it draws 3,0,5, or 5,0,3.
      for (int j = length; j > 0; j--) {
         int powered = this.powInt(10, j - 1);
         int value = n % (powered * 10) / powered;
         if (drawX) {
            digits[length - j] = value;
         } else {
            digits[j - 1] = value;
         }
      }

      for (int j = digits.length; j > 0; j--) {
         digit = digits[j - 1];
         if (ct) {
            tens = this.getMirroredTileXAt(x, y, i, drawX);
            s = this.getMirroredTileYAt(x, y, i, drawX);
         } else {
            tens = this.rotateCoordX(x, y, i);
            s = this.rotateCoordY(x, y, i);
         }

         g.drawImage(digitImages[digit], tens, s, 3);
         // Rotations 1 and 3 turn the glyphs, so the next digit moves on by the glyph's height
         // instead of its width.
         if (1 != i && 3 != i) {
            x += digitImages[digit].getWidth() + 1;
         } else {
            x += digitImages[digit].getHeight() + 1;
         }
      }
   }

   public final int powInt(int base, int exp) {
      // exp is expected to be 0 or more; powInt(10,5) is 100000.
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

   public final void drawBackground(Graphics g) {
      GraphicsUtil.drawImageIfPresent(g, 0, 0, backgroundImage);
      this.drawSelection(g);
   }

   public final void updateFrame() {
      // Redraws only when tickAnimation reports a change; menu items are drawn only while
      // animCounter is 0. Key handling runs every call.
      if (this.tickAnimation()) {
         this.drawMenuPattern(screenGraphics);
         this.drawHeader(screenGraphics);
         if (animCounter == 0) {
            this.drawMenuItems(screenGraphics);
         }

         this.resetClipBounds();
         dirty = true;
      }

      this.handleKeyAction();
   }

   public final void startRound() {
      hasEffect = true;
      effectStage = 0;
      this.addTimer(100);
   }

   public final void initSprites() {
      kindTable = new byte[8];
      entityState = new byte[8];
      animFrames = new byte[8][];
      animScripts = new byte[8][];
      frameCounters = new byte[8];
      currentFrame = new byte[8];
      frameSpeeds = new byte[8];
      flipFlags = new boolean[8];
      entityHits = new byte[8];
      this.ready = false;
      this.resetSprites();
   }

   public final void resetSprites() {
      for (int i = 0; i < 8; i++) {
         if (i != pendingItemIdA) {
            this.clearSprite(i);
         }
      }
   }

   public final void clearSprite(int i) {
      kindTable[i] = -1;
      frameCounters[i] = 0;
      entityHits[i] = 0;
   }

   public final int addSprite(byte n, byte justPlayed, int x, int y, byte k) {
      if (n == -1) {
         return -1;
      } else {
         // A free entity slot must exist, and for types 18 and up a free sprite index too; both
         // finders return -1 when full.
         int i = this.findFreeSlot();
         entityTypes[i] = n;
         slotX[i] = x;
         slotY[i] = y;
         sequenceTable[i] = justPlayed;
         // Types 18 and up get their own animated sprite index. Lower types take a fixed frame
         // from typeToSlot.
         if (n >= 18) {
            int j = this.findFreeSpriteIndex();
            entitySpriteIds[i] = (byte)j;
            kindTable[j] = n;
            animFrames[j] = null;
            this.loadAnimation(j, n, k);
            // Type 23 records its slot in playerIndex and its sprite in doorIndex. Type 19 records
            // its slot in exitIndex. Type 18 records its slot in activeEntity and its sprite in
            // shooterSlot.
            if (n == 23) {
               playerIndex = (byte)i;
               doorIndex = (byte)j;
            } else if (n == 19) {
               exitIndex = (byte)i;
            } else if (n == 18) {
               activeEntity = (byte)i;
               shooterSlot = (byte)j;
            }

            flipFlags[j] = false;
         } else {
            entityFrames[i] = typeToSlot[n];
         }

         return i;
      }
   }

   public final int findFreeSlot() {
      for (int i = 0; i < 12; i++) {
         if (entityTypes[i] == -1) {
            return i;
         }
      }

      return -1;
   }

   public final int findFreeSpriteIndex() {
      for (int i = 0; i < 8; i++) {
         if (kindTable[i] == -1) {
            return i;
         }
      }

      return -1;
   }

   public final void initTypeMap() {
      // One entry per type 0..17. Types 7, 8, 9 and 17 stay -1.
      typeToSlot = new byte[18];

      for (int i = 0; i < 18; i++) {
         typeToSlot[i] = -1;
      }

      typeToSlot[0] = 0;
      typeToSlot[1] = 6;
      typeToSlot[2] = 7;
      typeToSlot[3] = 8;
      typeToSlot[4] = 9;
      typeToSlot[5] = 10;
      typeToSlot[6] = 11;
      typeToSlot[9] = -1;
      typeToSlot[17] = -1;
      typeToSlot[10] = 2;
      typeToSlot[11] = 3;
      typeToSlot[12] = 4;
      typeToSlot[13] = 1;
      typeToSlot[14] = 5;
      typeToSlot[15] = 12;
      typeToSlot[16] = 13;
   }

   public final void initRecent() {
      recentX = new int[3];
      recentY = new int[3];
      recentType = new byte[3];
   }

   public final void selectSlot(byte i, int x, int y, byte t) {
      defaultIndex = i;
      // resetSlots keeps the selected slot and resetSprites keeps its sprite index, so the
      // selection survives both resets.
      pendingItemIdA = entitySpriteIds[i];

      // All three delay entries start at the same point, so the slot stays put for the first three
      // shiftRecent calls.
      for (int j = 0; j < 3; j++) {
         recentX[j] = x;
         recentY[j] = y;
         recentType[j] = t;
      }

      lastType = t;
      entityDead[i] = true;
   }

   public final void clearSelection() {
      if (defaultIndex != -1) {
         this.clearSlot(defaultIndex);
         defaultIndex = -1;
         pendingItemIdA = -1;
      }
   }

   public final void deselectSlot() {
      // Needs an active selection; with defaultIndex at -1 this indexes entityDead[-1]. Unlike
      // clearSelection, the slot itself is kept.
      entityDead[defaultIndex] = false;
      defaultIndex = -1;
      pendingItemIdA = -1;
   }

   /**
    * Three-step delay line: the selected slot takes the position recorded three calls ago, and the
    * current cameraBase, cursorY and eventLock join at the back.
    */
   public final void shiftRecent() {
      if (defaultIndex != -1) {
         slotX[defaultIndex] = recentX[0];
         slotY[defaultIndex] = recentY[0];
         byte type = recentType[0];
         // The animation is reloaded only when the replayed type changes on a type 23 entity.
         // Types 3 and 26 use variant 2; every other type uses 1.
         if (type != lastType && entityTypes[defaultIndex] == 23) {
            if (type != 3 && type != 26) {
               this.loadAnimation(pendingItemIdA, (byte)23, (byte)1);
            } else {
               this.loadAnimation(pendingItemIdA, (byte)23, (byte)2);
            }
         }

         lastType = type;

         for (int i = 0; i < 2; i++) {
            recentX[i] = recentX[i + 1];
            recentY[i] = recentY[i + 1];
            recentType[i] = recentType[i + 1];
         }

         recentX[2] = cameraBase;
         recentY[2] = cursorY;
         recentType[2] = (byte)eventLock;
      }
   }

   public final int findSlotOfType(int n) {
      for (int i = 0; i < 12; i++) {
         // Checking >= 0 first means a negative n never matches a free slot.
         if (entityTypes[i] >= 0 && entityTypes[i] == n) {
            return i;
         }
      }

      return -1;
   }

   public final void raiseY() {
      this.heroState = this.heroState + 10;
   }

   // Intro sequence; difficulty holds its state (0..4), and a state change may run on into the next state.
   public final void updateIntro() {
      if (difficulty == 0) {
         cameraBase = cameraBase + 5;
         cursorY = 20;
         if (!this.autoScroll && cameraBase - 60 >= this.anchorX) {
            this.clearSlot(this.findSlotOfType(19));
            int ni = this.addSprite((byte)19, (byte)0, cameraBase, cursorY, (byte)0);
            this.autoScroll = true;
            byte spriteIndex = entitySpriteIds[ni];
            flipFlags[spriteIndex] = true;
         }

         for (int i = 0; i < 12; i++) {
            if (entityTypes[i] < 0) {
               continue;
            }

            if (entityTypes[i] == 23) {
               slotX[i] = cameraBase - 30;
               slotY[i] = cursorY;
            }

            if (entityTypes[i] == 19) {
               slotX[i] = cameraBase - 60;
               slotY[i] = cursorY;
               if (slotX[i] > this.anchorX + this.offsetW) {
                  // Phase 1 runs in this same call, because the checks below are plain ifs.
                  difficulty = 1;
               }
            }
         }
      }

      if (difficulty == 1) {
         // Layout unit is offsetW/7. With offsetW 140, s is 20, and the five sprites sit at -2s,
         // -s, +s, +2s and +3s from cameraBase.
         int s = this.offsetW / 7;
         cameraBase = this.anchorX - this.offsetW + s * 3;

         for (int i = 0; i < 12; i++) {
            if (entityTypes[i] < 0) {
               continue;
            }

            if (entityTypes[i] == 19) {
               slotX[i] = cameraBase - s * 2;
            }

            if (entityTypes[i] == 23) {
               slotX[i] = cameraBase - s * 1;
            }
         }

         this.addSprite((byte)22, (byte)0, cameraBase + s * 1, cursorY, (byte)0);
         this.addSprite((byte)24, (byte)0, cameraBase + s * 2, cursorY, (byte)0);
         this.addSprite((byte)20, (byte)0, cameraBase + s * 3, cursorY, (byte)4);
         // Phase 1 adds its three sprites exactly once, then returns, so phase 2 starts on the
         // next call.
         difficulty = 2;
         return;
      }

      if (difficulty == 2) {
         cameraBase = cameraBase + 5;
         int s = this.offsetW / 7;
         // Scrolling starts at anchorX - offsetW + 3s and stops at anchorX + 3s. That is offsetW
         // pixels at 5 a tick, so 140 pixels take 28 ticks.
         if (cameraBase > this.anchorX + s * 3) {
            cameraBase = this.anchorX + s * 3;
            difficulty = 3;
            // Text is wrapped once here, 30 pixels narrower than the screen, and copied into
            // lines; phase 3 reveals it one line at a time.
            wrapText(textLines, this.getString(905), screenWidth - 30);
            lines = new String[textLines.size()];
            textLines.copyInto(lines);
            maxItems = 0;
         }

         for (int i = 0; i < 12; i++) {
            if (entityTypes[i] < 0) {
               continue;
            }

            if (entityTypes[i] == 19) {
               slotX[i] = cameraBase - s * 2;
            }

            if (entityTypes[i] == 23) {
               slotX[i] = cameraBase - s * 1;
            }

            if (entityTypes[i] == 22) {
               slotX[i] = cameraBase + s * 1;
            }

            if (entityTypes[i] == 24) {
               slotX[i] = cameraBase + s * 2;
            }

            if (entityTypes[i] == 20) {
               slotX[i] = cameraBase + s * 3;
            }
         }

         return;
      }

      if (difficulty == 3) {
         // One more line shows every 5 frames, capped at the line count. A key is accepted once
         // all lines but the last are shown.
         if (this.animFrame2 % 5 == 0) {
            maxItems++;
            if (maxItems > textLines.size()) {
               maxItems = textLines.size();
            }
         }

         if (maxItems >= textLines.size() - 1 && keyAction != 0) {
            difficulty = 4;
            keyAction = 0;
            phaseTimer = 0;
            this.setBannerState(1);
         }
      }

      if (difficulty == 4) {
         phaseTimer++;
         // The first 5 ticks of phase 4 ignore keys, so the key that ended phase 3 cannot also end
         // this one.
         if (phaseTimer > 5 && keyAction != 0) {
            phaseTimer = 0;
            lines = null;
            this.recordScore();
         }
      }
   }

   public final void drawIntroText(Graphics g) {
      if (difficulty == 3) {
         // Only the lines revealed so far are drawn, lineHeight apart starting at y 40.
         for (int i = 0; i < maxItems; i++) {
            this.setFontValue(font, 0);
            this.drawText(font, g, lines[i], 10, 40 + i * lineHeight, 20);
         }
      }
   }

   public final void drawBanner(Graphics g, int type) {
      if (this.bannerHeight != 0) {
         // Bonus stages 1, 3 and 4 always use top and bottom bars.
         if (bonusStage == 1 || bonusStage == 3 || bonusStage == 4) {
            type = 0;
         }

         int rectWidth;
         int rectHeight;
         int rectX;
         int rectY;
         if (type != 0 && type != 2) {
            rectWidth = this.bannerHeight;
            rectHeight = screenHeight;
            int left = 0;
            int top = 0;
            rectX = screenWidth - this.bannerHeight;
            rectY = 0;
         } else {
            rectWidth = screenWidth;
            rectHeight = this.bannerHeight;
            int left = 0;
            int top = 0;
            rectX = 0;
            rectY = screenHeight - this.bannerHeight;
         }

         // Two bars of bannerHeight: top and bottom for types 0 and 2, left and right for any
         // other type.
         GraphicsUtil.fillRectColor(g, 0, 0, rectWidth, rectHeight, 0);
         GraphicsUtil.fillRectColor(g, rectX, rectY, rectWidth, rectHeight, 0);
      }
   }

   public final void updateBanner() {
      if (this.bannerState == 2) {
         // The step shrinks 5,4,3,2 and then stays at 2. From 0 the height runs 5, 9, 12, 14, 16,
         // 18, 20, capped at 20 on the seventh tick.
         this.bannerHeight += this.actionCount;
         this.actionCount--;
         if (this.actionCount < 2) {
            this.actionCount = 2;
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
      // actionCount in this call.
      if (this.bannerState == 1) {
         this.bannerHeight = 0;
         this.bannerState = 2;
      }

      if (this.bannerState == 2) {
         this.actionCount = 5;
      }
   }

   public final void loadImages(int dt) {
      pauseAndCollect();
      if (dt == 3) {
         spriteImages = new Image[1];
         spriteImages[0] = createWrappedTextImage(font, this.getString(1117), this.layoutMode, this.cursorCol, this.mirrored, true);
         // iconOffsets keeps each image's extent along the text: width for rotations 1 and 3,
         // height otherwise.
         if (0 != this.cursorCol && 2 != this.cursorCol) {
            iconOffsets[0] = spriteImages[0].getWidth();
         } else {
            iconOffsets[0] = spriteImages[0].getHeight();
         }
      } else {
         // Images 3 and 4 are built from the same string 1115.
         spriteImages = new Image[6];
         spriteImages[0] = createWrappedTextImage(font, this.getString(1112), this.layoutMode, this.cursorCol, this.mirrored, true);
         spriteImages[1] = createWrappedTextImage(font, this.getString(1113), this.layoutMode, this.cursorCol, this.mirrored, true);
         spriteImages[2] = createWrappedTextImage(font, this.getString(1114), this.layoutMode, this.cursorCol, this.mirrored, true);
         spriteImages[3] = createWrappedTextImage(font, this.getString(1115), this.layoutMode, this.cursorCol, this.mirrored, true);
         spriteImages[4] = createWrappedTextImage(font, this.getString(1115), this.layoutMode, this.cursorCol, this.mirrored, true);
         spriteImages[5] = createWrappedTextImage(font, this.getString(1116), this.layoutMode, this.cursorCol, this.mirrored, true);
         if (0 != this.cursorCol && 2 != this.cursorCol) {
            iconOffsets[0] = spriteImages[0].getWidth();
         } else {
            iconOffsets[0] = spriteImages[0].getHeight();
         }

         if (0 != this.cursorCol && 2 != this.cursorCol) {
            iconOffsets[1] = spriteImages[1].getWidth();
         } else {
            iconOffsets[1] = spriteImages[1].getHeight();
         }

         if (0 != this.cursorCol && 2 != this.cursorCol) {
            iconOffsets[2] = spriteImages[2].getWidth();
         } else {
            iconOffsets[2] = spriteImages[2].getHeight();
         }

         if (0 != this.cursorCol && 2 != this.cursorCol) {
            iconOffsets[3] = spriteImages[3].getWidth();
         } else {
            iconOffsets[3] = spriteImages[3].getHeight();
         }

         if (0 != this.cursorCol && 2 != this.cursorCol) {
            iconOffsets[4] = spriteImages[4].getWidth();
         } else {
            iconOffsets[4] = spriteImages[4].getHeight();
         }

         if (0 != this.cursorCol && 2 != this.cursorCol) {
            iconOffsets[5] = spriteImages[5].getWidth();
         } else {
            iconOffsets[5] = spriteImages[5].getHeight();
         }
      }
   }

   public final void unloadImages() {
      spriteImages = null;
      pauseAndCollect();
   }
}
