package ri.core.cff;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;
import ri.core.util.Csv;

/**
 * Reads CFF text: a line "[NAME]" starts item NAME; inside an item each entry is a line of
 * comma-separated key=value pairs, and a line that starts with white space continues the entry
 * before it (joined with that white space, as in "value=1;2;" + "   3;4"). Blank lines are skipped,
 * also between an entry and its continuation lines, since callers turn each CR of a CRLF into LF.
 */
public class CffReader
{
	private BufferedReader _in;
	/** The line read ahead and not yet used (null when none is left), once _haveLine. */
	private String _line;
	private boolean _haveLine = false;

	public CffReader( Reader in )
	{
		_in = new BufferedReader( in );
	}

	/** False once no line is left. */
	public boolean ready() throws IOException
	{
		return peek() != null;
	}

	private String peek() throws IOException
	{
		if( !_haveLine )
			_line = _in.readLine();

		_haveLine = true;

		return _line;
	}

	/** Passes over blank lines, also those between an entry and its continuation lines. */
	private String peekPastBlankLines() throws IOException
	{
		while( peek() != null && _line.trim().length() == 0 )
			next();

		return _line;
	}

	private void next()
	{
		_haveLine = false;
	}

	/** Skips to the next "[NAME]" line and returns NAME, or null at the end. */
	public String getNextItem() throws IOException
	{
		while( peek() != null && !_line.startsWith( "[" ) )
			next();

		if( _line == null )
			return null;

		int end = _line.indexOf( ']' );
		String item = _line.substring( 1, end < 0 ? _line.length() : end ).trim();
		next();

		return item;
	}

	/**
	 * Reads the next entry of the current item, with its continuation lines, into an OrderedMap of
	 * its key=value pairs (keys trimmed, upper-cased if asked; values trimmed if asked). Returns null
	 * at the next item, whose line is left for getNextItem, or at the end.
	 */
	public OrderedMap readContinuationTypeEntry( boolean uppercaseTheKeys, boolean trimValues ) throws IOException
	{
		if( peekPastBlankLines() == null || _line.startsWith( "[" ) )
			return null;

		StringBuilder entry = new StringBuilder( _line );
		next();

		while( peekPastBlankLines() != null && Character.isWhitespace( _line.charAt( 0 ) ) )
		{
			entry.append( _line );
			next();
		}

		OrderedMap omap = new OrderedMap( false );
		String[] pairs = Csv.toArray( entry.toString() );

		for( int i = 0; pairs != null && i < pairs.length; i++ )
			omap.put( toPair( pairs[i], uppercaseTheKeys, trimValues ) );

		return omap;
	}

	/** Reads one entry, e.g. "TYPE=http,PROXYHOST=h,PROXYPORT=8080", into a map (values trimmed). */
	public static Map toMap( String csv, boolean uppercaseTheKeys )
	{
		Map map = new LinkedHashMap();
		String[] pairs = csv == null ? null : Csv.toArray( csv );

		for( int i = 0; pairs != null && i < pairs.length; i++ )
		{
			KeyValPair kvp = toPair( pairs[i], uppercaseTheKeys, true );
			map.put( kvp.getKey(), kvp.getVal() );
		}

		return map;
	}

	private static KeyValPair toPair( String s, boolean uppercaseTheKeys, boolean trimValues )
	{
		KeyValPair kvp = new KeyValPair( s.trim(), uppercaseTheKeys );
		String key = kvp.getKey() == null ? null : kvp.getKey().trim();
		String val = kvp.getVal() == null || !trimValues ? kvp.getVal() : kvp.getVal().trim();

		return new KeyValPair( key, val );
	}
}
