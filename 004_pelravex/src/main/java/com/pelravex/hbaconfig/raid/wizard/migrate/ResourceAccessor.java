package com.pelravex.hbaconfig.raid.wizard.migrate;

import com.pelravex.hbaconfig.raid.wizard.util.ResourceBundleAccessor;

/**
 * The ResourceAccessor class defines keys for the resources used by classes in 
 * this package and provides convenience methods for accessing localized resources.
 */
public final class ResourceAccessor extends ResourceBundleAccessor
{
    /**
     * The COMPLETION__MESSAGE_KEY key is for the completion message template. 
     */
    public static final String COMPLETION__MESSAGE_KEY = "COMPLETION__MESSAGE_KEY";
    
    /**
     * The COMPLETION__NEW_RAID_GROUP_CAPACITY__LABEL_KEY key is for the new raid group 
     * capacity label. 
     */
    public static final String COMPLETION__NEW_RAID_GROUP_CAPACITY__LABEL_KEY = "COMPLETION__NEW_RAID_GROUP_CAPACITY__LABEL_KEY";
    
    /**
     * The COMPLETION__NEW_RAID_GROUP_DEVICE_COUNT__LABEL_KEY key is for the new raid group 
     * device count label. 
     */
    public static final String COMPLETION__NEW_RAID_GROUP_DEVICE_COUNT__LABEL_KEY = "COMPLETION__NEW_RAID_GROUP_DEVICE_COUNT__LABEL_KEY";
    
    /**
     * The COMPLETION__NEW_RAID_GROUP_TYPE__LABEL_KEY key is for the new raid group 
     * type label. 
     */
    public static final String COMPLETION__NEW_RAID_GROUP_TYPE__LABEL_KEY = "COMPLETION__NEW_RAID_GROUP_TYPE__LABEL_KEY";
    
    /**
     * The COMPLETION__OLD_RAID_GROUP_TYPE__LABEL_KEY key is for the old raid group 
     * type label. 
     */
    public static final String COMPLETION__OLD_RAID_GROUP_TYPE__LABEL_KEY = "COMPLETION__OLD_RAID_GROUP_TYPE__LABEL_KEY";
    
    /**
     * The COMPLETION__PROGRESS_MESSAGE_KEY key is for the progress message template. 
     */
    public static final String COMPLETION__PROGRESS_MESSAGE_KEY = "COMPLETION__PROGRESS_MESSAGE_KEY";
    
    /**
     * The COMPLETION__RAID_GROUP__LABEL_KEY key is for the raid group label. 
     */
    public static final String COMPLETION__RAID_GROUP__LABEL_KEY = "COMPLETION__RAID_GROUP__LABEL_KEY";
    
    /**
     * The CONFIGURATION_PAGE__DESCRIPTION_KEY key is for the description of the 
     * configuration page of the wizard. 
     */
    public static final String CONFIGURATION_PAGE__DESCRIPTION_KEY = "CONFIGURATION_PAGE__DESCRIPTION_KEY";

    /**
     * The CONFIGURATION_PAGE__MESSAGE_KEY key is for the message of the configuration
     * page of the wizard. 
     */
    public static final String CONFIGURATION_PAGE__MESSAGE_KEY = "CONFIGURATION_PAGE__MESSAGE_KEY";

    /**
     * The CONFIGURATION_PAGE__NEW_RAID_GROUP_TYPE__LABEL_KEY key is for the new RAID 
     * Group level label on the configuration page of the wizard. 
     */
    public static final String CONFIGURATION_PAGE__NEW_RAID_GROUP_TYPE__LABEL_KEY = "CONFIGURATION_PAGE__NEW_RAID_GROUP_TYPE__LABEL_KEY";

    /**
     * The CONFIGURATION_PAGE__NEW_RAID_GROUP_TYPE__TOOL_TIP_KEY key is for the tool 
     * tip of the new RAID Group level on the configuration page of the wizard. 
     */
    public static final String CONFIGURATION_PAGE__NEW_RAID_GROUP_TYPE__TOOL_TIP_KEY = "CONFIGURATION_PAGE__NEW_RAID_GROUP_TYPE__TOOL_TIP_KEY";

    /**
     * The RESOURCES instance is the ResourceBundleAccessor instance used to access 
     * resources for this package.
     */
    public static final ResourceBundleAccessor RESOURCES = new ResourceAccessor();

    /**
     * The SELECT_DEVICES_PAGE__DESCRIPTION_KEY key is for the description of the 
     * device selection page of the wizard. 
     */
    public static final String SELECT_DEVICES_PAGE__DESCRIPTION_KEY = "SELECT_DEVICES_PAGE__DESCRIPTION_KEY";

    /**
     * The SELECT_DEVICES_PAGE__MESSAGE_KEY key is for the message of the device
     * selection page of the wizard. 
     */
    public static final String SELECT_DEVICES_PAGE__MESSAGE_KEY = "SELECT_DEVICES_PAGE__MESSAGE_KEY";

    /**
     * The WIZARD_FACTORY__ICON_DESCRIPTION_KEY key is for the icon description of the 
     * migrate wizard. 
     */
    public static final String WIZARD_FACTORY__ICON_DESCRIPTION_KEY = "WIZARD_FACTORY__ICON_DESCRIPTION_KEY";

    /**
     * The WIZARD_FACTORY__ICON_KEY key is for the icon of the migrate wizard. 
     */
    public static final String WIZARD_FACTORY__ICON_KEY = "WIZARD_FACTORY__ICON_KEY";

    /**
     * The WIZARD_FACTORY__TITLE_KEY key is for the title of the migrate wizard. 
     */
    public static final String WIZARD_FACTORY__TITLE_KEY = "WIZARD_FACTORY__TITLE_KEY";

    /**
     * The ResourceAccessor constructor creates instances for the ResourceAccessor
     * RESOURCES instance.
     */
    private ResourceAccessor()
    {
        // The base name is this package plus ".Resources", so it names the Resources class in the
        // same package. Moving or renaming that class breaks every lookup made through RESOURCES.
        // The constructor is private, so RESOURCES is the only instance. The key strings above are
        // compile-time constants, which Resources reads without waiting for this class to
        // initialize. Each key's value equals its name, so a key constant and its bundle entry
        // must be added together.
        super(ResourceAccessor.class.getPackage().getName() + ".Resources");
    }
}
