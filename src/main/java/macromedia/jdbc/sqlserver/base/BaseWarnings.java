/*
 * Builds a chain of SQLWarning objects. Both add methods make a warning from a message code
 * through BaseExceptions and link it behind the head. getWarnings hands out the head, and clear
 * drops the whole chain.
 */
package macromedia.jdbc.sqlserver.base;

import java.sql.SQLWarning;

/**
 * Collects the SQLWarnings of a connection or a statement, in the order they arrive.
 */
public class BaseWarnings {

    private SQLWarning first;

    public void addWarning(int code, String[] args, String sqlState, int vendorCode) {
        add(new SQLWarning(BaseExceptions.getMessage(code, args), sqlState, vendorCode));
    }

    public void addWarningWithArgs(int code, String[] args) {
        // The message code also serves as the vendor code, and the SQL state is looked up for the
        // same code.
        add(new SQLWarning(BaseExceptions.getMessage(code, args), BaseExceptions.getSqlState(code), code));
    }

    private void add(SQLWarning warning) {
        if (first == null) {
            first = warning;
        } else {
            // setNextWarning walks to the end of the chain, so warnings stay in arrival order and
            // the first one remains the head.
            first.setNextWarning(warning);
        }
    }

    public SQLWarning getWarnings() {
        return first;
    }

    public void clear() {
        first = null;
    }
}
