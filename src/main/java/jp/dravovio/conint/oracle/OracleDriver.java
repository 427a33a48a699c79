/*
 * Replaces Oracle's registered JDBC drivers with this subclass, so that connections opened through
 * DriverManager get fixed session date, time and timestamp formats. Loading the class runs the
 * registration, and connect configures each connection before handing it out.
 */
package jp.dravovio.conint.oracle;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;

public class OracleDriver extends oracle.jdbc.OracleDriver
{
  /**
   * Drivers under either Oracle class name are deregistered and this one is registered. Errors are
   * swallowed, so class loading never fails from here, even if registration stops partway.
   */
  static
  {
    try
    {
      Enumeration en = DriverManager.getDrivers();
      while(en.hasMoreElements())
      {
        Object obj = en.nextElement();
        String driverName = obj.getClass().getName();
        if (   "oracle.jdbc.OracleDriver".equals(driverName)
            || "oracle.jdbc.driver.OracleDriver".equals(driverName)
           )
        {
          DriverManager.deregisterDriver((Driver)obj);
        }
      }
      DriverManager.registerDriver(new OracleDriver());
    }
    catch(java.lang.RuntimeException e)
    {
    }
    catch(java.sql.SQLException e)
    {
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    Connection con = super.connect(url,info);
    // URL not handled by this driver
    if (con == null) { return null; }
    try
    {
      Statement s = con.createStatement();
      
      // Gives DATE a year-month-day, 24-hour text form, and gives times and timestamps three
      // fractional digits.
      s.execute("ALTER SESSION SET NLS_DATE_FORMAT='YYYY-MM-DD HH24:MI:SS'");
      s.execute("ALTER SESSION SET NLS_TIME_FORMAT='HH24:MI:SS.FF3'");
      s.execute("ALTER SESSION SET NLS_TIMESTAMP_FORMAT='YYYY-MM-DD HH24:MI:SS.FF3'");
      s.close();
    }
    catch(java.sql.SQLException | java.lang.RuntimeException e)
    {
      // The caller never gets the connection, so it is closed here, with its statement.
      try
      {
        con.close();
      }
      catch(java.sql.SQLException ce) { e.addSuppressed(ce); }
      throw e;
    }
    return con;
  }
  
}
