// Stand-in for BRouter's btools.mapaccess.PhysicalFile (BRouter is not served): only the integrity
// check that validateRoutingFile calls. A segments4 .rd5 file starts with an index of 25 longs, one
// per 1x1 degree sub-tile of its 5x5 degree tile; the top 16 bits of the first hold the format
// version, the low 48 bits of each the end offset of that sub-tile's data. The index must be
// ordered and end exactly at the file's length.
package btools.mapaccess;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class PhysicalFile {
  private PhysicalFile() {}

  /** Null when the file is sound, else what is wrong with it. */
  public static String checkFileIntegrity(File file) {
    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
      long previous = 200;
      for (int i = 0; i < 25; i++) {
        long end = in.readLong() & 0xFFFFFFFFFFFFL;
        if (end < previous) return "index entry " + i + " out of order in " + file.getName();
        previous = end;
      }
      return previous == file.length() ? null : "file size mismatch: index ends at " + previous + ", file has " + file.length();
    } catch (IOException e) {
      return "cannot read " + file.getName() + ": " + e.getMessage();
    }
  }
}
