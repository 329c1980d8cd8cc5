package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;

import java.io.IOException;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;

/** the driver's UI entry page, one of the portal's packaged .html pages. */
public class DriverPage {
  private final BaseDriver driver;
  private final Caller caller;

  DriverPage(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  /**
   * @param path the page's path; a path that names no .html page, such as /jdbc, gives the portal's
   *        entry page
   * @return the page, or {@code null} if there is no such page
   */
  public HttpResponse render(String path) throws IOException {
    String name = path.split("\\?")[0];
    name = name.substring(name.lastIndexOf('/') + 1);
    if (!name.endsWith(".html")) {
      name = PortalPathResolver.getPortalPath(driver, caller, null);
    }
    if (!HttpResponse.hasResource(driver, name)) {
      return null;
    }
    return new HttpResponse().status(200).contentType(MIME.HTML).resource(driver, name);
  }
}
