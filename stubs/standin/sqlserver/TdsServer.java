// Stand-in for SQL Server, used for running and testing the driver: a TDS server on 127.0.0.1 that
// answers from an embedded H2 database (MODE=MSSQLServer), one in-memory database per database name.
package standin.sqlserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Start with {@code java -cp 'target/classes:target/lib/*' standin.sqlserver.TdsServer [port] [user] [password]}
 * (defaults 1433, sa, secret; also the system properties tds.port, tds.user, tds.password; -Dtds.trace=true
 * logs every statement), or in
 * process with {@code new TdsServer(0, "sa", "secret").start()}, which returns the bound port, and {@link #stop()}.
 */
public final class TdsServer {
    static final boolean TRACE = Boolean.getBoolean("tds.trace");
    private static final AtomicInteger INSTANCES = new AtomicInteger();

    final String user, password;
    /** Declared T-SQL column types per database, table and column (all lower case). */
    final Map<String, Map<String, Map<String, Sql.Decl>>> catalog = new ConcurrentHashMap<>();
    final AtomicInteger spids = new AtomicInteger(51);
    private final int port;
    private final String prefix = "tds" + INSTANCES.incrementAndGet() + "_";
    private final Set<Client> clients = ConcurrentHashMap.newKeySet();
    private final Set<String> databases = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket socket;
    private Thread acceptor;

    public TdsServer(int port, String user, String password) {
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /** Binds 127.0.0.1 (port 0 picks a free one), starts accepting and returns the bound port. */
    public synchronized int start() throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::accept, "tds-standin-" + socket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on 127.0.0.1:" + socket.getLocalPort());
        return socket.getLocalPort();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Closes the listener and every connection, and drops the databases. */
    public synchronized void stop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        for (Client s : clients) s.close();
        for (String db : databases) {
            try (Connection c = DriverManager.getConnection(url(db), "sa", "")) {
                c.createStatement().execute("SHUTDOWN");
            } catch (Exception ignored) {
            }
        }
        databases.clear();
        catalog.clear();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Client client = new Client(this, s);
                clients.add(client);
                Thread t = new Thread(() -> {
                    try {
                        client.run();
                    } finally {
                        clients.remove(client);
                    }
                }, "tds-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!socket.isClosed()) log("accept failed: " + e);
            }
        }
    }

    /** Opens a connection to the H2 database standing for a SQL Server database name. */
    Connection open(String db) throws java.sql.SQLException {
        String key = db.toLowerCase().replaceAll("[^a-z0-9_]", "_");
        databases.add(key);
        Connection c = DriverManager.getConnection(url(key), "sa", "");
        Statement st = c.createStatement();
        st.execute("CREATE SCHEMA IF NOT EXISTS dbo");
        st.execute("CREATE SCHEMA IF NOT EXISTS sys");
        st.execute("CREATE ALIAS IF NOT EXISTS dbo.OBJECT_ID FOR 'standin.sqlserver.TdsServer.objectId'");
        st.execute("CREATE VIEW IF NOT EXISTS sys.columns AS SELECT dbo.OBJECT_ID(TABLE_NAME) AS object_id, COLUMN_NAME AS name,"
                + " ORDINAL_POSITION AS column_id, CASE WHEN DATA_TYPE LIKE '%CHAR%' THEN 'SQL_Latin1_General_CP1_CI_AS' END AS collation_name,"
                + " FALSE AS is_computed, IS_IDENTITY = 'YES' AS is_identity FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'dbo'");
        c.setSchema("dbo");
        return c;
    }

    /** OBJECT_ID(name) in the H2 databases: a number for an existing table of schema dbo, else NULL. */
    public static Integer objectId(Connection c, String name) throws java.sql.SQLException {
        String table = name.replaceAll("[\\[\\]\"]", "");
        table = table.substring(table.lastIndexOf('.') + 1);
        try (java.sql.PreparedStatement ps = c.prepareStatement(
                "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'dbo' AND LOWER(TABLE_NAME) = LOWER(?)")) {
            ps.setString(1, table);
            return ps.executeQuery().next() ? table.toLowerCase().hashCode() & 0x7FFFFFFF : null;
        }
    }

    private String url(String key) {
        return "jdbc:h2:mem:" + prefix + key
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
    }

    Map<String, Map<String, Sql.Decl>> catalog(String db) {
        return catalog.computeIfAbsent(db.toLowerCase(), k -> new ConcurrentHashMap<>());
    }

    static void log(String msg) {
        System.err.println("[tds-standin] " + msg);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("tds.port", "1433"));
        String user = args.length > 1 ? args[1] : System.getProperty("tds.user", "sa");
        String password = args.length > 2 ? args[2] : System.getProperty("tds.password", "secret");
        TdsServer server = new TdsServer(port, user, password);
        server.start();
        server.acceptor.join();
    }
}
