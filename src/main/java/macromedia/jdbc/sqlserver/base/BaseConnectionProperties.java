package macromedia.jdbc.sqlserver.base;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The connection properties of one connection, taken from the URL and the Properties given to
 * connect. Names are case-insensitive.
 */
public class BaseConnectionProperties {

    private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public BaseConnectionProperties() {
    }

    /** Properties passed to connect win over the same names in the URL. */
    public BaseConnectionProperties(Map<String, String> fromUrl, Properties info) {
        values.putAll(fromUrl);
        if (info != null) {
            for (String name : info.stringPropertyNames()) {
                values.put(name, info.getProperty(name));
            }
        }
    }

    public String get(String key) {
        return values.get(key);
    }

    public Object put(String key, String value) {
        return values.put(key, value);
    }

    /** The value as an int, or the default when it is missing or not a number. */
    public int getInt(String key, int defaultValue) {
        String value = values.get(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public char[] getPasswordChars() {
        String password = values.get("password");
        return password == null ? new char[0] : password.toCharArray();
    }
}
