/*
 * Fills a bundle with the English text for the migrate wizard's resource keys. ResourceAccessor in
 * this package names this class (package name plus ".Resources") as its bundle, and
 * ConfiguratonPage reads its message, description, label and tool tip through that accessor.
 */
package com.pelravex.hbaconfig.raid.wizard.migrate;

import com.pelravex.hbaconfig.raid.wizard.util.DynamicResourceBundle;

/**
 * The Resources class is a resource bundle for the classes in this package.
 */
public final class Resources extends DynamicResourceBundle
{
    /**
     * The Resources instance is used to initialize the resources of the 
     * package.
     */
    public Resources()
    {
        // The template has ten placeholders in five label and value rows, so whoever formats it
        // must pass ten arguments in pairs, e.g. {0} a label and {1} its value; the five
        // COMPLETION label keys below give five such labels.
        put(ResourceAccessor.COMPLETION__MESSAGE_KEY, "<html>" +
            "<body>" +
            "<p align=\"center\"><font size=\"3\"><u><b>Would you like to migrate " +
            "the RAID group?</b></u></font></p>" +
            "<table align=\"center\">" +
            "<tr><td>{0}:<td>{1}" +
            "<tr><td>{2}:<td>{3}" +
            "<tr><td>{4}:<td>{5}" +
            "<tr><td>{6}:<td>{7}" +
            "<tr><td>{8}:<td>{9}" +
            "</table>" +
            "<br>" +
            "<p><b>Warning:</b><br>" +
            "Backup all data before performing this operation.<br>" +
            "All active conversions should be halted before rebooting.<br>" +
            "</p>" +
            "</body>" +
            "</html>");
        put(ResourceAccessor.COMPLETION__NEW_RAID_GROUP_CAPACITY__LABEL_KEY, "New RAID Group Capacity");
        // The configuration page has its own entry with the same text; changing one of the two
        // does not change the other.
        put(ResourceAccessor.COMPLETION__NEW_RAID_GROUP_TYPE__LABEL_KEY, "New RAID Group Level");
        put(ResourceAccessor.COMPLETION__NEW_RAID_GROUP_DEVICE_COUNT__LABEL_KEY, "Additional Drive Count");
        put(ResourceAccessor.COMPLETION__OLD_RAID_GROUP_TYPE__LABEL_KEY, "Old RAID Group Level");
        // Takes a single argument, {0}, which is quoted in the text.
        put(ResourceAccessor.COMPLETION__PROGRESS_MESSAGE_KEY, "Migrating \"{0}\".");
        put(ResourceAccessor.COMPLETION__RAID_GROUP__LABEL_KEY, "RAID Group");
        put(ResourceAccessor.CONFIGURATION_PAGE__DESCRIPTION_KEY, "This page is used to select options for the migrate wizard");
        put(ResourceAccessor.CONFIGURATION_PAGE__MESSAGE_KEY, "Select options to configure the RAID group.");
        put(ResourceAccessor.CONFIGURATION_PAGE__NEW_RAID_GROUP_TYPE__LABEL_KEY, "New RAID Group Level");
        put(ResourceAccessor.CONFIGURATION_PAGE__NEW_RAID_GROUP_TYPE__TOOL_TIP_KEY, "Select new RAID Group Level");
        put(ResourceAccessor.SELECT_DEVICES_PAGE__DESCRIPTION_KEY, "This page is used to select unallocated drives for the migrate wizard");
        put(ResourceAccessor.SELECT_DEVICES_PAGE__MESSAGE_KEY, "Drag the drives that will be added into the table below.");
        put(ResourceAccessor.WIZARD_FACTORY__ICON_DESCRIPTION_KEY, "The migrate RAID group icon");
        // Registered through putImageIcon with an image file name rather than through put with a
        // string, so this key holds the wizard's icon, not text.
        putImageIcon(ResourceAccessor.WIZARD_FACTORY__ICON_KEY, "MigrateIcon_48.png");
        put(ResourceAccessor.WIZARD_FACTORY__TITLE_KEY, "Migrate RAID group");
    }
}
