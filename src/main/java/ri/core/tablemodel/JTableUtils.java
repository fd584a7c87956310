package ri.core.tablemodel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class JTableUtils
{
	/**
	 * Sets the preferred width of the view column col to the widest of its header and cells plus
	 * margin, and at least minWidth; returns that width.
	 */
	public static int autoResizeColumn( JTable table, int col, int margin, int minWidth )
	{
		TableColumn column = table.getColumnModel().getColumn( col );
		TableCellRenderer renderer = column.getHeaderRenderer();

		if( renderer == null )
			renderer = table.getTableHeader().getDefaultRenderer();

		Component c = renderer.getTableCellRendererComponent( table, column.getHeaderValue(), false, false,
			-1, col );
		int width = c.getPreferredSize().width;

		for( int row = 0; row < table.getRowCount(); row++ )
		{
			c = table.prepareRenderer( table.getCellRenderer( row, col ), row, col );
			width = Math.max( width, c.getPreferredSize().width );
		}

		width = Math.max( width + margin, minWidth );
		column.setPreferredWidth( width );

		return width;
	}
}
