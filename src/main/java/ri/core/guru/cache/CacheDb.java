package ri.core.guru.cache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ri.core.container.KeyValPair;
import ri.core.container.OrderedSet;
import ri.core.dbase.DbaseUtil;
import ri.core.guru.Query;
import ri.core.panel.Emit;
import ri.core.riri.RiriSep;
import ri.core.util.StringManip;

/** This class encapsulates the DataBase that is used locally.
  *
  */

public class CacheDb {
  private String _dbName;
  private Connection _sqlConnection = null;
  private Statement _sqlStatement = null;

    /** This OrderedSet keeps track of column names present in the table.
      * This is used to determine appropriate position in query statements
      * for Guru keys (and so on).
      */
  private OrderedSet<String> _columns = null; // keeps track of column names
      /** This is used to reduce to a minimum the String instances of column names for speed */
  private static HashMap _canonicalNames=new HashMap();

  public CacheDb(String dbaseName) {
    if (dbaseName == null) {
      dbaseName = "localGuruCache.sqlite";
    }
    _dbName = dbaseName;
  }

  public void open(boolean verbose) throws ClassNotFoundException, SQLException {
    // open() must be called before any query. The one Statement is reused for every call.
    _sqlConnection = DbaseUtil.doConnectTo("sqlite", null, false, _dbName, null, null, verbose);
    _sqlStatement = _sqlConnection.createStatement();
    if (verbose) {
      Emit.out("Local Guru cache: connectioned to database '"+_dbName+"'");
    }
  }

  public void close() {
    if (_sqlConnection == null)
      return;

    try {
      _sqlConnection.close();
    } catch (Exception ignore){}
    // Clearing both fields makes isOpen() false. Errors from close are ignored.
    _sqlConnection = null;
    _sqlStatement = null;
  }

  public boolean isOpen() {
    if (_sqlConnection != null)
      return true;
    else
      return false;
  }

  public List performQueryUsing(String selectQuery) throws SQLException{
    ArrayList results = new ArrayList();
    ResultSet rs = null;
    String[] ans;
    try {
      rs = _sqlStatement.executeQuery(selectQuery);
      ResultSetMetaData rsmd = rs.getMetaData();
      int cnt = rsmd.getColumnCount();

      // Each row becomes a String[] in column order. Rows keep the ResultSet order.
      while (rs.next()) {
        ans = new String[cnt];
        results.add(ans);
        for (int i=0 ;i<cnt;i++){
          ans[i] = rs.getString(i+1);
        }
      }
      return results;
    } finally {
      try {
        if (rs != null)
          rs.close();
      } catch (Exception ignore) {}
    }
  }

  /** Escapes single quotes for use inside an SQL string literal */
  private static String quoteSql(String s) {
    // String.valueOf turns null into the text "null". For example, it's becomes it''s.
    return String.valueOf(s).replace("'", "''");
  }

  /** Wraps a column name in double quotes for use as an SQL identifier */
  private static String quoteSqlIdentifier(String s) {
    // For example, a"b becomes "a""b".
    return "\"" + String.valueOf(s).replace("\"", "\"\"") + "\"";
  }

  /**
   * Entries are joined with AND, e.g. a=1 and b=x give "a"='1' AND "b"='x'. The sort field is not
   * included, and an empty query gives "".
   */
  public static String getSqlStringFor(Query query) {
    StringBuffer sb = new StringBuffer();
    int cnt = query.getEntryCnt();
    for (int i=0; i<cnt; i++) {
      String entry = query.getEntry(i);
      // append an 'AND' if needed
      if (i>0)
        sb.append(" AND ");

      String key = KeyValPair.getKeyFor(entry);
      String val = KeyValPair.getValueFor(entry);
      sb.append(quoteSqlIdentifier(key)).append("='").append(quoteSql(val)).append("'");
    }
    return sb.toString();
  }

  public List getListOfMatchingObjects(Query query, boolean useCid) throws SQLException{
    ArrayList results = new ArrayList();
    ResultSet rs = null;
    try {
      String keyname = (useCid ? "ri_sys_Cid" : "ObjHash");
      String where = getSqlStringFor(query);
      String selectQuery = "SELECT "+keyname+" FROM keyvals"+
                  (where.length() == 0 ? "" : " WHERE "+where);
      rs = _sqlStatement.executeQuery(selectQuery);
      while (rs.next()) {
        results.add(rs.getString(1));
      }
      return results;
    } finally {
      try {
        if (rs != null)
          rs.close();
      } catch (Exception ignore) {}
    }
  }

  public void setGob(String hashname, File gobFile) {
  }

  /** Loads the attributes file into the database unless the Cid is already present. */
  public void setGat(String cid, File gatFile) {
    if (!isOpen()) {
      Emit.out("Guru cache: attempted to access closed database. Ignored");
      return;
    }
    boolean gotSomething = false;
    String query = null;
    try {
      if (_columns == null) {
        initTable();
      }

      ResultSet rs = null;
      try {
        query = "SELECT ri_sys_Cid FROM keyvals WHERE ri_sys_Cid='"+ quoteSql(cid) +"'";
        rs = _sqlStatement.executeQuery(query);

        if (rs == null)
          gotSomething = false;
        else {
          // Any row with this Cid means the file was loaded before, so it is not inserted again.
          boolean hasNext = rs.next();
          if (hasNext) {
            gotSomething = true;
          } else {
            gotSomething = false;
          }
        }
      } finally {
        try {
          if (rs != null)
            rs.close();
        } catch (Exception ignore) {}
      }
      if (gotSomething)
        return;

      loadIn(gatFile); // not in the database yet, so load it in

    } catch (Exception e) {
      Emit.out("DbCache: Error in query ["+query+"]: "+e);
      e.printStackTrace();
    }
  }

  private void loadIn(File gatFile) throws SQLException{
    if (_columns == null) {
      initTable();
    }

    HashMap guruKeys = null;
    try {
      guruKeys = readGat(gatFile, false);
    } catch (Exception e) {
      Emit.out("Unable to open attributes file: " + gatFile.getName());
      return;
    }
    int guruKeysLen = (guruKeys == null ? 0 : guruKeys.size());
    if (guruKeysLen == 0) {
      Emit.out("DbCache. Warning: attributes file " + gatFile.getName() +" had no entries.");
      return;
    }

    ArrayList newColumns = null;

    /* first prepare a cleaned up hashmap whose keys are correct names for the database's columns
     * and whose values are the corresponding values.
    */

    HashMap cleanedGuruKeys = new HashMap();
    Iterator iter = guruKeys.keySet().iterator();
    while (iter.hasNext()) {
      String key = (String)iter.next();
      Object val = guruKeys.get(key);
      // Dots become underscores and double quotes are removed, so ri.sys.Cid matches the column
      // ri_sys_Cid.
      key = cleanKeyname(key);
      if (key == null)
        continue; // no usable keyname so skip

      // Canonical names make keys that differ only in case reuse the spelling already used for a
      // column.
      key = getCanonicalNameFor(key);

      cleanedGuruKeys.put(key, val);

      if (!_columns.contains(key)) {
        if (newColumns == null){
          newColumns = new ArrayList();
        }
        newColumns.add(key);
      }
    }
    // now add the new columns
    int len = (newColumns == null?0:newColumns.size());
    for (int i=0;i<len;i++) {
      String newColName = newColumns.get(i).toString();
      // Columns are added before the insert is built so the placeholder count matches the table's
      // column count.
      _sqlStatement.executeUpdate("ALTER TABLE keyvals ADD COLUMN "+quoteSqlIdentifier(newColName));
      _columns.add(newColName);
    }
    if (newColumns != null)
      newColumns.clear();

    int dbColCnt = _columns.size();
    guruKeysLen = cleanedGuruKeys.size();

    StringBuffer sbPrepStmt = new StringBuffer("insert into keyvals values (");

    // For the nine initial columns this builds "insert into keyvals values (?,?,?,?,?,?,?,?,?);".
    for (int i=0; i<dbColCnt; i++) {
      sbPrepStmt.append('?');
      if (i != dbColCnt-1)
        sbPrepStmt.append(',');
    }
    sbPrepStmt.append(");");

    PreparedStatement prep =_sqlConnection.prepareStatement(sbPrepStmt.toString());

    // speed up inserting data
    try {
      // This setting is never reset, so it stays in effect for the rest of the connection.
      _sqlStatement.executeUpdate("PRAGMA synchronous = OFF;");
    } catch (Exception ignore) {
      // ignore
    }
    // The row is committed as one transaction. Autocommit is turned back on after the commit.
    _sqlConnection.setAutoCommit(false);
    Iterator keynamesIter = cleanedGuruKeys.keySet().iterator();
    while (keynamesIter.hasNext()) {
      String key = (String)keynamesIter.next();
      String val = (String)cleanedGuruKeys.get(key);
      if (val == null)
        val = "<NO-VALUE>";
      if ((key != null) && (val != null)) {
        // The insert has no column list, so the _columns order must match the table's order. JDBC
        // parameters start at 1.
        int ndx = _columns.getIndexFor(key);
        if (ndx >= 0)
          prep.setString(ndx+1, val);
      }
    }
    // Each attributes file gives exactly one row.
    prep.addBatch();

    try {
      prep.executeBatch();
    } catch (Exception e) {
      System.out.println("Error executing batch command: "+e);
      System.out.println("   PREP=["+StringManip.clean(prep.toString().getBytes(),0,-1,-1) +"]");
      e.printStackTrace();
    } finally {
      prep.close();
    }
    _sqlConnection.commit();
    _sqlConnection.setAutoCommit(true);
  }

  private void initTable() throws SQLException{
    if (_columns == null) {
      String initialKeylist = "size,ri_sys_Title,ri_sys_Name,ri_sys_ObjClass," +
                      "ri_sys_CreationDate,ri_sys_Cid,"+
                      "ri_sys_RevisionOf, ri_sys_Obsoleted, ObjHash";
      // An existing table is kept. Its columns, including ones added in earlier runs, are then
      // read from its metadata.
      _sqlStatement.executeUpdate( "create table if not exists keyvals ("+ initialKeylist +");");
      _columns = new OrderedSet();
      ResultSet rs = null;
      try {
        rs = _sqlStatement.executeQuery( "select * from keyvals");
        ResultSetMetaData rsmd = rs.getMetaData();
        int cnt = rsmd.getColumnCount();
        for (int i = 0; i < cnt; i++){
          String columnName = rsmd.getColumnName(i+1);
          _columns.add(columnName);
          // Existing column names are registered first, so later keys in other cases map to them.
          getCanonicalNameFor(columnName);
        }
      } finally {
        try {
          if (rs != null)
            rs.close();
        } catch (Exception ignore) {}
      }
    } // table already inited
  }

  // holds raw bytes of a GAT file
  private static final int ATTR_BUFF_SIZE = 10000;
  /**
   * This buffer is shared by every call. At most ATTR_BUFF_SIZE bytes are read, in one read call.
   */
  private static byte[] _attrBuff = new byte[ATTR_BUFF_SIZE];

  private static HashMap readGat(File gatFile, boolean caseSensitiveKeys) throws IOException{
    HashMap guruKeys = null;
    InputStream din = null;
    try {
      din = new BufferedInputStream(new FileInputStream(gatFile));
      // An empty file gives -1, so the loop is skipped and the map stays empty.
      int cnt = din.read(_attrBuff);
      if (cnt == ATTR_BUFF_SIZE) {
        Emit.out(">>WARNING: extremely large attributes file: "+gatFile.getAbsolutePath() +". Only the first "+ ATTR_BUFF_SIZE +" bytes read");
      }
      String key = null;
      StringBuffer sb = new StringBuffer();
      guruKeys = new HashMap(32, 0.9f);
      byte b;
      String val;
      for (int i=0; i<cnt; i++) {
        // A key ends at the first '='; later '=' bytes stay in the value. Each byte becomes one
        // char. For example, a=1<28>b=2<28> gives a:1 and b:2.
        b = _attrBuff[i];
        // entries end at a record (28) or group (29) separator, or at the end of the data
        if ((b == '=') && (key == null)) {
          key = sb.toString();
          sb.setLength(0);
        } else if ((b == RiriSep.SEP1) ||
                   (b == RiriSep.SEP2) ||
                   (i == cnt-1)) {
          if ((b != RiriSep.SEP1) && (b != RiriSep.SEP2))
            sb.append((char)b); // the last byte of the data ends the value, not replaces it
          val = sb.toString();
          // A missing key is stored as "(null)" and an empty value as "<NO-VALUE>". For a repeated
          // key, the later value replaces the earlier one.
          if ((key == null) || (key.length() == 0))
            key = "(null)";
          if (!caseSensitiveKeys)
            key = getCanonicalNameFor(key);
          if ((val == null) || (val.length() == 0))
            val = "<NO-VALUE>";

          guruKeys.put(key, val);
          sb.setLength(0);
          key = null;
        } else
          sb.append((char)b);
      }
    } finally {
      try {
        din.close();
      } catch (Exception e) {}
    }
    return guruKeys;
  }
  
  /** Returns the canonical (i.e. same) object for repeated calls to this method.
    * This is used to reduce String garbage collection.
    * For each String, we store two keys, one for the actual string,
    * and another for the upper-case version.
    */
  public static String getCanonicalNameFor(String rawKey) {
    // The key must not be null. The first spelling seen wins: after "Size", "size" also gives
    // "Size", through the upper-case entry.
    rawKey = rawKey.trim();
    String canonicalKey = (String)_canonicalNames.get(rawKey);
    if (canonicalKey == null)
      canonicalKey = (String)_canonicalNames.get(rawKey.toUpperCase());
    if (canonicalKey == null) {
      _canonicalNames.put(rawKey, rawKey);
      _canonicalNames.put(rawKey.toUpperCase(), rawKey);
      canonicalKey = rawKey;
    }
    return canonicalKey;
  }

  /** Cleans up a key name, and returns it as a string */
  private static String cleanKeyname(String key) {
    if (key == null)
      return null;
    String cleaned = key.toString();
    // The pattern is a regex, so the dot is escaped to match literally.
    cleaned = cleaned.replaceAll("\\.","_");
    cleaned = cleaned.replaceAll("\"","");
    return cleaned;
  }

}
