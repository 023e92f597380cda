package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.BlockDevice;

/**
 * Shows the drives of a drive usage model by their media: hard disks and solid state drives can
 * each be shown or hidden. Both are shown at first.
 */
public class BlockDeviceTypeTableModel extends FilteredTableModel {
    private static final long serialVersionUID = 1L;

    private boolean hdd = true;
    private boolean ssd = true;

    public BlockDeviceTypeTableModel(BlockDeviceUsageTableModel model) {
        super(model);
        refilter();
    }

    @Override
    protected boolean include(int row) {
        Object device = delegate.getValueAt(row, BlockDeviceTableModel.Column.DEVICE.ordinal());
        if (!(device instanceof BlockDevice))
            return true;
        return ((BlockDevice)device).isSsd() ? ssd : hdd;
    }

    public void setHddVisible(boolean visible) { hdd = visible; refilter(); }
    public void setSsdVisible(boolean visible) { ssd = visible; refilter(); }
}
