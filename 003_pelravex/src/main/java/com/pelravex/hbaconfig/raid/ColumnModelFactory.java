/*
 * Builds the column models of the RAID tables from lists of Column constants. Each constant
 * becomes a column whose model index is its ordinal, whose header is its text and whose identifier
 * is the constant itself, in the order given. Renderers are picked by comparing the constant with
 * a few known ones, and every column model made shares the three renderer instances. One factory
 * instance serves all managers.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.HotSpare;
import com.pelravex.vda.LocalHotSpare;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.Unallocated;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Makes the column models of the RAID tables (drives, hot spares, groups, members). The model
 * index of a column is the ordinal of its model's Column constant.
 */
public class ColumnModelFactory
{
    /**
     * One renderer shared by every capacity column of every table made here.
     */
    private static final CapacityCellRenderer CAPACITY_RENDERER = new CapacityCellRenderer();

    /**
     * Shows a drive's usage: the group and member number of a RAID member, "Hot Spare" (with the
     * group of a local one), "Unallocated".
     */
    private static final TableCellRenderer USAGE_RENDERER = new DefaultTableCellRenderer()
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected void setValue(Object value)
        {
            String text;
            // LocalHotSpare is tested before HotSpare, so a local spare shows its group name even
            // if it also counts as a HotSpare.
            if (value instanceof RaidMember)
            {
                RaidMember member = (RaidMember)value;
                // The member index counts from zero and is shown from one: index 2 of group R1
                // reads "R1 member 3".
                text = member.getGroup().getName() + " member " + (member.getIndex() + 1);
            }
            else if (value instanceof LocalHotSpare)
                text = "Hot Spare (" + ((LocalHotSpare)value).getGroupName() + ")";
            else if (value instanceof HotSpare)
                text = "Hot Spare";
            else if (value instanceof Unallocated)
                text = "Unallocated";
            else
                text = value == null ? "" : value.toString();
            setText(text);
        }
    };

    /**
     * Shows an operation by its type and, while it runs, its state; no operation is "None".
     */
    private static final TableCellRenderer OPERATION_RENDERER = new DefaultTableCellRenderer()
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected void setValue(Object value)
        {
            if (value instanceof RaidOperation)
            {
                RaidOperation op = (RaidOperation)value;
                // Reads as the short type with the state in parentheses; a value that is not an
                // operation shows its text, and null shows "None".
                setText(op.getType().toShortString() + " (" + op.getState() + ")");
            }
            else
                setText(value == null ? "None" : value.toString());
        }
    };

    private static final ColumnModelFactory INSTANCE = new ColumnModelFactory();

    private ColumnModelFactory()
    {
    }

    /**
     * The factory for the tables of the given manager's panel (the columns do not depend on it).
     */
    public static ColumnModelFactory getInstance(RaidManager manager)
    {
        // The manager is ignored; every caller gets the same factory.
        return INSTANCE;
    }

    public TableColumnModel newBlockDeviceModel()
    {
        // Columns appear in the order listed, and unlisted columns of the model are simply not
        // shown, since each kept column still reads its own model index.
        return newModel(BlockDeviceTableModel.Column.NAME, BlockDeviceTableModel.Column.VENDOR,
                        BlockDeviceTableModel.Column.ADDRESS, BlockDeviceTableModel.Column.USAGE,
                        BlockDeviceTableModel.Column.CAPACITY, BlockDeviceTableModel.Column.STATUS,
                        BlockDeviceTableModel.Column.SES_SLOT);
    }

    public TableColumnModel newHotSpareModel()
    {
        return newModel(BlockDeviceTableModel.Column.NAME, BlockDeviceTableModel.Column.ADDRESS,
                        BlockDeviceTableModel.Column.USAGE, BlockDeviceTableModel.Column.CAPACITY,
                        BlockDeviceTableModel.Column.STATUS);
    }

    public TableColumnModel newUnallocatedBlockDeviceModel()
    {
        return newModel(BlockDeviceTableModel.Column.NAME, BlockDeviceTableModel.Column.VENDOR,
                        BlockDeviceTableModel.Column.ADDRESS, BlockDeviceTableModel.Column.CAPACITY);
    }

    public TableColumnModel newRaidGroupModel()
    {
        return newModel(RaidGroupTableModel.Column.NAME, RaidGroupTableModel.Column.LEVEL,
                        RaidGroupTableModel.Column.CAPACITY, RaidGroupTableModel.Column.MEMBERS,
                        RaidGroupTableModel.Column.PARTITIONS, RaidGroupTableModel.Column.STATUS,
                        RaidGroupTableModel.Column.OPERATION);
    }

    public TableColumnModel newRaidMemberModel()
    {
        return newModel(RaidMemberTableModel.Column.MEMBER, RaidMemberTableModel.Column.STATUS,
                        RaidMemberTableModel.Column.REBUILD);
    }

    private static TableColumnModel newModel(Enum<?>... columns)
    {
        DefaultTableColumnModel model = new DefaultTableColumnModel();
        for (Enum<?> column : columns)
        {
            // Using the ordinal as model index requires the table model's columns to follow the
            // declaration order of its Column enum.
            TableColumn col = new TableColumn(column.ordinal());
            col.setHeaderValue(column.toString());
            // The identifier lets callers look the column up by its constant, for instance with
            // getColumnIndex.
            col.setIdentifier(column);
            // Constants are compared by identity, so the CAPACITY constants of both enums must be
            // named. A column matched by none keeps no renderer of its own.
            if (column == BlockDeviceTableModel.Column.CAPACITY ||
                column == RaidGroupTableModel.Column.CAPACITY)
                col.setCellRenderer(CAPACITY_RENDERER);
            else if (column == BlockDeviceTableModel.Column.USAGE)
                col.setCellRenderer(USAGE_RENDERER);
            else if (column == RaidGroupTableModel.Column.OPERATION ||
                     column == RaidMemberTableModel.Column.REBUILD)
                col.setCellRenderer(OPERATION_RENDERER);
            model.addColumn(col);
        }
        return model;
    }
}
