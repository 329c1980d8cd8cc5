/*
 * Wraps the varchar reader for fixed-length char columns. After the parent decodes a value by any
 * of its three loading paths, pad appends spaces until charBuffer is full, unless the value is
 * NULL.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.CharacterConverter;

/**
 * Fixed-length character value: read like varchar, and padded with spaces up to its length when
 * fewer characters arrive.
 */
public class SQLServerDataChar extends SQLServerDataVarChar {

    public SQLServerDataChar(BaseConnection connection, int length, CharacterConverter converter) {
        super(connection, length, converter);
    }

    private void pad() {
        if (!isNullValue) {
            // Pads to charBuffer.length, not to the constructor's length argument. Example: with a
            // 5-char buffer, "ab" becomes "ab" plus three spaces, with dataLength 5.
            while (dataLength < charBuffer.length) {
                charBuffer[dataLength++] = ' ';
            }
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
