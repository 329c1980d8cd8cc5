package macromedia.jdbc.sqlserver.base;

import macromedia.jdbc.sqlserver.SQLServerColumn;

/**
 * The columns of one result (a COLMETADATA or ALTMETADATA set), numbered from 1.
 */
public class BaseColumns {

    private SQLServerColumn[] columns;

    private int added;

    private int visibleCount;

    /** Starts a set for the given slots; the columns follow through addColumn. */
    public void setColumns(SQLServerColumn[] columns) {
        this.columns = columns;
        added = 0;
    }

    public void addColumn(SQLServerColumn column) {
        columns[added++] = column;
    }

    /** Called once the table and flag information of every column is known. */
    public void finishColumnInfo() {
        visibleCount = 0;
        while (visibleCount < added && !columns[visibleCount].isHidden) {
            visibleCount++;
        }
    }

    public SQLServerColumn getColumn(int index) {
        return columns[index - 1];
    }

    /** The number of columns before the first hidden one: the columns a result set shows. */
    public int getVisibleCount() {
        return visibleCount;
    }
}
