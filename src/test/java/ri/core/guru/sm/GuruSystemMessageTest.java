/*
 * Round-trips GuruSystemMessage through its riri bytes. It checks that attributes, channel and
 * messages read back the same, along with the text, XML and JSON forms. It also rebuilds a message
 * from only its channel and message bytes.
 */
package ri.core.guru.sm;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.json.simple.JSONObject;
import org.junit.Test;

public class GuruSystemMessageTest
{
	private static GuruSystemMessage built()
	{
		// The true flag splits hello,world into two sub-messages, and newMsg starts a second
		// message holding second.
		SmContent content = new SmContent("hello,world", true);
		content.newMsg();
		content.addSubMsg("second", false);
		return new GuruSystemMessage("G1234567,G7654321", "SRC00001", "chat", content);
	}

	@Test
	public void partsToBytesAndBackGiveTheSameMessage()
	{
		GuruSystemMessage sm = built();
		byte[] bytes = sm.getAsRiriBytes();
		// The bytes open with the SM op.
		assertEquals("SM", new String(bytes, 0, 2));

		// Compared on a fresh object before any getter runs, so toXml must work straight from the
		// received bytes.
		assertEquals(sm.toXml(), new GuruSystemMessage(bytes).toXml()); // as received, before any getter
		GuruSystemMessage back = new GuruSystemMessage(bytes);
		// The two destination IDs joined by a comma stay one Dst value.
		assertEquals("Dst=G1234567,G7654321,Src=SRC00001", back.getAttributesAsString());
		assertEquals("chat", back.getChannelAsString());
		assertEquals(2, back.getMessageContent().getMsgCnt());
		assertEquals(Arrays.asList("hello", "world"), back.getMessageContent().getMsg(0));
		assertEquals(Arrays.asList("second"), back.getMessageContent().getMsg(1));
		assertEquals(sm.toString(), back.toString());
		assertEquals("<sm><dst>G1234567,G7654321</dst><src>SRC00001</src><channel>chat</channel>"
			+ "<msg><sub>hello</sub><sub>world</sub></msg><msg><sub>second</sub></msg></sm>", back.toXml());
		JSONObject json = (JSONObject)back.toJson();
		assertEquals("G1234567,G7654321", json.get("DST"));
		assertEquals("SRC00001", json.get("SRC"));
		assertEquals("chat", json.get("CHANNEL"));
		assertEquals("[[\"hello\",\"world\"],[\"second\"]]", json.get("MSGS").toString());
		// The characters < and & are escaped in sub-message text.
		assertEquals("<msg><sub>1 &lt; 2 &amp; 3</sub></msg>", new SmContent("1 < 2 & 3", false).toXml());
	}

	@Test
	public void channelAndMessageBytesReadBackUnderNewAttributes()
	{
		byte[] chanAndMsgs = built().getChannelAndMessagesAsRiriBytes();
		// Wraps the channel and message bytes in new attributes: a broadcast destination and no
		// source.
		GuruSystemMessage sm = new GuruSystemMessage(GuruSystemMessage.BROADCAST, null, chanAndMsgs, -1);
		assertEquals("chat", sm.getChannelAsString());
		// Each message is shown as ^ followed by its sub-messages, each prefixed with +.
		assertEquals(" ^ +hello +world ^ +second", sm.getMessagesAsString());
		// a broadcast with no source survives its own bytes
		GuruSystemMessage back = new GuruSystemMessage(sm.getAsRiriBytes());
		// BROADCAST reads back as Dst 00000000, and the missing source as an empty Src.
		assertEquals("Dst=00000000,Src=", back.getAttributesAsString());
		assertEquals(sm.getMessagesAsString(), back.getMessagesAsString());
	}
}
