package macromedia.jdbc.sqlserver.base;

/**
 * What every result column has, whatever the server: where it comes from, and the browse-mode
 * flags.
 */
public class BaseColumn {

    public String catalogName;

    public String schemaName;

    public String tableName;

    /** A key column the server added for browse mode; it is not part of the visible result. */
    public boolean isHidden;

    public boolean isKey;
}
