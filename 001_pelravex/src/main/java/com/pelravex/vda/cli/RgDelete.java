package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * Deletes a raid group or all raid groups.
 */
public class RgDelete extends Command implements RaidGroupCommand {

  private final String string;
  protected final String group;
  protected final boolean force;

  /**
   * @param group The name of the group to delete, or <tt>null</tt> to
   *    delete all groups.
   * @param force <tt>true</tt> if the <tt>force</tt> keyword should be used;
   *    otherwise, <tt>false</tt>.
   */
  protected RgDelete(String group, boolean force) {
    // A null group deletes all groups with ALL, and getGroupName then returns null. An example is
    // RGDelete "g1" FORCE.
    this.group = group;
    this.force = force;

    final StringBuilder str = new StringBuilder(100);
    str.append("RGDelete ");
    if (group != null) {
      str.append('"').append(group).append('"');
    } else {
      str.append("ALL");
    }
    if (force) {
      str.append(" FORCE");
    }
    string = str.toString();
  }

  @Override public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.rgDelete(this);
  }

  @Override public String getGroupName() {
    return group;
  }

  @Override public String toString() {
    return string;
  }
}
