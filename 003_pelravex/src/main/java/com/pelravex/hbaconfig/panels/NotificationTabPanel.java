/*
 * Connects a host's notification service to a form. The constructor builds the form once, shows a
 * "not connected" message, and registers a host listener: connecting fetches the service and loads
 * its settings, and disconnecting clears both and shows the message again. load, commit and test
 * each run one service call on a SwingWorker thread and handle the result in done() on the event
 * thread; the buttons stay disabled while a call is pending. show() fills the fields and puts the
 * form in place of the message, and edited() builds a new NotificationConfig from the fields for
 * commit and test.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.service.host.NotifyService;
import com.pelravex.system.Host;
import com.pelravex.system.event.HostEvent;
import com.pelravex.system.event.HostListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Tab showing the notification settings of a host's management service: the levels of the
 * audible, visual and system log alerts, the log files, and the e-mail account with its
 * recipients. The settings are read when the host connects; Commit saves them, Restore reads them
 * again and Test sends a test message through them. Settings the service refuses are reported
 * with the service's message.
 */
public class NotificationTabPanel extends TabPanel
{
    /**
     * Shown by the constructor and again on every disconnect.
     */
    static final String NOT_CONNECTED_MSG = "This client must be connected to the service to configure notifications.";

    /** The levels the service accepts, in the order offered. */
    private static final Level[] LEVELS = { Level.ALL, Level.WARNING, Level.SEVERE, Level.OFF };

    /** The number of recipients offered when the service has fewer. */
    private static final int RECIPIENTS = 3;

    /**
     * Fixed at construction from the tree node; every service lookup and status message goes
     * through it.
     */
    private final Host host;

    /**
     * Each level box starts with the four LEVELS; setLevel may append a level the service reports
     * that is not among them.
     */
    private final JComboBox audibleBox = newLevelBox();
    private final JComboBox visualBox = newLevelBox();
    private final JComboBox systemLogBox = newLevelBox();
    private final JComboBox logLevelBox = newLevelBox();
    private final JTextField logDirField = new JTextField();
    private final JTextField logLimitField = new JTextField();
    private final JTextField serverField = new JTextField();
    private final JTextField portField = new JTextField();
    private final JCheckBox sslBox = new JCheckBox("Use SSL");
    private final JTextField senderField = new JTextField();
    private final JTextField userField = new JTextField();
    private final JPasswordField passwordField = new JPasswordField();
    /** The e-mail section; the recipients' rows follow its other rows. */
    private final JPanel emailPanel = section( "E-mail" );
    /**
     * Two entries per recipient, the label and the row panel, so show() can take exactly the old
     * rows out of emailPanel before it adds new ones.
     */
    private final java.util.List<Component> recipientRows = new java.util.ArrayList<Component>();
    /**
     * recipientFields and recipientBoxes are parallel and always replaced together by show(), so
     * index i in both is the same recipient.
     */
    private JTextField[] recipientFields = new JTextField[0];
    private JComboBox[] recipientBoxes = new JComboBox[0];

    /**
     * setBusy disables all three while a request is running and enables them when it ends.
     */
    private final JButton commitButton = new JButton("Commit");
    private final JButton restoreButton = new JButton("Restore");
    private final JButton testButton = new JButton("Test");

    /**
     * Built once by jbInit and put back into mainPanel by each show(); a message view replaces it
     * in the scroll pane without discarding it.
     */
    private final JPanel settingsPanel = new JPanel(new GridBagLayout());

    /** The service of the connected host, or null while there is none. */
    private NotifyService service;

    /** The settings last read from the service; edits are made on a copy of them. */
    private NotificationConfig config;

    /**
     * The form must exist before any event can call show(), so jbInit runs before the listener is
     * registered.
     */
    public NotificationTabPanel( HostNode node )
    {
        super( "Notification", "Configures the notification of events: log files, e-mail, audible and visual alerts" );
        host = node.getHost();
        jbInit();
        showMessage( NOT_CONNECTED_MSG );
        // The registered listener is the object returned by EventQueueTrampoline.newInstance for
        // the HostListener interface, not the anonymous class itself.
        host.addHostListener( EventQueueTrampoline.newInstance( new HostListener()
        {
            public void hostConnected( HostEvent e )
            {
                connected();
            }

            public void hostDisconnected( HostEvent e )
            {
                // With service null, a pending load drops its result (svc != service) and a later
                // Restore does nothing; with config null, edited() returns null, so Commit and
                // Test do nothing.
                service = null;
                config = null;
                showMessage( NOT_CONNECTED_MSG );
            }
        }, HostListener.class ) );
        // Covers a host that is already logged in when the tab is built, so the form loads even
        // without a later connect event.
        if (host.getState() == Host.State.LOGGED_IN) {
            connected();
        }
    }

    /**
     * Lays out the three titled sections and the button row in settingsPanel and connects the
     * buttons; it builds the recipient rows only through show().
     */
    private void jbInit()
    {
        // Labels get the wide margin on the left, fields get it on the right, in every section.
        Insets left = new Insets( 6, 20, 6, 5 );
        Insets right = new Insets( 6, 5, 6, 20 );

        JPanel alerts = section( "Alerts" );
        row( alerts, 0, "Audible alerts:", audibleBox, left, right );
        row( alerts, 1, "Visual alerts:", visualBox, left, right );
        row( alerts, 2, "System log:", systemLogBox, left, right );

        JPanel log = section( "Log Files" );
        row( log, 0, "Level:", logLevelBox, left, right );
        row( log, 1, "Directory:", logDirField, left, right );
        row( log, 2, "Size limit (bytes, 0 = none):", logLimitField, left, right );

        JPanel email = emailPanel;
        row( email, 0, "Mail server:", serverField, left, right );
        row( email, 1, "Port:", portField, left, right );
        // Row 2 has no label: the check box sits in the field column, under the port field.
        email.add( sslBox, new GridBagConstraints( 1, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
         GridBagConstraints.NONE, right, 0, 0 ) );
        row( email, 3, "Sender address:", senderField, left, right );
        row( email, 4, "User name:", userField, left, right );
        row( email, 5, "Password:", passwordField, left, right );

        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttons.add( testButton );
        buttons.add( restoreButton );
        buttons.add( commitButton );
        commitButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                commit();
            }
        } );
        restoreButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                load();
            }
        } );
        testButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                test();
            }
        } );

        // A gridy of RELATIVE places each section one row below the one before, all in column 0.
        GridBagConstraints gbc = new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
         GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 10 ), 0, 0 );
        settingsPanel.add( alerts, gbc );
        settingsPanel.add( log, gbc );
        settingsPanel.add( email, gbc );
        // The button row gets all the extra height, and the NORTH anchor keeps the sections and
        // buttons at the top of the tab.
        gbc.weighty = 1;
        gbc.insets = new Insets( 5, 10, 10, 10 );
        settingsPanel.add( buttons, gbc );
    }

    /** Reads the settings of the host that just connected. */
    private void connected()
    {
        try {
            // A RuntimeException from the lookup is handled the same way as a null result: the tab
            // shows the unsupported message.
            service = host.getService( NotifyService.class );
        }
        catch (RuntimeException re) {
            service = null;
        }
        if (service == null) {
            showMessage( "The service on this host does not support notification settings." );
        }
        else {
            load();
        }
    }

    /** Reads the settings from the service and shows them. */
    private void load()
    {
        // The service is captured here because a disconnect or reconnect can replace the field
        // while the worker runs.
        final NotifyService svc = service;
        if (svc == null) {
            return;
        }
        setBusy( true );
        new SwingWorker<NotificationConfig, Void>()
        {
            protected NotificationConfig doInBackground() throws Exception
            {
                // Runs off the event thread; any exception it throws comes back from get() wrapped
                // in an ExecutionException.
                return svc.getConfiguration();
            }

            protected void done()
            {
                // Re-enables the buttons even when the result is then dropped as stale.
                setBusy( false );
                // A result from a service that has since been cleared or replaced is dropped, so
                // it cannot overwrite newer data.
                if (svc != service) {
                    return;
                }
                try {
                    show( get() );
                }
                catch (InterruptedException ie) {
                    // Restores the interrupt flag that get() cleared; the form is left as it was.
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException ee) {
                    Throwable cause = ee.getCause();
                    STATUS.log( Level.WARNING, "Reading the notification settings failed.", cause );
                    // On a failed read the error text takes the place of the form, so stale
                    // settings are no longer shown.
                    showMessage( "<html>An error occurred reading the notification settings from the service. "
                     + cause.getMessage() + "</html>" );
                }
            }
        }.execute();
    }

    /** Saves the settings shown; the service's settings are shown afterwards. */
    private void commit()
    {
        // A field that does not parse is reported by edited() itself, which then returns null and
        // the save is not attempted.
        final NotificationConfig edited = edited();
        final NotifyService svc = service;
        if (edited == null || svc == null) {
            return;
        }
        setBusy( true );
        new SwingWorker<NotificationConfig, Void>()
        {
            protected NotificationConfig doInBackground() throws Exception
            {
                // After saving, the settings are read back, so the form shows what the service
                // actually kept rather than what was typed.
                svc.setConfiguration( edited );
                return svc.getConfiguration();
            }

            protected void done()
            {
                setBusy( false );
                try {
                    NotificationConfig saved = get();
                    // The read-back is shown only when the same service is still connected, but
                    // the success line is logged either way.
                    if (svc == service) {
                        show( saved );
                    }
                    STATUS.info( "The notification settings of " + host.getHostName() + " have been saved." );
                }
                catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException ee) {
                    failed( "The notification settings were not saved.", ee.getCause() );
                }
            }
        }.execute();
    }

    /** Sends a test message through the settings shown, without saving them. */
    private void test()
    {
        // Builds the same config Commit would send, but testConfiguration does not change config
        // or the form.
        final NotificationConfig edited = edited();
        final NotifyService svc = service;
        if (edited == null || svc == null) {
            return;
        }
        setBusy( true );
        new SwingWorker<Void, Void>()
        {
            protected Void doInBackground() throws Exception
            {
                svc.testConfiguration( edited );
                return null;
            }

            protected void done()
            {
                // No staleness check is made here: a test result is only reported, never shown in
                // the form.
                setBusy( false );
                try {
                    get();
                    STATUS.info( "A test message has been sent through the notification settings of "
                     + host.getHostName() + "." );
                }
                catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException ee) {
                    failed( "The notification test failed.", ee.getCause() );
                }
            }
        }.execute();
    }

    /** Reports a refused or failed request in the status area and in a dialog. */
    private void failed( String what, Throwable cause )
    {
        // Some exceptions carry no message, so their toString() is used; the same text goes to the
        // log and to the dialog.
        String msg = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        STATUS.log( Level.WARNING, what + "  " + msg, cause );
        JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), msg, "Notification Settings",
         JOptionPane.ERROR_MESSAGE );
    }

    /** Fills the fields from the settings and shows them. */
    private void show( NotificationConfig cfg )
    {
        // This becomes the baseline that edited() reads; a later Restore replaces it again.
        config = cfg;
        setLevel( audibleBox, cfg.getAudibleLevel() );
        setLevel( visualBox, cfg.getVisualLevel() );
        setLevel( systemLogBox, cfg.getSystemLogLevel() );
        // A level the service leaves out (the visual one, where the host shows no alerts) stays
        // unset.
        audibleBox.setEnabled( cfg.getAudibleLevel() != null );
        visualBox.setEnabled( cfg.getVisualLevel() != null );

        // The log and e-mail parts are used without null checks, so they must always be present in
        // the config.
        NotificationConfig.Log log = cfg.getLogConfiguration();
        setLevel( logLevelBox, log.getLevel() );
        logDirField.setText( log.getFile() );
        // Written as decimal text, which edited() parses back with Integer.valueOf.
        logLimitField.setText( String.valueOf( log.getLimit() ) );

        NotificationConfig.Email email = cfg.getEmailConfiguration();
        serverField.setText( email.getServerAddress() );
        // A missing port shows as an empty field; Integer.valueOf("") throws, so Commit and Test
        // are refused until a port is entered.
        portField.setText( email.getEmailPort() != null ? email.getEmailPort().toString() : "" );
        sslBox.setSelected( Boolean.TRUE.equals( email.getSslEnabled() ) );
        senderField.setText( email.getSenderAddress() );
        userField.setText( email.getUserName() );
        char[] password = email.getUserPassword();
        // A null password shows as an empty field.
        passwordField.setText( password != null ? new String( password ) : "" );

        String[] addresses = email.getRecipientAddresses();
        Level[] levels = email.getRecipientLevels();
        // Always at least RECIPIENTS rows: for example, 5 addresses give 5 rows, and 1 address
        // gives 3 rows, where rows 2 and 3 are empty.
        int count = Math.max( RECIPIENTS, addresses != null ? addresses.length : 0 );
        // Removing the previous rows first lets show() run again after Restore or Commit without
        // stacking duplicate rows.
        for (Component c : recipientRows) {
            emailPanel.remove( c );
        }
        recipientRows.clear();
        recipientFields = new JTextField[count];
        recipientBoxes = new JComboBox[count];
        for (int i = 0; i < count; i++) {
            // A row past the service's addresses starts empty.
            recipientFields[i] = new JTextField( addresses != null && i < addresses.length ? addresses[i] : "" );
            recipientBoxes[i] = newLevelBox();
            // A row without a level gets Level.OFF, shown as "None".
            setLevel( recipientBoxes[i], levels != null && i < levels.length ? levels[i] : Level.OFF );
            JLabel label = new JLabel( "Recipient " + (i + 1) + ":" );
            label.setLabelFor( recipientFields[i] );
            JPanel recipient = new JPanel( new GridBagLayout() );
            recipient.add( recipientFields[i], new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
             GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
            recipient.add( recipientBoxes[i], new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
             GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
            // The six fixed e-mail rows use gridy 0 to 5, so recipient i goes in row 6 + i; its
            // insets match the left and right insets of jbInit.
            emailPanel.add( label, new GridBagConstraints( 0, 6 + i, 1, 1, 0, 0, GridBagConstraints.WEST,
             GridBagConstraints.HORIZONTAL, new Insets( 6, 20, 6, 5 ), 0, 0 ) );
            emailPanel.add( recipient, new GridBagConstraints( 1, 6 + i, 1, 1, 1, 0, GridBagConstraints.WEST,
             GridBagConstraints.HORIZONTAL, new Insets( 6, 5, 6, 20 ), 0, 0 ) );
            recipientRows.add( label );
            recipientRows.add( recipient );
        }
        // Swaps a MessagePanel view back to mainPanel; when the form is already shown, the view is
        // left as it is.
        if (jScrollPane.getViewport().getView() != mainPanel) {
            jScrollPane.setViewportView( mainPanel );
        }
        // mainPanel is cleared and given a fresh layout each time, so it always holds only
        // settingsPanel.
        mainPanel.removeAll();
        mainPanel.setLayout( new GridBagLayout() );
        mainPanel.add( settingsPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH,
         GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    /**
     * The settings last read, changed as the fields say, or null when a field holds no valid
     * number (which is reported).
     */
    private NotificationConfig edited()
    {
        // Null until the first successful read, and again after a disconnect.
        if (config == null) {
            return null;
        }
        Integer limit;
        Integer port;
        try {
            // The field must hold an integer with nothing but surrounding space: " 4096 " gives
            // 4096, while "4k" or "" are reported and stop the save.
            limit = Integer.valueOf( logLimitField.getText().trim() );
        }
        catch (NumberFormatException nfe) {
            failed( "The notification settings were not saved.", new IllegalArgumentException(
             "Invalid log file limit: " + logLimitField.getText() ) );
            return null;
        }
        try {
            port = Integer.valueOf( portField.getText().trim() );
        }
        catch (NumberFormatException nfe) {
            failed( "The notification settings were not saved.", new IllegalArgumentException(
             "Invalid email port number: " + portField.getText() ) );
            return null;
        }

        // A level left unset stays unset: the service then keeps its own.
        NotificationConfig cfg = new NotificationConfig();
        // A disabled box is one the service left unset in show(), and it is skipped even if a
        // value is selected.
        if (audibleBox.isEnabled() && getLevel( audibleBox ) != null) {
            cfg.setAudibleLevel( getLevel( audibleBox ) );
        }
        if (visualBox.isEnabled() && getLevel( visualBox ) != null) {
            cfg.setVisualLevel( getLevel( visualBox ) );
        }
        if (getLevel( systemLogBox ) != null) {
            cfg.setSystemLogLevel( getLevel( systemLogBox ) );
        }

        NotificationConfig.Log log = cfg.getLogConfiguration();
        if (getLevel( logLevelBox ) != null) {
            log.setLevel( getLevel( logLevelBox ) );
        }
        // All text fields are sent trimmed; an empty field is sent as an empty string, not as
        // null.
        log.setFile( logDirField.getText().trim() );
        log.setLimit( limit );

        NotificationConfig.Email email = cfg.getEmailConfiguration();
        email.setServerAddress( serverField.getText().trim() );
        email.setEmailPort( port );
        email.setSslEnabled( Boolean.valueOf( sslBox.isSelected() ) );
        email.setSenderAddress( senderField.getText().trim() );
        email.setUserName( userField.getText().trim() );
        char[] password = passwordField.getPassword();
        email.setUserPassword( password );
        java.util.Arrays.fill( password, '\0' );
        // One entry per recipient row, empty rows included: 3 rows with one address send ["a@x",
        // "", ""] and the three levels selected.
        String[] addresses = new String[recipientFields.length];
        Level[] levels = new Level[recipientBoxes.length];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = recipientFields[i].getText().trim();
            levels[i] = getLevel( recipientBoxes[i] );
        }
        email.setRecipientAddresses( addresses );
        email.setRecipientLevels( levels );
        return cfg;
    }

    /** Shows a message in place of the settings. */
    private void showMessage( String msg )
    {
        // A new MessagePanel replaces whatever the scroll pane shows; show() later switches the
        // view back to mainPanel.
        jScrollPane.setViewportView( new MessagePanel( msg ) );
    }

    /**
     * Enables or disables all three action buttons together, so only one request is started from
     * the tab at a time.
     */
    private void setBusy( boolean busy )
    {
        commitButton.setEnabled( !busy );
        restoreButton.setEnabled( !busy );
        testButton.setEnabled( !busy );
    }

    /**
     * Builds an empty GridBag panel with an etched, titled frame; the caller fills in the rows.
     */
    private static JPanel section( String title )
    {
        JPanel p = new JPanel( new GridBagLayout() );
        p.setBorder( new TitledBorder( BorderFactory.createEtchedBorder( Color.WHITE,
         new Color( 148, 145, 140 ) ), title ) );
        return p;
    }

    /**
     * Adds the label in column 0 and the field in column 1 of the given row, and ties the label to
     * the field with setLabelFor.
     */
    private static void row( JPanel p, int row, String text, JComponent field, Insets left, Insets right )
    {
        JLabel label = new JLabel( text );
        label.setLabelFor( field );
        p.add( label, new GridBagConstraints( 0, row, 1, 1, 0, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, left, 0, 0 ) );
        // Combo boxes keep their preferred width, while text fields stretch across the column.
        p.add( field, new GridBagConstraints( 1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
         field instanceof JComboBox ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL, right, 0, 0 ) );
    }

    /** A choice of the levels, shown by the names the user knows them by. */
    private static JComboBox newLevelBox()
    {
        // This constructor builds a DefaultComboBoxModel, which is what setLevel casts the model
        // to.
        JComboBox box = new JComboBox( LEVELS );
        box.setRenderer( new DefaultListCellRenderer()
        {
            public Component getListCellRendererComponent( JList list, Object value, int index,
             boolean isSelected, boolean cellHasFocus )
            {
                // Only the displayed text changes; the item stays the Level itself, so getLevel
                // and setSelectedItem work with Level objects.
                return super.getListCellRendererComponent( list, levelName( (Level) value ), index,
                 isSelected, cellHasFocus );
            }
        } );
        return box;
    }

    /**
     * SEVERE is shown as "Critical" and OFF as "None"; any other level falls back to its own name,
     * for example INFO shows as "INFO", and null shows as an empty string.
     */
    private static String levelName( Level level )
    {
        if (level == null) {
            return "";
        }
        if (level == Level.ALL) {
            return "All";
        }
        if (level == Level.WARNING) {
            return "Warning";
        }
        if (level == Level.SEVERE) {
            return "Critical";
        }
        if (level == Level.OFF) {
            return "None";
        }
        return level.getName();
    }

    /** Selects the level; one the choice lacks is added to it. */
    private static void setLevel( JComboBox box, Level level )
    {
        // For example, Level.INFO is not among LEVELS, so it is appended and then selected; a null
        // level adds nothing and clears the selection, so getLevel then returns null.
        if (level != null && ((javax.swing.DefaultComboBoxModel) box.getModel()).getIndexOf( level ) < 0) {
            box.addItem( level );
        }
        box.setSelectedItem( level );
    }

    private static Level getLevel( JComboBox box )
    {
        // Returns null when nothing is selected, which edited() takes to mean the level is unset.
        return (Level) box.getSelectedItem();
    }
}
