/*
 * Defines the string keys used to look up text and an icon for the RAID wizard, and exposes one
 * shared accessor bound to the bundle named after this package plus ".Resources". Each key
 * constant's value is identical to its name. The Resources class in this package must put an entry
 * under every key that callers request. Callers pass these constants to RESOURCES and cannot
 * create their own accessor, because the constructor is private.
 */
package com.pelravex.hbaconfig.raid.wizard;

import com.pelravex.hbaconfig.raid.wizard.util.ResourceBundleAccessor;

public final class ResourceAccessor extends ResourceBundleAccessor
{
	/**
	 * Private, and the class is final, so RESOURCES stays the only instance.
	 */
	private ResourceAccessor()
	{
		// The base name resolves to "com.pelravex.hbaconfig.raid.wizard.Resources", which is the
		// Resources class in this same package. Renaming or moving either class breaks the lookup.
		super( ResourceAccessor.class.getPackage().getName() + ".Resources" );
	}
	
	
	/**
	 * Created when the class is initialized. It is typed as the base accessor, so callers depend
	 * only on what ResourceBundleAccessor offers.
	 */
	public static final ResourceBundleAccessor RESOURCES = new ResourceAccessor();
	
	
	// Status Bar Messages
	public static final String RAID_WIZARD_PAGE__STATUS_RESET_KEY = "RAID_WIZARD_PAGE__STATUS_RESET_KEY";
	
	/**
	 * Keys for the device selection page. The two SELECTED_DEVICE_COUNT messages take one argument
	 * {0}, and the MINIMUM_CAPACITY rejection takes two, {0} and {1}, so callers must supply them
	 * in that order.
	 */
	public static final String SELECT_DEVICES_PAGE__CAPACITY__LABEL_KEY = "SELECT_DEVICES_PAGE__CAPACITY__LABEL_KEY";
	public static final String SELECT_DEVICES_PAGE__CAPACITY__TOOL_TIP_KEY = "SELECT_DEVICES_PAGE__CAPACITY__TOOL_TIP_KEY";
	public static final String SELECT_DEVICES_PAGE__DEVICES_TABLE__LABEL_KEY = "SELECT_DEVICES_PAGE__DEVICES_TABLE__LABEL_KEY";
	public static final String SELECT_DEVICES_PAGE__DEVICES_TABLE__TOOL_TIP_KEY = "SELECT_DEVICES_PAGE__DEVICES_TABLE__TOOL_TIP_KEY";
	public static final String SELECT_DEVICES_PAGE__SELECTED_DEVICE_COUNT_ADDITIONAL_MESSAGE_KEY = 
			"SELECT_DEVICES_PAGE__SELECTED_DEVICE_COUNT_ADDITIONAL_MESSAGE_KEY";
	public static final String SELECT_DEVICES_PAGE__SELECTED_DEVICE_COUNT_MAXIMUM_MESSAGE_KEY = 
			"SELECT_DEVICES_PAGE__SELECTED_DEVICE_COUNT_MAXIMUM_MESSAGE_KEY";
	public static final String SELECT_DEVICES_PAGE__REMOVE_TABLE__LABEL_KEY = "SELECT_DEVICES_PAGE__REMOVE_TABLE__LABEL_KEY";
	public static final String SELECT_DEVICES_PAGE__REMOVE_TABLE__TOOL_TIP_KEY = "SELECT_DEVICES_PAGE__REMOVE_TABLE__TOOL_TIP_KEY";
	public static final String SELECT_DEVICES_PAGE__TRANSFER_REJECT__MINIMUM_CAPACITY_KEY = 
			"SELECT_DEVICES_PAGE__TRANSFER_REJECT__MINIMUM_CAPACITY_KEY";
	public static final String SELECT_DEVICES_PAGE__WARNING__DIFFERENT_DEVICE_CAPACITIES_KEY = 
			"SELECT_DEVICES_PAGE__WARNING__DIFFERENT_DEVICE_CAPACITIES_KEY";
	
	
	/**
	 * Keys for the confirmation shown when the wizard completes; the accept and reject keys hold
	 * the option captions.
	 */
	public static final String WIZARD_COMPLETION__ACCEPT_OPTION_KEY = "WIZARD_COMPLETION__ACCEPT_OPTION_KEY";
	public static final String WIZARD_COMPLETION__CANCEL_MESSAGE_KEY = "WIZARD_COMPLETION__CANCEL_MESSAGE_KEY";
	public static final String WIZARD_COMPLETION__CONFIRMATION_TITLE_KEY = "WIZARD_COMPLETION__CONFIRMATION_TITLE_KEY";
	public static final String WIZARD_COMPLETION__REJECT_OPTION_KEY = "WIZARD_COMPLETION__REJECT_OPTION_KEY";
	
	public static final String WIZARD_FACTORY__EXPRESS_SETUP__ACCEPT_OPTION_KEY = "WIZARD_FACTORY__EXPRESS_SETUP__ACCEPT_OPTION_KEY";
	public static final String WIZARD_FACTORY__EXPRESS_SETUP__CONFIRMATION_MESSAGE_KEY = "WIZARD_FACTORY__EXPRESS_SETUP__CONFIRMATION_MESSAGE_KEY";
	public static final String WIZARD_FACTORY__EXPRESS_SETUP__PROGRESS_MESSAGE_KEY = "WIZARD_FACTORY__EXPRESS_SETUP__PROGRESS_MESSAGE_KEY";
	public static final String WIZARD_FACTORY__EXPRESS_SETUP__REJECT_OPTION_KEY = "WIZARD_FACTORY__EXPRESS_SETUP__REJECT_OPTION_KEY";
	/**
	 * The only key whose entry is an image rather than text; Resources registers it with
	 * putImageIcon.
	 */
	public static final String WIZARD_FACTORY__EXPRESS_SETUP__ICON_KEY = "WIZARD_FACTORY__EXPRESS_SETUP__ICON_KEY";
	public static final String WIZARD_FACTORY__EXPRESS_SETUP__ICON_DESCRIPTION_KEY = "WIZARD_FACTORY__EXPRESS_SETUP__ICON_DESCRIPTION_KEY";
	public static final String WIZARD_FACTORY__EXPRESS_SETUP__TITLE_KEY = "WIZARD_FACTORY__EXPRESS_SETUP__TITLE_KEY";
	
	/**
	 * Keys for messages around running the wizard's operation. The three message keys each take
	 * one argument {0}, and the progress title takes none.
	 */
	public static final String WIZARD_TASK__AFTER_OPERATION_MESSAGE_KEY = "WIZARD_TASK__AFTER_OPERATION_MESSAGE_KEY";
	public static final String WIZARD_TASK__BEFORE_OPERATION_MESSAGE_KEY = "WIZARD_TASK__BEFORE_OPERATION_MESSAGE_KEY";
	public static final String WIZARD_TASK__PROGRESS_TITLE_KEY = "WIZARD_TASK__PROGRESS_TITLE_KEY";
	public static final String WIZARD_TASK__TASK_FAILED_MESSAGE_KEY = "WIZARD_TASK__TASK_FAILED_MESSAGE_KEY";
}
