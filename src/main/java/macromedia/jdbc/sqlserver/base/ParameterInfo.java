package macromedia.jdbc.sqlserver.base;

import macromedia.jdbc.sqlserver.util.CharacterConverter;

/**
 * One parameter of a statement: its declared JDBC type, length, scale and name, the converter for
 * its text, and its value.
 */
public class ParameterInfo {

    public String name;

    public int jdbcType;

    public int length;

    public int scale;

    public CharacterConverter converter;

    private BaseDataValue value;

    /** Whether a type was declared for the parameter (set with a type, or registered as output). */
    private boolean typed;

    public void setValue(BaseDataValue value, boolean typed) {
        this.value = value;
        this.typed = typed;
    }

    public BaseDataValue getValue() {
        return value;
    }

    public boolean isTyped() {
        return typed;
    }
}
