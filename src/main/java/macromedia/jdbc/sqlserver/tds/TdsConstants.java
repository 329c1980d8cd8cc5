package macromedia.jdbc.sqlserver.tds;

/**
 * Fixed values of the TDS protocol.
 */
public final class TdsConstants {

    private TdsConstants() {
    }

    /**
     * Tokens that only a login response carries (LOGINACK): an INFO followed by one belongs to the
     * login, not to a result.
     */
    public static final byte[] PRELOGIN_TOKENS = {(byte) 0xAD};

    /** Byte length of a time value by fractional-second scale 0-7. */
    public static final int[] TIME_LENGTHS = {3, 3, 3, 4, 4, 5, 5, 5};
}
