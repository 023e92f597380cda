/*
 * A table model whose rows are RaidGroups and whose columns come from the Column enum, where each
 * constant supplies its name, class and value. When built with a manager, it starts from the
 * manager's groups and registers a RaidGroupListener made by EventQueueTrampoline from an
 * anonymous listener. Creation events add a row, deletion removes one, and status or configuration
 * changes fire an update for the group's row. The no-argument form listens to nothing.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.event.RaidGroupEvent;
import com.pelravex.vda.event.RaidGroupListener;
import com.pelravex.vda.event.RaidGroupPropertyEvent;
import com.pelravex.vda.event.RaidGroupStatusEvent;

/**
 * Models a list of {@link RaidGroup}s; made with a manager, it lists the manager's groups and
 * follows its group events.
 */
public class RaidGroupTableModel extends ListTableModel<RaidGroup> {
	private static final long serialVersionUID = 1L;

	/**
	 * A constant's ordinal is its column index.
	 */
	public enum Column {
		/**
		 * Values are read from the group on every getValueAt, so an update event is enough to show
		 * new data.
		 */
		NAME {
			public String toString() { return "Name"; }
			public Class<?> getColumnClass() { return String.class; }
			public Object getValue(RaidGroup group) { return group.getName(); }
		},
		LEVEL {
			public String toString() { return "Level"; }
			public Class<?> getColumnClass() { return RaidGroup.Type.class; }
			public Object getValue(RaidGroup group) { return group.getAttributes().getType(); }
		},
		CAPACITY {
			public String toString() { return "Capacity"; }
			// Returns the raw capacity number, unlike the properties dialog, which formats it
			// through CapacityFormat.
			public Class<?> getColumnClass() { return Number.class; }
			public Object getValue(RaidGroup group) { return group.getAttributes().getCapacity(); }
		},
		MEMBERS {
			public String toString() { return "Members"; }
			public Class<?> getColumnClass() { return Number.class; }
			// Member and partition counts are recomputed from the group's lists on every call.
			public Object getValue(RaidGroup group) { return group.getMembers().size(); }
		},
		PARTITIONS {
			public String toString() { return "Partitions"; }
			public Class<?> getColumnClass() { return Number.class; }
			public Object getValue(RaidGroup group) { return group.getPartitions().size(); }
		},
		STATUS {
			public String toString() { return "Status"; }
			public Class<?> getColumnClass() { return RaidGroup.Status.class; }
			public Object getValue(RaidGroup group) { return group.getAttributes().getStatus(); }
		},
		OPERATION {
			public String toString() { return "Operation"; }
			public Class<?> getColumnClass() { return RaidOperation.class; }
			public Object getValue(RaidGroup group) { return group.getAttributes().getOperation(); }
		},
		GROUP {
			public String toString() { return "Group"; }
			public Class<?> getColumnClass() { return RaidGroup.class; }
			// Gives the RaidGroup object itself as the cell value.
			public Object getValue(RaidGroup group) { return group; }
		};

		public abstract String toString();
		public abstract Class<?> getColumnClass();
		public abstract Object getValue(RaidGroup group);
	}

	/**
	 * values() is called once, because each call returns a new array.
	 */
	private static final Column[] COLUMNS = Column.values();

	/**
	 * Not attached to any manager, so rows change only through the list methods.
	 */
	public RaidGroupTableModel() {}

	public RaidGroupTableModel(RaidManager manager) {
		// ListTableModel copies the manager's groups into its own list, so the rows are a snapshot
		// until events arrive.
		super(manager.getRaidGroups());
		Object trampoline = EventQueueTrampoline.newInstance(new RaidGroupListener() {
			public void groupCreated(RaidGroupEvent e) {
				// The contains check keeps a group that is already listed from getting a second
				// row.
				if (!contains(e.getGroup())) add(e.getGroup());
			}

			public void groupDeleted(RaidGroupEvent e) {
				// A group that is not listed is ignored, and no event is fired.
				remove(e.getGroup());
			}

			public void groupStatusChanged(RaidGroupStatusEvent e) {
				update(e.getGroup());
			}

			public void groupReconfigured(RaidGroupPropertyEvent e) {
				update(e.getGroup());
			}
		}, RaidGroupListener.class);
		manager.addRaidGroupListener((RaidGroupListener)trampoline);
	}

	private void update(RaidGroup group) {
		// indexOf matches by equals; a group that is not listed gives -1, and no update is fired.
		int row = indexOf(group);
		if (row >= 0) fireTableRowsUpdated(row, row);
	}

	public Object getValueAt(int row, int col) {
		// The column index selects the enum constant by ordinal; an index outside 0 to 7 throws
		// ArrayIndexOutOfBoundsException.
		return COLUMNS[col].getValue(items.get(row));
	}

	public Class<?> getColumnClass(int col) {
		return COLUMNS[col].getColumnClass();
	}

	public int getColumnCount() {
		return COLUMNS.length;
	}

	public String getColumnName(int col) {
		return COLUMNS[col].toString();
	}
}
