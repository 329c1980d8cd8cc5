package macromedia.jdbc.sqlserver.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * One row of values to send, e.g. to a bulk load; columns are numbered from 0, in the order of the
 * writer's column metadata. The same RowData is filled again for each row.
 */
public class RowData {

    private final BaseDataValue[] values;

    private final int[] columnTypes;

    public RowData(int columnCount) {
        this.values = new BaseDataValue[columnCount];
        this.columnTypes = new int[columnCount];
    }

    /** Sets a column to a parameter's value and its JDBC type; a null value stands for NULL. */
    public void set(int column, BaseDataValue value, int jdbcType) {
        values[column] = value;
        columnTypes[column] = jdbcType;
    }

    public boolean isNull(int column) {
        return values[column] == null || values[column].isNull();
    }

    /** The JDBC type of the column's source. */
    public int getColumnType(int column) {
        return columnTypes[column];
    }

    public String getString(int column) throws SQLException {
        return values[column].getString();
    }

    public byte[] getBytes(int column) throws SQLException {
        return values[column].getBytes();
    }

    public boolean getBoolean(int column) throws SQLException {
        return values[column].getBoolean();
    }

    public short getShort(int column) throws SQLException {
        return values[column].getShort();
    }

    public int getIntValue(int column) throws SQLException {
        return values[column].getInteger();
    }

    public long getLong(int column) throws SQLException {
        return values[column].getLong();
    }

    public float getFloat(int column) throws SQLException {
        return values[column].getFloat();
    }

    public double getDouble(int column) throws SQLException {
        return values[column].getDouble();
    }

    public BigDecimal getBigDecimal(int column) throws SQLException {
        return values[column].getBigDecimal();
    }

    public DateTimeValue getDateTime(int column) throws SQLException {
        return values[column].getDateTimeValue(java.sql.Types.TIMESTAMP, values[column].exceptions());
    }
}
