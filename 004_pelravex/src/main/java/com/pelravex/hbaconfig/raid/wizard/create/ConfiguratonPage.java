/*
 * Collects a new RAID group's name, RAID type and interleave on one wizard page, moving the values
 * between three Swing controls and the shared context under three string keys. The constructor
 * fills the type combo box from the supported types of the raid manager's parameters, then
 * initialize sets up the controls and lays them out in a grid. Choosing a type rebuilds the
 * interleave list from the parameters for that type and selects its default interleave. loadData
 * and saveData copy the values between the context and the controls, and saveDefaults resets the
 * three keys. validateData checks the typed name through the parameters and turns a rejection into
 * a DataException with a localized message.
 */
package com.pelravex.hbaconfig.raid.wizard.create;

import static com.pelravex.hbaconfig.raid.wizard.create.ResourceAccessor.*;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.hbaconfig.raid.wizard.RaidWizardPage;
import com.pelravex.hbaconfig.raid.wizard.gui.panels.WizardPanel;
import com.pelravex.hbaconfig.raid.wizard.util.LengthRestrictedDocument;
import com.pelravex.hbaconfig.raid.wizard.util.SwingUtil;
import com.pelravex.vda.RaidGroup;
import com.pelravex.wizard.Wizard;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.Format;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

/**
 * Implements the configuration page of the create wizard.
 */
public final class ConfiguratonPage
extends RaidWizardPage<Context>
{
	//CHECKSTYLE:OFF
    private final ListCellRenderer      m_interleaveComboBoxRenderer = new DefaultListCellRenderer()
            {
                // One formatter shared by every cell; it shows each interleave value as a
                // capacity.
                private Format  m_capacityFormat = CapacityFormat.getInstance();

                /**
                 * {@inheritDoc}
                 */
                @Override
                public Component getListCellRendererComponent(
                        final JList list,
                        Object      value,
                        final int   index,
                        final boolean isSelected,
                        final boolean cellHasFocus)
                {
                    // A non-null value is cast to Number, which holds because
                    // configureInterleaveControl adds only Numbers. Null stays null, so an empty
                    // combo box renders a blank cell instead of failing.
                    value = (null != value) ? m_capacityFormat.format((Number) value) : null;

                    // The formatted string then gets the default label rendering, which handles
                    // selection colours and focus.
                    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                }
            };
	//CHECKSTYLE:ON
	/** The maximum length of a RAID Group name  */
    private static final int MAXIMUM_RAID_GROUP_NAME_LENGTH = 14;

    /** The RAID Group interleave control */
    private final JComboBox             m_raidGroupInterleaveControl = new JComboBox();

    /** The RAID Group name control */
    private final JTextField            m_raidGroupNameField = new JTextField();

    /** The RAID Group RAID type control */
    private final JComboBox             m_raidGroupRaidTypeControl;

    /**
     * Initializes a <code>ConfiguratonPage</code> value.
     *
     * @param owner  the owner of this page.
     * @param context  the context used by this page.
     * @param title  the page title.
     * @param icon  the page icon.
     */
    public ConfiguratonPage(
            final Wizard<Context>   owner,
            final Context           context,
            final String            title,
            final Icon              icon)
    {
        // The panel's message and the page description both come from this package's resource
        // bundle.
        super(
                owner,
                context,
                new WizardPanel(title, icon, RESOURCES.getString(CONFIGURATION_PAGE__MESSAGE_KEY)),
                RESOURCES.getString(CONFIGURATION_PAGE__DESCRIPTION_KEY));

        // The type items are exactly the supported types, in the order the list holds them. This
        // runs here because it needs the context, and before initialize, which configures and lays
        // out this control.
        m_raidGroupRaidTypeControl = new JComboBox(context.getRaidManager().getParameters().getSupportedTypes().toArray());

        // The name field gets the initial focus when the page is shown.
        pagePanel.setInitialFocus(m_raidGroupNameField);

        // Runs last, because it relies on the type control and the context set above.
        initialize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadData()
    {
        // The type goes first, since a new type rebuilds the interleave list. On a non-editable
        // combo box a value not in the list leaves the current selection unchanged.
        m_raidGroupRaidTypeControl.setSelectedItem(context.getDataValue("RAID_GROUP_TYPE_KEY"));
        // If the type changed on the line above, the current selection is that type's default
        // interleave. A saved interleave that the type does not support therefore leaves that
        // default in place.
        m_raidGroupInterleaveControl.setSelectedItem(context.getNumberDataValue("RAID_GROUP_INTERLEAVE_KEY"));
        // A null value clears the field, because JTextComponent.setText treats null as empty.
        m_raidGroupNameField.setText(context.getStringDataValue("RAID_GROUP_NAME_KEY"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveData() throws DataException
    {
        // The name is stored exactly as typed. The combo box values are stored as the selected
        // objects themselves, the same objects loadData later passes to setSelectedItem.
        context.setDataValue("RAID_GROUP_NAME_KEY", m_raidGroupNameField.getText());
        // This is null if the interleave list for the chosen type is empty.
        context.setDataValue("RAID_GROUP_INTERLEAVE_KEY", m_raidGroupInterleaveControl.getSelectedItem());
        context.setDataValue("RAID_GROUP_TYPE_KEY", m_raidGroupRaidTypeControl.getSelectedItem());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveDefaults()
    {
        // All three keys go back to whatever defaults the context defines for them.
        context.setDataValueToDefault("RAID_GROUP_NAME_KEY");
        context.setDataValueToDefault("RAID_GROUP_INTERLEAVE_KEY");
        context.setDataValueToDefault("RAID_GROUP_TYPE_KEY");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateButtonsEnable(
            final boolean   forwardAllowed)
    {
        // Only the forward button follows the flag; the exit button is enabled once in initialize.
        setButtonEnable(Wizard.ButtonType.FORWARD, forwardAllowed);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateData() throws DataException
    {
        // Checks the text currently in the field, not the value stored in the context.
        final String    raidGroupName = m_raidGroupNameField.getText();

        try
        {
           // A bad name is reported as an IllegalArgumentException, whose message explains the
           // reason.
           m_raidManager.getParameters().checkGroupName(raidGroupName);
        }
        catch (final IllegalArgumentException exception)
        {
            // The reason becomes {0} of the "Invalid RAID Group name" message, and the original
            // exception is kept as the cause.
            throw new DataException(
                    RESOURCES.getFormattedMessage(CONFIGURATION_PAGE__INVALID_RAID_GROUP_NAME_MESSAGE_KEY,
                            exception.getLocalizedMessage()),
                        exception);
        }
    }

    /**
     * Initializes the components of this class.
     */
    private void initialize()
    {
        // Exit stays enabled on this page whatever the data holds.
        setButtonEnable(Wizard.ButtonType.EXIT, true);

        SwingUtil.configure(m_raidGroupNameField,
                RESOURCES.getString(CONFIGURATION_PAGE__RAID_GROUP_NAME__LABEL_KEY),
                RESOURCES.getString(CONFIGURATION_PAGE__RAID_GROUP_NAME__TOOL_TIP_KEY));
        // Input is capped at 14 characters. The document is replaced before the listener is added,
        // because a listener added to the old document would be lost with it.
        m_raidGroupNameField.setDocument(new LengthRestrictedDocument(MAXIMUM_RAID_GROUP_NAME_LENGTH, true));
        // Every edit to the name notifies the inherited data change handler.
        m_raidGroupNameField.getDocument().addDocumentListener(m_dataChangeHandler);

        SwingUtil.configure(m_raidGroupRaidTypeControl,
                RESOURCES.getString(CONFIGURATION_PAGE__RAID_GROUP_TYPE__LABEL_KEY),
                RESOURCES.getString(CONFIGURATION_PAGE__RAID_GROUP_TYPE__TOOL_TIP_KEY));

        SwingUtil.configure(m_raidGroupInterleaveControl,
                RESOURCES.getString(CONFIGURATION_PAGE__RAID_GROUP_INTERLEAVE__LABEL_KEY),
                RESOURCES.getString(CONFIGURATION_PAGE__RAID_GROUP_INTERLEAVE__TOOL_TIP_KEY));
        // Makes the interleave items render as formatted capacities instead of raw numbers.
        m_raidGroupInterleaveControl.setRenderer(m_interleaveComboBoxRenderer);

        // Configure the initial interleave options for the current RAID type, and again for each
        // type chosen.
        configureInterleaveControl((RaidGroup.Type) context.getDataValue("RAID_GROUP_TYPE_KEY"));
        m_raidGroupRaidTypeControl.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(final ItemEvent event)
            {
                // A change of selection fires DESELECTED for the old item and SELECTED for the new
                // one. Reacting only to SELECTED rebuilds the interleave list once per change.
                if (ItemEvent.SELECTED == event.getStateChange())
                {
                    // The event item is the newly selected type.
                    configureInterleaveControl((RaidGroup.Type) event.getItem());
                }
            }
        });

        // The cast requires the inherited panel to be a WizardPanel.
        final JPanel    centerPanel = ((WizardPanel) panel).getCenterPanel();

        centerPanel.setLayout(new GridBagLayout());
        // Leaves a 5-pixel gap on every side of each grid cell.
        final Insets    defaultInsets = new Insets(5, 5, 5, 5);

        // Row 0:  RAID Group Name
        centerPanel.add(
                SwingUtil.createJLabel(
                        m_raidGroupNameField,
                            RESOURCES.getString(COMPLETION__RAID_GROUP_NAME__LABEL_KEY),
                            ":"),
                        new GridBagConstraints(0, 0, 1, 1, .1, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                defaultInsets, 0, 0));
        // Labels get weight 0.1 and controls 0.4, so extra width goes mostly to the controls. The
        // name and type controls also stretch horizontally.
        centerPanel.add(
                m_raidGroupNameField,
                    new GridBagConstraints(1, 0, 1, 1, .4, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                            defaultInsets, 0, 0 ));

        // Row 1: RAID Group type; RAID Group Interleave
        centerPanel.add(
                SwingUtil.createJLabel(
                        m_raidGroupRaidTypeControl,
                            RESOURCES.getString(CONFIGURATION_PAGE__RAID_GROUP_TYPE__LABEL_KEY),
                            ":"),
                        new GridBagConstraints(0, 1, 1, 1, .1, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                defaultInsets, 0, 0));
        centerPanel.add(
                m_raidGroupRaidTypeControl,
                new GridBagConstraints(1, 1, 1, 1, .4, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        defaultInsets, 0, 0 ));

        centerPanel.add(
                SwingUtil.createJLabel(
                        m_raidGroupInterleaveControl,
                            RESOURCES.getString(CONFIGURATION_PAGE__RAID_GROUP_INTERLEAVE__LABEL_KEY),
                            ":"),
                        new GridBagConstraints(2, 1, 1, 1, .1, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                defaultInsets, 0, 0));
        // The interleave box sits in column 3 with fill NONE, so it keeps its preferred width.
        centerPanel.add(
                m_raidGroupInterleaveControl,
                    new GridBagConstraints(3, 1, 1, 1, .4, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            defaultInsets, 0, 0 ));
    }

    /**
     * Configures the interleave control for the specified RAID group type.
     *
     * @param   type    the type of interest.
     */
    private void configureInterleaveControl(
            final RaidGroup.Type    type )
    {
        // The list is emptied first, so options from the previous type never remain.
        m_raidGroupInterleaveControl.removeAllItems();

        // Adds the supported interleaves in the order the parameters return them. When the model
        // starts empty, DefaultComboBoxModel selects the first item added.
        for (final Number interleave : m_raidManager.getParameters().getSupportedInterleaves(type))
        {
            m_raidGroupInterleaveControl.addItem(interleave);
        }

        // If the interleaves are a, b and c and the default is b, then b is selected. A default
        // missing from the list leaves the first item, a, selected.
        m_raidGroupInterleaveControl.setSelectedItem(m_raidManager.getParameters().getDefaultInterleave(type));
    }
}
