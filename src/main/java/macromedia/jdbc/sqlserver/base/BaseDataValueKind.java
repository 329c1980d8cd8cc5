package macromedia.jdbc.sqlserver.base;

/**
 * Who a value made by the connection's createDataValue belongs to.
 */
public enum BaseDataValueKind {
    /** A value read from the server. */
    STANDARD,
    /** A parameter value, reused across executions of its statement. */
    PARAMETER
}
