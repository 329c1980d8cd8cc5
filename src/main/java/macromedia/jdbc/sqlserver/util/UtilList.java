package macromedia.jdbc.sqlserver.util;

import java.util.ArrayList;

/**
 * A list of objects (e.g. the table names of a TABNAME token).
 */
public class UtilList {

    private final ArrayList<Object> items = new ArrayList<>();

    public void add(Object o) {
        items.add(o);
    }

    public Object get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }
}
