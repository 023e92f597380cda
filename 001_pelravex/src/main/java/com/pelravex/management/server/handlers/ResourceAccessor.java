package com.pelravex.management.server.handlers;

import com.pelravex.management.server.util.ResourceBundleAccessor;

/**
 * A class used to obtain formatted localized strings from this package's
 * {@code Resources} bundle.
 * 
 * <p>
 * The order of the keys in the bundle should closely match the order in which
 * the keys are defined in this class.
 * </p>
 */
public final class ResourceAccessor extends ResourceBundleAccessor {
    
    /**
     * The beep handler desktop error message, for internationalized text and
     * ordinality.
     */
    public static final String BEEP_HANDLER__DESKTOP_ERROR_MESSAGE_KEY = "BEEP_HANDLER__DESKTOP_ERROR_MESSAGE_KEY";
    
    /**
     * The beep handler illegal duration seconds value message, for
     * internationalized text and ordinality.
     */
    public static final String BEEP_HANDLER__ILLEGAL_DURATION_SECONDS_MESSAGE_KEY = "BEEP_HANDLER__ILLEGAL_DURATION_SECONDS_MESSAGE_KEY";
    
    /**
     * The dialog handler desktop error message, for internationalized text and
     * ordinality.
     */
    public static final String DIALOG_HANDLER__DESKTOP_ERROR_MESSAGE_KEY = "DIALOG_HANDLER__DESKTOP_ERROR_MESSAGE_KEY";
    
    /**
     * The dialog handler formatter pattern, for internationalized text and ordinality.
     */
    public static final String DIALOG_HANDLER__FORMATTER_PATTERN_KEY = "DIALOG_HANDLER__FORMATTER_PATTERN_KEY";
    
    /**
     * The dialog handler title string, for internationalized text and ordinality.
     */
    public static final String DIALOG_HANDLER__TITLE_KEY = "DIALOG_HANDLER__TITLE_KEY";
    
    /**
     * The driver event handler loaded message, for internationalized text and
     * ordinality.
     */
    public static final String DRIVER_EVENT_HANDLER__DRIVER_LOADED_MESSAGE_KEY = "DRIVER_EVENT_HANDLER__DRIVER_LOADED_MESSAGE_KEY";

    /**
     * The driver event handler unloaded message, for internationalized text and
     * ordinality.
     */
    public static final String DRIVER_EVENT_HANDLER__DRIVER_UNLOADED_MESSAGE_KEY = "DRIVER_EVENT_HANDLER__DRIVER_UNLOADED_MESSAGE_KEY";
    
    /**
     * The driver event handler RAID manager failure message, for internationalized
     * text and ordinality.
     */
    public static final String DRIVER_EVENT_HANDLER__RAID_MANAGER_FAILED_MESSAGE_KEY = "DRIVER_EVENT_HANDLER__RAID_MANAGER_FAILED_MESSAGE_KEY";
    
    /**
     * The file handler formatter pattern, for internationalized text and ordinality.
     */
    public static final String FILE_HANDLER__FORMATTER_PATTERN_KEY = "FILE_HANDLER__FORMATTER_PATTERN_KEY";
    
    /**
     * Illegal value constraint violation message, for internationalized text
     * and ordinality.
     */
    public static final String ILLEGAL_VALUE_EQUAL_TO_NULL_MESSAGE_KEY = "ILLEGAL_VALUE_EQUAL_TO_NULL_MESSAGE_KEY";
    
    /**
     * Illegal value constraint violation message, for internationalized text
     * and ordinality.
     */
    public static final String ILLEGAL_VALUE_LESS_THAN_MESSAGE_KEY = "ILLEGAL_VALUE_LESS_THAN_MESSAGE_KEY";
    
    /**
     * The logger handler illegal logger level specified message, for internationalized
     * text and ordinality.
     */
    public static final String LOGGER_HANDLER__ILLEGAL_LOGGER_LEVEL_MESSAGE_KEY = "LOGGER_HANDLER__ILLEGAL_LOGGER_LEVEL_MESSAGE_KEY";
    
    /**
     * The RAID group discovered message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__GROUP_DISCOVERED__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__GROUP_DISCOVERED__MESSAGE_KEY";

    /**
     * The RAID group operation complete message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_COMPLETE__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_COMPLETE__MESSAGE_KEY";
    
    /**
     * The RAID group operation progress message, for internationalized text and
     * ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_PROGRESS__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_PROGRESS__MESSAGE_KEY";
    
    /**
     * Start-of-operation portion of a RAID group operation started message,
     * for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_STARTED_1__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_STARTED_1__MESSAGE_KEY";
    
    /**
     * Start-of-progress portion of a RAID group operation started message,
     * for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_STARTED_2__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_STARTED_2__MESSAGE_KEY";
    
    /**
     * Start-of-operation portion of a RAID group operation stopped message,
     * for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_STOPPED_1__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_STOPPED_1__MESSAGE_KEY";
    
    /**
     * Start-of-progress portion of a RAID group operation stopped message,
     * for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_STOPPED_2__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_STOPPED_2__MESSAGE_KEY";
    
    /**
     * The RAID group reconfigured message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__GROUP_RECONFIGURED__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__GROUP_RECONFIGURED__MESSAGE_KEY";
    
    /**
     * The RAID group removed message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__GROUP_REMOVED__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__GROUP_REMOVED__MESSAGE_KEY";
    
    /**
     * The RAID group status changed message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__GROUP_STATUS_CHANGED__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__GROUP_STATUS_CHANGED__MESSAGE_KEY";
    
    /**
     * The RAID group member added message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__MEMBER_ADDED__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__MEMBER_ADDED__MESSAGE_KEY";
   
    /**
     * The RAID group member operation complete message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__MEMBER_OPERATION_COMPLETE__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__MEMBER_OPERATION_COMPLETE__MESSAGE_KEY";
    
    /**
     * The RAID group member operation progress message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__MEMBER_OPERATION_PROGRESS__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__MEMBER_OPERATION_PROGRESS__MESSAGE_KEY";
    
    /**
     * The RAID group member operation started message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__MEMBER_OPERATION_STARTED__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__MEMBER_OPERATION_STARTED__MESSAGE_KEY";
    
    /**
     * The RAID group member operation stopped message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__MEMBER_OPERATION_STOPPED__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__MEMBER_OPERATION_STOPPED__MESSAGE_KEY";
    
    /**
     * The RAID group member removed message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__MEMBER_REMOVED__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__MEMBER_REMOVED__MESSAGE_KEY";
    
    /**
     * The RAID group member status changed message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__MEMBER_STATUS_CHANGED__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__MEMBER_STATUS_CHANGED__MESSAGE_KEY";
    
    /**
     * The RAID group partition discovered message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__PARTITION_DISCOVERED__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__PARTITION_DISCOVERED__MESSAGE_KEY";
    
    /**
     * The RAID group partition mapped message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__PARTITION_MAPPED__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__PARTITION_MAPPED__MESSAGE_KEY";
    
    /**
     * The RAID group partition removed message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__PARTITION_REMOVED__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__PARTITION_REMOVED__MESSAGE_KEY";
    
    /**
     * The RAID group partition resized message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__PARTITION_RESIZED__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__PARTITION_RESIZED__MESSAGE_KEY";
    
    /**
     * The RAID group partition unmapped message, for internationalized text and ordinality.
     */
    public static final String LOGGER_RAID_EVENT_HANDLER__PARTITION_UNMAPPED__MESSAGE_KEY = "LOGGER_RAID_EVENT_HANDLER__PARTITION_UNMAPPED__MESSAGE_KEY";
    
    /**
     * The mail handler failed sending message, for internationalized text and
     * ordinality.
     */
    public static final String MAIL_HANDLER__FAILED_SENDING_MESSAGE_KEY = "MAIL_HANDLER__FAILED_SENDING_MESSAGE_KEY";
    
    /**
     * The mail handler formatter pattern, for internationalized text and ordinality.
     */
    public static final String MAIL_HANDLER__FORMATTER_PATTERN_KEY = "MAIL_HANDLER__FORMATTER_PATTERN_KEY";
    
    /**
     * The mail handler illegal mail host name or address message, for internationalized
     * text and ordinality.
     */
    public static final String MAIL_HANDLER__ILLEGAL_MAIL_HOST_MESSAGE_KEY = "MAIL_HANDLER__ILLEGAL_MAIL_HOST_MESSAGE_KEY";
    
    /**
     * The mail handler illegal recipient addresses message, for internationalized
     * text and ordinality.
     */
    public static final String MAIL_HANDLER__ILLEGAL_TO_RECIPIENT_ADDRESSES_MESSAGE_KEY = "MAIL_HANDLER__ILLEGAL_TO_RECIPIENT_ADDRESSES_MESSAGE_KEY";
    
    /**
     * The mail handler illegal sender address message, for internationalized
     * text and ordinality.
     */
    public static final String MAIL_HANDLER__ILLEGAL_SENDER_ADDRESS_MESSAGE_KEY = "MAIL_HANDLER__ILLEGAL_SENDER_ADDRESS_MESSAGE_KEY";
    
    /**
     * The mail handler unknown host string, for internationalized text and
     * ordinality.
     */
    public static final String MAIL_HANDLER__UNKOWN_HOST_KEY = "MAIL_HANDLER__UNKOWN_HOST_KEY";
    
    /**
     * The periodic mail handler failed queuing record message, for internationalized
     * text and ordinality.
     */
    public static final String PERIODIC_MAIL_HANDLER__FAILED_QUEUING_RECORD_MESSAGE_KEY = "PERIODIC_MAIL_HANDLER__FAILED_QUEUING_RECORD_MESSAGE_KEY";
    
    /**
     * The periodic mail handler message body header message, for internationalized
     * text and ordinality.
     */
    public static final String PERIODIC_MAIL_HANDLER__MESSAGE_BODY_HEADER_KEY = "PERIODIC_MAIL_HANDLER__MESSAGE_BODY_HEADER_KEY";
    
    /**
     * The periodic mail handler message subject string, for internationalized
     * text and ordinality.
     */
    public static final String PERIODIC_MAIL_HANDLER__MESSAGE_SUBJECT_KEY = "PERIODIC_MAIL_HANDLER__MESSAGE_SUBJECT_KEY";
    
    /**
     * The sole instance of this class.
     */
    public static final ResourceBundleAccessor RESOURCES = new ResourceAccessor();
    
    /**
     * The system event handler device connected message, for internationalized
     * text and ordinality.
     */
    public static final String SYSTEM_EVENT_HANDLER__DEVICE_CONNECTED_MESSAGE_KEY = "SYSTEM_EVENT_HANDLER__DEVICE_CONNECTED_MESSAGE_KEY";
    
    /**
     * The system event handler device disconnected message, for internationalized
     * text and ordinality.
     */
    public static final String SYSTEM_EVENT_HANDLER__DEVICE_DISCONNECTED_MESSAGE_KEY = "SYSTEM_EVENT_HANDLER__DEVICE_DISCONNECTED_MESSAGE_KEY";
    
    /**
     * Constructs a new {@link ResourceBundleAccessor} instance for this class.
     */
    private ResourceAccessor () {
        super (ResourceAccessor.class.getPackage().getName() + ".Resources");
    }

}
