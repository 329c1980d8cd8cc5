package macromedia.jdbc.sqlserver.portal.impl.util;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class MetaDataUtil {
  /** @return whether the database names its objects by catalog (database) */
  public static boolean supportsCatalogs(DatabaseMetaData met) throws SQLException {
    return met.supportsCatalogsInDataManipulation();
  }
}
