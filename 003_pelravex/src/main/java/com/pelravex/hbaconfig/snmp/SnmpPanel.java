/*
 * Lays out a scrolling Swing form of three titled sections (agent, traps, custom MIBs) and a row
 * of buttons, and moves an SNMP configuration between the form and an SnmpService. The constructor
 * reads the configuration and the service states on the calling thread. show fills the fields and
 * keeps the configuration in config, and edited builds a new one from the fields with config's
 * generation. Each button's service call runs in a Request, a SwingWorker that disables the action
 * buttons until it is done and then shows any states it read, and either calls succeeded or
 * reports the failure. Community and trap edits stay in the form until Commit or Test sends them.
 */
package com.pelravex.hbaconfig.snmp;

import com.pelravex.hbaconfig.FileChooserProxy;
import com.pelravex.service.snmp.AgentMode;
import com.pelravex.service.snmp.Community;
import com.pelravex.service.snmp.ServiceStates;
import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.SnmpService;
import com.pelravex.service.snmp.TrapDestination;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Configures a host's SNMP service: the agent's mode, listening port and communities, the TRAP
 * destinations, and the custom MIBs, which can be saved to a file. The configuration is read when
 * the panel is made; Commit applies the one shown, Restore reads the service's again, Defaults
 * shows the service's factory configuration and Test has the service try the one shown.
 */
@SuppressWarnings("serial")
public class SnmpPanel extends JPanel {

	/** The status logger of the application; its messages show in the frame's status area. */
	private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");

	private static final String TITLE = "SNMP";

	/** The TRAP port a new destination starts with. */
	private static final int DEFAULT_TRAP_PORT = 162;

	/**
	 * The service every Request calls; the constructor reads it directly, so its RemoteException
	 * escapes from there.
	 */
	private final SnmpService snmp;

	/**
	 * Lists every AgentMode; edited casts the selection back to AgentMode.
	 */
	private final JComboBox modeBox = new JComboBox(AgentMode.values());
	private final JTextField portField = new JTextField(6);
	private final JTextField agentStateField = new JTextField();
	private final JTextField trapStateField = new JTextField();
	/**
	 * Holds the community names as Strings; edited turns each one into a Community.
	 */
	private final DefaultListModel communities = new DefaultListModel();
	private final JList communityList = new JList(communities);
	private final JCheckBox authTrapBox = new JCheckBox("Send authentication traps");
	private final JCheckBox trapsBox = new JCheckBox("Send traps");
	/**
	 * Rows hold TrapDestination objects, looked up by row with get.
	 */
	private final TrapTableModel traps = new TrapTableModel();
	private final JTable trapTable = new JTable(traps, newTrapColumnModel());

	private final JButton commitButton = new JButton("Commit");
	private final JButton restoreButton = new JButton("Restore");
	private final JButton defaultsButton = new JButton("Defaults");
	private final JButton testButton = new JButton("Test");
	private final JButton mibsButton = new JButton("Save MIBs...");

	/** The configuration last read; its generation goes with the one applied. */
	private SnmpConfiguration config;

	/** The panel's content, which scrolls vertically when the tab is too small for it. */
	private final JPanel content = new ContentPanel();

	/**
	 * Both reads run here, so a RemoteException from either one leaves the panel unmade. show sets
	 * config before any button can run edited, which dereferences it.
	 */
	public SnmpPanel(SnmpService snmp) throws RemoteException {
		super(new BorderLayout());
		this.snmp = snmp;
		jbInit();
		show(snmp.getSnmpConfiguration());
		showStates(snmp.getSnmpServiceStates());
	}

	private void jbInit() {
		agentStateField.setEditable(false);
		trapStateField.setEditable(false);
		communityList.setVisibleRowCount(4);
		communityList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Keeps the given column model, with its host renderer, when the table model's structure
		// changes.
		trapTable.setAutoCreateColumnsFromModel(false);
		trapTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Makes the destination viewport six rows tall.
		trapTable.setPreferredScrollableViewportSize(new Dimension(300, 6 * trapTable.getRowHeight()));
		// Keeps the six-column port field from shrinking when the section is narrow.
		portField.setMinimumSize(portField.getPreferredSize());

		JPanel agent = section("Agent");
		row(agent, 0, "Mode:", modeBox, GridBagConstraints.NONE);
		row(agent, 1, "Port:", portField, GridBagConstraints.NONE);
		row(agent, 2, "Agent status:", agentStateField, GridBagConstraints.HORIZONTAL);
		row(agent, 3, "Trap receiver status:", trapStateField, GridBagConstraints.HORIZONTAL);
		JButton addCommunity = new JButton("Add...");
		JButton removeCommunity = new JButton("Remove");
		row(agent, 4, "Communities:", listPanel(new JScrollPane(communityList), addCommunity, removeCommunity),
			GridBagConstraints.HORIZONTAL);
		// Placed in the field column, below the communities row.
		agent.add(authTrapBox, new GridBagConstraints(1, 5, 1, 1, 1, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(6, 5, 6, 20), 0, 0));

		JPanel trapPanel = section("Traps");
		trapPanel.add(trapsBox, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(6, 5, 6, 20), 0, 0));
		JButton addTrap = new JButton("Add...");
		JButton removeTrap = new JButton("Remove");
		row(trapPanel, 1, "Destinations:", listPanel(new JScrollPane(trapTable), addTrap, removeTrap),
			GridBagConstraints.HORIZONTAL);

		JPanel mibs = section("Custom MIBs");
		mibs.add(new JLabel("Saves the MIBs of the service's agent into a ZIP file."), new GridBagConstraints(0, 0,
			1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 20, 6, 5), 0, 0));
		mibs.add(mibsButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
			GridBagConstraints.NONE, new Insets(6, 5, 6, 20), 0, 0));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(testButton);
		buttons.add(defaultsButton);
		buttons.add(restoreButton);
		buttons.add(commitButton);

		addCommunity.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addCommunity();
			}
		});
		removeCommunity.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The list is single-selection, so at most one name is removed; -1 means nothing
				// is selected.
				int i = communityList.getSelectedIndex();
				if (i >= 0) {
					communities.remove(i);
				}
			}
		});
		addTrap.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addTrapDestination();
			}
		});
		removeTrap.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = trapTable.getSelectedRow();
				if (row >= 0) {
					// The destination is removed as an object, found through the selected row.
					traps.remove(traps.get(row));
				}
			}
		});
		commitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commit();
			}
		});
		restoreButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				read(false);
			}
		});
		defaultsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				read(true);
			}
		});
		testButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				test();
			}
		});
		mibsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveMibs();
			}
		});

		// RELATIVE gridy stacks each section below the last one. GridBagLayout copies the
		// constraints on add, so changing weighty afterwards affects only the button row, which
		// takes the extra height and keeps the sections at the top.
		GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
			GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0);
		content.add(agent, gbc);
		content.add(trapPanel, gbc);
		content.add(mibs, gbc);
		gbc.weighty = 1;
		gbc.insets = new Insets(5, 10, 10, 10);
		content.add(buttons, gbc);
		JScrollPane scroll = new JScrollPane(content);
		scroll.setBorder(null);
		add(scroll, BorderLayout.CENTER);
	}

	/** Fills the fields from the configuration. */
	private void show(SnmpConfiguration cfg) {
		// Its generation goes into every edited configuration and is carried over onto the
		// defaults.
		config = cfg;
		modeBox.setSelectedItem(cfg.getAgentMode());
		portField.setText(Integer.toString(cfg.getListenPort()));
		// Clearing first makes a repeated show replace the rows instead of appending to them.
		communities.clear();
		for (Community c : cfg.getCommunities()) {
			communities.addElement(c.getName());
		}
		authTrapBox.setSelected(cfg.getSendAuthenticationTrap());
		trapsBox.setSelected(cfg.getTrapsEnabled());
		traps.clear();
		for (TrapDestination td : cfg.getTrapDestinations()) {
			traps.add(td);
		}
	}

	private void showStates(ServiceStates states) {
		// String.valueOf shows "null" for a missing state instead of throwing.
		agentStateField.setText(String.valueOf(states.getSnmpServiceState()));
		trapStateField.setText(String.valueOf(states.getTrapServiceState()));
	}

	/**
	 * The configuration the fields describe, with the generation of the one last read; null, after
	 * telling the user, when the port is not valid.
	 */
	private SnmpConfiguration edited() {
		// The edit carries the generation of the configuration last shown, not one read now.
		SnmpConfiguration cfg = new SnmpConfiguration((AgentMode) modeBox.getSelectedItem(), config.getGeneration());
		// NumberFormatException extends IllegalArgumentException, so its catch must come first.
		// "12a" or an empty field gets the fixed message, and any other IllegalArgumentException
		// from setListenPort shows its own message.
		try {
			cfg.setListenPort(Integer.parseInt(portField.getText().trim()));
		} catch (NumberFormatException nfe) {
			error("The listening port must be between 1 and 65535");
			return null;
		} catch (IllegalArgumentException iae) {
			error(iae.getMessage());
			return null;
		}
		List<Community> list = new ArrayList<Community>();
		for (int i = 0; i < communities.size(); i++) {
			list.add(new Community((String) communities.get(i)));
		}
		cfg.setCommunities(list);
		cfg.setSendAuthenticationTrap(authTrapBox.isSelected());
		cfg.setTrapsEnabled(trapsBox.isSelected());
		List<TrapDestination> destinations = new ArrayList<TrapDestination>();
		for (int i = 0; i < traps.getRowCount(); i++) {
			destinations.add(traps.get(i));
		}
		cfg.setTrapDestinations(destinations);
		return cfg;
	}

	private void addCommunity() {
		String name = JOptionPane.showInputDialog(this, "Community name:", "Add Community",
			JOptionPane.PLAIN_MESSAGE);
		// null means the dialog was cancelled; nothing is changed.
		if (name == null) {
			return;
		}
		name = name.trim();
		if (name.length() == 0) {
			error("A community needs a name.");
		} else if (!communities.contains(name)) {
			communities.addElement(name);
		}
	}

	private void addTrapDestination() {
		JTextField address = new JTextField(20);
		JTextField port = new JTextField(Integer.toString(DEFAULT_TRAP_PORT), 6);
		// Prefills the first listed community, or "public" when the list is empty.
		JTextField community = new JTextField(communities.isEmpty() ? "public" : (String) communities.get(0), 12);
		JPanel p = new JPanel(new GridBagLayout());
		row(p, 0, "Address:", address, GridBagConstraints.HORIZONTAL);
		row(p, 1, "Port:", port, GridBagConstraints.NONE);
		row(p, 2, "Community:", community, GridBagConstraints.HORIZONTAL);
		if (JOptionPane.showConfirmDialog(this, p, "Add Trap Destination", JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		String host = address.getText().trim();
		String name = community.getText().trim();
		int portNumber;
		try {
			portNumber = Integer.parseInt(port.getText().trim());
		} catch (NumberFormatException nfe) {
			// An unparsable port such as "abc" becomes 0, so the range check below reports it with
			// the port message.
			portNumber = 0;
		}
		// Only the first failing check is reported, in the order address, port, community, and
		// what was typed is not offered again.
		if (host.length() == 0) {
			error("A trap destination needs an address.");
		} else if (portNumber < 1 || portNumber > 65535) {
			error("The trap port must be between 1 and 65535");
		} else if (name.length() == 0) {
			error("A trap destination needs a community.");
		} else {
			// The service's protocol sends addresses as they were given, so they stay unresolved.
			TrapDestination td = new TrapDestination(InetSocketAddress.createUnresolved(host, portNumber), name);
			// A destination equal to one already in the table is not added again.
			if (!traps.contains(td)) {
				traps.add(td);
			}
		}
	}

	/** Applies the configuration shown; the service's configuration is shown afterwards. */
	private void commit() {
		// edited has already told the user about a bad port, so nothing is sent.
		final SnmpConfiguration cfg = edited();
		if (cfg == null) {
			return;
		}
		new Request("The SNMP configuration was not applied.") {
			protected SnmpConfiguration call() throws Exception {
				snmp.setSnmpConfiguration(cfg, true);
				// The states and configuration are read again after applying, so the form shows
				// what the service holds.
				states = snmp.getSnmpServiceStates();
				return snmp.getSnmpConfiguration();
			}

			protected void succeeded(SnmpConfiguration result) {
				// show replaces config, so the next Commit uses the generation of this result.
				show(result);
				STATUS.info("The SNMP configuration has been applied.");
			}
		}.execute();
	}

	/** Shows the service's configuration, or its factory default one. */
	private void read(final boolean defaults) {
		new Request("The SNMP configuration could not be read.") {
			protected SnmpConfiguration call() throws Exception {
				states = snmp.getSnmpServiceStates();
				return defaults ? snmp.getDefaultSnmpConfiguration() : snmp.getSnmpConfiguration();
			}

			protected void succeeded(SnmpConfiguration result) {
				if (defaults) {
					// The defaults replace what is shown; they apply with the generation read last.
					result.setGeneration(config.getGeneration());
				}
				show(result);
			}
		}.execute();
	}

	/** Has the service try the configuration shown, without applying it. */
	private void test() {
		final SnmpConfiguration cfg = edited();
		if (cfg == null) {
			return;
		}
		new Request("The SNMP test failed.") {
			protected SnmpConfiguration call() throws Exception {
				snmp.testSnmpConfiguration(cfg);
				// Nothing to show; succeeded ignores the null.
				return null;
			}

			protected void succeeded(SnmpConfiguration result) {
				STATUS.info("The SNMP test has been sent.");
			}
		}.execute();
	}

	/** Saves the service's custom MIBs into a ZIP file the user chooses. */
	private void saveMibs() {
		FileChooserProxy dlg = FileChooserProxy.newInstance(this);
		dlg.setDialogType(1);
		dlg.setDialogTitle("Save MIBs as");
		dlg.setAcceptAllFileFilterUsed(false);
		dlg.addChoosableFileFilter(new FileChooserProxy.Filter() {
			@Override
			public boolean accept(File f) {
				return f.getName().toLowerCase().endsWith(".zip");
			}

			@Override
			public String getDescription() {
				return "ZIP Archive";
			}
		});
		// Any result other than 0 ends without saving.
		if (dlg.showDialog() != 0) {
			return;
		}
		File file = dlg.getSelectedFile();
		// The check ignores case: "mibs" becomes "mibs.zip", and "MIBS.ZIP" is kept. For a bare
		// name the parent is null, and File then uses the name alone.
		if (!file.getName().toLowerCase().endsWith(".zip")) {
			file = new File(file.getParentFile(), file.getName() + ".zip");
		}
		final File selected = file;
		new Request("The MIBs were not saved.") {
			protected SnmpConfiguration call() throws Exception {
				// The data is fetched before the file is opened, so a failed fetch creates no
				// file.
				byte[] data = snmp.getCustomMibs();
				OutputStream out = new FileOutputStream(selected);
				try {
					out.write(data);
				} finally {
					// Closes the file even when the write fails; the failure still reaches done.
					out.close();
				}
				return null;
			}

			protected void succeeded(SnmpConfiguration result) {
				STATUS.info("The MIBs have been saved to " + selected.getAbsolutePath() + ".");
			}
		}.execute();
	}

	private void error(String msg) {
		JOptionPane.showMessageDialog(this, msg, TITLE, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * A call to the service off the event thread. The buttons are disabled while it runs; a failure
	 * is reported with the service's message.
	 */
	private abstract class Request extends SwingWorker<SnmpConfiguration, Void> {

		private final String failure;

		/** The service's states, when the call read them. */
		ServiceStates states;

		Request(String failure) {
			this.failure = failure;
			// Runs on the event thread as the request is built, before execute, so the buttons are
			// off before the call can start.
			setBusy(true);
		}

		@Override
		protected SnmpConfiguration doInBackground() throws Exception {
			return call();
		}

		protected abstract SnmpConfiguration call() throws Exception;

		protected abstract void succeeded(SnmpConfiguration result);

		@Override
		protected void done() {
			// Re-enabled before get, so the buttons return even when the call failed.
			setBusy(false);
			try {
				SnmpConfiguration result = get();
				// Only commit and read set states; for test and saveMibs it stays null.
				if (states != null) {
					showStates(states);
				}
				succeeded(result);
			} catch (InterruptedException ie) {
				// Restores the interrupt flag; nothing is shown.
				Thread.currentThread().interrupt();
			} catch (ExecutionException ee) {
				Throwable cause = ee.getCause();
				// Falls back to toString for an exception without a message, so the dialog is
				// never empty.
				String msg = cause.getMessage() != null ? cause.getMessage() : cause.toString();
				STATUS.log(Level.WARNING, failure + "  " + msg, cause);
				error(msg);
			}
		}
	}

	/** A panel that takes the viewport's width, and its height unless it needs more. */
	private static final class ContentPanel extends JPanel implements Scrollable {

		ContentPanel() {
			super(new GridBagLayout());
		}

		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			// One scroll step is 16 pixels, and a block step is one visible height.
			return 16;
		}

		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return visibleRect.height;
		}

		public boolean getScrollableTracksViewportWidth() {
			// The content always matches the viewport width, so no horizontal scroll bar appears.
			return true;
		}

		public boolean getScrollableTracksViewportHeight() {
			// Stretches to fill a taller viewport. When the viewport is shorter, the preferred
			// height is kept and the vertical scroll bar appears.
			return getParent() != null && getParent().getHeight() > getPreferredSize().height;
		}
	}

	/**
	 * Only the five action buttons change; the fields and the add and remove buttons stay usable
	 * during a request.
	 */
	private void setBusy(boolean busy) {
		commitButton.setEnabled(!busy);
		restoreButton.setEnabled(!busy);
		defaultsButton.setEnabled(!busy);
		testButton.setEnabled(!busy);
		mibsButton.setEnabled(!busy);
	}

	/** The trap table's columns, in {@link TrapTableModel.Columns} order, with their names. */
	private static TableColumnModel newTrapColumnModel() {
		TableColumnModel model = new DefaultTableColumnModel();
		for (TrapTableModel.Columns c : TrapTableModel.Columns.values()) {
			// The model index comes from the column enum, so the column order follows the enum's
			// order.
			TableColumn column = new TableColumn(c.getIndex());
			column.setHeaderValue(c.toString());
			if (c == TrapTableModel.Columns.HOST) {
				column.setPreferredWidth(200);
				column.setCellRenderer(new DefaultTableCellRenderer() {
					@Override
					protected void setValue(Object value) {
						InetSocketAddress sa = (InetSocketAddress) value;
						super.setValue(sa == null ? "" : sa.getHostString() + ":" + sa.getPort());
					}
				});
			}
			model.addColumn(column);
		}
		return model;
	}

	private static JPanel listPanel(Component list, JButton add, JButton remove) {
		JPanel p = new JPanel(new GridBagLayout());
		// The list spans three rows and takes all spare space, while the Add and Remove buttons
		// stack at the top of the second column.
		p.add(list, new GridBagConstraints(0, 0, 1, 3, 1, 1, GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		p.add(add, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTH,
			GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
		p.add(remove, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.NORTH,
			GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		return p;
	}

	private static JPanel section(String title) {
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.WHITE, new Color(148, 145, 140)), title));
		return p;
	}

	/**
	 * Labels go in column 0 and fields in column 1, the only column with horizontal weight; the
	 * caller picks the field's fill.
	 */
	private static void row(JPanel p, int row, String text, Component field, int fill) {
		JLabel label = new JLabel(text);
		// Ties the label to the field for accessibility and mnemonics.
		label.setLabelFor(field);
		p.add(label, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, new Insets(6, 20, 6, 5), 0, 0));
		p.add(field, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
			fill, new Insets(6, 5, 6, 20), 0, 0));
	}
}
