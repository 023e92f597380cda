package com.pelravex.hbaconfig.raid.wizard.create;

import com.pelravex.hbaconfig.raid.wizard.MemberDevicesPage;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.vda.RaidGroup;
import com.pelravex.wizard.Wizard;

import java.util.Collection;

import javax.swing.Icon;

/**
 * The page of the create wizard where the drives of the new RAID Group are chosen.
 */
public final class SelectDevicesPage extends MemberDevicesPage<Context>
{
    public SelectDevicesPage(Wizard<Context> owner, Context context, String title, Icon icon)
    {
        super(owner, context, title, icon, "Select the drives for the new RAID Group.",
              "This page is used to select the drives of the new RAID Group.");
    }

    @Override
    protected RaidGroup getRaidGroup()
    {
        return null;
    }

    /**
     * Refuses more drives than a group of the level takes, then what the builder would not take.
     */
    @Override
    protected void validateImport(Collection<BlockDevice> devices) throws Exception
    {
        RaidGeometryBuilder builder = context.getGeometryBuilder();
        if (builder.getNewMemberDevices().size() + devices.size() > builder.getMaxMemberCount())
            throw new Exception("A RAID Group of this level takes at most " +
                                builder.getMaxMemberCount() + " drives.");
        super.validateImport(devices);
    }
}
