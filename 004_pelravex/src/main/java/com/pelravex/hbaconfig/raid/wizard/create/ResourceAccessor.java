package com.pelravex.hbaconfig.raid.wizard.create;

import com.pelravex.hbaconfig.raid.wizard.util.ResourceBundleAccessor;

/**
 * Defines the resource accessor for the <code>create</code> package.
 */
public final class ResourceAccessor
extends ResourceBundleAccessor
{
    /** The message key for the completion message */
    static public final String COMPLETION__MESSAGE_KEY = "COMPLETION__MESSAGE_KEY";

    /** The label key for the partition command label */
    static public final String COMPLETION__PARTITION_COMMAND__LABEL_KEY = "COMPLETION__PARTITION_COMMAND__LABEL_KEY";

    /** The message key for the progress message */
    static public final String COMPLETION__PROGRESS_MESSAGE_KEY = "COMPLETION__PROGRESS_MESSAGE_KEY";

    /** The label key for the RAID Group capacity label */
    static public final String COMPLETION__RAID_GROUP_CAPACITY__LABEL_KEY = "COMPLETION__RAID_GROUP_CAPACITY__LABEL_KEY";

    /** The label key for the RAID Group device count label */
    static public final String COMPLETION__RAID_GROUP_DEVICE_COUNT__LABEL_KEY =
        "COMPLETION__RAID_GROUP_DEVICE_COUNT__LABEL_KEY";

    /** The label key for the RAID Group interleave label */
    static public final String COMPLETION__RAID_GROUP_INTERLEAVE__LABEL_KEY =
        "COMPLETION__RAID_GROUP_INTERLEAVE__LABEL_KEY";

    /** The label key for the RAID Group name label */
    static public final String COMPLETION__RAID_GROUP_NAME__LABEL_KEY = "COMPLETION__RAID_GROUP_NAME__LABEL_KEY";

    /** The label key for the RAID Group RAID type label */
    static public final String COMPLETION__RAID_GROUP_TYPE__LABEL_KEY = "COMPLETION__RAID_GROUP_TYPE__LABEL_KEY";

    /** The description key for the configuration page description */
    static public final String CONFIGURATION_PAGE__DESCRIPTION_KEY = "CONFIGURATION_PAGE__DESCRIPTION_KEY";

    /** The message key for the invalid RAID Group name message */
    static public final String CONFIGURATION_PAGE__INVALID_RAID_GROUP_NAME_MESSAGE_KEY
        = "CONFIGURATION_PAGE__INVALID_RAID_GROUP_NAME_MESSAGE_KEY";

    /** The description key for the configuration page title message */
    static public final String CONFIGURATION_PAGE__MESSAGE_KEY = "CONFIGURATION_PAGE__MESSAGE_KEY";

    /** The label key for the RAID Group interleave control */
    static public final String CONFIGURATION_PAGE__RAID_GROUP_INTERLEAVE__LABEL_KEY
        = "CONFIGURATION_PAGE__RAID_GROUP_INTERLEAVE__LABEL_KEY";

    /** The toolTip key for the RAID Group interleave control */
    static public final String CONFIGURATION_PAGE__RAID_GROUP_INTERLEAVE__TOOL_TIP_KEY
        = "CONFIGURATION_PAGE__RAID_GROUP_INTERLEAVE__TOOL_TIP_KEY";

    /** The label key for the RAID Group name control */
    static public final String CONFIGURATION_PAGE__RAID_GROUP_NAME__LABEL_KEY =
        "CONFIGURATION_PAGE__RAID_GROUP_NAME__LABEL_KEY";

    /** The toolTip key for the RAID Group name control */
    static public final String CONFIGURATION_PAGE__RAID_GROUP_NAME__TOOL_TIP_KEY
        = "CONFIGURATION_PAGE__RAID_GROUP_NAME__TOOL_TIP_KEY";

    /** The label key for the RAID Group RAID type control */
    static public final String CONFIGURATION_PAGE__RAID_GROUP_TYPE__LABEL_KEY
        = "CONFIGURATION_PAGE__RAID_GROUP_TYPE__LABEL_KEY";

    /** The toolTip key for the RAID Group RAID type control */
    static public final String CONFIGURATION_PAGE__RAID_GROUP_TYPE__TOOL_TIP_KEY
        = "CONFIGURATION_PAGE__RAID_GROUP_TYPE__TOOL_TIP_KEY";

    /** The label key for the RAID Group partition options page capacity control */
    static public final String PARTITION_OPTIONS_PAGE__CAPACITY__LABEL_KEY
        = "PARTITION_OPTIONS_PAGE__CAPACITY__LABEL_KEY";

    /** The toolTip key for the RAID Group partition options page capacity control */
    static public final String PARTITION_OPTIONS_PAGE__CAPACITY__TOOL_TIP_KEY
        = "PARTITION_OPTIONS_PAGE__CAPACITY__TOOL_TIP_KEY";

    /** The description key for the partition options page description */
    static public final String PARTITION_OPTIONS_PAGE__DESCRIPTION_KEY = "PARTITION_OPTIONS_PAGE__DESCRIPTION_KEY";

    /** The description key for the partition options page title message */
    static public final String PARTITION_OPTIONS_PAGE__MESSAGE_KEY = "PARTITION_OPTIONS_PAGE__MESSAGE_KEY";

    /** The label key for the RAID Group partition options page partition option control */
    static public final String PARTITION_OPTIONS_PAGE__PARTITION_OPTION__LABEL_KEY
        = "PARTITION_OPTIONS_PAGE__PARTITION_OPTION__LABEL_KEY";

    /** The toolTip key for the RAID Group partition options page partition option control */
    static public final String PARTITION_OPTIONS_PAGE__PARTITION_OPTION__TOOL_TIP_KEY
        = "PARTITION_OPTIONS_PAGE__PARTITION_OPTION__TOOL_TIP_KEY";

    /** The message key for the single partition option */
    static public final String PARTITION_OPTIONS_PAGE__SINGLE_KEY = "PARTITION_OPTIONS_PAGE__SINGLE_KEY";

    /** The message key for the split method capacity */
    static public final String PARTITION_OPTIONS_PAGE__SPLIT_BY_CAPACITY_KEY
        = "PARTITION_OPTIONS_PAGE__SPLIT_BY_CAPACITY_KEY";

    /** The message key for the split method device count */
    static public final String PARTITION_OPTIONS_PAGE__SPLIT_BY_COUNT_KEY
        = "PARTITION_OPTIONS_PAGE__SPLIT_BY_COUNT_KEY";

    /** The accessor for the resources associated with this package */
    static public final ResourceBundleAccessor  RESOURCES = new ResourceAccessor();

    /** The description key for the select devices page description */
    static public final String SELECT_DEVICES_PAGE__DESCRIPTION_KEY = "SELECT_DEVICES_PAGE__DESCRIPTION_KEY";

    /** The description key for the select devices page title */
    static public final String SELECT_DEVICES_PAGE__MESSAGE_KEY = "SELECT_DEVICES_PAGE__MESSAGE_KEY";

    /** The description key for the wizard factory icon description */
    static public final String WIZARD_FACTORY__ICON_DESCRIPTION_KEY = "WIZARD_FACTORY__ICON_DESCRIPTION_KEY";

    /** The key identifier for the wizard factory icon */
    static public final String WIZARD_FACTORY__ICON_KEY = "WIZARD_FACTORY__ICON_KEY";

    /** The key identifier for the title of the wizard that is managed through this factory. */
    static public final String WIZARD_FACTORY__TITLE_KEY = "WIZARD_FACTORY__TITLE_KEY";

    /**
     * Initializes a new <code>ResourceAccessor</code> value.
     */
    private ResourceAccessor()
    {
        // The bundle name is built from the package name plus ".Resources", so it follows a
        // package rename but not a rename of the Resources class in this package. Each key string
        // equals its constant's name, and each key needs a matching put in Resources for lookup to
        // succeed. RESOURCES is declared among the keys, which is harmless because the keys are
        // compile-time constants and are not read during static initialization. The constructor is
        // private, so RESOURCES is the only instance.
        super(ResourceAccessor.class.getPackage().getName() + ".Resources");
    }
}
