/*
 * Validates and builds the RAID group creation command. It stores the group, type, interleave and
 * block size, renders them as command text, and execute passes the command to the CLI's rgCreate
 * handler.
 */
package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * Creates a RAID group with an alphanumeric name.
 */
public class RgCreate extends Command implements RaidGroupCommand {

  protected final String group;
  protected final String string;
  protected final RaidType type;
  protected final int interleave;
  protected final int blockSize;

  /**
   * An interleave of 0 leaves it out of the text, and a block size of 0 becomes 512.
   */
  protected RgCreate(String group, RaidType type) {
    this(group, type, 0, 0);
  }

  protected RgCreate(String group, RaidType type, int interleave,
      int blockSize) {
    if (group == null) {
      throw new IllegalArgumentException("No group name specified");
    } else if (group.indexOf(' ') != -1) {
      throw new IllegalArgumentException("Group name cannot have spaces");
    } else {
      // isLetterOrDigit rejects spaces as well, so the space check only gives a clearer message;
      // an empty name passes both checks.
      for (char c : group.toCharArray()) {
        if (!Character.isLetterOrDigit(c)) {
          throw new IllegalArgumentException("Group name must be alpha "
              + "numeric");
        }
      }
    }
    if (interleave < 0) {
      throw new IllegalArgumentException("Invalid interleave: " + interleave);
    } else if (blockSize < 0) {
      throw new IllegalArgumentException("Invalid block size: " + blockSize);
    } else if (blockSize == 0) {
      // A block size of zero defaults to 512, which also keeps the divisor of the later division
      // nonzero.
      blockSize = 512;
    }
    this.group = group;
    this.type = type;
    this.interleave = interleave;
    this.blockSize = blockSize;

    final StringBuilder str = new StringBuilder(100);
    // The name is left unquoted because validation allows no spaces or quotes in it.
    str.append("RGCreate ").append(group);
    str.append(" ").append(type.toCliValue());
    if (interleave != 0) {
      // The interleave is sent in blocks by integer division: 65536 with block size 512 gives 128,
      // and 1000 gives 1.
      str.append(' ').append(interleave / blockSize);
    }
    string = str.toString();
  }

  @Override public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.rgCreate(this);
  }

  @Override public String getGroupName() {
    return group;
  }

  /**
   * Returns the interleave as given, not the block count written into the text.
   */
  public int getInterleave() {
    return interleave;
  }

  @Override public String toString() {
    return string;
  }
}
