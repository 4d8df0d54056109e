import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The menu selection cursor: a highlight bar across the selected row that glides to its target row
 * and draws itself. Nothing else draws the selection.
 *
 * y values are the ones the menus pass: itemBottom(i) (the bottom edge of row i's text, drawn with
 * HCENTER|BOTTOM) or optionRowY(i, true). The bar covers GameScreen.lineHeight + 4 pixels ending 2
 * pixels below y, so it frames the text line that ends at y. It is filled with the owner's color2 at
 * 3/8 opacity (the main menu's text is already on the screen when the bar is drawn, so an opaque
 * bar would hide it) and outlined in the owner's frameColor.
 *
 * Each painted frame the menu calls reset() and then moveBy(step), which moves the bar and draws it
 * on GameScreen.backBuffer.
 */
public final class MenuController {
  /**
   * y is the bar's current row position. x is the bar's current width: the bar grows from the
   * centre to the full row width, so setting x to 0 makes it open again.
   */
  public static final class Position {
    public int x;
    public int y;
  }

  /**
   * Signed pixels per frame along y. acceleration is what moveBy added to velocity on the last
   * frame.
   */
  public static final class Motion {
    public int velocity;
    public int acceleration;
  }

  public Position position = new Position();
  public Motion motion = new Motion();

  private GameScreen owner;
  /**
   * The y the bar glides to.
   */
  private int target;
  /**
   * The y the current glide began at. The bar speeds up over the first half of the way and slows
   * down over the second.
   */
  private int start;
  /**
   * The see-through fill of a full-width bar, kept while its size and colour stay the same.
   */
  private Image barImage;
  private int barColor;

  public MenuController(GameScreen owner) {
    this.owner = owner;
  }

  /**
   * The main menu passes itemBottom(focusIndex) here when it opens (the row it opens on), so the value
   * is also taken as the start of the glide.
   */
  public final void setItemCount(int value) {
    this.start = value;
  }

  /**
   * The main menu passes itemBottom(focusIndex) here when it opens, so the value is also taken as the
   * row the bar rests on (its target).
   */
  public final void setMaxIndex(int value) {
    this.target = value;
  }

  /**
   * Sets where the current glide began.
   */
  public final void setStart(int y) {
    this.start = y;
  }

  /**
   * Puts the bar at y at once.
   */
  public final void setPosition(int y) {
    this.position.y = y;
  }

  /**
   * Sets the row to glide to. The glide begins where the bar is now and keeps its velocity, so a
   * new target during a glide continues smoothly.
   */
  public final void moveTo(int y) {
    if (y != this.target) {
      this.start = this.position.y;
    }
    this.target = y;
  }

  /**
   * Starts a frame: the acceleration is worked out again by moveBy.
   */
  public final void reset() {
    this.motion.acceleration = 0;
  }

  /**
   * Moves the bar one frame towards its target, by at most step pixels, and draws it. From rest it
   * speeds up by step/4 (at least 1) per frame, and it never moves more than half the remaining
   * distance (rounded up), so it eases into the target row. The width grows by 2*step per frame.
   */
  public final void moveBy(int step) {
    int distance = this.target - this.position.y;
    if (0 == distance) {
      this.motion.velocity = 0;
      this.motion.acceleration = 0;
    } else {
      int direction = (distance > 0) ? 1 : -1;
      int remaining = distance * direction;
      int velocity = this.motion.velocity * direction;
      // A target behind the bar stops it before it turns.
      if (velocity < 0) {
        velocity = 0;
      }
      int travelled = (this.position.y - this.start) * direction;
      int acceleration = 0;
      if (travelled <= remaining || velocity < 1) {
        acceleration = Math.max(1, step / 4);
      }
      velocity += acceleration;
      if (velocity > step) {
        velocity = step;
      }
      if (velocity > (remaining + 1) / 2) {
        velocity = (remaining + 1) / 2;
      }
      this.motion.acceleration = acceleration * direction;
      this.motion.velocity = velocity * direction;
      this.position.y += this.motion.velocity;
    }
    int fullWidth = GameScreen.screenWidth - 8;
    if (this.position.x < fullWidth) {
      this.position.x = Math.min(fullWidth, this.position.x + 2 * step);
    } else {
      this.position.x = fullWidth;
    }
    draw(GameScreen.backBuffer);
  }

  private void draw(Graphics g) {
    if (null == g || this.position.x <= 0) {
      return;
    }
    int height = GameScreen.lineHeight + 4;
    int fullWidth = GameScreen.screenWidth - 8;
    int width = Math.min(this.position.x, fullWidth);
    int x = (GameScreen.screenWidth - width) / 2;
    int y = this.position.y - GameScreen.lineHeight - 2;
    int color = this.owner.color2 & 0xFFFFFF;
    // The see-through fill is an image, made again only when the row size or the colour changes.
    // Drawing an image blends its alpha. drawRGB is not used: MicroEmulator copies its alpha into
    // the target instead of blending it, and throws for pixels outside the target.
    if (null == this.barImage || this.barImage.getWidth() != fullWidth
        || this.barImage.getHeight() != height || this.barColor != color) {
      int[] pixels = new int[fullWidth * height];
      for (int i = 0; i < pixels.length; i++) {
        pixels[i] = 0x60000000 | color;
      }
      this.barImage = Image.createRGBImage(pixels, fullWidth, height, true);
      this.barColor = color;
    }
    g.drawRegion(this.barImage, 0, 0, width, height, Sprite.TRANS_NONE, x, y,
        Graphics.TOP | Graphics.LEFT);
    GraphicsUtil.drawFrameColor(g, x, y, width, height, this.owner.frameColor);
  }
}
