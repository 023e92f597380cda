package com.pelravex.hbaconfig.raid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model with one row per item of a list. Subclasses supply the columns; the list
 * methods below change the rows and fire the matching table events.
 *
 * @param <T> the row type
 */
public abstract class ListTableModel<T> extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    /** The rows, in order. */
    protected final List<T> items;

    public ListTableModel() {
        items = new ArrayList<T>();
    }

    public ListTableModel(Collection<? extends T> items) {
        this.items = new ArrayList<T>(items);
    }

    public int getRowCount() {
        return items.size();
    }

    public T get(int row) {
        return items.get(row);
    }

    public int indexOf(Object item) {
        return items.indexOf(item);
    }

    public boolean contains(Object item) {
        return items.contains(item);
    }

    public List<T> getItems() {
        return new ArrayList<T>(items);
    }

    public void add(T item) {
        add(items.size(), item);
    }

    public void add(int index, T item) {
        items.add(index, item);
        fireTableRowsInserted(index, index);
    }

    public void addAll(Collection<? extends T> c) {
        addAll(items.size(), c);
    }

    public void addAll(int index, Collection<? extends T> c) {
        if (c.isEmpty())
            return;
        items.addAll(index, c);
        fireTableRowsInserted(index, index + c.size() - 1);
    }

    /**
     * Returns false when the item is not listed.
     */
    public boolean remove(Object item) {
        int index = items.indexOf(item);
        if (index < 0)
            return false;
        items.remove(index);
        fireTableRowsDeleted(index, index);
        return true;
    }

    public void removeAll(Collection<?> c) {
        for (Object o : c)
            remove(o);
    }

    public void clear() {
        int size = items.size();
        if (size == 0)
            return;
        items.clear();
        fireTableRowsDeleted(0, size - 1);
    }
}
