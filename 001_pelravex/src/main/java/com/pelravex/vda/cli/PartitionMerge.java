package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * The PartitionMerge command re-combines partitions of a group into one
 * partition: either all partitions, or a count of 2 to 128 partitions
 * starting at the given partition index.
 */
public class PartitionMerge extends Command implements RaidGroupCommand {

  private final String string;
  private final String group;

  /**
   * Merges every partition of the group, written with the ALL keyword instead of an index and
   * count.
   */
  protected PartitionMerge(String group) {
    if (group == null) {
      throw new IllegalArgumentException("Unspecified group");
    }
    this.group = group;
    string = "PartitionMerge \"" + group + "\" ALL";
  }

  /**
   * The count must be 2 to 128 and the index non-negative, e.g. index 3 with count 4 gives
   * PartitionMerge "g" 3 4.
   */
  PartitionMerge(String group, int partIdx, int count) {
    if (group == null) {
      throw new IllegalArgumentException("Unspecified group");
    } else if (partIdx < 0) {
      throw new IllegalArgumentException("Bad partition index: " + partIdx);
    } else if (count < 2 || count > 128) {
      throw new IllegalArgumentException("Bad partition count: " + count);
    }
    this.group = group;
    string = "PartitionMerge \"" + group + "\" " + partIdx + " " + count;
  }

  @Override
  public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.partitionMerge(this);
  }

  public String getGroupName() {
    return group;
  }

  @Override
  public String toString() {
    return string;
  }
}
