package ri.core.dbase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import ri.core.panel.Emit;

/** Utility for database Statements and Queries
 */
public class DbaseUtil {

  private DbaseUtil() {} // not used, cannot instantiate


  /**
   * Special prep needed for sqlite on OS names starting with "os": points the sqlite driver
   * at "lsqlite.dll" in the current directory as the native lib
   */
  private static void doSpecialSqlitePrep() { // needed for sqlite
    String osname = System.getProperty("os.name");
    // Only applies when the lower-cased OS name starts with "os". Every other OS keeps whatever
    // sqlite properties are already set.
    if(osname != null && osname.toLowerCase().startsWith("os")) {
      String sqliteNativeLibPath = ".";                     // Path to the native sqlite lib
      String sqliteNativeLibName = "lsqlite.dll";           // Above lib name for the sqlite
      String origNativeLibPath = System.getProperty("org.sqlite.lib.path");
      // An unset property (null) counts as different, so it gets set and logged.
      if(!sqliteNativeLibPath.trim().equalsIgnoreCase(origNativeLibPath)) {
        // if property not set, or set to something else
        // then ensure correct name & path properties set
        System.setProperty("org.sqlite.lib.path",sqliteNativeLibPath); // set path of lib
        Emit.out( "Sqlite Native Library Path (org.sqlite.lib.path) changed to "+sqliteNativeLibPath+" (was "+origNativeLibPath+")");
      }
      String origNativeLibName = System.getProperty("org.sqlite.lib.name");
      if(!sqliteNativeLibName.equalsIgnoreCase(origNativeLibName)) {
        System.setProperty("org.sqlite.lib.name",sqliteNativeLibName); // set name of sqlite lib
        Emit.out( "Sqlite Native Library Name (org.sqlite.lib.name) changed to "+sqliteNativeLibName+" (was "+origNativeLibName+")");
      }
    }
  }


  /**
   * Connect to a SQLite file.
   */
  public static Connection doConnectToSqlite(String dbName, boolean verbose) throws SQLException, ClassNotFoundException {
    dbName = ( dbName == null ? "" : dbName.trim() ); // clean up parms
    // The properties must be set before the driver class is loaded below, since the driver reads
    // them when loading.
    doSpecialSqlitePrep(); // needed for sqlite
    String jdbcClassName = "org.sqlite.JDBC";
    Class.forName(jdbcClassName);
    String connectTo = "jdbc:sqlite:"+dbName;
    if(verbose) Emit.out( "Connect using: '"+connectTo+"' (driver="+jdbcClassName+")");
    return DriverManager.getConnection(connectTo);
  }


  /**
   * Connect to a Windows Access file.
   */
  public static Connection doConnectToAccess(String dbName, boolean verbose) throws SQLException, ClassNotFoundException {
    dbName = ( dbName == null ? "" : dbName.trim() ); // clean up parms
    String jdbcClassName = "sun.java.odbc.JdbcOdbcDriver";
    Class.forName(jdbcClassName);
    String connectTo = "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)}; DBQ="+dbName;
    if(verbose) Emit.out( "Connect using: '"+connectTo+"' (driver="+jdbcClassName+")");
    return DriverManager.getConnection(connectTo);
  }


  /**
   * Attempt to connect to an external database of type other than Access
   */
  public static Connection doConnectTo(String jdbcType, String ip, boolean isNonSqliteFile, String dbName, String login, String pwd, boolean verbose) throws SQLException, ClassNotFoundException {
    // Runs before the trimming, so it matches only "Access" in any case with no padding. The
    // literal as receiver lets a null type fall through.
    if("Access".equalsIgnoreCase(jdbcType)) return doConnectToAccess(dbName, verbose); // windows access route
    jdbcType = ( jdbcType == null ? "" : jdbcType.trim() ); // clean up parms
    ip = ( ip == null ? "" : ip.trim() ); // clean up parms
    dbName = ( dbName == null ? "" : dbName.trim() ); // clean up parms
    login = ( login == null ? "" : login.trim() ); // clean up parms
    pwd = ( pwd == null ? "" : pwd.trim() ); // clean up parms

    // known types map to their driver class; any other type is taken as the driver class name itself
    String jdbcClassName = null;
    if(jdbcType.equalsIgnoreCase("postgresql")) jdbcClassName = "org.postgresql.Driver";
    else if(jdbcType.equalsIgnoreCase("db2")) jdbcClassName = "COM.ibm.db2.jdbc.app.DB2Driver";
    else if(jdbcType.equalsIgnoreCase("sqlite")) {
      doSpecialSqlitePrep(); // needed for sqlite
      jdbcClassName = "org.sqlite.JDBC";
    }
    else if(jdbcType.equalsIgnoreCase("hsqldb")) jdbcClassName = "org.hsqldb.jdbcDriver";
    else jdbcClassName = jdbcType;

    if(jdbcClassName != null) Class.forName(jdbcClassName);
    else if(verbose) Emit.out( "Warning. doConnectTo(): Unknown JDBC Type: ["+jdbcType+"] Unable to load Driver.");

    StringBuffer connectTo = new StringBuffer();
    connectTo.append("jdbc:");
    // A driver class name as type names no subprotocol: dbName then holds it, e.g. "sqlite:/tmp/x.db"
    if(!jdbcClassName.equals(jdbcType)) connectTo.append(jdbcType).append(":");
    if(ip != null && ip.length() > 0) {
      connectTo.append("//");
      connectTo.append(ip);
      connectTo.append('/');
    }
    else if (isNonSqliteFile) {
      connectTo.append("file:");
    }
    connectTo.append(dbName);

    boolean hasLogin = login != null && login.length() > 0;
    boolean hasPwd = pwd != null && pwd.length() > 0;

    if(verbose) Emit.out( "Connect using: '"+connectTo+"' (driver="+jdbcClassName+")");
    // The credentials overload is used when either login or password is non-empty. The other one
    // is then passed as "".
    if(!hasLogin && !hasPwd) return DriverManager.getConnection(connectTo.toString());
    else return DriverManager.getConnection(connectTo.toString(), login, pwd);
  }

  
  /**
   * run SQL query and display results to terminal - useful for debugging
   * @param msg message to printed out, may be null if blank line desired
   * @param sqlStatement SQL statement for query
   * @param sqlQuery SQL code
   */
  public static void showResultsOfQuery(String msg, Statement sqlStatement, String sqlQuery) {
    Emit.out("--------------------------------");
    // Printed without a line end, so the query text follows on the same line.
    if(msg != null) Emit.outNoCr(msg);
    Emit.out(" Query: ["+sqlQuery+"]:");
    ResultSet resultSet = null;
    try {
      // issue query
      resultSet = sqlStatement.executeQuery(sqlQuery);
      ResultSetMetaData rsmd = resultSet.getMetaData();
      int colCnt = rsmd.getColumnCount();
      Emit.outNoCr("-->"+colCnt+" columns:");
      // JDBC column indexes are 1-based, up to and including colCnt.
      for (int colIdx=1; colIdx<=colCnt; colIdx++) Emit.outNoCr("\t"+rsmd.getColumnName(colIdx));
      Emit.out("");
      
      // capture results
      while (resultSet.next()) {
        for(int valIdx=1; valIdx<=colCnt; valIdx++) Emit.outNoCr("\t"+resultSet.getString(valIdx));
        Emit.out("");
      }
      Emit.out("--------------------------------");
    } 
    catch (SQLException e) { 
      Emit.out("Error in "+DbaseUtil.class.getName()+".showResultsOfQuery(): Unable to perform query ["+sqlQuery+"] because: "+e); 
      e.printStackTrace();
    } 
    finally { try { resultSet.close(); } catch (Exception ignoreEx) {} }
  }
  
  
  /**
   * run SQL query and display results to terminal - useful for debugging
   * @param msg message to printed out, may be null if blank line desired
   * @param sqlConnection SQL connection to produce SQL statement for query
   * @param sqlQuery SQL code
   */
  public static void showResultsOfQuery(String msg, Connection sqlConnection, String sqlQuery) {
    // Only a failure to create the statement is reported here. Query errors are reported inside
    // the overload.
    try (Statement statement = sqlConnection.createStatement()) { showResultsOfQuery(msg, statement, sqlQuery); }
    catch (SQLException e) { Emit.out("Error in "+DbaseUtil.class.getName()+".showResultsOfQuery(): Unable to create a dbase 'statement' (for query ["+sqlQuery+"]): "+e); }
  }


}
