package com.pelravex.management.server.util.logging;

import com.pelravex.management.server.ManagementServer;
import com.pelravex.management.server.configuration.ConfigurationException;
import com.pelravex.management.server.handlers.BeepHandler;
import com.pelravex.management.server.handlers.DialogHandler;
import com.pelravex.management.server.handlers.FileHandler;
import com.pelravex.management.server.handlers.PeriodicMailHandler;
import com.pelravex.management.server.lib.lang.ExceptionHandler;
import com.pelravex.management.server.lib.lang.StringUtil;
import com.pelravex.management.server.lib.lang.ThrowableUtil;
import com.pelravex.management.server.lib.util.ResourceMap;
import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.management.server.util.concurrent.ManagedScheduledThreadPoolExecutor;
import com.pelravex.management.server.util.concurrent.NamedThreadFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 *	Log manager configures loggers to be the <code>Handler</code>s that are
 *	configured by a <code>{@link NotificationConfig}</code>.
 */

public final class LogManager extends java.util.logging.LogManager {

    // ================================================================================================================
    // PUBLIC NESTED CLASSES

    /**
     *	The types of the managed loggers.
     */
    public static enum LoggerType {
        ADAPTER,
        SYSTEM,
        VDA;

        /**
         *	The logger name prefix of the <i>Adapter</i> loggers.
         */
        public static final String ADAPTER_LOGGER_PREFIX;
        /**
         *	The logger name prefix of the system managed loggers.
         */
        public static final String MANAGED_LOGGER_PREFIX;
        /**
         *	The logger name of the <i>System</i> logger.
         */
        public static final String SYSTEM_LOGGER_NAME;
        /**
         *	The logger name suffix of the <i>Vda</i> loggers.
         */
        public static final String VDA_LOGGER_SUFFIX;

        static {
            // The server logger's own name lacks the trailing dot, so it is never managed. The
            // adapter prefix is the same string, so every managed name other than the System name
            // is an Adapter or Vda name. This prefix must be assigned first because the others are
            // built from it.
            MANAGED_LOGGER_PREFIX = ManagementServer.class.getName() + '.';
            ADAPTER_LOGGER_PREFIX = MANAGED_LOGGER_PREFIX;
            SYSTEM_LOGGER_NAME = MANAGED_LOGGER_PREFIX + "System";
            VDA_LOGGER_SUFFIX = ".vda";
        }

        /**
         *	Get the adapter logger name for an associated vda logger name.
         *
         *	@param vdaName the vda logger name.
         *
         *	@return the adapter name.
         */
        public static String getAdapterName(String vdaName) {
            // The last occurrence of the suffix is cut off together with everything after it, e.g.
            // prefix + "Ftp.vda" gives prefix + "Ftp". The suffix is not required to end the name.
            final int spiltIndex = vdaName.lastIndexOf(VDA_LOGGER_SUFFIX);
            if (spiltIndex < 0) {
                throw new IllegalArgumentException(RESOURCES.getString("LoggerType.vda.invalidName.message", VDA_LOGGER_SUFFIX));
            }

            return vdaName.substring(0, spiltIndex);
        }

        /**
         *	Get the name of the system logger.
         *
         *	@return the name of the system logger.
         */
        public static String getSystemLoggerName() {
            return SYSTEM_LOGGER_NAME;
        }

        /**
         *	Get the logger type for an associated logger.
         *
         *	@param logger the associated logger.
         *
         *	@return the appropriate logger type.
         */
        public static LoggerType getValue(Logger logger) {
            if (null == logger) {
                throw new NullPointerException();
            }

            return getValue(logger.getName());
        }

        /**
         *	Get the logger type for an associated logger name.
         *
         *	@param name the associated logger name.
         *
         *	@return the appropriate logger type.
         */
        public static LoggerType getValue(String name) {
            if (null == name) {
                throw new NullPointerException();
            }

            // check for system logger...
            if (name.equals(SYSTEM_LOGGER_NAME)) {
                return LoggerType.SYSTEM;
            }

            // check for adapter logger...
            if (name.startsWith(ADAPTER_LOGGER_PREFIX)) {
                // Only the ending decides: prefix + "Ftp.vda" is VDA, while prefix + "Ftp" and
                // prefix + "a.b" are both ADAPTER.
                return name.endsWith(VDA_LOGGER_SUFFIX) ? LoggerType.VDA : LoggerType.ADAPTER;
            }

            // if we get this far then the logger either doesn't exist or is not managed...
            throw new IllegalArgumentException(RESOURCES.getString("LoggerType.logger.type.notSupported.message", name));
        }

        /**
         *	Get the vda logger name for an associated adapter logger name.
         *
         *	@param adapterName the adapter name for which to get the vda name.
         *
         *	@return the vda name.
         */
        public static String getVdaName(String adapterName) {
            // Inverse of getAdapterName; AdapterManagedLogger builds the name of its Vda child the
            // same way.
            return adapterName + VDA_LOGGER_SUFFIX;
        }
    }

    /**
     *	A <i>Format</i> for extracting unique ids from log records.
     */
    public static final class UniqueIdFormat extends Format {
        // ============================================================================================================
        // STATIC CONSTANTS

        /**
         *	The serial version for serialization.
         */
        private static final long serialVersionUID = 1L;

        //    ================================================================================================================
        //    STATIC

        private static final Format UNIQUE_ID_FORMAT = new UniqueIdFormat();

        /**
         *	Get the unique instance of this class.
         *
         *	@return the unique instance.
         */
        public static Format getInstance() {
            return UNIQUE_ID_FORMAT;
        }

        //    ================================================================================================================
        //    CONSTRUCTORS

        /**
         *	Creates a new instance of this class.
         */
        public UniqueIdFormat() {
        }

        //    ================================================================================================================
        //    OVERRIDES

        /*
         *	@see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
         */
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            if (null == toAppendTo) {
                throw new NullPointerException("The toAppendTo argument is null.");
            }

            if (null == pos) {
                throw new NullPointerException("The pos argument is null.");
            }

            if (!(obj instanceof LogRecord)) {
                throw new IllegalArgumentException("The obj is not a LogRecord.");
            }

            final LogRecord record = (LogRecord) obj;
            // The logger is looked up by name through the global log manager, so the record must
            // carry the name of a managed logger; LoggerUtil.createRecord sets it.
            final Logger logger = Logger.getLogger(record.getLoggerName());
            if (!(logger instanceof ManagedLogger)) {
                throw new IllegalArgumentException("The LogRecord logger is not a managed logger.");
            }

            // The field position spans exactly the appended id, e.g. a buffer of length 3 and the
            // id "System" give begin 3 and end 9.
            pos.setBeginIndex(toAppendTo.length());
            toAppendTo.append(((ManagedLogger) logger).getUniqueId());
            pos.setEndIndex(toAppendTo.length());

            return toAppendTo;
        }

        /*
         *	@see java.text.Format#parseObject(java.lang.String, java.text.ParsePosition)
         */
        public Object parseObject(String source, ParsePosition pos) {
            // Parsing is not supported: the result is always null and pos is left unchanged, so
            // Format.parseObject(String) reports a ParseException.
            if (null == pos) {
                throw new NullPointerException("The pos argument is null.");
            }

            return null;
        }
    }

    // ================================================================================================================
    // PRIVATE NESTED CLASSES

    /**
     *	A managed <i>Adapter</i> logger.
     */
    private final class AdapterManagedLogger extends ManagedLogger {

        // ================================================================================================================
        // CLASS VARIABLES

        private final ManagedLogger m_vdaLogger;

        // ================================================================================================================
        // CONSTRUCTORS

        /**
         *	Creates a new instance of this class.
         *
         *	@param parent the parent logger.
         *	@param name the name of the logger.
         *	@param resourceBundleName the name of the localization resource bundle, or <code>null</code> for the resource bundle
         *	of the parent.
         */
        public AdapterManagedLogger(Logger parent, String name, String resourceBundleName) {
            super(parent, name, resourceBundleName, StringUtil.getSuffix(name, '.'));

            // The Vda logger is built directly, with this logger as parent, rather than through
            // getLogger. The super constructor has already set this logger's unique id, which the
            // child inherits because it passes null. createManagedLogger returns this instance for
            // the Vda name.
            m_vdaLogger = new VdaManagedLogger(this, name + LoggerType.VDA_LOGGER_SUFFIX, null);
        }

        // ================================================================================================================
        // PUBLIC METHODS

        /**
         *	Get the <i>Vda</i> logger associated with this <i>Adapter</i>
         *
         *	@return the <i>Vda</i> logger.
         */
        public ManagedLogger getVdaLogger() {
            return m_vdaLogger;
        }

        /*
         *	@see com.pelravex.management.server.util.logging.LogManager.ManagedLogger#createHandlers
         */
        protected List<Handler> createHandlers(NotificationConfig configuration, ExceptionHandler exceptionHandler)
                throws ConfigurationException {
            final List<Handler> handlers = new ArrayList<Handler>();

            try { // adapter log...
                // From here on, IOException and IllegalArgumentException are passed to the
                // exception handler instead of escaping as they are.
                final NotificationConfig.Log logConfiguration = configuration.getLogConfiguration();

                if (null != logConfiguration) {
                    final Level level = logConfiguration.getLevel();

                    // A null or OFF level leaves the adapter without a file handler; its records
                    // then reach only the handlers of its ancestors.
                    if (null != level && !Level.OFF.equals(level)) {
                        final File logDirectory = ManagementServer.getLogDirectory();
                        if (null == logDirectory) {
                            throw new IOException(RESOURCES.getString("log.directory.null.message"));
                        }

                        final String loggerName = getName();
                        final String filePattern =
                                new File(
                                        logDirectory.getPath().replace("%", "%%") /* make sure the directory path is not interpreted as a pattern */,
                                        StringUtil.getSuffix(loggerName, '.') + "_%g.log")
                                        .getAbsolutePath();
                        final Handler handler = configureHandler(FileHandler.getInstance(filePattern, logConfiguration.getLimit().intValue(), 2, true), level);

                        // This record is written straight to the new handler, bypassing the
                        // logger's level and the worker thread. It is flushed so the file shows it
                        // was opened before any other record. The record carries this logger's
                        // name, which UniqueIdFormat needs.
                        handler.publish(LoggerUtil.createRecord(this, Level.INFO, RESOURCES.getString("log.opened.message")));
                        handler.flush();

                        handlers.add(handler);
                    }
                }
            }
            catch (IOException exception) {
                exceptionHandler.handle(
                        new ConfigurationException(
                                RESOURCES.getString("log.configuration.illegal.message", ThrowableUtil.getLocalizedMessage(exception)),
                                exception));
            }
            catch (IllegalArgumentException exception) {
                exceptionHandler.handle(
                        new ConfigurationException(
                                RESOURCES.getString("log.configuration.illegal.message", ThrowableUtil.getLocalizedMessage(exception)),
                                exception));
            }

            return handlers;
        }
    }

    /**
     *	Various constants.
     */
    private static final class Constants {
        // ================================================================================================================
        // STATIC CONSTANTS

        /**
         *	The default immediate level for the periodic mail handler.
         */
        private static final Level PERIODIC_MAIL_HANDLER__IMMEDIATE_LEVEL_DEFAULT = Level.SEVERE;
        /**
         *	The default period for the periodic mail handler.
         */
        private static final int PERIODIC_MAILER_HANDLER__PERIOD_DEFAULT = 15 * 60;
    }

    /**
     *	A <i>ManagedScheduledThreadPoolExecutor</i> for log records.
     */
    private static final class ExecutorService extends ManagedScheduledThreadPoolExecutor {
        // ============================================================================================================
        // INNER CLASSES

        /**
         *	A <i>ThreadFactory</i> for log records.
         */
        private static final class ThreadFactory extends NamedThreadFactory {
            // ============================================================================================================
            // INNER CLASSES

            /**
             *	An <i>UncaughtExceptionHandler</i> for log records.
             */
            private final class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
                /*
                 *	@see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
                 */
                public void uncaughtException(Thread t, Throwable e) {
                    // The server logger is not managed, since its name lacks the trailing dot of
                    // the managed prefix. This record is therefore published on the current thread
                    // instead of being queued back onto the executor.
                    final Logger logger = Logger.getLogger(ManagementServer.class.getName());
                    logger.log(
                            Level.SEVERE,
                            RESOURCES.getString(
                                    e instanceof Error
                                            ? "ExecutorService.ThreadFactory.uncaughtError.message"
                                            : "ExecutorService.ThreadFactory.uncaughtException.message"),
                            e);
                }
            }

            // ================================================================================================================
            // CLASS VARIABLES

            private final UncaughtExceptionHandler m_uncaughtExceptionHandler = new UncaughtExceptionHandler();

            // ================================================================================================================
            // CONSTRUCTORS

            /**
             *	Creates a new instance of the log record thread factory.
             *
             *	@param baseName the base name of a thread.
             */
            public ThreadFactory(String baseName) {
                super(baseName);
            }

            // ================================================================================================================
            // OVERRIDES

            /*
             *	@see com.pelravex.management.server.util.concurrent.NamedThreadFactory#newThread
             */
            public Thread newThread(Runnable target) {
                final Thread thread = super.newThread(target);
                // Every worker thread reports throwables that escape a task through the handler
                // above.
                thread.setUncaughtExceptionHandler(m_uncaughtExceptionHandler);

                return thread;
            }
        }

        // ================================================================================================================
        // CONSTRUCTORS

        /**
         *	Creates a new single-threaded executor service for log records.
         */
        public ExecutorService() {
            // One worker thread, so log tasks are handled one at a time.
            super(1, new ThreadFactory("LogManagerWorker"));
        }
    }

    /**
     *	An abstract managed logger whose records are logged on the worker thread of this log manager.
     */
    private abstract class ManagedLogger extends Logger {
        // ============================================================================================================
        // INNER CLASSES

        /**
         *	A log task for log records.
         */
        private final class LogTask implements Runnable {

            // ============================================================================================================
            // CLASS VARIABLES

            private final LogRecord m_record;

            // ============================================================================================================
            // CONSTRUCTORS

            /**
             *	Creates a new instance of the log record task.
             */
            public LogTask(LogRecord record) {
                m_record = record;
            }

            // ============================================================================================================
            // OVERRIDES

            /*
             *	@see java.lang.Runnable#run()
             */
            public void run() {
                try {
                    // The inherited Logger.log applies the filter and publishes to this logger's
                    // handlers and, through useParentHandlers, to those of its ancestors. Calling
                    // the override instead would queue the record again.
                    ManagedLogger.super.log(m_record);
                }
                catch (Throwable throwable) {
                    // Failures go to the unmanaged server logger, which publishes on this worker
                    // thread rather than queueing another task.
                    m_loggerReference.get().log(Level.SEVERE, RESOURCES.getString("ManagedLogger.uncaughtThrowable.message"), throwable);
                }
            }
        }

        // ================================================================================================================
        // CLASS VARIABLES

        /**
         *	The unique identifier for the managed logger instance.
         */
        private final String m_uniqueId;

        // ================================================================================================================
        // CONSTRUCTORS

        /**
         *	Creates a new instance of this managed logger.
         *
         *	@param parent the parent logger.
         *	@param name the name of the logger.
         *	@param resourceBundleName the name of the localization resource bundle, or <code>null</code> for the resource bundle
         *	of the parent.
         *	@param uniqueId the unique identifier for the managed logger instance, or <code>null</code> to use the one of a
         *	managed parent or else the logger name.
         */
        protected ManagedLogger(Logger parent, String name, String resourceBundleName, String uniqueId) {
            super(name, resourceBundleName);

            // Precedence: an explicit id, then the id of a managed parent, then the logger name. A
            // Vda logger under an adapter with id "Ftp" therefore also has the id "Ftp".
            m_uniqueId =
                    null != uniqueId
                            ? uniqueId
                            : null != parent && parent instanceof ManagedLogger ? ((ManagedLogger) parent).getUniqueId() : name;

            // super calls bypass the overrides below, which ignore or reject these changes...
            super.setLevel(Level.INFO);
            // The parent is fixed here because setParent is ignored afterwards. An adapter
            // therefore keeps the System logger as parent, although its name alone would place it
            // under the server logger.
            super.setParent(parent);
            // Records thus climb from Vda to Adapter to System to the server logger; only a logger
            // without a parent stops passing them up.
            super.setUseParentHandlers(null != parent);
        }

        /*
         *	@see java.util.logging.Logger#addHandler(java.util.logging.Handler)
         */
        public void addHandler(Handler handler) throws SecurityException {
            // Handlers are attached only by addAllHandlers from the result of createHandlers.
            // LoggerUtil.addAllHandlers fails here for a managed logger.
            throw new UnsupportedOperationException();
        }

        /**
         *	Get the unique identifier for the managed logger instance.
         *
         *	@return the unique identifier for the managed logger instance.
         */
        public String getUniqueId() {
            return m_uniqueId;
        }

        /*
         *	@see java.util.logging.Logger#log(java.util.logging.LogRecord)
         */
        public void log(LogRecord record) {
            // The level test runs on the calling thread, the filter and handlers on the worker.
            // With the level fixed at INFO, CONFIG and finer records are dropped here. The record
            // is handed over as it is, so callers must not change it after logging.
            if (isLoggable(record.getLevel())) {
                LogManager.this.m_executor_service.execute(new LogTask(record));
            }
        }

        /*
         *	@see java.util.logging.Logger#removeHandler(java.util.logging.Handler)
         */
        public void removeHandler(Handler handler) throws SecurityException {
        }

        /*
         *	@see java.util.logging.Logger#setFilter(java.util.logging.Filter)
         */
        public void setFilter(Filter newFilter) throws SecurityException {
            throw new UnsupportedOperationException();
        }

        /*
         *	@see java.util.logging.Logger#setLevel(java.util.logging.Level)
         */
        public void setLevel(Level newLevel) throws SecurityException {
        }

        /*
         *	@see java.util.logging.Logger#setParent(java.util.logging.Logger)
         */
        public void setParent(Logger parent) {
        }

        /*
         *	@see java.util.logging.Logger#setUseParentHandlers(boolean)
         */
        public synchronized void setUseParentHandlers(boolean useParentHandlers) {
            throw new UnsupportedOperationException();
        }

        // ================================================================================================================
        // PROTECTED METHODS

        /**
         *	Create the handlers to be contained in this managed logger.
         *
         *	@param configuration the current configuration.
         *	@param exceptionHandler the handler for all logger exceptions.
         *
         *	@return the list of new handlers to be configured.
         *	
         *	@exception ConfigurationException in the case of a fatal configuration error.
         */
        protected abstract List<Handler> createHandlers(NotificationConfig configuration, ExceptionHandler exceptionHandler)
                throws ConfigurationException;


        // ================================================================================================================
        // PRIVATE METHODS

        private void addAllHandlers(List<Handler> handlers) throws SecurityException {
            final Iterator<Handler> iterator = handlers.iterator();

            while (iterator.hasNext()) {
                // super is required because the addHandler override rejects every handler.
                super.addHandler(iterator.next());
            }
        }

        private void configure(NotificationConfig configuration, ExceptionHandler exceptionHandler) throws ConfigurationException {
            try {
                removeAllHandlers(); // remove and close the existing handlers before creating the new ones...

                addAllHandlers(createHandlers(configuration, exceptionHandler));
            }
            finally {
                // Runs even when createHandlers throws, so the resulting handler set is logged in
                // either case. After a failure this logger may be left with no handlers at all.
                final Logger serverLogger = m_loggerReference.get();
                if (serverLogger.isLoggable(Level.CONFIG)) {
                    serverLogger.config(RESOURCES.getString("ManagedLogger.logger.configured.message", this.getName(), getDescription(this, false)));
                }
            }
        }

        /**
         * Example result without handlers: "ManagedLogger@1b6d3586[parent=<System
         * name>,useParentHandlers=true,level=INFO,handlers=[]]". configure passes includeName
         * false because its message already holds the name.
         */
        private String getDescription(final Logger logger, boolean includeName) {
            final Logger parent = logger.getParent();
            final Handler[] handlers = logger.getHandlers();
            final StringBuilder description = new StringBuilder();
            description.append("ManagedLogger@").append(Integer.toHexString(logger.hashCode())).append("[");
            if (includeName) {
                description.append("name=").append(logger.getName()).append(',');
            }
            description.append("parent=").append((null != parent) ? parent.getName() : "null");
            description.append(",useParentHandlers=").append(logger.getUseParentHandlers());
            description.append(",level=").append(logger.getLevel());
            description.append(",handlers=[");
            for (int index = 0; index < handlers.length; index++) {
                if (index > 0) {
                    description.append(',');
                }
                description.append(handlers[index].getClass().getSimpleName()).append("[level=").append(handlers[index].getLevel()).append(')');
            }
            description.append("]]");

            return description.toString();
        }

        private void removeAllHandlers() throws SecurityException {
            // super calls are needed because the removeHandler override ignores removals. Each
            // handler is detached before it is closed.
            final Handler[] handlers = super.getHandlers();

            for (Handler handler : handlers) {
                super.removeHandler(handler);

                handler.close(); // release the resources held by the handler...
            }
        }
    }

    /**
     *	A lazily initialized server logger reference.
     */
    private static final class ServerLoggerReference {

        // ================================================================================================================
        // INSTANCE VARIABLES

        private volatile Logger m_serverLogger;

        // ================================================================================================================
        // CONSTRUCTORS

        public ServerLoggerReference() {
        }

        // ================================================================================================================
        // PUBLIC METHODS

        /**
         *	Get the server logger instance, looking it up on first use.
         *
         *	@return the server logger instance. Cannot be <code>null</code>.
         */
        public synchronized Logger get() {
            // Resolved through the global log manager on first use and cached afterwards.
            if (null == m_serverLogger) {
                m_serverLogger = Logger.getLogger(ManagementServer.class.getName());
            }

            return m_serverLogger;
        }
    }

    /**
     *	A <i>System</i> logger
     */
    private final class SystemManagedLogger extends ManagedLogger {

        // ================================================================================================================
        // CONSTRUCTORS

        /**
         *	Creates a new instance of this <i>System</i> logger.
         *
         *	@param parent the parent logger.
         *	@param name the name of the logger.
         *	@param resourceBundleName the name of the localization resource bundle, or <code>null</code> for the resource bundle
         *	of the parent.
         */
        public SystemManagedLogger(Logger parent, String name, String resourceBundleName) {
            // Records of the System logger carry the fixed unique id "System", not one derived
            // from the name.
            super(parent, name, resourceBundleName, "System");
        }

        // ================================================================================================================
        // OVERRIDES

        /*
         *	@see com.pelravex.management.server.util.logging.LogManager.ManagedLogger#createHandlers
         */
        protected List<Handler> createHandlers(NotificationConfig configuration, ExceptionHandler exceptionHandler)
                throws ConfigurationException {
            final List<Handler> handlers = new ArrayList<Handler>();

            // Each kind of handler has its own try, so an illegal audible level still lets the
            // visual and email handlers be created.
            try { // audible handler...
                final Level level = configuration.getAudibleLevel();
                if (null != level && !Level.OFF.equals(level)) {
                    handlers.add(configureHandler(BeepHandler.getInstance(), level));
                }
            }
            catch (IllegalArgumentException exception) {
                exceptionHandler.handle(
                        new ConfigurationException(
                                RESOURCES.getString("audible.configuration.illegal.message", ThrowableUtil.getLocalizedMessage(exception)),
                                exception));
            }

            try { // visual handler...
                final Level level = configuration.getVisualLevel();
                if (null != level && !Level.OFF.equals(level)) {
                    handlers.add(configureHandler(DialogHandler.getInstance(), level));
                }
            }
            catch (IllegalArgumentException exception) {
                exceptionHandler.handle(
                        new ConfigurationException(
                                RESOURCES.getString("visual.configuration.illegal.message", ThrowableUtil.getLocalizedMessage(exception)),
                                exception));
            }

            try { // email handler...
                final NotificationConfig.Email emailConfiguration = configuration.getEmailConfiguration();
                if (null != emailConfiguration) {
                    final String[] recipientAddresses = emailConfiguration.getRecipientAddresses();
                    if (null != recipientAddresses) {
                        final String serverAddress = emailConfiguration.getServerAddress();
                        final char[] userPassword = emailConfiguration.getUserPassword();
                        final String userName = emailConfiguration.getUserName();
                        final String sendersAddress = emailConfiguration.getSenderAddress();
                        final Level[] recipientLevels = emailConfiguration.getRecipientLevels();

                        if (null != recipientLevels) {
                            // recipientLevels[i] is the level for recipientAddresses[i], so the
                            // levels array must be at least as long as the addresses. One mail
                            // handler is made per entry that has a non-OFF level and a non-empty
                            // address list, e.g. levels {WARNING, OFF} give one handler.
                            for (int index = 0; index < recipientAddresses.length; index++) {
                                final Level level = recipientLevels[index];
                                if (null != level && !Level.OFF.equals(level)) {
                                    final String recipientAddressList = recipientAddresses[index];
                                    if (null != recipientAddressList && recipientAddressList.length() > 0) {
                                        // All mail handlers share the server, credentials, sender,
                                        // period and immediate level. A null userName is passed
                                        // on as null credentials.
                                        handlers.add(
                                                configureHandler(
                                                        PeriodicMailHandler.getInstance(
                                                                Constants.PERIODIC_MAILER_HANDLER__PERIOD_DEFAULT,
                                                                Constants.PERIODIC_MAIL_HANDLER__IMMEDIATE_LEVEL_DEFAULT,
                                                                serverAddress,
                                                                null != userName ? userName.toCharArray() : null,
                                                                userPassword,
                                                                sendersAddress,
                                                                recipientAddressList),
                                                        level));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (IllegalArgumentException exception) {
                exceptionHandler.handle(
                                    new ConfigurationException(
                                    RESOURCES.getString("email.configuration.illegal.message", ThrowableUtil.getLocalizedMessage(exception)),
                                    exception));
            }

            return handlers;
        }
    }

    /**
     *	A managed <i>Adapter/Vda</i> logger.
     */
    private final class VdaManagedLogger extends ManagedLogger {

        /**
         * Never filled, so a Vda logger has no handlers of its own and its records are published
         * only by the handlers of its ancestors.
         */
        private final List<Handler> HANDLERS = new ArrayList<Handler>();

        // ================================================================================================================
        // CONSTRUCTORS

        /**
         *	Creates a new instance of this class.
         *
         *	@param parent the parent logger.
         *	@param name the name of the logger.
         *	@param resourceBundleName the name of the localization resource bundle.
         */
        public VdaManagedLogger(Logger parent, String name, String resourceBundleName) {
            super(parent, name, resourceBundleName, null);
        }

        // ================================================================================================================
        // OVERRIDES

        /*
         *	@see com.pelravex.management.server.util.logging.LogManager.ManagedLogger#createHandlers
         */
        protected List<Handler> createHandlers(NotificationConfig configuration, ExceptionHandler exceptionHandler)
                throws ConfigurationException {
            return HANDLERS;
        }
    }

    // ================================================================================================================
    // STATIC CONSTANTS

    private static final ResourceMap RESOURCES = new ResourceMap(LogManager.class);

    // ================================================================================================================
    // CLASS VARIABLES

    private NotificationConfig m_configuration;
    private final ExecutorService m_executor_service;
    private final AtomicBoolean m_initialized;
    private final Map<String, ManagedLogger> m_managedLoggers; // contains all managed loggers
    private final ServerLoggerReference m_loggerReference;

    // ================================================================================================================
    // CONSTRUCTORS

    /**
     *	Creates a new instance of this class.
     */
    public LogManager() {
        this(new NotificationConfig());
    }

    /**
     *	Creates a new instance of this class.
     *
     *	@param configuration the initial notification configuration.
     */
    private LogManager(NotificationConfig configuration) {
        m_configuration = configuration;
        m_executor_service = new ExecutorService();
        m_initialized = new AtomicBoolean(false);
        m_managedLoggers = new HashMap<String, ManagedLogger>();
        m_loggerReference = new ServerLoggerReference();
    }

    // ================================================================================================================
    // PUBLIC METHODS

    /**
     *	Configure the managed loggers with a new configuration. Logging is paused while the loggers are configured. If
     *	the configuration fails with a <code>ConfigurationException</code> then the previous configuration is restored.
     *
     *	@param configuration contains all requested configuration information.
     *	@param allowPartial passed to the exception handler that collects the errors of the new configuration.
     *
     *	@exception ConfigurationException in the case of a configuration error.
     */
    public synchronized void configure(NotificationConfig configuration, boolean allowPartial) throws ConfigurationException {
        // Records queued while the handlers are swapped wait for the resume in the finally block,
        // which runs whatever happens.
        m_executor_service.pause();
        try {
            final ExceptionHandler newExceptionHandler = new ExceptionHandler("New Configuration", allowPartial);
            try {
                configureAllLoggers(configuration, newExceptionHandler);

                // The configuration is recorded only after configureAllLoggers returns, so a
                // restore after a fatal error uses the last accepted one.
                m_configuration = configuration;
            }
            catch (ConfigurationException exception) {
                final ExceptionHandler restoreExceptionHandler = new ExceptionHandler("Restored Configuration", true);
                try { // if an exception is thrown here then it is probably a fatal error...
                    // Restoring collects all errors (allowPartial is true), so as many loggers as
                    // possible get their previous handlers back.
                    configureAllLoggers(m_configuration, restoreExceptionHandler);
                }
                catch (ConfigurationException exception1) {
                    throw new RuntimeException(RESOURCES.getString("exception.handler.failed.message"), exception1);
                }

                if (restoreExceptionHandler.getExceptionCount() > 0) { // could have been a complete configuration failure...
                    m_loggerReference.get().warning(
                            RESOURCES.getString(
                                    "configuration.restore.error.message",
									restoreExceptionHandler.getName() + "[" + restoreExceptionHandler.getExceptionMessages() + "]"));
                }

                throw exception;
            }

            // For non-fatal errors the new configuration stays in effect, partly applied, and the
            // collected messages are still thrown.
            if (newExceptionHandler.getExceptionCount() > 0) {
                throw new ConfigurationException(newExceptionHandler.getName() + "[" + newExceptionHandler.getExceptionMessages() + "]");
            }
        }
        finally {
            m_executor_service.resume();
        }
    }

    /**
     * Tasks submitted here share the single worker thread with log records.
     */
    public ScheduledExecutorService getExecutorService() {
        return m_executor_service;
    }

    /*
     *	@see java.util.logging.LogManager#getLogger(java.lang.String)
     */
    public synchronized Logger getLogger(String name) {
        // super.getLogger returns null for names not yet registered. Managed names are created on
        // demand, and the second lookup returns whatever is registered under the name. The name
        // must be non-null.
        Logger logger = super.getLogger(name);
        if (null == logger && name.startsWith(LoggerType.MANAGED_LOGGER_PREFIX)) {
            createManagedLogger(name);

            logger = super.getLogger(name);
        }

        return logger;
    }

    /**
     *	Perform logger initialization. Currently this amounts to ensuring the existence of the <i>System</i> logger.
     */
    public synchronized void initialize() {
        // Only the first call touches the System logger; later calls do nothing.
        if (m_initialized.compareAndSet(false, true)) {
            Logger.getLogger(LoggerType.SYSTEM_LOGGER_NAME); // touch (a.k.a. initialize) the "System" logger...
        }
    }

    /*
     *	@see java.util.logging.LogManager#readConfiguration()
     */
    public void readConfiguration() throws IOException, SecurityException {
        // Paused so that no queued record is published while the base class rereads the
        // configuration.
        m_executor_service.pause();
        try {
            super.readConfiguration();
        }
        finally {
            m_executor_service.resume();
        }
    }

    /*
     *	@see java.util.logging.LogManager#readConfiguration(java.io.InputStream)
     */
    public void readConfiguration(InputStream ins) throws IOException, SecurityException {
        m_executor_service.pause();
        try {
            super.readConfiguration(ins);
        }
        finally {
            m_executor_service.resume();
        }
    }

    /*
     *	@see java.util.logging.LogManager#reset()
     */
    public void reset() throws SecurityException {
        m_executor_service.pause();
        try {
            // The removeHandler override ignores any handler removal that super.reset() makes on a
            // managed logger. Managed handlers are therefore detached and closed below, and the
            // next configure creates new ones.
            super.reset();

            synchronized (this) {
                final Iterator<ManagedLogger> iterator = m_managedLoggers.values().iterator();
                while (iterator.hasNext()) {
                    iterator.next().removeAllHandlers();
                }
            }
        }
        finally {
            m_executor_service.resume();
        }
    }

    // ================================================================================================================
    // PRIVATE METHODS

    /**
     *	Configure each of the loggers currently managed by this manager.
     *	<b>Note:</b> that this method is only ever called from synchronized configuration methods.
     *
     *	@param configuration the current configuration.
     *	@param exceptionHandler the handler for all logger exceptions.
     *
     *	@exception ConfigurationException in the case of a fatal configuration error.
     */
    private void configureAllLoggers(NotificationConfig configuration, ExceptionHandler exceptionHandler)
            throws ConfigurationException {
        // An exception from one logger stops the loop, leaving the loggers after it with their old
        // handlers; configure then restores them all.
        Iterator<ManagedLogger> iterator = m_managedLoggers.values().iterator();

        while (iterator.hasNext()) {
            // Vda loggers always create an empty handler list, so reconfiguring them would change
            // nothing.
            final ManagedLogger logger = iterator.next();
            if (!(logger instanceof VdaManagedLogger)) { // don't configure Vda loggers
                logger.configure(configuration, exceptionHandler);
            }
        }
    }

    /**
     *	Configure the given handler with the specified level and error manager.
     *	
     *	@param handler the handler to be configured.
     *	@param level the new level
     *	
     *	@return the configured handler.
     */
    private Handler configureHandler(Handler handler, Level level) throws SecurityException {
        handler.setLevel(level);
        handler.setErrorManager(ErrorManager.getInstance());

        return handler;
    }

    /**
     *	Create, configure and register the managed logger for the given name. This method is only called from the
     *	synchronized <code>getLogger(String name)</code> method. The parent logger of an <i>Adapter</i> or <i>Vda</i>
     *	logger is obtained through <code>getLogger</code> and therefore created first if necessary.
     *
     *	@param name the non-<code>null</code> name of a logger supported and managed by this manager.
     *
     *	@exception IllegalArgumentException if the associated logger type is not supported.
     */
    private void createManagedLogger(String name) {
        final ManagedLogger logger;
        switch (LoggerType.getValue(name)) {
            case ADAPTER: {
                // Fetched through getLogger so that the System logger is created first if needed;
                // the call reenters this synchronized monitor.
                final Logger systemLogger = getLogger(LoggerType.getSystemLoggerName());
                logger = new AdapterManagedLogger(systemLogger, name, null);

                break;
            }

            case VDA: {
                // Getting the adapter creates it, together with its Vda child, if needed. The Vda
                // logger is never built here but taken from its adapter, which is therefore its
                // parent.
                final AdapterManagedLogger adapterLogger = (AdapterManagedLogger) getLogger(LoggerType.getAdapterName(name));
                logger = adapterLogger.getVdaLogger();

                break;
            }

            case SYSTEM: {
                // The System logger hangs below the unmanaged server logger, whose handlers
                // therefore also receive every managed record.
                logger = new SystemManagedLogger(m_loggerReference.get(), name, null);
                break;
            }

            default:
                throw new IllegalArgumentException(RESOURCES.getString("logger.type.notSupported.message", (null != name ? name : "null")));
        }
        m_loggerReference.get().config(RESOURCES.getString("managedLogger.created.message", name));

        final ExceptionHandler exceptionHandler = new ExceptionHandler("New Logger", true/* allow configuration to complete*/);
        try {
            // Uses the last accepted configuration. Errors are collected, so only a failing
            // exception handler throws here.
            logger.configure(m_configuration, exceptionHandler);
        }
        catch (ConfigurationException exception) {
            throw new RuntimeException(RESOURCES.getString("exception.handler.failed.message"), exception);
        }

        if (exceptionHandler.getExceptionCount() > 0) { // could have been a complete configuration failure...
            m_loggerReference.get().warning(
                    RESOURCES.getString("managedLogger.configuration.error.message", name, "[" + exceptionHandler.getExceptionMessages() + "]"));
        }

        // addLogger returns false if the name is already registered. Such a logger is not tracked,
        // so configure and reset never touch it.
        if (addLogger(logger)) { // the logger actually was created...
            if (null != m_managedLoggers.put(name, logger)) { // this will indicate bad synchronization
                m_loggerReference.get().warning(RESOURCES.getString("managedLogger.replaced.message", name));
            }
        }
    }
}
