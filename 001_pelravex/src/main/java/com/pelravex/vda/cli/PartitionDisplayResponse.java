package com.pelravex.vda.cli;

public interface PartitionDisplayResponse extends Response {

  int getPartitionCount();

  /**
   * Gets the group name corresponding to the partition at the given index.
   * @param index An index with a non-negative value less than
   *   {@code getPartitionCount()}.
   * @return The group name corresponding to the partition at the given index.
   */
  String getGroupName(int index);

  /**
   * The partition's index within its group, as taken by Partition, PartitionSplit and
   * PartitionMerge.
   */
  int getPartitionIndex(int index);

  Number getBlockSize(int index);

  Number getPartSize(int index);

  Number getStartLBA(int index);
}
