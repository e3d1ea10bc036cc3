/*
 * Stand-in for Blackboard Learn's ConnectionManager: a JDBC connection to Learn's database from
 * the system properties bb.db.url, bb.db.user and bb.db.password, closed on release.
 */
package blackboard.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionManager {

  public static Connection getDefaultConnection() throws SQLException {
    return DriverManager.getConnection(
        System.getProperty("bb.db.url", "jdbc:postgresql://localhost:5432/test"),
        System.getProperty("bb.db.user", "postgres"),
        System.getProperty("bb.db.password", ""));
  }

  public static void releaseDefaultConnection(Connection conn) throws SQLException {
    conn.close();
  }
}
