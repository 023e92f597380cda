/*
 * Shows the NPIV configuration of a channel's device in the tab's scroll pane, switching the view
 * between a message and an NpivPanel as the device's driver loads and unloads. The driver listener
 * is wrapped by EventQueueTrampoline.newInstance before it is registered, and it builds the
 * NpivPanel from a CelerityFC driver's NpivManager. The initialized flag makes the panel reprobe
 * once per load: at load time if it is already showing, otherwise the first time the pane is shown
 * afterwards.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.CelerityFC;
import com.pelravex.hba.npiv.NpivManager;
import com.pelravex.hbaconfig.npiv.NpivPanel;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.tree.ChannelNode;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.logging.Logger;

public class NpivTabPanel extends TabPanel {
	private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    private static final String NO_DRIVER_MESSAGE = "The controller driver must be loaded to access the NPIV configuration.";

	private boolean initialized = false;
	private NpivManager manager = null;
	private NpivPanel npivDisplay;

	public NpivTabPanel(final ChannelNode node) {
		super("NPIV", "NPIV Status");

        // Initialize default
        jScrollPane.setViewportView(new MessagePanel(NO_DRIVER_MESSAGE));
		jScrollPane.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				// Covers a driver that loaded while the tab was hidden: npivDisplay exists but
				// initialized is still false, so the first showing reprobes.
				if (!initialized && npivDisplay != null && npivDisplay.isShowing()) {
					reprobe();
				}
			}
		});

        // Setup listener to update GUI
		DeviceDriverListener l =
			EventQueueTrampoline.newInstance(new DeviceDriverListener() {
				public void driverLoaded(DeviceDriverEvent e) {
					DeviceDriver driver = e.getDriver();
					if (driver instanceof CelerityFC) {
						CelerityFC drv = (CelerityFC) driver;
						try {

							// Driver loaded, setup
							manager = drv.getNpivManager();
							npivDisplay = new NpivPanel(manager);
							jScrollPane.setViewportView(npivDisplay);

							// Reprobe as necessary
							if (npivDisplay.isShowing()) {
								initialized = true;
								reprobe();
							}
						} catch (IOException ioe) {
							ioe.printStackTrace();
							jScrollPane.setViewportView(new MessagePanel(ioe.getMessage()));
						}
					}
					else {
						// Any other driver type gets a message instead of an NPIV view.
						String msg =
							"The controller driver loaded does not support NPIV";
						jScrollPane.setViewportView(new MessagePanel(msg));
					}
				}

				public void driverUnloaded(DeviceDriverEvent e) {
					jScrollPane.setViewportView(new MessagePanel(NO_DRIVER_MESSAGE));
					// With npivDisplay null, both the show listener and reprobe do nothing until
					// the next load, and clearing initialized lets that load reprobe again.
					npivDisplay = null;
					initialized = false;
				}
			}, DeviceDriverListener.class);

		node.getDevice().addDriverListener(l);
	}

	private void reprobe() {
		if (npivDisplay != null) {
			npivDisplay.reprobe();
			initialized = true;
		}
	}
}
