/*
 * Builds the "Adapter Reset" tab: an HTML warning page loaded from resetwarning.html beside the
 * class, above a Reset button. The button starts disabled and is enabled or disabled as driver
 * load and unload events arrive for the node's device. Pressing it asks for confirmation, with
 * "No" as the default choice. On Yes, a restart is posted to the event queue; it runs only for an
 * ExpressFC driver, logs the outcome, and then re-enables the button.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.ExpressFC;
import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.system.device.Device;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ResetTabPanel extends TabPanel {
	private final JButton chipResetButton = new JButton("Reset");
	private final JPanel buttonPanel = new JPanel();
	private final JEditorPane jEditorPane = new JEditorPane();
	private AttoHBADriver attoHBADriver;
	private Device device;

	public ResetTabPanel(AdapterNode node) {
		super("Adapter Reset", "Reinitializes the driver");
		chipResetButton.setPreferredSize(new Dimension(77, 27));
		device = node.getDevice();
		// Disabled until a driverLoaded event arrives. Both listener callbacks post the change to
		// the event queue so button state is only touched on the event thread.
		chipResetButton.setEnabled(false);
		node.getHandler().addDriverListener(node.getDevice(), new DeviceDriverListener() {
			public void driverLoaded(DeviceDriverEvent dde) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						chipResetButton.setEnabled(true);
					}
				});
			}

			public void driverUnloaded(DeviceDriverEvent dde) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						chipResetButton.setEnabled(false);
					}
				});
			}
		});
		chipResetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				chipResetButton_actionPerformed(ae);
			}
		});
		jEditorPane.setEditable(false);
		// If the page cannot be read, the IOException is caught and the pane stays empty while the
		// rest of the tab is still built.
		try {
			jEditorPane.setPage(ResetTabPanel.class.getResource("resetwarning.html"));
		} catch (IOException ioe) {
		}
		buttonPanel.add(chipResetButton);
		mainPanel.setLayout(new BorderLayout());
		jScrollPane.getViewport().setView(jEditorPane);
		mainPanel.add(jScrollPane, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
	}

	public Component getComponent() {
		return mainPanel;
	}

	private void chipResetButton_actionPerformed(ActionEvent ae) {
		String[] options = { "Yes", "No" };
		// Passing options[1] as the initial value makes "No" the default. "Yes" sits at index 0,
		// which matches YES_OPTION. Closing the dialog returns neither choice, so it counts as a
		// refusal.
		int option = JOptionPane
				.showOptionDialog(
						getComponent(),
						"Are you sure you want to reset your adapter?\n By clicking the Yes button you agree to accept the risks described in the Disclaimer.",
						"Adapter Reset Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
		if (option == JOptionPane.YES_OPTION) {
			chipResetButton.setEnabled(false);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						// Only an ExpressFC driver is restarted; any other driver, or none, only
						// logs the severe message.
						Object driver = device.getDriver();
						if (driver instanceof ExpressFC) {
							((ExpressFC) driver).restart();
							STATUS.info("Adapter reset successful.");
						} else {
							STATUS.severe("Only an ATTO driver can be safely restarted.");
						}
					} catch (IOException ioe) {
						// IOException is logged with its own message, and any other exception with
						// a generic failure text.
						STATUS.log(Level.SEVERE, ioe.getMessage() + ".", ioe);
					} catch (Exception e) {
						STATUS.log(Level.SEVERE, "Adapter reset failed.", e);
					} finally {
						chipResetButton.setEnabled(true);
					}
				}
			});
		}
	}
}
