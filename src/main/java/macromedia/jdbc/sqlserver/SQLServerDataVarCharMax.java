/*
 * Reads a large character column value into the character cache inherited from
 * SQLServerAbstractLongVarChar, from the TDS stream or from a byte array already in memory.
 * readLongFromStream picks the path. With a one-byte-per-char converter the text is decoded at
 * once, slice by slice from an array or chunk by chunk from the stream. Wider encodings are handed
 * to the cache as a Reader over the bytes. writeLongValue instead builds a separate data value
 * holding a character stream, leaving this object's cache untouched.
 */
package macromedia.jdbc.sqlserver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.base.BaseConnection;
import macromedia.jdbc.sqlserver.base.BaseDataValue;
import macromedia.jdbc.sqlserver.tds.TdsTokenStream;
import macromedia.jdbc.sqlserver.util.CharDecoder;
import macromedia.jdbc.sqlserver.util.CharacterConverter;
import macromedia.jdbc.sqlserver.util.TdsException;

public class SQLServerDataVarCharMax extends SQLServerAbstractLongVarChar {
    /**
     * Decides both the bytes-per-char branch and how bytes become chars.
     */
    final CharacterConverter charConverter;
    
    public SQLServerDataVarCharMax(final BaseConnection baseConnection, final CharacterConverter charConverter) {
        super(baseConnection, 76);
        this.charConverter = charConverter;
    }
    
    @Override
    public boolean isTextType() {
        return true;
    }
    
    @Override
    protected void readLongFromStream(final TdsTokenStream tdsTokenStream, final byte[] buffer, final boolean fromArray) throws SQLException {
        try {
            this.resetLong();
            final long length = this.readDataLength(tdsTokenStream, buffer, fromArray);
            // -1 marks NULL, and the char cache is not initialised in that case.
            if (length == -1L) {
                this.isNullValue = true;
            }
            else {
                this.isNullValue = false;
                this.initCharCache();
                // One byte per char lets the bytes be decoded straight into the cache; other
                // encodings go through a Reader.
                if (this.charConverter.getBytesPerChar() == 1) {
                    if (fromArray) {
                        this.decodeBytesToChars(tdsTokenStream, buffer);
                    }
                    else {
                        this.readChunkedChars(tdsTokenStream);
                    }
                }
                else {
                    this.decodeStream(tdsTokenStream.byteReader, buffer, fromArray, length);
                }
            }
        }
        catch (TdsException ex) {
            throw this.connection.getExceptions().toSQLException(ex);
        }
    }
    
    private void decodeStream(final SQLServerByteOrderedDataReader byteReader, final byte[] buffer, final boolean fromArray, final long length) throws TdsException, SQLException {
        InputStream inputStream;
        if (fromArray) {
            inputStream = new ByteArrayInputStream(buffer);
        }
        else {
            // For stream input the bytes are wrapped as a stream of the given length rather than
            // decoded here.
            inputStream = byteReader.readBinaryStream((int)length, true);
        }
        final Reader reader = this.charConverter.getReader(inputStream);
        this.charStreamCache.setReader(reader);
    }
    
    private void readChunkedChars(final TdsTokenStream tdsTokenStream) throws SQLException, TdsException {
        // One 16384-byte scratch buffer from the connection serves every chunk.
        final byte[] byteBuffer = tdsTokenStream.tdsConnection.getByteBuffer(16384);
        final SQLServerByteOrderedDataReader byteReader = tdsTokenStream.byteReader;
        // Chunk lengths are four-byte ints and zero ends the value, e.g. chunks of 8000 and 500
        // followed by 0 append 8500 bytes of text.
        for (int n = byteReader.readInt(); n != 0; n = byteReader.readInt()) {
            this.charStreamCache.appendFromReader(byteReader, this.charConverter, n, byteBuffer);
        }
    }
    
    private void decodeBytesToChars(final TdsTokenStream tdsTokenStream, final byte[] buffer) throws SQLException, TdsException {
        // With one byte per character a slice of n bytes yields at most n characters, so this
        // buffer is always large enough.
        final char[] charBuffer = tdsTokenStream.tdsConnection.getCharBuffer(16384);
        final CharDecoder decoder = this.charConverter.getDecoder();
        int i = 0;
        int offset = 0;
        final int length = buffer.length;
        do {
            // offset and i advance together one slice at a time, e.g. a 20000-byte array decodes
            // as 16384 then 3616 bytes; an empty array makes one zero-length decode call.
            final int sliceLength = Math.min(16384, length - i);
            i += sliceLength;
            // The decoder's return value, the number of chars produced, sets how much of
            // charBuffer is appended.
            this.charStreamCache.append(charBuffer, 0, decoder.decode(buffer, offset, sliceLength, charBuffer, 0, sliceLength, false));
            offset += sliceLength;
        } while (i < length);
        // flush any state left in the decoder
        decoder.decode(null, 0, 0, null, 0, 0, true);
    }
    
    @Override
    protected void writeLongValue(final TdsTokenStream tdsTokenStream, final byte[] buffer, final boolean fromArray, final BaseDataValue value, final long blockLength) throws TdsException, SQLException {
        // blockLength is the total length read earlier; -1 marks NULL.
        if (blockLength == -1L) {
            value.setNull();
        }
        else if (fromArray) {
            // For array input, the character stream decodes the caller's array through this
            // column's converter.
            value.setCharacterStream(this.charConverter.getReader(new ByteArrayInputStream(buffer)));
        }
        else {
            final SQLServerByteOrderedDataReader byteReader = tdsTokenStream.byteReader;
            // The reader decodes with this column's converter while the stream is created, then
            // returns to the Unicode converter the rest of the stream is read with.
            byteReader.converter = this.charConverter;
            // The stream covers blockLength bytes, cast to int for the reader.
            value.setCharacterStream(byteReader.readCharacterStream((int)blockLength, true));
            byteReader.converter = tdsTokenStream.tdsConnection.unicodeConverter;
        }
    }
}
