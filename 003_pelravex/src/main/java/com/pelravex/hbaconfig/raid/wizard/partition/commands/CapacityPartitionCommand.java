/*
 * Splits one partition of a RAID group into pieces of about a requested capacity. execute first
 * rounds the size down to the block size. It may then enlarge the size slightly so the pieces
 * spread evenly over the group capacity, and it calls splitPartition repeatedly. The descriptions
 * report the size as requested, before any adjustment.
 */
package com.pelravex.hbaconfig.raid.wizard.partition.commands;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.vda.Partition;
import com.pelravex.vda.RaidGroup;

import java.io.IOException;

public final class CapacityPartitionCommand implements PartitionCommand
{
    private static final CapacityFormat CAPACITY_FORMAT =
            CapacityFormat.getInstance();
    
    /**
     * The caller's value. execute shadows it with an adjusted local of the same name, and the
     * descriptions always print this unadjusted field.
     */
    private final Number desiredSize;
    private final int partitionIndex;
    
    public CapacityPartitionCommand(int partitionIndex, Number capacity)
    {
        this.partitionIndex = partitionIndex;
        desiredSize = capacity;
    }
    
    @Override
    public void execute(RaidGroup raidGroup)
        throws IOException
    {
        Partition p = raidGroup.getPartitions().get(partitionIndex);
        final RaidGroup.Attributes attrs = raidGroup.getAttributes();
        long partCapacity = p.getCapacity().longValue();
        final long grpCapacity = attrs.getCapacity().longValue();

        // Make desiredSize a multiple of the block size.
        long blockAlignMask = ~(attrs.getBlockSize() - 1L);
        long desiredSize = this.desiredSize.longValue() & blockAlignMask;
        // A request under one block rounds to zero and is raised to one block. This also keeps the
        // division and modulo below from dividing by zero.
        if( desiredSize == 0 )
            desiredSize = attrs.getBlockSize();

        // Perform some minor magic if the partitions will
        // end up with about the same capacity.
        long slop  = grpCapacity %  desiredSize;
        // Example with a 100 block size, a group of 10000 and a request of 3200: slop is 400,
        // count is 3, and extra is 133 masked to 100.
        long count = grpCapacity /  desiredSize;
        // When the size exceeds the group capacity, count is zero and no extra is added.
        long extra = count > 0 ? ( slop / count ) & blockAlignMask : 0;

        // Extra is added only if it stays under 10 percent of the size and the leftover is under a
        // quarter of it. In the example, 320 > 100 and 0.125 < 0.25, so the size becomes 3300 and
        // three pieces cover 9900.
        if(    ( desiredSize * 0.1  ) >  extra
            && ( slop / (double)desiredSize ) < 0.25 )
            desiredSize += extra;

        // Splits continue on the partition returned by each split. They stop once it is no larger
        // than the size, or once its start plus the size would reach the group capacity.
        while( (partCapacity > desiredSize)
               && (grpCapacity > p.getStartOffset().longValue() + desiredSize) )
        {
            p = raidGroup.getManager().splitPartition(p, desiredSize);
            partCapacity = p.getCapacity().longValue();
        }
    }
    
    @Override
    public String getBriefDescription()
    {
        return "Split by capacity " + CAPACITY_FORMAT.format(desiredSize);
    }
    
    public Number getCapacity()
    {
        return desiredSize;
    }
    
    @Override
    public String getDescription()
    {
        return String.format("Split partition at index %d by a maximum capacity of %s.",
                             partitionIndex,
                             CAPACITY_FORMAT.format(desiredSize));
    }
    
    @Override
    public int getPartitionIndex()
    {
        return partitionIndex;
    }
}
