/*
 * Merges a run of partitions by looking up the first one by index and passing it with the count to
 * the manager's mergePartition.
 */
package com.pelravex.hbaconfig.raid.wizard.partition.commands;

import com.pelravex.vda.Partition;
import com.pelravex.vda.RaidGroup;

import java.io.IOException;

public final class MergePartitionCommand implements PartitionCommand
{
    private final int m_count;
    private final int m_partitionIndex;

    public MergePartitionCommand(int partitionIndex, int count)
    {
        m_partitionIndex = partitionIndex;
        m_count = count;
    }

    @Override
    public void execute( RaidGroup raidGroup ) throws IOException
    {
        // The run starts at this index in the group's current partition list.
        Partition partition = raidGroup.getPartitions().get(m_partitionIndex);
        raidGroup.getManager().mergePartition(partition, m_count);
    }

    @Override
    public String getBriefDescription()
    {
        return "Merge " + m_count + " partitions";
    }

    public int getCount()
    {
       return m_count;
    }

    @Override
    public String getDescription()
    {
        // The last index is start plus count minus one. For index 2 and count 3 this reads "Merge
        // 3 partitions at indices 2 through 4."
        return "Merge " + m_count + " partitions at indices " + m_partitionIndex +
                " through " + (m_partitionIndex + m_count - 1) + ".";
    }

    @Override
    public int getPartitionIndex()
    {
        return m_partitionIndex;
    }

}
