/*
 * Shows the connection form: the dv value from the query goes to the driver, which fills in its
 * connection properties, and both are written back as an escaped input field and a table of
 * property, value and description.
 */
package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.DriverPropertyInfo;
import java.util.LinkedHashMap;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;

/**
 * the connection form: /form?dv=&lt;connection URL&gt; shows the driver's connection properties
 * with the values that URL gives them, and a field to change the URL.
 */
public class FormPage {
  private final BaseDriver driver;
  private final Caller caller;

  FormPage(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public HttpResponse render(String path) throws IOException {
    int ix = path.indexOf('?');
    // With no query string, dv stays null and goes to getDriverProperties as null, and the field
    // starts empty; parseParams gets the query as UTF-8 bytes.
    String dv = ix < 0 ? null
        : PortalRouter.parseParams(path.substring(ix + 1).getBytes(StandardCharsets.UTF_8), driver).get("dv");
    LinkedHashMap<String, DriverPropertyInfo> props = new LinkedHashMap<>();
    // The LinkedHashMap keeps the properties in the order the driver adds them, and the table
    // follows that order.
    driver.getDriverProperties(dv, props);
    StringBuilder sb = new StringBuilder("<form action=\"/form\" method=\"get\">\n<input name=\"dv\" size=\"80\" value=\"")
        .append(Html.escape(dv == null ? "" : dv)).append("\">\n<button>Show properties</button>\n</form>\n")
        .append("<table>\n<tr><th>Property</th><th>Value</th><th>Description</th></tr>\n");
    for (DriverPropertyInfo info : props.values()) {
      // A null value becomes an empty cell instead of the text "null".
      sb.append(Html.row(info.name, info.value == null ? "" : info.value, info.description));
    }
    return Html.page("Connection properties", sb.append("</table>\n"));
  }
}
