package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;

import java.io.IOException;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;

/** the help topic of /help/&lt;topic&gt;, a packaged page help/&lt;topic&gt;.html; /help/ gives the index. */
public class HelpPage {
  private final BaseDriver driver;
  private final Caller caller;

  HelpPage(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  /** @return the topic's page, or {@code null} if there is no such topic */
  public HttpResponse render(String path) throws IOException {
    String topic = path.split("\\?")[0].substring("/help/".length());
    String name = "help/" + (topic.isEmpty() ? "index" : topic.replace("/", "")) + ".html";
    if (!HttpResponse.hasResource(driver, name)) {
      return null;
    }
    return new HttpResponse().status(200).contentType(MIME.HTML).resource(driver, name);
  }
}
