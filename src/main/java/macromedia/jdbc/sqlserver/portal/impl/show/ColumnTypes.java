package macromedia.jdbc.sqlserver.portal.impl.show;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ColumnTypes {
  /** @return the database's name for the type of the column, e.g. "varchar" */
  public static String typeName(ResultSetMetaData md, int column) throws SQLException {
    return md.getColumnTypeName(column);
  }
}
