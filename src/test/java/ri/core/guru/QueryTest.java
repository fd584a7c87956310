/*
 * Checks how Query and QuerySingle write themselves in riri form, as text and as CSV. It also
 * checks how sort criteria are set, read back, and parsed from a trailing HIST, any or max entry.
 */
package ri.core.guru;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class QueryTest
{
	private static String riri(Query q, int level) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		q.setRiriLevel(level);
		q.ririOut(out);
		return out.toString();
	}

	@Test
	public void ririFormCarriesEntriesThenSortField() throws Exception
	{
		Query q = new Query("ri.sys.ObjClass=RiDibCal,\"ri.sys.Title=a,b\"");
		// The quoted entry keeps its comma, and the default sort field, last, follows the entries.
		assertEquals("\u001dri.sys.ObjClass=RiDibCal\u001dri.sys.Title=a,b\u001dlast", riri(q, 2));
		assertEquals("+ri.sys.ObjClass=RiDibCal+ri.sys.Title=a,b+last", q.toString());
		QuerySingle single = new QuerySingle("C1");
		assertEquals("\u001dri.sys.Cid=C1\u001dlast", riri(single, 2));
		assertEquals(riri(single, 2), single.getAsRiriString(2));
		assertEquals("ri.sys.Cid=C1", single.toCsvString(true));
		assertArrayEquals(new String[] {"ri.sys.Cid=C1"}, single.getAsStringArray());
		assertEquals("C1", single.getAsKeyValMap().getValFor("ri.sys.Cid"));
		Query all = new Query(new String[] {"k=v"}, Query.ALL);
		// Query.ALL is written as all after the entries.
		assertEquals("\u001ck=v\u001call", riri(all, 1));
		assertEquals("k=v,all", all.toCsvString(true));
	}

	@Test
	public void sortCriteriaRoundTrip()
	{
		Query q = new Query();
		int[] crit = {Query.LAST, Query.ALL, 5, -3};
		for (int c : crit) {
			q.setSortCriteria(c);
			assertEquals(c, q.getSortCriteria());
		}
		// A HIST: 4 entry becomes the negative criterion -4, even with a space after the colon.
		assertEquals(-4, new Query(new String[] {"a=1", "HIST: 4"}).getSortCriteria());
		Query any = new Query(new String[] {"a=1", "any:2"});
		assertEquals(2, any.getSortCriteria());
		// The any:2 entry is taken as the criterion and is not counted as an entry.
		assertEquals(1, any.getEntryCnt());
		// A max value that is not a number leaves the default, LAST.
		assertEquals(Query.LAST, new Query(new String[] {"a=1", "max:x"}).getSortCriteria());
	}
}
