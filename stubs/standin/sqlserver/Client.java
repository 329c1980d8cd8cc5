// Stand-in for SQL Server, used for running and testing the driver: answers TDS requests from an
// embedded H2 database. This file is one client connection: login, SQL batches, RPC, bulk load,
// transactions and attention.
package standin.sqlserver;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.sqlserver.Sql.Decl;
import standin.sqlserver.Sql.Stmt;
import standin.sqlserver.Wire.Buf;
import standin.sqlserver.Wire.Col;
import standin.sqlserver.Wire.In;

final class Client {
    /**
     * This version, like the SERVERPROPERTY values in vars, is fixed in this stub, so 13.0.4001 is
     * reported whatever runs underneath, unlike SQL Server, which reports its own build.
     */
    private static final String VERSION = "Microsoft SQL Server 2016 (13.0.4001.0) - stand-in on H2 2.3.232";
    private static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    private static final Set<String> DATA = Set.of("SELECT", "INSERT", "UPDATE", "DELETE", "MERGE", "CREATE", "DROP",
            "ALTER", "TRUNCATE", "WITH");
    private static final String[] PROCS = {null, "sp_cursor", "sp_cursoropen", "sp_cursorprepare", "sp_cursorexecute",
        "sp_cursorprepexec", "sp_cursorunprepare", "sp_cursorfetch", "sp_cursoroption", "sp_cursorclose",
        "sp_executesql", "sp_prepare", "sp_execute", "sp_prepexec", "sp_prepexecrpc", "sp_unprepare"};

    private final TdsServer server;
    private final Socket socket;
    private final int spid;
    private final Object lock = new Object();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tds-request");
        t.setDaemon(true);
        return t;
    });
    private DataInputStream in;
    private OutputStream out;
    private int packetSize = 4096;
    private boolean cancelled;
    private Statement current;

    private Connection h2;
    private String db = "master";
    private long descriptor, nextDescriptor;
    private int trancount, maxRows, nextHandle = 1, lastError;
    private long lastCount;
    private boolean implicit, nocount, fmtonly;
    /** Column encryption, acknowledged at login when the client asked for it. */
    private boolean encryption;
    private final Map<Integer, String[]> prepared = new HashMap<>();
    private final Map<String, Savepoint> savepoints = new HashMap<>();
    private String bulkTable;
    /** H2 types of the parameters declared for the sp_executesql-style text being run. */
    private Map<String, String> paramTypes;

    /** An RPC parameter as received. */
    private static final class Param {
        String name;
        int status;
        Col col;
        Object value;
        /** Of an encrypted value: the plain type it was sent as. */
        Col plain;
    }

    Client(TdsServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
        this.spid = server.spids.getAndIncrement();
        this.nextDescriptor = (long) spid << 32;
    }

    void run() {
        Future<?> pending = null;
        try {
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            for (byte[][] m = read(); m != null; m = read()) {
                int type = m[0][0] & 0xFF, status = m[0][1] & 0xFF;
                byte[] payload = m[1];
                if (type == 0x06) {
                    attention(pending);
                    continue;
                }
                if (pending != null) pending.get();
                if (type == 0x12 && h2 == null) {
                    send(prelogin(payload));
                } else if (type == 0x10 && h2 == null) {
                    if (!login(payload)) break;
                } else if (h2 == null) {
                    TdsServer.log("packet type 0x" + Integer.toHexString(type) + " before login; closing");
                    break;
                } else {
                    pending = worker.submit(() -> request(type, status, payload));
                }
            }
            if (pending != null) pending.get();
        } catch (Exception e) {
            if (!(e instanceof EOFException) && !socket.isClosed()) TdsServer.log("connection " + spid + " ended: " + e);
        } finally {
            close();
        }
    }

    void close() {
        worker.shutdownNow();
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        synchronized (lock) {
            try {
                if (h2 != null) {
                    if (!h2.getAutoCommit()) h2.rollback();
                    h2.close();
                }
            } catch (SQLException ignored) {
            }
        }
    }

    // ---- packets ----

    /** Reads one message: {header of the first packet, payload}; null at end of stream. */
    private byte[][] read() throws IOException {
        Buf payload = new Buf();
        byte[] first = null, h = new byte[8];
        while (true) {
            try {
                in.readFully(h);
            } catch (EOFException e) {
                return null;
            }
            if (first == null) first = h.clone();
            int len = (h[2] & 0xFF) << 8 | (h[3] & 0xFF);
            byte[] body = new byte[len - 8];
            in.readFully(body);
            payload.bytes(body);
            if ((h[1] & 0x01) != 0) {
                if ((h[1] & 0x02) != 0) { // the client abandoned this message
                    payload.reset();
                    first = null;
                    continue;
                }
                return new byte[][] {first, payload.toByteArray()};
            }
        }
    }

    private void send(Buf o) throws IOException {
        int max = packetSize - 8, pos = 0, id = 1;
        byte[] d = o.buf();
        do {
            int n = Math.min(max, o.size() - pos);
            boolean last = pos + n >= o.size();
            byte[] h = {4, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), (byte) (spid >> 8), (byte) spid, (byte) id++, 0};
            out.write(h);
            out.write(d, pos, n);
            pos += n;
        } while (pos < o.size());
        out.flush();
    }

    private void attention(Future<?> pending) throws Exception {
        if (TdsServer.TRACE) TdsServer.log(spid + " attention");
        synchronized (lock) {
            cancelled = true;
            if (current != null) current.cancel();
        }
        if (pending != null) pending.get();
        synchronized (lock) {
            cancelled = false;
        }
        Buf o = new Buf();
        o.b(DONE).s(0x20).s(0).l(0);
        send(o);
    }

    // ---- login ----

    private Buf prelogin(byte[] p) {
        In r = new In(p, 0);
        boolean fedAuth = false;
        while (r.peek() != 0xFF) {
            int token = r.u8(), off = r.u8() << 8 | r.u8(), len = r.u8() << 8 | r.u8();
            if (token == 1 && len > 0 && (p[off] == 1 || p[off] == 3)) TdsServer.log("client asks for TLS, which the stand-in lacks");
            fedAuth |= token == 6;
        }
        int n = fedAuth ? 6 : 5, off = n * 5 + 1;
        int[][] opts = {{0, 6}, {1, 1}, {2, 1}, {3, 0}, {4, 1}, {6, 1}};
        Buf o = new Buf();
        for (int k = 0; k < n; k++) {
            o.b(opts[k][0]).b(off >> 8).b(off).b(0).b(opts[k][1]);
            off += opts[k][1];
        }
        o.b(0xFF).b(13).b(0).b(0x0F).b(0xA1).b(0).b(0); // VERSION 13.0.4001
        // The reply always says encryption is not supported and MARS is off, and a client that
        // asks for TLS only causes a log line. SQL Server, unlike this stub, can negotiate TLS and
        // can grant MARS.
        o.b(2).b(0).b(0); // ENCRYPT_NOT_SUP, INSTOPT, MARS off
        if (fedAuth) o.b(0);
        return o;
    }

    private boolean login(byte[] p) throws Exception {
        In r = new In(p, 4);
        int version = r.i32(), size = r.i32();
        int flags3 = p[27] & 0xFF;
        String user = field(p, 40), password = password(p, 44), database = field(p, 68);
        Buf o = new Buf();
        if (!server.user.equalsIgnoreCase(user) || !server.password.equals(password)) {
            TdsServer.log("login failed for user '" + user + "'");
            message(o, 0xAA, 18456, 1, 14, "Login failed for user '" + user + "'.");
            o.b(DONE).s(0x02).s(0).l(0);
            send(o);
            return false;
        }
        if (!database.isEmpty()) db = database;
        h2 = server.open(db);
        packetSize = size == 0 ? 4096 : Math.max(512, Math.min(32767, size));
        envString(o, 1, db, "master");
        message(o, 0xAB, 5701, 2, 0, "Changed database context to '" + db + "'.");
        Buf env = new Buf().b(7).b(5).bytes(Wire.COLLATION).b(0);
        o.b(0xE3).s(env.size()).bytes(env.toByteArray());
        envString(o, 2, "us_english", "");
        message(o, 0xAB, 5703, 1, 0, "Changed language setting to us_english.");
        int tds = Integer.compareUnsigned(version, 0x730B0003) < 0 ? 0x730B0003 : version;
        Buf ack = new Buf().b(1).b(tds >>> 24).b(tds >>> 16).b(tds >>> 8).b(tds).bvar("Microsoft SQL Server").b(13).b(0).b(0x0F).b(0xA1);
        o.b(0xAD).s(ack.size()).bytes(ack.toByteArray());
        if ((flags3 & 0x10) != 0) { // FEATUREEXT: acknowledge column encryption (4) when asked for
            In x = new In(p, new In(p, new In(p, 56).u16()).i32());
            for (int id = x.u8(); id != 0xFF; id = x.u8()) {
                int n = x.i32();
                encryption |= id == 4;
                x.p += n;
            }
            o.b(0xAE);
            if (encryption) o.b(4).i(1).b(1);
            o.b(0xFF);
        }
        envString(o, 4, String.valueOf(packetSize), "4096");
        o.b(DONE).s(0).s(0).l(0);
        send(o);
        return true;
    }

    private static String field(byte[] p, int at) {
        int off = (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8, len = (p[at + 2] & 0xFF) | (p[at + 3] & 0xFF) << 8;
        return new In(p, off).utf16(len);
    }

    private static String password(byte[] p, int at) {
        byte[] c = p.clone();
        int off = (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8, len = (p[at + 2] & 0xFF) | (p[at + 3] & 0xFF) << 8;
        for (int k = off; k < off + 2 * len; k++) {
            int b = (c[k] & 0xFF) ^ 0xA5;
            c[k] = (byte) ((b << 4 | b >>> 4) & 0xFF);
        }
        return field(c, at);
    }

    // ---- tokens ----

    private int lastDone = -1;

    private void done(Buf o, int token, int status, int cmd, long count) {
        lastDone = o.size();
        o.b(token).s(status | 0x01).s(cmd).l(count);
    }

    private static void message(Buf o, int token, int number, int state, int cls, String text) {
        Buf b = new Buf().i(number).b(state).b(cls).usvar(text).bvar("localhost").bvar("").i(1);
        o.b(token).s(b.size()).bytes(b.toByteArray());
    }

    private static void envString(Buf o, int type, String now, String old) {
        Buf b = new Buf().b(type).bvar(now).bvar(old);
        o.b(0xE3).s(b.size()).bytes(b.toByteArray());
    }

    private void error(Buf o, SQLException e) {
        String m = e.getMessage() == null ? e.toString() : e.getMessage();
        int cut = m.indexOf("; SQL statement:");
        if (cut > 0) m = m.substring(0, cut);
        m = m.replaceAll(" \\[\\d+-\\d+\\]$", "");
        Matcher q = Pattern.compile("\"([^\"]+)\"").matcher(m);
        String name = q.find() ? q.group(1) : "";
        int number;
        switch (e.getErrorCode()) {
            case 42102: case 42104: case 90079: number = 208; m = "Invalid object name '" + name + "'."; break;
            case 42122: number = 207; m = "Invalid column name '" + name + "'."; break;
            case 42000: case 42001: number = 102; m = "Incorrect syntax: " + m; TdsServer.log(m); break;
            case 23505: number = 2627; m = "Violation of constraint '" + name.replaceAll(" \\(.*", "") + "'. Cannot insert duplicate key."; break;
            case 23502: number = 515; m = "Cannot insert the value NULL into column '" + name + "'; column does not allow nulls."; break;
            case 23503: case 23506: case 23513: case 23514: number = 547; m = "The statement conflicted with a constraint. " + m; break;
            case 22001: number = 8152; m = "String or binary data would be truncated. " + m; break;
            case 22018: case 22007: number = 245; m = "Conversion failed. " + m; break;
            case 22012: number = 8134; m = "Divide by zero error encountered."; break;
            case 42101: number = 2714; m = "There is already an object named '" + name + "' in the database."; break;
            case 57014: number = 3617; m = "The query was cancelled."; break;
            // An H2 error with no mapping keeps H2's text under number 50000, unlike SQL Server,
            // whose own errors carry their specific numbers.
            default: number = 50000;
        }
        lastError = number;
        message(o, 0xAA, number, 1, 16, m);
    }

    private void unhandled(Buf o, String what) {
        TdsServer.log("not handled: " + what);
        lastError = 50000;
        message(o, 0xAA, 50000, 1, 16, "Not handled by the SQL Server stand-in: " + what);
    }

    // ---- requests ----

    private void request(int type, int status, byte[] p) {
        Buf o = new Buf();
        lastDone = -1;
        try {
            if ((status & 0x18) != 0) reset(o);
            if (bulkTable != null && p.length > 0 && (p[0] & 0xFF) == 0x81) {
                bulk(o, p);
            } else {
                bulkTable = null;
                switch (type) {
                    case 0x01: {
                        In r = new In(p, 0).skipHeaders();
                        batch(o, r.utf16((p.length - r.p) / 2), null, false);
                        if (lastDone < 0) done(o, DONE, 0, 0, 0);
                        break;
                    }
                    case 0x03: rpc(o, new In(p, 0).skipHeaders()); break;
                    case 0x0E: transactionManager(o, new In(p, 0).skipHeaders()); break;
                    default:
                        unhandled(o, "packet type 0x" + Integer.toHexString(type));
                        done(o, DONE, 0x02, 0, 0);
                }
            }
        } catch (Exception e) {
            TdsServer.log("request failed: " + e);
            if (e instanceof SQLException) error(o, (SQLException) e);
            else unhandled(o, e.toString());
            done(o, DONE, 0x02, 0, 0);
        }
        synchronized (lock) {
            current = null;
            if (cancelled) { // a cancelled request ends empty; its acknowledgement follows in a message of its own
                o.reset();
                done(o, DONE, 0, 0, 0);
            }
            o.buf()[lastDone + 1] &= ~1;
            try {
                send(o);
            } catch (IOException e) {
                TdsServer.log("send failed: " + e);
            }
        }
    }

    private void reset(Buf o) throws SQLException {
        // An open transaction is rolled back for either reset bit, and the database context stays
        // as it is. In SQL Server, by contrast, a reset that asks to skip the transaction (0x10)
        // leaves it open, and a reset returns to the login's database.
        if (trancount > 0) h2.rollback();
        h2.setAutoCommit(true);
        h2.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        descriptor = trancount = maxRows = 0;
        implicit = nocount = fmtonly = false;
        prepared.clear();
        o.b(0xE3).s(3).b(18).b(0).b(0);
    }

    /** Runs a batch; false when it stopped at an error (whose ERROR and DONE are written). */
    private boolean batch(Buf o, String sql, Map<String, Object> params, boolean inProc) throws SQLException {
        for (Stmt st : Sql.split(sql)) {
            try {
                if (!statement(o, st, params, inProc ? DONEINPROC : DONE)) return false;
            } catch (SQLException e) {
                error(o, e);
                done(o, inProc ? DONEINPROC : DONE, 0x02, 0, 0);
                return false;
            }
        }
        return true;
    }

    private boolean statement(Buf o, Stmt st, Map<String, Object> params, int tok) throws SQLException {
        if (TdsServer.TRACE) TdsServer.log(spid + " " + (tok == DONE ? "batch: " : "rpc: ") + st.src() + (params == null ? "" : " " + params));
        String first = st.first(), second = st.tok(1).up();
        switch (first) {
            case "SET":
                return set(o, st, params, tok);
            case "USE": {
                String name = Sql.unquote(st.tok(1));
                Connection next = server.open(name);
                // Switching database here rolls back any open transaction and opens a fresh H2
                // connection, unlike SQL Server, where USE inside a transaction leaves that
                // transaction open.
                if (trancount > 0) h2.rollback();
                h2.close();
                h2 = next;
                descriptor = trancount = 0;
                envString(o, 1, name, db);
                db = name;
                message(o, 0xAB, 5701, 2, 0, "Changed database context to '" + name + "'.");
                done(o, tok, 0, 0, 0);
                return true;
            }
            case "BEGIN":
                if (second.startsWith("TRAN")) {
                    begin(o);
                    done(o, tok, 0, 0, 0);
                    return true;
                }
                // BEGIN DISTRIBUTED TRANSACTION gets no transaction handling here and goes to H2
                // as plain SQL, unlike SQL Server, which starts a distributed transaction.
                if (second.equals("DISTRIBUTED")) break;
                return block(o, st.src().substring(st.tok(1).start(), st.tok(st.toks().size() - 1).start()), params, tok);
            case "COMMIT": case "ROLLBACK": {
                int k = st.tok(1).up().startsWith("TRAN") || second.equals("WORK") ? 2 : 1;
                String name = st.toks().size() > k ? Sql.unquote(st.tok(k)) : null;
                if (first.equals("ROLLBACK") && name != null && savepoints.containsKey(name)) {
                    h2.rollback(savepoints.get(name));
                } else if (trancount == 0) {
                    lastError = first.equals("COMMIT") ? 3902 : 3903;
                    message(o, 0xAA, lastError, 1, 16, "The " + first + " TRANSACTION request has no corresponding BEGIN TRANSACTION.");
                    done(o, tok, 0x02, 0, 0);
                    return false;
                } else if (first.equals("COMMIT") && --trancount > 0) {
                    done(o, tok, 0, 0, 0);
                    return true;
                } else {
                    end(o, first.equals("COMMIT"));
                }
                done(o, tok, 0, 0, 0);
                return true;
            }
            case "SAVE":
                savepoints.put(Sql.unquote(st.tok(2)), h2.setSavepoint(Sql.unquote(st.tok(2))));
                done(o, tok, 0, 0, 0);
                return true;
            case "IF": {
                int depth = 0, k = 1;
                for (; k < st.toks().size(); k++) {
                    Sql.Tok t = st.tok(k);
                    if (t.is("(")) depth++;
                    else if (t.is(")")) depth--;
                    else if (depth == 0 && t.kind() == 'W' && Set.of("SELECT", "INSERT", "UPDATE", "DELETE", "CREATE", "DROP",
                            "ALTER", "TRUNCATE", "PRINT", "BEGIN", "COMMIT", "ROLLBACK", "SET", "EXEC", "EXECUTE", "RAISERROR").contains(t.up())) break;
                }
                String cond = st.src().substring(st.tok(1).start(), st.tok(k).start());
                int otherwise = k;
                for (int d = 0, b = 0; otherwise < st.toks().size() && !(d == 0 && b == 0 && st.tok(otherwise).is("ELSE")); otherwise++) {
                    d += st.tok(otherwise).is("(") ? 1 : st.tok(otherwise).is(")") ? -1 : 0;
                    b += Sql.blockStep(st.toks(), otherwise);
                }
                boolean yes = "1".equals(String.valueOf(scalar("CASE WHEN " + cond + " THEN 1 ELSE 0 END", params)));
                String part = yes ? st.src().substring(st.tok(k).start(), st.tok(otherwise).start())
                        : otherwise < st.toks().size() ? st.src().substring(st.tok(otherwise + 1).start()) : "";
                if (!part.isBlank()) return block(o, part, params, tok);
                done(o, tok, 0, 0, 0);
                return true;
            }
            case "PRINT":
                message(o, 0xAB, 0, 1, 0, String.valueOf(scalar(st.src().substring(st.tok(1).start()), params)));
                done(o, tok, 0, 0, 0);
                return true;
            case "RAISERROR": {
                Object[] a = row("SELECT " + st.src().substring(st.tok(2).start(), st.toks().get(st.toks().size() - 1).start()), params);
                int cls = Integer.parseInt(String.valueOf(a[1]));
                message(o, cls > 10 ? 0xAA : 0xAB, 50000, Integer.parseInt(String.valueOf(a[2])), cls, String.valueOf(a[0]));
                done(o, tok, cls > 10 ? 0x02 : 0, 0, 0);
                return true;
            }
            case "INSERT":
                if (second.equals("BULK")) {
                    int e = Sql.nameEnd(st, 2);
                    // Only the table name is kept, so any WITH options of INSERT BULK, such as
                    // CHECK_CONSTRAINTS or KEEP_NULLS, are ignored. SQL Server, unlike this stub,
                    // applies them.
                    bulkTable = st.src().substring(st.tok(2).start(), st.tok(e - 1).end());
                    done(o, tok, 0, 0, 0);
                    return true;
                }
                break;
            case "EXEC": case "EXECUTE":
                return exec(o, st, params, tok, 1);
            case "CREATE": case "DROP":
                if (second.equals("COLUMN")) return columnKey(o, st, tok);
                break;
            case "DECLARE":
                // Local variables are refused with error 50000, unlike SQL Server, where DECLARE
                // of a variable is ordinary T-SQL. Here only the parameters of sp_executesql-style
                // text behave as variables.
                unhandled(o, "DECLARE (variables)");
                done(o, tok, 0x02, 0, 0);
                return false;
            default:
                if (first.startsWith("SP_")) return exec(o, st, params, tok, 0); // a procedure call without EXEC
                break;
        }
        return execute(o, st, params, tok);
    }

    /** EXEC [@status =] proc [args]: the H2 function of that name, see procedure. */
    private boolean exec(Buf o, Stmt st, Map<String, Object> params, int tok, int k) throws SQLException {
        String status = null;
        if (st.tok(1).kind() == 'V' && st.tok(2).is("=")) {
            status = st.tok(1).text().toLowerCase(Locale.ROOT);
            k = 3;
        }
        int e = Sql.nameEnd(st, k);
        String proc = Sql.unquote(st.tok(e - 1));
        List<Param> args = new ArrayList<>();
        List<String> vars = new ArrayList<>();
        for (int a = e, depth = 0, b = e; b <= st.toks().size(); b++) {
            Sql.Tok t = st.tok(b);
            if (t.is("(")) depth++;
            if (t.is(")")) depth--;
            if (b < st.toks().size() && !(depth == 0 && t.is(","))) continue;
            if (b == a) break;
            Param p = new Param();
            p.name = "";
            if (st.tok(a).kind() == 'V' && st.tok(a + 1).is("=")) {
                p.name = st.tok(a).text();
                a += 2;
            }
            p.col = new Col(0xE7, 0xFFFF);
            int end = b;
            if (st.tok(end - 1).is("OUTPUT") || st.tok(end - 1).is("OUT")) { p.status = 1; end--; }
            String var = st.tok(a).text().toLowerCase(Locale.ROOT);
            boolean isVar = end == a + 1 && st.tok(a).kind() == 'V' && params != null && params.containsKey(var);
            p.value = isVar ? params.get(var) : scalar(st.src().substring(st.tok(a).start(), st.tok(end - 1).end()), params);
            args.add(p);
            vars.add(isVar ? var : null);
            a = b + 1;
        }
        String key = proc.toLowerCase(Locale.ROOT);
        if (key.equals("sp_executesql")) {
            if (!run(o, str(args, 0), str(args, 1), args.subList(Math.min(2, args.size()), args.size()))) return false;
            done(o, tok, 0, 0xE0, 0);
            return true;
        }
        int result = procedure(o, proc, args, tok);
        if (result == Integer.MIN_VALUE) return false;
        for (int a = 0; a < args.size(); a++) {
            if (vars.get(a) != null && args.get(a).status == 1) params.put(vars.get(a), args.get(a).value);
        }
        if (status != null && params != null) params.put(status, (long) result);
        if (tok == DONE) o.b(0x79).i(result);
        done(o, tok, 0, 0xE0, 0);
        return true;
    }

    /**
     * CREATE|DROP COLUMN MASTER KEY and COLUMN ENCRYPTION KEY, kept in sys.column_master_keys and
     * sys.column_encryption_keys (one encrypted value per key).
     */
    private boolean columnKey(Buf o, Stmt st, int tok) throws SQLException {
        boolean master = st.tok(2).is("MASTER");
        String name = Sql.unquote(st.tok(4));
        Map<String, String> opt = new HashMap<>();
        for (int k = 5; k + 2 < st.toks().size(); k++) if (st.tok(k + 1).is("=")) opt.put(st.tok(k).up(), st.tok(k + 2).text());
        String sql;
        Object[] args;
        if (st.first().equals("DROP")) {
            sql = "DELETE FROM sys." + (master ? "column_master_keys" : "column_encryption_keys") + " WHERE LOWER(name) = LOWER(?)";
            args = new Object[] {name};
        } else if (master) {
            sql = "INSERT INTO sys.column_master_keys (name, key_store_provider_name, key_path) VALUES (?, ?, ?)";
            args = new Object[] {name, Sql.unquote(Sql.lex(opt.get("KEY_STORE_PROVIDER_NAME")).get(0)), Sql.unquote(Sql.lex(opt.get("KEY_PATH")).get(0))};
        } else {
            sql = "INSERT INTO sys.column_encryption_keys (name, column_master_key_id, encryption_algorithm_name, encrypted_value)"
                    + " SELECT ?, column_master_key_id, ?, ? FROM sys.column_master_keys WHERE LOWER(name) = LOWER(?)";
            args = new Object[] {name, Sql.unquote(Sql.lex(opt.get("ALGORITHM")).get(0)),
                java.util.HexFormat.of().parseHex(opt.get("ENCRYPTED_VALUE").substring(2)), Sql.unquote(Sql.lex(opt.get("COLUMN_MASTER_KEY")).get(0))};
        }
        try (PreparedStatement ps = h2.prepareStatement(sql)) {
            for (int k = 0; k < args.length; k++) ps.setObject(k + 1, args[k]);
            ps.executeUpdate();
        }
        done(o, tok, 0, 0xC6, 0);
        return true;
    }

    private boolean block(Buf o, String sql, Map<String, Object> params, int tok) throws SQLException {
        for (Stmt st : Sql.split(sql)) if (!statement(o, st, params, tok)) return false;
        return true;
    }

    private boolean set(Buf o, Stmt st, Map<String, Object> params, int tok) throws SQLException {
        String opt = st.tok(1).up(), value = st.tok(2).up();
        if (st.tok(1).kind() == 'V' && params != null && params.containsKey(opt.toLowerCase(Locale.ROOT)) && value.equals("=")) {
            params.put(opt.toLowerCase(Locale.ROOT), scalar(st.from(3), params));
            done(o, tok, 0, 0, 0);
            return true;
        }
        boolean on = value.equals("ON");
        switch (opt) {
            case "NOCOUNT": nocount = on; break;
            case "FMTONLY": fmtonly = on; break;
            case "ROWCOUNT": maxRows = Integer.parseInt(st.tok(2).text()); break;
            case "IMPLICIT_TRANSACTIONS":
                implicit = on;
                if (on || trancount == 0) h2.setAutoCommit(!on);
                break;
            case "TRANSACTION": {
                String level = st.from(4).toUpperCase(Locale.ROOT);
                h2.setTransactionIsolation(level.startsWith("READ UNCOMMITTED") ? Connection.TRANSACTION_READ_UNCOMMITTED
                        : level.startsWith("REPEATABLE") ? Connection.TRANSACTION_REPEATABLE_READ
                        : level.startsWith("SERIALIZABLE") || level.startsWith("SNAPSHOT") ? Connection.TRANSACTION_SERIALIZABLE
                        : Connection.TRANSACTION_READ_COMMITTED);
                break;
            }
            default:
                // SET of a variable that is not a parameter of the running text is refused here,
                // unlike SQL Server, which assigns declared variables.
                if (st.tok(1).kind() != 'W') {
                    unhandled(o, "SET of a variable");
                    done(o, tok, 0x02, 0, 0);
                    return false;
                }
                // None of these options changes behaviour in this stub: the listed ones are
                // skipped silently and any other option word is only logged. SQL Server, unlike
                // this stub, applies them, for example XACT_ABORT, LOCK_TIMEOUT or ANSI_NULLS.
                if (!Set.of("ANSI_NULLS", "ANSI_PADDING", "ANSI_WARNINGS", "ANSI_NULL_DFLT_ON", "ANSI_NULL_DFLT_OFF",
                        "ANSI_DEFAULTS", "QUOTED_IDENTIFIER", "ARITHABORT", "ARITHIGNORE", "CONCAT_NULL_YIELDS_NULL",
                        "CURSOR_CLOSE_ON_COMMIT", "DATEFORMAT", "DATEFIRST", "DEADLOCK_PRIORITY", "LANGUAGE", "LOCK_TIMEOUT",
                        "NUMERIC_ROUNDABORT", "TEXTSIZE", "XACT_ABORT", "QUERY_GOVERNOR_COST_LIMIT", "IDENTITY_INSERT",
                        "STATISTICS", "NOEXEC", "CONTEXT_INFO").contains(opt)) TdsServer.log("SET " + opt + " ignored");
        }
        done(o, tok, 0, 0, 0);
        return true;
    }

    // ---- transactions ----

    private void begin(Buf o) throws SQLException {
        if (trancount++ > 0) return;
        h2.setAutoCommit(false);
        descriptor = ++nextDescriptor;
        Buf b = new Buf().b(8).b(8).l(descriptor).b(0);
        o.b(0xE3).s(b.size()).bytes(b.toByteArray());
    }

    private void end(Buf o, boolean commit) throws SQLException {
        if (commit) h2.commit();
        else h2.rollback();
        if (!implicit) h2.setAutoCommit(true);
        Buf b = new Buf().b(commit ? 9 : 10).b(0).b(8).l(descriptor);
        o.b(0xE3).s(b.size()).bytes(b.toByteArray());
        descriptor = trancount = 0;
        savepoints.clear();
    }

    private void transactionManager(Buf o, In r) throws SQLException {
        int type = r.u16();
        if (TdsServer.TRACE) TdsServer.log(spid + " transaction manager request " + type);
        switch (type) {
            case 5:
                isolation(r.u8());
                r.bvar();
                begin(o);
                break;
            case 7: case 8: {
                // The savepoint name is read and dropped, so a rollback request that names a
                // savepoint ends the whole transaction, unlike SQL Server, which rolls back only
                // to that savepoint.
                r.bvar();
                int flags = r.u8();
                if (trancount > 0) end(o, type == 7);
                if ((flags & 1) != 0) {
                    isolation(r.u8());
                    begin(o);
                }
                break;
            }
            case 9: {
                String name = r.bvar();
                savepoints.put(name, h2.setSavepoint(name));
                break;
            }
            // Transaction manager request types other than begin, commit, rollback and save, such
            // as those for distributed transactions, are refused here, unlike SQL Server, which
            // supports them.
            default:
                unhandled(o, "transaction manager request " + type);
                done(o, DONE, 0x02, 0, 0);
                return;
        }
        done(o, DONE, 0, 0, 0);
    }

    private void isolation(int level) throws SQLException {
        int[] map = {0, Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED,
            Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE, Connection.TRANSACTION_SERIALIZABLE};
        if (level > 0 && level < map.length) h2.setTransactionIsolation(map[level]);
    }

    // ---- statements on H2 ----

    private Map<String, String> vars() {
        Map<String, String> v = new HashMap<>();
        v.put("@@trancount", String.valueOf(trancount));
        v.put("@@version", Sql.quote(VERSION));
        v.put("@@spid", "CAST(" + spid + " AS SMALLINT)");
        v.put("@@identity", "SCOPE_IDENTITY()");
        v.put("@@rowcount", String.valueOf(lastCount));
        v.put("@@error", String.valueOf(lastError));
        v.put("@@servername", "'localhost'");
        v.put("@@language", "'us_english'");
        v.put("@@max_precision", "CAST(38 AS TINYINT)");
        v.put("db_name()", Sql.quote(db));
        // user_name() is always 'dbo' and @@servername is always 'localhost', unlike SQL Server,
        // where they follow the login's database user and the server's own name.
        v.put("user_name()", "'dbo'");
        v.put("suser_sname()", Sql.quote(server.user));
        v.put("serverproperty:productversion", "'13.0.4001.0'");
        v.put("serverproperty:productlevel", "'RTM'");
        v.put("serverproperty:edition", "'Developer Edition (64-bit)'");
        v.put("serverproperty:engineedition", "3");
        v.put("serverproperty:servername", "'localhost'");
        v.put("serverproperty:machinename", "'localhost'");
        v.put("serverproperty:collation", "'SQL_Latin1_General_CP1_CI_AS'");
        return v;
    }

    private Object scalar(String expr, Map<String, Object> params) throws SQLException {
        return row("SELECT " + expr, params)[0];
    }

    private Object[] row(String select, Map<String, Object> params) throws SQLException {
        Stmt st = Sql.split(select).get(0);
        List<String> order = new ArrayList<>();
        try (PreparedStatement ps = h2.prepareStatement(Sql.toH2(st, null, vars(), params, order, paramTypes))) {
            bind(ps, order, params);
            ResultSet rs = ps.executeQuery();
            rs.next();
            Object[] r = new Object[rs.getMetaData().getColumnCount()];
            for (int k = 0; k < r.length; k++) r[k] = rs.getObject(k + 1);
            return r;
        }
    }

    private static void bind(PreparedStatement ps, List<String> order, Map<String, Object> params) throws SQLException {
        for (int k = 0; k < order.size(); k++) ps.setObject(k + 1, params.get(order.get(k)));
    }

    private boolean execute(Buf o, Stmt st, Map<String, Object> params, int tok) throws SQLException {
        String first = st.first();
        if (implicit && trancount == 0 && DATA.contains(first) && (!first.equals("SELECT") || st.toks().stream().anyMatch(t -> t.is("FROM")))) begin(o);
        String[] repl = new String[st.toks().size()];
        Map.Entry<String, Map<String, Decl>> types = first.equals("CREATE") || first.equals("ALTER") ? Sql.tableTypes(st, repl) : null;
        List<String> order = new ArrayList<>();
        String sql = Sql.toH2(st, repl, vars(), params, order, paramTypes);
        int cmd = first.equals("INSERT") ? 0xC3 : first.equals("DELETE") ? 0xC4 : first.equals("UPDATE") || first.equals("MERGE") ? 0xC5
                : first.equals("SELECT") || first.equals("WITH") ? 0xC1 : first.equals("CALL") ? 0xE0 : 0xC6;
        try (PreparedStatement ps = h2.prepareStatement(sql)) {
            if (fmtonly) {
                ResultSetMetaData md = cmd == 0xC1 ? ps.getMetaData() : null;
                if (md != null) colMetadata(o, describe(md));
                done(o, tok, 0, md != null ? 0xC1 : 0, 0);
                return true;
            }
            bind(ps, order, params);
            if (maxRows > 0) ps.setMaxRows(maxRows);
            synchronized (lock) {
                current = ps;
            }
            if (ps.execute()) {
                results(o, ps.getResultSet(), tok);
            } else {
                lastCount = ps.getUpdateCount();
                if (cmd == 0xC6 || cmd == 0xE0) done(o, tok, 0, cmd, 0);
                else done(o, tok, nocount ? 0 : 0x10, cmd, lastCount);
            }
        } finally {
            synchronized (lock) {
                current = null;
            }
        }
        Map<String, Map<String, Decl>> cat = server.catalog(db);
        if (types != null) cat.computeIfAbsent(types.getKey(), k -> new java.util.concurrent.ConcurrentHashMap<>()).putAll(types.getValue());
        if (first.equals("DROP") && st.tok(1).is("TABLE")) {
            for (int k = 2; k < st.toks().size(); k++) {
                if (st.tok(k + 1).is(",") || k == st.toks().size() - 1) cat.remove(Sql.unquote(st.tok(k)).toLowerCase(Locale.ROOT));
            }
        }
        return true;
    }

    private void results(Buf o, ResultSet rs, int tok) throws SQLException {
        Col[] cols = describe(rs.getMetaData());
        colMetadata(o, cols);
        long n = 0, nbc = 0;
        Object[] v = new Object[cols.length];
        while (rs.next()) {
            for (int k = 0; k < cols.length; k++) v[k] = cols[k].get(rs, k + 1);
            if (writeRow(o, cols, v)) nbc++;
            n++;
        }
        if (TdsServer.TRACE && nbc > 0) TdsServer.log(spid + " " + nbc + " of " + n + " rows sent as NBCROW");
        lastCount = n;
        done(o, tok, nocount ? 0 : 0x10, 0xC1, n);
    }

    private void colMetadata(Buf o, Col[] cols) throws SQLException {
        o.b(0x81).s(cols.length);
        // With column encryption: the CEK table, then per encrypted column its key ordinal, plain
        // type, algorithm 2 (AEAD_AES_256_CBC_HMAC_SHA256), encryption type and normalization 1.
        List<String> keys = new ArrayList<>();
        if (encryption) {
            for (Col c : cols) if (c.base != null && !keys.contains(c.cek)) keys.add(c.cek);
            o.s(keys.size());
            for (String k : keys) cekEntry(o, k);
        }
        for (Col c : cols) {
            boolean enc = encryption && c.base != null;
            o.i(0).s(c.flags | (enc ? 0x0800 : 0));
            c.writeType(o);
            if (enc) {
                o.s(keys.indexOf(c.cek)).i(0);
                c.base.writeType(o);
                o.b(2).b(c.encType).b(1);
            }
            if (c.text()) o.b(1).usvar(c.table);
            o.bvar(c.name);
        }
    }

    /** A CEK table entry: database id 1, key id, version 1, metadata version, the one encrypted value. */
    private void cekEntry(Buf o, String key) throws SQLException {
        Object[] k = row("SELECT k.column_encryption_key_id, k.encrypted_value, m.key_store_provider_name, m.key_path,"
                + " k.encryption_algorithm_name FROM sys.column_encryption_keys k JOIN sys.column_master_keys m"
                + " ON m.column_master_key_id = k.column_master_key_id WHERE LOWER(k.name) = LOWER(@key)", new HashMap<>(Map.of("@key", key)));
        byte[] value = (byte[]) k[1];
        // The database id and the key version are fixed at 1, unlike SQL Server, which sends the
        // actual database id and key version.
        o.i(1).i((Integer) k[0]).i(1).l((Integer) k[0]).b(1).s(value.length).bytes(value)
                .bvar((String) k[2]).usvar((String) k[3]).bvar((String) k[4]);
    }

    private Col[] describe(ResultSetMetaData md) throws SQLException {
        Col[] cols = new Col[md.getColumnCount()];
        Map<String, Map<String, Decl>> cat = server.catalog(db);
        for (int i = 1; i <= cols.length; i++) {
            String table = md.getTableName(i);
            Map<String, Decl> t = table == null || table.isEmpty() ? null : cat.get(table.toLowerCase(Locale.ROOT));
            Decl d = t == null ? null : t.get(md.getColumnName(i).toLowerCase(Locale.ROOT));
            Col c = d != null ? declared(d) : null;
            if (c != null && d.cek() != null) { // the ciphertext, varbinary(max) for a max column, described by its plain type
                Col plain = c;
                c = new Col(0xA5, plain.plp() ? 0xFFFF : 8000);
                c.base = plain;
                c.cek = d.cek();
                c.encType = d.encType();
            }
            if (c == null) c = h2Type(md.getColumnTypeName(i).toUpperCase(Locale.ROOT), md.getPrecision(i), md.getScale(i));
            c.name = md.getColumnLabel(i);
            c.table = table == null ? "" : table;
            c.flags = 0x08 | (md.isNullable(i) != ResultSetMetaData.columnNoNulls ? 0x01 : 0) | (md.isAutoIncrement(i) ? 0x10 : 0);
            cols[i - 1] = c;
        }
        return cols;
    }

    private static Col declared(Decl d) {
        int n = Math.max(1, d.len()), max = d.len() < 0 ? 0xFFFF : 0;
        switch (d.type()) {
            case "bit": return new Col(0x68, 1);
            case "tinyint": return new Col(0x26, 1);
            case "smallint": return new Col(0x26, 2);
            case "int": case "integer": return new Col(0x26, 4);
            case "bigint": return new Col(0x26, 8);
            case "real": return new Col(0x6D, 4);
            case "float": return new Col(0x6D, 8);
            case "money": return new Col(0x6E, 8);
            case "smallmoney": return new Col(0x6E, 4);
            case "decimal": return new Col(0x6A, 17, d.prec(), d.scale());
            case "numeric": return new Col(0x6C, 17, d.prec(), d.scale());
            case "datetime": return new Col(0x6F, 8);
            case "smalldatetime": return new Col(0x6F, 4);
            case "date": return new Col(0x28, 0);
            case "time": return new Col(0x29, 0, 0, d.scale());
            case "datetime2": return new Col(0x2A, 0, 0, d.scale());
            case "datetimeoffset": return new Col(0x2B, 0, 0, d.scale());
            case "char": return new Col(0xAF, n);
            case "varchar": return new Col(0xA7, max > 0 ? max : n);
            case "nchar": return new Col(0xEF, 2 * n);
            case "nvarchar": return new Col(0xE7, max > 0 ? max : 2 * n);
            case "text": return new Col(0x23, 0x7FFFFFFF);
            case "ntext": return new Col(0x63, 0x7FFFFFFE);
            case "image": return new Col(0x22, 0x7FFFFFFF);
            case "binary": return new Col(0xAD, n);
            case "varbinary": return new Col(0xA5, max > 0 ? max : n);
            case "uniqueidentifier": return new Col(0x24, 16);
            case "sql_variant": return new Col(0x62, 8016);
            default: return null;
        }
    }

    private static Col h2Type(String type, int p, int s) {
        int s7 = Math.min(s, 7), p38 = Math.max(1, Math.min(p, 38));
        switch (type) {
            case "BOOLEAN": return new Col(0x68, 1);
            case "TINYINT": return new Col(0x26, 1);
            case "SMALLINT": return new Col(0x26, 2);
            case "INTEGER": case "NULL": return new Col(0x26, 4);
            case "BIGINT": return new Col(0x26, 8);
            case "REAL": return new Col(0x6D, 4);
            case "DOUBLE PRECISION": case "FLOAT": case "DECFLOAT": return new Col(0x6D, 8);
            case "DECIMAL": return new Col(0x6A, 17, p38, Math.min(s, p38));
            case "NUMERIC": return new Col(0x6C, 17, p38, Math.min(s, p38));
            case "CHARACTER": return p <= 4000 ? new Col(0xEF, 2 * Math.max(1, p)) : new Col(0xE7, 0xFFFF);
            case "CHARACTER VARYING": case "VARCHAR_IGNORECASE": return p <= 4000 ? new Col(0xE7, 2 * Math.max(1, p)) : new Col(0xE7, 0xFFFF);
            case "BINARY": return p <= 8000 ? new Col(0xAD, Math.max(1, p)) : new Col(0xA5, 0xFFFF);
            case "BINARY VARYING": return p <= 8000 ? new Col(0xA5, Math.max(1, p)) : new Col(0xA5, 0xFFFF);
            case "BINARY LARGE OBJECT": return new Col(0xA5, 0xFFFF);
            case "DATE": return new Col(0x28, 0);
            case "TIME": return new Col(0x29, 0, 0, s7);
            case "TIMESTAMP": return new Col(0x2A, 0, 0, s7);
            case "TIMESTAMP WITH TIME ZONE": return new Col(0x2B, 0, 0, s7);
            case "UUID": return new Col(0x24, 16);
            default: return new Col(0xE7, 0xFFFF);
        }
    }

    // ---- RPC ----

    private void rpc(Buf o, In r) throws SQLException {
        while (r.more()) {
            int nameLen = r.u16();
            String name = nameLen == 0xFFFF ? procName(r.u16()) : r.utf16(nameLen);
            r.u16(); // option flags
            List<Param> params = new ArrayList<>();
            while (r.more() && r.peek() != 0xFF && r.peek() != 0xFE && r.peek() != 0x80) {
                Param p = new Param();
                p.name = r.bvar();
                p.status = r.u8();
                p.col = Col.readType(r);
                p.value = p.col.readValue(r, false);
                if ((p.status & 0x08) != 0) { // encrypted: the plain type, algorithm, key ids and versions follow
                    p.plain = Col.readType(r);
                    if (r.u8() == 0) r.bvar();
                    r.p += 1 + 12 + 8 + 1;
                }
                params.add(p);
            }
            if (r.more()) r.u8();
            call(o, name, params);
        }
    }

    private static String procName(int id) {
        return id < PROCS.length && PROCS[id] != null ? PROCS[id] : "procedure id " + id;
    }

    private void call(Buf o, String name, List<Param> ps) throws SQLException {
        if (TdsServer.TRACE) TdsServer.log(spid + " call " + name + " with " + ps.size() + " parameters");
        String proc = name.replaceAll("[\\[\\]]", "");
        proc = proc.substring(proc.lastIndexOf('.') + 1);
        String key = proc.toLowerCase(Locale.ROOT);
        boolean ok = true;
        int status = 0;
        switch (key) {
            case "sp_executesql":
                ok = run(o, str(ps, 0), ps.size() > 1 ? str(ps, 1) : "", ps.subList(Math.min(2, ps.size()), ps.size()));
                break;
            case "sp_prepare": case "sp_prepexec": {
                int handle = nextHandle++;
                prepared.put(handle, new String[] {str(ps, 1), str(ps, 2)});
                ps.get(0).value = (long) handle;
                if (key.equals("sp_prepexec")) ok = run(o, str(ps, 2), str(ps, 1), ps.subList(3, ps.size()));
                break;
            }
            case "sp_execute": {
                int handle = ((Number) ps.get(0).value).intValue();
                String[] p = prepared.get(handle);
                if (p == null) {
                    lastError = 8179;
                    message(o, 0xAA, 8179, 1, 16, "Could not find prepared statement with handle " + handle + ".");
                    ok = false;
                } else {
                    ok = run(o, p[1], p[0], ps.subList(1, ps.size()));
                }
                break;
            }
            case "sp_unprepare":
                prepared.remove(((Number) ps.get(0).value).intValue());
                break;
            case "sp_describe_parameter_encryption":
                describeParameterEncryption(o, str(ps, 0), str(ps, 1));
                break;
            case "sp_describe_undeclared_parameters":
                describeUndeclaredParameters(o, str(ps, 0));
                break;
            default:
                // Server cursors (sp_cursor...) are refused here, unlike SQL Server, which
                // implements them.
                if (key.startsWith("sp_cursor") || key.startsWith("procedure id")) {
                    unhandled(o, "RPC " + name);
                    ok = false;
                } else {
                    status = procedure(o, proc, ps, DONEINPROC);
                    ok = status != Integer.MIN_VALUE;
                    if (!ok) status = 0;
                }
        }
        o.b(0x79).i(status);
        for (int k = 0; k < ps.size(); k++) {
            Param p = ps.get(k);
            if ((p.status & 1) == 0) continue;
            Col c = p.col.nullable();
            o.b(0xAC).s(k).bvar(p.name).b(1).i(0).s(0x01);
            c.writeType(o);
            c.writeValue(o, p.value);
        }
        done(o, DONEPROC, ok ? 0 : 0x02, 0xE0, 0);
    }

    /** sp_describe_parameter_encryption: the keys, then the parameters that go to encrypted columns. */
    private void describeParameterEncryption(Buf o, String tsql, String decl) throws SQLException {
        List<String> names = new ArrayList<>(Sql.declared(decl).keySet());
        Map<String, Decl> decls = parameterColumns(tsql);
        List<String> keys = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        for (int k = 0; k < names.size(); k++) {
            Decl d = decls.get(names.get(k));
            if (d == null || d.cek() == null) continue;
            if (!keys.contains(d.cek())) keys.add(d.cek());
            rows.add(new Object[] {k + 1, names.get(k), 2, d.encType(), keys.indexOf(d.cek()) + 1, 1});
        }
        Col[] keyCols = {new Col(0x26, 4), new Col(0x26, 4), new Col(0x26, 4), new Col(0x26, 4), new Col(0xAD, 8),
            new Col(0xA5, 4000), new Col(0xE7, 256), new Col(0xE7, 8000), new Col(0xE7, 256)};
        String[] keyNames = {"column_encryption_key_ordinal", "database_id", "column_encryption_key_id",
            "column_encryption_key_version", "column_encryption_key_metadata_version", "column_encryption_key_encrypted_value",
            "column_master_key_store_provider_name", "column_master_key_path", "column_encryption_key_encryption_algorithm_name"};
        List<Object[]> keyRows = new ArrayList<>();
        for (String key : keys) {
            Object[] k = row("SELECT k.column_encryption_key_id, k.encrypted_value, m.key_store_provider_name, m.key_path,"
                    + " k.encryption_algorithm_name FROM sys.column_encryption_keys k JOIN sys.column_master_keys m"
                    + " ON m.column_master_key_id = k.column_master_key_id WHERE LOWER(k.name) = LOWER(@key)", new HashMap<>(Map.of("@key", key)));
            long id = (Integer) k[0];
            keyRows.add(new Object[] {keyRows.size() + 1, 1, id, 1, new Buf().l(id).toByteArray(), k[1], k[2], k[3], k[4]});
        }
        table(o, keyCols, keyNames, keyRows);
        table(o, new Col[] {new Col(0x26, 4), new Col(0xE7, 256), new Col(0x26, 1), new Col(0x26, 1), new Col(0x26, 4), new Col(0x26, 1)},
                new String[] {"parameter_ordinal", "parameter_name", "column_encryption_algorithm", "column_encryption_type",
                    "column_encryption_key_ordinal", "column_encryption_normalization_rule_version"}, rows);
    }

    /**
     * The parameters of a statement in the order they appear, each with the declared column it
     * stands for (null for none), found as INSERT INTO t (columns) VALUES (@parameters) and as
     * column = @parameter.
     */
    private Map<String, Decl> parameterColumns(String tsql) throws SQLException {
        Stmt st = Sql.split(tsql).get(0);
        List<Sql.Tok> t = st.toks();
        String table = null;
        Map<String, String> columns = new HashMap<>();
        List<String> inserted = new ArrayList<>();
        for (int k = 0, values = -1; k < t.size(); k++) {
            if (table == null && (t.get(k).is("INTO") || t.get(k).is("FROM") || t.get(k).is("UPDATE"))) {
                int e = Sql.nameEnd(st, k + 1);
                table = Sql.unquote(t.get(e - 1)).toLowerCase(Locale.ROOT);
                if (st.first().equals("INSERT") && st.tok(e).is("(")) {
                    for (k = e + 1; k < t.size() && !t.get(k).is(")"); k++) if (!t.get(k).is(",")) inserted.add(Sql.unquote(t.get(k)));
                } else if (st.first().equals("INSERT")) { // no column list: the table's columns in order
                    try (ResultSet rs = h2.getMetaData().getColumns(null, null, Sql.unquote(t.get(e - 1)), null)) {
                        while (rs.next()) inserted.add(rs.getString("COLUMN_NAME"));
                    }
                    k = e - 1;
                } else {
                    k = e - 1;
                }
            }
            if (t.get(k).is("VALUES")) values = 0;
            if (values >= 0 && t.get(k).kind() == 'V' && (st.tok(k + 1).is(",") || st.tok(k + 1).is(")")) && values < inserted.size()) columns.put(t.get(k).text().toLowerCase(Locale.ROOT), inserted.get(values));
            if (values >= 0 && t.get(k).is(",")) values++;
            if (t.get(k).is("=") && k > 0) {
                Sql.Tok a = t.get(k - 1), b = st.tok(k + 1);
                if (b.kind() == 'V' && a.kind() != 'V') columns.put(b.text().toLowerCase(Locale.ROOT), Sql.unquote(a));
                if (a.kind() == 'V' && b.kind() != 'V') columns.put(a.text().toLowerCase(Locale.ROOT), Sql.unquote(b));
            }
        }
        Map<String, Decl> decls = table == null ? null : server.catalog(db).get(table);
        Map<String, Decl> out = new LinkedHashMap<>();
        for (Sql.Tok v : t) {
            String c = v.kind() == 'V' ? columns.get(v.text().toLowerCase(Locale.ROOT)) : null;
            if (v.kind() == 'V') out.putIfAbsent(v.text().toLowerCase(Locale.ROOT), decls == null || c == null ? null : decls.get(c.toLowerCase(Locale.ROOT)));
        }
        return out;
    }

    /** sp_describe_undeclared_parameters: for each parameter that stands for a declared column, that column's type. */
    private void describeUndeclaredParameters(Buf o, String tsql) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        int ordinal = 0;
        for (Map.Entry<String, Decl> e : parameterColumns(tsql).entrySet()) {
            ordinal++;
            Decl d = e.getValue();
            Col c = d == null ? null : declared(d);
            if (c == null) continue;
            String args = d.prec() > 0 ? "(" + d.prec() + "," + d.scale() + ")" : c.type == 0x29 || c.type == 0x2A || c.type == 0x2B
                    ? "(" + d.scale() + ")" : c.len == 0xFFFF ? "(max)" : c.type >= 0xA5 ? "(" + Math.max(1, d.len()) + ")" : "";
            rows.add(new Object[] {ordinal, e.getKey(), d.type() + args, c.len == 0xFFFF ? -1 : c.len, d.prec(), d.scale()});
        }
        table(o, new Col[] {new Col(0x26, 4), new Col(0xE7, 256), new Col(0xE7, 512), new Col(0x26, 2), new Col(0x26, 1), new Col(0x26, 1)},
                new String[] {"parameter_ordinal", "name", "suggested_system_type_name", "suggested_max_length", "suggested_precision",
                    "suggested_scale"}, rows);
    }

    /** Whether an encrypted value's plain type is its column's: the type and what fixes its encoding (size, precision, scale). */
    private static boolean fits(Col p, Col c) {
        int t = p.type == 0x6C ? 0x6A : p.type;
        if (t != (c.type == 0x6C ? 0x6A : c.type)) return false;
        switch (t) {
            case 0x26: case 0x68: case 0x6D: case 0x6E: case 0x6F: return p.len == c.len;
            case 0x6A: return p.prec == c.prec && p.scale == c.scale;
            case 0x29: case 0x2A: case 0x2B: return p.scale == c.scale;
            default: return true;
        }
    }

    /** A result set of the given columns and rows. */
    private void table(Buf o, Col[] cols, String[] names, List<Object[]> rows) throws SQLException {
        for (int k = 0; k < cols.length; k++) cols[k].name = names[k];
        colMetadata(o, cols);
        for (Object[] r : rows) writeRow(o, cols, r);
        done(o, DONEINPROC, 0x10, 0xC1, rows.size());
    }

    /**
     * One row as SQL Server sends it: an NBCROW (a bitmap with a bit set per NULL column, then only the
     * non-NULL values) when the NULL markers it leaves out take more bytes than the bitmap, else a ROW.
     */
    private static boolean writeRow(Buf o, Col[] cols, Object[] v) {
        byte[] bitmap = new byte[(cols.length + 7) / 8];
        Buf nulls = new Buf();
        for (int k = 0; k < cols.length; k++) {
            if (v[k] != null) continue;
            bitmap[k >> 3] |= 1 << (k & 7);
            cols[k].writeValue(nulls, null);
        }
        boolean nbc = nulls.size() > bitmap.length;
        o.b(nbc ? 0xD2 : 0xD1);
        if (nbc) o.bytes(bitmap);
        for (int k = 0; k < cols.length; k++) if (!nbc || v[k] != null) cols[k].writeValue(o, v[k]);
        return nbc;
    }

    private static String str(List<Param> ps, int k) {
        return k < ps.size() && ps.get(k).value != null ? ps.get(k).value.toString() : "";
    }

    /** Runs sp_executesql-style text: values bound by name, or by position in the declaration list. */
    private boolean run(Buf o, String sql, String decl, List<Param> values) throws SQLException {
        Map<String, String> types = Sql.declared(decl), savedTypes = paramTypes;
        List<String> names = new ArrayList<>(types.keySet());
        Map<String, Object> params = new LinkedHashMap<>();
        for (String n : names) params.put(n, null);
        Map<String, Decl> columns = null;
        for (int k = 0; k < values.size(); k++) {
            Param p = values.get(k);
            String n = !p.name.isEmpty() ? p.name.toLowerCase(Locale.ROOT) : k < names.size() ? names.get(k) : "@p" + (k + 1);
            params.put(n, p.value);
            if ((p.status & 0x08) == 0) continue;
            types.put(n, null); // ciphertext goes in as it is, once its plain type fits its column's
            columns = columns == null ? parameterColumns(sql) : columns;
            Decl d = columns.get(n);
            Col c = d == null ? null : declared(d);
            if (c != null && !fits(p.plain, c)) {
                lastError = 206;
                message(o, 0xAA, 206, 2, 16, "Operand type clash: " + n + " of type 0x" + Integer.toHexString(p.plain.type)
                        + " is incompatible with " + d.type() + " encrypted with (column_encryption_key_name = '" + d.cek() + "')");
                return false;
            }
        }
        boolean savedNocount = nocount, savedFmtonly = fmtonly; // SET inside a procedure ends with it
        paramTypes = types;
        boolean ok;
        try {
            ok = batch(o, sql, params, true);
        } finally {
            paramTypes = savedTypes;
        }
        nocount = savedNocount;
        fmtonly = savedFmtonly;
        for (int k = 0; k < values.size(); k++) {
            Param p = values.get(k);
            if ((p.status & 1) != 0) p.value = params.get(!p.name.isEmpty() ? p.name.toLowerCase(Locale.ROOT) : k < names.size() ? names.get(k) : "@p" + (k + 1));
        }
        return ok;
    }

    /**
     * A stored procedure: the H2 function of that name (CREATE ALIAS) with every parameter in
     * order. A result set is sent as rows; an array fills the OUTPUT parameters; another value
     * fills the first OUTPUT parameter or, with none, becomes the return status when it is a whole
     * number (else a one-row result). Returns the status, or MIN_VALUE after an error.
     */
    private int procedure(Buf o, String proc, List<Param> ps, int tok) {
        // A procedure is an H2 function called with its arguments in the order sent, and the names
        // given as @name = value are not used to place them. SQL Server, unlike this stub, binds
        // such arguments by name.
        StringBuilder sql = new StringBuilder("CALL \"").append(proc.replace("\"", "\"\"")).append("\"(");
        for (int k = 0; k < ps.size(); k++) sql.append(k > 0 ? ",?" : "?");
        try (PreparedStatement st = h2.prepareStatement(sql.append(')').toString())) {
            for (int k = 0; k < ps.size(); k++) st.setObject(k + 1, ps.get(k).value);
            synchronized (lock) {
                current = st;
            }
            ResultSet rs = st.executeQuery();
            List<Param> outs = ps.stream().filter(p -> (p.status & 1) != 0).toList();
            ResultSetMetaData md = rs.getMetaData();
            String type = md.getColumnCount() == 1 ? md.getColumnTypeName(1) : "";
            boolean scalar = md.getColumnCount() == 1 && (md.getColumnLabel(1).isEmpty() || type.endsWith("ARRAY"));
            if (scalar && rs.next()) {
                Object v = rs.getObject(1);
                if (v instanceof java.sql.Array) {
                    Object[] a = (Object[]) ((java.sql.Array) v).getArray();
                    for (int k = 0; k < Math.min(a.length, outs.size()); k++) outs.get(k).value = a[k];
                    return 0;
                }
                if (!outs.isEmpty()) {
                    outs.get(0).value = v;
                    return 0;
                }
                if (v instanceof Integer || v instanceof Long || v instanceof Short) return ((Number) v).intValue();
                rs = st.executeQuery();
            }
            results(o, rs, tok);
            return 0;
        } catch (SQLException e) {
            if (e.getErrorCode() == 90022) {
                lastError = 2812;
                message(o, 0xAA, 2812, 62, 16, "Could not find stored procedure '" + proc + "'.");
            } else {
                error(o, e);
            }
            done(o, tok, 0x02, 0, 0);
            return Integer.MIN_VALUE;
        } finally {
            synchronized (lock) {
                current = null;
            }
        }
    }

    // ---- bulk load ----

    private void bulk(Buf o, byte[] p) throws SQLException {
        String table = bulkTable;
        bulkTable = null;
        In r = new In(p, 1);
        Col[] cols = new Col[r.u16()];
        if (encryption) { // the CEK table: ids, versions and any encrypted values, all known already
            for (int n = r.u16(); n > 0; n--) {
                r.p += 20;
                for (int v = r.u8(); v > 0; v--) {
                    r.p += r.u16();
                    r.bvar();
                    r.usvar();
                    r.bvar();
                }
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        for (int k = 0; k < cols.length; k++) {
            r.i32();
            int flags = r.u16();
            cols[k] = Col.readType(r);
            cols[k].flags = flags;
            if (encryption && (flags & 0x0800) != 0) { // key ordinal, plain type, algorithm, encryption type, normalization
                r.p += 6;
                Col.readType(r);
                if (r.u8() == 0) r.bvar();
                r.p += 2;
            }
            if (cols[k].text()) r.usvar();
            cols[k].name = r.bvar();
            sql.append(k > 0 ? ", \"" : "\"").append(cols[k].name.replace("\"", "\"\"")).append('"');
        }
        sql.append(") VALUES (").append("?, ".repeat(cols.length - 1)).append("?)");
        long rows = 0;
        try (PreparedStatement ps = h2.prepareStatement(Sql.toH2(Sql.split(sql.toString()).get(0), null, vars(), null, null, null))) {
            while (r.more() && r.peek() == 0xD1) {
                r.u8();
                for (int k = 0; k < cols.length; k++) ps.setObject(k + 1, cols[k].readValue(r, true));
                ps.addBatch();
                rows++;
            }
            if (rows > 0) ps.executeBatch();
        } catch (SQLException e) {
            error(o, e instanceof java.sql.BatchUpdateException && e.getNextException() != null ? e.getNextException() : e);
            done(o, DONE, 0x02, 0, 0);
            return;
        }
        lastCount = rows;
        done(o, DONE, 0x10, 0xC3, rows);
    }
}
