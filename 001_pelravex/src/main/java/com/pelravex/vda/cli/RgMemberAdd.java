package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * Adds the given Block IDs as members of the specified RAID group, or all
 * available devices when none are given.
 */
public class RgMemberAdd extends Command implements RaidGroupCommand {

  protected final String group;
  private final String string;

  /**
   * @param blkdevs An array containing up to 10 Block IDs.
   */
  protected RgMemberAdd(String group, int... blkdevs) {
    if (group == null) {
      throw new IllegalArgumentException("No group name specified");
    }
    this.group = group;

    final StringBuilder str = new StringBuilder(100);
    str.append("RgMemberAdd ").append('"').append(group).append('"');
    // A null or empty array writes ALL instead of device numbers.
    if (blkdevs != null && blkdevs.length != 0) {
      // More than ten devices throws. Up to ten are written in the given order, e.g. RgMemberAdd
      // "g1" 3 4.
      if (blkdevs.length > 10) {
        throw new IllegalArgumentException("At most, 10 devices may be "
            + "specified");
      }
      for (int dev : blkdevs) {
        str.append(' ').append(dev);
      }
    } else {
      str.append(" ALL");
    }
    string = str.toString();
  }

  @Override public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.rgMemberAdd(this);
  }

  @Override public String getGroupName() {
    return group;
  }

  @Override public String toString() {
    return string;
  }
}
