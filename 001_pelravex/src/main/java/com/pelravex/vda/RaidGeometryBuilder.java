package com.pelravex.vda;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the geometry of a RAID group step by step: type, interleave, mirror count, sector size,
 * overprovision and member drives. Every setter checks its value and throws
 * {@link RaidGeometryException} for one the group cannot take; {@link #toGeometry()} checks the
 * whole geometry. A builder starts from the manager's defaults for a new group
 * ({@link NewGeometryBuilder}), or from the group's own settings for a change
 * ({@link ModifiedGeometryBuilder}).
 * <p>
 * Sizes are in bytes, as the capacities of the block devices.
 */
public abstract class RaidGeometryBuilder {

  /** The firmware takes at most 16 drives in a group. */
  private static final int MAX_MEMBER_COUNT = 16;

  protected final RaidManager.Parameters parameters;

  protected final RaidManager.Defaults defaults;

  /** The space the firmware keeps at the start of every member. */
  protected final long reservedDiskSpace;

  /** The drives added by this builder, in the order they were added. */
  protected final List<BlockDevice> newMembers = new ArrayList<BlockDevice>();

  protected RaidGroup.Type type;

  protected int interleave;

  /** The number of copies: the mirror count plus one. */
  protected int mirrorWidth;

  protected int stripeWidth;

  protected int spanDepth;

  /** The percentage of each SSD member kept free. */
  protected int overProvision;

  /** The chosen sector size, or 0 for the default of the members. */
  private int blockSize;

  private final boolean ssd;

  /** True for a change of an existing group, whose stripes and spans stay as they are. */
  private final boolean modifying;

  /**
   * Starts the geometry of a new group with the manager's defaults.
   *
   * @param parameters the parameters of the manager
   * @param ssd true for a group of solid state drives
   */
  protected RaidGeometryBuilder(RaidManager.Parameters parameters, boolean ssd) {
    this.parameters = parameters;
    this.defaults = parameters.getDefaults();
    this.reservedDiskSpace = parameters.getReservedDiskSpace().longValue();
    this.ssd = ssd;
    this.modifying = false;
    type = defaults.getDefaultType();
    interleave = defaults.getDefaultInterleave(type).intValue();
    mirrorWidth = type.getMinMirrorDimension();
    overProvision = defaults.getDefaultOverprovision();
    stripeWidth = 1;
    spanDepth = 1;
  }

  /**
   * Starts a change of an existing group, from its settings.
   *
   * @param group the group to change
   */
  protected RaidGeometryBuilder(RaidGroup group) {
    this.parameters = group.getManager().getParameters();
    this.defaults = parameters.getDefaults();
    this.reservedDiskSpace = parameters.getReservedDiskSpace().longValue();
    RaidGroup.Attributes attrs = group.getAttributes();
    this.ssd = attrs.isSsdMedia();
    this.modifying = true;
    type = attrs.getType();
    interleave = attrs.getInterleave();
    mirrorWidth = attrs.getMirrorWidth();
    stripeWidth = attrs.getStripeWidth();
    spanDepth = attrs.getSpanDepth();
    overProvision = attrs.getOverprovision();
  }

  /* ----------------------------- type ----------------------------- */

  public RaidGroup.Type getType() {
    return type;
  }

  /**
   * Sets the RAID type. The mirror count follows: a type without mirrors has none, and a mirrored
   * type has at least its minimum.
   */
  public RaidGeometryBuilder setType(RaidGroup.Type type) throws RaidGeometryException {
    checkType(type);
    this.type = type;
    if (!type.isMirrored() || mirrorWidth < type.getMinMirrorDimension()) {
      mirrorWidth = type.getMinMirrorDimension();
    }
    updateDimensions();
    return this;
  }

  public abstract RaidGeometryBuilder resetType();

  /**
   * By default a type is accepted when the manager supports it.
   */
  protected void checkType(RaidGroup.Type type) throws RaidGeometryException {
    if (type == null || !parameters.getSupportedTypes().contains(type)) {
      throw new RaidGeometryException("The RAID level " + type + " is not supported");
    }
  }

  /* -------------------------- interleave -------------------------- */

  public int getInterleave() {
    return interleave;
  }

  public RaidGeometryBuilder setInterleave(int interleave) throws RaidGeometryException {
    checkInterleave(interleave);
    this.interleave = interleave;
    return this;
  }

  public abstract RaidGeometryBuilder resetInterleave();

  /**
   * By default an interleave is accepted when the manager supports it for the current type.
   */
  protected void checkInterleave(int interleave) throws RaidGeometryException {
    Number[] supported = parameters.getSupportedInterleaves(type);
    if (supported != null) {
      for (Number n : supported) {
        if (n.intValue() == interleave) return;
      }
    }
    throw new RaidGeometryException("The interleave " + interleave + " is not supported for " + type);
  }

  /* ------------------------- mirror count ------------------------- */

  /**
   * Returns the number of mirrors: the copies beyond the first.
   */
  public int getMirrorCount() {
    return mirrorWidth - 1;
  }

  public RaidGeometryBuilder setMirrorCount(int mirrors) throws RaidGeometryException {
    checkMirrorCount(mirrors);
    mirrorWidth = mirrors + 1;
    updateDimensions();
    return this;
  }

  public abstract RaidGeometryBuilder resetMirrorCount();

  public abstract int getMinMirrorCount();

  public abstract int getMaxMirrorCount();

  /**
   * By default a mirror count is accepted within the builder's limits.
   */
  protected void checkMirrorCount(int mirrors) throws RaidGeometryException {
    if (mirrors < getMinMirrorCount() || mirrors > getMaxMirrorCount()) {
      throw new RaidGeometryException("The mirror count must be between " + getMinMirrorCount()
          + " and " + getMaxMirrorCount() + " for " + type);
    }
  }

  /* -------------------------- sector size ------------------------- */

  /**
   * Returns the chosen sector size, or the default one of the members when none was chosen.
   */
  public int getBlockSize() {
    return (blockSize != 0) ? blockSize : getDefaultBlockSize();
  }

  public RaidGeometryBuilder setBlockSize(int blockSize) throws RaidGeometryException {
    checkBlockSize(blockSize);
    this.blockSize = blockSize;
    return this;
  }

  public RaidGeometryBuilder resetBlockSize() {
    blockSize = 0;
    return this;
  }

  /**
   * Returns the sector sizes a group of the current type and members may have.
   */
  public Number[] getSupportedBlockSizes() {
    Number[] sizes = parameters.getSupportedBlockSizes(type, newMembers);
    return (sizes != null) ? sizes : new Number[0];
  }

  /**
   * The default sector size of the current type and members; 512 bytes when the members give
   * none.
   */
  protected int getDefaultBlockSize() {
    Number size = parameters.getDefaultBlockSize(type, newMembers);
    return (size != null) ? size.intValue() : 512;
  }

  /**
   * By default a sector size is accepted when it is one of the supported ones.
   */
  protected void checkBlockSize(int blockSize) throws RaidGeometryException {
    for (Number n : getSupportedBlockSizes()) {
      if (n.intValue() == blockSize) return;
    }
    throw new RaidGeometryException("The sector size " + blockSize + " is not supported by these drives");
  }

  /* ------------------------- overprovision ------------------------ */

  public int getOverProvision() {
    return overProvision;
  }

  public RaidGeometryBuilder setOverProvision(int op) throws RaidGeometryException {
    checkOverProvision(op);
    overProvision = op;
    return this;
  }

  public abstract RaidGeometryBuilder resetOverProvision();

  /**
   * By default an overprovision is accepted within the manager's limits.
   */
  protected void checkOverProvision(int op) throws RaidGeometryException {
    int min = parameters.getMinOverprovision();
    int max = parameters.getMaxOverprovision();
    if (op < min || op > max) {
      throw new RaidGeometryException("The overprovision must be between " + min + "% and " + max + "%");
    }
  }

  /**
   * True for a group of solid state drives.
   */
  public boolean isSsdMedia() {
    return ssd;
  }

  /* ---------------------------- members --------------------------- */

  /**
   * Returns the drives added so far, in the order they were added.
   */
  public List<BlockDevice> getNewMemberDevices() {
    return Collections.unmodifiableList(new ArrayList<BlockDevice>(newMembers));
  }

  public boolean addMemberDevice(BlockDevice dev) throws RaidGeometryException {
    checkDevice(dev);
    newMembers.add(dev);
    updateDimensions();
    return true;
  }

  public RaidGeometryBuilder removeMemberDevice(BlockDevice dev) {
    newMembers.remove(dev);
    updateDimensions();
    return this;
  }

  public RaidGeometryBuilder resetMemberDevices() {
    newMembers.clear();
    updateDimensions();
    return this;
  }

  /**
   * Throws unless the drive may be added: it is not added yet, it has the group's media, leaves
   * usable space and the group is not full.
   */
  public void checkDevice(BlockDevice dev) throws RaidGeometryException {
    if (newMembers.contains(dev)) {
      throw new RaidGeometryException("The drive " + dev + " is already selected");
    }
    if (dev.isSsd() != ssd) {
      throw new RaidGeometryException(ssd ? "Only solid state drives can be added to this group"
          : "Solid state drives cannot be added to this group");
    }
    if (getUsableMemberSize(dev) <= 0) {
      throw new RaidGeometryException("The drive " + dev + " is too small");
    }
    if (getCurrentMemberCount() + newMembers.size() >= getAbsoluteMaxMemberCount()) {
      throw new RaidGeometryException("A group can have at most " + getAbsoluteMaxMemberCount() + " drives");
    }
  }

  /* ---------------------------- limits ---------------------------- */

  public abstract long getProposedCapacity();

  public abstract long getMinMemberSize();

  public abstract int getMinMemberCount();

  public abstract int getMaxMemberCount();

  public abstract int getMinAdditionalMembers();

  /**
   * The number of drives the member count must be a multiple of.
   */
  protected abstract int getIntegralMemberCount();

  /**
   * The number of drives the group has before this builder's are added.
   */
  protected abstract int getCurrentMemberCount();

  /**
   * The most drives a group can have.
   */
  protected int getAbsoluteMaxMemberCount() {
    return MAX_MEMBER_COUNT;
  }

  /**
   * The space of a drive a member can use: its capacity less the reserved space and, in an SSD
   * group, the overprovision.
   */
  protected long getUsableMemberSize(BlockDevice dev) {
    long area = dev.getCapacity().longValue() - reservedDiskSpace;
    if (area <= 0) return 0;
    return ssd ? area / 100 * (100 - overProvision) : area;
  }

  /**
   * The drive space a usable member area needs, before the reserved space: the inverse of
   * {@link #getUsableMemberSize(BlockDevice)}.
   */
  protected long getRawMemberSize(long area, int overProvision) {
    return (ssd && overProvision < 100) ? area / (100 - overProvision) * 100 : area;
  }

  /**
   * Throws unless the geometry can be built: the total member count is within the limits and a
   * multiple of the integral count.
   */
  protected void validateGeometry() throws RaidGeometryException {
    int count = getCurrentMemberCount() + newMembers.size();
    if (count < getMinMemberCount()) {
      throw new RaidGeometryException("A " + type + " group needs at least " + getMinMemberCount() + " drives");
    }
    if (count > getMaxMemberCount()) {
      throw new RaidGeometryException("A " + type + " group can have at most " + getMaxMemberCount() + " drives");
    }
    int more = getMinAdditionalMembers();
    if (more > 0) {
      throw new RaidGeometryException(more + " more drive" + (more != 1 ? "s are" : " is") + " needed");
    }
  }

  public abstract RaidGeometry toGeometry() throws RaidGeometryException;

  /**
   * The members of a new group are laid out as the firmware does: striped types stripe across
   * the mirror sets in one span, the others span them.
   */
  private void updateDimensions() {
    if (modifying) return;
    int sets = Math.max(1, newMembers.size() / Math.max(1, mirrorWidth));
    if (type.isStriped()) {
      stripeWidth = sets;
      spanDepth = 1;
    } else {
      stripeWidth = 1;
      spanDepth = sets;
    }
  }
}
