package com.pelravex.hbaconfig.raid.wizard.partition.commands;

import com.pelravex.hbaconfig.raid.wizard.util.ResourceBundleAccessor;

/**
 * The ResourceAccessor class defines keys for the resources used by classes in 
 * this package and provides convenience methods for accessing localized resources.
 */
public final class ResourceAccessor extends ResourceBundleAccessor
{
    /**
     * The CAPACITY_PARTITION_COMMAND__BRIEF_DESCRIPTION_KEY key is for the brief 
     * description of the partition command. 
     */
    public static final String CAPACITY_PARTITION_COMMAND__BRIEF_DESCRIPTION_KEY = "CAPACITY_PARTITION_COMMAND__BRIEF_DESCRIPTION_KEY";

    /**
     * The CAPACITY_PARTITION_COMMAND__DESCRIPTION_KEY key is for the description of  
     * partition command. 
     */
    public static final String CAPACITY_PARTITION_COMMAND__DESCRIPTION_KEY = "CAPACITY_PARTITION_COMMAND__DESCRIPTION_KEY";
    
    /**
     * The COUNT_PARTITION_COMMAND__BRIEF_DESCRIPTION_KEY key is for the brief 
     * description of the partition command. 
     */
    public static final String COUNT_PARTITION_COMMAND__BRIEF_DESCRIPTION_KEY = "COUNT_PARTITION_COMMAND__BRIEF_DESCRIPTION_KEY";

    /**
     * The COUNT_PARTITION_COMMAND__DESCRIPTION_KEY key is for the description of  
     * partition command. 
     */
    public static final String COUNT_PARTITION_COMMAND__DESCRIPTION_KEY = "COUNT_PARTITION_COMMAND__DESCRIPTION_KEY";
    
    /**
     * The RESOURCES instance is the ResourceBundleAccessor instance used to access 
     * resources for this package.
     */
    public static final ResourceBundleAccessor RESOURCES = new ResourceAccessor();
    
    /**
     * The SINGLE_PARTITION_COMMAND__BRIEF_DESCRIPTION_KEY key is for the brief 
     * description of the partition command. 
     */
    public static final String SINGLE_PARTITION_COMMAND__BRIEF_DESCRIPTION_KEY = "SINGLE_PARTITION_COMMAND__BRIEF_DESCRIPTION_KEY";

    /**
     * The SINGLE_PARTITION_COMMAND__DESCRIPTION_KEY key is for the description of  
     * partition command. 
     */
    public static final String SINGLE_PARTITION_COMMAND__DESCRIPTION_KEY = "SINGLE_PARTITION_COMMAND__DESCRIPTION_KEY";

    /**
     * The ResourceAccessor constructor creates instances for the ResourceAccessor
     * RESOURCES instance.
     */
    private ResourceAccessor()
    {
        // The base name resolves to the Resources class of this package. The migrate package uses
        // the same simple name, but each package loads its own bundle, so equal keys never clash.
        // RESOURCES stays the only instance.
        super(ResourceAccessor.class.getPackage().getName() + ".Resources");
    }
}
