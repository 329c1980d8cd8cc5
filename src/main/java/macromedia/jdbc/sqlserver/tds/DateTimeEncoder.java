package macromedia.jdbc.sqlserver.tds;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import macromedia.jdbc.sqlserver.base.BaseExceptions;
import macromedia.jdbc.sqlserver.base.DateTimeValue;

/**
 * Encodes date/time values into their TDS wire forms. The inverse is DateTimeValue's decoding.
 * Multi-byte numbers are little-endian. date: 3 bytes, days since 0001-01-01; time(s): 3-5 bytes of
 * 10^-s seconds since midnight; datetime2: time then date; datetimeoffset: UTC time and date, then
 * the offset in minutes (2 bytes); datetime: days since 1900-01-01 and 1/300 seconds; smalldatetime:
 * days since 1900-01-01 and minutes, 2 bytes each.
 */
public final class DateTimeEncoder {

    private static final LocalDate DAY_ONE = LocalDate.of(1, 1, 1);

    private static final LocalDate DAY_1900 = LocalDate.of(1900, 1, 1);

    private DateTimeEncoder() {
    }

    private static void put(long value, byte[] out, int offset, int length) {
        for (int i = 0; i < length; i++) {
            out[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    /** Nanoseconds since midnight rounded to 10^-scale seconds; a carry into the next day shows as a full day. */
    private static long timeUnits(LocalDateTime dt, int scale) {
        long unit = (long) Math.pow(10, 9 - scale);
        return (dt.toLocalTime().toNanoOfDay() + unit / 2) / unit;
    }

    private static void encode(LocalDateTime dt, int scale, int length, int dateOffsetBytes, byte[] out) {
        long units = timeUnits(dt, scale);
        long perDay = 86400L * (long) Math.pow(10, scale);
        LocalDate date = dt.toLocalDate();
        if (units == perDay) {
            units = 0;
            date = date.plusDays(1);
        }
        int timeLength = length - dateOffsetBytes;
        put(units, out, 0, timeLength);
        if (dateOffsetBytes > 0) {
            put(ChronoUnit.DAYS.between(DAY_ONE, date), out, timeLength, 3);
        }
    }

    public static void encodeDate(DateTimeValue dt, boolean forced, byte[] out) {
        put(ChronoUnit.DAYS.between(DAY_ONE, dt.getLocalDateTime().toLocalDate()), out, 0, 3);
    }

    public static void encodeTime(DateTimeValue dt, int scale, int length, boolean forced, byte[] out) {
        long units = timeUnits(dt.getLocalDateTime(), scale) % (86400L * (long) Math.pow(10, scale));
        put(units, out, 0, length);
    }

    public static void encodeDateTime2(DateTimeValue dt, int scale, int length, byte[] out) {
        encode(dt.getLocalDateTime(), scale, length, 3, out);
    }

    public static byte[] encodeDateTime2Bytes(DateTimeValue dt, int scale) {
        byte[] out = new byte[TdsConstants.TIME_LENGTHS[scale] + 3];
        encodeDateTime2(dt, scale, out.length, out);
        return out;
    }

    /** s is a datetimeoffset in text form, e.g. "2024-05-01 10:30:00.5 +02:00". */
    public static void encodeDateTimeOffset(String s, int scale, int length, byte[] out) {
        DateTimeValue dt = DateTimeValue.parse(s);
        int offset = dt.getOffsetMinutes();
        encode(dt.getLocalDateTime().minusMinutes(offset), scale, length - 2, 3, out);
        put(offset, out, length - 2, 2);
    }

    public static byte[] encodeDateTimeOffsetBytes(String s, int scale) {
        byte[] out = new byte[TdsConstants.TIME_LENGTHS[scale] + 5];
        encodeDateTimeOffset(s, scale, out.length, out);
        return out;
    }

    /** {days since 1900-01-01, ticks of 1/300 second since midnight}, rounded to the nearest tick. */
    public static int[] encodeDateTime(DateTimeValue dt) {
        LocalDateTime t = dt.getLocalDateTime();
        long ticks = Math.round(t.toLocalTime().toNanoOfDay() * 300 / 1e9);
        long days = ChronoUnit.DAYS.between(DAY_1900, t.toLocalDate());
        if (ticks == 300L * 86400) {
            ticks = 0;
            days++;
        }
        return new int[] {(int) days, (int) ticks};
    }

    /** {days since 1900-01-01, minutes since midnight}; 30 seconds and more round up. */
    public static short[] encodeSmallDateTime(DateTimeValue dt, boolean forced) {
        LocalDateTime t = dt.getLocalDateTime().plusSeconds(30).truncatedTo(ChronoUnit.MINUTES);
        return new short[] {(short) ChronoUnit.DAYS.between(DAY_1900, t.toLocalDate()),
            (short) (t.getHour() * 60 + t.getMinute())};
    }

    public static byte[] dateTimeToBytes(int[] value) {
        byte[] out = new byte[8];
        put(value[0], out, 0, 4);
        put(value[1], out, 4, 4);
        return out;
    }

    public static byte[] smallDateTimeToBytes(short[] value) {
        byte[] out = new byte[4];
        put(value[0], out, 0, 2);
        put(value[1], out, 2, 2);
        return out;
    }

    /** datetime holds 1753-01-01 to 9999-12-31. */
    public static void checkDateTimeRange(BaseExceptions exceptions, DateTimeValue dt) throws SQLException {
        if (dt != null && dt.getYear() < 1753) {
            throw exceptions.createException(6012, new String[] {dt.toString()});
        }
    }

    /** datetime2 holds years 1 to 9999. */
    public static void checkDateTime2Range(BaseExceptions exceptions, DateTimeValue dt) throws SQLException {
        if (dt != null && (dt.getYear() < 1 || dt.getYear() > 9999)) {
            throw exceptions.createException(6012, new String[] {dt.toString()});
        }
    }

    /** The number of fraction digits the value needs, 0 to 7. */
    public static int getFractionalScale(DateTimeValue dt) {
        int nanos = dt.getFractionalSeconds() / 100;
        int scale = 7;
        while (scale > 0 && nanos % 10 == 0) {
            nanos /= 10;
            scale--;
        }
        return scale;
    }

    /** The number of fraction digits in a datetimeoffset's text form. */
    public static int getOffsetStringScale(String s) {
        int dot = s.indexOf('.');
        if (dot < 0) {
            return 0;
        }
        int end = dot + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end - dot - 1;
    }
}
