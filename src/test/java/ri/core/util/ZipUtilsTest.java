package ri.core.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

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
			assertEquals(Arrays.asList("C1.gat", "../evil.txt", "sub/C1.GOB"), ZipUtils.getEntryNames(zf));
			assertEquals("[CALDATA]", new String(ZipUtils.getContentsForEntry(zf, "sub/C1.GOB")));
			assertNull(ZipUtils.getContentsForEntry(zf, "sub/c1.gob"));
			ZipUtils.unzipTo(zf, out.getPath());
		}
		assertEquals("[CALDATA]", new String(Files.readAllBytes(new File(out, "sub/C1.GOB").toPath())));
		assertTrue(new File(out, "C1.gat").isFile());
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());

		File out2 = new File(tmp.getRoot(), "mem");
		ZipUtils.unzipTo(bytes, out2.getPath(), "mem");
		assertEquals("ri.sys.Cid=C1", new String(Files.readAllBytes(new File(out2, "C1.gat").toPath())));
		assertTrue(new File(out2, "sub/C1.GOB").isFile());
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}
}
