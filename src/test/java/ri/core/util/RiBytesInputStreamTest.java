/*
 * Checks that RiBytesInputStream gives back its appended blocks whole through ririOut,
 * getAsByteArray and getBytesAsStream. It does so first with everything in memory, then in a child
 * JVM after the blocks have spilled to a file.
 */
package ri.core.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RiBytesInputStreamTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads byte by byte until -1, so a 0xFF byte must come back as 255 and not end the
		// stream.
		int b;
		while ((b = in.read()) != -1) out.write(b);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void blocksInMemoryReadBackAsOneStream() throws Exception
	{
		RiBytesInputStream ris = new RiBytesInputStream("ab".getBytes());
		ris.append(new byte[0]);
		ris.append(new byte[] {(byte)0xFF, 'c'});
		assertEquals('a', ris.read());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The byte already read does not shift ririOut, which still writes all four.
		ris.ririOut(out);
		assertArrayEquals(new byte[] {'a', 'b', (byte)0xFF, 'c'}, out.toByteArray());
		assertEquals(4, ris.getSizeTotal());
		assertArrayEquals(out.toByteArray(), ris.getAsByteArray());
		assertArrayEquals(out.toByteArray(), readAll(ris.getBytesAsStream()));
		assertEquals("", new RiBytesInputStream().toString());
		assertEquals(-1, new RiBytesInputStream().getBytesAsStream().read());
	}

	/** Spills in a JVM of its own, as the class names its spill file in the working folder. */
	@Test(timeout = 60000)
	public void manyBlocksSpillToTheTempFile() throws Exception
	{
		File dir = tmp.getRoot();
		// The child runs in the temporary folder, so the spill file lands there; merging its error
		// output puts any stack trace into the assertion message.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), Spill.class.getName())
			.directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		assertEquals(out, 0, p.waitFor());
		// 6690 bytes come from 10 blocks of 3, 90 of 4, 900 of 5 and 300 of 6 for i up to 1299; a
		// memory-only size of 0 means all of them sit in the file.
		assertEquals("0 6690 true true 6690 true true true", out);
		assertTrue(new File(dir, "$tempRiBytesInputStream0$.$$$").isFile());
	}

	public static class Spill
	{
		public static void main(String[] args) throws Exception
		{
			RiBytesInputStream ris = new RiBytesInputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (int i = 0; i < 1300; i++) {
				byte[] block = ("<" + i + ">").getBytes();
				ris.append(block);
				all.write(block);
			}
			System.out.print(ris.getSizeMemoryOnly() + " " + ris.getSizeTotal() + " "
				+ Arrays.equals(all.toByteArray(), ris.getAsByteArray()) + " "
				+ Arrays.equals(all.toByteArray(), readAll(ris.getBytesAsStream())) + " " + all.size());
			ris.append("<more>".getBytes());   // appended after reading
			all.write("<more>".getBytes());
			System.out.print(" " + Arrays.equals(all.toByteArray(), ris.getAsByteArray()));
			ByteArrayOutputStream riri = new ByteArrayOutputStream();
			ris.ririOut(riri);
			System.out.print(" " + Arrays.equals(all.toByteArray(), riri.toByteArray()));
			for (int k = 0; k < 4; k++) {   // four more spills, while the first is still in use
				RiBytesInputStream other = new RiBytesInputStream();
				for (int i = 0; i < 1201; i++) other.append(new byte[] {'x'});
			}
			// The first stream must still read back the same bytes after the other streams have
			// spilled.
			System.out.print(" " + Arrays.equals(all.toByteArray(), ris.getAsByteArray()));
		}
	}
}
