package macromedia.jdbc.sqlserver.base;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;

/**
 * A date, time, timestamp or datetimeoffset value as read from the server: the wall-clock fields,
 * the number of fraction digits the type keeps, and for datetimeoffset the offset in minutes.
 * jdbcType says which JDBC object it stands for (DATE, TIME, TIMESTAMP, or VARCHAR for an offset
 * value delivered as text).
 */
public class DateTimeValue {

    private static final LocalDate DAY_ONE = LocalDate.of(1, 1, 1);

    private static final LocalDate DAY_1900 = LocalDate.of(1900, 1, 1);

    private final LocalDateTime local;

    private final int scale;

    private final int offsetMinutes;

    private final int jdbcType;

    public DateTimeValue(LocalDateTime local, int scale, int offsetMinutes, int jdbcType) {
        this.local = local;
        this.scale = scale;
        this.offsetMinutes = offsetMinutes;
        this.jdbcType = jdbcType;
    }

    /** datetime: days since 1900-01-01 and ticks of 1/300 second since midnight. */
    public static DateTimeValue fromDatetime(int days, long ticks) {
        long millis = Math.round(ticks * 10 / 3.0);
        return new DateTimeValue(DAY_1900.plusDays(days).atStartOfDay().plusNanos(millis * 1000000L), 3, 0,
                Types.TIMESTAMP);
    }

    /** smalldatetime: days since 1900-01-01 and minutes since midnight. */
    public static DateTimeValue fromSmallDatetime(int days, int minutes) {
        return new DateTimeValue(DAY_1900.plusDays(days).atStartOfDay().plusMinutes(minutes), 0, 0, Types.TIMESTAMP);
    }

    /**
     * date, time, datetime2 and datetimeoffset as sent on the wire: a time of length - 3 (or - 5)
     * bytes counting 10^-scale seconds, a 3-byte day number since 0001-01-01, then for
     * datetimeoffset a 2-byte offset; time and date are in UTC for datetimeoffset. tdsType is the
     * type byte (0x28 date, 0x29 time, 0x2A datetime2, 0x2B datetimeoffset); jdbcType the object it
     * is read as.
     */
    public static DateTimeValue fromTemporalBytes(byte[] b, int off, int length, int scale, int tdsType, int jdbcType) {
        int timeLength = tdsType == 0x28 ? 0 : tdsType == 0x29 ? length : tdsType == 0x2A ? length - 3 : length - 5;
        long units = 0;
        for (int i = timeLength - 1; i >= 0; i--) {
            units = (units << 8) | (b[off + i] & 0xFF);
        }
        LocalTime time = LocalTime.ofNanoOfDay(units * (long) Math.pow(10, 9 - scale));
        LocalDate date = DAY_1900;
        if (tdsType != 0x29) {
            int p = off + timeLength;
            date = DAY_ONE.plusDays((b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16);
        }
        int offset = 0;
        LocalDateTime dt = LocalDateTime.of(date, time);
        if (tdsType == 0x2B) {
            offset = (short) ((b[off + length - 2] & 0xFF) | (b[off + length - 1] & 0xFF) << 8);
            dt = dt.plusMinutes(offset);
        }
        return new DateTimeValue(dt, scale, offset, jdbcType);
    }

    /**
     * Parses the text forms getString gives: "yyyy-mm-dd", "hh:mm:ss[.f]", "yyyy-mm-dd
     * hh:mm:ss[.f]", each optionally followed by " +hh:mm". Returns null when s is none of these.
     */
    public static DateTimeValue parse(String s) {
        s = s.trim();
        int offset = 0;
        int jdbcType = Types.TIMESTAMP;
        int sign = Math.max(s.lastIndexOf(" +"), s.lastIndexOf(" -"));
        if (sign > 0 && s.indexOf(':', sign) > 0) {
            String o = s.substring(sign + 2);
            offset = Integer.parseInt(o.substring(0, 2)) * 60 + Integer.parseInt(o.substring(3, 5));
            offset = s.charAt(sign + 1) == '-' ? -offset : offset;
            s = s.substring(0, sign);
            jdbcType = Types.VARCHAR;
        }
        int dot = s.lastIndexOf('.');
        int scale = dot > s.lastIndexOf(':') && dot > 0 ? s.length() - dot - 1 : 0;
        try {
            if (s.indexOf(':') < 0) {
                return new DateTimeValue(LocalDate.parse(s).atStartOfDay(), 0, 0, Types.DATE);
            }
            if (s.indexOf('-') < 0) {
                return new DateTimeValue(LocalDateTime.of(DAY_ONE, LocalTime.parse(s)), scale, 0, Types.TIME);
            }
            return new DateTimeValue(LocalDateTime.parse(s.replace(' ', 'T')), scale, offset, jdbcType);
        } catch (DateTimeParseException | StringIndexOutOfBoundsException ex) {
            return null;
        }
    }

    public int getYear() {
        return local.getYear();
    }

    public int getMonth() {
        return local.getMonthValue();
    }

    public int getDay() {
        return local.getDayOfMonth();
    }

    /** The fraction of the second in nanoseconds. */
    public int getFractionalSeconds() {
        return local.getNano();
    }

    public int getOffsetMinutes() {
        return offsetMinutes;
    }

    public int getScale() {
        return scale;
    }

    public LocalDateTime getLocalDateTime() {
        return local;
    }

    public Date toDate() {
        return Date.valueOf(local.toLocalDate());
    }

    public Time toTime() {
        return new Time(Timestamp.valueOf(LocalDateTime.of(LocalDate.of(1970, 1, 1), local.toLocalTime())).getTime());
    }

    public Timestamp toTimestamp() {
        return Timestamp.valueOf(local);
    }

    /** The JDBC object this value stands for. */
    public Object toObject() {
        switch (jdbcType) {
            case Types.DATE:
                return toDate();
            case Types.TIME:
                return toTime();
            case Types.TIMESTAMP:
                return toTimestamp();
            default:
                return toString();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(40);
        if (jdbcType != Types.TIME) {
            sb.append(local.toLocalDate());
        }
        if (jdbcType != Types.DATE) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02d:%02d:%02d", local.getHour(), local.getMinute(), local.getSecond()));
            if (scale > 0) {
                sb.append('.').append(String.format("%09d", local.getNano()), 0, scale);
            }
        }
        if (jdbcType == Types.VARCHAR) {
            int m = Math.abs(offsetMinutes);
            sb.append(String.format(" %c%02d:%02d", offsetMinutes < 0 ? '-' : '+', m / 60, m % 60));
        }
        return sb.toString();
    }
}
