/*
 * Wraps the varbinary reader for fixed-length binary columns. Each of the three loading paths
 * first lets the parent fill data and dataLength. Then pad extends a short, non-NULL value with
 * zero bytes up to the declared length.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;
import java.util.Arrays;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;

/**
 * Fixed-length binary value: read like varbinary, and padded with zero bytes up to its length
 * when fewer bytes arrive.
 */
public class SQLServerDataBinary extends SQLServerDataVarBinary {

    /**
     * Declared column length, which is also passed to the parent.
     */
    private final int fixedLength;

    public SQLServerDataBinary(BaseConnection connection, int length) {
        super(connection, length);
        fixedLength = length;
    }

    private void pad() {
        // NULL values are left unpadded. Example: binary(5) receiving 3 bytes zeroes indexes 3 and
        // 4 and sets dataLength to 5; values already at full length are left as they are.
        if (!isNullValue && dataLength < fixedLength) {
            Arrays.fill(data, dataLength, fixedLength, (byte) 0);
            dataLength = fixedLength;
        }
    }

    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        super.readValue(tds);
        pad();
    }

    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        super.readVariantData(tds, length);
        pad();
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        super.setValueFromBytes(tds, buffer);
        pad();
    }
}
