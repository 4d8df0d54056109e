import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A text font in one of several colours ("rows"). Either a bitmap font, loaded from an indexed PNG
 * glyph sheet and a .bin glyph table, or the MIDP system font when load is given nulls.
 *
 * Glyph sheet (.png): one row of glyphs, lineHeight pixels tall, colour type 3 with a PLTE of
 * exactly 2 entries: index 0 is the background (made transparent by tRNS), index 1 the ink.
 *
 * Glyph table (.bin), big-endian as read by DataInputStream:
 *   u8  lineHeight   height of the sheet and of one text line, in pixels
 *   u8  spacing      extra pixels added after every glyph
 *   u16 count        number of glyphs
 *   count times:  u16 char (UTF-16 code), u16 x (left edge in the sheet), u8 width (advance in pixels)
 * A character missing from the table is drawn as '?' (or skipped, with no advance, when '?' is
 * missing too).
 *
 * Each palette row handed to the constructor is a PLTE payload (2 RGB entries, 6 bytes) followed by
 * the big-endian CRC-32 of "PLTE" + payload (4 bytes). The bitmap font makes one sheet image per row
 * by copying the row over the PLTE chunk's payload and CRC; the system font draws in entry 1's colour.
 */
public final class TextFont {
  /**
   * The rows given to the constructor, 10 bytes each.
   */
  private byte[][] palettes;
  /**
   * Index of the row used by drawString. selectPalette selects it.
   */
  private int row = 0;

  /**
   * The system font in use, or null when the bitmap sheets are loaded.
   */
  private Font systemFont;
  /**
   * One glyph sheet per palette row. Null while the system font is in use.
   */
  private Image[] sheets;
  private int lineHeight;
  private int spacing;
  private char[] glyphChars;
  private int[] glyphX;
  private int[] glyphWidth;

  /**
   * Until load reads a glyph sheet the font behaves as the system font, so getSize is never 0.
   */
  public TextFont(byte[][] palettes) {
    this.palettes = palettes;
    this.systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  }

  /**
   * Names have no leading '/' ("sfont.png"); both are read from the jar root. Nulls, or a sheet
   * that fails to load, leave the font on the MIDP system font. Never throws.
   */
  public final void load(String png, String bin) {
    this.sheets = null;
    this.systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    if (null == png || null == bin) {
      return;
    }
    try {
      readTable(ResourceFile.read(bin));
      byte[] pngBytes = ResourceFile.read(png);
      int plte = findPalette(pngBytes);
      Image[] images = new Image[this.palettes.length];
      for (int i = 0; i < this.palettes.length; i++) {
        // The copy keeps the original untouched for the next row. The row replaces the 6 payload
        // bytes and the 4 CRC bytes that follow them.
        byte[] copy = new byte[pngBytes.length];
        System.arraycopy(pngBytes, 0, copy, 0, pngBytes.length);
        System.arraycopy(this.palettes[i], 0, copy, plte, 10);
        images[i] = Image.createImage(copy, 0, copy.length);
      }
      this.sheets = images;
      this.systemFont = null;
    } catch (Exception e) {
      System.out.println("TextFont: " + png + " / " + bin + " not loaded, system font used: " + e);
      this.sheets = null;
    }
  }

  /**
   * Selects the palette row for later drawString calls.
   */
  public final void selectPalette(int row) {
    this.row = row;
  }

  /**
   * Height of one line in pixels (always > 0).
   */
  public final int getSize() {
    if (null != this.systemFont) {
      return this.systemFont.getHeight();
    }
    return this.lineHeight;
  }

  /**
   * Width of text in pixels. At least 1 for non-empty text, because callers use it as an image
   * width.
   */
  public final int measure(String text) {
    if (null == text || 0 == text.length()) {
      return 0;
    }
    int width;
    if (null != this.systemFont) {
      width = this.systemFont.stringWidth(text);
    } else {
      width = 0;
      for (int i = 0; i < text.length(); i++) {
        int g = glyphIndex(text.charAt(i));
        if (g >= 0) {
          width += this.glyphWidth[g] + this.spacing;
        }
      }
    }
    return width < 1 ? 1 : width;
  }

  /**
   * Anchors as in Graphics.drawString, without BASELINE, plus VCENTER (HCENTER|VCENTER = 3 centres
   * the text on x,y).
   */
  public final void drawString(Graphics g, String text, int x, int y, int anchor) {
    if (null == text || 0 == text.length()) {
      return;
    }
    if (null != this.systemFont) {
      // Graphics.drawString rejects VCENTER, so the text is moved up half a line and drawn from
      // its top instead.
      if (0 != (anchor & Graphics.VCENTER)) {
        anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        y -= this.systemFont.getHeight() / 2;
      }
      int oldColor = g.getColor();
      Font oldFont = g.getFont();
      g.setColor(inkColor());
      g.setFont(this.systemFont);
      g.drawString(text, x, y, anchor);
      g.setFont(oldFont);
      g.setColor(oldColor);
      return;
    }
    int width = measure(text);
    if (0 != (anchor & Graphics.HCENTER)) {
      x -= width / 2;
    } else if (0 != (anchor & Graphics.RIGHT)) {
      x -= width;
    }
    if (0 != (anchor & Graphics.VCENTER)) {
      y -= this.lineHeight / 2;
    } else if (0 != (anchor & Graphics.BOTTOM)) {
      y -= this.lineHeight;
    }
    Image sheet = this.sheets[this.row];
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      int gi = glyphIndex(c);
      if (gi < 0) {
        continue;
      }
      // Spaces and zero-width glyphs only advance.
      if (c != ' ' && this.glyphWidth[gi] > 0) {
        g.drawRegion(sheet, this.glyphX[gi], 0, this.glyphWidth[gi], this.lineHeight,
            Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
      }
      x += this.glyphWidth[gi] + this.spacing;
    }
  }

  /**
   * Splits text into lines no wider than width, and the lines into pages of at most maxHeight
   * pixels (at least one line per page). Words are split at spaces; a word wider than width is cut
   * between characters. '|' ends a line: "a||b" gives the lines "a", "" and "b". Result[0] is the
   * first page; there is always at least one page with at least one line.
   */
  public final String[][] wrap(String text, int width, int maxHeight) {
    if (null == text) {
      text = "";
    }
    Vector lines = new Vector();
    int start = 0;
    while (true) {
      int bar = text.indexOf('|', start);
      String part = (bar < 0) ? text.substring(start) : text.substring(start, bar);
      wrapParagraph(part, width, lines);
      if (bar < 0) {
        break;
      }
      start = bar + 1;
    }
    int perPage = maxHeight / getSize();
    if (perPage < 1) {
      perPage = 1;
    }
    int pageCount = (lines.size() + perPage - 1) / perPage;
    String[][] pages = new String[pageCount][];
    for (int p = 0; p < pageCount; p++) {
      int first = p * perPage;
      int count = Math.min(perPage, lines.size() - first);
      pages[p] = new String[count];
      for (int i = 0; i < count; i++) {
        pages[p][i] = (String) lines.elementAt(first + i);
      }
    }
    return pages;
  }

  /**
   * Adds the lines of one '|'-free paragraph; an empty paragraph adds one empty line.
   */
  private void wrapParagraph(String text, int width, Vector lines) {
    StringBuffer line = new StringBuffer();
    int pos = 0;
    int length = text.length();
    while (pos < length) {
      int end = text.indexOf(' ', pos);
      if (end < 0) {
        end = length;
      }
      String word = text.substring(pos, end);
      String candidate = (0 == line.length()) ? word : line.toString() + " " + word;
      if (measure(candidate) <= width) {
        line.setLength(0);
        line.append(candidate);
      } else {
        if (0 < line.length()) {
          lines.addElement(line.toString());
          line.setLength(0);
        }
        // A word wider than the line is cut into pieces that fit (one character at least).
        while (measure(word) > width && word.length() > 1) {
          int cut = 1;
          while (cut < word.length() && measure(word.substring(0, cut + 1)) <= width) {
            cut++;
          }
          lines.addElement(word.substring(0, cut));
          word = word.substring(cut);
        }
        line.append(word);
      }
      pos = end + 1;
    }
    lines.addElement(line.toString());
  }

  /**
   * Colour of palette entry 1 of the selected row, as 0xRRGGBB.
   */
  private int inkColor() {
    byte[] p = this.palettes[this.row];
    return ((p[3] & 0xFF) << 16) | ((p[4] & 0xFF) << 8) | (p[5] & 0xFF);
  }

  private int glyphIndex(char c) {
    int i = findGlyph(c);
    if (i < 0) {
      i = findGlyph('?');
    }
    return i;
  }

  private int findGlyph(char c) {
    for (int i = 0; i < this.glyphChars.length; i++) {
      if (this.glyphChars[i] == c) {
        return i;
      }
    }
    return -1;
  }

  private void readTable(byte[] data) throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    int height = in.readUnsignedByte();
    int space = in.readUnsignedByte();
    int count = in.readUnsignedShort();
    char[] chars = new char[count];
    int[] xs = new int[count];
    int[] widths = new int[count];
    for (int i = 0; i < count; i++) {
      chars[i] = (char) in.readUnsignedShort();
      xs[i] = in.readUnsignedShort();
      widths[i] = in.readUnsignedByte();
    }
    in.close();
    this.lineHeight = height;
    this.spacing = space;
    this.glyphChars = chars;
    this.glyphX = xs;
    this.glyphWidth = widths;
  }

  /**
   * Offset of the PLTE payload in the PNG bytes. The chunk must hold exactly 2 entries, because
   * each row replaces 6 payload bytes and the CRC after them.
   */
  private static int findPalette(byte[] png) {
    // Chunks start after the 8-byte signature: length (4), type (4), data, CRC (4).
    int pos = 8;
    while (true) {
      int length = ((png[pos] & 0xFF) << 24) | ((png[pos + 1] & 0xFF) << 16)
          | ((png[pos + 2] & 0xFF) << 8) | (png[pos + 3] & 0xFF);
      if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
        return pos + 8;
      }
      pos += 12 + length;
    }
  }
}
