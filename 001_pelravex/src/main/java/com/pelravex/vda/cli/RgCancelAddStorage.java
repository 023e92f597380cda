/*
 * Builds the command that cancels pending added storage for one named group and hands it to the
 * CLI's rgCancelAddStorage handler.
 */
package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * The RgCancelAddStorage command cancels a previous RGAddStorage command on
 * the given group.
 */
public class RgCancelAddStorage extends Command implements
    RaidGroupCommand {

  protected final String group;
  private final String string;

  protected RgCancelAddStorage(String group) {
    // A null group is rejected before any field is set, so getGroupName never returns null.
    if (group == null) {
      throw new IllegalArgumentException("No group name specified");
    }
    final StringBuilder str = new StringBuilder(100);
    // The group is quoted so a name with spaces stays one argument; group g1 gives
    // RGCancelAddStorage "g1".
    str.append("RGCancelAddStorage \"").append(group).append('"');
    this.group = group;
    string = str.toString();
  }

  @Override public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.rgCancelAddStorage(this);
  }

  @Override public String getGroupName() {
    return group;
  }

  @Override public String toString() {
    return string;
  }
}
