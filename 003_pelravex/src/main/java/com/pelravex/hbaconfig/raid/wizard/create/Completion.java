package com.pelravex.hbaconfig.raid.wizard.create;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.raid.wizard.WizardTask;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.CapacityPartitionCommand;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.PartitionCommand;
import com.pelravex.vda.RaidGeometry;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.wizard.basic.BasicWizardCompletion;
import com.pelravex.wizard.basic.CompletionCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;

/**
 * The {@code Completion} class represents the completion page for create wizard.
 * <p>
 * Starts RAID group creation, automap, etc. when Finish is pressed.
 */
public final class Completion extends BasicWizardCompletion<Context>
{
    /**
     * Finish task that warns when requested options could not be enabled.
     */
    private final class FinishTask extends BasicWizardCompletion.FinishTask
    {
        /**
         * Constructor
         *
         * @param name    Name of task (for display in progress dialog)
         * @param message Initial progress message
         */
        public FinishTask(String name, Object message)
        {
            // Call base constructor
            super(name, message);
        }

        /** {@inheritDoc} */
        @Override
        protected void afterTask()
        {
            // Create a set of requested options
            Set<RaidGroup.Feature> requestedFeatures = new LinkedHashSet<RaidGroup.Feature>((Set<RaidGroup.Feature>) m_context.getDataValue(Context.FEATURES_KEY));

            // If RG created and user requested options
            if ((null != raidGroup) && (null != requestedFeatures))
            {
                // Remove the enabled options from the requested option set
                requestedFeatures.removeAll(raidGroup.getAttributes().getEnabledFeatures());

                // If we couldn't enable one or more options
                if (0 < requestedFeatures.size())
                {
                    // Notify user we couldn't enable options
                    String message = "Operation completed: RAID Group " + m_context.getStringDataValue(Context.NAME_KEY)
                                     + " does not have the requested option(s) "
                                     + requestedFeatures.toString();
                    // The warning replaces the normal completion: super.afterTask() is not called
                    // on this path. The missing options are listed in the order they were
                    // requested, because the copy is a LinkedHashSet.
                    APPLICATION_STATUS_LOGGER.warning(message);
                }
                else
                    // Otherwise, normal completion
                    super.afterTask();
            }
            else
                // Otherwise, normal completion
                super.afterTask();
        }

    }

    private static final CapacityFormat CAPACITY_FORMAT = CapacityFormat.getInstance();

    /**
     * Set by performFinish once createGroup returns. If creation throws or never runs, it keeps
     * its previous value, and afterTask treats null as nothing to check.
     */
    private RaidGroup raidGroup;

    /**
     * Constructor.
     *
     * @param context         Shared context object for wizard
     * @param name            Name of task (for display in progress dialog)
     * @param icon            Icon to display on page
     * @param completed       Action to perform when finished
     * @param executorService Executor service
     */
    public Completion(Context context, String name, Icon icon, CompletionCallback completed, ExecutorService executorService)
    {
        // Call base constructor
        super(context, name, icon, completed, executorService);
    }

    /** {@inheritDoc} */
    @Override
    protected String getConfirmationMessage()
    {
        // Get data needed to build message
        @SuppressWarnings("unused")
        RaidManager raidManager = this.m_context.getRaidManager();
        RaidGeometry geometry = this.m_context.getGeometry();
        Set<RaidGroup.Feature> features = (Set<RaidGroup.Feature>) this.m_context.getDataValue(Context.FEATURES_KEY);
        // May be null. The table then shows "Not Supported" in place of an initialization type.
        Object initialization = this.m_context.getDataValue(Context.INITIALIZATION_KEY);

        // Create the confirmation message
        StringBuilder message = new StringBuilder(2048).append("<html><body><p align=\"center\"><font size=\"3\"><u><b>Would you like to create this RAID Group?</b></u></font></p>");
        message.append("<table align=\"center\">");
        message.append("<tr><td>Name:</td><td>" + this.m_context.getStringDataValue(Context.NAME_KEY) + "</td></tr>");

        RaidGroup.Type raidLevel = geometry.getType();
        message.append("<tr><td>Level:</td><td>" + raidLevel + "</td></tr>");

        // The shared capacity format is used for interleave and sector size as well as capacity.
        String interleave = Completion.CAPACITY_FORMAT.format(geometry.getInterleave());
        message.append("<tr><td>Interleave:</td><td>" + interleave + "</td></tr>");

        message.append("<tr><td>Mirror Count:</td><td>" + geometry.getMirrorCount() + "</td></tr>");
        message.append("<tr><td>Initialization:</td><td>" + (null == initialization ? "Not Supported" : initialization.toString()) + "</td></tr>");
        // Counts only the geometry's new members.
        message.append("<tr><td>Drive Count:</td><td>" + geometry.getNewMembers().size() + "</td></tr>");

        long capacity = geometry.getCapacity();
        message.append("<tr><td>Capacity:</td><td>" + Completion.CAPACITY_FORMAT.format(capacity) + "</td></tr>");

        // The over-provision row appears only for SSD media, matching the tuning panel that the
        // configuration page shows only then.
        if (this.m_context.isSsdMedia())
            message.append("<tr><td>Over-Provision:</td><td>" + geometry.getOverProvision() + "%</td></tr>");

        message.append("<tr><td>Sector Size:</td><td>" + Completion.CAPACITY_FORMAT.format(geometry.getBlockSize()) + "</td></tr>");

        StringBuilder theFeatures = new StringBuilder(512);

        // The first feature shares the row with the "Options:" label. Each later feature gets its
        // own row with an empty label cell. Every branch closes its own row, because the label
        // cell is added after this fragment is built.
        if (features.isEmpty())
            theFeatures.append("<td>None</td></tr>");

        else
        {
            // Process the first feature
            Iterator<RaidGroup.Feature> iterator = features.iterator();
            RaidGroup.Feature first = iterator.next();
            theFeatures.append("<td>" + first.toString() + "</td></tr>");

            // Process the remaining features
            while (iterator.hasNext())
            {
                RaidGroup.Feature next = iterator.next();
                theFeatures.append("<tr><td></td><td>" + next.toString() + "</td></tr>");
            }
        }

        message.append("<tr><td>Options:</td>" + theFeatures.toString());

        message.append("<tr><td>RAID Partitions:</td>");
        PartitionCommand ptcmd = (PartitionCommand) this.m_context.getDataValue(Context.PARTITION_COMMAND_KEY);

        // For capacity-based partitioning, the brief description is suffixed with "(each)" so it
        // reads as a per-partition value.
        if (ptcmd instanceof CapacityPartitionCommand)
        {
            String temp = ptcmd.getBriefDescription() + " (each)";
            message.append("<td>" + temp + "</td></tr>");
        }
        else
            message.append("<td>" + (null == ptcmd ? "None" : ptcmd.getBriefDescription()) + "</td></tr>");

        // Return the confirmation message
        return message.toString();
    }

    /** {@inheritDoc} */
    @Override
    protected WizardTask getFinishTask()
    {
        String title = "Create new RAID Group " + this.m_context.getStringDataValue(Context.NAME_KEY);
        // The title and progress text are built from the name as it stands when the task is
        // created.
        return new Completion.FinishTask(title, this.getProgressMessage());
    }

    /** {@inheritDoc} */
    @Override
    protected Object getProgressMessage()
    {
        String message = "Creating " + this.m_context.getStringDataValue(Context.NAME_KEY);
        return message;
    }

    /** {@inheritDoc} */
    @Override
    protected void performFinish() throws IOException
    {
        // Get RaidManager from context
        RaidManager raidManager = this.m_context.getRaidManager();

        // Create map for any create group parameters
        Map<RaidManager.Argument, Object> parametersMap = new HashMap<RaidManager.Argument, Object>();

        // Get initialization type from context
        RaidGroup.Initialization initialization = (RaidGroup.Initialization) this.m_context.getDataValue(Context.INITIALIZATION_KEY);

        // Put initialization type and features in parameter map.
        parametersMap.put(RaidManager.Argument.FEATURE_SET, this.m_context.getDataValue(Context.FEATURES_KEY));
        // Both entries are always put, even when their values are null. The feature set goes to
        // createGroup exactly as stored in the context.
        parametersMap.put(RaidManager.Argument.INITIALIZATION, initialization);

        // Create RAID group
        this.raidGroup = raidManager.createGroup(this.m_context.getStringDataValue(Context.NAME_KEY), this.m_context.getGeometry(), parametersMap);

        // Get and execute partition command
        PartitionCommand partitionCommand = (PartitionCommand) this.m_context.getDataValue(Context.PARTITION_COMMAND_KEY);
        // Partitioning runs on the newly created group and before autoMap, so the mapping sees the
        // partitioned group.
        if (null != partitionCommand)
            partitionCommand.execute(this.raidGroup);

        // Perform auto-map
        raidManager.autoMap();

    }

}
