/*
 * Builds KvqList and KrqMap from a hand-made reply tree in which child i holds the values of key
 * i, one per object. It checks the per-object maps, sorting pairs by key, filtering to last
 * revisions and the per-key value lists.
 */
package ri.core.guru;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ri.core.container.KeyValPair;
import ri.core.riri.RipNode;

public class KvqListKrqMapTest
{
	private static final List KEYS = Arrays.asList("ri.sys.Title", "ri.sys.Cid", "ri.sys.RevisionOf");

	/** A reply tree: child i holds the values of key i, one per object. */
	private static RipNode tree()
	{
		RipNode root = new RipNode();
		root.addChild(new RipNode(Arrays.asList("b", "a", "c")));
		root.addChild(new RipNode(Arrays.asList("C1", "C2", "C3")));
		root.addChild(new RipNode(Arrays.asList("R1", "R1", "R2")));
		return root;
	}

	@Test
	public void kvqListHasOneMapPerObjectAndKeepsLastRevisions()
	{
		KvqList list = new KvqList(KEYS, tree());
		assertEquals(3, list.size());
		// Map 1 takes the second value from each child, paired with the keys in order.
		assertEquals("ri.sys.Title=a,ri.sys.Cid=C2,ri.sys.RevisionOf=R1", list.getMap(1).toString());
		// With true the pairs are sorted by key, so ri.sys.Cid comes first and ri.sys.Title last.
		KeyValPair[] sorted = list.getKeyValsFor(0, true);
		assertEquals("ri.sys.Cid", sorted[0].getKey());
		assertEquals("ri.sys.Title", sorted[2].getKey());
		// C1 and C2 share RevisionOf R1 and only C2 is kept; C3 alone has R2, so it stays.
		KvqList last = list.getLastRevisionOfList();
		assertEquals(2, last.size());
		assertEquals("C2", last.getMap(0).getValFor("ri.sys.Cid"));
		assertEquals("C3", last.getMap(1).getValFor("ri.sys.Cid"));
	}

	@Test
	public void krqMapListsValuesPerKey()
	{
		RipNode root = tree();
		// A child set as CSV text instead of a node is split into a list, p and q.
		root.setChild(2, "p,q");
		KrqMap map = new KrqMap(KEYS, root);
		assertEquals("b,a,c", map.getListAsCsv("ri.sys.Title", false));
		assertEquals(Arrays.asList("a", "b", "c"), map.getListFor("ri.sys.Title", true));
		assertEquals(Arrays.asList("p", "q"), map.getListFor("ri.sys.RevisionOf", false));
		// fewer keys than children: key i still takes child i
		KrqMap one = new KrqMap(Arrays.asList("t"), tree());
		assertEquals(1, one.size());
		// The JSON maps the key to its values as an array.
		assertEquals("{\"t\":[\"b\",\"a\",\"c\"]}", one.toJson().toString());
	}
}
