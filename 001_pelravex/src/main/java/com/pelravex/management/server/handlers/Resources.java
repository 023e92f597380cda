/*
 * Holds the default-locale English text for the handlers package as key and pattern pairs, each
 * key being a ResourceAccessor constant, so ResourceAccessor's lookups resolve against this table.
 * Values are MessageFormat patterns whose numbered placeholders are filled from the arguments a
 * caller passes in that position; the formatter patterns start at index 4, so their argument lists
 * must reach at least index 8. The partition-resized pattern picks its verb with a choice on
 * argument 3: for example, -4096 or -1 yields "reduced by", while 0 or 512 yields "enlarged by".
 * The periodic mail header uses argument 1 as its line separator.
 */
package com.pelravex.management.server.handlers;

import java.util.ListResourceBundle;

/**
 * {@code ListResourceBundle} used for retrieving localized resources from (the
 * default locale of) this package.
 *
 * <p>
 * See the {@link com.pelravex.management.server.handlers.ResourceAccessor}
 * class for the keys used by this class.
 * </p>
 */
public final class Resources extends ListResourceBundle {

    /**
     * The actual contents of this resource bundle stored in an array of
     * {@link Object} arrays with a length of two.
     */
    private static final Object m_contents[][] = {
        /*
         * Beep handler
         */
        {ResourceAccessor.BEEP_HANDLER__DESKTOP_ERROR_MESSAGE_KEY, "Failed emitting beep: {0}"},
        {ResourceAccessor.BEEP_HANDLER__ILLEGAL_DURATION_SECONDS_MESSAGE_KEY, "Illegal durationSeconds of {0}, value must not be less than 1."},
        
        /*
         * Dialog handler
         */
        {ResourceAccessor.DIALOG_HANDLER__DESKTOP_ERROR_MESSAGE_KEY, "Failed creating dialog: {0}"},
        {ResourceAccessor.DIALOG_HANDLER__FORMATTER_PATTERN_KEY, "{5,date,MM/dd/yyyy HH:mm:ss}{8}{8}{6}"},
        {ResourceAccessor.DIALOG_HANDLER__TITLE_KEY, "An ATTO management event has occurred."},
        
        /*
         * Driver event handler
         */
        {ResourceAccessor.DRIVER_EVENT_HANDLER__DRIVER_LOADED_MESSAGE_KEY, "Driver loaded:  {0}."},
        {ResourceAccessor.DRIVER_EVENT_HANDLER__DRIVER_UNLOADED_MESSAGE_KEY, "Driver unloaded:  {0}."},
        {ResourceAccessor.DRIVER_EVENT_HANDLER__RAID_MANAGER_FAILED_MESSAGE_KEY, "RAID manager operation failed:  {0}"},
        
        /*
         * File handler
         */
        {ResourceAccessor.FILE_HANDLER__FORMATTER_PATTERN_KEY, "{4} {5,date,MM/dd/yyyy HH:mm:ss} {6}{8}"},
        
        /*
         * Validation
         */
        {ResourceAccessor.ILLEGAL_VALUE_LESS_THAN_MESSAGE_KEY, "The value of {0} must not be less than {1}."},
        {ResourceAccessor.ILLEGAL_VALUE_EQUAL_TO_NULL_MESSAGE_KEY, "This value must not be null."},
        
        /*
         * Logger handler
         */
        {ResourceAccessor.LOGGER_HANDLER__ILLEGAL_LOGGER_LEVEL_MESSAGE_KEY, "The level of {0} must be a valid logger level."},
        
        /*
         * RAID group discovery/status changes
         */
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__GROUP_DISCOVERED__MESSAGE_KEY, "{0} RAID group \"{1}\", of type {2}, discovered with status {3}."},        
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_COMPLETE__MESSAGE_KEY, "{0} RAID group \"{1}\" {2} complete."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_PROGRESS__MESSAGE_KEY, "{0} RAID group \"{1}\" {2} {3} {4}%."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_STARTED_1__MESSAGE_KEY, "{0} RAID group \"{1}\" {2} started."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_STARTED_2__MESSAGE_KEY, "{0} RAID group \"{1}\" {2} started {3}%."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_STOPPED_1__MESSAGE_KEY, "{0} RAID group \"{1}\" {2} stopped {3}."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__GROUP_OPERATION_STOPPED_2__MESSAGE_KEY, "{0} RAID group \"{1}\" {2} stopped {3} {4}%."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__GROUP_RECONFIGURED__MESSAGE_KEY, "{0} RAID group \"{1}\" reconfigured from ({2}) to ({3})."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__GROUP_REMOVED__MESSAGE_KEY, "{0} RAID group \"{1}\" removed."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__GROUP_STATUS_CHANGED__MESSAGE_KEY, "{0} RAID group \"{1}\" status changed from {2} to {3}."},
     
        /*
         * RAID member status changes
         */
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__MEMBER_ADDED__MESSAGE_KEY, "{0} RAID group \"{1}\" member {2} added."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__MEMBER_OPERATION_COMPLETE__MESSAGE_KEY, "{0} RAID group \"{1}\" member {2} {3} complete."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__MEMBER_OPERATION_PROGRESS__MESSAGE_KEY, "{0} RAID group \"{1}\" member {2} {3} {4} {5}%."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__MEMBER_OPERATION_STARTED__MESSAGE_KEY, "{0} RAID group \"{1}\" member {2} {3} started {4}%"},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__MEMBER_OPERATION_STOPPED__MESSAGE_KEY, "{0} RAID group \"{1}\" member {2} {3} stopped {4} {5}%."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__MEMBER_REMOVED__MESSAGE_KEY, "{0} RAID group \"{1}\" member {2} removed."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__MEMBER_STATUS_CHANGED__MESSAGE_KEY, "{0} RAID group \"{1}\" member {2} status changed from {3} to {4}."},        
                    
        /*
         * RAID partition discovery/status changes
         */
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__PARTITION_DISCOVERED__MESSAGE_KEY, "{0} RAID group \"{1}\" partition {2} discovered."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__PARTITION_MAPPED__MESSAGE_KEY, "{0} RAID group \"{1}\" partition {2} mapped to {3}:{4}."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__PARTITION_REMOVED__MESSAGE_KEY, "{0} RAID group \"{1}\" partition {2} removed."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__PARTITION_RESIZED__MESSAGE_KEY, "{0} RAID group \"{1}\" partition {2} {3,choice,-1#reduced by|-1<enlarged by} {4} bytes."},
        {ResourceAccessor.LOGGER_RAID_EVENT_HANDLER__PARTITION_UNMAPPED__MESSAGE_KEY, "{0} RAID group \"{1}\" partition {2} unmapped from {3}:{4}."},
        
        /*
         * Mail handler
         */
        {ResourceAccessor.MAIL_HANDLER__FAILED_SENDING_MESSAGE_KEY, "Failed sending message:  {0}"},
        {ResourceAccessor.MAIL_HANDLER__FORMATTER_PATTERN_KEY, "{4} {5,date,MM/dd/yyyy HH:mm:ss} {6}{8}"},
        {ResourceAccessor.MAIL_HANDLER__ILLEGAL_MAIL_HOST_MESSAGE_KEY, "Illegal mail host:  {0}."},
        {ResourceAccessor.MAIL_HANDLER__ILLEGAL_TO_RECIPIENT_ADDRESSES_MESSAGE_KEY, "Illegal recipient addresses:  {0}."},
        {ResourceAccessor.MAIL_HANDLER__ILLEGAL_SENDER_ADDRESS_MESSAGE_KEY, "Illegal sender address:  {0}."},
        {ResourceAccessor.MAIL_HANDLER__UNKOWN_HOST_KEY, "Unknown host"},
        
        /*
         * Periodic mail handler
         */
        {ResourceAccessor.PERIODIC_MAIL_HANDLER__FAILED_QUEUING_RECORD_MESSAGE_KEY, "Failed queuing record:  {0}"},
        {ResourceAccessor.PERIODIC_MAIL_HANDLER__MESSAGE_BODY_HEADER_KEY, "This is a status message from {0}.{1}"
                + "Identifying information as well as the most recent entries {1}"
                + "from the event log appear below.{1}{1}********************  Unit Information  *********************"
                + "{1}{1}Host address: {0}{1}{1}********************  Event Log Entries  ********************{1}{1}{1}"},
        {ResourceAccessor.PERIODIC_MAIL_HANDLER__MESSAGE_SUBJECT_KEY, "An ATTO management event has occurred at {0}."},
        
        /*
         * System event handler
         */
        {ResourceAccessor.SYSTEM_EVENT_HANDLER__DEVICE_CONNECTED_MESSAGE_KEY, "Device connected:  {0}."},
        {ResourceAccessor.SYSTEM_EVENT_HANDLER__DEVICE_DISCONNECTED_MESSAGE_KEY, "Device disconnected:  {0}."}        
    };

    /**
     * (non-JavaDoc)
     *
     * @see java.util.ListResourceBundle#getContents()
     */
    @Override
    protected Object[][] getContents () {
        // ListResourceBundle calls this when it builds its key lookup, reading each inner array as
        // key at index 0 and value at index 1. A null key or value makes that load fail with a
        // NullPointerException. If two rows share a key, the later row wins. The static array is
        // returned as is, not as a copy, so every instance of this bundle reads the same rows.
        return m_contents;
    }

}
