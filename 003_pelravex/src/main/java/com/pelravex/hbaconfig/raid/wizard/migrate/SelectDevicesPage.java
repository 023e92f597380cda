package com.pelravex.hbaconfig.raid.wizard.migrate;

import com.pelravex.hbaconfig.raid.wizard.MemberDevicesPage;
import com.pelravex.vda.RaidGroup;
import com.pelravex.wizard.Wizard;

import javax.swing.Icon;

/**
 * The page of the migrate wizard where the drives added to the RAID Group are chosen.
 */
public final class SelectDevicesPage extends MemberDevicesPage<Context>
{
    public SelectDevicesPage(Wizard<Context> owner, Context context, String title, Icon icon)
    {
        super(owner, context, title, icon, "Select the drives to add to the RAID Group.",
              "This page is used to select the drives added to the RAID Group.");
    }

    @Override
    protected RaidGroup getRaidGroup()
    {
        return context.getRaidGroup();
    }
}
