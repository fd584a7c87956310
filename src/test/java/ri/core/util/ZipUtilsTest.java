/*
 * Checks ZipUtils on archives built in memory by zip, which takes entry names and texts in pairs.
 * It covers listing, reading single entries, and unzipping from a ZipFile, from bytes and from a
 * file name. It includes an entry whose path climbs out of the target folder and an archive cut in
 * half.
 */
package ri.core.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] zip(String... namesAndTexts) throws Exception
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ZipOutputStream zout = new ZipOutputStream(bout);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			zout.putNextEntry(new ZipEntry(namesAndTexts[i]));
			zout.write(namesAndTexts[i+1].getBytes());
			zout.closeEntry();
		}
		zout.close();
		return bout.toByteArray();
	}

	@Test
	public void listsReadsAndExtractsButRefusesEntriesOutsideTheFolder() throws Exception
	{
		byte[] bytes = zip("C1.gat", "ri.sys.Cid=C1", "../evil.txt", "x", "sub/C1.GOB", "[CALDATA]");
		File gzp = tmp.newFile("a.gzp");
		Files.write(gzp.toPath(), bytes);
		File out = new File(tmp.getRoot(), "out");
		try (ZipFile zf = new ZipFile(gzp)) {
			// Names come back in archive order, and lookup by name is case-sensitive.
			assertEquals(Arrays.asList("C1.gat", "../evil.txt", "sub/C1.GOB"), ZipUtils.getEntryNames(zf));
			assertEquals("[CALDATA]", new String(ZipUtils.getContentsForEntry(zf, "sub/C1.GOB")));
			assertNull(ZipUtils.getContentsForEntry(zf, "sub/c1.gob"));
			ZipUtils.unzipTo(zf, out.getPath());
		}
		assertEquals("[CALDATA]", new String(Files.readAllBytes(new File(out, "sub/C1.GOB").toPath())));
		assertTrue(new File(out, "C1.gat").isFile());
		// out sits in the temporary root, so ../evil.txt would have landed there.
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());

		File out2 = new File(tmp.getRoot(), "mem");
		ZipUtils.unzipTo(bytes, out2.getPath(), "mem");
		assertEquals("ri.sys.Cid=C1", new String(Files.readAllBytes(new File(out2, "C1.gat").toPath())));
		assertTrue(new File(out2, "sub/C1.GOB").isFile());
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());

		// The gzp is found by its name inside the given folder, and its entries land in that
		// folder.
		ZipUtils.unzipTo("a.gzp", tmp.getRoot().getPath());   // a folder given with no separator at its end
		assertEquals("ri.sys.Cid=C1", new String(Files.readAllBytes(new File(tmp.getRoot(), "C1.gat").toPath())));
		// The archive file must be closed again once unzipping is done.
		assertEquals(0, openHandlesTo(gzp));
	}

	/** Counts this process's open file handles on f (Linux's /proc). */
	private static long openHandlesTo(File f) throws Exception
	{
		String path = f.getCanonicalPath();
		// Each entry of /proc/self/fd links to a file the process holds open; a link that is gone
		// or unreadable counts as no match.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().equals(path);
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	@Test(timeout = 20000)
	public void largeEntriesReadWholeAndACutArchiveEnds() throws Exception
	{
		StringBuilder big = new StringBuilder();
		Random random = new Random(1);
		while (big.length() < 200000) big.append((char)('a' + random.nextInt(5)));
		byte[] bytes = zip("big.txt", big.toString(), "b.txt", "bee");
		File gzp = tmp.newFile("big.gzp");
		Files.write(gzp.toPath(), bytes);
		try (ZipFile zf = new ZipFile(gzp)) {
			// One read of an entry's stream may return fewer bytes than the entry holds, so
			// getting the whole text back shows the method keeps reading.
			assertEquals(big.toString(), new String(ZipUtils.getAsBytes_TRIAL(zf, zf.getEntry("big.txt"))));
		}
		// Only half of the archive's bytes are given; the call must return without throwing before
		// the timeout.
		ZipUtils.unzipTo(Arrays.copyOf(bytes, bytes.length / 2), new File(tmp.getRoot(), "cut").getPath(), "cut");
	}
}
