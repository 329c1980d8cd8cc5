/*
 * Answers ResultSetMetaData calls from the array of SQLServerColumn objects given at construction.
 * Every per-column getter goes through column(), which checks the 1-based index and, for an
 * encrypted column, swaps in the base column from its crypto metadata before one field is read.
 * Table, schema and catalog names come back as empty strings in place of null. unwrap only returns
 * this object itself, and getColumnClassName is not supported.
 */
package macromedia.jdbc.sqlserver.base;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.SQLServerColumn;

/**
 * Describes the columns of a result set, as the server's column metadata gave them.
 */
public class BaseResultSetMetaData implements ResultSetMetaData {

    /**
     * Kept as passed in; JDBC column n is columns[n - 1], and the array length is the column
     * count.
     */
    private final SQLServerColumn[] columns;

    private final BaseExceptions exceptions = new BaseExceptions();

    BaseResultSetMetaData(SQLServerColumn[] columns) {
        this.columns = columns;
    }

    /**
     * With 3 columns, index 3 reads columns[2], while 0 or 4 throw error 6005 with the index
     * passed as text.
     */
    private SQLServerColumn column(int column) throws SQLException {
        if (column < 1 || column > columns.length) {
            throw exceptions.createException(6005, new String[] {String.valueOf(column)});
        }
        // An encrypted column is described by its plain type.
        SQLServerColumn col = columns[column - 1];
        // Because every getter calls column(), all of them read the base column's fields for an
        // encrypted column, never the encrypted column's own.
        return col.isEncrypted() ? col.getCryptoMetadata().getBaseColumn() : col;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public String getColumnLabel(int column) throws SQLException {
        return column(column).label;
    }

    public String getColumnName(int column) throws SQLException {
        return column(column).name;
    }

    public int getColumnType(int column) throws SQLException {
        return column(column).getJdbcType();
    }

    public String getColumnTypeName(int column) throws SQLException {
        return column(column).typeName;
    }

    public int getPrecision(int column) throws SQLException {
        return column(column).precision;
    }

    public int getScale(int column) throws SQLException {
        return column(column).scale;
    }

    public int isNullable(int column) throws SQLException {
        return column(column).nullable;
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return column(column).displaySize;
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        return column(column).autoIncrement;
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        return column(column).caseSensitive;
    }

    public boolean isSigned(int column) throws SQLException {
        return column(column).signed;
    }

    public boolean isCurrency(int column) throws SQLException {
        return column(column).currency;
    }

    public boolean isReadOnly(int column) throws SQLException {
        return column(column).isReadOnly;
    }

    public boolean isWritable(int column) throws SQLException {
        return column(column).writable;
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        return column(column).definitelyWritable;
    }

    public boolean isSearchable(int column) throws SQLException {
        // searchable is held as a number; any nonzero value reports true.
        return column(column).searchable != 0;
    }

    public String getTableName(int column) throws SQLException {
        String table = column(column).tableName;
        // A null table name becomes "", so callers never get null; schema and catalog below follow
        // the same rule.
        return table == null ? "" : table;
    }

    public String getSchemaName(int column) throws SQLException {
        String schema = column(column).schemaName;
        return schema == null ? "" : schema;
    }

    public String getCatalogName(int column) throws SQLException {
        String catalog = column(column).catalogName;
        return catalog == null ? "" : catalog;
    }

    public boolean isWrapperFor(Class<?> iface) {
        // True only when this object itself is an instance of iface; no other object is consulted.
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw exceptions.createNotSupported();
    }

    // Not supported by this driver

    public String getColumnClassName(int column) throws SQLException {
        // Always throws, even for a valid column index.
        throw exceptions.createNotSupported();
    }
}
