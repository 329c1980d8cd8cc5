package macromedia.jdbc.sqlserver.util;

/**
 * Internal consistency checks, active when the JVM runs with assertions enabled (-ea).
 */
public final class UtilDebug {

    private UtilDebug() {
    }

    public static void assertCondition(String message, boolean condition) {
        assert condition : message;
    }
}
