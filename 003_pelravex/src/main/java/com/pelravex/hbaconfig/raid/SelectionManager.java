package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidMember;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * Handles linking selection between disk devices and RAID members.
 */
class SelectionManager {
	/**
	 * Client property keys for the two listeners that addMemberTable installs, so
	 * removeMemberTable can find and detach them later.
	 */
	private static final Object DEVICE_LISTENER = new Object();
	private static final Object MEMBER_LISTENER = new Object();

	private final JTable deviceTable;
	/** Set to indicate that a selection update is in progress, and only the origin of the selection should be updated */
	private ListSelectionModel selectOrigin;
	/** True when a drag operation is in progress */
	private boolean isDragging = false;
	
	/** Listeners for selection events */
	private final EventListenerList listeners = new EventListenerList();

	SelectionManager(JTable deviceTable, final JTable groupTable, final JTable spareTable) {
		this.deviceTable = deviceTable;
		// if the device table selection changes, notify listeners and clear the group and spare selections
		ListSelectionModel devSelModel = deviceTable.getSelectionModel();
		devSelModel.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// While a sync is running, selectOrigin is set and the originating handler fires
				// instead, so listeners get one event per change rather than one per table
				// touched.
				if (!e.getValueIsAdjusting() && selectOrigin == null) {
					fireSelectionChanged(e);
				}
			}
		});
		// A direct device selection clears the group and spare selections, because the device
		// table's model is then the origin and differs from theirs.
		devSelModel.addListSelectionListener(createDeviceSelectionHandler(groupTable));
		devSelModel.addListSelectionListener(createDeviceSelectionHandler(spareTable));
		// select the devices of the selected groups, even while dragging
		Selection deviceSelection = new Selection() {
			@Override
			public Set<?> get() {
				Set<Object> devices = new LinkedHashSet<Object>();
				// Group table rows are cast to RaidGroup; a device shared by several selected
				// groups appears once.
				for (Object o : getSelected(groupTable)) {
					devices.addAll(getDevicesFromMembers(((RaidGroup)o).getMembers()));
				}
				return devices;
			}
		};
		// true makes group and spare selections drive device selection even during a drag; member
		// tables pass false and are skipped while dragging.
		ListSelectionListener l = createSelectionHandler(deviceSelection, true);
		groupTable.getSelectionModel().addListSelectionListener(l);
		l = createSelectionHandler(new Selection() {
			public Set<?> get() { return getSelected(spareTable); }
		}, true);
		spareTable.getSelectionModel().addListSelectionListener(l);
	}

	/** Indicates whether a drag operation is in progress */
	public void setDragging(boolean isDragging) {
		this.isDragging = isDragging;
	}
	/**
	 * Adds a member table that can be synchronized with device selection.  RAID group tables should not
	 * be added, as they are managed separately.  After addition, selection in the specified table will
	 * automatically update the selection in the devices table, and vice versa.
	 * @param table the table to add.
	 */
	public void addMemberTable(final JTable table) {
		/* Selections must be synchronized five possible ways:
		 * 1. Device to device (if a device moves in table row index)
		 * 2. Device to group/spare (if a device moves in or out of selection)
		 * 3. Device to member (if member moves in row index or out of selection)
		 * 4. Member to device (if device moves in row index or out of selection)
		 * 5. Member to member (if member moves in row index)
		 * The last one is not covered by this method.
		 * #3 we let sync as one selection object.
		 * #2 and #4 are mutually exclusive, so they can be treated as one selection object.
		 */
		ListSelectionListener l = createDeviceSelectionHandler(table);
		deviceTable.getSelectionModel().addListSelectionListener(l);
		Selection selection = new Selection() {
			@SuppressWarnings("unchecked")
			@Override
			public Set<?> get() {
				return getDevicesFromMembers((Collection<? extends RaidMember>)getSelected(table));
			}
		};
		// Both listeners are kept on the table itself so that removeMemberTable can detach them.
		table.putClientProperty(DEVICE_LISTENER, l);
		l = createSelectionHandler(selection, false);
		table.getSelectionModel().addListSelectionListener(l);
		table.putClientProperty(MEMBER_LISTENER, l);
	}
	/**
	 * Removes a table, so that its selection will not be synchronized.
	 * @param table the table to remove.
	 */
	public void removeMemberTable(JTable table) {
		ListSelectionListener l = (ListSelectionListener)table.getClientProperty(DEVICE_LISTENER);
		if (l != null) deviceTable.getSelectionModel().removeListSelectionListener(l);
		l = (ListSelectionListener)table.getClientProperty(MEMBER_LISTENER);
		if (l != null) table.getSelectionModel().removeListSelectionListener(l);
	}
	/** Returns the listener that implements syncing selection of a target table to a device */
	private ListSelectionListener createDeviceSelectionHandler(final JTable table) {
		return new ListSelectionListener() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Only the handler that starts a chain records the origin and resets it; nested
				// calls leave it alone. The origin table is never cleared. Selecting in a member
				// table therefore clears the other member tables but keeps the user's own
				// selection.
				boolean original = selectOrigin == null;
				if (original) selectOrigin = (ListSelectionModel)e.getSource();
				try {
					// Clearing fires the target table's own listener, which returns at once
					// because selectOrigin is set; this stops the selections from echoing back and
					// forth.
					if (selectOrigin != table.getSelectionModel()) table.clearSelection();
				} finally {
					if (original) selectOrigin = null;
				}
			}
		};
	}
	/** Returns the listener that implements syncing selection from a table to other tables and the devices */
	private ListSelectionListener createSelectionHandler(final Selection selection, final boolean ignoreDrag) {
		return new ListSelectionListener() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Nested events from the sync itself are ignored to prevent feedback loops.
				if (selectOrigin != null || !ignoreDrag && isDragging) return;
				selectOrigin = (ListSelectionModel)e.getSource();
				try {
					setSelected(deviceTable, selection.get());
				} finally {
					// Runs even if setSelected throws, so selectOrigin is always reset;
					// intermediate adjusting events are not reported.
					if (!e.getValueIsAdjusting()) fireSelectionChanged(e);
					selectOrigin = null;
				}
			}
		};
	}
	/**
	 * Takes a collection of RAID members and returns a set of devices they contain.
	 * Null devices and duplicate devices (if contained in multiple members from the collection)
	 * are excluded from the result, and the insertion order is preserved. 
	 * @param members the members to retrieve devices from.
	 * @return the new collection with the devices.
	 */
	private static Set<BlockDevice> getDevicesFromMembers(Collection<? extends RaidMember> members) {
		Set<BlockDevice> devs = new LinkedHashSet<BlockDevice>(members.size());
		for (RaidMember member : members) {
			BlockDevice dev = member.getDevice();
			if (dev != null) devs.add(dev);
		}
		return devs;
	}
	/** Returns the set of selected objects from the specified table */
	public static Set<?> getSelected(JTable table) {
		int[] indices = table.getSelectedRows();
		TableModel model = table.getModel();
		if (indices.length == 0) return Collections.emptySet();
		for (int i = 0; i < indices.length; ++i) {
			// View rows are converted to model rows first because the table may be sorted; each
			// MappingTableModel layer converts them again in place.
			indices[i] = table.convertRowIndexToModel(indices[i]);
		}
		if (model instanceof MappingTableModel) {
			return getItems((MappingTableModel)model, indices);
		}
		if (model instanceof ListTableModel) {
			return getItems((ListTableModel<?>)model, indices);
		}
		// Models of other types yield no selection.
		return Collections.emptySet();
	}
	private static Set<?> getItems(MappingTableModel model, int[] indices) {
		TableModel backing = model.getModel();
		for (int i = 0; i < indices.length; ++i) {
			indices[i] = model.convertRowIndexToModel(indices[i]);
		}
		if (backing instanceof MappingTableModel) {
			return getItems((MappingTableModel)backing, indices);
		}
		if (backing instanceof ListTableModel) {
			return getItems((ListTableModel<?>)backing, indices);
		}
		return Collections.emptySet();
	}
	private static Set<?> getItems(ListTableModel<?> model, int[] indices) {
		Set<Object> set = new LinkedHashSet<Object>(indices.length);
		for (int i = 0; i < indices.length; ++i) {
			set.add(model.get(indices[i]));
		}
		return set;
	}
	/** Sets the selection in the devices table to the specified devices */
	public void setSelectedDevices(Set<BlockDevice> devices) {
		setSelected(deviceTable, devices);
	}
	/**
	 * Sets the selected rows in the specified table to the collection of items provided only
	 * if they can be found in the table model.
	 * @param table the table to set the selected rows in.
	 * @param items the items to select.
	 */
	public static void setSelected(JTable table, Set<?> items) {
		TableModel model = table.getModel();
		int[] indices;
		if (model instanceof MappingTableModel) {
			indices = getIndices((MappingTableModel)model, items);
		} else if (model instanceof ListTableModel) {
			indices = getIndices((ListTableModel<?>)model, items);
		} else {
			return;
		}
		// An empty item set clears the selection.
		if (indices.length == 0) {
			table.clearSelection();
			return;
		}
		for (int i = 0; i < indices.length; ++i) {
			if (indices[i] != -1) indices[i] = table.convertRowIndexToView(indices[i]);
		}
		// Sorted so the result can be compared with getSelectedRows, which is ascending; an
		// unchanged selection then fires no events.
		Arrays.sort(indices);
		if (Arrays.equals(indices, table.getSelectedRows())) return;
		ListSelectionModel lsm = table.getSelectionModel();
		// Wrapping the changes in an adjusting block lets listeners that check getValueIsAdjusting
		// act once, on the closing event, rather than once per added row.
		lsm.setValueIsAdjusting(true);
		try {
			// the first found row replaces the old selection, the rest are added to it
			boolean first = true;
			for (int i = 0; i < indices.length; ++i) {
				// -1 marks items not found in the model; after sorting these come first and are
				// skipped.
				if (indices[i] == -1) continue;
				if (first) table.setRowSelectionInterval(indices[i], indices[i]);
				else table.addRowSelectionInterval(indices[i], indices[i]);
				first = false;
			}
		} finally {
			lsm.setValueIsAdjusting(false);
		}
	}

	/** Adds a listener that is notified when the synchronized selection changes */
	public void addListSelectionListener(ListSelectionListener l) {
		if (l != null) listeners.add(ListSelectionListener.class, l);
	}
	/** Removes a listener added with {@link #addListSelectionListener(ListSelectionListener)} */
	public void removeListSelectionListener(ListSelectionListener l) {
		if (l != null) listeners.remove(ListSelectionListener.class, l);
	}
	/** Fires a selection changed event */
	private void fireSelectionChanged(ListSelectionEvent e) {
		Object[] listeners = this.listeners.getListenerList();
		// EventListenerList stores class and listener pairs, so the loop steps by two; the most
		// recently added listener is notified first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ListSelectionListener.class) {
				((ListSelectionListener)listeners[i + 1]).valueChanged(e);
			}
		}
	}
	/**
	 * Returns an array of indices of the specified items in a model, one per item.  Items that
	 * cannot be found in the backing model get the index -1.
	 * @param model the model to look for the items in.
	 * @param items the set of items to find in the model.
	 * @return the array of indices.
	 */
	private static int[] getIndices(MappingTableModel model, Set<?> items) {
		TableModel backing = model.getModel();
		int[] indices;
		if (backing instanceof ListTableModel) {
			indices = getIndices((ListTableModel<?>)backing, items);
		} else if (backing instanceof MappingTableModel) {
			indices = getIndices((MappingTableModel)backing, items);
		} else {
			return new int[0];
		}
		// Nested mapping models are resolved recursively, and the indices are converted outward
		// one layer at a time.
		return convertRowIndicesToView(model, indices);
	}
	/**
	 * Returns an array of indices of the specified items in a list, one per item.  Items that
	 * don't exist in the model get the index -1.
	 * @param model the model to look for the items in.
	 * @param items the set of items to find in the model.
	 * @return the array of indices.
	 */
	private static int[] getIndices(ListTableModel<?> model, Set<?> items) {
		int[] indices = new int[items.size()];
		int i = 0;
		// One entry per item, in the set's iteration order; -1 for items not in the list.
		for (Object o : items) indices[i++] = model.indexOf(o);
		return indices;
	}
	/** Converts an array of model row indices to view row indices */
	private static int[] convertRowIndicesToView(MappingTableModel model, int[] backingIndices) {
		for (int i = 0; i < backingIndices.length; ++i) {
			// -1 is kept so callers can still tell which items were missing.
			if (backingIndices[i] == -1) continue;
			backingIndices[i] = model.convertRowIndexToView(backingIndices[i]);
		}
		return backingIndices;
	}

	/** Defines selection retrieval operation for selection syncing */
	private interface Selection {
		/** Retrieves the selection to be sync'd */
		Set<?> get();
	}
}
