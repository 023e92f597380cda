package com.pelravex.management.server;

import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.management.server.util.SimpleCipher;
import com.pelravex.management.server.util.SystemUtil;
import com.pelravex.system.OperatingSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is responsible for loading and saving the notification configuration of the
 * management server.
 */
public final class ConfigurationManager {

    private static final String BEEP_HANDLER__LEVEL_DEFAULT = Level.SEVERE.getName();
    private static final String BEEP_HANDLER__NODE_PATH = "BeepHandler";
    private static final String CONFIGURATION__NODE_PATH = "Configuration";
    private static final String DIALOG_HANDLER__LEVEL_DEFAULT = Level.SEVERE.getName();
    private static final String DIALOG_HANDLER_NODE_PATH = "DialogHandler";

    private static final String FILE_HANDLER__FILE_DEFAULT = getFileDefault();

    private static final String FILE_HANDLER__FILE_KEY = "file";
    private static final String FILE_HANDLER__LEVEL_DEFAULT = Level.SEVERE.getName();
    private static final int FILE_HANDLER__LIMIT_DEFAULT = 0;
    private static final String FILE_HANDLER__LIMIT_KEY = "limit";
    private static final String FILE_HANDLER__NODE_PATH = "FileHandler";
    private static final String HANDLERS__NODE_PATH = "Handlers";
    private static final String LOGGER_HANDLER__LEVEL_KEY = "loggerLevel";
    private static final byte[] MAIL_HANDLER__KEY_BYTES =
            {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
            };
    private static final String MAIL_HANDLER__LEVEL_DEFAULT = Level.OFF.getName();
    private static final String MAIL_HANDLER__RECIPIENT_ADDRESSES_DEFAULT = "";
    private static final String MAIL_HANDLER__RECIPIENT_ADDRESSES_KEY = "recipientAddresses";
    private static final String MAIL_HANDLER__RECIPIENTS_NODE_PATH = "Recipients";
    private static final String MAIL_HANDLER__SENDER_ADDRESS_DEFAULT = "";
    private static final String MAIL_HANDLER__SENDER_ADDRESS_KEY = "senderAddress";
    private static final String MAIL_HANDLER__SERVER_ADDRESS_DEFAULT = "";
    private static final String MAIL_HANDLER__SERVER_ADDRESS_KEY = "serverAddress";
    private static final byte[] MAIL_HANDLER__USER_NAME_DEFAULT = new byte[0];
    private static final String MAIL_HANDLER__USER_NAME_KEY = "userName";
    private static final byte[] MAIL_HANDLER__USER_PASSWORD_DEFAULT = new byte[0];
    private static final String MAIL_HANDLER__USER_PASSWORD_KEY = "userPassword";
    private static final String MAIL_HANDLERS__NODE_PATH = "MailHandler";
    private static final Preferences MANAGEMENT_SERVER__NODE =
            Preferences.systemNodeForPackage(ManagementServer.class).node(ManagementServer.class.getSimpleName());
    private static final int VERSION_ID = 1;
    private static final String VERSION_ID_KEY = "versionID";

    public static NotificationConfig loadConfiguration() throws BackingStoreException
         {

        //
        // Get the operating system type.
        //
        OperatingSystem operatingSystem = OperatingSystem.getInstance();

        //
        // Create a new notification configuration.
        //
        NotificationConfig configuration = new NotificationConfig();

        //
        // Get the root configuration node.
        //
        Preferences configurationNode = MANAGEMENT_SERVER__NODE.node(CONFIGURATION__NODE_PATH);

        //
        // Get the handlers node.
        //
        Preferences handlersNode = configurationNode.node(HANDLERS__NODE_PATH);

        //
        // Get the beep handler configuration if supported.
        //
        boolean audibleNotificationEnabled =
                !operatingSystem.isLinux() &&
                        !(operatingSystem.isWindows() && (operatingSystem.getValue() == 4));

        if (audibleNotificationEnabled) {

            //
            // Get the beep handler node.
            //
            Preferences beepHandlerNode = handlersNode.node(BEEP_HANDLER__NODE_PATH);

            //
            // Get the logger level.
            //
            configuration.setAudibleLevel(Level.parse(beepHandlerNode.get(LOGGER_HANDLER__LEVEL_KEY, BEEP_HANDLER__LEVEL_DEFAULT)));
        }

        //
        // Get the mail handler configuration.
        //

        //
        // Get the mail handler node.
        //
        Preferences mailHandlerNode = handlersNode.node(MAIL_HANDLERS__NODE_PATH);

        //
        // Get the email configuration.
        //
        NotificationConfig.Email emailConfiguration = configuration.getEmailConfiguration();

        //
        // Get the server address.
        //
        emailConfiguration.setServerAddress(mailHandlerNode.get(MAIL_HANDLER__SERVER_ADDRESS_KEY, MAIL_HANDLER__SERVER_ADDRESS_DEFAULT));

        //
        // Get the user name and password.
        //
        try
         {
            SimpleCipher cipher = createEmailCipher();

            emailConfiguration.setUserName(
                    new String(cipher.decrypt(mailHandlerNode.getByteArray(MAIL_HANDLER__USER_NAME_KEY, MAIL_HANDLER__USER_NAME_DEFAULT))));

            emailConfiguration.setUserPassword(
                    new String(cipher.decrypt(mailHandlerNode.getByteArray(MAIL_HANDLER__USER_PASSWORD_KEY, MAIL_HANDLER__USER_PASSWORD_DEFAULT))).toCharArray());
        }
        catch (Exception exception)
         {
            throw new BackingStoreException(exception.getLocalizedMessage());
        }

        //
        // Get the sender address.
        //
        emailConfiguration.setSenderAddress(mailHandlerNode.get(MAIL_HANDLER__SENDER_ADDRESS_KEY, MAIL_HANDLER__SENDER_ADDRESS_DEFAULT));

        //
        // Get the recipients information.
        //

        //
        // Get the recipients node.
        //
        Preferences recipientsNode = mailHandlerNode.node(MAIL_HANDLER__RECIPIENTS_NODE_PATH);

        //
        // Get the names of the recipient nodes.
        //
        String[] nodeNames = recipientsNode.childrenNames();

        //
        // Create a list to hold the logger levels and recipient addresses.
        //
        List<Level> recipientLevels = new ArrayList<Level>();
        List<String> recipientAddresses = new ArrayList<String>();

        //
        // Iterate through the node names.
        //
        for (String nodeName : nodeNames) {

            //
            // Get the recipient node.
            //
            Preferences recipientNode = recipientsNode.node(nodeName);

            //
            // Get the logger level and add it to the logger levels.
            //
            recipientLevels.add(Level.parse(recipientNode.get(LOGGER_HANDLER__LEVEL_KEY, MAIL_HANDLER__LEVEL_DEFAULT)));

            //
            // Get the recipient addresses and add it to the addresses.
            //
            recipientAddresses.add(recipientNode.get(MAIL_HANDLER__RECIPIENT_ADDRESSES_KEY, MAIL_HANDLER__RECIPIENT_ADDRESSES_DEFAULT));
        }

        //
        // Get the file handler configuration.
        //

        //
        // Get the file handler node.
        //
        Preferences fileHandlerNode = handlersNode.node(FILE_HANDLER__NODE_PATH);

        //
        // Get the log configuration.
        //
        NotificationConfig.Log logConfiguration = configuration.getLogConfiguration();

        //
        // Get the logger level, file, and limit.
        //
        logConfiguration.setLevel(Level.parse(fileHandlerNode.get(LOGGER_HANDLER__LEVEL_KEY, FILE_HANDLER__LEVEL_DEFAULT)));
        logConfiguration.setFile(fileHandlerNode.get(FILE_HANDLER__FILE_KEY, FILE_HANDLER__FILE_DEFAULT));
        logConfiguration.setLimit(Integer.valueOf(fileHandlerNode.getInt(FILE_HANDLER__LIMIT_KEY, FILE_HANDLER__LIMIT_DEFAULT)));

        //
        // Set the email recipient levels and addresses.
        //
        emailConfiguration.setRecipientLevels(recipientLevels.toArray(new Level[recipientLevels.size()]));
        emailConfiguration.setRecipientAddresses(recipientAddresses.toArray(new String[recipientAddresses.size()]));

        //
        // Get the dialog handler configuration if supported.
        //
        boolean visualNotificationEnabled =
                !operatingSystem.isLinux() &&
                        !(operatingSystem.isWindows() && (operatingSystem.getValue() == 4));

        if (visualNotificationEnabled) {

            //
            // Get the dialog handler node.
            //
            Preferences dialogHandlerNode = handlersNode.node(DIALOG_HANDLER_NODE_PATH);

            //
            // Get the logger level.
            //
            configuration.setVisualLevel(Level.parse(dialogHandlerNode.get(LOGGER_HANDLER__LEVEL_KEY, DIALOG_HANDLER__LEVEL_DEFAULT)));
        }

        //
        // Return the notification configuration.
        //
        return configuration;
    }

    public static void saveConfiguration(NotificationConfig configuration) throws BackingStoreException
         {

        //
        // Get the operating system type.
        //
        OperatingSystem operatingSystem = OperatingSystem.getInstance();

        //
        // Get the root configuration node.
        //
        Preferences configurationNode = MANAGEMENT_SERVER__NODE.node(CONFIGURATION__NODE_PATH);

        //
        // Add the version ID.
        //
        configurationNode.putInt(VERSION_ID_KEY, VERSION_ID);

        //
        // Get the handlers node.
        //
        Preferences handlersNode = configurationNode.node(HANDLERS__NODE_PATH);

        //
        // Save the beep handler configuration if supported.
        //
        boolean audibleNotificationEnabled =
                !operatingSystem.isLinux() &&
                        !(operatingSystem.isWindows() && (operatingSystem.getValue() == 4));

        if (audibleNotificationEnabled) {

            //
            // Get the beep handler node.
            //
            Preferences beepHandlerNode = handlersNode.node(BEEP_HANDLER__NODE_PATH);

            //
            // Save the logger level.
            //
            beepHandlerNode.put(LOGGER_HANDLER__LEVEL_KEY, configuration.getAudibleLevel().getName());
        }

        //
        // Save the mail handler configuration.
        //

        //
        // Get the mail handler node.
        //
        Preferences mailHandlerNode = handlersNode.node(MAIL_HANDLERS__NODE_PATH);

        //
        // Get the email configuration.
        //
        NotificationConfig.Email emailConfiguration = configuration.getEmailConfiguration();

        //
        // Save the server address.
        //
        mailHandlerNode.put(MAIL_HANDLER__SERVER_ADDRESS_KEY, emailConfiguration.getServerAddress());

        //
        // Save the user name and password.
        //
        try
         {
            SimpleCipher cipher = createEmailCipher();
            mailHandlerNode.putByteArray(MAIL_HANDLER__USER_NAME_KEY, cipher.encrypt(emailConfiguration.getUserName().getBytes()));
            mailHandlerNode.putByteArray(MAIL_HANDLER__USER_PASSWORD_KEY, cipher.encrypt(new String(emailConfiguration.getUserPassword()).getBytes()));
        }
        catch (Exception exception)
         {
            throw new BackingStoreException(exception.getLocalizedMessage());
        }

        //
        // Save the sender address.
        //
        mailHandlerNode.put(MAIL_HANDLER__SENDER_ADDRESS_KEY, emailConfiguration.getSenderAddress());

        //
        // Get the recipient levels and addresses.
        //
        Level[] recipientLevels = emailConfiguration.getRecipientLevels();
        String[] recipientAddresses = emailConfiguration.getRecipientAddresses();
        if (null != recipientAddresses)
         {

            //
            // Get the recipients node.
            //
            Preferences recipientsNode = mailHandlerNode.node(MAIL_HANDLER__RECIPIENTS_NODE_PATH);

            //
            // Remove the previously saved recipients.
            //
            for (String nodeName : recipientsNode.childrenNames()) {
                recipientsNode.node(nodeName).removeNode();
            }

            //
            // Iterate through the recipients.
            //
            for (int recipientIndex = 0; recipientIndex < recipientAddresses.length; recipientIndex++) {

                //
                // Get the recipient node.
                //
                Preferences recipientNode = recipientsNode.node(Integer.toString(recipientIndex));

                //
                // Save the logger level and address for this recipient.
                //
                recipientNode.put(LOGGER_HANDLER__LEVEL_KEY, recipientLevels[recipientIndex].getName());
                recipientNode.put(MAIL_HANDLER__RECIPIENT_ADDRESSES_KEY, recipientAddresses[recipientIndex]);
            }
        }

        //
        // Save the file handler configuration.
        //

        //
        // Get the file handler node.
        //
        Preferences fileHandlerNode = handlersNode.node(FILE_HANDLER__NODE_PATH);

        //
        // Get the log configuration.
        //
        NotificationConfig.Log logConfiguration = configuration.getLogConfiguration();

        //
        // Save the logger level, file, and limit.
        //
        fileHandlerNode.put(LOGGER_HANDLER__LEVEL_KEY, logConfiguration.getLevel().getName());
        fileHandlerNode.put(FILE_HANDLER__FILE_KEY, logConfiguration.getFile());
        fileHandlerNode.putInt(FILE_HANDLER__LIMIT_KEY, logConfiguration.getLimit().intValue());

        //
        // Save the dialog handler if supported.
        //
        boolean visualNotificationEnabled =
                !operatingSystem.isLinux() &&
                        !(operatingSystem.isWindows() && (operatingSystem.getValue() == 4));

        if (visualNotificationEnabled) {

            //
            // Get the dialog handler node.
            //
            Preferences dialogHandlerNode = handlersNode.node(DIALOG_HANDLER_NODE_PATH);

            //
            // Save the logger level.
            //
            dialogHandlerNode.put(LOGGER_HANDLER__LEVEL_KEY, configuration.getVisualLevel().getName());
        }

        //
        // Flush all information.
        //
        configurationNode.sync();
    }

    private static SimpleCipher createEmailCipher() throws Exception
    {
        return new SimpleCipher(Cipher.getInstance("AES/ECB/PKCS5Padding"), new SecretKeySpec(MAIL_HANDLER__KEY_BYTES, "AES"));
    }

    private static String getFileDefault()
    {
        String applicationHome = System.getProperty("com.pelravex.application.home", "\\");
        String logDirectory = OperatingSystem.getInstance().isWindows() ? applicationHome : "/var/log";
        return (SystemUtil.createPath(logDirectory, "ATTO_Server.log"));
    }

    private ConfigurationManager()
    {
    }
}
