/*
 * Supplies ConnectionInterface instances on request; each implementation decides how they are
 * built.
 */
package jp.dravovio.conint;

import java.sql.SQLException;

public interface ConnectionInterfaceSource
{
  public ConnectionInterface getConnectionInterface() throws SQLException;
}
