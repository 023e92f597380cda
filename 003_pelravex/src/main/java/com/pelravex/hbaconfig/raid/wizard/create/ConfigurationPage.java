/*
 * Builds the create wizard's configuration form and moves its values between the Swing controls
 * and the shared context and geometry builder. The controls are name, RAID level, interleave,
 * mirror count, and either an initialization panel or an SSD tuning panel, depending on the
 * context's media. loadData fills the controls from the context, validateData checks the name and
 * SSD tuning choice, and saveData writes the values back, turning geometry errors into
 * DataException. Selecting a level rebuilds the mirror-count choices through getMirrorCountModel,
 * which also sets that type on the shared geometry builder. Replacing the mirror-count model then
 * enables or disables that combo box.
 */
package com.pelravex.hbaconfig.raid.wizard.create;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.raid.RaidGroupInitPanel;
import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.hbaconfig.raid.wizard.RaidWizardPage;
import com.pelravex.hbaconfig.raid.wizard.util.LengthRestrictedDocument;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.vda.RaidGroup;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The {@code ConfigurationPage} class represents the configuration page for create wizard.
 * <p>
 * Displays a form for basic configuration parameters.
 */
public final class ConfigurationPage extends RaidWizardPage<Context>
{
    /**
     * Keeps the mirror-count combo enabled only when its current model offers a real choice; for
     * example, min and max both 2 give a one-entry model and a disabled combo.
     */
    private final class MirrorCountModelChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            if (evt.getPropertyName().equals(ConfigurationPage.MODEL_PROPERTY_NAME))
                ConfigurationPage.this.m_mirrorCountControl.setEnabled(ConfigurationPage.this.m_mirrorCountControl.getModel().getSize() > 1);
        }
    }

    /**
     * Fires on every level selection, including programmatic ones from loadData, so the
     * mirror-count list always matches the selected level and the builder's type follows the
     * combo.
     */
    private final class RaidTypeChangeHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            RaidGroup.Type type = (RaidGroup.Type) ConfigurationPage.this.m_raidTypeControl.getSelectedItem();
            ComboBoxModel mirrorCountModel = ConfigurationPage.this.getMirrorCountModel(type);
            ConfigurationPage.this.m_mirrorCountControl.setModel(mirrorCountModel);
        }
    }

    /**
     * Two radio buttons in one ButtonGroup with neither selected at first, so validateData blocks
     * the page until the user picks one; each click goes to the page's data-change handler.
     */
    private final class SsdTuningPanel extends JPanel
    {
        private final JRadioButton byCapacity = new JRadioButton("Capacity");
        private final JRadioButton byPerformance = new JRadioButton("Performance");
        private final ButtonGroup group = new ButtonGroup();

        SsdTuningPanel()
        {
            super(new GridBagLayout());
            group.add(byCapacity);
            group.add(byPerformance);
            setBorder(BorderFactory.createTitledBorder("Tune For:"));

            // One constraints object is reused: gridy RELATIVE places each added button on the row
            // below the previous one in column 0.
            GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);

            add(byCapacity, gbc);
            add(byPerformance, gbc);
            byCapacity.addActionListener(m_dataChangeHandler);
            byPerformance.addActionListener(m_dataChangeHandler);
            byCapacity.setToolTipText("Uses the full drive capacity for storage");
            byPerformance.setToolTipText("Reduces storage capacity but improves SSD performance and endurance");
        }

        /**
         * Returns 0 only when Capacity is selected; any other state, including Performance, yields
         * the parameters' default over-provision.
         */
        public int getOverProvision()
        {
            if (byCapacity.isSelected())
                return 0;

            return context.getParameters().getDefaults().getDefaultOverprovision();
        }
    }

    /**
     * The combo keeps the raw Number items so saveData can cast them, and only the displayed text
     * is formatted through CapacityFormat.
     */
    private static final class InterleaveRenderer extends DefaultListCellRenderer
    {
        private static final Format CAPACITY_FORMAT = CapacityFormat.getInstance();
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // A combo with no selection renders a null value, which is passed through as-is
            // instead of being formatted.
            Object preparedValue = null != value ? InterleaveRenderer.CAPACITY_FORMAT.format(value) : null;
            return super.getListCellRendererComponent(list, preparedValue, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Used both as the visible column width and as the hard character limit of the name document.
     */
    private static final int MAXIMUM_RAID_GROUP_NAME_LENGTH = 14;
    private static final String MODEL_PROPERTY_NAME = "model";
    private final RaidGroupInitPanel m_initializationPanel;
    private final JComboBox m_interleaveControl;
    private final JComboBox m_mirrorCountControl;
    private final JTextField m_nameField;
    private final JComboBox m_raidTypeControl;
    private final SsdTuningPanel tuningPanel;

    /**
     * Constructor
     *
     * @param dialog  Wizard the page belongs to
     * @param context Context data associated with wizard pages
     * @param title   Page title
     * @param icon    Page icon
     */
    public ConfigurationPage(Wizard<Context> dialog, Context context, String title, Icon icon)
    {
        // Call base constructor
        super(dialog, context, new BasicWizardPanel(title, icon, "Select options to configure the new RAID Group."), "This page is used to select options for the create wizard.");

        // Extract RAID group type from context
        RaidGroup.Type type = context.getGeometryBuilder().getType();

        // Create RaidGroupInitPanel
        this.m_initializationPanel = new RaidGroupInitPanel(context.getRaidManager(), type);
        // The panel is still created for SSD media because saveData always reads its selected
        // type; it is only hidden.
        m_initializationPanel.setVisible(!context.isSsdMedia());

        // Create interleave control
        this.m_interleaveControl = new JComboBox(context.getParameters().getSupportedInterleaves(type));
        this.m_interleaveControl.setToolTipText("Select the Interleave");
        this.m_interleaveControl.setRenderer(new ConfigurationPage.InterleaveRenderer());

        // Create mirror count control
        this.m_mirrorCountControl = new JComboBox();
        this.m_mirrorCountControl.setToolTipText("Select the number of Mirrors");
        // The combo starts with an empty model, and it gets entries only when a level selection
        // makes RaidTypeChangeHandler install a new one.
        this.m_mirrorCountControl.addPropertyChangeListener(ConfigurationPage.MODEL_PROPERTY_NAME, new MirrorCountModelChangeHandler());

        // Create name field control
        this.m_nameField = new JTextField();
        this.m_nameField.setToolTipText("Enter the Name");
        this.m_nameField.setColumns(ConfigurationPage.MAXIMUM_RAID_GROUP_NAME_LENGTH);
        this.m_nameField.setDocument(new LengthRestrictedDocument(ConfigurationPage.MAXIMUM_RAID_GROUP_NAME_LENGTH, true));
        // The listener must be attached after setDocument; attached earlier, it would sit on the
        // replaced default document and miss edits.
        this.m_nameField.getDocument().addDocumentListener(this.m_dataChangeHandler);

        // Get types from context
        Collection<?> types = context.getParameters().getSupportedTypes();

        // Remove RAID-4 and RAID-40 for SSDs
        if (context.isSsdMedia())
        {
            // Removal works on a local copy, so the collection held by the context's parameters is
            // left untouched.
            types = new ArrayList<Object>(types);
            types.remove(RaidGroup.Type.RAID4);
            types.remove(RaidGroup.Type.RAID40);
        }

        // Create RAID level control
        this.m_raidTypeControl = new JComboBox(types.toArray());
        this.m_raidTypeControl.setToolTipText("Select the RAID Level");
        // Added after the combo is built, so the constructor's initial selection does not rebuild
        // the mirror-count list; that first happens in loadData.
        this.m_raidTypeControl.addActionListener(new RaidTypeChangeHandler());

        // Set up wizard panel
        BasicWizardPanel wizardPanel = this.getWizardPanel();

        // Create column two panel
        JPanel column2Panel = new JPanel(new GridBagLayout());
        // Labels sit in column 0 and controls in column 1; only the mirror-count combo fills
        // horizontally, so it widens to the column.
        column2Panel.add(new JLabel("Interleave:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        column2Panel.add(this.m_interleaveControl, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        column2Panel.add(new JLabel("Mirror Count:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        column2Panel.add(this.m_mirrorCountControl, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // Add controls to panel
        wizardPanel.setCenterLayout(new GridBagLayout());
        // The name field gets initial focus because a name is required before validateData passes.
        wizardPanel.setInitialFocus(this.m_nameField);

        wizardPanel.addToCenter(new JLabel("Name:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        wizardPanel.addToCenter(this.m_nameField, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        wizardPanel.addToCenter(new JLabel("Level:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        wizardPanel.addToCenter(this.m_raidTypeControl, new GridBagConstraints(1, 1, 1, 1, 0.5, 1.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        // A gridheight of 0 (REMAINDER) lets this panel span all rows down from row 0 in column 2.
        wizardPanel.addToCenter(column2Panel, new GridBagConstraints(2, 0, 1, 0, 0.5, 1.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Column 3 shows the tuning panel for SSD media and the initialization panel otherwise;
        // tuningPanel stays null for non-SSD, which validateData and saveData check.
        JPanel ssdPanel;
        if (context.isSsdMedia())
        {
            this.tuningPanel = new SsdTuningPanel();
            ssdPanel = this.tuningPanel;
        }
        else
        {
            this.tuningPanel = null;
            ssdPanel = this.m_initializationPanel;
        }

        wizardPanel.addToCenter(ssdPanel, new GridBagConstraints(3, 0, 1, 0, 0.5, 1.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.setButtonEnable(Wizard.ButtonType.EXIT, true);
    }

    /** {@inheritDoc} */
    @Override
    protected void loadData()
    {
        // Get initialization type from context
        RaidGroup.Initialization initialization = (RaidGroup.Initialization) this.context.getDataValue(Context.INITIALIZATION_KEY);

        // If initialization has been set
        if (null != initialization)
            // Display initialization type
            this.m_initializationPanel.setSelectedType(initialization);

        // Get geometry builder from context
        RaidGeometryBuilder gb = this.context.getGeometryBuilder();

        // Display data in controls
        this.m_interleaveControl.setSelectedItem(gb.getInterleave());
        // selectAll lets typing replace a previously entered name outright.
        this.m_nameField.setText(this.context.getStringDataValue(Context.NAME_KEY));
        this.m_nameField.selectAll();
        // This must come before the mirror-count line: setSelectedItem fires an action event, and
        // RaidTypeChangeHandler installs the level's mirror-count model, which the next line then
        // selects from.
        this.m_raidTypeControl.setSelectedItem(gb.getType());
        this.m_mirrorCountControl.setSelectedItem(gb.getMirrorCount());

    }

    /** {@inheritDoc} */
    @Override
    protected void saveData() throws DataException
    {
        // Get geometry builder from context
        RaidGeometryBuilder gb = this.context.getGeometryBuilder();

        // Setters run in order, and a RaidGeometryException stops the remaining ones; values set
        // before the failure, such as interleave when setMirrorCount fails, stay in the builder.
        try
        {
            // Put initialization type into context
            this.context.setDataValue(Context.INITIALIZATION_KEY, this.m_initializationPanel.getSelectedType());

            // Set data into geometry builder
            gb.setInterleave(((Number) this.m_interleaveControl.getSelectedItem()).intValue());
            gb.setMirrorCount(((Number) this.m_mirrorCountControl.getSelectedItem()).intValue());

            // Put name field into context
            this.context.setDataValue(Context.NAME_KEY, this.m_nameField.getText());

            // Set data into geometry builder
            gb.setType((RaidGroup.Type) this.m_raidTypeControl.getSelectedItem());

            // Over-provision is written only on SSD media, where the tuning panel exists.
            if (this.context.isSsdMedia() && this.tuningPanel != null)
                gb.setOverProvision(this.tuningPanel.getOverProvision());
        }

        catch (RaidGeometryException rge)
        {
            // Rethrown as DataException with the geometry error's message so the wizard reports it
            // like other page data errors.
            throw new DataException(rge.getMessage(), rge);
        }

    }

    /** {@inheritDoc} */
    @Override
    protected void saveDefaults()
    {
        // Set defaults into context
        this.context.setDataValueToDefault(Context.INITIALIZATION_KEY);
        // Only name and initialization are reset in the context; the geometry fields are reset on
        // the builder through the chained calls below.
        this.context.setDataValueToDefault(Context.NAME_KEY);

        // Set defaults into geometry builder
        this.context.getGeometryBuilder()
                .resetType()
                .resetInterleave()
                .resetMirrorCount();

    }

    /** {@inheritDoc} */
    @Override
    protected void updateButtonsEnable(boolean forwardAllowed)
    {
        // Forward tracks the page's data validity; Exit was enabled once in the constructor.
        this.setButtonEnable(Wizard.ButtonType.FORWARD, forwardAllowed);
    }

    /** {@inheritDoc} */
    @Override
    protected void validateData() throws DataException
    {
        try
        {
            // checkGroupName signals a bad name with IllegalArgumentException, which the catch
            // below turns into a DataException prefixed with "Invalid name: ".
            this.context.getParameters().checkGroupName(this.m_nameField.getText());

            // The radio buttons start unselected, so without this check an SSD group would
            // silently take the default over-provision.
            if (tuningPanel != null && tuningPanel.group.getSelection() == null)
                throw new DataException("An SSD tuning option must be selected");

        }
        catch (IllegalArgumentException exception)
        {
            throw new DataException("Invalid name: " + exception.getMessage(), exception);
        }

    }

    /**
     * Setting the type is a side effect on the shared builder; when it fails the error is
     * swallowed and min and max come from the builder's previous type.
     */
    private ComboBoxModel getMirrorCountModel(RaidGroup.Type type)
    {
        try
        {
            this.context.getGeometryBuilder().setType(type);
        }
        catch (RaidGeometryException rge)
        {
            /* Ignored */
        }
        // The model holds one boxed Integer per count in the inclusive range; for example, min 1
        // and max 3 give entries 1, 2, 3 at indices 0 to 2.
        int min = this.context.getGeometryBuilder().getMinMirrorCount();
        int max = this.context.getGeometryBuilder().getMaxMirrorCount();
        Object[] values = new Object[max - min + 1];
        for (int i = min; i <= max; i++)
            values[i - min] = i;
        return new DefaultComboBoxModel(values);
    }

}
