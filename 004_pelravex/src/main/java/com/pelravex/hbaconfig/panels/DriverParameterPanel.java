package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.FastFrame.FastFrame;
import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.service.ServiceException;
import com.pelravex.service.syscfg.SysCfgSection;
import com.pelravex.service.syscfg.SysCfgService;
import com.pelravex.service.syscfg.SysCfgSetting;
import com.pelravex.service.syscfg.SysCfgStatus;
import com.pelravex.service.syscfg.SystemConfiguration;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.Device;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Shows the driver parameters for the selected adapter's family. Values written here apply to
 * every installed adapter of that family. Each control keeps its state in a static model per
 * family, so two panels for the same family show the same pending values.
 */
public class DriverParameterPanel extends JPanel
{
	protected static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
	
	/*
	 * Used to communicate with the service.
	 */
	protected final SysCfgService service;
	
	/*
	 * The AdapterFamily of the selected adapter.
	 */
	protected final AttoHBAFamily family;
	
	/*
	 * NativeMultipath control.
	 */
	private MultipathControl multipath;
	
	/*
	 * MaxXferSize control.
	 */
	private MaxXferSizeControl maxXferSize;
	

	/**
	 * Creates a new <code>DriverParameterPanel</code> instance.
	 * 
	 * @param selected		the currently selected adapter
	 * @param service		the service to use for reading and writing parameter settings
	 */
	public DriverParameterPanel(AdapterNode selected, SysCfgService service)
	{
		super();
		
		setLayout(new GridBagLayout());
		
		setBorder(BorderFactory.createTitledBorder("Driver Parameters"));
		
		Device device = selected.getDevice();
		this.service = service;
		if (device instanceof AttoHBA)
			family = ((AttoHBA)device).getAdapterFamily();
		else
			family = AttoHBAFamily.UNKNOWN;
		
		OperatingSystem os = selected.getDevice().getOperatingSystem();
		
		// Only Mac OS X and Windows are handled. Every other system gets a message instead of
		// controls.
		if (!os.isMacOSX() && !os.isWindows())
		{
			JPanel msgPanel = new MessagePanel(
					"The selected adapter does not support this functionality on " + os.getName() + ".");
			
			add(msgPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		}
		else if (!isSupportedAdapter(selected.getDevice()))
		{
			JPanel msgPanel = new MessagePanel("The selected adapter does not support this functionality.");
			
			add(msgPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		}
		else
		{
			// A RELATIVE gridy stacks the control panel, the separator and the buttons from top to
			// bottom. The same constraints object can be reused because GridBagLayout copies it on
			// each add.
			GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0);
			
			JPanel controlPanel = new JPanel(new GridBagLayout());
			
			SystemConfiguration syscfg = null;
			try
			{
				// Asks the service for this family's section only. The section is sent empty and
				// filled in by the reply.
				syscfg = new SystemConfiguration(0);
				syscfg.addSection(new SysCfgSection(family.getFamilyName()));
				syscfg = service.getSystemConfiguration(syscfg);
			}
			catch (ServiceException se)
			{
				// When the call fails, syscfg still holds the request built above, so the lookup
				// below reads that request instead of a reply.
				se.printStackTrace();
				STATUS.log(Level.SEVERE, "An error occurred communicating with the service.  The driver parameters could not be read.", se);
			}
			
			SysCfgSection section = syscfg.getSection(family.getFamilyName());
			// A missing section or an UNKNOWN status means the service cannot handle this family,
			// so no controls are shown.
			if (section == null || section.getStatus() == SysCfgStatus.UNKNOWN)
			{
				String msg = "The service does not support configuring parameters for this adapter family.";
				
				add(new MessagePanel(msg), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
			}
			else
			{
				// Native Multipath is offered only for Fibre Channel families on Mac OS X. On
				// Windows, or for other families, multipath stays null and the actions skip it.
				if (os.isMacOSX() && isFibreChannel(family))
				{
					multipath = new MultipathControl(section);
					multipath.update(section);
					addControl(controlPanel, multipath);
				}
				
				maxXferSize = new MaxXferSizeControl(section);
				maxXferSize.update(section);
				addControl(controlPanel, maxXferSize);
				
				add(controlPanel, gbc);
				
				JLabel etch = new JLabel();
				etch.setBorder(BorderFactory.createEtchedBorder());
				// A 4-pixel-high etched label is used as a horizontal rule between the controls
				// and the buttons.
				etch.setPreferredSize(new Dimension(10, 4));
				add(etch, gbc);
				
				// The buttons must be built after the controls are created, because each action
				// takes in the multipath and maxXferSize fields when it is constructed. A control
				// created later would never be committed, refreshed or reset.
				add(initButtonPanel(), gbc);
			}
		}
	}
	
	
	// Initializes buttons.
	private JPanel initButtonPanel()
	{
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		
		AbstractAction commitAction = new CommitAction();
		AbstractAction refreshAction = new RefreshAction();
		AbstractAction defaultAction = new DefaultAction();
		
		JButton commitButton = new JButton(commitAction);
		JButton refreshButton = new JButton(refreshAction);
		JButton defaultButton = new JButton(defaultAction);
		
		buttonPanel.add(commitButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		buttonPanel.add(refreshButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		buttonPanel.add(defaultButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		return buttonPanel;
	}
	
	
	private abstract class SysCfgAction extends AbstractAction
	{
		
		/*
		 * The controls that this action is applied to.
		 */
		protected final List<ParameterControl> controls;
		
		
		// Creates a new SysCfgAction.
		protected SysCfgAction(String name)
		{
			super(name);
			
			controls = new ArrayList<ParameterControl>();
		}
		
		
		// Adds a control.
		protected void addControl(ParameterControl pc)
		{
			// Adding the same control a second time is ignored. Otherwise it would be committed
			// twice and listed twice in the status table.
			if (controls.contains(pc)) return;
			
			controls.add(pc);
		}
		
		
		// This function reviews the status of all the registered controls and returns true
		// if and only if all the controls are either OK or DEFAULT
		protected boolean checkStatus(SysCfgSection section)
		{
			// Null entries are skipped, and an empty list passes.
			for (ParameterControl pc : controls)
				if (pc != null &&
						pc.getStatus(section) != SysCfgStatus.OK && pc.getStatus(section) != SysCfgStatus.DEFAULT)
					return false;
			
			return true;
		}
		
		
		// Displays the status of each control.
		protected void displayStatus(SysCfgSection section)
		{
			JScrollPane scrollPane = new JScrollPane();
			JTable statusTable = new com.pelravex.hbaconfig.raid.JTable(createTableModel(section), createColumnModel());
			
			scrollPane.setViewportView(statusTable);
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			
			// The dialog is modal and blocks until the user dismisses it.
			JOptionPane.showMessageDialog(null, scrollPane, "Parameter Status", JOptionPane.PLAIN_MESSAGE);
		}
		
		
		// Creates a table model that holds the description and status of each of the
		// registered parameter controls.
		private TableModel createTableModel(final SysCfgSection section)
		{
			return new AbstractTableModel()
			{
				public int getRowCount()
				{
					return controls.size();
				}
				
				public int getColumnCount()
				{
					return 2;
				}
				
				public Object getValueAt(int rowIndex, int columnIndex)
				{
					// The status is read from the section each time a cell is drawn.
					ParameterControl pc = controls.get(rowIndex);
					
					switch (columnIndex)
					{
					case 0:
						return pc.getDescription();
						
					case 1:
						return pc.getStatus(section);
					
					default:
						return null;
					}
				}
			};
		}
		
		
		// Creates a new column model to be used in tables that contain the status of each parameter.
		private TableColumnModel createColumnModel()
		{
			TableColumnModel tcm = new DefaultTableColumnModel();
			TableColumn nameCol = new TableColumn(0);
			TableColumn statusCol = new TableColumn(1);
			
			nameCol.setHeaderValue("Parameter");
			nameCol.setCellRenderer(new DefaultTableCellRenderer());
			statusCol.setHeaderValue("Status");
			statusCol.setCellRenderer(new DefaultTableCellRenderer()
			{
				public Component getTableCellRendererComponent(javax.swing.JTable table, Object value,
						boolean isSelected, boolean hasFocus, int row, int column)
				{
					// Column 1 always holds a SysCfgStatus, because getValueAt returns
					// pc.getStatus(section) there.
					SysCfgStatus status = (SysCfgStatus)value;
					String statusStr = status.toString();
					setForeground(null);
					Component component = super.getTableCellRendererComponent(table, statusStr, isSelected, hasFocus,
							row, column);
					
					// Any status other than OK or DEFAULT is drawn in bold red.
					switch (status)
					{
					case OK:
					case DEFAULT:
						break;
						
					default:
						component.setForeground(Color.RED);
						component.setFont(new Font(component.getFont().getName(), Font.BOLD,
								component.getFont().getSize()));
						break;
					}
					
					return component;
				}
			});
			
			tcm.addColumn(nameCol);
			tcm.addColumn(statusCol);
			
			return tcm;
		}
	}
	
	@SuppressWarnings("serial")
	private class CommitAction extends SysCfgAction
	{
		
		public CommitAction()
		{
			super("Commit");
			
			putValue(Action.SHORT_DESCRIPTION, "Commit driver parameter settings");
			
			// The controls are captured once, at construction. A null field means that control was
			// not created for this panel.
			if (multipath != null) addControl(multipath);
			if (maxXferSize != null) addControl(maxXferSize);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			String[] options = { "Yes", "No" };
			String msg = "<html>Applying driver parameters will affect ALL<br>"
							+ "installed host adapters of that family.  Are you <br>"
							+ "certain you wish to continue?</html>";
			
			// "No" (index 1) is the preselected option.
			int choice = JOptionPane.showOptionDialog(
					null, msg, "WARNING", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
					null, options, options[1]);
			
			// Only an explicit "Yes" proceeds; "No" or closing the dialog cancels.
			if (choice != 0) return;
			
			SystemConfiguration syscfg = new SystemConfiguration(0);
			SysCfgSection section = new SysCfgSection(family.getFamilyName());
			syscfg.addSection(section);
			for (ParameterControl pc : controls)
				pc.buildCommit(section);
			
			// The section is empty when every control is disabled, so the service is not called.
			if (section.isEmpty())
			{
				STATUS.info("There are no driver parameters to commit.");
				return;
			}
			
			try
			{
				syscfg = service.setSystemConfiguration(syscfg, true);
				
				section = syscfg.getSection(family.getFamilyName());
				if (section != null)
				{
					// Success needs the section's status to be OK and every setting to be OK or
					// DEFAULT.
					if (section.getStatus() == SysCfgStatus.OK && checkStatus(section))
					{
						STATUS.info("Driver parameters committed.  A system reboot is required for the changes to take effect.");
					}
					else
					{
						STATUS.severe("The driver parameters could not be committed.");
						displayStatus(section);
					}
				}
				else
				{
					STATUS.severe("An internal error occurred committing the driver parameters.");
				}
			}
			catch (ServiceException ex)
			{
				String str = "An error occurred communicating with the service.  The driver parameters could not be committed.";
				String detail = ex.getMessage();
				// The service's message is appended in parentheses only when it is present.
				if (detail != null) str += "  (" + detail + ")";
				STATUS.log(Level.SEVERE, str, ex);
			}
		}
	}
	
	@SuppressWarnings("serial")
	private class RefreshAction extends SysCfgAction
	{
		
		public RefreshAction()
		{
			super("Refresh");
			
			putValue(Action.SHORT_DESCRIPTION, "Refresh driver parameter settings to currently applied values");
			
			if (multipath != null) addControl(multipath);
			if (maxXferSize != null) addControl(maxXferSize);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			SystemConfiguration syscfg = new SystemConfiguration(0);
			SysCfgSection section = new SysCfgSection(family.getFamilyName());
			syscfg.addSection(section);
			// Each control adds a query setting with a null value, so the reply carries only these
			// parameters.
			for (ParameterControl pc : controls)
				pc.buildQuery(section);
			
			try
			{
				syscfg = service.getSystemConfiguration(syscfg);
				section = syscfg.getSection(family.getFamilyName());
				for (ParameterControl control : controls)
					control.update(section);
				
				// The status of the section and of each setting is checked here.
				if (section.getStatus() == SysCfgStatus.OK && checkStatus(section))
				{
					STATUS.info("Driver parameters refreshed.");
				}
				else
				{
					STATUS.severe("An error occurred reading the driver parameters.");
					displayStatus(section);
				}
			}
			catch (ServiceException ex)
			{
				String str = "An error occurred communicating with the service.  The driver parameters could not be read.";
				String detail = ex.getMessage();
				if (detail != null) str += "  (" + detail + ")";
				STATUS.log(Level.SEVERE, str, ex);
			}
		}
	}
	
	@SuppressWarnings("serial")
	private class DefaultAction extends SysCfgAction
	{
		
		public DefaultAction()
		{
			super("Defaults");
			
			putValue(Action.SHORT_DESCRIPTION, "Reset driver parameter settings to default values");
			
			if (multipath != null) addControl(multipath);
			if (maxXferSize != null) addControl(maxXferSize);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// This only loads the default values into the controls. Nothing is written until
				// Commit is pressed.
				SystemConfiguration syscfg = service.getDefaultSystemConfiguration();
				SysCfgSection section = syscfg.getSection(family.getFamilyName());
				// Uses the same test for "unsupported" as the panel constructor.
				if (section == null || section.getStatus() == SysCfgStatus.UNKNOWN)
				{
					STATUS.warning("Default driver parameters are unavailable for this adapter.");
				}
				else
				{
					for (ParameterControl pc : controls)
						pc.update(section);
					
					if (checkStatus(section))
					{
						STATUS.info("Driver parameter defaults read.  Changes will not be applied until the settings are committed and the system is rebooted.");
					}
					else
					{
						STATUS.severe("An error occurred reading the default driver parameters.");
						displayStatus(section);
					}
				}
			}
			catch (ServiceException ex)
			{
				String str = "An error occurred communicating with the service.  The default driver parameters could not be read.";
				String detail = ex.getMessage();
				if (detail != null) str += "  (" + detail + ")";
				STATUS.log(Level.SEVERE, str, ex);
			}
		}
	}
	
	
	// Adds a <code>ParameterControl</code> to a panel.
	private void addControl(JPanel panel, ParameterControl control)
	{
		GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0);
		
		// Expects at least two components: a label in column 0 and the editor in column 1, which
		// together fill one row.
		JComponent[] comps = control.getComponents();
		
		panel.add(comps[0], gbc);
		gbc.gridx++;
		panel.add(comps[1], gbc);
	}
	
	
	// Returns true if the specified device is an adapter supported by this panel.
	private boolean isSupportedAdapter(Device device)
	{
		if (device instanceof AttoHBA)
		{
			AttoHBAFamily adapterFamily = ((AttoHBA)device).getAdapterFamily();
			
			switch (adapterFamily)
			{
			case CELERITY_FC:
			case CELERITY_FC8:
			case CELERITY_FC16:
			case ESASHBA:
			case ESASHBA2:
			case ESASHBA3:
			case ESASHBA4:
			case ESASRAID:
			case ESASRAID2:
			case THUNDERLINK_HBA:
			case THUNDERSTREAM:
			case THUNDERLINK_FC:
			case THUNDERLINK_FC16:
				return true;
				
			case FASTFRAME:
				// A FastFrame is supported only when it is a CNA and runs on Mac OS X.
				if (device instanceof FastFrame && ((FastFrame)device).isCna())
					return device.getOperatingSystem().isMacOSX();
				else
					return false;
				
			default:
				return false;
			}
		}
		
		return false;
	}
	
	
	// Returns true if the specified <code>AttoHBAFamily</code> is a Fibre Channel family.
	private boolean isFibreChannel(AttoHBAFamily family)
	{
		switch (family)
		{
		case CELERITY_FC:
		case CELERITY_FC8:
		case CELERITY_FC16:
		case THUNDERLINK_FC:
		case THUNDERLINK_FC16:
			return true;
			
		default:
			return false;
		}
	}
	
	
	/**
	 * Represents a single driver parameter and serves as the interface between
	 * a GUI component and the underlying <code>SysCfgSection</code> object.  Implementations
	 * should provide components for display in a <code>JPanel</code> such as a <code>JCheckBox</code>
	 * or <code>JComboBox</code>.
	 */
	private interface ParameterControl
	{
		/**
		 * Returns an array of <code>JComponent</code>s to be used in displaying this control in a user interface.
		 * For example, a simple <code>CheckBox</code> implementation of this interface might return a single
		 * check box within an array of length one while a <code>ComboBox<code> implementation with a description
		 * would likely return an array of length two, such as {<code>JLabel</code>,<code>JComboBox</code>}.
		 * 
		 * @return an array of <code>JComponent</code>s
		 */
		JComponent[] getComponents();
		
		
		/**
		 * Appends a <code>SysCfgSetting</code> to the specified <code>SysCfgSection</code> that represents
		 * this control as a setting to be queried.  If the derived implementation is an immutable control, such
		 * as download only, then it should be allowed to do nothing when this function is called.  In many cases,
		 * it may be possible to implement <code>ParameterControl</code>'s functions so as to avoid the need for
		 * duplicate functionality in methods such as <code>getStatus(SysCfgSection)</code> and
		 * <code>update(SysCfgSection)</code>.
		 * 
		 * @param section	the <code>SysCfgSection</code> to append the query to
		 */
		void buildQuery(SysCfgSection section);
		
		
		/**
		 * Appends a <code>SysCfgSetting</code> to the specified <code>SysCfgSection</code> that represents
		 * this control as a setting to be committed.  If the derived implementation is an immutable control, such
		 * as download only, then it should be allowed to do nothing when this function is called.
		 * 
		 * @param section	the <code>SysCfgSection</code> to append the setting to
		 */
		void buildCommit(SysCfgSection section);
		
		
		/**
		 * Returns the status of this control based on the result of a commit.  If this function is called
		 * prior to committing, or there is no corresponding <code>SysCfgSetting<code> associated with this
		 * parameter in the given <code>SysCfgSection</code>, then this function should return
		 * <code>SysCfgStatus.UNKNOWN</code>.
		 * 
		 * @param section	the <code>SysCfgSection</code> to retrieve the status from
		 * @return			the status of this control based on the result of a commit operation
		 */
		SysCfgStatus getStatus(SysCfgSection section);
		
		
		/**
		 * Updates this control's state based on the contents of the given <code>SysCfgSection</code>.
		 * If there is no corresponding <code>SysCfgSetting<code> associated with this parameter in the
		 * given <code>SysCfgSection</code>, then this function should mark the control as disabled, set
		 * the value to the default, and then return <code>SysCfgStatus.UNKNOWN</code>.
		 * 
		 * @param section	the <code>SysCfgSection</code> to retrieve the status from
		 * @return			the resulting status of this operation
		 */
		SysCfgStatus update(SysCfgSection section);
		
		
		/**
		 * Returns true if the parameter represented by this <code>ParameterControl</code> is supported,
		 * otherwise returns false.
		 * 
		 * @return true if this parameter is supported, otherwise false
		 */
		boolean isSupported();
		
		
		/**
		 * Returns the description associated with this <code>ParameterControl</code>.
		 * 
		 * @return	the description associated with this <code>ParameterControl</code>
		 */
		String getDescription();
	}
	
	
	private static final class MultipathControl implements ParameterControl
	{
		private static final String XML_KEY = "NativeMultipath";
		private static final String VALUE_ENABLED = "Enabled";
		private static final String VALUE_DISABLED = "Disabled";
		
		private static final Map<String, ButtonModel> MODELS = new HashMap<String, ButtonModel>();
		
		private final ButtonModel model;
		
		
		// Creates a new MultipathControl.
		MultipathControl(SysCfgSection section)
		{
			// This button exists only to obtain a fresh model, and it is then thrown away.
			// getComponents builds the visible buttons.
			JToggleButton multipath = new NvRamPanel.JToggleButton(VALUE_ENABLED, VALUE_DISABLED);
			
			ButtonModel model = MODELS.get(section.getName());
			if (model == null)
			{
				model = multipath.getModel();
				MODELS.put(section.getName(), model);
				this.model = model;
				// The stored model is read from the service only the first time a family is seen.
				update(section);
			}
			else
			{
				this.model = model;
			}
		}
		
		
		public JComponent[] getComponents()
		{
			// Every call makes a new button on the shared model, so all views of this family stay
			// in step.
			JToggleButton button = new NvRamPanel.JToggleButton(VALUE_ENABLED, VALUE_DISABLED);
			button.setModel(model);
			JLabel label = new JLabel("Native Multipath:");
			
			label.setEnabled(model.isEnabled());
			button.setEnabled(model.isEnabled());
			// The label follows the button's own enabled property. It is not tied to the model.
			button.addPropertyChangeListener("enabled", new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent e)
				{
					label.setEnabled((Boolean)e.getNewValue());
				}
			});
			
			return new JComponent[] { label, button };
		}
		
		public void buildQuery(SysCfgSection section)
		{
			// A null value marks this setting as a query.
			section.addSetting(new SysCfgSetting(XML_KEY, null));
		}
		
		public void buildCommit(SysCfgSection section)
		{
			// A disabled model (an unsupported parameter) adds nothing, so that parameter is never
			// written.
			if (model.isEnabled())
			{
				String value = model.isSelected() ? VALUE_ENABLED : VALUE_DISABLED;
				section.addSetting(new SysCfgSetting(XML_KEY, value));
			}
		}

		public SysCfgStatus getStatus(SysCfgSection section)
		{
			SysCfgSetting setting = section.getSetting(XML_KEY);
			if (setting != null)
				return setting.getStatus();
			else
				return SysCfgStatus.UNKNOWN;
		}
		
		public SysCfgStatus update(SysCfgSection section)
		{
			SysCfgSetting setting = section.getSetting(XML_KEY);
			if (setting == null || setting.getStatus() == SysCfgStatus.UNKNOWN)
			{
				// An unsupported parameter is shown as Enabled and greyed out.
				model.setEnabled(false);
				model.setSelected(true);
				return SysCfgStatus.UNKNOWN;
			}
			else
			{
				// Any value other than exactly "Disabled" counts as enabled, and that includes a
				// null value.
				model.setEnabled(true);
				model.setSelected(!VALUE_DISABLED.equals(setting.getValue()));
				// A failure at section level takes precedence over this setting's own status.
				if (section.getStatus() == SysCfgStatus.OK)
					return setting.getStatus();
				else
					return section.getStatus();
			}
		}
		
		public boolean isSupported()
		{
			return model.isEnabled();
		}

		public String getDescription()
		{
			return "Native Multipath";
		}
	}
	
	
	/**
	 * Edits the driver's maximum I/O transfer size through a combo box of byte counts. Its models
	 * are shared per family, in the same way as MultipathControl.
	 */
	private static final class MaxXferSizeControl implements ParameterControl
	{
		
		// An event that includes the current enabled state.
		@SuppressWarnings("serial")
		private class EnabledStateEvent extends EventObject
		{
			private final boolean enabledState;
			
			public EnabledStateEvent(Object source)
			{
				this(source, true);
			}
			
			public EnabledStateEvent(Object source, boolean state)
			{
				super(source);
				enabledState = state;
			}
			
			public boolean isEnabled()
			{
				return enabledState;
			}
		}
		
		// A ComboBoxModel that maintains an enabled state.
		@SuppressWarnings("serial")
		private class EnabledStateComboBoxModel<T> extends DefaultComboBoxModel
		{
			private final EventListenerList listeners;
			private boolean enabledState;
			
			// Creates a new EnabledStateComboBoxModel.
			public EnabledStateComboBoxModel(T[] values)
			{
				super(values);
				
				listeners = new EventListenerList();
				enabledState = true;
			}
			
			// Adds a listener to this model.  Listeners are notified each time the the
			// enabled state changes.
			public synchronized void addEnabledStateListener(EnabledStateListener esl)
			{
				if (esl == null)
					throw new IllegalArgumentException("The EnabledStateListener argument cannot be null");
				
				listeners.add(EnabledStateListener.class, esl);
			}
			
			// Removes a listener from this model.
			public synchronized void removeEnabledStateListener(EnabledStateListener esl)
			{
				if (esl == null)
					throw new IllegalArgumentException("The EnabledStateListener argument cannot be null");
				
				listeners.remove(EnabledStateListener.class, esl);
			}
			
			// Called when the enabled state changes and fires an EnabledStateEvent to each listener.
			private synchronized void fireEnabledStateChanged(EnabledStateEvent ese)
			{
				for (EnabledStateListener esl : listeners.getListeners(EnabledStateListener.class))
					esl.enabledStateChanged(ese);
			}
			
			// Returns true if this model is enabled.
			public boolean isEnabled()
			{
				return enabledState;
			}
			
			// Sets the enabled state of this model and calls fireEnabledStateChanged(EnabledStateEvent)
			// if the enabled state changes.
			public void setEnabled(boolean enabled)
			{
				// Listeners are notified only on a real change, so setting the same state again
				// does nothing.
				if (enabledState != enabled)
				{
					enabledState = enabled;
					fireEnabledStateChanged(new EnabledStateEvent(this, enabledState));
				}
			}
		}
		
		// A JComboBox that is linked to an EnabledStateComboBoxModel and implements
		// an EnabledStateListener.
		@SuppressWarnings({ "unchecked", "serial" })
		private class EnabledStateComboBox extends JComboBox implements EnabledStateListener
		{
			
			// Creates a new EnabledStateComboBox linked to the given ComboBoxModel.
			public EnabledStateComboBox(ComboBoxModel model)
			{
				super(model);
			}
			
			// Updates the enabled state of this ComboBox.
			public void enabledStateChanged(EnabledStateEvent ese)
			{
				this.setEnabled(ese.isEnabled());
			}
		}
		
		// Defines an interface for receiving EnabledStateEvents.
		private interface EnabledStateListener extends EventListener
		{
			void enabledStateChanged(EnabledStateEvent ese);
		}
		
		
		private static final String XML_KEY = "MaxXferSize";
		/**
		 * Sizes appended by update() stay in the shared model, so later panels for the same family
		 * list them as well.
		 */
		private static final Map<String, EnabledStateComboBoxModel> MODELS = new HashMap<String, EnabledStateComboBoxModel>();
		/**
		 * These are byte counts. They double from 32 KB up to 512 KB, then rise in 1 MB steps up
		 * to 32 MB. For example, 0x00300000 = 3 × 1,048,576 = 3,145,728.
		 */
		private static final Integer[] SUPPORTED_XFER_SIZES = {
				0x00000000,	//       0 KB
				0x00008000,	//      32 KB
				0x00010000,	//      64 KB
				0x00020000,	//     128 KB
				0x00040000,	//     256 KB
				0x00080000,	//     512 KB
				0x00100000,	// 	     1 MB
				0x00200000,	// 	     2 MB
				0x00300000,	// 	     3 MB
				0x00400000,	// 	     4 MB
				0x00500000,	// 	     5 MB
				0x00600000,	// 	     6 MB
				0x00700000,	// 	     7 MB
				0x00800000,	// 	     8 MB
				0x00900000,	// 	     9 MB
				0x00A00000,	// 	    10 MB
				0x00B00000,	// 	    11 MB
				0x00C00000,	// 	    12 MB
				0x00D00000,	// 	    13 MB
				0x00E00000,	// 	    14 MB
				0x00F00000,	// 	    15 MB
				0x01000000,	// 	    16 MB
				0x01100000,	// 	    17 MB
				0x01200000,	// 	    18 MB
				0x01300000,	// 	    19 MB
				0x01400000,	// 	    20 MB
				0x01500000,	// 	    21 MB
				0x01600000,	// 	    22 MB
				0x01700000,	// 	    23 MB
				0x01800000,	// 	    24 MB
				0x01900000,	// 	    25 MB
				0x01A00000,	// 	    26 MB
				0x01B00000,	// 	    27 MB
				0x01C00000,	// 	    28 MB
				0x01D00000,	// 	    29 MB
				0x01E00000,	// 	    30 MB
				0x01F00000,	// 	    31 MB
				0x02000000	// 	    32 MB
				};
		private static final int DEFAULT_VALUE_INDEX = 0;
		/**
		 * This is taken from the first entry, which is 0. Reordering the array changes which size
		 * counts as "Default".
		 */
		private static final int DEFAULT_VALUE = SUPPORTED_XFER_SIZES[DEFAULT_VALUE_INDEX];
		
		
		private final EnabledStateComboBoxModel model;
		
		
		// Creates a new MaxXferSize control.
		public MaxXferSizeControl(SysCfgSection section)
		{
			EnabledStateComboBoxModel cbm = MODELS.get(section.getName());
			if (cbm == null)
			{
				cbm = new EnabledStateComboBoxModel<Integer>(SUPPORTED_XFER_SIZES);
				MODELS.put(section.getName(), cbm);
				model = cbm;
				update(section);
			}
			else
			{
				model = cbm;
			}
		}
		
		
		public JComponent[] getComponents()
		{
			JLabel label = new JLabel(getDescription() + ":");
			JComboBox comboBox = new EnabledStateComboBox(model) {
				public Dimension getPreferredSize()
				{
					Dimension d = super.getPreferredSize();
					// Widens the box by 20 pixels beyond its computed preferred width.
					return new Dimension((int)d.getWidth() + 20, (int)d.getHeight());
				}
				
				public void addNotify()
				{
					super.addNotify();
					setModel(model);
					model.removeEnabledStateListener(this);
					model.addEnabledStateListener(this);
					setEnabled(model.isEnabled());
				}
				
				public void removeNotify()
				{
					model.removeEnabledStateListener(this);
					setModel(new DefaultComboBoxModel());
					super.removeNotify();
				}
			};
			
			ListCellRenderer defaultRenderer = comboBox.getRenderer();
			comboBox.setRenderer(new ListCellRenderer() {
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
						boolean cellHasFocus)
				{
					Integer listVal = (Integer)value;
					String listValStr = CapacityFormat.getInstance().format(value);
					
					// 0 is shown as "Default" rather than as a formatted capacity.
					if (listVal.intValue() == DEFAULT_VALUE)
						value = "Default";
					else
						value = listValStr;
					
					return defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				}
			});
			
			comboBox.setEditable(false);
			comboBox.setToolTipText("Sets the maximum I/O transfer size for an adapter family");
			// Every combo box built here registers with the shared model, so each one follows
			// later changes to the enabled state. The label takes the enabled state only here, and
			// later changes reach the combo box alone.
			model.addEnabledStateListener((EnabledStateComboBox)comboBox);
			label.setEnabled(model.isEnabled());
			comboBox.setEnabled(model.isEnabled());
			
			return new JComponent[] { label, comboBox };
		}
		
		public void buildQuery(SysCfgSection section)
		{
			section.addSetting(new SysCfgSetting(XML_KEY, null));
		}
		
		public void buildCommit(SysCfgSection section)
		{
			if (model.isEnabled())
			{
				Integer selected = (Integer)model.getSelectedItem();
				// Choosing the default sends a null value with status DEFAULT, not "0".
				if (selected.intValue() == DEFAULT_VALUE)
					section.addSetting(new SysCfgSetting(XML_KEY, null, SysCfgStatus.DEFAULT));
				else
					section.addSetting(new SysCfgSetting(XML_KEY, selected.toString(), SysCfgStatus.OK));
			}
		}
		
		public SysCfgStatus getStatus(SysCfgSection section)
		{
			SysCfgSetting setting = section.getSetting(XML_KEY);
			if (setting != null)
				return setting.getStatus();
			else
				return SysCfgStatus.UNKNOWN;
		}
		
		public SysCfgStatus update(SysCfgSection section)
		{
			SysCfgSetting setting = section.getSetting(XML_KEY);
			
			if (setting == null || setting.getStatus() == SysCfgStatus.UNKNOWN)
			{
				// The default is selected before the model is disabled, so the greyed-out box
				// shows "Default".
				model.setSelectedItem(SUPPORTED_XFER_SIZES[DEFAULT_VALUE_INDEX]);
				model.setEnabled(false);
				return SysCfgStatus.UNKNOWN;
			}
			else
			{
				model.setEnabled(true);
				switch (setting.getStatus())
				{
				case OK:
					// Integer.decode accepts both "0x100000" and "1048576". Text that cannot be
					// parsed throws NumberFormatException.
					Integer intVal = Integer.decode(setting.getValue());
					int idx = model.getIndexOf(intVal);
					
					// A size that is not in the list is appended so that it can still be selected
					// and shown. For example, 0x00180000 (1,572,864 bytes, 1.5 MB) is added at the
					// end.
					if (idx == -1)
						model.addElement(intVal);
					
					model.setSelectedItem(intVal);
					
					break;
					
				case DEFAULT:
					model.setSelectedItem(SUPPORTED_XFER_SIZES[DEFAULT_VALUE_INDEX]);
					
					break;
					
				// For other statuses the current selection is left as it is, but the status is
				// still returned to the caller.
				default:
					break;
				}
				
				return setting.getStatus();
			}
		}
		
		public boolean isSupported()
		{
			return model.isEnabled();
		}
		
		public String getDescription()
		{
			return "Maximum I/O Transfer Size";
		}
	}
}
