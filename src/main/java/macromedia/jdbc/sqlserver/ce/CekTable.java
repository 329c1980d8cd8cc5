package macromedia.jdbc.sqlserver.ce;

/**
 * The column encryption keys a COLMETADATA token lists before its columns, by ordinal.
 */
public class CekTable {

    private final CekTableEntry[] entries;

    public CekTable(int size) {
        entries = new CekTableEntry[size];
    }

    public int getSize() {
        return entries.length;
    }

    public CekTableEntry getEntry(int ordinal) {
        return entries[ordinal];
    }

    public void setEntry(int ordinal, CekTableEntry entry) {
        entries[ordinal] = entry;
    }
}
