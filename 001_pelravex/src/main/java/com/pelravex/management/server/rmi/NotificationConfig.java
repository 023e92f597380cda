package com.pelravex.management.server.rmi;

import java.io.Serializable;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * A configuration of notification intervals, methods, and targets.
 */
public final
class NotificationConfig implements Serializable
{
    /**
     * A configuration of log event information.
     */
    public static final
    class Log implements Serializable
    {
        /**
         * Returns the file name associated with the system log.
         * @return Returns the system log file path
         */
        public
        String getFile()
        {
            return file;
        }

        /**
         * Sets the file name associated with the system log.
         * @param file The system log file path
         */
        public
        void setFile(String file)
        {
            // Null is refused, so the file name is null only before its first set. The level
            // setter follows the same rule.
            if(file==null) throw new NullPointerException();

            this.file = file;
        }

        /**
         * Returns the level the system log is configured to receive.
         * @return The level the system log is configured to receive
         */
        public
        Level getLevel()
        {
            return level;
        }

        /**
         * Sets the level that determines whether the event is written to the system log.
         * @param level The level that determines whether the event is written to the system log
         */
        public
        void setLevel(Level level)
        {
            if(level==null) throw new NullPointerException();

            this.level = level;
        }

        /**
         * Returns the amount of system log data that can be accumulated.
         * @return The limit of system log data
         */
        public
        Number getLimit()
        {
            // Never returns null: an unset limit, or one set from null, reads as zero. Each call
            // boxes a new object.
            return new Integer(limit);
        }

        /**
         * Sets the maximum amount of system log data that can be accumulated.
         * @param limit The limit of system log data, <CODE>null</CODE> for zero
         */
        public
        void setLimit(Number limit)
        {
            // A null limit stores zero. Other Number types are narrowed by intValue, so 2.7
            // becomes 2 and a Long of 4294967297 becomes 1.
            this.limit = (limit==null ? 0 : limit.intValue());
        }

        /**
         * Level and file stay null until set, so they are compared through the null-safe helper,
         * and two unset fields count as equal.
         */
        public
        boolean equals(Object o)
        {
            if(o instanceof NotificationConfig.Log)
            {
                NotificationConfig.Log l = (NotificationConfig.Log)o;
                return limit==l.limit&&NotificationConfig.equals(level,l.level)&&NotificationConfig.equals(file,l.file);
            }
            return false;
        }

        public
        int hashCode()
        {
            // Built from the limit, the level and the length of the file name. Equals compares
            // each of these, so equal logs always hash alike.
            int hash = 0x61c88647+limit;

            if(level!=null) hash += level.hashCode();
            if(file!=null) hash *= file.length();

            return hash;
        }

        // [ member data ]

        private String file;
        private Level level;
        private int limit;

        private static final long serialVersionUID = 1L;
    }

    /**
     * A configuration of email accounts used to send out event messages.
     */
    public static final
    class Email implements Serializable
    {
        /**
         * Returns the user name of the email account used for authentication.
         * @return The user name of the email account used for authentication
         */
        public
        String getUserName()
        {
            return userName;
        }

        /**
         * Sets the user name of the email account used for authentication.
         * @param userName The user name of the email account used for authentication
         */
        public
        void setUserName(String userName)
        {
            if(userName==null) throw new NullPointerException();

            this.userName = userName;
        }

        /**
         * Returns a copy of the password of the email account, set in {@link #setUserPassword(char[])}.
         * @return The password of the email account
         * @see #setUserPassword(char[])
         */
        public
        char[] getUserPassword()
        {
            // The field is read once so the null check and the copy act on the same array. The
            // caller gets its own copy, and a later setUserPassword zeroes only the stored array,
            // never copies already handed out.
            char[] pwd = userPassword;
            return (pwd!=null ? pwd.clone() : null);
        }

        /**
         * Sets the password of the email account, the previous password is replaced and efforts are made to zero-out the old data on the heap.
         * <P>
         * Note: This has no effect on the previous password data if {@link #getUserPassword()} has been called
         * since the last change.
         * </P>
         * @param password The password of the email account
         */
        public
        void setUserPassword(char[] password)
        {
            char[] pwd = userPassword;
            // A null password throws here, before the field changes. The stored copy is replaced
            // first and the old array is cleared only afterwards. The caller's array is not
            // touched, so clearing it is up to the caller.
            userPassword = password.clone();
            if(pwd!=null)
            {
                Arrays.fill(pwd,'\0'); // try to clear old password
            }
        }

        /**
         * Returns the network address of an SMTP server.
         * @return The network address of an SMTP server
         */
        public
        String getServerAddress()
        {
            return serverAddress;
        }

        /**
         * Sets the network address of an SMTP server.
         * @param address The network address of an SMTP server
         */
        public
        void setServerAddress(String address)
        {
            if(address==null) throw new NullPointerException();

            serverAddress = address;
        }

        /**
         * Returns the sender address of who outgoing messages appear to be from.
         * @return The sender address of who outgoing messages appear to be from
         */
        public
        String getSenderAddress()
        {
            return senderAddress;
        }

        /**
         * Sets the sender address of who outgoing messages appear to be from.
         * @param address The sender address of who outgoing messages appear to be from
         */
        public
        void setSenderAddress(String address)
        {
            if(address==null) throw new NullPointerException();

            senderAddress = address;
        }

        /**
         * Returns the list of email addresses used by the recipient notification options.
         * @return The list of email addresses used by the recipient notification options
         * @see #getRecipientLevels()
         */
        public
        String[] getRecipientAddresses()
        {
            String[] addrs = recipientAddresses;
            return (addrs!=null ? addrs.clone() : null);
        }

        /**
         * Sets the list of email addresses used by the recipient notification options.
         * @param addresses The list of email addresses used by the recipient notification options
         * @see #setRecipientLevels(Level[])
         */
        public
        void setRecipientAddresses(String[] addresses)
        {
            // Copies the array so later changes to the caller's array do not reach this config. A
            // null argument throws NullPointerException.
            this.recipientAddresses = (String[])addresses.clone();
        }

        /**
         * Returns the list of event levels with corresponding singular index notifications.
         * @return The list of event levels with corresponding singular index notifications
         * @see #getRecipientAddresses()
         */
        public
        Level[] getRecipientLevels()
        {
            Level[] levels = recipientLevels;
            return (levels!=null ? levels.clone() : null);
        }

        /**
         * Sets the list of event levels with corresponding singular index notifications.
         * @param levels The list of event levels with corresponding singular index notifications
         * @see #setRecipientAddresses(String[])
         */
        public
        void setRecipientLevels(Level[] levels)
        {
            // Same copy rule as the addresses. The two arrays are set independently.
            recipientLevels = levels.clone();
        }

        /**
         * Sets the secure [SSL] communications option to enabled or disabled.
         * @param enabled <CODE>Boolean.TRUE</CODE> to enable and <CODE>Boolean.FALSE</CODE> to
         * disable the secure [SSL] communications option
         */
        public
        void setSslEnabled(Boolean enabled)
        {
            // Unlike the string setters, null is accepted and stored, which leaves the option
            // unset.
            this.sslEnabled = enabled;
        }

        /**
         * Returns the secure [SSL] communications option.
         * @return The secure [SSL] communications option
         */
        public
        Boolean getSslEnabled()
        {
            return this.sslEnabled;
        }

        /**
         * Sets the email port to the given port number.
         * @param port The port number to set.
         */
        public
        void setEmailPort(Integer port)
        {
            // Null is accepted and stored as given.
            this.port = port;
        }

        /**
         * Returns the email port number.
         * @return The email port number
         */
        public
        Integer getEmailPort()
        {
            return this.port;
        }

        public
        boolean equals(Object o)
        {
            if(o instanceof NotificationConfig.Email)
            {
                NotificationConfig.Email e = (NotificationConfig.Email)o;
                // Arrays are compared by content, and two null arrays count as equal. Fields use
                // the null-safe helper.
                return Arrays.equals(userPassword,e.userPassword)&&Arrays.equals(recipientAddresses,e.recipientAddresses)&&Arrays.equals(recipientLevels,e.recipientLevels)
                       &&NotificationConfig.equals(userName,e.userName)&&NotificationConfig.equals(serverAddress,e.serverAddress)&&NotificationConfig.equals(senderAddress,e.senderAddress)&&NotificationConfig.equals(sslEnabled,e.sslEnabled)&&NotificationConfig.equals(port,e.port);
            }
            return false;
        }

        public
        int hashCode()
        {
            // Only the two arrays are hashed. Equals also compares them, so equal configs hash
            // alike. Arrays.hashCode returns 0 for a null array.
            return Arrays.hashCode(recipientAddresses)+Arrays.hashCode(recipientLevels);
        }

        // [ member data ]

        private String userName;
        /**
         * This is the only internal copy of the password. Getters hand out clones so that this
         * array can be zeroed when it is replaced.
         */
        private char[] userPassword;
        private String serverAddress;
        private String senderAddress;
        private String[] recipientAddresses;
        private Level[] recipientLevels;
        private Boolean sslEnabled;
        private Integer port;

        private static final long serialVersionUID = 1L;
    }

    /**
     * Returns the level of events to be announced with an audible signal.
     * @return The level of events to be announced with an audible signal
     */
    public
    Level getAudibleLevel()
    {
        return audibleLevel;
    }

    /**
     * Sets the level that determines whether the event is announced with an audible signal.
     * @param level The level that determines whether the event is announced with an audible signal
     */
    public
    void setAudibleLevel(Level level)
    {
        if(level==null) throw new NullPointerException();

        audibleLevel = level;
    }
    
    /**
     * Returns the level of events to be announced with a visual indicator.
     * @return The level of events to be announced visually
     */
    public
    Level getVisualLevel()
    {
        return visualLevel;
    }

    /**
     * Sets the level that determines whether the event is announced visually.
     * @param level The level that determines whether the event is announced visually
     */
    public
    void setVisualLevel(Level level)
    {
        if(level==null) throw new NullPointerException();

        visualLevel = level;
    }

    /**
     * Returns the level at or above which an event will be written to the system log.
     * @return The level at or above which an event will be written to the system log
     */
    public
    Level getSystemLogLevel()
    {
        return systemLogLevel;
    }

    /**
     * Sets the level that determines whether the event is written to the system log.
     * @param level The level that determines whether the event is written to the system log
     */
    public
    void setSystemLogLevel(Level level)
    {
        if(level==null) throw new NullPointerException();

        systemLogLevel = level;
    }

    /**
     * Returns the configuration of a log.
     * @return The configuration of a log
     */
    public
    Log getLogConfiguration()
    {
        // Returns the live nested object, not a copy, so changes made through it alter this
        // configuration. The reference itself never changes.
        return log;
    }

    /**
     * Returns the configuration of an email account, used to send out event messages.
     * @return The configuration of an email account
     */
    public
    Email getEmailConfiguration()
    {
        // As with the log, the live email object is returned.
        return email;
    }

    public
    boolean equals(Object o)
    {
        if(o instanceof NotificationConfig)
        {
            NotificationConfig n = (NotificationConfig)o;
            // Log and email are final and created with this object, so they are never null here.
            return equals(audibleLevel,n.audibleLevel)&&equals(visualLevel,n.visualLevel)&&equals(systemLogLevel,n.systemLogLevel)&&log.equals(n.log)&&email.equals(n.email);
        }
        return false;
    }

    public
    int hashCode()
    {
        // Built from the nested configurations, which equals also compares, so equal configs hash
        // alike.
        return log.hashCode()+email.hashCode();
    }

    static
    <T> boolean equals(T o1, T o2)
    {
        // Null-safe equality: the same reference or two nulls are equal, and one null is not.
        // Otherwise the first object's equals decides.
        if(o1==o2) return true;
        if(o1==null||o2==null) return false;
        return o1.equals(o2);
    }

    // [ member data ]

    private final Log log = new Log();
    private final Email email = new Email();

    /**
     * All three levels are null until their setters run. After that the setters refuse null.
     */
    private Level audibleLevel;
    private Level visualLevel;
    private Level systemLogLevel;

    private static final long serialVersionUID = 1L;
}
