/*
 * Presents the paths of one DataPathSet as table rows, one DataPath per row, and works out each
 * cell from its path whenever the table asks. The Column enum gives each column its title, class
 * and value, and its ordinals are the model's column indexes, which ColumnModelFactory relies on.
 * A listener registered on the path set keeps the rows current as paths are added, removed or
 * changed.
 */
package com.pelravex.hbaconfig.multipath;

import com.pelravex.hba.event.DataPathEvent;
import com.pelravex.hba.event.DataPathListener;
import com.pelravex.hba.event.DataPathPropertyEvent;
import com.pelravex.hba.mp.DataPath;
import com.pelravex.hba.mp.DataPathSet;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.raid.ListTableModel;
import com.pelravex.system.device.WWN;

class PathSetTableModel
	extends ListTableModel<DataPath>
{
	/**
	 * Constant order defines the model column indexes, so moving a constant changes the index it
	 * answers for. Values are recomputed on every call, so a repaint after fireTableRowsUpdated
	 * shows current attributes.
	 */
	public static enum Column
	{
		PATH
		{
			@Override
			public String toString()
			{
				return "Path";
			}

			@Override
			public Class<?> getColumnClass()
			{
				return DataPath.class;
			}

			@Override
			public DataPath getValue(DataPath path)
			{
				return path;
			}
		},

		T_PORT
		{
			@Override
			public String toString()
			{
				return "Target Port";
			}

			@Override
			public Class<?> getColumnClass()
			{
				return WWN.class;
			}

			@Override
			public WWN getValue(DataPath path)
			{
				return path.getPortName();
			}
		},

		T_NODE
		{
			@Override
			public String toString()
			{
				return "Target Node";
			}

			@Override
			public Class<?> getColumnClass()
			{
				return WWN.class;
			}

			@Override
			public WWN getValue(DataPath path)
			{
				return path.getNodeName();
			}
		},

		STATE
		{
			@Override
			public String toString()
			{
				return "State";
			}

			@Override
			public Class<?> getColumnClass()
			{
				return DataPath.State.class;
			}

			// Folds the read and write states into one. Equal states pass through; otherwise the
			// first of FAILED, ACTIVE, STANDBY and MULTIPLE found on either side wins, and UNKNOWN
			// is the fallback. Read ACTIVE with write STANDBY gives ACTIVE, and read FAILED with
			// write ACTIVE gives FAILED. DISABLED comes back only when both sides are DISABLED.
			@Override
			public DataPath.State getValue(DataPath path)
			{
				DataPath.Attributes attrs = path.getAttributes();
				DataPath.State read = attrs.getReadState();
				DataPath.State write = attrs.getWriteState();

				if (read == write)
				{
					return read;
				}

				if (read == DataPath.State.FAILED || write == DataPath.State.FAILED)
				{
					return DataPath.State.FAILED;
				}

				if (read == DataPath.State.ACTIVE || write == DataPath.State.ACTIVE)
				{
					return DataPath.State.ACTIVE;
				}

				if (read == DataPath.State.STANDBY || write == DataPath.State.STANDBY)
				{
					return DataPath.State.STANDBY;
				}

				if (read == DataPath.State.MULTIPLE || write == DataPath.State.MULTIPLE)
				{
					return DataPath.State.MULTIPLE;
				}

				return DataPath.State.UNKNOWN;
			}
		},

		XFER_COUNT
		{
			@Override
			public String toString()
			{
				return "Transferred";
			}

			@Override
			public Class<?> getColumnClass()
			{
				return Number.class;
			}

			@Override
			public Number getValue(DataPath path)
			{
				DataPath.Attributes attrs = path.getAttributes();
				// Sum of both directions: 1000 bytes read and 500 written show as 1500.
				return attrs.getBytesRead().add(attrs.getBytesWritten());
			}
		},
		
		LINK_STATE
		{
			@Override
			public String toString()
			{
				return "Link";
			}

			@Override
			public Class<?> getColumnClass()
			{
				return Boolean.class;
			}

			@Override
			public Boolean getValue(DataPath path)
			{
				DataPath.Attributes attrs = path.getAttributes();
				// The shared Boolean constants are returned because the icon renderer tells link
				// up from link down by identity.
				return attrs.isLinkUp() ? Boolean.TRUE : Boolean.FALSE;
			}
		},
		
		READ_MODE
		{
			@Override
			public String toString()
			{
				return "Read Mode";
			}

			@Override
			public Class<?> getColumnClass()
			{
				return DataPath.Mode.class;
			}

			@Override
			public DataPath.Mode getValue(DataPath path)
			{
				return path.getAttributes().getReadMode();
			}
		},
		
		WRITE_MODE
		{
			@Override
			public String toString()
			{
				return "Write Mode";
			}

			@Override
			public Class<?> getColumnClass()
			{
				return DataPath.Mode.class;
			}

			@Override
			public DataPath.Mode getValue(DataPath path)
			{
				return path.getAttributes().getWriteMode();
			}
		};

		@Override
		public abstract String toString();
		
		public abstract Class<?> getColumnClass();
		
		public abstract Object getValue(DataPath path);
	}

	/**
	 * Cached because values() returns a new array on each call. Index i holds the constant with
	 * ordinal i.
	 */
	private static final Column[] COLUMNS = Column.values();

	public PathSetTableModel(DataPathSet pathSet)
	{
		// The listener is passed through EventQueueTrampoline instead of being registered
		// directly, and it is attached before the current paths are loaded below.
		pathSet.addPathListener(EventQueueTrampoline.newInstance(new DataPathListener()
		{
			public void pathAdded(DataPathEvent pe)
			{
				DataPath path = pe.getPath();
				// An add event for a path that is already listed only refreshes its row, so it
				// never produces a second row.
				int index = indexOf(path);

				if (index != -1)
				{
					fireTableRowsUpdated(index, index);
				}
				else
				{
					PathSetTableModel.this.add(path);
				}
			}

			public void pathRemoved(DataPathEvent pe)
			{
				PathSetTableModel.this.remove(pe.getPath());
			}

			public void pathChanged(DataPathPropertyEvent pe)
			{
				// A property change redraws just this path's row, which recomputes every column
				// for it.
				int index = PathSetTableModel.this.indexOf(pe.getPath());
				PathSetTableModel.this.fireTableRowsUpdated(index, index);
			}
		}, DataPathListener.class));

		for (DataPath path : pathSet.getPaths())
		{
			add(path);
		}
	}

	public Object getValueAt(int row, int col)
	{
		// The column index is a Column ordinal, and the row index is a position in the inherited
		// items list.
		return COLUMNS[col].getValue(items.get(row));
	}

	@Override
	public Class<?> getColumnClass(int col)
	{
		return COLUMNS[col].getColumnClass();
	}

	@Override
	public int getColumnCount()
	{
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int col)
	{
		return COLUMNS[col].toString();
	}
}
