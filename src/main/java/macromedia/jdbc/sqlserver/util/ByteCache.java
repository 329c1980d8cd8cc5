package macromedia.jdbc.sqlserver.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataReader;

/**
 * Holds the bytes of a long value (image, varbinary(max), long character data) in memory. The
 * initial size is only a first allocation; the cache grows as bytes are written.
 */
public class ByteCache {

    private byte[] data;

    private int length;

    /** True until the first reset; a new cache needs no reset before its first value. */
    public boolean isNew = true;

    /** Set when the stream handed out by getInputStream has been closed. */
    public boolean released = true;

    public ByteCache(int size) {
        data = new byte[Math.max(size, 16)];
    }

    /** Empties the cache for the next value. The mode is the reuse kind the callers pass (2). */
    public void reset(int mode) {
        length = 0;
        isNew = false;
        released = true;
    }

    private void ensure(long end) {
        if (end > data.length) {
            data = Arrays.copyOf(data, (int) Math.max(end, (long) data.length * 2));
        }
        if (end > length) {
            length = (int) end;
        }
    }

    /** Writes len bytes at offset and returns the number written. */
    public int write(long offset, byte[] bytes, int off, int len) throws TdsException {
        ensure(offset + len);
        System.arraycopy(bytes, off, data, (int) offset, len);
        return len;
    }

    public void writeByte(long offset, byte b) throws TdsException {
        ensure(offset + 1);
        data[(int) offset] = b;
    }

    /** Reads len bytes from the reader into the cache at offset and returns the number read. */
    public long writeFromReader(long offset, SQLServerByteOrderedDataReader reader, int len) throws TdsException {
        ensure(offset + len);
        reader.readBytes(data, (int) offset, len);
        return len;
    }

    public long getLength() {
        return length;
    }

    public byte[] getBytes() {
        return Arrays.copyOf(data, length);
    }

    /** A stream over the cached bytes; closing it releases the cache for reuse. */
    public InputStream getInputStream() {
        released = false;
        return new ByteArrayInputStream(data, 0, length) {
            @Override
            public void close() throws IOException {
                released = true;
            }
        };
    }
}
