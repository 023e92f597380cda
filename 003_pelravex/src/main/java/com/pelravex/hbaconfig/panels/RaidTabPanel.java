/*
 * Shows a tab whose scroll pane switches between status messages and a RAID configuration panel as
 * the adapter's controller driver loads and unloads. A driver listener, wrapped by
 * EventQueueTrampoline and registered on the node's device, fetches the RAID manager on a
 * SwingWorker background thread when a RAID-capable driver loads, then builds the panel in done().
 * The listener and the worker share a generation counter, so a result that arrives after a later
 * load or unload is dropped. The new panel is reprobed once: either when the fetch finishes while
 * the tab is showing, or later when the scroll pane is first shown.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.raid.RaidPanel;
import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.vda.RaidManager;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.JMenu;

import org.jdesktop.swingworker.SwingWorker;

public class RaidTabPanel extends TabPanel {

    /**
     * Shown at construction and again after each driver unload.
     */
    private static final String NO_DRIVER_MESSAGE =
        "The controller driver must be loaded to access the RAID configuration.";
	/**
	 * Null until a RAID manager fetch succeeds, and again after an unload; the show listener below
	 * checks it before reprobing.
	 */
	private RaidPanel raidDisplay;
	/**
	 * Menus the RAID panel publishes as a client property keyed by JMenu[].class; null while no
	 * panel exists.
	 */
	private JMenu[] menus;
	/**
	 * Keeps reprobe to at most one call per installed panel; reset on unload so the next panel is
	 * probed again.
	 */
	private boolean initialized = false;
	/** Counts driver loads and unloads; a fetch whose count is stale is ignored. */
	private int driverGeneration;

    public RaidTabPanel(final AdapterNode node) {
        super("RAID", "Hardware RAID setup");
        try {
            // Throws ClassNotFoundException when the running JRE cannot
            // load the Java 5.0 classes needed by the RAID configuration.
            TabPanel.verifyJava5ClassVersionSupport();

            jScrollPane.setViewportView(new MessagePanel(NO_DRIVER_MESSAGE));
            // Covers a panel built while the tab was hidden: the first time the scroll pane is
            // shown with a visible panel, that panel is reprobed.
            jScrollPane.addComponentListener(new ComponentAdapter() {
                public void componentShown(ComponentEvent e) {
                    if (!initialized && raidDisplay != null
                            && raidDisplay.isShowing()) {
                        initialized = true;
                        raidDisplay.reprobe();
                    }
                }
            });

            DeviceDriverListener l =
                EventQueueTrampoline.newInstance(
                        new DeviceDriverListener() {
                            public void driverLoaded(DeviceDriverEvent e) {
                                DeviceDriver driver = e.getDriver();
                                if (driver instanceof ExpressSasRaid) {
                                    final ExpressSasRaid drv =
                                        (ExpressSasRaid)driver;
                                    // The incremented count is captured so done() can tell whether
                                    // another load or unload happened during the fetch; e.g. load
                                    // gives 1, unload makes it 2, and the late result with 1 != 2
                                    // is dropped.
                                    final int generation = ++driverGeneration;
                                    SwingWorker<RaidManager,Void> getManager =
                                        new SwingWorker<RaidManager,Void>() {
                                        protected RaidManager
                                        doInBackground() throws IOException {
                                            return drv.getRaidManager();
                                        }

                                        // SwingWorker calls done() on the event dispatch thread,
                                        // so it may change Swing components and the shared fields
                                        // here.
                                        protected void done()  {
                                            if (generation != driverGeneration) {
                                                return;
                                            }
                                            try {
                                                // get() returns at once here because done() runs
                                                // only after doInBackground has finished.
                                                raidDisplay =
                                                    new RaidPanel(node.getHandler().getHostNode().getHost(), get());
                                                menus = (JMenu[])raidDisplay.getClientProperty(JMenu[].class);
                                                jScrollPane.setViewportView(raidDisplay);
                                                // The component might have been
                                                // made visible before the raid
                                                // display was ready, so check
                                                // its state right away.
                                                if (raidDisplay.isShowing()) {
                                                    initialized = true;
                                                    raidDisplay.reprobe();
                                                }
                                            } catch (InterruptedException ie) {
                                                ie.printStackTrace();
                                                jScrollPane.setViewportView(
                                                    new MessagePanel(
                                                        "Internal Error"));
                                            } catch (ExecutionException ee) {
                                                // The underlying failure, such as the IOException
                                                // from getRaidManager, is printed and its text shown
                                                // in place of the panel.
                                                Throwable cause =
                                                    ee.getCause();
                                                cause.printStackTrace();
                                                jScrollPane.setViewportView(
                                                    new MessagePanel(
                                                        cause.toString()));
                                            }
                                        }
                                    };
                                    getManager.execute();
                                } else {
                                    // Any other driver type gets a message, and no RAID manager is
                                    // requested.
                                    String msg =
                                        "The controller driver loaded does not" +
                                        " support RAID";
                                    jScrollPane.setViewportView(new MessagePanel(msg));
                                }
                            }

                            public void driverUnloaded(DeviceDriverEvent e) {
                                // Bumping the count invalidates any fetch still running, so its
                                // done() will not install a panel for a driver that is gone.
                                driverGeneration++;
                                jScrollPane.setViewportView(
                                        new MessagePanel(NO_DRIVER_MESSAGE));
                                raidDisplay = null;
                                menus = null;
                                initialized = false;
                            }
                        },
                        DeviceDriverListener.class);
                // Registered last, after the placeholder view and the show listener are in place.
                node.getDevice().addDriverListener(l);
        } catch (ClassNotFoundException cnfe) {
            // Reached when the version check throws; no driver listener is registered, so this
            // message stays for the life of the tab.
            String msg = "RAID configuration requires Java 5.0 or later.";
            jScrollPane.setViewportView(new MessagePanel(msg));
        }
    }

    /**
     * Returns null until a RAID panel has been built and again after an unload, so callers must
     * handle null.
     */
    public JMenu[] getMenus() {
        return menus;
    }

}
