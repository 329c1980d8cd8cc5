package macromedia.jdbc.sqlserver.portal.impl.props;

import java.sql.DriverPropertyInfo;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * the driver's connection properties as the UI form shows them:
 * {@code {"properties": [{"name", "value", "required", "description", "choices"}, ...]}}, in the
 * driver's order.
 */
public class DriverPropertyJson {
  public static JSONObject toJson(LinkedHashMap<String, DriverPropertyInfo> props) {
    JSONArray arr = new JSONArray();
    for (DriverPropertyInfo info : props.values()) {
      JSONObject prop = new JSONObject();
      prop.put("name", info.name);
      prop.put("value", info.value);
      prop.put("required", info.required);
      prop.put("description", info.description);
      if (info.choices != null) {
        prop.put("choices", new JSONArray(info.choices));
      }
      arr.put(prop);
    }
    return new JSONObject().put("properties", arr);
  }
}
