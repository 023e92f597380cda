/*
 * Names every message key for the server's text and exposes one shared accessor, RESOURCES, that
 * reads those keys from the Resources bundle in the same package. Each constant's value is its own
 * name, and Resources maps that same string to the text, so a key added here needs a matching row
 * there. ManagedLogger's configure task calls RESOURCES.getString for its start message and
 * RESOURCES.getFormattedMessage for the four handler error keys, passing the caught exception's
 * localized message as the single argument.
 */
package com.pelravex.management.server;

import com.pelravex.management.server.util.ResourceBundleAccessor;

/**
 * Application specific resource bundle accessor to centralize
 * {@code String} management.
 * 
 */
public final class ResourceAccessor
        extends ResourceBundleAccessor
{

    /**
     * Read with getString and logged at CONFIG level as the first step of ConfigureTask.call,
     * before any handlers are removed.
     */
    public static final String MANAGED_LOGGER__CONFIGURING_MESSAGE_KEY =
            "MANAGED_LOGGER__CONFIGURING_MESSAGE_KEY";

    /**
     * Wraps an IllegalArgumentException from the audible step, with the cause's localized message
     * filling {0}; the other handler steps still run afterwards.
     */
    public static final String MANAGED_LOGGER__ILLEGAL_AUDIBLE_HANDLER_CONFIGURATION_MESSAGE_KEY =
            "MANAGED_LOGGER__ILLEGAL_AUDIBLE_HANDLER_CONFIGURATION_MESSAGE_KEY";

    /**
     * Used when the email step throws; one failing recipient ends that step, so later recipients
     * get no handler, but the log and visual steps still run.
     */
    public static final String MANAGED_LOGGER__ILLEGAL_EMAIL_HANDLER_CONFIGURATION_MESSAGE_KEY =
            "MANAGED_LOGGER__ILLEGAL_EMAIL_HANDLER_CONFIGURATION_MESSAGE_KEY";

    /**
     * Also reached when creating the FileHandler throws IOException, because the log step rethrows
     * it as IllegalArgumentException before the outer catch formats it with this key.
     */
    public static final String MANAGED_LOGGER__ILLEGAL_LOG_HANDLER_CONFIGURATION_MESSAGE_KEY =
            "MANAGED_LOGGER__ILLEGAL_LOG_HANDLER_CONFIGURATION_MESSAGE_KEY";

    /**
     * Used for a failure in the visual step, the last of the four, before ConfigureTask.call
     * returns.
     */
    public static final String MANAGED_LOGGER__ILLEGAL_VISUAL_HANDLER_CONFIGURATION_MESSAGE_KEY =
            "MANAGED_LOGGER__ILLEGAL_VISUAL_HANDLER_CONFIGURATION_MESSAGE_KEY";

    /**
     * Keys from here on are not read by ManagedLogger; the texts with {0} in Resources expect one
     * argument each.
     */
    public static final String MANAGEMENT_SERVER__CONFIGURATION_ERROR_MESSAGE_KEY =
            "MANAGEMENT_SERVER__CONFIGURATION_ERROR_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__CONFIGURATION_FAILED_MESSAGE_KEY =
            "MANAGEMENT_SERVER__CONFIGURATION_FAILED_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__CONFIGURATION_LOAD_FAILED_MESSAGE_KEY =
            "MANAGEMENT_SERVER__CONFIGURATION_LOAD_FAILED_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__CONFIGURATION_LOAD_MESSAGE_KEY =
            "MANAGEMENT_SERVER__CONFIGURATION_LOAD_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__CONFIGURATION_SAVE_MESSAGE_KEY =
            "MANAGEMENT_SERVER__CONFIGURATION_SAVE_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__CONFIGURED_MESSAGE_KEY =
            "MANAGEMENT_SERVER__CONFIGURED_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__FAILED_CREATING_HANDLER_MESSAGE_KEY =
            "MANAGEMENT_SERVER__FAILED_CREATING_HANDLER_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__LOOK_AND_FEEL_MESSAGE_KEY =
            "MANAGEMENT_SERVER__LOOK_AND_FEEL_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__REMOTE_ALREADY_BOUND_MESSAGE_KEY =
            "MANAGEMENT_SERVER__REMOTE_ALREADY_BOUND_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__REMOTE_EXPORT_FAILED_MESSAGE_KEY =
            "MANAGEMENT_SERVER__REMOTE_EXPORT_FAILED_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__REMOTE_GET_CONFIGURATION_MESSAGE_KEY =
            "MANAGEMENT_SERVER__REMOTE_GET_CONFIGURATION_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__REMOTE_RESTORE_CONFIGURATION_MESSAGE_KEY =
            "MANAGEMENT_SERVER__REMOTE_RESTORE_CONFIGURATION_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__REMOTE_SET_CONFIGURATION_MESSAGE_KEY =
            "MANAGEMENT_SERVER__REMOTE_SET_CONFIGURATION_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__REMOTE_UNREFERENCED_EXPORT_FAILED_MESSAGE_KEY =
            "MANAGEMENT_SERVER__REMOTE_UNREFERENCED_EXPORT_FAILED_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__REMOTE_UNREFERENCED_MESSAGE_KEY =
            "MANAGEMENT_SERVER__REMOTE_UNREFERENCED_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__SHUTDOWN_MESSAGE_KEY =
            "MANAGEMENT_SERVER__SHUTDOWN_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__START_FAILED_MESSAGE_KEY =
            "MANAGEMENT_SERVER__START_FAILED_MESSAGE_KEY";

    /**
     * Its text takes the version as {0}, and STOPPING takes the same single argument.
     */
    public static final String MANAGEMENT_SERVER__STARTING_MESSAGE_KEY =
            "MANAGEMENT_SERVER__STARTING_MESSAGE_KEY";

    /**
     * The only key whose text takes two arguments: the old state as {0} and the new state as {1}.
     */
    public static final String MANAGEMENT_SERVER__STATE_CHANGE_MESSAGE_KEY =
            "MANAGEMENT_SERVER__STATE_CHANGE_MESSAGE_KEY";

    public static final String MANAGEMENT_SERVER__STOPPING_MESSAGE_KEY =
            "MANAGEMENT_SERVER__STOPPING_MESSAGE_KEY";

    /**
     * Resource accessor singleton instance.
     */
    public static final ResourceBundleAccessor RESOURCES = new ResourceAccessor();

    /**
     * Creates an instance.
     */
    private ResourceAccessor()
    {

        // The base name "com.pelravex.management.server.Resources" resolves to the Resources class
        // in this package. Moving or renaming that class breaks every lookup made through
        // RESOURCES.
        super(ResourceAccessor.class.getPackage().getName() +
                    ".Resources");

    }

}
