/*
 * Runs the SQL Server driver end to end. Each test opens connections through DriverManager with a
 * URL that startServer builds once. That URL points at a TdsServer shared by the whole class and
 * stopped after all tests, so each test uses its own table names. TYPES drives the widest test:
 * its rows build the CREATE and INSERT text and give the expected results for getObject, getString
 * and the typed getter chosen by typedGet, compared through assertValue. The other tests cover
 * properties taken from the URL, update counts and warnings, server errors, cancel, transactions
 * and refused or failed logins.
 */
package macromedia.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import standin.sqlserver.TdsServer;

/**
 * The driver end to end, joined through DriverManager and a URL, against the SQL Server stand-in.
 */
class DriverTest {

    /**
     * Started once before any test and stopped after all of them, so every test in the class talks
     * to the same server.
     */
    static TdsServer server;

    /**
     * Holds the server's port and the drivertest database; it stays null until startServer has
     * run.
     */
    static String url;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 is passed in, and the port the URL uses is the one start() returns; user and
        // password must match what connect() sends.
        server = new TdsServer(0, "sa", "secret");
        url = "jdbc:macromedia:sqlserver://127.0.0.1:" + server.start() + ";databaseName=drivertest";
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Each call opens a new connection with the credentials the server was built with; callers
     * close it.
     */
    static Connection connect() throws SQLException {
        return DriverManager.getConnection(url, "sa", "secret");
    }

    @Test
    void connectsAndCountsOpenConnections() throws SQLException {
        // The count is static, so the test checks it against its value before the test rather than
        // against a fixed number.
        int before = BaseConnection.getOpenConnectionCount();
        try (Connection conn = connect()) {
            assertEquals("drivertest", conn.getCatalog());
            assertEquals(before + 1, BaseConnection.getOpenConnectionCount());
        }
        // Closing through try-with-resources must bring the count back down by exactly one.
        assertEquals(before, BaseConnection.getOpenConnectionCount());
    }

    @Test
    void takesPropertiesFromUrlAndProperties() throws SQLException {
        // getDriver picks the registered driver that accepts this URL; it must be the SQL Server
        // driver, and a URL with another subprotocol must be refused.
        Driver driver = DriverManager.getDriver(url);
        assertTrue(driver instanceof SQLServerDriver);
        assertFalse(driver.acceptsURL("jdbc:other://127.0.0.1"));
        Properties info = new Properties();
        info.setProperty("user", "bob");
        Map<String, String> props = new HashMap<>();
        // The extra ;packetSize=8 shows URL properties are read past databaseName, while user
        // comes from the Properties object; keying results by name makes their order irrelevant.
        for (DriverPropertyInfo p : driver.getPropertyInfo(url + ";packetSize=8", info)) {
            props.put(p.name, p.value);
        }
        assertEquals("127.0.0.1", props.get("serverName"));
        assertEquals("drivertest", props.get("databaseName"));
        assertEquals("8", props.get("packetSize"));
        assertEquals("bob", props.get("user"));
    }

    /** {column, type, literal, getObject, getString, typed getter result}. */
    static final Object[][] TYPES = {
        {"c_bit", "bit", "1", Boolean.TRUE, "1", Boolean.TRUE},
        {"c_tinyint", "tinyint", "200", 200, "200", (short) 200},
        {"c_smallint", "smallint", "-3000", -3000, "-3000", (short) -3000},
        {"c_int", "int", "123456", 123456, "123456", 123456},
        {"c_bigint", "bigint", "9000000000", 9000000000L, "9000000000", 9000000000L},
        {"c_real", "real", "1.5", 1.5f, "1.5", 1.5f},
        {"c_float", "float", "2.25", 2.25d, "2.25", 2.25d},
        {"c_money", "money", "12.3456", new BigDecimal("12.3456"), "12.3456", new BigDecimal("12.3456")},
        {"c_smallmoney", "smallmoney", "-1.25", new BigDecimal("-1.2500"), "-1.2500", new BigDecimal("-1.2500")},
        {"c_decimal", "decimal(10,3)", "-1234.567", new BigDecimal("-1234.567"), "-1234.567",
            new BigDecimal("-1234.567")},
        {"c_datetime", "datetime", "'2024-01-02 03:04:05.123'", Timestamp.valueOf("2024-01-02 03:04:05.123"),
            "2024-01-02 03:04:05.123", Timestamp.valueOf("2024-01-02 03:04:05.123")},
        {"c_smalldatetime", "smalldatetime", "'2024-01-02 03:04:00'", Timestamp.valueOf("2024-01-02 03:04:00"),
            "2024-01-02 03:04:00", Timestamp.valueOf("2024-01-02 03:04:00")},
        {"c_date", "date", "'2024-01-02'", Date.valueOf("2024-01-02"), "2024-01-02", Date.valueOf("2024-01-02")},
        {"c_time", "time(0)", "'03:04:05'", Time.valueOf("03:04:05"), "03:04:05", Time.valueOf("03:04:05")},
        {"c_datetime2", "datetime2(3)", "'2024-01-02 03:04:05.678'", Timestamp.valueOf("2024-01-02 03:04:05.678"),
            "2024-01-02 03:04:05.678", Timestamp.valueOf("2024-01-02 03:04:05.678")},
        {"c_dto", "datetimeoffset(0)", "'2024-01-02 03:04:05 +02:00'", "2024-01-02 03:04:05 +02:00",
            "2024-01-02 03:04:05 +02:00", "2024-01-02 03:04:05 +02:00"},
        {"c_char", "char(5)", "'ab'", "ab   ", "ab   ", "ab   "},
        {"c_varchar", "varchar(20)", "'caf\u00e9'", "caf\u00e9", "caf\u00e9", "caf\u00e9"},
        {"c_nchar", "nchar(3)", "N'\u03a9'", "\u03a9  ", "\u03a9  ", "\u03a9  "},
        {"c_nvarchar", "nvarchar(20)", "N'\u65e5\u672c'", "\u65e5\u672c", "\u65e5\u672c", "\u65e5\u672c"},
        {"c_text", "text", "'long text'", "long text", "long text", "long text"},
        {"c_ntext", "ntext", "N'long \u03a9'", "long \u03a9", "long \u03a9", "long \u03a9"},
        {"c_varchar_max", "varchar(max)", "'big'", "big", "big", "big"},
        {"c_nvarchar_max", "nvarchar(max)", "N'big \u03a9'", "big \u03a9", "big \u03a9", "big \u03a9"},
        {"c_binary", "binary(3)", "0x0102", new byte[] {1, 2, 0}, "010200", new byte[] {1, 2, 0}},
        {"c_varbinary", "varbinary(10)", "0x0A0B", new byte[] {10, 11}, "0A0B", new byte[] {10, 11}},
        {"c_image", "image", "0xFF00", new byte[] {-1, 0}, "FF00", new byte[] {-1, 0}},
        {"c_varbinary_max", "varbinary(max)", "0x0C", new byte[] {12}, "0C", new byte[] {12}},
        {"c_guid", "uniqueidentifier", "'6F9619FF-8B86-D011-B42D-00C04FC964FF'",
            "6F9619FF-8B86-D011-B42D-00C04FC964FF", "6F9619FF-8B86-D011-B42D-00C04FC964FF",
            "6F9619FF-8B86-D011-B42D-00C04FC964FF"},
        {"c_variant", "sql_variant", "'v'", "v", "v", "v"},
    };

    /** The getter a JDBC program would use for each column's type. */
    static Object typedGet(ResultSet rs, int i, String type) throws SQLException {
        // Everything from the first parenthesis is cut, so decimal(10,3) and time(0) match their
        // base names; types with no case, such as datetimeoffset, char, text, uniqueidentifier and
        // sql_variant, fall to getString.
        switch (type.replaceAll("\\(.*", "")) {
            case "bit": return rs.getBoolean(i);
            // Both go through getShort, since the tinyint value 200 does not fit a Java byte.
            case "tinyint": case "smallint": return rs.getShort(i);
            case "int": return rs.getInt(i);
            case "bigint": return rs.getLong(i);
            case "real": return rs.getFloat(i);
            case "float": return rs.getDouble(i);
            case "money": case "smallmoney": case "decimal": return rs.getBigDecimal(i);
            case "datetime": case "smalldatetime": case "datetime2": return rs.getTimestamp(i);
            case "date": return rs.getDate(i);
            case "time": return rs.getTime(i);
            case "binary": case "varbinary": case "image": return rs.getBytes(i);
            default: return rs.getString(i);
        }
    }

    /**
     * Byte arrays need assertArrayEquals because assertEquals on arrays compares references;
     * column names the failing check in the message.
     */
    static void assertValue(Object expected, Object actual, String column) {
        if (expected instanceof byte[]) {
            assertArrayEquals((byte[]) expected, (byte[]) actual, column);
        } else {
            assertEquals(expected, actual, column);
        }
    }

    @Test
    void readsEveryColumnTypeAndNull() throws Exception {
        // The three builders grow in step from TYPES: one nullable column definition per entry,
        // row 1 taking each literal and row 2 taking NULL everywhere.
        StringBuilder create = new StringBuilder("CREATE TABLE every_type (id int");
        StringBuilder values = new StringBuilder("INSERT INTO every_type VALUES (1");
        StringBuilder nulls = new StringBuilder("INSERT INTO every_type VALUES (2");
        for (Object[] t : TYPES) {
            create.append(", ").append(t[0]).append(' ').append(t[1]).append(" NULL");
            values.append(", ").append(t[2]);
            nulls.append(", NULL");
        }
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            // DDL reports 0 rows and each INSERT reports 1; the closing parenthesis is appended
            // only here.
            assertEquals(0, st.executeUpdate(create.append(')').toString()));
            assertEquals(1, st.executeUpdate(values.append(')').toString()));
            assertEquals(1, st.executeUpdate(nulls.append(')').toString()));
            try (ResultSet rs = st.executeQuery("SELECT * FROM every_type ORDER BY id")) {
                ResultSetMetaData md = rs.getMetaData();
                // id is column 1, so TYPES entry k is column k + 2: c_int at entry 3 is column 5
                // and c_decimal at entry 9 is column 11.
                assertEquals(TYPES.length + 1, md.getColumnCount());
                assertEquals("c_int", md.getColumnLabel(5));
                assertEquals(Types.INTEGER, md.getColumnType(5));
                assertEquals("decimal", md.getColumnTypeName(11));
                assertEquals(10, md.getPrecision(11));
                assertEquals(3, md.getScale(11));
                assertEquals(ResultSetMetaData.columnNullable, md.isNullable(11));

                assertTrue(rs.next());
                for (int i = 0; i < TYPES.length; i++) {
                    Object[] t = TYPES[i];
                    String column = (String) t[0];
                    // The same column is read three times on one row, so the driver must allow
                    // repeated gets rather than using the value up on the first.
                    assertValue(t[3], rs.getObject(i + 2), column + " getObject");
                    assertEquals(t[4], rs.getString(i + 2), column + " getString");
                    assertValue(t[5], typedGet(rs, i + 2, (String) t[1]), column + " typed");
                    // wasNull reflects the last get, the typed one, so a non-null value must not
                    // be reported as null there.
                    assertFalse(rs.wasNull(), column);
                }
                // Stream getters by label on the same row, after those columns were already read
                // above.
                assertArrayEquals(new byte[] {12}, rs.getBinaryStream("c_varbinary_max").readAllBytes());
                char[] chars = new char[16];
                // The 16-char buffer is longer than the value, and the test expects a single read
                // to deliver all of it.
                assertEquals("big \u03a9", new String(chars, 0, rs.getCharacterStream("c_nvarchar_max").read(chars)));
                // Row 2 has NULL in every typed column: getObject and getString must return null
                // and wasNull be true after each.
                assertTrue(rs.next());
                for (int i = 0; i < TYPES.length; i++) {
                    String column = (String) TYPES[i][0];
                    assertNull(rs.getObject(i + 2), column);
                    assertTrue(rs.wasNull(), column);
                    assertNull(rs.getString(i + 2), column);
                }
                // getInt on a NULL gives 0 rather than throwing.
                assertEquals(0, rs.getInt("c_int"));
                // Only two rows were inserted.
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void rowsWithNullsComeAsNullBitmapRows() throws Exception {
        // Ten columns, a 2-byte bitmap: rows 1 and 3 leave out more NULL marker bytes than that; row 2 has no NULL.
        Object[][] rows = {
            {1, null, "a", null, null, new BigDecimal("1.50"), "x", 7L, null, "last"},
            {2, "v", "b", "w", 5, new BigDecimal("2.25"), "y", 8L, 3.5d, "end"},
            {3, "u", null, "t", 6, null, null, 9L, 4.5d, null},
        };
        // Builds one multi-row INSERT: rows after the first get a leading comma, strings are
        // quoted, and other values go through String.valueOf and then upper case, so null becomes
        // NULL and 1.50 stays 1.50.
        StringBuilder insert = new StringBuilder("INSERT INTO nbc VALUES ");
        for (Object[] row : rows) {
            insert.append(row == rows[0] ? "(" : ", (");
            for (Object v : row) {
                insert.append(v == row[0] ? "" : ", ")
                        .append(v instanceof String ? "'" + v + "'" : String.valueOf(v).toUpperCase());
            }
            insert.append(')');
        }
        // System.err and the static TRACE flag are saved so the finally block restores both even
        // when an assertion fails, since both are process-wide.
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        boolean traced = TdsServer.TRACE;
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE TABLE nbc (id int, c1 varchar(10), c2 varchar(10), c3 nvarchar(max), c4 int,"
                    + " c5 decimal(5,2), c6 nvarchar(5), c7 bigint, c8 float, c9 varchar(max))");
            assertEquals(3, st.executeUpdate(insert.toString()));
            // Tracing is turned on only for the SELECT, after the table and rows exist, so the
            // captured text covers the rows sent back.
            System.setErr(new PrintStream(trace, true));
            TdsServer.TRACE = true;
            try (ResultSet rs = st.executeQuery("SELECT * FROM nbc ORDER BY id")) {
                for (Object[] row : rows) {
                    assertTrue(rs.next());
                    for (int i = 0; i < row.length; i++) {
                        // Values compare with equals, so getObject must give back the same classes
                        // and scales the rows hold: Integer, String, BigDecimal with scale 2, Long
                        // and Double.
                        assertEquals(row[i], rs.getObject(i + 1), "row " + row[0] + " column " + i);
                        assertEquals(row[i] == null, rs.wasNull(), "row " + row[0] + " column " + i);
                    }
                }
                assertFalse(rs.next());
            }
        } finally {
            TdsServer.TRACE = traced;
            System.setErr(err);
        }
        // Rows 1 and 3 contain NULLs and row 2 none, so the server trace must report 2 of the 3
        // rows in the null-bitmap form; the whole trace becomes the failure message.
        assertTrue(trace.toString().contains("2 of 3 rows sent as NBCROW"), trace.toString());
    }

    @Test
    void reportsUpdateCountsAndPrintWarnings() throws SQLException {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE TABLE counted (n int)");
            // execute returns false because the first result is a count. The INSERT adds 1, 2 and
            // 3, so the UPDATE with n > 1 touches 2 rows. With no further results, getUpdateCount
            // then reports -1.
            assertFalse(st.execute("INSERT INTO counted VALUES (1), (2), (3); UPDATE counted SET n = n + 1 WHERE n > 1"));
            assertEquals(3, st.getUpdateCount());
            assertFalse(st.getMoreResults());
            assertEquals(2L, st.getLargeUpdateCount());
            assertFalse(st.getMoreResults());
            assertEquals(-1, st.getUpdateCount());

            // PRINT output arrives as a warning on the statement, not as a result, and its message
            // ends with the printed text.
            st.execute("PRINT 'hello from the server'");
            SQLWarning warning = st.getWarnings();
            assertNotNull(warning);
            assertTrue(warning.getMessage().endsWith("hello from the server"), warning.getMessage());
        }
    }

    @Test
    void unknownTableRaisesServerError() throws SQLException {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            // An unknown table must give error 208 with SQLState 42S02, and the same statement
            // must still run the next query.
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM no_such_table"));
            assertEquals(208, e.getErrorCode());
            assertEquals("42S02", e.getSQLState());
            // The connection stays usable after the error.
            try (ResultSet rs = st.executeQuery("SELECT 7")) {
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
            }
        }
    }

    @Test
    void anotherStatementEndsAnUnreadResultSet() throws SQLException {
        try (Connection conn = connect(); Statement first = conn.createStatement();
                Statement second = conn.createStatement()) {
            // rs is left with one row unread; a query on a second statement of the same connection
            // must drain it, so next() then returns false instead of the second row.
            ResultSet rs = first.executeQuery("SELECT 1 UNION ALL SELECT 2");
            assertTrue(rs.next());
            try (ResultSet other = second.executeQuery("SELECT 3")) {
                assertTrue(other.next());
                assertEquals(3, other.getInt(1));
            }
            assertFalse(rs.next());
        }
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void cancelEndsARunningStatement() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement(); PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000) a CROSS JOIN SYSTEM_RANGE(1, ?) b")) {
            // A cross join of 100000 by 100000 rows is still running when the cancel lands half a
            // second in.
            assertCancelled(st, () -> st.executeQuery(
                    "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000) a CROSS JOIN SYSTEM_RANGE(1, 100000) b"));
            // The same connection runs the next statement; with nothing running, cancel changes nothing.
            try (ResultSet rs = st.executeQuery("SELECT 1")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertFalse(rs.next());
            }
            // A cancel with nothing running must not leave anything pending that hits the next
            // query.
            st.cancel();
            try (ResultSet rs = st.executeQuery("SELECT 2")) {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
            }
            // A prepared statement cancelled in its first execution (sp_prepexec), then in a later one
            // (sp_execute): each next execution reads its own answer, and so does the next statement.
            for (int k = 3; k <= 4; k++) {
                // k = 3 covers the first execution of ps and k = 4 a later one; after each cancel,
                // the rerun must return 100000 * k (300000, then 400000), so no leftover reply is
                // read in its place.
                ps.setInt(1, 100000);
                assertCancelled(ps, ps::executeQuery);
                ps.setInt(1, k);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(100000L * k, rs.getLong(1));
                }
            }
            // The plain statement must also read its own answer after the prepared statement's
            // cancels.
            try (ResultSet rs = st.executeQuery("SELECT 8")) {
                assertTrue(rs.next());
                assertEquals(8, rs.getInt(1));
            }
        }
    }

    /** Runs what a second thread cancels half a second in; it ends with 6078 (HY008). */
    private static void assertCancelled(Statement st, Executable run) throws Exception {
        // The canceller sleeps 500 ms, then cancels; an exception there becomes a RuntimeException
        // in that thread and does not fail the test by itself.
        Thread canceller = new Thread(() -> {
            try {
                Thread.sleep(500);
                st.cancel();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        canceller.start();
        SQLException e = assertThrows(SQLException.class, run);
        // join ensures cancel has returned before the caller runs the next statement, so it cannot
        // land on that one.
        canceller.join();
        assertEquals(6078, e.getErrorCode());
        assertEquals("HY008", e.getSQLState());
    }

    @Test
    void commitAndRollbackTakeEffect() throws SQLException {
        try (Connection conn = connect(); Statement st = conn.createStatement();
                Connection other = connect(); Statement check = other.createStatement()) {
            st.executeUpdate("CREATE TABLE tx (n int)");
            // With auto-commit off, rollback undoes the first insert and commit keeps the second;
            // the other connection must then see only 2.
            conn.setAutoCommit(false);
            st.executeUpdate("INSERT INTO tx VALUES (1)");
            conn.rollback();
            st.executeUpdate("INSERT INTO tx VALUES (2)");
            conn.commit();
            conn.setAutoCommit(true);
            try (ResultSet rs = check.executeQuery("SELECT n FROM tx")) {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void wrongPasswordIsRefused() {
        // A wrong password must fail the login with error 18456, SQLState 28000 and a message
        // containing Login failed.
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "sa", "wrong"));
        assertEquals(18456, e.getErrorCode());
        assertEquals("28000", e.getSQLState());
        assertTrue(e.getMessage().contains("Login failed"), e.getMessage());
    }

    @Test
    void unreachableServerIsReported() {
        // The test expects nothing listening on port 1; the failed connect must map to SQLState
        // 08001.
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:macromedia:sqlserver://127.0.0.1:1", "sa", "secret"));
        assertEquals("08001", e.getSQLState());
    }
}
