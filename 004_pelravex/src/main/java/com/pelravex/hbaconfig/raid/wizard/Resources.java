/*
 * Fills an in-memory resource bundle with the English text and one icon for the RAID wizard, keyed
 * by the constants in ResourceAccessor. Every entry is added in the constructor, so all of them
 * exist as soon as the bundle is created. Text values that contain {0} or {1} are patterns whose
 * placeholders the caller fills.
 */
package com.pelravex.hbaconfig.raid.wizard;

import com.pelravex.hbaconfig.raid.wizard.util.DynamicResourceBundle;

public final class Resources extends DynamicResourceBundle
{
	/**
	 * A key added to ResourceAccessor without a matching put here has no entry in this bundle.
	 */
	public Resources()
	{
		put( ResourceAccessor.RAID_WIZARD_PAGE__STATUS_RESET_KEY, "Ready." );
		
		// Select Devices Page
		put( ResourceAccessor.SELECT_DEVICES_PAGE__CAPACITY__LABEL_KEY, "Capacity" );
		put( ResourceAccessor.SELECT_DEVICES_PAGE__CAPACITY__TOOL_TIP_KEY, "Displays the planned RAID Group Capacity" );
		put( ResourceAccessor.SELECT_DEVICES_PAGE__DEVICES_TABLE__LABEL_KEY, "Selected Drives" );
		put( ResourceAccessor.SELECT_DEVICES_PAGE__DEVICES_TABLE__TOOL_TIP_KEY, "Drag unallocated drives into this table" );
		put( ResourceAccessor.SELECT_DEVICES_PAGE__SELECTED_DEVICE_COUNT_ADDITIONAL_MESSAGE_KEY, 
				"The minimum number of additional drives required to perform this operation is {0}." );
		put( ResourceAccessor.SELECT_DEVICES_PAGE__SELECTED_DEVICE_COUNT_MAXIMUM_MESSAGE_KEY, 
				"This operation has a maximum number of drives of {0}." );
		put( ResourceAccessor.SELECT_DEVICES_PAGE__REMOVE_TABLE__LABEL_KEY, "Remove" );
		put( ResourceAccessor.SELECT_DEVICES_PAGE__REMOVE_TABLE__TOOL_TIP_KEY, "Click this button to remove the selected devices" );
		// {0} and {1} are filled in that order, and the second is the required minimum capacity.
		put( ResourceAccessor.SELECT_DEVICES_PAGE__TRANSFER_REJECT__MINIMUM_CAPACITY_KEY, 
				"This RAID group {0} requires drives with a minimum capacity of {1}." );
		put( ResourceAccessor.SELECT_DEVICES_PAGE__WARNING__DIFFERENT_DEVICE_CAPACITIES_KEY, 
				"Selecting drives of different capacities will influence the resulting RAID group capacity." );
		
		// Wizard Completion
		put( ResourceAccessor.WIZARD_COMPLETION__ACCEPT_OPTION_KEY, "Yes" );
		// The double spaces after the colons are part of the text and appear in the displayed
		// message.
		put( ResourceAccessor.WIZARD_COMPLETION__CANCEL_MESSAGE_KEY, "Operation canceled:  {0}." );
		put( ResourceAccessor.WIZARD_COMPLETION__CONFIRMATION_TITLE_KEY, "Confirm operation" );
		put( ResourceAccessor.WIZARD_COMPLETION__REJECT_OPTION_KEY, "No" );
		
		// Wizard Factory (Express Setup operation)
		put( ResourceAccessor.WIZARD_FACTORY__EXPRESS_SETUP__ACCEPT_OPTION_KEY, "Yes" );
		// Swing text components render text that begins with <html> as HTML, so the <br> splits
		// the question over two lines, shown centred and in bold.
		put( ResourceAccessor.WIZARD_FACTORY__EXPRESS_SETUP__CONFIRMATION_MESSAGE_KEY, 
				"<html><body><p align=\"center\"><font size=\"3\"><b>Would you like to perform an <br>Express Setup operation of {0}?</b></font></p></body></html>" );
		put( ResourceAccessor.WIZARD_FACTORY__EXPRESS_SETUP__ICON_DESCRIPTION_KEY, "The create RAID group icon" );
		put( ResourceAccessor.WIZARD_FACTORY__EXPRESS_SETUP__PROGRESS_MESSAGE_KEY, "Configuring {0} setup." );
		put( ResourceAccessor.WIZARD_FACTORY__EXPRESS_SETUP__REJECT_OPTION_KEY, "No" );
		// Registered with putImageIcon under the named PNG file instead of being stored as text,
		// so this entry is an image.
		putImageIcon( ResourceAccessor.WIZARD_FACTORY__EXPRESS_SETUP__ICON_KEY, "ExpressSetupIcon_48.png" );
		put( ResourceAccessor.WIZARD_FACTORY__EXPRESS_SETUP__TITLE_KEY, "Perform Express Setup operation" );
		
		// Wizard Task
		put( ResourceAccessor.WIZARD_TASK__AFTER_OPERATION_MESSAGE_KEY, "Operation completed:  {0}." );
		put( ResourceAccessor.WIZARD_TASK__BEFORE_OPERATION_MESSAGE_KEY, "Performing the operation:  {0}." );
		put( ResourceAccessor.WIZARD_TASK__PROGRESS_TITLE_KEY, "Performing the operation" );
		put( ResourceAccessor.WIZARD_TASK__TASK_FAILED_MESSAGE_KEY, "Operation failed:  {0}" );
	}
}
