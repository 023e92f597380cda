package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * RG Commit applies the pending changes to the given RAID group, or to all
 * groups when no group is given, optionally with the INIT parameter.
 */
public class RgCommit extends Command implements RaidGroupCommand {

  private final String string;
  private final String group;

  /**
   * A null group commits every group with ALL, and getGroupName then returns null. INIT is
   * appended last.
   */
  protected RgCommit(String group, boolean init) {
    this.group = group;
    final StringBuilder str = new StringBuilder(100);
    str.append("RGCommit ");
    if (group == null) {
      str.append("ALL");
    } else {
      str.append('"').append(group).append('"');
    }
    if (init) {
      str.append(" INIT");
    }
    string = str.toString();
  }

  @Override public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.rgCommit(this);
  }

  @Override public String getGroupName() {
    return group;
  }

  @Override public String toString() {
    return string;
  }
}
