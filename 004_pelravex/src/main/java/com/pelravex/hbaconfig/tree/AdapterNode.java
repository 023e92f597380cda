/*
 * Builds the tree node for one PCI adapter. It picks the node's icon from the device class and its
 * subsystem vendor ID, and fills the inherited panels list with tabs. RAID, CLI and Tasks tabs are
 * added only for the three ExpressSAS device classes, while every adapter gets the Advanced tab.
 * That tab asks the adapter's host for a SysCfgService and shows either a DriverParameterPanel or
 * a message explaining why it cannot. Nodes are ordered by their PCI slot string, with adapters
 * that have no slot placed first.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.ExpressSAS_81348.ExpressSAS_81348;
import com.pelravex.hba.ExpressSAS_81348.ExpressSas3808;
import com.pelravex.hba.ExpressSAS_81348.ExpressSasR6xx;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.panels.CliTabPanel;
import com.pelravex.hbaconfig.panels.ContainerTabPanel;
import com.pelravex.hbaconfig.panels.DriverParameterPanel;
import com.pelravex.hbaconfig.panels.MessagePanel;
import com.pelravex.hbaconfig.panels.RaidTabPanel;
import com.pelravex.hbaconfig.panels.TasksTabPanel;
import com.pelravex.service.syscfg.SysCfgService;
import com.pelravex.system.Host;
import com.pelravex.system.device.pci.PciDevice;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Node for an individual adapter.
 *
 */
public class AdapterNode extends DeviceNode<AdapterNode> {
    //--------------------------------------------------------------------
    /** ATTO HBA ICON. */
    public static final ImageIcon ATTO_HBA_ICON = ImageCache.getAttoHbaIcon();

    /** Possible Atto Generic HBA ICON. */
    private static final ImageIcon POSSIBLE_ATTO_HBA_ICON = ImageCache.getGenericAttoHbaIcon();

    /** HBA Icon. */
    public static final ImageIcon HBA_ICON = ImageCache.getPlainHbaIcon();

    /** Thunderlink Adapter Icon. */
    public static final ImageIcon THUNDERBOLT_ICON = ImageCache.getAttoThunderboltIcon();


    //--------------------------------------------------------------------
    /**
     * Create a new Tree Node for ATTO HBAs.
     */
    AdapterNode(final PciDevice device, final NodeHandler handler) {
        // The icon comes from a static helper because it must be passed to the superclass
        // constructor before any instance state exists.
        super(device, getDeviceIcon(device), handler);

        // Only these three controller classes get the RAID, CLI and Tasks tabs; any other adapter
        // gets only the Advanced tab from this constructor.
        if (device instanceof ExpressSAS_81348 || device instanceof ExpressSasR6xx
                || device instanceof ExpressSas3808) {
            panels.add(new RaidTabPanel(this));
            panels.add(new CliTabPanel(this));
            panels.add(new TasksTabPanel(this));
        }
        // Added unconditionally and last, so the Advanced tab follows any RAID, CLI and Tasks tabs
        // in the panels list.
        panels.add(new AdvancedContainerTabPanel(this));

    } //  <init>().


    //--------------------------------------------------------------------
    @ Override
    public int compareTo(final AdapterNode node) throws ClassCastException {
        // Both casts assume each node's user object is a PciDevice; any other user object throws
        // ClassCastException here.
        final PciDevice thisDev = (PciDevice) userObject;
        final PciDevice thatDev = (PciDevice) node.userObject;
        final String thisSlot = thisDev.properties.getSlot();
        final String thatSlot = thatDev.properties.getSlot();
        // Non-null slots compare as plain strings, so "10" sorts before "9", and "2" sorts before
        // "3" as expected.
        if (thisSlot == null) {
            // If we have a null slot -> we should be at the top.
            //  -> Null, Null == Null >> Anything.
            return (thatSlot != null ?  -1 :  0);

        //  else: (thisSlot != null);

        }
        //  We have a non-null slot -> we should be at the bottom.
        //  -> Valid and Anything == Valid > null.
        return (thatSlot != null ?  thisSlot.compareTo(thatSlot) :  1);

    } //  compareTo().


    //--------------------------------------------------------------------
    @Override
    public String toString() {
        return getDevice().getName();

    } // toString().


    //--------------------------------------------------------------------
    private static ImageIcon getDeviceIcon(final PciDevice device) {
        // Checks run from most to least specific: the isThunderlink flag first, then the subsystem
        // vendor ID, then the generic icon for any other AttoHBA; a device that is not an AttoHBA
        // gets the plain icon.
        if (device instanceof AttoHBA) {
            if (((AttoHBA) device).isThunderlink()) {
                return THUNDERBOLT_ICON;
            }

            //  ATTO subsystem vendor ID (0x117C).
            if (device.properties.getSubSystemVendorID() == 4476) {
                return ATTO_HBA_ICON;
            }

            return POSSIBLE_ATTO_HBA_ICON;
        }

        return HBA_ICON;

    } //  getDeviceIcon.


    //--------------------------------------------------------------------
    /**
     * Tab Panel for the advanced tab.
     *
     */
    private final class AdvancedContainerTabPanel extends ContainerTabPanel {
        //---------------------------------------------------------------
        static final String NOT_CONNECTED_MSG = "This client must be connected to the "
            + "service to configure the system.";


        //---------------------------------------------------------------
        DriverParameterPanel driverPanel = null;


        //---------------------------------------------------------------
        AdvancedContainerTabPanel(final AdapterNode adapter) {
            // Starts with the not-connected message as a placeholder; each path below then
            // replaces the viewport with a driver panel or a more specific message.
            super("Advanced", "Configures the system parameters for "
                + "this family of adapters", new MessagePanel(NOT_CONNECTED_MSG));

            // If getHost returns null, the resulting NullPointerException is a RuntimeException,
            // so the handler below shows the internal-error message.
            final Host host = adapter.getDevice().getHost();

            try {
                final SysCfgService syscfg = host.getService(SysCfgService.class);

                // A null service means the host cannot configure system parameters, which is
                // reported instead of building a panel.
                if (syscfg == null) {
                    final String msg = "The service on this host does not support "
                        + "configuring system parameters.";
                    showMsgPanel(msg);
                } else {
                    final DriverParameterPanel p = new DriverParameterPanel(adapter, syscfg);
                    setDriverPanel(p);
                }
            } catch (final RuntimeException re) {
                final String msg = "<html>An internal error occurred communicating "
                    + "with the System Configuration Service.</html>";
                showMsgPanel(msg);
                re.printStackTrace();
            }
        }


        //---------------------------------------------------------------
        void setDriverPanel(final DriverParameterPanel driverPanel) {
            this.driverPanel = driverPanel;

            final JPanel panel = new JPanel(new GridBagLayout());
            // Weights of 1.0 with a NORTH anchor and HORIZONTAL fill stretch the driver panel to
            // the full width but keep its preferred height, pinned to the top with 10-pixel
            // margins.
            panel.add(driverPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(10, 10, 10, 10), 0, 0));

            jScrollPane.setViewportView(panel);

        } //  setDriverPanel().


        //---------------------------------------------------------------
        void showMsgPanel(final String msg) {

            jScrollPane.setViewportView(new MessagePanel(msg));
            // During construction driverPanel is still null, so invalidate runs only when a
            // message replaces a driver panel that was shown earlier.
            if (driverPanel != null) {
                driverPanel = null;

                //  Mark this panel as invalidated.
                super.invalidate();
            }

        } //  showMsgPanel().


    } //  class AdvancedContainerTabPanel.


} //  class AdapterNode.
