/*
 * Reads, writes, defaults and validates a NotificationConfig through the Java Preferences API,
 * under a system node for the ManagementServer package. Four nested helpers each own one child
 * node under Handlers: BeepHandler, FileHandler, MailHandler and DialogHandler. Each helper fills
 * or stores one part of the configuration. The public static methods call the helpers in a fixed
 * order and share the static nodes and the level key. Saving writes a version id first and syncs
 * the configuration subtree last. The audible and visual parts are skipped on some operating
 * systems.
 */
package com.pelravex.management.server.configuration;

import com.pelravex.attomgtd.configuration.ConfigurationException;
import com.pelravex.management.server.ManagementServer;
import com.pelravex.management.server.lib.crypto.SimpleCipher;
import com.pelravex.management.server.lib.util.ResourceMap;
import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.system.OperatingSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The <code>ConfigurationManager</code> class is the central class for application configuration management. It
 * provides methods for the creation, loading, storing and validation of a NotificationConfig as well as for the
 * retrieval of the configured log directory.
 */
public final class ConfigurationManager {

    /**
     * Parent of the handler nodes and holder of the version id. The sync in saveConfiguration is
     * called on this node, so it flushes the changes every helper made in its subtree.
     */
    private static final Preferences CONFIGURATION__NODE;
    private static final Preferences HANDLERS__NODE;

    /**
     * The same key stores a Level name in every handler node and in every recipient node.
     * Level.getName writes a value such as "SEVERE" that Level.parse reads back on load.
     */
    private static final String LOGGER_LEVEL_KEY;

    static {
        Preferences managementServeNode;

        // systemNodeForPackage maps the package name to a node path in the system tree, and the
        // child node named after the class sits below that path.
        managementServeNode = Preferences.systemNodeForPackage(ManagementServer.class).node(ManagementServer.class.getSimpleName());

        CONFIGURATION__NODE = managementServeNode.node("Configuration");
        HANDLERS__NODE = CONFIGURATION__NODE.node("Handlers");

        LOGGER_LEVEL_KEY = "loggerLevel";
    }

    /**
     * Keeps the audible notification level in the BeepHandler node; every method does nothing when
     * NOTIFICATION_ENABLED is false.
     */
    private static final class AudibleConfigurationManager {

        private static final String LEVEL_DEFAULT;
        private static final Preferences NODE;
        private static final boolean NOTIFICATION_ENABLED;

        static {
            LEVEL_DEFAULT = Level.SEVERE.getName();
            NODE = HANDLERS__NODE.node("BeepHandler");
            // False on Linux, and false on Windows when getValue() returns 4; true otherwise. For
            // example, Windows with any other value gives true, and an OS that is neither Linux
            // nor Windows also gives true.
            NOTIFICATION_ENABLED = !OPERATING_SYSTEM.isLinux() && (!OPERATING_SYSTEM.isWindows() || OPERATING_SYSTEM.getValue() != 4);
        }

        private AudibleConfigurationManager() {
        }

        /**
         * Uses SEVERE when no level is stored. A stored name that is not a valid level makes
         * Level.parse throw IllegalArgumentException, which is not caught here.
         */
        public static void loadConfiguration(final NotificationConfig configuration) throws BackingStoreException {
            if (NOTIFICATION_ENABLED)
                configuration.setAudibleLevel(Level.parse(NODE.get(LOGGER_LEVEL_KEY, LEVEL_DEFAULT)));
        }

        public static void saveConfiguration(final NotificationConfig configuration) throws BackingStoreException {
            if (NOTIFICATION_ENABLED)
                NODE.put(LOGGER_LEVEL_KEY, configuration.getAudibleLevel().getName());
        }

        public static void setConfigurationDefaults(final NotificationConfig configuration) {
            if (NOTIFICATION_ENABLED)
                configuration.setAudibleLevel(Level.parse(LEVEL_DEFAULT));
        }
    }

    /**
     * Keeps the log directory, level and limit in the FileHandler node. The Log part's "file"
     * property carries a directory path, not a file name.
     */
    private static final class LogConfigurationManager {

        private static final File DIRECTORY_DEFAULT;

        private static final String DIRECTORY_KEY;

        private static final String LEVEL_DEFAULT;

        private static final String LIMIT_KEY;
        private static final int LIMIT_DEFAULT;

        private static final Preferences NODE;

        private static final String FILE_KEY;

        static {
            // On Windows this is "logs" under the application home system property. If that
            // property is unset, File(String, String) treats the null parent as absent, so
            // getAbsoluteFile resolves "logs" against the working directory.
            DIRECTORY_DEFAULT = (OperatingSystem.getInstance().isWindows() ? new File(System.getProperty(ManagementServer.APPLICATION_HOME_PROPERTY), "logs") : new File("/var/log/pelravex")).getAbsoluteFile();
            DIRECTORY_KEY = "directory";
            FILE_KEY = "file";
            LEVEL_DEFAULT = Level.SEVERE.getName();
            LIMIT_KEY = "limit";
            LIMIT_DEFAULT = 0;
            NODE = HANDLERS__NODE.node("FileHandler");
        }

        private LogConfigurationManager() {
        }

        /**
         * Prefers the "directory" key. Without it, the "file" key is read: a value that is an
         * existing directory is used as is, and any other value yields its parent. For example,
         * /opt/x/server.log that is not a directory gives /opt/x. With neither key set, the
         * default directory is used.
         */
        public static void loadConfiguration(final NotificationConfig configuration) throws BackingStoreException {
            String path;
            NotificationConfig.Log logConfiguration;
            File file;

            logConfiguration = configuration.getLogConfiguration();

            path = NODE.get(DIRECTORY_KEY, null);

            if (path == null) {
                path = NODE.get(FILE_KEY, null);

                if (path != null) {
                    file = new File(path);

                    // isDirectory checks the file system at load time, so a directory that does
                    // not exist yet is treated as a file and replaced by its parent. A bare name
                    // such as "server.log" has a null parent, which falls through to the default
                    // below.
                    path = (file.isDirectory() ? file.getPath() : file.getParent());
                }
            }

            logConfiguration.setFile(path != null ? path : DIRECTORY_DEFAULT.getPath());
            logConfiguration.setLevel(Level.parse(NODE.get(LOGGER_LEVEL_KEY, LEVEL_DEFAULT)));
            // getInt returns LIMIT_DEFAULT when the key is missing or its value cannot be read as
            // an int.
            logConfiguration.setLimit(NODE.getInt(LIMIT_KEY, LIMIT_DEFAULT));
        }

        /**
         * Only the "directory" key is written; the "file" key is left as stored, and "directory"
         * wins on the next load. A null directory leaves any earlier stored directory in place.
         */
        public static void saveConfiguration(final NotificationConfig configuration) throws BackingStoreException {
            String directory;
            NotificationConfig.Log logConfiguration;

            logConfiguration = configuration.getLogConfiguration();

            directory = logConfiguration.getFile();

            if (directory != null)
                NODE.put(DIRECTORY_KEY, directory);

            NODE.put(LOGGER_LEVEL_KEY, logConfiguration.getLevel().getName());
            NODE.putInt(LIMIT_KEY, logConfiguration.getLimit().intValue());
        }

        public static void setConfigurationDefaults(final NotificationConfig configuration) {
            NotificationConfig.Log logConfiguration;

            logConfiguration = configuration.getLogConfiguration();

            logConfiguration.setFile(DIRECTORY_DEFAULT.getPath());
            logConfiguration.setLevel(Level.parse(LEVEL_DEFAULT));
            logConfiguration.setLimit(LIMIT_DEFAULT);
        }

        /**
         * Checks run in a fixed order and the first failure is thrown. Each detail text comes from
         * RESOURCES and is passed to the LogConfigurationManager.illegal.message entry. A level of
         * OFF ends validation early, so any path, even null, is accepted.
         */
        public static void validateConfiguration(final NotificationConfig configuration) throws ConfigurationException {
            File file;
            Level level;
            NotificationConfig.Log logConfiguration;
            String path;

            logConfiguration = configuration.getLogConfiguration();

            if (logConfiguration == null)
                throw new ConfigurationException(RESOURCES.getString("LogConfigurationManager.illegal.message", RESOURCES.getString("LogConfigurationManager.configuration.null.message")));

            level = logConfiguration.getLevel();

            if (level == null)
                throw new ConfigurationException(RESOURCES.getString("LogConfigurationManager.illegal.message", RESOURCES.getString("LogConfigurationManager.level.null.message")));

            if (Level.OFF.equals(level))
                return;

            path = logConfiguration.getFile();

            if (path == null)
                throw new ConfigurationException(RESOURCES.getString("LogConfigurationManager.illegal.message", RESOURCES.getString("LogConfigurationManager.file.null.message")));

            file = new File(path);

            if (!file.isAbsolute())
                throw new ConfigurationException(RESOURCES.getString("LogConfigurationManager.illegal.message", RESOURCES.getString("LogConfigurationManager.file.notAbsolute.message", file)));

            // Tested before isDirectory so an existing regular file gets its own message instead
            // of the "not existing" one.
            if (file.isFile())
                throw new ConfigurationException(RESOURCES.getString("LogConfigurationManager.illegal.message", RESOURCES.getString("LogConfigurationManager.file.isFile.message", file)));

            if (!file.isDirectory())
                throw new ConfigurationException(RESOURCES.getString("LogConfigurationManager.illegal.message", RESOURCES.getString("LogConfigurationManager.file.notExisting.message", file)));

            if (!file.canWrite())
                throw new ConfigurationException(RESOURCES.getString("LogConfigurationManager.illegal.message", RESOURCES.getString("LogConfigurationManager.file.notWritable.message", file)));
        }
    }

    /**
     * Keeps the mail server and sender addresses, the encrypted user name and password, and a
     * recipient list in the MailHandler node. Each recipient is stored as a numbered child of
     * Recipients.
     */
    private static final class MailConfigurationManager {

        /**
         * Raw key for the AES SecretKeySpec; its 16 bytes give an AES-128 key. Changing it stops
         * credentials that were already stored from decrypting, and that failure surfaces on load
         * as a BackingStoreException.
         */
        private static final byte[] KEY_BYTES;

        private static final String LEVEL_DEFAULT;

        private static final Preferences NODE;
        private static final String RECIPIENT_ADDRESSES_DEFAULT;
        private static final String RECIPIENT_ADDRESSES_KEY;
        private static final String RECIPIENTS_NODE_PATH;
        private static final String SENDER_ADDRESS_DEFAULT;
        private static final String SENDER_ADDRESS_KEY;
        private static final String SERVER_ADDRESS_DEFAULT;
        private static final String SERVER_ADDRESS_KEY;
        private static final byte[] USER_NAME_DEFAULT;
        private static final String USER_NAME_KEY;
        private static final byte[] USER_PASSWORD_DEFAULT;
        private static final String USER_PASSWORD_KEY;

        static {
            KEY_BYTES = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            // Level given to a recipient node that has no stored level.
            LEVEL_DEFAULT = Level.OFF.getName();
            NODE = HANDLERS__NODE.node("MailHandler");
            RECIPIENT_ADDRESSES_DEFAULT = "";
            RECIPIENT_ADDRESSES_KEY = "recipientAddresses";
            RECIPIENTS_NODE_PATH = "Recipients";
            SENDER_ADDRESS_DEFAULT = "";
            SENDER_ADDRESS_KEY = "senderAddress";
            SERVER_ADDRESS_DEFAULT = "";
            SERVER_ADDRESS_KEY = "serverAddress";
            USER_NAME_DEFAULT = new byte[0];
            USER_NAME_KEY = "userName";
            USER_PASSWORD_DEFAULT = new byte[0];
            USER_PASSWORD_KEY = "userPassword";
        }

        private MailConfigurationManager() {
        }

        /**
         * Credentials come back through the same cipher used by saveConfiguration. Bytes become
         * text with the platform default charset, which matches the getBytes call on save. Any
         * cipher error is rethrown as a BackingStoreException that carries only the message.
         */
        public static void loadConfiguration(final NotificationConfig configuration) throws BackingStoreException {
            Preferences recipientNode, recipientsNode;
            String[] nodeNames;
            NotificationConfig.Email emailConfiguration;
            List<Level> recipientLevels;
            List<String> addresses;
            SimpleCipher emailCipher;

            emailConfiguration = configuration.getEmailConfiguration();

            emailConfiguration.setServerAddress(NODE.get(SERVER_ADDRESS_KEY, SERVER_ADDRESS_DEFAULT));
            emailConfiguration.setSenderAddress(NODE.get(SENDER_ADDRESS_KEY, SENDER_ADDRESS_DEFAULT));

            try {
                emailCipher = createEmailCipher();

                emailConfiguration.setUserName(new String(emailCipher.decrypt(NODE.getByteArray(USER_NAME_KEY, USER_NAME_DEFAULT))));
                emailConfiguration.setUserPassword((new String(emailCipher.decrypt(NODE.getByteArray(USER_PASSWORD_KEY, USER_PASSWORD_DEFAULT)))).toCharArray());

            } catch (Exception exception) {
                throw new BackingStoreException(exception.getLocalizedMessage());
            }

            // node() creates the Recipients node if it is absent. Recipients are read in the order
            // childrenNames returns them, which the Preferences API does not specify.
            recipientsNode = NODE.node(RECIPIENTS_NODE_PATH);
            nodeNames = recipientsNode.childrenNames();

            recipientLevels = new ArrayList<>();
            addresses = new ArrayList<>();

            // Both lists grow in the same pass, so index i of the levels and index i of the
            // addresses describe the same recipient.
            for (String nodeName : nodeNames) {
                recipientNode = recipientsNode.node(nodeName);

                recipientLevels.add(Level.parse(recipientNode.get(LOGGER_LEVEL_KEY, LEVEL_DEFAULT)));
                addresses.add(recipientNode.get(RECIPIENT_ADDRESSES_KEY, RECIPIENT_ADDRESSES_DEFAULT));
            }

            emailConfiguration.setRecipientLevels(recipientLevels.toArray(new Level[recipientLevels.size()]));
            emailConfiguration.setRecipientAddresses(addresses.toArray(new String[addresses.size()]));
        }

        /**
         * The recipient block runs only when the address array is non-null; otherwise the stored
         * recipients stay as they are. The levels array must have at least as many entries as the
         * addresses array.
         */
        public static void saveConfiguration(final NotificationConfig configuration) throws BackingStoreException {
            SimpleCipher emailCipher;
            NotificationConfig.Email emailConfiguration;
            Level[] recipientLevels;
            Preferences recipientNode, recipientsNode;
            String[] recipientAddresses;

            emailConfiguration = configuration.getEmailConfiguration();

            NODE.put(SERVER_ADDRESS_KEY, emailConfiguration.getServerAddress());
            NODE.put(SENDER_ADDRESS_KEY, emailConfiguration.getSenderAddress());

            try {
                emailCipher = createEmailCipher();

                // Preferences stores byte arrays as Base64 text, so the encrypted bytes survive
                // the string-based backing store.
                NODE.putByteArray(USER_NAME_KEY, emailCipher.encrypt(emailConfiguration.getUserName().getBytes()));
                NODE.putByteArray(USER_PASSWORD_KEY, emailCipher.encrypt(new String(emailConfiguration.getUserPassword()).getBytes()));

            } catch (Exception exception) {
                throw new BackingStoreException(exception.getLocalizedMessage());
            }

            recipientLevels = emailConfiguration.getRecipientLevels();
            recipientAddresses = emailConfiguration.getRecipientAddresses();

            if (recipientAddresses != null) {
                recipientsNode = NODE.node(RECIPIENTS_NODE_PATH);

                // Old recipient nodes are removed first so that a shorter list leaves no stale
                // entries. For example, going from three to two recipients removes child "2".
                for (String nodeName : recipientsNode.childrenNames())
                    recipientsNode.node(nodeName).removeNode();

                for (int index = 0; index < recipientAddresses.length; index++) {
                    // Children are named "0", "1", and so on, after their position in the array.
                    recipientNode = recipientsNode.node(Integer.toString(index));

                    recipientNode.put(LOGGER_LEVEL_KEY, recipientLevels[index].getName());
                    recipientNode.put(RECIPIENT_ADDRESSES_KEY, recipientAddresses[index]);
                }
            }
        }

        /**
         * Only checks that the email part exists; its fields are not inspected.
         */
        public static void validateConfiguration(final NotificationConfig configuration) throws ConfigurationException {
            NotificationConfig.Email emailConfiguration;

            emailConfiguration = configuration.getEmailConfiguration();

            if (emailConfiguration == null)
                throw new ConfigurationException(RESOURCES.getString("MailConfigurationManager.illegal.message", RESOURCES.getString("MailConfigurationManager.configuration.null.message")));
        }

        /**
         * Builds a new SimpleCipher for each load or save. Cipher.getInstance throws if no
         * provider offers the transformation, and the callers turn that into a
         * BackingStoreException.
         */
        private static SimpleCipher createEmailCipher() throws Exception {
            return new SimpleCipher(Cipher.getInstance("AES/ECB/PKCS5Padding"), new SecretKeySpec(KEY_BYTES, "AES"));
        }
    }

    /**
     * Keeps the visual notification level in the DialogHandler node; every method does nothing on
     * Linux.
     */
    private static final class VisualConfigurationManager {

        private static final String LEVEL_DEFAULT;
        private static final Preferences NODE;
        private static final boolean NOTIFICATION_ENABLED;

        static {
            LEVEL_DEFAULT = Level.SEVERE.getName();
            NODE = HANDLERS__NODE.node("DialogHandler");
            NOTIFICATION_ENABLED = !OPERATING_SYSTEM.isLinux();
        }

        private VisualConfigurationManager() {
        }

        public static void loadConfiguration(final NotificationConfig configuration) throws BackingStoreException {
            if (NOTIFICATION_ENABLED)
                configuration.setVisualLevel(Level.parse(NODE.get(LOGGER_LEVEL_KEY, LEVEL_DEFAULT)));
        }

        public static void saveConfiguration(final NotificationConfig configuration) throws BackingStoreException {
            if (NOTIFICATION_ENABLED)
                NODE.put(LOGGER_LEVEL_KEY, configuration.getVisualLevel().getName());
        }

        public static void setConfigurationDefaults(final NotificationConfig configuration) {
            if (NOTIFICATION_ENABLED)
                configuration.setVisualLevel(Level.parse(LEVEL_DEFAULT));
        }
    }

    /**
     * The nested helpers read this field and RESOURCES even though they are set in a later static
     * block. A nested class is initialized only on first use, and that use comes from the public
     * methods after this class has finished initializing.
     */
    private static final OperatingSystem OPERATING_SYSTEM;

    private static final ResourceMap RESOURCES;

    /**
     * Written to CONFIGURATION__NODE on every save; loadConfiguration does not read it.
     */
    private static final int VERSION_ID;

    private static final String VERSION_ID_KEY;

    static {
        RESOURCES = new ResourceMap(ConfigurationManager.class);
        OPERATING_SYSTEM = OperatingSystem.getInstance();
        VERSION_ID = 1;
        VERSION_ID_KEY = "versionID";
    }

    /**
     * Applies defaults for the audible, log and visual parts. The email part keeps whatever the
     * NotificationConfig constructor set.
     */
    public static NotificationConfig createDefaultConfiguration() {
        NotificationConfig configuration;

        configuration = new NotificationConfig();

        AudibleConfigurationManager.setConfigurationDefaults(configuration);
        LogConfigurationManager.setConfigurationDefaults(configuration);
        VisualConfigurationManager.setConfigurationDefaults(configuration);

        return configuration;
    }

    /**
     * Returns null when there is no log part or no path. The path is not checked against the file
     * system here.
     */
    public static File getLogDirectory(final NotificationConfig configuration) {
        NotificationConfig.Log logConfiguration;
        String logDirectoryPath;

        logConfiguration = configuration.getLogConfiguration();

        if (logConfiguration == null)
            return null;

        logDirectoryPath = logConfiguration.getFile();

        return logDirectoryPath != null ? new File(logDirectoryPath) : null;
    }

    /**
     * Fills a fresh NotificationConfig helper by helper. A BackingStoreException from any helper
     * stops loading and leaves no partial result for the caller.
     */
    public static NotificationConfig loadConfiguration() throws BackingStoreException {
        NotificationConfig configuration;

        configuration = new NotificationConfig();

        AudibleConfigurationManager.loadConfiguration(configuration);
        LogConfigurationManager.loadConfiguration(configuration);
        MailConfigurationManager.loadConfiguration(configuration);
        VisualConfigurationManager.loadConfiguration(configuration);

        return configuration;
    }

    /**
     * The sync comes last, so the helpers' puts are flushed together. If a helper throws, the sync
     * call is not reached.
     */
    public static void saveConfiguration(final NotificationConfig configuration) throws BackingStoreException {
        CONFIGURATION__NODE.putInt(VERSION_ID_KEY, VERSION_ID);

        AudibleConfigurationManager.saveConfiguration(configuration);
        LogConfigurationManager.saveConfiguration(configuration);
        MailConfigurationManager.saveConfiguration(configuration);
        VisualConfigurationManager.saveConfiguration(configuration);

        CONFIGURATION__NODE.sync();
    }

    /**
     * Runs the log checks, then the email check, and throws the first failure. The audible and
     * visual parts are not validated.
     */
    public static void validateConfiguration(final NotificationConfig configuration) throws ConfigurationException {
        LogConfigurationManager.validateConfiguration(configuration);
        MailConfigurationManager.validateConfiguration(configuration);
    }

    private ConfigurationManager() {
    }
}
