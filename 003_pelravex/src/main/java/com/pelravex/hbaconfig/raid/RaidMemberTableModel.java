/*
 * Shows the members of one RAID group as table rows, one column per Column constant. The
 * constructor fills the rows from the group's current members. It then registers a listener,
 * wrapped by EventQueueTrampoline.newInstance, with the group's manager to keep those rows
 * current. The listener ignores events for members of other groups, adds or removes rows as
 * members come and go, and fires a one-row update when a member's status or rebuild state changes.
 * Cell values, classes and header names all come from the constant whose position matches the
 * column index.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.event.RaidMemberEvent;
import com.pelravex.vda.event.RaidMemberListener;
import com.pelravex.vda.event.RaidMemberRebuildEvent;
import com.pelravex.vda.event.RaidMemberStatusEvent;

/**
 * Models a list of {@link RaidMember}s.
 */
public class RaidMemberTableModel extends ListTableModel<RaidMember> {
	/**
	 * Declaration order is the column order, since COLUMNS is built from values().
	 */
	public enum Column {
		MEMBER {
			public String toString() { return "Member"; }
			public Class<?> getColumnClass() { return Number.class; }
			public Number getValue(RaidMember member) { return member.getIndex(); }
		},
		STATUS {
			public String toString() { return "Status"; }
			public Class<?> getColumnClass() { return RaidMember.Status.class; }
			public RaidMember.Status getValue(RaidMember member) { return member.getStatus(); }
		},
		REBUILD {
			public String toString() { return "Rebuild Status"; }
			public Class<?> getColumnClass() { return RaidOperation.class; }
			public RaidOperation getValue(RaidMember member) { return member.getOperation(); }
		},
		;
		/** Returns the object at this column from the specified member. */
		public abstract Object getValue(RaidMember member);
		/** Returns the class of the object at this column. */
		public abstract Class<?> getColumnClass();
	}
	/**
	 * Cached once because values() returns a fresh array on every call; column 2, for example,
	 * maps to REBUILD.
	 */
	private static final Column[] COLUMNS = Column.values();
	/** The group of members being modeled */
	private final RaidGroup group;

	public RaidMemberTableModel(RaidGroup group) {
		super(group.getMembers());
		this.group = group;
		Object trampoline = EventQueueTrampoline.newInstance(new RaidMemberListener() {
			@Override
			public void memberAdded(RaidMemberEvent e) {
				// The manager reports members of every group, so identity with this group filters
				// them.
				if (e.getMember().getGroup() == group) add(e.getMember());
			}
			@Override
			public void memberRemoved(RaidMemberEvent e) {
				if (e.getMember().getGroup() == group) remove(e.getMember());
			}
			@Override
			public void memberStatusChanged(RaidMemberStatusEvent e) {
				if (e.getMember().getGroup() != group) return;
				// The row is the member's position in the list, found by indexOf.
				int row = items.indexOf(e.getMember());
				fireTableRowsUpdated(row, row);
			}
			@Override
			public void memberRebuildStateChanged(RaidMemberRebuildEvent e) {
				if (e.getMember().getGroup() != group) return;
				int row = items.indexOf(e.getMember());
				fireTableRowsUpdated(row, row);
			}
		}, RaidMemberListener.class);
		group.getManager().addRaidMemberListener((RaidMemberListener)trampoline);
	}
	@Override
	public Object getValueAt(int row, int col) {
		return COLUMNS[col].getValue(items.get(row));
	}
	public Class<?> getColumnClass(int col) {
		return COLUMNS[col].getColumnClass();
	}
	public int getColumnCount() { return COLUMNS.length; }
	public String getColumnName(int col) { return COLUMNS[col].toString(); }
}
