package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * The Partition command sets the capacity of the partition at the given
 * index of a group. The partition index can be obtained with the
 * PartitionDisplay command.
 */
public class Partition extends Command implements RaidGroupCommand {

  private final String string;
  private final String group;

  /**
   * Rejects a null group, a negative index and a non-positive capacity. A null unit fails with
   * NullPointerException when the string is built.
   */
  protected Partition(String group, int partIdx, long capacity,
      SizeUnit unit) {
    if (group == null) {
      throw new IllegalArgumentException("No group specified");
    } else if (partIdx < 0) {
      throw new IllegalArgumentException("Bad partition index: " + partIdx);
    } else if (capacity <= 0) {
      throw new IllegalArgumentException("Bad capacity: " + capacity);
    }
    this.group = group;
    {
      final StringBuilder str = new StringBuilder(100);
      // The group is quoted, then come index, capacity and unit, e.g. Partition "g1" 2 500
      // followed by the unit's command line value.
      str.append("Partition \"").append(group).append("\" ");
      str.append(partIdx).append(' ').append(capacity).append(' ');
      str.append(unit.toCliValue());
      string = str.toString();
    }
  }

  @Override
  public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.partition(this);
  }

  public String getGroupName() {
    return group;
  }

  @Override
  public String toString() {
    return string;
  }
}
