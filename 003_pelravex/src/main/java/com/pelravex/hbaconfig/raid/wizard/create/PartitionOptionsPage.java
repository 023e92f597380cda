/*
 * Lets the user pick one of three ways of partitioning the new RAID Group and stores the choice as
 * a PartitionCommand under PARTITION_COMMAND_KEY of the context. loadData selects the radio
 * button, and the capacity, from a stored command. saveData builds a command for partition index 0
 * from the selected button and spinner. validateData refuses a capacity that is not below the
 * geometry's capacity, and going back resets the key to its default. Capacities are shown in whole
 * GB and stored in bytes.
 */
package com.pelravex.hbaconfig.raid.wizard.create;

import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.hbaconfig.raid.wizard.RaidWizardPage;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.CapacityPartitionCommand;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.CountPartitionCommand;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.PartitionCommand;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.SinglePartitionCommand;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The page of the create wizard that chooses how the new RAID Group is partitioned: one
 * partition, a number of equal partitions, or partitions of a given capacity (in GB).
 */
public final class PartitionOptionsPage extends RaidWizardPage<Context>
{
    /**
     * One GB as 2^30 = 1073741824 bytes; spinner values are multiplied by it on save and divided
     * by it on load.
     */
    private static final long GB = 1L << 30;

    private final JRadioButton m_single = new JRadioButton("Single partition");
    private final JRadioButton m_byCount = new JRadioButton("Split by count:");
    private final JRadioButton m_byCapacity = new JRadioButton("Split by capacity (GB):");
    private final SpinnerNumberModel m_countModel;
    /**
     * The minimum of 1 keeps a saved capacity command from ever being zero bytes.
     */
    private final SpinnerNumberModel m_capacityModel = new SpinnerNumberModel(100, 1, Integer.MAX_VALUE, 1);

    public PartitionOptionsPage(Wizard<Context> owner, Context context, String title, Icon icon)
    {
        super(owner, context, new BasicWizardPanel(title, icon, "Select how the new RAID Group is partitioned."),
            "This page is used to select the partitioning of the new RAID Group.");

        // The count spinner's maximum must not fall below its minimum of 2, so a parameter maximum
        // of 0 or 1 still gives the range 2..2.
        int max = Math.max(2, context.getParameters().getMaxPartitionCount());
        m_countModel = new SpinnerNumberModel(2, 2, max, 1);

        ButtonGroup group = new ButtonGroup();
        group.add(m_single);
        group.add(m_byCount);
        group.add(m_byCapacity);
        // The ButtonGroup keeps exactly one choice selected, and single partition is the starting
        // one.
        m_single.setSelected(true);

        // This is the BasicWizardPanel passed to super above, so it is not null here.
        BasicWizardPanel wizardPanel = getWizardPanel();
        wizardPanel.setCenterLayout(new GridBagLayout());
        wizardPanel.setInitialFocus(m_single);
        Insets insets = new Insets(5, 5, 5, 5);
        wizardPanel.addToCenter(new JLabel("RAID Partitions:"), new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, insets, 0, 0));
        wizardPanel.addToCenter(m_single, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, insets, 0, 0));
        wizardPanel.addToCenter(m_byCount, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, insets, 0, 0));
        wizardPanel.addToCenter(new JSpinner(m_countModel), new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, insets, 0, 0));
        // A y weight of 1.0 on the last row takes the extra height, so the rows above stay at the
        // top.
        wizardPanel.addToCenter(m_byCapacity, new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, insets, 0, 0));
        wizardPanel.addToCenter(new JSpinner(m_capacityModel), new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, insets, 0, 0));
    }

    @Override
    protected void loadData()
    {
        // A missing command, or a type other than the two split commands, falls through to the
        // single partition choice.
        PartitionCommand command = (PartitionCommand)context.getDataValue(Context.PARTITION_COMMAND_KEY);
        if (command instanceof CountPartitionCommand)
            m_byCount.setSelected(true);
        else if (command instanceof CapacityPartitionCommand)
        {
            m_byCapacity.setSelected(true);
            // Bytes are truncated to whole GB and raised to at least 1. For example, 1610612736
            // bytes (1.5 GB) shows as 1, and 512 MB also shows as 1.
            m_capacityModel.setValue((int)Math.max(1, ((CapacityPartitionCommand)command).getCapacity().longValue() / GB));
        }
        else
            m_single.setSelected(true);
    }

    @Override
    protected void saveData() throws DataException
    {
        PartitionCommand command;
        // With the capacity choice, 100 in the spinner saves 107374182400 bytes.
        if (m_byCount.isSelected())
            command = new CountPartitionCommand(0, m_countModel.getNumber().intValue());
        else if (m_byCapacity.isSelected())
            command = new CapacityPartitionCommand(0, m_capacityModel.getNumber().longValue() * GB);
        else
            command = new SinglePartitionCommand(0);
        context.setDataValue(Context.PARTITION_COMMAND_KEY, command);
    }

    @Override
    protected void saveDefaults()
    {
        // Going back drops the page's choice, so the context holds the key's default again.
        context.setDataValueToDefault(Context.PARTITION_COMMAND_KEY);
    }

    @Override
    protected void updateButtonsEnable(boolean forwardAllowed)
    {
        setButtonEnable(Wizard.ButtonType.FORWARD, forwardAllowed);
    }

    /**
     * Partitions by capacity must be smaller than the group.
     */
    @Override
    protected void validateData() throws DataException
    {
        // Checked only when a geometry exists. With a 500 GB group, 500 is refused because of the
        // >= comparison, while 499 passes.
        if (m_byCapacity.isSelected() && context.getGeometry() != null &&
            m_capacityModel.getNumber().longValue() * GB >= context.getGeometry().getCapacity())
            throw new DataException("The partition capacity must be less than the RAID Group capacity.");
    }
}
