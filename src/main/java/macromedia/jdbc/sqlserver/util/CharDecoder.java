package macromedia.jdbc.sqlserver.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes a value that arrives in slices: bytes of a character split between two slices are kept
 * until the next call.
 */
public class CharDecoder {

    private final CharsetDecoder decoder;

    private byte[] pending = new byte[0];

    CharDecoder(Charset charset) {
        decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    /**
     * Decodes length bytes into chars and returns the number of chars written. With flush set the
     * slice is the last one and the decoder is reset for the next value.
     */
    public int decode(byte[] bytes, int offset, int length, char[] chars, int charOffset, int charLength,
            boolean flush) throws TdsException {
        ByteBuffer in = ByteBuffer.allocate(pending.length + length);
        in.put(pending);
        if (length > 0) {
            in.put(bytes, offset, length);
        }
        in.flip();
        if (chars == null) {
            decoder.reset();
            pending = new byte[0];
            return 0;
        }
        CharBuffer out = CharBuffer.wrap(chars, charOffset, charLength);
        decoder.decode(in, out, flush);
        if (flush) {
            decoder.flush(out);
            decoder.reset();
        }
        pending = new byte[in.remaining()];
        in.get(pending);
        return out.position() - charOffset;
    }
}
