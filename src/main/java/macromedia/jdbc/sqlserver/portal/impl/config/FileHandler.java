/*
 * Serves a file named by the "path" request parameter as JSON. PathUtils resolves the path, the
 * file is read whole as UTF-8 text into a "file" member, and a missing file, a directory or any
 * thrown exception becomes an "error" member instead.
 */
package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import org.json.JSONObject;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;
import macromedia.jdbc.sqlserver.util.PathUtils;

public class FileHandler {
  private final BaseDriver driver;
  private final Caller caller;

  FileHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public HttpResponse serveFile(Map<String, String> params) throws IOException {
    String path = params.get("path");
    JSONObject jso = new JSONObject();
    try {
      File file = PathUtils.resolveFile(path);
      if (file.exists() && file.isFile()) {
        try (FileInputStream fis = new FileInputStream(file)) {
          String contents = new String(HttpResponse.readBytes(fis), StandardCharsets.UTF_8);
          jso.put("file", contents);
        }
      } else {
        jso.put("error", "File \"" + file.getAbsolutePath() + "\" does not exist");
      }
    } catch (Exception e) {
      jso.put("error", e.getMessage());
    }
    // Status is 200 even on failure, so clients must check for the "error" member rather than the
    // status code.
    return new HttpResponse().status(200).contentType(MIME.JSON).jsonBody(jso);
  }
}
