/*
 * Reads a sql_variant column. readValue takes the base type byte and picks the data class for that
 * type. It then reads that type's property bytes from the stream and has the chosen object read
 * the value bytes through readVariantData, using the value length it worked out. The chosen object
 * is kept in value and answers getObject, getDateTime and getStringValue. A NULL variant sets
 * isNullValue, and those getters then return null. skipValue steps over a variant without decoding
 * it.
 */
package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.base.BaseExceptions;
import macromedia.jdbc.sqlserver.base.DateTimeValue;
import macromedia.jdbc.sqlserver.tds.TdsConnection;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * sql_variant: a 4-byte total length (0 = NULL), the base type byte, the length of the type's
 * properties, the properties, then the value without length prefix. The value is read by the
 * data class of its base type, whose getters this one answers with.
 */
public class SQLServerDataVariant extends BaseDataValue implements SQLServerData {

    /**
     * Holds the base-type object from the last non-NULL read. Each such read replaces it; a NULL
     * read leaves it as it was.
     */
    private BaseDataValue value;

    public SQLServerDataVariant(BaseConnection connection) {
        super(connection, 169);
    }

    @Override
    public void readValue(final TdsTokenStream tds) throws SQLException {
        try {
            SQLServerByteOrderedDataReader reader = tds.byteReader;
            // The total counts every byte after these four: the type byte, the property-length
            // byte, the properties and the value.
            int total = reader.readInt();
            // A total of zero marks NULL, so the method returns before reading any further and
            // leaves value untouched.
            if (total == 0) {
                isNullValue = true;
                return;
            }
            byte baseType = reader.readByte();
            int propertyLength = reader.readUnsignedByte();
            // Subtracts the type byte, the property-length byte and the properties from the total.
            // For example, a total of 12 with 2 property bytes leaves 12 - 2 - 2 = 8 value bytes.
            int dataLength = total - 2 - propertyLength;
            TdsConnection conn = tds.tdsConnection;
            // readVariantData starts at the current stream position, so each case must read
            // exactly the property bytes its type carries. The cases without reads take no
            // properties.
            switch (baseType) {
                case 0x30:
                    value = new SQLServerDataTinyInt(connection);
                    break;
                case 0x32:
                    value = new SQLServerDataBit(connection);
                    break;
                case 0x34:
                    value = new SQLServerDataSmallInt(connection);
                    break;
                case 0x38:
                    value = new SQLServerDataInteger(connection);
                    break;
                case 0x7F:
                    value = new SQLServerDataBigInt(connection);
                    break;
                case 0x3B:
                    value = new SQLServerDataReal(connection);
                    break;
                case 0x3E:
                    value = new SQLServerDataFloat(connection);
                    break;
                case 0x3C:
                    value = new SQLServerDataMoney(connection);
                    break;
                case 0x7A:
                    value = new SQLServerDataSmallMoney(connection);
                    break;
                case 0x3D:
                    value = new SQLServerDataDatetime(connection);
                    break;
                case 0x3A:
                    value = new SQLServerDataSmallDatetime(connection);
                    break;
                case 0x24:
                    value = new SQLServerDataUniqueIdentifier(connection);
                    break;
                case 0x28:
                    value = new SQLServerDataDate(connection);
                    break;
                case 0x29:
                    // The single property byte is read inside the argument list and passed to the
                    // constructor together with the value length.
                    value = new SQLServerDataTime(connection, 160, reader.readUnsignedByte(), dataLength, false);
                    break;
                case 0x2A:
                    value = new SQLServerDataDatetime2(connection, reader.readUnsignedByte(), dataLength, false);
                    break;
                case 0x2B:
                    value = new SQLServerDataDatetimeOffset(connection, 168, reader.readUnsignedByte(), dataLength,
                            false);
                    break;
                case 0x6A:
                case 0x6C: {
                    // The properties are precision and then scale, and they are read in that
                    // order.
                    int precision = reader.readUnsignedByte();
                    value = new SQLServerDataDecimal(connection, dataLength, precision, reader.readUnsignedByte());
                    break;
                }
                case (byte) 0xA5:
                case (byte) 0xAD:
                    // Discards the two-byte maximum length; the holder is sized by dataLength
                    // instead.
                    reader.readUnsignedShort();
                    // 0xAD gets the fixed-length binary holder and 0xA5 the variable one, both
                    // sized by dataLength.
                    value = baseType == (byte) 0xAD ? new SQLServerDataBinary(connection, dataLength)
                            : new SQLServerDataVarBinary(connection, dataLength);
                    break;
                case (byte) 0xA7:
                case (byte) 0xAF: {
                    // The five collation bytes give the code page, and so the converter that
                    // decodes the character value.
                    byte[] collation = new byte[5];
                    reader.readBytes(collation, 0, 5);
                    // Next comes the two-byte maximum length, which is read and dropped.
                    reader.readUnsignedShort();
                    value = new SQLServerDataVarChar(connection, dataLength,
                            conn.getConverter(conn.getCodePage(collation)));
                    break;
                }
                case (byte) 0xE7:
                case (byte) 0xEF:
                    // Skips the same five collation bytes and two-byte maximum length that the
                    // 0xA7/0xAF case reads.
                    reader.skipBytes(7);
                    // These holders take a count of characters at two bytes each, so 10 value
                    // bytes become 5.
                    value = baseType == (byte) 0xEF ? new SQLServerDataNChar(connection, dataLength / 2)
                            : new SQLServerDataNVarChar(connection, dataLength / 2);
                    break;
                default:
                    // Any other base type fails with error 7005. String.valueOf prints the type
                    // byte as a signed number, so 0xF0 appears as -16.
                    throw conn.exceptions.createException(7005, new String[] {String.valueOf(baseType)});
            }
            ((SQLServerData) value).readVariantData(tds, dataLength);
            isNullValue = false;
        } catch (TdsException ex) {
            // Stream errors reach callers as SQLException, made by the connection's exception
            // factory.
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void skipValue(final TdsTokenStream tds) throws SQLException {
        try {
            // The leading count covers everything after it, so this skips the whole variant; a
            // NULL variant skips zero bytes.
            tds.byteReader.skipBytes(tds.byteReader.readInt());
        } catch (TdsException ex) {
            throw connection.getExceptions().toSQLException(ex);
        }
    }

    @Override
    public void readVariantData(final TdsTokenStream tds, final int length) throws SQLException {
        // No case in readValue creates a variant holder, so a variant is never read through this
        // path; calling it fails with SQLState HY000.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    @Override
    public void setValueFromBytes(TdsTokenStream tds, byte[] buffer) throws SQLException {
        // A variant cannot be built from raw bytes; this reports the same unsupported error as the
        // long character types.
        throw SQLServerAbstractLongVarChar.unsupportedException(tds);
    }

    @Override
    public Object getObject() throws SQLException {
        // isNull is checked first because value may be null, or left over from an earlier non-NULL
        // read. The same holds for the two getters below.
        return isNull() ? null : value.getObject();
    }

    @Override
    public DateTimeValue getDateTime() throws SQLException {
        return isNull() ? null : value.getDateTime();
    }

    @Override
    public String getStringValue(int maxLength, BaseExceptions exceptions)
            throws SQLException {
        return isNull() ? null : value.getStringValue(maxLength, exceptions);
    }
}
