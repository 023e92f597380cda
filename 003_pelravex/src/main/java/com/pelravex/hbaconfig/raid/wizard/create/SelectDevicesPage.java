package com.pelravex.hbaconfig.raid.wizard.create;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.wizard.Wizard;

import java.util.Collection;

import javax.swing.Icon;

/**
 * The page of the create wizard where the drives of the new RAID Group are chosen.
 */
public final class SelectDevicesPage extends com.pelravex.hbaconfig.raid.wizard.SelectDevicesPage<Context>
{
    public SelectDevicesPage(Wizard<Context> owner, Context context, String title, Icon icon)
    {
        super(owner, context, title, icon, "Select the drives for the new RAID Group.",
              "This page is used to select the drives of the new RAID Group.");
    }

    @Override
    protected Number getCapacity()
    {
        return context.getGeometryBuilder().getProposedCapacity();
    }

    /**
     * The capacity of the first chosen drive; null while none is chosen.
     */
    @Override
    protected Number getUnitDeviceCapacity()
    {
        java.util.List<BlockDevice> devices = getSelectedDevices();
        return devices.isEmpty() ? null : devices.get(0).getCapacity();
    }

    @Override
    protected int getMaximumDeviceCount()
    {
        return context.getGeometryBuilder().getMaxMemberCount();
    }

    @Override
    protected int getMinimumAdditionalDeviceCount()
    {
        return context.getGeometryBuilder().getMinAdditionalMembers();
    }

    /**
     * Refuses drives the builder would not take, before any of them is added.
     */
    @Override
    protected void validateImport(Collection<BlockDevice> devices) throws Exception
    {
        RaidGeometryBuilder builder = context.getGeometryBuilder();
        if (builder.getNewMemberDevices().size() + devices.size() > builder.getMaxMemberCount())
            throw new Exception("A RAID Group of this level takes at most " +
                                builder.getMaxMemberCount() + " drives.");
        for (BlockDevice device : devices)
            builder.checkDevice(device);
    }

    @Override
    protected void updateButtonsEnable(boolean forwardAllowed)
    {
        setButtonEnable(Wizard.ButtonType.FORWARD, forwardAllowed);
    }
}
