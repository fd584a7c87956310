/*
 * A JTable set up for whole-row selection whose header cells act as sort buttons. One
 * SortButtonRenderer draws every column header. A multi-selection header listener sorts the table
 * when a header is clicked, and the constructor also runs one sort so the rows are ordered when
 * the table first appears.
 */
package ri.tool.guru.calexport;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import ri.core.tablemodel.HeaderListener_SortWithMultiSelection;
import ri.core.tablemodel.SortButtonRenderer;

// ------------------------------------------------------------
// ------------------------------------------------------------
// ------------------------------------------------------------
public class CalExportJTable extends JTable
{
    private SortButtonRenderer                 _sortButtonRenderer = new SortButtonRenderer();
    /**
     * Kept in a field so the constructor can ask it for the initial sort after the renderers are
     * installed.
     */
    private HeaderListener_SortWithMultiSelection _headerListener     = null;

    // ----------------------------------------------------------------------------
    // ----------------------------------------------------------------------------
    public CalExportJTable(TableModel tableModel)
    {
        super(tableModel);

        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(false);
        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        setShowGrid(false);
        setShowVerticalLines(true);

        JTableHeader header = getTableHeader();
        _headerListener =
            new HeaderListener_SortWithMultiSelection(this, header, _sortButtonRenderer, true);
        header.addMouseListener(_headerListener);

        TableColumnModel columnModel = getColumnModel();
        // Columns are counted once, from the model at construction, so only those columns get the
        // sort-button header renderer.
        int colCnt = getModel().getColumnCount();
        for (int col = 0; col < colCnt; col++)
        {
            TableColumn tableColumn = columnModel.getColumn(col);
            tableColumn.setHeaderRenderer(_sortButtonRenderer);
        }

        // Runs after the renderers are set, so the header can reflect the initial sort state.
        _headerListener.sortColumn(0, 0, true);
    }

}
