/*
 * Holds a 16-byte unique-identifier column value read from a TDS token stream and renders it as
 * 36-character hyphenated uppercase hex text. readValue and readVariantData fill the inherited
 * data buffer and set dataLength and isNullValue, while skipValue consumes the same
 * length-prefixed bytes without storing them. setValueFromBytes fills that state from a caller's
 * array instead. getString, getStringValue and getObject go through formatGuid, which reuses the
 * lazily allocated array field as scratch space. The byte getters copy out of data.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataFixedBinary;
import macromedia.jdbc.sqlserver.base.BaseExceptions;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.CharacterConverter;
import macromedia.jdbc.sqlserver.util.TdsException;

public class SQLServerDataUniqueIdentifier extends BaseDataFixedBinary implements SQLServerData {
    /**
     * Size in bytes of a full value, handed to the superclass constructor along with the type
     * code.
     */
    static final int DATA_LENGTH = 16;
    /**
     * Length of the formatted text: 32 hex digits plus 4 hyphens; it sizes array.
     */
    static final int STRING_LENGTH = 36;
    /**
     * Uppercase digit for each nibble value 0 to 15, filled in the static block at the end of the
     * class.
     */
    static final char[] HEX_DIGITS;
    /**
     * Scratch buffer for formatGuid, created on first use and overwritten by every call.
     */
    char[] array;
    
    public SQLServerDataUniqueIdentifier(final BaseConnection connection) {
        super(connection, 151, DATA_LENGTH);
    }
    
    @Override
    public void readValue(final TdsTokenStream stream) throws SQLException {
        try {
            final SQLServerByteOrderedDataReader reader = stream.byteReader;
            // One unsigned length byte precedes the value; zero marks NULL, and no bytes follow
            // it.
            final short length = reader.readUnsignedByte();
            if (length != 0) {
                // Bytes land at the start of data, and dataLength records how many came, e.g. 16
                // for a full identifier.
                reader.readBytes(this.data, 0, length);
                this.dataLength = length;
                this.isNullValue = false;
            }
            else {
                // data keeps its old bytes; only isNullValue tells callers to ignore them.
                this.isNullValue = true;
            }
        }
        catch (TdsException ex) {
            // The TDS read failure is turned into a SQLException by the connection's exception
            // helper, as at every catch in this class.
            throw this.connection.getExceptions().toSQLException(ex);
        }
    }
    
    @Override
    public void skipValue(final TdsTokenStream stream) throws SQLException {
        try {
            final SQLServerByteOrderedDataReader reader = stream.byteReader;
            // Same layout as readValue: a length byte, then that many bytes to pass over; zero
            // means NULL with nothing to skip.
            final short length = reader.readUnsignedByte();
            if (length != 0) {
                reader.skipBytes(length);
            }
        }
        catch (TdsException ex) {
            throw this.connection.getExceptions().toSQLException(ex);
        }
    }
    
    @Override
    public void readVariantData(final TdsTokenStream stream, final int length) throws SQLException {
        try {
            // The caller has already parsed the length from the variant header, so no length byte
            // is read and the value is never NULL here.
            stream.byteReader.readBytes(this.data, 0, length);
            this.dataLength = length;
            this.isNullValue = false;
        }
        catch (TdsException ex) {
            throw this.connection.getExceptions().toSQLException(ex);
        }
    }
    
    @Override
    public byte[] getBytes() throws SQLException {
        // Copies only the first dataLength bytes, so the caller gets its own array.
        final byte[] bytes = new byte[this.dataLength];
        System.arraycopy(this.data, 0, bytes, 0, this.dataLength);
        return bytes;
    }
    
    @Override
    public byte[] getBytesValue(final int maxLength, final CharacterConverter converter, final BaseExceptions exceptions) throws SQLException {
        if (this.isNullValue) {
            return null;
        }
        try {
            int length = this.dataLength;
            // A maxLength of -1 means no limit; otherwise the copy is cut, e.g. maxLength 4 on a
            // 16-byte value returns its first four raw bytes.
            if (maxLength != -1 && length > maxLength) {
                length = maxLength;
            }
            final byte[] bytes = new byte[length];
            System.arraycopy(this.data, 0, bytes, 0, length);
            return bytes;
        }
        catch (Exception ex) {
            // SQLExceptions pass through unchanged; any other failure becomes the driver's error
            // 6024.
            if (ex instanceof SQLException) {
                throw (SQLException)ex;
            }
            throw exceptions.createException(6024);
        }
    }
    
    @Override
    public String getStringValue(final int maxLength, final BaseExceptions exceptions) throws SQLException {
        if (this.isNullValue) {
            return null;
        }
        try {
            String s = this.formatGuid();
            // Truncation counts characters of the formatted text, e.g. maxLength = 8 returns only the
            // first group.
            if (maxLength != -1 && s.length() > maxLength) {
                s = s.substring(0, maxLength);
            }
            return s;
        }
        catch (Exception ex) {
            if (ex instanceof SQLException) {
                throw (SQLException)ex;
            }
            throw exceptions.createException(6024);
        }
    }
    
    @Override
    public String getString() throws SQLException {
        if (this.isNullValue) {
            return null;
        }
        return this.formatGuid();
    }
    
    @Override
    public Object getObject() throws SQLException {
        if (this.isNullValue) {
            return null;
        }
        // The object form is the formatted String, not the raw bytes.
        return this.formatGuid();
    }
    
    // The first three groups are stored little-endian, so their bytes are written in reverse order.
    private String formatGuid() {
        // All 16 positions of data are read, whatever dataLength holds.
        final byte[] bytes = this.data;
        if (this.array == null) {
            this.array = new char[STRING_LENGTH];
        }
        // Each byte gives two digits: shifting right by 4 and masking with 0xF picks the high
        // nibble, and masking alone picks the low one; the mask also clears sign bits from
        // negative bytes. E.g. bytes 0 to 3 = 0x01, 0x02, 0x03, 0xAB give "AB030201".
        this.array[0] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[3] >> 4 & 0xF];
        this.array[1] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[3] & 0xF];
        this.array[2] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[2] >> 4 & 0xF];
        this.array[3] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[2] & 0xF];
        this.array[4] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[1] >> 4 & 0xF];
        this.array[5] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[1] & 0xF];
        this.array[6] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[0] >> 4 & 0xF];
        this.array[7] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[0] & 0xF];
        this.array[8] = '-';
        this.array[9] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[5] >> 4 & 0xF];
        this.array[10] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[5] & 0xF];
        this.array[11] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[4] >> 4 & 0xF];
        this.array[12] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[4] & 0xF];
        this.array[13] = '-';
        this.array[14] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[7] >> 4 & 0xF];
        this.array[15] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[7] & 0xF];
        this.array[16] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[6] >> 4 & 0xF];
        this.array[17] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[6] & 0xF];
        this.array[18] = '-';
        // The last two groups, bytes 8 to 15, are written in stored order.
        this.array[19] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[8] >> 4 & 0xF];
        this.array[20] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[8] & 0xF];
        this.array[21] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[9] >> 4 & 0xF];
        this.array[22] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[9] & 0xF];
        this.array[23] = '-';
        this.array[24] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[10] >> 4 & 0xF];
        this.array[25] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[10] & 0xF];
        this.array[26] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[11] >> 4 & 0xF];
        this.array[27] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[11] & 0xF];
        this.array[28] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[12] >> 4 & 0xF];
        this.array[29] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[12] & 0xF];
        this.array[30] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[13] >> 4 & 0xF];
        this.array[31] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[13] & 0xF];
        this.array[32] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[14] >> 4 & 0xF];
        this.array[33] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[14] & 0xF];
        this.array[34] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[15] >> 4 & 0xF];
        this.array[35] = SQLServerDataUniqueIdentifier.HEX_DIGITS[bytes[15] & 0xF];
        // new String copies the chars, so overwriting array on the next call does not change
        // strings already returned.
        return new String(this.array);
    }
    
    @Override
    public void setValueFromBytes(final TdsTokenStream tdsTokenStream, final byte[] buffer) throws SQLException {
        int length;
        // A null buffer and an empty buffer both mark the value NULL; otherwise the buffer's bytes
        // are copied to the start of data.
        if (null != buffer && (length = buffer.length) != 0) {
            System.arraycopy(buffer, 0, this.data, 0, length);
            this.dataLength = length;
            this.isNullValue = false;
        }
        else {
            this.isNullValue = true;
        }
    }
    
    static {
        // The index equals the nibble value, e.g. 10 maps to 'A'.
        HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    }
}
