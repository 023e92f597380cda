package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * The RgAddStorage command prepares an existing RAID group for added storage
 * using the given expansion mode. Up to 10 Block IDs may be given, and with
 * devices given the storage may be committed at once.
 */
public class RgAddStorage extends Command implements RaidGroupCommand {

  protected final String group;
  protected final ExpansionMode mode;
  protected final int[] blkdevs;
  protected final boolean commit;
  private final String string;

  /**
   * @param blkdevs An array containing up to 10 Block IDs.
   */
  protected RgAddStorage(String group, ExpansionMode mode, boolean commit,
      int... blkdevs) {
    // COMMIT needs at least one device. A null or empty array is allowed only without commit.
    if (group == null) {
      throw new IllegalArgumentException("No group specified");
    } else if (commit && (blkdevs == null || blkdevs.length == 0)) {
      throw new IllegalArgumentException("Commit specified without any "
          + "devices");
    }
    this.group = group;
    this.mode = mode;
    // The array is kept as given, not copied, and the command string below is built from its
    // contents at this moment.
    this.blkdevs = blkdevs;
    this.commit = commit;

    final StringBuilder str = new StringBuilder(100);
    str.append("RGAddStorage \"").append(group).append("\" ");
    str.append(mode.toCliValue());
    if (blkdevs != null) {
      // More than ten devices throws here, so no instance with a longer array is ever returned.
      if (blkdevs.length > 10) {
        throw new IllegalArgumentException("At most, 10 devices may be "
            + "specified");
      }
      for (int dev : blkdevs) {
        str.append(' ').append(dev);
      }
      if (commit) {
        str.append(" COMMIT");
      }
    }
    string = str.toString();
  }

  @Override public Response execute(CLI cli) throws IOException,
      ExternalModificationException {
    return cli.rgAddStorage(this);
  }

  @Override public String getGroupName() {
    return group;
  }

  @Override public String toString() {
    return string;
  }
}
