/*
 * Filters the rows of a drive table by the value in each row's USAGE column, with one visibility
 * flag per kind of usage. Every setter refilters at once.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.HotSpare;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.Unallocated;

/**
 * Shows the drives of a drive model by their usage: RAID members, hot spares, unallocated drives
 * and the others can each be shown or hidden. All are shown at first.
 */
public class BlockDeviceUsageTableModel extends FilteredTableModel {
    private static final long serialVersionUID = 1L;

    private boolean members = true;
    private boolean spares = true;
    private boolean unallocated = true;
    private boolean other = true;

    public BlockDeviceUsageTableModel(BlockDeviceTableModel model) {
        super(model);
        // Runs after the field initializers, so the first filtering sees all four flags true.
        refilter();
    }

    @Override
    protected boolean include(int row) {
        Object usage = delegate.getValueAt(row, BlockDeviceTableModel.Column.USAGE.ordinal());
        // With the tests in this order, a usage that is none of the three types, null included,
        // counts as other.
        if (usage instanceof RaidMember)
            return members;
        if (usage instanceof HotSpare)
            return spares;
        if (usage instanceof Unallocated)
            return unallocated;
        return other;
    }

    public boolean getMembersVisible() { return members; }
    public boolean getSparesVisible() { return spares; }
    public boolean getUnallocatedVisible() { return unallocated; }
    public boolean getOtherVisible() { return other; }

    /**
     * Each setter refilters even when the flag keeps its value.
     */
    public void setMembersVisible(boolean visible) { members = visible; refilter(); }
    public void setSparesVisible(boolean visible) { spares = visible; refilter(); }
    public void setUnallocatedVisible(boolean visible) { unallocated = visible; refilter(); }
    public void setOtherVisible(boolean visible) { other = visible; refilter(); }

}
