package com.pelravex.hbaconfig.raid.wizard.expandcapacity;

import com.pelravex.hbaconfig.raid.RaidGroupInitPanel;
import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.hbaconfig.raid.wizard.RaidWizardPage;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.vda.RaidGroup;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * The page presented to the user which is used to collect the mirror count and initialization
 * options for the RAID Group.
 */
public final class ConfigurationPage extends RaidWizardPage<Context>
{
	/** A control used to select the initialization option for the RAID Group. */
	private final RaidGroupInitPanel m_initializationPanel;

	/** A control used to select the mirror count for the RAID Group. */
	private final JComboBox m_mirrorCountControl;

	/** A label to display a note to the user about the capacity or creation of a mirror. */
	private final JLabel m_notesLabel;

	/**
	 * Constructor.
	 * @param owner the wizard that this page is a member of.
	 * @param context the context of the wizard this page is a member of.
	 * @param title the title to be used for the this page.
	 * @param icon the icon to be used for this page.
	 */
	public ConfigurationPage(Wizard<Context> owner, Context context, String title, Icon icon) {

		super(owner, context, new BasicWizardPanel(title, icon, "Select options to configure the RAID Group."),
			"This page is used to select options for the expand capacity wizard.");

		// Build the model first, because both the enabled state and the initial focus depend on
		// how many choices it holds.
		ComboBoxModel mirrorCountModel = getMirrorCountModel(context.getRaidGroup());
		boolean mirrorCountEnabled = mirrorCountModel.getSize() > 1;

		m_initializationPanel = new RaidGroupInitPanel(context.getRaidGroup());
		m_initializationPanel.setToolTipText("Select the initialization option");

		m_mirrorCountControl = new JComboBox(mirrorCountModel);
		m_mirrorCountControl.setToolTipText("Select the RAID Group Mirror Count");
		m_mirrorCountControl.setEnabled(mirrorCountEnabled);
		m_mirrorCountControl.setMinimumSize(m_mirrorCountControl.getPreferredSize());

		// determine the minimum mirror count for the note (note the combo box views have the minimum first)
		int mirrorCount = ((Integer)mirrorCountModel.getElementAt(0)).intValue();
		// The first element is the minimum because the model is filled in ascending order. For
		// example, with min 2 and max 4, the note says 2 expands capacity and 3 or 4 adds mirrors.
		String notesLabelText =
			new StringBuilder().append("<html><b>Description:</b> A RAID Group Mirror Count of ")
				.append(mirrorCount)
				.append(" will expand the ")
				.append("capacity of the RAID Group, a value higher than ")
				.append(mirrorCount)
				.append(" will add more mirrors to the ")
				.append("RAID Group.</html>")
				.toString();
		m_notesLabel = new JLabel(notesLabelText);
		// A fixed preferred size makes the HTML label wrap its text instead of growing to one long
		// line.
		m_notesLabel.setPreferredSize(new Dimension(300, 300));
		m_notesLabel.setVerticalAlignment(JLabel.TOP);

		BasicWizardPanel wizardPanel = getWizardPanel();
		wizardPanel.setCenterLayout(new GridBagLayout());
		// Focus goes to the mirror combo only when there is more than one count to pick from.
		wizardPanel.setInitialFocus(mirrorCountEnabled ? m_mirrorCountControl : m_initializationPanel);

		// separate the constraints for the label and its control so the label is left justified
		wizardPanel.addToCenter(new JLabel("RAID Group Mirror Count:"),
			new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));
		wizardPanel.addToCenter(m_mirrorCountControl,
			new GridBagConstraints(1, 0, 1, 1, 0.2, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));

		wizardPanel.addToCenter(m_initializationPanel,
			new GridBagConstraints(2, 0, 1, 1, 0.2, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));
		// Only the notes column fills both ways and takes the largest share (0.6) of extra width.
		wizardPanel.addToCenter(m_notesLabel,
			new GridBagConstraints(3, 0, 1, 1, 0.6, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));

		// The panel is hidden for SSD, but saveData still stores its selected type.
		if (context.getRaidGroup().getAttributes().isSsdMedia()) {
			m_initializationPanel.setVisible(false);
		}

		setButtonEnable(Wizard.ButtonType.EXIT, true);
	}

	@Override
	protected void loadData() {

		RaidGroup.Initialization initialization =
			(RaidGroup.Initialization)context.getDataValue("INITIALIZATION_KEY");

		// With no saved value, the panel keeps its own default selection.
		if (null != initialization) {
			m_initializationPanel.setSelectedType(initialization);
		}

		// set the mirror count to the current RAID Group mirror
		m_mirrorCountControl.setSelectedItem(context.getGeometryBuilder().getMirrorCount());
	}

	@Override
	protected void saveData() throws DataException {

		// Initialization is stored before the mirror count, so it is kept even if setMirrorCount
		// rejects the count.
		context.setDataValue("INITIALIZATION_KEY", m_initializationPanel.getSelectedType());

		int mirrors = ((Number)m_mirrorCountControl.getSelectedItem()).intValue();

		try {
			context.getGeometryBuilder().setMirrorCount(mirrors);
		} catch (RaidGeometryException rge) {
			throw new DataException(rge.getMessage(), rge);
		}
	}

	@Override
	protected void saveDefaults() {

		context.setDataValueToDefault("INITIALIZATION_KEY");
		// Both values this page owns go back to their defaults.
		context.getGeometryBuilder().resetMirrorCount();
	}

	@Override
	protected void updateButtonsEnable(boolean forwardAllowed) {
		// Forward follows the wizard's decision; Exit was enabled in the constructor.
		setButtonEnable(Wizard.ButtonType.FORWARD, forwardAllowed);
	}


	@Override
	protected void validateData() throws DataException {
	}

	/**
	 * Returns the mirror count model for this RAID Group.
	 * @param group the current RAID Group.
	 * @return a combo box model of mirror counts
	 */
	private ComboBoxModel getMirrorCountModel(RaidGroup group) {

		// LinkedHashSet keeps the ascending insertion order. If min is greater than max, the set
		// stays empty.
		Set<Number> items = new LinkedHashSet<>();
		int i = context.getGeometryBuilder().getMinMirrorCount();
		int limit = context.getGeometryBuilder().getMaxMirrorCount();
		for (; i <= limit; i++) {
			items.add(new Integer(i));
		}

		return new DefaultComboBoxModel<>(items.toArray());
	}
}
