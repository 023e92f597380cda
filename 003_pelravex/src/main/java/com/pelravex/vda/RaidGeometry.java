package com.pelravex.vda;

import java.util.List;

/**
 * Describes the geometry parameters of a RAID group, either for a group that
 * is yet to be created or for a modification of an existing group.
 */
public final class RaidGeometry {

  /**
   * Null for new geometries; only the modification constructor sets it.
   */
  private final RaidGroup.Type expansion;

  /**
   * The total usable capacity.
   */
  private final long capacity;

  /**
   * Geometry definition properties. The values are stored directly instead of
   * referring to a RaidGroup instance so that a geometry can exist without one.
   */
  protected final RaidGroup.Type type;

  /**
   * The new member devices to be included in the RAID group.
   */
  protected final List<BlockDevice> newMembers;

  /**
   * The number of member devices currently included in the RAID group plus any
   * new member devices specified for inclusion.
   */
  protected final int memberTotal;

  protected final int blockSize;

  protected final int interleave;

  protected final int mirrorWidth;

  protected final int stripeWidth;

  protected final int spanDepth;

  protected final int overProvision;

  /**
   * Constructs a new RaidGeometry instance representing a <i>new</i> RAID
   * definition.
   */
  RaidGeometry(RaidGroup.Type type, List<BlockDevice> newMembers,
               int blockSize, int interleave, int mirrorWidth, int stripeWidth,
               int spanDepth, int overProvision, long capacity) {
    this.type = type;
    this.newMembers = newMembers;
    this.memberTotal = newMembers.size();
    this.blockSize = blockSize;
    this.interleave = interleave;
    this.mirrorWidth = mirrorWidth;
    this.stripeWidth = stripeWidth;
    this.spanDepth = spanDepth;
    this.overProvision = overProvision;
    this.capacity = capacity;
    this.expansion = null;
  }

  /**
   * Constructs a new RaidGeometry instance representing a modified RAID
   * definition. Block size, interleave and overprovision are taken from the
   * existing group.
   */
  RaidGeometry(RaidGroup group, RaidGroup.Type type,
      List<BlockDevice> newMembers, int mirrorWidth, int stripeWidth,
      int spanDepth, long capacity, RaidGroup.Type expansion) {
    RaidGroup.Attributes attrs = group.getAttributes();
    this.type = type;
    this.newMembers = newMembers;
    this.memberTotal = newMembers.size() + group.getMembers().size();
    this.blockSize = attrs.getBlockSize();
    this.interleave = attrs.getInterleave();
    this.mirrorWidth = mirrorWidth;
    this.stripeWidth = stripeWidth;
    this.spanDepth = spanDepth;
    this.overProvision = attrs.getOverprovision();
    this.capacity = capacity;
    this.expansion = expansion;
  }

  public long getCapacity() {
    return capacity;
  }

  public boolean isSsdMedia() {
    // Media is judged from the first new member only, so this is false when no members are added,
    // even for an existing SSD group.
    if (!newMembers.isEmpty()) {
      return newMembers.get(0).isSsd();
    }
    return false;
  }

  public int getOverProvision() {
    return overProvision;
  }

  public final RaidGroup.Type getType() {
    return type;
  }

  public final int getBlockSize() {
    return blockSize;
  }

  public final int getInterleave() {
    return interleave;
  }

  public final int getMirrorCount() {
    // The count excludes the primary copy, so width 2 gives 1 mirror.
    return mirrorWidth - 1;
  }

  public final int getMirrorWidth() {
    return mirrorWidth;
  }

  public final int getStripeWidth() {
    return stripeWidth;
  }

  public final int getSpanDepth() {
    return spanDepth;
  }

  public List<BlockDevice> getNewMembers() {
    return newMembers;
  }

  /**
   * The number of data members per span multiplied by the interleave.
   * 
   * @return the width of one data interval across the data members of a span
   */
  public final int getDataIntervalWidth() {
    // For example, RAID5 with 8 members in 2 spans has 6 data members, 3 per span; with interleave
    // 128 the width is 384.
    return getDataIntervalCount() * interleave;
  }

  public RaidGroup.Type getExpansionMode() {
    return expansion;
  }

  private int getDataIntervalCount() {
    int count = getDataMemberCount(type, memberTotal, mirrorWidth, spanDepth);
    // Divides by zero if spanDepth is 0.
    return count / spanDepth;
  }

  static int getDataMemberCount(RaidGroup.Type type, int memberTotal,
      int mirrorWidth, int spanDepth) {
    int parity = 0;
    switch (type) {
      case JBOD:
      case RAID0:
        return memberTotal;
      case RAID1:
      case RAID10:
        // Integer division, so 5 members at width 2 count as 2.
        return memberTotal / mirrorWidth;
      case DVRAID:
      case RAID4:
      case RAID5:
        parity = spanDepth * 1;
        // One parity member per span. Fewer members than parity yields 0, never a negative count.
        return (memberTotal >= parity) ? (memberTotal - parity) : 0;
      case RAID6:
        // Two parity members per span. For example, RAID6 with 10 members in 2 spans has 6 data
        // members.
        parity = spanDepth * 2;
        return (memberTotal >= parity) ? (memberTotal - parity) : 0;
      default:
        throw new IllegalArgumentException("Unsupported type: " + type);
    }
  }

}
