package com.pelravex.vda.cli;

/**
 * Each accessor takes a group row index from 0 to getGroupCount() - 1.
 */
public interface RgDisplayResponse extends Response {

  /**
   * Gets the number of groups in the response.
   * @return The number of rows in this response.
   */
  int getGroupCount();

  /**
   * Gets the group name corresponding to the element at the given index.
   * @param index An index with a non-negative value less than
   *   {@code getGroupCount()}.
   * @return The group name corresponding to the element at the given index.
   */
  String getGroupName(int index);

  RaidType getType(int index);

  /**
   * Gets the interleave of the group at the given index.
   * @param index An integer with a non-negative value less than
   *   {@link #getGroupCount()}.
   * @return The interleave of the group.
   */
  int getInterleave(int index);

  /**
   * Gets the capacity of the group at the given index.
   * @param index An integer with a non-negative value less than
   *   {@link #getGroupCount()}.
   * @return The capacity of the group.
   */
  Number getCapacity(int index);

  /**
   * Gets the block size of the group at the given index.
   * @param index An integer with a non-negative value less than
   *   {@link #getGroupCount()}.
   * @return The block size of the group.
   */
  int getBlockSize(int index);

  /**
   * Gets the total number of members in the group at the given index.
   * @param index an integer with a non-negative value less than
   *   {@link #getGroupCount()}.
   * @return The total number of members in the group.
   */
  int getMemberCount(int index);

  GroupStatus getStatus(int index);
}
