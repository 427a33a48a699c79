/*
 * Implements ConnectionInterfaceSource over DriverManager, with each interface owning a single
 * lazily opened Connection. All interfaces from one source share its URL and settings map. Table
 * names are ignored, and the Object-taking calls act only when given that interface's own
 * connection.
 */
package jp.dravovio.conint.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import jp.dravovio.conint.ConnectionInterface;
import jp.dravovio.conint.ConnectionInterfaceSource;

/**
 * The example's own source: each interface it gives opens one JDBC connection from url on first
 * use, with auto-commit off, and reads its parameters from settings.
 */
public class JdbcConnectionInterfaceSource implements ConnectionInterfaceSource
{
  private String url;
  private Map settings;

  public JdbcConnectionInterfaceSource(String url, Map settings)
  {
    this.url = url;
    this.settings = settings;
  }

  public ConnectionInterface getConnectionInterface()
  {
    // A new interface on each call, so each caller gets a separate connection.
    return new JdbcConnectionInterface();
  }

  public class JdbcConnectionInterface implements ConnectionInterface
  {
    /**
     * Stays null until the first getConnectionObject and keeps the closed Connection after close.
     */
    private Connection connection;

    public synchronized Object getConnectionObject() throws SQLException
    {
      if (connection == null)
      {
        connection = DriverManager.getConnection(url);
        // With auto-commit off, rows stay pending until commit or rollback on this interface.
        connection.setAutoCommit(false);
      }
      return connection;
    }

    public Object getConnectionObject(String tablename) throws SQLException
    {
      return getConnectionObject();
    }

    public Object getParameter(Object name)
    {
      return settings.get(name);
    }

    public Object getParameter(String tablename, Object name)
    {
      return getParameter(name);
    }

    public synchronized void close() throws SQLException
    {
      if (connection != null) { connection.close(); }
    }

    public void close(Object conobj) throws SQLException
    {
      // A non-member is ignored silently, and the same holds for commit and rollback below.
      if (isMember(conobj)) { close(); }
    }

    public synchronized void commit() throws SQLException
    {
      // Before any connection exists there is nothing to commit, so this does nothing.
      if (connection != null) { connection.commit(); }
    }

    public void commit(Object conobj) throws SQLException
    {
      if (isMember(conobj)) { commit(); }
    }

    public synchronized void rollback() throws SQLException
    {
      if (connection != null) { connection.rollback(); }
    }

    public void rollback(Object conobj) throws SQLException
    {
      if (isMember(conobj)) { rollback(); }
    }

    public synchronized boolean isMember(Object conobj)
    {
      // The check is by identity, and before the first connection even null is not a member.
      return connection != null && connection == conobj;
    }
  }
}
