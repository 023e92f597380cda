/*
 * Stores a notification configuration in a system Preferences node and serves a cached copy
 * through one shared instance. The configuration holds audible, visual and system-log levels, a
 * log-file section, and an e-mail section with three recipient slots. getConfiguration loads it
 * lazily. loadConfiguration first migrates any settings left under an older preferences location,
 * then reads every key with a fallback default; if loading fails, createDefaultConfiguration is
 * used instead. saveConfiguration writes the sections, then the version, then the levels, and
 * replaces the cache. The mail user name and password are kept as AES-encrypted byte arrays, while
 * the static helpers validate, print and copy configurations without touching the stored state.
 */
package com.pelravex.attomgtd.configuration;

import com.pelravex.management.server.ManagementServer;
import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.system.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * The configuration manager is used to manage the notification configuration for the attomgtd
 * application. The configuration is persisted in a system preferences node, with the mail server
 * user name and password stored encrypted.
 */
public class ConfigurationManager
{
    /**
     * Created eagerly when the class is initialised, so the operating-system check and the
     * preference node lookup in the constructor run at that moment.
     */
    private static final ConfigurationManager INSTANCE = new ConfigurationManager();
    /**
     * Stays null until the first getConfiguration call. After that it holds whatever object was
     * loaded, defaulted or last passed to saveConfiguration.
     */
    private volatile NotificationConfig cache;

    // configuration setup and default values
    private final int version = 2;
    /**
     * Absolute path under the system preferences root; the settings themselves live in its
     * NotificationConfig child node.
     */
    private final String baseConfigNodeName = "/com/pelravex/attomgtd/configuration";
    private final Preferences configNode;
    /**
     * Used for the audible, visual and system-log levels, and for the log-file level in
     * createDefaultConfiguration.
     */
    private final Level defaultLevel = Level.SEVERE;
    /**
     * Applies only when loading a log-file level that is absent from storage. A stored
     * configuration missing that key therefore loads ALL, while createDefaultConfiguration sets
     * SEVERE.
     */
    private final Level defaultLogLevel = Level.ALL;
    /**
     * Recipient slots start disabled, so an empty recipient address passes the e-mail validation's
     * per-recipient check.
     */
    private final Level defaultMailLevel = Level.OFF;
    /**
     * Chosen in the constructor according to the operating system; it is the fallback whenever no
     * directory is stored.
     */
    private final File defaulLogFileDirectory;
    /**
     * Zero is the stored and default limit; validateLogConfiguration accepts zero and any positive
     * value.
     */
    private final int defaultLogFileLimit = 0;
    /**
     * Used when no port is stored, in the defaults, and for configurations migrated from the old
     * location, which had no port setting.
     */
    private static final int DEFAULT_MAIL_PORT = 25;

    // NOTE: These settings should not be changed, otherwise the passwords stored an old format will
    // not load correctly anymore.
    private static final byte[] KEY_BYTES =
    { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // form the necessary key names for saving settings in the system node
    private static final String AUDIBLE_LEVEL_KEY = "Audible_Level";
    /**
     * Keys for the two alert levels and the system log level, each stored as a Level name.
     */
    private static final String VISUAL_LEVEL_KEY = "Visual_Level";
    private static final String SYSTEM_LOG_LEVEL_KEY = "System_Log_Level";

    /**
     * Keys for the log-file section; the limit is stored as an int and the level as a Level name.
     */
    private static final String FILE_DIRECTORY_KEY = "File_Directory";
    private static final String FILE_LIMIT_KEY = "File_Limit";
    private static final String FILE_LEVEL_KEY = "File_Level";

    /**
     * The user name and password keys hold encrypted byte arrays written with putByteArray; the
     * other mail keys hold plain strings, booleans or ints.
     */
    private static final String MAIL_SENDER_ADDRESS_KEY = "Mail_SenderAddress";
    private static final String MAIL_SERVER_ADDRESS_KEY = "Mail_ServerAddress";
    private static final String MAIL_USERNAME_KEY = "Mail_UserName";
    private static final String MAIL_PASSWORD_KEY = "Mail_Password";
    /**
     * There are three fixed recipient slots, numbered 0 to 2, each with its own address key and
     * level key; saving and loading only ever touch these three indexes.
     */
    private static final String MAIL_RECIPIENT0_LEVEL_KEY = "Mail_Recipient0_Level";
    private static final String MAIL_RECIPIENT0_ADDRESS_KEY = "Mail_Recipient0_Address";
    private static final String MAIL_RECIPIENT1_LEVEL_KEY = "Mail_Recipient1_Level";
    private static final String MAIL_RECIPIENT1_ADDRESS_KEY = "Mail_Recipient1_Address";
    private static final String MAIL_RECIPIENT2_LEVEL_KEY = "Mail_Recipient2_Level";
    private static final String MAIL_RECIPIENT2_ADDRESS_KEY = "Mail_Recipient2_Address";
    private static final String MAIL_SSLENABLED_KEY = "Mail_SSL_Enabled";
    private static final String MAIL_PORT_KEY = "Mail_Port";

    /**
     * Written on every save with the version field.
     */
    private static final String VERSION_KEY = "Version";

    /**
     * Default constructor.
     */
    private ConfigurationManager()
    {
        // On Windows the logs go under the directory named by the application home system
        // property. If that property is unset, its null parent makes the File a relative "logs"
        // path.
        if (OperatingSystem.getInstance().isWindows())
        {
            defaulLogFileDirectory = new File(System.getProperty("com.pelravex.application.home"),
                                              "logs");
        }
        else
        {
            // Non-Windows systems use a fixed absolute log directory.
            defaulLogFileDirectory = new File("/var/log/pelravex");
        }

        // node() creates the base node and its child if they are absent, so later get and put
        // calls always have a node to work on.
        configNode =
                Preferences.systemRoot().node(baseConfigNodeName).node("NotificationConfig");

        // A null cache is the marker getConfiguration uses to decide that nothing has been loaded
        // yet.
        cache = null;
    }

    /**
     * Get the singleton instance of the ConfigurationManager.
     *
     * @return The singleton instance.
     */
    public static ConfigurationManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Get the configuration (cached copy).
     *
     * @return The configuration.
     */
    public synchronized NotificationConfig getConfiguration()
    {
        // Loading happens at most once per cache value. If it fails, the defaults are cached, and
        // they are not retried until saveConfiguration replaces the cache.
        if (cache == null)
        {
            try
            {
                cache = loadConfiguration();
            }
            catch (ConfigurationException ce)
            {
                // The failure is only reported on standard error; callers receive the default
                // configuration with no sign that loading failed.
                System.err
                        .println("An error occurred loading the configuration from persistent "
                                         + "storage.  Using default configuration.");
                ce.printStackTrace();
                cache = createDefaultConfiguration();
            }
        }

        return cache;
    }

    /**
     * Load the saved configuration settings.
     *
     * @return A new instance of NotificationConfig.
     */
    private NotificationConfig loadConfiguration() throws ConfigurationException
    {
        try
        {
            // Migration must run before any key is read, because it copies old values into
            // configNode through saveConfiguration.
            importFromOldPreferencesIfNecessary();
        }
        catch (BackingStoreException bse)
        {
            throw new ConfigurationException(bse);
        }

        // A fresh object whose e-mail and log sections are filled in place by the two section
        // loaders.
        NotificationConfig savedConfig = new NotificationConfig();

        loadEmailConfiguration(savedConfig.getEmailConfiguration());
        loadLogConfiguration(savedConfig.getLogConfiguration());

        // Each level falls back to SEVERE when its key is missing. A stored value that Level.parse
        // rejects raises IllegalArgumentException, which is not a ConfigurationException, so
        // getConfiguration's fallback to defaults does not catch it.
        Level audibleLevel = Level.parse(
                configNode.get(AUDIBLE_LEVEL_KEY, defaultLevel.getName()));
        Level visualLevel = Level.parse(
                configNode.get(VISUAL_LEVEL_KEY, defaultLevel.getName()));
        Level systemLogLevel = Level.parse(
                configNode.get(SYSTEM_LOG_LEVEL_KEY, defaultLevel.getName()));

        savedConfig.setAudibleLevel(audibleLevel);
        savedConfig.setVisualLevel(visualLevel);
        savedConfig.setSystemLogLevel(systemLogLevel);

        return savedConfig;
    }

    /**
     * Save the user's configuration settings.
     *
     * @param configuration An instance of NotificationConfig to be saved.
     */
    public synchronized void saveConfiguration(NotificationConfig configuration)
            throws ConfigurationException
    {
        // The e-mail section is written first, so an encryption failure there throws before
        // anything else in this save is written.
        saveEmailConfiguration(configuration.getEmailConfiguration());
        saveLogConfiguration(configuration.getLogConfiguration());

        // The version is stored on every save, even when the levels below are null.
        configNode.putInt(VERSION_KEY, version);

        Level audibleLevel = configuration.getAudibleLevel();
        Level visualLevel = configuration.getVisualLevel();
        Level systemLogLevel = configuration.getSystemLogLevel();

        // A null level is skipped, so its earlier stored value stays in place. For example, saving
        // with a null visual level keeps the previous Visual_Level entry.
        if (audibleLevel != null)
        {
            configNode.put(AUDIBLE_LEVEL_KEY, audibleLevel.getName());
        }

        if (visualLevel != null)
        {
            configNode.put(VISUAL_LEVEL_KEY, visualLevel.getName());
        }

        if (systemLogLevel != null)
        {
            configNode.put(SYSTEM_LOG_LEVEL_KEY, systemLogLevel.getName());
        }

        // The cache holds the caller's own object, not a copy, so later changes the caller makes
        // to it show up in getConfiguration.
        cache = configuration;
    }

    /**
     * Create the default configuration.
     *
     * @return The default configuration.
     */
    public NotificationConfig createDefaultConfiguration()
    {
        // Touches neither storage nor the cache; getConfiguration caches the result only when
        // loading fails.
        NotificationConfig defaultConfig = new NotificationConfig();

        defaultConfig.setAudibleLevel(defaultLevel);
        defaultConfig.setVisualLevel(defaultLevel);
        defaultConfig.setSystemLogLevel(defaultLevel);

        NotificationConfig.Log logConfiguration = defaultConfig.getLogConfiguration();

        // Stores the absolute path, so the result passes the absoluteness check in
        // validateLogConfiguration.
        logConfiguration.setFile(defaulLogFileDirectory.getAbsolutePath());
        logConfiguration.setLevel(defaultLevel);
        logConfiguration.setLimit(defaultLogFileLimit);

        NotificationConfig.Email emailConfig = defaultConfig.getEmailConfiguration();

        // All three slots have empty addresses and OFF levels, matching the three fixed recipient
        // keys used when saving.
        emailConfig.setRecipientAddresses(new String[]
        { "", "", "" });
        emailConfig.setRecipientLevels(new Level[]
        { defaultMailLevel, defaultMailLevel, defaultMailLevel });
        emailConfig.setSenderAddress("");
        emailConfig.setServerAddress("");
        emailConfig.setUserName("");
        // An empty password is not written by saveEmailConfiguration, so saving these defaults
        // leaves any previously stored password untouched.
        emailConfig.setUserPassword(new char[0]);
        emailConfig.setSslEnabled(false);
        emailConfig.setEmailPort(DEFAULT_MAIL_PORT);

        return defaultConfig;
    }

    /**
     * Check whether or not the given level is one of the supported levels.
     *
     * @param level The level object to check.
     *
     * @return True if the level is ALL, SEVERE, WARNING or OFF, false if not.
     */
    public static boolean validateLevel(Level level)
    {
        // Compares by identity with the four standard constants. Level.parse returns those same
        // constants for their names, so "WARNING" passes while INFO or a custom Level fails.
        return level == Level.ALL || level == Level.SEVERE || level == Level.WARNING ||
                level == Level.OFF;
    }

    /**
     * Validate a given configuration before saving it to persistent storage.
     *
     * @param configuration An instance of NotificationConfig that should be validated.
     *
     * @throws ConfigurationException If an error in the configuration is detected
     */
    public static void validateConfiguration(NotificationConfig configuration)
            throws ConfigurationException
    {
        // Null top-level levels pass validation, matching saveConfiguration, which skips them.
        Level audibleLevel = configuration.getAudibleLevel();

        if (audibleLevel != null && !validateLevel(audibleLevel))
        {
            throw new ConfigurationException(
                    "Invalid audible notification level: " + audibleLevel.getName());
        }

        Level visualLevel = configuration.getVisualLevel();

        if (visualLevel != null && !validateLevel(visualLevel))
        {
            throw new ConfigurationException(
                    "Invalid visual notification level: " + visualLevel.getName());
        }

        Level systemLogLevel = configuration.getSystemLogLevel();

        if (systemLogLevel != null && !validateLevel(systemLogLevel))
        {
            throw new ConfigurationException(
                    "Invalid system log level: " + systemLogLevel.getName());
        }

        validateLogConfiguration(configuration.getLogConfiguration());

        // read property to see if we should skip e-mail validation
        Boolean ignoreEmail =
                Boolean.getBoolean("com.pelravex.attomgtd.configuration.ConfigurationManager" +
                                           ".ignoreEmailValidation");

        if (!ignoreEmail)
        {
            validateEmailConfiguration(configuration.getEmailConfiguration());
        }
    }

    /**
     * Validate a log configuration's settings.
     *
     * @param logConfig The configuration to validate.
     *
     * @throws ConfigurationException If any invalid configuration settings are found.
     */
    public static void validateLogConfiguration(NotificationConfig.Log logConfig)
            throws ConfigurationException
    {
        // The level and limit are checked before any filesystem access.
        Level logLevel = logConfig.getLevel();
        if (!validateLevel(logLevel))
        {
            throw new ConfigurationException("Invalid logging level: " + logLevel.getName());
        }

        // The limit comes back as an Integer and is unboxed here; a negative value such as -1 is
        // rejected.
        int logLimit = logConfig.getLimit().intValue();
        if (logLimit < 0)
        {
            throw new ConfigurationException("Invalid log file limit: " + logLimit);
        }

        // The checks run in a fixed order: existence, directory type, absoluteness, then
        // writability. An existing relative directory such as "logs" passes the first two and
        // fails the absoluteness check, although the message shows its absolute form.
        File logDirectory = new File(logConfig.getFile());
        String msg;

        if (!logDirectory.exists())
        {
            msg = String
                    .format("The log directory \"%s\" does not exist", logDirectory.getAbsolutePath());
            throw new ConfigurationException(msg);
        }

        if (!logDirectory.isDirectory())
        {
            // Separates a regular file from a path that is neither a file nor a directory, so the
            // message can name which case applies.
            if (logDirectory.isFile())
            {
                msg = String
                        .format("The path \"%s\" points to a file", logDirectory.getAbsolutePath());
                throw new ConfigurationException(msg);
            }
            else
            {
                msg =
                        String.format("The path \"%s\" is not a directory", logDirectory.getAbsolutePath());
                throw new ConfigurationException(msg);
            }
        }

        if (!logDirectory.isAbsolute())
        {
            msg = String
                    .format("The directory \"%s\" is not absolute", logDirectory.getAbsolutePath());
            throw new ConfigurationException(msg);
        }

        if (!logDirectory.canWrite())
        {
            msg = String
                    .format("The log directory \"%s\" is not writable", logDirectory.getAbsolutePath());
            throw new ConfigurationException(msg);
        }
    }

    /**
     * Validate a e-mail configuration's settings.
     *
     * @param emailConfig The configuration to validate.
     *
     * @throws ConfigurationException If any invalid configuration settings are found.
     */
    public static void validateEmailConfiguration(NotificationConfig.Email emailConfig)
            throws ConfigurationException
    {
        // Each slot is parsed strictly. A slot holding a comma-separated list parses as several
        // addresses and is accepted as one entry.
        String[] recipients = emailConfig.getRecipientAddresses();

        for (String recipient : recipients)
        {
            try
            {
                InternetAddress.parse(recipient, true);
            }
            catch (AddressException ae)
            {
                throw new ConfigurationException("Invalid recipient email address: " + recipient);
            }
        }

        Level[] levels = emailConfig.getRecipientLevels();

        // Any level other than ALL, SEVERE, WARNING or OFF rejects the whole configuration.
        for (Level level : levels)
        {
            if (!validateLevel(level))
            {
                throw new ConfigurationException("Invalid recipient level: " + level.getName());
            }
        }

        String emailHost = emailConfig.getServerAddress();

        // every recipient whose level is not OFF needs a non-empty email address and a configured
        // email server, otherwise throw an exception
        for (int i = 0; i < levels.length; i++)
        {
            if (levels[i] != Level.OFF)
            {
                if ("".equals(recipients[i]))
                {
                    String levelString = levels[i].toString();

                    // SEVERE is shown to the user as CRITICAL; the other level names are shown
                    // unchanged.
                    if ("SEVERE".equals(levelString))
                    {
                        levelString = "CRITICAL";
                    }

                    throw new ConfigurationException(
                            "At least one email address must be specified for the selected level: " +
                                    levelString);
                }
                else if ("".equals(emailHost))
                {
                    throw new ConfigurationException(
                            "An email server address must be specified for emails to be sent");
                }
            }
        }


        // An empty host skips the probe, and so does Windows. Otherwise the host must resolve and
        // answer within 5000 ms, or validation fails.
        if (!"".equals(emailHost) && !OperatingSystem.getInstance().isWindows())
        {
            // the reachability check is skipped on Windows
            try
            {
                if (!InetAddress.getByName(emailHost).isReachable(5000))
                {
                    throw new ConfigurationException(
                            "The specified email server address is not reachable: " + emailHost);
                }
            }
            catch (UnknownHostException uhe)
            {
                throw new ConfigurationException("Invalid email server address: " + emailHost);
            }
            catch (IOException ioe)
            {
                throw new ConfigurationException(
                        "The specified email server address is not reachable: " + emailHost);
            }
        }

        // The port is unboxed and must lie in 1 to 65535; for example, 0 and 70000 are both
        // rejected.
        int portNum = emailConfig.getEmailPort();

        if (portNum < 1 || portNum > 0xFFFF)
        {
            throw new ConfigurationException(
                    "The specified email port number is out of bounds: " + portNum);
        }
    }

    /**
     * Get the directory configured for the log directory.
     *
     * @param configuration The configuration to access
     *
     * @return The directory set to have log files written to.
     */
    public static File getLogDirectory(NotificationConfig configuration)
    {
        // Returns null rather than throwing when either the log section or its path is missing.
        NotificationConfig.Log logConfiguration = configuration.getLogConfiguration();

        if (null == logConfiguration)
        {
            return null;
        }

        String logDirectoryPath = logConfiguration.getFile();
        return (null != logDirectoryPath) ? new File(logDirectoryPath) : null;
    }

    /**
     * Runs inside getConfiguration's lock through loadConfiguration, and re-enters
     * saveConfiguration on the same monitor.
     */
    private void importFromOldPreferencesIfNecessary()
            throws BackingStoreException, ConfigurationException
    {
        // migrate the settings stored in the old preferences location, then remove that location
        Preferences oldPrefs = Preferences.systemRoot().node("/com/pelravex/management");

        // The relative path is resolved against the old management node. The old layout keeps one
        // child node per handler.
        if (oldPrefs.nodeExists("server/" + ManagementServer.class.getSimpleName()))
        {
            Preferences baseNode =
                    oldPrefs.node("server").node(ManagementServer.class.getSimpleName())
                            .node("Configuration").node("Handlers");
            Preferences beepHandlerNode = baseNode.node("BeepHandler");
            Preferences dialogHandlerNode = baseNode.node("DialogHandler");
            Preferences fileHandlerNode = baseNode.node("FileHandler");
            Preferences mailHandlerNode = baseNode.node("MailHandler");
            Preferences recipient0Node = mailHandlerNode.node("Recipients").node("0");
            Preferences recipient1Node = mailHandlerNode.node("Recipients").node("1");
            Preferences recipient2Node = mailHandlerNode.node("Recipients").node("2");

            NotificationConfig oldConfig = new NotificationConfig();
            NotificationConfig.Email oldMail = oldConfig.getEmailConfiguration();

            try
            {
                // Uses the same cipher and key as current storage, so old encrypted credentials
                // decrypt the same way. Any failure is wrapped in a ConfigurationException with
                // its cause kept.
                SimpleCipher cipher = createEmailCipher();
                oldMail.setUserName(new String(cipher.decrypt(
                        mailHandlerNode.getByteArray("userName", new byte[0]))));
                oldMail.setUserPassword(new String(cipher.decrypt(
                        mailHandlerNode.getByteArray("userPassword", new byte[0]))).toCharArray());
            }
            catch (Exception e)
            {
                throw new ConfigurationException(e.getMessage(), e);
            }

            oldMail.setSenderAddress(mailHandlerNode.get("senderAddress", ""));
            oldMail.setServerAddress(mailHandlerNode.get("serverAddress", ""));

            // The old layout also has exactly three recipient nodes; levels missing there default
            // to OFF.
            String[] addresses = new String[3];
            Level[] levels = new Level[3];

            addresses[0] = recipient0Node.get("recipientAddresses", "");
            addresses[1] = recipient1Node.get("recipientAddresses", "");
            addresses[2] = recipient2Node.get("recipientAddresses", "");
            levels[0] = Level.parse(recipient0Node.get("loggerLevel", defaultMailLevel.getName()));
            levels[1] = Level.parse(recipient1Node.get("loggerLevel", defaultMailLevel.getName()));
            levels[2] = Level.parse(recipient2Node.get("loggerLevel", defaultMailLevel.getName()));

            oldMail.setRecipientAddresses(addresses);
            oldMail.setRecipientLevels(levels);
            oldMail.setSslEnabled(false);
            oldMail.setEmailPort(DEFAULT_MAIL_PORT);

            // Audible comes from the beep handler and visual from the dialog handler. The old
            // layout has no system-log setting, so the default is used for it.
            oldConfig.setAudibleLevel(
                    Level.parse(beepHandlerNode.get("loggerLevel", defaultLevel.getName())));
            oldConfig.setVisualLevel(
                    Level.parse(dialogHandlerNode.get("loggerLevel", defaultLevel.getName())));
            oldConfig.setSystemLogLevel(defaultLevel);

            NotificationConfig.Log oldLog = oldConfig.getLogConfiguration();

            oldLog.setLevel(Level.parse(fileHandlerNode.get("loggerLevel", defaultLevel.getName())));
            oldLog.setLimit(fileHandlerNode.getInt("limit", defaultLogFileLimit));
            // The log-file values fall back to the same defaults that loadLogConfiguration uses
            // for the level limit and directory.
            oldLog.setFile(fileHandlerNode.get("directory", defaulLogFileDirectory.getAbsolutePath()));

            // Writes the migrated values into the new node without validating them. It also sets
            // the cache to oldConfig, which getConfiguration then overwrites with the freshly
            // loaded object.
            saveConfiguration(oldConfig);
            // The old node is removed only after the new values have been written. If saving
            // throws, the old node remains and migration runs again on the next load.
            oldPrefs.removeNode();
            oldPrefs.flush();
        }
        else
        {
            try
            {
                // oldPrefs.node() above creates the old node when it is absent, so this also
                // discards that freshly created empty node.
                oldPrefs.removeNode();
                oldPrefs.flush();
            }
            catch (BackingStoreException bse)
            {
                // may have failed because the node didn't exist
            }
        }
    }

    private SimpleCipher createEmailCipher()
            throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // A new cipher object is built on every call. Saving, loading and migration all go through
        // here, so they share one algorithm, mode, padding and key.
        return new SimpleCipher(Cipher.getInstance("AES/ECB/PKCS5Padding"),
                                new SecretKeySpec(KEY_BYTES, "AES"));
    }

    private void saveLogConfiguration(NotificationConfig.Log logConfiguration)
    {
        // The three log-file values always overwrite their stored entries; the limit Integer is
        // unboxed.
        configNode.put(FILE_DIRECTORY_KEY, logConfiguration.getFile());
        configNode.put(FILE_LEVEL_KEY, logConfiguration.getLevel().getName());
        configNode.putInt(FILE_LIMIT_KEY, logConfiguration.getLimit().intValue());
    }

    private void saveEmailConfiguration(NotificationConfig.Email emailConfiguration)
            throws ConfigurationException
    {
        byte[] userName = null;
        byte[] password = null;

        try
        {
            SimpleCipher cipher = createEmailCipher();
            String name = emailConfiguration.getUserName();
            char[] pwd = emailConfiguration.getUserPassword();

            // An empty or null user name or password is not written, so it cannot clear an earlier
            // stored value.
            if (name != null && !"".equals(name))
            {
                userName = cipher.encrypt(name.getBytes());
            }

            if (pwd != null && pwd.length != 0)
            {
                // The password becomes bytes with the platform default charset. Loading decodes
                // with the default charset too, so a round trip relies on both using the same
                // default.
                password = cipher.encrypt(new String(pwd).getBytes());
            }
        }
        catch (Exception e)
        {
            throw new ConfigurationException(e.getMessage(), e);
        }

        if (userName != null)
        {
            configNode.putByteArray(MAIL_USERNAME_KEY, userName);
        }

        if (password != null)
        {
            configNode.putByteArray(MAIL_PASSWORD_KEY, password);
        }

        String serverAddress = emailConfiguration.getServerAddress();
        String senderAddress = emailConfiguration.getSenderAddress();

        // Null fields are skipped and keep their previously stored values; empty strings, however,
        // are written.
        if (serverAddress != null)
        {
            configNode.put(MAIL_SERVER_ADDRESS_KEY, emailConfiguration.getServerAddress());
        }

        if (senderAddress != null)
        {
            configNode.put(MAIL_SENDER_ADDRESS_KEY, emailConfiguration.getSenderAddress());
        }

        String[] addresses = emailConfiguration.getRecipientAddresses();
        Level[] levels = emailConfiguration.getRecipientLevels();

        // Only indexes 0 to 2 are written. The arrays need at least three entries, and any entry
        // past index 2 is not stored.
        if (addresses != null)
        {
            configNode.put(MAIL_RECIPIENT0_ADDRESS_KEY, addresses[0]);
            configNode.put(MAIL_RECIPIENT1_ADDRESS_KEY, addresses[1]);
            configNode.put(MAIL_RECIPIENT2_ADDRESS_KEY, addresses[2]);
        }

        if (levels != null)
        {
            configNode.put(MAIL_RECIPIENT0_LEVEL_KEY, levels[0].getName());
            configNode.put(MAIL_RECIPIENT1_LEVEL_KEY, levels[1].getName());
            configNode.put(MAIL_RECIPIENT2_LEVEL_KEY, levels[2].getName());
        }

        // The flag and the port are boxed values; each is written only when non-null.
        Boolean sslEnabled = emailConfiguration.getSslEnabled();

        if (sslEnabled != null)
        {
            configNode.putBoolean(MAIL_SSLENABLED_KEY, emailConfiguration.getSslEnabled());
        }

        Integer mailPort = emailConfiguration.getEmailPort();

        if (mailPort != null)
        {
            configNode.putInt(MAIL_PORT_KEY, emailConfiguration.getEmailPort());
        }
    }

    private void loadLogConfiguration(NotificationConfig.Log logConfiguration)
    {
        // Every missing key falls back to a default: the default directory, ALL for the level, and
        // 0 for the limit.
        logConfiguration.setFile(configNode.get(FILE_DIRECTORY_KEY, defaulLogFileDirectory.getAbsolutePath()));
        logConfiguration.setLevel(Level.parse(configNode.get(FILE_LEVEL_KEY, defaultLogLevel.getName())));
        logConfiguration.setLimit(configNode.getInt(FILE_LIMIT_KEY, defaultLogFileLimit));
    }

    private void loadEmailConfiguration(NotificationConfig.Email emailConfiguration)
            throws ConfigurationException
    {
        String userName = "";
        char[] userPassword = null;

        try
        {
            // Both credential keys are decrypted even when absent, using an empty array as the
            // stored value. Any failure becomes a ConfigurationException carrying only the
            // message.
            SimpleCipher cipher = createEmailCipher();
            userName = new String(cipher.decrypt(
                    configNode.getByteArray(MAIL_USERNAME_KEY, new byte[0])));
            userPassword = new String(cipher.decrypt(
                    configNode.getByteArray(MAIL_PASSWORD_KEY, new byte[0]))).toCharArray();

        }
        catch (Exception e)
        {
            throw new ConfigurationException(e.getMessage());
        }

        String serverAddress = configNode.get(MAIL_SERVER_ADDRESS_KEY, "");
        String senderAddress = configNode.get(MAIL_SENDER_ADDRESS_KEY, "");
        // Absent recipient keys load as empty addresses with OFF levels, producing the same
        // three-slot shape that saveEmailConfiguration writes.
        String[] addresses = new String[3];
        Level[] levels = new Level[3];

        addresses[0] = configNode.get(MAIL_RECIPIENT0_ADDRESS_KEY, "");
        addresses[1] = configNode.get(MAIL_RECIPIENT1_ADDRESS_KEY, "");
        addresses[2] = configNode.get(MAIL_RECIPIENT2_ADDRESS_KEY, "");
        levels[0] = Level.parse(configNode.get(MAIL_RECIPIENT0_LEVEL_KEY,
                                               defaultMailLevel.getName()));
        levels[1] = Level.parse(configNode.get(MAIL_RECIPIENT1_LEVEL_KEY,
                                               defaultMailLevel.getName()));
        levels[2] = Level.parse(configNode.get(MAIL_RECIPIENT2_LEVEL_KEY,
                                               defaultMailLevel.getName()));

        // SSL defaults to off and the port to 25 when their keys are missing.
        boolean sslEnabled = configNode.getBoolean(MAIL_SSLENABLED_KEY, false);
        int port = configNode.getInt(MAIL_PORT_KEY, DEFAULT_MAIL_PORT);

        emailConfiguration.setServerAddress(serverAddress);
        emailConfiguration.setSenderAddress(senderAddress);
        emailConfiguration.setRecipientAddresses(addresses);
        emailConfiguration.setRecipientLevels(levels);
        emailConfiguration.setUserName(userName);
        emailConfiguration.setUserPassword(userPassword);
        emailConfiguration.setSslEnabled(sslEnabled);
        emailConfiguration.setEmailPort(port);
    }

    /**
     * Print a human readable summary of the given configuration to standard error.
     *
     * @param config The configuration to format and print.
     */
    public static void printConfiguration(NotificationConfig config)
    {
        // Only the top-level object must be non-null; missing log or e-mail sections are simply
        // not printed.
        if (config == null)
        {
            throw new IllegalArgumentException("The configuration object cannot be null");
        }

        System.err.println("================ Configuration Settings ================");
        System.err.println("Audible Alert Level: " + config.getAudibleLevel());
        System.err.println("Visual Alert Level: " + config.getVisualLevel());
        System.err.println("System Log Level: " + config.getSystemLogLevel());
        System.err.println();

        NotificationConfig.Log logConfig = config.getLogConfiguration();

        if (logConfig != null)
        {
            System.err.println("Log file directory: " + logConfig.getFile());
            System.err.println("Log file level: " + logConfig.getLevel());
            System.err.println("Log file limit: " + logConfig.getLimit().intValue());

        }

        System.err.println();

        NotificationConfig.Email emailConfig = config.getEmailConfiguration();

        if (emailConfig != null)
        {
            // The user name is printed but the password is not.
            System.err.println("Email server address: " + emailConfig.getServerAddress());
            System.err.println("Email sender address: " + emailConfig.getSenderAddress());
            System.err.println("Username: "+emailConfig.getUserName());
            System.err.println("SSL Enabled: "+emailConfig.getSslEnabled());
            System.err.println("Email port: "+emailConfig.getEmailPort());

            String[] recipients = emailConfig.getRecipientAddresses();
            Level[] levels = emailConfig.getRecipientLevels();

            if (recipients != null && levels != null)
            {
                // Slots with an empty address are skipped. Each printed slot takes its level from
                // the same index in the levels array.
                for (int i = 0; i < recipients.length; i++)
                {
                    if (!"".equals(recipients[i]))
                    {
                        System.err.println(
                                "Recipient: " + recipients[i] + ", Level: " + levels[i]);
                    }
                }
            }
        }

        System.err.println("========================================================");
    }

    /**
     * Create a copy of the given NotificationConfig instance, but only copy the audible and visual
     * levels if the appropriate flags are set.
     *
     * @param config        The configuration to copy, must be non-null.
     * @param enableAudible Set true to copy the audible level.
     * @param enableVisual  Set true to copy the visual level.
     *
     * @return The newly copied NotificationConfig instance.
     */
    public static NotificationConfig copyConfiguration(NotificationConfig config,
                                                       boolean enableAudible, boolean enableVisual)
    {
        if (config == null)
        {
            throw new IllegalArgumentException("The input NotificationConfig instance cannot be " +
                                                       "null.");
        }

        NotificationConfig newConfig = new NotificationConfig();

        // When a flag is false, this method never sets that level; the new object keeps whatever
        // value its constructor gives.
        if (enableAudible)
        {
            newConfig.setAudibleLevel(config.getAudibleLevel());
        }
        if (enableVisual)
        {
            newConfig.setVisualLevel(config.getVisualLevel());
        }

        // The system log level, the log section and the e-mail section are always copied, whatever
        // the two flags are.
        newConfig.setSystemLogLevel(config.getSystemLogLevel());

        NotificationConfig.Log oldLogConfig = config.getLogConfiguration();
        NotificationConfig.Log newLogConfig = newConfig.getLogConfiguration();

        // The source log section is read without a null check, so the input must have one.
        newLogConfig.setFile(oldLogConfig.getFile());
        newLogConfig.setLevel(oldLogConfig.getLevel());
        newLogConfig.setLimit(oldLogConfig.getLimit());


        NotificationConfig.Email oldEmailConfig = config.getEmailConfiguration();
        NotificationConfig.Email newEmailConfig = newConfig.getEmailConfiguration();

        // Every e-mail field is copied one by one through the getters and setters into the new
        // object's own e-mail section.
        newEmailConfig.setRecipientAddresses(oldEmailConfig.getRecipientAddresses());
        newEmailConfig.setRecipientLevels(oldEmailConfig.getRecipientLevels());
        newEmailConfig.setUserPassword(oldEmailConfig.getUserPassword());
        newEmailConfig.setEmailPort(oldEmailConfig.getEmailPort());
        newEmailConfig.setSenderAddress(oldEmailConfig.getSenderAddress());
        newEmailConfig.setServerAddress(oldEmailConfig.getServerAddress());
        newEmailConfig.setSslEnabled(oldEmailConfig.getSslEnabled());
        newEmailConfig.setUserName(oldEmailConfig.getUserName());

        return newConfig;
    }
}
