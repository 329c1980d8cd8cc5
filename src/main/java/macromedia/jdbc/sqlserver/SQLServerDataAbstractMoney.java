package macromedia.jdbc.sqlserver;

import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.util.UtilDecimal;

/**
 * A money (8 bytes: high then low 32-bit word) or smallmoney (dataLength 4) value, kept in its
 * wire bytes: the amount times 10^4, little-endian.
 */
public abstract class SQLServerDataAbstractMoney extends BaseDataValue {

    protected final byte[] data = new byte[8];

    protected int dataLength;

    protected SQLServerDataAbstractMoney(BaseConnection connection, int type) {
        super(connection, type);
    }

    @Override
    public Object getObject() throws SQLException {
        if (isNull()) {
            return null;
        }
        if (dataLength == 4) {
            return new UtilDecimal(new byte[] {data[0], data[1], data[2], data[3]}, 4).getBigDecimal();
        }
        return new UtilDecimal(bytesToInt(data), getIntAt(data, 4), 4).getBigDecimal();
    }
}
