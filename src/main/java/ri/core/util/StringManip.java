package ri.core.util;

/**
 * Small string helpers.
 */
public class StringManip
{
	private StringManip() {;}

	/** Plain split at sep (quotes are plain text); null for null or empty input. */
	public static String[] toArray(String s, char sep)
	{
		if (s == null || s.length() == 0) return null;
		return Csv.toArrayIgnoreQuotes(s, sep, 0);
	}

	/**
	 * The bytes from offset, len of them (-1: to the end), as printable text: a byte outside
	 * 32..126 becomes the char replaceWith, or is dropped when replaceWith is below 0.
	 */
	public static String clean(byte[] bytes, int offset, int len, int replaceWith)
	{
		if (bytes == null) return null;
		int end = (len < 0) ? bytes.length : Math.min(bytes.length, offset+len);
		StringBuffer sb = new StringBuffer();
		for (int i=offset; i<end; i++) {
			int b = bytes[i] & 0xff;
			if (b >= 32 && b < 127) sb.append((char)b);
			else if (replaceWith >= 0) sb.append((char)replaceWith);
		}
		return sb.toString();
	}

	/** A string of cnt spaces. */
	public static String spaces(int cnt)
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<cnt; i++) sb.append(' ');
		return sb.toString();
	}
}
