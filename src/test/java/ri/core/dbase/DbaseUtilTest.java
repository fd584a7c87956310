/*
 * Checks that DbaseUtil connects to one SQLite file first by the type name sqlite and then by JDBC
 * driver class with a sqlite: URL. It also checks that showResultsOfQuery prints a titled header,
 * column names and tab-separated rows to System.out, and that a failing query prints a message
 * instead of throwing.
 */
package ri.core.dbase;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbaseUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sqliteByTypeAndByDriverClassThenShowResults() throws Exception
	{
		String db = new File(tmp.getRoot(), "t.sqlite").getPath();
		// The first connection creates the file and the table with one row for the second
		// connection to read.
		try (Connection con = DbaseUtil.doConnectTo("sqlite", null, false, db, null, null, false)) {
			con.createStatement().executeUpdate("create table parts (name, qty)");
			PreparedStatement ps = con.prepareStatement("insert into parts values (?, ?)");
			ps.setString(1, "bolt");
			ps.setInt(2, 12);
			ps.executeUpdate();
		}
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Naming the driver class requires the sqlite: prefix on the path.
		try (Connection con = DbaseUtil.doConnectTo("org.sqlite.JDBC", null, false, "sqlite:" + db, null, null, false)) {
			// System.out is swapped only around the queries and restored in finally, so later
			// output goes to the console again.
			System.setOut(new PrintStream(out, true));
			DbaseUtil.showResultsOfQuery("Parts", con, "select name, qty from parts");
			// The table does not exist, yet the test continues and finds the error text in the
			// captured output.
			DbaseUtil.showResultsOfQuery(null, con, "select qty from nowhere");
		} finally {
			System.setOut(old);
		}
		String s = out.toString().replace("\r", "");
		assertTrue(s, s.contains("Parts Query: [select name, qty from parts]:\n-->2 columns:\tname\tqty\n\tbolt\t12\n"));
		assertTrue(s, s.contains("Unable to perform query [select qty from nowhere]"));
	}
}
