package com.pelravex.hbaconfig.raid.wizard.migrate;

import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.hbaconfig.raid.wizard.RaidWizardPage;
import com.pelravex.wizard.basic.BasicWizardPanel;
import com.pelravex.hbaconfig.raid.wizard.util.SwingUtil;
import com.pelravex.wizard.Wizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * The ConfiguratonPage class implements the page where a user can edit the
 * parameters for the migrate wizard.
 */
public final class ConfiguratonPage extends RaidWizardPage<Context>
{
    /**
     * The reference to the migration type combo-box control.
     */
    private final JComboBox m_newRaidGroupTypeControl = new JComboBox();

    /**
     * Creates the configuration page of the migrate wizard.
     * 
     * @param owner
     *            the wizard which owns this wizard page.
     * @param context
     *            the migrate wizard context used to access parameters of the
     *            migrate wizard.
     * @param title
     *            the title displayed in the polished panel for this page.
     * @param icon
     *            the icon displayed in the polished panel for this page.
     */
    public ConfiguratonPage(
        Wizard<Context> owner, Context context, String title, Icon icon)
    {
        // Create the page with a polished panel
        super(
            owner,
            context,
            new BasicWizardPanel(
                title, icon,
                ResourceAccessor.RESOURCES.getString(ResourceAccessor.CONFIGURATION_PAGE__MESSAGE_KEY)),
            ResourceAccessor.RESOURCES.getString(ResourceAccessor.CONFIGURATION_PAGE__DESCRIPTION_KEY));

        // Set the preferred focus component.
        pagePanel.setInitialFocus(m_newRaidGroupTypeControl);

        // Initialize the page
        initialize();
    }

    /**
     * The loaddata method is used to load data from the migrate wizard context
     * onto the page.
     */
    protected void loadData()
    {
        // The list holds only the migration paths offered for the current RAID group, so a new
        // model is built on each load. The array constructor selects the first path, or nothing
        // when the list is empty.
        m_newRaidGroupTypeControl.setModel(new DefaultComboBoxModel(context.getRaidManager().getParameters().getMigrationPaths(context.getRaidGroup()).toArray()));
        // A saved level that is not in the new list leaves the selection unchanged, because the
        // combo box is not editable. It then stays on the first path, or null when no path is
        // offered.
        m_newRaidGroupTypeControl.setSelectedItem(context.getDataValue("NEW_RAID_GROUP_TYPE_KEY"));
    }

    /**
     * The savedata method is used to save data from the page into the migrate
     * wizard context.
     */
    protected void saveData() throws DataException
    {
        // Copy the page data to the context.
        context.setDataValue(
            "NEW_RAID_GROUP_TYPE_KEY",
            m_newRaidGroupTypeControl.getSelectedItem());
    }

    /**
     * The savedefaults method is used to save the default migrate data into
     * the migrate wizard context instance.
     */
    protected void saveDefaults()
    {
        // Copy the page default data to the context.
        context.setDataValueToDefault("NEW_RAID_GROUP_TYPE_KEY");
    }

    /**
     * The updatebuttonsenable method is used to update the enabled states of the wizard
     * buttons.
     */
    protected void updateButtonsEnable(boolean forwardAllowed)
    {
        // Only the forward button follows the page state. The exit button is enabled once in
        // initialize and is not changed here.
        setButtonEnable(Wizard.ButtonType.FORWARD, forwardAllowed);
    }

    /**
     * The validatedata method is used to validate the data in the page. This 
     * method just returns, but if there is an error or warning, it throws a 
     * data exception.
     */
    protected void validateData() throws DataException
    {
        // The configuration data is valid.
    }

    /**
     * The initialize method is used to initialize the page form.
     */
    private void initialize()
    {
        // Enable the exit button for the wizard.
        setButtonEnable(Wizard.ButtonType.EXIT, true);

        // Configure the form contents.
        BasicWizardPanel welPanel = (BasicWizardPanel)panel;
        // The cast holds because the constructor always passes a WizardPanel to the super class.
        JPanel conPanel = welPanel.getCenterPanel();

        // The same label resource serves as the combo box label and as the visible label created
        // below.
        SwingUtil.configure(
            m_newRaidGroupTypeControl,
            ResourceAccessor.RESOURCES.getString(ResourceAccessor.CONFIGURATION_PAGE__NEW_RAID_GROUP_TYPE__LABEL_KEY),
            ResourceAccessor.RESOURCES.getString(ResourceAccessor.CONFIGURATION_PAGE__NEW_RAID_GROUP_TYPE__TOOL_TIP_KEY));
        // Every selection change, including one made by loadData, is reported to the data change
        // handler.
        m_newRaidGroupTypeControl.addActionListener(m_dataChangeHandler);

        // Layout the panels.
        conPanel.setLayout(new GridBagLayout());

        // Add the form components.
        Insets defaultInsets = new Insets(5, 5, 5, 5);

        // The label takes column 0 and is right aligned. Extra width is shared 0.1 to 0.4 with the
        // combo column, so 100 spare pixels give 20 to the label column and 80 to the combo
        // column.
        conPanel.add(
            SwingUtil.createJLabel(m_newRaidGroupTypeControl,
                ResourceAccessor.RESOURCES.getString(ResourceAccessor.CONFIGURATION_PAGE__NEW_RAID_GROUP_TYPE__LABEL_KEY), ":"),
            new GridBagConstraints(0, 0, 1, 1, 0.1, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, defaultInsets, 0, 0));
        // The combo box shares row 0 and is left aligned. Neither cell stretches, so the weights
        // only move the cells.
        conPanel.add(
            m_newRaidGroupTypeControl,
            new GridBagConstraints(1, 0, 1, 1, 0.4, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, defaultInsets, 0, 0));
    }
}
