/*
 * Loads .gat key files and .gob bodies from a folder into a LocalGuruCache backed by a SQLite
 * file. It then queries the cache by class and fetches a body by its hash. Opening twice checks
 * that files already loaded are not loaded again.
 */
package ri.core.guru.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ri.core.container.QuickList;
import ri.core.guru.Query;

public class LocalGuruCacheTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File f, String s) throws Exception
	{
		Files.write(f.toPath(), s.getBytes("ISO-8859-1"));
	}

	@Test
	public void loadsGatFilesRenamesGobsAndAnswersKv() throws Exception
	{
		File dir = tmp.newFolder("localGuruCache");
		byte[] body = "the autostart body".getBytes();
		// The lowercase hex SHA-1 of the body, zero-padded to 40 digits; the cache returns the
		// body for this value.
		String hash = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(body)));
		// the last entry has no separator after it
		write(new File(dir, "A000000000000001.gat"), "ri.sys.Cid=A000000000000001\u001cri.sys.Name=boot\u001cObjHash=" + hash
			+ "\u001cNewKey=x\u001cri.sys.ObjClass=RiAutoStart");
		Files.write(new File(dir, "A000000000000001.gob").toPath(), body);
		// This object has a different class, so the query below must leave it out.
		write(new File(dir, "A000000000000002.gat"), "ri.sys.Cid=A000000000000002\u001dri.sys.Name=other\u001dri.sys.ObjClass=RiDibCal\u001c");

		LocalGuruCache cache = new LocalGuruCache(dir.getPath(), new File(tmp.getRoot(), "c.sqlite").getPath());
		for (int run = 0; run < 2; run++) {   // opening again loads nothing twice
			cache.open(false);
			assertTrue(cache.isOpen());
			// Keys are named with underscores where the files use dots.
			List rows = cache.kv(new Query("ri_sys_ObjClass=RiAutoStart"), new QuickList("ri_sys_Name,ri_sys_Cid,ObjHash,NewKey"));
			assertEquals(1, rows.size());
			// A row is an array of values in the order of the requested keys, and NewKey is
			// answered like the system keys.
			assertArrayEquals(new String[] {"boot", "A000000000000001", hash, "x"}, (String[])rows.get(0));
			cache.close();
		}
		// Loading took the .gob out from under its original name, yet or still returns its bytes
		// by hash after close.
		assertFalse(new File(dir, "A000000000000001.gob").exists());
		assertArrayEquals(body, cache.or(hash));
	}
}
