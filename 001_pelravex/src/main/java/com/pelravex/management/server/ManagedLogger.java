package com.pelravex.management.server;

import com.pelravex.management.server.handlers.BeepHandler;
import com.pelravex.management.server.handlers.DialogHandler;
import com.pelravex.management.server.handlers.FileHandler;
import com.pelravex.management.server.handlers.PeriodicMailHandler;
import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.management.server.util.ExceptionHandler;
import com.pelravex.management.server.util.concurrent.NamedThreadFactory;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Custom {@code Logger} used by {@code ManagementServer}.  This logger allows
 * management of the handlers.
 * 
 */
public final class ManagedLogger
        extends Logger
{

    /**
     *  Default duration, in seconds, of an attention tone.
     */
    private static final int BEEP_HANDLER__DURATION_SECONDS_DEFAULT = 5;

    /**
     * Asynchronous task for adding handlers in worker thread context. External
     * callers use {@code ManagedLogger.addHandler()} method which publishes
     * this task via the {@code ManagedLogger.m_executorService} enabling add to
     * occur in an alternate thread context.
     * 
     */
    private final class AddHandlerTask
            implements Callable<Object>
    {
    
        /**
         * Immutable handler object.
         */
        private final Handler m_handler;

        /**
         * Constructs a new add handler task instance with a specific immutable
         * handler object.
         * 
         * @param handler
         *            new handler to assign to this task.  This cannot be
         *            {@code null}.
         */
        public AddHandlerTask(final Handler handler)
        {
        
            // Assure validity of external arguments.
            assert (null != handler) : "Precondition:  null handler.";

            m_handler = handler;
        
        }

        /* (non-Javadoc)
         * @see java.util.concurrent.Callable#call()
         */
        public Object call()
                throws Exception
        {
        
            // Calls Logger.addHandler directly. This class's addHandler() would queue another task
            // on the single worker and then wait for it from that same worker, so it would never
            // return.
            ManagedLogger.super.addHandler(m_handler);
            return null;
        
        }

    }

    /**
     * Asynchronous task for configuring handlers in worker thread context.
     * External callers use {@code ManagedLogger.configure()} method which
     * publishes this task via the {@code ManagedLogger.m_executorService}
     * enabling configuration to occur in an alternate thread context.
     * 
     */
    private final class ConfigureTask
            implements Callable<Object>
    {
    
        /**
         * Immutable server setup instance used for configuration.
         */
        final NotificationConfig m_configuration;

        /**
         * Immutable exception handler used for error condition notification
         * during execution.
         */
        final ExceptionHandler<IllegalArgumentException> m_exceptionHandler;

        /**
         * Constructs a new configure task instance associated with a specific
         * server configuration instance to be used for configuring the managed
         * logger's handlers and an exception handler to be used for any
         * configuration errors that occur during execution.
         * 
         * @param configuration
         *            new server notification configuration instance to employ
         *            for configuring logger's handlers.  This cannot be
         *            {@code null}.
         * @param exceptionHandler
         *            new exception handler for handling any exceptions that
         *            occur during task execution.  This cannot be {@code null}.
         */
        public ConfigureTask(
                final NotificationConfig configuration,
                final ExceptionHandler<IllegalArgumentException>
                        exceptionHandler)
        {
        
            // Assure validity of external arguments.
            assert (null != configuration) :
                    "Precondition:  Null configuration.";
        
            m_configuration = configuration;
        
            // Assure validity of external arguments.
            assert (null != exceptionHandler) :
                    "Precondition:  Null exception handler.";
        
            m_exceptionHandler = exceptionHandler;
        
        }

        /* (non-Javadoc)
         * @see java.util.concurrent.Callable#call()
         */
        public Object call()
                throws Exception
        {
        
            // config() ends in the overridden log(LogRecord), which only queues the record. The
            // record is therefore published after this task finishes, to the handlers installed
            // below rather than to the ones removed here.
            config(ResourceAccessor.RESOURCES.getString(
                    ResourceAccessor.MANAGED_LOGGER__CONFIGURING_MESSAGE_KEY));
        
            // Clean slate on handlers; already running in the worker thread.
            m_removeAllHandlersTask.call();
            // Managed handlers go first, then the vda logger's. The file handler is the only one
            // attached to both, so after these two calls neither logger holds a handler from the
            // previous configuration.
            m_vdaLogger.removeAllHandlers();
        
            /*
             * Audible handler configuration.
             */
        
            try
            {
        
                // Each notification type has its own try block. An IllegalArgumentException in one
                // is reported through m_exceptionHandler, and the remaining types are still
                // configured. Since every handler was removed above, a failed type ends up with no
                // handler at all. A null or OFF level also means no handler of that type.
                final Level level = m_configuration.getAudibleLevel();
        
                if (null != level && Level.OFF != level)
                {
        
                    /*
                     * Add audible handler to logger.  The notification duration
                     * will default.
                     */
                    ManagedLogger.super.addHandler(new BeepHandler(
                            BEEP_HANDLER__DURATION_SECONDS_DEFAULT, level));
        
                }
        
            }
            catch (IllegalArgumentException exception)
            {
        
                // The cause is wrapped in a localized message naming the failed type, and "{0}"
                // receives the cause's own localized message. If handle() throws, the rest of this
                // task is skipped and configure() rethrows that exception in the caller's thread.
                m_exceptionHandler.handle(new IllegalArgumentException(
                        ResourceAccessor.RESOURCES.getFormattedMessage(ResourceAccessor.
                                MANAGED_LOGGER__ILLEGAL_AUDIBLE_HANDLER_CONFIGURATION_MESSAGE_KEY,
                                exception.getLocalizedMessage()), exception));
        
            }
        
            /*
             * Email handler configuration.
             */
        
            try
            {
        
                final NotificationConfig.Email email =
                        m_configuration.getEmailConfiguration();
        
                if (null != email)
                {
        
                    /*
                     * Acquire target email recipient addresses and see if
                     * email notification is desired.
                     */
                    final String[] recipientAddresses = email.getRecipientAddresses();
                    // No email section, a null recipient array or an empty one all add no mail
                    // handlers.
                    if (null != recipientAddresses)
                    {
        
                        /*
                         * Attempt to acquire remaining email configuration
                         * settings.
                         */
                        final String serverAddress = email.getServerAddress();
                        final char[] password = email.getUserPassword();
                        final String userName = email.getUserName();
                        final String fromAddress = email.getSenderAddress();
                        final Level[] recipientLevels = email.getRecipientLevels();
        
                        /*
                         * Loop instantiating email-based notification handlers
                         * for each target recipient.  Before attempting to
                         * instantiate the handler, check to see if level is
                         * non-null and not set to OFF.
                         */
                        for (int index = 0; index < recipientAddresses.length; ++index)
                        {
        
                            // Levels are matched to recipients by position. A recipient whose
                            // level is null or OFF gets no handler, while the others still get
                            // theirs.
                            final Level level = recipientLevels[index];
                            if (null != level && Level.OFF != level)
                            {
        
                                // One handler is added per recipient. All share the server, sender
                                // and credentials, and each gets the period default of 900 and
                                // SEVERE as its immediate level. A non-null userName is handed to
                                // each handler as a fresh array; a null one is passed as null.
                                ManagedLogger.super.addHandler(
                                        new PeriodicMailHandler(
                                                PERIODIC_MAILER_HANDLER__PERIOD_DEFAULT,
                                                PERIODIC_MAIL_HANDLER__IMMEDIATE_LEVEL_DEFAULT,
                                                serverAddress,
                                                (null != userName) ? userName.toCharArray() : null,
                                                password,
                                                fromAddress,
                                                recipientAddresses[index],
                                                level));
        
                            }
        
                        }
        
                    }
        
                }
        
            }
            catch (IllegalArgumentException exception)
            {
        
                m_exceptionHandler.handle(new IllegalArgumentException(
                        ResourceAccessor.RESOURCES.getFormattedMessage(ResourceAccessor.
                                MANAGED_LOGGER__ILLEGAL_EMAIL_HANDLER_CONFIGURATION_MESSAGE_KEY,
                                exception.getLocalizedMessage()), exception));
        
            }
        
            /*
             * Log handler configuration.
             */
        
            try
            {
        
                final NotificationConfig.Log notification =
                        m_configuration.getLogConfiguration();
        
                if (null != notification)
                {
        
                    final Level level = notification.getLevel();
        
                    if (null != level && Level.OFF != level)
                    {
        
                        /*
                         * Get specification of log output file name and insert
                         * "%g" before the extension (or append it when there is
                         * no extension) as the log generation placeholder.
                         */
                        String pattern = notification.getFile();
                        final int iExtension = pattern.lastIndexOf('.');
                        // Only the last dot counts. For example, "server.log" becomes
                        // "server%g.log", "a.b.log" becomes "a.b%g.log" and "server" becomes
                        // "server%g".
                        pattern =
                                (iExtension >= 0) ?
                                        pattern.substring(0, iExtension) + "%g" +
                                                pattern.substring(iExtension) :
                                        pattern + "%g";
        
                        try
                        {
        
                            final FileHandler handler = new FileHandler(
                                    pattern,
                                    notification.getLimit().intValue(),
                                    2,
                                    true,
                                    level);
        
                            // Add to both loggers.
                            ManagedLogger.super.addHandler(handler);
                            // The same FileHandler instance serves both loggers, so the vda
                            // logger's records land in the same file. On reconfiguration it is
                            // detached from both by the two removals at the top of call().
                            m_vdaLogger.addHandler(handler);
        
                        }
                        catch (final IOException exception)
                        {
                            // Converting the IOException keeps it inside this section's catch. An
                            // unopenable file is then reported like any other illegal log setting
                            // instead of ending the whole task.
                            throw new IllegalArgumentException(
                                    exception.getLocalizedMessage(), exception);
                        }
        
                    }
        
                }
        
            }
            catch (IllegalArgumentException exception)
            {
        
                m_exceptionHandler.handle(new IllegalArgumentException(
                        ResourceAccessor.RESOURCES.getFormattedMessage(ResourceAccessor.
                                MANAGED_LOGGER__ILLEGAL_LOG_HANDLER_CONFIGURATION_MESSAGE_KEY,
                                exception.getLocalizedMessage()), exception));
        
            }
        
            /*
             * Visual handler configuration.
             */
        
            try
            {
        
                final Level level = m_configuration.getVisualLevel();
        
                if (null != level && Level.OFF != level)
                {
        
                    ManagedLogger.super.addHandler(new DialogHandler(level));
        
                }
        
            }
            catch (IllegalArgumentException exception)
            {
        
                m_exceptionHandler.handle(new IllegalArgumentException(
                        ResourceAccessor.RESOURCES.getFormattedMessage(ResourceAccessor.
                                MANAGED_LOGGER__ILLEGAL_VISUAL_HANDLER_CONFIGURATION_MESSAGE_KEY,
                                exception.getLocalizedMessage()), exception));
        
            }
        
            return null;
        
        }

    }

    /**
     * Asynchronous task for logging in worker thread context. External
     * callers use {@code ManagedLogger.log()} method which publishes this
     * task via the {@code ManagedLogger.m_executorService} enabling the
     * logging processing to occur in an alternate thread context.
     * 
     */
    private final class LogTask
            implements Runnable
    {
        
        /**
         * Immutable record to log.
         */
        private final LogRecord m_record;

        /**
         * Constructs a new log task instance associated with a specific
         * {@code LogRecord} that is to be published to this logger's
         * handlers.
         * 
         * @param record
         *            new immutable record to assign to this task.  This cannot
         *            be {@code null}.
         */
        public LogTask(final LogRecord record)
        {
        
            // Assure validity of external arguments.
            assert (null != record) : "Precondition:  Null record.";
        
            m_record = record;
        
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
        
            // Runs on the worker, so publishing never overlaps a handler change made by the other
            // tasks. It calls Logger.log directly because the override would only queue the record
            // again.
            ManagedLogger.super.log(m_record);
        
        }

    }

    /**
     * Private custom {@code Logger} to handle logging of managed handler
     * activity.  This implementation asynchronously handles processing of the
     * logging through the worker thread by posting tasks to the managed
     * loggers' executor service.
     * 
     */
    private final class VDALogger
            extends Logger
    {

        /**
         * Asynchronous task for logging in worker thread context. External
         * callers use {@code VDALogger.log()} method which publishes this
         * task via the {@code ManagedLogger.m_executorService} enabling the
         * logging processing by the {@code ManagedLogger} to occur in an
         * alternate thread context.
         * 
         */
        private final class LogTask
                implements Runnable
        {

            /**
             * Immutable record to log.
             */
            private final LogRecord m_record;

            /**
             * Constructs a new log task instance associated with a specific
             * {@code LogRecord} that is to be published to this logger's
             * handlers.
             * 
             * @param record
             *            new immutable record to assign to this task.  This
             *            cannot be {@code null}.
             */
            public LogTask(final LogRecord record)
            {
            
                // Assure validity of external arguments.
                assert (null != record) : "Precondition:  Null record.";
            
                m_record = record;
            
            }

            /* (non-Javadoc)
             * @see java.lang.Runnable#run()
             */
            public void run()
            {
            
                // Calls Logger.log directly; the overridden log() would only queue the record
                // again.
                VDALogger.super.log(m_record);
            
            }

        }

        /**
         * Constructs a custom logger for logging managed handler activity.
         * 
         * @param name
         *            name of the logger.
         */
        protected VDALogger(final String name)
        {
        
            super(name, null);
        
            // Records are not passed to parent loggers' handlers. They reach only handlers added
            // here, which ConfigureTask limits to the file handler.
            setUseParentHandlers(false);
            // Every level passes this logger's own check, so each record is queued.
            setLevel(Level.ALL);
        
        }

        /* (non-Javadoc)
         * @see java.util.logging.Logger#log(java.util.logging.LogRecord)
         */
        @Override
        public void log(final LogRecord record)
        {
        
            // The record is queued on the ManagedLogger's single worker rather than a thread of
            // its own. This orders it with the managed logger's records and handler changes.
            if (isLoggable(record.getLevel()))
            {
        
                /*
                 * Handle processing of log event in worker thread context
                 * associated with the managed logger.
                 */
                m_executorService.execute(new LogTask(record));
        
            }
        
        }

        /**
         * Removes and closes all handlers of this logger.
         * 
         * @throws SecurityException if a handler cannot be removed.
         */
        public void removeAllHandlers()
                throws SecurityException
        {
        
            // The returned array does not change as handlers are removed, so iterating it while
            // removing is fine. This runs from ConfigureTask on the worker, where this logger's
            // LogTasks also run, so no record is published between a handler's removal and its
            // close.
            final Handler[] handlers = getHandlers();
            for (final Handler handler : handlers)
            {
        
                removeHandler(handler);
                handler.close();
        
            }
        
        }

    }

    /**
     * Task which removes and closes all handlers in worker thread context.
     * External callers use {@code ManagedLogger.removeAllHandlers()} method
     * which publishes this task via the {@code ManagedLogger.m_executorService}
     * enabling the removal to occur in an alternate thread context.
     * 
     */
    private final class RemoveAllHandlersTask
            implements Callable<Object>
    {

        /**
         * Holds no state, so one instance is shared and resubmitted by removeAllHandlers() and
         * called directly by ConfigureTask.
         */
        public Object call()
                throws Exception
        {
        
            final Handler[] handlers = ManagedLogger.super.getHandlers();
            for (final Handler handler : handlers)
            {
        
                ManagedLogger.super.removeHandler(handler);
                // Each handler is closed only after it is detached. Both steps run on the worker,
                // so no queued LogTask can publish to it in between.
                handler.close();
        
            }
        
            return null;
        
        }

    }

    /**
     * Private task for removing specific managed handler in worker thread
     * context.  External callers use {@code ManagedLogger.removeHandler()}
     * method which publishes this task via the
     * {@code ManagedLogger.m_executorService} enabling removal to occur in an
     * alternate thread context.
     * 
     */
    private final class RemoveHandlerTask
            implements Callable<Object>
    {
    
        /**
         * Immutable handler to remove.
         */
        private final Handler m_handler;

        /**
         * Constructs a new handler to remove from managed logger.
         * 
         * @param handler
         *            new handler to assign to this task.  This cannot be
         *            {@code null}.
         */
        public RemoveHandlerTask(final Handler handler)
        {
        
            // Assure validity of external arguments.
            assert (null != handler) :
                    "Precondition:  Null handler.";
        
            m_handler = handler;
        
        }

        /* (non-Javadoc)
         * @see java.util.concurrent.Callable#call()
         */
        public Object call()
                throws Exception
        {
        
            // Logger.removeHandler returns silently for a null or unregistered handler, and the
            // task then completes normally. Unlike removeAllHandlers(), the handler is not closed.
            ManagedLogger.super.removeHandler(m_handler);
            return null;
        
        }

    }

    /**
     * Holder for the {@code ManagedLogger} singleton enabling lazy loading.
     * 
     */
    private static final class Singleton
    {
    
        /**
         * Singleton instance.
         */
        private static final ManagedLogger INSTANCE =
                new ManagedLogger(ManagementServer.class.getName());
    
    }

    /**
     * Default email handler immediate logging level.
     */
    private static final Level PERIODIC_MAIL_HANDLER__IMMEDIATE_LEVEL_DEFAULT =
            Level.SEVERE;

    /**
     * Default email handler period.
     */
    private static final int PERIODIC_MAILER_HANDLER__PERIOD_DEFAULT = 900;

    /**
     * Asynchronous per instance executor service used for handling most
     * processing requests related to the managed handlers.  Given only one
     * instance exists, only one thread is needed for serialized execution.
     */
    private final ExecutorService m_executorService =
            Executors.newSingleThreadExecutor(
                    new NamedThreadFactory("ManagedLoggerWorker"));

    /**
     * Task used to remove all managed handlers.
     */
    private final RemoveAllHandlersTask m_removeAllHandlersTask =
            new RemoveAllHandlersTask();

    /**
     * Custom logger for logging of state changes related to managed handlers.
     */
    private final VDALogger m_vdaLogger;

    /**
     * Registering with the LogManager makes Logger.getLogger() with the ManagementServer class
     * name return this instance.
     */
    static
    {

        final LogManager manager = LogManager.getLogManager();

        final ManagedLogger instance = getInstance();
        // Registration happens only when no logger of that name exists yet. Otherwise a message
        // goes to stderr and neither logger is registered, though getInstance() still returns this
        // instance.
        if (null == manager.getLogger(instance.getName()))
        {

            manager.addLogger(instance);
            // The vda logger is registered only together with the managed logger.
            manager.addLogger(instance.m_vdaLogger);

        }
        else
        {
            System.err.println("ManagementServer logger already " +
                    "registered with log manager.");
        }

    }

    /**
     * Constructs a new managed server logger without a resource bundle.
     * 
     * @param name
     *            new name of the logger.  This cannot be {@code null}.
     */
    private ManagedLogger(final String name)
    {

        this(name, null);

    }

    /**
     * Constructs a new managed server logger bound to a specific resource
     * bundle name providing access to resources associated with this logger.
     * 
     * @param name
     *            new name of the logger.  This cannot be {@code null}.
     * @param bundleName
     *            new name of resource bundle associated with the logger.  This
     *            may be {@code null}.
     */
    private ManagedLogger(final String name, final String bundleName)
    {

        super(name, bundleName);

        // The name is the managed logger's name with ".vda" appended, e.g.
        // "com.pelravex.management.server.ManagementServer.vda".
        m_vdaLogger = new VDALogger(name + ".vda");

        // Records are published only by this logger's managed handlers, never passed on to parent
        // loggers.
        setUseParentHandlers(false);

    }

    /**
     * <p>
     * Gets the singleton managed logger instance.
     * </p>
     *
     * @return logger instance associated with class.
     */
    public static ManagedLogger getInstance()
    {

        // Reading the field loads the holder class. The first read, made by the static
        // initializer, constructs the logger and its executor.
        return Singleton.INSTANCE;

    }

    /* (non-Javadoc)
     * @see java.util.logging.Logger#addHandler(java.util.logging.Handler)
     */
    @Override
    public void addHandler(final Handler handler)
            throws SecurityException
    {

        final Future<Object> future =
                m_executorService.submit(new AddHandlerTask(handler));
        // Blocks until the worker has attached the handler, so it receives every record logged
        // after this returns. This must not be called from the worker thread, e.g. from a
        // handler's publish(): the task would queue behind the current one and the wait would
        // never end. The same holds for configure() and both remove methods.
        getExecutionResult(future);

    }

    /**
     * Configures the managed logger's handlers based upon the provided
     * {@code NotificationConfig} instance.  All existing handlers are removed
     * first.
     * 
     * @param configuration
     *            immutable configuration information for setting up the
     *            handlers associated with the managed logger.  This cannot
     *            be {@code null}.
     * @param exceptionHandler
     *            exception handler for handling any configuration errors
     *            occurring while attempting to activate the handlers for the
     *            logger.  This cannot be {@code null}.
     * @throws IllegalArgumentException if the configuration task fails with
     *             this exception.
     */
    public void configure(
            final NotificationConfig configuration,
            final ExceptionHandler<IllegalArgumentException>
                    exceptionHandler)
            throws IllegalArgumentException
    {

        final Future<Object> future = m_executorService.submit(
                new ConfigureTask(configuration, exceptionHandler));
        // Blocks until configuration is done. Errors within one handler type go to
        // exceptionHandler; this method throws only what escapes ConfigureTask, such as an
        // exception thrown by exceptionHandler itself.
        getExecutionResult(future);

    }

    /* (non-Javadoc)
     * @see java.util.logging.Logger#log(java.util.logging.LogRecord)
     */
    @Override
    public void log(final LogRecord record)
    {

        // The level check runs in the caller's thread, so filtered records are never queued.
        // execute() does not wait. With one worker, records are published in the order logged and
        // after any handler change submitted before them, so a record logged after configure()
        // returns reaches the new handlers.
        if (isLoggable(record.getLevel()))
        {

            /*
             * Log only if log level is satisfied.  Also handle in worker
             * thread context.
             */
            m_executorService.execute(new LogTask(record));

        }

    }
    
    /**
     * Removes and closes all handlers of this logger in worker thread context.
     * 
     * @throws SecurityException if a handler cannot be removed.
     */
    public void removeAllHandlers()
            throws SecurityException
    {
    
        // Reuses the single stateless task instance that ConfigureTask also calls.
        final Future<Object> future =
                m_executorService.submit(m_removeAllHandlersTask);
        getExecutionResult(future);
    
    }

    /* (non-Javadoc)
     * @see java.util.logging.Logger#removeHandler(java.util.logging.Handler)
     */
    @Override
    public void removeHandler(final Handler handler)
            throws SecurityException
    {

        final Future<Object> future =
                m_executorService.submit(new RemoveHandlerTask(
                        handler));
        getExecutionResult(future);

    }

    /**
     * Retrieves the result of task execution associated with a future created
     * via a submission to the object's {@code ExecutorService}.  All
     * {@code InterruptedException} exceptions are handled internally by
     * retrying the retrieval of results.  The method handles any failed
     * execution by throwing a {@code RuntimeException}, {@code Error}, or an
     * {@code UndeclaredThrowableException} depending upon the nature of the
     * cause.
     * 
     * @param <T>
     *          type of result to be returned from future's execution.
     * @param future
     *          future supporting the execution.  This cannot be {@code null}.
     * @return generic execution result.
     * @throws RuntimeException if execution of the underlying task fails and
     *             cause is a {@code RuntimeException}.
     * @throws Error if execution of the underlying task fails and cause is an
     *             {@code Error}.
     * @throws UndeclaredThrowableException in all other cases.
     */
    private <T> T getExecutionResult(final Future<T> future)
            throws RuntimeException
    {

        /*
         * Continue to retry retrieval, even upon interruption.  Eventually,
         * the retrieval will be obtained.
         */
        for (;;)
        {

            try
            {

                return future.get();

            }
            catch (InterruptedException exception)
            {

                /*
                 * Interruption is ignored; retry until the work is
                 * completed.
                 */

            }
            catch (ExecutionException exception)
            {

                /*
                 * Handle execution error.
                 */
                final Throwable cause = exception.getCause();
                // RuntimeException and Error are rethrown unwrapped. An IllegalArgumentException
                // from ConfigureTask or a SecurityException from a handler change therefore
                // reaches the caller as the same object.
                if (cause instanceof RuntimeException)
                {

                    final RuntimeException wrappedException =
                            (RuntimeException)cause;
                    throw wrappedException;

                }
                else if (cause instanceof Error)
                {

                    final Error wrappedError = (Error)cause;
                    throw wrappedError;

                }
                else
                {

                    // Only checked exceptions reach this branch, since call() may throw any
                    // Exception. They are wrapped because this method declares none.
                    throw new UndeclaredThrowableException(cause,
                                    cause.getLocalizedMessage());

                }

            }

        }

    }

}
