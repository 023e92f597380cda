/*
 * Supplies the English text for the create wizard: its pages, completion summary, progress
 * message, partition options, icon and title. The constructor stores every entry with put, or
 * putImageIcon for the icon, under a key constant from ResourceAccessor. ResourceAccessor loads
 * this bundle by its package name followed by ".Resources". Entries with numbered placeholders
 * such as {0} are filled by formatted lookups; for example, ConfiguratonPage passes a rejected
 * name's reason into the invalid-name message.
 */
package com.pelravex.hbaconfig.raid.wizard.create;

import static com.pelravex.hbaconfig.raid.wizard.create.ResourceAccessor.*;

import com.pelravex.hbaconfig.raid.wizard.util.DynamicResourceBundle;

/**
 * Defines the <code>ResourceBundle</code> for the create package.
 */
public final class Resources
extends DynamicResourceBundle
{
    /**
     * Initializes a <code>Resources</code> value.
     */
    public Resources()
    {
        // An HTML summary table with six rows, each a label followed by a colon and a value. It
        // takes twelve arguments: even indices are labels, and the next odd index is that label's
        // value.
        put(
                COMPLETION__MESSAGE_KEY,
                "<html>"
                + "<body>"
                + "<p align=\"center\"><font size=\"3\"><u><b>Would you like to create this RAID group?</b></u></font></p>"
                + "<table align=\"center\">"
                + "<tr><td>{0}:<td>{1}"
                + "<tr><td>{2}:<td>{3}"
                + "<tr><td>{4}:<td>{5}"
                + "<tr><td>{6}:<td>{7}"
                + "<tr><td>{8}:<td>{9}"
                + "<tr><td>{10}:<td>{11}"
                + "</table>"
                + "</body>"
                + "</html>");

        put(
                COMPLETION__PARTITION_COMMAND__LABEL_KEY,
                "RAID Group Partition Command");

        // One argument fills {0}, shown inside quotes.
        put(
                COMPLETION__PROGRESS_MESSAGE_KEY,
                "Creating \"{0}\".");

        put(
                COMPLETION__RAID_GROUP_CAPACITY__LABEL_KEY,
                "RAID Group Capacity");

        put(
                COMPLETION__RAID_GROUP_DEVICE_COUNT__LABEL_KEY,
                "RAID Group Drive Count");

        // Same text as the configuration page interleave label, so both pages name the setting
        // alike.
        put(
                COMPLETION__RAID_GROUP_INTERLEAVE__LABEL_KEY,
                "RAID Group Interleave");

        put(
                COMPLETION__RAID_GROUP_NAME__LABEL_KEY,
                "RAID Group Name");

        // The type keys read "Level" here and on the configuration page, so the summary matches
        // the control.
        put(
                COMPLETION__RAID_GROUP_TYPE__LABEL_KEY,
                "RAID Group Level");

        put(
                CONFIGURATION_PAGE__DESCRIPTION_KEY,
                "This page is used to select options for the create wizard");

        // {0} receives the localized message of the exception thrown by the name check.
        put(
                CONFIGURATION_PAGE__INVALID_RAID_GROUP_NAME_MESSAGE_KEY,
                "Invalid RAID Group name:  {0}");

        put(
                CONFIGURATION_PAGE__MESSAGE_KEY,
                "Select options to configure the new RAID group.");

        put(
                CONFIGURATION_PAGE__RAID_GROUP_INTERLEAVE__LABEL_KEY,
                "RAID Group Interleave");

        put(
                CONFIGURATION_PAGE__RAID_GROUP_INTERLEAVE__TOOL_TIP_KEY,
                "Select the RAID Group Interleave");

        put(
                CONFIGURATION_PAGE__RAID_GROUP_NAME__LABEL_KEY,
                "RAID Group Name");

        put(
                CONFIGURATION_PAGE__RAID_GROUP_NAME__TOOL_TIP_KEY,
                "Enter the RAID Group Name");

        put(
                CONFIGURATION_PAGE__RAID_GROUP_TYPE__LABEL_KEY,
                "RAID Group Level");

        put(
                CONFIGURATION_PAGE__RAID_GROUP_TYPE__TOOL_TIP_KEY,
                "Select the RAID Group Level");

        put(
                PARTITION_OPTIONS_PAGE__DESCRIPTION_KEY,
                "This page is used to select the partition options for the create wizard");

        put(
                PARTITION_OPTIONS_PAGE__CAPACITY__LABEL_KEY,
                "Capacity");

        // This tooltip describes a capacity that is only displayed, not edited.
        put(
                PARTITION_OPTIONS_PAGE__CAPACITY__TOOL_TIP_KEY,
                "Displays the planned RAID group capacity");

        put(
                PARTITION_OPTIONS_PAGE__MESSAGE_KEY,
                "Select the partition option for the new RAID group.");

        put(
                PARTITION_OPTIONS_PAGE__PARTITION_OPTION__LABEL_KEY,
                "Option");

        put(
                PARTITION_OPTIONS_PAGE__PARTITION_OPTION__TOOL_TIP_KEY,
                "Select the Partition Option");

        // Together with the two split entries below, these are the three partition option labels.
        put(
                PARTITION_OPTIONS_PAGE__SINGLE_KEY,
                "Single");

        put(
                PARTITION_OPTIONS_PAGE__SPLIT_BY_CAPACITY_KEY,
                "Split by capacity");

        put(
                PARTITION_OPTIONS_PAGE__SPLIT_BY_COUNT_KEY,
                "Split by count");

        put(
                SELECT_DEVICES_PAGE__DESCRIPTION_KEY,
                "This page is used to select unallocated drives for the create wizard");

        // Tells the user to select drives by dragging them into a table.
        put(
                SELECT_DEVICES_PAGE__MESSAGE_KEY,
                "Drag the drives that will be included into the table below.");

        put(
                WIZARD_FACTORY__ICON_DESCRIPTION_KEY,
                "The create RAID group icon");

        // Stores an icon, named by its image file, instead of a text string.
        putImageIcon(
                WIZARD_FACTORY__ICON_KEY,
                "CreateIcon_48.png");

        // The title of the wizard as a whole.
        put(
                WIZARD_FACTORY__TITLE_KEY,
                "Create new RAID group");
    }
}
