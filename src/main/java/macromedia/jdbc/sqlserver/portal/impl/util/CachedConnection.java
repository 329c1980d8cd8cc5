package macromedia.jdbc.sqlserver.portal.impl.util;

import com.ddtek.portal.api.CachedConnectionAPI;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * the one connection the portal UI keeps open between requests, with the connection URL it was
 * opened for.
 */
public class CachedConnection implements CachedConnectionAPI {
  private Connection conn;
  private String name;

  @Override
  public synchronized void closeCachedConnection() {
    ConnectionUtil.close(conn);
    conn = null;
    name = null;
  }

  @Override
  public synchronized Connection getOrResetCachedConnection(String name) {
    try {
      if (conn != null && name != null && name.equals(this.name)
          && !conn.isClosed()) {
        return conn;
      }
    } catch (SQLException e) {
      // the connection is unusable: reset it
    }
    closeCachedConnection();
    return null;
  }

  @Override
  public synchronized void setCachedConnection(Connection conn, String name) {
    if (this.conn != conn) {
      ConnectionUtil.close(this.conn);
    }
    this.conn = conn;
    this.name = name;
  }
}
