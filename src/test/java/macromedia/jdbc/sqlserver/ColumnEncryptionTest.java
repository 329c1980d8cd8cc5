package macromedia.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
        byte[] cek = new byte[32];
        new SecureRandom().nextBytes(cek);
        byte[] encryptedCek = new JavaKeyStoreProvider(keyStore, "kspass".toCharArray())
                .encryptColumnEncryptionKey("cmk", "RSA_OAEP", cek);
        try (Connection conn = connect("kspass"); Statement st = conn.createStatement()) {
            st.execute("CREATE COLUMN MASTER KEY CMK1 WITH (KEY_STORE_PROVIDER_NAME = N'MSSQL_JAVA_KEYSTORE', KEY_PATH = N'cmk')");
            st.execute("CREATE COLUMN ENCRYPTION KEY CEK1 WITH VALUES (COLUMN_MASTER_KEY = CMK1, ALGORITHM = 'RSA_OAEP',"
                    + " ENCRYPTED_VALUE = 0x" + HexFormat.of().formatHex(encryptedCek) + ")");
            st.execute("CREATE TABLE patients (id int,"
                    + " ssn nvarchar(11) COLLATE Latin1_General_BIN2 ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = CEK1,"
                    + " ENCRYPTION_TYPE = DETERMINISTIC, ALGORITHM = 'AEAD_AES_256_CBC_HMAC_SHA_256'),"
                    + " salary int ENCRYPTED WITH (COLUMN_ENCRYPTION_KEY = CEK1, ENCRYPTION_TYPE = RANDOMIZED,"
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
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
                "-keystore", file, "-storetype", "PKCS12", "-storepass", "kspass").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        return file;
    }

    static Connection connect(String keyStoreSecret) throws SQLException {
        return connect(keyStore, keyStoreSecret, "");
    }

    static Connection connect(String location, String keyStoreSecret, String urlOptions) throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", "sa");
        props.setProperty("password", "secret");
        props.setProperty("columnEncryption", "enabled");
        props.setProperty("keyStoreLocation", location);
        props.setProperty("keyStoreSecret", keyStoreSecret);
        return DriverManager.getConnection(url + urlOptions, props);
    }

    @Test
    void encryptsParametersAndDecryptsColumns() throws SQLException {
        try (Connection conn = connect("kspass")) {
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO patients (id, ssn, salary) VALUES (?, ?, ?)")) {
                for (int id = 1; id <= 2; id++) {
                    insert.setInt(1, id);
                    insert.setNString(2, "795-73-9838");
                    insert.setInt(3, 50000 + id);
                    assertEquals(1, insert.executeUpdate());
                }
            }
            try (PreparedStatement select = conn.prepareStatement("SELECT id, ssn, salary FROM patients WHERE ssn = ? ORDER BY id")) {
                select.setNString(1, "795-73-9838");
                ResultSet rs = select.executeQuery();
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
            assertFalse(new String(ssn, StandardCharsets.UTF_16LE).contains("795"));
            assertArrayEquals(ssn, rs.getBytes(1), "deterministic: equal values, equal ciphertext");
            assertFalse(Arrays.equals(salary, rs.getBytes(2)));
        }
    }

    @Test
    void bulkLoadEncrypts() throws SQLException {
        try (Connection conn = connect(keyStore, "kspass", ";enableBulkLoad=true")) {
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO patients (id, ssn, salary) VALUES (?, ?, ?)")) {
                for (int id = 11; id <= 12; id++) {
                    insert.setInt(1, id);
                    insert.setNString(2, "ssn-" + id);
                    insert.setInt(3, id * 100);
                    insert.addBatch();
                }
                assertArrayEquals(new int[] {1, 1}, insert.executeBatch());
            }
            ResultSet rs = conn.createStatement().executeQuery("SELECT ssn, salary FROM patients WHERE id > 10 ORDER BY id");
            for (int id = 11; id <= 12; id++) {
                assertTrue(rs.next());
                assertEquals("ssn-" + id, rs.getString(1));
                assertEquals(id * 100, rs.getInt(2));
            }
        }
        try (Connection plain = DriverManager.getConnection(url, "sa", "secret"); Statement st = plain.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT ssn FROM patients WHERE id = 11");
            assertTrue(rs.next());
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
            cell[cell.length - 1] ^= 1;
            PreparedStatement update = plain.prepareStatement("UPDATE patients SET salary = ? WHERE id = 98");
            update.setBytes(1, cell);
            update.executeUpdate();
        }
        try (Connection conn = connect("kspass"); Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT salary FROM patients WHERE id = 98");
            assertTrue(rs.next());
            assertEquals(7092, assertThrows(SQLException.class, () -> rs.getInt(1)).getErrorCode());
        }
    }

    @Test
    void wrongKeyStorePasswordIsRefused() {
        SQLException e = assertThrows(SQLException.class, () -> connect("wrong").close());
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
        try (Connection conn = connect(createKeyStore("other"), "kspass", ""); Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT id, salary FROM patients WHERE id = 99");
            assertTrue(rs.next());
            assertEquals(99, rs.getInt(1));
            SQLException e = assertThrows(SQLException.class, () -> rs.getInt(2));
            assertEquals(7091, e.getErrorCode());
        }
    }
}
