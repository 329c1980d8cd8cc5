package macromedia.jdbcx.sqlserver.base;

public class BaseDataSource {
  /** the part of the JDBC subprotocol before the database name: jdbc:macromedia:sqlserver: */
  private static final String SUB_PROTOCOL_PREFIX = "macromedia";

  public static String getSubProtocolPrefix() {
    return SUB_PROTOCOL_PREFIX;
  }
}
