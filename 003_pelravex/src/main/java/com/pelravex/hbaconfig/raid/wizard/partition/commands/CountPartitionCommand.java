/*
 * Holds a partition index and a count. On execute it looks up that partition in the group and
 * passes it with the count to the manager's splitPartition. Both descriptions word the count as a
 * maximum.
 */
package com.pelravex.hbaconfig.raid.wizard.partition.commands;

import com.pelravex.vda.Partition;
import com.pelravex.vda.RaidGroup;

import java.io.IOException;

public final class CountPartitionCommand implements PartitionCommand
{
    private final int count;
    private final int partitionIndex;
    
    public CountPartitionCommand(int partitionIndex, int count)
    {
        this.partitionIndex = partitionIndex;
        this.count = count;
    }
    
    @Override
    public void execute(RaidGroup raidGroup)
        throws IOException
    {
        // The index is resolved against the partition list at execute time, so commands that ran
        // earlier and changed that list change which partition it picks.
        Partition partition = raidGroup.getPartitions().get(partitionIndex);
        raidGroup.getManager().splitPartition(partition, count);
    }
    
    @Override
    public String getBriefDescription()
    {
        return String.format("Split by count %d", count);
    }
    
    public int getCount()
    {
        return count;
    }
    
    @Override
    public String getDescription()
    {
        return String.format("Split partition at index %d by a maximum count of %d.",
                             partitionIndex,
                             count);
    }
    
    @Override
    public int getPartitionIndex()
    {
        return partitionIndex;
    }
}
