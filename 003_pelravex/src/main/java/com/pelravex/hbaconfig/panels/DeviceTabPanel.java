/*
 * Shows a "Basic Info" tab for one device, using read-only fields for its name, type, bus and
 * location and for its driver's name and version. A CacheAssure section is added only when the
 * device supports that sensor. The driver fields and that section are filled once at construction
 * from the device's current driver. After that, a driver listener keeps them current: each
 * callback is queued with EventQueue.invokeLater, which then calls driverLoaded or driverUnloaded
 * on the Swing thread. While a driver is loaded, a CacheAssure listener stays registered and is
 * kept in fields, so the next load or unload can remove it. The section uses a card layout, with
 * the data fields at index 0 and at most one message card at index 1.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.tree.DeviceNode;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.vda.event.CacheAssureEvent;
import com.pelravex.vda.event.CacheAssureListener;
import com.pelravex.vda.sensor.CacheAssure;
import com.pelravex.vda.sensor.CacheAssureData;
import com.pelravex.vda.sensor.CacheAssureSupport;
import com.pelravex.vda.sensor.SensorUnavailableException;
import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class DeviceTabPanel extends TabPanel
{
    /**
     * The data card is always named "driver loaded"; every message card uses "no driver",
     * including sensor errors.
     */
    private static final String DRIVER_LOADED_CARDNAME = "driver loaded";
    private static final String NO_DRIVER_CARDNAME = "no driver";

    private final DeviceNode node;
    private final Device device;

    private final JPanel deviceInfoPanel = new JPanel( new GridBagLayout() );
    private final JPanel driverInfoPanel = new JPanel( new GridBagLayout() );
    /**
     * Created only for devices implementing CacheAssureSupport; a non-null value is the test
     * driverLoaded and driverUnloaded use to decide whether the section exists.
     */
    private JPanel cacheAssurePanel;

    private final JTextField driverNameField = new JTextField();
    private final JTextField driverVersionField = new JTextField();
    private JTextField powerModule;
    private JTextField memoryCard;
    /**
     * The sensor and the listener registered on it; both are set together and cleared together by
     * detachCacheAssureListener.
     */
    private CacheAssure cacheAssure;
    private CacheAssureListener cacheAssureListener;

    public DeviceTabPanel( DeviceNode node )
    {
        super( "Basic Info", "Displays basic device and driver information" );
        this.node = node;
        device = node.getDevice();
        // jbInit fills the driver fields from the current driver before the listener is attached;
        // later changes arrive only through that listener.
        jbInit();
        node.getHandler().addDriverListener( device, new DeviceDriverListener()
        {
            // Work is deferred with invokeLater, so the Swing components change only on the event
            // dispatch thread.
            @Override public void driverLoaded( final DeviceDriverEvent e )
            {
                EventQueue.invokeLater( new Runnable()
                {
                    @Override public void run()
                    {
                        DeviceTabPanel.this.driverLoaded( e.getDriver() );
                    }
                } );
            }

            @Override public void driverUnloaded( DeviceDriverEvent e )
            {
                EventQueue.invokeLater( new Runnable()
                {
                    @Override public void run()
                    {
                        DeviceTabPanel.this.driverUnloaded();
                    }
                } );
            }
        } );
    }


    private void jbInit()
    {
        // PCI devices show their slot; other devices show getLocation(). A null from either shows
        // "Unknown".
        String location = device instanceof PciDevice ? ((PciDevice)device).properties.getSlot() : device.getLocation();
        if (location == null) {
            location = "Unknown";
        }
        JLabel nameLabel = new JLabel( "Name:" );
        JLabel deviceTypeLabel = new JLabel( "Device Type:" );
        JLabel busTypeLabel = new JLabel( "Bus Type:" );
        JLabel locationLabel = new JLabel( "Location:" );
        JTextField nameField = new JTextField( device.getName() );
        JTextField deviceTypeField = new JTextField( device.getDeviceType() );
        JTextField busTypeField = new JTextField( device.getInterfaceType() );
        JTextField locationField = new JTextField( location );

        setReadOnly( nameField, 250 );
        setReadOnly( deviceTypeField, 250 );
        setReadOnly( busTypeField, 250 );
        setReadOnly( locationField, 250 );

        JLabel driverNameLabel = new JLabel( "Driver Name:" );
        JLabel driverVersionLabel = new JLabel( "Driver Version:" );

        setReadOnly( driverNameField, 250 );
        setReadOnly( driverVersionField, 250 );

        // Labels get a 20-pixel left margin and fields a 20-pixel right margin, with 6 pixels
        // above and 12 below each row.
        Insets left = new Insets( 6, 20, 12, 5 );
        Insets right = new Insets( 6, 5, 12, 20 );
        deviceInfoPanel.setBorder( new TitledBorder( BorderFactory.createEtchedBorder( Color.WHITE,
         new Color( 148, 145, 140 ) ), "Device Information" ) );
        deviceInfoPanel.add( nameLabel, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, left, 0, 0 ) );
        deviceInfoPanel.add( deviceTypeLabel, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, left, 0, 0 ) );
        deviceInfoPanel.add( busTypeLabel, new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, left, 0, 0 ) );
        deviceInfoPanel.add( locationLabel, new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, left, 0, 0 ) );
        // Fields have weightx 1 so they take all extra width; labels have weight 0 and keep their
        // preferred width.
        deviceInfoPanel.add( nameField, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, right, 0, 0 ) );
        deviceInfoPanel.add( deviceTypeField, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, right, 0, 0 ) );
        deviceInfoPanel.add( busTypeField, new GridBagConstraints( 1, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, right, 0, 0 ) );
        deviceInfoPanel.add( locationField, new GridBagConstraints( 1, 3, 1, 1, 1, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, right, 0, 0 ) );

        driverInfoPanel.setBorder( new TitledBorder( BorderFactory.createEtchedBorder( Color.WHITE,
         new Color( 148, 145, 140 ) ), "Driver Information" ) );
        driverInfoPanel.add( driverNameLabel, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, left, 0, 0 ) );
        driverInfoPanel.add( driverNameField, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, right, 0, 0 ) );
        driverInfoPanel.add( driverVersionLabel, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, left, 0, 0 ) );
        driverInfoPanel.add( driverVersionField, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, right, 0, 0 ) );
        mainPanel.setLayout( new VerticalFlowLayout( VerticalFlowLayout.TOP, 10, 10, true, false ) );
        // Sections stack top to bottom: device, then driver, then CacheAssure when present.
        mainPanel.add( deviceInfoPanel );
        mainPanel.add( driverInfoPanel );
        if (device instanceof CacheAssureSupport) {
            powerModule = new JTextField();
            memoryCard = new JTextField();
            setReadOnly( powerModule );
            setReadOnly( memoryCard );

            cacheAssurePanel = new JPanel( new CardLayout() );
            cacheAssurePanel.setBorder( new TitledBorder( BorderFactory.createEtchedBorder( Color.WHITE,
             new Color( 148, 145, 140 ) ), "CacheAssure" ) );

            // gridy RELATIVE stacks the two labels in column 0; after gridx++, the two fields
            // stack in column 1 on the same rows.
            GridBagConstraints gbc = new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
             GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, left, 0, 0 );
            JPanel dataPanel = new JPanel( new GridBagLayout() );
            dataPanel.add( new JLabel( "Power Module:" ), gbc );
            dataPanel.add( new JLabel( "NV Memory Card:" ), gbc );

            gbc.gridx++;
            gbc.insets = right;
            gbc.weightx = 1;
            dataPanel.add( powerModule, gbc );
            dataPanel.add( memoryCard, gbc );
            // Inserted at index 0, so the data card is always component 0; newCacheAssureMessage
            // reads its size, and message cards go at index 1.
            cacheAssurePanel.add( dataPanel, DRIVER_LOADED_CARDNAME, 0 );

            mainPanel.add( cacheAssurePanel );
        }

        // Sets the starting state through the same methods the listener uses.
        DeviceDriver driver = device.getDriver();
        if (driver != null) {
            driverLoaded( driver );
        }
        else {
            driverUnloaded();
        }
    }

    /**
     * Shows the driver's file name, falling back to its name, and its version, falling back to a
     * message. When the CacheAssure section exists, it drops any earlier listener, reads the
     * sensor and fills the fields. It then shows the data card, removes the message card and
     * registers a new listener. If the sensor is unavailable, the exception message is shown on a
     * message card instead.
     */
    private void driverLoaded( DeviceDriver driver )
    {
        String driverFileName = driver.getFileName();
        if (driverFileName == null) {
            driverFileName = driver.getName();
        }
        String driverVersion = driver.getVersion();
        if (driverVersion == null) {
            driverVersion = "Unknown: version info not found.";
        }
        if (cacheAssurePanel != null) {
            // Detaching first keeps listeners from piling up when driverLoaded runs twice without
            // an unload in between.
            detachCacheAssureListener();
            try {
                CacheAssure ca = ((CacheAssureSupport)device).getCacheAssureSensor();
                updateCacheAssure( ca );
                ((CardLayout)cacheAssurePanel.getLayout()).show( cacheAssurePanel, DRIVER_LOADED_CARDNAME );
                // The section holds at most the data card and one message card, so this loop
                // removes that message card and leaves only the data card.
                for (int i = 1; i < cacheAssurePanel.getComponentCount(); i++) {
                    cacheAssurePanel.remove( i );
                }
                // The wrapper returned by EventQueueTrampoline.newInstance, not the inner object,
                // is the one registered, stored and later removed.
                CacheAssureListener l = EventQueueTrampoline.newInstance( new CacheAssureListener()
                {
                    @Override public void cacheAssureDataChanged( CacheAssureEvent e )
                    {
                        updateCacheAssure( e.getCacheAssure() );
                    }
                }, CacheAssureListener.class );
                ca.addCacheAssureListener( l );
                // Stored only after registration succeeds; on the error path both fields stay
                // null, because detach has already cleared them.
                cacheAssure = ca;
                cacheAssureListener = l;
            }
            catch (SensorUnavailableException sue) {
                sue.printStackTrace();
                // The new message goes in at index 1, which pushes any older message to index 2,
                // where the loop below removes it. The section ends with exactly two cards.
                cacheAssurePanel.add( newCacheAssureMessage( sue.getMessage() ), NO_DRIVER_CARDNAME, 1 );
                ((CardLayout)cacheAssurePanel.getLayout()).show( cacheAssurePanel, NO_DRIVER_CARDNAME );
                for (int i = 2; i < cacheAssurePanel.getComponentCount(); i++) {
                    cacheAssurePanel.remove( i );
                }
            }
        }
        driverNameField.setText( driverFileName );
        driverNameField.setToolTipText( driverFileName );
        driverVersionField.setText( driverVersion );
        driverVersionField.setToolTipText( driverVersion );
    }


    private void driverUnloaded()
    {
        if (cacheAssurePanel != null) {
            detachCacheAssureListener();
            String msg = "The controller driver must be loaded to monitor CacheAssure.";
            // Same insert-then-trim sequence as the error path in driverLoaded, leaving the data
            // card plus this message.
            cacheAssurePanel.add( newCacheAssureMessage( msg ), NO_DRIVER_CARDNAME, 1 );
            ((CardLayout)cacheAssurePanel.getLayout()).show( cacheAssurePanel, NO_DRIVER_CARDNAME );
            for (int i = 2; i < cacheAssurePanel.getComponentCount(); i++) {
                cacheAssurePanel.remove( i );
            }
        }
        driverNameField.setText( "Unknown: driver not loaded." );
        driverNameField.setToolTipText( "Unknown: driver not loaded." );
        driverVersionField.setText( "Unknown: driver not loaded." );
        driverVersionField.setToolTipText( "Unknown: driver not loaded." );
    }

    /**
     * Called both by driverLoaded and by the registered listener; each field shows the toString of
     * the matching part of the sensor data.
     */
    private void updateCacheAssure( CacheAssure ca )
    {
        CacheAssureData data = ca.getCacheAssureData();
        powerModule.setText( data.getSuperCap().toString() );
        memoryCard.setText( data.getNvCache().toString() );
    }


    /**
     * Does nothing when no listener is registered, so it can be called before every load and
     * unload.
     */
    private void detachCacheAssureListener()
    {
        if (cacheAssure != null) {
            cacheAssure.removeCacheAssureListener( cacheAssureListener );
            cacheAssure = null;
            cacheAssureListener = null;
        }
    }


    /**
     * Gives the message the data card's preferred size, so switching cards does not resize the
     * section; HTML lets the label wrap long text.
     */
    private Component newCacheAssureMessage( String msg )
    {
        Dimension d = cacheAssurePanel.getComponent( 0 ).getPreferredSize();
        JPanel panel = new JPanel( new BorderLayout() );
        panel.setPreferredSize( d );
        panel.setBorder( new EmptyBorder( 10, 20, 10, 20 ) );
        panel.add( new JLabel( "<html>" + msg + "</html>", SwingConstants.CENTER ), BorderLayout.CENTER );
        return panel;
    }
}
