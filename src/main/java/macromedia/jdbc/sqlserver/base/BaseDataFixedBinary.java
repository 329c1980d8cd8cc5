package macromedia.jdbc.sqlserver.base;

/**
 * A column of fixed byte length (uniqueidentifier).
 */
public abstract class BaseDataFixedBinary extends BaseDataValue {

    protected byte[] data;

    protected int dataLength;

    protected BaseDataFixedBinary(BaseConnection connection, int type, int length) {
        super(connection, type);
        data = new byte[length];
    }
}
