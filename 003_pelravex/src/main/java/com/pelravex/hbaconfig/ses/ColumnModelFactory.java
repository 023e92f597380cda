package com.pelravex.hbaconfig.ses;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Builds the column models of the enclosure tables: the standard columns (element, status,
 * state) and then the columns of the element type. A column's model index is its
 * {@link SesTableModel.Column#getIndex()}, its identifier the column and its header its text.
 */
public class ColumnModelFactory
{
    private static final ColumnModelFactory INSTANCE = new ColumnModelFactory();

    /** Shows the state column as "On" or "Off", and a missing value as blank. */
    private static final DefaultTableCellRenderer STATE_RENDERER = new DefaultTableCellRenderer()
    {
        @Override
        protected void setValue(Object value)
        {
            setText(value == null ? "" : Boolean.TRUE.equals(value) ? "On" : "Off");
        }
    };

    private ColumnModelFactory()
    {
    }

    public static ColumnModelFactory getInstance()
    {
        return INSTANCE;
    }

    public TableColumnModel newPowerSupplyModel()
    {
        return newModel(PowerSupplyTableColumn.values());
    }

    public TableColumnModel newCoolingModel()
    {
        return newModel(CoolingDeviceTableColumn.values());
    }

    public TableColumnModel newTemperatureModel()
    {
        return newModel(TemperatureTableColumn.values());
    }

    public TableColumnModel newDeviceModel()
    {
        return newModel(DeviceTableColumn.values());
    }

    public TableColumnModel newArrayModel()
    {
        return newModel(ArrayTableColumn.values());
    }

    private static TableColumnModel newModel(SesTableModel.Column<?>[] columns)
    {
        final DefaultTableColumnModel model = new DefaultTableColumnModel();
        for (final SesTableModel.Column<?> c : SesTableModel.StandardColumn.values())
            model.addColumn(newColumn(c));
        for (final SesTableModel.Column<?> c : columns)
            model.addColumn(newColumn(c));
        return model;
    }

    private static TableColumn newColumn(SesTableModel.Column<?> column)
    {
        final TableColumn col = new TableColumn(column.getIndex());
        col.setHeaderValue(column.toString());
        col.setIdentifier(column);
        if (column == SesTableModel.StandardColumn.STATE)
            col.setCellRenderer(STATE_RENDERER);
        return col;
    }
}
