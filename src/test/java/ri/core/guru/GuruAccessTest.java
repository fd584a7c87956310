/*
 * Runs GuruAccess.main in a separate JVM with a temporary working folder. It checks that a local
 * Guru ID is created, written to local.guruid, kept on the next run, and replaced when the file
 * holds an invalid ID.
 */
package ri.core.guru;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GuruAccessTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs GuruAccess.main as a user does, in a working folder of its own (local.guruid goes there). */
	private String runMain(File dir) throws Exception
	{
		// The child uses this JVM's java binary and class path, so it loads the same classes;
		// stderr is merged into its output.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), GuruAccess.class.getName())
			.directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		// The captured output is the failure message, so a nonzero exit shows what the child
		// printed.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test(timeout = 60000)
	public void localIdIsMadeOnceAndKept() throws Exception
	{
		File dir = tmp.getRoot();
		String first = runMain(dir);
		// The ID is 8 characters: a letter from H to Z, then 7 digits or capital letters.
		assertTrue(first, first.matches("Guru ID = [H-Z][0-9A-Z]{7}"));
		String id = first.substring("Guru ID = ".length());
		int year = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.YEAR);
		// The first letter follows the GMT year: H plus the years since 2011, capped at Z, so 2015
		// gives L.
		assertEquals((char)Math.min('Z', 'H' + year - 2011), id.charAt(0));
		assertEquals(id, new String(Files.readAllBytes(new File(dir, "local.guruid").toPath())));
		assertEquals(first, runMain(dir));

		Files.write(new File(dir, "local.guruid").toPath(), "short".getBytes());   // a bad id is replaced
		String renewed = runMain(dir).substring("Guru ID = ".length());
		assertEquals(8, renewed.length());
		assertEquals(renewed, new String(Files.readAllBytes(new File(dir, "local.guruid").toPath())));
	}
}
