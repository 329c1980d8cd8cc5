package macromedia.jdbc.sqlserver.portal.impl.util;

import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.ResponseAPI;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import org.json.JSONObject;

/**
 * a portal response: status, content type, headers and body. The setters return the response
 * itself so that they can be chained.
 */
public class HttpResponse implements ResponseAPI {
  /** where the portal's resources are packaged, relative to the root of the driver's resources */
  private static final String RESOURCES = "portal/";

  private int status = 200;
  private MIME contentType;
  private final Map<String, String> headers = new LinkedHashMap<>();
  private byte[] body = new byte[0];

  public HttpResponse status(int status) {
    this.status = status;
    return this;
  }

  public HttpResponse contentType(MIME contentType) {
    this.contentType = contentType;
    return this;
  }

  public HttpResponse header(String name, String value) {
    headers.put(name, value);
    return this;
  }

  public HttpResponse textBody(String text) {
    return byteBody(text.getBytes(StandardCharsets.UTF_8));
  }

  public HttpResponse byteBody(byte[] bytes) {
    body = bytes;
    return this;
  }

  public HttpResponse jsonBody(JSONObject json) {
    return textBody(json.toString());
  }

  /**
   * makes a resource packaged with the driver the body.
   * 
   * @param driver the driver whose class loader finds the resource
   * @param name resource name, relative to the portal's resources
   * @return this response
   * @throws IOException if there is no such resource
   */
  public HttpResponse resource(BaseDriver driver, String name) throws IOException {
    try (InputStream in = driver.getClass().getClassLoader().getResourceAsStream(RESOURCES + name)) {
      if (in == null) {
        throw new IOException("Resource \"" + name + "\" not found");
      }
      return byteBody(readBytes(in));
    }
  }

  public static boolean hasResource(BaseDriver driver, String name) {
    return driver.getClass().getClassLoader().getResource(RESOURCES + name) != null;
  }

  public static byte[] readBytes(InputStream in) throws IOException {
    return in.readAllBytes();
  }

  public int getStatus() {
    return status;
  }

  /** @return the content type, or {@code null} when none was set */
  public MIME getContentType() {
    return contentType;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public byte[] getBody() {
    return body;
  }
}
