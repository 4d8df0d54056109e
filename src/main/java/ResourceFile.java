import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A sectioned text resource, read whole when it is opened.
 *
 * Syntax: UTF-8 text. A line "[name]" starts the section "name"; every other line up to the next
 * header is one entry of that section, in order. Empty lines are entries too, and the newline that
 * ends the file adds no empty entry. Lines before the first header belong to no
 * section. A header repeated later starts the section again, replacing the earlier lines.
 */
public final class ResourceFile {
  /**
   * Section name to its lines (String[]). Emptied by close.
   */
  private Hashtable sections = new Hashtable();

  /**
   * "/text__en.txt" and "lang.txt" both name a file at the jar root. Throws when the resource is
   * missing or cannot be read.
   */
  public ResourceFile(String name) throws IOException {
    String text = new String(read(name), "UTF-8");
    parse(text);
  }

  /**
   * The lines of section name, or null when the file has no such section. A header with no lines
   * under it gives an empty array, not null.
   */
  public final String[] getSection(String name) {
    return (String[]) this.sections.get(name);
  }

  /**
   * Drops the parsed text. getSection returns null afterwards.
   */
  public final void close() {
    this.sections.clear();
  }

  private void parse(String text) {
    // The final newline ends the last line and starts no new one.
    if (text.endsWith("\n")) {
      text = text.substring(0, text.length() - 1);
    }
    if (0 == text.length()) {
      return;
    }
    String current = null;
    Vector lines = new Vector();
    int start = 0;
    while (true) {
      int end = text.indexOf('\n', start);
      String line = (end < 0) ? text.substring(start) : text.substring(start, end);
      if (2 <= line.length() && line.charAt(0) == '[' && line.charAt(line.length() - 1) == ']') {
        store(current, lines);
        current = line.substring(1, line.length() - 1);
        lines.removeAllElements();
      } else if (null != current) {
        lines.addElement(line);
      }
      if (end < 0) {
        break;
      }
      start = end + 1;
    }
    store(current, lines);
  }

  private void store(String name, Vector lines) {
    if (null == name) {
      return;
    }
    String[] entries = new String[lines.size()];
    lines.copyInto(entries);
    this.sections.put(name, entries);
  }

  /**
   * The whole resource as bytes; a name without a leading '/' names a file at the jar root too.
   * Throws when the resource is missing or cannot be read.
   */
  static byte[] read(String name) throws IOException {
    if (!name.startsWith("/")) {
      name = "/" + name;
    }
    InputStream in = ResourceFile.class.getResourceAsStream(name);
    if (null == in) {
      throw new IOException(name + " not found");
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      byte[] buffer = new byte[1024];
      int n;
      while ((n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
      }
    } finally {
      in.close();
    }
    return out.toByteArray();
  }
}
