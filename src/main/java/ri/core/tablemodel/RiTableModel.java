package ri.core.tablemodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;

import javax.swing.table.AbstractTableModel;

/**
 * A table model of rows of cells. Rows grow as values are set; the caller fires the change. A sort
 * reorders the rows of the model itself, so row i of the table is row i here, and the last sort is
 * applied again whenever rows are added.
 */
public class RiTableModel extends AbstractTableModel
{
	private int _colCnt;
	private String[] _columnNames = null;
	private boolean _isEditable = true;
	private ArrayList< Object[] > _rows = new ArrayList< Object[] >();
	private int _sortCol = -1;
	private boolean _sortAscending = true;

	public RiTableModel( int cols )
	{
		_colCnt = cols;
	}

	public void setColumnNames( String[] names, boolean fire )
	{
		_columnNames = names;
		_colCnt = names.length;

		if( fire )
			fireTableStructureChanged();
	}

	public void setTableIsEditable( boolean b )
	{
		_isEditable = b;
	}

	public void clear( boolean fire )
	{
		_rows.clear();

		if( fire )
			fireTableDataChanged();
	}

	public int getRowCount()
	{
		return _rows.size();
	}

	public int getColumnCount()
	{
		return _colCnt;
	}

	public String getColumnName( int col )
	{
		if( _columnNames != null && col < _columnNames.length )
			return _columnNames[col];

		return super.getColumnName( col );
	}

	public boolean isCellEditable( int row, int col )
	{
		return _isEditable;
	}

	public Object getValueAt( int row, int col )
	{
		return _rows.get( row )[col];
	}

	/** Rows up to the given one are added as needed; no event is fired for added rows. */
	public void setValueAt( Object val, int row, int col )
	{
		boolean isNew = row >= _rows.size();

		while( row >= _rows.size() )
			_rows.add( new Object[_colCnt] );

		_rows.get( row )[col] = val;

		if( !isNew )
			fireTableCellUpdated( row, col );
	}

	/** Tells the listeners of cnt rows added from the first one on, in the order of the last sort. */
	public void fireAddedRows( int first, int cnt )
	{
		if( _sortCol >= 0 )
			sortRows();

		if( cnt > 0 )
			fireTableRowsInserted( first, first + cnt - 1 );
	}

	/**
	 * Orders the rows by the column (nulls first, then as text), without firing. Returns the former
	 * index of each row now in the model.
	 */
	public int[] sortByColumn( int col, boolean ascending )
	{
		_sortCol = col;
		_sortAscending = ascending;
		IdentityHashMap< Object[], Integer > before = new IdentityHashMap< Object[], Integer >();

		for( int i = 0; i < _rows.size(); i++ )
			before.put( _rows.get( i ), i );

		sortRows();
		int[] oldIndexes = new int[_rows.size()];

		for( int i = 0; i < oldIndexes.length; i++ )
			oldIndexes[i] = before.get( _rows.get( i ) );

		return oldIndexes;
	}

	private void sortRows()
	{
		Comparator< Object[] > cmp = new Comparator< Object[] >() {

			public int compare( Object[] a, Object[] b )
			{
				Object va = a[_sortCol];
				Object vb = b[_sortCol];

				if( va == null || vb == null )
					return va == null ? ( vb == null ? 0 : -1 ) : 1;

				return va.toString().compareTo( vb.toString() );
			}
		};
		Collections.sort( _rows, _sortAscending ? cmp : Collections.reverseOrder( cmp ) );
	}
}
