/*
 * Checks that loading OracleDriver registers it in DriverManager for Oracle thin URLs and that no
 * stock Oracle driver class stays registered. It also checks that the driver declines other URLs
 * and reports an unreachable server as SQLException.
 */
package jp.dravovio.conint.oracle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OracleDriverTest
{
  @BeforeAll
  static void load() throws Exception
  {
    // Loading the class by name runs its static initializer, which the tests rely on to register
    // the driver.
    Class.forName("jp.dravovio.conint.oracle.OracleDriver");
  }

  @Test
  void replacesTheStockDriversInDriverManager() throws SQLException
  {
    assertTrue(DriverManager.getDriver("jdbc:oracle:thin:@localhost:1521/XE") instanceof OracleDriver);
    for (Driver driver : Collections.list(DriverManager.getDrivers()))
    {
      String name = driver.getClass().getName();
      // The failing driver's class name is used as the assertion message.
      assertFalse(name.equals("oracle.jdbc.OracleDriver") || name.equals("oracle.jdbc.driver.OracleDriver"), name);
    }
  }

  @Test
  void connectLeavesOtherUrlsAndReportsUnreachableServers() throws Exception
  {
    Driver driver = DriverManager.getDriver("jdbc:oracle:thin:@localhost:1521/XE");
    // By the JDBC Driver contract, connect returns null for a URL the driver does not handle.
    assertNull(driver.connect("jdbc:h2:mem:other", new Properties()));
    int port;
    // Port 0 asks for a free port. The socket is closed at once, so nothing should be listening
    // when connect tries it.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    String url = "jdbc:oracle:thin:@//127.0.0.1:" + port + "/XE";
    assertThrows(SQLException.class, () -> driver.connect(url, new Properties()));
  }
}
