package ri.core.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits separated text (comma separated by default) into its fields and joins fields back into
 * CSV. Double quotes group a field's text, separators included; a doubled quote inside quotes is
 * a literal quote.
 */
public class Csv
{
	private Csv() {;}

	/** Comma separated fields; null for null or empty input. */
	public static String[] toArray(String s)
	{
		return toArray(s, ',');
	}

	/** Fields separated by sep, double quotes respected; null for null or empty input. */
	public static String[] toArray(String s, char sep)
	{
		int len = (s == null) ? 0 : s.length();
		if (len == 0) return null;
		List list = new ArrayList();
		StringBuffer sb = new StringBuffer();
		boolean inQuotes = false;
		for (int i=0; i<len; i++) {
			char ch = s.charAt(i);
			if (ch == '"') {
				if (inQuotes && i+1 < len && s.charAt(i+1) == '"') {
					sb.append('"');
					i++;
				}
				else inQuotes = !inQuotes;
			}
			else if (ch == sep && !inQuotes) {
				list.add(sb.toString());
				sb.setLength(0);
			}
			else sb.append(ch);
		}
		list.add(sb.toString());
		return (String[])list.toArray(new String[list.size()]);
	}

	/**
	 * Fields separated by sep, starting at index start (below 0 means 0); quotes are plain text.
	 * Null for null input or nothing from start on.
	 */
	public static String[] toArrayIgnoreQuotes(String s, char sep, int start)
	{
		if (start < 0) start = 0;
		if (s == null || s.length() <= start) return null;
		List list = new ArrayList();
		int from = start;
		int pos;
		while ((pos = s.indexOf(sep, from)) >= 0) {
			list.add(s.substring(from, pos));
			from = pos+1;
		}
		list.add(s.substring(from));
		return (String[])list.toArray(new String[list.size()]);
	}

	/** Non-empty fields of the bytes split at any of the seps bytes; null for null bytes. */
	public static String[] toStringArray(byte[] bytes, byte[] seps)
	{
		return toStringArray(bytes, bytes == null ? 0 : bytes.length, seps);
	}

	/** As toStringArray(byte[], byte[]) over the first cnt bytes. */
	public static String[] toStringArray(byte[] bytes, int cnt, byte[] seps)
	{
		if (bytes == null) return null;
		if (cnt > bytes.length) cnt = bytes.length;
		List list = new ArrayList();
		int from = 0;
		for (int i=0; i<=cnt; i++) {
			if (i == cnt || isSep(bytes[i], seps)) {
				if (i > from) list.add(new String(bytes, from, i-from));
				from = i+1;
			}
		}
		return (String[])list.toArray(new String[list.size()]);
	}

	private static boolean isSep(byte b, byte[] seps)
	{
		for (int i=0; seps != null && i<seps.length; i++) {
			if (b == seps[i]) return true;
		}
		return false;
	}

	/** Every field of the bytes split at sep, empty ones included; null for null bytes. */
	public static byte[][] toByteArray(byte[] bytes, byte sep)
	{
		if (bytes == null) return null;
		List list = new ArrayList();
		int from = 0;
		for (int i=0; i<=bytes.length; i++) {
			if (i == bytes.length || bytes[i] == sep) {
				byte[] field = new byte[i-from];
				System.arraycopy(bytes, from, field, 0, field.length);
				list.add(field);
				from = i+1;
			}
		}
		return (byte[][])list.toArray(new byte[list.size()][]);
	}

	/** The items' strings joined by commas; an item holding a comma or quote is quoted. */
	public static String toCsv(List list)
	{
		StringBuffer sb = new StringBuffer();
		if (list == null) return "";
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			Object ob = iter.next();
			String s = (ob == null) ? "" : ob.toString();
			if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0)
				s = '"' + s.replace("\"", "\"\"") + '"';
			sb.append(s);
			if (iter.hasNext()) sb.append(',');
		}
		return sb.toString();
	}
}
