/*
 * Builds the erase command for one named group, such as RGErase "g1", and dispatches it to the
 * CLI's rgErase handler.
 */
package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * Initiates an erase of the specified RAID group.
 */
public class RgErase extends Command implements RaidGroupCommand {

  private final String string;
  protected final String group;

  protected RgErase(String group) {
    // A null group throws before any field is set, so getGroupName never returns null.
    if (group == null) {
      throw new IllegalArgumentException("No group name specified");
    }
    final StringBuilder str = new StringBuilder(100);
    str.append("RGErase \"").append(group).append('"');
    this.group = group;
    string = str.toString();
  }

  @Override public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.rgErase(this);
  }

  @Override public String getGroupName() {
    return group;
  }

  @Override public String toString() {
    return string;
  }
}
