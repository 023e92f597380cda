package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * The PartitionSplit command divides an existing partition of a group into
 * 2 to 128 smaller partitions. The partition index can be obtained with the
 * PartitionDisplay command.
 */
public class PartitionSplit extends Command implements RaidGroupCommand {

  private final String string;
  protected final String group;

  /**
   * Same bounds as PartitionMerge: a non-negative index and a count of 2 to 128. The group cannot
   * be null.
   */
  protected PartitionSplit(String group, int partIdx, int count) {
    if (group == null) {
      throw new IllegalArgumentException("No group specified");
    } else if (partIdx < 0) {
      throw new IllegalArgumentException("Invalid partition: " + partIdx);
    } else if (count < 2 || count > 128) {
      throw new IllegalArgumentException("Unsupported partition count: "
          + count);
    }
    this.group = group;
    {
      final StringBuilder str = new StringBuilder(100);
      // Produces e.g. PartitionSplit "g" 0 4 to split partition 0 into four. The string is fixed
      // at construction.
      str.append("PartitionSplit \"").append(group).append("\" ");
      str.append(partIdx);
      str.append(" ").append(count);
      string = str.toString();
    }
  }

  @Override
  public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.partitionSplit(this);
  }

  public String getGroupName() {
    return group;
  }

  @Override
  public String toString() {
    return string;
  }
}
