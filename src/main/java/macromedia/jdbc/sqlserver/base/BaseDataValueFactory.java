package macromedia.jdbc.sqlserver.base;

/**
 * Makes the values that hold a long column read as a stream.
 */
public class BaseDataValueFactory {

    private final BaseConnection connection;

    public BaseDataValueFactory(BaseConnection connection) {
        this.connection = connection;
    }

    /** A value for a binary stream (kind 14). */
    public BaseDataValue createDataValue() {
        return new BaseDataValue(connection, 14);
    }

    /** A value for a character stream (kind 18). */
    public BaseDataValue createCharValue() {
        return new BaseDataValue(connection, 18);
    }
}
