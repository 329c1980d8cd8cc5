import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Connects through the driver, creates a table, inserts two rows, selects them and prints them.
 * Arguments: [url [user [password]]]; the defaults fit the SQL Server stand-in on its default port.
 */
public class DriverExample {
    public static void main(String[] args) throws SQLException {
        String url = args.length > 0 ? args[0] : "jdbc:macromedia:sqlserver://127.0.0.1:1433;databaseName=example";
        String user = args.length > 1 ? args[1] : "sa";
        String password = args.length > 2 ? args[2] : "secret";
        try (Connection conn = DriverManager.getConnection(url, user, password);
                Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE TABLE fruit (id INT PRIMARY KEY, name NVARCHAR(40), price DECIMAL(8,2))");
            try {
                int inserted = st.executeUpdate("INSERT INTO fruit VALUES (1, 'apple', 0.50), (2, 'pear', 0.75)");
                System.out.println(inserted + " rows inserted");
                try (ResultSet rs = st.executeQuery("SELECT id, name, price FROM fruit ORDER BY id")) {
                    while (rs.next()) {
                        System.out.println(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getBigDecimal(3));
                    }
                }
            } finally {
                st.executeUpdate("DROP TABLE fruit");
            }
        }
    }
}
