package com.pelravex.hbaconfig.raid.wizard.expandcapacity;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.wizard.Wizard;

import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

/**
 * The page of the expand capacity wizard where the drives added to the RAID Group are chosen.
 */
public final class SelectDevicesPage extends com.pelravex.hbaconfig.raid.wizard.SelectDevicesPage<Context>
{
    public SelectDevicesPage(Wizard<Context> owner, Context context, String title, Icon icon)
    {
        super(owner, context, title, icon, "Select the drives to add to the RAID Group.",
              "This page is used to select the drives added to the RAID Group.");
    }

    @Override
    protected Number getCapacity()
    {
        return context.getGeometryBuilder().getProposedCapacity();
    }

    /**
     * The capacity of the group's first member drive.
     */
    @Override
    protected Number getUnitDeviceCapacity()
    {
        List<BlockDevice> devices = getSelectedDevices();
        if (!context.getRaidGroup().getMembers().isEmpty() &&
            context.getRaidGroup().getMembers().get(0).getDevice() != null)
            return context.getRaidGroup().getMembers().get(0).getDevice().getCapacity();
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
        for (BlockDevice device : devices)
            builder.checkDevice(device);
    }

    @Override
    protected void updateButtonsEnable(boolean forwardAllowed)
    {
        setButtonEnable(Wizard.ButtonType.FORWARD, forwardAllowed);
    }
}
