package macromedia.jdbc.sqlserver.base;

import macromedia.jdbc.sqlserver.util.CharacterConverter;

/**
 * The declared length and code page of a character column.
 */
public class BaseColumnDescriptor {

    private final int length;

    private final CharacterConverter converter;

    public BaseColumnDescriptor(int length, CharacterConverter converter) {
        this.length = length;
        this.converter = converter;
    }

    public int getLength() {
        return length;
    }

    /** The column's converter, or the connection's when the column names no code page. */
    public CharacterConverter getConverter(CharacterConverter connectionConverter) {
        return converter != null ? converter : connectionConverter;
    }
}
