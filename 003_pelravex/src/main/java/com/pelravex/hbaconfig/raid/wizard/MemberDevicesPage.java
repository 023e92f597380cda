package com.pelravex.hbaconfig.raid.wizard;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.vda.RaidGroup;
import com.pelravex.wizard.Wizard;

import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

/**
 * A page where member drives are chosen through the context's geometry builder: the drives of a
 * new RAID Group, or the drives added to one.
 *
 * @param <T> Data Context
 */
public abstract class MemberDevicesPage<T extends RaidGroupContext> extends SelectDevicesPage<T>
{
    protected MemberDevicesPage(Wizard<T> owner, T context, String title, Icon icon, String description,
                                String instructions)
    {
        super(owner, context, title, icon, description, instructions);
    }

    /**
     * @return The RAID Group the drives are added to; null for a new one
     */
    protected abstract RaidGroup getRaidGroup();

    @Override
    protected Number getCapacity()
    {
        return context.getGeometryBuilder().getProposedCapacity();
    }

    /**
     * The capacity of the group's first member drive; for a new group the capacity of the first
     * chosen drive, null while none is chosen.
     */
    @Override
    protected Number getUnitDeviceCapacity()
    {
        List<BlockDevice> devices = getSelectedDevices();
        RaidGroup group = getRaidGroup();
        if (group != null && !group.getMembers().isEmpty() &&
            group.getMembers().get(0).getDevice() != null)
            return group.getMembers().get(0).getDevice().getCapacity();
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
