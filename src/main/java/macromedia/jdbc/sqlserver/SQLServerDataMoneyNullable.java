/*
 * Keeps a nullable money value as raw bytes in the inherited data array, with dataLength giving
 * how many bytes are valid. The stream sends a one-byte length first, where 0 marks NULL; in
 * setValueFromBytes, a null or empty array marks NULL. duplicate copies only the valid prefix of
 * data, and readVariantData always throws.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

public class SQLServerDataMoneyNullable extends SQLServerDataAbstractMoney implements SQLServerData {

    public SQLServerDataMoneyNullable(BaseConnection connection) {
        super(connection, 68);
    }

    //  This method populates the data value by reading it from the TDS stream.
    // 
    //  Parameters:
    //  @param tds  Ref to the TDS stream.
    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        SQLServerByteOrderedDataReader byteReader = tds.byteReader;
        try {
            short runningLength = byteReader.readUnsignedByte();

            // The payload is copied without decoding, and dataLength records its width (the length
            // byte), so later decoding knows how many bytes of data are valid.
            if (runningLength != 0) {
                byteReader.readBytes(data, 0, runningLength);
                dataLength = runningLength;
                isNullValue = false;
            } else {
                // On NULL, data and dataLength keep what the previous row left, and only
                // isNullValue shows that they are not meaningful.
                isNullValue = true;
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    //  This method skips the data value in the TDS stream.
    // 
    //  Parameters:
    //  @param tds  Ref to the TDS stream.
    @Override
    public void skipValue(final TdsTokenStream tds) throws SQLException {
        try {
            SQLServerByteOrderedDataReader byteReader = tds.byteReader;

            short runningLength = byteReader.readUnsignedByte();
            if (runningLength != 0) {
                byteReader.skipBytes(runningLength);
            }
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    //  This method duplicates the current instance.
    // 
    //  Returns:
    //  @return the duplicated BaseDataValue object.
    @Override
    public BaseDataValue duplicate() throws SQLException {
        SQLServerDataMoneyNullable duplicate = new SQLServerDataMoneyNullable(connection);
        // A NULL source copies only the flag; a non-NULL source copies exactly the first
        // dataLength bytes into the new instance.
        if (isNullValue) {
            duplicate.isNullValue = true;
        } else {
            duplicate.isNullValue = false;
            duplicate.dataLength = dataLength;
            System.arraycopy(data, 0, duplicate.data, 0, dataLength);
        }
        return duplicate;
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        if (null == buffer || buffer.length == 0) {
            isNullValue = true;
        } else {
            // The whole buffer is copied and its length becomes dataLength; for example, a 4-byte
            // buffer sets dataLength to 4.
            int length = buffer.length;
            System.arraycopy(buffer, 0, data, 0, length);
            dataLength = length;
            isNullValue = false;
        }
    }
}
