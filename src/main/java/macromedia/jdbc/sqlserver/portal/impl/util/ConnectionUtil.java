package macromedia.jdbc.sqlserver.portal.impl.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import macromedia.jdbc.sqlserver.base.BaseDriver;

public class ConnectionUtil {
  /** request parameters passed to the driver as connection properties */
  private static final String[] LOGIN_PARAMS = {"user", "password"};

  /**
   * opens a connection through the driver.
   * 
   * @param driver the driver
   * @param url connection URL
   * @param params request parameters; user and password, when given, are passed as properties
   * @param readOnly whether to make the connection read-only
   * @return the connection
   * @throws SQLException if the driver refuses the URL or the connection fails
   */
  public static Connection openConnection(BaseDriver driver, String url, Map<String, String> params,
      boolean readOnly) throws SQLException {
    Properties props = new Properties();
    for (String name : LOGIN_PARAMS) {
      String value = params.get(name);
      if (value != null) {
        props.setProperty(name, value);
      }
    }
    Connection conn = driver.connect(url, props);
    if (conn == null) {
      throw new SQLException("The URL \"" + url + "\" is not a connection URL of this driver");
    }
    if (readOnly) {
      conn.setReadOnly(true);
    }
    return conn;
  }

  /** closes the connection, if any, ignoring errors */
  public static void close(Connection conn) {
    if (conn != null) {
      try {
        conn.close();
      } catch (SQLException e) {
        // the connection is given up either way
      }
    }
  }

  /**
   * @return whether the table exists and has the column; the table's columns are read from an
   *         empty query of it
   */
  public static boolean hasColumn(Connection conn, String schema, String table, String column)
      throws SQLException {
    try (Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM " + quote(schema) + "." + quote(table) + " WHERE 1 = 0")) {
      ResultSetMetaData md = rs.getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        if (md.getColumnName(i).equalsIgnoreCase(column)) {
          return true;
        }
      }
      return false;
    } catch (SQLException e) {
      // no such table
      return false;
    }
  }

  /** @return the name as a bracket-quoted SQL Server identifier */
  static String quote(String name) {
    return "[" + name.replace("]", "]]") + "]";
  }
}
