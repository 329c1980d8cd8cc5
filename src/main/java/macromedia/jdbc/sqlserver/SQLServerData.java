package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TdsTokenStream;

/**
 * The reading side of a column value: every SQLServerData* class reads its type's wire form.
 */
public interface SQLServerData {

    /** Reads the value of the current row, length prefix included. */
    void readValue(TdsTokenStream tds) throws SQLException;

    /** Passes over the value, consuming exactly what readValue would. */
    void skipValue(TdsTokenStream tds) throws SQLException;

    /** Reads a value of the given byte length that has no length prefix (a sql_variant body). */
    void readVariantData(TdsTokenStream tds, int length) throws SQLException;

    /** Sets the value from its bytes without prefix (a decrypted value); null means NULL. */
    void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException;
}
