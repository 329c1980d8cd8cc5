package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;

import java.io.IOException;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;

/** the portal's packaged images: favicon.ico, *.svg and *.png, found by file name. */
public class StaticFilePage {
  private final BaseDriver driver;
  private final Caller caller;

  StaticFilePage(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  /** @return the image, or {@code null} if there is no such image */
  public HttpResponse render(String path) throws IOException {
    String name = path.split("\\?")[0];
    name = name.substring(name.lastIndexOf('/') + 1);
    if (!HttpResponse.hasResource(driver, name)) {
      return null;
    }
    MIME type = name.endsWith(".ico") ? MIME.ICO : name.endsWith(".png") ? MIME.PNG : MIME.SVG;
    return new HttpResponse().status(200).contentType(type).resource(driver, name);
  }
}
