package com.pelravex.hbaconfig.raid.wizard.create;

import com.pelravex.hbaconfig.raid.wizard.RaidGroupContext;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.SinglePartitionCommand;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

/**
 * The {@code Context} class represents the context data for create RAID Group wizard.
 */
public final class Context extends RaidGroupContext
{
    /**
     * Shared keys for the context map, read and written by the configuration page and the
     * completion page.
     */
    public static final String FEATURES_KEY = "FEATURES_KEY";
    public static final String INITIALIZATION_KEY = "INITIALIZATION_KEY";
    public static final String NAME_KEY = "NAME_KEY";
    public static final String PARTITION_COMMAND_KEY = "PARTITION_COMMAND_KEY";

    /**
     * Constructor
     * @param   manager     RaidManager instance
     * @param   ssd         Whether the group is built on SSD media
     */
    public Context(RaidManager manager, boolean ssd)
    {
        // Call base class constructor building new geometry
        super(manager, manager.newGeometryBuilder(ssd));

        // Get default parameters
        RaidManager.Defaults defaults = this.m_parameters.getDefaults();

        // Get default RAID group type
        RaidGroup.Type defaultRaidGroupType = defaults.getDefaultType();

        // Set up map
        this.put(Context.INITIALIZATION_KEY, defaults.getDefaultInitialization());
        // The default features follow the default RAID type, not the type chosen later on the
        // configuration page.
        this.put(Context.FEATURES_KEY, defaults.getDefaultFeatures(defaultRaidGroupType));
        // Empty by default. The configuration page validates the name before moving on.
        this.put(Context.NAME_KEY, "");
        this.put(Context.PARTITION_COMMAND_KEY, new SinglePartitionCommand(0));

    }

    /**
     * Answers from the geometry builder created with the ssd flag, not from a separate field.
     */
    public boolean isSsdMedia()
    {
        return this.geometryBuilder.isSsdMedia();
    }

}
