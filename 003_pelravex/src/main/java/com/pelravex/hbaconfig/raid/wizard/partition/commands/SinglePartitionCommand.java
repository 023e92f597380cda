/*
 * Stands for leaving a partition whole. execute does nothing, but the command still carries an
 * index and descriptions so it can be handled like the split and merge commands.
 */
package com.pelravex.hbaconfig.raid.wizard.partition.commands;

import com.pelravex.vda.RaidGroup;

import java.io.IOException;

public final class SinglePartitionCommand implements PartitionCommand
{
    private final int partitionIndex;
    
    public SinglePartitionCommand(int partitionIndex)
    {
        this.partitionIndex = partitionIndex;
    }
    
    /**
     * Running this command changes nothing in the group.
     */
    @Override
    public void execute(RaidGroup raidGroup)
        throws IOException
    {
        // no op
    }

    @Override
    public String getBriefDescription()
    {
        return "Single";
    }

    @Override
    public String getDescription()
    {
        return String.format("Single partition at index %d.", partitionIndex);
    }

    @Override
    public int getPartitionIndex()
    {
        return partitionIndex;
    }
}
