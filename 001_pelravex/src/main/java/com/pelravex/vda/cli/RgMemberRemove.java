/*
 * Builds the command that removes one member, by index, from a named group, and dispatches it to
 * the CLI's rgMemberRemove handler.
 */
package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * Removes the given member from the specified RAID group.
 */
public class RgMemberRemove extends Command implements RaidGroupCommand {

  private final String string;
  protected final String group;

  protected RgMemberRemove(String group, int member) {
    // A null group or a negative member throws before any field is set; member 0 is accepted, and
    // -1 throws with the group named in the message.
    if (group == null) {
      throw new IllegalArgumentException("No group name specified");
    } else if (member < 0) {
      throw new IllegalArgumentException("Invalid member for \""
          + group + "\": " + member);
    }
    final StringBuilder str = new StringBuilder(100);
    // The quoted group is followed by the member after a space: group g1 with member 3 gives
    // RGMemberRemove "g1" 3.
    str.append("RGMemberRemove \"").append(group).append("\" ");
    str.append(member);
    this.group = group;
    string = str.toString();
  }

  @Override public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.rgMemberRemove(this);
  }

  @Override public String getGroupName() {
    return group;
  }

  @Override public String toString() {
    return string;
  }
}
