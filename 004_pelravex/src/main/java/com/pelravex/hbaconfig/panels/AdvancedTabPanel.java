/*
 * Builds the "Advanced" tab for an adapter node, with a bus-rescan section above a
 * driver-parameter section in a grid. The rescan controls are built only for a PCI device of the
 * AttoHBA type, on Mac OS X, whose class code matches 0x010000 with 0xFFFFFF; every other case
 * gets message panels instead. A driver listener switches a card layout between a no-driver
 * message and the rescan controls. Pressing Rescan disables the button and starts a worker thread
 * that runs two passes over the node's channels. The first pass removes targets, the second
 * rescans, and the event thread then restores the button and animation.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.barberpole.BarberPole;
import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.DriverException;
import com.pelravex.hba.SysCallException;
import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.hbaconfig.tree.ChannelNode;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.event.DeviceDriverAdapter;
import com.pelravex.system.event.DeviceDriverEvent;
import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Simple class that exposes functions for busrescan.
 * 
 */
public class AdvancedTabPanel extends TabPanel
{
    private static final String ERROR_REQUIRE_NEW_FIRMWARE =
    "The adapter firmware must be updated before devices can be attached.";
    private static final String ERROR_RESCAN_NOT_SUPPORTED =
        "The driver does not support bus rescanning.";   
        
    private static final String NO_DRIVER_PANEL_NAME = "no driver";
    private static final String ADV_PANEL_NAME = "advanced";

    /**
     * Adapter node whose children are read as channel nodes by rescanEachChannel; device is
     * captured from it once, at construction.
     */
    private final AdapterNode node;
    private final Device device;
 
    /**
     * Command codes handed unchanged to rescanBus; CMD_REMOVE_ALL_TARGETS is always sent over all
     * channels before CMD_RESCAN_ALL_AND_RESET.
     */
    private static final int CMD_REMOVE_ALL_TARGETS = -65534;
	private static final int CMD_RESCAN_ALL_AND_RESET = 4;
	
	/**
	 * Creates a new AdvancedTabPanel.
	 * 
	 * @param node The adapter node to associate with.
	 */
    public AdvancedTabPanel(AdapterNode node)
    {
        super("Advanced", "Bus rescan and other miscellaneous functionality");

        this.node = node;
        this.device = node.getDevice();
        mainPanel.setLayout(new GridBagLayout());

        JPanel busResetPanel = null;
        JPanel driverParameterPanel = null;

        // Both type checks are required: the driver parameter panel needs the AttoHBA type and the
        // cast below needs PciDevice.
        if((device instanceof AttoHBA) &&
           (device instanceof PciDevice))
        {
           driverParameterPanel = new DriverParameterPanel(node);
           PciDevice pci = (PciDevice)device;
           OperatingSystem os = node.getHandler().getOperatingSystem();

           // Only this branch builds the rescan controls; a matching device that fails this test
           // still gets the real driver parameter panel, with a message in place of the rescan
           // section.
           if(os.isMacOSX() &&
              pci.getClassCode().matches(0x010000, 0xFFFFFF))
           {
        	   busResetPanel = jbInit();
           } else {
        	   String msg = "The selected adapter does not support this functionality.";
               busResetPanel = new MessagePanel(msg);
           }
        } else {
        	// Each branch assigns both panels, so neither is null when the border and grid
        	// placement below are applied.
        	String msg = "An ATTO adapter is required to access this functionality.";
            busResetPanel = new MessagePanel(msg);
            driverParameterPanel = new MessagePanel(msg);
        }

        busResetPanel.setBorder(BorderFactory.createTitledBorder("Bus Rescan"));
        // Row 0 gets no vertical weight and row 1 gets weighty 1.0, so the parameter panel absorbs
        // extra height and the rescan section stays pinned at the top.
        mainPanel.add(busResetPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
        mainPanel.add(driverParameterPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0
            ,GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 10, 10), 0, 0));
    }

    /**
     * Returns a card panel that starts on the no-driver message and shows the rescan controls only
     * after a driverLoaded event reports a driver of the AttoHBADriver type.
     */
    private JPanel jbInit()
    {
    	final BarberPole barberpole = new BarberPole();
    	
		barberpole.setMinimumSize(new Dimension(150, 14));
		barberpole.setPreferredSize(new Dimension(200, 14));
    	
		String text = "<html>This will rescan all busses on the adapter for new devices." +
			"  All volumes should be unmounted, and there should be no traffic on the bus" +
			" when rescanning.  Attempting to rescan an adapter to which the root volume" +
			" is attached will cause the system to hang.</html>";
        JLabel busRescanLabel = new JLabel(text); 
		busRescanLabel.setMinimumSize(new Dimension(350,100));
	    busRescanLabel.setPreferredSize(new Dimension(350,100));
	    
	    final JButton rescanButton = new JButton("Rescan");
    	rescanButton.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
    		{
    			// The button stays disabled until the worker's finally block re-enables it, so a
    			// second click cannot start an overlapping rescan.
    			rescanButton.setEnabled(false);
    			barberpole.animate(true);
    			// Driver calls run on a separate thread so the event thread stays free to paint
    			// the animating barber pole.
    			new Thread(new Runnable()
    			{
    				public void run()
    				{
	    				try
	    				{
			                
	    					// The && short-circuits: if removing targets fails on any channel, the
	    					// rescan pass is skipped and no completion message is logged, since
	    					// rescanEachChannel has already logged the failure.
	    					if(rescanEachChannel(CMD_REMOVE_ALL_TARGETS) &&
	    					   rescanEachChannel(CMD_RESCAN_ALL_AND_RESET) )
	    						STATUS.info("Rescan completed.");
	    				} finally {
	    					// The finally block restores the button and stops the animation even
	    					// when a pass fails or throws. The Swing calls are posted to the event
	    					// queue because this code runs on the worker thread.
	    					EventQueue.invokeLater(new Runnable()
	    					{
	    						public void run()
	    						{
	    							rescanButton.setEnabled(true);
	    							barberpole.animate(false);
	    						}
	    					});
	    				}
    				}
    			}).start();
    		}
    	});
    	
        JPanel busResetPanel = new JPanel(new GridBagLayout());
        busResetPanel.add(rescanButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        busResetPanel.add(busRescanLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        busResetPanel.add(barberpole, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 5, 5, 5), 0, 0));

	    // Stacks the rescan section at the top of the card with 10-pixel gaps.
	    JPanel advPanel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.TOP, 10, 10, true, false));
        advPanel.add(busResetPanel);
            
        final CardLayout cardLayout = new CardLayout();
        final JPanel busRescanPanel = new JPanel(cardLayout);
            
        String msg = "An ATTO driver must be loaded in order to access this functionality.";
        busRescanPanel.add(NO_DRIVER_PANEL_NAME, new MessagePanel(msg));
        busRescanPanel.add(ADV_PANEL_NAME, advPanel);
         
        cardLayout.show(busRescanPanel, NO_DRIVER_PANEL_NAME);
        node.getHandler().addDriverListener(device, new DeviceDriverAdapter()
        {
            public void driverLoaded(final DeviceDriverEvent dde)
            {
                EventQueue.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // A loaded driver of any other type keeps the no-driver message showing.
                        String selection = (dde.getDriver() instanceof AttoHBADriver) 
                            ? ADV_PANEL_NAME
                            : NO_DRIVER_PANEL_NAME;
                        cardLayout.show(busRescanPanel, selection);
                    }
                });
            }
            public void driverUnloaded(DeviceDriverEvent dde)
            {
                EventQueue.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        cardLayout.show(busRescanPanel, NO_DRIVER_PANEL_NAME);
                    }
                });
            }
        });
            
        return busRescanPanel;
    }
        
    /**
     * Sends command to each channel in the order node.children() gives them, and returns true only
     * if every channel accepts it; a node with no children also returns true. It stops at the
     * first channel that has no driver, has a driver of the wrong type, or whose call throws, so
     * earlier channels have already received the command.
     */
    private boolean rescanEachChannel(int command)
    { 
        // Children are copied into a list first. A NoSuchElementException during that copy is
        // treated as the device being removed, and no command is sent to any channel.
        Enumeration e = node.children();
        ArrayList children = new ArrayList();
        try 
        {
            while(e.hasMoreElements())
                children.add(e.nextElement());
        } catch(NoSuchElementException nsee) {
            STATUS.log(Level.SEVERE, "Command not executed because the device is being removed.", nsee);
            return false;
        }
        for(int i = 0; i < children.size(); ++i)
        {     
            // These locals shadow the node and device fields and refer to the current channel, not
            // the adapter.
            ChannelNode node = (ChannelNode)children.get(i);
            Device device = node.getDevice();
            DeviceDriver driver = device.getDriver();
            int err = 0;

            if(driver == null)
            {
                // Messages number channels from 1, so list index 0 is reported as channel 1.
                STATUS.severe("Unable to find driver for channel " + (i+1) + ".");
                return false;
            }
            if(!(driver instanceof AttoHBADriver))
            {
                STATUS.severe("Rescan requires an ATTO Scsi driver.");
                return false;
            }
            if(command == CMD_REMOVE_ALL_TARGETS)
                STATUS.info("Removing targets from channel " + (i+1) + ".");
            else
                STATUS.info("Rescanning channel " + (i+1) + ".");
            try
            {
                err = ((AttoHBADriver)driver).rescanBus(command);
                // A result of 1 shows a warning dialog on the event thread, but the loop continues
                // and the method can still return true. All other results are ignored.
                switch(err)
                {
                    case 1:
                        // i + 1 is copied into a final local so the anonymous Runnable can capture
                        // it.
                        final int channel = i + 1;
                        EventQueue.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                                    "<html>Channel " + channel + " cannot be rescanned with this" +
                                    " version of RAID.</html>", "Warning", JOptionPane.WARNING_MESSAGE);
                            }
                        });
                    // Case 1 falls through to here, and both paths simply leave the switch.
                    default:
                        break;            
                }
            } catch(DriverException de) {
                STATUS.log(Level.SEVERE, de.getMessage() + ".", de);
                return false; 
            } catch(SysCallException sce) {
                STATUS.log(Level.SEVERE, sce.getMessage() + ".", sce);
                return false;
            }
        }
        
        return true;
    }
}
