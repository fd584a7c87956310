package ri.core.guru.sm;

import org.json.simple.JSONObject;

import ri.core.container.ByteBuffer;
import ri.core.riri.RiriSep;
import ri.core.web.CanJson;
import ri.core.web.CanXml;

/**
 * The attributes of a system message: its destinations (CSV of guru ids, GuruSystemMessage.BROADCAST
 * for all) and its source. As riri bytes: SEP2 dst SEP2 src.
 */
public class SmAttributes implements CanJson, CanXml
{
	private String _dst;
	private String _src;

	/** From the bytes after the leading SEP2: dst SEP2 src. */
	public SmAttributes(byte[] bytes)
	{
		String s = bytes == null ? "" : new String(bytes);
		int pos = s.indexOf((char)RiriSep.SEP2);
		_dst = pos < 0 ? s : s.substring(0, pos);
		_src = pos < 0 ? "" : s.substring(pos + 1);
	}

	public SmAttributes(String dstCsv, String srcCsv)
	{
		_dst = dstCsv == null ? "" : dstCsv;
		_src = srcCsv == null ? "" : srcCsv;
	}

	public byte[] getRiriBytes()
	{
		ByteBuffer bb = new ByteBuffer();
		bb.append(RiriSep.SEP2);
		bb.append(_dst.getBytes());
		bb.append(RiriSep.SEP2);
		bb.append(_src.getBytes());
		return bb.toBytes();
	}

	public Object toJson()
	{
		JSONObject jso = new JSONObject();
		jso.put("DST", _dst);
		jso.put("SRC", _src);
		return jso;
	}

	public String toXml()
	{
		return "<dst>" + _dst + "</dst><src>" + _src + "</src>";
	}

	public String toString()
	{
		return "Dst=" + _dst + ",Src=" + _src;
	}
}
