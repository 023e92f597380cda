/*
 * Builds the command that halts an erase on one named group and dispatches it to the CLI's
 * rgHaltErase handler.
 */
package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * Halts an erase of the specified RAID group.
 */
public class RgHaltErase extends Command implements RaidGroupCommand {

  private final String string;
  protected final String group;

  protected RgHaltErase(String group) {
    // A null group throws here, so the group field is always set.
    if (group == null) {
      throw new IllegalArgumentException("No group name specified");
    }
    final StringBuilder str = new StringBuilder(100);
    // Quoting keeps a name with spaces as one argument; group g1 gives RGHaltErase "g1".
    str.append("RGHaltErase \"").append(group).append('"');
    this.group = group;
    string = str.toString();
  }

  @Override public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.rgHaltErase(this);
  }

  @Override public String getGroupName() {
    return group;
  }

  @Override public String toString() {
    return string;
  }
}
