package ri.core.tablemodel;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * A column header renderer that draws the header as the table's default one does and marks the
 * sorted column with an up (ascending) or down (descending) arrow after its name.
 */
public class SortButtonRenderer implements TableCellRenderer
{
	private int _sortedColumn = -1;
	private boolean _ascending = true;

	/** col is a view column, or -1 for none. */
	public void setSortState( int col, boolean ascending )
	{
		_sortedColumn = col;
		_ascending = ascending;
	}

	public int getSortedColumn()
	{
		return _sortedColumn;
	}

	public boolean isAscending()
	{
		return _ascending;
	}

	public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
		boolean hasFocus, int row, int col )
	{
		Component c = table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent( table,
			value, isSelected, hasFocus, row, col );

		if( c instanceof JLabel )
		{
			JLabel label = (JLabel)c;
			label.setHorizontalTextPosition( SwingConstants.LEFT );
			label.setIcon( col != _sortedColumn ? null
				: UIManager.getIcon( _ascending ? "Table.ascendingSortIcon" : "Table.descendingSortIcon" ) );
		}

		return c;
	}
}
