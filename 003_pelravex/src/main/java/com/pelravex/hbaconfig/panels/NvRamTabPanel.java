/*
 * Builds the NVRAM tab for a channel node. For an AttoHBA it sets up mainPanel as a CardLayout
 * deck of a no-driver message, an unsupported-driver message and, once a driver is loaded, a panel
 * chosen by the driver's NvRam type. Any other device, or a failure during setup, gets a message
 * in jScrollPane instead. getComponent returns whichever of the two was chosen, and tabSelected
 * forwards to an NvRamPanel so it fills its display the first time the tab is shown.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.nvram.CnaNvRam;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.hba.nvram.SymbiosNvRam;
import com.pelravex.hba.nvram.U320NvRam;
import com.pelravex.hbaconfig.tree.ChannelNode;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.io.IOException;

import javax.swing.JScrollPane;

final public class NvRamTabPanel extends TabPanel {
    private final ChannelNode node;
    private Component current = null;
    private final Component component;
    private final Device device;

    public NvRamTabPanel(ChannelNode node) {
        super("NVRAM", "Modifies the NVRAM settings");
        this.node = node;
        device = node.getDevice();

        // Initialize
        Component component = null;
        try {
            if (node.getUserObject() instanceof AttoHBA) {
                jbInit();
                component = mainPanel;
            } else {
                String msg = "This device does not support NVRAM access.";
                this.jScrollPane.getViewport().setView(new MessagePanel(msg));
                component = this.jScrollPane;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A setup failure shows the exception's toString in jScrollPane, which then becomes
            // the tab's component.
            this.jScrollPane.getViewport().setView(new MessagePanel(e.toString()));
            component = this.jScrollPane;
        }

        // The local is needed because the final field can be assigned only once, after the try has
        // decided which view to use.
        this.component = component;
    }

    private void jbInit() throws Exception {
        final String NO_DRIVER_PANEL = "no driver";
        final String NO_ATTO_DRV_PANEL = "not atto";
        final String MAIN_PANEL = "main";
        final CardLayout cardLayout = new CardLayout();
        mainPanel.setLayout(cardLayout);

        // Initialize no driver panel
        String msg = "The controller driver must be loaded to access " +
            "NVRAM.";
        // The no-driver card is added first, so CardLayout shows it until a driver event arrives.
        mainPanel.add(NO_DRIVER_PANEL, new JScrollPane(new MessagePanel(msg)));

        // Initialize unsupported driver panel
        msg = "The controller driver loaded does not support NVRAM access.";
        this.jScrollPane.getViewport().setView(new MessagePanel(msg));
        // The inherited jScrollPane is reused as the unsupported-driver card, so in this case it
        // lives inside mainPanel rather than being returned by getComponent.
        mainPanel.add(NO_ATTO_DRV_PANEL, this.jScrollPane);

        // Register driver listener
        node.getHandler().addDriverListener(device, new DeviceDriverListener() {
                public void driverLoaded(DeviceDriverEvent dde) {
                    // Driver events are handed to EventQueue.invokeLater so that all panel changes
                    // happen on the AWT event dispatch thread, in the order the events were
                    // posted.
                    EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                driverLoaded(dde.getDriver());
                            }
                        });
                }

                private void driverLoaded(DeviceDriver driver) {
                    // A driver that is not an AttoHBADriver just brings the unsupported-driver
                    // card forward; current is left as it was.
                    if (driver instanceof AttoHBADriver) {
                        AttoHBADriver attoDriver = (AttoHBADriver)driver;
                        try {
                            // Create the new NVRAM panel
                            NvRam nvram = attoDriver.getNvRam();
                            // The first matching NvRam type picks the panel class; an unrecognized
                            // type gets a bare MessagePanel, which tabSelected then ignores
                            // because it is not an NvRamPanel.
                            if (nvram instanceof FibreNvRam)
                                current = new FibreNvRamPanel((FibreNvRam)nvram);
                            else
                            if (nvram instanceof U320NvRam)
                                current = new Ultra320NvRamPanel((U320NvRam)nvram);
                            else
                            if (nvram instanceof SymbiosNvRam)
                                current = new UltraScsiNvRamPanel((SymbiosNvRam)
                                        nvram);
                            else
                            if (nvram instanceof SasNvRam)
                                current = new SasNvRamPanel((SasNvRam)nvram);
                            else
                            if (nvram instanceof CnaNvRam)
                                current = new CnaNvRamPanel((CnaNvRam)nvram);
                            else
                                current = new MessagePanel("The type of " +
                                    "NVRAM is not recognized.");

				// Update select state
				if (mainPanel.isShowing()) tabSelected();
                        } catch (IOException ioe) {
                            // NvRamNotSupportedException is not printed, but every IOException
                            // still ends as a message card; a null message falls back to the
                            // exception's toString.
                            if (!(ioe instanceof NvRamNotSupportedException))
                                ioe.printStackTrace();
                            String msg = ioe.getMessage();
                            if (null == msg)
                                msg = ioe.toString();
                            current = new JScrollPane(new MessagePanel(msg));
                        } catch (RuntimeException rte) {
                            rte.printStackTrace();
                            current = new JScrollPane(new MessagePanel(rte.toString()));
                        } finally {
                            // Show the NVRAM panel
                            if (null != current) {
                                // Runs after success and after either catch, since all three set
                                // current; the new view is added under MAIN_PANEL and brought to
                                // the front.
                                mainPanel.add(MAIN_PANEL, current);
                                cardLayout.show(mainPanel, MAIN_PANEL);
                            }
                        }
                    } else
                        cardLayout.show(mainPanel, NO_ATTO_DRV_PANEL);
                }

                public void driverUnloaded(DeviceDriverEvent dde) {
                    EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                // Remove panel
                                if (null != current)
                                    mainPanel.remove(current);
                                // Clearing current makes a later tabSelected do nothing until the
                                // next load builds a new panel.
                                current = null;

                                // Show no driver panel
                                cardLayout.show(mainPanel, NO_DRIVER_PANEL);
                            }
                        });
                }
            });
    }

    public Component getComponent() {
        return component;
    }

    void tabSelected() {
        super.tabSelected();

        // Only an NvRamPanel has a selected() step; message views are left alone.
        if (current instanceof NvRamPanel)
            ((NvRamPanel)current).selected();
    }
}
