/*
 * Holds a table from integer message codes to an SQLState and a text template, and turns a code
 * plus optional arguments into a prefixed message and an SQLException whose vendor code is that
 * code. The create methods build single exceptions; the chain methods add a new one to an existing
 * SQLException chain through link; toSQLException wraps other failures. The table is static and
 * filled once when the class loads, so every instance shares it.
 */
package macromedia.jdbc.sqlserver.base;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;

import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Builds the driver's SQLExceptions from message codes. A message may hold %1, %2, ... for its
 * arguments. Code 6001 carries a message from the server, with the server's error number as the
 * vendor code.
 */
public class BaseExceptions {

    /**
     * Starts every message this class builds; BaseDriver also uses it for its own URL errors.
     */
    static final String DRIVER_PREFIX = "[SQLServer JDBC Driver]";

    static final String SERVER_PREFIX = "[SQLServer]";

    /** Code to {SQLState, message}. */
    private static final Map<Integer, String[]> MESSAGES = new HashMap<>();

    static {
        // The map is declared above this block, so it exists when these calls run; moving the
        // block above the declaration would leave message() writing to a null map while the class
        // loads.
        message(1001, "08S01", "The connection ended in the middle of the server's response.");
        message(1002, "08S01", "Communication with the server failed: %1");
        message(1003, "08S01", "The server sent data that does not follow the TDS protocol.");
        message(6001, "HY000", "%1");
        message(6002, "08001", "Cannot connect to %1: %2");
        message(6003, "HY000", "The %1 has been closed.");
        message(6004, "HY000", "The statement did not return a result set.");
        message(6005, "07009", "Column index %1 is out of range.");
        message(6006, "S1022", "No column named %1.");
        message(6007, "HY000", "The result set has no current row.");
        message(6008, "HY000", "The statement returned a result set.");
        message(6009, "0A000", "This operation is not supported.");
        message(6011, "22018", "Unsupported data conversion.");
        message(6012, "22003", "The value %1 is not a valid number or is out of range.");
        message(6013, "HY000", "The character set %1 is not supported.");
        message(6014, "HY000", "Unexpected error: %1");
        message(6016, "07009", "Parameter index %1 is out of range.");
        message(6017, "07009", "Parameter %1 is not an OUTPUT parameter.");
        message(6022, "HY000", "The parameter's type is not supported.");
        message(6024, "HY000", "The value cannot be converted.");
        message(6078, "HY008", "The operation was cancelled at the user's request.");
        message(6091, "HY000", "The response to an earlier request could not be read.");
        message(6104, "22003", "The value is out of range for a TINYINT.");
        message(7003, "08006", "Unexpected token %1 in the server's response.");
        message(7004, "08006", "Unexpected %1 token in the server's response.");
        message(7005, "08006", "Unknown data type %1 in the server's response.");
        message(7007, "08006", "The server reported an error for command %1.");
        message(7008, "01000", "Fractional seconds beyond milliseconds were dropped from a datetime value.");
        message(7013, "22003", "The decimal value %1 does not fit in 38 digits.");
        message(7019, "01000", "The connection was routed to %1, port %2.");
        message(7027, "01004", "A value for column %1 was truncated.");
        message(7030, "08001", "The routed connection to %1, port %2 failed: %3");
        message(7035, "HY000", "The server reported %1 open transactions.");
        message(7036, "HY000", "The server ended the transaction; it was rolled back.");
        message(7046, "HY000", "The parameter's type cannot be encrypted.");
        message(7075, "22001", "The value for %1 is longer than its declared length %2.");
        message(7076, "22018", "Parameter %1: a %2 value cannot be sent as %3.");
        message(7080, "22018", "A value could not be converted for the bulk load.");
        message(7090, "08001", "The key store %1 cannot be opened: %2");
        message(7091, "HY000", "The column encryption key of %1 cannot be decrypted: %2");
        message(7092, "HY000", "A value of %1 cannot be encrypted or decrypted: %2");
    }

    private static void message(int code, String sqlState, String text) {
        MESSAGES.put(code, new String[] {sqlState, text});
    }

    /** The text of a message code with its arguments filled in. */
    public static String getMessage(int code, String[] args) {
        String[] entry = MESSAGES.get(code);
        // An unknown code still gives a message, for example 9999 becomes "Error 9999.", and
        // getSqlState gives it HY000.
        String text = entry == null ? "Error " + code + "." : entry[1];
        if (args != null) {
            // Placeholders are replaced from the highest index down so that %1 cannot eat the
            // start of %10: with ten arguments, replacing %1 first would turn "%10" into the first
            // argument followed by "0". A null argument is written as "null".
            for (int i = args.length; i > 0; i--) {
                text = text.replace("%" + i, String.valueOf(args[i - 1]));
            }
        }
        // Only code 6001 gets both tags, giving "[SQLServer JDBC Driver][SQLServer]" before the
        // server's text.
        return (code == 6001 ? DRIVER_PREFIX + SERVER_PREFIX : DRIVER_PREFIX) + text;
    }

    static String getSqlState(int code) {
        String[] entry = MESSAGES.get(code);
        return entry == null ? "HY000" : entry[0];
    }

    public SQLException createException(int code) {
        return createWithState(code, null, getSqlState(code));
    }

    public SQLException createException(int code, String[] args) {
        return createWithState(code, args, getSqlState(code));
    }

    public SQLException createWithState(int code, String[] args, String sqlState) {
        // The message code becomes the vendor code of the exception.
        return new SQLException(getMessage(code, args), sqlState, code);
    }

    public SQLException createForState(int code, String sqlState) {
        // No arguments are passed, so any %n in the template stays as written; only the SQLState
        // differs from the table's.
        return createWithState(code, null, sqlState);
    }

    public SQLFeatureNotSupportedException createNotSupported() {
        // Uses code 6009, so the SQLState is 0A000.
        return new SQLFeatureNotSupportedException(getMessage(6009, null), getSqlState(6009), 6009);
    }

    /**
     * Adds a new exception to a chain. With position 1 it goes to the end of the chain, so the
     * first error stays the one thrown; with 0 it heads the chain and prev follows it.
     */
    public SQLException chain(SQLException prev, int position, int code) {
        return link(prev, position, createException(code));
    }

    public SQLException chainWithArgs(SQLException prev, int position, int code, String[] args) {
        return link(prev, position, createException(code, args));
    }

    public SQLException chainWithState(SQLException prev, int position, int code, String[] args, String sqlState) {
        return link(prev, position, createWithState(code, args, sqlState));
    }

    public SQLException chainWithVendorCode(SQLException prev, int position, int code, String[] args, String sqlState,
            int vendorCode) {
        // Unlike the other chain methods, this one takes a vendor code separate from the message
        // code.
        return link(prev, position, new SQLException(getMessage(code, args), sqlState, vendorCode));
    }

    private static SQLException link(SQLException prev, int position, SQLException added) {
        // With no chain yet, the new exception is the whole chain.
        if (prev == null) {
            return added;
        }
        // Position 0 puts the new exception in front, so it is returned and prev becomes its next
        // exception.
        if (position == 0) {
            added.setNextException(prev);
            return added;
        }
        // Any position other than 0 appends: setNextException adds to the end of prev's chain, and
        // prev is still returned.
        prev.setNextException(added);
        return prev;
    }

    /** Turns any failure into an SQLException; SQLExceptions pass through unchanged. */
    public SQLException toSQLException(Exception ex) {
        if (ex instanceof SQLException) {
            return (SQLException) ex;
        }
        SQLException result;
        // A TdsException picks the message by its own code and supplies its message as %1; a code
        // missing from the table gives "Error N." with HY000.
        if (ex instanceof TdsException) {
            int code = ((TdsException) ex).getCode();
            result = createException(code, new String[] {String.valueOf(ex.getMessage())});
        } else {
            // Other failures use 6014 with the exception's toString, for example "Unexpected
            // error: java.io.IOException: reset".
            result = createException(6014, new String[] {String.valueOf(ex)});
        }
        // The original exception is kept as the cause, so its stack trace stays reachable.
        result.initCause(ex);
        return result;
    }
}
