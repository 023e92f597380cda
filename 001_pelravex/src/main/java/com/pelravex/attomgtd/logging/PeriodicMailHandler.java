package com.pelravex.attomgtd.logging;

import com.pelravex.attomgtd.configuration.ConfigurationException;
import com.pelravex.attomgtd.configuration.ConfigurationManager;
import com.pelravex.management.server.rmi.NotificationConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.mail.MessagingException;

/**
 * Formats the most recent log records in a single message that is emailed to a
 * user or distribution list via the Simple Mail Transfer Protocol (SMTP).  This
 * implementation supports immediate delivery of messages of a severity above a
 * configurable threshold and immediate, onDemand, messages.
 *
 * @see NotificationConfig
 * @see NotificationConfig.Email
 */
class PeriodicMailHandler extends Handler implements AttoHandler {
    /**
     * The local, virtual, machine single thread executor used to schedule
     * periodic tasks.
     */
    private static final ScheduledExecutorService EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                // Every handler instance shares this one thread, so send tasks, flushes and
                // periodic runs all execute one at a time, and a slow SMTP send delays every later
                // task.
                public Thread newThread(final Runnable r) {
                    return new Thread(r, "ATTO Email Thread");
                }
            });

    /**
     * The number of seconds between periodic tasks.  This delay can be
     * overridden via the com.pelravex.attomgtd.logging.PeriodicMailHandler
     * .delay property.
     */
    private static final int DELAY_PERIOD =
            Integer.getInteger(PeriodicMailHandler.class.getName() + ".delay",
                    900);

    /**
     * The number of seconds to wait for further log records once an immediate
     * record has been collected.
     */
    private static final int IMMEDIATE_DELAY = Integer.getInteger(
            PeriodicMailHandler.class.getName() + ".immediateDelay", 10);

    /**
     * The email subject template.  This is a Formatter compatible pattern that
     * includes an event name and a host name.  The %1$s in this pattern should
     * be replaced with a notification of the type of event that caused this
     * email to be sent.  The %2$s portion in this template should be filled
     * with a name which identifies the managed unit.
     */
    private static final String EMAIL_SUBJECT =
            "An %1$s event has occurred at %2$s.";

    /**
     * The email body template.  This is a Formatter compatible pattern that
     * includes an identifier for the entity that is sending the message (%1$s).
     */
    private static final String EMAIL_BODY_TEMPLATE =
            "This is a status message from %1$s.%nIdentifying information " +
                    "as well as the most recent entries%nfrom the event log " +
                    "appear below.%n%n********************     Unit " +
                    "Information     ********************%n%n" +
                    "Host address: %1$s%n%n" +
                    "********************     Event Log Entries    " +
                    "********************%n%n%n";

    //Instance Variables
    /**
     * The log record severity which constitutes immediate action.  Log records
     * with severities greater than or equal to the value returned will be
     * delivered immediately.
     */
    private final Level immediateLevel;

    /**
     * The set of LogRecords that have been published to this handler, but have
     * not yet been formatted and emailed.
     */
    private final BlockingQueue<LogRecord> messages;

    /**
     * The Formatter that will be used to generate the body of the email.
     */
    private final Formatter formatter;

    /**
     * The currently scheduled periodic task.
     */
    private ScheduledFuture periodicTask;

    /**
     * The type of event represented by this handler.  This event type is
     * passed to this object during construction.
     */
    private final String eventType;

    /**
     * The cached NotificationConfig instance used for generating the e-mail
     * messages.
     */
    private volatile NotificationConfig cachedConfig;

    /**
     * Constructs a mail handler for a particular type of event.
     *
     * @param immediate The log severity that will trigger the immediate
     * delivery of a buffered message.  This parameter may not be null.
     * @param eventType The event type label that identifies the occurrence of
     * this type of event.  This parameter may not be null or the empty String.
     */
    public PeriodicMailHandler(final Level immediate,
            final String eventType) {
        super();
        // Arguments are checked before any field is set or any task is scheduled, so a rejected
        // construction leaves nothing running on the shared thread.
        if (immediate == null) {
            throw new IllegalArgumentException("The level for an immediate task"
                    + " to be triggered cannot be null");
        } else if (eventType == null || "".equals(eventType)) {
            throw new IllegalArgumentException("The event type cannot be null "
                    + "or the empty string");
        }

        this.eventType = eventType;
        immediateLevel = immediate;
        messages = new LinkedBlockingQueue<LogRecord>();
        formatter = new LogFormatter("{0} {1} {2} {10}", false, null);
        setErrorManager(ErrorManager.getInstance());

        // The periodic run starts at construction even without a configuration; with the default
        // of 900 seconds, the first run is 15 minutes later, and until setConfiguration caches a
        // configuration each run returns and leaves the records queued.
        final Runnable task = new SendMailTask(null, false);
        periodicTask = EXECUTOR.scheduleAtFixedRate(task, DELAY_PERIOD,
                DELAY_PERIOD, TimeUnit.SECONDS);
    }

    /**
     * Publishes a log record to this handler.
     *
     * @param record The record to be formatted and emailed.  This parameter may
     * not be null.
     */
    public void publish(final LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }

        // The record is queued before the immediate task is scheduled, so that task's contains
        // check can find it.
        messages.offer(record);
        if (isImmediate(record)) {
            // If an earlier task has already drained this record, the new task returns without
            // sending, so a burst of immediate records yields one mail per drain.
            EXECUTOR.schedule(new SendMailTask(record, false), 0,
                    TimeUnit.SECONDS);
        } else if (periodicTask.isDone()) {
            periodicTask = EXECUTOR.scheduleAtFixedRate(new SendMailTask(null,
                    false), DELAY_PERIOD, DELAY_PERIOD, TimeUnit.SECONDS);
        }
    }

    /**
     * Determines whether this handler accepts records.  Only a level of OFF
     * disables this handler; per-recipient levels are applied when mailing.
     *
     * @param record The record in question.
     *
     * @return True unless this handler's level is OFF.
     */
    @Override
    public boolean isLoggable(final LogRecord record) {
        // Records of every level are accepted and queued, even FINEST; filtering by level happens
        // per recipient in isSendable.
        return getLevel() != Level.OFF;
    }

    /**
     * Flushes any buffered messages.  This method uses the EXECUTOR to call
     * into the SendMailTask.run() method--this ensures proper synchronization
     * within the Java memory model.
     */
    public void flush() {
        // The flush flag keeps the drain loop from waiting IMMEDIATE_DELAY, so the caller blocks
        // only for the sends themselves.
        final ScheduledFuture task = EXECUTOR.schedule(new
                SendMailTask(null, true), 0, TimeUnit.SECONDS);
        // Calling flush or close on the email thread itself would block forever, since the only
        // thread that could run this task is the one waiting for it.
        internalFlush(task);
    }

    /**
     * Waits for a flush task submitted to the EXECUTOR to complete.
     *
     * @param sf The task that was submitted to the EXECUTOR that will flush the
     * mail buffer for this handler.  This parameter cannot be null.
     */
    private void internalFlush(final ScheduledFuture sf) {
        try {
            // Failures go to the error manager rather than being thrown, so flush returns normally
            // either way.
            sf.get();
        } catch (InterruptedException ie) {
            this.reportError("The mail thread was interrupted while " +
                    "waiting for the flush task to complete", ie,
                    ErrorManager.FLUSH_FAILURE);
        } catch (ExecutionException ee) {
            this.reportError("The mail thread excountered an exception " +
                    "while waiting for the flush task to complete", ee,
                    ErrorManager.FLUSH_FAILURE);
        }
    }

    /**
     * Closes this handler, flushing all buffered messages and removing any
     * allocated resources.
     */
    public void close() throws SecurityException {
        // Flushing first, while cachedConfig is still set, lets buffered records go out; clearing
        // the configuration afterwards makes any later run return early.
        flush();
        // With false, a send that is already in progress is allowed to finish.
        periodicTask.cancel(false);
        cachedConfig = null;
    }

    /**
     * Returns the host name that is to be placed in the header of the message.
     *
     * @param config The configuration object for the outgoing notification.
     * This parameter cannot be null.
     *
     * @return The name of the host that is sending the message.  This is
     * either provided by the system administrator, or what Java's InetAddress
     * finds when it checks the local host.
     */
    private String getHostName(final NotificationConfig.Email config) {
        String hostAddr = config.getSenderAddress();
        // A configured sender address stands in for the host name in both subject and body; only
        // when it is null or empty is the local host looked up.
        if (hostAddr == null || hostAddr.equals("")) {
            try {
                hostAddr = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException uhe) {
                hostAddr = "Unknown Hostname";
                this.reportError("The hostname of this machine cannot be " +
                        "resolved", uhe, ErrorManager.GENERIC_FAILURE);
            }
        }
        return hostAddr;
    }

    /**
     * Determines whether the severity of a log record means that it should be
     * sent immediately.
     *
     * @param record The log record in command.  This parameter may not be null.
     *
     * @return True if the record has a severity level at or above the
     * immediate level.
     */
    private boolean isImmediate(final LogRecord record) {
        final int recordLevel = (record.getLevel()).intValue();
        // With an immediate level of SEVERE (1000), a WARNING record (900) waits for the periodic
        // run, while a SEVERE record is sent at once.
        return (recordLevel >= immediateLevel.intValue());
    }

    /**
     * Updates the configuration used by this handler.
     *
     * @param newConfig The new email configuration data.  This parameter may
     * not be null.
     */
    public void setConfiguration(final NotificationConfig newConfig)
            throws ConfigurationException {
        if (newConfig == null) {
            throw new IllegalArgumentException("The configuration object "
                    + "cannot be null");
        }

        //The email configuration is only validated while no configuration
        //has been cached yet.
        if (cachedConfig == null) {
            // A validation failure propagates before assignment, so a rejected first configuration
            // leaves cachedConfig null; once one is cached, later configurations replace it
            // without validation.
            ConfigurationManager.validateEmailConfiguration(newConfig
                    .getEmailConfiguration());
        }
        cachedConfig = newConfig;
    }

    /**
     * Generates a notification based on the supplied test message.
     *
     * @param config The configuration to be tested.  This parameter may not be
     * null.
     * @param message The test message that will be emailed.  This parameter may
     * not be null.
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

        final NotificationConfig.Email emailConfig = config
                .getEmailConfiguration();
        // A test sends synchronously on the caller's thread and never touches the queue or the
        // cached configuration.
        final MailService mailService = new MailService(emailConfig);
        final String hostName = getHostName(emailConfig);
        final String subject = String.format(EMAIL_SUBJECT, eventType,
                hostName);
        final String messageBodyHeader = String.format(EMAIL_BODY_TEMPLATE,
                hostName);

        final String[] recipients = emailConfig.getRecipientAddresses();
        final Level[] recipientLevels = emailConfig.getRecipientLevels();

        // One body per recipient; recipientLevels is indexed in step with recipients, so it must
        // be at least as long.
        final StringBuilder[] buffers = new StringBuilder[recipients.length];
        for (int i = 0; i < buffers.length; i++) {
            if (buffers[i] == null) {
                buffers[i] = new StringBuilder(1024);
            }

            if (isSendable(message, recipientLevels[i])) {
                // The header is added only before the first record that this recipient accepts.
                if (buffers[i].length() == 0) {
                    buffers[i].append(messageBodyHeader);
                }
                buffers[i].append(formatter.format(message));
            }
        }

        for (int j = 0; j < buffers.length; j++) {
            // Recipients whose level is above the test message's level receive no mail at all.
            if (buffers[j].length() > 0) {
                try {
                    mailService.sendMessage(recipients[j], subject, buffers[j]
                            .toString());
                } catch (MessagingException me) {
                    this.reportError("An error occurred sending an email to "
                            + "recipient(s): " + recipients[j], me,
                            ErrorManager.WRITE_FAILURE);
                }
            }
        }
    }

    /**
     * Determines whether the severity of a particular log record is sufficient
     * for delivery to a specified recipient.
     *
     * @param record The log record in question.  This parameter may not be
     * null.
     * @param recipientLevel The configured sensitivity for this email recipient
     * or recipient group.  This parameter may not be null.
     *
     * @return True if the record has a severity that should be sent to this
     * recipient.
     */
    private boolean isSendable(final LogRecord record, final Level
            recipientLevel) {
        final int recordLevel = (record.getLevel()).intValue();
        final int sensitivity = recipientLevel.intValue();
        // A WARNING record (900) goes to a recipient at INFO (800) but not to one at SEVERE
        // (1000).
        return (recordLevel >= sensitivity);
    }

    /**
     * The inner class used to generate the email message for a handler and
     * actually send the mail message.
     *
     * <p>
     * Instances are run on the single EXECUTOR thread, which is the only
     * thread that drains the message queue.
     */
    private final class SendMailTask implements Runnable {
        /**
         * The record at or above the immediate level that triggered this task,
         * or null for periodic and flush tasks.
         */
        private final LogRecord immediateRecord;

        /**
         * Whether this task was submitted to process buffered log records on
         * the mail handler's request.
         */
        private final boolean isFlush;

        /**
         * Constructs an instance of this Runnable object.
         *
         * @param record The LogRecord that was published to a handler.  This
         * parameter may be null.
         * @param flush Whether this task was submitted by a flush request.
         */
        public SendMailTask(final LogRecord record, final boolean flush) {
            super();
            immediateRecord = record;
            isFlush = flush;
        }

        /**
         * Generates an email message based on the data buffered within the
         * parent PeriodicMailHandler.
         */
        public void run() {
            //If there are no records for any recipient ignore the request.
            if (messages.isEmpty()) {
                return;
            } else if (!(immediateRecord == null || messages
                    .contains(immediateRecord))) {
                return;
            }

            //If we have no configuration NOW, let the next request handle
            //this.
            if (cachedConfig == null) {
                return;
            }
            final NotificationConfig.Email config = cachedConfig
                    .getEmailConfiguration();
            if (config == null) {
                return;
            }

            // The configuration is read once per run, so a setConfiguration call during the drain
            // takes effect on the next run.
            final String[] recipients = config.getRecipientAddresses();
            final Level[] recipientLevels = config.getRecipientLevels();
            final String hostName = getHostName(config);
            final String messageBodyHeader = String.format(EMAIL_BODY_TEMPLATE,
                    hostName);
            final String subject = String.format(EMAIL_SUBJECT, eventType,
                    hostName);
            final MailService mailService = new MailService(config);

            final StringBuilder[] mailBodies = new StringBuilder[recipients
                    .length];
            LogRecord record = null;
            try {
                //If there is a pending immediate task, the log record is
                //probably in the queue so this while task is just looping to
                //strip it out.  However, if there is no pending immediate task
                //this loop should grab as many log records as possible to send
                //out in the current e-mail update.
                long delay = 0;
                while (true) {
                    // The first poll never waits; once an immediate record has been taken, each
                    // later poll waits up to IMMEDIATE_DELAY (10 s by default), so the drain ends
                    // only after that much quiet and a steady stream of records keeps extending
                    // it.
                    if ((record = messages.poll(delay, TimeUnit.SECONDS)) == null) {
                        break;
                    }

                    // Only this thread drains the queue, so the non-empty check above guarantees
                    // at least one record here, and every body is therefore created before the
                    // send loop reads it.
                    for (int i = 0; i < mailBodies.length; i++) {
                        if (mailBodies[i] == null) {
                            mailBodies[i] = new StringBuilder(2048);
                        }
                        if (isSendable(record, recipientLevels[i])) {
                            //If the buffer for this recipient is empty, add
                            //the header.
                            if (mailBodies[i].length() == 0) {
                                mailBodies[i].append(messageBodyHeader);
                            }
                            mailBodies[i].append(formatter.format(record));
                        }
                    }

                    //Once an immediate record has been collected, wait for
                    //further records on each following poll so that they are
                    //sent together.
                    if (isImmediate(record) && !isFlush) {
                        delay = IMMEDIATE_DELAY;
                    }
                }
            } catch (InterruptedException ie) {
                // Records collected before the interrupt are still sent below; any that remain
                // stay queued for the next run.
                PeriodicMailHandler.this.reportError("The mail handler thread " +
                        "was interrupted while waiting for log records.", ie, ErrorManager.GENERIC_FAILURE);
            }

            //Send one message to each recipient with buffered records.
            for (int i = 0; i < mailBodies.length; i++) {
                if (mailBodies[i].length() > 0) {
                    try {
                        mailService.sendMessage(recipients[i], subject,
                                mailBodies[i].toString());
                    } catch (MessagingException me) {
                        // The failed records have already been removed from the queue, so they are
                        // not retried.
                        PeriodicMailHandler.this.reportError("An error occurred sending an email to "
                                + "recipient(s): " + recipients[i], me, ErrorManager.WRITE_FAILURE);
                    }
                }
            }
        }
    }
}
