package jp.dravovio.conint;

import java.sql.SQLException;

/**
* <P>データベース接続のインターフェースです。JDBCの<code>Connection</code>と
* <code>Statement</code>へのアクセス手段を用意します。JDBCライブラリ以外の
* オプショナルな機能は提供しません。<P>
*
* @see Connection
* @see Statement
*/
public interface ConnectionInterface
{
  /**
  * <P>JDBCの<code>Connection</code>オブジェクトを返します。
  * データベースへの接続が確立していない場合にはデータベースへの接続を試みます。
  * <code>Connection</code>オブジェクトは<code>Statement</code>オブジェクトを
  * 生成する<code>Statement</code>へのアクセスオブジェクトを提供する等々、
  * JDBCの機能の一部を見渡しやすい形にまとめています。生のJDBCライブラリへの
  * 参照手段としても有効です。<P>
  *
  * @return JDBCの<code>Connection</code>オブジェクト
  * @exception SQLException データベースアクセス時のエラー
  */
  public Object getConnectionObject() throws SQLException;

  /**
  * <P>データベースの指定したテーブルを操作する<code>ConnectionInterface</code>の
  * <code>getConnectionObject()</code>と同じ動作をします。
  * <P>
  */
  public Object getConnectionObject(String tablename) throws SQLException;

  /**
  * <P>指定したキーに対応するパラメータを返します。<P>
  *
  * @exception SQLException データベースアクセス時のエラー
  */
  public Object getParameter(Object name) throws SQLException;
  
  /**
   * Like getParameter(Object), but asked of the interface that serves the given table.
   */
  public Object getParameter(String tablename, Object name) throws SQLException;

  /**
  * <P>JDBCの<code>Connection</code>をクローズします。在席の<code>Statement</code>の
  * <code>ResultSet</code>は全て<code>close()</code>されます。
  * <code>ConnectionInterface</code>はデータベースへの接続を保持していなくても
  * <code>close()</code>使用は可能です。その場合は何も行いません。
  * <P>
  *
  * @exception SQLException データベースアクセス時のエラー
  * @see Connection
  * @see Statement
  */
  public void close() throws SQLException;

  /**
   * Acts on the single connection object conobj only. The Switch implementation throws
   * SQLException when no interface it holds owns conobj.
   */
  public void close(Object conobj) throws SQLException;
  
  /**
  * <P>JDBCの<code>Connection</code>を<code>commit()</code>します。
  * <code>ConnectionInterface</code>はデータベースへの接続を保持していなくても
  * <code>commit()</code>使用は可能です。その場合は何も行いません。
  * <P>
  *
  * @exception SQLException データベースアクセス時のエラー
  * @see Connection
  */
  public void commit() throws SQLException;
  
  /**
   * Commits only conobj. The ownership rule is the same as for close(Object).
   */
  public void commit(Object conobj) throws SQLException;
  
  /**
  * <P>JDBCの<code>Connection</code>を<code>rollback()</code>します。
  * <code>ConnectionInterface</code>はデータベースへの接続を保持していなくても
  * <code>rollback()</code>使用は可能です。その場合は何も行いません。
  * <P>
  *
  * @exception SQLException データベースアクセス時のエラー
  * @see Connection
  */
  public void rollback() throws SQLException;
  
  /**
   * Rolls back only conobj. The ownership rule is the same as for close(Object).
   */
  public void rollback(Object conobj) throws SQLException;
  
  /**
   * Reports whether conobj belongs to this interface. The Switch implementation uses this to send
   * the object-taking close, commit and rollback to the owner.
   */
  public boolean isMember(Object conobj);
}
