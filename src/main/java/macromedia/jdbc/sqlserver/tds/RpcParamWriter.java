/*
 * Builds a parameterized request from one row in three passes. writeParamMetadata writes the
 * parameter count, the optional encryption key table and one type-and-name entry per bound
 * parameter. writeParamValues converts each bound value from the shared RowData and writes it
 * after the row token. writeEndOfRpc appends the end marker, sends everything and processes the
 * reply. Columns whose ordinal is -1 are skipped by every pass, and all passes index rowData,
 * dstColumns and paramValues by the same position. writeColumnType and writeColumnValue must agree
 * on how each type code is sent, which depends on useLargeTypes, the TDS version and whether the
 * parameter is encrypted.
 */
package macromedia.jdbc.sqlserver.tds;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import macromedia.jdbc.sqlserver.SQLServerColumn;
import macromedia.jdbc.sqlserver.SQLServerImplStatement;
import macromedia.jdbc.sqlserver.base.DateTimeValue;
import macromedia.jdbc.sqlserver.base.RowData;
import macromedia.jdbc.sqlserver.base.BaseWarnings;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Uses tdsConnection, byteWriter and byteReader and the methods prepareForExecute, processResults
 * and toBytes, none of which are declared here, so they come from TdsTokenStream. The three public
 * write methods only append to byteWriter and never send anything. writeEndOfRpc is the one that
 * calls executeStatement, which flushes the writer and reads the response.
 */
public final class RpcParamWriter extends TdsTokenStream
{
    private static String footprint = "$Revision$";

    // Holds the prepared value of one parameter until it is written.
    private final class ParamValue
    {
        /**
         * The converted value, whose runtime type follows the code. It is byte[] for binary,
         * encoded date, time and code 60 values, and String for character codes and for date codes
         * on old TDS versions. Numbers are held as a boxed Short, Long, Integer, Boolean, Float or
         * Double, and codes 58, 61 and 111 as a short[] or int[] pair. After encryption it becomes
         * the ciphertext. A null row value leaves this field as it was, so writeColumnValue tests
         * rowData, never this field, for null.
         */
        Object value;
        /**
         * Number of bytes to send. It is set only for binary codes (after clipping), for the
         * arrays built by encodeTime, encodeDateTime2 and encodeDateTimeOffset, and for
         * ciphertext. writeColumnValue reads it only for the binary codes and codes 41 to 43.
         */
        int valueLength;
        /**
         * Sign byte for codes 106 and 108: 0 when the value is negative and 1 otherwise, zero
         * included. writeColumnValue writes it between the length byte and the 16 magnitude bytes.
         */
        int sign;
    }

  	/**
  	 * Constructor
  	 *
  	 * @param source
  	 * @param byteReader
  	 * @param byteWriter
  	 *
  	 * @param rowData row data to be written 
  	 *
  	 * @param tableName name written after text, ntext and image type info
  	 *
  	 * @param dstColumns meta data information about fields 
  	 *
  	 * @param columnOrdinals column ordinal values 
  	 *
  	 * @param warnings    - Stores warnings 
  	 */
    public RpcParamWriter(TdsConnection source,
        SQLServerByteOrderedDataReader byteReader, 
        SQLServerByteOrderedDataWriter byteWriter, RowData rowData,
        String tableName, SQLServerColumn dstColumns[],
        int columnOrdinals[], BaseWarnings warnings,
        boolean useLargeTypes, macromedia.jdbc.sqlserver.ce.CekTable keyTable) throws SQLException
    {
        // The 7 is passed to TdsTokenStream unchanged; executeStatement begins its message with
        // the same value.
        super(source, byteReader, byteWriter, 7);

        // Store references to all relevant data.
        this.rowData = rowData;
        this.tableName = tableName;
        this.dstColumns = dstColumns;
        this.columnOrdinals = columnOrdinals;
        this.warnings = warnings;
        this.useLargeTypes = useLargeTypes;
        this.keyTable = keyTable;

        // Allocate space for parameter meta data.
        paramValues = new ParamValue[this.dstColumns.length];
        // There is one holder per dstColumns entry, skipped ones included, so paramValues,
        // dstColumns and columnOrdinals share indexes. columnOrdinals must be at least as long as
        // dstColumns, because every loop indexes it up to dstColumns.length.
        for (int idx = 0; idx < this.dstColumns.length; ++idx)
            paramValues[idx] = new ParamValue();
    }

    // Sends the request and reads the reply.
    @Override
    public void executeStatement(SQLServerImplStatement st) throws SQLException
    {
        // prepareForExecute runs before beginMessage(7), then flush pushes out the bytes the write
        // methods appended, and readResponse takes the reply. st is never read, and writeEndOfRpc
        // passes null.
        try
        {
            prepareForExecute();
            tdsConnection.beginMessage(7);
            byteWriter.flush();
            byteReader.readResponse();
        } catch (TdsException ex)
        {
            // Here a TdsException goes through the connection's handleException, whereas the other
            // methods call exceptions.toSQLException directly.
            throw tdsConnection.connection.handleException(tdsConnection.exceptions, ex);
        }    
    }

    // Writes out the metadata of every bound parameter.
    public void writeParamMetadata() throws SQLException
    {
        try
        {
            // Only the -1 marker in columnOrdinals matters; no other value of that array is read
            // anywhere in this class.
            int count = 0;

            // See if there are any binding parameter to write.
            for (int i = 0;i < dstColumns.length;i++)
            {
                if (columnOrdinals[i] != -1)
                {
                    ++count;
                }
            }

            // If no bindable parameters then we're done.
            if (count == 0)
                return;

            // With at least one bound parameter, the lead byte 129 starts the metadata. With none,
            // the method returns before writing anything at all.
            byteWriter.writeByte(129);

            // Write the number of the currently active columns.
            byteWriter.writeShort(count);
            // The key table sits between the count and the first parameter entry. writeKeyTable
            // may write nothing at all.
            writeKeyTable(byteWriter);
        
            // Read once for the whole loop. An entry gets the extra crypto block only when this
            // flag is true and its column also has CryptoMetadata.
            boolean encryptionEnabled = 
                tdsConnection.columnEncryptionEnabled;

            // Iterate over each parameter to write each ones metadata.
            for (int i = 0;i < dstColumns.length;i++)
            {
                // Only write if parameter hasn't been optimized out.
                if (columnOrdinals[i] == -1)
                    continue;

                // Older TDS versions use a 2 byte field here, newer ones 4 bytes.
                if (tdsConnection.getTdsVersion() < 3)
                    byteWriter.writeShort(0);
                else
                    byteWriter.writeInt(0);

                // Write the parameter meta-data flags - 2 bytes.
                byteWriter.writeShort(dstColumns[i].flags);

                // The outer column's type info is written with fencrypt false, so the
                // useLargeTypes and version mappings in writeColumnType apply to it even when the
                // parameter is encrypted.
                writeColumnType(dstColumns[i], false);

                macromedia.jdbc.sqlserver.ce.CryptoMetadata cipherMetaData = dstColumns[i].
                        getCryptoMetadata();

                // For an encrypted parameter the entry continues with the key ordinal, which
                // points into the table writeKeyTable just wrote. Four zero bytes follow, then the
                // base column's type info written with fencrypt true, then the three single-byte
                // crypto settings.
                if (encryptionEnabled && null != cipherMetaData)
                {
                    byteWriter.writeShort(cipherMetaData.getCekOrdinal());
                    byteWriter.writeInt(0);

                    writeColumnType(cipherMetaData.getBaseColumn(), true);

                    byteWriter.writeByte(cipherMetaData.getEncryptionAlgorithm()); // EncryptionAlgorithmId
                    byteWriter.writeByte(cipherMetaData.getEncryptionType()); // EncryptionType
                    byteWriter.writeByte(cipherMetaData.getNormalizationVersion()); // NormalizationRuleVersion
                }

                // Write the parameter name length and the parameter name.
                byteWriter.writeByte(dstColumns[i].name.length());
                // The byte before the name is name.length(), a count of characters, not of encoded
                // bytes.
                byteWriter.writeString(dstColumns[i].name);
            }
        } catch (TdsException ex)
        {
            throw tdsConnection.exceptions.toSQLException(ex);
        }
    }

    /**
     * Writes the type info for one column: a code plus, depending on the code, a one-, two- or
     * four-byte length, collation bytes, precision and scale, or tableName. fencrypt is true only
     * for the base column of an encrypted parameter. It switches off the useLargeTypes conversions
     * and makes codes 41 to 43 send col.scale instead of a fixed 7. TdsExceptions from the writer
     * become SQLExceptions.
     */
    void writeColumnType(SQLServerColumn col, boolean fencrypt) throws SQLException
    {
        try
        {
            // Write out the parameters type info.
            int len = col.length;
            // The code written is often not col.tdsType, because several codes are remapped here.
            // writeColumnValue must then send the value in the form the written code implies, so
            // both switches change together.
            switch (col.tdsType)
            {
            case -91:
                byteWriter.writeByte(-91);
                byteWriter.writeShort(len);
                break;
            case -89:
                // With useLargeTypes, code -89 is declared as -25. A length over 4000 becomes the
                // -1 length, and writeColumnValue then sends the value as PLP. Any other length
                // doubles from characters to bytes, so 100 is declared as 200.
                if (useLargeTypes && !fencrypt)
                {
                    if (len > 4000)
                    {
                        byteWriter.writeByte(-25);
                        byteWriter.writeShort(-1);
                        byteWriter.writeBytes(col.collation);
                        break;
                    }
                    byteWriter.writeByte(-25);
                    byteWriter.writeShort(len * 2);
                    byteWriter.writeBytes(col.collation);
                    break;
                }
                byteWriter.writeByte(-89);
                byteWriter.writeShort(len);
                byteWriter.writeBytes(col.collation);
                break;
            case -83:
                byteWriter.writeByte(-83);
                byteWriter.writeShort(len);
                break;
            case -81:
            	// Same mapping as -89: -25 with -1 above 4000 characters, otherwise -25 with twice
            	// the length, or the code itself when large types are off or fencrypt is set.
            	if (useLargeTypes && !fencrypt)
            	{
            		if (len > 4000)
            		{
            			byteWriter.writeByte(-25);
                        byteWriter.writeShort(-1);
                        byteWriter.writeBytes(col.collation);
                        break;
            		}
                    byteWriter.writeByte(-25);
                    byteWriter.writeShort(len * 2);
                    byteWriter.writeBytes(col.collation);
                break;
            	}
            	byteWriter.writeByte(-81);
                byteWriter.writeShort(len);
                byteWriter.writeBytes(col.collation);
                break;
            case -25:
                byteWriter.writeByte(-25);
                byteWriter.writeShort(len);
                byteWriter.writeBytes(col.collation);
                break;
            case -17:
                byteWriter.writeByte(-17);
                byteWriter.writeShort(len);
                byteWriter.writeBytes(col.collation);
                break;
            case -15:
                // Code -15 is always declared as -25 with the -1 length, followed by four zero
                // bytes and a zero byte where other codes put col.collation. Its value is always
                // sent as PLP.
                byteWriter.writeByte(-25);
                // MAX
                byteWriter.writeShort(-1);
                byteWriter.writeInt(0);
                byteWriter.writeByte(0);
                break;
            case 34:
                // A length of exactly 65535 is declared as -91 with the -1 length. Every other
                // length keeps code 34 with a four-byte length and the tableName block.
                if (len == 65535)
                {
                    byteWriter.writeByte(-91);
                    byteWriter.writeShort(-1);
                    break;
                }
                // Otherwise an int length is followed by tableName, preceded by its character
                // count as a short.
                byteWriter.writeByte(34);
                byteWriter.writeInt(len);
                byteWriter.writeShort(tableName.length());
                byteWriter.writeString(tableName);
                break;
            case 35:
                // With useLargeTypes and no fencrypt, 35 is declared as 99, or as -25 with -1 when
                // the length is 65535. Otherwise it stays 35, or becomes -89 with -1 at 65535. The
                // non-65535 forms all end with tableName, which must be non-null here.
                if(useLargeTypes && !fencrypt)
                {
                	if(len == 65535)
                	{
                        byteWriter.writeByte(-25);
                        byteWriter.writeShort(-1);
                        byteWriter.writeBytes(col.collation);
                        break;
                	}
                	byteWriter.writeByte(99);
                    byteWriter.writeInt(len);
                    byteWriter.writeBytes(col.collation);
                    byteWriter.writeShort(tableName.length());
                    byteWriter.writeString(tableName);
                    break;
                }
                 if(len == 65535)
                 {
                     byteWriter.writeByte(-89);
                     byteWriter.writeShort(-1);
                     byteWriter.writeBytes(col.collation);
                     break;
                 }
                 byteWriter.writeByte(35);
                 byteWriter.writeInt(len);
                 byteWriter.writeBytes(col.collation);
                 byteWriter.writeShort(tableName.length());
                 byteWriter.writeString(tableName);
                 break;
            case 36:
                // An encrypted base column keeps code 36 with a length byte of 16. Otherwise it is
                // declared as -89 of length 8000 in the connection's default collation, matching
                // the string that fetchColumnValue reads for it.
                if (fencrypt)
                {
                    byteWriter.writeByte(36);
                    byteWriter.writeByte(16);
                    break;
                }
        		byteWriter.writeByte(-89);
        		byteWriter.writeShort(8000);
        		byteWriter.writeBytes(tdsConnection.getDefaultCollation());
                break;
            case 38:
                byteWriter.writeByte(38);
                byteWriter.writeByte(len);
                break;
            case 40:
                // On TDS version 3 or lower, codes 40 to 43 are declared as -25 with col.length
                // and its collation. fetchColumnValue produces strings for those versions, and
                // writeColumnValue sends them with writeUnicodeString.
                if (tdsConnection.getTdsVersion() <= 3)
                {
                	byteWriter.writeByte(-25);
                    byteWriter.writeShort(len);
                    byteWriter.writeBytes(col.collation);
                    break;
                }
                byteWriter.writeByte(40);
                break;
            case 41:
                if (tdsConnection.getTdsVersion() <= 3)
                {
                	byteWriter.writeByte(-25);
                    byteWriter.writeShort(len);
                    byteWriter.writeBytes(col.collation);
                    break;
                }
                byteWriter.writeByte(41);
                if (fencrypt)
                {
                    byteWriter.writeByte(col.scale); // Scale
                    break;
                }
                // Plain parameters always declare scale 7, which is the fixed precision
                // fetchColumnValue encodes with. Encrypted base columns declare their own
                // col.scale instead.
                byteWriter.writeByte(7);
                break;
            case 42:
                if (tdsConnection.getTdsVersion() <= 3)
                {
                	byteWriter.writeByte(-25);
                    byteWriter.writeShort(len);
                    byteWriter.writeBytes(col.collation);
                    break;
                }
                byteWriter.writeByte(42);
                if (fencrypt)
                {
                    byteWriter.writeByte(col.scale); // Scale
                    break;
                }
                byteWriter.writeByte(7);
                break;
            case 43:
                if (tdsConnection.getTdsVersion() <= 3)
                {
                	byteWriter.writeByte(-25);
                    byteWriter.writeShort(len);
                    byteWriter.writeBytes(col.collation);
                    break;
                }
                byteWriter.writeByte(43);
                if (fencrypt)
                {
                    byteWriter.writeByte(col.scale); // Scale
                    break;
                }
                byteWriter.writeByte(7);
                break;
            case 48:
                // Codes 48, 52, 56 and 127 are all declared as 38, with a width of 1, 2, 4 or 8.
                // That length-carrying form is what lets writeColumnValue send a zero length byte
                // for null.
                byteWriter.writeByte(38);
                byteWriter.writeByte(1);
                break;
            case 50:
                // Code 50 becomes 104 with width 1 in the same way; code 104 itself declares
                // col.length.
                byteWriter.writeByte(104);
                byteWriter.writeByte(1);
                break;
            case 52:
                byteWriter.writeByte(38);
                byteWriter.writeByte(2);
                break;
            case 56:
                byteWriter.writeByte(38);
                byteWriter.writeByte(4);
                break;
            case 58:
                // Codes 58 and 61 are declared as 111 with width 4 or 8. fetchColumnValue encodes
                // them as two shorts or two ints.
                byteWriter.writeByte(111);
                byteWriter.writeByte(4);
                break;
            case 59:
                // Codes 59 and 62 become 109 with width 4 or 8 and are sent as a float or a
                // double.
                byteWriter.writeByte(109);
                byteWriter.writeByte(4);
                break;
            case 60:
                // Codes 60 and 122 become 110 with width 8 and 4 respectively.
                byteWriter.writeByte(110);
                byteWriter.writeByte(8);
                break;
            case 61:
                byteWriter.writeByte(111);
                byteWriter.writeByte(8);
                break;
            case 62:
                byteWriter.writeByte(109);
                byteWriter.writeByte(8);
                break;
            case 98:
            	// Code 98 is declared like unencrypted 36: -89 of length 8000 in the default
            	// collation.
            	byteWriter.writeByte(-89);
                byteWriter.writeShort(8000);
                byteWriter.writeBytes(tdsConnection.getDefaultCollation());
                break;
            case 99:
        		// Code 99 is not affected by useLargeTypes. A length of 65535 gives -25 with -1;
        		// any other length keeps 99 with a four-byte length, collation and tableName.
        		if(len == 65535)
        		{
                    byteWriter.writeByte(-25);
                    byteWriter.writeShort(-1);
                    byteWriter.writeBytes(col.collation);
                    break;
        		}
        		byteWriter.writeByte(99);
                byteWriter.writeInt(len);
                byteWriter.writeBytes(col.collation);
                byteWriter.writeShort(tableName.length());
                byteWriter.writeString(tableName);
                break;
            case 104:
                byteWriter.writeByte(104);
                byteWriter.writeByte(len);
                break;
            case 106:
            // Codes 106 and 108 are both declared as 108 with col.length, precision and scale. The
            // value side always sends 16 magnitude bytes, whatever the precision.
            case 108:
                byteWriter.writeByte(108);
                byteWriter.writeByte(len);
                byteWriter.writeByte(col.precision);
                byteWriter.writeByte(col.scale);
                break;
            case 109:
                byteWriter.writeByte(109);
                byteWriter.writeByte(len);
                break;
            case 110:
                byteWriter.writeByte(110);
                byteWriter.writeByte(len);
                break;
            case 111:
                byteWriter.writeByte(111);
                byteWriter.writeByte(len);
                break;
            case 122:
                byteWriter.writeByte(110);
                byteWriter.writeByte(4);
                break;
            case 127:
                byteWriter.writeByte(38);
                byteWriter.writeByte(8);
                break;
            // Any other code writes no type info, and writeColumnValue's default case writes no
            // value for it either.
            default:
                break;
            }
        } catch (TdsException ex)
        {
            throw tdsConnection.exceptions.toSQLException(ex);
        }
    }
    
    // Writes the row of parameter values.
    public void writeParamValues() throws SQLException
    {
        try
        {
            // Fetch all values first.
            boolean encryptionEnabled = 
                tdsConnection.columnEncryptionEnabled;

            // Every value is converted before anything is written. A conversion error such as
            // 6104, 7013 or 7080 is therefore thrown before the row token goes into byteWriter.
            for (int i = 0; i < dstColumns.length; ++i)
            {
                if (columnOrdinals[i] == -1)
                    continue;

                fetchColumnValue(i, paramValues[i], encryptionEnabled);
            }

            // Write the row token.
            byteWriter.writeByte(209);

            // Unlike writeParamMetadata, this writes the row token even when every column is
            // skipped.
            for (int i = 0; i < dstColumns.length; ++i)
            {
                if (columnOrdinals[i] == -1)
                    continue;

                writeColumnValue(i);
            }
        } catch (TdsException ex)
        {
            throw tdsConnection.exceptions.toSQLException(ex);
        }
    }

    // Derives byte array that will be encrypted or parameter data from object.
    private void fetchColumnValue(int column, ParamValue paramValue, boolean encryptionEnabled) throws SQLException
    {
        // column is the dstColumns index and is used unchanged for rowData and paramValues.
        // columnOrdinals plays no part in locating the value.
        SQLServerColumn dstColumn = dstColumns[column];
        boolean isEncrypted = false;

        // Get cipher meta data.
        macromedia.jdbc.sqlserver.ce.CryptoMetadata cipherMetaData = null;
        // For an encrypted parameter, dstColumn is replaced by the base column. Its code, length,
        // scale and converter then decide the plaintext form, and the encryption step at the end
        // turns that into ciphertext.
        if (encryptionEnabled)
        {
            cipherMetaData = dstColumn.getCryptoMetadata();
            if (null != cipherMetaData)
            {
                dstColumn = cipherMetaData.getBaseColumn();
                isEncrypted = true;
            }
        }
        // len starts as the column's declared length. Some branches overwrite it with the
        // plaintext width handed to toBytes, which matters only when encrypting.
        int len = dstColumn.length;

        switch (dstColumn.tdsType)
        {
            case -91:
            case -83:
            {
                if (!rowData.isNull(column))
                {
                    byte[] bytes;
                    try
                    {
                        bytes = rowData.getBytes(column);
                    } catch (SQLException e)
                    {
                        // For an encrypted parameter the original SQLException from getBytes is
                        // rethrown. Otherwise any failure there is replaced by exception 7080.
                        if (isEncrypted)
                            throw e;
                        else
                            throw tdsConnection.exceptions.createException(7080);
                    }
                    
                    // Make sure the value we got isn't too long.
                    int valueLength = bytes.length;
                    // valueLength is clipped to the column length and a 7027 warning is added,
                    // e.g. 10 bytes into a 6-byte column send only the first 6. The array itself
                    // is kept whole, and writeColumnValue writes only valueLength bytes. The
                    // warning argument is the index into dstColumns, not the ordinal.
                    if (valueLength > len)
                    {
                        valueLength = len;
                        warnings.addWarningWithArgs(7027, new String[]
                        { String.valueOf(column) });
                    }
                    paramValue.valueLength = valueLength;
                    paramValue.value = bytes;
                }
            }
            break;

            case -89:
            case -81:
            {
                if (!rowData.isNull(column))
                {
                    String value = "";

                    // When the row holds VARBINARY, LONGVARBINARY or BINARY data, the bytes are
                    // decoded to text with the column's converter rather than read through
                    // getString.
                    int columnType = rowData.getColumnType(column);

                    if ((java.sql.Types.VARBINARY != columnType) && 
                            (java.sql.Types.LONGVARBINARY != columnType) && 
                            (java.sql.Types.BINARY != columnType))
                    {
                        value = rowData.getString(column);
                    } else
                    {
                        byte[] bytes = rowData.getBytes(column);
                        try
                        {
                            value = dstColumn.converter.decode(bytes, 0,
                                    bytes.length);
                        } catch (TdsException e)
                        {
                            throw tdsConnection.exceptions.toSQLException(e);
                        }
                    }

                    // Make sure the string we got isn't too long.
                    if (value.length() > len)
                    {
                        // Truncation counts characters. For example, a 12-character string for
                        // length 10 keeps its first 10, and warning 7027 names the dstColumns
                        // index.
                        value = value.substring(0, len);
                        warnings.addWarningWithArgs(7027,
                                new String[]
                                { String.valueOf(column) });
                    }
                    paramValue.value = value;
                }
            }
            break;

            case -25:
            case -17:
            {
                if (!rowData.isNull(column))
                {
                    String value = "";

                    int columnType = rowData.getColumnType(column);

                    if ((java.sql.Types.VARBINARY != columnType) && 
                            (java.sql.Types.LONGVARBINARY != columnType) && 
                            (java.sql.Types.BINARY != columnType))
                    {
                        value = rowData.getString(column);
                    } else
                    {
                        byte[] bytes = rowData.getBytes(column);
                        try
                        {
                            value = dstColumn.converter.decode(bytes, 0,
                                    bytes.length);
                        } catch (TdsException e)
                        {
                            throw tdsConnection.exceptions.toSQLException(e);
                        }
                    }

                    // The length is in bytes, two per character.
                    if (value.length() > len / 2)
                    {
                        // For example, a len of 20 allows 10 characters, so a 15-character value
                        // keeps its first 10 and adds warning 7027.
                        value = value.substring(0, len / 2);
                        warnings.addWarningWithArgs(7027,
                                new String[]
                                { String.valueOf(column) });
                    }
                    paramValue.value = value;
                }
            }
            break;

            case -15:
            {
                if (!rowData.isNull(column))
                {
                    // No length check is made; writeColumnValue sends the whole string as PLP.
                    paramValue.value = rowData.getString(column);
                }
            }
            break;

            case 34:
            {
            	if(!rowData.isNull(column)) 
                {
            		// The bytes are taken whole, with no clipping against len and no warning.
            		paramValue.value = rowData.getBytes(column);
                }
			}
			break;
            
            case 35:
            case 99:
            {
                if (!rowData.isNull(column))
                {
                    String value = "";

                    int columnType = rowData.getColumnType(column);

                    if ((java.sql.Types.VARBINARY != columnType) && 
                        (java.sql.Types.LONGVARBINARY != columnType) && 
                            (java.sql.Types.BINARY != columnType))
                    {
                        value = rowData.getString(column);
                    } else
                    {
                        byte[] bytes = rowData.getBytes(column);
                        try
                        {
                            value = dstColumn.converter.decode(bytes, 0,
                                    bytes.length);
                        } catch (TdsException e)
                        {
                            throw tdsConnection.exceptions.toSQLException(e);
                        }
                    }
                    // Codes 35 and 99 take the same string path as -89 but are never truncated.
                    paramValue.value = value;
                }
            }
            break;

            case 36: 
            {
				if(!rowData.isNull(column)) 
                {
                    // Read as a string, matching the character type that writeColumnType declares
                    // for code 36 when fencrypt is off.
                    paramValue.value = rowData.getString(column);
				}
			}
			break;
            
            case 38:
            case 48:
            case 52:
            case 56:
            case 127:
            {
                if (!rowData.isNull(column))
                {
                    // The JDBC type picks the boxed type stored in value, and writeColumnValue
                    // casts by the JDBC type of the column it switches on. Other JDBC types leave
                    // value unset.
                    switch (dstColumn.getJdbcType())
                    {
                        case java.sql.Types.TINYINT:
                            {
                                short value = rowData.getShort(column);
                                // Only 0 through 255 are accepted. For example, -1 or 256 raises
                                // exception 6104 instead of wrapping.
                                if (value >= 0 && value <= 255)
                                {
                                    paramValue.value = value;
                                    break;
                                }
                                throw tdsConnection.exceptions.createException(6104);
                            }
                        case java.sql.Types.BIGINT:
                            {
                                paramValue.value = rowData.getLong(column);
                                break;
                            }
                        case java.sql.Types.INTEGER:
                            {
                                // INTEGER is stored here too, but writeColumnValue reads the int
                                // from rowData again rather than from this field.
                                paramValue.value = rowData.getIntValue(column);
                                break;
                            }
                        case java.sql.Types.SMALLINT:
                            {
                                paramValue.value = rowData.getShort(column);
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
            break;
            
            case 40:
            {
                if (rowData.isNull(column))
                    return;
                
                // Above TDS version 3 the date is encoded into three bytes by encodeDate. At
                // version 3 or lower a java.sql.Date string is built instead, matching the -25
                // type declared for those versions.
                if (tdsConnection.getTdsVersion() > 3)
                {
                    DateTimeValue dateValue = rowData.getDateTime(column);

                    byte[] dayTicks = new byte[3];

                    DateTimeEncoder.encodeDate(dateValue, false, dayTicks);

                    paramValue.value = dayTicks;
                    break;
                }
                DateTimeValue dateValue = rowData.getDateTime(column);
                // java.sql.Date's three-argument constructor takes the year as an offset from
                // 1900, and its toString gives the yyyy-mm-dd form that is sent.
                paramValue.value = new Date(dateValue.getYear() - 1900,
                        dateValue.getMonth(), dateValue.getDay()).toString();
            }
            break;
            
            case 41: 
            {
                if (rowData.isNull(column))
                    return;

                if (tdsConnection.getTdsVersion() > 3)
                {
                    DateTimeValue timeValue = rowData.getDateTime(column);

                    // Scale 7 has to match the 7 that writeColumnType declares for plain
                    // parameters. The byte length comes from TIME_LENGTHS.
                    int timeValuePrecision = 7;
                    int timeValueScaledLength = TdsConstants.TIME_LENGTHS[timeValuePrecision];
                    byte[] nanotime = new byte[timeValueScaledLength];

                    DateTimeEncoder.encodeTime(timeValue, timeValuePrecision, timeValueScaledLength, false, nanotime);

                    // valueLength is the encoded size, which writeColumnValue writes as the length
                    // byte before the array.
                    paramValue.valueLength = timeValueScaledLength;
                    paramValue.value = nanotime;
                    break;
                }
                String timeStampString = rowData.getDateTime(column).toString();
                // Old versions send the timestamp string from its first space onward, so the sent
                // text starts with that space.
                paramValue.value = timeStampString.substring(timeStampString.indexOf(' '));
			}
			break;
			
            case 42: 
            {
                if (rowData.isNull(column))
                    return;

                if (tdsConnection.getTdsVersion() > 3)
                {
                    DateTimeValue tsValue = rowData.getDateTime(column);

                    // An encrypted value stays a DateTimeValue, and len comes from the base
                    // column's getValueLength, leaving the byte form to toBytes.
                    if (isEncrypted)
                    {
                        paramValue.value = tsValue;
                        len = dstColumn.getValueLength();
                        break;
                    }
                    int tsValuePrecision = 7;
                    // The array is 3 bytes longer than the time-only array built for code 41 at
                    // the same precision.
                    int tsValueScaledLength = 3 + TdsConstants.TIME_LENGTHS[tsValuePrecision];
                    byte[] yearTicks = new byte[tsValueScaledLength];

                    DateTimeEncoder.encodeDateTime2(tsValue, tsValuePrecision, tsValueScaledLength, yearTicks);

                    paramValue.valueLength = tsValueScaledLength;
                    paramValue.value = yearTicks;
                    break;
                }
                paramValue.value = rowData.getDateTime(column).toString();
			}
			break;
			
            case 43: 
            {
				if (rowData.isNull(column))
					return;

                if (tdsConnection.getTdsVersion() > 3)
                {
                    // The value is taken as a trimmed string, not a DateTimeValue, and that string
                    // is what encodeDateTimeOffset receives.
                    String ssTzValue = rowData.getString(column).trim();
                    if (isEncrypted)
                    {
                        paramValue.value = ssTzValue;
                        len = dstColumn.getValueLength();
                        break;
                    }
                    int tsValuePrecision = 7;
                    // The array is 5 bytes longer than the time-only array built for code 41 at
                    // the same precision.
                    int tsValueScaledLength = 5 + TdsConstants.TIME_LENGTHS[tsValuePrecision];
                    byte[] dtto = new byte[tsValueScaledLength];

                    // Write the datetime string
                    DateTimeEncoder.encodeDateTimeOffset(ssTzValue, tsValuePrecision, tsValueScaledLength, dtto);

                    paramValue.valueLength = tsValueScaledLength;
                    paramValue.value = dtto;
                    break;
                }
                // On old versions the column's string form is sent. getDateTime is still called
                // first, and its result is discarded.
                rowData.getDateTime(column);
                paramValue.value = rowData.getString(column);
			}
			break;
            
            case 50:
            case 104:
            {
                if (!rowData.isNull(column))
                {
                    // Stored as a Boolean; writeColumnValue sends it as a length of 1 and then 1
                    // or 0.
                    paramValue.value = rowData.getBoolean(column);
                }
            }
            break;

            case 58:
            {
                if (!rowData.isNull(column))
                {
                    // encodeSmallDateTime is told whether the value will be encrypted, and
                    // encryption then uses a width of 4.
                    paramValue.value = DateTimeEncoder.encodeSmallDateTime(rowData.getDateTime(column), isEncrypted);
                    if(isEncrypted)
                    {
                        len = 4;
                    }
                }
            }
            break;
			
            case 59:
            {
                if (!rowData.isNull(column))
                {
                    paramValue.value = rowData.getFloat(column);
                    if(isEncrypted)
                    {
                        len = 4;
                    }
                }
            }
            break;

            case 60:
            {
                if (!rowData.isNull(column))
                {
                    // The BigInteger will hold the unscaled value, so do the shift first.
                    BigDecimal bigDecimalValue = rowData.getBigDecimal(column).movePointRight(dstColumn.scale);

                    if (isEncrypted)
                    {
                        // An encrypted value goes to toBytes as the unscaled long with a width of
                        // 8, skipping the byte layout below.
                        paramValue.value = bigDecimalValue.toBigInteger().longValue();
                        len = 8;
                        break;
                    }

                    // For example, 12.3456 at scale 4 becomes 123456, as 8 big-endian bytes,
                    // so the bytes are reversed to put the low byte first.
                    byte[] b = ByteBuffer.allocate(8).putLong(bigDecimalValue.toBigInteger().longValue()).array();
                    //Conform to TDS spec.
                    macromedia.jdbc.sqlserver.util.ByteArrayUtil.reverse(b);

                    paramValue.value = b;
                }
            }
            break;

            case 61:
            {
                if (!rowData.isNull(column))
                {
                    paramValue.value = DateTimeEncoder.encodeDateTime(rowData.getDateTime(column));
                    if(isEncrypted)
                    {
                        len = 8;
                    }
                }
            }
            break;

            case 62:
            {
                if (!rowData.isNull(column))
                {
                    paramValue.value = rowData.getDouble(column);
                    if(isEncrypted)
                    {
                        len = 8;
                    }
                }
            }
            break;

            case 98:
            {
                if (!rowData.isNull(column))
                {
                    paramValue.value = rowData.getString(column);
                }
            }
            break;

            case 106:
            case 108:
            {
                if (!rowData.isNull(column))
                {
                    BigDecimal bigDecimalValue = rowData.getBigDecimal(column);
                    if (isEncrypted)
                    {
                        // An encrypted value keeps its BigDecimal form, rounded half up to the
                        // column scale; for example 1.005 at scale 2 becomes 1.01.
                        paramValue.value = bigDecimalValue.setScale(dstColumn.scale, RoundingMode.HALF_UP);
                        break;
                    }
                    // The magnitude is encoded on its own, and the sign travels separately in
                    // paramValue.sign.
                    BigDecimal absValue = bigDecimalValue.abs();
                    BigDecimal unscaledValue;
                    // When the value has no more fraction digits than the scale, movePointRight
                    // alone gives the integer; for example 12.3 at scale 2 becomes 1230. Otherwise
                    // it is rounded half up first, so 12.345 becomes 12.35 and then 1235.
                    if (dstColumn.scale >= absValue.scale())
                    {
                        unscaledValue = absValue.movePointRight(dstColumn.scale);
                    } else
                    {
                        unscaledValue = absValue.setScale(dstColumn.scale, RoundingMode.HALF_UP).movePointRight(dstColumn.scale);
                    }
                    // toByteArray is big-endian and may add a leading zero byte, so 1235 gives 04
                    // D3. The reverse puts the low byte first, giving D3 04.
                    byte[] b = unscaledValue.toBigInteger().toByteArray();
                    //Conform to TDS spec.
                    macromedia.jdbc.sqlserver.util.ByteArrayUtil.reverse(b);
                    // More than 16 bytes cannot fit the fixed field, so exception 7013 is raised
                    // carrying the original value's string.
                    if (b.length > 16)
                    {
                        throw tdsConnection.exceptions.createException(7013, new String[] {bigDecimalValue.toString()});
                    }
                    // The reversed bytes are copied to the start of a 16-byte array from
                    // filledArray, so the value goes out low byte first in a fixed 16-byte field.
                    byte[] padded = macromedia.jdbc.sqlserver.util.ByteArrayUtil.filledArray(16, 0);
                    System.arraycopy(b, 0, padded, 0, b.length);
                    // signum is 0 for zero, not -1, so zero is sent with sign 1.
                    paramValue.sign = bigDecimalValue.signum() == -1 ? 0 : 1;
                    paramValue.value = padded;
                }
            }
            break;

            case 109:
            {
                if (!rowData.isNull(column))
                {
                    // Only widths 4 and 8 are handled; any other len leaves value unset.
                    switch (len)
                    {
                        case 4:
                            paramValue.value = rowData.getFloat(column);
                            break;
                        case 8:
                            paramValue.value = rowData.getDouble(column);
                            break;
                        default:
                            break;
                    }
                }
            }
            break;

            case 110:
            {
                if (!rowData.isNull(column))
                {
                    BigDecimal bigDecimalValue = rowData.getBigDecimal(column);
                    switch (len)
                    {
                        case 4:
                            // The scaled value is cut to an int; for example 12.34 at scale 2
                            // becomes 1234.
                            paramValue.value = bigDecimalValue.movePointRight(dstColumn.scale).intValue();
                            break;
                        case 8:
                            {
                                // Same scaling to a long; for example 12.3456 at scale 4 becomes
                                // 123456. An encrypted value keeps that long for toBytes.
                                long longValue = bigDecimalValue.movePointRight(dstColumn.scale).toBigInteger().longValue();
                                if (isEncrypted)
                                {
                                    paramValue.value = longValue;
                                    break;
                                }
                                // Filled most significant byte first and then reversed, so b[0]
                                // ends up as the low byte. For example 0x0000000100000002 ends as
                                // 02 00 00 00 01 00 00 00, and writeColumnValue sends b[4..7] and
                                // then b[0..3].
                                byte[] b = new byte[8];
                                b[0] = (byte) (longValue >>> 56);
                                b[1] = (byte) (longValue >>> 48);
                                b[2] = (byte) (longValue >>> 40);
                                b[3] = (byte) (longValue >>> 32);
                                b[4] = (byte) (longValue >>> 24);
                                b[5] = (byte) (longValue >>> 16);
                                b[6] = (byte) (longValue >>> 8);
                                b[7] = (byte) longValue;
                                macromedia.jdbc.sqlserver.util.ByteArrayUtil.reverse(b);
                                paramValue.value = b;
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
            break;

            case 111:
            {
                if (!rowData.isNull(column))
                {
                    DateTimeValue dateTimeValue = rowData.getDateTime(column);
                    // A len of 4 selects encodeSmallDateTime and its two shorts; 8 selects
                    // encodeDateTime and its two ints. Other widths leave value unset.
                    switch (len)
                    {
                        case 4:
                            paramValue.value = DateTimeEncoder.encodeSmallDateTime(dateTimeValue, isEncrypted);
                            break;
                        case 8:
                            paramValue.value = DateTimeEncoder.encodeDateTime(dateTimeValue);
                            break;
                        default:
                            break;
                    }
                }
            }
            break;

            case 122:
            {
                if (!rowData.isNull(column))
                {
                    // The value is scaled to an int; for example 1.2345 at scale 4 becomes 12345.
                    // An encrypted value is given width 4.
                    paramValue.value = rowData.getBigDecimal(column).movePointRight(dstColumn.scale).intValue();
                    if(isEncrypted)
                    {
                        len = 4;
                    }
                }
            }
            break;

            default:
                break;
        }

        // Runs for every encrypted non-null value whatever its code. toBytes turns the plaintext
        // value into bytes using the base column's code, JDBC type, name and len. The ciphertext
        // and its length then replace value and valueLength.
        if (isEncrypted && !rowData.isNull(column))
        {
            byte[] cipherText = macromedia.jdbc.sqlserver.ce.ColumnEncryption.encrypt(toBytes(paramValue.value,
                    dstColumn.tdsType, dstColumn.getJdbcType(), dstColumn.name, len), cipherMetaData, tdsConnection);
            paramValue.value = cipherText;
            paramValue.valueLength = cipherText.length;
        }
    }
    
    /**
     * Writes one value in the form implied by the type info writeColumnType declared. It switches
     * on dstColumns[column] itself, not on the base column used while fetching. Null is detected
     * through rowData, and each code writes its own null marker: a zero length byte, a -1 short,
     * or -1L for PLP.
     */
    private void writeColumnValue(int column) throws SQLException
    {
        try
        {
            SQLServerColumn dstColumn = dstColumns[column];
            // len is the declared length, written as the length byte by codes 60, 106, 108, 109,
            // 110, 111 and 122.
            int len = dstColumn.length;
            ParamValue paramValue = paramValues[column];

            switch (dstColumn.tdsType)
            {
            case -91:
            case -83:
            {
                if (rowData.isNull(column))
                {
                    byteWriter.writeShort(-1);
                    break;
                }
                byte[] b = (byte[]) paramValue.value;
                int valueLength = paramValue.valueLength;

                byteWriter.writeShort(valueLength);
                // Only the first valueLength bytes are sent, so a clipped array goes out at the
                // column length.
                byteWriter.writeBytes(b, 0, valueLength);
            }
            break;
            case -89:
            case -81:
            {
                // This test must match writeColumnType. useLargeTypes with a length over 4000 was
                // declared with the -1 length, so the value goes out as PLP, with -1L for null.
                if (useLargeTypes && dstColumn.length > 4000)
                {
                    if (rowData.isNull(column))
                    {
                        byteWriter.writeLong(-1L);
                        break;
                    }
                    String data = (String) paramValue.value;
                    byteWriter.writePlpString(data, data.length(), true);
                    break;
                }
                if (rowData.isNull(column))
                {
                    byteWriter.writeShort(-1);
                    break;
                }
                String data = (String) paramValue.value;
                // With large types and a length of 4000 or less, the type was declared as -25, so
                // the value is written as Unicode without any converter.
                if (useLargeTypes)
                {
                    byteWriter.writeUnicodeString(data);
                    break;
                }
                // The column's converter encodes the characters, or the database's converter when
                // the column has none. The Unicode converter is put back afterwards so later
                // writes on the shared byteWriter are not affected.
                if (dstColumn.converter != null)
                {
                    byteWriter.converter = dstColumn.converter;
                } else
                {
                    byteWriter.converter = tdsConnection.databaseConverter;
                }
                byteWriter.writeCharString(data);
                byteWriter.converter = tdsConnection.unicodeConverter;
            }
            break;
            case -25:
            case -17:
            {
                if (rowData.isNull(column))
                {
                    byteWriter.writeShort(-1);
                    break;
                }
                String data = (String) paramValue.value;
                byteWriter.writeUnicodeString(data);
            }
            break;
            case -15:
            {
                if (rowData.isNull(column))
                {
                    // -1L is the PLP null marker, matching the -1 length that writeColumnType
                    // always declares for -15.
                    byteWriter.writeLong(-1L);
                    break;
                }
                String data = (String) paramValue.value;
                byteWriter.writePlpString(data, data.length(), true);
            }
            break;
            case 34:
            {
                // isPlp selects the PLP form. Otherwise null is a single zero byte, and a value is
                // 16, then 24 zero bytes, then the four-byte length and the bytes.
                if (dstColumn.isPlp)
                {
                    if (rowData.isNull(column))
                    {
                        byteWriter.writeLong(-1L);
                        break;
                    }
                    byte[] b = (byte[]) paramValue.value;
                    byteWriter.writePlpBytes(b, b.length, false);
                    break;
                }
                if (rowData.isNull(column))
                {
                    byteWriter.writeByte(0);
                    break;
                }
                byteWriter.writeByte(16);

                for (int k = 0; k < 24; k++)
                {
                    byteWriter.writeByte(0);
                }

                byte[] b = (byte[]) paramValue.value;
                byteWriter.writeInt(b.length);
                byteWriter.writeBytes(b);
            }
            break;
            case 35:
            {
                if (dstColumn.isPlp)
                {
                    if (rowData.isNull(column))
                    {
                        byteWriter.writeLong(-1L);
                        break;
                    }
                    String data = (String) paramValue.value;
                    // With useLargeTypes the PLP string is written without a converter swap.
                    // Otherwise the column's or the database's converter is set around the PLP
                    // write and the Unicode one restored after it.
                    if (useLargeTypes)
                    {
                        byteWriter.writePlpString(data, data.length(), true);
                        break;
                    }
                    if (dstColumn.converter != null)
                    {
                        byteWriter.converter = dstColumn.converter;
                    } else
                    {
                        byteWriter.converter = tdsConnection.databaseConverter;
                    }
                    byteWriter.writePlpString(data, data.length(), true);
                    byteWriter.converter = tdsConnection.unicodeConverter;
                    break;
                }
                if (rowData.isNull(column))
                {
                    byteWriter.writeByte(0);
                    break;
                }
                byteWriter.writeByte(16);

                for (int k = 0; k < 24; k++)
                {
                    byteWriter.writeByte(0);
                }

                String data = (String) paramValue.value;
                // In the non-PLP layout, useLargeTypes uses writeUnicodeTextString. Otherwise the
                // same converter swap wraps writeTextString.
                if (useLargeTypes)
                {
                    byteWriter.writeUnicodeTextString(data);
                    break;
                }
                if (dstColumn.converter != null)
                {
                    byteWriter.converter = dstColumn.converter;
                } else
                {
                    byteWriter.converter = tdsConnection.databaseConverter;
                }
                byteWriter.writeTextString(data);
                byteWriter.converter = tdsConnection.unicodeConverter;
            }
            break;
            case 36:
            {
                if (rowData.isNull(column))
                {
                    byteWriter.writeShort(-1);
                    break;
                }
                String data = (String) paramValue.value;
                // Sent as character data through the column's or the database's converter,
                // matching the -89 type declared for unencrypted code 36.
                if (dstColumn.converter != null)
                {
                    byteWriter.converter = dstColumn.converter;
                } else
                {
                    byteWriter.converter = tdsConnection.databaseConverter;
                }
                byteWriter.writeCharString(data);
                byteWriter.converter = tdsConnection.unicodeConverter;
            }
            break;
            case 38:
            case 48:
            case 52:
            case 56:
            case 127:
                {
                    if (rowData.isNull(column))
                    {
                        byteWriter.writeByte(0);
                        break;
                    }
                    // Each branch writes its byte width and then the value, matching the widths
                    // writeColumnType declared: 1, 8, 4 or 2. Other JDBC types write nothing after
                    // the null check.
                    switch (dstColumn.getJdbcType())
                    {
                        case java.sql.Types.TINYINT:
                            {
                                // TINYINT was stored as a Short between 0 and 255, and writeByte
                                // sends it as one byte.
                                short intVal = (Short) paramValue.value;

                                byteWriter.writeByte(1);
                                byteWriter.writeByte(intVal);
                                break;
                            }
                        case java.sql.Types.BIGINT:
                            {
                                long intVal = (Long) paramValue.value;

                                byteWriter.writeByte(8);
                                byteWriter.writeLong(intVal);
                                break;
                            }
                        case java.sql.Types.INTEGER:
                            {
                                // INTEGER is read from rowData again instead of from paramValue.
                                int intVal = rowData.getIntValue(column);

                                byteWriter.writeByte(4);
                                byteWriter.writeInt(intVal);
                                break;
                            }
                        case java.sql.Types.SMALLINT:
                            {
                                short intVal = (Short) paramValue.value;

                                byteWriter.writeByte(2);
                                byteWriter.writeShort(intVal);
                                break;
                            }
                        default:
                            break;
                    }
                }
                break;
            case 40:
                {
                    // This version test must match fetchColumnValue and writeColumnType. Above
                    // version 3 it sends a length of 3 and the encoded bytes; at version 3 or
                    // lower it sends a Unicode string.
                    if (tdsConnection.getTdsVersion() > 3)
                    {
                        if (rowData.isNull(column))
                        {
                            byteWriter.writeByte(0);
                        } else
                        {
                            byte[] nanodays = (byte[]) paramValue.value;

                            byteWriter.writeByte(3);
                            byteWriter.writeBytes(nanodays);
                        }
                    } else
                    {
                        if (rowData.isNull(column))
                        {
                            byteWriter.writeShort(-1);
                        } else
                        {
                            String datestring = (String) paramValue.value;
                            byteWriter.writeUnicodeString(datestring);
                        }
                    }
                }
                break;
            case 41:
            case 42:
            case 43:
                {
                    if (tdsConnection.getTdsVersion() > 3)
                    {
                        if (rowData.isNull(column))
                        {
                            byteWriter.writeByte(0);
                        } else
                        {
                            // valueLength from fetchColumnValue becomes the length byte; for code
                            // 42 it is 3 plus TIME_LENGTHS[7].
                            int valueLength = paramValue.valueLength;
                            byte[] dateTimeValue = (byte[]) paramValue.value;

                            byteWriter.writeByte(valueLength);
                            byteWriter.writeBytes(dateTimeValue);
                        }
                    } else
                    {
                        if (rowData.isNull(column))
                        {
                            byteWriter.writeShort(-1);
                        } else
                        {
                            String datestring = (String) paramValue.value;
                            byteWriter.writeUnicodeString(datestring);
                        }
                    }
                }
                break;
            case 50:
            case 104:
                {
                    if (rowData.isNull(column))
                    {
                        byteWriter.writeByte(0);
                    } else
                    {
                        boolean bitVal = (Boolean) paramValue.value;

                        byteWriter.writeByte(1);
                        // A length of 1, then 1 for true and 0 for false.
                        byteWriter.writeByte(bitVal ? 1:0);
                    }
                }
                break;
            case 58:
            {
                if (rowData.isNull(column))
                {
                    byteWriter.writeByte(0);
                } else
                {
                    short[] parts = (short[]) paramValue.value;

                    byteWriter.writeByte(4);
                    // The two shorts from encodeSmallDateTime go out in array order after a length
                    // of 4.
                    byteWriter.writeShort(parts[0]);
                    byteWriter.writeShort(parts[1]);
                }
            }
            break;
            case 59:
            {

                if (rowData.isNull(column))
                {
                    byteWriter.writeByte(0);
                } else
                {
                    byteWriter.writeByte(4);
                    float floatVal = (Float) paramValue.value;

                    byteWriter.writeFloat(floatVal);
                }
            }
            break;
            case 60:
            {
                if (rowData.isNull(column))
                {
                    byteWriter.writeByte(0);
                } else
                {
                    byte[] b = (byte[]) paramValue.value;

                    // High 4 bytes first, then the low 4 bytes.
                    byteWriter.writeByte(len);
                    // b holds the long low byte first, so bytes 4 to 7 are the high half and 0 to
                    // 3 the low half, each half still low byte first.
                    byteWriter.writeBytes(b, 4, 4);
                    byteWriter.writeBytes(b, 0, 4);
                }
            }
            break;
            case 61:
            {
                if (rowData.isNull(column))
                {
                    byteWriter.writeByte(0);
                } else
                {
                    int[] parts = (int[]) paramValue.value;

                    byteWriter.writeByte(8);
                    // The two ints from encodeDateTime go out in array order after a length of 8.
                    byteWriter.writeInt(parts[0]);
                    byteWriter.writeInt(parts[1]);
                }
            }
            break;
            case 62:
            {
                if (rowData.isNull(column))
                {
                    byteWriter.writeByte(0);
                } else
                {
                    byteWriter.writeByte(8);

                    double doubleVal = (Double) paramValue.value;
                    byteWriter.writeDouble(doubleVal);
                }
            }
            break;
            case 98:
            {
                if (rowData.isNull(column))
                {
                    byteWriter.writeShort(-1);
                    break;
                }
                String data = (String) paramValue.value;
                if (dstColumn.converter != null)
                {
                    byteWriter.converter = dstColumn.converter;
                } else
                {
                    byteWriter.converter = tdsConnection.databaseConverter;
                }
                byteWriter.writeCharString(data);
                byteWriter.converter = tdsConnection.unicodeConverter;
            }
            break;
            case 99:
            {
                if (dstColumn.isPlp)
                {
                    if (rowData.isNull(column))
                    {
                        byteWriter.writeLong(-1L);
                    } else
                    {
                        String data = (String) paramValue.value;
                        // Code 99 with isPlp sends PLP. Otherwise it uses the layout of 16 and 24
                        // zero bytes, followed by writeUnicodeTextString.
                        byteWriter.writePlpString(data, data.length(), true);
                    }
                } else {
                    if (rowData.isNull(column))
                    {
                        byteWriter.writeByte(0);
                    } else
                    {
                        byteWriter.writeByte(16);

                        for (int k = 0; k < 24; k++)
                        {
                            byteWriter.writeByte(0);
                        }

                        String data = (String) paramValue.value;
                        byteWriter.writeUnicodeTextString(data);
                    }
                }
            }
            break;
            case 106:
            case 108:
                {
                    if (rowData.isNull(column))
                    {
                        byteWriter.writeByte(0);
                    } else
                    {
                        byte[] b = (byte[]) paramValue.value;

                        // len is written as the length byte, then the sign byte, then the 16 bytes
                        // from fetchColumnValue.
                        byteWriter.writeByte(len);
                        byteWriter.writeByte(paramValue.sign);
                        byteWriter.writeBytes(b);
                    }
                }
                break;
            case 109:
            {
                if (rowData.isNull(column))
                {
                    byteWriter.writeByte(0);
                    break;
                }
                // The length byte is written before the switch, so a len other than 4 or 8 sends
                // just that byte and no value.
                byteWriter.writeByte(len);
                switch (len)
                {
                    case 4:
                        {
                            float floatVal = (Float) paramValue.value;
                            byteWriter.writeFloat(floatVal);
                            break;
                        }
                    case 8:
                        {
                            double doubleVal = (Double) paramValue.value;
                            byteWriter.writeDouble(doubleVal);
                            break;
                        }
                    default:
                        break;
                }
            }
            break;
            case 110:
            {
                if (rowData.isNull(column))
                {
                    byteWriter.writeByte(0);
                    break;
                }
                // Here the length byte is written inside each case, so any width other than 4 or 8
                // sends nothing after the null check.
                switch (len)
                {
                    case 4:
                        {
                            int intVal = (Integer) paramValue.value;
                            byteWriter.writeByte(len);
                            byteWriter.writeInt(intVal);
                            break;
                        }
                    case 8:
                        {
                            byte[] b = (byte[]) paramValue.value;
                            byteWriter.writeByte(len);
                            // Same high-half-then-low-half order as code 60, taken from the
                            // reversed array fetchColumnValue built.
                            byteWriter.writeBytes(b, 4, 4);
                            byteWriter.writeBytes(b, 0, 4);
                            break;
                        }
                    default:
                        break;
                }
            }
            break;
            case 111:
            {
                if (rowData.isNull(column))
                {
                    byteWriter.writeByte(0);
                    break;
                }
                byteWriter.writeByte(len);
                switch (len)
                {
                    case 4:
                        {
                            short[] parts = (short[]) paramValue.value;
                            byteWriter.writeShort(parts[0]);
                            byteWriter.writeShort(parts[1]);
                            break;
                        }
                    case 8:
                        {
                            int[] parts = (int[]) paramValue.value;
                            byteWriter.writeInt(parts[0]);
                            byteWriter.writeInt(parts[1]);
                            break;
                        }
                    default:
                        break;
                }
            }
            break;
            case 122:
            {
                if (rowData.isNull(column))
                {
                    byteWriter.writeByte(0);
                    break;
                }
                // The scaled int from fetchColumnValue is written after len.
                int intVal = (Integer) paramValue.value;
                byteWriter.writeByte(len);
                byteWriter.writeInt(intVal);
            }
            break;
            default:
                break;
            }
        } catch (TdsException ex)
        {
            throw tdsConnection.exceptions.toSQLException(ex);
        }
    }

    // Writes the end marker, sends the request and processes the results.
    public void writeEndOfRpc() throws SQLException
    {
        try
        {
            // The end marker byte 253 and two zero ints close the request; nothing is sent until
            // executeStatement runs.
            byteWriter.writeByte(253);
            byteWriter.writeInt(0);
            byteWriter.writeInt(0);
            // Execute then process all results.
            executeStatement(null);
            // processResults is given 5 and the same BaseWarnings that receives the 7027
            // truncation warnings.
            processResults(5, warnings);
        } catch (TdsException ex)
        {
            throw tdsConnection.exceptions.toSQLException(ex);
        }
    }

    // Private instance fields.

    // Reference to row that contains values to send to server.
    private RowData rowData;

    // Name written after text, ntext and image type info.
    private String tableName;

    // Meta data for parameters to use in request.
    private SQLServerColumn dstColumns[];

    // Column ordinals; -1 marks a column that is not written.
    private int columnOrdinals[];
    /**
     * Shared warning list: fetchColumnValue adds 7027 here, and writeEndOfRpc passes it to
     * processResults.
     */
    private BaseWarnings warnings;
    /**
     * When true, codes -89, -81 and 35 are declared and sent in Unicode or PLP form instead of
     * through a converter, unless fencrypt is set.
     */
    protected boolean useLargeTypes;
    // Prepared parameter values, one per column.
    private ParamValue paramValues[];
    // Column encryption key table. Could be null.
    private macromedia.jdbc.sqlserver.ce.CekTable keyTable;
    
    /**
     * Writes the key table between the parameter count and the first entry. With column encryption
     * on, it writes the entry count and then, per entry, the first key's database id, key id and
     * key version as ints, its metadata version bytes and a zero byte. A null keyTable gives only
     * a zero count. With encryption off, it writes a zero count only when columnEncryptionSetting
     * is 2, and otherwise nothing.
     */
    private void writeKeyTable(SQLServerByteOrderedDataWriter writer) throws TdsException
    {
        // If column encryption is enabled the key table is sent,
        // or a zero count when there is none.
        if (tdsConnection.columnEncryptionEnabled)
        {
            if (null != keyTable)
            {
                writer.writeShort(keyTable.getSize());

                for (int i = 0; i < keyTable.getSize(); i++)
                {
                    // Only the first key of each entry is written, even if getKeys holds more.
                    macromedia.jdbc.sqlserver.ce.EncryptionKeyInfo key = keyTable.getEntry(i).getKeys().get(0);

                    writer.writeInt(key.getDatabaseId());
                    writer.writeInt(key.getKeyId());
                    writer.writeInt(key.getKeyVersion());
                    writer.writeBytes(key.getMetadataVersion());
                    writer.writeByte(0);
                }

            } else
            {
                writer.writeShort(0);
            }
        }
        else if (tdsConnection.connection.implConnection.columnEncryptionSetting == 2)
        {
            writer.writeShort(0);
        }
    } 
}
