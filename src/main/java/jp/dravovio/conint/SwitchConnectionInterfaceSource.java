/*
 * Routes database work to different ConnectionInterfaceSource objects by table name, and falls
 * back to a default source for names missing from the map. The outer getConnectionInterface()
 * returns a fresh SwitchConnectionInterface. That object lazily obtains and caches one default
 * interface, plus one interface per mapped table name, using the outer class's two fields. The
 * no-argument close, commit and rollback visit the default interface and then every cached one.
 * Their per-object variants act only on the first interface whose isMember accepts the object. The
 * default interface is guarded by the inner instance's monitor and the per-table cache by the
 * map's own monitor.
 */
package jp.dravovio.conint;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SwitchConnectionInterfaceSource implements ConnectionInterfaceSource
{
  private ConnectionInterfaceSource defaultsource;
  /**
   * Maps table name to ConnectionInterfaceSource; values are cast without checks. The reference is
   * stored as given, so later changes by the caller affect routing.
   */
  private Map sourcemap;
  
  public SwitchConnectionInterfaceSource(ConnectionInterfaceSource defaultsource, Map sourcemap)
  {
    this.defaultsource = defaultsource;
    this.sourcemap = sourcemap;
  }
  
  /**
   * Each call yields a new switch with an empty cache; nothing is obtained from any source until a
   * method needs it.
   */
  public ConnectionInterface getConnectionInterface() throws SQLException
  {
    return new SwitchConnectionInterface();
  }

  /**
   * Unlike the inner method of the same name, a mapped source's result is returned directly and
   * not cached. An unmapped name gets a whole new switch instead.
   */
  public ConnectionInterface getConnectionInterface(String tablename) throws SQLException
  {
    ConnectionInterfaceSource src = (ConnectionInterfaceSource)sourcemap.get(tablename);
    if (src == null) { return getConnectionInterface(); }
    return src.getConnectionInterface();
  }
  
  public class SwitchConnectionInterface implements ConnectionInterface
  {
    /**
     * Null until getConnectionInterface() first runs; close, commit, rollback and isMember never
     * create it.
     */
    private ConnectionInterface defaultconint;
    /**
     * Table name to interface. Only names found in sourcemap are stored; unmapped names go to the
     * default and never enter this map.
     */
    private Map conintmap = new HashMap();

    public Object getConnectionObject()
            throws SQLException
    {
      // The first call here creates the default interface through defaultsource.
      return getConnectionInterface().getConnectionObject();
    }

    public Object getConnectionObject(String tablename)
            throws SQLException
    {
      return getConnectionInterface(tablename).getConnectionObject();
    }
    
    public Object getParameter(Object key) throws SQLException
    {
      return getConnectionInterface().getParameter(key);
    }
    
    public Object getParameter(String tablename, Object key) throws SQLException
    {
      return getConnectionInterface(tablename).getParameter(key);
    }

    /**
     * Every interface is tried even after one fails. Only the exception from the last failing
     * interface in iteration order is rethrown. For example, if the default and table B fail but
     * table A succeeds, B's exception is thrown.
     */
    public void close() throws SQLException
    {
      SQLException exception = null;
      synchronized(this)
      {
        if (defaultconint != null)
        {
          try
          {
            defaultconint.close();
          }
          catch(SQLException e) { exception = e; }
        }
      }
      // The instance lock is released before this one is taken, so the two locks are never held
      // together here.
      synchronized(conintmap)
      {
        Iterator i = conintmap.values().iterator();
        while(i.hasNext())
        {
          ConnectionInterface conint = (ConnectionInterface)i.next();
          try
          {
            conint.close();
          }
          catch(SQLException e) { exception = e; }
        }
      }
      if (exception != null) { throw exception; }
    }

    /**
     * The default is checked first, and then cached interfaces in HashMap iteration order. The
     * first that claims the object closes it and its exception propagates. The chosen interface is
     * called while its guarding lock is held.
     */
    public void close(Object conobj) throws SQLException
    {
      synchronized(this)
      {
        if (   defaultconint != null
            && defaultconint.isMember(conobj)
           )
        {
          try
          {
            defaultconint.close(conobj);
          }
          catch(SQLException e) 
          {
            throw e;
          }
          return;
        }
      }
      synchronized(conintmap)
      {
        Iterator i = conintmap.values().iterator();
        while(i.hasNext())
        {
          ConnectionInterface conint = (ConnectionInterface)i.next();
          if (conint.isMember(conobj))
          {
            try
            {
              conint.close(conobj);
            }
            catch(SQLException e) 
            {
              throw e;
            }
            return;
          }
        }
      }
      // Also reached when no interface has been created yet.
      throw new SQLException("unknown connection object");
    }
    

    /**
     * Same aggregation as close(): a failure in one interface does not stop the remaining ones
     * from being committed.
     */
    public void commit() throws SQLException
    {
      SQLException exception = null;
      synchronized(this)
      {
        if (defaultconint != null)
        {
          try
          {
            defaultconint.commit();
          }
          catch(SQLException e) { exception = e; }
        }
      }
      synchronized(conintmap)
      {
        Iterator i = conintmap.values().iterator();
        while(i.hasNext())
        {
          ConnectionInterface conint = (ConnectionInterface)i.next();
          try
          {
            conint.commit();
          }
          catch(SQLException e) { exception = e; }
        }
      }
      if (exception != null) { throw exception; }
    }

    /**
     * Routes the commit exactly as close(Object) routes a close.
     */
    public void commit(Object conobj) throws SQLException
    {
      synchronized(this)
      {
        if (   defaultconint != null
            && defaultconint.isMember(conobj)
           )
        {
          try
          {
            defaultconint.commit(conobj);
          }
          catch(SQLException e) 
          {
            throw e;
          }
          return;
        }
      }
      synchronized(conintmap)
      {
        Iterator i = conintmap.values().iterator();
        while(i.hasNext())
        {
          ConnectionInterface conint = (ConnectionInterface)i.next();
          if (conint.isMember(conobj))
          {
            try
            {
              conint.commit(conobj);
            }
            catch(SQLException e) 
            {
              throw e;
            }
            return;
          }
        }
      }
      throw new SQLException("unknown connection object");
    }

    /**
     * Same aggregation as close(): every interface is rolled back, and the last failure is
     * rethrown.
     */
    public void rollback() throws SQLException
    {
      SQLException exception = null;
      synchronized(this)
      {
        if (defaultconint != null)
        {
          try
          {
            defaultconint.rollback();
          }
          catch(SQLException e) { exception = e; }
        }
      }
      synchronized(conintmap)
      {
        Iterator i = conintmap.values().iterator();
        while(i.hasNext())
        {
          ConnectionInterface conint = (ConnectionInterface)i.next();
          try
          {
            conint.rollback();
          }
          catch(SQLException e) { exception = e; }
        }
      }
      if (exception != null) { throw exception; }
    }

    /**
     * Routes the rollback exactly as close(Object) routes a close.
     */
    public void rollback(Object conobj) throws SQLException
    {
      synchronized(this)
      {
        if (   defaultconint != null
            && defaultconint.isMember(conobj)
           )
        {
          try
          {
            defaultconint.rollback(conobj);
          }
          catch(SQLException e) 
          {
            throw e;
          }
          return;
        }
      }
      synchronized(conintmap)
      {
        Iterator i = conintmap.values().iterator();
        while(i.hasNext())
        {
          ConnectionInterface conint = (ConnectionInterface)i.next();
          if (conint.isMember(conobj))
          {
            try
            {
              conint.rollback(conobj);
            }
            catch(SQLException e) 
            {
              throw e;
            }
            return;
          }
        }
      }
      throw new SQLException("unknown connection object");
    }

    /**
     * Consults only interfaces already created, so it is false for everything before first use.
     */
    public boolean isMember(Object conobj)
    {
      synchronized(this)
      {
        if (   defaultconint != null
            && defaultconint.isMember(conobj)
           )
        {
          return true;
        }
      }
      synchronized(conintmap)
      {
        Iterator i = conintmap.values().iterator();
        while(i.hasNext())
        {
          ConnectionInterface conint = (ConnectionInterface)i.next();
          if (conint.isMember(conobj)) { return true; }
        }
      }
      return false;
    }

    public ConnectionInterface getConnectionInterface() throws SQLException
    {
      // Creating under the instance lock makes concurrent first callers share one default. If the
      // source throws, the field stays null and the next call retries.
      synchronized(this)
      {
        if (defaultconint == null)
        {
          defaultconint = defaultsource.getConnectionInterface();
        }
        return defaultconint;
      }
    }

    /**
     * Lookup order is cache, then source map, then default. A mapped name such as "orders" reaches
     * its source once and is then served from the cache.
     */
    public ConnectionInterface getConnectionInterface(String tablename) throws SQLException
    {
      synchronized(conintmap)
      {
        ConnectionInterface conint = (ConnectionInterface)conintmap.get(tablename);
        if (conint != null) { return conint; }
        ConnectionInterfaceSource src = (ConnectionInterfaceSource)sourcemap.get(tablename);
        if (src != null)
        {
          conint = src.getConnectionInterface();
          conintmap.put(tablename,conint);
          return conint;
        }
      }
      // Called after leaving the conintmap block, so the map lock is not held while the instance
      // lock is taken.
      return getConnectionInterface();
    }

  }

}
