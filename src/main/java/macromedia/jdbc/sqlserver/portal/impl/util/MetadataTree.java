package macromedia.jdbc.sqlserver.portal.impl.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * the nodes of the UI's metadata tree: database, schema objects, their columns and parameters, and
 * pages of query results. Each node is a JSON array of objects named after the metadata columns.
 */
public class MetadataTree {
  /** the kinds of nodes under a schema, named by the operation that lists them */
  private static final String[] ROOT_NODES = {"tables", "views", "synonyms", "procedures"};

  public static void addDatabase(DatabaseMetaData md, JSONObject json, String dbName) throws SQLException {
    JSONObject db = new JSONObject();
    db.put("name", dbName);
    db.put("product", md.getDatabaseProductName());
    db.put("version", md.getDatabaseProductVersion());
    try (ResultSet rs = md.getSchemas()) {
      db.put("schemas", rows(rs, "TABLE_SCHEM"));
    }
    json.put("database", db);
  }

  public static void addTables(DatabaseMetaData md, JSONObject json, String schema, String dbName)
      throws SQLException {
    addTables(md, json, "tables", "TABLE", schema, dbName);
  }

  public static void addViews(DatabaseMetaData md, JSONObject json, String schema, String dbName)
      throws SQLException {
    addTables(md, json, "views", "VIEW", schema, dbName);
  }

  public static void addSynonyms(DatabaseMetaData md, JSONObject json, String schema, String dbName)
      throws SQLException {
    addTables(md, json, "synonyms", "SYNONYM", schema, dbName);
  }

  private static void addTables(DatabaseMetaData md, JSONObject json, String key, String type,
      String schema, String dbName) throws SQLException {
    try (ResultSet rs = md.getTables(dbName, schema, "%", new String[] {type})) {
      json.put(key, rows(rs, "TABLE_SCHEM", "TABLE_NAME"));
    }
  }

  public static void addProcedures(DatabaseMetaData md, JSONObject json, String schema, String dbName)
      throws SQLException {
    try (ResultSet rs = md.getProcedures(dbName, schema, "%")) {
      json.put("procedures", rows(rs, "PROCEDURE_SCHEM", "PROCEDURE_NAME"));
    }
  }

  public static void addProcedureDetails(DatabaseMetaData md, String dbName, String schema,
      String procedure, JSONObject json) throws SQLException {
    try (ResultSet rs = md.getProcedureColumns(dbName, schema, procedure, "%")) {
      json.put("parameters", rows(rs, "COLUMN_NAME", "COLUMN_TYPE", "TYPE_NAME"));
    }
  }

  public static void addColumns(DatabaseMetaData md, JSONObject json, String schema, String dbName,
      String table) throws SQLException {
    try (ResultSet rs = md.getColumns(dbName, schema, table, "%")) {
      json.put("columns", rows(rs, "COLUMN_NAME", "TYPE_NAME", "COLUMN_SIZE", "IS_NULLABLE"));
    }
  }

  public static void addRoot(JSONObject json, String schema) {
    JSONObject root = new JSONObject();
    root.put("schema", schema);
    root.put("nodes", new JSONArray(ROOT_NODES));
    json.put("root", root);
  }

  /**
   * runs a query and adds a page of its result: names, types, rows from row {@code start} (0 is
   * the first), at most {@code maxRows} of them, and whether more rows follow.
   */
  public static void executeQuery(JSONObject json, Connection conn, String sql, int start, int maxRows)
      throws SQLException {
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
      ResultSetMetaData rsmd = rs.getMetaData();
      JSONArray names = new JSONArray();
      JSONArray types = new JSONArray();
      for (int i = 1; i <= rsmd.getColumnCount(); i++) {
        names.put(rsmd.getColumnLabel(i));
        types.put(rsmd.getColumnTypeName(i));
      }
      int skip = start;
      while (skip > 0 && rs.next()) {
        skip--;
      }
      JSONArray rows = new JSONArray();
      boolean more = false;
      while (rs.next()) {
        if (rows.length() == maxRows) {
          more = true;
          break;
        }
        JSONArray row = new JSONArray();
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
          row.put(i - 1, rs.getString(i));
        }
        rows.put(row);
      }
      json.put("names", names);
      json.put("types", types);
      json.put("rows", rows);
      json.put("start", start);
      json.put("more", more);
    }
  }

  /** @return the rows of the metadata result, each an object of the named columns' values */
  static JSONArray rows(ResultSet rs, String... columns) throws SQLException {
    JSONArray arr = new JSONArray();
    while (rs.next()) {
      JSONObject row = new JSONObject();
      for (String column : columns) {
        row.put(column, rs.getObject(column));
      }
      arr.put(row);
    }
    return arr;
  }
}
