package ri.core.web.json;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class JsonUtilTest
{
	@Test
	public void mainPrintsTheJsonArray() throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			JsonUtil.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("[\"aaa=bbb\",\"AAA=BBB\",\"ccc\",\"CCC\"]", out.toString().trim());
	}
}
