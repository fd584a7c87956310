package ri.core.riri;

import static org.junit.Assert.*;

import org.junit.Test;

public class RiriSepTest
{
	@Test
	public void asciiAndVisualFormsRoundTrip()
	{
		String riri = "\u001ca\u001db\u001ec\u001fd";
		assertEquals("^a+b~c`d", RiriSep.convertRiriToAscii(riri));
		assertEquals(riri, RiriSep.convertAsciiToRiri("^a+b~c`d"));
		// the chars after a 0x01 (4) or 0x02 (6) marker are data and stay as they are
		assertEquals("\u001c\u0001+^~`\u001d\u0002^^^^^^\u001d", RiriSep.convertAsciiToRiri("^\u0001+^~`+\u0002^^^^^^+"));
		String tree = "\u001cGR\u001dA\u001dB\u001cx";
		String visual = RiriSep.getVisualAsciiFromRiri(tree);
		assertEquals("\n^GR+A\n    +B\n^x", visual);
		assertEquals(tree, RiriSep.getRiriFromVisualAscii(visual));
		for (int level = 0; level <= 4; level++)
			assertEquals(level, RiriSep.getLevelForSep(RiriSep.getSepForLevel(level)));
		assertEquals("*", RiriSep.getAsciiSepForLevel(7));
	}

	@Test
	public void separateAtLevelSkipsOneLeadingSeparator()
	{
		assertArrayEquals(new String[] {"a", "", "b"}, RiriSep.separateAtLevel(2, "\u001da\u001d\u001db", 0));
		assertArrayEquals(new String[] {"", "a"}, RiriSep.separateAtLevel(2, "\u001da"));
		assertArrayEquals(new String[] {"a=1", "b\u001ec"}, RiriSep.separateAtLevel(2, "\u001da=1\u001db\u001ec".getBytes()));
		assertNull(RiriSep.separateAtLevel(1, new byte[0]));
		assertArrayEquals(new String[] {""}, RiriSep.separateAtLevel(2, new byte[] {0x1d}));
		assertArrayEquals(new String[] {"a", ""}, RiriSep.separateAtLevel(2, "a\u001d".getBytes()));
		assertArrayEquals(new String[] {""}, RiriSep.separateAtLevel(2, "ab".getBytes(), 2));
	}
}
