/*
 * Chooses hot spare drives, keeping the selection in the hot spare Context rather than in a
 * geometry builder. Additions and removals go to the context, which refuses duplicates. No
 * capacity or upper count limit applies, and Next or Finish is refused while nothing is selected.
 * For local spares, each dropped drive's SSD flag must match the group's media.
 */
package com.pelravex.hbaconfig.raid.wizard.hotspare;

import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.vda.BlockDevice;
import com.pelravex.wizard.Wizard;

import java.util.Collection;

import javax.swing.Icon;

/**
 * The page of the hot spare wizard where the drives that become hot spares are chosen. Local
 * spares must have the media of their RAID Group.
 */
public final class SelectDevicesPage extends com.pelravex.hbaconfig.raid.wizard.SelectDevicesPage<Context>
{
    public SelectDevicesPage(Wizard<Context> owner, Context context, String title, Icon icon)
    {
        super(owner, context, title, icon, "Select the drives that become hot spares.",
              "This page is used to select the hot spare drives.", false);
    }

    @Override
    protected Number getCapacity()
    {
        // Spares have no group capacity or unit drive capacity, so both capacity methods return
        // null.
        return null;
    }

    @Override
    protected Number getUnitDeviceCapacity()
    {
        return null;
    }

    @Override
    protected int getMaximumDeviceCount()
    {
        // Any number of drives may become spares.
        return Integer.MAX_VALUE;
    }

    @Override
    protected int getMinimumAdditionalDeviceCount()
    {
        return 1;
    }

    @Override
    protected boolean addSelectedDevice(BlockDevice blockDevice)
    {
        // False for a drive that is already chosen, so it is not listed twice.
        return context.addSelectedDevice(blockDevice);
    }

    @Override
    protected void removeSelectedDevice(BlockDevice blockDevice)
    {
        context.removeSelectedDevice(blockDevice);
    }

    @Override
    protected void validateData() throws DataException
    {
        if (context.getSelectedDevices().isEmpty())
            throw new DataException("Select at least one drive.");
    }

    @Override
    protected void validateImport(Collection<BlockDevice> devices) throws Exception
    {
        // Global spares, with no RAID Group, take drives of any media.
        if (context.getRaidGroup() == null)
            return;
        boolean ssd = context.getRaidGroup().getAttributes().isSsdMedia();
        // A single drive whose SSD flag differs from the group's refuses the whole collection.
        for (BlockDevice device : devices)
        {
            if (device.isSsd() != ssd)
                throw new Exception("A local hot spare must have the media of its RAID Group.");
        }
    }

    @Override
    protected void updateButtonsEnable(boolean forwardAllowed)
    {
        setButtonEnable(Wizard.ButtonType.FORWARD, forwardAllowed);
    }
}
