package com.pelravex.hbaconfig.raid.wizard.create;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.raid.RaidGroupFeaturePanel;
import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.hbaconfig.raid.wizard.RaidWizardPage;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.Format;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * This class implements the third page of the create RAID Group wizard.
 * @see com.pelravex.vda.RaidGeometry
 */
public final class OptionalConfigurationPage extends RaidWizardPage<Context>
{
	/**
	 * A BlockSize JList cell renderer.
	 */
	private static final class BlockSizeRenderer extends DefaultListCellRenderer
	{
		/**
		 * Used to format capacity values.
		 */
		private static final Format CAPACITY_FORMAT = CapacityFormat.getInstance();

		/**
		 * Serial Version.
		 */
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {

			//The BlockSize object is just a Number, we want to display the value using a capacity.
			Object preparedValue = null != value ? CAPACITY_FORMAT.format(value) : null;

			// Hand the default renderer the formatted capacity text rather than the raw Number. A
			// null value stays null, so an empty selection still renders as the default renderer
			// does it.
			return super.getListCellRendererComponent(list, preparedValue, index, isSelected, cellHasFocus);
		}
	}

	/** The block size control. */
	private final JComboBox m_blockSizeControl;

	/** The features panel control. */
	private final RaidGroupFeaturePanel m_featuresPanel;

	/** The model for over provision. */
	private final SpinnerNumberModel overprovisionModel;

	/**
	 * Constructs this page with the context specified.  See WizardPage
	 * for more information about wizard pages.
	 * @param owner the wizard that this page belongs to.
	 * @param context the context for the wizard.
	 * @param title the title for the wizard.
	 * @param icon the icon for the wizard.
	 */
	public OptionalConfigurationPage(Wizard<Context> owner, Context context, String title, Icon icon) {

		super(owner, context, new BasicWizardPanel(title, icon, "Select options to configure the new RAID Group"),
			"This page is used to select options for the create wizard.");

		// Items come straight from the builder's supported block sizes. saveData casts the
		// selection to Number, so every item must be a Number.
		m_blockSizeControl = new JComboBox<>(context.getGeometryBuilder().getSupportedBlockSizes());
		m_blockSizeControl.setToolTipText(
			"<html>512 bytes is the default size for most operating systems.<br>Use 4K sectors to enable large " +
			"volume support<br>" + "(greater than 2TB) in Windows&reg; XP (32 bit).</html>");
		m_blockSizeControl.setRenderer(new BlockSizeRenderer());
		// Pin the minimum to the preferred size so GridBagLayout cannot squeeze the combo below
		// its content width when space is short.
		m_blockSizeControl.setMinimumSize(m_blockSizeControl.getPreferredSize());

		m_featuresPanel = new RaidGroupFeaturePanel(context.getRaidManager());

		// The starting value comes from the builder, bounded by the parameters' min and max with a
		// step of 1. SpinnerNumberModel throws IllegalArgumentException if the starting value lies
		// outside min..max.
		overprovisionModel = new SpinnerNumberModel(context.getGeometryBuilder().getOverProvision(),
			context.getParameters().getMinOverprovision(), context.getParameters().getMaxOverprovision(), 1);

		JPanel column1Panel = new JPanel(new GridBagLayout());

		column1Panel.add(new JLabel("Sector Size: "),
			new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
				new Insets(7, 5, 7, 5), 0, 0));
		column1Panel.add(m_blockSizeControl,
			new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
				new Insets(7, 5, 7, 10), 0, 0));
		// The over-provision row is only shown for SSD media. The model still exists for HDD, and
		// saveData writes its value back to the builder either way.
		if (context.isSsdMedia()) {
			JSpinner overprov = new JSpinner(overprovisionModel);
			column1Panel.add(new JLabel("Over-Provision:"),
				new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
					new Insets(7, 5, 7, 5), 0, 0));
			column1Panel.add(overprov,
				new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
					new Insets(7, 5, 7, 10), 0, 0));
		}

		BasicWizardPanel wizardPanel = getWizardPanel();
		wizardPanel.setCenterLayout(new GridBagLayout());

		wizardPanel.addToCenter(column1Panel,
			new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		wizardPanel.addToCenter(m_featuresPanel,
			new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		wizardPanel.setCenterBorder(BorderFactory.createEmptyBorder());

		// All four buttons stay enabled for the page's lifetime because updateButtonsEnable does
		// nothing here.
		setButtonEnable(Wizard.ButtonType.BACKWARD, true);
		setButtonEnable(Wizard.ButtonType.FORWARD, true);
		setButtonEnable(Wizard.ButtonType.FINISH, true);
		setButtonEnable(Wizard.ButtonType.EXIT, true);
	}

	/**
	 * Loads the data from the context.
	 * @see com.pelravex.wizard.WizardPage#loadData()
	 */
	@Override
	protected void loadData() {

		// set the block size control to the selected block size
		m_blockSizeControl.setSelectedItem(context.getGeometryBuilder().getBlockSize());

		// set the features panel to the selected features.
		m_featuresPanel.setFeatures((Set)context.getDataValue("FEATURES_KEY"));

		// set the over-provision model
		overprovisionModel.setValue(context.getGeometryBuilder().getOverProvision());
	}

	/**
	 * Saves the user selections from the GUI to the context when the user presses forward
	 * or finish.
	 * @throws DataException if there is a problem saving the data
	 */
	@Override
	protected void saveData() throws DataException {

		// Block size, features and over-provision are applied first, then makeGeometry builds from
		// them, so it must stay last. If a setter throws, the later steps are not applied.
		RaidGeometryBuilder gb = context.getGeometryBuilder();

		try {
			// get the selected block size from the block size control
			gb.setBlockSize(((Number)m_blockSizeControl.getSelectedItem()).intValue());
			// get the selected features from the features panel
			context.setDataValue("FEATURES_KEY", m_featuresPanel.getFeatures());
			// get the selected over-provision from the over-provision model
			gb.setOverProvision(overprovisionModel.getNumber().intValue());
			// create the new raid geometry
			context.makeGeometry();
		} catch (RaidGeometryException rge) {
			// Keep the geometry error's message so the wizard can show the user why the settings
			// were rejected.
			throw new DataException(rge.getMessage(), rge);
		}
	}

	@Override
	protected void saveDefaults() {
		// Only block size and features go back to defaults; over-provision is left as it is.
		context.getGeometryBuilder().resetBlockSize();
		context.setDataValueToDefault("FEATURES_KEY");
	}

	/**
	 * Intentionally empty, so the constructor's button states are never changed.
	 */
	@Override
	protected void updateButtonsEnable(boolean forwardAllowed) {
	}

	/**
	 * This page does not need to be validated.
	 * @see com.pelravex.wizard.WizardPage#validateData()
	 */
	@Override
	protected void validateData() throws DataException {


	}
}
