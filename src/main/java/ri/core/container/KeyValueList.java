package ri.core.container;

import java.util.ArrayList;

import ri.core.panel.Emit;

/**
 * Minimal data structure for containing a list of keys-values. Each key and each value is a
 * string.
 * 
 * Uses two parallel ArrayLists: One for Keys and one for Values.
 */
public class KeyValueList {

	// //////////////////////////////////////////////////////////////////////
	// Attributes
	// //////////////////////////////////////////////////////////////////////

	private ArrayList _keys = null;
	/**
	 * Index i of _keys and index i of _values form one pair. Every change must touch both lists to
	 * keep them the same length.
	 */
	private ArrayList _values = null;

	// //////////////////////////////////////////////////////////////////////
	// Constructor
	// //////////////////////////////////////////////////////////////////////

	public KeyValueList() {
		_keys = new ArrayList();
		_values = new ArrayList();
	}

	public KeyValueList(int initialCapacity) {
		_keys = new ArrayList(initialCapacity);
		_values = new ArrayList(initialCapacity);
	}

	// //////////////////////////////////////////////////////////////////////
	// Public methods
	// //////////////////////////////////////////////////////////////////////

	// //////////////////////////////////////////////////////////////////////
	// Add, get items
	// //////////////////////////////////////////////////////////////////////

	/** Adds to the end. */
	public void add(String key, String value) {
		// Duplicate keys are allowed and insertion order is kept; there is no lookup by key.
		_keys.add(key);
		_values.add(value);
	}

	/** Get local key string at index. Note that the first index is zero not one. */
	public String getKeyAt(int ndx) {
		return (String) _keys.get(ndx);
	}

	/** Get local value string at index. Note that the first index is zero not one. */
	public String getValueAt(int ndx) {
		return (String) _values.get(ndx);
	}

	// //////////////////////////////////////////////////////////////////////
	// Remove, clear
	// //////////////////////////////////////////////////////////////////////

	/** Remove the item at the given location. */
	public void remove(int ndx) {
		// Removing from both lists keeps later pairs aligned; each shifts down by one.
		_keys.remove(ndx);
		_values.remove(ndx);
	}

	/** Clear the entire list. */
	public void clear() {
		_keys.clear();
		_values.clear();
	}

	// //////////////////////////////////////////////////////////////////////
	// size, toString, etc.
	// //////////////////////////////////////////////////////////////////////

	/** Get the number of pairs of things in this List. */
	public int size() {
		int klen = _keys.size();
		int vlen = _values.size();
		// A mismatch is only reported. The smaller length is used so that indexes below size() are
		// valid in both lists.
		if (klen != vlen) {
			Emit.out("***Internal Error in class " + this.getClass().getName() + ": Sizes of Keys "
					+ "and values don't match!");
			klen = (klen < vlen) ? klen : vlen;
		}
		return klen;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		int len = size();
		int i = 0;
		// The first pair has no leading separator, giving for example "a=1, b=2"; an empty list
		// gives "".
		if (len > 0) sb.append(getKeyAt(i)).append('=').append(getValueAt(i));
		for (i++; i < len; i++) {
			sb.append(", ").append(getKeyAt(i)).append('=').append(getValueAt(i));
		}
		return sb.toString();
	}
}
