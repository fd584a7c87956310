/*
 * Turns a key-values query answer into a list of KeyValMaps, one per matching target, by
 * transposing the received node tree. Child i of the root holds the values of key i for every
 * target, and value j of that child lands in map j. Callers then read maps by index with getMap or
 * getKeyValsFor, filter to the newest revisions with getLastRevisionOfList, or render the list as
 * JSON, XML or text.
 */
package ri.core.guru;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;

import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.container.MergeSort;
import ri.core.panel.Emit;
import ri.core.riri.RipNode;
import ri.core.riri.RiriStreamable;
import ri.core.web.CanJson;
import ri.core.web.CanXml;

 /**
 * Result of a Key-Value Query: a list of KeyValMaps, one per matching target.
 * The n queried keys correspond to the n value layers of the received node tree.
*/
public class KvqList extends ArrayList implements RiriStreamable,CanJson,CanXml {

  private int _ririLevel=1;  

  public KvqList() { super(); }

  /**
   * Example: keys [A, B] with children [[a1, a2], [b1, b2]] give maps {A=a1, B=b1} and {A=a2,
   * B=b2}. A count mismatch is only printed, and building continues with the children present.
   */
  public KvqList(List keys,RipNode root) {
    super();

	if(root==null)  return; 
	if(keys==null)  return;

    int kcnt=keys.size();
    int rcnt=root.getCnt();
    if(kcnt!=rcnt) {
	  System.out.println("*ERROR*: KvqList constr rcvd "+kcnt+" keys and "+rcnt+" values.  These should be equal!");
    }

    Iterator iter=root.children(); 
	int whichKey=0;
	while(iter.hasNext()) {
	  Object ob=iter.next();
      // A null child is skipped, but whichKey still advances so later children stay paired with
      // their own keys.
      if(ob==null) {
		System.out.println("*WARNING*: null RipItem in KvqList");
	  }
	  else if(ob instanceof RipNode) {
		RipNode ripi=(RipNode)ob;
		// Children beyond the number of keys are reported and ignored.
		if(whichKey<kcnt) {
		  Object keyname=keys.get(whichKey); 
		  List kids=ripi.getAsList();
		  int kidsCnt=kids==null?0:kids.size();
		  for(int whichObj=0;whichObj<kidsCnt;whichObj++) {
			KeyValMap kvm;
			// whichObj counts up from zero, so a new map is appended at the end of the list; a key
			// with fewer values than earlier keys leaves the later maps without it.
			if(whichObj>=size()) {
			  kvm=new KeyValMap();
			  add(whichObj,kvm);
			}
			else {
			  kvm=(KeyValMap)get(whichObj);
			  if(kvm==null) {
			    kvm=new KeyValMap();  
			    add(whichObj,kvm);
			  } 
			}  
			kvm.put(new KeyValPair(keyname,kids.get(whichObj)));  
		  }
		}
		else { 
          Emit.out("*WARNING*: Ignored Key #"+whichKey);
		}
      }
      else {
	    // A non-node child becomes a new map of its own, holding only the first key with the
	    // child's string form, however many keys were queried.
	    KeyValMap kvm=new KeyValMap();
		this.add(kvm);
	    kvm.put(new KeyValPair(keys.get(0),ob.toString()));  
      }  
	  whichKey++;	  
	}
  }

  public KvqList(KvqList src) { super(src); }

  /**
   * Returns one map's pairs as an array in key iteration order, optionally sorted by MergeSort; a
   * null slot gives null, and an index outside the list throws from ArrayList.get.
   */
  public KeyValPair[] getKeyValsFor(int which,boolean sorted) {
    KeyValMap m=(KeyValMap)get(which); 
    if(m==null) return null;
    int sz=m.size(); 
    KeyValPair[] kvpa=new KeyValPair[sz]; 
	int i=0;
    for(Iterator it=m.keys();it.hasNext();) {
      kvpa[i++]=m.get(it.next()); 
    } 
	if(sorted) MergeSort.sort(kvpa); 
	return kvpa;
  } 

	
  /*
    1. Build hash of each unique ri.sys.RevisionOf with the highest ri.sys.Cid it has
    2. Return the set of those Cids
	*/
	
	
	public static HashSet getLastRevisionOfCids(KvqList src) {
	  // A null source gives an empty set.
	  if(src==null) return new HashSet(0);
	  int listLen=src.size(); 
	  // Capacity is 1.5 times the list size, rounded, and never above 100: 40 entries give 60 and
	  // 200 give 100. It only sizes the map.
	  int hmapLen=Math.min((int)((listLen*1.5)+.5),100);  // initial capacity, capped at 100
	  HashMap revOfMap=new HashMap(hmapLen); 
	
	  // First Pass: keep the highest Cid for each RevisionOf
	
	  for(int i=0;i<listLen;i++) { 
	  	KeyValMap aMap=src.getMap(i);
	  	String aRevOf=aMap.getValFor("ri.sys.RevisionOf");  
	  	String aCid=aMap.getValFor("ri.sys.Cid");      
	  	if(revOfMap.containsKey(aRevOf)) {
	  	  String checkCid=revOfMap.get(aRevOf).toString();
	  	  // Cids compare as strings, lexicographically: for one RevisionOf with Cids "A9" and
	  	  // "B7", "B7" is kept.
	  	  if(checkCid.compareTo(aCid)<0) revOfMap.put(aRevOf,aCid);  // if existing record has older CID, replace it
	  	}
	  	else revOfMap.put(aRevOf,aCid);
	  }
	
	  // Second Pass: collect the retained Cids
	
	  HashSet cidSet = new HashSet((int)((revOfMap.size()*1.5)+.5));  
	  // The set holds one Cid for each distinct RevisionOf value.
	  Iterator keys=revOfMap.keySet().iterator();
	  while(keys.hasNext()) { 
	  	Object val=revOfMap.get(keys.next());
	  	cidSet.add(val); 
	  }
	  return cidSet;
	}

/**
 * @return the entries whose Cid is the last revision of their object.
 */
	public KvqList getLastRevisionOfList() { 
		HashSet cidSet=getLastRevisionOfCids(this);										
		if(cidSet==null) return this;
		int listLen=size();
		KvqList trimmed=new KvqList();
		// Keeps the original order; every entry whose Cid equals a retained one stays, so two
		// entries sharing a winning Cid both appear.
		for(int i=0;i<listLen;i++) { 
			KeyValMap aMap=getMap(i);
			String aCid=aMap.getValFor("ri.sys.Cid");
			if(cidSet.contains(aCid)) trimmed.add(aMap);
		}
		return trimmed;	
	}
	 

  public KeyValMap getMap(int i) {
    return (KeyValMap)get(i);  
  }

  public void ririOut(OutputStream out) throws IOException {
    throw new Error("Call To Unimplemented method: "+getClass().getName()+".ririOut()");
  }


  public void setRiriLevel(int level) {
    _ririLevel=level;  
  }


  /**
   * Each map's own toJson becomes one element of the array, in list order.
   */
  public Object toJson() {
    JSONArray allList=new JSONArray();
    Iterator iter=iterator();
    while(iter.hasNext()) {
      KeyValMap kvm=(KeyValMap)iter.next(); 
      allList.add(kvm.toJson()); 
    }
    return allList;
  }

  public String toXml() { 
	int cnt=size(); 
    StringBuffer sb=new StringBuffer();
	sb.append("<KvqList>");
	for(int i=0;i<cnt;i++) {
	  KeyValMap m=(KeyValMap)get(i);
      // Null slots are left out of the XML.
      if(m!=null) sb.append(m.toXml());
	}
	sb.append("</KvqList>");
    return sb.toString();
  }

  /**
   * Starts with the count, e.g. "2 Items,", then one bracketed map per slot, with null slots shown
   * as [null].
   */
  public String toString() {
    int cnt=size(); 
    StringBuffer sb=new StringBuffer();
    sb.append(Integer.toString(cnt));
    sb.append(" Items,");
    for(int i=0;i<cnt;i++) {
	  KeyValMap m=(KeyValMap)get(i);
	  if(m==null) {
        sb.append("[null]");
	  }
	  else {
        sb.append('[').append(m.toString()).append(']');
	  }
    } 
    return sb.toString();
  }
}
