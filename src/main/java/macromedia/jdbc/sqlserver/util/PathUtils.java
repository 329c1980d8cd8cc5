package macromedia.jdbc.sqlserver.util;

import java.io.File;
import java.io.IOException;

public class PathUtils {
  /**
   * @param path a file path, absolute or relative to the working directory
   * @return the file, with an absolute path
   * @throws IOException if no path is given
   */
  public static File resolveFile(String path) throws IOException {
    if (path == null || path.isEmpty()) {
      throw new IOException("No file path given");
    }
    return new File(path).getAbsoluteFile();
  }
}
