/*
 * Fills the expand-capacity wizard's bundle in its constructor with the completion page's
 * confirmation and progress texts, the select-devices page texts, and the wizard's title and icon,
 * each stored under a key constant from ResourceAccessor.
 */
package com.pelravex.hbaconfig.raid.wizard.expandcapacity;

import com.pelravex.hbaconfig.raid.wizard.util.DynamicResourceBundle;

public final class Resources extends DynamicResourceBundle {

	public Resources() {
		super();

		// The confirmation HTML takes six placeholders in label/value pairs, {0}:{1}, {2}:{3} and
		// {4}:{5}, each pair forming one table row, followed by a fixed backup warning.
		put(ResourceAccessor.COMPLETION__MESSAGE_KEY,
			new StringBuilder()
					.append("<html><body>")
					.append(
							"<p align=\"center\"><font size=\"3\"><u><b>Would you like to expand the<br>capacity of the RAID group?</b></u></font></p>")
					.append("<table align=\"center\"><tr><td>")
					.append("{0}:").append("<td>").append("{1}")
					.append("<tr><td>").append("{2}:").append("<td>")
					.append("{3}").append("<tr><td>").append("{4}:")
					.append("<td>").append("{5}")
					.append("</table><br><p><b>Warning:</b><br>Backup all data before performing this operation.")
					.append("<br>All active conversions should be halted before rebooting.<br></p></body></html>").toString());

		put(ResourceAccessor.COMPLETION__NEW_RAID_GROUP_CAPACITY__LABEL_KEY, "New RAID Group Capacity");
		put(ResourceAccessor.COMPLETION__NEW_RAID_GROUP_DEVICE_COUNT__LABEL_KEY, "Additional Drive Count");
		put(ResourceAccessor.COMPLETION__PROGRESS_MESSAGE_KEY, "Expanding \"{0}\".");
		put(ResourceAccessor.COMPLETION__RAID_GROUP__LABEL_KEY, "RAID Group");
		put(ResourceAccessor.SELECT_DEVICES_PAGE__DESCRIPTION_KEY,
			"This page is used to select unallocated drives for the expand capacity wizard");
		put(ResourceAccessor.SELECT_DEVICES_PAGE__MESSAGE_KEY, "Drag the drives that will be added into the table below.");
		put(ResourceAccessor.WIZARD_FACTORY__ICON_DESCRIPTION_KEY, "The expand RAID group capacity icon");
		// Stored through putImageIcon instead of put, so this key's entry is built from the named
		// image file rather than being the string itself.
		putImageIcon(ResourceAccessor.WIZARD_FACTORY__ICON_KEY, "ExpandCapacityIcon_48.png");
		put(ResourceAccessor.WIZARD_FACTORY__TITLE_KEY, "Expand capacity of RAID group");
	}
}
