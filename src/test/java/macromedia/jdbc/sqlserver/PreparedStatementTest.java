/*
 * Drives prepared and callable statements through DriverManager against a TdsServer started once
 * for the class on database preparedtest. One test binds every kind of setter into a
 * 22-placeholder INSERT, then reads that row back along with a second row of NULLs. Others cover
 * batches, procedures with a return status and output parameters by index and by name, results
 * left unread, parameter index checks and recovery after a server error. The procedures are public
 * static methods of this class, registered with CREATE ALIAS before each call.
 */
package macromedia.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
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
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.sqlserver.TdsServer;

/**
 * Prepared and callable statements with parameters, through DriverManager, against the SQL Server
 * stand-in.
 */
public class PreparedStatementTest {

    static TdsServer server;

    static String url;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 is passed in and the URL takes the port start() returns; the credentials must
        // match those connect() sends.
        server = new TdsServer(0, "sa", "secret");
        url = "jdbc:macromedia:sqlserver://127.0.0.1:" + server.start() + ";databaseName=preparedtest";
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    static Connection connect() throws SQLException {
        return DriverManager.getConnection(url, "sa", "secret");
    }

    /**
     * Column order fixes placeholder order in the INSERT: id is placeholder 1, so the k-th column
     * listed here is placeholder k + 1.
     */
    static final String COLUMNS = "c_bit bit, c_tinyint tinyint, c_smallint smallint, c_int int, c_bigint bigint,"
            + " c_real real, c_float float, c_decimal decimal(10,3), c_varchar varchar(20), c_nvarchar nvarchar(20),"
            + " c_long nvarchar(max), c_varbinary varbinary(10), c_bigbinary varbinary(max), c_date date,"
            + " c_time time(3), c_datetime2 datetime2(3), c_datetime datetime, c_stream varbinary(max),"
            + " c_reader nvarchar(max), c_ascii varchar(max), c_object int";

    @Test
    void insertsAndSelectsEveryTypeThroughParameters() throws Exception {
        // 9000 characters and 10000 bytes, both beyond the 8000-byte limit of a non-max SQL Server
        // column, so these values take the max-column path.
        char[] chars = new char[9000];
        Arrays.fill(chars, '\u03a9');
        String longText = new String(chars);
        byte[] bigBinary = new byte[10000];
        for (int i = 0; i < bigBinary.length; i++) {
            // Each byte is i cast to byte, so values wrap: 255 becomes -1 and 256 becomes 0.
            bigBinary[i] = (byte) i;
        }
        // Expected results start at column 2; tinyint and smallint are kept as Short and real as
        // Float because the check below reads those through getShort and getFloat.
        Object[] expected = {true, (short) 200, (short) -3000, 123456, 9000000000L, 1.5f, 2.25d,
            new BigDecimal("-1234.567"), "caf\u00e9", "\u65e5\u672c", longText, new byte[] {10, 11}, bigBinary,
            Date.valueOf("2024-01-02"), Time.valueOf("03:04:05"), Timestamp.valueOf("2024-01-02 03:04:05.678"),
            Timestamp.valueOf("2024-01-02 03:04:05.123"), new byte[] {1, 2, 3}, "read \u03a9", "ascii", 42};
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE TABLE every_param (id int, " + COLUMNS + ")");
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO every_param VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setInt(1, 1);
                ps.setBoolean(2, true);
                ps.setByte(3, (byte) 100);
                // Placeholder 3 is set twice, and the second call with TINYINT replaces the byte
                // 100, so the row holds 200.
                ps.setObject(3, 200, Types.TINYINT);
                ps.setShort(4, (short) -3000);
                ps.setInt(5, 123456);
                ps.setLong(6, 9000000000L);
                ps.setFloat(7, 1.5f);
                ps.setDouble(8, 2.25d);
                ps.setBigDecimal(9, new BigDecimal("-1234.567"));
                ps.setString(10, "caf\u00e9");
                ps.setNString(11, "\u65e5\u672c");
                ps.setString(12, longText);
                ps.setBytes(13, new byte[] {10, 11});
                ps.setBytes(14, bigBinary);
                ps.setDate(15, Date.valueOf("2024-01-02"));
                ps.setTime(16, Time.valueOf("03:04:05"));
                ps.setTimestamp(17, Timestamp.valueOf("2024-01-02 03:04:05.678"));
                ps.setObject(18, Timestamp.valueOf("2024-01-02 03:04:05.123"));
                ps.setBinaryStream(19, new ByteArrayInputStream(new byte[] {1, 2, 3}), 3);
                ps.setCharacterStream(20, new StringReader("read \u03a9"));
                ps.setAsciiStream(21, new ByteArrayInputStream("ascii".getBytes(StandardCharsets.US_ASCII)));
                // A String bound as INTEGER must be converted, so c_object reads back as the
                // Integer 42.
                ps.setObject(22, "42", Types.INTEGER);
                assertEquals(1, ps.executeUpdate());

                // clearParameters drops all bindings; every placeholder is bound again below
                // before the second execute.
                ps.clearParameters();
                ps.setInt(1, 2);
                for (int i = 2; i <= 22; i++) {
                    // Placeholders 2 to 22 are bound as NULL with type NVARCHAR for 12 (c_long),
                    // VARBINARY for 14 (c_bigbinary) and 19 (c_stream), and INTEGER elsewhere, so
                    // NULLs whose type differs from the column must still insert.
                    ps.setNull(i, i == 12 ? Types.NVARCHAR : i == 14 || i == 19 ? Types.VARBINARY : Types.INTEGER);
                }
                // setObject with null and no type makes placeholder 10 (c_varchar) NULL again.
                ps.setObject(10, null);
                assertEquals(1, ps.executeUpdate());
            }
            try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM every_param WHERE id = ?")) {
                ps.setInt(1, 1);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    for (int i = 0; i < expected.length; i++) {
                        Object actual = rs.getObject(i + 2);
                        // Byte arrays compare by content; Short and Float go through typed getters
                        // so the check does not depend on the class getObject returns for them.
                        if (expected[i] instanceof byte[]) {
                            assertArrayEquals((byte[]) expected[i], (byte[]) actual, "column " + (i + 2));
                        } else if (expected[i] instanceof Short) {
                            assertEquals(expected[i], rs.getShort(i + 2), "column " + (i + 2));
                        } else if (expected[i] instanceof Float) {
                            assertEquals(expected[i], rs.getFloat(i + 2), "column " + (i + 2));
                        } else {
                            assertEquals(expected[i], actual, "column " + (i + 2));
                        }
                    }
                    assertFalse(rs.next());
                }
                // The same prepared SELECT is rerun with id 2, and every column of that row must
                // read as null.
                ps.setInt(1, 2);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    for (int i = 2; i <= 22; i++) {
                        assertNull(rs.getObject(i), "column " + i);
                    }
                    assertFalse(rs.next());
                }
            }
        }
    }

    @Test
    void batchOfInsertsReportsItsCounts() throws SQLException {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE TABLE batched (n int, s nvarchar(10))");
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO batched VALUES (?, ?)")) {
                for (int i = 1; i <= 3; i++) {
                    ps.setInt(1, i);
                    ps.setString(2, "row " + i);
                    ps.addBatch();
                }
                // Each batched INSERT reports one row.
                assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());
            }
            try (PreparedStatement ps = conn.prepareStatement("UPDATE batched SET s = ? WHERE n >= ?")) {
                ps.setString(1, "x");
                ps.setInt(2, 2);
                // Rows 2 and 3 match n >= 2.
                assertEquals(2, ps.executeUpdate());
            }
        }
    }

    /**
     * Reached through the double_it alias; doubled is not used, and the test reads the returned 2
     * * x as output parameter 3 while expecting a return status of 0.
     */
    public static int doubleIt(int x, Integer doubled) {
        return 2 * x;
    }

    /**
     * Reached through status_of, which has no output parameter; for 7, the test expects 7 as the
     * return status in parameter 1.
     */
    public static int statusOf(int x) {
        return x;
    }

    @Test
    void procedureReturnsStatusAndOutputParameter() throws SQLException {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            st.execute("CREATE ALIAS double_it FOR 'macromedia.jdbc.sqlserver.PreparedStatementTest.doubleIt'");
            st.execute("CREATE ALIAS status_of FOR 'macromedia.jdbc.sqlserver.PreparedStatementTest.statusOf'");
            // With {? = call ...}, placeholder 1 is the return status, 2 the input 21 and 3 the
            // output, which comes back as 42.
            try (CallableStatement cs = conn.prepareCall("{? = call double_it(?, ?)}")) {
                cs.registerOutParameter(1, Types.INTEGER);
                cs.setInt(2, 21);
                cs.registerOutParameter(3, Types.INTEGER);
                cs.execute();
                assertEquals(42, cs.getInt(3));
                assertEquals(0, cs.getInt(1));
                assertFalse(cs.wasNull());
                // Reading a parameter that was only set as input is refused with SQLState 07009.
                SQLException e = assertThrows(SQLException.class, () -> cs.getInt(2));
                assertEquals("07009", e.getSQLState());
            }
            try (CallableStatement cs = conn.prepareCall("{? = call status_of(?)}")) {
                cs.registerOutParameter(1, Types.INTEGER);
                cs.setInt(2, 7);
                cs.execute();
                assertEquals(7, cs.getInt(1));
            }
        }
    }

    /**
     * Output first, then input; the test binds them by the names halved and x, and integer
     * division gives 42 / 2 = 21 and 10 / 2 = 5.
     */
    public static int half(Integer halved, int x) {
        return x / 2;
    }

    @Test
    void procedureParametersByName() throws SQLException {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            st.execute("CREATE ALIAS half FOR 'macromedia.jdbc.sqlserver.PreparedStatementTest.half'");
            try (CallableStatement cs = conn.prepareCall("{call half(?, ?)}")) {
                cs.registerOutParameter("halved", Types.INTEGER);
                cs.setInt("x", 42);
                cs.execute();
                assertEquals(21, cs.getInt("halved"));
                // The second run on the same callable statement must report its own output, not
                // the first run's.
                cs.setInt("x", 10);
                cs.execute();
                assertEquals(5, cs.getInt("halved"));
                SQLException e = assertThrows(SQLException.class, () -> cs.getInt("x"));
                assertEquals("07009", e.getSQLState());
            }
        }
    }

    @Test
    void unreadResultIsFinishedByTheNextStatement() throws SQLException {
        try (Connection conn = connect(); Statement st = conn.createStatement();
                PreparedStatement ps = conn.prepareStatement("SELECT ? UNION ALL SELECT 2")) {
            // Neither result is read or closed; the next query on the connection must still get
            // its own answer 5, and the prepared statement must then rerun with a new value.
            st.executeQuery("SELECT 1 UNION ALL SELECT 2");
            ps.setInt(1, 3);
            ps.executeQuery();
            try (ResultSet rs = st.executeQuery("SELECT 5")) {
                assertTrue(rs.next());
                assertEquals(5, rs.getInt(1));
            }
            ps.setInt(1, 4);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(4, rs.getInt(1));
            }
        }
    }

    @Test
    void parameterIndexOutOfRangeIsRefused() throws SQLException {
        try (Connection conn = connect();
                PreparedStatement ps = conn.prepareStatement("SELECT ? WHERE '?' = N'?' -- ?")) {
            SQLException e = assertThrows(SQLException.class, () -> ps.setInt(2, 1));
            assertEquals("07009", e.getSQLState());
            assertThrows(SQLException.class, () -> ps.setString(0, "a"));
            ps.setString(1, "only");
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("only", rs.getString(1));
            }
        }
    }

    @Test
    void serverErrorLeavesTheStatementUsable() throws SQLException {
        // The table does not exist, so execution fails with 208; a new prepared statement on the
        // same connection must then run and return 1 + 1.
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement("SELECT * FROM missing WHERE a = ?")) {
            ps.setInt(1, 1);
            SQLException e = assertThrows(SQLException.class, ps::executeQuery);
            assertEquals(208, e.getErrorCode());
            try (PreparedStatement ok = conn.prepareStatement("SELECT ? + 1")) {
                ok.setInt(1, 1);
                try (ResultSet rs = ok.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(2, rs.getInt(1));
                }
            }
        }
    }
}
