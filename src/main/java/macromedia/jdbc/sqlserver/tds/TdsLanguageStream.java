package macromedia.jdbc.sqlserver.tds;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import macromedia.jdbc.sqlserver.SQLServerImplStatement;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Sends SQL text as a SQL batch; the results are then read through the base class.
 */
public class TdsLanguageStream extends TdsTokenStream {

    static final int SQL_BATCH = 1;

    private String sql;

    public TdsLanguageStream(TdsConnection c, SQLServerByteOrderedDataReader r, SQLServerByteOrderedDataWriter w) {
        super(c, r, w, SQL_BATCH);
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /** Sends the batch: ALL_HEADERS with the transaction descriptor, then the text in UTF-16LE. */
    @Override
    protected void executeStatement(SQLServerImplStatement stmt) throws SQLException {
        prepareForExecute();
        try {
            byteWriter.reset();
            byteWriter.writeAllHeaders();
            byteWriter.converter = tdsConnection.unicodeConverter;
            byteWriter.writeString(sql);
            tdsConnection.beginMessage(mode);
            byteWriter.flush();
            byteReader.readResponse();
        } catch (TdsException e) {
            throw tdsConnection.exceptions.toSQLException(e);
        }
    }
}
