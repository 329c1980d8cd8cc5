package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;

import java.io.IOException;
import java.sql.DriverPropertyInfo;
import java.util.LinkedHashMap;
import java.util.Map;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import org.json.JSONObject;
import macromedia.jdbc.sqlserver.portal.impl.props.DriverPropertyJson;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;

/**
 * handler for the "post /validate" operation. The driver properties for the "dv" request
 * parameter are collected from the driver and returned in JSON format.
 */
public class DriverPropertiesHandler {
  private final BaseDriver driver;
  private final Caller caller;

  DriverPropertiesHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public HttpResponse driverProperties(Map<String, String> params) throws IOException {
    String dv = params.get("dv");
    LinkedHashMap<String, DriverPropertyInfo> props = new LinkedHashMap<>();
    driver.getDriverProperties(dv, props);
    JSONObject jso = DriverPropertyJson.toJson(props);
    return new HttpResponse().status(200).contentType(MIME.JSON).jsonBody(jso);
  }
}
