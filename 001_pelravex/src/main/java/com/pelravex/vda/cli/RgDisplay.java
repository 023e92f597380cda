package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * Displays information about the given RAID group, or about all groups when
 * no group is given. Only the binary form of this command is supported.
 */
public class RgDisplay extends Command implements RaidGroupCommand {

  protected final String group;
  protected final String string;

  /**
   * A null group writes ALL to display every group, and getGroupName then returns null.
   */
  protected RgDisplay(String group) {
    this.group = group;
    final StringBuilder str = new StringBuilder(100);
    str.append("RGDisplay ");
    if (group == null) {
      str.append("ALL");
    } else {
      str.append('"').append(group).append('"');
    }
    string = str.toString();
  }

  @Override public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.rgDisplay(this);
  }

  /**
   * Throws so the text response is never parsed and only the binary form is used.
   */
  @Override protected Response createResponse(String response) {
    throw new UnsupportedOperationException("Only the binary form of "
        + "this command is supported");
  }

  @Override public String getGroupName() {
    return group;
  }

  @Override public String toString() {
    return string;
  }
}
