package macromedia.jdbc.sqlserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import macromedia.jdbc.sqlserver.util.CharacterConverter;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Reads the server's TDS messages: little-endian values over the payload of the packets of one
 * response message at a time. The packet headers are consumed here, so callers see one
 * continuous stream that ends with the message.
 * <p>
 * readToken returns 0 once the whole response has been read, and whenever no response is being
 * read. Bytes already read can be pushed back with unreadByte and unreadShort.
 */
public class SQLServerByteOrderedDataReader {

    /** Size of a TDS packet header. */
    static final int HEADER_SIZE = 8;

    /** Status bit of the last packet of a message. */
    static final int STATUS_EOM = 1;

    /** Decodes strings and characters; rests at the connection's UTF-16 converter. */
    public CharacterConverter converter;

    private CharacterConverter restingConverter;

    private final InputStream in;

    /** Payload bytes not yet read lie between pos and limit. */
    private byte[] buffer = new byte[4096];

    private int pos;

    private int limit;

    /** A response message is being read. */
    private boolean inResponse;

    /** The packet whose payload is in the buffer was the last of its message. */
    private boolean lastPacket;

    private final byte[] header = new byte[HEADER_SIZE];

    public SQLServerByteOrderedDataReader(InputStream in) {
        this.in = in;
    }

    /** Starts reading the response to the request just sent. */
    public void readResponse() throws TdsException {
        pos = 0;
        limit = 0;
        lastPacket = false;
        inResponse = true;
    }

    /** Starts reading a further response message of the same exchange. */
    public void continueResponse() throws TdsException {
        readResponse();
    }

    /** Discards what is left of the current response. */
    public void endResponse() throws TdsException {
        while (inResponse) {
            pos = limit;
            if (lastPacket) {
                inResponse = false;
            } else {
                readPacket();
            }
        }
        pos = 0;
        limit = 0;
    }

    /**
     * Discards the rest of the current response for a stream that cannot parse it any more.
     *
     * @return true when the connection is usable again.
     */
    public boolean drainResponse() throws TdsException {
        endResponse();
        return true;
    }

    /** Prepares a drain of the response: decoding returns to the resting converter. */
    public void startDrain() throws TdsException {
        converter = restingConverter;
    }

    /** Sets the converter the reader starts with and startDrain restores. */
    public void setRestingConverter(CharacterConverter converter) {
        this.restingConverter = converter;
        this.converter = converter;
    }

    /** Reads the header and payload of the next packet of the response onto the unread bytes. */
    private void readPacket() throws TdsException {
        try {
            readFully(header, 0, HEADER_SIZE);
            int length = ((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - HEADER_SIZE;
            if (length < 0) {
                throw new TdsException(TdsException.PROTOCOL, true);
            }
            lastPacket = (header[1] & STATUS_EOM) != 0;
            int unread = limit - pos;
            if (unread + length > buffer.length) {
                byte[] grown = new byte[Math.max(buffer.length * 2, unread + length)];
                System.arraycopy(buffer, pos, grown, 0, unread);
                buffer = grown;
            } else {
                System.arraycopy(buffer, pos, buffer, 0, unread);
            }
            pos = 0;
            limit = unread;
            readFully(buffer, limit, length);
            limit += length;
        } catch (IOException e) {
            inResponse = false;
            throw new TdsException(TdsException.IO_FAILURE, true, e);
        }
    }

    private void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new IOException("Connection closed by the server");
            }
            off += n;
            len -= n;
        }
    }

    /**
     * Makes n bytes readable at pos.
     *
     * @return false when the response ends before them.
     */
    private boolean available(int n) throws TdsException {
        while (limit - pos < n) {
            if (!inResponse || lastPacket) {
                return false;
            }
            readPacket();
        }
        return true;
    }

    private void need(int n) throws TdsException {
        if (!available(n)) {
            throw new TdsException(TdsException.END_OF_DATA, true);
        }
    }

    /** The next token, or 0 at the end of the response. */
    public byte readToken() throws TdsException {
        if (!available(1)) {
            inResponse = false;
            return 0;
        }
        return buffer[pos++];
    }

    /** Whether the next byte is the given token; nothing is consumed. */
    public boolean peekToken(byte token) throws TdsException {
        return available(1) && buffer[pos] == token;
    }

    /** Whether the byte length - 1 bytes ahead is one of the tokens; nothing is consumed. */
    public boolean peekForTokens(int length, byte[] tokens) throws TdsException {
        if (!available(length)) {
            return false;
        }
        byte b = buffer[pos + length - 1];
        for (byte token : tokens) {
            if (b == token) {
                return true;
            }
        }
        return false;
    }

    public void unreadByte(byte b) throws TdsException {
        makeRoom(1);
        buffer[--pos] = b;
    }

    public void unreadShort(int s) throws TdsException {
        makeRoom(2);
        buffer[--pos] = (byte) (s >> 8);
        buffer[--pos] = (byte) s;
    }

    private void makeRoom(int n) {
        if (pos < n) {
            byte[] moved = new byte[Math.max(buffer.length, limit - pos + n)];
            System.arraycopy(buffer, pos, moved, n, limit - pos);
            limit = limit - pos + n;
            pos = n;
            buffer = moved;
        }
        if (!inResponse) {
            // A token pushed back after the end of the response must still be read again.
            inResponse = true;
            lastPacket = true;
        }
    }

    public byte readByte() throws TdsException {
        need(1);
        return buffer[pos++];
    }

    public short readUnsignedByte() throws TdsException {
        return (short) (readByte() & 0xFF);
    }

    public short readShort() throws TdsException {
        need(2);
        short v = (short) ((buffer[pos] & 0xFF) | (buffer[pos + 1] & 0xFF) << 8);
        pos += 2;
        return v;
    }

    public int readUnsignedShort() throws TdsException {
        return readShort() & 0xFFFF;
    }

    public int readInt() throws TdsException {
        need(4);
        int v = (buffer[pos] & 0xFF) | (buffer[pos + 1] & 0xFF) << 8 | (buffer[pos + 2] & 0xFF) << 16
                | (buffer[pos + 3] & 0xFF) << 24;
        pos += 4;
        return v;
    }

    public long readUnsignedInt() throws TdsException {
        return readInt() & 0xFFFFFFFFL;
    }

    public long readLong() throws TdsException {
        long low = readUnsignedInt();
        return low | (long) readInt() << 32;
    }

    public float readFloat() throws TdsException {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws TdsException {
        return Double.longBitsToDouble(readLong());
    }

    /** Reads exactly len bytes. */
    public int readBytes(byte[] b, int off, int len) throws TdsException {
        int done = 0;
        while (done < len) {
            if (pos == limit) {
                need(1);
            }
            int n = Math.min(len - done, limit - pos);
            System.arraycopy(buffer, pos, b, off + done, n);
            pos += n;
            done += n;
        }
        return len;
    }

    public void skipBytes(int n) throws TdsException {
        while (n > 0) {
            if (pos == limit) {
                need(1);
            }
            int step = Math.min(n, limit - pos);
            pos += step;
            n -= step;
        }
    }

    /** Decodes byteLength bytes with the current converter. */
    public String readString(int byteLength) throws TdsException {
        need(byteLength);
        String s = converter.decode(buffer, pos, byteLength);
        pos += byteLength;
        return s;
    }

    /**
     * Decodes byteLength bytes with the current converter into dest.
     *
     * @return the number of characters decoded.
     */
    public int readChars(int byteLength, char[] dest) throws TdsException {
        need(byteLength);
        int n = converter.toChars(buffer, pos, byteLength, dest, 0);
        pos += byteLength;
        return n;
    }

    /**
     * A stream over the next value's bytes, read at once. With plp set the bytes come in chunks,
     * each led by a 4-byte length, up to a chunk length of 0; length is then the total announced
     * before the chunks. Otherwise the value is the next length bytes.
     */
    public InputStream readBinaryStream(int length, boolean plp) throws TdsException {
        if (!plp) {
            byte[] data = new byte[length];
            readBytes(data, 0, length);
            return new ByteArrayInputStream(data);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.max(length, 0));
        byte[] chunk = new byte[0];
        for (int n = readInt(); n != 0; n = readInt()) {
            if (chunk.length < n) {
                chunk = new byte[n];
            }
            readBytes(chunk, 0, n);
            data.write(chunk, 0, n);
        }
        return new ByteArrayInputStream(data.toByteArray());
    }

    /** A Reader over the next value, decoded with the current converter; see readBinaryStream. */
    public Reader readCharacterStream(int length, boolean plp) throws TdsException {
        return converter.getReader(readBinaryStream(length, plp));
    }
}
