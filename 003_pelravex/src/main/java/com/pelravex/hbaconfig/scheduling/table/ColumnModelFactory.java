package com.pelravex.hbaconfig.scheduling.table;

import com.pelravex.vda.ScheduledTime;

import java.text.SimpleDateFormat;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Builds the column models of the scheduled task tables. Each column's model index is the ordinal
 * of its {@link ScheduledTaskTableModel.Column}, which is also its identifier and header.
 */
public class ColumnModelFactory
{
	/** Day of the week and time with the AM/PM marker, as the detail panel shows it. */
	private static final String TIME_FORMAT = "EEEEEEEEE hh:mm aa";

	private static final ColumnModelFactory INSTANCE = new ColumnModelFactory();

	private ColumnModelFactory()
	{
	}

	public static ColumnModelFactory getInstance()
	{
		return INSTANCE;
	}

	/** Operation, target, frequency and time, in that order. */
	public TableColumnModel newScheduledTaskModel()
	{
		DefaultTableColumnModel model = new DefaultTableColumnModel();
		for (ScheduledTaskTableModel.Column column : ScheduledTaskTableModel.Column.values())
		{
			TableColumn col = new TableColumn(column.ordinal());
			col.setHeaderValue(column);
			col.setIdentifier(column);
			if (column == ScheduledTaskTableModel.Column.TIME)
			{
				col.setCellRenderer(new TimeRenderer());
			}
			model.addColumn(col);
		}
		return model;
	}

	/** Shows a {@link ScheduledTime} as its next run time; a task without one shows blank. */
	private static final class TimeRenderer extends DefaultTableCellRenderer
	{
		@Override
		protected void setValue(Object value)
		{
			if (value instanceof ScheduledTime && ((ScheduledTime) value).getTime() != null)
			{
				setText(new SimpleDateFormat(TIME_FORMAT).format(((ScheduledTime) value).getTime().getTime()));
			}
			else
			{
				setText("");
			}
		}
	}
}
