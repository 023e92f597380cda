/*
 * Builds a read-only tab for one adapter channel from the ChannelNode's PciDevice. The channel
 * section is filled once, in the constructor. The driver section is kept current through a
 * DeviceDriverListener that is registered with the node's handler and wrapped by
 * EventQueueTrampoline. Both sections are laid out by the shared section() and row() helpers,
 * which place a label and a field in each grid row.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.tree.ChannelNode;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;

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
 * Tab showing a channel of an adapter: the channel, the adapter, its slot and PCI address, and
 * the driver of the channel's PCI function, which follows driver loads and unloads.
 */
public class ChannelInfoTabPanel extends TabPanel
{
    private final JTextField driverNameField = new JTextField();
    private final JTextField driverVersionField = new JTextField();

    public ChannelInfoTabPanel( ChannelNode node )
    {
        super( "Basic Info", "Displays basic channel and driver information" );
        PciDevice device = node.getDevice();
        PciDevice.Properties p = device.properties;
        String slot = p.getSlot();
        // Bus and device numbers are written in hex and the function number in decimal: bus 10,
        // device 3, function 1 gives "a:3.1".
        String address = Integer.toHexString( p.getBusNumber() ) + ':' +
            Integer.toHexString( p.getDeviceNumber() ) + '.' + p.getFunctionNumber();

        JPanel channelPanel = section( "Channel Information" );
        row( channelPanel, 0, "Channel:", node.toString() );
        row( channelPanel, 1, "Adapter:", device.getName() );
        // A null slot is shown as "Unknown".
        row( channelPanel, 2, "Location:", slot != null ? slot : "Unknown" );
        row( channelPanel, 3, "PCI Address:", address );

        JPanel driverPanel = section( "Driver Information" );
        // Only the two driver fields are kept as members, because showDriver rewrites them later.
        // The channel rows are built by row(String) and never change after construction.
        setReadOnly( driverNameField, 250 );
        setReadOnly( driverVersionField, 250 );
        row( driverPanel, 0, "Driver Name:", driverNameField );
        row( driverPanel, 1, "Driver Version:", driverVersionField );

        mainPanel.setLayout( new GridBagLayout() );
        // GridBagConstraints.RELATIVE puts each added panel in the row below the previous one.
        // GridBagLayout copies the constraints on add, so the weighty change below affects only
        // the driver panel.
        GridBagConstraints gbc = new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
         GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 10 ), 0, 0 );
        mainPanel.add( channelPanel, gbc );
        // The driver panel's row takes all extra height. With anchor NORTH and fill HORIZONTAL,
        // both panels keep their natural height and stay at the top.
        gbc.weighty = 1;
        mainPanel.add( driverPanel, gbc );

        // The current driver is shown before the listener is added. After that, a load event shows
        // the event's driver and an unload event falls back to the not-loaded text.
        showDriver( device.getDriver() );
        node.getHandler().addDriverListener( device, EventQueueTrampoline.newInstance( new DeviceDriverListener()
        {
            public void driverLoaded( DeviceDriverEvent e )
            {
                showDriver( e.getDriver() );
            }

            public void driverUnloaded( DeviceDriverEvent e )
            {
                showDriver( null );
            }
        }, DeviceDriverListener.class ) );
    }

    /** Shows the driver's name and version, or that none is loaded. */
    private void showDriver( DeviceDriver driver )
    {
        if (driver == null) {
            driverNameField.setText( "Unknown: driver not loaded." );
            driverVersionField.setText( "Unknown: driver not loaded." );
            return;
        }
        String version = driver.getVersion();
        driverNameField.setText( driver.getName() );
        // A loaded driver with a null version still shows its name, with a placeholder in the
        // version field.
        driverVersionField.setText( version != null ? version : "Unknown: version info not found." );
    }

    private static JPanel section( String title )
    {
        JPanel p = new JPanel( new GridBagLayout() );
        p.setBorder( new TitledBorder( BorderFactory.createEtchedBorder( Color.WHITE,
         new Color( 148, 145, 140 ) ), title ) );
        return p;
    }

    /**
     * Wraps a fixed value in a new read-only field 250 wide, then lays it out like any other row.
     */
    private static void row( JPanel p, int row, String label, String value )
    {
        JTextField field = new JTextField( value );
        setReadOnly( field, 250 );
        row( p, row, label, field );
    }

    /**
     * The label column has weightx 0 and the field column weightx 1, so only the fields widen when
     * the panel grows. The 12-pixel bottom inset separates the rows.
     */
    private static void row( JPanel p, int row, String label, JTextField field )
    {
        p.add( new JLabel( label ), new GridBagConstraints( 0, row, 1, 1, 0, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, new Insets( 6, 20, 12, 5 ), 0, 0 ) );
        p.add( field, new GridBagConstraints( 1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, new Insets( 6, 5, 12, 20 ), 0, 0 ) );
    }
}
