package macromedia.jdbc.sqlserver.base;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * A binary or varbinary column: the bytes of the current row in a buffer of the column's maximum
 * length.
 */
public abstract class BaseDataVarBinary extends BaseDataValue {

    protected byte[] data;

    protected int dataLength;

    protected BaseDataVarBinary(BaseConnection connection, int type, int maxLength) {
        super(connection, type);
        data = new byte[maxLength];
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull() ? null : Arrays.copyOf(data, dataLength);
    }
}
