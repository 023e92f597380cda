package com.pelravex.hbaconfig.raid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * Adds sorting functionality to a source table model.  Unless stay sorted is turned off, the
 * view is re-sorted when the underlying table model changes.
 */
public class SortingTableModel extends MappingTableModel {
	/**
	 * Compare two objects as numbers. 
	 */
	private static Comparator<Number> NUMBER_COMPARE = new Comparator<Number>() {
		@Override
		public int compare(Number v1, Number v2) {
			// Nulls sort before any value, as in the fallback comparison.
			if (v1 == null || v2 == null) return (v1 == null) ? ((v2 == null) ? 0 : -1) : 1;
			// Compared as doubles so fractional parts count; longs settle ties beyond double precision.
			int c = Double.compare(v1.doubleValue(), v2.doubleValue());
			return c != 0 ? c : Long.compare(v1.longValue(), v2.longValue());
		}
	};
	/** The mapping of the indices of the model rows to delegate row indices */
	protected List<Number> delegateIndices;
	/** The sorting column, or -1 if no sorting */
	private int column = -1;
	/** True if sorting is ascending, false if descending */
	private boolean ascending = true;
	/** True to immediately resort when underlying table updates */
	private boolean staySorted = true;

	/**
	 * Creates a new sorting table model.  The default state of the model is unsorted.
	 * @param model the underlying model of the table model.
	 */
	public SortingTableModel(TableModel model) {
		super(model);
		// Starts as the identity mapping: view row i shows delegate row i.
		delegateIndices = new ArrayList<Number>();
		for (int i = 0; i < delegate.getRowCount(); ++i) {
			delegateIndices.add(i);
		}
	}
	/**
	 * Sorts the model using the specified column and direction.  Any previous sort order is lost.
	 * @param column the column to sort by.
	 * @param ascending the direction of sorting.
	 * @throws IndexOutOfBoundsException if the column is out of range.
	 */
	public void sort(int column, boolean ascending) {
		if (column >= delegate.getColumnCount()) {
			throw new IndexOutOfBoundsException("No such column: " + column);
		}
		this.column = column;
		this.ascending = ascending;
		// sort rows
		sort();
	}
	/** Returns true if there is a sorting column set */
	public boolean isSorting() { return column != -1; }
	/** Sets whether remaining sorted upon update */
	public void setStaySorted(boolean staySorted) {
		this.staySorted = staySorted; 
	}
	/**
	 * Returns true if table is re-sorting upon update.
	 * @return the stay sorted attribute. 
	 */
	public boolean getStaySorted() { return staySorted; }
	/** Sorts the model rows using the current sort settings. */
	private void sort() {
		if (column == -1) return; // don't have to sort
		// Numeric columns are compared by value; all others use the null-aware fallback below.
		sort(Number.class.isAssignableFrom(super.getColumnClass(column)) ? NUMBER_COMPARE : null);
	}
	/** Sorts the model rows using the specified comparator. */
	private <T> void sort(final Comparator<T> comparator) {
		Comparator<Number> rows = new Comparator<Number>() {
			@SuppressWarnings("unchecked")
			public int compare(Number row1, Number row2) {
				T o1 = (T)delegate.getValueAt(row1.intValue(), column);
				T o2 = (T)delegate.getValueAt(row2.intValue(), column);
				int val = 0;
				if (comparator == null) {
					// In ascending order, nulls sort before any value; non-Comparable values are
					// compared by their toString.
					if (o1 == null) val = (o2 == null) ? 0 : -1; 
					else if (o2 == null) val = 1;
					else if (o1 instanceof Comparable<?>) {
						Comparable<T> c1 = (Comparable<T>)o1;
						val = c1.compareTo(o2);
					} else val = o1.toString().compareTo(o2.toString());
				} else {
					val = comparator.compare(o1, o2);
				}
				return ascending ? val : -val;
			}
		};
		// Only the view-to-delegate mapping is reordered; the delegate's data is not touched.
		Collections.sort(delegateIndices, rows);
		fireTableDataChanged();
	}
	@Override
	protected final void processChange(TableModelEvent e) {
		// A last row of -1 (HEADER_ROW) marks a structure change. The mapping is reset to
		// identity, and the sort is dropped if its column was deleted.
		if (e.getLastRow() == -1) {
			// deletion or insertion of sorting column
			if (e.getColumn() == column && e.getType() == TableModelEvent.DELETE) column = -1;
			List<Number> delegateIndices = new ArrayList<Number>();
			for (int i = 0; i < delegate.getRowCount(); ++i) delegateIndices.add(i);
			this.delegateIndices = delegateIndices;
			fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW,
					TableModelEvent.HEADER_ROW, e.getColumn(), e.getType()));
		} else if (e.getType() == TableModelEvent.INSERT) {
			// move other row indices further over
			List<Number> oldIndices = delegateIndices;
			delegateIndices = new ArrayList<Number>();
			// The count is clipped to the delegate's real size. For example, first row 5 and last
			// row MAX_VALUE with 8 rows gives 3.
			int inserted = Math.min(e.getLastRow(), delegate.getRowCount() - 1) - e.getFirstRow() + 1;
			// Entries before the first inserted row are kept, the new rows follow in delegate
			// order, and the remaining entries follow. Entries referring to delegate rows at or after
			// the first inserted row are shifted up by the inserted count.
			for (int i = 0; i < e.getFirstRow() && i < oldIndices.size(); ++i) {
				int index = oldIndices.get(i).intValue();
				delegateIndices.add(index >= e.getFirstRow() ? index + inserted : index);
			}
			for (int i = 0; i < inserted; ++i) delegateIndices.add(e.getFirstRow() + i);
			for (int i = e.getFirstRow(); i < oldIndices.size(); ++i) {
				int index = oldIndices.get(i).intValue();
				delegateIndices.add(index >= e.getFirstRow() ? index + inserted : index);
			}
			// sort and fire events
			if (staySorted) {
				sort();
				// After re-sorting, the inserted rows may be scattered, so one event is fired per
				// contiguous view range.
				for (int[] rng : calculateRanges(e)) {
					fireTableChanged(new TableModelEvent(this, rng[0], rng[1],
							e.getColumn(), e.getType()));
				}
			} else {
				fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(),
						e.getColumn(), e.getType()));
			}
		} else if (e.getType() == TableModelEvent.DELETE) {
			List<int[]> ranges = calculateRanges(e);
			// delete deleted indices
			int original = delegateIndices.size();
			// Ranges were computed in view coordinates before any removal; clearing them from the
			// last backward keeps the earlier ranges' positions valid.
			for (int i = ranges.size() - 1; i >= 0; --i) {
				int[] range = ranges.get(i);
				delegateIndices.subList(range[0], range[1] + 1).clear();
			}
			int count = original - delegateIndices.size();
			// Delegate indices after the deleted block move down by the number of rows removed.
			for (int i = 0; i < delegateIndices.size(); ++i) {
				int delegateIndex = delegateIndices.get(i).intValue();
				if (delegateIndex >= e.getFirstRow()) {
					delegateIndices.set(i, delegateIndex - count);
				}
			}
			for (int i = ranges.size() - 1; i >= 0; --i) {
				int[] range = ranges.get(i);
				fireTableChanged(new TableModelEvent(this, range[0], range[1],
						e.getColumn(), e.getType()));
			}
		} else if (e.getFirstRow() == 0 && e.getLastRow() == Integer.MAX_VALUE) {
			delegateIndices = new ArrayList<Number>();
			for (int i = 0; i < delegate.getRowCount(); ++i) delegateIndices.add(i);
			// sort and fire events
			sort();
			fireTableDataChanged();
		} else {
			if (staySorted) {
				sort();
				// Updated rows may move when re-sorted, so every row is reported.
				fireTableRowsUpdated(0, getRowCount() - 1);
			} else {
				for (int[] rng : calculateRanges(e)) {
					fireTableChanged(new TableModelEvent(this, rng[0], rng[1],
							e.getColumn(), e.getType()));
				}
			}
		}
	}
	@Override
	public final int getRowCount() { return delegate.getRowCount(); }
	@Override
	public final int convertRowIndexToModel(int modelIndex) throws IndexOutOfBoundsException {
		// The argument is a row index of this model; the result is the delegate's row index.
		return delegateIndices.get(modelIndex).intValue();
	}
	
	@Override
	public final int convertRowIndexToView(int delegateIndex) {
		// This is a linear search of the mapping; -1 is passed through unchanged.
		return (delegateIndex == -1) ? -1 : delegateIndices.indexOf(delegateIndex);
	}

	/**
	 * Calculates the ranges that an update event covers in the view representation
	 * (ranges may be discontinuous).
	 * @return a list of ranges, each 2 element int array representing a range containing
	 * an inclusive min and max view index.
	 */
	private List<int[]> calculateRanges(TableModelEvent e) {
		List<int[]> ranges = new ArrayList<int[]>();
		// MAX_VALUE as the last row means "through the last row".
		int lastRow = (e.getLastRow() == Integer.MAX_VALUE) ? delegateIndices.size() - 1 : e.getLastRow();
		int[] affected = new int[lastRow - e.getFirstRow() + 1];
		for (int i = 0; i < affected.length; ++i) {
			affected[i] = convertRowIndexToView(i + e.getFirstRow());
		}
		// After sorting, consecutive view rows are merged and -1 entries are skipped. For example,
		// {4, 2, -1, 3, 7} gives the ranges [2, 4] and [7, 7].
		Arrays.sort(affected);
		for (int i = 0; i < affected.length; ++i) {
			int gap = 0;
			int start = affected[i], end = affected[i];
			if (start == -1) continue;
			for (int j = i; j < affected.length; ++j) {
				if (start + gap == affected[j]) {
					end = affected[j];
					++gap;
					i = j;
				} else break;
			}
			ranges.add(new int[] {start, end});
		}
		return ranges;
	}
}
