package ri.core.panel;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Reports of the program: printed to stdout/stderr and kept in a log that a text area (the
 * Console Log) shows and follows.
 */
public class Emit
{
	private static final StringBuffer _log = new StringBuffer();
	private static JTextArea _textArea = null;

	private Emit() {;}

	public static void out(String s)
	{
		System.out.println(s);
		log(s + "\n");
	}

	public static void err(String s)
	{
		System.err.println(s);
		log(s + "\n");
	}

	public static void outNoCr(String s)
	{
		System.out.print(s);
		log(s);
	}

	private static synchronized void log(final String s)
	{
		_log.append(s);
		final JTextArea ta = _textArea;
		if (ta != null) SwingUtilities.invokeLater(new Runnable() {
			public void run() { ta.append(s); }
		});
	}

	/**
	 * The text area holding the log so far and kept up to date; in a scroll pane when scrollable.
	 * A Swing component has one parent, so each call hands out a new area and later reports go
	 * to that one.
	 */
	public static synchronized Component checkoutTextArea(boolean scrollable)
	{
		JTextArea ta = new JTextArea(_log.toString());
		ta.setEditable(false);
		_textArea = ta;
		return scrollable ? new JScrollPane(ta) : ta;
	}
}
