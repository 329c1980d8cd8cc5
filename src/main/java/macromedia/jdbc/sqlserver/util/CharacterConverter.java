package macromedia.jdbc.sqlserver.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Converts between characters and the bytes of one code page, e.g. the code page of a column's
 * collation, or UTF-16LE for the national types.
 */
public class CharacterConverter {

    private final Charset charset;

    private final int bytesPerChar;

    public CharacterConverter(Charset charset) {
        this.charset = charset;
        this.bytesPerChar = Math.round(charset.newEncoder().maxBytesPerChar());
    }

    /**
     * The converter for a Windows code page number; 1200 is UTF-16LE and 65001 UTF-8. A code page
     * Java does not know falls back to windows-1252.
     */
    public static CharacterConverter forCodePage(int codePage) {
        String name;
        switch (codePage) {
            case 1200:
                return new CharacterConverter(StandardCharsets.UTF_16LE);
            case 65001:
                return new CharacterConverter(StandardCharsets.UTF_8);
            case 932:
                name = "windows-31j";
                break;
            case 936:
                name = "GBK";
                break;
            case 949:
                name = "x-windows-949";
                break;
            case 950:
                name = "x-windows-950";
                break;
            case 874:
                name = "x-windows-874";
                break;
            case 437:
            case 850:
                name = "IBM" + codePage;
                break;
            default:
                name = "windows-" + codePage;
                break;
        }
        Charset cs;
        try {
            cs = Charset.forName(name);
        } catch (RuntimeException ex) {
            cs = Charset.forName("windows-1252");
        }
        return new CharacterConverter(cs);
    }

    /** 1 for single-byte code pages; otherwise the most bytes one character can take. */
    public int getBytesPerChar() {
        return bytesPerChar;
    }

    public String decode(byte[] bytes, int offset, int length) throws TdsException {
        return new String(bytes, offset, length, charset);
    }

    /**
     * Decodes length bytes into chars at charOffset and returns the number of chars written; more
     * chars than fit is a protocol fault.
     */
    public int toChars(byte[] bytes, int offset, int length, char[] chars, int charOffset) throws TdsException {
        String s = new String(bytes, offset, length, charset);
        if (s.length() > chars.length - charOffset) {
            throw new TdsException(TdsException.PROTOCOL, false);
        }
        s.getChars(0, s.length(), chars, charOffset);
        return s.length();
    }

    /** Encodes s; a character the code page cannot hold fails with message 6011. */
    public byte[] encode(String s) throws TdsException {
        try {
            ByteBuffer b = charset.newEncoder().encode(CharBuffer.wrap(s));
            byte[] out = new byte[b.remaining()];
            b.get(out);
            return out;
        } catch (CharacterCodingException ex) {
            throw new TdsException(6011, false, ex);
        }
    }

    /** Encodes s; the byte count is also returned in length[0]. */
    public byte[] encodeWithLength(String s, int[] length) throws TdsException {
        byte[] b = encode(s);
        length[0] = b.length;
        return b;
    }

    public Reader getReader(InputStream in) {
        return new InputStreamReader(in, charset);
    }

    public CharDecoder getDecoder() {
        return new CharDecoder(charset);
    }

    /**
     * Reads length bytes of this code page from in and gives them back as UTF-16LE bytes, the form
     * character streams are kept in.
     */
    public InputStream wrapStream(InputStream in, int length) throws IOException {
        byte[] raw = in.readNBytes(length);
        return new ByteArrayInputStream(new String(raw, charset).getBytes(StandardCharsets.UTF_16LE));
    }
}
