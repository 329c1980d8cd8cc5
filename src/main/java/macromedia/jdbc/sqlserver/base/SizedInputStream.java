package macromedia.jdbc.sqlserver.base;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An InputStream whose length is known before it is read (a stream given with its length).
 */
public class SizedInputStream extends FilterInputStream {

    private final long length;

    public SizedInputStream(InputStream in, long length) {
        super(in);
        this.length = length;
    }

    public long getLength() {
        return length;
    }
}
