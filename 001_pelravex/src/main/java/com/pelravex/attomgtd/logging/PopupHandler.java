package com.pelravex.attomgtd.logging;

import com.pelravex.attomgtd.configuration.ConfigurationException;
import com.pelravex.attomgtd.configuration.ConfigurationManager;
import com.pelravex.attomgtd.desktop.Desktop;
import com.pelravex.attomgtd.desktop.DesktopException;
import com.pelravex.attomgtd.state.NotificationServiceState;
import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.service.notification.NotificationEvent;
import com.pelravex.service.notification.NotificationService;
import com.pelravex.service.notification.VisualAlertEvent;

import java.io.IOException;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Implements the producing a popup within the Java virtual machine when a low
 * frequency event requires rapid operator response.
 */
class PopupHandler extends Handler implements AttoHandler {
    //Class Constants
    /**
     * The pattern used to create the title of the visual alert.
     */
    private static final String TITLE_PATTERN = "ATTO ConfigTool Service";

    //Instance Variables
    /**
     * The formatter used to create the visual alert message.
     */
    private final Formatter formatter;

    /**
     * The formatter used to create simpler visual alert messages when
     * no logger is identified.
     */
    private final Formatter formatter2;

    /**
     * The label for the top of the popup window.
     */
    private final String title;

    /**
     * The notification service applet that shows the visual alerts.
     */
    private final NotificationService service;

    /**
     * Constructs this handler.
     *
     * @param eventType Identifies this event to the user.
     * @param service The service that provides visual alerts to the attached
     * web interfaces.  This parameter may not be null.
     */
    public PopupHandler(final String eventType,
            final NotificationService service) {
        super();
        // Only the empty string is rejected here.
        if ("".equals(eventType)) {
            throw new IllegalArgumentException("The event type cannot be null "
                    + "or the empty string.");
        } else if (service == null) {
            throw new IllegalArgumentException("The NotificationService "
                    + "instance cannot be null.");
        }

        this.service = service;
        title = String.format(TITLE_PATTERN, eventType);
        // The longer format includes the logger name; formatter2 leaves it out for records that
        // have none.
        String formatString = "{1}{10}{10}{11}:{10}{2}";
        formatter = new LogFormatter(formatString, false, null);
        String fmtString = "{1}{10}{10}{2}";
        formatter2 = new LogFormatter(fmtString, false, null);
        setErrorManager(ErrorManager.getInstance());
    }

    /**
     * Generates a visual alert based on the contents of the record.  The method
     * first checks that the record is of a level which should show a popup.  If
     * so, the alert is sent to the notification service when it is alive, and
     * otherwise shown as a desktop message dialog.
     *
     * @param record The log record which will be examined for display in the
     * popup message window.  This parameter may not be null.
     */
    public void publish(final LogRecord record) {
        // Handler.isLoggable rejects records below this handler's level and all records once the
        // level is OFF, which is how close and an unset visual level silence popups.
        if (!isLoggable(record)) {
            return;
        }

        //Format according to if there is a logger name or if we should use
        //the shorter version.
        final String loggerName = record.getLoggerName();
        String message = null;
        // A null or empty logger name selects the shorter format.
        if (loggerName == null || "".equals(loggerName)) {
            message = formatter2.format(record);
        } else {
            message = formatter.format(record);
        }
        // The popup is produced on the thread that logged the record.
        producePopup(title, message, record.getLevel());
    }

    /**
     * Flushing the handler has no effect on a popup handler because no data is
     * buffered.
     */
    public void flush() {
        //Don't need to do anything.
    }

    /**
     * Closes this handler for further use.  Subsequent calls to the publish()
     * method will be unsuccessful.
     */
    public void close() throws SecurityException {
        // The handler is not otherwise torn down; a later setConfiguration with a valid visual
        // level turns popups back on.
        setLevel(Level.OFF);
    }

    /**
     * Shows a popup window indicating that the user needs aid.
     *
     * @param title The label for the top of the popup window.
     * @param message The text for the popup window.
     * @param level Identifies the priority of the visual alert.
     */
    private void producePopup(final String title, final String message,
            final Level level) {
        // The notification service is preferred while it is alive; otherwise the alert falls back
        // to a desktop message dialog.
        if (NotificationServiceState.getInstance().isNotificationServiceAlive
                ()) {
            final VisualAlertEvent.VisualAlertLevel eventLevel =
                    VisualAlertEvent.translateLevel(level);
            final NotificationEvent visualEvent = new VisualAlertEvent(title,
                    message, eventLevel);
            try {
                service.sendNotificationEvent(visualEvent);
            } catch (IOException ioe) {
                // Delivery failures are reported to the error manager rather than being thrown to
                // the logging caller.
                this.reportError("An error occurred sending the visual alert "
                        + "event to the Notification Service applet", ioe,
                        ErrorManager.WRITE_FAILURE);
            }
        } else {
            final Desktop desktop = Desktop.getInstance();
            try {
                desktop.showMessageDialog(message, title,
                        Desktop.translateLevel(level));
            } catch (DesktopException de) {
                this.reportError("An error occurred producing a visual alert "
                        + "via the legacy methods", de, ErrorManager
                        .WRITE_FAILURE);
            }
        }
    }

    /**
     * Updates the level of this handler from the supplied configuration.
     *
     * @param newConfig The new configuration data.  This parameter may not be
     * null.
     */
    public void setConfiguration(final NotificationConfig newConfig) throws
            ConfigurationException {
        if (newConfig == null) {
            throw new IllegalArgumentException("The configuration object "
                    + "cannot be null");
        }

        final Level visualLevel = newConfig.getVisualLevel();
        if (visualLevel == null) {
            // A missing visual level disables popups without raising an error.
            setLevel(Level.OFF);
        } else if (!ConfigurationManager.validateLevel(visualLevel)) {
            // The level is switched to OFF before throwing, so the handler never keeps an earlier
            // level after a rejected configuration.
            setLevel(Level.OFF);
            throw new ConfigurationException("Invalid audible level setting: "
                    + visualLevel);
        } else {
            setLevel(visualLevel);
        }
    }

    /**
     * Generates a notification based on the supplied test message.
     *
     * @param config The configuration to be tested.  This parameter may not be
     * null.
     * @param message The test message that will be displayed.  This parameter
     * may not be null.
     *
     * @exception IllegalArgumentException Thrown if either the config parameter
     * or the message parameter is null.
     */
    public void testConfiguration(final NotificationConfig config, final
    LogRecord message) {
        if (config == null) {
            throw new IllegalArgumentException("The configuration object "
                    + "cannot be null");
        } else if (message == null) {
            throw new IllegalArgumentException("The test message cannot be "
                    + "null");
        }

        // The test compares against the configuration being tested, not against this handler's
        // current level, and always uses the shorter format.
        final Level level = config.getVisualLevel();
        // A WARNING test message (900) pops up under a visual level of INFO (800) but not under
        // SEVERE (1000).
        if (level != null && message.getLevel().intValue() >= level.intValue()) {
            producePopup(title, formatter2.format(message), message
                    .getLevel());
        }
    }
}
