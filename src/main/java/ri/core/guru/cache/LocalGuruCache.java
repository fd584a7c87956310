/*
 * Keeps a local cache of gob and gat files on disk, alongside a database that indexes them, and
 * answers key-value queries from that database. A caller constructs the cache and then calls open.
 * Open reconnects the database, prepares the files directory and, only if the database is still
 * open, walks the directory to register each gat and gob file in the database. During that walk,
 * gob files still named by a 16-character cid are renamed to the hex SHA digest of their contents.
 */
package ri.core.guru.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ri.core.container.QuickList;
import ri.core.guru.Query;
import ri.core.panel.Emit;
import ri.core.util.Csv;
import ri.core.util.FileRecursor;
import ri.core.util.StringManip;

/** This class encapsulates the Guru cache.
 **/
public class LocalGuruCache
{
	private CacheFiles _fileCache;
	private CacheDb    _dbCache;
	/**
	 * Shared by every instance and by the static convertCidToHash; it is created by the first
	 * constructor call and stays null if the "SHA" (SHA-1) algorithm is unavailable.
	 */
	private static MessageDigest _digest = null;

	public LocalGuruCache( String cacheFilepath, String dbaseName )
	{
		if ( _digest == null )
		{
			try { _digest = MessageDigest.getInstance( "SHA" ); }
			catch ( NoSuchAlgorithmException e ) { /* ignore */ }
		}
		_fileCache = new CacheFiles( cacheFilepath );
		_dbCache = new CacheDb( dbaseName );
	}

	public boolean isOpen() { return _dbCache.isOpen(); }

	public void close()
	{
		_dbCache.close();
	}

	public void open( boolean verbose )
	{
		boolean isError = false;
		// Closing first makes open usable as a reopen, so any earlier connection is dropped before
		// a new one is made.
		_dbCache.close();
		try { _dbCache.open( verbose ); }
		catch ( java.lang.ClassNotFoundException e )
			{ Emit.out( "***Error (Local Guru cache): JDBC driver not found: " + e ); isError = true; }
    	catch ( SQLException e )
			{ Emit.out( "***Error (Local Guru cache): connecting to database: " + e ); isError = true; }    
		catch( Exception e )
			{ Emit.out( "***Error (Local Guru cache): connecting to database: " + e ); isError = true; }
		
		try { _fileCache.open( verbose ); }
		catch ( Exception e )
		{
			Emit.out( "Unable to create a local guru cache directory at '"
				+ _fileCache.getFilesDir().getAbsolutePath() + "' because: " + e );
			isError = true;
		}
    	// A failure in either the database or the files directory leaves the database closed, so
    	// the whole cache is treated as unavailable rather than half working.
    	if ( isError || ! _dbCache.isOpen() )
    	{
    		_dbCache.close();
    		Emit.out( "Warning: No local Guru cache available" );
    	}
    	if ( _dbCache.isOpen() ) { updateDbFromFileSystem(); }
	}

	/** Iterate through the local cache file system and insert file information into the database. */
	private void updateDbFromFileSystem()
	{
		new FileRecursor() {   // create a new FileRecursor who's method doFileRecurseAction is implemented/overridden here...	
			public void doFileRecurseAction( File file )
			{
				if ( file == null ) { return; }
				String filename = file.getName();
				String ext = "";
				String cid = null;
				String hashname = null;
				// Only the last dot splits the name, so "x.tar.gob" gives base "x.tar" and
				// extension ".gob"; a name with no dot keeps an empty extension and is ignored
				// below.
				int p = filename.lastIndexOf( '.' );
				if ( p >= 0 ) { ext = filename.substring( p ); filename = filename.substring( 0, p ); }
				// A base of exactly 16 characters is taken as a cid and any other length as a
				// hashname; for example "0123456789abcdef.gob" is a cid-named gob.
				if ( filename.length() != 16 ) { hashname = filename; } else { cid = filename; }
				if ( ext.equalsIgnoreCase( ".gat" ) )
				{
					if ( hashname != null )
						{ Emit.out( "LocalGuruCache internal error: gat file specified by hashname instead of cid" ); }
					else if ( cid == null )
						{ Emit.out( "LocalGuruCache internal error: invalid gat file name format (must be cid): " + filename ); }
					else
					{
						_dbCache.setGat( cid, file );
					}
				}
				else
				if ( ext.equalsIgnoreCase( ".gob" ) )
				{
					// A cid-named gob is renamed first, and the name returned by the conversion is
					// what the database records; files with other extensions are skipped.
					if ( cid != null )
						{ hashname = convertCidToHash( file, ext, _fileCache.getFilesDir() ); }
					_dbCache.setGob( hashname, file );
				}
			}
		}.recurseOn( _fileCache.getFilesDir(), null );
	}

	/**
	 * Builds "SELECT <keys as CSV> FROM keyvals", appends " WHERE <condition>" only when the query
	 * translates to a non-empty condition, and runs it through the database cache.
	 */
	public List kv( Query query, List keys ) throws SQLException // key values
	{
		StringBuffer sbSelect = new StringBuffer( "SELECT " );
		sbSelect.append( Csv.toCsv(keys) );
		String where = CacheDb.getSqlStringFor(query);
		sbSelect.append( " FROM keyvals" ).append( where.length() == 0 ? "" : " WHERE " + where );
		return _dbCache.performQueryUsing( sbSelect.toString() );
	}

	public  List kr( Query query, List keys ) throws SQLException // key references
	{
		return null;
	}

	public  byte[] ka( Query query, List keys ) // key (values) as
	{
		return null;
	}

	/** Get the gob associated with the hashname as file bytes. */
	public byte[] or( String hashname ) throws IOException // objects as
	{
		// The ".gob" suffix is added here, so callers pass the bare hashname.
		return _fileCache.getFile( hashname + ".gob" );
	}

	/** Get the file itself. */
	public File orAsFile( String hashname )
	{
		return new File( _fileCache.getCompletePathnameFor(hashname + ".gob") );
	}

	/** Convert the specified file (known to be a gob only) from containing it's optional Cid name to containing it's computed
	 * Hashname. */
	private static String convertCidToHash( File file, String ext, File parentDir )
	{
		if ( file == null || ext == null || ! ext.toLowerCase().endsWith( ".gob" ) )
		{
			Emit.out( "LocalGuruCache internal error: called convertCidToHash() with invalid file: " + file.getName() + " (" + ext + ")" );
			return null;
		}
        byte[] hashbytes = null;
		InputStream din = null;
		try
		{
			// The whole file is read into one array sized from its length, and the digest covers
			// exactly those bytes.
			int flen = (int) file.length();
			byte[] bytes = new byte[flen];
			din = new FileInputStream( file );
			din.read( bytes );
			hashbytes = _digest.digest( bytes );
		}
		catch ( FileNotFoundException e )
			{ Emit.out( "LocalGuruCache internal error: unable to read cid file " + file.getName() + " because " + e ); return null; }
		catch ( IOException e )
			{ Emit.out( "LocalGuruCache error with cid file " + file.getName() + ": " + e ); return null; }
		finally
		{
			try { din.close(); } catch ( Exception e ) { /* ignore */ }
		}
		if ( hashbytes == null ) { return null; }
		StringBuffer sb = new StringBuffer();
		int hlen = hashbytes.length;
		for ( int i = 0; i < hlen; i++ )
		{
			// Masking with 255 maps the signed byte to 0..255, and single digits get a leading
			// zero, so every byte becomes two lowercase hex characters: byte -1 gives "ff" and
			// byte 10 gives "0a".
			int val = hashbytes[i] & 255;
			String s = Integer.toString( val, 16 );
			if ( s.length() == 1 ) { sb.append('0').append(s); } else { sb.append(s); }
		}
		String encodedHashname = sb.toString();
		// The new name goes directly in parentDir with the same extension, not necessarily in the
		// directory the cid file came from.
		String newPath = parentDir.getAbsolutePath() + File.separatorChar + encodedHashname + ext;
		File newOne = new File( newPath );
		// When a file with the hashname already exists, the cid-named copy is deleted, and the
		// hashname is returned even if that delete fails.
		if ( newOne.exists() )
		{
			try { boolean deletedOk = file.delete();
				if (!deletedOk) { Emit.out( "Warning: unable to delete uneeded cid named file: " + file.getName() ); }
			}
			catch ( Exception e ) { Emit.out( "Warning: unable to delete uneeded cid named file: " + file.getName() + " because " + e ); }
			return encodedHashname;
		}
		try
		{
			boolean renamedOk = file.renameTo( newOne );
			if ( renamedOk ) { return encodedHashname; }
			else
			{
				Emit.out( "Warning: unable to rename cid named file " + file.getName() + " to its hashname: " + newOne.getName() );
				return null;
			}
		}
		catch ( Exception e )
		{
			Emit.out( "Warning: unable to rename cid named file " + file.getName() + " to its hashname: " + newOne.getName() + " because " + e );
			return null;
		}
	}

	/**
	 * Prints nested arrays and collections recursively, indenting two spaces per level; array
	 * elements are numbered from 1, collection elements from 0, and index 0 prints the value with
	 * no number prefix.
	 */
	private static void showIt( int indent, int index, Object ob )
	{
		if ( ob instanceof Object[] )
		{
			Object[] oa = (Object[]) ob;
			int oaLen = oa == null ? 0 : oa.length;
			for ( int j = 0; j < oaLen; j++ )
				{ System.out.print( StringManip.spaces(indent*2) ); showIt( indent+1, j+1, oa[j] ); }
			System.out.println( "" );
		}
		else
		if ( ob instanceof Collection ) // List etc
		{
			Collection co = (Collection) ob;
			Iterator iter = co.iterator();
			int j = 0;
			while ( iter.hasNext() )
				{ System.out.print( StringManip.spaces(indent*2) ); showIt( indent+1, j++, iter.next() ); }
			System.out.println( "" );
		}
		else
		{
			if ( index > 0 ) { System.out.print( "" + index + ")" + ob ); } else { System.out.print( ob ); }
		}
	}

	/**
	 * Opens the cache verbosely, queries keyvals for rows whose ri_sys_ObjClass is RiAutoStart,
	 * and prints the selected columns with showIt.
	 */
	public static void main( String[] args )
	{
		LocalGuruCache cache = new LocalGuruCache( null, null );
		cache.open( true );
		try
		{
			Query query = new Query( "ri_sys_ObjClass=RiAutoStart" );
			List keys = new QuickList( "ri_sys_Name,ri_sys_Cid,ri_sys_ObjClass,ObjHash" );
			List list = cache.kv( query, keys );
			showIt( 0, 0, list );
		}
		catch ( Exception e ) { e.printStackTrace(); }
		System.out.println( "Done" );
	}

}
