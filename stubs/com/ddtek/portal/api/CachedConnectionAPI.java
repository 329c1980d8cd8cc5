// Stand-in for the portal API's CachedConnectionAPI: the one connection the portal UI keeps open.
package com.ddtek.portal.api;

import java.sql.Connection;

public interface CachedConnectionAPI {
  void closeCachedConnection();

  /** @return the cached connection when it belongs to name and is usable, else null after closing it */
  Connection getOrResetCachedConnection(String name);

  void setCachedConnection(Connection conn, String name);
}
