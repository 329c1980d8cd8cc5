/*
 * Builds the About page as one HTML table through Html.page and Html.row, so every cell is
 * escaped.
 */
package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;
import macromedia.jdbcx.sqlserver.base.BaseDataSource;

/** the driver's name, version and URL form. */
public class AboutPage {
  private final BaseDriver driver;
  private final Caller caller;

  AboutPage(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public HttpResponse render() {
    // The URL row joins the data source's sub-protocol prefix and the driver's root name into a
    // template; host, port and the properties are literal placeholders, not values of any
    // connection.
    return Html.page("About", "<table>\n"
        + Html.row("Driver", driver.getDriverFullName())
        + Html.row("Version", driver.getMajorVersion() + "." + driver.getMinorVersion())
        + Html.row("Connection URL", "jdbc:" + BaseDataSource.getSubProtocolPrefix() + ":"
            + driver.getDriverRootName() + "://host[:port][;property=value]...")
        + "</table>\n");
  }
}
