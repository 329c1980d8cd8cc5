/*
 * Forwards every setter call unchanged to the one BaseDataValue given at construction, so writing
 * through this wrapper changes that object itself; getDataValue returns the same object. Each
 * setter passes on whatever SQLException the wrapped value throws, and no conversion happens here.
 */
package macromedia.jdbc.sqlserver.base;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.util.UtilDecimal;

/**
 * A value reached through another object (e.g. an output parameter): setters go to the wrapped
 * value.
 */
public class BaseWrappedValue {

    /**
     * Shared with whoever built the wrapper and never copied here, so writes are seen through any
     * other reference to the same value.
     */
    private final BaseDataValue value;

    /**
     * value is not checked; a null one makes every setter fail with a NullPointerException.
     */
    public BaseWrappedValue(BaseDataValue value) {
        this.value = value;
    }

    public BaseDataValue getDataValue() {
        return value;
    }

    public void setNull(int type) throws SQLException {
        value.setNull(type);
    }

    public void setString(String v) throws SQLException {
        value.setString(v);
    }

    public void setBytes(byte[] v) throws SQLException {
        value.setBytes(v);
    }

    public void setBytesAs(byte[] v, int type) throws SQLException {
        value.setBytesAs(v, type);
    }

    public void setByte(byte v) throws SQLException {
        value.setByte(v);
    }

    public void setInt(int v) throws SQLException {
        value.setInt(v);
    }

    public void setLong(long v) throws SQLException {
        value.setLong(v);
    }

    public void setFloat(float v) throws SQLException {
        value.setFloat(v);
    }

    public void setDouble(double v) throws SQLException {
        value.setDouble(v);
    }

    public void setBigDecimal(BigDecimal v) throws SQLException {
        value.setBigDecimal(v);
    }

    public void setDecimalValue(UtilDecimal v) throws SQLException {
        value.setDecimalValue(v);
    }

    /**
     * All five temporal arguments pass through as given; how length, scale, asTimestamp and type
     * are interpreted is decided by the wrapped value.
     */
    public void setTemporalBytes(byte[] data, int length, int scale, boolean asTimestamp, int type)
            throws SQLException {
        value.setTemporalBytes(data, length, scale, asTimestamp, type);
    }

    public void setTemporalString(String s, boolean asTimestamp, int type) throws SQLException {
        value.setTemporalString(s, asTimestamp, type);
    }

    public void setBinaryStream(InputStream s) throws SQLException {
        value.setBinaryStream(s);
    }

    public void setCharacterStream(InputStream s) throws SQLException {
        value.setCharacterStream(s);
    }
}
