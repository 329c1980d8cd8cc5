package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.OAuthHandlerAPI;
import com.ddtek.portal.api.ResponseAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;
import macromedia.jdbcx.sqlserver.base.BaseDataSource;

/**
 * router for driver requests from the UI, producing responses appropriate for the URI path.
 * 
 * GET requests are handled by routeGet and POST requests by routePost. The OAuth and schema
 * handlers are obtained from the driver on first use.
 */
public class PortalRouter {
  private final BaseDriver driver;
  private final Caller caller;

  public PortalRouter(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  private final Object lock = new Object();
  private OAuthHandlerAPI oauthHandler = null;
  private SchemaHandlerAPI schemaHandler = null;
  private int oauthVersion = 0;

  /**
   * invokes either routeGet or routePost based on request. Any exception thrown in these methods
   * returns status 500 and the exception and stacktrace text in the response.
   * 
   * @param path request path
   * @param body request body, or {@code null} for a GET request
   * @return the response
   */
  public HttpResponse handleRequest(String path, byte[] body) {
    HttpResponse resp = null;
    try {
      resp = (HttpResponse) (body == null ? routeGet(path) : routePost(path, body));
    } catch (Exception e) {
      try (ByteArrayOutputStream b = new ByteArrayOutputStream()) {
        try (PrintStream p = new PrintStream(b)) {
          e.printStackTrace(p);
        }
        resp = new HttpResponse().status(500).contentType(MIME.TEXT).byteBody(b.toByteArray());
      } catch (IOException e1) {
        // IOException is thrown by ByteArrayOutputStream's close, ignoring
      }
    }
    if (resp != null) {
      // the driver reports its branded name in a custom HTTP header
      resp.header("X-Branded-Name", BaseDataSource.getSubProtocolPrefix());
      // expose the custom header to cross-origin clients
      resp.header("Access-Control-Expose-Headers", "X-Branded-Name");
    }
    return resp;
  }

  private ResponseAPI routeGet(String path) throws IOException {
    ResponseAPI resp = null;
    String specPath = path.split("\\?")[0];
    String portalPath = PortalPathResolver.getPortalPath(driver, caller, null);
    if (specPath.startsWith("/form")) {
      resp = new FormPage(driver, caller).render(path);
    } else if (specPath.startsWith("/metadata")) {
      return new SuccessHandler(driver, caller).handle(new HashMap<>());
    } else if (specPath.startsWith("/connopts")) {
      return new HttpResponse().status(200).contentType(MIME.JSON).textBody("{\"success\": true, "
          + "\"service\": {\"error\": \"No more data is available.\"}, " + "\"dv\": {}}");
    } else if (specPath.startsWith("/oauth2")) {
      OAuthHandlerAPI oauth = getOAuthHandler();
      if (oauth == null) {
        resp = new HttpResponse().status(400).contentType(MIME.TEXT).textBody("GET /oauth2 not implemented");
      } else {
        resp = oauth.doOAuthRedirect(path);
      }
    } else if (specPath.startsWith("/diags")) {
      resp = new DiagnosticsPage(driver, caller).render(path);
    } else if (specPath.startsWith("/help/")) {
      resp = new HelpPage(driver, caller).render(path);
    } else if (specPath.startsWith("/about")) {
      resp = new AboutPage(driver, caller).render();
    } else if (specPath.startsWith("/types")) {
      resp = new TypesPage(driver, caller).render();
    } else if (specPath.startsWith("/relay") && path.contains("url=")) {
      resp = new RelayPage(driver, caller).render(path);
    } else if (specPath.startsWith("/jdbc") || specPath.startsWith("/odbc")) {
      resp = new DriverPage(driver, caller).render(path);
    } else {
      if (specPath.contains(portalPath)) {
        resp = new DriverPage(driver, caller).render(portalPath);
      } else if (specPath.endsWith("/favicon.ico")) {
        resp = new StaticFilePage(driver, caller).render(path);
      } else if (specPath.endsWith(".svg") || specPath.endsWith(".png")) {
        resp = new StaticFilePage(driver, caller).render(path);
      }
    }
    if (resp == null) {
      // try the oauth2 token API
      OAuthHandlerAPI oauth = getOAuthHandler();
      if (oauth != null) {
        resp = oauth.doOAuth2Token(path);
      }
    }
    return resp;
  }


  /**
   * get the UI launch path of the proper driver.
   * 
   * @param path partial path, may be {@code null} to get the overall driver's launch path.
   * @return path to the proper html entry point for the requesting driver
   */
  public String resolveLaunchPath(String path) {
    if (path == null) {
      path = driver.getUILaunchPath();
    }
    if (path == null) {
      return (caller == Caller.ODBC) ? "odbc.html" : "jdbc.html";
    }
    return path;
  }

  public ResponseAPI routePost(String path, byte[] body) throws IOException {
    ResponseAPI resp = null;

    Map<String, String> params = parseParams(body, driver);

    if (path.startsWith("/validate")) {
      resp = new DriverPropertiesHandler(driver, caller).driverProperties(params);
    } else if (path.startsWith("/connect")) {
      resp = new SqlQueryHandler(driver, caller).handle(params);
    } else if (path.startsWith("/permOpen")) {
      resp = new SqlQueryHandler(driver, caller).handle(params);
    } else if (path.startsWith("/servicestatus")) {
      resp = new HttpResponse().status(200).contentType(MIME.JSON).textBody("{\"Name\": \"\","
          + "\"Status\": \"not_used\"}");
    } else if (path.startsWith("/permclose")) {
      resp = new HttpResponse().status(200).contentType(MIME.JSON).textBody("{\"status\":"
          + "\"Connection Closed Successfully\"}");
    } else if (path.startsWith("/execute")) {
      resp = new MetadataHandler(driver, caller).handle(params);
    } else if (path.startsWith("/oauth2")) {
      OAuthHandlerAPI oauth = getOAuthHandler();
      if (oauth == null) {
        resp = new HttpResponse().status(400).contentType(MIME.TEXT).textBody("POST /oauth2 not implemented");
      } else {
        resp = oauth.doOAuth2Authorize(params);
      }
    } else if (path.startsWith("/sample")) {
      SchemaHandlerAPI schema = getSchemaHandler();
      if (schema == null) {
        resp = new HttpResponse().status(400).contentType(MIME.TEXT).textBody("POST /sample not implemented");
      } else {
        resp = new HttpResponse().status(200).contentType(MIME.JSON)
            .textBody(schema.getJSONResponse(params, "SAMPLE"));
      }
    } else if (path.startsWith("/entityDetails")) {
      SchemaHandlerAPI schema = getSchemaHandler();
      if (schema == null) {
        resp = new HttpResponse().status(400).contentType(MIME.TEXT).textBody("POST /entityDetails not implemented");
      } else {
        resp = new HttpResponse().status(200).contentType(MIME.JSON)
            .textBody(schema.getJSONResponse(params, "ENTITYDETAILS"));
      }
    } else if (path.startsWith("/entityRelations")) {
      SchemaHandlerAPI schema = getSchemaHandler();
      if (schema == null) {
        resp = new HttpResponse().status(400).contentType(MIME.TEXT).textBody("POST /entityRelations not implemented");
      } else {
        resp = new HttpResponse().status(200).contentType(MIME.JSON)
            .textBody(schema.getJSONResponse(params, "ENTITYRELATIONS"));
      }
    } else if (path.startsWith("/file")) {
      resp = new FileHandler(driver, caller).serveFile(params);
    } else if (path.startsWith("/bye")) {
      resp = new GoodbyeHandler(driver, caller).handle(params);
    } else {
      resp = new NotImplementedHandler(driver, caller).notImplemented(params);
    }

    return resp;
  }

  /**
   * This method supplies the oAuth provider for the driver, allowing access to oAuth 2 and token
   * authentication APIs. The provider is created by the driver on first use.
   * 
   * @return provider, or null if the driver is not oAuth-capable
   */
  private OAuthHandlerAPI getOAuthHandler() {
    if (oauthVersion == 0) {
      return null;
    }
    synchronized (lock) {
      if (oauthHandler == null) {
        String driverRootName = driver.getDriverRootName();
        oauthHandler = driver.newOAuthHandler(driverRootName, oauthVersion);
      }
    }
    return oauthHandler;
  }

  /**
   * This method supplies the driver's handler for schema metadata requests, created by the driver
   * on first use.
   * 
   * @return provider, or null if the driver is not schema-capable
   */
  private SchemaHandlerAPI getSchemaHandler() {
    synchronized (lock) {
      if (schemaHandler == null) {
        schemaHandler = driver.newSchemaHandler();
      }
    }
    return schemaHandler;
  }

  /**
   * parse the body of POST requests into parameters.
   * 
   * @param body form-encoded request body
   * @param driver the driver; for ODBC its full name is prefixed to the "dv" value
   * @return map of requested parameters paired with their values
   */
  public static Map<String, String> parseParams(byte[] body, BaseDriver driver) {
    Map<String, String> parameters = new HashMap<>();

    try {
      // application/x-www-form-urlencoded
      if (body.length > 0) {
        String pairs[] = new String(body, StandardCharsets.UTF_8).split("\\&");
        for (String pair : pairs) {
          int ix = pair.indexOf('=');
          if (ix < 0) {
            // a name without a value
            pair += "=";
            ix = pair.length() - 1;
          }
          if (driver.isODBC()
              && URLDecoder.decode(pair.substring(0, ix), "UTF-8").equals("dv")) {
            // must insert the DSN/DRIVER portion of the connection string
            String dvname = driver.getDriverFullName() + URLDecoder.decode(pair.substring(ix + 1), "UTF-8");
            parameters.put(URLDecoder.decode(pair.substring(0, ix), "UTF-8"), dvname);
          } else {
            parameters.put(URLDecoder.decode(pair.substring(0, ix), "UTF-8"),
                URLDecoder.decode(pair.substring(ix + 1), "UTF-8"));
          }
        }
      }
    } catch (UnsupportedEncodingException e) {
      // decoding should be supported
    }

    return parameters;
  }

  /**
   * indicate that the driver supports oauth.
   * 
   * @param oauthVersion OAuth version passed to the driver when creating the handler, or 0 to
   *        indicate lack of support.
   */
  public void setOauthVersion(int oauthVersion) {
    this.oauthVersion = oauthVersion;
  }
}
