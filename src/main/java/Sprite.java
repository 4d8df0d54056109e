import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/*
 * A sprite pack loaded from a .pzx resource by LayerUtil.loadLayer. This is not MIDP's
 * javax.microedition.lcdui.game.Sprite.
 *
 * .pzx layout, big-endian as java.io.DataInputStream reads it:
 *   int     pngLength
 *   byte[]  png                 pngLength bytes: one PNG sheet holding every frame's image
 *   ushort  frameCount
 *   frameCount times:
 *     short regionX, regionY, regionWidth, regionHeight
 *                               the frame's image, a rectangle of the sheet
 *     short shiftX, shiftY      where the region's top-left corner is drawn, relative to the
 *                               point the frame is drawn at, before any transform
 *     ubyte boxCount
 *     boxCount times:
 *       short x, y, width, height
 *                               box i goes to xOffsets[i], yOffsets[i], widths[i], heights[i]
 * A frame with boxCount 0 keeps all four box arrays null.
 */
public final class Sprite {
  /**
   * One entry per frame index. The loaders in GameScreen read and rewrite the box arrays.
   */
  public Frame[] frames = new Frame[0];
  /**
   * The sheet every frame is cut from. releaseLayer sets it to null, after which the frames still
   * answer their sizes but draw nothing.
   */
  Image image;

  public static class Frame {
    /**
     * Boxes of the frame, index 0 being the one the game reads. Null when the frame has none.
     */
    public int[] xOffsets;
    public int[] yOffsets;
    public int[] widths;
    public int[] heights;
    /**
     * The rectangle of the sheet that is drawn for this frame.
     */
    int regionX;
    int regionY;
    int regionWidth;
    int regionHeight;
    /**
     * Offset of the region's top-left corner from the drawing point, in the frame's own
     * untransformed axes (y down).
     */
    int shiftX;
    int shiftY;
  }

  /**
   * Reads a pack in the layout described at the top of this file. Nothing of this object changes
   * unless the whole pack was read and its image created. The stream is not closed here.
   */
  final void read(InputStream in) throws IOException {
    DataInputStream data = new DataInputStream(in);
    byte[] png = new byte[data.readInt()];
    data.readFully(png);
    Frame[] read = new Frame[data.readUnsignedShort()];
    for (int f = 0; f < read.length; f++) {
      Frame frame = new Frame();
      frame.regionX = data.readShort();
      frame.regionY = data.readShort();
      frame.regionWidth = data.readShort();
      frame.regionHeight = data.readShort();
      frame.shiftX = data.readShort();
      frame.shiftY = data.readShort();
      int boxCount = data.readUnsignedByte();
      if (boxCount > 0) {
        frame.xOffsets = new int[boxCount];
        frame.yOffsets = new int[boxCount];
        frame.widths = new int[boxCount];
        frame.heights = new int[boxCount];
        for (int b = 0; b < boxCount; b++) {
          frame.xOffsets[b] = data.readShort();
          frame.yOffsets[b] = data.readShort();
          frame.widths[b] = data.readShort();
          frame.heights[b] = data.readShort();
        }
      }
      read[f] = frame;
    }
    Image sheet = Image.createImage(png, 0, png.length);
    this.frames = read;
    this.image = sheet;
  }
}
