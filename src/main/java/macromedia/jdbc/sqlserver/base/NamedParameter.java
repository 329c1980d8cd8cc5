package macromedia.jdbc.sqlserver.base;

/**
 * A parameter bound by name (without the leading @), with its JDBC type.
 */
public class NamedParameter {

    public final String name;

    private final int type;

    public NamedParameter(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
