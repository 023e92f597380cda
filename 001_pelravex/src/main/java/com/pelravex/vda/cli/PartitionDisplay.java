package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * The PartitionDisplay command returns the partition table for the specified
 * group, if specified, or for all existing groups.
 * <p>
 * The PartitionSplit command may be used to divide a partition and the
 * PartitionMerge command may be used to recombine partitions.
 */
public class PartitionDisplay extends Command implements RaidGroupCommand {

  protected final String group;
  protected final String string;

  /**
   * A null group adds no argument, which asks for every group, and getGroupName then returns null.
   */
  protected PartitionDisplay(String group) {
    this.group = group;
    {
      final StringBuilder str = new StringBuilder(100);
      str.append("PartitionDisplay");
      if (group != null) {
        str.append(" \"").append(group).append("\"");
      }
      string = str.toString();
    }
  }

  @Override
  public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.partitionDisplay(this);
  }

  /**
   * Throws so that the text form is never parsed for this command and only the binary response is
   * used.
   */
  @Override
  protected Response createResponse(String response) {
    throw new UnsupportedOperationException("Only the binary form of "
        + "this command is supported");
  }

  public String getGroupName() {
    return group;
  }

  @Override
  public String toString() {
    return string;
  }
}
