/*
 * Builds Pkt packets, writes them through a DataOutputStream and reads them back. It checks the
 * Ripload view of the payload: messages, their items, and byte and stream bodies. It also turns a
 * RipNode tree into bytes and back, and feeds the rebuilt tree to KvqList and KrqMap.
 */
package ri.core.pipe;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

import ri.core.container.KeyValMap;
import ri.core.guru.KrqMap;
import ri.core.guru.KvqList;
import ri.core.riri.RipNode;
import ri.core.riri.Ripload;

public class PktTest
{
	/**
	 * Writes to memory and parses again, so the result is what the reading side of a connection
	 * gets.
	 */
	private static Pkt overTheWire(Pkt p) throws Exception
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		p.writeTo(new DataOutputStream(bout));
		return Pkt.readFrom(new DataInputStream(new ByteArrayInputStream(bout.toByteArray())));
	}

	@Test
	public void requestWithParamsListsAndSubMessagesSurvivesTheFraming() throws Exception
	{
		// After the round trip the destination 7 and the sequence -1 come back unchanged.
		Pkt p = new Pkt(new Header(3, 7, 4, -1), null, null);
		// The op text and the items added after it make up message 0.
		p.startPayload("KV\u001dScope=local");
		p.addToPayload(new KeyValMap("ri.sys.ObjClass=RiDibCal,Title=x", true));
		p.addToPayload(Arrays.asList("ri.sys.Cid", "Title"));
		// Each newSubMsg starts another message, here 1 and 2, and the byte 28 inside it survives
		// untouched.
		p.newSubMsg(new byte[] { 0, 28, 1 });
		p.newSubMsg(new ByteArrayInputStream("body".getBytes()));

		Pkt r = overTheWire(p);
		assertEquals(7, r.getHeader().getDst());
		assertEquals(-1, r.getHeader().getSeq());
		Ripload load = r.getPayload();
		// Three messages: one for the op and its items, plus one for each sub-message.
		assertEquals(3, load.getMsgCnt());
		// Item 0 of message 0 is the op text itself.
		assertEquals("KV\u001dScope=local", load.getParamAsString(0, 0));
		assertEquals(Arrays.asList("ri.sys.ObjClass=RiDibCal", "Title=x"), load.getAsList(0, 1));
		assertEquals(Arrays.asList("ri.sys.Cid", "Title"), load.getAsList(0, 2));
		// Asking for an item past the last one of a message gives null.
		assertNull(load.getAsString(0, 3));
		assertArrayEquals(new byte[] { 0, 28, 1 }, load.getAsBytes(1));
		// A sub-message added as a stream can be read back as a stream.
		assertEquals('b', r.getPayloadAsInputStream(2).read());
	}

	@Test
	public void startPayloadWithoutOpMakesTheFirstItemMessageZero()
	{
		Pkt p = new Pkt(new Header(3, 255, 0, 0), null, null);
		// With no op, the first thing added becomes message 0 whole.
		p.startPayload();
		p.addToPayload("SM\u001dx".getBytes());
		assertEquals("SM\u001dx", p.toString());
		assertEquals(1, p.getPayload().getMsgCnt());

		p.startPayload();
		p.newSubMsg("AQ\u001cNAME".getBytes());
		p.newSubMsg("opt".getBytes());
		Ripload load = p.getPayload();
		assertEquals(2, load.getMsgCnt());
		assertEquals("NAME", load.getAsString(0, 1));
		assertEquals("opt", new String(load.getAsBytes(1)));

		// an empty op leaves a leading SEP1, which reading skips
		p.startPayload("");
		p.addToPayload("ButtonText=Cal Export");
		assertEquals("\u001cButtonText=Cal Export", p.toString());
		assertEquals("ButtonText=Cal Export", p.getPayload().getParamAsString(0, 0));
	}

	@Test
	public void replyTreeIsTheInverseOfRipNodeAndFeedsKvqListAndKrqMap() throws Exception
	{
		RipNode root = new RipNode();
		root.addChild(new RipNode(Arrays.asList("t1", "t2")));
		root.addChild(new RipNode(Arrays.asList("C1", "")));
		// A plain string child sits beside the node children.
		root.addChild("single");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		root.ririOut(bout);
		Ripload load = new Ripload();
		load.addMessage(bout.toByteArray());

		// Parsing message 0 rebuilds the tree, and writing it again must give the same bytes.
		RipNode tree = load.getAsTree(0);
		assertEquals(3, tree.getCnt());
		assertEquals("single", tree.getChild(2));
		// The empty value stays as an empty entry.
		assertArrayEquals(new String[] { "C1", "" }, ((RipNode)tree.getChild(1)).getAsStringArray());
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		tree.ririOut(again);
		assertArrayEquals(bout.toByteArray(), again.toByteArray());

		// The string child is removed so that each child is a node of values, one per key.
		tree.removeChild(2);
		KvqList kvq = new KvqList(Arrays.asList("Title", "ri.sys.Cid"), tree);
		assertEquals(2, kvq.size());
		assertEquals("t2", kvq.getMap(1).getValFor("Title"));
		// KrqMap takes the string child whole as the value for the third key, X.
		KrqMap krq = new KrqMap(Arrays.asList("Title", "ri.sys.Cid", "X"), load.getAsTree(0));
		assertEquals(Arrays.asList("t1", "t2"), krq.getListFor("Title", false));
		assertEquals("single", krq.get("X"));

		// deeper levels: a SEP3 inside a SEP2 item becomes a node of its own
		Ripload deep = new Ripload();
		deep.addMessage("a\u001db\u001ec\u001c".getBytes());
		RipNode d = deep.getAsTree(0);
		assertEquals(2, d.getCnt());
		assertEquals("", d.getChild(1));
		assertEquals("c", ((RipNode)((RipNode)d.getChild(0)).getChild(1)).getChild(1));
		// An empty Ripload gives an empty tree for message 0 instead of failing.
		assertEquals(0, new Ripload().getAsTree(0).getCnt());
	}
}
