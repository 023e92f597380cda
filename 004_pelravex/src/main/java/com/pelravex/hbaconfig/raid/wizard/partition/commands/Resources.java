package com.pelravex.hbaconfig.raid.wizard.partition.commands;

import com.pelravex.hbaconfig.raid.wizard.util.DynamicResourceBundle;

import java.util.ResourceBundle;

/**
 * The Resources class is a resource bundle for the classes in this package.
 */
public final class Resources extends DynamicResourceBundle
{
    /**
     * The RESOURCES instance is the ResourceBundle instance used to access 
     * resources for this class.
     */
    public static final Resources RESOURCES = 
        (Resources)ResourceBundle.getBundle(Resources.class.getName());

    /**
     * The Resources instance is used to initialize the resources of the 
     * package.
     */
    public Resources()
    {
        // The brief texts take one argument. The full texts take the partition index as 0 and the
        // limit as 1. This public constructor also runs when the static RESOURCES field loads this
        // bundle by class name.
        put(ResourceAccessor.CAPACITY_PARTITION_COMMAND__BRIEF_DESCRIPTION_KEY, "Split by capacity {0}");
        put(ResourceAccessor.CAPACITY_PARTITION_COMMAND__DESCRIPTION_KEY, "Split partition at index {0} by a maximum capacity of {1}.");
        put(ResourceAccessor.COUNT_PARTITION_COMMAND__BRIEF_DESCRIPTION_KEY, "Split by count {0}");
        put(ResourceAccessor.COUNT_PARTITION_COMMAND__DESCRIPTION_KEY, "Split partition at index {0} by a maximum count of {1}.");
        put(ResourceAccessor.SINGLE_PARTITION_COMMAND__BRIEF_DESCRIPTION_KEY, "Single");
        put(ResourceAccessor.SINGLE_PARTITION_COMMAND__DESCRIPTION_KEY, "Single partition at index {0}.");
    }
}
