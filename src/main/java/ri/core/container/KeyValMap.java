package ri.core.container;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONObject;

import ri.core.riri.RiriSep;
import ri.core.riri.RiriStreamable;
import ri.core.util.Csv;
import ri.core.util.StringManip;
import ri.core.web.CanJson;
import ri.core.web.CanXml;

/**
 * A simple map of KeyValPair objects, keyed by the key of each pair. It is similar to the java
 * utility class Properties.
 */
public class KeyValMap implements RiriStreamable, Serializable, CanJson, CanXml {

	// ///////////////////////////////////////////////////////////////////////
	// Attributes.
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Toggles whether this object checks references or values when comparing hashes and equality.
	 * If set to 'false' then it will be like a normal java object where a call to 'equals' checks
	 * to see if the references to the objects are the same. If set to 'true', then the objects will
	 * be compared based on the values inside, instead of the references of the objects. Also the
	 * hashcode returned will be constant for objects with the same content (instead of just based
	 * on the reference).
	 */
	private static boolean _comparesBasedOnValuesNotReferences = false;

	/** Ascii characters, 28 and 29 .. the "FS" and "GS" characters */
	private static final byte[] _sepArray_1c1d = new byte[] { RiriSep.SEP1, RiriSep.SEP2 };

	/**
	 * This object can set its level to create a hierarchy of levels when used in a RiriAtomCluster.
	 */
	protected int _ririLevel = 1;

	/**
	 * Maps each key to the KeyValPair holding it. A LinkedHashMap keeps insertion order, and
	 * re-putting an existing key replaces the pair but keeps its first position.
	 */
	private LinkedHashMap _map = null;

	// //////////////////////////////////////////////////////////////////////
	// Constructor
	// //////////////////////////////////////////////////////////////////////

	public KeyValMap() {
		initFrom(null, 0);
	}

	/** Create from a string array of Keys and Values */
	public KeyValMap(String[] sa) {
		initFrom(sa, 0);
	}

	/** Create from a string array of Keys and Values */
	public KeyValMap(String[] sa, boolean uppercaseTheKey) {
		// Each string is parsed as key=val, with the key uppercased when asked. A later entry with
		// the same key replaces an earlier one.
		initFrom(null, 0);
		int len = sa == null ? 0 : sa.length;
		for (int i = 0; i < len; i++) {
			this.put(new KeyValPair(sa[i], uppercaseTheKey));
		}
	}

	/** Create from a string array of Keys and Values, starting at the given 'startIndex' */
	public KeyValMap(String[] sa, int startIndex) {
		initFrom(sa, startIndex);
	}

	/**
	 * Create from a string (key=val) .. or from a CSV of entries in that format. Depending on the
	 * value of 'isCsv'.
	 */
	public KeyValMap(String s, boolean isCsv) {
		// Each CSV entry is parsed as key=val. Otherwise the whole string becomes a single pair.
		if (isCsv) initFrom(Csv.toArray(s), 0);
		else {
			initFrom(null, 0);
			this.put(new KeyValPair(s));
		}
	}

	/**
	 * Create from a string array of Keys and Values, starting at the given 'startIndex'. With
	 * 'doTrim' each key and value is trimmed.
	 */
	public KeyValMap(String[] sa, int startIndex, boolean doTrim) {
		initFrom(null, 0);
		int len = (sa == null) ? 0 : sa.length;
		for (int i = startIndex; i < len; i++) {
			KeyValPair kvp = new KeyValPair(sa[i]);
			String key = kvp.getKey(), val = kvp.getVal();
			if (doTrim) kvp = new KeyValPair(key == null ? null : key.trim(), val == null ? null : val.trim());
			this.put(kvp);
		}
	}

	/** Create from an array of KeyValPair objects. */
	public KeyValMap(KeyValPair[] kvpa) {
		initFrom(null, 0);
		int cnt = (kvpa == null) ? 0 : kvpa.length;
		for (int i = 0; i < cnt; i++) {
			this.put(kvpa[i]);
		}
	}

	public KeyValMap(byte[] gatFileBytes) {
		// Entries are split on the FS and GS separator bytes, then each is parsed as key=val.
		initFrom(Csv.toStringArray(gatFileBytes, _sepArray_1c1d), 0);
	}

	public KeyValMap(byte[] gatFile, int cnt) {
		initFrom(Csv.toStringArray(gatFile, cnt, _sepArray_1c1d), 0);
	}

	/**
	 * Create from a list of KeyValPair objects. Other entries are parsed from their string form;
	 * null entries are skipped.
	 */
	public KeyValMap(List list) {
		initFrom(null, 0);
		if (list == null) return;
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			Object ob = iter.next();
			if (ob == null) continue;
			if (ob instanceof KeyValPair) this.put((KeyValPair) ob);
			else {
				this.put(new KeyValPair(ob.toString()));
			}
		}
	}

	/** Create from a single KeyValPair object */
	public KeyValMap(KeyValPair kvp) {
		initFrom(null, 0);
		this.put(kvp);
	}

	/** Create from other. Copies the map (the pairs themselves are shared). */
	public KeyValMap(KeyValMap kvm) {
		// Only the map is copied; the new object starts at riri level 1, not at the level of kvm.
		_map = new LinkedHashMap(kvm._map);
	}

	private void initFrom(String[] sa, int startIndex) {
		initFrom(sa, startIndex, false);
	}

	private void initFrom(String[] sa, int startIndex, boolean uppercaseTheKey) {
		_map = new LinkedHashMap();
		// Entries before startIndex are skipped, and a duplicate key keeps the last one. Strings
		// without '=' all get a null key, so they share one slot and only the last survives.
		if (sa == null) return;
		int len = sa.length;
		for (int i = startIndex; i < len; i++) {
			this.put(new KeyValPair(sa[i], uppercaseTheKey));
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// Public static methods.
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Sets a global static variable that affects this class for the entire JVM. If set to 'false'
	 * (the default) then this object will act like any regular java object: Comparisons will be
	 * done based solely on the references to this object, and hashcodes will also be tied to these
	 * 'addresses'. If set to 'true' then hashcodes and comparisons will be based on the value(s) or
	 * keys and values in this KeyValMap.
	 */
	public static void setComparesBasedOnValuesNotReferences(boolean b) {
		// This is global for every KeyValMap in the JVM. Changing it while maps sit in hash-based
		// collections changes their hashCode and equals behaviour.
		_comparesBasedOnValuesNotReferences = b;
	}

	// ///////////////////////////////////////////////////////////////////////
	// Public methods.
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Returns a hashcode based on the keys and values in this object, if value-based comparison is
	 * enabled; otherwise the reference-based hashcode.
	 */
	public int hashCode() {
		// Each entry adds the hash of its key string and of its pair's string (key=val form).
		// Summing makes the result independent of insertion order, in line with equals.
		if (!_comparesBasedOnValuesNotReferences) return super.hashCode();
		Iterator iter = keys();
		int sum = 0;
		while (iter.hasNext()) {
			Object key = iter.next();
			if (key != null) sum += key.toString().hashCode();
			Object val = get(key);
			if (val != null) sum += val.toString().hashCode();
		}
		return sum;
	}

	/**
	 * If value-based comparison is enabled, compares based on contents; otherwise on reference. If
	 * a single non-matching entry is found, comparison is over and returns false.
	 */
	public boolean equals(Object ob) {
		if (!_comparesBasedOnValuesNotReferences) return super.equals(ob);
		if (ob == null) return false;
		if (!(ob instanceof KeyValMap)) return false;
		KeyValMap kvm = (KeyValMap) ob;
		int len = this.size();
		// Equal sizes plus a per-key value match is the whole test; insertion order is not
		// compared.
		if (len != kvm.size()) return false;
		for (Iterator iter = this.keys(); iter.hasNext();) {
			Object key = iter.next();
			Object thisVal = this.getValFor(key);
			Object thatVal = kvm.getValFor(key);
			if (thisVal == null && thatVal != null) return false;
			if (thisVal != null && thatVal == null) return false;
			if (thisVal == null && thatVal == null) continue;
			if (thisVal.equals(thatVal)) continue;
			return false; // Non-matching value!
		}
		return true;
	}

	/** Clear all. */
	public void clear() {
		_map.clear();
	}

	public boolean containsKey(Object key) {
		return _map.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return _map.containsValue(value);
	}

	public Set entrySet() {
		return _map.entrySet();
	}

	/** Get the KeyValPair for the given key. */
	public KeyValPair get(Object keyname) {
		return (KeyValPair) _map.get(keyname);
	}

	/** Duplicates the 'get..()' method. Easier to remember for some people. */
	public KeyValPair getKvp(Object keyname) {
		return (KeyValPair) _map.get(keyname);
	}

	/** Get the value associated with the given keyname (or null) */
	public String getValFor(Object keyname) {
		Object ob = _map.get(keyname);
		if (ob == null) return null;
		// A non-KeyValPair entry can get in through the live entrySet() view. It is reported and
		// its string form is used.
		if (ob instanceof KeyValPair) return ((KeyValPair) ob).getVal();
		System.err.println("DEBUG: ILLEGAL ENTRY IN KeyValMap. "
				+ "(An entry was found which is not a KeyValPair!): [" + ob + "]");
		return ob.toString();
	}

	/**
	 * Gets the value associated with the given keyname and converts it to a byte. If the value is
	 * null, or if it can't be parsed correctly, then this returns 0 (zero).
	 */
	public byte getValForAsByte(Object keyname) {
		try {
			return Byte.parseByte(getValFor(keyname));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Gets the value associated with the given keyname and converts it to an int. If the value is
	 * null, or if it can't be parsed correctly, then this returns 0 (zero).
	 */
	public int getValForAsInt(Object keyname) {
		try {
			// A missing key passes null to parseInt, which throws, so it lands here and yields 0
			// like any bad number.
			return Integer.parseInt(getValFor(keyname));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Gets the value associated with the given keyname and converts it to a long. If the value is
	 * null, or if it can't be parsed correctly, then this returns 0 (zero).
	 */
	public long getValForAsLong(Object keyname) {
		try {
			return Long.parseLong(getValFor(keyname));
		} catch (Exception e) {
			return 0l;
		}
	}

	/**
	 * Gets the value associated with the given keyname and converts it to a double. If the value is
	 * null, or if it can't be parsed correctly, then this returns 0 (zero).
	 */
	public double getValForAsDouble(Object keyname) {
		try {
			return Double.parseDouble(getValFor(keyname));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Gets the value associated with the given keyname and converts it to a boolean. If the value
	 * is null, then this returns false. A true result is returned if the value equals one of the
	 * strings "true", "yes", "1" or "ok" (where the capitalization of these terms doesn't matter).
	 * Otherwise false.
	 */
	public boolean getValForAsBoolean(Object keyname) {
		String s = getValFor(keyname);
		if (s == null) return false;
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("1")
				|| s.equalsIgnoreCase("ok")) return true;
		return false;
	}

	public byte[] getValForAsByteArray(Object keyname, char sepBy) {
		// A null split result yields an empty array. Each element that fails to parse becomes 0
		// instead of stopping the loop.
		String[] sa = StringManip.toArray(getValFor(keyname), sepBy);
		int len = sa == null ? 0 : sa.length;
		byte[] a = new byte[len];
		for (int i = 0; i < len; i++) {
			try {
				a[i] = Byte.parseByte(sa[i]);
			} catch (Exception e) {
				a[i] = 0;
			}
		}
		return a;
	}

	public int[] getValForAsIntArray(Object keyname, char sepBy) {
		String[] sa = StringManip.toArray(getValFor(keyname), sepBy);
		int len = sa == null ? 0 : sa.length;
		int[] a = new int[len];
		for (int i = 0; i < len; i++) {
			try {
				a[i] = Integer.parseInt(sa[i]);
			} catch (Exception e) {
				a[i] = 0;
			}
		}
		return a;
	}

	public boolean isEmpty() {
		return _map.isEmpty();
	}

	public Iterator keys() {
		return _map.keySet().iterator();
	}

	public Set keySet() {
		return _map.keySet();
	}

	/** Put as a KeyValPair */
	public void put(String key, String val) {
		_map.put(key, new KeyValPair(key, val));
	}

	public void put(KeyValPair kvp) {
		if (kvp == null) return;
		_map.put(kvp.getKey(), kvp);
	}

	/** Importantly: If other has null keys, they will be ignored. */
	public void put(KeyValMap kvm) {
		if (kvm == null) return;
		Iterator iter = kvm.keys();
		while (iter.hasNext()) {
			Object key = iter.next();
			// Pairs of kvm overwrite same-keyed pairs here. They are shared, not copied.
			if (key != null) _map.put(key, kvm.get(key));
		}
	}

	/** Put as a KeyValPair */
	public void putIfNE(String key, String val) {
		// Only a key with no mapping is filled. An existing pair is kept even when its value is
		// null.
		if (_map.get(key) == null) _map.put(key, new KeyValPair(key, val));
	}

	public void putIfNE(KeyValPair kvp) {
		String key = kvp.getKey();
		// The map key is the pair's own key.
		if (_map.get(key) == null) _map.put(key, kvp);
	}

	/** Removes item. If it exists within this object. Also returns the removed thing. */
	public Object remove(Object key) {
		return _map.remove(key);
	}

	/**
	 * Removes items, for the keys in the given array. Returns the actual number of matching items
	 * removed.
	 */
	public int removeThese(String[] keys) {
		int len = keys == null ? 0 : keys.length;
		int cnt = 0;
		for (int i = 0; i < len; i++) {
			Object ob = _map.remove(keys[i]);
			if (ob != null) cnt++;
		}
		return cnt;
	}

	// ///////////////////////////////////////////////////////////////////////
	// RiriStreamable methods
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * @throws NullPointerException
	 * @throws IOException
	 */
	public void ririOut(OutputStream out) throws IOException {
		// Every entry stored through the put methods is a KeyValPair, so the first branch writes
		// it. Its level is set on the shared pair object and stays changed after this call.
		byte levelSepChar = RiriSep.getSepForLevel(_ririLevel);
		for (Iterator iter = _map.values().iterator(); iter.hasNext();) {
			Object ob = iter.next();
			if (ob instanceof RiriStreamable) {
				RiriStreamable rs = (RiriStreamable) ob;
				rs.setRiriLevel(_ririLevel);
				rs.ririOut(out);
			} else {
				if (ob != null) {
					out.write(levelSepChar);
					out.write(ob.toString().getBytes());
				}
			}
		}
	}

	public void setRiriLevel(int level) {
		_ririLevel = level;
	}

	// ///////////////////////////////////////////////////////////////////////
	// More stuff.
	// ///////////////////////////////////////////////////////////////////////

	public int size() {
		return _map.size();
	}

	/** Get the Collection of all entries in this map. */
	public Collection values() {
		return _map.values();
	}

	/**
	 * Get the keys and values in order. (NOT only the values, but also the keys.) Iterates over the
	 * KeyValPair objects.
	 */
	public Iterator inOrder() {
		return _map.values().iterator();
	}

	// ///////////////////////////////////////////////////////////////////////
	// toStringAbbrev, etc.
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Returns the title of this item followed by an abbreviated list of its keys and values. For
	 * the sake of users, it removes certain system level properties.
	 */
	public String userViewOfKeys(boolean showCidAndRid) {
		// Works on a copy so that removing keys for display leaves this map untouched.
		KeyValMap temp = new KeyValMap(this);

		// Remove some of the super-technical properties stuff
		temp.removeThese(new String[] { "ri.sys.Obsoleted",
				"ri.sys.Owner", "local.ri.sys.Signer", "ri.sys.CreationDate",
				"local.ri.sys.Copy1", "local.ri.sys.Copy2", "local.ri.sys.Copy3", "local.ri.sys.Copy4",
				"local.ri.sys.Copy5", "local.ri.sys.Copy6", "local.ri.sys.Copy7", "local.ri.sys.Copy8" });
		if (!showCidAndRid) temp.removeThese(new String[] { "ri.sys.Cid", "ri.sys.RevisionOf" });

		// Get the 'acceptable' name for this item
		String title = temp.getValFor("ri.sys.Title");
		String name = temp.getValFor("ri.sys.Name");
		temp.remove("ri.sys.Title");
		// Name is dropped when it repeats the title, or when it stands in for a missing title. For
		// example, Title=A and Name=A give "A [...]" with neither key listed.
		if (title != null && title.equals(name)) temp.remove("ri.sys.Name");
		if (title == null) // If there is no title ..
		{
			title = name;
			temp.remove("ri.sys.Name");
		}
		if (title == null) title = "";

		return title + " [" + temp.toStringAbbrev(true) + "]";
	}

	public String toStringAbbrev() {
		return toStringAbbrev(true);
	}

	public String toStringAbbrev(boolean spaceEmOut) {
		return toStringAbbrev(spaceEmOut, true);
	}

	public String toStringAbbrev(boolean spaceEmOut, boolean includeSecurityKeys) {
		StringBuffer sb = new StringBuffer();
		boolean firstOne = true;
		Object ob;
		for (Iterator iter = _map.keySet().iterator(); iter.hasNext();) {
			// Get the key and val
			ob = iter.next();
			// Security keys are matched case-insensitively against the full key, before any
			// abbreviation.
			String key = (ob == null) ? null : ob.toString();
			if (!includeSecurityKeys && key != null) {
				if (key.equalsIgnoreCase("SIGNER") || key.equalsIgnoreCase("SIGN")
						|| key.equalsIgnoreCase("ObjHash") || key.equalsIgnoreCase("AttrHash")) continue;
			}
			String val = null;
			ob = _map.get(key);
			if (ob instanceof KeyValPair) val = ((KeyValPair) ob).getVal();
			// Get the abbreviation
			String s = getAbbrevKeyValString(key, val, false);
			if (s == null) continue;
			if (!firstOne) sb.append(spaceEmOut ? ", " : ",");
			else
				firstOne = false;
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Get a 'guru' level abbreviation for the given key. Will either return the name that we are
	 * given, or a shortened version of it.
	 */
	public static String getGuruKeyAbbreviation(String key) {
		// If no key, blank
		int len = key == null ? 0 : key.length();
		if (len == 0) return "";

		// Get the part of the key after the last '.'
		int pos = key.lastIndexOf('.');
		// With no '.' pos is -1 and the whole key is kept. A trailing '.' also keeps it whole. For
		// example, "ri.sys.Name" gives "Name" and "ri.sys." stays "ri.sys.".
		if (pos < (len - 1)) key = key.substring(pos + 1);
		return key;
	}

	/**
	 * Get a 'guru' level abbreviation for the given key, value pair. If the val is null, just use
	 * the blank string in its place. Goes through getGuruKeyAbbreviation(). Spaces around the '='
	 * sign are included only if 'spaceEmOut' is true.
	 */
	public static String getAbbrevKeyValString(String key, String val, boolean spaceEmOut) {
		// Blank out a null value
		if (val == null) val = "";

		String eq = spaceEmOut ? " = " : "=";
		return getGuruKeyAbbreviation(key) + eq + val;
	}

	/** Return the guru version of the given key names. */
	public static String[] getGuruKeyAbbreviationsFor(String[] keyNames) {
		int len = keyNames == null ? 0 : keyNames.length;
		String[] abbrev = new String[len];
		for (int i = 0; i < len; i++) {
			abbrev[i] = getGuruKeyAbbreviation(keyNames[i]);
		}
		return abbrev;
	}

	/** Return the guru version of the given key names. */
	public static List getGuruKeyAbbreviationsFor(List keyNames) {
		int len = keyNames == null ? 0 : keyNames.size();
		ArrayList abbrev = new ArrayList();
		for (int i = 0; i < len; i++) {
			Object ob = keyNames.get(i);
			// A null name becomes "", which abbreviates to "".
			if (ob == null) ob = "";
			abbrev.add(getGuruKeyAbbreviation(ob.toString()));
		}
		return abbrev;
	}

	// ///////////////////////////////////////////////////////////////////////
	// Methods required by implementing interfaces
	// ///////////////////////////////////////////////////////////////////////

	public Object toJson() {
		JSONObject jso = new JSONObject();
		for (Iterator iter = _map.keySet().iterator(); iter.hasNext();) {
			KeyValPair kvp = get(iter.next());
			// Each pair's own key and value are used, so a null value is stored as a JSON null.
			jso.put(kvp.getKey(), kvp.getVal());
		}
		return jso;
	}

	public String toXml() {
		StringBuffer sb = new StringBuffer();
		for (Iterator iter = _map.keySet().iterator(); iter.hasNext();) {
			sb.append(get(iter.next()).toXml());
		}
		return sb.toString();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		Iterator iter = _map.keySet().iterator();
		if (iter.hasNext()) {
			// Each pair is written in key=val form, joined by ',' with no spaces. Keys are not
			// abbreviated, unlike toStringAbbrev.
			sb.append(_map.get(iter.next()).toString());
			while (iter.hasNext()) {
				sb.append(',');
				sb.append(_map.get(iter.next()).toString());
			}
		}
		return sb.toString();
	}
}
