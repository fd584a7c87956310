package ri.core.container;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import org.json.simple.JSONObject;

import ri.core.riri.RiriSep;
import ri.core.riri.RiriStreamable;
import ri.core.web.CanJson;
import ri.core.web.CanXml;
import ri.core.web.XmlHelper;

/**
 * Simple container for a key-value pair.
 * 
 * This object is 'Comparable'. It can be used in a TreeSet and kept in order based on the keys.
 * 
 * No method in this class is Thread-safe.
 * 
 */
public class KeyValPair implements Comparable, RiriStreamable, Serializable, CanJson, CanXml {

	// /////////////////////////////////////////////////////////////////////////////
	// Attributes
	// /////////////////////////////////////////////////////////////////////////////

	/**
	 * This object can set its level to create a hierarchy of levels when used in a RiriAtomCluster.
	 */
	protected int _ririLevel = 1;

	/** The name of OUR key. */
	private String _key;

	/** The value. */
	private String _val;

	// /////////////////////////////////////////////////////////////////////////////
	// Constructors
	// /////////////////////////////////////////////////////////////////////////////

	/** Constructor. Protects against a null values. Calls toString() on each parameter. */
	public KeyValPair(Object key, Object val) {
		// Stores string forms only; a null argument stays null instead of becoming "null".
		_key = (key == null) ? null : key.toString();
		_val = (val == null) ? null : val.toString();
	}

	/** Create from the given string key-val pair. */
	public KeyValPair(String s) {
		this(s, false);
	}

	/**
	 * Constructor from individual parameters. A null key means this is just a value; a null value
	 * means this is a key with no value.
	 */
	public KeyValPair(String key, String val) {
		_key = key;
		_val = val;
	}

	/**
	 * Create from the given string key-val pair. If the 'uppercaseTheKey' parameter is true it will
	 * make the key all uppercase.
	 */
	public KeyValPair(String s, boolean uppercaseTheKey) {
		if (s == null) {
			_key = null;
			_val = null;
		} else {
			// Splits at the first '=', so later ones belong to the value. "a=b=c" gives key "a",
			// val "b=c". "a=" gives val null. "abc" gives key null, val "abc". "=x" gives key "".
			int pos = s.indexOf('=');
			if (pos < 0) {
				_key = null;
				_val = s;
			} else {
				_key = s.substring(0, pos);
				// Only the key is uppercased, using String.toUpperCase() with the default locale.
				if (uppercaseTheKey) _key = _key.toUpperCase();
				if (pos == s.length() - 1) _val = null;
				else
					_val = s.substring(pos + 1);
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Public methods
	// /////////////////////////////////////////////////////////////////////////////

	/**
	 * A utility method. If the given string is null or if no '=' sign is found then this returns
	 * null. Otherwise it returns everything up to the first '=' sign in the given string.
	 */
	public static String getKeyFor(String s) {
		if (s == null) return null;
		int pos = s.indexOf('=');
		if (pos < 0) return null;
		return s.substring(0, pos);
	}

	/**
	 * A utility method. If the given string is null then this returns null. If no '=' sign is found
	 * then this returns what was given. Otherwise it returns everything AFTER the first '=' sign in
	 * the given string.
	 */
	public static String getValueFor(String s) {
		if (s == null) return null;
		int pos = s.indexOf('=');
		if (pos < 0) return s;
		// A trailing '=' yields null, the same as the string constructor.
		if (pos == s.length() - 1) return null;
		return s.substring(pos + 1);
	}

	/**
	 * This implementation of 'compareTo' will handle other objects, also. Compares the KEYS only.
	 * <p>
	 * Note that if given an object which is not a KeyValPair, this will compare it based on the
	 * keys of the two objects, by calling toString() on the object which is passed in.
	 */
	public int compareTo(Object o) {
		if (o == null) return 1;
		// Compares keys only, so pairs with equal keys and different values order as equal. A null
		// key (a pair made from a string without '=') orders before every other key.
		String other = (o instanceof KeyValPair) ? ((KeyValPair) o)._key : o.toString();
		if (_key == null || other == null) return (_key == null ? 0 : 1) - (other == null ? 0 : 1);
		return _key.compareTo(other);
	}

	/** Get the key. */
	public String getKey() {
		return _key;
	}

	/** Get the value. */
	public String getVal() {
		return _val;
	}

	/** Get the value AS a double. Returns 0 (zero) if for any reason it can't be processed */
	public double getValAsDouble() {
		// A parse failure is printed to stdout and 0 is returned, so 0 is ambiguous with a real
		// zero.
		if (_val == null) return 0;
		try {
			return Double.parseDouble(_val);
		} catch (Exception e) {
			System.out.println("KeyValPair.getValAsDouble(): " + e);
		}
		return 0;
	}

	/** Get the value AS an int. Returns 0 (zero) if for any reason it can't be processed */
	public int getValAsInt() {
		if (_val == null) return 0;
		try {
			return Integer.parseInt(_val);
		} catch (Exception e) {
			System.out.println("KeyValPair.getValAsInt(): " + e);
		}
		return 0;
	}

	// /////////////////////////////////////////////////////////////////////////////
	// 'ririOut' stuff
	// /////////////////////////////////////////////////////////////////////////////

	public void ririOut(OutputStream out) throws IOException {
		// A level of 0 or below writes the pair with no separator byte in front.
		if (_ririLevel > 0) out.write(RiriSep.getSepForLevel(_ririLevel));
		out.write(toString().getBytes());
	}

	public void setRiriLevel(int level) {
		_ririLevel = level;
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Methods required by implementing interfaces
	// /////////////////////////////////////////////////////////////////////////////

	public Object toJson() {
		JSONObject jobj = new JSONObject();
		jobj.put(getKey(), getVal());
		return jobj;
	}

	public String toXml() {
		StringBuffer sb = new StringBuffer();
		if (_key != null) sb.append("<key>").append(XmlHelper.escape(_key)).append("</key>");
		// A null part is left out entirely rather than written as an empty element.
		if (_val != null) sb.append("<val>").append(XmlHelper.escape(_val)).append("</val>");
		return sb.toString();
	}

	// /////////////////////////////////////////////////////////////////////////////
	// toString
	// /////////////////////////////////////////////////////////////////////////////

	public String toString() {
		// Mirrors the string constructor: key=val, "key=" for a null value, the bare value for a
		// null key, and "" when both are null.
		if (_key == null) return (_val == null) ? "" : _val;
		if (_val == null) return _key + "=";
		return _key + "=" + _val;
	}

}
