/*
 * Connects through DriverManager to the broker on the port passed as the first argument and
 * refills the fruit table with two rows through one prepared statement. It then prints each row as
 * id, name and price, separated by spaces. StatementTest runs it and requires exactly that printed
 * text.
 */
package example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/** The README's example: connects to the stand-in broker at the port given, writes two rows and prints them. */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    String url = "jdbc:openlink://localhost:" + args[0] + "/SVT=H2/DATABASE=example";
    try (Connection c = DriverManager.getConnection(url, "sa", "pw"); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE IF NOT EXISTS fruit (id INT PRIMARY KEY, name VARCHAR(20), price DECIMAL(6,2))");
      // Emptying the table first lets reruns against a table that already exists insert ids 1 and
      // 2 again without primary key clashes.
      s.executeUpdate("DELETE FROM fruit");
      PreparedStatement ins = c.prepareStatement("INSERT INTO fruit VALUES (?, ?, ?)");
      Object[][] rows = {{1, "apple", "0.50"}, {2, "pear", "0.75"}};
      for (Object[] r : rows) {
        ins.setInt(1, (Integer) r[0]);
        ins.setString(2, (String) r[1]);
        ins.setBigDecimal(3, new java.math.BigDecimal((String) r[2]));
        ins.executeUpdate();
      }
      ResultSet rs = s.executeQuery("SELECT id, name, price FROM fruit ORDER BY id");
      while (rs.next())
        System.out.println(rs.getInt(1) + " " + rs.getString("name") + " " + rs.getBigDecimal(3));
    }
  }
}
