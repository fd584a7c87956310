package ri.core.container;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import ri.core.riri.RiriSep;
import ri.core.riri.RiriStreamable;

/**
 * An extension of ArrayList (literally, it just 'extends ArrayList') with added functionality to
 * create a RiriStreamable version of its contents. Takes each entry (which doesn't itself implement
 * 'RiriStreamable') and emits it on the stream using little separator bytes. Entries which are null
 * are ignored.
 */
public class ListRiriStreamable extends ArrayList implements RiriStreamable {

	/**
	 * Creates an empty list
	 */
	public ListRiriStreamable() {
		super();
	}

	/**
	 * Initial minimum capacity
	 */
	public ListRiriStreamable(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Add existing contents of a collection to this object.
	 */
	public ListRiriStreamable(Collection c) {
		super(c);
	}

	// ///////////////////////////////////////////////////////////////////////
	// RiriStreamable methods
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Stream the output of each List entry. Each entry is preceded by its separator byte.
	 * 
	 * @throws NullPointerException
	 * @throws IOException
	 */
	public void ririOut(OutputStream out) throws IOException {
		// The separator byte is written only before plain entries. Streamable entries get this
		// list's level and write their own separator.
		byte levelSepChar = RiriSep.getSepForLevel(_ririLevel);
		for (Iterator iter = iterator(); iter.hasNext();) {
			Object ob = iter.next();
			if (ob instanceof RiriStreamable) {
				RiriStreamable rs = (RiriStreamable) ob;
				// The level is set on the element object itself and stays changed after this call,
				// including where the element is used elsewhere.
				rs.setRiriLevel(_ririLevel);
				rs.ririOut(out);
			} else {
				// Null elements are skipped, so they leave no separator in the stream.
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

	/**
	 * This object can set its level to create a hierarchy of levels when used in a RiriAtomCluster.
	 */
	protected int _ririLevel = 1;

	// ///////////////////////////////////////////////////////////////////////
	// toString
	// ///////////////////////////////////////////////////////////////////////

	public String toString() {
		StringBuffer sb = new StringBuffer();
		Iterator iter = iterator();
		if (iter.hasNext()) {
			// Elements are joined by ',' with no spaces, the same format as KeyValMap.toString().
			// A null entry is printed as "null".
			sb.append(String.valueOf(iter.next()));
			while (iter.hasNext()) {
				sb.append(',');
				sb.append(String.valueOf(iter.next()));
			}
		}
		return sb.toString();
	}
}
