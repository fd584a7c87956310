/*
 * Lists calibration records from a GZP zip archive in a Swing table, previews them and exports
 * them as raw CFF or CSV files. Opening an archive parses every ".gat" entry into a KeyValMap
 * keyed by the entry name without its extension, then shows only those whose ri.sys.ObjClass is in
 * OBJCLASSES. Selecting, previewing or exporting a row reads the cid from the table's last column
 * and uses it to fetch both the stored attributes and the "<cid>.GOB" entry from the archive,
 * which stays open for that purpose. Command-line arguments, the file chooser and drag and drop
 * all open archives through doOpenOn.
 */
package ri.tool.guru.calexport;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruHelper;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.panel.AboutBox;
import ri.core.panel.Emit;
import ri.core.panel.RiMessageDialog;
import ri.core.riri.RiriApp;
import ri.core.tablemodel.JTableUtils;
import ri.core.tablemodel.RiTableModel;
import ri.core.util.Csv;
import ri.core.util.ZipUtils;

/**
 * Main window and RiriApp implementation; the interface callbacks near the end handle exit,
 * bring-to-front and incoming messages.
 */
public class RiCalExportApp extends JFrame implements RiriApp
{
	/**
	 * Shown in the About box.
	 */
	private static final String _appVersionNo = "1.3";

	// -- fields captured from GURU's Standard Fields for a CFF file
	//       (values separated by commas; keys listed in GURU_KEYNAMES)
	private static final String COLUMN_TITLES =
		"CreationDate,Title,SerialNumber,ESN,Device,Fixture,ObjClass,Cid";
	/**
	 * Must list the same keys in the same order as COLUMN_TITLES, because populateTableFrom writes
	 * key i into column i; ri.sys.Cid must stay last since preview and export read the cid from
	 * column getColumnCount() - 1.
	 */
	private static String
		GURU_KEYNAMES = "ri.sys.CreationDate,ri.sys.Title,ri.sys.SerialNumber,ri.hw.Esn,ri.test.Device,ri.test.Fixture,ri.sys.ObjClass,ri.sys.Cid";

	/**
	 * Matching is exact and case-sensitive, because the names are copied into a HashSet that
	 * populateTableFrom checks with contains.
	 */
	private static final String OBJCLASSES = "RiFixtureCal,RiDibCal,RiInstrumentCal";
	/* List the GURU Attrib "ObjClass" entries you want to
	    (e.g., to show/export) in the _tableModel list*/

	private static Random _random = new Random();
	/**
	 * Created by each constructor and made visible only through View > Show Console Log.
	 */
	private static EmitDialog _consoleDialog = null;
	/**
	 * Its current directory also serves as the export folder when no archive is open, and it is
	 * passed to the content dialog on preview.
	 */
	private JFileChooser _fileChooser = new JFileChooser();
	private CalExportJTable _jtable;
	private RiTableModel _tableModel;
	/**
	 * Kept open after loading because preview and export read ".GOB" entries from it on demand;
	 * doOpenOn closes the previous archive only after a new one opens.
	 */
	private ZipFile _zipFile = null;
	private CalContentDialog _contentDialog = null;
	/**
	 * Holds the attributes of every ".gat" entry, including those filtered out of the table, keyed
	 * by the entry name without its extension.
	 */
	private HashMap< String, KeyValMap > _allGuruAttributes = new HashMap< String, KeyValMap >();
	private JLabel _status = new JLabel( " " );
	private JSplitPane _split = null;
	private JTextArea _tareaCsv = new JTextArea();
	private JScrollPane _scrollTarea;
	private HashSet< String > _legalObjClasses = new HashSet< String >();
	/**
	 * The divider starts at the bottom, hiding the CSV pane; the first row selection moves it to
	 * 30% once and sets this flag.
	 */
	private boolean _haveAdjustedSplit = false;
	private DropTargetListener _theDropTargetListener;
	/**
	 * Vertical position of the CSV pane, saved before new text replaces the old and restored
	 * afterwards, so stepping between rows keeps the same view.
	 */
	private int _savScrollPos = 0;
	/**
	 * Its title is set to the selected entry's ri.sys.Title.
	 */
	private TitledBorder _titledCsvBorder = new TitledBorder( "" );
	

	/**
	 * Tries args[0] as given, then with a leading "/", then under the working directory; for
	 * "cal/x.gzp" that is "cal/x.gzp", "/cal/x.gzp", then "<cwd>/./cal/x.gzp". When a path exists,
	 * the chooser points at it and a file is opened once the window is shown.
	 */
	public RiCalExportApp( String[] args )
	{
		super( "RI Calibration Export" );
		setDefaultCloseOperation( EXIT_ON_CLOSE );
		_consoleDialog = new EmitDialog( this, "Console Log" );

		for( int i = 0; i < args.length; i++ )
			Emit.out( "arg[" + i + "]=" + args[i] );

		if( args != null && args.length > 0 )
		{
			File f = new File( args[0] );

			if( !f.exists() )
			{
				String pname = "/" + args[0];
				Emit.out( "try #2: pname=[" + pname + "]" );
				f = new File( pname );
			}

			if( !f.exists() )
			{
				String pname = new File( "." ).getAbsolutePath() + "/" + args[0];
				Emit.out( "try #3: pname=[" + pname + "]" );
				f = new File( pname );
			}

			if( f.exists() )
			{
				File dir;

				if( f.isDirectory() )
					dir = f;
				else
					dir = f.getParentFile();

				_fileChooser.setCurrentDirectory( dir );

				if( !f.isDirectory() )
					_fileChooser.setSelectedFile( f );
			}
		}

		GuruAccess.hookupAndRegister( this, "Cal Export", false );
		guiInit();
		// doOpenOn hides this dialog, so the initial file can only be opened after it exists,
		// which is why that happens at the end of the constructor.
		_contentDialog = new CalContentDialog( this );

		String[] objClassNames = Csv.toArray( OBJCLASSES );

		for( int i = 0; i < objClassNames.length; i++ )
			_legalObjClasses.add( objClassNames[i] );

		try
		{
			// The icon comes from a resource beside this class; any failure is ignored and the
			// frame keeps the default icon.
			setIconImage( new ImageIcon( getClass().getResource("RI Export Icon.png") ).getImage() );
		} catch( Exception ex )
		{
		}

		// Each coordinate is 50 to 99 pixels, since nextInt(50) returns 0 to 49.
		setLocation( _random.nextInt( 50 ) + 50, _random.nextInt( 50 ) + 50 );
		setSize( 800, 600 );
		validate();
		setVisible( true );
		_split.setContinuousLayout( true );
		// A proportional divider location only takes effect once the split pane is displayed, so
		// this follows setVisible; 1.0 collapses the CSV pane.
		_split.setDividerLocation( 1.0 );

		// Set only when the command-line argument resolved to an existing file rather than a
		// directory.
		File initialFile = _fileChooser.getSelectedFile();

		if( initialFile != null && initialFile.exists() )
		{
			doOpenOn( initialFile );
		}
	}

	private void guiInit()
	{
		setupMenuBar();

		JPanel pnlControls = new JPanel();

		// With the "all files" choice removed, the chooser lists directories and names ending in
		// ".gzp" in any letter case.
		_fileChooser.setAcceptAllFileFilterUsed( false );
		_fileChooser.addChoosableFileFilter( new FileFilter() {

			public boolean accept( File f )
			{
				if( f.isDirectory() )
					return true;

				if( f.getName().toLowerCase().endsWith( ".gzp" ) )
					return true;

				return false;
			}

			public String getDescription()
			{
				return "Guru GZP files";
			}
		} );

		_tareaCsv.setLineWrap( false );

		// ========================================
		// table and dependencies
		// ========================================//
		String[] columnTitles = Csv.toArray( COLUMN_TITLES );
		// One model column per title in COLUMN_TITLES, eight in all.
		_tableModel = new RiTableModel( columnTitles.length );
		_tableModel.setColumnNames( columnTitles, false /* fire */);
		// Read-only, so the cid in the last column cannot be edited away from the archive entry it
		// names.
		_tableModel.setTableIsEditable( false );
		_jtable = new CalExportJTable( _tableModel );

		// ========================================
		// buttons and listeners
		// ========================================//
		JButton butnOpen = new JButton( "Open" );
		JButton butnSelectAll = new JButton( "Select All" );
		JButton butnUnselect = new JButton( "Unselect" );
		JButton butnPreview = new JButton( "Preview" );
		JButton butnExportRaw = new JButton( "Export Selected (raw CFF)" );
		JButton butnExportCsv = new JButton( "Export Selected (CSV)" );
		JButton butnExit = new JButton( "Exit" );
		JButton butnAbout = new JButton( "About" );

		pnlControls.add( butnOpen );
		pnlControls.add( butnPreview );
		pnlControls.add( butnExportCsv );

		JScrollPane jscrollTable = new JScrollPane( _jtable );
		jscrollTable.setDropTarget( new DropTarget()
		{
			public synchronized void drop( DropTargetDropEvent dtde )
			{
				super.drop( dtde );
			}
		} );

		_scrollTarea = new JScrollPane( _tareaCsv );
		_scrollTarea.setBorder( _titledCsvBorder );
		_split = new JSplitPane( JSplitPane.VERTICAL_SPLIT, jscrollTable, _scrollTarea );

		// One listener is shared by five components so a file dropped anywhere in the window
		// opens; each new DropTarget attaches itself to its component.
		_theDropTargetListener = createDropTargetListener();
		new DropTarget( this, _theDropTargetListener );
		new DropTarget( _jtable, _theDropTargetListener );
		new DropTarget( jscrollTable, _theDropTargetListener );
		new DropTarget( _tareaCsv, _theDropTargetListener );
		new DropTarget( _split, _theDropTargetListener );

		getContentPane().setLayout( new BorderLayout() );
		getContentPane().add( pnlControls, BorderLayout.NORTH );
		getContentPane().add( _split, BorderLayout.CENTER );
		getContentPane().add( _status, BorderLayout.SOUTH );

		// ========================================
		// button listeners
		// ========================================//
		butnSelectAll.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				_jtable.getSelectionModel().setSelectionInterval( 0, _tableModel.getRowCount() - 1 );
			}
		} );

		butnUnselect.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				_jtable.getSelectionModel().clearSelection();
			}
		} );

		butnOpen.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				doFileOpen();
			}
		} );

		butnPreview.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				// The lead index comes first; getSelectedRow is the fallback when there is no
				// lead, and a result of -1 makes showContentFor do nothing.
				int selNdx = _jtable.getSelectionModel().getLeadSelectionIndex();

				if( selNdx < 0 )
					selNdx = _jtable.getSelectedRow();

				showContentFor( selNdx );
			}
		} );

		butnExportRaw.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				doExport( true /* cff */, false /* csv */);
			}
		} );

		butnExportCsv.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				doExport( false /* cff */, true /* csv */);
			}
		} );

		butnExit.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				ririExitApplication();
			}
		} );

		butnAbout.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				doHelpAbout();
			}
		} );

		// ========================================
		// other listeners
		// ========================================//
		_jtable.getSelectionModel().addListSelectionListener( new ListSelectionListener() {

			public void valueChanged( ListSelectionEvent e )
			{
				// Intermediate events while a selection is being dragged are skipped, so the CSV
				// is built once, for the final row.
				if( e.getValueIsAdjusting() )
					return;

				int selNdx = _jtable.getSelectionModel().getLeadSelectionIndex();

				if( selNdx < 0 )
					selNdx = _jtable.getSelectedRow();

				displayContentFor( selNdx );
			}
		} );

		_jtable.addMouseListener( new MouseAdapter()
		{
			public void mouseClicked( MouseEvent e )
			{
				// A double-click opens the same preview dialog as the Preview button.
				if( e.getClickCount() >= 2 )
				{
					int selNdx = _jtable.getSelectionModel().getLeadSelectionIndex();

					if( selNdx < 0 )
						selNdx = _jtable.getSelectedRow();

					showContentFor( selNdx );
				}
			}
		} );
	}

	/**
	 * Each menu item calls the same method as the matching button, so both routes behave the same.
	 */
	private void setupMenuBar()
	{
		JMenuBar menuBar = new JMenuBar();
		JMenu menuFile = new JMenu( "File" );
		JMenu menuEdit = new JMenu( "Edit" );
		JMenu menuView = new JMenu( "View" );
		JMenu menuHelp = new JMenu( "Help" );
		JMenuItem menuFileOpen = new JMenuItem( "Open" );
		JMenuItem menuFileExportRaw = new JMenuItem( "Export Selected as Raw CFF" );
		JMenuItem menuFileExportCsv = new JMenuItem( "Export Selected as CSV" );
		JMenuItem menuFileExit = new JMenuItem( "Exit" );
		JMenuItem menuEditSelectAll = new JMenuItem( "Select All" );
		JMenuItem menuEditUnselect = new JMenuItem( "Unselect" );
		JMenuItem menuViewPreview = new JMenuItem( "Preview Selected Item" );
		JMenuItem menuViewConsole = new JMenuItem( "Show Console Log" );
		JMenuItem menuHelpAbout = new JMenuItem( "About" );

		menuFileOpen.setToolTipText( "Reads in a GZP file containing a set of Calibration files" );
		menuFileExportRaw.setToolTipText( "Exports selecte items, as a raw (untranslated) CFF calibration file" );
		menuFileExportCsv.setToolTipText( "Exports selected items, in CSV format" );
		menuFileExit.setToolTipText( "Exits this program" );
		menuEditSelectAll.setToolTipText( "Select all entries in the table" );
		menuEditUnselect.setToolTipText( "Unselect table entries" );
		menuViewPreview.setToolTipText( "Show selected item in the preview pane" );
		menuViewConsole.setToolTipText( "Show the console log" );
		menuHelpAbout.setToolTipText( "Shows the 'About' dialog" );

		setJMenuBar( menuBar );

		menuBar.add( menuFile );
		menuBar.add( menuEdit );
		menuBar.add( menuView );
		menuBar.add( menuHelp );
		menuFile.add( menuFileOpen );
		menuFile.add( menuFileExportRaw );
		menuFile.add( menuFileExportCsv );
		menuFile.add( menuFileExit );
		menuEdit.add( menuEditSelectAll );
		menuEdit.add( menuEditUnselect );
		menuView.add( menuViewPreview );
		menuView.add( menuViewConsole );
		menuHelp.add( menuHelpAbout );

		// ========================================
		// menu listeners
		// ========================================//
		menuFileOpen.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				doFileOpen();
			}
		} );

		menuFileExportRaw.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				doExport( true /* cff */, false /* csv */);
			}
		} );

		menuFileExportCsv.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				doExport( false /* cff */, true /* csv */);
			}
		} );

		menuFileExit.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				ririExitApplication();
			}
		} );

		menuEditSelectAll.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				_jtable.getSelectionModel().setSelectionInterval( 0, _tableModel.getRowCount() - 1 );
			}
		} );

		menuEditUnselect.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				_jtable.getSelectionModel().clearSelection();
			}
		} );

		menuViewPreview.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				int selNdx = _jtable.getSelectionModel().getLeadSelectionIndex();

				if( selNdx < 0 )
					selNdx = _jtable.getSelectedRow();

				showContentFor( selNdx );
			}
		} );

		menuViewConsole.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				_consoleDialog.setVisible( true );
			}
		} );

		menuHelpAbout.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				doHelpAbout();
			}
		} );
	}

	private void doHelpAbout()
	{
		new AboutBox( this, new String[]{ "RI Calibration File Exporter", "Version: " + _appVersionNo,
			"Copyright Acme Devices (c) " + AboutBox.getYearStringFor( 2015 ), "" }, null );
	}

	/**
	 * The table is cleared and refilled from the map in HashMap iteration order, so row order
	 * follows no sort. For null or empty input it shows "No Relevant Content Found" and returns
	 * before resizing. If entries exist but none pass the ObjClass filter, the same message
	 * appears yet the method goes on with zero rows.
	 */
	private void populateTableFrom( HashMap< String, KeyValMap > entries )
	{
		_tableModel.clear( true/* fire */);

		if( entries == null || entries.size() == 0 )
		{
			new RiMessageDialog( this, "File Load", "No Relevant Content Found", 2, false );

			return;
		}

		Iterator< String > iter = entries.keySet().iterator();
		String[] keyNames = Csv.toArray( GURU_KEYNAMES );
		int row = 0;

		while( iter.hasNext() )
		{
			String cid = iter.next();
			KeyValMap attribs = entries.get( cid );
			String objClass = attribs.getValFor( "ri.sys.ObjClass" );

			// A skipped entry uses no row number, so filled rows stay contiguous from 0.
			if( !_legalObjClasses.contains( objClass ) )
				continue;

			// Fills column i from key i; the value in the last column, ri.sys.Cid, must equal the
			// ".gat" entry stem, because lookups in _allGuruAttributes and the "<cid>.GOB" name
			// both use it.
			for( int i = 0; i < keyNames.length; i++ )
			{
				String val = attribs.getValFor( keyNames[i] );
				_tableModel.setValueAt( val, row, i );
			}
			row++;
		}

		if( row == 0 )
			new RiMessageDialog( this, "File Load", "No Relevant Content Found", 2, false );

		// Rows are announced once, after every setValueAt, covering rows 0 to row.
		_tableModel.fireAddedRows( 0, row );
		int colCnt = _jtable.getColumnCount();
		int totalWidth = 0;

		// The frame width becomes the sum of the widths autoResizeColumn returns for the columns.
		for( int col = 0; col < colCnt; col++ )
			totalWidth += JTableUtils.autoResizeColumn( _jtable, col, 5, 30 );

		Dimension sz = getSize();
		sz.width = totalWidth;
		Dimension scrnSz = Toolkit.getDefaultToolkit().getScreenSize();
		// Width is capped at three quarters of the screen, e.g. 1440 pixels on a 1920-pixel
		// screen; the height is left unchanged.
		int maxWid = scrnSz.width * 3 / 4;

		if( sz.width > maxWid )
			sz.width = maxWid;

		setSize( sz );
	}

	/**
	 * Each entry ending in ".gat" in any case is parsed into a KeyValMap and stored under its name
	 * up to the last dot, so "ABC123.gat" gives "ABC123" and "dir/ABC.gat" gives "dir/ABC". A
	 * later entry with the same stem replaces an earlier one. Other entries are left for preview
	 * and export to read.
	 */
	private void populateTableFrom( ZipFile zipFile ) throws IOException
	{
		Enumeration it = zipFile.entries();
		// Prevents attributes from a previously opened archive from mixing with the new ones.
		_allGuruAttributes.clear();

		while( it.hasMoreElements() )
		{
			ZipEntry zipEntry = (ZipEntry)it.nextElement();
			String nm = zipEntry.getName();

			if( nm.toLowerCase().endsWith( ".gat" ) )
			{
				byte[] bytes = ZipUtils.getAsBytes( zipFile, zipEntry );
				KeyValMap kvm = new KeyValMap( bytes );

				int p = nm.lastIndexOf( '.' );
				String cid = nm.substring( 0, p );
				_allGuruAttributes.put( cid, kvm );
			}
		}

		populateTableFrom( _allGuruAttributes );
	}

	private void doFileOpen()
	{
		int result = _fileChooser.showOpenDialog( this );

		// Only cancel returns here; an error result still reaches the null check below.
		if( result == JFileChooser.CANCEL_OPTION )
			return;

		File f = _fileChooser.getSelectedFile();

		if( f == null )
			return;

		doOpenOn( f );
	}

	/**
	 * Clears the status line, CSV text, preview dialog, attribute map and table before opening, so
	 * a failed open leaves nothing from the old archive on screen. Any exception, including one
	 * from parsing entries, is reported in the status bar.
	 */
	public void doOpenOn( File f )
	{
		Emit.out( "Opening " + f.getAbsolutePath() );
		status( "" );
		_tareaCsv.setText( "" );
		_contentDialog.setVisible( false );
		_allGuruAttributes.clear();
		_tableModel.clear( true/* fire */);

		try
		{
			// If the constructor throws, _zipFile keeps referring to the previously opened
			// archive, although the table and attribute map have already been cleared. Else the
			// previous archive is closed.
			ZipFile previous = _zipFile;
			_zipFile = new ZipFile( f );
			if( previous != null )
				previous.close();
			populateTableFrom( _zipFile );
		} catch( Exception e )
		{
			status( "Error reading GZP file: " + e );
		}
	}

	public void status( String msg )
	{
		_status.setText( msg );
	}

	/**
	 * With no selection, every row is selected and exported. Each row's cid gives the ".GOB" bytes
	 * and the attributes, makeName gives the file stem, and each requested format is written to
	 * the folder from getSavePathname. Per-row failures go to the status bar, each overwriting the
	 * last, and a dialog reports how many files were written.
	 */
	private void doExport( boolean asCff, boolean asCsv )
	{
		status( "" );
		int[] selRows = _jtable.getSelectedRows();

		if( selRows == null || selRows.length == 0 )
		{ // if none are selected, default to ALL
			_jtable.getSelectionModel().setSelectionInterval( 0, _tableModel.getRowCount() - 1 );
			selRows = _jtable.getSelectedRows();
		}

		// The cid is in the last column, matching the order of GURU_KEYNAMES.
		int cidIndex = _tableModel.getColumnCount() - 1;
		// With both flags set, each row counts twice, so two rows report four files.
		int cnt = selRows == null ? 0 : selRows.length;
		int savedFileCnt = 0;
		// Creates the folder before any row is written, even when nothing ends up saved.
		String pathname = getSavePathname();

		for( int i = 0; i < cnt; i++ )
		{
			String cid = (String)_tableModel.getValueAt( selRows[i], cidIndex );
			String gobName = cid + ".GOB";

			try
			{
				byte[] cffBytes = ZipUtils.getContentsForEntry( _zipFile, gobName );
				KeyValMap guruAttribs = _allGuruAttributes.get( cid );
				String nm = _contentDialog.makeName( guruAttribs );

				if( nm == null )
				{
					status( "No Guru attributes for line " + selRows[i] + ", unable to save" );
				} else
				{ // else.... have a valid name
					// Colons become dots and each of > < ? * | \ / becomes a space, so "10:22:33"
					// becomes "10.22.33" and "A/B" becomes "A B".
					nm = nm.replaceAll( ":", "." ); // (e.g., dates)
					nm = nm.replaceAll( "[><\\?\\*\\|\\\\/]", " " ); // (replace chars not allowed in Windows file names)

					// Decodes with the platform default charset; the raw CFF export below writes
					// the original bytes, not this string.
					String raw = new String( cffBytes );
					// CRLF pairs become two newlines here, so the CSV conversion sees an empty
					// line between records.
					raw = raw.replaceAll( "\r", "\n" ); // just in case ;-)

					// ========================================
					// export as CFF raw
					// ========================================//
					if( asCff )
					{
						String savPath = pathname + nm + ".cff";

						try
						{
							GuruHelper.saveToFileSystem( savPath, cffBytes );
							savedFileCnt++;
						} catch( Exception e )
						{
							status( "Error saving to " + savPath + ": " + e );
						}
					}

					// ========================================
					// export as CSV
					// ========================================//
					if( asCsv )
					{
						String csv = _contentDialog.getCsvFrom( guruAttribs, raw );
						String savPath = pathname + nm + ".csv";

						try
						{
							GuruHelper.saveToFileSystem( savPath, csv.getBytes() );
							savedFileCnt++;
						} catch( Exception e )
						{
							status( "Error saving to " + savPath + ": " + e );
						}
					}
				}
			} catch( Exception e )
			{
				status( "Unable to display content because " + e );
			}
		}

		// The three branches together cover every possible count, so exactly one dialog appears.
		if( savedFileCnt < 1 )
		{
			new RiMessageDialog( this, "File Export", "No Files Saved", 2, false );
		} else if( savedFileCnt == 1 )
		{
			new RiMessageDialog( this, "File Export", "Saved 1 File to " + pathname, 2, false );
		} else if( savedFileCnt > 1 )
		{
			new RiMessageDialog( this, "File Export", "Saved " + savedFileCnt + " Files to " + pathname,
				2, false );
		}
	}

	/**
	 * With an archive open, its name loses everything from the last dot and gains a trailing "/",
	 * so "/cal/xfr/HP3458-xfr.gzp" gives "/cal/xfr/HP3458-xfr/". Otherwise it is the chooser's
	 * current directory plus the platform separator, or "" if that is null. The result of mkdirs
	 * is ignored; a folder that cannot be made shows up later as save errors.
	 */
	public String getSavePathname()
	{
		String pathname = null;
		String gzpName = _zipFile == null ? null : _zipFile.getName(); // e.g., /cal/xfr/HP3458-xfr.gzp

		if( gzpName == null )
		{ // no GZP file opened
			File destDir = _fileChooser.getCurrentDirectory();
			pathname = destDir == null ? "" : destDir.getAbsolutePath() + System.getProperty( "file.separator" );
		} else
		{
			int p = gzpName.lastIndexOf( '.' );

			if( p >= 0 )
				gzpName = gzpName.substring( 0, p );

			pathname = gzpName;

			if( !pathname.endsWith( "/" ) && !pathname.endsWith( "\\" ) )
				pathname = pathname + "/";
		}

		new File( pathname ).mkdirs();

		return pathname;
	}

	/**
	 * A negative row is ignored. Otherwise the row's ".GOB" text and attributes go to the content
	 * dialog, which is then shown; failures appear in the status bar.
	 */
	private void showContentFor( int tableRow )
	{
		status( "" );

		if( tableRow < 0 )
			return;

		int cidIndex = _tableModel.getColumnCount() - 1;

		String cid = (String)_tableModel.getValueAt( tableRow, cidIndex );
		String gobName = cid + ".GOB";

		try
		{
			byte[] bytes = ZipUtils.getContentsForEntry( _zipFile, gobName );
			KeyValMap kvm = _allGuruAttributes.get( cid );
			_contentDialog.setContentFrom( kvm, new String( bytes ), _fileChooser.getCurrentDirectory() );
			_contentDialog.setVisible( true );
		} catch( Exception e )
		{
			status( "Unable to display content because " + e );
		}
	}

	private void displayContentFor( final int tableRow )
	{
		status( "" );

		if( tableRow < 0 )
			return;

		// Runs only for the first selection after startup, not once per archive.
		if( !_haveAdjustedSplit )
		{
			_split.setDividerLocation( 0.30 );
			_haveAdjustedSplit = true;

			// Deferred so that the row is scrolled into view after the layout has applied the new
			// divider position and shrunk the table's viewport.
			SwingUtilities.invokeLater( new Runnable() {

				public void run()
				{
					Rectangle rect = _jtable.getCellRect( tableRow, 0, true );
					_jtable.scrollRectToVisible( rect );
				}
			} );
		}

		saveScrollPosition();

		int cidIndex = _tableModel.getColumnCount() - 1;

		String cid = (String)_tableModel.getValueAt( tableRow, cidIndex );
		String gobName = cid + ".GOB";

		try
		{
			byte[] bytes = ZipUtils.getContentsForEntry( _zipFile, gobName );
			KeyValMap kvm = _allGuruAttributes.get( cid );
			String raw = new String( bytes );
			// Same newline normalisation as in doExport, so the pane shows what a CSV export would
			// write.
			raw = raw.replaceAll( "\r", "\n" ); // just in case ;-)
			String csv = _contentDialog.getCsvFrom( kvm, raw );
			String title = kvm.getValFor( "ri.sys.Title" );

			if( title == null )
				title = "";

			_titledCsvBorder.setTitle( title );
			// A TitledBorder is not a component, so changing its title does not repaint; the
			// scroll pane must repaint to show it.
			_scrollTarea.repaint();
			_tareaCsv.setText( csv );
			// Moving the caret to 0 scrolls to the top; restoring the saved position later undoes
			// that.
			_tareaCsv.setCaretPosition( 0 );

			// Deferred until after the text area has laid out its new text, so the saved value
			// applies to the new scroll range.
			SwingUtilities.invokeLater( new Runnable() {

				public void run()
				{
					restoreScrollPosition();
				}
			} );
		} catch( Exception e )
		{
			status( "Unable to display content because " + e );
		}
	}

	private void saveScrollPosition()
	{
		_savScrollPos = _scrollTarea.getVerticalScrollBar().getValue();
	}

	private void restoreScrollPosition()
	{
		_scrollTarea.getVerticalScrollBar().setValue( _savScrollPos );
	}

	/**
	 * The drop is accepted as a copy before the data is read. Only the first element of a Java
	 * file list is used, and only if it is a File; other flavours and errors are just logged.
	 * dropComplete(true) is reported in every case, and the empty drag callbacks leave dragging
	 * unchanged.
	 */
	private DropTargetListener createDropTargetListener()
	{
		return new DropTargetListener() {

			public void drop( DropTargetDropEvent event )
			{
				try
				{
					event.acceptDrop( DnDConstants.ACTION_COPY );
					Transferable tr = event.getTransferable();

					if( tr.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) )
					{
						Object droppedObject = tr.getTransferData( DataFlavor.javaFileListFlavor );

						if( droppedObject instanceof java.util.List )
						{
							java.util.List list = (java.util.List)droppedObject;

							if( list.size() > 0 )
							{
								Object item = list.get( 0 );

								if( item instanceof File )
								{
									doOpenOn( (File)item );
								} else
								{
									Emit.out( "Unknown Drag&Drop list entry type: "
										+ droppedObject.getClass().getName() );
								}
							}
						}
					} else
					{
						Emit.out( "Drag&Drop 'file' type not supported." );
					}
				} catch( Exception ex )
				{
					Emit.out( "Error in drag&drop: " + ex );
				}

				event.dropComplete( true );
			}

			public void dragEnter( DropTargetDragEvent ev )
			{
			}

			public void dragExit( DropTargetEvent ev )
			{
			}

			public void dragOver( DropTargetDragEvent ev )
			{
			}

			public void dropActionChanged( DropTargetDragEvent ev )
			{
			}
		};
	}

	/**
	 * A failure to unregister is ignored so the process still exits with status 0.
	 */
	public void ririExitApplication()
	{
		try
		{
			GuruAccess.instance().unregisterRiriApp( this );
		} catch( Exception e )
		{
		}

		System.exit( 0 );
	}

	/**
	 * Changes of user have no effect on this window.
	 */
	public void ririUserChanged( String cid )
	{
	}

	/**
	 * Brings this frame to the front through the helper.
	 */
	public void ririZorderTop()
	{
		GuruHelper.doZorderTopFor( this );
	}

	/**
	 * System messages are received but not acted on.
	 */
	public void receiveGuruSystemMessage( GuruSystemMessage sm )
	{
	}

	/**
	 * The system look and feel is set before the frame is built so its components pick it up; if
	 * setting it fails, the default is kept.
	 */
	public static void main( String[] args )
	{
		try
		{
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		} catch( Exception ex )
		{
		}

		new RiCalExportApp( args );
	}
}
