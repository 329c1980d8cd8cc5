/*
 * Runs PreparedStatement batches through DriverManager against a TdsServer, with
 * EnableBulkLoad=true in the URL. One test creates a table with a column of each listed SQL Server
 * type, loads one row of values and one row of NULLs, and reads both back; the other checks that
 * an out-of-range value is refused. The server is started once for the whole class, on the port
 * that start() returns, and is stopped after all tests.
 */
package macromedia.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.sqlserver.TdsServer;

/**
 * PreparedStatement batches sent as a bulk load (EnableBulkLoad=true), through DriverManager,
 * against the SQL Server stand-in.
 */
public class BulkLoadTest {

    static TdsServer server;

    static String url;

    @BeforeAll
    static void startServer() throws Exception {
        // The server is created with port 0, and start() returns the port that it actually listens
        // on, which the URL then uses.
        server = new TdsServer(0, "sa", "secret");
        url = "jdbc:macromedia:sqlserver://127.0.0.1:" + server.start() + ";databaseName=bulktest;EnableBulkLoad=true";
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * The 32 columns follow the same order as VALUES, because the insert and the checks go by
     * position: the column at index i + 2, after id, holds VALUES[i].
     */
    static final String COLUMNS = "c_bit bit, c_tinyint tinyint, c_smallint smallint, c_int int, c_bigint bigint,"
            + " c_real real, c_float float, c_decimal decimal(18,4), c_numeric numeric(10,2), c_money money,"
            + " c_smallmoney smallmoney, c_char char(4), c_varchar varchar(20), c_nchar nchar(3),"
            + " c_nvarchar nvarchar(20), c_varcharmax varchar(max), c_nvarcharmax nvarchar(max), c_text text,"
            + " c_ntext ntext, c_image image, c_binary binary(3), c_varbinary varbinary(10),"
            + " c_varbinarymax varbinary(max), c_date date, c_time time, c_datetime2 datetime2,"
            + " c_datetimeoffset datetimeoffset, c_datetime datetime, c_smalldatetime smalldatetime,"
            + " c_guid uniqueidentifier, c_variant sql_variant, c_xml xml";

    /**
     * Each value is chosen so that its toString matches what its column returns. For example,
     * "-12345.6789" has the 4 decimal places of decimal(18,4), "42.50" has the 2 of numeric(10,2),
     * the datetime2 timestamp has 7 fractional digits, the smalldatetime one is a whole minute,
     * and "-214748.3648" is the smallmoney minimum. The tinyint value 200 is above 127, so it must
     * be carried as an unsigned byte, and 2024-02-29 is a leap day.
     */
    static final Object[] VALUES = {true, (short) 200, (short) -3000, 123456, 9000000000L, 1.5f, 2.25d,
        new BigDecimal("-12345.6789"), new BigDecimal("42.50"), new BigDecimal("-922337203685.4775"),
        new BigDecimal("-214748.3648"), "abcd", "caf\u00e9", "\u65e5\u672c\u8a9e", "\u03a9 omega", "long caf\u00e9",
        "long \u03a9", "text caf\u00e9", "ntext \u03a9", new byte[] {1, 2, 3, 4}, new byte[] {5, 6, 7},
        new byte[] {8, 9}, new byte[] {10, 11, 12}, Date.valueOf("2024-02-29"), Time.valueOf("13:14:15"),
        Timestamp.valueOf("2024-01-02 03:04:05.1234567"), "2024-01-02 03:04:05.1234567 +02:00",
        Timestamp.valueOf("2024-01-02 03:04:05.123"), Timestamp.valueOf("2024-01-02 03:04:00"),
        "6F9619FF-8B86-D011-B42D-00C04FC964FF", "variant", "<a>x</a>"};

    @Test
    void batchLandsAsBulkLoadAndReadsBackIdentical() throws Exception {
        try (Connection conn = DriverManager.getConnection(url, "sa", "secret"); Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE TABLE bulk_every (id int, " + COLUMNS + ")");
            // One "?" plus 32 copies of ", ?" gives 33 placeholders: one for id and one for each
            // VALUES entry.
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO bulk_every VALUES (?"
                    + ", ?".repeat(VALUES.length) + ")")) {
                ps.setInt(1, 1);
                for (int i = 0; i < VALUES.length; i++) {
                    // setObject leaves the driver to pick a wire form from the Java class. Strings
                    // are bound here for datetimeoffset, uniqueidentifier, sql_variant and xml.
                    ps.setObject(i + 2, VALUES[i]);
                }
                ps.addBatch();
                ps.setInt(1, 2);
                for (int i = 0; i < VALUES.length; i++) {
                    // The second row binds every column as a VARCHAR null, whatever the column's
                    // own type.
                    ps.setNull(i + 2, Types.VARCHAR);
                }
                ps.addBatch();
                // executeBatch must return one update count of 1 for each batched row.
                assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
            }
            // ORDER BY id returns the row of values first and the row of NULLs second.
            try (ResultSet rs = st.executeQuery("SELECT * FROM bulk_every ORDER BY id")) {
                assertTrue(rs.next());
                for (int i = 0; i < VALUES.length; i++) {
                    String label = rs.getMetaData().getColumnName(i + 2);
                    // Byte arrays are compared by content, because an array's toString shows its
                    // identity rather than its bytes.
                    if (VALUES[i] instanceof byte[]) {
                        assertArrayEquals((byte[]) VALUES[i], rs.getBytes(i + 2), label);
                    } else {
                        // Comparing text forms lets the Java class that is read back differ from
                        // the one that was bound. For example, Short 200 and any integer read back
                        // from tinyint both print 200.
                        assertEquals(VALUES[i].toString(), rs.getObject(i + 2).toString(), label);
                    }
                }
                assertTrue(rs.next());
                for (int i = 0; i < VALUES.length; i++) {
                    assertNull(rs.getObject(i + 2), rs.getMetaData().getColumnName(i + 2));
                }
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void valueOutOfRangeIsRefusedByTheWriter() throws Exception {
        try (Connection conn = DriverManager.getConnection(url, "sa", "secret"); Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE TABLE bulk_range (t tinyint)");
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO bulk_range (t) VALUES (?)")) {
                // 256 is one above tinyint's maximum of 255. The failure is expected only at
                // executeBatch, with error code 6104.
                ps.setInt(1, 256);
                ps.addBatch();
                SQLException e = assertThrows(SQLException.class, ps::executeBatch);
                assertEquals(6104, e.getErrorCode());
            }
        }
    }
}
