/*
 * Renders the Diagnostics page as one table: the driver's name and version, the caller, the count
 * of open connections, heap use and a fixed list of JVM system properties, each row escaped by
 * Html.row.
 */
package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDriver;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;

/** the state of the driver and its JVM, for reports of problems. */
public class DiagnosticsPage {
  /**
   * These properties are shown in this order; one the JVM does not set shows as "null", since
   * Html.row turns each cell into text with String.valueOf.
   */
  private static final String[] SYSTEM_PROPERTIES = {"java.version", "java.vendor", "java.home",
      "os.name", "os.version", "os.arch", "user.dir", "file.encoding"};

  private final BaseDriver driver;
  private final Caller caller;

  DiagnosticsPage(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public HttpResponse render(String path) {
    Runtime rt = Runtime.getRuntime();
    StringBuilder sb = new StringBuilder("<table>\n");
    sb.append(Html.row("Driver", driver.getDriverFullName() + " " + driver.getMajorVersion() + "."
        + driver.getMinorVersion()));
    sb.append(Html.row("Caller", caller));
    sb.append(Html.row("Open connections", BaseConnection.getOpenConnectionCount()));
    // Used memory is total heap minus free heap; dividing by 1048576 gives whole megabytes,
    // truncated, so 157286400 bytes shows as 150.
    sb.append(Html.row("Memory used / total (MB)",
        (rt.totalMemory() - rt.freeMemory()) / 1048576 + " / " + rt.totalMemory() / 1048576));
    for (String name : SYSTEM_PROPERTIES) {
      sb.append(Html.row(name, System.getProperty(name)));
    }
    return Html.page("Diagnostics", sb.append("</table>\n"));
  }
}
