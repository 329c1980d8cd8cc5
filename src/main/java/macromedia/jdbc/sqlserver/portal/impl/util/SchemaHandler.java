package macromedia.jdbc.sqlserver.portal.impl.util;

import com.ddtek.portal.api.SchemaHandlerAPI;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import org.json.JSONObject;

/**
 * schema answers for the UI from the connection's metadata: the first rows of a table (SAMPLE), its
 * columns (ENTITYDETAILS) and its foreign keys (ENTITYRELATIONS). The request names the connection
 * URL in "dv", the table in "entity" and its schema in "schema".
 */
public class SchemaHandler implements SchemaHandlerAPI {
  private static final int SAMPLE_ROWS = 10;

  private final BaseDriver driver;

  public SchemaHandler(BaseDriver driver) {
    this.driver = driver;
  }

  @Override
  public String getJSONResponse(Map<String, String> params, String op) {
    String schema = params.get("schema");
    String entity = params.get("entity");
    JSONObject json = new JSONObject();
    json.put("schema", schema);
    json.put("entity", entity);
    Connection conn = null;
    try {
      conn = ConnectionUtil.openConnection(driver, params.get("dv"), params, false);
      DatabaseMetaData md = conn.getMetaData();
      switch (op) {
        case "SAMPLE":
          String table = (schema == null ? "" : ConnectionUtil.quote(schema) + ".") + ConnectionUtil.quote(entity);
          MetadataTree.executeQuery(json, conn, "SELECT TOP " + SAMPLE_ROWS + " * FROM " + table, 0,
              SAMPLE_ROWS);
          break;
        case "ENTITYDETAILS":
          MetadataTree.addColumns(md, json, schema, null, entity);
          break;
        case "ENTITYRELATIONS":
          try (ResultSet rs = md.getImportedKeys(null, schema, entity)) {
            json.put("relations", MetadataTree.rows(rs, "FK_NAME", "FKCOLUMN_NAME", "PKTABLE_SCHEM",
                "PKTABLE_NAME", "PKCOLUMN_NAME"));
          }
          break;
        default:
          throw new IllegalArgumentException("Unknown schema operation " + op);
      }
    } catch (Exception e) {
      json.put("error", e.toString());
    } finally {
      ConnectionUtil.close(conn);
    }
    return json.toString();
  }

  /** puts the columns of each table of schema {@code arcSchema} under {@code key} */
  @Override
  public void addEntityDetails(Connection conn, JSONObject json, String key, String defaultSchema,
      String arcSchema) throws SQLException {
    try (ResultSet rs = conn.getMetaData().getColumns(null, arcSchema.isEmpty() ? defaultSchema : arcSchema,
        "%", "%")) {
      json.put(key, MetadataTree.rows(rs, "TABLE_NAME", "COLUMN_NAME", "TYPE_NAME"));
    }
  }

  /** puts the tables of the default schema under {@code key} */
  @Override
  public void addEntities(Connection conn, JSONObject json, String key, String defaultSchema)
      throws SQLException {
    try (ResultSet rs = conn.getMetaData().getTables(null, defaultSchema, "%", new String[] {"TABLE"})) {
      json.put(key, MetadataTree.rows(rs, "TABLE_NAME"));
    }
  }
}
