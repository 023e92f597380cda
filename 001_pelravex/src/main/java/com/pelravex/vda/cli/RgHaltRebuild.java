package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * Halts a rebuild in the specified RAID group, either of the given member
 * or, with a member of -1, of the whole group.
 */
public class RgHaltRebuild extends Command implements RaidGroupCommand {

  private final String string;
  protected final String group;

  protected RgHaltRebuild(String group, int member) {
    if (group == null) {
      throw new IllegalArgumentException("No group name specified");
    } else if (member < -1) {
      throw new IllegalArgumentException("Invalid member on \""
          + group + "\": " + member);
    }
    final StringBuilder str = new StringBuilder(100);
    str.append("RGHaltRebuild \"").append(group).append('"');
    // e.g. member 2 gives RGHaltRebuild "g1" 2, while member -1 gives just RGHaltRebuild "g1".
    if (member != -1) {
      str.append(' ').append(member);
    }
    this.group = group;
    string = str.toString();
  }

  @Override public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.rgHaltRebuild(this);
  }

  @Override public String getGroupName() {
    return group;
  }

  @Override public String toString() {
    return string;
  }
}
