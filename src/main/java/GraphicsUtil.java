/*
 * Static MIDP drawing helpers: fills, lines and frames in a given colour that restore the caller's
 * colour, drawing a window of an image, and drawRegion with per-device position correction.
 * probeOrientation draws a marked pixel through a rotated drawRegion and records in three static
 * flags where it lands. drawRegionAdjusted reads those flags and shifts coordinates before
 * drawing. So the probe must run before adjusted draws are corrected; until then all flags are
 * false and calls pass straight through to drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GraphicsUtil {
  /**
   * The three flags are written only by probeOrientation and read by drawRegionAdjusted; at most
   * one of them is true after a probe.
   */
  public static boolean rotated90 = false; 
  public static boolean rotated270 = false; 
  public static boolean probeFailed = false;

  /**
   * Both -2 and -1 select white; any other value goes to setColor(int) as 0xRRGGBB, whose high
   * byte MIDP ignores.
   */
  public static final void setPaintColor(Graphics g, int color) {
    switch(color) {
    case -2:
      g.setColor(255, 255, 255);
      return;
    case -1:
      g.setColor(255, 255, 255);
      return;
    default:
      g.setColor(color);
    }
  }

  /**
   * Fills from the origin with white (colour -2), then restores the caller's colour.
   */
  public static final void clearRect(Graphics g, int width, int height) {
    int oldColor = g.getColor();
    setPaintColor(g, -2);
    g.fillRect(0, 0, width, height);
    g.setColor(oldColor);
  }

  /**
   * A null image draws nothing; anchor 0 is MIDP's TOP|LEFT default.
   */
  public static final void drawImageIfPresent(Graphics g, int x, int y, Image img) {
    if(null != img) {
      g.drawImage(img, x, y, 0);
    }

  }

  public static final void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
    g.drawImage(img, x, y, anchor);
  }

  /**
   * Shows a renderWidth x renderHeight window of img, taken at (clipOffsetX, clipOffsetY) inside
   * it; e.g. offsets 16,0 with a 16x16 window show the second tile of a strip. Only five anchor
   * combinations are converted to top-left. Any other non-zero anchor prints a message and is
   * drawn as top-left. Halving uses integer division, so a width of 5 shifts by 2.
   */
  public static final void drawClipImage(Graphics g, Image img, int renderX, int renderY,
      int renderWidth, int renderHeight, int clipOffsetX, int clipOffsetY, int anchor) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    if (anchor!= 0) {
      if (anchor== (Graphics.HCENTER | Graphics.VCENTER)) {
        renderX -= (renderWidth /2);
        renderY -= (renderHeight /2);
      } else if (anchor== (Graphics.HCENTER | Graphics.TOP)) {
        renderX -= (renderWidth /2);
      } else if (anchor== (Graphics.RIGHT | Graphics.TOP)) {
        renderX -= renderWidth;
      } else if (anchor== (Graphics.HCENTER | Graphics.BOTTOM)) {
        renderX -= (renderWidth /2);
        renderY -= renderHeight;
      } else if (anchor== (Graphics.VCENTER | Graphics.LEFT)) {
        renderY -= (renderHeight /2);
      }else
      {
          System.out.println(" error, no support anchor. drawClipImage===============");
          
      }
    }
    // The clip is replaced by the window for this one draw and put back afterwards.
    g.setClip(renderX, renderY, renderWidth, renderHeight);
    // Shifting by the offsets puts image point (clipOffsetX, clipOffsetY) at the window's top-left
    // corner.
    g.drawImage(img, renderX - clipOffsetX, renderY - clipOffsetY, 0);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

	// Draws a single marked pixel through drawRegion with a 90 degree rotation and checks
	// where it lands, to detect how this device applies drawRegion transforms.
	public static final void probeOrientation() {
        try {
            rotated90 = false;
            rotated270 = false;
            probeFailed = false;
            // A 3x8 white image with one marker pixel at (2,0) is the test input.
            Image tinyImage = Image.createImage(3, 8);
            Graphics tinyGraphics = tinyImage.getGraphics();
            tinyGraphics.setColor(0xFFFFFF);
            tinyGraphics.fillRect(0, 0, 3, 8);
            tinyGraphics.setColor(0x000000);
            tinyGraphics.fillRect(2, 0, 1, 1);  
            int[] rgb = new int[tinyImage.getWidth() * tinyImage.getHeight()];
            tinyImage.getRGB(rgb, 0, tinyImage.getWidth(), 0, 0, tinyImage.getWidth(), tinyImage.getHeight());
            // The marker's colour is read back, so the comparisons below match whatever pixel
            // format getRGB returns, alpha included.
            int blackColor = rgb[2];
            // The 16x3 target is twice the rotated width, leaving room for output placed too far
            // right.
            Image bigImage = Image.createImage(tinyImage.getHeight() * 2, tinyImage.getWidth());
            Graphics bigGraphics = bigImage.getGraphics();
            bigGraphics.setColor(0xFFFFFF);
            bigGraphics.fillRect(0, 0, bigImage.getWidth(), bigImage.getHeight());
            // TRANS_ROT90 turns 3x8 into 8x3. Anchored TOP|RIGHT at x=8, the result should fill
            // columns 0-7, putting the marker at (7,2), index 2*16+7=39.
            bigGraphics.drawRegion(tinyImage, 0, 0, tinyImage.getWidth(), tinyImage.getHeight(), Sprite.TRANS_ROT90, 8, 0, Graphics.TOP | Graphics.RIGHT);
            rgb = new int[bigImage.getWidth() * bigImage.getHeight()];
            bigImage.getRGB(rgb, 0, bigImage.getWidth(), 0, 0, bigImage.getWidth(), bigImage.getHeight());
            // bigImage is 16x3, so these indices are pixels in its last row
            if (rgb[39] == blackColor || rgb[40] == blackColor) {
                // Marker at index 39, or one pixel right at 40: placement is treated as correct
                // and no correction is needed.
                rotated90 = false;
                rotated270 = false;
                probeFailed = false;
            } else if (rgb[44] == blackColor) {
                // Index 44 is (12,2), five pixels right, i.e. the tiny image's height minus its
                // width.
                rotated90 = true;
                rotated270 = false;
                probeFailed = false;
            } else if (rgb[34] == blackColor) {
                // Index 34 is (2,2), five pixels left. If no index matches, all flags stay false
                // from the reset above.
                rotated90 = false;
                rotated270 = true;
                probeFailed = false;
            }
        } catch (Exception e) {
            // Any failure, e.g. in getRGB or drawRegion, sets probeFailed, and drawRegionAdjusted
            // then draws nothing at all.
            rotated90 = false;
            rotated270 = false;
            probeFailed = true;
        }
    }

    /**
     * Takes the same arguments as Graphics.drawRegion and changes only the position, and for
     * rotated270 the anchor, before drawing.
     */
    public static final void drawRegionAdjusted(Graphics g, Image image,
            int screenx, int screeny, int clipx, int clipy, int clipwidth,
            int clipheight, int transform, int anchor) {
        if (rotated90) {
            if (anchor == (Graphics.BOTTOM | Graphics.LEFT) && transform == Sprite.TRANS_ROT270) {
                screeny = screeny + (clipheight - clipwidth);
            } else if (anchor == (Graphics.TOP | Graphics.RIGHT) && transform == Sprite.TRANS_ROT90) {
                // Example: clip 3x8 at screenx 8 becomes 8-(8-3)=3, cancelling the five-pixel
                // rightward shift measured by the probe.
                screenx = screenx - (clipheight - clipwidth);
            } else if (anchor == (Graphics.BOTTOM | Graphics.RIGHT) && (transform == Sprite.TRANS_MIRROR_ROT90 || transform == Sprite.TRANS_ROT90)) {
                screenx = screenx - (clipheight - clipwidth);
                screeny = screeny + (clipheight - clipwidth);
            } else if (anchor == (Graphics.TOP | Graphics.RIGHT) && transform == Sprite.TRANS_MIRROR_ROT90) {
                // With the mirrored rotation and this anchor the shift goes the other way: screenx
                // + clipwidth - clipheight.
                screenx = screenx + clipwidth;
                screenx -= clipheight;
            } else if (anchor == (Graphics.HCENTER | Graphics.VCENTER) && (transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_ROT270)) {
                // Example: clip 10x4 moves x by 5-2=+3 and y by 2-5=-3.
                screenx = screenx + clipwidth / 2 - clipheight / 2;
                screeny = screeny + clipheight / 2 - clipwidth / 2;
            }
        }
        if (rotated270) {
            // Each anchor is turned into a top-left position by hand. Unrotated transforms use
            // clipwidth x clipheight. For 90/270 transforms the drawn area is clipheight wide and
            // clipwidth tall, so the two are swapped. Example: HCENTER|VCENTER, ROT90, clip 10x4
            // at (50,50): the area is 4x10, so the top-left is (48,45).
            if (anchor == (Graphics.HCENTER | Graphics.VCENTER)) {
                if (transform == Sprite.TRANS_NONE || transform == Sprite.TRANS_ROT180 || transform == Sprite.TRANS_MIRROR || transform == Sprite.TRANS_MIRROR_ROT180) {
                    screenx = screenx - clipwidth / 2;
                    screeny = screeny - clipheight / 2;
                } else if (transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_ROT270 || transform == Sprite.TRANS_MIRROR_ROT90 || transform == Sprite.TRANS_MIRROR_ROT270) {
                    screenx = screenx - clipheight / 2;
                    screeny = screeny - clipwidth / 2;
                }
            } else if (anchor == (Graphics.BOTTOM | Graphics.LEFT)) {
                if (transform == Sprite.TRANS_NONE || transform == Sprite.TRANS_ROT180 || transform == Sprite.TRANS_MIRROR || transform == Sprite.TRANS_MIRROR_ROT180) {
                    screeny = screeny - clipheight;
                } else if (transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_ROT270 || transform == Sprite.TRANS_MIRROR_ROT90 || transform == Sprite.TRANS_MIRROR_ROT270) {
                    screeny = screeny - clipwidth;
                }
            } else if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
                if (transform == Sprite.TRANS_NONE || transform == Sprite.TRANS_ROT180 || transform == Sprite.TRANS_MIRROR || transform == Sprite.TRANS_MIRROR_ROT180) {
                    screenx = screenx - clipwidth;
                } else if (transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_ROT270 || transform == Sprite.TRANS_MIRROR_ROT90 || transform == Sprite.TRANS_MIRROR_ROT270) {
                    screenx = screenx - clipheight;
                }
            } else if (anchor == (Graphics.RIGHT | Graphics.BOTTOM)) {
                if (transform == Sprite.TRANS_NONE || transform == Sprite.TRANS_ROT180 || transform == Sprite.TRANS_MIRROR || transform == Sprite.TRANS_MIRROR_ROT180) {
                    screenx = screenx - clipwidth;
                    screeny = screeny - clipheight;
                } else if (transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_ROT270 || transform == Sprite.TRANS_MIRROR_ROT90 || transform == Sprite.TRANS_MIRROR_ROT270) {
                    screenx = screenx - clipheight;
                    screeny = screeny - clipwidth;
                }
            } else if (anchor == (Graphics.HCENTER | Graphics.BOTTOM)) {
                if (transform == Sprite.TRANS_NONE || transform == Sprite.TRANS_ROT180 || transform == Sprite.TRANS_MIRROR || transform == Sprite.TRANS_MIRROR_ROT180) {
                    screenx = screenx - clipwidth / 2;
                    screeny = screeny - clipheight;
                } else if (transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_ROT270 || transform == Sprite.TRANS_MIRROR_ROT90 || transform == Sprite.TRANS_MIRROR_ROT270) {
                    screenx = screenx - clipheight / 2;
                    screeny = screeny - clipwidth;
                }
            } else if (anchor == (Graphics.HCENTER | Graphics.TOP)) {
                if (transform == Sprite.TRANS_NONE || transform == Sprite.TRANS_ROT180 || transform == Sprite.TRANS_MIRROR || transform == Sprite.TRANS_MIRROR_ROT180) {
                    screenx = screenx - clipwidth / 2;
                } else if (transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_ROT270 || transform == Sprite.TRANS_MIRROR_ROT90 || transform == Sprite.TRANS_MIRROR_ROT270) {
                    screenx = screenx - clipheight / 2;
                }
            } else if (anchor == (Graphics.RIGHT | Graphics.VCENTER)) {
                if (transform == Sprite.TRANS_NONE || transform == Sprite.TRANS_ROT180 || transform == Sprite.TRANS_MIRROR || transform == Sprite.TRANS_MIRROR_ROT180) {
                    screenx = screenx - clipwidth;
                    screeny = screeny - clipheight / 2;
                } else if (transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_ROT270 || transform == Sprite.TRANS_MIRROR_ROT90 || transform == Sprite.TRANS_MIRROR_ROT270) {
                    screenx = screenx - clipheight;
                    screeny = screeny - clipwidth / 2;
                }
            } else if (anchor == (Graphics.LEFT | Graphics.VCENTER)) {
                if (transform == Sprite.TRANS_NONE || transform == Sprite.TRANS_ROT180 || transform == Sprite.TRANS_MIRROR || transform == Sprite.TRANS_MIRROR_ROT180) {
                    screeny = screeny - clipheight / 2;
                } else if (transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_ROT270 || transform == Sprite.TRANS_MIRROR_ROT90 || transform == Sprite.TRANS_MIRROR_ROT270) {
                    screeny = screeny - clipwidth / 2;
                }
            }
            // Anchor 0 keeps the device from applying the anchor a second time. Anchors not
            // handled above, such as TOP|LEFT, keep their coordinates as given.
            anchor = 0;
        }
        // Once the probe has failed, every adjusted draw is skipped.
        if (probeFailed) {
            return;
        }
        g.drawRegion(image, clipx, clipy, clipwidth, clipheight, transform, screenx, screeny, anchor);
    }

  public static final void drawFrameColor(Graphics g, int x, int y, int width, int height, int color) {
    int oldColor = g.getColor();
    setPaintColor(g, color);
    // drawRect covers one pixel more than its size in each direction, so passing width-1 and
    // height-1 outlines exactly width x height pixels; e.g. a width of 10 spans x to x+9.
    g.drawRect(x, y, width - 1, height - 1);
    g.setColor(oldColor);
  }

  /**
   * Fills in the given colour (-1/-2 mean white), then restores the previous colour.
   */
  public static final void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
    int oldColor = g.getColor();
    setPaintColor(g, color);
    g.fillRect(x, y, width, height);
    g.setColor(oldColor);
  }

  /**
   * Draws the line in the given colour, then restores the previous colour so later drawing is
   * unaffected.
   */
  public static final void drawLineColor(Graphics g, int x1, int y1, int x2, int y2, int color) {
    int oldColor = g.getColor();
    setPaintColor(g, color);
    g.drawLine(x1, y1, x2, y2);
    g.setColor(oldColor);
  }
}
