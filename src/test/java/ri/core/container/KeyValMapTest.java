package ri.core.container;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.json.simple.JSONObject;
import org.junit.Test;

public class KeyValMapTest
{
	@Test
	public void fromGatBytesWithRiriJsonAndXmlForms() throws Exception
	{
		byte[] gat = "\u001cri.sys.Cid=ABC\u001dri.sys.Title=T\u001dx=a,b\u001c".getBytes();
		KeyValMap kvm = new KeyValMap(gat);
		assertEquals(3, kvm.size());
		assertEquals("a,b", kvm.getValFor("x"));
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
		assertEquals("T [x=a,b]", kvm.userViewOfKeys(false));
	}

	@Test
	public void fromCsvKeepsQuotedCommasAndSplitsLists()
	{
		KeyValMap kvm = new KeyValMap("a=1,\"b=2,3\",n=4;x;6,c=", true);
		assertEquals("a=1,b=2,3,n=4;x;6,c=", kvm.toString());
		assertNull(kvm.getValFor("c"));
		assertArrayEquals(new int[] {4, 0, 6}, kvm.getValForAsIntArray("n", ';'));
		assertEquals(0, kvm.getValForAsIntArray("none", ';').length);
	}
}
