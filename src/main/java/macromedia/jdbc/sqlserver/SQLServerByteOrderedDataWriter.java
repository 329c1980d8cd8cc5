package macromedia.jdbc.sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import macromedia.jdbc.sqlserver.util.CharacterConverter;
import macromedia.jdbc.sqlserver.util.TdsException;

/**
 * Builds one request message in little-endian byte order and sends it with flush, cut into
 * packets of the negotiated size. The message type can be set at any time before the flush.
 */
public class SQLServerByteOrderedDataWriter {

    /** Encodes strings; rests at the connection's UTF-16 converter. */
    public CharacterConverter converter;

    private final OutputStream out;

    private final Message message = new Message();

    private int messageType;

    private int packetSize = 4096;

    private long transactionDescriptor;

    private byte packetId;

    /** The message buffer, open for writing the packets straight from its array. */
    private static final class Message extends ByteArrayOutputStream {
        byte[] array() {
            return buf;
        }
    }

    public SQLServerByteOrderedDataWriter(OutputStream out, CharacterConverter converter) {
        this.out = out;
        this.converter = converter;
    }

    public void setMessageType(int type) {
        this.messageType = type;
    }

    public void setPacketSize(int size) {
        this.packetSize = size;
    }

    public void setTransactionDescriptor(long d) {
        this.transactionDescriptor = d;
    }

    /** Drops what has been written since the last flush. */
    public void reset() throws TdsException {
        message.reset();
    }

    /** Sends the message and starts a new one. */
    public void flush() throws TdsException {
        try {
            send(messageType, message.array(), message.size());
        } finally {
            message.reset();
        }
    }

    /** Sends a message of the given type with no data; the message being built is kept. */
    public void sendEmpty(int type) throws TdsException {
        send(type, new byte[0], 0);
    }

    /**
     * Cuts a message into packets and sends them. One message is sent at a time, so a message
     * sent from another thread, such as an attention, never falls between the packets of another.
     */
    private synchronized void send(int type, byte[] data, int total) throws TdsException {
        int room = packetSize - SQLServerByteOrderedDataReader.HEADER_SIZE;
        byte[] packetHeader = new byte[SQLServerByteOrderedDataReader.HEADER_SIZE];
        try {
            int off = 0;
            do {
                int n = Math.min(room, total - off);
                int length = n + SQLServerByteOrderedDataReader.HEADER_SIZE;
                packetHeader[0] = (byte) type;
                packetHeader[1] = (byte) (off + n == total ? SQLServerByteOrderedDataReader.STATUS_EOM : 0);
                packetHeader[2] = (byte) (length >> 8);
                packetHeader[3] = (byte) length;
                packetHeader[6] = ++packetId;
                out.write(packetHeader);
                out.write(data, off, n);
                off += n;
            } while (off < total);
            out.flush();
        } catch (IOException e) {
            throw new TdsException(TdsException.IO_FAILURE, true, e);
        }
    }

    /** ALL_HEADERS with the transaction descriptor header, sent ahead of SQL batches and RPCs. */
    public void writeAllHeaders() throws TdsException {
        writeInt(22);
        writeInt(18);
        writeShort(2);
        writeLong(transactionDescriptor);
        writeInt(1);
    }

    public void writeByte(int b) throws TdsException {
        message.write(b);
    }

    public void writeShort(int s) throws TdsException {
        message.write(s);
        message.write(s >> 8);
    }

    public void writeInt(int i) throws TdsException {
        writeShort(i);
        writeShort(i >> 16);
    }

    public void writeLong(long l) throws TdsException {
        writeInt((int) l);
        writeInt((int) (l >> 32));
    }

    public void writeFloat(float f) throws TdsException {
        writeInt(Float.floatToIntBits(f));
    }

    public void writeDouble(double d) throws TdsException {
        writeLong(Double.doubleToLongBits(d));
    }

    public void writeBytes(byte[] b) throws TdsException {
        message.write(b, 0, b.length);
    }

    public void writeBytes(byte[] b, int off, int len) throws TdsException {
        message.write(b, off, len);
    }

    public void writeCollation(byte[] collation) throws TdsException {
        writeBytes(collation, 0, 5);
    }

    /** The string's bytes in the current converter, without a length. */
    public void writeString(String s) throws TdsException {
        writeBytes(converter.encode(s));
    }

    /** A 2-byte byte count, then the string in the current converter. */
    public void writeCharString(String s) throws TdsException {
        writeShortLength(converter.encode(s));
    }

    /** A 2-byte byte count, then the string in UTF-16LE. */
    public void writeUnicodeString(String s) throws TdsException {
        writeShortLength(s.getBytes(StandardCharsets.UTF_16LE));
    }

    /** A 4-byte byte count, then the string in the current converter. */
    public void writeTextString(String s) throws TdsException {
        writeLongLength(converter.encode(s));
    }

    /** A 4-byte byte count, then the string in UTF-16LE. */
    public void writeUnicodeTextString(String s) throws TdsException {
        writeLongLength(s.getBytes(StandardCharsets.UTF_16LE));
    }

    public void writeShortLengthBinaryStream(InputStream s, int length) throws TdsException {
        writeShortLength(readAll(s));
    }

    public void writeShortLengthTextStream(InputStream s, int length) throws TdsException {
        writeShortLength(converter.encode(new String(readAll(s), StandardCharsets.ISO_8859_1)));
    }

    public void writeShortLengthReader(Reader r, int length) throws TdsException {
        writeShortLength(converter.encode(readAll(r)));
    }

    public void writeLongLengthBinaryStream(InputStream s, int length) throws TdsException {
        writeLongLength(readAll(s));
    }

    public void writeLongLengthTextStream(InputStream s, int length) throws TdsException {
        writeLongLength(converter.encode(new String(readAll(s), StandardCharsets.ISO_8859_1)));
    }

    public void writeLongLengthReader(Reader r, int length) throws TdsException {
        writeLongLength(converter.encode(readAll(r)));
    }

    /**
     * A PLP value: the 8-byte total, the data as one chunk when not empty, and the 0 terminator.
     * The total is always the byte count written, whatever length the caller knew.
     */
    public void writePlpBytes(byte[] b, int length, boolean text) throws TdsException {
        writeLong(b.length);
        if (b.length > 0) {
            writeInt(b.length);
            writeBytes(b);
        }
        writeInt(0);
    }

    /** A PLP value of the string in the current converter. */
    public void writePlpString(String s, int length, boolean text) throws TdsException {
        writePlpBytes(converter.encode(s), length, text);
    }

    /** A PLP value of a stream: raw bytes, or with text set single-byte characters to encode. */
    public void writePlpStream(InputStream s, int length, boolean text) throws TdsException {
        byte[] data = readAll(s);
        writePlpBytes(text ? converter.encode(new String(data, StandardCharsets.ISO_8859_1)) : data, length, text);
    }

    public void writePlpReader(Reader r, int length, boolean text) throws TdsException {
        writePlpBytes(converter.encode(readAll(r)), length, text);
    }

    private void writeShortLength(byte[] b) throws TdsException {
        writeShort(b.length);
        writeBytes(b);
    }

    private void writeLongLength(byte[] b) throws TdsException {
        writeInt(b.length);
        writeBytes(b);
    }

    private static byte[] readAll(InputStream s) throws TdsException {
        try {
            return s.readAllBytes();
        } catch (IOException e) {
            throw new TdsException(TdsException.IO_FAILURE, false, e);
        }
    }

    private static String readAll(Reader r) throws TdsException {
        try {
            StringBuilder sb = new StringBuilder();
            char[] chunk = new char[4096];
            for (int n = r.read(chunk); n >= 0; n = r.read(chunk)) {
                sb.append(chunk, 0, n);
            }
            return sb.toString();
        } catch (IOException e) {
            throw new TdsException(TdsException.IO_FAILURE, false, e);
        }
    }
}
