package ri.core.util;

/**
 * Array helpers.
 */
public class Util
{
	private Util() {;}

	/** A copy of sa without the entry at ndx (sa itself when ndx is outside it). */
	public static String[] removeIndexFrom(String[] sa, int ndx)
	{
		if (sa == null || ndx < 0 || ndx >= sa.length) return sa;
		String[] out = new String[sa.length-1];
		System.arraycopy(sa, 0, out, 0, ndx);
		System.arraycopy(sa, ndx+1, out, ndx, sa.length-ndx-1);
		return out;
	}
}
