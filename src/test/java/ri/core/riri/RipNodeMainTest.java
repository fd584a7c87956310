/*
 * Captures standard output while RipNode.main runs, as ISO-8859-1 so each byte stays one char, and
 * compares it with an exact byte string plus the line separator; the old stream is restored even
 * if main throws.
 */
package ri.core.riri;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class RipNodeMainTest
{
	@Test
	public void mainPrintsTheGrMessageBackThroughRipload() throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "ISO-8859-1"));
		try {
			RipNode.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("GR\u001c\u001d\0\0\0" + System.lineSeparator(), out.toString("ISO-8859-1"));
	}
}
