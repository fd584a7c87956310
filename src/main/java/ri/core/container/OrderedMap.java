package ri.core.container;

import java.util.ArrayList;

/**
 * Key/value pairs kept in the order they were put. A multimap keeps every pair; otherwise a pair
 * whose key is already there replaces that one's value in its place.
 */
public class OrderedMap
{
	private ArrayList<KeyValPair> _pairs = new ArrayList<KeyValPair>();
	private boolean _multimap;

	public OrderedMap(boolean multimap)
	{
		_multimap = multimap;
	}

	public void put(KeyValPair kvp)
	{
		if (!_multimap) {
			for (int i=0; i<_pairs.size(); i++) {
				String key = _pairs.get(i).getKey();
				if (key == null ? kvp.getKey() == null : key.equals(kvp.getKey())) {
					_pairs.set(i, kvp);
					return;
				}
			}
		}
		_pairs.add(kvp);
	}

	public int size()
	{
		return _pairs.size();
	}

	public String getKeyAtAsString(int ndx)
	{
		return _pairs.get(ndx).getKey();
	}

	public String getValueAtAsString(int ndx)
	{
		return _pairs.get(ndx).getVal();
	}

	/** The value of the first pair whose key matches, case ignored; null when none does. */
	public String getValueAsStringIgnoreCase(String key)
	{
		for (KeyValPair kvp : _pairs) {
			if (kvp.getKey() != null && kvp.getKey().equalsIgnoreCase(key)) return kvp.getVal();
		}
		return null;
	}

	public String toString()
	{
		return _pairs.toString();
	}
}
