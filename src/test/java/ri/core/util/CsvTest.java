/*
 * Checks Csv's splitting and joining, and RiNumC's digits and time conversion, on small inputs.
 */
package ri.core.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class CsvTest
{
	@Test
	public void quotesGroupFieldsAndDoubledQuotesStay()
	{
		// Quotes keep a comma inside one field, a doubled quote reads as one quote, and the
		// trailing comma adds an empty last field.
		assertArrayEquals(new String[] {"a", "b,c", "k=x \"y\"", ""},
			Csv.toArray("a,\"b,c\",k=\"x \"\"y\"\"\","));
		assertArrayEquals(new String[] {"1", "2;3"}, Csv.toArray("1;\"2;3\"", ';'));
		assertNull(Csv.toArray(null));
		assertNull(Csv.toArray(""));
		// A field holding a comma or quote is written quoted with its quotes doubled, and null is
		// written as an empty field.
		String csv = Csv.toCsv(Arrays.asList("a", "b,\"c\"", null));
		assertEquals("a,\"b,\"\"c\"\"\",", csv);
		assertArrayEquals(new String[] {"a", "b,\"c\"", ""}, Csv.toArray(csv));
	}

	@Test
	public void otherSeparatorForms()
	{
		assertArrayEquals(new String[] {"\"a", "b\"", ""}, Csv.toArrayIgnoreQuotes("\"a,b\",", ',', -1));
		// Splitting starts at char 2, so a and its separator are skipped.
		assertArrayEquals(new String[] {"b", "c"}, Csv.toArrayIgnoreQuotes("a;b;c", ';', 2));
		assertNull(Csv.toArrayIgnoreQuotes("a", ';', 1));
		byte[] gat = "\u001ca=1\u001db=2\u001c".getBytes();
		byte[] seps = new byte[] {0x1c, 0x1d};
		assertArrayEquals(new String[] {"a=1", "b=2"}, Csv.toStringArray(gat, seps));
		// Only the first 5 bytes are read, ending at the 0x1d after a=1; leading and trailing
		// separators give no empty fields.
		assertArrayEquals(new String[] {"a=1"}, Csv.toStringArray(gat, 5, seps));
		byte[][] baa = Csv.toByteArray("x,,y".getBytes(), (byte)',');
		assertEquals(3, baa.length);
		assertEquals("x|0|y", new String(baa[0]) + "|" + baa[1].length + "|" + new String(baa[2]));
		assertNull(Csv.toByteArray(null, (byte)','));
	}

	@Test
	public void riNumCDigitsAndCalendarRoundTrip()
	{
		RiNumC r = new RiNumC(36L*36*36 - 1, false);
		r.setConversionBase(36);
		r.setNumOfDigits(5);
		// 36^3 - 1 is ZZZ in base 36, padded with zeros to 5 digits.
		assertEquals("00ZZZ", r.toString());
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.set(2020, Calendar.MARCH, 4, 5, 6, 7);
		cal.set(Calendar.MILLISECOND, 0);
		RiNumC rc = new RiNumC(cal, false);
		assertEquals(cal.getTimeInMillis()/1000, rc.toLong());
		assertEquals(cal.getTimeInMillis(), rc.getAsCalendar().getTimeInMillis());
		assertEquals(2020, rc.getAsCalendar().get(Calendar.YEAR));
	}
}
