package com.pelravex.hbaconfig.raid;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * The tables of the RAID screens. A sortable table shows its model through a
 * {@link SortingTableModel} (so {@link #getModel()} returns that model), and a click on a column
 * header sorts by that column, a second click on the same column reverses the order. When the
 * table gains the focus with no row selected, it selects its first row, unless told to skip that
 * once (a tab switch that carries the focus along).
 */
public class JTable extends javax.swing.JTable {
    private static final long serialVersionUID = 1L;

    private boolean skipNextFocusHack = false;

    public JTable(TableModel model, TableColumnModel columns) {
        this(model, columns, false);
    }

    public JTable(TableModel model, TableColumnModel columns, boolean sortable) {
        super(sortable ? new SortingTableModel(model) : model, columns);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setFillsViewportHeight(true);

        if (sortable) {
            final SortingTableModel sorter = (SortingTableModel)getModel();
            // Kept in the order of the last click, so selections survive later updates.
            sorter.setStaySorted(false);
            final JTableHeader header = getTableHeader();
            header.addMouseListener(new MouseAdapter() {
                private int column = -1;
                private boolean ascending = true;

                @Override
                public void mouseClicked(MouseEvent e) {
                    int viewColumn = header.columnAtPoint(e.getPoint());
                    if (viewColumn < 0)
                        return;
                    int modelColumn = convertColumnIndexToModel(viewColumn);
                    ascending = (modelColumn == column) ? !ascending : true;
                    column = modelColumn;
                    sorter.sort(column, ascending);
                }
            });
        }

        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                if (skipNextFocusHack) {
                    skipNextFocusHack = false;
                    return;
                }
                if (!e.isTemporary() && getSelectedRowCount() == 0 && getRowCount() > 0)
                    setRowSelectionInterval(0, 0);
            }
        });
    }

    /**
     * With true, the next focus gain does not select the first row.
     */
    public void setSkipNextFocusHack(boolean skip) {
        skipNextFocusHack = skip;
    }
}
