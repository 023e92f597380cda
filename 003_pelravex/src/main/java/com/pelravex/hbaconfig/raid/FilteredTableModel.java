package com.pelravex.hbaconfig.raid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * Shows the rows of the delegate for which include answers true, in the delegate's order. Each
 * change of the delegate recomputes the rows: when the shown rows stay the same the change is
 * passed on as an update (so a table keeps its selection), otherwise the data is reported as
 * changed.
 */
public abstract class FilteredTableModel extends MappingTableModel {
    private static final long serialVersionUID = 1L;

    private List<Integer> rows = new ArrayList<Integer>();

    public FilteredTableModel(TableModel delegate) {
        super(delegate);
        rows = computeRows();
    }

    /** True when the delegate's row is shown. */
    protected abstract boolean include(int row);

    /**
     * Recomputes the shown rows after a change of the filter itself.
     */
    protected void refilter() {
        rows = computeRows();
        fireTableDataChanged();
    }

    private List<Integer> computeRows() {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < delegate.getRowCount(); i++) {
            if (include(i))
                list.add(i);
        }
        return list;
    }

    @Override
    protected void processChange(TableModelEvent e) {
        List<Integer> old = rows;
        rows = computeRows();
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            fireTableStructureChanged();
        }
        else if (e.getType() == TableModelEvent.UPDATE && old.equals(rows)) {
            if (rows.size() > 0)
                fireTableChanged(new TableModelEvent(this, 0, rows.size() - 1, e.getColumn(),
                                                     TableModelEvent.UPDATE));
        }
        else {
            fireTableDataChanged();
        }
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int convertRowIndexToModel(int index) {
        return rows.get(index);
    }

    @Override
    public int convertRowIndexToView(int delegateIndex) {
        return delegate == null ? -1 : rows.indexOf(delegateIndex);
    }
}
