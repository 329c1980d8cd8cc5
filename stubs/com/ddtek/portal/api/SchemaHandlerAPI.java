// Stand-in for the portal API's SchemaHandlerAPI: schema answers (sample rows, entity details and relations) as JSON.
package com.ddtek.portal.api;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.json.JSONObject;

public interface SchemaHandlerAPI {
  /** @param op SAMPLE, ENTITYDETAILS or ENTITYRELATIONS */
  String getJSONResponse(Map<String, String> params, String op) throws IOException;

  void addEntityDetails(Connection conn, JSONObject json, String key, String defaultSchema, String arcSchema)
      throws SQLException;

  void addEntities(Connection conn, JSONObject json, String key, String defaultSchema) throws SQLException;
}
