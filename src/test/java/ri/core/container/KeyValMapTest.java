/*
 * Checks KeyValMap built from separator-delimited bytes, from CSV text and from a string array,
 * and the forms it gives back: riri bytes, JSON, XML, CSV text and a user view. Also checks how
 * KeyValPair sorts in a TreeSet and how KeyValPair and XmlHelper escape XML.
 */
package ri.core.container;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.simple.JSONObject;
import org.junit.Test;

import ri.core.web.XmlHelper;

public class KeyValMapTest
{
	@Test
	public void fromGatBytesWithRiriJsonAndXmlForms() throws Exception
	{
		byte[] gat = "\u001cri.sys.Cid=ABC\u001dri.sys.Title=T\u001dx=a,b\u001c".getBytes();
		KeyValMap kvm = new KeyValMap(gat);
		assertEquals(3, kvm.size());
		assertEquals("a,b", kvm.getValFor("x"));
		// Reading only the first 16 bytes covers the leading separator, the Cid entry and the
		// separator after it, so one pair is left.
		assertEquals("ri.sys.Cid=ABC", new KeyValMap(gat, 16).toString());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		kvm.setRiriLevel(2);
		kvm.ririOut(out);
		assertEquals("\u001dri.sys.Cid=ABC\u001dri.sys.Title=T\u001dx=a,b", out.toString());

		JSONObject jso = (JSONObject)kvm.toJson();
		assertEquals("T", jso.get("ri.sys.Title"));
		assertEquals(3, jso.size());
		assertEquals("<key>ri.sys.Cid</key><val>ABC</val><key>ri.sys.Title</key><val>T</val>"
			+ "<key>x</key><val>a,b</val>", kvm.toXml());
		// The view shows the ri.sys.Title value alone and then the other non-ri.sys keys in
		// brackets; the Cid does not appear.
		assertEquals("T [x=a,b]", kvm.userViewOfKeys(false));
	}

	@Test
	public void fromCsvKeepsQuotedCommasAndSplitsLists()
	{
		// The quoted item keeps its comma inside the value of b, and the quotes are dropped on
		// output.
		KeyValMap kvm = new KeyValMap("a=1,\"b=2,3\",n=4;x;6,c=", true);
		assertEquals("a=1,b=2,3,n=4;x;6,c=", kvm.toString());
		// An empty value after = reads back as null.
		assertNull(kvm.getValFor("c"));
		// Splitting 4;x;6 on ';' gives 0 for the non-numeric x, and a missing key gives an empty
		// array rather than null.
		assertArrayEquals(new int[] {4, 0, 6}, kvm.getValForAsIntArray("n", ';'));
		assertEquals(0, kvm.getValForAsIntArray("none", ';').length);
	}

	@Test
	public void trimsOnRequestOrdersNullKeysFirstAndEscapesXml()
	{
		// Entries before index 1 are skipped, and the true flag trims spaces around keys and
		// values.
		KeyValMap trimmed = new KeyValMap(new String[] {"skipped", " a = 1 ", "b=2 "}, 1, true);
		assertEquals("a=1,b=2", trimmed.toString());
		assertEquals("1", trimmed.getValFor("a"));

		TreeSet<KeyValPair> set = new TreeSet<KeyValPair>(Arrays.asList(new KeyValPair("b=1"), new KeyValPair("plain"), new KeyValPair("a=2")));
		// A pair made from text without '=' has no key and sorts first; the others sort by key.
		assertEquals("[plain, a=2, b=1]", set.toString());

		ListRiriStreamable list = new ListRiriStreamable(Arrays.asList("a", null, "b"));
		// A null element is written as the text null.
		assertEquals("a,null,b", list.toString());

		assertEquals("<key>a&lt;b</key><val>x &amp; y</val>", new KeyValPair("a<b", "x & y").toXml());
		assertEquals("<list><entry><key>k</key><val>v</val></entry><entry>1 &lt; 2</entry></list>",
			XmlHelper.list(Arrays.asList(new KeyValPair("k", "v"), "1 < 2")));
	}
}
