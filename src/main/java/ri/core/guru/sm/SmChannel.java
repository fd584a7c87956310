package ri.core.guru.sm;

import ri.core.web.CanJson;
import ri.core.web.CanXml;

/**
 * The channel a system message is sent on: a name; as riri bytes, the name's bytes.
 */
public class SmChannel implements CanJson, CanXml
{
	private String _name;

	public SmChannel(byte[] bytes)
	{
		_name = bytes == null ? "" : new String(bytes);
	}

	public SmChannel(String name)
	{
		_name = name == null ? "" : name;
	}

	public byte[] getRiriBytes()
	{
		return _name.getBytes();
	}

	public Object toJson()
	{
		return _name;
	}

	public String toXml()
	{
		return "<channel>" + _name + "</channel>";
	}

	public String toString()
	{
		return _name;
	}
}
