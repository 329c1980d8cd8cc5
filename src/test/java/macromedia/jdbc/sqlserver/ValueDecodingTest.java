package macromedia.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import macromedia.jdbc.sqlserver.base.BaseExceptions;
import macromedia.jdbc.sqlserver.tds.DateTimeEncoder;
import macromedia.jdbc.sqlserver.tds.TdsLanguageStream;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Wire decodings whose edge cases the stand-in does not produce: negative money and decimals,
 * datetime tick rounding, a datetimeoffset west of UTC across midnight, sql_variant, a negative
 * 2-byte integer and a NULL uniqueidentifier, and the range of a narrowing getter.
 */
class ValueDecodingTest {

    @Test
    void moneyAndDecimalKeepSignAndScale() throws SQLException {
        SQLServerDataMoneyNullable money = new SQLServerDataMoneyNullable(null);
        // -1.0001 as high word -1 and low word -10001
        money.setValueFromBytes(null, new byte[] {-1, -1, -1, -1, -17, -40, -1, -1});
        assertEquals(new BigDecimal("-1.0001"), money.getObject());
        // smallmoney's smallest value, Integer.MIN_VALUE / 10^4
        money.setValueFromBytes(null, new byte[] {0, 0, 0, -128});
        assertEquals(new BigDecimal("-214748.3648"), money.getObject());

        SQLServerDataDecimal decimal = new SQLServerDataDecimal(null, 17, 38, 2);
        // sign byte 0 is negative; magnitude 12345 little-endian
        decimal.setValueFromBytes(null, new byte[] {0, 0x39, 0x30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        assertEquals(new BigDecimal("-123.45"), decimal.getObject());
    }

    @Test
    void datetimeTicksRoundToMilliseconds() throws SQLException {
        SQLServerDataDatetimeNullable datetime = new SQLServerDataDatetimeNullable(null);
        // day 0, 2 ticks of 1/300 s = 6.67 ms
        datetime.setValueFromBytes(null, new byte[] {0, 0, 0, 0, 2, 0, 0, 0});
        assertEquals(Timestamp.valueOf("1900-01-01 00:00:00.007"), datetime.getObject());
        // the last tick of the day, 25919999
        datetime.setValueFromBytes(null, new byte[] {0, 0, 0, 0, -1, -127, -117, 1});
        assertEquals(Timestamp.valueOf("1900-01-01 23:59:59.997"), datetime.getObject());
    }

    @Test
    void datetimeOffsetIsSentInUtcAndReadInItsOffset() throws SQLException {
        String text = "2024-01-01 22:00:00.1234567 -05:00";
        byte[] wire = DateTimeEncoder.encodeDateTimeOffsetBytes(text, 7);
        SQLServerDataDatetimeOffset value = new SQLServerDataDatetimeOffset(null, 168, 7, wire.length, false);
        value.setValueFromBytes(null, wire);
        assertEquals(text, value.getObject());
        // the stored date is the UTC day, 2024-01-02 (738886 days after 0001-01-01)
        assertEquals(738886, (wire[5] & 0xFF) | (wire[6] & 0xFF) << 8 | (wire[7] & 0xFF) << 16);
    }

    @Test
    void narrowingGetterRejectsValuesOutOfRange() throws SQLException {
        SQLServerDataIntegerNullable value = new SQLServerDataIntegerNullable(null);
        value.setValueFromBytes(null, new byte[] {0x40, (byte) 0x9C, 0, 0});
        BaseExceptions exceptions = new BaseExceptions();
        assertEquals(40000, value.getInt(exceptions));
        SQLException ex = assertThrows(SQLException.class, () -> value.getShortValue(exceptions));
        assertEquals("22003", ex.getSQLState());
    }

    /** A stream over one reply packet that holds payload. */
    private static TdsLanguageStream stream(byte[] payload) throws TdsException {
        byte[] packet = new byte[8 + payload.length];
        packet[0] = 4;
        packet[1] = 1;
        packet[3] = (byte) packet.length;
        System.arraycopy(payload, 0, packet, 8, payload.length);
        SQLServerByteOrderedDataReader reader = new SQLServerByteOrderedDataReader(new ByteArrayInputStream(packet));
        reader.readResponse();
        return new TdsLanguageStream(null, reader, null);
    }

    @Test
    void variantIsReadByTheDataClassOfItsBaseType() throws SQLException, TdsException {
        // int 7: total 6, base type 0x38, no properties; varbinary CAFE: base type 0xA5 with its
        // 2-byte max length as property
        TdsLanguageStream tds = stream(new byte[] {6, 0, 0, 0, 0x38, 0, 7, 0, 0, 0,
            6, 0, 0, 0, (byte) 0xA5, 2, 0x40, 0x1F, (byte) 0xCA, (byte) 0xFE});
        SQLServerDataVariant value = new SQLServerDataVariant(null);
        value.readValue(tds);
        assertEquals(7, value.getObject());
        value.readValue(tds);
        assertEquals("CAFE", value.getStringValue(-1, new BaseExceptions()));
    }

    @Test
    void nullableValuesKeepTheirSignAndTheirNull() throws SQLException, TdsException {
        // a 2-byte integer -1; a uniqueidentifier of bytes 1 to 16, then a NULL one
        TdsLanguageStream tds = stream(new byte[] {2, -1, -1, 16, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 0});
        SQLServerDataIntegerNullable integer = new SQLServerDataIntegerNullable(null);
        integer.readValue(tds);
        assertEquals(-1, integer.getObject());
        SQLServerDataUniqueIdentifier guid = new SQLServerDataUniqueIdentifier(null);
        guid.readValue(tds);
        assertEquals("04030201-0605-0807-090A-0B0C0D0E0F10", guid.getString());
        guid.readValue(tds);
        assertNull(guid.getString());
    }
}
