package ri.core.tablemodel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;

/**
 * Sorts the rows of a table whose model is a RiTableModel when its header is clicked: a click on a
 * column sorts ascending by it, a click on the sorted column sorts the other way. The rows
 * selected before the sort (any number of them) are selected again where they end up, the lead
 * row last.
 */
public class HeaderListener_SortWithMultiSelection extends MouseAdapter
{
	private JTable _table;
	private JTableHeader _header;
	private SortButtonRenderer _renderer;
	private boolean _keepSelection;

	public HeaderListener_SortWithMultiSelection( JTable table, JTableHeader header,
		SortButtonRenderer renderer, boolean keepSelection )
	{
		_table = table;
		_header = header;
		_renderer = renderer;
		_keepSelection = keepSelection;
	}

	public void mouseClicked( MouseEvent e )
	{
		int col = _header.columnAtPoint( e.getPoint() );

		if( col < 0 )
			return;

		boolean ascending = col != _renderer.getSortedColumn() || !_renderer.isAscending();
		sortColumn( col, _table.convertColumnIndexToModel( col ), ascending );
	}

	/** Sorts by model column sortCol, shown in the header on view column col. */
	public void sortColumn( int col, int sortCol, boolean ascending )
	{
		_renderer.setSortState( col, ascending );
		_header.repaint();
		ListSelectionModel sel = _table.getSelectionModel();
		int[] selRows = _table.getSelectedRows();
		int lead = sel.getLeadSelectionIndex();
		RiTableModel model = (RiTableModel)_table.getModel();
		int[] oldIndexes = model.sortByColumn( sortCol, ascending );
		model.fireTableDataChanged();

		if( !_keepSelection || selRows.length == 0 )
			return;

		int[] newIndexes = new int[oldIndexes.length];

		for( int i = 0; i < oldIndexes.length; i++ )
			newIndexes[oldIndexes[i]] = i;

		sel.setValueIsAdjusting( true );

		for( int i = 0; i < selRows.length; i++ )
			if( selRows[i] != lead )
				sel.addSelectionInterval( newIndexes[selRows[i]], newIndexes[selRows[i]] );

		if( contains( selRows, lead ) )
			sel.addSelectionInterval( newIndexes[lead], newIndexes[lead] );

		sel.setValueIsAdjusting( false );
	}

	private static boolean contains( int[] a, int v )
	{
		for( int i = 0; i < a.length; i++ )
			if( a[i] == v )
				return true;

		return false;
	}
}
