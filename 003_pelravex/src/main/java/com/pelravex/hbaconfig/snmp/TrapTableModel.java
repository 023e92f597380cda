/*
 * Supplies the rows and columns for a Swing table of trap destinations, one row per
 * TrapDestination in the inherited items list. Each Columns constant reads one property of a row,
 * and its ordinal is its column index.
 */
package com.pelravex.hbaconfig.snmp;

import com.pelravex.hbaconfig.raid.ListTableModel;
import com.pelravex.service.snmp.TrapDestination;

@SuppressWarnings("serial")
class TrapTableModel extends ListTableModel<TrapDestination> {

	public static enum Columns {
		HOST("Host") {
			Object getValue(TrapDestination s) {
				return s.getAddress();
			}
		},
		COMMUNITY("Community") {
			Object getValue(TrapDestination s) {
				return s.getCommunity();
			}
		};

		private final String name;

		private Columns(String name) {
			this.name = name;
		}

		abstract Object getValue(TrapDestination s);

		/**
		 * Matches the column index used by getValueAt, because COLUMNS is built from values() in
		 * ordinal order.
		 */
		public int getIndex() {
			return this.ordinal();
		}

		@Override
		public String toString() {
			return name;
		}

	}

	/**
	 * Cached once, because each values() call returns a new array.
	 */
	private static final Columns[] COLUMNS = Columns.values();

	@Override
	public Object getValueAt(int row, int col) {
		return COLUMNS[col].getValue(items.get(row));
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

}
