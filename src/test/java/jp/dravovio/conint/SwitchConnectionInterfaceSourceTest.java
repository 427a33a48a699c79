/*
 * Tests the routing source from Example.source(), in which AUDIT is mapped to its own JDBC source
 * over the archive database and every other table falls back to a default source over the main
 * database. JUnit makes a new instance for each test, so each test gets a fresh source and routing
 * interface from the field initializer and constructor. The after-each hook then closes whatever
 * interface the field holds. The tests expect connections to open lazily, stay cached per
 * database, and have commit, rollback, close and membership calls reach the right database.
 */
package jp.dravovio.conint;

import static jp.dravovio.conint.example.Example.insert;
import static jp.dravovio.conint.example.Example.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import jp.dravovio.conint.example.Example;
import jp.dravovio.conint.example.JdbcConnectionInterfaceSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SwitchConnectionInterfaceSourceTest
{
  private SwitchConnectionInterfaceSource source = Example.source();
  private ConnectionInterface conint;

  SwitchConnectionInterfaceSourceTest() throws SQLException
  {
    // Only the routing interface is made here; objectCallsReachOnlyTheOwner expects no default
    // interface to be created before a connection is requested.
    conint = source.getConnectionInterface();
  }

  @AfterEach
  void close() throws SQLException
  {
    // objectCallsReachOnlyTheOwner replaces conint, so this closes that test's own interface.
    conint.close();
  }

  @Test
  void sourceGivesMappedTablesTheirOwnInterfaceAndOthersARoutingOne() throws SQLException
  {
    // AUDIT is a key in the source map, so its mapped interface is expected to come back as is;
    // ORDERS is not, so a routing interface is expected.
    assertTrue(source.getConnectionInterface("AUDIT") instanceof JdbcConnectionInterfaceSource.JdbcConnectionInterface);
    assertTrue(source.getConnectionInterface("ORDERS") instanceof SwitchConnectionInterfaceSource.SwitchConnectionInterface);
  }

  @Test
  void defaultConnectionIsMadeOnceAndServesUnlistedTables() throws SQLException
  {
    Object con = conint.getConnectionObject();
    assertSame(con, conint.getConnectionObject());
    // An unlisted table shares the one default connection instead of getting its own.
    assertSame(con, conint.getConnectionObject("ORDERS"));
    assertEquals("main database", conint.getParameter("name"));
    assertEquals("main database", conint.getParameter("ORDERS", "name"));
  }

  @Test
  void mappedTableUsesItsOwnSourceAndKeepsIt() throws SQLException
  {
    Object con = conint.getConnectionObject("AUDIT");
    assertSame(con, conint.getConnectionObject("AUDIT"));
    // The AUDIT connection comes from the archive source, so it differs from the default one.
    assertNotSame(con, conint.getConnectionObject());
    assertEquals("archive database", conint.getParameter("AUDIT", "name"));
  }

  @Test
  void commitAndRollbackReachBothDatabases() throws SQLException
  {
    Object orders = conint.getConnectionObject("ORDERS");
    Object audit = conint.getConnectionObject("AUDIT");
    insert(orders, "ORDERS", "kept");
    insert(audit, "AUDIT", "kept");
    conint.commit();
    insert(orders, "ORDERS", "undone");
    insert(audit, "AUDIT", "undone");
    // The rollback drops only the rows inserted since the commit, so each database is expected to
    // keep just "kept".
    conint.rollback();
    assertEquals(List.of("kept"), names(orders, "ORDERS"));
    assertEquals(List.of("kept"), names(audit, "AUDIT"));
  }

  @Test
  void commitGoesOnPastAFailingInterfaceThenThrows() throws SQLException
  {
    Connection orders = (Connection)conint.getConnectionObject("ORDERS");
    Object audit = conint.getConnectionObject("AUDIT");
    insert(audit, "AUDIT", "kept");
    // Closing the ORDERS connection makes its commit fail, while AUDIT is still open.
    orders.close();
    assertThrows(SQLException.class, conint::commit);
    // Had the failed commit stopped before AUDIT, this rollback would discard "kept"; seeing it
    // survive shows AUDIT was committed despite the ORDERS failure.
    conint.rollback(audit);
    assertEquals(List.of("kept"), names(audit, "AUDIT"));
  }

  @Test
  void closeClosesEveryInterfaceMadeAndNeedsNone() throws SQLException
  {
    // This interface never opened a connection, and closing it is expected not to throw.
    source.getConnectionInterface().close();
    Connection orders = (Connection)conint.getConnectionObject();
    Connection audit = (Connection)conint.getConnectionObject("AUDIT");
    conint.close();
    assertTrue(orders.isClosed());
    assertTrue(audit.isClosed());
  }

  @Test
  void objectCallsReachOnlyTheOwner() throws SQLException
  {
    // A one-element array lets the lambda below count how many default interfaces it hands out.
    int[] made = {0};
    ConnectionInterfaceSource main = new JdbcConnectionInterfaceSource(Example.MAIN_URL, Map.of());
    ConnectionInterfaceSource counted = () -> { made[0]++; return main.getConnectionInterface(); };
    Map sourcemap = Map.of("AUDIT", new JdbcConnectionInterfaceSource(Example.ARCHIVE_URL, Map.of()));
    conint = new SwitchConnectionInterfaceSource(counted, sourcemap).getConnectionInterface();
    Object stranger = new Object();
    assertFalse(conint.isMember(stranger));
    // A membership check against a foreign object must not create the default interface.
    assertEquals(0, made[0]);

    Connection orders = (Connection)conint.getConnectionObject();
    Connection audit = (Connection)conint.getConnectionObject("AUDIT");
    assertTrue(conint.isMember(orders) && conint.isMember(audit));
    insert(orders, "ORDERS", "one");
    insert(audit, "AUDIT", "one");
    // Only AUDIT is committed. The rollback of ORDERS then undoes its uncommitted "one". AUDIT's
    // uncommitted "two" stays visible on its own connection, giving ["one", "two"].
    conint.commit(audit);
    insert(audit, "AUDIT", "two");
    conint.rollback(orders);
    assertEquals(List.of(), names(orders, "ORDERS"));
    assertEquals(List.of("one", "two"), names(audit, "AUDIT"));
    conint.close(audit);
    assertTrue(audit.isClosed());
    assertFalse(orders.isClosed());

    // For an object no database owns, the routing interface throws instead of ignoring it as
    // JdbcConnectionInterface does.
    assertThrows(SQLException.class, () -> conint.close(stranger));
    assertThrows(SQLException.class, () -> conint.commit(stranger));
    assertThrows(SQLException.class, () -> conint.rollback(stranger));
  }
}
