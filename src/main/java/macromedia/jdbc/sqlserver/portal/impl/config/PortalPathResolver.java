package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;

import macromedia.jdbc.sqlserver.base.BaseDriver;

public class PortalPathResolver {
  /**
   * @param path partial path, or {@code null} for the driver's launch path
   * @return the portal's entry page: the path, else the driver's launch path, else jdbc.html or
   *         odbc.html by caller
   */
  public static String getPortalPath(BaseDriver driver, Caller caller, String path) {
    if (path == null) {
      path = driver.getUILaunchPath();
    }
    if (path == null) {
      path = (caller == Caller.ODBC) ? "odbc.html" : "jdbc.html";
    }
    return path;
  }
}
