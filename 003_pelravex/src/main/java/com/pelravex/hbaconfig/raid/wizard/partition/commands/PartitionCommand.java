package com.pelravex.hbaconfig.raid.wizard.partition.commands;

import com.pelravex.vda.RaidGroup;

import java.io.IOException;

/**
 * A change of the partitions of a RAID Group, made on one of its partitions (by index).
 */
public interface PartitionCommand
{
    /**
     * Applies the change to the given group.
     */
    void execute(RaidGroup raidGroup) throws IOException;

    /** A short text for summaries, e.g. "Single". */
    String getBriefDescription();

    /** A sentence that describes the change. */
    String getDescription();

    /** The index of the partition the change is made on. */
    int getPartitionIndex();
}
