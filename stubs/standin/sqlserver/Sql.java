// Stand-in for SQL Server, used for running and testing the driver: answers TDS requests from an
// embedded H2 database. This file splits T-SQL batches into statements, rewrites what H2 reads
// differently, and keeps the side catalog of the T-SQL types declared in CREATE TABLE.
package standin.sqlserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Turns T-SQL text into H2 SQL. lex cuts a string into tokens with offsets, and split groups them
 * into statements. toH2 rebuilds each statement's text token by token from a replacement array,
 * which tableTypes fills while returning the column types declared by CREATE or ALTER TABLE.
 * declared maps variable lists to H2 types through the same h2Type table. Token offsets in a Stmt
 * are relative to that statement's own text, so a repl array is indexed like st.toks().
 */
final class Sql {
    /** One token: kind W word, Q quoted name, S string, V variable, N number, P punctuation. */
    record Tok(char kind, int start, int end, String text) {
        String up() { return kind == 'W' ? text.toUpperCase(Locale.ROOT) : text; }
        boolean is(String s) { return (kind == 'W' || kind == 'P') && text.equalsIgnoreCase(s); }
    }

    /** One statement: its source text and tokens (positions into the text). */
    record Stmt(String src, List<Tok> toks) {
        String first() { return toks.isEmpty() ? "" : toks.get(0).up(); }
        Tok tok(int i) { return i < toks.size() ? toks.get(i) : new Tok('P', src.length(), src.length(), ""); }
        String from(int i) { return i < toks.size() ? src.substring(toks.get(i).start).trim() : ""; }
    }

    /**
     * A column type declared in CREATE TABLE: the T-SQL name, length (-1 for max), precision, scale;
     * for an ENCRYPTED WITH column its column encryption key and encryption type (1 deterministic,
     * 2 randomized), the values being stored as VARBINARY ciphertext.
     */
    record Decl(String type, int len, int prec, int scale, String cek, int encType) {
    }

    private Sql() {
    }

    static List<Tok> lex(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int j = i + 1;
            char kind;
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '-' && j < n && s.charAt(j) == '-') {
                while (j < n && s.charAt(j) != '\n') j++;
                i = j;
                continue;
            }
            if (c == '/' && j < n && s.charAt(j) == '*') {
                int e = s.indexOf("*/", j + 1);
                i = e < 0 ? n : e + 2;
                continue;
            }
            if (c == '\'' || (c == 'N' || c == 'n') && j < n && s.charAt(j) == '\'') {
                j = c == '\'' ? j : j + 1;
                while (j < n && (s.charAt(j) != '\'' || j + 1 < n && s.charAt(j + 1) == '\'')) j += s.charAt(j) == '\'' ? 2 : 1;
                j = Math.min(n, j + 1);
                kind = 'S';
            } else if (c == '$' && j < n && s.charAt(j) == '$') {
                int e = s.indexOf("$$", j + 1);
                j = e < 0 ? n : e + 2;
                kind = 'S';
            } else if (c == '[' || c == '"') {
                char close = c == '[' ? ']' : '"';
                while (j < n && (s.charAt(j) != close || j + 1 < n && s.charAt(j + 1) == close)) j += s.charAt(j) == close ? 2 : 1;
                j = Math.min(n, j + 1);
                kind = 'Q';
            } else if (c == '@') {
                while (j < n && (s.charAt(j) == '@' || Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) j++;
                kind = 'V';
            } else if (Character.isDigit(c) || c == '.' && j < n && Character.isDigit(s.charAt(j))) {
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
                kind = 'N';
            } else if (Character.isLetter(c) || c == '_' || c == '#') {
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '#' || s.charAt(j) == '$')) j++;
                kind = 'W';
            } else {
                kind = 'P';
            }
            out.add(new Tok(kind, i, j, s.substring(i, j)));
            i = j;
        }
        return out;
    }

    private static final Set<String> STARTS = Set.of("SELECT", "INSERT", "UPDATE", "DELETE", "CREATE", "DROP", "ALTER",
            "TRUNCATE", "USE", "PRINT", "BEGIN", "COMMIT", "ROLLBACK", "SAVE", "SET", "IF", "EXEC", "EXECUTE", "DECLARE",
            "MERGE", "RAISERROR", "GRANT", "CALL", "GO");
    private static final Set<String> JOINERS = Set.of("ON", "FOR", "UNION", "ALL", "EXCEPT", "INTERSECT", "MINUS", "AS",
            "(", ",", "=", "THEN", "ELSE", "EXISTS", "IN", "DISTINCT", "DELETE", "UPDATE");
    private static final Set<String> SIMPLE = Set.of("SET", "USE", "BEGIN", "COMMIT", "ROLLBACK", "SAVE", "PRINT", "GO");

    /** Splits a batch at ';' and before each keyword that starts a new statement (an IF keeps its body). */
    static List<Stmt> split(String sql) {
        List<Tok> toks = lex(sql);
        List<Stmt> out = new ArrayList<>();
        int depth = 0, block = 0, begin = 0;
        String first = "";
        boolean body = true, selectSeen = false;
        for (int k = 0; k <= toks.size(); k++) {
            Tok t = k < toks.size() ? toks.get(k) : null;
            if (t != null && k == begin) { first = t.up(); body = !first.equals("IF"); }
            boolean cut = t == null || depth == 0 && block == 0 && t.is(";");
            if (!cut && depth == 0 && block == 0 && k > begin && t.kind == 'W' && STARTS.contains(t.up())) {
                String prev = toks.get(k - 1).up(), w = t.up();
                if (!body) {
                    body = true;
                    first = w;
                } else {
                    cut = SIMPLE.contains(first) || !(JOINERS.contains(prev)
                            || w.equals("SELECT") && (first.equals("INSERT") && !selectSeen || first.equals("CREATE") || first.equals("WITH"))
                            || first.equals("UPDATE") && w.equals("SET") || first.equals("MERGE")
                            || w.equals("IF") && (first.equals("DROP") || first.equals("CREATE") || first.equals("ALTER"))
                            || first.equals("ALTER") && (w.equals("DROP") || w.equals("ALTER") || w.equals("SET")));
                }
            }
            if (cut) {
                if (k > begin) {
                    int s = toks.get(begin).start, e = toks.get(k - 1).end;
                    String src = sql.substring(s, e);
                    List<Tok> part = new ArrayList<>();
                    for (Tok x : toks.subList(begin, k)) part.add(new Tok(x.kind, x.start - s, x.end - s, x.text));
                    // A lone GO is dropped here, whereas SQL Server does not know GO at all;
                    // client tools strip it before sending a batch.
                    if (!(part.size() == 1 && part.get(0).is("GO"))) out.add(new Stmt(src, part));
                }
                begin = t != null && t.is(";") ? k + 1 : k;
                selectSeen = false;
                if (t != null && !t.is(";")) { first = t.up(); body = !first.equals("IF"); }
            } else if (t != null) {
                if (t.is("(")) depth++;
                else if (t.is(")")) depth = Math.max(0, depth - 1);
                else if (depth == 0 && (t.is("SELECT") || t.is("VALUES")) && k > begin) selectSeen = true;
            }
            block = Math.max(0, block + blockStep(toks, k));
        }
        return out;
    }

    /** +1 for CASE and a BEGIN that opens a block, -1 for END, else 0. */
    static int blockStep(List<Tok> toks, int k) {
        Tok t = k < toks.size() ? toks.get(k) : null;
        if (t == null || t.kind != 'W') return 0;
        if (t.is("CASE")) return 1;
        if (t.is("END")) return -1;
        Tok n = k + 1 < toks.size() ? toks.get(k + 1) : null;
        return t.is("BEGIN") && (n == null || !n.up().startsWith("TRAN") && !n.is("DISTRIBUTED")) ? 1 : 0;
    }

    static String unquote(Tok t) {
        if (t.kind == 'Q') return t.text.substring(1, t.text.length() - 1).replace(t.text.startsWith("[") ? "]]" : "\"\"", t.text.startsWith("[") ? "]" : "\"");
        if (t.kind == 'S') return t.text.substring(t.text.indexOf('\'') + 1, t.text.length() - 1).replace("''", "'");
        return t.text;
    }

    /** The last part of a possibly dotted name starting at token i, and the index after it. */
    static int nameEnd(Stmt st, int i) {
        while (st.tok(i + 1).is(".")) i += 2;
        return i + 1;
    }

    static String quote(String s) { return "'" + s.replace("'", "''") + "'"; }

    /**
     * Rewrites a statement for H2. repl holds replacements for single tokens (null keeps the token,
     * "" drops it). Variables found in params become '?', and their names are added to order.
     */
    static String toH2(Stmt st, String[] repl, Map<String, String> vars, Map<String, ?> params, List<String> order,
            Map<String, String> types) {
        StringBuilder b = new StringBuilder();
        List<Tok> toks = st.toks();
        int last = 0;
        for (int k = 0; k < toks.size(); k++) {
            Tok t = toks.get(k);
            b.append(st.src(), last, t.start);
            last = t.end;
            String r = repl != null ? repl[k] : null;
            if (r == null && t.kind == 'V') {
                String key = t.text.toLowerCase(Locale.ROOT);
                if (params != null && params.containsKey(key)) {
                    String type = types == null ? null : types.get(key);
                    r = type == null ? "?" : "CAST(? AS " + type + ")";
                    order.add(key);
                }
                else r = vars.get(key);
            } else if (r == null && t.kind == 'W' && vars.containsKey(t.text.toLowerCase(Locale.ROOT) + "()")
                    && st.tok(k + 1).is("(") && st.tok(k + 2).is(")")) {
                r = vars.get(t.text.toLowerCase(Locale.ROOT) + "()");
                last = toks.get(k + 2).end;
                k += 2;
            } else if (r == null && t.is("SERVERPROPERTY") && st.tok(k + 2).kind == 'S' && st.tok(k + 3).is(")")) {
                r = vars.getOrDefault("serverproperty:" + unquote(st.tok(k + 2)).toLowerCase(Locale.ROOT), "NULL");
                last = toks.get(k + 3).end;
                k += 3;
            } else if (r == null && t.kind == 'Q' && t.text.startsWith("[")) {
                r = '"' + unquote(t).replace("\"", "\"\"") + '"';
            } else if (r == null && t.kind == 'W' && t.text.startsWith("#")) {
                r = '"' + t.text + '"';
            } else if (r == null && t.kind == 'N' && t.text.length() > 2 && t.text.substring(0, 2).equalsIgnoreCase("0x")) {
                r = "X'" + t.text.substring(2) + "'";
            }
            b.append(r != null ? r : t.text);
        }
        return b.append(st.src(), last, st.src().length()).toString();
    }

    /**
     * For CREATE TABLE and ALTER TABLE ADD/ALTER COLUMN: fills repl with H2 types for the declared
     * T-SQL types and returns the table name and its declared columns, or null.
     */
    static Map.Entry<String, Map<String, Decl>> tableTypes(Stmt st, String[] repl) {
        List<Tok> t = st.toks();
        int k = 1;
        while (k < t.size() && !t.get(k).is("TABLE")) k++;
        if (k >= t.size() - 1 || !(st.first().equals("CREATE") || st.first().equals("ALTER"))) return null;
        int nameStart = k + 1, i = nameEnd(st, nameStart);
        if (st.first().equals("CREATE") && st.tok(nameStart).is("IF")) { nameStart += 3; i = nameEnd(st, nameStart); }
        String table = unquote(t.get(i - 1)).toLowerCase(Locale.ROOT);
        Map<String, Decl> cols = new HashMap<>();
        if (st.first().equals("CREATE")) {
            if (!st.tok(i).is("(")) return null;
            int e = i + 1;
            while (e < t.size()) {
                e = column(st, e, repl, cols);
                int depth = 0;
                while (e < t.size() && !(depth == 0 && (t.get(e).is(",") || t.get(e).is(")")))) {
                    // COLLATE and its collation name are dropped, so comparisons on the column
                    // follow H2's rules rather than the declared collation as in SQL Server.
                    if (t.get(e).is("COLLATE")) { repl[e] = ""; repl[e + 1] = ""; }
                    if (t.get(e).is("(")) depth++;
                    if (t.get(e).is(")")) depth--;
                    e++;
                }
                if (e >= t.size() || t.get(e).is(")")) break;
                e++;
            }
        } else {
            int e = i;
            if (st.tok(e).is("ADD") || st.tok(e).is("ALTER")) e++;
            if (st.tok(e).is("COLUMN")) e++;
            if (e == i) return null;
            column(st, e, repl, cols);
        }
        return Map.entry(table, cols);
    }

    /** The H2 type for a T-SQL type name and its arguments, or null where H2 reads the T-SQL type as it is. */
    static String h2Type(String ty, List<String> args) {
        int len = args.isEmpty() ? 0 : args.get(0).equals("max") ? -1 : Integer.parseInt(args.get(0));
        switch (ty) {
            // tinyint becomes SMALLINT, so values below 0 or above 255 are accepted, unlike SQL
            // Server, which rejects them.
            case "tinyint": return "SMALLINT";
            case "datetimeoffset": return "TIMESTAMP(" + (args.isEmpty() ? 7 : len) + ") WITH TIME ZONE";
            case "datetime2": return "TIMESTAMP(" + (args.isEmpty() ? 7 : len) + ")";
            case "time": return "TIME(" + (args.isEmpty() ? 7 : len) + ")";
            // datetime keeps any millisecond here, while SQL Server rounds datetime values to
            // .000, .003 or .007 seconds.
            case "datetime": return "TIMESTAMP(3)";
            case "smalldatetime": return "TIMESTAMP(0)";
            case "decimal": case "numeric": return "NUMERIC(" + (args.isEmpty() ? 18 : len) + "," + (args.size() > 1 ? args.get(1) : "0") + ")";
            // sql_variant becomes text, so stored values lose their base type, which SQL Server
            // keeps.
            case "sql_variant": return "VARCHAR(8000)";
            case "image": return "VARBINARY";
            case "varbinary": return len < 0 ? "VARBINARY" : null;
            case "text": case "ntext": case "xml": return "VARCHAR";
            case "varchar": case "nvarchar": return len < 0 ? "VARCHAR" : null;
            default: return null;
        }
    }

    /** Maps each variable of a declaration list ("@P1 int, @P2 nvarchar(4000) OUTPUT") to an H2 type. */
    static Map<String, String> declared(String decl) {
        Map<String, String> out = new java.util.LinkedHashMap<>();
        List<Tok> t = lex(decl);
        for (int k = 0; k < t.size(); k++) {
            if (t.get(k).kind != 'V') continue;
            String name = t.get(k).text.toLowerCase(Locale.ROOT), type = null;
            if (k + 1 < t.size() && t.get(k + 1).kind == 'W') {
                String ty = t.get(k + 1).text.toLowerCase(Locale.ROOT);
                List<String> args = new ArrayList<>();
                int e = k + 2;
                if (e < t.size() && t.get(e).is("(")) {
                    for (e++; e < t.size() && !t.get(e).is(")"); e++) if (!t.get(e).is(",")) args.add(t.get(e).text.toLowerCase(Locale.ROOT));
                    e++;
                }
                String h2 = h2Type(ty, args);
                type = h2 != null ? h2 : decl.substring(t.get(k + 1).start, t.get(e - 1).end);
            }
            out.put(name, type);
        }
        return out;
    }

    /** One column definition at token e: records its declared type and rewrites it. Returns the index after the type. */
    private static int column(Stmt st, int e, String[] repl, Map<String, Decl> cols) {
        Tok name = st.tok(e), type = st.tok(e + 1);
        if (name.kind != 'W' && name.kind != 'Q' || type.kind != 'W'
                || Set.of("CONSTRAINT", "PRIMARY", "UNIQUE", "FOREIGN", "CHECK", "INDEX", "KEY").contains(name.up())) return e;
        String ty = type.text.toLowerCase(Locale.ROOT);
        int end = e + 2;
        List<String> args = new ArrayList<>();
        if (st.tok(end).is("(")) {
            end++;
            while (end < st.toks().size() && !st.tok(end).is(")")) {
                if (!st.tok(end).is(",")) args.add(st.tok(end).text.toLowerCase(Locale.ROOT));
                end++;
            }
            end++;
        }
        int len = args.isEmpty() ? 0 : args.get(0).equals("max") ? -1 : Integer.parseInt(args.get(0));
        int scale = args.size() > 1 ? Integer.parseInt(args.get(1)) : 0;
        String h2 = h2Type(ty, args), cek = null;
        int encType = 0;
        for (int k = end, depth = 0; k < st.toks().size() && (depth > 0 || !st.tok(k).is(",") && !st.tok(k).is(")")); k++) {
            depth += st.tok(k).is("(") ? 1 : st.tok(k).is(")") ? -1 : 0;
            if (depth > 0 || !st.tok(k).is("ENCRYPTED")) continue;
            int c = k + 3;
            for (; c < st.toks().size() && !st.tok(c).is(")"); c++) {
                if (st.tok(c).is("COLUMN_ENCRYPTION_KEY")) cek = unquote(st.tok(c + 2));
                if (st.tok(c).is("ENCRYPTION_TYPE")) encType = st.tok(c + 2).is("DETERMINISTIC") ? 1 : 2;
            }
            for (int x = k; x <= c; x++) repl[x] = "";
            h2 = "VARBINARY";
            break;
        }
        if ((ty.equals("decimal") || ty.equals("numeric")) && args.isEmpty()) len = 18;
        if (ty.equals("time") || ty.startsWith("datetime2") || ty.equals("datetimeoffset")) scale = args.isEmpty() ? 7 : len;
        if (ty.equals("float") && !args.isEmpty() && len <= 24) ty = "real";
        if (h2 != null) {
            for (int k = e + 1; k < end; k++) repl[k] = "";
            repl[e + 1] = h2;
        }
        cols.put(unquote(name).toLowerCase(Locale.ROOT), new Decl(ty, len, ty.equals("decimal") || ty.equals("numeric") ? len : 0, scale, cek, encType));
        return end;
    }
}
