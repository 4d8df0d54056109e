import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * Static helpers for Sprite packs: loading, frame sizes and boxes, and drawing one frame. The
 * first argument is the pack and an int named f is a frame index. A null pack or a frame index
 * outside the pack measures 0 and draws nothing; a released pack keeps its sizes and draws
 * nothing.
 */
public final class LayerUtil {
  /**
   * The default Graphics, which drawFrame and drawTransformed draw on. Set by draw(Graphics).
   */
  private static Graphics boundGraphics;

  /**
   * Reads the pack from the resource name ("/nom.pzx"). A missing or broken file is reported on
   * the console and gives an empty pack with no frames.
   */
  public static final Sprite loadLayer(String name) {
    Sprite sprite = new Sprite();
    InputStream in = null;
    try {
      in = LayerUtil.class.getResourceAsStream(name);
      if (in == null) {
        System.out.println(new StringBuffer().append(" no sprite pack ").append(name).toString());
      } else {
        sprite.read(in);
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer().append(" bad sprite pack ").append(name).append(' ').append(e).toString());
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
        }
      }
    }
    return sprite;
  }

  /**
   * Drops the sheet so it can be collected. The frames stay, so sizes can still be read;
   * loadLayer gives a fresh pack when the images are wanted again.
   */
  public static final void releaseLayer(Sprite s) {
    if (s != null) {
      s.image = null;
    }
  }

  /**
   * Drawn width of frame f, the width of its image region.
   */
  public static final int layerWidth(Sprite s, int f) {
    Sprite.Frame frame = frameOf(s, f);
    return frame == null ? 0 : frame.regionWidth;
  }

  /**
   * Drawn height of frame f, the height of its image region.
   */
  public static final int layerHeight(Sprite s, int f) {
    Sprite.Frame frame = frameOf(s, f);
    return frame == null ? 0 : frame.regionHeight;
  }

  /**
   * frames[f].xOffsets[0], or 0 when the frame has no boxes.
   */
  public static final int getFrameOffsetX(Sprite s, int f) {
    Sprite.Frame frame = frameOf(s, f);
    return frame == null ? 0 : first(frame.xOffsets);
  }

  /**
   * frames[f].yOffsets[0], or 0 when the frame has no boxes.
   */
  public static final int getFrameOffsetY(Sprite s, int f) {
    Sprite.Frame frame = frameOf(s, f);
    return frame == null ? 0 : first(frame.yOffsets);
  }

  /**
   * frames[f].widths[0], or 0 when the frame has no boxes.
   */
  public static final int getFrameWidth(Sprite s, int f) {
    Sprite.Frame frame = frameOf(s, f);
    return frame == null ? 0 : first(frame.widths);
  }

  /**
   * frames[f].heights[0], or 0 when the frame has no boxes.
   */
  public static final int getFrameHeight(Sprite s, int f) {
    Sprite.Frame frame = frameOf(s, f);
    return frame == null ? 0 : first(frame.heights);
  }

  /**
   * Binds g as the Graphics that drawFrame and drawTransformed use.
   */
  public static final void draw(Graphics g) {
    boundGraphics = g;
  }

  /**
   * Draws frame f untransformed on the default Graphics. See drawFrameOn.
   */
  public static final void drawFrame(Sprite s, int x, int y, int f, int anchor) {
    drawFrameOn(boundGraphics, s, x, y, f, anchor);
  }

  /**
   * Draws frame f untransformed on g. The frame's shift moves the point first, then the anchor
   * places the region as GraphicsUtil.drawClipImage does (0, or one of the five anchors it
   * converts).
   */
  public static final void drawFrameOn(Graphics g, Sprite s, int x, int y, int f, int anchor) {
    Sprite.Frame frame = frameOf(s, f);
    if (g == null || frame == null || s.image == null) {
      return;
    }
    GraphicsUtil.drawClipImage(g, s.image, x + frame.shiftX, y + frame.shiftY,
        frame.regionWidth, frame.regionHeight, frame.regionX, frame.regionY, anchor);
  }

  /**
   * Draws frame f on the default Graphics with transform (a MIDP Sprite.TRANS_* value, 0..7).
   * The frame's shift is turned by the same transform and added to (x, y); the anchor then
   * places the transformed region there, as Graphics.drawRegion does. Example: shift (0, -64)
   * under TRANS_ROT90 moves the point 64 pixels right.
   */
  public static final void drawTransformed(Sprite s, int x, int y, int f, int transform, int anchor) {
    Sprite.Frame frame = frameOf(s, f);
    Graphics g = boundGraphics;
    if (g == null || frame == null || s.image == null) {
      return;
    }
    GraphicsUtil.drawRegionAdjusted(g, s.image,
        x + turnedX(transform, frame.shiftX, frame.shiftY), y + turnedY(transform, frame.shiftX, frame.shiftY),
        frame.regionX, frame.regionY, frame.regionWidth, frame.regionHeight, transform, anchor);
  }

  private static Sprite.Frame frameOf(Sprite s, int f) {
    if (s == null || s.frames == null || f < 0 || f >= s.frames.length) {
      return null;
    }
    return s.frames[f];
  }

  private static int first(int[] values) {
    return values == null || values.length == 0 ? 0 : values[0];
  }

  // Where the vector (dx, dy) of the untransformed frame points after the transform. MIDP applies
  // the mirror first and then turns clockwise; y points down.
  private static int turnedX(int transform, int dx, int dy) {
    switch (transform) {
    case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180:
      return dx;
    case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR:
    case javax.microedition.lcdui.game.Sprite.TRANS_ROT180:
      return -dx;
    case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270:
    case javax.microedition.lcdui.game.Sprite.TRANS_ROT270:
      return dy;
    case javax.microedition.lcdui.game.Sprite.TRANS_ROT90:
    case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90:
      return -dy;
    default:
      return dx;
    }
  }

  private static int turnedY(int transform, int dx, int dy) {
    switch (transform) {
    case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR:
      return dy;
    case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180:
    case javax.microedition.lcdui.game.Sprite.TRANS_ROT180:
      return -dy;
    case javax.microedition.lcdui.game.Sprite.TRANS_ROT90:
    case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270:
      return dx;
    case javax.microedition.lcdui.game.Sprite.TRANS_ROT270:
    case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90:
      return -dx;
    default:
      return dy;
    }
  }
}
