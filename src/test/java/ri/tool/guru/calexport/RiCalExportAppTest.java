/*
 * Drives RiCalExportApp as a user would, entirely through Swing on the event thread. gzp writes an
 * archive of attribute (.gat) and CFF (.GOB) entries, and open starts the app on that file and
 * finds its table. The helpers below click headers and menu items, drop files, and read back the
 * table model, status line, CSV pane and message dialogs. Components are found by walking
 * container trees, and tearDown disposes every window, so no window of one test stays displayable
 * for the next.
 */
package ri.tool.guru.calexport;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ri.core.panel.RiMessageDialog;

/** The program as a user drives it (run under a display, e.g. Xvfb). */
public class RiCalExportAppTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	private RiCalExportApp _app;
	private CalExportJTable _table;

	/**
	 * Gain has size 2 and four values, so it gives two rows of two. Offset has six values over
	 * size 3; the non-number x shows as 0.0, its indented lines continue the value, and with no
	 * dataClass its heading has empty parentheses. The value after [END] is not used, as CSV
	 * shows.
	 */
	private static final String CFF = "[HEADER]\nformat=CFF\n[CALDATA]\ntype=Gain, size=2, dataClass=double\n"
		+ "value=1;2;3;4\ntype=Offset, size=3\nvalue=0.5;x;\n  7;8;9;\n  10\n\ntype=Ref, size=1, dataClass=float\n"
		+ "value=2.5\n[END]\nvalue=99\n";
	/** The CSV of CFF for an entry titled Fix of 2015-05-01 10:00:00. */
	private static final String CSV = "Fix_2015-05-01 10:00:00\n\nGain (double)\n1.0, 2.0\n3.0, 4.0\n\nOffset ()\n"
		+ "0.5, 0.0\n7.0, 8.0\n9.0, 10.0\n\nRef (float)\n2.5\n";
	/** The CFF text that gzp writes for each entry. */
	private String _cff = CFF;

	@After
	public void tearDown() throws Exception
	{
		edt( () -> {
			for( Window w : Window.getWindows() )
				w.dispose();
		} );
	}

	@Test
	public void opensListsCalClassesOrderedByDateAndReportsOtherContent() throws Exception
	{
		open( gzp( "cal", "C2", "RiDibCal", "2016-05-01 10:00:00", "B", "C1", "RiFixtureCal",
			"2015-05-01 10:00:00", "A", "C4", "RiTestLog", "2014-01-01 00:00:00", "X", "C3",
			"RiInstrumentCal", "2017-05-01 10:00:00", "C" ) );
		// The RiTestLog entry is left out and the rest are ordered by creation date; column 0
		// holds the date, 1 the title and 7 the cid.
		assertEquals( "[A, B, C]", column( 1 ) );
		assertEquals( "[2015-05-01 10:00:00, 2016-05-01 10:00:00, 2017-05-01 10:00:00]", column( 0 ) );
		assertEquals( "[C1, C2, C3]", column( 7 ) );

		File other = gzp( "other", "C4", "RiTestLog", "2014-01-01 00:00:00", "X" );
		drop( other ); // a file dropped on the window
		// The dropped file replaces the listed content, so the table empties.
		assertEquals( 0, _table.getRowCount() );
		assertTrue( messages().contains( "No Relevant Content Found" ) );

		File bad = _tmp.newFile( "bad.gzp" );
		Files.write( bad.toPath(), "not a zip".getBytes() );
		edt( () -> _app.doOpenOn( bad ) );
		assertTrue( status(), status().startsWith( "Error reading GZP file: " ) );
	}

	@Test
	public void headerClickSortsBothWaysKeepingTheSelection() throws Exception
	{
		open( gzp( "cal", "C1", "RiDibCal", "2016-01-01", "A", "C2", "RiDibCal", "2015-01-01", "C", "C3",
			"RiDibCal", "2017-01-01", "B" ) );
		// The dates put C, A, B in rows 0 to 2, so rows 1 and 2 are A and B.
		edt( () -> _table.setRowSelectionInterval( 1, 2 ) ); // A, B
		clickHeader( 0 );
		// The first click on the date column sorts newest first, and the selection follows A and B
		// to their new rows.
		assertEquals( "[B, A, C]", column( 1 ) );
		assertArrayEquals( new int[]{ 0, 1 }, _table.getSelectedRows() );
		JLabel header = (JLabel)_table.getColumnModel().getColumn( 0 ).getHeaderRenderer()
			.getTableCellRendererComponent( _table, "CreationDate", false, false, -1, 0 );
		assertNotNull( header.getIcon() );
		clickHeader( 0 );
		// A second click sorts oldest first, putting A and B back in rows 1 and 2.
		assertEquals( "[C, A, B]", column( 1 ) );
		assertArrayEquals( new int[]{ 1, 2 }, _table.getSelectedRows() );
		clickHeader( 1 );
		// Clicking the title column sorts by title.
		assertEquals( "[A, B, C]", column( 1 ) );
		assertArrayEquals( new int[]{ 0, 1 }, _table.getSelectedRows() );
	}

	@Test
	public void selectedRowShowsItsCaldataAsCsv() throws Exception
	{
		open( gzp( "cal", "C1", "RiFixtureCal", "2015-05-01 10:00:00", "Fix" ) );
		edt( () -> _table.setRowSelectionInterval( 0, 0 ) );
		JScrollPane pane = csvPane();
		assertEquals( "Fix", ( (TitledBorder)pane.getBorder() ).getTitle() );
		assertEquals( CSV, ( (JTextArea)pane.getViewport().getView() ).getText() );
	}

	@Test
	public void crlfFileShowsAndExportsTheCsvOfItsLfTwin() throws Exception
	{
		// CRLF line ends must give the same CSV and exported file as LF ones.
		_cff = CFF.replace( "\n", "\r\n" );
		open( gzp( "cal", "C1", "RiFixtureCal", "2015-05-01 10:00:00", "Fix" ) );
		edt( () -> _table.setRowSelectionInterval( 0, 0 ) );
		assertEquals( CSV, ( (JTextArea)csvPane().getViewport().getView() ).getText() );
		menu( "Export Selected as CSV" );
		// The export folder is named after the gzp without its extension, and the colons of the
		// time become dots in the file name.
		File csv = new File( _tmp.getRoot(), "cal/Fix_2015-05-01 10.00.00.csv" );
		assertEquals( CSV, new String( Files.readAllBytes( csv.toPath() ) ) );
	}

	@Test
	public void exportsCsvAndRawCffIntoTheFolderNamedAfterTheGzp() throws Exception
	{
		open( gzp( "cal", "C1", "RiFixtureCal", "2015-05-01 10:00:00", "A", "C2", "RiDibCal", "2016-05-01 10:15:00",
			"HP34401/B" ) );
		File dir = new File( _tmp.getRoot(), "cal" );
		menu( "Export Selected as CSV" );
		assertTrue( messages().contains( "Saved 2 Files to " + dir.getPath() + "/" ) );
		String csv = new String( Files.readAllBytes( new File( dir, "A_2015-05-01 10.00.00.csv" ).toPath() ) );
		assertTrue( csv, csv.startsWith( "A_2015-05-01 10:00:00\n\nGain (double)\n1.0, 2.0\n" ) );
		// A slash in the title becomes a space in the file name.
		File b = new File( dir, "HP34401 B_2016-05-01 10.15.00.csv" );
		assertTrue( b.exists() );

		edt( () -> _table.setRowSelectionInterval( 1, 1 ) );
		menu( "Export Selected as Raw CFF" );
		assertTrue( messages().contains( "Saved 1 File to " ) );
		File cff = new File( dir, "HP34401 B_2016-05-01 10.15.00.cff" );
		// The raw export writes the GOB text unchanged.
		assertEquals( CFF, new String( Files.readAllBytes( cff.toPath() ) ) );

		// Preview: the content dialog and its own CSV export
		menu( "Preview Selected Item" );
		CalContentDialog dlg = find( Window.getWindows(), CalContentDialog.class );
		assertTrue( dlg.isVisible() );
		assertEquals( "HP34401/B of 2016-05-01 10:15:00", dlg.getTitle() );
		// Deleting the file first shows that the dialog's export writes it anew.
		b.delete();
		edt( () -> button( dlg, "Export CSV" ).doClick() ); // named as Export Selected names it
		assertTrue( messages().contains( "File Saved to " + b.getPath() ) );
		assertTrue( b.exists() );
	}

	@Test
	public void editViewAndHelpMenus() throws Exception
	{
		File f = gzp( "cal", "C1", "RiFixtureCal", "2015", "A", "C2", "RiDibCal", "2016", "B" );
		open( f );
		menu( "Select All" );
		assertEquals( 2, _table.getSelectedRowCount() );
		menu( "Unselect" );
		assertEquals( 0, _table.getSelectedRowCount() );

		menu( "Show Console Log" );
		EmitDialog log = find( Window.getWindows(), EmitDialog.class );
		assertTrue( log.isVisible() );
		// The console log must record the opened file by its absolute path.
		assertTrue( texts( log ).contains( "Opening " + f.getAbsolutePath() ) );

		menu( "About" );
		Window about = find( Window.getWindows(), ri.core.panel.AboutBox.class );
		String year = "" + java.util.Calendar.getInstance().get( java.util.Calendar.YEAR );
		List< String > lines = new ArrayList< String >();
		for( JLabel l : all( about, JLabel.class ) )
			lines.add( l.getText() );
		assertTrue( lines.toString(), lines.contains( "Version: 1.3" ) );
		assertTrue( lines.contains( "Copyright Acme Devices (c) 2015-" + year ) );
	}

	// ------------------------------------------------------------

	/** Writes NAME.gzp of (cid, objClass, date, title) quadruples, each with the CFF above. */
	private File gzp( String name, String... q ) throws Exception
	{
		// Each quadruple gives a .gat entry of attributes and a .GOB entry holding the current
		// _cff; putNextEntry closes the previous entry.
		File f = new File( _tmp.getRoot(), name + ".gzp" );
		ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( f ) );

		for( int i = 0; i < q.length; i += 4 )
		{
			zip.putNextEntry( new ZipEntry( q[i] + ".gat" ) );
			zip.write( ( "ri.sys.Cid=" + q[i] + "\u001Cri.sys.ObjClass=" + q[i + 1] + "\u001Dri.sys.CreationDate="
				+ q[i + 2] + "\u001Cri.sys.Title=" + q[i + 3] ).getBytes() );
			zip.putNextEntry( new ZipEntry( q[i] + ".GOB" ) );
			zip.write( _cff.getBytes() );
		}

		zip.close();

		return f;
	}

	private void open( File gzp ) throws Exception
	{
		// The app is built on the event thread with the path as its only argument, and its table
		// is looked up only after that returns.
		edt( () -> _app = new RiCalExportApp( new String[]{ gzp.getPath() } ) );
		_table = find( new Component[]{ _app }, CalExportJTable.class );
	}

	/** Drops the file on the window as a file list, through the frame's drop target. */
	private void drop( File f ) throws Exception
	{
		DropTarget dt = _app.getDropTarget();
		// Offers the file only as a Java file list, the flavor that a file drop carries.
		Transferable files = new Transferable() {

			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[]{ DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported( DataFlavor fl )
			{
				return DataFlavor.javaFileListFlavor.equals( fl );
			}

			public Object getTransferData( DataFlavor fl )
			{
				return java.util.Arrays.asList( f );
			}
		};
		// The event's getTransferable is overridden to hand over the files, so the drop reaches
		// the frame's drop target with no real drag under way.
		edt( () -> dt.drop( new DropTargetDropEvent( dt.getDropTargetContext(), new java.awt.Point( 5, 5 ),
			DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY ) {

			public Transferable getTransferable()
			{
				return files;
			}
		} ) );
	}

	private String column( int col )
	{
		List< Object > vals = new ArrayList< Object >();

		// Reads the model, not the view, so the sort tests show that the model rows themselves get
		// reordered.
		for( int row = 0; row < _table.getRowCount(); row++ )
			vals.add( _table.getModel().getValueAt( row, col ) );

		return vals.toString();
	}

	private void clickHeader( int col ) throws Exception
	{
		JTableHeader header = _table.getTableHeader();
		Rectangle r = header.getHeaderRect( col );
		// A single left click at the centre of the header cell, dispatched on the event thread.
		edt( () -> header.dispatchEvent( new MouseEvent( header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
			0, r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1 ) ) );
	}

	private void menu( String text ) throws Exception
	{
		AbstractButton item = button( _app.getJMenuBar(), text );
		edt( () -> item.doClick() );
	}

	private JScrollPane csvPane()
	{
		// The centre of the frame is a split pane whose lower part is the CSV pane.
		return (JScrollPane)( (JSplitPane)layoutPart( _app, BorderLayout.CENTER ) ).getBottomComponent();
	}

	private String status()
	{
		return ( (JLabel)layoutPart( _app, BorderLayout.SOUTH ) ).getText();
	}

	/** The texts of the message dialogs now showing. */
	private String messages()
	{
		StringBuilder sb = new StringBuilder();

		for( Window w : Window.getWindows() )
			if( w instanceof RiMessageDialog && w.isDisplayable() )
				sb.append( texts( w ) ).append( '\n' );

		return sb.toString();
	}

	private static String texts( Container c )
	{
		StringBuilder sb = new StringBuilder();

		for( JTextArea t : all( c, JTextArea.class ) )
			sb.append( t.getText() );

		return sb.toString();
	}

	private static Component layoutPart( javax.swing.JFrame f, String where )
	{
		return ( (BorderLayout)f.getContentPane().getLayout() ).getLayoutComponent( where );
	}

	private static AbstractButton button( Container c, String text )
	{
		for( AbstractButton b : all( c, AbstractButton.class ) )
			if( text.equals( b.getText() ) )
				return b;

		throw new AssertionError( "no " + text );
	}

	private static < T > T find( Component[] cs, Class< T > type )
	{
		for( Component c : cs )
			if( c instanceof Container && !all( (Container)c, type ).isEmpty() && c.isDisplayable() )
				return all( (Container)c, type ).get( 0 );

		throw new AssertionError( "no " + type );
	}

	private static < T > List< T > all( Container c, Class< T > type )
	{
		List< T > found = new ArrayList< T >();

		if( type.isInstance( c ) )
			found.add( type.cast( c ) );

		// A JMenu's items sit in its popup rather than among its components, so getMenuComponents
		// is needed to reach them.
		Component[] kids = c instanceof javax.swing.JMenu ? ( (javax.swing.JMenu)c ).getMenuComponents()
			: c.getComponents();

		for( Component k : kids )
			if( k instanceof Container )
				found.addAll( all( (Container)k, type ) );

		return found;
	}

	private static void edt( Runnable r ) throws Exception
	{
		// Blocks until the task has run, and an exception thrown by the task fails the test.
		SwingUtilities.invokeAndWait( r );
	}
}
