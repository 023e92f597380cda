package com.pelravex.hbaconfig.raid.wizard.migrate;

import com.pelravex.hbaconfig.raid.wizard.RaidGroupContext;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.vda.RaidGroup;

/**
 * The context data of the migrate wizard: the RAID Group, a geometry builder for
 * its change, the new level and the initialization chosen.
 */
public final class Context extends RaidGroupContext
{
    public static final String INITIALIZATION_KEY = "INITIALIZATION_KEY";
    /** The level the group migrates to; the configuration page sets it. */
    public static final String NEW_RAID_GROUP_TYPE_KEY = "NEW_RAID_GROUP_TYPE_KEY";

    private final RaidGroup raidGroup;

    public Context(RaidGroup raidGroup)
    {
        super(raidGroup.getManager(), raidGroup.getManager().newGeometryBuilder(raidGroup));
        this.raidGroup = raidGroup;
        put(INITIALIZATION_KEY, m_parameters.getDefaults().getDefaultInitialization());
        put(NEW_RAID_GROUP_TYPE_KEY, null);
    }

    /**
     * A new level is also handed to the geometry builder (a level it refuses leaves it as it was;
     * building the geometry then reports the problem).
     */
    @Override
    public Object setDataValue(String key, Object value)
    {
        if (NEW_RAID_GROUP_TYPE_KEY.equals(key) && value instanceof RaidGroup.Type)
        {
            try
            {
                geometryBuilder.setType((RaidGroup.Type)value);
            }
            catch (RaidGeometryException rge)
            {
                /* reported by makeGeometry */
            }
        }
        return super.setDataValue(key, value);
    }

    public RaidGroup getRaidGroup()
    {
        return raidGroup;
    }
}
