package ri.core.util;

import ri.core.web.CanJson;

/**
 * A string carried in riri text with its other characters coded in ASCII: the marker char 0x01
 * is followed by 4 hex digits of one char, the marker 0x02 by 6 hex digits of one code point
 * (the same widths RiriSep.convertAsciiToRiri passes over unchanged).
 */
public class RiString implements CanJson
{
	private String _value;

	public RiString(String coded)
	{
		_value = decode(coded);
	}

	private static String decode(String s)
	{
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		int len = s.length();
		for (int i=0; i<len; i++) {
			char ch = s.charAt(i);
			int digits = (ch == '\u0001') ? 4 : (ch == '\u0002') ? 6 : 0;
			if (digits > 0 && i+digits < len) {
				try {
					sb.appendCodePoint(Integer.parseInt(s.substring(i+1, i+1+digits), 16));
					i += digits;
					continue;
				}
				catch (IllegalArgumentException e) { /* not a coded char: kept as it is */ }
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	public Object toJson()
	{
		return _value;
	}

	public String toString()
	{
		return _value;
	}
}
