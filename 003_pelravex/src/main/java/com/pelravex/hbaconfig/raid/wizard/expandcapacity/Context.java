package com.pelravex.hbaconfig.raid.wizard.expandcapacity;

import com.pelravex.hbaconfig.raid.wizard.RaidGroupContext;
import com.pelravex.vda.RaidGroup;

/**
 * The context data of the expand capacity wizard: the RAID Group, a geometry builder for
 * its change and the initialization chosen.
 */
public final class Context extends RaidGroupContext
{
    public static final String INITIALIZATION_KEY = "INITIALIZATION_KEY";

    private final RaidGroup raidGroup;

    public Context(RaidGroup raidGroup)
    {
        super(raidGroup.getManager(), raidGroup.getManager().newGeometryBuilder(raidGroup));
        this.raidGroup = raidGroup;
        put(INITIALIZATION_KEY, m_parameters.getDefaults().getDefaultInitialization());
    }

    public RaidGroup getRaidGroup()
    {
        return raidGroup;
    }
}
