package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.RaidMember;
import com.pelravex.vda.Unallocated;

import java.awt.Point;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.table.TableModel;

/**
 * Replaces a RAID member with an unallocated drive dropped on its row of a member table: the
 * group rebuilds onto the drive. While a drag is over the table, the row under the pointer is
 * selected, so the user sees which member would be replaced.
 */
public class RaidMemberReplacer extends DropTargetAdapter {

    /**
     * The member shown at the given point of a member table, or null.
     */
    public static RaidMember getMemberForDrop(JComponent c, Point p) {
        if (!(c instanceof javax.swing.JTable) || p == null)
            return null;
        javax.swing.JTable table = (javax.swing.JTable)c;
        int row = table.rowAtPoint(p);
        if (row < 0)
            return null;
        row = table.convertRowIndexToModel(row);
        TableModel model = table.getModel();
        while (model instanceof MappingTableModel) {
            row = ((MappingTableModel)model).convertRowIndexToModel(row);
            model = ((MappingTableModel)model).getModel();
        }
        if (model instanceof ListTableModel) {
            Object o = ((ListTableModel<?>)model).get(row);
            if (o instanceof RaidMember)
                return (RaidMember)o;
        }
        return null;
    }

    /**
     * Rebuilds the member onto the one dropped drive; false when not exactly one drive came.
     */
    public static boolean drop(RaidMember member, Unallocated[] drives) throws IOException {
        if (drives.length != 1)
            return false;
        member.getGroup().getManager().rebuild(member, drives[0].getDevice());
        return true;
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        java.awt.Component c = dtde.getDropTargetContext().getComponent();
        if (c instanceof javax.swing.JTable) {
            javax.swing.JTable table = (javax.swing.JTable)c;
            int row = table.rowAtPoint(dtde.getLocation());
            if (row >= 0)
                table.setRowSelectionInterval(row, row);
        }
    }

    public void drop(DropTargetDropEvent dtde) {
    }
}
