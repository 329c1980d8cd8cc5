package macromedia.jdbc.sqlserver.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * One row of values to send, e.g. to a bulk load; columns are numbered from 1.
 */
public class RowData {

    private final BaseDataValue[] values;

    private final int[] columnTypes;

    public RowData(BaseDataValue[] values, int[] columnTypes) {
        this.values = values;
        this.columnTypes = columnTypes;
    }

    public boolean isNull(int column) {
        return values[column - 1] == null || values[column - 1].isNull();
    }

    /** The JDBC type of the column's source. */
    public int getColumnType(int column) {
        return columnTypes[column - 1];
    }

    public String getString(int column) throws SQLException {
        return values[column - 1].getString();
    }

    public byte[] getBytes(int column) throws SQLException {
        return values[column - 1].getBytes();
    }

    public boolean getBoolean(int column) throws SQLException {
        return values[column - 1].getBoolean();
    }

    public short getShort(int column) throws SQLException {
        return values[column - 1].getShort();
    }

    public int getIntValue(int column) throws SQLException {
        return values[column - 1].getInteger();
    }

    public long getLong(int column) throws SQLException {
        return values[column - 1].getLong();
    }

    public float getFloat(int column) throws SQLException {
        return values[column - 1].getFloat();
    }

    public double getDouble(int column) throws SQLException {
        return values[column - 1].getDouble();
    }

    public BigDecimal getBigDecimal(int column) throws SQLException {
        return values[column - 1].getBigDecimal();
    }

    public DateTimeValue getDateTime(int column) throws SQLException {
        return values[column - 1].getDateTimeValue(java.sql.Types.TIMESTAMP, values[column - 1].exceptions());
    }
}
