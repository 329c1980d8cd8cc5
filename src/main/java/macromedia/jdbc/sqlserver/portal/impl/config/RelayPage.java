/*
 * Answers /relay with a 302 whose Location is the url query parameter, plus an HTML link to the
 * same address.
 */
package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;

import java.nio.charset.StandardCharsets;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;

/** /relay?url=&lt;address&gt;: sends the browser on to the address. */
public class RelayPage {
  private final BaseDriver driver;
  private final Caller caller;

  RelayPage(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public HttpResponse render(String path) {
    // With no '?', indexOf gives -1, so the whole path is parsed as the query.
    String query = path.substring(path.indexOf('?') + 1);
    String url = PortalRouter.parseParams(query.getBytes(StandardCharsets.UTF_8), driver).get("url");
    return new HttpResponse().status(302).header("Location", url).contentType(MIME.HTML)
        .textBody("<a href=\"" + Html.escape(url) + "\">" + Html.escape(url) + "</a>\n");
  }
}
