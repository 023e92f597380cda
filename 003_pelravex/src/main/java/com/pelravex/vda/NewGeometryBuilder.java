/*
 * Builds and checks a RaidGeometry for a group that does not yet exist, starting from the defaults
 * in RaidManager.Parameters. There are no existing members, so capacity and limits depend only on
 * the chosen devices and dimensions. toGeometry validates, then passes every value, including
 * block size, interleave and over-provision, to the constructor for new geometries.
 */
package com.pelravex.vda;

/**
 * A {@link RaidGeometryBuilder} for a <i>new</i> geometry definition.
 */
public final class NewGeometryBuilder extends RaidGeometryBuilder {

  NewGeometryBuilder(RaidManager.Parameters parameters, boolean ssd) {
    super(parameters, ssd);
  }

  @Override
  public NewGeometryBuilder resetType() {
    type = defaults.getDefaultType();
    return this;
  }

  @Override
  public NewGeometryBuilder resetInterleave() {
    interleave = defaults.getDefaultInterleave(type).intValue();
    return this;
  }

  @Override
  public NewGeometryBuilder resetMirrorCount() {
    mirrorWidth = type.getMinMirrorDimension();
    return this;
  }

  @Override
  public NewGeometryBuilder resetOverProvision() {
    overProvision = defaults.getDefaultOverprovision();
    return this;
  }

  @Override
  public long getProposedCapacity() {
    BlockDevice dev = getSmallestMember();
    // With no devices chosen the capacity is 0; otherwise the smallest device bounds every member,
    // e.g. RAID5 with span 1 over 3 devices gives 2 times its usable size.
    if (dev == null) return 0;
    long usable = super.getUsableMemberSize(dev);
    int data = RaidGeometry.getDataMemberCount(type, newMembers.size(),
                                               mirrorWidth, spanDepth);
    return usable * data;
  }

  @Override
  public long getMinMemberSize() {
    // There is no existing per-member area to match, so only reserved space is required.
    return reservedDiskSpace;
  }

  @Override
  public int getMinMemberCount() {
    // Non-mirrored types use the type's minimum mirror dimension instead of the current width.
    int dim = (type.isMirrored()) ? mirrorWidth : type.getMinMirrorDimension();
    return type.getMinStripeDimension() * dim;
  }

  @Override
  public int getMaxMemberCount() {
    return getAbsoluteMaxMemberCount();
  }

  @Override
  public int getMinAdditionalMembers() {
    int integral = getIntegralMemberCount();
    int rem = newMembers.size() % integral;
    int val = (rem != 0) ? (integral - rem) : 0;
    // E.g. RAID10 with width 2 and 3 new members needs 1 more to finish a mirror set, and never
    // fewer than the count still missing to reach getMinMemberCount.
    return Math.max(val, getMinMemberCount() - newMembers.size());
  }

  @Override
  public int getMinMirrorCount() {
    return type.getMinMirrorDimension() - 1;
  }

  @Override
  public int getMaxMirrorCount() {
    // In RAID1 every member beyond the first can be a copy.
    return (type == RaidGroup.Type.RAID1) ? getMaxMemberCount() - 1
        : getMinMirrorCount();
  }

  @Override
  protected int getIntegralMemberCount() {
    // Mirrored types grow by whole mirror sets, others one device at a time; any other type
    // throws.
    switch (type) {
      case RAID1:
      case RAID10:
        return mirrorWidth;
      case JBOD:
        return 1;
      case RAID0:
      case DVRAID:
      case RAID4:
      case RAID5:
      case RAID6:
        return 1;
      default:
        throw new IllegalArgumentException("Unsupported type: " + type);
    }
  }

  @Override
  protected int getCurrentMemberCount() {
    return 0;
  }

  @Override
  public RaidGeometry toGeometry() throws RaidGeometryException {
    validateGeometry();
    return new RaidGeometry(type, getNewMemberDevices(), getBlockSize(),
      interleave, mirrorWidth, stripeWidth, spanDepth, overProvision,
      getProposedCapacity());
  }

  private BlockDevice getSmallestMember() {
    if (newMembers.isEmpty()) return null;
    BlockDevice smallest = null;
    for (BlockDevice bd: newMembers) {
      long size = bd.getCapacity().longValue();
      // Raw capacities are compared, and strict greater-than keeps the first of equal-sized
      // devices.
      if (smallest == null || smallest.getCapacity().longValue() > size) {
        smallest = bd;
      }
    }
    return smallest;
  }

}
