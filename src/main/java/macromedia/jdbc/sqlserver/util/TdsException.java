package macromedia.jdbc.sqlserver.util;

/**
 * A failure of the TDS layer: the wire broke or the data stream was not what the protocol allows.
 * The code selects the message BaseExceptions reports for it.
 */
public class TdsException extends Exception {

    /** The data stream ended in the middle of a token. */
    public static final int END_OF_DATA = 1001;
    /** Reading from or writing to the socket failed. */
    public static final int IO_FAILURE = 1002;
    /** A packet or token broke the protocol. */
    public static final int PROTOCOL = 1003;

    private final int code;

    /** True when the connection cannot be used any more. */
    private final boolean fatal;

    public TdsException(int code, boolean fatal) {
        this(code, fatal, null);
    }

    public TdsException(int code, boolean fatal, Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.code = code;
        this.fatal = fatal;
    }

    public int getCode() {
        return code;
    }

    public boolean isFatal() {
        return fatal;
    }
}
