/*
 * Holds an ordered, growable list of child objects and serializes it into RiRi bytes, where each
 * nesting level uses its own separator byte from RiriSep. ririOut writes this node's separator
 * before each child and passes the child to ririEmit at level plus one. ririEmit picks the
 * encoding by runtime type: raw byte arrays, strings as one byte per char, streamables after their
 * level is set, arrays of streamables, collections with their own separators, and anything else
 * through toString. The child list is created lazily, so a node with no children has a null list.
 * toString builds a readable form with ASCII separators, and the display methods print the tree to
 * standard output.
 */
package ri.core.riri;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ri.core.container.ByteBuffer;
import ri.core.panel.Emit;
import ri.core.util.Csv;

/**
 * "RipNode" is a RiRi-Packable object, or a subobject, which contains child objects.
 * Each object could be a RipNode itself or any other object
 * which can be RiRi-formatted to an OutputStream.
 */
public class RipNode implements RiriStreamable
{
	/**
	 * Nesting level that selects the separators. It starts at 1 and a parent overwrites it through
	 * setRiriLevel before output; at level 0 ririOut writes no separators.
	 */
	private int _ririLevel = 1;
	/**
	 * Created on the first add or setChild; null means no children. getArray and getKidsAsArray
	 * dereference it directly, so they need at least one earlier add.
	 */
	private ArrayList _kids = null;
	/**
	 * A shared empty list whose iterator children returns when no list exists, so that case needs
	 * no allocation.
	 */
	private static final ArrayList EMPTY_LIST = new ArrayList(0);
	
	/**
	 * One value for the whole process, shared by every node and set through setGuruScope.
	 */
	private static String fieldGuruScope;
	
	//*********************************************************************
	public RipNode()
	//*********************************************************************
	{
		super();
	}
	
	//*********************************************************************
	public RipNode(List kids)
	//*********************************************************************
	{
		super();
		addChildren(kids);
	}
	
	//*********************************************************************
	public void addChild(Object child)
	//*********************************************************************
	{
		if (_kids == null) {
			_kids = new ArrayList();
		}
		_kids.add(child);
	}

	//*********************************************************************
	public void addChildren(Object kids[])
	//*********************************************************************
	{
		// A null array adds nothing. Null elements are kept as null children.
		if (kids == null) {
			return;
		}
		int cnt = kids.length;
		for (int i=0; i<cnt; i++) {
			addChild(kids[i]);
		}
	}

	//*********************************************************************
	public void addChildren(List kids)
	//*********************************************************************
	{
		// A null list adds nothing; elements are appended in list order.
		if (kids == null) {
			return;
		}
		int cnt = kids.size();
		for (int i=0; i<cnt; i++) {
			addChild(kids.get(i));
		}
	}

	//*********************************************************************
	public Iterator children()
	//*********************************************************************
	{
		if (_kids == null) {
			return EMPTY_LIST.iterator();
		}
		return _kids.iterator();
	}
	
	//*********************************************************************
	public Object[] getArray(Object[] dest)
	//*********************************************************************
	{
		// When dest is too small, ArrayList.toArray allocates a new array of dest's runtime type.
		return _kids.toArray(dest);
	}
	
	//*********************************************************************
	public List getAsList()
	//*********************************************************************
	{
		// Returns the live list, not a copy, so changes made through it change this node. Returns
		// null when no child was ever added.
		return _kids;
	}
	
	//*********************************************************************
	public String getAsString()
	//*********************************************************************
	{
		int cnt = getCnt();
		StringBuffer sb = new StringBuffer();
		// Writes one line per child, each ended by a newline: children "a" and "b" give "a\nb\n".
		for (int i=0; i<cnt; i++) {
			sb.append(_kids.get(i).toString()).append("\n");
		}
		return sb.toString();
	}

	//*********************************************************************
	public String[] getAsStringArray()
	//*********************************************************************
	{
		int cnt = getCnt();
		String[] sa = new String[cnt];
		for (int i=0; i<cnt; i++) {
			Object ob = _kids.get(i);
			// Null children stay null in the array instead of becoming text.
			sa[i] = (ob == null? null: ob.toString());
		}
		return sa;
	}

	//*********************************************************************
	public Object getChild(int which)
	//*********************************************************************
	{
		// Any failure, including a null list or an index out of range, returns null, which cannot
		// be told apart from a stored null child.
		try {
			return _kids.get(which);
		} catch (Exception e) {
			return null;
		}
	}

	//*********************************************************************
	public String getChildAsString(int which)
	//*********************************************************************
	{
		Object ob = getChild(which);
		if (ob == null) {
			return null;
		}
		return ob.toString();
	}

	//*********************************************************************
	public int getCnt()
	//*********************************************************************
	{
		return (_kids == null? 0: _kids.size());
	}

	//*********************************************************************
	public Object[] getKidsAsArray()
	//*********************************************************************
	{
		return _kids.toArray();
	}

	//*********************************************************************
	public RipNode getLastWithCreate()
	//*********************************************************************
	{
		// Returns the last child when it is a RipNode. Otherwise, and when the list is empty, a
		// new empty node is appended and returned. Example: children ["x"] gain a RipNode as the
		// second child, which is returned.
		if (_kids == null) {
			_kids = new ArrayList();
		}
		try {
			int which = _kids.size() - 1;
			if (which < 0) {
				RipNode item = new RipNode();
				addChild(item);
				return item;
			}
			Object last = _kids.get(which);
			if (last instanceof RipNode) {
				return (RipNode)last;
			}
			RipNode item = new RipNode();
			addChild(item);
			return item;
		} catch (Exception e) {
			Emit.out("Error: RipItem.getLastWithCreate(): "+e);
			return null;
		}
	}

	//*********************************************************************
	public int getLevel()
	//*********************************************************************
	{
		return _ririLevel;
	}
	
	//*********************************************************************
	public static void setGuruScope(String guruScope)
	//*********************************************************************
	{
		// Each CSV element gets a CSEP2 prefix and the results are joined: "a,b" gives CSEP2 a
		// CSEP2 b. If Csv.toArray returns null, the stored scope is an empty string.
		String[] sa = Csv.toArray(guruScope);
		int len = (sa == null? 0: sa.length);
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<len; i++) {
			sb.append(RiriSep.CSEP2);
			sb.append(sa[i]);
		}
		fieldGuruScope = sb.toString();
	}
	
	//*********************************************************************
	public void removeAllChildren()
	//*********************************************************************
	{
		if (_kids != null) {
			_kids.clear();
		}
	}
	
	//*********************************************************************
	public Object removeChild(int which)
	//*********************************************************************
	{
		// Returns null, without throwing, for an out-of-range index or when no list exists. An
		// Integer argument selects the Object overload below, not this one.
		if (_kids == null) {
			return null;
		}
		try {
			return _kids.remove(which);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	//*********************************************************************
	public boolean removeChild(Object ob)
	//*********************************************************************
	{
		if (_kids == null) {
			return false;
		}
		// Removes only the first element equal to ob by equals.
		return _kids.remove(ob);
	}

	//*********************************************************************
	private void ririEmit(OutputStream out, Object ob, int level)
	//*********************************************************************
	throws IOException
	{
		// Order matters: byte arrays and strings are tested before the streamable cases. A null
		// child writes nothing, but ririOut has already written its separator, so it appears as an
		// empty field.
		if (ob == null) {
			return;
		} else if (ob instanceof byte[]) {
			// Write the bytes out, assuming they are already RiRi-embedded
			out.write((byte[])ob);
			return;
		} else if (ob instanceof String) {
			String s = (String)ob;
			int len = s.length();
			for (int i=0; i<len; i++) {
				// Each char is cast to a byte, keeping only its low 8 bits; ASCII text passes
				// through unchanged.
				out.write((byte)s.charAt(i));
			}
			return;
		} else if (ob instanceof RiriStreamable) {
			ririEmit(out, (RiriStreamable)ob, level);
		} else if (ob instanceof RiriStreamable[]) {
			RiriStreamable[] risa = (RiriStreamable[])ob;
			int len = risa.length;
			for (int i=0; i<len; i++) {
				ririEmit(out, risa[i], level);
			}
		} else if (ob instanceof Collection) {
			Collection co = (Collection)ob;
			Iterator it = co.iterator();
			// Each element is preceded by the separator for the given level. Non-null elements are
			// emitted one level deeper, and a null element leaves an empty field.
			byte sepChar = RiriSep.getSepForLevel(level);
			while (it.hasNext()) {
				// Write separator for this level then proceed
				out.write(sepChar);
				Object item = it.next();
				if (item != null) {
					ririEmit(out, item, level+1);
				}
			}
			return;
		} else {
			Emit.out("RipNode.ririEmit("+ob.getClass().getName()+"): CATCHALL");
			// Fall back to the object's string form
			if (_ririLevel > 0) {
				out.write(RiriSep.getSepForLevel(level));
			}
			out.write(ob.toString().getBytes());
			return;
		}
	}

	//*********************************************************************
	private void ririEmit(OutputStream out, RiriStreamable rs, int level)
	//*********************************************************************
	throws IOException
	{
		if (rs != null) {
			// The child's level is overwritten on every emit, so a streamable placed under two
			// parents takes the level of whichever parent writes it.
			rs.setRiriLevel(level);
			rs.ririOut(out);
		}
	}

	//*********************************************************************
	public void ririOut(OutputStream out)
		throws IOException
	//*********************************************************************
	{
		int cnt = getCnt();
		// Example at level 1 with children "a" and "b": it writes sep(1) a sep(1) b, and a nested
		// node child is written with level 2 separators. At level 0 the children are concatenated
		// with no separator.
		int kidsLevel = _ririLevel + 1;
		byte sepChar = RiriSep.getSepForLevel(_ririLevel);
		for (int i=0; i<cnt; i++) {
			if (_ririLevel > 0) {
				// Write separator for this level then proceed
				out.write(sepChar);
			}
			ririEmit(out, getChild(i), kidsLevel);
		}
	}
	
	//*********************************************************************
	public void ririOutNoLeading(OutputStream out)
		throws IOException
	//*********************************************************************
	{
		int cnt = getCnt();
		int kidsLevel = _ririLevel + 1;
		byte sepChar = RiriSep.getSepForLevel(_ririLevel);
		for (int i=0; i<cnt; i++) {
			// Separators go only between children, so "a" and "b" give a sep b. An empty node
			// writes nothing.
			if (i > 0) {
				// Write separator for this level then proceed
				out.write(sepChar);
			}
			ririEmit(out, getChild(i), kidsLevel);
		}
	}
	
	//*********************************************************************
	public void sendTo(Writer out)
		throws IOException
	//*********************************************************************
	{
		int cnt = getCnt();
		// A comma precedes every child, including nulls: "a", null, "b" give ",a,,b". Nested nodes
		// are written through their toString.
		char levelSep = ',';
		for (int i=0; i<cnt; i++) {
			out.write(levelSep);
			Object ob = getChild(i);
			if (ob != null) {
				out.write(ob.toString());
			}
		}
	}
	
	//*********************************************************************
	public void setChild(int which, Object child)
	//*********************************************************************
	{
		if (_kids == null) {
			_kids = new ArrayList();
		}
		// Pads with nulls up to the index. With size 2 and which 4, delta is 2, so three nulls are
		// added (size 5) and then index 4 is set. When which is below the size, nothing is added
		// and the old child is replaced. A negative index makes set throw.
		int delta = which - _kids.size();
		for (int i=0; i<=delta; i++) {
			_kids.add(null);
		}
		_kids.set(which, child);
	}

	//*********************************************************************
	public void setParam(int which, String val)
	//*********************************************************************
	{
		// Same padding rules as setChild; the value is stored as a String child.
		setChild(which, val);
	}

	//*********************************************************************
	public void setRiriLevel(int level)
	//*********************************************************************
	{
		// Called by a parent before ririOut or toString so that the separators match the nesting
		// depth.
		_ririLevel = level;
	}
	
	//*********************************************************************
	public void displayContents(RipNode rn)
	//*********************************************************************
	{
		// Works on the argument, not on this node, so this node is printed only when it is passed
		// in.
		displayContents("", rn);
	}

	//*********************************************************************
	private void displayContents(String indent, Object ob)
	//*********************************************************************
	{
		if (indent == null) {
			indent = "";
		}
		
		// A null (e.g. a child that setChild padded) prints as null.
		if (!(ob instanceof RipNode)) {
			System.out.println(indent+"Class="+(ob == null ? null : ob.getClass().getName())+": ["+ob+"]");
			return;
		}
		
		// Prints rn through toString. For each RipNode child it prints that child's kids,
		// recursing with two more spaces of indent; other children are printed on one line.
		RipNode rn = (RipNode)ob;
		System.out.println(indent+"RN: ["+rn+"]");
		int cnt = rn.getCnt();
		for (int i=0; i<cnt; i++) {
			Object child = rn.getChild(i);
			if (child instanceof RipNode) {
				RipNode ripi = (RipNode)child;
				List kids = ripi.getAsList();
				int kidsCnt = (kids == null? 0: kids.size());
				for (int j=0; j<kidsCnt; j++) {
					System.out.print(indent+"Child "+i+", kid "+j+": ");
					displayContents(indent+"  ", kids.get(j));
				}
			} else {
				System.out.println(indent+"class="+(child == null ? null : child.getClass().getName())+": ["+child+"]");
			}
		}
	}
	
	//*********************************************************************
	public static void displayContents_ORIG(String indent, RipNode rn)
	//*********************************************************************
	{
		if (indent == null) {
			indent = "";
		}
		
		// Prints one level only: each RipNode child is expanded into its kids' strings, and other
		// children are printed directly. Deeper nodes appear only through toString.
		int cnt = rn.getCnt();
		for (int i=0; i<cnt; i++) {
			Object child = rn.getChild(i);
			if (child instanceof RipNode) {
				RipNode ripi = (RipNode)child;
				String[] kids = ripi.getAsStringArray();
				int kidsLen = (kids == null? 0: kids.length);
				for (int j=0; j<kidsLen; j++) {
					System.out.println(indent+"Child "+i+", kid "+j+", Class="+child.getClass().getName()+": ["+kids[j]+"]");
				}
			} else {
				System.out.println(indent+"Child "+i+", Class="+(child == null ? null : child.getClass().getName())+": ["+child+"]");
			}
		}
	}
	
	//*********************************************************************
	public String toString()
	//*********************************************************************
	{
		StringBuffer sb = new StringBuffer();
		// Uses the ASCII separators so the text is readable. Null children are skipped entirely,
		// unlike in ririOut, and as a side effect each streamable child has its level set to this
		// level plus one.
		String levelSep = RiriSep.getAsciiSepForLevel(_ririLevel);
		for (Iterator iter = children(); iter.hasNext(); ) {
			Object nextChild = iter.next();
			if (nextChild != null) {
				sb.append(levelSep);
				if (nextChild instanceof RiriStreamable) {
					((RiriStreamable)nextChild).setRiriLevel(_ririLevel+1);
				}
				sb.append(nextChild.toString());
			}
		}
		return sb.toString();
	}

	//*********************************************************************
	public static void main(String[] args)
	//*********************************************************************
	{
		try {
			// Builds one message from the bytes of "GR", the SEP1 and SEP2 separators and a
			// three-byte array. It adds the message to a Ripload and prints what getAsBytes(0)
			// returns, decoded with the platform default charset.
			ByteBuffer bb = new ByteBuffer();
			bb.append("GR".getBytes("US-ASCII"));
			bb.append(RiriSep.SEP1);
			bb.append(RiriSep.SEP2);
			bb.append(new byte[3]);

			Ripload rload = new Ripload();
			rload.addMessage(bb.toBytes());
			byte[] result = rload.getAsBytes(0);
			System.out.println(new String(result));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
