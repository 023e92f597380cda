package com.pelravex.vda.cli;

/**
 * The member index is bounded by getMemberCount for the same group row.
 */
public interface RgDisplayWithDeviceIDResponse extends RgDisplayResponse {

  /**
   * Gets the number of BlockIDs reported for the group at the given index.
   * @param group An integer with a non-negative value less than
   *   {@link #getGroupCount()}.
   * @return The number of BlockIDs owned by the group.
   */
  int getMemberCount(int group);

  /**
   * Gets the BlockID of the given member of the given group.
   * @param group An integer with a non-negative value less than
   *   {@link #getGroupCount()}.
   * @param member An integer with a non-negative value less than
   *   {@link #getMemberCount(int)}.
   * @return The BlockID of the member.
   */
  int getMemberBlockID(int group, int member);
}
