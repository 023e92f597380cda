package com.pelravex.vda;

import com.pelravex.vda.event.PartitionEvent;
import com.pelravex.vda.event.PartitionListener;
import com.pelravex.vda.event.PartitionMapEvent;
import com.pelravex.vda.event.PartitionResizeEvent;
import com.pelravex.vda.event.RaidGroupEvent;
import com.pelravex.vda.event.RaidGroupListener;
import com.pelravex.vda.event.RaidGroupPropertyEvent;
import com.pelravex.vda.event.RaidGroupStatusEvent;
import com.pelravex.vda.event.RaidMemberEvent;
import com.pelravex.vda.event.RaidMemberListener;
import com.pelravex.vda.event.RaidMemberRebuildEvent;
import com.pelravex.vda.event.RaidMemberStatusEvent;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

/**
 * Base implementation of {@link RaidManager}.  Answers queries about RAID entities and
 * their states and generates notifications for changes in RAID entities.
 *
 * @see DeviceManager
 *
 * @hide AbstractRaidManager
 */
public abstract class AbstractRaidManager implements RaidManager {

  /**
   * The registry of partition, RAID group and RAID member listeners.
   */
  protected transient EventListenerList listenerList =
          new EventListenerList();

  /**
   * The logger.
   */
  protected final Logger logger = Logger.global;

  /**
   * The {@link DeviceManager} manager supporting this {@code RaidManager}
   * instance.
   */
  protected final DeviceManager deviceManager;
  
  /**
   * Creates the {@code RaidManager} manager.
   *
   * @param deviceManager The {@link DeviceManager} instance that
   * supports this {@link RaidManager}.
   */
  protected AbstractRaidManager(DeviceManager deviceManager) {
    this.deviceManager = deviceManager;
  }

  public DeviceManager getDeviceManager() {
    return deviceManager;
  }
  
  /* Replaced by a new unmodifiable map on each change, as clients may send
   * queries from other threads.
   */
  protected volatile Map<String,RaidGroup> groups = Collections.emptyMap();

  public RaidGroup getRaidGroup(String name) {
    return groups.get(name);
  }

  public Collection<RaidGroup> getRaidGroups() {
    // The map instance is never mutated after publication, so this view does not reflect later
    // additions or removals.
    return groups.values();
  }

  public Collection<RaidGroup> getRaidGroups(RaidGroup.Type type) {
    // A null type means all groups; the result is always a new mutable set.
    if (type == null) return new HashSet<RaidGroup>(groups.values());
    Set<RaidGroup> groups = new HashSet<RaidGroup>();
    for (RaidGroup group: this.groups.values()) {
      if (type.equals(group.getAttributes().getType())) groups.add(group);
    }
    return groups;
  }

  protected void checkGroup(RaidGroup group) throws IllegalArgumentException {
    // Ownership is checked by identity; a null argument throws NullPointerException.
    if (group.getManager() != this)
      throw new IllegalArgumentException("The RAID group is not controlled by this manager");
  }

  protected void checkPartition(Partition partition) throws IllegalArgumentException {
    if (partition.getGroup().getManager() != this)
      throw new IllegalArgumentException("The partition is not controlled by this manager");
  }

  public void addPartitionListener(PartitionListener l) {
    if (l != null) listenerList.add(PartitionListener.class, l);
  }

  public void removePartitionListener(PartitionListener l) {
    if (l != null) listenerList.remove(PartitionListener.class, l);
  }

  public void addRaidGroupListener(RaidGroupListener l) {
    if (l != null) listenerList.add(RaidGroupListener.class, l);
  }

  public void removeRaidGroupListener(RaidGroupListener l) {
    if (l != null) listenerList.remove(RaidGroupListener.class, l);
  }

  public void addRaidMemberListener(RaidMemberListener l) {
    if (l != null) listenerList.add(RaidMemberListener.class, l);
  }

  public void removeRaidMemberListener(RaidMemberListener l) {
    if (l != null) listenerList.remove(RaidMemberListener.class, l);
  }

  /**
   * Adds a {@link RaidGroup} to {@link #groups}.  This method fires one {@link
   * RaidGroupListener#groupCreated} event for the parameter, one {@link
   * PartitionListener#partitionCreated} notification for each element of the result
   * of {@link RaidGroup#getPartitions} and one {@link PartitionListener#partitionMapped}
   * notification for each of those partitions that has a LUN.
   *
   * @param   newGroup  The {@code RaidGroup} node to be added.
   */
  protected void addGroup(RaidGroup newGroup) {
    // Copy-on-write: readers on other threads always see either the old or the new complete map.
    // The map is published before any event fires, so listeners can find the group by name. A
    // group with an existing name replaces the old entry without a deletion event for it.
    Map<String,RaidGroup> groups = new HashMap<String,RaidGroup>(this.groups);
    groups.put(newGroup.getName(),newGroup);
    this.groups = Collections.unmodifiableMap(groups);

    fireGroupCreated(newGroup);
    List<? extends Partition> parts = newGroup.getPartitions();
    for (int i=0; i<parts.size(); ++i) {
      Partition p = parts.get(i);
      firePartitionCreated(p);
      RaidLun lun = p.getLun();
      if (lun != null) firePartitionMapped(lun);
    }
  }

  /**
   * Removes the named {@link RaidGroup} from {@link #groups}, if present.  An {@link
   * AbstractRaidGroup} is invalidated, which fires the deletion notifications; for
   * any other group {@link #fireGroupDeleted} is invoked.
   */
  protected void removeGroup(String groupName) {
    // When the name is absent, nothing is published and nothing fires.
    Map<String,RaidGroup> groups = new HashMap<String,RaidGroup>(this.groups);
    RaidGroup group = groups.remove(groupName);
    if (group != null) {
      this.groups = Collections.unmodifiableMap(groups);
      // Invalidation fires groupDeleted itself, after partition deletions.
      if (group instanceof AbstractRaidGroup)
        ((AbstractRaidGroup)group).invalidate();
      else
        fireGroupDeleted(group);
    }
  }

  /**
   * Marks {@code device} as no longer in use by the {@link RaidMember} it was
   * attached to.  Called by {@link AbstractRaidGroup.AbstractRaidMember} when a
   * device is detached from or replaced in a member.
   */
  protected abstract void markUnallocated(BlockDevice device);

  protected void firePartitionCreated(Partition partition) {
    PartitionEvent pe = null; // Delayed initialization
    // getListeners returns a fresh array, so listeners added or removed during dispatch don't
    // affect this loop. The event is built only when at least one listener exists.
    for (PartitionListener l: listenerList.getListeners(PartitionListener.class)) {
      if (pe == null)
        pe = new PartitionEvent(partition.getGroup().getManager(), partition);

      l.partitionCreated(pe);
    }
  }

  protected void firePartitionDeleted(Partition partition) {
    PartitionEvent pe = null; // Delayed initialization
    for (PartitionListener l: listenerList.getListeners(PartitionListener.class)) {
      if (pe == null)
        pe = new PartitionEvent(partition.getGroup().getManager(), partition);

      l.partitionDeleted(pe);
    }
  }

  protected void firePartitionResized(Partition partition, long delta) {
    PartitionResizeEvent re = null; // Delayed initialization
    for (PartitionListener l: listenerList.getListeners(PartitionListener.class)) {
      if (re == null)
        re = new PartitionResizeEvent(partition.getGroup().getManager(), partition, delta);

      l.partitionResized(re);
    }
  }

  protected void firePartitionMapped(RaidLun lun) {
    assert lun.getPartition() != null;
    PartitionMapEvent me = null; // Delayed initialization
    for (PartitionListener l: listenerList.getListeners(PartitionListener.class)) {
      if (me == null)
        me = new PartitionMapEvent(lun.getPartition().getGroup().getManager(), lun.getPartition(), lun);

      l.partitionMapped(me);
    }
  }

  protected void firePartitionUnmapped(RaidLun lun) {
    Partition partition = lun.getPartition();
    assert partition != null;
    PartitionMapEvent me = null; // Delayed initialization
    for (PartitionListener l: listenerList.getListeners(PartitionListener.class)) {
      if (me == null)
        me = new PartitionMapEvent(lun.getPartition().getGroup().getManager(), partition, lun);

      l.partitionUnmapped(me);
    }
  }

  protected void fireGroupCreated(RaidGroup group) {
    RaidGroupEvent ge = null;
    for (RaidGroupListener l: listenerList.getListeners(RaidGroupListener.class)) {
      if (ge == null) ge = new RaidGroupEvent(group.getManager(), group);
      l.groupCreated(ge);
    }
  }

  protected void fireGroupDeleted(RaidGroup group) {
    RaidGroupEvent ge = null;
    for (RaidGroupListener l: listenerList.getListeners(RaidGroupListener.class)) {
      if (ge == null) ge = new RaidGroupEvent(group.getManager(), group);
      l.groupDeleted(ge);
    }
  }

  protected void fireGroupStatusChanged(RaidGroup group, RaidGroup.Status oldStatus) {
    RaidGroupStatusEvent se = null;
    for (RaidGroupListener l: listenerList.getListeners(RaidGroupListener.class)) {
      // The new status is read from the group's current attributes at the moment of firing.
      if (se == null) se = new RaidGroupStatusEvent(
          group.getManager(),group,oldStatus,group.getAttributes().getStatus());
      l.groupStatusChanged(se);
    }
  }

  protected void fireGroupReconfigured(RaidGroup group, RaidGroup.Attributes old) {
    RaidGroupPropertyEvent pe = null;
    for (RaidGroupListener l: listenerList.getListeners(RaidGroupListener.class)) {
      if (pe == null) pe = new RaidGroupPropertyEvent(group.getManager(), group, old);
      l.groupReconfigured(pe);
    }
    // A status change also produces a status event, after the reconfigured event.
    if (group.getAttributes().getStatus() != old.getStatus())
      fireGroupStatusChanged(group, old.getStatus());
  }

  protected void fireMemberAdded(RaidMember member) {
    RaidMemberEvent me = null;
    for (RaidMemberListener l: listenerList.getListeners(RaidMemberListener.class)) {
      if (me == null) me = new RaidMemberEvent(member.getGroup().getManager(), member);
      l.memberAdded(me);
    }
  }

  protected void fireMemberRemoved(RaidMember member) {
    RaidMemberEvent me = null;
    for (RaidMemberListener l: listenerList.getListeners(RaidMemberListener.class)) {
      if (me == null) me = new RaidMemberEvent(member.getGroup().getManager(), member);
      l.memberRemoved(me);
    }
  }

  protected void fireMemberStatusChanged(RaidMember member, RaidMember.Status old, RaidMember.Status current) {
    RaidMemberStatusEvent rmse = null; // Delayed initialization
    for (RaidMemberListener l: listenerList.getListeners(RaidMemberListener.class)) {
      if (rmse == null)
        rmse = new RaidMemberStatusEvent(member.getGroup().getManager(), member, old, current);

      l.memberStatusChanged(rmse);
    }
  }

  protected void fireMemberRebuildStateChanged(RaidMember member, RaidOperation old, RaidOperation current) {
    RaidMemberRebuildEvent rmre = null; // Delayed initialization
    for (RaidMemberListener l: listenerList.getListeners(RaidMemberListener.class)) {
      if (rmre == null)
        rmre = new RaidMemberRebuildEvent(member.getGroup().getManager(), member, old, current);

      l.memberRebuildStateChanged(rmre);
    }
  }

  /**
   * An abstract parameter implementation.
   *
   * @hide AbstractParameters
   */
  protected static abstract class AbstractParameters implements RaidManager.Parameters {

    protected final Number reservedSpace;
    protected final Number defaultInterleave;
    protected final int maxGroupCount;
    protected final int maxPartitionCount;

    protected AbstractParameters(int maxGroupCount, int maxPartitionCount, Number defaultInterleave, Number reservedSpace) {
      this.maxGroupCount = maxGroupCount;
      this.maxPartitionCount = maxPartitionCount;
      this.defaultInterleave = defaultInterleave;
      this.reservedSpace = reservedSpace;
    }

    /**
     * {@inheritDoc}
     *
     * <p>This implementation returns the values used to construct this
     * parameter set.</p>
     */
    public Number getReservedDiskSpace() {
      return reservedSpace;
    }

    /**
     * {@inheritDoc}
     *
     * <p>This is the value provided in the constructor for this implementation.</p>
     */
    public Number getDefaultInterleave() {
      return defaultInterleave;
    }

    /**
     * {@inheritDoc}
     *
     * <p>This is the value provided in the constructor for this implementation.</p>
     */
    public int getMaxGroupCount() {
      return maxGroupCount;
    }

    /**
     * {@inheritDoc}
     *
     * <p>This is the value provided in the constructor for this implementation.</p>
     */
    public int getMaxPartitionCount() {
      return maxPartitionCount;
    }

    public int getMinMemberCount(RaidGroup.Type type, int mirrors) {
      // The mirror count is turned into a mirror width. Example: a mirrored type with mirrors=1
      // gives width 2, and a minimum stripe dimension of 2 gives 2*2 = 4 members.
      mirrors =  type.isMirrored() ? mirrors+1 : type.getMinMirrorDimension();
      return type.getMinStripeDimension()*mirrors;
    }

    public int getMinAdditionalMembers(RaidGroup.Type type, int members, int mirrors) {
      // A negative count is rejected.
      if (members < 0) throw new IllegalArgumentException("Illegal member count: "+members);
      int integral = getIntegralMemberCount(type, mirrors);
      // Rounds the total up to a multiple of the integral count, but never below the type minimum.
      // Example: integral 3, members 4, minimum 6: rem 1 gives 2, and 6-4 = 2, so 2.
      int rem = members%integral;
      int min = rem != 0 ? integral-rem : 0;

      int val = Math.max(min, getMinMemberCount(type, mirrors)-members);
      return val;
    }

    public int getMinMirrorCount(RaidGroup.Type type) {
      return type.getMinMirrorDimension()-1;
    }

    public int getMinMirrorCount(RaidGroup group, RaidGroup.Type type) {
      return group.getAttributes().getMirrorWidth()-1;
    }

    public int getMaxMirrorCount(RaidGroup.Type type) {
      return getMaxMemberCount(type)-1;
    }

    public int getMaxMirrorCount(RaidGroup group, RaidGroup.Type type) {
      // Only RAID1 can change its mirror count here; other types report the current count.
      if (type != RaidGroup.Type.RAID1) return getMinMirrorCount(group, type);

      // For RAID1, the number of mirrors that fits into the maximum member count.
      RaidGroup.Attributes attrs = group.getAttributes();
      // The maximum is read for the group's current type, not for the type argument. Example:
      // maximum 16 members, span depth 1, stripe width 2 gives 16/2-1 = 7 mirrors.
      int mirrorSize = attrs.getSpanDepth()*attrs.getStripeWidth();
      return getMaxMemberCount(attrs.getType())/mirrorSize-1;
    }

    public int getMinMemberCount(RaidGroup group, RaidGroup.Type type, int mirrors) {
      // Current members plus at least one full integral unit, or the full set of members for added
      // mirrors.
      return group.getMembers().size()+
              getMinAdditionalMembers(group, type, 0, mirrors);
    }

    public int getMinAdditionalMembers(RaidGroup group, RaidGroup.Type type, int members, int mirrors) {
      if (members < 0) throw new IllegalArgumentException("Illegal member count: "+members);

      int integral = getIntegralMemberCount(group, type, mirrors);

      // Adding mirrors: every mirror must be filled completely.
      if (type.isMirrored() && mirrors > group.getAttributes().getMirrorWidth()-1)
        return (mirrors+1)*integral-members-group.getMembers().size();

      // A nonzero request is rounded up so the total is a multiple of the integral count. Example:
      // integral 4, 4 current, members 3: rem 3 gives 1. With no request, one full unit is
      // required.
      if (members != 0) { 
        int rem = (members+group.getMembers().size())%integral;
        return rem != 0 ? integral-rem : 0;
      }
      else {
        return integral;
      }
    }

    public int getMaxMemberCount(RaidGroup group, RaidGroup.Type type, int mirrors)
      {

      // Adding mirrors: the count is fixed by the new mirror count.
      if (mirrors > group.getAttributes().getMirrorWidth()-1) {
        // With added mirrors the total is fixed; otherwise it is the largest multiple of the
        // integral count within the type maximum. Example: maximum 16, integral 3 gives 15.
        return getMinAdditionalMembers(group, type, 0, mirrors)
                +group.getMembers().size();
      }

      int integral = getIntegralMemberCount(group, type, mirrors);
      int maximum = getMaxMemberCount(type);

      return maximum-(maximum%integral);
    }

    public Number getDefaultBlockSize(RaidGroup.Type type, Collection<BlockDevice> members) {
      // The result is null for an empty collection or any unsupported block size; otherwise it is
      // the largest supported size.
      int size = 0;
      for (BlockDevice dev: members) {
        int bs = dev.getBlockSize();
        if (isSupportedBlockSize(type, bs)) size = Math.max(size,bs);
        else return null;
      }
      return size != 0 ? new Integer(size) : null;
    }

    /**
     * Tells whether a block size is supported; this implementation accepts 512 only.
     */
    protected boolean isSupportedBlockSize(RaidGroup.Type type, int size) {
      return size == 512;
    }

    protected static Number getMinDeviceSize(Collection<BlockDevice> devices){
      Comparable<Number> smallest = null;
      for (BlockDevice device: devices) {
        // Each capacity must be Comparable with the others, or ClassCastException is thrown. An
        // empty collection yields 0L.
        if (smallest == null) smallest = (Comparable<Number>) device.getCapacity();
        else if (smallest.compareTo(device.getCapacity()) > 0)
          smallest = (Comparable<Number>) device.getCapacity();
      }
      return smallest == null ? Long.valueOf(0L) : (Number) smallest;
    }

  }

  /**
   * @hide AbstractRaidGroup
   */
  protected static abstract class AbstractRaidGroup implements RaidGroup {

    /**
     * Member and partition collections are replaced wholesale on each change, never mutated, so
     * readers on other threads see consistent snapshots.
     */
    protected final String name;
    private boolean valid = true; /* May become false */
    private volatile RaidGroup.Attributes attrs; /* May be reassigned */
    protected volatile List<? extends AbstractRaidMember> members;
    protected volatile Map<Integer,? extends DefaultPartition> partitions;
    private volatile List<? extends DefaultRaidLun> luns = Collections.emptyList();
    protected final AbstractRaidManager manager;

    protected AbstractRaidGroup(AbstractRaidManager manager, String name, RaidGroup.Attributes attrs, int memberCount) {

      this.manager  = manager;
      this.name = name;
      this.attrs = attrs;

      // Create all of the members of this group
      List<AbstractRaidMember> members = new ArrayList<AbstractRaidMember>(memberCount);
      // createMember and createDefaultPartition run during this constructor, before subclass
      // fields are initialized. No events fire here; addGroup fires them.
      for (int i=0; i<memberCount; ++i)
        members.add(i,createMember(i));
      this.members = Collections.unmodifiableList(members);

      // Default partition
      DefaultPartition p = createDefaultPartition();
      partitions = Collections.singletonMap(new Integer(0), p);

    }

    public RaidManager getManager() {
      return manager;
    }

    public boolean isValid() {
      return valid;
    }

    public String getName() {
      return name;
    }

    public RaidGroup.Attributes getAttributes() {
      return attrs;
    }

    public List<? extends RaidMember> getMembers() {
      return members;
    }

    public List<? extends Partition> getPartitions() {
      List<DefaultPartition> l = new ArrayList<DefaultPartition>(partitions.values());
      return Collections.unmodifiableList(l);
    }

    public List<? extends RaidLun> getLuns() {
      List<RaidLun> l = new ArrayList<RaidLun>();
      for (DefaultPartition p: partitions.values()) {
        RaidLun lun = p.getLun();
        if (lun != null) l.add(lun);
      }
      return Collections.unmodifiableList(l);
    }

    protected void addMembers(BlockDevice[] devices) {
      int first = members.size();
      addMembers(devices.length);
      // The member list is re-read because addMembers(int) replaced it. The devices array must be
      // non-empty, since the assertion there rejects zero. memberAdded fires before the devices
      // are attached.
      List<? extends AbstractRaidMember> members = this.members;
      for (int i=0; i<devices.length; ++i) {
        members.get(i+first).update(devices[i],RaidMember.Status.UNKNOWN, null);
      }
    }

    protected void addMembers(int additional) {
      assert additional > 0;

      // Create a mutable copy so we don't upset other observers
      List <AbstractRaidMember> members = new ArrayList<AbstractRaidMember>(this.members);
      int firstNew = members.size();

      // Each member's index equals its list position.
      for (int i=0; i<additional; ++i)
        members.add(createMember(members.size()));

      // The list is published before memberAdded fires, so listeners see the new members as valid.
      this.members = Collections.unmodifiableList(members);
      for (int i=firstNew; i<members.size(); ++i) {
        manager.fireMemberAdded(members.get(i));
      }
    }

    protected void updateMemberCount(int count) {
      // A negative count fails in subList with IndexOutOfBoundsException.
      List<? extends AbstractRaidMember> previous = this.members;
      int oSize = previous.size();
      int nSize = count;
      if (nSize == oSize) return;

      if (nSize < oSize) {
        // Since nSize < oSize this is always nSize. The truncated list is published before the
        // removed members are invalidated, which invalidate(true) and isValid rely on.
        int range = Math.min(oSize, nSize);
        List<AbstractRaidMember> members = new ArrayList<AbstractRaidMember>(this.members.subList(0, range));
        this.members = Collections.unmodifiableList(members);
        for (int i=nSize; i<oSize; ++i) {
          previous.get(i).invalidate(true);
        }
      } else {
        addMembers(nSize-oSize);
      }
    }

    protected void setAttributes(RaidGroup.Attributes attrs) {
      assert attrs != null;
      RaidGroup.Attributes old = this.attrs;
      if (!old.equals(attrs)) {
        this.attrs = attrs;
        manager.fireGroupReconfigured(this, old);
      }
    }

    protected DefaultPartition getPartitionAt(int index) {
      return partitions.get(index);
    }

    protected void updatePartitions(DefaultPartition[] partitions) {
      // Partitions are matched by index. One whose index and start offset are both unchanged keeps
      // its old object and gets the new capacity, block size and write cache. One whose offset
      // moved is replaced. Indexes that are gone are deleted. Finally the caller's array is
      // rewritten to hold the published objects. Example: old {0@0, 1@100}, new {0@0, 1@200,
      // 2@300}: 0 is updated in place, old 1 is deleted and new 1 created, 2 is created.
      DefaultPartition[] clone = partitions.clone();
      Arrays.sort(clone, new Comparator<DefaultPartition>() {
        public int compare(DefaultPartition first, DefaultPartition second) {
          // Start offsets must be Comparable with each other; mixing Number types such as Long and
          // BigInteger throws ClassCastException here.
          return ((Comparable) first.startOffset).compareTo(second.startOffset);
        }
      });

      Map<Integer, ? extends DefaultPartition> old = this.partitions;
      // Insertion follows the sorted order, so getPartitions returns partitions by ascending start
      // offset. A duplicate index in the argument replaces the earlier entry.
      Map<Integer,DefaultPartition> update = new LinkedHashMap<Integer,DefaultPartition>(clone.length);

      Map<Integer,DefaultPartition> deleted = new LinkedHashMap<Integer,DefaultPartition>(old);
      for (DefaultPartition p: clone) {
        DefaultPartition op = old.get(p.getIndex());
        // Keeping the old object preserves its identity and its LUN for listeners that hold it.
        if (op != null && op.startOffset.equals(p.startOffset)) p = op;
        update.put(p.index, p);

        deleted.remove(p.index);
      }
      // The new map is published before any events fire, so listeners see the final partition set.
      this.partitions = Collections.unmodifiableMap(update);

      // Dispose any "deleted" partitions
      for (DefaultPartition p: deleted.values()) p.invalidate();

      // All of the "nondeleted" elements of "clone" are actually published in the partition map now.
      for (DefaultPartition p: clone) {
        DefaultPartition op = old.get(p.index);
        if (op != null) {
          // The index existed before, but the published entry is a new object because the offset
          // changed.
          if (this.partitions.get(p.index) != op) {
            op.invalidate();
            manager.firePartitionCreated(p);
          } else {
            // Capacity, block size and write cache are volatile and published immediately
            op.update(p.capacity, p.blockSize, p.writeCache);
          }
        } else {
          manager.firePartitionCreated(p);
        }

      }

      // Now replace the elements of the argument with the master copy
      for (int i=0; i<partitions.length; ++i)
        partitions[i] = this.partitions.get(partitions[i].index);
    }

    protected void invalidate() {
      valid = false;
      // The attributes are swapped directly, with DELETED status and zero capacity, so no
      // reconfigured event fires for the deletion.
      attrs = new DefaultGroupAttributes(0L, attrs.getBlockSize(), attrs.getInterleave(), attrs.getType(),
              RaidGroup.Status.DELETED, null, 0, 0, 0, EnumSet.noneOf(RaidGroup.Feature.class), 0, 0, 0);

      Map<Integer, ? extends DefaultPartition> partitions = this.partitions;
      // Partitions and LUNs are emptied before each partition is invalidated, so deletion
      // listeners no longer find them through the group.
      this.partitions = Collections.emptyMap();
      luns = Collections.emptyList();
      for (DefaultPartition p: partitions.values()) p.invalidate();

      // NB:  Members already invalidated as a result of resizing are
      // NB:  unaffected by the following.
      for (AbstractRaidMember member: members) member.invalidate(false);

      // Fired last, after all partition, LUN and device releases, so listeners see a fully
      // dismantled group.
      manager.fireGroupDeleted(this);
    }

    /**
     * Creates the {@link RaidMember} at {@code index}.  Called whenever the member
     * list of this group is created or grows.
     */
    protected abstract AbstractRaidMember createMember(int index);

    protected DefaultPartition createDefaultPartition() {
      return new DefaultPartition(this);
    }

    /**
     * @hide  AbstractRaidMember
     */
    protected static abstract class AbstractRaidMember implements RaidMember {

      protected final AbstractRaidGroup parent;
      protected final int index;
      private volatile BlockDevice blkdev = null;
      private volatile RaidMember.Status status = RaidMember.Status.UNKNOWN;
      private volatile RaidOperation op = null;
      private transient String string;

      protected AbstractRaidMember(AbstractRaidGroup parent, int index) {
        this.parent = parent;
        this.index  = index;
      }

      public AbstractRaidGroup getGroup() {
        return parent;
      }

      public int getIndex() {
        return index;
      }

      public boolean isValid() {
        // NB:  This exploits the fact that the group publishes the new member
        // NB:  list before it invalidates the removed members.
        List<?> members = parent.members;
        // A member stays valid only while its group is valid and it is still the list entry at its
        // index; a member replaced by a new one at the same index reports false.
        return parent.isValid() && members.size() > index
                && members.get(index) == this;
      }

      public BlockDevice getDevice() {
        return blkdev;
      }

      public RaidMember.Status getStatus() {
        return status;
      }

      public RaidOperation getOperation() {
        return op;
      }

      @Override
      public String toString() {
        if (string == null) {
          StringBuilder str = new StringBuilder(100).append(getGroup().getName());
          // Member numbers in the text are one-based.
          str.append(" (").append(index+1).append(')');
          string = str.toString();
        }
        return string;
      }

      /**
       * Links the {@link BlockDevice#getUsage() usage} of {@link #blkdev} to this
       * member.  Called by {@link #update} whenever a device is attached.
       */
      protected abstract void linkDevice();

      /**
       * Detaches the device from this member and marks the member unavailable.
       */
      protected void clearDevice() {
        update(null, Status.UNAVAILABLE, null);
      }

      /**
       * Update the content of this instance of {@link RaidMember} to match the parameters.
       * Calls {@link AbstractRaidManager#markUnallocated} on previously {@link #blkdev
       * cached} devices that have been nulled or replaced in the update. After the
       * update, this method will call {@link #linkDevice} if {@code blkdev} is not null.
       *
       * @param   blkdev  The new, current device or {@code null} if no device is attached.
       *
       * @param  status  The current {@link RaidMember.Status} of the {@link RaidMember}.
       *
       * @param  op  The {@link RaidOperation} that is currently being reported
       *      by the {@link RaidMember} or {@code null}.
       */
      protected void update(BlockDevice blkdev, RaidMember.Status status, RaidOperation op) {
        // The device's usage must report this same device; a null status is rejected before any
        // state is touched.
        assert blkdev == null || blkdev == blkdev.getUsage().getDevice();
        if (status == null) throw new IllegalArgumentException("null member state");

        /* Switch to the new device, releasing it from any other member and releasing the old one. */
        if (this.blkdev != blkdev) {
          // If the new device is still held by another member, that member's claim is released
          // first, so a device is owned by at most one member once linkDevice runs.
          BlockDevice.Usage previous = blkdev != null ? blkdev.getUsage() : null;
          if (previous instanceof AbstractRaidMember)
            ((AbstractRaidGroup)parent).manager.markUnallocated(blkdev);

          // The old device is released only while it still names this member as its usage; a
          // device already taken over elsewhere is left alone.
          if (this.blkdev != null && this.blkdev.getUsage() == this)
            ((AbstractRaidGroup)parent).manager.markUnallocated(this.blkdev);
          assert this.blkdev == null || this.blkdev.getUsage() != this;
          this.blkdev = blkdev;
        }

        // Events
        RaidOperation oldOp = this.op;
        RaidMember.Status oldStatus = this.status;
        if ((this.op == null) ? (op != null) : !this.op.equals(op))
          this.op = op;

        if (this.status != status) this.status = status;

        // Runs on every update that leaves a device attached, not only when the device changed, so
        // linkDevice must tolerate repeated calls.
        if (this.blkdev != null) linkDevice();
        assert this.blkdev == null || this.blkdev.getUsage() == this;

        // This compares by reference; an operation equal to the current one leaves this.op
        // untouched above, so no rebuild event fires for it.
        boolean rebuild = oldOp != this.op;
        // Event order depends on the new status: a non-DEGRADED member reports the rebuild change
        // before the status change, a DEGRADED one after it.
        if (this.status != Status.DEGRADED && rebuild)
          parent.manager.fireMemberRebuildStateChanged(this, oldOp, op);

        // NB: it is important that the listeners be notified AFTER the internal
        // states have been posted. Else the listeners may witness the old values
        // rather than the new ones.
        if (oldStatus != this.status)
            parent.manager.fireMemberStatusChanged(this,oldStatus,status);

        /* For a DEGRADED member the rebuild change is reported after the status
         * change; otherwise it is reported before it.
         */
        if (this.status == Status.DEGRADED && rebuild)
          parent.manager.fireMemberRebuildStateChanged(this, oldOp, op);

      }

      protected void invalidate(boolean notify) {
        BlockDevice blkdev = this.blkdev;
        this.blkdev = null;
        status = RaidMember.Status.UNAVAILABLE;
        op = null;

        // Linked device is uniquely owned. This unallocates the usage.
        if (blkdev != null) ((AbstractRaidGroup)parent).manager.markUnallocated(blkdev);

        if (notify) {
          // Notifying callers must publish the shortened member list first, as updateMemberCount
          // does; group invalidation passes false, so no memberRemoved events fire for a deleted
          // group.
          assert !parent.members.contains(this);

          ((AbstractRaidGroup)parent).manager.fireMemberRemoved(this);
        }
      }

    }

    /**
     * Default implementation for a partition of an {@link AbstractRaidGroup}.
     *
     * @hide DefaultPartition
     */
    protected static class DefaultPartition implements Partition {

      protected final AbstractRaidGroup parent;
      protected final int index;
      protected final Number startOffset;
      private volatile Number blockSize;
      private volatile Number capacity;
      private volatile boolean valid = true;
      private volatile DefaultRaidLun lun = null;
      private volatile boolean writeCache;

      protected DefaultPartition(AbstractRaidGroup parent, int index, Number blockSize, Number startOffset, Number capacity, boolean writeCache) {
        if (parent == null)
          throw new IllegalArgumentException("No group specified for partition");

        if (index < 0)
          throw new IllegalArgumentException("Illegal partition index: "+index);

        if (blockSize == null)
          throw new IllegalArgumentException("Unspecified partiton block size");

        if (startOffset == null)
          throw new IllegalArgumentException("Unspecified partition offset");

        if (capacity == null)
          throw new IllegalArgumentException("Unspecified partition capacity");

        this.parent = parent;
        this.index = index;
        this.blockSize = blockSize;
        this.startOffset = startOffset;
        this.capacity = capacity;
        this.writeCache = writeCache;
      }

      /**
       * All-defaults constructor for the single default partition of a group.  Block
       * size and capacity are taken from {@link #parent the containing group}.
       */
      protected DefaultPartition(AbstractRaidGroup parent) {
        if (parent == null)
          throw new IllegalArgumentException("No group specified for partition");

        this.parent = parent;
        this.index = 0;
        // Null block size and capacity make the getters follow the group's attributes. The start
        // offset is zero and write cache is off.
        this.blockSize = null;
        this.startOffset = BigInteger.ZERO;
        this.capacity = null;
      }

      public boolean isValid() {
        return valid;
      }

      public int getIndex() {
        return index;
      }

      public Number getBlockSize() {
        return blockSize == null ? Integer.valueOf(parent.getAttributes().getBlockSize()) : blockSize;
      }

      public Number getCapacity() {
        return capacity == null ? parent.getAttributes().getCapacity() : capacity;
      }

      public Number getStartOffset() {
        return startOffset;
      }

      public RaidLun getLun() {
        return lun;
      }

      public final AbstractRaidGroup getGroup() {
        return parent;
      }

      public String getSerialNumber() {
        return null;
      }

      public boolean getWriteCache() {
        return writeCache;
      }

      @Override
      public String toString() {
        return String.format("Partition %s:%d, %s @ offset %s", parent.getName(), index, getCapacity(), startOffset);
      }

      /**
       * Updates the {@link #capacity capacity}, {@link #blockSize block size} and
       * write cache setting of this partition and fires a resize notification if the
       * capacity changed.  The {@link #startOffset offset} of the partition is final,
       * so it is not changed by this method.
       */
      protected void update(Number capacity, Number blockSize, boolean writeCache) {
        // The old value is taken through the getter, so a default partition compares against the
        // group capacity. The capacity argument must be non-null. Example: 1000 to 1500 fires a
        // resize with delta 500.
        Number old = getCapacity();
        this.blockSize = blockSize;
        this.capacity = capacity;
        this.writeCache = writeCache;
        long delta = this.capacity.longValue()-old.longValue();
        if (delta != 0L) parent.manager.firePartitionResized(this,delta);
      }

      /**
       * Maps this partition to {@code target}/{@code lun}.  An existing LUN for the
       * partition is first invalidated by calling {@link #unmap}.
       */
      protected RaidLun map(int target, int lun) {
        // The old LUN's unmapped event fires before the new LUN's mapped event.
        unmap();
        this.lun = createLun(target, lun);
        parent.manager.firePartitionMapped(this.lun);
        return this.lun;
      }

      /**
       * Removes the LUN for this partition if there is one, invalidating it, which fires
       * a {@link PartitionListener#partitionUnmapped} notification for that LUN.
       */
      protected void unmap() {
        if (lun != null) {
          DefaultRaidLun old = lun;
          // The field is cleared before invalidation, which DefaultRaidLun.invalidate asserts.
          lun = null;
          old.invalidate();
        }
      }

      /**
       * Invalidates this {@link Partition} and its LUN, if any, and fires a
       * {@link PartitionListener#partitionDeleted} notification.
       */
      protected void invalidate() {
        valid = false;
        // The LUN is unmapped before partitionDeleted fires.
        if (this.lun != null) {
          DefaultRaidLun lun = this.lun;
          this.lun = null;
          lun.invalidate();
        }
        parent.manager.firePartitionDeleted(this);
      }

      /**
       * Produces a new {@link DefaultRaidLun}.  This {@code protected} method is
       * provided to facilitate the production of {@link DefaultRaidLun} instances that
       * implement other semantics for the {@link DefaultRaidLun}.
       */
      protected DefaultRaidLun createLun(int target, int lun) {
        return new DefaultRaidLun(parent.manager, this, getGroup().getName(), index, target, lun);
      }
    }

    /**
     * {@code DefaultRaidLun} is the default {@linkplain RaidLun RAID LUN} implementation.
     *
     * @hide DefaultRaidLun
     */
    protected static class DefaultRaidLun implements RaidLun {

      protected final AbstractRaidManager manager;
      private final int target;
      private final long lun;
      private volatile Partition partition;
      private final String group;
      private final int partIdx;
      private volatile boolean valid = true;

      protected DefaultRaidLun(AbstractRaidManager manager, Partition partition, String group, int partIdx, int target, long lun) {
        // Negative LUN values are rejected. The group name and partition index are kept for
        // toString.
        if (lun < 0) throw new IllegalArgumentException();
        
        this.manager = manager;
        this.partition = partition;
        this.group = group;
        this.partIdx = partIdx;
        this.target = target;
        this.lun = lun;
      }

      public boolean isValid() {
        return valid;
      }

      public int getTarget() {
        return target;
      }

      public long getValue() {
        return lun;
      }

      public Partition getPartition() {
        return partition;
      }

      public Partition getMappedEntity() {
        return partition;
      }

      /**
       * Returns the name of the {@link RaidGroup} that owns the mapped partition.
       */
      public String getRaidGroupName() {
        return group;
      }

      @Override
      public String toString() {
        if (partition == null)
          return String.format("Raid LUN %d:%d -> Partition %s:%d", target, lun, group, partIdx);
        else
          return String.format("Raid LUN %d:%d -> %s", target, lun, partition);
      }

      void invalidate() {
        assert partition == null || partition.getLun() == null;  
        // The valid flag makes repeated calls fire partitionUnmapped at most once.
        if (valid) {
          if (partition != null) manager.firePartitionUnmapped(this);
          valid = false;
        }
      }
    }

  }

  /**
   * Implements {@link RaidGroup.Attributes} with final values.
   *
   * @hide DefaultGroupAttributes
   */
  protected static class DefaultGroupAttributes implements RaidGroup.Attributes {
    protected final Number capacity;
    protected final int blksz;
    protected final int interleave;
    protected final RaidGroup.Type type;
    protected final RaidGroup.Status status;
    protected final RaidOperation op;
    protected final int mw;
    protected final int sw;
    protected final int sd;
    protected final Set<RaidGroup.Feature> features;
    protected final boolean identifying;
    protected final int prefetch;
    protected final int identMirrors;
    protected final int presentMirrors;

    private transient String string = null; /* Nice for debug output or logging */

    public DefaultGroupAttributes(Number capacity, int blksz, int interleave, RaidGroup.Type type,
                                  RaidGroup.Status status, RaidOperation op, int mirrorWidth, int stripeWidth,
                                  int spanDepth, Set<RaidGroup.Feature> features, int identMirrors,
                                  int presentMirrors, int prefetch){
      if (capacity == null) throw new IllegalArgumentException("null capacity");
      if (type == null) throw new IllegalArgumentException("null type");
      if (status == null) throw new IllegalArgumentException("null status");
      if (features == null) throw new IllegalArgumentException("null features");

      this.capacity   = capacity;
      this.blksz      = blksz;
      this.interleave = interleave;
      this.type       = type;
      this.status     = status;
      this.op         = op;
      this.mw         = mirrorWidth;
      this.sw         = stripeWidth;
      this.sd         = spanDepth;
      this.features   = features;
      this.prefetch   = prefetch;

      // Identifying when the identifying mirror mask equals the non-empty present mirror mask
      this.identifying = presentMirrors == identMirrors && presentMirrors != 0;

      this.identMirrors = identMirrors;
      this.presentMirrors = presentMirrors;
    }

    /**
     * Produces new set of attributes for {@code attrs} where the {@code mirror}'th
     * "identifying" flag state is set to the supplied argument. This provides the group
     * implementations with a mechanism to snap to particular identification states
     * without regard to the present state of the {@code mirror}'th member.
     */
    public static RaidGroup.Attributes newIdentState(RaidGroup.Attributes attrs, int mirror, boolean ident) {
      // Accepts only DefaultGroupAttributes; anything else throws ClassCastException.
      DefaultGroupAttributes src = (DefaultGroupAttributes)attrs;

      int presentMirrors = src.presentMirrors;
      int identMirrors = src.identMirrors;

      // The mirror index is taken modulo 32 by Java int shift, so valid indexes are 0 to 31.
      int bit = 1<<mirror;
      boolean wasIdenting = (bit&identMirrors) != 0;
      // The same instance is returned when nothing changes. A new instance recomputes identifying.
      // Example: present 0b11, ident 0b01, setting mirror 1 gives 0b11, so identifying becomes
      // true.
      if (wasIdenting == ident) return src;

      if (ident) identMirrors |= bit;
      else       identMirrors &= ~bit;

      return new DefaultGroupAttributes(attrs.getCapacity(), attrs.getBlockSize(), attrs.getInterleave(),
          attrs.getType(), attrs.getStatus(), attrs.getOperation(), attrs.getMirrorWidth(),
          attrs.getStripeWidth(), attrs.getSpanDepth(), attrs.getEnabledFeatures(), identMirrors,
          presentMirrors, attrs.getPrefetchValue());
    }

    public Number getCapacity() {
      return capacity;
    }

    public int getBlockSize() {
      return blksz;
    }

    public int getInterleave() {
      return interleave;
    }

    public RaidGroup.Type getType() {
      return type;
    }

    public RaidGroup.Status getStatus() {
      return status;
    }

    public RaidOperation getOperation() {
      return op;
    }

    public int getMirrorWidth() {
      return mw;
    }

    public int getStripeWidth() {
      return sw;
    }

    public int getSpanDepth() {
      return sd;
    }

    public Set<RaidGroup.Feature> getEnabledFeatures() {
      return features;
    }

    public boolean isIdentifying() {
      return identifying;
    }

    public boolean isIdentifying(int mirror) {
      if (mirror >= mw) return false;

      // For non-mirrored types every mirror reports the group-wide flag.
      if (!type.isMirrored()) return identifying;

      // Shift binds tighter than &, so this tests bit "mirror" of identMirrors.
      return (1<<mirror & identMirrors) != 0;
    }

    public int getPrefetchValue() {
      return this.prefetch;
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof DefaultGroupAttributes) {
        DefaultGroupAttributes attr = (DefaultGroupAttributes)o;
        // presentMirrors is compared only through identifying, so a change to it alone can leave
        // setAttributes silent.
        return  this.capacity.equals(attr.capacity) &&
                this.blksz == attr.blksz &&
                this.interleave == attr.interleave &&
                this.type.equals(attr.type) &&
                this.status.equals(attr.status) &&
                this.mw == attr.mw &&
                this.sw == attr.sw &&
                this.sd == attr.sd &&
                (this.op != null ? this.op.equals(attr.op) : attr.op == null) &&
                this.identifying == attr.identifying &&
                this.features.equals(attr.features) &&
                this.prefetch == attr.prefetch &&
                this.identMirrors == attr.identMirrors;
      }
      return false;
    }

    @Override
    public int hashCode() {
      // This is consistent with equals, because equal attributes always have equal capacities.
      return this.capacity.hashCode();
    }

    @Override
    public String toString() {
      // All fields are final, so racing threads build the same text.
      String string = this.string;
      if (string == null) {
        StringBuilder str = new StringBuilder(200);
        str.append("Capacity=").append(capacity).append(", block size=");
        str.append(blksz).append(", interleave=").append(interleave);
        str.append(", type=").append(type).append(", status=").append(status);
        str.append(", operation=").append(op).append(", mirror width=").append(mw);
        str.append(", stripe width=").append(sw).append(", span depth=").append(sd);
        str.append(", enabled features=").append(features).append(", identifying=");
        str.append(identifying).append(", prefetch=").append(prefetch);
        str.append(", identMirrors=").append(Integer.toBinaryString(identMirrors));
        string = str.toString();
        this.string = string;
      }
      return string;
    }
  }
}
