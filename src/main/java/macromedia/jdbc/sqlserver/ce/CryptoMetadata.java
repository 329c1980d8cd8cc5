/*
 * Holds how one column or parameter is encrypted. The key entry, its ordinal, algorithm,
 * encryption type and normalization version are fixed at construction. The plain column and the
 * name are set afterwards through setters.
 */
package macromedia.jdbc.sqlserver.ce;

import macromedia.jdbc.sqlserver.SQLServerColumn;

/**
 * How one column or parameter is encrypted: its key, algorithm, encryption type and
 * normalization version, and the column describing the plain value.
 */
public class CryptoMetadata {

    private final CekTableEntry keyInfo;

    private final short cekOrdinal;

    private final byte encryptionAlgorithm;

    private final byte encryptionType;

    private final byte normalizationVersion;

    /**
     * Null until setBaseColumn is called.
     */
    private SQLServerColumn baseColumn;

    private String name;

    public CryptoMetadata(CekTableEntry keyInfo, short cekOrdinal, byte encryptionAlgorithm, String algorithmName,
            byte encryptionType, byte normalizationVersion) {
        this.keyInfo = keyInfo;
        this.cekOrdinal = cekOrdinal;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.encryptionType = encryptionType;
        this.normalizationVersion = normalizationVersion;
    }

    public CekTableEntry getKeyInfo() {
        return keyInfo;
    }

    /**
     * The short ordinal widens to int, keeping its sign.
     */
    public int getCekOrdinal() {
        return cekOrdinal;
    }

    /**
     * CryptoHelper.cipher accepts only algorithm 2; any other value fails with error 7091 naming
     * the algorithm.
     */
    public byte getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    /**
     * Value 1 makes ColumnEncryption derive the IV from the value; any other value gets a random
     * IV.
     */
    public byte getEncryptionType() {
        return encryptionType;
    }

    public byte getNormalizationVersion() {
        return normalizationVersion;
    }

    public SQLServerColumn getBaseColumn() {
        return baseColumn;
    }

    public void setBaseColumn(SQLServerColumn baseColumn) {
        this.baseColumn = baseColumn;
    }

    /** The name of the column or parameter. */
    public String getName() {
        // Null until setColumnName is called; CryptoHelper and ColumnEncryption put it into their
        // 7091 and 7092 error messages.
        return name;
    }

    public void setColumnName(String name) {
        this.name = name;
    }
}
