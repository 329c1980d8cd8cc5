package macromedia.jdbc.sqlserver.base;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import macromedia.jdbc.sqlserver.util.CharDecoder;
import macromedia.jdbc.sqlserver.util.CharacterConverter;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Holds the characters of a long character value (text, ntext, varchar(max), nvarchar(max)) in
 * memory. The size is only the first allocation.
 */
public class CharStreamCache {

    private final StringBuilder chars;

    private final BaseExceptions exceptions;

    public CharStreamCache(int size, BaseExceptions exceptions) {
        this.chars = new StringBuilder(size);
        this.exceptions = exceptions;
    }

    /** Empties the cache for the next value. */
    public void open() {
        chars.setLength(0);
    }

    /** Reads everything the reader gives. */
    public void setReader(Reader reader) throws SQLException {
        char[] buf = new char[4096];
        try {
            for (int n; (n = reader.read(buf)) > 0;) {
                chars.append(buf, 0, n);
            }
        } catch (IOException ex) {
            throw exceptions.toSQLException(ex);
        }
    }

    /** Reads length bytes from the TDS reader through buffer and appends them decoded. */
    public void appendFromReader(SQLServerByteOrderedDataReader reader, CharacterConverter converter, int length,
            byte[] buffer) throws TdsException, SQLException {
        CharDecoder decoder = converter.getDecoder();
        char[] out = new char[buffer.length];
        while (length > 0) {
            int n = Math.min(buffer.length, length);
            reader.readBytes(buffer, 0, n);
            length -= n;
            chars.append(out, 0, decoder.decode(buffer, 0, n, out, 0, out.length, length == 0));
        }
    }

    public void append(char[] buf, int offset, int length) {
        chars.append(buf, offset, length);
    }

    public String getString() {
        return chars.toString();
    }

    public Reader getReader() {
        return new StringReader(chars.toString());
    }
}
