package ri.core.riri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The payload of a Pkt: a list of messages (byte arrays). Message 0 is riri text, its params
 * separated by SEP1 (one leading SEP1 is skipped); a param that is a list holds SEP2 items. Later
 * messages are binary bodies. Text is read one char per byte (ISO-8859-1).
 */
public class Ripload
{
	private ArrayList<byte[]> _msgs = new ArrayList<byte[]>();

	public Ripload()
	{
		super();
	}

	public void addMessage(byte[] msg)
	{
		_msgs.add(msg == null ? new byte[0] : msg);
	}

	public int getMsgCnt()
	{
		return _msgs.size();
	}

	/** The whole message, or null when there is no such message. */
	public byte[] getAsBytes(int msg)
	{
		return (msg < 0 || msg >= _msgs.size()) ? null : _msgs.get(msg);
	}

	public InputStream getAsInputStream(int msg)
	{
		byte[] b = getAsBytes(msg);
		return b == null ? null : new ByteArrayInputStream(b);
	}

	/** Param 'param' of message 'msg' as text with its inner separators, or null if absent. */
	public String getAsString(int msg, int param)
	{
		String[] params = getParams(msg);
		return (params == null || param < 0 || param >= params.length) ? null : params[param];
	}

	public String getParamAsString(int msg, int param)
	{
		return getAsString(msg, param);
	}

	/** Param 'param' of message 'msg' split at SEP2 (one leading SEP2 skipped); "" gives an empty list. */
	public List getAsList(int msg, int param)
	{
		String s = getAsString(msg, param);
		if (s == null) return null;
		ArrayList list = new ArrayList();
		if (s.length() == 0) return list;
		for (String item : split(s, 2)) list.add(item);
		return list;
	}

	/**
	 * The inverse of RipNode.ririOut: the top node's children are the SEP1 params; a param holding
	 * SEP2 becomes a RipNode of its SEP2 items, and so on down; any other param stays a String.
	 */
	public RipNode getAsTree(int msg)
	{
		byte[] b = getAsBytes(msg);
		return toNode(b == null ? "" : new String(b, StandardCharsets.ISO_8859_1), 1);
	}

	private static RipNode toNode(String s, int level)
	{
		RipNode node = new RipNode();
		node.setRiriLevel(level);
		if (s.length() == 0) return node;
		char deeper = (char)RiriSep.getSepForLevel(level + 1);
		for (String field : split(s, level)) {
			if (level < 4 && field.indexOf(deeper) >= 0) node.addChild(toNode(field, level + 1));
			else node.addChild(field);
		}
		return node;
	}

	private String[] getParams(int msg)
	{
		byte[] b = getAsBytes(msg);
		if (b == null || b.length == 0) return null;
		return split(new String(b, StandardCharsets.ISO_8859_1), 1);
	}

	/** Splits at the level's separator after skipping one leading one; empty fields are kept. */
	private static String[] split(String s, int level)
	{
		String[] fields = RiriSep.separateAtLevel(level, s, 0);
		return fields == null ? new String[] { "" } : fields;
	}

	/** Message 0 as text. */
	public String toString()
	{
		byte[] b = getAsBytes(0);
		return b == null ? "" : new String(b, StandardCharsets.ISO_8859_1);
	}
}
