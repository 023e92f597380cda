/*
 * Builds the Swing column models for the multipath path tables, each showing a fixed choice of
 * PathSetTableModel.Column constants whose ordinals pick the model column to read. Link and state
 * columns become narrow icon columns drawn by one shared renderer that turns Boolean or
 * DataPath.State values into lights and blinks them for a path that is identifying itself.
 * Transfer counts and the two mode columns get their own renderers. Every column model the
 * singleton returns shares these static renderers.
 */
package com.pelravex.hbaconfig.multipath;

import com.pelravex.hba.mp.DataPath;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.raid.CapacityCellRenderer;
import com.pelravex.hbaconfig.raid.IconTableCellRenderer;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ColumnModelFactory
{
	private static final ImageIcon GREEN_LIGHT = ImageCache.getGreenLightIcon();
	private static final ImageIcon RED_LIGHT = ImageCache.getRedLightIcon();
	private static final ImageIcon NO_LIGHT = ImageCache.getNoLightIcon();
	private static final ImageIcon X_ICON = ImageCache.getRedXIcon();
	
	private static final IconTableCellRenderer ICON_RENDERER = new IconTableCellRenderer()
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// Blink the icon of a path that is being identified.
			boolean alternate = (System.currentTimeMillis() % 1000) >= 500;
			
			// The blink phase is the second half of each wall-clock second: at 1234567 ms, 1234567
			// % 1000 = 567 is at least 500, so an identifying path shows its alternate icon, while
			// at 1234400 ms it shows its normal one. A path that is not identifying always shows
			// its normal icon.
			if (alternate)
			{
				int col = PathSetTableModel.Column.PATH.ordinal();
				// The view row is mapped to the model row so the right DataPath is read when the
				// table is sorted. The PATH value comes straight from the table model, since
				// neither column model built here shows it.
				row = ((com.pelravex.hbaconfig.raid.JTable)table).convertRowIndexToModel(row);
				DataPath path = (DataPath)table.getModel().getValueAt(row, col);
				alternate = path.isIdentifying();
			}
			
			ImageIcon icon = null;

			// LINK_STATE cells hold a Boolean and STATE cells hold a DataPath.State, both compared
			// by identity, so the model must return the Boolean.TRUE and Boolean.FALSE constants.
			// Any value not listed here, such as MULTIPLE or UNKNOWN, leaves the icon null and the
			// cell blank.
			if (value == DataPath.State.ACTIVE || value == Boolean.TRUE)
			{
				icon = alternate ? NO_LIGHT : GREEN_LIGHT;
			}
			else if (value == DataPath.State.FAILED || value == Boolean.FALSE)
			{
				icon = alternate ? NO_LIGHT : RED_LIGHT;
			}
			else if (value == DataPath.State.DISABLED)
			{
				icon = alternate ? null : X_ICON;
			}
			else if (value == DataPath.State.STANDBY)
			{
				icon = alternate ? null : NO_LIGHT;
			}

			return super.getTableCellRendererComponent(
				table, icon, isSelected, hasFocus, row, column);
		}
	};

	private static final CapacityCellRenderer CAPACITY_RENDERER = new CapacityCellRenderer();

	private static final DefaultTableCellRenderer CENTERED_RENDERER;
	
	static
	{
		CENTERED_RENDERER = new DefaultTableCellRenderer();
		CENTERED_RENDERER.setHorizontalAlignment(SwingConstants.CENTER);
	}
	
    private static ColumnModelFactory INSTANCE;

    static
    {
        INSTANCE = new ColumnModelFactory();
    }

    private ColumnModelFactory()
    {
    }

    public static ColumnModelFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * Adds one column per constant in the order given, then attaches renderers by looking each
     * column up through its identifier, which createColumn sets to the enum constant itself.
     */
    private TableColumnModel newStatusModel(Enum<?>... columns)
    {
        DefaultTableColumnModel model = new DefaultTableColumnModel();
        model.setColumnMargin(0);

        for (TableColumn col : createColumns(columns))
        {
            model.addColumn(col);
        }
        
        int index = model.getColumnIndex(PathSetTableModel.Column.XFER_COUNT);
		if (index != -1)
		{
			model.getColumn(index).setCellRenderer(CAPACITY_RENDERER);
		}
        
        index = model.getColumnIndex(PathSetTableModel.Column.READ_MODE);
		if (index != -1)
		{
			model.getColumn(index).setCellRenderer(CENTERED_RENDERER);
		}
        
        index = model.getColumnIndex(PathSetTableModel.Column.WRITE_MODE);
		if (index != -1)
		{
			model.getColumn(index).setCellRenderer(CENTERED_RENDERER);
		}
        
        return model;
    }

    /**
     * Path set status: the link light first, then target port, read and write modes and bytes
     * transferred.
     */
    public TableColumnModel newStatusModel()
    {
        return newStatusModel(
        	PathSetTableModel.Column.LINK_STATE,
        	PathSetTableModel.Column.T_PORT,
        	PathSetTableModel.Column.READ_MODE,
        	PathSetTableModel.Column.WRITE_MODE,
        	PathSetTableModel.Column.XFER_COUNT);
    }

    /**
     * Same layout as newStatusModel, except that the icon shows the combined read and write path
     * state instead of the link.
     */
    public TableColumnModel newLunStatusModel()
    {
        return newStatusModel(
        	PathSetTableModel.Column.STATE,
        	PathSetTableModel.Column.T_PORT,
        	PathSetTableModel.Column.READ_MODE,
        	PathSetTableModel.Column.WRITE_MODE,
        	PathSetTableModel.Column.XFER_COUNT);
    }

    @SuppressWarnings("unchecked")
	private static TableColumn[] createColumns(Enum ... columns)
    {
        TableColumn[] tc = new TableColumn[columns.length];

        for (int i = 0; i < columns.length; i++)
        {
            tc[i] = createColumn(columns[i]);
        }

        return tc;
    }
    
    /**
     * The ordinal is the model index, so this column model and PathSetTableModel stay in step only
     * because both index by ordinal: T_PORT, ordinal 1, reads model column 1. The header value is
     * the constant itself, whose toString gives titles such as Target Port.
     */
    @SuppressWarnings("unchecked")
	private static TableColumn createColumn(Enum column)
    {
		if (column == PathSetTableModel.Column.LINK_STATE ||
		    column == PathSetTableModel.Column.STATE)
		{
			TableColumn tc = new IconTableColumn(column.ordinal(), ICON_RENDERER);
			// The identifier must be set explicitly here because TableColumn falls back to the
			// header value, and an icon column's header is a blank space.
			tc.setIdentifier(column);
			return tc;
		}
		
        TableColumn col = new TableColumn(column.ordinal());
		col.setHeaderValue(column);
        col.setIdentifier(column);
        return col;
    }
    
    /**
     * The column is pinned to one width by equal minimum, preferred and maximum widths, 20 pixels
     * unless a width is given, with a blank header.
     */
    private static class IconTableColumn extends TableColumn
    {
        public IconTableColumn(int modelIndex, IconTableCellRenderer renderer)
        {
        	this(modelIndex, 20, renderer);
        }
        
        public IconTableColumn(int modelIndex, int width, IconTableCellRenderer renderer)
        {
            super(modelIndex, width, renderer, null);
            setMaxWidth(width);
            setPreferredWidth(width);
            setMinWidth(width);
            setHeaderValue(" ");
        }
    }
}
