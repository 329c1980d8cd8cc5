package macromedia.jdbc.sqlserver.util;

public class TextUtil {
  /**
   * @param text a flag as text
   * @return true for "true", "yes", "on" and "1", in any case; false otherwise
   */
  public static boolean toBoolean(String text) {
    String t = text.trim();
    return t.equalsIgnoreCase("true") || t.equalsIgnoreCase("yes") || t.equalsIgnoreCase("on")
        || t.equals("1");
  }
}
