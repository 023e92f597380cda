package com.pelravex.hbaconfig.raid;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another model (the delegate) in another order or a subset
 * of them. Subclasses map the row indexes and turn the delegate's changes into their own events
 * in processChange; the columns are the delegate's.
 */
public abstract class MappingTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    /** The model whose rows are mapped. */
    protected final TableModel delegate;

    public MappingTableModel(TableModel delegate) {
        this.delegate = delegate;
        delegate.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                processChange(e);
            }
        });
    }

    /** The model whose rows are mapped. */
    public TableModel getModel() {
        return delegate;
    }

    /** The delegate's row shown at the given row of this model. */
    public abstract int convertRowIndexToModel(int index);

    /** The row of this model that shows the given delegate row, or -1. */
    public abstract int convertRowIndexToView(int delegateIndex);

    public abstract int getRowCount();

    /** Turns a change of the delegate into this model's events. */
    protected abstract void processChange(TableModelEvent e);

    public int getColumnCount() {
        return delegate.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return delegate.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return delegate.getColumnClass(column);
    }

    public Object getValueAt(int row, int column) {
        return delegate.getValueAt(convertRowIndexToModel(row), column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return delegate.isCellEditable(convertRowIndexToModel(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        delegate.setValueAt(value, convertRowIndexToModel(row), column);
    }
}
