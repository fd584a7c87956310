package ri.core.guru;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.container.ListRiriStreamable;
import ri.core.riri.RiriSep;
import ri.core.riri.RiriStreamable;
import ri.core.util.Csv;

/** Container object so one can keep constraints (including range and order) for querying.
  * Constraints consist of key=val paris, while the range and order is specified by sort
  * instructions:<p>
  *
  * "All" means to list out all matching entries without sorting and without regard to
  * groupings. This is just the <code>ALL</code> constant (0).<p>
  *
  * "Last" means to list out only the last entry of each matching grouping. This is a
  * negative number. Use the constant <code>LAST</code> (-1).<p>
  *
  * "Hist" means to list out only last few entries for each matching grouping. This is a
  * negative number. Use <code>-n</code> for listing the last history of size N.<p>
  *
  * "Any" means to list any entry from each matching grouping. This is a
  * positive number (it is actually the number within each grouping, starting at 1). 
  *
  */
public class Query implements RiriStreamable {
  /**
   * Negative values below LAST ask for a history, so -1 always means "last" and never a history of
   * one.
   */
  public static final int LAST=-1;
  public static final int ALL=0;

  protected String _sortFld = null;
  protected int _ririLevel = 1;
  private ListRiriStreamable _list = new ListRiriStreamable();

  public Query() {
    super();
  }

  /** Constructor for use with just an array of keys, plus an optional
    * string-encoded sort 
    */
  public Query(String[] sa) {
    super();
    if (sa==null)
      return;

    // The last element is the sort field only if KeyValPair finds no key in it. Otherwise it is
    // one more constraint. An empty array gives cnt=-1, so nothing is added and the sort field
    // stays null.
    int cnt = sa.length-1;
    for (int i=0; i<cnt; i++) {
      add(new KeyValPair(sa[i]));
    }
    if (cnt>=0) {
      KeyValPair kvp = new KeyValPair(sa[cnt]);
      if (kvp.getKey() == null)
        _sortFld = sa[cnt]; // only sortfld
      else
        add(kvp);
    }
  }

  /** Constructor for use with just an array of keys with the desired
    * sort criteria
    */
  public Query(String[] sa, int sortCriteria) {
    super();

    // A null array counts as empty. The sort field is set after all constraints are added.
    int cnt = (sa==null ? 0 : sa.length);
    for (int i=0; i<cnt; i++) {
      add(new KeyValPair(sa[i]));
    }
    setSortCriteria(sortCriteria);
  }

  /** Constructor for use with a comma-separated string, using the LAST
    * sort criteria
   */
  public Query(String csvKeyVals) {
    this(csvKeyVals, LAST);
  }

  /** Constructor for use with a comma-separated string with the desired
    * sort criteria
   */
  public Query(String csvKeyVals, int sortCriteria) {
    super();

    String[] sa = Csv.toArray(csvKeyVals);
    int cnt = (sa==null ? 0 : sa.length);
    for (int i=0; i<cnt; i++) {
      add(new KeyValPair(sa[i]));
    }
    setSortCriteria(sortCriteria);
  }

  /** Constructor for use with a key=val map with the desired
   * sort criteria
   */
  public Query(KeyValMap kvm, int sortCriteria) {
    super();

    if (kvm != null) {
      Iterator iter = kvm.keys();
      while (iter.hasNext()){
        Object key = iter.next();
        // The map's values are stored, not its keys. This goes straight to the list, so add()'s
        // null check and any subclass override of add() are skipped.
        _list.add(kvm.get(key));
      }
    }
    setSortCriteria(sortCriteria);
  }

  /** Adds a Key=Val pair constraint. Null is ignored. */
  public void add(Object ob){

    if (ob==null)
      return;

    _list.add(ob);
  }

  public String[] getAsStringArray() {
    String[] sa = null;
    int len = _list.size();
    // An empty query gives a zero-length array, never null.
    sa = new String[len];
    for (int i=0;i<len;i++) {
      sa[i] = _list.get(i).toString();
    }
    return sa;
  }

  /** Returns this Query as Hash-table of KeyValPair.
   * The same KeyValPair may appear with different keyvals.
   */
  public KeyValMap getAsKeyValMap() {
    KeyValMap kvm = new KeyValMap();
    int len = _list.size();
    for (int i=0;i<len;i++) {
      // Every entry must be a KeyValPair, or this cast throws.
      kvm.put((KeyValPair)_list.get(i));
    }
    return kvm;
  }

  public int getEntryCnt() {
    return _list.size();
  }

  public String getEntry(int which) {
    // An out-of-range index gives null instead of an exception.
    try {
      return _list.get(which).toString();
    } catch (Exception e) {
      return null;
    }
  }

  public void add(String key, String val){
    add(new KeyValPair(key, val));
  }

  /** Returns an int value of the string specifiction (to the right) of the specified string index.
    * This is used internally for extracting the number within an arbitrary sort string.
    */
  private int getIntValForStringIndex(int loc) {
    if (_sortFld == null)
      return Query.LAST;
    if (loc >= _sortFld.length())
      return Query.LAST;

    // The rest of the string is trimmed and parsed, e.g. "hist: 5" gives 5. Text that is not a
    // number gives LAST.
    try {
      String s = _sortFld.substring(loc);
      return Integer.parseInt(s.trim());
    } catch (Exception e) {
      return Query.LAST;
    }
  }

  /** Returns the current sort criteria as an integer.
    * "Last" is indicated by LAST
    * "All" is indicated by 0
    * "Hist" is indicated by a negative number
    * "Any" is indicated by a positive number
    */
  public int getSortCriteria() {
    if (_sortFld == null)
      return Query.LAST;
  
    if (_sortFld.equalsIgnoreCase("last"))
        return Query.LAST;
    if (_sortFld.equalsIgnoreCase("all"))
      return Query.ALL;
    // Tags are matched case-insensitively anywhere in the string, in the order max, hist, any.
    // "max:4" gives 4 and "hist:3" gives -3.
    String sortFieldString = _sortFld.toLowerCase();
    String param = "max:";
    int loc = sortFieldString.indexOf(param);
    if (loc >= 0)
      return getIntValForStringIndex(loc + param.length());

    param = "hist:";
    loc = sortFieldString.indexOf(param);
    if (loc >= 0) {
      int val = getIntValForStringIndex(loc + param.length());
      // An already-negative value such as "hist:-2" is kept as -2. A parse failure gives LAST,
      // which also stays unchanged.
      if (val > 0)
        val = -val; // make it negative
      return val;
    }

    param = "any:";
    loc = sortFieldString.indexOf(param);
    if (loc >= 0) {
      return getIntValForStringIndex(loc + param.length());
    }

    return Query.LAST; // unknown string value. Don't bother reporting
  }

  @Override
  public void ririOut(OutputStream out) throws IOException {
    // The layout is the entries, then a separator, then the sort field.
    _list.ririOut(out);
    byte levelSepChar = RiriSep.getSepForLevel(_ririLevel);
    // This stores the "last" default in the object, so later calls also see "last".
    if (_sortFld == null)
      _sortFld = "last";
    out.write(levelSepChar);
    out.write(_sortFld.getBytes());
  }

  @Override
  public void setRiriLevel(int level) {
    _ririLevel = level;
    // The level is passed to the list so entries and the sort field use the same separator level.
    _list.setRiriLevel(level);
  }

  /**
   * This uses the given level rather than _ririLevel, and it does not default a null sort field to
   * "last".
   */
  public String getAsRiriString(int ririLevel) {
    StringBuffer sb = new StringBuffer();
      char levelSepChar = (char)RiriSep.getSepForLevel(ririLevel);

      Iterator iter = _list.iterator();
      while (iter.hasNext()){
        Object kvp = iter.next();
        if (kvp != null) {
          sb.append(levelSepChar);
          sb.append(kvp.toString());
        }
      }
//TODO should ALL be output?
      if (_sortFld != null){
        sb.append(levelSepChar);
        sb.append(_sortFld);
      }
    return sb.toString();
  }

  /** Sets the Query sort criteria. LAST may also be specified by the -1 constant,
    * while ALL may also be specified by using the 0 constant
    */
  public void setSortCriteria(int sortCriteria) {
    // LAST is tested before the negative case, so -1 becomes "last", not "hist:1". Other examples:
    // 5 becomes "max:5" and -3 becomes "hist:3", which getSortCriteria reads back as 5 and -3.
    if (sortCriteria == LAST)
      _sortFld = "last";
    else if (sortCriteria == ALL)
      _sortFld = "all";
    else if (sortCriteria > 0)
      _sortFld = "max:"+sortCriteria;
    else if (sortCriteria < 0)
      _sortFld = "hist:"+(-sortCriteria);
    else
      _sortFld = "last";
  }

  public Iterator iterator() {
    return _list.iterator();
  }

  /** Outputs this Query object as a comma-separated string. If useFullNames is false,
    * the key=val pairs are written via KeyValMap.getAbbrevKeyValString.
    */
  public String toCsvString(boolean useFullNames) {
    int cnt = _list.size();
    StringBuffer sb = null;
    String s = null;

    // With exactly one entry no buffer is built, and that entry's string is returned directly.
    if (cnt > 1)
      sb = new StringBuffer();

    for (int i=0; i<cnt; i++) {
      Object ob = _list.get(i);
      if (ob == null)
        continue;
      if (ob instanceof KeyValPair) {
        KeyValPair kvp = (KeyValPair)ob;
        if (useFullNames) {
          s = kvp.getKey() +"=" +kvp.getVal();
        } else {
          s = KeyValMap.getAbbrevKeyValString(kvp.getKey(), kvp.getVal(),false);
        }
      } else {
        s = ob.toString();
      }
        
      if (sb != null) {
        if (i>0)
          sb.append(",");
        sb.append(s);
      }
    }
    // Only the "all" sort criterion is written. All other criteria are left out of the CSV.
    if ((_sortFld != null) &&
        (_sortFld.equalsIgnoreCase("all"))) {
      if (sb != null) {
        sb.append(",all");
      } else {
        s = (s == null) ? "all" : s + ",all";
      }
    }

    if (sb != null)
      return sb.toString();
    else
      return s;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
      // The ASCII separator for the current level is used. A null sort field is left out, not
      // defaulted.
      String levelSep = RiriSep.getAsciiSepForLevel(_ririLevel);

      Iterator iter = _list.iterator();
      while (iter.hasNext()){
        Object kvp = iter.next();
        if (kvp != null) {
          sb.append(levelSep);
          sb.append(kvp.toString());
        }
      }
//TODO should ALL be output?
      if (_sortFld != null){
        sb.append(levelSep);
        sb.append(_sortFld);
      }
    return sb.toString();
  }
}
