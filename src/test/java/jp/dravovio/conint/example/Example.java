/*
 * Builds the two-database routing source used by the tests and the demo. It also provides helpers
 * that insert and read NAME rows through a connection object passed as a plain Object. The main
 * method runs one committed and one rolled-back unit of work across both databases, prints what
 * survives, and shows that closing a foreign object raises SQLException.
 */
package jp.dravovio.conint.example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.dravovio.conint.ConnectionInterface;
import jp.dravovio.conint.SwitchConnectionInterfaceSource;

/**
 * Two H2 databases in one unit of work: ORDERS lives in the default database, AUDIT is mapped to
 * a second one.
 */
public class Example
{
  /**
   * H2 runs the INIT statement on each new connection, and IF NOT EXISTS lets later connections
   * reuse the table that is already there.
   */
  public static final String MAIN_URL = "jdbc:h2:mem:main;INIT=CREATE TABLE IF NOT EXISTS ORDERS(NAME VARCHAR(40))";
  public static final String ARCHIVE_URL = "jdbc:h2:mem:archive;INIT=CREATE TABLE IF NOT EXISTS AUDIT(NAME VARCHAR(40))";

  public static SwitchConnectionInterfaceSource source()
  {
    // Keys are table names; a table missing here is served by the default source given to the
    // constructor.
    Map sourcemap = new HashMap();
    sourcemap.put("AUDIT", new JdbcConnectionInterfaceSource(ARCHIVE_URL, Map.of("name", "archive database")));
    return new SwitchConnectionInterfaceSource(new JdbcConnectionInterfaceSource(MAIN_URL, Map.of("name", "main database")), sourcemap);
  }

  public static void insert(Object con, String table, String name) throws SQLException
  {
    // The table name is concatenated into the SQL and only the value is bound, so table must be a
    // known table name.
    try (PreparedStatement s = ((Connection)con).prepareStatement("INSERT INTO " + table + " (NAME) VALUES (?)"))
    {
      s.setString(1, name);
      s.executeUpdate();
    }
  }

  public static List<String> names(Object con, String table) throws SQLException
  {
    List<String> names = new ArrayList<>();
    // ORDER BY fixes the row order, so a test can expect ["one", "two"] no matter how rows were
    // inserted.
    try (Statement s = ((Connection)con).createStatement();
         ResultSet rs = s.executeQuery("SELECT NAME FROM " + table + " ORDER BY NAME"))
    {
      while (rs.next()) { names.add(rs.getString(1)); }
    }
    return names;
  }

  public static void main(String[] args) throws SQLException
  {
    ConnectionInterface conint = source().getConnectionInterface();
    Object orders = conint.getConnectionObject("ORDERS");
    Object audit = conint.getConnectionObject("AUDIT");
    insert(orders, "ORDERS", "order 1");
    insert(audit, "AUDIT", "order 1 placed");
    conint.commit();
    insert(orders, "ORDERS", "order 2");
    insert(audit, "AUDIT", "order 2 placed");
    // Only the first pair was committed, so both printed lists hold just the "order 1" entries.
    conint.rollback();
    System.out.println("main database ORDERS: " + names(orders, "ORDERS"));
    System.out.println("archive database AUDIT: " + names(audit, "AUDIT"));
    System.out.println("parameter name for AUDIT: " + conint.getParameter("AUDIT", "name"));
    try
    {
      // The routing interface owns no connection for a fresh Object and throws, which is printed
      // here.
      conint.close(new Object());
    }
    catch (SQLException e)
    {
      System.out.println("close(Object) of a foreign object: " + e);
    }
    conint.close();
  }
}
