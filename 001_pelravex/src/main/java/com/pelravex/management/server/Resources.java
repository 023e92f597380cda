/*
 * Supplies the English text for every key declared in ResourceAccessor, as a ListResourceBundle
 * whose getContents returns a table of key and value pairs. Each row pairs a ResourceAccessor
 * constant with a String; texts holding {0} or {1} are templates that getFormattedMessage fills,
 * and the rest are read whole with getString. The table holds exactly one row per ResourceAccessor
 * key, twenty-five in all, so adding a key there means adding a row here under the same string, or
 * the bundle has no text for it.
 */
package com.pelravex.management.server;

import java.util.ListResourceBundle;

/**
 * List {@code String}-based resource bundle for this application.
 *  
 * @see ResourceAccessor
 * 
 */
public final class Resources
        extends ListResourceBundle
{
    /**
     * Contents for locale-based resources.
     */
    private static final Object[][] m_contents =
    {
        { ResourceAccessor.MANAGED_LOGGER__CONFIGURING_MESSAGE_KEY,
            "Logger configuring."},
        { ResourceAccessor.MANAGED_LOGGER__ILLEGAL_AUDIBLE_HANDLER_CONFIGURATION_MESSAGE_KEY,
            "Illegal audible configuration:  {0}"},
        { ResourceAccessor.MANAGED_LOGGER__ILLEGAL_EMAIL_HANDLER_CONFIGURATION_MESSAGE_KEY,
            "Illegal email configuration:  {0}"},
        { ResourceAccessor.MANAGED_LOGGER__ILLEGAL_LOG_HANDLER_CONFIGURATION_MESSAGE_KEY,
            "Illegal log configuration:  {0}"},
        { ResourceAccessor.MANAGED_LOGGER__ILLEGAL_VISUAL_HANDLER_CONFIGURATION_MESSAGE_KEY,
            "Illegal visual configuration:  {0}"},

        { ResourceAccessor.MANAGEMENT_SERVER__CONFIGURATION_ERROR_MESSAGE_KEY,
            "Configuration errors have occurred:  {0}"},
        { ResourceAccessor.MANAGEMENT_SERVER__CONFIGURATION_FAILED_MESSAGE_KEY,
            "Configuration failed."},
        { ResourceAccessor.MANAGEMENT_SERVER__CONFIGURATION_LOAD_FAILED_MESSAGE_KEY,
            "WARNING: Failed loading configuration: {0}"},
        { ResourceAccessor.MANAGEMENT_SERVER__CONFIGURATION_LOAD_MESSAGE_KEY,
            "Loading configuration."},
        { ResourceAccessor.MANAGEMENT_SERVER__CONFIGURATION_SAVE_MESSAGE_KEY,
            "Saving configuration."},
        { ResourceAccessor.MANAGEMENT_SERVER__CONFIGURED_MESSAGE_KEY,
            "Server configured."},
        { ResourceAccessor.MANAGEMENT_SERVER__FAILED_CREATING_HANDLER_MESSAGE_KEY,
            "Failed creating {0}."},
        { ResourceAccessor.MANAGEMENT_SERVER__LOOK_AND_FEEL_MESSAGE_KEY,
            "Installed Look and Feel:  {0}."},
        { ResourceAccessor.MANAGEMENT_SERVER__REMOTE_ALREADY_BOUND_MESSAGE_KEY,
            "WARNING: Remote setup object already bound in the registry."},
        { ResourceAccessor.MANAGEMENT_SERVER__REMOTE_EXPORT_FAILED_MESSAGE_KEY,
            "WARNING: Unable to export remote setup object: {0}"},
        { ResourceAccessor.MANAGEMENT_SERVER__REMOTE_GET_CONFIGURATION_MESSAGE_KEY,
            "Server performing remote get configuration."},
        { ResourceAccessor.MANAGEMENT_SERVER__REMOTE_RESTORE_CONFIGURATION_MESSAGE_KEY,
            "Restored current configuration."},
        { ResourceAccessor.MANAGEMENT_SERVER__REMOTE_SET_CONFIGURATION_MESSAGE_KEY,
            "Server performing remote set configuration."},
        { ResourceAccessor.MANAGEMENT_SERVER__REMOTE_UNREFERENCED_EXPORT_FAILED_MESSAGE_KEY,
            "Remote unreferenced: Unable to export remote setup object: {0}"},
        { ResourceAccessor.MANAGEMENT_SERVER__REMOTE_UNREFERENCED_MESSAGE_KEY,
            "Remote unreferenced detected."},
        { ResourceAccessor.MANAGEMENT_SERVER__SHUTDOWN_MESSAGE_KEY,
            "Server performing shutdown."},
        { ResourceAccessor.MANAGEMENT_SERVER__START_FAILED_MESSAGE_KEY,
            "Server start failed."},
        { ResourceAccessor.MANAGEMENT_SERVER__STARTING_MESSAGE_KEY,
            "ATTO Management Server (version {0}) starting."},
        { ResourceAccessor.MANAGEMENT_SERVER__STATE_CHANGE_MESSAGE_KEY,
            "Server state change: old state = {0}, new state = {1}."},
        { ResourceAccessor.MANAGEMENT_SERVER__STOPPING_MESSAGE_KEY,
            "ATTO Management Server (version {0}) stopping."}
    };

	/* (non-Javadoc)
	 * @see java.util.ListResourceBundle#getContents()
	 */
	@Override
	protected Object[][] getContents()
	{
		
		// ListResourceBundle calls this on the first lookup and copies the pairs into its own map,
		// so the order of rows does not matter; a null key or value in any row makes that load
		// fail with NullPointerException.
		return m_contents;
		
	}
	
}
