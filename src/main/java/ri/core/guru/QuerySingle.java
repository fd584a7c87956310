package ri.core.guru;

import java.io.IOException;
import java.io.OutputStream;

import ri.core.container.KeyValPair;
import ri.core.panel.Emit;
import ri.core.riri.RiriSep;

/** Single-category version of search criteria, which queries
  * by Cid only, always with the "last" sort criteria.
  *
  */
public class QuerySingle extends Query {

  String _cid;

  public QuerySingle(String cid) {
    // The inherited list holds the one Cid entry and the sort field is "last", so the inherited
    // forms (riri string, CSV, array, map) carry the Cid too.
    super();

    _cid = cid; 
    super.add(new KeyValPair("ri.sys.Cid", cid));
    _sortFld = "last";
  }

  /** Disabled. Only the Cid is used. */
  @Override
  public void add(Object ob){
    // Adding is blocked so the inherited list keeps only the Cid entry.
    Emit.err("Error Call to QuerySingle.add("+ob+"): This call is disabled (ignored)");
  }

  /** Disabled. Only the Cid is used. */
  @Override
  public void add(String key, String val){
    Emit.err("Error Call to QuerySingle.add("+key+", "+val+"): This call is disabled (ignored)");
  }

  /** Always returns Query.LAST. */
  @Override
  public int getSortCriteria() {
    return Query.LAST;
  }

  @Override
  public void ririOut(OutputStream out) throws IOException {
    byte levelSepChar = RiriSep.getSepForLevel(_ririLevel);
    out.write(levelSepChar);
    // Unlike the base class, the separator comes before the Cid entry. A null cid makes getBytes
    // throw a NullPointerException.
    out.write("ri.sys.Cid=".getBytes());
    out.write(_cid.getBytes());
    out.write(levelSepChar);
    out.write("last".getBytes());
  }

  /** Disabled. Always Query.LAST. */
  @Override
  public void setSortCriteria(int sortCriteria) {
    // do nothing
  }

  @Override
  public String toString() {
    String levelSep = RiriSep.getAsciiSepForLevel(_ririLevel);
    return (levelSep+"ri.sys.Cid=" + _cid + levelSep + "last");
  }

}
