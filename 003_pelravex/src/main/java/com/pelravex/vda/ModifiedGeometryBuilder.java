/*
 * Builds and checks a RaidGeometry for changing an existing RaidGroup. Each reset restores a value
 * from the group's current attributes. The checks reject any change to sector size, interleave or
 * over-provisioning, and any type change not among the migration paths that parameters lists for
 * the group. The per-member area, computed once from the group's capacity, drives the proposed
 * capacity, the minimum drive size and the device check. getExpansionMode maps the current and
 * requested types to the dimension being grown, and the member-count limits and step sizes follow
 * from it. toGeometry validates first, then packages the group, the requested type, the new
 * members, the dimensions and that mode.
 */
package com.pelravex.vda;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.Format;

/**
 * A {@link RaidGeometryBuilder} for an existing group wherein some of the
 * group's geometry values are modifiable.
 */
public final class ModifiedGeometryBuilder extends RaidGeometryBuilder {

  /**
   * The group being modified; resets and checks read its attributes at call time, while
   * smallestMemberArea is fixed at construction.
   */
  private final RaidGroup group;

  /** The group's capacity divided by its number of data members. */
  private final long smallestMemberArea;

  ModifiedGeometryBuilder(RaidGroup group) {
    super(group);
    this.group = group;
    RaidGroup.Attributes attrs = group.getAttributes();
    int members = RaidGeometry.getDataMemberCount(attrs.getType(),
                                                  group.getMembers().size(),
                                                  attrs.getMirrorWidth(),
                                                  attrs.getSpanDepth());
    // Capacity is divided by data members only, so parity and mirror copies are excluded; e.g. a
    // RAID5 group of 4 members with span depth 1 and capacity 3000 has 3 data members and an area
    // of 1000, and integer division drops any remainder.
    smallestMemberArea = attrs.getCapacity().longValue() / members;
  }

  /**
   * Undo the modification to the group RAID type, returning it to its original
   * value.
   * 
   * @return the current builder to allow construction of a method <i>command
   *         chain</i>
   */
  @Override
  public ModifiedGeometryBuilder resetType() {
    type = group.getAttributes().getType();
    return this;
  }

  @Override
  protected void checkType(RaidGroup.Type type) throws RaidGeometryException {
    RaidGroup.Type current = group.getAttributes().getType();
    // Keeping the current type always passes; any other type must appear among the migration paths
    // allowed for this group.
    if (current == type) return;
    if (!parameters.getMigrationPaths(group).contains(type)) {
      throw new RaidGeometryException("The group \"" + group.getName() + "\""
          + " cannot be migrated from " + current + " to " + type);
    }
  }

  /**
   * Defer to the current RAID group sector size instead of the default
   * hardware-dependent sector size.
   * 
   * @return the current RAID group sector size.
   */
  @Override
  protected int getDefaultBlockSize() {
    return group.getAttributes().getBlockSize();
  }

  /**
   * Unsupported in ModifiedGeometryBuilder instances.
   * 
   * @throws RaidGeometryException
   *           upon any call to this method.
   */
  @Override
  protected final void checkBlockSize(int blockSize)
      throws RaidGeometryException {
    throw new RaidGeometryException("The sector size of a group"
        + " cannot be changed");
  }

  @Override
  public ModifiedGeometryBuilder resetInterleave() {
    interleave = group.getAttributes().getInterleave();
    return this;
  }

  /**
   * Unsupported in ModifiedGeometryBuilder instances.
   * 
   * @throws RaidGeometryException
   *           upon any call to this method.
   * @see #resetInterleave()
   */
  @Override
  protected final void checkInterleave(int interleave)
      throws RaidGeometryException {
    throw new RaidGeometryException("The interleave of a group"
        + " cannot be changed");
  }

  @Override
  public ModifiedGeometryBuilder resetMirrorCount() {
    mirrorWidth = group.getAttributes().getMirrorWidth();
    return this;
  }

  /**
   * In addition to the general checks, the mirror count of an existing group
   * may not be decreased.
   * 
   * @throws RaidGeometryException
   *           if mirrors is less than the group's current mirror count.
   */
  @Override
  protected void checkMirrorCount(int mirrors) throws RaidGeometryException {
    super.checkMirrorCount(mirrors);
    RaidGroup.Attributes attrs = group.getAttributes();
    // Mirror count is width minus one: a group of width 3 has count 2, so 1 is rejected while 2 or
    // more passes.
    if (attrs.getMirrorWidth() - 1 > mirrors) throw new RaidGeometryException(
        "The mirror count of a group cannot be decreased");
  }

  @Override
  public void checkDevice(BlockDevice dev) throws RaidGeometryException {
    super.checkDevice(dev);
    // The device's usable size must hold the per-member area the group already uses; the message
    // instead reports the raw size, adding back over-provisioning and reserved space, the same
    // value getMinMemberSize returns.
    long size = super.getUsableMemberSize(dev);
    if (smallestMemberArea > size) {
      size = getRawMemberSize(smallestMemberArea, overProvision)
          + reservedDiskSpace;
      throw new RaidGeometryException("The minimum drive size required"
          + " for \"" + group.getName() + "\" is "
          + (getCapacityFormatter().format(size)));
    }
    RaidGroup.Attributes attrs = group.getAttributes();
    // The device sector size may not exceed the group's and must divide it evenly: for a 4096
    // group, 512 passes, 8192 fails here and 1536 fails the next check.
    if (dev.getBlockSize() > attrs.getBlockSize()) {
      int sz = attrs.getBlockSize();
      throw new RaidGeometryException("The maximum sector size"
          + " for drives in \"" + group.getName() + "\"" + " is "
          + (getCapacityFormatter().format(sz)));
    }
    if (attrs.getBlockSize() % dev.getBlockSize() != 0) {
      int sz = attrs.getBlockSize();
      throw new RaidGeometryException("The sector size for drives in"
          + " \"" + group.getName() + "\"" + " must be a factor" + " of "
          + (getCapacityFormatter().format(sz)));
    }
  }

  @Override
  public ModifiedGeometryBuilder resetOverProvision() {
    overProvision = group.getAttributes().getOverprovision();
    return this;
  }

  /**
   * Unsupported in ModifiedGeometryBuilder instances.
   * 
   * @throws RaidGeometryException
   *           upon any call to this method.
   * @see #resetOverProvision()
   */
  @Override
  protected void checkOverProvision(int op) throws RaidGeometryException {
    throw new RaidGeometryException("The OverProvision of a group"
        + " cannot be changed");
  }

  @Override
  protected int getCurrentMemberCount() {
    return group.getMembers().size();
  }

  @Override
  public long getProposedCapacity() {
    // Outside mirror expansion each data member adds one per-member area; e.g. the 1000-area RAID5
    // group of 4 gaining 2 members has 5 data members and 5000. Adding mirror copies leaves
    // capacity unchanged, and a null mode takes the first branch.
    if (getExpansionMode() != RaidGroup.Type.RAID1) {
      int data = RaidGeometry.getDataMemberCount(type, group.getMembers().size()
          + newMembers.size(), mirrorWidth, spanDepth);
      return smallestMemberArea * data;
    } else return group.getAttributes().getCapacity().longValue();
  }

  @Override
  public long getMinMemberSize() {
    return getRawMemberSize(smallestMemberArea, overProvision)
        + reservedDiskSpace;
  }

  @Override
  public int getMinMemberCount() {
    RaidGroup.Attributes attrs = group.getAttributes();
    int stripe = attrs.getStripeWidth();
    int mirror = attrs.getMirrorWidth();
    int span = attrs.getSpanDepth();
    RaidGroup.Type mode = getExpansionMode();
    // Only the dimension being grown gains one step; e.g. a RAID0 group with stripe 4, mirror 1
    // and span 1 in RAID0 mode needs at least 5 members. With a null mode nothing grows and the
    // current product is returned.
    if (mode == RaidGroup.Type.RAID0) ++stripe;
    else if (mode == RaidGroup.Type.RAID1) ++mirror;
    else if (mode == RaidGroup.Type.JBOD) ++span;
    System.err.printf("The expansion mode is %s, stripe=%d," + " mirror=%d, span=%d%n", mode, stripe, mirror, span);
    return stripe * mirror * span;
  }

  @Override
  public int getMaxMemberCount() {
    // Raising the mirror width fixes the total at one integral set per mirror copy, e.g. width 3
    // over a span-by-stripe of 2 gives 6.
    if (mirrorWidth > group.getAttributes().getMirrorWidth()) {
      return mirrorWidth * getIntegralMemberCount();
    }
    int integral = getIntegralMemberCount();
    // The largest multiple of the integral member count that does not exceed
    // the absolute maximum member count.
    int maximum = super.getAbsoluteMaxMemberCount();
    // E.g. an absolute maximum of 32 with an integral count of 3 gives 30.
    return maximum - (maximum % integral);
  }

  @Override
  public int getMinAdditionalMembers() {
    int integral = getIntegralMemberCount();
    // When the mirror width is raised, this is the shortfall to the full mirrored total; e.g.
    // width 3, integral 2, 4 existing and no new members needs 2 more.
    if (type.isMirrored()
        && mirrorWidth > group.getAttributes().getMirrorWidth()) {
      int val = mirrorWidth * integral - newMembers.size()
          - group.getMembers().size();
      return val;
    }
    if (newMembers.size() != 0) {
      // Otherwise the total is rounded up to the next multiple of the integral count: integral 2
      // with 4 existing and 1 new needs 1 more, and with no new members a full step is required.
      int rem = (newMembers.size() + group.getMembers().size()) % integral;
      return (rem != 0) ? (integral - rem) : 0;
    }
    return integral;
  }

  @Override
  public int getMinMirrorCount() {
    return group.getAttributes().getMirrorWidth() - 1;
  }

  @Override
  public int getMaxMirrorCount() {
    // Only a RAID1 target can gain mirrors; for other types the minimum and maximum are both the
    // current count.
    if (type != RaidGroup.Type.RAID1) return getMinMirrorCount();
    RaidGroup.Attributes attrs = group.getAttributes();
    int mirrorSize = attrs.getSpanDepth() * attrs.getStripeWidth();
    // Each mirror copy takes span times stripe members, and one copy holds the primary data, hence
    // the minus one.
    return getMaxMemberCount() / mirrorSize - 1;
  }

  @Override
  protected int getIntegralMemberCount() {
    RaidGroup.Attributes attrs = group.getAttributes();
    RaidGroup.Type mode = getExpansionMode();
    // One step in the expansion dimension adds the product of the other two dimensions; e.g. in
    // RAID0 mode with mirror width 2 and span 1, each new stripe column needs 2 devices. A null
    // mode gives 1.
    if (mode == RaidGroup.Type.RAID1) return attrs.getSpanDepth()
        * attrs.getStripeWidth();

    if (mode == RaidGroup.Type.JBOD) return attrs.getMirrorWidth()
        * attrs.getStripeWidth();
    if (mode == RaidGroup.Type.RAID0) return attrs.getMirrorWidth()
        * attrs.getSpanDepth();
    return 1;
  }

  /**
   * RAID0 means the stripe grows, RAID1 the mirror and JBOD the span; any pair of types not listed
   * below yields null.
   */
  private RaidGroup.Type getExpansionMode() {
    RaidGroup.Attributes attrs = group.getAttributes();
    RaidGroup.Type current = attrs.getType();
    switch (current) {
      case JBOD:
        if (type == current) return RaidGroup.Type.JBOD;
        if (type == RaidGroup.Type.RAID0) return RaidGroup.Type.RAID0;
        if (type == RaidGroup.Type.RAID1) return RaidGroup.Type.RAID1;
        break;
      case RAID0:
        if (type == current) return RaidGroup.Type.RAID0;
        if (type == RaidGroup.Type.RAID10) return RaidGroup.Type.RAID1;
        break;
      case RAID1:
        // For an unchanged RAID1 type, mirrors grow only if the width was raised; otherwise
        // members are added as further spans.
        if (type == current) return (mirrorWidth > attrs.getMirrorWidth())
          ? RaidGroup.Type.RAID1 : RaidGroup.Type.JBOD;
        if (type == RaidGroup.Type.RAID10) return RaidGroup.Type.RAID0;
        break;
      case RAID4:
      case RAID5:
      case RAID6:
      case RAID10:
      case DVRAID:
        // These types grow only by widening the stripe while keeping their type; any type change
        // from them yields null.
        if (current == type) return RaidGroup.Type.RAID0;
    }
    return null;
  }

  @Override
  public RaidGeometry toGeometry() throws RaidGeometryException {
    // Validation runs first, so an invalid configuration throws before any geometry exists; that
    // RaidGeometry constructor takes block size, interleave and over-provision from the group.
    validateGeometry();
    return new RaidGeometry(group, type, getNewMemberDevices(), mirrorWidth,
      stripeWidth, spanDepth, getProposedCapacity(), getExpansionMode());
  }

  private Format getCapacityFormatter() {
    // The formatter is looked up by reflection on each call; lookup failures become the matching
    // linkage Error with the cause attached, and an exception from getInstance is rethrown as is
    // when unchecked or wrapped in UndeclaredThrowableException when checked.
    try {
      Class<?> cl = Class.forName("com.pelravex.hbaconfig.raid.CapacityFormat");
      return (Format) cl.getMethod("getInstance").invoke(null);
    } catch (ClassNotFoundException cnfe) {
      throw (Error) new NoClassDefFoundError().initCause(cnfe);
    } catch (NoSuchMethodException nsme) {
      throw (Error) new NoSuchMethodError().initCause(nsme);
    } catch (IllegalAccessException iae) {
      throw (Error) new IllegalAccessError().initCause(iae);
    } catch (InvocationTargetException ite) {
      Throwable cause = ite.getTargetException();
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      } else if (cause instanceof Error) {
        throw (Error) cause;
      } else {
        throw new UndeclaredThrowableException(cause);
      }
    }
  }

}
