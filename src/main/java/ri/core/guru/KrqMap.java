/*
 * Holds the answer to a key-range query as a HashMap from each queried key to what came back for
 * it, normally a List of strings. The two-argument constructor pairs the key list with the root
 * node's children by position. getListFor and getListAsCsv read one key back, and toJson, toXml
 * and toString render the whole map, in HashMap iteration order.
 */
package ri.core.guru;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONObject;

import ri.core.container.MergeSort;
import ri.core.container.QuickList;
import ri.core.riri.RipNode;
import ri.core.riri.RiriStreamable;
import ri.core.web.CanJson;
import ri.core.web.CanXml;
import ri.core.web.XmlHelper;
import ri.core.web.json.JsonUtil;

 /*
 Map from each queried key to the list of values received for it.
 Note: this class can use a lot of memory; KvqList is more efficient.
*/
public class KrqMap extends HashMap implements RiriStreamable,CanJson,CanXml {

  private int _ririLevel=1;  



  public KrqMap() { super(); }

  /**
   * The i-th key gets the i-th child: a node child becomes a List of its string values, and any
   * other child is stored as it is. A null keys list or root leaves the map empty.
   */
  public KrqMap(List keys,RipNode root) { 
    super(); 

    if(root==null) return;   
    if(keys==null) return;

    int kcnt=keys.size();
    int rcnt=root.getCnt();
    int cnt=kcnt;
	// On a count mismatch the error is printed and only the smaller count is used, e.g. 3 keys and
	// 2 children map just the first two keys.
	if(kcnt!=rcnt) {
	  System.out.println("ERROR: KrqMap constr rcvd "+kcnt+" keys and "+rcnt+" values.  These should be equal!");
	  if(kcnt<rcnt) 
	    cnt=kcnt;
	  else 
	    cnt=rcnt;
	} 

	for(int i=0;i<cnt;i++) {
      Object key=keys.get(i);
	  Object child=root.getChild(i); 
	  if(child instanceof RipNode) {
	    RipNode ripi=(RipNode)child;
	    ripi.getCnt();
        String[] kids=ripi.getAsStringArray(); 		
        int kidsLen=kids==null?0:kids.length;
	    List list=new ArrayList(kidsLen);
	    // The list is stored before being filled; a key repeated in keys keeps only the value from
	    // its last position.
	    put(key,list);
	    for(int j=0;j<kidsLen;j++) {
          list.add(kids[j]); 
	    }
	  }
	  else {
        put(key,child); 
	  }
	}
  }

  /**
   * A missing key gives "". Elements are joined with commas and null ones become empty fields: [a,
   * null, b] builds "a,,b," and the trailing comma is cut to give "a,,b".
   */
  public String getListAsCsv(String key,boolean sorted) {
    List list=getListFor(key,sorted);
    if(list==null) return "";
    Iterator iter=list.iterator();
    StringBuffer sb=new StringBuffer();
    while(iter.hasNext()) {
      Object ob=iter.next();
      if(ob==null) {
        sb.append(',');
        continue;
      }
      sb.append(ob.toString()).append(',');
    }
    int len=sb.length(); 
    if(len>0) sb.deleteCharAt(len-1);
    return sb.toString();
  }

  /**
   * A stored List is returned as the same object, so a caller's changes show in the map; a
   * non-list value is wrapped, on every call, in a fresh one-element QuickList of its string form.
   */
  public List getListFor(String key,boolean sorted) {
    Object ob=get(key);
    if(ob==null) return null;                      // note: returns null if no value was received for key
    if(ob instanceof List) {
      List list=(List)ob;
      if(sorted) {
        MergeSort.sort(list);
      }
      return list;
    }
    return new QuickList(ob.toString());           // single value wrapped as a list
  }

  public void ririOut(OutputStream out) throws IOException {
    throw new Error("Call To Unimplemented method: "+getClass().getName()+".ririOut()");
  }

  public void setRiriLevel(int level) {
    _ririLevel=level;  
  }
  /**
   * Comma-joined with no trailing separator; null elements leave empty fields.
   */
  private String stringIt(List list) {
    StringBuffer sb=new StringBuffer();
    Iterator it=list.iterator();
    if(it.hasNext()) {
      Object ob=it.next();
      if(ob!=null) sb.append(ob.toString());
    }
    while(it.hasNext()) {
      Object ob=it.next();
      sb.append(',');
      if(ob!=null) sb.append(ob.toString());
    }
    return sb.toString();
  }

  /**
   * Every value goes through getListFor, so a single stored value becomes a one-element JSON
   * array.
   */
  public Object toJson() {
    JSONObject jso=new JSONObject();
    Iterator iter=keySet().iterator();
    while(iter.hasNext()) {
      String key=iter.next().toString();
      List list=getListFor(key,false);
      jso.put(key,JsonUtil.toJsonArray(list));
    }
    return jso;
  }

  /**
   * Emits a key element followed by a val element for each entry; list values go through
   * XmlHelper.list and a null value gives an empty val.
   */
  public String toXml() { 
    StringBuffer sb=new StringBuffer();
    Iterator it=keySet().iterator(); 
    sb.append("<KrqMap>");
    while(it.hasNext()) {
      Object key=it.next();
      Object val=get(key);
  	  sb.append("<key>").append(key).append("</key>");
	  sb.append("<val>");
      if(val instanceof List) sb.append(XmlHelper.list((List)val));
	  else if(val==null) sb.append("");
      else sb.append(val.toString());
      sb.append("</val>");
    } 
    sb.append("</KrqMap>"); 
    return sb.toString();
  }
  /**
   * Each entry appears as [values] with no key shown; a null value is written as null.
   */
  public String toString() {
    Iterator it=keySet().iterator(); 
    StringBuffer sb=new StringBuffer();
    while(it.hasNext()) {
      Object key=it.next();
      Object val=get(key);
      sb.append('[');
      if(val instanceof List) sb.append(stringIt((List)val)); 
      else if(val==null) sb.append("null");
      else sb.append(val.toString());
      sb.append(']');
    } 
    return sb.toString();
  }

}
