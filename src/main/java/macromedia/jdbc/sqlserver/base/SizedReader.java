package macromedia.jdbc.sqlserver.base;

import java.io.FilterReader;
import java.io.Reader;

/**
 * A Reader whose length in characters is known before it is read.
 */
public class SizedReader extends FilterReader {

    private final long length;

    public SizedReader(Reader in, long length) {
        super(in);
        this.length = length;
    }

    public long getLength() {
        return length;
    }
}
