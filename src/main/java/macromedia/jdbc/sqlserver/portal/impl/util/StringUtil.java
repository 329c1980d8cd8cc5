/*
 * Holds one string test that treats null as empty.
 */
package macromedia.jdbc.sqlserver.portal.impl.util;

public class StringUtil {
  public static boolean isEmpty(String s) {
    // Checking null first avoids calling isEmpty on a null reference.
    return s == null || s.isEmpty();
  }
}
