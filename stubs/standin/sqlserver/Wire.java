// Stand-in for SQL Server, used for running and testing the driver: answers TDS requests from an
// embedded H2 database. This file holds the byte-level pieces: output buffer, input reader and the
// TDS column types with their TYPE_INFO and value encodings.
package standin.sqlserver;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

/**
 * Turns rows read from the embedded H2 database into TDS bytes and turns received TDS bytes back
 * into Java values. For output, Col.get fetches a column in the Java type that writeValue expects,
 * and writeValue picks the value layout from the type byte and len. For input, readType builds a
 * Col from a received TYPE_INFO, and readValue on that same Col decodes the value bytes that
 * follow. All encoding is little-endian through Buf and In, except where a type's layout says
 * otherwise.
 */
final class Wire {
    static final Charset CP1252 = Charset.forName("windows-1252");
    /**
     * Every collated type is written with this one fixed collation, and readType skips the five
     * collation bytes it receives without using them; SQL Server sends and honours each column's
     * own collation.
     */
    static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    static final LocalDate DAY0 = LocalDate.of(1, 1, 1), DAY1900 = LocalDate.of(1900, 1, 1);

    private Wire() {
    }

    /** Little-endian output buffer. */
    static final class Buf extends ByteArrayOutputStream {
        Buf b(int v) { write(v); return this; }
        Buf s(int v) { write(v); write(v >>> 8); return this; }
        Buf i(int v) { s(v); s(v >>> 16); return this; }
        Buf l(long v) { i((int) v); i((int) (v >>> 32)); return this; }
        Buf n(long v, int len) { for (int k = 0; k < len; k++) write((int) (v >>> (8 * k))); return this; }
        Buf bytes(byte[] v) { write(v, 0, v.length); return this; }
        Buf utf16(String v) { return bytes(v.getBytes(StandardCharsets.UTF_16LE)); }
        Buf bvar(String v) { b(v.length()); return utf16(v); }
        Buf usvar(String v) { s(v.length()); return utf16(v); }
        byte[] buf() { return buf; }
    }

    /** Little-endian reader over one received message. */
    static final class In {
        final byte[] d;
        int p;
        In(byte[] d, int p) { this.d = d; this.p = p; }
        boolean more() { return p < d.length; }
        int peek() { return d[p] & 0xFF; }
        int u8() { return d[p++] & 0xFF; }
        int u16() { return u8() | u8() << 8; }
        int i32() { return u16() | u16() << 16; }
        long i64() { return (i32() & 0xFFFFFFFFL) | (long) i32() << 32; }
        long n(int len) { long v = 0; for (int k = 0; k < len; k++) v |= (long) u8() << (8 * k); return v; }
        byte[] bytes(int n) { byte[] r = java.util.Arrays.copyOfRange(d, p, p + n); p += n; return r; }
        String utf16(int chars) { String s = new String(d, p, chars * 2, StandardCharsets.UTF_16LE); p += chars * 2; return s; }
        String bvar() { return utf16(u8()); }
        String usvar() { return utf16(u16()); }
        /** Skips ALL_HEADERS when present. */
        In skipHeaders() {
            if (d.length - p >= 4) {
                int total = (d[p] & 0xFF) | (d[p + 1] & 0xFF) << 8 | (d[p + 2] & 0xFF) << 16 | d[p + 3] << 24;
                if (total >= 4 && total <= d.length - p) p += total;
            }
            return this;
        }
    }

    /** A TDS column or parameter type: type byte, length, precision, scale, plus name and flags. */
    static final class Col {
        int type, len, prec, scale, flags = 0x08;
        String name = "", table = "";
        /** Of an encrypted column: its plain type, column encryption key and encryption type. */
        Col base;
        String cek;
        int encType;

        Col(int type, int len) { this.type = type; this.len = len; }
        Col(int type, int len, int prec, int scale) { this(type, len); this.prec = prec; this.scale = scale; }

        boolean plp() { return len == 0xFFFF && (type == 0xA5 || type == 0xA7 || type == 0xE7) || type == 0xF1; }
        boolean text() { return type == 0x22 || type == 0x23 || type == 0x63; }
        boolean unicode() { return type == 0xE7 || type == 0xEF || type == 0x63 || type == 0xF1; }

        /** The nullable type an output value of this type is sent back as. */
        Col nullable() {
            switch (type) {
                case 0x30: return new Col(0x26, 1);
                case 0x34: return new Col(0x26, 2);
                case 0x38: return new Col(0x26, 4);
                case 0x7F: return new Col(0x26, 8);
                case 0x32: return new Col(0x68, 1);
                case 0x3B: return new Col(0x6D, 4);
                case 0x3E: return new Col(0x6D, 8);
                case 0x3C: return new Col(0x6E, 8);
                case 0x7A: return new Col(0x6E, 4);
                case 0x3D: return new Col(0x6F, 8);
                case 0x3A: return new Col(0x6F, 4);
                case 0x22: return new Col(0xA5, 0xFFFF);
                case 0x23: return new Col(0xA7, 0xFFFF);
                case 0x63: return new Col(0xE7, 0xFFFF);
                default: return this;
            }
        }

        static int fixedLen(int type) {
            switch (type) {
                case 0x30: case 0x32: return 1;
                case 0x34: return 2;
                case 0x38: case 0x3B: case 0x7A: case 0x3A: return 4;
                case 0x7F: case 0x3E: case 0x3C: case 0x3D: return 8;
                default: return -1;
            }
        }

        static int timeLen(int scale) { return scale <= 2 ? 3 : scale <= 4 ? 4 : 5; }

        /** Reads a TYPE_INFO (the type byte included). */
        static Col readType(In in) {
            int t = in.u8();
            Col c = new Col(t, fixedLen(t));
            switch (t) {
                case 0x26: case 0x68: case 0x6D: case 0x6E: case 0x6F: case 0x24: c.len = in.u8(); break;
                case 0x6A: case 0x6C: c.len = in.u8(); c.prec = in.u8(); c.scale = in.u8(); break;
                case 0xA5: case 0xAD: c.len = in.u16(); break;
                case 0xA7: case 0xAF: case 0xE7: case 0xEF: c.len = in.u16(); in.p += 5; break;
                case 0x22: case 0x62: c.len = in.i32(); break;
                case 0x23: case 0x63: c.len = in.i32(); in.p += 5; break;
                case 0x28: break;
                case 0x29: case 0x2A: case 0x2B: c.scale = in.u8(); break;
                case 0xF1:
                    if (in.u8() == 1) { in.bvar(); in.bvar(); in.usvar(); }
                    break;
                default:
                    if (c.len < 0) throw new IllegalArgumentException("type 0x" + Integer.toHexString(t) + " not handled");
            }
            return c;
        }

        void writeType(Buf o) {
            o.b(type);
            switch (type) {
                case 0x26: case 0x68: case 0x6D: case 0x6E: case 0x6F: case 0x24: o.b(len); break;
                // Decimal and numeric always declare a 17-byte value here, and writeScalar always
                // sends all 16 magnitude bytes whatever the precision; SQL Server sizes these
                // values at 5, 9, 13 or 17 bytes according to precision.
                case 0x6A: case 0x6C: o.b(17).b(prec).b(scale); break;
                case 0xA5: case 0xAD: o.s(len); break;
                case 0xA7: case 0xAF: case 0xE7: case 0xEF: o.s(len).bytes(COLLATION); break;
                case 0x22: case 0x62: o.i(len); break;
                case 0x23: case 0x63: o.i(len).bytes(COLLATION); break;
                case 0x29: case 0x2A: case 0x2B: o.b(scale); break;
                // Xml is always declared without a schema collection, and readType discards any
                // schema names it receives; SQL Server sends the schema information for typed xml.
                case 0xF1: o.b(0); break;
                default: break;
            }
        }

        /** Fetches column i of the current row in the Java type writeValue expects. */
        Object get(ResultSet rs, int i) throws SQLException {
            Object v;
            switch (type) {
                case 0x26: case 0x6E: case 0x6A: case 0x6C: v = rs.getBigDecimal(i); break;
                case 0x6D: v = rs.getDouble(i); break;
                case 0x68: v = rs.getBoolean(i); break;
                case 0x6F: case 0x2A: v = rs.getObject(i, LocalDateTime.class); break;
                case 0x28: v = rs.getObject(i, LocalDate.class); break;
                case 0x29: v = rs.getObject(i, LocalTime.class); break;
                case 0x2B: v = rs.getObject(i, OffsetDateTime.class); break;
                case 0x24: v = rs.getObject(i, UUID.class); break;
                case 0xA5: case 0xAD: case 0x22: v = rs.getBytes(i); break;
                default: v = rs.getString(i); break;
            }
            return rs.wasNull() ? null : v;
        }

        boolean shortLen() {
            return type == 0xA5 || type == 0xAD || type == 0xA7 || type == 0xAF || type == 0xE7 || type == 0xEF;
        }

        void writeValue(Buf o, Object v) {
            if (plp()) {
                if (v == null) { o.l(-1L); return; }
                byte[] b = bytesOf(v);
                o.l(b.length);
                if (b.length > 0) o.i(b.length).bytes(b);
                o.i(0);
            } else if (text()) {
                if (v == null) { o.b(0); return; }
                byte[] b = bytesOf(v);
                // The 16-byte text pointer and 8-byte timestamp are sent as zero bytes in this
                // stub, whereas SQL Server sends values that refer to the stored data.
                o.b(16).bytes(new byte[24]).i(b.length).bytes(b);
            } else if (type == 0x62) {
                writeVariant(o, v);
            } else if (shortLen()) {
                if (v == null) { o.s(0xFFFF); return; }
                byte[] b = bytesOf(v);
                o.s(b.length).bytes(b);
            } else if (v == null) {
                o.b(0);
            } else {
                writeScalar(o, v);
            }
        }

        /** A value of a byte-length type: the length byte, then the bytes. */
        private void writeScalar(Buf o, Object v) {
            switch (type) {
                case 0x26:
                    o.b(len).n(num(v).longValue(), len);
                    break;
                case 0x68:
                    o.b(1).b(v instanceof Boolean ? ((Boolean) v ? 1 : 0) : num(v).signum() != 0 ? 1 : 0);
                    break;
                case 0x6D: {
                    double d = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
                    if (len == 4) o.b(4).i(Float.floatToIntBits((float) d));
                    else o.b(8).l(Double.doubleToLongBits(d));
                    break;
                }
                case 0x6E: {
                    long m = num(v).movePointRight(4).setScale(0, RoundingMode.HALF_UP).longValueExact();
                    if (len == 4) o.b(4).i((int) m);
                    else o.b(8).i((int) (m >>> 32)).i((int) m);
                    break;
                }
                case 0x6F: {
                    LocalDateTime t = dateTime(v);
                    long days = ChronoUnit.DAYS.between(DAY1900, t.toLocalDate());
                    if (len == 4) o.b(4).s((int) days).s((int) Math.round(t.toLocalTime().toSecondOfDay() / 60.0));
                    else o.b(8).i((int) days).i((int) Math.round(t.toLocalTime().toNanoOfDay() * 3 / 10_000_000.0));
                    break;
                }
                case 0x6A: case 0x6C: {
                    BigDecimal d = num(v).setScale(scale, RoundingMode.HALF_UP);
                    o.b(17).b(d.signum() < 0 ? 0 : 1);
                    byte[] m = d.unscaledValue().abs().toByteArray();
                    for (int k = 0; k < 16; k++) o.b(k < m.length ? m[m.length - 1 - k] : 0);
                    break;
                }
                case 0x24:
                    o.b(16).bytes(guid(v instanceof UUID ? (UUID) v : UUID.fromString(v.toString())));
                    break;
                case 0x28:
                    o.b(3).n(ChronoUnit.DAYS.between(DAY0, date(v)), 3);
                    break;
                case 0x29:
                    o.b(timeLen(scale)).n(ticks(v instanceof LocalTime ? (LocalTime) v : dateTime(v).toLocalTime()), timeLen(scale));
                    break;
                case 0x2A: {
                    LocalDateTime t = dateTime(v);
                    o.b(timeLen(scale) + 3).n(ticks(t.toLocalTime()), timeLen(scale)).n(ChronoUnit.DAYS.between(DAY0, t.toLocalDate()), 3);
                    break;
                }
                case 0x2B: {
                    OffsetDateTime t = v instanceof OffsetDateTime ? (OffsetDateTime) v : OffsetDateTime.parse(v.toString());
                    LocalDateTime u = t.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
                    o.b(timeLen(scale) + 5).n(ticks(u.toLocalTime()), timeLen(scale))
                            .n(ChronoUnit.DAYS.between(DAY0, u.toLocalDate()), 3).s(t.getOffset().getTotalSeconds() / 60);
                    break;
                }
                default:
                    throw new IllegalArgumentException("type 0x" + Integer.toHexString(type) + " not handled");
            }
        }

        long ticks(LocalTime t) {
            return BigDecimal.valueOf(t.toNanoOfDay()).movePointLeft(9 - scale).setScale(0, RoundingMode.HALF_UP).longValue();
        }

        byte[] bytesOf(Object v) {
            if (v instanceof byte[]) return (byte[]) v;
            String s = v.toString();
            // Non-Unicode text is always encoded as windows-1252 here, and decode reads it back
            // the same way, regardless of collation; SQL Server uses the code page of the column's
            // collation.
            return unicode() ? s.getBytes(StandardCharsets.UTF_16LE) : s.getBytes(CP1252);
        }

        /** sql_variant: a string base type (nvarchar) or the value's own base type. */
        void writeVariant(Buf o, Object v) {
            if (v == null) { o.i(0); return; }
            Buf d = new Buf();
            // An Integer is sent as a bigint variant, and any value that is not a Long, Integer,
            // Double or UUID is sent as nvarchar text with a declared maximum of 8000; SQL Server
            // keeps the stored value's own base type, so an int stays int.
            if (v instanceof Long || v instanceof Integer) d.b(0x7F).b(0).l(((Number) v).longValue());
            else if (v instanceof Double) d.b(0x3E).b(0).l(Double.doubleToLongBits((Double) v));
            else if (v instanceof UUID) d.b(0x24).b(0).bytes(guid((UUID) v));
            else {
                byte[] b = v.toString().getBytes(StandardCharsets.UTF_16LE);
                d.b(0xE7).b(7).bytes(COLLATION).s(8000).bytes(b);
            }
            o.i(d.size()).bytes(d.toByteArray());
        }

        /** Reads one value of this type; bulk selects the bulk-load form of text/ntext/image. */
        Object readValue(In in, boolean bulk) {
            if (plp()) {
                if (in.i64() == -1L) return null;
                Buf b = new Buf();
                for (int n = in.i32(); n != 0; n = in.i32()) { b.write(in.d, in.p, n); in.p += n; }
                return decode(b.toByteArray());
            }
            if (text()) {
                if (bulk) {
                    int ptr = in.u8();
                    if (ptr == 0) return null;
                    in.p += ptr + 8;
                }
                int n = in.i32();
                return n == -1 ? null : decode(in.bytes(n));
            }
            if (type == 0x62) {
                int total = in.i32();
                if (total == 0) return null;
                Col c = new Col(in.u8(), 0);
                int props = in.u8();
                In p = new In(in.bytes(props), 0);
                if (c.type == 0x6A || c.type == 0x6C) { c.prec = p.u8(); c.scale = p.u8(); }
                if (c.type == 0x29 || c.type == 0x2A || c.type == 0x2B) c.scale = p.u8();
                byte[] data = in.bytes(total - 2 - props);
                return c.shortLen() ? c.decode(data) : c.scalar(new In(data, 0), data.length);
            }
            if (shortLen()) {
                int n = in.u16();
                return n == 0xFFFF ? null : decode(in.bytes(n));
            }
            int n = fixedLen(type) > 0 ? fixedLen(type) : in.u8();
            return n == 0 ? null : scalar(in, n);
        }

        private Object decode(byte[] b) {
            if (type == 0xA5 || type == 0xAD || type == 0x22) return b;
            return new String(b, unicode() ? StandardCharsets.UTF_16LE : CP1252);
        }

        private Object scalar(In in, int n) {
            switch (type) {
                case 0x26: case 0x30: case 0x34: case 0x38: case 0x7F: {
                    long v = in.n(n);
                    return n == 1 ? v : v << (64 - 8 * n) >> (64 - 8 * n);
                }
                case 0x68: case 0x32: return in.u8() != 0;
                case 0x6D: case 0x3B: case 0x3E:
                    return n == 4 ? (double) Float.intBitsToFloat(in.i32()) : Double.longBitsToDouble(in.i64());
                case 0x6E: case 0x3C: case 0x7A:
                    return BigDecimal.valueOf(n == 4 ? in.i32() : (long) in.i32() << 32 | (in.i32() & 0xFFFFFFFFL), 4);
                case 0x6F: case 0x3D: case 0x3A:
                    if (n == 4) return DAY1900.plusDays(in.u16()).atStartOfDay().plusMinutes(in.u16());
                    return DAY1900.plusDays(in.i32()).atStartOfDay().plusNanos(Math.round((in.i32() & 0xFFFFFFFFL) * 10_000_000 / 3.0));
                case 0x6A: case 0x6C: {
                    int sign = in.u8();
                    byte[] m = in.bytes(n - 1);
                    for (int k = 0; k < m.length / 2; k++) { byte t = m[k]; m[k] = m[m.length - 1 - k]; m[m.length - 1 - k] = t; }
                    BigDecimal d = new BigDecimal(new BigInteger(1, m), scale);
                    return sign == 0 ? d.negate() : d;
                }
                case 0x24: return guid(in.bytes(16));
                case 0x28: return DAY0.plusDays(in.n(3));
                case 0x29: return time(in);
                case 0x2A: {
                    LocalTime t = time(in);
                    return DAY0.plusDays(in.n(3)).atTime(t);
                }
                case 0x2B: {
                    LocalTime t = time(in);
                    LocalDateTime u = DAY0.plusDays(in.n(3)).atTime(t);
                    return u.atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds((short) in.u16() * 60));
                }
                default: throw new IllegalArgumentException("type 0x" + Integer.toHexString(type) + " not handled");
            }
        }

        private LocalTime time(In in) {
            return LocalTime.ofNanoOfDay(BigDecimal.valueOf(in.n(timeLen(scale))).movePointRight(9 - scale).longValue());
        }
    }

    static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue());
        if (v instanceof Number) return BigDecimal.valueOf(((Number) v).longValue());
        return new BigDecimal(v.toString().trim());
    }

    static LocalDate date(Object v) {
        return v instanceof LocalDate ? (LocalDate) v : dateTime(v).toLocalDate();
    }

    static LocalDateTime dateTime(Object v) {
        if (v instanceof LocalDateTime) return (LocalDateTime) v;
        if (v instanceof LocalDate) return ((LocalDate) v).atStartOfDay();
        if (v instanceof OffsetDateTime) return ((OffsetDateTime) v).toLocalDateTime();
        String s = v.toString().trim().replace(' ', 'T');
        return s.length() <= 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s);
    }

    /** SQL Server's mixed-endian GUID bytes. */
    static byte[] guid(UUID u) {
        byte[] b = new byte[16];
        long hi = u.getMostSignificantBits(), lo = u.getLeastSignificantBits();
        for (int k = 0; k < 8; k++) { b[k] = (byte) (hi >>> (56 - 8 * k)); b[8 + k] = (byte) (lo >>> (56 - 8 * k)); }
        swap(b, 0, 3); swap(b, 1, 2); swap(b, 4, 5); swap(b, 6, 7);
        return b;
    }

    static UUID guid(byte[] g) {
        byte[] b = g.clone();
        swap(b, 0, 3); swap(b, 1, 2); swap(b, 4, 5); swap(b, 6, 7);
        return new UUID(new BigInteger(1, java.util.Arrays.copyOf(b, 8)).longValue(),
                new BigInteger(1, java.util.Arrays.copyOfRange(b, 8, 16)).longValue());
    }

    private static void swap(byte[] b, int i, int j) { byte t = b[i]; b[i] = b[j]; b[j] = t; }
}
