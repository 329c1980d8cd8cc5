/*
 * routePost sends POST paths it does not recognize here; the reply is status 501 with no body or
 * content type, whatever the parameters.
 */
package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;

import java.util.Map;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;

public class NotImplementedHandler {
  private final BaseDriver driver;
  private final Caller caller;

  NotImplementedHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public HttpResponse notImplemented(Map<String, String> params) {
    return new HttpResponse().status(501);
  }
}
