package ri.core.container;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A set that remembers the order its items were added in, and each item's index.
 */
public class OrderedSet<T>
{
	private ArrayList<T> _items = new ArrayList<T>();
	private HashMap<T, Integer> _index = new HashMap<T, Integer>();

	/** Adds item at the end; false (and no change) when it is already there. */
	public boolean add(T item)
	{
		if (_index.containsKey(item)) return false;
		_index.put(item, _items.size());
		_items.add(item);
		return true;
	}

	public boolean contains(T item)
	{
		return _index.containsKey(item);
	}

	public int size()
	{
		return _items.size();
	}

	/** The index of item, or -1. */
	public int getIndexFor(T item)
	{
		Integer ndx = _index.get(item);
		return (ndx == null) ? -1 : ndx.intValue();
	}
}
