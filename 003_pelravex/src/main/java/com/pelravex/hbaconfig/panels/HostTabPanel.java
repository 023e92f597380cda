/*
 * Shows one Host's name, agent address, connection state, operating system and version in five
 * read-only fields. The constructor builds the grid in jbInit and fills it once with update. It
 * then registers a HostListener, wrapped by EventQueueTrampoline, that calls update again on every
 * connect and disconnect. update reads all values fresh from the Host each time, so no state is
 * cached in the panel beyond the fields themselves.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.system.Host;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.event.HostEvent;
import com.pelravex.system.event.HostListener;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Tab showing a host's name, agent address, connection state, operating system and its version.
 * The fields
 * follow the host as it connects and disconnects.
 */
public class HostTabPanel extends TabPanel
{
    private final Host host;

    private final JTextField nameField = new JTextField();
    private final JTextField addressField = new JTextField();
    private final JTextField stateField = new JTextField();
    private final JTextField osField = new JTextField();
    private final JTextField versionField = new JTextField();

    public HostTabPanel( HostNode node )
    {
        // The host must be assigned before jbInit and update run, since update reads it.
        super( "Basic Info", "Displays basic host information" );
        host = node.getHost();
        jbInit();
        // Fills the fields before the listener exists, so they show the host's state at the time
        // the tab is built.
        update();
        host.addHostListener( EventQueueTrampoline.newInstance( new HostListener()
        {
            public void hostConnected( HostEvent e )
            {
                update();
            }

            public void hostDisconnected( HostEvent e )
            {
                update();
            }
        }, HostListener.class ) );
    }

    private void jbInit()
    {
        setReadOnly( nameField, 250 );
        setReadOnly( addressField, 250 );
        setReadOnly( stateField, 250 );
        setReadOnly( osField, 250 );
        setReadOnly( versionField, 250 );

        JPanel hostInfoPanel = new JPanel( new GridBagLayout() );
        hostInfoPanel.setBorder( new TitledBorder( BorderFactory.createEtchedBorder( Color.WHITE,
         new Color( 148, 145, 140 ) ), "Host Information" ) );
        // labels and fields are paired by index, and the loop runs to fields.length. Both arrays
        // must keep the same length and order.
        String[] labels = { "Host Name:", "Agent Address:", "State:", "Operating System:", "Version:" };
        JTextField[] fields = { nameField, addressField, stateField, osField, versionField };
        // Sharing one Insets object among rows is fine, because GridBagLayout copies the
        // constraints on add.
        Insets left = new Insets( 6, 20, 12, 5 );
        Insets right = new Insets( 6, 5, 12, 20 );
        for (int i = 0; i < fields.length; i++) {
            hostInfoPanel.add( new JLabel( labels[i] ), new GridBagConstraints( 0, i, 1, 1, 0, 0,
             GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, left, 0, 0 ) );
            hostInfoPanel.add( fields[i], new GridBagConstraints( 1, i, 1, 1, 1, 0,
             GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, right, 0, 0 ) );
        }
        mainPanel.setLayout( new GridBagLayout() );
        // weighty 1 with anchor NORTH and fill HORIZONTAL keeps the section at its natural height
        // at the top of the tab.
        mainPanel.add( hostInfoPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 1,
         GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 10, 10 ), 0, 0 ) );
    }

    /** Shows the host's current values; the operating system is known only while logged in. */
    private void update()
    {
        nameField.setText( host.getHostName() );
        // Written as the IP text followed by ", port " and the port number, for example port 8000
        // gives "<ip>, port 8000".
        addressField.setText( host.getPrimaryAddress().getAddress().getHostAddress() + ", port "
         + host.getPrimaryAddress().getPort() );
        Host.State state = host.getState();
        String text;
        // LOGGED_IN and TCP_CONNECTED each get their own text, and every other state reads "Not
        // connected".
        switch (state) {
            case LOGGED_IN: text = "Connected"; break;
            case TCP_CONNECTED: text = "Connected, not logged in"; break;
            default: text = "Not connected"; break;
        }
        stateField.setText( text );
        // In any state other than LOGGED_IN, os is forced to null, so the OS field shows the
        // not-connected text and the version field is blanked.
        OperatingSystem os = state == Host.State.LOGGED_IN ? host.getOperatingSystem() : null;
        osField.setText( os != null ? os.getFullName() : "Unknown: not connected." );
        // The version is left empty when there is no OS, or when the OS reports a null version.
        versionField.setText( os != null && os.getVersion() != null ? os.getVersion() : "" );
    }
}
