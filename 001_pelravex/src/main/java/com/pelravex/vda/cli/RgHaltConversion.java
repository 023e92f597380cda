/*
 * Builds the command that halts a conversion on one named group and dispatches it to the CLI's
 * rgHaltConversion handler.
 */
package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * Halts the conversion of the specified RAID group.
 */
public class RgHaltConversion extends Command implements
    RaidGroupCommand {

  private final String string;
  protected final String group;

  protected RgHaltConversion(String group) {
    if (group == null) {
      // A null group throws here, so the group field is always set.
      throw new IllegalArgumentException("No group name specified");
    }
    final StringBuilder str = new StringBuilder(100);
    // Quoting keeps a name with spaces as one argument; group g1 gives RGHaltConversion "g1".
    str.append("RGHaltConversion \"").append(group).append('"');
    this.group = group;
    string = str.toString();
  }

  @Override public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.rgHaltConversion(this);
  }

  @Override public String getGroupName() {
    return group;
  }

  @Override public String toString() {
    return string;
  }
}
