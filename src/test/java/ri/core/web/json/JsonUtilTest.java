/*
 * Checks JsonUtil's arrays. main must print a fixed array, and toJsonArray keeps nested lists and
 * a RipNode's children as inner arrays in their place, while a string with a comma becomes an
 * inner array of its parts.
 */
package ri.core.web.json;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

import ri.core.riri.RipNode;

public class JsonUtilTest
{
	@Test
	public void mainPrintsTheJsonArray() throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			JsonUtil.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("[\"aaa=bbb\",\"AAA=BBB\",\"ccc\",\"CCC\"]", out.toString().trim());
	}

	@Test
	public void nestedItemsKeepTheirPlaceAmongTheOthers()
	{
		RipNode node = new RipNode();
		node.addChild("k1");
		node.addChild(Arrays.asList("c1", "c2"));
		node.addChild("k2");
		assertEquals("[\"a\",[\"b\",\"c\"],\"d\",[\"k1\",[\"c1\",\"c2\"],\"k2\"],[\"e\",\"f\"],\"g\"]",
			JsonUtil.toJsonArray(Arrays.asList("a", Arrays.asList("b", "c"), "d", node, "e,f", "g")).toString());
	}
}
