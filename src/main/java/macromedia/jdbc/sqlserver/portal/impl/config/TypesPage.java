/*
 * Renders a fixed two-column table that maps SQL Server type names to the Java class getObject
 * returns. The list is static text, not read from the driver or a connection.
 */
package macromedia.jdbc.sqlserver.portal.impl.config;

import com.ddtek.portal.api.Caller;

import macromedia.jdbc.sqlserver.base.BaseDriver;
import macromedia.jdbc.sqlserver.portal.impl.util.HttpResponse;

/** the SQL Server data types the driver reads, with the Java class getObject returns for each. */
public class TypesPage {
  /**
   * Each entry is exactly two strings, a comma-separated group of type names and a class name,
   * because render turns each pair into the two cells of one row.
   */
  private static final String[][] TYPES = {
      {"bit", "java.lang.Boolean"},
      {"tinyint, smallint", "java.lang.Integer"},
      {"int", "java.lang.Integer"},
      {"bigint", "java.lang.Long"},
      {"real", "java.lang.Float"},
      {"float", "java.lang.Double"},
      {"decimal, numeric, money, smallmoney", "java.math.BigDecimal"},
      {"datetime, smalldatetime, datetime2", "java.sql.Timestamp"},
      {"date", "java.sql.Date"},
      {"time", "java.sql.Time"},
      {"datetimeoffset", "java.lang.String"},
      {"char, varchar, varchar(max), text", "java.lang.String"},
      {"nchar, nvarchar, nvarchar(max), ntext", "java.lang.String"},
      {"uniqueidentifier", "java.lang.String"},
      {"binary, varbinary, varbinary(max), image", "byte[]"},
      {"sql_variant", "the class of the value's own type"}};

  private final BaseDriver driver;
  private final Caller caller;

  TypesPage(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public HttpResponse render() {
    StringBuilder sb = new StringBuilder("<table>\n<tr><th>SQL Server type</th><th>getObject returns</th></tr>\n");
    for (String[] type : TYPES) {
      // The cast passes the pair itself as the varargs array, so its two strings fill two cells.
      sb.append(Html.row((Object[]) type));
    }
    return Html.page("Data types", sb.append("</table>\n"));
  }
}
