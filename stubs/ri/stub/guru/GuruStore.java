// Stand-in for the Guru server, which can't be had here (see GuruStandIn).
package ri.stub.guru;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ri.core.guru.Query;

/**
 * Stand-in for the Guru server (the real one can't be had here): the in-memory object store of
 * GuruStandIn. Each object is its attributes (key=val, in order) and its body. Saving assigns
 * ri.sys.Cid, ri.sys.CreationDate, ObjHash and ri.sys.RevisionOf; the revisions of one object
 * share ri.sys.RevisionOf (the Cid of the first one), and Cids rise in save order.
 */
public class GuruStore {

   public static final String CID = "ri.sys.Cid";
   public static final String REV_OF = "ri.sys.RevisionOf";
   public static final String CREATED = "ri.sys.CreationDate";
   public static final String OBSOLETED = "ri.sys.Obsoleted";

   /** One stored object. */
   public static class Obj {
      public LinkedHashMap<String, String> keys = new LinkedHashMap<String, String>();
      public byte[] body = new byte[0];
   }

   private final String _guruId;
   private long _cidCnt = 0;
   private final List<Obj> _objs = new ArrayList<Obj>();

   public GuruStore(String guruId) {
      _guruId = guruId;
   }

   public static String now() {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
   }

   /** A Cid is the 8-character Guru id and an 8-digit count, so later Cids sort higher. */
   private String newCid() {
      return _guruId + String.format("%08d", ++_cidCnt);
   }

   public synchronized Obj get(String cid) {
      for (Obj o : _objs) {
         if (cid != null && cid.equals(o.keys.get(CID))) return o;
      }
      return null;
   }

   /**
    * Saves an object. op "OS" saves a new revision: of the object its ri.sys.RevisionOf names, or
    * else of the stored object its ri.sys.Cid names, or else the first of a new object. "GC"
    * (clone) always starts a new object. "GS" stores the attributes as given (a Guru's own
    * transfer), replacing the object of the same Cid and filling only what is missing.
    */
   public synchronized Obj save(String op, Map<String, String> keys, byte[] body) {
      Obj o = new Obj();
      o.keys.putAll(keys);
      o.keys.remove(OBSOLETED);
      if (body != null) o.body = body;
      String oldCid = o.keys.get(CID);
      if (op.equals("GS")) {
         Obj old = get(oldCid);
         if (old != null) _objs.remove(old);
         if (oldCid == null) o.keys.put(CID, newCid());
         if (!o.keys.containsKey(CREATED)) o.keys.put(CREATED, now());
      } else {
         if (op.equals("GC")) {
            o.keys.remove(REV_OF);
         } else if (!o.keys.containsKey(REV_OF) && get(oldCid) != null) {
            o.keys.put(REV_OF, get(oldCid).keys.get(REV_OF));
         }
         o.keys.put(CID, newCid());
         o.keys.put(CREATED, now());
      }
      if (o.keys.get(REV_OF) == null) o.keys.put(REV_OF, o.keys.get(CID));
      o.keys.put("ObjHash", sha(o.body));
      _objs.add(o);
      return o;
   }

   public static String sha(byte[] ba) {
      try {
         StringBuilder sb = new StringBuilder();
         for (byte b : MessageDigest.getInstance("SHA").digest(ba)) sb.append(String.format("%02x", b));
         return sb.toString();
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * The objects a query selects. Each entry that holds '=' must match the object's value (a
    * missing key counts as ""); the entry without '=' is the sort field, read as Query reads it:
    * all (every match, in save order), last, hist:n (the last n) or max:n (the first n) of each
    * ri.sys.RevisionOf group. Obsoleted objects are seen only when obsoleted is true, and then
    * only they are.
    */
   public synchronized List<Obj> select(List<String> queryItems, boolean obsoleted) {
      String sortFld = "last";
      List<Obj> found = new ArrayList<Obj>();
      for (String item : queryItems) {
         if (item.indexOf('=') < 0) sortFld = item;
      }
      for (Obj o : _objs) {
         boolean ok = o.keys.containsKey(OBSOLETED) == obsoleted;
         for (String item : queryItems) {
            int pos = item.indexOf('=');
            if (ok && pos >= 0) {
               String val = o.keys.get(item.substring(0, pos));
               ok = item.substring(pos + 1).equals(val == null ? "" : val);
            }
         }
         if (ok) found.add(o);
      }
      int crit = new Query(new String[] { sortFld }).getSortCriteria();
      if (crit == Query.ALL) return found;

      // The groups in the order they first appear; each keeps its revisions in save order.
      LinkedHashMap<String, List<Obj>> groups = new LinkedHashMap<String, List<Obj>>();
      for (Obj o : found) {
         groups.computeIfAbsent(o.keys.get(REV_OF), k -> new ArrayList<Obj>()).add(o);
      }
      List<Obj> result = new ArrayList<Obj>();
      for (List<Obj> g : groups.values()) {
         int n = g.size();
         if (crit > 0) result.addAll(g.subList(0, Math.min(crit, n)));
         else result.addAll(g.subList(Math.max(0, n + crit), n));
      }
      return result;
   }
}
