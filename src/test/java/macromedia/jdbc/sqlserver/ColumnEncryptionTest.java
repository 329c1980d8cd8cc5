/*
 * Exercises Always Encrypted end to end against a TdsServer. setUp builds a PKCS12 key store with
 * keytool, wraps a random 32-byte column encryption key with that store's RSA key, and registers
 * the master key, the encryption key and the patients table through SQL. Tests connect with
 * columnEncryption enabled to write and read plaintext, and use a plain connection to see the
 * stored ciphertext as bytes or to overwrite it. The server, the key store and the patients table
 * are shared, so tests keep apart by using distinct ids or their own tables.
 */
package macromedia.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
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
import java.util.HexFormat;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import macromedia.jdbc.sqlserver.ce.JavaKeyStoreProvider;
import standin.sqlserver.TdsServer;

/**
 * Always Encrypted against the stand-in: column master key in a Java key store, a column
 * encryption key encrypted with it, and a table with a deterministic and a randomized column.
 */
class ColumnEncryptionTest {

    /**
     * The directory is static, so the key stores made in setUp and in later tests persist for the
     * whole class.
     */
    @TempDir
    static Path dir;

    static TdsServer server;

    static String url;

    static String keyStore;

    @BeforeAll
    static void setUp() throws Exception {
        server = new TdsServer(0, "sa", "secret");
        url = "jdbc:macromedia:sqlserver://127.0.0.1:" + server.start() + ";databaseName=cetest";
        keyStore = createKeyStore("cmk");
        // 32 random bytes give the 256-bit key that the AEAD_AES_256_CBC_HMAC_SHA_256 algorithm
        // named in the table definition uses.
        byte[] cek = new byte[32];
        new SecureRandom().nextBytes(cek);
        // The key is wrapped with RSA_OAEP under alias "cmk", using the same password keytool was
        // given. Only the wrapped bytes reach the server, as hex in CREATE COLUMN ENCRYPTION KEY.
        byte[] encryptedCek = new JavaKeyStoreProvider(keyStore, "kspass".toCharArray())
                .encryptColumnEncryptionKey("cmk", "RSA_OAEP", cek);
        try (Connection conn = connect("kspass"); Statement st = conn.createStatement()) {
            // KEY_PATH names the alias "cmk", so a connection can unwrap the key only if its key
            // store holds that alias.
            st.execute("CREATE COLUMN MASTER KEY CMK1 WITH (KEY_STORE_PROVIDER_NAME = N'MSSQL_JAVA_KEYSTORE', KEY_PATH = N'cmk')");
            st.execute("CREATE COLUMN ENCRYPTION KEY CEK1 WITH VALUES (COLUMN_MASTER_KEY = CMK1, ALGORITHM = 'RSA_OAEP',"
                    + " ENCRYPTED_VALUE = 0x" + HexFormat.of().formatHex(encryptedCek) + ")");
            // ssn is deterministic and gets a BIN2 collation, which SQL Server requires for
            // deterministically encrypted character columns. salary and fee are randomized, and
            // only bulkLoadEncrypts fills fee.
            st.execute("CREATE TABLE patients (id int,"
                    + " ssn nvarchar(11) COLLATE Latin1_General_BIN2 ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = CEK1,"
                    + " ENCRYPTION_TYPE = DETERMINISTIC, ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA_256'),"
                    + " salary int ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = CEK1, ENCRYPTION_TYPE = RANDOMIZED,"
                    + " ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA_256'),"
                    + " fee smallmoney ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = CEK1, ENCRYPTION_TYPE = RANDOMIZED,"
                    + " ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA_256'))");
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /** A PKCS12 key store with an RSA key pair and self-signed certificate under alias, made by keytool. */
    static String createKeyStore(String alias) throws Exception {
        String file = dir.resolve(alias + ".p12").toString();
        // keytool comes from the running JDK and creates a 2048-bit RSA key pair with a
        // self-signed certificate named CN=alias. Its store password, kspass, is the secret the
        // tests pass to connect.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
                "-keystore", file, "-storetype", "PKCS12", "-storepass", "kspass").redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so keytool cannot block on a full pipe;
        // the output itself is discarded, and only the exit code 0 is checked.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        return file;
    }

    static Connection connect(String keyStoreSecret) throws SQLException {
        // Connects with the shared key store and no extra URL options.
        return connect(keyStore, keyStoreSecret, "");
    }

    static Connection connect(String location, String keyStoreSecret, String urlOptions) throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", "sa");
        props.setProperty("password", "secret");
        // These properties turn on decryption and name the key store and its password; user and
        // password travel in the same Properties object rather than in the URL.
        props.setProperty("columnEncryption", "enabled");
        props.setProperty("keyStoreLocation", location);
        props.setProperty("keyStoreSecret", keyStoreSecret);
        // urlOptions is appended to the URL as it is, so it must be empty or begin with ";".
        return DriverManager.getConnection(url + urlOptions, props);
    }

    @Test
    void encryptsParametersAndDecryptsColumns() throws SQLException {
        try (Connection conn = connect("kspass")) {
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO patients (id, ssn, salary) VALUES (?, ?, ?)")) {
                for (int id = 1; id <= 2; id++) {
                    insert.setInt(1, id);
                    // Both rows get the same ssn, so the deterministic column should store
                    // identical ciphertext for them.
                    insert.setNString(2, "795-73-9838");
                    insert.setInt(3, 50000 + id);
                    assertEquals(1, insert.executeUpdate());
                }
            }
            // Filtering on an encrypted column with a parameter works only because deterministic
            // encryption turns equal values into equal ciphertext.
            try (PreparedStatement select = conn.prepareStatement("SELECT id, ssn, salary FROM patients WHERE ssn = ? ORDER BY id")) {
                select.setNString(1, "795-73-9838");
                ResultSet rs = select.executeQuery();
                // The metadata reports the plaintext type nvarchar, not the binary form in which
                // the value is stored.
                assertEquals("nvarchar", rs.getMetaData().getColumnTypeName(2));
                for (int id = 1; id <= 2; id++) {
                    assertTrue(rs.next());
                    assertEquals("795-73-9838", rs.getString(2));
                    assertEquals(50000 + id, rs.getInt(3));
                }
                assertFalse(rs.next());
            }
        }
        // Without column encryption the table's varbinary ciphertext comes back as it is stored.
        try (Connection plain = DriverManager.getConnection(url, "sa", "secret"); Statement st = plain.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT ssn, salary FROM patients ORDER BY id");
            assertTrue(rs.next());
            byte[] ssn = rs.getBytes(1);
            byte[] salary = rs.getBytes(2);
            assertTrue(rs.next());
            // The raw ssn bytes, read as UTF-16LE, must not contain the plaintext digits.
            assertFalse(new String(ssn, StandardCharsets.UTF_16LE).contains("795"));
            assertArrayEquals(ssn, rs.getBytes(1), "deterministic: equal values, equal ciphertext");
            // The two salary cells are compared as raw bytes and must differ.
            assertFalse(Arrays.equals(salary, rs.getBytes(2)));
        }
    }

    /** Binds a value to parameter index as a JDBC program binds it. */
    interface Binder {
        void bind(PreparedStatement ps, int index) throws SQLException;
    }

    @Test
    void everyColumnTypeRoundTripsDeterministicAndRandomized() throws SQLException {
        // Each case gives an SQL type, a binder and the expected text of getObject, where byte
        // arrays are shown as lowercase hex and other values through String.valueOf. For example,
        // -3.5 in smallmoney reads back as "-3.5000" with smallmoney's four decimal places, and
        // the smalldatetime reads back in Timestamp.toString form, ending in ".0".
        Object[][] cases = {
            {"tinyint", (Binder) (ps, i) -> ps.setObject(i, (short) 200), "200"},
            {"smallint", (Binder) (ps, i) -> ps.setShort(i, (short) -300), "-300"},
            {"bigint", (Binder) (ps, i) -> ps.setLong(i, 1L << 40), "1099511627776"},
            {"bit", (Binder) (ps, i) -> ps.setBoolean(i, true), "true"},
            {"real", (Binder) (ps, i) -> ps.setFloat(i, 2.5f), "2.5"},
            {"float", (Binder) (ps, i) -> ps.setDouble(i, -1.25e10), "-1.25E10"},
            // A negative value with as many digits as the precision.
            {"decimal(6,2)", (Binder) (ps, i) -> ps.setBigDecimal(i, new BigDecimal("-1500.25")), "-1500.25"},
            {"numeric(12,4)", (Binder) (ps, i) -> ps.setObject(i, new BigDecimal("-7.1234")), "-7.1234"},
            {"money", (Binder) (ps, i) -> ps.setBigDecimal(i, new BigDecimal("12.3456")), "12.3456"},
            {"smallmoney", (Binder) (ps, i) -> ps.setBigDecimal(i, new BigDecimal("-3.5")), "-3.5000"},
            {"date", (Binder) (ps, i) -> ps.setDate(i, Date.valueOf("2019-02-01")), "2019-02-01"},
            {"time(3)", (Binder) (ps, i) -> ps.setTime(i, Time.valueOf("13:14:15")), "13:14:15"},
            {"datetime", (Binder) (ps, i) -> ps.setTimestamp(i, Timestamp.valueOf("2020-01-02 03:04:05.123")), "2020-01-02 03:04:05.123"},
            {"smalldatetime", (Binder) (ps, i) -> ps.setTimestamp(i, Timestamp.valueOf("2020-01-02 03:04:00")), "2020-01-02 03:04:00.0"},
            {"datetime2(4)", (Binder) (ps, i) -> ps.setTimestamp(i, Timestamp.valueOf("2021-06-07 08:09:10.5")), "2021-06-07 08:09:10.5"},
            {"datetimeoffset(2)", (Binder) (ps, i) -> ps.setString(i, "2020-01-02 03:04:05.12 +01:00"), "2020-01-02 03:04:05.12 +01:00"},
            {"char(4)", (Binder) (ps, i) -> ps.setString(i, "abcd"), "abcd"},
            {"varchar(31)", (Binder) (ps, i) -> ps.setString(i, "caf\u00e9"), "caf\u00e9"},
            {"nchar(3)", (Binder) (ps, i) -> ps.setString(i, "\u00e4bc"), "\u00e4bc"},
            {"nvarchar(30)", (Binder) (ps, i) -> ps.setNString(i, "\u65e5\u672c"), "\u65e5\u672c"},
            // Over 8,000 characters before the NULL row.
            {"varchar(max)", (Binder) (ps, i) -> ps.setString(i, "m".repeat(9000)), "m".repeat(9000)},
            {"nvarchar(max)", (Binder) (ps, i) -> ps.setObject(i, "\u00fcber"), "\u00fcber"},
            {"binary(2)", (Binder) (ps, i) -> ps.setBytes(i, new byte[] {1, 2}), "0102"},
            // Over 8,000 bytes, the ciphertext comes as varbinary(max).
            {"varbinary(max)", (Binder) (ps, i) -> ps.setBytes(i, HexFormat.of().parseHex("06".repeat(9000))), "06".repeat(9000)},
            {"uniqueidentifier", (Binder) (ps, i) -> ps.setObject(i, "6F9619FF-8B86-D011-B42D-00C04FC964FF"),
                "6F9619FF-8B86-D011-B42D-00C04FC964FF"},
        };
        try (Connection conn = connect("kspass"); Statement st = conn.createStatement()) {
            for (int t = 0; t < cases.length; t++) {
                String type = (String) cases[t][0], expected = (String) cases[t][2];
                // Every character type, including the (max) ones, gets a BIN2 collation. The
                // string stops after "ENCRYPTION_TYPE = ", and the caller appends the type and the
                // closing parentheses.
                String encrypted = type + (type.contains("char") ? " COLLATE Latin1_General_BIN2" : "")
                        + " ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = CEK1, ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA_256', ENCRYPTION_TYPE = ";
                // Each case gets its own table, with a deterministic column d and a randomized
                // column r of the same type; for example, case 0 creates types0 with two tinyint
                // columns.
                st.execute("CREATE TABLE types" + t + " (d " + encrypted + "DETERMINISTIC), r " + encrypted + "RANDOMIZED))");
                // The later executions go by the prepared handle, with the types the first one found; the
                // last one sends NULLs (not for smalldatetime, whose NULL goes as datetime).
                int rows = type.equals("smalldatetime") ? 2 : 3;
                try (PreparedStatement insert = conn.prepareStatement("INSERT INTO types" + t + " (d, r) VALUES (?, ?)")) {
                    for (int row = 0; row < rows; row++) {
                        // Both columns receive the same value, so one expected string covers d and
                        // r.
                        if (row < 2) {
                            ((Binder) cases[t][1]).bind(insert, 1);
                            ((Binder) cases[t][1]).bind(insert, 2);
                        } else {
                            // The third row binds NULL with Types.NULL in both columns.
                            insert.setNull(1, Types.NULL);
                            insert.setNull(2, Types.NULL);
                        }
                        assertEquals(1, insert.executeUpdate(), type);
                    }
                }
                // The CASE expression puts the NULL row after the two value rows, and since both
                // value rows are equal their order between themselves does not matter.
                ResultSet rs = st.executeQuery("SELECT d, r FROM types" + t + " ORDER BY CASE WHEN d IS NULL THEN 1 ELSE 0 END");
                for (int row = 0; row < rows; row++) {
                    assertTrue(rs.next());
                    for (int c = 1; c <= 2; c++) {
                        Object o = rs.getObject(c);
                        // A null result turns into the string "null" through String.valueOf, which
                        // is what the third row expects.
                        assertEquals(row < 2 ? expected : "null",
                                o instanceof byte[] ? HexFormat.of().formatHex((byte[]) o) : String.valueOf(o), type);
                        // For the (max) types, getString is checked as well. toLowerCase makes the
                        // hex text of varbinary(max) comparable with HexFormat's lowercase output
                        // and leaves the other expected values unchanged.
                        if (row < 2 && type.endsWith("(max)")) {
                            assertEquals(expected, rs.getString(c).toLowerCase(), type);
                        }
                    }
                }
            }
        }
    }

    @Test
    void valueThatDoesNotFitItsEncryptedColumnIsRefused() throws SQLException {
        try (Connection conn = connect("kspass"); Statement st = conn.createStatement();
                PreparedStatement insert = conn.prepareStatement("INSERT INTO clash (v) VALUES (?)")) {
            String encrypted = " ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = CEK1, ENCRYPTION_TYPE = RANDOMIZED,"
                    + " ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA_256'))";
            st.execute("CREATE TABLE clash (v int" + encrypted);
            insert.setString(1, "many");
            // A string that does not fit the encrypted int column must be refused.
            assertThrows(SQLException.class, insert::executeUpdate);
            insert.setInt(1, 5);
            // An int matches the column, so the same statement then inserts one row.
            assertEquals(1, insert.executeUpdate());
            // The column changes type under the prepared statement: the server refuses the int it still sends.
            st.execute("DROP TABLE clash");
            st.execute("CREATE TABLE clash (v smallint" + encrypted);
            insert.setInt(1, 6);
            // The statement is expected to fail with error code 206.
            assertEquals(206, assertThrows(SQLException.class, insert::executeUpdate).getErrorCode());
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM clash");
            assertTrue(rs.next());
            // A count of 0 shows that the refused insert put nothing into the new table; the row
            // inserted earlier went with the dropped table.
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void bulkLoadEncrypts() throws SQLException {
        // The option turns the batch into a bulk load, so the encrypted columns must also be
        // encrypted on the bulk path.
        try (Connection conn = connect(keyStore, "kspass", ";enableBulkLoad=true")) {
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO patients (id, ssn, salary, fee) VALUES (?, ?, ?, ?)")) {
                for (int id = 11; id <= 12; id++) {
                    insert.setInt(1, id);
                    insert.setNString(2, "ssn-" + id);
                    insert.setInt(3, id * 100);
                    insert.setBigDecimal(4, new BigDecimal(id + ".25"));
                    insert.addBatch();
                }
                assertArrayEquals(new int[] {1, 1}, insert.executeBatch());
            }
            ResultSet rs = conn.createStatement().executeQuery("SELECT ssn, salary, fee FROM patients WHERE id > 10 ORDER BY id");
            for (int id = 11; id <= 12; id++) {
                assertTrue(rs.next());
                assertEquals("ssn-" + id, rs.getString(1));
                assertEquals(id * 100, rs.getInt(2));
                // smallmoney reads back with 4 decimal places, so 11.25 returns as 11.2500, and
                // BigDecimal.equals needs that scale to match.
                assertEquals(new BigDecimal(id + ".2500"), rs.getBigDecimal(3));
            }
        }
        try (Connection plain = DriverManager.getConnection(url, "sa", "secret"); Statement st = plain.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT ssn FROM patients WHERE id = 11");
            assertTrue(rs.next());
            // Read without decryption, the stored ssn must not contain the plaintext text "ssn".
            assertFalse(new String(rs.getBytes(1), StandardCharsets.UTF_16LE).contains("ssn"));
        }
    }

    @Test
    void alteredCiphertextIsRefused() throws SQLException {
        try (Connection conn = connect("kspass");
                PreparedStatement insert = conn.prepareStatement("INSERT INTO patients (id, salary) VALUES (?, ?)")) {
            insert.setInt(1, 98);
            insert.setInt(2, 7);
            insert.executeUpdate();
        }
        try (Connection plain = DriverManager.getConnection(url, "sa", "secret"); Statement st = plain.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT salary FROM patients WHERE id = 98");
            assertTrue(rs.next());
            byte[] cell = rs.getBytes(1);
            // Flipping the lowest bit of the last byte alters the ciphertext, which the plain
            // connection then writes back as bytes.
            cell[cell.length - 1] ^= 1;
            PreparedStatement update = plain.prepareStatement("UPDATE patients SET salary = ? WHERE id = 98");
            update.setBytes(1, cell);
            update.executeUpdate();
        }
        try (Connection conn = connect("kspass"); Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT salary FROM patients WHERE id = 98");
            assertTrue(rs.next());
            // The query and next() succeed; the failure appears only when getInt decrypts the
            // value, with error code 7092.
            assertEquals(7092, assertThrows(SQLException.class, () -> rs.getInt(1)).getErrorCode());
        }
    }

    @Test
    void wrongKeyStorePasswordIsRefused() {
        // close() runs only if connect returns, so the exception has to come from connect itself.
        SQLException e = assertThrows(SQLException.class, () -> connect("wrong").close());
        // 08001 is a connection-exception SQLState, so the wrong password is reported as a failed
        // connection.
        assertEquals("08001", e.getSQLState());
    }

    @Test
    void keyStoreWithoutTheMasterKeyCannotReadEncryptedColumns() throws Exception {
        try (Connection conn = connect("kspass");
                PreparedStatement insert = conn.prepareStatement("INSERT INTO patients (id, salary) VALUES (?, ?)")) {
            insert.setInt(1, 99);
            insert.setInt(2, 1);
            insert.executeUpdate();
        }
        // The second key store uses the same password but holds only the alias "other", not "cmk".
        try (Connection conn = connect(createKeyStore("other"), "kspass", ""); Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT id, salary FROM patients WHERE id = 99");
            assertTrue(rs.next());
            // The unencrypted id column still reads normally; only decrypting salary fails, with
            // error code 7091.
            assertEquals(99, rs.getInt(1));
            SQLException e = assertThrows(SQLException.class, () -> rs.getInt(2));
            assertEquals(7091, e.getErrorCode());
        }
    }
}
