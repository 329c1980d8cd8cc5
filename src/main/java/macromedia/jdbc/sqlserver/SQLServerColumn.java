package macromedia.jdbc.sqlserver;

import macromedia.jdbc.sqlserver.base.BaseColumn;
import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.ce.CryptoMetadata;
import macromedia.jdbc.sqlserver.util.CharacterConverter;

/**
 * One column of a result as COLMETADATA describes it: its TDS type and length, the JDBC view
 * of it (type, name, precision, scale, ...) and the value that reads it.
 */
public class SQLServerColumn extends BaseColumn {

    public String name;

    public String label;

    /** The TDS type byte. */
    public byte tdsType;

    public int internalType;

    /** The java.sql.Types code. */
    public int sqlType;

    public String typeName;

    public int length;

    public int precision;

    public int scale;

    public int displaySize;

    public int searchable;

    /** One of ResultSetMetaData.columnNoNulls, columnNullable, columnNullableUnknown. */
    public int nullable;

    public int flags;

    public boolean signed = true;

    public boolean currency;

    public boolean autoIncrement;

    public boolean caseSensitive;

    public boolean isReadOnly;

    public boolean writable;

    public boolean definitelyWritable;

    public boolean isLong;

    public boolean isPlp;

    public byte[] collation;

    public Object collationInfo;

    /** The converter the column's text is read with. */
    public CharacterConverter converter;

    /** The code-page converter of a narrow character column. */
    public CharacterConverter dataConverter;

    public BaseDataValue value;

    public SQLServerData data;

    public SQLServerLongData longData;

    private int userType;

    private CryptoMetadata cryptoMetadata;

    public SQLServerColumn(BaseConnection connection) {
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getJdbcType() {
        return sqlType;
    }

    public void setJdbcType(int jdbcType) {
        sqlType = jdbcType;
    }

    /** The byte length of a value on the wire. */
    public int getValueLength() {
        return length;
    }

    public boolean isEncrypted() {
        return cryptoMetadata != null;
    }

    public CryptoMetadata getCryptoMetadata() {
        return cryptoMetadata;
    }

    public void setCryptoMetadata(CryptoMetadata cryptoMetadata) {
        this.cryptoMetadata = cryptoMetadata;
    }
}
