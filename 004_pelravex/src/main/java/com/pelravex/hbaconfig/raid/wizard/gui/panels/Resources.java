/*
 * Supplies the text for two partition command panels, one driven by a split capacity and one by a
 * split count, and exposes a shared instance of itself. The constructor registers each entry under
 * a key from this package's ResourceAccessor, and the static field obtains the instance through
 * ResourceBundle.getBundle using this class's own name.
 */
package com.pelravex.hbaconfig.raid.wizard.gui.panels;

import com.pelravex.hbaconfig.raid.wizard.util.DynamicResourceBundle;

import java.util.ResourceBundle;

public final class Resources extends DynamicResourceBundle {
	/**
	 * getBundle treats the class name as the base name and creates the bundle through the public
	 * no-argument constructor, so that constructor must stay public; the result is cast back to
	 * Resources.
	 */
	public static final Resources RESOURCES = (Resources) ResourceBundle.getBundle(Resources.class.getName());

	public Resources() {
		super();

		// {0} names the field and {1} is text placed after the fixed sentence.
		put(ResourceAccessor.CAPACITY_PARTITION_COMMAND_PANEL__INVALID_CAPACITY_FORMAT_MESSAGE_KEY, "Invalid {0}, this value must be a valid number. {1}");
		put(ResourceAccessor.CAPACITY_PARTITION_COMMAND_PANEL__INVALID_COMMAND_CLASS_MESSAGE_KEY, "Invalid command class of {0}, command must be instance of {1}.");
		// The argument order follows the sentence: field name, rejected value, then the lower and
		// upper bound.
		put(ResourceAccessor.CAPACITY_PARTITION_COMMAND_PANEL__INVALID_SPLIT_CAPACITY_MESSAGE_KEY, "The {0} of {1} is invalid, this value must be between {2} and {3}.");
		put(ResourceAccessor.CAPACITY_PARTITION_COMMAND_PANEL__SPLIT_CAPACITY__LABEL_KEY, "Capacity");
		// In this panel the capacity is entered and the count is only displayed; the count panel
		// below keeps the same labels but reverses the tooltips for these two fields.
		put(ResourceAccessor.CAPACITY_PARTITION_COMMAND_PANEL__SPLIT_CAPACITY__TOOL_TIP_KEY, "Enter the Split Capacity");
		put(ResourceAccessor.CAPACITY_PARTITION_COMMAND_PANEL__SPLIT_CAPACITY_UNITS__LABEL_KEY, "Units");
		put(ResourceAccessor.CAPACITY_PARTITION_COMMAND_PANEL__SPLIT_CAPACITY_UNITS__TOOL_TIP_KEY, "Select the Split Capacity Units");
		put(ResourceAccessor.CAPACITY_PARTITION_COMMAND_PANEL__SPLIT_COUNT__LABEL_KEY, "Count");
		put(ResourceAccessor.CAPACITY_PARTITION_COMMAND_PANEL__SPLIT_COUNT__TOOL_TIP_KEY, "Displays the Split Count");
		put(ResourceAccessor.CAPACITY_PARTITION_COMMAND_PANEL__UNUSED_CAPACITY__LABEL_KEY, "Unused");
		put(ResourceAccessor.CAPACITY_PARTITION_COMMAND_PANEL__UNUSED_CAPACITY__TOOL_TIP_KEY, "Displays the unused Capacity");

		put(ResourceAccessor.COUNT_PARTITION_COMMAND_PANEL__INVALID_COMMAND_CLASS_MESSAGE_KEY, "Invalid command class of {0}, command must be instance of {1}.");
		put(ResourceAccessor.COUNT_PARTITION_COMMAND_PANEL__INVALID_SPLIT_COUNT_MESSAGE_KEY, "The {0} of {1} is invalid, this value must be between {2} and {3}.");
		put(ResourceAccessor.COUNT_PARTITION_COMMAND_PANEL__SPLIT_CAPACITY__LABEL_KEY, "Capacity");
		put(ResourceAccessor.COUNT_PARTITION_COMMAND_PANEL__SPLIT_CAPACITY__TOOL_TIP_KEY, "Displays the Split Capacity");
		put(ResourceAccessor.COUNT_PARTITION_COMMAND_PANEL__SPLIT_CAPACITY_UNITS__LABEL_KEY, "Units");
		put(ResourceAccessor.COUNT_PARTITION_COMMAND_PANEL__SPLIT_CAPACITY_UNITS__TOOL_TIP_KEY, "Select the Split Capacity Units");
		put(ResourceAccessor.COUNT_PARTITION_COMMAND_PANEL__SPLIT_COUNT__LABEL_KEY, "Count");
		put(ResourceAccessor.COUNT_PARTITION_COMMAND_PANEL__SPLIT_COUNT__TOOL_TIP_KEY, "Enter the Split Count");
		put(ResourceAccessor.COUNT_PARTITION_COMMAND_PANEL__UNUSED_CAPACITY__LABEL_KEY, "Unused");
		put(ResourceAccessor.COUNT_PARTITION_COMMAND_PANEL__UNUSED_CAPACITY__TOOL_TIP_KEY, "Displays the unused Capacity");
	}
}
